/*
 * Holds only public static String fields shared by the portal code, with no methods or other
 * state: query codes, the field names returned by document, partner, task, activity log, binary
 * type, attribute, agreement and invite queries, comparison operators and data type labels, keys
 * for query descriptions and messages, partner view and permission keys, and import and export
 * keys. Callers compare against or look up by these exact strings, so changing a value changes
 * every match made with it. Several constants in different groups hold the same string, so code
 * that matches on a value alone cannot tell them apart.
 */
package com.wm.app.tn.portal;

public class SharedConstants
{
	public static final String UNKNOWN_PARTNER_ID = "000000000000000000000000";

	// query id
	public static final String DOC_QUERY = "1";
	/**
	 * Together with DOC_QUERY, the six query codes are the digits one to six kept as strings, so
	 * they are compared as text, and each of the six is distinct.
	 */
	public static final String EVENT_QUERY = "2";
	public static final String TASK_QUERY = "3";

	// Profile Query indicator
	public static final String PROFILE_QUERY = "4";

	// Binary content Query indicator
	public static final String BDTYPE_QUERY = "5";

	// Document Attributes Query indicator
	public static final String ATTRIB_QUERY = "6";

	// Following strings represent Monitoring attribute category names
	public static final String TRANSACTION_MONITORING = "Transaction";
	public static final String TASK_MONITORING = "Task";
	/**
	 * The activity log category holds the value Event, not a form of its own constant name.
	 */
	public static final String ACTIVITYLOG_MONITORING = "Event";

	// Document query results fields (this is not the criteria query fields)
	public static final String DQ_COL_TIMESTAMP = "DocTimestamp";
	public static final String DQ_COL_DOCID = "DocID";
	public static final String DQ_COL_SENDER = "SenderID";
	public static final String DQ_COL_RECEIVER = "ReceiverID";
	public static final String DQ_COL_DOCTYPEID = "DocTypeID";
	/**
	 * The constant names and their values differ here: the processing status field is
	 * RoutingStatus, and the task status field below is JobStatus.
	 */
	public static final String DQ_COL_PROCSTATUS = "RoutingStatus";
	public static final String DQ_COL_USERSTATUS = "UserStatus";
	public static final String DQ_COL_NATIVEDOCID = "NativeID";
	public static final String DQ_COL_GROUPID = "GroupID";
	public static final String DQ_COL_CONVID = "ConversationID";
	public static final String DQ_COL_COMMENTS = "Comments";
	/**
	 * This is the bare name; the task query constants use the prefixed dj.JobStatus for the same
	 * field, so the two are not interchangeable.
	 */
	public static final String DQ_COL_TASKSTATUS = "JobStatus";
	public static final String DQ_COL_SENDERPROFILEGROUP = "SenderProfileGroup";
	public static final String DQ_COL_RECEIVERPROFILEGROUP = "ReceiverProfileGroup";

	// Document query ancillary result fields
	public static final String DQ_RET_COL_DOCTYPENAME = "TypeName";
	public static final String DQ_RET_COL_RELATIONSHIP = "Relationship";
	public static final String DQ_RET_COL_FROMDOCID = "FromDocID";
	public static final String DQ_RET_COL_TODOCID = "ToDocID";
	/**
	 * The sender and receiver corp and unit values repeat exactly in the TQ_RET_COL constants of
	 * the task query.
	 */
	public static final String DQ_RET_COL_SENDERCORP = "SenderCorp";
	public static final String DQ_RET_COL_SENDERUNIT = "SenderUnit";
	public static final String DQ_RET_COL_RECEIVERCORP = "ReceiverCorp";
	public static final String DQ_RET_COL_RECEIVERUNIT = "ReceiverUnit";

	// partner query result fields
	public static final String PQ_COL_CORP = "CorporationName";
	public static final String PQ_COL_UNIT = "OrgUnitName";
	public static final String PQ_COL_GROUP = "GroupName";
	public static final String PQ_COL_STATUS = "Status";
	public static final String PQ_COL_CITY = "City";
	public static final String PQ_COL_STATE = "State_Province";
	public static final String PQ_COL_ZIP = "Zip_PostalCode";
	public static final String PQ_COL_COUNTRY = "Country";
	public static final String PQ_COL_PID = "PartnerID";
	public static final String PQ_COL_USERNAME = "Username";
	public static final String PQ_COL_EXTID = "ExternalIDs";
	public static final String PQ_COL_SUBSTATUS = "Substatus";
	/**
	 * Unlike every other partner field, this value is all lowercase, and Java string equality is
	 * case-sensitive, so it must be used exactly as written.
	 */
	public static final String PQ_COL_KEYWORDS = "keywords";

