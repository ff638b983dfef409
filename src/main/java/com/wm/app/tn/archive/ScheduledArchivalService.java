package com.wm.app.tn.archive;

import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.delivery.DeliverySchedule;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.coder.IDataCodable;

import java.sql.Timestamp;

/**
 * Describes one scheduled archive or delete job: its selection criteria (sender, receiver,
 * document type and status), limits and schedule. Setters check or normalise their input, and
 * display names are cached and looked up lazily from the IDs.
 */
public class ScheduledArchivalService implements IDataCodable
{
    //constants
    public static final String STATE_ENABLED   = "enabled";
    public static final String STATE_INACTIVE  = "inactive";
    public static final String STATE_SUSPENDED = "suspended";
    public static final String ACTION_ARCHIVE  = "Archive";
    public static final String ACTION_DELETE   = "Delete"; 
    public static final String ACTION_DELETE_PRODUCTIONTYPE = "Production";
    public static final String ACTION_DELETE_ARCHIVALTYPE   = "Archival" ;
    public static final String ACTION_DELETE_BOTHTYPE       = "Both" ;
    
    /** scheduled archival service name (mandatory) */
    private String name;

    /** scheduled archival service description (optional) */
    private String description;

    /** state (enabled, inactive, suspended) (mandatory) */ 
    private String state;

    /** scheduled times */
    private DeliverySchedule schedule;

    /** sender (TPID) */
    private String senderID;

    /** sender display name */
    private String senderDisplayName;

    /** receiver (TPID) */
    private String receiverID;

    /** receiver display name */
    private String receiverDisplayName;

    /** document type ID */
    private String docTypeID;

    /** document type display name */
    private String docTypeDisplayName;

    /** document processing status */
    private String processingStatus;

    /** user defined status */
    private String userStatus;

    /** Archive or Delete service */
    private String actionType;
    
    /** Deletion Type (optional) */
    private String actionDeleteType;

    /** different BizDoc data types to be archived */
    private ScheduledArchivalOptions options;

    /** age of BizDoc (optional) */
    private float afterDays;

    /** batch size (optional) */
    private int batchSize;
    
    /** time to wait before processing documents, default is -1 (optional) */
 
    private int backOffTime;
    
    /** max number of documents the service will process, default is -1 (optional) */
    private int maxRows;
    
    /** BizDoc max arrival if Delete service (optional) */
    private Timestamp deletemaxtsPro = null;
    private Timestamp deletemaxtsArchival = null;

    /** constructor */
    public ScheduledArchivalService()
    {
        // -1 stands for "not set" in batchSize, backOffTime and maxRows, and getIData leaves those
        // keys out when they hold it. afterDays instead starts at 0 and is written whenever it is
        // above -1.
        afterDays = 0.0f;   
        batchSize = -1;
        backOffTime = -1;
        maxRows=-1;
    }

    /** gets the scheduled archival service name */
    public String getName()
    {
        return name;
    }
    
    /** gets the scheduled archival service description, returns null if not set */
    public String getDescription()
    {
        return description;
    }
    
    /** gets the scheduled archival service state */
    public String getState()
    {
        return state;
    }
    
    /** gets the scheduled times (schedule set) */
    public DeliverySchedule getSchedule()
    {
        return schedule;
    }
    
    /** gets the BizDoc sender ID */
    public String getSenderID()
    {
        return senderID;
    }
    
    /** gets the BizDoc sender display name, Base64 encoded */
    public String getSenderDisplayName()
    {
        try
        {
            // The display name is cached after the first lookup, so the profile store is queried
            // only while the cache is null. Any lookup failure leaves the cache null, and the next
            // call tries again.
            if (senderDisplayName == null)
            {
                if (senderID == null || senderID.trim().equals(""))
                    senderDisplayName = null;
                else
                    senderDisplayName = ProfileStore.getProfileSummary(senderID).getDisplayName();
            }
        }
        catch (Exception e) {senderDisplayName = null;}
        
        // The returned name is Base64 UTF-8 encoded, so a caller that needs the plain text has to
        // decode it. setIData decodes the stored form when it reads it back.
        if (senderDisplayName != null)
            return Base64.encodeUTF8(senderDisplayName);
        else
            return null;
    }
    
    /** gets the BizDoc receiver ID, null is returned if not set */
    public String getReceiverID()
    {
        return receiverID;
    }
    
