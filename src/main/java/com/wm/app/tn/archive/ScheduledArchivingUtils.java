package com.wm.app.tn.archive;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.ArchiveOperations;
import com.wm.app.tn.delivery.DeliverySchedule;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/*
 * Helper class that provides methods for scheduling, updating, validating
 * and cancelling archive services in the scheduler.
 */
public class ScheduledArchivingUtils 
{
    public static final int OP_ADD		= 0;
    public static final int OP_UPDATE	= 1;
    public static final int OP_CANCEL	= 2;
    public static final int OP_SUSPEND	= 3;
    public static final int OP_RESUME	= 4;

    private static final String ARCHIVE_SVC = "wm.tn.archive:extendedArchive";
    /**
     * Maps each archive service name to its scheduler task id. It is filled by adds, by
     * alreadyInitialized and by cluster sync notifications, and entries are removed on cancel or
     * when the scheduler reports the id as invalid.
     */
    private static Hashtable<String,String> archvScheds = new Hashtable<String,String>();

  /**
   * This method validates the schedule supplied for a service and throws
   * and exception if any values are wrong
   * 
   * @param archSvc the archiving service to validate
   * @throws ScheduledArchivalException if any of the schedule values are
   * out of policy
   */
	
  public static void validateSchedule (
		  	ScheduledArchivalService archSvc )
  		throws ScheduledArchivalException 
  {
      String archSvcName = archSvc.getName();
      DeliverySchedule sched = archSvc.getSchedule();
      if (sched == null) {
	  throw new ScheduledArchivalException(
			  SystemLog2.clientFormat(0, 2213, archSvcName));
      }

      String type = sched.getType();
      if ((type == null) || (type.length() == 0)) {
	  throw new ScheduledArchivalException(
			  SystemLog2.clientFormat(0, 2214, archSvcName));
      }
      if (type.equals("repeat")) {
	  //	
	  // repeats must have a non-zero interval
	  // and the interval must be a positive value
          //

	  String interval = sched.getInterval();
	  if ((interval == null) || (interval.length() == 0)) {
	      throw new ScheduledArchivalException(
			      SystemLog2.clientFormat(0, 2220)); 
          }
	  int i_interval;
	  try {
	      i_interval = Integer.parseInt(interval);
	  } 
	  catch (NumberFormatException e) {
	      throw new ScheduledArchivalException(
			      SystemLog2.clientFormat(0, 2221)); 
	  }
	  if (i_interval < 1) {
	      throw new ScheduledArchivalException(
			      SystemLog2.clientFormat(0, 2222)); 
	  }
      } 
      else {
	  //
	  // make sure all the times and dates are right
	  //
	  String dt=null, dtmsg=null;
	  Date sched_date = null;
	  int facility=0;
	  SimpleDateFormat df = new SimpleDateFormat ("yyyy/MM/dd");
	  // Strict parsing rejects out-of-range values such as 2024/02/30 or 25:00:00, which a lenient
	  // format would roll over into a later date.
	  df.setLenient (false);
	  try {
	      dt = sched.getDate();
	      if ((dt != null) && (dt.length()>0)) { 
		      // dtmsg records which field is being parsed, so the catch block below can name the
		      // failing field in the error message.
		      dtmsg = "2225";
		      sched_date = df.parse (sched.getDate());
	      }
	      
	      dt = sched.getStartDate();
	      if ((dt != null) && (dt.length()>0)) { 
		      dtmsg = "2226";
		      sched_date = df.parse (dt); 
	      }
	      
	      dt = sched.getEndDate();
	      if ((dt != null) && (dt.length()>0)) { 
		      dtmsg = "2227";
		      sched_date = df.parse(dt);
	      }	
	  } 
	  catch (ParseException e) {
	      // dtmsg is always set before any parse, so it holds one of the message numbers above
	      // when a ParseException reaches here.
	      String msg = SystemLog2.clientFormat(
	    		  facility, Integer.parseInt(dtmsg));
	      throw new ScheduledArchivalException(
			      SystemLog2.clientFormat(0, 2223, msg)); 
	  }
	  String tm = null;
	  df = new SimpleDateFormat ("HH:mm:ss");
	  df.setLenient (false);
	  try {
	      tm = sched.getTime();
	      if ((tm != null) && (tm.length()>0)) { 
		      dtmsg = "2228";
		      sched_date = df.parse (tm);
	      }

	      tm = sched.getStartTime();
	      if ((tm != null) && (tm.length()>0)) { 
		      dtmsg = "2229";
		      sched_date = df.parse (tm); 
	      }
	      
	      tm = sched.getEndTime();
	      if ((tm != null) && (tm.length()>0)) { 
		      dtmsg = "2230";
		      sched_date = df.parse(tm);
	      }	
	  } 
	  catch (ParseException e) {
	      String msg = SystemLog2.clientFormat(
	    		  facility, Integer.parseInt(dtmsg));
	      throw new ScheduledArchivalException(
			      SystemLog2.clientFormat(0, 2224, msg)); 
	  }

	  //diff between curr_date and set date so that if date is behind we can barf
	  if (type.equals("once")) {
	      if ( before(sched.getDate(),sched.getTime(),null,null) ) {
		  throw new ScheduledArchivalException(
				  SystemLog2.clientFormat(0, 2231, archSvcName)); 
	      }
	  }

	  //if we have complex types then make determine the validity of start/end dates against the current time
	  if (type.equals("complex")) {
	      // An end time is only meaningful together with an end date, so a time without a date is
	      // rejected.
	      if (( sched.getEndDate() == null ) || (sched.getEndDate().length() == 0)) {
                  if ( sched.getEndTime() != null && ( sched.getEndTime().length() > 0 )){
		      throw new ScheduledArchivalException(
				      SystemLog2.clientFormat(0, 2232)); 
                  }
             }
             if (( sched.getEndDate() != null ) && (sched.getEndDate().length() > 0)) {
	         if (( sched.getEndTime() == null ) || (sched.getEndTime().length() == 0)) {
                         // An end date without an end time defaults to midnight, so the checks
                         // below compare a full date and time.
                         sched.setEndTime("00:00:00");
                  }
	     }
	     //check against the current time First
	     if (before(sched.getEndDate(), sched.getEndTime(), null, null) ) {
		  throw new ScheduledArchivalException(
				  SystemLog2.clientFormat(0, 2233)); 
	     }
	     //then check against the start date and time
	     if (before(sched.getEndDate(), 
	    		 sched.getEndTime(), 
	    		 sched.getStartDate(), 
	    		 sched.getStartTime())) {
		  throw new ScheduledArchivalException(
				  SystemLog2.clientFormat(0, 2234));
	      }
	  }
      }
  }

