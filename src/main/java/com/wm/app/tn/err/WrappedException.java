/*
 * Gathers several exceptions inside one service exception so they can be reported together.
 * addException flattens an SQLException chain by following getNextException, so each linked
 * exception becomes its own entry. firstException and nextException share the idx cursor:
 * firstException resets it to zero and each nextException call advances it by one. The print and
 * getMessage methods walk the list through that same cursor, so calling them moves the position of
 * any caller that is iterating.
 */
package com.wm.app.tn.err;

import com.wm.app.b2b.server.ServiceException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Wrappers for exceptions
 *
 */
public class WrappedException extends ServiceException {
    
    /**
     * Created on the first addException call; while it is null, nextException returns null, so the
     * print methods fall back to this exception's own stack trace.
     */
    Vector exceptionList = null;
    
    int idx = 0;
    
    public WrappedException () {
        super ();
    }
    public WrappedException (String msg) {
        super (msg);
    }
    
    public void addException (Exception e) {
        if (exceptionList == null)
            exceptionList = new Vector ();
        
        if (e instanceof SQLException) {
			// A chain of three linked SQLExceptions adds three entries, kept in chain order.
			while (e != null) {
				exceptionList.addElement (e);
				e = ((SQLException)e).getNextException ();
			}
        }
        else {
            exceptionList.addElement (e);
        }
    }
    
    public void addExceptions (Enumeration e) {
        while (e.hasMoreElements ()) 
            addException ((Exception)e.nextElement ());
    }
    
    public Exception firstException () {
        idx = 0;
        return nextException ();
    }
    
    public Exception nextException () {
        if (exceptionList == null)
            return null;
        
        if (idx >= 0 && idx < exceptionList.size ()) 
            return (Exception)exceptionList.elementAt (idx++);
        
        return null;
    }
    
    public void printStackTrace () {
        printStackTrace (System.err);
    }
    
    public void printStackTrace (PrintStream p) {
        Exception e = firstException ();
        Exception last = null;
        while (e != null) {
            last = e;
            p.println (SystemLog2.getMessage (e));
            e = nextException ();
        }
        // Only the last entry's full stack trace is printed; each earlier entry gets a single line
        // from SystemLog2.getMessage.
        if (last != null) 
            last.printStackTrace (p);
        else
            super.printStackTrace (p);
    }
    
    public void printStackTrace (PrintWriter p) {
        Exception e = firstException ();
        Exception last = null;
        while (e != null) {
            last = e;
            p.println (SystemLog2.getMessage (e));
            e = nextException ();
        }
        if (last != null) 
            last.printStackTrace (p);
        else
            super.printStackTrace (p);
    }
    
    public String getMessage () {
        int i = 0;
        StringBuffer s = new StringBuffer (super.getMessage () + "\n");
	Exception e = firstException ();

        // Entries are numbered from zero, e.g. a tab, then "(0) java.sql.SQLException: " followed
        // by its localized message.
        while (e != null) {
            s.append ("\t(" + i + ") " + e.getClass ().getName () + ": " +
                      e.getLocalizedMessage () + "\n");
            e = nextException ();
            i++;
        }
        return s.toString ();
    }
}
