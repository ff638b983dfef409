/*
 * Builds transport inputs for delivering business documents to partners, runs the delivery
 * services that use them, and provides pipeline helpers around that flow. createServiceData checks
 * the receiver's profile, picks a destination with getDestination, and hands off to one builder
 * per protocol (HTTP, FTP, SMTP or web service), which turns the destination and envelope into an
 * IData. invokeService can merge per-destination custom data into that input and then runs the
 * service locally, under a swapped user and session, or on a remote server through a client
 * Context. The mail host, sender and subject are static state: init fills them and createSmtp
 * reads them, so init must run before any mail input is built. The remaining methods queue jobs,
 * publish task-failure records, submit documents, and read or write slash-separated paths in
 * nested IData.
 */
package com.wm.app.tn.delivery;

import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaUtils;
import com.zallador.app.tn.eda.EventTypes;
import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.DeliveryOperations;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class DeliveryUtils {
    
    /**
     * Shared by every caller. Only init assigns these and only createSmtp reads them, so until
     * init has run, SMTP inputs carry null host, sender and subject.
     */
    private static String mailHost;
    private static String mailFrom;
    private static String mailSubject;
    
    /**
     * Loads the three mail settings from system properties and logs them. A missing SMTP host only
     * produces an info log entry and the method still returns normally, so the problem appears
     * only when a mail input is used.
     */
    public static void init() throws DeliveryException {
        mailHost = System.getProperty("watt.server.smtpServer");
    	mailFrom = System.getProperty("tn.mail.from");
    	mailSubject = System.getProperty("tn.mail.subject");

        SystemLog2.log(6, 5, 1031,
            new String[] {mailHost, mailFrom, mailSubject});

        if(mailHost == null)
            SystemLog2.logInfo(5, 1057,
                SystemLog2.serverFormat(5, 1083));
    }

	/**
	 * Passes a null service name, so the destination is matched on the protocol itself.
	 */
	public static IData createServiceData(BizDocEnvelope env, boolean primary, String protocol,
        String username, String password) throws DeliveryException {
        return createServiceData(env, primary, protocol, null, username, password);
    }

	/**
	 * Checks run in a fixed order: profile lookup, refusal of the host's own profile, refusal of
	 * an inactive profile, then destination lookup and protocol dispatch. Each refusal logs a
	 * server-side message and throws a DeliveryException that carries the client-formatted text.
	 */
	public static IData createServiceData(BizDocEnvelope env, boolean primary, String protocol,
        String service, String username, String password) throws DeliveryException {

		Destination dest = null;
		ProfileSummary summary = null;
		String errMsgServer = null;
		String errMsgClient = null;
		String excMsg;
        IData svcInput = null;
        
        String recvId = env.getReceiverId();

		SystemLog2.log(8, 5, 1043,
            new String[] {recvId, Boolean.toString(primary), protocol});
        
        try {
            // A store failure is logged and then rethrown, wrapped with the localized cause.
            summary = ProfileStore.getProfileSummary(recvId);
            SystemLog2.log(8, 5, 1058, recvId);
        } catch(ProfileStoreException e) {
        	excMsg = SystemLog2.clientFormat(5, 1005, recvId,
                e.getLocalizedMessage());
			SystemLog2.logInfo(5, 1005, recvId,
				e.getLocalizedMessage());
			throw new DeliveryException(excMsg, e);
        }
        
        // Delivering to the host's own profile is refused before any destination is examined.
        if(summary.isSelf()) {
        	excMsg = SystemLog2.clientFormat(5, 1027, recvId,
        	    SystemLog2.clientFormat(5, 1084));
			SystemLog2.logInfo(5, 1027, recvId,
				SystemLog2.serverFormat(5, 1084));
			throw new DeliveryException(excMsg);
        }
        
        if(!summary.isActive()) {
        	excMsg = SystemLog2.clientFormat(5, 1027, recvId,
        	    SystemLog2.clientFormat(5, 1085));
			SystemLog2.logInfo(5, 1027, recvId,
				SystemLog2.serverFormat(5, 1085));
			throw new DeliveryException(excMsg);
        }

        // A supplied service name is compared with the destination's protocol field in place of
        // the transport protocol. Either way the primary flag picks a primary or a secondary
        // destination, and protocol still decides which builder runs below.
        if(service != null)
            dest = getDestination(recvId, service, primary);
        else
            dest = getDestination(recvId, protocol, primary);
        
        if(dest != null) {
            // Names are compared ignoring case. http and https share one builder, which also
            // receives the protocol so it can use it as the URL scheme; ftp and ftps share
            // another.
            if(protocol.equalsIgnoreCase("http") ||
                protocol.equalsIgnoreCase("https"))
                svcInput = createHttp(protocol, username, password, dest, env);
            else if(protocol.equalsIgnoreCase("smtp"))
                svcInput = createSmtp(dest, env);
            else if(protocol.equalsIgnoreCase("ftp") ||
                protocol.equalsIgnoreCase("ftps"))
                svcInput = createFtp(username, password, dest, env);
            else if(protocol.equalsIgnoreCase("webservice"))
                svcInput = createWebService(username, password, dest, env);
            else {
                errMsgServer = SystemLog2.serverFormat(5, 1086,
                    protocol);
                errMsgClient = SystemLog2.clientFormat(5, 1086,
                    protocol);
            }
        }
        
        // Reached both when no destination matched and when the protocol is not supported. The
        // server log keeps the unsupported-protocol text when it was set, and uses a generic
        // message otherwise.
        if(svcInput == null) {
            if(errMsgServer == null)
                errMsgServer = SystemLog2.serverFormat(5, 1087);
                
            errMsgClient = SystemLog2.clientFormat(5, 1087);
                
        	excMsg = SystemLog2.clientFormat(5, 1027, recvId,
        		errMsgClient);
			SystemLog2.logInfo(5, 1027, recvId,
				errMsgServer);
			throw new DeliveryException(excMsg);
        }
        
        return svcInput;
    }

	/**
	 * Returns the first destination of the partner whose primary flag equals primary and whose
	 * protocol equals protocol, ignoring case, or null. Example: with a secondary ftp destination
	 * listed before a primary http one, getDestination(id, "HTTP", true) skips the first on its
	 * flag and returns the second.
	 */
	public static Destination getDestination(String partnerId, String protocol, boolean primary)
		throws DeliveryException {
		Enumeration e = null;
		String excMsg;

		try {
			e = ProfileStore.getDestinations(partnerId, null);
        } catch(ProfileStoreException ex) {
        	excMsg = SystemLog2.clientFormat(5, 1106, partnerId,
                ex.getLocalizedMessage());
			SystemLog2.logInfo(5, 1106, partnerId,
				ex.getLocalizedMessage());
			throw new DeliveryException(excMsg, ex);
        }

		Destination dest = null;

		// dest is cleared after every rejected candidate, so running out of elements returns null
		// and not the last destination examined.
		if(e != null) {
			while(e.hasMoreElements()) {
				dest = (Destination) e.nextElement();
				boolean destPrim = dest.isPrimary();
				
				if((primary && !destPrim) || (!primary && destPrim)) {
					SystemLog2.log(9, 5, 1019,
						Boolean.toString(destPrim));
					dest = null;
					continue;
				}

				String destProto = dest.getProtocol();

				if(protocol.equalsIgnoreCase(destProto))
					break;

				SystemLog2.log(8, 5, 1018);
				dest = null;
			}
		}
			
		SystemLog2.log(8, 5, 1004,
			dest != null ? dest.toString() : "No destination info");

		return dest;
	}

    /**
     * Opens a client context to a partner whose profile type is one of the two server types.
     * Returns an IData holding that context and the interface and service names taken from the
     * partner's primary destination path. For other types, or when no connection is returned, the
     * keys stay null and only the reason is logged.
     */
    public static IData getPartnerContext(BizDocEnvelope bd, String protocol)
        throws DeliveryException {

        String b2bIf  = null;
        String b2bSvc = null;
        String excMsg = null;
        Context ctx      = null;
        IData ctxData = null;
        String msg = null;
        ProfileSummary profileSum = null;
        String proto = "http";
        boolean secure = false;
        String targetId = bd.getReceiverId();
        String tnType = null;
            
        SystemLog2.log(6, 5, 1007);
            
        // All three keys exist from the start, so callers find them even on the early return for
        // an unknown profile.
        ctxData = IDataFactory.create(new Object[][] {
            {"context", null},
            {"interface", null},
            {"service", null}});
            
        try {
            profileSum = ProfileStore.getProfileSummary(targetId);
            
            if(profileSum == null)
                return ctxData;
                
            SystemLog2.log(6, 5, 1013, targetId);
            
            tnType = profileSum.getType();
            
            // Only these two profile types get a connection. A protocol ending in https switches
            // the destination lookup to https and sets the SSL key and chain before connecting.
            if(tnType.equals("TNServer") || tnType.equals("TNPartner")) {
                if(protocol.toLowerCase().endsWith("https")) {
                    proto = "https";
                    setSslKeyAndChain(targetId);
                }
                    
                ctx = ProfileStore.connectToPartner(targetId, protocol, false);
                    
                if (ctx != null) {
                    msg = SystemLog2.serverFormat(5, 1021,
                        targetId, protocol, tnType);
                            
                    Destination dest = getDestination(targetId, proto, true);
                    String location = dest.getLocation();
                    // Example: the location "/invoke/wm.tn/receive" gives svcIdx 13 and service
                    // "receive". The search backwards from index 12 then finds 7, so the interface
                    // is "wm.tn". With only one slash, just the service is set; with none, both
                    // stay null.
                    int svcIdx = location.lastIndexOf("/");
                    
                    if (svcIdx > -1) {
                        b2bSvc = location.substring(svcIdx+1);
                        
                        int ifIdx = location.lastIndexOf("/", svcIdx-1);
                        if (ifIdx > -1) {
                            b2bIf = location.substring(ifIdx+1, svcIdx);
                        }
                    }
                } else {
                    msg = SystemLog2.serverFormat(5, 1033,
                        targetId, SystemLog2.serverFormat(5, 1088));
                }
            } else {
                msg = SystemLog2.serverFormat(5, 1033,
                    targetId, SystemLog2.serverFormat(5, 1089,
                    tnType));
            }
        } catch (Exception e) {
            // Whatever failed, an already opened context is disconnected so the connection is not
            // left open, and the failure is then rethrown as a DeliveryException.
            SystemLog2.logInfo(5, 1033, targetId,
                e.getLocalizedMessage());
            if (ctx != null) {
                ctx.disconnect();
                ctx = null;
            }
        	excMsg = SystemLog2.clientFormat(5, 1033, targetId,
        	    e.getLocalizedMessage());
            throw new DeliveryException(excMsg, e);                
        }
            
        SystemLog2.log(6, msg);
            
        ValuesEmulator.put(ctxData, "context", ctx);
        ValuesEmulator.put(ctxData, "interface", b2bIf);
        ValuesEmulator.put(ctxData, "service", b2bSvc);
        
        return ctxData;
    }

	/**
	 * Returns the smallest delivery wait among profiles whose retry limit is above zero, skipping
	 * one fixed profile ID. -1 means no profile qualified or the profile list could not be read.
	 * Example: waits 60000, 30000 and 45000 with retry limits 3, 0 and 2 give 45000, because the
	 * 30000 profile never retries.
	 */
	public static long getMinTtw() {

		boolean firstTime = true;
		long minTtw = -1;
		Vector summaries = null; 

		try {
			summaries = ProfileStore.getProfileSummaryList(false, false);
			Enumeration e = summaries.elements();
			
			while(e.hasMoreElements()) {
				ProfileSummary summary = (ProfileSummary) e.nextElement();
				String id = summary.getProfileID();
			
				if(id.equals("000000000000000000000000"))
					continue;
			
				long ttw = summary.getDeliveryWait();
				int retryLimit = summary.getDeliveryRetries();
				
				if(retryLimit > 0) {
					// The first qualifying wait seeds minTtw directly, because comparing against
					// the -1 starting value would always keep -1.
					if(!firstTime) 
						minTtw = ttw < minTtw ? ttw : minTtw;
					else {
						minTtw = ttw;
						firstTime = false;
					}
				}
			}
		} catch (ProfileStoreException e) {}

		return minTtw;
	}

    /**
     * Reads the limits of the envelope's receiver and logs them. The result always holds the keys
     * retryLimit, ttw and retryFactor.
     */
    public static IData getProfileLimits(BizDocEnvelope env) throws DeliveryException {
        String id = env.getReceiverId();
        
        SystemLog2.log(6, 5, 1020, id);
        
        IData limits = getProfileLimits(id);
        
        SystemLog2.log(6, 5, 1045,
            new String[] {
            	id,
                ValuesEmulator.getString(limits, "retryLimit"),
            	ValuesEmulator.getString(limits, "ttw"),
            	ValuesEmulator.getString(limits, "retryFactor")
        	});
        
        return limits;
    }
    
	/**
	 * Some services get extra input first: those outside the wm.tn.transport interface that have a
	 * non-blank name, non-null input and a bizdoc in it. For these the receiver must be active,
	 * and the primary destination whose protocol equals the service name may supply decoded custom
	 * data. The call then runs locally or remotely according to the service.
	 */
	public static IData invokeService(DeliveryService service, IData svcInput)
		throws Exception {
        String interfaceName = service.getIfc();
        String svcName = service.getName();
        Destination dest = null;
        
        if(interfaceName != null &&
            !interfaceName.equalsIgnoreCase("wm.tn.transport") &&
            svcName != null && svcName.trim().length() != 0 &&
            svcInput != null) {
            
            IDataCursor idcur = svcInput.getCursor();
            BizDocEnvelope env = null;
            ProfileSummary summary = null;
            
            // Without a bizdoc entry, the input passes through unchanged.
            if(idcur.first("bizdoc"))
                env = (BizDocEnvelope) idcur.getValue();
            
            if(env != null) {
                String recvId = env.getReceiverId();

                try {
                    summary = ProfileStore.getProfileSummary(recvId);
                    SystemLog2.log(8, 5, 1058, recvId);
                } catch(ProfileStoreException e) {
                    String excMsg = SystemLog2.clientFormat(5, 1005, recvId,
                        e.getLocalizedMessage());
                    SystemLog2.logInfo(5, 1005, recvId,
                        e.getLocalizedMessage());
                    throw new DeliveryException(excMsg, e);
                }

                if(!summary.isActive()) {
                    String excMsg = SystemLog2.clientFormat(5, 1027, recvId,
                        SystemLog2.clientFormat(5, 1085));
                    SystemLog2.logInfo(5, 1027, recvId,
                        SystemLog2.serverFormat(5, 1085));
                    throw new DeliveryException(excMsg);
                }

                // Here the service name, not a transport protocol, is matched against destination
                // protocols. This lets a partner's destination carry settings for a custom
                // delivery service in its custom data.
                dest = getDestination(recvId, svcName, true);

                if(dest != null) {
                    byte[] inputSig = dest.getCustomData();
                    
                    if(inputSig != null) {
                        // The custom bytes are decoded as an IData, the caller's input is merged
                        // into it, and the merged record replaces svcInput. A null decode result
                        // leaves the original input in use.
                        IDataBinCoder coder = new IDataBinCoder();
                        IData input = coder.decodeFromBytes(inputSig);
                        
                        if(input != null) {
                        	IDataUtil.merge(svcInput, input); 
                            svcInput = input;
                        }
                    }
                }
            }
                
        }
		
		// invokeRemote is given no destination, so it takes location and credentials from the
		// service registration.
		if(service.isLocal()) 
			return invokeLocal(service, svcInput);
		else    
			return invokeRemote(service, null, svcInput);   
	}
	
    /**
     * Calls the SSL key-and-chain security service with this host's own profile ID as client and
     * the given ID as server. Failures are logged as a warning and rethrown wrapped.
     */
    public static void setSslKeyAndChain(String serverID) throws DeliveryException{    
        SystemLog2.log(6, 5, 1049);
        
        IData in = IDataFactory.create();
        	
        ValuesEmulator.put(in, "clientID", ProfileStore.getMyID());
        ValuesEmulator.put(in, "serverID", serverID);
        	
		try {	
			Service.doInvoke("wm.tn.security", "setSSLKeyAndChain", in);	  
        } catch (Exception e) {
        	String excMsg = SystemLog2.getMessage(e);
        	String msg = SystemLog2.clientFormat(5, 1028, excMsg);
		    SystemLog2.logWarning(5, 1028, excMsg);
		    throw new DeliveryException(msg, e);
        }  
	}
	
	public static void notifyJobs(BizDocEnvelope doc) { 
		// Skips the job store entirely when no delivery jobs are active.
		if(!DeliveryStore.activeJobs())
			return;
			
		DeliveryOperations.notifyJobs(doc);
	}	
    
    /**
     * Creates a guaranteed-delivery job for doc, bound to the service scheduled on the named
     * queue. A null name or an unknown queue throws IllegalArgumentException before anything is
     * created. The job ID comes from Counter.next and the retry limit from the receiver's profile.
     */
    public static DeliveryJob createQueuedJob(BizDocEnvelope doc, String qname) 
        throws Exception {
        
        if (qname == null) 
            throw new IllegalArgumentException(
                SystemLog2.clientFormat(5, 4130));
        
        DeliveryQueue queue = QueueOperations.selectByName(qname);

        if (queue == null)
            throw new IllegalArgumentException(
                SystemLog2.clientFormat(5, 4131, qname));
        
        String sname = queue.getSchedule().getService();
        IData limits = DeliveryUtils.getProfileLimits(doc);
        int retryLimit = ValuesEmulator.getInt(limits, "retryLimit");

        SystemLog2.log(8, 5, 1095,
            new String[] {doc.getInternalId(), qname});

        DeliveryService service = ServiceMgr.create().getRegisteredService(sname);
        String deliveryId = Counter.next();

        // The job starts with the receiver's retry limit; the other numeric arguments are zero and
        // the last two are null.
        DeliveryJob job = new DeliveryJob(deliveryId, JobMgr.getJobMgr().getServerId(),
            service, doc, 0L, retryLimit, 0, null, null);

        // Enqueueing happens before the event is published, so the event describes a job already
        // placed on the queue.
        job.enqueue(qname);

		if(EdaUtils.isDeliveryTasksEventsPublishable()) {
			AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.EnqueuedDocumentEventType);
			EDAClientInterface.publish(instance, job);
		}

        return job;
    }

    /**
     * Publishes a wm.tn.rec:TaskFailure document describing a failed
     * guaranteed delivery task, if tn.task.notifyFailure is set.
     */
    public static void notifyTaskFailure(GuaranteedJob job) {
        // A null job, or a system property that is unset or not "true", returns without doing
        // anything.
        if (job == null) return;

        if (!Boolean.getBoolean("tn.task.notifyFailure")) return;

        try {
            // The record carries task, server and document IDs, wait and retry settings, status,
            // times and transport status. DocId is left out when the job has no envelope.
            IData failedJob = IDataFactory.create(16);
            IDataCursor cursor = failedJob.getCursor();
            
            // populate job input envelope parameters
            cursor.insertAfter("TaskId", job.getJobId());
            cursor.insertAfter("ServerId", job.getServerId());
            BizDocEnvelope bde = job.getBizDocEnvelope();
            if (bde != null) {
                cursor.insertAfter("DocId", bde.getInternalId());
            }
            cursor.insertAfter("Ttw", job.getTTW());
            cursor.insertAfter("Retries", job.getRetries());
            cursor.insertAfter("RetryFactor", job.getRetryFactor());
            cursor.insertAfter("Status", job.getStatusMsg());
            // Creation and update times are epoch milliseconds, rendered through Timestamp in JDBC
            // escape format.
            cursor.insertAfter("TimeCreated",
                (new Timestamp(job.getTimeCreated())).toString());
            cursor.insertAfter("TimeUpdated",
                (new Timestamp(job.getTimeUpdated())).toString());
            cursor.insertAfter("TransportStatus", job.getTransportStatus());
            cursor.insertAfter("TransportStatusMsg", job.getTransportStatusMessage());
            cursor.insertAfter("TransportTime", job.getTransportTime());

            // populate job input parameter data
            IData inputData = (IData) ValuesEmulator.get(job.getInputData(), "bizdoc");
            cursor.insertAfter("InputData", inputData);

            // populate job output parameter data
            if (job.getOutputData() != null) {
            	IData outputData = IDataFactory.create();
            	IDataCursor cur = outputData.getCursor();
            	// The job output is cloned and made codec-compatible, so the published record
            	// holds encodable values while the job's own output is left unchanged.
            	cur.insertAfter("ServiceOutput", ensureCodecCompatibility(job.getOutputData(), true));
            	cur.destroy();
                cursor.insertAfter("OutputData", outputData);
            } else {
                cursor.insertAfter("OutputData", null);
            }

            // populate other job execution parameters
            cursor.insertAfter("Service", job.getDeliveryService());

            // release the cursor
            cursor.destroy();

            // prepare for service invocation
            IData pubData = IDataFactory.create(3);
            cursor = pubData.getCursor();
            cursor.insertAfter("documentTypeName", "wm.tn.rec:TaskFailure");
            cursor.insertAfter("document", failedJob);
            cursor.insertAfter("local", "true");

            // release the cursor
            cursor.destroy();

            // change the user to Administrator and invoke the service
            User uCurr = InvokeState.getCurrentUser();
            // Publishing runs as Administrator. The finally block restores the previous user even
            // when publish throws.
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            try {
                // invoke the pub.publish:publish service
                Service.doInvoke("pub.publish", "publish", pubData);
            } finally {
                // restore the user
                InvokeState.setCurrentUser(uCurr);
            }
        } catch (Throwable t) {
            // Any Throwable, such as a failed cast or user lookup, is only logged, so a failed
            // notification never reaches the caller.
            SystemLog2.logInfo(5, 1102,
                new String[] {job.getJobId(), SystemLog2.getMessage(t)});
        }
    }

    /**
     * Converts data to an XML string and then to an XML node, and submits that node to
     * wm.tn:receive through a thread invocation while the session user is Administrator. The
     * returned IData is empty on success; on failure it holds exceptionMessage, and nothing is
     * thrown.
     */
    public static IData createTNDoc(Object data) throws Exception {
        IData svcIn  = IDataFactory.create();
        IData svcOut = IDataFactory.create();

        try {
            IData docIn  = IDataFactory.create();

            ValuesEmulator.put(docIn, "document", data);

            IData xmlIn = Service.doInvoke("pub.xml", "documentToXMLString", docIn);
            IData xmlOut = Service.doInvoke("pub.xml", "xmlStringToXMLNode", xmlIn);
            Object node = ValuesEmulator.get(xmlOut, "node");

            ValuesEmulator.put(svcIn, "node", node);

            // This swaps the session's user, not the invoke-state user, and restores it in
            // finally.
            User uCurr = InvokeState.getCurrentSession().getUser();
            InvokeState.setSessionUser(UserManager.getUser("Administrator"));
            try {
                Service.doThreadInvoke("wm.tn", "receive", svcIn);
            } finally {
                InvokeState.setSessionUser(uCurr);
            }
        } catch (Exception e) {
            String excMsg = SystemLog2.getMessage(e);
        	SystemLog2.logWarning(5, 1117, excMsg);
        	ValuesEmulator.put(svcOut, "exceptionMessage", SystemLog2.clientFormat(5, 1117, excMsg));
        }

        return svcOut;
    }


	/**
	 * Serializes data to XML and attaches it to the pipeline's bizdoc as a content part named "WS
	 * Response". A missing bizdoc or any other failure only produces a warning log entry.
	 */
	public static void addToResponse(IData pipeline, Object data) {
	    try {
            IData xmlIn  = IDataFactory.create();
            IData xmlData = null;
            String xmlString = null;
            BizDocEnvelope bizdoc = null;
            BizDocContentPart part = null;
            byte[] response = null;
            
            ValuesEmulator.put(xmlIn, "document", data);
            
            xmlData = Service.doInvoke("pub.xml", "documentToXMLString", xmlIn);
            xmlString = ValuesEmulator.getString(xmlData, "xmldata");
            bizdoc = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
            
            if(bizdoc == null)
                throw new ServiceException(SystemLog2.clientFormat(2,
                    1008, "bizdoc"));
                
    	    response = xmlString.getBytes();
		    // The charset comes from the XML declaration and falls back to "UTF8", giving a
		    // content type such as "text/xml; charset=UTF8".
		    String encoding = XMLDocType.getEncodingFromXML(response);
		    
    	    if(encoding == null || encoding.length() == 0)
    		    encoding = "UTF8";
    		    
            part = bizdoc.addContentPart("WS Response",  "text/xml; charset=" + encoding,
                        response, -1);
            
            String did = bizdoc.getInternalId();
            
            // For a stored document, the part is also inserted into the document store and then
            // replaced by name in the in-memory envelope.
            if(bizdoc.isPersisted()) {
                BizDocStore.insertContentPart(did, part);
                bizdoc.replaceContentPart(part.getPartName(), part);
            }
	    } catch (Exception e) {
	    	String excMsg = SystemLog2.getMessage(e);
    	   	SystemLog2.logWarning(5, 1118, excMsg);
	    }
	}
	
	/**
	 * Stores value at a slash-separated path and creates missing intermediate records. Example:
	 * "auth/message/partnerCert" on an empty pipeline creates auth and message, then puts
	 * partnerCert in message. If an intermediate key holds a non-IData value, the method returns
	 * without storing. An empty path stores nothing, and StringTokenizer ignores repeated or
	 * leading slashes.
	 */
	public static void setIDataValue(IData pipeline, String node, Object value) {
	    // break up node
  	    StringTokenizer stn = new StringTokenizer(node, "/");
  	    String key = null;
  	    IData currentNode = pipeline;
  	  
  	    if(stn.hasMoreTokens()) {
  		    while(true) {
  			    key = stn.nextToken();
  			  
  			    // The loop ends holding the last key, with currentNode pointing at its parent
  			    // record.
  			    if(!stn.hasMoreTokens())
  				    break;
  				  
  				Object data = ValuesEmulator.get(currentNode, key);
  				  
  				if(data == null) { 
  					// add it and continue
  					data = IDataFactory.create();
  					ValuesEmulator.put(currentNode, key, data);
  				} else {
  					// it's not null, so is it an IData?
  					if(!(data instanceof IData))
  						return; // not an IData
  				}
  				  
  				currentNode = (IData) data;
  		    }
  		  
  		    // this is the last node, so put our obj in it
  			ValuesEmulator.put(currentNode, key, value);
  		}
	}
	
	/**
	 * Follows a slash-separated path and returns the last key's value, which may be null or any
	 * type. It returns null when an intermediate key is missing or not an IData, and for a path
	 * with no tokens.
	 */
	public static Object getIDataValue(IData pipeline, String node) {
	    // break up node
  	    StringTokenizer stn = new StringTokenizer(node, "/");
  	    String key = null;
  	    Object value = null;
  	    IData currentNode = pipeline;
  	  
  	    while (stn.hasMoreTokens()) {
  		    key = stn.nextToken();
  			    
  			value = ValuesEmulator.get(currentNode, key);
  			  
			if (!stn.hasMoreTokens()) { 
	  			// we're at our node, return
	  			return value;
			}
			
			if(value == null) // not found 
				return null;
			
			if(!(value instanceof IData))
				return null; // not an IData
				
 			currentNode = (IData) value;
		}
		// if we get to this point, then the entire chain exists
  		return value;
	}
	
	/**
	 * Renders the SOAP fault under the fault key as an XML string through pub.xml, or returns null
	 * when there is no fault.
	 */
	public static String getWSErrorString(IData svcOut) throws Exception {
        String wsErrors = null;
         
        Object soapFault = ValuesEmulator.get(svcOut, "fault");
        
	    if(soapFault != null) {
            IData in = IDataFactory.create();
            ValuesEmulator.put(in, "document", soapFault);
            IData xmlOut = Service.doInvoke("pub.xml", "documentToXMLString", in);

	        wsErrors = ValuesEmulator.getString(xmlOut, "xmldata");
	    }
        
        return wsErrors;
	}
	
	public static Object getWSErrors(IData svcOut) throws Exception {
        // Returns the raw fault object, or null when the key is absent.
        return ValuesEmulator.get(svcOut, "fault");
	}
	
    /**
     * Builds a POST input containing the URL, optional Basic auth, the content as bytes or stream,
     * and the Content-type and Content-Length headers.
     */
    private static IData createHttp(
        String protocol, 
        String username,
        String password,
        Destination dest,
        BizDocEnvelope env) throws DeliveryException {

        String user = null;
        String pass = null;

        SystemLog2.log(8, 5, 1039, protocol);
                
        IData svcInput = IDataFactory.create(6);
        
        ValuesEmulator.put(svcInput, "method", "post");
        
        StringBuffer url = new StringBuffer();

        url.append(I18NUtil.concat(protocol, "://"));
        
        if (dest.getPort() != null)
            url.append(IPAddressUtil.concatHostAndPortString(dest.getHost(),
                dest.getPort()));
        else
            url.append(dest.getHost());

        // The location is appended with no separator, so it must supply its own leading slash.
        url.append(dest.getLocation());

        ValuesEmulator.put(svcInput, "url", url.toString());
        
        // An explicit username replaces the destination's credentials together with the given
        // password, even when that password is null. Auth is added only when some user exists.
        if(username != null) {
            user = username;
            pass = password;
        } else {
            user = dest.getUser();
            pass = dest.getPassword();
        }

        if(user != null) {
            IData auth = IDataFactory.create(3);
            
            ValuesEmulator.put(auth, "user", user);
            ValuesEmulator.put(auth, "pass", pass);
            ValuesEmulator.put(auth, "type", "Basic");
            ValuesEmulator.put(svcInput, "auth", Values.use(auth));
        }

        IData data = IDataFactory.create(1);
        
        try {
            Object content = env.getDeliveryContent();
            
            // Content that is neither a byte array nor an InputStream sets no loadAs, and data
            // stays an empty record.
            if (content instanceof byte[]) {
            	ValuesEmulator.put(svcInput, "loadAs", "bytes");
            	ValuesEmulator.put(data, "bytes", content);
            } else if (content instanceof InputStream) {
            	ValuesEmulator.put(svcInput, "loadAs", "stream");
            	ValuesEmulator.put(data, "stream", content);
            }
        } catch (IOException ioe) {
            throw new DeliveryException(
                SystemLog2.clientFormat(5, 1098, env.getInternalId()),
                ioe);
        }

        ValuesEmulator.put(svcInput, "data", Values.use(data));

        IData headers = IDataFactory.create(2);
        BizDocType bdt = env.getDocType();
        ValuesEmulator.put(headers, "Content-type", bdt.getContentType(env));
        long size = 0;
        
        // Content-Length is summed over every content part of the envelope; parts of 100 and 250
        // bytes give "350".
        BizDocContentPart[] parts = env.getContentParts();
        for (int i = 0; i < parts.length; i++) {
        	BizDocContentPart part = parts[i];
        	size += part.getLength();
        }
        ValuesEmulator.put(headers, "Content-Length", String.valueOf(size));
        ValuesEmulator.put(svcInput, "headers", Values.use(headers));
        
        return svcInput;
    }
    
    /**
     * Assembles web-service input from the destination's custom data in a fixed order. First come
     * DeliveryParams and the raw content at a configured path, then the WSCParams entries, then
     * the mapping service output, and finally the security entries. Later steps overwrite keys
     * that earlier steps set.
     */
    private static IData createWebService(
        String username,
        String password,
        Destination dest,
        BizDocEnvelope env) throws DeliveryException {
        
        SystemLog2.log(8, 5, 1025);
        
        IData svcInput = IDataFactory.create();
        
        try {
            String inputParam = null;
            String mappingService = null;
            // The decoded custom data holds DeliveryParams and WSCParams records. DeliveryParams
            // is also passed on unchanged under its own key.
            IData data = IDataCodingUtil.binDecode(dest.getCustomData());
            IData deliveryData = (IData) ValuesEmulator.get(data, "DeliveryParams");
            ValuesEmulator.put(svcInput, "DeliveryParams", deliveryData);
            inputParam = ValuesEmulator.getString(deliveryData, "WSCInputParam");
            
            // WSCInputParam is a slash path: "body/payload" places the raw content bytes at body,
            // then payload, inside svcInput.
            if(inputParam != null) {
                byte[] input = env.getContent();
                setIDataValue(svcInput, inputParam, input);
            }
            
            IData wscParams = (IData) ValuesEmulator.get(data, "WSCParams");
            
            if(wscParams != null) {
                IDataCursor cursor = wscParams.getCursor();
                
                if(cursor.first()) {
                    do {
                        // Null-valued parameters are skipped so they cannot erase values already
                        // set, such as the content placed above.
                        if (cursor.getValue() != null)
                            ValuesEmulator.put(svcInput, cursor.getKey(), cursor.getValue());
                    } while(cursor.next());
                }
            }
            
            mappingService = ValuesEmulator.getString(deliveryData, "MappingService");
            
            // The mapping service receives bizdoc plus a copy of the input built so far. Its
            // output is copied back, so mapped values replace same-named entries. A failure is
            // rethrown as a DeliveryException that names the receiver.
            if(mappingService != null) {
                IData mapSvcIn = IDataFactory.create();
                ValuesEmulator.put(mapSvcIn, "bizdoc", env);
                
                if(svcInput != null)
                    IDataUtil.copy(svcInput, mapSvcIn);
                
                try {
                    NSName nsname = NSName.create(mappingService);
                    IData mapSvcOutput = Service.doInvoke(nsname, mapSvcIn);
                    
                    if(mapSvcOutput != null)
                    	IDataUtil.copy(mapSvcOutput, svcInput);
                } catch(Exception e) {
                    throw new DeliveryException(SystemLog2.clientFormat(5, 1027,
                        env.getReceiverId(), SystemLog2.getMessage(e)), e);
                }
            }
            
            // Security values are written last, over any auth entries from earlier steps.
            setSecurityParams(svcInput, deliveryData, env);
        } catch(IOException e) {}
                
        return svcInput;
    }
    
    /**
     * Reads five boolean flags from DeliveryParams and calls a security service for each one that
     * is set, placing the returned key, chain or certificate under auth paths. The results are
     * read back from the IData passed in, not from the service's return value.
     */
    private static void setSecurityParams(IData svcInput, IData data, BizDocEnvelope env)
        throws DeliveryException {

        boolean isSecure = ValuesEmulator.getBoolean(data, "Secure");
        boolean shouldSign = ValuesEmulator.getBoolean(data, "Sign");
        boolean shouldVerify = ValuesEmulator.getBoolean(data, "Verify");
        boolean shouldEncrypt = ValuesEmulator.getBoolean(data, "Encrypt");
        boolean shouldDecrypt = ValuesEmulator.getBoolean(data, "Decrypt");

        try {
            // Transport security uses the document's sender as the client ID, unlike
            // setSslKeyAndChain, which uses this host's own profile ID.
            if(isSecure) {
                IData in = IDataFactory.create();
                ValuesEmulator.put(in, "clientID", env.getSenderId());
                ValuesEmulator.put(in, "serverID", env.getReceiverId());
                Service.doInvoke("wm.tn.security", "setSSLKeyAndChain", in);
                Object key = ValuesEmulator.get(in, "privKey");
                Object certChain = ValuesEmulator.get(in, "certs");
                setIDataValue(svcInput, "auth/transport/serverCerts/privateKey", key);
                setIDataValue(svcInput, "auth/transport/serverCerts/certChain", certChain);
            }
            
            if(shouldSign) {
                IData in = IDataFactory.create();
                Object key = null;
                Object certChain = null;

                ValuesEmulator.put(in, "senderID", env.getSenderId());
                ValuesEmulator.put(in, "receiverID", env.getReceiverId());
                Service.doInvoke("wm.tn.security", "getSigningKeyAndChain", in);
                key = ValuesEmulator.get(in, "key");
                certChain = ValuesEmulator.get(in, "certChain");
                setIDataValue(svcInput, "auth/message/serverCerts/privateKey", key);
                setIDataValue(svcInput, "auth/message/serverCerts/certChain", certChain);
            }
            
            // Decryption writes the same privateKey and certChain paths as signing, so when both
            // flags are set the decryption key and chain are what remain.
            if(shouldDecrypt){
                IData in = IDataFactory.create();
                Object key = null;
                Object certChain = null;

                ValuesEmulator.put(in, "senderID", env.getSenderId());
                ValuesEmulator.put(in, "receiverID", env.getReceiverId());
                Service.doInvoke("wm.tn.security", "getDecryptionKeyAndCert", in);
                key = ValuesEmulator.get(in, "privKey");
                certChain = ValuesEmulator.get(in, "recipientCertChain");
                setIDataValue(svcInput, "auth/message/serverCerts/privateKey", key);
                setIDataValue(svcInput, "auth/message/serverCerts/certChain", certChain);
            }
            
            if(shouldEncrypt) {
                Object partnerCert = null;
                IData in = IDataFactory.create();

                // These two lookups use the key spellings senderId and receiverId, unlike the
                // signing and decryption calls, which use senderID and receiverID.
                ValuesEmulator.put(in, "senderId", env.getSenderId());
                ValuesEmulator.put(in, "receiverId", env.getReceiverId());
                Service.doInvoke("wm.tn.security", "getEncryptCertificate", in);
                partnerCert = ValuesEmulator.get(in, "certBytes");
                setIDataValue(svcInput, "auth/message/partnerCert", partnerCert);
            }
            
            // Verification writes the same partnerCert path as encryption, so when both flags are
            // set the verification certificate is what remains.
            if(shouldVerify) {
                IData in = IDataFactory.create();
                Object partnerCert = null;

                ValuesEmulator.put(in, "senderId", env.getSenderId());
                ValuesEmulator.put(in, "receiverId", env.getReceiverId());
                Service.doInvoke("wm.tn.security", "getVerifyCertificate", in);
                partnerCert = ValuesEmulator.get(in, "certBytes");
                setIDataValue(svcInput, "auth/message/partnerCert", partnerCert);
            }
        } catch (Exception e) {
        	// A failure in any step is logged as a warning and rethrown wrapped; values written by
        	// earlier steps stay in svcInput.
        	String excMsg = SystemLog2.getMessage(e);
        	String msg = SystemLog2.clientFormat(5, 1028, excMsg);
		    SystemLog2.logWarning(5, 1028, excMsg);
		    throw new DeliveryException(msg, e);
        }
    }
	
 	/**
 	 * Builds an FTP put input with host, port, directory, binary transfer mode, transfer type,
 	 * optional credentials, the delivery content and the remote file name.
 	 */
 	private static IData createFtp(
 	     String username,
 	     String password,
 	     Destination dest,
 	     BizDocEnvelope env) throws DeliveryException {
 	     
        String user = null;
        String pass = null;
        
        SystemLog2.log(8, 5, 1025);
                
        IData svcInput = IDataFactory.create(10);
        
        ValuesEmulator.put(svcInput, "serverhost", dest.getHost());
        ValuesEmulator.put(svcInput, "serverport", dest.getPort());
        ValuesEmulator.put(svcInput, "dirpath", dest.getLocation());
 	    ValuesEmulator.put(svcInput, "command", "put");
 	    // The type is lowercased before the check, and anything other than passive or active
 	    // becomes passive. "ACTIVE" gives active and "pasv" gives passive.
 	    String trtype = System.getProperty("tn.delivery.ftpTransferType", "passive");
 	    trtype = trtype.toLowerCase();
 	    
 	    if(!"passive".equals(trtype) && !"active".equals(trtype))
 	    	trtype = "passive";
 	    	
 	    ValuesEmulator.put(svcInput, "transfertype", trtype);
 	        
        // The credential rule matches createHttp: an explicit username wins together with its
        // password, and nothing is set when no user exists.
        if(username != null) {
            user = username;
            pass = password;
        } else {
            user = dest.getUser();
            pass = dest.getPassword();
        }

        if(user != null) {
            ValuesEmulator.put(svcInput, "username", user);
            ValuesEmulator.put(svcInput, "password", pass);
        }

 	    ValuesEmulator.put(svcInput, "transfermode", "binary");

        try {
        	ValuesEmulator.put(svcInput, "content", env.getDeliveryContent());
        } catch (IOException ioe) {
            throw new DeliveryException(
                SystemLog2.clientFormat(5, 1098, env.getInternalId()),
                ioe);
        }

        BizDocType bdt = env.getDocType();
        // The remote file is the internal ID, a dot and the extension from the document type: ID
        // "abc" with extension "xml" gives "abc.xml".
        String fileext = "." + bdt.getFtpFileExtension(env);
 	        
 	    ValuesEmulator.put(svcInput, "remotefile",
            I18NUtil.concat(env.getInternalId(), fileext));

		return svcInput;
 	} 

	/**
	 * Writes username and password into the given record and returns that same instance.
	 */
	private static IData createInput(IData svcInput, String username, String password) {
	    ValuesEmulator.put(svcInput, "username", username);
	    ValuesEmulator.put(svcInput, "password", password);
	    return svcInput;
	}

	/**
	 * Builds mail input with the destination location as recipient and the subject, sender and
	 * host from the fields set by init. The delivery content goes into a single attachment.
	 */
	private static IData createSmtp(Destination dest, BizDocEnvelope env) throws DeliveryException {

		SystemLog2.log(8, 5, 1048);
	    
	    IData svcInput = IDataFactory.create(5);
	    
	    ValuesEmulator.put(svcInput, "to", dest.getLocation());
	    ValuesEmulator.put(svcInput, "subject", mailSubject);
	    ValuesEmulator.put(svcInput, "from", mailFrom);
	    ValuesEmulator.put(svcInput, "mailhost", mailHost);

	    BizDocType bdt = env.getDocType();

	    Values[] attachments = new Values[1];
	    IData attach = IDataFactory.create(3);

        
	    String c_type = bdt.getContentType(env);
	    // Example: "text/xml; charset=UTF-8" splits at index 8 into content type "text/xml" and
	    // remainder "charset=UTF-8". The text before "=" is "charset", so charset "UTF-8" is
	    // stored. A value with no semicolon becomes the content type as it is.
	    int idx = c_type.indexOf(';');
	    
	    if(idx > -1) {
		    String contenttype = c_type.substring(0, idx);
		    String encoding = c_type.substring(idx+1).trim();
		    ValuesEmulator.put(attach, "contenttype", contenttype);

		    // A remainder that is exactly "UTF8" adds neither a charset nor an encoding key.
		    if(!"UTF8".equals(encoding)) {
		
			    int ide = encoding.indexOf('=');
			    String charsetCheck = null;
			    String charset = null;

			    if(ide > -1)
				    charsetCheck = encoding.substring(0, ide);
    				
			    if(charsetCheck != null && charsetCheck.equalsIgnoreCase("charset")) {
				    charset = encoding.substring(ide+1).trim();
			        ValuesEmulator.put(attach, "charset", charset);
			    } else {
			        // A remainder that is not a charset assignment, such as "binary" or
			        // "boundary=x", is passed on as the encoding.
			        ValuesEmulator.put(attach, "encoding", encoding);
			    }
		    }
	    } else {
	        ValuesEmulator.put(attach, "contenttype", c_type);
	    }
	    
        try {
        	ValuesEmulator.put(attach, "content", env.getDeliveryContent());
        } catch (IOException ioe) {
            throw new DeliveryException(
                SystemLog2.clientFormat(5, 1098, env.getInternalId()),
                ioe);
        }
	    
	    attachments[0] = Values.use(attach);
	    ValuesEmulator.put(svcInput, "attachments", attachments);
	    
	    return svcInput;
	}

	/**
	 * Reads the full profile of the partner and wraps a store failure in a DeliveryException with
	 * the localized cause.
	 */
	private static Profile getProfile(String partnerId) throws DeliveryException {

		Profile profile = null;

		try {
			profile = ProfileStore.getProfile(partnerId);

		} catch (ProfileStoreException e) {
			String excMsg = SystemLog2.clientFormat(5, 1105, partnerId,
                e.getLocalizedMessage());
			SystemLog2.logInfo(5, 1105, partnerId,
				e.getLocalizedMessage());
			throw new DeliveryException(excMsg, e);
		}
		
		return profile;
	}
	
	private static IData getProfileLimits(String id) throws DeliveryException {
        ProfileSummary summary = null;
        String excMsg = null;
        IData limits = null;
        short retries = 0;
        int ttw = 0;

        // Defaults are the strings "0", "0" and "1". When a summary is found they are replaced by
        // long values from the profile, so value types differ between the two cases; a null
        // summary keeps the defaults.
        limits = IDataFactory.create(new Object[][] {
			{"retryLimit", "0"},
			{"ttw", "0"},
			{"retryFactor", "1"}});
       
       try {
            summary = ProfileStore.getProfileSummary(id);
            SystemLog2.log(6, 5, 1058, id);
        } catch(ProfileStoreException e) {
            excMsg = SystemLog2.clientFormat(5, 1005, id,
                e.getLocalizedMessage());
            SystemLog2.logInfo(5, 1005, id,
                e.getLocalizedMessage());
            // A store failure is not masked by the defaults: it is logged and thrown.
            throw new DeliveryException(excMsg, e);
        }
        
        if(summary != null) {
		    ValuesEmulatorUtil.putLong(limits, "retryLimit",
		        summary.getDeliveryRetries());
		    ValuesEmulatorUtil.putLong(limits, "ttw",
		        summary.getDeliveryWait());
		    ValuesEmulatorUtil.putLong(limits, "retryFactor",
		        summary.getRetryFactor());
        }
        
		return limits;
	}

    /**
     * Gets the first member of the admin group, or the Administrator user
     */
    private static User getAdminUser() {
        Group adminGroup = UserManager.getAdminGroup();
        User admin = null;
 
        if(adminGroup != null) {
            // The first name in the admin group's membership list decides the user, so the result
            // follows that list's order.
            Vector names = adminGroup.membershipNames();
            if(names != null && !names.isEmpty()) {
                String name = (String) names.firstElement();
                if(name != null)
                    admin = UserManager.getUser(name);
                }
        }
        
        // Falls back to Administrator when the group is missing or empty, when its first name is
        // null, or when that name resolves to no user.
        if(admin == null)
            admin = UserManager.getUser("Administrator");
            
        return admin;
    }
    
    /**
     * Invokes the service locally
     */
    private static IData invokeLocal(DeliveryService service, IData serviceInput) throws Exception {
        String ifc = service.getIfc();
        String svc = service.getSvc();

        SystemLog2.log(6, 5, 1015,
            new String[] {"local", I18NUtil.concat(ifc, ":", svc)});

        User user = null;
        String uName = System.getProperty("tn.transport.user");

        // An empty property, or the value "$currentUser", defers to invokeAsUser in the input. If
        // neither gives a user that exists, getAdminUser is used.
        if(uName != null && uName.length() != 0 && !uName.equals("$currentUser"))
            user = UserManager.getUser(uName);
        else {
            String uName2 = ValuesEmulator.getString(serviceInput, "invokeAsUser");
            
            if(uName2 != null)
                user = UserManager.getUser(uName2);
        }
            
        if(user == null) 
            user = getAdminUser();
        
        User currUsr = InvokeState.getCurrentUser();
        Session currSession = InvokeState.getCurrentSession();
        // A new session named tn_task, the chosen user and disabled access checks apply only to
        // this call; the finally block restores all three.
        Session session = new Session("tn_task");
        InvokeState.setCurrentSession(session);
        InvokeState.setCurrentUser(user);
        boolean checkAccess = InvokeState.getCurrentState().isCheckAccess();
        InvokeState.getCurrentState().setCheckAccess(false);

        IData output;
        try {
            output = Service.doInvoke(ifc, svc, serviceInput);
        } finally {
            InvokeState.setCurrentUser(currUsr);
            InvokeState.setCurrentSession(currSession);
            InvokeState.getCurrentState().setCheckAccess(checkAccess);
        }

        // Only the serviceOutput record is returned, and its output record loses the password key
        // first.
        IData svcOut = (IData) ValuesEmulator.get(output, "serviceOutput");
        
        if(svcOut != null) {
            IData transportOut = (IData) ValuesEmulator.get(svcOut, "output");
            // keep the password out of the returned transport output
            if(transportOut != null)
                ValuesEmulator.remove(transportOut, "password");
        }
                
        return svcOut;
    }

    /**
     * Invokes the service remotely
     */
    private static IData invokeRemote(DeliveryService service, Destination dest,
        IData serviceInput) throws Exception {

        String ifc = service.getIfc();
        String svc = service.getSvc();
        String location = null;
        String user = null;
        String password = null;
        
        // Without a destination, the registration's location and credentials are used; with one,
        // its host, port and credentials are used.
        if(dest == null) {
            location = service.getLocation();
            user = service.getUser();
            password = service.getPassword();
        } else {
			location = IPAddressUtil.concatHostAndPortString(dest.getHost(),
                dest.getPort());
			user = dest.getUser();
			password = dest.getPassword();
		}

		SystemLog2.log(6, 5, 1015,
            new String[]{"remote", I18NUtil.concat(
            	new String[] {location, "//", ifc, ":", svc})});
            
        // The context is disconnected in finally after success and failure alike, and exceptions
        // pass through unchanged.
        Context c = new Context(1);

        try {
            c.connect(location, user, password);
            IData output = c.invoke(ifc, svc, serviceInput);
            return (IData) ValuesEmulator.get(output, "serviceOutput");
        } catch (Exception e) {
            throw e;
        } finally {
        	c.disconnect();
        }
    }

    /**
     * Converts large BizDocs in the document to ensure codec compatability.
     */
    private static IData ensureCodecCompatibility(IData in, boolean clone) throws Exception {
        // A null record yields null.
        if (in == null) return null;
        
        // modify a clone of the data
        IData out = null;
        // Only the top-level call clones. Recursive calls pass false, so nested records are
        // changed where they sit inside out.
        if (clone) {
            out = IDataUtil.clone(in);
        } else {
            out = in;
        }

        IDataCursor cur = out.getCursor();
        while (cur.next()) {
            Object val = cur.getValue();
            // Values of these types are left unchanged; the Serializable test admits any
            // serializable class.
            if (val == null
                || val instanceof String
                || val instanceof IDataPortable
                || val instanceof byte[]
                || val instanceof Object[]
                || val instanceof Integer
                || val instanceof Long
                || val instanceof Double
                || val instanceof Float
                || val instanceof Short
                || val instanceof Boolean
                || val instanceof Date
                || val instanceof Serializable) {
                // val is supported so keep iterating
                continue;
            } else if (val instanceof BizDocEnvelope) {
                // For a large document, each large part's storage reference is replaced by its
                // string form, and the envelope is written back when any part changed.
                BizDocEnvelope bde = (BizDocEnvelope) val;
                if (!bde.isLargeDocument()) {
                    continue;
                }
                // otherwise it's a big bizdoc
                // ensure that DocStorageRef objects are converted to strings
                BizDocContentPart[] parts = bde.getContentParts();
                if (parts == null) continue;
                boolean updated = false;
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i].isLargePart()) {
                        Object o = parts[i].getStorageRef();
                        if (o != null) {
                            parts[i].setStorageRef(o.toString());
                            updated = true;
                        }
                    }
                }
                if (updated) {
                    cur.setValue(bde);
                }
            }

            // process other values
            if (val instanceof IData) {
                cur.setValue(ensureCodecCompatibility((IData) val, false));
                continue;
            }
            
            // object types that are not supported are converted into
            // strings
            cur.setValue(val.toString() + " (" + val.getClass().getName() + ")");
        }

        return out;
	}
    /**
     * Reads serverID from the input and delegates; the client ID is still this host's own profile
     * ID.
     */
    public static void setKeyAndChain(IData in) throws DeliveryException  {
        String serverID = (String)ValuesEmulator.get(in, "serverID");
        setSslKeyAndChain(serverID);
	}
	
    public static boolean getCertificateInfo(IData in, String partnerId) throws DeliveryException {
        return true;
    }
}