  /**
   * This method takes an archiving service object and performs the requested
   * operation for it in the scheduler with the specified schedule.
   * 
   * @param archSvc the service to schedule for execution
   * @param op the operation to perform -- either scheduling, updating, suspending
   * canceling or resuming the schedule
   * @throws Exception default exception thrown by the server scheduling layer
   */

  public static void scheduleArchivalSvc(ScheduledArchivalService archSvc, int op) throws Exception {
      if (archSvc == null) {
	  return;
      }
      String archName = archSvc.getName();
      DeliverySchedule schedule = archSvc.getSchedule();
      if (schedule == null) {
	  return;		            // nothing to schedule...
      }
		
      //
      // set up some things the scheduler engine requires and 
      // which are independent of the particular schedule.
      //

      IData inputs = IDataFactory.create();
      ValuesEmulator.put (inputs, "archSvcName", archName);
      ValuesEmulator.put (inputs, "initiator", "scheduledArchiveService");
      ValuesEmulator.put (inputs, "operation", archSvc.getActionType());
      ValuesEmulator.put (inputs, "deletionType", archSvc.getDeletionType());
      ValuesEmulator.put (inputs, "docTypeId", archSvc.getDocTypeID());
      ValuesEmulator.put (inputs, "senderId", archSvc.getSenderID());
      ValuesEmulator.put (inputs, "receiverId", archSvc.getReceiverID());
      ValuesEmulator.put (inputs, "systemStatus", archSvc.getProcessingStatus());
      ValuesEmulator.put (inputs, "userStatus", archSvc.getUserStatus());
      ValuesEmulator.put (inputs, "options", archSvc.getOptions());
      ValuesEmulator.put (inputs, "maxRows", archSvc.getMaxRows());
      ValuesEmulator.put (inputs, "afterDays", Float.valueOf(archSvc.getAfterDays()));
      ValuesEmulator.put (inputs, "batchSize", archSvc.getBatchSize());
      ValuesEmulator.put (inputs, "backOffTime", archSvc.getBackOffTime());
      ValuesEmulator.put (inputs, "deletemaxtsPro", archSvc.getDeletemaxtsPro());
      ValuesEmulator.put (inputs, "deletemaxtsAch", archSvc.getDeletemaxtsArchival());

      // Store the inputs in the delivery schedule
      schedule.setInputs(inputs);


      // The pipeline is built from the schedule, so it already carries the inputs set just above.
      IData schedPipe = schedule.getIData();	// create the input pipeline to addTask
      IDataCursor cur = schedPipe.getCursor();	// get a cursor on the input pipe
      cur.insertAfter ("description", 		// add ALL other the extra fields needed by scheduler.
			archSvc.getDescription());
      cur.insertAfter ("persistJob", "false");
      cur.insertAfter ("runInCluster", "true");
      cur.insertAfter ("runAsUser", "Administrator");
      cur.insertAfter ("lateness", "0");
      cur.insertAfter ("latenessAction", "0");
      // Any service value already in the pipeline is replaced, so the scheduled task always runs
      // the archive service.
      if (cur.first ("service")) {
	  cur.setValue (ARCHIVE_SVC);
      } else {
	  cur.insertAfter ("service", ARCHIVE_SVC);
      }

      //
      // Get the jobID for this existing schedule if there is one.  If there
      // is a job id then we know that it has already been added to the scheduler.
      //

      String id = null;
      // Work on a copy so that op keeps the caller's request while the effective operation may be
      // switched to OP_ADD below.
      int opLocal = op;
      if (opLocal != OP_ADD) {
	  id = archvScheds.get(archName);
	  if (id != null) {
	      // Update, suspend, resume and cancel target the existing task through its taskID in the
	      // pipeline.
	      cur.insertAfter ("taskID", id);
	  }	
	  switch (opLocal) {
	  case OP_UPDATE:
	  case OP_RESUME:
	      // Update or resume with no recorded task falls back to adding a new task.
	      if (id == null) {
		  // no job id so just add it because there wasn't a schedule
		  opLocal = OP_ADD;
	      } 
	      else if (idNoLongerValid(id)) {
		  // previous task id is no longer valid in the scheduler so re-add it
		  archvScheds.remove(archName);
		  if (cur.first ("taskID")) cur.delete();
		  opLocal = OP_ADD;
	      }
	      break;
	  case OP_CANCEL:
	  case OP_SUSPEND:
	  default:
	      if (id == null) {
		  // no saved job id so there is no point in running the command.
		  return;
	      }
	      if (idNoLongerValid(id)) {
		  // this task is not currently running
		  archvScheds.remove(archName);
		  return;
	      }
	      // A one-time or complex schedule whose time has passed will never run again, so
	      // cancelling or suspending it would do nothing.
	      if (timeHasPassed(schedule)) {
		  // the schedule will never run again so there is nothing to do
		  return;
	      }
	      break;
	  }
      }

      //
      // perform the requested operation in the scheduler
      //

      String type = schedule.getType();
      String svc = null;
      final String FOLDER = "pub.scheduler";
		
      try {
	  switch (opLocal) {
	  case OP_ADD:
			
	      if (type.equals("repeat")) {
		  svc = "addRepeatingTask"; 
	      } else if (type.equals("complex")) {
		  svc = "addComplexTask"; 
	      } else {
		  svc = "addOneTimeTask";  
	      }
	      //
	      // make the invocation and generate log message when complete
	      //
	      Service.doInvoke(FOLDER, svc, schedPipe);
	      SystemLog2.log(6, 0, 2237, archName);
	      break;
	  case OP_UPDATE:
	      //
	      // the svc, method, type and initiator are already known
	      //
	      IData taskPipe = IDataFactory.create();
	      IDataCursor taskCur = taskPipe.getCursor();
	      taskCur.insertAfter ("taskID", id);

	      //
	      // get info on the existing task with this id
	      //
	      Service.doInvoke(FOLDER, "getTaskInfo", taskPipe);
	      String priorType = null;
	      if (taskCur.first ("type")) {
		  priorType = (String) taskCur.getValue();
	      }
	      // A task of the same schedule type can be updated in place. A different type needs a
	      // different scheduler service, so the task is cancelled and then added again.
	      if (type.equals(priorType)) {
		  //
		  // the new and the existing schedule are the same 
		  // type of schedule so just update the current entry
		  //
		  if (type.equals("repeat")) {
		      svc = "updateRepeatingTask"; 
		  } else if (type.equals("complex")) {
		      svc = "updateComplexTask"; 
		  } else {
		      svc = "updateOneTimeTask";  
		  }
		  Service.doInvoke(FOLDER, svc, schedPipe);
		  SystemLog2.log(6, 0, 2241, archName);
	      } 
	      else {
		  //
		  // the new and the existing schedule are different 
		  // type of schedule so cancel the old and add the new
		  //
		  scheduleArchivalSvc(archSvc, OP_CANCEL);
		  scheduleArchivalSvc(archSvc, OP_ADD);
	      }
	      break;
	  case OP_CANCEL:
	      svc = "cancelTask";
	      Service.doInvoke(FOLDER, svc, schedPipe);
	      SystemLog2.log(6, 0, 2238, archName);
	      break;
	  case OP_SUSPEND:
	      svc = "suspendTask";
	      Service.doInvoke(FOLDER, svc, schedPipe);
	      SystemLog2.log(6, 0, 2239, archName);
	      break;
	  case OP_RESUME:
	      svc = "resumeTask";
	      Service.doInvoke(FOLDER, svc, schedPipe);
	      SystemLog2.log(6, 0, 2240, archName);
	      break;
	  default:
	      throw new IllegalArgumentException ("op = "+opLocal);
	  }
		    
	  //
	  // update the table with the id of the task that
	  // we just added or cancelled
	  //

	  String job_id = null;
	  // The id is read back from the pipeline after the invoke. For anything other than an add, it
	  // is the taskID inserted above.
	  if (cur.first ("taskID")) {
	      job_id = (String)cur.getValue();
	  }
	  if (job_id != null) {
	      // The table update and the cluster notification are done together under the table lock,
	      // so that other threads see them as one change.
	      synchronized (archvScheds) {
		  // Only cancel and add change the table. Update, suspend and resume keep the existing id.
		  if (opLocal == OP_CANCEL) {
		      archvScheds.remove(archName);
		      IData data = IDataFactory.create(1);
		      ValuesEmulator.put(data, "schedRemove", archName);
		      ClusterSyncUtil.notifyChange(20, data);
		  } else if (opLocal == OP_ADD) {
		      archvScheds.put(archName, job_id);
		      IData data = IDataFactory.create(1);
		      ValuesEmulator.put(data, "schedAdd", 
		    		  new String[] {archName, job_id});
		      ClusterSyncUtil.notifyChange(20, data);
		  }
	      }
	  } 
	  else {
	      // No task id came back, so the table is left unchanged and the fact is logged.
	      SystemLog2.logInfo(5, 3011, archName);
	  }
      } 
      finally {
	  cur.destroy();
      }
  }
	