	// task query result fields
	public static final String TQ_COL_TASKTYPE = "dj.JobType";
	/**
	 * Each task field carries a dj. or d. prefix before the column name, with d. only on the
	 * sender and receiver ids, so these values never equal the bare DQ_COL names for the same
	 * fields.
	 */
	public static final String TQ_COL_RECEIVERID = "d.ReceiverID";
	public static final String TQ_COL_TASKSTATUS = "dj.JobStatus";
	public static final String TQ_COL_DELIVERYMETHOD = "dj.ServiceName";
	public static final String TQ_COL_QUEUENAME = "dj.QueueName";
	public static final String TQ_COL_INTDOCID = "dj.DocID";
	public static final String TQ_COL_TASKID = "dj.JobID";
	public static final String TQ_COL_TIMECREATED = "dj.TimeCreated";
	public static final String TQ_COL_TIMEUPDATED = "dj.TimeUpdated";
	public static final String TQ_COL_RETRIES = "dj.Retries";
	public static final String TQ_COL_RETRYLIMIT = "dj.RetryLimit";
	public static final String TQ_COL_RETRYFACTOR = "dj.RetryFactor";
	public static final String TQ_COL_SERVERID = "dj.ServerID";
	public static final String TQ_COL_TIMETOWAIT = "dj.TimeToWait";
	public static final String TQ_COL_TRANSPORTSTATUS = "dj.TransportStatus";
	public static final String TQ_COL_STATUSMSG = "dj.TransportStatusMessage";
	public static final String TQ_COL_TRANSPORTTIME = "dj.TransportTime";
	public static final String TQ_COL_SENDERID = "d.SenderID";
	/**
	 * The four returned-name task fields carry no prefix and hold the same values as the matching
	 * DQ_RET_COL constants.
	 */
	public static final String TQ_RET_COL_SENDERCORP = "SenderCorp";
	public static final String TQ_RET_COL_SENDER_UNIT = "SenderUnit";
	public static final String TQ_RET_COL_PART_CORP = "ReceiverCorp";
	public static final String TQ_RET_COL_PART_UNIT = "ReceiverUnit";


	// query operators
	public static final String OP_DYNAMIC = "Dynamic";

	// query values
	public static final String VAL_DYNAMIC_OR = "DynamicGlobalOR";
	/**
	 * The two dynamic values differ only in their final OR or AND.
	 */
	public static final String VAL_DYNAMIC_AND = "DynamicGlobalAND";

	// dates
	public static final String DQ_ATTRIB_DATERECEIVED = "Date Received";

	// common attribute values
	public static final String DQ_ATTRIB_NATIVEID = "Document ID";
	/**
	 * Unlike the field names above, these attribute values are words in mixed case with spaces, as
	 * in Document Type.
	 */
	public static final String DQ_ATTRIB_DOCTYPE = "Document Type";
	public static final String DQ_ATTRIB_GROUPID = "Group ID";
	public static final String DQ_ATTRIB_CONVID = "Conversation ID";
	public static final String DQ_ATTRIB_LASTMODIFIED = "Last Modified";
	public static final String DQ_ATTRIB_PROCSTATUS = "Processing Status";
	public static final String DQ_ATTRIB_RECEIVER = "Receiver";
	public static final String DQ_ATTRIB_SENDER = "Sender";
	public static final String DQ_ATTRIB_ORIGINALSENDER = "Original Sender";
	public static final String DQ_ATTRIB_ORIGINALRECEIVER = "Original Receiver";
	public static final String DQ_ATTRIB_SIGNATURE = "Signature";
	public static final String DQ_ATTRIB_USERSTATUS = "User Status";
	public static final String DQ_ATTRIB_INTERNALID = "Internal ID";

