package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.security.CertUtil;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class provides security operations like creating, updating, deleting
 * certificate data inside the Security repository.
 * 
 */
public class SecurityOps {
	
	/**
	 * Maximum number of certificates (one primary and one backup) for the
	 * same owner, partner and usage combination.
	 */
	private static int MAX_CERT_ALLOWED = 2;

    /**
     * Insert data into the certificate template.
     * 
     * @param conn
     *          the connection to use for the insert
     * @param data
     *          a persistent representation of a certificate
     * @param skipChainValidation
     *          either <code>true</code> to suppress certificate validation
     *          or <code>false</code> to force certificate validation
     * @return certificate identifier
     * @throws EXMLException
     */
    public static String insertCertificateData(Connection conn, CertData data, boolean skipChainValidation) throws EXMLException {
        if (data == null)
            throw new EXMLException(SystemLog2.clientFormat(6, 1040), null);

        // A caller-supplied ID is kept as is; only a missing one is drawn from the shared counter.
        // The returned ID is the one actually written.
        String certId = data.getCertificateID();
        if (certId == null)
            certId = Counter.next();

        String ownerId = data.getOwnerID();
        String partnerId = data.getPartnerID();
        String usage = data.getCertificateUsage();

        String keyStoreAliasName = data.getKeyStoreAliasName();
        String keyAliasName = data.getKeyAliasName();

        IData cData = data.getCertIData();
        // With skipChainValidation set, no chain, trust or private key check runs before the row
        // is written.
        if (!skipChainValidation) {
            // Verify the chain
            byte[][] chainBytes = (byte[][])ValuesEmulator.get(cData, "chainBytes");
            byte[] keyBytes = (byte[])ValuesEmulator.get(cData, "keyBytes");

            // The checks run in this order: chain structure, then trust for this usage and
            // partner, then the private key. The first failure stops the insert before any
            // database work.
            String err = CertUtil.validateChainBytes(chainBytes);
            if (err != null)
                throw new EXMLException(SystemLog2.clientFormat(6, 1026, usage, err), null);

            err = CertUtil.verifyTrusted(usage, partnerId, chainBytes);
            if (err != null)
                throw new EXMLException(SystemLog2.clientFormat(6, 1026, usage, err), null);

            err = CertUtil.validatePrivateKey(keyBytes);
            if (err != null)
                throw new EXMLException(SystemLog2.clientFormat(6, 1193, usage, err), null);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;

        byte[] cDataBytes = null;

        try {
        	
        	// Get All Certs for the given OwnerID , PartnerID and Usage.
        	CertData[] arrCertData = getAllCertificateData(conn, ownerId, partnerId, usage);
        	
        	// Counts every stored row for the combination, expired or not. With MAX_CERT_ALLOWED
        	// of 2, a third insert is refused even when one of the two is expired.
        	if(arrCertData!=null && arrCertData.length >=  MAX_CERT_ALLOWED){
        		throw new EXMLException(SystemLog2.clientFormat(6, 9006, ownerId, partnerId, usage), null);
        	}
        	// The new certificate gets the next free priority
        	if( arrCertData == null)
        		data.setPriority(0);
        	else
        		data.setPriority(arrCertData.length);
        	
            // Serialize the certificate chain
            if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName))
                data.setCertificateChain(CertUtil.getCertChainBytesFromKeyStore(keyStoreAliasName, keyAliasName));
            else {
                cDataBytes = IDataCodingUtil.wrappedBinEncode(cData);
            }

            Timestamp expDate = null;
            // Timestamp.valueOf accepts only the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...].
            // Any other expiration string raises IllegalArgumentException, which none of the catch
            // blocks below handle.
            expDate = Timestamp.valueOf(data.getExpirationDate());

            stmt = SQLStatements.prepareStatement(conn, "cert.insert");
            stmt.clearParameters();

            SQLWrappers.setCharString(stmt, 1, certId);
            SQLWrappers.setCharString(stmt, 2, ownerId);
            SQLWrappers.setCharString(stmt, 3, partnerId);
            SQLWrappers.setString(stmt, 4, usage);
            SQLWrappers.setBinaryStream(stmt, 5, cDataBytes);
            SQLWrappers.setTimestamp(stmt, 6, expDate);

            SQLWrappers.setString(stmt, 7, keyStoreAliasName);
            SQLWrappers.setString(stmt, 8, keyAliasName);
            SQLWrappers.setInteger(stmt,9, data.getPriority());

            // Anything other than exactly one inserted row counts as a failure.
            if (stmt.executeUpdate() != 1)
                throw new EXMLException(SystemLog2.clientFormat(6, 1042), null);
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1043), ioe);
        } catch (SQLException sqlex) {
            // The SQL error is passed to the datastore before being wrapped, so connection-level
            // handling happens first.
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1044, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
        // Done!
        return certId;
    }

    /**
     * Update a template record with the new values.
     * 
     * @param data
     *            the certificate data to use for the update
     * @return true if the record was updated; failures raise an exception
     * @throws EXMLException
     */
    public static boolean updateCertificateData(CertData data) throws EXMLException {
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return updateCertificateData(conn, data);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1050, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Update a template record with the new values.
     * 
     * @param conn
     *            the connection to use for the update
     * @param data
     *            the certificate data to use for the update
     * @return true if the record was updated; failures raise an exception
     * @throws EXMLException
     */
    public static boolean updateCertificateData(Connection conn, CertData data) throws EXMLException {
        if (data == null)
            throw new EXMLException(SystemLog2.clientFormat(6, 1045), null);

        PreparedStatement stmt = null;

        String updtCertId = data.getCertificateID();
        if (updtCertId == null)
            throw new EXMLException(SystemLog2.clientFormat(6, 1046), null);
        String usage = data.getCertificateUsage();
        String partnerId = data.getPartnerID();
        
        String keyStoreAliasName = data.getKeyStoreAliasName();
        String keyAliasName = data.getKeyAliasName();
        
        int priority = data.getPriority();
        
        // Make sure no other certificate already holds this owner, partner,
        // usage and priority
        CertData cd = getCertificateDataWithPriority(conn, data.getOwnerID(), partnerId, usage, priority);

        if (cd != null) {
            String exCertId = cd.getCertificateID();
            if (!updtCertId.equals(exCertId)) {
                throw new EXMLException(SystemLog2.clientFormat(6, 1047, exCertId), null);
            }
        }

        IData cData = data.getCertIData();
        byte[][] chainBytes = (byte[][])ValuesEmulator.get(cData, "chainBytes");
        byte[] keyBytes = (byte[])ValuesEmulator.get(cData, "keyBytes");

        // Validation is skipped for keystore-backed certificates and runs only for certificates
        // stored inline. This is the reverse of insert, which is controlled by its flag.
        if (!CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
            // Verify the chain
            String err = CertUtil.validateChainBytes(chainBytes);
            if (err != null)
                throw new EXMLException(SystemLog2.clientFormat(6, 1026, usage, err), null);
    
            err = CertUtil.verifyTrusted(data.getCertificateUsage(), data.getPartnerID(), chainBytes);
            if (err != null)
                throw new EXMLException(SystemLog2.clientFormat(6, 1026, usage, err), null);

            err = CertUtil.validatePrivateKey(keyBytes);
            if (err != null)
                throw new EXMLException(SystemLog2.clientFormat(6, 1193, usage, err), null);
        }

        try {
           
            byte[] cDataBytes = null;

            if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName))
                data.setCertificateChain(CertUtil.getCertChainBytesFromKeyStore(keyStoreAliasName, keyAliasName));
            else {
                cDataBytes = IDataCodingUtil.wrappedBinEncode(cData);
            }
            Timestamp expDate = null;
            // Same expiration format rule as in insert: a string not in JDBC timestamp form raises
            // an unchecked exception.
            expDate = Timestamp.valueOf(data.getExpirationDate());

            stmt = SQLStatements.prepareStatement(conn, "cert.update");
            stmt.clearParameters();

            SQLWrappers.setCharString(stmt, 1, data.getOwnerID());
            SQLWrappers.setCharString(stmt, 2, data.getPartnerID());
            SQLWrappers.setString(stmt, 3, data.getCertificateUsage());
            SQLWrappers.setBinaryStream(stmt, 4, cDataBytes);
            SQLWrappers.setTimestamp(stmt, 5, expDate);

            SQLWrappers.setString(stmt, 6, keyStoreAliasName);
            SQLWrappers.setString(stmt, 7, keyAliasName);
            // The certificate ID binds last because it is the WHERE key of the update.
            SQLWrappers.setCharString(stmt, 8, updtCertId);

            // Execute the update
            if (stmt.executeUpdate() != 1) {
                throw new EXMLException(SystemLog2.clientFormat(6, 1048), null);
            }
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1049), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1050, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLStatements.releaseStatement(stmt);
        }
        // Done!
        return true;
    }

    /**
     * Delete a template record from the table.
     * 
     * @param conn
     *            the conn to use for the delete
     * @param certId
     *            the certificate id of the certificate to delete
     * @return the number of deleted records
     * @throws EXMLException
     */
    public static int deleteCertificateData(Connection conn, String certId) throws EXMLException {
        if (certId == null)
            throw new EXMLException(SystemLog2.clientFormat(6, 1051), null);

        int affectedCount = 0;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Boolean autoCommit = null;
        try {
        	
        	String ownerId = null;
            String partnerId = null;
            String usage = null;
            int priority = -1;
            
            // Owner, partner, usage and priority are read before the delete, because the row is
            // gone afterwards and the priority shift needs them. If the ID is missing, priority
            // stays -1 and the delete below finds no row.
            stmt = SQLStatements.prepareStatement(conn, "cert.select.certId");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, certId);

        	// Execute the select
            rs = stmt.executeQuery();
            if (rs.next()) {
                ownerId = rs.getString(1);
                partnerId = rs.getString(2);
                usage = rs.getString(3);
                priority = rs.getInt(7);
            }
            SQLWrappers.close(rs);
            rs = null;
            SQLStatements.releaseStatement(stmt);
            stmt = null;

            // The current auto-commit mode is saved so the finally block can restore it. A null
            // here means the mode could not be read, and the delete is refused before anything
            // changes.
            autoCommit = SQLWrappers.getAutoCommit(conn);
            if (autoCommit == null) {
                throw new EXMLException(SystemLog2.clientFormat(6, 1052), null);
            }
            // Turning auto-commit off makes the delete and the priority shift commit or roll back
            // together.
            SQLWrappers.setAutoCommit(conn, false); // Temporarily discontinue
                                                    // autoCommit mode; restored
                                                    // below.

            stmt = SQLStatements.prepareStatement(conn, "cert.delete");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, certId);

            // Execute the delete
            affectedCount = stmt.executeUpdate();
            // If the ID did not match exactly one row, this EXMLException is not caught below, so
            // rollback never runs. The finally block still restores auto-commit and releases the
            // statement.
            if (affectedCount != 1) {
                throw new EXMLException(SystemLog2.clientFormat(6, 1052), null);
            }
            
            SQLStatements.releaseStatement(stmt);
            stmt = null;
            // Update the priority of the remaining records
            if(partnerId==null){
            	stmt = SQLStatements.prepareStatement(conn, "cert.update.priority.default");
            	stmt.clearParameters();
            	// The deleted row's priority is the first parameter so that rows after it can move
            	// up. For example, deleting priority 0 while a backup sits at 1 turns the backup
            	// into 0.
            	SQLWrappers.setInteger(stmt, 1, priority);
            	SQLWrappers.setString(stmt, 2, ownerId);
            	SQLWrappers.setString(stmt, 3, usage);
            }
            else{
            	stmt = SQLStatements.prepareStatement(conn, "cert.update.priority");
            	stmt.clearParameters();
            	SQLWrappers.setInteger(stmt, 1, priority);
            	SQLWrappers.setString(stmt, 2, ownerId);
            	SQLWrappers.setString(stmt, 3, partnerId);
            	SQLWrappers.setString(stmt, 4, usage);
            }
            
            stmt.executeUpdate();
           
            // Only reached after both statements succeed. An SQL error in either one takes the
            // rollback path instead.
            SQLWrappers.commit(conn);
        } catch (SQLException sqlex) {
            SQLWrappers.rollback(conn);
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1053, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            // Puts back the auto-commit mode saved above, on both success and failure.
            SQLWrappers.setAutoCommit(conn, autoCommit);
            // Earlier statements are released as they are replaced, so this releases the one
            // still open, if any.
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
        // Done!
        return affectedCount;
    }

    /**
     * Swap the priority of 2 certificates matching the OwnerID, usage and
     * partnerID for a certificate record from the table
     * @param certId1
     * 					certificate 1 ID to be used.
     * @param certId2
     * 					certificate 2 ID to be used.
     * 	
     */
    public static synchronized void swapPriority(String certId1, String certId2) throws EXMLException {
    	Connection conn = null;

        try {
            conn = Datastore.getConnection();
            swapPriority(conn,certId1,certId2);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 9007, certId1, certId2), sqlex);
        } finally {
            Datastore.releaseConnection(conn);
        }
	}
    
    /**
     * Swap the priority of 2 certificates matching the OwnerID, usage and
     * partnerID for a certificate record from the table
     * @param certId1
     * 					certificate 1 ID to be used.
     * @param certId2
     * 					certificate 2 ID to be used.
     * 	
     */
    private static synchronized void swapPriority(Connection conn, String certId1, String certId2) throws EXMLException {
        PreparedStatement stmt =  null;
 
        // Both certificates are loaded on separate connections from the datastore, not on conn. A
        // missing ID returns null, which is reported as a swap failure.
        CertData certificateDataByCertID1 = getCertificateDataByCertID(certId1);
        if (certificateDataByCertID1 == null)
            throw new EXMLException(SystemLog2.clientFormat(6, 9007, certId1, certId2), null);
        String ownerid1 = certificateDataByCertID1.getOwnerID();
        String partnerid1 = certificateDataByCertID1.getPartnerID();
        String usage1 = certificateDataByCertID1.getUsage();
        

        CertData certificateDataByCertID2 = getCertificateDataByCertID(certId2);
        if (certificateDataByCertID2 == null)
            throw new EXMLException(SystemLog2.clientFormat(6, 9007, certId1, certId2), null);
        String ownerid2 = certificateDataByCertID2.getOwnerID();
        String partnerid2 = certificateDataByCertID2.getPartnerID();
        String usage2 = certificateDataByCertID2.getUsage();
        
        // The owner, partner and usage checks compare case-insensitively and reject only when both
        // values are present. A null on either side lets that check pass.
        if ((null != ownerid1) && (null != ownerid2) && (!ownerid1.equalsIgnoreCase(ownerid2))) {
            ServiceException se = new ServiceException(SystemLog2.clientFormat(6, 9011, "OwnerID1="+ownerid1 + " OwnerId2="+ownerid2));
            throw new EXMLException(se.getMessage(), se);
        }
        if ((null != partnerid1) && (null != partnerid2) && (!partnerid1.equalsIgnoreCase(partnerid2))) {
            ServiceException se = new ServiceException(SystemLog2.clientFormat(6, 9011, "PartnerID1="+partnerid1 + " PartnerID2="+partnerid2));
    		throw new EXMLException(se.getMessage(), se);
        }
        
        if ((null != usage1) && (null != usage2) && (!usage1.equalsIgnoreCase(usage2))) {
    		ServiceException se = new ServiceException(SystemLog2.clientFormat(6, 9011, "Usage1="+usage1 + " Usage2="+usage2));
            throw new EXMLException(se.getMessage(), se);
        }
        
        // The priorities are those read above. A change to either row between the read and the
        // update is not detected here, except through the row count check further down.
        Integer priority1 = certificateDataByCertID1.getPriority();
        Integer priority2 = certificateDataByCertID2.getPriority();

		// The partner branch is chosen from the first certificate alone. A null partner selects
		// the default statement, which binds only owner and usage.
		try {			
			// Fill the priority placeholders of the swap statement
	    	if(partnerid1!=null){
	    		String sql = SQLStatements.getSql("cert.swap.priority");
	    		
	    		// The swap SQL has four '#' placeholders, filled in as priority1, priority2,
	    		// priority2, priority1. For example, priority1 = 0 and priority2 = 1 fills them as
	    		// 0, 1, 1, 0. The order must match the statement text, because replaceFirst fills
	    		// placeholders strictly left to right.
	    		sql = sql.replaceFirst("#", String.valueOf(priority1));
	    		sql = sql.replaceFirst("#", String.valueOf(priority2));
	    		sql = sql.replaceFirst("#", String.valueOf(priority2));
	    		sql = sql.replaceFirst("#", String.valueOf(priority1));
	    		
	    		// The statement is built from the filled-in SQL text, so a direct
	    		// conn.prepareStatement is used here instead of the prepared statement cache.
	    		stmt = conn.prepareStatement(sql);
	    		SQLWrappers.setCharString(stmt, 1, ownerid1);
	    		SQLWrappers.setCharString(stmt, 2, partnerid1);
	    		SQLWrappers.setString(stmt, 3, usage1);
	    	}
	    	else{
	    		String sql = SQLStatements.getSql("cert.swap.priority.default");
	    		
	    		sql = sql.replaceFirst("#", String.valueOf(priority1));
	    		sql = sql.replaceFirst("#", String.valueOf(priority2));
	    		sql = sql.replaceFirst("#", String.valueOf(priority2));
	    		sql = sql.replaceFirst("#", String.valueOf(priority1));
	    		
	    		stmt = conn.prepareStatement(sql);
	    		SQLWrappers.setCharString(stmt, 1, ownerid1);
	    		SQLWrappers.setString(stmt, 2, usage1);
	    	}
        
            // Execute the update
            if (2 != stmt.executeUpdate()) {
        		ServiceException se = new ServiceException(SystemLog2.clientFormat(6, 9007,certId1, certId2));
                throw new EXMLException(se.getMessage(), se);
            }
            
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 9007,certId1,certId2), sqlex);
        } finally {
        	
            SQLStatements.releaseStatement(stmt);
        }
	}

    /**
     * Make the given certificate the primary one by swapping its priority
     * with the current primary certificate of the same OwnerID, usage and
     * partnerID.
     * @param conn
     *            the conn to use for the update
     * @param ownerId
     *            string used to find certificate records
     * @param partnerId
     * 			  string used to find certificate records
     * @param usage
     * 			  string used to find certificate records
     * @param certId
     * 			  the certificate to make primary
     * 	
     */
	public static void setPrimaryCertificate(Connection conn, String ownerId, String partnerId, String usage, 
			String certId) throws EXMLException {
		
		String primaryCertificateId = null;
				
        try {
        	// Find the certificate for Priority = 0.
        	CertData primaryCertData = getCertificateDataWithPriority(conn, ownerId, partnerId, usage, 0);
        	if (primaryCertData == null)
        		throw new EXMLException(SystemLog2.clientFormat(6, 9007, primaryCertificateId, certId), null);
        	primaryCertificateId = primaryCertData.getCertificateID();
        	
        	// Asking to promote the certificate that is already primary is an error (9012), not a
        	// no-op. The IDs are compared case-insensitively.
        	if(primaryCertificateId.equalsIgnoreCase(certId)){
        		ServiceException se = new ServiceException(SystemLog2.clientFormat(6, 9012, certId));
        		throw new EXMLException(se.getMessage(), se);
        	}
        	
        	// Swap the priorities of the primary and the backup
        	swapPriority(conn, primaryCertificateId, certId);
        	
        	// Log to Activity Log Database
        	ActivityLogEntry msg = null;
        	// The activity log message differs by whether a partner is given; message 9014 also
        	// includes the partner ID.
        	if(partnerId == null){
    			msg = ActivityLogEntry.createMessage("Security", SystemLog2.serverFormat(6, 9013), 
        				SystemLog2.serverFormat(6, 9015,ownerId, usage, certId));
    			EventOperations.log(msg);
    		}
    		else{
    			msg = ActivityLogEntry.createMessage("Security", SystemLog2.serverFormat(6, 9013), 
        				SystemLog2.serverFormat(6, 9014,ownerId, usage, partnerId, certId));
    			EventOperations.log(msg);
    		}
        	
        } catch(EXMLException exmle) {
        	throw exmle;
        }
	}
    
    /**
     * Returns the first certificate from the select that has not yet expired at the current time,
     * for this owner, partner and usage, or null if none qualifies. A null or empty partner uses
     * the default statement.
     */
    private static CertData getUnexpiredCertificateData(Connection conn, String ownerId, String partnerId, String usage) 
    																		throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	if (  (partnerId != null) && (!partnerId.isEmpty()) ) {
                stmt = SQLStatements.prepareStatement(conn, "cert.select");
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setCharString(stmt, 2, partnerId);
                SQLWrappers.setString(stmt, 3, usage);
                // Expiry is measured against this JVM's clock at the moment of the query.
                SQLWrappers.setTimestamp(stmt, 4, new java.sql.Timestamp(System.currentTimeMillis()));
            }
            else
            {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.default");
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setString(stmt, 2, usage);
                SQLWrappers.setTimestamp(stmt, 3, new java.sql.Timestamp(System.currentTimeMillis()));
            }

            // Execute the select
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;

            IData cData = null;
            String certId = rs.getString(1);
            // Column 2 is the blob. It is null for keystore-backed rows, so cData stays null and
            // no chain or key is extracted.
            byte[] bytes = getBytesFromStream(rs, 2);
            if (bytes != null) {
                cData = (IData)IDataCodingUtil.wrappedBinDecode(bytes);
            }
            String keyStoreAliasName = rs.getString(3);
            String keyAliasName = rs.getString(4);
            
            int priority = rs.getInt(5);

            byte[][] chainBytes = null;
            byte[] keyBytes = null;
            if (cData != null) {
                IDataCursor c = cData.getCursor();
                if (c.first("chainBytes")) {
                    chainBytes = (byte[][])c.getValue();
                }
                if (c.first("keyBytes")) {
                    keyBytes = (byte[])c.getValue();
                }

                c.destroy();
            }
            
            CertData cd = null;
            try {
                if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                    cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName, priority);
                    
                    if(cd.getError()!=null)
                    	throw new EXMLException(cd.getError().getMessage(), cd.getError());
                }
                else{
                    cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes, priority);
                }
            } catch (EXMLException e) {
                // The reason is added in front of the original exception's information, so the
                // original cause is kept.
                throw e.prependInfo(SystemLog2.clientFormat(6, 1054));
            }
            return cd;
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1055, ownerId, partnerId, usage), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1056, ownerId, partnerId, usage, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * Extract a certificate from the table based on OwnerId, usage and partnerId
     * for the given certificate usage.
     * 
     * @param conn
     *            the conn to use for the search
     * @param ownerId
     *            string used to find certificate records
     * @param partnerId
     * 			  string used to find certificate records
     * @param usage
     * 			  string used to find certificate records
     */
    public static CertData getCertificateData(Connection conn, String ownerId, String partnerId, String usage)
            throws EXMLException {
    	
    	CertData cd = getUnexpiredCertificateData(conn, ownerId, partnerId, usage);
    	
    	// Find the backup and swap the certificate priority 
    	if(null!=cd && cd.getPriority()>0){
    		
    		// Find the certificate with zero priority.
    		CertData certificateDataWithPriorityZero = getCertificateDataWithPriority(conn, ownerId, partnerId, usage, 0);
    		
    		// Swap priority
    		swapPriority(conn, cd.getCertificateID(), certificateDataWithPriorityZero.getCertificateID());
    		
    		// Log to Activity Log
    		ActivityLogEntry msg = null;
			if(partnerId == null){
    			msg = ActivityLogEntry.createMessage("Security", SystemLog2.serverFormat(6, 9013), 
        				SystemLog2.serverFormat(6, 9015, ownerId, usage, cd.getCertificateID()));
    			EventOperations.log(msg);
    		}
    		else{
    			msg = ActivityLogEntry.createMessage("Security", SystemLog2.serverFormat(6, 9013), 
        				SystemLog2.serverFormat(6, 9014, ownerId, usage, partnerId, cd.getCertificateID()));
    			EventOperations.log(msg);
    		}
			
    		// Updates only the returned object to match the swapped database row. The other
    		// certificate's object is not touched.
    		cd.setPriority(0);
    	}
    	
    	return cd;
    	
    }
    
    /**
     * Extract a certificate from the table based on OwnerId, usage, partnerId
     * and priority.
     * 
     * @param conn
     *            the conn to use for the search
     * @param ownerId
     *            string used to find certificate records
     * @param partnerId
     * 			  string used to find certificate records
     * @param usage
     * 			  string used to find certificate records
     * @param priority
     * 			  priority of the certificate to find
     */
    public static CertData getCertificateDataWithPriority(Connection conn, String ownerId, String partnerId, String usage, int priority)
            throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	
        	if (  (partnerId != null) && (!partnerId.isEmpty()) ) {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.priority");
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setString(stmt, 2, usage);
                SQLWrappers.setString(stmt, 3, partnerId);
                SQLWrappers.setInteger(stmt, 4, priority);
            }
            else
            {
            	stmt = SQLStatements.prepareStatement(conn, "cert.select.priority.default");
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setString(stmt, 2, usage);
                SQLWrappers.setInteger(stmt, 3, priority);
            }

            // Execute the select
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;

            IData cData = null;
            String certId = rs.getString(1);
            byte[] bytes = getBytesFromStream(rs, 2);
            if (bytes != null) {
                cData = (IData)IDataCodingUtil.wrappedBinDecode(bytes);
            }
            String keyStoreAliasName = rs.getString(3);
            String keyAliasName = rs.getString(4);

            byte[][] chainBytes = null;
            byte[] keyBytes = null;
            if (cData != null) {
                IDataCursor c = cData.getCursor();
                if (c.first("chainBytes")) {
                    chainBytes = (byte[][])c.getValue();
                }
                if (c.first("keyBytes")) {
                    keyBytes = (byte[])c.getValue();
                }

                c.destroy();
            }
            
            CertData cd = null;
            try {
                // A keystore load error recorded in CertData is not checked here and is returned
                // with the object.
                if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                    cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName, priority);
                }
                else{
                    cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes, priority);
                }
            } catch (EXMLException e) {
                throw e.prependInfo(SystemLog2.clientFormat(6, 1054));
            }
            return cd;
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1055, ownerId, partnerId, usage), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1056, ownerId, partnerId, usage, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }
  
    
    /**
     * Extract all certificates from the table based on OwnerId, usage and partnerId
     * for the given certificate usage.
     * 
     * @param conn
     *            the conn to use for the search
     * @param ownerId
     *            string used to find certificate records
     * @param partnerId
     * 			  string used to find certificate records
     * @param usage
     * 			  string used to find certificate records
     */
    public static CertData[] getAllCertificateData(Connection conn, String ownerId, String partnerId, String usage)
            throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	if (  (partnerId != null) && (!partnerId.isEmpty()) ) {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.all");
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setCharString(stmt, 2, partnerId);
                SQLWrappers.setString(stmt, 3, usage);
            }
            else
            {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.all.default");
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setString(stmt, 2, usage);
            }

            // Execute the select
            rs = stmt.executeQuery();

            List<CertData> listCertData = new ArrayList<CertData>();
            
            // This counter is never read.
            int iterator = 0;
            while (rs.next()) {
	            IData cData = null;
	            String certId = rs.getString(1);
	            byte[] bytes = getBytesFromStream(rs, 2);
	            if (bytes != null) {
	                cData = (IData)IDataCodingUtil.wrappedBinDecode(bytes);
	            }
	            String keyStoreAliasName = rs.getString(3);
	            String keyAliasName = rs.getString(4);
	            
	            int priority = rs.getInt(5);
	
	            byte[][] chainBytes = null;
	            byte[] keyBytes = null;
	            if (cData != null) {
	                IDataCursor c = cData.getCursor();
	                if (c.first("chainBytes")) {
	                    chainBytes = (byte[][])c.getValue();
	                }
	                if (c.first("keyBytes")) {
	                    keyBytes = (byte[])c.getValue();
	                }
	
	                c.destroy();
	            }
	            
	            CertData cd = null;
	            try {
	                if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
	                    cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName, priority);
	                    
	                    if(cd.getError()!=null)
	                    	throw new EXMLException(cd.getError().getMessage(), cd.getError());
	                }
	                else{
	                    cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes, priority);
	                }
	            } catch (EXMLException e) {
	                throw e.prependInfo(SystemLog2.clientFormat(6, 1054));
	            }
	            
	            listCertData.add(cd);
	            
	            
            }// While End
            
            //List to Array
            return listCertData.toArray(new CertData[0]);
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1055, ownerId, partnerId, usage), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1056, ownerId, partnerId, usage, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * Extract all certificates from the table that use the given keystore alias.
     * 
     * @param keystoreAlias
     *            the keystore alias used to find certificate records
     */
    public static CertData[] getAllCertificateDataByKeystoreAlias(
  		  String keystoreAlias) throws EXMLException  {

		    List<CertData> certs = new ArrayList<CertData>();
		    Connection conn = null;
		    PreparedStatement stmt = null;
		    ResultSet rs = null;
		    
		    try {
		      conn = Datastore.getConnection();
		      stmt = SQLStatements.prepareStatement(conn, 
		                                            "cert.select.all.by.keystorealias");
		      stmt.clearParameters();
		      SQLWrappers.setCharString(stmt, 1, keystoreAlias);
		      rs = stmt.executeQuery();
		      while (rs.next()) {
		        CertData cert = new CertData();
		        cert.setCertificateID(rs.getString(1));
		        cert.setOwnerID(rs.getString(2));
		        cert.setPartnerID(rs.getString(3));
		        cert.setCertificateUsage(rs.getString(4));
		        cert.setKeyStoreAliasName(rs.getString(5));
		        cert.setKeyAliasName(rs.getString(6));
		        cert.setPriority(rs.getInt(7));
                certs.add(cert);
		      }
		    } catch (SQLException sqlex) {
		      Datastore.handleSQLException(conn, sqlex);
              throw new EXMLException(SystemLog2.clientFormat(3, 4382, sqlex.getLocalizedMessage()), sqlex);
		    }
		    finally
		    {
		    	SQLWrappers.close(rs);
		        SQLStatements.releaseStatement(stmt);
		        Datastore.releaseConnection(conn);
		    }
		    return certs.toArray(new CertData[certs.size()]);
	}
    
    /**
     * Extract a certificate from the table based on the unique
     * Certificate ID.
     * 
     * @param certId
     *            the certificate id of the certificate to return
     *
     */
    public static CertData getCertificateDataByCertID(String certId) throws EXMLException {
    	
        Connection conn = null;
        CertData cert = null;
        try {
            conn = Datastore.getConnection();
            cert = getCertificateDataByCertID(conn, certId);
        } catch (EXMLException exmlex) {
        	throw exmlex;
        } catch (java.sql.SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
        }
        finally {
            Datastore.releaseConnection(conn);
        }
        return cert;
        
    }
    
    /**
     * Extract a certificate from the table based on the unique
     * Certificate ID.
     * 
     * @param conn
     *            the conn to use for the search
     * @param certId
     *            the certificate id of the certificate to return
     */
    public static CertData getCertificateDataByCertID(Connection conn, String certId)
            throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "cert.select.certId");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, certId);

            // Execute the select
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;

            IData cData = null;
            //The rs follows the order of the select [OwnerId, PartnerId, Usage ]
            String ownerId = rs.getString(1);
            String partnerId = rs.getString(2);
            String usage = rs.getString(3);
            
            // This blob format contains a descriptor for the contained data
            byte[] bytes = getBytesFromStream(rs, 4);
            String keyStoreAliasName = rs.getString(5);
            String keyAliasName = rs.getString(6);
            int priority = rs.getInt(7);

            // The blob is decoded only after all the plain columns have been read.
            if (bytes != null) {
                cData = (IData)IDataCodingUtil.wrappedBinDecode(bytes);
            }

            byte[][] chainBytes = null;
            byte[] keyBytes = null;
            if (cData != null) {
                IDataCursor c = cData.getCursor();
                if (c.first("chainBytes")) {
                    chainBytes = (byte[][])c.getValue();
                }
                if (c.first("keyBytes")) {
                    keyBytes = (byte[])c.getValue();
                }

                c.destroy();
            }

            CertData cd = null;
            try {
                if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                    cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName, priority);
                }
                else{
                    cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes, priority);
                }
            } catch (EXMLException e) {
                // The lookup by ID uses its own message codes (1057 to 1059), so failures here can
                // be told apart from those of the combination lookups.
                throw e.prependInfo(SystemLog2.clientFormat(6, 1057));
            }
            return cd;
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1058, certId), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1059, certId, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * Extract the owner for a certificate from the table based on the unique
     * Certificate ID.
     * 
     * @param certId
     *            the certificate id of the certificate to return
     *            
     * @return  The owner ID of the certificate, or null if certificate not found.
     *
     */
    public static String getOwnerByCertID(String certId) throws EXMLException {
    	
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return getOwnerByCertID(conn, certId);
        } catch (java.sql.SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1059, certId, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(conn);
        }
    }
    
    /**
     * Extract the owner for a certificate from the table based on the unique
     * Certificate ID.
     * 
     * @param conn
     *            the conn to use for the search
     * @param certId
     *            the certificate id of the certificate to return
     *            
     * @return  The owner ID of the certificate, or null if certificate not found.
     */
    public static String getOwnerByCertID(Connection conn, String certId)
            throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String ownerId = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "cert.selectOwnerId.certId");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, certId);

            // Execute the select
            rs = stmt.executeQuery();
            if (rs.next()) {
                ownerId = rs.getString(1);
            }
            
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1059, certId, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
        
        // Returns null when the ID matches no row. An SQL error raises an exception instead.
        return ownerId;
    }

    /**
     * Extract all certificates from the table based on the ownerId
     * 
     * @param conn
     *            the conn to use for the search
     * @param ownerId
     *            string used in the select
     */
    public static Vector<CertData> getCertificateDataForOwner(Connection conn, String ownerId) throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "cert.select.forOwner");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ownerId);

            // Execute the select
            rs = stmt.executeQuery();

            Vector<CertData> v = new Vector<CertData>();
            while (rs.next()) {
                IData cData = null;
                // The rs follows the order of the select [CertId, PartnerId, Usage,...]
                String certId = rs.getString(1);
                String partnerId = rs.getString(2);
                String usage = rs.getString(3);
                
                // This blob format contains a descriptor for the contained data
                byte[] bytes = getBytesFromStream(rs, 4);
                String keyStoreAliasName = rs.getString(5);
                String keyAliasName = rs.getString(6);
                
                if (bytes != null) {
                    cData = (IData)IDataCodingUtil.wrappedBinDecode(bytes);
                }

                byte[][] chainBytes = null;
                byte[] keyBytes = null;
                if (cData != null) {
                    IDataCursor c = cData.getCursor();
                    if (c.first("chainBytes")) {
                        chainBytes = (byte[][])c.getValue();
                    }
                    if (c.first("keyBytes")) {
                        keyBytes = (byte[])c.getValue();
                    }

                    c.destroy();
                }

                CertData cd = null;
                try {
                    if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                        cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName);
                    }
                    else{
                        cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes);
                    }
                } catch (EXMLException e) {
                    throw e.prependInfo(SystemLog2.clientFormat(6, 1060));
                }
                v.addElement(cd);
            }
            if (!v.isEmpty())
                return v;
            return null;
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1061, ownerId), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1062, ownerId, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * Extract all certificates from the table based on the ownerId
     * 
     * @param conn
     *            the conn to use for the search
     * @param ownerId
     *            string used in the select
     */
    public static List<CertData> getAllCertificateDataForOwner(Connection conn, String ownerId) throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "cert.select.all.forOwner");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ownerId);

            // Execute the select
            rs = stmt.executeQuery();

            List<CertData> certList = new ArrayList<CertData>();
            
            while (rs.next()) {
                IData cData = null;
                // The rs follows the order of the select [CertId, PartnerId, Usage,...]
                String certId = rs.getString(1);
                String partnerId = rs.getString(2);
                String usage = rs.getString(3);
                
                // This blob format contains a descriptor for the contained data
                byte[] bytes = getBytesFromStream(rs, 4);
                String keyStoreAliasName = rs.getString(5);
                String keyAliasName = rs.getString(6);
                int priority = rs.getInt(7);
                
                if (bytes != null) {
                    cData = (IData)IDataCodingUtil.wrappedBinDecode(bytes);
                }

                byte[][] chainBytes = null;
                byte[] keyBytes = null;
                if (cData != null) {
                    IDataCursor c = cData.getCursor();
                    if (c.first("chainBytes")) {
                        chainBytes = (byte[][])c.getValue();
                    }
                    if (c.first("keyBytes")) {
                        keyBytes = (byte[])c.getValue();
                    }

                    c.destroy();
                }

                CertData cd = null;
                try {
                    if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                        cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName, priority);
                    }
                    else{
                        cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes, priority);
                    }
                } catch (EXMLException e) {
                    throw e.prependInfo(SystemLog2.clientFormat(6, 1060));
                }
                
                certList.add(cd);
            }
            if (!certList.isEmpty())
                return certList;
            return null;
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1061, ownerId), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1062, ownerId, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * Extract all certificates from the table based on the expired date
     * 
     * @param conn
     *            the conn to use for the search
     * @param ownerId
     *            string used in the select
     * @param expDate
     *            expired date used in the select
     */
    public static Vector<CertData> getCertificateDataForUpdate(Connection conn, String ownerId, Timestamp expDate)  throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	if( expDate == null )
        		throw new EXMLException(SystemLog2.clientFormat(6, 1063), null);
        	
            stmt = SQLStatements.prepareStatement(conn, "cert.select.forUpdt");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ownerId);
            SQLWrappers.setTimestamp(stmt, 2, expDate);

            // Execute the select
            rs = stmt.executeQuery();

            Vector<CertData> v = new Vector<CertData>();
            while (rs.next()) {
                IData cData = null;
                // The rs follows the order of the select [CertId, PartnerId, Usage,...]
                String certId = rs.getString(1);
                String partnerId = rs.getString(2);
                String usage = rs.getString(3);
                
                // This blob format contains a descriptor for the contained data
                byte[] bytes = getBytesFromStream(rs, 4);
                String keyStoreAliasName = rs.getString(5);
                String keyAliasName = rs.getString(6);
                
                if (bytes != null) {
                    cData = (IData)IDataCodingUtil.wrappedBinDecode(bytes);
                }

                byte[][] chainBytes = null;
                byte[] keyBytes = null;
                if (cData != null) {
                    IDataCursor c = cData.getCursor();
                    if (c.first("chainBytes")) {
                        chainBytes = (byte[][])c.getValue();
                    }
                    if (c.first("keyBytes")) {
                        keyBytes = (byte[])c.getValue();
                    }

                    c.destroy();
                }

                CertData cd = null;
                try {
                    if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                        cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName);
                    }
                    else{
                        cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes);
                    }
                } catch (EXMLException e) {
                    throw e.prependInfo(SystemLog2.clientFormat(6, 1064));
                }
                v.addElement(cd);
            }
            if (!v.isEmpty())
                return v;
            return null;
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1065, ownerId, expDate), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1066, ownerId, expDate, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * Extract all certificates from the table based on the partnerId and usage.
     * 
     * @param conn
     *            the conn to use for the search
     * @param partnerId
     *            string used in the select
     * @param usage
     *            string used in the select
     */
    public static Vector<CertData> getCertificateDataForPartnerAndUsage(Connection conn, String partnerId, String usage) throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "cert.select.ptnrNusg");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, partnerId);
            SQLWrappers.setCharString(stmt, 2, usage);

            // Execute the select
            rs = stmt.executeQuery();

            Vector<CertData> v = new Vector<CertData>();
            while (rs.next()) {
                IData cData = null;
                // The rs follows the order of the select [CertId, OwnerId, Cert Blob,...]
                String certId = rs.getString(1);
                String ownerId = rs.getString(2);
                
                // This blob format contains a descriptor for the contained data
                byte[] bytes = getBytesFromStream(rs, 3);
                String keyStoreAliasName = rs.getString(4);
                String keyAliasName = rs.getString(5);
                
                if (bytes != null) {
                    cData = (IData)IDataCodingUtil.wrappedBinDecode(bytes);
                }

                byte[][] chainBytes = null;
                byte[] keyBytes = null;
                if (cData != null) {
                    IDataCursor c = cData.getCursor();
                    if (c.first("chainBytes")) {
                        chainBytes = (byte[][])c.getValue();
                    }
                    if (c.first("keyBytes")) {
                        keyBytes = (byte[])c.getValue();
                    }

                    c.destroy();
                }

                CertData cd = null;
                try {
                    if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                        cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName);
                    }
                    else{
                        cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes);
                    }
                   
                } catch (EXMLException e) {
                    throw e.prependInfo(SystemLog2.clientFormat(6, 1067));
                }
                v.addElement(cd);
            }
            if (!v.isEmpty())
                return v;
            return null;
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1068, partnerId, usage), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1069, partnerId, usage, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * Reads the whole content of a binary column of the ResultSet.
     * 
     * @param rs
     *            the result set to read from
     * @param colIndex
     *            the index of the binary column
     * @return the column content, or null if there is no result set or no stream
     * @throws IOException
     * @throws SQLException
     */
    private static byte[] getBytesFromStream(ResultSet rs, int colIndex) throws IOException, SQLException {
        if (rs == null) {
            return null;
        }
        InputStream is = rs.getBinaryStream(colIndex);

        if (is == null) {
            return null;
        }

        byte[] content = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = null;
        int buffer_size = 1000;

        try {
            bis = new BufferedInputStream(is, buffer_size);
            int bytesRead;
            byte[] data = new byte[buffer_size];

            // Loops until read returns -1 at end of stream. A read of 0 bytes just repeats the
            // loop.
            while ((bytesRead = bis.read(data, 0, buffer_size)) >= 0) {
                baos.write(data, 0, bytesRead);
                baos.flush();
            }
            baos.flush();

            content = baos.toByteArray();
            return content;

        } finally {
            // Errors raised while closing are swallowed, so they cannot replace the content being
            // returned or an exception already in flight.
            try {
                if (baos != null) {
                    baos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception ionex) {
                // Do Nothing.
            }
        }
    }
}