  /**
   * The scheduled job (wm.tn.archive:extendedArchive): archives or deletes the documents older
   * than afterDays days, with the criteria, options and limits that scheduleArchivalSvc put into
   * the task's inputs. Returns the number of documents handled as "count".
   */
  public static IData extendedArchive(IData pipe) throws Exception {
      Object o = ValuesEmulator.get(pipe, "options");
      IData options = o instanceof IDataCodable ? ((IDataCodable) o).getIData() : (IData) o;
      Object days = ValuesEmulator.get(pipe, "afterDays");
      float afterDays = days == null ? 0f : Float.parseFloat(days.toString());
      Timestamp thresh = new Timestamp(System.currentTimeMillis() - (long) (afterDays * 86400000d));
      String op = ScheduledArchivalService.ACTION_DELETE.equalsIgnoreCase(ValuesEmulator.getString(pipe, "operation"))
          ? ArchiveOperations.OP_DELETE : ArchiveOperations.OP_ARCHIVE;
      int count = ArchiveOperations.process(op, thresh,
          ValuesEmulator.getString(pipe, "docTypeId"), ValuesEmulator.getString(pipe, "senderId"),
          ValuesEmulator.getString(pipe, "receiverId"), ValuesEmulator.getString(pipe, "systemStatus"),
          ValuesEmulator.getString(pipe, "userStatus"), options, ValuesEmulator.getString(pipe, "archSvcName"),
          ValuesEmulator.getInt(pipe, "backOffTime", -1), ValuesEmulator.getInt(pipe, "maxRows", -1),
          ValuesEmulator.getInt(pipe, "batchSize", -1), ValuesEmulator.getString(pipe, "deletionType"),
          (Timestamp) ValuesEmulator.get(pipe, "deletemaxtsPro"), (Timestamp) ValuesEmulator.get(pipe, "deletemaxtsAch"));
      return IDataFactory.create(new Object[][] {{"count", Integer.toString(count)}});
  }

