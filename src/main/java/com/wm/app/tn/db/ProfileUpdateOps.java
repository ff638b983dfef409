package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.Address;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.app.tn.util.TNBuild;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Operations on updating data in the profile store.
 */
public class ProfileUpdateOps extends ProfileCacheOps {

  // ------------------------- update methods ------------------------------

  /**
   * Updates a <code>Corporation</code> instance's data in the database.
   * @param corp The <code>Corporation</code> instance.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateCorporation(Corporation corp) throws SQLException,
    ProfileStoreException
  {
    Connection conn = null;

    try {
      conn = Datastore.getConnection();
      updateCorporation(conn, corp);
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      if (conn != null)
        Datastore.releaseConnection(conn);
    }

    // update the profiles
    removeFromProfiles(corp.getPartnerID());
    putOnSummaries(corp.getPartnerID(),
      ProfileSummaryOps.getProfileSummary(corp.getPartnerID()));
    ProfileStore.notifyProfileChange(corp.getPartnerID());
  }

  /**
   * Updates a <code>Corporation</code> instance's data in the database.
   * This is a workhorse method; it does most of the work for other more
   * general methods.
   * @param conn The database connection to use.
   * @param corp The <code>Corporation</code> instance.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateCorporation(Connection conn, Corporation corp)
    throws SQLException, ProfileStoreException
  {
    if (corp == null)
      return;

    PreparedStatement stmt = null;
    String version;

    try {
      stmt = SQLStatements.prepareStatement(conn, "pro.updt.corp");
      // fall back to the running build's version
      version = corp.getTNVersion();
      if (version == null)
        version = TNBuild.getVersion();

      SQLWrappers.setChoppedString(stmt, 1, corp.getCorporationName(),
        "Partner.CorporationName", (short) 1);
      SQLWrappers.setChoppedString(stmt, 2, corp.getOrgUnitName(),
        "Partner.OrgUnitName", (short) 1);
      SQLWrappers.setBoolean(stmt, 3, corp.isDeleted());
      SQLWrappers.setCharString(stmt, 4, corp.getPartnerType());
      SQLWrappers.setChoppedString(stmt, 5, corp.getStatus(),
        "Partner.Status");
      SQLWrappers.setChoppedString(stmt, 6, corp.getSubstatus(),
        "Partner.Substatus");
	  // This database type binds the boolean flags as integers 1 and 0 instead of going through
	  // setBoolean. The same switch applies to parameters 7, 9 and 11.
	  if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE) {
		  stmt.setInt(7, corp.isSelf() ? 1 : 0);
	  } else {
	      SQLWrappers.setBoolean(stmt, 7, corp.isSelf());
	  }
      SQLWrappers.setChoppedString(stmt, 8, version,
        "Partner.TNVersion");
	
		  if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE) {
			  stmt.setInt(9, corp.isB2BcomMember() ? 1 : 0);
		  } else {
		      SQLWrappers.setBoolean(stmt, 9, corp.isB2BcomMember());
		  }
      SQLWrappers.setChoppedString(stmt, 10, corp.getPreferredLocaleString(),
        "Partner.PreferredLocale");
	  if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE) {
		  stmt.setInt(11, corp.isRoutingOff() ? 1 : 0);
	  } else {
	      SQLWrappers.setBoolean(stmt, 11, corp.isRoutingOff());
	  }

      // where clause
      SQLWrappers.setCharString(stmt, 12, corp.getPartnerID());

      int rows = stmt.executeUpdate();

      // The statement is released early so the variable can be reused for the Remote update. The
      // finally block releases stmt again, which means SQLStatements must tolerate releasing the
      // same statement twice.
      SQLStatements.releaseStatement(stmt);

      // Any count other than one means the partner ID matched no row, or matched more than one.
      // Either way the call fails instead of silently updating nothing.
      if (rows != 1) {
        throw new ProfileStoreException(SystemLog2.clientFormat(
          0,
          2042,
          "Corporation", I18NUtil.formatNumber(rows), corp.getDisplayName()
        ));
      }

      // The Remote row is optional. When it is missing, one is inserted from the same Corporation,
      // so every updated corporation ends with exactly one Remote row.
      if (ProfileChecker.remoteExists(conn, corp.getPartnerID())) {
        stmt = SQLStatements.prepareStatement(conn, "pro.updt.remote");
        SQLWrappers.setChoppedString(stmt, 1, corp.getCertificate(),
          "Remote.Certificate");
        SQLWrappers.setChoppedString(stmt, 2, corp.getCACertificate(),
          "Remote.CACertificate");
        SQLWrappers.setChoppedString(stmt, 3, corp.getRemoteStatus(),
          "Remote.RemoteStatus");
        SQLWrappers.setChoppedString(stmt, 4,
          ProfileInsertOps.userProtocolToDBProtocol(corp.getPreferredProtocol()),
          "Remote.PreferredProtocol");
        stmt.setFloat(5, corp.getPollingFrequency());
        stmt.setShort(6, corp.getDeliveryRetries());
        stmt.setInt(7, corp.getDeliveryWait());
        SQLWrappers.setChoppedString(stmt, 8,
          ProfileInsertOps.userProtocolToDBProtocol(corp.getPollingProtocol()),
          "Remote.PollingProtocol");
        SQLWrappers.setChoppedString(stmt, 9, corp.getPrivateKey(),
          "Remote.PrivateKey");
        stmt.setInt(10, corp.getRetryFactor());
        SQLWrappers.setChoppedString(stmt, 11,
           corp.getDeliveryQueue(), "Remote.DeliveryQueue");

        // where clause
        SQLWrappers.setCharString(stmt, 12, corp.getPartnerID());

        rows = stmt.executeUpdate();

        SQLStatements.releaseStatement(stmt);

        if (rows != 1) {
          throw new ProfileStoreException(SystemLog2.clientFormat(
            0,
            2042,
            "Corporation (Remote data)", I18NUtil.formatNumber(rows), corp.getDisplayName()
          ));
        }
      } else {
        // there's no record to update! we need to insert one
        ProfileInsertOps.insertRemote(conn, corp, corp.getPartnerID());
      }
    } finally {
      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * Updates <code>Contact</code> instances' data in the database.
   * @param contacts A <code>Vector</code> of <code>Contact</code> instances.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateContacts(Vector contacts) throws SQLException,
    ProfileStoreException
  {
    Connection conn = null;

    try {
      conn = Datastore.getConnection();
      updateContacts(conn, contacts);
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      if (conn != null)
        Datastore.releaseConnection(conn);
    }
  }

  /**
   * Updates <code>Contact</code> instances' data in the database.
   * @param conn The database connection to use.
   * @param contacts A <code>Vector</code> of <code>Contact</code> instances.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateContacts(Connection conn, Vector contacts)
    throws SQLException, ProfileStoreException
  {
    Enumeration en;
    Contact cont = null;

    // Contacts are updated one at a time, each in its own transaction when autocommit is on. A
    // failure part-way through leaves the earlier contacts committed.
    for (en = contacts.elements(); en.hasMoreElements();) {
      cont = (Contact)en.nextElement();
      updateAContact(conn, cont);
    }
  }

  /**
   * Updates a <code>Contact</code> instance's data in the database.
   * This is a workhorse method; it does most of the work for other more
   * general methods.
   * <p>
   * If the contact has an address with an AddressID that exists in the
   * database, the address is updated. Otherwise a new row for the address
   * is inserted and its new AddressID is set on the address object.
   * <p>
   * <tt>autocommit</tt> will be turned on and off as needed.
   * @param conn The database connection to use.
   * @param cont The <code>Contact</code> instance.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateAContact(Connection conn, Contact cont)
    throws SQLException, ProfileStoreException
  {
    PreparedStatement stmt = null;
    Address addr;
    String addrID;
    int rows;
    boolean localXctn = false;
    // A transaction is opened here only when the caller is in autocommit mode. If the caller
    // already runs a transaction, localXctn stays false and autocommit is left alone. Commit and
    // rollback below are issued only for a transaction opened here.
    if (conn.getAutoCommit()) {
      localXctn = true;
      conn.setAutoCommit(false);
    }

    try {
      // A null contact returns from inside the try, so the finally block still restores
      // autocommit. The code after the try is never reached, so no cache eviction happens.
      if (cont == null)
        return;

      stmt = SQLStatements.prepareStatement(conn, "pro.updt.contact"); 

      SQLWrappers.setChoppedString(stmt, 1, cont.getSurname(),
        "Contact.Surname", (short) 1);
      SQLWrappers.setChoppedString(stmt, 2, cont.getGivenName(),
        "Contact.GivenName", (short) 1);
      SQLWrappers.setChoppedString(stmt, 3, cont.getRole(),
        "Contact.Role", (short) 1);
      stmt.setShort(4, cont.getSeqNo());
      SQLWrappers.setChoppedString(stmt, 5, cont.getEmail(),
        "Contact.EmailAddress");
      SQLWrappers.setChoppedString(stmt, 6, cont.getTelNo(),
        "Contact.TelNumber");
      SQLWrappers.setChoppedString(stmt, 7, cont.getTelExt(),
        "Contact.TelExtension");
      SQLWrappers.setChoppedString(stmt, 8, cont.getFaxNo(),
        "Contact.FaxNumber");
      SQLWrappers.setChoppedString(stmt, 9, cont.getPagerNo(),
        "Contact.PagerNumber");
      stmt.setShort(10, cont.getType());
      // where clause
      SQLWrappers.setCharString(stmt, 11, cont.getPartnerID());
      SQLWrappers.setCharString(stmt, 12, cont.getContactID());

      rows = stmt.executeUpdate();
      if (rows != 1) {
        logWarnings(6, stmt.getWarnings());
        throw new ProfileStoreException(SystemLog2.clientFormat(
          0,
          2127,
          I18NUtil.formatNumber(rows), cont.getGivenName(), cont.getSurname()
        ));
      }

      // updates the address associated with the contact, if there is one
      addr = cont.getAddress();
      if (addr != null) {
        // we need to figure out whether it's an update or insert
        addrID = addr.getAddressID();

        // The address is updated only when it already has an ID and that row exists. Otherwise a
        // new row is inserted and the generated ID is written back, so a retry updates that row
        // instead of inserting a second one.
        if (addrID != null && ProfileChecker.addrExists(conn, addrID))
          updateAnAddress(conn, addr);
        else {
          // fetch the new ID and set it in the parent object
          addrID = ProfileInsertOps.insertAnAddress(conn, addr);
          addr.setAddressID(addrID);
        }
      }

      if (localXctn)
        conn.commit();
    } catch (SQLException e) {
      if (localXctn)
        conn.rollback();
      Datastore.handleSQLException(conn, e);
      throw e;
    } catch (Exception e) {
      if (localXctn)
        conn.rollback();
      throw new ProfileStoreException(e.getLocalizedMessage(), e);
    } finally {
      SQLStatements.releaseStatement(stmt);

      if (localXctn) {
        conn.setAutoCommit(true);
      } 
    }

    // update the profiles
    removeFromProfiles(cont.getPartnerID());
    ProfileStore.notifyProfileChange(cont.getPartnerID());
  }

  /**
   * Reports warnings about an update statment to the system log.
   * @param logLevel The assigned log level for the message.
   * @param w The starting <code>SQLWarning</code> instance.
   */
  private static void logWarnings(int logLevel, SQLWarning w) {
    SQLWarning next;

    // A failed update without driver warnings still writes a log entry, so every count mismatch
    // leaves a trace in the log.
    if (w == null)
      SystemLog2.log(logLevel, 0, 2045);
    else {
      next = w;
      do {
        SystemLog2.log(logLevel, 0, 2124,
          new String[] {
            next.getSQLState(),
            I18NUtil.formatNumber(next.getErrorCode()),
            next.getLocalizedMessage()
          });
        next = next.getNextWarning();
      } while (next != null);
    }

    return;
  }

