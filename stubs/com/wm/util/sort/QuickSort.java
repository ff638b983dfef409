/* Stand-in for the host server API (com.wm.util.sort): written from this project's callers; does the real work. */
package com.wm.util.sort;

import java.util.Comparator;

/**
 * Sorts an array in place, ascending, and returns the same array (so callers may cast it back to
 * its own element type). Sortables are ordered by compare(other, false, 0).
 */
public class QuickSort {

    public static String[] sort(String[] a) {
        sort(a, 0, a.length - 1, new Comparator<Object>() {
            public int compare(Object x, Object y) { return ((String) x).compareTo((String) y); }
        });
        return a;
    }

    public static Sortable[] sort(Sortable[] a) {
        sort(a, 0, a.length - 1, new Comparator<Object>() {
            public int compare(Object x, Object y) { return ((Sortable) x).compare((Sortable) y, false, 0); }
        });
        return a;
    }

    // Hoare partition around the middle element; the index bounds keep a comparator that is not
    // consistent from running off the range.
    private static void sort(Object[] a, int lo, int hi, Comparator<Object> c) {
        while (lo < hi) {
            Object pivot = a[(lo + hi) >>> 1];
            int i = lo, j = hi;
            while (i <= j) {
                while (i < hi && c.compare(a[i], pivot) < 0) i++;
                while (j > lo && c.compare(pivot, a[j]) < 0) j--;
                if (i <= j) {
                    Object t = a[i]; a[i] = a[j]; a[j] = t;
                    i++; j--;
                }
            }
            // recurse into the smaller part, loop on the larger
            if (j - lo < hi - i) { sort(a, lo, j, c); lo = i; }
            else { sort(a, i, hi, c); hi = j; }
        }
    }
}
