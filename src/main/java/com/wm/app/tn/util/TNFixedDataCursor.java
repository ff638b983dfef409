/*
 * Walks the entries of a TNFixedData by integer position, reading keys and values through it and
 * writing values back with set; keys cannot be changed and entries cannot be removed. The single
 * index field is shared by every movement method: -1 means before the first entry and -2 means
 * next ran past the end. getKey and getValue return null whenever index is negative. The insert
 * methods never add entries: they step one position and, if the key matches there or is found
 * elsewhere, overwrite or return that entry's value.
 */
package com.wm.app.tn.util;

import com.wm.app.tn.err.SystemLog2;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataIndexCursor;

/**
 * Cursor for iterating over a static data array. Created from package scope only.
 */
public class TNFixedDataCursor implements IDataIndexCursor {

	static final int INDEX_BEFORE_BEGINNING = -1; 
	/**
	 * Distinct from -1 so that hasMoreData can refuse further steps once the end was passed, while
	 * a fresh cursor can still step onto entry 0.
	 */
	static final int INDEX_AFTER_END = -2;
	
	TNFixedData id;
	int index;

	TNFixedDataCursor(TNFixedData id) {
		this.id = id;
		this.index = INDEX_BEFORE_BEGINNING;
	}

	public String getKey() {
		return ((index >= 0 && index <= id.dataSize()) ? id.getKey(index) : null);
	}

	public Object getValue() {
		return ((index >= 0 && index <= id.dataSize()) ? id.get(index) : null);
	}

	public void setValue(Object o) {
		id.set(index, o);
	}

	public boolean next() {
		if (hasMoreData()) {
			index++;
			return true;
		} else {
			// The cursor stays at -2 until first, last, seek or home moves it.
			index = INDEX_AFTER_END;
			return false;
		}
	}

	public boolean last() {
		index = id.dataSize() - 1;
		return (index >= 0);
	}

	public boolean previous() {
		// Stops at entry 0 rather than returning to -1, and returns false from either sentinel.
		if (index > 0) {
			index--;
			return true;
		} else {
			return false;
		}
	}

	public boolean first() {
		// An empty data set leaves the cursor before the beginning, so first returns false.
		index = (id.dataSize() > 0) ? 0 : INDEX_BEFORE_BEGINNING;
		return (index >= 0);
	}

	public boolean seek(int pos) {
		if (pos < 0 || pos > id.dataSize()) {
			TNFixedData.illegal(SystemLog2.clientFormat(2, 1024, Integer.valueOf(pos)));
		}

		index = pos;
		return true;
	}

	public void home() {
		index = -1;
	}

	public int count() {
		return id.dataSize();
	}

	public boolean hasMoreData() {
		if (index == INDEX_AFTER_END) {
			return false;
		} else {
			// With three entries, index 2 gives 3 < 3, false; from -1 it gives 0 < 3, so the first
			// next lands on entry 0.
			return (index + 1 < id.dataSize());
		}
	}

	public void destroy() {
		// NOOP - no underlying resource to free
	}

	public IDataCursor getCursorClone() {
		// The clone shares the same TNFixedData, so values set through one cursor are seen by the
		// other, but each has its own index.
		TNFixedDataCursor c = new TNFixedDataCursor(id);
		c.index = index;
		return c;
	}

	public void insertBefore(String k, Object v) {
		previous();
		if (keyMatch(k)) {
			setValue(v);
		}		
	}

	public void insertAfter(String k, Object v) {
		next();
		if (keyMatch(k)) {
			setValue(v);
		}
	}

	public IData insertDataBefore(String k) {
		previous();
		return (keyMatch(k) ? (IData) getValue() : null);
	}

	public IData insertDataAfter(String k) {
		next();
		return (keyMatch(k) ? (IData) getValue() : null);
	}
	
	public void setKey(String k) {
		TNFixedData.illegal(SystemLog2.clientFormat(2, 1025));
	}

	public boolean delete() {
		TNFixedData.illegal(SystemLog2.clientFormat(2, 1027));
		return false; // won't reach this
	}

	boolean keyMatch(String k) {
		if (k == null) {
			TNFixedData.illegal(SystemLog2.clientFormat(2, 1028));
		}	

		// A match at the current position leaves the cursor where it is.
		String ck = getKey();
		if (ck != null && ck.equals(k)) {
			return true;
		}

		else {
			// Otherwise the cursor jumps to the entry holding k; on a miss it stays where the
			// preceding step left it.
			int i = id.indexOf(k);
			if (i >= 0 && i < id.dataSize()) {
				index = i;
				return true;
			} else {
				return false;
			}
		}	
	}
	
	public void setErrorMode(int errMode) {	
		// not applicable
	}

	public DataException getLastError() {
		return null;
	}

	public boolean hasMoreErrors() {
		return false;
	}

	public boolean first(String k) {
		first(); // go to beginning in all cases
		// Null here means the data is empty.
		if (getKey() == null) {
			return false;
		}
		do {
			if (getKey().equals(k)) {
				return true;
			}
		} while (next());
		return false;
	}

	public boolean last(String k) {
		last(); // go to end in all cases
		if (getKey() == null) {
			return false;
		}
		do {
			if (getKey().equals(k)) {
				return true;
			}
		} while (previous());
		return false;
	}

	public boolean next(String k) {
		// A null key also occurs at -2, where next returns false at once.
		if (getKey() == null) { // have to go to the beginning
			if (next() == false) { 
				return false;
			} else if (getKey().equals(k)) {
				return true;
			}
		}
		while (true) {
			if (next() == false) {
				return false;
			} else if (getKey().equals(k)) {
				return true;
			}
		} 
	}

	public boolean previous(String k) {
		// Also returns false at -2, since getKey is null there too.
		if (getKey() == null) {
			// there is no current key, so we're at the
			// beginning; let's not go farther back.
			return false;
		}
		while (true) {
			if (previous() == false) {
				return false;
			} else if (getKey().equals(k)) {
				return true;
			}
		} // while

	}

}
