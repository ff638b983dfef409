package com.wm.app.tn.profile;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains routines for converting Vectors to Arrays and vice versa.
 */
public class ArrayVector {
  /**
   * Convert a Vector of Contact objects to an array.
   *
   * @param v      the vector
   * @return the array containing Contact objects
   */
  public static Contact[] contactsToArray(Vector v) {
    // copyInto throws if any element is not a Contact; the other typed converters behave the same
    // for their own types.
    Contact[] c = new Contact[v.size()];
    v.copyInto(c);
    return c;
  }

  /**
   * Convert a Vector of Address objects to an array.
   *
   * @param v      the vector
   * @return the array containing Address objects
   */
  public static Address[] addressesToArray(Vector v) {
    Address[] c = new Address[v.size()];
    v.copyInto(c);
    return c;
  }
  
  public static Destination[]destinationsToArray(Vector v){
    Destination[] c = new Destination[v.size()];
    v.copyInto(c);
    return c;
  }

  public static ID[] idsToArray(Vector v) {
    ID[] c = new ID[v.size()];
    v.copyInto(c);
    return c;
  }

  /**
   * Convert a vector of Strings to an array of strings
   * @param v the Vector to be converted
   * @return the String array
   */
  public static String[] stringsToArray(Vector v) {
    // Only this converter accepts a null vector; the others dereference v directly.
    if(v==null) return null;
    String[] c = new String[v.size()];
    v.copyInto(c);
    return c;
  }

  // Interleaves the strings of the vector with the separator.
  public static String[] stringsToSepArray(Vector v, String sep)
  {
    // For n strings the result has 2n-1 slots: three strings give a, sep, b, sep, c. An empty
    // vector gives a size of -1, so the allocation throws.
    String[] a = new String[v.size()*2 - 1];
    for (int i=0; i < v.size(); i++)
    {
      a[2*i] = (String)v.elementAt(i);
      // Leaves out the separator after the last string.
      if (2*i+1 < a.length)
        a[2*i+1] = sep;
    }
    return a;
  }

  public static Vector fieldgroupToVector(FieldGroup[] fieldgroups)
  {
    Vector fieldgroupVector = new Vector(fieldgroups.length);
    for(int idx=0; idx<fieldgroups.length; idx++)
    {
      fieldgroupVector.addElement(fieldgroups[idx]);
    }
    return fieldgroupVector;
  }

  /**
   * Fills the array in enumeration order; any element that is not a FieldGroup throws
   * ClassCastException.
   */
  public static FieldGroup[] fieldgroupToArray(Vector v){
    int count=0;
    int vectorSize = v.size();
    FieldGroup[] fieldgroup = new FieldGroup[vectorSize];
    for(Enumeration list = v.elements(); list.hasMoreElements();){
      FieldGroup obj = (FieldGroup)list.nextElement();
      fieldgroup[count++] = obj;
    }
    return fieldgroup;
  }


  /**
   * Convert an array of Extended objects to a Vector
   * @param extended the ExtendedProfileField[] to be converted
   * @return the Vector of data
   */
  public static Vector extendedToVector(ExtendedProfileField[] extended)
  {
    Vector extendedVector = new Vector(extended.length);
    for(int idx=0; idx<extended.length; idx++)
    {
      extendedVector.addElement(extended[idx]);
    }
    return extendedVector;
  }

  /**
   * Convert a Vector of Extended objects to an array
   * @param v the Vector to be converted
   * @return the array of ExtendedProfileField objects
   */
  public static ExtendedProfileField[] extendedToArray(Vector v){
    int count=0;
    int vectorSize = v.size();
    // Same pattern as fieldgroupToArray, but every element must be an ExtendedProfileField.
    ExtendedProfileField[] fieldgroup = new ExtendedProfileField[vectorSize];
    for(Enumeration list = v.elements(); list.hasMoreElements();){
      ExtendedProfileField obj = (ExtendedProfileField)list.nextElement();
      fieldgroup[count++] = obj;
    }
    return fieldgroup;
  }

}
