/*
 * Walks an array in index order; a null array behaves as empty.
 */
package com.wm.app.tn.util;

import java.util.Enumeration;

/** 
  * Enumeration for arrays.
  *
  */
public class ArrayEnumeration
    implements Enumeration
{
    Object ary[];
    int max_index;
    int index;
    public ArrayEnumeration (Object ary[])
    {
	this.ary = ary;
	max_index = (ary == null ? 0 : ary.length);
	index = 0;
    }

    final public boolean hasMoreElements()
    {
	return (index < max_index);
    }

    final public Object nextElement()
    {
	// After the end this returns null instead of throwing NoSuchElementException.
	return (hasMoreElements() ? ary[index++] : null);
    }
}
