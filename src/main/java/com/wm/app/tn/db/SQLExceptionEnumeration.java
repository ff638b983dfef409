package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
* Allows iteration through a JDBC driver <code>SQLException</code>, 
* because SQLExceptions are "chained" together, Enumeration iterates
* through each SQLException in the chain (i.e. actually a linked list).
* Code using SQLException's can/should call hasMoreElements,nextElement
*
*/
public class SQLExceptionEnumeration implements Enumeration{

   	/**
   	 * The next exception to hand out; null once the chain is used up.
   	 */
   	SQLException err;
	
	public SQLExceptionEnumeration(SQLException err){
		this.err=err;
	}
	
	/**
	 * Tests if this enumeration contains more elements.
	 * @return <code>true</code> if and only if this enumeration object
	 *           contains at least one more element to provide;
	 *          <code>false</code> otherwise.
	 */
	public boolean  hasMoreElements()
	{
		return(err==null?false:true);
	}
    	
	
	/**
	 * Returns the next element of this enumeration if this enumeration
	 * object has at least one more element to provide. 
	 *
	 * @return     the next element of this enumeration.
	 * @exception  NoSuchElementException  if no more elements exist.
	 */
	public Object nextElement() 
	{
		if (err == null) {
			throw (new NoSuchElementException(SystemLog2.clientFormat(0, 2158)));
		}
	    SQLException s = err;
	    // Advance before returning, so each chained exception is returned once, in chain order.
	    err = err.getNextException();
	    return(s);
	}    
}