  /**
   * Updates the data for <code>Address</code> instances in the database.
   * @param addresses A <code>Vector</code> of <code>Address</code> instances.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateAddresses(Vector addresses) throws SQLException,
    ProfileStoreException
  {
    Connection conn = null;

    try {
      conn = Datastore.getConnection();
      updateAddresses(conn, addresses);
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      if (conn != null)
        Datastore.releaseConnection(conn);
    }
  }

  /**
   * Updates the data for <code>Address</code> instances in the database.
   * @param conn The database connection to use.
   * @param addresses A <code>Vector</code> of <code>Address</code> instances.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateAddresses(Connection conn, Vector addresses)
    throws SQLException, ProfileStoreException
  {
    Enumeration en;
    Address addr = null;

    for (en = addresses.elements(); en.hasMoreElements();) {
      addr = (Address)en.nextElement();
      updateAnAddress(conn, addr);
    }
  }

  /**
   * Updates the data for an <code>Address</code> instance in the database.
   * This is a workhorse method; it does most of the work for other more
   * general methods.
   * @param conn The database connection to use.
   * @param addr The <code>Address</code> instance to update.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateAnAddress(Connection conn, Address addr)
    throws SQLException, ProfileStoreException
  {
    PreparedStatement stmt = null;

    try {
      // The address should either be for a corporation or a contact, but
      // not both.
      String partnerId = addr.getPartnerID();
      String contactId = addr.getContactID();

      // A contact ID wins over a partner ID, so the row references a contact or a corporation but
      // never both.
      if (contactId != null) {
        partnerId = null;
      }

      stmt = SQLStatements.prepareStatement(conn, "pro.updt.address");
      SQLWrappers.setCharString(stmt, 1, partnerId);
      SQLWrappers.setCharString(stmt, 2, contactId);
      SQLWrappers.setChoppedString(stmt, 3, addr.getLine1(),
        "Address.AddressLine1", (short) 1);
      SQLWrappers.setChoppedString(stmt, 4, addr.getLine2(),
        "Address.AddressLine2", (short) 1);
      SQLWrappers.setChoppedString(stmt, 5, addr.getLine3(),
        "Address.AddressLine3", (short) 1);
      SQLWrappers.setChoppedString(stmt, 6, addr.getCity(),
        "Address.City", (short) 1);
      SQLWrappers.setChoppedString(stmt, 7, addr.getStateProvince(),
        "Address.State_Province", (short) 1);
      SQLWrappers.setChoppedString(stmt, 8, addr.getZipPostalCode(),
        "Address.Zip_PostalCode", (short) 1);
      SQLWrappers.setChoppedString(stmt, 9, addr.getCountry(),
        "Address.Country", (short) 2);
      stmt.setShort(10, addr.getSeqNo());
      // where clause
      SQLWrappers.setCharString(stmt, 11, addr.getAddressID());

      // execute & check for problems
      int rows = stmt.executeUpdate();
      if (rows != 1) {
        throw new ProfileStoreException(SystemLog2.clientFormat(
          0,
          2040,
          "Address", I18NUtil.formatNumber(rows)
        ));
      }
    } finally {
      SQLStatements.releaseStatement(stmt);
    }

    // update the profiles
    removeFromProfiles(addr.getPartnerID());
    ProfileStore.notifyProfileChange(addr.getPartnerID());
  }

  /**
   * Updates the data for <code>Destination</code> instances in the database.
   * @param destinations A <code>Vector</code> of <code>Destination</code>s.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateDestinations(Vector destinations) throws SQLException,
    ProfileStoreException
  {
    Connection conn = null;

    try {
      conn = Datastore.getConnection();
      updateDestinations(conn, destinations);
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      if (conn != null)
        Datastore.releaseConnection(conn);
    }
  }

  /**
   * Updates the data for <code>Destination</code> instances in the database
   * using the given connection.
   * @param conn The database connection to use.
   * @param destinations A <code>Vector</code> of <code>Destination</code>s.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateDestinations(Connection conn, Vector destinations)
    throws SQLException, ProfileStoreException
  {
    Enumeration en = destinations.elements();
    Destination dest;

    while (en.hasMoreElements()) {
      dest = (Destination)en.nextElement();
      updateADestination(conn, dest);
    }

    return;
  }

  /**
   * Updates the data for a single <code>Destination</code>. The password is
   * kept in the password manager and only a handle is stored in the
   * database.
   * @param conn The database connection to use.
   * @param dest The <code>Destination</code> to update.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateADestination(Connection conn, Destination dest)
    throws SQLException, ProfileStoreException
  {
    PreparedStatement stmt = null;
    String destID, partnerID, protocol, handle= null, pwForNotify;
    IData notifyData;
    boolean primary;
    int rows;

    // DestinationID, PartnerID and protocol are required.
    destID = dest.getDestinationID();
    if (destID == null)
      throw new ProfileStoreException(SystemLog2.clientFormat(
        0, 2085, "Destination", "DestinationID"
      ));

    partnerID=dest.getPartnerID();
    if (partnerID == null)
      throw new ProfileStoreException(SystemLog2.clientFormat(
        0, 2085, "Destination", "PartnerID"
      ));

    protocol = dest.getProtocol();
    if (protocol == null)
      throw new ProfileStoreException(SystemLog2.clientFormat(
        0, 2085, "Destination", "Protocol"
      ));

    primary = dest.isPrimary();

    // A missing destination is reported with its primary/secondary role and the protocol in upper
    // case, and nothing is written.
    if (! ProfileChecker.destinationExists(conn, destID)) {
      throw new ProfileStoreException(SystemLog2.clientFormat(
        3,
        4282,
        primary ? "Primary" : "Secondary", protocol.toUpperCase()
      ));
    }

    try {
      stmt = SQLStatements.prepareStatement(conn, "pro.updt.destination"); 
      SQLWrappers.setChoppedString(stmt, 1, dest.getHost(),
        "Destination.Host");
      SQLWrappers.setChoppedString(stmt, 2, dest.getPort(),
        "Destination.Port");
      SQLWrappers.setChoppedString(stmt, 3, dest.getLocation(),
        "Destination.Location");
      SQLWrappers.setChoppedString(stmt, 4, dest.getUser(),
        "Destination.UserName");

      // set the password to be empty if it's null
      String pw = dest.getPassword();
      if (pw == null)
          pw = "";

      // the real password is passed on in the cluster notify data
      pwForNotify = pw;
      
      // pw was replaced with "" just above, so this test always passes. Every update writes a
      // password-manager entry under the destination's handle, even when no password was given.
      if (pw != null) {
        handle = PasswordHelper.createProfileDestinationHandle(destID);
        
        // store it to the password manager
        savePassword(handle, pw);

        // store the handle. 
        pw = "HANDLE";
      }
 
      SQLWrappers.setChoppedString(stmt, 5, pw,
        "Destination.Password");

      // store the well-known protocols lowercase
      if (protocol.equalsIgnoreCase("http") ||
          protocol.equalsIgnoreCase("https") ||
          protocol.equalsIgnoreCase("ftp") ||
          protocol.equalsIgnoreCase("ftps") ||
          protocol.equalsIgnoreCase("smtp")) {
        SQLWrappers.setCharString(stmt, 6, protocol.toLowerCase());
      } else {
        SQLWrappers.setCharString(stmt, 6, protocol);
      }
      stmt.setInt(7, primary ? 1 : 0);
      SQLWrappers.setBinaryStream(stmt, 8, dest.getCustomData());

      // where conditions
      SQLWrappers.setCharString(stmt, 9, destID);

      // execute & check for problems
      rows = stmt.executeUpdate();
      if (rows != 1) {
        throw new ProfileStoreException(SystemLog2.clientFormat(
          0,
          2040,
          "Destinaton", I18NUtil.formatNumber(rows)
        ));
      } 
     
      // For cluster synchronization to push the password changes
      notifyData = prepareNotifyDataAdd(handle, pwForNotify); 
      ClusterSyncUtil.notifyChange(15, notifyData);
    } finally {
      SQLStatements.releaseStatement(stmt);
    }

    // update the profiles
    removeFromProfiles(dest.getPartnerID());
    ProfileStore.notifyProfileChange(partnerID);

    return;
  }

  /**
   * save password helper method - wrapper  
   */
  private static boolean savePassword(String inHandle, String inPw)
    throws ProfileStoreException {

      boolean returnBool=false;
      try {
        returnBool = PasswordHelper.storePassword(inHandle, inPw);
      } catch (PasswordManagerException pme) {
        throw new ProfileStoreException(SystemLog2.clientFormat(
        2,
        1067,
        "profile destination",
        inHandle
      ));
    }
    return returnBool;
  }

