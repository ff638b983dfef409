package com.wm.app.tn.db;

import com.ibm.icu.text.Normalizer;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.util.Config;
import com.wm.data.DataSharedCursorEmulator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.ValuesEmulator;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A simple query for searching the Bizdoc table. The 
 * SQL string built may specify which columns to retreive; the 
 * default is to select all interesting columns.</p>
 *
 * The search identifies all BizDocs whose attributes match the 
 * non-empty search criteria specified by the user. For example, if 
 * any of the senderIDs and any of the receiverIDs is identical to a 
 * row of the BizDoc tables, and if any of the RoutingStatuses matches 
 * and UserStatuses match, and if the sender and receiver profile groups 
 * matches and, lastly if the Internal id, document identifier, 
 * group identifier, conversation identifier, comments attribute and 
 * task status matches then add as a line in the query result.<br><br>
 *
 * A C L &amp; R O L E S
 *<br>
 * Permissions for roles are applied per row (bizdoc) and a transaction
 * is made visible to the roles of the current user if it matches any of 
 * the following conditions:    
 *<br>
 * w) (1)Sender criteria in DLS is not applicable for All The
 *   Partners and (2)Sender criteria in DLS is matching with
 *   Sender of the transaction and role, 
 *<br>
 * x)(1) Receiver criteria in DLS is not applicable for All The
 *   Partners and (2)Receiver criteria in DLS is matching with
 *   Receiver of the transaction and role, 
 *<br>
 * y) Sender and Receiver criteria in DLS is not applicable for
 *    All The Partners and role is applicable.
 * <br>
 * z) the sender of the transaction belongs to one or more profile 
 *    groups selected in the profile group criteria of a DLS rule 
 *    assigned to the role.
 * <br>
 * A transaction is also made visible if the logged in user belongs to 
 * either the Sender or Receiver of the transaction and VT permission 
 * is granted to his role in any DLS rule with AllowSelf 
 * property as true.
 * <br>
 * In addition, the document type criteria of a DLS rule must match.
 */
public class SimpleDocQuery extends Query implements IData {


    ///////////////////////////////////////////////////////////////////////////
    //
    // data fields
    //
    ///////////////////////////////////////////////////////////////////////////

    // list of columns to be suppressed from output (internal spec.)
    static final String HIDES = "Hides";

    // object containing list of columns to be sorted by along with directions
    static final String SORTS = "SortBy";
    static final String BLANK_SPACE=" ";


    // Possible DocQuery output column names (all but the timestamp are also criteria)
    public static final String TIMESTAMP  = "DocTimestamp";
    public static final String INTERNALID = "DocID";
    public static final String SENDERID   = "SenderID";
    public static final String RECVRID    = "ReceiverID";
    public static final String MSGTYPE    = "DocTypeID";
    public static final String STATSYS    = "RoutingStatus";
    public static final String STATUSR    = "UserStatus";
    public static final String NATIVEID   = "NativeID";
    public static final String GROUPID    = "GroupID";
    public static final String SENDERPROFILEGROUP = "SenderProfileGroup";
    public static final String RECEIVERPROFILEGROUP   = "ReceiverProfileGroup";    
    public static final String CONVID     = "ConversationID";
    public static final String COMMENTS   = "Comments";
    public static final String TASKSTATUS = "JobStatus";

    // Other, non-literal column names
    public static final String SENDERCORP = "SenderCorp";
    public static final String RECEIVERCORP = "ReceiverCorp";
    public static final String TYPENAME = "TypeName";

    static final String TIME_INTERVAL = "IntervalType";
    static final String TIME_SINCE = "Since";
    static final String TIME_UNTIL = "Until";

    static final String[] FIELDS = {
	SENDERID,
	RECVRID,
        SENDERPROFILEGROUP,
        RECEIVERPROFILEGROUP,
	MSGTYPE,
	STATSYS,
	STATUSR,
	NATIVEID,
	GROUPID,
	CONVID
    };


    IData data;

    /**
     * Six is the initial capacity of the IData. When fill is false, HIDES is left unset.
     */
    protected SimpleDocQuery(boolean fill) {
	data = IDataFactory.create(6);
	if (fill)
	    put(HIDES, new Vector());
    }

