package com.wm.app.tn.delivery;

import com.wm.app.tn.err.WrappedException;

/**
 * This exception thrown to indicate an exceptional condition occurred related
 * to delivering a DocEnvelope to a partner
 */
public class DeliveryException extends WrappedException
{
	/**
     * Constructs a <code>DeliveryException</code> with <code>null</code>
     * as its error detail message.
     */
    public DeliveryException ()
    {
        super();
    }

    /**
     * Constructs a <code>DeliveryException</code> with the specified detail
     * message. The error message string <code>msg</code> can later be
     * retrieved by the <code>{@link java.lang.Throwable#getMessage}</code>
     * method of class <code>java.lang.Throwable</code>.
     *
     * @param   msg   the detail message.
     */
    public DeliveryException (String msg)
    {
        super(msg);
    }

    /**
     * Creates a <code>DeliveryException</code> that encapsulated an Exception as well
     * as a descriptive message
     * @param msg the message
     * @param e   the exception
     */
    public DeliveryException(String msg, Exception e)
    {
        // The cause is attached via addException instead of passed to a superclass constructor.
        this(msg);
        addException(e);
    }
}
