/* Stand-in for the host server API (com.wm.util.security): written from this project's callers; does the real work. */
package com.wm.util.security;

/** A secret held as characters rather than as a String. */
public class WmSecureString {
    private final char[] chars;

    public WmSecureString(String s) {
        this.chars = s.toCharArray();
    }

    public WmSecureString(char[] s) {
        this.chars = s.clone();
    }

    public char[] toCharArray() {
        return chars.clone();
    }

    public String toString() {
        return new String(chars);
    }
}
