/*
 * Keeps delivery queues in step with the scheduler services and the delivery job store.
 * scheduleDelivery builds a scheduler pipeline from a queue's schedule. It then calls the add,
 * update, cancel, suspend or resume scheduler service and records the task ID per queue name in
 * the static queueScheds table; cluster notices through updateQueueSched and a startup scan in
 * alreadyInitialized also fill that table. enqueueDocument checks a document, its queue and its
 * receiver before storing a queued job, and updateStatus closes out or retries a job after a
 * delivery attempt, setting the document's status and optionally posting monitoring events.
 * validateSchedule, timeHasPassed and the private before helper compare schedule dates with each
 * other or with the current time, and getQueueDependencyMsg summarises the tasks, partners and
 * routing rules that name a queue.
 */
package com.wm.app.tn.delivery;

import com.webmethods.common.mapi.Event;
import com.webmethods.common.mapi.IMonitorDataCollector;
import com.webmethods.optimize.management.intf.IEventCallback;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.db.ProfileOps;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.TNCallbackImpl;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.route.RoutingActions;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.MapiUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Queuing-related static utility methods, for internal use.
 */
public class QueuingUtils
{
    /**
     * Operation codes for scheduleDelivery; its switch handles only these five values, 0 to 4, and
     * throws IllegalArgumentException for any other.
     */
    public static final int OP_ADD = 0;
    public static final int OP_UPDATE = 1;
    public static final int OP_CANCEL = 2;
    public static final int OP_SUSPEND = 3;
    public static final int OP_RESUME = 4;

    /**
     * Scheduler service that every queue task runs; scheduleDelivery writes it into each pipeline,
     * and alreadyInitialized uses it to pick queue tasks out of all scheduler tasks.
     */
    private static final String DELIVERY_SVC = "wm.tn.queuing:deliverBatch";

    /**
     * Maps queue name to scheduler task ID. It is filled by successful adds, by the startup scan
     * and by cluster notices, and entries are removed on cancel or when the scheduler reports an
     * ID invalid. Only the add/cancel bookkeeping in scheduleDelivery locks it explicitly; single
     * Hashtable calls are synchronized by the class itself.
     */
    private static Hashtable queueScheds = new Hashtable();

