/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util.codec;

public class Base64 {
    public static byte[] encode(byte[] data) {
        return com.wm.util.Base64.encode(data);
    }

    public static byte[] decode(byte[] data) {
        return com.wm.util.Base64.decode(data);
    }

    public static byte[] decode(String data) {
        return com.wm.util.Base64.decode(data);
    }
}
