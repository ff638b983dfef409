/*
 * Runs the certificate quick search. The query starts from the cert.select.any statement text. In
 * MWS mode, for users that RoleBasedAccess does not mark as privileged, a profile clause narrows
 * the results. The method binds the ID, owner, partner and usage filters and a clamped expiration
 * range. Each row becomes a map keyed by column-style names. The row's subject name comes from the
 * keystore when both alias columns are non-blank, and otherwise from the certificate data stored
 * in the row. Both paths parse the first entry of a chainBytes array with bytesToCertificate.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.security.CertUtil;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** 
 * Class SimpleSearchSupport
 * common methods which execute the sql which
 * fetches the results for various quick search business objects
 * 
 */

public class SimpleSearchSupport {

    /**
     * The caller owns conn; this method never releases it. The result is a Collection of HashMap
     * rows in result order. A row whose keystore lookup throws EXMLException is left out instead
     * of failing the whole search.
     */
    public static Collection fetchtCertificateData(Connection conn,
            String certId, String ownerIdPattern, String partnerIdPattern,
            String usagePattern, java.util.Date minExpDt, java.util.Date maxExpDt)
            throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String keyStoreAliasName;
        String keyAliasName;
        String certSubject;

        try {
            String sql = SQLStatements.getSql("cert.select.any");
            StringBuffer buf = new StringBuffer(sql);

            // The profile clause is appended after the base text inside "and ( ... )", so it
            // further restricts the base conditions.
            if (Config.isMWS() && !RoleBasedAccess.isPrivilagedUser()) { // check for DLS
                ProfileQuery pq = new ProfileQuery();
                String dls2query = pq.getDLSWhereClause();
                // Map the profile clause onto the certificate query's aliases and owner column
                dls2query = dls2query.replaceAll("vprof", "VC");
                dls2query = dls2query.replaceAll(" p.PartnerID", " OwnerID");
                buf.append("and ( ");
                buf.append(dls2query);
                buf.append(" ) ");
            }
            stmt = conn.prepareStatement(buf.toString());
            stmt.clearParameters();
            // ppNdx counts positions: eight string parameters, two per filter, fill positions 1 to
            // 8, and the two timestamps fill 9 and 10.
            int ppNdx = 1;
            // Each filter is bound twice; a missing filter is sent as the literal "NULL"
            SQLWrappers.setCharString(stmt, ppNdx++, certId != null ? certId : "NULL");
            SQLWrappers.setCharString(stmt, ppNdx++, certId != null ? certId : "NULL");
            SQLWrappers.setCharString(stmt, ppNdx++, ownerIdPattern != null ? ownerIdPattern : "NULL");
            SQLWrappers.setCharString(stmt, ppNdx++, ownerIdPattern != null ? ownerIdPattern : "NULL");
            SQLWrappers.setCharString(stmt, ppNdx++, partnerIdPattern != null ? partnerIdPattern : "NULL");
            SQLWrappers.setCharString(stmt, ppNdx++, partnerIdPattern != null ? partnerIdPattern : "NULL");
            SQLWrappers.setCharString(stmt, ppNdx++, usagePattern != null ? usagePattern : "NULL");
            SQLWrappers.setCharString(stmt, ppNdx++, usagePattern != null ? usagePattern : "NULL");
            // Clamp the expiration range to [1970-01-01, now + 10 years]
            Calendar lbDt = Calendar.getInstance(); lbDt.set(1970, 0, 1, 0, 0, 0);
            Calendar ubDt = Calendar.getInstance(); ubDt.add(Calendar.YEAR, 10);
            // Calendar.set does not clear milliseconds, so lbDt keeps the current millisecond
            // value. For example, a minimum date in 1960 is raised to 1970-01-01 00:00:00 local
            // time, and a maximum date 50 years ahead is cut to now plus 10 years.
            if (minExpDt != null && minExpDt.before(lbDt.getTime()))
                minExpDt = lbDt.getTime();
            if (maxExpDt != null && maxExpDt.after(ubDt.getTime()))
                maxExpDt = ubDt.getTime();
            // A null bound falls back to the clamp limit, so omitting both searches the whole 1970
            // to now-plus-10-years range.
            SQLWrappers.setTimestamp(stmt, ppNdx++, minExpDt != null ? new Timestamp(minExpDt.getTime()) : new Timestamp(lbDt.getTimeInMillis()));
            SQLWrappers.setTimestamp(stmt, ppNdx++, maxExpDt != null ? new Timestamp(maxExpDt.getTime()) : new Timestamp(ubDt.getTimeInMillis()));
            rs = stmt.executeQuery();
            Collection results = new ArrayList();
            while (rs.next()) {
                Map<String,Object> resRow = new HashMap<String,Object>();
                // The alias columns are read before the row is built because they decide where the
                // subject name comes from.
                keyStoreAliasName = rs.getString("KeystoreAlias");
                keyAliasName = rs.getString("KeyAlias");
                certSubject = null;
                try {
                    // Both aliases must be non-null and non-blank after trimming; otherwise the
                    // subject comes from the stored certificate data below.
                    if (keyStoreAliasName != null && keyStoreAliasName.trim().length() > 0 && keyAliasName != null && keyAliasName.trim().length() > 0) {
                        certSubject = getSubjectFromKeystore(keyStoreAliasName, keyAliasName);
                    }
                } catch (EXMLException exml) {
                    // Skip entries whose keystore or key alias cannot be resolved
                    continue;
                }
                resRow.put("CERTID", rs.getString("CertID"));
                resRow.put("OWNERID", rs.getString("OwnerID"));
                resRow.put("fromPartner.CORPORATIONNAME", rs.getString("fromPartnerCorporationName"));
                resRow.put("fromPartner.ORGUNITNAME", rs.getString("fromPartnerOrgUnitName"));
                resRow.put("PARTNERID", rs.getString("toPartnerID"));
                resRow.put("toPartner.CORPORATIONNAME", rs.getString("toPartnerCorporationName"));
                resRow.put("toPartner.ORGUNITNAME", rs.getString("toPartnerOrgUnitName"));
                resRow.put("USAGE", rs.getString("Usage"));
                byte[] certData = null;
                // Stored data is tried as a Blob first. Any exception on that path switches to
                // reading the column with getBytes.
                if (certSubject == null) {
                    try {
                        Blob cDataBlob = rs.getBlob("CertificateData");
                        certData = cDataBlob.getBytes(0, (int)cDataBlob.length());
                    }
                    catch (Exception exp) {
                        certData = rs.getBytes("CertificateData");
                    }
                    // The subject may still be null here, for example when the column is empty or
                    // the data cannot be decoded. The row is kept with a null subject.
                    certSubject = getSubjectNameFromCertData(certData);
                }
                resRow.put("subject", certSubject);
                resRow.put("EXPIRATIONDATE", rs.getTimestamp("ExpirationDate"));
                results.add(resRow);
            }
            return results;
        } catch (SQLException sqlex) {
        	sqlex.printStackTrace();
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(
                        6, 1062, "fetchtCertificateData", sqlex
                        .getLocalizedMessage()), sqlex);
        } finally {
            // Runs on both success and failure, so the result set is closed and the statement
            // released even when the query throws.
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * Fetches certificate IData for the two aliases from CertUtil and uses the first element of
     * its chainBytes array. EXMLException from the lookup propagates, and fetchtCertificateData
     * then skips the row. Returns the subject name in the default RFC 2253 form of
     * X500Principal.getName, or null if parsing fails.
     */
    private static String getSubjectFromKeystore(String keyStoreAliasName, String keyAliasName)
            throws EXMLException {
        byte[] certData = null;
        String subject = null;
        X509Certificate x509Cert = null;
        IData certIData = null;
        certIData = CertUtil.getCertificateDataFromKeystore(
                keyStoreAliasName, keyAliasName);
        // The cursor is destroyed once chainBytes has been read.
        IDataCursor certDataCur = certIData.getCursor();
        if (certDataCur.first("chainBytes")) {
            byte[][] certDataChain = (byte[][]) certDataCur.getValue();
            certData = certDataChain[0];
        }
        certDataCur.destroy();
        x509Cert = bytesToCertificate(certData);
        if (x509Cert != null && x509Cert.getSubjectX500Principal() != null) {
            subject = x509Cert.getSubjectX500Principal().getName();
        }
        return subject;
    }

    /**
     * Decodes stored bytes with wrappedBinDecode and expects IData holding chainBytes. Returns
     * null for null input, a decode IOException, a missing or empty chain, or a certificate that
     * will not parse.
     */
    private static String getSubjectNameFromCertData(byte[] bytes) {
        IData cData = null;
        if (bytes != null) {
            try {
                cData = (IData) IDataCodingUtil.wrappedBinDecode(bytes);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
            // Stays null when the decoded IData is null or has no chainBytes key, and that leads
            // to the null return below.
            byte[][] chainBytes = (byte[][]) null;
            if (cData != null) {
                IDataCursor c = cData.getCursor();
                if (c.first("chainBytes"))
                    chainBytes = (byte[][]) c.getValue();
                c.destroy();
            }
            if (chainBytes == null || chainBytes.length == 0)
                return null;
            X509Certificate x509Cert = bytesToCertificate(chainBytes[0]);
            if (x509Cert != null && x509Cert.getSubjectX500Principal() != null) {
                return x509Cert.getSubjectX500Principal().getName();
            }
        }
        return null;
    }

    /**
     * Parses one X.509 certificate. A CertificateException is printed and turned into a null
     * return, so callers check for null instead of catching.
     */
    private static X509Certificate bytesToCertificate(byte[] bytes) {
        X509Certificate cert = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try {
            CertificateFactory certFac = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) certFac.generateCertificate(bais);
        }
        catch (CertificateException ce) {
            ce.printStackTrace();
            System.out.println("CertificateException" + ce.getMessage());
        }
        return cert;
    }
}
