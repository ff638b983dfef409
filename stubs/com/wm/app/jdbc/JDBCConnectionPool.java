/* Stand-in for the host server API (com.wm.app.jdbc): written from this project's callers; does the real work. */
package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A pool over java.sql.DriverManager: up to maxConns connections, opened when needed; a borrower
 * waits for one to come back when all are in use. Reinitializing closes the free connections at
 * once and the borrowed ones when they come back.
 */
public class JDBCConnectionPool implements IJDBCConnPool {
    /** How long {@link #getConnection()} waits for a free connection. */
    public static final long DEFAULT_WAIT_MILLIS = 60000;

    private final String driverClass;
    private final String url;
    private final String user;
    private final String password;
    private final int minConns;
    private final int maxConns;

    private final Deque<Connection> free = new ArrayDeque<Connection>();
    /** Every open connection of the pool, with the generation it was opened in. */
    private final Map<Connection, Integer> open = new IdentityHashMap<Connection, Integer>();
    private final Map<Connection, Map<String, Statement>> statements = new IdentityHashMap<Connection, Map<String, Statement>>();
    private int generation;
    /** Connections being opened right now (counted against maxConns). */
    private int opening;

    public JDBCConnectionPool(IJDBCConnPoolConfig pool, IJDBCDriverConfig driver, String password) {
        this.driverClass = driver == null ? null : driver.getDriverClass();
        this.url = pool.getURL();
        this.user = pool.getUserid();
        this.password = password;
        this.minConns = pool.getMinConn();
        this.maxConns = Math.max(1, pool.getMaxConn());
    }

    public Connection getConnection() throws SQLException {
        return getConnection(DEFAULT_WAIT_MILLIS);
    }

    public Connection getConnection(long timeoutMillis) throws SQLException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (this) {
            for (;;) {
                while (!free.isEmpty()) {
                    Connection c = free.pop();
                    if (!c.isClosed()) return c;
                    drop(c);
                }
                if (open.size() + opening < maxConns) break;
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new SQLException("No free connection in the pool within " + timeoutMillis + " ms (" + maxConns + " in use)");
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SQLException("Interrupted while waiting for a connection", e);
                }
            }
            // reserve the place, then open outside the lock
            opening++;
        }
        Connection c = null;
        try {
            c = openConnection();
            return c;
        } finally {
            synchronized (this) {
                opening--;
                if (c != null) open.put(c, generation);
                notifyAll();
            }
        }
    }

    private Connection openConnection() throws SQLException {
        if (driverClass != null && driverClass.length() > 0) {
            try {
                Class.forName(driverClass);
            } catch (ClassNotFoundException e) {
                throw new SQLException("JDBC driver class not found: " + driverClass, e);
            }
        }
        Properties p = new Properties();
        if (user != null) p.put("user", user);
        if (password != null) p.put("password", password);
        Connection c = DriverManager.getConnection(url, p);
        c.setAutoCommit(true);
        return c;
    }

    public void releaseConnection(Connection conn) {
        if (conn == null) return;
        boolean close;
        synchronized (this) {
            Integer gen = open.get(conn);
            close = gen == null || gen.intValue() != generation || isClosed(conn);
            if (!close && !free.contains(conn)) free.push(conn);
            if (close && gen != null) drop(conn);
            notifyAll();
        }
        if (close) closeQuietly(conn);
    }

    /** Closes the free connections now and the borrowed ones when they come back. */
    public void reinitPool() throws SQLException {
        Connection[] toClose;
        synchronized (this) {
            generation++;
            toClose = free.toArray(new Connection[0]);
            for (Connection c : toClose) drop(c);
            free.clear();
            notifyAll();
        }
        for (Connection c : toClose) closeQuietly(c);
    }

    public synchronized int getMaxConnections() {
        return maxConns;
    }

    public synchronized int getMinConnections() {
        return minConns;
    }

    public synchronized int avail() {
        return free.size();
    }

    public synchronized int size() {
        return open.size();
    }

    public synchronized Statement getCacheStatement(String key, Connection conn) {
        Map<String, Statement> m = statements.get(conn);
        Statement s = m == null ? null : m.get(key);
        if (s != null && isClosed(s)) {
            m.remove(key);
            s = null;
        }
        return s;
    }

    public synchronized void addCacheStatement(String key, Connection conn, Statement stmt) {
        Map<String, Statement> m = statements.get(conn);
        if (m == null) {
            m = new HashMap<String, Statement>();
            statements.put(conn, m);
        }
        m.put(key, stmt);
    }

    private void drop(Connection c) {
        open.remove(c);
        statements.remove(c);
    }

    private static boolean isClosed(Connection c) {
        try {
            return c.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    private static boolean isClosed(Statement s) {
        try {
            return s.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    private static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            // already gone
        }
    }
}
