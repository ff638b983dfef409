/* Stand-in for the host server API (com.wm.app.b2b.server.ns): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.Service;
import com.wm.lang.ns.NSName;

/** The host's namespace: the services registered with {@link Service}. */
public class Namespace {
    private static final Namespace CURRENT = new Namespace();

    public static Namespace current() {
        return CURRENT;
    }

    public boolean nodeExists(NSName name) {
        return Service.isRegistered(name);
    }
}
