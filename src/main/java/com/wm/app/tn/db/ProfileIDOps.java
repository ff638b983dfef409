package com.wm.app.tn.db;

import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides operations to query profile IDs.
 */
public class ProfileIDOps {

    /**
     * Gets the host ID;
     */
    public static String getHostID()
      throws SQLException, ProfileStoreException {
        Connection conn = null;
        String   id = null;
        
        try {
            conn =  Datastore.getConnection();
            // The connection is obtained and released here; the overload taking a Connection
            // leaves the caller's connection open.
            id = getHostID(conn);
        }
        catch (SQLException sqlex) {
            // The handler may return a different connection, and that returned one is the one
            // released in finally.
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (conn != null) Datastore.releaseConnection(conn);
        }
        return id;
    }   // getHostID


    /**
     * Gets the host ID. 
     *
     * @param conn - the database connection
     */
    public static String getHostID(Connection conn)
      throws SQLException, ProfileStoreException {
        
        String         id = null;
        PreparedStatement stmt = null;
        
        // No try/finally guards this method, so an exception from the query leaves the result set
        // open and the statement unreleased.
        stmt = SQLStatements.prepareStatement(conn, "pro.select.hostid");
        // The single boolean parameter selects the host profile's ID; with no matching row the
        // result is null.
        SQLWrappers.setBoolean(stmt, 1, true);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            id = rs.getString(1);
        }
            
        rs.close();
        SQLStatements.releaseStatement(stmt);
            
