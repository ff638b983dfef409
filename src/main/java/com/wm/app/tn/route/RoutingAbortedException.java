package com.wm.app.tn.route;

import com.wm.app.b2b.server.ServiceException;

/**
 * Used to inform the router that a service has aborted the routing process.
 */
public class RoutingAbortedException extends ServiceException {
    
    /**
     * True if the document should be saved.
     *
     */
    boolean save;
    /**
     * System and user status handed to the router. The system status starts as "ABORTED" and the
     * user status as null until setStatus is called.
     */
    String sstat, ustat;
    
    /**
     * Create a routing aborted exception.  The
     * routing process will catch this exception and
     * abort its processing.
     *
     * @param msg An indication of the reason why you
     *  decided to abort processing.
     */
    public RoutingAbortedException (String msg) {
	// The single-argument form always asks for the document to be saved.
	this(msg, true);
    }
    
    /**
     * Create a routing aborted exception.  The
     * routing process will catch this exception and
     * abort its processing.
     *
     * @param msg An indication of the reason why you
     *  decided to abort processing.
     * @param save If true, the document will be saved
     *  before processing is aborted, otherwise it won't.
     */
    public RoutingAbortedException (String msg, boolean save) {
	super(msg);
	this.save = save;
	sstat = "ABORTED";
	ustat = null;
    }
    
    /**
     * Indicates whether or not the document should
     * be saved before routing processing aborts.
     *
     * @return true if the document should be saved
     */
    public boolean getSave() {
	return save;
    }
    
    public String getSystemStatus() {
	return sstat;
    }
    
    public String getUserStatus() {
	return ustat;
    }
    
    /**
     * Replaces both statuses together; passing null for either clears that one.
     */
    public void setStatus(String sys, String usr) {
	sstat = sys;
	ustat = usr;
    }
}