	// activity log
	public static final String EQ_COL_ACTID = "ActivityLogID";
	public static final String EQ_COL_DOCID = "RelatedDocID";
	public static final String EQ_COL_TIME = "EntryTimestamp";
	public static final String EQ_COL_TYPE = "EntryType";
	public static final String EQ_COL_CLASS = "EntryClass";
	public static final String EQ_COL_BRIEFMSG = "BriefMessage";
	public static final String EQ_COL_PARTNERID = "RelatedPartnerID";
	public static final String EQ_COL_INSTANCEID = "RelatedInstanceID";
	public static final String EQ_COL_STEPID = "RelatedStepID";
	public static final String EQ_COL_B2BUSER = "B2BUser";
	public static final String EQ_COL_FULLMSG = "FullMessage";
	public static final String EQ_RET_COL_PARTCORP = "PartnerCorp";
	public static final String EQ_RET_COL_PARTUNIT = "PartnerUnit";
	/**
	 * EQ_COL_DOCTYPEID holds RelatedDocTypeID, the same value as ATTR_COL_RELATEDDOCTYPEID.
	 */
	public static final String EQ_COL_DOCTYPEID = "RelatedDocTypeID";
	public static final String EQ_COL_RULEID = "RelatedProcRuleID";

	// binary document types
	public static final String BD_COL_TYPEID = "TypeID";
	/**
	 * BD_COL_TYPENAME equals DQ_RET_COL_DOCTYPENAME, and the Deleted and LastModified values recur
	 * in the attribute, agreement and invite groups, so a value alone does not show which group a
	 * field belongs to.
	 */
	public static final String BD_COL_TYPENAME = "TypeName";
	public static final String BD_COL_TYPEDESCRIPTION = "TypeDescription";
	public static final String BD_COL_DELETED = "Deleted";
	public static final String BD_COL_TIMESTAMP = "LastModified";
	public static final String BD_COL_EXTRACTEDATTRIBUTE = "ExtractedAttribute";
	public static final String BD_COL_TYPE = "Type";

	// document attributes
	public static final String ATTR_COL_ATTRIBUTENAME = "AttributeName";
	public static final String ATTR_COL_ATTRIBUTEID = "AttributeID";
	public static final String ATTR_COL_ATTRIBUTEDESCRIPTION = "AttributeDescription";
	public static final String ATTR_COL_ATTRIBUTETYPE = "AttributeType";
	public static final String ATTR_COL_DELETED = "Deleted";
	public static final String ATTR_COL_PERSIST = "Persist";
	public static final String ATTR_COL_TIMESTAMP = "LastModified";
	public static final String ATTR_COL_RELATEDDOCTYPEID = "RelatedDocTypeID";
	public static final String ATTR_COL_RELATEDDOCTYPENAME = "RelatedDocTypeName";

	// tpa
	public static final String TPA_COL_TPAID = "TpaID";
	/**
	 * The agreement sender and receiver id fields hold SenderID and ReceiverID, the same values as
	 * DQ_COL_SENDER and DQ_COL_RECEIVER.
	 */
	public static final String TPA_COL_SENDERID = "SenderID";
	public static final String TPA_COL_SENDERNAME = "SenderName";
	public static final String TPA_COL_SENDERUNITNAME = "SenderUnitName";
	public static final String TPA_COL_RECEIVERID = "ReceiverID";
	public static final String TPA_COL_RECEIVERNAME = "ReceiverName";
	public static final String TPA_COL_RECEIVERUNITNAME = "ReceiverUnitName";
	public static final String TPA_COL_AGREEMENTID = "AgreementID";
	public static final String TPA_COL_LASTMODIFIED = "LastModified";
	public static final String TPA_COL_STATUS = "Status";
	public static final String TPA_COL_DATASCHEMA = "DataSchema";
	public static final String TPA_COL_DESCRIPTION = "Description";

