/* Stand-in for the host server API (com.wm.app.log): written from this project's callers; does the real work. */
package com.wm.app.log;

import java.util.Hashtable;

/** The journal's filter: which facilities of which products are logged. */
public class JournalLogHandler {
    private final Hashtable<String, int[]> filter = new Hashtable<String, int[]>();

    /** Product id to the facility codes logged for it. */
    public Hashtable getFilterProductIds() {
        return filter;
    }

    public void addFilterProductId(String product, int[] facilities) {
        filter.put(product, facilities.clone());
    }

    /** True if the product's facility passes the filter. */
    boolean passes(String product, int facility) {
        int[] f = filter.get(product);
        if (f == null) return false;
        for (int c : f) if (c == facility) return true;
        return false;
    }
}
