/*
 * Gathers the package's shared literals: integer codes for the kinds of query, key names for query
 * input and result fields, paging and timeout defaults, status levels and role-name arrays.
 * Nothing here computes; callers compare against or look up by these values, so each string and
 * number must stay exactly as written.
 */
package com.wm.app.tn.portal;

/**
 * Contains generic constants for the package.
 */
public class PortalConstants {
    
	/////////////////////   constants for query types ///////////////////

	public static final int DOC_QUERY = 1;
	/**
	 * Query type codes run from 1 through 8 with no gaps, so each kind of query has a distinct
	 * value.
	 */
	public static final int EVENT_QUERY = 2;
	public static final int TASK_QUERY = 3;
	public static final int PROFILE_QUERY = 4;
	public static final int BDTYPE_QUERY = 5;
	public static final int ATTRIB_QUERY = 6;
	public static final int TPA_QUERY = 7;
	public static final int INVITE_QUERY = 8;


	/////////////////////  input spec field names used by query ////////////////////////////////

	public static final String QUERY_FIELD_OR = "FieldOR";
	public static final String IS_CUSTOM_ATTRIB = "IsCustomAttribute";
	public static final String OP_VAL = "OperatorValuePair";

        public static final String IS_DYNAMIC_PROFILE_QUERY = "IsDynamicProfileQuery"; 
	public static final String IS_DEF_PROFILE_QUERY = "IsDefaultProfileQuery";
	public static final String IS_PROFILE_QUERY_GLOBAL_OR = "IsProfileQueryGlobalOR";
        public static final String PROFILE_QUERY_FIELDS = "ProfileQueryFields";
	public static final String TIMEINTERVAL = "TimeInterval";
	public static final String STARTTIME = "StartTime";
	public static final String ENDTIME = "EndTime";

	public static final String QUERY_FIELD_CRITERIA = "QueryFieldsCriteria";
	public static final String QUERY_GLOBAL_OR = "GlobalOR";
	public static final String QUERY_SENDER_EQ_RECEIVER = "SenderQueryEqualsReceiverQuery";
	public static final String QUERY_SORT_COLS_AND_ORDER = "SortColumnsAndOrder";
	public static final String QUERY_SORT_COLUMNS = "SortColumns";
	public static final String QUERY_RETURN_COLS = "SelectColumns";
	public static final String QUERY_OP = "operator";
	public static final String QUERY_VALUE = "value";
	public static final String QUERY_PAGESIZE = "PageSize";
	public static final String QUERY_QID = "QueryID";

	/////////////// query results field names

	public static final String QID = "queryId";
	/**
	 * RESULT_COUNT and ERROR_DATA are lower-camel result keys, unlike the capitalised input keys
	 * above.
	 */
	public static final String RESULT_COUNT = "resultCount";
	public static final String ERROR_DATA = "error";

	//////////////////////   misc other values ///////////////////
	public static final int DEFAULT_PAGE_SIZE = 100;
	/**
	 * Zero for the row count and timeout and -1 for the threshold are only the defaults; what each
	 * value means is decided by the code that reads it.
	 */
	public static final int DEFAULT_MAX_ROW_COUNT = 0;
	public static final int DEFAULT_QUERY_TIMEOUT = 0;
	public static final int DEFAULT_THRESHOLD = -1;


    /** 
     * Status flag constants 
     */
    public static final int INFO = 0;
    /**
     * Status levels rise from INFO 0 through WARNING 1 to ERROR 2, so comparing the numbers orders
     * them by severity.
     */
    public static final int WARNING = 1;
    public static final int ERROR = 2;
    
    // Role name constants
    
    public static final String [] ROLES_TN_PARTNERS = new String [] { "TN Partners" };
    
    /**
     * Like the other role constants, this is a one-element array holding a single role name rather
     * than a plain string.
     */
    public static final String [] ROLES_TN_MWS_USERS = new String [] { "TN MWS Users" };
    
    public static final String [] ROLES_TN_ADMIN_USERS = new String [] { "TN Administrators" };
    
    public static final String [] ROLES_TN_ONBOARDING_USERS = new String [] { "TN Onboarding Users" };
    
}
