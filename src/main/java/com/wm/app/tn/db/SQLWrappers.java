package com.wm.app.tn.db;

import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.ScrollableEnumeration;
import com.wm.app.tn.util.text.Normalizer;
import com.wm.app.tn.util.text.NormalizerFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.List;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
   Contains static methods for interacting with the database.
*/
public class SQLWrappers {

   /** Normalization form constants. */
   public static final short NORM_NONE = 0;
   public static final short NORM_FORM_C = 1;
   public static final short NORM_FORM_KC = 2;

   public static String normalize(short form,String s){

      // An unknown form throws IllegalArgumentException. The setters call this only for non-null
      // strings, so a null value with a bad form still binds SQL NULL without error.
      switch(form){
         case NORM_NONE:
            return s;
         case NORM_FORM_C:
         case NORM_FORM_KC:
            {
               Normalizer norm = NormalizerFactory.getInstance(form);
               return norm.normalize(s);
            }
         default:
            throw new IllegalArgumentException("form = "+form);
      }
   }

   /**
      Set a truncated value.
      @param stmt prepared statement
      @param idx index
      @param s string to set
      @param which block name, as would be used in a query
   */
   public static void setChoppedString(PreparedStatement stmt,
                                       int idx, String s, String which)
   throws SQLException {
      setChoppedString(stmt,idx,s,which,SQLWrappers.NORM_NONE);
   }
   
   /**
      Set a truncated value.
      @param stmt prepared statement
      @param idx index
      @param s string to set
      @param which block name, as would be used in a query
      @param form normalization form
   */
   public static void setChoppedString(PreparedStatement stmt,int idx,
                                       String s,String which,short form)
   throws SQLException {
      // Here the value is chopped before normalization, unlike the int-max overloads, which
      // truncate after normalizing.
      setString(stmt,idx,SQLLimits.chop(which,s),form);
   }
   
   /**
      Set a string. Translates null to a SQL NULL.
      @param stmt prepared statement
      @param idx index
      @param s string
      @exception SQLException if a database access occurs
   */ 
   public static final void setString(PreparedStatement stmt, int idx,
                                      String s) throws SQLException {
      setString(stmt,idx,s,SQLWrappers.NORM_NONE);
   }
   
   /**
      General routine to set an Object.
      @param stmt prepared statement
      @param idx index
      @param o object to set
      @exception SQLException if a database access error occurs
   */
   public static final void setObject(PreparedStatement stmt, int idx, 
                                      Object o)
   throws SQLException {
      if (o == null) {
         // A null Object is typed JAVA_OBJECT, not the column's own type.
         stmt.setNull(idx, Types.JAVA_OBJECT);
      } else {
         stmt.setObject(idx, o);
      }
   }
   
   /**
      Set a string. Translates null to a SQL NULL.
      @param stmt prepared statement
      @param idx index
      @param s string
      @param form normalization form
      @exception SQLException if a database access occurs
   */ 
   public static final void setString(PreparedStatement stmt, int idx, 
                                      String s, short form) throws SQLException {
      if (s == null) {
         stmt.setNull(idx,Types.VARCHAR);
      } else {
         // Null is typed VARCHAR; setCharString uses CHAR and setLongString uses LONGVARCHAR.
         stmt.setString(idx,normalize(form,s));
      }
   }

   /**
      Sets a VARCHAR, truncating to the specified maximum length as necessary.
      @param stmt prepared statement
      @param idx index
      @param s string
      @param max maximum number of characters to use
      @throws SQLException if a database access error occurs
   */
   public static final void setString(PreparedStatement stmt,
                                      int idx,
                                      String s,
                                      int max)
   throws SQLException {
      setString(stmt,idx,s,max,SQLWrappers.NORM_NONE);
   }

   /**
      Sets a VARCHAR, truncating to the specified maximum length as necessary.
      @param stmt prepared statement
      @param idx index
      @param s string
      @param max maximum number of characters to use
      @param form normalization form
      @throws SQLException if a database access error occurs
   */
   public static final void setString(PreparedStatement stmt, int idx, 
                                      String s, int max, short form) 
   throws SQLException {
      if (s == null) {
         stmt.setNull(idx,Types.VARCHAR);
      } else {
         // Truncation counts characters of the normalized string, not the input. With max 3,
         // "abcdef" is stored as "abc". A negative max makes substring throw
         // StringIndexOutOfBoundsException.
         s = normalize(form,s);
         int len = s.length();
         int endIdx = max > len ? len : max;
         stmt.setString(idx,s.substring(0,endIdx));
      }
   }

