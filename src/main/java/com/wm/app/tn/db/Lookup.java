/*
 * Reads and maintains three type lookup tables (contact, ID and binary types), field groups and
 * profile groups, using named SQL statements from SQLStatements and pooled connections from
 * Datastore. Each public method that is not given a connection borrows one, runs its statements,
 * and releases the statement and connection in a finally block. On SQLException, most methods pass
 * the connection to Datastore.handleSQLException before rethrowing. The integer constants tell the
 * shared type methods which table to use. Changes to types and field groups, and profile-group
 * inserts and renames, are followed by ClusterSyncUtil.notifyChange with a category number, and
 * most reads return a new Hashtable built from the result rows.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds only static methods and constants and keeps no state between calls, so every call reads
 * from or writes to the database.
 */
public class Lookup {
    /**
     * Table codes passed as lookupTbl. buildLookupHash, getLookupHashByName and the add, change
     * and remove type methods branch only on CONTACTTYPE, IDTYPE and BINARYTYPE.
     */
    public static final int CONTACTTYPE = 0;
    public static final int IDTYPE = 1;
    public static final int BINARYTYPE = 2;
    public static final int GROUPID = 3;

    /**
     * Returns a map from each contact type's first-column string to its Integer code, built by
     * buildLookupHash with code 0 (CONTACTTYPE) on a borrowed connection.
     */
    public static Hashtable getContactTypes() throws SQLException {
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return buildLookupHash(conn, 0);
        }
        catch (SQLException sqlex) {
            // The value returned by handleSQLException replaces conn, so the finally block
            // releases that value, and the null check skips the release when it is null.
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

    /**
     * Same as getContactTypes, but buildLookupHash is given code 1 (IDTYPE), so keys are ID type
     * descriptions and values are their Integer codes.
     */
    public static Hashtable getIDTypes() throws SQLException {
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return buildLookupHash(conn, 1);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

    /**
     * Returns the description of the given ID type, or null if there is none.
     * @param idType
     * @return description
     * @throws SQLException
     */
    public static String getIDTypeDescription(int idType) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "pro.select.idtype.desc");
            // The int ID fills the single parameter of the named query, and only the first row's
            // first column is read.
            stmt.setInt(1, idType);
            rs = stmt.executeQuery();
            if (rs.next())
                return rs.getString(1);
            else
                return null;
            
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            // Closing the result set, then the statement, then the connection frees resources in
            // the reverse order of their creation, on both the return path and the throw path.
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }
    
    /**
     * Used to get queries stored in the database for the given type and profile.
     * If several rows match, the last one read is returned.
     * @param type
     * @return byte[]
     * @throws SQLException
     */
    public static byte[] getStoredQueries (int type, String profileID) throws SQLException {
        // This method has no catch block, so handleSQLException is not called here; an
        // SQLException passes straight to the caller after the finally block releases everything.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            byte[] queries = null;
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "pro.select.storedQueries");
            SQLWrappers.setString(stmt, 1, profileID);
            // The type is bound as text, so type 5 is sent as the string "5".
            SQLWrappers.setString(stmt, 2, Integer.toString(type));            
            rs = stmt.executeQuery();
            // Each row overwrites queries, which leaves the last row's bytes, or null when no row
            // matches.
            while (rs.next()) {
                queries = rs.getBytes(1);
            }
            
            return queries;
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

    /**
     * Builds the reverse of the IDTYPE lookup: the same query is read, but the Integer code in
     * column 2 becomes the key and the description in column 1 becomes the value. For example, a
     * row ("DUNS", 1) becomes entry 1 -> "DUNS".
     */
    public static Hashtable getIDTypeDescriptionHash() throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();

            // build hashtable
            Hashtable _idTypeDescHash = new Hashtable(10);
            
