package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Strings;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * root class for Query support objects. Objects implementing this
 * know how to generate SQL for calls to search methods.
 */
public abstract class Query {
  
  // tables not represented in the XMLDB schema, used for formatting purposes
  public static final String DOC_TIMESTAMP = "DocTimestamp"; // view

  // default qualifications for specific fields used to reference them
  // in queries at various levels of the system

  // ///////////////////////////////////////////////////////////////////
  // /// JOBDISPLAY TABLE
  // ///////////////////////////////////////////////////////////////////
  // NOTE : not distinct from latchrecord.timecreated because of
  // NOTE : joins ... but still useful to have a name for matching
  public static final String DJOB_TIME_CREATED = "dj.TimeCreated";

  // ///////////////////////////////////////////////////////////////////
  // /// JOBDISPLAY TABLE
  // ///////////////////////////////////////////////////////////////////
  // NOTE : not distinct from latchrecord.timeupdated because of
  // NOTE : joins ... but still usueful to have a name for matching
  public static final String DJOB_TIME_UPDATED = "dj.TimeUpdated";

  // ///////////////////////////////////////////////////////////////////
  // /// ACTIVITYLOG TABLE
  // ///////////////////////////////////////////////////////////////////
  public static final String ACTLOG_EVENT_TIMESTAMP = "EntryTimestamp";

  // ///////////////////////////////////////////////////////////////////
  // /// TRADING PARTNER AGREEMENT TABLE (TPA)
  // ///////////////////////////////////////////////////////////////////
  public static final String TPA_CREATED = "TimeCreated";
  public static final String TPA_LASTMODIFIED = "LastModified";

  // ///////////////////////////////////////////////////////////////////
  // /// BUSINESS DOCUMENT TYPE TABLE
  // ///////////////////////////////////////////////////////////////////
  public static final String BDTYPE_LASTMODIFIED = "LastModified";
  
  // qualification for expiry date for Invite queries
  public static final String INVITE_EXPIRYDATE = "ExpiryDate";
  public static final String INVITE_ALERTDATE ="AlertDate";
  public static final String INVITE_LASTSENT = "LastSent";
  // //////////////////////////////////////////////////////////////////
  // //// VARIABLES SPECIFIC TO MANAGER
  // //////////////////////////////////////////////////////////////////
  public static final String TIME_SINCE = "Since";
  public static final String TIME_UNTIL = "Until";
  
 /**
  * This set is static and shared, so names added through addTimestampColumn affect the OR handling
  * of every Query.
  */
 static Set TIMESTAMP_FIELDS = new HashSet();
  static {
	  TIMESTAMP_FIELDS.add(DOC_TIMESTAMP);
	  TIMESTAMP_FIELDS.add(DJOB_TIME_CREATED);
	  TIMESTAMP_FIELDS.add(DJOB_TIME_UPDATED);
	  TIMESTAMP_FIELDS.add(ACTLOG_EVENT_TIMESTAMP);
	  TIMESTAMP_FIELDS.add(TPA_CREATED);
	  TIMESTAMP_FIELDS.add(TPA_LASTMODIFIED);
	  TIMESTAMP_FIELDS.add(BDTYPE_LASTMODIFIED);
	  TIMESTAMP_FIELDS.add(INVITE_EXPIRYDATE);
	  TIMESTAMP_FIELDS.add(INVITE_ALERTDATE);
	  TIMESTAMP_FIELDS.add(INVITE_LASTSENT);
	}
  
  // //////////////////////////////////////////////////////////////////
  // //// INSTANCE VARIABLES
  // //////////////////////////////////////////////////////////////////

  /** indicator for whether terms should be ORed or ANDed ... */
  protected boolean isOR = false;

  /** indicator for whether query should return unique values */
  protected boolean isDistinct = false;

  /** indicator for whether query String should be intended */
  protected boolean indentSql = false;

