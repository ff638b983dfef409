/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The running host: its home folder and whether it is up.
 * The home is, in order: the folder given to {@link #setHomeDir}, the system property
 * "watt.server.homeDir", the folder whose "config" the outbound password store was opened on
 * (the embedded start does that first), else "./server".
 */
public class Server {
    private static volatile File homeDir;
    private static volatile File impliedHomeDir;
    private static volatile boolean running;

    public static File getHomeDir() {
        if (homeDir != null) return homeDir;
        String p = System.getProperty("watt.server.homeDir");
        if (p != null && p.length() > 0) return new File(p);
        if (impliedHomeDir != null) return impliedHomeDir;
        return new File("server");
    }

    /** Own API for the start: fixes the server home. */
    public static void setHomeDir(File dir) {
        homeDir = dir;
    }

    static void impliedHomeDir(File dir) {
        impliedHomeDir = dir;
    }

    public static boolean isRunning() {
        return running;
    }

    /** Own API for the start: true once the hosted start has run, false after its shutdown. */
    public static void setRunning(boolean up) {
        running = up;
    }

    /** The stack trace of t as text. */
    public static String getErrorText(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
