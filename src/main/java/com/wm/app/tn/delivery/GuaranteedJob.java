/*
 * Holds one guaranteed job as a fixed-schema record and runs one attempt of it through invoke. An
 * attempt loads the bizdoc into the input data if it is missing, calls the job's delivery service
 * and reads the outcome from the service output. The job then becomes DONE, stays pending for a
 * retry, or becomes FAILED with a notification; on success and on final failure it can also send
 * monitoring events. setTimeUpdated turns time-to-wait, retry factor and retry count into the
 * transient runTime, which readyToRun and isExpired compare with the clock. Subclasses supply the
 * classification, activity logging and database conversion; invoke always ends by persisting the
 * job through save.
 */
package com.wm.app.tn.delivery;

import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaUtils;
import com.zallador.app.tn.eda.EventTypes;
import com.webmethods.common.mapi.IMonitorDataCollector;
import com.webmethods.optimize.management.intf.IEventCallback;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.TNCallbackImpl;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.DocStatistics;
import com.wm.app.tn.manage.OmiUtils;
import com.wm.app.tn.route.RoutingActions;
import com.wm.app.tn.util.MapiUtil;
import com.wm.app.tn.util.StringUtil;
import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.TNFixedData;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.MInteger;
import com.wm.data.MLong;
import com.wm.data.ValuesEmulator;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Depending on the service, a job object either represents a single
 * attempted invocation of one route step in one document envelope or
 * a single attempted delivery of that envelope to the specified gateway,
 * all in the context of a trading partner's routing.
 * 
 */

public abstract class GuaranteedJob extends TNFixedData {


	public static String NO_JOB_ID = "000000000000000000000000";
	
	/**
	 * Each code is also an index into STATUS_STRINGS, so the two must keep the same order.
	 */
	public static final int
		NEW = 0,
		PENDING = 1,
		DONE = 2,
		FAILED = 3,
		STOPPED = 4,
		QUEUED = 5,
		DELIVERING = 6,
		HELD = 7;

	public static final String[] STATUS_STRINGS = {
		"NEW", "PENDING", "DONE", "FAILED", "STOPPED", "QUEUED", "DELIVERING", "HELD"
	};

	/**
	 * Matches case-insensitively, so "failed" gives 3; an unknown or null message matches nothing
	 * and gives NEW (0).
	 */
	public static final int codeForMsg(String msg) {
		for (int i=0; i<STATUS_STRINGS.length; i++)
			if (STATUS_STRINGS[i].equalsIgnoreCase(msg))
				return i;
		return NEW;
	}

	/**
	 * Transient runtime flags, kept out of the schema record. invoke sets attempted; callers set
	 * processing and active through their setters.
	 */
	protected transient boolean
		processing, active, attempted;

	/**
	 * Absolute time in milliseconds when the job may run again, computed in setTimeUpdated. It is
	 * 0 until then, so isExpired is true for a job that has never been scheduled.
	 */
	protected transient long
		runTime;
	
	protected String invokeAsUser = null;

	private static final String VERSION_NO = TNBuild.getVersion();
	
	/**
	 * Each index is taken from nextID in declaration order and addresses a slot through get and
	 * set, so this order mirrors the row order in GuaranteedJobSchema.
	 */
	private final int
		JOBID_IDX 		= nextID(),
		SRVID_IDX 		= nextID(),
		ENV_IDX 		= nextID(),
		TTW_IDX 		= nextID(),
		RETRIES_IDX 	= nextID(),
		RET_LIMIT_IDX 	= nextID(),
		STATUS_IDX 		= nextID(),
		T_CREATED_IDX 	= nextID(),
		T_UPDATED_IDX 	= nextID(),
		T_STAT_IDX 		= nextID(), 
		T_STATMSG_IDX 	= nextID(),
		T_TIME_IDX 		= nextID(),
		OUTPUT_IDX 		= nextID(),
		SVC_IDX 		= nextID(),
		VERSION_IDX		= nextID(),
		RET_FACTOR_IDX 	= nextID(),
		INPUT_IDX 		= nextID(),
		QUEUE_IDX 		= nextID();

