/*
 * Schedules invitation tasks and invitation-expiry tasks through the pub.scheduler services, sends
 * invitation emails through pub.client:smtp, and on approval copies a mapped partner profile into
 * the stored one. Scheduling builds a scheduler pipeline from the invitation's schedule, looks up
 * any existing task ID in two static maps from invitation ID to task ID, and then passes the
 * chosen operation to scheduleTask. scheduleTask updates the maps and notifies the cluster; on a
 * cache miss the maps are refilled by scanning every scheduler task. The mailing methods set
 * partner substatus and write activity-log entries. upgradeMappedAssets turns mapping output into
 * a Profile, validates it and then calls the profile, TPA and extended-field stores in a fixed
 * order, using a thread-local list to undo delivery-service registrations when validation fails.
 */
package com.wm.app.tn.onboarding;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.db.EventOperations;
import com.wm.app.tn.db.OnboardingOps;
import com.wm.app.tn.db.ProfileOps;
import com.wm.app.tn.db.ProfileUserOps;
import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.ServiceMgr;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.PortalUtils;
import com.wm.app.tn.profile.Address;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ValidationWrapper;
import com.wm.app.tn.profile.Validator;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Base64;
import com.wm.util.Values;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides an interface for the scheduling API necessary to
 * ensure that one-time invitations are sent, and
 * that repeating reminders continue to be sent.
 */
public class InviteUtils {


  /**
   * The flag to add/schedule something new
   */
  public static final int OP_ADD       = 0;

  /**
   * The flag to update something already in progress
   */
  public static final int OP_UPDATE    = 1;

  /**
   * The flag to kill something already in progress
   */
  public static final int OP_CANCEL    = 2;

  /**
   * The flag to temporarily stop something
   */
  public static final int OP_SUSPEND   = 3;

  /**
   * The flag to resume something previously in a suspended state
   */
  public static final int OP_RESUME    = 4;

  /**
   * The minimum length of the web service protocol and web service
   */
  public static final int WS_NAME_MIN_LEN = 13;





  /**
   * Service that invitation tasks run. fillInviteSchedsCache and alreadyInitialized also use it to
   * recognise invitation tasks among all scheduler tasks.
   */
  private static final String INVITE_SVC =
                                "wm.tn.portal.onboarding.invite:sendInvites";
  /**
   * Service that expiry tasks run. fillInviteSchedsCache uses it to recognise expiry tasks and
   * files them under the suffixed key in the run-once map.
   */
  private static final String EXPIRE_INVITE_SVC =
                                "wm.tn.portal.onboarding.invite:expireInvitation";
  /**
   * Suffix appended to an invitation's ID and name to key its expiry task. For example, an ID
   * "inv42" becomes "inv42_ExpiryTask" in the run-once map, so the expiry task never collides with
   * the invitation's own run-once task.
   */
  private static final String Expiry_Identifier = "_ExpiryTask";
  /**
   * Maps an invitation ID to the scheduler task ID of its one-time task, and a suffixed ID to its
   * expiry task. Hashtable makes each get and put synchronized on its own. scheduleTask also locks
   * the map so that a change and its cluster notice go out together. updateInviteSchedule writes
   * only this map.
   */
  private static Hashtable<String, String> inviteRunOnceScheds = new Hashtable<String, String>();
  /**
   * Maps an invitation ID to the scheduler task ID of its complex (reminder) task. It is filled by
   * scheduleTask on add and by fillInviteSchedsCache, and emptied by cancel and by the stale-ID
   * checks.
   */
  private static Hashtable<String, String> inviteReminderScheds = new Hashtable<String, String>();
  /**
   * Per-thread list of delivery service names that getProfilefromIData registered itself.
   * upgradeMappedAssets must set a fresh list before mapping, because registration adds to the
   * list without a null check. removeDeliveryService unregisters only names found here, so
   * services registered earlier by other code are left alone.
   */
  private static ThreadLocal<List<String>> mappedDeliveryServices = new ThreadLocal<List<String>>();



  /**
   * Tests a schedule for valid input
   * @param invite the invitation with a schedule to be
   *               validated
   */
  public static void validateSchedule(Invite invite) throws OnboardingException {


    String inviteName = invite.getInviteName();
    InviteSchedule sched = invite.getScheduleData();
    // A missing schedule is rejected first, because every later check reads fields from it.
    if (sched == null) {
      throw new OnboardingException(
	     SystemLog2.clientFormat(0, 2213, inviteName));
    }


    // An empty type is rejected. A "repeat" schedule only has its interval checked and returns
    // early, so its date and time fields are never parsed.
    String type = sched.getType();
    if (type == null || type.length() == 0) {
      throw new OnboardingException(
      SystemLog2.clientFormat(0, 2214, inviteName));
    }
    else if ( type.equals("repeat")) {
      String interval = sched.getInterval();
      // The interval must be a non-empty whole number of at least 1. For example, "5m" fails the
      // parse and "0" fails the range check, each with its own client message.
      if (interval == null || interval.length() == 0) {
	throw new OnboardingException(
         SystemLog2.clientFormat(0, 2220));
      }
      int i_interval;
      try  {
	i_interval = Integer.parseInt(interval);
      } catch (NumberFormatException e) {
	throw new OnboardingException(
	SystemLog2.clientFormat(0, 2221));
      }
      if (i_interval < 1) {
	throw new OnboardingException(
	SystemLog2.clientFormat(0, 2222));
      }
      return;
    }


    // dtmsg holds the message number of the field being parsed, so the catch block can name the
    // field that failed. sched_date is only a parse target and ends up holding whichever value was
    // parsed last.
    String dt =null;
    String dtmsg =null;
    Date sched_date = null;
    int facility = 0;
    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
    // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them into the
    // next year.
    df.setLenient(false);
    try  {

      dt = sched.getDate();
      // The date, start date and end date are each parsed only when present. dtmsg is assigned
      // before each parse, so when the catch block runs it always holds a number.
      if (dt != null && dt.length() > 0) {

	dtmsg = "2225";
	sched_date = df.parse(sched.getDate());
      }
      dt = sched.getStartDate();
      if (dt != null && dt.length() > 0) {

	dtmsg = "2226";
	sched_date = df.parse(dt);
      }
      dt = sched.getEndDate();
      if (dt != null && dt.length() > 0) {

	dtmsg = "2227";
	sched_date = df.parse(dt);
      }
    } catch (ParseException e) {

      // The field's own message is formatted first and then embedded in the general date error, so
      // the error reads as one message that names the field.
      String msg = SystemLog2.clientFormat(facility, Integer.parseInt(dtmsg));
      throw new OnboardingException(
	    SystemLog2.clientFormat(0, 2223, msg));
    }

    String tm = null;
    df = new SimpleDateFormat("HH:mm:ss");
    // The time fields get the same strict treatment with HH:mm:ss, so a value such as minute 60 is
    // rejected rather than carried into the next hour.
    df.setLenient(false);
    try  {

      tm =sched.getTime();
      if (tm != null && tm.length() > 0) {

	dtmsg = "2228";
	sched_date = df.parse(tm);
      }
      tm = sched.getStartTime();
      if (tm != null && tm.length() > 0) {

	dtmsg = "2229";
	sched_date = df.parse(tm);
      }
      tm = sched.getEndTime();
      if (tm != null && tm.length() > 0) {

	dtmsg = "2230";
	sched_date = df.parse(tm);
      }
    } catch (ParseException e) {

      // As with dates, dtmsg picks the message for the failing time field, which is then wrapped
      // in the general time error.
      String msg = SystemLog2.clientFormat(facility, Integer.parseInt(dtmsg));
      throw new OnboardingException(
      SystemLog2.clientFormat(0, 2224, msg));
    }



    if (type.equals("once")) {

      // A one-time schedule must not lie in the past. With null compare arguments, before()
      // compares against the current time, and an empty date makes it return false, so the check
      // passes.
      if (before(sched.getDate(), sched.getTime(), null, null)) {
	throw new OnboardingException(
	SystemLog2.clientFormat(0, 2231, inviteName));
      }
    }
    if (type.equals("complex")) {

      // An end time without an end date is rejected. An end date without an end time is given
      // midnight, which changes the invitation's own schedule object.
      if (sched.getEndDate() == null || sched.getEndDate().length() == 0) {
	if (sched.getEndTime() != null && sched.getEndTime().length() > 0) {
	  throw new OnboardingException(
	  SystemLog2.clientFormat(0, 2232));
	}
      }
      else if (sched.getEndTime() == null || sched.getEndTime().length() == 0) {
	sched.setEndTime("00:00:00");
      }

      // The end must not already be past. The end date and time are parsed together as one
      // instant, so the end time given above matters here.
      if (before(sched.getEndDate(), sched.getEndTime(), null, null)) {
	throw new OnboardingException(
	SystemLog2.clientFormat(0, 2233));
      }

      // The end must not come before the start. before() returns false when the start date is
      // empty, so a schedule without a start always passes this check.
      if (before(sched.getEndDate(), sched.getEndTime(), sched.getStartDate(), sched.getStartTime()) ) {
	throw new OnboardingException(
	SystemLog2.clientFormat(0, 2234));
      }
    }
  }


  /**
   * Keeps the one-time expiry task of a run-once invitation in step with operation op; it returns
   * at once for other invitations. isRunOnce is unboxed, so it must not be null. The expiry task
   * fires at the invitation schedule's end date and time and is tracked in the run-once map under
   * the suffixed ID. For operations other than add, the cached task ID is put into the pipeline.
   * An update or resume with no known task turns into an add, so the expiry still gets scheduled.
   */
  public static void scheduleInvitationExpiry(Invite invite, int op, Boolean isRunOnce) throws Exception {
    if (!isRunOnce) {
      return;
    }



    // Support One Time Schedule, which will be an expiry date
    String expiryInviteID = invite.getInviteId() + Expiry_Identifier;
    String expiryInviteName = invite.getInviteName() + Expiry_Identifier;
    IData expirySchedPipe = getPreparedExpirySchedule(invite);

    String id_Exp = null;
    int op_local = op;

    if (op_local != OP_ADD) {
      // getScheduleIDFromCache refills the whole cache from the scheduler when the key is missing,
      // so a task created earlier is still found after a restart.
      id_Exp = getScheduleIDFromCache(expiryInviteID, true);

      if(id_Exp != null){
        updateIData(expirySchedPipe, new Object [][] {{ "taskID", id_Exp }});
      }

      // Update and resume act on an existing task. Without one, switching to add makes sure an
      // expiry task exists afterwards.
      if (op_local == OP_UPDATE || op_local == OP_RESUME) {
        if (id_Exp == null) {
          op_local = OP_ADD;
        }

        // Drop the cached ID if the scheduler no longer knows it
        removeInvalidIdFromCache(expiryInviteID, true);
      }
    }

    // An add is skipped when the run-once map already holds an expiry task for this invitation,
    // which stops a second expiry task from being created. Every other operation is passed on to
    // scheduleTask.
    if (!(op_local == OP_ADD && scheduled(expiryInviteID, true))) {
      scheduleTask(invite, op_local, true, expirySchedPipe, id_Exp, expiryInviteID, expiryInviteName, "once");
    } // if expiry cache has key
  }