  /**
   * This builds SELECT, the columns, FROM, the join clauses, the where clauses, the date-range
   * clauses, the data-level-security clause and then the post SQL, in that order. The WHERE
   * keyword is written only by the first non-empty group, and each later group is prefixed with
   * AND.
   */
  public String toSql() {
    StringBuffer sql = new StringBuffer();

    if (indentSql)
      sql.append("\t");
    
    // select
    if (isDistinct)
      sql.append("SELECT DISTINCT\n");
    else
      sql.append("SELECT\n");
    
    // preSql runs after the SELECT keyword is written and before getColumns, getJoinClauses and
    // getWhereClauses are read. Subclass changes made there therefore appear in the output.
    if (indentSql)
      sql.append("\t");
    
    // make any modifications necessary
    preSql();
    
    // list of columns to display
    Vector cols = getColumns();
    for (int i = 0; i < cols.size(); i++) {
      sql.append('\t').append(cols.elementAt(i));
      if (i < cols.size() - 1)
        sql.append(',');
      sql.append('\n');

      if (indentSql)
    	sql.append("\t");
    }

    sql.append("FROM\n");
    if (indentSql)
      sql.append("\t");
    sql.append(getTableClause());
    sql.append('\n');

    if (indentSql)
      sql.append("\t");
    
    Vector joins = getJoinClauses();
    // joins are ands since they're structural
    if (joins != null && joins.size() > 0) {
      sql.append("WHERE\n");

      if (indentSql)
        sql.append("\t");
      
      for (int i = 0; i < joins.size(); i++) {
        sql.append('\t').append(joins.elementAt(i));
        if (i < joins.size() - 1)
          sql.append(" AND ");
        sql.append('\n');

        if (indentSql)
          sql.append("\t");
      }
    }

    // When join clauses were written, the where terms follow them with a leading AND.
    Vector wheres = getWhereClauses();
    if (wheres != null && wheres.size() > 0) {
      if (joins != null && joins.size() > 0)
        sql.append(" AND ");
      else {
        sql.append("WHERE\n");

        if (indentSql)
          sql.append("\t");
      }

      if (!isOR()) {
        for (int i = 0; i < wheres.size(); i++) {
          sql.append('\t').append(wheres.elementAt(i));
          if (i < wheres.size() - 1)
            sql.append(" AND ");
          sql.append('\n');

          if (indentSql)
            sql.append("\t");
        }
      } else { // OR's
        String where = null;
        // non-timestamp columns are ORed, timestamp columns are
        // collected and ANDed separately afterwards
        Vector timestamps = new Vector();
        
        boolean inBrace = false;
        
        for (int i=0;i<wheres.size();i++) {
          where = (String)wheres.elementAt(i);
          // Only an entry whose whole text equals a registered name counts as a timestamp entry.
          // Those are pulled out of the OR group and ANDed after it, so a date bound still narrows
          // an ORed search. Example: [a=1, b=2, TimeCreated-entry] gives (a=1 OR b=2) AND the
          // timestamp entry.
          if (isTimestampColumn(where)) {
            timestamps.add(where);
          
          } else {
            if (inBrace == false) { // opening all ORs
              sql.append("\t(");
              inBrace = true;
              
            } else {
              sql.append(" OR");
              sql.append("\n\t");
              if (indentSql)
                sql.append("\t");
            }
            sql.append(where);
          }
        }

        if (inBrace) { // close parens
          sql.append(')');
          
          if (indentSql)
            sql.append("\t");
        }

        // and anded timestamps
        for (int i=0;i<timestamps.size();i++) {
          // The inBrace flag is reused here so that the AND joining the ORed group to the first
          // timestamp entry is written only once.
          if (inBrace) {
            sql.append(" AND\n");
            inBrace = false;
          }
          sql.append('\t').append(timestamps.elementAt(i));
          if (i < timestamps.size() - 1)
            sql.append(" AND ");
          sql.append('\n');

          if (indentSql)
            sql.append("\t");
        }
      }
    }
    // Date-range terms are always ANDed and wrapped in a single pair of parentheses, whatever isOR
    // says.
    Vector<String> dateRangeWheres =  getDateRangeWhereClauses();
    if(dateRangeWheres != null && dateRangeWheres.size() > 0){
      if ((joins != null && joins.size() != 0) ||
          (wheres != null && wheres.size() != 0))
        sql.append(" AND ( ");
      else {
        sql.append("WHERE ( ");
        if (indentSql)
          sql.append("\t");
      }
      for(int i=0; i< dateRangeWheres.size();i++){
        sql.append(dateRangeWheres.get(i));
        if(i!=dateRangeWheres.size()-1){
          sql.append(" AND ");
        }
        else{
          sql.append(" ) ");
        }
      }
    }
    
    // data level security
    if (Config.isMWS()) {
      // throw in the data level security clause ...
      if (RoleBasedAccess.isPrivilagedUser() == false
          && getDLSWhereClause() != null) {
        
        // The security clause is wrapped in AND(...) when any earlier condition exists. Otherwise
        // it opens its own WHERE. It is skipped entirely for privileged users or when the subclass
        // returns null.
        if (joins != null && joins.size() > 0) {
          sql.append("\tAND(\n");
          sql.append(getDLSWhereClause());
          sql.append("\t)\n ");
        }
        else if((wheres != null && wheres.size() > 0) ||
            (dateRangeWheres != null && dateRangeWheres.size() > 0)) {
          sql.append("\tAND(\n");
          sql.append(getDLSWhereClause());
          sql.append("\t)\n ");
        }
        else {
          sql.append("WHERE\n");
          sql.append("\t(\n");
          if (indentSql)
            sql.append("\t");
          sql.append(getDLSWhereClause());
          sql.append("\t)\n ");
        }
      }
    }

    // Post SQL is appended verbatim, so it must supply its own leading whitespace.
    String post = getPostSql();
    if (post != null)
      sql.append(post);
    
    return sql.toString();
  }

  /**
   * perform pre SQL operations that are required
   */
  public void preSql() {
    // do nothing by default
  }

  /**
   * return a vector of Strings describing the columns to select.
   */
  protected Vector getColumns() {
    Vector v = new Vector();
    v.addElement("*");
    return v;
  }

  /**
   * return a String describing the table(s) to select from.
   * 
   * @return String
   */
  protected abstract String getTableClause();

  /**
   * return a Vector of Strings describing the WHERE clause specific to the table.
   * 
   * @return Vector
   */
  protected Vector getWhereClauses() {
    return null;
  }
  
  protected Timestamp[] getTimeInterval() {
    return null;
  }
  
  protected Vector<String> getNormalizedTimestamps(Timestamp[] time){
   return null;
  }
  
  protected Vector<String> getDateRangeWhereClauses() {
    return getNormalizedTimestamps(getTimeInterval());
  }
  /**
   * set any sort keys necessary for the query transaction ...
   */
  public void setSortColumns(String[][] columnOrder) {
    // by default, do nothing ...
  }

  /**
   * return a String representing where clause for data level security.
   */
  protected String getDLSWhereClause() {
    return null;
  }

  /**
   * return list of table names needed by DLS where clause.
   */
  protected String[] getDLSFromTables() {
    return new String[0];
  }

  /**
   * return the identifier for permission that is used to control access to the object.
   */
  protected String getViewPermission() {
    return null;
  }

  /**
   * return a Vector of Strings describing all JOIN clauses necessary.
   * 
   * @return Vector
   */
  protected Vector getJoinClauses() {
    return null;
  }

  /**
   * return a String describing post queries.
   */
  protected String getPostSql() {
    return null;
  }

  public boolean isOR() {
    return isOR;
  }

  public void setOR(boolean flag) {
    isOR = flag;
  }

  public boolean isDistinct() {
    return isDistinct;
  }

  public void setDistinct(boolean flag) {
    isDistinct = flag;
  }

  public boolean isIndentSql() {
    return indentSql;
  }

  public void setIndentSql(boolean flag) {
    indentSql = flag;
  }
  
  /**
   * The base class ignores this value.
   */
  public void setViewPermission(String viewPermission){
    
  }

  // //////////////////////////////////////////////////////////////////
  // /// STATIC UTILITY METHODS
  // //////////////////////////////////////////////////////////////////