	/**
	 * Builds a new array on every call, so the timestamps reflect construction time and each job
	 * gets its own mutable MInteger and MLong holders. Defaults are zero retries, retry factor 1
	 * and status NEW.
	 */
	public static Object[][] GuaranteedJobSchema() {
		return new Object[][] {
			{ "TaskId", null },
			{ "ServerId", null }, 
			{ "Envelope", null }, 
			{ "Ttw", new MLong(0) },
			{ "Retries", new MInteger(0) }, 
			{ "RetryLimit", new MInteger(0) }, 
			{ "Status", new MInteger(NEW) }, 
			{ "TimeCreated", new MLong(System.currentTimeMillis()) },
			{ "TimeUpdated", new MLong(System.currentTimeMillis()) },
			{ "TransportStatus", null }, 
			{ "TransportStatusMsg", null }, 
			{ "TransportTime", new MLong(0) },
			{ "OutputData", null }, 
			{ "Service", null }, 
			{ "VERSION_NO", VERSION_NO }, 
			{ "RetryFactor", new MInteger(1) }, 
			{ "InputData", null },
			{ "QueueName", null }
		};
	}

	/**
	 * attempted starts false, so readyToRun returns true as long as the job is not processing.
	 */
	public GuaranteedJob() {
		super(GuaranteedJobSchema());
		attempted = false;
		processing = false;
	}

	/**
	 * Combines the base rows with a subclass's extra rows, so the base indices above still address
	 * the base fields.
	 */
	protected GuaranteedJob(Object[][] subSchema) {
		super(merge(GuaranteedJobSchema(), subSchema));
		processing = false;
	}

	/**
	 * Fills every core slot; setRetryFactor raises a factor below 1 to 1.
	 */
	public GuaranteedJob(String jobId, String serverId, DeliveryService service, BizDocEnvelope bizdoc, IData svcInput, 
			long ttw, int retryLimit, int retryFactor) throws DeliveryException {
		this();
		setJobId(jobId);
		setServerId(serverId);
		setBizDocEnvelope(bizdoc);
		setInputData(svcInput);
		setService(service);
		setTTW(ttw);
		setRetryLimit(retryLimit);
		setRetryFactor(retryFactor);
		processing = false; 
	}

