/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** The host's settings (watt.* and others), read from the system properties. */
public class Config {
    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static String getProperty(String def, String key) {
        return System.getProperty(key, def);
    }

    public static int getPositiveIntProperty(int def, String key) {
        try {
            int v = Integer.parseInt(System.getProperty(key, "").trim());
            return v > 0 ? v : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static InetAddress getLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }
}
