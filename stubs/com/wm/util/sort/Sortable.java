/* Stand-in for the host server API (com.wm.util.sort): written from this project's callers; does the real work. */
package com.wm.util.sort;

/** An object QuickSort can order: below zero when this comes before compareTo. */
public interface Sortable {

    int compare(Sortable compareTo, boolean reverse, int column);
}
