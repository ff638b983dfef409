/*
 * Loads and saves the attribute values of bizdocs in two kinds of rows. Single values go to rows
 * built by the "bdda" statements, and list elements go to rows built by the "bdaa" statements, one
 * row per element plus its index. Reads resolve each attribute id through BizDocAttributeStore and
 * set values on BizDocEnvelope. List rows are collected into a Vector per attribute and converted
 * by setListAttribute. Writes put each value in one of three typed columns (string, double,
 * timestamp) and store a null list as one row with index -1. updateAttributeValues deletes and
 * reinserts through setAttributeValues in a single transaction.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.I18NUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Operations for attributes and list attributes for bizdocs
 */
public class BDDocAttributeOperations {

 /**
  * Get attribute values for multiple bizdocs
  */
 public static void getAttributeValues(Connection dbconn, String[] doc_Ids, HashMap<String, BizDocEnvelope> bizdocsMap) throws SQLException {

  // Two Statement objects are used, one for the single-value query and one for the list query. The
  // set variable is reused for both result sets.
  Statement dynStmt = null;
  Statement dynStmt1 = null;
  ResultSet set = null;

  try {

   String prepSql = null;

   // Config.isMWSArchiveQuery alone picks the archive or live variant of the query.
   if (!Config.isMWSArchiveQuery()) {
    prepSql = SQLStatements.getSql("bdda.select.list");
   } else {
    prepSql = SQLStatements.getSql("bdda.archive.select.list");
   }
   // Builds the id list appended to the prepared SQL text. For example, ids {"A1", "B'2"} give " (
   // 'A1' , 'B''2' ) ". A null id is appended by StringBuffer as the text null inside quotes. An
   // empty array leaves the parentheses empty.
   StringBuffer sql = new StringBuffer();
   sql.append(prepSql);

   sql.append(" ( ");
   String doc_id = null;

   int i = 0;
   // last is compared with i + 1 so that a separator goes only between ids and never after the
   // final one.
   int last = doc_Ids.length;
    
   for (; i < doc_Ids.length; i++) {
    doc_id = doc_Ids[i];
    sql.append("'");
    // quotes are doubled so an id cannot end the SQL literal
    sql.append(doc_id == null ? null : doc_id.replace("'", "''"));
    sql.append("'");

    if ((i + 1) != last)
     sql.append(" , ");
   }

   sql.append(" ) ");

   // A plain Statement is used because the number of ids in the list varies from call to call.
   dynStmt = dbconn.createStatement();
   set = dynStmt.executeQuery(sql.toString());

   BizDocEnvelope doc = null;
   // Columns are 1 document id, 2 attribute id, 3 string value, 4 number value, 5 timestamp. Each
   // row's document id must be a key of bizdocsMap, because doc is used without a null check.
   while (set.next()) {
    doc = bizdocsMap.get(set.getString(1));
    String a_id = set.getString(2);

    BizDocAttribute a = BizDocAttributeStore.get(a_id, true);

    if (a != null) {
     String a_nm = a.getName();

     // The value is taken from the first non-null column, in the order string, number, timestamp.
     String val = set.getString(3);
     if (val == null) {
      if (!a.isNumeric()) {
       val = set.getString(4);
      } else {
       /* Get local locale number format if have a pattern defined */
       String pattern = System.getProperty("tn.decimalFormatPattern"); //$NON-NLS-1$
       if (set.getString(4) == null) {
        val = null;
       } else {
        // For a numeric attribute, the stored number is parsed and reformatted with the optional
        // tn.decimalFormatPattern property. A parse failure throws ParseException, which is caught
        // at the end of the method and stops all further loading.
        val = I18NUtil.formatNumber(I18NUtil.parseDouble(set.getString(4)), pattern);
       }
      }
     }
     // A date value reaches the document as Timestamp.toString text, for example 2020-01-02
     // 03:04:05.0.
     if (val == null) {
      Timestamp ts = set.getTimestamp(5);
      if (ts != null) {
       val = ts.toString();
      }
     }

     SystemLog2.log(9, 0, 2189, new String[] {a_id, a_nm, val});
     // Every single value is stored through setStringValue, whatever the attribute type.
     doc.setStringValue(a_nm, val);
    } else {
     // Rows whose attribute id has no definition are logged and skipped, so the document simply
     // lacks that attribute.
     SystemLog2.log(8, 0, 2190, a_id);
    }
   }

   // The second query reads list elements for the same ids.
   prepSql = null;
   if (!Config.isMWSArchiveQuery()) {
    prepSql = SQLStatements.getSql("bdaa.select.list");
   } else {
    prepSql = SQLStatements.getSql("bdaa.archive.select.list");
   }

   StringBuffer sql1 = new StringBuffer();
   sql1.append(prepSql);

   sql1.append(" ( ");

   i = 0;
   for (; i < doc_Ids.length; i++) {
    doc_id = doc_Ids[i];
    sql1.append("'");
    sql1.append(doc_id == null ? null : doc_id.replace("'", "''"));
    sql1.append("'");

    if ((i + 1) != last)
     sql1.append(" , ");
   }

   sql1.append(" ) ");
   // Sorting by document, attribute and index makes the rows of one list adjacent and in element
   // order. The grouping loop below needs this to build each list in a single pass.
   sql1.append(" ORDER BY 1, 2, 3 ");

   dynStmt1 = dbconn.createStatement();
   set = dynStmt1.executeQuery(sql1.toString());

   // v collects the elements of the current list. prev_id and prev_Doc identify the group those
   // elements belong to, a holds its definition, and attribMissing marks a group being skipped.
   Vector v = null;
   String prev_id = null;
   BizDocEnvelope prev_Doc = null;
   BizDocAttribute a = null;
   boolean attribMissing = false;

   BizDocEnvelope doc1 = null;

   while (set.next()) {
    doc1 = bizdocsMap.get(set.getString(1));
    String a_id = set.getString(2);
    // A change of attribute id or of document ends the previous list, which is written to the
    // document that its rows belonged to.
    if (!a_id.equals(prev_id) || doc1 != prev_Doc) {
     // new attribute name
     if (prev_id != null && v.size() > 0) {
      // copy previous list

      setListAttribute(prev_Doc, a, v);

     }
     // A fresh Vector is made even when the definition turns out to be missing. Because it stays
     // empty, the next change of group does not flush it with a null attribute.
     v = new Vector();
     a = BizDocAttributeStore.get(a_id, true);
     // For an unknown id, prev_id and prev_Doc are left unchanged. Each further row of that id
     // therefore counts as a new group again and is skipped the same way.
     if (a == null) {
      SystemLog2.log(8, 0, 2190, a_id);
      attribMissing = true;

      continue;
     }
     attribMissing = false;
     prev_id = a_id;
     // Index -1 is the marker that setAttributeValues writes for a null list. The list is set to
     // null directly and v stays empty, so nothing is flushed for this group.
     if (set.getInt(3) == -1) {
      // empty list
      if (a.isStringList()) {
       doc1.setStringListValue(a.getName(), null);
      }
      if (a.isNumberList()) {
       doc1.setNumberListValue(a.getName(), null);
      }
      if (a.isDateList()) {
       doc1.setDateListValue(a.getName(), null);
      }
     } else {
      // Column 4 holds string elements, column 5 number elements read as text, and column 6
      // timestamps. setListAttribute converts them according to the same attribute type flags.
      if (a.isStringList()) {

       v.addElement(set.getString(4));
      }

      if (a.isNumberList()) {
       v.addElement(set.getString(5));
      }
      if (a.isDateList()) {
       v.addElement(set.getTimestamp(6));
      }
     }
    } else // attribute is same
    {
     if (attribMissing) {
      // should not come here, but ...
      continue;
     }
     if (a.isStringList()) {
      v.addElement(set.getString(4));
     }
     if (a.isNumberList()) {
      v.addElement(set.getString(5));
     }
     if (a.isDateList()) {
      v.addElement(set.getTimestamp(6));

     }
    }

    // prev_Doc is updated after every row that is not skipped. The change test therefore compares
    // each row with the document of the last row that was processed.
    prev_Doc = doc1;

   }

   // Writes the final list, which no later change of group would flush. v is non-empty only when a
   // is non-null.
   if (v != null && v.size() > 0) {

    // copy last list
    setListAttribute(prev_Doc, a, v);

   }
  } catch (ParseException e) {
   // A parse error is printed and not rethrown, so callers get whatever values were set before the
   // failure.
   e.printStackTrace();
  } finally {
   SQLWrappers.close(set);
   SQLWrappers.close(dynStmt);
   SQLWrappers.close(dynStmt1);
  }
 }

