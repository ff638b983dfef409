/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

/** A mutable long that can be shared in an IData and changed in place. */
public class MLong implements java.io.Serializable {
    private long value;

    public MLong(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public long longValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public boolean equals(Object o) {
        return o instanceof MLong && ((MLong) o).value == value;
    }

    public int hashCode() {
        return Long.hashCode(value);
    }

    public String toString() {
        return String.valueOf(value);
    }
}
