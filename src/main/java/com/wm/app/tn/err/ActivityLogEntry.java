package com.wm.app.tn.err;

import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

import java.sql.Timestamp;

/**
 * An object containing a snapshot of an activity that 
 * took place in the system.
 * The specific types of entries are grouped into three categories:
 * <code>ERROR, WARNING</code>, and <code>MESSAGE</code>.
 * Each entry type can be classified into one the following classes:
 * <code>CONVLOGIC, DELIVERY, ENVELOPE, SAVING, RECOGNITION, PROCESSING,
 * VALIDATION, VERIFICATION, PROFEXCHANGE, ROLEBASEDACCESS, 
 * PARTNERADMINISTRATION, COMMENTS, ONBOARDING, POLLING, TPASETTINGS, 
 * DOCTYPEADMINISTRATION, PROCRULEADMINISTRATION</code>, or <code>GENERAL</code>.
 * Each activity log entry contains:
 * <UL>
 * <li> timestamp
 * <li> entry type
 * <li> entry class
 * <li> brief and full description
 * <li> related document id
 * <li> related partner id
 * <li> related instance id
 * <li> related process step id
 * <li> b2b user - authenticated user
 * <li> related document type id
 * <li> related processing rule id
 * </UL>
 */
public class ActivityLogEntry extends TNFixedData
{
    /**
     * Error type.
     */
    public static final int TYPE_ERROR = 0;

    /**
     * Warning type.
     */
    public static final int TYPE_WARNING = 1;

    /**
     * Message type.
     */
    public static final int TYPE_MESSAGE = 2;

    /**
     * Names of the types in order.
     */
    public static final String[] TYPE_NAMES = { "Error", "Warning", "Message"
    };

    /**
     * Entry class indicating that an entry did not really fit into
     * any of the more specific categories
     */
    public static final String CLASS_GENERAL = "General";

    /**
     * Entry class indicating an error occurred while changing data about
     * a conversation; same value as <code>CLASS_CONVLOGIC</code>.
     */
    public static final String CLASS_CONVADMIN = "Conversation";

    /**
     * Entry class indicating an error occurred in managing the logic of
     * a conversation.
     */
    public static final String CLASS_CONVLOGIC = "Conversation";

    /**
     * Entry class indicating an error occurred while trying to
     * deliver a document to a third party.
     */
    public static final String CLASS_DELIVERY = "Delivery";

    /**
     * Entry class indicating an error occurred in receiving or building
     * an envelope.
     */
    public static final String CLASS_ENVELOPE = "Envelope";

    /**
     * Entry class indicating an error occurred while saving a document.
     */
    public static final String CLASS_SAVING = "Saving";

    /**
     * Entry class indicating an error occurred in document recognition. 
     * This includes errors in extracting the document type from the document and generating a business document envelope. 
     */
    public static final String CLASS_RECOGNITION = "Recognition";

    /**
     * Entry class indicating an error occurred in document processing
     */
    public static final String CLASS_PROCESSING = "Processing";

    /**
     * Entry class indicating that a document did not pass validation
     */
    public static final String CLASS_VALIDATION = "Validation";

    /**
     * Entry class indicating that a document did not pass verification
     */
    public static final String CLASS_VERIFICATION = "Verification";

    /**
     * Entry class indicating that a problem was found when
     * attempting to exchange profiles with a partner. 
     * This includes errors in extracting the partner profile information from the document and storing the profile. 
     */
    public static final String CLASS_PROFEXCHANGE = "Profile Exchange";
    
    /**
     * Entry class indicating that a role based access control
     * problem was detected with the requesting user.
     */
    public static final String CLASS_ROLEBASEDACCESS = "Role Based Access";
    
    /**
     * Entry class indicating that a partner administration
     * problem was encountered.
     */
    public static final String CLASS_PARTNERADMINISTRATION = "Profile Administration";
    
    /**
     * Entry class indicating that possible errors are encountered that 
     * an administrator should be aware of
     */
    public static final String CLASS_COMMENTS = "Comments";
    