    /**
     * Establish or modify or cancel a schedule for a delivery queue task.
     */
    public static void scheduleDelivery(DeliveryQueue queue, int op) throws Exception
    {
        // A null queue, or a queue without a schedule, is ignored without error, so callers need
        // not check either case first.
        if (queue == null)
        {
            return;
        }
        // If no schedule, nothing to do
        String qName = queue.getQueueName();
        DeliverySchedule schedule = queue.getSchedule();
        if (schedule == null)
        {
            return;
        }

        // The schedule's inputs become the inputs of the scheduled delivery service. A queue entry
        // is written only when getNonEmptyString finds none, so an existing value is kept even if
        // it differs from this queue's name. An inputs object is created and stored on the
        // schedule when it has none, so it persists on the schedule for later calls.
        IData inputs = schedule.getInputs();
        if (inputs == null)
        {
            inputs = IDataFactory.create();
            schedule.setInputs(inputs);
        }
        String qnm = ValuesEmulator.getNonEmptyString(inputs,"queue");
        if (qnm == null)
        {
            ValuesEmulator.put(inputs,"queue",qName);
        }

        // schedPipe is the pipeline passed to every scheduler call below. The fixed settings are
        // inserted on each call, and an existing service entry is overwritten rather than
        // duplicated, so every queue task runs the delivery batch service.
        IData schedPipe = schedule.getIData();
        IDataCursor cur = schedPipe.getCursor();
        cur.insertAfter("persistJob","false");
        cur.insertAfter("runInCluster","true");
        cur.insertAfter("runAsUser","Administrator");
        cur.insertAfter("lateness","0");
        cur.insertAfter("latenessAction","0");
        if (cur.first("service"))
            cur.setValue(DELIVERY_SVC);
        else
            cur.insertAfter("service",DELIVERY_SVC);
        ValuesEmulator.put(schedPipe,"description","Queue Name: "+qName);
        String id=null;
        // For every op other than add, the recorded task ID is placed in the pipeline so the
        // scheduler knows which task to act on.
        if (op != OP_ADD)
        {
            id = (String)queueScheds.get(qName);
            if (id != null)
            {
                cur.insertAfter("taskID",id);
            }
            // Update and resume fall back to add when no task is recorded, or when the scheduler
            // reports the recorded ID invalid. In the invalid case the stale table entry and the
            // taskID just inserted are both removed, so the add creates a fresh task instead of
            // naming the dead one.
            if (op == OP_UPDATE || op == OP_RESUME)
            {
                if (id == null)
                {
                    op = OP_ADD;
                }
                else if (idNoLongerValid(id))
                {
                    queueScheds.remove(qName);
                    if (cur.first("taskID")) cur.delete();
                    op = OP_ADD;
                }
            }
            else
            {
                // Cancel and suspend return without calling the scheduler in three cases: the
                // recorded ID is invalid (its entry is dropped first), no ID is recorded, or
                // timeHasPassed reports the schedule already lies in the past.
                if (id != null && idNoLongerValid(id))
                {
                    queueScheds.remove(qName);
                    return;
                }
                if (id == null || timeHasPassed(schedule))
                    return;
            }
        }

        // For OP_ADD and OP_UPDATE equals is called on type, so it must be non-null here;
        // validateSchedule rejects a null or empty type.
        String type = schedule.getType();
        String svc = null;
        String FOLDER = "pub.scheduler";
        try
        {
            // Any type other than repeat or complex, such as once, is scheduled as a one-time
            // task.
            switch (op)
            {
                case OP_ADD:
                    if (type.equals("repeat"))
                    {
                        svc = "addRepeatingTask";
                    }
                    else if (type.equals("complex"))
                    {
                        svc = "addComplexTask";
                    }
                    else
                    {
                        svc = "addOneTimeTask";
                    }
                    Service.doInvoke(FOLDER,svc,schedPipe);
                    SystemLog2.log(6,5,3010,qName);
                    break;
                // Update first asks the scheduler for the existing task's type. If the kind has
                // changed, for example from repeat to complex, the task is replaced by a recursive
                // cancel followed by add; otherwise the matching update service is called with
                // schedPipe.
                case OP_UPDATE:
                    IData taskPipe = IDataFactory.create();
                    IDataCursor taskCur = taskPipe.getCursor();
                    taskCur.insertAfter("taskID",id);
                    Service.doInvoke(FOLDER,"getTaskInfo",taskPipe);
                    String priorType=null;
                    if( taskCur.first("type") )
                    {
                        priorType = (String)taskCur.getValue();
                    }
                    if (!type.equals(priorType))
                    {
                        // The recursive calls rebuild their own pipelines and do their own table
                        // bookkeeping; back here op is still OP_UPDATE, so the code below neither
                        // adds nor removes an entry.
                        scheduleDelivery(queue,OP_CANCEL);
                        scheduleDelivery(queue,OP_ADD);
                    }
                    else
                    {
                        if (type.equals("repeat"))
                        {
                            svc = "updateRepeatingTask";
                        }
                        else if (type.equals("complex"))
                        {
                            svc = "updateComplexTask";
                        }
                        else
                        {
                            svc = "updateOneTimeTask";
                        }
                        Service.doInvoke(FOLDER,svc,schedPipe);
                        SystemLog2.log(6,5,3017,qName);
                    }
                    break;
                case OP_CANCEL:
                    Service.doInvoke(FOLDER,"cancelTask",schedPipe);
                    SystemLog2.log(6,5,3014,qName);
                    break;
                case OP_SUSPEND:
                    Service.doInvoke(FOLDER,"suspendTask",schedPipe);
                    SystemLog2.log(6,5,3015,qName);
                    break;
                case OP_RESUME:
                    Service.doInvoke(FOLDER,"resumeTask",schedPipe);
                    SystemLog2.log(6,5,3016,qName);
                    break;
                default:
                    throw new IllegalArgumentException("op = "+op);
            }
            // taskID is read back after the call. For add no ID was inserted above, so a value
            // here can only come from the scheduler service's output; for other ops it is the ID
            // inserted earlier.
            String job_id = null;
            if( cur.first("taskID") )
            {
                job_id = (String)cur.getValue();
            }
            // Only add and cancel change the table, and each change is broadcast to the cluster,
            // where updateQueueSched applies the same add or remove. When no task ID is found, an
            // informational entry is logged instead.
            if (job_id != null)
            {
                synchronized (queueScheds)
                {
                    if (op == OP_CANCEL)
                    {
                        queueScheds.remove(qName);
                        IData data = IDataFactory.create(1);
                        ValuesEmulator.put(data,"schedRemove",qName);
                        ClusterSyncUtil.notifyChange(10,data);
                    }
                    else if (op == OP_ADD)
                    {
                        queueScheds.put(qName,job_id);
                        IData data = IDataFactory.create(1);
                        ValuesEmulator.put(data,"schedAdd",new String[]{qName,job_id});
                        ClusterSyncUtil.notifyChange(10,data);
                    }
                }
            }
            else
            {
                SystemLog2.logInfo(5,3011,qName);
            }
        }
        finally
        {
            // Runs on both normal return and exception, so the pipeline cursor is always released.
            cur.destroy();
        }
    }

    /**
     * Is this queue presently scheduled?
     */
    public static boolean scheduled(String qName)
    {
        // Answers from the local table only, so it reflects tasks added or found on this node and
        // those reported by cluster notices.
        if (qName == null)
        {
            return false;
        }
        return queueScheds.containsKey(qName);
    }

    /**
     * Called by queue sched cluster notifications.
     */
    public static void updateQueueSched(IData input)
    {
        // schedAdd carries a {queue name, task ID} pair as sent by scheduleDelivery, and
        // schedRemove a queue name. A schedAdd of any other length is ignored. If both keys are
        // present, the add is applied before the remove, so a remove of the same name wins.
        String[] add = (String[])ValuesEmulator.get(input,"schedAdd");
        String remove = ValuesEmulator.getString(input,"schedRemove");
        if (add != null && add.length == 2)
        {
            queueScheds.put(add[0],add[1]);
        }
        if (remove != null)
        {
            queueScheds.remove(remove);
        }
    }

