package com.wm.app.tn.manage;

import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.StatOperations;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;

/**
 * Process-wide document counters kept in static fields; the single instance only serves IData
 * coding and the persister thread.
 */
public class DocStatistics implements IDataCodable, Runnable {

	private static long oneShotSuccessCount = 0;
	private static long oneShotFailureCount = 0;
	private static long oneShotSize = 0;
	private static long oneShotDuration = 0;

  private static long execSuccessCount = 0;
  private static long execFailureCount = 0;
  private static long execSize = 0;
  private static long execDuration = 0;
  private static long execRetryCount = 0;

	private static long immedSuccessCount = 0;
	private static long immedFailureCount = 0;
	private static long immedSize = 0;
	private static long immedDuration = 0;
	private static long immedRetryCount = 0;

	private static long schedSuccessCount = 0;
	private static long schedFailureCount = 0;
	private static long schedSize = 0;
	private static long schedDuration = 0;
	private static long schedRetryCount = 0;

	private static long polledSuccessCount = 0;
	private static long polledFailureCount = 0;
	private static long polledSize = 0;
	private static long polledDuration = 0;

	private static long durationSaved = 0;
	private static long lastSave = 0;
	/**
	 * Both locks stay null until init() runs, so getStatsGatheringDuration() and saveStats() throw
	 * NullPointerException if called earlier.
	 */
	private static Object durationLock = null;  // guards durationSaved & lastSave
	private static Object waitLock = null;      // wait monitor of the persister and guard of StatOperations access
  private static boolean dirty = false;

	/* The thread that is responsible for persisting our statistics */
	private Thread saver;
  

	/* Key for the Statistics table */
	private static final String STAT_TYPE = "Document Processing";

  /*
   * singleton DocStatistics
   */
  private static DocStatistics instance = null;
  
  
	/**
	 * Returns a reference to our statistics.
	 * Responsibility of the caller to update this instance.
	 *
	 * @return instance of DocStatistics
	 */
	public static DocStatistics getInstance() {
		// Lazy creation is unsynchronized, so two first callers on different threads may each
		// build an instance.
		if (instance == null) 
      instance = new DocStatistics();

		return instance;
	}


  /*
   * No public constructor for this class
   */
  private DocStatistics() { };
  
  
  /**
   * Init state by loading statistics.
   */
  public static void init() throws DatastoreException {
    // Creates the instance first because the branches below call instance directly.
    getInstance();
    
		try {
			byte[] stats = StatOperations.getStatistics(STAT_TYPE);
			
			// create new entry if no stats have been persisted

			if (stats == null) {
				// First run stores the all-zero counters so that later saves have a row to update.
				IData statsdoc = instance.getIData();
				stats = IDataCodingUtil.binEncode(statsdoc);
				StatOperations.addStatistics(stats, STAT_TYPE);
			} else { 
				// just set the values back to where they were at
        IData statsdoc = IDataCodingUtil.binDecode(stats);
        // Restores counters, including durationSaved, from the last persisted snapshot.
        instance.setIData(statsdoc);
			}
		} catch (IOException ioex) {
			throw new DatastoreException(ioex);
		}

		// enable the update duration bookkeeping
		durationLock = new Object();
    waitLock = new Object();
		// Gathering time restarts from now; time while the server was down is not counted.
		lastSave = System.currentTimeMillis();

    // init state
    dirty = false;

		// Create and start persister thread.
    instance.saver = new ServerThread(instance);
    // Daemon so the endless save loop does not keep the JVM alive.
    instance.saver.setDaemon(true);
		instance.saver.setName("TN DocStatistics Persistor");
		ThreadManager.runTarget(instance.saver);
  } 


  /**
   * Shutdown of state.
   */
  public static void shutdown() {
    
    try {
      // Saves regardless of dirty so the latest counters and duration are written on shutdown.
      saveStats();
    } catch (Exception ex) { 
      SystemLog2.logWarning(2, 4040); 
      SystemLog2.logWarning(SystemLog2.getStackTrace(ex));
    }
    
  } 


	// *******************************************************************************************************
	// One Shots
	// *******************************************************************************************************
	/** 
	 * Returns total number of successfully processed one shot requests.
	 * @return returns total number of successfully processed one shot requests.
	 */
	public static long getOneShotSuccessCount() {
		return oneShotSuccessCount;
	}

	/** 
	 * Returns total number of one shot failures.
	 * @return returns total number of one shot failures.
	 */
	public static long getOneShotFailureCount() {
		return oneShotFailureCount;
	}
	
