package com.wm.app.tn.util;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.archive.ScheduledArchivingUtils;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.db.ProfileCacheOps;
import com.wm.app.tn.delivery.QueuingUtils;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.onboarding.InviteUtils;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Base64;

/**
 * Various utilities used for API/UI sync with cluster
 */
public class ClusterSyncUtil {
  /**
   * Change types travel to remote servers as "change_type" and are dispatched by processChangeReq
   * there, so sender and receiver must agree on every value.
   */
  public static final int DOC_TYPE_CHANGE      = 1;
  public static final int RULE_CHANGE          = 2;
  public static final int ATTRIB_CHANGE        = 3;
  public static final int DELIVERY_SVC_CHANGE  = 4;
  public static final int PROFILE_CHANGE       = 5;
  public static final int TPA_CHANGE           = 6;
  public static final int PROPERTY_CHANGE      = 7;
  public static final int PROFILE_ADD_USER     = 8;
  public static final int DELIVERY_JOB_CHANGE  = 9;
  public static final int QUEUE_SCHED_CHANGE   = 10;
  public static final int PROFILE_DEL_USER     = 11;
  public static final int PROFILE_GRP_CHANGE   = 12;
  public static final int CONTACT_TYPE_CHANGE  = 13;
  public static final int ID_TYPE_CHANGE       = 14;
  public static final int DESTINATION_CHANGE   = 15;
  public static final int EDIIDTYPES_CHANGE    = 16;
  public static final int ROUTING_STATUS_CHANGE= 17;
  public static final int BINARY_TYPE_CHANGE   = 18;
  public static final int FIELD_GRP_CHANGE     = 19;
  public static final int ARCHIVE_SCHED_CHANGE = 20;
  public static final int EDITABLE_ATTR_CHANGE = 21;
  public static final int USER_STATUS_CHANGE   = 22;
  public static final int INVITE_SCHEDULE_CHANGE = 23;
  // clear TNProfile Cache
  public static final int CLEAR_PROFILE_CACHE = 24;
  public static final int DEL_FROM_PROFILE_CACHE = 25;

  /**
   * Keys of the password sub-document; addPwHandleData writes them and pwNotifyDetails reads them
   * on the receiving server, so a rename must change both sides.
   */
  private static final String KEY_HANDLE_DOC = "opeNotify";
  private static final String KEY_HANDLE  = "handle";
  private static final String KEY_PW      = "pw";
  private static final String KEY_ACTION  = "action";
  private static final String KEY_HANDLE_ARRAY = "handleArray";

  /**
   * Sent as strings via String.valueOf and read back with getInt; a missing or unknown code is
   * read as -1 and ignored.
   */
  public static final int ACTION_STORE      = 0;
  public static final int ACTION_REMOVE     = 1;
  public static final int ACTION_REMOVE_ALL = 2;

