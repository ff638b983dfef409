/* Stand-in for the host server API (com.wm.app.repo): written from this project's callers. */
package com.wm.app.repo;

/** A failure of the host's repository. */
public class RepositoryException extends Exception {
    public RepositoryException(String msg) {
        super(msg);
    }
}
