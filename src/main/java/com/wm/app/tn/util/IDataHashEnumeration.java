package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.NoSuchElementException;

/** Enumerates the values stored under a given key in an IData */
public class IDataHashEnumeration {

	/**
	 * Constructor
	 * Creates a new enumeration over the values of the IData passed in
	 * @param	d	the IData for which this enum is being created
	 * @param	key	the key whose values are enumerated
	 */
	public IDataHashEnumeration(IData d, String key) {
		// The cursor is held until the last value is read or the object is finalized; abandoning
		// the enumeration early leaves the cursor open until then.
		cur = d.getCursor();
		this.key = key;
		// Positions on the first value under key; false means the enumeration is empty.
		nuther = cur.first(key);
	}

	/**
	 * Tell if there are more values
	 * @returns true if there are more elements,
	 *          false if not
	 */
	public boolean hasMoreElements() {
		return nuther;
	}

	/**
	 * Get the next value
	 * @returns the next value stored under the key
	 * @exception NoSuchElementException No more elements in enumeration.
	 */
	public Object nextElement() {
		if (!nuther) {
			throw new NoSuchElementException();
		}
		else {
			Object o =  cur.getValue();
			// Reads ahead so hasMoreElements can answer without moving the cursor.
			nuther = cur.next(key);
			if (!nuther) {
				// Destroyed as soon as the values run out so finalize has nothing left to release.
				cur.destroy();
				cur = null;
			}
			return (o);
		}
	}

	/**
	 * Make sure the cursor gets destroyed.
	 */
	protected void finalize() {
		if (cur != null) {
			cur.destroy();
		}
	}

	/* ======================================================================
	 * Data members
	 * ====================================================================== */
	boolean nuther;
	/**
	 * Null once all values have been read.
	 */
	IDataCursor cur;
	String key;
}
