/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

import java.io.FileOutputStream;
import java.io.PrintStream;

/** The host's debug log: lines at or below the level go to the log file (standard error until one is set). */
public class Debug {
    static int level = 4;
    static PrintStream out = System.err;

    public static void setLevel(int l) {
        level = l;
    }

    public static synchronized void setLogFile(String file) {
        try {
            java.io.File f = new java.io.File(file);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            out = new PrintStream(new FileOutputStream(f, true), true);
        } catch (java.io.IOException e) {
            out = System.err;
        }
    }

    public static synchronized void log(int priority, String message) {
        if (priority <= level) out.println(new java.util.Date() + " [" + priority + "] " + message);
    }

    public static void log(int priority, Throwable t, String message) {
        if (priority > level) return;
        log(priority, message == null ? String.valueOf(t) : message);
        if (t != null) synchronized (Debug.class) { t.printStackTrace(out); }
    }
}
