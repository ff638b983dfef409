-- Schema of the document exchange store, for H2 in MODE=MSSQLServer (Datastore.DBTYPE 2).
-- Tables and columns follow the SQL of db/DBOpsHashMap.java, the query classes in db/,
-- profile/DLSData.java and the other SQL strings of the code. The script is run on every
-- start: each statement ends in ';' at the end of its line and may run again.
-- The code names the column Value, which H2 reserves: connections need NON_KEYWORDS=VALUE.
-- Ids are the 24-character keys of db/Counter (VARCHAR, so short fixed ids read back as
-- written); flags are BIT; serialized IData and document content are BLOB.
-- Widths of the strings the code chops are repeated in packages/WmTN/config/dblimits.cnf.

-- ---------------------------------------------------------------- version
CREATE TABLE IF NOT EXISTS TNModelVersion (
  MajorVersion INT,
  MinorVersion INT
);

-- ---------------------------------------------------------------- partner profiles
CREATE TABLE IF NOT EXISTS Partner (
  PartnerID VARCHAR(24) NOT NULL PRIMARY KEY,
  CorporationName VARCHAR(64),
  OrgUnitName VARCHAR(64),
  Deleted BIT DEFAULT 0,
  Type VARCHAR(12),
  Status VARCHAR(12),
  Substatus VARCHAR(20),
  Self BIT DEFAULT 0,
  TNVersion VARCHAR(20),
  B2BcomMember BIT DEFAULT 0,
  PreferredLocale VARCHAR(32),
  RoutingOff BIT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS Remote (
  PartnerID VARCHAR(24) NOT NULL PRIMARY KEY,
  Certificate VARCHAR(255),
  CACertificate VARCHAR(255),
  RemoteStatus VARCHAR(12),
  PreferredProtocol VARCHAR(255),
  PollingFrequency REAL,
  DeliveryMaxRetries SMALLINT,
  DeliveryRetryWait INT,
  PollingProtocol VARCHAR(255),
  PrivateKey VARCHAR(255),
  RetryFactor INT,
  DeliveryQueue VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS Contact (
  ContactID VARCHAR(24) NOT NULL PRIMARY KEY,
  PartnerID VARCHAR(24),
  Surname VARCHAR(40),
  GivenName VARCHAR(40),
  RoleDescription VARCHAR(64),
  SequenceNumber SMALLINT,
  EmailAddress VARCHAR(255),
  TelNumber VARCHAR(20),
  TelExtension VARCHAR(20),
  FaxNumber VARCHAR(20),
  PagerNumber VARCHAR(20),
  Type SMALLINT
);

CREATE TABLE IF NOT EXISTS ContactType (
  Type INT NOT NULL PRIMARY KEY,
  Description VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS Address (
  AddressID VARCHAR(24) NOT NULL PRIMARY KEY,
  PartnerID VARCHAR(24),
  ContactID VARCHAR(24),
  AddressLine1 VARCHAR(50),
  AddressLine2 VARCHAR(50),
  AddressLine3 VARCHAR(50),
  City VARCHAR(50),
  State_Province VARCHAR(20),
  Zip_PostalCode VARCHAR(12),
  Country VARCHAR(18),
  SequenceNumber SMALLINT
);

CREATE TABLE IF NOT EXISTS Destination (
  DestinationID VARCHAR(24) NOT NULL PRIMARY KEY,
  PartnerID VARCHAR(24),
  Protocol VARCHAR(255),
  PrimaryAddr INT,
  Host VARCHAR(255),
  Port VARCHAR(6),
  Location VARCHAR(1024),
  UserName VARCHAR(255),
  Password VARCHAR(255),
  CustomData BLOB
);

CREATE TABLE IF NOT EXISTS IDType (
  Type INT NOT NULL PRIMARY KEY,
  Description VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS PartnerID (
  PartnerIDID VARCHAR(24) NOT NULL PRIMARY KEY,
  ExternalID VARCHAR(255),
  IDType INT,
  InternalID VARCHAR(24),
  SequenceNumber SMALLINT
);

CREATE TABLE IF NOT EXISTS BinaryType (
  Type INT NOT NULL PRIMARY KEY,
  Description VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS PartnerBinary (
  PartnerID VARCHAR(24),
  Type VARCHAR(20),
  Value BLOB
);

CREATE TABLE IF NOT EXISTS FieldGroup (
  ID INT NOT NULL PRIMARY KEY,
  Description VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS ProfileField (
  ProfileFieldID VARCHAR(24) NOT NULL PRIMARY KEY,
  Name VARCHAR(255),
  ProfileTbl VARCHAR(32),
  ProfileCol VARCHAR(32),
  Registration BIT DEFAULT 0,
  Required BIT DEFAULT 0,
  MaxLength INT,
  GroupID INT,
  DataType VARCHAR(20),
  Description VARCHAR(1024),
  Display BIT DEFAULT 1,
  ValidValues VARCHAR(4000),
  DefaultValue VARCHAR(1024),
  Deleted BIT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS PartnerProfileField (
  ProfileFieldID VARCHAR(24),
  PartnerID VARCHAR(24),
  ProfileFieldName VARCHAR(255),
  ValueString VARCHAR(4000),
  ValueBinary BLOB
);

CREATE TABLE IF NOT EXISTS ProfileGroup (
  GroupID VARCHAR(24) NOT NULL PRIMARY KEY,
  GroupName VARCHAR(255),
  Description VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS PartnerProfileGroup (
  PartnerID VARCHAR(24),
  GroupID VARCHAR(24)
);

CREATE TABLE IF NOT EXISTS PartnerUser (
  PartnerID VARCHAR(24),
  UserName VARCHAR(255),
  TNCreated SMALLINT DEFAULT 0,
  DateCreated TIMESTAMP
);

-- ---------------------------------------------------------------- certificates
CREATE TABLE IF NOT EXISTS CertificateData (
  CertID VARCHAR(24) NOT NULL PRIMARY KEY,
  OwnerID VARCHAR(24),
  PartnerID VARCHAR(24),
  usage VARCHAR(64),
  CertificateData BLOB,
  ExpirationDate TIMESTAMP,
  KeyStoreAlias VARCHAR(255),
  KeyAlias VARCHAR(255),
  Priority INT DEFAULT 0
);

-- ---------------------------------------------------------------- document types and attributes
CREATE TABLE IF NOT EXISTS BizDocTypeDef (
  TypeID VARCHAR(24) NOT NULL PRIMARY KEY,
  TypeName VARCHAR(255),
  TypeDescription VARCHAR(1024),
  TypeData BLOB,
  LastModified TIMESTAMP,
  Deleted BIT DEFAULT 0,
  SubTypeID VARCHAR(24),
  BDType INT,
  TypeDisplayCategory VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS BizDocAttributeDef (
  AttributeID VARCHAR(24) NOT NULL PRIMARY KEY,
  AttributeName VARCHAR(255),
  AttributeDescription VARCHAR(1024),
  AttributeType VARCHAR(24),
  LastModified TIMESTAMP,
  Deleted BIT DEFAULT 0,
  Persist BIT DEFAULT 0,
  BDASystem BIT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS BizDocTypeAttribute (
  TypeID VARCHAR(24),
  AttributeID VARCHAR(24)
);

CREATE TABLE IF NOT EXISTS BizDocBAMAttribute (
  TypeID VARCHAR(24),
  AttributeID VARCHAR(24),
  AttributeName VARCHAR(255)
);

-- ---------------------------------------------------------------- documents
CREATE TABLE IF NOT EXISTS BizDoc (
  DocID VARCHAR(24) NOT NULL PRIMARY KEY,
  DocTimestamp TIMESTAMP,
  DocTypeID VARCHAR(24),
  SenderID VARCHAR(24),
  ReceiverID VARCHAR(24),
  NativeID VARCHAR(255),
  GroupID VARCHAR(255),
  ConversationID VARCHAR(300),
  RoutingStatus VARCHAR(64),
  UserStatus VARCHAR(64),
  ReceiveSvc VARCHAR(255),
  OrigSenderID VARCHAR(24),
  OrigReceiverID VARCHAR(24),
  LastModified TIMESTAMP,
  Comments VARCHAR(4000),
  RepeatNum INT DEFAULT 0,
  Date_Dim_ID INT,
  Time_Dim_ID INT
);

CREATE TABLE IF NOT EXISTS BizDocContent (
  DocID VARCHAR(24),
  PartName VARCHAR(255),
  MimeType VARCHAR(255),
  StorageType VARCHAR(32),
  StorageRef VARCHAR(1024),
  ContentLength INT,
  Content BLOB,
  PartIndex INT
);

CREATE TABLE IF NOT EXISTS BizDocAttribute (
  DocID VARCHAR(24),
  AttributeID VARCHAR(24),
  StringValue VARCHAR(4000),
  NumberValue FLOAT,
  DateValue TIMESTAMP,
  PRIMARY KEY (DocID, AttributeID)
);

CREATE TABLE IF NOT EXISTS BizDocArrayAttribute (
  DocID VARCHAR(24),
  AttributeID VARCHAR(24),
  SeqNumber INT,
  StringValue VARCHAR(4000),
  NumberValue FLOAT,
  DateValue TIMESTAMP,
  PRIMARY KEY (DocID, AttributeID, SeqNumber)
);

CREATE TABLE IF NOT EXISTS BizDocRelationship (
  DocID VARCHAR(24),
  RelatedDocID VARCHAR(24),
  Relationship VARCHAR(80)
);

-- A second insert of the same key fails, which is how the code finds a duplicate document.
CREATE TABLE IF NOT EXISTS BizDocUniqueKeys (
  DocID VARCHAR(24),
  UniqueKey VARCHAR(800) NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS FX_UserStatus (
  UserStatus VARCHAR(64) NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS FX_RoutingStatus (
  RoutingStatus VARCHAR(64) NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS ActivityLog (
  ActivityLogID VARCHAR(24) NOT NULL PRIMARY KEY,
  EntryTimestamp TIMESTAMP,
  EntryType INT,
  EntryClass VARCHAR(64),
  BriefMessage VARCHAR(255),
  FullMessage VARCHAR(4000),
  RelatedDocID VARCHAR(24),
  RelatedPartnerID VARCHAR(24),
  RelatedInstanceID VARCHAR(255),
  RelatedStepID VARCHAR(255),
  B2BUser VARCHAR(255),
  RelatedDocTypeID VARCHAR(24),
  RelatedProcRuleID VARCHAR(24)
);

CREATE TABLE IF NOT EXISTS EDITracking (
  DocID VARCHAR(24),
  DocTypeID VARCHAR(24),
  SenderID VARCHAR(24),
  ReceiverID VARCHAR(24),
  EnvelopeID VARCHAR(24),
  GroupID VARCHAR(24),
  TransactionSetID VARCHAR(24),
  GroupType VARCHAR(64),
  GroupVersion VARCHAR(64),
  DocTimestamp TIMESTAMP,
  FATimestamp TIMESTAMP,
  FAStatus VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS EDIStatus (
  TNDocID VARCHAR(24),
  EDICtrlID VARCHAR(64),
  TimeCreated TIMESTAMP,
  TimeStamp TIMESTAMP
);

-- ---------------------------------------------------------------- processing rules
CREATE TABLE IF NOT EXISTS ProcessingRule (
  RuleID VARCHAR(24) NOT NULL PRIMARY KEY,
  RuleIndex INT,
  RuleName VARCHAR(255),
  RuleDescription VARCHAR(1024),
  RuleData BLOB,
  LastModified TIMESTAMP,
  Disabled BIT DEFAULT 0,
  LastChangeID VARCHAR(24),
  LastChangeUser VARCHAR(255),
  LastChangeSession VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS ProcessingRuleModification (
  LastChangeID VARCHAR(24),
  LastChangeUser VARCHAR(255),
  LastChangeSession VARCHAR(255)
);

-- ---------------------------------------------------------------- delivery
CREATE TABLE IF NOT EXISTS DeliveryService (
  ServiceName VARCHAR(255) NOT NULL PRIMARY KEY,
  B2BInterface VARCHAR(255),
  B2BService VARCHAR(255),
  Scheduled BIT DEFAULT 0,
  RemoteLocation VARCHAR(255),
  RemoteUser VARCHAR(255),
  RemotePassword VARCHAR(255),
  RemoteHost VARCHAR(255),
  RemotePort VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS DeliveryQueue (
  QueueName VARCHAR(255) NOT NULL PRIMARY KEY,
  QueueType VARCHAR(12),
  QueueState VARCHAR(12),
  Schedule BLOB
);

CREATE TABLE IF NOT EXISTS DeliveryJob (
  JobID VARCHAR(24) NOT NULL PRIMARY KEY,
  ServerID VARCHAR(255),
  TimeCreated TIMESTAMP,
  TimeUpdated TIMESTAMP,
  DocID VARCHAR(24),
  JobStatus VARCHAR(20),
  TimeToWait BIGINT,
  Retries INT,
  RetryLimit INT,
  RetryFactor INT,
  TransportStatus VARCHAR(20),
  TransportStatusMessage VARCHAR(1024),
  TransportTime BIGINT,
  OutputData BLOB,
  ServiceName VARCHAR(255),
  TypeData BLOB,
  JobType VARCHAR(24),
  QueueName VARCHAR(255),
  UserName VARCHAR(255)
);

-- ---------------------------------------------------------------- trading partner agreements
CREATE TABLE IF NOT EXISTS TPA (
  TpaID VARCHAR(24) NOT NULL PRIMARY KEY,
  SenderID VARCHAR(24),
  ReceiverID VARCHAR(24),
  AgreementID VARCHAR(255),
  TimeCreated TIMESTAMP,
  LastModified TIMESTAMP,
  ControlNumber INT,
  Status VARCHAR(32),
  ExportService VARCHAR(255),
  InitService VARCHAR(255),
  DataSchema VARCHAR(255),
  DataStatus VARCHAR(32),
  TpaData BLOB,
  Version VARCHAR(20),
  Description VARCHAR(1024),
  ValidationSvc VARCHAR(255)
);

-- The lock is the row: a second insert of a held LockID fails.
CREATE TABLE IF NOT EXISTS TPALock (
  LockID VARCHAR(24) NOT NULL PRIMARY KEY,
  TimeExpired TIMESTAMP,
  Description VARCHAR(255)
);

-- ---------------------------------------------------------------- statistics
CREATE TABLE IF NOT EXISTS TNStatistics (
  ServerID VARCHAR(255),
  StatisticsType VARCHAR(64),
  StatisticsData BLOB
);

-- ---------------------------------------------------------------- data-level security and privileges
CREATE TABLE IF NOT EXISTS DLSRule (
  DLSRuleID VARCHAR(24) NOT NULL PRIMARY KEY,
  Name VARCHAR(255),
  Description VARCHAR(1024),
  AllowAny BIT DEFAULT 1,
  AllowSelf BIT DEFAULT 1,
  AllowAllTransactions BIT DEFAULT 1,
  AllowAllProcRules BIT DEFAULT 1,
  PartnerCriteria BIT DEFAULT 0,
  DocTypeCriteria BIT DEFAULT 0,
  ProcRuleCriteria BIT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS DLSRuleRole (
  DLSRuleRoleID VARCHAR(24) NOT NULL PRIMARY KEY,
  DLSRuleID VARCHAR(24),
  RoleName VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS DLSPermission (
  DLSPermissionID VARCHAR(24) NOT NULL PRIMARY KEY,
  DLSRuleRoleID VARCHAR(24),
  Permission VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS DLSPartnerCriteria (
  DLSPartnerCriteriaID VARCHAR(24) NOT NULL PRIMARY KEY,
  DLSRuleID VARCHAR(24),
  PartnerID VARCHAR(24)
);

CREATE TABLE IF NOT EXISTS DLSBizDocTypeDefCriteria (
  DLSBizDocTypeDefCriteriaID VARCHAR(24) NOT NULL PRIMARY KEY,
  DLSRuleID VARCHAR(24),
  TypeID VARCHAR(24)
);

CREATE TABLE IF NOT EXISTS DLSProcessingRuleCriteria (
  DLSProcRuleCriteriaID VARCHAR(24) NOT NULL PRIMARY KEY,
  DLSRuleID VARCHAR(24),
  RuleID VARCHAR(24)
);

CREATE TABLE IF NOT EXISTS DLSProfileGroupCriteria (
  DLSProfileGroupCriteriaID VARCHAR(24) NOT NULL PRIMARY KEY,
  DLSRuleID VARCHAR(24),
  GroupID VARCHAR(24)
);

CREATE TABLE IF NOT EXISTS RBAFunctionalPrivileges (
  FunctionalPrivilegeID VARCHAR(24) NOT NULL PRIMARY KEY,
  Permission VARCHAR(255),
  RoleName VARCHAR(255)
);

-- ---------------------------------------------------------------- onboarding
CREATE TABLE IF NOT EXISTS Template (
  TemplateID VARCHAR(24) NOT NULL PRIMARY KEY,
  TemplateName VARCHAR(255),
  TemplateDescription VARCHAR(1024),
  CustomService VARCHAR(255),
  Enabled INT DEFAULT 1
);

CREATE TABLE IF NOT EXISTS TemplateFieldGroupDefs (
  TemplateGroupID VARCHAR(24) NOT NULL PRIMARY KEY,
  Name VARCHAR(255),
  Description VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS TemplateFieldDefs (
  TemplateFieldID VARCHAR(24) NOT NULL PRIMARY KEY,
  Name VARCHAR(255),
  Required BIT DEFAULT 0,
  Standard BIT DEFAULT 0,
  Registration BIT DEFAULT 0,
  ValidValues VARCHAR(4000),
  DefaultValue VARCHAR(1024),
  DataType VARCHAR(20),
  Deleted BIT DEFAULT 0,
  TemplateGroupID VARCHAR(24),
  Description VARCHAR(1024),
  MaxLength INT,
  Display BIT DEFAULT 1
);

CREATE TABLE IF NOT EXISTS TemplateField (
  TemplateID VARCHAR(24),
  TemplateFieldID VARCHAR(24),
  FieldOrder VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS OnboardingInvite (
  InviteID VARCHAR(24) NOT NULL PRIMARY KEY,
  InviteName VARCHAR(255),
  Description VARCHAR(1024),
  EmailFrom VARCHAR(255),
  Subject VARCHAR(1024),
  InviteText VARCHAR(16000),
  Status VARCHAR(32),
  SendDate TIMESTAMP,
  ExpiryDate TIMESTAMP,
  AlertDate TIMESTAMP,
  ScheduleData BLOB,
  LastSent TIMESTAMP,
  TimeCreated TIMESTAMP,
  LastModified TIMESTAMP,
  CreatedUser VARCHAR(255),
  InvitationSent BIT DEFAULT 0,
  ReminderSet BIT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS OnboardingInvitePartner (
  InviteID VARCHAR(24),
  PartnerID VARCHAR(24)
);

CREATE TABLE IF NOT EXISTS OnboardingInviteTemplate (
  InviteID VARCHAR(24),
  TemplateID VARCHAR(24)
);

CREATE TABLE IF NOT EXISTS OnboardingQuestionnaireData (
  TemplateID VARCHAR(24),
  PartnerID VARCHAR(24),
  QuestionnaireData BLOB,
  Status VARCHAR(32),
  DateReceived TIMESTAMP
);

-- ---------------------------------------------------------------- archiving
CREATE TABLE IF NOT EXISTS ArchiveService (
  ServiceName VARCHAR(255) NOT NULL PRIMARY KEY,
  ServiceDescription VARCHAR(1024),
  ServiceState VARCHAR(20),
  ServiceAction VARCHAR(20),
  SenderID VARCHAR(24),
  ReceiverID VARCHAR(24),
  DocTypeID VARCHAR(24),
  ProcessingStatus VARCHAR(64),
  UserStatus VARCHAR(64),
  AfterDays FLOAT,
  BatchSize INT,
  BackOffTime INT,
  MaxRows INT,
  Options BLOB,
  Schedule BLOB,
  Created TIMESTAMP,
  LastModified TIMESTAMP,
  DeletionType VARCHAR(20)
);

-- Its presence turns archiving on (Datastore.setArchivingEnabled).
CREATE TABLE IF NOT EXISTS ARCHIVE_WorkTable (
  DocID VARCHAR(24),
  ServiceName VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS ARCHIVE_BizDoc (
  DocID VARCHAR(24),
  DocTimestamp TIMESTAMP,
  DocTypeID VARCHAR(24),
  SenderID VARCHAR(24),
  ReceiverID VARCHAR(24),
  NativeID VARCHAR(255),
  GroupID VARCHAR(255),
  ConversationID VARCHAR(300),
  RoutingStatus VARCHAR(64),
  UserStatus VARCHAR(64),
  ReceiveSvc VARCHAR(255),
  OrigSenderID VARCHAR(24),
  OrigReceiverID VARCHAR(24),
  LastModified TIMESTAMP,
  Comments VARCHAR(4000),
  RepeatNum INT DEFAULT 0,
  Date_Dim_ID INT,
  Time_Dim_ID INT
);

CREATE TABLE IF NOT EXISTS ARCHIVE_BizDocContent (
  DocID VARCHAR(24),
  PartName VARCHAR(255),
  MimeType VARCHAR(255),
  StorageType VARCHAR(32),
  StorageRef VARCHAR(1024),
  ContentLength INT,
  Content BLOB,
  PartIndex INT
);

CREATE TABLE IF NOT EXISTS ARCHIVE_BizDocAttribute (
  DocID VARCHAR(24),
  AttributeID VARCHAR(24),
  StringValue VARCHAR(4000),
  NumberValue FLOAT,
  DateValue TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ARCHIVE_BizDocArrayAttribute (
  DocID VARCHAR(24),
  AttributeID VARCHAR(24),
  SeqNumber INT,
  StringValue VARCHAR(4000),
  NumberValue FLOAT,
  DateValue TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ARCHIVE_BizDocRelationship (
  DocID VARCHAR(24),
  RelatedDocID VARCHAR(24),
  Relationship VARCHAR(80)
);

CREATE TABLE IF NOT EXISTS ARCHIVE_BizDocUniqueKeys (
  DocID VARCHAR(24),
  UniqueKey VARCHAR(800)
);

CREATE TABLE IF NOT EXISTS ARCHIVE_ActivityLog (
  ActivityLogID VARCHAR(24),
  EntryTimestamp TIMESTAMP,
  EntryType INT,
  EntryClass VARCHAR(64),
  BriefMessage VARCHAR(255),
  FullMessage VARCHAR(4000),
  RelatedDocID VARCHAR(24),
  RelatedPartnerID VARCHAR(24),
  RelatedInstanceID VARCHAR(255),
  RelatedStepID VARCHAR(255),
  B2BUser VARCHAR(255),
  RelatedDocTypeID VARCHAR(24),
  RelatedProcRuleID VARCHAR(24)
);

CREATE TABLE IF NOT EXISTS ARCHIVE_DeliveryJob (
  JobID VARCHAR(24),
  ServerID VARCHAR(255),
  TimeCreated TIMESTAMP,
  TimeUpdated TIMESTAMP,
  DocID VARCHAR(24),
  JobStatus VARCHAR(20),
  TimeToWait BIGINT,
  Retries INT,
  RetryLimit INT,
  RetryFactor INT,
  TransportStatus VARCHAR(20),
  TransportStatusMessage VARCHAR(1024),
  TransportTime BIGINT,
  OutputData BLOB,
  ServiceName VARCHAR(255),
  TypeData BLOB,
  JobType VARCHAR(24),
  QueueName VARCHAR(255),
  UserName VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS ARCHIVE_EDITracking (
  DocID VARCHAR(24),
  DocTypeID VARCHAR(24),
  SenderID VARCHAR(24),
  ReceiverID VARCHAR(24),
  EnvelopeID VARCHAR(24),
  GroupID VARCHAR(24),
  TransactionSetID VARCHAR(24),
  GroupType VARCHAR(64),
  GroupVersion VARCHAR(64),
  DocTimestamp TIMESTAMP,
  FATimestamp TIMESTAMP,
  FAStatus VARCHAR(64)
);

-- ---------------------------------------------------------------- indexes for the frequent lookups
CREATE INDEX IF NOT EXISTS BizDoc_DocTimestamp ON BizDoc (DocTimestamp);
CREATE INDEX IF NOT EXISTS BizDoc_NativeID ON BizDoc (NativeID);
CREATE INDEX IF NOT EXISTS BizDoc_ReceiverID ON BizDoc (ReceiverID);
CREATE INDEX IF NOT EXISTS BizDocContent_DocID ON BizDocContent (DocID);
CREATE INDEX IF NOT EXISTS BizDocAttribute_DocID ON BizDocAttribute (DocID);
CREATE INDEX IF NOT EXISTS BizDocArrayAttribute_DocID ON BizDocArrayAttribute (DocID);
CREATE INDEX IF NOT EXISTS BizDocRelationship_DocID ON BizDocRelationship (DocID);
CREATE INDEX IF NOT EXISTS BizDocRelationship_RelatedDocID ON BizDocRelationship (RelatedDocID);
CREATE INDEX IF NOT EXISTS BizDocUniqueKeys_DocID ON BizDocUniqueKeys (DocID);
CREATE INDEX IF NOT EXISTS ActivityLog_RelatedDocID ON ActivityLog (RelatedDocID);
CREATE INDEX IF NOT EXISTS ActivityLog_EntryTimestamp ON ActivityLog (EntryTimestamp);
CREATE INDEX IF NOT EXISTS DeliveryJob_DocID ON DeliveryJob (DocID);
CREATE INDEX IF NOT EXISTS DeliveryJob_QueueName ON DeliveryJob (QueueName, JobStatus);
CREATE INDEX IF NOT EXISTS DeliveryJob_ServerID ON DeliveryJob (ServerID);
CREATE INDEX IF NOT EXISTS PartnerID_InternalID ON PartnerID (InternalID);
CREATE INDEX IF NOT EXISTS PartnerID_ExternalID ON PartnerID (ExternalID, IDType);
CREATE INDEX IF NOT EXISTS PartnerProfileField_PartnerID ON PartnerProfileField (PartnerID);
CREATE INDEX IF NOT EXISTS PartnerUser_UserName ON PartnerUser (UserName);
CREATE INDEX IF NOT EXISTS TPA_Parties ON TPA (SenderID, ReceiverID, AgreementID);
CREATE INDEX IF NOT EXISTS CertificateData_OwnerID ON CertificateData (OwnerID, PartnerID);
CREATE INDEX IF NOT EXISTS ARCHIVE_BizDoc_DocID ON ARCHIVE_BizDoc (DocID);
CREATE INDEX IF NOT EXISTS ARCHIVE_BizDocContent_DocID ON ARCHIVE_BizDocContent (DocID);
CREATE INDEX IF NOT EXISTS ARCHIVE_ActivityLog_RelatedDocID ON ARCHIVE_ActivityLog (RelatedDocID);
CREATE INDEX IF NOT EXISTS ARCHIVE_WorkTable_DocID ON ARCHIVE_WorkTable (DocID);

-- ---------------------------------------------------------------- the version row
-- Datastore.checkAndLoadInitXML imports packages/WmTN/bin/init.xml only while TNModelVersion
-- is empty, so the row is written once the store holds data (after that first import).
INSERT INTO TNModelVersion (MajorVersion, MinorVersion) SELECT 9, 6 FROM (VALUES (0)) V (X) WHERE NOT EXISTS (SELECT 1 FROM TNModelVersion) AND (EXISTS (SELECT 1 FROM Partner) OR EXISTS (SELECT 1 FROM BizDocTypeDef));
