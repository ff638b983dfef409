/*
 * An Enumeration with no elements: hasMoreElements always returns false, and nextElement always
 * throws NoSuchElementException.
 */
package com.wm.app.tn.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class EmptyEnumeration implements Enumeration
{
	public final boolean hasMoreElements() { return false;             }
	public final Object  nextElement()     throws NoSuchElementException
	{ throw new NoSuchElementException();               }
}
