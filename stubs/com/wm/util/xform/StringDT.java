/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util.xform;

public class StringDT {
    /** Pads s on the left with pad until it is length characters long. */
    public static String padLeft(String s, String pad, String length) {
        int n = Integer.parseInt(length);
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) sb.insert(0, pad);
        return sb.toString();
    }
}
