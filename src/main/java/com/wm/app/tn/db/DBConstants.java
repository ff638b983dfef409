/*
 * Holds only compile-time constants: String keys of the form Table.Column naming schema columns,
 * then int limits, most named after a table and column with a _MAX suffix. Every field is static
 * final and set from a literal, so Java inlines the values into each class that reads them, and
 * changing one means recompiling those classes as well as this one. Nothing here touches a
 * database or computes a value. Callers pair a key with its limit only by naming convention, since
 * no field refers to another.
 */
package com.wm.app.tn.db;

/**
 * The DBConstants class contains any constants used in the TN Server schema.
 * This includes table and column names, as well as parameters used during
 * schema checks.
 */
public class DBConstants
{
  /**
   * Partner keys: the text before the dot is the table and the text after it is the column. The
   * column name PartnerID recurs in the Remote, Contact, Address, Destination, PartnerBinary and
   * PartnerProfileField keys below.
   */
  public static final String CORP_ID = "Partner.PartnerID";
  public static final String CORP_CORP = "Partner.CorporationName";
  public static final String CORP_ORG = "Partner.OrgUnitName";
  public static final String CORP_STAT = "Partner.Status";
  public static final String CORP_TYPE = "Partner.Type";
  public static final String CORP_VER = "Partner.TNVersion";
  public static final String CORP_PREFLOC = "Partner.PreferredLocale";
  public static final String CORP_SUBSTATUS = "Partner.Substatus";

  /**
   * Remote keys; the certificate, CA certificate and private key columns line up with
   * REMOTE_CERT_MAX, REMOTE_CACERT_MAX and REMOTE_PRIVATEKEY_MAX, each 255 further down.
   */
  public static final String REM_ID = "Remote.PartnerID";
  public static final String REM_CERT = "Remote.Certificate";
  public static final String REM_CACERT = "Remote.CACertificate";
  public static final String REM_STAT = "Remote.RemoteStatus";
  public static final String REM_PKEY = "Remote.PrivateKey";
  public static final String REM_PREFPRO = "Remote.PreferredProtocol";
  public static final String REM_POLLPRO = "Remote.PollingProtocol";
  public static final String REM_QUEUE = "Remote.DeliveryQueue";
  
  /**
   * Contact keys; the ContactID column also appears under Address as ADDR_CID, while
   * SequenceNumber has no limit constant in this class.
   */
  public static final String CONT_PID = "Contact.PartnerID";
  public static final String CONT_SNAME = "Contact.Surname";
  public static final String CONT_CID = "Contact.ContactID";
  public static final String CONT_SEQ = "Contact.SequenceNumber";
  public static final String CONT_GNAME = "Contact.GivenName";
  public static final String CONT_ROLE = "Contact.Role";
  public static final String CONT_TYPE = "Contact.Type";
  public static final String CONT_EMAIL = "Contact.EmailAddress";
  public static final String CONT_TEL = "Contact.TelNumber";
  public static final String CONT_EXT = "Contact.TelExtension";
  public static final String CONT_FAX = "Contact.FaxNumber";
  public static final String CONT_PAGER = "Contact.PagerNumber";
  
  /**
   * The table here is named PartnerID, the same word as the column in CORP_ID and REM_ID, so a key
   * has to be split at the dot to tell table from column.
   */
  public static final String ID_IID = "PartnerID.InternalID";
  public static final String ID_EID = "PartnerID.ExternalID";
  public static final String ID_TYPE = "PartnerID.IDType";
  public static final String ID_ID = "PartnerID.PartnerIDID";
  
  /**
   * Address keys carry both a PartnerID and a ContactID column; the three address lines and City
   * share a limit of 50 each in the ADDRESS_* group.
   */
  public static final String ADDR_ID = "Address.AddressID";
  public static final String ADDR_PID = "Address.PartnerID";
  public static final String ADDR_CID = "Address.ContactID";
  public static final String ADDR_LN1 = "Address.AddressLine1";
  public static final String ADDR_LN2 = "Address.AddressLine2";
  public static final String ADDR_LN3 = "Address.AddressLine3";
  public static final String ADDR_CITY = "Address.City";
  public static final String ADDR_ST = "Address.State_Province";
  public static final String ADDR_ZIP = "Address.Zip_PostalCode";
  public static final String ADDR_CNTRY = "Address.Country";

  /**
   * Destination keys; UserName and Password are limited to 24 characters each by
   * DESTINATION_USERNAME_MAX and DESTINATION_PASSWORD_MAX.
   */
  public static final String DEST_ID = "Destination.DestinationID";
  public static final String DEST_PID = "Destination.PartnerID";
  public static final String DEST_PROT = "Destination.Protocol";
  public static final String DEST_HOST = "Destination.Host";
  public static final String DEST_PORT = "Destination.Port";
  public static final String DEST_LOC = "Destination.Location";
  public static final String DEST_USER = "Destination.UserName";
  public static final String DEST_PASS = "Destination.Password";

