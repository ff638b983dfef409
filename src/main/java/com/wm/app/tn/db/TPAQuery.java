/*
 * Holds search criteria for rows of the TPA table in a backing IData map keyed by string
 * constants, and turns them into the SQL pieces that the Query superclass asks for: select
 * columns, a FROM list that joins Partner twice (aliases s and r for sender and receiver), WHERE
 * clauses, time bounds, ORDER BY text and a role-based access clause. Setters store a value, with
 * strings NFKC-normalized, or remove the key when given null or empty input. Column visibility
 * flags live in the "Shows" vector, and sorting and column selection read them. Config.isMWS()
 * switches columns, filters and sorting between two different schemes. preSql must run before
 * getTableClause and getJoinClauses, because those read the vectors it fills.
 */
package com.wm.app.tn.db;

import com.ibm.icu.text.Normalizer;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.util.Config;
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
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Implements IData over the inner data map, so the query can be passed wherever an IData is
 * expected; only getCursor and getSharedCursor delegate, and the other cursor kinds throw.
 */
public class TPAQuery extends Query implements IData {
    /**
     * Key whose value is a Vector of column-name strings marked visible; the constructor seeds it,
     * and setVisible and getVisible cast it without a null check.
     */
    static final String SHOWS = "Shows";

    /**
     * Key whose value is either a String[][] of {column, direction} rows from setSortColumns (read
     * by the MWS sort) or a single String[] {column, direction} from setSortColumn (read by the
     * other sort).
     */
    static final String SORTS = "SortBy";

    static final String FLAGS = "flags";

    static final String VISIBLE = "visible";

    static final String FLDID = "fldId";

    static final String QUERIES = "queries";

    /**
     * The public key names double as column names: the non-MWS SQL prefixes them with "t.", and
     * the same strings are what the Shows vector holds.
     */
    public static final String SENDERID = "SenderID";

    public static final String SENDERNAME = "SenderName";

    public static final String SENDERUNITNAME = "SenderUnitName";

    public static final String RECEIVERID = "ReceiverID";

    public static final String RECEIVERNAME = "ReceiverName";

    public static final String RECEIVERUNITNAME = "ReceiverUnitName";

    public static final String AGREEMENTID = "AgreementID";

    public static final String CREATED = "TimeCreated";

    public static final String LASTMODIFIED = "LastModified";

    public static final String STATUS = "Status";

    public static final String DATASCHEMA = "DataSchema";

    public static final String EXPORTSERVICE = "ExportService";

    public static final String INITSERVICE = "InitService";

    public static final String DESCRIPTION = "Description";

    public static final String TPAID = "TpaID";

    /**
     * IntervalType holds an int as a string: absent reads as 0 (no time filter), -1 means explicit
     * Since/Until values, and other values go to generateTimeInterval.
     */
    static final String TIME_INTERVAL = "IntervalType";

    /**
     * Since and Until hold strings from SQLWrappers.getTimestampAsUTCString, which getTimeInterval
     * parses back with Timestamp.valueOf.
     */
    static final String TIME_SINCE = "Since";

    static final String TIME_UNTIL = "Until";

    /**
     * Indices 0 to 9 match the positions of the same names in KEYS; LASTMODIFIED_IDX is 10, one
     * past the last KEYS entry.
     */
    public static final int SENDER_ID_IDX = 0;

    public static final int RECEIVER_ID_IDX = 1;

    public static final int AGREEMENT_ID_IDX = 2;

    public static final int CREATED_IDX = 3;

    public static final int STATUS_IDX = 4;

    public static final int DATA_SCHEMA_IDX = 5;

    public static final int EXPORT_SERVICE_IDX = 6;

    public static final int INIT_SERVICE_IDX = 7;

    public static final int DESCRIPTION_IDX = 8;

    public static final int TPA_ID_IDX = 9;

    public static final int LASTMODIFIED_IDX = 10;

    /**
     * Order here fixes the non-MWS select list, t.SenderID through t.TpaID; LastModified and the
     * name columns are not part of it.
     */
    public static final String[] KEYS = { SENDERID, RECEIVERID, AGREEMENTID,
            CREATED, STATUS, DATASCHEMA, EXPORTSERVICE, INITSERVICE,
            DESCRIPTION, TPAID };

    /**
     * Backing map for every criterion, the visibility vector and the sort setting; all reads and
     * writes go through ValuesEmulator on it.
     */
    IData data;

    public TPAQuery() {
        // The Shows vector is put in at construction, so visibility calls work on a fresh query
        // without any setup.
        data = IDataFactory.create(8);
        put(SHOWS, new Vector());
    }

    @Override
    public IDataCursor getCursor() {
        return data.getCursor();
    }

    public IDataIndexCursor getIndexCursor() {
        throw new UnsupportedOperationException(
                "com.wm.app.tn.db.TPAQuery.getIndexCursor");
    }

    @Override
    public IDataTreeCursor getTreeCursor() {
        throw new UnsupportedOperationException(
                "com.wm.app.tn.db.TPAQuery.getTreeCursor");
    }

    public IDataHashCursor getHashCursor() {
        throw new UnsupportedOperationException(
                "com.wm.app.tn.db.TPAQuery.getHashxCursor");
    }

    @Override
    public IDataSharedCursor getSharedCursor() {
        return data.getSharedCursor();
    }