  /**
   * Update scheduler table using sync notifications from cluster.
   * @param input input data for sync
   */
  public static void updateArchiveSched(IData input) {
    String[] add = 
    	(String[])ValuesEmulator.get(input, "schedAdd");
    String remove = 
    	ValuesEmulator.getString(input, "schedRemove");
    // schedAdd is expected as a pair of archive service name and task id. Any other length is
    // ignored.
    if (add != null && add.length == 2) {
		archvScheds.put(add[0], add[1]);
    }
    if (remove != null) {
		archvScheds.remove(remove);
	}
  }
  
  /**
   * This method returns true if the supplied queue is scheduled for archival.
   * @param qName queue name to check
   */
  public static boolean scheduled(String qName) {
	if (qName == null) {
		return false;
	}
  	// The table is keyed by archive service name. A name is present only while a task id is
  	// recorded for it.
  	return archvScheds.containsKey(qName);
  }

  /**
   * This method asks the scheduler whether the given task id is no longer valid.
   * 
   * @param id the scheduler task id to check
   * @return true if the scheduler reports the task id as not valid
   */
  private static boolean idNoLongerValid (String id) throws Exception 
  {
      IData d = IDataFactory.create();
      IDataCursor cur = d.getCursor();
      cur.insertAfter ("oid", id);
      Service.doInvoke("wm.server.schedule", "getUserTask", d);
      // A task counts as invalid only when the scheduler explicitly returns validOid "false". A
      // missing flag counts as still valid.
      if (cur.first( "validOid" ) && "false".equals( (String) cur.getValue())) {
	  return true;		// task id is no longer valid
      }
      return false;
  }

