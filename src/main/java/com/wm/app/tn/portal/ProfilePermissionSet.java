/*
 * Defines the permission keys that apply to a trading partner profile and gives each key a display
 * text. A static initializer fixes the ordered key array once per class load, choosing the longer
 * list with the EDI control number key when RoleBasedAccess.isEDIInstalled() reports true. Both
 * constructors size the underlying PermissionSet from that array. A separate map from key to text
 * is built lazily on the first getPermissionName call and reused afterwards.
 */
package com.wm.app.tn.portal;

import com.wm.app.tn.err.SystemLog2;

import java.util.HashMap;

public class ProfilePermissionSet extends PermissionSet
{
    /**
     * Each constant is used both as an entry of allPermissions and as a key of the name map, so
     * the two uses must keep the same value.
     */
    public static final String VIEW_PROFILE                  = "vprof";
    public static final String EDIT_PROFILE_SUMMARY          = "EPS";
    public static final String EDIT_EXTERNAL_IDS             = "EEXID";
    public static final String EDIT_CONTACTS                 = "ECont";
    public static final String EDIT_ADDRESSES                = "EA";
    public static final String VIEW_DELIVERY_SETTINGS        = "VDS";
    public static final String EDIT_DELIVERY_SETTINGS        = "EDS";
    public static final String VIEW_EXTENDED_FIELDS          = "VEF";
    public static final String EDIT_EXTENDED_FIELDS          = "EEF";
    public static final String VIEW_PROFILE_GROUP_MEMBERSHIP = "VPGM";
    public static final String EDIT_PROFILE_GROUP_MEMBERSHIP = "EPGM";
    public static final String VIEW_USERS                    = "VU";
    public static final String EDIT_USERS                    = "EU";
    public static final String VIEW_CERTIFICATES             = "VC";
    public static final String EDIT_CERTIFICATES             = "ECert";
    public static final String VIEW_CONTACTS                 = "VCont";
    public static final String CREATE_PROFILES               = "cprof";
    
    /**
     * Added to allPermissions only on the EDI branch of the static initializer, though the name
     * map holds it in both cases.
     */
    public static final String EDIT_EDI_CONTROL_NUMBER       = "EDI_ECN";

    
    public ProfilePermissionSet()
    {
    	// Passes only the key count; the static initializer has always run before any constructor,
    	// so allPermissions is set by this point.
    	super(allPermissions.length);

    }

    public ProfilePermissionSet(String[] permissions)
    {
    	// The given keys are handed on together with the full ordered array, so getOrderedKeys
    	// reports the array order rather than the caller's order.
    	super(allPermissions.length, allPermissions, permissions);

    }

    /**
     * Public and non-final, and returned as is by getOrderedKeys, so a caller that writes into it
     * changes the key order for every instance.
     */
    public static String[] allPermissions;
    /**
     * Null until the first getPermissionName call fills it.
     */
    private static HashMap<String, String> profilePermissionMap = null;
    

    static {
    	// RoleBasedAccess.isEDIInstalled() returns true unconditionally, so the first list is the
    	// one used: 17 keys ending with EDIT_EDI_CONTROL_NUMBER, against 16 in the other branch.
    	if (RoleBasedAccess.isEDIInstalled()) {
    		allPermissions = new String[]{VIEW_PROFILE, CREATE_PROFILES, EDIT_PROFILE_SUMMARY, 
    	    	    EDIT_EXTERNAL_IDS, EDIT_ADDRESSES, EDIT_PROFILE_GROUP_MEMBERSHIP, VIEW_CONTACTS, 
    	    	    EDIT_CONTACTS, VIEW_DELIVERY_SETTINGS, EDIT_DELIVERY_SETTINGS, VIEW_EXTENDED_FIELDS, 
    	    	    EDIT_EXTENDED_FIELDS, VIEW_USERS, EDIT_USERS, VIEW_CERTIFICATES, EDIT_CERTIFICATES, EDIT_EDI_CONTROL_NUMBER};
    	} else {
    		allPermissions = new String[]{VIEW_PROFILE, CREATE_PROFILES, EDIT_PROFILE_SUMMARY, 
    	    	    EDIT_EXTERNAL_IDS, EDIT_ADDRESSES, EDIT_PROFILE_GROUP_MEMBERSHIP, VIEW_CONTACTS, 
    	    	    EDIT_CONTACTS, VIEW_DELIVERY_SETTINGS, EDIT_DELIVERY_SETTINGS, VIEW_EXTENDED_FIELDS, 
    	    	    EDIT_EXTENDED_FIELDS, VIEW_USERS, EDIT_USERS, VIEW_CERTIFICATES, EDIT_CERTIFICATES};
    	}
    	
    }

