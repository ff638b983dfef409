package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

import java.util.Enumeration;
import java.util.Vector;

public class ExtendedVector extends java.util.Vector implements IDataCodable
{
	public static final int MOVE_FIRST = -10;
	public static final int MOVE_LAST = -20;
	public static final int MOVE_DOWN = -40;
	public static final int MOVE_UP = -30;
    /**
	 * This is a modification of the vector object.
	 * It allows a vector element to be moved to one of
	 * four places:
	 * 1) MOVE_FIRST - the first element in the vector.
	 * 2) MOVE_LAST  - the last element in the vector.
	 * 3) MOVE_DOWN  - one position down in the vector (index + 1).
	 * 4) MOVE_UP    - one position up in the vector (index - 1).
	 * @param oldx the existing index of the element
	 * @param newx the new index of the element
	 */
	public void moveElement(int oldx, int newx)
	{
		switch (newx)
		{
			// The MOVE constants are negative so they cannot clash with real indexes, which the
			// default branch checks.
			case MOVE_FIRST  : newx = 0; break;
			// newx stays MOVE_LAST so the element is appended after removal.
			case MOVE_LAST   : break;
			// Moving the last element down or the first up is rejected before anything is removed.
			case MOVE_DOWN   : newx = oldx+1; if (newx >= size()) throw new IndexOutOfBoundsException(Integer.toString(newx)); break;
			case MOVE_UP     : newx = oldx-1; if (newx < 0) throw new IndexOutOfBoundsException(Integer.toString(newx)); break;
			default :
				if (newx < 0 || newx >= size())
					throw new IndexOutOfBoundsException(Integer.toString(newx));
		}
		// Removal comes before insertion, so an explicit newx is an index in the shortened vector.
		Object o = elementAt(oldx); removeElementAt(oldx);
		if (newx == MOVE_LAST)	addElement(o);
		else	insertElementAt(o, newx);
	}

	public synchronized IData getIData() {
		// A copy of the elements is stored under "contents" rather than this vector itself.
		Vector contents = new Vector();
		for(Enumeration e = this.elements();e.hasMoreElements();){
			contents.addElement(e.nextElement());
		}
		IData data = IDataFactory.create(1);
		ValuesEmulator.put(data,"contents",contents);
		return data;
	}
	public synchronized void setIData(IData data){
		// Existing elements are cleared first; a missing "contents" key leaves the vector empty.
		this.removeAllElements();
		Vector l = (Vector)ValuesEmulator.get(data,"contents");
		if(l != null){
			for(Enumeration e = l.elements();e.hasMoreElements();){
				this.addElement(e.nextElement());
			}
		}
	}
}
