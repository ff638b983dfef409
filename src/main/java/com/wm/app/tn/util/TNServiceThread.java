/*
 * Runs a service like its ServiceThread parent, then in a finally block returns a permit to an
 * optional counting semaphore and, for threads built with newSession true, kills the session they
 * were given. Only the four-argument constructor stores the session, so threads from the
 * three-argument one never kill a session.
 */
package com.wm.app.tn.util;

import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.sync.CountingSemaphore;

public class TNServiceThread extends ServiceThread {

	private CountingSemaphore sem = null;
	private Session sess;
	private boolean newSession = false;
	
	/**
	 * Constructor for TNServiceThread.
	 * @param name
	 * @param session
	 * @param input
	 */
	public TNServiceThread(NSName name, Session session, IData input) {
		super(name, session, input);
	}
	
	public TNServiceThread(NSName name, Session session, IData input, boolean newSession) {
		super(name, session, input);
		this.sess = session;
		this.newSession = newSession;
	}
	
	public void setCountingSemahore(CountingSemaphore csem){
		this.sem = csem;
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.ServiceThread#run()
	 */
	public void run() {
		try {
			super.run();
		} finally {
			// Posted in finally so the permit comes back even when the service throws.
			if (sem != null)
				sem.semPost();
			
			if(null != sess && newSession)  {
				try {
					SessionManager sessionManager = SessionManager.create();
					sessionManager.killContext(sess.getSessionID());
				}catch(Exception e) {
					// A failure to kill the context is logged, not rethrown, so it cannot escape
					// run.
					SystemLog2.logError(e);
				}
			}
		}
	}
}
