/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's thread pool (daemon threads, grown on demand). A target runs with the user and
 * session of the caller of {@link #runTarget}.
 */
public class ThreadManager {
    private static final AtomicInteger count = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ServerThreadPool-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    public static void runTarget(final Runnable target) {
        InvokeState caller = InvokeState.getCurrentState();
        final InvokeState state = caller == null ? null : caller.forNewThread();
        pool.execute(new Runnable() {
            public void run() {
                InvokeState.setCurrentState(state);
                try {
                    target.run();
                } finally {
                    InvokeState.setCurrentState(null);
                }
            }
        });
    }
}
