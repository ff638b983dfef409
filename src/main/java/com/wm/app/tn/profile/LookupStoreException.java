/*
 * Exception for lookup store failures, holding a message plus, optionally, its cause; a general
 * cause is attached with addException, while an SQLException is wrapped in SQLExceptionEnumeration
 * and passed to addExceptions.
 */
package com.wm.app.tn.profile;

import com.wm.app.tn.db.SQLExceptionEnumeration;

import java.sql.SQLException;

/**
 **************************************************************
 *
 * Exception for handling errors in the lookup store
 *
 **************************************************************
 */
public class LookupStoreException extends ProfileStoreException {

	/**
	 **************************************************************
	 *
	 * constructor
	 *
	 **************************************************************
	 */
	public LookupStoreException(String msg)	{
		super(msg);
	}

	/**
	 **************************************************************
	 *
	 * constructor
	 *
	 **************************************************************
	 */
	public LookupStoreException(String msg, Exception e) {
		// Sets the message first through the one-argument constructor, then attaches the cause.
		this(msg);
		addException(e);
	}

	/**
	 **************************************************************
	 *
	 * constructor
	 *
	 **************************************************************
	 */
	public LookupStoreException(String msg, SQLException e) {
		this(msg);
		// Java picks this more specific overload whenever the argument's static type is
		// SQLException, so such causes never reach the Exception constructor.
		addExceptions(new SQLExceptionEnumeration(e));
	}
}
