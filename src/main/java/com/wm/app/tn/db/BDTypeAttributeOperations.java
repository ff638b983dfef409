/*
 * Reads and rewrites the rows that link document types to attribute ids, and passes attribute
 * queries on for paged execution. putCorrelations replaces one type's link rows on a connection
 * the caller supplies and does not commit. The two getAllCorrelations overloads walk a cache of
 * BizDocType objects keyed by type id. For each type they select its attribute ids with the
 * "bdta.select" statement, resolve them through BizDocAttributeStore and store the filled type
 * back under its key. listTypesForAttribute does the reverse lookup, from one attribute id to type
 * ids; like getAllCorrelations, it opens its own connection and hands any SQLException to
 * Datastore.handleSQLException before rethrowing it.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.repo.RepositoryException;
import com.wm.app.tn.cache.IEHCache;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.util.List;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Persistence and query operations related to attributes and document types.
 *
 */
public class BDTypeAttributeOperations
{
    public static IData query(BDTypeAttributeQuery query,
                              int pageSize, int maxR, int qryT, int threshold,
                              String queryId)
        throws SQLException, IOException,
               RepositoryException, ServiceException
    {
        // The SQL text built here is only logged; RunQuery receives the query object itself, and
        // pageSize, maxR, qryT, threshold and queryId pass through unchanged.
        String sql = query.toSql();
        SystemLog2.log(8, 0, 2115);
        SystemLog2.log(9, 0, 2097, sql);

        return QueryResult.RunQuery(query, query.getVisibleColumns(),
                                    pageSize, maxR, qryT, threshold, queryId);
    }

     /**
      * <p>Given a BizDocType object, cause all of the correlations
      * in that object to be persisted to the database table.  This
      * will remove the document type and attribute correlation rows
      * for that document type, then replace it with what is in this
      * document type object.</p>
      *
      * @param conn   an open connection to the database. This does
      *               <str>not</str> call <code>conn.commit()</code> on
      *               this connection.
      * @param t      the object to persist
      * @throws SQLException if there is a fatal database error
      */
     static void putCorrelations(Connection conn, BizDocType t)
         throws SQLException
     {
          // One variable holds the delete statement and then each insert statement, so the finally
          // block releases whichever statement it last held, including when an update throws
          // partway through.
          PreparedStatement stmt = null;
          try {
              String t_id = t.getId();
              SystemLog2.log(8, 0, 2086, t_id); 
              // Deleting every existing link row for the type first makes the call a full replace:
              // a type with no attribute ids ends with no rows. Since nothing is committed here,
              // the caller's transaction decides whether the delete and the inserts take effect
              // together.
              stmt = SQLStatements.prepareStatement(conn, "bdta.delete");
              stmt.clearParameters();
              SQLWrappers.setCharString(stmt, 1, t_id);
              int uc = stmt.executeUpdate();
              SystemLog2.log(9, 0, 2099, Integer.toString(uc));
              SQLStatements.releaseStatement(stmt);

              // A null enumeration skips these inserts entirely. Otherwise the statement is
              // prepared once and rebound for each id, writing one (type id, attribute id) row per
              // element.
              Enumeration attribs = t.getAttributeIds();
             if (attribs != null) {
                 SystemLog2.log(8, 0, 2035, t_id); 
                 stmt = SQLStatements.prepareStatement(conn, "bdta.insert");
                 while(attribs.hasMoreElements()) {
                     String a_id  = (String)attribs.nextElement();
                     SystemLog2.log(9, 0, 2021, a_id);
                     stmt.clearParameters();
                     SQLWrappers.setCharString(stmt, 1, t_id);
                     SQLWrappers.setCharString(stmt, 2, a_id);
                     stmt.executeUpdate();
                 }
                 SQLStatements.releaseStatement(stmt);
             }
             
             // System attribute ids are written by the same insert into the same table as ordinary
             // attribute ids, so the rows carry no marker telling the two apart.
             Enumeration<String> sysAttribs = t.getSystemAttributeIds();
             if (sysAttribs != null) {
                 SystemLog2.log(8, 0, 2035, t_id); 
                 stmt = SQLStatements.prepareStatement(conn, "bdta.insert");
                 while(sysAttribs.hasMoreElements()) {
                     String a_id  = sysAttribs.nextElement();
                     SystemLog2.log(9, 0, 2021, a_id);
                     stmt.clearParameters();
                     SQLWrappers.setCharString(stmt, 1, t_id);
                     SQLWrappers.setCharString(stmt, 2, a_id);
                     stmt.executeUpdate();
                 }
             }

         } finally {
             SQLStatements.releaseStatement(stmt);
         }
     }

