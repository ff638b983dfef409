/* Stand-in for a JDBC driver extension (intersolv.jdbc): written from this project's callers. */
package intersolv.jdbc;

import java.sql.SQLException;

/** A connection of an OEM-licensed driver that takes the OEM's id. */
public interface SlExtensionInterface {
    void setOemId(String oemId) throws SQLException;
}