  /**
   * This method determines whether the first date and time parameters precede the compare
   * date and time parameters (or the current time if both compare values are null).
   * 
   * @param dt the date to check
   * @param tm the time to check
   * @param compareDt the date to compare to
   * @param compareTm the time to compare to
   * @return Whether dt and tm precede compareDt and compareTm
   */

  public static boolean before
  (String dt, String tm, String compareDt, String compareTm)
  	throws ScheduledArchivalException
  {
      // An empty date never counts as earlier, so schedules without an end date are never treated
      // as expired.
      if (( dt == null ) || (dt.length() == 0)) {
	  return false;
      }
      String pattern = null, dtStr = null;
      if (( tm == null ) || (tm.length() == 0)) {
	  dtStr = dt;
	  pattern = "yyyy/MM/dd";
      } 
      else {
	  // Date and time are joined without a separator. For example, 2024/01/31 and 10:00:00 give
	  // "2024/01/3110:00:00", which matches "yyyy/MM/ddHH:mm:ss".
	  dtStr = dt + tm;
	  pattern = "yyyy/MM/ddHH:mm:ss";
      }
	
      String patternC = null, dtStrC = null;
      if (( compareTm == null ) || (compareTm.length() == 0)) {
	  dtStrC = compareDt;
	  patternC = "yyyy/MM/dd";
      } 
      else {
	  dtStrC = compareDt + compareTm;
	  patternC = "yyyy/MM/ddHH:mm:ss";
      }
	
      Date compareDate = null;
      // Only when both compare values are null is the current time used. A compare date without a
      // time is parsed as midnight of that date.
      if ( compareDt == null &&  compareTm == null) {
	  compareDate = new Date();
      } 
      else if (( compareDt == null ) || (compareDt.length() == 0)) {
	  // without a compare date there is nothing to compare against
	  return false;
      }
      else {
	  try {
	      // These formats use the default lenient parsing, unlike the strict formats in
	      // validateSchedule.
	      SimpleDateFormat df = new SimpleDateFormat (patternC);
	      compareDate = df.parse (dtStrC);
	  } 
	  catch (ParseException e) {
	      throw new ScheduledArchivalException(
			      SystemLog2.clientFormat(0, 2235));
	  }
      }
	
      Date date = null;
      try {
	  SimpleDateFormat df = new SimpleDateFormat (pattern);
	  date = df.parse (dtStr);
      } 
      catch (ParseException e) {
	  throw new ScheduledArchivalException(
			  SystemLog2.clientFormat(0, 2236));
      }
	
      // Equal instants do not count as earlier.
      if (date.before (compareDate)) {
	  return true;
      }
      return false;	
  }

