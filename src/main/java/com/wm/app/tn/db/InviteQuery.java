/*
 * Builds a query-by-example for onboarding invites and turns it into SQL text. Setters store
 * criteria, visible columns and sort pairs in one IData map, through get, put and remove. Each
 * string value is NFKC-normalized when it is stored. When SQL is built, getColumns,
 * getWhereClauses, getSort and getTableClause read that map and turn it into column, WHERE, ORDER
 * BY and FROM fragments. Template and partner criteria become EXISTS or NOT EXISTS subqueries
 * against their link tables. preSql must run before getTableClause, because it allocates
 * from_tables.
 */
package com.wm.app.tn.db;

import com.ibm.icu.text.Normalizer;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Acts as an IData itself by delegating cursors to the wrapped map, so a query can be passed
 * wherever IData is accepted.
 */
public class InviteQuery extends Query implements IData {
  
  // a few internal variables that are stored in the query arrays
	static final String SHOWS         = "Shows";
	static final String SORTS         = "SortBy";
	static final String FLAGS         = "flags";
	static final String VISIBLE       = "visible";
  	static final String FLDID         = "fldId";
  	static final String QUERIES       = "queries";
  	
  	/**
  	 * These names serve both as keys in the query map and as column names of the invite table,
  	 * qualified with the INV_TBL alias when SQL is built.
  	 */
  	public static final String INVITEID	  = "InviteID";
  	public static final String INVITENAME	  = "InviteName";
  	public static final String STATUS	  = "Status";
  	public static final String EXPIRYDATE	  = "ExpiryDate";
  	public static final String ALERTDATE	  = "AlertDate";
  	public static final String LASTSENT 	  = "LastSent";
  	public static final String LASTMODIFIED	  = "LastModified";
  	public static final String CREATEDUSER    = "CreatedUser";
  	public static final String DESCRIPTION	  = "Description";
	/**
	 * The table name and its SQL alias; FROM and the column lists use "OnboardingInvite inv" and
	 * "inv.<column>".
	 */
	public static final String ONB_INVITE_TBL = "OnboardingInvite";
	public static final String INV_TBL        = "inv";
	
	public static final String ONB_INVTEMPLATE_TBL = "OnboardingInviteTemplate";
	public static final String INVTEMP_TBL    = "intmp";
	public static final String TEMPLATEID	  =  "TemplateID";
	
	public static final String ONB_INVPARTNER_TBL = "OnboardingInvitePartner";
	public static final String INVPRTN_TBL        = "inprt";
	public static final String PARTNERID	  =  "PartnerID";
	public static final String PARTNER_TBL = "Partner";
	public static final String PRTN_TBL      = "inprt";
	
	
  /**
   * In this class the three *_INTERVAL names are used as visibility markers in the SHOWS vector,
   * and LASTREMINDER_TIME_INTERVAL is also read as an interval type.
   */
  static final String EXPIRY_TIME_INTERVAL       = "ExpiryIntervalType";       // Invite Expiry interval type integer
  static final String EXPIRY_TIME_SINCE          = "ExpirySince";              // Timestamp items
  static final String EXPIRY_TIME_UNTIL          = "ExpiryUntil";
  static final String ALERT_TIME_INTERVAL        = "AlertIntervalType";      // Last Alert (Reminder) Date interval type integer
  static final String ALERT_TIME_SINCE           = "AlertSince";             // Timestamp items
  static final String ALERT_TIME_UNTIL           = "AlertUntil";
  static final String LASTREMINDER_TIME_INTERVAL = "LastReminderIntervalType";
  static final String LASTREMINDER_TIME_SINCE    = "LastReminderSince";
  static final String LASTREMINDER_TIME_UNTIL    = "LastReminderUntil";
  
  // keys of the time interval items stored in the query data
  public static final String TIME_SINCE   = "Since";
  public static final String TIME_UNTIL   = "Until";
  public static final String TIME_TYPE    = "IntervalType";
  
  /**
   * Holds every criterion, the SHOWS visibility vector and the sort array; all access goes through
   * get, put and remove.
   */
  IData data;

  
  /** Constructor for a new, empty query. */
  public InviteQuery() {
    // A fresh query starts with an empty SHOWS vector, because setVisible and getVisible cast and
    // dereference it without a null check.
    data = IDataFactory.create();
    put(SHOWS, new Vector<Object>());
  }
 
  /**
   * The shared cursor below delegates in the same way, so callers iterate the stored criteria
   * directly.
   */
  public IDataCursor getCursor()
  {
    return data.getCursor();
  }
 
  public IDataSharedCursor getSharedCursor()
  {
    return data.getSharedCursor();
  }
 
  /**
   * Index, tree and hash cursors are not supported; each of these three throws
   * UnsupportedOperationException.
   */
  public IDataIndexCursor getIndexCursor()
  {
    throw new UnsupportedOperationException("com.wm.app.tn.db.InviteQuery.getIndexCursor");
  }
 
  public IDataTreeCursor getTreeCursor()
  {
    throw new UnsupportedOperationException("com.wm.app.tn.db.InviteQuery.getTreeCursor");
  }
 
  public IDataHashCursor getHashCursor()
  {
    throw new UnsupportedOperationException("com.wm.app.tn.db.InviteQuery.getHashCursor");
  }
 

