/*
 * Implements a mutual-exclusion lock as a database row: acquiring inserts a row keyed by lockId
 * with an expiry timestamp and succeeds only when that insert does, and releasing deletes by
 * lockId. aquire retries until the insert succeeds, pausing between tries and running the
 * expired-row cleanup statement before each retry. Each database call takes its own connection
 * from Datastore and returns it in a finally block, so no connection stays open between aquire and
 * release.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Coordinates access to a shared resource among disparate servers and
 * processes that share the same Datastore.
 */
public class DBLock {

    private String lockId;
    /**
     * Milliseconds; added to the current time to form the row's expiry, and divided by 100 for the
     * retry pause.
     */
    private long expired;
    private String lockName;

    public DBLock(String lockId, long expired, String lockName) {
        this.lockId = lockId;
        this.expired = expired;
        this.lockName = lockName;
    }

    /**
     * Blocks with no timeout. For example, expired 30000 pauses 300 ms per retry, a value below
     * 100 gives a zero pause, and a negative value makes Thread.sleep throw
     * IllegalArgumentException. Any SQLException from getLock or the cleanup ends the loop.
     */
    public void aquire() throws SQLException {
        if (lockId == null) {
            throw new SQLException("lockId == null");
        }

        while (!getLock()) {
            try {
                Thread.sleep(expired / 100);
            } catch (InterruptedException e) {
                // ignore
            }
            releaseExpiredLock();
        }
    }

    /**
     * Meant to follow a successful aquire; it binds only lockId.
     */
    public void release() throws SQLException {

	Connection conn = null;
	PreparedStatement stmt = null;
	try {
		conn = Datastore.getConnection();
		stmt = SQLStatements.prepareStatement(conn, "dblock.delete");
		stmt.clearParameters();
		SQLWrappers.setCharString(stmt, 1, lockId);
		stmt.executeUpdate();
	} catch(SQLException sqlex) {
		SystemLog2.log(1, sqlex);
		// The connection returned by handleSQLException replaces conn, so the finally block
		// releases that one.
		conn = Datastore.handleSQLException(conn, sqlex);
		throw sqlex;
	} finally {
		if( stmt != null ) SQLStatements.releaseStatement(stmt);
		if( conn != null ) Datastore.releaseConnection(conn);
	}

    }

    private boolean getLock() throws SQLException {

	Connection conn = null;
	PreparedStatement stmt = null;
	try {
		conn = Datastore.getConnection();

		stmt = SQLStatements.prepareStatement(conn, "dblock.insert");
		stmt.clearParameters();

		SQLWrappers.setCharString(stmt,1, lockId);

		// Expiry is now plus expired, e.g. 30000 gives a row that expires 30 seconds after this
		// insert.
		Timestamp time = new Timestamp(System.currentTimeMillis() + expired);
		stmt.setTimestamp(2, time);

		SQLWrappers.setString(stmt, 3, lockName);

		try {
			int rowCount = stmt.executeUpdate();
			if (rowCount == 1) {
			    return true;
			}
		} catch(SQLException se) {
			// an integrity constraint violation on insert means the lock is already held
			String state = se.getSQLState();
			// SQLState class 23 is the standard integrity-constraint-violation class; a null state
			// is also treated as the lock being held.
			if (state != null && !state.startsWith("23")) {
				throw se;
			}
			SystemLog2.log(3, 0, 3027, lockId);
			return false;
		}
	} catch(SQLException sqlex) {
		SystemLog2.log(1, sqlex);
		conn = Datastore.handleSQLException(conn, sqlex);
		throw sqlex;
	} finally {
		if( stmt != null ) SQLStatements.releaseStatement(stmt);
		if( conn != null ) Datastore.releaseConnection(conn);
	}

	// Reached only when the insert reports a row count other than 1.
	return false;
    }
    private void releaseExpiredLock() throws SQLException {

	Connection conn = null;
	PreparedStatement stmt = null;
	try {
		conn = Datastore.getConnection();
		stmt = SQLStatements.prepareStatement(conn, "dblock.deleteExpired");
		stmt.clearParameters();
		// The current time is the statement's only parameter.
		Timestamp time = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(1, time);
		stmt.executeUpdate();
	} catch(SQLException sqlex) {
		SystemLog2.log(1, sqlex);
		conn = Datastore.handleSQLException(conn, sqlex);
		throw sqlex;
	} finally {
		if( stmt != null ) SQLStatements.releaseStatement(stmt);
		if( conn != null ) Datastore.releaseConnection(conn);
	}

    }
}