    /**
     * Get a summary of things that depend on the given queue.
     */
    public static IData getQueueDependencyMsg(String queue) throws SQLException, IOException, ProfileStoreException 
    {
        // A null name is rejected with an exception; an unknown queue returns null, the same
        // result as a known queue with no dependents.
        if (queue == null)
        {
            throw new IllegalArgumentException(queue);
        }
        DeliveryQueue q = QueueOperations.selectByName(queue);
        if (q == null)
        {
            return null;
        }

        // get the dependents
        String[] jobs = QueueOperations.getDependentJobs(queue);
        // Dependent profiles are looked up only for public queues; dependent jobs and routing
        // rules are looked up for every queue. A null array from any lookup counts as zero.
        int numjobs = (jobs == null ? 0 : jobs.length);
        String[] profiles = null;
        if ("public".equals(q.getQueueType()))
        {
            profiles = QueueOperations.getDependentProfiles(queue);
        }
        int numprofs = (profiles == null ? 0 : profiles.length);
        String[] rules = getDependentRules(queue);
        int numrules = (rules == null ? 0 : rules.length);

        // Data is returned only when something depends on the queue. The message opens with a line
        // giving the queue and its state, then one part per dependent kind: the single item's name
        // when there is one, the count otherwise. For example, one task and three rules give the
        // task's name plus a rule count of 3. The full lists go under tasks, partners and rules,
        // the message under error.
        if (numjobs + numprofs + numrules > 0)
        {
            // create the message
            IData data = IDataFactory.create();
            IDataCursor cur = data.getCursor();
            StringBuffer msg = new StringBuffer(SystemLog2.clientFormat(5,3006,queue,q.getState()));
            if (numjobs > 0)
            {
                msg.append("  ");
                msg.append(numjobs == 1
                           ? SystemLog2.clientFormat(5,3063,jobs[0])
                           : SystemLog2.clientFormat(5,3007,Integer.toString(numjobs)));
                cur.insertAfter("tasks",jobs);
            }
            if (numprofs > 0)
            {
                msg.append("  ");
                if (numprofs == 1)
                {
                    // For a single partner, the profile's display name is looked up so it can be
                    // shown beside the profile ID.
                    String name = ProfileStore.getProfileStore().getProfileSummary(profiles[0]).getDisplayName();
                    msg.append(SystemLog2.clientFormat(5,3064,name,profiles[0]));
                }
                else
                {
                    msg.append(SystemLog2.clientFormat(5,3008,Integer.toString(numprofs)));
                }
                cur.insertAfter("partners",profiles);
            }
            if (numrules > 0)
            {
                msg.append("  ");
                msg.append(numrules == 1
                           ? SystemLog2.clientFormat(5,3065,rules[0])
                           : SystemLog2.clientFormat(5,3009,Integer.toString(numrules)));
                cur.insertAfter("rules",rules);
            }
            cur.insertAfter("error",msg.toString());
            cur.destroy();
            return data;
        }

        return null;
    }

