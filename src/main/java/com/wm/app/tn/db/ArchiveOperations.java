/*
 * Archives business documents and their dependent rows from the runtime tables to ARCHIVE_ tables,
 * and deletes them from either set, in batches. process drives each run in a fixed order. It waits
 * for the shared work table to be free, reads settings and table flags, and counts the matching
 * documents. It then loops: buildWhereClause sets where_clause, populateWorkTable copies the next
 * batch of DocIDs into the work table under this run's service name, and archiveDocuments or
 * deleteDocuments runs the keyed SQL statements in one transaction. Run state lives in static
 * fields, so the synchronized process entry points let only one run per JVM at a time use it.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.archive.ScheduledArchivingUtils;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class ArchiveOperations
{
  /**
   * Operation codes that process compares against op: archive and delete from runtime, delete from
   * runtime and/or archive, or delete from the archive tables only.
   */
  public static final String OP_ARCHIVE      = "ARCHIVE";
  public static final String OP_DELETE       = "DELETE";
  public static final String OP_ARCH_DELETE  = "ARCHIVE_DELETE";

  /**
   * Defaults reloaded from system properties at the start of every run; process uses them only
   * when the caller passes no positive override.
   */
  static int                 batchSize;
  static int                 backoffTime;
  static int                 maxRows;
  /**
   * Runtime-phase total of DocIDs placed so far; populateWorkTable reads it to shrink its row
   * limit near maxRows.
   */
  static int                 totalRows;
  /**
   * Threshold of the current run, bound by the bulk "delete all events before this time"
   * statements on the first batch.
   */
  static Timestamp           mints;
  /**
   * Filter and sort text that process rebuilds before each batch and getSelectSQL appends to the
   * SELECT.
   */
  static String              where_clause         = null;
  /**
   * Set by buildWhereClause whenever it adds a timestamp bound; it gates the first-batch bulk
   * event deletes.
   */
  static boolean             timebased            = false;
  /**
   * When true, whole documents are processed, and every dependent-table step runs whatever its own
   * flag says; when false, only the flagged dependent tables are touched and BizDoc rows remain.
   */
  static boolean             bizdoc               = true;
  static boolean             bizdoccontent        = true;
  static boolean             bizdocattribute      = true;
  static boolean             bizdocarrayattribute = true;
  static boolean             bizdocrelationship   = true;
  static boolean             deliveryjob          = true;
  static boolean             activitylog          = true;
  static boolean             bizdocuniquekeys     = true;
  static boolean             editracking          = false;
  static boolean             alltables            = true;
  static boolean             deletebizdoc         = true;
  /**
   * High-water marks for partial deletes (bizdoc false): documents at or before these times were
   * already handled, so buildWhereClause excludes them; they are cleared at the end of each
   * completed run.
   */
  static Timestamp           deletemaxtsPro;
  static Timestamp           deletemaxtsAch;
  /**
   * Copy of the op of the current run, read by deleteDocuments to decide whether to record a
   * high-water mark.
   */
  static String              operation            = null;

  /**
   * Runs with no filters, options, service name or limit overrides, so the system-property
   * defaults and the default table flags apply.
   */
  public static synchronized int process(String op,
                                         Timestamp thresh)
    throws SQLException
  {
    return process(op, thresh,
                   null, null, null, null, null, null,
                   null,
                   null, null, null,
                   null, null, null)
    ;
  }

  /**
   * Runs one archive or delete job and returns the number of runtime-table documents processed.
   * Null filters are left out of the WHERE clause; positive backoff, row and batch overrides
   * replace the system-property values. deletionType selects Production, Archival or Both tables
   * for DELETE (null means both phases run). The two timestamps restore the high-water marks saved
   * by an earlier partial delete.
   */
  public static synchronized int process(String op,
                                         Timestamp thresh,
                                         String typeId, String senderId, String receiverId,
                                         String sysStatus, String userStatus,
                                         IData options,
                                         String archiveName,
                                         Integer archiveBackOffTime, Integer archiveMaxRows, Integer archiveBatchSize, String deletionType,
                                         Timestamp deletemaxtsProduction, Timestamp deletemaxtsArchival)
    throws SQLException
  {
    operation = op;
    mints     = thresh;
    String archiveName_Local=archiveName;
    // Named scheduled runs log a message that includes the service name; a null name, or one from
    // the generated "Non Scheduled Archive Service" series, logs the generic start message.
    if(archiveName_Local!=null&&!archiveName_Local.startsWith("Non Scheduled Archive Service"))
    {
    SystemLog2.logWarning(0, 1016, op.toLowerCase(), archiveName_Local);
    logActivity(SystemLog2.clientFormat(0, 1016, op.toLowerCase(), archiveName_Local));
    }
    else
    {
    SystemLog2.logWarning(0, 1011, op.toLowerCase());
    logActivity(SystemLog2.clientFormat(0, 1011, op.toLowerCase()));
    }
    int backOffTimeUsed = 0;
    int maxRowsUsed=0;
    int batchSizeUsed=0;
    // Reloaded on every call so that changed system properties take effect on the next run without
    // a restart.
    refreshArchiveSettings();
    if (archiveName_Local == null || (archiveName_Local.trim()).equalsIgnoreCase(""))
    {
      // A blank or missing name gets a unique generated one, since the name is what marks this run
      // as owner of the work table rows.
      archiveName_Local = "Non Scheduled Archive Service" + IDMaker.get();
    }
    // selectServiceName returns null when the work table is empty, so the run proceeds when the
    // table is free or already owned by this name. Otherwise it checks again every 5 seconds;
    // after 10 sleeps (about 50 seconds) the 11th check logs message 1013 and the run returns 0
    // without changing anything.
    for (int i = 0; ; i++)
    {
      String archSvcName = selectServiceName();
      if (archSvcName == null || archSvcName.equalsIgnoreCase(archiveName_Local))
      {
        break;
      }
      else
      {
        try
        {
          if (i == 10)
          {
            SystemLog2.logWarning(0, 1013, new String[] { op, op});
            return 0;
          }
          Thread.sleep(5000);
        }
        catch (InterruptedException ie)
        {
        }
      }
    }
    // Clears rows left by an earlier run, now that this run may take the work table.
    cleanWorkTable();
    // Only supplied values replace the statics; because they are cleared at the end of each
    // completed run, a null argument leaves the bound off.
    if (deletemaxtsProduction != null)
    {
      deletemaxtsPro = deletemaxtsProduction;
    }
    if (deletemaxtsArchival != null)
    {
      deletemaxtsAch = deletemaxtsArchival;
    }
    // Must precede the loops, which branch on bizdoc to choose the high-water filter and the final
    // messages.
    setOptions(op, options);
    totalRows = 0;
    int count = 0;
    int batch = 0;
    // Positive overrides win; null, zero or negative fall back to the settings. Example:
    // archiveBatchSize 0 with tn.archive.batchSize unset gives 100, and archiveBackOffTime null
    // gives 15 seconds.
    if (archiveBackOffTime != null && archiveBackOffTime > 0)
	  {
      backOffTimeUsed = archiveBackOffTime.intValue();
		}
    else
    {
      backOffTimeUsed = backoffTime;
    }
    if (archiveBatchSize != null && archiveBatchSize > 0)
  	{
      batchSizeUsed = archiveBatchSize;
  	}
    else
    {
      batchSizeUsed = batchSize;
    }
    if(archiveMaxRows != null && archiveMaxRows > 0)
    {
      maxRowsUsed = archiveMaxRows;
  	}
    else
    {
      maxRowsUsed = maxRows;
    }
    // Each count is 0 unless its table set applies to op and deletionType, so totalDocCount covers
    // only the phases that will run.
    long bizDocCount = getBizdocCount(op,deletionType,maxRowsUsed,batchSizeUsed,thresh,typeId,senderId,receiverId,sysStatus,userStatus);
    long archiveBizDocCount = getArchiveBizdocCount(op,deletionType,maxRowsUsed,batchSizeUsed,thresh,typeId,senderId,receiverId,sysStatus,userStatus);
    // Example: maxRowsUsed 250, 200 runtime and 120 archive matches: 320 exceeds 250, so 250 is
    // reported; with maxRowsUsed -1 the full 320 is reported.
    long totalDocCount = (maxRowsUsed > 0 && maxRowsUsed < (bizDocCount + archiveBizDocCount))?(maxRowsUsed):(bizDocCount + archiveBizDocCount);
    long totalBatchCount = getBatchCount(maxRowsUsed, bizDocCount, archiveBizDocCount, batchSizeUsed);
    // produce a system log message indicating staring the job.
    SystemLog2.logInfo(0, 1025, op.concat(" ").concat(String.valueOf(totalDocCount)) , String.valueOf(batchSizeUsed), String.valueOf(totalBatchCount));
    while (true)
    {
      // Shrinks the last batch so the run stops exactly at the limit. Example: max 250, batch 100,
      // 200 done: the next batch asks for 50.
      if (maxRowsUsed > 0 && totalRows + batchSizeUsed > maxRowsUsed)
      {
        batchSizeUsed = maxRowsUsed - totalRows;
    	}
      // A delete that keeps BizDoc rows would select the same documents again, so it adds the
      // production high-water bound, which moves forward after each batch.
      if (op.equals(OP_DELETE) && deletionType != null && ((deletionType.trim()).equalsIgnoreCase("Production") || (deletionType.trim()).equalsIgnoreCase("Both")) && !bizdoc)
      {
        where_clause=buildWhereClause(thresh, typeId, senderId, receiverId,sysStatus, userStatus,"production",false);
	    }
      else
      {
        where_clause=buildWhereClause(thresh, typeId, senderId, receiverId,sysStatus, userStatus,null,false);
      }
      // Returns how many DocIDs were selected and written to the work table; zero means nothing is
      // left to process.
      count = populateWorkTable(false,batchSizeUsed,maxRowsUsed,archiveName_Local);
      if (count <= 0)
      {
        break;
    	}
      // ARCHIVE copies and then deletes in one transaction. DELETE removes runtime rows when
      // deletionType is null, Production or Both. Any other case (ARCHIVE_DELETE, or Archival)
      // ends the runtime phase without counting the batch.
      if (op.equals(OP_ARCHIVE))
      {
        archiveDocuments(thresh,batch);
	    }
      else
      {
        if (op.equals(OP_DELETE) && ((deletionType == null) || (deletionType != null && ((deletionType.trim()).equalsIgnoreCase("Production") || (deletionType.trim()).equalsIgnoreCase("Both")))))
	      {
	        deleteDocuments(true,false,batch);//delete from runtime only
        }
        else
		      break;
    	}
      // Counts DocIDs selected, not rows affected, so partial deletes with bizdoc false still
      // advance the total.
      totalRows += count;
      batch++;
    //produce a system log message  to report on the progress of archive/purge batches
      SystemLog2.logInfo(0, 1026, String.valueOf(batch), String.valueOf(totalBatchCount));

      // A short batch means the filter is exhausted; reaching maxRowsUsed ends the phase even if
      // more rows match.
      if (count < batchSizeUsed || (maxRowsUsed > 0 && totalRows >= maxRowsUsed))
      {
        break;
    	}
      // Pause between batches for the service's back-off time (else tn.archive.batchBackoffTime).
      if (backOffTimeUsed > 0)
      {
        try
      	{
          // The back-off is in seconds, so 15 sleeps 15000 ms between batches; an interrupt only
          // shortens the pause.
          Thread.sleep(backOffTimeUsed * 1000);
      	}
        catch (InterruptedException ie)
    	  {
    	  }
    	}
    }
    // Picks the completion message: partial deletes (bizdoc false) get their own codes, and named
    // services get variants that include the service name.
    if (op.equalsIgnoreCase(OP_DELETE))
    {
      if (deletionType != null && ((deletionType.trim()).equalsIgnoreCase("Production") || (deletionType.trim()).equalsIgnoreCase("Both")))
        {
          if(bizdoc)
          {
      	    SystemLog2.logWarning(0, 1014, new String[] { op.toLowerCase(), Integer.toString(totalRows)});
      	    if(archiveName_Local!=null&&!archiveName_Local.startsWith("Non Scheduled Archive Service"))
            {
            logActivity(SystemLog2.clientFormat(0, 1018, new String[] { op.toLowerCase(), op.toLowerCase(), Integer.toString(totalRows), archiveName_Local}));
            }
            else
            {
            logActivity(SystemLog2.clientFormat(0, 1014, new String[] { op.toLowerCase(), Integer.toString(totalRows)}));
            }
          }
          else
          {
      	    SystemLog2.logWarning(0, 1023, new String[] { op.toLowerCase(), Integer.toString(totalRows)});
      	    if(archiveName_Local!=null&&!archiveName_Local.startsWith("Non Scheduled Archive Service"))
            {
            logActivity(SystemLog2.clientFormat(0, 1021, new String[] { op.toLowerCase(), op.toLowerCase(), Integer.toString(totalRows), archiveName_Local}));
            }
            else
            {
            logActivity(SystemLog2.clientFormat(0, 1023, new String[] { op.toLowerCase(), Integer.toString(totalRows)}));
            }
          }
        }
        else
        {
        SystemLog2.logWarning(0, 1014, new String[] { op.toLowerCase(), Integer.toString(totalRows)});
        if(archiveName_Local!=null&&!archiveName_Local.startsWith("Non Scheduled Archive Service"))
        {
        logActivity(SystemLog2.clientFormat(0, 1018, new String[] { op.toLowerCase(), op.toLowerCase(), Integer.toString(totalRows), archiveName_Local}));
        }
        else
        {
        logActivity(SystemLog2.clientFormat(0, 1014, new String[] { op.toLowerCase(), Integer.toString(totalRows)}));
        }
      }
    }
    else
    {
  	    SystemLog2.logWarning(0, 1012, new String[] { op.toLowerCase(), op.toLowerCase(), Integer.toString(totalRows)});
  	    if(archiveName_Local!=null&&!archiveName_Local.startsWith("Non Scheduled Archive Service"))
        {
        logActivity(SystemLog2.clientFormat(0, 1017, new String[] { op.toLowerCase(), op.toLowerCase(), Integer.toString(totalRows), archiveName_Local}));
        }
        else
        {
        logActivity(SystemLog2.clientFormat(0, 1012, new String[] { op.toLowerCase(), op.toLowerCase(), Integer.toString(totalRows)}));
        }
    }
    // Restores the full batch size, since the runtime phase may have shrunk it to fit maxRowsUsed.
    if(archiveBatchSize != null && archiveBatchSize > 0)
    {
      batchSizeUsed = archiveBatchSize;
  	}
    else
    {
      batchSizeUsed = batchSize;
    }
    // Archive-table phase: it runs for DELETE and ARCHIVE_DELETE when deletionType is null,
    // Archival or Both.
    if (op.equals(OP_DELETE) || op.equals(OP_ARCH_DELETE))
    {
      if ((deletionType == null)||(deletionType != null && ((deletionType.trim()).equalsIgnoreCase("Archival") || (deletionType.trim()).equalsIgnoreCase("Both"))))
      {
        // Kept apart from totalRows, so maxRowsUsed limits this phase on its own; a 250-row limit
        // allows up to 250 archive documents as well.
        int totalArchiveRows = 0;
        batch = 0;
        while (true)
        {
          if (op.equals(OP_DELETE) && !bizdoc)
  	      {
    	    where_clause=buildWhereClause(thresh, typeId, senderId, receiverId,sysStatus, userStatus,"archive",false);
  	      }
          else
          {
            where_clause=buildWhereClause(thresh, typeId, senderId, receiverId,sysStatus, userStatus,null,false);
  	      }
          // Same trimming as the runtime phase, measured against the archive total.
          if (maxRowsUsed > 0 && totalArchiveRows + batchSizeUsed > maxRowsUsed)
          {
            batchSizeUsed = maxRowsUsed - totalArchiveRows;
  	      }
          // The archive SELECT reads ARCHIVE_BizDoc with the filter just built, including the
          // archival high-water bound when bizdoc is false.
          count = populateWorkTable(true,batchSizeUsed,maxRowsUsed,archiveName_Local);
          if (count <= 0)
          {
            break;
          }
          // Archive tables only; runtime tables were handled by the first phase.
          deleteDocuments(false,true,batch);
          totalArchiveRows += count;
          batch++;
          // Progress numbering restarts at 1 for this phase but shows the combined batch total
          // computed before either phase.
          SystemLog2.logInfo(0, 1026, String.valueOf(batch), String.valueOf(totalBatchCount));
          if (count < batchSizeUsed || (maxRowsUsed > 0 && totalArchiveRows >= maxRowsUsed))
          {
            break;
  	      }
          if (backOffTimeUsed > 0)
          {
            try
            {
  	          Thread.sleep(backOffTimeUsed * 1000);
  	        }
  	        catch (InterruptedException ie)
  	        {
  	        }
          }
        }
        // The archive-phase count is logged here but is not added to the value returned.
        if(bizdoc)
        {
          SystemLog2.logWarning(0, 1020, new String[] {Integer.toString( totalArchiveRows)});
          if(archiveName_Local!=null&&!archiveName_Local.startsWith("Non Scheduled Archive Service"))
          {
          logActivity(SystemLog2.clientFormat(0, 1019, new String[] { Integer.toString(totalArchiveRows), archiveName_Local}));
          }
          else
          {
          logActivity(SystemLog2.clientFormat(0, 1020, new String[] { Integer.toString(totalArchiveRows)}));
          }
        }
        else
        {
          SystemLog2.logWarning(0, 1022, new String[] {Integer.toString( totalArchiveRows)});
  	      if(archiveName_Local!=null&&!archiveName_Local.startsWith("Non Scheduled Archive Service"))
          {
          logActivity(SystemLog2.clientFormat(0, 1024, new String[] { Integer.toString(totalArchiveRows), archiveName_Local}));
          }
          else
          {
          logActivity(SystemLog2.clientFormat(0, 1022, new String[] { Integer.toString(totalArchiveRows)}));
          }
        }
      }
  	}

    // After a partial delete, the scheduled service keeps the high-water marks reached, so its
    // next scheduled run resumes after them; the service is validated and scheduled again. Any
    // failure here is ignored and the run still returns its count.
    if (op.equals(OP_DELETE) && !bizdoc)
    {
    try
  	    {
    	    ScheduledArchivalService archSvc = ScheduledArchivalOperations.selectByName(archiveName_Local);
          archSvc.setDeletemaxtsPro(deletemaxtsPro);
          archSvc.setDeletemaxtsArchival(deletemaxtsAch);
          ScheduledArchivingUtils.validateSchedule(archSvc);
          ScheduledArchivingUtils.scheduleArchivalSvc(archSvc,1);
  	    }
        catch(Exception e)
        {}
  	}
    // Cleared so that a later run without timestamp arguments does not inherit this run's bounds.
    deletemaxtsPro = null;
    deletemaxtsAch = null;
    // Only the runtime-phase total; for ARCHIVE_DELETE this is 0 because its first loop ends
    // before counting.
    return totalRows;
  }

  /**
   * Copies the current batch into the archive tables and deletes it from the runtime tables in one
   * transaction, so either both happen or neither does. Each flagged table gets its keyed archive
   * statement; the result is the BizDoc copy count, or 0 when bizdoc is false.
   */
  private static int archiveDocuments(Timestamp thresh, int batchCount) throws SQLException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    int count = 0;
    try
    {
      conn = Datastore.getConnection();
      // Manual commit keeps the copy and the delete below in one unit; the finally block restores
      // auto-commit before the connection returns to the pool.
      conn.setAutoCommit(false);
      if (bizdoc)
      {
        stmt = SQLStatements.prepareStatement(conn, "archive.bd");
        count = stmt.executeUpdate();
        SQLStatements.releaseStatement(stmt);
  	  }
      if (bizdoccontent)
      {
        stmt = SQLStatements.prepareStatement(conn, "archive.bdcontent");
        stmt.executeUpdate();
        SQLStatements.releaseStatement(stmt);
    	}
      if (bizdocattribute)
      {
        stmt = SQLStatements.prepareStatement(conn, "archive.bdattr");
        stmt.executeUpdate();
        SQLStatements.releaseStatement(stmt);
      }
      if (bizdocarrayattribute)
  	  {
        stmt = SQLStatements.prepareStatement(conn, "archive.bdaryattr");
        stmt.executeUpdate();
        SQLStatements.releaseStatement(stmt);
      }
      if (bizdocrelationship)
      {
        stmt = SQLStatements.prepareStatement(conn, "archive.bdrel");
        stmt.executeUpdate();
        SQLStatements.releaseStatement(stmt);
  	  }
      if (bizdocuniquekeys)
  	  {
        stmt = SQLStatements.prepareStatement(conn, "archive.bdunique");
        stmt.executeUpdate();
        SQLStatements.releaseStatement(stmt);
      }
      if (activitylog)
      {
        stmt = SQLStatements.prepareStatement(conn, "archive.events");
        stmt.executeUpdate();
        SQLStatements.releaseStatement(stmt);
        // Activity log entries with no related document are archived by time only once per run, on
        // the first batch, because the threshold does not change between batches.
        if (batchCount == 0)
        {
          stmt = SQLStatements.prepareStatement(conn, "archive.events.relateddocid.is.null");
          SQLWrappers.setTimestamp(stmt, 1, thresh);
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
  	    }
      }
      if (deliveryjob)
      {
        stmt = SQLStatements.prepareStatement(conn, "archive.dj");
        stmt.executeUpdate();
        SQLStatements.releaseStatement(stmt);
  	  }
      if (editracking)
      {
        stmt = SQLStatements.prepareStatement(conn, "archive.editrack");
        stmt.executeUpdate();
        SQLStatements.releaseStatement(stmt);
      }
      // Uses the same connection so the deletes join the open transaction; this overload does not
      // commit.
      deleteDocuments(conn,true,false,batchCount);
      conn.commit();
      // Runs after the commit on a separate connection, so a failure here leaves the archived
      // batch committed.
      cleanWorkTable();
    }
    catch (SQLException sqlex)
    {
      // Rolls back both the copies and the deletes, hands the connection to Datastore's error
      // handling, then rethrows so process stops the run.
      SQLWrappers.rollback(conn);
      conn = Datastore.handleSQLException(conn,sqlex);
      throw sqlex;
    }
    finally
    {
      SQLStatements.releaseStatement(stmt);
      SQLWrappers.setAutoCommit(conn,true);
      Datastore.releaseConnection(conn);
    }
    return count;
  }

  /**
   * Runs the keyed delete statements on the caller's connection without committing. delRuntime
   * targets runtime tables and delArch the ARCHIVE_ tables; both may be set. A table is cleared
   * when its own flag is set or when whole documents are processed (bizdoc). The result counts
   * only BizDoc rows removed, summed over both sets, so it is 0 whenever bizdoc is false.
   */
  private static int deleteDocuments(Connection conn,boolean delRuntime, boolean delArch,int batchCount) throws SQLException
  {
    int count = 0;
    PreparedStatement stmt = null;
    try
    {
      if (delRuntime == true)
      {
        if (bizdoc || activitylog)
        {
          stmt = SQLStatements.prepareStatement(conn, "archive.del.event");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
          // On the first batch of a run with a timestamp bound, all events older than mints are
          // also removed, covering events not tied to the batch's documents.
          if (timebased && batchCount==0)
          {
  	        stmt = SQLStatements.prepareStatement(conn, "archive.del.allevents.before.this.time");
              SQLWrappers.setTimestamp(stmt, 1, mints);
            stmt.executeUpdate();
            SQLStatements.releaseStatement(stmt);
          }
        }
        if (bizdoc || deliveryjob)
        {
          stmt = SQLStatements.prepareStatement(conn, "archive.del.deliv");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
        }
        if (bizdoc || bizdocrelationship)
        {
          // Relationship rows are cleared by two statements, one per side of the relationship.
          stmt = SQLStatements.prepareStatement(conn, "archive.del.rel1");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
      
          stmt = SQLStatements.prepareStatement(conn, "archive.del.rel2");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
    	}
        if (bizdoc || bizdoccontent)
    	{
          stmt = SQLStatements.prepareStatement(conn, "archive.del.content");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
    	}
        if (bizdoc || bizdocattribute)
        {
          stmt = SQLStatements.prepareStatement(conn, "archive.del.attribs");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
        }
        if (bizdoc || bizdocarrayattribute)
    	{
          stmt = SQLStatements.prepareStatement(conn, "archive.del.aryattribs");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
    	}
        if (bizdoc || bizdocuniquekeys)
    	{
          stmt = SQLStatements.prepareStatement(conn, "archive.del.bdunique");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
        }
        if (bizdoc || editracking)
        {
          stmt = SQLStatements.prepareStatement(conn, "archive.del.editrack");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
        }
        // The BizDoc rows go last, after every dependent table, and only when whole documents are
        // processed.
        if (bizdoc)
        {
          stmt = SQLStatements.prepareStatement(conn, "archive.del.bd");
          count = stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
      }
      }
      if (delArch == true)
      {
        if (bizdoc || bizdoccontent)
    	{
          stmt = SQLStatements.prepareStatement(conn, "archive.del.contentarch");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
      }
        if (bizdoc || deliveryjob)
    	{
          stmt = SQLStatements.prepareStatement(conn, "archive.del.djarch");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
    }
        if (bizdoc || activitylog)
        {
          stmt = SQLStatements.prepareStatement(conn, "archive.del.eventarch");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
          // Same once-per-run bulk event delete as the runtime branch, applied to the archived
          // events.
          if (timebased && batchCount==0)
    		{
            stmt = SQLStatements.prepareStatement(conn, "archive.del.alleventsarch");
            SQLWrappers.setTimestamp(stmt, 1, mints);
            stmt.executeUpdate();
            SQLStatements.releaseStatement(stmt);
    	}
}
        if (bizdoc || bizdocrelationship)
	{
          stmt = SQLStatements.prepareStatement(conn, "archive.del.docid.relarch");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
      
          stmt = SQLStatements.prepareStatement(conn, "archive.del.relateddocid.relarch");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
    	}
        if (bizdoc || bizdocattribute)
    	{
          stmt = SQLStatements.prepareStatement(conn, "archive.del.attribarch");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
        }
        if (bizdoc || bizdocarrayattribute)
        {
          stmt = SQLStatements.prepareStatement(conn, "archive.del.aryattribarch");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
        }
        if (bizdoc || bizdocuniquekeys)
        {
          stmt = SQLStatements.prepareStatement(conn, "archive.del.uniquearch");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
        }
        if (bizdoc || editracking)
    	{
          stmt = SQLStatements.prepareStatement(conn, "archive.del.editrackarch");
          stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
        }
        if (bizdoc)
    	{
          stmt = SQLStatements.prepareStatement(conn, "archive.del.bdarch");
          // Added rather than assigned, so a call with both flags reports runtime plus archive
          // BizDoc deletions.
          count += stmt.executeUpdate();
          SQLStatements.releaseStatement(stmt);
        }
      }
    }
    finally
    {
      SQLStatements.releaseStatement(stmt);
    }
    return count;
  }

  /**
   * Wraps the connection-based overload in its own transaction: it gets a pooled connection,
   * commits, and on SQLException rolls back, lets Datastore handle the connection and rethrows.
   */
  private static int deleteDocuments(boolean delRuntime, boolean delArch,int batchCount) throws SQLException
  {
    Connection conn = null;
    int count = 0;
    try
    {
      conn = Datastore.getConnection();
      conn.setAutoCommit(false);
      count = deleteDocuments(conn,delRuntime,delArch,batchCount);
      conn.commit();
      // For a delete that keeps BizDoc rows, records the latest timestamp reached in the table set
      // just processed. The next buildWhereClause call excludes documents up to that time, which
      // is how the loop moves past rows it cannot delete.
      if (OP_DELETE.equals(operation) && !bizdoc)
      {
        if (!delArch)
        {
          deletemaxtsPro = getDeleteMaxTime(conn,delArch);
        }
      else
          {
    	    deletemaxtsAch = getDeleteMaxTime(conn,delArch);
  	}
  	}
      // Empties the work table only after a successful commit; on failure the exception skips this
      // line.
      cleanWorkTable();
    }
    catch (SQLException sqlex)
    {
      SQLWrappers.rollback(conn);
      conn = Datastore.handleSQLException(conn,sqlex);
      throw sqlex;
    }
    finally
    {
      SQLWrappers.setAutoCommit(conn,true);
      Datastore.releaseConnection(conn);
    }
    return count;
  }

  /**
   * Fills the work table with up to archiveBatchSize DocIDs selected from BizDoc (arch false) or
   * ARCHIVE_BizDoc (arch true) using the current where_clause, oldest first, each tagged with
   * archSvcName. It returns the number written, which process treats as the batch size actually
   * obtained.
   */
  private static int populateWorkTable(boolean arch, int archiveBatchSize, int archiveMaxRows, String archSvcName) throws SQLException
  {
    // wait while the work table is held by another archive service
    while (true)
    {
      // Unlike process, there is no retry limit: it polls every 5 seconds until the table is empty
      // or owned by this service.
      String archiveSvcName = selectServiceName();
      if (archiveSvcName == null || archiveSvcName.equalsIgnoreCase(archSvcName))
      {
        break;
      }
      else
      {
        try
        {
          Thread.sleep(5000);
	}
        catch (InterruptedException ie)
    	{
    	}
      }
    }
    cleanWorkTable();
    Connection conn = null;
    Statement stmt = null;
    PreparedStatement pstmt = null;
    ResultSet set = null;
    Vector<String> v = null;
    int count = 0;
    int max = archiveBatchSize;
    int archiveMaxRows_Local = archiveMaxRows;
    String id = null;
    Timestamp ts = null;
    // Runtime phase only: near the limit, the remaining allowance replaces the limit. Example:
    // limit 250, 200 done and tn.archive.batchSize 100: 300 >= 250, so the local limit becomes 50.
    // Only its sign is used below.
    if (!arch)
    {
      if (archiveMaxRows_Local > 0 && totalRows + batchSize >= archiveMaxRows_Local)
      {
        archiveMaxRows_Local -= totalRows;
  	  }
    }
    String sql = getSelectSQL(arch);
    try
    {
      v = new Vector<String>();
      conn = Datastore.getConnection();
      stmt = conn.createStatement();
      // The driver-side row cap is set only when a row limit applies; the loop below stops at
      // archiveBatchSize in every case.
      if(archiveMaxRows_Local > 0)
      {
      stmt.setMaxRows(archiveBatchSize);
  	}
      set = stmt.executeQuery(sql);
      // Reads every ID before any insert, so the SELECT's result set is closed before the same
      // connection writes to the work table.
      while (set.next())
      {
        count++;
        id = set.getString(1);
        v.addElement(id);
        ts = SQLWrappers.getTimestamp(set, 2);
        ts=convertToGMT(ts);
        if (count >= max)
  	    {
  	      break;
        }
      }
      SQLWrappers.close(set);
      SQLWrappers.close(stmt);
      stmt = null;
      set = null;
      // Binds each ID with the service name, which is what selectServiceName later reports as the
      // table's owner.
      pstmt = SQLStatements.prepareStatement(conn, "archive.ins.worktable");
      // IDs are sent in JDBC batches of 50: 120 IDs go as 50, 50 and a final 20 flushed after the
      // loop.
      int fetchSize = 50;
      int insertCount = 0;
      for (int i = 0; i < v.size(); i++)
      {
        pstmt.clearParameters();
        id = v.elementAt(i);
        pstmt.setString(1, id);
        pstmt.setString(2, archSvcName);
        pstmt.addBatch();
        insertCount++;
        if (insertCount >= fetchSize)
      	{
          pstmt.executeBatch();
          insertCount = 0;
        }
      }
      if (insertCount > 0)
      {
        pstmt.executeBatch();
      }
      return count;
    }
    finally
    {
      SQLWrappers.close(set);
      SQLWrappers.close(stmt);
      SQLStatements.releaseStatement(pstmt);
      Datastore.releaseConnection(conn);
    }
  }

  /**
   * Moves a timestamp by the default zone's offset: it formats the value as wall-clock text in the
   * default zone and parses that text as GMT. Example: with the default zone at UTC+2, a value
   * showing 10:00 becomes the instant that is 10:00 GMT, two hours later. On a parse failure the
   * stack trace is printed and the input is returned unchanged.
   */
  private static Timestamp convertToGMT(Timestamp ts)
  {
    SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    readFormat.setTimeZone(TimeZone.getDefault());
    readFormat.setLenient(false);
    SimpleDateFormat write_Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    write_Format.setTimeZone(TimeZone.getTimeZone("GMT"));
    write_Format.setLenient(false);
    try
    {
      Date d = write_Format.parse(readFormat.format(ts));
      Timestamp t = new Timestamp(d.getTime());
      ts=t;
    }
    catch (ParseException e)
    {
      e.printStackTrace();
    }
    return ts;
  }

  /**
   * Removes the work table rows through the keyed statement on its own pooled connection, with no
   * explicit transaction.
   */
  public static void cleanWorkTable() throws SQLException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    try
    {
      conn = Datastore.getConnection();
      stmt = SQLStatements.prepareStatement(conn, "archive.del.worktable");
      stmt.executeUpdate();
    }
    finally
    {
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(conn);
    }
  }

  /**
   * Reads tn.archive.batchSize (default 100), tn.archive.batchBackoffTime in seconds (default 15)
   * and tn.archive.maxRows (default -1, meaning no limit) from system properties.
   */
  private static void refreshArchiveSettings()
  {
    batchSize    = Integer.getInteger("tn.archive.batchSize", 100).intValue();
    backoffTime  = Integer.getInteger("tn.archive.batchBackoffTime", 15).intValue();
    maxRows      = Integer.getInteger("tn.archive.maxRows", -1).intValue();
  }

  /**
   * Builds " WHERE " plus conditions joined by AND, in this order: threshold, high-water bound,
   * DocTypeID, SenderID, ReceiverID, RoutingStatus, UserStatus. Timestamps use the JDBC {ts '...'}
   * escape, and string values have each single quote doubled, so a'b becomes 'a''b'. Example:
   * threshold T and typeId X give " WHERE DocTimestamp <= {ts 'T'} AND DocTypeID='X' ORDER BY
   * DocTimestamp ASC". It also sets timebased when it adds a timestamp bound.
   */
  private static String buildWhereClause(Timestamp thresh,
                                         String typeId, String senderId, String receiverId,
                                         String sysStatus, String userStatus,String delete, boolean getRowCount)
  {
    StringBuffer where = new StringBuffer();
    int count = 0;
    where.append(" WHERE ");
    if (thresh != null)
    {
      if (count > 0)
      {
        where.append(" AND ");
  	}
      where.append("DocTimestamp <= {ts '");
      where.append(thresh);
      where.append("'}");
      timebased = true;
      count++;
    }
  // delete selects which high-water mark applies: "production" uses the runtime mark and "archive"
  // the archival one; the lower bound is exclusive, so documents at the recorded time are skipped.
  if(delete!=null && (delete.equalsIgnoreCase("production")) && (deletemaxtsPro != null))
  {
    if(count>0)
        {
        where.append(" AND ");
        }
        where.append("DocTimestamp > {ts '");
        where.append(deletemaxtsPro);
        where.append("'}");
        timebased = true;
        count++;
  }
  if(delete!=null && (delete.equalsIgnoreCase("archive")) && (deletemaxtsAch != null))
    {
      if(count>0)
      {
      where.append(" AND ");
      }
      where.append("DocTimestamp > {ts '");
      where.append(deletemaxtsAch);
      where.append("'}");
      timebased = true;
    count++;
    }
    if (typeId != null)
      {
      if (count > 0)
      {
        where.append(" AND ");
      }
      where.append("DocTypeID='");
      where.append(typeId.replace("'", "''"));
      where.append("'");
      count++;
      }
    if (senderId != null)
    {
      if (count > 0)
      {
      where.append(" AND ");
      }
      where.append("SenderID='");
      where.append(senderId.replace("'", "''"));
      where.append("'");
      count++;
      }
    if (receiverId != null)
      {
        if (count > 0)
        {
        where.append(" AND ");
    	}
        where.append("ReceiverID='");
        where.append(receiverId.replace("'", "''"));
        where.append("'");
        count++;
    }
    if (sysStatus != null)
    {
      if (count > 0)
      {
      where.append(" AND ");
  	}
      where.append("RoutingStatus='");
      where.append(sysStatus.replace("'", "''"));
      where.append("'");
      count++;
    }
    if (userStatus != null)
    {
      if (count > 0)
      {
        where.append(" AND ");
      }
      // The NOT NULL test must come first, since "NOT NULL" also ends with "NULL"; any other value
      // is matched literally.
      if(userStatus.endsWith("NOT NULL"))
      {
        where.append("UserStatus IS NOT NULL");
      }
      else if(userStatus.endsWith("NULL"))
      {
        where.append("UserStatus IS NULL");
      }
      else
      {
        where.append("UserStatus='");
        where.append(userStatus.replace("'", "''"));
        where.append("'");
      }
      count++;
    }
    // Count queries skip the sort, which does not change a count(*).
    if (!getRowCount)
    {
    where.append(" ORDER BY DocTimestamp ASC");
    }
    return where.toString();
  }

  /**
   * Depends on where_clause, which process sets before every populateWorkTable call.
   */
  private static String getSelectSQL(boolean arch)
  {
    String table=null;
    if(arch)
    {
      table="ARCHIVE_BizDoc";
  	}
    else
    {
      table="BizDoc";
    }
    return "SELECT DocID, DocTimestamp FROM "+ table + where_clause;
  }
  
  /**
   * Passes the phase's table type as the delete type, so any stored high-water mark narrows the
   * count as it does the batch selects.
   */
  private static String getCountSQL(boolean arch, Timestamp thresh,
    String typeId, String senderId, String receiverId, String sysStatus, String userStatus)
{
String table=null;
String type=null;
if(arch)
{
  table="ARCHIVE_BizDoc";
  type="archive";
}
else
{
  table="BizDoc";
  type="production";
}
return "SELECT count(*) FROM " +table+ buildWhereClause(thresh,typeId,senderId,receiverId,
      sysStatus,userStatus,type,true);
}

  /**
   * Returns the service name from the last row of the keyed query, or null when it returns no
   * rows, which callers read as "work table free".
   */
  private static String selectServiceName() throws SQLException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String archSvcName = null;
    try
    {
      conn = Datastore.getConnection();
      stmt = SQLStatements.prepareStatement(conn, "archive.select.svcName");
      rs = stmt.executeQuery();
      while (rs.next())
      {
        archSvcName = rs.getString(1);
      }
      return archSvcName;
    }
    finally
    {
      SQLWrappers.close(rs);
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(conn);
    }
  }

  /**
   * Reads the latest timestamp through the caller's connection, which it neither commits nor
   * releases; it returns the last row's value, or null when no row comes back.
   */
  private static Timestamp getDeleteMaxTime(Connection conn,boolean deleteArch) throws SQLException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Timestamp maxTimestamp = null;
    try
    {
      if (!deleteArch)
      {
        stmt = SQLStatements.prepareStatement(conn, "archive.delete.livemaxtimestamp");
      }
    else
      {
        stmt = SQLStatements.prepareStatement(conn, "archive.delete.archivemaxtimestamp");
      }
      rs = stmt.executeQuery();
     while (rs.next())
      {
        maxTimestamp = rs.getTimestamp(1);
      }
      return maxTimestamp;
    }
    finally
    {
      SQLWrappers.close(rs);
      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * A null options map restores the defaults (whole documents, EDI tracking left alone), so a run
   * never inherits the flags of an earlier run. Otherwise every flag is overwritten.
   */
  private static void setOptions(String op, IData options)
  {
    if (options == null)
    {
      bizdoc = bizdoccontent = bizdocattribute = bizdocarrayattribute = bizdocrelationship = true;
      deliveryjob = activitylog = bizdocuniquekeys = alltables = true;
      editracking = false;
      return ;
    }
    bizdoccontent = ValuesEmulator.getBoolean(options, "BizDocContent");
    bizdocattribute = ValuesEmulator.getBoolean(options, "BizDocAttribute");
    bizdocarrayattribute = ValuesEmulator.getBoolean(options, "BizDocArrayAttribute");
    bizdocrelationship = ValuesEmulator.getBoolean(options, "BizDocRelationship");
    deliveryjob = ValuesEmulator.getBoolean(options, "DeliveryJob");
    activitylog = ValuesEmulator.getBoolean(options, "ActivityLog");
    bizdocuniquekeys = ValuesEmulator.getBoolean(options, "BizDocUniqueKeys");
    editracking = ValuesEmulator.getBoolean(options, "EDITracking");
    // With bizdoc false, BizDoc rows are neither archived nor deleted, which starts the high-water
    // mark handling in process and deleteDocuments.
    bizdoc = ValuesEmulator.getBoolean(options, "BizDoc");
    if (bizdoc && bizdoccontent && bizdocattribute && bizdocrelationship &&
        deliveryjob && activitylog && bizdocuniquekeys && editracking)
  	{
      alltables = true;
  	}
    else
    {
      alltables = false;
    }
  }
  
  
  /**
   * Writes msg as both parts of a "General" activity log entry of type 2, tagged with the name of
   * the user of the current invocation.
   */
  public static void logActivity(String msg) {
    String user=InvokeState.getCurrentUser().getName();
    ActivityLogEntry e = new ActivityLogEntry(2, "General", msg, msg);
    e.setB2BUser(user);
    EventOperations.log(e);
  }
  
  /**
   * Counts matching runtime documents for progress reporting, or returns 0 when the runtime phase
   * does not apply. deletionType is compared exactly, so only "Production" or "Both" enables the
   * count for DELETE; any other value, including null, yields 0. On SQLException it rolls back,
   * lets Datastore handle the connection and rethrows.
   */
  private static long getBizdocCount(String op, String type, int maximumRows, int batchCnt,Timestamp thresh,
  String typeId, String senderId, String receiverId, String sysStatus, String userStatus) throws SQLException
{
  Connection conn = null;
  Statement stmt = null;
  ResultSet rs=null;
  long totalCnt = 0;
  try
  {
    conn = Datastore.getConnection();
    stmt = conn.createStatement();
    if(op.equals(OP_ARCHIVE) ||
                (op.equals(OP_DELETE) && ((type != null && "Production".equals(type)) ||
                 ("Both".equals(type)))))
    {
      String sql=getCountSQL(false, thresh,typeId, senderId, receiverId, sysStatus, userStatus);//BizDoc
      rs=stmt.executeQuery(sql);
      if(rs.next())
      {
          totalCnt=rs.getLong(1);
      }
    }
  }
  catch (SQLException sqlex)
  {
    SQLWrappers.rollback(conn);
    conn = Datastore.handleSQLException(conn, sqlex);
    throw sqlex;
  }
  finally
  {
    SQLWrappers.close(rs);
    SQLWrappers.close(stmt);
    if (conn != null)
    {
    Datastore.releaseConnection(conn);
  }
  }
   return totalCnt;
}

  /**
   * Archive-table counterpart of getBizdocCount: it counts only for DELETE with an exact
   * "Archival" or "Both", so ARCHIVE and ARCHIVE_DELETE get 0.
   */
  private static long getArchiveBizdocCount(String op, String type, int maximumRows, int batchCnt,Timestamp thresh,
  String typeId, String senderId, String receiverId, String sysStatus, String userStatus) throws SQLException
{
  Connection conn = null;
  Statement stmt = null;
  ResultSet rs=null;
  long totalCnt = 0;
  try
  {
    conn = Datastore.getConnection();
    stmt = conn.createStatement();
    if(op.equals(OP_DELETE) && type != null && (("Archival".equals(type))|| ("Both".equals(type))))
    {
      String sql=getCountSQL(true, thresh,typeId, senderId, receiverId, sysStatus, userStatus);//ARCHIVE_BizDoc
      rs=stmt.executeQuery(sql);
      if(rs.next())
      {
          totalCnt=rs.getLong(1);
      }
    }
  }
  catch (SQLException sqlex)
  {
    SQLWrappers.rollback(conn);
    conn = Datastore.handleSQLException(conn, sqlex);
    throw sqlex;
  }
  finally
  {
    SQLWrappers.close(rs);
    SQLWrappers.close(stmt);
    if (conn != null)
    {
    Datastore.releaseConnection(conn);
  }
  }
   return totalCnt;
}

  /**
   * Estimates total batches: each count is capped at maxRows when a limit applies, then divided by
   * batchSize and rounded up. Example: limit 250, counts 1000 and 120, batch 100: 250/100 = 2.5
   * becomes 3 and 120/100 = 1.2 becomes 2, total 5.
   */
  private static long getBatchCount(int maxRows, long bizdocCount, long archiveBizdocCount,int batchSize) 
  {
    if(maxRows > 0)
  {
    if(bizdocCount > maxRows)
    {
    bizdocCount = maxRows;
  }
    if(archiveBizdocCount > maxRows)
  {
        archiveBizdocCount = maxRows;
    }
  }
    // Float division by a zero batchSize gives infinity or NaN, and the BigDecimal constructor
    // then throws NumberFormatException, so batchSize must be positive.
    BigDecimal bizDocBatchCnt= new BigDecimal(bizdocCount/(float)batchSize);
    bizDocBatchCnt = bizDocBatchCnt.setScale(0,RoundingMode.UP);
    BigDecimal archiveBizDocBatchCnt= new BigDecimal(archiveBizdocCount/(float)batchSize);
    archiveBizDocBatchCnt = archiveBizDocBatchCnt.setScale(0,RoundingMode.UP);
    return bizDocBatchCnt.longValue() + archiveBizDocBatchCnt.longValue();
  }
}
