package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class DLSOperations {

/**    
 * Modifies the given rule roles and their permissions.
 * @param ruleRoles
*/
public static TreeSet<String> modifyRuleRoles(Connection conn, IData[] ruleRoles, Vector<String> errors) {
    IData permissions = null;
    IDataCursor roleCur = null;
    IDataCursor permissionsCur = null;
    TreeSet<String> set = new TreeSet<String>();
    
    //Maintaining the logs during updation
    Vector<ActivityLogEntry> logs = new Vector<ActivityLogEntry>();
    String roleName = null;
    String ruleName = null;
    StringBuffer  fullMessage = null;
    String briefMsg = null;
    
    try {
        
        if (ruleRoles != null) {
            int size = ruleRoles.length;    
            

            for (int i = 0; i < size; i++) {
            	fullMessage = new StringBuffer();
            	roleCur = ruleRoles[i].getCursor();
                String ruleRoleID = null;
                String modifyRoleName = null;
                roleName = null;
                permissions = null;
                
                if (roleCur.first("RuleRoleID")) {
                    ruleRoleID = (String)roleCur.getValue();
                }
                
                // Looked up before the blank-ID check, so a null ruleRoleID is still passed to the
                // query.
                ruleName = getRuleNameForRuleRoleID(conn, ruleRoleID);
                // roleName is still null for this entry at this point, so the header line is
                // formatted without a role name.
                fullMessage.append(SystemLog2.serverFormat(3, 4398, roleName,ruleName)+"\n");
                
                if ((ruleRoleID != null) && !(ruleRoleID.trim().equalsIgnoreCase(""))) {

                if (roleCur.first("modifyRoleName")) {
                    modifyRoleName = (String)roleCur.getValue();
                }
                
                if ((modifyRoleName != null) && modifyRoleName.equalsIgnoreCase("true")) {
                    if (roleCur.first("RoleName")) {
                        roleName = (String)roleCur.getValue();
                    }
                    
                    // Runs before modifyRole, so the set holds the role's name as it was before
                    // the rename.
                    set.add(getRoleName(conn, ruleRoleID));
                    
                    // Always false, so the rename branch always runs.
                    boolean duplicate = false;
                    
                    if (duplicate)
                        errors.add(SystemLog2.clientFormat(3,4340,roleName));
                    else {
                        String error = modifyRole(conn, roleName, ruleRoleID);
                        fullMessage.append(SystemLog2.serverFormat(3, 4395, roleName)+"\n");
                        if (error != null)
                            errors.add(error);
                    }
                }
                
                if (roleCur.first("Permissions")) {
                    permissions = (IData)roleCur.getValue();
                }
                
                if (permissions != null) {
                    permissionsCur = permissions.getCursor();
                    
                    String[] addPermissions = null;
                    
                    if (permissionsCur.first("toAdd")) {
                        addPermissions = (String[])(String[])permissionsCur.getValue();
                    }
                    
                    if (addPermissions != null) {
                        Vector<String> permsVec = new Vector<String>();
                        for (String permission : addPermissions) {
                            // Each permission is added independently. A failure is recorded and
                            // the loop continues with the rest.
                            try {
                                addPermission(conn, null, ruleRoleID, permission);
                                fullMessage.append(SystemLog2.serverFormat(3, 4396,permission, roleName)+"\n");
                                permsVec.add(permission);
                            } catch (Exception e) {
                                String error = e.getMessage();
                                errors.add(error);
                            }
                        }
                        // Adding "cprof" also adds "EPS" and "EEXID" unless they were in this
                        // request or are already associated with the role.
                        if (permsVec.contains("cprof")) {
                            if ((!permsVec.contains("EPS"))) {
                                if (!checkPermAssociation(conn, ruleRoleID, "EPS")) {
                                    addPermission(conn, null, ruleRoleID, "EPS");
                                    permsVec.add("EPS");
                                    fullMessage.append(SystemLog2.serverFormat(3, 4396, "EPS", roleName)+"\n");
                                }
                            }
                            if ((!permsVec.contains("EEXID"))) {
                                if (!checkPermAssociation(conn, ruleRoleID, "EEXID")) {
                                    addPermission(conn, null, ruleRoleID, "EEXID");
                                    permsVec.add("EEXID");
                                    fullMessage.append(SystemLog2.serverFormat(3, 4396,"EEXID",roleName)+"\n");
                                }
                            }
                            // The rebuilt array is not read again afterwards. Only the database
                            // calls and log lines above have an effect.
                            addPermissions = new String[permsVec.size()];
                            permsVec.copyInto(addPermissions);
                        }
                    }
                    
                    String[] deletePermissions = null;
                    
                    if (permissionsCur.first("toRemove")) {
                        deletePermissions = (String[])(String[])permissionsCur.getValue();
                    }
                    
                    if (deletePermissions != null) {
                        Vector<String> delPermsVec = new Vector<String>();
                    	for (String permission : deletePermissions) {
                            try {
                                deletePermissionAssociation(conn, ruleRoleID, permission);
                                delPermsVec.add(permission);
                                fullMessage.append(SystemLog2.serverFormat(3, 4397, permission, roleName)+"\n");
                            } catch (Exception e) {
                                String error = e.getMessage();
                                errors.add(error);
                            }
                    	}
                    	// Removing "EPS" or "EEXID" also removes "cprof" when checkPermAssociation
                    	// reports it is not associated. "cprof" is removed at most once because
                    	// the second check sees it already in delPermsVec.
                    	if ((delPermsVec != null) && (delPermsVec.size() > 0)) {
                            if ((delPermsVec.contains("EPS")) && (!delPermsVec.contains("cprof"))) {
                            	if (!checkPermAssociation(conn, ruleRoleID, "cprof")) {
                                    // Unlike the per-permission loop, an exception here falls to
                                    // the outer catch. It ends processing of every remaining entry
                                    // and skips writing the activity logs.
                                    deletePermissionAssociation(conn, ruleRoleID, "cprof");
                                    delPermsVec.add("cprof");
                                    fullMessage.append(SystemLog2.serverFormat(3, 4397, "cprof", roleName)+"\n");
                            	}
                            }
                            if ((delPermsVec.contains("EEXID")) && (!delPermsVec.contains("cprof"))) {
                            	if (!checkPermAssociation(conn, ruleRoleID, "cprof")) {
                            		deletePermissionAssociation(conn, ruleRoleID, "cprof");
                            		delPermsVec.add("cprof");
                            		fullMessage.append(SystemLog2.serverFormat(3, 4397, "cprof", roleName)+"\n");
                            	}
                            }
                            deletePermissions = new String[delPermsVec.size()];
                            delPermsVec.copyInto(deletePermissions);
                        }
                	}
                }
                }
                briefMsg = SystemLog2.serverFormat(3, 4398, roleName, ruleName);
                // Logs are only buffered here and written after the loop. An exception in any
                // entry therefore discards the log entries of the earlier entries too.
                if (isPortalLogsEnabled())
                    logs.add(createActivityLog(briefMsg, fullMessage.toString()));
            }
        }
        
        //Writing the collected messages to the activity log.
        if (logs != null && logs.size() > 0){
            Iterator<ActivityLogEntry> itr = logs.iterator();
            while(itr.hasNext()){
                EventOperations.log(itr.next());
            }
        }  
        
        return set;
    } catch (Exception e) {
        String error = e.getMessage();
        errors.add(error);
        return set;
    } finally {
        // Only the last cursors obtained are destroyed. Cursors from earlier iterations are
        // reassigned without being destroyed.
        if (roleCur != null)
            roleCur.destroy();
        
        if (permissionsCur != null)
            permissionsCur.destroy();
    }
}



/**    
 * 
 * @param ruleName
 * @param ruleID
 * @param allowAny
 * @param allowSelf
 * @param allowAllTransactions
 * @param allowAllProcessingRules
 * @param excludePartners
 * @param excludeDocTypes
 * @param excludeProcessingRules
 * @param description
*/
public static String modifyRule(Connection conn, String ruleName, String ruleID, String allowAny, String allowSelf, String allowAllTransactions, String allowAllProcessingRules, String excludePartners, String excludeDocTypes, String excludeProcessingRules, String description) {
    String error = null;
    PreparedStatement stmt = null;
    
    try {
        stmt = SQLStatements.prepareStatement(conn, "dls.modify.rule");
        stmt.clearParameters();
        SQLWrappers.setString(stmt, 1, ruleName);
        
            if ((allowAny != null) && (allowAny.trim().length() != 0)) {
            if (allowAny.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 2, true);
            else
                SQLWrappers.setBoolean(stmt, 2, false);
            } else {
                SQLWrappers.setBoolean(stmt, 2, true);
            }
            
            if ((allowSelf != null) && (allowSelf.trim().length() != 0)) {
            if (allowSelf.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 3, true);
            else
                SQLWrappers.setBoolean(stmt, 3, false);
            } else {
                SQLWrappers.setBoolean(stmt, 3, true);
            }
                        
            if ((allowAllTransactions != null) && (allowAllTransactions.trim().length() != 0)) {
            if (allowAllTransactions.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 4, true);
            else
                SQLWrappers.setBoolean(stmt, 4, false);
            } else {
                SQLWrappers.setBoolean(stmt, 4, true);
            }
            
            if ((allowAllProcessingRules != null) && (allowAllProcessingRules.trim().length() != 0)) {
            if (allowAllProcessingRules.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 5, true);
            else
                SQLWrappers.setBoolean(stmt, 5, false);
            } else {
                SQLWrappers.setBoolean(stmt, 5, true);
            }
            
            if ((excludePartners != null) && (excludePartners.trim().length() != 0)) {
            if (excludePartners.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 6, true);
            else
                SQLWrappers.setBoolean(stmt, 6, false);
            } else {
                SQLWrappers.setBoolean(stmt, 6, false);
            }
            
            if ((excludeDocTypes != null) && (excludeDocTypes.trim().length() != 0)) {
            if (excludeDocTypes.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 7, true);
            else
                SQLWrappers.setBoolean(stmt, 7, false);
            } else {
                SQLWrappers.setBoolean(stmt, 7, false);
            }
            
            if ((excludeProcessingRules != null) && (excludeProcessingRules.trim().length() != 0)) {
            if (excludeProcessingRules.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 8, true);
            else
                SQLWrappers.setBoolean(stmt, 8, false);
            } else {
                SQLWrappers.setBoolean(stmt, 8, false);
            }
        
        // Limits the description to 1024 characters as passed to SQLWrappers. The rule ID is bound
        // last, at position 10.
        SQLWrappers.setString(stmt, 9, description, 1024);
        SQLWrappers.setString(stmt, 10, ruleID);
        
        stmt.executeUpdate();
        
        return error;
    } catch (Exception e) {
        error = e.getMessage();
        return error;
    } finally {
        SQLStatements.releaseStatement(stmt);
    }
}

/**    
 * 
 * @param roleName
 * @param roleID
*/
public static String modifyRole(Connection conn, String roleName, String roleID) {
    String error = null;
    PreparedStatement stmt = null;

    try {
        stmt = SQLStatements.prepareStatement(conn, "dls.modify.role");
        stmt.clearParameters();
        SQLWrappers.setString(stmt, 1, roleName);
        SQLWrappers.setString(stmt, 2, roleID);
        stmt.executeUpdate();
        
        return error;
    } catch (Exception e) {
        error = e.getMessage();
        return error;
    } finally {
        SQLStatements.releaseStatement(stmt);
    }
}

/**    
 * 
 * @param ruleID
 * @throws SQLException
*/
public static void listRoles(Connection conn, String ruleID, TreeSet<String> set) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet res = null;
    
    try {
        stmt = SQLStatements.prepareStatement(conn, "dls.getRolesForRuleID");
        stmt.clearParameters();
        SQLWrappers.setString(stmt, 1, ruleID);
        res = stmt.executeQuery();
        while (res.next()) {
            set.add(res.getString(1));
        }
    } finally {
        SQLStatements.releaseStatement(stmt);
    }
} 

