/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

/** Cursor-based helpers over IData. */
public class IDataUtil {
    /** Replaces the first value under key, or appends the key at the end. */
    public static void put(IDataCursor c, String key, Object value) {
        if (c.first(key)) {
            c.setValue(value);
        } else {
            c.last();
            c.insertAfter(key, value);
        }
    }

    public static Object get(IDataCursor c, String key) {
        return c != null && c.first(key) ? c.getValue() : null;
    }

    public static String getString(IDataCursor c, String key) {
        Object v = get(c, key);
        return v instanceof String ? (String) v : null;
    }

    public static String getString(IDataCursor c) {
        Object v = c.getValue();
        return v instanceof String ? (String) v : null;
    }

    public static IData getIData(IDataCursor c, String key) {
        Object v = get(c, key);
        return v instanceof IData ? (IData) v : null;
    }

    public static String[] getStringArray(IDataCursor c, String key) {
        Object v = get(c, key);
        return v instanceof String[] ? (String[]) v : null;
    }

    public static int getInt(IDataCursor c, String key, int def) {
        return toInt(get(c, key), def);
    }

    /** Reads the value under the cursor as an int. */
    public static int getInt(IDataCursor c, int def) {
        return toInt(c.getValue(), def);
    }

    static int toInt(Object v, int def) {
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof MInteger) return ((MInteger) v).getValue();
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static void remove(IDataCursor c, String key) {
        if (c.first(key)) c.delete();
    }

    public static int size(IData d) {
        int n = 0;
        IDataCursor c = d.getCursor();
        while (c.next()) n++;
        c.destroy();
        return n;
    }

    /** Appends every entry of src to dst. */
    public static void append(IData src, IData dst) {
        IDataCursor s = src.getCursor();
        IDataCursor d = dst.getCursor();
        d.last();
        while (s.next()) d.insertAfter(s.getKey(), s.getValue());
        s.destroy();
        d.destroy();
    }

    /** Copies every entry of src into dst, replacing values under the same key. */
    public static void merge(IData src, IData dst) {
        if (src == null || dst == null) return;
        IDataCursor s = src.getCursor();
        IDataCursor d = dst.getCursor();
        while (s.next()) put(d, s.getKey(), s.getValue());
        s.destroy();
        d.destroy();
    }

    public static void copy(IData src, IData dst) {
        merge(src, dst);
    }

    /** A new IData holding the same entries (values shared). */
    public static IData clone(IData src) {
        if (src == null) return null;
        IData out = IDataFactory.create();
        append(src, out);
        return out;
    }

    /** A new IData whose nested IData and arrays are copied too. */
    public static IData deepClone(IData src) throws java.io.IOException {
        if (src == null) return null;
        IData out = IDataFactory.create();
        IDataCursor s = src.getCursor();
        IDataCursor d = out.getCursor();
        while (s.next()) d.insertAfter(s.getKey(), deepCopy(s.getValue()));
        s.destroy();
        d.destroy();
        return out;
    }

    static Object deepCopy(Object v) throws java.io.IOException {
        if (v instanceof IData && !(v instanceof com.wm.util.coder.IDataCodable)) return deepClone((IData) v);
        if (v instanceof Object[]) {
            Object[] a = ((Object[]) v).clone();
            for (int i = 0; i < a.length; i++) a[i] = deepCopy(a[i]);
            return a;
        }
        return v;
    }
}
