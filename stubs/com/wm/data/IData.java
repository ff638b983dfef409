/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

/** An ordered key/value document. Keys may repeat. */
public interface IData {
    IDataCursor getCursor();
    IDataSharedCursor getSharedCursor();
    IDataIndexCursor getIndexCursor();
    IDataTreeCursor getTreeCursor();
    IDataHashCursor getHashCursor();
}
