/* Stand-in for the host server API (com.wm.jdbc): written from this project's callers. */
package com.wm.jdbc;

import java.sql.SQLException;

/** Reads the host's JDBC configuration: functions, pools and drivers by alias. */
public interface IJDBCConnPoolAdmin {
    /** @throws SQLException if no function of that alias is configured or its file can't be read */
    IJDBCFunctionConfig getFunctionConfig(String functionAlias) throws SQLException;

    /** The pool of that alias, or null if none is configured. */
    IJDBCConnPoolConfig getConnPoolConfig(String poolAlias) throws SQLException;

    /** The driver of that alias, or null if none is configured. */
    IJDBCDriverConfig getDriverConfig(String driverAlias) throws SQLException;
}
