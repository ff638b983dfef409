/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

public class Debug2 {
    public static void log(int priority, String message) {
        Debug.log(priority, message);
    }
}
