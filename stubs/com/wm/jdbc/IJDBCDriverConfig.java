/* Stand-in for the host server API (com.wm.jdbc): written from this project's callers. */
package com.wm.jdbc;

import com.wm.data.IData;

/** A JDBC driver: its alias and class. */
public interface IJDBCDriverConfig {
    String getName();

    String getDriverClass();

    IData getAsData();
}
