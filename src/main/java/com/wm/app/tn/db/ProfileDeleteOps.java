package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileDeleteOps extends ProfileCacheOps {
	public static void deleteContact(String contactID, String partnerID)
		throws SQLException, ProfileStoreException {
			Connection conn = null;
	
			try {
				conn = Datastore.getConnection();
				deleteContact(conn, contactID, partnerID);
			} catch (SQLException sqlex) {
				conn = Datastore.handleSQLException(conn, sqlex);
				throw(sqlex);
			} finally {
				Datastore.releaseConnection(conn);
			}
	
			// Remove partner profile being updated from profiles
			// (readthrough) cache
			removeFromProfiles(partnerID);
			// notify partner profile change
			ProfileStore.notifyProfileChange(partnerID);
		}
	
	public static void deleteContact(Connection conn, String contactID,
			String partnerID) throws SQLException, ProfileStoreException {
		PreparedStatement stmt = null;
		try {
			// Addresses are removed first so that no address rows are left referring to a deleted
			// contact. A failure here stops before the contact row is touched.
			deleteAddresses(conn, contactID);
			stmt = SQLStatements.prepareStatement(conn, "pro.del.contact");
			SQLWrappers.setString(stmt, 1, contactID);
			int rows = stmt.executeUpdate();
			// Exactly one row must be removed. Zero means the contact id was not found; more than
			// one is also reported with 4177 and the row count.
			if (rows != 1) {
				throw new ProfileStoreException(SystemLog2.clientFormat(3, 4177,
						Integer.valueOf(rows), contactID));
			}
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	private static void deleteAddresses(Connection conn, String contactID)
		throws SQLException, ProfileStoreException {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList addrIDs = new ArrayList();
			// The ids are collected and the result set is closed before any deletes run. That way
			// the cursor is not held open while further statements run on the same connection.
			try {
				stmt = SQLStatements.prepareStatement(conn,
				"pro.select.contactaddr");
				SQLWrappers.setString(stmt, 1, contactID);
				rs = stmt.executeQuery();
				while (rs.next()) {
					addrIDs.add(rs.getString(1));
				}
			} finally {
				SQLWrappers.close(rs);
				SQLStatements.releaseStatement(stmt);
			}
			Iterator e = addrIDs.iterator();
			while (e.hasNext()) {
				// A null partner id is passed because the per-address cache eviction and
				// notification only happen in the connection-less overload. The contact delete
				// caller handles those.
				deleteAddress(conn, (String) e.next(), null);
			}
		}
	
	public static void deleteAddress(String addressID, String partnerID)
		throws SQLException, ProfileStoreException {
			Connection conn = null;
	
			try {
				conn = Datastore.getConnection();
				deleteAddress(conn, addressID, partnerID);
			} catch (SQLException sqlex) {
				conn = Datastore.handleSQLException(conn, sqlex);
				throw(sqlex);
			} finally {
				Datastore.releaseConnection(conn);
			}
	
			// Remove partner profile being updated from profiles
			// (readthrough) cache
			removeFromProfiles(partnerID);
	
			// notify partner profile change
			ProfileStore.notifyProfileChange(partnerID);
		}
	
	public static void deleteAddress(Connection conn, String addressID,
			String partnerID) throws SQLException, ProfileStoreException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "pro.del.address");
			SQLWrappers.setString(stmt, 1, addressID);
			int rows = stmt.executeUpdate();
			// Requires exactly one deleted row; otherwise error 4178 is raised with the actual
			// count.
			if (rows != 1) {
				throw new ProfileStoreException(SystemLog2.clientFormat(3, 4178,
						Integer.valueOf(rows), addressID));
			}
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	public static void deleteDestination(String destID) throws SQLException,
			ProfileStoreException {
				Connection conn = null;
		
				String profileId = null;
				try {
					conn = Datastore.getConnection();
					// get the profile id before the destination row is deleted
					profileId = ProfileIDOps.getInternalIDByDestinationID(destID);
					deleteDestination(conn, destID);
				} catch (SQLException sqlex) {
					conn = Datastore.handleSQLException(conn, sqlex);
					throw(sqlex);
				} finally {
					Datastore.releaseConnection(conn);
				}
		
				// Remove partner profile being updated from profiles
				// (readthrough) cache, the profile id is derived
				// from destination id
		
				removeFromProfiles(profileId);
				// notify partner profile change
				ProfileStore.notifyProfileChange(profileId);
			}
	
	public static void deleteDestination(Connection conn, String destID)
			throws SQLException, ProfileStoreException {
		// The existence check is done separately, so a missing destination gets error 4085 rather
		// than the row-count error 4179.
		if (!ProfileChecker.destinationExists(conn, destID)) {
			throw new ProfileStoreException(SystemLog2.clientFormat(3, 4085,
					destID));
		}
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements
					.prepareStatement(conn, "pro.del.destination");
			SQLWrappers.setString(stmt, 1, destID);
			int rows = stmt.executeUpdate();
			// The password is removed before the row count is checked. So a stored password for
			// this handle is dropped even when the update then fails with 4179.
			String handle = PasswordHelper.createProfileDestinationHandle(destID);
			// delete any passwords associated with this destID if it
			// is present.
			deletePassword(handle);
			if (rows != 1) {
				throw new ProfileStoreException(SystemLog2.clientFormat(3, 4179,
						Integer.valueOf(rows), destID));
			}
			// cluster sync - single delete
			IData notifyData = prepareNotifyDataDelete(destID);
			// Cluster peers are told about the removed handle only after exactly one row was
			// deleted. The notification is sent while the statement is still open, inside the try
			// block.
			ClusterSyncUtil.notifyChange(15,
					notifyData);
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	/**
	 * This utility method will delete passwords (if they exist) for a given
	 * password handle.
	 */
	private static boolean deletePassword(String inHandle)
			throws ProfileStoreException {
		boolean returnBool = false;
			try {
				// Wraps PasswordManagerException in a ProfileStoreException. A failed password
				// removal therefore aborts the surrounding delete.
				returnBool = PasswordHelper.removePassword(inHandle);
				return returnBool;
			} catch (PasswordManagerException pme) {
				throw new ProfileStoreException(SystemLog2.clientFormat(2,
						1071, "profile destination", inHandle));
			}
	}
	
	/**
	 * This utility method will construct a the required IData that needs to be
	 * passed to the cluster synchronizer, since the single delete operation
	 * does not include as any list.
	 */
	private static IData prepareNotifyDataDelete(String inDestId) {
		IData returnData = IDataFactory.create();
		String handle = PasswordHelper
				.createProfileDestinationHandle(inDestId);
		// Code 1 marks a single-handle payload; compare prepareNotifyDataDeleteAll, which passes a
		// handle array with code 2.
		ClusterSyncUtil.addPwHandleData(returnData, handle, 1);
		return returnData;
	}
	
	public static void deleteID(String partnerIDID) throws SQLException,
			ProfileStoreException {
				Connection conn = null;
		
				String profileId = null;
				try {
					conn = Datastore.getConnection();
					// get the partner id before the row is deleted
					profileId = ProfileIDOps.getInternalIDByPartnerIDID(partnerIDID);
					deleteID(conn, partnerIDID);
				} catch (SQLException sqlex) {
					conn = Datastore.handleSQLException(conn, sqlex);
					throw(sqlex);
				} finally {
					Datastore.releaseConnection(conn);
				}
		
				// Remove partner profile being updated from profiles
				// (readthrough) cache, the profile id is derived
				// from the partner id id
		
				removeFromProfiles(profileId);
				// notify partner profile change
				ProfileStore.notifyProfileChange(profileId);
			}
	
	public static void deleteID(Connection conn, String partnerIDID)
			throws SQLException, ProfileStoreException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "pro.del.id");
			SQLWrappers.setString(stmt, 1, partnerIDID);
			int rows = stmt.executeUpdate();
			// Unlike the contact, address and destination deletes, any nonzero count is accepted
			// here. Only zero rows is treated as an error.
			if (rows == 0) {
				throw new ProfileStoreException(SystemLog2.clientFormat(3, 4108,
						partnerIDID));
			}
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	public static void deletePartnerBinary(String partnerID, int binaryType)
		throws SQLException, ProfileStoreException {
			Connection conn = null;
	
			try {
				conn = Datastore.getConnection();
				deletePartnerBinary(conn, partnerID, binaryType);
			} catch (SQLException sqlex) {
				conn = Datastore.handleSQLException(conn, sqlex);
				throw(sqlex);
			} finally {
				if (conn != null) {
					Datastore.releaseConnection(conn);
				}
			}
	
			// Remove partner profile being updated from profiles
			// (readthrough) cache
			removeFromProfiles(partnerID);
	
			// notify partner profile change
			ProfileStore.notifyProfileChange(partnerID);
		}
	
	public static void deletePartnerBinary(Connection conn, String partnerID,
			int binaryType) throws SQLException, ProfileStoreException {
		PreparedStatement stmt = null;
		// no error is raised when no binary was deleted
		try {
			stmt = SQLStatements.prepareStatement(conn, "pro.del.binary");
			SQLWrappers.setString(stmt, 1, partnerID);
			// The binary type is bound as its decimal string, for example 3 becomes "3".
			stmt.setString(2, Integer.toString(binaryType));
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	/*
	 * Sets the deleted flag on the partner profile without removing its rows,
	 * then marks the cached summary as inactive and deleted.
	 */
	public static int safeDeleteProfile(String partnerID, boolean delete)
			throws SQLException {
		Connection conn = null;
		Integer status = null;
		try {
			conn = Datastore.getConnection();
			status = safeDeleteProfile(conn, partnerID, delete);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw(sqlex);
		} finally {
			Datastore.releaseConnection(conn);
		}
		// Remove deleted partner profile from profiles (readthrough) cache
		removeFromProfiles(partnerID);
		// The summary is updated under the per-key write lock, and the lock is released in finally
		// even if the lookup throws. A missing summary is simply skipped.
		try {
			acquireWriteLockOnSummariesKey(partnerID);
			ProfileSummary summary = getFromSummaries(partnerID);
			if (summary != null) {
				summary.setStatus("Inactive");
				summary.setDeleted(true);
			}
		} finally {
			releaseWriteLockOnSummariesKey(partnerID);
		}
		// notify partner profile change
		ProfileStore.notifyProfileChange(partnerID);
		// Returns the update count from pro.updt.deleted. A value of 0 means no profile row
		// matched partnerID; that is not raised as an error.
		return status;
	}
	
	/**
	 * 
	 * This method executes the query against backend to update the delete flag
	 * on the patner profile.
	 */
	public static int safeDeleteProfile(Connection conn, String partnerID,
			boolean delete) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "pro.updt.deleted");
			SQLWrappers.setBoolean(stmt, 1, delete);
			SQLWrappers.setString(stmt, 2, partnerID);
			int status = stmt.executeUpdate();
			return status;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	/*
	 * Removes the profile's child data and flags the profile as deleted.
	 */
	public static void deleteProfile(String partnerID) throws SQLException,
			ProfileStoreException {
				Connection conn = null;
		
				try {
					conn = Datastore.getConnection();
					deleteProfile(conn, partnerID);
				} catch (SQLException sqlex) {
					// No handleSQLException call is made here, unlike the other wrappers. The
					// inner deleteProfile already handles the exception before rethrowing it.
					throw(sqlex);
				} finally {
					if (conn != null) {
						Datastore.releaseConnection(conn);
					}
				}
		
				// Remove deleted partner profile from profiles (readthrough) cache
				removeFromProfiles(partnerID);
				// put summary in summaries cache
				putOnSummaries(partnerID,
						ProfileSummaryOps.getProfileSummary(partnerID));
				// notify partner profile change
				ProfileStore.notifyProfileChange(partnerID);
			}
	
	public static void deleteProfile(Connection conn, String partnerID)
			throws SQLException, ProfileStoreException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn,
					"pro.del.partner.addrs");
			SQLWrappers.setString(stmt, 1, partnerID);
			// The partner id is bound twice, so the statement expects it in two parameter
			// positions.
			SQLWrappers.setString(stmt, 2, partnerID);
			stmt.executeUpdate();
			// Each statement is released before the variable is reused. The finally block releases
			// only the last statement that was prepared.
			SQLStatements.releaseStatement(stmt);
	
			stmt = SQLStatements.prepareStatement(conn,
					"pro.del.partner.contacts");
			SQLWrappers.setString(stmt, 1, partnerID);
			stmt.executeUpdate();
			SQLStatements.releaseStatement(stmt);
	
			//Delete passwords associated with destinations
			cleanUpPartnerDestinations(conn, partnerID);
			
			stmt = SQLStatements.prepareStatement(conn,
					"pro.del.partner.destinations");
			SQLWrappers.setString(stmt, 1, partnerID);
			stmt.executeUpdate();
			SQLStatements.releaseStatement(stmt);
	
			stmt = SQLStatements.prepareStatement(conn, "pro.del.partner.ids");
			SQLWrappers.setString(stmt, 1, partnerID);
			stmt.executeUpdate();
			SQLStatements.releaseStatement(stmt);
	
			stmt = SQLStatements.prepareStatement(conn,
					"pro.del.partner.binaries");
			SQLWrappers.setString(stmt, 1, partnerID);
			stmt.executeUpdate();
			SQLStatements.releaseStatement(stmt);
	
			stmt = SQLStatements.prepareStatement(conn,
					"pro.del.partner.extflds");
			SQLWrappers.setString(stmt, 1, partnerID);
			stmt.executeUpdate();
			SQLStatements.releaseStatement(stmt);
	
			stmt = SQLStatements.prepareStatement(conn, "pro.del.remote");
			SQLWrappers.setString(stmt, 1, partnerID);
			stmt.executeUpdate();
			SQLStatements.releaseStatement(stmt);
			// remove the partner from its profile groups
			stmt = SQLStatements.prepareStatement(conn,"delete.ptnrprofgrp.pid");
			// This is bound as a CHAR-typed string, unlike the other partner id bindings.
			SQLWrappers.setCharString(stmt, 1, partnerID);
			stmt.executeUpdate();
			
			//delete the partner and its ids from the association
			DLSOperations.deletePartnerAssociationWithDLS(partnerID);
			
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw(sqlex);
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	
		// Runs after the finally block has already released the statement. Any SQLException thrown
		// above escapes before this line, so the deleted flag is set only when every child delete
		// succeeded. The profile row itself is only flagged, never removed here.
		safeDeleteProfile(conn, partnerID, true);
	}
	
	/**
	 * This utility method will cleanup partner destinations for a partner during
	 * delete partner operation on profilestore
	 * 
	 * @param conn
	 *            - Connection passed by delete partner operation on profilestore
	 *            layer
	 * @param partnerID
	 *            - partner id passed by delete partner operation on profilestore
	 *            layer
	 * @throws ProfileStoreException
	 *             , SQLException 
	 */
	private static void cleanUpPartnerDestinations(Connection conn,
			String partnerID) throws SQLException, ProfileStoreException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList handles = null;
		try {
			pstmt = SQLStatements.prepareStatement(conn,
					"pro.select.pwhandle.destinations");
			pstmt.setString(1, partnerID);
			rs = pstmt.executeQuery();
			// Each handle's password is removed while the cursor is being read. A
			// PasswordManagerException on any handle aborts the whole profile delete.
			handles = new ArrayList();
			while (rs.next()) {
				String nextDestId = rs.getString(1);
				String nextHandle = PasswordHelper
						.createProfileDestinationHandle(nextDestId);
				deletePassword(nextHandle);
				handles.add(nextHandle);
			}
			// cluster sync - multiple deletes
			IData notifyData = prepareNotifyDataDeleteAll(handles);
			ClusterSyncUtil.notifyChange(15,
					notifyData);
		} finally {
			SQLWrappers.close(rs);
			SQLStatements.releaseStatement(pstmt);
		}
	}
	
	/**
	 * This utility method will construct a the required IData that needs to be
	 * passed to the cluster synchronizer, since the multiple delete operation
	 * includes a list of handles.
	 */
	private static IData prepareNotifyDataDeleteAll(List inHandleList) {
		IData returnData = IDataFactory.create();
		// With a null list the returned IData carries no handle data.
		if (inHandleList != null) {
			int handleCount = inHandleList.size();
			String[] handles = (String[]) inHandleList
					.toArray(new String[handleCount]);
			ClusterSyncUtil.addPwHandleData(returnData, handles,
					2);
		}
		return returnData;
	}
}
