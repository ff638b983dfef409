/*
 * Operations that act on many biz documents at once: deleting matching documents with their
 * dependent rows, polling document ids, running document queries, reading relationships and
 * groups, recording unique keys, listing user statuses and updating timestamps in batches. The
 * public deleteDocuments opens one transaction and calls private overloads. Those overloads build
 * a WHERE clause from the non-null criteria and keep the values in a map keyed by column name.
 * getBindedPreparedStatement then uses the shared pattern and operator list, through
 * getMapIdentifierIndexValue, to bind each placeholder by the column written before it. Most other
 * methods take a pooled connection from Datastore, run a named statement from SQLStatements, pass
 * SQL errors to Datastore.handleSQLException, rethrow them and release everything in finally.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.repo.RepositoryException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.List;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * These operations involve multiple BizDocs at once.
 */

class BDMultiDocOperations {
    
    //operators, tried in this order when splitting a matched condition
    private static String[] operators = {"=", "!=", "<>", ">", "<", 
                                         ">=", "<=", "!<", "!>"};
    /**
     * Same operators joined as a regex alternation for pattern, which matches an identifier,
     * optional spaces, an operator, optional spaces and a ? placeholder; backtracking lets >= and
     * <= match even though > and < come first, and an IN subselect is never matched because IN is
     * not in the list.
     */
    private static String operatorsString = "=|!=|<>|>|<|>=|<=|!<|!>";
    
    
    //This is how you represent an identifier in SQL parameterized query. 
    //[a-zA-Z]\\w*	- identifier (says a letter should be followed by word character e.g [a-zA-Z0-9_] and occurs 0 or more times)
    //\\s*	  - there can be spaces between an identifier and operator 
    //(?)	- Any question mark represents a literal placeholder.
    
    private static Pattern pattern = 
        Pattern.compile("(\\s*[a-zA-Z]\\w*\\s*(" + operatorsString + ")\\s*\\?)");

    /**
    * Deletes all documents that match the given search criteria.
    */
 
    public static int deleteDocuments(String docId,
                                      String sysStatus,
                                      String userStatus,
                                      String docTypeId,
                                      boolean delRelated)
        throws SQLException
    {
        // Runs the whole delete in one transaction on a single connection, so dependent rows and
        // BizDoc rows are removed together or not at all; count is -1 when every criterion is
        // null.
        Connection conn = null;
        int count = 0;
        boolean success = false;

        try {
            conn = Datastore.getConnection();
            // Auto-commit is turned off so each DELETE issued by the overloads stays uncommitted
            // until the commit below.
            conn.setAutoCommit(false);

            count = deleteDocuments(conn, docId, sysStatus, userStatus, docTypeId, delRelated);

            conn.commit();
            success = true;
        }
        catch (SQLException sqlex) {
            // Rolls back before the connection is handed to handleSQLException, whose returned
            // connection replaces conn for the cleanup in finally.
            if (conn != null)
                conn.rollback();
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;            // must rethrow exception for notification
        }
        finally {
            if (conn != null) {
                // success is still false when something other than SQLException was thrown, so
                // this rollback covers that path too; auto-commit is restored before the pooled
                // connection goes back.
                if (!success)
                    conn.rollback();

                conn.setAutoCommit(true);
                Datastore.releaseConnection(conn);
            }
        }

        return count;
    }
    
