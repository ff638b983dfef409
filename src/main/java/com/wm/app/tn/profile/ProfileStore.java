package com.wm.app.tn.profile;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.repo.RepositoryException;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.ProfileCacheOps;
import com.wm.app.tn.db.ProfileDeleteOps;
import com.wm.app.tn.db.ProfileFldDefOps;
import com.wm.app.tn.db.ProfileFldOps;
import com.wm.app.tn.db.ProfileGroupOps;
import com.wm.app.tn.db.ProfileIDOps;
import com.wm.app.tn.db.ProfileInsertOps;
import com.wm.app.tn.db.ProfileOps;
import com.wm.app.tn.db.ProfileQuery;
import com.wm.app.tn.db.ProfileSummaryOps;
import com.wm.app.tn.db.ProfileUpdateOps;
import com.wm.app.tn.db.ProfileUserOps;
import com.wm.app.tn.db.QueryResult;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.db.SecurityOps;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNSecurity;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Manages partner profiles for this host and the profile caches.
 */
public class ProfileStore extends ProfileCacheOps {
	/**
	 * Process-wide singleton, created lazily by getProfileStore; the constructor is private so
	 * this is the only path to an instance.
	 */
	private static ProfileStore _instance = null;
	/**
	 * Host (self) profile ID. It is rebuilt by refreshSummaries and addProfile, and getMyID
	 * reinitialises the store while it is null.
	 */
	private static String _hostID = null;

	private ProfileStore() {
	}