  /**
   * Applies operation op to the invitation's main scheduler task and then to its expiry task. The
   * schedule type is forced to "once" or "complex" from isRunOnce, the pipeline is built, and the
   * cached task ID is looked up for every operation. The ID is attached for every operation except
   * add. Update, suspend and resume first drop a cached ID the scheduler reports as invalid. They
   * then return early when the invitation is unsent, has a schedule, and either has no task or its
   * time has passed. A cancel with no cached ID skips the scheduler.
   */
  public static void scheduleInvitations(Invite invite, int op, boolean isRunOnce) throws Exception {
    if (invite == null) {
      return;
    }

    // Early exit conditions
    boolean isInvitaionSent = invite.getIsInvitationSent(); // inviteSent
    // Records whether the invitation came without a schedule, because a placeholder replaces the
    // null below and the early-exit test must still tell the two cases apart.
    boolean scheduleNull = false;

    String inviteName = invite.getInviteName();

    String inviteID = invite.getInviteId();

    InviteSchedule schedule = invite.getScheduleData();
    // The placeholder exists only here. getPreparedInvitationSchedule makes its own placeholder,
    // so nothing is stored back on the invitation.
    if (schedule == null) {
      schedule = new InviteSchedule();
      scheduleNull = true;
    }

    // A run-once invitation uses a one-time schedule, otherwise a complex one
    if (isRunOnce) {
      // A one-time task reads the date and time fields, so the start date and start time are
      // copied into them. For example, a start of D at 09:00:00 becomes a one-time run at D
      // 09:00:00.
      schedule.setType("once");
      schedule.setDate(schedule.getStartDate());
      schedule.setTime(schedule.getStartTime());
    } else {
      schedule.setType("complex");
    }



    String type = schedule.getType();

    // The prepared pipeline carries the schedule, inputs identifying the invitation, and the
    // scheduler settings. scheduleTask sends it unchanged apart from the task ID added below.
    IData schedPipe = getPreparedInvitationSchedule(invite, isRunOnce);


    String id = null;
    int op_local = op;

    // The lookup runs for every operation, add included. A miss triggers a full scan of scheduler
    // tasks before the second try.
    id = getScheduleIDFromCache(inviteID, isRunOnce);

    if (id != null && op_local != OP_ADD) {
      // Only operations on an existing task carry its ID. An add leaves taskID out, so the
      // scheduler creates a new task.
      updateIData(schedPipe, new Object [][] {{ "taskID", id }});
    }


    if ((op_local != OP_ADD && op_local != OP_CANCEL)) {
      if (id != null) {
        // A stale entry is removed from the map, but the local id keeps its value, so the
        // early-exit test and scheduleTask still see it.
        removeInvalidIdFromCache(inviteID, isRunOnce);
      }

      if (!isInvitaionSent && scheduleNull == false && (id == null || timeHasPassed(schedule))) { // Unsent invitation with a schedule that is unknown or already past: do nothing
        return;
      }
    }

    if (id != null || op != OP_CANCEL) { // Nothing to cancel if the job wasn't found in the cache
      scheduleTask(invite, op, isRunOnce, schedPipe, id, inviteID, inviteName, type);
    }

    // The expiry task follows the same operation after the main task. It is a no-op for reminder
    // invitations, because scheduleInvitationExpiry returns unless isRunOnce is true.
    scheduleInvitationExpiry(invite, op_local, isRunOnce);

  }



  /**
   * Removes the map entry for inviteID only when the scheduler explicitly answers that its task ID
   * is invalid. Any other answer keeps the entry. The ID is fetched through
   * getScheduleIDFromCache, so a missing key may first cause a cache refill.
   */
  private static void removeInvalidIdFromCache(String inviteID, Boolean isRunOnce) throws Exception {
    String id = getScheduleIDFromCache(inviteID, isRunOnce);

    if(idNoLongerValid(id)) {
      if (isRunOnce) {
        inviteRunOnceScheds.remove(inviteID);
      } else {
        inviteReminderScheds.remove(inviteID);
      }
    }

    return;
  }


  /**
   * Chooses the run-once or the reminder map by flag and returns the cached task ID, or null. On a
   * miss it rebuilds both maps from the scheduler and tries once more. A key that no scheduler
   * task matches therefore costs a full task scan on every lookup.
   */
  private static String getScheduleIDFromCache(String id, Boolean isRunOnce) {
    String id_Exp = null;

    Hashtable<String, String> cache = null;

    if(isRunOnce) {
      cache = inviteRunOnceScheds;
    } else {
      cache = inviteReminderScheds;
    }


    id_Exp = cache.get(id);
    if(id_Exp == null) {
      // fillInviteSchedsCache only adds entries, so a refill cannot lose IDs that are already
      // cached.
      fillInviteSchedsCache(); // If we cannot find the key in the cache, then it must not have been filled
      id_Exp = cache.get(id);
    }

    return id_Exp;
  }


  /**
   * Builds the scheduler pipeline for an invitation's expiry task: a one-time run of the expiry
   * service at the invitation schedule's end date and time. The inputs carry the invitation ID and
   * name, an expiry initiator and isRunOnce "true". These are the values the expiry service
   * receives when the task fires.
   */
  private static IData getPreparedExpirySchedule(Invite invite) {
    String inviteName = invite.getInviteName();
    String inviteID = invite.getInviteId();

    InviteSchedule schedule = invite.getScheduleData();
    if (schedule == null) {
      // Without a schedule, the end date and end time come from an empty placeholder, so the task
      // is built from whatever its getters return.
      schedule = new InviteSchedule();
    }

    // A separate schedule object is used so that setting type "once" and the date here leaves the
    // invitation's own schedule unchanged.
    InviteSchedule expirySchedule = new InviteSchedule();
    IData inputsExpiry = createIData(new Object [][] {
                                                    {"inviteID", inviteID }          ,
                                                    {"inviteName", inviteName }      ,
                                                    {"initiator", "scheduledInvitationExpiryService" }   ,
                                                    {"isRunOnce", "true" }
                                                    });
    expirySchedule.setInputs(inputsExpiry);
    expirySchedule.setType("once");
    expirySchedule.setDate(schedule.getEndDate());
    expirySchedule.setTime(schedule.getEndTime());

    IData expirySchedPipe = expirySchedule.getIData();


    // These scheduler settings match the ones on the invitation task: not persisted, run in the
    // cluster as Administrator, and lateness values of 0. Only the service differs.
    updateIData(expirySchedPipe, new Object [][] {                 { "description", invite.getDescription() }    ,
                                                                   { "persistJob", "false" }                     ,
                                                                   { "runInCluster", "true" }                    ,
                                                                   { "runAsUser", "Administrator" }              ,
                                                                   { "lateness", "0" }                           ,
                                                                   { "latenessAction", "0" }                     ,
                                                                   { "service", EXPIRE_INVITE_SVC}    });
    return expirySchedPipe;
  }

  /**
   * Builds the scheduler pipeline for the invitation task itself, which runs the invitation
   * service with inputs identifying the invitation. When the invitation has a schedule, that
   * object is changed in place: its type is forced from isRunOnce, and for run-once the start date
   * and time are copied into the one-time fields.
   */
  private static IData getPreparedInvitationSchedule(Invite invite, boolean isRunOnce) {
    String inviteName = invite.getInviteName();
    String inviteID = invite.getInviteId();

    InviteSchedule schedule = invite.getScheduleData();
    if (schedule == null) {
      schedule = new InviteSchedule();
    }

    if (isRunOnce) {
      schedule.setType("once");
      schedule.setDate(schedule.getStartDate());
      schedule.setTime(schedule.getStartTime());
    } else {
      schedule.setType("complex");
    }

    // isRunOnce is passed as the text "true" or "false". The initiator value
    // "scheduledInviteService" is what alreadyInitialized looks for when it recognises invitation
    // tasks.
    IData inputs = createIData(new Object[][] {
                                          {"inviteID", inviteID }          ,
                                          {"inviteName", inviteName }      ,
                                          {"initiator", "scheduledInviteService" }  ,
                                          {"isRunOnce", Boolean.toString(isRunOnce)  }
                                         });
    schedule.setInputs(inputs);

    IData schedPipe = schedule.getIData();

    // The settings are written as top-level keys of the pipeline returned by getIData, and
    // scheduleTask later adds taskID to the same pipeline.
    updateIData(schedPipe, new Object [][] { { "description", invite.getDescription() }   ,
                                             { "persistJob", "false" }                     ,
                                             { "runInCluster", "true" }                    ,
                                             { "runAsUser", "Administrator" }              ,
                                             { "lateness", "0" }                           ,
                                             { "latenessAction", "0" }                     ,
                                             { "service", INVITE_SVC }                    });
    return schedPipe;
  }

