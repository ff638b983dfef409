/*
 * Static front end to one shared JobQueue that runs services on TNServiceThreads. init must be
 * called first: it creates the queue once, and every other method dereferences _instance.
 * doThreadInvoke names the service as "ifc:svc"; the asynchronous form gives the thread a new
 * session for the current user, which the thread kills when it finishes.
 */
package com.wm.app.tn.util;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class ThreadQueue {

	private static JobQueue _instance;
	
	public static void doThreadInvoke(String ifc, String svc, IData in) throws Exception {
		NSName ns = NSName.create(ifc + ":" + svc);
		TNServiceThread st = new TNServiceThread(ns, InvokeState.getCurrentSession(), in);
		_instance.addJob(st);
	}
	
	public static void doThreadInvoke(String ifc, String svc, IData in, boolean async) throws Exception {
		if (!async) {
			doThreadInvoke(ifc, svc, in);
		}
		else {
			NSName ns = NSName.create(ifc + ":" + svc);
			// createContext can replace InvokeState's current session, so the caller's session is
			// saved here and put back afterwards.
			Session curSession = InvokeState.getCurrentSession(); // save the current session
			User sessionUser = InvokeState.getCurrentUser();
			SessionManager sess = SessionManager.create();
			Session session = sess.createContext("async_tn_call", sessionUser);
			TNServiceThread st = new TNServiceThread(ns, session, in, true);
			InvokeState.setCurrentSession(curSession); // restore it
			_instance.addJob(st);
		}
	}
	
	public static int getMaxWorking() {
		return _instance.getMaxWorking();
	}
	
	public static int getMaxWaiting() {
		return _instance.getMaxWaiting();
	}
	
	public static int getWarnWaiting() {
		return _instance.getWarnWaiting();
	}
	
	public static int getWorking() {
		return _instance.getWorking();
	}
	
	public static int getWaiting() {
		return _instance.getWaiting();
	}
	
	// non-positive values leave the current setting unchanged
	public static void setConfig(int newWorking, int newWaiting, int newWarning) {
		if (newWorking > 0) {
			_instance.setMaxWorking(newWorking);
			// Stores the new limit under the same property key that init reads.
			System.setProperty("tn.thread.maxRunning", Integer.toString(newWorking));
		}
		if (newWaiting > 0) {
			_instance.setMaxWaiting(newWaiting);
			System.setProperty("tn.thread.maxWaiting", Integer.toString(newWaiting));
		}
		if (newWarning > 0) {
			_instance.setWarnWaiting(newWarning);
			System.setProperty("tn.thread.warnWaiting", Integer.toString(newWarning));
		}
	}
	
	public static void init() {

		if (_instance != null)
			return;
			
		SystemLog2.log(8, "Initializing ThreadQueue");
		
		int maxThreads = 0;
		
		String s = System.getProperty("tn.thread.maxRunning");
		
		if (s != null) {
			try {
				// An unparsable value leaves 0, which falls through to the pool-based default.
				maxThreads = Integer.parseInt(s);
			}
			catch (Exception e) {
				maxThreads = 0;
			}
		}
		
		// by default, 3/4 of total thread pool 
		if (maxThreads == 0) {
			s = System.getProperty("watt.server.threadPool");
			try {
				// For a pool of 100 this gives 100 * 3 / 4 = 75; a missing property makes parseInt
				// throw, leaving 0.
				maxThreads = Integer.parseInt(s) * 3 / 4;
			}
			catch (Exception e) {
				maxThreads = 0;
			}
		}
		
		// fallback for maxThreads
		if (maxThreads == 0)
			maxThreads = 75;
			
		// for max waiting
		s = System.getProperty("tn.thread.maxWaiting");
		
		int maxQueue = 1000;
		if (s != null) {
			try {
				maxQueue = Integer.parseInt(s);
			}
			catch (Exception e) {
				maxQueue = 1000;
			}
		}
			
		// same maxQueue number for warn waiting
		s = System.getProperty("tn.thread.warnWaiting");
		
		// With only tn.thread.maxWaiting set to 500, the warning level is also 500.
		int wrnQueue = maxQueue;
		if (s != null) {
			try {
				wrnQueue = Integer.parseInt(s);
			}
			catch (Exception e) {
				wrnQueue = maxQueue;
			}
		}
		
		SystemLog2.log(8, "Creating JobQueue");
		
		// Creating the queue last means a second call returns early at the null check above.
		_instance = new JobQueue(maxThreads, maxQueue, wrnQueue);

		SystemLog2.log(8, "_instance = "+_instance);

	}
	
	

}
