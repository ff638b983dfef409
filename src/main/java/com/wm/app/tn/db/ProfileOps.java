/*
 * Loads trading-partner profile data from the database through named SQL statements and assembles
 * it into Profile objects: corporation, addresses, contacts, destinations, external IDs, groups
 * and users. getProfile checks the inherited profile cache first. On a miss it builds the whole
 * profile with createProfileObject and stores it in the cache, so later calls for the same ID skip
 * the queries. Methods that take a Connection leave its lifetime to the caller, while the
 * overloads without one borrow a connection from Datastore and release it in a finally block. Each
 * query closes its result set and releases its statement in finally, and destination passwords are
 * moved into a secure password store as they are read.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.ServiceMgr;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.Address;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.passman.PasswordManagerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Operations on <code>Profile</code> objects. Profiles are read from the <em>profile source(s)</em>
 * and kept in the profile cache.
 */
public class ProfileOps extends ProfileCacheOps {

    /**
     * Create a <code>Profile</code> object from the <em>profile source(s)</em>.
     * 
     * @param partnerID the partner ID of the <code>Profile</code> to create
     * @see #getProfile
     */
    static Profile createProfileObject(String partnerID) throws SQLException, ProfileStoreException {
        // This overload borrows a connection for the whole profile build and returns it in
        // finally, whether the build succeeds or throws. Unlike getProfile, it neither reads nor
        // fills the profile cache, so each call runs every query again.
        Connection conn = null;
        Profile profile = null;

        try {
            conn = Datastore.getConnection();
            profile = createProfileObject(conn, partnerID);
        } finally {
          Datastore.releaseConnection(conn);
        }

        return profile;    
    }

    /**
     * Create a <code>Profile</code> object from the <em>profile source(s)</em>.
     * 
     * @param conn the <code>Connection</code> on which to make profile queries
     * @param partnerID the partner ID of the <code>Profile</code> to create
     * @see #getProfile
     */
    static Profile createProfileObject(Connection conn,
                                       String partnerID)
        throws SQLException, ProfileStoreException
    {
        // The result is always a fresh Profile, never null. A partner with no corporation row
        // still gets a Profile, with a null corporation and whatever the other lookups return.
        Profile profile = new Profile();

        profile.setCorporation(getCorporate(conn, partnerID));
        profile.setContacts(getContacts(conn, partnerID));
        profile.setDestinations(getDestinations(conn, partnerID));
        profile.setExternalIDs(getIDs(conn, partnerID));

        // Groups and users come from sibling operation classes but use this same connection, so
        // the whole build runs on one connection.
        profile.setProfileGroups(ProfileGroupOps.getProfileGroups(conn, partnerID));

        profile.setUsers(ProfileUserOps.getUsersForPartner(conn, partnerID));

        return profile;
    }

    /**
     * Get a <code>Profile</code> with the specified ID from the <em>profile source(s)</em>.
     * 
     * @param partnerID the ID of the <code>Profile</code> to get
     */
    public static Profile getProfile(String partnerID)
        throws ProfileStoreException, SQLException
    {
        Profile profile = null;
        Connection conn = null;
        try {
            // Delegates to the cache-aware overload. A SQLException from either the cache fill or
            // the queries lands in the catch below.
            conn = Datastore.getConnection();
            profile = getProfile(conn, partnerID);
        } catch (SQLException sqlex) {
            // The connection and the exception are passed to Datastore, and the returned value
            // replaces conn. The finally block releases whatever came back and skips the release
            // when it is null. The original exception is then rethrown unchanged.
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
          if (conn != null) {
              Datastore.releaseConnection(conn);
          }
        }

        return profile;
    }

    /**
     * Get a partnerID with the specified name from the <em>profile source(s)</em>.
     * 
     * @param partnerName the corporation name of the profile
     * @param orgUnitName the org. unit of the profile; ignored if null, empty, blank or "null"
     */
    public static String getProfileIdFromName(String partnerName,
                                              String orgUnitName)
        throws SQLException, ProfileStoreException
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String partnerId = null;
    