  /**
   * Responsible for scheduling an invitation to send and/or
   * a reminder to send
   * @param invite the invitation to schedule
   * @param op one of OP_ADD, OP_UPDATE, OP_CANCEL, OP_SUSPEND,
   *              or OP_RESUME
   */
  public static void scheduleInvitation(Invite invite, int op, boolean isRunOnce) throws Exception {
    if (invite == null) {
      return;
    }

    // Early exit conditions
    boolean isSendImmendiately = false; // i.e. schedule click run the invites

    // An invitation without a send date counts as immediate. For such invitations, and for ones
    // already sent, no main task is scheduled, but the expiry task is still handled at the end.
    if (invite.getSendDate() == null){
      isSendImmendiately = true;
    }
    boolean isInvitaionSent = invite.getIsInvitationSent(); // inviteSent
    boolean scheduleNull = false;

    String inviteName = invite.getInviteName();
    String inviteID = invite.getInviteId();

    // Suffixed keys under which the expiry task is tracked in the run-once map, e.g. "inv42" gives
    // "inv42_ExpiryTask".
    String expiryInviteID = inviteID + Expiry_Identifier;
    String expiryInviteName = inviteName + Expiry_Identifier;

    InviteSchedule schedule = invite.getScheduleData();
    if (schedule == null) {
      schedule = new InviteSchedule();
      scheduleNull = true;
    }

    // A run-once invitation uses a one-time schedule, otherwise a complex one
    if (isRunOnce) {
      // The type is forced from isRunOnce on the invitation's own schedule when it has one, in the
      // same way as in scheduleInvitations.
      schedule.setType("once");
      schedule.setDate(schedule.getStartDate());
      schedule.setTime(schedule.getStartTime());
    } else {
      schedule.setType("complex");
    }

    String type = schedule.getType();

    // The inputs and settings below are the same ones getPreparedInvitationSchedule and
    // getPreparedExpirySchedule produce, built inline here.
    IData inputs = createIData(new Object[][] {
                                          {"inviteID", inviteID }         ,
                                          {"inviteName", inviteName }  ,
                                          {"initiator", "scheduledInviteService" }   ,
                                          {"isRunOnce", Boolean.toString(isRunOnce) }
                                    });
    schedule.setInputs(inputs);

    IData schedPipe = schedule.getIData();

    updateIData(schedPipe, new Object [][] {
                                        { "description", invite.getDescription() }    ,
                                        { "persistJob", "false" }                     ,
                                        { "runInCluster", "true" }                    ,
                                        { "runAsUser", "Administrator" }              ,
                                        { "lateness", "0" }                           ,
                                        { "latenessAction", "0" }                     ,
                                        { "service", INVITE_SVC }
                                    });

    // Support One Time Schedule, which will be an expiry date
    InviteSchedule expirySchedule = new InviteSchedule();
    IData inputsExpiry = createIData(new Object [][] {
                                                   {"inviteID", inviteID }          ,
                                                   {"inviteName", inviteName }      ,
                                                   {"initiator", "scheduledInvitationExpiryService" }   ,
                                                   {"isRunOnce", "true" }
                                                   });
    expirySchedule.setInputs(inputsExpiry);
    expirySchedule.setType("once");
    // The expiry task reuses the invitation schedule's end date and end time. After the type
    // forcing above, this is still the object the invitation holds.
    expirySchedule.setDate(schedule.getEndDate());
    expirySchedule.setTime(schedule.getEndTime());

    IData expirySchedPipe = expirySchedule.getIData();

    updateIData(expirySchedPipe, new Object [][] {
                                                  { "description", invite.getDescription() }    ,
                                                  { "persistJob", "false" }                     ,
                                                  { "runInCluster", "true" }                    ,
                                                  { "runAsUser", "Administrator" }              ,
                                                  { "lateness", "0" }                           ,
                                                  { "latenessAction", "0" }                     ,
                                                  { "service", EXPIRE_INVITE_SVC }    });





    String id = null;
    String id_Exp = null;
    int op_local = op;

    // Add creates fresh tasks, so only the other operations look up existing IDs.
    if (op_local != OP_ADD) {

      // Look up the cached task IDs
      if (isRunOnce) {
        // Expiry IDs are always read from the run-once map, even for reminder invitations, because
        // that is where fillInviteSchedsCache stores them.
        id = inviteRunOnceScheds.get(inviteID);
        id_Exp = inviteRunOnceScheds.get(expiryInviteID);
      } else {
        id = inviteReminderScheds.get(inviteID);
        // For reminder invitations the expiry ID is also looked up in the run-once cache, under
        // the key the cache fill stores for expiry tasks.
        id_Exp = inviteRunOnceScheds.get(expiryInviteID);
      }
      // A refill happens when either ID is missing. Afterwards both IDs are read again, because
      // the refill can supply either one.
      if(id == null || id_Exp == null) {
        fillInviteSchedsCache();

        // Look up again after refreshing the cache
        if (isRunOnce) {
          id = inviteRunOnceScheds.get(inviteID);
          id_Exp = inviteRunOnceScheds.get(expiryInviteID);
        } else {
          id = inviteReminderScheds.get(inviteID);
          id_Exp = inviteRunOnceScheds.get(expiryInviteID);
        }
      }

      if(id != null){
        updateIData(schedPipe, new Object [][] {{ "taskID", id }});
      }

      if(id_Exp != null){
        updateIData(expirySchedPipe, new Object [][] {{ "taskID", id_Exp }});
      }


      // Cancel and suspend: a cancel with no main task stops here. A main task the scheduler no
      // longer knows removes both cached IDs and stops without calling the scheduler. A suspend
      // also stops when the invitation is unsent, has a schedule, and has no task or its time has
      // passed.
      if (op_local != OP_UPDATE && op_local != OP_RESUME) {
        if (id == null && op == OP_CANCEL) {
          return;
        }
        // idNoLongerValid asks the scheduler. Only an explicit invalid answer counts, so a
        // scheduler that cannot answer leaves the entry in place.
        if (id != null && idNoLongerValid(id)) {
          if (isRunOnce) {
            inviteRunOnceScheds.remove(inviteID);
          } else {
            inviteReminderScheds.remove(inviteID);
          }

          inviteRunOnceScheds.remove(expiryInviteID);
          return;
        }
        if (op != OP_CANCEL && !isInvitaionSent &&
                scheduleNull == false && (id == null || timeHasPassed(schedule)))  { // Unsent invitation with a schedule that is unknown or already past: do nothing
          return;
        }
      }
      else {
        // Update and resume need an existing task. A missing or invalid main task becomes an add,
        // and the stale entry is removed so that the add can cache the new ID.
        if (id == null) {
          op_local = OP_ADD;
        } else {
          if (idNoLongerValid(id)) {
            if (isRunOnce) {
              inviteRunOnceScheds.remove(inviteID);
            } else {
              inviteReminderScheds.remove(inviteID);
            }
            op_local = OP_ADD;
          }
        }


        // The expiry entry is checked on its own. op_local is not changed for it, so the expiry
        // task still follows the main task's operation.
        if (idNoLongerValid(id_Exp)) {
          inviteRunOnceScheds.remove(expiryInviteID);
        }
      }


    }


    // The main task is handled only for invitations that have a send date and are not yet sent,
    // using op_local, which may have changed to add above.
    if (!(isSendImmendiately || isInvitaionSent)) {
      scheduleTask(invite, op_local, isRunOnce, schedPipe, id, inviteID, inviteName, type);
    }

    // The expiry task is handled even for reminder invitations, because run-once is passed as
    // true. An add is skipped when an expiry task is already cached, so no duplicate is made.
    if (!(op_local == OP_ADD && scheduled(expiryInviteID, true))) {
      scheduleTask(invite, op_local, true, expirySchedPipe, id_Exp, expiryInviteID, expiryInviteName, "once");
    } // if expiry cache has key
  }


  /**
   * Builds a new IData from key and value pairs. Each key goes through setIDataValue, so a key
   * such as "a/b" creates document a holding b. Every key must be a String because of the cast.
   */
  private static IData createIData(Object[][] input) {
    IData data = IDataFactory.create();

    for (int i = 0; i < input.length; i++) {
      setIDataValue(data, (String)input[i][0], input[i][1]);
    }

    return data;
  }

  /**
   * Writes key and value pairs into an existing IData in the same way as createIData. A null
   * target or a null pair list leaves everything untouched, and existing keys are overwritten.
   */
  private static void updateIData(IData data, Object[][] input) {

    if (data == null || input == null) {
      return;
    }

    for (int i = 0; i < input.length; i++) {
      setIDataValue(data, (String)input[i][0], input[i][1]);
    }

    return;
  }



  /**
   * Writes value at a path whose parts are separated by '/' or '.'. Missing intermediate documents
   * are created on the way, so "a.b/c" puts c inside b inside a. The method returns without
   * writing when a path part holds something that is not an IData. A path with no tokens writes
   * nothing. Because getIDataValue splits only on '/', it reads a path containing '.' as a single
   * key.
   */
  private static void setIDataValue(IData pipeline, String node, Object value) {
    StringTokenizer stn = new StringTokenizer(node, "/.");
    String key = null;

    IData currentNode = pipeline;
    if (stn.hasMoreTokens()) {
      while (true) {
        key = stn.nextToken();
        if (!stn.hasMoreTokens())
          break;
        Object data = ValuesEmulator.get(currentNode, key);
        if (data == null) {
          data = IDataFactory.create();
          ValuesEmulator.put(currentNode, key, data);
        }
        else if (!(data instanceof IData)) {
          return;
        }
        currentNode = (IData)data;
      }

      ValuesEmulator.put(currentNode, key, value);
    }
  }