   /**
      Set a character string.  Translates null to a SQL NULL.
      @param stmt prepared statement
      @param idx index
      @param s string
      @exception SQLException if a database access occurs
   */ 
   public static final void setCharString(PreparedStatement stmt,
                                          int idx,
                                          String s)
   throws SQLException {
      setCharString(stmt,idx,s,SQLWrappers.NORM_NONE);
   }
   
   /** 
      Set a character string.  Translates null to a SQL NULL.
      @param stmt prepared statement
      @param idx index
      @param s string
      @param form normalization form
      @exception SQLException if a database access occurs
   */ 
   public static final void setCharString(PreparedStatement stmt,
                                          int idx,
                                          String s,
                                          short form)
   throws SQLException {
      if (s == null) {
         stmt.setNull(idx,Types.CHAR);
      } else {
         stmt.setString(idx,normalize(form,s));
      }
   }

   /**
      Sets a CHAR, truncating to the specified maximum length as necessary.
      @param stmt prepared statement
      @param idx index
      @param s string
      @param max maximum number of characters to use
      @throws SQLException if a database access error occurs
   */
   public static final void setCharString(PreparedStatement stmt,
                                          int idx,
                                          String s,
                                          int max)
   throws SQLException {
      setCharString(stmt,idx,s,max,SQLWrappers.NORM_NONE);
   }

   /**
      Sets a CHAR, truncating to the specified maximum length as necessary.
      @param stmt prepared statement
      @param idx index
      @param s string
      @param max maximum number of characters to use
      @param form normalization form
      @throws SQLException if a database access error occurs
   */
   public static final void setCharString(PreparedStatement stmt, int idx, 
                                          String s, int max, short form) 
   throws SQLException {
      if (s == null) {
         stmt.setNull(idx,Types.CHAR);
      } else {
         // Truncation counts characters of the normalized string, not the input. A negative max
         // makes substring throw StringIndexOutOfBoundsException.
         s = normalize(form,s);
         int len = s.length();
         int endIdx = max > len ? len : max;
         stmt.setString(idx,s.substring(0,endIdx));
      }
   }
   
   /**
      General routine to set a long string.
      @param stmt prepared statement
      @param idx index
      @param s string
      @exception SQLException if a database access error occurs
   */ 
   public static final void setLongString(PreparedStatement stmt,
                                          int idx,
                                          String s)
   throws SQLException {
      setLongString(stmt,idx,s,SQLWrappers.NORM_NONE);
   }
   
   /**
      General routine to set a long string handling SQL NULL case.
      @param stmt prepared statement
      @param idx index
      @param s string
      @param form normalization form
      @exception SQLException if a database access error occurs
   */ 
   public static final void setLongString(PreparedStatement stmt,
                                          int idx, 
                                          String s, short form) 
   throws SQLException {
      if (s == null) {
         stmt.setNull(idx,Types.LONGVARCHAR);
      } else {
         stmt.setString(idx,normalize(form,s));
      }
   }
   
   /**
      General routine to set a Double handling SQL NULL case.
      @param stmt prepared statement
      @param idx index
      @param d double
      @exception SQLException if a database access error occurs
   */
   public static final void setDouble(PreparedStatement stmt,
                                      int idx,
                                      Double d)
   throws SQLException {
      if (d == null) {
         stmt.setNull(idx,Types.DOUBLE);
      } else {
         stmt.setDouble(idx,d.doubleValue());
      }
   }
   
   /**
      General routine to set a Integer handling SQL NULL case.
      @param stmt prepared statement
      @param idx index
      @param i integer
      @exception SQLException if a database access error occurs
   */
   public static final void setInteger(PreparedStatement stmt,
                                       int idx,
                                       Integer i)
   throws SQLException {
      if (i == null) {
         stmt.setNull(idx,Types.INTEGER);
      } else {
         stmt.setInt(idx,i.intValue());
      }
   }
   
