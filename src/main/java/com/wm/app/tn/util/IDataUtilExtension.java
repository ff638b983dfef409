package com.wm.app.tn.util;

import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.util.Vector;

/**
 * Static utility methods to get smart in some frequent usecases.
 */
public class IDataUtilExtension extends IDataUtil {
	
	/**
	 * Returns a deep clone of given IData object.
	 */
	public static IData smartClone(IData src) throws IOException {
		return utilDeepClone(src);
	}

	/** alias */
	public static IData utilDeepClone(IData src) throws IOException {
		IData clone = null;
		// always deep clone
		clone = IDataUtil.deepClone(src);
		
		return clone;
	}

	/**
	 * Returns a copy of given IData source in the destination type provided
	 * if the IData source does not already be of type cls (if it is not a cls
	 * an instance it creates a new cls instance and copies all the fields of
	 * the source IData into the new IData)
	 * If the destination IData cannot be instantiated, returns null.
	 */
	public static IData safeCast(IData src, Class cls) {
		// If src is already of type cls it is returned itself, not copied.
		if (cls.isAssignableFrom(src.getClass())) {
			// if src has same type as dst, need not do anything
			return src;
		}
		IData dst = null;
		try {
			// cls needs an accessible no-argument constructor; any failure to create or copy
			// yields null.
			dst = (IData) cls.newInstance();
			IDataUtil.copy(src, dst);
		} catch (Exception e) {
			dst = null;
		}
		return dst;
	}


	/**
	 * Get a nested value from outer IData structure. The "path" is the name of the
	 * element in the structure with a "/" to separate nested names. Any element
	 * in the path, except the last one, will be expected to be an internal node in
	 * in the document structure. For example, with the structure 
	 * <pre>
	 *   &lt;Bread&gt;
     *     &lt;White&gt;French&lt;/White&gt;
     *     &lt;Brown&gt;Whole Wheat&lt;/Brown&gt;
     *   &lt;Bread&gt;
     * </pre>
     * to get the "French" value, you would use the path:
     * <pre>
     *	Bread/White
     * </pre>
	 *
 	 * @param	outer - the outer document in a nested structure of
 	 	IData nodes and elements
	 * @param	path - path of the value to get, e.g. "Row/columns/color"
	 * @returns the value 
	 */
	public static Object nestedGet(IData outer, String path) {

		// Check to see if we have a nested path
		int idx = path.indexOf("/");
		// A path with no "/" or with a leading "/" is treated as a single key.
		if (idx <= 0) {
			// Root element
			return ValuesEmulator.get(outer, path);
		}

		// Get name of the next nested element
		String car = path.substring(0, idx);
		// Any array referencing?
		int car_idx = -1;
		// An index such as "Row[2]" selects an element of an IData array; a bracket at position 0
		// is not treated as an index.
		if (car.indexOf("[") > 0) {
			int start = car.indexOf("[");
			int end = car.indexOf("]");
			try {
				String s_idx = car.substring(start + 1, end);
				car_idx = Integer.parseInt(s_idx);
				car = car.substring(0, start);
			} catch (Exception e) {
				// A missing "]" or a non-numeric index raises IllegalArgumentException.
				throw new IllegalArgumentException(SystemLog2.clientFormat(2, 1020, car));
			}
		}

		// Get the inner node
		IData inner = null;
		if (car_idx < 0) {
			// The cast fails with ClassCastException if the value under car is not an IData.
			inner = (IData)ValuesEmulator.get(outer, car);
			if (inner == null) {
				return null;
			}
		}
		else {
			// array
			IData[] ary = (IData[]) ValuesEmulator.get(outer, car);
			// An index past the end of the array returns null rather than throwing.
			if (ary == null || ary.length < (car_idx+1)) {
				return null;
			}
			// accessing the array element only
			inner = ary[car_idx];
		}

		// Create the remainder of the nested path
		String cdr = path.substring(idx + 1);

		// recurse
		return nestedGet(inner, cdr);
	}

