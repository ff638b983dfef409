/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

/** The host's build. Internal version 4 was the old repository; this host is newer. */
public class Build {
    public static int getInternalVersion() {
        return 6;
    }
}
