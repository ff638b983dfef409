package com.wm.app.tn.db;

import com.wm.app.tn.err.WrappedException;

/**
 * Wrapper class used to join to fill out any nested exceptions when receiving
 * args
 * 
 * @see com.wm.app.tn.db.Datastore
 */
public class DatastoreException extends WrappedException {

	/**
	 * Constructs an DatastoreException with the specified detail message
	 * 
	 * @param msg
	 *            the detail message
	 */
	public DatastoreException(String msg) {
		super(msg);
	}

	/**
	 * Constructs an DatastoreException, using an original java exception. Note
	 * that the message must already be formatted.
	 * 
	 * @param msg
	 *            AN error message
	 * @param e
	 *            An original exception
	 */
	public DatastoreException(String msg, Exception e) {
		// The message must already be formatted; the cause is attached after construction.
		this(msg);

		addException(e);
	}

	/** use a standard message... */
	public DatastoreException(Exception e) {
		// Calls the implicit no-argument super constructor, so only the wrapped exception carries
		// detail.
		addException(e);
	}

}
