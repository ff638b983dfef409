/*
 * Carries a message and an optional cause; the two-argument constructor sets the message first,
 * then passes the cause to the inherited addException.
 */
package com.wm.app.tn.archive;

import com.wm.app.tn.err.WrappedException;

public class ScheduledArchivalException extends WrappedException
{
    public ScheduledArchivalException()
    {
             
    }
    
    public ScheduledArchivalException(String msg)
    {
        super(msg);
    }
    
    public ScheduledArchivalException(String msg, Exception e)
    {
        this(msg);
        this.addException(e);
    }
}
