/*
 * Static helpers that convert between arrays, Vectors and Enumerations; null or empty inputs
 * mostly give null rather than empty results.
 */
package com.wm.app.tn.util;

import com.wm.app.tn.err.SystemLog2;
import com.wm.util.sort.QuickSort;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

/** 
  * Array utilities.
  *
  */
public class Arrays
{
    public static boolean contains(Object ary[], Object o)
    {
	// A null array is treated as containing every element, while a null element never matches a
	// non-null array.
	if (ary == null)
	    return true;
	if (o == null)
	    return false;
	for (int i = 0; i < ary.length; i ++ )
	    if (o.equals(ary[i]))
		return true;
	return false;
    }


    public static Enumeration enumerate(Object ary[]) {
	// Callers must check for null, since an empty array does not yield an empty enumeration.
	return (ary == null || ary.length == 0 ? null : new ArrayEnumeration(ary));
    }
    
	public static Vector getVector(Object ary[]) {
		if (ary == null || ary.length == 0) return null;
		Vector v = new Vector();
		if (ary != null) {
			for (int i=0; i<ary.length; i++) {
				v.addElement(ary[i]);
			}
		}
		return v;			
	}

	public static Object[] getGenericArray(Vector v) {
		if (v == null || v.size()==0) return null;
		Object[] ary = new Object[v.size()];		
		v.copyInto(ary);
		return ary;
	}

	public static Object getSpecificArray(Vector v, Class c) {
		if (v == null || v.size()==0 || c == null) return null;
		
		// The result's runtime type is an array of c, so it can be cast to, for example, String[];
		// copyInto throws ArrayStoreException if an element does not fit that type.
		Object[] ary = (Object[]) Array.newInstance(c,v.size());
		v.copyInto(ary);
		return ary;
	}

	public static String[] sortStringEnumeration( Enumeration e) {
		if (e == null)
			return null;

		Vector v = new Vector();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o instanceof String) {
				v.addElement((String)o);
			} else {
				// Any non-String element aborts the whole sort with IllegalArgumentException.
				throw new IllegalArgumentException(SystemLog2.clientFormat(2,1019));
			}
		}
		String[] ary = new String[v.size()];
		v.copyInto(ary);
		ary = QuickSort.sort(ary);
		return ary;
		
	}

}