	/**
	 * put an element deeply nested into an IData. The "path" is the name of the
	 * element in the structure with a "/" to separate nested names. Any element
	 * in the path, except the last one, will be expected to be an internal node in
	 * in the document structure. Any element in the path that does not exist yet
	 * will be created as an internal node. e.g. with the structure
	 * <pre>
	 *   &lt;Bread&gt;
     *     &lt;White&gt;French&lt;/White&gt;
     *     &lt;Brown&gt;Whole Wheat&lt;/Brown&gt;
     *   &lt;Bread&gt;
     * </pre>
     *  if you do a nestedPut with path "Bread/Mixed Grain" and a value of
     *  "Seven Grain" the document would have the following structure:
     * <pre>
     *   &lt;Bread&gt;
     *     &lt;White&gt;French&lt;/White&gt;
     *     &lt;Brown&gt;Whole Wheat&lt;/Brown&gt;
     *     &lt;Mixed Grain&gt;Seven Grain&lt;/Mixed&gt;
     *   &lt;Bread&gt;
     * </pre>
 	 * The 'path' is a normal string with "/" separating names in the path.
	 *
 	 * @param	outer The outer document in a nested structure of IData nodes and elements
	 * @param	path Path of the value to put, e.g. "Row/columns/color"
	 * @param   val  the object value to put into the structure
	 *
	 */
	public static void nestedPut(IData outer, String path, Object val) {

		// Check to see if we have a nested path
		int idx = path.indexOf("/");
		// Only the last path segment is put; index syntax in it is not parsed.
		if (idx <= 0) {
			// Root level values can be put directly
			ValuesEmulator.put(outer, path, val);
			return;
		}

		// Get name of the next nested element
		String car = path.substring(0, idx);
		// Any array referencing?
		int car_idx = -1;
		if (car.indexOf("[") > 0) {
			int start = car.indexOf("[");
			int end = car.indexOf("]");
			try {
				String s_idx = car.substring(start + 1, end);
				car_idx = Integer.parseInt(s_idx);
				car = car.substring(0, start);
			} catch (Exception e) {
				throw new IllegalArgumentException(SystemLog2.clientFormat(2, 1020, car));
			}
		}

		// Create the new parent
		IData inner = null;
		if (car_idx < 0) {
			// put into a normal IData
			inner = (IData)ValuesEmulator.get(outer, car);
			if (inner == null) {
				// Create an IData for inner nodes
				inner = IDataFactory.create(1);
				ValuesEmulator.put(outer, car, inner);
			}
		}
		else {
			// into array
			IData[] ary = (IData[]) ValuesEmulator.get(outer, car);
			if (ary == null) {
				// create an empty array with top element filled
				ary = new IData[car_idx+1];
				// Slots below car_idx are left null; e.g. "Row[2]/x" on a missing array creates
				// three slots with only index 2 filled.
				ary[car_idx] = IDataFactory.create(1);
				inner = ary[car_idx];
				ValuesEmulator.put(outer, car, ary);
			}
			else if (ary.length < (car_idx+1)) {
				// A short array is replaced with a longer copy and the existing elements are kept.
				IData[] ary2 = new IData[car_idx+1];
				System.arraycopy(ary, 0, ary2, 0, ary.length);
				ary2[car_idx] = IDataFactory.create(1);
				inner = ary2[car_idx];
				// replace the array with the enlarged one
				ValuesEmulator.put(outer, car, ary2);
			}
			else {
				// accessing the array element, creating it if the slot is empty
				inner = ary[car_idx];
				if (inner == null) {
					inner = IDataFactory.create(1);
					ary[car_idx] = inner;
				}
			}
		}

		// Create the remainder of the nested path
		String cdr = path.substring(idx + 1);

		// recurse
		nestedPut(inner, cdr, val);
	}

	/**
	 * Create an IData and fill it from a 2D array of Object. The
	 * outer array contains [name][value] pairs. If the name contains 
     * a "/" character, the id will be processed as a nested
     * path and its value will be put nestedly in the IData.
	 * The 'path' is a normal string with "/" separating names in the path.
	 *
	 * @param	data the 2D array of objects used to fill the IData
	 * @return an IData likely containing a nested structure and values
	 */
	public static IData nestedCreate(Object[][] data) {

		// Create top level IData
		IData outer = IDataFactory.create(1); 

		if (data != null) {
			// Populate a IData with nested structure and the values
			// provided in 'data'
			for (int i = 0; i < data.length; i++) {
				// Create a nested entry
				nestedPut(outer, (String)data[i][0], data[i][1]);
			}
		}
		return outer;
	}
	
