/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Debug;

/**
 * One service invocation to be run on another thread (hand it to {@link ThreadManager#runTarget}):
 * it runs in the given session, as the session's user. A failure is logged and kept.
 */
public class ServiceThread implements Runnable {
    private final NSName name;
    private final Session session;
    private final IData input;
    private volatile IData output;
    private volatile Throwable error;

    public ServiceThread(NSName name, Session session, IData input) {
        this.name = name;
        this.session = session;
        this.input = input;
    }

    public void run() {
        InvokeState before = InvokeState.getCurrentState();
        InvokeState s = new InvokeState();
        InvokeState.setCurrentState(s);
        InvokeState.setCurrentSession(session);
        try {
            output = Service.doInvoke(name, input);
        } catch (Throwable t) {
            error = t;
            Debug.log(1, t, "Service thread " + name + " failed: " + t);
        } finally {
            InvokeState.setCurrentState(before);
        }
    }

    /** Own API: the pipeline after the service ran (null until it has run, or if it failed). */
    public IData getOutput() {
        return output;
    }

    /** Own API: what the service threw, or null. */
    public Throwable getError() {
        return error;
    }
}
