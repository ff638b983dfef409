package com.wm.app.tn.util;

import com.wm.app.b2b.client.lic.ClientKeyInfo;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Manages console security restrictions.
 */
public class TNSecurity {

	/**
	 * Indexes into features; init sizes the array to 4, so new features need a larger array.
	 */
	public static final int CREATE_DOCTYPES = 0;
	public static final int XACTN_ANALYSIS = 1;
	public static final int QRY_TASKS = 2;
	public static final int QRY_CONVERSATIONS = 3;
	
	private static int[] features = null;
	
	/**
	 * Values kept in features: 0 shows and runs, 2 hides only in the console, 1 also blocks the
	 * server.
	 */
	private static final int ENABLED = 0;
	private static final int DISABLED = 1;	
	private static final int DISABLED_CONS = 2; 
	public static final int UNLIMITED_PARTNERS = -1;
	
	public static void init() {
		// A fresh int array is all zeros, so every feature starts ENABLED unless isOEM() is true.
		features = new int[4];
		if (isOEM()) {
			features[CREATE_DOCTYPES] = DISABLED;
			features[XACTN_ANALYSIS] = DISABLED_CONS;
			features[QRY_TASKS] = DISABLED_CONS;
			features[QRY_CONVERSATIONS] = DISABLED_CONS;
		}		
	}
	/**
	 * Returns whether the given feature is disabled. Always returns false for enterprise.
	 * Should be only used when the server needs to prevent this feature from being
	 * run; use isDisabledConsole if this needs to be reported to the console
	 * 
	 * @param feature feature to be checked.
	 * @return true if the feature is completely disabled.
	 */
	public static boolean isDisabled(int feature, User user) {
		
		// Lazy init is unsynchronized; concurrent first calls may each build the array, with
		// identical contents.
		if(features == null)
			init();
		
		if(feature < 0 || feature > (features.length - 1))
			throw new IllegalArgumentException(SystemLog2.clientFormat(3, 1028));
		
		// Only DISABLED counts here; DISABLED_CONS features still run on the server.
		return (features[feature] == 1);
	}

	/**
	 * Returns whether the given feature display should be disabled for the console.
	 * Always returns false for enterprise.
	 * 
	 * @param feature feature to be checked.
	 * @return true if the feature is disabled for the console.
	 */
	public static boolean isDisabledConsole(int feature, User user) {
		
		if(features == null)
			init();
			
		if(feature < 0 || feature > (features.length - 1))
			throw new IllegalArgumentException(SystemLog2.clientFormat(3, 1028));
		
		// Any non-ENABLED value, including DISABLED_CONS, hides the feature in the console.
		return (features[feature] != 0);
	}
	
	public static IData getConsoleRestrictions(User u) {
		
		if(features == null)
			init();
		
		IData d = IDataFactory.create();
		IDataCursor cur = d.getCursor();
        // Each insertAfter adds after the previous entry, so the four keys stay in this order.
        cur.insertAfter("Create doctypes", isDisabledConsole(CREATE_DOCTYPES, u) ? "disabled" : "enabled");
        cur.insertAfter("Transaction analysis", isDisabledConsole(XACTN_ANALYSIS, u) ? "disabled" : "enabled");
        cur.insertAfter("Query tasks", isDisabledConsole(QRY_TASKS, u) ? "disabled" : "enabled");
        cur.insertAfter("Query conversations", isDisabledConsole(QRY_CONVERSATIONS, u) ? "disabled" : "enabled");
        cur.destroy();
        return d;
	}
	
	/**
	 * With false here, init leaves all features enabled.
	 */
	public static boolean isOEM() {
		return false;
	}
		
	public static boolean isTNServer() {
		return ClientKeyInfo.isTNServer();
	}
	
	/**
	 * Tells whether we are running as server, according to the license key.
	 */
	public static boolean isServer() {
		return ClientKeyInfo.isServer();
	}
	
	/**
	 * Tells whether we are running as partner, according to the license key.
	 */
	public static boolean isTNPartner() {
		return ClientKeyInfo.isTNPartner();
	}
	
	public static int getMaxPartners() {
		return ClientKeyInfo.getMaxTNPartners();
	}
}
