/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Passwords for outbound connections, by handle, kept in memory for the life of the JVM. */
public class OutboundPasswordManager {
    /**
     * Gone when the JVM ends in this stub, unlike the host server's store, which is kept on disk.
     */
    private static final Map<String, char[]> store = new ConcurrentHashMap<String, char[]>();

    public static boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException {
        if (handle == null || password == null) throw new PasswordManagerException("A handle and a password are required");
        store.put(handle, password.toCharArray());
        return true;
    }

    /** The password stored under the handle, or null. */
    public static WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        if (handle == null) throw new PasswordManagerException("A handle is required");
        char[] pw = store.get(handle);
        return pw == null ? null : new WmSecureString(pw);
    }

    /** False if nothing was stored under the handle. */
    public static boolean removePassword(String handle) throws PasswordManagerException {
        if (handle == null) throw new PasswordManagerException("A handle is required");
        return store.remove(handle) != null;
    }
}
