/* Stand-in for the host server API (com.wm.app.repo): written from this project's callers; does the real work. */
package com.wm.app.repo;

import com.wm.util.Values;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keyed entries with locks. get() with lock mode 2 (shared) or 3 (exclusive) locks the entry for
 * the calling thread, waiting up to wait ms (-1: without end) while another thread holds it;
 * mode 1 reads without a lock. put() stores and releases the lock, update() stores and keeps it.
 */
public class RepositoryContext {
    private final Map<String, Values> entries = new LinkedHashMap<String, Values>();
    private final Map<String, Thread> locks = new HashMap<String, Thread>();

    public synchronized Enumeration keys() {
        return Collections.enumeration(new java.util.ArrayList<String>(entries.keySet()));
    }

    public synchronized boolean containsKey(String key) throws RepositoryException {
        return entries.containsKey(key);
    }

    public synchronized boolean isEntryLocked(String key) throws RepositoryException {
        return locks.containsKey(key);
    }

    public synchronized void unlockEntry(String key) throws RepositoryException {
        locks.remove(key);
        notifyAll();
    }

    public synchronized Values get(String key, int lock, int wait) throws RepositoryException {
        if (lock > 1) {
            long end = wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait;
            Thread me = Thread.currentThread();
            while (locks.containsKey(key) && locks.get(key) != me) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new RepositoryException("entry " + key + " is locked");
                try {
                    wait(Math.min(left, 1000L));
                } catch (InterruptedException e) {
                    throw new RepositoryException("interrupted waiting for " + key);
                }
            }
            locks.put(key, me);
        }
        return entries.get(key);
    }

    public synchronized void put(String key, Values v) throws RepositoryException {
        entries.put(key, v);
        unlockEntry(key);
    }

    public synchronized void update(String key, Values v) throws RepositoryException {
        entries.put(key, v);
    }
}
