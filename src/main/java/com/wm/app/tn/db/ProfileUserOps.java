package com.wm.app.tn.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * Static helpers for the links between partner profiles and user names.
 */
public class   ProfileUserOps  {

	public static void insertUser(String partnerID, String username, boolean newUser) throws java.sql.SQLException {
		Connection conn = Datastore.getConnection();
		PreparedStatement stmtcheck = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtuserPrtCheck = null;
		// A new user is always recorded as created here (1); for an existing user the flag is 1
		// only if some existing link already has it set.
		int TNcreated = 1;
		try {
			if(!newUser) {
				stmtcheck = SQLStatements.prepareStatement(conn,"pro.check.userTNCreated");
				SQLWrappers.setCharString(stmtcheck,1,username);
				// This result set is not closed explicitly; releasing its statement is relied on
				// instead.
				ResultSet check = stmtcheck.executeQuery();
				if(check.next()) {
					TNcreated = (check.getInt(1)>0)?1:0;
				}
				// The statement is released here and again in finally, because stmtcheck is not
				// reset to null.
				SQLStatements.releaseStatement(stmtcheck);
			}
			stmtuserPrtCheck = SQLStatements.prepareStatement(conn,"pro.check.userPartner");
			SQLWrappers.setCharString(stmtuserPrtCheck,1,partnerID);
			SQLWrappers.setCharString(stmtuserPrtCheck,2,username);
			ResultSet userPartnercheck = stmtuserPrtCheck.executeQuery();
			boolean userPartnerExists = false;
			// Any row means the link exists, so calling again for the same partner and user adds
			// no duplicate.
			if(userPartnercheck.next()) {
				userPartnerExists = true;
			}
			if(!userPartnerExists) {
				// If the user is already associated with the partner, then association need not be created again
				stmt = SQLStatements.prepareStatement(conn,"pro.insert.user");
				SQLWrappers.setCharString(stmt,1,partnerID);
				SQLWrappers.setCharString(stmt,2,username);
				stmt.setInt(3,TNcreated);
				// The link is stamped with the current time of this server.
				SQLWrappers.setTimestamp(stmt,4,new Timestamp(System.currentTimeMillis()));
				stmt.execute();
			}
		}catch(java.sql.SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			/* do not shield callers from these types of errors */
			throw sqlex;
		}finally {

			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}
			if (stmtcheck != null) {
				SQLStatements.releaseStatement(stmtcheck);
			}
			if (stmtuserPrtCheck != null) {
				SQLStatements.releaseStatement(stmtuserPrtCheck);
			}
			if (conn != null)
				Datastore.releaseConnection(conn);

		}
	}
	/*
	 * Returns a String array of users that will be orphans if the partner corresponding to the partnerID is deleted
	 * 
	 */
	public static String[] getOrphanUsersForPartner(String partnerID) throws java.sql.SQLException {
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;

		try {
			// The same partner ID is bound to all three placeholders, so the SQL under this key
			// must expect it three times.
			stmt = SQLStatements.prepareStatement(conn,"pro.check.user.TNCreated.solomapping");
			SQLWrappers.setCharString(stmt,1,partnerID);
			SQLWrappers.setCharString(stmt,2,partnerID);
			SQLWrappers.setCharString(stmt,3,partnerID);
			ResultSet rs = stmt.executeQuery();
			Vector<String> orphanUsers = new Vector<String>();
			while(rs.next()) {
				orphanUsers.addElement(rs.getString(1));
			}
			// An empty result gives null, not an empty array, so callers must check for null.
			if(orphanUsers.size() > 0) {
				String[] array = new String[orphanUsers.size()];
				orphanUsers.toArray(array);
				return array;
			}else {
				return null;
			}
		}catch(java.sql.SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			/* do not shield callers from these types of errors */
			throw sqlex;
		}finally {

			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (conn != null)
				Datastore.releaseConnection(conn);

		}
	}
	/*
	 * Deletes users for the partner identified by partnerID
	 */
	public static void deleteUsersForPartner(String partnerID) throws java.sql.SQLException {
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		
		try {
			stmt = SQLStatements.prepareStatement(conn,"pro.del.usersForPartner");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			stmt.execute();
			// Released here and again in finally, since stmt is not cleared after this call.
			SQLStatements.releaseStatement(stmt);
		}catch(java.sql.SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			/* do not shield callers from these types of errors */
			throw sqlex;
		}finally {

			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}			

			if(conn != null) {
				Datastore.releaseConnection(conn);
			}	
		}
	}
	
	/*
	 * Deletes the association of the given user with the partner identified by the partnerID
	 */
	public static void deleteUserForPartner(String partnerID, String username) throws java.sql.SQLException {
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		
		try {
			stmt = SQLStatements.prepareStatement(conn,"pro.del.userForPartner");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			SQLWrappers.setCharString(stmt, 2, username);
			stmt.execute();

		}catch(java.sql.SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			/* do not shield callers from these types of errors */
			throw sqlex;
		}finally {

			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}			

			if(conn != null) {
				Datastore.releaseConnection(conn);
			}	
		}
	}
	
	/**
	 * Returns a String[] of user names associated with the trading networks partner as specified by the partnerID
	 */
