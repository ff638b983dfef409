/* Stand-in for the host server API (com.wm.passman): written from this project's callers. */
package com.wm.passman;

/** The password store failed. */
public class PasswordManagerException extends Exception {
    public PasswordManagerException(String message) {
        super(message);
    }
}
