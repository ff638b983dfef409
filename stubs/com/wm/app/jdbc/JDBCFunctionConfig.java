/* Stand-in for the host server API (com.wm.app.jdbc): written from this project's callers; does the real work. */
package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCFunctionConfig;

/** A function config, as stored in config/jdbc/function/<name>.xml: "name", "poolAlias". */
public class JDBCFunctionConfig implements IJDBCFunctionConfig {
    public static final String NAME = "name";
    public static final String POOL_ALIAS = "poolAlias";

    private String name;
    private String poolAlias;

    public void setFromData(IData d) {
        name = ConfigValues.str(d, NAME);
        poolAlias = ConfigValues.str(d, POOL_ALIAS);
    }

    public IData getAsData() {
        return IDataFactory.create(new Object[][] {{NAME, name}, {POOL_ALIAS, poolAlias}});
    }

    public String getName() {
        return name;
    }

    public String getConnPoolAlias() {
        return poolAlias;
    }
}
