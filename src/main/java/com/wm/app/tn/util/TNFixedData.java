package com.wm.app.tn.util;

import com.wm.app.tn.err.SystemLog2;
import com.wm.data.DataException;
import com.wm.data.DataSharedCursorEmulator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Stack;

/**
 * TNFixedData is an abstract IData implementation that allows the
 * definition of a fixed number of IData keys, each with a value that
 * can be read and written by key name or by 0 based index.
 */

public abstract class TNFixedData implements IData, Cloneable,
                                             Serializable {


// -------------------------------------------------------------------------
// Class Members
// -------------------------------------------------------------------------

Object[][] data;
/**
 * Running counter handed out by nextID(); it starts at 0 and is never reset.
 */
int _idx;





// -------------------------------------------------------------------------
// Protected Constructor
// -------------------------------------------------------------------------

/**
 * Pass in a array of key names and their initial value.
 *
 * <p>Example:
 * <code>
 *   Object[][] d = {
 *      {ID,"some doc id"},
 *      {ROUTEIT,Boolean.TRUE},
 *      {DIRECTION,new Integer(5)}
 *   };
 * </code>
 *
 * @param  schema  the name data set to be held
 */

protected TNFixedData (Object[][] schema) {
    // Each row must be a {key, value} pair with a non-null key, otherwise
    // IllegalArgumentException; the array is kept by reference, not copied.
    if (schema == null)
        illegal(SystemLog2.clientFormat(2, 1021));
    for (int i = 0; i < schema.length; i++) {
        if (schema[i].length != 2)
            illegal(SystemLog2.clientFormat(2, 1022));
        if (schema[i][0] == null)
            illegal(SystemLog2.clientFormat(2, 1023));
    }
    this.data = schema;
    this._idx = 0;
}






// -------------------------------------------------------------------------
// Data methods
// -------------------------------------------------------------------------


/**
 * Get a value via the index offset.
 *
 * @param   index  0 based index value
 *
 * @return    value for the 0 based index value
 */

public final Object get (int index) {
    // Index reads and writes do no bounds check; an index outside 0..dataSize()-1 throws
    // ArrayIndexOutOfBoundsException.
    return data[index][1];
}



/**
 * Get a key name via the index offset.
 *
 * @param   index  0 based index value
 *
 * @return    key name for the 0 based index value
 */

public final String getKey (int index) {
    return data[index][0].toString();
}



/**
 * Set a value via the index offset.
 *
 * @param  index  0 based index value
 * @param  val    value to set
 */

public final void set (int index, Object val) {
    data[index][1] = val;
}



/**
 * Get a value via the key name.
 *
 * @param  name  key name for IData
 *
 * @return    value of the key
 */

public final Object get (String name) {
    // An unknown key reads as null, the same as a key whose value is null.
    int index = indexOf(name);
    if (index > -1)
        return data[index][1];
    else
        return null;
}



/**
 * Set a value via the key name.
 *
 * @param  name  key name for the value
 * @param  val   value to set
 */

public final void set (String name, Object val) {
    // Setting an unknown key does nothing; the key set is fixed by the schema.
    int index = indexOf(name);
    if (index > -1)
        data[index][1] = val;
}







// -------------------------------------------------------------------------
// IData implementation...
// -------------------------------------------------------------------------

/**
 * Get a cursor at the top of this IData.
 *
 * @return    cursor for this
 */

public final IDataCursor getCursor () {
    return new TNFixedDataCursor(this);
}



// Gets the shared cursor for this IData object.
public IDataSharedCursor getSharedCursor() {
    // Shared access is emulated on top of a plain cursor.
    return DataSharedCursorEmulator.create(getCursor());
}



public IDataIndexCursor getIndexCursor () {
    return new TNFixedDataCursor(this);
}



/**
 * Get a tree cursor back for this entire IData.
 *
 * @return    tree cursor for this
 */

public final IDataTreeCursor getTreeCursor () {
    return new TreeCursor(getCursor());
}



/**
 * Get a hash cursor back for this IData.
 *
 * @return    hash cursor for this
 */

public final IDataHashCursor getHashCursor () {
    return new HashCursor(getCursor());
}




// -------------------------------------------------------------------------
// Class methods
// -------------------------------------------------------------------------


/**
 * What is the size of this fixed data?
 *
 * @return 	the number of entries in this structure
 */

public final int dataSize () {
    return data.length;
}



/**
 * What is the index of the specified key?
 *
 * @return     index or -1 if it does not exist
 */

public final int indexOf (String key) {
    // Keys are compared through intern(), which matches equals() for strings; keys must be Strings
    // and a null key throws NullPointerException.
    for (int i = 0; i < data.length; i++)
        if (((String)data[i][0]).intern() == key.intern())
            return i;
    return -1;
}



/**
 * For convenience, the super class can keep a value that is a running
 * pointer for an index.
 */

protected final int nextID () {
    // Returns the current value and then increments it, so the first call gives 0.
    return _idx++;
}



/**
 * For convenience, the this class will throw exceptions.
 */

static void illegal (String msg)
    throws IllegalArgumentException
{
    throw new IllegalArgumentException(msg);
}




/**
 * Produces e.g. ">>>Name:k1=v1,k2=null<<<"; null values print as "null".
 */
public String toString () {
    StringBuffer sb = new StringBuffer();
    sb.append(">>>" + getClass().getName() + ":");
    for (int i = 0; i < data.length; i++) {
        if (i > 0)
            sb.append(",");
        sb.append(data[i][0]);
        sb.append("=");
        sb.append("" + data[i][1]);
    }
    sb.append("<<<");
    return sb.toString();
}



/**
 * Concatenates two schemas, d1 rows first; duplicate keys are kept, and indexOf then finds the
 * first one.
 */
public static Object[][] merge (Object[][] d1, Object[][] d2) {
    int d1l = d1.length;
    int d2l = d2.length;
    int tl = d1l + d2l;
    // Rows are copied into new arrays, but the values are shared with d1 and d2, not copied.
    Object[][] d3 = new Object[tl][2];
    for (int i = 0; i < d1l; i++) {
        d3[i][0] = d1[i][0];
        d3[i][1] = d1[i][1];
    }
    for (int i = 0; i < d2l; i++) {
        d3[i+d1l][0] = d2[i][0];
        d3[i+d1l][1] = d2[i][1];
    }
    return d3;
}



/*
 * Overriding Object.clone with a method that doesn't throw
 * CloneNotSupportedException.
 */

public Object clone () {
    // This class implements Cloneable, so the exception is not expected; the clone is shallow and
    // shares the data array.
    try {
        return super.clone();
    }
    catch (CloneNotSupportedException e) {
        return null;
    }
}






// =-=======================================================================
// Inner cursor classes
// =-=======================================================================


static class DataCursorWrapper implements IDataCursor {

    IDataCursor cursor;



    protected DataCursorWrapper (IDataCursor cursor) {
        this.cursor = cursor;
    }



    public IDataCursor getCursor () {
        return cursor;
    }



    public void setCursor (IDataCursor cursor) {
        this.cursor = cursor;
    }


    public String getKey () {
        return cursor.getKey();
    }


    public Object getValue () {
        return cursor.getValue();
    }



    public void setKey (String key) {
        cursor.setKey(key);
    }



    public void setValue (Object value) {
        cursor.setValue(value);
    }



    public boolean delete () {
        return cursor.delete();
    }



    public boolean next () {
        return cursor.next();
    }



    public boolean previous () {
        return cursor.previous();
    }



    public boolean first () {
        return cursor.first();
    }



    public boolean last () {
        return cursor.last();
    }



    public boolean hasMoreData () {
        return cursor.hasMoreData();
    }



    public void destroy () {
        cursor.destroy();
    }



    /**
     * home() maps to first() on the wrapped cursor.
     */
    public void home () {
        cursor.first();
    }



    public IDataCursor getCursorClone () {
        return cursor.getCursorClone();
    }



    public boolean first (String key) {
        return cursor.first(key);
    }



    public boolean next (String key) {
        return cursor.next(key);
    }



    public boolean previous (String key) {
        return cursor.previous(key);
    }



    public boolean last (String key) {
        return cursor.last(key);
    }



    /**
     * Error modes are not supported: no errors are recorded and getLastError() always returns
     * null.
     */
    public void setErrorMode (int m) {
        //No Errors
    }


    public DataException getLastError() {
        return null;
    }



    public boolean hasMoreErrors() {
        return false;
    }



    public void insertBefore (String key, Object value) {
        cursor.insertBefore(key, value);
    }



    public void insertAfter (String key, Object value) {
        cursor.insertAfter(key, value);
    }



    public IData insertDataBefore (String key) {
        return cursor.insertDataBefore(key);
    }



    public IData insertDataAfter (String key) {
        return cursor.insertDataAfter(key);
    }


}






// -------------------------------------------------------------------------
// Tree Cursor
// -------------------------------------------------------------------------


public class TreeCursor extends DataCursorWrapper implements IDataTreeCursor {


    Stack stack;


    /**
     * The stack holds the parent cursors, innermost on top, while traversal is inside nested
     * IData.
     */
    TreeCursor (IDataCursor cursor) {
        super(cursor);
        this.stack = new Stack();
    }



    /**
     * The parent cursors on the stack are cloned too, so the clone can move up independently of
     * this cursor.
     */
    public IDataCursor getCursorClone () {
        TreeCursor tc = new TreeCursor(super.getCursorClone());
        Enumeration e = stack.elements();
        while (e.hasMoreElements())
            tc.stack.addElement(((IDataCursor)e.nextElement()).getCursorClone());
        return tc;
    }



    /**
     * Climbs to the top first so every nested cursor is destroyed, then destroys the outermost.
     */
    public void destroy () {
        while (up());
        getCursor().destroy();
    }




    /**
     * If an upper cursor exists, traverse up.
     *
     * @return   true if traversal possible, false if not
     */

    public boolean up () {
        // The current child cursor is destroyed before its parent is restored.
        if (!stack.empty()) {
            getCursor().destroy();
            setCursor((IDataCursor)stack.pop());
            return true;
        }
        else
            return false;
    }




    /**
     * If the current value is an IData, traverse down into it.
     *
     * @return   true if traversal possible, false if not
     */

    public boolean down() {
        // Only IData values can be entered; the parent cursor is kept on the stack so up() can
        // return to it.
        Object v = getValue();
        if (v instanceof IData) {
            stack.push(getCursor());
            setCursor(((IData)v).getTreeCursor());
            return true;
        }
        else
            return false;
    }


} // TreeCursor





// -------------------------------------------------------------------------
// Hash Cursor
// -------------------------------------------------------------------------


static class HashCursor extends DataCursorWrapper implements IDataHashCursor {


    HashCursor (IDataCursor cursor) {
        super(cursor);
    }



    /**
     * Linear search from the first entry; a null key at the start means an empty set and gives
     * false.
     */
    public boolean first (String key) {
        first();
        if (getKey() == null)
            return false;
        do {
            if (getKey().equals(key))
                return true;
        }
        while (next());
        return false;
    }



    public boolean last (String key) {
        last();
        if (getKey() == null)
            return false;
        do {
            if (getKey().equals(key))
                return true;
        }
        while (previous());
        return false;
    }



    /**
     * When the cursor is not yet on an entry it first steps onto the first one and tests it, then
     * carries on with the loop below.
     */
    public boolean next (String key) {
        if (getKey() == null) {
            if (next()) {
                if (getKey().equals(key))
                    return true;
            }
            else
                return false;
        }
        do {
            if (next()) {
                if (getKey().equals(key))
                    return true;
            }
            else
                return false;
        }
        while (true);
    }



    /**
     * Scans backward from the current position and never tests the current entry; a cursor not on
     * an entry gives false.
     */
    public boolean previous (String key) {
        if (getKey() == null)
            return false;
        do {
            if (previous()) {
                if (getKey().equals(key))
                    return true;
            }
            else
                return false;
        }
        while (true);
    }


}


}
