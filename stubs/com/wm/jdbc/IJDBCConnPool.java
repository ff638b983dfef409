/* Stand-in for the host server API (com.wm.jdbc): written from this project's callers. */
package com.wm.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** A pool of JDBC connections, with prepared statements cached per connection. */
public interface IJDBCConnPool {
    /** Waits for a free connection as long as the pool's default wait. */
    Connection getConnection() throws SQLException;

    /** Waits at most timeoutMillis for a free connection. */
    Connection getConnection(long timeoutMillis) throws SQLException;

    void releaseConnection(Connection conn);

    int getMaxConnections();

    int getMinConnections();

    /** Connections open and free. */
    int avail();

    /** Connections open, free or in use. */
    int size();

    Statement getCacheStatement(String key, Connection conn);

    void addCacheStatement(String key, Connection conn, Statement stmt);
}
