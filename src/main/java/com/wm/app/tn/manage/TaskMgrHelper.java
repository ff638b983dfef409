package com.wm.app.tn.manage;

import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.JobMgr;

/**
 * Provides access to the TN Task Manager attributes via the JobMgr instance.
 */
public class TaskMgrHelper
{
	private static JobMgr jm = null;
	/**
	 * -1 until a JobMgr exists; getter results stay negative while no JobMgr has been found.
	 */
	private static double tnPct = -1;
	
	static {
		if(JobMgr.getJobMgr() != null) {
			jm = JobMgr.getJobMgr();
			tnPct = jm.getMaxThreadPoolPct();
		}
	}
	
	/**
	 * Read once at class load from watt.server.threadPool, default 75; a non-numeric value fails
	 * class initialisation.
	 */
	private static int isPoolSize = Integer.parseInt(System.getProperty(
		"watt.server.threadPool", "75"));
	public static int getISPoolSize() {
		return isPoolSize;
	}
	
	/**
	 * @return the maximum thread pool size TN is permitted
	 */
	public static int getTNMaxThreads() {
		// Refreshes the fraction from a late-created JobMgr without caching jm, so the lookup
		// repeats on every call.
		if(jm == null && JobMgr.getJobMgr() != null) {
			tnPct = JobMgr.getJobMgr().getMaxThreadPoolPct();
		}
		// Pool size times fraction, truncated: 75 threads at 0.5 gives 37.
		return (int)(isPoolSize * tnPct); 
	}
	
	/**
	 * @return the maximum thread pool percentage TN is permitted (0-100)
	 */
	public static int getMaxPoolPercentage() {
		if(jm == null && JobMgr.getJobMgr() != null) {
			tnPct = JobMgr.getJobMgr().getMaxThreadPoolPct();
		}
		return (int)(tnPct * 100);
	}
	
	/**
	 * Changes the percentage value and updates the property that stores it.
	 */
	public static void setMaxPoolPercentage(int pct) throws TNOmiException {
		// the allowed percentage is 20 to 80
		double percentage = pct / 100.0;
		if((percentage < 0.20) || (percentage > 0.80)) {
			throw new TNOmiException(2, 4046);
		} else {
			try {
				OmiUtils.saveProperty("tn.task.threadpool.pct", String.valueOf(percentage));
				// The cached fraction changes only after the property is saved; a save failure
				// leaves it untouched.
				tnPct = (double)pct / 100;
			} catch(Exception e) {
				throw new TNOmiException(2, 4047);
			}
		}
	}
	
	/**
	 * @return the number of seconds between sweeps for the Task Manager 
	 */
	public static long getSweepTime() {
		if(jm == null && JobMgr.getJobMgr() != null) {
			jm = JobMgr.getJobMgr();
		}
		if(jm != null) {
			long st = jm.getSweepTime() / 1000; // convert to seconds
			return st;
		} else {
			return -1;
		}
	}
	
	/**
	 * Attempts to reset the sweep time of the JobMgr singleton and update the 
	 * tn.task.sweepTime property.
	 * @param sweepTime the sweep time to set
	 */
  public static void setSweepTime(long sweepTime) throws TNOmiException {
  	if(sweepTime < 0) {
  		throw new TNOmiException(2, 4010);  
  	} else {
			try {
				OmiUtils.saveProperty("tn.task.sweepTime", String.valueOf(sweepTime));
				if(jm == null && JobMgr.getJobMgr() != null) {
					jm = JobMgr.getJobMgr();
				}
				jm.changeSweepTime(sweepTime);
			} catch(Exception e) {
				throw new TNOmiException(2, 4048);
			}
		}
	}
	
	/**
	 * @return the number of WmTN job threads that are actively processing events
	 */
	public static int getUsedThreads() {
		if(jm != null) {
			return jm.getActiveJobCount();
		} else if(jm == null && JobMgr.getJobMgr() != null){
			return JobMgr.getJobMgr().getActiveJobCount();
		} else {
			return -1;
		}
	}

	/**
	 * Starts the Task Manager.  DeliveryExceptions are swallowed.
	 */
  public static void startTaskMgr() {
  	try {
  		JobMgr.init(); 
  	} catch(DeliveryException dex) {
  		// ignored
  	}
	}
  
  /**
	 * Stops the Task Manager.  DeliveryExceptions are swallowed.
	 */
  public static void stopTaskMgr() {
  	try {
  		if(jm == null) jm = JobMgr.getJobMgr();
  		if(jm != null) jm.shutdown(true);
	  } catch(DeliveryException dex) {
	  	// ignored
	  }
	}
}