  /**
   * <p>Given a Hashtable containing BizDocType objects, cause all of the
   * correlations in those objects to be set in the object.</p>
   *
   * @param cache   the Hashtable of objects to retrieve correlations for
   * @throws SQLException if there is a fatal database error
   */
     static void getAllCorrelations(Hashtable cache)
         throws SQLException
     {
          // A null cache returns at once, before any connection is taken.
          if (cache == null) {
              return;
          }

          Connection conn = null;
          PreparedStatement stmt = null;
          ResultSet set = null;
          try {
              conn = Datastore.getConnection();
              // A single prepared select is reused for every type in the cache, with only the type
              // id rebound on each pass.
              stmt = SQLStatements.prepareStatement(conn, "bdta.select");
              
              Enumeration keys = cache.keys();
              BizDocType t = null;
              while (keys.hasMoreElements()) {
                  String t_id = (String)keys.nextElement();
                  // Entries under these two reserved keys are passed over; every other value is
                  // cast to BizDocType below.
                  if (t_id.equals("$errors") || t_id.equals("$classErrs")) {
                      continue; // skip reserved keys
                  }
                 
                  t = (BizDocType)cache.get(t_id);
               
                  SystemLog2.log(8, 0, 2082, t_id);
                  stmt.clearParameters();
                  SQLWrappers.setCharString(stmt, 1, t_id);
                  set = stmt.executeQuery();
                  
                  int count = 0;
                  while (set.next()) {
                      count++;
                      String a_id = set.getString(1);
                      // An attribute id whose attribute cannot be loaded is logged together with
                      // the type id and skipped, so one dangling link row does not stop loading of
                      // the remaining attributes or types.
                      BizDocAttribute a = 
                          BizDocAttributeStore.get(a_id, true);
                      if (a == null) {
                          SystemLog2.logInfo(0, 2018, 
                                             new String[] {t_id, a_id});
                          continue;
                      }        
                      SystemLog2.log(9, 0, 2021, a_id);
                      t.setAttribute(a);                      
                  }
                  
                  // The type was changed in place by setAttribute, so this puts the same object
                  // back under the same key.
                  cache.put(t_id, t);
                  // Closing each result set before the next query keeps at most one open; the
                  // close in finally covers an exception thrown partway through a type.
                  SQLWrappers.close(set);
              }
          }
          catch (SQLException sqlex) {
              // handleSQLException returns the connection that finally then releases; the original
              // exception still reaches the caller.
              conn = Datastore.handleSQLException(conn, sqlex);
              throw sqlex;
          }
          finally {
              SQLWrappers.close(set);
              SQLStatements.releaseStatement(stmt);
              Datastore.releaseConnection(conn);
          }     
     }

     /**
      * Performs the same loading pass as the Hashtable overload, but for an IEHCache. Keys
      * returned by getKeys for which isKeyInCache reports false are skipped.
      */
     static void getAllCorrelations(IEHCache cache) throws SQLException {
    	 if (cache == null)
             return;

    	 Connection conn = null;
         PreparedStatement stmt = null;
         ResultSet set = null;
         try {
             conn = Datastore.getConnection();
             stmt = SQLStatements.prepareStatement(conn, "bdta.select");
             
             BizDocType t = null;
             for (Object key : cache.getKeys()) {
            	 if (!cache.isKeyInCache(key))
            		 continue;
            	 
            	 String t_id = (String) key;
            	 
                 if (t_id.equals("$errors") || t_id.equals("$classErrs")) {
                     continue; // skip reserved keys
                 }
                
                 t = (BizDocType)cache.get(t_id);
              
                 SystemLog2.log(8, 0, 2082, t_id);
                 stmt.clearParameters();
                 SQLWrappers.setCharString(stmt, 1, t_id);
                 set = stmt.executeQuery();
                 
                 int count = 0;
                 while (set.next()) {
                     count++;
                     String a_id = set.getString(1);
                     BizDocAttribute a = 
                         BizDocAttributeStore.get(a_id, true);
                     if (a == null) {
                         SystemLog2.logInfo(0, 2018, 
                                            new String[] {t_id, a_id});
                         continue;
                     }        
                     SystemLog2.log(9, 0, 2021, a_id);
                     t.setAttribute(a);                      
                 }
                 
                 // The write lock is held only around the put, and is released in finally even if
                 // put throws. The select and the setAttribute calls above run on the cached
                 // object without it.
                 try {
                	 cache.acquireWriteLockOnKey(t_id);
                	 cache.put(t_id, t);
                 } finally {
                	 cache.releaseWriteLockOnKey(t_id);
                 }
                 
                 SQLWrappers.close(set);
             }
         }
         catch (SQLException sqlex) {
             // As in the Hashtable overload, the connection returned by handleSQLException is the
             // one released in finally, and the SQLException is rethrown.
             conn = Datastore.handleSQLException(conn, sqlex);
             throw sqlex;
         }
         finally {
             SQLWrappers.close(set);
             SQLStatements.releaseStatement(stmt);
             Datastore.releaseConnection(conn);
         }
     }

     /**
      * <p>Given an attribute, find out which types it is being used by.</p>
      *
      * @param a_id   the id of the attribute to get the list for 
      * @throws SQLException if there is a fatal database error
      */
     static String[] listTypesForAttribute(String a_id)
         throws SQLException
     {
          // Collects the type ids returned by "bdta.sel_types" for the given attribute id, one per
          // row, in the order the rows arrive. An attribute that no type uses gives an empty list.
          Connection         conn  = null;
          PreparedStatement  stmt  = null;
          ResultSet          set   = null;
          List               l     = null;

          try {
              conn = Datastore.getConnection();

              SystemLog2.log(8, 0, 2178, a_id);

              stmt = SQLStatements.prepareStatement(conn, "bdta.sel_types");
              stmt.clearParameters();

              SQLWrappers.setCharString(stmt, 1, a_id);
              set = stmt.executeQuery();
              l = new List();
              while (set.next()) {
                  l.addElement(set.getString(1));
                  SystemLog2.log(9, 0, 2021, a_id);
              }
          }
          catch (SQLException sqlex) {
              conn = Datastore.handleSQLException(conn, sqlex);
              throw sqlex;
          }
          finally {
              SQLWrappers.close(set);
              SQLStatements.releaseStatement(stmt);
              Datastore.releaseConnection(conn);
          }

          return (l == null) ? null : l.getStrings();
     }
}