	/**
	 * Runs one attempt and records its outcome in the transport status fields, the activity log,
	 * the job status and the store. Nothing is thrown to the caller, because service errors are
	 * turned into a status message.
	 */
	public void invoke() {
		String id = getJobId();
		String briefMsg	= null;
		String fullMsg = null;
		String msg = null;
		String status = "fail";
		String statusMsg = null;
		boolean success = false;
		IData svcout = null;

		msg = SystemLog2.serverFormat(5, 5021, id);
		SystemLog2.log(6, msg);
		addActivityEntry(2, msg, msg);

		// if attempted was set in previous pass and status is PENDING, 
		// then there is some retry overhead cleanup
		if (attempted && isPending() && isRetry())
			retryFailed();
		// Once set, a later invoke counts a retry first, and readyToRun waits for runTime instead
		// of running at once.
		attempted = true;

		try {
			IData inputData = getInputData();
			// Reuses a bizdoc already placed in the stored input data. Otherwise it loads the
			// document by internal id and puts it into that same IData, so later attempts skip the
			// store lookup.
			BizDocEnvelope bd = 
				(BizDocEnvelope) ValuesEmulator.get(inputData, "bizdoc");
			if (bd == null) {
				String docid = getBizDocEnvelope().getInternalId();
				bd = BizDocStore.getDocument(docid, true, null, null);
				ValuesEmulator.put(inputData, "bizdoc", bd);
			}
			// Any exception up to here, including one from the store lookup, goes to the catch
			// below with status still "fail".
			svcout = DeliveryUtils.invokeService(getService(), inputData);			

			if (svcout != null) {
				status = ValuesEmulatorUtil.getString(svcout, "status");
				statusMsg = ValuesEmulatorUtil.getString(svcout, "statusMessage");
				setTransportTime(ValuesEmulatorUtil.getLong(svcout, "transportTime"));
				setOutputData((IData)ValuesEmulatorUtil.get(svcout, "output"));
		
				String exceptionMessage = ValuesEmulatorUtil.getString(svcout, "exceptionMessage");
				if (exceptionMessage != null)
					addActivityEntry(1, 
						SystemLog2.clientFormat(5, 1119), exceptionMessage);

				// Only the exact string "success" counts; a null or any other status becomes
				// failure with a formatted message.
				if (status != null && status.equals("success"))
					success = true;

				else 
					statusMsg = SystemLog2.serverFormat(
						5,
						5002, id, status, statusMsg);
			} else {
				// A null service output leaves status as "fail" and records a message naming the
				// service.
				statusMsg = SystemLog2.serverFormat(
					5,
					5081, getService().getName());
			}
		}

		catch (Exception e) {
			statusMsg = SystemLog2.serverFormat(
				5,
				5031, getService().getName(), 
				SystemLog2.getMessage(e),
				SystemLog2.getStackTrace(e));
		}

		// Recorded before branching, so the persisted job carries the outcome on every path.
		setTransportStatus(status);
		setTransportStatusMessage(statusMsg);

		// Three outcomes: success; failure with retries left; or failure once retries are reached,
		// which is also the case for a job with no retry limit.
		if (success) {
		
			// Called first so that getStatus in the messages below already reports DONE.
			done();
			String dateString = DateFormat.getDateTimeInstance().format(new Date());
			Long current = System.currentTimeMillis();
			// Elapsed milliseconds since creation; for example, a job created 4500 ms ago reports
			// 4500.
			Long total = current - getTimeCreated();
			Long transport = getTransportTime();

			briefMsg = SystemLog2.serverFormat(5, 5017, id, getStatus());
			fullMsg = SystemLog2.serverFormat(
				5, 5014, id, 
				dateString, total.toString(), transport.toString());

			addActivityEntry(2, briefMsg, fullMsg);
			SystemLog2.log(6, fullMsg);
			
			if (EdaUtils.isDeliveryTasksEventsPublishable()) {
				AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.ImmediateDeliveryCompleteEventType);
				EDAClientInterface.publish(instance, this);
			}
			
			BizDocEnvelope env    = getBizDocEnvelope();
			String setAction  = env.getMonitoringAction();
			String jobType    = getClassification();
			// Monitoring events go out only when the envelope has no monitoring action, or when
			// the action matches this job's classification ("Service execution" with "Service
			// execution", "Delivery" with "Deliver").
			if(null == setAction || 
				(jobType != null && jobType.equalsIgnoreCase("Service execution") && setAction != null && setAction.equalsIgnoreCase("Service execution")) || 
				(jobType != null && jobType.equalsIgnoreCase("Delivery") && setAction != null && setAction.equalsIgnoreCase("Deliver")) ) {
				try{	
				// Prefers the data items from the mapped attributes and falls back to the
				// envelope's own items when mapping returns null.
				BizDocEnvelope map    = RoutingActions.mapMonitoredAttributes(env.getInternalId());			
							BizDocType doc   = env.getDocType();
							if(env.isMonitored())	{
								IMonitorDataCollector mapiInstance = MapiUtil.getMapiInstance();
								HashMap<String,String> map1 = null;  
								Vector<HashMap<String,String>> mapVec = null; 
								if(map != null){
									mapVec = map.getMonitoringDataItems();
								}
								else{
							 		mapVec = env.getMonitoringDataItems();	
							 	}
							 	
								IData monitAttrIData = doc.getBAMMonitoringAttributes();
								Iterator<HashMap<String,String>> itr = null;
								
							 	if(mapVec != null)
							 		itr = mapVec.iterator();
															
								// Sends one event per non-null item map; a null item vector skips
								// the loop.
								while(itr != null && itr.hasNext()){
								 	map1 = itr.next();
								 	if( map1!= null){
	
										// set only the metrics that the document type's monitoring attributes define
										IDataCursor idr = monitAttrIData.getCursor();
										if((idr.first("Processing Status")) && env.getSystemStatus() != null)
											map1.put("Processing Status",env.getSystemStatus());
										if((idr.first("Successful Transaction Count")))
											map1.put("Successful Transaction Count","1");
										if((idr.first("User Status")) && env.getUserStatus() != null) 
											map1.put("User Status",env.getUserStatus());
										// The delivery count is added only for Delivery jobs and
										// only if the document type defines it.
										if((((jobType.equalsIgnoreCase("Delivery")) && (idr.first("Successful Delivery Count")))))
											map1.put("Successful Delivery Count","1");
										
				
										idr.destroy();
										 com.webmethods.common.mapi.Event evt = new com.webmethods.common.mapi.Event();
										 evt.setEventType(doc.getBAMEventMap());
										 evt.setTime(System.currentTimeMillis());
										 evt.setAttributes(map1);
										 SystemLog2.log(6,5,4159);
										 RoutingActions.writeEventDetails(evt);
										 IEventCallback callback = new TNCallbackImpl();
										// Without a collector, the event details are still written
										// and the outcome is logged, but no event is added.
										if(mapiInstance != null){
												mapiInstance.addEvent(evt, callback);		
												SystemLog2.log(6,5,4158, new String[]{ getBizDocEnvelope().getDocType().getBAMEventMap(),getBizDocEnvelope().getSenderId()});
										}						
										else
											SystemLog2.log(6,5,4157, new String[]{ getBizDocEnvelope().getDocType().getBAMEventMap(),getBizDocEnvelope().getSenderId()});											
										}
								 	}							 
							}

				}
				catch(Exception e){
					// A failure while building or sending events is only logged; the job stays
					// DONE and is still saved below.
					SystemLog2.log(6,5,4157, new String[]{ getBizDocEnvelope().getDocType().getBAMEventMap(),getBizDocEnvelope().getSenderId()});
				}
			}


			
		}

