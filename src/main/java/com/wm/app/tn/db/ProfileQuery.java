/*
 * Builds the SQL for a search over trading-partner profiles, together with the column labels for
 * its result rows. Criteria, shown columns, extended-field queries and sort order are kept as
 * entries in one IData map, and string values are NFKC-normalized when stored. preSql gives each
 * extended-field query and each shown extended field an index, then preWhereClauses rebuilds the
 * table, left-join, join and where vectors from those entries. getColumns, getTableClause,
 * getJoinClauses, getWhereClauses and getSort read that state, so preSql has to run first.
 * getDLSWhereClause adds row-level access checks built from the caller's roles and user name.
 */
package com.wm.app.tn.db;

import com.ibm.icu.text.Normalizer;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.ValuesEmulator;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Acts as a Query and also as an IData whose plain and shared cursors come from the inner map. The
 * generic query is stored through ValuesEmulator on this object, so it reaches the data by that
 * route and not through the put helper.
 */
public class ProfileQuery extends Query
    implements IData
{
    /**
     * Keys of internal map entries: Shows holds the names of shown standard columns, extFldShows
     * the IDs of extended fields to show, SortBy a String[][] of column and direction rows,
     * ExtendedFields the extended-field queries, and extFldsVisibleOnly String[5] entries for
     * fields that are shown but not queried.
     */
    static final String SHOWS = "Shows";
    static final String EXTFLDSHOWS = "extFldShows";
    static final String SORTS = "SortBy";
    static final String EXTFLDSQUERY = "ExtendedFields";
    static final String EXTFLDSVISIBLEONLY = "extFldsVisibleOnly";
    static final String FLAGS = "flags";
    static final String VISIBLE = "visible";
    /**
     * Keys inside the HashMap form of an extended-field query: the field ID, the IData holding
     * opValue and isOR, and the index string that preSql assigns.
     */
    static final String FLDID = "fldId";
    static final String QUERIES = "queries";
    static final String EXTFLDIDX = "extFldIdx";

  /**
   * Each name is both the map key for its criterion and the SQL column name; getTblFrCol picks the
   * alias that qualifies it, so p.CorporationName comes from CORP.
   */
  public static final String CORP = "CorporationName";
  public static final String UNIT = "OrgUnitName";
  public static final String IDTYPE = "Description";
  public static final String IDVALUE = "ExternalID";
  public static final String GROUP = "GroupName";
  public static final String STATUS = "Status";
  public static final String CITY = "City";
  public static final String STATE = "State_Province";
  public static final String ZIP = "Zip_PostalCode";
  public static final String COUNTRY = "Country";
  public static final String PID = "PartnerID";
  public static final String INTID = "InternalID";
  public static final String PID_IDTYPE = "IDType";
  public static final String GROUPID = "GroupID";
  public static final String PFID = "ProfileFieldID";
  public static final String IDT_TYPE = "Type";
  public static final String USERNAME = "Username"; 

  public static final String PARTNER_ID_ID = "PartnerIDID"; 

  public static final String SUBSTATUS = "Substatus";

  public static final String ONBOARDING = "Onboarding";
  public static final String PENDING = "Pending";

  public static final String EXTFLDNAME = "ProfileFieldName";
  public static final String EXTFLDVALUE = "ValueString";
  public static final String EXTFLDOP = "op";

  /**
   * Table names, each followed by the alias the generated SQL uses for it. Extended-field tables
   * get a per-field suffix, as in ppf_2 and pf_2.
   */
  public static final String PARTNER_TBL = "Partner";
  public static final String P_TBL = "p";
  public static final String ADDRESS_TBL = "Address";
  public static final String A_TBL = "a";
  public static final String PARTNERID_TBL = "PartnerID";
  public static final String PID_TBL = "pid";
  public static final String IDTYPE_TBL = "IDType";
  public static final String IDT_TBL = "idt";
  public static final String PROFILEGROUP_TBL = "ProfileGroup";
  public static final String PG_TBL = "pg";
  public static final String PARTNERPROFILEGROUP_TBL = "PartnerProfileGroup";
  public static final String PPG_TBL = "ppg";
  public static final String PROFILEFIELD_TBL = "ProfileField";
  public static final String PARTNERPROFILEFIELD_TBL = "PartnerProfileField";
  public static final String PF_TBL = "pf";
  public static final String PF_DEFAULT_VAL = "DefaultValue";
  public static final String PPF_TBL = "ppf";
  public static final String PU_TBL = "pu";
  public static final String PARTNERUSER_TBL = "PartnerUser";

    /**
     * Each shown extended field adds three result columns whose names end in its index, for
     * example ExtendedFieldName_2 and ExtendedFieldID_2. Under isMWS the value column's alias is
     * the literal EXPOSED_FLDVALUE_ followed by the index, not this constant.
     */
    public static final String EXPOSED_FLDNAME = "ExtendedFieldName";
    public static final String EXPOSED_FLDVALUE = "ExtendedFieldValue";
    public static final String EXPOSED_FLDID = "ExtendedFieldID";

    /**
     * Static and not final, so setViewPermission changes the permission used by every instance;
     * getViewPermission prefers the per-instance dlsPermission while that is set.
     */
    public static String VIEW_PERMISSION = "vprof";
    public static String VIEW_EXTENDED_FIELDS = "VEF";

    public static final String INCL_UNKNOWN = "includeUnknown"; 
    public static final String INCL_PENDING = "includePending"; 

    /**
     * When true, getColumns returns only p.PartnerID and getSort returns null, so the query
     * produces partner IDs with no ORDER BY.
     */
    private boolean intIdOnly = false;

    // set only while getDLSWhereClause builds its extended-field check
    private String dlsPermission = null;

    /**
     * Read by isWithDLS; when false, getDLSWhereClause returns null and no access clause is built.
     */
    public boolean WITH_DLS = true;

    /**
     * Backing map for every criterion and setting except intIdOnly, WITH_DLS and the SQL vectors,
     * which are plain fields.
     */
    IData data;


  public ProfileQuery()
  {
    // The four vectors are created here, so setVisible, getVisible, setExtFldVisible and preSql
    // cast them and use them without null checks.
    data = IDataFactory.create(6);
    put(SHOWS, new Vector());
    put(EXTFLDSHOWS, new Vector());
    put(EXTFLDSQUERY, new Vector());
    put(EXTFLDSVISIBLEONLY, new Vector());
    // includePending is not put here; isIncudePending returns false while that key is absent.
    put(INCL_UNKNOWN, Boolean.FALSE); 
  }

  /**
   * Delegates to the inner map, so anything that reads this object as an IData sees the same
   * entries that get and put use.
   */
  @Override
    public IDataCursor getCursor()
    {
        return data.getCursor();
    }

    @Override
    public IDataSharedCursor getSharedCursor()
    {
        return data.getSharedCursor();
    }

    /**
     * Only plain and shared cursors are supported; the index, tree and hash variants throw
     * UnsupportedOperationException.
     */
    public IDataIndexCursor getIndexCursor()
    {
        throw new UnsupportedOperationException("com.wm.app.tn.db.ProfileQuery.getIndexCursor");
    }

    @Override
    public IDataTreeCursor getTreeCursor()
    {
        throw new UnsupportedOperationException("com.wm.app.tn.db.ProfileQuery.getTreeCursor");
    }

    public IDataHashCursor getHashCursor()
    {
        throw new UnsupportedOperationException("com.wm.app.tn.db.ProfileQuery.getHashCursor");
    }

  final Object get(String key)
    {
        // Returns null for an absent key, and each getter below depends on that to mean no
        // criterion.
        return ValuesEmulator.get(data, key);
    }

  final String getString(String key)
  {
    // Throws ClassCastException when the key holds the IData stored by one of the String[][]
    // setters.
    return (String) get(key);
  }

  final void put(String key, Object val)
  {
      // Only direct String values are normalized, so full-width letters become their ASCII forms
      // before comparison. Arrays inside the opValue IData, booleans and vectors are stored as
      // given.
      if (val instanceof String) val = Normalizer.normalize((String) val, Normalizer.NFKC, 0);
      ValuesEmulator.put(data, key, val);
  }

  final Object remove(String key)
  {
    return ValuesEmulator.remove(data, key);
  }

  /**
   * Replaces the data map built by the constructor with a fresh one, and puts the Shows and
   * extended-field lists and the includeUnknown default into it again.
   */
  public static IData create()
  {
    ProfileQuery pq = new ProfileQuery();
    pq.data = IDataFactory.create(6);
    pq.put(SHOWS, new Vector());
    pq.put(EXTFLDSHOWS, new Vector());
    pq.put(EXTFLDSQUERY, new Vector());
    pq.put(EXTFLDSVISIBLEONLY, new Vector());
    pq.put(INCL_UNKNOWN, Boolean.FALSE);
    return pq;
  }

  public void setIncludeUnknown(boolean show)
  {
    // Stored boxed as Boolean, which put does not normalize; isIncludeUnknown reads it back with a
    // cast.
    put(INCL_UNKNOWN, show);
  }

  public boolean isIncludeUnknown()
  {
    // An absent entry counts as false, matching the default the constructor stores.
    Boolean inclUnknown = (Boolean)get(INCL_UNKNOWN);
    if (inclUnknown != null)
      return inclUnknown.booleanValue();
    return false;
  }

  public void setIncludePending(boolean show)
  {
    put(INCL_PENDING, show);
  }

  public boolean isIncudePending()
  {
    // The key is absent until setIncludePending runs, which gives false here and adds the p.Status
    // <> 'Pending' clause in preWhereClauses.
    Boolean inclPending = (Boolean)get(INCL_PENDING);
    if (inclPending != null)
      return inclPending.booleanValue();
    return false;
  }

  public void setIntIdOnly(boolean intIdOnly) {
    // Kept as a field, not in the map, so it cannot be seen through the IData cursors.
    this.intIdOnly = intIdOnly;
  }
  public boolean isIntIdOnly() {
    return intIdOnly;
  }

    public void setWithDLS(boolean withDLS) {
        WITH_DLS = withDLS;
    }

    public boolean isWithDLS() {
        return WITH_DLS;
    }

    public Vector getVisibleExtFlds() {
        return (Vector)get(EXTFLDSHOWS);
    }

  // ** Set criteria **
  public void setCorporation(String value)
  {
    // Single-value pattern shared by each setter below: a null or empty value removes the
    // criterion, and preWhereClauses then adds no where clause for it.
    if ( value != null && value.length() > 0 )
      put(CORP, value);
    else
      remove(CORP);
  }

  public void setCorporation(String[][] opVal, boolean isORquery)
  {
    // Array pattern shared by each setter below: stores an IData holding the op and value rows
    // under opValue and the combining flag under isOR. It uses the same key as the scalar form, so
    // whichever setter runs last wins.
    if ( opVal != null && opVal.length > 0 )
      put(CORP, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", Boolean.valueOf(isORquery)}}));
    else
      remove(CORP);
  }

  public void setUnit(String value)
  {
    if ( value != null && value.length() > 0 )
      put(UNIT, value);
    else
      remove(UNIT);
  }

  public void setUnit(String[][] opVal, boolean isORquery)
  {
    if ( opVal != null && opVal.length > 0 )
      put(UNIT, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", Boolean.valueOf(isORquery)}} ));
    else
      remove(UNIT);
  }

  public void setID(String type, String value)
  {
    // Both type and value must be non-empty; if either is missing, both keys are removed, so the
    // ID test is never half applied.
    if ( type == null || type.length() <= 0 || value == null || value.length() <= 0 ) {
      remove(IDTYPE);
      remove(IDVALUE);
    }
    else {
      put(IDTYPE, type);
      put(IDVALUE, value);
    }

    // Runs after the store or removal and logs whichever part was given alone; nothing is logged
    // when both are given or both are empty.
    if ( type != null && type.length() > 0 && (value == null || value.length() == 0) )
      SystemLog2.logInfo(3, 4279, type);
    else if (value != null && value.length() > 0 && (type == null || type.length() == 0))
      SystemLog2.logInfo(3, 4280, value);
  }
  public void setID(String[][] typeVal, boolean isORquery)
  {
      // Each row is read as {type, value} and split into two parallel arrays. Both IData copies
      // get the same isOR, although generateIDQueryClause reads it only from the types entry.
      if ( typeVal != null && typeVal.length != 0 ) {
        int size = typeVal.length;
        String idtypes[] = new String[size];
        String idvalues[] = new String[size];

        for(int i=0; i<size ;i++) {
            idtypes[i] = typeVal[i][0];
            idvalues[i] = typeVal[i][1];
        }
        // When IDTYPE holds an IData, preWhereClauses sends both entries to generateIDQueryClause
        // in place of the scalar comparison.
        put(IDTYPE, IDataFactory.create(new Object[][]{{"idtypes", idtypes}, {"isOR", Boolean.valueOf(isORquery)}}));
        put(IDVALUE, IDataFactory.create(new Object[][]{{"idvalues", idvalues}, {"isOR", Boolean.valueOf(isORquery)}}));
      }
  }


  public void setUsername(String username)
  {
    if ( username != null && username.length() > 0 )
      put(USERNAME, username);      
    else
      remove(USERNAME);
  }

  public void setUsername(String[][] opVal, boolean isORquery)
  {
    if ( opVal != null && opVal.length > 0 )
      put(USERNAME, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", Boolean.valueOf(isORquery)}}));
    else
      remove(USERNAME);
  }

  public void setGroup(String value)
  {
    if ( value != null && value.length() > 0 )
      put(GROUP, value);
    else
      remove(GROUP);
  }

  public void setGroup(String[][] opVal, boolean isORquery)
  {
    if ( opVal != null && opVal.length > 0 )
      put(GROUP, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", Boolean.valueOf(isORquery)}}));
    else
      remove(GROUP);
  }

  public void setStatus(String value)
  {
    if ( value != null && value.length() > 0 )
      put(STATUS, value);
    else
      remove(STATUS);
  }

  public void setStatus(String[][] opVal, boolean isORquery)
  {
    if ( opVal != null && opVal.length > 0 )
      put(STATUS, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", Boolean.valueOf(isORquery)}}));
    else
      remove(STATUS);
  }

  public void setSubstatus(String value)
  {
    if ( value != null && value.length() > 0 )
      put(SUBSTATUS, value);
    else
      remove(SUBSTATUS);
  }

  public void setSubstatus(String[][] opVal, boolean isORquery)
  {
    if ( opVal != null && opVal.length > 0 )
      put(SUBSTATUS, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", Boolean.valueOf(isORquery)}}));
    else
      remove(SUBSTATUS);
  }

  public void setCity(String value)
  {
    if ( value != null && value.length() > 0 )
      put(CITY, value);
    else
      remove(CITY);
  }

  public void setCity(String[][] opVal, boolean isORquery)
  {
    if ( opVal != null && opVal.length > 0 )
      put(CITY, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", Boolean.valueOf(isORquery)}}));
    else
      remove(CITY);
  }

  public void setState(String value)
  {
    if ( value != null && value.length() > 0 )
      put(STATE, value);
    else
      remove(STATE);
  }

  public void setState(String[][] opVal, boolean isORquery)
  {
    if ( opVal != null && opVal.length > 0 )
      put(STATE, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", Boolean.valueOf(isORquery)}}));
    else
      remove(STATE);
  }

  public void setZip(String value)
  {
    if ( value != null && value.length() > 0 )
      put(ZIP, value);
    else
      remove(ZIP);
  }

  public void setZip(String[][] opVal, boolean isORquery)
  {
    if ( opVal != null && opVal.length > 0 )
      put(ZIP, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", Boolean.valueOf(isORquery)}}));
    else
      remove(ZIP);
  }

  public void setCountry(String value)
  {
    if ( value != null && value.length() > 0 )
      put(COUNTRY, value);
    else
      remove(COUNTRY);
  }

  public void setCountry(String[][] opVal, boolean isORquery)
  {
    if ( opVal != null && opVal.length > 0 )
      put(COUNTRY, IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", Boolean.valueOf(isORquery)}}));
    else
      remove(COUNTRY);
  }

  public Object getCorporation()
  {
    return get(CORP);
  }

  public Object getUnit()
  {
    return get(UNIT);
  }

  public Object getIDType() {
    return get(IDTYPE);
  }

  public Object getIDValue()
  {
    return get(IDVALUE);
  }

  public Object getGroup()
  {
    return get(GROUP);
  }

  public Object getUsername()
  {
     return get(USERNAME);
  }

  public Object getStatus()
  {
    return get(STATUS);
  }

  public Object getSubstatus()
  {
    return get(SUBSTATUS);
  }

  public Object getCity()
  {
    return get(CITY);
  }

  public Object getState()
  {
    return get(STATE);
  }

  public Object getZip()
  {
    return get(ZIP);
  }

  public Object getCountry()
  {
    return get(COUNTRY);
  }
  // ** extended field query **
  public final Vector getExtFldQueries()
  {
    return (Vector) get(EXTFLDSQUERY);
  }

  public void setExtFldQuery(String fldId, String op, String val)
  {
    // A null or empty field ID is logged and ignored, so the query list is unchanged.
    if (fldId == null || fldId.length() == 0) {
      SystemLog2.logInfo(3, 4277, fldId);
      return;
    }

    // Earlier queries for the same field ID are dropped, in either stored form, so the new
    // criterion replaces them and does not add a second condition.
    Vector v = getExtFldQueries();

    if((v != null) && (v.size() > 0)) {
        Enumeration e = v.elements();

        while(e.hasMoreElements()) {
            Object oldQuery = e.nextElement();
            if(oldQuery instanceof String[]) {
                String[] efq = (String[])oldQuery;
                if(fldId.equals(efq[0]))
                    v.remove(oldQuery);
            } else if(oldQuery instanceof HashMap) {
                HashMap hm = (HashMap)oldQuery;
                String fid = (String)hm.get(FLDID);
                if(fldId.equals(fid))
                    v.remove(oldQuery);
            }
        }
    }
    // now, set the new one
    //higher level code assume index 3 is the field index we selected to show
    //that's why 3 is used to hold idx
    String[] newQuery = {fldId, op, val, null, null}; //need an empty slot for new idx
    // Slot 3 is set to the alias index and slot 4 to the visible marker by preSql; both stay null
    // until it runs.
    v.addElement(newQuery);
  }

  public void setExtFieldQuery(String fld, String[][] opVal, boolean isORquery) {
      String fieldId = null;
      try
      {
          // Expects "groupName:fieldName". A string with no colon, an unknown group or a field
          // definition that comes back null throws; the exception is logged and the queries are
          // left unchanged.
          String[] fieldDef = fld.split(":"); //expecting fieldGroupName and fieldName
          String groupName = fieldDef[0];
          String fieldName = fieldDef[1];
          Short groupid = ( Short ) LookupStore.getFieldGroups().get( groupName );
          ProfileFieldMetaData pfmd = ProfileFldDefOps.getFldDefinition( fieldName, String.valueOf( groupid ) );
          // The field is resolved to its ID, so the stored query uses the ID as the other setters
          // do.
          fieldId = pfmd.getFieldID();
          // Now set the field id as before
          setExtFldQuery( fieldId, opVal, isORquery );
      }
      catch( Exception e )
      {
          SystemLog2.logError( e );
      }
  }

  public void setExtFldQuery(String fldId, String[][] opVal, boolean isORquery)
  {
    if (fldId == null || fldId.length() == 0) {
      SystemLog2.logInfo(3, 4277, fldId);
      return;
    }

    // Same replace-by-field-ID rule as the scalar overload, so a String[] query and a HashMap
    // query for one field never remain side by side through this setter.
    Vector v = getExtFldQueries();

    if((v != null) && (v.size() > 0)) {
        Enumeration e = v.elements();

        while(e.hasMoreElements()) {
            Object oldQuery = e.nextElement();
            if(oldQuery instanceof String[]) {
                String[] efq = (String[])oldQuery;
                if(fldId.equals(efq[0]))
                    v.remove(oldQuery);

            } else if(oldQuery instanceof HashMap) {
                HashMap hm = (HashMap)oldQuery;
                String fid = (String)hm.get(FLDID);
                if(fldId.equals(fid))
                    v.remove(oldQuery);
            }
        }
    }

    // preSql later adds extFldIdx and, if the field is shown, a visible entry to this map;
    // preWhereClauses turns the IData into one clause through generateProfileQueryClause.
    IData val = IDataFactory.create(new Object[][]{{"opValue", opVal}, {"isOR", Boolean.valueOf(isORquery)}});

    // now, set the new one
    HashMap<String, Object> query = new HashMap<>();
    query.put(FLDID, fldId);
    query.put(QUERIES, val);

    v.addElement(query);
  }

  public void clearExtFldQuery(String extFld)
  {
    // A null or empty ID is a no-op, with no logging as there is in the setters.
    if (extFld == null || extFld.length() == 0)
      return;

    Vector v = getExtFldQueries();

    if((v == null) || (v.size() <= 0)) {
        return;
    }

    // Removes the first query whose field ID matches, in either form, and stops there.
    Enumeration e = v.elements();
    while(e.hasMoreElements()) {
        Object o = e.nextElement();
        if(o instanceof String[]) {
            String[] queries = (String[])o;

            if(extFld.equals(queries[0])) {
                v.remove(o);
                break;
            }
        } else if(o instanceof HashMap) {
            HashMap val = (HashMap)o;
            String fid = (String)val.get(FLDID);
            if(extFld.equals(fid)) {
                v.remove(o);
                break;
            }
        }
    }
  }

  public void clearAllExtFldQueries()
  {
    // Clears only the query list; shown-field IDs in extFldShows remain, so preSql will still add
    // them as visible-only entries.
    getExtFldQueries().removeAllElements();
  }

  // ** set sort column **
  public void setSortColumn(String col, boolean asc)
  {
    // ** accept only one criterion **
    put(SORTS, new String[][]{ { col, (asc ? "ASC" : "DESC") } });
  }

  /**
   * Returns the column of the first sort row only, or null when no sort is set.
   */
  public String getSortColumn()
  {
    String[][] sort = (String[][]) get(SORTS);
    return (sort == null ? null : sort[0][0]);
  }

  /** Set multiple columns to sort rows by.
   * Example:
   * to sort by CorporationName ascending, OrgUnitName descending,
   * Status descending, in that order:
   *	<br>String[][] cols={{CORP,"ASC"},{UNIT,"DESC"},{STATUS,"DESC"}};
   *	<br>q.setSortColumns(cols);
   * <p>
   * @param columnOrder order of the criteria
   */
  @Override
  public void setSortColumns(String[][] columnOrder) {
      // An empty or null order is removed; getSort then uses the default order.
      if (columnOrder==null||columnOrder.length==0)
        remove(SORTS);
      else
        put(SORTS, columnOrder);
  }

  /** Get the set or columns to sort rows by.
   * <p>
   * @see #setSortColumns(String[][]);
   * @return columns used to sort rows, with corresponding order, ASC/DESC.
   */
  public String[][] getSortColumns() {
    // Returns the stored array itself, so changes the caller makes to it alter the sort order used
    // by getSort.
    String[][] sort = (String[][]) get(SORTS);
    return sort;
  }

  public boolean isSortAscending()
  {
    String[][] sort = (String[][]) get(SORTS);
    // Looks only at the first row; an empty or absent sort reports false even though getSort then
    // defaults to ascending.
    return (sort != null && sort.length > 0 && "ASC".equals(sort[0][1]));
  }

  public void clearSortColumn()
  {
    remove(SORTS);
  }

  // ** visibility settings **
  public void setCorporationVisible(boolean show)
  {
    // Visibility of a standard column adds or removes its name in the Shows vector; getColumns,
    // getVisibleColumns and preWhereClauses read that vector.
    setVisible(CORP, show);
  }

  public void setUnitVisible(boolean show)
  {
    setVisible(UNIT, show);
  }

  public void setIDVisible(boolean show)
  {
    // ID visibility always sets both names together, and isIDVisible needs both present.
    setVisible(IDTYPE, show);
    setVisible(IDVALUE, show);
  }

  public void setGroupVisible(boolean show)
  {
    setVisible(GROUP, show);
  }

  public void setStatusVisible(boolean show)
  {
    setVisible(STATUS, show);
  }

  public void setSubstatusVisible(boolean show)
  {
    setVisible(SUBSTATUS, show);
  }

  public void setCityVisible(boolean show)
  {
    setVisible(CITY, show);
  }

  public void setStateVisible(boolean show)
  {
    setVisible(STATE, show);
  }

  public void setZipVisible(boolean show)
  {
    setVisible(ZIP, show);
  }

  public void setCountryVisible(boolean show)
  {
    setVisible(COUNTRY, show);
  }

  public void setInternalIDVisible(boolean show)
  {
    // PID is PartnerID, which getColumns always selects; this flag affects only the toString
    // output.
    setVisible(PID, show);
  }

  public void setUsernameVisible(boolean show)
  {
    setVisible(USERNAME, show);
  }

  public boolean isCorporationVisible()
  {
    return getVisible(CORP);
  }

  public boolean isUnitVisible()
  {
    return getVisible(UNIT);
  }

  public boolean isIDVisible()
  {
      boolean retVal = getVisible(IDTYPE) && getVisible(IDVALUE) ? true : false;
      return retVal;
  }

  public boolean isGroupVisible()
  {
    return getVisible(GROUP);
  }

  public boolean isStatusVisible()
  {
    return getVisible(STATUS);
  }

  public boolean isSubstatusVisible()
  {
    return getVisible(SUBSTATUS);
  }

  public boolean isCityVisible()
  {
    return getVisible(CITY);
  }

  public boolean isStateVisible()
  {
    return getVisible(STATE);
  }

  public boolean isZipVisible()
  {
    return getVisible(ZIP);
  }

  public boolean isCountryVisible()
  {
    return getVisible(COUNTRY);
  }

  public boolean isInternalIDVisible()
  {
    return getVisible(PID);
  }

  public boolean isUsernameVisible()
  {
    return getVisible(USERNAME);
  }

  protected void setVisible(String which, boolean show) {
    // Keeps each name at most once: it is added only when absent and removed only when present, so
    // repeated calls change nothing.
    Vector shows = (Vector) get(SHOWS);  // always available
    int idx = shows.indexOf(which);
    if (idx < 0) {
      if (show)
        shows.addElement(which);
    } else {
      if (!show)
        shows.removeElement(which);
    }
  }

  protected boolean getVisible(String which) {
    Vector shows = (Vector) get(SHOWS);
    // Membership test on the exact name string, so the name must match the constant exactly.
    return shows.contains(which);
  }

    /**
     * Searches only the visible-but-not-queried entries, matching the field ID without regard to
     * case, and returns their slot 3 index. This is null before preSql runs or for a field that is
     * also queried. getOneColumnSort uses it to sort by the value column of that index.
     */
    protected String getExtFieldIndex(String which) { //return index of extended field if visible
        Vector extshows = (Vector)get(EXTFLDSVISIBLEONLY);
        String[] ele = new String[5];
        for(int i=0;i<extshows.size();i++) {
            ele = (String[])extshows.elementAt(i);
            if(ele[0].equalsIgnoreCase(which))
                return ele[3];
        }
        return null;
    }

  /**
   * Holds field IDs, not queries; preSql either marks the matching query visible or adds a
   * visible-only entry, which decides whether result columns appear.
   */
  public void setExtFldVisible(String fldId, boolean show) {
    // query object includes EXTFLDSHOWS for sure
    Vector extFldShows = (Vector) get(EXTFLDSHOWS);
    int idx = extFldShows.indexOf(fldId);
    if (idx < 0) {
      if (show)
        extFldShows.addElement(fldId);
    } else {
      if (!show)
        extFldShows.removeElement(fldId);
    }
  }

  public boolean isExtFldVisible(String fldId) {
    Vector extFldShows = (Vector) get(EXTFLDSHOWS);
    return extFldShows.contains(fldId);
  }

    // SQL

    protected Vector<String> join_clauses   = null;  // join clauses, such as "PartnerID = PartnerID"
    /**
     * Rebuilt by preWhereClauses on each preSql call and null before that, so getTableClause,
     * getJoinClauses and getWhereClauses need preSql to run first.
     */
    protected Vector<String> where_clauses  = null;  // other clauses, such as "GroupName = 'TE_PRODUCTION'"
    protected Vector<String> tables         = null;  // all the tables involved in this query
    protected Vector<String> left_tables    = null;  // left outer join tables

    /**
     * Only when Config.isMWS() is true does this prefix at the start of an ID type negate the
     * match in generateIDQueryClause; elsewhere it stays part of the type.
     */
    public final static String s_NegationPrefix = "!";

    @Override
    public void preSql()
    {
        // Example: queries on F1 and F2 with F2 and F3 shown. F2's query is marked visible, F3
        // becomes a visible-only entry, and the indexes come out as F1=0, F2=1, F3=2.
        Vector qV = getExtFldQueries();
        Vector sV = (Vector)get(EXTFLDSHOWS);
        Vector vV = (Vector)get(EXTFLDSVISIBLEONLY);
        Enumeration shows = sV.elements();
        while(shows.hasMoreElements()) {
            String showFldId = (String)shows.nextElement();
            boolean fldQueriedOn = false; //to check if the field to show is also in query list

            // make sure the shown field is also queried
            Enumeration queries = qV.elements();
            while(queries.hasMoreElements()) {
                Object o = queries.nextElement();
                if(o instanceof String[]) {
                    String[] thisQuery = (String[])o;
                    if(showFldId.equals(thisQuery[0])) {
                        // Slot 4 is the marker that getColumns and getVisibleColumns test to
                        // decide whether a queried field also yields result columns.
                        thisQuery[4] = "visible";
                        fldQueriedOn = true;
                        break;
                    }
                } else if(o instanceof HashMap) {
                    HashMap thisQuery = (HashMap)o;
                    String fid = (String)thisQuery.get(FLDID);
                    if(showFldId.equals(fid)) {
                        thisQuery.put("visible", "visible");
                        fldQueriedOn = true;
                        break;
                    }
                }
            }
            // The entry goes to the visible-only list, not the query list, so preWhereClauses
            // outer-joins it and adds no filter, and partners without the field still match.
            if(!fldQueriedOn) {
                // need to add it to the query, but don't really query on it
                String[] visibleQuery = new String[5];
                visibleQuery[0] = showFldId;
                visibleQuery[1] = null; //won't query on this field
                visibleQuery[2] = null;
                visibleQuery[3] = null;
                visibleQuery[4] = "visible";
                vV.addElement(visibleQuery);
            }
        }

        //final round to set the index of the extended fields
        int idx = 0;
        Enumeration efQueries = qV.elements();
        while(efQueries.hasMoreElements()) {
            Object o = efQueries.nextElement();
            if(o instanceof String[]) {
            String[] q = (String[])o;
                q[3] = idx + "";
            } else if(o instanceof HashMap) {
                HashMap hm = (HashMap)o;
                hm.put(EXTFLDIDX, idx + "");
            }

            idx++;
        }

        // Visible-only entries are String[] only, so this loop casts without checking.
        Enumeration vQueries = vV.elements();
        while(vQueries.hasMoreElements()) {
            String[] q = (String[])vQueries.nextElement();
            q[3] = idx + "";

            idx++;
        }

	// Runs last because the clause builders put the indexes just assigned into alias names.
	preWhereClauses();
    }

    @Override
    protected Vector getColumns()
    {
        // p.PartnerID is always the first column. With intIdOnly set, it is the only column.
        Vector<String> col = new Vector<>();
        col.addElement(P_TBL+"."+PARTNERID_TBL);
        if( isIntIdOnly( ) )
            return col;

        // Corporation, unit and status are selected no matter what their visibility flags say.
        col.addElement(P_TBL+"."+CORP);
        col.addElement(P_TBL+"."+UNIT);
        col.addElement(P_TBL+"."+STATUS);
        // Each optional column is added only when its visibility is set; preWhereClauses joins the
        // matching table under the same flags, so each alias used here exists in the FROM list.
        if(isIDVisible()) {
            col.addElement(IDT_TBL+"."+IDTYPE);
            col.addElement(PID_TBL+"."+IDVALUE);
        }
        if(isGroupVisible())
            col.addElement(PG_TBL+"."+GROUP);
        if(isCityVisible())
            col.addElement(A_TBL+"."+CITY);
        if(isStateVisible())
            col.addElement(A_TBL+"."+STATE);
        if(isZipVisible())
            col.addElement(A_TBL+"."+ZIP);
        if(isCountryVisible())
            col.addElement(A_TBL+"."+COUNTRY);
        if(isUsernameVisible()) 
          col.addElement(PU_TBL+"."+USERNAME);

        if( isSubstatusVisible() ) {
            col.addElement(P_TBL+"."+SUBSTATUS);
        }

        // Extended fields
        Vector extFlds = getExtFldQueries();
        Vector visibleExtFlds = (Vector)get(EXTFLDSVISIBLEONLY);
        // With isMWS the value column is a COALESCE of the partner's own value and the field's
        // DefaultValue from pf_idx. preWhereClauses adds that pf alias only in this mode, and the
        // other mode reads ppf_idx.ValueString directly.
        boolean isClientMws = Config.isMWS();
        Enumeration en = extFlds.elements();
        while(en.hasMoreElements()) {
            Object o = en.nextElement();
            if(o instanceof String[]) {
                String[] q = (String[])o;
                // Only queried fields that preSql marked visible add result columns; queried but
                // hidden fields affect filtering alone.
                if("visible".equals(q[4])) {
                    col.addElement(PPF_TBL+"_"+q[3]+"." + EXTFLDNAME + " AS " + EXPOSED_FLDNAME + "_" + q[3]);
                    if(isClientMws) {
                        //DefaultValue
                        col.addElement(String.format(" COALESCE(%s_%s.%s, %s_%s.%s) AS  EXPOSED_FLDVALUE_%s", PPF_TBL, q[3], EXTFLDVALUE, PF_TBL, q[3], "DefaultValue", q[3]));
                    } else {
                        col.addElement(PPF_TBL+"_"+q[3]+"." + EXTFLDVALUE + " AS " + EXPOSED_FLDVALUE + "_" + q[3]);
                    }
                    col.addElement(PPF_TBL+"_"+q[3]+"." + PFID + " AS " + EXPOSED_FLDID + "_" + q[3]);
                }
            } else if(o instanceof HashMap) {
                HashMap hm = (HashMap)o;
                String v = (String)hm.get("visible");
                String idx = (String)hm.get(EXTFLDIDX);
                if("visible".equals(v)) {
                    col.addElement(PPF_TBL+"_"+idx+"." + EXTFLDNAME + " AS " + EXPOSED_FLDNAME + "_" + idx);
                    if(isClientMws) {
                        //DefaultValue
                        col.addElement(String.format(" COALESCE(%s_%s.%s, %s_%s.%s) AS  EXPOSED_FLDVALUE_%s", PPF_TBL, idx, EXTFLDVALUE, PF_TBL, idx, "DefaultValue", idx));
                    } else {
                        col.addElement(PPF_TBL+"_"+idx+"." + EXTFLDVALUE + " AS " + EXPOSED_FLDVALUE + "_" + idx);
                    }
                    col.addElement(PPF_TBL+"_"+idx+"." + PFID + " AS " + EXPOSED_FLDID + "_" + idx);
                }
            }
        }
        // Every visible-only entry yields three columns: name, value and field ID, each suffixed
        // with the entry's index.
        Enumeration en1 = visibleExtFlds.elements(); //for all those visible but not queried
        while(en1.hasMoreElements()) {
            String[] q = (String[])en1.nextElement();
            col.addElement(PPF_TBL+"_"+q[3]+"." + EXTFLDNAME + " AS " + EXPOSED_FLDNAME + "_" + q[3]);
            if(isClientMws) {
                //DefaultValue
                col.addElement(String.format(" COALESCE(%s_%s.%s, %s_%s.%s) AS  EXPOSED_FLDVALUE_%s", PPF_TBL, q[3], EXTFLDVALUE, PF_TBL, q[3], "DefaultValue", q[3]));
            } else {
                col.addElement(PPF_TBL+"_"+q[3]+"." + EXTFLDVALUE + " AS " + EXPOSED_FLDVALUE + "_" + q[3]);
            }
            col.addElement(PPF_TBL+"_"+q[3]+"." + PFID + " AS " + EXPOSED_FLDID + "_" + q[3]);
        }

        return col;
    }

    @Override
    protected String getTableClause()
    {

    	// For DBTYPE_ORA every table is a separate entry and outer joins are written with (+) in
    	// join_clauses. Otherwise all left-join fragments are attached to Partner p inside one
    	// entry, and without any left join Partner p is listed plainly.
    	if(Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
    		tables.addElement(PARTNER_TBL+" "+P_TBL);
    	} else if(left_tables.size()>0) {
    		StringBuffer loj = new StringBuffer();
    		//Left Outer Join JDBC syntax
    		loj.append("{oj ");

    		loj.append(PARTNER_TBL+" "+P_TBL);

    		for(int i=0; i<left_tables.size(); i++) {
    			loj.append("\n\t" + left_tables.elementAt(i));
    		}

    		loj.append("}");
    		tables.addElement(loj.toString());

    	} else {
    		tables.addElement(PARTNER_TBL+" "+P_TBL);
    	}

    	// Partner is appended after the tables that preWhereClauses added. For example, tables
    	// IDType idt and PartnerID pid with no left joins give "\tIDType idt,\n\tPartnerID
    	// pid,\n\tPartner p". Each call appends Partner again, so it pairs with one preSql.
    	StringBuffer buf = new StringBuffer("\t");
    	for(int i=0;i<tables.size();i++) {
    		buf.append(tables.elementAt(i));
    		if(i<tables.size()-1)
    			buf.append(",\n\t");
    	}
    	return buf.toString();
    }

    @Override
    protected Vector getJoinClauses()
    {
	// Returns the live vector built by preWhereClauses, or null before preSql runs.
	return join_clauses;
    }

    @Override
    protected Vector getWhereClauses()
    {
    	return where_clauses;
    }


    /**
     * clause1 ORs one type-and-value test per pair against the pid alias. When isOR is false,
     * clause2 is added: an IN subquery that chains aliases pid_0..pid_n-1 on the same InternalID,
     * so a partner must carry every pair. With two pairs the FROM lists PartnerID pid_0 and
     * PartnerID pid_1, and the WHERE begins with pid_0.InternalID = pid_1.InternalID AND.
     */
    private String generateIDQueryClause(IData idtypes, IData idvalues) {
        StringBuffer clause1 = new StringBuffer();
        StringBuffer clause2 = null;
        // Whether this is an AND query is read from the types IData only; the isOR stored with the
        // values is never consulted.
        if(!ValuesEmulator.getBoolean(idtypes, "isOR")) {
        	clause2 = new StringBuffer();
        }
        String types[] = (String[])ValuesEmulator.get(idtypes, "idtypes");
        String values[] = (String[])ValuesEmulator.get(idvalues, "idvalues");
        boolean isOR = ValuesEmulator.getBoolean(idtypes, "isOR");

        String idType = null;
        String idValue = null;
        boolean isClientMws = Config.isMWS();
        final int negationLength = s_NegationPrefix.length();

        clause1.append('(');
        if(clause2 != null) {
        	StringBuffer tmp = new StringBuffer();
        	// The subquery returns pid_0.InternalID; because of the chained equalities, that ID
        	// must have a matching row for every pair.
        	clause2.append(" AND ")
        	.append(P_TBL).append(".").append(PARTNERID_TBL).append(" in ( \n\t")
        	.append("SELECT ").append(PID_TBL).append("_0.").append(INTID).append("\n\t")
        	.append("FROM\n");
        	// The loop writes the FROM list with a comma before each alias after the first, and
        	// collects the chain of InternalID equalities in tmp; that chain is appended ahead of
        	// the per-pair tests.
        	for (int i = 0; i <types.length; i++) {
        		clause2.append("\t\t");
        		if(i > 0) {
        			clause2.append(",");
        			tmp.append("\t\t");
        			tmp.append(PID_TBL).append("_").append((i-1));
        			tmp.append(".").append(INTID);
        			tmp.append(" = ");
        			tmp.append(PID_TBL).append("_").append(i);
        			tmp.append(".").append(INTID);
        			tmp.append(" AND ").append("\n");
        		}
        		clause2.append(PARTNERID_TBL).append(" ").append(PID_TBL).append("_").append(i);
        		clause2.append("\n");
        	}
        	clause2.append("\tWHERE\n");
        	clause2.append(tmp);
        }

        for(int i=0; i<types.length; i++) {
            String op = "=";
            boolean negate = false;

            idType = types[i];
            idValue = values[i];
            // for MWS, a leading negation prefix on the ID type negates the match
            if(isClientMws && idType.startsWith(s_NegationPrefix)) {
                idType = idType.substring(negationLength);
                op = "<>";
                negate = true;
            }
            // The type is always compared with "=", even when negated; negation affects only the
            // value operator.
            String idTypeCompare = Query.generateComp("=", idType, 1);
            // A * or ? in the value changes the operator to LIKE or NOT LIKE. The pattern text
            // itself is whatever generateStringLit produces for the value.
            if(idValue.indexOf('*') >= 0 || idValue.indexOf('?') >= 0) {
                // wildcards in the value switch to a LIKE comparison
                if(negate) {
                    op = " NOT LIKE ";
                } else {
                    op = " LIKE ";
                }
            }

            String idValueCompare = Query.generateStringLit(idValue, false);

            // Both sides are wrapped in upper, so the value match ignores case while the type
            // comparison comes from generateComp.
            clause1.append("\t( ")
            .append(PID_TBL).append(".").append(PID_IDTYPE)
            .append(idTypeCompare)
            .append(" AND upper ( ").append(PID_TBL).append(".").append(IDVALUE)
              .append(" ) ").append(op).append(" upper ( ").append(idValueCompare)
              .append(" ) )");

            if(clause2 != null) {
            	clause2.append("\t\t").append(PID_TBL).append("_").append(i)
            	.append(".").append(PID_IDTYPE)
            	.append(idTypeCompare)
            	.append(" AND upper ( ").append(PID_TBL).append("_").append(i).append(".").append(IDVALUE)
                .append(" ) ").append(op).append(" upper ( ").append(idValueCompare)
                .append(" ) ");
            }

            // Separators go only between pairs: OR with a newline in clause1, AND in clause2. A
            // single pair yields one test with no separator.
            if(i!=types.length-1) {
                clause1.append(" OR ").append('\n');
                if(clause2 != null) {
                	clause2.append(" AND \n ");
                }
            }
        }

        clause1.append(" )");

        // The subquery is closed and appended after clause1's closing parenthesis, so the result
        // reads "( tests ) AND p.PartnerID in ( ... )".
        if(clause2 != null) {
        	clause2.append(" ) ");
        	clause1.append(clause2);
        }
        return clause1.toString();
    }


    /**
     * Column names passed as the alphanumeric flag to Query.generateClause; the static block sorts
     * the array so binarySearch works whatever the literal order.
     */
    private static String[] s_alphaFields = {CORP, UNIT, GROUP, CITY, STATE, COUNTRY, USERNAME}; //sorted at class load time

    /**
     * columns for searching through varchar data
     */
    public static final String SEARCH_COLS[] = new String[] { P_TBL+"."+CORP, PID_TBL+"."+IDVALUE };
    static {
        // Arrays.binarySearch gives undefined results on an unsorted array, so this sort has to
        // run before the first isFieldAlphanumeric call.
        Arrays.sort(s_alphaFields);
    }

    /**
     * True only for the listed names; an extended-field expression such as " COALESCE(...) " is
     * not in the list and gives false.
     */
    private boolean isFieldAlphanumeric(String fldName) {
        if(Arrays.binarySearch(s_alphaFields, fldName) >= 0)
            return true;
        else
            return false;
    }

    /**
     * With resolveCol the name is prefixed with its alias from getTblFrCol, so "City" becomes
     * "a.City"; without it col is used as a full expression. forceLike and the alphanumeric flag
     * are passed on to Query.generateClause.
     */
    private String generateProfileQueryClause(String col, Object val,
        boolean resolveCol, boolean forceLike) {
        String fullColName = null;
        if(resolveCol) {
            fullColName = getTblFrCol(col) + "." + col;
        } else {
            fullColName = col;
        }
        return Query.generateClause(fullColName, val, forceLike, isFieldAlphanumeric(col));
    }

    private String generateProfileQueryClause(String col, Object val, boolean resolveCol) {
        //by default we turn off wild-card search as the old behaviour
        return generateProfileQueryClause(col, val, resolveCol, false);
    }

    /**
     * Unknown names fall through to the partner alias, so Status, Substatus and CorporationName
     * resolve to "p".
     */
    private String getTblFrCol(String col) {
        if(CITY.equals(col) || STATE.equals(col) || ZIP.equals(col) || COUNTRY.equals(col))
            return A_TBL;
        else if(GROUP.equals(col) || GROUPID.equals(col))
            return PG_TBL;
        else if(USERNAME.equals(col)) {
            return PU_TBL;
        }
        else if(IDTYPE.equals(col) || IDT_TYPE.equals(col))
            return IDT_TBL;
        else if(IDVALUE.equals(col) || PID_IDTYPE.equals(col))
            return PID_TBL;
        else if(PFID.equals(col))
            return PPF_TBL;
        else
            return P_TBL;
    }

    // doubles single quotes so a value can sit inside a SQL string literal
    private static String escapeQuotes(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Each call starts from empty vectors, so clauses from an earlier preSql do not carry over.
     */
    private void preWhereClauses() {
    	join_clauses   = new Vector<>();  // join clauses, such as "PartnerID = PartnerID"
    	where_clauses  = new Vector<>();  // other clauses, such as "GroupName = 'TE_PRODUCTION'"
    	tables         = new Vector<>();  // all the tables involved in this query
    	left_tables    = new Vector<>();  // left outer join tables

        // Soft-deleted partners are always excluded, whatever the other settings.
        join_clauses.addElement("p.Deleted = 0");

        // A fixed partner ID literal is excluded unless includeUnknown is set; getDLSWhereSubQuery
        // admits the same literal when the flag is on.
        if(!isIncludeUnknown()) {
            join_clauses.addElement("p.PartnerID <> '000000000000000000000000'");    
        }
        // Pending is exclusive rather than additive. With includePending set, only Pending
        // partners whose ID type description is Onboarding are returned. That join clause refers
        // to the idt alias, which the ID branches below add to the table list.
        if(!isIncudePending()) {
          join_clauses.addElement("p.Status <> 'Pending'");
        }
        else {
          join_clauses.addElement("p.Status = 'Pending'");
          join_clauses.addElement("idt.Description = 'Onboarding'");
        }

        //scalar, with op==null as "="
        if(get(CORP) != null) {
             where_clauses.addElement(generateProfileQueryClause(CORP, get(CORP), true));
        }
        if(get(UNIT) != null) {
             where_clauses.addElement(generateProfileQueryClause(UNIT, get(UNIT), true));
        }
        if(get(STATUS) != null) {
             where_clauses.addElement(generateProfileQueryClause(STATUS, get(STATUS), true));
        }
        if(get(SUBSTATUS) != null) {
             where_clauses.addElement(generateProfileQueryClause(SUBSTATUS, get(SUBSTATUS), true));
        }

        //scalar with op
        // ID
        if(get(IDTYPE) != null) {
            // With an ID criterion, Partner, PartnerID and IDType are inner-joined, so partners
            // lacking a matching ID row drop out.
            String s_join_compIDTables = String.format("\n (%s.%s = %s.%s And %s.%s = %s.%s) \n", P_TBL, PARTNERID_TBL, PID_TBL, INTID, PID_TBL, PID_IDTYPE, IDT_TBL, IDT_TYPE);

            join_clauses.addElement(s_join_compIDTables);
            Object idtype = get(IDTYPE);
            Object idvalue = get(IDVALUE);
            StringBuilder sb = new StringBuilder();
            // Scalar form: the same joins are written again in the where text, the type is matched
            // exactly against idt.Description with its quotes doubled, and the value goes through
            // generateStringComp.
            if(idtype instanceof String) {

                sb.append("p.PartnerID = pid.InternalID");
                sb.append(" AND ");
                sb.append("pid.IDType = idt.Type");
                sb.append(" AND ");

                final String s_join_onIdentityType = String.format(" %s.%s = '%s' ", IDT_TBL, IDTYPE, escapeQuotes((String)idtype));
                sb.append(s_join_onIdentityType);
                sb.append(" AND ");

                sb.append(generateStringComp(PID_TBL+"."+IDVALUE, (String)idvalue));

                tables.addElement(IDTYPE_TBL+" "+IDT_TBL);
                tables.addElement(PARTNERID_TBL+" "+PID_TBL);
            } else if(idtype instanceof IData) {
                // IData form: the OR/AND clause from generateIDQueryClause replaces the scalar
                // test; the two tables are listed only when at least one type is present.
                sb.append(generateIDQueryClause((IData)idtype, (IData)idvalue));

                String types[] = (String[])ValuesEmulator.get((IData)idtype, "idtypes");
                if ( types != null && types.length > 0 ) {
                    tables.addElement(IDTYPE_TBL + " " + IDT_TBL);
                    tables.addElement(PARTNERID_TBL + " " + PID_TBL);
                }
            }

            where_clauses.addElement(sb.toString());
        } else if(isIDVisible() || isQueryOnID() || isIncudePending() ) {
            //now we allow id searching even if not visible
            String genericQuery = getGenericQuery();
            String[] tokens = null;
            if ( genericQuery != null ) {
                tokens = GenericSearchParser.tokenize( genericQuery );
            }
            // one extra set of ID tables per additional search token
            tables.addElement("IDType idt");
            // When tokenize returns three tokens, two extra alias sets are added, idt_0 with pid_0
            // and idt_1 with pid_1, each joined to the partner, so every token after the first can
            // match a different ID row.
            if ( tokens != null && tokens.length >= 2 ) {
                for ( int i = 0; i < tokens.length - 1; i++ )
                    tables.addElement( "IDType idt_" + i );
            }
            // These are inner joins, so in this branch a partner with no PartnerID row is not
            // returned.
            join_clauses.addElement( P_TBL + "." + PARTNERID_TBL + " = " + PID_TBL + "." + INTID );
            if ( tokens != null && tokens.length >= 2 ) {
                for ( int i = 0; i < tokens.length - 1; i++ )
                    join_clauses.addElement( P_TBL + "." + PARTNERID_TBL + " = " + PID_TBL + "_" + i + "." + INTID );
            }
            join_clauses.addElement( PID_TBL + "." + PID_IDTYPE + " = " + IDT_TBL + "." + IDT_TYPE);
            if ( tokens != null && tokens.length >= 2 ) {
                for ( int i = 0; i < tokens.length - 1; i++ )
                    join_clauses.addElement( PID_TBL + "_" + i + "." + PID_IDTYPE + " = " + IDT_TBL + "_" + i + "." + IDT_TYPE);
            }
            tables.addElement(PARTNERID_TBL+" "+PID_TBL);
            if ( tokens != null && tokens.length >= 2 ) {
                for ( int i = 0; i < tokens.length - 1; i++ )
                    tables.addElement( PARTNERID_TBL + " " + PID_TBL + "_" + i );
            }
        }

        //Group
        if(get(GROUP) != null || isGroupVisible()) {
            // A group filter, or a shown group column, joins the group tables. The join is an
            // outer join, so when only the column is shown, partners with no group are kept with
            // an empty group name.
            if(get(GROUP) != null)
                where_clauses.addElement(generateProfileQueryClause(GROUP, get(GROUP), true));
            if(Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                join_clauses.addElement("p.PartnerID = ppg.PartnerID(+)");
                join_clauses.addElement("ppg.GroupID = pg.GroupID(+)");
                tables.addElement(PROFILEGROUP_TBL+" "+PG_TBL);
                tables.addElement(PARTNERPROFILEGROUP_TBL+" "+PPG_TBL);
            } else {
            	StringBuffer left = new StringBuffer();
            	left.append("LEFT OUTER JOIN ").append(PARTNERPROFILEGROUP_TBL+" "+PPG_TBL);
            	left.append(" ON ").append(P_TBL).append(".").append(PARTNERID_TBL).append(" = ");
            	left.append(PPG_TBL).append(".").append(PARTNERID_TBL);
            	left_tables.addElement(left.toString());

            	StringBuffer left2 = new StringBuffer();
            	left2.append("LEFT OUTER JOIN ").append(PROFILEGROUP_TBL+" "+PG_TBL);
            	left2.append(" ON ").append(PPG_TBL).append(".").append(GROUPID).append(" = ");
            	left2.append(PG_TBL).append(".").append(GROUPID);
            	left_tables.addElement(left2.toString());
            }
        }

        // A username filter uses an inner join, so only partners with a matching user are kept;
        // showing the column alone uses an outer join and keeps every partner.
        if(get(USERNAME) != null) {
          where_clauses.addElement(generateProfileQueryClause(USERNAME, get(USERNAME), true));
          join_clauses.addElement("pu.PartnerID = p.PartnerID");
          tables.addElement(PARTNERUSER_TBL+" "+PU_TBL);
        } else if(isUsernameVisible()) {
            if(Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
          join_clauses.addElement("p.PartnerID = pu.PartnerID(+)");
          tables.addElement(PARTNERUSER_TBL+" "+PU_TBL);
            } else {
            	StringBuffer left = new StringBuffer();
            	left.append("LEFT OUTER JOIN ").append(PARTNERUSER_TBL+" "+PU_TBL);
            	left.append(" ON ").append(P_TBL).append(".").append(PARTNERID_TBL).append(" = ");
            	left.append(PU_TBL).append(".").append(PARTNERID_TBL);
            	left_tables.addElement(left.toString());
            }
        }

        //Address
        if(get(CITY) != null || get(STATE) != null || get(ZIP) != null ||
            get(COUNTRY) != null ||
            isCityVisible() || isStateVisible() || isZipVisible() || isCountryVisible()) {
            // The address table is joined once, by outer join, when any address field is filtered
            // or shown; each filter adds its own where clause.
            if(get(CITY) != null)
                where_clauses.addElement(generateProfileQueryClause(CITY, get(CITY), true));
            if(get(STATE) != null)
                where_clauses.addElement(generateProfileQueryClause(STATE, get(STATE), true));
            if(get(ZIP) != null)
                where_clauses.addElement(generateProfileQueryClause(ZIP, get(ZIP), true));
            if(get(COUNTRY) != null)
                where_clauses.addElement(generateProfileQueryClause(COUNTRY, get(COUNTRY), true));
            if(Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                join_clauses.addElement("p.PartnerID = a.PartnerID(+)");
                tables.addElement(ADDRESS_TBL+" "+A_TBL);
            } else {
            	StringBuffer left = new StringBuffer();
            	left.append("LEFT OUTER JOIN ").append(ADDRESS_TBL+" "+A_TBL);
            	left.append(" ON ").append(P_TBL).append(".").append(PARTNERID_TBL).append(" = ");
            	left.append(A_TBL).append(".").append(PARTNERID_TBL);
            	left_tables.addElement(left.toString());
            }
        }

        // ** Extended fields query **
        boolean isClientMws = Config.isMWS();
        // The indexes that preSql stored in slot 3 or under extFldIdx name the aliases here, so
        // they must be set before this loop runs.
        Vector qV = getExtFldQueries();
        Vector vV = (Vector)get(EXTFLDSVISIBLEONLY);
        Enumeration e = qV.elements();
        while(e.hasMoreElements()) {
            Object o = e.nextElement();
            String fid = null;
            String idx = null;
            String op = null;
            String val = null;
            IData opVal = null;
            boolean multipleCriteria = false;
            // Both stored forms are unpacked into the same locals; only the HashMap form sets
            // opVal and multipleCriteria.
            if(o instanceof String[]) {

                String[] q = (String[])o;
                fid = q[0];
                op  = q[1];
                val = q[2];
                idx = q[3];
            } else if(o instanceof HashMap) {
                HashMap hm = (HashMap) o;
                fid = (String)hm.get(FLDID);
                idx = (String)hm.get(EXTFLDIDX);
                opVal = (IData)hm.get(QUERIES);
                multipleCriteria = true;
            }
            StringBuilder sb = new StringBuilder();
            String fieldName = null;
            boolean doUpper = false;
            // With isMWS, pf_idx is inner-joined on the field ID and ppf_idx is outer-joined, so a
            // partner with no value of its own is tested against the field's default through the
            // COALESCE, compared in upper case.
            if ( isClientMws ) {
                // adds table - ProfileField
                tables.addElement(PROFILEFIELD_TBL + " " + PF_TBL + "_" + idx);
                sb.append(generateStringComp(PF_TBL+"_"+idx+"." + PFID, fid));
                fieldName = String.format(" COALESCE(%s_%s.%s, %s_%s.%s) ", PPF_TBL, idx, EXTFLDVALUE, PF_TBL, idx, PF_DEFAULT_VAL);
                doUpper = true;

                if(Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                    tables.addElement(PARTNERPROFILEFIELD_TBL+" "+PPF_TBL+"_"+idx);
                    join_clauses.addElement("p.PartnerID = "+PPF_TBL+"_"+idx
                            +"."+PARTNERID_TBL+" (+) And "+PPF_TBL+"_"+idx+"."+PFID+" (+) = '"+escapeQuotes(fid)+"'");
                } else {
                    // The field-ID test sits inside the ON clause, so only this field's row is
                    // attached and partners without it keep a null value.
                    String outerPPField = String.format("Left Join %s %s_%s On  (%s_%s.%s = %s.%s And %s_%s.%s = '%s')", PARTNERPROFILEFIELD_TBL, PPF_TBL, idx, PPF_TBL, idx, PARTNERID_TBL, P_TBL, PARTNERID_TBL, PPF_TBL, idx, PFID, escapeQuotes(fid));
                    left_tables.addElement(outerPPField);
                }
            } else {
                // Without isMWS, ppf_idx is an inner join whose field-ID test is in the where
                // clause, so partners lacking a row for the field are excluded even when op is
                // empty.
                tables.addElement(PARTNERPROFILEFIELD_TBL+" "+PPF_TBL+"_"+idx);
                sb.append(generateStringComp(PPF_TBL+"_"+idx+"." + PFID, fid));
                fieldName = PPF_TBL+"_"+idx+"." +EXTFLDVALUE;
                doUpper = false;
                join_clauses.addElement("p.PartnerID = "+PPF_TBL+"_"+idx
                        +"."+PARTNERID_TBL);
            }

            if(!multipleCriteria) {
                // A scalar query adds the value test only when op is non-empty; generateComp gets
                // doUpper, which is true only under isMWS.
                if(op != null && op.length() != 0)
                    sb.append(" AND " + fieldName + " " + generateComp(op, val, 0, true, doUpper));
            } else {
                // resolveCol is false because fieldName is already a full expression, and
                // forceLike is true, so multi-criteria extended-field values always use wildcard
                // matching.
                sb.append(" AND ").append(generateProfileQueryClause(fieldName, opVal, false, true));
            }
            // The clause text is "<field-id test> AND <value test>". When op is empty it is the
            // field-id test alone.
            where_clauses.addElement(sb.toString());
        }

        // Extended fields visible but not queried on
        for(Enumeration vEn = vV.elements(); vEn.hasMoreElements();) {
            String[] query = (String[])vEn.nextElement();

            // Fields shown but not queried are outer-joined on both partner and field ID, so they
            // add columns without removing any partner.
            if(Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                join_clauses.addElement("p.PartnerID = ppf_"+query[3]
                                        +"."+PARTNERID_TBL+"(+)");
                join_clauses.addElement(generateStringComp(PPF_TBL+"_"+query[3]+"."+PFID+"(+)",
                                                            query[0]));
                tables.addElement(PARTNERPROFILEFIELD_TBL+" "+PPF_TBL+"_"+query[3]);
            }
            else {
            	StringBuffer left = new StringBuffer();
            	left.append("LEFT OUTER JOIN ").append("PartnerProfileField" + " " + PPF_TBL+"_"+query[3]);
            	String onExpr = " ON "+ P_TBL +"."+PARTNERID_TBL +" = "+ PPF_TBL +"_"+ query[3] +"."+ PARTNERID_TBL + " AND " +
            	PPF_TBL +"_"+ query[3] +"."+ PFID + " = '"+ escapeQuotes(query[0]) +"'";
            	left.append(onExpr);
            	left_tables.addElement(left.toString());
            }

            // adds the profile field table if mws to do coalesce
            if ( isClientMws ) {
                tables.addElement(PROFILEFIELD_TBL + " " + PF_TBL + "_" + query[3]);
                join_clauses.addElement(generateStringComp(PF_TBL + "_" + query[3] + "." + PFID, query[0]));
            }
        }

        // Handle the query on ID fields.
        String genericQuery = getGenericQuery();
        // The generic query is searched over corporation name and external ID through
        // GenericSearchParser; the resulting clause is added only when it is non-null.
        if (genericQuery != null) {
            String[] tokens = GenericSearchParser.tokenize( genericQuery );
            String whereClause = null;
            String[] ADDITIONAL_SEARCH_COLS = null;
            // ADDITIONAL_SEARCH_COLS keeps the two base columns and adds pid_i.ExternalID for each
            // extra alias. For three tokens the array is {p.CorporationName, pid.ExternalID,
            // pid_0.ExternalID, pid_1.ExternalID}, and its length is tokens + 1. The extra aliases
            // exist only without an ID criterion, so with one the base columns are searched.
            if ( tokens != null && tokens.length >= 2 && get(IDTYPE) == null ) {
                ADDITIONAL_SEARCH_COLS= new String[tokens.length + 1];
                ADDITIONAL_SEARCH_COLS[0] = SEARCH_COLS[0];
                ADDITIONAL_SEARCH_COLS[1] = SEARCH_COLS[1];
                for ( int i = 0; i < tokens.length - 1; i++ )
                ADDITIONAL_SEARCH_COLS[2+i] = PID_TBL +"_" + i + "." + IDVALUE;
            }
            if ( ADDITIONAL_SEARCH_COLS != null)
                whereClause = GenericSearchParser.getGenericSearchSQL( genericQuery, ADDITIONAL_SEARCH_COLS );
            else
                whereClause = GenericSearchParser.getGenericSearchSQL( genericQuery, SEARCH_COLS );

            if (whereClause != null) {
                where_clauses.add(whereClause);
            }
        }
    }


    @Override
    protected String getPostSql()
    {
        // The post-SQL text is the ORDER BY clause, or null when intIdOnly is set.
        return getSort();
    }

    ////********** sort ***********
    protected String getSort()
    {
        if( isIntIdOnly( ) )
            return null;

        StringBuilder sb=new StringBuilder();

        String[][] sorts = (String[][])get(SORTS);
        boolean first = true;
        // With no sort set, rows are ordered by "p.CorporationName ASC, p.OrgUnitName ASC".
        if(sorts == null || sorts.length == 0) {
            sb.append("ORDER BY ").append(getTblFrCol(CORP)).append(".")
              .append(CORP).append(" ").append("ASC, ")
              .append(getTblFrCol(UNIT)).append(".").append(UNIT)
              .append(" ").append("ASC");
        } else {
            // Rows that getOneColumnSort rejects are skipped; "ORDER BY" is written before the
            // first accepted row, and each later row follows a comma. If every row is rejected the
            // result is an empty string, not null.
            for(int i=0; i<sorts.length; i++) {
                String s = getOneColumnSort(sorts[i][0], sorts[i][1]);
                if (s!=null)
                {
                    if (first)
                    {
                        sb.append("ORDER BY \n\t");
                        first = false;
                    }
                    else
                        sb.append(",\n\t");
                    sb.append(s);
                }
            }
        }

        return sb.toString();
    }

    private String getOneColumnSort(String col, String dir) {


        if(col == null || col.length() == 0)
            return null;

        // Any direction other than DESC, in any case, becomes ASC, including null.
        if("DESC".equalsIgnoreCase(dir))
            dir = "DESC";
        else
            dir = "ASC";

        StringBuilder sb = new StringBuilder();

        // Only shown columns can be sorted, since a hidden column's table may not be joined. A
        // name that is neither shown nor a visible-only extended field gives null.
        if(col.equals(IDTYPE) && isIDVisible()) {
            // ID is one column only
            sb.append(getTblFrCol(IDTYPE)).append(".").append(IDTYPE)
            .append(" ").append(dir);
        } else if(getVisible(col)) {
            sb.append(getTblFrCol(col)).append(".").append(col)
                .append(" ").append(dir);
        } else if(Config.isMWS() && getExtFieldIndex(col) != null) {
            sb.append("EXPOSED_FLDVALUE_"+getExtFieldIndex(col)).append(" ").append(dir);
        }

        if(sb.toString().length() > 0) return sb.toString();
        else return null;
    }

    /**
     * Labels follow the same order and conditions as getColumns when intIdOnly is off, so callers
     * can pair labels with result columns by position. Some labels differ from the column names,
     * such as UnitName, ExternalIDType, State and Zip.
     */
    public Enumeration getVisibleColumns()
    {
        Vector<String> col = new Vector<>();
        col.addElement("PartnerID");
        col.addElement(CORP);
        col.addElement("UnitName");
        col.addElement(STATUS);
        if(isIDVisible()) {
            col.addElement("ExternalIDType");
            col.addElement("ExternalIDValue");
        }
        if(isGroupVisible())
            col.addElement(GROUP);
        if(isCityVisible())
            col.addElement(CITY);
        if(isStateVisible())
            col.addElement("State");
        if(isZipVisible())
            col.addElement("Zip");
        if(isCountryVisible())
            col.addElement(COUNTRY);
        if(isUsernameVisible()) 
          col.addElement(USERNAME);

        if( isSubstatusVisible() )
          col.addElement(SUBSTATUS);

        Vector extFlds = getExtFldQueries();
        Vector vExtFlds = (Vector)get(EXTFLDSVISIBLEONLY);
        Enumeration en = extFlds.elements();
        while(en.hasMoreElements()) {
            Object o = en.nextElement();

            String idx = null;
            String fldName = null;
            boolean visible = false;
            if(o instanceof String[]) {
                String[] q = (String[])o;
                if("visible".equals(q[4])) {
                    visible = true;
                    idx = q[3];
                    fldName = q[0];
                }
            } else if(o instanceof HashMap) {
                HashMap hm = (HashMap)o;
                String v = (String)hm.get("visible");
                if("visible".equals(v)) {
                    visible = true;
                    idx = (String)hm.get(EXTFLDIDX);
                    fldName = (String)hm.get(FLDID);
                }
            }

            if(visible) {
                col.addElement(EXPOSED_FLDNAME+"_"+idx);
                // Under isMWS the value column is labelled with the field ID itself, not
                // ExtendedFieldValue_idx.
                if(Config.isMWS()) {
                    col.addElement(fldName);
                } else {
                    col.addElement(EXPOSED_FLDVALUE+"_"+idx);
                }
                col.addElement(EXPOSED_FLDID+"_"+idx);
            }
        }

        // Visible-only fields always yield three labels, in the same order getColumns uses for
        // them.
        Enumeration en1 = vExtFlds.elements();
        while(en1.hasMoreElements()) {
            String[] q = (String[])en1.nextElement();
            col.addElement(EXPOSED_FLDNAME+"_"+q[3]);
            if(Config.isMWS()) {
                col.addElement(q[0]);
            } else {
                col.addElement(EXPOSED_FLDVALUE+"_"+q[3]);
            }
            col.addElement(EXPOSED_FLDID+"_"+q[3]);
        }
        return col.elements();
    }

    // Debugging
    @Override
    public String toString() {
        // Runs preSql, which assigns indexes and rebuilds the SQL vectors, so calling toString
        // changes the query's state.
        preSql(); // initialize the fields
        StringBuffer sb = new StringBuffer();

        sb.append("\n==== ProfileQuery criteria and visibility ====");
        sb.append("\n[criterion]\t\t[value]\t\t[visibility]");

        sb.append("\n");
        sb.append("\nInternalID:\t\t(not available)");
        if(isInternalIDVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        sb.append("\nCorporation:\t\t");
        sb.append(getCorporation());
        sb.append("\t\t");
        if(isCorporationVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        sb.append("\nUnit:       \t\t");
        sb.append(getUnit());
        sb.append("\t\t");
        if(isUnitVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        sb.append("\nIDType:     \t\t");
        sb.append(getIDType());
        sb.append("\t\t");
        if(isIDVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        sb.append("\nIDValue:    \t");
        sb.append(getIDValue());
        sb.append("\t\t");
        if(isIDVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        sb.append("\nGroupName:  \t");
        sb.append(getGroup());
        sb.append("\t\t");
        if(isGroupVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        sb.append("\nUserName:  \t");
        sb.append(getUsername());
        sb.append("\t\t");
        if(isUsernameVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        sb.append("\nStatus:     \t");
        sb.append(getStatus());
        sb.append("\t\t");
        if(isStatusVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        sb.append("\nCity:       \t");
        sb.append(getCity());
        sb.append("\t\t");
        if(isCityVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        sb.append("\nState:      \t");
        sb.append(getState());
        sb.append("\t\t");
        if(isStateVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        sb.append("\nZip:        \t");
        sb.append(getZip());
        sb.append("\t\t");
        if(isZipVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        sb.append("\nCountry:    \t");
        sb.append(getCountry());
        sb.append("\t\t");
        if(isCountryVisible())
            sb.append("visible");
        else
            sb.append("invisible");

        // With no extended-field queries the text ends here and no SQL is appended.
        if(getExtFldQueries().size() == 0) {
            sb.append("\n============= end ================\n");
            return sb.toString();
        }

        sb.append("\nExtended fields\n");
        sb.append("[FieldId]\t[Op]\t[Value]\t[idx]\t[visibility]");
        Vector v = getExtFldQueries();
        Enumeration e = v.elements();
        while(e.hasMoreElements()) {
            Object o = e.nextElement();
            if(o instanceof String[]) {
                String[] q = (String[])o;
                sb.append("\n"+ q[0] + "\t" + q[1] + "\t" + q[2] + "\t" + q[3] + "\t" + q[4]);
            } else if(o instanceof HashMap) {
                HashMap hm = (HashMap)o;
                String fid = (String)hm.get(FLDID);
                String idx = (String)hm.get(EXTFLDIDX);
                String visible = (String)hm.get("visible");
                IData queries = (IData)hm.get(QUERIES);

                    // A multi-criteria query prints one line per opValue row, showing the row's op
                    // and value beside the field ID, index and marker.
                    String opval[][] = (String[][])ValuesEmulator.get(queries, "opValue");
                    if(opval != null) {
                        for(int i=0; i<opval.length; i++) {
                            sb.append("\n" + fid + "\t" + opval[i][0] +
                            "\t" + opval[i][1] + "\t" + idx + "\t" + visible);
                        }
                    }
                }
        }
        sb.append("\n============= end ================\n");
        // toSql is appended only when extended-field queries exist.
        sb.append(toSql());
        return sb.toString();
    }

    /**
     * generic query operation, new format
     */
    public void setGenericQuery( String query ) {
	// A null or blank query removes the entry and turns off queryOnID, so preWhereClauses stops
	// joining the ID tables for it.
	if(query == null || query.trim().length() == 0) {
            ValuesEmulator.remove(this, "genericQuery");
            setIsQueryOnID(false);
        } else {
            // The text is normalized by SQLWrappers and stored through ValuesEmulator on this
            // object, so put's NFKC step is not applied.
            query = com.wm.app.tn.db.SQLWrappers.normalize( (short) 1, query );
            ValuesEmulator.put( this, "genericQuery", query );
            //set IsQueryOnID true so ID table will also be searched
            setIsQueryOnID(true);
        }
    }

    /**
     * generic query operation built from space-separated keywords
     */
    public void setKeywordQuery( String[] keywords ) {
        // Words are joined with single spaces, so {"acme", "west"} becomes "acme west"; a null or
        // empty array clears the generic query.
        StringBuffer query = new StringBuffer();
        if ( keywords != null ) {
            boolean started = false;
            for(String word: keywords) {
                if (started)
                    query.append( " " );
                else
                    started = true;
                query.append( word );
            }
        }
        setGenericQuery(query.length()==0?null:query.toString());
    }

    public String getGenericQuery() {
        return (String)ValuesEmulator.get(this, "genericQuery");
    }

    public void setIsQueryOnID(boolean queryOnID) {
      // Stored as the strings "true" or "false", and isQueryOnID compares against "true", so an
      // absent entry reads as false.
      String val = "false";
      if(queryOnID) val = "true";

      put("queryOnID", val);
    }

    public boolean isQueryOnID() {
      boolean retval = false;
      String val = (String)get("queryOnID");
      if("true".equals(val)) retval = true;

      return retval;
    }

    /**
     * Returns null when DLS is off. With extended-field queries, partners must pass the current
     * permission and also VEF. The second check takes VEF for this instance alone, so
     * VIEW_PERMISSION, which is static and shared by every instance, is left unchanged.
     */
    @Override
    protected String getDLSWhereClause() {
        StringBuffer sb = new StringBuffer();

        if ( isWithDLS() ) {
            if ( getExtFldQueries() != null && getExtFldQueries().size() > 0 ) {
                sb.append( "( " );
                sb.append( getDLSWhereSubQuery() );
                sb.append( " ) AND ( " );
                // getViewPermission reads this field while the second subquery is built, and it is
                // reset to null right after.
                dlsPermission = VIEW_EXTENDED_FIELDS;
                sb.append( getDLSWhereSubQuery() );
                dlsPermission = null;
                sb.append( " )" );
            } else {
                sb.append( getDLSWhereSubQuery() );
            }

            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * A partner passes if any role of the current user has the view permission through one of
     * these routes: an allow-any rule, a rule listing the partner, a rule with PartnerCriteria = 1
     * that does not list it, a rule covering one of its profile groups, or an allow-self rule
     * where the user is one of its PartnerUser entries.
     */
    protected String getDLSWhereSubQuery() {
      StringBuffer sb = new StringBuffer();
      StringBuffer strRoles = new StringBuffer();

      // The roles are written as a quoted, comma-separated list, with embedded quotes doubled, and
      // reused in every IN test below.
      String[] roles = RoleBasedAccess.getRoles();
      int size = roles.length;
      for (int i = 0; i < size; i++) {
              strRoles.append("'" + escapeQuotes(roles[i]) + "'");
              if (i + 1 < size)
                      strRoles.append(", ");
      }        

      String userCheck = null;
      // Except on DBTYPE_DB2, both sides are upper-cased so the user name matches without regard
      // to case; on DBTYPE_DB2 it is compared exactly as the current user's name is.
      if (Datastore.DBTYPE != Datastore.DBTYPE_DB2)
      {
          userCheck = "\t\t\tWHERE UPPER(PartnerUser.UserName) = '" +
              escapeQuotes(InvokeState.getCurrentUser().getName().toUpperCase()) + "'\n ";
      }
      else
      {
          userCheck = "\t\t\tWHERE PartnerUser.UserName = '" +
          escapeQuotes(InvokeState.getCurrentUser().getName()) + "'\n ";
          
      }
      sb.append("\t\t" +
              "EXISTS ( \n" +
              "\t\t\tSELECT 1 \n" +
              "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" +
              "\t\t\tWHERE DLSRule.AllowAny = 1 AND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
              "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
              "\t\t\tAND DLSPermission.Permission = '" + getViewPermission() + "' AND DLSRuleRole.RoleName in ( ");
      sb.append(strRoles);
      sb.append(")\n\t\t)");
      sb.append ("OR p.PartnerID in ( \n" +
              "\t\t\tSELECT DLSPartnerCriteria.PartnerID \n" +
              "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSPartnerCriteria \n" +
              "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
              "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
              "\t\t\tAND DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n" +
              "\t\t\tAND DLSRule.PartnerCriteria = 0 \n" +
              "\t\t\tAND DLSPermission.Permission = '" + getViewPermission() + "' AND DLSRuleRole.RoleName IN ( ");
      sb.append(strRoles);
      sb.append(")\n\t\t)");
      
      sb.append ("OR EXISTS ( \n" + 
            "\t\t\tSELECT 1 FROM DLSRule, DLSRuleRole, DLSPermission \n" +
            "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
            "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +  
            "\t\t\tAND DLSRule.PartnerCriteria = 1 \n" + 
            "\t\t\tAND DLSPermission.Permission = '" + getViewPermission() + "' AND DLSRuleRole.RoleName IN ( ");
      sb.append(strRoles);
      sb.append(")\n");
      
      // The PartnerCriteria = 1 branch admits a partner only when that rule has no
      // DLSPartnerCriteria row for it, so the listed partners are the ones left out.
      sb.append("\t\t\tAND NOT EXISTS ( \n" +
              "\t\t\t\tSELECT 1 FROM DLSPartnerCriteria\n" +
              "\t\t\t\tWHERE DLSPartnerCriteria.DLSRuleID = DLSRule.DLSRuleID\n" +
              "\t\t\t\tAND DLSPartnerCriteria.PartnerID = p.PartnerID\n" );
      sb.append("\t\t\t)\n");
      sb.append("\t\t)\n\t\t"); 
      
      sb.append ( "OR p.PartnerID in ( \n" +
              "\t\t\tSELECT PartnerProfileGroup.PartnerID \n" +
              "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSProfileGroupCriteria, PartnerProfileGroup \n" +
              "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
              "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
              "\t\t\tAND DLSRule.DLSRuleID = DLSProfileGroupCriteria.DLSRuleID \n" +
              "\t\t\tAND PartnerProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID \n" +
              "\t\t\tAND DLSRule.PartnerCriteria = 0 \n" +
              "\t\t\tAND DLSPermission.Permission = '" + getViewPermission() + "' AND DLSRuleRole.RoleName IN ( ");                                
      sb.append(strRoles);
      sb.append(")\n\t\t)");
      
      sb.append ( "OR p.PartnerID in ( \n" +
              "\t\t\tSELECT PartnerUser.PartnerID \n" +
              "\t\t\tFROM PartnerUser \n" +
              userCheck +
              "\t\t\tAND EXISTS ( \n" +
              "\t\t\t\tSELECT 1 \n" +
              "\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" +
              "\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n" +
              "\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
              "\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
              "\t\t\t\tAND DLSPermission.Permission = '" + getViewPermission() + "' AND DLSRuleRole.RoleName IN ( ");
      sb.append(strRoles);
      sb.append(" )\n\t\t\t) \n");
      sb.append("\t\t)");
      // Mirrors preWhereClauses: when includeUnknown is set, the fixed partner ID literal passes
      // the access check as well.
      if(isIncludeUnknown()) {
        sb.append("OR p.PartnerID = '000000000000000000000000'");    
      }
      sb.append("\n");
      return sb.toString();
    }

    @Override
    protected String getViewPermission() {
       // Returns VEF while getDLSWhereClause builds its second subquery, and the shared static
       // value otherwise.
       return dlsPermission != null ? dlsPermission : VIEW_PERMISSION;     
    }

    @Override
    public void setViewPermission(String viewPermission) {
        // Assigns the static field, so the new permission applies to every ProfileQuery instance,
        // not just this one.
        VIEW_PERMISSION = viewPermission;
    } 
}