            stmt = SQLStatements.prepareStatement(conn, "pro.select.idtypes");
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Hashtable.put replaces an earlier entry with the same code and throws
                // NullPointerException for a null key or value.
                _idTypeDescHash.put(rs.getInt(2), rs.getString(1));
            }
            rs.close();
            
            return _idTypeDescHash;
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
            // No null check is made here, unlike in the type getters, so releaseConnection is
            // called even when getConnection or handleSQLException left conn null.
            Datastore.releaseConnection(conn);
        }
    }

    
    /**
     * Borrows its own connection and releases it; the overload below works on a connection that
     * the caller owns.
     */
    public static Hashtable getBinaryTypes() throws SQLException{
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return buildLookupHash(conn, 2);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

    /**
     * Uses the caller's connection and never releases it. The connection returned by
     * handleSQLException is stored only in the local parameter, so the caller keeps its original
     * reference.
     */
    public static Hashtable getBinaryTypes(Connection conn) throws SQLException {
        try {
            return buildLookupHash(conn, 2);
        } catch (SQLException e) {
            conn = Datastore.handleSQLException(conn, e);
            throw e;
        }
    }

    /**
     * Inserts a row into the table chosen by lookupTbl and returns the code that was used. A null
     * type gets the next code from the table's max query; a given type is first checked with
     * ProfileChecker.typeExists and rejected if present. A null description is rejected before the
     * insert is prepared. For example, with contact codes up to 7 and type null, code 8 is
     * inserted and returned.
     */
    public static int addLookupType(int lookupTbl, Integer type, String desc) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        int categoryType = 0;

        try {
            conn = Datastore.getConnection();
            if (lookupTbl == CONTACTTYPE)
            {
                // The short from nextContactType is widened to int and autoboxed into type; if the
                // max query returns no row, the stored code is -1.
                if (type == null)
                    type = (int) nextContactType(conn);
                else {
                    // See if it already exists
                    if (ProfileChecker.typeExists(conn, 1, type.intValue())) {
                        throw new SQLException(SystemLog2.clientFormat(3, 4017, "ContactType", type));
                    }
                }
                if (desc == null)
                    throw new SQLException(SystemLog2.clientFormat(3, 4092, "Description", "ContactType", "added"));
                stmt = SQLStatements.prepareStatement (conn, "pro.insert.contacttype");
                stmt.setInt (1, type.intValue());
                // The description is bound through setChoppedString with a column name and a short
                // flag of 1, while the code goes in parameter 1.
                SQLWrappers.setChoppedString(stmt, 2, desc, "ContactType.Description", (short) 1);
                // This category number is sent to ClusterSyncUtil after the insert. Each table
                // uses its own number: 13, 14 or 18.
                categoryType = 13;
            }
            else if (lookupTbl == IDTYPE) {
                if (type == null)
                    type = (int) nextIDType(conn);
                else {
                    // See if it already exists
                    if (ProfileChecker.typeExists(conn, 2, type.intValue())) {
                        throw new SQLException(SystemLog2.clientFormat(3, 4017, "IDType", type));
                    }
                }
                if (desc == null)
                    throw new SQLException(SystemLog2.clientFormat(3, 4092, "Description", "IDType", "added"));
                stmt = SQLStatements.prepareStatement (conn, "pro.insert.idtype");
                stmt.setInt (1, type.intValue());
                SQLWrappers.setChoppedString(stmt, 2, desc, "IDType.Description", (short) 1);
                categoryType = 14;
            }
            else if (lookupTbl == BINARYTYPE) {
                if (type == null)
                    type = (int) nextBinaryType(conn);
                else {
                    // See if it already exists
                    if (ProfileChecker.typeExists(conn, 3, type.intValue())) {
                        throw new SQLException(SystemLog2.clientFormat(3, 4017, "BinaryType", type));
                    }
                }
                if (desc == null)
                    throw new SQLException(SystemLog2.clientFormat(3, 4092, "Description", "BinaryType", "added"));
                stmt = SQLStatements.prepareStatement (conn, "pro.insert.binarytype");
                stmt.setInt (1, type.intValue());
                SQLWrappers.setChoppedString(stmt, 2, desc, "BinaryType.Description", (short) 1);
                categoryType = 18;
            }
            // The insert runs first, and cluster peers are notified only after it has returned
            // without an exception.
            stmt.executeUpdate();
            ClusterSyncUtil.notifyChange(categoryType, null);
            // type now holds either the caller's value or the generated one, so the caller learns
            // the code that was assigned.
            return type.intValue();
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement (stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

    /**
     * Updates the description of an existing code in the chosen table. The parameter order is the
     * reverse of the insert: description first, code second. No existence check is made, and the
     * update count is not inspected before the notification.
     */
    public static void changeLookupType(int lookupTbl, Integer type, String desc) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        int categoryType = 0;

        try {
            conn = Datastore.getConnection ();
            if (lookupTbl == CONTACTTYPE)
            {
                // The null-description check happens after a connection is borrowed, so the thrown
                // SQLException also goes through handleSQLException.
                if (desc == null)
                    throw new SQLException(SystemLog2.clientFormat(3, 4092, "Description", "ContactType", "changed"));
                stmt = SQLStatements.prepareStatement (conn, "pro.updt.contacttype");
                SQLWrappers.setChoppedString(stmt, 1, desc, "ContactType.Description", (short)1);
                stmt.setInt (2, type.intValue());
                categoryType = 13;
            }
            else if (lookupTbl == IDTYPE) {
                if (desc == null)
                    throw new SQLException(SystemLog2.clientFormat(3, 4092, "Description", "IDType", "changed"));
                stmt = SQLStatements.prepareStatement (conn, "pro.updt.idtype");
                SQLWrappers.setChoppedString(stmt, 1, desc, "IDType.Description", (short)1);
                stmt.setInt (2, type.intValue());
                categoryType = 14;
            }
            else if (lookupTbl == BINARYTYPE) {
                if (desc == null)
                    throw new SQLException(SystemLog2.clientFormat(3, 4092, "Description", "BinaryType", "changed"));
                stmt = SQLStatements.prepareStatement (conn, "pro.updt.binarytype");
                SQLWrappers.setChoppedString(stmt, 1, desc, "BinaryType.Description", (short)1);
                stmt.setInt (2, type.intValue());
                categoryType = 18;
            }
            stmt.executeUpdate();
            ClusterSyncUtil.notifyChange(categoryType, null);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement (stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }


    /**
     * Deletes the row for the given code from the chosen table and then notifies the cluster with
     * that table's category number. No check for rows that reference the code is made here.
     */
    public static void removeLookupType(int lookupTbl, Integer type) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        int categoryType = 0;

        try {
            conn = Datastore.getConnection ();
            if (lookupTbl == CONTACTTYPE)
            {
                stmt = SQLStatements.prepareStatement (conn, "pro.del.contacttype");
                stmt.setInt (1, type.intValue());
                categoryType = 13;
            }
            else if (lookupTbl == IDTYPE) {
                stmt = SQLStatements.prepareStatement (conn, "pro.del.idtype");
                stmt.setInt (1, type.intValue());
                categoryType = 14;
            }
            else if (lookupTbl == BINARYTYPE) {
                stmt = SQLStatements.prepareStatement (conn, "pro.del.binarytype");
                stmt.setInt (1, type.intValue());
                categoryType = 18;
            }
            stmt.executeUpdate();
            ClusterSyncUtil.notifyChange(categoryType, null);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement (stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

    /**
     * Returns a map from each field group's first-column string to its Short ID, read from the
     * "pro.select.groups" statement.
     */
    public static Hashtable getGroups() throws SQLException{
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();

            Hashtable grps = new Hashtable();
            stmt = SQLStatements.prepareStatement (conn, "pro.select.groups");
            rs = stmt.executeQuery();
            while (rs.next()) {
                grps.put (rs.getString(1), Short.valueOf(rs.getShort(2)));
            }
            
            return grps;
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement (stmt);
            Datastore.releaseConnection(conn);
        }
    }
    
    /**
     * Extends the group query with a WHERE clause that GenericSearchParser builds from the name
     * pattern against the Description column. When the parser returns null, every group is
     * returned. The SQL text is assembled here and run through a plain Statement, so this method
     * closes that statement and the result set itself.
     */
    public static Hashtable getGroupsByName(String name) throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();

            Hashtable grps = new Hashtable();
            StringBuffer query   = new StringBuffer();
            String whereClause = null;
            query.append(SQLStatements.getSql("pro.select.groups"));
            whereClause = GenericSearchParser.getGenericSearchSQL(name, new String[]{"Description"});
            if(whereClause != null){
                query.append(" where ");
                query.append(whereClause);
            }
            // ORDER BY controls only the order in which rows are read; later rows with the same
            // key replace earlier ones in the Hashtable.
            query.append(" ORDER BY Description");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query.toString());

            while (rs.next()) {
                grps.put (rs.getString(1), Short.valueOf(rs.getShort(2)));
            }
            
            return grps;
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if(rs != null)
              rs.close();
            if(stmt != null)
              stmt.close();
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }
    
    /**
     * Allocates the next group ID from the max query and inserts it. The null description is
     * rejected before any connection is taken, so that error does not reach handleSQLException.
     */
    public static short addGroup (String desc) throws SQLException {
        if (desc == null)
            throw new SQLException(SystemLog2.clientFormat(3, 4092, "Description", "Group", "added"));
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Datastore.getConnection();
            // The ID comes from a separate max-plus-one query on the same connection. For example,
            // a highest group ID of 4 gives 5.
            short id = nextFieldGroup(conn);
            stmt = SQLStatements.prepareStatement (conn, "pro.insert.group");
            stmt.setShort (1, id);
            SQLWrappers.setChoppedString(stmt, 2, desc, "GroupID.Description", (short) 1);
            stmt.executeUpdate();
            // Group changes are announced under category 19.
            ClusterSyncUtil.notifyChange(19, null);
            return id;
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (stmt != null)
                SQLStatements.releaseStatement (stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }	

    /**
     * Inserts a group with an ID chosen by the caller instead of a generated one, and binds the
     * description through the setChoppedString overload without the short flag.
     */
    public static short addGroup(short id, String desc) throws SQLException {
        if (desc == null)
            throw new SQLException(SystemLog2.clientFormat(3, 4092, "Description", "Group", "added"));
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement (conn, "pro.insert.group");
            stmt.setShort (1, id);
            SQLWrappers.setChoppedString(stmt, 2, desc, "GroupID.Description");
            stmt.executeUpdate();
            ClusterSyncUtil.notifyChange(19, null);
            return id;
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (stmt != null)
                SQLStatements.releaseStatement (stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

    /**
     * Returns true and notifies only when exactly one row was updated. Zero rows, such as an
     * unknown ID, return false and send no notification.
     */
    public static boolean changeGroup(short id, String desc) throws SQLException {
        if (desc == null)
            throw new SQLException(SystemLog2.clientFormat(3, 4092, "Description", "Group", "changed"));
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement (conn, "pro.updt.group");
            SQLWrappers.setChoppedString(stmt, 1, desc, "GroupID.Description", (short) 1);
            stmt.setShort(2, id);
            // return true if a row was updated
            if (stmt.executeUpdate() == 1) {
                ClusterSyncUtil.notifyChange(19, null);
                return true;
            }
            else
                return false;
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (stmt != null)
                SQLStatements.releaseStatement (stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

    /**
     * Refuses to delete a group that still has fields assigned, then returns true only when
     * exactly one row is deleted.
     */
    public static boolean deleteGroup(short id) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Datastore.getConnection();
            // if there are fields assigned to this group, then this is not allowed.
            if (ProfileChecker.fieldsExist(conn, id))
                throw new SQLException(SystemLog2.clientFormat(3, 4051));

            // Reached only after fieldsExist returned false. The SQLException thrown above is also
            // caught below and passed to handleSQLException.
            stmt = SQLStatements.prepareStatement (conn, "pro.del.group");
            stmt.setShort(1, id);
            // return true if a row was deleted
            if (stmt.executeUpdate() == 1)
            {
                ClusterSyncUtil.notifyChange(19, null);
                return true;
            }
            else
                return false;
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            if (stmt != null)
                SQLStatements.releaseStatement (stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }
    /**
     * Shared reader for the three type tables that works on a connection the caller owns. It
     * closes its own result set and statement but never releases the connection or handles
     * exceptions. An unknown code, GROUPID included, returns null before any query runs.
     */
    private static Hashtable buildLookupHash(Connection conn, int lookupTbl) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            Hashtable types = new Hashtable();
            if (lookupTbl == CONTACTTYPE)
            {
                stmt = SQLStatements.prepareStatement (conn, "pro.select.contacttypes");
                rs = stmt.executeQuery();
            }
            else if (lookupTbl == IDTYPE) {
                stmt = SQLStatements.prepareStatement (conn, "pro.select.idtypes");
                rs = stmt.executeQuery();
            }
            else if (lookupTbl == BINARYTYPE) {
                stmt = SQLStatements.prepareStatement (conn, "pro.select.binarytypes");
                rs = stmt.executeQuery();
            }
            else 
                return null;

            while (rs.next()) {
                // The first column becomes the key and the second column the Integer value.
                // Duplicate keys keep the last row read.
                types.put (rs.getString(1), Integer.valueOf(rs.getInt(2)));
            }
            return types;
        }
        finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement (stmt);
        }
    }

    /**
     * Same key and value layout as buildLookupHash, but the chosen table's base SQL is extended
     * with a search on Description and an ORDER BY. An unknown code returns null after a
     * connection is borrowed; the finally block still releases it.
     */
    public static Hashtable getLookupHashByName(int lookupTbl, String name) throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();
            StringBuffer query   = new StringBuffer();
            String whereClause = null;

            if (lookupTbl == CONTACTTYPE)
            {
                query.append(SQLStatements.getSql("pro.select.contacttypes"));
            }
            else if (lookupTbl == IDTYPE) {
                query.append(SQLStatements.getSql("pro.select.idtypes"));
            }
            else if (lookupTbl == BINARYTYPE) {
                query.append(SQLStatements.getSql("pro.select.binarytypes"));
            }
            else 
                return null;
            
            whereClause = GenericSearchParser.getGenericSearchSQL(name, new String[]{"Description"});
            if(whereClause != null){
                query.append(" where ");
                query.append(whereClause);
            }
            // ORDER BY is always appended after the optional WHERE clause, so the base SQL must
            // not end in its own ORDER BY.
            query.append(" ORDER BY Description");

            Hashtable types = new Hashtable();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query.toString());

            while (rs.next()) {
                types.put (rs.getString(1), Integer.valueOf(rs.getInt(2)));
            }
            
            return types;
        }
        finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

    /*
     * Returns the value of the given max query plus one, or -1 if the query
     * returns no row.
     * */
    private static short nextKey(Connection conn, String sql) throws SQLException {
        // Runs on the caller's connection and only closes its own statement and result set.
        PreparedStatement stmt = null;
        ResultSet rs  = null;

        try {
            stmt = SQLStatements.prepareStatement (conn, sql);
            rs = stmt.executeQuery();
            if (rs.next())
                return (short)(rs.getInt(1) + 1);
            else
                return -1;
        }
        finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                SQLStatements.releaseStatement (stmt);
        }
    }

    /**
     * Each next* helper only chooses which named max query nextKey runs.
     */
    private static short nextFieldGroup (Connection conn) throws SQLException {
        return nextKey(conn, "pro.max.groups");
    }

    private static short nextIDType(Connection conn) throws SQLException {
        return nextKey(conn, "pro.max.idtypes");
    }
    
    private static short nextContactType(Connection conn) throws SQLException {
        return nextKey(conn, "pro.max.contacttypes");
    }

    private static short nextBinaryType(Connection conn) throws SQLException {
        return nextKey(conn, "pro.max.binarytypes");
    }
    
    /**
     * Return all Profile Groups with no param 
     * @throws SQLException
     */
    public static Hashtable getProfileGroups() throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable allGroups = new Hashtable();

        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "select.all.profgroup");
            // clearParameters is called even though this query binds no parameters, so any values
            // left from earlier use of the statement are cleared.
            stmt.clearParameters();
            rs = stmt.executeQuery();

            while (rs.next()) {
                allGroups.put(rs.getString(1), rs.getString(2));
            }

            return allGroups;
        } catch (SQLException sqlex) {
            // Unlike the type methods, this method discards the value returned by
            // handleSQLException and releases the original conn in the finally block.
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            SQLWrappers.close (rs);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }


    /**
     *Return all Profile Groups with descriptions
     * @throws SQLException
     */
    public static Hashtable getAllProfileGroups() throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable allGroups = new Hashtable();

        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "select.all.profgroups.withDesc");
            stmt.clearParameters();
            rs = stmt.executeQuery();

            while (rs.next())  {
                HashMap group = new HashMap();
                group.put("groupID", rs.getString(1));
                group.put("groupName", rs.getString(2));
                group.put("description", rs.getString(3));
                allGroups.put(group.get("groupID"), group);
            }
            return allGroups;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            SQLWrappers.close (rs);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }

    }


    /**
     * Return a profilegroup for a given ID 
     * @throws SQLException
     */
    public static HashMap getProfileGroup(String groupID) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs1 = null, rs2 = null;
        HashMap group = new HashMap();
        Vector partners = new Vector();

        try  {
            conn  = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "select.profgroup.withDesc");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, groupID);
            rs1 = stmt.executeQuery();

            // Only the first row is read, and the result of next() is not checked before the
            // getString calls.
            rs1.next();
            group.put("groupID", rs1.getString(1));
            group.put("groupName", rs1.getString(2));
            group.put("description", rs1.getString(3));
            
            SQLWrappers.close (rs1);
            SQLStatements.releaseStatement(stmt);
            // Clearing stmt after releasing it means that, if preparing the second statement
            // throws, the finally block does not release the first statement a second time.
            stmt = null;
            stmt = SQLStatements.prepareStatement(conn, "select.profgroup.partner.byID");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, groupID);
            rs2 = stmt.executeQuery();

            while (rs2.next()) {
                // The display name is the corporation name, with the org unit name added in
                // parentheses when it has non-whitespace text. For example, "Acme" and "Sales"
                // give "Acme(Sales)", while "Acme" with a null or blank org unit gives "Acme".
                String corporationName = null, orgUnitName = null; 
                StringBuffer partnerName = new StringBuffer();
                IData member = IDataFactory.create();
                IDataCursor memC = member.getCursor();
                memC.insertAfter("partnerID", rs2.getString(1));
                
                corporationName = rs2.getString(2);
                orgUnitName = rs2.getString(3);
                if(orgUnitName != null && !orgUnitName.trim().equalsIgnoreCase("")){
                    partnerName.append(corporationName);
                    partnerName.append("(");
                    partnerName.append(orgUnitName);
                    partnerName.append(")");
                }
                else
                    partnerName.append(corporationName);

                memC.insertAfter("corporationName", partnerName.toString());
                // The cursor is destroyed once both keys are inserted, before the IData is added
                // to the list.
                memC.destroy();
                partners.add(member);
            }
            group.put("partners", partners);

            return group;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally  {
            SQLWrappers.close (rs1);
            SQLWrappers.close (rs2);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }


    /**
     * Return a profilegroup for a given Profile Group Name 
     * @throws SQLException
     */
    public static Hashtable queryProfileGroupbyName(String profileGroupName) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable groups = new Hashtable();

        try {
            conn = Datastore.getConnection();
            StringBuffer sql = new StringBuffer("Select GroupID, GroupName, Description from ProfileGroup");
            String[] str = {"GroupName"};
            String whereClause = GenericSearchParser.getGenericSearchSQL(profileGroupName,  str);
            if(whereClause != null){
                sql.append(" where ");
                sql.append(whereClause);
            }
            // The SQL is assembled in this method, so the statement is prepared directly on the
            // connection rather than from a named statement.
            stmt = conn.prepareStatement(sql.toString());
            rs = stmt.executeQuery();

            while (rs.next())
            {
                HashMap group = new HashMap();
                group.put("groupID", rs.getString(1));
                group.put("groupName", rs.getString(2));
                group.put("description", rs.getString(3));

                groups.put(group.get("groupID"), group);
            }

            return groups;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            SQLWrappers.close (rs);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }



    /**
     * @return ID of the new profile group
     */
    public static String addProfileGroup(String profileGroupId, String profileGroupName) throws SQLException {

        if (profileGroupId == null)
            profileGroupId = Counter.next();
        
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = Datastore.getConnection();
                
            stmt = SQLStatements.prepareStatement (conn, "insert.profgroup");
            stmt.clearParameters();
            
            SQLWrappers.setCharString(stmt, 1, profileGroupId);
            // The name is trimmed before binding, so a null name throws NullPointerException here.
            // It skips the SQLException handler, but the finally block still releases the
            // statement and connection.
            SQLWrappers.setCharString(stmt, 2, profileGroupName.trim());
            
            stmt.executeUpdate();
            // Profile-group changes are announced under category 12.
            ClusterSyncUtil.notifyChange(12, null);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
            // Reached only when the try block finished without an exception, because the catch
            // block always rethrows.
            return profileGroupId;
    }

    /**
     * @return ID of the new profile group
     */
    public static String addProfileGroup(String profileGroupId, String profileGroupName, String description) 
         throws SQLException {

         if (profileGroupId == null)
             profileGroupId = Counter.next();

         Connection conn = null;
         PreparedStatement stmt = null;
        
         try {
             conn = Datastore.getConnection();

             stmt = SQLStatements.prepareStatement (conn, "insert.profgroup.withDescription");
             stmt.clearParameters();
            
             SQLWrappers.setCharString(stmt, 1, profileGroupId);
             SQLWrappers.setCharString(stmt, 2, profileGroupName.trim());
             if(description != null)
                 SQLWrappers.setCharString(stmt, 3, description.trim());
             else
                 SQLWrappers.setCharString(stmt, 3, " ");
            
             stmt.executeUpdate();
             ClusterSyncUtil.notifyChange(12, null);
         } catch (SQLException sqlex) {
             Datastore.handleSQLException(conn, sqlex);
             throw sqlex;
         } finally {
             SQLStatements.releaseStatement(stmt);
             Datastore.releaseConnection(conn);
         }
         return profileGroupId;
    }

    /**
     * Renames a profile group, binding the trimmed name first and the ID second, and returns the
     * number of rows updated.
     */
    public static int changeProfileGroup(String profileGroupId, String profileGroupName) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement (conn, "update.profgroup");
            stmt.clearParameters();
            
            SQLWrappers.setString(stmt, 1, profileGroupName.trim());
            SQLWrappers.setCharString(stmt, 2, profileGroupId);
            
            ClusterSyncUtil.notifyChange(12, null);
            return stmt.executeUpdate();

        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Updates only the description, which is bound without trimming, and returns the update count.
     * No cluster notification is sent.
     */
    public static int changeProfileGroupDescription(String profileGroupId, String description) 
                throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = Datastore.getConnection();
            stmt  = SQLStatements.prepareStatement (conn, "update.profgroup.descr");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, description);
            SQLWrappers.setCharString(stmt, 2, profileGroupId);
            return stmt.executeUpdate();
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * @return number of deleted rows
     */
    public static int deleteProfileGroup(String profileGroupId) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = Datastore.getConnection();

            stmt = SQLStatements.prepareStatement (conn, "delete.profgroup");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, profileGroupId);

            return stmt.executeUpdate();
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }
    /**
     * @return true if the profile group ID is in use
     */
    public static boolean isProfileGroupIdInUse(String profileGroupId) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "select.groupid.inUse");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, profileGroupId);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }
        } catch(SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            SQLWrappers.close (rs);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }

        return true;
    }
    
}
