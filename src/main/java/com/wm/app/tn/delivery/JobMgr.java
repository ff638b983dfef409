package com.wm.app.tn.delivery;

import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaUtils;
import com.zallador.app.tn.eda.EventTypes;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.OmiNotifTask;
import com.wm.app.tn.manage.OmiTimer;
import com.wm.app.tn.manage.OmiUtils;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.StringUtil;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/** Guaranteed Delivery job manager implementation class.
	The Job Manager maintains the active GuaranteedJobs stored in the
	DeliveryStore and hands the jobs that are ready to run to thread
	pool threads for execution.
*/
public class JobMgr implements Runnable {
	
	/**
	 * 
	 * JobExecutor
	 * This class is used to run the guaranteed job in WmServer
	 */
	class JobExecutor implements Runnable {
		GuaranteedJob job;
		/**
		 * Initialize JobExecutor
		 * @param job contains business document information and triggers the service to process based on information.
		 */
		public JobExecutor(GuaranteedJob job) {
			this.job = job;
			synchronized(activeJobsLock) {
				activejobs++;
			}
		}
		/**
		 * Invoke the job to process and decrement activejobs count
		 */
		public void run() {
			long start = System.currentTimeMillis(); 
			try {			    
				// A job still in the new state is not run here; the return still passes through
				// finally, so the active count is decremented.
				if(job.isNew()) {
					return;
				}
	
				synchronized(job) {
					try {
						job.invoke();
					} finally {
						job.setProcessing(false);
					}
						
					// An unfinished job flags another sweep so it is retried without waiting for
					// the full sweep time.
					if (!job.isComplete()) { //if unfinished, flag it to be run again
						jobsToRun = true;
					}
					else {
						// Wakes one caller blocked in getJobOutput on this same job; this happens
						// inside the job's lock, which wait/notify requires.
						job.notify(); //notify waiter that job is complete.
					}
				}
	
			} finally {
				if(TASK_DEBUG)
					SystemLog2.logCritical("TN Task Manager JobExecutor - Execution of Job Completed  (docid=" + job.getBizDocEnvelope().getDocumentId() + " ; " + job.getBizDocEnvelope().getInternalId() + ") (job=" + job.getJobId() + ") (timeTaken=" + (System.currentTimeMillis()-start) + ") (service=" + (job.getService()!=null?job.getService().getName():"NULL") + ") using ThreadInfo - " + StringUtil.getCurrentThreadInfo());
				
				// Always runs, even if invoke throws, so a failing job cannot permanently use up
				// one of the maxjobs slots.
				synchronized(activeJobsLock) {
					activejobs--;
				}
			}
		}
	}
	/**
	 * 
	 * Class JobUpdater
	 * Retries the saving of jobs whose database update failed.
	 */
	class JobUpdater implements Runnable {
		
		long startTime;
		/**
		 * Initialize the startTime and retry the failed updates until none are left.
		 */
		public void run() {
			startTime = System.currentTimeMillis();
			SystemLog2.log(6, 5, 5087);
			
			while(true) {
				try {
					// The loop ends only when the failed-update table exists and is empty; a null
					// table keeps the thread looping.
					if(DeliveryStore.getDbUpdateFailedJobs()!= null && (DeliveryStore.getDbUpdateFailedJobs().size() <= 0)) {
						SystemLog2.log(6, 5, 5088);
						break;
					}
					// The first retry waits at least one sweep interval after the thread starts,
					// so a fresh failure is not retried at once.
					if(System.currentTimeMillis() - startTime > DeliveryStore.getDbUpdateRetrySweepTime()) {
						updateFailedJobs();
					}
					// With a sweep time of zero or less there is no sleep and the loop polls
					// without pause.
					if (DeliveryStore.getDbUpdateRetrySweepTime() > 0)
						Thread.sleep(DeliveryStore.getDbUpdateRetrySweepTime());						
				}
				catch(Throwable t) {
					//NO OP
				}
			}
			// Cleared on exit so startDbUpdaterThread creates a new thread for the next failure.
			DeliveryStore.setUpdaterThreadStarted(false);
		}
		/**
		 * Retrieves update failed job from the hash table, do the update in the database and return the number of failed jobs.
		 * @return int Number of failed jobs.
		 */
		private int updateFailedJobs() {
			Hashtable dbUpdateFailed = DeliveryStore.getDbUpdateFailedJobs();
			try {
				if(dbUpdateFailed == null || dbUpdateFailed.size()== 0)
					return 0;
				
				Enumeration elems = dbUpdateFailed.elements();
				while (elems.hasMoreElements()) {
					IData failed = (IData)elems.nextElement();
					GuaranteedJob job = (GuaranteedJob)ValuesEmulator.get(failed, "job");
					job.save();
				}
			}
			catch(Throwable t) {
				//NO OP
			}
			// Evaluated after the try, so a null table reaching this line would throw; the empty
			// check above returns first in that case.
			return dbUpdateFailed.size();
		}
	}
	
	/////////////////////////////////////////////////////////////////////

	// Instance variables
	
	/** The thread that handles job management */ 
	private Thread runner;
	
	/** The maximum time to wait between cycles of processing jobs */
	private long timeout;
	
	/** The time nearest to the current time a task must wait, or -1 if no task must wait */
	private long minTtw;
	
	/** Thread that retries failed job database updates */
	private Thread jobUpdater;
	
	/** Number of references to this object that are current. */
	private int mgrRefs;
	
	/** True if there is something to be done immediately(jobs to run) */
	private boolean jobsToRun;

	/** Number of waiters in an active wait() call. */
	private int waiters;

	/** The id of the server running this instance of the job manager */
	private String serverId;