    /**
     * Entry class indicating the occurrence of an error in the polling service.
     */
    public static final String CLASS_POLLING = "Polling";
    
    /**
     * Entry class indicating occurrence of an Error, Warning, or Message in
     * Trading Partner Settings and Usage.
     */
    public static final String CLASS_TPASETTINGS = "TPA Usage and Settings";
   
    /**
     * Entry class indicating occurrence of an Error, Warning, or Message in
     * Document Type administration.
     */
    public static final String CLASS_DOCTYPEADMINISTRATION = "Document Type Administration";
   
    /**
     * Entry class indicating occurrence of an Error, Warning, or Message in
     * Processing Rule administration.
     */
    public static final String CLASS_PROCRULEADMINISTRATION = "Processing Rule Administration";

    /**
     * Entry class indicating occurrence of an error in partner onboarding
     */
    public static final String CLASS_ONBOARDING = "Partner Onboarding";
    
    /**
     * Default constructor
     */
    public ActivityLogEntry() 
    {
        // Field order defines the indices used by every getter and setter: 0 is the timestamp, 1
        // the type, and so on through 11, the rule ID.
        super(new Object[][]
        {
            {"EntryTimestamp", new Timestamp(System.currentTimeMillis()).toString()},
            {"EntryType", Integer.toString(TYPE_MESSAGE)},
            {"EntryClass", CLASS_GENERAL},
            {"BriefMessage", null},
            {"FullMessage", null},
            {"RelatedDocID", null},
            {"RelatedPartnerID", null},
            {"RelatedInstanceID", null},
            {"RelatedStepID", null},
            {"B2BUser", null},
            {"RelatedDocTypeID", null},
            {"RelatedProcRuleID", null} 
        });
    }

    /**
     * Constructor allows setting entry type, class, brief message
     * and full message.
     * 
     * @param  type   entry type (error, warning, etc)
     * @param  cls    entry class (delivery, routing, etc)
     * @param  bri    brief message
     * @param  full   full message
     */
    public ActivityLogEntry(int type, String cls, String bri, String full)
    {
        // The default constructor runs first so that fields not set below keep their defaults,
        // including the current timestamp.
        this();
        setEntryType(type);
        setEntryClass(cls);
        setBriefMessage(bri);
        setFullMessage(full);
    }

    /**
     * This creates an error entry of class CLASS_GENERAL.
     */
    public static ActivityLogEntry createError(String bri, String full)
    {
        return createError(CLASS_GENERAL, bri, full);
    }

    public static ActivityLogEntry createError(String cls, String bri, String full)
    {
        return new ActivityLogEntry(TYPE_ERROR, cls, bri, full);
    }

    public static ActivityLogEntry createWarning(String cls, String bri, String full)
    {
        return new ActivityLogEntry(TYPE_WARNING, cls, bri, full);
    }

    public static ActivityLogEntry createMessage(String cls, String bri, String full)
    {
        return new ActivityLogEntry(TYPE_MESSAGE, cls, bri, full);
    }


    /**
     * Create a default initialized <code>ActivityLogEntry</code> instance.
     *
     * @return a new default entry
     */
    public static IData create()
    {
        return new ActivityLogEntry();
    }


    /**
     * Accessor for entry timestamp.
     *
     * @return the timestamp of this activity log entry
     */
    public Timestamp getEntryTimestamp()
    {
        // This throws if index 0 was replaced with text that is not in Timestamp format.
        return java.sql.Timestamp.valueOf((String) get(0));
    }

    /**
     * Accessor for entry type.
     * 
     * @return the entry type
     */
    public int getEntryType()
    {
        // This throws NumberFormatException if index 1 does not hold a decimal string.
        return Integer.parseInt((String) get(1));
    }

    /**
     * Accessor for entry class.
     * 
     * @return the entry class
     */
    public String getEntryClass()
    {
        return (String) get(2);
    }

    /**
     * Accessor for brief message.
     * 
     * @return the brief message
     */
    public String getBriefMessage()
    {
        return (String) get(3);
    }

