/*
 * Holds the filters, chosen columns and sort order for an activity-log search in one IData map,
 * and turns them into SQL fragments for the Query superclass. Setters store a value under a fixed
 * key through put, or remove the key when given null or an empty array. The opValue overloads
 * store an IData holding the criteria and an OR flag in place of a plain value. The SHOWS vector
 * of column keys drives getColumns, the ORDER BY built by getSort, and the joins that preSql
 * writes into from_tables and join_clauses. preSql must run before getTableClause and
 * getJoinClauses, which read those two vectors.
 */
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Implements IData by exposing the private data map. Only getCursor and getSharedCursor work; the
 * index, tree and hash cursors throw UnsupportedOperationException.
 */
public class
EventQuery
    extends Query
    implements IData
{
    //
    // IMP DATAMEMBER: static final String[] VISIBLE_COLS
    //  keep matching with idx below
    //

    static final String      SHOWS                  = "Shows";
    /**
     * Key of the String[][] of {column, direction} pairs that getSort reads. The SHOWS key above
     * it holds the Vector of visible column keys, which the constructor installs empty.
     */
    static final String      SORTS                  = "SortBy";
    /**
     * The key used by {@link #setEventType} / {@link #getEventType}.
     */
    public  static final String EVENT_TYPE          = "EntryType";
    /**
     * The key used by {@link #setEventClass} / {@link #getEventClass}.
     */
    public  static final String EVENT_CLASS         = "EntryClass";
    /**
     * The key used by {@link #setBriefMessage} / {@link #getBriefMessage}.
     */
    public  static final String BRIEF_MSG           = "BriefMessage";
    /**
     * The key used by {@link #setFullMessage} / {@link #getFullMessage}.
     */
    public  static final String FULL_MSG            = "FullMessage";
    /**
     * Related document ID key. Only the single-String setter writes it, so getRelatedDocID can
     * cast it to String.
     */
    public  static final String DOC_ID              = "RelatedDocID";
    /**
     * Partner key. Depending on which setter ran last, it holds a String, a String[] or an opValue
     * IData, which is why getRelatedPartnerID returns Object.
     */
    public  static final String PART_ID             = "RelatedPartnerID";
    /**
     * Instance ID key, shared with the conversation-ID accessors. preSql checks its value for a
     * '%' wildcard.
     */
    public  static final String INST_ID             = "RelatedInstanceID";
    /**
     * Step ID key. It is not in VISIBLE_COLS, so the step column is selected only after
     * setStepIdVisible(true). It has no branch in getStandardColSort, so it can never be a sort
     * key.
     */
    public  static final String STEP_ID             = "RelatedStepID";
    /**
     * The key used by {@link #setB2BUser} / {@link #getB2BUser}.
     */
    public  static final String B2B_USER            = "B2BUser";
    /**
     * The key used by {@link #setActivityLogID} / {@link #getActivityLogID}.
     */
    public  static final String ACTIVITYLOG_ID      = "ActivityLogID";
    /**
     * Timestamp column. getNormalizedTimestamps uses it for the range clauses, and getSort uses it
     * for the default ascending order.
     */
    public  static final String EVENT_TIMESTAMP     = "EntryTimestamp";
    /**
     * Alias names that getColumns gives to the Partner corporation and unit names.
     * getStandardColSort sorts by these aliases when the partner column is requested.
     */
    public  static final String PART_CORP           = "PartnerCorp";
    public  static final String PART_UNIT           = "PartnerUnit";
    /**
     * Doc type key. With columns chosen, getColumns selects the doc type's name under this alias,
     * not the ID.
     */
    public  static final String DOCTYPE_ID          = "RelatedDocTypeID";
    public  static final String DOCTYPE_NAME        = "DocTypeName";
    /**
     * The key used by {@link #setRelatedRuleID} / {@link #getRelatedRuleID}.
     */
    public  static final String RULE_ID             = "RelatedProcRuleID";
    public  static final String RULE_NAME           = "RuleName";

    //
    // IMP DATAMEMBER: static final String[] VISIBLE_COLS
    //  keep matching with idx
    //
    public static final int EVENT_TIMESTAMP_IDX  = 0;
    public static final int EVENT_TYPE_IDX       = 1;
    public static final int EVENT_CLASS_IDX      = 2;
    public static final int BRIEF_MSG_IDX        = 3;
    public static final int FULL_MSG_IDX         = 4;
    public static final int DOC_ID_IDX           = 5;
    public static final int PART_ID_IDX          = 6;
    public static final int CONV_ID_IDX          = 7;
    public static final int B2B_USER_ID          = 8;
    public static final int ACTIVITYLOG_ID_IDX   = 9;
    public static final int DOCTYPE_ID_IDX       = 10;
    /**
     * Fallback column list, used while no column has been chosen. getVisibleColumns reports it and
     * getColumns selects it as is. It has twelve entries: it leaves out STEP_ID and the partner
     * name aliases, and RULE_ID sits at position 11, past the last index constant.
     */
    public static final String[] VISIBLE_COLS = new String[] {
        EVENT_TIMESTAMP,
        EVENT_TYPE,
        EVENT_CLASS,
        BRIEF_MSG,
        FULL_MSG,
        DOC_ID,
        PART_ID,
        INST_ID,
        B2B_USER,
        ACTIVITYLOG_ID,
        DOCTYPE_ID,
        RULE_ID
    };


    /**
     * The key used by {@link #setTimeInterval(Timestamp,Timestamp)} / {@link #getTimeInterval}.
     */
    public static final String TIME_SINCE          = "Since";
    /**
     * The key used by {@link #setTimeInterval(Timestamp,Timestamp)} / {@link #getTimeInterval}.
     */
    public static final String TIME_UNTIL          = "Until";
    /**
     * The key used by {@link #setTimeInterval(int)} / {@link #getTimeIntervalType}.
     */
    public static final String TIME_TYPE           = "IntervalType";

    /**
     * Backing map for every criterion, the SHOWS vector and the SORTS array. get, put and remove
     * reach it through ValuesEmulator, and the cursor methods and toString expose it whole.
     */
    IData    data;               //Master set of the data
    /**
     * Written by preSql from the instance ID. It becomes true when that ID contains '%', and false
     * when no instance ID is set.
     */
    boolean likeSearch = false;

    /**
     * Default constructor.
     */
    public EventQuery()
    {
        // Creates the map with a size hint of 6. The empty SHOWS vector put next makes every
        // getVisible call return false until a column is chosen, so getColumns and
        // getVisibleColumns fall back to VISIBLE_COLS.
        data = IDataFactory.create(6);

        // default show all cols
        put(SHOWS, new Vector<>());
    }

    /**
     * @param type
     * An integer value represeting an event type.
     * If -1 is passed in, the value is unset.
     */
    public void setEventType(int type)
    {
        // -1 is the clearing sentinel. Any other int, including 0 and other negatives, is stored
        // as an Integer and replaces any opValue criteria under the same key.
        if (type == -1) {
            remove(EVENT_TYPE);
        } else {
            put(EVENT_TYPE, type);
        }
    }

    /**
     * Method setEventType
     *
     * 
     * @param opValue
     * 
     * @param isORquery
     * 
     */
    public void setEventType(String[][] opValue, boolean isORquery) {
        // A null or zero-length opValue clears the key rather than storing an empty criteria set.
        // Otherwise the stored IData has the keys opValue and isOR. getWhereClauses passes that
        // IData unchanged to the inherited generateClause.
        if (opValue != null && opValue.length > 0) {
            put(EVENT_TYPE, IDataFactory.create(new Object[][] {
                {"opValue", opValue},
                {"isOR",    Boolean.valueOf(isORquery)} }));
        } else
            remove(EVENT_TYPE);
    }


    /**
     * @param cls
     */
    public void setEventClass(String cls)
    {
        // A null class clears the filter. A non-null class passes through put, which
        // NFKC-normalizes Strings before storing them.
        if (cls == null) {
            remove(EVENT_CLASS);
        } else {
            put(EVENT_CLASS, cls);
        }
    }


    /**
     * Method setEventClass
     *
     * 
     * @param opValue
     * 
     * @param isORquery
     * 
     */
    public void setEventClass(String[][] opValue, boolean isORquery) {
        // Same shape as the event-type criteria: an opValue/isOR IData under EVENT_CLASS, or
        // removal when opValue is null or empty. Calling this after the String overload, or the
        // reverse, replaces the earlier value.
        if (opValue != null && opValue.length > 0) {
            put(EVENT_CLASS, IDataFactory.create(new Object[][] {
                {"opValue", opValue},
                {"isOR",    Boolean.valueOf(isORquery)} }));
        } else
            remove(EVENT_CLASS);
    }



    /**
     * Sets the brief-message filter. null clears it, and a new String overwrites any opValue
     * criteria stored under BRIEF_MSG.
     */
    public void setBriefMessage(String msg)
    {
        if (msg == null) {
            remove(BRIEF_MSG);
        } else {
            put(BRIEF_MSG, msg);
        }
    }


    /**
     * Method setBriefMessage
     *
     * 
     * @param opValue
     * 
     * @param isORquery
     * 
     */
    public void setBriefMessage(String[][] opValue, boolean isORquery) {
        // Stores brief-message criteria as an opValue/isOR IData. The Strings inside opValue reach
        // the map as given, because put normalizes only a top-level String value.
        if (opValue != null && opValue.length > 0) {
            put(BRIEF_MSG, IDataFactory.create(new Object[][] {
                {"opValue", opValue},
                {"isOR",    Boolean.valueOf(isORquery)} }));
        } else
            remove(BRIEF_MSG);
    }



    /**
     * Sets the full-message filter. null clears it, and the String is NFKC-normalized by put
     * before it is stored.
     */
    public void setFullMessage(String msg)
    {
        if (msg == null) {
            remove(FULL_MSG);
        } else {
            put(FULL_MSG, msg);
        }
    }


    /**
     * Method setFullMessage
     *
     * 
     * @param opValue
     * 
     * @param isORquery
     * 
     */
    public void setFullMessage(String[][] opValue, boolean isORquery) {
        // Full-message criteria form. A null or zero-length opValue removes FULL_MSG, including
        // any plain String set earlier.
        if (opValue != null && opValue.length > 0) {
            put(FULL_MSG, IDataFactory.create(new Object[][] {
                {"opValue", opValue},
                {"isOR",    Boolean.valueOf(isORquery)} }));
        } else
            remove(FULL_MSG);
    }



    /**
     * Plain String filter on the related document ID. There is no list or opValue form for this
     * key.
     */
    public void setRelatedDocID(String id)
    {
        if (id == null) {
            remove(DOC_ID);
        } else {
            put(DOC_ID, id);
        }
    }


    /**
     * Single partner ID. PART_ID is shared with the array and opValue overloads, so whichever
     * setter runs last determines the value's type.
     */
    public void setRelatedPartnerID(String id)
    {
        if (id == null) {
            remove(PART_ID);
        } else {
            put(PART_ID, id);
        }
    }


   /**
     * Related Partner ID List.
     */
    public void setRelatedPartnerID(String[] ids)
    {
        // A null or zero-length array clears the key, so an empty list never reaches
        // generateClause. A non-empty array is stored without normalizing its elements.
        if (ids == null || ids.length == 0) {
            remove(PART_ID);
        } else {
            put(PART_ID, ids);
        }
    }

    /**
     * Method setRelatedPartnerID
     *
     * 
     * @param opValue
     * 
     * @param isORquery
     * 
     */
    public void setRelatedPartnerID(String[][] opValue, boolean isORquery) {
        // Partner criteria as an opValue/isOR IData. It replaces a String or String[] stored
        // earlier under PART_ID.
        if (opValue != null && opValue.length > 0) {
            put(PART_ID, IDataFactory.create(new Object[][] {
                {"opValue", opValue},
                {"isOR",    Boolean.valueOf(isORquery)} }));
        } else
            remove(PART_ID);
    }


    /**
     * Conversation ID and instance ID are one key. This setter and getRelatedConversationID only
     * delegate.
     */
    public void setRelatedConversationID(String id)
    {
        setRelatedInstanceID(id);
    }

    /**
     * Stores the instance ID. A '%' anywhere in it makes the next preSql call set likeSearch to
     * true.
     */
    public void setRelatedInstanceID(String id)
    {
        if (id == null) {
            remove(INST_ID);
        } else {
            put(INST_ID, id);
        }
    }


    /**
     * Step ID filter. null clears it; otherwise getWhereClauses adds a clause for it.
     */
    public void setRelatedStepID(String id)
    {
        if (id == null) {
            remove(STEP_ID);
        } else {
            put(STEP_ID, id);
        }
    }


    /**
     * Method setB2BUser
     *
     * 
     * @param usr
     * 
     */
    public void setB2BUser(String usr)
    {
        // B2B user filter as a single String. null clears it, and the name is NFKC-normalized by
        // put.
        if (usr == null) {
            remove(B2B_USER);
        } else {
            put(B2B_USER, usr);
        }
    }


    /**
     * Method setB2BUser
     *
     * 
     * @param opValue
     * 
     * @param isORquery
     * 
     */
    public void setB2BUser(String[][] opValue, boolean isORquery) {
        // B2B user criteria form, stored as an opValue/isOR IData under B2B_USER. A null or empty
        // opValue removes the key.
        if (opValue != null && opValue.length > 0) {
            put(B2B_USER, IDataFactory.create(new Object[][] {
                {"opValue", opValue},
                {"isOR",    Boolean.valueOf(isORquery)} }));
        } else
            remove(B2B_USER);
    }



    /**
     * Method setActivityLogID
     *
     * 
     * @param id
     * 
     */
    public void setActivityLogID(String id)
    {
        // Single activity-log ID. It shares ACTIVITYLOG_ID with the array overload below, so the
        // last call wins.
        if (id == null) {
            remove(ACTIVITYLOG_ID);
        } else {
            put(ACTIVITYLOG_ID, id);
        }
    }


   /**
     * Sets the Actitity Log ID list.
     */
    public void setActivityLogID(String[] ids)
    {
        // The <= 0 test matches == 0 here, since array lengths are never negative. Both null and
        // empty clear the key.
        if (ids == null || ids.length <= 0) {
            remove(ACTIVITYLOG_ID);
        } else {
            put(ACTIVITYLOG_ID, ids);
        }
    }


    /**
     * Method setTimeInterval
     *
     * 
     * @param which
     * 
     */
    public void setTimeInterval(int which)
    {
        // Stores the preset code as text, and getTimeIntervalType parses it back. Since/Until
        // entries left by an earlier range call stay in the map, but getTimeInterval reads them
        // only when the type is -1. For example, setTimeInterval(2) makes getTimeInterval return
        // generateTimeInterval(2).
        put(TIME_TYPE, Integer.toString(which));
    }

    /**
     * Method setTimeInterval
     *
     * 
     * @param since
     * 
     * @param until
     * 
     */
    @Override
    public void setTimeInterval(java.sql.Timestamp since,
        java.sql.Timestamp until)
    {
        // Each bound is stored as a UTC string from SQLWrappers. getTimeInterval rebuilds it with
        // Timestamp.valueOf, so the stored text must parse in that format. A null bound removes
        // its key, which leaves that side of the range open.
        if (since != null) {
            put(TIME_SINCE, SQLWrappers.getTimestampAsUTCString(since));
        } else {
            remove(TIME_SINCE);
        }
        if (until != null) {
            put(TIME_UNTIL, SQLWrappers.getTimestampAsUTCString(until));
        } else {
            remove(TIME_UNTIL);
        }
        // -1 marks an explicit range and tells getTimeInterval to read Since/Until instead of a
        // preset. It is written even when both bounds are null; getTimeInterval then returns a
        // two-element array of nulls, and getNormalizedTimestamps adds no clause for it.
        put(TIME_TYPE, Integer.toString(-1));
    }


    /**
     * Related Document Type ID list.
     */
   public void setRelatedDocTypeID(String[] ids)
    {
        // Doc type ID list. A null or empty array clears it; otherwise the array is stored
        // unchanged for generateClause.
        if (ids == null || ids.length == 0) {
            remove(DOCTYPE_ID);
        } else {
            put(DOCTYPE_ID, ids);
        }
    }


    /**
     * Method setRelatedDocTypeID
     *
     * 
     * @param opValue
     * 
     * @param isORquery
     * 
     */
    public void setRelatedDocTypeID(String[][] opValue, boolean isORquery) {
        // Doc type criteria as an opValue/isOR IData. It replaces any String[] stored by the list
        // overload.
        if (opValue != null && opValue.length > 0) {
            put(DOCTYPE_ID, IDataFactory.create(new Object[][] {
                {"opValue", opValue},
                {"isOR",    Boolean.valueOf(isORquery)} }));
        } else
            remove(DOCTYPE_ID);
    }


    /**
     * Related Rule ID list.
     */
    public void setRelatedRuleID(String[] ids)
    {
        // Rule ID list. A null or empty array removes RULE_ID, and with it the rule where clause.
        if (ids == null || ids.length == 0) {
            remove(RULE_ID);
        } else {
            put(RULE_ID, ids);
        }
    }



    /**
     * Method setRelatedRuleID
     *
     * 
     * @param opValue
     * 
     * @param isORquery
     * 
     */
    public void setRelatedRuleID(String[][] opValue, boolean isORquery) {
        // Rule criteria form, under the same RULE_ID key as the list overload above.
        if (opValue != null && opValue.length > 0) {
            put(RULE_ID, IDataFactory.create(new Object[][] {
                {"opValue", opValue},
                {"isOR",    Boolean.valueOf(isORquery)} }));
        } else
            remove(RULE_ID);
    }



    /**
     * Method getEventType
     *
     * 
     * @return returning Object
     */
    public Object getEventType()
    {
        // Returns what was stored: an Integer from the int setter, an opValue/isOR IData, or null
        // when unset.
        return get(EVENT_TYPE);
    }


    /**
     * Method getEventClass
     *
     * 
     * @return returning Object
     */
    public Object getEventClass()
    {
        // Returns a String or an opValue IData, hence Object. It is null when unset.
        return get(EVENT_CLASS);
    }



    /**
     * Method getBriefMessage
     *
     * 
     * @return returning Object
     */
    public Object getBriefMessage()
    {
        // Returns the brief-message String, its opValue IData, or null.
        return get(BRIEF_MSG);
    }



    /**
     * Method getFullMessage
     *
     * 
     * @return returning Object
     */
    public Object getFullMessage()
    {
        // Returns the full-message String, its opValue IData, or null.
        return get(FULL_MSG);
    }


    /**
     * Method getRelatedDocID
     *
     * 
     * @return returning String
     */
    public String getRelatedDocID()
    {
        // Uses getString because DOC_ID is written only as a String, so the cast succeeds.
        return getString(DOC_ID);
    }



    /**
     * Method getRelatedPartnerID
     *
     * 
     * @return returning Object
     */
    public Object getRelatedPartnerID()
    {
        // Returns Object because PART_ID may hold a String, a String[] or an IData, depending on
        // which setter ran last.
        return get(PART_ID);
    }



    /**
     * Method getRelatedConversationID
     *
     * 
     * @return returning String
     */
    public String getRelatedConversationID()
    {
        // Same value as getRelatedInstanceID. There is no separate conversation key.
        return getRelatedInstanceID();
    }


    /**
     * Method getRelatedInstanceID
     *
     * 
     * @return returning String
     */
    public String getRelatedInstanceID()
    {
        // Read by preSql to detect a '%' wildcard. It returns null when no instance ID is set.
        return getString(INST_ID);
    }


    /**
     * Method getRelatedStepID
     *
     * 
     * @return returning String
     */
    public String getRelatedStepID()
    {
        // Step ID, written only as a String, so the getString cast holds.
        return getString(STEP_ID);
    }


    /**
     * Method getB2BUser
     *
     * 
     * @return returning Object
     */
    public Object getB2BUser()
    {
        // Returns the B2B user String, its opValue IData, or null.
        return get(B2B_USER);
    }


    /**
     * Method getActivityLogID
     *
     * 
     * @return returning Object
     */
    public Object getActivityLogID()
    {
        // Returns a String or a String[], depending on which setActivityLogID overload ran last.
        return get(ACTIVITYLOG_ID);
    }


    /**
     * Method getTimeInterval
     *
     * 
     * @return returning Timestamp
     */
    @Override
    public Timestamp[] getTimeInterval()
    {
        // Branches on the stored type. 0 (no type stored) returns null, meaning no time
        // restriction; -1 rebuilds the explicit range from Since/Until; any other code is passed
        // to the inherited generateTimeInterval.
        int type = getTimeIntervalType();
        if (type == 0) {
            return null;
        }
        if (type == -1) {
            // A missing bound stays null in its array slot, and getNormalizedTimestamps skips that
            // side.
            Timestamp[] _int = new Timestamp[2];
            String since = getString(TIME_SINCE);
            String until = getString(TIME_UNTIL);
            // Timestamp.valueOf throws IllegalArgumentException if the stored text does not fit
            // its timestamp format.
            _int[0] = since == null ? null : Timestamp.valueOf(since);
            _int[1] = until == null ? null : Timestamp.valueOf(until);
            return _int;
        } else {
            return generateTimeInterval(type);
        }
    }


    /**
     * Method getTimeIntervalType
     *
     * 
     * @return returning int
     */
    public int getTimeIntervalType()
    {
        // No stored type means 0. A non-numeric stored value would make Integer.parseInt throw
        // NumberFormatException.
        String s = getString(TIME_TYPE);
        return s == null ? 0 : Integer.parseInt(s);
    }



    /**
     * Related Doc Type ID.
     */
   public Object getRelatedDocTypeID()
    {
        // Returns a String[] from the list setter, an opValue IData, or null.
        return get(DOCTYPE_ID);
    }



    /**
     * Related Rule ID.
     */
   public Object getRelatedRuleID()
    {
        // Returns a String[], an opValue IData, or null when no rule filter is set.
        return get(RULE_ID);
    }


//now the visible and sort columns
//indicates desired results for the query

    /**
     * Method setTimestampVisible
     *
     * 
     * @param b
     * 
     */
    public void setTimestampVisible  (boolean b) { setVisible(EVENT_TIMESTAMP, b); }
    /**
     * Method setEventTypeVisible
     *
     * 
     * @param b
     * 
     */
    public void setEventTypeVisible  (boolean b) { setVisible(EVENT_TYPE,      b); }
    /**
     * Method setEventClassVisible
     *
     * 
     * @param b
     * 
     */
    public void setEventClassVisible (boolean b) { setVisible(EVENT_CLASS,     b); }
    /**
     * Method setBriefMsgVisible
     *
     * 
     * @param b
     * 
     */
    public void setBriefMsgVisible   (boolean b) { setVisible(BRIEF_MSG,       b); }
    /**
     * Method setFullMsgVisible
     *
     * 
     * @param b
     * 
     */
    public void setFullMsgVisible    (boolean b) { setVisible(FULL_MSG,        b); }
    /**
     * Method setDocIdVisible
     *
     * 
     * @param b
     * 
     */
    public void setDocIdVisible      (boolean b) { setVisible(DOC_ID,          b); }
    /**
     * Method setPartIdVisible
     *
     * 
     * @param b
     * 
     */
    public void setPartIdVisible     (boolean b) { setVisible(PART_ID,         b); }
    /**
     * Method setInstIdVisible
     *
     * 
     * @param b
     * 
     */
    public void setInstIdVisible     (boolean b) { setVisible(INST_ID,         b); }
    /**
     * Method setStepIdVisible
     *
     * 
     * @param b
     * 
     */
    public void setStepIdVisible     (boolean b) { setVisible(STEP_ID,         b); }
    /**
     * Method setB2BUserVisible
     *
     * 
     * @param b
     * 
     */
    public void setB2BUserVisible    (boolean b) { setVisible(B2B_USER,        b); }
    /**
     * Method setActivityLogIdVisible
     *
     * 
     * @param b
     * 
     */
    public void setActivityLogIdVisible(boolean b) { setVisible(ACTIVITYLOG_ID,  b); }
    /**
     * Method setDocTypeIdVisible
     *
     * 
     * @param b
     * 
     */
    public void setDocTypeIdVisible(boolean b) { setVisible(DOCTYPE_ID,  b); }
    /**
     * Method setRuleIdVisible
     *
     * 
     * @param b
     * 
     */
    public void setRuleIdVisible(boolean b) { setVisible(RULE_ID,  b); }



    /**
     * Method isTimestampVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isTimestampVisible()   { return getVisible(EVENT_TIMESTAMP); }
    /**
     * Method isEventTypeVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isEventTypeVisible()   { return getVisible(EVENT_TYPE);      }
    /**
     * Method isEventClassVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isEventClassVisible()  { return getVisible(EVENT_CLASS);     }
    /**
     * Method isBriefMsgVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isBriefMsgVisible()    { return getVisible(BRIEF_MSG);       }
    /**
     * Method isFullMsgVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isFullMsgVisible()     { return getVisible(FULL_MSG);        }
    /**
     * Method isDocIdVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isDocIdVisible()       { return getVisible(DOC_ID);          }
    /**
     * Method isPartIdVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isPartIdVisible()      { return getVisible(PART_ID);         }
    /**
     * Method isInstIdVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isInstIdVisible()      { return getVisible(INST_ID);         }
    /**
     * Method isStepIdVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isStepIdVisible()      { return getVisible(STEP_ID);         }
    /**
     * Method isB2BUserVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isB2BUserVisible()     { return getVisible(B2B_USER);        }
    /**
     * Method isActivityLogIdVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isActivityLogIdVisible() { return getVisible(ACTIVITYLOG_ID); }
    /**
     * Method isDocTypeIdVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isDocTypeIdVisible() { return getVisible(DOCTYPE_ID); }
    /**
     * Method isRuleIdVisible
     *
     * 
     * @return returning boolean
     */
    public boolean isRuleIdVisible() { return getVisible(RULE_ID); }



    /**
     * Method setVisible
     *
     * 
     * @param which
     * 
     * @param show
     * 
     */
    void setVisible(String which, boolean show)
    {
        // Assumes SHOWS is present, which the constructor guarantees; it is never removed in this
        // class.
        Vector<String> shows = (Vector<String>)get(SHOWS);
        int idx     = shows.indexOf(which);

        // The indexOf test keeps SHOWS free of duplicates. A key is added only when absent and
        // removed only when present, so repeating a call with the same flag changes nothing.
        if (idx < 0) {          //if not previously set
            if (show) {         //if wanted to add it
                shows.addElement(which);        //add it
            }
        } else {                //previously set it
            if (!show) {        //if not wanted to add it
                shows.removeElement(which);     //remove it from shows
            }
        }
    }


    /**
     * Method getVisible
     *
     * 
     * @param which
     * 
     * @return returning boolean
     */
    boolean getVisible(String which)
    {
        // A column is visible exactly when its key is in SHOWS. With the empty vector from the
        // constructor, every column reports false.
        Vector shows = (Vector<String>)get(SHOWS);

        return shows.contains(which);
    }


    /**
     * Method getVisibleColumns
     *
     * 
     * @return returning String[]
     */
    public String[] getVisibleColumns()
    {
        // Returns result column names in the same order that getColumns selects its expressions,
        // so position i in this array names the value at position i in the select list.
        Vector<String> v = new Vector<>();

        Vector<String> shows;

        // Once any column is chosen, ActivityLogID always comes first even if it was not chosen
        // itself. The chosen columns follow in this fixed order, whatever order they were made
        // visible in.
        if (
            (shows = (Vector<String>)get(SHOWS)) != null 
            && shows.size() > 0
        ) {
            //always need to be in this list
            v.addElement(ACTIVITYLOG_ID);

            //check each one that is set to be visible () 
            //and put it in the list (visible into)
            if (isTimestampVisible()) v.addElement(EVENT_TIMESTAMP);
            if (isEventTypeVisible()) v.addElement(EVENT_TYPE);
            if (isEventClassVisible()) v.addElement(EVENT_CLASS);
            if (isBriefMsgVisible()) v.addElement(BRIEF_MSG);
            if (isFullMsgVisible()) v.addElement(FULL_MSG);
            if (isDocIdVisible()) v.addElement(DOC_ID);
            if (isInstIdVisible()) v.addElement(INST_ID);
            if (isStepIdVisible()) v.addElement(STEP_ID);
            if (isB2BUserVisible()) v.addElement(B2B_USER);
            // A visible partner ID expands into three names, matching the ID plus the PartnerCorp
            // and PartnerUnit aliases that getColumns reads from the Partner join. With only the
            // partner visible, the result is {ActivityLogID, RelatedPartnerID, PartnerCorp,
            // PartnerUnit}.
            if (isPartIdVisible()) {
                //special case, need to convert id into name
                v.addElement(PART_ID);
                v.addElement(PART_CORP);
                v.addElement(PART_UNIT);
            }
            if (isDocTypeIdVisible()) v.addElement(DOCTYPE_ID);
            if (isRuleIdVisible()) v.addElement(RULE_ID);
        } else {
            // With no column chosen, the names are VISIBLE_COLS in order. There are no partner
            // name aliases and no step ID.
            for (int i = 0; i < VISIBLE_COLS.length; i++) {
                v.addElement(VISIBLE_COLS[i]);
            }
        }

        //convert cols to array format
        String[] cols = new String[v.size()];
        // copyInto fills the pre-sized array, so the returned array has exactly v.size() entries.
        v.copyInto(cols);

        //return the list of columns and their order
        return cols;
    }


    /**
     * Sets multiple column sorting based on the order of the column array.
     *
     * @param columnOrder Array of String pairs.. la: {{colname, 'ASC'}, ...}.
     *             NULL or empty falls back to the default order.
     */
    @Override
    public void setSortColumns(String[][] columnOrder)
    {
        // Whichever branch runs, getSort treats a missing, null or zero-length value as the
        // default ORDER BY EntryTimestamp ASC.
        if (columnOrder == null || columnOrder.length == 0) {
            remove(SORTS);
        }
        put(SORTS, columnOrder);
    }


    /**
     * Method getSortColumns
     *
     * 
     * @return returning String[][]
     */
    public String[][] getSortColumns()
    {
        // Column names and directions are not checked here. getStandardColSort filters them when
        // getSort builds the ORDER BY.
        String[][] sort = (String[][]) get(SORTS);

        return sort;
    }


    /**
     * Method clearSortColumns
     *
     * 
     */
    public void clearSortColumns()
    {
        // Removing SORTS makes getSort fall back to EntryTimestamp ascending.
        remove(SORTS);
    }

    /**
     * FROM entries built fresh by each preSql call and joined by getTableClause. The field is null
     * until preSql has run, so getTableClause would throw a NullPointerException before then.
     */
    protected Vector<String> from_tables = null;
    /**
     * Join conditions in the (+) outer-join form, filled only on the DBTYPE_ORA paths. On the {oj}
     * paths the joins sit inside the single FROM entry, and this vector stays empty.
     */
    protected Vector<String> join_clauses = null;

    /**
     * Method toDeletingSql
     *
     * 
     * @return returning String
     */
    public String toDeletingSql ()
    {
        // Builds a DELETE on ActivityLog, or on ARCHIVE_ActivityLog when
        // Config.isMWSArchiveQuery() is true. The WHERE part comes only from getWhereClauses: no
        // time-range, join or role-based conditions are added, and preSql is not called.
        StringBuffer sql = null;
        if (!Config.isMWSArchiveQuery()) {
            sql = new StringBuffer(
                "DELETE FROM ActivityLog"
            );
        } else {
            sql = new StringBuffer(
                "DELETE FROM ARCHIVE_ActivityLog"
            );
        }
        // With no criteria set, no WHERE is appended and the statement covers every row of the
        // chosen table.
        Vector wheres = getWhereClauses();

        if (wheres != null && wheres.size() > 0) {
            sql.append("\nWHERE\n");
            // Clauses are joined with AND, one tab-indented line each. For two clauses A and B the
            // text is "WHERE", then "\tA AND ", then "\tB".
            for (int i = 0; i < wheres.size(); i++) {
                sql.append("\t").append(wheres.elementAt(i));
                if (i < wheres.size() - 1) {
                    sql.append(" AND ");
                }
                sql.append('\n');
            }
        }

        return sql.toString();
    }



    /**
     * Method preSql
     *
     * 
     */
    @Override
    public void preSql()
    {
        //build the from tables and join clauses
        //(DBTYPE 1 uses the (+) outer-join syntax, others the {oj} escape)
        from_tables = new Vector<>();
        // Both vectors are replaced on every call, so calling preSql again after visibility
        // changes discards the earlier joins.
        join_clauses = new Vector<>();
        // The outer test decides whether ProcessingRule pr is joined. Inside it, the partner and
        // doc-type flags pick one of four shapes, and each shape then splits on database type and
        // on whether BizDoc d is needed: it is needed under Config.isMWS() when
        // RoleBasedAccess.isPrivilagedUser() is false.
        if(isRuleIdVisible()) {
            // Rule plus partner, no doc type: ActivityLog e is joined to Partner p and
            // ProcessingRule pr.
            if (isPartIdVisible() && !isDocTypeIdVisible()) {
                // DBTYPE_ORA form: the tables are listed separately and each outer-join condition
                // goes into join_clauses with (+) on the optional side.
                if (Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                    if(Config.isMWSArchiveQuery()){
                        from_tables.addElement("ARCHIVE_ActivityLog e");
                    }else{
                    from_tables.addElement("ActivityLog e");
                    }
                    from_tables.addElement("Partner p");
                    join_clauses.addElement("e.RelatedPartnerID = p.PartnerID(+)");
                    from_tables.addElement("ProcessingRule pr");
                    join_clauses.addElement("e.RelatedProcRuleID = pr.RuleID (+)");
                    // BizDoc d is added only for non-privileged users under Config.isMWS().
                    // getDLSWhereClause's document checks refer to d.SenderID, d.ReceiverID and
                    // d.DocTypeID, and getDLSFromTables names the same d alias.
                    if(Config.isMWS() && !RoleBasedAccess.isPrivilagedUser() ) {
                        if(Config.isMWSArchiveQuery()){
                            from_tables.addElement("ARCHIVE_BizDoc d");
                        }else{
                            from_tables.addElement("BizDoc d");
                        }
                        join_clauses.addElement("e.RelatedDocID = d.DOCID (+)");
                    }
                } else {
                    // Non-DBTYPE_ORA form: one {oj ...} entry holds every LEFT OUTER JOIN, so
                    // join_clauses stays empty and getTableClause emits a single item.
                    if (Config.isMWS() && !RoleBasedAccess.isPrivilagedUser()) {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement(
                                  "{oj ARCHIVE_ActivityLog e \n"
                                + "\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN ARCHIVE_BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)\n"
                                + "\tLEFT OUTER JOIN ProcessingRule pr ON "
                                + "(e.RelatedProcRuleID = pr.RuleID)}"
                            );
                        } else {
                            from_tables.addElement(
                                  "{oj ActivityLog e \n"
                                + "\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)\n"
                                + "\tLEFT OUTER JOIN ProcessingRule pr ON "
                                + "(e.RelatedProcRuleID = pr.RuleID)}"
                            );
                        }
                    } else {
                        // Privileged users, or Config.isMWS() false: no BizDoc join, only Partner
                        // and ProcessingRule, from the archive or live activity log.
                        if(Config.isMWSArchiveQuery()){
                            from_tables.addElement("{oj ARCHIVE_ActivityLog e LEFT OUTER JOIN Partner p ON (e.RelatedPartnerID = p.PartnerID) LEFT OUTER JOIN ProcessingRule pr ON (e.RelatedProcRuleID = pr.RuleID)}");
                        }else{
                            from_tables.addElement("{oj ActivityLog e LEFT OUTER JOIN Partner p ON (e.RelatedPartnerID = p.PartnerID) LEFT OUTER JOIN ProcessingRule pr ON (e.RelatedProcRuleID = pr.RuleID)}");
                        }
                    }
                }
            } else if (!isPartIdVisible() && isDocTypeIdVisible()) {
                if (Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                    if(Config.isMWSArchiveQuery()){
                        from_tables.addElement("ARCHIVE_ActivityLog e");
                    }else{
                        from_tables.addElement("ActivityLog e");
                    }
                    from_tables.addElement("BizDocTypeDef bd");
                    join_clauses.addElement("e.RelatedDocTypeID = bd.TypeID(+)");
                    from_tables.addElement("ProcessingRule pr");
                    join_clauses.addElement("e.RelatedProcRuleID = pr.RuleID(+)");
                    if(Config.isMWS() && !RoleBasedAccess.isPrivilagedUser() ) {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement("ARCHIVE_BizDoc d");
                        } else {
                            from_tables.addElement("BizDoc d");
                        }
                        join_clauses.addElement("e.RelatedDocID = d.DOCID (+)");
                    }
                } else {
                    // Non-privileged case: the doc-type, BizDoc and rule joins are nested in one
                    // {oj} escape, with the archive tables when Config.isMWSArchiveQuery() is
                    // true.
                    if (Config.isMWS() && !RoleBasedAccess.isPrivilagedUser()) {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement(
                                "{oj ARCHIVE_ActivityLog e \n"
                                + "\tLEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TypeID)\n"
                                + "\tLEFT OUTER JOIN ARCHIVE_BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)\n"
                                + "\tLEFT OUTER JOIN ProcessingRule pr ON "
                                + "(e.RelatedProcRuleID = pr.RuleID)}"
                            );
                        } else {
                            from_tables.addElement(
                                "{oj ActivityLog e \n"
                                + "\tLEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TypeID)\n"
                                + "\tLEFT OUTER JOIN BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)\n"
                                + "\tLEFT OUTER JOIN ProcessingRule pr ON "
                                + "(e.RelatedProcRuleID = pr.RuleID)}"
                            );
                        }
                    } else {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement(
                                "{oj ARCHIVE_ActivityLog e "
                                + "LEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TypeID) "
                                + "LEFT OUTER JOIN ProcessingRule pr ON "
                                + "(e.RelatedProcRuleID = pr.RuleID)}"
                            );
                        } else {
                            from_tables.addElement(
                                "{oj ActivityLog e LEFT OUTER JOIN "
                                + "BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TypeID) "
                                + "LEFT OUTER JOIN ProcessingRule pr ON "
                                + "(e.RelatedProcRuleID = pr.RuleID)}"
                            );
                        }
                    }
                }
            } else if (isPartIdVisible() && isDocTypeIdVisible()) {
                if (Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                    if(Config.isMWSArchiveQuery()){
                        from_tables.addElement("ARCHIVE_ActivityLog e");
                    }else{
                    from_tables.addElement("ActivityLog e");
                    }
                    from_tables.addElement("Partner p");
                    from_tables.addElement("BizDocTypeDef bd");
                    from_tables.addElement("ProcessingRule pr");
                    join_clauses.addElement("e.RelatedPartnerID = p.PartnerID(+)");
                    join_clauses.addElement("e.RelatedDocTypeID = bd.TYPEID(+)");
                    join_clauses.addElement("e.RelatedProcRuleID = pr.RuleID(+)");
                    // The BizDoc join is added after the three column joins and follows the same
                    // non-privileged rule as in the other shapes.
                    if(Config.isMWS() && !RoleBasedAccess.isPrivilagedUser() ) {
                        if(Config.isMWSArchiveQuery()){
                            from_tables.addElement("ARCHIVE_BizDoc d");
                        }else{
                            from_tables.addElement("BizDoc d");
                        }
                        join_clauses.addElement("e.RelatedDocID = d.DOCID (+)");
                    }
                } else {
                    // Here BizDoc d is joined in the {oj} entry too; the live and archive variants
                    // list the joins in different orders.
                    if (Config.isMWS() && !RoleBasedAccess.isPrivilagedUser()) {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement(
                                "{oj ARCHIVE_ActivityLog e \n"
                                + "\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TypeID)\n"
                                + "\tLEFT OUTER JOIN ProcessingRule pr ON "
                                + "(e.RelatedProcRuleID = pr.RuleID)\n"
                                + "\tLEFT OUTER JOIN ARCHIVE_BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)}"
                            );
                        } else {
                            from_tables.addElement(
                                "{oj ActivityLog e \n"
                                + "\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)\n"
                                + "\tLEFT OUTER JOIN ProcessingRule pr ON "
                                + "(e.RelatedProcRuleID = pr.RuleID)\n"
                                + "\tLEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TypeID)}"
                            );
                        }
                    } else {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement(
                                "{oj ARCHIVE_ActivityLog e \n"
                                + "\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN ProcessingRule pr ON "
                                + "(e.RelatedProcRuleID = pr.RuleID)\n"
                                + "\tLEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TypeID)}"
                            );
                        } else {
                            from_tables.addElement(
                                "{oj ActivityLog e \n"
                                + "\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN ProcessingRule pr ON "
                                + "(e.RelatedProcRuleID = pr.RuleID)\n"
                                + "\tLEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TypeID)}"
                            );
                        }
                    }
                }
            } else if (Config.isMWS() && !RoleBasedAccess.isPrivilagedUser()) {
                if (Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                    if (Config.isMWSArchiveQuery()) {
                        from_tables.addElement("ARCHIVE_ActivityLog e");
                        from_tables.addElement("ARCHIVE_BizDoc d");
                    } else {
                        from_tables.addElement("ActivityLog e");
                        from_tables.addElement("BizDoc d");
                    }
                    from_tables.addElement("ProcessingRule pr");
                    join_clauses.addElement("e.RelatedDocID = d.DocID (+)");
                    join_clauses.addElement("e.RelatedProcRuleID = pr.RuleID (+)");
                } else {
                    if (Config.isMWSArchiveQuery()) {
                        from_tables.addElement(
                            "{oj ARCHIVE_ActivityLog e "
                            + "LEFT OUTER JOIN ARCHIVE_BizDoc d ON "
                            + "(e.RelatedDocID = d.DocID) "
                            + "LEFT OUTER JOIN ProcessingRule pr ON "
                            + "(e.RelatedProcRuleID = pr.RuleID)}"
                        );
                    } else {
                        from_tables.addElement(
                            "{oj ActivityLog e "
                            + "LEFT OUTER JOIN BizDoc d ON "
                            + "(e.RelatedDocID = d.DocID) "
                            + "LEFT OUTER JOIN ProcessingRule pr ON "
                            + "(e.RelatedProcRuleID = pr.RuleID)}"
                        );
                    }
                }
            } else {
                // Rule visible with no partner, doc type or BizDoc join: the archive or live
                // activity log plus ProcessingRule pr.
                if(Config.isMWSArchiveQuery()){
                    from_tables.addElement("ARCHIVE_ActivityLog e");
                }else{
                    from_tables.addElement("ActivityLog e");
                }
                from_tables.addElement("ProcessingRule pr");
                join_clauses.addElement("e.RelatedProcRuleID = pr.RuleID (+)");
            }
        } else {
            // Rule not visible: the same four shapes, without ProcessingRule pr.
            if (isPartIdVisible() && !isDocTypeIdVisible()) {
                if (Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                    if(Config.isMWSArchiveQuery()){
                        from_tables.addElement("ARCHIVE_ActivityLog e");
                    }else{
                    from_tables.addElement("ActivityLog e");
                    }
                    from_tables.addElement("Partner p");
                    join_clauses.addElement("e.RelatedPartnerID = p.PartnerID(+)");
                    if(Config.isMWS() && !RoleBasedAccess.isPrivilagedUser() ) {
                        if(Config.isMWSArchiveQuery()){
                            from_tables.addElement("ARCHIVE_BizDoc d");
                        }else{
                            from_tables.addElement("BizDoc d");
                        }
                        join_clauses.addElement("e.RelatedDocID = d.DOCID (+)");
                    }
                } else {
                    // Non-DBTYPE_ORA with the partner visible: Partner p, plus BizDoc d for
                    // non-privileged users, inside one {oj} escape.
                    if (Config.isMWS() && !RoleBasedAccess.isPrivilagedUser()) {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement(
                                "{oj ARCHIVE_ActivityLog e \n"
                                + "\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN ARCHIVE_BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)}"
                            );
                        } else {
                            from_tables.addElement(
                                "{oj ActivityLog e \n"
                                + "\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)}"
                            );
                        }
                    } else {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement(
                                  "{oj ARCHIVE_ActivityLog e "
                                + "LEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)}"
                            );
                        } else {
                            from_tables.addElement(
                                "{oj ActivityLog e LEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)}"
                            );
                        }
                    }
                }
            } else if (!isPartIdVisible() && isDocTypeIdVisible()) {
                // Doc type visible without partner: BizDocTypeDef bd is joined, plus d when the
                // role check needs it.
                if (Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                    if (Config.isMWSArchiveQuery()) {
                        from_tables.addElement("ARCHIVE_ActivityLog e");
                    } else {
                        from_tables.addElement("ActivityLog e");
                    }
                    from_tables.addElement("BizDocTypeDef bd");
                    join_clauses.addElement("e.RelatedDocTypeID = bd.TYPEID(+)");
                    if(Config.isMWS() && !RoleBasedAccess.isPrivilagedUser() ) {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement("ARCHIVE_BizDoc d");
                        } else {
                            from_tables.addElement("BizDoc d");
                        }
                        join_clauses.addElement("e.RelatedDocID = d.DOCID (+)");
                    }
                } else {
                    if (Config.isMWS() && !RoleBasedAccess.isPrivilagedUser()) {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement(
                                "{oj ARCHIVE_ActivityLog e \n"
                                + "\tLEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TYPEID)\n"
                                + "\tLEFT OUTER JOIN ARCHIVE_BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)}"
                            );
                        } else {
                            from_tables.addElement("{oj ActivityLog e "
                                + "\n\tLEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TYPEID)\n"
                                + "\tLEFT OUTER JOIN BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)}"
                            );
                        }
                    } else {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement("{oj ARCHIVE_ActivityLog e "
                                + "LEFT OUTER JOIN BizDocTypeDef "
                                + "bd ON (e.RelatedDocTypeID = bd.TYPEID)}"
                            );
                        } else {
                            from_tables.addElement(
                                "{oj ActivityLog e LEFT OUTER JOIN "
                                + "BizDocTypeDef bd ON (e.RelatedDocTypeID = "
                                + "bd.TYPEID)}"
                            );
                        }
                    }
                }
            } else if (isPartIdVisible() && isDocTypeIdVisible()) {
                // Partner and doc type visible without rule: p and bd are joined, and d is added
                // under the same non-privileged condition.
                if (Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                    if(Config.isMWSArchiveQuery()){
                        from_tables.addElement("ARCHIVE_ActivityLog e");
                    } else {
                    from_tables.addElement("ActivityLog e");
                    }
                    from_tables.addElement("Partner p");
                    from_tables.addElement("BizDocTypeDef bd");
                    join_clauses.addElement("e.RelatedPartnerID = p.PartnerID(+)");
                    join_clauses.addElement("e.RelatedDocTypeID = bd.TYPEID(+)");
                    if(Config.isMWS() && !RoleBasedAccess.isPrivilagedUser() ) {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement("ARCHIVE_BizDoc d");
                        } else {
                            from_tables.addElement("BizDoc d");
                        }
                        join_clauses.addElement("e.RelatedDocID = d.DOCID (+)");
                    }
                } else {
                    if (Config.isMWS() && !RoleBasedAccess.isPrivilagedUser()) {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement("{oj ARCHIVE_ActivityLog e "
                                + "\n\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TYPEID)\n"
                                + "\tLEFT OUTER JOIN ARCHIVE_BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)}"
                            );
                        } else {
                            from_tables.addElement("{oj ActivityLog e \n"
                                + "\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)\n"
                                + "\tLEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TYPEID)}"
                            );
                        }
                    } else {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement("{oj ARCHIVE_ActivityLog e "
                                + "\n\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN BizDocTypeDef bd ON"
                                + " (e.RelatedDocTypeID = bd.TYPEID)}"
                            );
                        } else {
                            from_tables.addElement("{oj ActivityLog e"
                                + " \n\tLEFT OUTER JOIN Partner p ON "
                                + "(e.RelatedPartnerID = p.PartnerID)\n"
                                + "\tLEFT OUTER JOIN BizDocTypeDef bd ON "
                                + "(e.RelatedDocTypeID = bd.TYPEID)}"
                            );
                        }
                    }
                }
            } else {
                // No partner, doc type or rule column: the base table alone, plus BizDoc d only
                // when the role-based document check needs it.
                if (Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                    if(Config.isMWS() && !RoleBasedAccess.isPrivilagedUser()  ) {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement("ARCHIVE_ActivityLog e");
                            from_tables.addElement("ARCHIVE_BizDoc d");
                        } else {
                            from_tables.addElement("ActivityLog e");
                            from_tables.addElement("BizDoc d");
                        }
                        join_clauses.addElement("e.RelatedDocID = d.DOCID (+)");
                    } else {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement("ARCHIVE_ActivityLog e");
                        } else {
                            from_tables.addElement("ActivityLog e");
                        }
                    }
                } else {
                    // In the {oj} form, the BizDoc join needs an escape even as the only join;
                    // without it the entry is the bare table with alias e.
                    if(Config.isMWS() && !RoleBasedAccess.isPrivilagedUser()) {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement("{oj ARCHIVE_ActivityLog e "
                                + "LEFT OUTER JOIN ARCHIVE_BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)}"
                            );
                        } else {
                            from_tables.addElement("{oj ActivityLog e "
                                + "LEFT OUTER JOIN BizDoc d ON "
                                + "(e.RelatedDocID = d.DocID)}"
                            );
                        }
                    } else {
                        if (Config.isMWSArchiveQuery()) {
                            from_tables.addElement("ARCHIVE_ActivityLog e");
                        } else {
                            from_tables.addElement("ActivityLog e");
                        }
                    }
                }
            }
        }
        // Detect a '%' wildcard in the instance ID.
        String uid = getRelatedInstanceID();

        // With no instance ID, likeSearch becomes false and preSql ends. The FROM and join vectors
        // are already built, so returning early skips only the wildcard check.
        if (uid == null) {
            likeSearch = false;
            return;
        }

        // A '%' anywhere in the ID sets likeSearch, for example "abc%" or "%".
        if (uid.indexOf("%") != -1) {
            likeSearch = true;
        }

    }


    /**
     * Method getColumns
     *
     * 
     * @return returning Vector
     */
    @Override
    protected Vector<String> getColumns()
    {
        // Builds the select list in the same order that getVisibleColumns reports names. The
        // partner, doc-type and rule expressions read from p, bd and pr, which preSql joins under
        // the same visibility flags, so the select list and the joins stay in step.
        Vector<String> v = new Vector<>();
        Vector<String> shows = (Vector<String>)get(SHOWS);
        // Once any column is chosen, ActivityLogID is always selected first, whether or not it was
        // chosen.
        if (shows != null && shows.size() > 0) {
            //check each one that is set to be visible (TRUE) and 
            //put it in the list (visible into)
            v.addElement("ActivityLogID");
            if (isTimestampVisible()) {
                v.addElement("EntryTimestamp");
            }
            if (isEventTypeVisible()) v.addElement("EntryType");
            if (isEventClassVisible()) v.addElement("EntryClass");
            if (isBriefMsgVisible()) v.addElement("BriefMessage");
            if (isFullMsgVisible()) v.addElement("FullMessage");
            if (isDocIdVisible()) v.addElement("RelatedDocID");
            if (isInstIdVisible()) v.addElement("RelatedInstanceID");
            if (isStepIdVisible()) v.addElement("RelatedStepID");
            if (isB2BUserVisible()) v.addElement("B2BUser");
            if (isPartIdVisible()) {
                //special case, need to convert id into name
                v.addElement("RelatedPartnerID");
                // The corporation and unit names come from the Partner join under the PartnerCorp
                // and PartnerUnit aliases. getStandardColSort sorts by these aliases when the
                // partner column is requested.
                v.addElement("p.CorporationName AS PartnerCorp");
                v.addElement("p.OrgUnitName AS PartnerUnit");
            }
            // Returns the doc type's name, not its ID, under the RelatedDocTypeID alias, so a sort
            // on DOCTYPE_ID orders rows by name.
            if (isDocTypeIdVisible()) v.addElement("bd.TypeName AS RelatedDocTypeID");
            // Returns the rule name under the RelatedProcRuleID alias, read from the
            // ProcessingRule pr join.
            if (isRuleIdVisible()) v.addElement("pr.RuleName AS RelatedProcRuleID");
        } else {
            // With no column chosen, the select list is VISIBLE_COLS as is, unqualified, so the
            // doc type and rule columns come back as the raw IDs stored in the activity log.
            for (int i = 0; i < EventQuery.VISIBLE_COLS.length; i++) {
                v.addElement(EventQuery.VISIBLE_COLS[i]);
            }
        }
        return v;
    }


    /**
     * Method getTableClause
     *
     * 
     * @return returning String
     */
    @Override
    protected String getTableClause()
    {
        // Comma-separates the entries, each on a tab-indented line. The DBTYPE_ORA partner case
        // gives "\tActivityLog e,\n\tPartner p". The {oj} paths have one entry and no comma.
        StringBuilder sb = new StringBuilder("\t");
        for (int i = 0; i < from_tables.size(); i++) {
            sb.append(from_tables.elementAt(i));
            if (i < from_tables.size() - 1) {
                sb.append(",\n\t");
            }
        }
        return sb.toString();
    }

    @Override
    protected Vector getJoinClauses() {
        // Returns the vector built by preSql: null before the first preSql call, and empty on the
        // {oj} paths.
        return join_clauses;
    }


    /**
     * Method getWhereClauses
     *
     * 
     * @return returning Vector
     */
    @Override
    protected Vector<String> getWhereClauses()
    {
        // Adds one clause for each criterion key that holds a value, each built by the inherited
        // generateClause with false as its third argument. Keys are visited in a fixed order, so
        // the clause order does not depend on setter order. Time bounds and role-based conditions
        // come from getNormalizedTimestamps and getDLSWhereClause instead.
        Vector<String> clauses = new Vector<>();
        if (get(EVENT_TYPE) != null) {
            clauses.addElement(
                generateClause(EVENT_TYPE, get(EVENT_TYPE), false)
            );
        }
        if (get(EVENT_CLASS) != null) {
            clauses.addElement(
                generateClause(EVENT_CLASS, get(EVENT_CLASS), false)
            );
        }
        if (get(BRIEF_MSG) != null) {
            clauses.addElement(
                generateClause(BRIEF_MSG, get(BRIEF_MSG), false)
            );
        }
        if (get(FULL_MSG) != null) {
            clauses.addElement(
                generateClause(FULL_MSG, get(FULL_MSG), false)
            );
        }
        if (get(DOC_ID) != null) {
            clauses.addElement(generateClause(DOC_ID, get(DOC_ID), false));
        }
        // PART_ID may be a String, a String[] or an opValue IData; generateClause receives
        // whichever type is stored.
        if (get(PART_ID) != null) {
            clauses.addElement(generateClause(PART_ID, get(PART_ID), false));
        }
        // The instance ID goes to generateClause as stored, '%' included; preSql records the
        // wildcard separately in likeSearch.
        if (get(INST_ID) != null) {
            clauses.addElement(
                generateClause(INST_ID, get(INST_ID), false)
            );
        }
        if (get(STEP_ID) != null) {
            clauses.addElement(
                generateClause(STEP_ID, get(STEP_ID), false)
            );
        }
        if (get(B2B_USER) != null) {
            clauses.addElement(
                generateClause(B2B_USER, get(B2B_USER), false)
            );
        }
        // ACTIVITYLOG_ID may be a single String or a String[] from the list setter.
        if (get(ACTIVITYLOG_ID) !=  null) {
            clauses.addElement(
                generateClause(ACTIVITYLOG_ID, get(ACTIVITYLOG_ID), false)
            );
        }
        if (get(DOCTYPE_ID) != null) {
            clauses.addElement(
                generateClause(DOCTYPE_ID, get(DOCTYPE_ID), false)
            );
        }
        if (get(RULE_ID) != null) {
            clauses.addElement(
                generateClause(RULE_ID, get(RULE_ID), false)
            );
        }

        return clauses;
    }


    /**
     * Method getNormalizedTimestamps
     *
     * 
     * @param time
     * 
     * @return returning Vector
     */
    @Override
    protected Vector<String> getNormalizedTimestamps(Timestamp[] time)
    {
        // Turns the [since, until] pair into EntryTimestamp range clauses in the JDBC {ts '...'}
        // escape. A null array adds nothing, and a null side adds no clause, so a half-open range
        // gives a single clause.
        Vector<String> clauses = new Vector<>();
        String         t1 = "", t2 = "";

        if (time != null) {
            // The interval type is read again here, so the formatting follows the current type
            // even if the array came from elsewhere.
            int type = getTimeIntervalType();
            // Types 1 and 2 format both bounds in UTC unless tn.db.TNLocalDateFormat is "true", in
            // which case the JVM default zone is used.
            if (type == 1 || type == 2) {
                // The pattern keeps milliseconds, so a bound at ten o'clock and five milliseconds
                // is written as "... 10:00:00.005".
                SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                // The system property is read on every call, so changing it affects the next query
                // built.
                String actAsTN61 = System
                    .getProperty("tn.db.TNLocalDateFormat", "false");
                if (!actAsTN61.equalsIgnoreCase("true")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                // Each side is formatted only when present. Since gives >= and until gives <=, so
                // both ends are inclusive.
                if (time[0] != null) {
                    t1 = sdf.format(time[0]);
                    clauses.addElement(
                        "EntryTimestamp >= {ts '" + t1 + "'}"
                    );
                }
                if (time[1] != null) {
                    t2 = sdf.format(time[1]);
                    clauses.addElement(
                        "EntryTimestamp <= {ts '" + t2 + "'}"
                    );
                }
            } else {
                // All other types, including -1 and the presets other than 1 and 2.
                // Timestamp.toString text is used by default, and only when
                // tn.db.TNLocalDateFormat is "true" is that text reparsed as UTC and reformatted
                // in the JVM default zone. For example, 10:00 UTC becomes 12:00 in a zone two
                // hours ahead.
                SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String actAsTN61 = System
                    .getProperty("tn.db.TNLocalDateFormat", "false");
                SimpleDateFormat gmt_TZ =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                gmt_TZ.setTimeZone(TimeZone.getTimeZone("UTC"));
                if (time[0] != null) {
                    t1 = time[0].toString();
                    if (actAsTN61.equalsIgnoreCase("true")) {
                        // If parsing fails, t1 keeps the Timestamp.toString text and the clause is
                        // still added.
                        try {
                            Date d1 = gmt_TZ.parse(t1);
                            t1 = sdf.format(d1);
                        } catch (ParseException e) {
                            //keep UTC date
                        }
                    }
                    clauses.addElement(
                        "EntryTimestamp >= {ts '" + t1 + "'}"
                    );
                }
                if (time[1] != null) {
                    t2 = time[1].toString();
                    if (actAsTN61.equalsIgnoreCase("true")) {
                        // The until bound gets the same optional UTC-to-local conversion as since.
                        try {
                            Date d1 = gmt_TZ.parse(t2);
                            t2 = sdf.format(d1);
                        } catch (ParseException e) {
                            //keep UTC date
                        }
                    }
                    clauses.addElement(
                        "EntryTimestamp <= {ts '" + t2 + "'}"
                    );
                }
            }
        }
        return clauses;
    }

    /**
     * Method getPostSql
     *
     * @return returning String
     */
    @Override
	protected String getPostSql() {
        // Everything after the WHERE clause is the ORDER BY built by getSort.
        return getSort();
	}

    /**
      * Method to return sort colums and sort order.
      */
    protected String getSort()
    {
        // With no sort pairs set, ORDER BY EntryTimestamp ASC is used.
        String[][] sorts = (String[][]) get(SORTS);
        if (sorts == null || sorts.length == 0) {
            return "ORDER BY\n\tEntryTimestamp ASC";
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        String col = null;
        // Each entry must hold at least a column and a direction. Pairs rejected by
        // getStandardColSort are skipped, not treated as errors. With
        // {{"EntryType","DESC"},{"Other","ASC"}} and EntryType visible, the result is "ORDER
        // BY\n\tEntryType DESC".
        for (int i=0; i<sorts.length; i++) {
            col = getStandardColSort(sorts[i][0], sorts[i][1]);
            if (col != null) {
                // The first accepted pair opens the clause and later ones are prefixed with a
                // comma, so a rejected leading pair leaves no stray separator.
                if (first) {
                    sb.append("ORDER BY\n\t");
                    sb.append(col);
                    first = false;
                }
                else {
                    sb.append(",\n\t");
                    sb.append(col);
                }
            }
        }
        // If every pair was rejected, the builder is empty and the default timestamp order is
        // returned.
        if (sb.length() > 0) {
            return sb.toString();
        }
        else return "ORDER BY\n\tEntryTimestamp ASC";
    }


    /**
      * Method to process the timestamp order by clause.
      */
    protected String getStandardColSort (String col, String dir)
    {
        // An unrecognized direction rejects the whole pair. A blank direction becomes "", which
        // gives for example "EntryType " and leaves the order to the database's default.
        dir = sortDirection(dir);
        if (dir == null) return null;
        // With no column picked, every VISIBLE_COLS column is selected under its own name and is
        // sortable by it.
        Vector<String> shows = (Vector<String>)get(SHOWS);
        if (shows == null || shows.isEmpty()) {
            for (int i = 0; i < VISIBLE_COLS.length; i++) {
                // With no column chosen, any VISIBLE_COLS entry sorts under its own name. A name
                // outside that list, such as the step ID, falls through to the checks below and is
                // rejected there.
                if (VISIBLE_COLS[i].equals(col)) return col + " " + dir;
            }
        }
        // Otherwise a column is sortable only while it is visible, because a hidden column's
        // expression or alias is not in the select list.
        if (col.equals(EVENT_TIMESTAMP)) {
            // Once columns are chosen, a hidden timestamp cannot sort, because EntryTimestamp is
            // not in the select list.
            if (!isTimestampVisible()) return null;
            return EVENT_TIMESTAMP + " " + dir;
        } else if (col.equals(EVENT_TYPE)) {
            if (!isEventTypeVisible()) return null;
            return EVENT_TYPE +  " " + dir;
        } else if (col.equals(EVENT_CLASS)) {
            if (!isEventClassVisible()) return null;
            return EVENT_CLASS+  " " + dir;
        } else if (col.equals(BRIEF_MSG)) {
            if (!isBriefMsgVisible()) return null;
            return BRIEF_MSG +  " " + dir;
        } else if (col.equals(FULL_MSG)) {
            if (!isFullMsgVisible()) return null;
            return FULL_MSG +  " " + dir;
        } else if (col.equals(DOC_ID)) {
            if (!isDocIdVisible()) return null;
            return DOC_ID +  " " + dir;
        } else if (col.equals(PART_ID)) {
            if (!isPartIdVisible()) return null;
            // A partner sort expands into two keys on the name aliases. With DESC the text is
            // "PartnerCorp DESC, PartnerUnit DESC".
            return PART_CORP + " " + dir + ", " + PART_UNIT + " " + dir;
        } else if (col.equals(INST_ID)) {
            if (!isInstIdVisible()) return null;
            return INST_ID  + " " + dir;
        } else if (col.equals(B2B_USER)) {
            if (!isB2BUserVisible()) return null;
            return B2B_USER  + " " + dir;
        } else if (col.equals(ACTIVITYLOG_ID)) {
            // ActivityLogID is always selected once a column is chosen, but it sorts only when it
            // was made visible itself.
            if (!isActivityLogIdVisible()) return null;
            return ACTIVITYLOG_ID  + " " + dir;
        } else if (col.equals(DOCTYPE_ID)) {
            if (!isDocTypeIdVisible()) return null;
            // Sorting by the RelatedDocTypeID alias, which getColumns binds to bd.TypeName, orders
            // rows by type name.
            return DOCTYPE_ID  + " " + dir;
        } else if (col.equals(RULE_ID)) {
            if (!isRuleIdVisible()) return null;
            // Sorts by the alias bound to pr.RuleName, so the order follows the rule name.
            return RULE_ID  + " " + dir;
        }
        return null;
    }

    //Maps a requested sort direction to ASC or DESC; empty keeps the database default.
    private static String sortDirection(String dir) {
        // A null direction rejects the pair. Case and surrounding spaces are ignored, so " desc "
        // gives DESC; any other word is rejected.
        if (dir == null) return null;
        String d = dir.trim();
        if (d.isEmpty()) return "";
        if (d.equalsIgnoreCase("ASC")) return "ASC";
        if (d.equalsIgnoreCase("DESC")) return "DESC";
        return null;
    }

    /**
     * Gets the from tables for DLS criteria
     *
     * @return Returns the from tables for DLS criteria.
     */
    @Override
    protected String[] getDLSFromTables() {
        // Names the BizDoc d table that the role-based document checks refer to; preSql adds the
        // same alias itself under the non-privileged condition.
        return new String[] {"BizDoc d"};
    }

    /**
     * Gets the where clause string for DLS criteria
     *
     * @return the where clause string for DLS criteria.
     */
    @Override
    protected String getDLSWhereClause() {
        // Builds the row-visibility condition as an OR of five groups. The groups admit rows with
        // no related document, partner, doc type or rule, and rows whose partner, doc type,
        // processing rule or document passes the rules. Every group requires the AL_VIEW
        // permission through DLSRuleRole for one of the current roles.
        String[] roles = RoleBasedAccess.getRoles();
        StringBuffer strRoles=new StringBuffer();
        StringBuffer str= new StringBuffer();
        int size=roles.length;
        // Roles become a quoted, comma-separated IN list, with each quote doubled by
        // escapeSqlLiteral. Roles A and B'x give ('A', 'B''x').
        strRoles.append("(");
        for (int i=0; i<size; i++){
            strRoles.append("'"+escapeSqlLiteral(roles[i])+"'");
            if (i+1<size) strRoles.append(", ");
        }
        strRoles.append(")");

        //We allow activitylo entries with null
        //references to any partner, doctype, or rule to
        //be viewable by everyone

        str.append("\t(e.RelatedDocID IS NULL AND e.RelatedPartnerID IS NULL AND e.RelatedDocTypeID IS NULL AND e.RelatedProcRuleID IS NULL");
        // Each group is wrapped in its own parentheses and joined with ") OR (", so the finished
        // text reads "( ... ) OR ( ... ) OR ...". Its parentheses balance.
        str.append("\n\t) OR (\n");

        //Form a query string to check the partner DLS criteria
        str.append("\t\te.RelatedPartnerID IS NOT NULL AND (\n ");

        // check if there are any rules with "allow any" transaction
        str.append("\t\tEXISTS ( \n\t\t\t");
        str.append("SELECT 1 \n\t\t\t");
        str.append("FROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\t");
        str.append("WHERE DLSRule.AllowAny = 1 AND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\t");
        str.append("AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\t");
        str.append("AND DLSPermission.Permission = 'AL_VIEW' AND DLSRuleRole.RoleName IN  ");
        str.append(strRoles);
        str.append("\n\t\t)");

        // check if there are any rules with criteria including partner
        str.append("OR e.RelatedPartnerID in ( \n\t\t\t");
        str.append("SELECT DLSPartnerCriteria.PartnerID \n\t\t\t");
        str.append("FROM DLSRule, DLSRuleRole, DLSPermission, DLSPartnerCriteria \n\t\t\t");
        str.append("WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\t");
        str.append("AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\t");
        str.append("AND DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n\t\t\t");
        str.append("AND DLSPermission.Permission = 'AL_VIEW' AND DLSRuleRole.RoleName IN  ");
        str.append(strRoles);
        str.append("\n\t\t)");

        //check for partner criteria rules that include everyone
        str.append("OR EXISTS ( \n\t\t\t");
        str.append("SELECT 1 \n\t\t\t");
        str.append("FROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\t");
        str.append("WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\t");
        str.append("AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\t");
        str.append("AND DLSRule.PartnerCriteria = 1 \n\t\t\t");
        str.append("AND DLSPermission.Permission = 'AL_VIEW'\n\t\t\t");
        str.append("AND DLSRuleRole.RoleName in ");
        str.append(strRoles);
        //Include only partner criteria rules that do not include any
        //partners in the criteria
        str.append("\n\t\t\t" + "AND NOT EXISTS " + getPartnerDLSSubQuery() +  "e.RelatedPartnerID) \n");
        str.append("\t\t)\n");

        //Check for records that belong to the logged in user
        str.append("\t\tOR e.RelatedPartnerID in ( \n\t\t\t");
        str.append("SELECT PartnerUser.PartnerID \n\t\t\t");
        str.append("FROM PartnerUser \n\t\t\t");
        str.append("WHERE PartnerUser.UserName = '");
        str.append(escapeSqlLiteral(InvokeState.getCurrentUser().getName()));
        str.append("' ");
        str.append("AND EXISTS ( \n\t\t\t\t");
        str.append("SELECT 1 \n");
        str.append("\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n");
        str.append("\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n");
        str.append("\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n");
        str.append("\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n");
        str.append("\t\t\t\tAND DLSPermission.Permission = '" + "AL_VIEW" + "' AND DLSRuleRole.RoleName IN  ");
        str.append(strRoles);
        str.append("\n\t\t\t)");
        str.append("\n\t\t)");
        str.append(")\n\t) OR (\n");

        //Form a query string to check the doctype DLS criteria
        str.append("\t\te.RelatedDocTypeID IS NOT NULL AND \n ");

        // check if any rules are associated with the incoming document type ID or its ancestors
        // when any rules are found, find all permissions associated to those rules
        // and see if DLS criteria allow all transactions, or if any records
        // exist in the proper criteria based on whether or not the criteria
        // exclude specific transactions
        str.append("\t\tEXISTS ( \n\t\t\t");
        str.append("SELECT 1 \n\t\t\t");
        str.append("FROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\t");
        str.append("WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\t");
        str.append("AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\t");
        str.append("AND DLSPermission.Permission = 'AL_VIEW'\n\t\t\t");
        str.append("AND DLSRuleRole.RoleName in ");
        str.append(strRoles);
        // when the rules do not specify exclusions, any rules associated with 'allow all' matter
        str.append("\n\t\t\t" + "AND (DLSRule.AllowAllTransactions = 1 \n\t\t\t\t"+"OR "+" (DLSRule.DocTypeCriteria = 0 and EXISTS "+ getDocTypeDLSSubQuery() +"e.RelatedDocTypeID ) \n" +"\t\t\t\t"+")\n");
        str.append("\t\t\t\t" + "OR "+" (DLSRule.DocTypeCriteria = 1 and NOT EXISTS "+ getDocTypeDLSSubQuery() +"e.RelatedDocTypeID ) \n" +"\t\t\t\t"+")\n");
        str.append("\t\t\t)\n");
        str.append("\t\t)\n");
        str.append("\t) OR (\n");

        //Form a query string to check the procrule DLS criteria
        str.append("\t\te.RelatedProcRuleID IS NOT NULL AND \n ");

        // check if any rules are associated with the incoming processing rule ID
        // when any rules are found, find all permissions associated to those rules
        // and see if DLS criteria allow all processing rules, or if any records 
        // exist in the proper criteria based on whether or not the criteria
        // exclude specific processing rules
        str.append("\t\tEXISTS ( \n\t\t\t");
        str.append("SELECT 1 \n\t\t\t");
        str.append("FROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\t");
        str.append("WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\t");
        str.append("AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\t");
        str.append("AND DLSPermission.Permission = 'AL_VIEW'\n\t\t\t");
        str.append("AND DLSRuleRole.RoleName in ");
        str.append(strRoles);
        // when the rules do not specify exclusions, any rules associated with 'allow all' matter
        str.append("\n\t\t\t" + "AND (DLSRule.AllowAllProcRules = 1 \n\t\t\t\t"+"OR "+" (DLSRule.ProcRuleCriteria = 0 and EXISTS "+ getProcRuleDLSSubQuery() +"e.RelatedProcRuleID ) \n" +"\t\t\t\t"+")\n");
        str.append("\t\t\t\t" + "OR "+" (DLSRule.ProcRuleCriteria = 1 and NOT EXISTS "+ getProcRuleDLSSubQuery() +"e.RelatedProcRuleID ) \n" +"\t\t\t\t"+")\n");
        str.append("\t\t\t)\n");
        str.append("\t\t)\n");
        str.append("\t) OR (\n");

        //Form a query string to check the BizDoc DLS criteria
        str.append("\t\te.RelatedDocID IS NOT NULL AND (\n ");
        // The document group delegates to getDLSTransactionClause. Its tests read columns from
        // BizDoc d, which preSql joins for non-privileged users.
        str.append(getDLSTransactionClause(strRoles));

        str.append("\n\t\t)\n\t)\n ");
        return str.toString();
    }

    /**
     * Builds the document check as two ANDed parts. The first is an OR of six sender and receiver
     * tests on BizDoc d; the second is a doc-type test on d.DocTypeID. The text continues the "("
     * opened by the caller and ends inside the second part's parentheses, which the caller closes.
     */
    private String getDLSTransactionClause(StringBuffer strRoles){
        StringBuffer str= new StringBuffer();
        String partnerCriteriaSql = new String();
        String docTypeCriteriaSql = new String();

        // docTypeCriteriaSql already ends with d.DocTypeID and its closing parenthesis. The
        // partner fragment stays open, so each use below appends d.SenderID or d.ReceiverID and
        // the ")".
        docTypeCriteriaSql = this.getDocTypeDLSSubQuery() + "d.DocTypeID ) \n";
        partnerCriteriaSql = this.getPartnerDLSSubQuery();

        // check if there are any rules with "allow any" transaction
        str.append("\t\tEXISTS ( \n\t\t\t");
        str.append("SELECT 1 \n\t\t\t");
        str.append("FROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\t");
        str.append("WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\t");
        str.append("AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\t");
        str.append("AND DLSPermission.Permission = 'AL_VIEW'\n\t\t\t");
        str.append("AND DLSRuleRole.RoleName in ");
        str.append(strRoles);
        // when the rules do not specify exclusions, any rules associated with 'allow all' matter
        str.append("\n\t\t\t" + "AND (DLSRule.AllowAny = 1 \n\t\t\t\t"+"OR "+" (DLSRule.PartnerCriteria = 0 and EXISTS "+ partnerCriteriaSql +"d.SenderID ) \n" +"\t\t\t\t"+")\n");
        str.append("\t\t\t)\n");
        str.append("\t\t)\n");

        // check if there are any rules with criteria including partner
        str.append("\t\tOR EXISTS ( \n\t\t\t");
        str.append("SELECT 1 \n\t\t\t");
        str.append("FROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\t");
        str.append("WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\t");
        str.append("AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\t");
        str.append("AND DLSPermission.Permission = 'AL_VIEW'\n\t\t\t");
        str.append("AND DLSRuleRole.RoleName in ");
        str.append(strRoles);
        // Second test: a rule with PartnerCriteria = 0 that lists the receiver.
        str.append("\n\t\t\t" + "AND (  (DLSRule.PartnerCriteria = 0 and EXISTS "+ partnerCriteriaSql +"d.ReceiverID) \n" +"\t\t\t\t"+")\n");
        str.append("\t\t\t)\n");
        str.append("\t\t)\n");

        //check for partner criteria rules that include everyone
        str.append("\t\tOR EXISTS ( \n\t\t\t");
        str.append("SELECT 1 \n\t\t\t");
        str.append("FROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\t");
        str.append("WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\t");
        str.append("AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\t");
        str.append("AND DLSRule.PartnerCriteria = 1 \n\t\t\t");
        str.append("AND DLSPermission.Permission = 'AL_VIEW'\n\t\t\t");
        str.append("AND DLSRuleRole.RoleName in ");
        str.append(strRoles);
        //Include only partner criteria rules that do not include any
        //partners in the criteria
        str.append("\n\t\t\t" + "AND ( NOT EXISTS "+ partnerCriteriaSql +"d.SenderID) \n" +"\t\t\t\t" + "AND "+" ( NOT EXISTS "+ partnerCriteriaSql +"d.ReceiverID ) \n" +"\t\t\t\t"+")\n");
        str.append("\t\t\t)\n");
        str.append("\t\t)\n");

        //check for partner criteria rules for profile groups - Sender
        str.append("\t\tOR d.SenderID in (\n ");
        str.append("\t\t\t");
        str.append("SELECT PartnerProfileGroup.PartnerID \n\t\t\t");
        str.append("FROM DLSRule, DLSRuleRole, DLSPermission, DLSProfileGroupCriteria, PartnerProfileGroup \n\t\t\t");
        str.append("WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\t");
        str.append("AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\t");
        str.append("AND DLSRule.DLSRuleID = DLSProfileGroupCriteria.DLSRuleID \n\t\t\t");
        str.append("AND PartnerProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID \n\t\t\t");
        str.append("AND DLSPermission.Permission = 'AL_VIEW' AND DLSRuleRole.RoleName IN ");
        str.append(strRoles);
        str.append("\n\t\t)");

        //Check for records that belong to the logged in user
        str.append("OR d.SenderID in ( \n\t\t\t");
        str.append("SELECT PartnerUser.PartnerID \n\t\t\t");
        str.append("FROM PartnerUser \n\t\t\t");
        str.append("WHERE PartnerUser.UserName = '");
        str.append(escapeSqlLiteral(InvokeState.getCurrentUser().getName()));
        str.append("' ");
        str.append("\t\t\t" + "AND EXISTS ( \n\t\t\t\t");
        str.append("SELECT 1 \n");
        str.append("\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n");
        str.append("\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n");
        str.append("\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n");
        str.append("\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n");
        str.append("\t\t\t\tAND DLSPermission.Permission = '" + "AL_VIEW" + "' AND DLSRuleRole.RoleName IN ");
        str.append(strRoles);
        str.append("\n\t\t\t" + ") \n\t\t");

        //Check for records received by the logged in user's partners
        str.append(")OR d.ReceiverID in ( \n\t\t\t");
        str.append("SELECT PartnerUser.PartnerID \n\t\t\t");
        str.append("FROM PartnerUser \n\t\t\t");
        str.append("WHERE PartnerUser.UserName = '");
        str.append(escapeSqlLiteral(InvokeState.getCurrentUser().getName()));
        str.append("' ");
        str.append("\t\t\t" + "AND EXISTS ( \n\t\t\t\t");
        str.append("SELECT 1 \n");
        str.append("\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n");
        str.append("\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n");
        str.append("\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n");
        str.append("\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n");
        str.append("\t\t\t\tAND DLSPermission.Permission = '" + "AL_VIEW" + "' AND DLSRuleRole.RoleName IN ");
        str.append(strRoles);
        str.append(" \n\t\t\t" + ") \n");
        str.append("\t\t)\n ");
        // Closes the partner OR part and opens the doc-type part, so a document must pass both.
        str.append("\t)AND(\n");

        // check if any rules are associated with the related document type ID or its ancestors
        // when any rules are found, find all permissions associated to those rules
        // and see if DLS criteria allow all transactions, or if any records
        // exist in the proper criteria based on whether or not the criteria
        // exclude specific transactions
        str.append("\t\tEXISTS ( \n\t\t\t");
        str.append("SELECT 1 \n\t\t\t");
        str.append("FROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\t");
        str.append("WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\t");
        str.append("AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\t");
        str.append("AND DLSPermission.Permission = 'AL_VIEW'\n\t\t\t");
        str.append("AND DLSRuleRole.RoleName in ");
        str.append(strRoles);
        // when the rules do not specify exclusions, any rules associated with 'allow all' matter
        str.append("\n\t\t\t" + "AND (DLSRule.AllowAllTransactions = 1 \n\t\t\t\t"+"OR "+" (DLSRule.DocTypeCriteria = 0 and EXISTS "+ docTypeCriteriaSql+"\t\t\t\t" +")\n");
        str.append("\t\t\t\t" + "OR "+" (DLSRule.DocTypeCriteria = 1 and NOT EXISTS "+ docTypeCriteriaSql+"\t\t\t\t" +")\n");
        str.append("\t\t\t)\n");
        str.append("\t\t)");

        return str.toString();
    }

    //Doubles single quotes so a value can sit inside a SQL string literal.
    private static String escapeSqlLiteral(String value) {
        // null passes through unchanged. Otherwise each single quote is doubled, so it's becomes
        // it''s, which fits inside a '...' SQL literal.
        return value == null ? null : value.replace("'", "''");
    }

    //Returns a query  string when a partner criteria has to be checked.
    private	String	getPartnerDLSSubQuery(){
        // Returns an open "( SELECT 1 ... AND DLSPartnerCriteria.PartnerID = " fragment correlated
        // with the outer DLSRule row. Callers append the column to compare and the closing
        // parenthesis.
        return "\n\t\t\t\t\t( SELECT 1 FROM DLSPartnerCriteria\n\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n\t\t\t\t\t"+"AND DLSPartnerCriteria.PartnerID = ";
    }

    //Returns a query  string when a doctype criteria has to be checked.
    private	String	getDocTypeDLSSubQuery(){
        // Doc-type version of the open fragment, correlated on DLSRule.DLSRuleID. Callers append
        // the type column and ")".
        return "\n\t\t\t\t\t( SELECT 1 FROM DLSBizDocTypeDefCriteria\n\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID \n\t\t\t\t\t"+"AND DLSBizDocTypeDefCriteria.TypeID = ";
    }

    //Returns a query  string when a procrule criteria has to be checked.
    private	String	getProcRuleDLSSubQuery(){
        // Processing-rule version of the open fragment; callers append the rule column and ")".
        return "\n\t\t\t\t\t( SELECT 1 FROM DLSProcessingRuleCriteria\n\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSProcessingRuleCriteria.DLSRuleID \n\t\t\t\t\t"+"AND DLSProcessingRuleCriteria.RuleID = ";
    }


    /**
     * Method getCursor
     *
     * 
     * @return returning IDataCursor
     */
    @Override
    public IDataCursor getCursor()
    {
        // Iterates the whole backing map, so SHOWS and SORTS appear alongside the criteria.
        return data.getCursor();
    }


    /**
     * Method getSharedCursor
     *
     * 
     * @return returning IDataSharedCursor
     */
    @Override
    public IDataSharedCursor getSharedCursor()
    {
        // Builds the shared cursor on top of a plain cursor over the same map.
        return DataSharedCursorEmulator.create(getCursor());
    }


    /**
     * Method getIndexCursor
     *
     * 
     * @return returning IDataIndexCursor
     */
    public IDataIndexCursor getIndexCursor()
    {
        // Unsupported; callers needing a cursor must use getCursor or getSharedCursor.
        throw new UnsupportedOperationException(
            "com.wm.app.tn.db.EventQuery.getIndexCursor"
        );
    }


    /**
     * Method getTreeCursor
     *
     * 
     * @return returning IDataTreeCursor
     */
    @Override
    public IDataTreeCursor getTreeCursor()
    {
        // Tree cursors are likewise not provided for this map.
        throw new UnsupportedOperationException(
            "com.wm.app.tn.db.EventQuery.getTreeCursor"
        );
    }


    /**
     * Method getHashCursor
     *
     * 
     * @return returning IDataHashCursor
     */
    public IDataHashCursor getHashCursor()
    {
        // Hash cursors are not provided either; only the plain and shared cursors work.
        throw new UnsupportedOperationException(
            "com.wm.app.tn.db.EventQuery.getHashCursor"
        );
    }



    /**
     * Method toString
     *
     * 
     * @return returning String
     */
    @Override
    public String toString()
    {
        // Prints the backing map, which main shows between the two SQL statements.
        return data.toString();
    }


    /**
     * Method get
     *
     * 
     * @param key
     * 
     * @return returning Object
     */
    final Object get(java.lang.String key)
    {
        // All reads go through this method, and callers treat a null result as an unset key.
        return ValuesEmulator.get(data, key);
    }


    /**
     * Method getString
     *
     * 
     * @param key
     * 
     * @return returning String
     */
    final String getString(java.lang.String key)
    {
        // This is a plain cast. The getters of keys that may hold arrays or IData criteria, such
        // as PART_ID, DOCTYPE_ID, RULE_ID, ACTIVITYLOG_ID or any opValue form, read them with get
        // instead.
        return (String)get(key);
    }


    /**
     * Method put
     *
     * 
     * @param key
     * 
     * @param val
     * 
     */
    final void put(java.lang.String key, Object val)
    {
        // Strings are NFKC-normalized before storage, so a full-width 'Ａ' is stored as 'A'.
        // Integers, arrays and IData values are stored unchanged, so Strings inside a String[] or
        // an opValue array are not normalized.
        if (val instanceof String) {
            val = Normalizer.normalize((String)val, Normalizer.NFKC, 0);
        }

        ValuesEmulator.put(data, key, val);
    }


    /**
     * Method remove
     *
     * 
     * @param key
     * 
     * @return returning Object
     */
    final Object remove(java.lang.String key)
    {
        // Every setter clears its key through here when given null or an empty array.
        return ValuesEmulator.remove(data, key);
    }

    //factory
    public static IData create()
    {
        // Static factory that returns a new, empty query typed as IData.
        return new com.wm.app.tn.db.EventQuery();
    }


    /**
     * Method main
     *
     * 
     * @param args
     * 
     */
    public static void main(String[] args)
    {
        // Command-line harness. Each recognized flag consumes the next argument through args[++i],
        // so a flag given last with no value throws ArrayIndexOutOfBoundsException. Unrecognized
        // arguments are ignored.
        EventQuery q = new EventQuery();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-doc")) {
                q.setRelatedDocID(args[++i]);
            } else if (args[i].equals("-partner")) {
                q.setRelatedPartnerID(args[++i]);
            } else if (args[i].equals("-instid")) {
                q.setRelatedInstanceID(args[++i]);
            } else if (args[i].equals("-stepid")) {
                q.setRelatedStepID(args[++i]);
            } else if (args[i].equals("-brief")) {
                q.setBriefMessage(args[++i]);
            } else if (args[i].equals("-full")) {
                q.setFullMessage(args[++i]);
            } else if (args[i].equals("-type")) {
                // -type and -time parse their value with Integer.parseInt, so non-numeric input
                // throws NumberFormatException. -type -1 clears the filter.
                q.setEventType(Integer.parseInt(args[++i]));
            } else if (args[i].equals("-time")) {
                q.setTimeInterval(Integer.parseInt(args[++i]));
            } else if (args[i].equals("-cls")) {
                q.setEventClass(args[++i]);
            } else if (args[i].equals("-b2b")) {
                q.setB2BUser(args[++i]);
            } else if (args[i].equals("-id")) {
                q.setActivityLogID(args[++i]);
            }
        }

        // Prints the select SQL from the inherited toSql, then the backing map, then the DELETE
        // form, all to standard error.
        System.err.println(q.toSql());
        System.err.println("\n****\n");
        System.err.println(q);
        System.err.println("\n****\n");
        System.err.println(q.toDeletingSql());
   }
}
