package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

/*
 * Static database helpers that add, check, find and delete DLS rules, roles,
 * permissions and their associations, plus a small result holder class.
 */
public class DLSOperations 
{
    
    /**
     * Returns true when the count query for this rule and partner is above zero. The partner is
     * bound to both the second and third parameters, so the statement takes the same value twice.
     * This overload opens its own connection and releases it, along with the result set and
     * statement, on every path.
     */
    public static boolean checkPartnerPermission(String ruleID, String partner) throws SQLException
    {
    	// Resources start as null so the finally block can tell which of them were actually
    	// acquired.
    	Connection            conn  = null;        
        PreparedStatement     stmt  = null;
		ResultSet             rs = null;
		boolean partnerFound = false;
	
	 	try 
		{
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "dls.queryPartnerPermission");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            SQLWrappers.setCharString(stmt, 2, partner);
            SQLWrappers.setCharString(stmt, 3, partner);
            rs = stmt.executeQuery();
            // A missing or empty result set counts as "not found" rather than an error.
            if (rs != null && rs.next())
            {
                int count = rs.getInt(1); 
                if(count > 0)
                    partnerFound = true;                    
            }
        }
        catch (SQLException sqlex)
        {
            // The datastore handles the connection first and the exception is then rethrown, so
            // callers still see the original failure.
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
		finally
		{
			if (rs != null)
				rs.close();
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return partnerFound;
    }
        
    /**
     * Add a document type to a rule.
     * 
     * @param bizDocTypeDefID the bizdoctypedef id to add
     * @param ruleID the rule associated with this Business Document Type Definition
     * @param bizDocTypeDef the Business Document Type Definition to associate with the rule
     * @throws SQLException
     */
    public static String addBizDocTypeDef(String bizDocTypeDefID, String ruleID, String bizDocTypeDef) throws SQLException
    {
        // This overload owns the connection: it opens it, delegates to the connection-taking
        // overload, and always releases it.
        Connection conn = null;
        
        try {
            conn = Datastore.getConnection();
            return addBizDocTypeDef(conn, bizDocTypeDefID, ruleID, bizDocTypeDef);
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            Datastore.releaseConnection(conn);
        }        
    }
    
    /**
     * Add a document type to a rule.
     * 
     * @param bizDocTypeDefID the bizdoctypedef id to add
     * @param ruleID the rule associated with this Business Document Type Definition
     * @param bizDocTypeDef the Business Document Type Definition to associate with the rule
     * @throws SQLException
     */
    public static String addBizDocTypeDef(Connection conn, String bizDocTypeDefID, String ruleID, String bizDocTypeDef) throws SQLException
    {
        // A null id is replaced by Counter.next(). The returned id is always the one actually
        // inserted, so callers should use the return value rather than their argument.
        if (bizDocTypeDefID == null) {
            bizDocTypeDefID = Counter.next();
        }

        PreparedStatement stmt = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.insert.bizDocTypeDef");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, bizDocTypeDefID);
            SQLWrappers.setCharString(stmt, 2, ruleID);
            SQLWrappers.setCharString(stmt, 3, bizDocTypeDef);
            stmt.executeUpdate();
            // The id is returned only after executeUpdate succeeds, so a failed insert never hands
            // back an id.
            return bizDocTypeDefID;
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            // Only the statement is released here. The connection belongs to the caller, who may
            // be running several of these calls on one connection.
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * Add a processing rule to a rule.
     * 
     * @param processingRuleID the processing rule id to add
     * @param ruleID the rule associated with this Processing Rule
     * @param processingRule the Processing Rule to associate with the rule
     * @throws SQLException
     */
    public static String addProcessingRule(String processingRuleID, String ruleID, String processingRule) throws SQLException
    {
        // This overload owns the connection and releases it after delegating, whether or not the
        // insert succeeds.
        Connection conn = null;
        
        try {
            conn = Datastore.getConnection();
            return addProcessingRule(conn, processingRuleID, ruleID, processingRule);
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            Datastore.releaseConnection(conn);
        }        
    }

    /**
     * Add a processing rule to a rule.
     * 
     * @param processingRuleID the processing rule id to add
     * @param ruleID the rule associated with this Processing Rule
     * @param processingRule the Processing Rule to associate with the rule
     * @throws SQLException
     */
    public static String addProcessingRule(Connection conn, String processingRuleID, String ruleID, String processingRule) throws SQLException
    {
        // A null id is replaced by Counter.next(), and the returned value is the id that was
        // written.
        if (processingRuleID == null) {
            processingRuleID = Counter.next();
        }            

        PreparedStatement stmt = null;        

        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.insert.processingRule");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, processingRuleID);
            SQLWrappers.setCharString(stmt, 2, ruleID);
            SQLWrappers.setCharString(stmt, 3, processingRule);
            stmt.executeUpdate();
            return processingRuleID;
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }

    }


    /**
     * Inserts one permission row under a role. The id follows the same rule as the other inserts:
     * a null id is generated, and the id written is returned. The caller keeps ownership of conn.
     */
    public static String addPermission(Connection conn, String permID, String ruleRoleID, String perm) throws SQLException
    {
        if (permID == null)
            permID = Counter.next();
        PreparedStatement stmt = null;
        try
        {
            stmt = SQLStatements.prepareStatement(conn, "dls.insert.permission");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, permID);
            SQLWrappers.setCharString(stmt, 2, ruleRoleID);
            SQLWrappers.setCharString(stmt, 3, perm);
            stmt.executeUpdate();
            return permID;
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * Returns true when the role already has this permission, which a caller can check before
     * calling addPermission. The connection stays open for the caller.
     */
    public static boolean checkPermAssociation(Connection conn, String ruleRoleID, String perm) throws SQLException
    {
        PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean permFound = false;
        try
        {
            stmt = SQLStatements.prepareStatement(conn, "dls.checPermissionAssociated");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleRoleID);
            SQLWrappers.setCharString(stmt, 2, perm);
            rs = stmt.executeQuery();
            // No row, or a count of zero, means the permission is not associated with the role.
            if (rs != null && rs.next())
            {
                int count = rs.getInt(1); 
                if(count > 0)
                    permFound = true;
            }
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
		finally
		{
			SQLStatements.releaseStatement(stmt);
		}
		return permFound;
    }       
    
	
	/**
	 * Returns true when the count query for this rule name and rule id is above zero. The name is
	 * bound with setCharString and the id with setString, and the two calls are not
	 * interchangeable here.
	 */
	public static boolean ruleNameExists(Connection conn, String ruleName, String ruleID) throws SQLException
	{
        boolean exists = false;        
        PreparedStatement stmt = null;
        try
        {
            stmt = SQLStatements.prepareStatement(conn, "dls.check.ruleNameExists");
            SQLWrappers.setCharString(stmt, 1, ruleName);
            SQLWrappers.setString(stmt, 2, ruleID);
            ResultSet rs = stmt.executeQuery();               
            // A missing result set or a count of zero both yield false.
            if (rs != null && rs.next())
            {
                int count = rs.getInt(1);                
                if (count > 0)
                    exists = true;
            }             
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
        }
        return exists;		
	}

    /**
     * Returns true when at least one row matches the rule id. The caller's connection is used and
     * left open.
     */
    public static boolean ruleIDExists(Connection conn, String ruleID) throws SQLException
    {
        boolean exists = false;
        PreparedStatement stmt = null;
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.check.ruleIDExists");
            SQLWrappers.setString(stmt, 1, ruleID);
            ResultSet rs = stmt.executeQuery();
            if (rs != null && rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    exists = true;
                }
            }
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
        }
        return exists;        
    }
	