    /**
     * Simple wrapper for single-doc standalone queue requests.
     */
    public static void enqueueDocument(BizDocEnvelope doc,String qName) throws Exception
    {
        // A null document is ignored. Each later failed check throws DeliveryException before any
        // status change or job is stored.
        if (doc == null)
        {
            return;
        }
        String doc_id = doc.getInternalId();
        String snd_id = doc.getSenderId();
        String rec_id = doc.getReceiverId();

        // Only documents already persisted can be queued; the internal ID goes into the error
        // message.
        if (!doc.isPersisted())
        {
            throw new DeliveryException(SystemLog2.clientFormat(5,4125,doc_id));
        }

        // Queue lookup is by exact name, and every refusal below names the queue so the caller can
        // tell which check failed.
        DeliveryQueue q = QueueOperations.selectByName(qName);
        // A name that matches no queue is reported as a delivery error.
        if (q == null)
        {
            throw new DeliveryException(SystemLog2.clientFormat(5,3029,qName));
        }
        // A draining or disabled queue refuses new documents; the queue's current state is
        // included in the message.
        if (q.isDraining() ||
            q.isDisabled())
        {
            // this queue is disabled or draining
            throw new DeliveryException(SystemLog2.clientFormat(5,3039,qName,q.getState()));
        }

        // check the receiver
        ProfileSummary summ = ProfileStore.quietGetProfileStore().getProfileSummary(rec_id);
        // The receiver must have a profile summary and be active; the two cases produce different
        // messages.
        if (summ == null)
        {
            throw new DeliveryException(SystemLog2.clientFormat(5,3044,qName,rec_id));
        }
        if (!summ.isActive())
        {
            throw new DeliveryException(SystemLog2.clientFormat(5,3045,qName,rec_id));
        }

        // The document's queued status, the log entry and job creation happen only after every
        // check passes. The job is inserted into the store further down, after the routing-off
        // check may change its status.
        BizDocStore.queueForDelivery(doc);

        SystemLog2.log(6,5,4124,doc_id);
        
        DeliveryJob job = DeliveryUtils.createQueuedJob(doc,qName);

        // does this doc meet the routing-off requirement?
        boolean routingOff = false;
        // Any failure while loading the receiver's profile leaves routingOff false, so the job is
        // stored with its normal status instead of the enqueue failing.
        if (rec_id != null)
        {
            try 
            {
                Profile receiver =  ProfileOps.getProfile(rec_id);
                if (receiver != null)
                {
                    Corporation corp = receiver.getCorporation(); 
                    if (corp != null && corp.isRoutingOff())
                    {
                        routingOff = true;
                    }
                }
            }
            catch (Exception ex)
            {
                // ignore
            }
        }

        // if there's a match, sideline this job
        if (routingOff)
        {
            // When the receiver's corporation has routing off, the job is stored with status 7 in
            // place of the status createQueuedJob gave it.
            job.setStatus(7);
        }

        DeliveryStore.insertJob(job);

        // An empty per-document persist option defers to the document type's pre-routing flags;
        // any other value is used directly. The result decides whether the two activity-log
        // entries below are written.
        boolean persistOption = true;
        if ("".equals(doc.getPersistOption())) {
                persistOption = PreRoutingFlags.isPersistActLog(doc.getDocType().getPreRoutingFlags().getPersistOption());
        } else {
                persistOption = PreRoutingFlags.isPersistActLog(doc.getPersistOption());
        }
        if (persistOption) {
            // Two entries are written for the same document: one linked to the receiver with a
            // message naming the sender, and one linked to the sender with a message naming the
            // receiver, both naming the queue.
            SystemLog2.dbLog(2,SystemLog2.serverFormat(5,4127),
                                                SystemLog2.serverFormat(5,4126,qName,snd_id),doc_id,rec_id);
            SystemLog2.dbLog(2,SystemLog2.serverFormat(5,4129),
                                                SystemLog2.serverFormat(5,4128,qName,rec_id),doc_id,snd_id);
        }
    }

    /**
     * Log a delivery failure.
     */
    public static void logDeliveryFailure(BizDocEnvelope doc,GuaranteedJob job,String msg)
    {
        String bmsg = null;
        String fmsg = null;
        // Once retries are used up, the failure is attached to the document through addError with
        // an entry of type 0 and no partner or document link. Before that, each failure is written
        // to the activity log as a type 2 entry linked to the receiver and document.
        if (job.retriesReached())
        {
            bmsg = SystemLog2.serverFormat(5,3037);
            fmsg = SystemLog2.serverFormat(5,3038,doc.getInternalId(),msg);
            ActivityLogEntry e = createActivityEntry(0,null,null,bmsg,fmsg);
            doc.addError(e);
        }
        else
        {
            bmsg = SystemLog2.serverFormat(5,3032);
            fmsg = SystemLog2.serverFormat(5,3033,doc.getInternalId(),msg);
            addActivityEntry(2,doc,bmsg,fmsg);
        }
    }

