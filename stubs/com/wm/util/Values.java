/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ISMemDataImpl;
import com.wm.data.ValuesEmulator;

/** A map-like IData. */
public class Values extends ISMemDataImpl {
    public Values() {
    }

    public Values(int size) {
    }

    public Values(Object[][] pairs) {
        super(pairs);
    }

    /** A Values over the entries of an IData (the same one when it already is a Values). */
    public static Values use(IData data) {
        if (data instanceof Values) return (Values) data;
        Values v = new Values();
        if (data != null) IDataUtil.append(data, v);
        return v;
    }

    public Object get(String key) {
        return ValuesEmulator.get(this, key);
    }

    public String getString(String key) {
        return ValuesEmulator.getString(this, key);
    }

    public void put(String key, Object value) {
        ValuesEmulator.put(this, key, value);
    }

    public Object remove(String key) {
        return ValuesEmulator.remove(this, key);
    }

    /** The values, in order. */
    public java.util.Enumeration elements() {
        java.util.Vector v = new java.util.Vector();
        IDataCursor c = getCursor();
        while (c.next()) v.addElement(c.getValue());
        c.destroy();
        return v.elements();
    }

    public void copyFrom(IData other) {
        IDataUtil.merge(other, this);
    }
}
