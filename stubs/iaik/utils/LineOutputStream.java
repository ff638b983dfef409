/* Stand-in for IAIK (iaik.utils): written from this project's callers; does the real work. */
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes text lines ended by CRLF straight through to the wrapped stream (nothing is buffered). */
public class LineOutputStream extends FilterOutputStream {
    private static final byte[] CRLF = { '\r', '\n' };

    public LineOutputStream(OutputStream out) {
        super(out);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void println(String line) throws IOException {
        byte[] b = new byte[line.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) line.charAt(i);
        out.write(b);
        out.write(CRLF);
    }

    public void println() throws IOException {
        out.write(CRLF);
    }
}
