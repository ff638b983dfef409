/* Stand-in for the host server API (com.wm.lang.widl): written from this project's callers; does the real work. */
package com.wm.lang.widl;

/** Raised when an XML query cannot be compiled or run. */
public class WattException extends Exception {

    public WattException(String message) {
        super(message);
    }
}
