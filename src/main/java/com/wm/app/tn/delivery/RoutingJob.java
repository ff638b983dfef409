package com.wm.app.tn.delivery;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.util.TNBuild;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.Stack;

/**
 * Represents a GuaranteedJob for routing purposes.
 *
 */
public class RoutingJob extends GuaranteedJob {
	
	private static final String VERSION_NO = TNBuild.getVersion();

	/**
	 * Lets subclasses pass their own schema through to GuaranteedJob.
	 */
	protected RoutingJob(Object[][] schema) {
		super(schema);
	}
	public RoutingJob() {
	}

	public static IData create() {
		return (new RoutingJob());
	}

	/**
	 * This always returns null, so callers must not rely on a schema from here.
	 */
	public static Object[][] RoutingJobSchema() {
		return null;
 	}

	/**
	 * Creates an instance of RoutingJob.
	 *
	 * @param jobID unique handle that distinguishes this job
	 * @param serverID name of the server to process the job
	 * @param service delivery service to asynchronously invoke
	 * @param inputs input arguments to the delivery service
	 * @param ttw time at which the job should be processed
	 * @param retryLimit maximum number of times to retry the job
	 * @param retryFactor factor by which to multiply the retry interval
	 */
	public RoutingJob(String jobID, String serverID,
					  DeliveryService service, IData inputs,
					  long ttw,
					  int retryLimit, int retryFactor)
	{		
		this();
		setJobId(jobID);
		setServerId(serverID);
		setService(service);
		setInputData(inputs);
		setTTW(ttw);
		setRetryLimit(retryLimit);
		setRetryFactor(retryFactor);

		// If the inputs carry a BizDocEnvelope under "bizdoc", the job keeps it as its envelope.
		// This lets addActivityEntry link log entries to the document.
		BizDocEnvelope bd = (BizDocEnvelope)ValuesEmulator.get(inputs, "bizdoc");
		if(bd != null) {
			super.setBizDocEnvelope(bd);
		}
	}

	/**
     * Returns a short description of this job.
     */
	public String getClassification() {
		return "Service execution";
	}

	/**
     * Adds an entry to this job's Activity Log.
     *
     * @param type type of the entry
     * @param brief brief message for this entry
     * @param full full message for this entry
     */
	public void addActivityEntry(int type, String brief, String full) {
		ActivityLogEntry logEntry = new ActivityLogEntry(type, "Processing", brief, full);
		BizDocEnvelope bd = getBizDocEnvelope();

		if(bd != null) {
			// special behavior for persisting activity logs
			boolean persistOption = true;
			// An empty per-document option means it was not overridden, so the document type's
			// pre-routing option applies instead.
			if("".equals(bd.getPersistOption())) {
				// bizdocenv's persist option not set (overridden) let's get the doctype
				persistOption = PreRoutingFlags.isPersistActLog(bd.getDocType().getPreRoutingFlags().getPersistOption());
			} else {
				persistOption = PreRoutingFlags.isPersistActLog(bd.getPersistOption());
			}

			if(persistOption || 0 == type) {
				// The related document id is set only once the document has been persisted.
				if(bd.isPersisted()) logEntry.
					 setRelatedDocId(bd.getInternalId());

				logEntry.setRelatedPartnerId(bd.getReceiverId());
				// log it
				SystemLog2.dbLog(logEntry);
			}
		} else {
			SystemLog2.dbLog(logEntry);
		}
	}

	/**
     * Set the input data into this custom job and keep any BizDocEnvelope
	 * found under "bizdoc" as this job's envelope.
     */
	public final void setInputData(IData data) {
		super.setInputData(data);

		BizDocEnvelope bd = (BizDocEnvelope) ValuesEmulator.get(data, "bizdoc");
		if(bd != null) {
			super.setBizDocEnvelope(bd);
		}
	}