   /**
      General routine to get a Double handling SQL NULL case.
      @param set result set
      @param idx index
      @exception SQLException if a database access error occurs
   */
   public static final Double getDouble(ResultSet set, int idx) 
   throws SQLException {
      double d = set.getDouble(idx);
      // wasNull is only meaningful right after the getDouble call. It lets SQL NULL come back as
      // null instead of 0.0.
      return set.wasNull() ? null : new Double(d);
   }

   /**
    * Convenience method for setting NOW (UTC) on a PreparedStatement.
    * 
    * @param stmt
    * @param idx
    * @throws SQLException
    */
   public static final void setNow(PreparedStatement stmt, int idx)
         throws SQLException {
      // The Calendar tells the driver which zone to write the wall-clock value in. It is UTC
      // unless tn.db.TNLocalDateFormat is "true" in any case. getTimestamp uses the same rule, so
      // values written here read back unchanged.
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      
      String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
      if (actAsTN61.equalsIgnoreCase("true")) {
         cal = Calendar.getInstance();
      }
      
      stmt.setTimestamp(idx, new Timestamp(System.currentTimeMillis()), cal);
   }

   /**
    * Sets timestamp value as UTC or local (according to property) on a PreparedStatement.
    * Handles null value.
    * @param stmt
    * @param idx
    * @param t
    * @throws SQLException
    */
   public static final void setTimestamp(PreparedStatement stmt, int idx, Timestamp t)
         throws SQLException {
      if (t == null) {
         stmt.setNull(idx,Types.TIMESTAMP);
      } else {
         // Same zone rule as setNow and getTimestamp. Changing it in one place only shifts stored
         // times by the zone offset when they are read back.
         Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
         
         String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
         if (actAsTN61.equalsIgnoreCase("true")) {
            cal = Calendar.getInstance();
         }
         
         stmt.setTimestamp(idx, t, cal);
      }
   }

   /**
    * Convenience method for getting a UTC or local timestamp from a query result
    * (according to property.)
    * @param rs
    * @param idx
    * @return the timestamp read from the result set
    * @throws SQLException
    */
   public static final Timestamp getTimestamp(ResultSet rs, int idx) 
         throws SQLException {
      // Must choose the same zone as the writers, or the returned instant is shifted by the
      // default zone's offset.
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      
      String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
      if (actAsTN61.equalsIgnoreCase("true")) {
         cal = Calendar.getInstance();
      }
      
      return rs.getTimestamp(idx, cal);
   }
   
   /**
    * Get timestamp UTC as string in format yyyy-MM-dd HH:mm:ss.n with trailing
    * zeros of the nanoseconds removed.<br/>
    * If the tn.db.TNLocalDateFormat property is not "false", the timestamp in
    * local date/time will be returned.
    * @param ts
    * @return formatted timestamp string
    */
   public static final String getTimestampAsUTCString(Timestamp ts) {
      // The pattern ends with the dot. The fraction is appended separately because
      // SimpleDateFormat only knows milliseconds.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.");

      String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
      // Only the exact value "false", in any case, keeps UTC here. Any other value formats in the
      // JVM default zone. The readers and writers below switch to local time only on "true", so a
      // value such as "yes" gives UTC there but local time here.
      if (actAsTN61.equalsIgnoreCase("false")) {
         sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      }

      // Trailing zeros of the nine-digit fraction are dropped. For example, 120000000 nanos gives
      // ".12" and 5000 nanos is padded to "000005000" and gives ".000005". Zero nanos gives ".0",
      // so the fraction is never empty.
      int nanos = ts.getNanos();
      String nanosString;
      if (nanos == 0) {
         nanosString = "0";
      } else {
         nanosString = Integer.toString(nanos);
         String zeros = "000000000";
         nanosString = zeros.substring(0, 9 - nanosString.length()) + nanosString;
         char[] nanosChar = new char[nanosString.length()];
         nanosString.getChars(0, nanosString.length(), nanosChar, 0);
         int truncIndex = 8;
         // The loop always stops at a non-zero digit, because nanos is non-zero in this branch, so
         // truncIndex never drops below 0.
         while (nanosChar[truncIndex] == '0') {
            truncIndex--;
         }
         nanosString = new String(nanosChar, 0, truncIndex + 1);
      }

      return sdf.format(ts) + nanosString;
   }
   
