/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

import java.util.Vector;

/** A growable list. */
public class List extends Vector {
    public List() {
    }

    public List(Object[] items) {
        super(java.util.Arrays.asList(items));
    }

    public List(java.util.Enumeration items) {
        while (items.hasMoreElements()) addElement(items.nextElement());
    }

    public String[] getStrings() {
        String[] s = new String[size()];
        for (int i = 0; i < s.length; i++) s[i] = (String) elementAt(i);
        return s;
    }
}
