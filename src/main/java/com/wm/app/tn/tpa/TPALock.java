package com.wm.app.tn.tpa;

/***
 * A <b>TPALock</b> object is used to hold a row for an update.  This is used by methods
 * that update TPAData.  If a TPALock is not released explicitly, a finalized() call
 * on the TPALock object will cause it to be released.
 * <p>
 * @see TPA
 ****/
public class TPALock
{
	/**
	 * The database lock.
	 */
	private Object dbLock;

	/**
	 * The Trading Partner Agreement.
	 */
	private TPA tpa;

	/**
	 * The severity.
	 */
	private String severity;

	/**
	 * The location.
	 */
	private String location;

	/**
	 * The error message.
	 */
	private String errMsg;

	/**
	 * The TPA lock is currently released.
	 */
	private boolean isReleased = false;

	/**
	 * Constructor.
	 *
	 * @param dbLock An <code>Object</code> used to lock the database
	 * @param tpa A {@link TPA} object to associate with the lock.
	 */
	public TPALock(Object dbLock, TPA tpa)
	{
		// The lock object is kept as given; only the store's database layer interprets it.
		this.dbLock = dbLock;

		// The TPA held here is the object the lock-based updates change in place; getTPA(TPALock)
		// in the store hands out a clone of it.
		this.tpa = tpa;
	}

	/**
	 * Sets an error for this TPALock.
	 *
	 * @param severity A <code>String</code> indicating the severity of the exception.
	 * @param location A <code>String</code> indicating the location of the error.
	 * @param errMsg A <code>String</code> holding the error message.
	 */
	public void setError(String severity, String location, String errMsg)
	{
		this.severity = severity;
		this.location = location;
		this.errMsg   = errMsg;
	}

	/**
	 * Checks to see if this TPALock holds an error.
	 *
	 * @return If this TPALock holds an error.
	 */
	public boolean hasError()
	{
		// Only the exact, case-sensitive severity "Error" counts, so a lock with null severity or
		// any other value reports no error.
		return "Error".equals(severity);
	}

	/**
	 * Gets the lock.
	 *
	 * @return An <code>Object</code> holding the database lock.
	 */
	public Object getLock()
	{
		return dbLock;
	}

	/**
	 * Gets the TPA.
	 *
	 * @return The TPA held in this TPALock.
	 */
	public TPA getTPA()
	{
		return tpa;
	}

	/**
	 * Gets the Trading Partner who is the sender ID.
	 *
	 * @return A <code>String</code> holding the ID of the sender.
	 * @see TPA
	 */
	public String getSenderID()
	{
		// Throws NullPointerException if the lock was built with a null TPA; the same holds for
		// the two getters below.
		return tpa.getSenderID();
	}

	/**
	 * Gets the Trading Partner who is the receiver ID.
	 *
	 * @return A <code>String</code> holding the ID of the receiver.
	 * @see TPA
	 */
	public String getReceiverID()
	{
		return tpa.getReceiverID();
	}

	/**
	 * Gets the agreement ID.
	 *
	 * @return A <code>String</code> holding the agreement ID.
	 * @see TPA
	 */
	public String getAgreementID()
	{
		return tpa.getAgreementID();
	}

	/**
	 * States whether the lock is released.  This is needed so that the
	 * finalized() method does not release the lock if it has already been
	 * released.
	 *
	 * @param b A <code>boolean</code> to flag whether the lock is released.
	 */
	public void setReleased(boolean b)
	{
		// Set this to true once the lock is released, so the cleanup in finalized() does not
		// release it a second time.
		isReleased = b;
	}

	/**
	 * Checks to see if the TPALock has been released.
	 *
	 * @return True if the lock has been released.
	 */
	public boolean isReleased()
	{
		return isReleased;
	}

	/**
	 * Called by the garbage collector; delegates to finalized().
	 */
	protected void finalize() throws Throwable
	{
		try
		{
			finalized();
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * This releases the lock through the store singleton only when isReleased is still false.
	 */
	protected void finalized()
	{
		if (!isReleased)
		{
			try
			{
				// Any failure here is ignored, so a cleanup release can fail without a trace.
				TPAStore.current().releaseTPALock(this);
			}
			catch (Exception e)
			{
			}
		}
	}
}
