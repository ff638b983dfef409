package com.wm.app.tn.onboarding;

/**
 * Thrown by the onboarding operations (invitations, templates). It carries the message, the
 * cause when one is wrapped, and the message number when the error is one of the package's own.
 */
public class OnboardingException extends Exception {

	/**
	 * Stays 0 unless the (message, errorCode) constructor set it.
	 */
	private int errorCode;

	public OnboardingException(String message) {
		super(message);
	}

	public OnboardingException(String message, Throwable cause) {
		super(message, cause);
	}

	public OnboardingException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/** The message number, or 0 when the error wraps another exception. */
	public int getErrorCode() {
		return errorCode;
	}
}
