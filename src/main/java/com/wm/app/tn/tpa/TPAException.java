package com.wm.app.tn.tpa;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/***
 * The <b>TPAException</b> class defines exceptions that are found during a TPA database
 * operation.  This exception includes severity, location, and message information.
 ****/
public class TPAException extends java.lang.Exception
{
	/**
	 * The severity.
	 */
	private String severity;

	/**
	 * The location.
	 */
	private String location;

	/**
	 * The error message.
	 */
	private String errMsg;

	/**
	 * Constructor.
	 *
	 * @param severity A <code>String</code> indicating the severity of the exception.
	 * @param location A <code>String</code> indicating the location of the error.
	 * @param errMsg A <code>String</code> holding the error message.
	 */
	public TPAException(String severity, String location, String errMsg)
	{
		// None of the three values is passed to the superclass, so getMessage() returns null; read
		// them through the getters or toString().
		this.severity = severity;
		this.location = location;
		this.errMsg =   errMsg;
	}

	/**
	 * Gets the severity of the exception.
	 *
	 * @return A <code>String</code> indicating the severity of the exception.
	 */
	public String getSeverity()
	{
		return severity;
	}

	/**
	 * Gets the location of the exception.
	 *
	 * @return A <code>String</code> indicating the location of the error.
	 */
	public String getLocation()
	{
		return location;
	}

	/**
	 * Gets the error message for the exception.
	 *
	 * @return A <code>String</code> holding the error message.
	 */
	public String getErrMsg()
	{
		return errMsg;
	}

	/**
	 * Gets the exception as an IData object.
	 *
	 * @return The exception as an IData object.
	 **/
	public IData getIData()
	{
		// A fresh IData is built on every call, so callers can change the result without affecting
		// this exception.
		IData err = IDataFactory.create();
		IDataCursor c = err.getCursor();

		// The key names severity, location and errMsg form the shape callers read; null fields are
		// inserted as they are.
		c.insertAfter("severity", severity);
		c.insertAfter("location", location);
		c.insertAfter("errMsg",   errMsg);

		c.destroy();
		return err;
	}

	/**
	 * Gets the exception information as a <code>String</code>.
	 *
	 * @return The exception information as a <code>String</code> in the form of an IData object.
	 */
	public String toString()
	{
		// The text is the IData form of the three fields, so two exceptions with equal fields
		// print the same.
		return getIData().toString();
	}
}