/**
 * If the query returns several rows, the last row's name wins. Returns null when there are none.
 */
public static String getRoleName(Connection conn, String ruleRoleID) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet res = null;
    String roleName = null;
    
    try {
        stmt = SQLStatements.prepareStatement(conn, "dls.getRolesForRuleRoleID");
        stmt.clearParameters();
        SQLWrappers.setString(stmt, 1, ruleRoleID);
        res = stmt.executeQuery();
        while (res.next()) {
            roleName = res.getString(1);
        }
        
        return roleName;
    } finally {
        SQLStatements.releaseStatement(stmt);
    }
} 


/**
 * get rule name for a rule role ID
 * @param ruleRoleID
 * @throws SQLException
 */
public static String getRuleName(String ruleRoleID) throws SQLException {
    
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet res = null;
    String ruleName = null;
    
    try {
        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "dls.listRuleName");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, ruleRoleID);
            res = stmt.executeQuery();
            while (res.next()) {
                ruleName = res.getString(1);
            }
            return ruleName;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
    } finally {
        SQLStatements.releaseStatement(stmt);
        Datastore.releaseConnection(conn);
    }
} 

/**
 * Checks only the allow-any query for the given roles. An empty roles array produces "IN (  )",
 * which is not valid SQL in most databases. A null array throws a NullPointerException, which is
 * swallowed, and the method returns false. Any non-SQL exception also returns false.
 */
