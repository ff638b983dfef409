/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

/** A service failed. Wrapping another throwable keeps its message. */
public class ServiceException extends com.wm.util.ServerException {

    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause == null ? null : (cause.getMessage() != null ? cause.getMessage() : cause.toString()), cause);
    }
}