  /**
   * prepare notify data for the password for profile for sync 
   */
  private static IData prepareNotifyDataAdd(String inHandle, String inPw)
    {
      IData returnData = IDataFactory.create();

      ClusterSyncUtil.addPwHandleData(returnData, inHandle, inPw, 0);
      
      return returnData;
    }

  /**
   * Updates the data for <code>ID</code> instances in the database.
   * @param ids A <code>Vector</code> of <code>ID</code>s.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateIDs(Vector ids) throws SQLException, ProfileStoreException
  {
    Connection conn = null;

    try {
      conn = Datastore.getConnection();
      updateIDs(conn, ids);
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      if (conn != null)
        Datastore.releaseConnection(conn);
    }
  }

  /**
   * Updates the data for <code>ID</code> instances in the database.
   * @param conn The database connection to use.
   * @param ids A <code>Vector</code> of <code>ID</code>s.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateIDs(Connection conn, Vector ids) throws SQLException,
    ProfileStoreException
  {
    boolean localTrans = false;

    // All IDs in the vector are written in one transaction when the caller is in autocommit mode.
    // A failure on any ID rolls back the IDs already updated.
    if (conn.getAutoCommit()) {
      conn.setAutoCommit(false);
      localTrans = true;
    }
	
    try {
      Enumeration en;
      ID id = null;

      for (en = ids.elements(); en.hasMoreElements();) {
        id = (ID)en.nextElement();
        updateAnID(conn, id);
      }
      if (localTrans)
        conn.commit();
    } catch (ProfileStoreException e) {
      if (localTrans)
        conn.rollback();

      throw e;
    } catch (SQLException e) {
      if (localTrans)
        conn.rollback();
      Datastore.handleSQLException(conn, e);
      throw e;
    } finally {
      if (localTrans)
        conn.setAutoCommit(true);
    }

    // The ID map is refreshed only after the whole batch committed. A caller-owned transaction may
    // still roll back later, which would leave the map ahead of the database.
    updateIDMap(ids, true);
  }

  /**
   * Updates the data for an <code>ID</code> instance in the database.
   * This is a workhorse method; it does most of the work for other more
   * general methods.
   * @param conn The database connection to use.
   * @param id The <code>ID</code> instance to update.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateAnID(Connection conn, ID id) throws SQLException,
    ProfileStoreException
  {
    PreparedStatement stmt = null;
    String idName, intID, extID, idID;
    int rows, idType;

    try {
      stmt = SQLStatements.prepareStatement(conn, "pro.updt.id");

	  /*
	   * Check for duplicate unique keys 
	   */

