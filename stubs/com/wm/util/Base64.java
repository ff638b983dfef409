/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

import java.nio.charset.StandardCharsets;

public class Base64 {
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static String encodeUTF8(String s) {
        return s == null ? null : new String(encode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
    }

    public static String decodeUTF8(String s) {
        return s == null ? null : new String(decode(s), StandardCharsets.UTF_8);
    }
}
