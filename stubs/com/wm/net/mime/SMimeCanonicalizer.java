/* Stand-in for the host server API (com.wm.net.mime): written from this project's callers; does the real work. */
package com.wm.net.mime;

import iaik.security.smime.SMimeParameters;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Canonical form for S/MIME: every line ends in CRLF (bare CR and bare LF become CRLF). */
public class SMimeCanonicalizer implements SMimeParameters.Canonicalizer {
    public OutputStream canonicalize(OutputStream out) {
        return new FilterOutputStream(out) {
            private int last = -1;

            public void write(int b) throws IOException {
                if (b == '\n' && last != '\r') out.write('\r');
                else if (last == '\r' && b != '\n') out.write('\n');
                out.write(b);
                last = b;
            }

            public void write(byte[] b, int off, int len) throws IOException {
                for (int i = off; i < off + len; i++) write(b[i] & 0xff);
            }

            public void flush() throws IOException {
                out.flush();
            }

            public void close() throws IOException {
                if (last == '\r') out.write('\n');
                last = -1;
                super.close();
            }
        };
    }
}
