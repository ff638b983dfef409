package com.wm.app.tn.portal;

import com.wm.app.tn.err.SystemLog2;

import java.util.HashMap;

/**
 * Transaction Analysis Portlet Permission Set
 * 
 */
public class TransactionAnalysisPermissionSet extends PermissionSet {
	
	public static final String VIEW_TRANSACTIONS = "TAPS_VT";

	public static final String REPROCESS = "TAPS_REP";

	public static final String RESUBMIT = "TAPS_RESUB";
	
	public static final String EDIT_USER_STATUS_ATTRIBUTES = "TAPS_EUSA";
	
	public static final String EDIT_COMMENT = "TAPS_ECOM";
	
	public static final String VIEW_CONTENT = "TAPS_VC";
	
	public static final String EDIT_CONTENT = "TAPS_EC";
	
	public static final String EDIT_EDI_FA_STATUS = "EDI_EFS";
	
	public static final String EDIINT_RESUME_AS2_TRANSFER = "EDIINT_RAT";

	// The list of all permissions possible for this role.
	//
	public static String [] allPermissions;

	// Label lookups for permissions
	//
	private static HashMap<String,String> transactionMap = null;
	
	/**
	 * Transaction Analysis Portlet Permission Set constructor
	 */
	public TransactionAnalysisPermissionSet() {
		// Sized from allPermissions, which the static block has already filled by the time any
		// constructor runs.
		super(TransactionAnalysisPermissionSet.allPermissions.length);
	}

	/**
	 * Transaction Analysis Portlet Permission Set constructor
	 */
	public TransactionAnalysisPermissionSet(String[] perms) {
		// Passes the full ordered key list along with the granted keys, so the set is sized and
		// ordered from allPermissions.
		super(TransactionAnalysisPermissionSet.allPermissions.length,
				TransactionAnalysisPermissionSet.allPermissions, perms);
	}

	/**
	 * Ordered list of all permission keys of this set.
	 */
	public String[] getOrderedKeys() {
		return TransactionAnalysisPermissionSet.allPermissions;
	}

	/**
	 * Rebuilds the map of permission keys to their display labels.
	 */
	private static void forceRefreshTransactionMap()  {

        transactionMap = new HashMap<String,String>();
        // Labels are fetched through clientFormat once, when the map is built, not on each lookup.
        transactionMap.put(VIEW_TRANSACTIONS, SystemLog2.clientFormat(2, 1084,null));
        transactionMap.put(REPROCESS, SystemLog2.clientFormat(2, 1085,null));
        transactionMap.put(RESUBMIT, SystemLog2.clientFormat(2, 1086,null));
        transactionMap.put(EDIT_USER_STATUS_ATTRIBUTES, SystemLog2.clientFormat(2, 1087,null));
        // EDIT_EDI_FA_STATUS gets a label even when EDI is absent and the key is left out of
        // allPermissions.
        transactionMap.put(EDIT_EDI_FA_STATUS, SystemLog2.clientFormat(2, 1140,null));
        transactionMap.put(EDIT_COMMENT, SystemLog2.clientFormat(2, 1088,null));
        transactionMap.put(VIEW_CONTENT, SystemLog2.clientFormat(2, 1089,null));
        transactionMap.put(EDIT_CONTENT, SystemLog2.clientFormat(2, 1090,null));
        transactionMap.put(EDIINT_RESUME_AS2_TRANSFER, SystemLog2.clientFormat(2, 1167,null));
    }
	
	/**
	 * Return a string suitable for identifying a permission in a console.
	 * 
	 * @param key
	 *            The permission to translate.
	 * @return A string which may be used to display the permission.
	 */
	public static String getPermissionName(String key) {
		// Built lazily on first lookup and never rebuilt afterwards; the check and the build are
		// unsynchronized.
		if (transactionMap == null)
			forceRefreshTransactionMap();
		// An unknown or null key gives null, since HashMap allows a null key and returns null when
		// it is missing.
		return transactionMap.get(key);		
	}
	
    static
    {
        // The EDI check runs once, when the class is loaded, so allPermissions never changes
        // afterwards in this class; order here is the order getOrderedKeys returns.
        if (RoleBasedAccess.isEDIInstalled())
        {
        	// With EDI installed the set holds nine keys, EDIT_EDI_FA_STATUS sitting right after
        	// EDIT_USER_STATUS_ATTRIBUTES; without EDI it holds eight.
        	allPermissions =new String [] {
        			VIEW_TRANSACTIONS, REPROCESS,
				RESUBMIT, EDIT_USER_STATUS_ATTRIBUTES,EDIT_EDI_FA_STATUS,EDIINT_RESUME_AS2_TRANSFER, EDIT_COMMENT, VIEW_CONTENT, EDIT_CONTENT} ;
        }
        else
        {
        	allPermissions =new String [] {
        			VIEW_TRANSACTIONS, REPROCESS,
				RESUBMIT, EDIT_USER_STATUS_ATTRIBUTES,EDIINT_RESUME_AS2_TRANSFER, EDIT_COMMENT, VIEW_CONTENT, EDIT_CONTENT} ;
        }
    }

}