  /**
   * Notify a remote server of the given change - especially after an update is
   * done in TN Console. Notify only if enabled and remote servers are
   * identified.
   *
   * @param change_type One of the CHANGE types defined in the class.
   * @param input Input IData for processClusterSyncReq, if any.
   */
  public static void notifyChange(int change_type, IData input) {
    // Every Throwable is logged and swallowed, so callers never see a cluster-sync failure.
    try {
      // Check if 'cluster sync' is enabled for given change type
      if (!isNotificationEnabled(change_type)) return;

      // Check if remote servers are present
      String[] aliases = Config.getClusterSyncAliases();
      // getClusterSyncAliases returns null when no aliases are configured.
      if (aliases == null || aliases.length == 0) return;

      // Prepare input if required
      if (input == null) {
        // A caller-supplied input is changed in place: the keys below are added to the caller's
        // own IData.
        input = IDataFactory.create();
      }
      IDataCursor cursor = input.getCursor();
      // The remote pub.remote:invoke calls the service named in $service, which is
      // processClusterSyncReq on each target.
      cursor.insertAfter("$TNinternal", "true");
      cursor.insertAfter("change_type", change_type);
      cursor.insertAfter("$service", "wm.tn.admin:processClusterSyncReq");
      cursor.destroy();

      // When the server is not running, make sure the session carries the
      // current user if it has none of its own.
      if (!Server.isRunning()) {
        User current_user = InvokeState.getCurrentUser();
        Session session = InvokeState.getCurrentSession();
        User sess_user = session.getUser();
        if (sess_user == null) {
          if (current_user != null) {
            session.setUser(current_user);
          }
        }
      }

      // Non-admin users are swapped for Administrator for the remote invokes; the saved user stays
      // non-null only when it must be restored in the finally block.
      User _state_user = null;
      User _sess_user = null;
      Session session = InvokeState.getCurrentSession();
      if (session != null) {
        _sess_user = session.getUser();
        if (_sess_user.isAdministrator()==false) {
          session.setUser(UserManager.getUser("Administrator"));
        } else {
          // Session user already admin; set this to null so that it will be ignored
          _sess_user = null;
        }
      } else {
        // hmm, there is no session to process with, check for the current
        // user on the thread and make sure that that user is authorized for
        // doing the job
        _state_user = InvokeState.getCurrentUser();
        if (_state_user.isAdministrator()==false) {
          // set admin user on the thread
          InvokeState.setCurrentUser( UserManager.getUser("Administrator") );
        } else {
          // current user is admin and so this set to null so it can be ignored
          _state_user = null;
        }
      }

      // The finally restores the original user even when an invoke throws.
      try {
        // Send each remote server an asynch invoke
        for (int i=0; i<aliases.length; i++) {
          // Each alias gets its own copy, because every invoke runs on its own thread with a
          // different $alias.
          IData input_clone = IDataFactory.create();
          input_clone = IDataUtil.clone(input);
          // $close=false asks pub.remote:invoke not to close the remote session after the call.
          ValuesEmulator.put(input_clone, "$close", "false");  //$NON-NLS-1$ //$NON-NLS-2$
          ValuesEmulator.put(input_clone, "$alias", aliases[i]);  //$NON-NLS-1$
          // doThreadInvoke does not wait for the remote server, so remote failures never reach the
          // catch below.
          Service.doThreadInvoke("pub.remote", "invoke", input_clone);
        }
      } finally {
        // revert back to the previous user
        if (_sess_user != null) {
          session.setUser(_sess_user);
        }
        if (_state_user != null) {
          InvokeState.setCurrentUser(_state_user);
        }
      }
    } catch (Throwable t) {
      // log all types of errors
      SystemLog2.logInfo(2, 1051, SystemLog2.getMessage(t));
      SystemLog2.logInfo(t);
    }
  }