    /** gets the BizDoc receiver display name, Base64 encoded */
    public String getReceiverDisplayName()
    {
        try
        {
            if (receiverDisplayName == null)
            {
                if (receiverID == null || receiverID.trim().equals(""))
                    receiverDisplayName = null;
                else
                    receiverDisplayName = com.wm.app.tn.profile.ProfileStore.getProfileSummary(receiverID).getDisplayName();
            }
        }
        catch (Exception e) {receiverDisplayName = null;}

        // Encoded in the same way as the sender name. The document type name returned below is not
        // encoded.
        if (receiverDisplayName != null)
            return Base64.encodeUTF8(receiverDisplayName);
        else
            return null;
    }
    
    /** gets the BizDoc document type ID, null is returned if not set */
    public String getDocTypeID()
    {
        return docTypeID;
    }
    
    /** gets the BizDoc document type display name, null is returned if not set */
    public String getDocTypeDisplayName()
    {
        try
        {
            if (docTypeDisplayName == null)
            {
                if (docTypeID == null || docTypeID.trim().equals(""))
                    docTypeDisplayName = null;
                else
                    docTypeDisplayName = BizDocTypeStore.get(docTypeID, true, true).getName();
            }
        }
        catch (Exception e) {docTypeDisplayName = null;}
        
        return docTypeDisplayName;
    }
    
    /** gets document processing status */
    public String getProcessingStatus()
    {
        return processingStatus;
    }
    
    /** gets the user defined status for a BizDoc */
    public String getUserStatus()
    {
        return userStatus;
    }
    
    /** gets the archive or Delete service type */
    public String getActionType()
    {
        return actionType;
    }
    
    /** age of BizDoc, 
     *  Documents having greater age are selected for archive or Delete. */
    public float getAfterDays()
    {
        return afterDays;
    }

    /** gets the Batch Size (default is -1) */
    public int getBatchSize()
    {
        return batchSize;
    }
    
    /** gets the BackOffTime (default -1 means not specified) */    
    public int getBackOffTime()
    {
        return backOffTime;
    }
    
    /** gets number of documents to be Archivd */
    public int getMaxRows()
    {
        return maxRows;
    }
    
    /** gets the archive options  */
    public ScheduledArchivalOptions getOptions()
    {
        return options;
    }
    
    /** gets deletion Type - "Production", "Archival" or "Both" */
    public String getDeletionType()
    {
        // Trimmed and compared without regard to case. For example, " archival " is returned as
        // "archival". Any other value gives null.
        if(actionDeleteType!=null) {
            if (  actionDeleteType.trim().equalsIgnoreCase(ACTION_DELETE_PRODUCTIONTYPE) || 
                  actionDeleteType.trim().equalsIgnoreCase(ACTION_DELETE_ARCHIVALTYPE)   ||
                  actionDeleteType.trim().equalsIgnoreCase(ACTION_DELETE_BOTHTYPE)
               )
            {
                return actionDeleteType.trim();
            }
        }
        return  null;
    }
    
    /** gets max age for deletion - Live */
    public Timestamp getDeletemaxtsPro()
    {
        return deletemaxtsPro;
    }
    
    /** gets max age for deletion - Archival */
    public Timestamp getDeletemaxtsArchival()
    {
        return deletemaxtsArchival;
    }
    
     /** returns true if scheduled archival service state is enabled */
    public boolean isEnabled()
    {
        // The comparison is exact and case sensitive. setState accepts only exact matches after
        // trimming, but it stores the untrimmed value, so " enabled" passes setState yet is not
        // reported as enabled here.
        return STATE_ENABLED.equals(state) ? true : false;
    }

    /** returns true if scheduled archival service state is suspended */
    public boolean isSuspended()
    {
        return STATE_SUSPENDED.equals(state) ? true : false;
    }

    /**returns true if scheduled archival service state is inactive */
    public boolean isInActive()
    {
        return STATE_INACTIVE.equals(state) ? true : false;
    }
    
    /**returns true if scheduled archival service action type is ARCHIVE */
    public boolean isArchiveSvc()
    {
        // setActionType accepts any case, such as "archive", but this test is case sensitive, so
        // "archive" is neither an archive nor a delete service here.
        return ACTION_ARCHIVE.equals(actionType) ? true : false;
    }
    
    /**returns true if scheduled archival service action type is DELETE */
    public boolean isDeleteSvc()
    {
        return ACTION_DELETE.equals(actionType) ? true : false;
    }
    
    // ******************* Setters ************ 
    
    /** sets the scheduled archival service name, a mandatory value */
    public void setName(String name)
    {
        // Null or blank names throw IllegalArgumentException with the rejected value as the
        // message. The accepted name is stored untrimmed.
        if (name != null && name.trim().length() != 0)
        {
            this.name = name;
        }
        else throw new IllegalArgumentException(name);
    }
    
    
    /** sets the scheduled archival service description, an optional value */
    public void setDescription(String description)
    {
        if (description == null || description.trim().length() == 0)
            this.description = null;
        else this.description = description;
    }
    
