/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCConnectionPool;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's JDBC pools. The configuration is read from <server home>/config/jdbc:
 * function/<function alias>.xml names a pool, pool/<pool alias>.xml a driver,
 * driver/<driver alias>.xml its class (stand-in IData XML; keys in JDBCFunctionConfig,
 * JDBCConnPoolConfig, JDBCDriverConfig). One pool per pool alias, made on first use.
 */
public class JDBCConnectionManager {
    private static final Map<String, JDBCConnectionPool> pools = new HashMap<String, JDBCConnectionPool>();

    private static final IJDBCConnPoolAdmin ADMIN = new IJDBCConnPoolAdmin() {
        public IJDBCFunctionConfig getFunctionConfig(String alias) throws SQLException {
            IData d = read("function", alias);
            if (d == null) throw new SQLException("No JDBC function " + alias + " (" + file("function", alias) + ")");
            JDBCFunctionConfig fc = new JDBCFunctionConfig();
            fc.setFromData(d);
            return fc;
        }

        public IJDBCConnPoolConfig getConnPoolConfig(String alias) throws SQLException {
            IData d = alias == null ? null : read("pool", alias);
            if (d == null) return null;
            JDBCConnPoolConfig pc = new JDBCConnPoolConfig();
            pc.setFromData(d);
            return pc;
        }

        public IJDBCDriverConfig getDriverConfig(String alias) throws SQLException {
            IData d = alias == null ? null : read("driver", alias);
            if (d == null) return null;
            JDBCDriverConfig dc = new JDBCDriverConfig();
            dc.setFromData(d);
            return dc;
        }
    };

    public static IJDBCConnPoolAdmin getConnPoolAdmin() {
        return ADMIN;
    }

    /** The pool the function uses (made on first use). */
    public static IJDBCConnPool getConnPool(String functionAlias) throws SQLException {
        IJDBCFunctionConfig fc = ADMIN.getFunctionConfig(functionAlias);
        String poolAlias = fc.getConnPoolAlias();
        if (poolAlias == null) throw new SQLException("JDBC function " + functionAlias + " names no pool");
        synchronized (pools) {
            JDBCConnectionPool p = pools.get(poolAlias);
            if (p != null) return p;
            IJDBCConnPoolConfig pc = ADMIN.getConnPoolConfig(poolAlias);
            if (pc == null) throw new SQLException("No JDBC pool " + poolAlias + " (" + file("pool", poolAlias) + ")");
            IJDBCDriverConfig dc = ADMIN.getDriverConfig(pc.getDriverAlias());
            if (dc == null && pc.getDriverAlias() != null) {
                throw new SQLException("No JDBC driver " + pc.getDriverAlias() + " (" + file("driver", pc.getDriverAlias()) + ")");
            }
            p = new JDBCConnectionPool(pc, dc, password(pc));
            pools.put(poolAlias, p);
            return p;
        }
    }

    /** Closes the free connections of the function's pool; borrowed ones close when returned. */
    public static void reinitPool(String functionAlias) throws SQLException {
        String poolAlias = ADMIN.getFunctionConfig(functionAlias).getConnPoolAlias();
        JDBCConnectionPool p;
        synchronized (pools) {
            p = poolAlias == null ? null : pools.get(poolAlias);
        }
        if (p != null) p.reinitPool();
    }

    private static String password(IJDBCConnPoolConfig pc) throws SQLException {
        if (pc.getPassword() != null) return pc.getPassword();
        String handle = pc instanceof JDBCConnPoolConfig ? ((JDBCConnPoolConfig) pc).getPasswordHandle() : null;
        if (handle == null) return null;
        try {
            WmSecureString s = OutboundPasswordManager.retrievePassword(handle);
            return s == null ? null : s.toString();
        } catch (Exception e) {
            throw new SQLException("Cannot read the password of pool " + pc.getName() + ": " + e.getMessage(), e);
        }
    }

    private static File file(String kind, String alias) {
        return new File(new File(new File(new File(Server.getHomeDir(), "config"), "jdbc"), kind), alias + ".xml");
    }

    private static IData read(String kind, String alias) throws SQLException {
        File f = file(kind, alias);
        if (!f.isFile()) return null;
        try {
            return new IDataXMLCoder().readFromFile(f);
        } catch (Exception e) {
            throw new SQLException("Cannot read " + f + ": " + e.getMessage(), e);
        }
    }
}
