package com.wm.app.tn.util.qm;

import com.wm.app.tn.util.ExtendedVector;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

/**
 * The TNQueryset is a collection of queries for the
 * dashboard views (transaction analysis, activity log, task viewer,
 * conversations, profile browser, TPA browser, and routing)
 * as well as an integer selection from each of those
 * sets denoting which of the queries the user last had
 * chosen.
 *
 */
public class TNQueryset implements IDataCodable {
    /**
     * These values select both the query vector and the selection key; conversations (4) has only
     * a selection, no vector.
     */
    static public final int QUERY_TYPE_XTN = 1;
    static public final int QUERY_TYPE_LOG = 2;
    static public final int QUERY_TYPE_TASK = 3;
    static public final int QUERY_TYPE_CONV = 4;
    static public final int QUERY_TYPE_TPA = 5;
    static public final int QUERY_TYPE_PROFILE = 6;
    static public final int QUERY_TYPE_ROUTE = 7;

    /**
     * Always written by getIData whatever version was read, so a loaded set is saved back as this
     * version.
     */
    static public final String THIS_VERSION = "1.0";

    private String gVersion;
    private String gPartnerID;
    private ExtendedVector gXtn;
    private ExtendedVector gLog;
    private ExtendedVector gTask;
    private ExtendedVector gConv;
    private ExtendedVector gTPA;
    private ExtendedVector gProf;
    private ExtendedVector gRoute;
    /**
     * Maps a type key to the Integer index last chosen; null only until create, clearSelections or
     * setIData fills it.
     */
    private IData gSelections;

    public static final String KEY_VERSION   = "version";    // String
    public static final String KEY_SELECTIONS= "selections"; // IData
    public static final String KEY_XTN       = "transactionAnalysis";
    public static final String KEY_LOG       = "activityLog";
    public static final String KEY_TASK      = "tasks";
    public static final String KEY_CONV      = "conversations";
    public static final String KEY_TPA       = "tpa";
    public static final String KEY_PROF      = "profiles";
    public static final String KEY_ROUTE     = "routes";



    /**
     * Leaves gSelections null, so setSelectedQuery is ignored and getSelectedQuery returns 0 until
     * clearSelections is called; use create instead.
     */
    public TNQueryset() {
    }

    /**
     * Sets the self ID used by the query factory.
     *
     * @param selfID the self ID
     */
    public static void setSelfID(String selfID) {
        TNQueryFactory.setSelfID(selfID);
    }

    /**
     * Creates an empty queryset.
     *
     * @return an empty queryset
     */
    public static TNQueryset create() {
        TNQueryset tnq = new TNQueryset();
        tnq.clearSelections();
        return tnq;
    }

    public void setPartnerID(String partnerID) {
        gPartnerID = partnerID;
    }

    /**
     * Creates a new queryset for a given partner ID.  The queries
     * of each type are created lazily by the query factory on
     * first access.
     *
     * @param partnerID the partner ID
     */
    public TNQueryset(String partnerID) {
        // Selections stay null here as well; call clearSelections before relying on saved
        // selections.
        gPartnerID = partnerID;
    }

    /**
     * Fetches a vector containing the transaction
     * analysis queries.
     *
     * @return a vector containing the transaction
     *    analysis queries
     */
    public ExtendedVector getXtnQueries() {
        // Created on first access and then cached, so changes the caller makes to the returned
        // vector persist and are saved.
        if (gXtn == null) {
            gXtn = TNQueryFactory.createXtnQueries(gPartnerID);
        }
        return gXtn;
    }

    public void setXtnQueries(ExtendedVector v) {
        gXtn = v;
    }

    public void setLogQueries(ExtendedVector v) {
        gLog = v;
    }

    public void setTaskQueries(ExtendedVector v) {
        gTask = v;
    }

    public void setTPAQueries(ExtendedVector v) {
        gTPA = v;
    }

    public void setProfileQueries(ExtendedVector v) {
        gProf = v;
    }

