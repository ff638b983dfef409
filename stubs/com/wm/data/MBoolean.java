/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

/** A mutable boolean that can be shared in an IData and changed in place. */
public class MBoolean implements java.io.Serializable {
    private boolean value;

    public MBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public boolean booleanValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean equals(Object o) {
        return o instanceof MBoolean && ((MBoolean) o).value == value;
    }

    public int hashCode() {
        return Boolean.hashCode(value);
    }

    public String toString() {
        return String.valueOf(value);
    }
}