	/** Object on which the runner thread sleeps between sweeps and is woken up. */
	private Object jobsObj;

	/** The Job Manager Instance */
	private static JobMgr jobMgr = null;
	
	/** Whether the Job Manager is running or not */
	private static boolean enabled = false;

	/** The default amount of time, in seconds, to wait before waking up
		to do job processing (even in the absence of an explicit wakeup).  The
		default wake up time is 5 minutes.
	*/
	private static final long DEFAULT_SWEEPTIME = 300L;

	/** Maximum number of jobs allowed to run at the same time */
	private static int maxjobs = 0;

	/** Number of jobs currently executing */
	private static int activejobs = 0;

	/** Lock for active jobs */
	private Object activeJobsLock;
	
	/** JVM Property to determine whether debug info should be written to the server log and various job manager messages */
	public static final String PROP_DEBUG = "tn.task.debug";
	
	/** Debug flag used to control whether debug messages should be written to the server log */
	public static volatile boolean TASK_DEBUG = false;
	
	
	/////////////////////////////////////////////////////////////////////

	/**
	 * Create the JobMgr instance. This is used by init(). This is a singleton instance
	 */
	private JobMgr() throws DeliveryException {
		String errMsg=null;
		
		activejobs = 0;
		
		// Configure thread pool based on the configuration.
		try {
			// Zero means the pool fraction is read from the system property; a parse failure is
			// swallowed and maxjobs keeps its previous value.
			setMaxThreadPoolPct(0);
		} catch (Exception ex) {
		}
		
		// Get the unique Guaranteed Delivery server id (the id of the Integration Server),
		// and create and initialize the job database
		serverId = System.getProperty("tn.jm.serverId", ServerAPI.getServerName());
		if (serverId == null) {
			errMsg = SystemLog2.clientFormat(5, 5066);
			SystemLog2.logCritical(5, 5066);
			throw new DeliveryException(errMsg);
		}
		// Initialize utilities
		DeliveryUtils.init();

		// Initialize database
		try {
			DeliveryStore.init(serverId, false);
		}
		catch(DatastoreException ex) {
			errMsg = SystemLog2.clientFormat(5, 5026, serverId, SystemLog2.getMessage(ex));
			SystemLog2.logCritical(5, 5026, serverId, SystemLog2.getMessage(ex));
			throw new DeliveryException(errMsg, ex);
		}		

		jobsObj = new Object();
		activeJobsLock = new Object();

		// 
		// Initialize the sweep timeout using the default sweep time
		// or by getting it from the JVM properties.
		//
		try {
			// Zero makes changeSweepTime read "tn.task.sweepTime" or use the 300 second default.
			changeSweepTime(0);
		} catch (Exception ex) {
			//NO OP
		}
		
		// check for active queued jobs that need to be started
		if (DeliveryStore.activeJobs()) {	
			Hashtable activeJobs = DeliveryStore.getActiveJobs();
			Enumeration e = activeJobs.keys();
			while (e.hasMoreElements()) {
				String id = (String)e.nextElement();
				GuaranteedJob job = (GuaranteedJob) activeJobs.get(id);
				// Jobs left from a previous run are marked attempted, and new ones are moved to
				// status 1 and saved, so the first sweep picks them up.
				job.setAttempted(true);
				if(job.isNew()) {
					job.setStatus(1);
					if(job.save() == false) {
						// For some reason the save operation failed.
						SystemLog2.logInfo(5, 5013, id);
					}
				}
			}
			// Forces an immediate first sweep instead of waiting out the sweep time.
			jobsToRun = true;
		}
		// log the startup of the job manager server
		SystemLog2.log(6, 5, 5033, serverId);
	}

	
	/**
	 * Initialize the Job Manager
	 * 
	 *@return JobMgr The Job Manager singleton instance
	 *@exception DeliveryException If a Delivery Exception has occurred 
	 */
	public static JobMgr init() throws DeliveryException {
		if (enabled) {
			// Synchronizing on jobMgr throws NullPointerException if enabled is true while jobMgr
			// is null.
			synchronized(jobMgr) {
				jobMgr.access();
				return jobMgr;
			}
		}
		else {
			// Order matters: enabled is set before the runner starts, because run() returns at
			// once when enabled is false.
			jobMgr = new JobMgr();
			enabled = true;
			
			//Create the new Job Manager Runner thread using the current instance of the Job Manager
			jobMgr.runner = new ServerThread(jobMgr);
			
			// The runner thread does not keep the JVM alive.
			jobMgr.runner.setDaemon(true);
			
			// Start job manager thread
			jobMgr.runner.start();
			
			// log
			SystemLog2.log(8, 5, 5008, DateFormat.getDateTimeInstance().format(new Date()));
	
			// Busy-waits until the runner has actually started before returning the instance.
			while(!jobMgr.runner.isAlive()) {
				Thread.yield();
			}
					
			jobMgr.access();
			
			//set jobMgrStarted flag for OMI server status
			OmiUtils.setJobMgrStarted(true);

			OmiNotifTask opTask = new OmiNotifTask("TNTaskManager","OPERATIONAL",null);
			
			//schedule the periodic operational notification
			OmiTimer opTimer = new OmiTimer(15 * 1000,60,0,opTask,true);	
			Thread opNotifThread = new ServerThread(opTimer);
			opNotifThread.setDaemon(true);
			opNotifThread.start();
			
			return jobMgr;
		}	

	}

	
	/**
	 * Increment the reference count to this job manager to ensure
	 * it is not shutdown while references to this instance are still
	 * outstanding.
	 * 
	 * @see release
	 */
	public void access() {
		synchronized(this) {
			mgrRefs++;
		}
	}

