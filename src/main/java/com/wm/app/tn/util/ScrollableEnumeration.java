/*
 * Wraps an Enumeration so callers can move forward, backward or to any index: each element pulled
 * from the source is kept in alreadyRead, and current holds the index of the last returned
 * element, -1 before the first. Reading is lazy, but size and lastElement drain the whole source.
 */
package com.wm.app.tn.util;

import com.wm.util.List;

import java.util.Enumeration;

public class ScrollableEnumeration implements Enumeration {
  
  List alreadyRead = new List();
  Enumeration remaining;
  int current;
  
  public ScrollableEnumeration(Enumeration e) {
    remaining = e;
    current = -1;
  }
  
  public Object firstElement() {
    current = -1;
    return nextElement();
  }
  
  public Object lastElement() {
    // Positions one before the end so nextElement returns the last element; with 100 elements
    // current becomes 98 and element 99 is returned.
    current = Math.max(size()-2, -1);
    return nextElement();
  }
  
  public Object elementAt(int idx) {
    fillTo(idx);
    // An index past the end returns null and leaves current unchanged.
    if(alreadyRead.size() <= idx) return null;
    current = idx;
    return alreadyRead.elementAt(idx);
  }
  
  public Object nextElement() {
    int next_current = current + 1;

    int i = fillTo(next_current);
    // fillTo returns one past the last cached index, so i > next_current means the element exists;
    // otherwise null comes back and current stays put.
    if(i > next_current) {
      current = next_current;
      return alreadyRead.elementAt(next_current);
    }
    return null;
    
  }
  
  public Object previousElement() {    
    // Returns the element at current, then steps back, so right after nextElement gives element 5,
    // previousElement gives 5 again, then 4.
    return current < 0 ? null : alreadyRead.elementAt(current--);
  }
  
  public boolean hasMoreElements(){
    return (current < alreadyRead.size()-1) ? true :
            remaining.hasMoreElements();
  }

  /** this can get expensive
   */
  public int size() {
    while(remaining.hasMoreElements()) {
      alreadyRead.addElement(remaining.nextElement());
    }
    return alreadyRead.size();
  }
  
  /* for internal use */
  // fill the list up to the specified index, return the number of elements read so far
  private int fillTo(int idx) {
    int i;
    for(i=alreadyRead.size(); i<=idx &&     remaining.hasMoreElements(); i++) {                        
      Object o = remaining.nextElement();                                   

      alreadyRead.addElement(o);
    }

    return i;
  }
  
  public String toString(){
    StringBuffer s = new StringBuffer();
    s.append("current: ").append(current).append("\n");
    s.append("alreadyRead: ").append(alreadyRead).append("\n");
    s.append("Remaining: ").append(remaining).append("\n");
    return s.toString();
  }
  
  public static void main(String[] args){
    List l = new List();
    for(int i=0; i<100; i++) l.addElement(Integer.toString(i));
    
    ScrollableEnumeration s = new ScrollableEnumeration(l.elements());
    System.err.println("first = " + s.firstElement());
    for(int i=0; i<10; i++) System.err.println("next = " + s.nextElement());
    System.err.println();
    System.err.println("last = " + s.lastElement());
    for(int i=0; i<10; i++) System.err.println("previous = " + s.previousElement());
  }
}
