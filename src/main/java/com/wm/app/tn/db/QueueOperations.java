/*
 * Reads and writes delivery queue rows, and moves guaranteed delivery jobs off those queues, over
 * JDBC. It uses named statements from SQLStatements and chopped or typed parameter setters from
 * SQLWrappers. Most queue operations come in pairs: the short form borrows a connection from
 * Datastore and delegates to the Connection form. On failure it passes the SQLException to
 * Datastore.handleSQLException before rethrowing, and it releases the connection in a finally
 * block. Single-job dequeueing reads a candidate row through an IJobDequeingStrategy, then claims
 * it with a conditional update inside a manual transaction, retrying when the claim fails. Bulk
 * dequeueing first marks up to a count of jobs HELD, then reads and claims them in one
 * transaction, and puts HELD jobs back to QUEUED whenever that claim does not commit.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.delivery.DeliverySchedule;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.delivery.QueuingUtils;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
* Perform DB operations against the Queue tables.
*/
public class QueueOperations {

  private static final boolean debug = false;

    /**
     * Insert a new DeliveryQueue.
     *
     * @param   q      the DeliveryQueue
     * @return  true iff no errors
     */
    public static boolean insert(DeliveryQueue q)
        throws SQLException, IOException {

        // Insert the queue
        Connection conn = Datastore.getConnection();
        // The Connection form of insert neither commits nor releases the connection it is given,
        // so this wrapper owns the connection's lifetime; the same holds for each short-form
        // wrapper below.
        try {
          return insert(conn, q);
        } catch (SQLException sqlex) {
          // conn is replaced by whatever handleSQLException returns, so the finally block releases
          // that connection rather than the one the failing statement used.
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        } finally {
          Datastore.releaseConnection(conn);
        }
    }

    /**
     * Insert a new DeliveryQueue.
     *
     * @param   conn   JDBC connection
     * @param   q      the DeliveryQueue
     * @return  true iff no errors
     */
    public static boolean insert(Connection conn, DeliveryQueue q)
        throws SQLException, IOException {

      PreparedStatement stmt = null;
      try {
        // The insertion is logged with the queue name before any SQL runs, so an insert that later
        // throws still leaves a log entry.
        SystemLog2.logInfo(0, 2128, q.getQueueName());


        // Prepare the insertion statement
        stmt = SQLStatements.prepareStatement(conn, "queue.insert");
        // Bindings are cleared first so that only the four positional values set below reach the
        // statement.
        stmt.clearParameters();
        // Name, type and state are cut to the column limits registered under the DeliveryQueue.*
        // keys before binding, so an over-long value is shortened rather than rejected.
        SQLWrappers.setChoppedString(stmt, 1, 
                                     q.getQueueName(), 
                                     "DeliveryQueue.QueueName");
        SQLWrappers.setChoppedString(stmt, 2, 
                                     q.getQueueType(), 
                                     "DeliveryQueue.QueueType");
        SQLWrappers.setChoppedString(stmt, 3, 
                                     q.getState(), 
                                     "DeliveryQueue.QueueState");
        // A queue without a schedule binds SQL null in column 4; otherwise the schedule's IData is
        // what setBytes receives.
        DeliverySchedule sched = q.getSchedule();
        SQLWrappers.setBytes(stmt, 4, 
                             sched == null
                             ? null 
                             : sched.getIData());


        // Execute the statement
        if (stmt.executeUpdate() == 1)
            return true;
        // Any row count other than exactly one, for example 0, yields false without an exception;
        // the statement is released in the finally block either way.
        return false;
      } finally {
        SQLStatements.releaseStatement(stmt);
      }
    }

    /**
     * Update a DeliveryQueue
     *
     * @param   q      the DeliveryQueue
     * @return  true iff no errors
     */
    public static boolean update(DeliveryQueue q)
        throws SQLException, IOException {

        // Update the queue
        Connection conn = Datastore.getConnection();
        try {
          return update(conn, q);
        } catch (SQLException sqlex) {
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        } finally {
          Datastore.releaseConnection(conn);
        }
    }

    /**
     * Update a DeliveryQueue
     *
     * @param   conn   JDBC connection
     * @param   q      the DeliveryQueue
     * @return  true iff no errors
     */
    public static boolean update(Connection conn, DeliveryQueue q)
        throws SQLException, IOException {

      // Same pattern as insert, but the name moves to the last position: type, state and schedule
      // take positions 1 to 3 and the name position 4, which must match the order of the
      // 'queue.update' statement text.
      PreparedStatement stmt = null;
      try {
        SystemLog2.logInfo(0, 2129, q.getQueueName());

        // Prepare the update statement
        stmt = SQLStatements.prepareStatement(conn, "queue.update");
        stmt.clearParameters();
        SQLWrappers.setChoppedString(stmt, 1, 
                                     q.getQueueType(), 
                                     "DeliveryQueue.QueueType");
        SQLWrappers.setChoppedString(stmt, 2, 
                                     q.getState(), 
                                     "DeliveryQueue.QueueState");
        DeliverySchedule sched = q.getSchedule();
        // As in insert, a missing schedule binds SQL null.
        SQLWrappers.setBytes(stmt, 3, 
                             sched == null
                             ? null 
                             : sched.getIData());
        SQLWrappers.setChoppedString(stmt, 4, 
                                     q.getQueueName(), 
                                     "DeliveryQueue.QueueName");


        // Execute the statement
        if (stmt.executeUpdate() == 1)
            return true;
        // Returns false for any count other than one affected row, including 0, rather than
        // throwing.
        return false;
      } finally {
        SQLStatements.releaseStatement(stmt);
      }
    }