  /**
   * Process a change request from the requesting server
   *
   * @param change_type One of the CHANGE types defined in the class.
   * @param input Qualifying data attribute of the change.
   */
  public static void processChangeReq(int change_type, IData input) {
    // Runs on the receiving server. Unknown types fall to default and do nothing; every error is
    // logged with 1052 and swallowed.
    try {
      switch (change_type) {
      case DOC_TYPE_CHANGE:
        //
        // Reload affected Doc Types and their related services on this server
        IData in = IDataFactory.create();
        ValuesEmulator.put(in, "refresh", "true");  //$NON-NLS-1$ //$NON-NLS-2$
        ValuesEmulator.put(in, "includeDeleted", "true");  //$NON-NLS-1$ //$NON-NLS-2$
        Service.doInvoke("wm.tn.doctype", "list", in);  //$NON-NLS-1$ //$NON-NLS-2$
        EDIUtil.getEDISchema(input);
        SystemLog2.logInfo(2, 1053, "document type"); //$NON-NLS-1$
        break;

      case RULE_CHANGE:
        // Reload processing rules on this server
        RoutingRuleStore.load();
        SystemLog2.logInfo(2, 1053, "processing rule");  //$NON-NLS-1$
        break;

      case ATTRIB_CHANGE:
        // Reload attributes on this server
        BizDocAttributeStore.fillCache(true);
        SystemLog2.logInfo(2, 1053, "attribute");  //$NON-NLS-1$
        break;

      case DELIVERY_SVC_CHANGE:
        // Notify SecurePasswordManager if password is there
        processPwNotification(input);
        // Reload delivery services/destinations with credentials on this server
        Service.doInvoke("wm.tn.delivery", "refreshServiceCache", input);
        SystemLog2.logInfo(2, 1053, "delivery services");  //$NON-NLS-1$
        break;

      case PROFILE_CHANGE:
        // Refresh profile summaries
        ProfileStore.refreshSummaries();
        // Refresh IDMap data
        ProfileStore.refreshIDMap();
        SystemLog2.logInfo(2, 1053, "TNProfileSummary and TNProfileId");  //$NON-NLS-1$
        break;

      case DEL_FROM_PROFILE_CACHE:
        // Remove a single profile from the TNProfile cache
        if (input != null) {
          String profileId = ValuesEmulator.getString(input, "profileid");
          ProfileCacheOps.removeFromProfiles(profileId);
          SystemLog2.logInfo(2, 1169, profileId);
        }
        break;

      case CLEAR_PROFILE_CACHE:
        //Refresh profile cache
        ProfileCacheOps.clearProfiles();
        SystemLog2.logInfo(2, 1168, "TNProfile");  //$NON-NLS-1$
        break;

      case TPA_CHANGE:
        // Reload TPA data on this server
        TPAStore.fillCache();
        SystemLog2.logInfo(2, 1053, "TPA");  //$NON-NLS-1$
        break;

      case PROPERTY_CHANGE:
        // Update property on this server without triggering any more sync-ups
        processPropChange(input);
        break;

      case PROFILE_ADD_USER:
        // Create the user account on this server
        createUserAccount(input);
        break;

      case PROFILE_DEL_USER:
        // Delete the user account on this server
        deleteUserAccount(input);
        break;

      case DELIVERY_JOB_CHANGE:
        // Refresh Delivery job
        refreshJobCache(input);
        SystemLog2.logInfo(2, 1053, "delivery job");  //$NON-NLS-1$
        break;

      case QUEUE_SCHED_CHANGE:
        // Reload queue schedule
        QueuingUtils.updateQueueSched(input);
        SystemLog2.logInfo(2, 1053, "delivery queues");  //$NON-NLS-1$
        break;

      case PROFILE_GRP_CHANGE:
        // Reload profile groups
        LookupStore.forceProfileGroupRefresh();
        SystemLog2.logInfo(2, 1053, "profile groups");  //$NON-NLS-1$
        break;

      case CONTACT_TYPE_CHANGE:
        // Reload contact types
        LookupStore.forceContactTypeRefresh();
        SystemLog2.logInfo(2, 1053, "contact types");  //$NON-NLS-1$
        break;

      case ID_TYPE_CHANGE:
        // Reload id types
        LookupStore.forceIDTypeRefresh();
        SystemLog2.logInfo(2, 1053, "profile idtypes");  //$NON-NLS-1$
        break;

      case DESTINATION_CHANGE:
        // Notify SecurePasswordManager if password is there
        processPwNotification(input);
        break;

      case EDIIDTYPES_CHANGE:
        // Register edi id types on this server
        if (input != null) {
          // Non-null input registers descriptions; null input deregisters them all.
          LookupStore.registerEDIIDTypeDescriptions(input);
        } else {
          LookupStore.deRegisterEDIIDTypeDescriptions();
        }
        SystemLog2.logInfo(2, 1053, "edi idtypes");  //$NON-NLS-1$
        break;

      case ROUTING_STATUS_CHANGE:
        // Reload routing status
        String status = null;
        if (input != null) {
          IDataCursor cursor = input.getCursor();
          if (cursor.first()) {
            status = (String) cursor.getValue();
          }

          if (status != null) {
            BizDocStore.loadRoutingStatus(status);
          }
          SystemLog2.logInfo(2, 1053, "routing status");  //$NON-NLS-1$
        }

        break;

      case BINARY_TYPE_CHANGE:
        // Reload binary types
        LookupStore.forceBinaryTypeRefresh();
        break;

      case FIELD_GRP_CHANGE:
        // Reload field group
        LookupStore.forceFieldGrpRefresh();
        break;
      case ARCHIVE_SCHED_CHANGE:
        // Reload config archive schedule
        ScheduledArchivingUtils.updateArchiveSched(input);
        SystemLog2.logInfo(2, 1053, "scheduled archive services"); //$NON-NLS-1$
        break;
      case USER_STATUS_CHANGE:
        // Reload user status
        status = null;
        if (input != null) {
          IDataCursor cursor = input.getCursor();
          if (cursor.first()) {
            status = (String) cursor.getValue();
          }
          if (status != null) {
            BizDocStore.loadUserStatus();
          }
          SystemLog2.logInfo(2, 1053, "user status"); //$NON-NLS-1$
        }
        
        break;
      case INVITE_SCHEDULE_CHANGE:
        // Reload invite schedule
        InviteUtils.updateInviteSchedule(input);
        SystemLog2.logInfo(2, 1053, "invite archive services"); //$NON-NLS-1$
        break;
      case EDITABLE_ATTR_CHANGE:
        // Reload editable attribute
        LookupStore.clusterSyncForAttrChange(input);
        break;

      default:
        break;
      }
    } catch (Throwable t) {
      SystemLog2.logInfo(2, 1052, SystemLog2.getMessage(t));
      SystemLog2.logInfo(t);
    }
  }

