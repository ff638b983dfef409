/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

import java.io.File;
import java.io.IOException;

public class Files {
    /** Removes a file or a folder with all it holds. */
    public static boolean rmrf(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) rmrf(k);
        return f.delete();
    }

    public static byte[] readFully(File f) throws IOException {
        return java.nio.file.Files.readAllBytes(f.toPath());
    }
}
