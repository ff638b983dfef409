package com.wm.app.tn.tspace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A reservation of temporary space.
 */
public  interface Reservation {
	/**
	 * Gets the soft reference to the reservation.
	 * @return the soft reference to this reservation
	 */
	public String getSoftReference();
	
	/**
	 * Gets the reservation size.
	 * @return the reservation size
	 */
	public long getReservationSize();
	
	/**
	 * Gets how much of the reservation is used.
	 * @return the amount used
	 */
	public long getUsed();
	
	/**
	 * Gets the input stream that start from the beginning of this reservation to read.
	 * @return the input stream
	 */
	public InputStream getInputStream() throws IOException;

    /**
     * Gets an output stream for writing into this reservation.
     */
    public OutputStream getOutputStream() throws IOException;

    /**
    * Return the location of the temporary space.
    */
    public URL getLocation()
	throws UnsupportedOperationException;
		    
}