public static boolean testAllowAllProfilePermission(String permission, String[] roles) throws SQLException {
    
    boolean test = false;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
        conn = Datastore.getConnection();
        
        String sql = SQLStatements.getSql("dls.testPermission.allowAny");
        StringBuffer sqlBuffer = new StringBuffer(sql);
        sqlBuffer.append(" AND DLSRuleRole.RoleName IN ( ");
        int size = roles.length;
        for (int i = 0; i < size; i++) {
            sqlBuffer.append(" ?");
            if (i+1 < size) {
                sqlBuffer.append(",");                        
            }
        }
        sqlBuffer.append(" )");
        sqlBuffer.append(" ");
        stmt = conn.prepareStatement(sqlBuffer.toString());
        // Permission and the true flag take positions 1 and 2, so the roles are bound starting at
        // position 3.
        stmt.setString(1, permission);
        stmt.setBoolean(2,true);
        for (int i = 0; i < size; i++) {
            stmt.setString(i + 3, roles[i]);       
        }
        rs = stmt.executeQuery();
            
        if (rs.next())
            test = true;
        rs.close();
        stmt.clearParameters();
    } catch (SQLException sqlex) {
        Datastore.handleSQLException(conn, sqlex);
        throw sqlex;
    } catch (Exception e) {
        
    } finally {
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
        Datastore.releaseConnection(conn);        
    }
    
    
    return test;
}