    /**
     * Update the doc status after a delivery attempt.
     */
    public static void updateStatus(GuaranteedJob job,boolean success) throws Exception
    {
        // Success marks the job done and gives the document a final status; failure either ends
        // the job when retries are spent or records a retry. Every branch then resets the job's
        // server ID and saves the job.
        BizDocEnvelope doc = job.getBizDocEnvelope();

        if (success)
        {
            job.done();
            // The routing type carries through to the final status, e.g. a RESUBMITTED document
            // ends as RESUBMITTED rather than DONE.
            if (doc.getRoutingType().equals("RESUBMITTED"))
                    BizDocStore.changeStatus(doc,"RESUBMITTED",null,null);
            else if (doc.getRoutingType().equals("REPROCESSED"))
                    BizDocStore.changeStatus(doc,"REPROCESSED",null,null);
            else
                    BizDocStore.changeStatus(doc,"DONE",null,null);

                // raise a monitoring event if requested
                 String setAction = doc.getMonitoringAction();
                 // A monitoring event is raised when no monitoring action is set or the action is
                 // Deliver in any letter case.
                 if (setAction == null || (setAction != null && setAction.equalsIgnoreCase("Deliver")))
                 {
                    try
                    {
                        // Monitored attributes are loaded again by document ID; each map in the
                        // envelope's monitoring data becomes one event. A null envelope, vector or
                        // map item produces no event for it, and nothing is sent unless the
                        // document is monitored.
                        BizDocEnvelope envelope = RoutingActions.mapMonitoredAttributes(doc.getInternalId());

                        BizDocType docType = doc.getDocType();
                                        if (doc.isMonitored())
                        {

                            IMonitorDataCollector mapiInstance = MapiUtil.getMapiInstance();

                            HashMap map = null;
                            Vector mapVec = null;
                            if (envelope != null)
                                mapVec = envelope.getMonitoringDataItems();
                            // Keys are added to each attribute map only when the document type's
                            // monitoring attributes name them; a fresh cursor is opened and
                            // destroyed for every map.
                            IData monitAttrIData = docType.getBAMMonitoringAttributes();
                            Iterator itr = null;
                            if (mapVec != null)
                            {
                                itr = mapVec.iterator();
                            }
                            while (itr != null && itr.hasNext())
                            {
                                map = (HashMap)itr.next();
                                if (map != null)
                                {

                                    IDataCursor idr = monitAttrIData.getCursor();
                                    // Processing Status copies the document's current system
                                    // status. When that status is DONE, RESUBMITTED or
                                    // REPROCESSED, the transaction is also counted as one success.
                                    if (idr.first("Processing Status") && doc.getSystemStatus() != null)
                                    {
                                        map.put("Processing Status",doc.getSystemStatus());
                                    }
                                    if (idr.first("Processing Status") && doc.getSystemStatus() != null)
                                    {
                                        if ((doc.getSystemStatus().equalsIgnoreCase("DONE"))||
                                            (doc.getSystemStatus().equalsIgnoreCase("RESUBMITTED"))||
                                        (doc.getSystemStatus().equalsIgnoreCase("REPROCESSED")))
                                                map.put("Successful Transaction Count","1");
                                    }
                                    
                                    // On success, User Status is set to DONE whenever the type
                                    // names it, regardless of the system status.
                                    if (idr.first("User Status"))
                                    {
                                        map.put("User Status","DONE");
                                    }
                                    // Successful Delivery Count uses the same three statuses as
                                    // the transaction count above.
                                    if (idr.first("Successful Delivery Count") && doc.getSystemStatus() != null)
                                    {
                                        if ((doc.getSystemStatus().equalsIgnoreCase("DONE"))||
                                            (doc.getSystemStatus().equalsIgnoreCase("RESUBMITTED"))||
                                        (doc.getSystemStatus().equalsIgnoreCase("REPROCESSED")))
                                                {
                                                map.put("Successful Delivery Count","1");
                                                }
                                    }
                                    idr.destroy();
                                    // Each event takes the document type's event map as its type
                                    // and the current time. It is first written out through
                                    // RoutingActions, then handed with a callback to the
                                    // monitoring collector when one is available; otherwise only a
                                    // log entry records it.
                                    Event evt = new Event();
                                    evt.setEventType(docType.getBAMEventMap());
                                    evt.setTime(System.currentTimeMillis());
                                    evt.setAttributes(map);
                                    SystemLog2.log(6,5,4159);
                                    RoutingActions.writeEventDetails(evt);
                                    IEventCallback  callback = new TNCallbackImpl();
                                    if (mapiInstance != null)
                                    {
                                        mapiInstance.addEvent(evt,callback);
                                        SystemLog2.log(6,5,4158,new String[]{doc.getDocType().getBAMEventMap(),doc.getSenderId()});
                                    }
                                    else
                                    {
                                        SystemLog2.log(6,5,4157,new String[]{doc.getDocType().getBAMEventMap(),doc.getSenderId()});
                                    }
                                }
                            }
                        }
                     }
                     catch (Exception ex)
                     {
                         // Any exception while building or sending events is logged and swallowed,
                         // so a monitoring problem does not undo the job and document status
                         // already set above.
                         SystemLog2.log(6,5,4157,new String[]{doc.getDocType().getBAMEventMap(),doc.getSenderId()});
                     }
                 }
        }
        else
        {
            // A failure ends the job once retries are reached or exceeded. The document's status
            // mirrors the success case with an error suffix, e.g. REPROCESSED becomes REPROCESSED
            // W/ ERROR and a plain document becomes DONE W/ ERRORS.
            if (job.retriesReached() || job.exceedsRetries())
            {
                job.fail();
                if (doc.getRoutingType().equals("RESUBMITTED"))
                        BizDocStore.changeStatus(doc,"RESUBMITTED W/ ERROR",null,null);
                else if (doc.getRoutingType().equals("REPROCESSED"))
                        BizDocStore.changeStatus(doc,"REPROCESSED W/ ERROR",null,null);
                else
                        BizDocStore.changeStatus(doc,"DONE W/ ERRORS",null,null);

                // raise a monitoring event if requested
                 String setAction = doc.getMonitoringAction();
                 if (setAction == null || (setAction != null && setAction.equalsIgnoreCase("Deliver")))
                 {
                    try
                    {
                        // Failure events are gathered the same way as on success: one event per
                        // monitoring map, only for monitored documents whose monitoring action is
                        // unset or Deliver.
                        BizDocEnvelope envelope = RoutingActions.mapMonitoredAttributes(doc.getInternalId());

                        BizDocType docType = doc.getDocType();
                                        if (doc.isMonitored())
                        {
                            IMonitorDataCollector mapiInstance = MapiUtil.getMapiInstance();
                            HashMap map = null;
                            Vector mapVec = null;
                            if (envelope != null)
                            mapVec = envelope.getMonitoringDataItems();
                            IData monitAttrIData = docType.getBAMMonitoringAttributes();
                            Iterator itr = null;
                            if (mapVec != null)
                            {
                            itr = mapVec.iterator();
                            }
                            while (itr != null && itr.hasNext())
                            {
                            map = (HashMap)itr.next();
                            if (map != null)
                            {

                                IDataCursor idr = monitAttrIData.getCursor();
                                // Processing Status is copied only when the system status matches
                                // one of the values listed in the condition.
                                if (idr.first("Processing Status") && doc.getSystemStatus() != null)
                                {
                                    if ((doc.getSystemStatus().equalsIgnoreCase("DONE"))||
                                        (doc.getSystemStatus().equalsIgnoreCase("RESUBMITTED"))||
                                        (doc.getSystemStatus().equalsIgnoreCase("RESUBMITTED")))
                                    map.put("Processing Status",doc.getSystemStatus());
                                }
                                // Failure events report a success count of 0 and a user status of
                                // DONE W/ ERRORS; no delivery count key is set.
                                if (idr.first("Successful Transaction Count"))
                                {
                                    map.put("Successful Transaction Count","0");
                                }
                                if (idr.first("User Status"))
                                {
                                    map.put("User Status","DONE W/ ERRORS");
                                }
                                idr.destroy();
                                Event evt = new Event();
                                evt.setEventType(docType.getBAMEventMap());
                                evt.setTime(System.currentTimeMillis());
                                evt.setAttributes(map);
                                SystemLog2.log(6,5,4159);
                                RoutingActions.writeEventDetails(evt);
                                IEventCallback  callback = new TNCallbackImpl();
                                if (mapiInstance != null)
                                {
                                    mapiInstance.addEvent(evt,callback);
                                    SystemLog2.log(6,5,4158,new String[]{doc.getDocType().getBAMEventMap(),doc.getSenderId()});
                                }
                                else
                                {
                                    SystemLog2.log(6,5,4157,new String[]{doc.getDocType().getBAMEventMap(),doc.getSenderId()});
                                }
                            }
                            }
                        }
                     }
                     catch (Exception ex)
                     {
                         SystemLog2.log(6,5,4157,new String[]{doc.getDocType().getBAMEventMap(),doc.getSenderId()});
                     }
                 }
            }
            else
            {
                // With retries left, the failed attempt is recorded on the job, and a job still
                // marked as delivering is set to status 5. The document's status is not changed in
                // this branch.
                job.retryFailed();
                if (job.isDelivering())
                {
                    job.setStatus(5);
                }
            }
        }
        // Reached on every path through this method, so the saved job always carries the default
        // server ID together with the outcome set above.
        job.setDefaultServerId();   // set back the default
        job.save();
    }