	/**
	 * Get hold of the job manager, if it is enabled.
	 * <b>Be Sure To Call release() When Done with the JobMgr</b>
	 * 
	 * @return JobMgr The Job Manager singleton instance
	 */
	public static JobMgr getJobMgr() {
		if (enabled) {
			jobMgr.access();
			return jobMgr;
		}
		else {
			return null;
		}
	}

	/**
	  * Return the server ID of the server we are running on.
	  * 
	  * @return The server ID of the server
	  */
	public String getServerId() {
		return serverId;
	}

	/**
	 * Change the maximum sweep time (timeout).
	 * 
	 * @param t The new sweep time in seconds
	 */
	public void changeSweepTime(long t) {
		//resolve the time and default t if it is 0 or negative
		long time;

		if (t > 0) {
			time = t;
		}
		else {
			// Try getting it from a system property if it isn't passed in
			try	{
				time = Long.parseLong(System.getProperty("tn.task.sweepTime", Long.toString(DEFAULT_SWEEPTIME)));
			} catch (NumberFormatException nfe){
				SystemLog2.logCritical(5, 5091 , System.getProperty("tn.task.sweepTime"));
				time = DEFAULT_SWEEPTIME;
			}
		}
		
		minTtw = DeliveryUtils.getMinTtw();
		
		// Validate sweep time.	
		if (minTtw > -1 && time * 1000 > minTtw) {
			SystemLog2.log(8, 5, 5023, new String[] {I18NUtil.concat(I18NUtil.formatNumber(time), " sec"),
				                                                      I18NUtil.concat(I18NUtil.formatNumber(minTtw / 1000), " sec")});
		}
		
		// Set sweep time.
		timeout = time * 1000;

		// log
		SystemLog2.log(6, 5, 5032, I18NUtil.concat(I18NUtil.formatNumber(time), " seconds"));
	}

	/**
	 *	Get the current default sweep time
	 *
	 *@return the current sweep time
	 */
	public long getSweepTime() {
		return timeout;
	}
	
	/**
	 * Call this method to notify the job manager that you are done with 
	 * this instance of it.  Calls to access() keep the object alive 
	 * until all references are freed with release().  Once released, 
	 * it is not safe to call any methods on the job manager.
	 * 
	 * @see access
	 */
	public void release() {
		synchronized(this) {
			// Never drops below zero, so extra release calls do nothing.
			if (mgrRefs > 0) {
				mgrRefs--;
			}
		}	
	}
	
	/**
	 * Check to see if the job manager instance is enabled.
	 * 
	 * @return whether or not the job manager is enabled
	 */
	public boolean enabled() {
		return enabled;
	}
	
	/**
	 * Reset the Job Manager; fails if there are active jobs.
	 * 
	 */
	public void reset() throws DeliveryException {
		// Without force this throws while jobs are active, leaving the manager as it was.
		jobMgr.shutdown(false);
		jobMgr = init();
	}
	
	/**
	 * Shuts down the JobManager;
	 * 
	 * @param force true to shut down even if there are active jobs, else false.
	 * @return true
	 * @throws DeliveryException if the shutdown was not successful.
	 */
	public boolean shutdown(boolean force) throws DeliveryException {
	    
        if(OmiUtils.isOmiEnabled()){
            OmiNotifTask omiTask = new OmiNotifTask("TNTaskManager","STOPPING",null);                
            omiTask.runTask();
        }
		
		checkEnabled();
		
		SystemLog2.log(6, 5, 5035, DateFormat.getDateTimeInstance().format(new Date()));
		
		// Without force the shutdown is refused while active jobs exist; with force it only logs
		// and goes on.
		if (jobMgr.hasJobs()) {
			if (!force) {
				throw new DeliveryException(SystemLog2.clientFormat(5, 5006));
			}
			else {
				SystemLog2.logInfo(5, 5030);
			}
		}		
		
		if(TASK_DEBUG)
			SystemLog2.logCritical("TN Task Manager - Job Manager Terminating using ThreadInfo - " + StringUtil.getCurrentThreadInfo());		
		jobMgr.terminate();
		OmiUtils.setJobMgrStarted(false);
		if(OmiUtils.isOmiEnabled()){
		    OmiNotifTask omiTask = new OmiNotifTask("TNTaskManager","STOPPED",SystemLog2.serverFormat(2,4023));		    
		    omiTask.runTask();
		}
			
		return true;
	}

	/**
	 * Shutdown the job manager thread by setting the enabled flag to false,
	 * nulling the jobMgr variable, and interrupting the run loop in the
	 * thread if this isn't that thread.
	 * 
	 */
	private void terminate() {
		enabled = false;
		synchronized(this) {	
			// Outstanding references are dropped without waiting for release calls.
			mgrRefs = 0; //'force' cleanup
			jobMgr = null;
		}
		
		// The runner is interrupted only from another thread; when it calls this itself it just
		// sees enabled false and returns.
		if ((runner.isAlive()) && (runner != Thread.currentThread())) {
			runner.interrupt();
		}
		
	}
	
	/**
	 * 	
	 * This method is called when a serious or resource-limiting error occurs
	 * with the runner thread.
	 */
	private void disable(Throwable t) {
		// Runs only once: a second failure is not logged again.
		if (!enabled()) return;
		enabled = false;
		String[] args = {DateFormat.getDateTimeInstance().format(new Date()), SystemLog2.getMessage(t)};
		SystemLog2.logCritical(5, 5011, args);
	}

