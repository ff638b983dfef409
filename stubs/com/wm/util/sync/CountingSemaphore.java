/* Stand-in for the host server API (com.wm.util.sync): written from this project's callers; does the real work. */
package com.wm.util.sync;

/**
 * A counting semaphore: semWait takes a permit (waiting while none is free), semPost gives one
 * back, semIncrBy adds (or with a negative amount takes away) permits; the count may go below
 * zero, and then waiters wait until enough permits came back.
 */
public class CountingSemaphore {

    private int count;

    public CountingSemaphore(int initial) {
        this.count = initial;
    }

    public synchronized void semWait() throws InterruptedException {
        while (count <= 0) wait();
        count--;
    }

    public synchronized void semPost() {
        count++;
        notifyAll();
    }

    public synchronized void semIncrBy(int n) {
        count += n;
        notifyAll();
    }

    /** The number of free permits. */
    public synchronized int getSignalCount() {
        return count;
    }
}