 /**
  * Load the attribute values for the bizdoc from the database.
  */
 static void getAttributeValues(Connection dbconn, BizDocEnvelope doc, String archive) throws SQLException {

  // Single-document form of the loader. Its columns are shifted one to the left because the
  // statements are bound to one document id. The archive argument only affects the single-value
  // query, while the list query follows Config alone.
  PreparedStatement stmt = null;
  ResultSet set = null;

  try {
   String docId = doc.getInternalId();
   SystemLog2.log(8, 0, 2188, docId);

   if (archive != null && Config.isMWSArchiveQuery()) {
    stmt = SQLStatements.prepareStatement(dbconn, "bdda.archive.select");
   } else {
    stmt = SQLStatements.prepareStatement(dbconn, "bdda.select");
   }

   stmt.clearParameters();

   // The document id is the only parameter of both queries.
   SQLWrappers.setCharString(stmt, 1, docId);

   set = stmt.executeQuery();

   // Columns are 1 attribute id, 2 string, 3 number, 4 timestamp. The value is resolved in the
   // same string, number, timestamp order as in the multi-document loader.
   while (set.next()) {
    String a_id = set.getString(1);

    // process the local cache to prevent a remotly expensive
    // name based lookup

    BizDocAttribute a = BizDocAttributeStore.get(a_id, true);
    if (a != null) {
     String a_nm = a.getName();

     String val = set.getString(2);
     if (val == null) {
      if (!a.isNumeric()) {
       val = set.getString(3);
      } else {
       /* Get local locale number format if have a pattern defined */
       String pattern = System.getProperty("tn.decimalFormatPattern"); //$NON-NLS-1$
       if (set.getString(3) == null) {
        val = null;
       } else {
        val = I18NUtil.formatNumber(I18NUtil.parseDouble(set.getString(3)), pattern);
       }
      }
     }
     if (val == null) {
      Timestamp ts = set.getTimestamp(4);
      if (ts != null) {
       val = ts.toString();
      }
     }

     SystemLog2.log(9, 0, 2189, new String[] {a_id, a_nm, val});
     doc.setStringValue(a_nm, val);
    } else {
     SystemLog2.log(8, 0, 2190, a_id);
    }
   }

   // The first statement is released here because the variable is reassigned. The finally block
   // releases only the second statement.
   SQLStatements.releaseStatement(stmt);

   if (!Config.isMWSArchiveQuery()) {
    stmt = SQLStatements.prepareStatement(dbconn, "bdaa.select");
   } else {
    stmt = SQLStatements.prepareStatement(dbconn, "bdaa.archive.select");
   }

   stmt.clearParameters();

   SQLWrappers.setCharString(stmt, 1, docId);

   set = stmt.executeQuery();

   Vector v = null;
   String prev_id = null;
   BizDocAttribute a = null;
   boolean attribMissing = false;

   // Grouping is by attribute id alone, because all rows belong to one document. If rows of one
   // attribute were not adjacent, a later run would start a new list and replace the earlier one
   // on the document.
   while (set.next()) {
    String a_id = set.getString(1);
    if (!a_id.equals(prev_id)) {
     // new attribute name
     if (prev_id != null && v.size() > 0) {
      // copy previous list

      setListAttribute(doc, a, v);

     }
     v = new Vector();
     a = BizDocAttributeStore.get(a_id, true);
     if (a == null) {
      SystemLog2.log(8, 0, 2190, a_id);
      attribMissing = true;

      continue;
     }
     attribMissing = false;
     prev_id = a_id;
     // A -1 index means the list was saved as null. The continue leaves v empty, so no flush
     // happens for it.
     if (set.getInt(2) == -1) {
      // empty list
      if (a.isStringList()) {
       doc.setStringListValue(a.getName(), null);
      }
      if (a.isNumberList()) {
       doc.setNumberListValue(a.getName(), null);
      }
      if (a.isDateList()) {
       doc.setDateListValue(a.getName(), null);
      }
      continue;
     }
     if (a.isStringList()) {
      v.addElement(set.getString(3));
     }

     if (a.isNumberList()) {
      v.addElement(set.getString(4));
     }
     if (a.isDateList()) {
      v.addElement(set.getTimestamp(5));
     }
    } else // attribute is same
    {
     if (attribMissing) {
      // should not come here, but ...
      continue;
     }
     if (a.isStringList()) {
      v.addElement(set.getString(3));
     }
     if (a.isNumberList()) {
      v.addElement(set.getString(4));
     }
     if (a.isDateList()) {
      v.addElement(set.getTimestamp(5));
     }
    }
   }

   // The last list read is flushed here, since no following attribute change triggers it.
   if (v != null && v.size() > 0) {
    // copy last list

    setListAttribute(doc, a, v);
   }
  } catch (ParseException e) {
   e.printStackTrace();
  } finally {
   SQLWrappers.close(set);
   SQLStatements.releaseStatement(stmt);
  }
 }