  /**
   * generate a ListString for columns for regular formatting based on a Vector of Strings describing individual columns.
   * 
   * @param cols
   * @return String
   */
  public static String generateColumnList(Vector cols) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < cols.size(); i++) {
      buf.append('\t').append(cols.elementAt(i));
      if (i < cols.size() - 1)
        buf.append(',');
      buf.append('\n');
    }
    return buf.toString();
  }

  /**
   * interval type constants ...
   */
  public static final int   TIME_CUSTOM       = -1;
  public static final int   TIME_ANYTIME      = 0;
  public static final int   TIME_TODAY        = 1;
  public static final int   TIME_YESTERDAY    = 2;
  public static final int   TIME_LAST_7_DAYS  = 3;
  public static final int   TIME_THIS_WEEK    = 4;
  public static final int   TIME_LAST_WEEK    = 5;
  public static final int   TIME_THIS_MONTH   = 6;
  public static final int   TIME_LAST_MONTH   = 7;
  public static final int   TIME_YTD          = 8;
  public static final int   TIME_NEXT_10_MIN  = 10;
  public static final int   TIME_NEXT_30_MIN  = 11;
  public static final int   TIME_NEXT_HOUR    = 12;
  public static final int   TIME_NEXT_3_HOURS = 13;
  public static final int   TIME_NEXT_6_HOURS = 14;
  public static final int   TIME_NEXT_12_HOURS = 15;
  public static final int   TIME_NEXT_24_HOURS = 16;
  public static final int   TIME_TOMORROW     = 17;

  /**
   * Matching is case-sensitive. The NEXT_* and TOMORROW names carry the TIME_ prefix while the
   * others do not. Null or unknown input gives TIME_CUSTOM.
   */
  public static int getIntervalType(String s) {
    if (s == null || s == null)
      return TIME_CUSTOM;

    if (s.equals("ANYTIME"))
      return TIME_ANYTIME;
    else if (s.equals("TODAY"))
      return TIME_TODAY;
    else if (s.equals("YESTERDAY"))
      return TIME_YESTERDAY;
    else if (s.equals("LAST_7_DAYS"))
      return TIME_LAST_7_DAYS;
    else if (s.equals("THIS_WEEK"))
      return TIME_THIS_WEEK;
    else if (s.equals("LAST_WEEK"))
      return TIME_LAST_WEEK;
    else if (s.equals("THIS_MONTH"))
      return TIME_THIS_MONTH;
    else if (s.equals("LAST_MONTH"))
      return TIME_LAST_MONTH;
    else if (s.equals("YTD"))
      return TIME_YTD;
    else if (s.equals("TIME_NEXT_10_MIN"))
      return TIME_NEXT_10_MIN;
    else if (s.equals("TIME_NEXT_30_MIN"))
      return TIME_NEXT_30_MIN;
    else if (s.equals("TIME_NEXT_HOUR"))
      return TIME_NEXT_HOUR;
    else if (s.equals("TIME_NEXT_3_HOURS"))
      return TIME_NEXT_3_HOURS;
    else if (s.equals("TIME_NEXT_6_HOURS"))
      return TIME_NEXT_6_HOURS;
    else if (s.equals("TIME_NEXT_12_HOURS"))
      return TIME_NEXT_12_HOURS;
    else if (s.equals("TIME_NEXT_24_HOURS"))
      return TIME_NEXT_24_HOURS;
    else if (s.equals("TIME_TOMORROW"))
      return TIME_TOMORROW;

    return TIME_CUSTOM;
  }

  /**
   * generate the timestamp literal sub clause from the string passed ...
   * 
   * @param s
   */
  public static String generateTimestampLiteral(String s) {
    // This uses JDBC timestamp escape syntax and doubles single quotes. A null input appends the
    // text null.
    StringBuffer lit = new StringBuffer("{ts '");
    lit.append(s != null ? s.replace("'", "''") : s);
    lit.append("'}");
    return lit.toString();
  }
  
  /**
   * This sets the time fields to their minimums, which is 00:00:00.000 in the calendar's time
   * zone.
   */
  public static void beginningOfDay(Calendar c) {
    c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
    c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
    c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
    c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
  }
  
  /**
   * generate a Timestamp interval given based on the parameters passed in ...
   * 
   * @param which
   *          the index of the interval
   * @return Timestamp[2] array
   */
  public static Timestamp[] generateTimeInterval(int which) {

    // This returns a two-element array of since and until. Either element is null when that side
    // of the range is open. ANYTIME and CUSTOM leave both null.
    Calendar since = null;
    Calendar until = null;

    switch (which) {
      // This runs from midnight tomorrow to midnight the day after.
      case TIME_TOMORROW:
        since = Calendar.getInstance();
        since.add(Calendar.DAY_OF_YEAR, 1);
        beginningOfDay(since);
        
        until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_YEAR, 2);
        beginningOfDay(until);
        break;
        
      case TIME_ANYTIME:
        break;

      case TIME_TODAY:
        since = Calendar.getInstance();// current time ...
        beginningOfDay(since);
        
        until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_YEAR,1);
        beginningOfDay(until);
        
        break;

      // beginningOfDay runs before the one-day shift, so since is midnight yesterday and until is
      // midnight today.
      case TIME_YESTERDAY:
        since = Calendar.getInstance(); // current time ...
        until = Calendar.getInstance();
        
        beginningOfDay(since);
        since.add(Calendar.DAY_OF_YEAR, -1);
        
        beginningOfDay(until);
        break;

      // This is a rolling window from this exact time seven days ago, with no upper bound.
      case TIME_LAST_7_DAYS:
        since = Calendar.getInstance(); // current time ...
        since.add(Calendar.DAY_OF_YEAR, -7);
        break;

      case TIME_THIS_WEEK:
        since = Calendar.getInstance(); // current time ...
        beginningOfDay(since);
        // This steps back to the locale's first day of the week. With Sunday first (1) and today
        // Wednesday (4), (4-1+7)%7 = 3 days back. With Monday first (2) and today Sunday (1),
        // (1-2+7)%7 = 6 days back.
        since.add(Calendar.DAY_OF_WEEK, -((since.get(Calendar.DAY_OF_WEEK) -
            since.getFirstDayOfWeek() + 7) % 7));
        break;

      // until is the start of the current week, and since is seven days before it.
      case TIME_LAST_WEEK:
        until = Calendar.getInstance();
        beginningOfDay(until);
        until.add(Calendar.DAY_OF_WEEK, -((until.get(Calendar.DAY_OF_WEEK) -
            until.getFirstDayOfWeek() + 7) % 7));

        since = (Calendar) until.clone();
        since.add(Calendar.DAY_OF_YEAR, -7);
        break;

      case TIME_THIS_MONTH:
        since = Calendar.getInstance(); // current time ...
        beginningOfDay(since);
        // This moves back to the first of the month. Example: on the 17th with a minimum of 1, it
        // goes back 16 days.
        since.add(Calendar.DATE, -(since.get(Calendar.DATE) - since.getMinimum(Calendar.DATE)));
        break;

      case TIME_LAST_MONTH:
        until = Calendar.getInstance();
        beginningOfDay(until);
        // until becomes midnight on the first of this month, and since is the same instant one
        // calendar month earlier.
        until.add(Calendar.DATE, -(until.get(Calendar.DATE) - until.getMinimum
            (Calendar.DATE)));

        since = (Calendar) until.clone();
        since.add(Calendar.MONTH, -1);
        break;

      case TIME_YTD:
        since = Calendar.getInstance();
        beginningOfDay(since);
        
        // Subtracting the day of year lands on the last day of the previous year, and the next
        // line moves forward to January 1. Example: on day 45, going back 45 days and then forward
        // 1 gives January 1 at midnight.
        since.add(Calendar.DAY_OF_YEAR, -since.get(Calendar.DAY_OF_YEAR));
	    since.add(Calendar.DAY_OF_YEAR, 1);
        break;

      // The NEXT_* ranges start at the current instant, not at a day boundary.
      case TIME_NEXT_10_MIN:
        since = Calendar.getInstance();
        until = Calendar.getInstance();
        until.add(Calendar.MINUTE, 10);
        break;

      case TIME_NEXT_30_MIN:
        since = Calendar.getInstance();
        until = Calendar.getInstance();
        until.add(Calendar.MINUTE, 30);
        break;

      case TIME_NEXT_HOUR:
        since = Calendar.getInstance();
        until = Calendar.getInstance();
        until.add(Calendar.HOUR_OF_DAY, 1);
        break;

      case TIME_NEXT_3_HOURS:
        since = Calendar.getInstance();
        until = Calendar.getInstance();
        until.add(Calendar.HOUR_OF_DAY, 3);
        break;

      case TIME_NEXT_6_HOURS:
        since = Calendar.getInstance();
        until = Calendar.getInstance();
        until.add(Calendar.HOUR_OF_DAY, 6);
        break;

      case TIME_NEXT_12_HOURS:
        since = Calendar.getInstance();
        until = Calendar.getInstance();
        until.add(Calendar.HOUR_OF_DAY, 12);
        break;

      case TIME_NEXT_24_HOURS:
        since = Calendar.getInstance();
        until = Calendar.getInstance();
        // This adds a calendar day, so it keeps the wall-clock time rather than adding exactly 24
        // hours.
        until.add(Calendar.DAY_OF_YEAR, 1); // add one to day of year
        break;

      case TIME_CUSTOM:
        // ad hoc range ..
      default:
        until = null;
        since = null;
        break;
    }

    // create & assign to Timestamps
    Timestamp[] interval = new Timestamp[2];
    if (since != null)
      interval[0] = new Timestamp(since.getTime().getTime());
    if (until != null)
      interval[1] = new Timestamp(until.getTime().getTime());

    return interval;
  }
  
  protected static boolean isTimestampColumn(String col) {
    
    if(col==null || col.length() == 0)
      return false;
    
    return TIMESTAMP_FIELDS.contains(col);
  }
  
  /**
   * This adds to the shared static set, so the change applies to all Query instances from then on.
   */
  protected static void addTimestampColumn(String col) {
    TIMESTAMP_FIELDS.add(col);
  }

  /**
   * These interval setters are no-ops here, and subclasses that filter by time override them.
   */
  public void setTimeInterval(Timestamp since, Timestamp until) {
    // do nothing by default
  }
  
  public void setAlertTimeInterval(Timestamp since, Timestamp until) {
    // do nothing by default
  }
  
  public void setExpiryTimeInterval(Timestamp since, Timestamp until) {
    // do nothing by default
  }
  public void setLastReminderInterval(Timestamp since , Timestamp until){
    
  }

  // //////////////////////////////////////////////////////////////////////
  // SQL clause generation utilities ...
  // //////////////////////////////////////////////////////////////////////
  public static final String FN_MAX = "MAX";
  public static final String FN_MIN = "MIN";
  public static final String FN_AVG = "AVG";
  public static final String FN_SUM = "SUM";

  public static final String OP_TEST_NULL     = "IS NULL";
  public static final String OP_TEST_NOT_NULL = "IS NOT NULL";
  public static final String OP_COMP_EQ       = "=";
  public static final String OP_COMP_CONTAINS = "CONTAINS";
  public static final String OP_COMP_NEQ      = "<>";
  public static final String OP_COMP_GEQ      = ">=";
  public static final String OP_COMP_LEQ      = "<=";
  public static final String OP_COMP_LT       = "<";
  public static final String OP_COMP_GT       = ">";
  public static final String OP_COMP_BEFORE   = "BEFORE";
  public static final String OP_COMP_AFTER    = "AFTER";
  public static final String OP_COMP_INCLUDES = "INCLUDES";
  public static final String OP_MATCHES     = "MATCHES";

  // data types of compared columns
  public static final int TYPE_STRING = 0;
  public static final int TYPE_NUMBER = 1;
  public static final int TYPE_DATE   = 2;

  /**
   * return a unique compar.
   * 
   * @param op
   * @return
   */
  public static String getUnique(String op) {
    // Input is upper-cased and trimmed, so " contains" matches CONTAINS. The result is the shared
    // constant, which allows equals checks against OP_*. Unknown or null input gives null.
    if (op == null)
      return null;

    op = op.toUpperCase().trim();

    // default operators
    if (op.equals(OP_TEST_NULL))
      return OP_TEST_NULL;
    if (op.equals(OP_TEST_NOT_NULL))
      return OP_TEST_NOT_NULL;
    if (op.equals(OP_COMP_EQ))
      return OP_COMP_EQ;
    if (op.equals(OP_COMP_NEQ))
      return OP_COMP_NEQ;
    if (op.equals(OP_COMP_CONTAINS))
      return OP_COMP_CONTAINS;
    if (op.equals(OP_COMP_GT))
      return OP_COMP_GT;
    if (op.equals(OP_COMP_LT))
      return OP_COMP_LT;
    if (op.equals(OP_COMP_GEQ))
      return OP_COMP_GEQ;
    if (op.equals(OP_COMP_LEQ))
      return OP_COMP_LEQ;
    if (op.equals(OP_COMP_BEFORE))
      return OP_COMP_BEFORE;
    if (op.equals(OP_COMP_AFTER))
      return OP_COMP_AFTER;
    if (op.equals(OP_COMP_INCLUDES))
      return OP_COMP_INCLUDES;
    if (op.equals(OP_MATCHES))
      return OP_MATCHES;
    
    return null;
  }

  /**
   * return true if operator corresponds to a DateTime
   * 
   * @param op
   * @return
   */
  public static boolean isDateTime(String op) {
    op = getUnique(op);
    return OP_COMP_BEFORE.equals(op) || OP_COMP_AFTER.equals(op);
  }

  /**
   * On Sybase, the listed columns always use LIKE. Otherwise, an unquoted value with % uses LIKE.
   * A null value gives null.
   */
  protected static String generateStringComp(String col, String val) {
    if (val == null)
      return null;
    boolean forceLikeOp = false;
    if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE
        && (col.indexOf("FullMessage") >= 0
        || col.indexOf("StringValue") >= 0
        || col.indexOf("ConversationID") >= 0)) {
      forceLikeOp = true;
    }

    StringBuffer comp = new StringBuffer();

    // generate the literal
    String stringLit = generateStringLit(val, false);
    comp.append(col).append(" ");
    if (!val.startsWith("'") && val.indexOf("%") >= 0)
      comp.append("LIKE ");
    else if (forceLikeOp)
      comp.append("LIKE ");
    else
      comp.append("= ");
    comp.append(stringLit);
    return comp.toString();
  }

  /**
   * Each option is quoted through its toString form.
   */
  protected static String generateIn(Object[] options) {
    StringBuffer in = new StringBuffer("IN (");
    for (int i = 0; i < options.length; i++) {
      in.append(generateStringLit(options[i].toString(), false));
      if (i < options.length - 1)
        in.append(',');
    }
    in.append(')');
    return in.toString();
  }

  protected static String generateIn(String sql) {
    StringBuilder in = new StringBuilder();
    in.append("IN\n(\n").append(sql).append("\n)");
    return in.toString();
  }

  public static String generateStringLit(String s, boolean like) {
    return generateStringLit(s, like, true);
  }
  /**
   * generate a String literal from the String passed in ...
   * 
   * @param s
   */
  public static String generateStringLit(String s, boolean like, boolean contains) {
    StringBuffer lit = new StringBuffer();

    // An empty or null value gives '%' for LIKE use and '' otherwise. Whether the value is already
    // quoted is decided before escaping, so the outer quotes are kept.
    if (Strings.isEmpty(s)) { // empty string
      return like ? "'%'" : "''";
    }

    // a value already enclosed in quotes is kept as a single literal
    boolean quoted = isQuotedLiteral(s);

    // content preprocessing
    s = escapeString(s);

    // On MWS, '*' and '?' wildcards are turned into '%' and '_' after the quotes are escaped.
    if (Config.isMWS()) { // DFH/MWS only
      s = searchMWS(s);
    }

    // A % is added on both sides only for a LIKE contains search whose value has no % of its own.
    // Example: abc becomes '%abc%'.
    if (!quoted) { // need to generate & append literal
      lit.append('\'');
      // generate literal and don't append character if string a surrogate
      // function call
      if (like && contains && (s.indexOf("%") < 0))
        lit.append('%').append(s).append('%');
      else
        lit.append(s);
      lit.append('\'');

    } else
      lit.append(s);
    return lit.toString();
  }

  public static String generateComp(String op, String val, int type) {
    return generateComp(op, val, type, false);
  }

  public static String generateComp(String op, String val, int type, boolean forceLikeOp) {
    return generateComp(op, val, type, forceLikeOp, false);
  }

  /**
   * generate a SQL conditional for the op and val pair passed in based on specified data type.
   * 
   * @param op
   *          the comparison operator, i.e., '=', '<', '>=', etc ..
   * @param val
   *          the value of the column to match against
   * @param type
   *          the data type of the column operated upon
   * @param forceLikeOp
   *          force a LIKE operator
   * @param includeUpper
   *          wrap the value in an upper case conversion
   */
  public static String generateComp(String op, String val, int type, boolean forceLikeOp, boolean includeUpper) {
    // The returned text begins with the operator and does not include the column name.
    op = getUnique(op);

    if (OP_TEST_NULL.equals(op))
      return op;
    if (OP_TEST_NOT_NULL.equals(op))
      return op;

    // BEFORE and AFTER become < and >, and the value is wrapped in a timestamp literal. An empty
    // value is rejected.
    if (type == TYPE_DATE) { // treat as DateTime
      if (OP_COMP_BEFORE.equals(op))
        op = OP_COMP_LT;
      if (OP_COMP_AFTER.equals(op))
        op = OP_COMP_GT;

      // check for total lack of value
      if (Strings.isEmpty(val))
        throw new IllegalArgumentException(SystemLog2.clientFormat(0, 2156,
          op));
      val = generateTimestampLiteral(val);

    }

    else if (type == TYPE_NUMBER) { // numeric
      // check for total lack of value
      if (Strings.isEmpty(val))
        throw new IllegalArgumentException(SystemLog2.clientFormat(0, 2156,
          op));
      // test number
      try {
        // This only validates the value. The original string is appended unchanged.
        Double.valueOf(val);
      } catch (NumberFormatException ne) {
        throw new IllegalArgumentException(SystemLog2.clientFormat(0, 2157, op, val));
      }

    } else { // string (default)
      boolean contains = (OP_COMP_CONTAINS.equals(op));
      boolean like = (contains || Datastore.DBTYPE == Datastore.DBTYPE_SYBASE || forceLikeOp);
      // On Sybase, <> becomes NOT LIKE. Any other operator becomes LIKE for CONTAINS, for Sybase,
      // or when forced.
      if ("<>".equals(op) && Datastore.DBTYPE == Datastore.DBTYPE_SYBASE) {
        op = "NOT LIKE";
      } else if (!"<>".equals(op) && like) {
        op = "LIKE";
      }
      
      // check for total lack of value
      if (val == null)
        throw new IllegalArgumentException(SystemLog2.clientFormat(0, 2156,
          op));

      val = generateStringLit(val, like, contains);
    }

    // With includeUpper set, the value is wrapped in upper( ), so the caller must apply upper to
    // the column as well.
    StringBuffer comp = new StringBuffer(op);
    if (includeUpper)
      comp.append(" upper ( ").append(val).append(")");
    else
      comp.append(" ").append(val);

    return comp.toString();
  }

  public static String generateListComp(String op, String val, int type) {
    // Only INCLUDES, CONTAINS and the two null tests are accepted; anything else gives null. The
    // null tests map to comparisons against -1.
    op = getUnique(op);

    if (OP_TEST_NULL.equals(op))
      return "= -1";
    if (OP_TEST_NOT_NULL.equals(op))
      return "!= -1";
    if (!OP_COMP_INCLUDES.equals(op) && !OP_COMP_CONTAINS.equals(op)) // Only These two Operators are Valid
      return null;

    if (type == TYPE_NUMBER) { // numeric
      // check for total lack of value
      if (Strings.isEmpty(val))
        throw new IllegalArgumentException(SystemLog2.clientFormat(0, 2156, op));
      // test number
      try {
        Double.valueOf(val);
        op = OP_COMP_EQ;
      } catch (NumberFormatException ne) {
        throw new IllegalArgumentException(SystemLog2.clientFormat(0, 2157, op, val));
      }
    } else if (type == TYPE_STRING) { // string
      // check for total lack of value
      if (val == null)
        throw new IllegalArgumentException(SystemLog2.clientFormat(0, 2156, op));
      boolean like = val.indexOf("%") >= 0;
      if (!like && Datastore.DBTYPE == Datastore.DBTYPE_SYBASE)
        like = true;
      boolean contains = op.equalsIgnoreCase(OP_COMP_CONTAINS);
      like = contains;
      // Only CONTAINS gives LIKE with a %...% value. INCLUDES compares with =.
      if (like)
        op = "LIKE";
      else
        op = OP_COMP_EQ;
      val = generateStringLit(val, like, true);
    }

    StringBuffer comp = new StringBuffer(op);
    comp.append(' ').append(val);

    return comp.toString();
  }

  /**
   * generate a SQL clause given an array of possiblities.
   * 
   * @param col
   *          the column to test against
   * @param val
   *          the Object value (String of String array) to test
   * @param contains
   *          turns on indirect matching w. '%' seps
   * @return the String SQL clause (without beginning or ending boolean term)
   */
  public static String generateClause(String col, Object val, boolean contains) {
    return generateClause(col, val, contains, false);
  }

  /**
   * A String[] value becomes an IN list, a ProfileQuery becomes an IN subquery, and an IData holds
   * opValue pairs of operator and value. An Integer becomes =, and any other value is compared
   * through its toString form.
   */
  public static String generateClause(String col, Object val, boolean contains, boolean ignoreCase) {
    StringBuffer clause = new StringBuffer();
    boolean forceLike = false;
    if (val instanceof String[]) { // "scalar values"
      clause.append(col).append(" ");
      clause.append(generateIn((String[])val));
      
    } else if(val instanceof ProfileQuery) { // nested query
      String subquery = ((ProfileQuery)val).toSql();
      clause.append(col).append(" ").append(generateIn(subquery));

    } else if (val instanceof IData) {

      String[][] opValue = (String[][])ValuesEmulator.get((IData)val, "opValue");
      boolean isOR = ValuesEmulator.getBoolean((IData)val, "isOR");

      // fields for each specification
      String op = null;
      String value = null;
      String s_val = null;

      // preserve the order of the clauses ...
       clause.append('(');
      for (int i = 0; i < opValue.length; i++) {
        op = opValue[i][0];
        value = opValue[i][1];
        // forceLike takes the value of contains before contains is reassigned for this entry.
        forceLike = contains;
        contains = OP_COMP_CONTAINS.equals(op);
        // On Sybase a numeric value for bd.BDType is emitted unquoted.
        if(Datastore.DBTYPE == Datastore.DBTYPE_SYBASE && col.equalsIgnoreCase("bd.BDType") && value != null && isNumeric(value)) {
          s_val = value;
        } else { 
          s_val = generateStringLit(value, contains);
          // On SQL Server the N prefix makes the value a Unicode string literal.
          if (Datastore.DBTYPE == Datastore.DBTYPE_SQLS)
            s_val = " N" + s_val;
        }
        
        if (contains)
          op = "LIKE";
        else {
          // A value containing % or _ turns = into LIKE and <> into NOT LIKE.
          if (OP_COMP_EQ.equals(op)) {
            if (s_val.indexOf('%') >= 0 || s_val.indexOf('_') >= 0 || forceLike)
              op = "LIKE";
          } else if (OP_COMP_NEQ.equals(op)) {
            if (s_val.indexOf('%') >= 0 || s_val.indexOf('_') >= 0 || forceLike)
              op = "NOT LIKE";
          } else if (OP_TEST_NULL.equals(op) || OP_TEST_NOT_NULL.equals(op)) {
            // Null tests take no value, so nothing is appended after the operator.
            s_val = null;
          }
        }
        
        // bracket characters in LIKE patterns are enclosed in brackets
        if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE) {
          // On Sybase, '[' and ']' in a LIKE pattern are each wrapped in brackets so they match
          // literally. Example: a[1] becomes a[[]1[]].
          if (op.equalsIgnoreCase("LIKE") || op.equalsIgnoreCase("NOT LIKE")) {
            if (s_val.indexOf('[') >= 0 || s_val.indexOf(']') >= 0) {
              StringBuffer str = new StringBuffer();
              int len = s_val.length();
              for (int j = 0; j < len; j++) {
                char ch = s_val.charAt(j);
                if (ch == '[' || ch == ']') {
                  str.append("[" + ch + "]");
                } else {
                  str.append(ch);
                }
              }
              s_val = str.toString();
            }
          }
        }
        
        // EntryType values are emitted raw when null or numeric, as '' when empty, and as a quoted
        // literal otherwise. No LIKE rewriting is applied to this column.
        if (!col.equalsIgnoreCase("EntryType")) {
          // An operator that getUnique does not know raises IllegalArgumentException, carrying the
          // raw operator text.
          if (getUnique(opValue[i][0]) == null)
            throw new IllegalArgumentException(String.valueOf(opValue[i][0]));
          if(ignoreCase && Config.isMWS()){
            // An IS NULL test, or a LIKE against an empty literal, becomes a test for null or
            // empty. On Oracle it is a plain IS NULL, because Oracle stores an empty string as
            // NULL.
            if (!OP_TEST_NULL.equals(op) && !(op.equals("LIKE") && s_val.equals("''"))) {
              if (OP_TEST_NOT_NULL.equals(op)) {
                clause.append("(").append(col).append(" ")
                      .append(op);
                // IS NOT NULL also excludes empty strings, except on Oracle, where the null test
                // already covers them.
                if (Datastore.DBTYPE != Datastore.DBTYPE_ORA) {
                  clause.append(" AND ").append(col).append(" ").
                         append(OP_COMP_NEQ).append(" '' ").append(") ");
                } else {
                  clause.append(") ");
                }
              } else {
                clause.append("upper (").append(col).append(") ");
                clause.append(op);
                if(s_val != null)
                  clause.append(" upper (").append(s_val).append(")");
              }
            } else { // null or empty-string match
              clause.append("(").append(col).append(" ").append(OP_TEST_NULL);
              if (Datastore.DBTYPE != Datastore.DBTYPE_ORA) {
                clause.append(" OR ").append(col).append(" ").append(OP_COMP_EQ).
                       append("''").append(") ");
              } else {
                clause.append(") ");
              }
            }
          } else { // ignoreCase == false
            clause.append(col).append(" ");
            clause.append(op);
            if(s_val != null)
              clause.append(s_val);
          }
        } else {
          String entryOp = getUnique(opValue[i][0]);
          if (entryOp == null)
            throw new IllegalArgumentException(String.valueOf(opValue[i][0]));
          clause.append(col).append(" ");
          clause.append(entryOp);
          if ((opValue[i][1] != null) && (opValue[i][1].equalsIgnoreCase("")))
            clause.append(" '' ");
          else if (opValue[i][1] == null || isNumeric(opValue[i][1]))
            clause.append(opValue[i][1]);
          else
            clause.append(" ").append(generateStringLit(opValue[i][1], false));
        }
        // The joiner is OR or AND depending on the IData isOR flag, not on this object's isOR
        // field.
        if (i != opValue.length - 1)
          clause.append(isOR ? " OR " : " AND ");
      }
      clause.append(')');      
      
    } else if(val instanceof Integer) {
      clause.append(col).append(" ");
      clause.append("= ");
      clause.append(((Integer)val).intValue());
          
    } else {
      // This uses LIKE when contains is set or the literal holds % or _, and = otherwise.
      String s_val = generateStringLit(val.toString(), contains);
      
      if(ignoreCase && Config.isMWS()){
        clause.append("upper (").append(col).append(") ");
        if (!contains && s_val.indexOf('%') < 0 && s_val.indexOf('_') < 0)
          clause.append("= ");
        else
          clause.append("LIKE ");
        clause.append("upper (").append(s_val).append(")");
      } else {
        clause.append(col).append(" ");
        if (!contains && s_val.indexOf('%') < 0 && s_val.indexOf('_') < 0)
          clause.append("= ").append(s_val);
        else
          clause.append("LIKE ").append(s_val);
      }
    }          

    return clause.toString();
  }
  
  /**
   * Every value is parsed with Integer.parseInt, so a non-integer string raises
   * NumberFormatException. The number is emitted without quotes.
   */
  public static String generateNumericClause(String col, Object val) {
    StringBuffer clause = new StringBuffer();

    if (val instanceof IData) {
      String[][] opValue = (String[][])ValuesEmulator.get((IData)val, "opValue");
      boolean isOR = ValuesEmulator.getBoolean((IData)val, "isOR");
      clause.append('(');
      for (int i = 0; i < opValue.length; i++) {
        clause.append(col).append(" ");
        clause.append("= ");
        clause.append(Integer.parseInt(opValue[i][1]));
        if (i != opValue.length-1)
          clause.append(isOR ? " OR " : " AND ");
      }
      clause.append(')');
      
    } else if (val instanceof Integer) {
      clause.append(col).append(" ");
      clause.append("= ");
      clause.append(((Integer)val).intValue());
      
    } else {
      clause.append(col).append(" ");
      clause.append("= ");
      clause.append(Integer.parseInt(val.toString()));
    }

    return clause.toString();
  }

  // dynamic evaluation methods ...
  
  /**
   * evaluate an expression represented by the three element passed in ...
   * 
   * @param value
   *          - the value to evaluate against (this is treated as an ATTRIBUTE)
   * @param op
   *          - the operator in the expression (MUST BE ONE OF * OP_* COMP constants)
   * @param target
   *          - the value to test (this is treated as a VALUE)
   * @param number
   *          - true if comparison is numerical
   * @return
   */
  public static boolean evaluate(String value, String op, String target, boolean number) throws ParseException {
    
    op = getUnique(op);
    
    if (OP_MATCHES.equals(op)) {
      // Pattern.matches must match the whole value, not just part of it.
      return value != null && Pattern.matches(target, value);
      
    } else if (OP_TEST_NULL.equals(op)) {
      return (value == null);
      
    } else if (OP_TEST_NOT_NULL.equals(op)) {
      return (value != null);
      
    } else if (value == null){
      // Every operator other than the null tests and MATCHES is false for a null value.
      return false;
      
    } else if (OP_COMP_CONTAINS.equals(op)) {
      if (value == null)
        return false;
      
      // A null target counts as contained in any non-null value.
      if (target == null)
        return true;
      
      return (value.indexOf(target) >= 0);
      
    } else if (OP_COMP_EQ.equals(op)) {
      if (number) {
        double val = I18NUtil.parseDouble(value);
        double tgt = I18NUtil.parseDouble(target);
        return val == tgt;
      } else {
        return I18NUtil.isEqual(value, target);
        
      }
    } else if (OP_COMP_NEQ.equals(op)) {
      if (number) {
        double val = I18NUtil.parseDouble(value);
        double tgt = I18NUtil.parseDouble(target);
        return val != tgt;
      } else {
        return !(I18NUtil.isEqual(value, target));
        
      }
    } else if (OP_COMP_GT.equals(op)) {
      double val = I18NUtil.parseDouble(value);
      double tgt = I18NUtil.parseDouble(target);
      return val > tgt;
      
    } else if (OP_COMP_LT.equals(op)) {
      double val = I18NUtil.parseDouble(value);
      double tgt = I18NUtil.parseDouble(target);
      return val < tgt;
      
    } else if (OP_COMP_GEQ.equals(op)) {
      double val = I18NUtil.parseDouble(value);
      double tgt = I18NUtil.parseDouble(target);
      return val >= tgt;
      
    } else if (OP_COMP_LEQ.equals(op)) {
      double val = I18NUtil.parseDouble(value);
      double tgt = I18NUtil.parseDouble(target);
      return val <= tgt;
    
    } else if (OP_COMP_BEFORE.equals(op)) {
      // Timestamp.valueOf needs the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
      // IllegalArgumentException on anything else.
      Timestamp val = Timestamp.valueOf(value);
      Timestamp tgt = Timestamp.valueOf(target);
      
      if (val == null || tgt == null)
        return false;        
      
      return val.before(tgt);
      
    } else if (OP_COMP_AFTER.equals(op)) {
      Timestamp val = Timestamp.valueOf(value);
      Timestamp tgt = Timestamp.valueOf(target);
      
      if (val == null || tgt == null)
        return false;        
        
      return val.after(tgt);
    }

    return false;
  }