    /**
     * Accessor for full message.
     * 
     * @return the full message
     */
    public String getFullMessage()
    {
        return (String) get(4);
    }

    /**
     * Accessor for related document ID.
     * 
     * @return the related document ID
     */
    public String getRelatedDocId()
    {
        return (String) get(5);
    }

    /**
     * Accessor for related partner ID.
     * 
     * @return the related partner ID
     */
    public String getRelatedPartnerId()
    {
        return (String) get(6);
    }

    /**
     * Accessor for related conversation ID; same as
     * <code>getRelatedInstanceId</code>.
     * 
     * @return the related conversation ID
     */
    public String getRelatedConversationId()
    {
        // The conversation ID and the instance ID share index 7.
        return getRelatedInstanceId();
    }

    /**
     * Accessor for related instance ID.
     * 
     * @return the related instance ID
     */
    public String getRelatedInstanceId()
    {
        return (String) get(7);
    }

    /**
     * Accessor for related process step ID.
     * 
     * @return the related process step ID
     */
    public String getRelatedStepId()
    {
        return (String) get(8);
    }

    /**
     * Accessor for B2B user.
     * 
     * @return the value for the entry
     */
    public String getB2BUser()
    {
        return (String) get(9);
    }

    /**
     * Accessor for related document type ID.
     * 
     * @return the related document type ID
     */
    public String getRelatedDocTypeID()
    {
        return (String) get(10);
    }

    /**
     * Accessor for related rule ID.
     * 
     * @return the related rule ID
     */
    public String getRelatedRuleID()
    {
        return (String) get(11);
    }

    /**
     * Sets the entry timestamp
     *
     * @param  t timestamp
     */
    public void setEntryTimestamp(Timestamp t)
    {
        set(0, t.toString());
    }

    /**
     * Sets the entry type 
     *
     * @param  t entry type, one of <code>ERROR</code>, <code>WARNING</code>, or
     *           <code>MESSAGE</code>
     */
    public void setEntryType(int t)
    {
        set(1, Integer.toString(t));
    }

    /**
     * Sets the entry class
     *
     * @param  s entry class
     */
    public void setEntryClass(String s)
    {
        set(2, s);
    }

    /**
     * Sets the brief message
     *
     * @param  s brief message
     */
    public void setBriefMessage(String s)
    {
        set(3, s);
    }

    /**
     * Sets the verbose message
     *
     * @param  s full message
     */
    public void setFullMessage(String s)
    {
        set(4, s);
    }

    /**
     * Sets the related document ID.
     *
     * @param  s document ID
     */
    public void setRelatedDocId(String s)
    {
        set(5, s);
    }

    /**
     * Sets the related partner ID.
     *
     * @param  s partner ID
     */
    public void setRelatedPartnerId(String s)
    {
        set(6, s);
    }

    /**
     * Sets the related conversation ID; same as
     * <code>setRelatedInstanceId</code>.
     *
     * @param  s conversation ID
     */
    public void setRelatedConversationId(String s)
    {
        // Setting the conversation ID overwrites the instance ID, because both use index 7.
        setRelatedInstanceId(s);
    }

    /**
     * Sets the related instance ID.
     *
     * @param  s instance ID
     */
    public void setRelatedInstanceId(String s)
    {
        set(7, s);
    }

    /**
     * Sets the related step ID.
     *
     * @param  s process step ID
     */
    public void setRelatedStepId(String s)
    {
        set(8, s);
    }

    /**
     * Sets the B2BUser.
     *
     * @param  s B2B user name
     */
    public void setB2BUser(String s)
    {
        set(9, s);
    }

    /**
     * Sets the related document type ID.
     *
     * @param  s document type ID
     */
    public void setRelatedDocTypeID(String s)
    {
        set(10, s);
    }

    /**
     * Sets the related rule ID.
     *
     * @param  s rule ID
     */
    public void setRelatedRuleID(String s)
    {
        set(11, s);
    }
}
