/*
 * Checked exception for composite XML failures, which can wrap causes such as I/O errors.
 */
package com.wm.app.tn.acdl;

public class ACDLException extends Exception {

	private static final long serialVersionUID = 1L;

	public ACDLException() {
	}

	public ACDLException(String msg) {
		super(msg);
	}

	public ACDLException(Throwable ex) {
		super(ex);
	}

}