	/** 
	 * Returns total number of one shot delivery requests.
	 * @return returns total number of one shot delivery requests.
	 */
	public static long getOneShotCount() {
		// Totals are the sum of success and failure; retries are not counted as separate requests.
		return oneShotSuccessCount + oneShotFailureCount;
	}

	/** 
	 * Returns total size of one shot delivery requests.
	 * @return returns total size of one shot delivery requests.
	 */
	public static long getOneShotSize() {
		return oneShotSize;
	}

	/** 
	 * Returns sum of successful & failed one shot requests operating latencies.
	 * @return returns sum of successful & failed one shot requests processing duration.
	 */
	public static long getOneShotDuration() {
		return oneShotDuration;
	}
	
	
	// *******************************************************************************************************
	// Reliable Outbound Service Execution
	// *******************************************************************************************************
  /** 
	 * Returns total number of successfully processed ReliSvcExec requests.
	 * @return returns total number of successfully processed ReliSvcExec requests.
	 */
	public static long getExecSuccessCount() {
	  return execSuccessCount;
	}

	/** 
	 * Returns total number of failed ReliSvcExec requests.
	 * @return returns total number of failed ReliSvcExec requests.
	 */
	public static long getExecFailureCount() {
		return execFailureCount;
	}
	
  /** 
   * Returns total number of ReliSvcExec delivery requests.
   * @return returns total number of ReliSvcExec delivery requests.
   */
  public static long getExecCount() {
    return execSuccessCount + execFailureCount;
  }
  
  /** 
   * Returns total size of ReliSvcExec delivery requests.
   * @return returns total size of ReliSvcExec delivery requests.
   */
  public static long getExecSize() {
    return execSize;
  }
  
  /** 
   * Returns sum of successful & failed ReliSvcExec requests operating latencies.
   * @return returns sum of successful & failed ReliSvcExec requests processing duration.
   */
  public static long getExecDuration() {
    return execDuration;
  }
  
  /**
   * Returns the total number of retries for ReliSvcExec requests.
   * @return total number of ReliSvcExec requests retries.
   */
  public static long getExecRetryCount() {
    return execRetryCount;
  }
  
  
  // *******************************************************************************************************
  // Immediate Deliveries
  // *******************************************************************************************************
  /** 
	 * Returns total number of successfully processed immediate deliveries.
	 * @return returns total number of successfully processed immediate deliveries.
	 */
	public static long getImmedSuccessCount() {
		return immedSuccessCount;
	}

	/** 
	 * Returns total number of failed immediate deliveries.
	 * @return returns total number of failed immediate deliveries.
	 */
	public static long getImmedFailureCount() {
		return immedFailureCount;
	}
	
  /** 
   * Returns total number of immediate delivery requests.
   * @return returns total number of immediate delivery requests.
   */
  public static long getImmedCount() {
    return immedSuccessCount + immedFailureCount;
  }
  
  /** 
   * Returns total size of immediate delivery requests.
   * @return returns total size of immediate delivery requests.
   */
  public static long getImmedSize() {
    return immedSize;
  }
  
  /** 
   * Returns sum of successful & failed immediate delivery requests operating latencies.
   * @return returns sum of successful & failed immediate delivery requests processing duration.
   */
  public static long getImmedDuration() {
    return immedDuration;
  }
  
  /**
   * Returns the total number of retries for immediate delivery requests.
   * @return total number of immediate delivery requests retries.
   */
  public static long getImmedRetryCount() {
    return immedRetryCount;
  }
  
  
  // *******************************************************************************************************
  // Scheduled Deliveries
  // *******************************************************************************************************
  /** 
	 * Returns total number of successfully processed scheduled deliveries.
	 * @return returns total number of successfully processed scheduled deliveries.
	 */
	public static long getSchedSuccessCount() {
		return schedSuccessCount;
	}

	/** 
	 * Returns total number of failed scheduled deliveries.
	 * @return returns total number of failed scheduled deliveries.
	 */
	public static long getSchedFailureCount() {
		return schedFailureCount;
	}
	
  /** 
   * Returns total number of scheduled delivery requests.
   * @return returns total number of scheduled delivery requests.
   */
  public static long getSchedCount() {
    return schedSuccessCount + schedFailureCount;
  }
  
  /** 
   * Returns total size of scheduled delivery requests.
   * @return returns total size of scheduled delivery requests.
   */
  public static long getSchedSize() {
    return schedSize;
  }
  
