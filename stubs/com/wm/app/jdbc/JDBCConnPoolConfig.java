/* Stand-in for the host server API (com.wm.app.jdbc): written from this project's callers; does the real work. */
package com.wm.app.jdbc;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCConnPoolConfig;

/**
 * A pool config, as stored in config/jdbc/pool/<alias>.xml: "alias", "driverAlias", "url",
 * "user", "password" (or "passwordHandle", a handle in the outbound password store),
 * "minConns", "maxConns", "idleTimeout" (minutes). "${server.home}" in the URL stands for the
 * server home's absolute path.
 */
public class JDBCConnPoolConfig implements IJDBCConnPoolConfig {
    public static final String ALIAS = "alias";
    public static final String DRIVER_ALIAS = "driverAlias";
    public static final String URL = "url";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String PASSWORD_HANDLE = "passwordHandle";
    public static final String MIN_CONNS = "minConns";
    public static final String MAX_CONNS = "maxConns";
    public static final String IDLE_TIMEOUT = "idleTimeout";

    private String alias;
    private String driverAlias;
    private String url;
    private String user;
    private String password;
    private String passwordHandle;
    private int minConns;
    private int maxConns;
    private int idleTimeout;

    public void setFromData(IData d) {
        alias = ConfigValues.str(d, ALIAS);
        driverAlias = ConfigValues.str(d, DRIVER_ALIAS);
        url = ConfigValues.str(d, URL);
        user = ConfigValues.str(d, USER);
        password = ConfigValues.str(d, PASSWORD);
        passwordHandle = ConfigValues.str(d, PASSWORD_HANDLE);
        minConns = ConfigValues.num(d, MIN_CONNS, 1);
        maxConns = ConfigValues.num(d, MAX_CONNS, 10);
        idleTimeout = ConfigValues.num(d, IDLE_TIMEOUT, 60);
    }

    public IData getAsData() {
        return IDataFactory.create(new Object[][] {
            {ALIAS, alias}, {DRIVER_ALIAS, driverAlias}, {URL, url}, {USER, user},
            {PASSWORD, password}, {PASSWORD_HANDLE, passwordHandle},
            {MIN_CONNS, Integer.toString(minConns)}, {MAX_CONNS, Integer.toString(maxConns)},
            {IDLE_TIMEOUT, Integer.toString(idleTimeout)}});
    }

    public String getName() {
        return alias;
    }

    public String getDriverAlias() {
        return driverAlias;
    }

    public String getURL() {
        if (url == null || url.indexOf("${server.home}") < 0) return url;
        return url.replace("${server.home}", Server.getHomeDir().getAbsolutePath());
    }

    public String getUserid() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordHandle() {
        return passwordHandle;
    }

    public int getMinConn() {
        return minConns;
    }

    public int getMaxConn() {
        return maxConns;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }
}
