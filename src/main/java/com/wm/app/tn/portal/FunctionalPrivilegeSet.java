package com.wm.app.tn.portal;

import com.wm.app.tn.err.SystemLog2;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Encodes the functional privileges.
 **/
public class FunctionalPrivilegeSet extends PermissionSet implements Serializable {

	/** Default constructor - initializes the permission set to be
	 * empty.  All permissions will be false.
	 **/
	public FunctionalPrivilegeSet() {
		// Uses allPermissions as chosen when the class loaded, so its size depends on whether EDI
		// is installed.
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
	public FunctionalPrivilegeSet(String orderedPermissions[]) {
		// Keys valid only in the other install variant are dropped because they are not in
		// allPermissions.
		super(allPermissions.length, allPermissions, orderedPermissions);
	}

	/**
	 * Cached localized display names, keyed by privilege key.
	 */
	private static HashMap<String, String> functionalPrivilegeMap = null;
	/** Manage public queues permission constant */
	public static final String MANAGE_PUBLIC_QUEUES = "fp_queue";
	/** Manage groups permission constant*/
	public static final String MANAGE_PROFILE_GROUPS = "fp_groups";
	/** Delete partner profile permission constant*/
	public static final String DELETE_PARTNER_PROFILE = "fp_dprof";
	/** Manage extended profile fields permission constant*/
	public static final String MANAGE_EXTENDED_PROFILE_FIELDS = "fp_mepf";
	/** Add External ID Types */
	public static final String ADD_EXTERNAL_ID_TYPES = "fp_aeidt";
	/** Show SQL */
	public static final String SHOW_SQL = "fp_sql";
	/** Manage TN BAM Configuration */
	public static final String MANAGE_TNBAM_CONFIGURATION = "fp_tnbamConf";
	/** Show User Preferences */
	public static final String SHOW_USERPREF = "fp_tn_userpref";
	/** Edit User Preferences */
	public static final String EDIT_USERPREF = "fp_edit_tn_userpref";
	/** Show B2B Properties */
	public static final String SHOW_TN_PROPERTIES  = "fp_view_tn_props";
	/** Edit B2B Properties */
	public static final String EDIT_TN_PROPERTIES  = "fp_edit_tn_props";
	/** Certificate query */
	public static final String CERTIFICATE_QUERY = "fp_certquery";
	/** Manage Archival Services permission */
	public static final String MANAGE_ARCHIVAL_SETTING = "fp_archival";
	/** Manage Delivery Services */
	public static final String MANAGE_DELIVERY_SETTINGS = "fp_delivery";
	/** Submit Document to TN server */
	public static final String SUBMIT_DOC_TO_TN = "fp_submit_doc";
	/** Manage TN Data Export Import */
	public static final String MANAGE_TNDATA_EXPORTIMPORT = "fp_tndata_expimp";
	/** Partner Onboarding Administration Rights */
	public static final String ADMINISTRING_PARTNER_ONBOARDING = "fp_prtn_adminonb";
	/** User Partner Onboarding Rights */
	public static final String USER_PARTNER_ONBOARDING = "fp_prtn_useronb";

	/** Privilege for EDI Control Number Sequences access*/
	public static final String MANAGE_EDI_CONTROL_NUMBER = "fp_manage_edi_cn";
	
	/** Complete list of permissions for functional privilege entry permission set */
	public static String [] allPermissions;

	//Initializing allPermissions based on the TN-EDI Installation
	static {
		// The choice is made once when the class loads. With EDI the list has 20 keys,
		// MANAGE_EDI_CONTROL_NUMBER at index 16; without, 19 keys and MANAGE_TNDATA_EXPORTIMPORT
		// moves from 17 to 16, so flag indexes differ between the two variants.
		if(RoleBasedAccess.isEDIInstalled()) {
			// The literal "cprof" has no constant; it must match the key used in both display name
			// maps.
			allPermissions = new String [] {
					FunctionalPrivilegeSet.MANAGE_PUBLIC_QUEUES, FunctionalPrivilegeSet.MANAGE_PROFILE_GROUPS,
					FunctionalPrivilegeSet.DELETE_PARTNER_PROFILE, FunctionalPrivilegeSet.MANAGE_EXTENDED_PROFILE_FIELDS,
					FunctionalPrivilegeSet.ADD_EXTERNAL_ID_TYPES, FunctionalPrivilegeSet.SHOW_SQL, FunctionalPrivilegeSet.MANAGE_TNBAM_CONFIGURATION,
					FunctionalPrivilegeSet.SHOW_USERPREF, FunctionalPrivilegeSet.EDIT_USERPREF, FunctionalPrivilegeSet.SHOW_TN_PROPERTIES,
					FunctionalPrivilegeSet.EDIT_TN_PROPERTIES, FunctionalPrivilegeSet.CERTIFICATE_QUERY, FunctionalPrivilegeSet.MANAGE_ARCHIVAL_SETTING,
					FunctionalPrivilegeSet.MANAGE_DELIVERY_SETTINGS,"cprof", FunctionalPrivilegeSet.SUBMIT_DOC_TO_TN,
					FunctionalPrivilegeSet.MANAGE_EDI_CONTROL_NUMBER, FunctionalPrivilegeSet.MANAGE_TNDATA_EXPORTIMPORT,FunctionalPrivilegeSet.ADMINISTRING_PARTNER_ONBOARDING,
					FunctionalPrivilegeSet.USER_PARTNER_ONBOARDING
			};
		}else{
			// Same as the EDI list minus MANAGE_EDI_CONTROL_NUMBER; keep the two lists in the same
			// order otherwise.
			allPermissions = new String [] {
					FunctionalPrivilegeSet.MANAGE_PUBLIC_QUEUES, FunctionalPrivilegeSet.MANAGE_PROFILE_GROUPS,
					FunctionalPrivilegeSet.DELETE_PARTNER_PROFILE, FunctionalPrivilegeSet.MANAGE_EXTENDED_PROFILE_FIELDS,
					FunctionalPrivilegeSet.ADD_EXTERNAL_ID_TYPES, FunctionalPrivilegeSet.SHOW_SQL, FunctionalPrivilegeSet.MANAGE_TNBAM_CONFIGURATION,
					FunctionalPrivilegeSet.SHOW_USERPREF, FunctionalPrivilegeSet.EDIT_USERPREF, FunctionalPrivilegeSet.SHOW_TN_PROPERTIES,
					FunctionalPrivilegeSet.EDIT_TN_PROPERTIES, FunctionalPrivilegeSet.CERTIFICATE_QUERY, FunctionalPrivilegeSet.MANAGE_ARCHIVAL_SETTING,
					FunctionalPrivilegeSet.MANAGE_DELIVERY_SETTINGS,"cprof", FunctionalPrivilegeSet.SUBMIT_DOC_TO_TN,
					FunctionalPrivilegeSet.MANAGE_TNDATA_EXPORTIMPORT,FunctionalPrivilegeSet.ADMINISTRING_PARTNER_ONBOARDING,
					FunctionalPrivilegeSet.USER_PARTNER_ONBOARDING
			};
		}
	}

	/**
	 * Returns whichever list the static block chose.
	 */
	@Override
	public String[] getOrderedKeys() {
		return allPermissions;
	}

	/**
	 * Covers every key of both variants, including MANAGE_EDI_CONTROL_NUMBER, so lookups work
	 * whether or not EDI is installed.
	 */
	private static void forceRefreshFunctionalPrivilegeMap() {
		functionalPrivilegeMap = new HashMap<String, String>();
		functionalPrivilegeMap.put(MANAGE_PUBLIC_QUEUES, SystemLog2.clientFormat(2, 1113, null));
		functionalPrivilegeMap.put(MANAGE_PROFILE_GROUPS, SystemLog2.clientFormat(2, 1114, null));
		functionalPrivilegeMap.put(DELETE_PARTNER_PROFILE, SystemLog2.clientFormat(2, 1116, null));
		functionalPrivilegeMap.put(MANAGE_EXTENDED_PROFILE_FIELDS, SystemLog2.clientFormat(2, 1117, null));
		functionalPrivilegeMap.put(ADD_EXTERNAL_ID_TYPES, SystemLog2.clientFormat(2, 1118, null));
		functionalPrivilegeMap.put(SHOW_SQL, SystemLog2.clientFormat(2, 1119, null));
		functionalPrivilegeMap.put(MANAGE_TNBAM_CONFIGURATION, SystemLog2.clientFormat(2, 1120, null));
		functionalPrivilegeMap.put(SHOW_USERPREF, SystemLog2.clientFormat(2, 1121, null));
		functionalPrivilegeMap.put(EDIT_USERPREF, SystemLog2.clientFormat(2, 1122, null));
		functionalPrivilegeMap.put(SHOW_TN_PROPERTIES, SystemLog2.clientFormat(2, 1123, null));
		functionalPrivilegeMap.put(EDIT_TN_PROPERTIES, SystemLog2.clientFormat(2, 1124, null));
		functionalPrivilegeMap.put(CERTIFICATE_QUERY, SystemLog2.clientFormat(2, 1125, null));
		// The literal must match the "cprof" entry in allPermissions.
		functionalPrivilegeMap.put("cprof", SystemLog2.clientFormat(2, 1115, null));
		functionalPrivilegeMap.put(MANAGE_ARCHIVAL_SETTING, SystemLog2.clientFormat(2, 1135, null));
		functionalPrivilegeMap.put(MANAGE_DELIVERY_SETTINGS, SystemLog2.clientFormat(2, 1141, null));
		functionalPrivilegeMap.put(SUBMIT_DOC_TO_TN, SystemLog2.clientFormat(2, 1136, null));
		functionalPrivilegeMap.put(MANAGE_EDI_CONTROL_NUMBER, SystemLog2.clientFormat(2, 1137, null));
		functionalPrivilegeMap.put(MANAGE_TNDATA_EXPORTIMPORT, SystemLog2.clientFormat(2, 1142, null));
		functionalPrivilegeMap.put(ADMINISTRING_PARTNER_ONBOARDING, SystemLog2.clientFormat(2, 1164, null));
		functionalPrivilegeMap.put(USER_PARTNER_ONBOARDING, SystemLog2.clientFormat(2, 1165, null));
	}

	
	
	
	
	/* Fixed display names of the functional privileges, used on import.
	 */
	
	private static HashMap<String, String> fpFunctionalPrivilegeMap = null;
	  
		/**
		 * Fixed English names independent of the client message resources, so import matches the
		 * same text on every locale.
		 */
		private static void forceRefreshFPFunctionalPrivilegeMap() {
			fpFunctionalPrivilegeMap = new HashMap<String, String>();
			fpFunctionalPrivilegeMap.put("fp_queue", "Manage Public Queues");
			fpFunctionalPrivilegeMap.put("fp_groups","Manage Profile Groups");
			fpFunctionalPrivilegeMap.put("fp_dprof","Delete Partner Profile");
			fpFunctionalPrivilegeMap.put("fp_mepf","Manage Extended Profile Fields");
			fpFunctionalPrivilegeMap.put("fp_aeidt","Add External ID Types");
			fpFunctionalPrivilegeMap.put("fp_sql","Show SQL");
			fpFunctionalPrivilegeMap.put("fp_tnbamConf","Manage TN BAM Configuration");
			fpFunctionalPrivilegeMap.put("fp_tn_userpref", "Show User Preferences");
			fpFunctionalPrivilegeMap.put("fp_edit_tn_userpref","Edit User Preferences");
			fpFunctionalPrivilegeMap.put("fp_view_tn_props","Show B2B Properties");
			fpFunctionalPrivilegeMap.put("fp_edit_tn_props","Edit B2B Properties");
			fpFunctionalPrivilegeMap.put("fp_certquery", "Certificate Query");
			fpFunctionalPrivilegeMap.put("cprof","Create Partner Profile");
			fpFunctionalPrivilegeMap.put("fp_archival", "Manage Archival Services");
			fpFunctionalPrivilegeMap.put("fp_delivery", "Manage Delivery Services");
			fpFunctionalPrivilegeMap.put("fp_submit_doc", "Submit Document to Trading Networks Server");
			fpFunctionalPrivilegeMap.put("fp_manage_edi_cn", "Manage EDI Control Number Sequences");
			fpFunctionalPrivilegeMap.put("fp_tndata_expimp", "Manage Export Import");
			fpFunctionalPrivilegeMap.put("fp_prtn_adminonb", "Administering Partner Onboarding");
			fpFunctionalPrivilegeMap.put("fp_prtn_useronb", "Partner Onboarding - " + "non admin user access");
		}

		/**
		 * Builds the localized map on first call; returns null for unknown keys.
		 */
		public static String getPermissionName(String key){
			if (functionalPrivilegeMap == null){
				forceRefreshFunctionalPrivilegeMap();
			}
			return functionalPrivilegeMap.get(key);
		}
		
		/**
		 * Uses the fixed English map, not the localized one; unknown keys return null.
		 */
		public static String getFPPermissionNameForImport(String key){
			if (fpFunctionalPrivilegeMap==null) {
				forceRefreshFPFunctionalPrivilegeMap();
			}
			return fpFunctionalPrivilegeMap.get(key);
		}
	
	
}