        try {

          // A connection is borrowed here and released in finally after the single query.
          conn = Datastore.getConnection();

          // Only four values mean "no org unit": null, the literal text "null", the empty string
          // and exactly one space. Any other value, including two spaces, is bound as the second
          // parameter. For example ("P", "  ") runs the corp-and-org-unit query with "  ".
          if (orgUnitName == null || orgUnitName.equals("null") || orgUnitName.isEmpty() || orgUnitName.equals(" ")) {
              pstmt = SQLStatements.prepareStatement(conn, "pro.id.select.corpname");
              SQLWrappers.setString(pstmt, 1, partnerName);
          } else {
              pstmt = SQLStatements.prepareStatement(conn, "pro.id.select.corpname.orgunitname");
              SQLWrappers.setString(pstmt, 1, partnerName);
              SQLWrappers.setString(pstmt, 2, orgUnitName);
          }
            
          rs = pstmt.executeQuery();

          // Only the first matching row is read; no row leaves the result null.
          if (rs.next()) {
              partnerId = rs.getString(1);
          }

        } catch (SQLException sqlex) {
            // Same connection hand-off as in getProfile: conn takes the returned value before the
            // exception is rethrown.
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (pstmt != null) {
                SQLStatements.releaseStatement(pstmt);
            }

            if (conn != null) {
                Datastore.releaseConnection(conn);
            }
        }
    
