/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

import java.util.Enumeration;
import java.util.Vector;

/** Key-based helpers over IData, in the manner of a map. */
public class ValuesEmulator {
    public static Object get(IData d, String key) {
        if (d == null) return null;
        IDataCursor c = d.getCursor();
        Object v = c.first(key) ? c.getValue() : null;
        c.destroy();
        return v;
    }

    public static void put(IData d, String key, Object value) {
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, key, value);
        c.destroy();
    }

    public static String getString(IData d, String key) {
        Object v = get(d, key);
        return v instanceof String ? (String) v : null;
    }

    public static String getNonEmptyString(IData d, String key) {
        String s = getString(d, key);
        return s == null || s.length() == 0 ? null : s;
    }

    public static String[] getStringArray(IData d, String key) {
        Object v = get(d, key);
        return v instanceof String[] ? (String[]) v : null;
    }

    public static IData getIData(IData d, String key) {
        Object v = get(d, key);
        return v instanceof IData ? (IData) v : null;
    }

    public static int getInt(IData d, String key) {
        return getInt(d, key, 0);
    }

    public static int getInt(IData d, String key, int def) {
        return IDataUtil.toInt(get(d, key), def);
    }

    public static boolean getBoolean(IData d, String key) {
        Object v = get(d, key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof MBoolean) return ((MBoolean) v).getValue();
        return v instanceof String && Boolean.parseBoolean(((String) v).trim());
    }

    public static Object remove(IData d, String key) {
        if (d == null) return null;
        IDataCursor c = d.getCursor();
        Object v = null;
        if (c.first(key)) {
            v = c.getValue();
            c.delete();
        }
        c.destroy();
        return v;
    }

    public static int size(IData d) {
        return d == null ? 0 : IDataUtil.size(d);
    }

    public static Enumeration keys(IData d) {
        Vector<String> v = new Vector<>();
        if (d != null) {
            IDataCursor c = d.getCursor();
            while (c.next()) v.add(c.getKey());
            c.destroy();
        }
        return v.elements();
    }
}