        return id;
    }   // getHostID
    
    
    /**
     * Gets the internal ID for the specified external ID. 
     *
     * @param extID - the external ID
     * @param extIDType - the type of the external ID
     */
    public static String getInternalID(String extID, int extIDType)
      throws SQLException, ProfileStoreException {

        Connection conn = null;
        String   id = null;
        
        try {
            conn =  Datastore.getConnection();
            id = getInternalID(conn, extID, extIDType);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (conn != null) Datastore.releaseConnection(conn);
        }
        return id;
    }   // getInternalID
    
    
    /**
     * Gets the internal ID for the specified external ID. 
     *
     * @param conn - the database connection
     * @param extID - the external ID
     * @param extIDType - the type of the external ID
     */
    public static String getInternalID(Connection conn, String extID, int extIDType)
      throws SQLException, ProfileStoreException {
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String         id = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "pro.select.intid");
            SQLWrappers.setString(stmt, 1, extID);
            // The ID type is bound as a plain int, while string values go through SQLWrappers.
            stmt.setInt(2, extIDType);
            // The third parameter is fixed to false, unlike getHostID which binds true in the same
            // kind of flag.
            SQLWrappers.setBoolean(stmt, 3, false);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                id = rs.getString(1);
            }
        }
        finally {
            if (rs != null) rs.close();
            if (stmt != null) SQLStatements.releaseStatement(stmt);
        }
        // Null is returned when no row matches; only the first row is used if several do.
        return id;
    }   // getInternalID
    

    /**
     * Gets the external ID for the internal ID. 
     *
     * @param intID - the internal ID
     * @param extIDType - the external ID type
     */
    public static String getExternalID(String intID, int extIDType)
      throws SQLException, ProfileStoreException {
          
        Connection conn = null;
        String   id = null;
        
        try {
            conn =  Datastore.getConnection();
            id = getExternalID(conn, intID, extIDType);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (conn != null) Datastore.releaseConnection(conn);
        }
        return id;
    }   // getExternalID


    /**
     * Gets the external ID for the internal ID. 
     *
     * @param conn - the database connection
     * @param intID - the internal ID
     * @param extIDType - the external ID type
     */
    public static String getExternalID(Connection conn, String intID, int extIDType)
      throws SQLException, ProfileStoreException {
                  
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String         id = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "pro.select.extid");
            SQLWrappers.setString(stmt, 1, intID);
            stmt.setInt(2, extIDType);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                id = rs.getString(1);
            }
            
            // When no ID of the requested type exists and that type is the default, a second query
            // by internal ID alone supplies the value.
            if ( id == null && 
                 extIDType == ProfileStore.getDefaultIDType() ) {
                // The first statement and result set are closed here before stmt and rs are
                // reassigned.
                rs.close();
                rs = null;
                SQLStatements.releaseStatement(stmt);
                stmt = null;
                stmt = SQLStatements.prepareStatement(conn, "pro.select.ids");
                SQLWrappers.setString(stmt, 1, intID);
                
                rs = stmt.executeQuery();
                
                if (rs.next()) {
                    id = rs.getString(1);
                }
            }
        }
        finally {
            if (rs != null) rs.close();
            if (stmt != null) SQLStatements.releaseStatement(stmt);
        }
        
        // Stored IDs may carry padding; the returned value is trimmed, and null stays null.
        if (id != null) {
            return id.trim();
        }
        return null;
        
    }   // getExternalID


    
    
    /**
     * Gets all external IDs of the given type for the internal ID.
     *
     * @param intID - the internal ID
     * @param extIDType - the type of the external ID
     */
    public static String[] getExternalIDs(String intID, int extIDType)
      throws SQLException, ProfileStoreException {
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "pro.select.extid");
            SQLWrappers.setString(stmt, 1, intID);
            stmt.setInt(2, extIDType);
            
            rs = stmt.executeQuery();
            String id = null;
            
            Vector v_ids = new Vector();  
                        
            // Null column values are skipped and the rest trimmed, so rows with nulls do not
            // appear in the result.
            while (rs.next()) {
                id = rs.getString(1);
                if (id != null) {
                    v_ids.addElement(id.trim());
                }
            }
    
            // An empty result is reported as null rather than an empty array; callers must check
            // for null.
            if ( v_ids.size() > 0) {
                String[] ids = new String[v_ids.size()];
                v_ids.copyInto(ids);
                return ids;
            }

            return null;
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (rs != null) rs.close();
            if (stmt != null) SQLStatements.releaseStatement(stmt);
            if (conn != null) Datastore.releaseConnection(conn);
        }
    }   // getExternalIDs
    
    
    /**
     * Get the internal ID/external ID map
     */
    public static Hashtable getIDMap(int idType)
      throws SQLException, ProfileStoreException {
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "pro.select.id.map");
            stmt.setInt(1, idType);

            rs = stmt.executeQuery();

            // Keys are internal IDs and values external IDs; a later row with the same internal ID
            // replaces the earlier entry, and a null key or value from the database would throw
            // NullPointerException from Hashtable.
            Hashtable map = new Hashtable();

            while (rs.next()) {
                map.put(rs.getString(1), // iid
                        rs.getString(2)); // eid
            }

            return map;
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (rs != null) rs.close();
            if (stmt != null) SQLStatements.releaseStatement(stmt);
            if (conn != null) Datastore.releaseConnection(conn);
        }
    }   // getIDMap
    


	
    /**
     * Gets the internal ID for the specified partner ID ID (a.k.a. partner ID key). 
     *
     * @param idKey - the partner ID ID
     */
    public static String getInternalIDByPartnerIDID(String idKey)
      throws SQLException, ProfileStoreException {

        Connection conn = null;
        String   id = null;
        
        try {
            conn =  Datastore.getConnection();
            id = getInternalIDByPartnerIDID(conn, idKey);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (conn != null) Datastore.releaseConnection(conn);
        }
        return id;
    }	// getInternalIDByPartnerIDID
     
     
    /**
     * Gets the internal ID for the specified partner ID ID (a.k.a. partner ID key). 
     *
     * @param conn - the database connection
     * @param idKey - the partner ID ID
     */
    public static String getInternalIDByPartnerIDID(Connection conn, String idKey)
      throws SQLException, ProfileStoreException {
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String  id = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "pro.select.intidByIdKey");
            SQLWrappers.setString(stmt, 1, idKey);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                id = rs.getString(1);
            }
        }
        finally {
            if (rs != null) rs.close();
            if (stmt != null) SQLStatements.releaseStatement(stmt);
        }
        
        return id;
    }   // getInternalIDByPartnerIDID
    
    
    /**
     * Gets the type for the specified partner ID ID (partner ID key). 
     *
     * @param idKey - the partner ID ID
     */
    public static int getIDTypeByPartnerIDID(String idKey)
      throws SQLException, ProfileStoreException {

        Connection conn = null;
        // -1 is the result when no row matches the key.
        int   id = -1;
        
        try {
            conn =  Datastore.getConnection();
            id = getIDTypeByPartnerIDID(conn, idKey);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (conn != null) Datastore.releaseConnection(conn);
        }
        return id;
    }	// getIDTypeByPartnerIDID
     
     
    /**
     * Gets the type for the specified partner ID ID (partner ID key). 
     *
     * @param conn - the database connection
     * @param idKey - the partner ID ID
     */
    public static int getIDTypeByPartnerIDID(Connection conn, String idKey)
      throws SQLException, ProfileStoreException {
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // -1 stays the result when no row matches; the first row wins otherwise.
        int  id = -1;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "pro.select.idTypeByIdKey");
            SQLWrappers.setString(stmt, 1, idKey);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                id = rs.getInt(1);
            }
            
            return id;
        }
        catch (SQLException sqlex) {
            // The returned connection is assigned only locally; the caller still owns and releases
            // its own connection.
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (rs != null) rs.close();
            if (stmt != null) SQLStatements.releaseStatement(stmt);
        }
    }		// getIDTypeByPartnerIDID	



    /**
     * Gets the internal IDs for the specified group. 
     *
     * @param groupID - the group id
     */
    public static String[] getInternalIDsByGroup(String groupID)
      throws SQLException, ProfileStoreException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        Vector pIDs = new Vector();
        
        try {
            conn =  Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "select.pIDs.by.group");
            SQLWrappers.setString(stmt, 1, groupID);
            
            rs = stmt.executeQuery();
            
            while ( rs.next() ) {
                pIDs.addElement(rs.getString(1));
            }
            
            // Returns null instead of an empty array when the group has no members.
            if ( pIDs.size() > 0 ) {
                String[] array = new String[pIDs.size()];
                // Vector.toArray fills the presized array in place, so array holds the IDs in
                // query order.
                pIDs.toArray(array);
                return array;
            } 
            
            return null;
         
        }
        catch (SQLException sqlex) {
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        }
        finally {
          if (rs != null) rs.close();
          if (stmt != null) SQLStatements.releaseStatement(stmt);
          if (conn != null) Datastore.releaseConnection(conn);
        }
      
    }   // getInternalIDsByGroup	


    /**
     * Gets the internal ID for the specified destination ID. 
     *
     * @param conn - the database connection
     * @param destKey - the destination ID
     */
    public static String getInternalIDByDestinationID(Connection conn, String destKey)
      throws SQLException, ProfileStoreException {
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String  id = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "pro.select.intidByDestKey");
            SQLWrappers.setString(stmt, 1, destKey);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                id = rs.getString(1);
            }
        }
        finally {
            if (rs != null) rs.close();
            if (stmt != null) SQLStatements.releaseStatement(stmt);
        }
        
        return id;
    }// getInternalIDByDestinationID
    
    
    /**
     * Gets the internal ID for the specified destination ID. 
     *
     * @param destKey - the destination ID
     */
    public static String getInternalIDByDestinationID(String destKey)
      throws SQLException, ProfileStoreException {

        Connection conn = null;
        String   id = null;
        
        try {
            conn =  Datastore.getConnection();
            id = getInternalIDByDestinationID(conn, destKey);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (conn != null) Datastore.releaseConnection(conn);
        }
        return id;
    }// getInternalIDByDestinationID
    
    
    
    /**
     * Gets the external ID object for the specified internal ID. 
     *
     * @param intID - the internal ID
     * @param extIDType - the partner ID type
     */
    public static ID getExternalIDObject(String intID, int extIDType)
      throws SQLException, ProfileStoreException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn =  Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "pro.select.id");

            SQLWrappers.setString(stmt, 1, intID);
            stmt.setInt(2, extIDType);
            
            rs = stmt.executeQuery();
            // Only the first row is turned into an ID; columns map to external ID, type, internal
            // ID, key and sequence number in that order.
            if (rs.next()) {
                ID id = new ID();
                id.setExternalID(rs.getString(1)); 
                id.setIDType(rs.getInt(2)); 
                id.setInternalID(rs.getString(3));
                id.setIDKey(rs.getString(4)); 
                id.setSeqNo(rs.getShort(5)); 
                
                return id;
            }
            
            // Same default-type fallback as getExternalID: with no row of the requested type, the
            // first ID found by internal ID alone is returned.
            if (extIDType == ProfileStore.getDefaultIDType()) {
                // The first statement and result set are closed here before stmt and rs are
                // reassigned.
                rs.close();
                rs = null;
                SQLStatements.releaseStatement(stmt);
                stmt = null;
                stmt = SQLStatements.prepareStatement(conn, "pro.select.ids");
                SQLWrappers.setString(stmt, 1, intID);
                
                rs = stmt.executeQuery();
                if (rs.next()) {
                    ID id = new ID();
                    id.setExternalID(rs.getString(1)); 
                    id.setIDType(rs.getInt(2)); 
                    id.setInternalID(rs.getString(3));
                    id.setIDKey(rs.getString(4)); 
                    id.setSeqNo(rs.getShort(5)); 
                    
                    return id;
                }
            }

            // Null means no ID of that type, and for the default type no ID at all, exists.
            return null;
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (rs != null) rs.close();
            if (stmt != null) SQLStatements.releaseStatement(stmt);
            if (conn != null) Datastore.releaseConnection(conn);
        }
    }   // getExternalIDObject
    
    
    /**
     * Gets the internal IDs by the delete status. 
     *
     * @param delStatus - the delete status
     */
    public static String[] getInternalIDsByDeleteStatus(int delStatus)
      throws SQLException, ProfileStoreException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        Vector pIDs = new Vector();
        
        try {
            conn =  Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "pro.select.pIds.by.delstatus");
            stmt.setInt(1, delStatus);
            
            rs = stmt.executeQuery();
            
            while ( rs.next() ) {
                pIDs.addElement(rs.getString(1));
            }
            
            // No profile with this delete status gives null, not an empty array.
            if ( pIDs.size() > 0 ) {
                String[] array = new String[pIDs.size()];
                pIDs.toArray(array);
                return array;
            } 
            
            return null;
         
        }
        catch (SQLException sqlex) {
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        }
        finally {
          if (rs != null) rs.close();
          if (stmt != null) SQLStatements.releaseStatement(stmt);
          if (conn != null) Datastore.releaseConnection(conn);
        }
      
    }   // getInternalIDsByDeleteStatus	
}   // ProfileIDOps
