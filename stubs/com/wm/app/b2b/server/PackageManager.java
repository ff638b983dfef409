/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import java.io.File;

/** The packages of the host: the folders under <server home>/packages. */
public class PackageManager {

    /** The package of that name, or null if it has no folder. */
    public static Package getPackage(String name) {
        File dir = new File(new File(Server.getHomeDir(), "packages"), name);
        return dir.isDirectory() ? new Package(name, dir) : null;
    }
}
