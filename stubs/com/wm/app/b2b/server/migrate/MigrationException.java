/* Stand-in for the host server's migration framework (com.wm.app.b2b.server.migrate): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.migrate;

/** A migration step failed. */
public class MigrationException extends Exception {
    public MigrationException(String message) { super(message); }

    public MigrationException(Throwable cause) { super(cause == null ? null : cause.getLocalizedMessage(), cause); }
}