  /** 
   * Returns sum of successful & failed scheduled delivery requests operating latencies.
   * @return returns sum of successful & failed scheduled delivery requests processing duration.
   */
  public static long getSchedDuration() {
    return schedDuration;
  }
  
  /**
   * Returns the total number of retries for scheduled delivery requests.
   * @return total number of scheduled delivery requests retries.
   */
  public static long getSchedRetryCount() {
    return schedRetryCount;
  }
  
  
  // *******************************************************************************************************
  // Pollable Receives
  // *******************************************************************************************************
  /** 
	 * Returns total number of successfully processed inbound pollable requests.
	 * @return returns total number of successfully processed inbound pollable requests.
	 */
	public static long getPollSuccessCount() {
		return polledSuccessCount;
	}

	/** 
	 * Returns total number of failed polls of pollable endpoints.
	 * @return returns total number of failed polls of pollable endpoints.
	 */
	public static long getPollFailureCount() {
		return polledFailureCount;
	}
	
  /** 
   * Returns total number of polled document.
   * @return returns total number of polled document.
   */
  public static long getPolledCount() {
    return polledSuccessCount + polledFailureCount;
  }
  
  /** 
   * Returns total size of content in inbound polled requests.
   * @return returns total size of content in inbound polled requests.
   */
  public static long getPolledSize() {
    return polledSize;
  }
  
  /** 
   * Returns sum of successful & failed pollable receives operating latencies.
   * @return returns sum of successful & failed pollable receives processing duration.
   */
  public static long getPolledDuration() {
    return polledDuration;
  }
  
  
  // *******************************************************************************************************
  // Totals
  // *******************************************************************************************************
  /** 
   * Returns total number of documents handled.
   * @return total number of documents handled.
   */
  public static long getTotalCount() {
    return oneShotSuccessCount + oneShotFailureCount +
           execSuccessCount + execFailureCount +
           immedSuccessCount + immedFailureCount +
           schedSuccessCount + schedFailureCount +
           polledSuccessCount + polledFailureCount;
  }
  
  
  /** 
   * Returns total number of documents successfully handled.
   * @return returns total number of documents successfully received, sent or forwarded.
   */
  public static long getTotalSuccessCount() {
    return oneShotSuccessCount + 
           execSuccessCount +
           immedSuccessCount + 
           schedSuccessCount + 
           polledSuccessCount;
  }
  
  
  /** 
   * Returns total number of documents failed.
   * @return returns total number of documents failed.
   */
  public static long getTotalFailureCount() {
   return oneShotFailureCount + 
          execFailureCount +
          immedFailureCount + 
          schedFailureCount + 
          polledFailureCount;
  }
  
  
  /** 
   * Returns total size of content in received & sent doc(s).
   * @return returns total size of content in received & sent doc(s).
   */
	public static long getTotalSize() {
    return oneShotSize + 
          execSize +
          immedSize + 
          schedSize + 
          polledSize;
  }
  
  /** 
   * Returns sum of receives & sends operating latencies.
   * @return returns sum of receives & sends processing duration.
   */
  public static long getTotalProcessingDuration() {
   return oneShotDuration + 
          execDuration +
          immedDuration + 
          schedDuration + 
          polledDuration;
  } 
  
  
  /**
   * Returns the lifetime, in milliseconds, of our stats.
   * @return time since Document Statistics were initialized.
   */
  public static long getStatsGatheringDuration() {
    long statsDuration;
    
    synchronized (durationLock) {
      // Persisted lifetime plus time since the last save, e.g. 60000 saved and 5000 elapsed gives
      // 65000 ms.
      statsDuration = durationSaved + (System.currentTimeMillis() - lastSave);
    }
    
    return (statsDuration);
  }
  
  // *******************************************************************************************************
  // Update statistics purposes
  // *******************************************************************************************************
  /**
   * Called after a one shot delivery, in order to reflect the number of
   * successful/failed deliveries and the content size.
   *
   * @param doc document 
   * @param success true if delivery succeeded
   */
  public static synchronized void updateOneShotStats(BizDocEnvelope doc, boolean success) {
  	if (doc == null) 
      return;

  	if (success) { 
  		oneShotSuccessCount++;
  	} else { 
  		oneShotFailureCount++;
  	}

  	// update duration metric
    oneShotDuration += (System.currentTimeMillis() - doc.getTimestamp().getTime());

  	// update content size
    BizDocContentPart[] parts = doc.getContentParts();
    
    if (parts != null) {
      for (int i = 0; i < parts.length; i++) 
        oneShotSize += parts[i].getLength();
    }
    
    dirty = true;
  } 


