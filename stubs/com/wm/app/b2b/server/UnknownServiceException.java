/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

/** No service is registered under the name that was invoked. */
public class UnknownServiceException extends ServiceException {

    public UnknownServiceException(String serviceName) {
        super("Unknown service: " + serviceName);
    }
}