	// Invite
	public static final String INVITE_COL_INVITEID = "InviteID";
	public static final String INVITE_COL_INVITENAME = "InviteName";
	public static final String INVITE_COL_STATUS = "Status";
	public static final String INVITE_COL_DESCRIPTION = "Description";
	public static final String INVITE_COL_CREATEDUSER = "CreatedUser";
	public static final String INVITE_COL_TEMPLATEID = "TemplateID";
	/**
	 * INVITE_COL_PARTNERID, PQ_COL_PID and EQ_PARTNER all hold PartnerID.
	 */
	public static final String INVITE_COL_PARTNERID = "PartnerID";
	public static final String INVITE_COL_EXPIRYDATE = "ExpiryDate";
	public static final String INVITE_COL_ALERTDATE = "AlertDate";
	public static final String INVITE_COL_LASTSENT = "LastSent";
	public static final String INVITE_COL_LASTMODIFIED  = "LastModified";
	public static final String INVITE_COL_DATEFIELD  = "InviteDateField";

	// Error Task Event Query (EQ) handling

	// severity levels of error query state field values
	public static final String EQ_MESSAGE = "Message";
	public static final String EQ_ERROR = "Error";
	public static final String EQ_WARNING = "Warning";

	// partner level for queries
	public static final String EQ_PARTNER = "PartnerID";

	/**
	 * The type codes are digit strings in the order error, warning, message, which is not the
	 * order in which the severity words are declared just above.
	 */
	public static final String EQ_TYPE_ERROR = "0";
	public static final String EQ_TYPE_WARNING = "1";
	public static final String EQ_TYPE_MESSAGE = "2";

	// operators
	public static final String OP_TEST_NULL = "IS NULL";
	/**
	 * Both null tests are multi-word values with spaces and, unlike the comparison operators
	 * below, pair with no operand in their own text.
	 */
	public static final String OP_TEST_NOT_NULL = "IS NOT NULL";

	/**
	 * The comparison operators mix symbols and uppercase words, and all ten values in this group
	 * are distinct.
	 */
	public static final String OP_COMP_EQ = "=";
	public static final String OP_COMP_CONTAINS = "CONTAINS";
	public static final String OP_COMP_NEQ = "<>";
	public static final String OP_COMP_GEQ = ">=";
	public static final String OP_COMP_LEQ = "<=";
	public static final String OP_COMP_LT = "<";
	public static final String OP_COMP_GT = ">";
	public static final String OP_COMP_BEFORE = "BEFORE";
	public static final String OP_COMP_AFTER = "AFTER";
	public static final String OP_COMP_INCLUDES = "INCLUDES";

	// sorting order
	public static final String SORT_ASC = "ASC";
	public static final String SORT_DESC = "DESC";

	// data types
	public static final String DQ_TYPE_STRING = "STRING";
	/**
	 * Each list type is its scalar value followed by a space and LIST, as STRING becomes STRING
	 * LIST.
	 */
	public static final String DQ_TYPE_STRINGARRAY = "STRING LIST";
	public static final String DQ_TYPE_NUMBER = "NUMBER";
	public static final String DQ_TYPE_NUMBERARRAY = "NUMBER LIST";
	public static final String DQ_TYPE_DATETIME = "DATETIME";
	public static final String DQ_TYPE_DATETIMEARRAY = "DATETIME LIST";
	public static final String DQ_TYPE_DOCTYPE = "DOCUMENT TYPE";
	public static final String DQ_TYPE_PROCSTATUS = "PROCESSING STATUS";
	public static final String DQ_TYPE_PROCRULENAME = "PROCESSING RULE";

	// data types of multi-criteria query search fields and task query search fields
	public static final String TYPE_TASKSTATUS = "TASK STATUS";
	public static final String TYPE_TASKTYPE = "TASK TYPE";
	/**
	 * TYPE_DELIVERYMETHOD holds dj.ServiceName, the same value as TQ_COL_DELIVERYMETHOD and
	 * TQ_DELIVERY_METHOD, while the other TYPE_ values are uppercase labels.
	 */
	public static final String TYPE_DELIVERYMETHOD = "dj.ServiceName";
	public static final String TYPE_ACTIVITYLOG = "ACTIVITYLOG TYPE";
	public static final String TYPE_ACTIVITYLOG_CLASS = "ACTIVITYLOG CLASS";
	public static final String TYPE_BLANK = "BLANK";
	public static final String TYPE_PROFILEGROUP = "PROFILE GROUP";