 /**
  * A non-null marker is passed so that the archive single-value query is used whenever Config
  * enables archive queries.
  */
 public static void getAttributeValues(Connection dbconn, BizDocEnvelope doc) throws SQLException {
  getAttributeValues(dbconn, doc, "considerArchive");
 }

 /**
  * Save BizDocAttribute and BizDocAttributeArray elements into the database.
  * This method does not commit, but it does close the statements it used.
  */
 public static int setAttributeValues(Connection dbconn, BizDocEnvelope doc) throws SQLException, ParseException {
  // Single values are batched on stmt and list elements on stmt2. Both batches run only after
  // every attribute has been processed, and nothing is committed here. The return value counts
  // attributes, not rows. For example, one string attribute and a three-element list give 2, from
  // four rows.
  PreparedStatement stmt = null;
  PreparedStatement stmt2 = null;

  try {
   int count = 0;
   // With no attribute names, the method returns 0 before any statement is prepared.
   Enumeration e = doc.getAttributeNames();
   if (e == null) {
    return count;
   }
   String docId = doc.getInternalId();

   SystemLog2.log(8, 0, 2191, docId);

   stmt = SQLStatements.prepareStatement(dbconn, "bdda.insert");

   stmt2 = SQLStatements.prepareStatement(dbconn, "bdaa.insert");

   String[] strList = null;
   Double[] dblList = null;
   Timestamp[] dateList = null;

   while (e.hasMoreElements()) {
    String a_nm = (String) e.nextElement();
    BizDocAttribute a = BizDocAttributeStore.getByName(a_nm, true);
    if (a == null) {
     // can happen if someone else deleted the attribute definition while
     // we were looking at it
     // note that translation is performed in two places for the same message
     String[] args = new String[] {docId, a_nm};
     SystemLog2.logInfo(0, 2106, args);

     continue;
    }
    // Non-persisted attributes are neither written nor counted.
    if (!a.isPersist()) {
     continue;
    }
    String a_id = a.getId();
    if (!a.isList()) {
     stmt.clearParameters();
     SQLWrappers.setCharString(stmt, 1, docId);
     SQLWrappers.setCharString(stmt, 2, a_id);

     // Exactly one of the value columns 3 string, 4 double and 5 timestamp is filled, and the
     // other two are set null. A null date gives a row with all three null.
     if (a.isDate()) {
      Timestamp t_val = doc.getDateValue(a_nm);
      if (t_val == null) {
       stmt.setNull(3, Types.VARCHAR);
       stmt.setNull(4, Types.DOUBLE);
       stmt.setNull(5, Types.TIMESTAMP);
      } else {
       stmt.setNull(3, Types.VARCHAR);
       stmt.setNull(4, Types.DOUBLE);
       stmt.setTimestamp(5, doc.getDateValue(a_nm));
      }
     } else if (a.isNumeric()) {
      // NaN stands for a missing number and is written as a row with every value column null.
      double d_val = doc.getNumberValue(a_nm);
      if (Double.isNaN(d_val)) {
       stmt.setNull(3, Types.VARCHAR);
       stmt.setNull(4, Types.DOUBLE);
       stmt.setNull(5, Types.TIMESTAMP);
      } else {
       stmt.setNull(3, Types.VARCHAR);
       stmt.setDouble(4, doc.getNumberValue(a_nm));
       stmt.setNull(5, Types.TIMESTAMP);
      }
     } else {
      SQLWrappers.setChoppedString(stmt, 3, doc.getStringValue(a_nm), "BizDocAttribute.StringValue"); //$NON-NLS-1$
      stmt.setNull(4, Types.DOUBLE);
      stmt.setNull(5, Types.TIMESTAMP);
     }

     stmt.addBatch();

     count++;

     // continue skips the shared count++ below, so a single-value attribute is counted once.
     continue;

    } else {
     // list attrib

     if (a.isStringList()) {
      // A null list becomes one row with index -1. A non-null list becomes one row per element
      // with index 0, 1, 2 and so on. An empty array adds no rows at all, so on reload that
      // attribute is not set.
      strList = doc.getStringListValue(a_nm);

      if (strList == null) {
       // set row with all null ... index = -1
       stmt2.clearParameters();
       SQLWrappers.setCharString(stmt2, 1, docId);
       SQLWrappers.setCharString(stmt2, 2, a_id);
       stmt2.setInt(3, -1);
       stmt2.setNull(4, Types.VARCHAR);
       stmt2.setNull(5, Types.DOUBLE);
       stmt2.setNull(6, Types.TIMESTAMP);
       stmt2.addBatch();

      } else {
       for (int i = 0; i < strList.length; i++) {
        stmt2.clearParameters();
        SQLWrappers.setCharString(stmt2, 1, docId);
        SQLWrappers.setCharString(stmt2, 2, a_id);
        stmt2.setInt(3, i);
        stmt2.setString(4, strList[i]);
        stmt2.setNull(5, Types.DOUBLE);
        stmt2.setNull(6, Types.TIMESTAMP);
        stmt2.addBatch();

       }
      }
     } else if (a.isNumberList()) {
      dblList = doc.getNumberListValue(a_nm);

      if (dblList == null) {
       // set row with all null ... index = -1
       stmt2.clearParameters();
       SQLWrappers.setCharString(stmt2, 1, docId);
       SQLWrappers.setCharString(stmt2, 2, a_id);
       stmt2.setInt(3, -1);
       stmt2.setNull(4, Types.VARCHAR);
       stmt2.setNull(5, Types.DOUBLE);
       stmt2.setNull(6, Types.TIMESTAMP);
       stmt2.addBatch();

      } else {
       for (int i = 0; i < dblList.length; i++) {
        stmt2.clearParameters();
        SQLWrappers.setCharString(stmt2, 1, docId);
        SQLWrappers.setCharString(stmt2, 2, a_id);
        stmt2.setInt(3, i);
        stmt2.setNull(4, Types.VARCHAR);
        // A null element keeps its index but has a null double. On reload, setListAttribute turns
        // it back into a null Double.
        if (dblList[i] == null) {
         stmt2.setNull(5, Types.DOUBLE);
        } else {
         stmt2.setDouble(5, dblList[i].doubleValue());
        }
        stmt2.setNull(6, Types.TIMESTAMP);
        stmt2.addBatch();

       }
      }
     } else if (a.isDateList()) {
      dateList = doc.getDateListValue(a_nm);

      if (dateList == null) {
       // set row with all null ... index = -1
       stmt2.clearParameters();
       SQLWrappers.setCharString(stmt2, 1, docId);
       SQLWrappers.setCharString(stmt2, 2, a_id);
       stmt2.setInt(3, -1);
       stmt2.setNull(4, Types.VARCHAR);
       stmt2.setNull(5, Types.DOUBLE);
       stmt2.setNull(6, Types.TIMESTAMP);
       stmt2.addBatch();

      } else {
       for (int i = 0; i < dateList.length; i++) {
        stmt2.clearParameters();
        SQLWrappers.setCharString(stmt2, 1, docId);
        SQLWrappers.setCharString(stmt2, 2, a_id);
        stmt2.setInt(3, i);
        stmt2.setNull(4, Types.VARCHAR);
        stmt2.setNull(5, Types.DOUBLE);
        if (dateList[i] == null) {
         stmt2.setNull(6, Types.TIMESTAMP);
        } else {
         stmt2.setTimestamp(6, dateList[i]);
        }
        stmt2.addBatch();

       }
      }
     }
    }

    // Each list attribute is counted once, however many rows it added.
    count++;
   }

   // execute the batch of single value attribute inserts
   stmt.executeBatch();

   // execute the batch of list attribute inserts
   stmt2.executeBatch();

   return count;

  } finally {
   // Statements are released even when an insert fails.
   SQLStatements.releaseStatement(stmt);
   SQLStatements.releaseStatement(stmt2);
  }
 }