    /** The primary constructor for building a doc query. */
    public SimpleDocQuery() {
        this(true);
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // IData interface
    //
    ///////////////////////////////////////////////////////////////////////////

    /** Gets a cursor for moving through the IData. */
    public IDataCursor getCursor()
    {
	return data.getCursor();
    }

    /** Gets a shared cursor for the IData. */
    public IDataSharedCursor getSharedCursor()
    {
	return DataSharedCursorEmulator.create(getCursor());
    }

    /** Gets an index cursor for the IData. */
    public IDataIndexCursor getIndexCursor()
    {
	throw new UnsupportedOperationException("com.wm.app.tn.db.SimpleDocQuery.getIndexCursor");
    }

    /** Gets a tree cursor for the IData. */
    public IDataTreeCursor getTreeCursor()
    {
	throw new UnsupportedOperationException("com.wm.app.tn.db.SimpleDocQuery.getTreeCursor");
    }

    /** Gets a hash cursor for the IData. */
    public IDataHashCursor getHashCursor()
    {
	throw new UnsupportedOperationException("com.wm.app.tn.db.SimpleDocQuery.getHashCursor");
    }

    /** Internal. Delegates to ValuesEmulator */
    final Object get(String key) {
	return ValuesEmulator.get(data, key);
    }

    /** Internal. Delegates to ValuesEmulator */
    final String getString(String key) {
	return (String)get(key);
    }

    /** Internal. Delegates to ValuesEmulator, normalizing strings to NFKC */
    final void put(String key, Object val) {
	// Strings are NFKC-normalized before storage, so lookalike compatibility characters match the
	// same criteria. Non-string values are stored unchanged.
	if (val instanceof String) {
	    val = Normalizer.normalize((String)val, Normalizer.NFKC, 0);
	}
	ValuesEmulator.put(data, key, val);
    }

    /** Internal. Delegates to ValuesEmulator */
    final Object remove(String key) {
	return ValuesEmulator.remove(data, key);
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // Object interface
    //
    ///////////////////////////////////////////////////////////////////////////

    /** Returns the string form of the underlying data. */
    public String toString() {
	return data != null ? data.toString() : null;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // mutator interface for criteria
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Sets the internal id criteria.  The internal id field is the database
     * generated unique id given to each transaction.
     *
     * @param id the internally generated id value.
     */
    public void setInternalId(String id) {
	if (id != null && id.length() > 0) {
	    put(INTERNALID, id);
	} else {
	    remove(INTERNALID);
	}
    }
    
    /**
     * Set the internal id(s) for criteria search
     * @param opValue the NxM array, each row must meet the form {cop, value}. 
     * @param  isORquery if true, all web narrow on the same column will be
     *         combined by 'OR', with different columns still by 'AND'. If 
     *         false,  all web narrow on the same column and different column 
     *         will be combined by 'AND'
     */
    public void setInternalId(String[][] opValue, boolean isORquery) {
	if (opValue != null && opValue.length > 0) {	    
	    // Multi-operator criteria are stored as an IData holding opValue and isOR. The clause
	    // builder receives this IData in place of a plain value.
	    put(INTERNALID, IDataFactory.create(new Object[][] {{"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
	} else {
	    remove(INTERNALID);
	}
    }

    /**
     * Sets the sender criteria.
     *
     * @param id the sender partner identifier.
     */
    public void setSender(String id) {
	if (id != null && id.length() > 0) {
	    put(SENDERID, id);
	} else {
	    remove(SENDERID);
	}
    }

    /**
     * Sets the sender criteria. An array of senderids are specified implicitly combined by an "OR" operation.
     *
     * @param id array containing the identifiers of the sender partners.
     */
    public void setSender(String[] id) {
	if (id != null && id.length > 0) {
	    put(SENDERID, id);
	} else {
	    remove(SENDERID);
	}
    }

    /**
     * Sets the sender criteria.
     *
     * @param query A ProfileQuery instance, parsed into SQL for matches to an existing Profile table column (any
     *              combination of properties and expressions).
     */
    public void setSender(ProfileQuery query) {
        if (query != null) {
            put(SENDERID, query);
        } else {
            remove(SENDERID);
        }
    }

    /**
     * Sets the combination of  radical sender ids, ie, the existing sender criteria is an array of senderids and a ProfileQuery instance.
     * <p>
     * Data typed as: ids:string[], query:ProfileQuery. The senderids array is implicitly combined by an "OR" operation. if an element of the passed IData is
     * null, it is not used.
     * 
     * @param criteria IData containing parameters as follows:
     *            <OL>
     *            <LI>ids: String[]: Optional, an array of sender id names, filled with at least one non-null id name.</LI>
     *            <LI>query: ProfileQuery: Optional, the same way as described in the ProfileQuery interface.</LI>
     *            </OL>
     */
    public void setSender(IData criteria) {
        if (criteria != null) {
            put(SENDERID, criteria);
        } else {
            remove(SENDERID);
        }
    }

    /**
     * Sets the receiver criteria.
     *
     * @param id the receiver partner identifier.
     */
    public void setReceiver(String id) {
	if (id != null && id.length() > 0) {
	    put(RECVRID, id);
	} else {
	    remove(RECVRID);
	}
    }

    /**
     * Sets the receiver criteria. An array of receiverids are specified implicitly combined by an "OR" operation.
     *
     * @param id array containing the identifiers of the receiver partners.
     */
    public void setReceiver(String[] id) {
	if (id != null && id.length > 0) {
	    put(RECVRID, id);
	} else {
	    remove(RECVRID);
	}
    }

    /**
     * Sets the receiver criteria.
     *
     * @param query A ProfileQuery instance, parsed into SQL for matches to an existing Profile table column (any
     *              combination of properties and expressions).
     */
    public void setReceiver(ProfileQuery query) {
        if (query != null) {
            put(RECVRID, query);
        } else {
            remove(RECVRID);
        }
    }

    /**
     * Sets the combination of  radical receiver ids, ie, the existing receiver criteria is an array of receiverids and a ProfileQuery instance.
     * <p>
     * Data typed as: ids:string[], query:ProfileQuery. The receiverids array is implicitly combined by an "OR" operation. if an element of the passed IData is
     * null, it is not used.
     * 
     * @param criteria IData containing parameters as follows:
     *            <OL>
     *            <LI>ids: String[]: Optional, an array of receiver id names, filled with at least one non-null id name.</LI>
     *            <LI>query: ProfileQuery: Optional, the same way as described in the ProfileQuery interface.</LI>
     *            </OL>
     */
    public void setReceiver(IData criteria) {
        if (criteria != null) {
            put(RECVRID, criteria);
        } else {
            remove(RECVRID);
        }
    }
    
    /**
     * Sets the message type criteria.
     *
     * @param typeId the message type identifier.
     */
    public void setMessageType(String typeId) {
	if (typeId != null && typeId.length() > 0) {
	    put(MSGTYPE, typeId);
	} else {
	    remove(MSGTYPE);
	}
    }
    
    /**
     * Sets the message type criterias.
     *
     * @param typeId array of the message type identifiers.
     */
    public void setMessageType(String[] typeId) {
	if (typeId != null && typeId.length > 0) {
	    put(MSGTYPE, typeId);
	} else {
	    remove(MSGTYPE);
	}
    }
    
    /**
     * Set the message type id(s) for criteria search
     * @param  opValue the NxM array, each row must meet the form {cop, value}. 
     * @param  isORquery if true, all web narrow on the same column will be
     *         combined by 'OR', with different columns still by 'AND'. If 
     *         false,  all web narrow on the same column and different column 
     *         will be combined by 'AND'
     */
    public void setMessageType(String[][] opValue, boolean isORquery) {
	if (opValue != null && opValue.length > 0) {	    
	    put(MSGTYPE, IDataFactory.create(new Object[][] {{"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
	} else {
	    remove(MSGTYPE);
	}
    }

    /**
     * Sets the system routing status criteria.
     *
     * @param status the system routing status.
     */
    public void setRoutingStatus(String status) {
	if (status != null && status.length() > 0) {
	    put(STATSYS, status);
	} else {
	    remove(STATSYS);
	}
    }

    /**
     * Sets the system routing status criteria, as an array of routing statuses.
     *
     * @param status array containing the system routing statuses.
     */
    public void setRoutingStatus(String[] status) {
	if (status != null && status.length > 0) {
	    put(STATSYS, status);
	} else {
	    remove(STATSYS);
	}
    }
    
    /**
     * Set the system routing status id(s) for criteria search
     * @param  opValue the NxM array, each row must meet the form {cop, value}. 
     * @param  isORquery if true, all web narrow on the same column will be
     *         combined by 'OR', with different columns still by 'AND'. If 
     *         false,  all web narrow on the same column and different column 
     *         will be combined by 'AND' 
     */
    public void setRoutingStatus(String[][] opValue, boolean isORquery) {
	if (opValue != null && opValue.length > 0) {	    
	    put(STATSYS, IDataFactory.create(new Object[][] {{"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
	} else {
	    remove(STATSYS);
	}
    }

    /**
     * Sets the user routing status criteria.
     *
     * @param status the user routing status.
     */
    public void setUserStatus(String status) {
	if (status != null && status.length() > 0) {
	    put(STATUSR, status);
	} else {
	    remove(STATUSR);
	}
    }
    
    /**
     * Set the user routing status id(s) for criteria search
     * @param  opValue the NxM array, each row must meet the form {cop, value}. 
     * @param  isORquery if true, all web narrow on the same column will be
     *         combined by 'OR', with different columns still by 'AND'. If 
     *         false,  all web narrow on the same column and different column 
     *         will be combined by 'AND' 
     */
    public void setUserStatus(String[][] opValue, boolean isORquery) {
	if (opValue != null && opValue.length > 0) {	    
	    put(STATUSR, IDataFactory.create(new Object[][] {{"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
	} else {
	    remove(STATUSR);
	}
    }

    /**
     * Sets the document identifer (native id) criteria.
     *
     * @param id The document identifier, or native identifier, assigned by
     *           the sender or receiver partners.
     */
    public void setDocumentId(String id) {
	if (id != null && id.length() > 0) {
	    put(NATIVEID, id);
	} else {
	    remove(NATIVEID);
	}
    }
    
    /**
     * Set the document identifier (native id) for criteria search
     * @param  opValue the NxM array, each row must meet the form {cop, value}. 
     * @param  isORquery if true, all web narrow on the same column will be
     *         combined by 'OR', with different columns still by 'AND'. If 
     *         false,  all web narrow on the same column and different column 
     *         will be combined by 'AND' 
     */
    public void setDocumentId(String[][] opValue, boolean isORquery) {
	if (opValue != null && opValue.length > 0) {	    
	    put(NATIVEID, IDataFactory.create(new Object[][] {{"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
	} else {
	    remove(NATIVEID);
	}
    }

    /**
     * Sets the group identifier criteria.  The group identifier
     * is used to identity logically similar documents (e.g. a
     * supplier catelog.)
     *
     * @param id The document group identifier.
     */
    public void setGroupId(String id) {
	if (id != null && id.length() > 0) {
	    put(GROUPID, id);
	} else {
	    remove(GROUPID);
	}
    }
    
    /**
     * Set the document's group identifier for criteria search
     * @param  opValue the NxM array, each row must meet the form {cop, value}. 
     * @param  isORquery if true, all web narrow on the same column will be
     *         combined by 'OR', with different columns still by 'AND'. If 
     *         false,  all web narrow on the same column and different column 
     *         will be combined by 'AND' 
     */
    public void setGroupId(String[][] opValue, boolean isORquery) {
	if (opValue != null && opValue.length > 0) {	    
	    put(GROUPID, IDataFactory.create(new Object[][] {{"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
	} else {
	    remove(GROUPID);
	}
    }

    /**
     * Sets the conversation id criteria.  The conversation id
     * is specified by a transaction that wishes transactions to
     * be logically linked together.
     *
     * @param id The document conversation id.
     */
    public void setConversationId(String id) {
	if (id != null && id.length() > 0) {
	    put(CONVID, id);
	} else {
	    remove(CONVID);
	}
    }
    
    /**
     * Set the conversation id criteria for criteria search
     * @param  opValue the NxM array, each row must meet the form {cop, value}. 
     * @param  isORquery if true, all web narrow on the same column will be
     *         combined by 'OR', with different columns still by 'AND'. If 
     *         false,  all web narrow on the same column and different column 
     *         will be combined by 'AND' 
     */
    public void setConversationId(String[][] opValue, boolean isORquery) {
	if (opValue != null && opValue.length > 0) {	    
	    put(CONVID, IDataFactory.create(new Object[][] {{"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
	} else {
	    remove(CONVID);
	}
    }

    /**
     * Sets the comments criteria.  Use of this criteria allows
     * users to narrow their search using text from the comments.
     *
     * @param comments The text to be searched for in the comments field.
     */
    public void setComments(String comments) {
	if (comments != null && comments.length() > 0) {
	    put(COMMENTS, comments);
	} else {
	    remove(COMMENTS);
	}
    }
    
    /**
     * Set the document's comments for criteria search, similar functionality as method setComments(String comments)
     * 
     * @param opValue the NxM array, each row must meet the form {cop, value}. 
     * @param isORquery if true, all web narrow on the same column will be
     *         combined by 'OR', with different columns still by 'AND'. If 
     *         false,  all web narrow on the same column and different column 
     *         will be combined by 'AND' 
     */
    public void setComments(String[][] opValue, boolean isORquery) {
	if (opValue != null && opValue.length > 0) {	    
	    put(COMMENTS, IDataFactory.create(new Object[][] {{"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
	} else {
	    remove(COMMENTS);
	}
    }

    /**
     * Sets the delivery task status criteria.
     * <br>
     * @param  status the delivery job status string.
     */
    public void setTaskStatus(String status) {
	if (status != null && status.length() > 0) {
	    put(TASKSTATUS, status);
	} else {
	    remove(TASKSTATUS);
	}
    }

    /**
     * Sets the delivery tasks status criteria.
     * @param  opValue the NxM array, each row must meet the form {cop, value}. 
     * @param  isORquery if true, all web narrow on the same column will be
     *         combined by 'OR', with different columns still by 'AND'. If 
     *         false,  all web narrow on the same column and different column 
     *         will be combined by 'AND' 
     */
    public void setTaskStatus(String[][] opValue, boolean isORquery) {
	if (opValue != null && opValue.length > 0) {	    
	    put(TASKSTATUS, IDataFactory.create(new Object[][] {{"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
	} else {
	    remove(TASKSTATUS);
	}
    }


    /**
     * Sets the 'time ago' search criteria. Transactions processed during
     * this time window match this search criteria.
     * <br><br>
     *
     * With <code>ago</code> of 0 the time window begins at 0:00:00 of the
     * current day; otherwise it begins <code>ago</code> times 24 hours
     * before now.
     *
     * @param ago how far back, in days, to search for transactions
     *
     * @see #setTimeInterval(Timestamp, Timestamp)
     * @see #setTimeInterval(int)
     */
    public void setDaysAgo(int ago) {
	Calendar now = Calendar.getInstance();
	
	// A negative value leaves the start bound open.
	if (ago < 0) {
	    remove(TIME_SINCE);
	} else if (ago == 0) {
	    // Day-based subtraction of ago × 24 hours, for example 2 days going back 48 hours, does
	    // not line up with midnight, unlike the 0 case.
	    beginningOfDay(now);
	} else {
	    // this will handle end of month correctly.
	    now.add(Calendar.HOUR_OF_DAY, -(ago * 24)); 
	}
	
	// The until bound is left open, and the interval type becomes -1, which marks an absolute
	// interval.
	setTimeInterval(ago < 0 ? null : new Timestamp(now.getTime().getTime()), null);
    }

    /**
     * Sets the time interval criteria.  This allows the user to specify
     * one of the preset time intervals of <code>Query</code> for searches 
     * to run; the actual bounds are generated when the query is built.
     *
     * @param which the preset time interval type.
     */
    public void setTimeInterval(int which) {
	// Stored as a string, because getTimeIntervalType parses it back with Integer.parseInt.
	put(TIME_INTERVAL, Integer.toString(which));
    }

    /**
     * Sets an explicit time interval first to last.  
     * Setting either or both arguments to <code>null</code> will allow for
     * open search limits.
     *
     * @param since the start of the time interval.
     * @param until the end of the time interval.
     */
    public void setTimeInterval(Timestamp since, Timestamp until) {
	if (since != null) {
	    // The bounds are stored as UTC strings. getTimeInterval reads them back with
	    // Timestamp.valueOf, so the format must stay readable by that method.
	    put(TIME_SINCE, SQLWrappers.getTimestampAsUTCString(since));
	} else {
	    remove(TIME_SINCE);
	}
	if (until != null) {
	    put(TIME_UNTIL, SQLWrappers.getTimestampAsUTCString(until));
	} else {
	    remove(TIME_UNTIL);
	}
	// -1 marks an absolute interval
	put(TIME_INTERVAL, Integer.toString(-1));
    }
    
    /**
     * Sets the sender profile group criteria.
     *
     * @param senderProfileGroup the sender profile group 
     *         identifiers.
     */
    public void setSenderProfileGroup(String senderProfileGroup){
    	if(senderProfileGroup != null && senderProfileGroup.length() > 0){
    		put(SENDERPROFILEGROUP, senderProfileGroup);
    	}else{
    		remove(SENDERPROFILEGROUP);
    	}
    }
    
    /**
     * Set the sender profile group for criteria search
     * @param  opValue the NxM array, each row must meet the form {cop, value}. 
     * @param  isORquery if true, all web narrow on the same column will be
     *         combined by 'OR', with different columns still by 'AND'. If 
     *         false,  all web narrow on the same column and different column 
     *         will be combined by 'AND' 
     */
    public void setSenderProfileGroup(String[][] opValue, boolean isORquery) {
	if (opValue != null && opValue.length > 0) {	    
	    put(SENDERPROFILEGROUP, IDataFactory.create(new Object[][] {{"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
	} else {
	    remove(SENDERPROFILEGROUP);
	}
    }
    
    /**
     * Sets the receiver profile group criteria.
     *
     * @param receiverProfileGroup the receiver profile group 
     *         identifiers.
     */
    public void setRecevierProfileGroup(String receiverProfileGroup){
    	if(receiverProfileGroup != null && receiverProfileGroup.length() > 0){
    		put(RECEIVERPROFILEGROUP, receiverProfileGroup);
    	}else{
    		remove(RECEIVERPROFILEGROUP);
    	}
    }
    
    /**
     * Set the receiver profile group for criteria search
     * @param  opValue the NxM array, each row must meet the form {cop, value}. 
     * @param  isORquery if true, all web narrow on the same column will be
     *         combined by 'OR', with different columns still by 'AND'. If 
     *         false,  all web narrow on the same column and different column 
     *         will be combined by 'AND' 
     */
    public void setReceiverProfileGroup(String[][] opValue, boolean isORquery) {
	if (opValue != null && opValue.length > 0) {	    
	    put(RECEIVERPROFILEGROUP, IDataFactory.create(new Object[][] {{"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
	} else {
	    remove(RECEIVERPROFILEGROUP);
	}
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // accessors for criteria
    //
    ///////////////////////////////////////////////////////////////////////////

    /** Gets the value of the internal id criteria. */
    public Object getInternalId() {
	return get(INTERNALID);
    }

    /** Gets the value of the sender criteria, it can be a String, a String[], a ProfileQuery or an IData of (ids:String[], query:ProfileQuery) */
    public Object getSender() {
	return get(SENDERID);
    }
    
    /** Gets the value of the sender profile group criteria. */
    public Object getSenderProfileGroup(){
    	return get(SENDERPROFILEGROUP);
    }

    /** Gets the value of the receiver criteria, it can be a String, a String[], a ProfileQuery or an IData of (ids:String[], query:ProfileQuery) */
    public Object getReceiver() {
	return get(RECVRID);
    }
    
    /** Gets the value of the receiver profile group criteria. */
    public Object getReceiverProfileGroup(){
    	return get(RECEIVERPROFILEGROUP);
    }

    /** Gets the value of the message type criteria. */
    public Object getMessageType() {
	return get(MSGTYPE);
    }

    /** Gets the value of the system routing status criteria. */
    public Object getRoutingStatus() {
	return get(STATSYS);
    }

    /** Gets the value of the user routing status criteria. */
    public Object getUserStatus() {
	return get(STATUSR);
    }

    /** Gets the value of the document identifer criteria. */
    public Object getDocumentId() {
	return get(NATIVEID);
    }

    /** Gets the value of the group identifier criteria. */
    public Object getGroupId() {
	return get(GROUPID);
    }

    /** Gets the value of the conversation id criteria. */
    public Object getConversationId() {
	return get(CONVID);
    }

    /** Gets the value of the comments criteria. */
    public Object getComments() {
	return get(COMMENTS);
    }

    /** Gets the value of the delivery tasks status criteria. */
    public Object getTaskStatus() {
	return get(TASKSTATUS);
    }

    /** Gets the information needed to generate the time interval. */
    public Timestamp[] getTimeInterval() {
	int type = getTimeIntervalType();

	// no interval set
	if (type == 0) {
	    return null;
	} 

	// absolute interval
	if (type == -1) {
	    Timestamp[] interval = new Timestamp[2];
	    String since = getString(TIME_SINCE);
	    String until = getString(TIME_UNTIL);

	    interval[0] = (since == null ? null : Timestamp.valueOf(since));
	    interval[1] = (until == null ? null : Timestamp.valueOf(until));
	    return interval;
	}

	return generateTimeInterval(type);
    }

    /** Gets the type of search interval (e.g. last week, last month, etc.). */
    public int getTimeIntervalType() {
	String intervalType = (String)get(TIME_INTERVAL);
	return (intervalType == null ? 0 :
		Integer.parseInt(intervalType));
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // mutator interface for visibility
    //
    ///////////////////////////////////////////////////////////////////////////

    /** Sets the visibility of the timestamp field. */
    public void setTimestampVisible(boolean b) {
	setVisible(TIMESTAMP, b);
    }

    /** Sets the visibility of the sender field. */
    public void setSenderVisible(boolean b) {
	setVisible(SENDERID, b);
    }

    /** Sets the visibility of the receiver field. */
    public void setReceiverVisible(boolean b) {
	setVisible(RECVRID, b);
    }

    /** Sets the visibility of the message type field. */
    public void setMessageTypeVisible(boolean b) {
	setVisible(MSGTYPE, b);
    }

    /** Sets the visibility of the system routing status field. */
    public void setRoutingStatusVisible(boolean b) {
	setVisible(STATSYS, b);
    }

    /** Sets the visibility of the user routing status field. */
    public void setUserStatusVisible(boolean b) {
	setVisible(STATUSR, b);
    }

    /** Sets the visibility of the document identifier field. */
    public void setDocumentIdVisible(boolean b) {
	setVisible(NATIVEID, b);
    }

    /** Sets the visibility of the group identifier field. */
    public void setGroupIdVisible(boolean b) {
	setVisible(GROUPID, b);
    }

    /** Sets the visibility of the conversation id field. */
    public void setConversationIdVisible(boolean b) {
	setVisible(CONVID, b);
    }

    /** Sets the visibility of the comments field. */
    public void setCommentsVisible(boolean b) {
	setVisible(COMMENTS, b);
    }

    /** Sets the visibility of the task status field. */
    public void setTaskStatusVisible(boolean b) {
	setVisible(TASKSTATUS, b);
    }
    
    /** Sets the visibility of the sender profile group field. */
    public void setSenderProfileGroupVisible(boolean b) {
	setVisible(SENDERPROFILEGROUP, b);
    }
    
    /** Sets the visibility of the receiver profile group field. */
    public void setReceiverProfileGroupVisible(boolean b) {
	setVisible(RECEIVERPROFILEGROUP, b);
    }

    /** Is this column visible? */
    public boolean isTimestampVisible() {
	return getVisible(TIMESTAMP);
    }

    /** Is this column visible? */
    public boolean isSenderVisible() {
	return getVisible(SENDERID);
    }

    /** Is this column visible? */
    public boolean isReceiverVisible() {
	return getVisible(RECVRID);
    }

    /** Is this column visible? */
    public boolean isMessageTypeVisible() {
	return getVisible(MSGTYPE);
    }

    /** Is this column visible? */
    public boolean isRoutingStatusVisible() {
	return getVisible(STATSYS);
    }

    /** Is this column visible? */
    public boolean isUserStatusVisible() {
	return getVisible(STATUSR);
    }

    /** Is this column visible? */
    public boolean isDocumentIdVisible() {
	return getVisible(NATIVEID);
    }

    /** Is this column visible? */
    public boolean isGroupIdVisible() {
	return getVisible(GROUPID);
    }

    /** Is this column visible? */
    public boolean isConversationIdVisible() {
	return getVisible(CONVID);
    }

    /** Is this column visible? */
    public boolean isCommentsVisible() {
	return getVisible(COMMENTS);
    }

    /** Is this column visible? */
    public boolean isTaskStatusVisible() {
	return getVisible(TASKSTATUS);
    }
    
    /** Is this column visible? */
    public boolean isSenderProfileGroupVisible() {
	return getVisible(SENDERPROFILEGROUP);
    }
    
    /** Is this column visible? */
    public boolean isReceiverProfileGroupVisible() {
	return getVisible(RECEIVERPROFILEGROUP);
    }

    /**
     * Visibility is kept as a list of hidden names in the HIDES vector. This fails with a
     * NullPointerException when HIDES is absent, as in an instance built by create().
     */
    void setVisible(String which, boolean b) {
	Vector v = (Vector)get(HIDES);
	int idx = v.indexOf(which);
	// Each name is added only once and removed on show, so the vector never holds duplicates.
	if (idx < 0) {
	    if (!b)
		v.addElement(which);
	}
	else {
	    if (b)
		v.removeElement(which);
	}
    }
    
    boolean getVisible(String which) {
	Vector v = (Vector)get(HIDES);
	return !v.contains(which);
    }
    
    /** sets the columns to sort by and their order 
     */
    public void setSortColumns(String[][] columnOrder) {
	// A null or empty array clears the stored sort, so getSort produces no ORDER BY.
	if (columnOrder == null || columnOrder.length == 0) 
	    remove(SORTS);
	
	else {
	    // The array is stored by reference. Changes to it after this call change the stored sort.
	    put(SORTS, columnOrder);
	}
    }
    
    /** gets the columns to sort by and their order 
     */
    public String[][] getSortColumns() {
	String[][] sort = (String[][])get(SORTS);
	return sort;
    }
    
    /** clears the columns to sort by and their order 
     */
    public void clearSortColumns() {
        remove(SORTS);
    }
    
    public void setSortColumn(String col, boolean asc) {
	put(SORTS, new String[][] { {col, asc ? "ASC" : "DESC"} });
    }

    public String getSortColumn() {
	String[][] sort = (String[][])get(SORTS);
	// Only the first sort entry is reported, and that entry must have two elements.
	return sort == null ? null : sort[0][0];
    }

    public boolean isSortAscending() {
	String[][] sort = (String[][])get(SORTS);
	return sort != null && sort[0][1].equals("ASC");
    }

    public void clearSortColumn() {
	remove(SORTS);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // convert data into a SQL select statement
    //
    ///////////////////////////////////////////////////////////////////////////
    
    static final String[] TABLES_LEFT = { "BizDoc", "d" };
    
    static final String[][] TABLES_RIGHT = {};
    
    static final String[] COLUMNS = {
	"d.DocID",
	"d.DocTimestamp", 
	"t.TypeName",
	"s.CorporationName AS SenderCorp",
	"s.OrgUnitName AS SenderUnit",
	"pg.GroupName AS SenderProfileGroup",
	"r.CorporationName AS ReceiverCorp",
	"r.OrgUnitName AS ReceiverUnit",
	"pg1.GroupName AS RecevierProfileGroup",	
	"d.NativeID",
	"d.RoutingStatus",
	"d.UserStatus",
	"d.DocTypeID"	
    };
    
    protected Vector<String> from_tables = null;
    protected Vector<String> join_clauses = null;

    public void preSql() {
	from_tables = new Vector<String>();
	join_clauses = new Vector<String>();
	
	if (isMessageTypeVisible()) {
	    from_tables.addElement("BizDocTypeDef t");
	    join_clauses.addElement("d.DocTypeID = t.TypeID");
	}
	
	if (isSenderVisible()) {
	    from_tables.addElement("Partner s");
	    join_clauses.addElement("d.SenderID = s.PartnerID");
	}
	
	if (isReceiverVisible()) {
	    from_tables.addElement("Partner r");
	    join_clauses.addElement("d.ReceiverID = r.PartnerID");
	}
	
	// database type 1 uses Oracle style (+) outer joins
	if (isSenderProfileGroupVisible() || get(SENDERPROFILEGROUP) != null) {
		// DBTYPE 1 uses "(+)" outer-join predicates, so the Partner s alias must be listed as a
		// table even when the sender column is hidden.
		if(Datastore.DBTYPE == Datastore.DBTYPE_ORA){		
			from_tables.addElement("ProfileGroup pg");
			from_tables.addElement("PartnerProfileGroup ppg");
			if(!isSenderVisible()) {
				from_tables.addElement("Partner s");
			}
			join_clauses.addElement("s.PartnerID = ppg.PartnerID(+)");
			join_clauses.addElement("ppg.GroupID = pg.GroupID(+)");
		} else {
			// Other databases put Partner s inside the escaped outer-join expression, so the plain
			// "Partner s" entry is removed to avoid naming the alias twice.
			if(from_tables.contains("Partner s")) {
				from_tables.remove("Partner s");
			}
			from_tables.addElement("{ oj Partner s LEFT OUTER JOIN PartnerProfileGroup ppg ON s.PartnerID = ppg.PartnerID LEFT OUTER JOIN ProfileGroup pg ON ppg.GroupID = pg.GroupID}");
		}
		// With the sender column hidden its join is not there yet; tie s to the document.
		if(!isSenderVisible())
			join_clauses.addElement("d.SenderID = s.PartnerID");
	}	
	if (isReceiverProfileGroupVisible() || get(RECEIVERPROFILEGROUP) != null) {	
		if(Datastore.DBTYPE == Datastore.DBTYPE_ORA){
			from_tables.addElement("ProfileGroup pg1");
			from_tables.addElement("PartnerProfileGroup ppg1");
			if(!isReceiverVisible()) {
				from_tables.addElement("Partner r");
			}
			join_clauses.addElement("r.PartnerID = ppg1.PartnerID(+)");
			join_clauses.addElement("ppg1.GroupID = pg1.GroupID(+)");
		}else{
			// This removes the plain "Partner r" entry so that the alias appears only inside the
			// outer-join expression.
			if(from_tables.contains("Partner r")) {
				from_tables.remove("Partner r");
			}
			from_tables.addElement("{ oj Partner r LEFT OUTER JOIN PartnerProfileGroup ppg1 ON r.PartnerID = ppg1.PartnerID LEFT OUTER JOIN ProfileGroup pg1 ON ppg1.GroupID = pg1.GroupID}");
		}
		if(!isReceiverVisible())
			join_clauses.addElement("d.ReceiverID = r.PartnerID");
	}

	// The outer join keeps documents that have no delivery job. A document with several jobs
	// produces one row per job.
	if (isTaskStatusVisible() || get(TASKSTATUS) != null) {
	    // Must include multiple tasks per transactions
	    if(Datastore.DBTYPE == Datastore.DBTYPE_ORA){
		System.out.println("Config.isMWSArchiveQuery(SimpleDocQuery): " + Config.isMWSArchiveQuery());
	       if (!Config.isMWSArchiveQuery()) {
	       		System.out.println("Adding DeliveryJob (SimpleDocQuery): ");
			from_tables.addElement("DeliveryJob dj");
	       }
	       else {
	       		System.out.println("Adding ARCHIVE_DeliveryJob (SimpleDocQuery): ");
			from_tables.addElement("ARCHIVE_DeliveryJob dj");
	       }
	       // d must be added after dj here; in the other branches BizDoc is added last as well.
	       // The archive flag chooses between the live and archive tables.
	       if (!Config.isMWSArchiveQuery()) {
	       		from_tables.addElement("BizDoc d");
	       }
	       else {
			from_tables.addElement("ARCHIVE_BizDoc d");
	       }
	       join_clauses.addElement("d.DocID = dj.DocID(+)");
	    } else {
	       if (!Config.isMWSArchiveQuery()) {
		from_tables.addElement("{ oj BizDoc d LEFT OUTER JOIN DeliveryJob dj ON d.DocID = dj.DocID}");
	       }
	       else {
		from_tables.addElement("{ oj ARCHIVE_BizDoc d LEFT OUTER JOIN ARCHIVE_DeliveryJob dj ON d.DocID = dj.DocID}");
	       }
	    }
	} else {
	    if (!Config.isMWSArchiveQuery()) {
	       from_tables.addElement("BizDoc d");
	    }
	    else {
	       from_tables.addElement("ARCHIVE_BizDoc d");
	    }
	}
    }

    /** 
     * Converts the object into a sql statement.
     * @return String
     */
    public String toSql() {
	return toSql(false);
    }


    /** 
     * Converts the object into a sql statement; the agg flag is not used.
     * @return String
     */
    public String toSql(boolean agg) {
	return super.toSql();
    }
        

    /**
     * Gets the vector of column expressions to select.
     * @return the selected columns
     */
    protected Vector getColumns() {
	Vector v = new Vector();
        // DocID is always selected. It is the only column that cannot be hidden.
        v.addElement("d.DocID");
        if (isTimestampVisible())			
            v.addElement("d.DocTimestamp");

        if (isMessageTypeVisible()){
            v.addElement("t.TypeName");
        }
        
        if (isSenderVisible()){
            // The raw ID columns are added only in the MWS configuration. getVisibleColumns
            // follows the same order and must stay in step with this method.
            if(Config.isMWS()){
            	v.addElement("d.SenderID");
            }
            v.addElement("s.CorporationName AS SenderCorp");
            v.addElement("s.OrgUnitName AS SenderUnit");
        }
        
        if (isReceiverVisible()){
            if(Config.isMWS()){
            	v.addElement("d.ReceiverID");
            }
            v.addElement("r.CorporationName AS ReceiverCorp");
            v.addElement("r.OrgUnitName AS ReceiverUnit");
        }
        
        if (isRoutingStatusVisible()){
            v.addElement("d.RoutingStatus");
        }
        
        if (isUserStatusVisible()){
            v.addElement("d.UserStatus");
        }
        
        if (isDocumentIdVisible()){
            v.addElement("d.NativeID");
        }
        
        if (isGroupIdVisible()){
            v.addElement("d.GroupID");
        }
        
        if (isConversationIdVisible()){
            v.addElement("d.ConversationID");
        }
        
        if (isCommentsVisible()){
            v.addElement("d.Comments");
        }
        
        if (isTaskStatusVisible()){
            v.addElement("dj.JobStatus");
        }
        
        // Profile group and DocTypeID columns come last and only in MWS mode, matching
        // getVisibleColumns.
        if(Config.isMWS()){
            if (isSenderProfileGroupVisible()) {
                v.addElement("pg.GroupName AS SenderProfileGroup");
            }
            if (isReceiverProfileGroupVisible()) {
                v.addElement("pg1.GroupName AS ReceiverProfileGroup");
            }
            if (isMessageTypeVisible()){            
                v.addElement("d.DocTypeID");
            }
        }
        return v;
    }

    /**
     * Gets the table clause used in the select statement.
     */
    protected String getTableClause() {
	StringBuffer buf = new StringBuffer("\t");
	
	// Entries are joined with commas. Escaped outer-join expressions are single entries in this
	// list.
	for (int i = 0; i < from_tables.size(); i++) {
	    buf.append(from_tables.elementAt(i));
	    if (i < (from_tables.size()-1)) {
		buf.append(",\n\t");
	    }
	}
	
	return buf.toString();
    }
  
        
    
    private String generateDocQueryClause(String col, Object val, boolean contains) {
    	String fullColumnName = null;
    	if(TASKSTATUS.equals(col)) {
    		fullColumnName = "dj." + col;
    	} else if (SENDERPROFILEGROUP.equals(col)) {
            // Profile group criteria are matched on GroupName of pg or pg1, not on a column of d.
            col = "GroupName";
            fullColumnName = "pg." + col;
        } else if (RECEIVERPROFILEGROUP.equals(col)) {
            col = "GroupName";
            fullColumnName = "pg1." + col;
        } else {
            fullColumnName = "d." + col;
        }
    	
    	// col has already been replaced for profile groups, so this test sees only the plain
    	// sender and receiver names.
    	if( SENDERID.equals(col) ||  RECVRID.equals(col) ) {
    		if( val instanceof String[] || val instanceof ProfileQuery ) {
    			return generateClause(fullColumnName, val, contains);
    		} else if( val instanceof String ) {
    			return generateClause(fullColumnName, val, contains);
    		} else { // Data typed as IData of {ids:String[], query:ProfileQuery}
    			// This form combines the ids and the ProfileQuery with OR inside parentheses. The
    			// OR is written only when both keys are present.
    			StringBuilder sb = new StringBuilder();
    			IData d = (IData)val;
    			if( d == null ) {
    				 return null;
    			}
    			IDataCursor dc = d.getCursor();
    	    	sb.append( "(" );
    	    	
    	    	// Treating arrays as an OR operation.
    	    	if( dc.first( "ids" ) ) {
    	    		String[] ids = (String[])dc.getValue();
    	    		sb.append(generateClause(fullColumnName, ids, contains) );
    	    	}
    	    	if( sb.length() > 1 && dc.first( "query" ) ) {
    	    		sb.append(" OR ");
    	    	}
    	    	if( dc.first( "query" ) ) {
    	    		ProfileQuery pq = (ProfileQuery)dc.getValue();
    	    		sb.append( generateClause(fullColumnName, pq, contains) );
    	    	}
    	    	sb.append(")");
    	        dc.destroy();
    	        return sb.toString();
    		}
    	} else {
    		return generateClause(fullColumnName, val, contains);
    	}    	
    }
    
    /**
     * Gets the join clauses collected by preSql().
     */
    protected Vector<String> getJoinClauses() {
	return join_clauses;
    }

    
    
    /**
     * Accumulates the where search criteria, concatenating them together
     * as a vector of strings.  Returns an empty vector if no where
     * clause is desired.
     *
     */
    protected Vector<String> getWhereClauses() {
        Vector<String> clauses = new Vector<String>();
        Object o = null;
        
        // add search criteria
        
        o = get(INTERNALID);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(INTERNALID, o, false));
        }
       
        o = get(SENDERID);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(SENDERID, o, false));
        }
        
      
        o = get(RECVRID);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(RECVRID, o, false));
        }
       
        o = get(MSGTYPE);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(MSGTYPE, o, false));
        }
        
        o = get(STATSYS);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(STATSYS, o, false));
        }
        
        o = get(STATUSR);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(STATUSR, o, false));
        }
        
        o = get(NATIVEID);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(NATIVEID, o, false));
        }
        
        o = get(GROUPID);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(GROUPID, o, false));
        }
        
        o = get(CONVID);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(CONVID, o, false));
        }
        
        o = get(COMMENTS);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(COMMENTS, o, false));
        }
        
        o = get(TASKSTATUS);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(TASKSTATUS, o, false));
        }
              
        o = get(SENDERPROFILEGROUP);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(SENDERPROFILEGROUP, o, false));
        }
        
        o = get(RECEIVERPROFILEGROUP);
        if (o != null) {
            clauses.addElement(generateDocQueryClause(RECEIVERPROFILEGROUP, o, false));
        }

        return clauses;
    }
    
   
    
    
    /**
     * Builds the timestamp bounds of the where clause. Interval types 1 and 2
     * are formatted in UTC unless tn.db.TNLocalDateFormat is "true".
     */
    protected Vector<String> getNormalizedTimestamps(Timestamp[] time) {
        Vector<String> clauses = new Vector<String>();
        String t1 = "";
        String t2 = "";
        
        if (time != null) {
            int type = getTimeIntervalType();
            if(type == 1 || type == 2)
            {
                // Types 1 and 2 are preset intervals. They are formatted in UTC unless the
                // tn.db.TNLocalDateFormat system property is "true", which keeps the default time
                // zone.
                SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
                if(!actAsTN61.equalsIgnoreCase("true"))
                {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                if (time[0] != null) {
                    t1 = sdf.format(time[0]);  
                    clauses.addElement("d.DocTimestamp >= {ts '" + t1 + "'}");
                }
                if (time[1] != null) {
                    t2 = sdf.format(time[1]);
                    clauses.addElement("d.DocTimestamp <= {ts '" + t2 + "'}");
                }
            }
            else
            {
                SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
                if (time[0] != null) {
                    // Other types use Timestamp.toString, which is local time. The property
                    // switches this to the sdf format.
                    t1 = time[0].toString();
                    if(actAsTN61.equalsIgnoreCase("true")) {
                        t1 = sdf.format(time[0]);
                    }
                    clauses.addElement("d.DocTimestamp >= {ts '" + t1 + "'}");
                }
                if (time[1] != null) {
                    t2 = time[1].toString();
                    if(actAsTN61.equalsIgnoreCase("true")) {
                        t2 = sdf.format(time[1]);
                    }
                    clauses.addElement("d.DocTimestamp <= {ts '" + t2 + "'}");
                }
            }
        }
        
        return clauses;
    }

    /**
     * Returns any clauses which go after the where clause, guaranteed to
     * follow immediately after getWhereClaus().
     */
    protected String getPostSql() {
	return getSort();
    }

    /** Gets the order by clause */
    protected String getSort() {
	String[][] sorts = (String[][])get(SORTS);
	if (sorts == null || sorts.length == 0) { 
	    return null;
	}
	
	StringBuilder sb = new StringBuilder();
	boolean first = true;
	String col = null;

	for (int i = 0; i < sorts.length; i++) {
	    col = getStandardColSort(sorts[i][0], sorts[i][1]);
	    if (col != null) {
		if (first) {
		    sb.append("ORDER BY\n\t");
		    sb.append(col);
		    first = false;
		} else {
		    sb.append(",\n\t");
		    sb.append(col);
		}
	    }
	}
	
	if (sb.length() > 0) { 
	    return sb.toString();
	} else { 
	    return null;
	}
    }
    
    /**
     * The names listed here must match the order and the conditions of getColumns exactly.
     */
    public Enumeration getVisibleColumns(boolean agg) {
	Vector v = new Vector();
        v.addElement("DocID");
        if (isTimestampVisible())			
            v.addElement("DocTimestamp");

        if (isMessageTypeVisible()){
            v.addElement("TypeName");
        }

        if (isSenderVisible()){
            if(Config.isMWS()){
                v.addElement("SenderID");
            }
            v.addElement("SenderCorp");
            v.addElement("SenderUnit");
        }
        if (isReceiverVisible()){
            if(Config.isMWS()){
            	v.addElement("ReceiverID");
            }
            v.addElement("ReceiverCorp");
            v.addElement("ReceiverUnit");
        }
        
        if (isRoutingStatusVisible()){
            v.addElement("RoutingStatus");
        }
        
        if (isUserStatusVisible()){
            v.addElement("UserStatus");
        }
        
        if (isDocumentIdVisible()){
            v.addElement("NativeID");
        }
        
        if (isGroupIdVisible()){
            v.addElement("GroupID");
        }
        
        if (isConversationIdVisible()){
            v.addElement("ConversationID");
        }
        
        if (isCommentsVisible()){
            v.addElement("Comments");
        }
        
        if (isTaskStatusVisible()){
            v.addElement("JobStatus");
        }
        if(Config.isMWS()){
            if (isSenderProfileGroupVisible()) {
                v.addElement("SenderProfileGroup");
            }
            if (isReceiverProfileGroupVisible()) {
                v.addElement("ReceiverProfileGroup");
            }
            if (isMessageTypeVisible()){            
                v.addElement("DocTypeID");
            }
        }

	return v.elements();
    }

    /**
     * Returns the column sort criteria in SQL, or null if this column
     * could not be translated into SQL.
     */
    protected String getStandardColSort(String col, String dir) {
	// An unknown direction becomes an empty string, so the database default order applies. Only
	// ASC and DESC ever reach the SQL.
	dir = sortDirection(dir);
	if (col == null) {
	    return null;
	} else if (col.equals("DocID")) {
	    return "d.DocID " + dir;
	} else if (col.equals(TIMESTAMP)) {
	    // Sorting by a hidden column returns null and the column is skipped. The joins and aliases
	    // that such a sort needs may be missing when the column is hidden.
	    if (!isTimestampVisible())
		return null;
	    return "d.DocTimestamp " + dir;
	} else if (col.equals(SENDERID) || col.equals(SENDERCORP)) {
	    if (!isSenderVisible())
		return null;
	    // .. by corporation name and organizational unit name
	    return "SenderCorp " + dir + ", " +
		   "SenderUnit" + BLANK_SPACE + dir;
	} else if (col.equals(RECVRID) || col.equals(RECEIVERCORP)) {
	    if (!isReceiverVisible())
		return null;
	    // .. by corporation name and organizational unit name
	    return "ReceiverCorp " + dir + ", " +
		   "ReceiverUnit" + BLANK_SPACE + dir;
	} else if (col.equals(MSGTYPE) || col.equals(TYPENAME)) {
	    if (!isMessageTypeVisible())
		return null;
	    return "t.TypeName " + dir;
	} else if (col.equals(STATSYS)) {
	    if (!isRoutingStatusVisible())
		return null;
	    return "d.RoutingStatus " + dir;
	} else if (col.equals(STATUSR)) {
	    if (!isUserStatusVisible())
		return null;
	    return "d.UserStatus " + dir;
	} else if (col.equals(NATIVEID)) {
	    if (!isDocumentIdVisible())
		return null;
	    return "d.NativeID " + dir;
	} else if (col.equals(GROUPID)) {
	    if (!isGroupIdVisible())
		return null;
	    return "d.GroupID " + dir;
	} else if (col.equals(CONVID)) {
	    if (!isConversationIdVisible())
		return null;
	    return "d.ConversationID " + dir;
	} else if (col.equals(COMMENTS)) {
	    if (!isCommentsVisible())
		return null;
	    return "d.Comments " + dir;
	} else if (col.equals(TASKSTATUS)) {
	    if (!isTaskStatusVisible())
		return null;
	    return "dj.JobStatus " + dir;
	} else if (col.equals(SENDERPROFILEGROUP)) {
	    if (!isSenderProfileGroupVisible())
		return null;
	    return "pg.GroupName " + dir;
	} else if (col.equals(RECEIVERPROFILEGROUP)) {
	    if (!isReceiverProfileGroupVisible())
		return null;
	    return "pg1.GroupName " + dir;
	}
	return null;
    }

    /** Maps a sort direction to the SQL keyword ASC or DESC, or to an empty string. */
    private static String sortDirection(String dir) {
	if (dir != null) {
	    String d = dir.trim();
	    if (d.equalsIgnoreCase("ASC")) {
		return "ASC";
	    }
	    if (d.equalsIgnoreCase("DESC")) {
		return "DESC";
	    }
	}
	return "";
    }

    /** Doubles single quotes so that a value can be embedded in a SQL string literal. */
    private static String escapeSqlLiteral(String value) {
	return value == null ? null : value.replace("'", "''");
    }

    /**
     * The Trading Partner Security - the WHERE clause built here restricts 
     * each Doc query to the transactions visible to the roles of the current 
     * user according to the DLS rules.
     * 
     * When users are assigned with permissions, either explicitly or through roles, user can view the 
     * transactions with which user is associated.
     */
    protected String getDLSWhereClause() {
	
	StringBuffer str = new StringBuffer();
	StringBuffer strRoles = new StringBuffer(); 	
	StringBuffer partnerCriteriaSql = new StringBuffer(); //partner's criteria condition
	StringBuffer docTypeCriteriaSql = new StringBuffer(); //doctype's criteria condition
	
	// Each role becomes a quoted literal inside an IN list, for example {"A", "B"} gives ('A',
	// 'B'). With no roles the list is "()".
	String roles[] = RoleBasedAccess.getRoles();
	int size = roles.length;
	
	strRoles.append("(");
	for(int i=0; i < size; i++){
		// Single quotes are doubled so that a role name cannot end the literal early.
		strRoles.append("'" + escapeSqlLiteral(roles[i]) + "'");
		if(i+1 < size) {
			strRoles.append(", "); // Not the last role, keep appending
		}
	}
	
	strRoles.append(")"); // Closes the role list for the IN condition
	
	// Both subqueries refer to DLSRule and to d, so they are only valid inside an outer query that
	// has those tables in scope.
	docTypeCriteriaSql.append(
		"\n\t\t\t\t\t( SELECT 1 FROM DLSBizDocTypeDefCriteria\n" +
		"\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID \n" +
		"\t\t\t\t\tAND DLSBizDocTypeDefCriteria.TypeID = d.DocTypeID ) \n");
	
	// This text is left open on purpose. Every use appends a column, such as d.SenderID, to finish
	// the equality.
	partnerCriteriaSql.append(

		"\n\t\t\t\t\t( SELECT 1 FROM DLSPartnerCriteria\n" +
		"\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n" +
		"\t\t\t\t\tAND DLSPartnerCriteria.PartnerID = ");
	
	/* (w)Any Sender(1) and Receiver(1)  policy: Beginning */
	str.append(
		"\t\tEXISTS ( \n" +
		"\t\t\tSELECT 1 \n" +
		"\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" +
		"\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
		"\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
		"\t\t\tAND DLSPermission.Permission = 'TAPS_VT'\n" +
		"\t\t\tAND DLSRuleRole.RoleName in " +
		strRoles
	);
	
	// Rule (w): a role sees the row when its rule allows any partner, or when the rule's partner
	// criteria is 0 and DLSPartnerCriteria lists the row's sender. partnerCriteriaSql ends with
	// "PartnerID = ", so the column name appended right after it completes the subquery.
	str.append(
		"\n\t\t\tAND (DLSRule.AllowAny = 1 \n" +
		"\t\t\t\tOR  (DLSRule.PartnerCriteria = 0 and EXISTS " + partnerCriteriaSql + "d.SenderID ) \n" +
		"\t\t\t\t)\n"
	);
	
	str.append(
		"\t\t\t)\n"
	);
	
	str.append(
			"\t\t)\n"
	);
	/* Beginning: (x)Any Sender and Receiver(2) policy */
	str.append(
		"\t\tOR EXISTS ( \n" +
		"\t\t\tSELECT 1 \n" +
		"\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" +
		"\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
		"\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
		"\t\t\tAND DLSPermission.Permission = 'TAPS_VT'\n" +
		"\t\t\tAND DLSRuleRole.RoleName in " +
		strRoles
	);
	
	// Rule (x) is the receiver form of (w). It has no AllowAny branch, because rule (w) already
	// covers AllowAny = 1.
	str.append(
		"\n\t\t\tAND (  (DLSRule.PartnerCriteria = 0 and EXISTS " + partnerCriteriaSql + "d.ReceiverID) \n" +
		"\t\t\t\t)\n"
	);
	
	str.append(
		"\t\t\t)\n"
	);
	str.append(
			"\t\t)\n"
	);
	
	// (y)Any Sender and Receiver(3) policy section: Beginning
	// Applicable when Rule has No Trading Partner criteria
	str.append(
		"\t\tOR EXISTS ( \n" +
		"\t\t\tSELECT 1 \n" +
		"\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" +
		"\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
		"\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
		"\t\t\tAND DLSRule.PartnerCriteria = 1 \n" +
		"\t\t\tAND DLSPermission.Permission = 'TAPS_VT'\n" +
		"\t\t\tAND DLSRuleRole.RoleName in " 
		+ strRoles
	);
	
	// Rule (y) applies to rules with PartnerCriteria = 1. The row is visible only when neither its
	// sender nor its receiver appears in the rule's partner list.
	str.append(
		"\n\t\t\tAND ( NOT EXISTS " + partnerCriteriaSql +
		"d.SenderID) \n" +
		"\t\t\t\tAND  ( NOT EXISTS " + partnerCriteriaSql +
		"d.ReceiverID ) \n" +
		"\t\t\t\t)\n"
	);
	
	str.append(
		"\t\t\t)\n"
	);
	
	str.append(
			"\t\t)\n"
	);	

	// (z)Profile Group Selected, so Sender and Receiver policy: Beginning
	str.append(
		"\t\tOR d.SenderID in (\n " +
		"\t\t\tSELECT PartnerProfileGroup.PartnerID \n" +
		"\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSProfileGroupCriteria, PartnerProfileGroup \n" +
		"\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
		"\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
		"\t\t\tAND DLSRule.DLSRuleID = DLSProfileGroupCriteria.DLSRuleID \n" +
		"\t\t\tAND PartnerProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID \n" +
		"\t\t\tAND DLSPermission.Permission = 'TAPS_VT' AND DLSRuleRole.RoleName IN " 
		+ strRoles +
		"\n\t\t)"
		);
	// If the logged in user is a partner, 
	// check for record(s) where the partner is the Sender
	str.append(
		"OR d.SenderID in ( \n" +
		"\t\t\tSELECT PartnerUser.PartnerID \n" +
		"\t\t\tFROM PartnerUser \n" +
		"\t\t\tWHERE PartnerUser.UserName = '" + escapeSqlLiteral(InvokeState.getCurrentUser().getName()) + "' " +
		"\t\t\tAND EXISTS ( \n" +
		"\t\t\t\tSELECT 1 \n" +
		"\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" +
		"\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n" +
		"\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
		"\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
		"\t\t\t\tAND DLSPermission.Permission = '" + "TAPS_VT" + 
		"' AND DLSRuleRole.RoleName IN "
		);
	// The closing parenthesis for this subquery is written at the start of the next append, as
	// ")OR d.ReceiverID". The two appends must stay together, or the parentheses no longer
	// balance.
	str.append( strRoles ).append( "\n\t\t\t) \n\t\t" );
	// Inline Ends for Sender
	
	// If the logged in user is a partner, 
	// check for record(s) where the partner is the Receiver
	str.append(
		")OR d.ReceiverID in ( \n" +
		"\t\t\tSELECT PartnerUser.PartnerID \n" +
		"\t\t\tFROM PartnerUser \n" +
		"\t\t\tWHERE PartnerUser.UserName = '" + escapeSqlLiteral(InvokeState.getCurrentUser().getName()) + "' " +
		"\t\t\tAND EXISTS ( \n" +
		"\t\t\t\tSELECT 1 \n" +
		"\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" +
		"\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n" +
		"\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
		"\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
		"\t\t\t\tAND DLSPermission.Permission = '" + "TAPS_VT" + 
		"' AND DLSRuleRole.RoleName IN "
		);
	// Inline Ends for Receiver
	str.append( strRoles ).append( " \n\t\t\t) \n" );
	
	str.append(
		"\t\t)\n "
	);
	// Sender and Receiver criteria(Profile Group & Partners) Sections: Ends - 'AND - OR' criteria
	str.append(
		"\t)AND(\n"
	);
	
	// Doc/Transaction Type is applicable when Trading Partner Criteria is applicable
	/* (1)All Doctypes and (2)For Criteria */
	str.append(
		"\t\tEXISTS ( \n" +
		"\t\t\tSELECT 1 \n" +
		"\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" +
		"\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
		"\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
		"\t\t\tAND DLSPermission.Permission = 'TAPS_VT'\n" +
		"\t\t\tAND DLSRuleRole.RoleName in " +
		strRoles
	);
	
	// A rule matches the row's type when it allows all transactions, or when DocTypeCriteria = 0
	// and the type is listed, or when DocTypeCriteria = 1 and the type is not listed.
	str.append(
		"\n\t\t\tAND (DLSRule.AllowAllTransactions = 1 \n" +
		"\t\t\t\tOR  (DLSRule.DocTypeCriteria = 0 and EXISTS " + docTypeCriteriaSql + "\t\t\t\t)\n" +
		"\t\t\t\tOR  (DLSRule.DocTypeCriteria = 1 and NOT EXISTS " + docTypeCriteriaSql + "\t\t\t\t)\n"
		
	);
	
	str.append(
		"\t\t\t)\n"
	);
	
	str.append(
			"\t\t)\n"
	);
	
	return str.toString();
    }




    ///////////////////////////////////////////////////////////////////////////
    //
    // factory
    //
    ///////////////////////////////////////////////////////////////////////////
    
    public static IData create() {
	// Built without the HIDES vector. Visibility calls on such an instance fail until HIDES is
	// set.
	return new SimpleDocQuery(false);
    }

    public static void main(String args[]) throws Exception {

	SimpleDocQuery q = new SimpleDocQuery();
	
	// Each option reads the next argument. An option given last with no value throws
	// ArrayIndexOutOfBoundsException.
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equals("-sender")) {
		q.setSender(args[++i]);
	    } else if (args[i].equals("-recv")) {
		q.setReceiver(args[++i]);
	    } else if (args[i].equals("-sys")) {
		q.setRoutingStatus(args[++i]);
	    } else if (args[i].equals("-usr")) {
		q.setUserStatus(args[++i]);
	    } else if (args[i].equals("-type")) {
		q.setMessageType(args[++i]);
	    } else if (args[i].equals("-group")) {
		q.setGroupId(args[++i]);
	    } else if (args[i].equals("-conv")) {
		q.setConversationId(args[++i]);
	    } else if (args[i].equals("-hide")) {
		q.setVisible(args[++i], false);
	    } else if (args[i].equals("-show")) {
		q.setVisible(args[++i], true);
	    } else if (args[i].equals("-sort")) {
		q.setSortColumn(args[++i], true);
	    } else if (args[i].equals("-ago")) {
		q.setDaysAgo(Integer.parseInt(args[++i]));
	    } else if (args[i].equals("-time")) {
		q.setTimeInterval(Integer.parseInt(args[++i]));
	    } else if (args[i].equals("-intid")) {
		q.setInternalId(args[++i]);
	    }
	}

	System.out.println(q.toSql());
    }
}
