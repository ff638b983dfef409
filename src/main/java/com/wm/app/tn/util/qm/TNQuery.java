package com.wm.app.tn.util.qm;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

/**
 * This class represents a single query object.  It has meta-data
 * that can be displayed (the name), the query itself, and any
 * extra parameters that need to be persisted between iterations
 * of using a particular query.
 */
public class TNQuery implements IDataCodable {
    /**
     * Set together only by the two-argument constructor or by setIData; the no-argument
     * constructor leaves all three fields null.
     */
    private IData gQuery;
    private IData gExtras;
    private String gName;

    /**
     * These key strings are the persisted form; renaming one makes previously stored queries read
     * back as null.
     */
    static final String KEY_QUERY  = "queryObject"; // IData
    static final String KEY_EXTRAS = "queryExtras"; // IData
    static final String KEY_NAME   = "queryName";

    public TNQuery() {
    }

    /**
     * Constructs a new TNQuery.
     *
     * @param name the display name
     * @param query the query object
     */
    public TNQuery(String name, IData query) {
        gName = name; gQuery = query;
    }

    /**
     * Sets the extra data for the query.
     *
     * @param extras the extra data for the query
     */
    public void setExtras(IData extras) {
        gExtras = extras;
    }

    /**
     * Fetches the extra data for the query.
     *
     * @return the extra data for the query
     */
    public IData getExtras() {
        return gExtras;
    }

    /**
     * Fetches the name of the object.
     *
     * @return the name of the object
     */
    public String getName() {
        return gName;
    }
    
    /**
     * Fetches the query object.
     *
     * @return the query object
     */
    public IData getQuery() {
        return gQuery;
    }
    
    /**
     * Sets the query object.
     *
     * @param query the query object
     */
    public void setQuery(IData query) {
        gQuery = query;
    }
    
    /**
     * Returns a display name of the object.
     *
     * @return a display name of the object
     */
    public String toString() {
        // Returns null for an object built with the no-argument constructor, since only the name
        // is used for display.
        return gName;
    }

    /**
     * Writes all three entries even when a field is null, so setIData on the result restores the
     * same state.
     */
    public synchronized IData getIData() {
        IData data = IDataFactory.create(1);
        ValuesEmulator.put(data, KEY_QUERY, gQuery);
        ValuesEmulator.put(data, KEY_EXTRAS, gExtras);
        ValuesEmulator.put(data, KEY_NAME, gName);
        return data;
    }

    public synchronized void setIData(IData data) {
        // Missing keys yield null fields; a value of the wrong type under a key fails here with a
        // ClassCastException.
        gQuery = (IData)ValuesEmulator.get(data, KEY_QUERY);
        gExtras = (IData)ValuesEmulator.get(data, KEY_EXTRAS);
        gName = (String)ValuesEmulator.get(data, KEY_NAME);
    }

}