    /**
     * Helper method for making and logging a user-visible entry.
     */
    public static void addActivityEntry(int type,BizDocEnvelope doc,String brief,String full)
    {
        // With a document, the entry is linked to its receiver and internal ID; without one it has
        // no links. Either way it is written to the database log at once.
        ActivityLogEntry e = null;
        if (doc != null)
        {
            e = createActivityEntry(type,doc.getReceiverId(),doc.getInternalId(),brief,full);
        }
        else
        {
            e = createActivityEntry(type,null,null,brief,full);
        }
        SystemLog2.dbLog(e);
    }

    /**
     * Helper method for making a user-visible entry.
     */
    public static ActivityLogEntry createActivityEntry(int type,String partnerID,String docID,String brief,String full)
    {
        // Every entry is filed under the Delivery category; null partner or document IDs leave it
        // unlinked.
        ActivityLogEntry entry = new ActivityLogEntry(type,"Delivery",brief,full);
        entry.setRelatedDocId(docID);
        entry.setRelatedPartnerId(partnerID);
        return entry;
    }

    /**
     * Ensure that the queue's schedule is valid and does not specify a time in the past.
     */
    public static void validateSchedule(DeliveryQueue queue) throws DeliveryException
    {
        // A missing schedule or an empty type is an error. A repeat schedule needs only a
        // whole-number interval of at least 1, e.g. 60 passes while 0, -5 or 1.5 fail, and it
        // skips all date and time checks by returning early.
        String qName = queue.getQueueName();
        DeliverySchedule sched = queue.getSchedule();
        if (sched == null)
        {
            throw new DeliveryException(SystemLog2.clientFormat(5,3024,qName));
        }
        String type = sched.getType();
        if (type == null || type.length() == 0)
        {
            throw new DeliveryException(SystemLog2.clientFormat(5,3028,qName));
        }
        if (type.equals("repeat"))
        {
            // validate this interval
            String interval = sched.getInterval();
            if (interval == null || interval.length() == 0)
            {
               throw new DeliveryException(SystemLog2.clientFormat(5,3056));
            }

            int i_interval;
            try
            {
                i_interval = Integer.parseInt(interval);
            }
            catch (NumberFormatException nfe)
            {
                throw new DeliveryException(SystemLog2.clientFormat(5,3057));
            }
            if (i_interval < 1)
            {
                throw new DeliveryException(SystemLog2.clientFormat(5,3058));
            }
            return;
        }

        //Validate Date and time format
        String dt = null;
        String dtmsg = null;
        Date sched_date = null;
        int facility = 5;
        // Strict parsing rejects impossible values, such as a thirteenth month, instead of rolling
        // them over. dtmsg tracks which field is being parsed so the error can name it; date,
        // start date and end date are checked in that order, and the first bad one ends the check.
        // Empty fields are skipped.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        df.setLenient(false);
        try
        {
            dt = sched.getDate();
            if ((dt != null) && (dt.length())> 0)
            {
                dtmsg = "3050";
                sched_date = df.parse(sched.getDate());
            }
            dt = sched.getStartDate();
            if ((dt != null) && (dt.length())> 0)
            {
                dtmsg = "3051";
                sched_date = df.parse(dt);
            }
            dt = sched.getEndDate();
            if ((dt != null) && (dt.length())> 0)
            {
                dtmsg = "3052";
                sched_date = df.parse(dt);
            }
        }
        catch (ParseException e)
        {
            String msg = SystemLog2.clientFormat(facility,Integer.parseInt(dtmsg));
            throw new DeliveryException(SystemLog2.clientFormat(5,3048,msg));
        }
        String tm = null;
         // Times are checked the same way with a strict HH:mm:ss format, e.g. 25:00:00 fails, and
         // the error names the time field that failed.
         df = new SimpleDateFormat("HH:mm:ss");
         df.setLenient(false);
         try
             {
                 tm = sched.getTime();
                 if ((tm != null) && (tm.length())> 0)
                 {
                         dtmsg = "3053";
                         sched_date = df.parse(tm);
                 }
                 tm = sched.getStartTime();
                 if ((tm != null) && (tm.length())> 0)
                 {
                         dtmsg = "3054";
                         sched_date = df.parse(tm);
                 }
                 tm = sched.getEndTime();
                 if ((tm != null) && (tm.length())> 0)
                 {
                         dtmsg = "3055";
                         sched_date = df.parse(tm);
                 }
         }
         catch (ParseException e)
             {
                 String msg = SystemLog2.clientFormat(facility,Integer.parseInt(dtmsg));
                 throw new DeliveryException(SystemLog2.clientFormat(5,3049,msg));
         }

        // does this schedule claim the past?
        if (type.equals("once") && before(sched.getDate(),sched.getTime(),null,null))
        {
           throw new DeliveryException(SystemLog2.clientFormat(5,3023,qName));
        }
        if (type.equals("complex"))
        {
            // A complex schedule may not give an end time without an end date. An end date without
            // a time is completed with midnight, and this changes the schedule object itself, not
            // a copy.
            if((sched.getEndDate() == null || sched.getEndDate().length() == 0) && (sched.getEndTime() != null && sched.getEndTime().length() > 0))
                 throw new DeliveryException(SystemLog2.clientFormat(5,3066));

            if (sched.getEndDate() != null && sched.getEndDate().length() > 0)
            {
                 if (sched.getEndTime() == null || sched.getEndTime().length() == 0)
                 {
                     sched.setEndTime("00:00:00");
                 }
            }
            // The end must not be in the past and must not precede the start. With no end date
            // both checks pass, since before returns false for an empty first date.
            if (before(sched.getEndDate(),sched.getEndTime(),null,null))
            {
               throw new DeliveryException(SystemLog2.clientFormat(5,3059));
            }
            if (before(sched.getEndDate(),sched.getEndTime(),sched.getStartDate(),sched.getStartTime()))
            {
               throw new DeliveryException(SystemLog2.clientFormat(5,3060));
            }
        }
    }