  /**
   * Runs one scheduler operation for a prepared pipeline and keeps the maps in step. The add and
   * update services are chosen by schedule type, and the other operations use fixed services.
   * After the call, the task ID is read from schedPipe itself, not from the returned pipeline. A
   * cancel then removes the map entry and an add stores it, and each change is sent to the
   * cluster. Every exception, including an unknown op, is caught and printed, so callers never see
   * scheduler failures.
   */
  private static void scheduleTask(Invite invite, int op_local, boolean isRunOnce, IData schedPipe, String id, String inviteID, String inviteName, String type) {
    String svc = null;

    String FOLDER = "pub.scheduler";
    IDataCursor cur = schedPipe.getCursor();

    try {
      IData taskPipe = null;
      switch (op_local) {
        case OP_ADD:
          // Any type other than "repeat" or "complex", including "once", uses the one-time add
          // service.
          if (type.equals("repeat"))
            svc = "addRepeatingTask";
          else if (type.equals("complex"))
            svc = "addComplexTask";
          else
            svc = "addOneTimeTask";

          taskPipe = Service.doInvoke(FOLDER, svc, schedPipe);

          ValuesEmulator.getString(taskPipe, "taskID");
          ValuesEmulator.getBoolean(taskPipe, "taskAdded");
          SystemLog2.log(6, 0, 2250, inviteName);
          break;

        case OP_UPDATE:
          // A separate request holding only the task ID is used to read the existing task before
          // it is changed.
          taskPipe = IDataFactory.create();
          IDataCursor taskCur = taskPipe.getCursor();

          taskCur.insertAfter("taskID", id);
          taskPipe = Service.doInvoke(FOLDER, "getTaskInfo", taskPipe);

          String priorType = null;
          if (taskCur.first("type")) {
            priorType = (String)taskCur.getValue();
          }

          // When the type read back differs from the requested one, or none was read, the task is
          // replaced through scheduleInvitations, which cancels and then adds using the reminder
          // map. The update service is not called in that case. This path only recurses into
          // cancel and add, so it cannot loop.
          if (!type.equals(priorType)) {
            scheduleInvitations(invite, OP_CANCEL, false);
            scheduleInvitations(invite, OP_ADD, false);
            break;
          }


          if (type.equals("repeat"))
            svc = "updateRepeatingTask";
          else if (type.equals("complex"))
            svc = "updateComplexTask";
          else
            svc = "updateOneTimeTask";

          taskPipe = Service.doInvoke(FOLDER, svc, schedPipe);
          SystemLog2.log(6, 0, 2254, inviteName);
          break;

        case OP_CANCEL:
          taskPipe = Service.doInvoke(FOLDER, "cancelTask", schedPipe);
          SystemLog2.log(6, 0, 2251, inviteName);
          break;

        case OP_SUSPEND:
          taskPipe = Service.doInvoke(FOLDER, "suspendTask", schedPipe);
          SystemLog2.log(6, 0, 2252, inviteName);
          break;

        case OP_RESUME:
          taskPipe = Service.doInvoke(FOLDER, "resumeTask", schedPipe);
          SystemLog2.log(6, 0, 2253, inviteName);
          break;

        default:
          // The exception raised here is caught by the handler below, so an unknown op only prints
          // a stack trace.
          throw new IllegalArgumentException("op = " + op_local);
      }

      String job_id = null;
      // The task ID comes from the pipeline passed to the scheduler. For update, suspend and
      // resume this is the ID the caller attached, and those operations leave the maps unchanged.
      if (cur.first("taskID")) {
        job_id = (String)cur.getValue();
      }
      if (job_id != null) {
        if (isRunOnce) {
          // The lock covers both the map change and the cluster notice, so two threads cannot send
          // their notices in a different order from their map changes.
          synchronized (inviteRunOnceScheds) {
            if (op_local == OP_CANCEL) {
              inviteRunOnceScheds.remove(inviteID);
              IData data = IDataFactory.create(1);
              ValuesEmulator.put(data, "schedRemove", inviteID);
              // The cluster notice carries either the removed invitation ID or a pair of
              // invitation ID and task ID, the same keys updateInviteSchedule reads.
              ClusterSyncUtil.notifyChange(23, data);
            } else if (op_local == OP_ADD) {
              inviteRunOnceScheds.put(inviteID, job_id);
              IData data = IDataFactory.create(1);
              ValuesEmulator.put(data, "schedAdd", new String[] {inviteID, job_id});
              // The pair is sent as {invitation ID, task ID}, the shape updateInviteSchedule expects.
              ClusterSyncUtil.notifyChange(23, data);
            }
          }
        } // if scheduling run once invitation scheduling
        else {
          // Reminder tasks get the same treatment under their own map's lock, and use the same
          // notice keys.
          synchronized (inviteReminderScheds) {
            if (op_local == OP_CANCEL) {
              inviteReminderScheds.remove(inviteID);
              IData data = IDataFactory.create(1);
              ValuesEmulator.put(data, "schedRemove", inviteID);
              ClusterSyncUtil.notifyChange(23, data);
            } else if (op_local == OP_ADD) {
              inviteReminderScheds.put(inviteID, job_id);
              IData data = IDataFactory.create(1);
              ValuesEmulator.put(data, "schedAdd", new String[] {inviteID, job_id});
              ClusterSyncUtil.notifyChange(23, data);
            }
          }
        } // else scheduling reminder email invitation scheduling
      }
      else {
        // With no task ID in the pipeline, nothing is cached and only an informational log entry
        // naming the invitation is written.
        SystemLog2.logInfo(5, 3011, inviteName);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The cursor on schedPipe is released on every path, including after an exception.
      cur.destroy();
    }
  }


  /**
   * Modifies the internal cache of mappings
   * between invitation IDs and schedule IDs
   * @param input an IData with keys <code>schedAdd</code>
   * and/or <code>schedRemove</code>.
   * <code>schedAdd</code> is a String array
   * which must have 2 elements in which the first element
   * is an invitation ID and the second is a schedule ID.
   * <code>schedRemove</code> is a String with an
   * invitation ID.
   */
  public static void updateInviteSchedule(IData input) {

    // schedAdd must hold a String array. Any other type fails the cast here.
    String[] add = (String[])ValuesEmulator.get(input, "schedAdd");
    String remove = ValuesEmulator.getString(input, "schedRemove");

    // Only a pair is applied, and an array of any other length is ignored. Both keys act on the
    // run-once map only.
    if (add != null && add.length == 2) {
      inviteRunOnceScheds.put(add[0], add[1]);
    }

    // Removal runs after the add, so an input that adds and removes the same ID leaves no entry
    // for it.
    if (remove != null) {
      inviteRunOnceScheds.remove(remove);
    }
    return;
  }


  /**
   * Tells whether a schedule exists
   * for a given invitation
   * @param inviteID the ID of the invitation
   * @param isRunOnceTask whether to look in the run-once cache
   * @return true if a schedule exists, false otherwise
   */
  public static boolean scheduled(String inviteID, boolean isRunOnceTask) {
    // A null ID has no schedule, so it returns false before any map is read.
    if (inviteID == null) {
      return false;
    }
    // This is a direct map check with no refill, so a task that exists in the scheduler but has
    // not been cached yet reports false.
    if(isRunOnceTask) {
      return inviteRunOnceScheds.containsKey(inviteID);
    } else {
      return inviteReminderScheds.containsKey(inviteID);
    }
  }


  /**
   * Tells whether a job ID invalid
   * @param id the schedule ID to test
   * @return true if the ID cannot be found in the
   * list of server schedules, false otherwise
   */
  private static boolean idNoLongerValid(String id) throws Exception {
    // Asks the scheduler for the task with this ID. Only the answer validOid equal to "false"
    // counts as invalid; a missing key or any other value counts as valid.
    IData d = IDataFactory.create();
    IDataCursor cur = d.getCursor();

    cur.insertAfter("oid", id);
    // The call can throw, and the exception reaches the caller through throws Exception.
    d = Service.doInvoke(
                        "wm.server.schedule", "getUserTask",
                        d);
    if (cur.first("validOid")) {
      if ("false".equals((String)cur.getValue())) {
        return true;
      }
    }
    return false;
  }


  /**
   * Compares a date and time to another one, or to the current
   * date and time when none is given
   * @param dt the date to compare in format yyyy/MM/dd
   * @param tm the time to compare in format HH:mm:ss
   * @param compareDt the date to compare against in format yyyy/MM/dd
   * @param compareTm the time to compare against in format HH:mm:ss
   * @return true if the given date and time is before the one
   * compared against, false otherwise
   */
  public static boolean before(String dt, String tm, String compareDt, String compareTm) throws OnboardingException {
    // An empty date never counts as before, so missing dates pass every "in the past" check in
    // validateSchedule and timeHasPassed.
    if (dt == null || dt.length() == 0) {
      return false;
    }



    String pattern = null;
    String dtStr = null;
    // The time is appended with no separator and parsed with a matching pattern. For example, date
    // D and time "13:00:00" become "D13:00:00" under yyyy/MM/ddHH:mm:ss.
    if (tm == null || tm.length() == 0) {
      dtStr = dt;
      pattern = "yyyy/MM/dd";
    } else {
      dtStr = dt + tm;
      pattern = "yyyy/MM/ddHH:mm:ss";
    }

    String patternC = null;
    String dtStrC = null;
    // The compare value is built in the same way, and without a compare time it is parsed as
    // midnight of the compare date.
    if (compareTm == null || compareTm.length() == 0) {
      dtStrC = compareDt;
      patternC = "yyyy/MM/dd";
    } else {
      dtStrC = compareDt + compareTm;
      patternC = "yyyy/MM/ddHH:mm:ss";
    }

    Date compareDate = null;
    // The current time is used only when both compare arguments are null.
    if (compareDt == null && compareTm == null) {
      compareDate = new Date();
    } else if (compareDt == null || compareDt.length() == 0) {
      // without a compare date there is nothing to compare against
      return false;
    } else {
      try  {
        // These formats are lenient by default, unlike the strict ones in validateSchedule, so
        // out-of-range parts roll over instead of failing.
        SimpleDateFormat df = new SimpleDateFormat(patternC);
        compareDate = df.parse(dtStrC);
      } catch (ParseException e) {
        throw new OnboardingException(
          SystemLog2.clientFormat(0, 2235));
      }
    }

    Date date = null;
    try  {
      SimpleDateFormat df = new SimpleDateFormat(pattern);
      date = df.parse(dtStr);
    } catch (ParseException e) {
      throw new OnboardingException(
      SystemLog2.clientFormat(0, 2236));
    }



    // The test is strictly before, so an identical instant returns false.
    if (date.before(compareDate)) {
      return true;
    }
    return false;
  }

  /**
   * Compares an invitation schedule with the current time
   * @return true if a one-time schedule's date or a complex
   * schedule's end date has passed.
   */
  public static boolean timeHasPassed(InviteSchedule sched) throws OnboardingException {
    // Only "once" and "complex" schedules can have passed. The first checks the one-time date and
    // time, the second the end date and time, and every other type returns false.
    String type = sched.getType();
    if (type.equals("once")) {
      if (InviteUtils.before(sched.getDate(), sched.getTime(), null, null)) {
        return true;
      }
    }
    if (type.equals("complex")) {
      if (InviteUtils.before(sched.getEndDate(), sched.getEndTime(), null, null)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks whether the scheduling services have been initialized
   * already
   * @return true if the scheduling API has been initialized,
   * false otherwise.
   */
  public static boolean alreadyInitialized() {

    // If the task list cannot be read, the method reports false and does not initialise anything.
    IData data = null;
    try {
      data = Service.doInvoke("pub.scheduler", "getTaskIDs", IDataFactory.create());
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    String[] ids = (String[])ValuesEmulator.get(data, "taskIDs");
    boolean foundInviteSvcs = false;

    if (ids != null) {

      IData in = IDataFactory.create();
      IDataCursor cur = in.getCursor();
      // One request document is reused, and its taskID is overwritten for each task in turn.
      cur.insertAfter("taskID", null);

      for (int i=0; i< ids.length; i++) {

        cur.first("taskID");
        cur.setValue(ids[i]);

        IData out;
        try {
          out = Service.doInvoke("pub.scheduler",
                                       "getTaskInfo", in);
        }
        catch (Exception e) {
          // A task whose details cannot be read is skipped, so one failing task does not stop the
          // scan.
          continue;
        }

        String svc = ValuesEmulator.getString(out, "service");
        String type = ValuesEmulator.getString(out, "type");

        IDataCursor outCur = out.getCursor();
        IData inputs = null;

        String initiator = null;
        // The initiator sits inside the task's inputs, and tasks without inputs have none.
        if (outCur.first("inputs")) {
          inputs = (IData)outCur.getValue();
        }

        if (inputs != null) {
          IDataCursor inputsCur = inputs.getCursor();
          if (inputsCur.first("initiator")) {
            initiator = (String)inputsCur.getValue();
          }
          inputsCur.destroy();
        }

        ValuesEmulator.getString(out, "initiator");

        // A task matches only when it runs the invitation service and was created with the
        // invitation initiator, as getPreparedInvitationSchedule sets it.
        if (INVITE_SVC.equals(svc) && "scheduledInviteService".equals(initiator)) {

          String inviteID = ValuesEmulator.getString(inputs, "inviteID");

          // Complex tasks go to the reminder map and all other types to the run-once map. The loop
          // stops at the first match, so at most one entry is cached here.
          if (type.equalsIgnoreCase("complex")) {
            inviteReminderScheds.put(inviteID, ids[i]);
          } else {
            inviteRunOnceScheds.put(inviteID, ids[i]);
          }

          foundInviteSvcs = true;
          break;
        }

        outCur.destroy();
      }
      cur.destroy();
      return foundInviteSvcs;
    } // if ids not null
    return foundInviteSvcs;
  }


  /**
   * Called from the scheduler to process the schedule.
   */
  public static boolean processInvitations(Invite invite)
                                      throws ServiceException {
    // processed is never set to true in this method, so callers always receive false.
    boolean processed = false;
    IDataCursor cursor = null;

    if(invite == null) {
      processed = false;
    }
    else {

      // The host comes from tn.server.smtpServer, or from watt.server.smtpServer when that is
      // unset. With neither set, the method throws before any mail is sent.
      String issmtpURL = System.getProperty("watt.server.smtpServer");
      String tnsmtpURL = System.getProperty(
                                     "tn.server.smtpServer");

      // If property not found over TN, then
      // use the IS property
      if (tnsmtpURL == null) {
        if (issmtpURL == null) {
          throw new ServiceException(
            SystemLog2.clientFormat(0, 2258));
        }
        else {
          tnsmtpURL = issmtpURL;
        }
      }

      // The partners document is keyed by partner ID, and its values are not used. Without it the
      // invitation cannot be sent, so an error naming the invitation is thrown.
      IData partners = invite.getPartners();
      if (partners == null) {
        throw new ServiceException(
          SystemLog2.clientFormat(0, 2257,
                           invite.getInviteName()));
      }

      cursor = partners.getCursor();
      if (cursor.first()) {
        do {

          String partnerID = cursor.getKey();

          // Blank or whitespace-only keys are skipped.
          if (partnerID != null && !partnerID.trim().equalsIgnoreCase("")) {

            // The partner's address is its external ID of type "Onboarding". A partner without one
            // gets no mail and no substatus change.
            String emailID = ProfileStore.getExternalID(partnerID, "Onboarding");
            if(emailID != null) {

              try {

                // array of users associated with the partner
                String[] users = ProfileUserOps.getUsersForPartner(partnerID);

                // Initialize the svcInput once; recipient, subject,
                // sender and mail host are the same for each user
                if (users != null && users.length > 0) {
                  // One request is reused for all users of the partner. To, subject, from and mail
                  // host stay fixed, while body and attachments are replaced on each pass.
                  IData svcInput = IDataFactory.create(5);
                  ValuesEmulator.put(svcInput, "to", emailID);
                  ValuesEmulator.put(svcInput, "subject", invite.getSubject());
                  ValuesEmulator.put(svcInput, "from", invite.getEmailFrom());
                  ValuesEmulator.put(svcInput, "mailhost", tnsmtpURL);
                  // The attachment array and its document are also reused, so each send carries
                  // the current user's body as the attachment content.
                  Values[] attachments = new Values[1];
                  IData attach = IDataFactory.create(3);

                  String content = invite.getInviteText();
                  // Each user of the partner gets one message, all sent to the partner's single
                  // address. The body is the invitation text plus two formatted client messages,
                  // the first filled with the user's name.
                  for (int i=0; i<users.length; i++) {

                    // Build the message from the invitation text
                    StringBuffer buff = new StringBuffer();
                    if (content != null) {
                      buff.append(content);
                    }

                    // Add our particular constant text
                    buff.append(SystemLog2.clientFormat(0, 2260, users[i]));
                    buff.append(SystemLog2.clientFormat(0, 2261));
                    // Set the mail body and the attachment content
                    ValuesEmulator.put(svcInput, "body", buff.toString());
                    ValuesEmulator.put(attach, "content", buff.toString());
                    attachments[0] = Values.use(attach);
                    ValuesEmulator.put(svcInput, "attachments", attachments);

                    try {

                      // On success, an Active entry is logged when onboarding logging is enabled,
                      // and the invitation is marked as sent and saved.
                      Service.doInvoke("pub.client", "smtp", Values.use(svcInput));

                      // Record the sent invitation in the activity log
                      if (Onboarding.isLogOnboardingEnabled()) {
                        insertActivityLog(invite, partnerID, emailID, buff.toString(), null, "Active");
                      }
                      invite.setIsInvitationSent(true);
                      OnboardingOps.updateInvitationSent(invite);

                    } catch (Exception e) {
                      SystemLog2.logError(e); // handled

                      if (Onboarding.isLogOnboardingEnabled()) {
                        insertActivityLog(invite, partnerID, emailID, e.getMessage(), null, "InviteFailed");
                      }
                    }
                  } // for each user
                } // if user has any users
              }
              catch (Exception e) {
                // Failures outside a single send, such as the user lookup, are logged. The
                // substatus step below still runs.
                SystemLog2.logError(e); // handled
              }

              /*
               * Change the substatus of the partner profile to "Invited"
               * from "New" (once sent), "Rejected" or "Expired"
               */
              try {
                // The sent flag belongs to the invitation, not the partner, so once any earlier
                // partner was mailed, a "New" partner also becomes Invited. "Rejected" and
                // "Expired" become Invited without regard to sending. Comparisons ignore case.
                String status = OnboardingOps.getSubStatus(partnerID);
                if ((("New".equalsIgnoreCase(status) && invite.getIsInvitationSent()) || ("Rejected"
                     .equalsIgnoreCase(status))) ||
                    (("Expired".equalsIgnoreCase(status)))) {
                  ProfileStore.updateSubstatus(partnerID, "Invited");
                }
              } catch (SQLException e) {
                SystemLog2.logError(e); // handled
              }
            } // if emailID not null
          } // partnerID not null
        } while (cursor.next());
      } // if first cursor element
    } // invite not null
    return processed;
  }

  /**
   * Called from the partner profile to resend the invitation
   */
  public static boolean resendInvitationToPartner(Invite invite, String partnerID, String reason,
    String emailID) throws ServiceException {
    // Returns true only when the SMTP call returns normally; every other path returns false.
    boolean processed = false;
    IDataCursor cursor = null;

    if (invite == null) {
      processed = false;
    }
    else {

      // The same host fallback as processInvitations applies: the onboarding property first, then
      // the server property, and an exception if both are unset.
      String issmtpURL = System.getProperty("watt.server.smtpServer");
      String tnsmtpURL = System.getProperty(
        "tn.server.smtpServer");

      if (tnsmtpURL == null) {
        if (issmtpURL == null) {
          throw new ServiceException(
            SystemLog2.clientFormat(0, 2258));
        }
        else {
          tnsmtpURL = issmtpURL;
        }
      }

      // Without a usable partner ID nothing is sent and no substatus changes.
      if (partnerID != null && !partnerID.trim().equalsIgnoreCase("")) {
        // A given address wins. A null or empty one falls back to the partner's "Onboarding"
        // external ID, and when that is also missing nothing happens.
        if (emailID == null || emailID.equals("")) {
          emailID = ProfileStore.getExternalID(partnerID, "Onboarding");
        }
        if (emailID != null) {
          try {

            // Initialize the svcInput.
            IData svcInput = IDataFactory.create(5);
            ValuesEmulator.put(svcInput, "to", emailID);
            ValuesEmulator.put(svcInput, "subject", invite.getSubject());
            ValuesEmulator.put(svcInput, "from", invite.getEmailFrom());
            ValuesEmulator.put(svcInput, "mailhost", tnsmtpURL);

            // Build the message from the reason and the invitation URL

            StringBuffer buff = new StringBuffer();
            if (reason != null) {
              buff.append(reason);
            }
            String url = invite.getInviteURL();
            if(url != null && !url.equals("")) {
              buff.append(url);
            }
            ValuesEmulator.put(svcInput, "body", buff.toString());
            
            Service.doInvoke("pub.client", "smtp", Values.use(svcInput));
            processed = true;
          }
          catch (Exception e) {
            SystemLog2.logError(e); // handled
          }

          // The substatus becomes ReInvited whenever an address was found, even if sending failed.
          try {
            ProfileStore.updateSubstatus(partnerID, "ReInvited");
          } catch (Exception e) {
            SystemLog2.logError(e); // handled
          }
        } // if emailID not null
      } // if partner is not empty
    } // !equal null invite
    return processed;
  }


  /**
   * Rebuilds the cache by reading every scheduler task and adding the invitation and expiry tasks
   * it finds. Entries are only added or overwritten, never removed, so stale IDs stay until a
   * stale-ID check or a cancel removes them.
   */
  public static void fillInviteSchedsCache() {
    IData data = null;
    try {
      data = Service.doInvoke("pub.scheduler", "getTaskIDs", IDataFactory.create());
    } catch (Exception e) {
      e.printStackTrace();
    }

    String[] ids = (String[])ValuesEmulator.get(data, "taskIDs");




    if (ids != null) {
      IData in = IDataFactory.create();
      IDataCursor cur = in.getCursor();
      // One request document is reused, and its taskID is overwritten for each task.
      cur.insertAfter("taskID", null);

      for (int i=0; i< ids.length; i++) {

        cur.first("taskID");
        cur.setValue(ids[i]);

        IData out;
        try {
          out = Service.doInvoke("pub.scheduler", "getTaskInfo", in);
        }
        catch (Exception e) {
          // Tasks whose details cannot be read are skipped.
          continue;
        }

        String svc = ValuesEmulator.getString(out, "service");
        String type = ValuesEmulator.getString(out, "type");

        IDataCursor outCur = null;
        outCur = out.getCursor();

        IData inputs = null;
        if (outCur.first("inputs")) {
          inputs = (IData)outCur.getValue();
        }

        // The invitation ID comes from the task inputs that getPreparedInvitationSchedule and
        // getPreparedExpirySchedule write.
        String inviteID = ValuesEmulator.getString(inputs, "inviteID");

        // Unlike alreadyInitialized, any task running the invitation service counts here, whatever
        // its initiator. Complex tasks go to the reminder map and all other types to the run-once
        // map.
        if (INVITE_SVC.equals(svc)) {
          if (type.equalsIgnoreCase("complex")) {
            inviteReminderScheds.put(inviteID, ids[i]);
          } else {
            inviteRunOnceScheds.put(inviteID, ids[i]);
          }
        } // if is sendInvites service

        if (EXPIRE_INVITE_SVC.equals(svc)) {
          // Expiry tasks are stored in the run-once map under the suffixed ID, e.g.
          // "inv42_ExpiryTask", which is the key the scheduling methods look up.
          String expireInviteID = inviteID + Expiry_Identifier;
          inviteRunOnceScheds.put(expireInviteID, ids[i]);
        }


        if (outCur != null) {
          outCur.destroy();
        }
      }

      if (cur != null) {
        cur.destroy();
      }
    } // if ids not null
  }

  /**
   * Helper function to construct activityLog object
   */
  public static ActivityLogEntry createActivityLog(Invite invite, String partnerID, String emailID,
    String emailContent, String quesionnaireName, String operation) {

    // Each part of the full message produced below ends with the platform's line separator.
    String newline = System.getProperty("line.separator");
    ActivityLogEntry actLog =  new ActivityLogEntry();

    // Get B2BUser
    User usrCurr = InvokeState.getCurrentUser();
    // The entry is attributed to the user of the current invocation, so this must run where a
    // current user exists.
    actLog.setB2BUser(usrCurr.getName());

    // Get Time Stamp
    Timestamp ts = new Timestamp(System.currentTimeMillis());
    actLog.setEntryTimestamp(ts);

    // Entry Class
    actLog.setEntryClass("Partner Onboarding");

    // Get Related Partner Id
    actLog.setRelatedPartnerId(partnerID);

    String partnerInfo = null;
    try {
      // When the profile lookup fails, the partner ID itself is used as the display text.
      partnerInfo = ProfileOps.getProfile(partnerID).getDisplayName();

    } catch (Exception e) {
      partnerInfo = partnerID;
    }

    // The questionnaire name is used unless the invitation has templates, in which case the first
    // template value replaces it.
    String template = quesionnaireName;

    // If its creation of Questionnaire(i.e. sending of Questionnaire),
    // then get Questionnaire name from invite object

    if(invite != null){
      IData templates = invite.getTemplates();

      IDataCursor cur = null;

      if(templates != null){
        cur = templates.getCursor();
      }

      if(cur != null && cur.first()){
        template = (String) cur.getValue();

      }

    }

    // Approved, Rejected and InviteFailed return with fixed messages. For InviteFailed the full
    // message is the given content, which processInvitations fills with the exception message.
    // Active and Resent go on to add the email details.
    if(operation.equals("Active")){
      actLog.setBriefMessage(SystemLog2.clientFormat(3, 8136));
    } else if(operation.equals("Resent")){
      actLog.setBriefMessage(SystemLog2.clientFormat(3, 8236));
    } else if(operation.equals("Approved")){
      actLog.setBriefMessage(SystemLog2.clientFormat(3, 8142));
      actLog.setFullMessage(SystemLog2.clientFormat(3, 8143, partnerInfo, template));
      return actLog;

    } else if(operation.equals("Rejected")){
      actLog.setBriefMessage(SystemLog2.clientFormat(3, 8144));
      actLog.setFullMessage(SystemLog2.clientFormat(3, 8145, partnerInfo, template));
      return actLog;

    } else if(operation.equals("InviteFailed")){

      actLog.setBriefMessage(SystemLog2.clientFormat(3, 8146));
      actLog.setFullMessage(emailContent);
      return actLog;
    }

    // Any operation other than the five named ones gets no brief message, and its full message
    // starts directly with the To line.
    StringBuffer fullMsg = new StringBuffer();

    if(operation.equals("Active")) {
      fullMsg.append(SystemLog2.clientFormat(3, 8137, partnerInfo, template));
    } else if(operation.equals("Resent")) {
      fullMsg.append(SystemLog2.clientFormat(3, 8237, partnerInfo, template));
    }

    // Adding Email
    fullMsg.append("To:" + emailID).append(newline);
    fullMsg.append("Subject:" + invite.getSubject()).append(newline);
    fullMsg.append("From:" + invite.getEmailFrom()).append(newline);
    fullMsg.append("Body:" + emailContent).append(newline);

    // The expiry date is shown as yyyy/MM/dd inside a formatted client message.
    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");

    // Expiry Date
    if(invite.getExpiryDate() != null){
      fullMsg.append(SystemLog2.clientFormat(3, 8138, df.format(invite.getExpiryDate())));
    }

    // Sending Reminder
    if(invite.getIsReminderSet()){
      // With a reminder set, the schedule's text form is appended, so the invitation must then
      // have a schedule.
      fullMsg.append(SystemLog2.clientFormat(3, 8139, invite.getScheduleData().toString()));
    }
    actLog.setFullMessage(fullMsg.toString());

    return actLog;
  }

  /**
   * Helper function for onboarding logging to activityLog
   */
  public static void insertActivityLog(Invite invite, String partnerID, String emailID,
    String emailContent, String questionnaireName, String operation) {

    // The entry is built by createActivityLog and written at once, so all rules of that method
    // apply here.
    EventOperations.log(createActivityLog(invite, partnerID, emailID, emailContent,
      questionnaireName, operation));

  }

  /**
   * Upgrade mapped EDIINT assets to TNServer on approval
   */
  public static void upgradeMappedAssets(IData mappingSvcOutput, String partnerID) throws Exception {
     // The steps run in a fixed order: validation, then connections, addresses, contacts,
     // corporation, IDs, TPA and extended fields. Each step that reports errors aborts with an
     // OnboardingException, and nothing done by earlier steps is undone.
     try {

      //After mapping, update the profile state of the partner
      Profile profile = ProfileStore.getProfile(partnerID);

      // The fresh list must exist before mapping, because getProfilefromIData adds each delivery
      // service it registers to it. The list stays set on the thread after the method ends.
      mappedDeliveryServices.set(new ArrayList<String>());
      Profile profileMapped = getProfilefromIData(mappingSvcOutput, partnerID);


      // step 2 - Validations
      List errorList = validateBeforeInsert(profile, profileMapped);

      // validate the mapped profile
      if (errorList != null && errorList.size() > 0) {

        // On validation failure, the delivery services that this mapping registered are
        // unregistered again. The error texts are joined with no separator.
        removeDeliveryService(mappingSvcOutput);
        String errorMessage = "";
        for(int cnt = 0; cnt < errorList.size(); cnt++) {
          errorMessage += errorList.get(cnt);
        }

        // throw the exception here
        throw new OnboardingException(errorMessage);
      }

      // step 3 - Adding Destinations
      Object[] destinationObjects = null;
      Vector destVector = profileMapped.getDestinationVector();

      if(destVector != null) {
        // The destinations are sent as an array to the addConnections service, and its errors
        // array decides failure.
        destinationObjects = profileMapped.getDestinationVector().toArray(new Object[0]);
      }

      if(destinationObjects != null) {
        IData connectionPipe = IDataFactory.create();
        ValuesEmulator.put(connectionPipe, "partnerID", partnerID);
        ValuesEmulator.put(connectionPipe, "connections", destinationObjects);

        IData outConnection = Service.doInvoke(NSName.create("wm.tn.profile:addConnections"), connectionPipe);
        String[] errors = (String[])ValuesEmulator.get(outConnection, "errors");
        if(errors != null && errors.length > 0) {

          //error occurred during adding the destinations
          String errorMessage = "";
          for(String error : errors) {
            errorMessage += error;
          }
          SystemLog2.logError("Error occurred during profile addConnections operation: " + errorMessage);

          // throw the exception here
          throw new OnboardingException(errorMessage);
        }

      } // connection is null or empty

      // step 4 - Adding Addresses
      Object[] addressesObjects = profileMapped.getCorporation().getAddresses();

      // Addresses are sent only when mapping kept at least one, since getProfilefromIData sets
      // none otherwise.
      if(addressesObjects != null && addressesObjects.length > 0) {
        IData addressPipe = IDataFactory.create();
        ValuesEmulator.put(addressPipe, "partnerID", partnerID);
        ValuesEmulator.put(addressPipe, "addresses", addressesObjects);
        IData outConnection = Service.doInvoke(NSName.create("wm.tn.profile:addAddresses"), addressPipe);

        String[] errors = (String[]) ValuesEmulator.get(outConnection, "errors");

        if(errors != null && errors.length > 0) {

          //error occurred during adding the addresses
          String errorMessage = "";
          for(String error : errors) {
            errorMessage += error;
          }
          SystemLog2.logError("Error occurred during profile addAddresses operation: " + errorMessage);

          // throw the exception here
          throw new OnboardingException(errorMessage);
        }
      } // address cannot be null or empty

      // step 5 - Adding Contacts
      Object[] contactObjects = null;
      Vector contactVector = profileMapped.getContactVector();

      if(contactVector != null) {
        contactObjects = contactVector.toArray(new Object[0]);
      }

      // Contacts are sent only when mapping kept at least one with a positive type.
      if(contactObjects != null) {

        IData contactPipe = IDataFactory.create();
        ValuesEmulator.put(contactPipe, "partnerID", partnerID);
        ValuesEmulator.put(contactPipe, "contacts", contactObjects);

        IData outContacts = Service.doInvoke(NSName.create("wm.tn.profile:addContacts"), contactPipe);
        String[] errors = (String[])ValuesEmulator.get(outContacts, "errors");
        if(errors != null && errors.length > 0) {

          //error occurred during adding the contacts
          String errorMessage = "";
          for(String error : errors) {
            errorMessage += error;
          }
          SystemLog2.logError("Error occurred during profile addContacts operation: " + errorMessage);

          // throw the exception here
          throw new OnboardingException(errorMessage);
        }

      } // contact cannot be null or empty


      Corporation origCorp = profile.getCorporation();
      Corporation mappedCorp = profileMapped.getCorporation();
      // The corporation fields are set again here on the same mapped object, so the stored
      // corporation keeps the original partner ID and becomes an approved TNServer partner.
      mappedCorp.setPartnerID(origCorp.getPartnerID());
      mappedCorp.setPartnerType("TNServer");
      mappedCorp.setStatus("Approved");
      mappedCorp.setSubstatus("Approved");
      mappedCorp.setSelf(false);

      IData corpPipe = IDataFactory.create();
      ValuesEmulator.put(corpPipe, "corporation", mappedCorp);

      IData outCorp = Service.doInvoke(NSName.create("wm.tn.profile:updateCorporation"), corpPipe);
      String[] errors = (String[])ValuesEmulator.get(outCorp, "errors");

      // throw exception if any problem to persist the profile
      if(errors != null && errors.length > 0) {

        //error occurred during updating the corporation
        String errorMessage = "";
        for(String error : errors) {
          errorMessage += error;
        }
        SystemLog2.logError("Error occurred during profile updateCorporation operation: " + errorMessage);

        // throw the exception here
        throw new OnboardingException(errorMessage);
      }

      Object[] ids = null;
      Vector idVector = profileMapped.getExternalIDVector();

      if(idVector != null) {
        ids = idVector.toArray(new Object[0]);
      }

      // External IDs are added through the addIDs service, and its errors array decides failure in
      // the same way as the earlier steps.
      if(ids != null) {

        IData idsPipe = IDataFactory.create();
        ValuesEmulator.put(idsPipe, "partnerID", partnerID);
        ValuesEmulator.put(idsPipe, "ids", ids);

        IData outExtIDs = Service.doInvoke(NSName.create("wm.tn.profile:addIDs"), idsPipe);
        String[] errorMsgs = (String[])ValuesEmulator.get(outExtIDs, "errors");

        // throw exception if any problem to persist the profile
        if(errorMsgs != null && errorMsgs.length > 0) {

          //error occurred during adding the IDs
          String errorMessage = "";
          for(String error : errorMsgs) {
            errorMessage += error;
          }
          SystemLog2.logError("Error occurred during profile addIDs operation: " + errorMessage);

          // throw the exception here
          throw new OnboardingException(errorMessage);
        }
      } // ids cannot be null

      // An EDITPA document in the mapping output creates or updates the agreement. Without one, an
      // existing EDITPA agreement between this partner and the own enterprise is only set to
      // agreed.
      IData tpaIData = (IData)ValuesEmulator.get(mappingSvcOutput, "EDITPA");

      if(tpaIData != null) {

        TPA tpa = new TPA();
        tpa.setTPAData(tpaIData);

        // Created and last-modified times get the same timestamp text.
        java.sql.Timestamp time = new java.sql.Timestamp(System.currentTimeMillis());
        tpa.setCreated(time.toString());
        tpa.setLastModified(time.toString());
        tpa.setSenderID(partnerID);

        String enterPriseID = ProfileStore.getMyID();
        // The receiver is the own enterprise ID when one is set.
        if(enterPriseID != null && !enterPriseID.equals("")) {
          tpa.setReceiverID(enterPriseID);
        } else {
          tpa.setReceiverID("000000000000000000000000");
        }

        tpa.setAgreementID("EDITPA");
        tpa.setInitService("wm.b2b.editn.TPA:initService");
        tpa.setDataSchema("wm.b2b.editn.TPA:EDITPA");
        tpa.setStatus("agreed");

        // Check whether the TPA already exists
        TPA oldTPA = null;
        // The lookup uses sender, receiver, agreement ID and direction "false". When it fails, the
        // error is printed and oldTPA stays null, so a new agreement is created.
        try {

          IData oldTPAinput = IDataFactory.create();

          ValuesEmulator.put(oldTPAinput, "senderID", tpa.getSenderID());
          ValuesEmulator.put(oldTPAinput, "receiverID", tpa.getReceiverID());
          ValuesEmulator.put(oldTPAinput, "agreementID", tpa.getAgreementID());
          ValuesEmulator.put(oldTPAinput, "direction", "false");
          IData outOldTPA = Service.doInvoke(NSName.create("wm.tn.tpa:getTPA"), oldTPAinput);
          oldTPA = (TPA)ValuesEmulator.get(outOldTPA, "tpa");
        }
        catch(Exception e) {
          e.printStackTrace();
        }

        IData input = IDataFactory.create();
        IDataCursor inCur = input.getCursor();
        IData out = null;

        if(oldTPA == null) {
          // Pass the TPA as Base64-encoded bytes
          String tpaBytesString = new String(Base64.encode(PortalUtils.tpaToBytes(tpa)));
          inCur.insertAfter("tpaBytes", tpaBytesString);
          inCur.insertAfter("Locale", "");
          out = Service.doInvoke(NSName.create("wm.tn.portal.tpa:createTPA"), input);
        }
        else {
          // Reusing the old agreement's ID makes the update replace that agreement rather than add
          // a second one.
          tpa.setTPAID(oldTPA.getTPAID());
          String tpaBytesString = new String(Base64.encode(PortalUtils.tpaToBytes(tpa)));
          inCur.insertAfter("tpaBytes", tpaBytesString);
          inCur.insertAfter("Locale", "");
          out = Service.doInvoke(NSName.create("wm.tn.portal.tpa:updateTPA"), input);
        }
        inCur.destroy();
      }
      else {
        if(TPAStore.current().getTPA(partnerID, ProfileStore.getMyID(), "EDITPA") != null) {
          TPAStore.current().changeStatus(partnerID, ProfileStore.getMyID(), "EDITPA", "agreed");
        }
      }

      // Setting Extended fields for the EDIINT and FTP delivery methods
      // Get all the field groups
      Hashtable extFldGrps = LookupStore.getFieldGroups();
      // Extended fields are updated only when an EDIINT field group exists. Its group number is
      // stored as a Short.
      boolean ediintPresent = extFldGrps.containsKey("EDIINT");
      Vector vTemp = null;
      Enumeration eFlds = null;
      if(ediintPresent) {
        int grp = ((Short)extFldGrps.get("EDIINT")).shortValue();
        vTemp = ProfileStore.getExtendedFields(partnerID, grp);

        if(vTemp != null)
          eFlds = vTemp.elements();

        // A null eFlds (no existing fields) gives no fields to update.
        Vector<ExtendedProfileField> vFlds = getExtendedProfileFields((IData)ValuesEmulator.get(mappingSvcOutput, "EDIINT"), eFlds);
        // Only fields that received a non-empty mapped value are written, and an empty result
        // skips the store call.
        if(!vFlds.isEmpty())
          ProfileStore.updateExtendedFields(partnerID, vFlds);
      }

    } catch(Exception ex) {
      // Every failure is logged here and then rethrown to the caller unchanged.
      SystemLog2.logError(ex); // handled
      throw ex;
    }
  }

  /**
   * validate the profile object
   */
  private static List validateBeforeInsert(Profile profile, Profile profileMapped) throws ProfileStoreException {

    // Collects validation errors group by group. Each Validator call receives the running errors
    // array and returns it, and errors is reset to null between groups so each group's messages
    // are added once.
    List errorList = new ArrayList();
    String[] errors = null;

    Vector destVector = profileMapped.getDestinationVector();
    if(destVector != null) {
      // validate destinations
      for (Enumeration enumDests = destVector.elements();
      enumDests.hasMoreElements(); ) {

        // Destinations are validated with the final argument false.
        errors = com.wm.app.tn.profile.Validator.validateDestination((com.wm.app.tn.profile.Destination) enumDests.nextElement(), errors, false);
      }
    }

    if(errors != null && errors.length > 0) {
      errorList.addAll(Arrays.asList(errors));
    }
    errors = null;

    // step 2 - Validating Addresses
    Address[] addressesObjects = profileMapped.getCorporation().getAddresses();

    if(addressesObjects != null && addressesObjects.length > 0) {
      for(Address address : addressesObjects) {
        // Each address is validated with two empty strings as extra arguments.
        errors = Validator.validateAddress(address, errors, "", "");
      }
    } // addressesObjects empty

    if(errors != null && errors.length > 0) {
      errorList.addAll(Arrays.asList(errors));
    }
    errors = null;

    // Validating contacts
    Vector contactVector = profileMapped.getContactVector();
    // A null contact vector is skipped.
    if(contactVector != null) {
      for (Enumeration enumContacts = contactVector.elements();
           enumContacts.hasMoreElements(); ) {
        // Each contact is validated in turn, and the messages gather into the same array.
        errors = com.wm.app.tn.profile.Validator.validateContact((com.wm.app.tn.profile.Contact) enumContacts.nextElement(), errors);
      }
    }

    if(errors != null && errors.length > 0) {
      errorList.addAll(Arrays.asList(errors));
    }
    errors = null;

    // Validations on the corporation
    Corporation origCorp = profile.getCorporation();
    Corporation mappedCorp = profileMapped.getCorporation();

    // The mapped corporation is given its final values before it is validated, so the checks see
    // the partner ID, type and status that will be stored.
    mappedCorp.setPartnerID(origCorp.getPartnerID());
    mappedCorp.setPartnerType("TNServer");
    mappedCorp.setStatus("Approved");
    mappedCorp.setSubstatus("Approved");
    mappedCorp.setSelf(false);

    // just trim the corporationName after setting Partner ID, Partner type, etc
    // and before calling validateProfile
    String corpName = mappedCorp.getCorporationName();
    // Only the corporation name is trimmed, and only after the fields above are set.
    mappedCorp.setCorporationName(corpName.trim());

    String partnerID = mappedCorp.getPartnerID();
    String exDispName = ProfileStore.getProfile(partnerID).getDisplayName();
    String newDispName = mappedCorp.getDisplayName();
    String nameError = null;
    // Name uniqueness is checked only when the display name differs from the stored one, so
    // keeping an unchanged name never clashes with itself.
    if(!I18NUtil.isEqual(exDispName, newDispName)) {
      nameError = ValidationWrapper.checkCorpNameUniqueness(newDispName);
    }

    if (nameError != null) {

      errors = new String[1];
      // A name clash gives one message that wraps another naming the display name.
      errors[0] = SystemLog2.clientFormat(3, 4064,
                             SystemLog2.clientFormat(3, 4058, newDispName));
    }

    if(errors != null && errors.length > 0) {
      errorList.addAll(Arrays.asList(errors));
    }
    errors = null;

    Vector vCorp = new Vector(1);
    vCorp.addElement(mappedCorp);
    // The whole corporation is validated after the name check. Its messages start a fresh array.
    errors = com.wm.app.tn.profile.Validator.validateCorporation(
                          mappedCorp, errors);

    if(errors != null && errors.length > 0) {
      errorList.addAll(Arrays.asList(errors));
    }
    errors = null;
    Vector idVector = profileMapped.getExternalIDVector();

    if(idVector != null) {
      Enumeration enumIDs = idVector.elements();

      // Every external ID is validated, and the messages gather into one array that is added at
      // the end.
      while(enumIDs.hasMoreElements()) {
        errors = Validator.validateID((ID)enumIDs.nextElement(), errors);
      }

      if(errors != null && errors.length > 0) {
        errorList.addAll(Arrays.asList(errors));
      }
    }

    return errorList;
  }


  /**
   * Gets the profile from IData
   */
  private static Profile getProfilefromIData(IData profileIData, String partnerID) throws Exception {

    // profileIData will come with mapped data only
    Profile profile = new Profile();
    // Corporate values are read by slash paths under Profile/Corporate through getIDataValue, and
    // a missing path yields null for that field.
    Corporation corp = new Corporation();

    // Set the Corporate IData
    corp.setPartnerID((String)getIDataValue(profileIData, "Profile/Corporate/PartnerID"));
    corp.setCorporationName((String)getIDataValue(profileIData, "Profile/Corporate/CorporationName"));
    corp.setOrgUnitName((String)getIDataValue(profileIData, "Profile/Corporate/OrgUnitName"));
    corp.setStatus((String)getIDataValue(profileIData, "Profile/Corporate/Status"));
    corp.setPartnerType((String)getIDataValue(profileIData, "Profile/Corporate/Type"));
    corp.setTNVersion((String)getIDataValue(profileIData, "Profile/Corporate/TNVersion"));
    corp.setCertificate((String)getIDataValue(profileIData, "Profile/Corporate/Certificate"));
    corp.setCACertificate((String)getIDataValue(profileIData, "Profile/Corporate/CACertificate"));
    corp.setPrivateKey((String)getIDataValue(profileIData, "Profile/Corporate/PrivateKey"));
    corp.setRemoteStatus((String)getIDataValue(profileIData, "Profile/Corporate/RemoteStatus"));
    corp.setPreferredProtocol((String)getIDataValue(profileIData, "Profile/Corporate/PreferredProtocol"));
    corp.setPollingProtocol((String)getIDataValue(profileIData, "Profile/Corporate/PollingProtocol"));


    IData corporateIData = (IData)getIDataValue(profileIData, "Profile/Corporate");
    // Addresses are read from the Address array inside the Corporate document.
    IData[] addressesIData = (IData[])ValuesEmulator.get(corporateIData, "Address");

    Address[] addresses = null;
    if(addressesIData != null) {

      boolean isAddressAdded = false;
      int addressCount = 0;
      addresses = new Address[addressesIData.length];

      for(int i=0; i < addresses.length; i++) {


        IData addressIData = addressesIData[i];
        Address address = new Address();
        address.setIData(addressIData);
        address.setPartnerID(partnerID);

        String addressLine1 = address.getLine1();
        String city = address.getCity();
        String stateProvince = address.getStateProvince();

        // Addresses lacking line 1, city or state are skipped. Kept addresses fill the array from
        // the start, and the array is cut to their number before it is set.
        if(addressLine1 != null && !addressLine1.equals("") && city != null
           && !city.equals("") && stateProvince != null && !stateProvince.equals("")) {

          // Kept addresses are packed at the front. For example, with three entries where the
          // second lacks a city, the array holds the first and third at indexes 0 and 1, and
          // addressCount is 2.
          addresses[addressCount++] = address;
          isAddressAdded = true;
        }
      }

      if(isAddressAdded) {
        // copyOf trims the array to the kept count. When none are kept, no addresses are set, and
        // upgradeMappedAssets then skips that step.
        corp.setAddresses(Arrays.copyOf(addresses, addressCount));
      } // only address is not empty, then set it  in the corporate object

    }

    corp.setPreferredLocaleString((String)getIDataValue(profileIData, "Profile/Corporate/PreferredLocale"));
    profile.setCorporation(corp);


    Vector contacts = new Vector();

    IData[] contactsIData = (IData[])getIDataValue(profileIData, "Profile/Contact");

    if(contactsIData != null) {

      boolean isContactAdded = false;
      for(IData contactIData : contactsIData) {
        Contact contact = new Contact();
        contact.setIData(contactIData);
        // Only contacts with a positive type are kept.
        if(contact.getType() > 0) {
          contacts.add(contact);
          isContactAdded = true;
        }
      }

      if(isContactAdded) {
        profile.setContacts(contacts);
      } // only contact is not empty, then set it in teh profile object
    }

    Vector destinations = new Vector();
    IData[] destinationsIData = (IData[])getIDataValue(profileIData, "Profile/Delivery");
    if(destinationsIData != null) {
      boolean destAdded = false;

      // add the delivery services here
      IData DeliveryMethods = destinationsIData[0];
      IDataCursor InCur = DeliveryMethods.getCursor();
      while(InCur.next("Delivery")) {

        Destination destination = new Destination();
        destination.setIData((IData)InCur.getValue());

        String nativeProtocol = destination.getNativeProtocol();
        String deliveryServiceName = destination.getProtocol();

        // A protocol name that starts with "webservice" and is longer than WS_NAME_MIN_LEN (13)
        // takes the else branch. A plain "webservice" has 10 characters and so stays in this
        // branch, where a destination needs both a name and a location, or it is dropped.
        if(!(deliveryServiceName != null && deliveryServiceName.startsWith("webservice") && deliveryServiceName.length() > WS_NAME_MIN_LEN)) {
          if(deliveryServiceName != null && destination.getLocation() != null) {

            if(nativeProtocol != null && (isSupportedProtocol(nativeProtocol) || nativeProtocol.equalsIgnoreCase("webservice"))) {

              if(deliveryServiceName != null) {
                ServiceMgr serviceMgr = ServiceMgr.create();
                // A delivery service not yet registered is registered under wm.tn.transport, with
                // a service name derived from the native protocol. It is recorded in the thread's
                // list so removeDeliveryService can undo exactly these registrations.
                if(!serviceMgr.serviceRegistered(deliveryServiceName)) {
                  serviceMgr.registerService(deliveryServiceName, getB2BInterface(nativeProtocol), getB2BService(nativeProtocol), false);
                  mappedDeliveryServices.get().add(deliveryServiceName);
                }
              }
            } // legacy protocol is not null

            destinations.add(destination);
            destAdded = true;
          } // if it is not a web protocol and location in the destination object is not null
        } // if deliveryServiceName does not startwith webService and greateer than webService length
        else {

          // Long webservice names are kept even without a location. Registration follows the same
          // rule as above.
          if(deliveryServiceName != null && nativeProtocol != null && (isSupportedProtocol(nativeProtocol) || nativeProtocol.equalsIgnoreCase("webservice"))) {
            if(deliveryServiceName != null) {
              ServiceMgr serviceMgr = ServiceMgr.create();
              if(!serviceMgr.serviceRegistered(deliveryServiceName)) {
                serviceMgr.registerService(deliveryServiceName, getB2BInterface(nativeProtocol), getB2BService(nativeProtocol), false);
                mappedDeliveryServices.get().add(deliveryServiceName);
              }
            }
          }
          destinations.add(destination);
          destAdded = true;
        }

      } // for each destination

      InCur.destroy();
      if(destAdded) {
        profile.setDestinations(destinations);
      } // only destination is not empty, then set it in teh profile object
    }

    IData[] idsIData = (IData[])getIDataValue(profileIData, "Profile/ID");

    if(idsIData != null) {
      // get each id and set it in the profile object
      for(IData idIData : idsIData) {

        ID id = new ID();
        id.setExternalID((String) getIDataValue(idIData, "ExternalID"));
        // IDType must hold an Integer because of the cast.
        id.setIDType((Integer) getIDataValue(idIData, "IDType"));
        id.setInternalID((String) getIDataValue(idIData, "InternalID"));

        profile.addID(id);
      }
    }

    // Setting Profile groups
    String[] profileGroups = (String[])ValuesEmulator.get((IData) getIDataValue(profileIData, "Profile"), "ProfileGroups");

    // Blank profile group names are skipped.
    if(profileGroups != null) {
      for(String profileGroup : profileGroups) {
        if(profileGroup != null && !profileGroup.equals("")) {
          profile.addProfileGroup(profileGroup);
        }
      }
    }

    // set the corporation users in corpUsers of Profile object
    String[] users = (String[])ValuesEmulator.get((IData) getIDataValue(profileIData, "Profile"), "users");
    // Blank user names are skipped. The remaining ones are added to the profile's users.
    if(users != null) {
      for(String user : users) {

        if(user != null && !user.equals(""))
          profile.addUser(user);
      }
    }

    return profile;
  }

  /**
   * Unregisters the delivery services registered for the mapped destinations
   */
  private static void removeDeliveryService(IData profileIData) throws DeliveryException {

    // Walks the same Delivery entries as getProfilefromIData and unregisters a service only if it
    // is still registered and this thread recorded registering it.
    IData[] destinationsIData = (IData[])getIDataValue(profileIData, "Profile/Delivery");

    if(destinationsIData != null) {
      // remove the delivery services here
      IData DeliveryMethods = destinationsIData[0];

      IDataCursor InCur = DeliveryMethods.getCursor();
      while(InCur.next("Delivery")) {

        Destination destination = new Destination();
        destination.setIData((IData)InCur.getValue());

        String nativeProtocol = destination.getNativeProtocol();
        String deliveryServiceName = destination.getProtocol();

        // The condition covers both kinds of destination that getProfilefromIData may have
        // registered for: long webservice names, and named destinations with a location.
        if((deliveryServiceName != null && deliveryServiceName.startsWith("webservice") && deliveryServiceName.length() > WS_NAME_MIN_LEN) ||
           (deliveryServiceName != null && destination.getLocation() != null)) {

          if(nativeProtocol != null && (isSupportedProtocol(nativeProtocol)
                                        || nativeProtocol.equalsIgnoreCase("webservice"))) {

            if(deliveryServiceName != null) {
              ServiceMgr serviceMgr = ServiceMgr.create();
              if(serviceMgr.serviceRegistered(deliveryServiceName) && mappedDeliveryServices.get() != null
                 && mappedDeliveryServices.get().contains(deliveryServiceName))
                serviceMgr.removeService(deliveryServiceName);
            } // deliveryServiceName is not null
          } // native protocol is not null
        } // web service destination, or destination with a location
      } // for each destination
      InCur.destroy();
    } // destinations is null

    return;
  }


  /**
   * Returns the object in the IData pointed to by
   * the given node string
   * @param pipeline the IData object to be read
   * @param node the node to be returned
   * @return the object
   */
  public static Object getIDataValue(IData pipeline, String node) {
    // Only '/' separates path parts. For example, "Profile/Corporate/PartnerID" walks Profile,
    // then Corporate, and returns the PartnerID value. A missing or non-IData step returns null,
    // and an empty path returns null.
    StringTokenizer stn = new StringTokenizer(node, "/");
    String key = null;
    Object value = null;

    IData currentNode = pipeline;
    while (stn.hasMoreTokens()) {
      key = stn.nextToken();
      value = ValuesEmulator.get(currentNode, key);

      // The last part's value is returned whatever its type, so callers cast it themselves.
      if (!stn.hasMoreTokens()) {
        return value;
      }
      if (value == null) {
        return null;
      }
      if (!(value instanceof IData)) {
        return null;
      }

      currentNode = (IData)value;
    }
    return value;
  }


  /**
   * For each existing extended field of the partner, one of nine known names picks a key of the
   * same name in the mapped input. A non-empty string value is set on the field, and the field is
   * collected. Fields with other names or with no mapped value are left out. A null input or a
   * null enumeration gives an empty vector.
   */
  private static Vector<ExtendedProfileField> getExtendedProfileFields(IData input, Enumeration eFlds){
    Vector<ExtendedProfileField> vFlds = new Vector<ExtendedProfileField>();
    IDataCursor cur = null;

    if(input != null){
      cur = input.getCursor();
      while(eFlds != null && eFlds.hasMoreElements()){
        ExtendedProfileField eFld = (ExtendedProfileField) eFlds.nextElement();
        String extFieldName = eFld.getName();
        String fieldValue = null;

        if(extFieldName.equals("AS1MDNURL")){
          // first() searches from the start of the input, so order within the input does not
          // matter.
          if(cur.first("AS1MDNURL")){
            fieldValue = (String) cur.getValue();
          }

          if(fieldValue != null && !fieldValue.equals("")){
            eFld.setValue(fieldValue);
            vFlds.addElement(eFld);
          }
          continue;
        }

        if(extFieldName.equals("AS2MDNURL")){
          if(cur.first("AS2MDNURL")){
            fieldValue = (String) cur.getValue();
          }

          if(fieldValue != null && !fieldValue.equals("")){
            eFld.setValue(fieldValue);
            vFlds.addElement(eFld);
          }
          continue;
        }

        if(extFieldName.equals("Encryption Algorithm")){
          if(cur.first("Encryption Algorithm")){
            fieldValue = (String) cur.getValue();
          }

          if(fieldValue != null && !fieldValue.equals("")){
            eFld.setValue(fieldValue);
            vFlds.addElement(eFld);
          }
          continue;
        }

        if(extFieldName.equals("SMIME Type")){
          if(cur.first("SMIME Type")){
            fieldValue = (String) cur.getValue();
          }
          if(fieldValue != null && !fieldValue.equals("")){
            eFld.setValue(fieldValue);
            vFlds.addElement(eFld);
          }
          continue;
        }

        if(extFieldName.equals("Compression")){
          if(cur.first("Compression")){
            fieldValue = (String) cur.getValue();
          }

          if(fieldValue != null && !fieldValue.equals("")){
            eFld.setValue(fieldValue);
            vFlds.addElement(eFld);
          }
          continue;
        }

        if(extFieldName.equals("Request MDN")){
          if(cur.first("Request MDN")){
            fieldValue = (String) cur.getValue();
          }

          if(fieldValue != null && !fieldValue.equals("")){
            eFld.setValue(fieldValue);
            vFlds.addElement(eFld);
          }
          continue;
        }

        if(extFieldName.equals("Request Signed Receipt")){
          if(cur.first("Request Signed Receipt")){
            fieldValue = (String) cur.getValue();
          }

          if(fieldValue != null && !fieldValue.equals("")){
            eFld.setValue(fieldValue);
            vFlds.addElement(eFld);
          }
          continue;
        }

        if(extFieldName.equals("Delivery Method")){
          if(cur.first("Delivery Method")){
            fieldValue = (String) cur.getValue();
          }

          if(fieldValue != null && !fieldValue.equals("")){
            eFld.setValue(fieldValue);
            vFlds.addElement(eFld);
          }
          continue;
        }

        if(extFieldName.equals("FTPUserName")){
          if(cur.first("FTPUserName")){
            fieldValue = (String) cur.getValue();
          }

          if(fieldValue != null && !fieldValue.equals("")){
            eFld.setValue(fieldValue);
            vFlds.addElement(eFld);
          }
        }
      }
      return vFlds;
    }
    return vFlds;
  }

  /**
   * Returns the B2BInterface corresponding to the specified protocol
   * @param protocol String Protocol
   * @return the B2B interface for the specified protocol
   */
  private static String getB2BInterface(String protocol) {
    // Supported protocols and "webservice" map to the wm.tn.transport interface, and anything else
    // maps to null. The comparison is case-sensitive.
    if (!isSupportedProtocol(protocol) &&
        !protocol.equals("webservice")) {
      return null;
    } else {

      return "wm.tn.transport";
    }
  }

  /**
   * Returns the B2B service corresponding to the specified protocol
   * @param protocol String Protocol
   * @return the B2B service for the specified protocol
   */
  private static String getB2BService(String protocol) {
    // A supported protocol names its own service, e.g. "ftp" gives "ftp". "webservice" gives
    // "webService", and anything else gives null.
    if (isSupportedProtocol(protocol)) {
      return protocol;
    } else if (protocol.equals("webservice")) {
      return "webService";
    } else {
      return null;
    }
  }

  /**
   * Tells whether the specified protocol is a supported protocol
   * @param protocol String Protocol
   * @return true if the protocol is supported, otherwise false
   */
  private static boolean isSupportedProtocol(String protocol) {

    // Exact, case-sensitive match against five lowercase names. The protocol must not be null.
    return (protocol.equals("http") ||
            protocol.equals("https") ||
            protocol.equals("ftp") ||
            protocol.equals("ftps") ||
            protocol.equals("smtp"));
  }
} // end of class