	/**
	 * Move the specified job to the given server.
	 * 
	 * @param jobId The id of the job you want to move
	 * @param serverId The id of the server on which you want to start running
	 *  the job. 
	 * @throws DeliveryException If the jobId is not associated with an active
	 *   job, a connection to the cluster slave cannot be established, and the
	 *   original slave is still running.
	 */
	public void changeServerForJob(String jobId, String serverId) throws DeliveryException {
		// Get the job
		GuaranteedJob job = getAnyJob(jobId, true);

		// Make sure we are in business
		if (job == null) {
			String msg = SystemLog2.clientFormat(5, 5052, jobId, serverId);
			SystemLog2.logWarning(5, 5052, jobId, serverId);
			throw new DeliveryException(msg);
		}

		// If we are not running in a cluster, then just change the job's serverId
		// and reset its job state.
		if (Service.isClusterAware() == false) {
			if (job.isDone()) {
				String msg = SystemLog2.clientFormat(5, 5019, jobId, serverId);
				SystemLog2.logWarning(5, 5019, jobId, serverId);
				throw new DeliveryException(msg);
			}
			if (job.isNew()) {
				job.setStatus(1);
			}
			moveJob(job, serverId);
		}

		else { // ...we are running in a cluster so we have to do some checking

			Context ctx = new Context(1);
			boolean origServerUp = false;
			boolean okToMove = false;
			String origServer = job.getServerId();

			// Establish a connection with the original slave
			// to see if it is up or down
			if (serverInCluster(origServer) && serverId.equals(this.serverId) == false) {
				try {
					ctx.connect(origServer, null, null);
					ctx.invoke("wm.server", "ping", null);
					origServerUp = true;
					ctx.disconnect();
				}
				// Looks like the original slave is down
				catch(ServiceException ex) {
					//Ignore it
				}
			}

			// Establish a cluster connection with the
			// slave to which the user wants to move the job
			if (serverId.equals(this.serverId) == false) {
				try {
					// The target must answer a ping; if it does not, the move is refused before
					// any job state changes.
					ctx.connect(serverId, null, null);
					ctx.invoke("wm.server", "ping", null);
					ctx.disconnect();
				}
				catch(ServiceException ex) {
					String msg = SystemLog2.clientFormat(5, 5054, jobId, serverId, SystemLog2.getMessage(ex));
					SystemLog2.logWarning(5, 5054, jobId, serverId, SystemLog2.getMessage(ex));
					throw new DeliveryException(msg);
				}
			}

			// If the orginial served is still available and
			// the job that we want move is in the FAILED or STOPPED state
			// then let it move to the slave that the user is requesting
			String cMsg = null;
			String sMsg = null;

			if (origServerUp) {
				// While the original server is up, only failed or stopped jobs may move, so a job
				// is never owned by two running servers.
				if (job.isFailed() || job.isStopped()) {
					okToMove = true;
				}
				else {
					cMsg = SystemLog2.clientFormat(5, 5055, jobId, serverId, origServer);
					sMsg = SystemLog2.serverFormat(5, 5055, jobId, serverId, origServer);
				}
			}

			// If the original slave is not available but the job is active
			// still move it to the user-designated slave
			else if (job.isDone() == false)
			{
				okToMove = true;
				if (job.isNew()) {
					job.setStatus(1);
				}
			}

			else {
				cMsg = SystemLog2.clientFormat(5, 5056, jobId, serverId, origServer);
				sMsg = SystemLog2.serverFormat(5, 5056, jobId, serverId, origServer);
			}

			if (okToMove == false) {
				SystemLog2.logWarning(sMsg);
				throw new DeliveryException(cMsg);
			}
			else {
				moveJob(job, serverId);
			}
		}
	}

	/**
	  * Return the jobIds for all the current jobs.
	  * 
	  * @return A String[] of jobIds
	  */
	public String[] getJobIds() {
		return DeliveryStore.listJobs();
	}		
	
	/**
	 * Get the specified job from the active job table or the job database.
	 * 
	 * @param jobId The id of the job 
	 * @param content Whether the job's content should be retrieved as well.
	 * @return The job with that id, otherwise returns null.
	 */
	public GuaranteedJob getJob(String jobId, boolean content) {
		return DeliveryStore.getJob(jobId, content);
	}	

	
	/**
	  * Get the specified job from the active job table or the job database.
	  * 
	  * @param jobId The id of the job 
	  * @param content Whether the job's content should be retrieved as well.
	  * @return The job with that id, otherwise returns null.
	  */	
	public GuaranteedJob getAnyJob(String jobId, boolean content) {
		return DeliveryStore.getAnyJob(jobId, content);
	}	
	
	/**
	 * Get the output of the specified job, waiting up to the given time
	 * for the job to complete.
	 * 
	 * @param jobId The id of the job to get the output from
	 * @param maxWaitTime Amount of time to wait if the output isn't available
	 * yet.  0 = don't wait.  Negative = return null without checking.
	 * @return The job's output doc.
	 * @throws DeliveryException If the job does not exist or is not complete.
	 */
	public IData getJobOutput(String jobId, long maxWaitTime) throws DeliveryException {
		GuaranteedJob job;
		String msg = null;
		
		// Initial existence test
		job = DeliveryStore.getJob(jobId, false);
		if (job == null) {
			throw new DeliveryException(SystemLog2.clientFormat(5, 5065));
		}

		// Wait for output
		synchronized(job) {
			// Checked inside the lock: a negative wait returns null without looking at the job.
			if (maxWaitTime < 0) {
				// Negative timeout means don't really wait at all
				return null;
			}
			if (maxWaitTime > 0) {
				if(job.isComplete() == false)
				{
					synchronized(activeJobsLock) {
						waiters++;
					}
					
					try {
						// The executor notifies on this same job object when it finishes; timeouts
						// and interrupts fall through to the completeness check.
						job.wait(maxWaitTime);
					}
					catch (InterruptedException ex) {
						
						//NOOP
					}
					synchronized(activeJobsLock) {
						waiters--;
					}
				}
			}
			// If still not finished will throw exception
			if(job.isComplete() == false) {
				msg = SystemLog2.clientFormat(5, 5004, job.getJobId(), job.getStatus());
				SystemLog2.logInfo(5, 5004, job.getJobId(), job.getStatus());
				throw new DeliveryException(msg);
			}
			
			// Extract output
			return job.getOutputData();
		}
	}
	