   /**
    * Convenience method for getting a UTC date as an int (yyyyMMdd)
    * regardless of local timezone setting.
    * @return current UTC date as yyyyMMdd
    */
   public static final int getUTCDateAsNumber() {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
      // The date is taken in UTC, so near midnight it can differ from the local calendar day.
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      Timestamp ts = new Timestamp(System.currentTimeMillis());
      // Eight digits with a four-digit year always fit in an int.
      return Integer.parseInt(sdf.format(ts));
   }
   
   /**
      Sets a boolean value. Normalizes value based on backend support.
      
      @param stmt prepared statement
      @param idx index
      @param value boolean value
      @throws SQLException if an error occurs
   */
   public static final void setBoolean(PreparedStatement stmt, int idx,
                                       boolean value) throws SQLException {
      // When Datastore.DBTYPE is 4 the value is bound as a short 1 or 0. getBoolean applies the
      // same test, so both methods must change together.
      if(Datastore.DBTYPE == Datastore.DBTYPE_DB2){
         stmt.setShort(idx,value?(short)1:(short)0);
      }else{
         stmt.setBoolean(idx,value);
      }
   }
   
   /**
      Get a boolean value. Takes into account the backend support in ESQLC.
   */
   public static final boolean getBoolean(ResultSet set,int idx) 
   throws SQLException{
      if(Datastore.DBTYPE == Datastore.DBTYPE_DB2){
         // Only a stored 1 reads as true. Any other short, including SQL NULL read as 0, is false.
         return set.getShort(idx) == (short)1;
      }else{
         return set.getBoolean(idx);
      }
   }

   /**
      Sets a byte[] value. If the value is null, call setNull. Otherwise, call
      setBytes and assume the JDBC driver can handle this type correctly.
    
      @param stmt prepared statement
      @param idx index
      @param data data to save
      @exception SQLException if an error occurs
      @exception IOException if an I/O error occurs
    */
   public static final void setBytes(PreparedStatement stmt,
                                     int idx,
                                     IData data)
   throws SQLException, IOException {
      // A null IData is not encoded and becomes a LONGVARBINARY NULL through setBytes.
      setBytes(stmt,idx,(data == null) ? null : IDataCodingUtil.binEncode(data));
   }
   
   /**
      Sets a byte[] value. If the value is null, call setNull. Otherwise, call
      setBytes and assume the JDBC driver can handle this type correctly.
    
      @param stmt prepared statement
      @param idx index
      @param data data to save
      @exception SQLException if an error occurs
    */
   public static final void setBytes(PreparedStatement stmt,
                                     int idx,
                                     byte[] data)
   throws SQLException {
      if (data == null) {
         setBinaryEmpty(stmt,idx);
      } else {
         stmt.setBytes(idx,data);
      }
   }
    
   /**
      Sets a binary stream. Encodes the IData, then calls 
      setBinaryStream(stmt,idx,byte[])
      @param stmt prepared statement
      @param idx index
      @param data data to save
      @exception SQLException if an error occurs
      @exception IOException if an I/O error occurs
   */
   public static final void setBinaryStream(PreparedStatement stmt, int idx, 
                                            IData data)
   throws SQLException, IOException {
      if (data == null) {
         setBinaryEmpty(stmt,idx);
      } else {
         byte[] b_data = IDataCodingUtil.binEncode(data);
         setBinaryStream(stmt,idx,b_data);
      }
   }

   /**
      Sets a binary stream. Calls setBinaryStream(stmt,idx,InputStream,int)
      @param stmt prepared statement
      @param idx index
      @param data data to save
      @exception SQLException if an error occurs
   */
   public static final void setBinaryStream(PreparedStatement stmt, int idx, 
                                            byte[] data)
   throws SQLException{
      if (data == null) {
         setBinaryEmpty(stmt,idx);
      } else {
         ByteArrayInputStream bis = new ByteArrayInputStream(data);
         // The exact array length is passed so the driver reads the whole buffer and no more.
         setBinaryStream(stmt,idx,bis,data.length);
      }
   }
   
