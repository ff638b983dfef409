package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.portal.TPAPermissionSet;
import com.wm.app.tn.tpa.TPA;
import com.wm.data.IDataFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * DLSOperations encapsulates all the SQL operations for the DLS.
 */
public class DLSOperations {

    /**
     * Returns a vector holding the rule that allows profile creation for any
     * profile for the current roles. In case of none being found it will
     * return an empty vector.
     *
     * @return a vector holding the matching rule, or an empty vector.
     */
    public static Vector<String> getAllowAnyRuleSForCreateProfile() throws SQLException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Vector<String> rules = new Vector<String>();

        try {
            // Every query in this class is built the same way: a base statement from
            // SQLStatements, then an appended "RoleName IN ( ?, ?, ... )" list with one
            // placeholder per role. For three roles the tail is " ?, ?, ?". The fixed parameters
            // of the base statement come first, so role binding starts right after them.
            conn = Datastore.getConnection();
            String sql = SQLStatements.getSql("dls.testPermission.allowAny");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            // The roles of the current caller are used here, not passed in. An empty role array
            // yields "IN (  )", which the database rejects. The resulting exception is caught
            // below, and the method then returns an empty vector.
            String[] roles = RoleBasedAccess.getRoles();
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            // The permission is fixed to "cprof" and parameter 2 is set to true. Roles therefore
            // start at index 3, so for two roles the bind indexes are 1, 2, 3 and 4.
            stmt.setString(1, "cprof");
            stmt.setBoolean(2, true);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 3), roles[i]);
            }

            rs = stmt.executeQuery();

            // Only the first matching row is kept, so the vector holds at most one rule ID.
            if (rs.next())
                rules.add(rs.getString(1));

            return rules;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return rules;
        } catch (Exception e) {
            return rules;
        } finally {
            // The finally block closes only the last statement assigned. The connection is always
            // released here, on every exit path.
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Returns boolean value indicating whether the profileID for the given
     * permission and roles defines association with any other rules.
     *
     */
    public static boolean testProfileAssociationWithOtherRules(
            String profileID, String permission, String[] roles, String ruleID)
            throws SQLException {
        // The checks run in a fixed order: allow-any, allow-self, partner, then exclude-partner.
        // Each later check runs only while no earlier one has matched. The first hit therefore
        // ends the search, and reordering the blocks changes which queries run but not the result.
        boolean test = false;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = SQLStatements.getSql("dls.testPermission.allowAny");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            // The roles argument must be non-null. If it is null, the resulting
            // NullPointerException is caught by the generic handler and the method returns false.
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            stmt.setString(1, permission);
            stmt.setBoolean(2, true);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 3), roles[i]);
            }

            rs = stmt.executeQuery();

            if (rs.next())
                test = true;
            // The statement is closed here and then replaced below. The finally block may close it
            // again if no later block reassigns it, so SQLWrappers.close must tolerate a second
            // close.
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);

            if (!test) {
                sql = null;
                sql = SQLStatements.getSql("dls.testPermission.allowSelf");
                str = new StringBuffer(sql);
                str.append(" AND DLSRuleRole.RoleName IN ( ");
                size = roles.length;
                for (int i = 0; i < size; i++) {
                    str.append(" ?");
                    if ((i + 1) < size)
                        str.append(",");
                }
                str.append(" )");
                stmt = conn.prepareStatement(str.toString());
                stmt.clearParameters();
                stmt.setString(1, permission);
                // The allow-self check binds the current user's name and the profile ID ahead of
                // the flag. Roles therefore start at index 5.
                User user = InvokeState.getCurrentUser();
                stmt.setString(2, user.getName());
                stmt.setString(3, profileID);
                stmt.setBoolean(4, true);
                for (int i = 0; i < size; i++) {
                    stmt.setString((i + 5), roles[i]);
                }
                rs = stmt.executeQuery();
                if (rs.next())
                    test = true;
                rs.close();
                if (stmt != null)
                    SQLWrappers.close(stmt);
            }

            if (!test) {
                sql = null;
                sql = SQLStatements.getSql("dls.testPermission.partner");
                str = new StringBuffer(sql);
                // The rule being tested is excluded by ID, so only other rules count as an
                // association. The parameter order is permission, profileID, ruleID, then roles
                // from index 4.
                str.append(" AND DLSRuleRole.DLSRuleID != ? ");
                str.append(" AND DLSRuleRole.RoleName IN ( ");

                size = roles.length;
                for (int i = 0; i < size; i++) {
                    str.append(" ?");
                    if ((i + 1) < size)
                        str.append(",");
                }
                str.append(" ) ");
                stmt = conn.prepareStatement(str.toString());
                stmt.clearParameters();
                stmt.setString(1, permission);

                stmt.setString(2, profileID);
                stmt.setString(3, ruleID);
                for (int i = 0; i < size; i++) {
                    stmt.setString((i + 4), roles[i]);
                }
                rs = stmt.executeQuery();
                if (rs.next())
                    test = true;
                rs.close();
                if (stmt != null)
                    SQLWrappers.close(stmt);
            }

            if (!test) {
                sql = null;
                sql = SQLStatements.getSql("dls.testPermission.excludePartner");
                str = new StringBuffer(sql);
                // This uses the same binding layout as the partner check above: the rule under
                // test is excluded, and roles start at index 4.
                str.append(" AND DLSRuleRole.DLSRuleID != ? ");
                str.append(" AND DLSRuleRole.RoleName IN ( ");

                size = roles.length;
                for (int i = 0; i < size; i++) {
                    str.append(" ?");
                    if ((i + 1) < size)
                        str.append(",");
                }
                str.append(" ) ");
                stmt = conn.prepareStatement(str.toString());
                stmt.clearParameters();
                stmt.setString(1, permission);

                stmt.setString(2, profileID);
                stmt.setString(3, ruleID);
                for (int i = 0; i < size; i++) {
                    stmt.setString((i + 4), roles[i]);
                }
                rs = stmt.executeQuery();
                if (rs.next())
                    test = true;
                rs.close();
                if (stmt != null)
                    SQLWrappers.close(stmt);
            }

            // The method returns true as soon as any of the four queries returns at least one row.
            // On any exception it returns the value reached so far.
            return test;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return test;
        } catch (Exception e) {
            return test;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Returns boolean value indicating whether the buisness Document Type (BD)
     * for the given permission and roles is used by the roles.
     *
     */
    public static boolean testDocTypePermission(String typeId,
            String permission, String[] roles) throws SQLException {
        // Three checks run in order, and each later one only while nothing has matched: first the
        // rule that allows all transactions, then the explicit doc-type rule, then the exclude
        // doc-type rule.
        boolean test = false;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = SQLStatements
                    .getSql("dls.listBizDocType.AllowAllTransactions");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            // The allow-all query has a single fixed parameter, so roles bind from index 2. The
            // two later queries add typeId, so their roles bind from index 3.
            stmt.setString(1, permission);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 2), roles[i]);
            }

            rs = stmt.executeQuery();
            if (rs.next())
                test = true;
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);

            if (!test) {
                sql = null;
                sql = SQLStatements.getSql("dls.testPermission.docType");
                str = new StringBuffer(sql);
                str.append(" AND DLSRuleRole.RoleName IN ( ");
                size = roles.length;
                for (int i = 0; i < size; i++) {
                    str.append(" ?");
                    if ((i + 1) < size)
                        str.append(",");
                }
                str.append(" )");
                stmt = conn.prepareStatement(str.toString());
                stmt.clearParameters();
                stmt.setString(1, permission);
                stmt.setString(2, typeId);
                for (int i = 0; i < size; i++) {
                    stmt.setString((i + 3), roles[i]);
                }
                rs = stmt.executeQuery();
                if (rs.next())
                    test = true;
                rs.close();
                if (stmt != null)
                    SQLWrappers.close(stmt);
            }
            if (!test) {
                sql = null;
                sql = SQLStatements.getSql("dls.testPermission.excludeDocType");
                str = new StringBuffer(sql);
                str.append(" AND DLSRuleRole.RoleName IN ( ");
                size = roles.length;
                for (int i = 0; i < size; i++) {
                    str.append(" ?");
                    if ((i + 1) < size)
                        str.append(",");
                }
                str.append(" )");
                stmt = conn.prepareStatement(str.toString());
                stmt.clearParameters();
                stmt.setString(1, permission);
                stmt.setString(2, typeId);
                for (int i = 0; i < size; i++) {
                    stmt.setString((i + 3), roles[i]);
                }
                rs = stmt.executeQuery();
                if (rs.next())
                    test = true;
                rs.close();
                if (stmt != null)
                    SQLWrappers.close(stmt);
            }
            return test;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return test;
        } catch (Exception e) {
            return test;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * This Method gets all the Permissions based on the filter and roles.
     *
     */
    public static String[] getPermissions(String[] permission, String[] roles)
            throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A TreeSet both removes duplicate permissions and returns them in sorted order.
        TreeSet<String> set = new TreeSet<String>();
        String[] permissions = null;

        try {
            conn = Datastore.getConnection();
            String sql = SQLStatements.getSql("dls.listPermissions");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            // Parameter order follows the order in which the placeholders were appended. All roles
            // come first, at 1..size, and then the optional permission filter at size+1 onward.
            // With 2 roles and 3 permissions, the permissions bind at indexes 3, 4 and 5.
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");
            int permissionSize = 0;
            // A null or empty permission filter leaves out the Permission IN clause, so every
            // permission reachable by the roles is listed.
            if (permission != null)
                permissionSize = permission.length;
            if (permissionSize > 0) {
                str.append(" AND DLSPermission.Permission IN ( ");

                for (int i = 0; i < permissionSize; i++) {
                    str.append(" ?");
                    if ((i + 1) < permissionSize)
                        str.append(",");
                }
                str.append(" )");
            }
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 1), roles[i]);
            }
            for (int i = 0; i < permissionSize; i++) {
                stmt.setString((i + 1 + size), permission[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                set.add(rs.getString(1));
            }
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);
            // When nothing is found, or when an exception occurs, the method returns null rather
            // than an empty array.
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
            } else
                permissions = null;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
        } catch (Exception e) {
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
        return permissions;
    }

    /**
     * This Method checks the permission for the combination of
     * documentAttributId, permission, roles
     *
     */
    public static boolean testPermission(String documentAttributId,
            String permission, String[] roles) throws SQLException {
        boolean test = false;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = SQLStatements.getSql("dls.testPermission");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            //Add role for test
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            stmt.setString(1, permission);

            // This overload binds the flag at index 2 and uses the same "dls.testPermission"
            // statement as the two-argument overload below. That overload binds roles from index 2
            // and no flag, so at most one of these layouts can match that statement's placeholder
            // count.
            stmt.setBoolean(2, true);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 3), roles[i]);
            }
            rs = stmt.executeQuery();
            if (rs.next())
                test = true;
            rs.close();
            // documentAttributId is not bound into this query, so the result depends only on the
            // permission and the roles.
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);
            return test;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return test;
        } catch (Exception e) {
            return test;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * This Method checks the permission for the combination of permission. roles
     *
     */
    public static boolean testPermission(String permission, String[] roles)
            throws SQLException {
        boolean test = false;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = SQLStatements.getSql("dls.testPermission");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            //Add role for test
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            stmt.setString(1, permission);

            for (int i = 0; i < size; i++) {
                stmt.setString((i + 2), roles[i]);
            }
            rs = stmt.executeQuery();
            if (rs.next())
                test = true;
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);
            return test;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return test;
        } catch (Exception e) {
            return test;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * This Method fetches the RuleIDs from the database and returns an array of
     * rules
     *
     */
    public static String[] getDocTypeCreationRules(String permission)
            throws SQLException {
        String[] dataSets = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = null;
            StringBuffer str = null;

            sql = SQLStatements.getSql("dls.getRulesForDocTypeCreation");
            str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            // These rule queries use the caller's roles from RoleBasedAccess, not a parameter.
            // Their binding layout is permission, true, then roles from index 3.
            String[] roles = RoleBasedAccess.getRoles();
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");

            stmt = conn.prepareStatement(str.toString());
            stmt.clearParameters();
            stmt.setString(1, permission);
            stmt.setBoolean(2, true);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 3), roles[i]);
            }
            rs = stmt.executeQuery();

            Vector<String> rulesIDList = new Vector<String>();
            while (rs.next()) {
                // The value returned by IDataFactory.create() is discarded on each row. Only the
                // rule ID string is collected.
                IDataFactory.create();
                rulesIDList.add(rs.getString(1));
            }
            rs.close();
            if (stmt != null)
                SQLWrappers.close(stmt);

            // When no rule matches, or on failure, the method returns null rather than an empty
            // array.
            if (rulesIDList != null && rulesIDList.size() > 0) {
                dataSets = new String[rulesIDList.size()];
                rulesIDList.copyInto(dataSets);
            }

            return dataSets;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return dataSets;
        } catch (Exception e) {
            return dataSets;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }

    }

    /**
     * This Method fetches the RuleIDs from the database and returns an array of
     * rules
     *
     */
    public static String[] getProcRulesCreationRules(String permission)
            throws SQLException {
        String[] dataSets = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = null;
            StringBuffer str = null;

            sql = SQLStatements.getSql("dls.getRulesForProcRuleCreation");
            str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            String[] roles = RoleBasedAccess.getRoles();
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");

            stmt = conn.prepareStatement(str.toString());
            stmt.clearParameters();
            stmt.setString(1, permission);
            stmt.setBoolean(2, true);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 3), roles[i]);
            }
            rs = stmt.executeQuery();

            Vector<String> rulesIDList = new Vector<String>();
            while (rs.next()) {
                IDataFactory.create();
                rulesIDList.add(rs.getString(1));
            }

            rs.close();
            if (stmt != null)
                SQLWrappers.close(stmt);

            if (rulesIDList != null && rulesIDList.size() > 0) {
                dataSets = new String[rulesIDList.size()];
                rulesIDList.copyInto(dataSets);
            }

            return dataSets;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return dataSets;
        } catch (Exception e) {
            return dataSets;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * This Method Obtains all the permissions associated with the typeId using
     * roles
     *
     */
    public static String[] listDocTypePermissions(String typeId)
            throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        TreeSet<String> set = new TreeSet<String>();
        String[] permissions = null;

        try {
            conn = Datastore.getConnection();
            String[] roles = RoleBasedAccess.getRoles();
            // Get the permissions for all business document types
            stmt = prepareWithRoles(conn,
                    "dls.listDTPermission.AllowAllTransactions", roles, false);
            stmt.clearParameters();
            SQLWrappers.setBoolean(stmt, 1, true);
            rs = stmt.executeQuery();
            while (rs.next()) {
                set.add(rs.getString(1));
            }
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);

            // The results of both queries are merged into one sorted set, so the permissions from
            // the allow-all rules and those from the type-specific rules are unioned without
            // duplicates.
            stmt = prepareWithRoles(conn, "dls.listTAPermission.allowTypeID",
                    roles, false);
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, typeId);
            SQLWrappers.setString(stmt, 2, typeId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                set.add(rs.getString(1));
            }
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);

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
            } else
                permissions = null;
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
            } else
                permissions = null;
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
            } else
                permissions = null;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
        return permissions;
    }

    /**
     * This Method Obtains all the permissions associated with the TPA using
     * roles
     *
     */
    public static String[] listTPAPermissions(TPA tpa) throws SQLException {
        // The result keeps only the permissions in TPAPermissionSet.allPermissions that appear,
        // ignoring case, in the sender's or the receiver's profile permissions. Each one is
        // returned in the spelling used by the TPA permission set.
        TreeSet<String> set = new TreeSet<String>();
        String[] permissions = null;
        try {
            String[] tpaPerms = TPAPermissionSet.allPermissions;
            // listProfilePermissions is called without a qualifier, so it must be defined in this
            // class. Either profile returning null simply contributes nothing.
            String[] senderPerms = listProfilePermissions(tpa.getSenderID());
            String[] receiverPerms = listProfilePermissions(tpa.getReceiverID());

            if (senderPerms != null) {
                for (int i = 0; i < senderPerms.length; i++) {
                    for (int k = 0; k < tpaPerms.length; k++) {
                        if (tpaPerms[k].equalsIgnoreCase(senderPerms[i])) {
                            set.add(tpaPerms[k]);
                        }
                    }
                }
            }
            if (receiverPerms != null) {
                for (int i = 0; i < receiverPerms.length; i++) {
                    for (int k = 0; k < tpaPerms.length; k++) {
                        if (tpaPerms[k].equalsIgnoreCase(receiverPerms[i])) {
                            set.add(tpaPerms[k]);
                        }
                    }
                }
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
            } else
                permissions = null;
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
            } else
                permissions = null;
        }
        return permissions;
    }

}