  /**
   * Only the PartnerID key is given for PartnerBinary, although PARTNERBINARY_TYPE_MAX is defined
   * below.
   */
  public static final String BIN_PID = "PartnerBinary.PartnerID";

  /**
   * ProfileField keys; ProfileTbl and ProfileCol are capped at 20 characters each by
   * PROFILEFIELD_PROFILETBL_MAX and PROFILEFIELD_PROFILECOL_MAX.
   */
  public static final String PFLD_VALID = "ProfileField.ValidValues";
  public static final String PFLD_DFLT = "ProfileField.DefaultValue";
  public static final String PFLD_TBL = "ProfileField.ProfileTbl";
  public static final String PFLD_COL = "ProfileField.ProfileCol";
  public static final String PFLD_TYPE = "ProfileField.DataType";
  public static final String PFLD_DESC = "ProfileField.Description";

  public static final String PPFLD_FID = "PartnerProfileField.ProfileFieldID";
  public static final String PPFLD_PID = "PartnerProfileField.PartnerID";

  /**
   * ProcessingRule keys; LastChangeUser and LastChangeSession have no matching length limit in
   * this class.
   */
  public static final String PR_NAME = "ProcessingRule.RuleName";
  public static final String PR_DESC = "ProcessingRule.RuleDescription";
  public static final String PR_CNGUSR = "ProcessingRule.LastChangeUser";
  public static final String PR_CNGSESSION = "ProcessingRule.LastChangeSession";
  
  /**
   * Type and attribute definition keys; names are limited to 64 and descriptions to 256 by the
   * BIZDOCTYPEDEF_* and BIZDOCATTRDEF_* limits.
   */
  public static final String BT_NAME = "BizDocTypeDef.TypeName";
  public static final String BT_DESC = "BizDocTypeDef.TypeDescription";

  public static final String BA_NAME = "BizDocAttributeDef.AttributeName";
  public static final String BA_DESC = "BizDocAttributeDef.AttributeDescription";

  public static final String BDA_SVAL = "BizDocAttribute.StringValue";

  /**
   * ActivityLog keys; the ACTIVITYLOG_* limits allow 1024 characters for FullMessage against 80
   * for BriefMessage.
   */
  public static final String AL_CONVID = "ActivityLog.RelatedInstanceID";
  public static final String AL_STEPID = "ActivityLog.RelatedStepID";
  public static final String AL_BRIEF = "ActivityLog.BriefMessage";
  public static final String AL_FULL = "ActivityLog.FullMessage";
  public static final String AL_CLASS = "ActivityLog.EntryClass";
  public static final String AL_B2BU = "ActivityLog.B2BUser";
  
  /**
   * BizDoc keys; ConversationID has the widest BizDoc limit, 300 via BIZDOC_CONVID_MAX, and the
   * same column name reappears as CONV_ID for the Conversation table.
   */
  public static final String BD_NATID = "BizDoc.NativeID";
  public static final String BD_GROUPID = "BizDoc.GroupID";
  public static final String BD_CONVID = "BizDoc.ConversationID";
  public static final String BD_SSTAT = "BizDoc.RoutingStatus";
  public static final String BD_USTAT = "BizDoc.UserStatus";
  public static final String BD_RECSVC = "BizDoc.ReceiveSvc";
  public static final String BD_COMMENT = "BizDoc.Comments";

  public static final String BDC_CNAME = "BizDocContent.PartName";
  public static final String BDC_MTYPE = "BizDocContent.MimeType";
  public static final String BDC_STYPE = "BizDocContent.StorageType";
  public static final String BDC_SREF = "BizDocContent.StorageRef";

  public static final String BDR_REL = "BizDocRelationship.Relationship";
  
  /**
   * DeliveryService and DeliveryJob both have a ServiceName column, each capped at 48 by
   * DELIVERYSERVICE_SERVICENAME_MAX and DELIVERYJOB_SERVICENAME_MAX.
   */
  public static final String DS_IFC = "DeliveryService.B2BInterface";
  public static final String DS_SVC = "DeliveryService.B2BService";
  public static final String DS_LOCN = "DeliveryService.RemoteLocation";
  public static final String DS_USER = "DeliveryService.RemoteUser";
  public static final String DS_PWD = "DeliveryService.RemotePassword";
  public static final String DS_NAME = "DeliveryService.ServiceName";

