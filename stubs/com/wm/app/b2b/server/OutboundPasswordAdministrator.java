/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import java.io.File;

/**
 * Opens the outbound password store of a server outside the host (the embedded start). The
 * store itself lives in memory ({@link OutboundPasswordManager}); the server whose config folder
 * this names becomes the server home unless one was set.
 */
public class OutboundPasswordAdministrator {
    private static volatile File configDir;

    public static void initWithAbsolutePathnames(File serverConfigDir) {
        configDir = serverConfigDir;
        File home = serverConfigDir == null ? null : serverConfigDir.getAbsoluteFile().getParentFile();
        if (home != null) Server.impliedHomeDir(home);
    }

    /** Own API: the config folder given at init, or null. */
    public static File getConfigDir() {
        return configDir;
    }
}
