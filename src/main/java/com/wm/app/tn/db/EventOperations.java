/*
 * Writes, queries, deletes and counts rows of the ActivityLog table. log(entry) drops entries
 * whose type exceeds the database log level, borrows a pooled connection and hands off to
 * log(conn, entry). That overload also honours the shared static dbLogging switch, picks the
 * insert statement from the Config archive and retransaction flags, and binds thirteen parameters.
 * The connection-less overload swallows SQL errors and returns 0. The connection overload logs the
 * entry's details and rethrows.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.repo.RepositoryException;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Handles all of the necessary logic for table ActivityLog.
 *
 */

public class EventOperations {
	/**
	 * The JVM-wide switch is checked only in log(Connection, ...), so log(entry) still borrows a
	 * connection while it is off.
	 */
	public static boolean dbLogging = true ;
	
	public static void setDbLogging(boolean state) {
	    dbLogging = state;    
	}

	/**
	 * Returns null both when there is no current user and when the lookup throws.
	 */
	public static String getB2BUser() {
		try	{
			User u = InvokeState.getCurrentUser();

			return (u == null) ? null : u.getName();
		} catch (Exception e) {
			// if we can't obtain a valid user, we'll just do without one
		}
		return null;
	}

	public static String getPartner(Connection conn) {
        String p_id = null; 
		return p_id;
	}


	public static int log(ActivityLogEntry e) {
		// Filtering happens before a connection is taken; with log level 5, an entry of type 6
		// returns 0 at once.
		if (SystemLog2.getDBLogLevel() < e.getEntryType()) {
			return 0;
		}
		
		Connection conn = null;
		try	{
			conn = Datastore.getConnection();
			return log(conn, e);
		} catch (SQLException s)	{
			SystemLog2.logWarning(0, 2005);

			SystemLog2.logWarning(s);

			SystemLog2.log(6, 0, 2109);

			// The returned connection is kept so that the finally block releases whatever
			// handleSQLException hands back.
			conn = Datastore.handleSQLException(conn, s);

			// A failure returns 0, the same as a filtered entry, so callers cannot tell the two
			// apart.
			return 0;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}


	/**
	 * Writes the given entry to the ActivityLog table using the
	 * connection passed in.
	 *
	 * @param conn the modifyable DB connection
	 * @param e the entry to log
	 */

	public static int log(Connection conn, ActivityLogEntry e) throws SQLException {
		// The check is repeated because callers that supply their own connection bypass the other
		// overload.
		if (SystemLog2.getDBLogLevel() < e.getEntryType()) {
			return 0;
		}
		if (!dbLogging) {
            return 0 ; 
        }
		PreparedStatement stmt = null;
		try	{
		    
		    String brief = e.getBriefMessage();		

			SystemLog2.log(8, brief);

			String p_id = e.getRelatedPartnerId();
			
			if (Config.isMWSArchiveQuery() && Config.isRetransaction()) {
				// The session's related document id fills in only a missing id; an id the entry
				// already has is kept.
				if (e.getRelatedDocId() == null && Config.getRelatedDocIdFromSession() !=null) {
					e.setRelatedDocId(Config.getRelatedDocIdFromSession());
				}
			}

			// This reduces to "not an archive query, or a retransaction"; an archive query without
			// retransaction takes event.archiveinsert.
			if (!Config.isMWSArchiveQuery() || (Config.isMWSArchiveQuery() && Config.isRetransaction())) {
				stmt = SQLStatements.prepareStatement(conn, "event.insert");
			} else {
				stmt = SQLStatements.prepareStatement(conn, "event.archiveinsert");
			}
			
			stmt.clearParameters();

			SQLWrappers.setTimestamp(stmt, 1, e.getEntryTimestamp());	// entry timestamp
			stmt.setInt(2, e.getEntryType());							// entry type
			// The last argument names the ActivityLog column each value is bound to.
			SQLWrappers.setChoppedString(stmt, 3, e.getEntryClass(),		// entry class
				"ActivityLog.EntryClass");
			SQLWrappers.setChoppedString(stmt, 4, brief,					// brief message
				"ActivityLog.BriefMessage");
			SQLWrappers.setChoppedString(stmt, 5, e.getFullMessage(),		// full message
				"ActivityLog.FullMessage");
			SQLWrappers.setCharString(stmt, 6, e.getRelatedDocId());		// related doc id
			SQLWrappers.setCharString(stmt, 7, p_id);						// related partner id
			String uid = e.getRelatedInstanceId();
			SQLWrappers.setChoppedString(stmt, 8, uid,						// related instance id
				"ActivityLog.RelatedInstanceID");
			SQLWrappers.setChoppedString(stmt, 9, e.getRelatedStepId(),	// related step id
				"ActivityLog.RelatedStepID");
			String user = e.getB2BUser();								// user
			// Falls back to the invoking user, which may itself be null.
			if (user == null)
				user = EventOperations.getB2BUser();
			SQLWrappers.setChoppedString(stmt, 10, user,
				"ActivityLog.B2BUser");
			SQLWrappers.setCharString(stmt, 11, Counter.next());		// uniquifier
			SQLWrappers.setCharString(stmt, 12, e.getRelatedDocTypeID());
			SQLWrappers.setCharString(stmt, 13, e.getRelatedRuleID());
		
			// Returns the number of rows inserted.
			return stmt.executeUpdate();
		} catch (SQLException s) {
			// Details are logged for diagnosis, then the exception is rethrown; the statement is
			// still released in finally.
			String user = EventOperations.getB2BUser();
			if (user != null)
				SystemLog2.log(6, 0, 2032, user);
			SystemLog2.log(6, 0, 2098, e.getBriefMessage()); 			// brief message
			SystemLog2.log(6, 0, 2075, e.getFullMessage()); 			// Full message
			SystemLog2.log(6, 0, 2118, e.getRelatedDocId()); 			// related doc id
			SystemLog2.log(6, 0, 2084, e.getRelatedPartnerId());		// related partner id
			throw s;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	public static IData query(EventQuery query, int pageSize, int maxR, int qryT, int threshold, String queryId) throws 
		SQLException, IOException, RepositoryException, ServiceException {
		// The SQL text is built only for logging; RunQuery receives the query object itself.
		String sql = query.toSql();

		SystemLog2.log(8, 0, 2115);
		SystemLog2.log(9, 0, 2097, sql);

		IData data = QueryResult.RunQuery(query, query.getVisibleColumns(),
			pageSize, maxR, qryT, threshold, queryId);

		return data;
	}

	/**
	 * Returns the number of rows deleted; SQL errors go through handleSQLException and are
	 * rethrown.
	 */
	public static int delete(EventQuery query)  throws SQLException {
		Connection conn = null;
		Statement stmt = null;

		try	{
			conn = Datastore.getConnection();
			stmt = conn.createStatement();
			String sql = query.toDeletingSql();

			SystemLog2.log(6, 0, 2108);
			SystemLog2.log(9, 0, 2097, sql);

			return stmt.executeUpdate(sql);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Returns true when at least one ActivityLog row has the given document type id; a zero count
	 * or an empty result gives false.
	 */
	static boolean eventsExist(String id) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists = false;
		String sql = "Select Count(*) From ActivityLog "
			+ "Where RelatedDocTypeID = ?";

		try	{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, id);
			rs = stmt.executeQuery();
			if (rs != null && rs.next()) {
				int count = rs.getInt(1);
				if (count > 0) 
					exists = true; 
			}
			
			return exists;

		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLWrappers.close(rs);
			SQLWrappers.close(stmt);

			Datastore.releaseConnection(conn);
		}
	}

}