/**
 * Wraps the connection-taking overload with its own pooled connection. Any exception results in
 * false.
 */
public static boolean testProfilePermission(String profileID, String permission, String[] roles) throws SQLException {
    
    boolean test = false;
    Connection conn = null;
    
    try {
        conn = Datastore.getConnection();
        test =  testProfilePermission(conn, profileID, permission, roles);
    } catch (Exception e) {
        
    } finally {
        Datastore.releaseConnection(conn);
    }
    
    return test;
}

/**
 * Checks the caller's roles against three queries in turn, stopping at the first hit: allow-any,
 * then allow-self for the current user and profile, then partner. The excludePartner query only
 * runs when none of these matched. Each query adds "AND DLSRuleRole.RoleName IN (...)" with one
 * placeholder per role. For example, two roles give " ( ?, ? )". Any exception is swallowed and
 * yields false, so a failed lookup reads as no permission.
 */
public static boolean testProfilePermission(Connection conn, String profileID, String permission, String[] roles) throws SQLException {
    
    boolean test = false;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
        String sql = SQLStatements.getSql("dls.testPermission.allowAny");
        StringBuffer sqlBuffer = new StringBuffer(sql);
        sqlBuffer.append(" AND DLSRuleRole.RoleName IN ( ");
        int size = roles.length;
        for (int i = 0; i < size; i++) {
            sqlBuffer.append(" ?");
            if (i+1 < size) {
                sqlBuffer.append(",");                        
            }
        }
        sqlBuffer.append(" )");
        sqlBuffer.append(" ");
        stmt = conn.prepareStatement(sqlBuffer.toString());
        stmt.setString(1, permission);
        stmt.setBoolean(2,true);
        for (int i = 0; i < size; i++) {
            stmt.setString(i + 3, roles[i]);       
        }
        rs = stmt.executeQuery();
            
        if (rs.next())
            test = true;
        rs.close();
        stmt.clearParameters();
    if (stmt != null) {
        SQLWrappers.close(stmt);
    }
        
    // Parameter order differs from the allow-any query: permission, user name, profile ID and the
    // flag fill positions 1 to 4, so the roles start at position 5.
    if (!test) {
        sql = null;
        sql = SQLStatements.getSql("dls.testPermission.allowSelf");
        sqlBuffer = new StringBuffer(sql);
        sqlBuffer.append(" AND DLSRuleRole.RoleName IN ( ");
        size = roles.length;
        for (int i = 0; i < size; i++) {
            sqlBuffer.append(" ?");
            if (i+1 < size) {
                sqlBuffer.append(",");                        
            }
        }
        sqlBuffer.append(" )");
        stmt = conn.prepareStatement(sqlBuffer.toString());
        stmt.clearParameters();
        stmt.setString(1, permission);

        // Requires a current user on the invoking thread. A null user throws here, is caught
        // below, and the method returns false.
        User user = InvokeState.getCurrentUser();
        stmt.setString(2, user.getName());
        stmt.setString(3, profileID);
        stmt.setBoolean(4,true);        
        for (int i = 0; i < size; i++) {
            stmt.setString(i + 5, roles[i]);       
        }

        rs = stmt.executeQuery();
            
        if (rs.next())
            test = true;
        
        rs.close();
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
    }
    
    // This query binds only permission and profile ID, so the roles start at position 3. It has no
    // boolean flag.
    if (!test) {
        sql = null;
        sql = SQLStatements.getSql("dls.testPermission.partner");
        sqlBuffer = new StringBuffer(sql);
        sqlBuffer.append(" AND DLSRuleRole.RoleName IN ( ");
        size = roles.length;
        for (int i = 0; i < size; i++) {
            sqlBuffer.append(" ?");
            if (i+1 < size) {
                sqlBuffer.append(",");                        
            }
        }
        sqlBuffer.append(" )");
        stmt = conn.prepareStatement(sqlBuffer.toString());
        stmt.clearParameters();
        stmt.setString(1, permission);
                
        stmt.setString(2, profileID);
        for (int i = 0; i < size; i++) {
            stmt.setString(i + 3, roles[i]);       
        }

        rs = stmt.executeQuery();
            
        if (rs.next())
            test = true;
        
        rs.close();

        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
    }

    
    // Reached only when the three earlier queries found nothing. A row here still sets the result
    // to true.
    if (!test) {
        sql = null;
        sql = SQLStatements.getSql("dls.testPermission.excludePartner");
        sqlBuffer = new StringBuffer(sql);
        sqlBuffer.append(" AND DLSRuleRole.RoleName IN ( ");
        size = roles.length;
        for (int i = 0; i < size; i++) {
            sqlBuffer.append(" ?");
            if (i+1 < size) {
                sqlBuffer.append(",");                        
            }
        }
        sqlBuffer.append(" )");
        stmt = conn.prepareStatement(sqlBuffer.toString());
        stmt.clearParameters();
        stmt.setString(1, permission);
                
        stmt.setString(2, profileID);
        for (int i = 0; i < size; i++) {
            stmt.setString(i + 3, roles[i]);       
        }

        rs = stmt.executeQuery();
            
        if (rs.next())
            test = true;
        
        rs.close();

        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
    }
    
    } catch (SQLException sqlex) {
        Datastore.handleSQLException(conn, sqlex);
    } catch (Exception e) {
        
    } finally {
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
    }
    
    
    return test;
}



