/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work with the JDK. */
package com.wm.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {
    /** The name of the JCA provider that supplies message digests (the JDK's). */
    public static String getFipsProvider() {
        try {
            return MessageDigest.getInstance("SHA-1").getProvider().getName();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("no message digest provider", e);
        }
    }
}
