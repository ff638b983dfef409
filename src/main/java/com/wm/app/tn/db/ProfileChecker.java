/*
 * Answers yes/no and count questions about partner profile data by running count queries that are
 * looked up by key through SQLStatements. Each check prepares its statement, binds its arguments
 * in placeholder order, reads the first column of the first row, and turns that number into a
 * result: greater than zero, exactly one, or the raw count. Overloads that take no Connection
 * borrow one from Datastore and delegate to the overload that takes one. They route any
 * SQLException through Datastore.handleSQLException before rethrowing it, and release the
 * connection in finally. Overloads that are given a Connection leave it open for the caller, but
 * always close their result set and then release their statement.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Performs valiation checks for Profile service.
 */
public class ProfileChecker {
    
    /**
     * Constant used to indicate a contact type.
     */
    public static final int CONTACT_TYPE = 1;

    /**
     * Constant used to indicate a partner ID type.
     */
    public static final int ID_TYPE = 2;

    /**
     * Constant used to indicate a binary type.
     */
    public static final int BINARY_TYPE = 3;


    /**
     * Determine if the specified corp exists
     */
    public static boolean corpExists(String corpInternalID) throws SQLException {
        // con starts as null so the finally block can tell whether a connection was ever obtained;
        // if getConnection throws, the null check skips the release.
        Connection con = null;
        // Stays false unless the delegated query completes, though the method only reaches the
        // return on success.
        boolean exists = false; 
             
        try {
            // The connection is borrowed here and handed to the two-argument overload, which
            // neither closes nor releases it; this method alone owns its return to Datastore.
            con = Datastore.getConnection();
            exists = corpExists(con, corpInternalID);
        } catch (SQLException sqlex) {
            // The value returned by handleSQLException replaces con, so finally releases whatever
            // connection it hands back, or nothing if it returns null; the original exception is
            // rethrown so the caller still sees the failure.
            con = Datastore.handleSQLException(con, sqlex);
            throw sqlex;
        } finally {
            if (con != null)
                Datastore.releaseConnection(con);
        }
        return exists;
    }

    
    /**
     * Determine if the specified corp exists
     */
    public static boolean corpExists(Connection con, String corpInternalID) throws SQLException {
        // Both start as null so the finally block only cleans up what was actually created before
        // any failure in prepare, bind or execute.
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            // The SQL text lives behind the key "pro.count.corp"; this code only depends on the
            // query returning a count in its first column.
            pstmt = SQLStatements.prepareStatement(con, "pro.count.corp");
            SQLWrappers.setString(pstmt, 1, corpInternalID);
            rs  = pstmt.executeQuery();
            // With no row the result stays false; a count of 3 gives true and a count of 0 gives
            // false.
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            // The result set is closed before the statement is released back to SQLStatements, the
            // same order used by every check in this class.
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }

    
    /**
     * Determine if the specified remote partner exists
     */
    public static boolean remoteExists(Connection con, String remoteInternalID) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            // Same pattern as corpExists, but counts rows for the key "pro.count.remote" using the
            // partner's internal ID.
            pstmt = SQLStatements.prepareStatement(con, "pro.count.remote");
            SQLWrappers.setString(pstmt, 1, remoteInternalID);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }


    /**
     * Determine if the specified corp address record exists
     */
    public static boolean corpAddrExists(Connection con, String addressID) throws SQLException { 
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            // Counts rows under "pro.count.corpaddr" for a single address ID; no corp ID is bound,
            // so the match depends only on the address ID.
            pstmt = SQLStatements.prepareStatement(con, "pro.count.corpaddr");
            SQLWrappers.setString(pstmt, 1, addressID);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }

    /**
     * Determine if the specified contact exists
     */
    public static boolean contactExists(Connection con, String corpInternalID,
    		                                                  String contID) throws SQLException { 
    	PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            // Bind order matters: the corp internal ID goes to placeholder 1 and the contact ID to
            // placeholder 2, matching the query stored under "pro.count.contact".
            pstmt = SQLStatements.prepareStatement(con, "pro.count.contact");
            SQLWrappers.setString(pstmt, 1, corpInternalID);
            SQLWrappers.setString(pstmt, 2, contID);

            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }  	
    
    /**
     * Determine if the specified contact address record exists
     */
    public static boolean contactAddrExists(Connection con, String addressID) 
            throws SQLException { 
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            // Uses its own key, "pro.count.contaddr", separate from the corp address and general
            // address checks, though it binds the same single address ID.
            pstmt = SQLStatements.prepareStatement(con, "pro.count.contaddr");
            SQLWrappers.setString(pstmt, 1, addressID);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }
    
    /**
     * Determine if the specified address record exists
     */
    public static boolean addrExists(Connection con, String addressID) 
            throws SQLException { 
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            // The general address check, bound the same way as the corp and contact address checks
            // but run against the key "pro.count.addr".
            pstmt = SQLStatements.prepareStatement(con, "pro.count.addr");
            SQLWrappers.setString(pstmt, 1, addressID);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }    
    
    /**
     * Determine if the specified destination record exists
     */
    public static boolean destinationExists(Connection con, String ownerRef, 
            String protocol, boolean isDelivery) 
            throws SQLException { 
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            pstmt = SQLStatements.prepareStatement(con, "pro.count.destination");
            // Three placeholders in order: owner reference, protocol, and a delivery flag.
            SQLWrappers.setString(pstmt, 1, ownerRef); 
            SQLWrappers.setString(pstmt, 2, protocol);
            // The boolean is stored as an integer, so true binds 1 and false binds 0.
            pstmt.setInt(3, isDelivery? 1: 0);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }     

    /**
     * Determine if the specified destination record exists with the given id
     */    
    public static boolean destinationExists(Connection con, String destID) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            // This overload matches on the destination ID alone under a separate key, whereas the
            // four-argument overload matches on owner, protocol and delivery flag.
            pstmt = SQLStatements.prepareStatement(con, "pro.count.destination.id");
            SQLWrappers.setString(pstmt, 1, destID);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }

    /**
     * Determine if a destination record exists with the given protocol
     */
    public static boolean destExistsForProtocol(String protocol) throws SQLException {
        Connection con = null;
        boolean exists = false; 
             
        try {
            // Same borrow, delegate and release pattern as the single-argument corpExists.
            con = Datastore.getConnection();
            exists = destExistsForProtocol(con, protocol);
        } catch (SQLException sqlex) {
            con = Datastore.handleSQLException(con, sqlex);
            throw sqlex;
        } finally {
            if (con != null)
                Datastore.releaseConnection(con);
        }
        return exists;
    }

    /**
     * Determine if a destination record exists with the given protocol
     */
    public static boolean destExistsForProtocol(Connection con, String protocol) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
	        
	    try {
	        boolean exists = false;
	        // Counts destinations under "pro.count.destination.protocol" with only the protocol
	        // bound, so no owner or delivery flag narrows the match.
	        pstmt = SQLStatements.prepareStatement(con, "pro.count.destination.protocol");
	        SQLWrappers.setString(pstmt, 1, protocol);
	        rs  = pstmt.executeQuery();
	        if (rs.next()) 
	            exists = rs.getInt(1) > 0;
        
        return exists;
	    } finally {
	        if (rs != null)
	            rs.close();
	
	        if (pstmt != null)
	            SQLStatements.releaseStatement(pstmt);
        }
    }  
    
    /**
     * Determine if any ids are assigned for the specified internal id
     */
    public static boolean anyIdExists(String internalID) throws SQLException {
        boolean exists = false;
        // Unlike corpExists, the connection is fetched before the try, so a failure in
        // getConnection propagates directly without reaching handleSQLException or the finally
        // block.
        Connection con = Datastore.getConnection();
        try {         
            exists = anyIdExists(con, internalID);
            // Returning from inside try still runs finally, so the connection is released on
            // success as well.
            return exists;
        } catch (SQLException sqlex) {
            con = Datastore.handleSQLException(con, sqlex);
            throw sqlex;
        } finally {
            if (con != null) 
                Datastore.releaseConnection(con);
        }
    }
    
    /**
     * Determine if any ids are assigned for the specified internal id
     */
    public static boolean anyIdExists(Connection con, String internalID) 
            throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            // Uses the same key as countExistingIDs; this method only asks whether that count is
            // above zero, so for the same data it is true exactly when countExistingIDs returns
            // more than 0.
            pstmt = SQLStatements.prepareStatement(con, "pro.count.any.id");
            SQLWrappers.setString(pstmt, 1, internalID);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }
    
    /**
     * Determine if the specified id exists
     */
    public static boolean idExists(Connection con, String partnerID, int idType) 
            throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            pstmt = SQLStatements.prepareStatement(con, "pro.count.id");
            SQLWrappers.setString(pstmt, 1, partnerID); 
            // idType is bound as an int exactly as given; no check ties it to the type constants
            // declared above.
            pstmt.setInt(2, idType);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }
    
    /**
     * Determine if the specified id exists for other partners
     */
    public static boolean idExistsOtherPartners(Connection con, String partnerInternalID, String partnerID, int idType) 
            throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            // Counts under "pro.count.id.partners" with a different binding order from idExists:
            // the external partner ID goes first, the ID type second, and the partner's own
            // internal ID third.
            pstmt  = SQLStatements.prepareStatement(con, "pro.count.id.partners");
            SQLWrappers.setString(pstmt, 1, partnerID); 
            pstmt.setInt(2, idType); 
            SQLWrappers.setString(pstmt, 3, partnerInternalID); 
            rs  = pstmt.executeQuery();
            if (rs.next())
                exists = rs.getInt(1) > 0;
                // Despite its indentation, this return is not part of the if; it runs whether or
                // not a row came back, so a missing row gives false.
                return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }
    
    /**
     * Determine if the specified id exists for all partners including this one
     */
    public static boolean idExistsAllPartnersInclSelf(Connection con, String partnerInternalID, String partnerID, int idType) 
            throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            boolean exists = false;
            // Binds the same three values in the same order as idExistsOtherPartners; only the
            // query key differs.
            pstmt  = SQLStatements.prepareStatement(con, "pro.count.id.allPartnersInclSelf");
            SQLWrappers.setString(pstmt, 1, partnerID); 
            pstmt.setInt(2, idType); 
            SQLWrappers.setString(pstmt, 3, partnerInternalID); 
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
                return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }

    /**
     * Checks if the specified partner has exactly one ID of the 
     * specified type.
     */
    public static boolean isLastIdForIdType(String partnerID, int idType) throws SQLException {
        // As in anyIdExists, the connection is fetched outside the try, so a failure to obtain one
        // is not passed to handleSQLException.
        Connection con  = Datastore.getConnection();
        try {         
            return isLastIdForIdType(con, partnerID, idType);
        } catch (SQLException sqlex) {
            con = Datastore.handleSQLException(con, sqlex);
            throw sqlex;
        } finally {
            if (con != null) 
                Datastore.releaseConnection(con);
        }
    }
    
    /**
     * Checks if the specified partner has exactly one ID of the 
     * specified type.
     */
    public static boolean isLastIdForIdType(Connection con, String partnerID, int idType) 
            throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean isLastId = false;
            // The key "pro.count.id.type.partner" counts IDs of one type for one partner; the
            // caller's partnerID fills placeholder 1 and idType fills placeholder 2.
            pstmt = SQLStatements.prepareStatement(con, "pro.count.id.type.partner");
            SQLWrappers.setString(pstmt, 1, partnerID); 
            pstmt.setInt(2, idType);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                isLastId = rs.getInt(1) == 1;
            
            return isLastId;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }
    
    /**
     * Determine if the specified binary exists
     */
    public static boolean binaryExists(Connection con, String partnerID, int binType) 
            throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            pstmt = SQLStatements.prepareStatement(con, "pro.count.binary");
            SQLWrappers.setString(pstmt, 1, partnerID); 
            // The binary type is bound as a string through plain setString rather than
            // SQLWrappers; for example a binType of 3 is sent as "3". The typeExists check, by
            // contrast, binds its lookup value as an int.
            pstmt.setString(2, "" + binType);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }
    
    /**
     * Determine if the given type exists.
     */
    public static boolean typeExists(Connection con, int typeID, int lookupType) 
            throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            // typeID selects which lookup table's count query runs, while lookupType is the value
            // counted. For example, ID_TYPE (2) selects "pro.count.id.type".
            if (typeID == CONTACT_TYPE)
                pstmt = SQLStatements.prepareStatement(con, "pro.count.contact.type");
            else if (typeID == ID_TYPE)
                pstmt = SQLStatements.prepareStatement(con, "pro.count.id.type");
            else if (typeID == BINARY_TYPE) 
                pstmt = SQLStatements.prepareStatement(con, "pro.count.binary.type");  
            else
                throw new IllegalArgumentException(SystemLog2.clientFormat(2, 1007));
            
            // All three selectable queries take a single int placeholder, so one bind serves every
            // branch.
            pstmt.setInt(1, lookupType);
                   
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }
    
    /**
     * Check if a profile group exists for the specified type.
     */
    public static boolean groupExists(Connection con, int type) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            pstmt = SQLStatements.prepareStatement(con, "pro.count.group");
            // The group type is bound as an int directly on the statement, not through
            // SQLWrappers.
            pstmt.setInt(1, type);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;
            
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }
    
    /**
     * Check if a profile field exists for the specified ID.
     */
    public static boolean fieldExists(Connection con, String id) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            // Matches a profile field by its string ID, unlike fieldsExist, which counts the
            // fields in a group.
            pstmt = SQLStatements.prepareStatement(con, "pro.count.field");
            SQLWrappers.setString(pstmt, 1, id);
            rs  = pstmt.executeQuery();
            if (rs.next())
                exists = rs.getInt(1) > 0;
            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }
    
    /**
     * Check if a field exists for the specified group.
     */
    public static boolean fieldsExist(Connection con, short group) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        
        try {
            boolean exists = false;
            pstmt = SQLStatements.prepareStatement(con, "pro.count.fields");
            // The group is bound with setShort to match the short parameter; the method is true
            // when the group has at least one field.
            pstmt.setShort(1, group);
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                exists = rs.getInt(1) > 0;

            return exists;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }
    
    /**
     * Count all IDs assigned to partner
     * @param partnerID The ID of the partner for which this call is 
     * made.
     * @return The number of identities assigned to the specified partner
     */    
    public static int countExistingIDs(String partnerID) throws SQLException {
        // Same outside-the-try connection handling as anyIdExists, but it passes the raw count
        // through instead of a boolean.
        Connection con  = Datastore.getConnection();
        try {         
            return countExistingIDs(con, partnerID);
        } catch (SQLException sqlex) {
            con = Datastore.handleSQLException(con, sqlex);
            throw sqlex;
        } finally {
            if (con != null) 
                Datastore.releaseConnection(con);
        }
    }
    
    /**
     * Count all IDs assigned to partner
     * @param con The database connection to use.
     * @param partnerID The ID of the partner for which this call is 
     * made.
     * @return The number of identities assigned to the specified partner
     */
    public static int countExistingIDs(Connection con, String partnerID) 
            throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs            = null;
        // Starts at 0, so a query that returns no row reports zero IDs rather than failing.
        int count               = 0;
        
        try {
            // Shares the "pro.count.any.id" key with anyIdExists, so both methods read the same
            // count.
            pstmt = SQLStatements.prepareStatement(con, "pro.count.any.id");
            SQLWrappers.setString(pstmt, 1, partnerID); 
            rs  = pstmt.executeQuery();
            if (rs.next()) 
                count = rs.getInt(1);
            
            return count;
        } finally {
            if (rs != null)
                rs.close();

            if (pstmt != null)
                SQLStatements.releaseStatement(pstmt);
        }
    }
}
