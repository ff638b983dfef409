/*
 * Holds the shared key names used when building event payload records, plus property names for
 * groups of events and their common default value. Event builders insert fields under these keys,
 * so changing a value renames the field that consumers of the payload see.
 */
package com.zallador.app.tn.eda;

public class EdaConstants {

	// Event fields
	public static final String FLD_TIMESTAMP = "Timestamp";
	/**
	 * Has the same value as FLD_INTERNALDOCUMENTID, so either constant names the same key.
	 */
	public static final String FLD_DOCID = "InternalDocumentID";
	public static final String FLD_EMAILTO = "EmailTo";
	public static final String FLD_PERSISTED = "Persisted";
	public static final String FLD_LASTMODIFIED = "LastModified";
	public static final String FLD_TYPEID = "TypeID";
	public static final String FLD_DOCUMENTID = "DocumentID";
	public static final String FLD_SENDERID = "SenderID";
	public static final String FLD_RECEIVERID = "ReceiverID";
	public static final String FLD_GROUPID = "GroupID";
	public static final String FLD_CONVERSATIONID = "ConversationID";
	public static final String FLD_USERSTATUS = "UserStatus";
	public static final String FLD_SYSTEMSTATUS = "SystemStatus";
	public static final String FLD_ATTRIBUTES = "Attributes";
	public static final String FLD_LARGEDOCUMENT = "LargeDocument";
	public static final String FLD_ORIGINALSENDERID = "OriginalSenderID";
	public static final String FLD_ORIGINALRECEIVERID = "OriginalReceiverID";
	public static final String FLD_REPEATNUM = "RepeatNum";
	public static final String FLD_ROUTINGTYPE = "RoutingType";
	public static final String FLD_QUEUENAME = "QueueName";
	public static final String FLD_FROMDOC = "fromDoc";
	public static final String FLD_TODOC = "toDoc";
	public static final String FLD_RELATIONSHIP = "Relationship";
	public static final String FLD_RULENAME = "RuleName";
	public static final String FLD_ACTION = "action";
	public static final String FLD_ROUTINGACTIONS = "RoutingActions";
	public static final String FLD_PROTOCOL = "Protocol";
	public static final String FLD_JOBID = "JobID";
	/**
	 * Differs from FLD_JOBID only in letter case, so the two are distinct key strings and cannot
	 * be swapped.
	 */
	public static final String FLD_JOBID_1 = "JobId";
	public static final String FLD_HELD = "Held";
	public static final String FLD_CHANGEDSYSTEMSTATUS = "ChangedSystemStatus";
	public static final String FLD_CHANGEDUSERSTATUS = "ChangedUserStatus";
	public static final String FLD_SUCCESS = "Success";
	public static final String FLD_ERRORS = "Errors";
	public static final String FLD_INTERNALDOCUMENTID = "InternalDocumentID";
	public static final String FLD_TASKID = "TaskID";
	public static final String FLD_SERVERID = "ServerID";
	public static final String FLD_TTW = "Ttw";
	public static final String FLD_RETRIES = "Retries";
	public static final String FLD_RETRYLIMIT = "RetryLimit";
	public static final String FLD_TIMECREATED = "TimeCreated";
	public static final String FLD_TIMEUPDATED = "TimeUpdated";
	public static final String FLD_TRANSPORTTIME = "TransportTime";
	public static final String FLD_TRANSPORTSTATUS = "TransportStatus";
	public static final String FLD_TRANSPORTSTATUSMEG = "TransportStatusMsg";
	public static final String FLD_SERVICENAME = "ServiceName";
	public static final String FLD_DELIVERYTYPE = "DeliveryType";
	public static final String FLD_BATCH = "Batch";
	public static final String FLD_IMMEDIATE = "Immediate";
	public static final String FLD_INVOKETYPE = "InvokeType";
	public static final String FLD_TASKACTIONSTATUS = "TaskActionStatus";
	public static final String FLD_REASSIGN = "Reassign";
	public static final String FLD_REASSIGNTARGET = "ReassignTarget";
	public static final String FLD_RESTART = "Restart";
	public static final String FLD_REMOVE = "Remove";
	public static final String FLD_STOP = "Stop";
	public static final String FLD_STATUS = "Status";
	public static final String FLD_NAME = "Name";
	/**
	 * Value and Attribute, with Id further down, name the entries inside each attribute record of
	 * a payload; a list attribute repeats Value once per element.
	 */
	public static final String FLD_VALUE = "Value";
	public static final String FLD_ATTRIBUTE = "Attribute";
	
	//Properties constants and default values
	public static final String PROP_EVENTS_DEFAULT_VALUE = "false";
	/**
	 * Each property key below shares the tn.eda.events prefix; only the last segment differs.
	 */
	public static final String PROP_EVENTS_TRANSACTIONS = "tn.eda.events.transactions";
	public static final String PROP_EVENTS_COMPLETED_TRANSACTIONS = "tn.eda.events.completedTransactions";
	public static final String PROP_EVENTS_DELIVERY_TASKS = "tn.eda.events.deliveryTasks";
	public static final String PROP_EVENTS_SERVICE_EXECUTION_TASKS = "tn.eda.events.serviceExecutionTasks";
	public static final String PROP_EVENTS_USER_INITIATED = "tn.eda.events.userInitiatedTasks";
	
	/**
	 * Id and Common sit apart from the other field keys but serve the same payload records: Common
	 * holds the build timestamp and internal document id, and Id holds the attribute definition
	 * id.
	 */
	public static final String FLD_ID = "Id";
	public static final String FLD_COMMON = "Common";
}