    /** sets the scheduled archival service state */
    public void setState(String state)
    {
        if (state != null &&
           (state.trim().equals(STATE_ENABLED)     ||
            state.trim().equals(STATE_SUSPENDED)   ||
            state.trim().equals(STATE_INACTIVE)    ))
        {
            this.state = state;
        }
        else throw new IllegalArgumentException(state);
    }
    
    /** sets the scheduled archival action Type */
    public void setActionType(String actionType)
    {
        if (actionType != null &&
           (actionType.trim().equalsIgnoreCase(ACTION_ARCHIVE)     ||
            actionType.trim().equalsIgnoreCase(ACTION_DELETE)      ))
        {
            this.actionType = actionType;
        }
        else throw new IllegalArgumentException(actionType);
    }
    
    /** sets the BizDoc sender ID and clears the cached sender display name */
    public void setSenderID(String senderID)
    {
        // Blank IDs are stored as null. The cached display name is always cleared so that it is
        // looked up again for the new ID.
        if (senderID == null || senderID.trim().length() == 0)
            this.senderID = null;
        else this.senderID = senderID;
        senderDisplayName = null;
    }
    
    /** sets the BizDoc receiver ID and clears the cached receiver display name */
    public void setReceiverID(String receiverID)
    {
        if (receiverID == null || receiverID.trim().length() == 0)
            this.receiverID = null;
        else this.receiverID = receiverID;
        receiverDisplayName = null;
    }
    
    /** sets the BizDoc document type ID and clears the cached document type display name */
    public void setDocTypeID(String docTypeID)
    {
        if (docTypeID == null || docTypeID.trim().length() == 0)
            this.docTypeID = null;
        else this.docTypeID = docTypeID;
        docTypeDisplayName = null;
    }
    
    /** sets the BizDoc sender display name looked up from the given sender ID */
    public void setSenderDisplayName(String senderID)
    {
        try
        {
            if (senderID == null || senderID.trim().equals(""))
                senderDisplayName = null;
            else
                senderDisplayName = ProfileStore.getProfileSummary(senderID).getDisplayName();
        }
        catch (Exception e) {senderDisplayName = null;}
    }
    
    /** sets the BizDoc receiver display name looked up from the given receiver ID */
    public void setReceiverDisplayName(String receiverID)
    {
        try
        {
            if (receiverID == null || receiverID.trim().equals(""))
                receiverDisplayName = null;
            else
                receiverDisplayName = ProfileStore.getProfileSummary(receiverID).getDisplayName();
        }
        catch (Exception e) {receiverDisplayName = null;}
    }

    /** sets the BizDoc document type display name looked up from the given document type ID */
    public void setDocTypeDisplayName(String docTypeID)
    {
        try
        {
            if (docTypeID == null || docTypeID.trim().equals(""))
                docTypeDisplayName = null;
            else
                docTypeDisplayName = BizDocTypeStore.get(docTypeID, true, true).getName();
        }
        catch (Exception e) {docTypeDisplayName = null;}
    }
    
    /** sets the document processing status */
    public void setProcessingStatus(String processingStatus)
    {
        if (processingStatus == null || processingStatus.trim().length() == 0)
            this.processingStatus = null;
        else this.processingStatus = processingStatus;
    }
    
    /** sets the user defined status for a document */
    public void setUserStatus(String userStatus)
    {
        if (userStatus == null || userStatus.trim().length() == 0)
            this.userStatus = null;
        else this.userStatus = userStatus;
    }

    /** sets different BizDoc data types to be set to archived state */
    public void setOptions(ScheduledArchivalOptions options)
    {
        this.options = options;
    }

    /** sets the scheduled times (optional) */
    public void setSchedule(DeliverySchedule schedule)
    {
        this.schedule = schedule;
    }

    /** sets after days, Documents having greater age are selected for archive or Delete.
     *  (optional)*/
    public void setAfterDays(float afterDays)
    {
        this.afterDays = afterDays;
    }

    /** sets the batch size (optional) */
    public void setBatchSize(int batchSize)
    {
        this.batchSize = batchSize;
    }
    
    /** sets back off time (optional) */
    public void setBackOffTime(int backOffTime)
    {
        this.backOffTime = backOffTime;
    }
    
