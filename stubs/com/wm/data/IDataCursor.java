/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

/** A position in an IData; before the first entry until a move succeeds. */
public interface IDataCursor {
    int ERROR_MODE_NONE = 0;
    int ERROR_MODE_EXCEPTION = 1;

    void setErrorMode(int mode);
    DataException getLastError();
    boolean hasMoreErrors();
    void home();
    String getKey();
    void setKey(String key);
    Object getValue();
    void setValue(Object value);
    boolean delete();
    void insertBefore(String key, Object value);
    void insertAfter(String key, Object value);
    IData insertDataBefore(String key);
    IData insertDataAfter(String key);
    boolean next();
    boolean next(String key);
    boolean previous();
    boolean previous(String key);
    boolean first();
    boolean first(String key);
    boolean last();
    boolean last(String key);
    boolean hasMoreData();
    void destroy();
    IDataCursor getCursorClone();
}