public static String[] getUsersForPartner(Connection conn, String partnerID) throws java.sql.SQLException {
	
	PreparedStatement stmt = null;
	ResultSet rs = null;
	
	try {
		stmt = SQLStatements.prepareStatement(conn, "pro.select.UsersByIntID");
		SQLWrappers.setCharString(stmt, 1, partnerID);
		rs = stmt.executeQuery();
		Vector<String> users = new Vector<String>();
		while(rs.next()) {
			users.addElement(rs.getString(1));
		}
		if(users.size() > 0) {
			String[] array = new String[users.size()];
			users.toArray(array);
			return array;
		}else {
			return null;
		}
	}catch(java.sql.SQLException sqlex) {
		conn = Datastore.handleSQLException(conn, sqlex);
		/* do not shield callers from these types of errors */
		throw sqlex;
	}finally {

		// close is called even when rs is null, such as when prepareStatement failed.
		SQLWrappers.close(rs);
		if (stmt != null) {
			SQLStatements.releaseStatement(stmt);
		}

	}
}
	/**
	 * Returns a String[] of user names associated with the trading networks partner as specified by the partnerID
	 */
	public static String[] getUsersForPartner(String partnerID) throws java.sql.SQLException {

		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = SQLStatements.prepareStatement(conn,"pro.select.UsersByIntID");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			rs = stmt.executeQuery();

			Vector<String> users = new Vector<String>();
			while(rs.next()) {
				users.addElement(rs.getString(1));
			}
			if(users.size() > 0) {
				String[] array = new String[users.size()];
				users.toArray(array);
				return array;
			}else {
				return null;
			}
		}
		catch (java.sql.SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			/* do not shield callers from these types of errors */
			throw sqlex;
		}
		finally {

			SQLWrappers.close(rs);
			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}

			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}
	
	/**
	 * Returns a String[] of partner internal IDs associated with the trading networks partner user specified by the username
	 */
	public static String[] getPartnersForUser(String username) throws java.sql.SQLException {
		// Passing null as senderID selects the query that is not limited to one sender.
		return getPartnersForUser(username,null);
	}
	
	/**
	 * Returns a String[] of partner internal IDs associated with the trading networks partner user specified by the username
	 */
	public static String[] getPartnersForUser(String username,String senderID) throws java.sql.SQLException {

		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;

		try {
			// With a senderID only partner IDs linked to both the user and that sender are
			// returned.
			if (senderID != null) {
				// need partner IDs for a specific senderID
				stmt = SQLStatements.prepareStatement(conn,"pro.select.intIDsByUserAndPartner");
				SQLWrappers.setCharString(stmt, 1, username);
				SQLWrappers.setCharString(stmt, 2, senderID);
			} else {
				stmt = SQLStatements.prepareStatement(conn,"pro.select.intIDsByUser");
				SQLWrappers.setCharString(stmt, 1, username);
			}	
			ResultSet rs = stmt.executeQuery();
			Vector<String> partners = new Vector<String>();
			while(rs.next()) {
				partners.addElement(rs.getString(1));
			}
			// No matching partner gives null rather than an empty array.
			if(partners.size() > 0) {
				String[] array = new String[partners.size()];
				partners.toArray(array);
				return array;
			}else {
				return null;
			}
		}
		catch (java.sql.SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			/* do not shield callers from these types of errors */
			throw sqlex;
		}
		finally {

			if(stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}

			if(conn != null) {
				Datastore.releaseConnection(conn);
			}
		}
	}
	
	/**
	 * Returns a String[] of partner internal IDs associated with the trading networks partner user specified by the username
	 */
	public static String[] getPartnersForUserIgnoreCase(String username) throws java.sql.SQLException {
		// Case-insensitive counterpart of getPartnersForUser; the SQL under these keys does the
		// case folding.
		return getPartnersForUserIgnoreCase(username, null);
	}
	
	/**
	 * Returns a String[] of partner internal IDs associated with the trading networks partner user specified by the username
	 */
	public static String[] getPartnersForUserIgnoreCase(String username, String senderID) throws java.sql.SQLException {

		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;

		try {
			if (senderID != null) {
				stmt = SQLStatements.prepareStatement(conn, "pro.select.intIDsByUserIgnoreCaseAndPartner");
				SQLWrappers.setCharString(stmt, 1, username);	
				SQLWrappers.setCharString(stmt, 2, senderID);					
			} else {
				stmt = SQLStatements.prepareStatement(conn, "pro.select.intIDsByUserIgnoreCase");
				SQLWrappers.setCharString(stmt, 1, username);
			}

			ResultSet rs = stmt.executeQuery();
			Vector<String> partners = new Vector<String>();

			while(rs.next()) {
				partners.addElement(rs.getString(1));
			}
			if(partners.size() > 0) {
				String[] array = new String[partners.size()];
				partners.toArray(array);
				return array;
			}else {
				return null;
			}
		}
		catch (java.sql.SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			/* do not shield callers from these types of errors */
			throw sqlex;
		}
		finally {

			if(stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}
			if (conn != null) {
				Datastore.releaseConnection(conn);
			}	
		}
	}
}
