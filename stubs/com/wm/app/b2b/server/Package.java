/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import java.io.File;

/** A package: a folder under <server home>/packages. */
public class Package {
    private final String name;
    private final File dir;

    Package(String name, File dir) {
        this.name = name;
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public Manifest getManifest() {
        return new Manifest(dir);
    }

    public String getVersion() {
        return getManifest().getVersion();
    }
}
