/*
 * Reads, updates and inserts one serialized statistics blob, keyed by the local host name and
 * statName. Each method borrows a connection from Datastore, prepares a statement by key through
 * SQLStatements, binds the host name and statName, and executes it. Any failure passes through
 * Datastore.handleSQLException before it is rethrown as a DatastoreException. The finally block
 * then releases the statement and whichever connection is held at that point. When getStatistics
 * returns null, no row matched.
 */
package com.wm.app.tn.db;

import com.wm.util.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class StatOperations
{
    /**
     * Get the stats from the database
     * @return byte array containing the serialized stats
     */
    public static byte[] getStatistics (String statName) throws DatastoreException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "stat.select");
            stmt.clearParameters();

            // The local machine's host name is bound next to statName, so the lookup is made per
            // server as well as per statistic.
            String hostName = Config.getLocalHost().getHostName();
            SQLWrappers.setString(stmt, 1, hostName);
            SQLWrappers.setString(stmt, 2, statName);

            rs = stmt.executeQuery();
            // When no row matches, the method returns null rather than an empty array; only the
            // first column of the first row is read.
            if (!rs.next())
               return (null);
            byte[] ret = rs.getBytes(1);
            return (ret);
        }
        catch (Exception e)
        {
            // The connection returned by handleSQLException replaces the one that failed, so the
            // finally block releases whatever it returns.
            conn = Datastore.handleSQLException(conn, e);
            throw new DatastoreException(e);
        }
        finally
        {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Save serialized stats to the database
     * @param bytes the stats in bytes
     */
    public static void saveStatistics (byte[] bytes, String statName)
    throws DatastoreException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "stat.update");
            stmt.clearParameters();

            String hostName = Config.getLocalHost().getHostName();
            // This parameter order (blob, then host, then name) differs from stat.insert, and it
            // must match the placeholder order of the SQL stored under stat.update.
            SQLWrappers.setBinaryStream(stmt, 1, bytes);
            SQLWrappers.setString(stmt, 2, hostName);
            SQLWrappers.setString(stmt, 3, statName);

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            conn = Datastore.handleSQLException(conn, e);
            throw new DatastoreException(e);
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Add the stats to the database
     * @param bytes the stats in bytes
     */
     public static void addStatistics (byte[] bytes, String statName)
     throws DatastoreException
     {
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "stat.insert");
            stmt.clearParameters();

            String hostName = Config.getLocalHost().getHostName();
            // Insert binds host and name before the blob, the reverse of the update, to match the
            // placeholders of the SQL stored under stat.insert.
            SQLWrappers.setString(stmt, 1, hostName);
            SQLWrappers.setString(stmt, 2, statName);
            SQLWrappers.setBinaryStream(stmt, 3, bytes);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            conn = Datastore.handleSQLException(conn, e);
            throw new DatastoreException(e);
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }
}
