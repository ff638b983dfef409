/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

public class EncodingNames {
    /** The Java charset name for an IANA encoding name, or the name itself when unknown. */
    public static String getJavaName(String name) {
        try {
            return java.nio.charset.Charset.forName(name).name();
        } catch (RuntimeException e) {
            return name;
        }
    }
}