	/**
	 * Compares two IData. It may traverse the iterate throught
	 * the two IDatas simultaneously. In order to to this, the data
	 * should be of same type
	 * @param d1
	 * @param d2
	 * @return true if both the IDatas are same in terms of both the data
	 * and type else false
	 */
	public static boolean equals(IData d1, IData d2) {
		// Keys and values are compared in cursor order, so the same entries in a different order
		// compare unequal.
		if ((d1 != null) && (d2 != null)) {
			boolean ret = true;
			IDataCursor cursor1 = d1.getCursor();
			IDataCursor cursor2 = d2.getCursor();
			cursor1.first();
			cursor2.first();
			boolean hasMoreData = cursor1.hasMoreData();
			while (true) {
				String k1 = cursor1.getKey();
				String k2 = cursor2.getKey();
				// A null first key, as in an empty d1, matches only a null key in d2.
				if (k1 == null) {
					ret = (k2 == null);
					break;
				}
				if ((k2 != null) && k1.equals(k2)) {
					Object o1 = cursor1.getValue();
					Object o2 = cursor2.getValue();
					if ((o1 != null) && (o2 != null)) {
						// Values must be of exactly the same class; a subclass never matches.
						if (o1.getClass() == o2.getClass()) {
							if (!_equals(o1, o2)) {
								ret = false;
								break;
							}
						}
						else {
							ret = false;
							break;
						}
						hasMoreData = cursor1.next();
						boolean hasMoreDataC2 = cursor2.next();
						if (!hasMoreData && hasMoreDataC2) {
							ret = false;
							break;
						}
						if (!hasMoreData) {
							break;
						}
					}
					else if (o1 == o2) {
						hasMoreData = cursor1.next();
						if (hasMoreData != cursor2.next()) {
							ret = false;
							break;
						}
						if (!hasMoreData) {
							break;
						}
					}
					else {
						ret = false;
						break;
					}
				}
				else {
					ret = false;
					break;
				}
			}
			// Any entries left in d2 after d1 is exhausted make the result false.
			if (cursor2.hasMoreData()) {
				ret = false;
			}
			cursor1.destroy();
			cursor2.destroy();
			return ret;
		}
		else if (d1 == d2) {
			return true;
		}
		else {
			return false;
		}
	}

	private static boolean _equals(Object o1, Object o2) {
		if ((o1 != null) && (o2 != null)) {
			// Object arrays and Vectors are compared element by element, recursing into nested
			// IData.
			if (o1 instanceof Object[]) {
				if (o2 instanceof Object[]) {
					Object[] oo1 = (Object[])o1;
					Object[] oo2 = (Object[])o2;
					if (oo1.length == oo2.length) {
						for (int i=0; i < oo1.length; i++) {
							if (!_equals(oo1[i], oo2[i])) {
								return false;
							}
						}
						return true;
					}
					else {
						return false;
					}
				}
				else {
					return false;
				}
			}
			else if (o1 instanceof IData) {
				if (o2 instanceof IData) {
					return equals((IData)o1, (IData)o2);
				}
				else {
					return false;
				}
			}
			else if (o1 instanceof Vector) {
				if (o2 instanceof Vector) {
					Vector v1 = (Vector)o1;
					Vector v2 = (Vector)o2;
					if (v1.size() == v2.size()) {
						for (int j=0; j < v1.size(); j++) {
							if (!_equals(v1.elementAt(j), v2.elementAt(j))) {
								return false;
							}
						}
						return true;
					}
					else {
						return false;
					}
				}
				else {
					return false;
				}
			}
			else {
				// Other values fall back to their own equals.
				return o1.equals(o2);
			}
		}
		else if (o1 == o2) {
			return true;
		}
		else {
			return false;
		}
	}

}
