/* Stand-in for the host client API (com.wm.app.b2b.client): written from this project's callers. */
package com.wm.app.b2b.client;

/** A remote invocation failed. */
public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause == null ? null : (cause.getMessage() != null ? cause.getMessage() : cause.toString()), cause);
    }
}
