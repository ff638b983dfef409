package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Key-based access to an IData, in the manner of a map. Every call works through a cursor of its
 * own. A null IData is treated as empty: reads give null or the default, writes do nothing.
 */
public class ValuesEmulatorUtil {

    /**
     * Returns a cursor positioned on the key, or null when the IData is null or lacks the key.
     * The caller owns the returned cursor.
     */
    public static IDataCursor containsKey(IData data, String key) {
        if (data == null) {
            return null;
        }
        IDataCursor c = data.getCursor();
        // Only the first entry with the key is found; later duplicates are never read.
        if (c.first(key)) {
            return c;
        }
        // Destroyed here because the caller gets null and cannot.
        c.destroy();
        return null;
    }

    public static Object get(IData data, String key) {
        IDataCursor c = containsKey(data, key);
        if (c == null) {
            return null;
        }
        Object value = c.getValue();
        c.destroy();
        return value;
    }

    /**
     * Replaces the value of the first entry with this key, or appends a new entry at the end.
     */
    public static void put(IData data, String key, Object value) {
        if (data == null) {
            return;
        }
        IDataCursor c = data.getCursor();
        if (c.first(key)) {
            c.setValue(value);
        } else {
            // Moving to the end makes the new entry come last instead of going in at the cursor's
            // start.
            c.last();
            c.insertAfter(key, value);
        }
        c.destroy();
    }

    /**
     * Stores a Boolean object, which ValuesEmulator.getBoolean reads back.
     */
    public static void putBoolean(IData data, String key, boolean value) {
        put(data, key, Boolean.valueOf(value));
    }

    /**
     * Stores the number in its decimal string form, the form the readers of such entries
     * (getString, getInt, getLong) all accept.
     */
    public static void putLong(IData data, String key, long value) {
        put(data, key, Long.toString(value));
    }

    /** Returns the value when it is a String, else null. */
    public static String getString(IData data, String key) {
        Object value = get(data, key);
        return (value instanceof String) ? (String) value : null;
    }

    /** Returns the value when it is a String array, else null. */
    public static String[] getStringArray(IData data, String key) {
        Object value = get(data, key);
        return (value instanceof String[]) ? (String[]) value : null;
    }

    public static int getInt(IData data, String key) {
        return getInt(data, key, 0);
    }

    /**
     * Reads a number or a decimal string; gives def when the entry is missing or not a number.
     */
    public static int getInt(IData data, String key, int def) {
        // The cast keeps the low 32 bits: 4294967297 gives 1.
        return (int) getLong(data, key, def);
    }

    public static long getLong(IData data, String key) {
        return getLong(data, key, 0L);
    }

    private static long getLong(IData data, String key, long def) {
        Object value = get(data, key);
        if (value instanceof Number) {
            // Fractions are cut off: 2.9 gives 2.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // Spaces around the digits are allowed, so " 12 " gives 12; "1.5" or an empty
                // string give def.
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /** Removes the first entry with this key and returns its value, or null. */
    public static Object remove(IData data, String key) {
        IDataCursor c = containsKey(data, key);
        if (c == null) {
            return null;
        }
        Object value = c.getValue();
        // Delete comes before destroy, while the cursor still sits on the entry.
        c.delete();
        c.destroy();
        return value;
    }

    /** The keys in their order in the IData; none for a null IData. */
    public static Enumeration<String> keys(IData data) {
        Vector<String> keys = new Vector<String>();
        if (data != null) {
            IDataCursor c = data.getCursor();
            // A fresh cursor's first next() lands on the first entry; duplicate keys are listed
            // each time they occur.
            while (c.next()) {
                keys.addElement(c.getKey());
            }
            c.destroy();
        }
        return keys.elements();
    }
}