	// task query constants
	public static final String TQ_QUEUE_NAME = "dj.QueueName";
	/**
	 * Together with TQ_QUEUE_NAME, each of these five repeats the value of a TQ_COL field, for
	 * queue name, task status, delivery method, task type and receiver, so either name yields the
	 * same string.
	 */
	public static final String TQ_TASK_STATUS = "dj.JobStatus";
	public static final String TQ_DELIVERY_METHOD = "dj.ServiceName";
	public static final String TQ_TASK_TYPE = "dj.JobType";
	public static final String TQ_RECEIVER = "d.ReceiverID";


	//
	// signature keys
	//

	// generic content names
	public static final String CONTENT_NAME = "name";
	public static final String CONTENT_LENGTH = "length";
	public static final String CONTENT_TYPE = "type";
	public static final String CONTENT_STORAGE_TYPE = "storageType";
	public static final String CONTENT_STORAGE_REF = "storageReference";

	public static final String SIG_PAGE_SIZE = "pageSize";
	public static final String SIG_QUERY_ID = "queryId";
	public static final String SIG_CRITERIA = "criteria";
	/**
	 * The date range, date array range and constant range keys are three separate keys with
	 * distinct values.
	 */
	public static final String SIG_DATE_RANGE = "dateRange";
	public static final String SIG_DATE_ARRAY_RANGE="dateArrayRange";
	public static final String SIG_TIME_ZONE = "timeZone";
	public static final String SIG_CONSTANT_RANGE = "constantRange";
	public static final String SIG_START_DATE = "startDate";
	public static final String SIG_END_DATE = "endDate";
	/**
	 * SIG_OR_QUERY is a key name and does not equal VAL_DYNAMIC_OR, which is a value.
	 */
	public static final String SIG_OR_QUERY = "isOrQuery";
	public static final String SIG_RCVR_EQ_SNDR = "receiverEqualsSender";
	public static final String SIG_FIELDS = "fields";
	public static final String SIG_FIELD_NAME = "fieldName";
	public static final String SIG_OPERATOR = "operator";
	public static final String SIG_VALUE = "value";
	public static final String SIG_DYNAMIC_CRITERIA = "dynamicCriteria";
	public static final String SIG_SIMPLE_CRITERIA = "simpleCriteria";
	public static final String SIG_SORT_ORDER = "sortOrder";
	public static final String SIG_COL_NAME = "columnName";
	public static final String SIG_IS_ASC = "isAscending";
	public static final String SIG_RES_COL = "resultSetColumns";

	/**
	 * SIG_ERROR, SIG_WARNING and SIG_MSG hold the same strings as IMPORT_STATUS_ERROR,
	 * IMPORT_STATUS_WARNING and IMPORT_STATUS_MESSAGE.
	 */
	public static final String SIG_ERROR = "error";
	public static final String SIG_WARNING = "warning";
	public static final String SIG_INFO = "info";
	public static final String SIG_KEY = "key";
	public static final String SIG_MSG = "message";
	public static final String SIG_STACK = "stack";

	//
	// Partner info keys
	//

	// contact pane views
	public static final String ADDRESS_VIEW_KEY = "addresses";
	public static final String CONTACT_VIEW_KEY = "contacts";

	/**
	 * These view keys contain spaces, as in external ids, so each must be used verbatim.
	 */
	public static final String EXTERNAL_ID_VIEW_KEY = "external ids";
	public static final String DELIVERY_SETTINGS_VIEW_KEY = "delivery settings";
	public static final String EXTENDED_FIELD_VIEW_KEY = "extended fields";
	public static final String GROUP_MEMBERSHIP_VIEW_KEY = "group membership";

	public static final String USERS_VIEW_KEY = "users";
	public static final String CERTIFICATES_VIEW_KEY = "certificates";
	public static final String PERMISSIONS_VIEW_KEY = "permissions";

	/**
	 * The permission category keys are camelCase, and PERMISSIONS_TPA holds tpa, the same value as
	 * IMPORT_TYPE_TPA.
	 */
	public static final String PERMISSIONS_DOCUMENTTYPE = "documentType";
	public static final String PERMISSIONS_DOCUMENTATTRIBUTE = "documentAttribute";
	public static final String PERMISSIONS_TPA = "tpa";
	public static final String PERMISSIONS_PROCESSINGRULE = "processingRule";

