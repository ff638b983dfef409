/* Stand-in for the host server API (com.wm.app.jdbc): written from this project's callers; does the real work. */
package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

/** Reading config entries that may be stored as text or as numbers. */
final class ConfigValues {
    private ConfigValues() {
    }

    static String str(IData d, String key) {
        Object v = d == null ? null : ValuesEmulator.get(d, key);
        return v == null ? null : v.toString();
    }

    static int num(IData d, String key, int def) {
        Object v = d == null ? null : ValuesEmulator.get(d, key);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v == null || v.toString().trim().length() == 0) return def;
        try {
            return Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
