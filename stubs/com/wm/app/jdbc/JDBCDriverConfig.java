/* Stand-in for the host server API (com.wm.app.jdbc): written from this project's callers; does the real work. */
package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCDriverConfig;

/** A driver config, as stored in config/jdbc/driver/<alias>.xml: "alias", "class". */
public class JDBCDriverConfig implements IJDBCDriverConfig {
    public static final String ALIAS = "alias";
    public static final String CLASS = "class";

    private String alias;
    private String driverClass;

    public void setFromData(IData d) {
        alias = ConfigValues.str(d, ALIAS);
        driverClass = ConfigValues.str(d, CLASS);
    }

    public IData getAsData() {
        return IDataFactory.create(new Object[][] {{ALIAS, alias}, {CLASS, driverClass}});
    }

    public String getName() {
        return alias;
    }

    public String getDriverClass() {
        return driverClass;
    }
}