	/**
	 * Builds the data that is persisted for this job.
	 */
	public IData getDBIData() {
		IData dbData = IDataFactory.create();

		ValuesEmulator.put(dbData, "javaclass", getClass().getName());
		ValuesEmulator.put(dbData, "invokeAsUser", getInvokeAsUser());

		IData serviceInputData, jmData = getInputData();

		serviceInputData = (IData)ValuesEmulator.get(jmData, "serviceInput");  // has sender & receiver

		Object temp = ValuesEmulator.get(serviceInputData, "sender");
		ProfileSummary sender = null;
		if(temp instanceof ProfileSummary) {
			sender = (ProfileSummary)temp;
		}

		temp = ValuesEmulator.get(serviceInputData, "receiver");
		ProfileSummary receiver = null;
		if(temp instanceof ProfileSummary) {
			receiver = (ProfileSummary)temp;
		}

		ValuesEmulator.put(dbData, "TNservice", ValuesEmulator.getString(jmData, "TNservice"));  // service to invoke

		// instead of storing the sender and receiver full profiles, just store the id
		if(sender != null) {
			ValuesEmulator.put(dbData, "senderId", sender.getProfileID());
		}
		if(receiver != null) {
			ValuesEmulator.put(dbData, "receiverId", receiver.getProfileID());
		}

		ValuesEmulator.put(dbData, "throwIfAborted", ValuesEmulator.get(jmData, "throwIfAborted"));

		// store the routing stack as an IData keyed by the element index
		Stack routeStack = (Stack)ValuesEmulator.get(jmData, "routingStack");
		IData rules = null;

		if(!(routeStack == null || routeStack.empty())) {
			rules = IDataFactory.create(routeStack.size());

			for(int i = 0; i < routeStack.size(); i++) {
				String[] stackElement = (String[])routeStack.elementAt(i);
				ValuesEmulator.put(rules, Integer.toString(i), stackElement);
			}

			ValuesEmulator.put(dbData, "routingStack", rules);
		}

		return dbData;
	}

	/**
	 * The delivery service is always rebuilt as wm.tn.route:invokeWrapper, whatever was persisted.
	 * The stored service name becomes TNservice instead.
	 */
	public void setDBIData(IData data) {
		IData jmData = IDataFactory.create();
		IData serviceInputData = IDataFactory.create(3);

		String senderId = ValuesEmulator.getString(data, "senderId");
		String receiverId = ValuesEmulator.getString(data, "receiverId");

		// the user to run the job as
		setInvokeAsUser(ValuesEmulator.getString(data, "invokeAsUser"));

		try {
			// Lookup failures are swallowed, so the sender and receiver may be absent from
			// serviceInput.
			ProfileStore.getProfileStore();
			ValuesEmulator.put(serviceInputData, "sender", ProfileStore.getProfileSummary(senderId));
			ValuesEmulator.put(serviceInputData, "receiver", ProfileStore.getProfileSummary(receiverId));
		} catch (Exception e) {
			// not much to be done here, the senderId was not set or was incorrect
		}

		String service = ValuesEmulator.getString(data, "TNservice");
		// Falls back to a "service" key when "TNservice" is missing from the persisted data.
		if(service == null) {
			service = ValuesEmulator.getString(data, "service");
		}

		// set the delivery service below
		DeliveryService ds = new DeliveryService("Async Route", "wm.tn.route", "invokeWrapper");
		setService(ds);

		ValuesEmulator.put(jmData, "TNservice", service);
		ValuesEmulator.put(jmData, "throwIfAborted", ValuesEmulator.get(data, "throwIfAborted"));
		ValuesEmulator.put(jmData, "serviceInput", serviceInputData);

		IData rules = (IData)ValuesEmulator.get(data, "routingStack");
 		Stack stack = null;

		if(rules != null) {
			stack = new Stack();

			for(int i = 0; i < ValuesEmulator.size(rules); i++) {
				String[] stackElement = ValuesEmulator.getStringArray(rules, Integer.toString(i));
				stack.push(stackElement);
			}
		}

		ValuesEmulator.put(jmData, "routingStack", stack);

		// Going through setInputData also reattaches any "bizdoc" envelope found in jmData.
		setInputData(jmData);
	}
}