	//
	// Partner Import / Export data keys
	//
	public static final String IMPORT_TYPE_DOCTYPE = "documenttype";
	public static final String IMPORT_TYPE_DOCATTRIBUTE = "documentattribute";
	public static final String IMPORT_TYPE_PROCRULE = "processingrule";
	public static final String IMPORT_TYPE_PARTNER = "partner";
	public static final String IMPORT_TYPE_FIELDGROUP = "fieldgroup";
	public static final String IMPORT_TYPE_FIELDDEF = "fielddefinition";
	public static final String IMPORT_TYPE_EXTIDTYP = "externalidtype";
	public static final String IMPORT_TYPE_CONTACTTYPE = "contacttype";
	public static final String IMPORT_TYPE_BINARYTYPE = "binarytype";
	public static final String IMPORT_TYPE_PROFGROUP = "profilegroup";
	public static final String IMPORT_TYPE_QUEUE = "queue";
	public static final String IMPORT_TYPE_TPA = "tpa";
	public static final String IMPORT_TYPE_DLS = "dls";
	public static final String IMPORT_TYPE_FP = "functionalpermission";
	public static final String IMPORT_TYPE_ARCHIVESCHEDULE = "archiveschedule";
	public static final String IMPORT_TYPE_EXTENDEDFIELD = "extendedfield";
	public static final String IMPORT_TYPE_ESBSERVICES = "esbservices";
	public static final String IMPORT_TYPE_ESBDOCTYPE = "esbdoctype";
	public static final String IMPORT_TYPE_MWSROLE = "mwsrole";
	public static final String IMPORT_TYPE_SECURITY = "security";

	// import data keys
	public static final String IMP_DATA_KEY_DOCTYPE = "types";
	/**
	 * Data keys use the same suffixes as the IMPORT_TYPE constants but mostly different values, as
	 * documenttype pairs with types, while both DLS constants hold dls. IMPORT_TYPE_ESBSERVICES,
	 * IMPORT_TYPE_ESBDOCTYPE and IMPORT_TYPE_MWSROLE have no data key in this class.
	 */
	public static final String IMP_DATA_KEY_DOCATTRIBUTE = "attribs";
	public static final String IMP_DATA_KEY_PROCRULE = "rules";
	public static final String IMP_DATA_KEY_PARTNER = "profiles";
	public static final String IMP_DATA_KEY_FIELDGROUP = "fldgrps";
	public static final String IMP_DATA_KEY_FIELDDEF = "flddefs";
	public static final String IMP_DATA_KEY_EXTIDTYP = "idTypes";
	public static final String IMP_DATA_KEY_CONTACTTYPE = "contactTypes";
	public static final String IMP_DATA_KEY_BINARYTYPE = "binaryTypes";
	public static final String IMP_DATA_KEY_PROFGROUP = "profileGroups";
	public static final String IMP_DATA_KEY_QUEUE = "queues";
	public static final String IMP_DATA_KEY_TPA = "tpas";
	public static final String IMP_DATA_KEY_DLS = "dls";
	public static final String IMP_DATA_KEY_FP = "fp";
	public static final String IMP_DATA_KEY_ARCHIVESCHEDULE = "archSvcs";
	public static final String IMP_DATA_KEY_EXTENDEDFIELD = "extflds";
	public static final String IMP_DATA_KEY_SECURITY = "securityData";

	// Key for dependency data
	public static final String IMP_DATA_KEY_DEPENDENCY = "depends";

	/**
	 * Unlike the rest of the class, these five status fields are not final, so they are not
	 * compile-time constants: they cannot serve as switch case labels, any code can reassign them,
	 * and each read sees the value current at that moment.
	 */
	public static String IMPORT_STATUS_INSERT = "insert";
	public static String IMPORT_STATUS_UPDATE = "update";
	public static String IMPORT_STATUS_ERROR = "error";
	public static String IMPORT_STATUS_WARNING = "warning";
	public static String IMPORT_STATUS_MESSAGE = "message";

	// import condition rule types
	public static final String IMP_OPT_RULE_REPLACE_LIST = "REPLACE_LIST";
	/**
	 * The condition rule values are uppercase with underscores, unlike the lowercase import type
	 * and data keys above.
	 */
	public static final String IMP_OPT_RULE_APPEND_TO_LIST = "APPEND_TO_LIST";

	// import all assets
	public static final String IMP_OPT_ALL_ASSETS = "ALL_ASSETS";

}