  /**
   * Called after completion of a Reliable Delivery task, in order to reflect the
   * number of successful/failed deliveries/receives.
   *
   * @param task the task whose information should be pulled in order to gather statistics.
   */
  public static synchronized void updateReliableDeliveryStats(GuaranteedJob task) {
  	if (task == null)
      return;

  	// Only DONE and FAILED tasks are counted; any other status leaves all counters unchanged and
  	// dirty untouched.
  	if ("DONE".equals(task.getStatus())) { 
  		immedSuccessCount++;
  	} else if ("FAILED".equals(task.getStatus())) { 
  		immedFailureCount++;
  	} else {
  		return;  // invalid state
  	}

  	// update retry count
  	immedRetryCount += task.getRetries();

  	// retrieve doc for content and timestamp
  	BizDocEnvelope doc = task.getBizDocEnvelope();
    
  	// Without an envelope the success/failure count changes but dirty is not set, so it persists
  	// only with a later change.
  	if (doc == null) 
      return;

  	// update duration metric
  	immedDuration += (task.getTimeUpdated() - doc.getTimestamp().getTime());

  	// update content size
  	BizDocContentPart[] parts = doc.getContentParts();
  	
  	if (parts != null) {
      for (int i = 0; i < parts.length; i++)
        immedSize += parts[i].getLength();
    } 
    
    dirty = true;
  } 
  
  
  public static synchronized void updateReliableSvcExecStats(GuaranteedJob task) {
    if (task == null)
      return;
    
    if ("DONE".equals(task.getStatus())) {
      execSuccessCount++;
    } else if ("FAILED".equals(task.getStatus())) {
      execFailureCount++;
    } else {
      return;  // invalid state
    }
    
    // update retry count
    execRetryCount += task.getRetries();
    
    // retrieve doc for content and timestamp
    BizDocEnvelope doc = task.getBizDocEnvelope();
    
    if (doc == null) 
      return;
    
    // update duration metric
    execDuration += (task.getTimeUpdated() - doc.getTimestamp().getTime());
    
    // update content size
    BizDocContentPart[] parts = doc.getContentParts();
    
    if (parts != null) {
      for (int i = 0; i < parts.length; i++)
        execSize += parts[i].getLength();
    } 
    
    dirty = true;
  } 


  /**
   * Called after completion of a Scheduled Delivery task, in order to reflect the
   * number of successful/failed deliveries/receives.
   *
   * @param task the task whose information should be pulled in order to gather statistics.
   */
  public static synchronized void updateScheduledStats(GuaranteedJob task) {
  	if (task == null) 
      return;

  	if ("DONE".equals(task.getStatus())) { 
  		schedSuccessCount++;
  	} else if ("FAILED".equals(task.getStatus())) { 
  		schedFailureCount++;
    } else { 
  		return;  // invalid state
    }

  	// update retry count
  	schedRetryCount += task.getRetries();

  	//let's retrieve the doc for content and timestamp
  	BizDocEnvelope doc = task.getBizDocEnvelope();
    
  	if (doc == null)
      return;

  	// update duration metric
  	schedDuration += task.getTimeUpdated() - doc.getTimestamp().getTime();

  	// update content size
  	BizDocContentPart[] parts = doc.getContentParts();
    
  	if (parts != null) {
      for (int i = 0; i < parts.length; i++) 
        schedSize += parts[i].getLength();
    } 
    
    dirty = true;
  }
  

  /**
   * Updates the pollable receive statistics for a polled document.
   *
   * @param bizdocID  the bizdoc that was retrieved during the poll
   * @param err  true if the poll failed
   */
  public static synchronized void updatePollableStats(String bizdocID, boolean err) {
  	BizDocEnvelope doc = null;

  	try { 
  		// The document is looked up by ID; a missing document or a lookup error leaves the
  		// counters unchanged.
  		doc = BizDocStore.getDocument(bizdocID, true, null, null);

  		// work through the complexity of no such document to handle
  		if (doc == null)
        return; 
  	} catch (Exception ex) {  
      SystemLog2.logWarning(2, 4039, bizdocID);
      return;
  	}

  	// The two branches cover every boolean value, so the final else is never reached.
  	if (!err) {
  		polledSuccessCount++;
  	} else if (err) { 
  		polledFailureCount++;
    } else {
  		return;  // invalid state
    }

  	//update content size
  	BizDocContentPart[] parts = doc.getContentParts();
    
  	if (parts != null) {
      for (int i = 0; i < parts.length; i++) 
        polledSize += parts[i].getLength();
    } 

    // update polled duration metric - time received - now()
    polledDuration += (System.currentTimeMillis() - doc.getTimestamp().getTime());

    dirty = true;
  }

  
  /**
   * Retrieves the integer frequency, in seconds, that the statistics will 
   * be persisted to the database.
   * @return persistence frequency (in seconds)
   */
  public static int getPersistFrequency() {
    // Read on every persister cycle, so a new system property value takes effect on the next wait.
    return Integer.getInteger("tn.ism.stats.saveFrequency",
                              30).intValue();
  } 