 /**
  * Add the attributes specified for the bizdoc to the database.
  * 
  */
 public static int addAttributes(BizDocEnvelope doc, String[] attributeNames, boolean overwrite) throws SQLException, ParseException {

  // Uses a connection of its own from Datastore and closes it in finally after the private
  // overload returns.
  Connection conn = null;

  try {

   conn = Datastore.getConnection();
   return addAttributes(conn, doc, attributeNames, overwrite);

  } finally {
   SQLWrappers.close(conn);
  }
 }

 /**
  * Insert the named attributes of the bizdoc using the given connection. If an
  * insert fails and overwrite is set, the stored attribute is removed and the
  * insert is retried once.
  */
 private static int addAttributes(Connection conn, BizDocEnvelope doc, String[] attributeNames, boolean overwrite) throws SQLException, ParseException {
  // Unlike setAttributeValues, this runs each single-value insert immediately and each list's
  // batch per attribute, so a failure affects only that attribute. The returned count covers
  // attributes inserted, including those inserted on retry.
  PreparedStatement stmt = null;
  PreparedStatement stmt2 = null;

  int count = 0;

  try {
   // The enumeration is only checked for null. The names actually written come from
   // attributeNames.
   Enumeration e = doc.getAttributeNames();

   if (e == null)
    return 0;

   String docId = doc.getInternalId();

   SystemLog2.log(8, 0, 2191, docId);

   stmt = SQLStatements.prepareStatement(conn, "bdda.insert");

   stmt2 = SQLStatements.prepareStatement(conn, "bdaa.insert");

   String[] strList = null;
   Double[] dblList = null;
   Timestamp[] dateList = null;

   String a_nm;
   // Names are handled in array order. A name given twice is inserted twice, and the second insert
   // goes through the failure path.
   for (int attIterator = 0; attIterator < attributeNames.length; attIterator++) {

    a_nm = attributeNames[attIterator];
    BizDocAttribute a = BizDocAttributeStore.getByName(a_nm, true);
    if (a == null) {
     // can happen if someone else deleted the attribute definition while
     // we were looking at it
     // note that translation is performed in two places for the same message
     String[] args = new String[] {docId, a_nm};
     SystemLog2.logInfo(0, 2106, args);
    } else {
     if (a.isPersist()) {
      String a_id = a.getId();

      if (!a.isList()) {
       stmt.clearParameters();
       SQLWrappers.setCharString(stmt, 1, docId);
       SQLWrappers.setCharString(stmt, 2, a_id);
       if (a.isDate()) {
        Timestamp t_val = doc.getDateValue(a_nm);
        if (t_val == null) {
         stmt.setNull(3, Types.VARCHAR);
         stmt.setNull(4, Types.DOUBLE);
         stmt.setNull(5, Types.TIMESTAMP);
        } else {
         stmt.setNull(3, Types.VARCHAR);
         stmt.setNull(4, Types.DOUBLE);
         stmt.setTimestamp(5, doc.getDateValue(a_nm));
        }
       } else if (a.isNumeric()) {
        double d_val = doc.getNumberValue(a_nm);
        if (Double.isNaN(d_val)) {
         stmt.setNull(3, Types.VARCHAR);
         stmt.setNull(4, Types.DOUBLE);
         stmt.setNull(5, Types.TIMESTAMP);
        } else {
         stmt.setNull(3, Types.VARCHAR);
         stmt.setDouble(4, doc.getNumberValue(a_nm));
         stmt.setNull(5, Types.TIMESTAMP);
        }
       } else {
        SQLWrappers.setChoppedString(stmt, 3, doc.getStringValue(a_nm), "BizDocAttribute.StringValue"); //$NON-NLS-1$
        stmt.setNull(4, Types.DOUBLE);
        stmt.setNull(5, Types.TIMESTAMP);
       }

       // A failed insert is passed to Datastore.handleSQLException and is not rethrown. Without
       // overwrite, the attribute is simply not counted. With overwrite, the stored rows are
       // deleted and one retry is made with overwrite false, so there is never a second retry.
       try {
        stmt.executeUpdate();
        count++;
       } catch (SQLException se) {
        Datastore.handleSQLException(conn, se);
        if (overwrite) {
         // Removes the stored rows of this attribute before retrying.
         removeAttribute(conn, docId, a_id);
         // The recursive call prepares its own statements and adds 1 to count only if its insert
         // succeeds.
         count += addAttributes(conn, doc, new String[] {a_nm}, false);
        }
       }

      } else {

       // list attrib

       if (a.isStringList()) {
        // stmt2 is executed after every list attribute, so its batch holds only the current
        // attribute's rows. As in setAttributeValues, a null list gives a -1 row and an empty
        // array gives no rows.
        strList = doc.getStringListValue(a_nm);

        if (strList == null) {
         // set row with all null ... index = -1
         stmt2.clearParameters();
         SQLWrappers.setCharString(stmt2, 1, docId);
         SQLWrappers.setCharString(stmt2, 2, a_id);
         stmt2.setInt(3, -1);
         stmt2.setNull(4, Types.VARCHAR);
         stmt2.setNull(5, Types.DOUBLE);
         stmt2.setNull(6, Types.TIMESTAMP);
         stmt2.addBatch();

        } else {
         for (int i = 0; i < strList.length; i++) {
          stmt2.clearParameters();
          SQLWrappers.setCharString(stmt2, 1, docId);
          SQLWrappers.setCharString(stmt2, 2, a_id);
          stmt2.setInt(3, i);
          stmt2.setString(4, strList[i]);
          stmt2.setNull(5, Types.DOUBLE);
          stmt2.setNull(6, Types.TIMESTAMP);
          stmt2.addBatch();

         }
        }
       } else if (a.isNumberList()) {
        dblList = doc.getNumberListValue(a_nm);

        if (dblList == null) {
         // set row with all null ... index = -1
         stmt2.clearParameters();
         SQLWrappers.setCharString(stmt2, 1, docId);
         SQLWrappers.setCharString(stmt2, 2, a_id);
         stmt2.setInt(3, -1);
         stmt2.setNull(4, Types.VARCHAR);
         stmt2.setNull(5, Types.DOUBLE);
         stmt2.setNull(6, Types.TIMESTAMP);
         stmt2.addBatch();

        } else {
         for (int i = 0; i < dblList.length; i++) {
          stmt2.clearParameters();
          SQLWrappers.setCharString(stmt2, 1, docId);
          SQLWrappers.setCharString(stmt2, 2, a_id);
          stmt2.setInt(3, i);
          stmt2.setNull(4, Types.VARCHAR);
          if (dblList[i] == null) {
           stmt2.setNull(5, Types.DOUBLE);
          } else {
           stmt2.setDouble(5, dblList[i].doubleValue());
          }
          stmt2.setNull(6, Types.TIMESTAMP);
          stmt2.addBatch();

         }
        }
       } else if (a.isDateList()) {
        dateList = doc.getDateListValue(a_nm);

        if (dateList == null) {
         // set row with all null ... index = -1
         stmt2.clearParameters();
         SQLWrappers.setCharString(stmt2, 1, docId);
         SQLWrappers.setCharString(stmt2, 2, a_id);
         stmt2.setInt(3, -1);
         stmt2.setNull(4, Types.VARCHAR);
         stmt2.setNull(5, Types.DOUBLE);
         stmt2.setNull(6, Types.TIMESTAMP);
         stmt2.addBatch();

        } else {
         for (int i = 0; i < dateList.length; i++) {
          stmt2.clearParameters();
          SQLWrappers.setCharString(stmt2, 1, docId);
          SQLWrappers.setCharString(stmt2, 2, a_id);
          stmt2.setInt(3, i);
          stmt2.setNull(4, Types.VARCHAR);
          stmt2.setNull(5, Types.DOUBLE);
          if (dateList[i] == null) {
           stmt2.setNull(6, Types.TIMESTAMP);
          } else {
           stmt2.setTimestamp(6, dateList[i]);
          }
          stmt2.addBatch();

         }
        }
       }
       // The list rows are inserted as one batch per attribute.
       try {
        // The batch for one list counts as one attribute. Its failure is handled in the same way
        // as a single-value insert.
        stmt2.executeBatch();
        count++;
       } catch (SQLException se) {
        Datastore.handleSQLException(conn, se);
        if (overwrite) {
         removeAttribute(conn, docId, a_id);
         count += addAttributes(conn, doc, new String[] {a_nm}, false);
        }
       }
      }
     }
    }
   }
  } finally {
   SQLStatements.releaseStatement(stmt);
   SQLStatements.releaseStatement(stmt2);
  }
  return count;
 }

