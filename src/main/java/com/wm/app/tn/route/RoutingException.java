package com.wm.app.tn.route;

import com.wm.app.tn.db.SQLExceptionEnumeration;
import com.wm.app.tn.err.WrappedException;

import java.sql.SQLException;

/**
 *
 * Routing exception.
 */

public class RoutingException extends WrappedException {

    /**
    * Construct an RoutingException.
    *
    * @param msg the message.
    *
    */
    public RoutingException(String msg) {
        super(msg);
    }


    /**
    * Construct an RoutingException.
    *
    * @param msg the message.
    * @param e the wrapped exception.
    *
    */
    public RoutingException(String msg, Exception e) {
        // Chains to the message-only constructor before attaching the cause.
        this(msg);
        addException(e);
    }


    /**
    * Construct an RoutingException from an SQLException.
    *
    * @param msg the message.
    * @param e the wrapped exception.
    *
    */
    public RoutingException(String msg, SQLException e) {
        // The SQLException is passed through SQLExceptionEnumeration rather than added as a single
        // exception.
        this(msg);
        addExceptions(new SQLExceptionEnumeration(e));
    }
}
