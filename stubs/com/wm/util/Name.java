/* Stand-in for the host server API (com.wm.util): written from this project's callers; does the real work. */
package com.wm.util;

/** An interned name; equal strings give the same Name. */
public final class Name implements java.io.Serializable {
    private static final java.util.concurrent.ConcurrentHashMap<String, Name> NAMES = new java.util.concurrent.ConcurrentHashMap<>();
    private final String name;

    private Name(String name) {
        this.name = name;
    }

    public static Name create(String name) {
        return NAMES.computeIfAbsent(name, Name::new);
    }

    public String toString() {
        return name;
    }
}
