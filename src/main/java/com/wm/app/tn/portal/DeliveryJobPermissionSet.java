package com.wm.app.tn.portal;

import com.wm.app.tn.err.SystemLog2;

import java.util.HashMap;

/**
 * Encodes the permissions on a delivery job.
 **/
public class DeliveryJobPermissionSet extends PermissionSet {
	
    /** Default constructor - initializes the permission set to be
     * empty.  All permissions will be false.
     **/
    public DeliveryJobPermissionSet() {
	// All five flags start false; the array length tracks allPermissions.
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
    public DeliveryJobPermissionSet(String orderedPermissions[]) {
	// Flags follow the order of allPermissions, so a key's position there is its storage slot.
	super(allPermissions.length, allPermissions, orderedPermissions);
    }
    
    private static HashMap<String, String> deliveryJobMap = null;
    /** ViewTask permission constant */
    public static final String VIEW_TASK    = "DJ_VIEW";
    /** Restart Task permission constant */
    public static final String RESTART_TASK = "DJ_RESTART";
    /** Stop permission constant */
    public static final String STOP_TASK    = "DJ_STOP";
    /** Delete permission constant */
    public static final String DELETE_TASK  = "DJ_DEL";
    /** Re-assign permission constant */
    public static final String REASSIGN_TASK  = "DJ_RE";
    
    /** Complete list of permissions for delivery job entry permission set */
    public static final String [] allPermissions = new String [] {
        VIEW_TASK, RESTART_TASK, STOP_TASK, DELETE_TASK, REASSIGN_TASK
    };

    /**
     * The order of allPermissions fixes flag positions; new keys belong at the end.
     */
    @Override
    public String[] getOrderedKeys() {
	return allPermissions;
    }
    
    /**
     * Every key in allPermissions has a display name entry here; a new key needs an entry too or
     * its name lookup returns null.
     */
    private static void forceRefreshDeliveryJobMap() {
        deliveryJobMap = new HashMap<String, String>();
        deliveryJobMap.put(VIEW_TASK, SystemLog2.clientFormat(2, 1091, null));
        deliveryJobMap.put(RESTART_TASK,SystemLog2.clientFormat(2, 1092, null));
        deliveryJobMap.put(STOP_TASK, SystemLog2.clientFormat(2, 1093, null));
        deliveryJobMap.put(DELETE_TASK, SystemLog2.clientFormat(2, 1094, null));
        deliveryJobMap.put(REASSIGN_TASK, SystemLog2.clientFormat(2, 1095, null));
    }
    
    /**
     * Builds the cache on first call; returns null for a key not in the map.
     */
    public static String getPermissionName(String key){
	if (deliveryJobMap == null){
	   forceRefreshDeliveryJobMap();
	}
	return deliveryJobMap.get(key);
    }
    
}
