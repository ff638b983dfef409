/* Stand-in for the host licence API (com.wm.app.b2b.client.lic): written from this project's callers. */
package com.wm.app.b2b.client.lic;

/** The licence key: this stand-in licenses nothing (not a TN server, not a server, not a partner, no partners). */
public class ClientKeyInfo {
    public static boolean isTNServer() {
        return false;
    }

    public static boolean isServer() {
        return false;
    }

    public static boolean isTNPartner() {
        return false;
    }

    public static int getMaxTNPartners() {
        return 0;
    }
}
