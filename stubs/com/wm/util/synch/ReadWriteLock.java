/* Stand-in for the host server API (com.wm.util.synch): written from this project's callers; does the real work. */
package com.wm.util.synch;

import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Many readers or one writer. release() gives up the lock this thread took last (read or write),
 * so getFor.../release pairs may nest; a writer may also take the read lock.
 */
public class ReadWriteLock {

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ThreadLocal<ArrayDeque<Boolean>> held = new ThreadLocal<ArrayDeque<Boolean>>() {
        protected ArrayDeque<Boolean> initialValue() { return new ArrayDeque<Boolean>(); }
    };

    public void getForRead() {
        lock.readLock().lock();
        held.get().push(Boolean.FALSE);
    }

    public void getForWrite() {
        lock.writeLock().lock();
        held.get().push(Boolean.TRUE);
    }

    public void release() {
        Boolean write = held.get().poll();
        if (write == null) return;          // this thread holds nothing
        if (write) lock.writeLock().unlock();
        else lock.readLock().unlock();
    }
}
