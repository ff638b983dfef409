/*
 * List of boxed ints and floats that reads elements back as primitives, singly or as a whole
 * array.
 */
package com.wm.app.tn.util;

import com.wm.util.List;

public class NumberList extends List {

    public void addElement(int i) {
        addElement(Integer.valueOf(i));
    }

    public void addElement(float f) {
        addElement(new Float(f));
    }

    public int intAt(int i) {
        // Any Number converts, so a stored 2.7f reads as 2; a non-Number element throws
        // ClassCastException.
        Number n = (Number)elementAt(i);
        return n.intValue();
    }

    public float floatAt(int i) {
        Number n = (Number)elementAt(i);
        return n.floatValue();
    }

    public int [] toIntArray() {
        int [] ints = new int[this.size()];
        for(int i=0; i<this.size(); i++) {
            ints[i] = intAt(i);
        }
        return ints;
    }
    
    public float [] toFloatArray() {
        float [] floats = new float[this.size()];
        for(int i=0; i<this.size(); i++) {
            floats[i] = floatAt(i);
        }
        return floats;
    }
}