		else if (!retriesReached()) {

			String dateString = DateFormat.getDateTimeInstance().format(new Date());
			String sMsg = getStatusMsg();
			int r = getRetries();

			briefMsg = SystemLog2.serverFormat(5, 5016, id, getStatus());
			// The first failure (r == 0) reports the retry limit and later ones report the attempt
			// number; a standard text replaces a null status message.
			fullMsg = 
				r == 0 ?
					SystemLog2.serverFormat(
						5, 5094, id, dateString, 
						sMsg == null ? 
							SystemLog2.serverFormat(5, 5071) : 
							sMsg, 
						Integer.toString(getRetryLimit())) : 
					SystemLog2.serverFormat(5, 5022, id, dateString, 
						Integer.toString(r),
						sMsg == null ? 
							SystemLog2.serverFormat(5, 5071) :
							sMsg);
			
							
							
			addActivityEntry(1, briefMsg, fullMsg);
			// Also schedules the next attempt through the backoff computed in setTimeUpdated.
			setTimeUpdated(System.currentTimeMillis());							

			SystemLog2.log(6, briefMsg);
		}


		else {

			// Retries are used up, or the job has no retry limit.
			briefMsg = SystemLog2.serverFormat(5, 5025, id, STATUS_STRINGS[FAILED]);
			fullMsg = SystemLog2.serverFormat(
				5, 5036, 
				id, statusMsg);
			
			SystemLog2.logWarning(fullMsg);
			 if (JobMgr.getDebug())
			     SystemLog2.logCritical("TN Task Manager - Task Failed using ThreadInfo - "+StringUtil.getCurrentThreadInfo() + " Details " + fullMsg);

			addActivityEntry(1, briefMsg, fullMsg);
			// fail sets FAILED and records statistics before listeners are notified, so they see
			// the final status.
			fail();

			DeliveryUtils.notifyTaskFailure(this);					

			BizDocEnvelope env    = getBizDocEnvelope();
			String setAction  = env.getMonitoringAction();
			try {
				// Marks the bizdoc as completed with errors; an exception here is dropped so that
				// monitoring and save still run.
				BizDocStore.changeStatus(env.getInternalId(), "DONE W/ ERRORS", null);
			} catch (Exception exp) {}
	

			String jobType    = getClassification();
			if(null == setAction || 
				(jobType != null && jobType.equalsIgnoreCase("Service execution") && setAction != null && setAction.equalsIgnoreCase("Service execution")) || 
				(jobType != null && jobType.equalsIgnoreCase("Delivery") && setAction != null && setAction.equalsIgnoreCase("Deliver")) ) {
				try{	
								BizDocEnvelope map    = RoutingActions.mapMonitoredAttributes(env.getInternalId());			
								BizDocType doc   = env.getDocType();
								if(env.isMonitored())	{
									IMonitorDataCollector mapiInstance = MapiUtil.getMapiInstance();
									HashMap<String,String> map1 = null;  
									Vector<HashMap<String,String>> mapVec = null; 
									if(map != null){
										mapVec = map.getMonitoringDataItems();
									}
									else{
								 		mapVec = env.getMonitoringDataItems();	
								 	}
								 	
									IData monitAttrIData = doc.getBAMMonitoringAttributes();
									Iterator<HashMap<String,String>> itr = null;
									
							 		if(mapVec != null)
										itr = mapVec.iterator();
										
									while(itr != null && itr.hasNext()){
								 	map1 = itr.next();
									 	if( map1!= null){
		
											// set only the metrics that the document type's monitoring attributes define
											IDataCursor idr = monitAttrIData.getCursor();
											if((idr.first("Processing Status")) && env.getSystemStatus() != null)
												map1.put("Processing Status",env.getSystemStatus());
											// On failure, the transaction count is 1 only when the
											// system status is DONE or RESUBMITTED and 0
											// otherwise; no delivery count is sent.
											if((idr.first("Successful Transaction Count")) && env.getSystemStatus() != null){
												if(env.getSystemStatus() != null && (env.getSystemStatus().equalsIgnoreCase("DONE") || env.getSystemStatus().equalsIgnoreCase("RESUBMITTED") || env.getSystemStatus().equalsIgnoreCase("RESUBMITTED")))
													map1.put("Successful Transaction Count","1");
												else 
													map1.put("Successful Transaction Count","0");
											}
											if((idr.first("User Status")) && env.getUserStatus() != null) 
												map1.put("User Status",env.getUserStatus());
											
					
											idr.destroy();
											 com.webmethods.common.mapi.Event evt = new com.webmethods.common.mapi.Event();
											 evt.setEventType(doc.getBAMEventMap());
											 evt.setTime(System.currentTimeMillis());
											 evt.setAttributes(map1);
											 SystemLog2.log(6,5,4159);
											 RoutingActions.writeEventDetails(evt);
											 IEventCallback callback = new TNCallbackImpl();
											if(mapiInstance != null){
													mapiInstance.addEvent(evt, callback);		
													SystemLog2.log(6,5,4158, new String[]{ getBizDocEnvelope().getDocType().getBAMEventMap(),getBizDocEnvelope().getSenderId()});
											}						
											else
												SystemLog2.log(6,5,4157, new String[]{ getBizDocEnvelope().getDocType().getBAMEventMap(),getBizDocEnvelope().getSenderId()});											
											}
									 	}							 
								}

					}
					catch(Exception e){
						SystemLog2.log(6,5,4157, new String[]{ getBizDocEnvelope().getDocType().getBAMEventMap(),getBizDocEnvelope().getSenderId()});
					}
				}
		}


