package com.wm.app.tn.db;

import com.wm.app.tn.cache.IEHCache;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

/** package-friendly delegate for BizDocAttribute operations. */
class BDAttributeOperations
{
    /**
     * Reads columns 1 to 7 in the order the select statements return them: id, name, description,
     * type, last modified time, deleted flag, persist flag. The system flag is not read here.
     */
    static BizDocAttribute fromSet(ResultSet set) throws SQLException {
        final String id = set.getString(1);
        final String name = set.getString(2);
        final String description = set.getString(3);
        final String type = set.getString(4);
        final Timestamp lmt = SQLWrappers.getTimestamp(set, 5);
        final boolean deleted = SQLWrappers.getBoolean(set, 6);
        final boolean persist = SQLWrappers.getBoolean(set, 7);
        BizDocAttribute attribute = new BizDocAttribute(id, name, description, type, deleted, persist);
        // A null timestamp column leaves the attribute with whatever last modified time its
        // constructor gave it, rather than setting it to null.
        if (lmt != null) {
            attribute.setLastModifiedTime(lmt);
        }
        return attribute;
    }

    /**
     * Reads all attribute definitions from the database into a table.
     *
     * @param into   the table into which the attributes are placed
     * @param get_deleted
     *               "true" means both active and deleted attributes are
     *               retrieved; "false" means only active attributes are
     *               retrieved.
     *
     * @throws java.sql.SQLException
     *     if the database call fails
     */
    static void getAll(Hashtable into, boolean get_deleted) throws SQLException {
        // The connection is taken before the try block, so every path through the finally block
        // releases it, including the path where preparing the statement throws.
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
        ResultSet set = null;
        try
        {
            SystemLog2.log(8, 0, 2020);

            // With get_deleted true, the statement has no parameters. Otherwise the ".del"
            // statement takes the deleted flag as its only parameter, and here that flag is always
            // false.
            if (get_deleted)
            {
                stmt = SQLStatements.prepareStatement(conn, "bda.select.all");
            }
            else
            {
                stmt = SQLStatements.prepareStatement(conn, "bda.select.all.del");
                SQLWrappers.setBoolean(stmt, 1, get_deleted);
            }

            set = stmt.executeQuery();
            while (set.next())
            {
                BizDocAttribute attribute = fromSet(set);
                String id = attribute.getId();
                String name = attribute.getName();
                String[] args = new String[]{ id, name };
                SystemLog2.log(8, 0, 2021, args);
                // Entries are keyed by attribute id. A row with an id already in the table
                // replaces the earlier entry, and entries already in the table that are not in the
                // result are kept.
                into.put(id, attribute);
            }
        }
        catch (SQLException sqlex)
        {
            // The connection handed back by handleSQLException replaces the old one, so the
            // finally block releases that returned connection. The original exception is still
            // rethrown to the caller.
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally
        {
            // Cleanup runs in reverse order of acquisition: result set, then statement, then
            // connection. The set and stmt may still be null if an earlier step failed.
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Reads all attribute definitions from the database INTO A CACHE.
     * Each entry is put while holding the write lock on its key.
     *
     * @param cache  the cache into which the elements are added
     * @param get_deleted
     *               "true" means both active and deleted attributes are
     *               retrieved; "false" means only active attributes are
     *               retrieved.
     *
     * @throws java.sql.SQLException
     *     if the database call fails
     */
    static void getAll(IEHCache cache, boolean get_deleted) throws SQLException {
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
        ResultSet set = null;
        try
        {
            SystemLog2.log(8, 0, 2020);

            if (get_deleted)
            {
                stmt = SQLStatements.prepareStatement(conn, "bda.select.all");
            }
            else
            {
                stmt = SQLStatements.prepareStatement(conn, "bda.select.all.del");
                SQLWrappers.setBoolean(stmt, 1, get_deleted);
            }

            set = stmt.executeQuery();
            while (set.next())
            {
                BizDocAttribute attribute = fromSet(set);
                String id = attribute.getId();
                String name = attribute.getName();
                String[] args = new String[]{ id, name };
                SystemLog2.log(8, 0, 2021, args);
                // The lock is taken inside the try, so the finally releases it on every path out,
                // including a failure in acquireWriteLockOnKey itself. Each key is locked and
                // released on its own, so other threads can see a partly loaded cache.
                try
                {
                    cache.acquireWriteLockOnKey(id);
                    cache.put(id, attribute);
                }
                finally
                {
                    cache.releaseWriteLockOnKey(id);
                }
            }
        }
        catch (SQLException sqlex)
        {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally
        {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    //Get all system attributes
    static void getAllSystemAttributes(Hashtable systemAttributes) throws SQLException
    {
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
        ResultSet set = null;
        try
        {
            SystemLog2.log(8, 0, 2020);
            stmt = SQLStatements.prepareStatement(conn, "bda.select.allSystemAttributes");
            set = stmt.executeQuery();
            while (set.next())
            {
                BizDocAttribute attribute = fromSet(set);
                String id = attribute.getId();
                String name = attribute.getName();
                String[] args = new String[]{ id, name };
                SystemLog2.log(8, 0, 2021, args);
                systemAttributes.put(id, attribute);
            }
        }
        catch (SQLException sqlex)
        {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally
        {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Stores the specified attribute definition into the database.
     * <p>
     * Before inserting, this method sets the attribute's last modified
     * time to the current time and stores that time with it.
     *
     * @param attribute
     *     the attribute to insert
     * @return true if exactly one row was inserted
     *
     * @throws java.sql.SQLException
     *     if the database call fails
     */
    static boolean insert(BizDocAttribute attribute) throws SQLException
    {
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // One timestamp is used for both the in-memory attribute and the stored row, so the
            // two stay equal after a successful insert. The object keeps the new time even if the
            // insert then fails.
            Timestamp time = new Timestamp(System.currentTimeMillis());
            attribute.setLastModifiedTime(time);

            final String id = attribute.getId();
            SystemLog2.log(8, 0, 2038, id);
            stmt = SQLStatements.prepareStatement(conn, "bda.insert");
            // Parameters 1 to 8 must follow the column order of the "bda.insert" statement. The
            // system flag is written here, although fromSet never reads it back.
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, id);
            // Name and description go through setChoppedString with their column names, so values
            // longer than the column can be shortened before they are stored.
            SQLWrappers.setChoppedString(stmt, 2, attribute.getName(), "BizDocAttributeDef.AttributeName", (short)2);
            SQLWrappers.setChoppedString(stmt, 3, attribute.getDescription(), "BizDocAttributeDef.AttributeDescription", (short)1);
            SQLWrappers.setCharString(stmt, 4, attribute.getType());
            SQLWrappers.setTimestamp(stmt, 5, time);
            SQLWrappers.setBoolean(stmt, 6, attribute.isDeleted());
            SQLWrappers.setBoolean(stmt, 7, attribute.isPersist());
            SQLWrappers.setBoolean(stmt, 8, attribute.isSystem());
            // An insert that changes zero rows, or more than one, returns false rather than
            // throwing.
            return (stmt.executeUpdate() == 1);
        }
        catch (SQLException sqlex)
        {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Updates the specified attribute definition in the database.
     * <p>
     * Before updating, this method sets the attribute's last modified
     * time to the current time and stores that time with it.
     * <p>
     * After the update, the attribute is set on every BizDocType found
     * in the BizDocTypeStore that references it.
     *
     * @param attribute
     *     the attribute to update
     * @return true if exactly one row was updated
     *
     * @throws java.sql.SQLException
     *     if the database call fails
     */
    static boolean update(BizDocAttribute attribute) throws SQLException
    {
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // The object is given the new time before the update runs, so it carries that time
            // even when no row matches the id.
            Timestamp time = new Timestamp(System.currentTimeMillis());
            attribute.setLastModifiedTime(time);

            // Update the attribute in the database.
            final String id = attribute.getId();


            final String name = attribute.getName();
            SystemLog2.log(8, 0, 2059, name);
            // Unlike insert, the id is the last parameter, number 8, which matches the key of the
            // "bda.update" statement. The other seven parameters keep the same relative order as
            // in insert.
            stmt = SQLStatements.prepareStatement(conn, "bda.update");
            stmt.clearParameters();
            SQLWrappers.setChoppedString(stmt, 1, attribute.getName(), "BizDocAttributeDef.AttributeName", (short)2);
            SQLWrappers.setChoppedString(stmt, 2, attribute.getDescription(), "BizDocAttributeDef.AttributeDescription", (short)1);
            SQLWrappers.setCharString(stmt, 3, attribute.getType());
            SQLWrappers.setTimestamp(stmt, 4, time);
            SQLWrappers.setBoolean(stmt, 5, attribute.isDeleted());
            SQLWrappers.setBoolean(stmt, 6, attribute.isPersist());
            SQLWrappers.setBoolean(stmt, 7, attribute.isSystem());
            SQLWrappers.setCharString(stmt, 8, attribute.getId());
            // The result is recorded here but not checked before propagating. Referencing doc
            // types get the attribute even when no row was updated.
            boolean success = (stmt.executeUpdate() == 1);

            // Set the updated attribute on all BizDocTypes that
            // reference it.
            String[] type_list = BDTypeAttributeOperations.listTypesForAttribute(id);
            // A null list means no doc types to update. An id the store cannot resolve is only
            // logged, and the loop carries on with the rest.
            if (type_list != null)
            {
                for (int i = 0; i < type_list.length; i++)
                {
                    BizDocType bizDocType = BizDocTypeStore.get(type_list[i]);
                    if (bizDocType == null)
                    {
                        // Doc type not found in the store; just log it.
                        String[] args = new String[]{ type_list[i], name };
                        SystemLog2.log(8, 0, 2027, args);
                    }
                    else
                    {
                        String[] args = new String[]{ bizDocType.getName(), name };
                        SystemLog2.log(8, 0, 2107, args);
                        // The same attribute instance is set on every referencing type, so later
                        // changes to the object are visible through all of them.
                        bizDocType.setAttribute(attribute);
                    }
                }
            }

            return success;
        }
        catch (SQLException sqlex)
        {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }
}