 /**
  * Remove an attribute from a document
  * 
  * @param conn
  * @param docId
  * @param a_id
  * @throws SQLException
  */
 public static void removeAttribute(Connection conn, String docId, String a_id) throws SQLException {
  // Deletes the single-value rows and then the list rows for one document and attribute. Either
  // delete may match nothing. The connection is not committed here.
  PreparedStatement stmt = null;
  PreparedStatement stmt2 = null;
  try {

   stmt = SQLStatements.prepareStatement(conn, "bdda.delete.attribute");

   SQLWrappers.setCharString(stmt, 1, docId);
   SQLWrappers.setCharString(stmt, 2, a_id);

   stmt.executeUpdate();

   // the elements of a list attribute are stored in BizDocArrayAttribute
   stmt2 = conn.prepareStatement("DELETE FROM BizDocArrayAttribute WHERE DocID = ? AND AttributeID = ? ");
   SQLWrappers.setCharString(stmt2, 1, docId);
   SQLWrappers.setCharString(stmt2, 2, a_id);
   stmt2.executeUpdate();
  } finally {
   SQLStatements.releaseStatement(stmt);
   // stmt2 was prepared directly on the connection rather than through SQLStatements, so it is
   // closed instead of released.
   SQLWrappers.close(stmt2);
  }
 }

