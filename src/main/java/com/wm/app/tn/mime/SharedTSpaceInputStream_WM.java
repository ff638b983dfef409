package com.wm.app.tn.mime;

import com.wm.app.tn.tspace.ReservationImpl;
import com.wm.util.tspace.Reservation;

import java.io.IOException;
import java.io.InputStream;

/**
 * SharedTSpaceInputStream_WM is a specialized class that is used for getting input from a TemporarySpace reservation object.
 * 
 */
public class SharedTSpaceInputStream_WM extends BaseSharedInputStream_WM {

	Reservation _tspaceRef;

	/**
	 * @param tspaceid The temporary space reservation to read from
	 * @throws IOException
	 */
	public SharedTSpaceInputStream_WM(Reservation tspaceid) throws IOException {
		// Delegates with a default read buffer of 1024 bytes.
		this(1024, tspaceid);
	}

	public SharedTSpaceInputStream_WM(int buffer, Reservation tspaceid) throws IOException {
		super(buffer);
		_tspaceRef = tspaceid;
		_src = getSrc();
	}

	protected SharedTSpaceInputStream_WM(long start, long end, int buffer, Reservation tspaceid) throws IOException {
		super(start, end, buffer);
		_tspaceRef = tspaceid;
		_src = getSrc();
		// Each view gets a new stream from the reservation and discards bytes up to start.
		skip(_start); // skip any non-included bytes
	}
	
	/**
	 * Accepts the tn reservation type and stores its underlying reservation, so the cast fails for
	 * any other implementation.
	 */
	public SharedTSpaceInputStream_WM(int buffer, com.wm.app.tn.tspace.Reservation tspaceid) throws IOException {
		super(buffer);
		ReservationImpl resImpl = (ReservationImpl)tspaceid;
		_tspaceRef = resImpl.getReservation();
		_src = getSrc();
	}

	protected InputStream getSrc() throws IOException {
		InputStream retval = null;
		// A null reservation leaves the source null, so reads on such a stream have no data behind
		// them.
		if (_tspaceRef != null) {
				retval = _tspaceRef.getInputStream();
		}
		return retval;
	}

	@Override
	public BaseSharedInputStream_WM getStream(long start, long end) throws IOException {
		// Views share the same reservation object and each opens its own input stream on it.
		return new SharedTSpaceInputStream_WM(start, end, _buffer, _tspaceRef);
	}

}