/**
   * 
   * @param value
   * @param op
   * @param target
   * @param attribType
   * @return
   */
  public static boolean evaluateListConditions(Object value, String op, String target, String attribType) 
      throws Exception
    {
      op = getUnique(op);
      
      if (OP_TEST_NULL.equals(op)) {
        return (value == null);
        
      } else if (OP_TEST_NOT_NULL.equals(op)) {
        return (value != null);
        
      } else if (value == null){
        return false;
        
      } else if("DATETIME LIST".equals(attribType)) {
        // A DATETIME LIST never matches except under the null tests.
        return false;
      } else if (OP_COMP_INCLUDES.equals(op)) {
        if("STRING LIST".equals(attribType)) {
          String[] val = (String[])value;
          for(int i=0; i<val.length; i++) {
            // A STRING LIST matches when any element contains the target as a substring.
            if(val[i].indexOf(target) >= 0) {
              return true;
            }
          }
        } else if("NUMBER LIST".equals(attribType)) {
          Double[] val = (Double[])value;
          // A NUMBER LIST needs a parseable target and matches by exact double equality.
          double dblValue = Double.parseDouble(target);
          for(int i=0; i<val.length; i++) {
            if(val[i].doubleValue() == dblValue) {
              return true;
            }
          }
        }
      } 
      return false;
      
    }
  
  

  /**
   * escape quote-chars in the String passed in ..
   * 
   * @param s
   */
  public static String escapeString(String s) {
    if (s == null || s.length() == 0 || s.indexOf('\'') < 0)
      return s;

    StringBuffer buf = new StringBuffer();
    boolean quoted = isQuotedLiteral(s);

    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\'') { // escape quote chars

        // just set as ""'" if enclosing the whole string ...
        if (quoted && (i == 0 || i == s.length() - 1))
          buf.append('\'');

        else
          buf.append("''");

      } else
        buf.append(s.charAt(i));
    }
    return buf.toString();
  }

  /**
   * This needs at least two characters, so a lone quote does not count as quoted.
   */
  private static boolean isQuotedLiteral(String s) {
    return s != null && s.length() > 1 && s.charAt(0) == '\''
        && s.charAt(s.length() - 1) == '\'';
  }

  /**
   * Surrounding spaces are ignored. Any form Double.valueOf accepts, such as 1e3, counts as
   * numeric.
   */
  private static boolean isNumeric(String s) {
    try {
      Double.valueOf(s.trim());
      return true;
    } catch (NumberFormatException ne) {
      return false;
    }
  }

  /**
   * MWS only: translate wildcard chars ('*', '?') to SQL ones
   * 
   * @param s
   */
  public static String searchMWS(String s) {
    // '*' becomes '%' and '?' becomes '_'. A backslash before '*' or '?' keeps that character
    // literal.
    if (s == null || s.length() == 0)
      return s;

    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\\') { // escape character
        if (s.charAt(i + 1) == '*') {
          buf.append('*');
          i++;
        } else if (s.charAt(i + 1) == '?') {
          buf.append('?');
          i++;
        }
      } else if (s.charAt(i) == '*')
        buf.append('%');
      else if (s.charAt(i) == '?')
        buf.append('_');
      else
        buf.append(s.charAt(i));
    }
    return buf.toString();
  }
}
