/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

/**
 * A host thread: the target runs with the user and session of the thread that made it.
 * It can be started, or handed to {@link ThreadManager#runTarget} as a Runnable.
 */
public class ServerThread extends Thread {
    private final Runnable target;
    private final InvokeState parent;

    public ServerThread(Runnable target) {
        this.target = target;
        this.parent = InvokeState.getCurrentState();
    }

    public void run() {
        InvokeState before = InvokeState.getCurrentState();
        InvokeState.setCurrentState(parent == null ? null : parent.forNewThread());
        try {
            if (target != null) target.run();
        } finally {
            InvokeState.setCurrentState(before);
        }
    }
}