      extID = id.getExternalID();
      intID = id.getInternalID();
      idID = id.getIDKey();
      idType = id.getIDType();

	  // Duplicate detection runs before any binding. The first check looks for the same external
	  // ID and type under other partners. The second covers all partners including this one, keyed
	  // by idID, so an unchanged ID is not reported as its own duplicate.
	  if (ProfileChecker.idExistsOtherPartners(conn, intID, extID, idType)) {
		idName = Lookup.getIDTypeDescription(idType);
      	throw new ProfileStoreException(SystemLog2.clientFormat(
          3,
          4088,
          idName, extID
        ));
	  }
	  else {
          if (ProfileChecker.idExistsAllPartnersInclSelf(conn, idID, extID, idType)) {
            idName = Lookup.getIDTypeDescription(idType);
            throw new ProfileStoreException(SystemLog2.clientFormat(
              3,
              4088,
              idName, extID
            ));
          }
	  }

      SQLWrappers.setChoppedString(stmt, 1, extID,
        "PartnerID.ExternalID");
      stmt.setInt(2, idType);
      
      // where clause
      SQLWrappers.setCharString(stmt, 3, intID);
      stmt.setShort(4, id.getSeqNo());
      SQLWrappers.setCharString(stmt, 5, idID);

      rows = stmt.executeUpdate();
      if (rows != 1) {
        throw new ProfileStoreException(SystemLog2.clientFormat(
          0,
          2040,
          "PartnerID", I18NUtil.formatNumber(rows)
        ));
      }
    } finally {
      SQLStatements.releaseStatement(stmt);
    }

    // update the profiles
    removeFromProfiles(id.getInternalID());
    ProfileStore.notifyProfileChange(id.getInternalID());
  }

  /**
   * Updates just the oft-changing <tt>status</tt> field for a corporate
   * profile.
   * @param partnerID The <tt>partnerID</tt> of the target profile.
   * @param status The new value of the field.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateStatus(String partnerID, String status)
    throws SQLException, ProfileStoreException
  {
    Connection conn = null;

    try {
      conn = Datastore.getConnection();
      updateStatus(conn, partnerID, status);
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      if (conn != null)
        Datastore.releaseConnection(conn);
    }

    // update the profiles
    removeFromProfiles(partnerID);
    // The write lock is taken before reading the summary and released in finally, even if
    // setStatus throws. This lets the status change in place without reloading the whole summary.
    try {
      acquireWriteLockOnSummariesKey(partnerID);
      ProfileSummary summary = getFromSummaries(partnerID);
      if (summary != null) {
        summary.setStatus(status);
      }
    } finally{
      releaseWriteLockOnSummariesKey(partnerID);
    }
    ProfileStore.notifyProfileChange(partnerID);
  }

  /**
   * Updates just the oft-changing <tt>status</tt> field for a corporate
   * profile.
   * @param conn The database connection to use.
   * @param partnerID The <tt>partnerID</tt> of the target profile.
   * @param status The new value of the field.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateStatus(Connection conn, String partnerID, String status)
    throws SQLException, ProfileStoreException
  {
    PreparedStatement stmt = null;
    int rows;

    try {
      stmt = SQLStatements.prepareStatement(conn, "pro.updt.status");
      SQLWrappers.setChoppedString(stmt, 1, status, "Partner.Status");
      SQLWrappers.setCharString(stmt, 2, partnerID);
      rows = stmt.executeUpdate();
      if (rows != 1) {
        throw new ProfileStoreException(SystemLog2.clientFormat(
          0,
          2040,
          "status", I18NUtil.formatNumber(rows)
        ));
      }
    } finally {
      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * Updates just the oft-changing <tt>substatus</tt> field for a corporate
   * profile.
   * @param partnerID The <tt>partnerID</tt> of the target profile.
   * @param substatus The new value of the field.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateSubstatus(String partnerID, String substatus)
    throws SQLException, ProfileStoreException
  {
    Connection conn = null;

    try {
      conn = Datastore.getConnection();
      updateSubstatus(conn, partnerID, substatus);
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      if (conn != null)
        Datastore.releaseConnection(conn);
    }

    // update the profiles
    removeFromProfiles(partnerID);
    try {
      acquireWriteLockOnSummariesKey(partnerID);
      ProfileSummary summary = getFromSummaries(partnerID);
      if (summary != null) {
        summary.setSubstatus(substatus);
      }
    } finally {
      releaseWriteLockOnSummariesKey(partnerID);
    }
    ProfileStore.notifyProfileChange(partnerID);
  }

  /**
   * Updates just the oft-changing <tt>substatus</tt> field for a corporate
   * profile.
   * @param conn The database connection to use.
   * @param partnerID The <tt>partnerID</tt> of the target profile.
   * @param substatus The new value of the field.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateSubstatus(Connection conn, String partnerID, String
    substatus) throws SQLException, ProfileStoreException
  {
    PreparedStatement stmt = null;
    int rows;

    try {
      stmt = SQLStatements.prepareStatement(conn, "pro.updt.substatus");
      SQLWrappers.setChoppedString(stmt, 1, substatus, "Partner.Substatus");
      SQLWrappers.setCharString(stmt, 2, partnerID);
      rows = stmt.executeUpdate();
      if (rows != 1) {
        throw new ProfileStoreException(SystemLog2.clientFormat(
          0,
          2040,
          "status", I18NUtil.formatNumber(rows)
        ));
      }
    } finally {
      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * Updates just the oft-changing <tt>Remote_RemoteStatus</tt> field for a
   * corporate profile.
   * @param partnerID The <tt>partnerID</tt> of the target profile.
   * @param status The new value of the field.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateRemoteStatus(String partnerID, String status)
    throws SQLException, ProfileStoreException
  {
    Connection conn = null;

    try {
      conn = Datastore.getConnection();
      updateRemoteStatus(conn, partnerID, status);
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      if (conn != null)
        Datastore.releaseConnection(conn);
    }

    // update the profiles
    removeFromProfiles(partnerID);
    try {
      acquireWriteLockOnSummariesKey(partnerID);
      ProfileSummary summary = getFromSummaries(partnerID);
      if (summary != null) {
        summary.setRemoteStatus(status);
      }
    } finally {
      releaseWriteLockOnSummariesKey(partnerID);
    }
    ProfileStore.notifyProfileChange(partnerID);
  }

  /**
   * Updates just the oft-changing <tt>Remote_RemoteStatus</tt> field for a
   * corporate profile.
   * @param conn The database connection to use.
   * @param partnerID The <tt>partnerID</tt> of the target profile.
   * @param status The new value of the field.
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updateRemoteStatus(Connection conn, String partnerID, String
    status) throws SQLException, ProfileStoreException
  {
    PreparedStatement stmt = null;
    int rows;

    try {
      stmt = SQLStatements.prepareStatement(conn, "pro.updt.remotestatus");
      SQLWrappers.setChoppedString(stmt, 1, status, "Remote.RemoteStatus");

      // where clause
      SQLWrappers.setCharString(stmt, 2, partnerID);

      // The new status and partner ID are logged at level 9 before the update runs.
      SystemLog2.log(9, "updating remote status: status=" + 
        status + ",  partnerID=" + partnerID); 
      rows = stmt.executeUpdate();
      if (rows != 1) {
        throw new ProfileStoreException(SystemLog2.clientFormat(
          0,
          2042,
          "Remote Status", I18NUtil.formatNumber(rows),
          I18NUtil.concat("PartnerID", " ", partnerID)
        ));
      }
    } finally {
      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * Updates a PartnerBinary field value
   * @param partnerID The Primary Key
   * @param binaryType The Primary Key
   * @param bytes The new data
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updatePartnerBinary(String partnerID, int binaryType,
    byte[] bytes) throws SQLException, ProfileStoreException {
    Connection conn = null;

    try {
      conn = Datastore.getConnection();
      updatePartnerBinary(conn, partnerID, binaryType, bytes);
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      if (conn != null)
        Datastore.releaseConnection(conn);
    }

    // update the profiles
    removeFromProfiles(partnerID);
    ProfileStore.notifyProfileChange(partnerID);
  }

  /**
   * Updates a PartnerBinary field value; empty data deletes it.
   * @param conn The database connection to use
   * @param partnerID The Primary Key
   * @param binaryType The Primary Key
   * @param bytes The new data
   * @exception SQLException Thrown if a database-related error occurs.
   */
  public static void updatePartnerBinary(Connection conn, String partnerID,
    int binaryType, byte[] bytes) throws SQLException,
    ProfileStoreException {

    // Null or zero-length data deletes the binary row instead of writing an empty value. Because
    // of this, the update path below always expects an existing row.
    if (bytes == null || bytes.length == 0) {
      ProfileDeleteOps.deletePartnerBinary(conn, partnerID, binaryType);
      return;
    }

    PreparedStatement stmt = null;
    try {
      stmt = SQLStatements.prepareStatement(conn, "pro.updt.binary");
      SQLWrappers.setBinaryStream(stmt, 1, bytes);

      // where clause
      SQLWrappers.setCharString(stmt, 2, partnerID);
      // The binary type is bound as its decimal string, for example 3 becomes "3".
      stmt.setString(3, Integer.toString(binaryType));

      int rows = stmt.executeUpdate();
      if (rows != 1) {
        throw new ProfileStoreException(SystemLog2.clientFormat(
          0,
          2042,
          "PartnerBinary", I18NUtil.formatNumber(rows),
          I18NUtil.concat("PartnerID", " ", partnerID)
        ));
      }
    } finally {
      SQLStatements.releaseStatement(stmt);
    }
  }
 /**
   * Updates a corporation partner routing field
   * @param partnerID The Partner ID
   * @param routingOff The new status of the RoutingOff field
   * @exception DatastoreException Thrown if an error occurs.
   */
  public static void updatePartnerRouting(String partnerID, String routingOff) throws SQLException,
    ProfileStoreException, DatastoreException { 
    
    PreparedStatement stmt  = null;
    PreparedStatement stmt1 = null;
    PreparedStatement stmt2 = null;    
    Connection conn = null;    
    try {
      conn = Datastore.getConnection();              
      stmt = SQLStatements.prepareStatement(conn, "pro.routing.update");
      // The delivery job updates below run on the same pooled connection and carry no explicit
      // commit. They depend on whatever autocommit state Datastore hands out.
      if (routingOff.trim().equalsIgnoreCase("true"))
          SQLWrappers.setBoolean(stmt, 1, true);           
      else SQLWrappers.setBoolean(stmt, 1, false);
      
      // where clause
      SQLWrappers.setString(stmt, 2, partnerID);
      int rows = stmt.executeUpdate();
      
      if (rows != 1) {
        throw new ProfileStoreException(SystemLog2.clientFormat(
          0,
          2042,
          "Routing Status", I18NUtil.formatNumber(rows),
          I18NUtil.concat("PartnerID", " ", partnerID)
        ));
      }
      // The earlier trim/equalsIgnoreCase test is repeated here, so the flag written to the
      // partner row and the job transition always agree. Only the exact text "true" (any case,
      // spaces trimmed) turns routing off; any other value turns it on. A null routingOff throws
      // NullPointerException before anything is written.
      if (routingOff.trim().equalsIgnoreCase("true")) {
          stmt1 = SQLStatements.prepareStatement(conn, "deliver.job.update.held");
          stmt1.setString(1, partnerID);
          stmt1.executeUpdate();
      }    
      else {
          stmt1 = SQLStatements.prepareStatement(conn, "deliver.job.update.pending");
          stmt1.setString(1, partnerID);
          stmt1.executeUpdate();
          stmt2 = SQLStatements.prepareStatement(conn, "deliver.job.update.queuing");
          stmt2.setString(1, partnerID);
          stmt2.executeUpdate();
          
          // tell each server with pending jobs for this partner
          DeliveryStore.refreshJobCache();
          List allPendingServerIds = DeliveryStore.getAllPendingServerIds(partnerID);
          for (int i = 0; i < allPendingServerIds.size(); i++) {
              IData idata = IDataFactory.create(new String[][]{
                      { "toServer", (String) allPendingServerIds.get(i) }
                  });
              ClusterSyncUtil.notifyChange(9, idata);
          }
      }      
    } finally {
      SQLStatements.releaseStatement(stmt);
      SQLStatements.releaseStatement(stmt1);
      SQLStatements.releaseStatement(stmt2);
      Datastore.releaseConnection(conn);
    }
    // update the profiles
    removeFromProfiles(partnerID);
    try {
      acquireWriteLockOnSummariesKey(partnerID);
      ProfileSummary summary = getFromSummaries(partnerID);
      if (summary != null) {
        // Boolean.valueOf does not trim, so " true " sets the database flag to true but the cached
        // summary to false. The cache only matches the database for untrimmed input.
        summary.setRoutingOffStatus(Boolean.valueOf(routingOff));
      }
    } finally {
      releaseWriteLockOnSummariesKey(partnerID);
    }    
    ProfileStore.notifyProfileChange(partnerID);
  }
}
