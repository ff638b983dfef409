/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

public interface IDataIndexCursor extends IDataCursor {
    boolean seek(int index);
    int count();
}
