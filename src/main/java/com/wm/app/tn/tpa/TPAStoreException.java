package com.wm.app.tn.tpa;

import com.wm.app.tn.db.SQLExceptionEnumeration;
import com.wm.app.tn.err.WrappedException;

import java.sql.SQLException;

/***
 * The <b>TPAStoreException</b> class defines exceptions that are generated during
 * any of the database transaction operations.
 ****/
public class TPAStoreException extends WrappedException
{
	public TPAStoreException(String msg) { super(msg); }
	public TPAStoreException(String msg, Exception e) {
		// The cause is attached through WrappedException rather than passed as a Java cause.
		this(msg);
		addException(e);
	}
	public TPAStoreException(String msg, SQLException e) {
		this(msg);
		// The SQLException overload is chosen whenever the static type is SQLException, so its
		// whole chain is recorded.
		addExceptions(new SQLExceptionEnumeration(e));
	}
}