    /** sets number of documents the service will process (optional) */
    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }
    
    /** sets Delete type - Production, Archival or Both  */
    public void setDeletionType(String actionDeleteType)
    {
        // Unknown values clear the deletion type instead of throwing, unlike setState and
        // setActionType.
        if (actionDeleteType!=null && (   
               actionDeleteType.trim().equalsIgnoreCase(ACTION_DELETE_PRODUCTIONTYPE) ||
               actionDeleteType.trim().equalsIgnoreCase(ACTION_DELETE_ARCHIVALTYPE)   ||
               actionDeleteType.trim().equalsIgnoreCase(ACTION_DELETE_BOTHTYPE)       ))
        {
        	this.actionDeleteType = actionDeleteType.trim();
        }
        else this.actionDeleteType = null;
    }
    
    /** sets Delete Max Timestamp Production */
    public void setDeletemaxtsPro(Timestamp deletemaxtsPro)
    {
        this.deletemaxtsPro = deletemaxtsPro;
    }
    
   /** sets Delete Max Timestamp Archival */
    public void setDeletemaxtsArchival(Timestamp deletemaxtsArchival)
    {
        this.deletemaxtsArchival = deletemaxtsArchival;
    }
     
    /** converts this object to a string */
    public String toString()
    {
        StringBuffer s = new StringBuffer();

        s.append("\n---( Scheduled Archival Service )---\n");
        s.append("Archival Svc Name : ").append(getName()).append("\n");
        s.append("Description\t\t: ").append(getDescription()).append("\n");
        s.append("State\t\t\t\t: ").append(getState()).append("\n");
        s.append("Action Type\t\t: ").append(getActionType()).append("\n");
        s.append("Deletion Type\t\t: ").append(getDeletionType()).append("\n");
        s.append("Sender\t\t\t: ").append(getSenderDisplayName()).append("\n");
        s.append("Receiver\t\t\t: ").append(getReceiverDisplayName()).append("\n");
        s.append("Document Type\t\t: ").append(getDocTypeDisplayName()).append("\n");
        s.append("Processing Status : ").append(getProcessingStatus()).append("\n");
        s.append("User Status\t\t: ").append(getUserStatus()).append("\n");
        // This throws NullPointerException if no options were set.
        s.append("Options\t\t\t: ").append(getOptions().toString()).append("\n");
        s.append("After Days\t\t: ").append(new Float(getAfterDays()).toString()).append("\n");
        s.append("Batch Size\t\t: ").append(getBatchSize()).append("\n");
        s.append("Back Off Time\t\t: ").append(getBackOffTime()).append("\n");
        s.append("Max Rows\t\t\t: ").append(Integer.toString(getMaxRows())).append("\n");
        if(getDeletemaxtsPro()!= null) {
            s.append("Delete Max Time - Live\t: ").append(getDeletemaxtsPro().toString()).append("\n");
        }
        if(getDeletemaxtsArchival() != null) {
            s.append("Delete Max Time - Archival: ").append(getDeletemaxtsArchival().toString()).append("\n");
        }
        if (schedule != null)
            s.append(schedule.toString());

        return s.toString();
    }

    // IDataCodable methods

    public synchronized IData getIData()
    {
        IData d = IDataFactory.create();

        ValuesEmulator.put(d, "name", getName());
        ValuesEmulator.put(d, "description", getDescription());
        ValuesEmulator.put(d, "state", getState());
        ValuesEmulator.put(d, "actionType", getActionType());

        // Optional values are left out when null, so setIData sees the key as absent rather than
        // as null.
        if(getDeletionType() != null)
            ValuesEmulator.put(d, "deletionType", getDeletionType());

        if(getSenderID() != null)
            ValuesEmulator.put(d, "senderID", getSenderID());
        // The display name is written only alongside its ID, and in encoded form.
        if(getSenderID() != null)
            ValuesEmulator.put(d, "senderDisplayName", getSenderDisplayName());
        if(getReceiverID() != null)
            ValuesEmulator.put(d, "receiverID", getReceiverID());
        if(getReceiverID() != null)
            ValuesEmulator.put(d, "receiverDisplayName", getReceiverDisplayName());
        if (getDocTypeID() != null)
            ValuesEmulator.put(d, "docTypeID", getDocTypeID());
        if (getDocTypeID() != null)
            ValuesEmulator.put(d, "docTypeName", getDocTypeDisplayName());
        if (getProcessingStatus() != null)
            ValuesEmulator.put(d, "processingStatus", getProcessingStatus());
        if (getUserStatus() != null)
            ValuesEmulator.put(d, "userStatus", getUserStatus());

        // Options must be set before serialising, or getOptions() throws NullPointerException.
        ValuesEmulator.put(d, "options", getOptions().getIData());

        // afterDays is written as a String, which matches the String cast in setIData.
        if (getAfterDays() > -1) ValuesEmulator.put(d, "afterDays", new Float(getAfterDays()).toString());
        if (getBatchSize() != -1) ValuesEmulator.put(d, "batchSize", getBatchSize());
        if (getBackOffTime() != -1) ValuesEmulator.put(d, "backOffTime", getBackOffTime());
        if (getMaxRows() != -1) ValuesEmulator.put(d, "maxRows", getMaxRows());

        if (schedule != null)
            ValuesEmulator.put(d, "schedule", getSchedule().getIData());
        
        if (getDeletemaxtsPro() !=null)
            ValuesEmulator.put(d, "deletemaxtsPro", getDeletemaxtsPro());

        if (getDeletemaxtsArchival() !=null)
            ValuesEmulator.put(d, "deletemaxtsAch", getDeletemaxtsArchival());

        return d;
    }

    public synchronized void setIData(IData d)
    {
        // A null input leaves every field unchanged.
        if (d == null) return;

        IDataCursor cur = d.getCursor();
        // The mandatory fields come first. A missing or invalid name, state or actionType throws
        // IllegalArgumentException, leaving any fields already set changed.
        this.setName(ValuesEmulator.getString(d, "name"));
        this.setDescription(ValuesEmulator.getString(d, "description"));
        this.setState(ValuesEmulator.getString(d, "state"));
        this.setActionType(ValuesEmulator.getString(d, "actionType"));
        this.setDeletionType(ValuesEmulator.getString(d, "deletionType"));

        // The ID is set before the display name because setSenderID clears the cached name.
        if(cur.first("senderID"))
            this.setSenderID(ValuesEmulator.getString(d, "senderID"));
        if(cur.first("senderDisplayName"))
            this.senderDisplayName = Base64.decodeUTF8(ValuesEmulator.getString(d, "senderDisplayName"));
        else if(cur.first("senderID"))
            this.setSenderDisplayName(ValuesEmulator.getString(d, "senderID"));

        if(cur.first("receiverID"))
            this.setReceiverID(ValuesEmulator.getString(d, "receiverID"));
        if(cur.first("receiverDisplayName"))
            this.receiverDisplayName = Base64.decodeUTF8(ValuesEmulator.getString(d, "receiverDisplayName"));
        else if(cur.first("receiverID"))
            this.setReceiverDisplayName(ValuesEmulator.getString(d, "receiverID"));

        if (cur.first("docTypeID"))
            this.setDocTypeID(ValuesEmulator.getString(d, "docTypeID"));
        if (cur.first("docTypeName"))
            this.docTypeDisplayName = ValuesEmulator.getString(d, "docTypeName");
        else this.setDocTypeDisplayName(ValuesEmulator.getString(d, "docTypeID"));
        if (cur.first("processingStatus"))
            this.setProcessingStatus(ValuesEmulator.getString(d, "processingStatus"));
        if (cur.first("userStatus"))
            this.setUserStatus(ValuesEmulator.getString(d, "userStatus"));

        IData o = (IData)ValuesEmulator.get(d, "options" );
        if (o != null)
        {
            ScheduledArchivalOptions options = new ScheduledArchivalOptions();
            options.setIData(o);
            this.setOptions(options);
        }

        if (cur.first("afterDays"))
        {
            String value = (String)cur.getValue();
            // A blank afterDays keeps the current value. A non-numeric value throws
            // NumberFormatException.
            if(value != null && !value.trim().equalsIgnoreCase(""))
                this.setAfterDays(new Float(value).floatValue());
        }
        if (cur.first("batchSize"))
            this.setBatchSize(ValuesEmulator.getInt(d, "batchSize"));
        if (cur.first("backOffTime"))
            this.setBackOffTime(ValuesEmulator.getInt(d, "backOffTime"));
        if (cur.first("maxRows"))
            this.setMaxRows(ValuesEmulator.getInt(d, "maxRows"));
        if (cur.first("deletemaxtsPro"))
            this.setDeletemaxtsPro((Timestamp)cur.getValue());
        if (cur.first("deletemaxtsAch"))
            this.setDeletemaxtsArchival((Timestamp)cur.getValue());
        
//      DeliverySchedules support
        IData s = (IData)ValuesEmulator.get(d, "schedule" );

        if (s != null)
        {
            DeliverySchedule sched = new DeliverySchedule();
            sched.setIData(s);
            this.setSchedule(sched);
        }
        else this.setSchedule(null);

    }
}
