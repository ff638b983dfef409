package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.Address;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.app.tn.util.TNBuild;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
* This class contains code to perform insert operations on the Profile
* tables.
*/
public class ProfileInsertOps extends ProfileCacheOps {
	
	/**
	* Insert a new profile in the internal database.  If the return value is not
	* null, the insertion was successful.  Since this operation spans several
	* tables, the relevant code is run within a transaction.  If an error occurs
	* somewhere in the nest, the steps taken thus far are rolled back and a
	* warning is logged. The statement pro.insert.corp may be overridden in
	* SQLStatements.properties, thereby causing a change in insert behaviour.
	* <P>
	* @param profile the profile to insert.
	* @return the new profile's internalID (the same as the CorporationID); null if the insertion failed.
	* @exception SQLException if suitable statements could not be executed or failure occured.
	* @exception ProfileStoreException if profile is null, has no corporation or reuses an existing partner id
	* @see #insertCorporation(Connection, Corporation)
	* @see #insertDestinations(Connection, Enumeration, String)
	*/
	public static String insertProfile(Profile profile)
		throws SQLException, ProfileStoreException {

		String id = null;
		Connection conn = Datastore.getConnection();
		try {
			id = insertProfile(conn, profile);
		}
		catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		}
		finally {
			Datastore.releaseConnection(conn);
		}

