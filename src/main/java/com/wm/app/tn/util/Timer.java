package com.wm.app.tn.util;

import com.wm.app.tn.err.SystemLog2;

/**
 * A utility for timing activities. Used by the developer,
 * this allows you to calculate the difference in time between
 * a pair of points. Sends messages to System.err. Should not
 * be used in production code.
 */
public class Timer {

	/**
	 * -1 means stopped; start refuses to run again until stop resets it.
	 */
	private long time = -1L;    
	
	public void start() {
		start(null);	
	}

	public void start(String msg) {
		if (time != -1L) {
			throw new IllegalStateException(SystemLog2.clientFormat(2, 1029));
		}
		time = System.currentTimeMillis();
		if (msg != null) {
			System.err.println(msg);
		}
	}
	
	public void mark() {
		mark(null);	
	}

	public void mark(String msg) {
		if (time == -1L) {
			throw new IllegalStateException(SystemLog2.clientFormat(2, 1030));
		}
		if (msg == null) {
			System.err.println(Long.toString(System.currentTimeMillis() - time));
		} else {
			// Prints milliseconds since start or the last reset, e.g. "250  msg".
			System.err.println(Long.toString(System.currentTimeMillis() - time) + "  " + msg);
		}
	}

	public void reset() {
		reset(null);	
	}

	/**
	 * Unlike start, this works from either state and restarts the count.
	 */
	public void reset(String msg) {
		time = System.currentTimeMillis();
		if (msg != null) {
			System.err.println(msg);
		}
	}

	public void stop() {
		stop(null);	
	}

	public void stop(String msg) {
		time = -1L;
		if (msg != null) {
			System.err.println(msg);
		}
	}

}