    /**
     * Get the preparedstatement object binded with literal values
     * @param sqlStr - parameterized SQL string
     * @param mapIdentifierLiteralValue - key is the identifier (e.g. DocID),
     *        value is the literal to bind to it
     * @return PreparedStatement - The prepared statement with its
     *  	placeholders bound.
     * @throws SQLException
     */
	 private static PreparedStatement getBindedPreparedStatement(
            Connection conn, String sqlStr,
            Map<String, Object> mapIdentifierLiteralValue)
            throws SQLException {
	        PreparedStatement stmt;
	        // The statement text is fixed by the caller and only the values travel through
	        // placeholders, bound below by position.
	        stmt = conn.prepareStatement(sqlStr);
	        // Pairs each ? with the column compared to it, e.g. ' WHERE DocID = ? AND UserStatus =
	        // ?' gives {1=DocID, 2=UserStatus}.
	        Map<Integer, String> mapIndexIdentifier =
	                getMapIdentifierIndexValue(sqlStr,
	                		mapIdentifierLiteralValue.keySet());
	        // bind the identifier with value
	        for (Integer mapIndex : mapIndexIdentifier.keySet()) {
	            // Every value is bound with setString, so the map's values must be Strings or the
	            // cast fails; the map holds one value per column name, so a column appearing at
	            // several placeholders gets the same value at each.
	            stmt.setString(mapIndex, 
	            		(String) mapIdentifierLiteralValue.get(mapIndexIdentifier.get(mapIndex)));
	        }
	        return stmt;
	    }

    
    //Logic is as follows:
    // For each of the fields specified, collect those into map
    // key is field name and value is field value.
    // if related_docs is true then first delete the documents related to the matching documents.
    // If it is false then directly delete the matching documents.
    private static int deleteDocuments(Connection conn, String doc_id, String rt_status, String user_status,
                                       String doctype_id, boolean related_docs) throws SQLException
    {
        // Without related documents the single-level delete does all the work.
        if (!related_docs)
            return deleteDocuments(conn, doc_id, rt_status, user_status, doctype_id);

        int count = 0;
        PreparedStatement stmt = null;
        String sqlStr = null;
        String whereClause = null;
        ResultSet rs = null;
        // Column name to value; getBindedPreparedStatement finds each placeholder's value here by
        // the column name that precedes it in the SQL.
        Map<String, Object> mapIdentifierLiteralValue = new HashMap<String, Object>();
        try {
            // Conditions are ANDed in a fixed order, DocID, RoutingStatus, UserStatus, DocTypeID;
            // e.g. only user_status and doctype_id set gives ' WHERE UserStatus = ? AND DocTypeID
            // = ?'.
            if (doc_id != null)
            {
            	mapIdentifierLiteralValue.put("DocID", doc_id);
                whereClause = " WHERE DocID = ?";
            }
            if (rt_status != null)
                {
            	mapIdentifierLiteralValue.put("RoutingStatus", rt_status);
                whereClause = (whereClause == null) ?
                              " WHERE RoutingStatus = ?" : whereClause + " AND RoutingStatus = ?";
                }
            if (user_status != null)
            {
            	mapIdentifierLiteralValue.put("UserStatus", user_status);
                whereClause = (whereClause == null) ?
                              " WHERE UserStatus = ?" : whereClause + " AND UserStatus = ?";
            }
            if (doctype_id != null)
            {
            	mapIdentifierLiteralValue.put("DocTypeID", doctype_id);
                whereClause = (whereClause == null) ?
                              " WHERE DocTypeID = ?" : whereClause + " AND DocTypeID = ?";
            }
            if (whereClause == null)
                return -1; // no search criteria, don't delete anything

            String subsql = "(SELECT DocID FROM BizDoc " + whereClause + ")";
            // Lists the RelatedDocID of every relationship whose DocID is one of the matching
            // documents; the map still binds correctly because the placeholders sit inside the
            // subselect.
            sqlStr = "SELECT RelatedDocID from BizDocRelationship " +
                                "WHERE DocID IN " + subsql;
            stmt = getBindedPreparedStatement(conn, sqlStr, mapIdentifierLiteralValue);
            rs = stmt.executeQuery();
        // With no related rows this is just the plain delete; otherwise each related document is
        // deleted by its id alone, through the overload that does not look further, so only one
        // level of relationships is followed.
        if (rs == null ||!rs.next()) {
                return deleteDocuments(conn, doc_id, rt_status, user_status, doctype_id); // no related docs
        } else {
            do {
                // delete each related doc
                count += deleteDocuments(conn, rs.getString(1), null, null, null);
            } while (rs.next());

            // now delete the doc itself
            count += deleteDocuments(conn, doc_id, rt_status, user_status, doctype_id);
        }
        }

    finally {
        // Result set and statement are closed here on every exit, including the early returns
        // above.
        if (rs != null)
            rs.close();
        if (stmt != null)
            stmt.close();
    }

        // count sums the BizDoc rows removed for each related id and for the matching documents; a
        // related id that is also a match is removed in the first pass, so the final delete does
        // not count it again.
        return count;
    }
    