	/**
	 * obtainable instance of ProfileStore
	 * 
	 * @return instance of ProfileStore, or null if it could not be obtained
	 */
	public static ProfileStore quietGetProfileStore() {
		// Swallows every exception, so callers must treat null as "store unavailable" rather than
		// as an error they can inspect.
		try {
			return getProfileStore();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * obtainable instance of ProfileStore
	 * 
	 * @return instance of ProfileStore
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public static ProfileStore getProfileStore()
			throws ProfileStoreException {
		return getProfileStore(false);
	}

	/**
	 * obtainable instance of ProfileStore
	 * 
	 * @param refresh
	 *            re-initialize the instance
	 * @return instance of ProfileStore
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public static ProfileStore getProfileStore(boolean refresh)
			throws ProfileStoreException {
		// Every refresh rebuilds all caches even when an instance already exists, and the instance
		// object itself is replaced.
		if (refresh || _instance == null) {
			try {
				// This value is overwritten at once by refreshSummaries, which resets _hostID and
				// sets it only from a summary flagged as self. The final host ID therefore comes
				// from the summaries, or stays null.
				_hostID = ProfileIDOps.getHostID();
				// Summaries are loaded before the ID map and the profile cache are cleared, so a
				// failure here leaves the ID map and profile cache as they were.
				refreshSummaries();
				refreshIDMap();
				clearProfiles();
				// The instance is assigned only after every refresh step succeeds; on SQLException
				// the previous instance, if any, stays in place.
				_instance = new ProfileStore();
			} catch (SQLException e) {
				throw new ProfileStoreException(SystemLog2.clientFormat(3, 4072), e);
			}
		}
		return _instance;
	}

	/**
	 * refresh summaries map
	 * 
	 * @exception SQLException
	 *                on any database error
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static void refreshSummaries() throws SQLException,
			ProfileStoreException {
		// Rebuilds the summary cache from the database and derives the host ID from whichever
		// summary reports isSelf.
		Vector v = ProfileSummaryOps.getAllProfileSummaries();

		// The host ID is cleared even when the database returns no vector. After a null result the
		// old summaries stay cached but getMyID sees no host.
		_hostID = null;

		if (v != null) {
			ProfileSummary ps = null;

			// The cache is cleared only when fresh data arrived, so a null vector never empties
			// it.
			clearSummaries();

			// put all profile summaries into map and check for self
			Enumeration en = v.elements();
			while (en.hasMoreElements()) {
				ps = (ProfileSummary) en.nextElement();
				putOnSummaries(ps.getProfileID(), ps);
				// If several summaries report isSelf, the last one enumerated wins.
				if (ps.isSelf())
					_hostID = ps.getProfileID();
			}
		}
	}

	/**
	 * refresh ID to profile ID mapping
	 * 
	 * @exception SQLException
	 *                on any database error
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static void refreshIDMap() throws SQLException,
			ProfileStoreException {
		// Only external IDs of the default ID type are cached. getInternalID uses this map for
		// that type alone.
		Hashtable tempIdMap = ProfileIDOps.getIDMap(getDefaultIDType());
		clearidMap();
		String externalId;
		String profileId;
		// The put in the loop update runs after each body, so every key read in the body is
		// stored. An empty table leaves the map cleared.
		for (Enumeration en = tempIdMap.keys(); en.hasMoreElements(); putOnidMap(
				externalId, profileId)) {
			externalId = (String) en.nextElement();
			profileId = (String) tempIdMap.get(externalId);
		}

	}

	/**
	 * get profile for given partner ID
	 * 
	 * @param partnerID
	 *            partner ID for the profile to get
	 * @return the profile information
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static Profile getProfile(String partnerID)
			throws ProfileStoreException {
		// A null ID is rejected here. The external-ID overload passes whatever getInternalID
		// returns, which may be null, straight to ProfileOps.
		if (partnerID == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4047));
		try {
			return ProfileOps.getProfile(partnerID);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4211), e);
		}
	}

	/**
	 * get profile for given external ID and type
	 * 
	 * @param extID
	 *            external ID for the profile to get
	 * @param extIDType
	 *            external ID type for the profile to get
	 * @return the profile information
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static Profile getProfile(String extID, int extIDType)
			throws ProfileStoreException {
		try {
			String partnerID = getInternalID(extID, extIDType);
			return ProfileOps.getProfile(partnerID);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4212), e);
		}
	}

	/**
	 * get profile summaries for for this host
	 * 
	 * @param deleted
	 *            whether or not summaries are for "deleted" or "undeleted"
	 *            partner profiles
	 * @param refresh
	 *            whether or not to refresh the current list
	 * @return vector of profile summaries
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static Vector getProfileSummaryList(boolean deleted,
			boolean refresh) throws ProfileStoreException {
		// A sorting ID type greater than zero sends the query to the database. That branch always
		// excludes deleted profiles and ignores both the deleted and refresh arguments.
		boolean sort = ProfileSummaryOps.getSortingIDType() > 0; // if we will
																	// need to
																	// sort

		try {
			if (sort) // pull summaries from database on our own order
			{
				boolean includeDeleted = false; // do not include deleted ones
				return ProfileSummaryOps.getProfileSummaries(includeDeleted,
						true);
			} else if (refresh)
				refreshSummaries();

		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4213), e);
		}

		// Non-sorting path: the result is filtered from the in-memory summary cache by matching
		// the deleted flag exactly.
		Vector v = new Vector();

		ProfileSummary ps = null;
		List<String> profileIds = getSummariesKeys();
		String profileId;
		for (int len = 0; len < profileIds.size(); len++) {
			profileId = profileIds.get(len);
			ps = getFromSummaries(profileId);
			// Null entries are skipped, since a key can be listed while its summary is absent.
			if ((ps != null) && (ps.isDeleted() == deleted)) {
				v.addElement(ps);
			}
		}
		return v;
	}

	/**
	 * get summary for given partner name
	 * 
	 * @param displayName
	 *            display name of partner
	 * @return profile summary
	 */
	public final static ProfileSummary getProfileSummaryByName(String displayName) {
		ProfileSummary psum = null;
		if (displayName == null) {
			return null;
		}
		// On a cache miss the whole summary cache is reloaded once and the lookup is repeated, so
		// an unknown name costs a full reload on every call.
		psum = querySummariesOnDisplayName(displayName);
		if (psum == null) {
			try {
				// Reload failures are only printed, and the method then returns whatever the
				// second lookup finds, possibly null.
				refreshSummaries();
			} catch (ProfileStoreException e) {
				// forget saving the id, just print stack trace
				e.printStackTrace();
			} catch (SQLException e) {
				// forget saving the id, just print stack trace
				e.printStackTrace();
			}

			psum = querySummariesOnDisplayName(displayName);
		}

		return psum;
	}

	/**
	 * get summary for given partner ID
	 * 
	 * @param partnerID
	 *            partner ID for the profile summary to get
	 * @return the profile summary
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static ProfileSummary getProfileSummary(String partnerID)
			throws ProfileStoreException {
		return getProfileSummary(partnerID, false);
	}

	/**
	 * get and optionally reload summary for given partner ID
	 * 
	 * @param partnerID
	 *            partner ID for the profile summary to get
	 * @param refresh
	 *            whether or not to reload summary before retrieving
	 * @return the profile summary
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static ProfileSummary getProfileSummary(String partnerID,
			boolean refresh) throws ProfileStoreException {

		// A null ID returns null instead of throwing, unlike getProfile.
		if (partnerID == null) {
			return null;
		}

		ProfileSummary summ = null;
		summ = getFromSummaries(partnerID);

		// A refresh forces a database read even when a cached summary exists.
		if (refresh) {
			summ = null;
		}

		if (summ == null) {

			try {
				// The per-key write lock keeps the database read and the cache put together with
				// respect to other holders of this key's lock.
				acquireWriteLockOnSummariesKey(partnerID);
				summ = ProfileSummaryOps.getProfileSummary(partnerID);
				if (summ != null) {
					putOnSummaries(summ.getProfileID(), summ);
				}
				// The result is re-read from the cache so the caller gets what is stored under
				// this key. If the database had no row, this returns whatever is already cached
				// under the ID.
				summ = getFromSummaries(partnerID);
			} catch (SQLException e) {
				// Database errors are logged and not thrown. The caller then receives the cached
				// value, or null.
				SystemLog2.logError(e);
			} finally {
				// Released in finally so an exception cannot leave the key locked.
				releaseWriteLockOnSummariesKey(partnerID);
			}

		}
		return summ;
	}

	/**
	 * get extended field template (array of fields) for partner of given type
	 * 
	 * @param group
	 *            extended field group to read
	 * @return array of ExtendedProfileField for template
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	@SuppressWarnings("unchecked")
	public final static ExtendedProfileField[] getExtendedFieldTemplate(int group)
			throws ProfileStoreException {
		Vector flds = new Vector();
		ExtendedProfileField fld = null;
		Enumeration en = null;
		ProfileFieldMetaData md = null;
		Connection conn = null;
		try {
			conn = Datastore.getConnection();

			en = ProfileFldDefOps.getGroupFieldDefs(conn, group, true, false);

			while (en.hasMoreElements()) {
				md = (ProfileFieldMetaData) en.nextElement();
				fld = new ExtendedProfileField();
				fld.setMetaData(md);
				fld.setValue(md.getDefaultValue()); // set field to its default
													// value
				flds.addElement(fld);
			}
			// Every field in the returned template carries its metadata's default value, not a
			// partner's value.
			return ArrayVector.extendedToArray(flds);

		} catch (SQLException e) {
			e.printStackTrace();
			// handleSQLException may return a different connection reference, so the variable is
			// reassigned before the finally block releases it.
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4216), e);
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * get host profile ID
	 * 
	 * @return host profile ID
	 */
	public static final String getMyID() {
		// While the host ID is unknown, every call triggers a full store reinitialisation.
		// Failures are ignored and null is returned.
		if (_hostID == null) {
			try {
				getProfileStore(true);
			} catch (ProfileStoreException e) {
			}
		}
		return _hostID;
	}

	/**
	 * get current user's partner ID
	 * 
	 * @return partner id
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static String getCurrentID() throws ProfileStoreException {
		String[] partners = getCurrentIDs();
		String partner;
		if (partners != null) {
			// Only the first partner mapped to the user is returned. Null means the user has no
			// mapping or there is no current user.
			partner = partners[0];
			return partner;
		} else
			return null;

	}

	/**
	 * get current user's partner ID
	 * 
	 * @param conn the connection to consult
	 * @return partner id
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static String getCurrentID(Connection conn) throws ProfileStoreException {
		// The connection argument is not used for the lookup.
		String[] partners = null;
		User user = InvokeState.getCurrentUser();
		if (user == null) {
			return null;
		}
		// Case-sensitive matching is the default. Any property value other than "false" (compared
		// ignoring case) selects case-insensitive matching, except for Datastore.DBTYPE 3 or 4,
		// which keep the plain lookup.
		if (System
				.getProperty("tn.checkUser.ignoreCase", "false")
				.equalsIgnoreCase("false")) {
			partners = getIDsForUsername(user.getName());
		} else if ((Datastore.DBTYPE == Datastore.DBTYPE_SYBASE)
				|| (Datastore.DBTYPE == Datastore.DBTYPE_DB2)) {
			// these database types use the plain lookup
			partners = getIDsForUsername(user.getName());
		} else {
			partners = getIDsForUsernameIgnoreCase(user.getName());
		}
		String partner;
		if (partners != null) {
			partner = partners[0];
			return partner;
		} else
			return null;
	}
	
	
	/**
	 * get currents user's partner IDs
	 * 
	 * @return array of partner IDs
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static String[] getCurrentIDs() throws ProfileStoreException {
		// Returns null when no user is bound to the current invocation.
		User user = InvokeState.getCurrentUser();
		String[] partners = null;
		if (user == null) {
			return null;
		}
		if (System
				.getProperty("tn.checkUser.ignoreCase", "false")
				.equalsIgnoreCase("false")) {
			partners = getIDsForUsername(user.getName());
		} else if ((Datastore.DBTYPE == Datastore.DBTYPE_SYBASE)
				|| (Datastore.DBTYPE == Datastore.DBTYPE_DB2)) {
			// these database types use the plain lookup
			partners = getIDsForUsername(user.getName());
		} else {
			partners = getIDsForUsernameIgnoreCase(user.getName());
		}

		return partners;
	}

	/**
	 * get partner ID for given user name
	 * 
	 * @return partner ID
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static String getIDForUsername(String username)
			throws ProfileStoreException {
		String[] partners = null;
		String partner;
		// Same case-sensitivity rule as getCurrentIDs; only the first mapped partner is returned.
		if (System
				.getProperty("tn.checkUser.ignoreCase", "false")
				.equalsIgnoreCase("false")) {
			partners = getIDsForUsername(username);
		} else if ((Datastore.DBTYPE == Datastore.DBTYPE_SYBASE)
				|| (Datastore.DBTYPE == Datastore.DBTYPE_DB2)) {
			// these database types use the plain lookup
			partners = getIDsForUsername(username);
		} else {
			partners = getIDsForUsernameIgnoreCase(username);
		}

		if (partners != null) {
			partner = partners[0];
			return partner;
		} else
			return null;

	}

	
	/**
	 * get partner IDs for given user name
	 * 
	 * @return array of partner IDs
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static String[] getIDsForUsername(String username)
			throws ProfileStoreException {
		return getIDsForUsername(username, null);
	}

	/**
	 * get partner IDs for given user name
	 * 
	 * @param senderPartnerId
	 *            the Partner ID of the sender
	 * @return array of partner IDs
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public static String[] getIDsForUsername(String username,
			String senderPartnerId) throws ProfileStoreException {
		try {

			String[] partners = null;
			// A non-null sender narrows the lookup to partners for that sender; null looks up
			// across all partners.
			if (senderPartnerId != null) {
				partners = ProfileUserOps.getPartnersForUser(username,
						senderPartnerId);
			} else {
				partners = ProfileUserOps.getPartnersForUser(username);
			}

			return partners;

		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4300, username), e);
		}
	}

	public final static String[] getIDsForUsernameIgnoreCase(String username)
			throws ProfileStoreException {
		return getIDsForUsernameIgnoreCase(username, null);
	}

	/**
	 * get partner IDs for given user name, ignoring case
	 * 
	 * @param senderPartnerId
	 *            the Partner ID of the sender
	 * @return array of partner IDs
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public static String[] getIDsForUsernameIgnoreCase(String username,
			String senderPartnerId) throws ProfileStoreException {
		try {

			String[] partners = null;
			if (senderPartnerId != null) {
				partners = ProfileUserOps.getPartnersForUserIgnoreCase(
						username, senderPartnerId);
			} else {
				partners = ProfileUserOps.getPartnersForUserIgnoreCase(username);
			}

			return partners;

		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4300, username), e);
		}
	}

	/**
	 * Get internal ID (partner ID) for external ID of given external ID type
	 * 
	 * @param extID
	 *            external ID
	 * @param extIDType
	 *            id type
	 * @return partner ID
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static String getInternalID(String extID, int extIDType)
			throws ProfileStoreException {
		return getInternalID(extID, extIDType, null);
	}

	/**
	 * Get internal ID (partner ID) for external ID of given external ID type
	 * 
	 * @param extID
	 *            external ID
	 * @param extIDType
	 *            id type
	 * @param conn the connection to be consulted
	 * @return partner ID
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static String getInternalID(String extID, int extIDType, Connection conn)
			throws ProfileStoreException {
		// The in-memory map is consulted only for the default ID type. An empty or missing entry
		// falls through to the database, so a stale map cannot hide a newer database row.
		if (extIDType == getDefaultIDType()) {
			String id = getFromidMap(extID);
			if (id != null && id.length() > 0) {
				return id;
			}
		}
		try {
			// A null connection lets ProfileIDOps manage its own connection; otherwise the
			// caller's connection, and any transaction on it, is used.
			if (conn == null) {
				return ProfileIDOps.getInternalID(extID, extIDType);
			} else {
				return ProfileIDOps.getInternalID(conn, extID, extIDType);
			}
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4216, Integer.toString(extIDType), extID), e);
		}
	}
	
	public final static String getInternalIDByPartnerIDID(String partneridid)
	throws ProfileStoreException
	{
		return getInternalIDByPartnerIDID(partneridid, null);
	}

	/**
	 * get the partner (profile) ID for given partnerIDID (id for ID record)
	 * 
	 * @param partneridid
	 *            partnerID ID (IdForID record)
	 * @return partner bucket ID
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static String getInternalIDByPartnerIDID(String partneridid, Connection conn)
			throws ProfileStoreException {
		try {
			if (conn == null) {
				return ProfileIDOps.getInternalIDByPartnerIDID(partneridid);
			} else {
				return ProfileIDOps.getInternalIDByPartnerIDID(conn, partneridid);
			}
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4218, partneridid), e);
		}
	}
	
	public final static String getInternalIDByDestinationID(String destid)
	throws ProfileStoreException
	{
		return getInternalIDByDestinationID(destid, null);
	}

	/**
	 * get the partner (profile) ID for given destinationID
	 * 
	 * @param destid
	 *            destination ID
	 * @return partner bucket ID
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static String getInternalIDByDestinationID(String destid, Connection conn)
			throws ProfileStoreException {
		try {
			if (conn == null) {
				return ProfileIDOps.getInternalIDByDestinationID(destid);
			} else {
				return ProfileIDOps.getInternalIDByDestinationID(conn, destid);
			}
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4219, destid), e);
		}
	}

	/**
	 * get partner ID external ID for host's default external ID type
	 * 
	 * @param partnerID
	 *            partner ID
	 * @return partner's external ID, or null if none found
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static String getRequiredExternalID(String partnerID)
			throws ProfileStoreException {
		return getExternalID(partnerID, getDefaultIDType());
	}

	/**
	 * get external ID for this partner profile for given external ID type
	 * 
	 * @param partnerID
	 *            partner to get ID form
	 * @param extIDType
	 *            external ID type
	 * @return requested external ID
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static String getExternalID(String partnerID,
			String extIDType) throws ProfileStoreException {
		// The ID type name is looked up among the known external ID types before querying.
		Integer idType = (Integer) LookupStore.getExternalIDTypes()
				.get(extIDType);
		return getExternalID(partnerID, idType.intValue());
	}
	
	/**
	 * get external id for this partner profile for given external id type
	 * 			
	 * @param partnerID partner to get id form
	 * @param extIDType external id type
	 *
	 * @return requested external id
	 * @exception ProfileStoreException if an error occurs
	 */

	public final static String getExternalID(String partnerID, int extIDType)
			throws ProfileStoreException {
		try {
			return ProfileIDOps.getExternalID(partnerID, extIDType);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4220, Integer.valueOf(extIDType), partnerID), e);
		}
	}
	
