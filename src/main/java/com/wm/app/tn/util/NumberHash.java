/*
 * Hashtable that stores ints and floats as Number objects and reads them back as primitives, using
 * a MIN_VALUE sentinel for absent keys.
 */
package com.wm.app.tn.util;

import java.util.Hashtable;

/**
 * supports storing of integers and floats in a hashtable.
 * 
 */
public class NumberHash extends Hashtable {

    public NumberHash() {
        super();
    }

    public NumberHash(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * returns previous value.
     */
    public synchronized int put(Object key, int value) {
        Integer newI = value;
        Number oldI = (Number)put(key, newI);
        // A missing previous entry is reported as Integer.MIN_VALUE, the same value getInt returns
        // for an absent key.
        return oldI == null ? Integer.MIN_VALUE : oldI.intValue();
    }

    /**
     * returns previous value.
     */
    public synchronized float put(Object key, float value) {
        Float newF = new Float(value);
        Number oldF = (Number)put(key, newF);
        // Float.MIN_VALUE is the smallest positive float, so a missing key reads as a tiny
        // positive number, not a negative one.
        return oldF == null ? Float.MIN_VALUE : oldF.floatValue();
    }

    public synchronized int getInt(Object key) {
        Number n = (Number)get(key);
        return n == null ? Integer.MIN_VALUE : n.intValue();
    }

    public synchronized float getFloat(Object key) {
        Number n = (Number)get(key);

        return n == null ? Float.MIN_VALUE : n.floatValue();
    }
}