  /** Get an item from the query tree */
  final Object get(String key) {
    // Reads go through ValuesEmulator on the wrapped map; a missing key yields whatever
    // ValuesEmulator returns, which every caller here treats as null.
    return ValuesEmulator.get(data, key);
  }

  final String getString(String key) {
    return (String)get(key);
  }

  final void put(String key, Object val) {
    if (val instanceof String) {
      // Strings are stored in NFKC form, so full-width or compatibility characters in a criterion
      // match their plain equivalents; non-string values are stored unchanged.
      val = Normalizer.normalize((String)val, Normalizer.NFKC, 0);
    }
    ValuesEmulator.put(data, key, val);
  }
  
  final Object remove(String key) {
    return ValuesEmulator.remove(data, key);
  }

  /**
   * This swaps in a fresh data object after the constructor runs, and puts a new SHOWS vector
   * into it so setVisible and getVisible work on the result.
   */
  public static IData create() {
    // Replaces the map built by the constructor with one sized for six entries. The SHOWS vector
    // must then be added again, or the visibility methods would fail on the new map.
    InviteQuery pq = new InviteQuery();
    pq.data = IDataFactory.create(6);
    pq.put(SHOWS, new Vector<Object>());
    return pq;
  }

  /*
	------------------------------------------------------------
	  The following methods are intended to be called in
	  order to build the query-by-example.

	  ----------------------------------------------------------
  */
  /** Query for a particular invite by invite id
   *   
   *  @param  id Alphanumeric invite ID (exact match)
   */
  public void setInviteId(String id) {
    // A null or empty id clears the criterion instead of storing an empty match. The same pattern
    // holds for the name, description, status and user setters.
    if(id != null && id.length() > 0 ) {
        put(INVITEID, id);
    } else {
        remove(INVITEID);
    }
  }
  