    final Object get(final String key) {
        // Callers treat a null result as "key not set"; the where and sort builders skip null
        // keys.
        return ValuesEmulator.get(data, key);
    }

    final void put(final String key, Object val) {
        // Only String values are NFKC-normalized, so compatibility forms such as a fullwidth "Ａ"
        // are stored as "A"; arrays and IData values are stored as given, and their elements are
        // not normalized.
        if (val instanceof String)
            val = Normalizer.normalize((String) val, Normalizer.NFKC, 0);
        ValuesEmulator.put(data, key, val);
    }

    final Object remove(final String key) {
        return ValuesEmulator.remove(data, key);
    }

    final String getString(final String key) {
        // Casts straight to String, so a key that holds a String[] or an IData (for example
        // AgreementID after the array or opVal setter) throws ClassCastException here.
        return (String) get(key);
    }

    @Override
    public String toString() {
        return data != null ? data.toString() : null;
    }

    /**
     * A single ID is wrapped in a one-element array so getSenderID and generateClauses see the
     * same shape as with the array setter; null or "" removes the filter.
     */
    public void setSenderID(final String id) {
        if (id != null && id.length() > 0)
            put(SENDERID, new String[] { id });
        else
            remove(SENDERID);
    }

    public void setSenderID(final String[] id) {
        if (id != null && id.length > 0)
            put(SENDERID, id);
        else
            remove(SENDERID);
    }

