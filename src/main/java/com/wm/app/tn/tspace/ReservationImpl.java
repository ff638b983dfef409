/*
 * Adapts a com.wm.util.tspace reservation to this package's Reservation interface by forwarding
 * each call to the wrapped object.
 */
package com.wm.app.tn.tspace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Reservation backed by a com.wm.util.tspace reservation.
 */
public class ReservationImpl implements Reservation
{
		private  com.wm.util.tspace.Reservation _reservation = null;

	ReservationImpl( com.wm.util.tspace.Reservation reservation) {
		_reservation = reservation;
	} 
	
	/**
	 * ReservationAgent.resizeReservation casts to this class and uses this accessor to reach the
	 * wrapped reservation.
	 */
	public com.wm.util.tspace.Reservation getReservation() {
		return _reservation;
	}
	
	public InputStream getInputStream() throws IOException {
		return _reservation.getInputStream();
	}
	public OutputStream getOutputStream() throws IOException {
		return _reservation.getOutputStream();
	}
	public String getSoftReference() {
		return _reservation.getSoftReference();
	}
	public long getReservationSize() {
		return _reservation.getReservationSize();		
	}
	public long getUsed() {
		return _reservation.getUsed();
	}
	public URL getLocation() {
		return _reservation.getLocation() ;
	}	
}