  /**
   * Configures the integer frequency, in seconds, that the statistics will 
   * be persisted to the database.  
   * @param freq new persistence frequency to set
   */
  public static void setPersistFrequency(int freq) throws TNOmiException {
    // Zero is accepted; the persister then waits with a zero timeout.
    if (freq < 0)
      throw new TNOmiException(2, 4044);
    
    try {  
      // Only the stored property is changed; the running value comes from the system property read
      // in getPersistFrequency().
      OmiUtils.saveProperty("tn.ism.stats.saveFrequency", String.valueOf(freq));
    } catch (Exception ex) { 
      throw new TNOmiException(2, 4045);
    }
  }


  /**
   * From IDataCodable
   * Populates internal instance of DocStatistics with the values provided doc.
   * If doc is null then this method returns without doing anything.  
   *
   * @param doc  the IData document whose values need to be populated to DocStatistics.
   */
  public void setIData(IData doc) {
  	// Every key must be present and hold a Long, otherwise unboxing throws and fields before it
  	// are already overwritten.
  	if (doc == null)
      return;

  	oneShotSuccessCount = ((Long) ValuesEmulator.get(doc, "oneShotSuccessCount")).longValue();
  	oneShotFailureCount = ((Long) ValuesEmulator.get(doc, "oneShotFailureCount")).longValue();
  	oneShotSize = ((Long) ValuesEmulator.get(doc, "oneShotSize")).longValue();
  	oneShotDuration = ((Long) ValuesEmulator.get(doc, "oneShotDuration")).longValue();

  	execSuccessCount = ((Long) ValuesEmulator.get(doc, "execSuccessCount")).longValue();
  	execFailureCount = ((Long) ValuesEmulator.get(doc, "execFailureCount")).longValue();
  	execSize = ((Long) ValuesEmulator.get(doc, "execSize")).longValue();
  	execDuration = ((Long) ValuesEmulator.get(doc, "execDuration")).longValue();
  	execRetryCount = ((Long) ValuesEmulator.get(doc, "execRetryCount")).longValue();

  	immedSuccessCount = ((Long) ValuesEmulator.get(doc, "immedSuccessCount")).longValue();
  	immedFailureCount = ((Long) ValuesEmulator.get(doc, "immedFailureCount")).longValue();
  	immedSize = ((Long) ValuesEmulator.get(doc, "immedSize")).longValue();
  	immedDuration = ((Long) ValuesEmulator.get(doc, "immedDuration")).longValue();
  	immedRetryCount = ((Long) ValuesEmulator.get(doc, "immedRetryCount")).longValue();

  	schedSuccessCount = ((Long) ValuesEmulator.get(doc, "schedSuccessCount")).longValue();
  	schedFailureCount = ((Long) ValuesEmulator.get(doc, "schedFailureCount")).longValue();
  	schedSize = ((Long) ValuesEmulator.get(doc, "schedSize")).longValue();
  	schedDuration = ((Long) ValuesEmulator.get(doc, "schedDuration")).longValue();
  	schedRetryCount = ((Long) ValuesEmulator.get(doc, "schedRetryCount")).longValue();

  	polledSuccessCount = ((Long) ValuesEmulator.get(doc, "polledSuccessCount")).longValue();
  	polledFailureCount = ((Long) ValuesEmulator.get(doc, "polledFailureCount")).longValue();
  	polledSize = ((Long) ValuesEmulator.get(doc, "polledSize")).longValue();
  	polledDuration = ((Long) ValuesEmulator.get(doc, "polledDuration")).longValue();

  	// lastSave is not restored here; init() resets it after loading.
  	durationSaved = ((Long) ValuesEmulator.get(doc, "durationSaved")).longValue();
  }