    /**
     * Returns the shared static array itself, not a copy; grantAllPermissions in RoleBasedAccess
     * walks this order.
     */
    public String[] getOrderedKeys()
    {
        return allPermissions;
    }
	/**
	 * Replaces the map with a new one holding display text for all 17 keys, each text being
	 * whatever SystemLog2.clientFormat returns for the message number given alongside it.
	 */
	private static void forceRefreshProfilePermissionMap() {
  	  profilePermissionMap = new HashMap<String, String>() ;
  	  profilePermissionMap.put(ProfilePermissionSet.VIEW_PROFILE, 
			  SystemLog2.clientFormat(2, 1098, null));
  	  profilePermissionMap.put(ProfilePermissionSet.EDIT_PROFILE_SUMMARY, SystemLog2.
  			  clientFormat(2, 1099, null));
  	  profilePermissionMap.put(ProfilePermissionSet.EDIT_EXTERNAL_IDS, SystemLog2.
  			  clientFormat(2, 1100, null));
  	  profilePermissionMap.put(ProfilePermissionSet.EDIT_ADDRESSES, SystemLog2.
  			  clientFormat(2, 1101, null));
  	  profilePermissionMap.put(ProfilePermissionSet.EDIT_PROFILE_GROUP_MEMBERSHIP, 
  			  SystemLog2.clientFormat(2, 1102, null));
  	  profilePermissionMap.put(ProfilePermissionSet.VIEW_CONTACTS, 
  			  SystemLog2.clientFormat(2, 1103, null));
  	  profilePermissionMap.put(ProfilePermissionSet.EDIT_CONTACTS, 
  			  SystemLog2.clientFormat(2, 1104, null));
  	  profilePermissionMap.put(ProfilePermissionSet.VIEW_DELIVERY_SETTINGS, 
  			  SystemLog2.clientFormat(2, 1105, null));
  	  profilePermissionMap.put(ProfilePermissionSet.EDIT_DELIVERY_SETTINGS, 
  			  SystemLog2.clientFormat(2, 1106, null));
  	  profilePermissionMap.put(ProfilePermissionSet.VIEW_EXTENDED_FIELDS, 
  			  SystemLog2.clientFormat(2, 1107, null));
  	  profilePermissionMap.put(ProfilePermissionSet.EDIT_EXTENDED_FIELDS, 
  			  SystemLog2.clientFormat(2, 1108, null));
  	  profilePermissionMap.put(ProfilePermissionSet.VIEW_USERS, 
  			  SystemLog2.clientFormat(2, 1109, null));
  	  profilePermissionMap.put(ProfilePermissionSet.EDIT_USERS, 
  			  SystemLog2.clientFormat(2, 1110, null));
  	  profilePermissionMap.put(ProfilePermissionSet.VIEW_CERTIFICATES, 
  			  SystemLog2.clientFormat(2, 1111, null));
  	  profilePermissionMap.put(ProfilePermissionSet.EDIT_CERTIFICATES, 
  			  SystemLog2.clientFormat(2, 1112, null));
  	  profilePermissionMap.put(ProfilePermissionSet.CREATE_PROFILES, 
  			  SystemLog2.clientFormat(2, 1115, null));
  	  profilePermissionMap.put(ProfilePermissionSet.EDIT_EDI_CONTROL_NUMBER, 
  			  SystemLog2.clientFormat(2, 1139, null));
  	}
	/**
	 * Builds the map on first use only, and later lookups reuse it. A key that is not in the map
	 * yields null from HashMap.get.
	 */
	public static String getPermissionName(String key) {
		if(profilePermissionMap == null) {
			forceRefreshProfilePermissionMap();
		}
		return profilePermissionMap.get(key);
	}

}
