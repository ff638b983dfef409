/*
 * Holds the filter, column-visibility and sort settings for a search over document type
 * definitions, and turns them into SQL fragments for the inherited Query builder. Every setting is
 * kept in one IData map. Setters store each criterion under a key, either as a plain value or as
 * an IData of operator/value pairs plus an OR flag, and they remove the key on empty input.
 * getColumns, getTableClause, getWhereClauses, getNormalizedTimestamps, getDLSWhereClause and
 * getPostSql read those keys to build the select list, FROM list, conditions, role-based access
 * filter and ORDER BY. preSql must run before getTableClause, because it creates the FROM list.
 * The class also acts as an IData itself by handing out cursors over the same map.
 */
package com.wm.app.tn.db;

import com.ibm.icu.text.Normalizer;
import com.wm.app.tn.portal.RoleBasedAccess;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class BDTypeQuery
extends Query
implements IData {
    /**
     * Backing map for every criterion, the Shows visibility vector, the sort list and the
     * includeUnknown flag; all accessors reach it through ValuesEmulator.
     */
    IData data;
    static final String SHOWS = "Shows";
    static final String SORTS = "SortBy";
    static final String FLAGS = "flags";
    static final String VISIBLE = "visible";
    static final String FLDID = "fldId";
    static final String QUERIES = "queries";
    public static final String TYPEID = "TypeID";
    public static final String TYPENAME = "TypeName";
    public static final String TYPEDESCRIPTION = "TypeDescription";
    public static final String DELETED = "Deleted";
    public static final String TIMESTAMP = "LastModified";
    public static final String TYPE = "Type";
    public static final String COL_TYPE = "BDType";
    public static final String EXTRACTEDATTRIBUTE = "ExtractedAttribute";
    static final String TIME_INTERVAL = "IntervalType";
    static final String TIME_SINCE = "Since";
    static final String TIME_UNTIL = "Until";
    public static final String BIZDOCTYPEDEF_TBL = "BizDocTypeDef";
    public static final String BD_TBL = "bd";
    public static final String BIZDOCTYPEATTRIBUTE_TBL = "BizDocTypeAttribute";
    public static final String BDT_ATTR_TBL = "bdta";
    public static final String ATTRIBUTEID = "AttributeID";
    /**
     * Public and not final, so it can be reassigned at run time; getViewPermission returns it, and
     * the DLS access clause compares it with DLSPermission.Permission.
     */
    public static String VIEW_PERMISSION = "VDOCTYPE";
    public static final String INCL_UNKNOWN = "includeUnknown";

    /**
     * A new query has an empty visibility set, so only TypeID is selected until a set...Visible
     * call adds columns, and unknown entries are excluded by default.
     */
    public BDTypeQuery() {
        this.data = IDataFactory.create();
        this.put("Shows", new Vector());
        this.put(INCL_UNKNOWN, Boolean.FALSE);
    }

    /**
     * Cursors come straight from the backing map, so callers that treat this object as plain IData
     * see the same keys the setters write.
     */
    public IDataCursor getCursor() {
        return this.data.getCursor();
    }

    public IDataSharedCursor getSharedCursor() {
        return this.data.getSharedCursor();
    }

    /**
     * Only the plain and shared cursors are supported; the index, tree and hash cursor requests
     * throw.
     */
    public IDataIndexCursor getIndexCursor() {
        throw new UnsupportedOperationException("com.wm.app.tn.db.BDTypeQuery.getIndexCursor");
    }

    public IDataTreeCursor getTreeCursor() {
        throw new UnsupportedOperationException("com.wm.app.tn.db.BDTypeQuery.getTreeCursor");
    }

    public IDataHashCursor getHashCursor() {
        throw new UnsupportedOperationException("com.wm.app.tn.db.BDTypeQuery.getHashCursor");
    }

    final Object get(String key) {
        return ValuesEmulator.get(this.data, key);
    }

    /**
     * The cast assumes a String was stored; keys that hold an IData criterion or an array would
     * fail here.
     */
    final String getString(String key) {
        return (String) this.get(key);
    }

    /**
     * Strings are NFKC-normalized before storing, so compatibility forms collapse, e.g. a
     * full-width "ｆ" is stored as "f" and the ligature "ﬁ" as "fi". Arrays and IData values, such
     * as the opValue tables, are stored without normalization.
     */
    final void put(String key, Object value) {
        if (value instanceof String) {
            value = Normalizer.normalize((String) value, Normalizer.NFKC, 0);
        }
        ValuesEmulator.put(this.data, key, value);
    }

    final Object remove(String key) {
        return ValuesEmulator.remove(this.data, key);
    }

    /**
     * The data is replaced after the constructor has filled it, so the Shows vector and the
     * includeUnknown entry are put back into the new data.
     */
    public static IData create() {
        BDTypeQuery pq = new BDTypeQuery();
        pq.data = IDataFactory.create(6);
        pq.put("Shows", new Vector());
        pq.put(INCL_UNKNOWN, Boolean.FALSE);
        return pq;
    }

    /**
     * Subclasses can override this to make getDLSWhereClause check a different permission code.
     */
    protected String getViewPermission() {
        return VIEW_PERMISSION;
    }

    /**
     * A non-empty id becomes an exact-value criterion; null or "" clears it, so a criterion cannot
     * be set to the empty string.
     */
    public void setTypeID(String typeID) {
        if (typeID != null && typeID.length() > 0) {
            this.put("TypeID", typeID);
        } else {
            this.remove("TypeID");
        }
    }

    /**
     * The operator/value form stores an IData with "opValue" (rows of {operator, value}) and
     * "isOR", which the where-clause generator later reads. It replaces any single-value criterion
     * under the same key.
     */
    public void setTypeID(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0) {
            this.put("TypeID", IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", isORquery}}));
        } else {
            this.remove("TypeID");
        }
    }

    public void setType(String type) {
        if (type != null && type.length() > 0) {
            this.put("Type", type);
        } else {
            this.remove("Type");
        }
    }

    public void setType(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0) {
            this.put("Type", IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", isORquery}}));
        } else {
            this.remove("Type");
        }
    }

    public void setTypeName(String TypeName) {
        if (TypeName != null && TypeName.length() > 0) {
            this.put(TYPENAME, TypeName);
        } else {
            this.remove(TYPENAME);
        }
    }

    public void setTypeName(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0) {
            this.put(TYPENAME, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", isORquery}}));
        } else {
            this.remove(TYPENAME);
        }
    }

    public void setTypeDescription(String TypeDescription) {
        if (TypeDescription != null && TypeDescription.length() > 0) {
            this.put(TYPEDESCRIPTION, TypeDescription);
        } else {
            this.remove(TYPEDESCRIPTION);
        }
    }

    public void setTypeDescription(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0) {
            this.put(TYPEDESCRIPTION, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", isORquery}}));
        } else {
            this.remove(TYPEDESCRIPTION);
        }
    }

    /**
     * Only "true" or "false", in any case, set the flag, stored as the Integer 1 or 0; any other
     * text, null or "" removes the criterion instead of failing.
     */
    public void setDeleted(String deleted) {
        if (deleted != null && deleted.length() > 0) {
            if (deleted.equalsIgnoreCase("true")) {
                this.put("Deleted", 1);
            } else if (deleted.equalsIgnoreCase("false")) {
                this.put("Deleted", 0);
            } else {
                this.remove("Deleted");
            }
        } else {
            this.remove("Deleted");
        }
    }

    /**
     * Each row keeps its operator, and its value is mapped to "1" for "true" in any case and to
     * "0" for anything else, so "yes" becomes "0". The copy is sized by the width of the first
     * row, and only columns 0 and 1 are filled.
     */
    public void setDeleted(String[][] opVal, boolean isORquery) {
        if (opVal != null && opVal.length > 0) {
            String[][] opValTemp = new String[opVal.length][opVal[0].length];
            for (int i = 0; i < opVal.length; ++i) {
                opValTemp[i][0] = opVal[i][0];
                if (opVal[i][1].equalsIgnoreCase("true")) {
                    opValTemp[i][1] = "1";
                    continue;
                }
                opValTemp[i][1] = "0";
            }
            this.put("Deleted", IDataFactory.create(new Object[][]{{"opValue", opValTemp}, {"isOR", isORquery}}));
        } else {
            this.remove("Deleted");
        }
    }

    /**
     * The interval code is stored as a string and read back by getTimeIntervalType; 0 or absent
     * means no time filter, and -1 is reserved for the explicit since/until range.
     */
    public void setTimeInterval(int which) {
        this.put("IntervalType", Integer.toString(which));
    }

    /**
     * The ends are stored as UTC strings, and a null end removes its key, so a one-sided range
     * like "since X" is allowed. The type is always forced to -1 so getTimeInterval reads these
     * keys.
     */
    public void setTimeInterval(Timestamp since, Timestamp until) {
        if (since != null) {
            this.put("Since", SQLWrappers.getTimestampAsUTCString(since));
        } else {
            this.remove("Since");
        }
        if (until != null) {
            this.put("Until", SQLWrappers.getTimestampAsUTCString(until));
        } else {
            this.remove("Until");
        }
        this.put("IntervalType", Integer.toString(-1));
    }

    /**
     * Shorthand for one "=" criterion in OR mode; it appends to, not replaces, any attribute
     * criteria already set.
     */
    public void setExtractedAttributes(String Attributes) {
        Object o = this.get("ExtractedAttribute");
        if (Attributes != null && Attributes.length() > 0) {
            this.setExtractedAttributes(new String[][]{{"=", Attributes}}, true);
        } else if (o == null) {
            this.remove("ExtractedAttribute");
        }
    }

    /**
     * Attribute criteria accumulate: each call appends one {opValue, isOR} IData to the stored
     * array. For example, two calls yield a two-element array and thus two ANDed where clauses. A
     * null or empty opVal leaves an existing non-empty array untouched.
     */
    public void setExtractedAttributes(String[][] opVal, boolean isORquery) {
        Object o = this.get("ExtractedAttribute");
        IData[] prevExtractedAttribs = (IData[]) o;
        if (opVal != null && opVal.length > 0) {
            IData[] finalExtractedAttribs = null;
            IData idataTobeAdded = IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", isORquery}});
            ArrayList<IData> myArrList = new ArrayList<IData>();
            if (prevExtractedAttribs != null) {
                finalExtractedAttribs = new IData[prevExtractedAttribs.length + 1];
                List myList = Arrays.asList(prevExtractedAttribs);
                myArrList.addAll(myList);
                myArrList.add(idataTobeAdded);
                myArrList.toArray(finalExtractedAttribs);
            } else {
                finalExtractedAttribs = new IData[1];
                myArrList.add(idataTobeAdded);
                myArrList.toArray(finalExtractedAttribs);
            }
            this.put("ExtractedAttribute", finalExtractedAttribs);
        } else if (prevExtractedAttribs == null || prevExtractedAttribs.length == 0) {
            this.remove("ExtractedAttribute");
        }
    }

    public Object getTypeID() {
        return this.get("TypeID");
    }

    public Object getType() {
        return this.get("Type");
    }

    public Object getTypeName() {
        return this.get(TYPENAME);
    }

    public Object getTypeDescription() {
        return this.get(TYPEDESCRIPTION);
    }

    public Object getDeleted() {
        return this.get("Deleted");
    }

    /**
     * Returns null when no interval is set and the two stored ends for type -1, either of which
     * may be null. Any other code is turned into a range by the inherited generateTimeInterval.
     */
    public Timestamp[] getTimeInterval() {
        int type = this.getTimeIntervalType();
        if (type == 0) {
            return null;
        }
        if (type == -1) {
            Timestamp[] t = new Timestamp[2];
            String since = this.getString("Since");
            String until = this.getString("Until");
            // Timestamp.valueOf needs the JDBC "yyyy-mm-dd hh:mm:ss[.f...]" form and throws
            // IllegalArgumentException on any other text.
            t[0] = since == null ? null : Timestamp.valueOf(since);
            t[1] = until == null ? null : Timestamp.valueOf(until);
            return t;
        }
        return this.generateTimeInterval(type);
    }

    public int getTimeIntervalType() {
        String i_t = (String) this.get("IntervalType");
        // Integer.parseInt throws NumberFormatException if a non-numeric string was put under
        // IntervalType.
        return i_t == null ? 0 : Integer.parseInt(i_t);
    }

    public Object getExtractedAttributes() {
        return this.get("ExtractedAttribute");
    }

    public void setTimestampVisible(boolean visible) {
        this.setVisible("LastModified", visible);
    }

    public void setTypeVisible(boolean visible) {
        this.setVisible("Type", visible);
    }

    public void setTypeIDVisible(boolean visible) {
        this.setVisible("TypeID", visible);
    }

    public void setTypeNameVisible(boolean visible) {
        this.setVisible(TYPENAME, visible);
    }

    public void setTypeDescriptionVisible(boolean visible) {
        this.setVisible(TYPEDESCRIPTION, visible);
    }

    public void setDeletedVisible(boolean visible) {
        this.setVisible("Deleted", visible);
    }

    public boolean isTimestampVisible() {
        return this.getVisible("LastModified");
    }

    public boolean isTypeVisible() {
        return this.getVisible("Type");
    }

    public boolean isTypeIDVisible() {
        return this.getVisible("TypeID");
    }

    public boolean isTypeNameVisible() {
        return this.getVisible(TYPENAME);
    }

    public boolean isTypeDescriptionVisible() {
        return this.getVisible(TYPEDESCRIPTION);
    }

    public boolean isDeletedVisible() {
        return this.getVisible("Deleted");
    }

    /**
     * Shows works as a set of logical column names: a name is added at most once, and removing one
     * that is absent does nothing.
     */
    protected void setVisible(String which, boolean show) {
        Vector shows = (Vector) this.get("Shows");
        int idx = shows.indexOf(which);
        if (idx < 0) {
            if (show) {
                shows.addElement(which);
            }
        } else if (!show) {
            shows.removeElement(which);
        }
    }

    protected boolean getVisible(String which) {
        Vector shows = (Vector) this.get("Shows");
        return shows.contains(which);
    }

    /**
     * Each row is {column, direction}. The array is stored as given, so later changes by the
     * caller show through, and null or empty clears sorting.
     */
    public void setSortColumns(String[][] columnOrder) {
        if (columnOrder == null || columnOrder.length == 0) {
            this.remove("SortBy");
        } else {
            this.put("SortBy", columnOrder);
        }
    }

    public String[][] getSortColumns() {
        String[][] sort = (String[][]) this.get("SortBy");
        return sort;
    }

    public void clearSortColumns() {
        this.remove("SortBy");
    }

    /**
     * Replaces any multi-column sort with this single column.
     */
    public void setSortColumn(String col, boolean asc) {
        this.put("SortBy", new String[][]{{col, asc ? "ASC" : "DESC"}});
    }

    public String getSortColumn() {
        String[][] sort = (String[][]) this.get("SortBy");
        // Only the first sort row is reported, even when setSortColumns stored several.
        return sort == null ? null : sort[0][0];
    }

    public boolean isSortAscending() {
        String[][] sort = (String[][]) this.get("SortBy");
        // The comparison is case-sensitive, so a stored "asc" reads as descending here, although
        // getSort accepts it.
        return sort != null && sort[0][1].equals("ASC");
    }

    public void clearSortColumn() {
        this.remove("SortBy");
    }
    static final String[] TABLES_LEFT = new String[]{"BizDocTypeDef", "bd"};
    static final String[][] TABLES_RIGHT = new String[0][];
    static final String[] COLUMNS = new String[]{"bd.TypeID", "bd.TypeName", "bd.TypeDescription", "bd.Deleted", "bd.TypeDisplayCategory", "bd.LastModified", "bd.BDType"};
    protected Vector<String> from_tables = null;
    protected Vector<String> join_clauses = null;

    /**
     * Must run before getTableClause, which reads from_tables; each call starts a fresh list
     * holding only the aliased type table.
     */
    public void preSql() {
        this.from_tables = new Vector();
        this.from_tables.addElement("BizDocTypeDef bd");
    }

    public String toSql() {
        return this.toSql(false);
    }

    /**
     * Delegates to the inherited builder, which calls back into the column, table, where and
     * post-SQL hooks below.
     */
    public String toSql(boolean agg) {
        String sql = super.toSql();
        return sql;
    }

    /**
     * TypeID is always selected first; the other columns follow in a fixed order that matches
     * getVisibleColumns, so result positions line up with its names.
     */
    protected Vector<String> getColumns() {
        Vector<String> v = new Vector<String>();
        v.addElement("bd.TypeID");
        if (this.isTypeNameVisible()) {
            v.addElement("bd.TypeName");
        }
        if (this.isTypeVisible()) {
            v.addElement("bd.BDType");
        }
        if (this.isTypeDescriptionVisible()) {
            v.addElement("bd.TypeDescription");
        }
        if (this.isDeletedVisible()) {
            v.addElement("bd.Deleted");
        }
        if (this.isTimestampVisible()) {
            v.addElement("bd.LastModified");
        }
        return v;
    }

    /**
     * Joins entries with a comma, newline and tab, e.g. {"A a","B b"} gives "\tA a,\n\tB b"; only
     * the last entry has no trailing comma.
     */
    protected String getTableClause() {
        StringBuffer buf = new StringBuffer("\t");
        for (int i = 0; i < this.from_tables.size(); ++i) {
            buf.append(this.from_tables.elementAt(i));
            if (i >= this.from_tables.size() - 1) continue;
            buf.append(",\n\t");
        }
        return buf.toString();
    }

    /**
     * Returns join_clauses as held; nothing in this class assigns it.
     */
    protected Vector<String> getJoinClauses() {
        return this.join_clauses;
    }

    /**
     * Builds one clause per criterion that is present. Name and description go through the
     * four-argument generateClause with two true flags, while ids and type use the three-argument
     * form with false. Deleted is compared numerically, and attribute criteria may add several
     * clauses.
     */
    protected Vector<String> getWhereClauses() {
        Vector<String> clauses = new Vector<String>();
        Object o = this.get("TypeID");
        if (o != null) {
            clauses.addElement(BDTypeQuery.generateClause("bd.TypeID", o, false));
        }
        if ((o = this.get(TYPENAME)) != null) {
            clauses.addElement(BDTypeQuery.generateClause("bd.TypeName", o, true, true));
        }
        if ((o = this.get("Type")) != null) {
            clauses.addElement(BDTypeQuery.generateClause("bd.BDType", o, false));
        }
        if ((o = this.get(TYPEDESCRIPTION)) != null) {
            clauses.addElement(BDTypeQuery.generateClause("bd.TypeDescription", o, true, true));
        }
        if ((o = this.get("Deleted")) != null) {
            clauses.addElement(BDTypeQuery.generateNumericClause("bd.Deleted", o));
        }
        if ((o = this.get("ExtractedAttribute")) != null) {
            this.createExtractedAttributeClauses(o, clauses);
        }
        return clauses;
    }

    /**
     * Turns a since/until pair into ">=" and "<=" bounds on LastModified in JDBC escape form. A
     * null array yields no clauses, and a null end drops only its bound.
     */
    protected Vector<String> getNormalizedTimestamps(Timestamp[] time) {
        Vector<String> clauses = new Vector<String>();
        String t1 = "";
        String t2 = "";
        if (time != null) {
            int type = this.getTimeIntervalType();
            // For interval codes 1 and 2, the times are formatted in UTC unless the system
            // property tn.db.TNLocalDateFormat is "true", in which case the JVM zone is used.
            if (type == 1 || type == 2) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
                if (!actAsTN61.equalsIgnoreCase("true")) {
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                if (time[0] != null) {
                    t1 = simpleDateFormat.format(time[0]);
                    clauses.addElement("bd.LastModified >= {ts '" + t1 + "'}");
                }
                if (time[1] != null) {
                    t2 = simpleDateFormat.format(time[1]);
                    clauses.addElement("bd.LastModified <= {ts '" + t2 + "'}");
                }
            } else {
                // For other codes the timestamp's own toString is used, which renders in the JVM
                // default zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
                SimpleDateFormat gmt_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                gmt_TZ.setTimeZone(TimeZone.getTimeZone("UTC"));
                if (time[0] != null) {
                    t1 = time[0].toString();
                    // With the local-format property set, the text is re-read as a UTC time to
                    // whole seconds, the nanos are added back as milliseconds (e.g. 123456789 ns
                    // adds 123 ms), and the result is formatted in the default zone.
                    if (actAsTN61.equalsIgnoreCase("true")) {
                        try {
                            Date d1 = gmt_TZ.parse(t1);
                            d1.setTime(d1.getTime() + time[0].getNanos() / 1000000);
                            t1 = sdf.format(d1);
                        }
                        catch (ParseException e) {
                            // keep the unconverted timestamp string
                        }
                    }
                    clauses.addElement("bd.LastModified >= {ts '" + t1 + "'}");
                }
                if (time[1] != null) {
                    t2 = time[1].toString();
                    if (actAsTN61.equalsIgnoreCase("true")) {
                        try {
                            Date d1 = gmt_TZ.parse(t2);
                            d1.setTime(d1.getTime() + time[1].getNanos() / 1000000);
                            t2 = sdf.format(d1);
                        }
                        catch (ParseException e) {
                            // keep the unconverted timestamp string
                        }
                    }
                    clauses.addElement("bd.LastModified <= {ts '" + t2 + "'}");
                }
            }
        }
        return clauses;
    }

    /**
     * Restricts rows to types the caller's roles may see: an access rule must grant this view
     * permission to one of the roles. It must also either allow all transactions, list this type
     * in an include-type rule (DocTypeCriteria 0), or not list it in an exclude-type rule
     * (DocTypeCriteria 1).
     */
    protected String getDLSWhereClause() {
        StringBuffer str = new StringBuffer();
        String[] roles = RoleBasedAccess.getRoles();
        StringBuffer userRoles = new StringBuffer();
        StringBuffer docTypeCriteriaSql = new StringBuffer();
        int size = roles.length;
        userRoles.append("(");
        // Builds the IN list, e.g. roles {"ops","a'b"} give ('ops', 'a''b').
        for (int i = 0; i < size; ++i) {
            // quotes inside role names are doubled so they stay within the SQL literal
            userRoles.append("'" + String.valueOf(roles[i]).replace("'", "''") + "'");
            if (i + 1 >= size) continue;
            userRoles.append(", ");
        }
        userRoles.append(")");
        // This correlated subquery is shared by both criteria branches; it matches this row's
        // TypeID against the rule being tested.
        docTypeCriteriaSql.append("\n\t\t\t\t\t( SELECT 1 FROM DLSBizDocTypeDefCriteria\n\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID \n\t\t\t\t\tAND DLSBizDocTypeDefCriteria.TypeID = bd.TypeID ) \n");
        str.append("\t\tEXISTS ( \n\t\t\tSELECT 1 \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSPermission.Permission = '").append(this.getViewPermission()).append("'\n").append("\t\t\tAND DLSRuleRole.RoleName in ");
        str.append(userRoles);
        str.append("\n\t\t\tAND (DLSRule.AllowAllTransactions = 1 \n\t\t\t\tOR  (DLSRule.DocTypeCriteria = 0 and EXISTS ").append(docTypeCriteriaSql).append("\t\t\t\t)\n").append("\t\t\t\tOR  (DLSRule.DocTypeCriteria = 1 and NOT EXISTS ").append(docTypeCriteriaSql).append("\t\t\t\t)\n");
        str.append("\t\t\t)\n");
        str.append("\t\t)\n");
        return str.toString();
    }

    /**
     * Only when there are no other conditions and the user is privileged is a WHERE keyword opened
     * here; otherwise the exclusion is joined with AND to the conditions already in place.
     */
    protected String getPostSql() {
        StringBuilder postSql = new StringBuilder();
        if (this.getWhereClauses().size() <= 0 && this.getDateRangeWhereClauses().size() <= 0 && RoleBasedAccess.isPrivilagedUser()) {
            postSql.append("WHERE\n");
            if (this.indentSql) {
                postSql.append("\t");
            }
        } else {
            postSql.append(" AND ");
        }
        // Two fixed TypeID values are always excluded from results; the sort, if any, is appended
        // after this condition.
        postSql.append(" (TypeID <> '000000000000000000111111'AND TypeID <> 'B2BRecord---------------') \n");
        String sortSql = this.getSort();
        if (sortSql != null) {
            postSql.append(sortSql);
        }
        return postSql.toString();
    }

    /**
     * Rows with an unrecognized direction or an unsortable column are skipped, and null is
     * returned when none remain. For example, with TypeName visible,
     * {{"TypeName","desc"},{"Bogus","ASC"},{"TypeID",""}} gives "ORDER BY\n\tbd.TypeName
     * DESC,\n\tbd.TypeID ".
     */
    protected String getSort() {
        String[][] sorts = (String[][]) this.get("SortBy");
        if (sorts == null || sorts.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        String col = null;
        for (int i = 0; i < sorts.length; ++i) {
            String dir = BDTypeQuery.sortDirection(sorts[i][1]);
            if (dir == null) continue;
            col = this.getStandardColSort(sorts[i][0], dir);
            if (col == null) continue;
            if (first) {
                sb.append("ORDER BY\n\t");
                sb.append(col);
                first = false;
                continue;
            }
            sb.append(",\n\t");
            sb.append(col);
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Blank or null means no direction keyword, so the database default order applies. Any text
     * other than ASC or DESC, in any case and with surrounding spaces trimmed, returns null, which
     * makes getSort drop that column.
     */
    private static String sortDirection(String dir) {
        if (dir == null || dir.trim().length() == 0) {
            return "";
        }
        String d = dir.trim();
        if (d.equalsIgnoreCase("ASC")) {
            return "ASC";
        }
        if (d.equalsIgnoreCase("DESC")) {
            return "DESC";
        }
        return null;
    }

    /**
     * Returns logical names in the same order as getColumns, with TypeID always first.
     */
    public String[] getVisibleColumns() {
        Vector<String> v = new Vector<String>();
        v.addElement("TypeID");
        if (this.isTypeNameVisible()) {
            v.addElement(TYPENAME);
        }
        if (this.isTypeVisible()) {
            v.addElement("Type");
        }
        if (this.isTypeDescriptionVisible()) {
            v.addElement(TYPEDESCRIPTION);
        }
        if (this.isDeletedVisible()) {
            v.addElement("Deleted");
        }
        if (this.isTimestampVisible()) {
            v.addElement("LastModified");
        }
        String[] cols = new String[v.size()];
        v.copyInto(cols);
        return cols;
    }

    /**
     * TypeID and Type can always be sorted, but the other columns only while visible; a hidden or
     * unknown column returns null and is left out of ORDER BY.
     */
    protected String getStandardColSort(String col, String dir) {
        if (col == null) {
            return null;
        }
        if (col.equals("TypeID")) {
            return "bd.TypeID " + dir;
        }
        if (col.equals("LastModified")) {
            if (!this.isTimestampVisible()) {
                return null;
            }
            return "bd.LastModified " + dir;
        }
        if (col.equals(TYPEDESCRIPTION)) {
            if (!this.isTypeDescriptionVisible()) {
                return null;
            }
            return "bd.TypeDescription " + dir;
        }
        if (col.equals(TYPENAME)) {
            if (!this.isTypeNameVisible()) {
                return null;
            }
            return "bd.TypeName " + dir;
        }
        if (col.equals("Deleted")) {
            if (!this.isDeletedVisible()) {
                return null;
            }
            return "bd.Deleted " + dir;
        }
        if (col.equals("Type")) {
            return "bd.BDType " + dir;
        }
        return null;
    }

    /**
     * Each stored criterion becomes one clause. An equality OR criterion is a single EXISTS test
     * that hands the whole operator/value table to generateClause. Any other criterion becomes one
     * EXISTS or NOT EXISTS test per value, each compared with "=", grouped in parentheses.
     */
    private void createExtractedAttributeClauses(Object o, Vector<String> clauses) {
        if (o instanceof IData[]) {
            IData[] attributeIDs = (IData[]) o;
            for (int j = 0; j < attributeIDs.length; ++j) {
                StringBuffer strbuf = new StringBuffer(" ");
                boolean isOR = ValuesEmulator.getBoolean(attributeIDs[j], "isOR");
                String[][] opValue = (String[][]) ValuesEmulator.get(attributeIDs[j], "opValue");
                // Only the first row's operator decides the mode: "<>" gives NOT EXISTS tests, and
                // any other operator, including "<" or ">", is treated as equality.
                boolean isEquals = true;
                if ("=".equals(opValue[0][0])) {
                    isEquals = true;
                } else if ("<>".equals(opValue[0][0])) {
                    isEquals = false;
                }
                if (isOR && isEquals) {
                    strbuf.append("EXISTS (select 1 from BizDocTypeAttribute bdta\n\t");
                    strbuf.append("WHERE \n\t");
                    strbuf.append("bd.TypeID=bdta.TypeID");
                    strbuf.append(" AND \n\t");
                    strbuf.append(BDTypeQuery.generateClause("bdta.AttributeID", attributeIDs[j], false));
                    strbuf.append(")");
                    clauses.addElement(strbuf.toString());
                    continue;
                }
                String value = null;
                String existsClause = null;
                existsClause = isEquals ? "EXISTS " : "NOT EXISTS ";
                // Later rows' operators are ignored and each value is tested with "=". An AND
                // criterion of values a and b gives (EXISTS a AND EXISTS b). With "<>", AND mode
                // yields (NOT EXISTS a OR NOT EXISTS b), and OR mode yields (NOT EXISTS a AND NOT
                // EXISTS b).
                for (int i = 0; i < opValue.length; ++i) {
                    value = opValue[i][1];
                    String[][] opVal = new String[][]{{"=", value}};
                    if (i > 0) {
                        if (isOR) {
                            if ("<>".equals(opValue[0][0])) {
                                strbuf.append(" AND \n\t");
                            } else {
                                strbuf.append(" OR \n\t");
                            }
                        } else if ("<>".equals(opValue[0][0])) {
                            strbuf.append(" OR \n\t");
                        } else {
                            strbuf.append(" AND \n\t");
                        }
                    }
                    if (i == 0) {
                        strbuf.append("(");
                    }
                    strbuf.append(existsClause);
                    strbuf.append("(select 1 from BizDocTypeAttribute bdta\n");
                    strbuf.append("\t WHERE \n");
                    strbuf.append("\t bd.TypeID=bdta.TypeID");
                    strbuf.append(" AND \n\t");
                    strbuf.append(BDTypeQuery.generateClause("bdta.AttributeID", IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", isOR}}), false));
                    strbuf.append(")");
                    // The closing parenthesis for the group opened at the first value is added
                    // only after the last value.
                    if (i != opValue.length - 1) continue;
                    strbuf.append(")");
                }
                clauses.addElement(strbuf.toString());
            }
        }
    }

}
