/* Stand-in for the host server API (com.wm.util.sync): written from this project's callers; does the real work. */
package com.wm.util.sync;

import java.util.LinkedList;

/**
 * A first-in first-out queue between threads: deq waits for an item; with a maximum set (above
 * zero), enq waits while the queue holds that many.
 */
public class SimpleQueue {

    private final LinkedList<Object> items = new LinkedList<Object>();
    private int max;

    public synchronized void setMax(int max) {
        this.max = max;
        notifyAll();
    }

    public synchronized int length() {
        return items.size();
    }

    public synchronized void enq(Object o) throws InterruptedException {
        while (max > 0 && items.size() >= max) wait();
        items.addLast(o);
        notifyAll();
    }

    public synchronized Object deq() throws InterruptedException {
        while (items.isEmpty()) wait();
        Object o = items.removeFirst();
        notifyAll();
        return o;
    }
}