    /**
     * Delete a DeliveryQueue
     *
     * @param   queueName  the DeliveryQueue name
     * @return  true iff no errors
     */
    public static boolean delete(String queueName)
        throws SQLException, IOException {

        // Delete the DeliveryQueue
        Connection conn = Datastore.getConnection();
        try {
          return delete(conn, queueName);
        } catch (SQLException sqlex) {
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        } finally {
          Datastore.releaseConnection(conn);
        }
    }

    /**
     * Delete a DeliveryQueue
     *
     * @param   conn       the JDBC connection
     * @param   queueName  the DeliveryQueue name
     * @return  true iff no errors
     */
    public static boolean delete(Connection conn, String queueName)
        throws SQLException, IOException {

      // Binds only the queue name, chopped to the QueueName column limit, and reports success only
      // when exactly one row is removed.
      PreparedStatement stmt = null;
      try {
        SystemLog2.logInfo(0, 2130, queueName);

        // Prepare the deletion statement
        stmt = SQLStatements.prepareStatement(conn, "queue.delete");
        stmt.clearParameters();
        SQLWrappers.setChoppedString(stmt, 1, queueName, 
                                     "DeliveryQueue.QueueName");


        // Execute the statement
        if (stmt.executeUpdate() == 1) {
          return true;
        }
        // A count of 0 gives false; the caller sees no exception for a name that matched nothing.
        return false;

      } finally {
        SQLStatements.releaseStatement(stmt);
      }
    }

    /**
     * Select DeliveryQueue's by type.
     *
     * @param   type   the queue type or null for all types
     * @return  DeliveryQueue instances of the specified type
     */
    public static DeliveryQueue[] select(String type)
        throws SQLException, IOException {

        // Query the store
        Connection conn = Datastore.getConnection();
        try {
          return select(conn, type);
        } catch (SQLException sqlex) {
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        } finally {
          Datastore.releaseConnection(conn);
        }
    }

