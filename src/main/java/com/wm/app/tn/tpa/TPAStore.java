package com.wm.app.tn.tpa;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.TPAOps;
import com.wm.app.tn.db.TPAQuery;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.synch.ReadWriteLock;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * A <b>TPAStore</b> is the main TA interface for all database operations.
 * <p>
 * @see TPA
 */
public class TPAStore
{
	/**
	 * The single instance of the Active TPA store.
	 *
	 * @see #current
	 */
	private static TPAStore _instance = new TPAStore();

	/**
	 * The "cache" of TPAs.
	 */
	private TempCache cache = new TempCache();			// cache

	/**
	 * A lock for the TPA store.
	 */
	private ReadWriteLock lock = new ReadWriteLock();	// rw lock

	/**
	 * Constructor.
	 */
	private TPAStore()
	{
	}

	/**
	 * Gets the singleton instance of the TP stores
	 *
	 * @return The single instance of the <code>TPAStore</code>.
	 */
	public static TPAStore current()
	{
		// The instance is created when the class loads and is never replaced, so every caller
		// shares one cache and one read/write lock.
		return _instance;
	}

	/**
	 * Creates a TPA and stores the TPA in the database immediately.
	 *
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @param status A <code>String</code> holding the current status of the TP Agreement.
	 * <ul>
	 * <li>candidate:	Used to populate a TPA agreement while in a "work" status.
     * <li>agreed:	   Active TPA.
     * <li>suspended:	Agreement is no longer in effect but values are still available.
     * <li>terminated:	The TPA is no longer available and its values cannot be used or retrieved.
	 * </ul>
	 * @param controlNumber A <code>String</code> used to keep track of the TPA control number (optional).
	 * @param exportService A <code>String</code> holding the service for handling exports (optional).
	 * @param initService A <code>String</code> holding the service for initializing a TPA (optional).
	 * @param dataStatus A <code>String</code> holding the status of the TPA's TPAData field.
	 * <ul>
	 * <li>mutable:		The contents of the TPADATA may be modified (default)
     * <li>immutable:	The contents of the TPADATA are set and cannot be changed.
	 * </ul>
	 * @param dataSchema A <code>String</code> holding the name of the data schema to associate with the TPA.
	 * @param tpaData An IData object holding the TPAData values.
	 * @param description A <code>String</code> for recording descriptive information about the TPA.
	 * @return A <code>TPA</code> holding the TPA that was created.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public TPA createTPA(String senderID, String receiverID, String agreementID,
						 String status, String controlNumber, String exportService, String initService,
						 String dataStatus, String dataSchema, IData tpaData, String description)
											throws TPAException, TPAStoreException
	{

		// The init service runs only when it is non-blank and no tpaData was supplied; explicit
		// tpaData always wins. An init service made only of spaces is skipped here but is still
		// stored on the TPA below.
		if(initService!=null && !initService.trim().equalsIgnoreCase("") && tpaData==null )
		{
			tpaData = createInitTPAData(senderID, receiverID, agreementID, initService);
		}

		TPA tpa = new TPA();

		// The ID is taken before the insert, so a failed insert still uses up a counter value.
		tpa.setTPAID(Counter.next());

		tpa.setSenderID(senderID);
		tpa.setReceiverID(receiverID);
		tpa.setAgreementID(agreementID);

		// Created and lastModified come from a single Timestamp, so a new TPA always has equal
		// values in the two fields.
		Timestamp time = new Timestamp(System.currentTimeMillis());
		tpa.setCreated(time.toString());
		tpa.setLastModified(time.toString());

		// A null status, control number or data status leaves the TPA's own default in place
		// instead of writing null.
		if (status != null)
			tpa.setStatus(status);

		if (controlNumber != null)
			tpa.setControlNumber(controlNumber);

		tpa.setExportService(exportService);

		tpa.setInitService(initService);

		if (dataStatus != null)
			tpa.setDataStatus(dataStatus);

		tpa.setDataSchema(dataSchema);

		tpa.setTPAData(tpaData);

		tpa.setDescription(description);

		tpa.setSenderDisplayNameFromID(senderID);	// set both display names
		tpa.setReceiverDisplayNameFromID(receiverID);

		// The write lock covers both the insert and the cache put, so readers never see the cache
		// out of step with an insert that is half done.
		try
		{
		    // Lock the store for writing
            lock.getForWrite();

			// go ahead and add the TPA
			TPAOps.addTPA(tpa);

			// If we successfully added an agreed TPA, put it in the cache
			if ("agreed".equals(status))
				cache.put(senderID, receiverID, agreementID, (TPA)tpa.clone());
		}
		catch (TPAException e1)
		{
			// TPAException is rethrown unchanged; only SQLException is wrapped into
			// TPAStoreException.
			throw e1;
		}
		catch (SQLException e2)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6001), e2);
		}
		finally
		{
		    // Released in finally, so the store lock is freed whether the insert succeeds or
		    // throws.
		    lock.release();
		}

		// The caller gets the original object, while the cache holds a clone, so changes by the
		// caller do not reach the cache.
		return tpa;
	}

	/**
	 * Creates a TPA with a validation service and stores the TPA in the database immediately.
	 *
	 * @param senderID			A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID		A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID		A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @param status			A <code>String</code> holding the current status of the TP Agreement.
	 * <ul>
	 * <li>candidate: Used to populate a TPA agreement while in a "work" status.
     * <li>agreed:	  Active TPA.
     * <li>suspended: Agreement is no longer in effect but values are still available.
     * <li>terminated:The TPA is no longer available and its values cannot be used or retrieved.
	 * </ul>
	 * @param controlNumber		A <code>String</code> used to keep track of the TPA control number (optional).
	 * @param exportService		A <code>String</code>   holding the service for handling exports (optional).
	 * @param initService		A <code>String</code> holding the service for initializing a TPA (optional).
	 * @param dataStatus		A <code>String</code> holding the status of the TPA's TPAData field.
	 * <ul>
	 * <li>mutable:	  The contents of the TPADATA may be modified (default)
     * <li>immutable: The contents of the TPADATA are set and cannot be changed.
	 * </ul>
	 * @param dataSchema		A <code>String</code> holding the name of the data schema to associate with the TPA.
	 * @param tpaData			An IData object holding the TPAData values.
	 * @param description		A <code>String</code> for recording descriptive information about the TPA.
	 * @param validationSvc		A <code>String</code>	holding the service for validating this TPA.
	 *
	 * @return TPA				A <code>TPA</code> holding the TPA that was created.
	 *
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public TPA createTPA(String senderID,
			 String receiverID,
			 String agreementID,
			 String status,
			 String controlNumber,
			 String exportService,
			 String initService,
			 String dataStatus,
			 String dataSchema,
			 IData tpaData,
			 String description,
			 String validationSvc)
									throws TPAException, TPAStoreException
	{


		// Same rule as the other overload: the init service runs only when tpaData is null and the
		// service name is non-blank.
		if(initService!=null && !initService.trim().equalsIgnoreCase("") && tpaData==null )
		{
			tpaData = createInitTPAData(senderID, receiverID, agreementID, initService);
		}
		TPA tpa = new TPA();

		tpa.setTPAID(Counter.next());

		tpa.setSenderID(senderID);
		tpa.setReceiverID(receiverID);
		tpa.setAgreementID(agreementID);

		Timestamp time = new Timestamp(System.currentTimeMillis());
		tpa.setCreated(time.toString());
		tpa.setLastModified(time.toString());


		if (status != null)
			tpa.setStatus(status);

		if (controlNumber != null)
			tpa.setControlNumber(controlNumber);

		tpa.setExportService(exportService);

		tpa.setInitService(initService);

		if (dataStatus != null)
			tpa.setDataStatus(dataStatus);

		tpa.setDataSchema(dataSchema);

		tpa.setTPAData(tpaData);

		tpa.setDescription(description);

		tpa.setSenderDisplayNameFromID(senderID);	// set both display names
		tpa.setReceiverDisplayNameFromID(receiverID);

		// A null validation service keeps the TPA default; otherwise this overload follows the
		// same steps as createTPA without one.
		if (validationSvc != null)
			tpa.setValidationService(validationSvc);

		// The insert and the cache put for an agreed TPA happen under one write lock.
		try
		{
		    // Lock the store for writing
            lock.getForWrite();

			// go ahead and add the TPA
			TPAOps.addTPA(tpa);

			// If we successfully added an agreed TPA, put it in the cache
			if ("agreed".equals(status))
				cache.put(senderID, receiverID, agreementID, (TPA)tpa.clone());
		}
		catch (TPAException e1)
		{
			throw e1;
		}
		catch (SQLException e2)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6001), e2);
		}
		finally
		{
		    lock.release();
		}

		return tpa;
	}

	/**
	 * Gets a TPA given the sending Trading Partner ID, the receiving Trading Partner ID, and the Agreement ID.
	 *
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @return A copy of the <code>TPA</code> identified by the specified sending Trading Partner ID, the receiving
	 *		   Trading Partner ID, and the agreement ID if it exists.  Otherwise it returns <code>null</code>.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public TPA getTPA(String senderID, String receiverID, String agreementID)
										throws TPAException, TPAStoreException
	{
		try
		{
		    // A read lock lets lookups run at the same time while keeping out writers, which also
		    // change the cache.
		    lock.getForRead();		// lock for read

			// first check to see if it is in the cache
			TPA tpa = cache.get(senderID, receiverID, agreementID);

			// If the entry was not found in the temp cache then the TPA
			// does not exist or the status is not agreed so get the TPA from TPAOps
			if (tpa == null)
			{
				// A cache miss means the TPA is missing or not agreed, so the database is read;
				// only agreed results are cached.
				tpa = TPAOps.getTPA(senderID, receiverID, agreementID);

				// If the TPA is agreed, put it in the cache
				if (tpa != null)
				{
					// Only agreed TPAs are cached, which is what lets delete and update treat a
					// cache hit as meaning "agreed".
					String status = tpa.getStatus();
					if ("agreed".equals(status))
						cache.put(senderID, receiverID, agreementID, tpa);
				}
			}

			// if the TPA was not found return null
			if (tpa == null)
				return null;

			// otherwise we must have found the TPA
			// need to at this point clone it since we will always need to check
			// the conNum row because some other transaction could have changed it
			// since we would have gotten the value ahead of time as part of
			// the TPA cache now.
			TPA clone = (TPA)tpa.clone();

			// need to determine if we do extra work or not at this point
			boolean lock = true;

			// If the data status is immutable and the TPA status is agreed then we do NOT
			// need to worry about TPAData because it CANNOT be changed.
			if (("immutable".equals(clone.getDataStatus())) &&
				("agreed".equals(clone.getStatus())))
				lock = false;

			// Immutable TPAs only need the control number re-read; mutable TPAs
			// also need their TPAData re-read.
			if ("immutable".equals(clone.getDataStatus()))
				TPAOps.getControlNumber(senderID, receiverID, agreementID, clone, lock);
			else
				TPAOps.getConNumAndTPAData(senderID, receiverID, agreementID, clone, lock);

			// The clone carries the current control number, and for mutable TPAs the current
			// TPAData, even when it was served from the cache.
			return clone;
		}
		catch (SQLException e2)
		{
		    // A missing TPA is not an error: it returns null above, and only SQL failures become
		    // TPAStoreException.
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6002), e2);
		}
		finally
		{
		    lock.release();
		}
	}

	/**
	 * Gets a TPA based on the TPA ID.
	 *
	 * @param tpaID A <code>String</code> holding the ID of the Trading Partner Agreement.
	 * @return A <code>TPA</code> identified by the TPA ID, or <code>null</code> if none exists.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public TPA getTPA(String tpaID)
								throws TPAException, TPAStoreException
	{
		try
		{
		    // The read lock keeps writers from changing the TPA between the read and the cache put.
		    lock.getForRead();

			// This lookup does not consult the cache first; it always reads the database.
			TPA tpa = TPAOps.getTPAByID(tpaID);

			// Agreed TPAs found by ID are added to the cache, keyed by sender, receiver and
			// agreement, just like lookups by key.
			if (tpa != null)
			{
				String status = tpa.getStatus();
				if ("agreed".equals(status))
					cache.put(tpa.getSenderID(), tpa.getReceiverID(), tpa.getAgreementID(), (TPA)tpa.clone());
			}

			// The cache holds a clone, so changes to the object returned here do not reach the cache.
			return tpa;
		}
		catch (SQLException e2)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6002), e2);
		}
		finally
		{
		    lock.release();
		}
	}

	/**
	 * Gets a TPA associated with a given TPA lock.
	 *
	 * @param tpaLock A {@link TPALock} to find the TPA for.
	 * @return A <code>TPA</code> associated with the specified TPA lock.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public TPA getTPA(TPALock tpaLock)
								throws TPAException, TPAStoreException
	{
		// A clone is returned so callers cannot change the TPA that later lock-based updates work
		// on.
		TPA tpa = (TPA)tpaLock.getTPA().clone();

		return tpa;
	}

	/**
	 * Returns the agreed TPA for the given partners and agreement, or null. The cache holds only
	 * agreed TPAs; a TPA missing from it may still be agreed, so the stored status is checked.
	 */
	private TPA getAgreedTPA(String senderID, String receiverID, String agreementID)
								throws TPAException, SQLException
	{
		TPA tpa = cache.get(senderID, receiverID, agreementID);
		if (tpa == null)
		{
			tpa = TPAOps.getTPA(senderID, receiverID, agreementID);
			if (tpa != null && !"agreed".equals(tpa.getStatus()))
				tpa = null;
		}
		return tpa;
	}