	public final static String[] getExternalIDs(String partnerID, int extIDType)
	throws ProfileStoreException
	{
		try {
			return ProfileIDOps.getExternalIDs(partnerID, extIDType);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4220, Integer.valueOf(extIDType), partnerID), e);
		}
	}


	/**
	 * get the id type for the given partner id id record id
	 * 			
	 * @param partneridid id type for given external id record
	 *
	 * @return the id type (e.g. DUNS)
	 * @exception ProfileStoreException if an error occurs
	 */

	public final static int getIDTypeByPartnerIDID(String partneridid)
			throws ProfileStoreException {
		return getIDTypeByPartnerIDID(partneridid, null);
	}

	/**
	 * get the id type for the given partner id id record id
	 * 			
	 * @param partneridid id type for given external id record
	 * @param conn the connection to consult
	 *
	 * @return the id type (e.g. DUNS)
	 * @exception ProfileStoreException if an error occurs
	 */

	public final static int getIDTypeByPartnerIDID(String partneridid, Connection conn)
			throws ProfileStoreException {
		try {
			if (conn == null) {
				return ProfileIDOps.getIDTypeByPartnerIDID(partneridid);
			} else {
				return ProfileIDOps.getIDTypeByPartnerIDID(conn, partneridid);
			}
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4221, partneridid), e);
		}
	}

	/**
	 * get partner destinations for given protocol type
	 * 
	 * @param partnerID
	 *            partner ID
	 * @param protocol
	 *            protocol of the destinations to get
	 * @return enumeration of partner destinations
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static Enumeration getDestinations(String partnerID,
			String protocol) throws ProfileStoreException {
		Vector v = null;
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			v = ProfileOps.getDestinations(conn, partnerID, protocol);
			if (v == null)
				return null;
			return v.elements();
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4039, protocol, partnerID), e);
		} finally {
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}

	/**
	 * update deleted profile; all pieces of the profile must exist - if the
	 * corporation has no partner ID, the ID of the profile with the same
	 * display name is used
	 * 
	 * @param p
	 *            partner profile to update
	 * @param conn SQL Connection to use
	 * @return partner ID
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	@SuppressWarnings("unchecked")
	public final static String updateDeletedProfile(Profile p, Connection conn)
			throws ProfileStoreException {
		String id;
		// When the caller passes no connection, this method owns the transaction: it opens the
		// connection, turns autocommit off, commits, rolls back on error and restores autocommit
		// before releasing. A caller-supplied connection is never committed, rolled back or
		// released here.
		boolean localConn = conn == null;
		try {
			if (localConn)
			{
				conn = Datastore.getConnection();
				conn.setAutoCommit(false);
			}
			Corporation corp = p.getCorporation();

			// With no partner ID on the corporation, the ID of the cached summary with the same
			// display name is reused and written back onto the corporation. An unknown name aborts
			// before anything is written.
			id = p.getCorporation().getPartnerID();
			if (id == null) {
				ProfileSummary p_summ = querySummariesOnDisplayName(corp
						.getDisplayName());
				if (p_summ == null) {
					throw new ProfileStoreException(SystemLog2.clientFormat(3, 4298, corp.getDisplayName()));
				}

				id = p_summ.getProfileID();
				corp.setPartnerID(id);
			}

			try {
				// Holding the summary key lock across the database writes and the cache put makes
				// other writers of this key wait until the new summary is in place.
				acquireWriteLockOnSummariesKey(id);
			

				ProfileUpdateOps.updateCorporation(conn, corp);
				Address[] addrs = corp.getAddresses();
				if (addrs != null && addrs.length > 0) {
					// Addresses are stamped with the resolved ID before insertion so they attach
					// to the revived profile.
					for (int i = 0; i < addrs.length; i++)
						addrs[i].setPartnerID(id);
					Vector v = new Vector(addrs.length);
					for (int i = 0; i < addrs.length; i++) {
						v.addElement(addrs[i]);
					}
					ProfileInsertOps.insertAddresses(conn, v.elements());
				}

				ProfileInsertOps.insertContacts(conn, p.getContacts(), id);
				ProfileInsertOps.insertDestinations(conn, p.getDestinations(),
						id);
				ProfileInsertOps.insertIDs(conn, p.getExternalIDs(), id);
				

				// With a local connection, the commit happens before profile groups are added. A
				// later group failure is only logged by addProfileGroup and does not undo the
				// profile.
				if (localConn)
					conn.commit();

				ProfileSummary p_summ = new ProfileSummary(p.getCorporation());

				Vector pgv = p.getProfileGroupVector();

				String[] pg = null;
				if (pgv != null) {
					pg = new String[pgv.size()];
					pgv.toArray(pg);

					// A local transaction is already committed, so groups go through separate
					// connections. A caller's connection is reused so the groups join the caller's
					// transaction.
					if (localConn)
						addProfileGroups(id, pg);
					else
						addProfileGroups(conn, id, pg);
					
				}

				if (pg != null)
					p_summ.setProfileGroups(pg);

				// The new summary is built from the corporation and replaces any cached one,
				// including its deleted flag.
				putOnSummaries(id, p_summ);
			} finally {
				releaseWriteLockOnSummariesKey(id);
			}
			// The full-profile cache entry is dropped so the next read reloads the revived
			// profile.
			removeFromProfiles(id);

			ClusterSyncUtil
					.notifyChange(5,
							null);
			notifyProfileChange(id);
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			// Only a locally opened connection is rolled back; the conn != null check covers
			// handleSQLException returning null.
			if (localConn)
			{
				try
				{
					if (conn != null)
					{
						conn.rollback();
					}
				}
				catch (SQLException se)
				{
					conn = Datastore.handleSQLException(conn, se);
				}
			}
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4222), e);
		} finally {
			if (localConn && conn != null)
			{
				// Autocommit is restored before returning the pooled connection so the next user
				// does not inherit manual-commit mode.
				SQLWrappers.setAutoCommit(conn, true);
				Datastore.releaseConnection(conn);
			}
		}

		return id;
	}

	/**
	 * update profile corporation
	 * 
	 * @param corp
	 *            corporation to update
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void updateCorporation(Corporation corp)
			throws ProfileStoreException {
		// A null corporation is an argument error; a corporation without an ID is a store error.
		if (corp == null)
			throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4223));
		String id = corp.getPartnerID();
		if (id == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4035));
		try {
			ProfileUpdateOps.updateCorporation(corp);
			ClusterSyncUtil
					.notifyChange(5,
							null);
			notifyProfileChange(id);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4224), e);
		}
	}

	/**
	 * update profile contacts
	 * 
	 * @param contacts
	 *            vector of contacts to update
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void updateContacts(Vector contacts)
			throws ProfileStoreException {
		if (contacts == null)
			throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4225));
		// Empty vectors are rejected as argument errors, just like null.
		if (contacts.size() == 0)
			throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4226));
		try {
			ProfileUpdateOps.updateContacts(contacts);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4227), e);
		}
	}

	/**
	 * update partner's address
	 * 
	 * @param addrs
	 *            vector of addresses to update
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void updateAddresses(Vector addrs)
			throws ProfileStoreException {
		if (addrs == null)
			throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4228));
		if (addrs.size() == 0)
			throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4229));
		try {
			ProfileUpdateOps.updateAddresses(addrs);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4230), e);
		}
	}

	/**
	 * update partner's destinations
	 * 
	 * @param dests
	 *            vector of destinations to update
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void updateDestinations(Vector dests)
			throws ProfileStoreException {
		if (dests == null)
			throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4231));
		if (dests.size() == 0)
			throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4232));
		try {
			ProfileUpdateOps.updateDestinations(dests);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4233), e);
		}
	}

	/**
	 * update partner's external IDs
	 * 
	 * @param ids
	 *            vector of IDs to update
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void updateIDs(Vector ids) throws ProfileStoreException {
		if (ids == null)
			throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4234));
		if (ids.size() == 0)
			throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4235));
		try {
			ProfileUpdateOps.updateIDs(ids);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4236), e);
		}
	}

	/**
	 * update partner's binary types of data
	 * 
	 * @param partnerID
	 *            partner ID to update
	 * @param binaryType
	 *            type of binary data to set
	 * @param bytes
	 *            data to insert/update; null or empty deletes the data
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void updatePartnerBinary(String partnerID,
			int binaryType, byte[] bytes) throws ProfileStoreException {
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			// Null or empty data deletes the stored binary instead of writing a zero-length value.
			if (bytes == null || bytes.length == 0) {
				ProfileDeleteOps
						.deletePartnerBinary(conn, partnerID, binaryType);
			} else {
				ProfileUpdateOps.updatePartnerBinary(conn, partnerID,
						binaryType, bytes);
			}
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4146, partnerID), e);
		} finally {
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}

	/**
	 * update a partner's status
	 * 
	 * @param partnerID
	 *            the PartnerID
	 * @param status
	 *            the status to set (e.g., "Pending", "Approved", etc.)
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static void updateStatus(String partnerID, String status)
			throws ProfileStoreException {
		if (partnerID == null || partnerID.length() == 0) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4147, "partnerID"));
		}
		if (status == null || status.length() == 0) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4147, "status"));
		}

		boolean valid = false;
		// The status must match one of the PARTNER_STATUS constant values using I18NUtil.isEqual,
		// else the call is rejected before any database work.
		Enumeration en = Constants.getConstantValues("PARTNER_STATUS")
				.elements();
		while (en.hasMoreElements()) {
			String s = (String) en.nextElement();
			if (I18NUtil.isEqual(status, s)) {
				valid = true;
				break;
			}
		}
		if (!valid) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4148, status));
		}

		try {
			ProfileUpdateOps.updateStatus(partnerID, status);
			ClusterSyncUtil
					.notifyChange(5,
							null);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4149), e);
		}
	}

	/**
	 * update a partner's substatus
	 * 
	 * @param partnerID
	 *            the PartnerID
	 * @param substatus
	 *            the status to set (e.g., "Pending", "Approved", etc.)
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static void updateSubstatus(String partnerID, String substatus)
			throws ProfileStoreException {
		if (partnerID == null || partnerID.length() == 0) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4147, "partnerID"));
		}
		if (substatus == null || substatus.length() == 0) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4147, "substatus"));
		}

		boolean valid = false;
		Enumeration en = Constants.getConstantValues("PARTNER_SUBSTATUS")
				.elements();
		while (en.hasMoreElements()) {
			String s = (String) en.nextElement();
			if (I18NUtil.isEqual(substatus, s)) {
				valid = true;
				break;
			}
		}
		if (!valid) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4148, substatus));
		}

		try {
			ProfileUpdateOps.updateSubstatus(partnerID, substatus);
			// A substatus of exactly "Approved" (case-sensitive) also sets the main status to
			// "Approved". The two updates are separate calls, not one transaction.
			if (substatus.equals("Approved")) {
				ProfileUpdateOps.updateStatus(partnerID, "Approved");
			}
			ClusterSyncUtil
					.notifyChange(5,
							null);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4149), e);
		}
	}

	/**
	 * update a remote partner's status
	 * 
	 * @param partnerID
	 *            the PartnerID
	 * @param status
	 *            the status to set (e.g., "Pending", "Approved", etc.)
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static void updateRemoteStatus(String partnerID, String status)
			throws ProfileStoreException {
		// no-op
	}

	/**
	 * add profile
	 * 
	 * @param p
	 *            partner profile to add
	 * @return partner ID
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static String addProfile(Profile p)
			throws ProfileStoreException {
		return addProfile(p, false);
	}

	/**
	 * add profile
	 * 
	 * @param p
	 *            partner profile to add
	 * @param validated =
	 *            if the profile was validated at the GUI level
	 * 
	 * @return partner ID
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static String addProfile(Profile profile, boolean validated)
			throws ProfileStoreException {
		if (profile == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4151));

		// Only one self profile may exist. A second one is refused once a host ID is known.
		if ((getMyID() != null) && profile.getCorporation().isSelf()) {
			// we're trying to enter ourselves as a partner, and we
			// already are one -- that won't fly
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4018));
		}

		// The partner limit is checked only once a host profile exists, so the host profile itself
		// is never limited.
		if ((getMyID() != null) && !profile.getCorporation().isSelf()) {
			// we're trying to enter a new partner, check partner count
			ProfileSummary ps = null;
			String profileId;
			List<String> profileIds = getSummariesKeys();
			int profCount = 0;
			for (int len = 0; len < profileIds.size(); len++) {
				profileId = profileIds.get(len);
				ps = getFromSummaries(profileId);
				if ((ps != null)
						&& (ps.isDeleted() || ps.isSelf()
								|| I18NUtil.isEqual(ps.getProfileID(),
										"000000000000000000000000") || I18NUtil
								.isEqual(ps.getProfileID(),
										"000000000000000000000B2B"))) {
					// skip deleted entries, self and the two fixed profile IDs
					continue;
				}
				profCount++;
			}
			// A TN server takes its limit from licensing and -1 means unlimited. Any other server
			// allows one partner, so with one profile counted (getProfileCount() = 1 >= 1) the
			// insert is refused.
			int max = 0;
			boolean tnserver = TNSecurity.isTNServer();
			boolean b2bserver = TNSecurity.isServer();
			if (tnserver) {
				max = TNSecurity.getMaxPartners();
			} else {
				max = 1;
			}
			// The limit is compared with the database count from ProfileSummaryOps, not with
			// profCount above.
			if (max != -1 && ProfileSummaryOps.getProfileCount() >= max) {
				// The error message depends on the server kind: TN server (including the limit
				// value), B2B server, or neither.
				if (tnserver) {
					throw new ProfileStoreException(SystemLog2.clientFormat(3, 4079, Integer.toString(max)));
				} else if (b2bserver) {
					throw new ProfileStoreException(SystemLog2.clientFormat(3, 4117));
				} else {
					throw new ProfileStoreException(SystemLog2.clientFormat(3, 4049));
				}
			}
		}

		String pid = null;
		try {
			pid = ProfileInsertOps.insertProfile(profile);

			Vector pgv = profile.getProfileGroupVector();
			String[] pg = null;
			if (pgv != null) {
				pg = new String[pgv.size()];
				pgv.toArray(pg);

				// Groups are attached using the partner ID held on the corporation.
				addProfileGroups(profile.getCorporation().getPartnerID(), pg);

			}
			// Adding the self profile sets the host ID immediately, so later calls to getMyID skip
			// reinitialisation.
			if (profile.getCorporation().isSelf()) {
				_hostID = pid;
			}
			ClusterSyncUtil
					.notifyChange(5,
							null);
			return pid;
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4152), e);
		}
	}

	/**
	 * add contacts; contacts must have have corresponding partner ID.
	 * 
	 * @param contacts
	 *            vector of contacts to add
	 * @param partnerID
	 *            partner id to add contact to
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static Vector addContacts(Vector contacts, String partnerID)
			throws ProfileStoreException {
		if (contacts == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4237));
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			return ProfileInsertOps.insertContacts(conn, contacts.elements(),
					partnerID);
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4153), e);
		} finally {
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}

	/**
	 * add destinations; destinations must have have corresponding partner ID
	 * 
	 * @param dests
	 *            vector of destinations to add
	 * @param partnerID
	 *            partner id to add destinations to
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static Vector addDestinations(Vector dests, String partnerID)
			throws ProfileStoreException {
		if (dests == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4238));
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			return ProfileInsertOps.insertDestinations(conn, dests.elements(),
					partnerID);
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4155), e);
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * add IDs; IDs must have have corresponding partner ID
	 * 
	 * @param ids
	 *            vector of IDs to add
	 * @param partnerID
	 *            partner id to add IDs to
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static Vector addIDs(Vector ids, String partnerID)
			throws ProfileStoreException {
		if (ids == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4239));

		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			Vector v = ProfileInsertOps.insertIDs(conn, ids.elements(),
					partnerID);
			// The in-memory ID map is updated only after the database insert succeeds, so a failed
			// insert leaves the map untouched.
			updateIDMap(ids, false);
			return v;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4156), e);
		} finally {
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}

	/**
	 * add addresses; addresses must have have corresponding partner ID
	 * 
	 * @param addrs
	 *            vector of address to add
	 * @param partnerID
	 *            partner id to add address to
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static Vector addAddressess(Vector addrs, String partnerID)
			throws ProfileStoreException {
		if (addrs == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4240));
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			return ProfileInsertOps.insertAddresses(conn, addrs.elements());
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4157), e);
		} finally {
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}

	/**
	 * add binary data elements for partner
	 * 
	 * @param partnerID
	 *            partnerID of profile to update
	 * @param binaryType
	 *            binary type used by profile code
	 * @param bytes
	 *            data bytes to store
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void addPartnerBinary(String partnerID, int binaryType,
			byte[] bytes) throws ProfileStoreException {
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			ProfileInsertOps.insertPartnerBinary(conn, partnerID, binaryType,
					bytes);
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4158), e);
		} finally {
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}

	/**
	 * check the partner's stored signing certificate against the given one
	 * 
	 * @param partnerID
	 *            id of certificate owner
	 * @param cert
	 *            the device or node cert (should be X509Certificate)
	 * @return boolean true if the certificates match, false if not
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static boolean addPartnerCertificate(String partnerID,
			X509Certificate cert) throws ProfileStoreException {
		// Despite its name, this stores nothing. It compares the given certificate with the
		// partner's stored "sign" certificate for this host.
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			String hostId = getMyID();
			CertData cd = SecurityOps.getCertificateData(conn, partnerID,
					hostId, "sign");
			// Having no stored certificate data matches only a null certificate.
			if (cd == null){
				if (cert==null)
					return true;
				return false;
			}
			X509Certificate cdCert = cd.getNodeCert();
			// Two null certificates count as a match; exactly one null is a mismatch.
			if (cdCert==null && cert==null)
			{
				return true;
			}
			if (cdCert==null || cert==null)
			{
				return false;
			}
			if (!cdCert.equals(cert))
				return false;
			return true;
			
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4291), sqlex);
		}
		catch (EXMLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4292), e);
		} finally {
			Datastore.releaseConnection(conn);
		}
	}
	
	/**
	 * Returns the owner of the first "sign" certificate for this host that equals the given one,
	 * or null when none match or the certificate is null.
	 */
	public final static String getPartnerIDForCertificate(X509Certificate cert) throws ProfileStoreException {
		if (cert==null)
			return null;
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			String hostId = getMyID();
			Vector v = SecurityOps.getCertificateDataForPartnerAndUsage(conn, hostId,
					"sign");
			if (v==null)
				return null;
			Enumeration en = v.elements();
			CertData cd;
			while (en.hasMoreElements())
			{
				cd = (CertData) en.nextElement();
				if (cd==null)
					continue;
				if (cert.equals(cd.getNodeCert())) return cd.getOwnerID();
			}
			
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4293), sqlex);
		}
		catch (EXMLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4294), e);
		} finally {
			Datastore.releaseConnection(conn);
		}
		return null;
	}

	/**
	 * get user for the profile (partner) ID.
	 * 
	 * @param internalID
	 *            partner profile ID
	 * @return user object; description of user for which to query profile; null
	 *         if none associated with profile
	 * @exception ProfileStoreException
	 *                if an error occurs retrieving the user
	 */

	public final static User getPartnerUser(String internalID)
			throws ProfileStoreException {
		try {
			String[] users = ProfileUserOps.getUsersForPartner(internalID);
			if (users == null)
				return null;

			// Only the first user linked to the partner is returned.
			return UserManager.getUser(users[0]);
		} catch (SQLException e) {
			String msg = SystemLog2.clientFormat(3, 4299,
					new String[] { internalID });
			throw new ProfileStoreException(msg, e);
		}
	}

	/**
	 * delete partner profile
	 * 
	 * @param partnerID
	 *            id of partner to delete
	 * @param remove
	 *            delete the data from database rather than just set the deleted
	 *            flag
	 * @exception ProfileStoreException
	 *                if an exception is thrown
	 */

	public final static void deleteProfile(String partnerID, boolean remove)
			throws ProfileStoreException {
		deleteProfile(partnerID, true, remove, null);
	}

	/**
	 * delete partner profile
	 * 
	 * @param partnerID
	 *            id of partner to delete
	 * @param delete
	 *            value of the deleted flag to set when not removing
	 * @param remove
	 *            delete the data from database rather than just set the deleted
	 *            flag
	 * @param conn A connection to consult (normally <code>null</code>)
	 * @exception ProfileStoreException
	 *                if an exception is thrown
	 */

	public final static void deleteProfile(String partnerID, boolean delete, boolean remove, Connection conn)
			throws ProfileStoreException {
		// Null partner ID is rejected before touching the database.
		if (partnerID == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4160, "partnerID"));
		try {
			if (remove) {
				// After a hard delete without a caller connection, the ID map is rebuilt. With a
				// caller connection the map is not refreshed, since the caller's transaction may
				// still roll back.
				if (conn == null) {
					ProfileDeleteOps.deleteProfile(partnerID);
					refreshIDMap();

				} else {
					ProfileDeleteOps.deleteProfile(conn, partnerID);
				}
			} else {
				// Soft delete only sets the deleted flag to the given value, so passing false
				// restores the profile.
				ProfileDeleteOps.safeDeleteProfile(partnerID, delete);
			}
			ClusterSyncUtil
					.notifyChange(5,
							null);
		} catch (SQLException e) {
			// The error message depends on whether the deleted flag was being set or cleared.
			String msg = delete ? SystemLog2.clientFormat(3, 4161)
					: SystemLog2
							.clientFormat(3, 4162);
			throw new ProfileStoreException(msg, e);
		}
	}

	/**
	 * delete contact
	 * 
	 * @param contactID
	 *            id of contact to delete
	 * @param partnerID
	 *            id of owner of contact
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void deleteContact(String contactID, String partnerID)
			throws ProfileStoreException {
		if (contactID == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4160, "contactID"));
		if (partnerID == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4160, "partnerID"));

		try {
			ProfileDeleteOps.deleteContact(contactID, partnerID);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4163, contactID,
					partnerID), e);
		}
	}

	/**
	 * delete address
	 * 
	 * @param addressID
	 *            id of address to delete
	 * @param partnerID
	 *            id of owner of address
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void deleteAddress(String addressID, String partnerID)
			throws ProfileStoreException {
		if (addressID == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4160, "addressID"));
		if (partnerID == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4160, "partnerID"));

		try {
			ProfileDeleteOps.deleteAddress(addressID, partnerID);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4164, addressID,
					partnerID), e);
		}
	}

	/**
	 * delete destination
	 * 
	 * @param destID
	 *            id of destination to delete
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void deleteDestination(String destID)
			throws ProfileStoreException {
		if (destID == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4160, "destID"));

		try {
			ProfileDeleteOps.deleteDestination(destID);
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4165, destID), e);
		}
	}

	/**
	 * delete external ID
	 * 
	 * @param id
	 *            id of ID to delete
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void deleteID(String id) throws ProfileStoreException {
		if (id == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4160, "id"));

		try {
			ProfileDeleteOps.deleteID(id);
			// The ID map is rebuilt because the removed ID may have been a cached default-type
			// entry.
			refreshIDMap();
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4166, id), e);
		}
	}

	/**
	 * get extended fields/values
	 * 
	 * @param partnerID
	 *            id of partner whose extended fields to get
	 * @param groupID
	 *            type of extended fields (id types)
	 * @return vector of extended field metadta combined with actual values for
	 *         profile
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static Vector getExtendedFields(String partnerID, int groupID)
			throws ProfileStoreException {
		try {
			Vector v = new Vector();
			Enumeration en = ProfileFldOps.getGroupFields(partnerID, groupID,
					true);
			while (en.hasMoreElements())
				v.addElement(en.nextElement());
			return v;
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4167), e);
		}
	}

	/**
	 * add extended field to partner profile
	 * 
	 * @param partnerID
	 *            id of partner whose extended fields to set
	 * @param ef
	 *            extended field to add
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static void addExtendedField(String partnerID,
			ExtendedProfileField ef) throws ProfileStoreException {
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			ProfileFldOps.addExtendedField(conn, partnerID, ef);
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4168, ef.getName(),
					partnerID), e);
		} finally {
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}

	/**
	 * update extended field in partner profile
	 * 
	 * @param partnerID
	 *            id of partner whose extended fields to set
	 * @param flds
	 *            extended fields to update
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static void updateExtendedFields(String partnerID, Vector flds)
			throws ProfileStoreException {
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			ProfileFldOps.updateExtendedFields(conn, partnerID, flds);
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4168), e);
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/*-
	 * **********************
	 * Query service methods
	 * *********************
	 */

	/**
	 * get partner primary contact of given type
	 * 
	 * @param partnerID
	 *            id of partner whose contacts to get
	 * @param contactType
	 *            type of contact to get
	 * @return Contact of requested type
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static Contact getPartnerContact(String partnerID,
			String contactType) throws ProfileStoreException {
		Contact cont = null;
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			cont = ProfileOps.getPartnerContact(conn, partnerID, contactType);
			return cont;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4170, contactType,
					partnerID), e);
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * get all of a partner's contacts of given type
	 * 
	 * @param partnerID
	 *            id of partner whose contacts to get
	 * @param contactType
	 *            type of contact to get
	 * @return Vector of Contacts of requested type
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static Vector getPartnerContacts(String partnerID,
			String contactType) throws ProfileStoreException {
		Vector cont = null;
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			cont = ProfileOps.getPartnerContacts(conn, partnerID, contactType);
			return cont;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4170, contactType,
					partnerID), e);
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * get partner binary
	 * 
	 * @param partnerID
	 *            partner to get binary
	 * @param binaryType
	 *            id of binary type to get
	 * @return binary data or null if no data of given type
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static byte[] getPartnerBinary(String partnerID,
			int binaryType) throws ProfileStoreException {
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			byte[] bytes = ProfileOps.getPartnerBinary(conn, partnerID,
					binaryType);
			return bytes;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4171,
					Integer.toString(binaryType), partnerID), e);
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * get partner binary
	 * 
	 * @param partnerID
	 *            partner to get binary
	 * @param binaryType
	 *            id of binary type to get as name
	 * @return binary data or null if no data of given type
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static byte[] getPartnerBinary(String partnerID,
			String binaryType) throws ProfileStoreException {
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			int binaryTypeCode = ProfileOps.getBinaryTypeCode(conn, binaryType);
			// A negative code means the type name is unknown, and the call fails before reading
			// any binary.
			if (binaryTypeCode < 0)
				throw new ProfileStoreException(
						SystemLog2
								.clientFormat(3, 4172, binaryType));
			byte[] bytes = ProfileOps.getPartnerBinary(conn, partnerID,
					binaryTypeCode);
			return bytes;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4171, binaryType,
					partnerID), e);
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/** other methods **/

	/**
	 * connect to partner, xml= data format, destination="Preferred protocol" or
	 * (depending on dest passed in) other protocol choices
	 * 
	 * @param partnerID
	 *            id of partner to connect to
	 * @param destination
	 *            destination value from client
	 * @param xml
	 *            data format
	 * @return connection context to partner
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static Context connectToPartner(String partnerID,
			String destination, boolean xml) throws ProfileStoreException {
		return connectToPartner(partnerID, destination, null, null, xml);
	}

	/**
	 * connect to partner, xml, data format, destination= "Preferred protocol"
	 * or (depending on dest passed in) other protocol choices
	 * 
	 * @param partnerID
	 *            id of partner to connect to
	 * @param destination
	 *            destination value from client
	 * @param user
	 *            user name to login
	 * @param password
	 *            password for user
	 * @param xml
	 *            data format
	 * @return connection context to partner
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */

	public final static Context connectToPartner(String partnerID,
			String destination, String user, String password, boolean xml)
			throws ProfileStoreException {
		// A missing or "Preferred protocol" destination is replaced by the preferred protocol from
		// the cached summary. The partner must be in the summary cache or the call fails.
		if (destination == null || destination.length() == 0
				|| I18NUtil.isEqual(destination, "Preferred protocol")) {
			ProfileSummary ps = getFromSummaries(partnerID);
			if (ps == null)
				throw new ProfileStoreException(SystemLog2.clientFormat(3, 4173,
						partnerID));
			destination = ps.getPreferredProtocol();
		}

		String proto = null, host = null, port = null;
		boolean primary;

		// The destination string encodes both choices. For example "Primary HTTPS" gives primary =
		// true and proto = "https"; a name not ending in http or https is rejected.
		primary = destination.toLowerCase().startsWith("primary");

		if (destination.toLowerCase().endsWith("http"))
			proto = "http";
		else if (destination.toLowerCase().endsWith("https"))
			proto = "https";
		else
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4174, destination));

		Destination dest = null;
		Enumeration en = ProfileStore.getDestinations(partnerID, proto);
		while (en.hasMoreElements()) {
			dest = (Destination) en.nextElement();
			// The first destination whose primary flag equals the requested one is used.
			if ((dest.isPrimary() && primary == true)
					|| (!dest.isPrimary() && primary == false)) {
				host = dest.getHost();
				port = dest.getPort();
				// Explicit credentials win, and the destination's stored user and password fill
				// only blank arguments.
				if (user == null || user.length() == 0)
					user = dest.getUser();
				if (password == null || password.length() == 0)
					password = dest.getPassword();
				break;
			}
		}

		// No matching destination yields null, not an exception.
		if (host == null)
			return null;

		// A missing port defaults to 443 for https and 80 for http.
		if (port == null) {
			if (I18NUtil.isEqual(proto, "https"))
				port = "443";
			else
				port = "80";
		}

		Context ctx = null;
		try {
			// The context mode depends only on the xml flag: 2 when true, 1 when false.
			ctx = new Context(xml ? 2
					: 1);
			if (I18NUtil.isEqual(proto, "https"))
				ctx.setSecure(true);
			// IPAddressUtil joins host and port so IPv6 literals are formatted correctly.
			ctx.connect(IPAddressUtil.concatHostAndPortString(host, port), user, password);

			SystemLog2.log(7, 3,
					4176, new String[] { proto, host,
							port, user });
		} catch (Exception e) {
			// Any connect or logging failure is wrapped; no partially built context is returned.
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4175), e);
		}
		return ctx;
	}

	/**
	 * get Hashtable of latency values to Strings for Options display
	 * 
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public final static Hashtable getPollingFrequencies()
			throws ProfileStoreException {
		try {
			return ProfileOps.getPollingFrequencies();
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4107), e);
		}
	}

	/**
	 * get logos for profile summaries
	 * 
	 * @exception ProfileStoreException
	 *                if an error occurs
	 * @exception SQLException
	 *                does not catch database exceptions
	 */
	public final static Hashtable getLogos() throws ProfileStoreException,
			SQLException {
		return ProfileSummaryOps.getLogos();
	}

	/**
	 * get required ID type
	 * 
	 * @return Required ID type, or -1 if not found
	 * @exception ProfileStoreException
	 *                if an error occurs
	 */
	public static int getRequiredIDType() throws ProfileStoreException {
		Integer reqdID = null;
		// The ID type name comes from a system property defaulting to "DUNS". An unknown name
		// gives -1 instead of an error.
		String idStr = System.getProperty("tn.required.idType",
				"DUNS");
		reqdID = (Integer) LookupStore.getExternalIDTypes().get(idStr);
		if (reqdID != null) {
			return reqdID.intValue();
		} else {
			return -1;
		}
	}

	/**
	 * get host profile default ID type
	 * 
	 * @return Default ID type for host, or -1 if not found
	 * @exception ProfileStoreException
	 *                if a db error occurs
	 */
	public static int getDefaultIDType() throws ProfileStoreException {
		Integer defID = null;
		// getInternalID and refreshIDMap depend on this value, so changing the property at runtime
		// leaves the ID map keyed by the old type until refreshIDMap runs.
		String idStr = System.getProperty("tn.default.idType",
				"DUNS");
		defID = (Integer) LookupStore.getExternalIDTypes().get(idStr);
		if (defID != null) {
			return defID.intValue();
		} else {
			return -1;
		}
	}

	/**
	 * Errors are logged and never thrown, so callers cannot tell whether the group was added.
	 */
	public static final void addProfileGroup(String partnerId,
			String profileGroupId) {
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			addProfileGroup(conn, partnerId, profileGroupId);
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			SystemLog2.logInfo(3,
					4270, new String[] {
							partnerId, profileGroupId });
			SystemLog2.log(6, sqlex);
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * add a <code>profileGroupId</code> to a profile
	 * 
	 * @param conn
	 *            the connection to use, or null to open one
	 * @param partnerId
	 *            the partnerId of the profile to add the group to
	 * @param profileGroupId
	 *            the group Id to add
	 */
	public static final void addProfileGroup(Connection conn,
			String partnerId, String profileGroupId) {
		// A null connection means a connection is borrowed here and released in finally; a
		// caller's connection is left open.
		boolean localConn = conn == null;
		try {

			if (localConn) {
				conn = Datastore.getConnection();
			}
			try {
				// The lock covers the database insert and the cache update, so concurrent group
				// changes for this partner do not lose each other's array copy.
				acquireWriteLockOnSummariesKey(partnerId);
				ProfileGroupOps.addProfileGroup(conn, partnerId, profileGroupId);
				ProfileSummary ps = getFromSummaries(partnerId);
				String[] oldGroups = null;
				if (ps != null) {
					oldGroups = ps.getProfileGroups();
				}

				String[] newGroups = null;

				// The group is appended to the cached list without checking for duplicates. For
				// example, ["A"] plus "A" gives ["A","A"].
				if (oldGroups == null) {
					newGroups = new String[1];
					newGroups[0] = profileGroupId;

				}

				else {
					newGroups = new String[oldGroups.length + 1];
					System.arraycopy(oldGroups, 0, newGroups, 0,
							oldGroups.length);
					newGroups[oldGroups.length] = profileGroupId;
				}
				// If the summary is not cached, only the database changes; the next summary load
				// picks it up.
				if (ps != null) {
					ps.setProfileGroups(newGroups);
					putOnSummaries(partnerId, ps);
				}
			} finally {
				releaseWriteLockOnSummariesKey(partnerId);
			}

		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			SystemLog2.logInfo(3,
					4270, new String[] {
							partnerId, profileGroupId });
			SystemLog2.log(6, sqlex);
		} finally {
			if (localConn)
				Datastore.releaseConnection(conn);
		}
	}

	/**
	 * add a set of <code>profileGroupId</code>s to a profile
	 * 
	 * @param partnerId
	 *            the partnerId of the profile to add the group to
	 * @param profileGroupIds
	 *            the set of profile group Ids
	 * 
	 */
	public static final void addProfileGroups(String partnerId,
			String[] profileGroupIds) {
		// Empty or null input returns without sending any change notification.
		if (profileGroupIds == null || profileGroupIds.length == 0) {
			return;
		} else {
			for (int i = 0; i < profileGroupIds.length; i++) {
				addProfileGroup(partnerId, profileGroupIds[i]);
			}

			// Notifications are sent once after all groups are added, not per group.
			ClusterSyncUtil
					.notifyChange(5,
							null);
			notifyProfileChange(partnerId);
		}
	}

	/**
	 * add a set of <code>profileGroupId</code>s to a profile
	 * 
	 * @param conn
	 *            the connection to use, or null to open one per group
	 * @param partnerId
	 *            the partnerId of the profile to add the group to
	 * @param profileGroupIds
	 *            the set of profile group Ids
	 */
	public static final void addProfileGroups(Connection conn,
			String partnerId, String[] profileGroupIds) {
		if (profileGroupIds == null || profileGroupIds.length == 0) {
			return;
		} else {
			for (int i = 0; i < profileGroupIds.length; i++) {
				// With a null connection, each group opens its own connection.
				addProfileGroup(conn, partnerId, profileGroupIds[i]);
			}

			ClusterSyncUtil
					.notifyChange(5,
							null);
			notifyProfileChange(partnerId);
		}
	}

	/**
	 * delete a <code>profileGroupId</code> for a profile
	 * 
	 * @param partnerId
	 *            the partnerId of the profile to delete the group from
	 * @param profileGroupId
	 *            the group Id to remove
	 */
	public static final void deleteProfileGroup(String partnerId,
			String profileGroupId) {
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			// The database row is removed before the cache is touched; a database failure leaves
			// the cache unchanged.
			ProfileGroupOps
					.deleteProfileGroup(conn, partnerId, profileGroupId);

			try {
				acquireWriteLockOnSummariesKey(partnerId);
				ProfileSummary ps = getFromSummaries(partnerId);
				if (ps != null) {
					String[] oldGroups = ps.getProfileGroups();
					// Without cached groups, the list stays null.
					if (oldGroups == null) {
						ps.setProfileGroups(null);
					} else {
						// The array keeps every other ID. For example, removing "B" from
						// ["A","B","C"] gives ["A","C"], removing "D" leaves it as it is, and
						// removing the last ID gives null.
						int j = 0;
						String[] newGroups = new String[oldGroups.length];
						for (int i = 0; i < oldGroups.length; i++) {
							if (!profileGroupId.equals(oldGroups[i])) {
								newGroups[j++] = oldGroups[i];
							}
						}

						ps.setProfileGroups(j == 0 ? null : Arrays.copyOf(newGroups, j));
					}
					putOnSummaries(partnerId, ps);
				}

			} finally {
				releaseWriteLockOnSummariesKey(partnerId);
			}

			ClusterSyncUtil
					.notifyChange(5,
							null);
			notifyProfileChange(partnerId);
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			SystemLog2.logInfo(3,
					4274);
			SystemLog2.log(6, sqlex);
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * get set of profile groups for given <code>partnerId</code>
	 * 
	 * @param partnerId
	 *            the partnerId of the profile
	 */
	public static final String[] getProfileGroups(String partnerId) {
		String[] groups = null;
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			groups = ProfileGroupOps.getProfileGroups(conn, partnerId);
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			SystemLog2.logInfo(3,
					4273);
			SystemLog2.log(6, sqlex);
		} finally {
			Datastore.releaseConnection(conn);
		}

		return groups;
	}

	/**
	 * set the profile groups for given <code>partnerId</code>
	 * 
	 * @param partnerId
	 *            the partnerId of the profile to modify
	 */
	public static final void updateProfileGroups(String partnerId,
			String[] profileGroupIds) {
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			// Both branches first delete all existing groups, so this call replaces the set rather
			// than merging into it. Empty input stores null in the cached summary.
			if (profileGroupIds == null || profileGroupIds.length == 0) {
				ProfileGroupOps.deleteProfileGroups(conn, partnerId);
				profileGroupIds = null;
			} else {
				ProfileGroupOps.deleteProfileGroups(conn, partnerId);
				ProfileGroupOps.addProfileGroups(conn, partnerId,
						profileGroupIds);
			}

			try {
				acquireWriteLockOnSummariesKey(partnerId);
				ProfileSummary ps = getFromSummaries(partnerId);
				if (ps != null) {
					ps.setProfileGroups(profileGroupIds);
					putOnSummaries(partnerId, ps);
				}
			} finally {
				releaseWriteLockOnSummariesKey(partnerId);
			}

			ClusterSyncUtil
					.notifyChange(5,
							null);
			notifyProfileChange(partnerId);
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			SystemLog2.logInfo(3,
					4271, partnerId);
			SystemLog2.log(6, sqlex);
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * run a query against the partner profile table
	 * 
	 * @param query
	 *            a query object
	 * @param pageSize
	 *            value used for paging (handled in code, not by db)
	 * @return IData containing results buffer and query result size
	 * @exception ProfileStoreException
	 *                if problems occur retrieving from database
	 * @exception ServiceException
	 *                if other problems occur
	 */
	public static IData queryProfiles(ProfileQuery query, int pageSize,
			int maxRowCount, int queryTimeout, int threshold, String queryId)
			throws ProfileStoreException, IOException, RepositoryException,
			ServiceException {
		try {
			// Paging is done by QueryResult in code, not in SQL, so pageSize does not change the
			// generated statement.
			String sql = query.toSql();

			SystemLog2.log(9,
					3,
					4269, sql);
			String[] col_names = new com.wm.util.List(
					query.getVisibleColumns()).getStrings();
			IData data = QueryResult.RunQuery(query, col_names, pageSize,
					maxRowCount, queryTimeout, threshold, queryId);
			return data;
		} catch (SQLException e) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4267), e);
		}
	}

	public static String[] getPartnerIDs(String regexForName) {
		StringBuffer query = new StringBuffer();
		// Only non-deleted partners whose status is not 'Pending' are returned, ordered by
		// corporation name and then org unit name.
		query.append("Select PartnerID from Partner ");
		// A null where-clause from the search parser means no name filter is applied.
		String whereClause = GenericSearchParser.getGenericSearchSQL(
				regexForName, new String[] { "CorporationName" });
		if (whereClause != null) {
			query.append(" where ");
			query.append(whereClause);
			query.append(" AND deleted = 0 ");
			query.append(" AND status <> 'Pending'");
		} else {
			query.append(" where ");
			query.append("deleted = 0 ");
			query.append(" AND status <> 'Pending'");
		}
		query.append(" ORDER BY CorporationName, OrgUnitName");

		// A page size of -1 is passed so the query is not split into pages.
		int pageSize = -1;

		IData data = null;
		IData[] ids = null;
		Vector rows = null;
		int count = 0;
		String[] str = null;
		try {
			data = QueryResult.RunQuery(query.toString(),
					new String[] { "PartnerID" }, pageSize);
			rows = (Vector) ValuesEmulator.get(data, "results");
			count = ValuesEmulator.getInt(data, "resultCount");
			// The result array is sized from resultCount, which must not exceed the number of rows
			// or copyInto fails.
			ids = new IData[count];
			rows.copyInto(ids);
			str = new String[count];

			for (int i = 0; i < count; i++) {
				str[i] = ValuesEmulator.getString(ids[i], "PartnerID");
			}
		} catch (ServiceException e) {
			// Errors are only printed, and the method then returns null.
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	public static Vector getExtendedFieldsForPartner(String partnerID) {
		Vector v = null;
		try {
			v = ProfileFldOps.getExtFldsForPartner(partnerID);
		} catch (ProfileStoreException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return v;
	}

	public static Vector<ExtendedProfileField> getExtendedFields(
			String profileID, String displayName) {
		return ProfileFldOps.getExtendedFields(profileID, displayName);
	}

	/**
	 * Sends a per-profile change notification carrying the profile ID under "profileid", in
	 * addition to the general notifyChange(5, null) sent by callers.
	 */
	public static void notifyProfileChange(String profileId) {
		IData input = IDataFactory.create();
		ValuesEmulator.put(input, "profileid", profileId);
		ClusterSyncUtil.notifyChange(25, input);
	}

}
