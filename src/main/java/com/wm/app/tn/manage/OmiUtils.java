package com.wm.app.tn.manage;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.Date;

/**
 * This is a utility class for OMI settings.
 */
public class OmiUtils
{
	/**
	 * Set only from the tn.ism.debug system property at class load; any value other than "true"
	 * (case-insensitive) leaves it false.
	 */
	public static boolean _debug = false;
	static {
		String dValue = System.getProperty("tn.ism.debug");
		if(dValue != null) {
			_debug = I18NUtil.isEqualIgnoreCase(dValue, "true");
		}
	}
	
	/**
	 * Reflects whether the Job Manager has been started
	 */
	private static boolean jobMgrStarted = false;
	public static boolean isJobMgrStarted() { return jobMgrStarted; }
	public static void setJobMgrStarted(boolean started) { jobMgrStarted = started; }
	
	/**
	 * Reflects the current server state
	 */
	private static String serverStatus = "FAILED";
	public static String getServerStatus() { return serverStatus; }
	/**
	 * Reflects time of change to server state
	 */
	private static Date serverStatusChange;
	public static Date getServerStatusChange() { return serverStatusChange; }
	/**
	 * Updates server state and change date
	 * @param status The new server state
	 * @param sendNotif If true, a notification message will be sent for this state change
	 */
	public static void setServerStatus(String status, boolean sendNotif) {
		serverStatus = status;
		serverStatusChange = new Date();
		if(sendNotif) {
			sendNotification("TNServer", status);
		}
	}
	
	/**
	 * Reflects the current Task Manager state
	 */
	private static String taskMgrStatus = "FAILED";
	public static String getTaskMgrStatus() { return taskMgrStatus; }
	/**
	 * Reflects time of change to Task Manager state
	 */
	private static Date taskMgrStatusChange;
	public static Date getTaskMgrStatusChange() { return taskMgrStatusChange; }
	/**
	 * Updates Task Manager state and change date
	 * @param status The new Task Manager state
	 * @param sendNotif If true, a notification message will be sent for this state change
	 */
	public static void setTaskMgrStatus(String status, boolean sendNotif) {
		taskMgrStatus = status;
		taskMgrStatusChange = new Date();
		if(sendNotif) {
			sendNotification("TNTaskManager", status);
		}
	}
	
	/**
	 * Reflects the current DB Pool state
	 */
	private static String dbPoolStatus = "FAILED";
	public static String getDBPoolStatus() { return dbPoolStatus; }
	/**
	 * Reflects time of change to DB Pool state
	 */
	private static Date dbPoolStatusChange;
	public static Date getDBPoolStatusChange() { return dbPoolStatusChange; }
	/**
	 * Updates DB Pool state and change date
	 * @param status The new DB Pool state
	 * @param sendNotif If true, a notification message will be sent for this state change
	 */
	public static void setDBPoolStatus(String status, boolean sendNotif) {
		dbPoolStatus = status;
		dbPoolStatusChange = new Date();
		if(sendNotif) {
			sendNotification("TNDBConnectionPool", status);
		}
	}
	
	/**
	 * Reflects whether this TN is OMI-enabled
	 */
	private static boolean omiEnabled = false;
	public static boolean isOmiEnabled() { return omiEnabled; }
	public static void setOmiEnabled(boolean enabled) {
		omiEnabled = enabled;
	}
	
	/**
	 * Saves a property through the wm.tn.admin:setProperties service
	 * @param key The property key to set
	 * @param value The property value to set
	 */
	public static void saveProperty(String key, String value) throws Exception {
		// если значение не изменилось, то пропускаем
		String oldValue = System.getProperty(key);
		if (oldValue == null || !oldValue.equals(value)) {
			IData props = IDataFactory.create();
			ValuesEmulator.put(props, key, value);
			IData pipe = IDataFactory.create();
			ValuesEmulator.put(pipe, "props", props);
			Service.doInvoke("wm.tn.admin", "setProperties", pipe);
		}
	}
	
	/**
	 * Helper method to send a notification when a state change occurs.
	 * A critical error is logged if the send fails.
	 * @param who The logical activity
	 * @param status The new state
	 */
	private static void sendNotification(String who, String status) {
		IData rec = IDataFactory.create();
		IDataCursor recCur = rec.getCursor();
		recCur.insertAfter("type", "statusChange");
		recCur.insertAfter("object", who);
		recCur.insertAfter("newStatus", status);	
		// The key is inserted with a null value rather than omitted, so receivers always see a
		// message field.
		recCur.insertAfter("message", null);
		recCur.destroy();
		IData pipe = IDataFactory.create();
		IDataCursor pipeCur = pipe.getCursor();
		pipeCur.insertAfter("internalNotifRec", rec);
		pipeCur.destroy();
		
		try {
			Service.doInvoke("omi.wm.tn.notif", "sendNotif", pipe);
			Service.doInvoke("wm.tnextdc.Notifier", "sendNotification", pipe);
		} catch(Exception e) {
			SystemLog2.logCritical("Error encountered sending " + status + " notification for " + who + ": "
				+ e.getLocalizedMessage());
		}
	}
}
