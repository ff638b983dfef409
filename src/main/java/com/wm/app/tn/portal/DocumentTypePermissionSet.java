package com.wm.app.tn.portal;

import com.wm.app.tn.err.SystemLog2;

import java.util.HashMap;

/**
 * Permissions on document types and their attributes, backed by one flag per key in
 * allPermissions.
 */
public class DocumentTypePermissionSet extends PermissionSet {
	
	/** Default constructor - initializes the permission set to be
     * empty.  All permissions will be false.
     **/
    public DocumentTypePermissionSet() {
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
    public DocumentTypePermissionSet(String orderedPermissions[]) {
	// Flags are set only for supplied keys that appear in allPermissions.
	super(allPermissions.length, allPermissions, orderedPermissions);
    }
    
    
    private static HashMap<String, String> doctypePermissionMap = null;
    
    /** View permission constant */
    public static final String VIEW_DOCTYPE = "VDOCTYPE";
    /** Edit permission constant */
    public static final String EDIT_DOCTYPE = "EDOCTYPE";
    /** Create permission constant */
    public static final String CREATE_DOCTYPES = "CDOCTYPES";
    /** View attributes permission constant */
    public static final String VIEW_ATTRIBUTES = "VATTRIBUTES";
    /** Manage attributes permission constant */
    public static final String MANAGE_ATTRIBUTES = "MATTRIBUTES";
    
    
    
    /** Complete list of permissions for document type permission set */
    public static final String [] allPermissions = new String [] {
        VIEW_DOCTYPE,  CREATE_DOCTYPES, EDIT_DOCTYPE, VIEW_ATTRIBUTES, MANAGE_ATTRIBUTES
    };
    
    @Override
    public String[] getOrderedKeys() {
	// Returns the shared array itself; flag index i is allPermissions[i], where create comes
	// before edit, unlike the order of the constants.
	return allPermissions;
    }
    
    /**
     * Map order does not matter, but each key in allPermissions needs an entry or
     * getPermissionName returns null.
     */
    private static void forceRefreshDocTypePermissionMap() {
        doctypePermissionMap = new HashMap<String, String>();
        doctypePermissionMap.put(VIEW_DOCTYPE, SystemLog2.clientFormat(2, 1163, null));
        doctypePermissionMap.put(EDIT_DOCTYPE, SystemLog2.clientFormat(2, 1143, null));
        doctypePermissionMap.put(CREATE_DOCTYPES, SystemLog2.clientFormat(2, 1144, null));
        doctypePermissionMap.put(VIEW_ATTRIBUTES, SystemLog2.clientFormat(2, 1145, null));
        doctypePermissionMap.put(MANAGE_ATTRIBUTES, SystemLog2.clientFormat(2, 1146, null));
    }
    
    /**
     * Lazy one-time build of the display name cache; unknown keys give null.
     */
    public static String getPermissionName(String key){
	if (doctypePermissionMap == null){
		forceRefreshDocTypePermissionMap();
	}
	return doctypePermissionMap.get(key);
    }
    

}
