package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.repo.RepositoryException;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAException;
import com.wm.app.tn.tpa.TPALock;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.ThreadQueue;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Database operations on trading partner agreements (TPAs). A TPA is identified either by its TPA
 * ID or by the sender/receiver/agreement ID triple. Reads and writes of one TPA are serialized
 * through a DBLock keyed by the TPA ID. Every successful read or write releases its statement and
 * connection in a finally block.
 */
public class TPAOps {
	public static final String TPAID = "TpaID";
	public static final String SENDERID = "SenderID";
	public static final String RECEIVERID = "ReceiverID";
	public static final String AGREEMENTID = "AgreementID";
	public static final String CREATED = "TimeCreated";
	public static final String LASTMODIFIED = "LastModified";
	public static final String CONTROLNUMBER = "ControlNumber";
	public static final String STATUS = "Status";
	public static final String EXPORTSERVICE = "ExportService";
	public static final String INITSERVICE = "InitService";
	public static final String VALIDATIONSERVICE = "ValidationSvc";
	public static final String DATASCHEMA = "DataSchema";
	public static final String DATASTATUS = "DataStatus";
	public static final String TPADATA = "TpaData";
	public static final String VERSION = "Version";
	public static final String DESCRIPTION = "Description";
	
	// database lock expired time
	private static final long DBLOCK_EXPIRED = 300000;
	/**
	 * The lock name, with the TPA ID as key, is shared by every method here, so all of them
	 * serialize against one another for the same TPA. The expiry is 300000 ms, which is 5 minutes.
	 */
	private static final String DBLOCK_NAME = "TPA Lock";