    /**
     * Select DeliveryQueue's by type.
     *
     * @param   conn  the JDBC connection
     * @param   type  the queue type or null for all types
     * @return  DeliveryQueue instances of the specified type
     */
    public static DeliveryQueue[] select(Connection conn, String type)
        throws SQLException, IOException {

      // Reads every row into a fresh DeliveryQueue, restoring the schedule only when its stored
      // bytes decode to a non-null IData.
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
        // A null type selects the unfiltered statement and binds nothing; a non-null type is
        // chopped and bound as the only parameter of the by-type statement.
        if (type == null) {
          SystemLog2.log(8, "Selecting all DeliveryQueues");
          stmt = SQLStatements.prepareStatement(conn, 
                                                "queue.select.all");
        } else {
          SystemLog2.log(8, "Selecting DeliveryQueues of type " + type);
          stmt = SQLStatements.prepareStatement(conn, 
                                                "queue.select.type");
          stmt.clearParameters();
          SQLWrappers.setChoppedString(stmt, 1, type, 
                                       "DeliveryQueue.QueueType");
        }


        // Query the store
        rs = stmt.executeQuery();
        // Rows are gathered in a Vector because the count is not known until the result set is
        // exhausted.
        Vector v = new Vector();
        while (rs.next()) {
          DeliveryQueue q = new DeliveryQueue();
          q.setQueueName(rs.getString(1));
          q.setQueueType(rs.getString(2));
          q.setState(rs.getString(3));
          // Column 4 holds the binary-encoded schedule; when decoding yields null the queue keeps
          // no schedule.
          IData d = IDataCodingUtil.binDecode(rs.getBytes(4));
          if (d != null) {
            DeliverySchedule s = new DeliverySchedule();
            s.setIData(d);
            q.setSchedule(s);
          }
          v.addElement(q);
        }


        // Copy to a Java array
        DeliveryQueue[] out = new DeliveryQueue[v.size()];
        // An empty result gives a zero-length array, not null, which differs from queryByName.
        v.copyInto(out);
        return out;

      } finally {
        // The result set is closed before its statement is released.
        if (rs != null)
          rs.close();
        SQLStatements.releaseStatement(stmt);
      }
    }

    /**
     * Find a DeliveryQueue by name.
     *
     * @param  name  the queue name
     * @return the queue, or null if it doesn't exist.
     */
    public static DeliveryQueue selectByName(String name)
        throws SQLException, IOException {

        // Query the store
        Connection conn = Datastore.getConnection();
        try {
          return selectByName(conn, name);
        } catch (SQLException sqlex) {
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        } finally {
          Datastore.releaseConnection(conn);
        }
    }

    /**
     * Find a DeliveryQueue by name.
     *
     * @param   conn  the JDBC connection
     * @param   name  the queue name
     * @return the queue, or null if it doesn't exist.
     */
    public static DeliveryQueue selectByName(Connection conn, String name) 
        throws SQLException, IOException {

      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
        // A null name is rejected with IllegalArgumentException before any statement is prepared.
        if (name == null) {
          throw new IllegalArgumentException("null");
        }

        SystemLog2.log(8, "Selecting a DeliveryQueue");


        // Query the store
        stmt = SQLStatements.prepareStatement(conn, "queue.select.name");
        stmt.clearParameters();
        SQLWrappers.setChoppedString(stmt, 1, name, 
                                     "DeliveryQueue.QueueName");
        rs = stmt.executeQuery();
        // Only the first row is read; if several rows match, the rest are ignored.
        if (rs.next()) {
          DeliveryQueue q = new DeliveryQueue();
          q.setQueueName(rs.getString(1));
          q.setQueueType(rs.getString(2));
          q.setState(rs.getString(3));
          // Schedule decoding follows the same rule as in select: no decoded IData, no schedule.
          IData d = IDataCodingUtil.binDecode(rs.getBytes(4));
          if (d != null) {
            DeliverySchedule ds = new DeliverySchedule();
            ds.setIData(d);
            q.setSchedule(ds);
          }
          return q;
        }


        // Not found
        return null;

      } finally {
        if (rs != null)
          rs.close();
        SQLStatements.releaseStatement(stmt);
      }
    }

    /**
     * Find DeliveryQueues matching a name search.
     *
     * @param  name   the queue name search
     * @return the matching queues, or null if there are none.
     */
    public static DeliveryQueue[] queryByName(String name)
    	throws SQLException, IOException {

          // Query the store
          Connection conn = Datastore.getConnection();
          try {
            return queryByName(conn, name);
          } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
          } finally {
            Datastore.releaseConnection(conn);
          }
    }
    
    /**
     * Find DeliveryQueues matching a name search.
     *
     * @param   conn  the JDBC connection
     * @param   name   the queue name search
     * @return the matching queues, or null if there are none.
     */
    public static DeliveryQueue[] queryByName(Connection conn, String name) 
        throws SQLException, IOException {

      PreparedStatement stmt = null;
      ResultSet rs = null;
      // Stays null unless at least one row matches, and null is what the caller receives for no
      // match.
      DeliveryQueue [] deliveryQueues = null;
      try {
        // A null search string is rejected before any SQL text is built.
        if (name == null) {
          throw new IllegalArgumentException("null");
        }
        Vector vec = new Vector();
        SystemLog2.log(8, "Selecting a DeliveryQueue");


        // Query the store
        StringBuffer sql = new StringBuffer(
        	SQLStatements.getSql("queue.query.name"));
        // The search parser is told that QueueName is the only column the search text applies to.
        String str[] = new String[1];
        str[0] = "QueueName";
	    	// When the parser returns no condition, '1 = 1' is appended instead; that condition
	    	// holds for every row, so every queue is returned.
	    	String whereClause = GenericSearchParser.
	    		getGenericSearchSQL(name, str);
        sql.append(whereClause != null ? whereClause : "1 = 1");
        // Results come back sorted by QueueName.
        sql.append(" ORDER BY QueueName");
        // The text is built per call, so it is prepared directly on the connection rather than
        // fetched by name from SQLStatements, yet it is still released through
        // SQLStatements.releaseStatement in the finally block.
        stmt = conn.prepareStatement(sql.toString());
        rs = stmt.executeQuery();        
        while (rs.next()) {
        	DeliveryQueue q = new DeliveryQueue();
          q.setQueueName(rs.getString(1));
          q.setQueueType(rs.getString(2));
          q.setState(rs.getString(3));
          IData d = IDataCodingUtil.binDecode(rs.getBytes(4));
          if (d != null) {
            DeliverySchedule ds = new DeliverySchedule();
            ds.setIData(d);
            q.setSchedule(ds);
          }
          vec.add(q);          
        }
        // An empty result returns null rather than an empty array, so callers must check for null
        // before reading the array.
        if(vec != null && vec.size() > 0){
        	deliveryQueues = new DeliveryQueue[vec.size()];
        	vec.copyInto(deliveryQueues);
        	return deliveryQueues;
        }
        return null;

      } finally {
        if (rs != null)
          rs.close();
        SQLStatements.releaseStatement(stmt);
      }
    }

    /**
     * Dequeue the oldest job from a queue.  
     *
     * @param   queue  the queue name
     * @return the dequeued job
     */
    public static GuaranteedJob dequeueOldestJob(String queue)
        throws DatastoreException, SQLException {
    	// A new strategy instance is made for each call, so no strategy map entries are shared
    	// between concurrent dequeues.
    	IJobDequeingStrategy strategy = new OldestTaskDequeingStrategy();
    	return dequeueJobWithStrategy(queue, strategy);
    }


    /**
     * Dequeue a job from a queue with a given TaskId.  
     *
     * @param   queue  the queue name
     * @param taskId the task Id
     * @return the dequeued job
     */
    public static GuaranteedJob dequeueJobWithTaskId(String queue, String taskId)
        throws DatastoreException, SQLException {
    	// The task id reaches the query only through the strategy map under the key "taskId".
    	IJobDequeingStrategy strategy = new GivenTaskDequeingStrategy();
    	
    	// It is stored before dequeueJobWithStrategy runs, so the statement that
    	// setPreparedStatementFromStrategyMap builds on the first pass already carries it.
    	strategy.setStrategyMapEntry("taskId", taskId);
    	return dequeueJobWithStrategy(queue, strategy);
    }
    
    /**
     * Dequeue a job from a queue as selected by the given strategy.
     * Rows are not locked; instead, we do a read followed by a
     * conditional update.  If the update fails, we retry.
     *
     * @param   queue     the queue name
     * @param   strategy  selects the job to dequeue
     * @return the dequeued job, or null if the queue is empty
     */
    private static GuaranteedJob dequeueJobWithStrategy(String queue, IJobDequeingStrategy strategy)
        throws DatastoreException, SQLException {


        // Initialize
        GuaranteedJob job = null;
        Connection conn = null;
        String jobId = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        // ok turns true only right after a commit; while it is false the finally block rolls back,
        // which covers the empty-queue return and every exception path.
        boolean ok = false;
        try {


            // Obtain a connection
            conn = Datastore.getConnection();
            // With autocommit off, the read and the claiming update belong to one transaction; the
            // finally block turns autocommit back on before the connection is released.
            conn.setAutoCommit(false);


            // Loop until job dequeued
            stmt2 = SQLStatements.prepareStatement(conn, "deliver.job.update.delivering");
            // Each pass reads one candidate and tries to claim it, then either commits and returns
            // or rolls back and reads again; the loop is left only by returning or throwing.
            while (true) {

                // Find the job
        		stmt1 = strategy.setPreparedStatementFromStrategyMap(conn, queue);
                if (stmt1 == null) {
                    throw new DatastoreException(
                    		SystemLog2.clientFormat(5, 9015, queue));
                }
                rs = stmt1.executeQuery();
                // No row means there is nothing to dequeue, so null is returned; since ok is still
                // false, the finally block rolls back the empty transaction.
                if (!rs.next()) {

                    // Queue is empty
                    return null;
                }

                // Populate the job
                byte[] data = rs.getBytes(1);
                // Column 1 holds the serialized job; if it cannot be turned into a GuaranteedJob,
                // the whole dequeue fails, naming the job id from column 2, instead of skipping
                // the row.
                job = DeliveryOperations.dbDataToType(data);
                	
                if (job == null){
                    throw new DatastoreException(
                            SystemLog2.clientFormat(5, 3021, rs.getString(2), queue));
                }
                // The job id is also kept in jobId because the claiming update below binds it.
                job.setJobId(jobId = rs.getString(2));
                // Columns 3 to 16 are read by fixed position, so every strategy's selection query
                // must return these sixteen columns in exactly this order.
                job.setTimeCreated(SQLWrappers.getTimestamp(rs, 3).getTime());
                job.setTimeUpdated(SQLWrappers.getTimestamp(rs, 4).getTime());
                job.setBizDocEnvelope(
                        BizDocStore.getDocument(rs.getString(5), true));
                job.setStatus(GuaranteedJob.codeForMsg(rs.getString(6)));
                job.setTTW(rs.getLong(7));
                job.setRetries(rs.getInt(8));
                job.setRetryLimit(rs.getInt(9));
                job.setRetryFactor(rs.getInt(10));
                job.setTransportStatus(rs.getString(11));
                job.setTransportStatusMessage(rs.getString(12));
                job.setTransportTime(rs.getLong(13));
                // The service is looked up by the name in column 14; when the lookup gives null,
                // the job keeps whatever service it already had.
                DeliveryService ds = DeliveryStore.getService(rs.getString(14));
                if (ds != null) {
                    job.setService(ds);
                }
                // Output data is optional; a null column leaves the job's output unset instead of
                // decoding nothing.
                byte[] output = rs.getBytes(15);
                if (output != null) {
                    job.setOutputData(IDataCodingUtil.binDecode(output));
                }
                job.setQueueName(rs.getString(16));
                job.setDefaultServerId();


                // Update the job, setting the ServerId
                SQLWrappers.setChoppedString(stmt2, 1, 
                                             JobMgr.getJobMgr().getServerId(),
                                             "DeliveryJob.ServerID");
                // Position 1 gets this server's id, chopped to the ServerID column limit, and
                // position 2 the job id just read.
                SQLWrappers.setCharString(stmt2, 2, jobId);
                int count2 = stmt2.executeUpdate();
                // Exactly one updated row means this server claimed the job; any other count, such
                // as 0, sends the pass to the rollback below and the loop reads again.
                if (count2 == 1) {

                    // Success
                    conn.commit();
                    // ok is set right after the commit so the finally block does not roll back,
                    // and delivering() runs only once the claim is durable.
                    ok = true;
                    if (job != null) {
                        job.delivering();
                    }
                    return job;
                }


                // Try again
                conn.rollback();
                // Before retrying, the result set is closed and both statements' bindings are
                // cleared, and job is reset so a half-built job from this pass cannot be returned
                // later.
                rs.close();
                stmt2.clearParameters();
                stmt1.clearParameters();
                job = null;
            }

        } catch (SQLException se) {
            // The transaction is rolled back and the connection handed to handleSQLException, then
            // the original SQLException is rethrown unchanged.
            if(conn != null){
                conn.rollback();
                Datastore.handleSQLException(conn, se);
            }
            throw se;
        } catch (IOException ioe) {
            // IOExceptions, from decoding or loading the document, are wrapped in a
            // DatastoreException naming the strategy; a rollback failure here goes only to
            // handleSQLException, so the IOException is what propagates.
            try{
            	if(conn != null){
            		conn.rollback();
            	}
            } catch (SQLException e) {
                Datastore.handleSQLException(conn, e);
            }
            throw new DatastoreException(
                        "QueueOperations.dequeueJobWithStrategy() - " + strategy.getStrategy(), ioe);            
            
        } finally {
            // Cleanup runs in this order: roll back if nothing was committed, restore autocommit
            // when a connection was obtained, close the result set, release both statements, and
            // only then release the connection.
            if (!ok) {
                SQLWrappers.rollback(conn);
            }
            if(conn != null) {
                conn.setAutoCommit(true);
            }
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt1);
            SQLStatements.releaseStatement(stmt2);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Dequeue the oldest jobs from a queue.  
     *
     * @param   queue  the queue name
     * @param   jobCount  Maximum number of jobs to be dequeued
     * @return the dequeued jobs
     */
    public static Vector dequeueOldestJobs(String queue, int jobCount)
        throws DatastoreException, SQLException {

        Connection conn = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        // heldCount records how many rows markOldestJobsToHeld changed; a positive value makes the
        // finally block put HELD jobs back to QUEUED whenever the claim below does not commit.
        int heldCount = 0;
        ResultSet rs = null;
        String jobId = null;

        // Set only after a successful commit, as in dequeueJobWithStrategy.
        boolean ok = false;

        // Initialize Jobs Vector
        Vector jobsVector = new Vector();

        // Without native bulk dequeueing, dequeue one job at a time
        if((Datastore.DBTYPE != Datastore.DBTYPE_ORA && Datastore.DBTYPE != Datastore.DBTYPE_SQLS && Datastore.DBTYPE != Datastore.DBTYPE_DB2) || (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE)) {
            // For store types outside the bulk path, jobs are taken one at a time, each in its own
            // transaction, until jobCount are collected or a call returns null. For example,
            // jobCount 5 with 3 queued jobs returns 3 jobs after the fourth call finds none, and a
            // jobCount of 0 or less returns an empty vector.
            GuaranteedJob job = null; 
            while(jobsVector.size() < jobCount) {
            	job = dequeueOldestJob(queue);
            	if(null == job){
            		break;
            	}
                jobsVector.add(job);
            }
            // This path returns an empty vector when nothing is queued, whereas the bulk path
            // below returns null.
            return jobsVector;
        }

        // Use native bulk dequeueing for Oracle, MsSQL and DB2 since we know these DB

        try {
            // Marking uses its own connection, obtained and released before this method's
            // connection, so it sits outside the transaction opened below; that is why the failure
            // paths call enqueueHeldJobs instead of relying on rollback.
            heldCount = markOldestJobsToHeld(queue, jobCount);
            // heldCount below 1 covers no matching jobs, the 0 returned after a caught
            // SQLException, and the -1 returned when no statement was prepared. In all these cases
            // null is returned, and since heldCount is not positive, nothing is re-queued.
            if(heldCount < 1) {
                SystemLog2.logInfo(0, 2097, "No jobs queued on queue "+queue);
                return null;
            }

            // Get Connection
            conn = Datastore.getConnection();
            // Autocommit is turned off so that reading the HELD jobs and claiming them commit or
            // roll back together.
            conn.setAutoCommit(false);

            if(Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                // Oracle

                stmt1 = SQLStatements.prepareStatement(conn, 
                  "deliveryjob.get.held.jobs.bulk.ora");
                SQLWrappers.setChoppedString(stmt1, 1, queue, 
                                             "DeliveryQueue.QueueName");
                // For DBTYPE_ORA the row limit is the second bind parameter of the named
                // statement.
                stmt1.setInt(2, jobCount);
            } else if ((Datastore.DBTYPE == Datastore.DBTYPE_SQLS) || (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE)) {
                // SQL Server

                String sql="Select TypeData,JobID,TimeCreated,TimeUpdated,DocID,JobStatus,TimeToWait,Retries,RetryLimit,RetryFactor,TransportStatus,TransportStatusMessage,TransportTime,ServiceName,OutputData,QueueName from DeliveryJob dj where dj.JobID in (Select TOP ";
                // jobCount is an int concatenated into the text, so jobCount 10 yields 'Select TOP
                // 10 JobID ...'; only the queue name is a bind parameter.
                sql += jobCount;
                sql += " JobID from DeliveryJob delj,BizDoc bd,Partner pr where delj.DocID = bd.DocID";
                sql += " AND bd.ReceiverID = pr.PartnerID";
                sql += " AND delj.QueueName = ?";
                // The inner query takes only HELD jobs on this queue whose receiving partner's
                // RoutingOff is not 1, ordered by TimeUpdated, and the outer query returns the
                // same sixteen columns that dequeueJobWithStrategy reads.
                sql += " AND delj.JobStatus = 'HELD'";
                sql += " AND pr.RoutingOff <> 1";
                sql += " Order By dj.TimeUpdated)";

                stmt1 = conn.prepareStatement(sql);
                stmt1.setString(1, queue);
            } else if (Datastore.DBTYPE == Datastore.DBTYPE_DB2) {
                // DB2

                String sql="Select TypeData,JobID,TimeCreated,TimeUpdated,DocID,JobStatus,TimeToWait,Retries,RetryLimit,RetryFactor,TransportStatus,TransportStatusMessage,TransportTime,ServiceName,OutputData,QueueName from DeliveryJob dj where dj.JobID in (Select JobID from DeliveryJob delj,BizDoc bd,Partner pr where delj.DocID = bd.DocID AND bd.ReceiverID = pr.PartnerID AND delj.QueueName = ?";
                sql += " AND delj.JobStatus = 'HELD'";
                sql += " AND pr.RoutingOff <> 1";
                sql += " Order By dj.TimeUpdated";
                // The DB2 text limits the inner query with FETCH FIRST n ROWS ONLY, for example
                // FETCH FIRST 10 ROWS ONLY when jobCount is 10.
                sql += " FETCH FIRST ";
                sql += jobCount;
                sql += " ROWS ONLY)";

                stmt1 = conn.prepareStatement(sql);
                stmt1.setString(1, queue);
            }

            // Each row is built into a job exactly as in dequeueJobWithStrategy, by the same
            // column positions 1 to 16.
            rs = stmt1.executeQuery();
            while(rs.next()) {
                // Populate the job
                byte[] data = rs.getBytes(1);
                GuaranteedJob job = DeliveryOperations.dbDataToType(data);
                	
                // One undecodable row fails the whole batch; the DatastoreException skips both
                // catch blocks, and the finally block then rolls back and re-queues the HELD jobs.
                if (job == null){
                    throw new DatastoreException(
                            SystemLog2.clientFormat(5, 3021, rs.getString(2), queue));
                }
                job.setJobId(jobId = rs.getString(2));
                job.setTimeCreated(SQLWrappers.getTimestamp(rs, 3).getTime());
                job.setTimeUpdated(SQLWrappers.getTimestamp(rs, 4).getTime());
                BizDocEnvelope document = BizDocStore.getDocument(rs.getString(5), true);
                job.setBizDocEnvelope(document);
                job.setStatus(GuaranteedJob.codeForMsg(rs.getString(6)));
                job.setTTW(rs.getLong(7));
                job.setRetries(rs.getInt(8));
                job.setRetryLimit(rs.getInt(9));
                job.setRetryFactor(rs.getInt(10));
                job.setTransportStatus(rs.getString(11));
                job.setTransportStatusMessage(rs.getString(12));
                job.setTransportTime(rs.getLong(13));
                DeliveryService ds = DeliveryStore.getService(rs.getString(14));
                if (ds != null) {
                    job.setService(ds);
                }
                byte[] output = rs.getBytes(15);
                if (output != null) {
                    job.setOutputData(IDataCodingUtil.binDecode(output));
                }
                job.setQueueName(rs.getString(16));
                job.setDefaultServerId();
                jobsVector.add(job);
            }

            // The claiming update reuses jobCount and this server's id: DBTYPE_ORA binds the limit
            // as parameter 3, while the other two types substitute it into the statement text
            // through the LIMIT constant.
            if(Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
                stmt2 = SQLStatements.prepareStatement(conn, 
                  "deliveryjob.update.held.to.delivering.bulk.ora");
                SQLWrappers.setChoppedString(stmt2, 1, 
                                             JobMgr.getJobMgr().getServerId(),
                                             "DeliveryJob.ServerID");
                SQLWrappers.setChoppedString(stmt2, 2, queue, 
                                             "DeliveryQueue.QueueName");
                stmt2.setInt(3, jobCount);
            } else if ((Datastore.DBTYPE == Datastore.DBTYPE_SQLS) || (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE)) {

                // These branches bind with plain setString, so the server id is chopped explicitly
                // with SQLLimits.chop to stay within the ServerID column limit.
                String serverId = SQLLimits.chop("DeliveryJob.ServerID", JobMgr.getJobMgr().getServerId());

                Map<String, String> constants = new HashMap<String, String>(1);
                constants.put("LIMIT", Integer.toString(jobCount));
                stmt2 = SQLStatements.prepareStatement(conn, 
              "deliveryjob.update.held.to.delivering.bulk.mssql", constants);
                stmt2.setString(1, serverId);
                stmt2.setString(2, queue);
            } else if (Datastore.DBTYPE == Datastore.DBTYPE_DB2) {
                String serverId = SQLLimits.chop("DeliveryJob.ServerID", JobMgr.getJobMgr().getServerId());

                Map<String, String> constants = new HashMap<String, String>(1);
                constants.put("LIMIT", Integer.toString(jobCount));
                stmt2 = SQLStatements.prepareStatement(conn, 
              "deliveryjob.update.held.to.delivering.bulk.db2", constants);
                stmt2.setString(1, serverId);
                stmt2.setString(2, queue);
            }

            int count2 = -1;
            // count2 stays -1 when no update statement was prepared; a vector size is never
            // negative, so that case always takes the failure branch.
            count2 = (stmt2 != null ? stmt2.executeUpdate() : count2);
            // Success requires the number of claimed rows to equal the number of jobs read. For
            // example, 5 read but 4 updated rolls back, empties the vector, re-queues the HELD
            // jobs and returns an empty vector.
            if (count2 != jobsVector.size()) {

                // Failure
                conn.rollback();
                rs.close();
                if(stmt2 != null) {
                    stmt2.clearParameters();
                }
                stmt1.clearParameters();
                // Emptying the vector ensures the caller never receives jobs whose claim was
                // rolled back.
                jobsVector.removeAllElements();
                // Enqueue the jobs back to QUEUED status
                enqueueHeldJobs(queue);
            } else {

                // Success
                conn.commit();
                // ok is set so the finally block neither rolls back nor re-queues, and each job's
                // delivering() runs only after the commit.
                ok = true;
                for(int i=0; i<jobsVector.size(); i++) {
                    GuaranteedJob j = (GuaranteedJob)jobsVector.get(i);
                    j.delivering();
                }
            }
            // Logs the requested and delivered counts, which differ when fewer jobs were available
            // or the claim failed.
            SystemLog2.log(8, "Requested " + jobCount + " jobs. Dequeued " + jobsVector.size() + " jobs.");
            return jobsVector;
        } catch (SQLException se) {
            // Rollback and handling are nested in their own try, so an SQLException thrown by the
            // rollback is also handed to handleSQLException and the original exception is still
            // rethrown.
            try {
                if(conn != null){
                    conn.rollback();
                }
                Datastore.handleSQLException(conn, se);
            } catch (SQLException e) {
                Datastore.handleSQLException(conn, e);
            }
            throw se;
        } catch (IOException ioe) {
            // IOExceptions are wrapped in a DatastoreException after an attempted rollback,
            // mirroring dequeueJobWithStrategy.
            try {
                conn.rollback();
            } catch (SQLException e) {
                Datastore.handleSQLException(conn, e);
            }
            throw new DatastoreException(
                        "QueueOperations.dequeueOldestJobs()", ioe);
        } finally {
            // Any exit without a commit rolls back and, if rows were marked HELD, returns them to
            // QUEUED through enqueueHeldJobs, which opens its own connection.
            if (!ok) {
                SQLWrappers.rollback(conn);
                if (heldCount > 0)
                    enqueueHeldJobs(queue);
            }
            if(null != conn) {
                conn.setAutoCommit(true);
            }
            // Resources are released in the same order as in dequeueJobWithStrategy, with the
            // connection last.
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt1);
            SQLStatements.releaseStatement(stmt2);
            Datastore.releaseConnection(conn);
        }
    }


  /**
   * 
   * Updates status of jobs in Held state to Queued state
   * @param queue  the queue name
   */
  private static void enqueueHeldJobs(String queue) {
    
    // Runs on its own connection and only logs and hands off an SQLException, so a failed re-queue
    // never replaces the caller's result or exception; the affected row count is not checked.
    PreparedStatement stmt3 = null;
    Connection conn = null;
    try {
      conn = Datastore.getConnection();
      stmt3 = SQLStatements.prepareStatement(conn, 
                  "deliveryjob.update.held.to.queued.bulk");
      // Binds this server's id first and the queue name second, in the parameter order of the
      // held-to-queued statement.
      SQLWrappers.setChoppedString(stmt3, 1, 
                                   JobMgr.getJobMgr().getServerId(),
                                   "DeliveryJob.ServerID");
      SQLWrappers.setChoppedString(stmt3, 2, queue, 
                                   "DeliveryQueue.QueueName");
      stmt3.executeUpdate();
      SystemLog2.log(8, "Enqueued the HELD jobs back to QUEUED");
    } catch (SQLException t) {
      SystemLog2.logError(t);
      Datastore.handleSQLException(conn, t);
    } finally {
      SQLStatements.releaseStatement(stmt3);
      Datastore.releaseConnection(conn);
    }
  }


  /**
   * 
   * Updates the jobCount number of oldest Jobs in queued state
   * to Held state
   * @param queue     the queue name
   * @param jobCount  maximum number of jobs to mark
   * @return the number of jobs marked as held
   */
  private static int markOldestJobsToHeld(String queue, int jobCount) {
    PreparedStatement stmt3 = null;
    Connection conn = null;
    // Returns 0 when an SQLException is caught before the update completes, and -1 when DBTYPE
    // matches none of the three branches, so no statement is prepared.
    int heldCount = 0;
    try {
      conn = Datastore.getConnection();
      // The limit is bound the same way as in the bulk claim: as parameter 3 for DBTYPE_ORA, and
      // through the LIMIT text constant for the other two types.
      if(Datastore.DBTYPE == Datastore.DBTYPE_ORA) {
            stmt3 = SQLStatements.prepareStatement(conn, 
                "deliver.job.update.held.bulk.ora");
            SQLWrappers.setChoppedString(stmt3, 1, 
                                         JobMgr.getJobMgr().getServerId(),
                                         "DeliveryJob.ServerID");
            SQLWrappers.setChoppedString(stmt3, 2, queue, 
                                         "DeliveryQueue.QueueName");
            stmt3.setInt(3, jobCount);
      } else if((Datastore.DBTYPE == Datastore.DBTYPE_SQLS) || (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE)) {

          String serverId = SQLLimits.chop("DeliveryJob.ServerID", JobMgr.getJobMgr().getServerId());

          Map<String, String> constants = new HashMap<String, String>(1);
          constants.put("LIMIT", Integer.toString(jobCount));
          stmt3 = SQLStatements.prepareStatement(conn, 
        "deliver.job.update.held.bulk.mssql", constants);
          stmt3.setString(1, serverId);
          stmt3.setString(2, queue);
      } else if (Datastore.DBTYPE == Datastore.DBTYPE_DB2){
          String serverId = SQLLimits.chop("DeliveryJob.ServerID", JobMgr.getJobMgr().getServerId());

          Map<String, String> constants = new HashMap<String, String>(1);
          constants.put("LIMIT", Integer.toString(jobCount));
          stmt3 = SQLStatements.prepareStatement(conn, 
        "deliver.job.update.held.bulk.db2", constants);
          stmt3.setString(1, serverId);
          stmt3.setString(2, queue);
      }
      // The update count, not the number of jobs requested, is what the caller receives; for
      // example, jobCount 10 on a queue with 4 eligible jobs returns 4.
      heldCount = (stmt3 != null ? stmt3.executeUpdate() : -1);
      SystemLog2.log(8, "Held " + heldCount + " jobs in a single query on queue: " + queue);
    } catch (SQLException t) {
      SystemLog2.logError(t);
      Datastore.handleSQLException(conn, t);
      // Returning from the catch still runs the finally block, so the statement and connection are
      // released on this path too.
      return heldCount;
    } finally {
      SQLStatements.releaseStatement(stmt3);
      Datastore.releaseConnection(conn);
    }
    return heldCount;
  }


  /**
     * Resets jobs that this server is delivering back to queued.
     * Logs a generic message to reflect how many jobs were reset.
     */
    public static void resetDeliveringStatus()
        throws SQLException {

        // Update the jobs
        Connection conn = null;
        // Binds this server's id as the only parameter of the reset statement, so the update is
        // keyed by that id.
        PreparedStatement stmt = null;
        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, 
                                                  "deliver.job.reset.queued");
            SQLWrappers.setChoppedString(stmt, 1, 
                                         JobMgr.getJobMgr().getServerId(),
                                         "DeliveryJob.ServerID");
            int count = stmt.executeUpdate();

            // Log how many jobs were reset
            if (count > 0) {
              String msg = 
                SystemLog2.serverFormat(5, 3035, Integer.toString(count));
              SystemLog2.log(5, msg);
              SystemLog2.dbLog(QueuingUtils.createActivityEntry(1, null,
                                                                null, 
                                                                msg, msg));
            }
        } catch (SQLException sqlex) {
          // As in the wrapper methods, the connection handleSQLException returns is the one
          // released in the finally block.
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        } finally {
          SQLStatements.releaseStatement(stmt);
          Datastore.releaseConnection(conn);
        }
    }

    /**
     * Return the IDs of jobs dependent on the specified queue.
     *
     * @param   name   the name of the queue
     * @return  the IDs of the dependent jobs, or null if there are none
     */
    public static String[] getDependentJobs(String name)
        throws SQLException {

        // Query the store
        Connection conn = null;
        // Collects the first column of every row matched by the queue name; no rows gives null
        // rather than an empty array.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
          conn = Datastore.getConnection();
          stmt = SQLStatements.prepareStatement(conn, "queue.select.jobs");
            SQLWrappers.setChoppedString(stmt, 1, name, 
                                         "DeliveryQueue.QueueName");
            rs = stmt.executeQuery();
            Vector jobs = new Vector();
            while (rs.next()) {

                // Save each job
                jobs.addElement(rs.getString(1));
            }


            // Return null or convert
            if (jobs.size() == 0)
                return null;
            // Reached only when at least one id was found, so callers see either null or a
            // non-empty array.
            String[] arr = new String[jobs.size()];
            jobs.copyInto(arr);
            return arr;

        } catch (SQLException sqlex) {
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Return the IDs of partner profiles dependent on the specified queue.
     *
     * @param   name   the name of the queue
     * @return  the IDs of the dependent profiles, or null if there are none
     */
    public static String[] getDependentProfiles(String name)
        throws SQLException {

        // Query the store
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
          conn = Datastore.getConnection();
          stmt = SQLStatements.prepareStatement(conn, "queue.select.profiles");
            SQLWrappers.setChoppedString(stmt, 1, name, 
                                         "DeliveryQueue.QueueName");
            // The second parameter is bound to false on every call, so only rows matching that
            // fixed value of the statement's boolean column are returned.
            SQLWrappers.setBoolean(stmt, 2, false);
            rs = stmt.executeQuery();
            Vector profiles = new Vector();
            while (rs.next()) {

                // Save each profile
                profiles.addElement(rs.getString(1));
            }


            // Return null or convert
            if (profiles.size() == 0)
                return null;
            // As in getDependentJobs, an empty result was turned into null above, so this array is
            // never empty.
            String[] arr = new String[profiles.size()];
            profiles.copyInto(arr);
            return arr;

        } catch (SQLException sqlex) {
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }
    
	/**
     * Return the name of the queue belonging to a Partner.
     *
     * @param   partnerID ID of Partner
     * @return  the name of the queue, or null if not found
     */
    public static String getPartnerQueue(String partnerID)
        throws SQLException {

        // Query the store
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
          conn = Datastore.getConnection();
          stmt = SQLStatements.prepareStatement(conn, "queue.partner");
          // The partner id is bound as a character string without chopping, unlike the queue-name
          // parameters elsewhere in this class.
          SQLWrappers.setCharString(stmt, 1, partnerID);
          rs = stmt.executeQuery();
          // Only the first row is read: no row gives null, and any further rows are ignored.
          if (!rs.next())
              return null;
          return rs.getString(1);
        } catch (SQLException sqlex) {
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        } finally {
          SQLWrappers.close(rs);
          SQLStatements.releaseStatement(stmt);
          Datastore.releaseConnection(conn);
        }
    }

	/**
   * Return Job IDs of QUEUED jobs on a queue
   * @param queueName  the queue name
   */
  public static String[] getQueuedJobs(String queueName) 
      throws SQLException {

    // Query the store
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = Datastore.getConnection();
      stmt = SQLStatements.prepareStatement(conn, 
                                            "deliver.jobid.select.queued");
      // The queue name is bound with setCharString here rather than the chopped setter used by the
      // queue methods.
      SQLWrappers.setCharString(stmt, 1, queueName);
      rs = stmt.executeQuery();
      Vector v = new Vector();
      while (rs.next()) {
        v.addElement(rs.getString(1));
      }
      // An empty result returns null, so callers see either null or a non-empty array of job ids.
      if (v.size() <= 0)
        return null;
      String[] arr = new String[v.size()];
      v.copyInto(arr);
      return arr;
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      SQLWrappers.close(rs);
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(conn);
    }
  }
}
