/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

import java.util.ArrayList;
import java.util.Stack;

/** The in-memory IData: an ordered list of key/value entries. */
public class ISMemDataImpl implements IData, java.io.Serializable {
    final ArrayList<String> keys = new ArrayList<>();
    final ArrayList<Object> values = new ArrayList<>();

    public ISMemDataImpl() {
    }

    public ISMemDataImpl(Object[][] pairs) {
        if (pairs != null) {
            for (Object[] p : pairs) {
                keys.add((String) p[0]);
                values.add(p[1]);
            }
        }
    }

    public int size() {
        return keys.size();
    }

    public IDataCursor getCursor() {
        return new Cursor(this);
    }

    public IDataSharedCursor getSharedCursor() {
        return new Cursor(this);
    }

    public IDataIndexCursor getIndexCursor() {
        return new Cursor(this);
    }

    public IDataTreeCursor getTreeCursor() {
        return new Cursor(this);
    }

    public IDataHashCursor getHashCursor() {
        return new Cursor(this);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=');
            Object v = values.get(i);
            sb.append(v instanceof Object[] ? java.util.Arrays.deepToString((Object[]) v) : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    /** One cursor class serves every cursor kind. */
    static class Cursor implements IDataSharedCursor, IDataIndexCursor, IDataTreeCursor, IDataHashCursor {
        ISMemDataImpl data;
        int pos = -1;
        final Stack<Object[]> parents = new Stack<>();

        Cursor(ISMemDataImpl data) {
            this.data = data;
        }

        /**
         * The mode argument is ignored and no error is ever recorded in this stub, so getLastError
         * always gives null and hasMoreErrors always gives false; the webMethods cursor instead
         * applies the error mode and reports the errors of failed operations through these calls.
         */
        public void setErrorMode(int mode) {
        }

        public DataException getLastError() {
            return null;
        }

        public boolean hasMoreErrors() {
            return false;
        }

        public void home() {
            pos = -1;
        }

        private boolean on() {
            return pos >= 0 && pos < data.keys.size();
        }

        public String getKey() {
            return on() ? data.keys.get(pos) : null;
        }

        public void setKey(String key) {
            if (on()) data.keys.set(pos, key);
        }

        public Object getValue() {
            return on() ? data.values.get(pos) : null;
        }

        public void setValue(Object value) {
            if (on()) data.values.set(pos, value);
        }

        public boolean delete() {
            if (!on()) return false;
            data.keys.remove(pos);
            data.values.remove(pos);
            pos--;
            return true;
        }

        public void insertBefore(String key, Object value) {
            int at = Math.max(pos, 0);
            data.keys.add(at, key);
            data.values.add(at, value);
            pos = at;
        }

        public void insertAfter(String key, Object value) {
            int at = Math.min(pos + 1, data.keys.size());
            data.keys.add(at, key);
            data.values.add(at, value);
            pos = at;
        }

        public IData insertDataBefore(String key) {
            IData d = new ISMemDataImpl();
            insertBefore(key, d);
            return d;
        }

        public IData insertDataAfter(String key) {
            IData d = new ISMemDataImpl();
            insertAfter(key, d);
            return d;
        }

        public boolean next() {
            if (pos + 1 >= data.keys.size()) return false;
            pos++;
            return true;
        }

        public boolean next(String key) {
            for (int i = pos + 1; i < data.keys.size(); i++) {
                if (data.keys.get(i).equals(key)) {
                    pos = i;
                    return true;
                }
            }
            return false;
        }

        public boolean previous() {
            if (pos <= 0) return false;
            pos--;
            return true;
        }

        public boolean previous(String key) {
            for (int i = Math.min(pos, data.keys.size()) - 1; i >= 0; i--) {
                if (data.keys.get(i).equals(key)) {
                    pos = i;
                    return true;
                }
            }
            return false;
        }

        public boolean first() {
            pos = data.keys.isEmpty() ? -1 : 0;
            return pos == 0;
        }

        public boolean first(String key) {
            int i = data.keys.indexOf(key);
            if (i < 0) return false;
            pos = i;
            return true;
        }

        public boolean last() {
            pos = data.keys.size() - 1;
            return pos >= 0;
        }

        public boolean last(String key) {
            int i = data.keys.lastIndexOf(key);
            if (i < 0) return false;
            pos = i;
            return true;
        }

        public boolean hasMoreData() {
            return pos + 1 < data.keys.size();
        }

        public void destroy() {
        }

        public IDataCursor getCursorClone() {
            Cursor c = new Cursor(data);
            c.pos = pos;
            return c;
        }

        public boolean seek(int index) {
            if (index < 0 || index >= data.keys.size()) return false;
            pos = index;
            return true;
        }

        public int count() {
            return data.keys.size();
        }

        public boolean down() {
            Object v = getValue();
            if (!(v instanceof ISMemDataImpl)) return false;
            parents.push(new Object[] {data, pos});
            data = (ISMemDataImpl) v;
            pos = -1;
            return true;
        }

        public boolean up() {
            if (parents.isEmpty()) return false;
            Object[] p = parents.pop();
            data = (ISMemDataImpl) p[0];
            pos = (Integer) p[1];
            return true;
        }
    }
}