	/**
	 * Add the TPA to database.
	 * @param		tpa  the TPA
	 * @exception	TPAException  if any error on TPA
	 * @exception	SQLException  if database error
	 */
	public static void addTPA(TPA tpa)
		throws SQLException, TPAException {
		String tpaID = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			conn = Datastore.getConnection();
			
			// check if TPA exists
			tpaID = tpaExists(conn, tpa.getSenderID(), tpa.getReceiverID(), tpa.getAgreementID());
			if (tpaID != null)  // the tpa exists
				throw new TPAException(SystemLog2.clientFormat(3, 6004),
					"TPA",
					SystemLog2.clientFormat(3, 6032));
				
			// add TPA
			stmt = SQLStatements.prepareStatement(conn, "tpa.insert");
			stmt.clearParameters();
			tpaID = tpa.getTPAID();
			// A caller-supplied ID is kept. Otherwise a new one is drawn from the counter.
			if (tpaID == null)
				tpaID = Counter.next();
			// Parameter positions 1-16 follow the same column order that the retrieve methods read
			// back, so both sides must change together.
			SQLWrappers.setCharString(stmt, 1, tpaID); // handle unique string
			SQLWrappers.setCharString(stmt, 2, tpa.getSenderID()); // character string
			SQLWrappers.setCharString(stmt, 3, tpa.getReceiverID()); // character string
			SQLWrappers.setString(stmt, 4, tpa.getAgreementID());
			// Timestamp.valueOf requires the "yyyy-mm-dd hh:mm:ss[.f...]" form, for example
			// "2000-01-31 13:05:00.0". A null or differently formatted created/modified string
			// throws here.
			SQLWrappers.setTimestamp(stmt, 5, Timestamp.valueOf(tpa.getCreated()));
			SQLWrappers.setTimestamp(stmt, 6, Timestamp.valueOf(tpa.getLastModified()));
			stmt.setInt(7, tpa.getControlNumberInt());
			SQLWrappers.setString(stmt, 8, tpa.getStatus());
			SQLWrappers.setString(stmt, 9, tpa.getExportService());
			SQLWrappers.setString(stmt, 10, tpa.getInitService());
			SQLWrappers.setString(stmt, 11, tpa.getDataSchema());
			SQLWrappers.setString(stmt, 12, tpa.getDataStatus());
			// The TPA data is stored as IDataBinCoder bytes. bytesToIData is its inverse when
			// reading.
			stmt.setBytes(13, IDataToBytes(tpa.getTPAData()));
			SQLWrappers.setString(stmt, 14, tpa.getVersion());
			SQLWrappers.setString(stmt, 15, tpa.getDescription());
			SQLWrappers.setString(stmt, 16, tpa.getValidationService());
				
			int rowCount = stmt.executeUpdate();
			if (rowCount != 1) // error
				throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA",
					SystemLog2.clientFormat(3, 6032));
			// Other cluster nodes are told about the change only after the insert has succeeded.
			ClusterSyncUtil.notifyChange(6, null);
			hippaTPAPlugin(tpa);
		} catch (SQLException sqlex) {
			// The connection handed back by handleSQLException is the one released in finally, not
			// necessarily the original.
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}
	
	/**
	 * Retrieve the TPA by tpa ID.
	 * @param	tpaID  the TPA ID
	 * @return	the TPA
	 * @exception	TPAException  if any TPA error
	 * @exception	SQLException  if database error
	 */
	public static TPA getTPAByID(String tpaID)
		throws TPAException, SQLException {
		// The result is {tpaID, "true"|"false"}, or null when there is no row. Agreed TPAs whose
		// data is immutable are read without taking the lock.
		String[] exists = isLockRequiredByID(null, tpaID);
		
		if (exists == null || exists[0] == null)
			return null;
		
		String lock = exists[1];
		DBLock dblock = null;
		
		try {
			if ("true".equals(lock)) {
				dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
				dblock.aquire();
			}
			
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			TPA tpa = null;
			ProfileSummary sum = null;
			
			try {
				conn = Datastore.getConnection();
				stmt = SQLStatements.prepareStatement(conn, "tpa.retrieveByID");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, tpaID); // handle unique string
				
				rs = stmt.executeQuery();
				// If the row was deleted between the lock check and this query, the method returns
				// null rather than throwing.
				if (!rs.next()) // record does not exists
					return null;
	
				tpa = new TPA();
				tpa.setTPAID(tpaID);
		
				String senderId = rs.getString(2);
				tpa.setSenderID(senderId);
				// A failed profile lookup only leaves the display names unset. It never fails the
				// read.
				try {
					sum = ProfileStore.getProfileSummary(senderId);
				} catch ( ProfileStoreException e ) {}
				if ( sum != null ) {
					tpa.setSenderCorpName(sum.getCorporationName());
					tpa.setSenderOrgUnitName(sum.getOrgUnitName());
				}
				
				String receiverId = rs.getString(3);
				tpa.setReceiverID(receiverId);
				try {
					sum = ProfileStore.getProfileSummary(receiverId);
				} catch ( ProfileStoreException e ) {}
				if ( sum != null ) {
					tpa.setReceiverCorpName(sum.getCorporationName());
					tpa.setReceiverOrgUnitName(sum.getOrgUnitName());
				}
				
				tpa.setAgreementID(rs.getString(4));
				tpa.setCreated(SQLWrappers.getTimestamp(rs, 5).toString());
				tpa.setLastModified(SQLWrappers.getTimestamp(rs, 6).toString());
				tpa.setControlNumber(Integer.toString(rs.getInt(7)));
				tpa.setStatus(rs.getString(8));
				tpa.setExportService(rs.getString(9));
				tpa.setInitService(rs.getString(10));
				tpa.setDataSchema(rs.getString(11));
				tpa.setDataStatus(rs.getString(12));
				tpa.setTPAData(bytesToIData(rs.getBytes(13)));
				tpa.setVersion(rs.getString(14));
				tpa.setDescription(rs.getString(15));
				tpa.setValidationService(rs.getString(16));
			} catch (SQLException e) {
				conn = Datastore.handleSQLException(conn, e);
				e.printStackTrace();
				throw e;
			} finally {
				if (rs != null)
					rs.close();
				if (stmt != null)
					SQLStatements.releaseStatement(stmt);
				if (conn != null)
					Datastore.releaseConnection(conn);
			}
			
			// The lock, if one was taken, is held until the whole TPA has been built and is
			// released only afterwards.
			return tpa;
		} finally {
			if (dblock != null)
				dblock.release();
		}
	}

	/**
	 * Retrieve a TPA from database.
	 * @param		senderID  the sender ID
	 * @param		receiverID  the receiver ID
	 * @param		agreementID  the agreement ID
	 * @return		the TPA
	 * @exception	TPAException  if any error on TPA
	 * @exception	SQLException  if database error
	 */
	public static TPA getTPA(String senderID, String receiverID, String agreementID)
		throws TPAException, SQLException {
		// Same lock rule as getTPAByID: no lock for an agreed TPA with immutable data.
		String[] exists = isLockRequired(null, senderID, receiverID, agreementID);
		
		if (exists == null || exists[0] == null)
			return null;
		
			String tpaID = exists[0];
			String lock = exists[1];
			DBLock dblock = null;
			
			try {
				if ("true".equals(lock)) {
					dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
					dblock.aquire();
				}
				
				Connection conn = null;
				PreparedStatement stmt = null;
				ResultSet rs = null;
				TPA tpa = null;
				ProfileSummary sum = null;
				
				try {
					conn = Datastore.getConnection();
					stmt = SQLStatements.prepareStatement(conn, "tpa.retrieve");
					stmt.clearParameters();
					SQLWrappers.setCharString(stmt, 1, senderID); // character string
					SQLWrappers.setCharString(stmt, 2, receiverID); // character string
					SQLWrappers.setString(stmt, 3, agreementID);
					
					rs = stmt.executeQuery();
					if (!rs.next()) // record does not exists
						return null;
		
					tpa = new TPA();
					tpa.setTPAID(rs.getString(1));
		
					String senderId = rs.getString(2);
					tpa.setSenderID(senderId);
					try { 
						sum = ProfileStore.getProfileSummary(senderId); 
					} catch ( ProfileStoreException e ) {}
					if ( sum != null ) {
						tpa.setSenderCorpName(sum.getCorporationName());
						tpa.setSenderOrgUnitName(sum.getOrgUnitName());
					}
					
					String receiverId = rs.getString(3);
					tpa.setReceiverID(receiverId);
					try { 
						sum = ProfileStore.getProfileSummary(receiverId); 
					} catch ( ProfileStoreException e ) {}
					if ( sum != null ) {
						tpa.setReceiverCorpName(sum.getCorporationName());
						tpa.setReceiverOrgUnitName(sum.getOrgUnitName());
					}
					
					// The agreement ID is taken from the argument rather than from column 4, since
					// it was the lookup key.
					tpa.setAgreementID(agreementID);
					tpa.setCreated(SQLWrappers.getTimestamp(rs, 5).toString());
					tpa.setLastModified(SQLWrappers.getTimestamp(rs, 6).toString());
					tpa.setControlNumber(Integer.toString(rs.getInt(7)));
					tpa.setStatus(rs.getString(8));
					tpa.setExportService(rs.getString(9));
					tpa.setInitService(rs.getString(10));
					tpa.setDataSchema(rs.getString(11));
					tpa.setDataStatus(rs.getString(12));
					tpa.setTPAData(bytesToIData(rs.getBytes(13)));
					tpa.setVersion(rs.getString(14));
					tpa.setDescription(rs.getString(15));
					tpa.setValidationService(rs.getString(16));
				} catch (SQLException e) {
					conn = Datastore.handleSQLException(conn, e);
					e.printStackTrace();
					throw e;
				} finally {
					if (rs != null)
						rs.close();
					if (stmt != null)
						SQLStatements.releaseStatement(stmt);
					if (conn != null)
						Datastore.releaseConnection(conn);
				}
				
				return tpa;
			} finally {
				if (dblock != null)
					dblock.release();
			}
	}
	
	/**
	 * Update TPA database.
	 * @param	senderID  the sender ID
	 * @param	receiverID  the receiver ID
	 * @param	agreementID  the agreement ID
	 * @param	tpa  the new TPA
	 * @exception	TPAException  if any TPA error
	 * @exception   SQLException  if database error
	 */
	public static void updateTPA(String senderID, String receiverID, String agreementID, TPA tpa)
		throws TPAException, SQLException {		
		// A TPA ID already set on the object saves the existence lookup. Otherwise the triple must
		// match a row.
		String tpaID = tpa.getTPAID();
		if (tpaID == null)
			tpaID = tpaExists(null, senderID, receiverID, agreementID);
		
		if (tpaID == null)
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/",
				SystemLog2.clientFormat(3, 6033));
			
		DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);

		try {
			dblock.aquire();
			Connection conn = null;
			
			try {
				conn = Datastore.getConnection();
				// All field updates below run in one transaction. Either every changed field and
				// the new LastModified are committed, or a SQL error rolls all of them back.
				conn.setAutoCommit(false);

        // Ideally, always update "LastModified" only
        // if you are sure that at least one field
        // will be updated.
				updateField(conn, LASTMODIFIED, tpa.getLastModified(), senderID, receiverID, agreementID);
				
				// For each optional field, null means "leave unchanged" and "" means "clear the
				// column to null".
				if (tpa.getControlNumber() != null) {
				  if (I18NUtil.isEqual(tpa.getControlNumber(), "")) 
					  tpa.setControlNumber(null);
					updateField(conn, CONTROLNUMBER, tpa.getControlNumber(), senderID, receiverID, agreementID);
				}
				
				if (tpa.getStatus() != null) {
				  if (I18NUtil.isEqual(tpa.getStatus(), "")) 
					  tpa.setStatus(null);
					updateField(conn, STATUS, tpa.getStatus(), senderID, receiverID, agreementID);
				}
				
				if (tpa.getExportService() != null) {
				  if (I18NUtil.isEqual(tpa.getExportService(), "")) 
					  tpa.setExportService(null);
					updateField(conn, EXPORTSERVICE, tpa.getExportService(), senderID, receiverID, agreementID);
				}
				
				if (tpa.getInitService() != null) {
				  if (I18NUtil.isEqual(tpa.getInitService(), ""))
					  tpa.setInitService(null);
					updateField(conn, INITSERVICE, tpa.getInitService(), senderID, receiverID, agreementID);
				}
				
				if (tpa.getValidationService() != null) {
				  if (I18NUtil.isEqual(tpa.getValidationService(), ""))
					  tpa.setValidationService(null);
				    updateField(conn, VALIDATIONSERVICE, tpa.getValidationService(), senderID, receiverID, agreementID);
				}
				
				if (tpa.getDataSchema() != null) {
				  if (I18NUtil.isEqual(tpa.getDataSchema(), ""))
					  tpa.setDataSchema(null);
					updateField(conn, DATASCHEMA, tpa.getDataSchema(), senderID, receiverID, agreementID);
				}
				
				if (tpa.getDataStatus() != null) {
				  // Clearing DataStatus also clears the stored TPA data, and the object's TPA data
				  // is nulled so that the unconditional data update below is skipped.
				  if (I18NUtil.isEqual(tpa.getDataStatus(), "")) {
					  tpa.setDataStatus(null);
					  tpa.setTPAData(null);
					  updateField(conn, TPADATA, null, senderID, receiverID, agreementID);
				  }

				  updateField(conn, DATASTATUS, tpa.getDataStatus(), senderID,receiverID, agreementID);
				}
				
				// Update tpa data only when it is present
				if (tpa.getTPAData() != null)
					updateField(conn, TPADATA, tpa.getTPAData(), senderID, receiverID, agreementID);
				
				if (tpa.getDescription() != null) {
				  if (I18NUtil.isEqual(tpa.getDescription(), ""))
					  tpa.setDescription(null);
				    updateField(conn, DESCRIPTION, tpa.getDescription(), senderID, receiverID, agreementID);
				}
				
				conn.commit();
				ClusterSyncUtil.notifyChange(6, null);
			} catch (TPAException e) {
				conn.rollback();
				throw e;
			} catch (SQLException e) {
				// Rollback comes before handleSQLException, which may replace the connection.
				conn.rollback();
				conn = Datastore.handleSQLException(conn, e);
				throw e;
			} finally {
				if (conn != null) {
					// Auto-commit is restored before the connection goes back to the pool, so
					// later users get the default mode.
					conn.setAutoCommit(true);
					Datastore.releaseConnection(conn);
				}
			}
		} finally {
			// The HIPAA hook runs even when the update failed, using the object as it was passed
			// in (with "" values already turned into null).
			dblock.release();
			hippaTPAPlugin(tpa);
		}
	}
	
	/**
	 * Get the control number.
	 * @param		senderID  the sender ID
	 * @param		receiverID  the receiver ID
	 * @param		agreementID  the agreement ID
	 * @return	the control number
	 * @exception	TPAException  if any TPA error
	 * @exception	SQLException  if database error
	 */
	public static String getControlNumber(String senderID, String receiverID, String agreementID)
		throws TPAException, SQLException {
		String tpaID = tpaExists(null, senderID, receiverID, agreementID);
		
		if (tpaID == null)
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/",
				SystemLog2.clientFormat(3, 6033));
		
		DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
		
		try {
			dblock.aquire();
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			try {
				conn = Datastore.getConnection();
				stmt = SQLStatements.prepareStatement(conn, "tpa.getControlNumber");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, senderID); // character string
				SQLWrappers.setCharString(stmt, 2, receiverID); // character string
				SQLWrappers.setString(stmt, 3, agreementID);
				
				rs = stmt.executeQuery();
				if (!rs.next())
					throw new TPAException(SystemLog2.clientFormat(3, 6004),
						"TPA/",
						SystemLog2.clientFormat(3, 6033));
				// A null control number column is read by getInt as 0.
				return Integer.toString(rs.getInt(1));
			} catch (SQLException sqlex) {
				conn = Datastore.handleSQLException(conn, sqlex);
				throw sqlex;
			} finally {
				if (rs != null)
					rs.close();
				if (stmt != null)
					SQLStatements.releaseStatement(stmt);
				if (conn != null)
					Datastore.releaseConnection(conn);
			}
		} finally {
			dblock.release();
		}
	}
		
	/**
	 * Get the control number and last modified time stamp
	 * @param		senderID  the sender ID
	 * @param		receiverID  the receiver ID
	 * @param		agreementID  the agreement ID
	 * @param		tpa  the tpa object where controlnumber and lastmodiifed 
	 * 				 need to be saved
	 * @exception	TPAException  if any TPA error
	 * @exception	SQLException  if database error
	 */
	public static void getControlNumber(String senderID, String receiverID, String agreementID, TPA tpa)
		throws TPAException, SQLException {
		// This overload always locks.
		getControlNumber(senderID, receiverID, agreementID, tpa, true);
	}
	
	/**
	 * Get the control number and last modified time stamp. A TPA lock is held
	 * when retrieving records from the data base if requested.
	 * @param		senderID  the sender ID
	 * @param		receiverID  the receiver ID
	 * @param		agreementID  the agreement ID
	 * @param		tpa  the tpa object where controlnumber and lastmodiifed 
	 * 				 need to be saved
	 * @param		lock  lock the record if true
	 * @exception	TPAException  if any TPA error
	 * @exception	SQLException  if database error
	 */
	public static void getControlNumber(String senderID, String receiverID, String agreementID, TPA tpa, boolean lock)
		throws TPAException, SQLException {
		// As in updateTPA, a preset TPA ID skips the existence query, but the select still matches
		// on the triple.
		String tpaID = tpa.getTPAID();
		if (tpaID == null)
			tpaID = tpaExists(null, senderID, receiverID, agreementID);
		
		if (tpaID == null)
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/",
				SystemLog2.clientFormat(3, 6033));
		
		DBLock dblock = null;
		
		try {
			// Callers that already hold a TPALock pass false, so they do not wait on their own
			// lock.
			if (lock) {
				dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
				dblock.aquire();
			}
			
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			try {
				conn = Datastore.getConnection();
				stmt = SQLStatements.prepareStatement(conn, "tpa.getControlNumberAndLastModified");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, senderID); // character string
				SQLWrappers.setCharString(stmt, 2, receiverID); // character string
				SQLWrappers.setString(stmt, 3, agreementID);
				
				rs = stmt.executeQuery();
				if (!rs.next())
					throw new TPAException(SystemLog2.clientFormat(3, 6004),
										   "TPA/",
										   SystemLog2.clientFormat(3, 6033));

				// Only LastModified and ControlNumber on the passed TPA are overwritten. The other
				// fields are left as they were.
				tpa.setLastModified(SQLWrappers.getTimestamp(rs, 1).toString());
				tpa.setControlNumber(Integer.toString(rs.getInt(2)));
			} catch (SQLException sqlex) {
				conn = Datastore.handleSQLException(conn, sqlex);
				throw sqlex;
			} finally {
				if (rs != null)
					rs.close();
				if (stmt != null)
					SQLStatements.releaseStatement(stmt);
				if (conn != null)
					Datastore.releaseConnection(conn);
			}
		} finally {
			if (dblock != null)
				dblock.release();
		}
	}					

	/**
	 * Get the control number, last modified time stamp and TPA data. A TPA lock is held
	 * when retrieving records from the data base.
	 * @param		senderID  the sender ID
	 * @param		receiverID  the receiver ID
	 * @param		agreementID  the agreement ID
	 * @param		tpa  the tpa object where controlnumber and lastmodiifed 
	 * 				 need to be saved
	 * @exception	TPAException  if any TPA error
	 * @exception	SQLException  if database error
	 */
	public static void getConNumAndTPAData(String senderID, String receiverID, String agreementID, TPA tpa)
		throws TPAException, SQLException {
		// This overload always locks.
		getConNumAndTPAData(senderID, receiverID, agreementID, tpa, true);
	}
	
	/**
	 * Get the control number, last modified time stamp and TPA data
	 * @param	senderID  the sender ID
	 * @param	receiverID  the receiver ID
	 * @param	agreementID  the agreement ID
	 * @param	tpa  the tpa object where controlnumber and lastmodiifed 
	 * 				 need to be saved
	 * @param	lock  lock the record if true
	 * @exception	TPAException  if any TPA error
	 * @exception	SQLException  if database error
	 */
	public static void getConNumAndTPAData(String senderID, String receiverID, String agreementID, TPA tpa, boolean lock)
		throws TPAException, SQLException {
		String tpaID = tpa.getTPAID();
		if (tpaID == null)
			tpaID = tpaExists(null, senderID, receiverID, agreementID);
		
		if (tpaID == null)
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/",
				SystemLog2.clientFormat(3, 6033));
		
		DBLock dblock = null;
		
		try {
			if (lock) {
				dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
				dblock.aquire();
			}
			
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			try {
				conn = Datastore.getConnection();
				stmt = SQLStatements.prepareStatement(conn, "tpa.getConNumAndTPAData");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, senderID); // character string
				SQLWrappers.setCharString(stmt, 2, receiverID); // character string
				SQLWrappers.setString(stmt, 3, agreementID);
				
				rs = stmt.executeQuery();
				if (!rs.next())
					throw new TPAException(SystemLog2.clientFormat(3, 6004),
										   "TPA/",
										   SystemLog2.clientFormat(3, 6033));

				tpa.setLastModified(SQLWrappers.getTimestamp(rs, 1).toString());
				tpa.setControlNumber(Integer.toString(rs.getInt(2)));
				// Unlike the control number variant, this one also replaces the TPA data on the
				// object.
				tpa.setTPAData(bytesToIData(rs.getBytes(3)));
			} catch (SQLException sqlex) {
				conn = Datastore.handleSQLException(conn, sqlex);
				throw sqlex;
			} finally {
				if (rs != null)
					rs.close();
				if (stmt != null)
					SQLStatements.releaseStatement(stmt);
				if (conn != null)
					Datastore.releaseConnection(conn);
			}
		} finally {
			if (dblock != null)
				dblock.release();
		}
	}					
	
	/**
	 * Update the control number of a tpa. A database lock is held
	 * while updating the record.
	 * @param		senderID  the sender ID
	 * @param		receiverID  the receiver ID
	 * @param		agreementID  the agreement ID
	 * @param		newValue  the new control number
	 * @exception	TPAException  if any TPA error
	 * @exception	SQLException  if database error
	 */
	public static void updateControlNumber(String senderID, String receiverID, String agreementID, String newValue)
		throws TPAException, SQLException {
		String tpaID = tpaExists(null, senderID, receiverID, agreementID);
		if (tpaID == null)
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/",
				SystemLog2.clientFormat(3, 6033));

		DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
		
		try {
			dblock.aquire();
			Connection conn = null;
			
			try {
				conn = Datastore.getConnection();
				conn.setAutoCommit(false);
				// A null value stamps LastModified with the current time. LastModified is touched
				// even when newValue is null and the control number is kept.
				updateField(conn, LASTMODIFIED, null, senderID, receiverID, agreementID);
				if (newValue != null)
					updateField(conn, CONTROLNUMBER, newValue, senderID, receiverID, agreementID);
				conn.commit();
			} catch (TPAException e) {
				conn.rollback();
				throw e;
			} catch (SQLException e) {
				conn.rollback();
				conn = Datastore.handleSQLException(conn, e);
				throw e;
			} finally {
				if (conn != null) {
					conn.setAutoCommit(true);
					Datastore.releaseConnection(conn);
				}
			}
		} finally {
			dblock.release();
		}
	}
	
	/**
	 * Update the control number of a tpa that is already locked.
	 * @param		tpaLock  the tpa lock
	 * @param		newValue  the new control number
	 * @exception	TPAException  if any TPA error
	 * @exception	SQLException  if database error
	 */
	public static void updateControlNumber(TPALock tpaLock, String newValue)
		throws TPAException, SQLException {
		if (newValue == null)
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/controlNumber",
				SystemLog2.clientFormat(3, 6034));
			
		Connection conn = null;
			
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			// The same timestamp is written to the database and to the locked TPA, so the
			// in-memory copy stays in step after commit.
			Timestamp time = new Timestamp(System.currentTimeMillis());
			updateField(conn, LASTMODIFIED, time.toString(), tpaLock.getSenderID(), tpaLock.getReceiverID(), tpaLock.getAgreementID());
			updateField(conn, CONTROLNUMBER, newValue, tpaLock.getSenderID(), tpaLock.getReceiverID(), tpaLock.getAgreementID());
			conn.commit();
			tpaLock.getTPA().setLastModified(time.toString());
		} catch (TPAException e) {
			conn.rollback();
			throw e;
		} catch (SQLException e) {
			conn.rollback();
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			if (conn != null) {
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}
	
	/**
	 * Update the tpa data of a TPA. A database lock is held
	 * while updating the record.
	 * @param		senderID  the sender ID
	 * @param		receiverID  the receiver ID
	 * @param		agreementID  the agreement ID
	 * @param		newValue  the new TPA data
	 * @exception	TPAException  if any TPA error
	 * @exception	SQLException  if database error
	 */
	public static void updateTPAData(String senderID, String receiverID, String agreementID, IData newValue)
		throws TPAException, SQLException {
		// getTPALock acquires the DBLock. The finally block makes sure it is released whatever
		// updateTPAData does.
		TPALock tpaLock = getTPALock(senderID, receiverID, agreementID);
		if (tpaLock == null)
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA",
				SystemLog2.clientFormat(3, 6033));
		try {
			updateTPAData(tpaLock, newValue);
		} finally {
			releaseTPALock(tpaLock);
		}
	}
	
	/**
	 * Update the TPA data of a TPA that is already locked.
	 * @param		tpaLock  the tpa lock
	 * @param		newValue  the new TPA data
	 * @exception	TPAException  if any TPA error
	 * @exception	SQLException  if database error
	 */
	public static void updateTPAData(TPALock tpaLock, IData newValue) throws TPAException, SQLException {
		if (newValue == null)
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/tpaData",
				SystemLog2.clientFormat(3, 6035));
		TPA tpa = tpaLock.getTPA();
		// Data of an agreed TPA marked immutable may not change. This matches the rule that lets
		// readers skip the lock for such TPAs.
		if ("agreed".equals(tpa.getStatus()) && "immutable".equals(tpa.getDataStatus()))
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/dataStatus",
				SystemLog2.clientFormat(3, 6036));
			
		Connection conn = null;
			
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			Timestamp time = new Timestamp(System.currentTimeMillis());
			updateField(conn, LASTMODIFIED, time.toString(), tpaLock.getSenderID(), tpaLock.getReceiverID(), tpaLock.getAgreementID());
			updateField(conn, TPADATA, newValue, tpaLock.getSenderID(), tpaLock.getReceiverID(), tpaLock.getAgreementID());
			conn.commit();
			tpaLock.getTPA().setLastModified(time.toString());
			// The HIPAA hook runs only after a successful commit here.
			hippaTPAPlugin(tpa);
		} catch (SQLException e) {
			conn.rollback();
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			if (conn != null) {
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}
	
	/**
	 * Get the next control number of a TPA. The "next" control number is the control number currently in the TPA database plus one.
	 * In the event of a database error, this routine will throw an exception.
	 * @param		senderID  the sender ID
	 * @param		receiverID  the receiver ID
	 * @param		agreementID  the agreement ID
	 * @return		the next control number
	 * @exception	TPAException  if any TPA error
	 * @exception   SQLException  if any database error
	 */
	public static String getNextControlNumber(String senderID, String receiverID, String agreementID) throws TPAException, SQLException {
		// lock the tpa
		TPALock tpaLock = getTPALock(senderID, receiverID, agreementID);
		if (tpaLock == null)
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/",
				SystemLog2.clientFormat(3, 6033));
		
		// get the next control number
		Connection conn = null;
			
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			// LastModified is stamped with the database-side current time.
			updateField(conn, LASTMODIFIED, null, tpaLock.getSenderID(), tpaLock.getReceiverID(), tpaLock.getAgreementID());

			// Get the current control number from the locked TPA
			TPA tpa = tpaLock.getTPA();
			// The base value comes from the row read while taking the lock, which is held until
			// finally. For example, 41 becomes "42". No other locked caller can hand out the same
			// number.
			int controlNumber = tpa.getControlNumberInt();
			String next = Integer.toString(controlNumber+1);
			updateField(conn, CONTROLNUMBER, next, senderID, receiverID, agreementID);
			conn.commit();

			Timestamp time = new Timestamp(System.currentTimeMillis());
			tpaLock.getTPA().setLastModified(time.toString());

			return next;
		} catch (SQLException e) {
			// Roll back and record the error on the lock
			conn.rollback();
			conn = Datastore.handleSQLException(conn, e);
			// The error is recorded on the lock as well as rethrown.
			tpaLock.setError(SystemLog2.serverFormat(3, 6004),
							 "TPA/controlNumber",
							 SystemLog2.serverFormat(3, 6037));

			// Throw the original exception
			throw e;
		} finally {
			if (conn != null) {
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
			
			// release the tpa
			releaseTPALock(tpaLock);
		}
	}

	/**
	 * Delete a TPA from database.
	 * @param		tpaID  the TPA ID
	 * @exception	TPAException  if any error on TPA
	 * @exception	SQLException  if database error
	 */
	public static void deleteTPAByID(String tpaID) throws TPAException, SQLException {
		// A null ID is silently ignored. An ID with no row throws.
		if (tpaID == null)
			return;
		
		PreparedStatement stmt = null;
		Connection conn = null;
			
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "tpa.deleteByID");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, tpaID); // handle unique string
			int rowCount = stmt.executeUpdate();
			if (rowCount == 0)
				throw new TPAException(SystemLog2.clientFormat(3, 6003),
					"TPA/",
					SystemLog2.clientFormat(3, 6042, tpaID));
			// More than one deleted row breaks the uniqueness of the ID and is reported as an
			// error.
			if (rowCount != 1) // error
				throw new TPAException(SystemLog2.clientFormat(3, 6003),
					"TPA/",
					SystemLog2.clientFormat(3, 6038));
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}
	
	/**
	 * Delete a TPA from the RDBMS.
	 * @param	senderID  the sender ID
	 * @param	receiverID  the receiver ID
	 * @param	agreementID  the agreement ID
	 * @exception	TPAException  if any error on TPA
	 * @exception	SQLException  if database error
	 */
	public static void deleteTPA(String senderID, String receiverID, String agreementID)
		throws TPAException, SQLException {
		String tpaID = tpaExists(null, senderID, receiverID, agreementID);
		if (tpaID == null)
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/",
				SystemLog2.clientFormat(3, 6033));
			
		// The delete holds the TPA lock so that it cannot interleave with a locked read or update
		// of the same TPA.
		DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);

		try {
			dblock.aquire();
			PreparedStatement stmt = null;
			Connection conn = null;
			
			try {
				conn = Datastore.getConnection();
				stmt = SQLStatements.prepareStatement(conn, "tpa.delete");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, senderID); // character string
				SQLWrappers.setCharString(stmt, 2, receiverID); // character string
				SQLWrappers.setString(stmt, 3, agreementID);
				int rowCount = stmt.executeUpdate();
				if (rowCount == 0)
					throw new TPAException(SystemLog2.clientFormat(3, 6003),
						"TPA/",
						SystemLog2.clientFormat(3, 6033));
				if (rowCount != 1) // error
					throw new TPAException(SystemLog2.clientFormat(3, 6003),
										   "TPA/",
										   SystemLog2.clientFormat(3, 6038));
			} catch (SQLException e) {
				conn = Datastore.handleSQLException(conn, e);
				throw e;
			} finally {
				if (stmt != null)
					SQLStatements.releaseStatement(stmt);
				if (conn != null)
					Datastore.releaseConnection(conn);
			}
		} finally {
			dblock.release();
		}
	}
					
	/**
	 * Change the status of a TPA.
	 * @param	senderID  the sender ID
	 * @param	receiverID  the receiver ID
	 * @param	agreementID  the agreement ID
	 * @param	newStatus  the new status
	 * @exception	TPAException  if any TPA error
	 * @exception   SQLException  if database error
	 */
	public static void changeStatus(String senderID, String receiverID, String agreementID, String newStatus)
		throws TPAException, SQLException {
		String tpaID = tpaExists(null, senderID, receiverID, agreementID);
		if (tpaID == null)
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/",
				SystemLog2.clientFormat(3, 6033));
		TPA tpa = null;
			
		DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
		try {
			dblock.aquire();	
			Connection conn = null;
			
			try {
				conn = Datastore.getConnection();
				conn.setAutoCommit(false);
				
				// LastModified is refreshed even when newStatus is null.
				updateField(conn, LASTMODIFIED, null, senderID, receiverID, agreementID);
				if (newStatus != null) {
					updateField(conn, STATUS, newStatus, senderID, receiverID, agreementID);
				}
				conn.commit();
			} catch (SQLException e) {
				conn.rollback();
				conn = Datastore.handleSQLException(conn, e);
				throw e;
			} finally {
				if (conn != null) {
					conn.setAutoCommit(true);
					Datastore.releaseConnection(conn);
          			}
        		}
    		  } finally {
			dblock.release();
			// The HIPAA hook runs only after the lock is released and only for "agreed". It
			// re-reads the TPA through TPAStore, and its failures are logged, never thrown.
			if(newStatus!=null &&"agreed".equals(newStatus))	
				try{
				    hippaTPAPlugin(TPAStore.current().getTPA(tpaID));
			      }
			      catch(Exception e){
				    SystemLog2.logError(0,	2046,new String[]{"Error while invoking HIPAA update XEngineConfigurator file, ",	"Error being "+e.getMessage()});
			      }
		   }

	}

	/**
	 * Change the status of TPAs.
	 * @param	tpaID  the list of TPAs
	 * @param	newStatus  the new status
	 * @exception	TPAException  if any TPA error
	 * @exception   SQLException  if database error
	 */
	public static void changeStatus(String[] tpaID, String newStatus)
		throws TPAException, SQLException {
		DBLock dblock = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		// Each ID gets its own lock, connection and statement in turn, so an exception stops the
		// loop with the earlier IDs already updated. Each update auto-commits.
		for (int i = 0; i < tpaID.length; i++) {
			dblock = new DBLock(tpaID[i], DBLOCK_EXPIRED, DBLOCK_NAME);
			try {
				dblock.aquire();

				try {
					conn = Datastore.getConnection();

					// update TPA's last modified and status
					stmt = SQLStatements.prepareStatement(conn, "tpa.updateStatusByID");
					// Parameters: 1 = status, 2 = now as last-modified, 3 = TPA ID.
					SQLWrappers.setString(stmt, 1, newStatus);
					SQLWrappers.setNow(stmt, 2);
					SQLWrappers.setCharString(stmt, 3, tpaID[i]); // character string
					stmt.executeUpdate();
				} catch (SQLException e) {
					conn = Datastore.handleSQLException(conn, e);
					throw e;
				} finally {
					SQLStatements.releaseStatement(stmt);
                    if (conn != null)
                        Datastore.releaseConnection(conn);
				}
			} finally {
				dblock.release();
			}
		}
				
		// HIPAA hooks run only after every status update has finished and every lock has been
		// released. A failure for one ID is logged and the rest continue.
		if(newStatus!=null &&"agreed".equals(newStatus))	
			for (int i = 0; i < tpaID.length; i++)			
				try{
				    hippaTPAPlugin(TPAStore.current().getTPA(tpaID[i]));
			      }
			      catch(Exception e){
				    SystemLog2.logError(0,	2046,new String[]{"Error while invoking HIPAA update XEngineConfigurator file, ",	"Error being "+e.getMessage()});
			      }

	}
	
	/**
	 * Get a TPA before changing its content.
	 * To release the TPA, use releaseTPALock().
	 * @param		senderID  the sender ID
	 * @param		receiverID  the receiver ID
	 * @param		agreementID  the agreement ID
	 * @return		the locked TPA
	 * @see			TPAOps#releaseTPALock
	 * @exception	TPAException  if any TPA error
	 * @exception   SQLException  if database error
	 */
	public static TPALock getTPALock(String senderID, String receiverID, String agreementID)
		throws TPAException, SQLException {
		// Returns null when the triple has no row, without locking.
		String tpaID = tpaExists(null, senderID, receiverID, agreementID);
		if (tpaID == null)
			return null;
			
		DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
		// The lock is taken before the row is read, so the snapshot in the TPALock cannot change
		// while the lock is held.
		dblock.aquire();
			
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
			
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "tpa.retrieveByID");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, tpaID); // handle unique string
			
			rs = stmt.executeQuery();
			// On this path dblock is still set, so finally releases it.
			if (!rs.next()) // record does not exist
				return null;
			
			TPA tpa = new TPA();
			tpa.setTPAID(tpaID);
			tpa.setSenderID(senderID);
			tpa.setReceiverID(receiverID);
			tpa.setAgreementID(agreementID);
			tpa.setCreated(SQLWrappers.getTimestamp(rs, 5).toString());
			tpa.setLastModified(SQLWrappers.getTimestamp(rs, 6).toString());
			tpa.setControlNumber(Integer.toString(rs.getInt(7)));
			tpa.setStatus(rs.getString(8));
			tpa.setExportService(rs.getString(9));
			tpa.setInitService(rs.getString(10));
			tpa.setDataSchema(rs.getString(11));
			tpa.setDataStatus(rs.getString(12));
			tpa.setTPAData(bytesToIData(rs.getBytes(13)));
			tpa.setVersion(rs.getString(14));
			tpa.setDescription(rs.getString(15));	
			tpa.setValidationService(rs.getString(16));
			
			// the lock now owns the database lock, so it must not be released here
			TPALock lock = new TPALock(dblock, tpa);
			// Ownership of the DBLock moves to the TPALock. Clearing the local keeps finally from
			// releasing it. The caller must call releaseTPALock.
			dblock = null;
			return lock;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (conn != null)
				Datastore.releaseConnection(conn);
			if (dblock != null)
				dblock.release();
		}
	}
	
	/**
	 * Release the tpa lock.
	 * @param	tpaLock  the tpa
	 */
	public static void releaseTPALock(TPALock tpaLock) {
		// Safe to call more than once. A failure while releasing is ignored and the lock is still
		// marked released.
		if (tpaLock.isReleased())
			return;
		DBLock lock = (DBLock)tpaLock.getLock();
		try {
			lock.release();
		} catch (SQLException e) {}
		tpaLock.setReleased(true);
	}

	/**
	 * Query TPAs.
	 * @param	query  the TPA query
	 * @return	the query results formatted as IData
	 * @exception       SQLException      if a database error
	 * @exception       IOException      if a stream I/O error
	 * @exception RepositoryException    if a repository problem
	 * @exception       ServiceException if some other problem
	 */
	public static IData query(TPAQuery query, int pageSize, int maxRowCount, int queryTimeout, int threshold, String queryId)
		throws SQLException,IOException,
			RepositoryException,ServiceException {

		String sql = query.toSql();
		IData data = null;

		// In MWS mode the query object and its visible columns are passed on. Otherwise the
		// generated SQL and the fixed TPAQuery.KEYS are used.
		if (Config.isMWS()) {
			SystemLog2.log(8, 0, 2115);
			SystemLog2.log(9, 0, 2097, sql);

			data = QueryResult.RunQuery(query, query.getVisibleColumns(), pageSize, maxRowCount, queryTimeout, threshold, queryId);
		} else {
			data = QueryResult.RunQuery(sql, TPAQuery.KEYS, pageSize, maxRowCount, queryTimeout, threshold, queryId);
		}
		return data;
	}
	
	/**
	 * Get all TPA's from database.
	 * @param		all  if false, only the active TPAs are returned.
	 * @return		the TPA list
	 * @exception	TPAException  if any TPA error
	 * @exception   SQLException  if database error
	 */
	public static TPA[] getAllTPAs(boolean all) throws SQLException, TPAException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		ProfileSummary sum = null;
		TPA tpa;

		try {
			conn = Datastore.getConnection();
			if (all)
				stmt = SQLStatements.prepareStatement(conn, "tpa.getAllTPAs");
			else
				stmt = SQLStatements.prepareStatement(conn, "tpa.active.getAllTPAs");
			stmt.clearParameters();
			rs = stmt.executeQuery();
			Vector v = new Vector();
			
			while (rs.next()) {
				tpa = new TPA();
				tpa.setTPAID(rs.getString(1));
				
				String senderId = rs.getString(2);
				tpa.setSenderID(senderId);
				try { 
					sum = ProfileStore.getProfileSummary(senderId); 
				} catch ( ProfileStoreException e ) {}
				if ( sum != null ) {
					tpa.setSenderCorpName(sum.getCorporationName());
					tpa.setSenderOrgUnitName(sum.getOrgUnitName());
				}
				
				String receiverId = rs.getString(3);
				tpa.setReceiverID(receiverId);
				try { 
					sum = ProfileStore.getProfileSummary(receiverId); 
				} catch ( ProfileStoreException e ) {}
				if ( sum != null ) {
					tpa.setReceiverCorpName(sum.getCorporationName());
					tpa.setReceiverOrgUnitName(sum.getOrgUnitName());
				}
				
				tpa.setAgreementID(rs.getString(4));
				tpa.setCreated(SQLWrappers.getTimestamp(rs, 5).toString());
				tpa.setLastModified(SQLWrappers.getTimestamp(rs, 6).toString());
				tpa.setControlNumber(Integer.toString(rs.getInt(7)));
				tpa.setStatus(rs.getString(8));
				tpa.setExportService(rs.getString(9));
				tpa.setInitService(rs.getString(10));
				tpa.setDataSchema(rs.getString(11));
				tpa.setDataStatus(rs.getString(12));
				tpa.setTPAData(bytesToIData(rs.getBytes(13)));
				tpa.setVersion(rs.getString(14));
				tpa.setDescription(rs.getString(15));
				tpa.setValidationService(rs.getString(16));
				v.addElement(tpa);
			}
			
			// An empty result gives null, not an empty array.
			if (v.size() == 0)
				return null;
				
			TPA[] tpas = new TPA[v.size()];
			v.copyInto(tpas);
			return tpas;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Get all active TPAs for exporting.
	 * The TPA we return only includes the information that's selected
	 * in the "tpa.active.getAllTPAs.for.export".
	 * @return		the TPA list
	 * @exception   SQLException  if database error
	 */
	public static List<TPA> getAllTPAsForExport() throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ProfileSummary sum = null;
		TPA tpa;

		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "tpa.active.getAllTPAs.for.export");
			stmt.clearParameters();
			rs = stmt.executeQuery();
			List<TPA> tpaList = new ArrayList<TPA>();

			while (rs.next()) {
				tpa = new TPA();
				tpa.setTPAID(rs.getString(1));

				String senderId = rs.getString(2);
				tpa.setSenderID(senderId);
				try {
					sum = ProfileStore.getProfileSummary(senderId);
				} catch ( ProfileStoreException e ) {}
				if ( sum != null ) {
					tpa.setSenderCorpName(sum.getCorporationName());
					tpa.setSenderOrgUnitName(sum.getOrgUnitName());
				}

				String receiverId = rs.getString(3);
				tpa.setReceiverID(receiverId);
				try {
					sum = ProfileStore.getProfileSummary(receiverId);
				} catch ( ProfileStoreException e ) {}
				if ( sum != null ) {
					tpa.setReceiverCorpName(sum.getCorporationName());
					tpa.setReceiverOrgUnitName(sum.getOrgUnitName());
				}

				tpa.setAgreementID(rs.getString(4));
				tpa.setExportService(rs.getString(5));
				tpa.setInitService(rs.getString(6));
				tpa.setDataSchema(rs.getString(7));
				tpaList.add(tpa);
			}

			// An empty result gives null, not an empty list.
			if (tpaList.size() == 0)
				return null;

			return tpaList;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
	}
	
	/**
	 * Adds the TPA when the triple is new. An existing TPA is overwritten only when force is set:
	 * its status is first set to "proposed", then the fields are updated. Without force an
	 * existing TPA is left unchanged.
	 */
	public static void importTPA(TPA tpa, boolean force) throws SQLException ,TPAException {

		if (tpa == null)
			return;
		String senderID = tpa.getSenderID();
		String receiverID = tpa.getReceiverID();
		String agreementID = tpa.getAgreementID();
		boolean exist = (getTPA(senderID, receiverID, agreementID)!=null);
		
		if(!exist)
			addTPA(tpa);
		else if (force) {
			changeStatus(senderID, receiverID, agreementID, "proposed");
			updateTPA(senderID, receiverID, agreementID, tpa);
		}


	}

	/**
	 * Check if a TPA exists.
	 * @param		conn  the database connection the tpa exists
	 * @param		senderID  the sender ID
	 * @param		receiverID  the receiver ID
	 * @param		agreementID  the agreement ID
	 * @return		the tpaID or null if TPA does not exist
	 * @exception	SQLException  if database error
	 */
	private static String tpaExists(Connection conn, String senderID, String receiverID, String agreementID)
		throws SQLException {
		Connection myConn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Uses the caller's connection when one is given, and releases only a connection it
			// opened itself.
			if (conn == null) {
				myConn = Datastore.getConnection();
			} else {
				myConn = conn;
			}
			stmt = SQLStatements.prepareStatement(myConn, "tpa.isExist");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, senderID); // character string
			SQLWrappers.setCharString(stmt, 2, receiverID); // character string
			SQLWrappers.setString(stmt, 3, agreementID);
			
			rs = stmt.executeQuery();
			if (!rs.next()) // record does not exists
				return null;
				
			return rs.getString(1);
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (conn == null && myConn != null)
				Datastore.releaseConnection(myConn);
		}
	}
	
	/**
	 * Check if lock is required on a TPA.
	 * @param		conn  the database connection
	 * @param		senderID  the sender ID
	 * @param		receiverID  the receiver ID
	 * @param		agreementID  the agreement ID
	 * @return		the tpa ID and if lock is required by a TPA
	 * @exception	SQLException  if database error
	 */
	private static String[] isLockRequired(Connection conn, String senderID, String receiverID, String agreementID)
		throws SQLException {
		Connection myConn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			if (conn == null) {
				myConn = Datastore.getConnection();
			} else {
				myConn = conn;
			}
			stmt = SQLStatements.prepareStatement(myConn, "tpa.isLockRequired");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, senderID); // character string
			SQLWrappers.setCharString(stmt, 2, receiverID); // character string
			SQLWrappers.setString(stmt, 3, agreementID);
			
			rs = stmt.executeQuery();
			String tpaid = null;
			// Locking is required unless status is "agreed" and data status is "immutable". Null
			// values count as requiring the lock.
			String lock = "true";
			
			if (!rs.next()) // record does not exists
				return null;
			else {
				String status = null;
				String datastatus = null;
				
				tpaid = rs.getString(1);
				status = rs.getString(2);
				datastatus = rs.getString(3);
				if ("immutable".equals(datastatus) && "agreed".equals(status))
					lock = "false";
				else
					lock = "true";
			}
				
			return new String[]{tpaid, lock};
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			// Only a connection opened here is released.
			if (conn == null && myConn != null)
				Datastore.releaseConnection(myConn);
		}
	}
	
	/**
	 * Check if lock is required on a TPA by tpa id.
	 * @param		conn  the database connection
	 * @param		tpaID  the tpa ID
	 * @return		the tpa ID and if lock is required by a TPA
	 * @exception	SQLException  if database error
	 */
	private static String[] isLockRequiredByID(Connection conn, String tpaID)
		throws SQLException {
		Connection myConn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			if (conn == null) {
				myConn = Datastore.getConnection();
			} else {
				myConn = conn;
			}
			stmt = SQLStatements.prepareStatement(myConn, "tpa.isLockRequiredByID");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, tpaID); // handle unique string
			
			rs = stmt.executeQuery();
			String tpaid = null;
			String lock = "true";
			
			if (!rs.next()) // record does not exists
				return null;
			else {
				String status = null;
				String datastatus = null;
				
				tpaid = rs.getString(1);
				status = rs.getString(2);
				datastatus = rs.getString(3);
				if ("immutable".equals(datastatus) && "agreed".equals(status))
					lock = "false";
				else
					lock = "true";
			}
				
			return new String[]{tpaid, lock};
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (conn == null && myConn != null)
				Datastore.releaseConnection(myConn);
		}
	}
	
	/**
	 * Encode an IData object to bytes.
	 * @param		data  the IData object
	 * @return		the encoded bytes
	 * @exception	TPAException  if the IData object cannot be encoded
	 */
	private static byte[] IDataToBytes(IData data) throws TPAException {
		// 1024 is only the initial buffer size. The stream grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		IDataBinCoder coder = new IDataBinCoder();
		try {
			coder.encode(baos, data);
		} catch (Exception e) {
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA/tpaData",
				SystemLog2.clientFormat(3, 6039));
		}
		return baos.toByteArray();
	}
	
	/**
	 * Decodes bytes written by IDataToBytes. Any decode failure becomes a TPAException.
	 */
	private static IData bytesToIData(byte[] bytes) throws TPAException {
		IDataBinCoder coder = new IDataBinCoder();
		try {
			return coder.decode(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
							   "TPA/tpaData",
							   SystemLog2.clientFormat(3, 6040));
		}
	}

	/**
	 * Update a TPA field.
	 * @param	conn  the database connection
	 * @param	fieldName  the field name
	 * @param	newValue  the new value
	 * @param	senderID  the sender ID
	 * @param	receiverID  the receiver ID
	 * @param	agreementID  the agreement ID
	 * @exception	TPAException  if any TPA error
	 * @exception   SQLException  if database error
	 */
	private static void updateField(Connection conn, String fieldName, Object newValue,
		String senderID, String receiverID, String agreementID)
		throws TPAException, SQLException {
		// The update statements all take the new value as parameter 1 and sender, receiver and
		// agreement IDs as parameters 2-4. An unrecognized fieldName leaves stmt null.
		PreparedStatement stmt = null;

		// prepare the statement
		if (LASTMODIFIED.equals(fieldName)) {
			stmt = SQLStatements.prepareStatement(conn, "tpa.updateLastModified");
			stmt.clearParameters();
			Timestamp time = null;
			// A null value stamps the current time. Otherwise the string must be in
			// Timestamp.valueOf form.
			if (newValue == null) {
				time = new Timestamp(System.currentTimeMillis());
			} else {
				time = Timestamp.valueOf((String)newValue);
			}
			SQLWrappers.setTimestamp(stmt, 1, time);
		}else if (CONTROLNUMBER.equals(fieldName)) {
			stmt = SQLStatements.prepareStatement(conn, "tpa.updateControlNumber");
			stmt.clearParameters();
			try {
				// The value must parse as an int. For example, "42" stores 42, while "", "4.2" or
				// null raise a TPAException.
				stmt.setInt(1, Integer.parseInt((String)newValue));
			} catch (Exception e) {
				throw new TPAException(SystemLog2.clientFormat(3, 6004),
					"TPA/controlNumber",
					SystemLog2.clientFormat(3, 6041));
			}
		} else if (TPADATA.equals(fieldName)) {
			stmt = SQLStatements.prepareStatement(conn, "tpa.updateTPAData");
			stmt.clearParameters();
			stmt.setBytes(1, IDataToBytes((IData)newValue));
		} else if (STATUS.equals(fieldName)) {
			stmt = SQLStatements.prepareStatement(conn, "tpa.updateStatus");
			stmt.clearParameters();
			SQLWrappers.setString(stmt, 1, (String)newValue);
		} else if (EXPORTSERVICE.equals(fieldName)) {
			stmt = SQLStatements.prepareStatement(conn, "tpa.updateExportService");
			stmt.clearParameters();
			SQLWrappers.setString(stmt, 1, (String)newValue);
		} else if (INITSERVICE.equals(fieldName)) {
			stmt = SQLStatements.prepareStatement(conn, "tpa.updateInitService");
			stmt.clearParameters();
			SQLWrappers.setString(stmt, 1, (String)newValue);
		} else if (VALIDATIONSERVICE.equals(fieldName)) {
			stmt = SQLStatements.prepareStatement(conn, "tpa.updateValidationService");
			stmt.clearParameters();
			SQLWrappers.setString(stmt, 1, (String)newValue);
		} else if (DATASCHEMA.equals(fieldName)) {
			stmt = SQLStatements.prepareStatement(conn, "tpa.updateDataSchema");
			stmt.clearParameters();
			SQLWrappers.setString(stmt, 1, (String)newValue);
		} else if (DATASTATUS.equals(fieldName)) {
			stmt = SQLStatements.prepareStatement(conn, "tpa.updateDataStatus");
			stmt.clearParameters();
			SQLWrappers.setString(stmt, 1, (String)newValue);
		} else if (DESCRIPTION.equals(fieldName)) {
			stmt = SQLStatements.prepareStatement(conn, "tpa.updateDescription");
			stmt.clearParameters();
			SQLWrappers.setString(stmt, 1, (String)newValue);
		}
		SQLWrappers.setCharString(stmt, 2, senderID); // character string
		SQLWrappers.setCharString(stmt, 3, receiverID); // character string
		SQLWrappers.setString(stmt, 4, agreementID);
	
		// The statement is released before the row count is checked, so both exceptions below
		// leave no statement open.
		int rowCount = -1;
		try {
			rowCount = stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
		// No matching row means the TPA is gone. The caller's transaction is then expected to roll
		// back.
		if (rowCount == 0) { // record does not exists
			throw new TPAException(SystemLog2.clientFormat(3, 6004),
				"TPA",
				SystemLog2.clientFormat(3, 6033));
		}
			
		if (rowCount != 1) // error
			throw new TPAException(SystemLog2.clientFormat(3, 6003),
				"TPA",
				SystemLog2.clientFormat(3, 6038));
	}
	
	/**
	 * Returns the TPAs whose agreement ID matches the generic search pattern, ordered by agreement
	 * ID. The agreement condition is added together with the rule that excludes TPAs with a
	 * "Pending" partner, and only when the parser yields a condition. Otherwise every TPA is
	 * returned.
	 */
	public static Vector<TPA> queryTPA(String regexAgreementID) throws ServiceException, SQLException, IOException, TPAException {
		StringBuffer query = new StringBuffer();
		query.append("Select tpaID from TPA ");
		String agreementSql = GenericSearchParser.getGenericSearchSQL(regexAgreementID, new String[] {AGREEMENTID});
		if (agreementSql != null) {
			query.append(" where ");
			query.append(agreementSql);
			query.append(" AND (SenderID IN (select PartnerID from Partner where Status <> 'Pending') ");
			query.append(" AND ReceiverID IN (select PartnerID from Partner where Status <> 'Pending'))");
		}
		query.append(" ORDER BY AgreementID");
		IData result = QueryResult.RunQuery(query.toString(), new String[] {"tpaID"}, -1);
		
		int count = ValuesEmulator.getInt(result, "resultCount");
		Vector<IData> v = (Vector)ValuesEmulator.get(result, "results");
		// resultCount sets the array size, so it must not exceed the number of rows in "results".
		IData[] rows = new IData[count];
		v.copyInto(rows);
		
		Vector<TPA> tpas = new Vector<TPA>();
		TPA t;
		for (int i=0; i<count; i++) {
			String tpaID = ValuesEmulator.getString(rows[i], "tpaID");
			
			if (tpaID != null) {
				// Each TPA is re-read by ID, which applies the same lock rule as getTPAByID.
				t = getTPAByID(tpaID);
				t.setSenderDisplayNameFromID(t.getSenderID());
			  t.setReceiverDisplayNameFromID(t.getReceiverID());
				tpas.add(t);
			}
		}
		return tpas;
	}
	
	 /**
	  * Runs the HIPAA config update only for TPAs with the HIPAA parameters schema. Errors are
	  * logged and never propagated to the caller.
	  */
	 private static void hippaTPAPlugin(TPA tpa){
		   try {
				boolean wasMWS = false;
				if (tpa.getDataSchema()!=null && tpa.getDataSchema().trim().equalsIgnoreCase("wm.estd.hipaa.rec:HipaaParameters")){
					// the HIPAA service must run outside MWS mode
					if (Config.isMWS()) {
						// MWS mode is switched off for the synchronous invoke and switched back on
						// afterwards, but only if it was on to begin with.
						Config.setMWS(false);
						wasMWS = true ;
					}
					try {
						ThreadQueue.doThreadInvoke("wm.estd.hipaa.util", "updateXEngineConfig", IDataFactory.create() , true);
					} finally {
						if (wasMWS)
							Config.setMWS(true);
					}
				}
	        }
	    catch(Exception e){
				    SystemLog2.logError(0,	2046,new String[]{"Error while invoking HIPAA update XEngineConfigurator file, ",	"Error being "+e.getMessage()});
	      }
	
		 }
	
}