 /**
  * Replace all of the bizdoc's attribute values in the database with the ones
  * from the document.
  */
 public static int updateAttributeValues(BizDocEnvelope doc) throws SQLException, ParseException {
  // count holds the row count of each delete in turn, for logging. Only the value from
  // setAttributeValues is returned.
  int count = 0;
  Connection conn = null;
  PreparedStatement stmt = null;

  boolean ok = false;

  try {
   String did = doc.getInternalId();

   SystemLog2.log(8, 0, 2192, did);

   // open a connection and disable autocommit for this. We want to do
   // the delete and insert as an atomic operation. If the insert fails
   // for some reason (such as bad data) we want the transaction to
   // rollback the deletion.
   conn = Datastore.getConnection();
   conn.setAutoCommit(false);
   stmt = SQLStatements.prepareStatement(conn, "bdda.delete");
   stmt.clearParameters();
   SQLWrappers.setCharString(stmt, 1, did);
   // Removes every single-value row of the document before the list rows and the reinsert.
   count = stmt.executeUpdate();

   String countStr = Integer.toString(count);
   String arr[] = new String[2];
   arr[0] = did;
   arr[1] = countStr;

   SystemLog2.log(9, 0, 2193, arr);

   // Released before stmt is reassigned to the list delete. The finally block releases that second
   // statement.
   SQLStatements.releaseStatement(stmt);

   stmt = SQLStatements.prepareStatement(conn, "bdaa.delete");
   SQLWrappers.setCharString(stmt, 1, did);
   count = stmt.executeUpdate();

   countStr = Integer.toString(count);
   String arr1[] = new String[2];
   arr1[0] = did;
   arr1[1] = countStr;

   SystemLog2.log(9, 0, 2194, arr1);

   // Inserts on the same connection, so the inserts share the transaction with the deletes.
   count = setAttributeValues(conn, doc);

   // if we reach this point everything was ok so set our flag to
   // be able to tell the database to commit the changes.
   ok = true;
   return count;
  } catch (SQLException sqlex) {
   // The rollback here is followed by another one in finally, because ok is still false.
   if (conn != null)
    conn.rollback();

   conn = Datastore.handleSQLException(conn, sqlex);
   throw sqlex;
  } catch (ParseException p) {
   if (conn != null)
    conn.rollback();

   conn = Datastore.handleSQLException(conn, p);
   throw p;
  } finally {
   SQLStatements.releaseStatement(stmt);

   // Commits only when every step succeeded. Autocommit is then restored before the connection is
   // released.
   if (conn != null) {
    if (ok)
     conn.commit();
    else
     conn.rollback();

    conn.setAutoCommit(true);
    Datastore.releaseConnection(conn);
   }
  }
 }