    private static int deleteDocuments(Connection conn,
                                       String doc_id,
                                       String rt_status,
                                       String user_status,
                                       String doctype_id) throws SQLException {
        
        // Returns only the number of BizDoc rows removed, or -1 when no criterion is given; rows
        // removed from the other tables are not counted.
        int count = 0;
        PreparedStatement stmt = null;
        String sqlStr = null;
        Map<String, Object> mapIdentifierLiteralValue = new HashMap<String, Object>();
        try {
            // Same WHERE construction as the related-docs overload; the column names used here
            // must equal the map keys so that getMapIdentifierIndexValue can bind them.
            String whereClause = null;
            if (doc_id != null) {
                mapIdentifierLiteralValue.put("DocID", doc_id);
                whereClause = " WHERE DocID = ?";
            }
            if (rt_status != null) {
                mapIdentifierLiteralValue.put("RoutingStatus", rt_status);
                whereClause = (whereClause == null) ? " WHERE RoutingStatus = ?"
                        : whereClause + " AND RoutingStatus = ?";
            }
            if (user_status != null) {
                mapIdentifierLiteralValue.put("UserStatus", user_status);
                whereClause = (whereClause == null) ? " WHERE UserStatus = ?"
                        : whereClause + " AND UserStatus = ?";
            }
            if (doctype_id != null) {
                mapIdentifierLiteralValue.put("DocTypeID", doctype_id);
                whereClause = (whereClause == null) ? " WHERE DocTypeID = ?"
                        : whereClause + " AND DocTypeID = ?";
            }
            if (whereClause == null)
                return -1;    // no search criteria, don't delete anything

            // There is a subselect below that occurs repeatedly.

            String subsql = "(SELECT DocID FROM BizDoc " + whereClause + ")";
            // Every dependent table is cleared through the subselect on BizDoc, so these
            // statements must run while the matching BizDoc rows still exist; deleting BizDoc
            // first would leave the subselect empty and the dependent rows behind.
            sqlStr = " DELETE FROM ActivityLog" +
                                " WHERE RelatedDocID IN " + subsql;
            stmt = getBindedPreparedStatement(conn, sqlStr, mapIdentifierLiteralValue);
            stmt.executeUpdate();
            // Each statement is closed before the variable is reused; only the last one is left
            // for finally.
            SQLWrappers.close(stmt);

            sqlStr = " DELETE FROM DeliveryJob" +
                                " WHERE DocID IN " + subsql;
            stmt = getBindedPreparedStatement(conn, sqlStr, mapIdentifierLiteralValue);
            stmt.executeUpdate();
            SQLWrappers.close(stmt);

            sqlStr = " DELETE FROM BizDocRelationship" +
                                " WHERE DocID IN " + subsql;
            stmt = getBindedPreparedStatement(conn, sqlStr, mapIdentifierLiteralValue);
            stmt.executeUpdate();
            SQLWrappers.close(stmt);

            // Relationships are removed in both directions, where the document is the DocID and
            // where it is the RelatedDocID.
            sqlStr = " DELETE FROM BizDocRelationship" +
                                " WHERE RelatedDocID IN " + subsql;
            stmt = getBindedPreparedStatement(conn, sqlStr, mapIdentifierLiteralValue);
            stmt.executeUpdate();
            SQLWrappers.close(stmt);

            sqlStr = " DELETE FROM BizDocContent" +
                                " WHERE DocID IN " + subsql;
            stmt = getBindedPreparedStatement(conn, sqlStr, mapIdentifierLiteralValue);
            stmt.executeUpdate();
            SQLWrappers.close(stmt);

            sqlStr = " DELETE FROM BizDocAttribute" +
                                " WHERE DocID IN " + subsql;
            stmt = getBindedPreparedStatement(conn, sqlStr, mapIdentifierLiteralValue);
            stmt.executeUpdate();
            SQLWrappers.close(stmt);

            sqlStr = " DELETE FROM BizDocArrayAttribute" +
                                " WHERE DocID IN " + subsql;
            stmt = getBindedPreparedStatement(conn, sqlStr, mapIdentifierLiteralValue);
            stmt.executeUpdate();
            SQLWrappers.close(stmt);

            sqlStr = " DELETE FROM EDITracking" +
                                " WHERE DocID IN " + subsql;
            stmt = getBindedPreparedStatement(conn, sqlStr, mapIdentifierLiteralValue);
            stmt.executeUpdate();
            SQLWrappers.close(stmt);
            
            // BizDoc goes last, with the plain WHERE clause rather than the subselect, and its
            // update count becomes the method's result.
            sqlStr = " DELETE FROM BizDoc " + whereClause;
            stmt = getBindedPreparedStatement(conn, sqlStr, mapIdentifierLiteralValue);
            
            count = stmt.executeUpdate();
        }
        finally {
            SQLWrappers.close(stmt);
        }

        return count;
    }

	
    // Return a map from placeholder index to the identifier compared with it
	private static Map<Integer, String> getMapIdentifierIndexValue(
			String sql, Set<String> setIdentifiers) {
		// Scans the SQL left to right, so the map index follows the order of the placeholders in
		// the text, which is the order JDBC numbers them from 1.
		Matcher matcher = pattern.matcher(sql);
	    Map<Integer, String> mapIndexIdentifier = new HashMap<Integer, String>();
	    
	    for( int index=1; matcher.find(); ) {
	        // Spaces are stripped and the match is split on each operator in turn until the left
	        // part is a known column; e.g. ' RoutingStatus != ?' becomes 'RoutingStatus!=?', where
	        // '=' gives 'RoutingStatus!' and fails, then '!=' gives 'RoutingStatus'.
	        String t = matcher.group().replaceAll(" ", "");
	        for(String operator:operators) {
	        	String[] temp = t.split(operator);	        	
	            if(setIdentifiers.contains(temp[0])){
	                mapIndexIdentifier.put(index++, temp[0]);
	                break;
	            } 
	        }
	    }
		return mapIndexIdentifier;
	}
    
