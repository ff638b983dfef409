package com.wm.app.tn.tspace;

/**
 * Delegates to com.wm.util.tspace.ReservationAgent.
 */
public class ReservationAgent {
	
	/**
	 * Static field, so every call to current() replaces the delegate shared by all instances.
	 */
	static com.wm.util.tspace.ReservationAgent _reservationAgent = null;
	/**
	 * Gets the ReservationAgent instance.
	 * @return a reference to the ReservationAgent
	 */
	public static ReservationAgent current() {
	  // Returns a new wrapper on each call; the latest delegate is the one all wrappers use.
	  return new ReservationAgent(com.wm.util.tspace.ReservationAgent.current());
	}
	/**
	 * Constructor
	 * @param ra instance of ReservationAgent
	 */	
	private ReservationAgent(com.wm.util.tspace.ReservationAgent ra ) {
		_reservationAgent = ra;
	}
	/**
	 * Creates a new reservation.
	 * @param capacity the size to use for setting the temp space reservation capacity
	 * @return a reference to the reservation
	 */
	public Reservation createReservation(long capacity) throws ReservationException {
		try {
			com.wm.util.tspace.Reservation res = _reservationAgent.createReservation(capacity);
			return new ReservationImpl(res);
		}
		catch(com.wm.util.tspace.ReservationException re) {
			// The exception itself is wrapped here, while resizeReservation wraps its getWrapped()
			// cause.
			throw new ReservationException(re);
		}	
	}
	/**
	 * Resets the size of the reservation. Resizing a reservation will allow you to make 
	 * the maximum capacity of the reservation larger or smaller.
	 * @param reservation reference to an existing reservation
	 * @param newCapacity the new reservation size
	 */
	public void resizeReservation(Reservation reservation, long newCapacity) throws ReservationException {
		try {
			// Only reservations created by this class can be passed; any other Reservation throws
			// ClassCastException.
			ReservationImpl resImpl = (ReservationImpl)reservation;
			_reservationAgent.resizeReservation(resImpl.getReservation(), newCapacity);	
		}
		catch(com.wm.util.tspace.ReservationException re) {
			throw new ReservationException(re.getWrapped());
		}
	}		
	/**
	 * Gets a reservation reference from a soft reference.
	 * @param softReference a soft reference to the reservation
	 * @return a reference to the reservation
	 */
	public Reservation getReservation(String softReference) {
		com.wm.util.tspace.Reservation res = _reservationAgent.getReservation(softReference);		
		// A null lookup result is returned as null rather than wrapped.
		if (res == null) {
			return null;
		}
		return new ReservationImpl(res);
	}
	
}
