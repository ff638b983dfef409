package com.wm.app.tn.portal;

import com.wm.app.tn.err.SystemLog2;

import java.util.HashMap;

/**
 * Encodes the permissions on a activity log entry.
 **/
public class ActivityLogEntryPermissionSet extends PermissionSet {
	
    /** Default constructor - initializes the permission set to be
     * empty.  All permissions will be false.
     **/
    public ActivityLogEntryPermissionSet() {
	// The storage size always comes from allPermissions, so adding a key there widens every new
	// set.
	super(allPermissions.length);
    }

    /** Constructor - initializes the permission set based
     * on the array of permissions passed to it.  If a permission
     * is present in the supplied array, it will be set to true in
     * the resulting permission set object.  If a permission is not
     * present in the supplied array, it will be set to false.
     *
     * @param orderedPermissions An array of permissions that have been
     * set for the object on which these permissions apply.
     **/
    public ActivityLogEntryPermissionSet(String orderedPermissions[]) {
	// Each supplied key that matches an entry in allPermissions sets the flag at that entry's
	// index; unknown keys are ignored.
	super(allPermissions.length, allPermissions, orderedPermissions);
    }
    
    private static HashMap<String, String> activityLogMap = null;
    
    /** View permission constant */
    public static final String VIEW_ACTIVITY_LOG = "AL_VIEW";
    /** Delete permission constant */
    public static final String DELETE_ACTIVITY_LOG = "AL_DEL";
    
    /** Complete list of permissions for activity log entry permission set */
    public static final String [] allPermissions = new String [] {
        VIEW_ACTIVITY_LOG, DELETE_ACTIVITY_LOG
    };

    /**
     * Index i of the flag array is the key allPermissions[i], so entries may only be appended;
     * reordering would change what stored flags mean.
     */
    @Override
    public String[] getOrderedKeys() {
	return allPermissions;
    }
    
    /**
     * Display names come from client message resources, built once and cached; a key with no entry
     * here yields null from getPermissionName.
     */
    private static void forceRefreshActivityLogMap() {
        activityLogMap = new HashMap<String, String>();
        activityLogMap.put(VIEW_ACTIVITY_LOG, SystemLog2.clientFormat(2, 1096, null));
        activityLogMap.put(DELETE_ACTIVITY_LOG, SystemLog2.clientFormat(2, 1097, null));
    }
    
    /**
     * Lazily builds the map on first use. Returns null for keys that are not activity log
     * permissions.
     */
    public static String getPermissionName(String key){
	if (activityLogMap == null){
	   forceRefreshActivityLogMap();
	}
	return activityLogMap.get(key);
    }
    
}
