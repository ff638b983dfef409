/* Stand-in for the host server API (com.wm.util.io): written from this project's callers; does the real work. */
package com.wm.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers. */
public class Streams {

    /** Copies everything from in to out; neither stream is closed. */
    public static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }
}
