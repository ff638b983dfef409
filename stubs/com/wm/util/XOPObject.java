/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A binary attachment carried in a pipeline. */
public class XOPObject implements java.io.Serializable {
    private final byte[] data;

    public XOPObject(byte[] data) {
        this.data = data;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }
}
