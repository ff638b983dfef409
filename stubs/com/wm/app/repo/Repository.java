/* Stand-in for the host server API (com.wm.app.repo): written from this project's callers; does the real work. */
package com.wm.app.repo;

import java.util.HashMap;
import java.util.Map;

/** The host's repository: named contexts of keyed entries, kept in memory. */
public class Repository {
    private static final Repository CURRENT = new Repository();
    private final Map<String, RepositoryContext> contexts = new HashMap<String, RepositoryContext>();

    public static Repository getCurrent() {
        return CURRENT;
    }

    public synchronized boolean contextExists(String path) {
        return contexts.containsKey(path);
    }

    /** The context of that path, or null. */
    public synchronized RepositoryContext getContext(String path) throws RepositoryException {
        return contexts.get(path);
    }

    public synchronized RepositoryContext createContext(String path) throws RepositoryException {
        RepositoryContext c = contexts.get(path);
        if (c == null) contexts.put(path, c = new RepositoryContext());
        return c;
    }

    public synchronized void deleteContext(String path) throws RepositoryException {
        contexts.remove(path);
    }
}