  public static final String DJ_SRVID = "DeliveryJob.ServerID";
  public static final String DJ_JOBSTAT = "DeliveryJob.JobStatus";
  public static final String DJ_TRANSTAT = "DeliveryJob.TransportStatus";
  public static final String DJ_TRANMSG = "DeliveryJob.TransportStatusMessage";
  public static final String DJ_SVCNAME = "DeliveryJob.ServiceName";
  public static final String DJ_ACLASS = "DeliveryJob.ActivityClass";
  public static final String DJ_UNAME = "DeliveryJob.UserName";
  
  /**
   * DeliveryQueue keys; their limits are the QUEUE_* fields rather than a DELIVERYQUEUE_* group,
   * and REM_QUEUE names a Remote column spelled the same as this table.
   */
  public static final String DQ_NAME = "DeliveryQueue.QueueName";
  public static final String DQ_TYPE = "DeliveryQueue.QueueType";
  public static final String DQ_STATE = "DeliveryQueue.QueueState";
  public static final String DQ_SVC = "DeliveryQueue.DeliveryService";

  /**
   * Lookup-table descriptions; only two of these four have a limit, CONTACTTYPE_DESC_MAX of 24 and
   * IDTYPE_DESC_MAX of 128.
   */
  public static final String CTYPE_DESC = "ContactType.Description";
  public static final String BTYPE_DESC = "BinaryType.Description";
  public static final String ITYPE_DESC = "IDType.Description";
  public static final String FGRP_DESC = "GroupID.Description";
 
  /**
   * AS_TYPE points at the ServiceAction column, so the constant name and the column it names
   * differ.
   */
  public static final String AS_NAME = "ArchivalService.ServiceName";
  public static final String AS_DESCRIPTION = "ArchivalService.ServiceDescription";
  public static final String AS_TYPE = "ArchivalService.ServiceAction";
  public static final String AS_STATE = "ArchivalService.ServiceState";

  public static final String TEMPLATE_NAME = "Template.TemplateName";
  public static final String TEMPLATE_DESCRIPTION = "Template.TemplateDescription";
  
  public static final String TEMPLATEFIELD_NAME = "TemplateField.Name";
  public static final String TEMPLATEFIELD_VALIDVALUES = "TemplateField.ValidValues";
  public static final String TEMPLATEFIELD_DEFAULTVALUE = "TemplateField.DefaultValue";
  public static final String TEMPLATEFIELD_DESCRIPTION = "TemplateField.Description";
  
  /**
   * The GROUP_* keys use the table spelling Templatefieldgroupdefs exactly as written; String
   * comparison in Java is case-sensitive, so any lookup of these keys must use the same casing.
   */
  public static final String GROUP_NAME = "Templatefieldgroupdefs.Name";
  public static final String GROUP_DESCRIPTION = "Templatefieldgroupdefs.Description";
  
  public static final String BDU_UNIQUEKEY = "BizDocUniqueKeys.UniqueKey";
  
  public static final String CONV_ID = "Conversation.ConversationID";
  
  /**
   * TN_ID_MAX and INTERNAL_DOC_ID both hold 24 but are separate fields, so changing one leaves the
   * other as it is.
   */
  public static final int TN_ID_MAX = 24;

  
  /**
   * From here on the ints are lengths grouped by table, with table and column run together in
   * capitals instead of being joined by a dot.
   */
  public static final int ACTIVITYLOG_ENTRYCLASS_MAX = 20;
  public static final int ACTIVITYLOG_BRIEFMSG_MAX = 80;
  public static final int ACTIVITYLOG_B2BUSER_MAX = 20;
  public static final int ACTIVITYLOG_FULLMSG_MAX = 1024;

  public static final int ADDRESS_ADDRESSLINE1_MAX = 50;
  public static final int ADDRESS_ADDRESSLINE2_MAX = 50;
  public static final int ADDRESS_ADDRESSLINE3_MAX = 50;
  public static final int ADDRESS_CITY_MAX = 50;
  public static final int ADDRESS_STATE_MAX = 20;
  public static final int ADDRESS_ZIP_MAX = 12;
  public static final int ADDRESS_COUNTRY_MAX = 18;

  public static final int BIZDOC_ROUTINGSTAT_MAX = 20;
  public static final int BIZDOC_GROUPID_MAX = 20;
  public static final int BIZDOC_CONVID_MAX = 300;
  public static final int BIZDOC_USERSTAT_MAX = 20;
  
  /**
   * The BIZDOCARCHIVE_* limits have no matching Table.Column keys above.
   */
  public static final int BIZDOCARCHIVE_SENDERCORP_MAX = 64;
  public static final int BIZDOCARCHIVE_DOCTYPENAME_MAX = 64;
  public static final int BIZDOCARCHIVE_RECEIVERCORP_MAX = 64;
  public static final int BIZDOCARCHIVE_SENDERORG_MAX = 64;
  public static final int BIZDOCARCHIVE_RECEIVERORG_MAX = 64;

