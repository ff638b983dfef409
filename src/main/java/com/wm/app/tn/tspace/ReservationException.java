/*
 * Wraps any throwable as this package's reservation exception type.
 */
package com.wm.app.tn.tspace;

public class ReservationException extends com.wm.util.tspace.ReservationException {
	public ReservationException(Throwable throwable) {
		super(throwable);
	}	
}
