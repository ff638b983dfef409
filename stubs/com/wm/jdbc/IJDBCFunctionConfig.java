/* Stand-in for the host server API (com.wm.jdbc): written from this project's callers. */
package com.wm.jdbc;

import com.wm.data.IData;

/** A function (e.g. "TN") and the pool it uses. */
public interface IJDBCFunctionConfig {
    String getName();

    String getConnPoolAlias();

    IData getAsData();
}