  public static final int BIZDOCATTRDEF_ATTRNAME_MAX = 64;
  public static final int BIZDOCATTRDEF_ATTRDESC_MAX = 256;
  public static final int BIZDOCATTRDEF_ATTRTYPE_MAX = 10;

  public static final int BIZDOCREL_RELATIONSHIP_MAX = 80;

  public static final int BIZDOCTYPEDEF_TYPENAME_MAX = 64;
  public static final int BIZDOCTYPEDEF_DESC_MAX = 256;

  public static final int CONTACT_SURNAME_MAX = 40;
  public static final int CONTACT_GIVENNAME_MAX = 40;
  public static final int CONTACT_ROLE_MAX = 64;
  public static final int CONTACT_EMAIL_MAX = 64;
  public static final int CONTACT_TELNUM_MAX = 20;
  public static final int CONTACT_TELEXT_MAX = 20;
  public static final int CONTACT_FAXNUM_MAX = 20;
  public static final int CONTACT_PAGERNUM_MAX = 20;

  public static final int CONTACTTYPE_DESC_MAX = 24;

  public static final int DELIVERYJOB_SERVERID_MAX = 50;
  public static final int DELIVERYJOB_JOBSTATUS_MAX = 20;
  public static final int DELIVERYJOB_TRANSSTATUS_MAX = 20;
  public static final int DELIVERYJOB_TRANSSTATUSMSG_MAX = 80;
  public static final int DELIVERYJOB_SERVICENAME_MAX = 48;
  public static final int DELIVERYJOB_ACTCLASS_MAX = 20;

  public static final int DELIVERYSERVICE_SERVICENAME_MAX = 48;
  public static final int DELIVERYSERVICE_B2BIF_MAX = 20;
  public static final int DELIVERYSERVICE_B2BSVC_MAX = 20;
  public static final int DELIVERYSERVICE_LOCATION_MAX = 50;
  public static final int DELIVERYSERVICE_USER_MAX = 20;
  public static final int DELIVERYSERVICE_PASSWORD_MAX = 20;

  public static final int DESTINATION_PROTOCOL_MAX = 8;
  public static final int DESTINATION_HOST_MAX = 64;
  public static final int DESTINATION_PORT_MAX = 6;
  public static final int DESTINATION_LOCATION_MAX = 128;
  public static final int DESTINATION_USERNAME_MAX = 24;
  public static final int DESTINATION_PASSWORD_MAX = 24;

  public static final int IDTYPE_DESC_MAX = 128;

  public static final int PARTNER_CORPNAME_MAX = 64;
  public static final int PARTNER_ORG_MAX = 64;
  public static final int PARTNER_STATUS_MAX = 12;
  public static final int PARTNER_TYPE_MAX = 12;
  public static final int PARTNER_TNVERSION_MAX = 20;

  public static final int PARTNERBINARY_TYPE_MAX = 20;

  public static final int PARTNERID_EXTERNALID_MAX = 35;

  public static final int PROCESSINGRULE_DESC_MAX = 256;
  public static final int PROCESSINGRULE_NAME_MAX = 64;

  public static final int PROFILEFIELD_NAME_MAX = 32;
  public static final int PROFILEFIELD_DEFAULTVAL_MAX = 128;
  public static final int PROFILEFIELD_PROFILETBL_MAX = 20;
  public static final int PROFILEFIELD_DATATYPE_MAX = 10;
  public static final int PROFILEFIELD_PROFILECOL_MAX = 20;
  public static final int PROFILEFIELD_DESC_MAX = 1024;

  public static final int REMOTE_CERT_MAX = 255;
  public static final int REMOTE_CACERT_MAX = 255;
  public static final int REMOTE_PRIVATEKEY_MAX = 255;
  public static final int REMOTE_REMOTESTAT_MAX = 12;
  public static final int REMOTE_PREFPROTO_MAX = 8;
  public static final int REMOTE_DELIVRETRY_MAX = 255;
  public static final int REMOTE_POLLPROTO_MAX = 8;
  
  public static final int QUEUE_NAME_MAX = 255;
  public static final int QUEUE_TYPE_MAX = 12;
  public static final int QUEUE_STATE_MAX = 12;
  public static final int QUEUE_SVC_MAX = 255;

  public static final int TIMESTAMP_MAX = 23;

  public static final int INTERNAL_DOC_ID = 24;

  /**
   * The public no-argument constructor allows instances, but every member is static, so an
   * instance carries no state.
   */
  public DBConstants() { }
  
}