    /**
    * Gets the ids of all documents that are polling docs for the given
    * receiver.
    */

    public static String[] poll(String rec_id) throws SQLException {
        // Ids come from the first column of the named statement bd.poll, with the receiver id as
        // its one parameter, in the order the result set returns them.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        String[] s = null;

        try {
           SystemLog2.log(8, 0, 2126, rec_id);

          conn = Datastore.getConnection();
          stmt = SQLStatements.prepareStatement(conn, "bd.poll");
          SQLWrappers.setCharString(stmt, 1, rec_id);
          set = stmt.executeQuery();

          List l = new List(); 
          while (set.next()) 
              l.addElement(set.getString(1));               

          s = l.getStrings();
        }
        catch (SQLException sqlex) {
            // handleSQLException receives the connection first; its return value replaces conn for
            // the release in finally, and the original exception is rethrown.
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;            // must rethrow exception for notification
        }
        finally {
           SQLWrappers.close(set);
           SQLStatements.releaseStatement(stmt);
           Datastore.releaseConnection(conn);
        }

        return s;
    }

    /**
    * Gets the ids of all documents that are polling docs for the given
    * user.
    */

    public static String[] pollForUser(String username)
        throws SQLException
    {
        // Same flow as poll, but the named statement bd.poll.byUserName is bound to a user name.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        String[] s = null;

        try {
            SystemLog2.log(8, 0, 2126, username);

            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "bd.poll.byUserName");
            SQLWrappers.setCharString(stmt, 1, username);
            set = stmt.executeQuery();

            List l = new List();
            while (set.next())
                l.addElement(set.getString(1));

            s = l.getStrings();
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;            // must rethrow exception for notification
        }
        finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }

        return s;
    }

    /**
    * <b>query</b> runs the given document query and returns
    * the result as IData.
    */

    public static IData query(SimpleDocQuery query, boolean agg,
                     int pageSize, int maxR, int qryT, int threshold, String queryId)
        throws SQLException, IOException, RepositoryException, ServiceException {
        // The same agg value drives both toSql and getVisibleColumns, so the column names handed
        // to RunQuery follow the same choice as the SQL.
        String sql = query.toSql(agg);
        
        SystemLog2.log(8, 0, 2063);
        SystemLog2.log(9, 0, 2097, query.toString());
        SystemLog2.log(9, 0, 2097, sql);
        
        String[] col_names = new List(query.getVisibleColumns(agg)).getStrings();
        // pageSize, maxR, qryT, threshold and queryId are passed unchanged to
        // QueryResult.RunQuery, whose IData is returned as is.
        IData data = QueryResult.RunQuery(sql, col_names, pageSize, maxR, qryT, threshold, queryId);
        return data;
    }

    /* Get the docs that are related to the doc specified by the docId.
     * Each relationship is keyed by its name with the value {from, to}.
     */

    public static IData getRelatedDocs(String docId, String groupId) throws SQLException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        IData rel_tbl = null;
        IDataCursor rel_cur = null;

        try {
            conn = Datastore.getConnection();

            // The result holds one entry per relationship row, keyed by relationship name with a
            // two-element {from, to} array, plus an optional $group entry.
            rel_tbl = IDataFactory.create(3);
            rel_cur = rel_tbl.getCursor();
            SystemLog2.log(8, 0, 2176, docId);
            // Config.isMWSArchiveQuery selects the archive variant of the statement; in both cases
            // docId fills both placeholders.
            if(!Config.isMWSArchiveQuery()) {
            	stmt = SQLStatements.prepareStatement(conn, "bd.relate.select");            
            }  else {
            	stmt = SQLStatements.prepareStatement(conn, "bd.archive.relate.select");
            }  
            SQLWrappers.setCharString(stmt, 1, docId);
            SQLWrappers.setCharString(stmt, 2, docId);
            set = stmt.executeQuery();

            while (set.next()) {
                String from = set.getString(1);
                String to = set.getString(2);
                String rel = set.getString(3);
                String[] args = {from, to, rel};
                SystemLog2.log(9, 0, 2025, args);
                rel_cur.insertAfter(rel, new String[] {from, to});
            }

            // if a group id is given, also collect the docs in that group
            if (groupId != null) 
            {
                // The first result set and statement are released before the variables are reused
                // for the group query, so only the second pair is left for finally.
                SQLWrappers.close(set);
                SQLStatements.releaseStatement(stmt);

                if(!Config.isMWSArchiveQuery()) {
                	stmt = SQLStatements.prepareStatement(conn, "bd.relate.grselect");            
                }  else {
                	stmt = SQLStatements.prepareStatement(conn, "bd.relate.archive.grselect");
                }           
            	
                SQLWrappers.setChoppedString(stmt, 1, groupId, "BizDoc.GroupID");

                set = stmt.executeQuery();

                // $group is added only when the group query returns a row, holding the first
                // column of each row; a group with no rows leaves the entry out.
                if (set.next()) {
                    List l = new List();
                    do {
                        l.addElement(set.getString(1));
                    } while (set.next());
                    rel_cur.insertAfter("$group", l.getStrings());
                }
            }
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;            // must rethrow exception for notification
        }
        finally {
            // Only the cursor is destroyed; the IData it wrote to is still returned.
            if (rel_cur != null)
                rel_cur.destroy();

            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }

        return rel_tbl;
    }

    /**
    * Inserts the unique key of the document.
    * Returns 1 if the key was not unique, -1 otherwise.
    */

    public static int checkUnique(int which,
                           String internal_id, String nat_id, String snd_id, String oth_id)
        throws SQLException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        // Stays -1 unless the insert below throws.
        int count = -1;

        try {
            SystemLog2.log(8, 0, 2060,
                           new String[] {nat_id, snd_id});

            conn = Datastore.getConnection();
            /* Build unique key */
            StringBuffer ukey = new StringBuffer();
            // which selects the fields concatenated without a separator: 0 uses nat_id, 1
            // snd_id+nat_id, 2 and 3 snd_id+oth_id+nat_id, anything else an empty key; e.g. which
            // 1 with snd_id 'S1' and nat_id 'N9' gives 'S1N9', and a null id is appended as the
            // text 'null' by StringBuffer.
            switch (which) {
                case 0:
                        ukey.append(nat_id);
                        break;
                case 1:
                        ukey.append(snd_id);
                        ukey.append(nat_id);
                        break;
                case 2:
                case 3:
                        ukey.append(snd_id);
                        ukey.append(oth_id);
                        ukey.append(nat_id);
                        break;
                default:
                        break;
            }  
            stmt = SQLStatements.prepareStatement(conn, "bdunique.insert");

            SQLWrappers.setCharString(stmt, 1, internal_id);
            SQLWrappers.setChoppedString(stmt, 2, ukey.toString(), "BizDocUniqueKeys.UniqueKey");     
            // Any SQLException from the insert, not only a duplicate key, is passed to
            // handleSQLException and turned into a return of 1 rather than rethrown.
            try {
               stmt.executeUpdate();
            }
            catch (SQLException e) {
               Datastore.handleSQLException(conn, e);
               count = 1;
            }
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;            // must rethrow exception for notification
        }
        finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }

        return count;

    }

    /**
    * Returns the list of user status that are available in BizDoc
    */

    public static String[] userstatus() throws SQLException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        String[] s = null;

        try {
            SystemLog2.log(8, "Getting user status from all bizdocs");
            //use the known user status list if there is one, else read the statuses from the db
            HashSet<String> userSet = BDSingleDocOperations.getUserStatusList();
            // A non-empty set from BDSingleDocOperations.getUserStatusList is returned without
            // touching the database, in whatever order the HashSet iterates.
            if (userSet != null && userSet.size() != 0) {
                int size = userSet.size();
                Iterator itr = userSet.iterator();
                s = new String[size];
                int i = 0;
                while (itr.hasNext()) {
                    s[i] = (String)itr.next();
                    i++;
                }
            } else {
                // Otherwise the statuses are read from the first column of the named statement
                // bd.unique.userstatus.
                conn = Datastore.getConnection();
                stmt = SQLStatements.prepareStatement(conn, "bd.unique.userstatus");
                set = stmt.executeQuery();
                List l = new List();
                while (set.next()) {
                    l.addElement(set.getString(1));
                }

                s = l.getStrings();
            }
        }
        catch (SQLException sqlex) {
            // conn is still null when the failure came before a connection was obtained, so
            // handleSQLException is only called with a connection.
            if (conn != null) {
                conn = Datastore.handleSQLException(conn, sqlex);
            }
            throw sqlex;
        }
        finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }

        return s;
    }

    /* Update created and last modified time of the given biz docs.
     * Returns the ids of the docs that were updated.
    */

    public static ArrayList updateTimestamp(String[] docId, Timestamp[] new_crt, Timestamp[] new_last, String query) throws SQLException 
    {
        PreparedStatement stmt = null;
        Connection conn = null;
        
        try {
            conn = Datastore.getConnection();

            int update = 1;
            ArrayList list = new ArrayList();               
            // Each index i updates one document: placeholder 1 gets new_crt[i], 2 gets new_last[i]
            // and 3 gets docId[i]; the loop runs over new_crt, so new_last and docId must be at
            // least as long.
            for(int i = 0; i < new_crt.length; i++ ) {
                // query goes to SQLStatements.prepareStatement the same way as the statement names
                // elsewhere here, and the statement is prepared and released once per element.
                stmt = SQLStatements.prepareStatement(conn, query);
                stmt.clearParameters();
                stmt.setTimestamp(1, new_crt[i]);
                stmt.setTimestamp(2, new_last[i]);
                stmt.setString(3, docId[i]);
                update = stmt.executeUpdate();              
                // An id is kept only when exactly one row changed, so an id matching no row or
                // several rows is left out of the result.
                if(update == 1)
                    list.add(docId[i]);
                //in case of exception , resource release will be called from finally
                SQLStatements.releaseStatement(stmt); 
            }
            return list;
        }
        
       catch (SQLException sqlex) {
             conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt); 
            Datastore.releaseConnection(conn);
        }
        
    }

    /* Run given query and return the ids, created and last modified
     * times of the matching biz docs.
    */

    public static ArrayList executeQuery(String query, Timestamp min_ts, Timestamp max_ts) throws SQLException
    {
        
        String[] docIDs = null;
        String[] crt_timestamps = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        ArrayList result = new ArrayList();
        
        try {
            
            SystemLog2.log(8, "Getting documents which are created or migrated before ");
            conn = Datastore.getConnection();
            
            // query goes to SQLStatements.prepareStatement the same way as in updateTimestamp;
            // placeholder 1 gets min_ts and 2 gets max_ts.
            stmt = SQLStatements.prepareStatement(conn, query);
            SQLWrappers.setTimestamp(stmt, 1, min_ts);
            SQLWrappers.setTimestamp(stmt, 2, max_ts);
            set = stmt.executeQuery();

            List l = new List();
            List l1 = new List();
            List l2 = new List();
            // Columns 2 and 3 are read with getObject().toString(), so they come back as the text
            // form of the driver's object, and a null in either column throws
            // NullPointerException.
            while (set.next()) {
                l.addElement(set.getString(1));
                l1.addElement(set.getObject(2).toString());
                l2.addElement(set.getObject(3).toString());
            }

            docIDs = l.getStrings();
            crt_timestamps = l1.getStrings();
            String[] last_mod_timestamps = l2.getStrings();
            // The list always holds three parallel arrays in this order: ids, created times and
            // last modified times, where entry i of each comes from the same row.
            result.add(docIDs);
            result.add(crt_timestamps);
            result.add(last_mod_timestamps);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;        // must rethrow exception for notification
        }
        finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
            SQLWrappers.close(set);
        }
        
        return result;
    }

    
    /* Update one timestamp of each given biz doc.
     * Returns the ids of the docs that were updated.
    */

    public static ArrayList updateTimestamp(String[] ids, Timestamp[] times, String query) throws SQLException 
    {
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            conn = Datastore.getConnection();

            int update = 1;
            ArrayList list = new ArrayList();               
            // Same per-element flow as the other updateTimestamp, with times[i] at placeholder 1
            // and ids[i] at 2; the loop runs over times, so ids must be at least as long.
            for(int i = 0; i < times.length; i++ ) {  
                stmt = SQLStatements.prepareStatement(conn, query);
                stmt.clearParameters();
                stmt.setTimestamp(1, times[i]);
                stmt.setString( 2, ids[i]);
                update = stmt.executeUpdate();              
                // Unlike the other overload, an id is kept when any number of rows above zero
                // changed.
                if(update > 0)
                    list.add(ids[i]);
                //in case of exception , resource release will be called from finally
                SQLStatements.releaseStatement(stmt); 
            }
            return list;
        }
        
       catch (SQLException sqlex) {
             conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt); 
            Datastore.releaseConnection(conn);
        }
        
    }

}
