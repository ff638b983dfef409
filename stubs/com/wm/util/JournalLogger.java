/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The journal's level and its registry of components (products) and their facilities.
 * A lower level is more severe; entries above the level are dropped. The level starts from the
 * system property "watt.debug.level" (default 4).
 */
public class JournalLogger {
    private static volatile int level = Integer.getInteger("watt.debug.level", 4).intValue();
    private static final Map<String, String> components = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> facilities = new ConcurrentHashMap<String, String>();

    public static int getLevel() {
        return level;
    }

    /** Own API: sets the journal level. */
    public static void setLevel(int l) {
        level = l;
    }

    public static void registerComponent(String product, String description) {
        components.put(product, description == null ? "" : description);
    }

    public static void registerFacility(String product, String code, String description) {
        facilities.put(product + "." + code, description == null ? "" : description);
    }

    /** Own API: the registered description of a product's facility ("0005"), or null. */
    public static String getFacility(String product, String code) {
        return facilities.get(product + "." + code);
    }
}