    /**
     * Stores an IData with "opValue" (the operator/value rows) and "isOR", which
     * Query.generateClause reads in MWS mode; getSenderID casts to String[], so this form can be
     * read only through get.
     */
    public void setSenderID(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0)
            put(SENDERID, IDataFactory
                    .create(new Object[][] { { "opValue", opVal },
                            { "isOR", Boolean.valueOf(isORquery) } }));
        else
            remove(SENDERID);
    }

    public void setSenderName(final String name) {
        if (name != null && name.length() > 0)
            put(SENDERNAME, new String[] { name });
        else
            remove(SENDERNAME);
    }

    public void setSenderName(final String[] name) {
        if (name != null && name.length > 0)
            put(SENDERNAME, name);
        else
            remove(SENDERNAME);
    }

    public void setSenderName(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0)
            put(SENDERNAME, IDataFactory
                    .create(new Object[][] { { "opValue", opVal },
                            { "isOR", Boolean.valueOf(isORquery) } }));
        else
            remove(SENDERNAME);
    }

    public void setReceiverID(final String id) {
        if (id != null && id.length() > 0)
            put(RECEIVERID, new String[] { id });
        else
            remove(RECEIVERID);
    }

    public void setReceiverID(final String[] id) {
        if (id != null && id.length > 0)
            put(RECEIVERID, id);
        else
            remove(RECEIVERID);
    }

    public void setReceiverID(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0)
            put(RECEIVERID, IDataFactory
                    .create(new Object[][] { { "opValue", opVal },
                            { "isOR", Boolean.valueOf(isORquery) } }));
        else
            remove(RECEIVERID);
    }

    public void setReceiverName(final String name) {
        if (name != null && name.length() > 0)
            put(RECEIVERNAME, new String[] { name });
        else
            remove(RECEIVERNAME);
    }

    public void setReceiverName(final String[] name) {
        if (name != null && name.length > 0)
            put(RECEIVERNAME, name);
        else
            remove(RECEIVERNAME);
    }

    public void setReceiverName(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0)
            put(RECEIVERNAME, IDataFactory
                    .create(new Object[][] { { "opValue", opVal },
                            { "isOR", Boolean.valueOf(isORquery) } }));
        else
            remove(RECEIVERNAME);
    }

    /**
     * Unlike the ID setters, a single agreement ID is stored as a plain String, which
     * getAgreementID and the non-MWS where clause read with getString.
     */
    public void setAgreementID(final String agreementID) {
        if (agreementID != null && agreementID.length() > 0)
            put(AGREEMENTID, agreementID);
        else
            remove(AGREEMENTID);
    }

    public void setAgreementID(final String[] agreementID) {
        if (agreementID != null && agreementID.length > 0)
            put(AGREEMENTID, agreementID);
        else
            remove(AGREEMENTID);
    }

    public void setAgreementID(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0)
            put(AGREEMENTID, IDataFactory
                    .create(new Object[][] { { "opValue", opVal },
                            { "isOR", Boolean.valueOf(isORquery) } }));
        else
            remove(AGREEMENTID);
    }

    public void setDataSchema(final String dataSchema) {
        if (dataSchema != null && dataSchema.length() > 0)
            put(DATASCHEMA, dataSchema);
        else
            remove(DATASCHEMA);
    }

    public void setDataSchema(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0)
            put(DATASCHEMA, IDataFactory
                    .create(new Object[][] { { "opValue", opVal },
                            { "isOR", Boolean.valueOf(isORquery) } }));
        else
            remove(DATASCHEMA);
    }

    /**
     * Status is stored as a plain String; in non-MWS mode getWhereClauses reads it with getString,
     * so it must not hold the opVal form there.
     */
    public void setStatus(final String status) {
        if (status != null && status.length() > 0)
            put(STATUS, status);
        else
            remove(STATUS);
    }

    public void setStatus(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0)
            put(STATUS, IDataFactory.create(new Object[][] {
                    { "opValue", opVal }, { "isOR", Boolean.valueOf(isORquery) } }));
        else
            remove(STATUS);
    }

    public void setExportService(final String exportService) {
        if (exportService != null && exportService.length() > 0)
            put(EXPORTSERVICE, exportService);
        else
            remove(EXPORTSERVICE);
    }

    public void setInitService(final String initService) {
        if (initService != null && initService.length() > 0)
            put(INITSERVICE, initService);
        else
            remove(INITSERVICE);
    }

    public void setDescription(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0)
            put(DESCRIPTION, IDataFactory
                    .create(new Object[][] { { "opValue", opVal },
                            { "isOR", Boolean.valueOf(isORquery) } }));
        else
            remove(DESCRIPTION);
    }

    public void setTpaID(final String s) {
        if (s != null && s.length() > 0)
            put(TPAID, s);
        else
            remove(TPAID);
    }

    public void setTpaID(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0)
            put(TPAID, IDataFactory.create(new Object[][] {
                    { "opValue", opVal }, { "isOR", Boolean.valueOf(isORquery) } }));
        else
            remove(TPAID);
    }

    /**
     * A negative value clears the time filter, 0 uses the time set by beginningOfDay on the
     * current moment, and a positive value goes back ago*24 hours: with ago=2 at 15:00, Since
     * becomes 15:00 two days earlier. Until is always cleared, because the final call passes null
     * for it.
     */
    public void setDaysAgo(int ago) {
        Calendar now = Calendar.getInstance();
        if (ago < 0) {
            remove(TIME_SINCE);
        }
        else if (ago == 0) {
            beginningOfDay(now);
        }
        else {
            now.add(Calendar.HOUR_OF_DAY, -(ago * 24));
        }
        // Even the negative case ends in setTimeInterval(null, null), which removes both bounds
        // but still sets the type to -1, so getTimeInterval returns {null, null} rather than null.
        setTimeInterval(ago < 0 ? null : new Timestamp(now.getTime().getTime()), null);
    }

    /**
     * Sets only the type and leaves Since/Until untouched; any value other than 0 and -1 makes
     * getTimeInterval call generateTimeInterval.
     */
    public void setTimeInterval(int which) {
        put(TIME_INTERVAL, Integer.toString(which));
    }

    @Override
    public void setTimeInterval(Timestamp since, Timestamp until) {

        // A null bound removes the key, so a bound from an earlier call cannot stay behind in an
        // interval that now has no bound on that side.
        if (since != null) {
            put(TIME_SINCE, SQLWrappers.getTimestampAsUTCString(since));
        }
        else {
            remove(TIME_SINCE);
        }
        if (until != null) {
            put(TIME_UNTIL, SQLWrappers.getTimestampAsUTCString(until));
        }
        else {
            remove(TIME_UNTIL);
        }
        // -1 marks an explicit since/until interval
        put(TIME_INTERVAL, Integer.toString(-1));
    }

    public String[] getSenderID() {
        return (String[]) get(SENDERID);
    }

    public String[] getSenderName() {
        return (String[]) get(SENDERNAME);
    }

    public String[] getReceiverID() {
        return (String[]) get(RECEIVERID);
    }

    public String[] getReceiverName() {
        return (String[]) get(RECEIVERNAME);
    }

    public String getAgreementID() {
        return getString(AGREEMENTID);
    }

    public String getStatus() {
        return getString(STATUS);
    }

    public String getDataSchema() {
        return getString(DATASCHEMA);
    }

    public String getExportService() {
        return getString(EXPORTSERVICE);
    }

    public String getInitService() {
        return getString(INITSERVICE);
    }

    public String getDescription() {
        return getString(DESCRIPTION);
    }

    public String getTpaID() {
        return getString(TPAID);
    }

    /**
     * Type 0 gives null (no time filter), type -1 gives the two stored bounds with either slot
     * possibly null, and any other type is computed by generateTimeInterval.
     */
    @Override
    public Timestamp[] getTimeInterval() {
        int type = getTimeIntervalType();
        if (type == 0)
            return null;
        if (type == -1) {
            Timestamp[] interval = new Timestamp[2];
            String since = getString(TIME_SINCE);
            String until = getString(TIME_UNTIL);
            interval[0] = since == null ? null : Timestamp.valueOf(since);
            interval[1] = until == null ? null : Timestamp.valueOf(until);
            return interval;
        }
        return generateTimeInterval(type);
    }

    public int getTimeIntervalType() {
        String i_t = (String) get(TIME_INTERVAL);
        // parseInt throws NumberFormatException on a non-numeric value; the setters in this class
        // store only Integer.toString output.
        return i_t == null ? 0 : Integer.parseInt(i_t);
    }

    public void setSenderIDVisible(boolean b) {
        setVisible(SENDERID, b);
    }

    public void setSenderNameVisible(boolean b) {
        setVisible(SENDERNAME, b);
    }

    public void setSenderUnitNameVisible(boolean b) {
        setVisible(SENDERUNITNAME, b);
    }

    public void setReceiverIDVisible(boolean b) {
        setVisible(RECEIVERID, b);
    }

    public void setReceiverNameVisible(boolean b) {
        setVisible(RECEIVERNAME, b);
    }

    public void setReceiverUnitNameVisible(boolean b) {
        setVisible(RECEIVERUNITNAME, b);
    }

    public void setAgreementIDVisible(boolean b) {
        setVisible(AGREEMENTID, b);
    }

    public void setLastModifiedVisible(boolean b) {
        setVisible(LASTMODIFIED, b);
    }

    public void setStatusVisible(boolean b) {
        setVisible(STATUS, b);
    }

    public void setDataschemaVisible(boolean b) {
        setVisible(DATASCHEMA, b);
    }

    public void setDescriptionVisible(boolean b) {
        setVisible(DESCRIPTION, b);
    }

    public void setTPAIDVisible(boolean b) {
        setVisible(TPAID, b);
    }

    public boolean isSenderIDVisible() {
        return getVisible(SENDERID);
    }

    public boolean isSenderNameVisible() {
        return getVisible(SENDERNAME);
    }

    public boolean isSenderUnitNameVisible() {
        return getVisible(SENDERUNITNAME);
    }

    public boolean isReceiverIDVisible() {
        return getVisible(RECEIVERID);
    }

    public boolean isReceiverNameVisible() {
        return getVisible(RECEIVERNAME);
    }

    public boolean isReceiverUnitNameVisible() {
        return getVisible(RECEIVERUNITNAME);
    }

    public boolean isAgreementIDVisible() {
        return getVisible(AGREEMENTID);
    }

    public boolean isLastModifiedVisible() {
        return getVisible(LASTMODIFIED);
    }

    public boolean isStatusVisible() {
        return getVisible(STATUS);
    }

    public boolean isDataschemaVisible() {
        return getVisible(DATASCHEMA);
    }

    public boolean isDescriptionVisible() {
        return getVisible(DESCRIPTION);
    }

    public boolean isTPAIDVisible() {
        return getVisible(TPAID);
    }

    // Visible column names are kept in the "Shows" vector
    protected void setVisible(String which, boolean show) {
        Vector shows = (Vector) get(SHOWS);
        int idx = shows.indexOf(which);
        if (idx < 0) {
            if (show)
                shows.addElement(which);
        }
        else {
            if (!show)
                shows.removeElement(which);
        }
    }

    protected boolean getVisible(String which) {
        Vector shows = (Vector) get(SHOWS);
        return shows.contains(which);
    }

    /**
     * TpaID and AgreementID always come first whatever the flags say; the order of the rest is
     * fixed by this method, not by the order in the Shows vector.
     */
    public String[] getVisibleColumns() {
        Vector v = new Vector();
        v.addElement(TPAID);
        v.addElement(AGREEMENTID);
        if (isSenderIDVisible())
            v.addElement(SENDERID);
        if (isSenderNameVisible())
            v.addElement(SENDERNAME);
        if (isReceiverIDVisible())
            v.addElement(RECEIVERID);
        if (isReceiverNameVisible())
            v.addElement(RECEIVERNAME);
        if (isStatusVisible())
            v.addElement(STATUS);
        if (isDataschemaVisible())
            v.addElement(DATASCHEMA);
        if (isDescriptionVisible())
            v.addElement(DESCRIPTION);
        if (isLastModifiedVisible())
            v.addElement(LASTMODIFIED);
        if (isSenderUnitNameVisible())
            v.addElement(SENDERUNITNAME);
        if (isReceiverUnitNameVisible())
            v.addElement(RECEIVERUNITNAME);
        String[] cols = new String[v.size()];
        v.copyInto(cols);
        return cols;
    }

    @Override
    public void setSortColumns(final String[][] columnOrder) {
        if (columnOrder == null || columnOrder.length == 0)
            remove(SORTS);
        put(SORTS, columnOrder);
    }

    public String[][] getSortColumns() {
        String[][] sort = (String[][]) get(SORTS);
        return sort;
    }

    public void clearSortColumns() {
        remove(SORTS);
    }

    /**
     * Stores a {column, "ASC"/"DESC"} pair, the form that the non-MWS getSort, getSortColumn and
     * isSortAscending cast to String[]; null or "" removes any sort.
     */
    public void setSortColumn(final String col, final boolean asc) {
        if (col == null || col.length() == 0)
            remove(SORTS);
        else
            put(SORTS, new String[] { col, asc ? "ASC" : "DESC" });
    }

    public String getSortColumn() {
        String[] sort = (String[]) get(SORTS);
        return sort == null ? null : sort[0];
    }

    public boolean isSortAscending() {
        String[] sort = (String[]) get(SORTS);
        // Compares exactly with "ASC", which is what setSortColumn stores; a missing sort counts
        // as not ascending.
        return sort != null && sort[1].equals("ASC");
    }

    @Override
    public String toSql() {
        return toSql(false);
    }

    /**
     * Delegates to Query.toSql; the agg flag does not change the result here.
     */
    public String toSql(boolean agg) {
        return super.toSql();
    }

    @Override
    protected Vector getColumns() {
        Vector v = new Vector();
        if (Config.isMWS()) {
            v.add("t.TpaID");
            v.add("t.AgreementID");
            if (isSenderIDVisible())
                v.add("t.SenderID");
            if (isSenderNameVisible())
                v.add("s.CorporationName");
            if (isReceiverIDVisible())
                v.add("t.ReceiverID");
            if (isReceiverNameVisible())
                v.add("r.CorporationName");
            if (isStatusVisible())
                v.add("t.Status");
            if (isDataschemaVisible())
                v.add("t.DataSchema");
            if (isDescriptionVisible())
                v.add("t.Description");
            if (isLastModifiedVisible())
                v.add("t.LastModified");
            if (isSenderNameVisible())
                v.add("s.OrgUnitName");
            if (isReceiverNameVisible())
                v.add("r.OrgUnitName");
        }
        else {
            for (int i = 0; i < KEYS.length; i++) {
                v.addElement("t." + KEYS[i]);
            }
        }
        return v;
    }

    /**
     * Stay null until preSql fills them, so getTableClause throws NullPointerException and
     * getJoinClauses returns null if called before preSql.
     */
    protected Vector from_tables = null;

    protected Vector join_clauses = null;

    @Override
    public void preSql() {
        from_tables = new Vector();
        join_clauses = new Vector();
        from_tables.addElement("TPA t");
        from_tables.addElement("Partner s");
        from_tables.addElement("Partner r");
        join_clauses.addElement("t.SenderID = s.PartnerID");
        join_clauses.addElement("t.ReceiverID = r.PartnerID");
    }

    @Override
    protected String getTableClause() {
        // Yields "\tTPA t,\n\tPartner s,\n\tPartner r" for the tables set by preSql: tab first,
        // and a comma and newline between entries but not after the last one.
        StringBuffer buf = new StringBuffer("\t");
        for (int i = 0; i < from_tables.size(); i++) {
            buf.append(from_tables.elementAt(i));
            if (i < from_tables.size() - 1)
                buf.append(",\n\t");
        }
        return buf.toString();
    }

    /**
     * Produces "t.<col> = <literal>", with the literal built by Query.generateStringLit(val,
     * false); col is a bare key name such as AgreementID.
     */
    private String generateClause(String col, String val) {
        StringBuffer clause = new StringBuffer();
        clause.append("t.").append(col).append(" ");
        String s_val = generateStringLit(val, false);
        clause.append("= ").append(s_val);
        return clause.toString();
    }

    /**
     * One value gives a single equality; several give a parenthesized OR chain, for {a, b} "
     * (t.SenderID = <a> OR t.SenderID = <b> )". An empty array would produce " ( )", so callers
     * pass only non-empty arrays.
     */
    private String generateClauses(String col, String[] val) {
        StringBuffer clause = new StringBuffer();
        if (val.length == 1) {
            clause.append("t.").append(col).append(" ");
            String s_val = generateStringLit(val[0], false);
            clause.append("= ").append(s_val);
        }
        else {
            clause.append(" (");
            for (int i = 0; i < val.length; i++) {
                if (i > 0) {
                    clause.append(" OR ");
                }
                clause.append("t.").append(col).append(" ");
                String s_val = generateStringLit(val[i], false);
                clause.append("= ").append(s_val);
            }
            clause.append(" )");
        }
        return clause.toString();
    }

    @Override
    protected Vector getJoinClauses() {
        return join_clauses;
    }

    @Override
    protected Vector getWhereClauses() {
        Vector clauses = new Vector();
        // MWS mode passes the raw stored object (String, String[] or the opVal IData) to
        // Query.generateClause; AgreementID and Description use the four-argument form with true,
        // true, the others the three-argument form with false, and name filters target the Partner
        // aliases s and r.
        if (Config.isMWS()) {
            Object o = get(AGREEMENTID);
            if (o != null) {
                clauses.addElement(Query.generateClause("t.AgreementID", o,
                        true, true));
            }
            o = get(SENDERID);
            if (o != null) {
                clauses.addElement(Query.generateClause("t.SenderID", o, false));
            }
            o = get(SENDERNAME);
            if (o != null) {
                clauses.addElement(Query.generateClause("s.CorporationName", o,
                        false));
            }
            o = get(RECEIVERID);
            if (o != null) {
                clauses.addElement(Query.generateClause("t.ReceiverID", o,
                        false));
            }
            o = get(RECEIVERNAME);
            if (o != null) {
                clauses.addElement(Query.generateClause("r.CorporationName", o,
                        false));
            }
            o = get(STATUS);
            if (o != null) {
                clauses.addElement(Query.generateClause("t.Status", o, false));
            }
            o = get(DATASCHEMA);
            if (o != null) {
                clauses.addElement(Query.generateClause("t.DataSchema", o,
                        false));
            }
            o = get(DESCRIPTION);
            if (o != null) {
                clauses.addElement(Query.generateClause("t.Description", o,
                        true, true));
            }
            o = get(TPAID);
            if (o != null) {
                clauses.addElement(Query
                        .generateClause("t.TpaID", o, false));
            }
        }
        else {
            // Non-MWS mode filters only on sender, receiver, agreement, status, schema, export and
            // init service; names, Description and TpaID set on the query add no clause here.
            String[] s2 = getSenderID();
            if (s2 != null && s2.length != 0) {
                clauses.addElement(generateClauses(SENDERID, s2));
            }
            s2 = getReceiverID();
            if (s2 != null && s2.length != 0) {
                clauses.addElement(generateClauses(RECEIVERID, s2));
            }
            // getString casts, so in this mode AgreementID must hold the single-String form.
            String s = getString(AGREEMENTID);
            if (s != null) {
                clauses.addElement(generateClause(AGREEMENTID, s));
            }
            s = getString(STATUS);
            if (s != null) {
                clauses.addElement(generateClause(STATUS, s));
            }
            s = getString(DATASCHEMA);
            if (s != null) {
                clauses.addElement(generateClause(DATASCHEMA, s));
            }
            s = getString(EXPORTSERVICE);
            if (s != null) {
                clauses.addElement(generateClause(EXPORTSERVICE, s));
            }
            s = getString(INITSERVICE);
            if (s != null) {
                clauses.addElement(generateClause(INITSERVICE, s));
            }
        }
        return clauses;
    }

    /**
     * Turns the interval into JDBC {ts '...'} bounds on LastModified in MWS mode and on
     * TimeCreated otherwise. A null bound adds no clause, and a null array yields no clauses at
     * all.
     */
    @Override
    protected Vector<String> getNormalizedTimestamps(Timestamp[] time) {
        // The column is chosen once: LastModified in MWS mode, TimeCreated otherwise.
        String field = "";
        if (Config.isMWS()) {
            field = LASTMODIFIED;
        }
        else {
            field = CREATED;
        }

        Vector<String> clauses = new Vector<String>();
        String t1 = "", t2 = "";
        if (time != null) {
            int type = getTimeIntervalType();
            // Types 1 and 2 format the bounds with a SimpleDateFormat set to UTC, unless the
            // system property tn.db.TNLocalDateFormat equals "true" (ignoring case), in which case
            // the JVM default zone is used.
            if (type == 1 || type == 2) {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss.SSS");
                String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat",
                        "false");

                if (!actAsTN61.equalsIgnoreCase("true")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                if (time[0] != null) {
                    t1 = sdf.format(time[0]);
                    clauses.addElement("t." + field + " >= {ts '" + t1 + "'}");
                }
                if (time[1] != null) {
                    t2 = sdf.format(time[1]);
                    clauses.addElement("t." + field + " <= {ts '" + t2 + "'}");
                }
            }
            else {
                // Other types use Timestamp.toString text, which renders in the JVM default zone;
                // with the property "true" that text is read as if it were UTC and then formatted
                // in the default zone, moving the wall-clock time.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss.SSS");
                SimpleDateFormat gmt_TZ = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                gmt_TZ.setTimeZone(TimeZone.getTimeZone("UTC"));
                String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat",
                        "false");
                if (time[0] != null) {
                    t1 = time[0].toString();
                    if (actAsTN61.equalsIgnoreCase("true")) {
                        try {
                            // gmt_TZ has no fraction field, so parse reads up to the seconds and
                            // leaves the fraction unread; the nanos are added back as
                            // milliseconds. In a UTC+2 JVM "…10:00:00.5" parses to 10:00 UTC,
                            // gains 500 ms and prints as "…12:00:00.500".
                            Date d1 = gmt_TZ.parse(t1);
                            d1.setTime(d1.getTime() + time[0].getNanos() / 1000000);
                            t1 = sdf.format(d1);
                        }
                        catch (ParseException pex) {
                        }
                    }
                    clauses.addElement("t." + field + " >= {ts '" + t1 + "'}");
                }
                if (time[1] != null) {
                    t2 = time[1].toString();
                    if (actAsTN61.equalsIgnoreCase("true")) {
                        try {
                            Date d1 = gmt_TZ.parse(t2);
                            d1.setTime(d1.getTime() + time[1].getNanos() / 1000000);
                            t2 = sdf.format(d1);
                        }
                        catch (ParseException pex) {
                        }
                    }
                    clauses.addElement("t." + field + " <= {ts '" + t2 + "'}");
                }
            }
        }
        return clauses;
    }

    @Override
    protected String getPostSql() {
        // Returns whatever getSort builds, which is null when no usable sort is set.
        String po_tmp = getSort();
        return po_tmp;
    }

    protected String getSort() {
        // Each {column, direction} row goes through getStandardColSort, and rows that map to null
        // are skipped; the first kept row adds the "ORDER BY\n\t" prefix and later ones ",\n\t".
        // With {{"Status","desc"},{"Foo","ASC"}} and Status visible the result is "ORDER
        // BY\n\tt.Status DESC". If no row is kept, null is returned.
        if (Config.isMWS()) {
            String[][] sorts = (String[][]) get(SORTS);
            if (sorts == null || sorts.length == 0)
                return null;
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
                    }
                    else {
                        sb.append(",\n\t");
                        sb.append(col);
                    }
                }
            }
            if (sb.length() > 0)
                return sb.toString();
            else
                return null;
        }

        // This mode reads the single String[] pair and ignores visibility flags; it also accepts
        // TimeCreated, sorts sender and receiver by partner corporation and unit name, and returns
        // null for any other column.
        StringBuffer post = null;
        String[] sort = (String[]) get(SORTS);
        String ob = "ORDER BY ";
        if (sort != null && sort[0] != null && sort[1] != null) {
            String dir = sortDirection(sort[1]);
            if (sort[0].equals(CREATED)) {
                return ob + "t." + CREATED + " " + dir;
            }
            else if (sort[0].equals(SENDERID)) {
                return ob + "s.CorporationName " + dir + ", s.OrgUnitName "
                        + dir;
            }
            else if (sort[0].equals(RECEIVERID)) {
                return ob + "r.CorporationName " + dir + ", r.OrgUnitName "
                        + dir;
            }
            else if (sort[0].equals(AGREEMENTID)) {
                return ob + "t." + AGREEMENTID + " " + dir;
            }
            else if (sort[0].equals(STATUS)) {
                return ob + "t." + STATUS + " " + dir;
            }
            else if (sort[0].equals(DATASCHEMA)) {
                return ob + "t." + DATASCHEMA + " " + dir;
            }
            else if (sort[0].equals(EXPORTSERVICE)) {
                return ob + "t." + EXPORTSERVICE + " " + dir;
            }
            else if (sort[0].equals(INITSERVICE)) {
                return ob + "t." + INITSERVICE + " " + dir;
            }
        }
        return null;
    }

    /**
     * Factory that returns a new query typed as IData, with only the empty Shows vector set.
     */
    public static IData create() {
        return new TPAQuery();
    }

    /**
     * Only "DESC" after trimming, in any case, gives DESC; everything else, null included, gives
     * ASC, so " desc " becomes DESC and "down" becomes ASC.
     */
    private static String sortDirection(String dir) {
        return dir != null && dir.trim().equalsIgnoreCase("DESC") ? "DESC"
                : "ASC";
    }

    /**
     * AgreementID is always sortable; every other column is sortable only while a visibility flag
     * is set. SenderName and ReceiverName check the ID flags, and each partner column expands to
     * corporation name then unit name, both in the same direction.
     */
    protected String getStandardColSort(String col, String dir) {
        if (col == null)
            return null;
        dir = sortDirection(dir);
        if (col.equals(AGREEMENTID)) {
            return "t." + AGREEMENTID + " " + dir;
        }
        else if (col.equals(SENDERID)) {
            if (!isSenderIDVisible())
                return null;
            return "s.CorporationName " + dir + ", s.OrgUnitName " + dir;
        }
        else if (col.equals(SENDERNAME)) {
            if (!isSenderIDVisible())
                return null;
            return "s.CorporationName " + dir + ", s.OrgUnitName " + dir;
        }
        else if (col.equals(RECEIVERID)) {
            if (!isReceiverIDVisible())
                return null;
            return "r.CorporationName " + dir + ", r.OrgUnitName " + dir;
        }
        else if (col.equals(RECEIVERNAME)) {
            if (!isReceiverIDVisible())
                return null;
            return "r.CorporationName " + dir + ", r.OrgUnitName " + dir;
        }
        else if (col.equals(STATUS)) {
            if (!isStatusVisible())
                return null;
            return "t." + STATUS + " " + dir;
        }
        else if (col.equals(DATASCHEMA)) {
            if (!isDataschemaVisible())
                return null;
            return "t." + DATASCHEMA + " " + dir;
        }
        else if (col.equals(DESCRIPTION)) {
            if (!isDescriptionVisible())
                return null;
            return "t." + DESCRIPTION + " " + dir;
        }
        else if (col.equals(TPAID)) {
            if (!isTPAIDVisible())
                return null;
            return "t." + TPAID + " " + dir;
        }
        else if (col.equals(LASTMODIFIED)) {
            if (!isLastModifiedVisible())
                return null;
            return "t." + LASTMODIFIED + " " + dir;
        }
        return null;
    }

    @Override
    protected String getDLSWhereClause() {
        StringBuffer str = new StringBuffer();
        StringBuffer strRoles = new StringBuffer();
        StringBuffer partnerCriteriaSql = new StringBuffer();
        String[] roles = RoleBasedAccess.getRoles();
        int size = roles.length;

        // Builds the role list once and reuses it in every subquery: each role becomes a quoted
        // literal with single quotes doubled, so a'b becomes 'a''b', and String.valueOf turns a
        // null role into the text null.
        strRoles.append("(");
        for (int i = 0; i < size; i++) {
            strRoles.append("'" + String.valueOf(roles[i]).replace("'", "''") + "'");
            if (i + 1 < size) {
                strRoles.append(", ");
            }
        }
        strRoles.append(")");

        // Open-ended correlated subquery: each use appends t.SenderID or t.ReceiverID to complete
        // the PartnerID comparison, and then the closing parenthesis.
        partnerCriteriaSql
                .append("\n\t\t\t\t\t( SELECT 1 FROM DLSPartnerCriteria\n"
                        + "\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n"
                        + "\t\t\t\t\tAND DLSPartnerCriteria.PartnerID = ");

        String userCheck = null;
        // Case-insensitive user name match, except for database type 4
        if (Datastore.DBTYPE != Datastore.DBTYPE_DB2) {
            // The user name is embedded as a literal with single quotes doubled; this branch
            // upper-cases it with the default locale to match UPPER(PartnerUser.UserName).
            userCheck = "\t\t\tWHERE UPPER(PartnerUser.UserName) = '"
                    + InvokeState.getCurrentUser().getName().toUpperCase().replace("'", "''")
                    + "'\n ";
        }
        else {
            userCheck = "\t\t\tWHERE PartnerUser.UserName = '"
                    + String.valueOf(InvokeState.getCurrentUser().getName()).replace("'", "''") + "'\n ";
        }
        // First branch: a 'VTPA' rule for one of the roles that either allows any partner or, with
        // PartnerCriteria = 0, lists the sender partner.
        str
                .append("\t\tEXISTS ( \n"
                        + "\t\t\tSELECT 1 \n"
                        + "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n"
                        + "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n"
                        + "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n"
                        + "\t\t\tAND DLSPermission.Permission = 'VTPA'\n"
                        + "\t\t\tAND DLSRuleRole.RoleName in ");
        str.append(strRoles);

        str
                .append("\n"
                        + "\t\t\tAND (DLSRule.AllowAny = 1 \n"
                        + "\t\t\t\tOR  (DLSRule.PartnerCriteria = 0 and EXISTS "
                        + partnerCriteriaSql
                        + "t."
                        + SENDERID
                        + " ) \n"
                        + "\t\t\t\t)\n");

        str.append("\t\t\t)\n");
        str.append("\t\t)\n");

        // Second branch: the same kind of rule with PartnerCriteria = 0 that lists the receiver
        // partner; it has no AllowAny alternative.
        str
                .append("\t\tOR EXISTS ( \n"
                        + "\t\t\tSELECT 1 \n"
                        + "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n"
                        + "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n"
                        + "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n"
                        + "\t\t\tAND DLSPermission.Permission = 'VTPA'\n"
                        + "\t\t\tAND DLSRuleRole.RoleName in ");
        str.append(strRoles);

        str.append("\n" + "\t\t\tAND (  (DLSRule.PartnerCriteria = 0"
                + " and EXISTS " + partnerCriteriaSql + "t." + RECEIVERID
                + ") \n" + "\t\t\t\t)\n");

        str.append("\t\t\t)\n");
        str.append("\t\t)\n");

        // Third branch: a 'VTPA' rule with PartnerCriteria = 1 that lists neither the sender nor
        // the receiver in its partner criteria.
        str
                .append("\t\tOR EXISTS ( \n"
                        + "\t\t\tSELECT 1 \n"
                        + "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n"
                        + "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n"
                        + "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n"
                        + "\t\t\tAND DLSRule.PartnerCriteria = 1 \n"
                        + "\t\t\tAND DLSPermission.Permission = 'VTPA'\n"
                        + "\t\t\tAND DLSRuleRole.RoleName in ");
        str.append(strRoles);

        str.append("\n" + "\t\t\tAND ( NOT EXISTS " + partnerCriteriaSql + "t."
                + SENDERID + ") \n" + "\t\t\t\tAND  ( NOT EXISTS "
                + partnerCriteriaSql + "t." + RECEIVERID + " ) \n"
                + "\t\t\t\t)\n");

        str.append("\t\t\t)\n");
        // Within the third branch, rows where both SenderID and ReceiverID equal this fixed
        // literal are excluded.
        str
                .append("\t\t\tAND (t.SenderID <> '000000000000000000000000' OR t.ReceiverID <> '000000000000000000000000')\n");
        str.append("\t\t)\n");

        // Fourth branch: the sender belongs to a profile group named by a 'VTPA' rule for one of
        // the roles.
        str.append("\t\tOR t." + SENDERID + " in (\n "
                + "\t\t\tSELECT PartnerProfileGroup.PartnerID \n"
                + "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, "
                + "DLSProfileGroupCriteria, PartnerProfileGroup \n"
                + "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n"
                + "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n"
                + "\t\t\tAND DLSRule.DLSRuleID = DLSProfileGroupCriteria.DLSRuleID \n"
                + "\t\t\tAND PartnerProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID \n"
                + "\t\t\tAND DLSPermission.Permission = 'VTPA' AND DLSRuleRole.RoleName IN ");
        str.append(strRoles);
        str.append("\n\t\t)");

        // Fifth and sixth branches: the sender, or the receiver, is a partner linked to the
        // current user in PartnerUser, and some AllowSelf rule for the roles grants 'VTPA'.
        str.append("OR t." + SENDERID + " in ( \n"
                + "\t\t\tSELECT PartnerUser.PartnerID \n"
                + "\t\t\tFROM PartnerUser \n" + userCheck
                + "\t\t\tAND EXISTS ( \n" + "\t\t\t\tSELECT 1 \n"
                + "\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n"
                + "\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n"
                + "\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n"
                + "\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n"
                + "\t\t\t\tAND DLSPermission.Permission = '" + "VTPA"
                + "' AND DLSRuleRole.RoleName IN ");

        str.append(strRoles);

        str.append("\n\t\t\t) \n\t\t");

        str.append(")OR t." + RECEIVERID
                + " in ( \n" + "\t\t\tSELECT PartnerUser.PartnerID \n"
                + "\t\t\tFROM PartnerUser \n" + userCheck
                + "\t\t\tAND EXISTS ( \n" + "\t\t\t\tSELECT 1 \n"
                + "\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n"
                + "\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n"
                + "\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n"
                + "\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n"
                + "\t\t\t\tAND DLSPermission.Permission = '" + "VTPA"
                + "' AND DLSRuleRole.RoleName IN ");

        str.append(strRoles);

        str.append(" \n" + "\t\t\t) \n" + "\t\t)\n ");

        str.append("\t)");

        // Outside the OR'd branches, at least one 'VTPA' rule must exist for the roles at all.
        str.append("AND(\n");

        str
                .append("\t\tEXISTS ( \n"
                        + "\t\t\tSELECT 1 \n"
                        + "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n"
                        + "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n"
                        + "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n"
                        + "\t\t\tAND DLSPermission.Permission = 'VTPA'\n"
                        + "\t\t\tAND DLSRuleRole.RoleName in ");
        str.append(strRoles);
        str.append(" \n");
        str.append("\t\t\t) \n");

        return str.toString();
    }

}
