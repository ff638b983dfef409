/* Stand-in for the host server API (com.wm.util.tspace): temporary space reservations over temporary files; written from this project's callers. */
package com.wm.util.tspace;

import java.io.*;
import java.net.MalformedURLException;
import java.net.URL;

/** Space reserved in a temporary file; the soft reference names it across the JVM. */
public class Reservation {
    final String softReference;
    final File file;
    long capacity;

    Reservation(String softReference, File file, long capacity) {
        this.softReference = softReference;
        this.file = file;
        this.capacity = capacity;
    }

    public String getSoftReference() {
        return softReference;
    }

    public long getReservationSize() {
        return capacity;
    }

    public long getUsed() {
        return file.length();
    }

    public InputStream getInputStream() throws IOException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    /** Writes the reservation anew; writing past its capacity fails. */
    public OutputStream getOutputStream() throws IOException {
        return new FilterOutputStream(new BufferedOutputStream(new FileOutputStream(file))) {
            long written;

            public void write(int b) throws IOException {
                if (++written > capacity) throw new IOException("reservation " + softReference + " is full");
                out.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                written += len;
                if (written > capacity) throw new IOException("reservation " + softReference + " is full");
                out.write(b, off, len);
            }
        };
    }

    public URL getLocation() {
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new UnsupportedOperationException(e);
        }
    }
}
