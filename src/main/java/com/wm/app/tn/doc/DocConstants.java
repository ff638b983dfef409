package com.wm.app.tn.doc;

/**
 * this class holds the various constants used by TN
 */
public class DocConstants
{
    // partner and type ids
    public static final String UNK_PARTNER_ID = "000000000000000000000000";
    /**
     * These ids are 24 characters long, the same width as the other ids in this class.
     */
    public static final String SELF_PARTNER_ID = "000000000000000000000127";
    public static final String B2BCOM_PARTNER_ID = "000000000000000000000B2B";
 
    // GUIDs = default Doc Type GUIDs
    public static final String UNK_TYPE_ID = "000000000000000000111111";

    // B2B Record GUIDS
    public static final String B2BREC_TYPE_ID = "B2BRecord---------------";
    
    // event query types
    public static final String EQRY_SNDID = "SenderID";
    /**
     * The query names match the pipeline keys declared below (PIPE_RVRID and the others) character
     * for character.
     */
    public static final String EQRY_RVRID = "ReceiverID";
    public static final String EQRY_NTVID = "DocumentID";
    public static final String EQRY_GRPID = "GroupID";
    public static final String EQRY_CNVID = "ConversationID";
    public static final String EQRY_USRST = "UserStatus";

    // system types for doctypes
    public static final String SYS_SIGNATURE = "Signature";
    /**
     * The space in this name is part of the value and also appears in SYS_SIGNEDBODY_ID.
     */
    public static final String SYS_SIGNEDBODY = "Signed Body";

    // system type registered IDs
    public static final String SYS_SENDERID_ID = "SenderID----------------";
    /**
     * Each registered id is its name padded with dashes to 24 characters, e.g. "GroupID" plus 17
     * dashes.
     */
    public static final String SYS_RECEIVERID_ID = "ReceiverID--------------";
    public static final String SYS_DOCUMENTID_ID = "DocumentID--------------";
    public static final String SYS_GROUPID_ID = "GroupID-----------------";
    public static final String SYS_CONVERSATIONID_ID =
        "ConversationID----------";
    public static final String SYS_USERSTATUS_ID = "UserStatus--------------";
    public static final String SYS_SIGNATURE_ID = "Signature---------------";
    public static final String SYS_SIGNEDBODY_ID = "Signed Body-------------";
    
    // EDI BDT classes
    public static final String[] EDI_BDT_CLASSES =
    {
        "wm.b2b.editn.EDITransactionDocType",
        "com.wm.edi.EDIBizDocEnvelope",
        "wm.b2b.editn.EDIEnvelopeDocType",
        "wm.b2b.editn.EDIGroupDocType"
    };

    // reassembly DocType names
    public static final String UNKNOWN_TYPE = "0";
    /**
     * Reassembly codes are string digits; UNKNOWN_TYPE is "0", and the values run in sequence to
     * "4".
     */
    public static final String XML_TYPE     = "1";
    public static final String FLATFILE_TYPE= "2";
    public static final String EDI_TYPE     = "3";
    public static final String OTHER_TYPE   = "4";

    /**
     * Our query list, should we ever need to iterate.
     */
    public static final String[] EQRY_LIST = {
                                                 EQRY_SNDID,
                                                 EQRY_RVRID,
                                                 EQRY_NTVID,
                                                 EQRY_GRPID,
                                                 EQRY_CNVID,
                                                 EQRY_USRST
                                             };

    /**
     * The name of the IData pipeline object used to transmit TN PIM parms
     * into and out of services.
     */
    public static final String PIPE_TNPARMS = "TN_parms";

    /**
     * The typeID pipeline value.
     */
    public static final String PIPE_TYPEID = "DoctypeID";
    /**
     * The typeName pipeline value.
     */
    public static final String PIPE_TYPENM = "DoctypeName";
    /**
     * The senderID pipeline value.
     */
    public static final String PIPE_SNDID = "SenderID";
    /**
     * The receiverID pipeline value.
     */
    public static final String PIPE_RVRID = "ReceiverID";
    /**
     * The NativeID pipeline value.
     */
    public static final String PIPE_NTVID = "DocumentID";
    /**
     * The GroupID pipeline value.
     */
    public static final String PIPE_GRPID = "GroupID";
    /**
     * The ConversationID pipeline value.
     */
    public static final String PIPE_CNVID = "ConversationID";
    /**
     * The content type pipeline value.
     */
    public static final String PIPE_CONTENTTYPE="$contentType";
    /**
     * The content encoding pipeline value.
     */
    public static final String PIPE_CONTENTENC="$contentEncoding";

    /**
     * XQL to create the "source" document object clone from $document.
     */
    public static final String XQL_SOURCE_QRY = "/source()";

    /**
    *  Sender name of the document. 
    */
    public static final String BAM_ATTR_SENDER = "Sender";
   /**
   * Receiver name of the document
   */
   public static final String BAM_ATTR_RECEIVER = "Receiver";

    /**
    *   Unique Identifier for the document
    */
   public static final String BAM_ATTR_INTERNALID = "InternalID";

   /**
   *  Senders  Profile Group.
   */
   public static final String BAM_ATTR_SENDER_PROFILE_GROUP = "Sender Profile Group";
   /**
   *  Receivers Profile Group.
   */
   public static final String BAM_ATTR_RECEIVER_PROFILE_GROUP = "Receiver Profile Group";
   /**
   *  Processing Status of the document.
   */
   public static final String BAM_ATTR_PROCESSING_STATUS = "Processing Status";
   /**
   *  User Status.
   *
   */
   public static final String BAM_ATTR_USER_STATUS = "User Status";
    /**
    *  Date/Time document was received by the server.
    */
   public static final String BAM_ATTR_RECEIVED_DATE = "Received Date";
   /**
   *   Date/Time document was last modified.
   *
   */
   public static final String BAM_ATTR_MODIFIED_DATE = "Modified Date";

    /**
    * How the document was submitted.
    */
   public static final String BAM_ATTR_SUBMISSION_METHOD = "Submission Method";
      /**
   * Document ID of the document.
   */
   public static final String BAM_ATTR_DOCUMENTID="DocumentID";
      /**
   * Group ID of the document.
   */
   public static final String BAM_ATTR_GROUPID="GroupID";
      /**
   * Conversation ID of the document.
   */
   public static final String BAM_ATTR_CONVERSATIONID="ConversationID";
   /**
   * running total of the number of successfully unpacked transactions.
   */
   public static final String BAM_ATTR_SUCCESSFUL_TRANSACTION_COUNT = "Successful Transaction Count";
   /**
   * running total of the number of time the transaction has been resent.
   */
   public static final String BAM_ATTR_RESUBMIT_COUNT = "Resubmit Count";
   /**
   * running total of the number of time the transaction has been re-tried.
   */
   public static final String BAM_ATTR_REPROCESS_COUNT = "Reprocess Count";
   /**
   * total number of transactions in the document.
   */
   public static final String BAM_ATTR_TOTAL_COUNT = "Total Count";
   /**
   *  Documments successfully delivered, 1 if delivered to file, otherwise for each individual transaction Successfully Delivered
   */
    public static final String BAM_ATTR_SUCCESSFUL_DELIVERY_COUNT = "Successful Delivery Count";
    

}