 /**
  * Save the values to the database.
  */
 public static boolean updateSystemAttributes(BizDocEnvelope doc) throws SQLException {
  // Writes seven system fields of the bizdoc in one update, with the document id as parameter 8.
  // Returns false when no row matched that id.
  Connection conn = null;
  PreparedStatement stmt = null;

  try {
   String doc_id = doc.getInternalId();

   SystemLog2.log(8, 0, 2195, doc_id);

   conn = Datastore.getConnection();

   stmt = SQLStatements.prepareStatement(conn, "bd.update.sysattrs");
   SQLWrappers.setCharString(stmt, 1, doc.getSenderId());
   SQLWrappers.setCharString(stmt, 2, doc.getReceiverId());
   SQLWrappers.setChoppedString(stmt, 3, doc.getDocumentId(), "BizDoc.NativeID"); //$NON-NLS-1$
   SQLWrappers.setChoppedString(stmt, 4, doc.getGroupId(), "BizDoc.GroupID"); //$NON-NLS-1$
   SQLWrappers.setChoppedString(stmt, 5, doc.getConversationId(), "BizDoc.ConversationID"); //$NON-NLS-1$
   SQLWrappers.setChoppedString(stmt, 6, doc.getSystemStatus(), "BizDoc.RoutingStatus"); //$NON-NLS-1$
   SQLWrappers.setChoppedString(stmt, 7, doc.getUserStatus(), "BizDoc.UserStatus"); //$NON-NLS-1$
   SQLWrappers.setCharString(stmt, 8, doc_id);
   int count = stmt.executeUpdate();

   if (count == 0)
    return false; // should never happen for an existing obj
   else
    return true;

  } catch (SQLException sqlex) {
   conn = Datastore.handleSQLException(conn, sqlex);
   throw sqlex;
  } finally {
   SQLStatements.releaseStatement(stmt);
   Datastore.releaseConnection(conn);
  }
 }