		// Persists the outcome of whichever branch ran.
		save();
	}

	/**
	 * A processing job is never ready. A job that has never been attempted is ready at once. An
	 * attempted job is ready only when it is not DONE, FAILED or STOPPED and its runTime has
	 * passed.
	 */
	public boolean readyToRun() {
		
		if (isProcessing()) 
			return false;
		
		if (attempted()) {
			if (isComplete()) 
				return false;
			if (isExpired()) 
				return true;
			return false;
		}
		return true;
	}
	
	public abstract String getClassification();	

	// Accessors ---------------------------------------------------------------
	public BizDocEnvelope getBizDocEnvelope() { return (BizDocEnvelope) get(ENV_IDX); }
	public DeliveryService getDeliveryService() { return (DeliveryService) get(SVC_IDX); }
	public IData getOutputData() { return (IData) get(OUTPUT_IDX); }
	public int getRetries() { return ((MInteger)get(RETRIES_IDX)).getValue(); }
	public int getRetryFactor() { return ((MInteger)get(RET_FACTOR_IDX)).getValue(); }
	public int getRetryLimit() { return ((MInteger)get(RET_LIMIT_IDX)).getValue(); }
	private long getRunTime() { return runTime; }
	/**
	 * Writes retriesRemaining and invokeAsUser into the stored IData on every call, so the service
	 * always sees current values. For example, limit 3 with 1 retry gives "2", and a negative
	 * remainder is reported as "-1".
	 */
	public IData getInputData() { 
		IData in = (IData) get(INPUT_IDX);
		int retriesRemaining = getRetryLimit() - getRetries();
		if (retriesRemaining < 0)
			retriesRemaining = -1;
		ValuesEmulator.put(in, "retriesRemaining", String.valueOf(retriesRemaining));
		ValuesEmulator.put(in, "invokeAsUser", getInvokeAsUser());
		return in;
	}
	public int getStatusVal() { return ((MInteger)get(STATUS_IDX)).getValue(); }
	public String getStatus() { return STATUS_STRINGS[getStatusVal()]; }
	public String getStatusMsg() { return getTransportStatusMessage(); }
	public String getTransportStatus() { return (String) get(T_STAT_IDX); }
	public String getTransportStatusMessage() { return (String) get(T_STATMSG_IDX); }
	public long getTransportTime() { return ((MLong)get(T_TIME_IDX)).getValue(); }
	public long getTTW() { return ((MLong)get(TTW_IDX)).getValue(); }
	public long getTimeCreated() { return ((MLong)get(T_CREATED_IDX)).getValue(); }
	public long getTimeUpdated() { return ((MLong)get(T_UPDATED_IDX)).getValue(); }
	public String getJobId() { return (String) get(JOBID_IDX); }
	public String getServerId() { return (String) get(SRVID_IDX); }
	public DeliveryService getService() { return (DeliveryService) get(SVC_IDX); }
	public String getQueueName() { return (String) get(QUEUE_IDX); }


	/**
	 * Only true for a retry job that has gone past its limit; a job without retries never exceeds.
	 */
	public boolean exceedsRetries() { 
		return isRetry() ? getRetries() > getRetryLimit() : false; 
	}
	/**
	 * A job without a retry limit counts as having reached it, so its first failure is final.
	 */
	public boolean retriesReached() { 
		return isRetry() ? getRetries() == getRetryLimit() : true;
	}
	public boolean isActive() { return active; }
	public boolean isProcessing() { return processing; }
	public boolean isRetry() { return getRetryLimit() > 0; }
	public boolean isNew() { return isStatus(NEW); }
	public boolean isPending() { return isStatus(PENDING); }
	public boolean isDone() { return isStatus(DONE); }
	public boolean isFailed() { return isStatus(FAILED); }
	public boolean isStopped() { return isStatus(STOPPED); }
	public boolean isQueued() { return isStatus(QUEUED); }
	public boolean isDelivering() { return isStatus(DELIVERING); }
	/**
	 * Only FAILED, DONE and STOPPED are terminal; QUEUED, DELIVERING and HELD still count as live.
	 */
	public boolean isComplete() { 
		int status = getStatusVal(); 
		return status == FAILED || status == DONE || status == STOPPED; 
	}
	public boolean isHeld() { return isStatus(HELD); }
	private boolean isStatus(int match) { return getStatusVal() == match; }
	/**
	 * True once the clock reaches runTime, which setTimeUpdated sets.
	 */
	public boolean isExpired() { return System.currentTimeMillis() >= getRunTime(); }

	// Mutators ----------------------------------------------------------------
	public abstract void addActivityEntry(int level, String briefMsg, String fullMsg);
	public void setActive(boolean active) { this.active = active; }
	public void setAttempted(boolean a) { attempted = a; }
	public boolean attempted() { return attempted; }
	public void setBizDocEnvelope(BizDocEnvelope bizdoc) { set(ENV_IDX, bizdoc); }
	public void setInputData(IData inputData) { set(INPUT_IDX, inputData); }
	public void setJobId(String id) { set(JOBID_IDX, id); }
	public void setOutputData(IData data) { set(OUTPUT_IDX, data); }
	public void setRetries(int retries) { ((MInteger)get(RETRIES_IDX)).setValue(retries); }
	/**
	 * A factor below 1 is stored as 1, which turns off growth in setTimeUpdated.
	 */
	public void setRetryFactor(int factor) { 
		int f = factor;
		if (factor < 1)
			f = 1;
		((MInteger)get(RET_FACTOR_IDX)).setValue(f); 
	}

	public void setRetryLimit(int limit) { 
		((MInteger)get(RET_LIMIT_IDX)).setValue(limit); 
	}

	private void setRunTime(long t) { runTime = t; }
	public void setServerId(String serverId) { set(SRVID_IDX, serverId); }

	public void setDefaultServerId() { 
		// The system property tn.jm.serverId takes precedence over the server name.
		String id = System.getProperty("tn.jm.serverId", ServerAPI.getServerName());
		set(SRVID_IDX, id); 
	}

	public void setService(DeliveryService service) { set(SVC_IDX, service); }
	public void setStatus(int status) {((MInteger)get(STATUS_IDX)).setValue(status); }
	public void setTimeCreated(long time) { ((MLong)get(T_CREATED_IDX)).setValue(time); }

	/**
	 * Sets the next run to time + ttw * factor^retries, applied only when factor > 1 and retries >
	 * 0. For example, ttw 1000, factor 2 and retries 3 gives 2000, then 4000, then 8000, so
	 * runTime is time + 8000.
	 */
	public void setTimeUpdated(long time) { 
		((MLong)get(T_UPDATED_IDX)).setValue(time); 
		int factor = getRetryFactor();
		int retries = getRetries();
		long ttw = getTTW();
		long delta = ttw;

		if (factor > 1 && retries > 0) {
			if (retries == 1) 
				delta = ttw * factor;
			else {
				delta = ttw * factor;
				for (int i=1; i<retries; i++)
					delta *= factor;
			}
		}
		setRunTime(time + delta);
	}

	public void setTransportStatus(String status) { set(T_STAT_IDX, status); }
	public void setTransportStatusMessage(String msg) { set(T_STATMSG_IDX, msg); }
	public void setTransportTime(long time) { ((MLong)get(T_TIME_IDX)).setValue(time); }
	public void setTTW(long time) { ((MLong)get(TTW_IDX)).setValue(time); }
	public void setProcessing(boolean isProcessing) { this.processing = isProcessing; }
	public void setQueueName(String name) { set(QUEUE_IDX, name); }

	// State Management --------------------------------------------------------
	public void enqueue(String qName) { set(QUEUE_IDX, qName); setStatus(QUEUED); setTimeUpdated(System.currentTimeMillis()); }
	public void delivering() { setStatus(DELIVERING); setTimeUpdated(System.currentTimeMillis()); }
	public void start() { setStatus(PENDING); setTimeUpdated(System.currentTimeMillis()); }
	/**
	 * Returns the job to QUEUED when it has a queue name and to PENDING otherwise, then clears the
	 * retries and the attempted flag. Using the creation time gives runTime = created + ttw, which
	 * for an older job is already in the past.
	 */
	public void reset() { 
		if (getQueueName() != null)
			setStatus(QUEUED);
		else
			setStatus(PENDING);
		setRetries(0); 
		setAttempted(false);
		setTimeUpdated(getTimeCreated());
	}
	public void stop() { setStatus(STOPPED); setTimeUpdated(System.currentTimeMillis()); }
	public void done() { 
		setStatus(DONE); 
		setTimeUpdated(System.currentTimeMillis());
		recordStatistics();
	}
	public void fail() { 
		setStatus(FAILED); 
		setTimeUpdated(System.currentTimeMillis());
		recordStatistics();
	}
	/**
	 * Changes only the status; runTime and TimeUpdated stay as they were.
	 */
	public void hold() { setStatus(HELD); }

	/**
	 * Runs only when OMI is enabled. A queue name takes precedence over the job's class; an
	 * unknown class is only logged.
	 */
	private void recordStatistics() {
		// update statistics based on job type
		if (OmiUtils.isOmiEnabled()) {
			if (getQueueName() != null)
				DocStatistics.updateScheduledStats(this);
			else if (this instanceof DeliveryJob)
				DocStatistics.updateReliableDeliveryStats(this);
			else if (this instanceof RoutingJob)
				DocStatistics.updateReliableSvcExecStats(this);
			else
				SystemLog2.logInfo(5, 5080, getClass().getName());
		}
	}

	/**
	 * invoke calls this at the start of a repeated attempt, before the next failure is checked
	 * with retriesReached.
	 */
	public void retryFailed() {
		int r = getRetries();
		++r;
		setRetries(r);
	}

	public String getInvokeAsUser() {
		return invokeAsUser;
	}

	public void setInvokeAsUser(String invokeAsUser) {
		this.invokeAsUser = invokeAsUser;
	}

	// DeliveryStore calls -----------------------------------------------------
	public boolean save() {
		try {
			DeliveryStore.updateJob(this);
			return true;
		}
		catch (DatastoreException e) {
			return false;
		}
	}

    public abstract IData getDBIData();
    public abstract void setDBIData(IData data);


	// Utility Methods ---------------------------------------------------------------
	@Override
	public String toString() {
		
		// Produces one line of ids and retry settings, then a second line with bizdoc id, queue,
		// service name and statuses; a null bizdoc or service adds nothing after its label.
		StringBuffer s = new StringBuffer();

		s.append("TaskId: " + getJobId());
		s.append("  ServerId: " + getServerId());
		s.append("  ttw: " + getTTW() + " msec");
		s.append("  retries: " + getRetries());
		s.append("  retryLimit: " + getRetryLimit());
		s.append("  retryFactor: " + getRetryFactor());
		s.append("  timeCreated: " + getTimeCreated());
		s.append("\n");

		s.append("  bizdoc: ");
		BizDocEnvelope bd = getBizDocEnvelope();
		if (bd != null)
			s.append(bd.getInternalId());

		s.append("  queue name: " + getQueueName());

		s.append("  service: ");
		DeliveryService serv = getService();
		if (serv != null)
			s.append(serv.getName());

		s.append("  status: " + getStatus());
		s.append("  transportStatus: " + getTransportStatus());
		s.append("  transportStatusMsg: " + getTransportStatusMessage());

		return s.toString();
	}
}