  /**
   * Stores an IData with "opValue" (rows of {operator, value}) and "isOR", and replaces any
   * earlier value under the key. generateClause later receives the stored object as is.
   */
  public void setInviteId( String[][] opValue, boolean isORquery ) {
      if(opValue != null && opValue.length > 0 ) {
          put(INVITEID, IDataFactory.create(new Object[][]
              { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
      } else {
          remove(INVITEID);
      }
  }
	
  /** Query for a particular invite by invite name
   *  The query accepts wildcards: %
   *  @param  name name to query for 
  */
  public void setInviteName(String name) {
    if(name != null && name.length() > 0 ) {
        put(INVITENAME, name);
    } else {
        remove(INVITENAME);
    }
  }
  
  public void setInviteName( String[][] opValue, boolean isORquery ) {
      if(opValue != null && opValue.length > 0 ) {
          put(INVITENAME, IDataFactory.create(new Object[][]
              { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
      } else {
          remove(INVITENAME);
      }
  }
  
  
  /** Query for a particular invite by description
   *  @param  desc description to query for 
  */
  public void setDescription(String desc) {
    if(desc != null && desc.length() > 0 ) {
        put(DESCRIPTION, desc);
    } else {
        remove(DESCRIPTION);
    }
  }
  
  public void setDescription( String[][] opValue, boolean isORquery ) {
      if(opValue != null && opValue.length > 0 ) {
          put(DESCRIPTION, IDataFactory.create(new Object[][]
              { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
      } else {
          remove(DESCRIPTION);
      }
  }
  
  
  /** Query for a particular invite by Status
   *  @param  name status to query for 
  */
  public void setStatus(String name) {
    if(name != null && name.length() > 0 ) {
        put(STATUS, name);
    } else {
        remove(STATUS);
    }
  }
  
  public void setStatus( String[][] opValue, boolean isORquery ) {
      if(opValue != null && opValue.length > 0 ) {
          put(STATUS, IDataFactory.create(new Object[][]
              { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
      } else {
          remove(STATUS);
      }
  }
  
  /** Query for a particular invite by CreatedUser
   *  The query accepts wildcards: %
   *  @param  user name to query for 
  */
  public void setCreatedUser(String user) {
    if(user != null && user.length() > 0 ) {
        put(CREATEDUSER, user);
    } else {
        remove(CREATEDUSER);
    }
  }
  
  public void setCreatedUser( String[][] opValue, boolean isORquery ) {
      if(opValue != null && opValue.length > 0 ) {
          put(CREATEDUSER, IDataFactory.create(new Object[][]
              { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
      } else {
          remove(CREATEDUSER);
      }
  }
  
  /**
   * A single id is wrapped as one "=" row with isOR true, so it is appended to the list exactly
   * like an array call. An empty id removes the key only when nothing is stored, so existing
   * entries stay in place.
   */
  public void setTemplateID(String templateID) {
		Object o = get(TEMPLATEID);

		if((templateID != null) && (templateID.length() >0)) {
          setTemplateID(new String [][] { { "=", templateID }}, true);
         
		} else {
		  if (o == null )
        remove(TEMPLATEID);
		}

  }

  /**
   * Template criteria accumulate: each call appends one IData entry, and getWhereClauses emits one
   * clause per entry. This overwrites nothing stored earlier.
   */
  public void setTemplateID( String[][] opValue, boolean isORquery ) {
    Object o = get(TEMPLATEID);
    IData[] prevTemplateIDs = (IData[])o;
    
    if(opValue != null && opValue.length > 0 ) {
        IData[] finalTemplateIDs = null;
        IData idataTobeAdded = IDataFactory.create(new Object[][]
                   { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}});
        ArrayList<IData> myArrList = new ArrayList<IData>();
        
        if (prevTemplateIDs != null) {
            // For example, with two stored entries the new array has length 3 and holds both old
            // entries followed by the new one.
            finalTemplateIDs = new IData[prevTemplateIDs.length+1];
            List<IData> myList = Arrays.asList(prevTemplateIDs);
            myArrList.addAll(myList);
            myArrList.add(idataTobeAdded);
            myArrList.toArray(finalTemplateIDs);
        } else {
            finalTemplateIDs = new IData[1];
            myArrList.add(idataTobeAdded);
            myArrList.toArray(finalTemplateIDs);
        }
              
        put(TEMPLATEID, finalTemplateIDs);
    } else {
      // Empty input leaves a non-empty stored list untouched; it removes the key only when there
      // is nothing to keep.
      if (prevTemplateIDs == null || prevTemplateIDs.length==0){
        remove(TEMPLATEID);
      }
    }
  }
  
  
  public void setPartnerID(String partnerID) {
		Object o = get(PARTNERID);

		if((partnerID != null) && (partnerID.length() >0)) {
          setPartnerID(new String [][] { { "=", partnerID }}, true);
         
		} else {
		  if (o == null )
		    remove(PARTNERID);
		}

  }
  
  /**
   * Mirrors setTemplateID: every call appends one {opValue, isOR} entry under PARTNERID, and the
   * entries later expand into subqueries on the partner link table.
   */
  public void setPartnerID( String[][] opValue, boolean isORquery ) {
    Object o = get(PARTNERID);
    IData[] prevPartnerIDs = (IData[])o;
    
    if(opValue != null && opValue.length > 0 ) {
        IData[] finalPartnerIDs = null;
        IData idataTobeAdded = IDataFactory.create(new Object[][]
                   { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}});
        ArrayList<IData> myArrList = new ArrayList<IData>();
        
        if (prevPartnerIDs != null) {
            finalPartnerIDs = new IData[prevPartnerIDs.length+1];
            List<IData> myList = Arrays.asList(prevPartnerIDs);
            myArrList.addAll(myList);
            myArrList.add(idataTobeAdded);
            myArrList.toArray(finalPartnerIDs);
        } else {
            finalPartnerIDs = new IData[1];
            myArrList.add(idataTobeAdded);
            myArrList.toArray(finalPartnerIDs);
        }
      
        put(PARTNERID, finalPartnerIDs);
    } else {
      if (prevPartnerIDs == null || prevPartnerIDs.length==0){
        remove(PARTNERID);
      }
    }
  }
  
 
  /**
   * Alternative for pre-canned timestamps.
   * @param tinterval int integer index of pre-canned timestamps
   */
  public void setTimeInterval(int tinterval) {
    // Stores the index as a string; getTimeIntervalType parses it back, and getTimeInterval hands
    // any index other than 0 or -1 to generateTimeInterval.
    put(TIME_TYPE, Integer.toString(tinterval));    
  }
  
  
  /**
   * Set the time interval over which to execute the query.
   * @param since beginning timestamp on interval
   * @param until ending timestamp on interval
   * 
   * NOTE: One/some/all of the time parameters can be null, in which case
   * the value is ignored. 
   * @see com.wm.app.tn.db.Query#setTimeInterval(java.sql.Timestamp, java.sql.Timestamp)
   */
  public void setTimeInterval(java.sql.Timestamp since, java.sql.Timestamp until) {
  
	  if(null != since) {
          // The timestamp is stored as a UTC string from SQLWrappers. getTimeInterval reads it
          // back with Timestamp.valueOf, so the two formats must stay compatible.
          put(TIME_SINCE, SQLWrappers.getTimestampAsUTCString(since));
      } else {    
          remove(TIME_SINCE);  
      }
      if(null != until) {
          put(TIME_UNTIL, SQLWrappers.getTimestampAsUTCString(until));
      } else {
          remove(TIME_UNTIL);
      }
      // -1 marks an explicitly specified interval
      put(TIME_TYPE, Integer.toString(-1));
  }
  
  
  
  /*
   * return the value of the query or any visiblity parameters
   */
  
  public Object getInviteID() {
    return get(INVITEID);
  }

  public Object getInviteName() {
    return get(INVITENAME);
  }

  public Object getDescription() {
    return get(DESCRIPTION);
  }

  public Object getStatus() {
    return get(STATUS);
  }

  public Object getCreatedUser() {
    return get(CREATEDUSER);
  }
  
  public Object getTemplateID() {
    return get(TEMPLATEID);
  }
  
  public Object getPartnerID() {
    return get(PARTNERID);
  }


  
  /**
   * Returns null when no interval type is set (0). For type -1 it returns a two-element array
   * {since, until} in which either slot may be null.
   */
  public java.sql.Timestamp[] getTimeInterval() {
	    int type = getTimeIntervalType();
	    if (type == 0) return null;
	    if(type == -1) {
	    	Timestamp[] interval = new Timestamp[2];
	    	String since = getString(TIME_SINCE);
	    	String until = getString(TIME_UNTIL);
	    	// The values are parsed from the strings written by setTimeInterval(Timestamp,
	    	// Timestamp); a bound that was never set stays null.
	    	interval[0] = (since == null ? null : Timestamp.valueOf(since));
	    	interval[1] = (until == null ? null : Timestamp.valueOf(until));
	    	return interval;
	    }
	    return generateTimeInterval(type);
  }
  
  /**
   * Returns 0 when nothing has been set. For example, after setTimeInterval(3) it returns 3, and
   * after the two-timestamp setter it returns -1.
   */
  public int getTimeIntervalType() {
	String s = getString(TIME_TYPE);
	return ((s == null) ? 0 : Integer.parseInt(s));
  }

  
  /**
   * Returns 0 when absent; a stored value that is not numeric makes Integer.parseInt throw
   * NumberFormatException.
   */
  public int getLastReminderTimeIntervalType() {
	String intervalType = (String)get(LASTREMINDER_TIME_INTERVAL);
	return ((intervalType == null) ? 0 : Integer.parseInt(intervalType));
  }

  public void setInviteIDVisible(boolean b) {
    setVisible(INVITEID, b);
  }

  public void setInviteNameVisible(boolean b) {
    setVisible(INVITENAME, b);
  }

  public void setStatusVisible(boolean b) {
    setVisible(STATUS, b);
  }

  /**
   * Despite its name, this overload toggles the visibility of the description column and does not
   * set a description criterion.
   */
  public void setDescription(boolean b) {
    setVisible(DESCRIPTION, b);
  }

  public void setCreatedUserVisible(boolean b) {
    setVisible(CREATEDUSER, b);
  }
  
  public void setTemplateIDVisible(boolean b) {
    setVisible(TEMPLATEID, b);
  }

  public void setPartnerIDVisible(boolean b) {
	    setVisible(PARTNERID, b);
  }
  
  public void setExpiryTimeVisible(boolean b) {
      setVisible(EXPIRY_TIME_INTERVAL, b);
  }

  public void setAlertTimeVisible(boolean b) {
      setVisible(ALERT_TIME_INTERVAL, b);
  }

  public void setLastReminderTimeVisible(boolean b) {
      setVisible(LASTREMINDER_TIME_INTERVAL, b);
  }
  
  public boolean isInviteIDVisible() {
    return getVisible(INVITEID);
  }

  public boolean isInviteNameVisible() {
    return getVisible(INVITENAME);
  }

  public boolean isStatusVisible() {
    return getVisible(STATUS);
  }

  public boolean isDescriptionVisible() {
    return getVisible(DESCRIPTION);
  }

  public boolean isCreatedUserVisible() {
    return getVisible(CREATEDUSER);
  }
  
  public boolean isTemplateIDVisible() {
    return getVisible(TEMPLATEID);
  }

  public boolean isPartnerIDVisible() {
	    return getVisible(PARTNERID);
  }
  
  public boolean isExpiryTimeVisible() {
      return getVisible(EXPIRY_TIME_INTERVAL);
  }
  
  public boolean isAlertTimeVisible() {
      return getVisible(ALERT_TIME_INTERVAL);
  }
  
  public boolean isLastReminderTimeVisible() {
      return getVisible(LASTREMINDER_TIME_INTERVAL);
  }

  // just two protected methods that make the code above a little bit
  // cleaner.
  protected void setVisible(String which, boolean show ) {
    // Keeps SHOWS free of duplicates: a key is added only if it is absent and show is true, and
    // removed only if it is present and show is false.
    Vector shows = (Vector)get(SHOWS);
    int idx = shows.indexOf(which);
    
    if ( idx < 0 ) {
      if (show) shows.addElement(which);
    } else if (!show) shows.removeElement(which);
  }

  /**
   * Visibility is just membership of the key in SHOWS, so a key that was never set is hidden.
   */
  protected boolean getVisible(String which) {
    Vector shows = (Vector)get(SHOWS);
    return shows.contains(which);
  }

  /**
   * Expects rows of {column key, direction}; getSort treats a null or empty array as no ordering.
   */
  public void setSortColumns(String[][] columnOrder) {
    if (columnOrder == null || columnOrder.length == 0)
    {
      this.remove( SORTS ) ;
    }
    
    put(SORTS, columnOrder);
  }
  
  /**
   * Get what we're sorting on.
   * @return String[][] of { column, direction } pairs
   */
  public String[][] getSortColumns() {
	// Returns the stored array itself, so changes the caller makes to it affect later calls to
	// getSort.
	String[][] sort = (String[][]) get(SORTS);
    return sort;
  }
  
  public void clearSortColumns() {
    this.remove( SORTS );
  }
  
  // Methods below this line are protected utility and query
  // stringification methods. Users of this class should never
  // call these.
  
  // this item defines how the list of tables to be queried
  // against is generated. This object can contain any number
  // of tables that should be joined together to build a 
  // canned query
  static final String[] TABLES_LEFT = { ONB_INVITE_TBL, INV_TBL }; 
  /**
   * No right-hand join tables are configured; TABLES_LEFT pairs the invite table with its alias.
   */
  static final String[][] TABLES_RIGHT = {}; 
  
  // default columns returned by a query
  static final String[] COLUMNS = 
    {  INV_TBL+"."+INVITEID, 
       INV_TBL+"."+INVITENAME, 
       INV_TBL+"."+STATUS, 
       INV_TBL+"."+DESCRIPTION, 
       INV_TBL+"."+CREATEDUSER, 
       INV_TBL+"."+EXPIRYDATE,
       INV_TBL+"."+ALERTDATE,
       INV_TBL+"."+LASTSENT};
  
  // internal arrays for the 'standard' routines that build the
  // query (initialized on calling preSql)
  protected Vector<String> from_tables = null;
  /**
   * Returned unchanged by getJoinClauses; preSql allocates only from_tables.
   */
  protected Vector<String> join_clauses = null;
  
  /** called before the SQL is generated so that the
   * necessary arrays are allocated.
   */
  public void preSql() 
  {
	  // Each call resets the FROM list to the single aliased invite table. getTableClause reads
	  // this vector, so it must run after this method.
	  from_tables = new Vector<String>();
	  from_tables.addElement(ONB_INVITE_TBL+" "+ INV_TBL);
	    
  }
  
  public String toSql()
  {
	  return toSql(false);
  }
  
  /**
   * toSQL
   * Based off of the setVisibility parameters defined in this object, return a string 
   * that represents the query
   * @param agg     Aggregated query (boolean), ignored
   * @return query as String
   */
  public String toSql(boolean agg)
  {
	// The aggregate flag is ignored; SQL is assembled by Query.toSql, which calls this class's
	// fragment methods.
	return super.toSql();
  }
  
  /**
   * getVisibleColumns
   * @return list of visible columns in result set as string
   */
  public String[] getVisibleColumns() {
    Vector<String> v = new Vector<String>();

    // InviteID is always the first column. The others follow in a fixed order when visible,
    // matching getColumns but without the table alias.
    v.addElement(INVITEID);
    
    if (isInviteNameVisible()) {
    	v.addElement(INVITENAME);
    }
    if (isStatusVisible()) {
    	v.addElement(STATUS);
    }
    if (isDescriptionVisible()) {
    	v.addElement(DESCRIPTION);
    }
    if (isCreatedUserVisible()) {
    	v.addElement(CREATEDUSER);
    }
    if (isExpiryTimeVisible()) {
    	v.addElement(EXPIRYDATE);
    }
    if (isAlertTimeVisible()) {
    	v.addElement(ALERTDATE);
    }
    if (isLastReminderTimeVisible()) {
    	v.addElement(LASTSENT);
    }

    String[] cols = new String[v.size()];
    v.copyInto(cols);
    return cols;
  }



 
  // specify columns (via the column array) to retrieve. Note that if new
  // tables are added to TABLES_RIGHT or TABLES_LEFT then the columns in
  // those tables may also need to be added here
  protected Vector<String> getColumns() {
    // Uses the same order as getVisibleColumns, qualified with the inv alias. For example, with
    // only Status visible it returns ["inv.InviteID", "inv.Status"].
    Vector<String> v = new Vector<String>();

    v.addElement(INV_TBL+"."+INVITEID);
    
    if (isInviteNameVisible()) {
    	v.addElement(INV_TBL+"."+INVITENAME);
    }
    if (isStatusVisible()) {
    	v.addElement(INV_TBL+"."+STATUS);
    }
    if (isDescriptionVisible()) {
    	v.addElement(INV_TBL+"."+DESCRIPTION);
    }
    if (isCreatedUserVisible()) {
    	v.addElement(INV_TBL+"."+CREATEDUSER);
    }
    if (isExpiryTimeVisible()) {
    	v.addElement(INV_TBL+"."+EXPIRYDATE);
    }
    if (isAlertTimeVisible()) {
    	v.addElement(INV_TBL+"."+ALERTDATE);
    }
    if (isLastReminderTimeVisible()) {
    	v.addElement(INV_TBL+"."+LASTSENT);
    }

    return v;
  }
  
  // specify the "standard" sorting arrays. This basically
  // takes the form: { column, direction } to get the correct
  // order by clause that can be sent to the database engine
  protected String getStandardColSort(String col, String dir) {
    // Maps one sort pair to an ORDER BY term. A column that is hidden, unknown or null yields
    // null, so getSort skips it.
    if (col == null) return null;
    dir = sortDirection(dir);
    // InviteID needs no visibility check because it is always selected.
    if (col.equals(INVITEID)) return INV_TBL+"."+INVITEID+" " + dir;
    
    if (col.equals(INVITENAME)) {
      if (!isInviteNameVisible()) return null;
      return INV_TBL+"."+INVITENAME +" " + dir;
    }
    
    if (col.equals(STATUS)) {
      if (!isStatusVisible()) return null;
      return INV_TBL+"."+STATUS + " " + dir;
    } 
    
    if (col.equals(DESCRIPTION)) {
      if (!isDescriptionVisible()) return null;
      return INV_TBL+"."+DESCRIPTION + " " + dir;
    }
    
    if (col.equals(CREATEDUSER)) {
        if (!isCreatedUserVisible()) return null;
        return INV_TBL+"."+CREATEDUSER + " " + dir;
    }
    
    if (col.equals(EXPIRYDATE)) {
        if (!isExpiryTimeVisible()) return null;
        return INV_TBL+"."+EXPIRYDATE  + " " + dir;
    }

    if (col.equals(ALERTDATE)) {
        if (!isAlertTimeVisible()) return null;
        return INV_TBL+"."+ALERTDATE  + " " + dir;
    } 
    
    if (col.equals(LASTSENT)) {
        if (!isLastReminderTimeVisible()) return null;
        return INV_TBL+"."+LASTSENT  + " " + dir;
    }

    // Any other key, including the ones that are only stored as criteria such as TemplateID,
    // cannot be sorted on.
    return null;
  }

  // maps a requested sort direction onto the SQL keywords ASC / DESC
  private static String sortDirection(String dir) {
    // Trims the input and matches it case-insensitively. For example, " desc " gives "DESC", while
    // null or "up" gives "", which leaves a trailing space after the column.
    if (dir == null) return "";
    String d = dir.trim();
    if (d.equalsIgnoreCase("DESC")) return "DESC";
    if (d.equalsIgnoreCase("ASC")) return "ASC";
    return "";
  }
  
  
  /**
   * Joins the FROM entries with ",\n\t" after a leading tab, for example "\tOnboardingInvite inv"
   * for the default list.
   */
  protected String getTableClause() {
    StringBuffer buf = new StringBuffer("\t");
    for (int i=0; i < from_tables.size(); i++) {
      buf.append(from_tables.elementAt(i));
      if (i < from_tables.size() - 1)
  	    buf.append(",\n\t");
    }
    return buf.toString();
  }

  protected Vector<String> getJoinClauses() {
    return join_clauses;
  }

  
  /**
   * Adds one clause for each criterion present in the map, in a fixed order, and skips criteria
   * that are absent. The stored value, whether a string or an {opValue, isOR} IData, is passed to
   * generateClause.
   */
  protected Vector<String> getWhereClauses() {

    Vector<String> clauses = new Vector<String>();
    Object o;

    o = get(INVITEID);
    
    if (o != null) {
      clauses.addElement(generateClause(INV_TBL+"."+INVITEID, o, false));
    }
    
    o = get(INVITENAME);
    
    if (o != null) {
      // Name and created-user criteria use the four-argument generateClause, unlike the
      // exact-match fields above.
      clauses.addElement(generateClause(INV_TBL+"."+INVITENAME, o, true, true));
    } 
    
    o = get(STATUS);
    
    if (o != null) {
      clauses.addElement(generateClause(INV_TBL+"."+STATUS, o, false));
    }
    
    o = get(DESCRIPTION);
    
    if (o != null) {
      clauses.addElement(generateClause(INV_TBL+"."+DESCRIPTION, o, false));
    }
    
    o = get(CREATEDUSER);
    
    if (o != null) {
      clauses.addElement(generateClause(INV_TBL+"."+CREATEDUSER, o, true, true));
    }
    
    o = get(TEMPLATEID);
    
    
    if (o != null ) {
      // These calls add one clause per accumulated entry; they add nothing if the stored value is
      // not an IData array.
      createExtractedTemplateIDClauses(o, clauses);
    }
    
    o = get(PARTNERID);
    
    
    if (o != null ) {
      createExtractedPartnerIDClauses(o, clauses);
    }
    return clauses;
  }
  
  // builds the expiry date range clauses for the given interval
  protected Vector<String> getNormalizedTimestamps(Timestamp[] time) {
    // Turns an interval into >= and <= bounds on inv.ExpiryDate in JDBC {ts '...'} escape form; a
    // null bound adds no clause, and a null array gives an empty vector.
    Vector<String> clauses = new Vector<String>();
    String t1 = "";
    String t2 = "";
    
    if (time != null) { 
     
        int type = getTimeIntervalType();
        // Interval types 1 and 2 are formatted with a millisecond pattern in the default time
        // zone. Any other type uses Timestamp.toString, which prints nanoseconds in the JVM's
        // zone.
        if (type == 1 || type == 2) 
        {            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            
            if(time[0] != null) {
                t1 = sdf.format(time[0]);
                clauses.addElement(INV_TBL+"."+EXPIRYDATE + " >= {ts '"+t1+"'}");
            }
            
            if(time[1] != null) {
                t2 = sdf.format(time[1]);
                clauses.addElement(INV_TBL+"."+EXPIRYDATE + " <= {ts '"+t2+"'}");
            }
        } else {
            SimpleDateFormat gmt_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss");
            gmt_TZ.setTimeZone(TimeZone.getTimeZone("UTC"));

            if(time[0] != null) {
                // For example, a bound of 2020-01-02 03:04:05.0 becomes "inv.ExpiryDate >= {ts
                // '2020-01-02 03:04:05.0'}".
                t1 = time[0].toString();
                clauses.addElement(INV_TBL+"."+EXPIRYDATE + " >= {ts '"+t1+"'}");
            }
            
            if(time[1] != null) {
                t2 = time[1].toString();
                clauses.addElement(INV_TBL+"."+EXPIRYDATE + " <= {ts '"+t2+"'}");
            }
        }
      
    }
    return clauses;
  }
  
  /**
   * Turns each stored template entry into one parenthesized EXISTS or NOT EXISTS clause that is
   * correlated to inv.InviteID through the intmp link table.
   */
  private void createExtractedTemplateIDClauses(Object o, Vector<String> clauses) {
	    if (o instanceof IData[]) {
	     IData[] templateIDs = (IData[])o;

	     for(int j=0; j<templateIDs.length; j++) {
	    	StringBuffer strbuf = new StringBuffer(" ");
	     	boolean isOR = ValuesEmulator.getBoolean(templateIDs[j], "isOR");
	     	String[][] opValue = (String[][]) ValuesEmulator.get(templateIDs[j], "opValue");

		    boolean isEquals = true;
		    // Only the operator of row 0 is consulted. Any operator other than "<>" counts as
		    // equality, and the operators of later rows are ignored.
		    if("=".equals(opValue[0][0])) {
		    	isEquals = true;
		    }else if("<>".equals(opValue[0][0])) {
		    	isEquals = false;
		    }
     	    // An OR list of equality matches fits in one EXISTS, because generateClause receives
     	    // the whole entry and a single link row can satisfy it.
     	    if (isOR && isEquals) {
	     		strbuf.append("EXISTS (select 1 from " + ONB_INVTEMPLATE_TBL + " " + INVTEMP_TBL+"\n\t");
	     		strbuf.append("WHERE \n\t");
	     		strbuf.append(INVTEMP_TBL+"."+INVITEID + "=" +INV_TBL +"."+INVITEID);
	     		strbuf.append(" AND \n\t");
	     		strbuf.append(generateClause(INVTEMP_TBL+"."+TEMPLATEID, templateIDs[j], false));
	     		strbuf.append(")");
	     		clauses.addElement(strbuf.toString());
	     	}
     	     else{
     	    	
     	    	String value = null;
     	    	String existsClause = null;
     	    	if (isEquals){
     	    		existsClause = "EXISTS ";
     	    	}
     	    	else {
     	    		existsClause = "NOT EXISTS ";
     	    	}
     	        
     	    	// Otherwise each value gets its own subquery, rebuilt as an "=" match, and the
     	    	// subqueries are combined with AND or OR according to the connective chosen below.
     	    	for(int i=0; i<opValue.length;i++)
     	    	{
     	    		value = opValue[i][1];
     	    		String[][] opVal = {{"=",value}};
     	    		// The connective keeps the meaning of the request. With "<>" and OR it yields
     	    		// NOT EXISTS ... AND NOT EXISTS (none of the values linked). Without OR, "<>"
     	    		// yields OR and "=" yields AND (all values linked).
     	    		if(i>0){
     	    			if(isOR){
     	    				if("<>".equals(opValue[0][0])) {		// Checking 0 row as data is stored in first row always
     	    					strbuf.append(" AND \n\t");
     	    				}
     	    				else{
     	    					strbuf.append(" OR \n\t");
     	    				}
     	    		        
     	    		    }else{
     	    		    	if("<>".equals(opValue[0][0])) {
     	    		    		strbuf.append(" OR \n\t");
     	    		    	}
     	    		    	else{
     	    		    		strbuf.append(" AND \n\t");
     	    		    	}
     	     		}
     	    		}
     	    		// The parenthesis opened before the first subquery and closed after the last
     	    		// keeps the whole group a single term when getWhereClauses' clauses are
     	    		// combined.
     	    		if( i==0){
     	    			strbuf.append("(");
     	    		}
     	    		strbuf.append(existsClause);
     	    		strbuf.append("(select 1 from " + ONB_INVTEMPLATE_TBL + " " + INVTEMP_TBL+"\n");
     		        
     	    		strbuf.append("\t WHERE \n");
     		        strbuf.append("\t "+INV_TBL+"."+INVITEID + "=" +INVTEMP_TBL +"."+INVITEID);     		        
     	     		strbuf.append(" AND \n\t");
     	     		strbuf.append(generateClause(INVTEMP_TBL+"."+TEMPLATEID, IDataFactory.create(new Object[][]
     	                  {{"opValue", opVal}, {"isOR", Boolean.valueOf(isOR)}}), false));
     	     		strbuf.append(")");
     	     		
     	     		// For example, {{"<>","A"},{"<>","B"}} with isOR true gives "(NOT EXISTS
     	     		// (...A...) AND \n\tNOT EXISTS (...B...))".
     	     		if(i == (opValue.length - 1)){
     	     			strbuf.append(")");
     	     		}
     	    	}
     	     	clauses.addElement(strbuf.toString());  
     	     	
     	      }
	     }
	    }
	  }
  
  /**
   * Builds the same clause shapes as the template version, using the inprt link table and the
   * PartnerID column.
   */
  private void createExtractedPartnerIDClauses(Object o, Vector<String> clauses) {
	    if (o instanceof IData[]) {
	     IData[] pendingPartnerIDs = (IData[])o;

	     for(int j=0; j<pendingPartnerIDs.length; j++) {
	    	StringBuffer strbuf = new StringBuffer(" ");
	     	boolean isOR = ValuesEmulator.getBoolean(pendingPartnerIDs[j], "isOR");
	     	String[][] opValue = (String[][]) ValuesEmulator.get(pendingPartnerIDs[j], "opValue");

		    boolean isEquals = true;
		    // Here too, only row 0's operator decides between EXISTS and NOT EXISTS, and between
		    // AND and OR joining.
		    if("=".equals(opValue[0][0])) {
		    	isEquals = true;
		    }else if("<>".equals(opValue[0][0])) {
		    	isEquals = false;
		    }
     	    // An OR list of equality matches becomes one correlated EXISTS that holds the whole
     	    // {opValue, isOR} entry.
     	    if (isOR && isEquals) {
	     		strbuf.append("EXISTS (select 1 from " + ONB_INVPARTNER_TBL + " " + INVPRTN_TBL+"\n\t");
	     		strbuf.append("WHERE \n\t");
	     		strbuf.append(INVPRTN_TBL+"."+INVITEID + "=" +INV_TBL +"."+INVITEID);
	     		strbuf.append(" AND \n\t");
	     		strbuf.append(generateClause(INVPRTN_TBL+"."+PARTNERID, pendingPartnerIDs[j], false));
	     		strbuf.append(")");
	     		clauses.addElement(strbuf.toString());
	     	}
     	     else {
     	    	String value = null;
     	    	String existsClause = null;
     	    	if (isEquals){
     	    		existsClause = "EXISTS ";
     	    	}
     	    	else {
     	    		existsClause = "NOT EXISTS ";
     	    	}
     	        
     	    	for(int i=0; i<opValue.length;i++)
     	    	{
     	    		value = opValue[i][1];
     	    		String[][] opVal = {{"=",value}};
     	    		
     	    		// With "<>" and OR the subqueries are joined with AND; without OR, "<>" joins
     	    		// them with OR and "=" with AND.
     	    		if(i>0){
     	    			if(isOR){
     	    				if("<>".equals(opValue[0][0])) {		// Checking 0 row as data is stored in first row always
     	    					strbuf.append(" AND \n\t");
     	    				}
     	    				else{
     	    					strbuf.append(" OR \n\t");
     	    				}
     	    		        
     	    		    }else{
     	    		    	if("<>".equals(opValue[0][0])) {
     	    		    		strbuf.append(" OR \n\t");
     	    		    	}
     	    		    	else{
     	    		    		strbuf.append(" AND \n\t");
     	    		    	}
     	     		}
     	    		}
     	    		if( i==0){
     	    			strbuf.append("(");
     	    		}
     	    		
     	    		strbuf.append(existsClause);
     	    		strbuf.append("(select 1 from " + ONB_INVPARTNER_TBL + " " + INVPRTN_TBL+"\n");
     		        
     	    		strbuf.append("\t WHERE \n");
     	    		strbuf.append("\t "+INV_TBL+"."+INVITEID + "=" +INVPRTN_TBL +"."+INVITEID);
     	     		strbuf.append(" AND \n\t");
     	     		strbuf.append(generateClause(INVPRTN_TBL+"."+PARTNERID, IDataFactory.create(new Object[][]
     	                  {{"opValue", opVal}, {"isOR", Boolean.valueOf(isOR)}}), false));
     	     		strbuf.append(")");
     	     		
     	     		// This closes the parenthesis opened at i == 0, so a single-value list still
     	     		// gets a balanced group.
     	     		if(i == (opValue.length - 1)){
     	     			strbuf.append(")");
     	     		}
     	    	}
     	     	clauses.addElement(strbuf.toString());     
     	      }
	     }
	    }
	  }
  
  
  /**
   * The trailing SQL is only the ORDER BY clause, or null when there is nothing to sort on.
   */
  protected String getPostSql() {
    return getSort();
  }
  
  /**
   * Get sort by statement.
   * @return String the ORDER BY clause for the visible sort columns, or null if there is none.
   */
  protected String getSort() {

    // A null array or an array with no rows means no ORDER BY.
    String[][] sorts = ((String[][])get(SORTS));
    String col = null;
    
    // sorts is [col][dir]
    if (sorts == null || sorts.length == 0) return null;
    StringBuilder sb = new StringBuilder();
    boolean first = true;

    // Rows that getStandardColSort rejects are skipped. For example,
    // {{"InviteID","ASC"},{"Bogus","DESC"}} gives "ORDER BY\n\tinv.InviteID ASC".
    for (int i=0; i < sorts.length; i++) {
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
    
 	// When every row was rejected, null is returned instead of an empty string, so no bare ORDER
 	// BY is produced.
 	if (sb.length() > 0) {
 		return sb.toString();
    } else {
		return null;
	}
  }
  
  /**
   * A command-line driver that reads flag/value pairs, sets the matching criteria and prints the
   * SQL from toSql.
   */
  static public void main(String[] args) throws Exception {
    InviteQuery q = new InviteQuery();

    for (int i=0; i<args.length; i++) {
      if (args[i].equals("-name")) {
        // Each recognized flag consumes the next argument as its value; unrecognized arguments are
        // ignored.
        q.setInviteName(args[++i]);
      } else if (args[i].equals("-status")) {
        q.setStatus(args[++i]);
      } else if (args[i].equals("-user")) {
        q.setCreatedUser(args[++i]);
      } else if (args[i].equals("-tid")) {
          q.setTemplateID(args[++i]);
      } else if (args[i].equals("-pid")) {
          q.setPartnerID(args[++i]);
      }
    }
    
    System.out.println(q.toSql());
  }

} // InviteQuery