 // ------------------------------------------------
 // Private methods
 /**
  * Converts the data in the vector to a list attribute on the bizdoc object
  * 
  * @param doc the bizdoc object
  * @param a the attribute
  * @param v the vector containing the data
  */
 private static void setListAttribute(BizDocEnvelope doc, BizDocAttribute a, Vector v) {
  // v holds Strings for string and number lists and Timestamps for date lists. The attribute's
  // type flags decide which conversion applies.
  if (a.isStringList()) {
   String[] strList = new String[v.size()];
   // The array is sized to v, so toArray fills it in index order.
   v.toArray(strList);
   doc.setStringListValue(a.getName(), strList);

  }
  if (a.isNumberList()) {

   Double[] dblList = new Double[v.size()];

   String val = null;

   for (int i = 0; i < v.size(); i++) {

    val = (String) v.elementAt(i);

    // Null or empty text becomes a null element. Other text goes to new Double, so ["1.5", null,
    // ""] gives [1.5, null, null]. Text that cannot be parsed throws NumberFormatException.
    if (val == null || val.length() == 0) {
     dblList[i] = null;
    } else {
     dblList[i] = new Double(val);
    }
   }
   doc.setNumberListValue(a.getName(), dblList);
  }
  if (a.isDateList()) {
   Timestamp[] dateList = new Timestamp[v.size()];
   v.toArray(dateList);
   doc.setDateListValue(a.getName(), dateList);

  }
 }

 /**
  * Execute SQL operation
  * 
  * @param sql SQL operation code
  * @param parameters Parameters provided to SQL execution
  */
 public static ResultSet getDocumentQueryResults(String sql, List<Object> parameters) throws SQLException, ServiceException {

  // sql is passed to SQLStatements.prepareStatement, as the statement keys are elsewhere in this
  // class. The values in parameters are bound in list order. The statement and connection are
  // released in finally before the ResultSet is returned.
  Connection conn = null;
  PreparedStatement stmt = null;
  ResultSet rs = null;

  try {
   // open connection
   conn = Datastore.getConnection();

   stmt = SQLStatements.prepareStatement(conn, sql);

   // i is incremented before each bind, so the first parameter goes to index 1 as JDBC requires.
   int i = 0;
   for (Iterator<Object> iterator = parameters.iterator(); iterator.hasNext();) {
    i++;
    Object object = iterator.next();

    if (object instanceof String) {
     String strValue = (String) object;
     SQLWrappers.setString(stmt, i, strValue);
    } else if (object instanceof Integer) {
     Integer intValue = (Integer) object;
     stmt.setInt(i, intValue);
    } else if (object instanceof Timestamp) {
     Timestamp tsValue = (Timestamp) object;
     SQLWrappers.setTimestamp(stmt, i, tsValue);
    } else {
     // Any value that is not a String, Integer or Timestamp, including null, stops the query with
     // a ServiceException. That exception is not passed to the SQLException handler, but the
     // finally block still releases the statement and connection.
     throw new ServiceException(SystemLog2.serverFormat(1, 1023));

    }

   }

   rs = stmt.executeQuery();
  } catch (SQLException sqlex) {
   conn = Datastore.handleSQLException(conn, sqlex);
   throw sqlex;

  } finally {
   SQLStatements.releaseStatement(stmt);

   Datastore.releaseConnection(conn);
  }

  return rs;

 }
}
