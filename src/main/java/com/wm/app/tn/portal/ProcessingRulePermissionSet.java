package com.wm.app.tn.portal;

import com.wm.app.tn.err.SystemLog2;

import java.util.HashMap;

public class ProcessingRulePermissionSet extends PermissionSet {
 
	/** Default constructor - initializes the permission set to be
     * empty.  All permissions will be false.
     **/
    public ProcessingRulePermissionSet() {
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
    public ProcessingRulePermissionSet(String orderedPermissions[]) {
	super(allPermissions.length, allPermissions, orderedPermissions);
    }
    
    
    private static HashMap<String, String> processingRuleMap = null;
    
    /** View permission constant */
    public static final String VIEW_PROCESSINGRULE = "VPROCRULE";
    /** Edit permission constant */
    public static final String EDIT_PROCESSINGRULE = "EPROCRULE";
    /** Create permission constant */
    public static final String CREATE_PROCESSINGRULES = "CPROCRULES";
    
    
    /** Complete list of permissions for processing rule permission set */
    public static final String [] allPermissions = new String [] {
        VIEW_PROCESSINGRULE,  CREATE_PROCESSINGRULES, EDIT_PROCESSINGRULE
    };
   
    @Override
    public String[] getOrderedKeys() {
	return allPermissions;
    }
    
    private static void forceRefreshProcessingRulePermissionMap() {
	processingRuleMap = new HashMap<String, String>();
	processingRuleMap.put(VIEW_PROCESSINGRULE, SystemLog2.clientFormat(2, 1147, null));
	processingRuleMap.put(CREATE_PROCESSINGRULES, SystemLog2.clientFormat(2, 1149, null));
	processingRuleMap.put(EDIT_PROCESSINGRULE, SystemLog2.clientFormat(2, 1148, null));
      }
    
    public static String getPermissionName(String key){
	if (processingRuleMap == null){
		forceRefreshProcessingRulePermissionMap();
       	}
	return processingRuleMap.get(key);
      }
   
}