		return id;

	}

	public static String insertProfile(Connection conn, Profile profile)
		throws SQLException, ProfileStoreException {

		if (profile == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(2, 1012, "Profile"));

		// A connection opened here is never released by this method; callers that pass null take
		// on that cleanup.
		if(conn==null) conn = Datastore.getConnection();

		// Set auto commit off to group together multiple jdbc statements
		boolean priorAC = conn.getAutoCommit();
		// All inserts below must succeed or fail together; each early return rolls back
		// explicitly.
		conn.setAutoCommit(false);

		String partnerID = null;
		try {
			Corporation corp = profile.getCorporation();
			if (corp == null)
				throw new ProfileStoreException(SystemLog2.clientFormat(0, 2004, "Profile", "Corporation"));

			// If PartnerID has a rejected profile with the same id, treat
			// this insert like an upgrade
			String suppliedPID = corp.getPartnerID();

			try {
				partnerID = insertCorporation(conn, corp);
			}
			catch (SQLException e) {
				// If partner id was specified, check for rejected profile.
				// Do an upgrade if one is found.
				if (suppliedPID != null && ProfileOps.isRejected(conn, suppliedPID)) {
					// The rejected profile is upgraded in place and keeps its partner id.
					ProfileUpdateOps.updateCorporation(conn, corp);
					partnerID = suppliedPID;
				} else {
					// Don't allow re-use of a partner id
					if (suppliedPID != null && ProfileChecker.corpExists(conn, suppliedPID)) {
						// A supplied partner id that already belongs to a live corporation is
						// reported as a ProfileStoreException rather than the raw SQL failure.
						throw new ProfileStoreException(SystemLog2.clientFormat(3, 4046, suppliedPID));
					} else {
						// Any other insert failure is rethrown unchanged, so the outer handler
						// rolls back and logs it.
						throw e;
					}
				}
			}

			// A null id means the corporation row count was not 1; nothing written so far may be
			// kept.
			if (partnerID == null) {
				conn.rollback();
				return null;
			}

			// A null contacts enumeration also returns null from insertContacts, so a profile with
			// no contact enumeration is rolled back as well.
			if (insertContacts(conn, profile.getContacts(), partnerID) == null) {
				conn.rollback();
				return null;
			}

			// insertDestinations never returns null, because it skips failed destinations, so this
			// branch only guards against a change in that contract.
			if (insertDestinations(conn, profile.getDestinations(), partnerID) == null) {
				conn.rollback();
				return null;
			}

			// insertIDs sees auto commit already off here, so it joins this transaction instead of
			// committing on its own.
			if (insertIDs(conn, profile.getExternalIDs(), partnerID) == null) {
				conn.rollback();
				return null;
			}

			// Commit the changes
			conn.commit();
		}
		catch (SQLException e) {
			// Roll back before handing the connection to handleSQLException, which may replace or
			// close it.
			conn.rollback();
			SystemLog2.logWarning(e);
			Datastore.handleSQLException(conn, e);
			throw e;
		}
		catch (ProfileStoreException e) {
			conn.rollback();
			throw e;
		}
		finally {
			// The caller's auto commit setting is restored even after rollback or an exception,
			// because the connection may be shared or pooled.
			conn.setAutoCommit(priorAC);
		}

		// Make sure the internal cache of corporate profile objects is refreshed.
		removeFromProfiles(partnerID);
		// Put a new summary for the cache of ProfileSummary events
		putOnSummaries(partnerID, ProfileSummaryOps.getProfileSummary(partnerID));

		// Avoid the "insert" time stamp of profile being later than that of idmap
		updateIDMap(profile.getExternalIDVector(), false);

		ProfileStore.notifyProfileChange(partnerID);
		return partnerID;
	}
	
	/**
	* Inserts a corporation in the internal database.  Returns null if execution
	* of the corporation insertion fails, else the internal identifier of the new
	* entry. The prepared statement pro.insert.corp may be overridden in
	* SQLStatements.properties, thereby causing a change in insert behaviour.
	* <P>
	* @param corp the corporation to insert in the database.
	* @return the new corporation's internal identifier; null if insertion was unsuccessful.
	*/
	public static String insertCorporation(Connection conn, Corporation corp) throws SQLException {
		if (corp == null)
			return null;

		String partnerID = corp.getPartnerID();
		if (partnerID == null) { // If this isn't an upgrade
			// A partner id is generated only when none is supplied; a supplied id is reused, which
			// is how a rejected profile is re-inserted.
			partnerID = Counter.next();
			// The generated id is written back so the later contact, destination and id inserts,
			// and the caller, see the same key.
			corp.setPartnerID(partnerID);
		}

		String version = corp.getTNVersion();
		// A corporation without a version is stamped with the running build's version.
		if (version == null)
			version = TNBuild.getVersion();
		PreparedStatement stmt = SQLStatements.prepareStatement(conn, "pro.insert.corp");

		SQLWrappers.setChoppedString(stmt, 1, partnerID, "Partner.PartnerID");
		SQLWrappers.setChoppedString(stmt, 2, corp.getCorporationName(), "Partner.CorporationName", (short) 1);
		SQLWrappers.setChoppedString(stmt, 3, corp.getOrgUnitName(), "Partner.OrgUnitName", (short) 1);
		SQLWrappers.setBoolean(stmt, 4, corp.isDeleted());
		SQLWrappers.setChoppedString(stmt, 5, corp.getPartnerType(), "Partner.Type");
		SQLWrappers.setChoppedString(stmt, 6, corp.getStatus(), "Partner.Status");
		SQLWrappers.setChoppedString(stmt, 7, corp.getSubstatus(), "Partner.Substatus");
		SQLWrappers.setBoolean(stmt, 8, corp.isSelf());
		SQLWrappers.setChoppedString(stmt, 9, version, "Partner.TNVersion");
		SQLWrappers.setBoolean(stmt, 10, corp.isB2BcomMember());
		SQLWrappers.setChoppedString(stmt, 11, corp.getPreferredLocaleString(), "Partner.PreferredLocale");

		SQLWrappers.setBoolean(stmt, 12, corp.isRoutingOff());

		// Anything other than exactly one inserted row counts as failure; addresses and remote
		// settings are then not written.
		if (stmt.executeUpdate() != 1) {
			SQLStatements.releaseStatement(stmt);
			return null;
		}

		SQLStatements.releaseStatement(stmt);

		Address[] addrs = corp.getAddresses();

		if (addrs != null) {
			for (int i = 0; i < addrs.length; i++) {
				// Each address is tied to the new partner before insert; an address that itself
				// carries a contact id is still linked to that contact instead.
				addrs[i].setPartnerID(partnerID);
				insertAnAddress(conn, addrs[i]);
			}
		}

		// The Remote row shares the partner id as its key, so it can only be written after the
		// corporation row exists.
		insertRemote(conn, corp, partnerID);

		// Make sure the internal cache of corporate profile objects is refreshed.
		removeFromProfiles(partnerID);

		ProfileStore.notifyProfileChange(partnerID);
		return partnerID;

	}
	
	/**
	 * Used internally to perform an insert on the Remote table.
	 *
	 * @param partnerID the partner the remote settings belong to
	 */
	public static void insertRemote(Connection conn, Corporation corp, String partnerID) throws SQLException {
		if (corp == null)
			return;

		PreparedStatement stmt = SQLStatements.prepareStatement(conn, "pro.insert.remote");

		SQLWrappers.setCharString(stmt, 1, partnerID);
		SQLWrappers.setChoppedString(stmt, 2, corp.getCertificate(), "Remote.Certificate");
		SQLWrappers.setChoppedString(stmt, 3, corp.getCACertificate(), "Remote.CACertificate");
		SQLWrappers.setChoppedString(stmt, 4, corp.getRemoteStatus(), "Remote.RemoteStatus");
		// Protocol names are stored in their database form, for example "Primary HTTP" becomes
		// "http1".
		SQLWrappers.setChoppedString(stmt, 5, userProtocolToDBProtocol(corp.getPreferredProtocol()), "Remote.PreferredProtocol");
		stmt.setFloat(6, corp.getPollingFrequency());
		stmt.setShort(7, corp.getDeliveryRetries());
		stmt.setInt(8, corp.getDeliveryWait());
		SQLWrappers.setChoppedString(stmt, 9, userProtocolToDBProtocol(corp.getPollingProtocol()), "Remote.PollingProtocol");
		SQLWrappers.setChoppedString(stmt, 10, corp.getPrivateKey(), "Remote.PrivateKey");

		stmt.setInt(11, corp.getRetryFactor());
		SQLWrappers.setChoppedString(stmt, 12, corp.getDeliveryQueue(), "Remote.DeliveryQueue");
		// The row count is not checked here, unlike the other inserts; a failure surfaces only as
		// an SQLException.
		stmt.executeUpdate();

		SQLStatements.releaseStatement(stmt);
	}

	/**
	* Inserts a list of addresses into the database, returns a vector of the
	* generated address IDs.
	* <P>
	* @param addresses an enumeration of addresses.
	* @return a vector of the new address IDs; null if addresses was null or
	*         some address had a problem during its database insert.
	* @exception SQLException if query failed
	*/
	public static Vector insertAddresses(Connection conn, Enumeration addresses) throws SQLException {
		if (addresses == null)
			return null;

		Vector ids = new Vector();

		String id = null;
		while (addresses.hasMoreElements()) {
			// A null address in the enumeration also yields null, which aborts the loop.
			id = insertAnAddress(conn, (Address) addresses.nextElement());
			if (id == null) {
				// On the first failure the whole result is null, so callers cannot tell which
				// addresses were already inserted.
				ids = null;
				break;
			}
			ids.addElement(id);
		}

		return ids;
	}

	/**
	* Insert an address in the internal database, returns the new entry's
	* internalID.  Returns null if insertion was unsuccessful, else the internalID
	* of the new address. The prepared statement pro.insert.addr may be
	* overridden in SQLStatements.properties, thereby causing a change in insert
	* behaviour.  If insertion is successful, the address ID of addr is set.
	* <P>
	* @param addr the address to insert in the database.
	* @return the new address' internalID; null if addr was null or insertion was unsuccessful.
	* @exception SQLException if the insert could not be executed
	*/
	public static String insertAnAddress(Connection conn, Address addr) throws SQLException {
		if (addr == null)
			return null;

		PreparedStatement stmt = SQLStatements.prepareStatement(conn, "pro.insert.addr");

		String addrID = addr.getAddressID();
		if (addrID == null)
			addrID = Counter.next();
		String partnerID = addr.getPartnerID();
		String contactID = addr.getContactID();

		// A contact's address is linked to the contact only, not to the partner
		if (contactID != null)
			partnerID = null;

		SQLWrappers.setCharString(stmt, 1, addrID);
		SQLWrappers.setCharString(stmt, 2, partnerID);
		SQLWrappers.setCharString(stmt, 3, contactID);
		SQLWrappers.setChoppedString(stmt, 4, addr.getLine1(), "Address.AddressLine1", (short) 1);
		SQLWrappers.setChoppedString(stmt, 5, addr.getLine2(), "Address.AddressLine2", (short) 1);
		SQLWrappers.setChoppedString(stmt, 6, addr.getLine3(), "Address.AddressLine3", (short) 1);
		SQLWrappers.setChoppedString(stmt, 7, addr.getCity(), "Address.City", (short) 1);
		SQLWrappers.setChoppedString(stmt, 8, addr.getStateProvince(), "Address.State_Province", (short) 1);
		SQLWrappers.setChoppedString(stmt, 9, addr.getZipPostalCode(), "Address.Zip_PostalCode", (short) 1);
		SQLWrappers.setChoppedString(stmt, 10, addr.getCountry(), "Address.Country", (short) 2);
		stmt.setShort(11, addr.getSeqNo());

		if (stmt.executeUpdate() != 1) {
			SQLStatements.releaseStatement(stmt);
			return null;
		}

		SQLStatements.releaseStatement(stmt);

		// The id is written back only after a one-row insert succeeds, so a failed insert leaves
		// the address object unchanged.
		addr.setAddressID(addrID);

		// Make sure the internal cache of corporate profile objects is refreshed.
		removeFromProfiles(partnerID);

		// For a contact's address partnerID is null here, so the cache refresh and notification
		// receive null.
		ProfileStore.notifyProfileChange(partnerID);
		return addrID;
	}

	/**
	* Insert a list of contacts in the internal database, returns the new entries'
	* internalIDs.  If any contact has a sub address, this is inserted by
	* insertAnAddress().  If the database insert of a contact fails, null is
	* returned, otherwise, a vector of the new contacts' internalIDs.
	* <P>
	* @param contacts an enumeration of contacts.
	* @return a vector of unique internalIDs for the new contacts; null if the insertion failed for some contact.
	* @exception SQLException if some SQL statement could not be executed.
	*/
	public static Vector insertContacts(Connection conn, Enumeration contacts, String partnerID) throws SQLException {
		if (contacts == null)
			return null;

		Vector ids = new Vector();

		String id = null;
		while (contacts.hasMoreElements()) {
			id = insertAContact(conn, (Contact) contacts.nextElement(), partnerID);
			if (id == null) {
				ids = null;
				break;
			}
			ids.addElement(id);
		}

		return ids;
	}
	
	/**
	* Insert a contact in the internal database, returns the internalID.  Returns
	* null if insertion was unsuccessful, else the internalID of the new contact.
	* If the operand contact has a sub address, this is inserted as well by
	* insertAnAddress(). The prepared statement pro.insert.contact may be overridden
	* in SQLStatements.properties, thereby causing a change in insert behaviour.
	* The operand partnerID must be valid --- we throw no exception if an invalid
	* one is passed in.
	* <P>
	* @param cont the object to insert in the database.
	* @return the new contact's internalID; null if insertion failed.
	* @exception SQLException if suitable statements could not be executed or the contact type is unknown.
	*/
	public static String insertAContact(Connection conn, Contact cont, String partnerID) throws SQLException {
		if (cont == null)
			return null;

		PreparedStatement stmt = null;
		String contactID = null;

		try {
			stmt = SQLStatements.prepareStatement(conn, "pro.insert.contact");

			int contType = cont.getType();
			// Type category 1 is checked before any column is bound, so an unknown contact type
			// fails before the insert runs.
			if (!ProfileChecker.typeExists(conn, 1, contType))
				throw new SQLException(SystemLog2.clientFormat(3, 4011, Integer.toString(contType)));

			contactID = cont.getContactID();
			if (contactID == null)
				contactID = Counter.next();

			SQLWrappers.setCharString(stmt, 1, contactID);
			SQLWrappers.setCharString(stmt, 2, partnerID);
			SQLWrappers.setChoppedString(stmt, 3, cont.getSurname(), "Contact.Surname", (short) 1);
			SQLWrappers.setChoppedString(stmt, 4, cont.getGivenName(), "Contact.GivenName", (short) 1);
			SQLWrappers.setChoppedString(stmt, 5, cont.getRole(), "Contact.Role", (short) 1);
			stmt.setShort(6, cont.getSeqNo());
			SQLWrappers.setChoppedString(stmt, 7, cont.getEmail(), "Contact.EmailAddress");
			SQLWrappers.setChoppedString(stmt, 8, cont.getTelNo(), "Contact.TelNumber");
			SQLWrappers.setChoppedString(stmt, 9, cont.getTelExt(), "Contact.TelExtension");
			SQLWrappers.setChoppedString(stmt, 10, cont.getFaxNo(), "Contact.FaxNumber");
			SQLWrappers.setChoppedString(stmt, 11, cont.getPagerNo(), "Contact.PagerNumber");
			stmt.setShort(12, (short)contType);

			// Returning from inside try still runs the finally block, so the statement is released
			// on this path too.
			if (stmt.executeUpdate() != 1)
				return null;

			Address addr = cont.getAddress();
			if (addr != null) {
				addr.setContactID(contactID);
				// The address result is ignored; a failed address insert does not fail the
				// contact.
				insertAnAddress( conn, addr );
			}
			// Ids are set on the contact only after its row was inserted.
			cont.setContactID(contactID);
			cont.setPartnerID(partnerID);
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
		
		// Make sure the internal cache of corporate profile objects is refreshed.
		removeFromProfiles(partnerID);
		ProfileStore.notifyProfileChange(partnerID);
		return contactID;
	}

	/**
	* Inserts an enumeration of destinations in the internal database, and
	* returns a vector of internalIDs for the newly inserted destinations.
	* Destinations that are null or whose insert fails are skipped, hence the
	* vector returned may be shorter than the supplied list of destinations.
	* <P>
	* @param destinations An enumeration of destinations to be written into the
	*                     database.
	* @return a vector of successful destination inserts; otherwise, an empty vector.
	* @exception SQLException if suitable statements could not be executed.
	* @exception ProfileStoreException if a destination password could not be stored
	*/
	public static Vector insertDestinations(Connection conn, Enumeration destinations, String partnerID) throws SQLException, ProfileStoreException {
		Vector ids = new Vector();

		if (destinations == null)
			return ids;

		String destID = null;
		while (destinations.hasMoreElements()) {
			// A destination that throws aborts the whole loop, unlike one whose insert returns
			// null, which is just skipped.
			destID = insertADestination(conn, (Destination) destinations.nextElement(), partnerID );
			if (destID != null)
				ids.addElement(destID);
		}

		return ids;
	}

	/**
	* Inserts a destination in the internal database, and returns its
	* destinationID.  We throw an exception if the destination's protocol is not
	* specified in the supplied destination object, or if the partner already has
	* a primary or secondary destination (as requested) for that protocol. The
	* password is stored under a handle and only the handle marker is written to
	* the table. The prepared statement pro.insert.destination may be
	* overridden in SQLStatements.properties, thereby causing a change in insert
	* behaviour.
	* <P>
	* @param dest the destination to insert into the database.
	* @return the generated key for the destination; null if insertion failed.
	* @exception SQLException if DB error occurs, the protocol is missing or the destination already exists
	* @exception ProfileStoreException if the password could not be stored
	*/
	public static String insertADestination(Connection conn, Destination dest, String partnerID) throws SQLException, ProfileStoreException {
		if (dest == null)
			return null;

		String protocol = dest.getProtocol();
		if (protocol == null)
			throw new SQLException(SystemLog2.clientFormat(0, 2004, "Destination", "Protocol"));

		boolean primary = dest.isPrimary();
		// Only one primary and one secondary destination per protocol are allowed for a partner.
		if (ProfileChecker.destinationExists(conn, partnerID, protocol, primary))
			throw new SQLException(SystemLog2.clientFormat(3, 4121, primary ? "Primary" : "Secondary", protocol.toUpperCase()));

		String destID = dest.getDestinationID();
		if (destID == null)
			destID = Counter.next();

		PreparedStatement stmt = SQLStatements.prepareStatement(conn, "pro.insert.destination");

		SQLWrappers.setCharString(stmt, 1, partnerID);

		// Lowercase the standard protocols, keep any other protocol as given
		if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https") || protocol.equalsIgnoreCase("ftp") || protocol.equalsIgnoreCase("ftps") || protocol.equalsIgnoreCase("smtp"))
			SQLWrappers.setCharString(stmt, 2, protocol.toLowerCase());
		else
			SQLWrappers.setCharString(stmt, 2, protocol);

		stmt.setInt(3, primary ? 1 : 0);
		SQLWrappers.setChoppedString(stmt, 4, dest.getHost(), "Destination.Host");
		SQLWrappers.setChoppedString(stmt, 5, dest.getPort(), "Destination.Port");
		SQLWrappers.setChoppedString(stmt, 6, dest.getLocation(), "Destination.Location");

		// Although null can be set in Destination object,we set it to empty string
		// just in case to avoid problem.
		if (dest.getUser() == null)
			dest.setUser("");
		// The empty string written back to dest keeps the object consistent with the stored
		// column.
		SQLWrappers.setChoppedString(stmt, 7, dest.getUser(), "Destination.UserName");

		// Although null can be set in destination object, we set empty string
		// just in case to avoid problem.
		String pw = dest.getPassword();
		if (pw == null) {
			// Normalising to an empty string means every destination gets a password handle, even
			// one without a password.
			pw = "";
		}
		// The plain value is kept for the cluster notification, since pw is replaced by the marker
		// below.
		String pwForNotify = pw;
		String handle = null;
		if (pw != null) {
			handle = PasswordHelper.createProfileDestinationHandle(destID);
			// The password is saved under its handle before the row is written; if storing fails,
			// no row is inserted.
			savePassword(handle, pw);
			// Only the marker is stored in the table; the real password lives with the handle.
			pw = "HANDLE";
		}
		
		SQLWrappers.setChoppedString(stmt, 8, pw, "Destination.Password");

		SQLWrappers.setBinaryStream(stmt, 9, dest.getCustomData());
		SQLWrappers.setCharString(stmt, 10, destID);

		if (stmt.executeUpdate() == 1) {
			dest.setDestinationID(destID);
			dest.setPartnerID(partnerID);
		} else
			destID = null;

		SQLStatements.releaseStatement(stmt);
		
		IData notifyData = null;
		notifyData = prepareNotifyDataAdd(handle, pwForNotify);
		// Other cluster nodes are told about the new handle even when the row insert returned no
		// id.
		ClusterSyncUtil.notifyChange(15, notifyData);
		
		// Make sure the internal cache of corporate profile objects is refreshed.
		removeFromProfiles(partnerID);
		ProfileStore.notifyProfileChange(partnerID);
		return destID;

	}

	/**
	 * Stores a password under the given handle.
	 * @param inHandle the handle under which the password will be stored.
	 * @param inPw the password as plain text.
	 * @return  'true' if the password is stored successfully.
	 * @exception  ProfileStoreException if there is any problem with storing the password
	 */
	private static boolean savePassword(String inHandle, String inPw) throws ProfileStoreException {
		boolean returnBool = false;
		try{
			returnBool = PasswordHelper.storePassword(inHandle, inPw);
			return returnBool;
		}
		catch (PasswordManagerException pme){
			// The password manager failure is turned into a ProfileStoreException naming the
			// handle.
			throw new ProfileStoreException(SystemLog2.clientFormat(2, 1069, "profile destination", inHandle));
		}
	}
	
	/**
	* Prepares IData object to be passed to {@link ClusterSyncUtil#notifyChange ClusterSyncUtil}
	* so that the add operation of the password is propagated to the cluster.
	* 
	* @param inHandle the handle to prepare IData for
	* @param inPw the password to prepare IData for
	* @return IData object ready to be passed to {@link ClusterSyncUtil#notifyChange ClusterSyncUtil}.
	*/
	private static IData prepareNotifyDataAdd(String inHandle, String inPw) {
		IData returnData = IDataFactory.create();
		// The last argument selects the add operation for this handle.
		ClusterSyncUtil.addPwHandleData(returnData, inHandle, inPw, 0);
		return returnData;
	}

	/**
	* Inserts ids into the database.  Returns a list of the ID keys (used to
	* relate any future IDCodes to the corresponding id).  If the connection was
	* in auto commit mode, the inserts run in a local transaction that is rolled
	* back on failure.  Every partner other than the all-partners id must
	* supply at least one id. The pro.insert.id string is defined in
	* SQLStatements.properties.
	* <P>
	* @param ids An enumeration of ids to be written into the database.
	* @return a list of the ID keys (used to relate any future IDCodes to the
	*         corresponding id); empty if ids was null.
	* @exception SQLException if suitable statements could not be inserted.
	*/
	public static Vector insertIDs(Connection conn, Enumeration ids, String partnerID) throws SQLException {
		Vector idIDs = new Vector();
		if (ids == null)
			return idIDs;

		// localTrans records whether this method owns the transaction; only then does it commit,
		// roll back and restore auto commit.
		boolean localTrans = false;
		// Turn off auto commit temporarily only if auto commit setting is true
		if (conn.getAutoCommit()) {
			conn.setAutoCommit(false);
			localTrans = true;
		}

		try {
			String idID = null;
			// Special case for assigning one external ID to all partners
			if (! partnerID.equalsIgnoreCase("000000000000000000000000"))
			{
				// An empty id enumeration fails for every partner except the one matched above.
				if (! ids.hasMoreElements())
				{
					throw new SQLException(SystemLog2.clientFormat(0,
						2004, "PartnerID", "ExternalID"));
				}
			}

			while (ids.hasMoreElements()) {
				idID = insertAnID(conn, (ID) ids.nextElement(), partnerID);
				// An id whose insert returns null is skipped, so the returned vector may be
				// shorter than the input.
				if (idID != null) {
					idIDs.addElement(idID);
				}
			}

			if (localTrans)
				conn.commit();
		}
		catch (SQLException e) {
			if (localTrans)
				conn.rollback();
			Datastore.handleSQLException(conn, e);
			throw e;
		}
		finally {
			if (localTrans)
				conn.setAutoCommit(true);
		}
		return idIDs;
	}


	/**
	* Inserts an id into the database.  If the external id is null, empty, of an
	* unknown type or already exists (as another partner's id), a SQLException
	* is thrown.
	* <P>
	* @param id the id to insert into the database.
	* @return the generated key for this id, or null if insertion failed.
	* @exception SQLException if the external id is invalid or already exists or if id could not be inserted.
	*/
	public static String insertAnID(Connection conn, ID id, String partnerID) throws SQLException {
		if (id == null)
			return null;

		String extID = id.getExternalID();
		// Both null and empty external ids are rejected with the same message.
		if (extID == null || extID.length() == 0)
			throw new SQLException(SystemLog2.clientFormat(0, 2004, "PartnerID", "ExternalID"));

		int idType = id.getIDType();
		// Type category 2 holds the id types; an unknown type fails before the duplicate check.
		if (! ProfileChecker.typeExists(conn, 2, idType))
			throw new SQLException(SystemLog2.clientFormat(3, 4009, Integer.toString(idType)));

		// The duplicate check uses external id and type together, so the same value may exist
		// under another type.
		if (ProfileChecker.idExists(conn, extID, idType)) {
			String idName = Lookup.getIDTypeDescription(idType);
			throw new SQLException(SystemLog2.clientFormat(3, 4088, idName, extID));
		}

		String idID = id.getIDKey();
		if (idID == null)
			idID = Counter.next();

		PreparedStatement stmt = SQLStatements.prepareStatement(conn, "pro.insert.id");

		SQLWrappers.setChoppedString(stmt, 1, extID, "PartnerID.ExternalID");
		stmt.setInt(2, idType);
		SQLWrappers.setCharString(stmt, 3, partnerID);
		SQLWrappers.setCharString(stmt, 4, idID);
		stmt.setShort(5, id.getSeqNo());

		if (stmt.executeUpdate() != 1) {
			idID = null;
		} else {
			id.setIDKey(idID);
			// The partner id becomes the id's internal id, linking it to its profile object.
			id.setInternalID(partnerID);
		}

		SQLStatements.releaseStatement(stmt);

		removeFromProfiles(partnerID);
		ProfileStore.notifyProfileChange(partnerID);
		return idID;
	}

	/**
	* Inserts or updates a partner binary using a connection obtained from the
	* Datastore.  Nothing is done if bytes is null or empty.
	* <P>
	* @param partnerID the PK of the profile concerned.
	* @param binaryType the binary type (context) being inserted or updated.
	* @param bytes the byte array representing the binary.
	* @exception SQLException if we cannot execute the binary insert or update.
	*/
	public static void insertPartnerBinary(String partnerID, int binaryType, byte[] bytes) throws SQLException {
		if (bytes == null || bytes.length == 0)
			return;

		Connection conn = Datastore.getConnection();
		try {
			insertPartnerBinary(conn, partnerID, binaryType, bytes);
		}
		catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		}
		finally {
			// handleSQLException may return null, in which case there is no connection left to
			// release.
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}
	
	/**
	* Inserts a partner binary.  If a binary of the given type already exists
	* for the partner, it is updated instead.  The pro.insert.binary statement
	* may be overridden in SQLStatements.properties, thereby causing a change in
	* insert behaviour.  Nothing is done if bytes is null or empty.
	* <P>
	* @param partnerID the PK of the profile concerned.
	* @param binaryType the binary type (context) being inserted or updated.
	* @param bytes the byte array representing the binary.
	* @exception SQLException if the binary type is unknown or we cannot execute the binary insert or update.
	*/
	public static void insertPartnerBinary(Connection conn, String partnerID, int binaryType, byte[] bytes) throws SQLException {
		if (bytes == null || bytes.length == 0)
			return;

		PreparedStatement stmt = null;
		try {
			// Type category 3 holds the binary types.
			if (! ProfileChecker.typeExists(conn, 3, binaryType))
				throw new SQLException(SystemLog2.clientFormat(3, 4036, Integer.toString(binaryType)));

			// An existing binary of this type is updated, so each partner has at most one binary
			// per type; the update path returns early and skips the cache refresh below.
			if (ProfileChecker.binaryExists(conn, partnerID, binaryType)) {
				ProfileUpdateOps.updatePartnerBinary(conn, partnerID, binaryType, bytes);
				return;
			}
			else {
				stmt = SQLStatements.prepareStatement(conn, "pro.insert.binary");

				SQLWrappers.setCharString(stmt, 1, partnerID);
				// The type is bound as a string although it is an int.
				stmt.setString(2, Integer.toString(binaryType));
				SQLWrappers.setBinaryStream(stmt, 3, bytes);

				if (stmt.executeUpdate() != 1)
					throw new SQLException(SystemLog2.clientFormat(0, 2051, partnerID));
			}
		}
		catch (ProfileStoreException e) {
			// ProfileStoreException from the checks or the update is rethrown as SQLException to
			// fit this method's signature; only the message is carried over.
			SQLException se = new SQLException(e.getLocalizedMessage());
			se.fillInStackTrace();
			throw se;
		}
		finally {
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
		}

		removeFromProfiles(partnerID);
		ProfileStore.notifyProfileChange(partnerID);
	}

	/**
	* Converts a user-facing protocol name to its database representation.
	* <p/>
	* Primary/Secondary HTTP    =>  http1/http2
	* Primary/Secondary HTTPS   =>  https1/https2
	* Primary/Secondary E-mail  =>  smtp1/smtp2
	* Primary/Secondary FTP     =>  ftp1/ftp2
	* Primary/Secondary FTPS    =>  ftps1/ftps2
	* Queue for polling         =>  poll
	* Other values are passed on, truncated to 128 characters.
	* @param proto the user-facing protocol name
	* @return the protocol the way db wants it.
	*/
	static String userProtocolToDBProtocol(String proto)  {
		String protodb = null;
		// Null and empty both map to null, so an empty protocol is stored as no protocol.
		if (proto == null || proto.length() == 0) {
			protodb = null;
		}
		else if (proto.equals("Primary HTTP")) {
			protodb = "http1";
		}
		else if (proto.equals("Secondary HTTP")) {
			protodb = "http2";
		}
		else if (proto.equals("Primary HTTPS")) {
			protodb = "https1";
		}
		else if (proto.equals("Secondary HTTPS")) {
			protodb ="https2";
		}
		else if (proto.equals("Primary E-mail")) {
			protodb = "smtp1";
		}
		else if (proto.equals("Secondary E-mail")) {
			protodb = "smtp2";
		}
		else if (proto.equals("Primary FTP")) {
			protodb= "ftp1";
		}
		else if (proto.equals("Secondary FTP")) {
			protodb = "ftp2";
		}
		else if (proto.equals("Primary FTPS")) {
			protodb = "ftps1";
		}
		else if (proto.equals("Secondary FTPS")) {
			protodb = "ftps2";
		}
		else if (proto.equals("Queue for polling")) {
			protodb = "poll";
		}
		else if (proto.length() > 128) {
			// Unknown values longer than 128 characters are cut to 128, for example 200 characters
			// become the first 128; a known name is never cut.
			protodb= proto.substring(0, 128);
		}
		else {
			// Be lenient and pass unknown values on to the db unchanged
			protodb = proto;
		}
		return protodb;
	}
}
