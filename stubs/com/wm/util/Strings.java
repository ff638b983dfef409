/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

public class Strings {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String getStringUTF8(byte[] b) {
        return b == null ? null : new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }
}
