/* Stand-in for a JDBC driver extension (com.merant.datadirect.jdbc.extensions): written from this project's callers. */
package com.merant.datadirect.jdbc.extensions;

import java.sql.SQLException;

/** A connection of an embedding-licensed driver that must be unlocked before use. */
public interface ExtEmbeddedConnection {
    boolean unlock(String oemId) throws SQLException;
}
