/* Stand-in for the host server API (com.wm.lang.xml): written from this project's callers; does the real work. */
package com.wm.lang.xml;

/** Raised when a document's content cannot be read as XML. */
public class WMDocumentException extends Exception {

    public WMDocumentException(String message) {
        super(message);
    }
}