    public void setRoutingQueries(ExtendedVector v) {
        gRoute = v;
    }

    /**
     * Fetches a vector containing the activity log
     * queries.
     *
     * @return a vector containing the activity log
     *    queries
     */
    public ExtendedVector getLogQueries() {
        if (gLog == null) {
            gLog = TNQueryFactory.createLogQueries(gPartnerID);
        }
        return gLog;
    }

    /**
     * Fetches a vector containing the task viewer queries.
     *
     * @return a vector containing the task viewer queries
     */
    public ExtendedVector getTaskQueries() {
        if (gTask == null) {
            gTask = TNQueryFactory.createTaskQueries(gPartnerID);
        }
        return gTask;
    }

    /**
     * Fetches a vector containing the TPA browser queries.
     *
     * @return a vector containing the TPA browser queries
     */
    public ExtendedVector getTPAQueries() {
        if (gTPA == null) {
            gTPA = TNQueryFactory.createTPAQueries(gPartnerID);
        }
        return gTPA;
    }

    /**
     * Fetches a vector containing the profile browser 
     * queries.
     *
     * @return a vector containing the profile browser 
     *    queries
     */
    public ExtendedVector getProfileQueries() {
        if (gProf == null) {
            gProf = TNQueryFactory.createProfileQueries(gPartnerID);
        }
        return gProf;
    }

    /**
     * Fetches a vector containing the routing 
     * browser queries.
     *
     * @return a vector containing the routing 
     *    browser queries
     */
    public ExtendedVector getRoutingQueries() {
        if (gRoute == null) {
            gRoute = TNQueryFactory.createRoutingQueries(gPartnerID);
        }
        return gRoute;
    }

    /**
     * Fetches the currently selected query for a given
     * query type.
     *
     * @param type the query type
     * @return the currently selected query
     */
    public int getSelectedQuery(int type) {
        // Unknown types, including zero and negatives, give 0, which also serves as the default
        // index.
        if (type == QUERY_TYPE_XTN) {
            return getSelectedQuery(KEY_XTN);
        } else if (type == QUERY_TYPE_LOG) {
            return getSelectedQuery(KEY_LOG);
        } else if (type == QUERY_TYPE_TASK) {
            return getSelectedQuery(KEY_TASK);
        } else if (type == QUERY_TYPE_CONV) {
            return getSelectedQuery(KEY_CONV);
        } else if (type == QUERY_TYPE_TPA) {
            return getSelectedQuery(KEY_TPA);
        } else if (type == QUERY_TYPE_PROFILE) {
            return getSelectedQuery(KEY_PROF);
        } else if (type == QUERY_TYPE_ROUTE) {
            return getSelectedQuery(KEY_ROUTE);
        } else {
            return 0;
        }
    }

    /**
     * Sets the currently selected query for a given
     * query type.
     *
     * @param type the query type
     * @param idx the index of the currently selected query
     */
    public void setSelectedQuery(int type, int idx) {
        // Unknown types are silently ignored; conversations is accepted here although it has no
        // query vector.
        if (type == QUERY_TYPE_XTN) {
            setSelectedQuery(KEY_XTN, idx);
        } else if (type == QUERY_TYPE_LOG) {
            setSelectedQuery(KEY_LOG, idx);
        } else if (type == QUERY_TYPE_TASK) {
            setSelectedQuery(KEY_TASK, idx);
        } else if (type == QUERY_TYPE_CONV) {
            setSelectedQuery(KEY_CONV, idx);
        } else if (type == QUERY_TYPE_TPA) {
            setSelectedQuery(KEY_TPA, idx);
        } else if (type == QUERY_TYPE_PROFILE) {
            setSelectedQuery(KEY_PROF, idx);
        } else if (type == QUERY_TYPE_ROUTE) {
            setSelectedQuery(KEY_ROUTE, idx);
        }
    }