	/**
	 * From IDataCodable
	 * Creates a new IData document and populates the values of this 
	 * instance of DocStatistics into it.
	 *
	 * @return the IData document containing the latest values of this DocStatistics.
	 */
	public IData getIData() {
		// Keys must match those read in setIData(), or reloading fails.
		IData doc = IDataFactory.create();
		IDataCursor cur = doc.getCursor();
		
		// one shot deliveries
		cur.insertAfter("oneShotSuccessCount", new Long(oneShotSuccessCount));
		cur.insertAfter("oneShotFailureCount", new Long(oneShotFailureCount));
		cur.insertAfter("oneShotSize", new Long(oneShotSize));
		cur.insertAfter("oneShotDuration", new Long(oneShotDuration));

    // reliable service execution
    cur.insertAfter("execSuccessCount", new Long(execSuccessCount));
    cur.insertAfter("execFailureCount", new Long(execFailureCount));
    cur.insertAfter("execSize", new Long(execSize));
    cur.insertAfter("execDuration", new Long(execDuration));
    cur.insertAfter("execRetryCount", new Long(execRetryCount));

		// immediate  deliveries
		cur.insertAfter("immedSuccessCount", new Long(immedSuccessCount));
		cur.insertAfter("immedFailureCount", new Long(immedFailureCount));
		cur.insertAfter("immedSize", new Long(immedSize));
		cur.insertAfter("immedDuration", new Long(immedDuration));
		cur.insertAfter("immedRetryCount", new Long(immedRetryCount));

		// scheduled deliveries
		cur.insertAfter("schedSuccessCount", new Long(schedSuccessCount));
		cur.insertAfter("schedFailureCount", new Long(schedFailureCount));
		cur.insertAfter("schedSize", new Long(schedSize));
		cur.insertAfter("schedDuration", new Long(schedDuration));
		cur.insertAfter("schedRetryCount", new Long(schedRetryCount));

		// polled
		cur.insertAfter("polledSuccessCount", new Long(polledSuccessCount));
		cur.insertAfter("polledFailureCount", new Long(polledFailureCount));
		cur.insertAfter("polledSize", new Long(polledSize));
		cur.insertAfter("polledDuration", new Long(polledDuration));

		cur.insertAfter("durationSaved", new Long(durationSaved));

		return doc;
	}
  
  
  /**
   * Persists the statistics archive to the Statistics db.
   */
  private static void saveStats() throws IOException, 
                                         DatastoreException {
    
    SystemLog2.log(9, "*** Persisting DocStatistics ***");
    
    // The snapshot is taken before durationSaved is advanced, so the value is overwritten by the
    // put below.
    IData statsdoc = getInstance().getIData();
    byte[] stats = null;
    
    // update duration metric
    synchronized (durationLock) {
      // Moves elapsed time into durationSaved and restarts the interval so it is never counted
      // twice.
      durationSaved += (System.currentTimeMillis() - lastSave);
      lastSave = System.currentTimeMillis();
    } 
    ValuesEmulator.put(statsdoc, "durationSaved", new Long(durationSaved));
    
    // StatOperations access needs to be locked
    synchronized (waitLock) {
      try {
        stats = IDataCodingUtil.binEncode(statsdoc);
        StatOperations.saveStatistics(stats, STAT_TYPE);
      } finally {
        // Cleared even when the save fails, so a failed save is not retried until the next update.
        dirty = false;
      }
    } 
  }
  
  
  /**
   * This thread is responsible for persisting our statistics.
   * The configurable attribute for this thread is tn.ism.stats.saveFrequency.
   * Access to the archive is synchronized on waitLock, lest someone
   * update/read it while it's being persisted.
   */
  public void run() {
    int statsSaveFrequency = 0;
    
    while (true) {
      try {
        // sleep for frequency time
        statsSaveFrequency = getPersistFrequency();
        
        synchronized (waitLock) {
          // Waits frequency seconds, e.g. 30 gives 30000 ms; nothing notifies waitLock, so this
          // acts as a sleep.
          waitLock.wait(statsSaveFrequency * 1000);
        }
        
        // save only if stats changed
        if (dirty)
            saveStats();
        
        Thread.yield();      // let other threads work
      } catch (Throwable t) {
        SystemLog2.logWarning(2, 4040);
        SystemLog2.logWarning(SystemLog2.getStackTrace(t));
      }
    }
  }
}
