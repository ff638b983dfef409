/* Stand-in for the host server API (com.wm.jdbc): written from this project's callers. */
package com.wm.jdbc;

import com.wm.data.IData;

/** A pool: which driver, database URL, credentials and size. */
public interface IJDBCConnPoolConfig {
    String getName();

    String getDriverAlias();

    /** The URL with "${server.home}" replaced by the server home's absolute path. */
    String getURL();

    String getUserid();

    String getPassword();

    int getMinConn();

    int getMaxConn();

    /** Minutes an unused connection may stay open. */
    int getIdleTimeout();

    IData getAsData();
}
