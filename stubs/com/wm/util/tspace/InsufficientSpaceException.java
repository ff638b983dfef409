/* Stand-in for the host server API (com.wm.util.tspace): temporary space reservations over temporary files; written from this project's callers. */
package com.wm.util.tspace;

/** The reservation would go past the space allowed. */
public class InsufficientSpaceException extends ReservationException {
    public InsufficientSpaceException(String message) {
        super(message);
    }
}
