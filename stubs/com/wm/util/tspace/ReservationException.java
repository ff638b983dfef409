/* Stand-in for the host server API (com.wm.util.tspace): temporary space reservations over temporary files; written from this project's callers. */
package com.wm.util.tspace;

public class ReservationException extends Exception {
    private final Throwable wrapped;

    public ReservationException(Throwable wrapped) {
        super(wrapped == null ? null : wrapped.toString(), wrapped);
        this.wrapped = wrapped;
    }

    public ReservationException(String message) {
        super(message);
        this.wrapped = null;
    }

    public Throwable getWrapped() {
        return wrapped;
    }
}
