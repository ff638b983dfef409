/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;

/** A package's manifest: the file "manifest.v3" (stand-in IData XML) in the package folder. */
public class Manifest {
    private final IData data;

    Manifest(File packageDir) {
        IData d = null;
        File f = new File(packageDir, "manifest.v3");
        if (f.isFile()) {
            try {
                d = new IDataXMLCoder().readFromFile(f);
            } catch (Exception e) {
                d = null;
            }
        }
        this.data = d;
    }

    /** The "version" entry, or null. */
    public String getVersion() {
        return data == null ? null : ValuesEmulator.getString(data, "version");
    }
}