	/**
	 * Returns true when the count query for this role name and role id is above zero. It follows
	 * the same binding pattern as ruleNameExists.
	 */
	public static boolean roleNameExists(Connection conn, String roleName, String ruleRoleID) throws SQLException
	{
        boolean exists = false;
		PreparedStatement stmt = null;
        try
        {
            stmt = SQLStatements.prepareStatement(conn, "dls.check.roleNameExists");			
			stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, roleName);
			SQLWrappers.setString(stmt, 2, ruleRoleID);
            ResultSet rs = stmt.executeQuery();               
            if (rs != null && rs.next())
            {
                int count = rs.getInt(1);                
                if (count > 0)
                    exists = true;
            }             
        }
        catch (SQLException sqlex)
        {
           Datastore.handleSQLException(conn, sqlex);
           throw sqlex;
        }
        finally
        {
			SQLStatements.releaseStatement(stmt);
        }
        return exists;		
	}
    
    /**
     * This method deletes all permissions in every role associated with this rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the rule to remove the permissions from.
     * @throws SQLException
     */
    public static void deletePermissionsForRule(Connection conn, String ruleID) throws SQLException
    {
        // findRolesForRule returns null, not an empty array, when the rule has no roles. In that
        // case nothing is deleted. The roles must still exist at this point, so this has to run
        // before deleteRolesForRule.
        String[] ruleRoleIDs = findRolesForRule(conn, ruleID);
        if (ruleRoleIDs != null)
        {
            // Each role's permissions are deleted with its own statement. If one role fails, the
            // exception stops the loop, and any roles not yet reached keep their permissions.
            for (String ruleRoleID : ruleRoleIDs)
                deletePermissions(conn, ruleRoleID);
        }
    }    

    /**
     * This method deletes all permissions in a role.
     * 
     * @param conn Connection to the database.
     * @param ruleRoleID the unique id of the role to delete the permissions from.
     * @throws SQLException
     */
    public static void deletePermissions(Connection conn, String ruleRoleID) throws SQLException
    {
        PreparedStatement stmt = null;
        try
        {
	    // collect activity-log entries for the permissions before they are deleted
	    Vector<ActivityLogEntry> logs = new Vector<ActivityLogEntry>();
	    // Log entries are built before the delete because the permission names can no longer be
	    // read once the rows are gone. Any exception raised while building them is ignored, so the
	    // delete always proceeds, possibly with fewer or no log entries.
	    try {
		// Entries are collected only when portal logs are enabled. Otherwise logs stays empty and
		// nothing is written after the delete.
		if (isPortalLogsEnabled()) {
		    // findPermissionsForRole opens its own connection instead of using conn, so the names
		    // are read outside the caller's connection.
		    String[] permissions = findPermissionsForRole(ruleRoleID);
			
		    // null means the role has no permissions, so no entries are produced.
		    if (permissions != null && permissions.length > 0) {
			for (int i = 0; i < permissions.length; i++) {
			    String briefMsg = null;
			    String fullMsg = null;
			    
			    // The brief message names the permission. It also starts the full message, which
			    // adds a second line built from the current time and user.
			    briefMsg = SystemLog2.serverFormat(3, 4361, getPermissionName(permissions[i]));
			    StringBuffer str = new StringBuffer();
			    str.append(briefMsg);
			    str.append("\n");
			    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			    cal.setTimeInMillis(System.currentTimeMillis());
			    Date date = cal.getTime();
			    // InvokeState.getCurrentUser() is called for every permission. If it fails, the
			    // exception is ignored by the surrounding catch, which drops the remaining entries
			    // but still lets the delete run.
			    str.append(SystemLog2.serverFormat(3, 4360, date.toString(), InvokeState.getCurrentUser().getName()));
			    fullMsg = str.toString();
			    
			    logs.add(createActivityLog(briefMsg, fullMsg));
			}
		    }
		}
	    }
	    catch (Exception e) {
	    }
		
            // This one statement removes every permission of the role, not just the ones collected
            // above.
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.permission");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleRoleID);
            stmt.executeUpdate();
	    // Entries are written only after executeUpdate returns. If the delete throws, none of them
	    // are logged.
	    if (logs != null && logs.size() > 0) {
		Iterator<ActivityLogEntry> itr = logs.iterator();
		while (itr.hasNext()) {
		    EventOperations.log(itr.next());
		}
	    }
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * Removes the single association between one role and one permission, leaving the role's other
     * permissions in place.
     */
    public static void deletePermissionAssociation(Connection conn, String ruleRoleID, String permission) throws SQLException
    {
        PreparedStatement stmt = null;
        try
        {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.permissionAssociation");            
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, ruleRoleID);
            SQLWrappers.setString(stmt, 2, permission);
            stmt.executeUpdate();            
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
        }        
    }
    
    /**
     * This method deletes the roles in a rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the unique id of the rule whose roles are deleted.
     * @param set receives the roles of the rule before they are deleted.
     * @throws SQLException
     */
    public static void deleteRolesForRule(Connection conn, String ruleID, TreeSet set) throws SQLException
    {
        PreparedStatement stmt = null;
        
        try {
            // This must run before the delete statement below.
            listRoles(conn, ruleID, set);
                        
            // Deletes every role of the rule in one statement. Permissions for those roles are
            // removed separately by deletePermissionsForRule.
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.role.forRule");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * This method deletes a role.
     * 
     * @param conn Connection to the database.
     * @param ruleRoleID the unique id of the role to delete.
     * @throws SQLException
     */
    public static void deleteRoles(Connection conn, String ruleRoleID) throws SQLException
    {
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.role");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleRoleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * This method deletes the partner associations for a given rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the unique id of the rule to delete the partner association for.
     * @throws SQLException
     */
    public static void deletePartners(Connection conn, String ruleID) throws SQLException
    {
        PreparedStatement stmt = null;        
        try {            
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.partner");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * This method deletes the Business Document Type Definitions for a given rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the unique id of the rule to delete the Business Document Type Definition for.
     * @throws SQLException
     */
    public static void deleteBizDocTypeDefs(Connection conn, String ruleID) throws SQLException
    {
        PreparedStatement stmt = null;
        
        try {        
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.bizDocTypeDefs");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
    }
    

    /**
     * This method deletes the processing rules for a given rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the unique id of the rule to delete the processing rules for.
     * @throws SQLException
     */
    public static void deleteProcessingRules(Connection conn, String ruleID) throws SQLException
    {
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.processingrules");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
        
    }    
    
    /**
     * Delete the partner record from the table.
     * 
     * @param ruleID the rule to remove the partner association for.
     * @param partnerID the partner to remove.
     * @throws SQLException
     */
    public static void deletePartnerAssociation(String ruleID, String partnerID) throws SQLException
    {
        // This overload owns the connection and always releases it after delegating.
        Connection conn = null;
        
        try {
            conn = Datastore.getConnection();
            deletePartnerAssociation(conn, ruleID, partnerID);
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            Datastore.releaseConnection(conn);
        }        
    }

    /**
     * Delete the partner record from the table.
     * 
     * @param conn the connection to the database.
     * @param ruleID the rule to remove the partner association for.
     * @param partnerID the partner to remove.
     * @throws SQLException
     */
    public static void deletePartnerAssociation(Connection conn, String ruleID, String partnerID) throws SQLException
    {
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.partnerAssociaton");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, ruleID);
            SQLWrappers.setString(stmt, 2, partnerID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }        
    }

    /**
     * Delete the bizDocTypeDef record from the table.
     * 
     * @param conn the connection to the database.
     * @param ruleID the rule to remove the bizDocTypeDef association for.
     * @param bizDocTypeDefID the bizDocTypeDef to remove.
     * @throws SQLException
     */
    public static void deleteBizDocTypeDefAssociation(Connection conn, String ruleID, String bizDocTypeDefID) throws SQLException
    {
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.bizDocTypeDefAssociaton");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, ruleID);
            SQLWrappers.setString(stmt, 2, bizDocTypeDefID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }        
    }
    
    /**
     * Delete the processingRule record from the table.
     * 
     * @param conn the connection to the database.
     * @param ruleID the rule to remove the processing rule association for.
     * @param procRuleID the processing rule to remove.
     * @throws SQLException
     */
    public static void deleteProcessingRuleAssociation(Connection conn, String ruleID, String procRuleID) throws SQLException
    {
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.processingRuleAssociaton");            
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, ruleID);
            SQLWrappers.setString(stmt, 2, procRuleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }        
    }    

    /**
     * This method should be called when deleting the partner record in the partner 
     * table so there are no orphan records in the partner rule association table.
     * 
     * @param partnerID the id of the partner to remove.
     * @throws SQLException
     */
    public static void deletePartnerAssociationWithDLS(String partnerID) throws SQLException
    {
        // This works by partner id across all rules, so every rule loses this partner.
        PreparedStatement stmt = null;
        // The connection is obtained before the try. If getConnection throws, there is nothing to
        // release and the finally block does not run.
        Connection conn = Datastore.getConnection();
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.partnerTableAssociation");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, partnerID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }        
    }
    
    /**
     * This method should be called when deleting a Business Document Type Definition record in the 
     * bizDocTypeDef table so there are no orphan records in the 
     * bizdoctypedef-ruleid association table.
     * 
     * @param bizDocTypeDefID the id of the Business Document Type Definition to remove.
     * @throws SQLException
     */
    public static void deleteBizDocTypeDefAssociationWithDLS(String bizDocTypeDefID) throws SQLException
    {
        // This works by document type definition id across all rules.
        PreparedStatement stmt = null;
        // The connection is obtained before the try, so a failure to get it leaves nothing to
        // release.
        Connection conn = Datastore.getConnection();
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.bizDocTypeDefTableAssociaton");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, bizDocTypeDefID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }    
    
    /**
     * Delete the rule by ruleID.
     * 
     * @param conn the connection to the database.
     * @param ruleID the rule to delete.
     * @throws SQLException
     */
    public static void deleteRule(Connection conn, String ruleID) throws SQLException
    {
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.rule");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }        
    }

    /**
     * List all the roles for a rule.
     * 
     * @param conn the connection to the database.
     * @param ruleID the unique id of the rule.
     * @return the dls roles for a rule.
     * @throws SQLException
     */
    public static String[] findRolesForRule(Connection conn, String ruleID) throws SQLException
    {
        // This stays null when there are no rows, so callers get null rather than an empty array.
        String[] ruleRoleIDs = null;
        
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.find.RolesForRule");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);            
            ResultSet rs = stmt.executeQuery();                        
            Vector<String> temp = new Vector<String>();            
            // The ids are collected in result order. The whole result set is read before the
            // statement is released.
            while (rs.next()) {
                temp.add(rs.getString(1));
            }

            // A result with no rows leaves ruleRoleIDs null.
            if (temp != null && temp.size() > 0) {
                ruleRoleIDs = new String[temp.size()];
                temp.copyInto(ruleRoleIDs);
            }
    
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
        return ruleRoleIDs;        
    }

    /**
     * This method takes in a role ID and returns all the permissions
     * for it.
     * @param roleID the unique id of the role.
     * @return the permissions of the role, or null if it has none.
     */
    public static String[] findPermissionsForRole(String roleID) throws SQLException
    {
        // This opens and releases its own connection, so it can be called without one.
        // deletePermissions relies on that.
        Connection conn = Datastore.getConnection();
        String[] permissions = null;
        PreparedStatement stmt = null;
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.queryPermissions.forRole");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, roleID);            
            ResultSet rs = stmt.executeQuery();                        
            Vector<String> temp = new Vector<String>();            
            while (rs.next()) {
                temp.add(rs.getString(1));
            }
            // The method returns null when the role has no permissions, and callers test for null
            // before iterating.
            if (temp != null && temp.size() > 0) {
                permissions = new String[temp.size()];
                temp.copyInto(permissions);
            }
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }        
        finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
        return permissions;
    }

    /**
     * This method takes in a rule ID and returns all the permissions
     * for it.
     * @return permission names associated with it.
     *
     */
    public static String[] findPermissionsForRule(String ruleID) throws SQLException
    {
        // This overload owns the connection and releases it in every case.
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return findPermissionsForRule(conn, ruleID);
        }
        catch (SQLException sqlex) {
            // The exception is rethrown without handleSQLException here, because the overload it
            // delegates to has already called it.
            throw sqlex;
        }
        finally {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * 
     * Return the permissions associated with this rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the unique id of the rule.
     * @return the permissions for the rule.
     * @throws SQLException
     */
    public static String[] findPermissionsForRule(Connection conn, String ruleID) throws SQLException
    {

        String[] permissions = null;
        PreparedStatement stmt = null;
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.queryPermissions.forRule");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            ResultSet rs = stmt.executeQuery();
            Vector<String> temp = new Vector<String>();
            while (rs.next()) {
                temp.add(rs.getString(1));
            }
            // The method returns null rather than an empty array when the rule has no permissions.
            if (temp != null && temp.size() > 0) {
                permissions = new String[temp.size()];
                temp.copyInto(permissions);
            }
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
        return permissions;
    }    
    

    /**
     * Holds the result of an add: either the new rule id or a list of errors. Each constructor
     * sets one field and leaves the other null, so callers check which one is present.
     */
    public static class AddResults
    {
        String ruleID;
        String[] errors;
        
        /**
         * Use this constructor for success. getErrors() then returns null.
         */
        public AddResults(String ruleID)
        {
            this.ruleID = ruleID;
        }
        
        /**
         * Use this constructor for failure. getRuleID() then returns null.
         */
        public AddResults(String[] errors)
        {
            this.errors = errors;
        }
        
        public String getRuleID()
        {
            return this.ruleID;
        }
        
        /**
         * The stored array is returned as-is, without a copy.
         */
        public String[] getErrors()
        {
            return this.errors;
        }
    }
}