    /**
     * Sets the query set for a given query type.
     *
     * @param v the query vector
     * @param type the query type
     */
    public void setQueries(ExtendedVector v, int type) {
        // Conversations and unknown types fall through without storing anything.
        switch (type) {
            case QUERY_TYPE_XTN:
                setXtnQueries(v);
                break;
            case QUERY_TYPE_LOG:
                setLogQueries(v);
                break;
            case QUERY_TYPE_TASK:
                setTaskQueries(v);
                break;
            case QUERY_TYPE_TPA:
                setTPAQueries(v);
                break;
            case QUERY_TYPE_PROFILE:
                setProfileQueries(v);
                break;
            case QUERY_TYPE_ROUTE:
                setRoutingQueries(v);
                break;
        }
    }

    private void setSelectedQuery(String typeKey, int idx) {
        // A null key never reaches the map; with no selection map the index is dropped without
        // error.
        if (gSelections == null || typeKey == null) return;
        ValuesEmulator.put(gSelections, typeKey, Integer.valueOf(idx)); 
    }

    private int getSelectedQuery(String key) {
        if (gSelections == null) return 0;
        // Returns 0 when the key is absent, so an unset selection points at the first query.
        return ValuesEmulator.getInt(gSelections, key, 0);
    }

    /**
     * Fetches a vector containing the queries for a
     * particular query type.
     *
     * @param type the query type
     * @return a vector containing the queries for a
     *    particular query type
     */
    public ExtendedVector getQueries(int type) {
        // Returns null for conversations and unknown types, unlike the getters, which never return
        // null.
        if (type == QUERY_TYPE_XTN) {
            return getXtnQueries();
        } else if (type == QUERY_TYPE_LOG) {
            return getLogQueries();
        } else if (type == QUERY_TYPE_TASK) {
            return getTaskQueries();
        } else if (type == QUERY_TYPE_TPA) {
            return getTPAQueries();
        } else if (type == QUERY_TYPE_PROFILE) {
            return getProfileQueries();
        } else if (type == QUERY_TYPE_ROUTE) {
            return getRoutingQueries();
        }
        return null;
    }

    /**
     * Discards every stored selection index; all types then read as 0.
     */
    public void clearSelections() {
        gSelections = IDataFactory.create();
    }

    public synchronized IData getIData() {
        IData data = IDataFactory.create(1);
        ValuesEmulator.put(data, KEY_VERSION, THIS_VERSION);
        // Sets never fetched are still null and are written as null, so a reload recreates them
        // lazily from the factory.
        ValuesEmulator.put(data, KEY_SELECTIONS, gSelections);
        ValuesEmulator.put(data, KEY_XTN, gXtn);
        ValuesEmulator.put(data, KEY_LOG, gLog);
        ValuesEmulator.put(data, KEY_TASK, gTask);
        ValuesEmulator.put(data, KEY_TPA, gTPA);
        ValuesEmulator.put(data, KEY_PROF, gProf);
        ValuesEmulator.put(data, KEY_ROUTE, gRoute);
        return data;
    }

    public synchronized void setIData(IData data) {
        // Kept but not checked; data of any version is loaded the same way.
        gVersion = ValuesEmulator.getString(data, KEY_VERSION);
        gSelections = (IData)ValuesEmulator.get(data, KEY_SELECTIONS);
        gXtn = (ExtendedVector)ValuesEmulator.get(data, KEY_XTN);
        gLog = (ExtendedVector)ValuesEmulator.get(data, KEY_LOG);
        gTask = (ExtendedVector)ValuesEmulator.get(data, KEY_TASK);
        gTPA = (ExtendedVector)ValuesEmulator.get(data, KEY_TPA);
        gProf = (ExtendedVector)ValuesEmulator.get(data, KEY_PROF);
        gRoute = (ExtendedVector)ValuesEmulator.get(data, KEY_ROUTE);
        // Guarantees a selection map after loading even when the stored data had none.
        if (gSelections == null) {
            clearSelections();
        }
    }
}
