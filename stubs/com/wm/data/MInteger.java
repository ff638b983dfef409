/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

/** A mutable int that can be shared in an IData and changed in place. */
public class MInteger implements java.io.Serializable {
    private int value;

    public MInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int intValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean equals(Object o) {
        return o instanceof MInteger && ((MInteger) o).value == value;
    }

    public int hashCode() {
        return Integer.hashCode(value);
    }

    public String toString() {
        return String.valueOf(value);
    }
}