  /**
   * Creates the user account
   */
  private static void createUserAccount(IData user) throws Exception {
    if (user == null) {
      return;
    }
    String uname = ValuesEmulator.getString(user, "username");  //$NON-NLS-1$
    if (uname == null) {
      return;
    }
    User u = UserManager.getUser(uname);
    if (u != null) {  // already created..
      return;
    }
    User usrCurr = InvokeState.getCurrentUser();
    // run locally with admin privileges
    User usrAdmin = UserManager.getUser("Administrator"); //$NON-NLS-1$
    InvokeState.setCurrentUser(usrAdmin);
    try {
      Service.doInvoke("wm.server.access", "userAdd", user);
    } finally {
      InvokeState.setCurrentUser(usrCurr);
    }
    SystemLog2.logInfo(2, 1054, uname);
  }

  /**
   * Deletes the user account
   */
  private static void deleteUserAccount(IData user) throws Exception {
    if (user == null) {
      return;
    }
    String username = ValuesEmulator.getString(user, "username");  //$NON-NLS-1$
    if (username == null) {
      return;
    }
    User usrCurr = InvokeState.getCurrentUser();
    // run locally with admin privileges
    User usrAdmin = UserManager.getUser("Administrator"); //$NON-NLS-1$
    InvokeState.setCurrentUser(usrAdmin);
    try {
      UserManager.deleteUser(username);
      // audit
      SystemLog2.logInfo(3, 4057, username);
    } finally {
      // revert back to previous user
      InvokeState.setCurrentUser(usrCurr);
    }
  }

  /**
   * Updates the property change locally
   */
  private static void processPropChange(IData props) throws Exception {
    // The $TNclusterSync marker is added to the caller's props; setProperties is invoked as
    // Administrator, and the original user is restored even on failure.
    User usrCurr = InvokeState.getCurrentUser();
    User usrAdmin = UserManager.getUser("Administrator"); //$NON-NLS-1$
    InvokeState.setCurrentUser(usrAdmin);
    try {
      ValuesEmulator.put(props, "$TNclusterSync", "true");  //$NON-NLS-1$ //$NON-NLS-2$
      Service.doInvoke("wm.tn.admin", "setProperties", props);
    } finally {
      InvokeState.setCurrentUser(usrCurr);
    }
    SystemLog2.logInfo(2, 1055);
  }


  /**
   * Only the server whose id equals toServer refreshes; the id comes from tn.jm.serverId, or the
   * server name when that is unset. The comparison is exact and case-sensitive.
   */
  private static void refreshJobCache(IData data) throws Exception {
    if (data==null) return;
    String host = ValuesEmulator.getNonEmptyString(data, "toServer");
    if (host == null) return;
    String serverId = System.getProperty( "tn.jm.serverId", ServerAPI.getServerName() );
    if (!host.equals( serverId )) return;
    // A DatastoreException is ignored, so the caller still logs 1053.
    try {
      DeliveryStore.refreshJobCache();
    } catch (DatastoreException e) {
      // ignore
    }
  }

