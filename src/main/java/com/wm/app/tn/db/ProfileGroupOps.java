package com.wm.app.tn.db;

import com.wm.app.tn.profile.ProfileStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Provides operations to manipulate partner profile/group relationships.
 * Affected profiles are removed from the profile cache and a profile
 * change is announced after each modification.
 */
public class ProfileGroupOps {
    
    /**
     * Adds the given profile group ID to the specified profile.
     *
     * @param conn - the database connection
     * @param partnerID - the ID of the profile to add the group ID to
     * @param groupID - the group ID to be added to the profile
     */
    public static int addProfileGroup(Connection conn, String partnerID, String groupID)
        throws SQLException {
            
        PreparedStatement stmt = null;
        int count;

        try {
            stmt = SQLStatements.prepareStatement(conn, "insert.ptnrprofgrp");
            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, partnerID);
            SQLWrappers.setCharString(stmt, 2, groupID);
            count = stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            // The handler is given the connection before the original exception is rethrown
            // unchanged to the caller.
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }

        // Cache eviction and notification follow the finally block, so they only run when the
        // insert succeeded; a thrown SQLException skips them.
        ProfileCacheOps.removeFromProfiles(partnerID);
        ProfileStore.notifyProfileChange(partnerID);

        return count;
    }   // addProfileGroup
    

    /**
     * Adds the given profile group IDs to the specified profile.
     *
     * @param conn - the database connection
     * @param partnerID - the ID of the profile to add the group IDs to
     * @param groupIDs - the group IDs to be added to the profile
     */
    public static int addProfileGroups(Connection conn, String partnerID, String[] groupIDs)
        throws SQLException {
            
        // A null or empty array returns 0 before any statement is prepared, so no cache eviction
        // or notification happens.
        if ( groupIDs == null || groupIDs.length == 0 ) {
            return 0;
        }

        PreparedStatement stmt = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "insert.ptnrprofgrp");
            
            for (int i = 0; i < groupIDs.length; i++) {
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, partnerID);
                SQLWrappers.setCharString(stmt, 2, groupIDs[i]);
                stmt.addBatch();
            }
            int[] out = stmt.executeBatch();
            
            // Unlike addPartnersToGroup, the cache is only touched after the whole batch has
            // executed without an exception.
            ProfileCacheOps.removeFromProfiles(partnerID);
            ProfileStore.notifyProfileChange(partnerID);

            // Only the first batch entry's update count is returned, not a total over all group
            // IDs; a driver may also report Statement.SUCCESS_NO_INFO (-2) here instead of a row
            // count.
            return out[0];
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }

    }   // addProfileGroups


    /**
     * Adds the given partner IDs to the specified group.
     *
     * @param conn - the database connection
     * @param groupID - the ID of the group to add partner IDs to
     * @param partnerIDs - the partner IDs to be added to the group
     */
    public static int addPartnersToGroup(Connection conn, String groupID, String[] partnerIDs)
        throws SQLException {
        
        // Null or empty input returns 0 with no database work and no profile notifications.
        if ( partnerIDs == null || partnerIDs.length == 0 ) {
            return 0;
        }
        
        PreparedStatement stmt = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "insert.ptnrprofgrp");

            for (int i = 0; i < partnerIDs.length; i++) {
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, partnerIDs[i]);
                SQLWrappers.setCharString(stmt, 2, groupID);
                stmt.addBatch();
                
                // The cache is cleared and the change announced as each row is batched, before
                // executeBatch runs, so listeners are told of a change even if the batch later
                // fails.
                ProfileCacheOps.removeFromProfiles(partnerIDs[i]);
                ProfileStore.notifyProfileChange(partnerIDs[i]);
            }
            
            int[] out = stmt.executeBatch();
            
            // As with addProfileGroups, this is the count for the first partner only; with three
            // partner IDs each inserting one row the result is 1, not 3.
            return out[0];
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }

    }   // addPartnersToGroup
    
    
    /**
     * Deletes the given profile group ID from the specified profile.
     *
     * @param conn - the database connection
     * @param partnerID - the ID of the profile from which to remove 
     *                    the group ID
     * @param groupID - the group ID to be removed from the profile
     */
    public static void deleteProfileGroup(Connection conn, String partnerID, String groupID)
        throws SQLException {
            
        PreparedStatement stmt = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "delete.ptnrprofgrp");

            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, partnerID);
            SQLWrappers.setCharString(stmt, 2, groupID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }

        // Runs only when the delete did not throw; a delete matching no rows still evicts and
        // notifies.
        ProfileCacheOps.removeFromProfiles(partnerID);
        ProfileStore.notifyProfileChange(partnerID);
    }   // deleteProfileGroup
    
    
    /**
     * Deletes all profile group IDs from the specified profile.
     *
     * @param conn - the database connection
     * @param partnerID - the ID of the profile from which to remove 
     *                    the group IDs
     */
    public static void deleteProfileGroups(Connection conn, String partnerID)
        throws SQLException {
            
        PreparedStatement stmt = null;

        try {
            // Uses the partner-only statement, so every group membership of this profile is
            // removed in one update.
            stmt = SQLStatements.prepareStatement(conn, "delete.ptnrprofgrp.pid");

            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, partnerID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }

        // The profile is evicted and announced whether or not any membership rows existed.
        ProfileCacheOps.removeFromProfiles(partnerID);
        ProfileStore.notifyProfileChange(partnerID);
    }   // deleteProfileGroups
    
    /**
     * Removes the given partners from the specified group.
     *
     * @param conn - the database connection
     * @param partnerIDs - the IDs of the profiles to remove from the group
     * @param groupID - the group ID to be removed from the profiles
     */
    public static void deleteProfileGroups(Connection conn, String[] partnerIDs, String groupID)
        throws SQLException {

        // Null or empty input returns without touching the database or the profile cache.
        if ( partnerIDs == null || partnerIDs.length == 0 ) {
            return;
        }
            
        PreparedStatement stmt = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "delete.ptnrprofgrp");
            // This clear is repeated on every loop pass below, so only the in-loop call matters
            // for parameter state.
            stmt.clearParameters();
            
            for (int i = 0; i < partnerIDs.length; i++) {            
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, partnerIDs[i]);
                SQLWrappers.setCharString(stmt, 2, groupID);
                stmt.addBatch();
                
                // Cache removal and notification happen per partner before the batch executes, so
                // a failing batch still leaves every listed partner evicted and announced.
                ProfileCacheOps.removeFromProfiles(partnerIDs[i]);
                ProfileStore.notifyProfileChange(partnerIDs[i]);
            }
            stmt.executeBatch();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
    }   // deleteProfileGroups


    /**
     * Gets the profile group IDs for the specified profile.
     *
     * @param conn - the database connection
     * @param partnerId - the ID of the profile from which to get the 
     *                    group IDs
     *
     * @return the group IDs for the specified partnerId.
     */
    public static String[] getProfileGroups(Connection conn, String partnerId)
        throws SQLException {
            
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "select.groupids.forPartner");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, partnerId);
    
            rs = stmt.executeQuery();
    
            Vector v = new Vector();
            while (rs.next()) {
                v.addElement(rs.getString(1));
            }
    
            // An absent partner yields an empty array, never null, unlike the ProfileIDOps list
            // lookups.
            String[] s = new String[v.size()];
            v.copyInto(s);
            
            return s;
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            // The result set is closed before its statement is released.
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }   // getProfileGroups

}   // ProfileGroupOps