  /**
   * This method determines whether the scheduling time has already passed.
   * This can be used for one time tasks (of course) and complex tasks.  Repeat
   * schedules have no end points so 'time has passed' should always be false.
   * 
   * @param sched the schedule to check
   * @return true only if the schedule should not be added (nor run) because it
   * will never run.
   * @throws ScheduledArchivalException if there are any errors with the schedule
   */
  public static boolean timeHasPassed (DeliverySchedule sched) 
  throws ScheduledArchivalException
  {
      //
      // handle the cases that can return true
      //
      String type = sched.getType();
      // A one-time schedule has no date range, so only its single run time is checked.
      if (type.equals("once")) {
	  if ( before(sched.getDate(), sched.getTime(), null, null) ) {
	      //
	      // a one-time scheduled arch service is past due
	      //
	      return true;
	  }
      }
      // A complex schedule is over once its end point has passed. Its start point is not checked
      // here.
      if (type.equals("complex")) {
	  if (before(sched.getEndDate(), sched.getEndTime(), null, null) ) {
	      //
	      // the end time on a complex schedule is before
	      // the current time/date so it will never run
	      //
	      return true;
	  }
      }
      return false;
  }
	
  /**
   * This method looks through the scheduler tasks for a previously scheduled
   * archiving service, records its scheduler task id for fast future lookups
   * and returns whether one was found.
   */
  public static boolean alreadyInitialized() {
    IData data = null;
    try {
		data = Service.doInvoke("pub.scheduler", "getTaskIDs", IDataFactory.create());
    }catch (Exception e){
      	e.printStackTrace();
		return false;
	}
    String[] ids = 
    	(String[])ValuesEmulator.get(data, "taskIDs");
    boolean foundArchSchSvcs = false;
    if (ids != null) {
		IData in = IDataFactory.create();
		IDataCursor cur = in.getCursor();
		// One input pipeline is reused for every id, and only the taskID value is replaced on each
		// pass.
		cur.insertAfter("taskID",  null);
		for (int i=0; i < ids.length; i++) {
			cur.first("taskID");
			cur.setValue(ids[i]);
			IData out;
			try {
	  			// A failing lookup is taken to mean the task id is gone, so the loop moves on to
	  			// the next id.
	  			out = Service.doInvoke("pub.scheduler", "getTaskInfo", in);
			}catch (Exception e) {
				// the task id is no longer valid
				continue;
			}
			String svc = 
				ValuesEmulator.getString(out, "service");
			IDataCursor outCur = out.getCursor();
			IData inputs = null;
			String initiator = null;
			if (outCur.first ("inputs")) {
				inputs = (IData) outCur.getValue();
			}

			if (inputs != null) {
				//
				// get the initiator
				//
				IDataCursor inputsCur = inputs.getCursor();
				if ( inputsCur.first("initiator") ) {
					initiator = (String) inputsCur.getValue();
				}
				inputsCur.destroy();
			}

			ValuesEmulator.getString(out, "initiator");

			// A task is taken as a scheduled archive only if it runs the archive service and was
			// started by scheduleArchivalSvc, which sets this initiator.
			if ((ARCHIVE_SVC.equals(svc)) && 
			    ("scheduledArchiveService".equals (initiator))) {
				//
				// this is a svc that was scheduled for archiving execution
				//
				String archvName = 
					ValuesEmulator.getString(inputs, "archSvcName");
				archvScheds.put(archvName, ids[i]);
				foundArchSchSvcs = true;
			}
				
			outCur.destroy();
		}
		cur.destroy();
		return foundArchSchSvcs;
    }
	return foundArchSchSvcs;
  }
}