	/**
 	 * Deletes a TPA definition, given the sending Trading Partner ID, the receiving Trading Partner ID, and the Agreement ID.
	 * This method deletes a TPA if its status is not 'agreed' and throws an exception otherwise.  To delete a TPA with a 'agreed' status,
	 * change the TPA status to 'candidate' and then call this method to delete the TPA.
	 *
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public void deleteTPA(String senderID, String receiverID, String agreementID)
										throws TPAException, TPAStoreException
	{
		// The cache check and the delete run under one write lock, so the TPA cannot turn agreed
		// between the two steps.
		try
		{
			// need to lock as writer
		    lock.getForWrite();

			// check whether this TPA is agreed
			TPA tpa = getAgreedTPA(senderID, receiverID, agreementID);

			// if the TPA status is agreed then throw
			// an exception
			if (tpa != null)
				throw new TPAException(
				    	SystemLog2.clientFormat(3, 6003),
						"TPA/status",
						SystemLog2.clientFormat(3, 6006));

			// the status is not agreed; go ahead and delete it
			TPAOps.deleteTPA(senderID, receiverID, agreementID);

			// SYNCH CLUSTER
			ClusterSyncUtil.notifyChange(6, null);
		}
		catch (SQLException e2)
		{
		    // Only SQL failures are wrapped; the TPAException for an agreed TPA passes through
		    // unchanged.
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6007), e2);
		}
		finally
		{
		    // this.lock names the store lock field explicitly.
		    this.lock.release();
		}
	}

	/**
 	 * Deletes a TPA definition, given the TPA ID.
	 * This method deletes a TPA only if its status is not 'agreed'.
	 * To delete a TPA with a 'agreed' status,
	 * change the TPA status to 'candidate' and then call this method to delete the TPA.
	 *
	 * @param tpaID A <code>String</code> array holding the IDs of the Trading Partner Agreements.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public void deleteTPAByID(String [] tpaID)
										throws TPAException, TPAStoreException
	{
		// All IDs are handled under one write lock, and the cluster is notified once after the
		// loop.
		try
		{
			// need to lock as writer
			this.lock.getForWrite();

			// Processing stops at the first agreed TPA, so IDs earlier in the array stay deleted
			// and later ones are left alone.
			for (int i=0;i < tpaID.length; i++){

				// The status is read from the database, not the cache, and an agreed TPA read this
				// way is also put into the cache.
				TPA checkTpaStatus = this.getTPA(tpaID[i]);

				// if the TPA status is agreed then throw
				// an exception
				if (checkTpaStatus != null && checkTpaStatus.getStatus().equals("agreed"))
					throw new TPAException(
				    	SystemLog2.clientFormat(3, 6003),
						"TPA/status",
						SystemLog2.clientFormat(3, 6006));

				TPAOps.deleteTPAByID(tpaID[i]);
			}
			// SYNCH CLUSTER
			ClusterSyncUtil.notifyChange(6, null);
		}
		catch (SQLException e2)
		{
			throw new TPAStoreException(SystemLog2.clientFormat(3, 6007), e2);
		}
		finally
		{
			this.lock.release();
		}
	}

	/**
	 * Removes a TPA but accepts TPAs of all status types.
	 *
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public void removeTPA(String senderID, String receiverID, String agreementID)
				throws TPAException, TPAStoreException
	{
		// Unlike deleteTPA, no status check is made, so agreed TPAs are removed too.
		try
		{
			// need to lock as writer
		    lock.getForWrite();

			// go ahead and delete
			TPAOps.deleteTPA(senderID, receiverID, agreementID);

			// The row is deleted before the cache entry, so a failed delete leaves the cache
			// unchanged.
			TPA tpa = cache.get(senderID, receiverID, agreementID);

			// If a TPA was found in the cache, go ahead and delete it from the cache
			if (tpa != null)
				cache.delete(tpa.getSenderID(), tpa.getReceiverID(), tpa.getAgreementID());

			// SYNCH CLUSTER
			ClusterSyncUtil.notifyChange(6, null);
		}
		catch (SQLException e2)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6007), e2);
		}
		finally
		{
			lock.release();
		}
	}

	/**
	 * Removes a TPA but accepts TPAs of all status types.
	 *
	 * @param tpaID A <code>String</code> array holding the IDs of the Trading Partner Agreements.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public void removeTPAByID(String [] tpaID)
				throws TPAException, TPAStoreException
	{
		// Removes every listed TPA whatever its status, clearing each cache entry after its row is
		// deleted.
		try
		{
			// need to lock as writer
			lock.getForWrite();

			// A failure part way through leaves earlier IDs removed and skips the cluster
			// notification.
			for (int i=0;i < tpaID.length;i++){
				// go ahead and delete
				TPAOps.deleteTPAByID(tpaID[i]);

				// This cache lookup is by TPA ID, but entries are deleted by sender, receiver and
				// agreement.
				TPA tpa = cache.get(tpaID[i]);

				// If a TPA was found in the cache, go ahead and delete it from the cache
				if (tpa != null)
					this.cache.delete(tpa.getSenderID(), tpa.getReceiverID(), tpa.getAgreementID());
			}
			// SYNCH CLUSTER
			ClusterSyncUtil.notifyChange(6, null);
		}
		catch (SQLException e2)
		{
			throw new TPAStoreException(SystemLog2.clientFormat(3, 6007), e2);
		}
		finally
		{
			lock.release();
		}
	}

	/**
 	 * Updates a TPA definition.
	 * This method updates a TPA if its status is not 'agreed' and throws an exception otherwise.  To update a TPA with a 'agreed' status,
	 * change the TPA status to 'candidate' and then call this method to update the TPA.
	 *
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @param status A <code>String</code> holding the current status of the TP Agreement.
	 * <ul>
	 * <li>candidate:	Used to populate a TPA agreement while in a "work" status.
     * <li>agreed:	   Active TPA.
     * <li>suspended:	Agreement is no longer in effect but values are still available.
     * <li>terminated:	The TPA is no longer available and its values cannot be used or retrieved.
	 * </ul>
	 * @param controlNumber A <code>String</code> used to keep track of the TPA control number (optional).
	 * @param exportService A <code>String</code> holding service for handling exports (optional).
	 * @param initService A <code>String</code> holding service for initializing a TPA (optional).
	 * @param dataStatus A <code>String</code> holding the status of the TPA's TPAData field.
	 * <ul>
	 * <li>mutable:		The contents of the TPADATA may be modified (default)
     * <li>immutable:	The contents of the TPADATA are set and cannot be changed.
	 * </ul>
	 * @param dataSchema A <code>String</code> holding the name of the data schema to associate with the TPA.
	 * @param tpaData An IData object holding the TPAData values.
	 * @param description A <code>String</code> for recording descriptive information about the TPA.
	 * @throws TPAException
	 * @throws TPAStoreException
	 * @see #updateControlNumber
	 * @see #updateTPAData
	 */
	public void updateTPA(String senderID, String receiverID, String agreementID,
		String status, String controlNumber, String exportService, String initService,
		String dataStatus, String dataSchema, IData tpaData, String description)
								throws TPAException, TPAStoreException
	{
		// The write lock keeps the TPA from becoming agreed and cached between the check and the
		// update.
		try
		{
			// need to lock as writer
		    lock.getForWrite();

			// check whether this TPA is agreed
			TPA tpa = getAgreedTPA(senderID, receiverID, agreementID);

			// if the TPA status is agreed then throw
			// an exception
			if (tpa != null)
				throw new TPAException(
				    	SystemLog2.clientFormat(3, 6004),
					    "TPA/status",
						SystemLog2.clientFormat(3, 6008));

			// setNull() starts from an empty TPA, so only the non-null arguments below are meant
			// to be written.
			tpa = new TPA();
			tpa.setNull();

			// lastModified is always refreshed, even when every other argument is null.
			Timestamp time = new Timestamp(System.currentTimeMillis());
			tpa.setLastModified(time.toString());

			// NOTE: If in the future if new fields are added to the TPA
			// then they must be changed here too!!!!
			if (status != null)
				tpa.setStatus(status);

			if (controlNumber != null)
				tpa.setControlNumber(controlNumber);

			if (exportService != null)
				tpa.setExportService(exportService);

			if (initService != null)
				tpa.setInitService(initService);

			if (dataStatus != null)
				tpa.setDataStatus(dataStatus);

			if (dataSchema != null)
				tpa.setDataSchema(dataSchema);

			if (tpaData != null)
				tpa.setTPAData(tpaData);

			if (description != null)
				tpa.setDescription(description);

			// now that all is valid and the tpa is complete, let's update it
			TPAOps.updateTPA(senderID, receiverID, agreementID, tpa);
		}
		catch (SQLException e2)
		{
		    // A TPAException for an agreed TPA passes through unwrapped.
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6009), e2);
		}
		finally
		{
		    lock.release();
		}
	}

	/**
 	 * Updates a TPA definition, including its validation service.
	 * This method updates a TPA if its status is not 'agreed' and throws an exception otherwise.  To update a TPA with a 'agreed' status,
	 * change the TPA status to 'candidate' and then call this method to update the TPA.
	 *
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @param status A <code>String</code> holding the current status of the TP Agreement.
	 * <ul>
	 * <li>candidate: Used to populate a TPA agreement while in a "work" status.
     * <li>agreed:	  Active TPA.
     * <li>suspended: Agreement is no longer in effect but values are still available.
     * <li>terminated:The TPA is no longer available and its values cannot be used or retrieved.
	 * </ul>
	 * @param controlNumber A <code>String</code> used to keep track of the TPA control number (optional).
	 * @param exportService A <code>String</code> holding service for handling exports (optional).
	 * @param initService A <code>String</code> holding service for initializing a TPA (optional).
	 * @param dataStatus A <code>String</code> holding the status of the TPA's TPAData field.
	 * <ul>
	 * <li>mutable:	  The contents of the TPADATA may be modified (default)
     * <li>immutable: The contents of the TPADATA are set and cannot be changed.
	 * </ul>
	 * @param dataSchema A <code>String</code> holding the name of the data schema to associate with the TPA.
	 * @param tpaData An IData object holding the TPAData values.
	 * @param description A <code>String</code> for recording descriptive information about the TPA.
	 * @param validateSvc A <code>String</code>	holding service for validating this TPA.
	 * @throws TPAException
	 * @throws TPAStoreException
	 * @see #updateControlNumber
	 * @see #updateTPAData
	 */
	public void updateTPA(String senderID, String receiverID, String agreementID,
		String status, String controlNumber, String exportService, String initService,
		String dataStatus, String dataSchema, IData tpaData, String description,
		String validateSvc)
								throws TPAException, TPAStoreException
	{
		// Same rules as the overload without a validation service; this one can also set the
		// validation service.
		try
		{
			// need to lock as writer
		    lock.getForWrite();

			// check whether this TPA is agreed
			TPA tpa = getAgreedTPA(senderID, receiverID, agreementID);

			// if the TPA status is agreed then throw
			// an exception
			if (tpa != null)
				throw new TPAException(
				    	SystemLog2.clientFormat(3, 6004),
					    "TPA/status",
						SystemLog2.clientFormat(3, 6008));

			// Starts from an empty TPA so that null arguments leave the stored values unchanged.
			tpa = new TPA();
			tpa.setNull();

			Timestamp time = new Timestamp(System.currentTimeMillis());
			tpa.setLastModified(time.toString());

			// NOTE: If in the future if new fields are added to the TPA
			// then they must be changed here too!!!!
			if (status != null)
				tpa.setStatus(status);

			if (controlNumber != null)
				tpa.setControlNumber(controlNumber);

			if (exportService != null)
				tpa.setExportService(exportService);

			if (initService != null)
				tpa.setInitService(initService);

			if (dataStatus != null)
				tpa.setDataStatus(dataStatus);

			if (dataSchema != null)
				tpa.setDataSchema(dataSchema);

			if (tpaData != null)
				tpa.setTPAData(tpaData);

			if (description != null)
				tpa.setDescription(description);

			// A null validateSvc keeps the stored validation service.
			if (validateSvc != null)
				tpa.setValidationService(validateSvc);

			// now that all is valid and the tpa is complete, lets update it
			TPAOps.updateTPA(senderID, receiverID, agreementID, tpa);
		}
		catch (SQLException e2)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6009), e2);
		}
		finally
		{
		    lock.release();
		}
	}




	/**
	 * Begins the update of the conNum field in the TPA.
	 * There should only be one TPA locked for update per sender, receiver, and agreement.
	 * The TPA stays locked until one of the following occurs;
	 * <ul>
	 * <li> The releaseTPALock is called to release the TPAlock, or
     * <li> A finalized call on the TPAlock object causes it to be released, or
     * <li> An error in updateControlNumber or updateTPAData forces the TPAlock to be released.
	 * </ul>
	 *
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @return A {@link TPALock} which must be used when calling updateControlNumber or releaseTPALock.
	 * @throws TPAException
	 * @throws TPAStoreException
	 * @see #updateControlNumber(TPALock, String)
	 **/
    public TPALock getTPALock(String senderID, String receiverID, String agreementID)
    											throws TPAException, TPAStoreException
    {
		try
		{
			// The row lock comes from the database layer and is not tied to the store's read/write
			// lock, so it is held across calls until released.
			return(TPAOps.getTPALock(senderID, receiverID, agreementID));
		}
		catch (SQLException e2)
		{
			// Failing to get the lock is reported with its own message code.
			throw new TPAStoreException(SystemLog2.clientFormat(3, 6010), e2);
		}
    }

	/**
	 * Releases a {@link TPALock}, releases the lock on the TPA so that another thread may obtain the lock.
	 * Updates are NOT allowed after the TPALock has been released!!!
	 *
	 * @param tpaLock A TPALock to release.
	 * @throws TPAStoreException
	 * @see TPALock
	 **/
	public void releaseTPALock(TPALock tpaLock) throws TPAStoreException
	{
		// Callers should call setReleased(true) on the lock, or have the database layer do so, so
		// the later cleanup skips it.
		TPAOps.releaseTPALock(tpaLock);
	}

	/**
 	 * Updates the value of the <b>controlNumber</b> for a TPA.
	 *
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @param newControlNumber A <code>String</code> holding the new value of the control number.
	 * @throws TPAException
	 * @throws TPAStoreException
	 **/
	public void updateControlNumber(String senderID, String receiverID, String agreementID, String newControlNumber)
										throws TPAException, TPAStoreException
	{
		// The database row and any cached copy are updated under one write lock.
		try
		{
			// need to lock as writer
		    lock.getForWrite();

			// The database is updated first, so the cache changes only after the update succeeds.
			TPAOps.updateControlNumber(senderID, receiverID, agreementID, newControlNumber);

			// keep a cached copy of the TPA up to date
			TPA tpa = cache.get(senderID, receiverID, agreementID);

			// The cached instance is changed in place, so later lookups served from the cache
			// see the new value.
			if (tpa != null)
				tpa.setControlNumber(newControlNumber);
		}
		catch (SQLException e2)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6011), e2);
		}
		finally
		{
		    lock.release();
		}
	}

	/**
	 * Updates the <b>controlNumber</b> for a TPA via a {@link TPALock}.
	 * On failure the TPALock is released.
	 *
	 * @param tpaLock A {@link TPALock} previously returned by a getTPALock call.
	 * @param newControlNumber A <code>String</code> holding the new control number to use.
	 * @throws TPAException
	 * @throws TPAStoreException
	 * @see #getTPALock
	 */
	public void updateControlNumber(TPALock tpaLock, String newControlNumber)
											throws TPAException, TPAStoreException
	{
		// No store lock is taken here; the TPALock's database lock serialises updates to this row.
		try
		{
			TPAOps.updateControlNumber(tpaLock, newControlNumber);

			// everything so far is valid, let's update the TPA object
			tpaLock.getTPA().setControlNumber(newControlNumber);

			// also update a cached copy so that an IS service won't get
			// an out of date TPA
			TPA tpa = cache.get(
								tpaLock.getTPA().getSenderID(),
								tpaLock.getTPA().getReceiverID(),
								tpaLock.getTPA().getAgreementID());

			if (tpa != null)
				tpa.setControlNumber(newControlNumber);
		}
		catch (TPAException e1)
		{
			// Any failure records the error on the lock and releases it, so the caller must get a
			// new lock before retrying.
			tpaLock.setError(e1.getSeverity(), e1.getLocation(), e1.getErrMsg());
			releaseTPALock(tpaLock);

			// The original TPAException is rethrown after the release.
			throw e1;
		}
		catch (SQLException e2)
		{
				// need to release the lock in order to free up connections
				tpaLock.setError(SystemLog2.serverFormat(3, 6004), "TPA/controlNumber", SystemLog2.serverFormat(3, 6012));

				// Released before wrapping so the database connection held by the lock is returned
				// even on SQL errors.
				releaseTPALock(tpaLock);

			throw new TPAStoreException(SystemLog2.clientFormat(3, 6013), e2);
		}
	}

	/**
	 * Updates <b>tpaData</b> for the TPA.
	 *
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @param newData An IData object holding the single level name/value pairs to replace the existing tpaData
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public void updateTPAData(String senderID, String receiverID, String agreementID, IData newData)
								throws TPAException, TPAStoreException
	{
		// oldValue is never read in this method.
		IData oldValue = null;

		try
		{
			// need to lock as writer
		    lock.getForWrite();

			// newData replaces the stored tpaData as a whole; the same object is then placed in
			// any cached copy.
			TPAOps.updateTPAData(senderID, receiverID, agreementID, newData);

			// keep a cached copy of the TPA up to date
			TPA tpa = cache.get(senderID, receiverID, agreementID);

			// The cache now shares the caller's IData, so later changes by the caller reach the
			// cached TPA.
			if (tpa != null)
				tpa.setTPAData(newData);
		}
		catch (SQLException e2)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6015), e2);
		}
		finally
		{
		    lock.release();
		}
	}

	/**
 	 * Updates the <b>tpaData</b> for a TPA via a {@link TPALock}.
	 * On failure the TPALock is released.
	 *
	 * @param tpaLock A {@link TPALock} previously returned by a getTPALock call.
	 * @param newData An IData object holding the single level name/value pairs to replace the existing tpaData
	 * @throws TPAException
	 * @throws TPAStoreException
	 * @see #getTPALock
	 */
	public void updateTPAData(TPALock tpaLock, IData newData)
									throws TPAException, TPAStoreException
	{
		try
		{
			// As with updateControlNumber(TPALock), the row lock serialises this update and no
			// store lock is taken.
			TPAOps.updateTPAData(tpaLock, newData);

			// everything so far is valid, let's update the TPA object
			tpaLock.getTPA().setTPAData(newData);

			// also update a cached copy so that an IS service won't get
			// an out of date TPA
			TPA tpa = cache.get(
								tpaLock.getTPA().getSenderID(),
								tpaLock.getTPA().getReceiverID(),
								tpaLock.getTPA().getAgreementID());

			if (tpa != null)
				tpa.setTPAData(newData);
		}
		catch (TPAException e1)
		{
			// On TPAException the error is copied onto the lock and the lock is released before
			// rethrowing.
			tpaLock.setError(e1.getSeverity(), e1.getLocation(), e1.getErrMsg());
			releaseTPALock(tpaLock);

			throw e1;
		}
		catch (SQLException e2)
		{
			// need to release the lock in order to free up connections
			tpaLock.setError(SystemLog2.serverFormat(3, 6004), "TPA/controlNumber", SystemLog2.serverFormat(3, 6016));

			releaseTPALock(tpaLock);

			throw new TPAStoreException(SystemLog2.clientFormat(3, 6017), e2);
		}
	}

	/**
	 * Gets and increments the control number field of the TPA identified by the parameters passed.
	 *
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @return A <code>String</code> holding the control number returned by the database.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public String getNextControlNumber(String senderID, String receiverID, String agreementID)
									throws TPAException, TPAStoreException
	{
		// nextValue stays null if the database returns nothing, which is handled after the lock is
		// released.
		String nextValue = null;

		try
		{
			// need write lock since we update it
			lock.getForWrite();

			nextValue = TPAOps.getNextControlNumber(senderID, receiverID, agreementID);

			// keep a cached copy of the TPA up to date
			TPA tpa = cache.get(senderID, receiverID, agreementID);

			// The cache gets the value just issued, keeping it in step with the incremented row.
			if (tpa != null)
				tpa.setControlNumber(nextValue);
		}
		catch (SQLException e2)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6018), e2);
		}
		finally
		{
		    lock.release();
		}

		// Checked outside the try so the store lock is already released when this exception is
		// thrown.
		if (nextValue == null)
			throw new TPAException(
						SystemLog2.clientFormat(3, 6004),
						"TPA/",
						SystemLog2.clientFormat(3, 6019));

		return(nextValue);
	}

	/**
	 * Changes the status value for the TPA identified by the parameters passed.
	 *
	 * Valid status values:
	 * <ul>
	 * <li>candidate:	Used to populate a TPA agreement while in a "work" status.
     * <li>agreed:	   Active TPA.
     * <li>suspended:	Agreement is no longer in effect but values are still available.
     * <li>terminated:	The TPA is no longer available and its values cannot be used or retrieved.
	 * </ul>
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @param newStatus A <code>String</code> holding the new status.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public void changeStatus(String senderID,
						 	 String receiverID,
							 String agreementID,
							 String newStatus)
		throws TPAException, TPAStoreException
	{
		try
		{
			// need to lock as writer
		    lock.getForWrite();

			// Status changes on the database first; cache entries are only ever removed here,
			// never added.
			TPAOps.changeStatus(senderID, receiverID, agreementID, newStatus);

			// only agreed TPAs stay in the cache
			if (! "agreed".equals(newStatus))
			{
				TPA tpa = cache.get(senderID, receiverID, agreementID);

				// If a TPA was found in the cache, go ahead and delete it from the cache
				if (tpa != null)
					cache.delete(senderID, receiverID, agreementID);

				// SYNCH CLUSTER
				ClusterSyncUtil.notifyChange(6, null);
			}
		}
		catch (SQLException e2)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6020), e2);
		}
		finally
		{
		    lock.release();
		}
	}


	/**
	 * Changes the status value for the TPAs identified by the tpaIDs.
	 * Does nothing if the new status is <code>null</code> or empty.
	 *
	 *Valid status values:<br>
	 *<ul>
	 * <li> candidate - used to populate a TPA agreement while in a "work" status.
     * <li> agreed - active TPA.
     * <li> suspended - agreement is no longer in effect but values are still available.
     * <li> terminated - the TPA is no longer available and its values cannot be used or retrieved.
	 * </ul>
	 * @param tpaID A <code>String</code> array holding the IDs of the Trading Partner Agreements.
	 * @param newStatus A <code>String</code> holding the new status.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public void changeStatus(String[] tpaID, String newStatus)
		throws TPAException, TPAStoreException
	{
		// A null or empty status returns before taking the lock or touching the database.
		if (newStatus == null || newStatus.length() == 0)
			return;  // nothing to do

		try
		{
			// need to lock as writer
			lock.getForWrite();

			// All IDs are changed in one database call before any cache entry is removed.
			TPAOps.changeStatus(tpaID, newStatus);

			// only agreed TPAs stay in the cache
			if (! "agreed".equals(newStatus))
			{
				for (int i=0;i < tpaID.length;i++){
					// The cache lookup is by TPA ID, and the delete uses the found TPA's sender,
					// receiver and agreement.
					TPA tpa = cache.get(tpaID[i]);

					// If a TPA was found in the cache, go ahead and delete it from the cache
					if (tpa != null){
						// The status is set on the cached object before removal, so anyone still
						// holding that instance sees the new status.
						tpa.setStatus(newStatus);
						cache.delete(tpa.getSenderID(), tpa.getReceiverID(), tpa.getAgreementID());
					}
				}
				// SYNCH CLUSTER
				ClusterSyncUtil.notifyChange(6, null);
			}

		}
		catch (SQLException e2)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6020), e2);
		}
		finally
		{
		    lock.release();
		}
	}

	/**
	 * Checks a Trading Partner Agreement to verify if its values are valid, using a {@link TPAValidator}.
	 *
	 * @param senderID A <code>String</code> holding the ID of the sending Trading Partner.
	 * @param receiverID A <code>String</code> holding the ID of the receiving Trading Partner.
	 * @param agreementID A <code>String</code> used to distinguish this agreement from other agreements with TPs.
	 * @return An array of IData objects detailing the results of the validation.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public IData [] validateTPA(String senderID, String receiverID, String agreementID)
								throws TPAException, TPAStoreException
	{
		// This goes through getTPA, so the validator sees a fresh clone with the current control
		// number.
		TPA tpa = getTPA(senderID, receiverID, agreementID);
		// A missing TPA is reported as an error here rather than as an empty result.
		if (tpa == null)
			throw new TPAException(
					SystemLog2.clientFormat(3, 6004),
					"TPA/",
					SystemLog2.clientFormat(3, 6021));

		TPAValidator validator = new TPAValidator(tpa);

		return validator.validate();
	}

	/**
	 * Creates TPAData by invoking the initService.
	 * @param senderID
	 * @param receiverID
	 * @param agreementID
	 * @param initService
	 * @return The <code>tpaData</code> value found in the pipeline after the service ran.
	 * @throws TPAException
	 * @throws TPAStoreException
	 */
	public IData createInitTPAData(String senderID, String receiverID, String agreementID, String initService)
			throws TPAException, TPAStoreException
	{
		// All four values are required, because each is passed to or names the init service.
		if(senderID == null ||
		   receiverID == null ||
		   agreementID == null ||
		   initService == null )
		   throw new TPAException(SystemLog2.clientFormat(3, 6004),
		   "TPA/initService", SystemLog2.clientFormat(3, 6022));

		IData in = IDataFactory.create();
		IDataCursor c = in.getCursor();

		// The service receives senderID, receiverID and agreementID under these exact pipeline
		// keys.
		c.insertAfter("senderID",   senderID);
		c.insertAfter("receiverID", receiverID);
		c.insertAfter("agreementID",agreementID);

		try  {
			// Any failure of the service, including one in resolving its name, is wrapped as
			// TPAStoreException.
			Service.doInvoke(NSName.create(initService), in);
		} catch(Exception e) {
			throw new TPAStoreException(SystemLog2.clientFormat(3, 6023), e);
		}

		// The result is read from the same pipeline the service changed, using the cursor created
		// before the call.
		IData tpaData = (c.first("tpaData") ? (IData)c.getValue() : null);

		// A service that runs but leaves no tpaData is treated as a failure, not as empty data.
		if(tpaData == null)
			throw new TPAException(
					SystemLog2.clientFormat(3, 6004),
					"TPA/initService",
					SystemLog2.clientFormat(3, 6024));

		return tpaData;
	}

	/**
	 * Returns a sequential IData where the rows correspond to TPA objects that
	 * match the specified query.
	 * @param query A TPAQuery object specifying the query criteria and TPA fields.
	 * @return An IData of rows of TPA data.
	 * @throws TPAStoreException
	 */
	public static IData query(TPAQuery query, int pageSize, int maxRowCount,
		int queryTimeout, int threshold, String queryId)
						throws TPAStoreException
	{
		try
		{
			// Every failure, not only SQLException, is wrapped with the query message code.
			return TPAOps.query(query, pageSize, maxRowCount, queryTimeout, threshold, queryId);
		}
		catch (Exception e)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6025), e);
		}
	}

	/**
	 * Returns an array containing all of the TPAs and associated TPAData values.
	 *
	 * @return An array of TPA objects.
	 * @throws TPAStoreException
	 */
	public static TPA [] getAllTPAs()
						throws TPAStoreException
	{
		// Passing true returns TPAs of every status.
		return getAllTPAs(true);
	}

	/**
	 * Returns an array containing TPAs and associated TPAData values retrieved on the parameter passed.
	 *
	 * @param all If <code>false</code>, then only agreed, terminated and suspended TPAs are retrieved.
	 * @return An array of TPA objects.
	 * @throws TPAStoreException
	 */
	public static TPA [] getAllTPAs(boolean all)
						throws TPAStoreException
	{
		try
		{
			// go ahead and get all of the TPAs
			return TPAOps.getAllTPAs(all);
		}
		catch (Exception e)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6026), e);
		}
	}

	/**
	 * Returns a list containing all of the TPAs available for export and associated TPAData values.
	 *
	 * @return A list of TPA objects.
	 * @throws TPAStoreException
	 */
	public static List<TPA> getAllTPAsForExport()
	throws TPAStoreException
	{
		try
		{
			// go ahead and get all of the TPAs
			return TPAOps.getAllTPAsForExport();
		}
		catch (Exception e)
		{
			throw new TPAStoreException(SystemLog2.clientFormat(3, 6026), e);
		}
	}

	/**
	 * Imports a TPA.
	 *
	 * @param tpa The TPA to import.
	 * @param force Passed on to the database import.
	 * @throws TPAStoreException
	 */
	public static void importTPA(TPA tpa, boolean force)
					throws TPAStoreException
	{
		try
		{
			// The import is written to the database first; the cache is updated only when it
			// succeeds.
			TPAOps.importTPA(tpa, force);

			String status = tpa.getStatus();
			// Only agreed TPAs are cached, and as a clone, so the caller's object stays separate
			// from the cache.
			if ("agreed".equals(status))
			{
				TPAStore tpaStore = TPAStore.current();
				tpaStore.cache.put(tpa.getSenderID(), tpa.getReceiverID(),
						   tpa.getAgreementID(), (TPA) tpa.clone());
			}
		}
		catch (TPAException e1)
		{
		    // Both TPAException and other failures become TPAStoreException with the same message
		    // code.
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6027), e1);
		}
		catch (Exception e2)
		{
		    throw new TPAStoreException(SystemLog2.clientFormat(3, 6027), e2);
		}
	}

	/**
	 * Despite its name, this only empties the cache; entries come back as agreed TPAs are read
	 * again.
	 */
	public static void fillCache()
	{
		// This runs without the store's write lock.
		TPAStore tpaStore = TPAStore.current();

		// FLUSH TEMP CACHE
		tpaStore.cache.deleteAll();
	}
}