  /**
   * Do we sync-up the given change?
   */
  private static boolean isNotificationEnabled(int change_type) {
    // Handle notification on case by case basis just to be safe!
    boolean rtnValue = false;
    // Each group is gated by its own system property. Boolean.getBoolean is true only for "true",
    // ignoring case, so an unset property disables sync; unlisted types are never sent.
    switch (change_type) {
    case DOC_TYPE_CHANGE:
    case RULE_CHANGE:
    case ATTRIB_CHANGE:
    case DELIVERY_SVC_CHANGE:
    case PROFILE_CHANGE:
    case TPA_CHANGE:
    case DELIVERY_JOB_CHANGE:
    case QUEUE_SCHED_CHANGE:
    case PROFILE_GRP_CHANGE:
    case CONTACT_TYPE_CHANGE:
    case ID_TYPE_CHANGE:
    case DESTINATION_CHANGE:
    case EDIIDTYPES_CHANGE:
    case ROUTING_STATUS_CHANGE:
    case BINARY_TYPE_CHANGE:
    case FIELD_GRP_CHANGE:
    case CLEAR_PROFILE_CACHE:
    case DEL_FROM_PROFILE_CACHE:
    case ARCHIVE_SCHED_CHANGE:
    case EDITABLE_ATTR_CHANGE:
    case USER_STATUS_CHANGE:
    case INVITE_SCHEDULE_CHANGE:
      rtnValue = Boolean.getBoolean("tn.cluster.notifyCacheChange");
      break;

    case PROPERTY_CHANGE:
      rtnValue = Boolean.getBoolean("tn.cluster.notifyPropertyChange");
      break;

    case PROFILE_ADD_USER:
    case PROFILE_DEL_USER:
      rtnValue = Boolean.getBoolean("tn.cluster.notifyProfileAddUser");
      break;

    }
    return rtnValue;
  }

  /**
   * Add a passwordHandle notification to a data input object.
   * @param inData {@link IData} to have KEY_HANDLE_DOC added to.
   * @param inHandle The handle to be stored or removed.
   * @param inActionCode The action to be executed [ACTION_STORE | <other>].
   */
  public static void addPwHandleData(IData inData, String inHandle, int inActionCode) {
    addPwHandleData(inData, inHandle, null, null, inActionCode);
  }

  /**
   * Add a passwordHandle notification to a data input object.
   * @param inData {@link IData} to have KEY_HANDLE_DOC added to.
   * @param inHandle The handle to be stored or removed.
   * @param inPw The password to be stored.
   * @param inActionCode The action to be executed [ACTION_STORE | <other>].
   */
  public static void addPwHandleData(IData inData, String inHandle, String inPw, int inActionCode) {
    addPwHandleData(inData, inHandle, inPw, null, inActionCode);
  }

  /**
   * Add a passwordHandle notification to a data input object.
   * @param inData {@link IData} to have KEY_HANDLE_DOC added to.
   * @param inHandles The array of handles to be removed.
   * @param inActionCode The action to be executed [ACTION_REMOVE_ALL | <other>].
   */
  public static void addPwHandleData(IData inData, String[] inHandles, int inActionCode) {
    addPwHandleData(inData, null, null, inHandles, inActionCode);
  }

  /**
   * Add a passwordHandle notification to a data input object.
   * @param inData {@link IData} to have KEY_HANDLE_DOC added to.
   * @param inOneHandle The single handle to be stored or removed.
   * @param inPw The password to be stored
   * @param inHandles The array of handles to be removed.
   * @param inActionCode The action to be executed.
   */
  private static void addPwHandleData(IData inData, String inOneHandle, String inPw, String[] inHandles, int inActionCode) {
    // A null inData is ignored. The sub-document is added under opeNotify.
    if (inData != null) {
      IDataCursor csr = inData.getCursor();
      // Build sub IData
      IData handleData = makeHandleData(inOneHandle, inPw, inHandles, inActionCode);
      // Add data to input
      csr.insertAfter(KEY_HANDLE_DOC, handleData);
      csr.destroy();
    }
  }