/**
 * Unions the permissions granted to the current user's roles through the allow-any, allow-self and
 * partner queries into a sorted, duplicate-free array. Returns null when nothing is found.
 */
public static String[] listProfilePermissions(String profileID) throws SQLException {
    
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    java.util.TreeSet<String> set = new java.util.TreeSet<String>();
    String[] permissions = null;

    try {
        conn = Datastore.getConnection();
        
        String[] roles = RoleBasedAccess.getRoles();
        stmt = prepareWithRoles(conn, "dls.listProfilePermission.allowAny", roles, false);
        stmt.clearParameters();
  
        SQLWrappers.setBoolean(stmt, 1, true);
        rs = stmt.executeQuery();
        
        while (rs.next()) {
            set.add(rs.getString(1));
        }
        
        rs.close();
        
        stmt.clearParameters();
        
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
        
        stmt = prepareWithRoles(conn, "dls.listProfilePermission.allowSelf", roles, false);
        stmt.clearParameters();

        User user = InvokeState.getCurrentUser();
        SQLWrappers.setString(stmt, 1, user.getName());
        SQLWrappers.setString(stmt, 2, profileID);
        SQLWrappers.setBoolean(stmt, 3, true);
        rs = stmt.executeQuery();
        
        while (rs.next()) {
            set.add(rs.getString(1));
        }
        
        rs.close();
        
        stmt.clearParameters();
        
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
        
        stmt = prepareWithRoles(conn, "dls.listProfilePermission.partner", roles, false);
        stmt.clearParameters();

        SQLWrappers.setString(stmt, 1, profileID);
        // The profile ID is bound twice because the partner query uses it at two positions.
        SQLWrappers.setString(stmt, 2, profileID);
        
        rs = stmt.executeQuery();
        
        while (rs.next()) {
            set.add(rs.getString(1));
        }
        
        rs.close();
        
        stmt.clearParameters();
        
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }

        if (set != null) {
            Iterator<String> itr = set.iterator();
            if (set.size() > 0) {
                permissions = new String[set.size()];
                int i = 0;
                while (itr.hasNext()) {
                    permissions[i] = itr.next();
                    i++;
                }
            } else
                permissions = null;
        }

    
    } catch (SQLException sqlex) {
        Datastore.handleSQLException(conn, sqlex);
            if (set != null) {
                Iterator<String> itr = set.iterator();
                if (set.size() > 0) {
                    permissions = new String[set.size()];
                    int i = 0;
                    while (itr.hasNext()) {
                        permissions[i] = itr.next();
                        i++;
                    }
                } else
                    permissions = null;
            }
    } catch (Exception e) {
        if (set != null) {
            Iterator<String> itr = set.iterator();
            if (set.size() > 0) {
                permissions = new String[set.size()];
                int i = 0;
                while (itr.hasNext()) {
                    permissions[i] = itr.next();
                    i++;
                }
            } else
                permissions = null;
        }
    } finally {
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
        
        Datastore.releaseConnection(conn);        
    }

    return permissions;
}

    
}
