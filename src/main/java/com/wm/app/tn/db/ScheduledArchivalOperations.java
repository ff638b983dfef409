/*
 * Reads, writes and searches scheduled archival service records through named SQL statements. Each
 * public operation comes in two forms. One form gets a connection from Datastore and delegates to
 * the other form. If that throws an SQLException, it passes it to Datastore.handleSQLException and
 * rethrows it, and its finally block releases the connection. The other form works on a connection
 * the caller supplies and owns. Rows are decoded by position in selectByName, queryByName and
 * select. The columns are read in the same sequence that insert binds them, minus the timestamp.
 * Options and schedule are stored as binary-encoded IData.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.archive.ScheduledArchivalOptions;
import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.delivery.DeliverySchedule;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * A class to contain all database SQL access and modification logic for Scheduled Archival
 * Services.
 * 
 */
public class ScheduledArchivalOperations 
{
    // ---------------------------------------------------------------------
    // Read Operations
    //
    public static ScheduledArchivalService selectByName(String name)
	throws SQLException, IOException
    {
	// This method owns the connection it gets here, and the finally block releases it even when
	// the delegate throws.
	Connection conn = Datastore.getConnection();
	try 
	{
	    return selectByName(conn, name);
	}
	catch(SQLException sqlex)
	{
	    // handleSQLException returns a connection that replaces conn, so finally releases the
	    // returned one. The original exception still propagates unchanged.
	    conn = Datastore.handleSQLException(conn, sqlex);
	    throw sqlex;            
	}
        finally
        {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Returns only the first matching row, or null when nothing matches. A null name throws
     * IllegalArgumentException before any statement is prepared.
     */
    public static ScheduledArchivalService selectByName(Connection conn, String name)
	throws SQLException, IOException
    {
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try
	{
	    if (name == null)
		throw new IllegalArgumentException("null");

	    SystemLog2.log(8, "Selecting a Scheduled Archival Service");
	    // The statement is looked up by key from SQLStatements and handed back with
	    // releaseStatement in finally rather than closed directly.
	    stmt = SQLStatements.prepareStatement(conn, "archivalsvc.select.name");
	    stmt.clearParameters();
	    // The name is bound with the column key ArchivalService.ServiceName, the same key that
	    // insert, update and delete use, so lookups bind the name exactly as it was stored.
	    SQLWrappers.setChoppedString(stmt, 1, name, "ArchivalService.ServiceName");
	    rs = stmt.executeQuery();
	    if (rs.next())
	    {
		ScheduledArchivalService archSvc = new ScheduledArchivalService();
		// col advances by one per read. Reordering or adding a read here shifts every later column
		// and must match the select list of the named statement.
		int col = 1;
		archSvc.setName(rs.getString(col++));
		archSvc.setDescription(rs.getString(col++));
		String state = rs.getString(col++);
		// State, action, processing status, user status and deletion type are trimmed of
		// surrounding whitespace. A null column skips the setter, so the object keeps its default
		// value.
		if (state != null)
		    archSvc.setState(state.trim());
		String actionType = rs.getString(col++);
		if (actionType != null)
		    archSvc.setActionType(actionType.trim());
		archSvc.setSenderID(rs.getString(col++));
		archSvc.setReceiverID(rs.getString(col++));
		archSvc.setDocTypeID(rs.getString(col++));
		String processingStatus = rs.getString(col++);
		if (processingStatus != null)
		    archSvc.setProcessingStatus(processingStatus.trim());
		String userStatus = rs.getString(col++);
		if (userStatus != null)
		    archSvc.setUserStatus(userStatus.trim());
		// JDBC getFloat and getInt return 0 for SQL NULL, so a missing afterDays, batch size,
		// back-off time or row limit reads back as zero.
		archSvc.setAfterDays(rs.getFloat(col++));
		archSvc.setBatchSize(rs.getInt(col++));
		archSvc.setBackOffTime(rs.getInt(col++));
		archSvc.setMaxRows(rs.getInt(col++));
                // The options column is decoded from binary into IData and wrapped in
                // ScheduledArchivalOptions. When decoding yields null, the options stay unset.
                IData options = IDataCodingUtil.binDecode(rs.getBytes(col++));
		if (options != null)
                {
		    ScheduledArchivalOptions ops = new ScheduledArchivalOptions();
		    ops.setIData(options);
		    archSvc.setOptions(ops);
                }
		// The schedule column is decoded the same way and wrapped in a DeliverySchedule.
		IData d = IDataCodingUtil.binDecode(rs.getBytes(col++));
		if (d != null)
                {
		    DeliverySchedule ds = new DeliverySchedule();
		    ds.setIData(d);
		    archSvc.setSchedule(ds);
                }
		String deletionType = rs.getString(col++);
		if (deletionType != null)
                    archSvc.setDeletionType(deletionType.trim());
		// Any further rows in the result are ignored.
		return archSvc;
	    }
	    else
		return null;
	}
	finally
	{
	    // The result set is closed before the statement is released.
	    if (rs != null)
		rs.close();
	    SQLStatements.releaseStatement(stmt);
	}
    }

    // ---------------------------------------------------------------------
    // Write Operations
    //
    public static boolean insert(ScheduledArchivalService archSvc)
	throws SQLException, IOException
    {
	Connection conn = Datastore.getConnection();
	try
	{
	    return insert(conn, archSvc);
        }
	catch(SQLException sqlex)
	{
	    conn = Datastore.handleSQLException(conn, sqlex);
	    throw sqlex;            
	}
        finally
        {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Binds 17 parameters and returns true only when exactly one row was inserted; any other count
     * returns false. Logs message 2216 with the service name first. The caller keeps ownership of
     * conn.
     */
    public static boolean insert(Connection conn, ScheduledArchivalService archSvc)
	throws SQLException, IOException
    {
	PreparedStatement stmt = null;

	try
	{
	    SystemLog2.logInfo(0, 2216, archSvc.getName());
	    stmt = SQLStatements.prepareStatement(conn, "archivalsvc.insert");
	    stmt.clearParameters();
	    // Name, description, state and action are bound with their column keys. Sender, receiver,
	    // document type and the two statuses use plain setString.
	    SQLWrappers.setChoppedString(stmt, 1, archSvc.getName(), "ArchivalService.ServiceName");
	    SQLWrappers.setChoppedString(stmt, 2, archSvc.getDescription(), "ArchivalService.ServiceDescription");
	    SQLWrappers.setChoppedString(stmt, 3, archSvc.getState(), "ArchivalService.ServiceState");
	    SQLWrappers.setChoppedString(stmt, 4, archSvc.getActionType(), "ArchivalService.ServiceAction");
	    SQLWrappers.setString(stmt, 5, archSvc.getSenderID());
	    SQLWrappers.setString(stmt, 6, archSvc.getReceiverID());
	    SQLWrappers.setString(stmt, 7, archSvc.getDocTypeID());
	    SQLWrappers.setString(stmt, 8, archSvc.getProcessingStatus());
	    SQLWrappers.setString(stmt, 9, archSvc.getUserStatus());
            // These are primitives, so they can never bind as SQL NULL; an unset value is stored
            // as 0.
            stmt.setFloat(10, archSvc.getAfterDays());
	    stmt.setInt(11, archSvc.getBatchSize());
	    stmt.setInt(12, archSvc.getBackOffTime());
	    stmt.setInt(13, archSvc.getMaxRows());
            ScheduledArchivalOptions options = archSvc.getOptions();
	    // A null options object binds a null parameter instead of encoded IData, and selectByName
	    // then reads it back as unset options.
	    SQLWrappers.setBytes(stmt, 14, (options == null ? null : options.getIData()));
            DeliverySchedule sched = archSvc.getSchedule();
	    SQLWrappers.setBytes(stmt, 15, (sched == null ? null : sched.getIData()));
            // new java.sql.Date(ms).getTime() returns the same ms, so this binds the current time,
            // milliseconds included.
            SQLWrappers.setTimestamp(stmt, 16, new Timestamp(new java.sql.Date(System.currentTimeMillis()).getTime()));
 	    SQLWrappers.setString(stmt, 17, archSvc.getDeletionType());
            // For example, an update count of 1 returns true, and a count of 0 returns false.
            if(stmt.executeUpdate() == 1)
                return true;
            else
                return false;
	}
	finally
	{
	    SQLStatements.releaseStatement(stmt);
	}
    }

    public static boolean update(ScheduledArchivalService archSvc)
	throws SQLException, IOException
    {
	Connection conn = Datastore.getConnection();
	try
	{
	    return update(conn, archSvc);
        }
	catch(SQLException sqlex)
	{
	    conn = Datastore.handleSQLException(conn, sqlex);
	    throw sqlex;            
	}
        finally
        {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Sets the same fields as insert, but the name is not among the values written. It is bound
     * last, at 17, so every other field sits one position lower than in insert. Returns true only
     * when exactly one row changed. A name that matches nothing gives 0 and false.
     */
    public static boolean update(Connection conn, ScheduledArchivalService archSvc)
	throws SQLException, IOException
    {
	PreparedStatement stmt = null;

	try 
	{
	    SystemLog2.logInfo(0, 2217, archSvc.getName());
	    stmt = SQLStatements.prepareStatement(conn, "archivalsvc.update");
	    stmt.clearParameters();
	    SQLWrappers.setChoppedString(stmt, 1, archSvc.getDescription(), "ArchivalService.ServiceDescription");
	    SQLWrappers.setChoppedString(stmt, 2, archSvc.getState(), "ArchivalService.ServiceState");
	    SQLWrappers.setChoppedString(stmt, 3, archSvc.getActionType(), "ArchivalService.ServiceAction");
	    SQLWrappers.setString(stmt, 4, archSvc.getSenderID());
	    SQLWrappers.setString(stmt, 5, archSvc.getReceiverID());
	    SQLWrappers.setString(stmt, 6, archSvc.getDocTypeID());
	    SQLWrappers.setString(stmt, 7, archSvc.getProcessingStatus());
	    SQLWrappers.setString(stmt, 8, archSvc.getUserStatus());
            stmt.setFloat(9, archSvc.getAfterDays());
	    stmt.setInt(10, archSvc.getBatchSize());
	    stmt.setInt(11, archSvc.getBackOffTime());
	    stmt.setInt(12, archSvc.getMaxRows());
            ScheduledArchivalOptions options = archSvc.getOptions();
	    SQLWrappers.setBytes(stmt, 13, (options == null ? null : options.getIData()));
            DeliverySchedule sched = archSvc.getSchedule();
	    SQLWrappers.setBytes(stmt, 14, (sched == null ? null : sched.getIData()));
            // Every successful update stamps the current time, as insert does.
            SQLWrappers.setTimestamp(stmt, 15, new Timestamp(new java.sql.Date(System.currentTimeMillis()).getTime()));
 	    SQLWrappers.setString(stmt, 16, archSvc.getDeletionType());
            SQLWrappers.setChoppedString(stmt, 17, archSvc.getName(), "ArchivalService.ServiceName");
            if(stmt.executeUpdate() == 1)
                return true;
            else
                return false;
	}
	finally
	{
	    SQLStatements.releaseStatement(stmt);
	}
    }

    public static boolean delete(String archSvcName)
	throws SQLException, IOException
    {
	Connection conn = Datastore.getConnection();
	try
	{
	    return delete(conn, archSvcName);
        }
	catch(SQLException sqlex)
	{
	    conn = Datastore.handleSQLException(conn, sqlex);
	    throw sqlex;            
	}
        finally
        {
            Datastore.releaseConnection(conn);
        }
    }
    
    /**
     * Returns true only when the statement reports exactly one deleted row. Logs message 2218
     * first.
     */
    public static boolean delete(Connection conn, String archSvcName)
	throws SQLException, IOException
    {
	PreparedStatement stmt = null;

	try 
	{
	    SystemLog2.logInfo(0, 2218, archSvcName);
	    stmt = SQLStatements.prepareStatement(conn, "archivalsvc.delete");
	    stmt.clearParameters();
	    SQLWrappers.setChoppedString(stmt, 1, archSvcName, "ArchivalService.ServiceName");
            if(stmt.executeUpdate() == 1)
                return true;
            else
                return false;
	}
	finally
	{
	    SQLStatements.releaseStatement(stmt);
	}
    }

    // ---------------------------------------------------------------------
    // Misc. Queries
    //
    public static ScheduledArchivalService[] queryByName(String name)
	throws SQLException, IOException
    {
	Connection conn = Datastore.getConnection();
	try 
	{
	    return queryByName(conn, name);
	}
	catch(SQLException sqlex)
	{
	    conn = Datastore.handleSQLException(conn, sqlex);
	    throw sqlex;            
	}
        finally
        {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Builds its SQL from the base text of archivalsvc.query.name plus a clause that
     * GenericSearchParser generates from name over ServiceName. Returns null, not an empty array,
     * when nothing matches, unlike select.
     */
    public static ScheduledArchivalService[] queryByName(Connection conn, String name)
	throws SQLException, IOException
    {
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ScheduledArchivalService[] archSvcs = null;

	try 
	{
	    if(name==null)
		throw new IllegalArgumentException("null");

	    Vector<ScheduledArchivalService> vec = new Vector<ScheduledArchivalService>();

	    // Logs message code 2219 at level 8 before the query is built.
	    SystemLog2.log(8, 0, 2219);
	    StringBuffer sql = new StringBuffer(SQLStatements.getSql("archivalsvc.query.name"));
	    // No parameters are bound after this. The generated clause is appended to the base text
	    // and executed as is.
	    String whereClause = GenericSearchParser.getGenericSearchSQL(name, new String [] { "ServiceName" });
	    sql.append(whereClause);
	    // The statement is prepared directly on conn, not through SQLStatements, which is why
	    // finally closes it with SQLWrappers.close.
	    stmt = conn.prepareStatement(sql.toString());
	    rs = stmt.executeQuery();

	    // Rows are decoded exactly as in selectByName, one object per row, in result order.
	    while(rs.next()) 
            {
		ScheduledArchivalService archSvc = new ScheduledArchivalService();
		int col=1;
		archSvc.setName(rs.getString(col++));
		archSvc.setDescription(rs.getString(col++));
		String state = rs.getString(col++);
		if (state != null)
		    archSvc.setState(state.trim());
		String actionType = rs.getString(col++);
		if (actionType != null)
		    archSvc.setActionType(actionType.trim());
		archSvc.setSenderID(rs.getString(col++));
		archSvc.setReceiverID(rs.getString(col++));
		archSvc.setDocTypeID(rs.getString(col++));
		String processingStatus = rs.getString(col++);
		if (processingStatus != null)
		    archSvc.setProcessingStatus(processingStatus.trim());
		String userStatus = rs.getString(col++);
		if (userStatus != null)
		    archSvc.setUserStatus(userStatus.trim());
		archSvc.setAfterDays(rs.getFloat(col++));
		archSvc.setBatchSize(rs.getInt(col++));
		archSvc.setBackOffTime(rs.getInt(col++));
		archSvc.setMaxRows(rs.getInt(col++));
                IData options = IDataCodingUtil.binDecode(rs.getBytes(col++));
		if (options != null)
                {   
		    ScheduledArchivalOptions ops = new ScheduledArchivalOptions();
		    ops.setIData(options);
		    archSvc.setOptions(ops);
                }
		IData d = IDataCodingUtil.binDecode(rs.getBytes(col++));
		if (d != null)
                {
		    DeliverySchedule ds = new DeliverySchedule();
		    ds.setIData(d);
		    archSvc.setSchedule(ds);
                }
		String deletionType = rs.getString(col++);
		if (deletionType != null)
		    archSvc.setDeletionType(deletionType.trim());
		vec.add(archSvc);
	    }

	    // vec is never null here. An empty result takes the else branch and returns null.
	    if((vec != null) && (vec.size() > 0))
            {
		archSvcs = new ScheduledArchivalService[vec.size()];
		// copyInto keeps row order, so the array follows the result order.
		vec.copyInto(archSvcs);
		return archSvcs;
            }
	    else
		return null;
	}
	finally
	{
	    if (rs != null)
		rs.close();
	    // The statement is closed, not released, because it was prepared directly on conn rather
	    // than taken from SQLStatements.
	    if (stmt != null)
		SQLWrappers.close(stmt);
	}
    }

    public static ScheduledArchivalService[] select()
	throws SQLException, IOException
    {
	Connection conn = Datastore.getConnection();
	try
	{
	    return select(conn);
        }
	catch(SQLException sqlex)
	{
	    conn = Datastore.handleSQLException(conn, sqlex);
	    throw sqlex;            
	}
        finally
        {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Returns every stored service as an array, empty when there are no rows. Unlike the other
     * readers, it also seeds the sender, receiver and document type display names.
     */
    public static ScheduledArchivalService[] select(Connection conn)
	throws SQLException, IOException
    {
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try 
	{
	    SystemLog2.log(8, "Selecting all Scheduled Archival Services");
	    stmt = SQLStatements.prepareStatement(conn, "archivalsvc.select.all");
	    rs = stmt.executeQuery();
	    Vector<ScheduledArchivalService> v = new Vector<ScheduledArchivalService>();
	    while (rs.next())
	    {
		ScheduledArchivalService archSvc = new ScheduledArchivalService();
		int col = 1;
		archSvc.setName(rs.getString(col++));
		archSvc.setDescription(rs.getString(col++));
		String state = rs.getString(col++);
		if (state != null)
		    archSvc.setState(state.trim());
		String actionType = rs.getString(col++);
		if (actionType != null)
		    archSvc.setActionType(actionType.trim());
		String senderID = rs.getString(col++);
		archSvc.setSenderID(senderID);
		// The display name starts out as the raw ID. Nothing in this method resolves it to a
		// readable name.
		archSvc.setSenderDisplayName(senderID);
		String receiverID = rs.getString(col++);
		archSvc.setReceiverID(receiverID);
		archSvc.setReceiverDisplayName(receiverID);
		String docTypeID = rs.getString(col++);
		archSvc.setDocTypeID(docTypeID);
		archSvc.setDocTypeDisplayName(docTypeID);
		String processingStatus = rs.getString(col++);
		if (processingStatus != null)
		    archSvc.setProcessingStatus(processingStatus.trim());
		String userStatus = rs.getString(col++);
		if (userStatus != null)
		    archSvc.setUserStatus(userStatus.trim());
		archSvc.setAfterDays(rs.getFloat(col++));
		archSvc.setBatchSize(rs.getInt(col++));
		archSvc.setBackOffTime(rs.getInt(col++));
		archSvc.setMaxRows(rs.getInt(col++));
                IData options = IDataCodingUtil.binDecode(rs.getBytes(col++));
		if (options != null)
                {   
		    ScheduledArchivalOptions ops = new ScheduledArchivalOptions();
		    ops.setIData(options);
		    archSvc.setOptions(ops);
                }
		IData d = IDataCodingUtil.binDecode(rs.getBytes(col++));
		if (d != null)
                {
		    DeliverySchedule ds = new DeliverySchedule();
		    ds.setIData(d);
		    archSvc.setSchedule(ds);
                }
		String deletionType = rs.getString(col++);
		if (deletionType != null)
		    archSvc.setDeletionType(deletionType.trim());
		v.add(archSvc);
	    };

	    // No rows gives a zero-length array, never null.
	    ScheduledArchivalService[] out = new ScheduledArchivalService[v.size()];
	    v.copyInto(out);
	    return out;
	}
	finally
	{
	    if (rs != null)
		rs.close();
	    SQLStatements.releaseStatement(stmt);
	}
    }
}