   /**
      Sets a binary stream.
      @param stmt prepared statement
      @param idx index
      @param in input stream
      @param len length of in
      @exception SQLException if an error occurs
   */
   public static final void setBinaryStream(PreparedStatement stmt, int idx,
                                            InputStream in, int len)
   throws SQLException{
      // A zero-length stream is stored as SQL NULL, so an empty byte array or IData encoding reads
      // back as NULL, not as empty.
      if (in == null || len < 1) {
         setBinaryEmpty(stmt,idx);
      } else {
         stmt.setBinaryStream(idx,in,len);
      }
   }

   /**
      Sets an object to null that is expected to be a BLOB.
      @param stmt prepared statement
      @param idx index
      @exception SQLException if an error occurs
   */
   public static final void setBinaryEmpty(PreparedStatement stmt, int idx)
   throws SQLException {
      // Every null or empty binary value in this class funnels here, so all of them share one SQL
      // type.
      stmt.setNull(idx,Types.LONGVARBINARY);
   }
   
   /**
      Commits as necessary.
      @param conn connection
      @exception SQLException if the commit fails
   */
   public static final void commit(Connection conn)
   throws SQLException {
      if (conn != null) {
         conn.commit();
      }
   }
   
   /**
      Rolls back as necessary. Errors are ignored.
      @param conn connection
   */
   public static final void rollback(Connection conn) {
      // Failures are swallowed, so a rollback that fails leaves no trace.
      if (conn != null) {
         try {
            conn.rollback();
         } catch (Exception e) { }
      }
   }
   
   /**
      Sets auto commit as necessary. Errors are ignored.
      @param conn connection
      @param ac auto commit setting
   */
   public static final void setAutoCommit(Connection conn, boolean ac) {
      if (conn != null) {
         try {
            conn.setAutoCommit(ac);
         } catch (Exception e) { }
      }
   }

   /**
      Gets auto commit setting if possible. Returns null on exception.
      @param conn connection
   */
   public static final Boolean getAutoCommit(Connection conn) {
      // Null means either no connection or a failed query of the setting, not false.
      if (conn != null) {
         try {
            return conn.getAutoCommit();
         } catch (Exception e) { }
      }
      return null;
   }
   
   /**
      Ends the use of the given connection.
   */
   public static final void close(Connection conn) {
      if(conn == null){ return; }
      // A close failure is passed to Datastore.handleSQLException instead of being ignored as in
      // the other close methods.
      try {
         conn.close();
         if (Datastore.DEBUG) {
            System.err.println("*** " + (new Timestamp(System.currentTimeMillis())).toString() );
            // Only the identity hash is printed, because the connection is already closed.
            System.err.println("*** (SQLWrappers) closed conn " + conn.hashCode());
         }
      } catch (SQLException e) {
         Datastore.handleSQLException(conn, e);
      }
   }

   /**
      Closes a statement.
   */
   public static final void close(Statement stmt) {
      if(stmt != null) {
         try {
            stmt.close();
         } catch(Exception e) { }
      }
   }

   /**
      Closes a result set.
   */
   public static final void close(ResultSet set) {
      if(set != null) {
         try {
            set.close();
         } catch(Exception e) { }
      }
   }

   /**
      General routine to get a set of IData's.
      @param set result set
      @param keys array of keys to set
      @exception SQLException if an error occurs
   */
   public static ScrollableEnumeration getResults(ResultSet set, String[] keys)
   throws SQLException{
      List l = new List();
      int key_cnt = keys.length;
      IData elt = null;
      IDataCursor cur = null;
      // All rows are read into memory before returning. An empty result gives an empty
      // enumeration. The result set is left open for the caller to close.
      while(set.next()){
         elt = IDataFactory.create(key_cnt);
         cur = elt.getCursor();
         // Keys are matched to columns by position: keys[i] receives column i+1 as a String. SQL
         // NULL is inserted as a null value. A null keys array throws before any row is read.
         for(int i=0; i<key_cnt; i++){
            cur.insertAfter(keys[i],set.getString(i+1));
         }
         // Each cursor is released before its IData is added.
         cur.destroy();
         l.addElement(elt);
      }
      return new ScrollableEnumeration(l.elements());
   }
   
}