	/**
	 * Get the status of the specified job.
	 * 
	 * @param jobId The id of the job to get the job from
	 * @return The job's status else null if the job does not exist.
	 */
	public String getJobStatus(String jobId) throws DeliveryException {
		GuaranteedJob job;
		
		job = DeliveryStore.getJob(jobId, false);
		
		return (job != null ? job.getStatus() : null);
	}	
	
	/**
	 * Return whether there are any active jobs or not.
	 * 
	 */
	public boolean hasJobs() {
		return DeliveryStore.activeJobs();	
	}	

	/**
	 * Checks to see if the job with the specified jobId exists in the database.
	 * Returns false if the job does not exist in the database.
	 * 
	 * @return Returns true if the job exists, else false.
	 */
	public boolean jobExists(String jobId) {
		GuaranteedJob job = DeliveryStore.getJob(jobId, false);
		return (job != null ? true : false);
		
	}
	
	/**
	 * Move the specified job to another server
	 * 
	 * @return true if the job was saved with the new server, else false.
	 */
	private boolean moveJob(GuaranteedJob job, String serverId) {		
		String msg = null;
		job.setServerId(serverId);

		if (job.save()) {
			msg = SystemLog2.serverFormat(5, 5012, job.getJobId(), serverId);
			SystemLog2.log(6, msg);

			if (EdaUtils.isUserInitiatedEventsPublishable()) {
			// create an instance of the factory that is responsible to publish Task Action Events
			AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.TaskActionEventType);
			//invoke the factory method to publish the Event
			EDAClientInterface.publish(instance,job.getJobId(),"Reassign", serverId);
			}

			return true;
		}
		return false;
	}	
	
	/**
	 * Remove the job with the specified jobId from the database.
	 *
	 * @throws DeliveryException If the job does not exist.
	 */
	public void removeJob(String jobId) throws DeliveryException {
			
		String msg = null;
		if (jobExists(jobId)) {
			try {
				//remove the job from the database
				DeliveryStore.deleteJob(jobId);

				if (EdaUtils.isUserInitiatedEventsPublishable()) {
					// create an instance of the factory that is responsible to publish Task Action Events
					AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.TaskActionEventType);
					EDAClientInterface.publish(instance,jobId,"Remove");
				}
			}
			catch(DatastoreException se) {
				msg = SystemLog2.clientFormat(5, 5064, jobId, se.getMessage());
				SystemLog2.logWarning(5, 5064, jobId, se.getMessage());
				throw new DeliveryException(msg, se);
			}
		}
		else {
			msg = SystemLog2.clientFormat(5, 5007, jobId);
			SystemLog2.logInfo(5, 5007, jobId);
			throw new DeliveryException(msg);
		}
		SystemLog2.log(6, 5, 5009, jobId);
	}
	
	/**
	 * Restart the job with the specified jobId.
	 *
	 * @throws DeliveryException If the job does not exist, is neither STOPPED nor FAILED,
	 * or its queue no longer exists.
	 */
	public void restartJob(String jobId) throws DeliveryException {
		GuaranteedJob job = DeliveryStore.getJob(jobId, true);
		String msg = null;
		
		if (job != null) {
			// If the job we want to restart is neither stopped nor failed
			// then return with the appropriate message.
			if ((job.isFailed() || job.isStopped()) == false) {
				msg = SystemLog2.clientFormat(5, 5037, jobId, job.getStatus(), "STOPPED", "FAILED");
				SystemLog2.log(5, SystemLog2.serverFormat(5, 5037, jobId, job.getStatus(), "STOPPED", "FAILED"));
				throw new DeliveryException(msg);
			}
			
			// check to see if the jobs queue exists
			try {
				String queue = job.getQueueName();
				if (queue != null) {
					if (QueueOperations.selectByName(queue) == null) {
						msg = SystemLog2.clientFormat(5, 5072, jobId);
						SystemLog2.log(5, SystemLog2.serverFormat(5, 5072, jobId));
						throw new DeliveryException(msg);
					}
				}
			} catch (SQLException ex) {
			} catch (IOException ex) {
			}
			
			// Restart job and leave a note in the audit trail.
			job.reset();
			job.save();
			msg = SystemLog2.serverFormat(5, 5028, jobId, job.getStatus());

			job.addActivityEntry(2, msg, msg);
			SystemLog2.log(6, msg);

			if (EdaUtils.isUserInitiatedEventsPublishable()) {
			// create an instance of the factory that is responsible to publish Task Action Events
			AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.TaskActionEventType);
			//invoke the factory method to publish the Event
			EDAClientInterface.publish(instance,jobId,"Restart");

			}

			// The flag plus the wake make the runner start the restarted job without waiting for a
			// sweep.
			jobsToRun = true;
			wakeRunner();

		}
		else {
			msg = SystemLog2.clientFormat(5, 5062, jobId);
			throw new DeliveryException(msg);
		}
	}

	/**
	 * Return whether the given server is currently running in the cluster.
	 * 
	 */
	private boolean serverInCluster(String serverId) {
		boolean answer = false;
		IData hostsData = ClusterManager.getClusterHosts();
		IData[] hosts = (IData[])ValuesEmulator.get(hostsData, "hosts");
		
		if (hosts != null) {
			for (int i = 0; i < hosts.length; i++) {
				String host = ValuesEmulator.getString(hosts[i], "hostAddress");
				if (host.equals(serverId)) {
					answer = true;
					break;
				}
			}
		}
		return answer;
	}

	
	/**
	 * Activate the passed job in the database.
	 */
	public void startJob(GuaranteedJob job, boolean hold) throws DeliveryException {
		String errMsg = null;
		String fullMsg = null;
		String cErrMsg = null;

		String jobId = job.getJobId();

		SystemLog2.log(8, 5, 5024, job.toString());
		
		if(TASK_DEBUG)
			SystemLog2.logCritical("TN Task Manager - adding new job (docid=" + job.getBizDocEnvelope().getDocumentId() + " ; " + job.getBizDocEnvelope().getInternalId() + ") (job=" + job.getJobId() + ") using ThreadInfo - " + StringUtil.getCurrentThreadInfo() + " Task Details: " + job.toString()+ " with hold as " + hold );
		
		// Only jobs in the new state can be started; anything else was already started.
		if (!job.isNew()) {
			errMsg = SystemLog2.clientFormat(5, 5060, jobId);
			SystemLog2.logWarning(5, 5060, jobId);
			throw new DeliveryException(errMsg);
		}
		
		// Set status to reflect job in progress:
		if(hold == false) {
			job.start();
		}
		else {
			job.hold();
		}

		// Store the job in the datastore:
		try {
			boolean success = DeliveryStore.insertJob(job);
			// When insertJob returns false, no activity entry or event is written, but the runner
			// is still woken below.
			if (success == true)
			{
       			String dateString = DateFormat.getDateTimeInstance().format(new Date());
       			String briefMsg = SystemLog2.serverFormat(5, 5027, jobId, job.getStatus());
				fullMsg = SystemLog2.serverFormat(5, 5003, jobId, dateString);
               	job.addActivityEntry(2, briefMsg, fullMsg);
               	SystemLog2.log(7, fullMsg);

               	//Create an event to publish for Start Transaction status.
               	if (EdaUtils.isDeliveryTasksEventsPublishable()) {
               		// create an instance of the factory that is responsible to publish Start Transaction Events
               		AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.StartDeliveryEventType);
               		//invoke the factory method to publish the Event
		               	EDAClientInterface.publish(instance, job);
               	}
			}
				
		}
		catch(DatastoreException ex) {
			//output status to reflect job has failed to start
			job.fail();
					
			errMsg = SystemLog2.serverFormat(5, 5061, jobId, ex.getLocalizedMessage());
			cErrMsg = SystemLog2.clientFormat(5, 5061, jobId, ex.getLocalizedMessage());
			fullMsg = SystemLog2.serverFormat(5, 5061, jobId, SystemLog2.getStackTrace(ex));
			SystemLog2.logWarning(fullMsg);
			job.addActivityEntry(1, errMsg, fullMsg);
			throw new DeliveryException(cErrMsg, ex);
		}

		// Allow the newly saved job to be executed by the delivery manager
		
		if(hold == false) {
			jobsToRun = true;
			
		}		
		//
		// Let the delivery runner know about this job
		// if we need to run it right away.
		//
		
		if(hold == false) {
			wakeRunner();
		}
	}

	/**
	 * Stop the job with the given jobId
	 * 
	 * @param jobId The id of the job to kill
	 * @throws DeliveryException If the job is already complete or the job does not exist.
	 */	
	public void stopJob(String jobId) throws DeliveryException {
		// See if job exists
		GuaranteedJob job = DeliveryStore.getJob(jobId, false);
		String msg = null;
		
		if (job != null) {
			// If the job is already done, there's nothing to stop
			if (job.isComplete()) {
				msg = SystemLog2.clientFormat(5, 5057, jobId);
				SystemLog2.logInfo(5, 5057, jobId);
				throw new DeliveryException(msg);
			}

			// Stop the job.
			job.stop();
			job.save();
		    msg = SystemLog2.serverFormat(5, 5001, jobId);
			job.addActivityEntry(2, msg, msg);
			SystemLog2.log(6, msg);

			if (EdaUtils.isUserInitiatedEventsPublishable()) {
			// create an instance of the factory that is responsible to publish Task Action Events
			AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.TaskActionEventType);
			//invoke the factory method to publish the Event
			EDAClientInterface.publish(instance,jobId,"Stop");
			}
		}
		else {
		    msg = SystemLog2.clientFormat(5, 5058, jobId);
			SystemLog2.logInfo(5, 5058, jobId);
			throw new DeliveryException(msg);
		}
	}

	/** 
	 * Return the total number of active jobs.
	 * 
	 */
	public int size() {
		return DeliveryStore.numActiveJobs();
	}
	
	/**
	 * Put the job runner thread to sleep
	 * 
	 * @throws InterruptedException If the thread gets interrupted
	 */
	private void sleepRunner() throws InterruptedException {
	
		// A zero timeout means never sleep, so the runner polls continuously.
		if (timeout == 0) {
			return;
		}

		synchronized(jobsObj) {
			if(TASK_DEBUG)
				SystemLog2.logCritical("TN Task Manager - Sweeper Starting Sleeprunner (jobsInCache=" + DeliveryStore.numActiveJobs() + ") (activeJobsCount=" + activejobs + ") (maxJobsAllowed=" + maxjobs + ") using ThreadInfo - " + StringUtil.getCurrentThreadInfo() + " and Sweep time = " + timeout);
			// Woken early by wakeRunner; otherwise the sweep time in milliseconds caps the wait,
			// so new or retried jobs are picked up at least once per sweep.
			jobsObj.wait(timeout);
		}

	}
	
	/**
	 * This method wakes up the job runner thread.
	 */
	private void wakeRunner() {
		synchronized(jobsObj) {
			jobsObj.notify();
		}
	}
	
	/**
	 * Test whether or not the job manager thread has been enabled.
	 * 
	 * @throws DeliveryException If the job manager is not enabled.
	 * 
	 */
	private static void checkEnabled() throws DeliveryException {
		if (jobMgr.enabled() == false) {
			throw new DeliveryException(SystemLog2.clientFormat(5, 5059));
		}
	}
	
	public int getActiveJobCount()  {
		return activejobs;
	}
	
    public double getMaxThreadPoolPct() {
		// Same clamp as setMaxThreadPoolPct but without logging; this only reports the configured
		// fraction and does not change maxjobs.
		double f = Double.parseDouble(System.getProperty("tn.task.threadpool.pct",".5"));
		
        if (f > 0.9) f = 0.9;
        if (f < 0.03) f = 0.03;
        
		return f;
    }
    
	public int getMaxJobs() {
		return maxjobs;
	}
    
	public void setMaxThreadPoolPct(double max) {
		double f;
        
        // A positive argument overrides the system property; zero or negative means read
        // "tn.task.threadpool.pct", and a non-numeric property value throws NumberFormatException
        // to the caller.
        if (max > 0 )
            f = max;
        else
            f = Double.parseDouble(System.getProperty("tn.task.threadpool.pct",".5"));
        
        String warning = null;

        // The fraction is clamped to the range 0.03 to 0.9, so a bad setting never hands the whole
        // server pool to delivery jobs nor starves them; a warning is logged only when clamping
        // happened.
        if (f > 0.9) {
            f = 0.9;
            warning = SystemLog2.serverFormat(5, 5073, "90%");
        } else if (f < 0.03) {
            f = 0.03;
            warning = SystemLog2.serverFormat(5, 5075, "3%");
        }

		int b2bmax = Integer.parseInt(System.getProperty("watt.server.threadPool", "75"));
		
		// Worked example: with the default pool of 75 and the default fraction .5, maxjobs =
		// (int)(75 * 0.5) = 37; at the 3% floor it is (int)(75 * 0.03) = 2, and the floor of 1
		// covers a very small pool size.
		maxjobs = (int) (b2bmax * f);
		if (maxjobs < 1) maxjobs = 1;
        
        if (warning != null) {
		    SystemLog2.logWarning(warning);
		    SystemLog2.logWarning(5, 5074, Integer.toString(maxjobs));
        }
	}    
    
	/** 
	 * Start the Delivery Processor's activity cycle.  In each cycle,
	 * the job manager hands the jobs that are ready to run to background
	 * threads, as long as fewer than the maximum number of jobs are running,
	 * and then sleeps for the sweep time unless there is more work to do.
	 * The cycle repeats until the job manager is disabled.
	 */
	public void run() {
		
		
		while (true) { 
			try {		
				processJobs();
				
				// waiters is changed under the shared activeJobsLock; a negative value is reset
				// so it cannot block sleeping forever.
				if (waiters < 0) {
					// This should not happend but just in case it does
					waiters = 0;
				}
				
				if(TASK_DEBUG)
					SystemLog2.logCritical("TN Task Manager - Process Jobs Completed using ThreadInfo - " + StringUtil.getCurrentThreadInfo() + " waiters - : " + waiters + " and jobsToRun - : " + jobsToRun);				

				// The runner sleeps only when no job asked to be re-run and no caller is blocked
				// in getJobOutput; otherwise it sweeps again right away.
				if (jobsToRun == false && waiters == 0) {
					sleepRunner();
				}
				
			}
			catch(InterruptedException ex) {
				SystemLog2.log(6, 5, 5078);
				SystemLog2.log(8, 5, 5079, SystemLog2.getStackTrace(ex));
			}
			catch(Throwable t) {
		        if(OmiUtils.isOmiEnabled()){
		            OmiNotifTask omiTask = new OmiNotifTask("TNTaskManager","FAILED",SystemLog2.serverFormat(2,4024,t.getLocalizedMessage()));
		            omiTask.runTask();		        
		        }
		        
				if (TASK_DEBUG)
					SystemLog2.logCritical("TN Task Manager - ERROR!!! disabling Job Manager due to Throwable; stacktrace follows:\n " + Server.getErrorText(t));
				// Disable everything
				disable(t);
			}
			if (enabled == false) {
				if (TASK_DEBUG)
					SystemLog2.logCritical("TN Task Manager - ***** Job Manager disabled so returning from main run method");
				return;
			}
		}
	}
	
	/** 
	 *
	 * Process the active jobs in the job database until there are no active
	 * jobs left or no jobs could be retrieved.
	 *
	 * <p>
	 *
	 * Each job that is ready to run is executed by a thread in the thread
	 * manager while capacity allows.
	 *
	 */
	private void processJobs() {
		// Force debug by checking the system property
		if (Server.isRunning()) {
			// Once debug is on, the property is no longer consulted, so clearing the property does
			// not turn debug off; only setDebug does.
			if(TASK_DEBUG == false)
				TASK_DEBUG = Boolean.getBoolean(PROP_DEBUG);
		
			SystemLog2.log(8, 5, 5077);
			// Cycle through job queue and update jobs
			jobsToRun = false;
		
			// If there are active jobs
			if (DeliveryStore.activeJobs()) {
				if(TASK_DEBUG)
					SystemLog2.logCritical("TN Task Manager - Active Jobs Available (maxJobsAllowed=" + maxjobs + ") using ThreadInfo - " + StringUtil.getCurrentThreadInfo());
				// Check to see if we need the list of active jobs again.
				boolean jobsRefreshed = false;
				Object[] jobs = null;
				
				// Process jobs until there are no active jobs in the queue
				while (DeliveryStore.activeJobs()) {
					// Refresh list of jobs if we know for sure we need to
					if (!jobsRefreshed) {
						// When the list is empty or null the method returns at once, even if
						// activeJobs() still reports jobs, so an inconsistent store cannot spin
						// this loop.
						jobs = DeliveryStore.getOrderedActiveJobs(true);
						if (jobs == null || jobs.length == 0) {
							return;
						}
					}
					
					// Cycle through the jobs.
					int jobcount = 0;
                    jobsRefreshed = false; //reset refreshed variable; 
                    
					while (jobcount < jobs.length) {
						// Capacity check: a job is handed out only while fewer than maxjobs
						// executors are counted as active; activejobs is raised in the JobExecutor
						// constructor, before runTarget, so the next check already sees the new
						// job.
						if (activejobs < maxjobs) {
                            GuaranteedJob job = (GuaranteedJob)jobs[jobcount];
                            if (job == null)  { //See if there are any more items in the collection; if it is null move on.
                            	jobcount++;
                            	continue;
                            }
                             
							// Jobs that are not ready stay in the list and are skipped; they are
							// picked up on a later pass once readyToRun allows.
							if (job.readyToRun()) {
								synchronized (job) {
								// Flagging the job as processing under its own lock before handing
								// it off, so a later scan of the refreshed list does not start the
								// same job twice while it is still running.
								job.setProcessing(true);
								}
								
								JobExecutor je = new JobExecutor(job);
								
								if (TASK_DEBUG)
									SystemLog2.logCritical("TN Task Manager - Thread Manager set to start job  (docid=" + job.getBizDocEnvelope().getDocumentId() + " ; " + job.getBizDocEnvelope().getInternalId() + ") (job=" + job.getJobId() + ") (activeJobsCount=" + activejobs + ") (count=" + jobcount + ") using ThreadInfo - " + StringUtil.getCurrentThreadInfo());

								ThreadManager.runTarget(je);
								jobcount++;
							}
							else {
								jobcount++;
								if(TASK_DEBUG)
									SystemLog2.logCritical("TN Task Manager - job not ready; (docid=" + job.getBizDocEnvelope().getDocumentId() + " ; " + job.getBizDocEnvelope().getInternalId() + ") (job=" + job.getJobId() + ") (activeJobsCount=" + activejobs + ") (count=" + jobcount + ") using ThreadInfo - " + StringUtil.getCurrentThreadInfo());					
							}
						}
						else {
							// All threads are occupied: refresh the job list
							// and pause before trying again.
							long start = System.currentTimeMillis(); 
							// At capacity the list is re-read so the next pass works on current
							// state; the break leaves the inner loop and jobsRefreshed stops the
							// outer loop from fetching the list a second time.
							jobs = DeliveryStore.getOrderedActiveJobs(true);
							if (jobs == null || jobs.length == 0) {
								return;
							}
                            
                            jobsRefreshed = true;
                            
                            long delta = System.currentTimeMillis() - start;
                            if (TASK_DEBUG)
                                SystemLog2.logCritical("TN Task Manager - No Capacity to execute jobs (jobcount= " + jobcount + ") (refreshing jobs took=" + delta + " ms); using ThreadInfo - " + StringUtil.getCurrentThreadInfo());

                            // The refresh time counts toward the pause, so the wait between
                            // capacity checks is about pauseTime overall, not pauseTime plus the
                            // query time.
                            pauseOnNextJob(delta);
							break;
						}
					}
				}
			}
		}
		Thread.yield();
	}
    
    private void pauseOnNextJob(long elapsed) {
        long pauseTime = 500L;
        
        // "tn.task.pauseOnMaxThreads" is read in milliseconds; Integer.getInteger returns null
        // when the property is unset or not a number, which keeps the 500 ms default.
        if(Integer.getInteger("tn.task.pauseOnMaxThreads") != null) {
            pauseTime = Integer.getInteger("tn.task.pauseOnMaxThreads").intValue();
        }
        
        // Worked example: with the default 500 ms and a refresh that took 120 ms, the thread
        // sleeps 380 ms; if the refresh took 500 ms or more there is no sleep.
        if ( (pauseTime - elapsed) > 0 )  {
            try {
                Thread.sleep((pauseTime - elapsed));
            } catch (InterruptedException ie) {
            	//NO OP
            }
        }
        
    }
    
	public void startDbUpdaterThread() {
		// Only one updater thread runs at a time; if it is already alive, only the started flag is
		// set again.
		if(jobUpdater == null || (jobUpdater.isAlive() == false)) {
			jobUpdater = new ServerThread(new JobUpdater());
			jobUpdater.setName("TN_Tasks_DbUpdateRetryThread");
			jobUpdater.setDaemon(true);
			jobUpdater.start();
			DeliveryStore.setUpdaterThreadStarted(true);
		}
		else {
			DeliveryStore.setUpdaterThreadStarted(true);
		}
	}
	
	/**
	 * Set the debug flag that determines if debug messages should be written use the server log.
	 * Only the JobMgr debug flag is set.
	 * 
	 * @param flag This should either be "true" to turn debug on or "false" to turn it off.
	 */
	public static void setDebug(String flag) {
		TASK_DEBUG = false;
		// Any value other than exactly "true", null included, turns debug off.
		if (flag != null && flag.equals("true"))
			TASK_DEBUG = true;

		return;
	}
	
	public static boolean getDebug() {
		return TASK_DEBUG;
	}
	
}