  /**
   * Construct and return an {@link IData} object to be embedded into the
   * an input object for the notification of the SecurePasswordManager.
   * @param inOneHandle The single handle to be stored or removed.
   * @param inPw The password to be stored
   * @param inHandles The array of handles to be removed.
   * @param inActionCode The action to be executed [ACTION_REMOVE_ALL | <other>].
   * @return The {@link IData} object to be embedded.
   */
  private static IData makeHandleData(String inOneHandle, String inPw, String[] inHandles, int inActionCode) {
    // Build subdoc IData
    IData returnData = IDataFactory.create();
    // Build the single handle if indicated
    IDataCursor csr = returnData.getCursor();
    if (inOneHandle != null) {
      csr.insertAfter(KEY_HANDLE, inOneHandle);
    }
    // Handle Password
    if (inPw != null) {
      // An empty password is sent unencoded as "", so the receiver can tell it apart from an
      // absent password; pwNotifyDetails mirrors this.
      if (inPw.length() == 0) {
        csr.insertAfter(KEY_PW, "");
      } else {
        // Encode the intended password so that it may pass a TN validation check and be stored.
        csr.insertAfter(KEY_PW, Base64.encodeUTF8(inPw));
      }
    }
    // Build the array of handles if stated
    if (inHandles != null) {
      csr.insertAfter(KEY_HANDLE_ARRAY, inHandles);
    }
    // The action is always written as a string, so ACTION_REMOVE_ALL travels as "2".
    csr.insertAfter(KEY_ACTION, String.valueOf(inActionCode));
    csr.destroy();
    return returnData;
  }

  /**
   * Obtain the notification information, if present, from the input {@link
   * IData} and communicate with the SecurePasswordManager as indicated.
   * @param inData The {@link IData} from which notification instructions are taken.
   * @throws PasswordManagerException An error in the password manager prevented proper execution of the action.
   */
  private static void processPwNotification(IData inData) throws PasswordManagerException {
    if (inData != null) {
      IDataCursor csr = inData.getCursor();
      // Without an opeNotify sub-document the password manager is not touched.
      IData opeData = IDataUtil.getIData(csr, KEY_HANDLE_DOC);
      if (opeData != null) {
        pwNotifyDetails(opeData);
      }
      csr.destroy();
    }
  }

  /**
   * Examine the validated notification information and apply as indicated.
   * @param inData The {@link IData} from which notification instructions are taken.
   * @throws PasswordManagerException An error in the password manager prevented proper execution of the action.
   */
  private static void pwNotifyDetails(IData inData) throws PasswordManagerException {
    if (inData != null) {
      IDataCursor csr = inData.getCursor();
      String oneHandle = IDataUtil.getString(csr, KEY_HANDLE);
      String dataStr = IDataUtil.getString(csr, KEY_PW);
      String[] handles = IDataUtil.getStringArray(csr, KEY_HANDLE_ARRAY);
      // Decode password string from base 64 into UTF-8
      String pw = null;
      // "" stays empty rather than being decoded, so an empty password can still be stored.
      if (dataStr != null && dataStr.length() == 0) {
        pw = "";
      } else {
        pw = (dataStr == null) ? null : Base64.decodeUTF8(dataStr);
      }
      int action = IDataUtil.getInt(csr, KEY_ACTION, -1);
      csr.destroy();
      switch(action) {
        case ACTION_STORE:
        {
          // Storing needs a non-empty handle and a non-null password; an empty password is
          // allowed.
          if (oneHandle != null && oneHandle.length() > 0 && pw != null) {
            // Store the password at the given handle
            PasswordHelper.storePassword(oneHandle, pw);
          }
          break;
        }
        case ACTION_REMOVE:
        {
          if (oneHandle != null && oneHandle.length() > 0) {
            // Remove the password from the SecurePasswordManager
            PasswordHelper.removePassword(oneHandle);
          }
          break;
        }
        case ACTION_REMOVE_ALL:
        {
          // Remove all passwords in the handles array
          if (handles != null && handles.length > 0) {
            // Stops at the first handle whose removal throws, leaving later handles in place.
            for (int ndx=0; ndx < handles.length; ndx++) {
              PasswordHelper.removePassword(handles[ndx]);
            }
          }
          break;
        }
        default:
        {
          break;
        }
      }
    }
  }
}
