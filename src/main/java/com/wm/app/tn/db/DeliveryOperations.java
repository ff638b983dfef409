/*
 * Stores delivery services and guaranteed delivery jobs in the database and rebuilds them as
 * objects for in-memory caches. Most methods that open a connection get it from Datastore, run a
 * named statement from SQLStatements or SQL built by a query object, pass any SQLException to
 * Datastore.handleSQLException and release the statement and connection in finally. A service's
 * password goes to PasswordHelper, and the service row can hold the marker HANDLE in its place. A
 * job is rebuilt in stages: dbDataToType decodes its stored IData, then the row's columns, the
 * document from BizDocStore and the service from DeliveryStore fill it in. checkJob decides
 * whether a job id is read or updated in the live or the archive table, and getActiveJobs hands
 * its open result set to a TaskCreator thread that fills the cache in paced groups.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.repo.RepositoryException;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.delivery.RoutingJob;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.passman.PasswordManagerException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

public class DeliveryOperations {
    /**
     * Integer.getInteger reads a system property and falls back to the default when it is unset or
     * not a number, so a group is 100 jobs unless tn.task.init.groupSize says otherwise.
     */
    public static int getGroupSize() { return Integer.getInteger("tn.task.init.groupSize", 100).intValue(); }
    /**
     * Given in seconds; TaskCreator.run multiplies it by 1000 for Thread.sleep, so the default of
     * 10 becomes a 10000 ms pause.
     */
    public static int getPauseLength() { return Integer.getInteger("tn.task.init.pauseLength", 10).intValue(); }

    /**
     * Operation codes for changeService and changeJob; their switch runs no branch for any other
     * value.
     */
    final static int OP_DELETE = 0;
    final static int OP_INSERT = 1;
    final static int OP_UPDATE = 2;

    static final boolean debug = false;

	public static void main(String[] args) throws Exception {}


	// load all delivery services into the cache
	public static int getServices(Hashtable cache) throws SQLException, DatastoreException {
        // Every row becomes a DeliveryService put into the cache under its name, so a name already
        // in the cache is replaced; the return value counts the rows read, not the distinct names.
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
        ResultSet set = null;

        int count = 0;
        try {
            stmt = SQLStatements.prepareStatement(conn, "deliver.svc.select");
            set = stmt.executeQuery();
            while (set.next()) {
                String name = set.getString(1);
                String ifc = set.getString(2);
                String svc = set.getString(3);
                boolean sched = SQLWrappers.getBoolean(set, 4);
                String locn = set.getString(5);
                String user = set.getString(6);
                String pass = set.getString(7);

                // a handle marker means the password is kept by the password manager
    			if ("HANDLE".equals(pass)) {
    				// The real password is fetched from the password manager under the handle
    				// built from the service name, so the cached service never carries the marker.
    				pass = lookupPassword(createHandle(name));
    			}
    			// a plain password is handed over to the password manager
    			else if (pass != null) {
    				// The plain value is still used for this cached service; this method only
    				// copies it into the password manager and does not rewrite the row.
    				String handle = createHandle(name);
    				savePassword(handle, pass);
    			}

                // Each field is logged except the password.
                SystemLog2.log(8, 5, 1061, name);
                SystemLog2.log(8, 5, 1056, new String[] {ifc, svc});
                SystemLog2.log(8, 5, 1002, locn);
                SystemLog2.log(8, 5, 1053, user);

                DeliveryService d_svc = new DeliveryService(name, locn, user, pass, ifc, svc);
                d_svc.setScheduledDelivery(sched);
                cache.put(name, d_svc);
                count++;
            }
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }

        return count;
    }


	// delete, insert or update a delivery service
	public static boolean changeService(Object o, int op) throws SQLException, DatastoreException {

		// Returns true only when the statement changes exactly one row, so false means no row
		// matched the name or more than one did; the caller picks the case by op.
		Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Datastore.getConnection();
            DeliveryService svc = null;
            String name = null;

            switch (op) {
                case OP_DELETE:
                    name = (String)o;
                    stmt = SQLStatements.prepareStatement(conn, "deliver.svc.delete");
                    stmt.clearParameters();
                    SQLWrappers.setChoppedString(stmt, 1, name, "DeliveryService.ServiceName");
                    // The password manager entry is removed before the delete statement runs.
                    deletePassword(createHandle(name));
                    break;

                case OP_INSERT:
                    svc = (DeliveryService)o;
                    stmt = SQLStatements.prepareStatement(conn, "deliver.svc.insert");
                    stmt.clearParameters();
                    SQLWrappers.setChoppedString(stmt, 1, svc.getName(), "DeliveryService.ServiceName");
                    SQLWrappers.setChoppedString(stmt, 2, svc.getIfc(), "DeliveryService.B2BInterface");
                    SQLWrappers.setChoppedString(stmt, 3, svc.getSvc(), "DeliveryService.B2BService");
                    SQLWrappers.setBoolean(stmt, 4, svc.isScheduledDelivery());
                    SQLWrappers.setChoppedString(stmt, 5, svc.getLocation(), "DeliveryService.RemoteLocation");
                    SQLWrappers.setChoppedString(stmt, 6, svc.getUser(), "DeliveryService.RemoteUser");

                    // store the password in the password manager and keep only the handle marker
					String iPw = svc.getPassword();
					if (iPw != null) {
						// Saving under the name's handle first means that a failure in the
						// password manager throws DatastoreException before the row is written.
						savePassword(createHandle(svc.getName()), iPw);
						iPw = "HANDLE";
					}
                    SQLWrappers.setChoppedString(stmt, 7, iPw, "DeliveryService.RemotePassword");
                    break;

                case OP_UPDATE:
                    svc = (DeliveryService)o;
                    stmt = SQLStatements.prepareStatement(conn, "deliver.svc.update");
                    stmt.clearParameters();
                    // Parameters follow the update statement's order, with the service name bound
                    // last as the key of the row to change.
                    SQLWrappers.setChoppedString(stmt, 1, svc.getIfc(), "DeliveryService.B2BInterface");
                    SQLWrappers.setChoppedString(stmt, 2, svc.getSvc(), "DeliveryService.B2BService");
                    SQLWrappers.setBoolean(stmt, 3, svc.isScheduledDelivery());
                    SQLWrappers.setChoppedString(stmt, 4, svc.getLocation(), "DeliveryService.RemoteLocation");
                    SQLWrappers.setChoppedString(stmt, 5, svc.getUser(), "DeliveryService.RemoteUser");

                    // store the password in the password manager and keep only the handle marker
					String uPw = svc.getPassword();
					if (uPw != null) {
						savePassword(createHandle(svc.getName()), uPw);
						uPw = "HANDLE";
					}
                    SQLWrappers.setChoppedString(stmt, 6, uPw, "DeliveryService.RemotePassword");
                    SQLWrappers.setChoppedString(stmt, 7, svc.getName(), "DeliveryService.ServiceName");
                    break;
            }

            return stmt.executeUpdate() == 1;
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }


    /* Dealing with Password Helper to store the password  */

    private static String createHandle(String inAlias) { return PasswordHelper.createDeliveryServiceHandle(inAlias); }

    /**
     * Inverse of createHandle: returns the service alias held in a handle.
     */
    private static String extract(String inHandle) { return PasswordHelper.extractDeliveryServiceAlias(inHandle); }

    /**
     * Each of these three helpers turns a PasswordManagerException into a DatastoreException whose
     * message names the handle, so callers only deal with datastore errors.
     */
    private static boolean savePassword(String inHandle, String inPw) throws DatastoreException {
    	boolean returnBool = false;
    	try {
    		returnBool = PasswordHelper.storePassword(inHandle, inPw);
    	}
        catch (PasswordManagerException pme) {
			throw new DatastoreException(SystemLog2.clientFormat(2, 1070, "delivery service", inHandle));
        }
    	return returnBool;
    }

    private static String lookupPassword(String inHandle) throws DatastoreException {
        String returnPw = null;
    	try {
    		returnPw = PasswordHelper.retrievePassword(inHandle);
    	}
        catch (PasswordManagerException pme) {
			throw new DatastoreException(SystemLog2.clientFormat(2, 1068, "delivery service", inHandle));
        }
    	return returnPw;
    }

    private static boolean deletePassword(String inHandle) throws DatastoreException {
        boolean returnBool = false;
    	try {
    		returnBool = PasswordHelper.removePassword(inHandle);
    	}
        catch (PasswordManagerException pme) {
			throw new DatastoreException(SystemLog2.clientFormat(2, 1071, "delivery service", inHandle));
        }
    	return returnBool;
    }


	// delivery service query

	public static IData query(DeliveryServiceQuery query, int pageSize, int maxR, int qryT, int threshold, String queryId) throws SQLException, IOException, RepositoryException, ServiceException {

        // The SQL text is built here only for logging; QueryResult.RunQuery runs the query object
        // itself with the service's fixed visible columns and passes paging, row limit, query
        // type, threshold and query id through unchanged.
        String sql = query.toSql();
        SystemLog2.log(8, 0, 2068, "service");
        SystemLog2.log(9, 0, 2097, sql);

        IData data = QueryResult.RunQuery(query, DeliveryServiceQuery.VISIBLE_COLS, pageSize, maxR, qryT, threshold, queryId);

        return data;
    }



    // delivery service delete

    public static int delete(DeliveryServiceQuery query) throws SQLException {
        // A plain Statement is used because toDeletingSql returns complete SQL with nothing to
        // bind; the result is the number of rows deleted.
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = Datastore.getConnection();
            stmt = conn.createStatement();
            String sql = query.toDeletingSql();

            SystemLog2.log(6, 0, 2161);
            SystemLog2.log(9, 0, 2097, sql);

            return stmt.executeUpdate(sql);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }


    // Pull off one job by specifying the jobid
    public static GuaranteedJob getAnyJob(String jobId, boolean content) throws SQLException, IOException, DatastoreException {
        // The job is read from the live table when checkJob finds it there, otherwise from the
        // archive table, on the same connection. The result is null when no row matches or the
        // stored data cannot be decoded; if several rows match, the last one read is returned.
        GuaranteedJob job = null;
        Connection conn = null;
        conn = Datastore.getConnection();
        PreparedStatement stmt = null;
        ResultSet set = null;
        try {

			boolean archive = false;
			if(DeliveryOperations.checkJob(conn,jobId))
			{
				stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.any");
				archive = false;
			}
			else
			{
				stmt = SQLStatements.prepareStatement(conn, "deliver.job.archive.select.any");
				archive = true;
			}
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, jobId);
            set = stmt.executeQuery();

            while (set.next()) {
                byte[] data = set.getBytes(1);
                // dbDataToType returns null for data it cannot decode or turn into a job class,
                // and such a row is skipped.
                job = dbDataToType(data);
                if (job == null) continue;
                job.setJobId(jobId);
                job.setTimeCreated(SQLWrappers.getTimestamp(set, 2).getTime());
                job.setTimeUpdated(SQLWrappers.getTimestamp(set, 3).getTime());

                // Column 4 holds the document's internal id, used to load the envelope and the
                // routing input.
                String jobid = set.getString(4);
				if(!archive)
					job.setBizDocEnvelope(BizDocStore.getDocument(conn, jobid, content));
				else
					job.setBizDocEnvelope(BizDocStore.getDocument(conn, jobid, content,"Archive"));
                job.setStatus(GuaranteedJob.codeForMsg(set.getString(5)));
                job.setTTW(set.getLong(6));
                job.setRetries(set.getInt(7));
                job.setRetryLimit(set.getInt(8));
                job.setRetryFactor(set.getInt(9));
                job.setTransportStatus(set.getString(10));
                job.setTransportStatusMessage(set.getString(11));
                job.setTransportTime(set.getLong(12));

                setInputData(job, jobid, content);

                DeliveryService ds = DeliveryStore.getService(set.getString(13));
                // The service is set only when DeliveryStore knows the name, so a job whose
                // service has been removed keeps whatever service its decoded data gave it.
                if (ds != null) job.setService(ds);

                job.setServerId(set.getString(14));

                byte[] output = set.getBytes(15);
                if (output != null) job.setOutputData(IDataCodingUtil.binDecode(output));
                job.setQueueName(set.getString(16));
                job.setInvokeAsUser(set.getString(17));
            }
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }

        return job;
    }



    // Pull off the jobs that are assigned to another server and enter them into the cache
    public static int getOtherJobs(Hashtable cache, String serverId, boolean content) throws SQLException, IOException, DatastoreException {
        // Rows come from the deliver.job.select.other statement for the given server id and are
        // cached under their job id, replacing any job already there; the column layout is shifted
        // by one from getAnyJob because column 2 holds the job id.
        int count = 0;
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
        ResultSet set = null;
        try {
            stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.other");
            stmt.clearParameters();
            SQLWrappers.setChoppedString(stmt, 1, serverId, "DeliveryJob.ServerID");

            set = stmt.executeQuery();

            while (set.next()) {
                GuaranteedJob job = null;
                String jobId = null;

                byte[] data = set.getBytes(1);
                job = dbDataToType(data);
                // The job id is taken from the row here and reused as the cache key below.
                job.setJobId(jobId = set.getString(2));
                job.setTimeCreated(SQLWrappers.getTimestamp(set, 3).getTime());
                job.setTimeUpdated(SQLWrappers.getTimestamp(set, 4).getTime());

                String jobid = set.getString(5);
				job.setBizDocEnvelope(BizDocStore.getDocument(jobid, content));
				job.setStatus(GuaranteedJob.codeForMsg(set.getString(6)));
				job.setTTW(set.getLong(7));
				job.setRetries(set.getInt(8));
				job.setRetryLimit(set.getInt(9));
				job.setRetryFactor(set.getInt(10));
				job.setTransportStatus(set.getString(11));
				job.setTransportStatusMessage(set.getString(12));
				job.setTransportTime(set.getLong(13));

				setInputData(job, jobid, content);

				byte[] output = set.getBytes(14);
				if (output != null) job.setOutputData(IDataCodingUtil.binDecode(output));

				DeliveryService ds = DeliveryStore.getService(set.getString(15));
				if (ds != null) job.setService(ds);

				job.setServerId(set.getString(16));
				job.setQueueName(set.getString(17));
				job.setInvokeAsUser(set.getString(18));

				cache.put(jobId, job);
				count++;
            }
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }

        return count;
    }



    // Pull off the active jobs for a server and enter them into the cache
    public static void getActiveJobs(Hashtable cache, String serverId) throws SQLException, IOException, DatastoreException {
        // Returns as soon as the thread starts, so the cache is still being filled when the caller
        // continues. The result set, statement and connection are not released here; TaskCreator
        // releases them when it finishes.
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
        ResultSet set = null;

        stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.active");
        stmt.clearParameters();
        SQLWrappers.setChoppedString(stmt, 1, serverId, "DeliveryJob.ServerID");

        set = stmt.executeQuery();

        // the task creator thread reads the rows and closes the result set, statement and connection
        TaskCreator tc = new TaskCreator(serverId,cache,set,stmt,conn);
        tc.start();
    }



	/**
	 * Builds an insert with one placeholder per column; for example, columns A and B give INSERT
	 * INTO DeliveryJob (A,B) VALUES (?,?), and an empty array gives INSERT INTO DeliveryJob ()
	 * VALUES ().
	 */
	public static String getSql(String[] cols) {
        StringBuffer col_sql = new StringBuffer("(");
        StringBuffer val_sql = new StringBuffer("(");

        for (int i = 0; i < cols.length; i ++) {
            col_sql.append(cols[i]);
            val_sql.append("?");

            // The comma is added after every column but the last.
            if (i < (cols.length - 1)) {
                col_sql.append(",");
                val_sql.append(",");
            }
        }
        col_sql.append(")");
        val_sql.append(")");

        StringBuffer sql = new StringBuffer("INSERT INTO DeliveryJob ");
        sql.append(col_sql.toString());
        sql.append(" VALUES ");
        sql.append(val_sql.toString());
        return sql.toString();
    }


	// pull back all jobids
	public static int getJobIds(Vector ids, String serverId) throws SQLException, IOException, DatastoreException {
        // Appends to the given vector without clearing it and returns how many ids this call
        // added.
        int count = 0;
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
        ResultSet set = null;
        try {
            stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.id");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, serverId);
            set = stmt.executeQuery();
            while (set.next()) {
                ids.addElement(set.getString(1));
                count++;
            }
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
        return count;
    }

	// decode the stored job data and create a job of the class it names; null on any failure
	protected static GuaranteedJob dbDataToType(byte data[]){

        // The decoded IData must hold a javaclass entry naming a GuaranteedJob subclass with a
        // public no-argument constructor. Any failure, including an unknown class or one that is
        // not a GuaranteedJob, is caught and gives null. Callers must handle that null.
        IData dbData = null;
        GuaranteedJob j = null;
        String className = null;
        try{
        	if ( data != null) {
            	dbData = IDataCodingUtil.binDecode(data);
        	}
    	} catch (IOException e) {
        	return null;
    	}
    	try {
        	className = ValuesEmulator.getString(dbData,"javaclass");
        	Class c = Class.forName(className);
        	j = (GuaranteedJob)c.newInstance();
			// The new job keeps the decoded data, and changeJob writes it back as the job's stored
			// data.
			j.setDBIData(dbData);
    	} catch (Exception e) {
        	return null;
    	}
    	return j;
	}


    /**
     * The fields are static, so every TaskCreator shares a single set, and constructing another
     * one replaces the result set, statement and connection that a running thread reads and
     * releases.
     */
    static class TaskCreator extends Thread {
            private static String    serverId = null;
            private static Hashtable cache    = null;
            private static ResultSet rs       = null;
            private static Connection conn    = null;
            private static PreparedStatement stmt = null;

            TaskCreator(String serverId, Hashtable cache, ResultSet rs, PreparedStatement stmt, Connection conn) {
                TaskCreator.serverId = serverId;
                TaskCreator.cache    = cache;
                TaskCreator.rs       = rs;
            TaskCreator.stmt     = stmt;
            TaskCreator.conn     = conn;
            }

            /**
             * Reads every row into the cache, yielding and sleeping after each group. For example,
             * with a group size of 100 and a pause of 10, it sleeps 10000 ms after rows 100, 200
             * and so on. An exception from any row ends the loop, so later rows are not loaded; it
             * is logged, and the resources are always released in finally.
             */
            public void run() {
                int chunkSize = getGroupSize();
                int pause = getPauseLength() * 1000;
                int rows = 0;
            try{
                    while(rs.next()) {
                    createTask();
                        // pause after each group of jobs
                        if (++rows == chunkSize) {
                            rows = 0;
                            Thread.yield();
                            // An interrupt only shortens the pause; loading continues with the
                            // next row.
                            try { Thread.sleep(pause); }
                            catch(InterruptedException ie) {}
                        }
                    }
                }
                catch (SQLException e) {
                    conn = Datastore.handleSQLException(conn, e);
                    SystemLog2.log(2, e);
                }
                catch (Throwable t) {
                    SystemLog2.log(2, t);
                }
                finally {
                    SQLWrappers.close(rs);
                    SQLStatements.releaseStatement(stmt);
                    Datastore.releaseConnection(conn);
                }
            }

        /**
         * Uses the same column layout as getAnyJob, except that column 2 holds the job id. It
         * takes the server id from the thread's field rather than from the row, and always loads
         * document content.
         */
        private static void createTask() throws Exception {
            String jobId = null;
            byte[] data = rs.getBytes(1);
            GuaranteedJob job = DeliveryOperations.dbDataToType(data);
            job.setJobId(jobId = rs.getString(2));
            job.setServerId(serverId);
            job.setTimeCreated(SQLWrappers.getTimestamp(rs, 3).getTime());
            job.setTimeUpdated(SQLWrappers.getTimestamp(rs, 4).getTime());

            String jobid = rs.getString(5);
            job.setBizDocEnvelope(BizDocStore.getDocument(jobid, true));
            job.setStatus(GuaranteedJob.codeForMsg(rs.getString(6)));
            job.setTTW(rs.getLong(7));
            job.setRetries(rs.getInt(8));
            job.setRetryLimit(rs.getInt(9));
            job.setRetryFactor(rs.getInt(10));
            job.setTransportStatus(rs.getString(11));
            job.setTransportStatusMessage(rs.getString(12));
            job.setTransportTime(rs.getLong(13));

            DeliveryOperations.setInputData(job, jobid, true);

            DeliveryService ds = DeliveryStore.getService(rs.getString(14));
            if (ds != null) job.setService(ds);

            byte[] output = rs.getBytes(15);
            if (output != null) job.setOutputData(IDataCodingUtil.binDecode(output));

            job.setQueueName(rs.getString(16));
            job.setInvokeAsUser(rs.getString(17));

            // A job id already in the cache is replaced by the job from this row.
            cache.put(jobId, job);
        }
    }

	// jobs query
	public static IData query(DeliveryJobQuery query, int pageSize, int maxR, int qryT, int threshold, String queryId) throws SQLException, IOException, RepositoryException, ServiceException {
        // Unlike the service query, the visible columns come from the query object, so they can
        // differ between job queries.
        String sql = query.toSql();
        SystemLog2.log(8, 0, 2068, "job");
        SystemLog2.log(9, 0, 2097, sql);

		IData data = QueryResult.RunQuery(query, query.getVisibleColumns(), pageSize, maxR, qryT, threshold, queryId);

        return data;
    }



	// delivery job delete
	public static int delete(DeliveryJobQuery query) throws EXMLException, SQLException {
        // Refuses to delete while any selected job is active. The pre-delete SQL returns that
        // count in its first column; if it is 3, an EXMLException carrying 3 is thrown and the
        // delete statement never runs.
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();
            stmt = conn.createStatement();
            String sql = query.toPreDeleteSql();

            // Look for active jobs in job selection...
            rs= stmt.executeQuery(sql);
            // An empty pre-delete result is treated like a count of zero and the delete goes
            // ahead.
            if (rs.next()) {
                long activeTasks = rs.getLong(1);
                if (activeTasks > 0)
                    throw EXMLException.fromResource(5, "5068", "", "", new String[] {""+activeTasks}, null);
            }

            sql = query.toDeletingSql();

            SystemLog2.log(6, 0, 2161);
            SystemLog2.log(9, 0, 2097, sql);

            return stmt.executeUpdate(sql);
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }


    // reassign jobs to a new queue
	public static int reassign(String from, String to) throws SQLException, DatastoreException {
        // The target queue is bound first and the source queue second, matching the statement's
        // order. The result is the number of jobs moved. Here an SQLException is wrapped in a
        // DatastoreException rather than rethrown as is.
        int count = 0;
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "deliver.job.reassign.queue");
			stmt.clearParameters();
			SQLWrappers.setChoppedString(stmt, 1, to, "DeliveryQueue.QueueName");
			SQLWrappers.setChoppedString(stmt, 2, from, "DeliveryQueue.QueueName");
			count = stmt.executeUpdate();
		} catch(SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
            throw new DatastoreException(e.getLocalizedMessage(), e);
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
        return count;
   	}

	// reassign jobs to a new server
	public static int changeServer(String from, String to, boolean includeFailed) throws SQLException, DatastoreException {
        // Both named statements take the new server first and the old one second. The
        // includeFailed variant binds only DONE as a status, while the other binds DONE and
        // FAILED. Which statuses are moved is set by those two statements, and the result is the
        // number of jobs reassigned.
        int count = 0;
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
		try {
			if (includeFailed) {
                stmt = SQLStatements.prepareStatement(conn, "deliver.job.reassign.server1");
        		SQLWrappers.setChoppedString(stmt, 1, to, "DeliveryJob.ServerID");
    			SQLWrappers.setChoppedString(stmt, 2, from, "DeliveryJob.ServerID");
    			SQLWrappers.setChoppedString(stmt, 3, "DONE", "DeliveryJob.JobStatus");
    		}
    		else {
    			stmt = SQLStatements.prepareStatement(conn, "deliver.job.reassign.server2");
        		SQLWrappers.setChoppedString(stmt, 1, to, "DeliveryJob.ServerID");
    			SQLWrappers.setChoppedString(stmt, 2, from, "DeliveryJob.ServerID");
    			SQLWrappers.setChoppedString(stmt, 3, "DONE", "DeliveryJob.JobStatus");
    			SQLWrappers.setChoppedString(stmt, 4, "FAILED", "DeliveryJob.JobStatus");
    		}

			count = stmt.executeUpdate();
		} catch(SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
            throw new DatastoreException(e.getLocalizedMessage(), e);
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
        return count;
   	}

	// this update the job record based upon what is in the object.

	public static boolean changeJob(String server_id, Object o, int op) throws SQLException, IOException {

		// For a delete, o is the job id; for an insert or update, it is the GuaranteedJob. The
		// result is true only when exactly one row changes, and server_id is written as the job's
		// server on both insert and update.
		Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Datastore.getConnection();

            GuaranteedJob job = null;
            String name = null;

            switch (op) {
                case OP_DELETE:

					// delete from the archive table when archive queries are configured
					name = (String)o;
					// When Config.isMWSArchiveQuery is true, the delete targets the archive job
					// table instead of the live one.
					if(!Config.isMWSArchiveQuery())
					{
	                	stmt = SQLStatements.prepareStatement(conn, "deliver.job.delete");
					}
					else
					{
	                	stmt = SQLStatements.prepareStatement(conn, "deliver.archivejob.delete");
					}

                    stmt.clearParameters();
                    SQLWrappers.setCharString(stmt, 1, name);
                    break;

                case OP_INSERT:
                    job = (GuaranteedJob)o;
                    stmt = SQLStatements.prepareStatement(conn, "deliver.job.insert");
                    stmt.clearParameters();
                    SQLWrappers.setCharString(stmt, 1, job.getJobId());
                    SQLWrappers.setChoppedString(stmt,  2, server_id, "DeliveryJob.ServerID");
                    // The creation time comes from the job, and column 4 takes the database's
                    // current time as the update time.
                    SQLWrappers.setTimestamp(stmt, 3, new Timestamp(job.getTimeCreated()));
                    SQLWrappers.setNow(stmt, 4);
                    BizDocEnvelope bd = job.getBizDocEnvelope();
                    String id = null;
                    // A job without an envelope is stored with a null document id.
                    if (bd != null) id = bd.getInternalId();
                    SQLWrappers.setCharString(stmt, 5, id);
                    SQLWrappers.setChoppedString(stmt, 6, job.getStatus(), "DeliveryJob.JobStatus");
                    // The long time-to-wait is cast to int, so values above Integer.MAX_VALUE
                    // wrap; 3000000000 would be stored as -1294967296. The transport time in
                    // column 13 is cast the same way.
                    stmt.setInt(7, (int)job.getTTW());
                    stmt.setInt(8, job.getRetries());
                    stmt.setInt(9, job.getRetryLimit());
                    stmt.setInt(10, job.getRetryFactor());
                    SQLWrappers.setChoppedString(stmt, 11, job.getTransportStatus(), "DeliveryJob.TransportStatus");
                    SQLWrappers.setChoppedString(stmt, 12, job.getTransportStatusMessage(), "DeliveryJob.TransportStatusMessage");
                    stmt.setInt(13, (int)job.getTransportTime());

                    SQLWrappers.setBinaryStream(stmt, 14, job.getOutputData());
                    // The job must have a delivery service here, since its name is read without a
                    // null check.
                    SQLWrappers.setChoppedString(stmt, 15, job.getDeliveryService().getName(), "DeliveryJob.ServiceName");
                    SQLWrappers.setBinaryStream(stmt, 16, job.getDBIData());
                    SQLWrappers.setCharString(stmt, 17, job.getClassification());
                    SQLWrappers.setChoppedString(stmt, 18, job.getQueueName(), "DeliveryQueue.QueueName");
                    SQLWrappers.setChoppedString(stmt, 19, job.getInvokeAsUser(), "DeliveryJob.UserName");
                    break;

                case OP_UPDATE:
                    job = (GuaranteedJob)o;

					// update the live table if the job is there, else the archive table
					if(DeliveryOperations.checkJob(conn,job.getJobId()))
						stmt = SQLStatements.prepareStatement(conn, "deliver.job.update");
					else
						stmt = SQLStatements.prepareStatement(conn, "deliver.job.archiveupdate");


                    stmt.clearParameters();
                    // Only the fields that change while a job runs are rewritten, with the update
                    // time set to now; the job id, bound last, picks the row.
                    SQLWrappers.setNow(stmt, 1);
                    SQLWrappers.setChoppedString(stmt, 2, job.getStatus(), "DeliveryJob.JobStatus");

                    stmt.setInt(3, job.getRetries());
                    SQLWrappers.setChoppedString(stmt, 4, job.getTransportStatus(), "DeliveryJob.TransportStatus");
                    SQLWrappers.setChoppedString(stmt, 5, job.getTransportStatusMessage(), "DeliveryJob.TransportStatusMessage");
                    stmt.setInt(6, (int)job.getTransportTime());

                    SQLWrappers.setBinaryStream(stmt, 7, job.getOutputData());
                    SQLWrappers.setChoppedString(stmt, 8, server_id, "DeliveryJob.ServerID");
                    SQLWrappers.setBinaryStream(stmt, 9, job.getDBIData());
                    SQLWrappers.setChoppedString(stmt, 10, job.getQueueName(), "DeliveryQueue.QueueName");
                    SQLWrappers.setChoppedString(stmt, 11, job.getInvokeAsUser(), "DeliveryJob.UserName");
                    SQLWrappers.setCharString(stmt, 12, job.getJobId());
                    break;
            }

            return stmt.executeUpdate() == 1;
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }

	/**
	 * Does nothing except for a RoutingJob. The document under docid is added as bizdoc in the
	 * serviceInput entry of the job's input, unless bizdoc is already there. Only an existing
	 * serviceInput entry is written back into the input data.
	 */
	private static void setInputData(GuaranteedJob job, String docid, boolean getContent) throws DatastoreException {
        if (job == null || !(job instanceof RoutingJob)) return;
        IData input = job.getInputData();
        if (input == null) input = IDataFactory.create();

        IDataCursor inputCur = input.getCursor();

        IData serviceInput = null;
        if (inputCur.first("serviceInput")) {
            serviceInput = (IData)inputCur.getValue();
        }
        else {
            serviceInput = IDataFactory.create();
        }

        IDataCursor serviceCur = serviceInput.getCursor();

        if (serviceCur.first("bizdoc")) {
            // A bizdoc that is already present is left as it is, so repeated loads do not fetch
            // the document again.
            return;
        }

        serviceCur.insertAfter("bizdoc", BizDocStore.getDocument(docid, getContent));
        serviceCur.destroy();

        if (inputCur.first("serviceInput")) {
            inputCur.setValue(serviceInput);
        }
        inputCur.destroy();
    }


    /*
     * Sets the given document on every job of that document that is still new or pending
     * and saves the job. Failures are logged.
     */
    public static void notifyJobs(BizDocEnvelope doc) {
        // Jobs are found by the document's internal id and loaded with content through
        // DeliveryStore. Only new or pending jobs get the new envelope and are saved; others are
        // skipped. A failed save is logged and the loop goes on. Any exception ends the loop and
        // is logged with the last job id read, which is null if it fails before the first row.
        // Nothing is thrown to the caller.
        String docid = doc.getInternalId();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        String jobid = null;

        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "delivery.jobid.select.docid");
            stmt.setString(1, docid);
            set = stmt.executeQuery();
            while (set.next()) {
                jobid = set.getString(1);
                GuaranteedJob job = DeliveryStore.getAnyJob(jobid, true);
                if (!(job.isNew() || job.isPending()))
                        continue;
                job.setBizDocEnvelope(doc);
                if (!DeliveryStore.updateJob(job)) {
                        SystemLog2.logInfo(5, 1079, new String[]{docid, jobid});

                }

                }
        } catch(SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            SystemLog2.logInfo(5, 1079, new String[]{docid, jobid});
        } catch(Exception e) {
            SystemLog2.logInfo(5, 1079, new String[]{docid, jobid});
        } finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
   }


    // true if the job is in the live job table; the connection stays open
    public static boolean checkJob(Connection conn, String jobId) {
        // The result is true when deliver.job.select.any returns at least one row, the same
        // statement getAnyJob uses for the live table. The caller owns the connection and must
        // release it. An SQL error is passed to the datastore handler and the value found so far
        // is returned instead of being thrown.
        PreparedStatement stmt = null;
        ResultSet set = null;
        boolean jobPresent = false;
        try {
            stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.any");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, jobId);
            set = stmt.executeQuery();
            while (set.next()) {
                jobPresent = true;
            }
        }
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            return jobPresent;
        }
        finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
        }
        return jobPresent;
    }


}