    /**
     * Is this schedule already in the past?
     */
    public static boolean timeHasPassed(DeliverySchedule sched) throws DeliveryException
    {
        // does this schedule claim the past?
        String type = sched.getType();
        // Applies the same past-time tests as validateSchedule but returns a flag: a once schedule
        // past its date and time, or a complex schedule past its end. Repeat schedules, and
        // complex ones with no end date, never count as passed. Date parse failures in before
        // propagate as DeliveryException.
        if (type.equals("once") && before(sched.getDate(),sched.getTime(),null,null))
        {
           return true;
        }
        if (type.equals("complex") && before(sched.getEndDate(),sched.getEndTime(),null,null))
        {
            return true;
        }
        return false;
    }

    /**
     * Record the delivery tasks already registered with the scheduler; returns true if any were found.
     */
    public static boolean alreadyInitialized()
    {
        // get all the task ids registered with the scheduler
        IData data = null;
        try
        {
            // Rebuilds queueScheds from the scheduler: every task ID is looked up, and tasks
            // running the delivery batch service with a queue input are recorded against that
            // queue. If the ID list cannot be fetched, the trace is printed and the method returns
            // false with nothing recorded.
            data = Service.doInvoke("pub.scheduler","getTaskIDs",IDataFactory.create());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        String[] ids = (String[])ValuesEmulator.get(data,"taskIDs");
        boolean foundDeliveryBatch = false;
        // for each task registered with the scheduler, find those that are delivery tasks
        if (ids != null)
        {
            IData in = IDataFactory.create();
            IDataCursor cur = in.getCursor();
            // One pipeline is reused for every lookup, its taskID value overwritten on each pass.
            // Tasks whose info cannot be fetched are skipped, and the scan continues with the next
            // ID.
            cur.insertAfter("taskID",null);
            for (int i=0; i<ids.length; i++)
            {
                cur.first("taskID");
                cur.setValue(ids[i]);
                IData out = null;
                try
                {
                   out = Service.doInvoke("pub.scheduler","getTaskInfo",in);
                }
                catch (Exception e)
                {
                    continue;
                }

                // if delivery batch is the service, it is a queue task, keep track of it
                String svc = ValuesEmulator.getString(out,"service");
                if (DELIVERY_SVC.equals(svc))
                {
                    IData inputs = (IData)ValuesEmulator.get(out,"inputs");
                    if (inputs != null)
                    {
                        String queueName = ValuesEmulator.getString(inputs,"queue");
                        if (queueName != null)
                        {
                            // Entries are added, never cleared, so earlier entries stay; if two
                            // tasks name the same queue, the later ID in the list wins.
                            queueScheds.put(queueName,ids[i]);
                            foundDeliveryBatch = true;
                        }
                    }
                }
            }
            cur.destroy();
        }
        return foundDeliveryBatch;
    }

    // is this task invalid?
    private static boolean idNoLongerValid(String id) throws Exception
    {
        // Only an explicit validOid of false counts as invalid; a missing flag leaves the ID
        // treated as valid, and a failed service call propagates to scheduleDelivery.
        IData d = IDataFactory.create();
        IDataCursor cur = d.getCursor();
        cur.insertAfter("oid",id);
        Service.doInvoke("wm.server.schedule","getUserTask",d);
        if (cur.first("validOid") && "false".equals((String)cur.getValue()))
        {
            return true;
        }
        return false;
    }

    // if no second date specified, use current date/time to compare
    private static boolean before(String dt, String tm, String compareDt, String compareTm) throws DeliveryException
    {
        // Returns whether the first date, with its optional time, is earlier than the second, or
        // than now when both compare arguments are null. An empty first date gives false, so a
        // schedule without that date is never treated as being in the past.
        if (dt == null || dt.length() == 0)
        {
            return false;
        }
        // get the date to be considered; time optional
        String pattern = null;
        String dtStr = null;
        if (tm == null || tm.length() == 0)
        {
            dtStr = dt;
            pattern = "yyyy/MM/dd";
        }
        else
        {
            // Date and time are joined without a separator to match the joined pattern, so a time
            // of 14:30:00 follows the yyyy/MM/dd part directly. Without a time, the date is taken
            // at midnight.
            dtStr = dt + tm;
            pattern = "yyyy/MM/dd" + "HH:mm:ss";
        }

        // get the date against which to check it; time optional
        String patternC = null;
        String dtStrC = null;
        if (compareTm == null || compareTm.length() == 0)
        {
            dtStrC = compareDt;
            patternC = "yyyy/MM/dd";
        }
        else
        {
            dtStrC = compareDt + compareTm;
            patternC = "yyyy/MM/dd" + "HH:mm:ss";
        }

        // (perhaps only one date needs to be considered)
        Date compareDate = null;
        // Both compare arguments null means compare with the current time; a compare time without
        // a compare date, or an empty compare date, gives false.
        if (compareDt == null && compareTm == null)
        {
            compareDate = new Date();
        }
        else if (compareDt == null || compareDt.length() == 0)
        {
            // without a compare date there is nothing to compare against
            return false;
        }
        else
        {
            try
            {
                // These formats keep SimpleDateFormat's default lenient parsing, unlike the strict
                // checks in validateSchedule, so out-of-range fields roll over rather than fail.
                SimpleDateFormat df = new SimpleDateFormat(patternC);
                compareDate = df.parse(dtStrC);
            }
            catch (ParseException e)
            {
                throw new DeliveryException(SystemLog2.clientFormat(5,3061));            }
        }

        // now do the comparison
        Date date = null;
        try
        {
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            date = df.parse(dtStr);
        }
        catch (ParseException e)
        {
            throw new DeliveryException(SystemLog2.clientFormat(5,3025));
        }

        // Equal instants are not before each other, so a moment exactly equal to the compare date
        // is not treated as past.
        if (date.before(compareDate))
        {
            return true;
        }
        return false;
    }

    // get the rules that depend on the given queue
    private static String[] getDependentRules(String queue)
    {
        // Scans every routing rule and collects the names of those whose delivery queue equals the
        // given name exactly. Returns null, not an empty array, when the list or the name is null
        // or nothing matches; getQueueDependencyMsg counts null as zero.
        RoutingRuleList rules = RoutingRuleStore.getList();
        if (rules == null || queue == null)
        {
            return null;
        }
        Vector v = new Vector();
        RoutingRule rule = null;
        for (Enumeration e = rules.elements(); e.hasMoreElements(); )
        {
            rule = (RoutingRule)e.nextElement();
            if (queue.equals(rule.getDeliveryQueue()))
            {
                v.addElement(rule.getName());
            }
        }
        if (v.size() == 0)
        {
            return null;
        }
        // The collected names are copied into a plain array sized to the match count, in the order
        // the rule list enumerated them.
        String[] arr = new String[v.size()];
        v.copyInto(arr);
        return arr;
    }
}