        return partnerId;
    }

    /**
     * Get a <code>Profile</code> with the specified ID from the <em>profile source(s)</em>.
     *
     * @param conn the <code>Connection</code> on which to make profile queries
     * @param partnerID the ID of the <code>Profile</code> to get
     */
    public static Profile getProfile(Connection conn,
                                     String partnerID)
        throws ProfileStoreException, SQLException
    {
        // Cache first: a hit returns without issuing any query on conn.
        Profile profile = getFromProfiles(partnerID);

        // If the profile is not found get it from source and update the profile cache
        if (profile == null) {
            profile = createProfileObject(conn, partnerID);
            if (profile != null) {
                putOnProfiles(partnerID, profile) ;
            }
        }

        // The cache is read again instead of returning the local object, so the caller receives
        // whatever putOnProfiles stored under this ID.
        return getFromProfiles(partnerID);
    }


    /**
     * Builds the Corporation from three queries run in order: the corporation row, its first
     * remote delivery row, then every corporate address. It returns null as soon as the
     * corporation row is missing, before the other two queries run. Each statement is released
     * before stmt is reassigned.
     */
    private static Corporation getCorporate(Connection conn, String partnerID)
    throws SQLException {
        Corporation corp = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Select the corp info.
            stmt = SQLStatements.prepareStatement(conn, "pro.select.corp");
            // The partner ID is the only parameter of the corporation query and is bound again for
            // each of the two follow-up queries.
            SQLWrappers.setString(stmt, 1, partnerID);
            rs = stmt.executeQuery();

            // Create the corp object.
            if (rs.next()) {
                corp = new Corporation();
                corp.setPartnerID(rs.getString(1));
                corp.setCorporationName(rs.getString(2));
                corp.setOrgUnitName(rs.getString(3));
                corp.setDeleted(SQLWrappers.getBoolean(rs, 4));
                corp.setPartnerType(rs.getString(5));
                // Status is trimmed, so a padded value such as "Rejected  " later compares equal
                // to "Rejected" in isRejected.
                corp.setStatus(rs.getString(6).trim());
                corp.setSelf(SQLWrappers.getBoolean(rs, 7));
                corp.setTNVersion(rs.getString(8));
                corp.setB2BcomMember(SQLWrappers.getBoolean(rs,9));
                corp.setPreferredLocaleString(rs.getString(10));
                corp.setRoutingOff(rs.getBoolean(11));
                corp.setSubstatus(rs.getString(12));
                rs.close();
                // The corporation statement is released here so stmt can be reused for the remote
                // query without leaving it open.
                SQLStatements.releaseStatement(stmt);

                // Select TN info for the corp; only the first row is used.
                stmt = SQLStatements.prepareStatement(conn,
                        "pro.select.remote");
                SQLWrappers.setString(stmt, 1, partnerID);
                rs = stmt.executeQuery();

                // Assign.
                if (rs.next()) {
                    corp.setRemoteStatus(rs.getString(1));
                    // Stored protocol codes become display labels, e.g. "https1" becomes "Primary
                    // HTTPS". Unknown codes pass through unchanged.
                    corp.setPreferredProtocol(dbProtocolToUserProtocol(rs.getString(2)));
                    corp.setPollingFrequency(rs.getFloat(3));
                    corp.setCertificate(rs.getString(4));
                    corp.setCACertificate(rs.getString(5));
                    corp.setPrivateKey(rs.getString(6));
                    corp.setDeliveryRetries(rs.getShort(7));
                    corp.setDeliveryWait(rs.getInt(8));
                    corp.setPollingProtocol(dbProtocolToUserProtocol(rs.getString(9)));
                    corp.setRetryFactor(rs.getInt(10));
                    corp.setDeliveryQueue(rs.getString(11));
                }
                // Closed and released even when no remote row exists; in that case the remote and
                // delivery fields on the corporation simply stay unset.
                rs.close();
                SQLStatements.releaseStatement(stmt);
            }

            // A missing corporation ends the method before the address query, so no addresses are
            // read for an unknown partner.
            if (corp == null)
                return null;

            // Select the address(es).
            // Build a Vector of address objects and set
            // them on the corp object.
            Vector addrs = new Vector();
            if (stmt != null)
                SQLStatements.releaseStatement(stmt);
            stmt = SQLStatements.prepareStatement(conn, "pro.select.corpaddr");
            SQLWrappers.setString(stmt, 1, partnerID);
            rs = stmt.executeQuery();

            // Each address row is collected in the order the query returns them.
            while (rs.next()) {
                Address addr = new Address();
                addr.setAddressID(rs.getString(1));
                addr.setLine1(rs.getString(2));
                addr.setLine2(rs.getString(3));
                addr.setLine3(rs.getString(4));
                addr.setCity(rs.getString(5));
                addr.setStateProvince(rs.getString(6));
                addr.setZipPostalCode(rs.getString(7));
                addr.setCountry(rs.getString(8));
                addr.setPartnerID(rs.getString(9));
                addr.setSeqNo(rs.getShort(10));

                // Add the address to the Vector.
                addrs.addElement(addr);
            }

            // Add the Address list to the corporation.
            if (addrs.size() > 0) {
                // Addresses are set only when at least one row came back; with none, setAddresses
                // is never called.
                Address[] arr = new Address[addrs.size()];
                addrs.copyInto(arr);
                corp.setAddresses(arr);
            }
        } finally {

            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                SQLStatements.releaseStatement(stmt);
            }
        }

        return corp;

    }

    /**
     * Loads all contacts of a partner, then attaches at most one address to each with one query
     * per contact. Returns an empty Vector, never null, when the partner has no contacts.
     */
    private static Vector getContacts(Connection conn, String partnerID)
        throws SQLException, ProfileStoreException
    {
        Vector contacts = new Vector();
        PreparedStatement stmt = null;
        ResultSet rs = null;

         try {
            // Select the contacts.
            stmt = SQLStatements.prepareStatement(conn, "pro.select.contacts");
            SQLWrappers.setString(stmt, 1, partnerID);
            rs = stmt.executeQuery();

             // Create the contact object.
             while (rs.next()) {
                 Contact c = new Contact();
                 c.setContactID(rs.getString(1));
                 c.setPartnerID(rs.getString(2));
                 c.setSurname(rs.getString(3));
                 c.setGivenName(rs.getString(4));
                 c.setRole(rs.getString(5));
                 c.setSeqNo(rs.getShort(6));
                 c.setEmail(rs.getString(7));
                 c.setTelNo(rs.getString(8));
                 c.setTelExt(rs.getString(9));
                 c.setFaxNo(rs.getString(10));
                 c.setPagerNo(rs.getString(11));
                 c.setType(rs.getShort(12));
                 contacts.addElement(c);
             }
             // The contact list is fully read and its statement released before the address loop
             // starts, so only one statement is open at a time.
             rs.close();
             SQLStatements.releaseStatement(stmt);

             // Select contact addresses and get them tied the correct contacts.
             Enumeration en = contacts.elements();
             // One prepared statement serves every contact. clearParameters drops the previous
             // contact's ID before the next one is bound.
             stmt = SQLStatements.prepareStatement(conn, "pro.select.contactaddr");
             while (en.hasMoreElements()) {
                 Contact cont = (Contact)en.nextElement();
                 stmt.clearParameters();
                 SQLWrappers.setString(stmt, 1, cont.getContactID());
                 rs = stmt.executeQuery();

                 // Create an address object if one is found.
                 if (rs.next()) {
                     // Only the first address row per contact is used. A contact whose query
                     // returns nothing keeps no address.
                     Address a = new Address();
                     a.setAddressID(rs.getString(1));
                     a.setContactID(rs.getString(2));
                     a.setLine1(rs.getString(3));
                     a.setLine2(rs.getString(4));
                     a.setLine3(rs.getString(5));
                     a.setCity(rs.getString(6));
                     a.setStateProvince(rs.getString(7));
                     a.setZipPostalCode(rs.getString(8));
                     a.setCountry(rs.getString(9));
                     a.setSeqNo(rs.getShort(10));
                     // Set the address on its contact
                     cont.setAddress(a);
                }
                
                // Each per-contact result set is closed before the next query runs on the reused
                // statement.
                rs.close();
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                SQLStatements.releaseStatement(stmt);
            }
        }

        return contacts;

    }

    /**
     * Get the vector of destinations of the partner profile with partnerID.
     * 
     */
    public static Vector getDestinations(String partnerID)
        throws SQLException, ProfileStoreException
    {
        // Passing null as the protocol selects every destination of the partner. This overload
        // borrows its own connection and uses the same exception hand-off as getProfile.
        Vector vector = null;
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            vector = getDestinations(conn, partnerID, null);
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
          if (conn != null) {
              Datastore.releaseConnection(conn);
          }
        }
        return vector;
    }

    /**
     * Connection-scoped shortcut used by createProfileObject; the null protocol means all
     * destinations.
     */
    private static Vector getDestinations(Connection conn, String partnerID)
        throws SQLException, ProfileStoreException
    {
        return getDestinations(conn, partnerID, null);
    }

    /**
     * Gets a list of profile destinations for the specified profile.
     * <p> If protocol is null everything is returned.
     * 
     * @param conn connection to use in getting the profile destinations
     * @param partnerID the partnerID to get destinations for
     * @param protocol the protocol to fetch otherwise null.
     * @return a vector containing destination objects
     */
    public static Vector getDestinations(Connection conn, String partnerID, String protocol)
        throws SQLException, ProfileStoreException
    {
        // The result is an empty Vector, never null, when no destination matches.
        Vector dests = new Vector();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Select the dests.
            if (protocol == null) {
                // With no protocol filter only the partner ID is bound. With a filter, the
                // protocol is bound as the second parameter and only that protocol's rows come
                // back.
                stmt = SQLStatements.prepareStatement(conn, "pro.select.destinations");
                SQLWrappers.setString(stmt, 1, partnerID);
            } else {
                stmt = SQLStatements.prepareStatement(conn, "pro.select.protocol.destinations");
                SQLWrappers.setString(stmt, 1, partnerID);
                SQLWrappers.setString(stmt, 2, protocol);
            }
            rs = stmt.executeQuery();

            // Create the destination object.
            while (rs.next()) {
                Destination d = new Destination();
                d.setPartnerID(rs.getString(1));
                // The protocol is trimmed because it also serves as the key for the delivery
                // service lookup below.
                d.setProtocol(rs.getString(2).trim());
                // A destination is primary only when column 3 is exactly 1; 0, 2 or any other
                // value gives false.
                d.setPrimary(rs.getInt(3)==1);
                d.setHost(rs.getString(4));
                d.setPort(rs.getString(5));
                d.setLocation(rs.getString(6));
                d.setUser(rs.getString(7));
                // The raw password column is held aside because it is resolved against the secure
                // store before being set on the destination.
                String pass = rs.getString(8);
                d.setCustomData(rs.getBytes(9));
                String destID = rs.getString(10);
                d.setDestinationID(destID);
                // before setting the password, check to see if this is
                // an old destination with a plain text password that
                // needs to be added to the secure store
                if ("HANDLE".equals(pass)) {
                    String handle = PasswordHelper.createProfileDestinationHandle(destID);
                    pass = lookupPassword(handle);
                }
                else if (pass != null) {
                    // this is a plain text password that needs to be
                    // stored in secure store
                     String handle = PasswordHelper.createProfileDestinationHandle(destID);
                     // A non-null value other than the marker is copied into the secure store
                     // under the destination's handle. The destination still receives the value
                     // read from the row. A null column leaves the password null and touches no
                     // store.
                     savePassword(handle, pass);
                }
                d.setPassword(pass);

                try {
                    // Delivery service lookup is best-effort. If a service is registered for the
                    // trimmed protocol, its interface and service names are copied onto the
                    // destination; if none is registered, both stay unset.
                    ServiceMgr serviceMgr = ServiceMgr.create();
                    DeliveryService ds = serviceMgr.getRegisteredService(d.getProtocol());
                    if (ds != null) {
                        d.setB2BIfc(ds.getIfc());
                        d.setB2BSvc(ds.getSvc());
                    }

                } catch (DeliveryException e) {
                    // A DeliveryException is only logged at info level, and the destination is
                    // still added below, so a failed lookup never drops a row.
                    SystemLog2.logInfo(5, 1090, e.getLocalizedMessage());
                }

                // Add the dest to the Vector.
                dests.addElement(d);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                SQLStatements.releaseStatement(stmt);
            }
        }

        return dests;
    }

    /**
     * Retrieve the password stored in the secure store under the given handle.
     * @param inHandle the handle of the password
     * @return the password corresponding to the provided handle
     * @throws ProfileStoreException if the password cannot be retrieved
     */
    private static String lookupPassword(String inHandle) throws ProfileStoreException {
        // Wraps PasswordHelper so callers see a ProfileStoreException built from message 1068 and
        // the handle, instead of a PasswordManagerException.
        String returnPw = null;
        try {
            returnPw = PasswordHelper.retrievePassword(inHandle);
        } catch(PasswordManagerException pme) {
            throw new ProfileStoreException(SystemLog2.clientFormat(2, 1068, "profile destination", inHandle));
        }
        return returnPw;
    }
    
    /**
     * 
     * @param inHandle create a password using this handle
     * @param inPw store this password in password manager
     * @return true, successful. false, could not store password.
     * @throws ProfileStoreException
     */
    private static boolean savePassword(String inHandle, String inPw) throws ProfileStoreException {
        // Returns PasswordHelper's success flag as is. A PasswordManagerException is replaced by a
        // ProfileStoreException built from message 1069 and the handle.
        boolean returnBool = false;
        
        try {
            returnBool = PasswordHelper.storePassword(inHandle, inPw);
        } catch (PasswordManagerException pme) {
            throw new ProfileStoreException(SystemLog2.clientFormat(2, 1069, "profile destination", inHandle));
        }
        return returnBool;
    }

    /**
     * Loads every external ID row of the partner in query order. Returns an empty Vector, never
     * null, when there are none.
     */
    private static Vector getIDs(Connection conn, String partnerID)
        throws SQLException, ProfileStoreException
    {
        Vector IDs = new Vector();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Select the externalIDs.
            stmt = SQLStatements.prepareStatement(conn, "pro.select.ids");
            SQLWrappers.setString(stmt, 1, partnerID);
            rs = stmt.executeQuery();

            // Create an ID  object.
            while (rs.next()) {
                ID id = new ID();
                id.setExternalID(rs.getString(1));
                id.setIDType(rs.getInt(2));
                id.setInternalID(rs.getString(3));
                id.setIDKey(rs.getString(4));
                id.setSeqNo(rs.getShort(5));

                // Add the ID to the Vector.
                IDs.addElement(id);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }

            if (stmt != null) {
                SQLStatements.releaseStatement(stmt);
            }
        }

        return IDs;
    }

    /**
     * Retrieve a particular contact of type from a particular partners profile
     * 
     * @param Connection conn
     * @param String partnerID
     * @param String contactType
     * @return Contact information on the particular contact
     * @throws SQLException
     * @throws ProfileStoreException
     */
    public static Contact getPartnerContact(Connection conn,
                                            String partnerID,
                                            String contactType)
        throws SQLException, ProfileStoreException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Contact c = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "pro.select.typeofcontact");
            SQLWrappers.setString(stmt, 1, partnerID);
            // contactType is bound through the four-argument setString overload with (short) 1,
            // the same form getBinaryTypeCode uses for its name.
            SQLWrappers.setString(stmt, 2, contactType, (short) 1);
            rs = stmt.executeQuery();

            // Create the contact object.
            if (rs.next()) {
                // Only the first matching contact is built. No match returns null without running
                // the address query.
                c = new Contact();
                c.setContactID(rs.getString(1));
                c.setPartnerID(rs.getString(2));
                c.setSurname(rs.getString(3));
                c.setGivenName(rs.getString(4));
                c.setRole(rs.getString(5));
                c.setSeqNo(rs.getShort(6));
                c.setEmail(rs.getString(7));
                c.setTelNo(rs.getString(8));
                c.setTelExt(rs.getString(9));
                c.setFaxNo(rs.getString(10));
                c.setPagerNo(rs.getString(11));
                c.setType(rs.getShort(12));
                rs.close();
                // The contact statement is released before stmt is reassigned, leaving the finally
                // block to release only the address statement.
                SQLStatements.releaseStatement(stmt);

                stmt = SQLStatements.prepareStatement(conn, "pro.select.contactaddr");
                SQLWrappers.setString(stmt, 1, c.getContactID());
                rs = stmt.executeQuery();

                // Create an address object if one is found.
                if (rs.next()) {
                    // At most one address is attached, taken from the first address row for this
                    // contact.
                    Address addr = new Address();
                    addr.setAddressID(rs.getString(1));
                    addr.setContactID(rs.getString(2));
                    addr.setLine1(rs.getString(3));
                    addr.setLine2(rs.getString(4));
                    addr.setLine3(rs.getString(5));
                    addr.setCity(rs.getString(6));
                    addr.setStateProvince(rs.getString(7));
                    addr.setZipPostalCode(rs.getString(8));
                    addr.setCountry(rs.getString(9));
                    addr.setSeqNo(rs.getShort(10));
                    if (addr != null) {
                        c.setAddress(addr);
                    }
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }

            if (stmt != null) {
                SQLStatements.releaseStatement(stmt);
            }
        }

        return c;
    }

    /**
     * Retrieve all contacts of a particular type, associated with a partner profile
     * 
     * @param Connection conn
     * @param String partnerID
     * @param String contactType
     * @return Vector containing contacts of type
     * @throws SQLException
     * @throws ProfileStoreException
     */
    public static Vector getPartnerContacts(Connection conn,
                                            String partnerID,
                                            String contactType)
        throws SQLException, ProfileStoreException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Vector contacts = new Vector();
        Contact c = null;

        try {
            // Same query as getPartnerContact, but every matching row becomes a contact, so the
            // result may hold several contacts or none (an empty Vector, never null).
            stmt = SQLStatements.prepareStatement(conn, "pro.select.typeofcontact");
            SQLWrappers.setString(stmt, 1, partnerID);
            SQLWrappers.setString(stmt, 2, contactType, (short)1);
            rs = stmt.executeQuery();

            // Create the contact object.
            while (rs.next()) {
                c = new Contact();
                c.setContactID(rs.getString(1));
                c.setPartnerID(rs.getString(2));
                c.setSurname(rs.getString(3));
                c.setGivenName(rs.getString(4));
                c.setRole(rs.getString(5));
                c.setSeqNo(rs.getShort(6));
                c.setEmail(rs.getString(7));
                c.setTelNo(rs.getString(8));
                c.setTelExt(rs.getString(9));
                c.setFaxNo(rs.getString(10));
                c.setPagerNo(rs.getString(11));
                c.setType(rs.getShort(12));
                contacts.addElement(c);
            }
            rs.close();
            SQLStatements.releaseStatement(stmt);

            // Addresses are filled in afterwards with one reused statement, as in getContacts,
            // giving at most one address per contact.
            stmt = SQLStatements.prepareStatement(conn, "pro.select.contactaddr");
            Enumeration elems = contacts.elements();
            c= null;
            while (elems.hasMoreElements()) {
                c = (Contact)elems.nextElement();
                stmt.clearParameters();
                SQLWrappers.setString(stmt, 1, c.getContactID());
                rs = stmt.executeQuery();

                if (rs.next()) {
                    Address addr = new Address();

                    addr.setAddressID(rs.getString(1));
                    addr.setContactID(rs.getString(2));
                    addr.setLine1(rs.getString(3));
                    addr.setLine2(rs.getString(4));
                    addr.setLine3(rs.getString(5));
                    addr.setCity(rs.getString(6));
                    addr.setStateProvince(rs.getString(7));
                    addr.setZipPostalCode(rs.getString(8));
                    addr.setCountry(rs.getString(9));
                    addr.setSeqNo(rs.getShort(10));
                    if (addr != null) {
                        c.setAddress(addr);
                    }
                }
                rs.close();
            }
         } finally {
             if (rs != null) {
                 rs.close();
             }

             if (stmt != null) {
                 SQLStatements.releaseStatement(stmt);
             }
        }

        return contacts;
    }

    /**
     * Retrieve the contents of a binary; e.g., corporate logo, WSDL definition,
     * BPSS schema, etc.
     * 
     * @param partnerID a <code>String</code> containing the ID of the profile
     * to which the desired binary object belongs
     * @param binaryType the binary type code (integer) associated with the
     * binary <code>String</code> name.
     * @return a <code>byte</code> array containing the binary object for the
     * described profile and binary type.
     */
    public static byte[] getPartnerBinary(Connection conn,
                                          String partnerID,
                                          int binaryType)
        throws SQLException, ProfileStoreException
    {   
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "pro.select.binary");
            SQLWrappers.setString(stmt, 1, partnerID);
            // The integer type code is bound as text, e.g. 3 becomes "3", through the plain JDBC
            // setter rather than SQLWrappers.
            stmt.setString(2, Integer.toString(binaryType));
            rs = stmt.executeQuery();
            // Returns the first row's bytes, or null when the partner has no binary of that type.
            // Returning inside try still runs the finally cleanup.
            return (rs.next()) ? rs.getBytes(1) : null;
        } finally {
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    SQLStatements.releaseStatement(stmt);
                }
        }
    }

    /**
     * Builds a map from column 1 of each row to its polling frequency, using a connection it
     * borrows and releases itself.
     */
    public static Hashtable getPollingFrequencies()
        throws SQLException, ProfileStoreException
    {
        Hashtable freqs = new Hashtable();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "pro.select.pollfreqs");
            rs = stmt.executeQuery();

            while (rs.next()) {
                // getFloat yields 0 for SQL NULL, so wasNull is checked to tell a stored 0.0 from
                // a missing value. Rows with NULL are left out of the map rather than mapped to
                // 0.0.
                float f = rs.getFloat(2);
                if (!rs.wasNull()) {
                    // If two rows share a key, the later row's value replaces the earlier one in
                    // the Hashtable.
                    freqs.put(rs.getString(1), new Float(f));
                }
            }
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                SQLStatements.releaseStatement(stmt);
            }

            if (conn != null) {
                Datastore.releaseConnection(conn);
            }
        }
        return freqs;
    }

    /**
     * Resolves a binary type name to its integer code. The result -1 means no row matched, so
     * callers should test for it before passing the code to getPartnerBinary.
     */
    public static int getBinaryTypeCode(Connection conn, String binaryType)
        throws SQLException, ProfileStoreException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = SQLStatements.prepareStatement(conn, "pro.select.bintype");
            SQLWrappers.setString(stmt, 1, binaryType, (short) 1);
            rs = stmt.executeQuery();
            return (rs.next()) ? rs.getInt(1) : -1;
        } finally {
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    SQLStatements.releaseStatement(stmt);
                }
        }
    }


    /**
     * Reads the status through getProfile(String). It is answered from the cache when the profile
     * is already there; otherwise the whole profile is loaded and cached. The match is exact and
     * case-sensitive: "Rejected" gives true and "rejected" false. A missing profile, missing
     * corporation or null status also gives false.
     */
    static boolean isRejected(Connection conn, String partnerID)
        throws ProfileStoreException, SQLException
    {
        Corporation corp = null;
        Profile profile = getProfile(partnerID);
        if (profile != null) {
            corp = profile.getCorporation();
        }

        if (corp != null) {
            String stat = corp.getStatus();
            if (stat != null && stat.equals("Rejected")) {
                return true;
            }
        }

        return false;

    }

    /**
     * Translates stored protocol codes to display labels: suffix 1 means Primary and 2 Secondary,
     * smtp is shown as E-mail, and poll as queue for polling. Null or empty input gives null, and
     * any unlisted code, such as "xyz", is returned unchanged.
     */
    static String dbProtocolToUserProtocol(String protodb) {
        String proto = null;
        if (protodb == null || protodb.length() == 0) {
            return null;
        }

        if (protodb.equals("http1")) {
            proto = "Primary HTTP";
        } else if (protodb.equals("http2")) {
            proto = "Secondary HTTP";
        } else if (protodb.equals("https1")){
            proto = "Primary HTTPS";
        } else if (protodb.equals("https2")) {
            proto = "Secondary HTTPS";
        } else if (protodb.equals("smtp1")) {
            proto = "Primary E-mail";
        } else if (protodb.equals("smtp2")) {
            proto = "Secondary E-mail";
        } else if (protodb.equals("ftp1")) {
            proto = "Primary FTP";
        } else if (protodb.equals("ftp2")) {
            proto = "Secondary FTP";
        } else if (protodb.equals("ftps1")) {
            proto = "Primary FTPS";
        } else if (protodb.equals("ftps2")) {
            proto = "Secondary FTPS";
        } else if (protodb.equals("poll")) {
            proto = "Queue for polling";
         } else {
            proto = protodb;
        }
        return proto;
    }

    /**
     * Returns the contact vector of the cached or freshly loaded profile through
     * getProfile(String), which borrows its own connection.
     */
    public static Vector getPartnerAllContacts(Connection conn,String partnerID)
        throws ProfileStoreException, SQLException
    {
        Vector contacts = null;
        Profile profile = getProfile(partnerID);
        if (profile != null) {
            contacts = profile.getContactVector();
        }
        return contacts;
    }

    /**
     * Unlike the private getIDs(Connection, String), which queries the table directly, this
     * overload reads the external IDs from the profile returned by getProfile(String). Results
     * therefore come from the cache when present.
     */
    public static Vector getIDs(String partnerID)
        throws ProfileStoreException, SQLException
    {
        Vector vector = null;
        Profile profile = getProfile(partnerID);
        if (profile != null) {
            vector = profile.getExternalIDVector();
        }
        return vector;
    }

    /**
     * Runs the same corporate address query as getCorporate on its own connection and returns
     * every row, or an empty Vector when there are none. It does not first check that a
     * corporation row exists.
     */
    public static Vector getCorporateAddresses(String partnerID)
        throws SQLException, ProfileStoreException
    {        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();
            // Build a Vector of address objects.
            Vector addrs = new Vector();
            stmt = SQLStatements.prepareStatement(conn, "pro.select.corpaddr");
            SQLWrappers.setString(stmt, 1, partnerID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                Address addr = new Address();
                addr.setAddressID(rs.getString(1));
                addr.setLine1(rs.getString(2));
                addr.setLine2(rs.getString(3));
                addr.setLine3(rs.getString(4));
                addr.setCity(rs.getString(5));
                addr.setStateProvince(rs.getString(6));
                addr.setZipPostalCode(rs.getString(7));
                addr.setCountry(rs.getString(8));
                addr.setPartnerID(rs.getString(9));
                addr.setSeqNo(rs.getShort(10));

                // Add the address to the Vector.
                addrs.addElement(addr);
            }

            // Returning from inside try still runs the finally block, which releases the statement
            // and the connection.
            return addrs;

        } catch (SQLException sqlex) {
            // Same connection hand-off as getProfile before the exception is rethrown.
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (stmt != null) {
                SQLStatements.releaseStatement(stmt);
            }
            if (conn != null) {
                Datastore.releaseConnection(conn);
            }
        }
    }

    public static Contact getContact(String contactID)
        throws SQLException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Contact c = null;
        // The connection is borrowed before the try, so a failure to obtain one propagates before
        // any cleanup is needed.
        Connection conn = Datastore.getConnection();
        try {
            stmt = SQLStatements.prepareStatement(conn, "pro.select.contact");
            SQLWrappers.setString(stmt, 1, contactID);
            rs = stmt.executeQuery();

            // Create the contact object.
            while (rs.next()) {
                c = new Contact();
                c.setContactID(rs.getString(1));
                c.setPartnerID(rs.getString(2));
                c.setSurname(rs.getString(3));
                c.setGivenName(rs.getString(4));
                c.setRole(rs.getString(5));
                c.setSeqNo(rs.getShort(6));
                c.setEmail(rs.getString(7));
                c.setTelNo(rs.getString(8));
                c.setTelExt(rs.getString(9));
                c.setFaxNo(rs.getString(10));
                c.setPagerNo(rs.getString(11));
                c.setType(rs.getShort(12));
            }
            rs.close();
            SQLStatements.releaseStatement(stmt);

            // Select contact addresses and get them tied the correct contacts.
            // Create an address object if one is found.
            stmt = SQLStatements.prepareStatement(conn, "pro.select.contactaddr");
            stmt.clearParameters();
            // The address lookup binds the contactID argument directly, not a field read from the
            // contact object.
            SQLWrappers.setString(stmt, 1, contactID);
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                Address a = new Address();
                a.setAddressID(rs.getString(1));
                a.setContactID(rs.getString(2));
                a.setLine1(rs.getString(3));
                a.setLine2(rs.getString(4));
                a.setLine3(rs.getString(5));
                a.setCity(rs.getString(6));
                a.setStateProvince(rs.getString(7));
                a.setZipPostalCode(rs.getString(8));
                a.setCountry(rs.getString(9));
                a.setSeqNo(rs.getShort(10));
                // Set the address on its contact
                c.setAddress(a);
            }
            rs.close(); 
            return c;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                 SQLStatements.releaseStatement(stmt);
            }
            // The connection is released last, after the statement, on both the normal and the
            // exceptional path.
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Looks up one corporate address by its address ID on a borrowed connection. No row gives
     * null, and if several rows match, the last one wins. This query sets no partner ID, and its
     * sequence number is read from column 9 rather than column 10.
     */
    public static Address getCorpAddress(String addressID)
        throws SQLException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Address a = null;
        Connection conn = Datastore.getConnection();
        try {
            stmt = SQLStatements.prepareStatement(conn, "pro.select.corpaddr.byID");
            SQLWrappers.setString(stmt, 1, addressID);
            rs = stmt.executeQuery();

            // Create an address object if one is found.
            while(rs.next()) {
                a = new Address();
                a.setAddressID(rs.getString(1));
                a.setLine1(rs.getString(2));
                a.setLine2(rs.getString(3));
                a.setLine3(rs.getString(4));
                a.setCity(rs.getString(5));
                a.setStateProvince(rs.getString(6));
                a.setZipPostalCode(rs.getString(7));
                a.setCountry(rs.getString(8));
                a.setSeqNo(rs.getShort(9));
            }
            rs.close();
            
            // The value is returned from inside try, so the finally block still closes the result
            // set, releases the statement and returns the connection.
            return a;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                SQLStatements.releaseStatement(stmt);
            }
            Datastore.releaseConnection(conn);
        }
    }
}
