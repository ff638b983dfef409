/*
 * Holds delivery-job search criteria in a wrapped IData map and turns them into SQL pieces for
 * listing, counting and deleting DeliveryJob rows. Setters store filter values under column keys,
 * either as a single string or as an IData of opValue rows with an isOR flag, and record visible
 * columns in the Shows vector. The Shows vector then decides the select list, the Partner joins
 * that preSql adds, and which sort columns getOneColumnSort accepts. preSql must run before
 * getTableClause and getJoinClauses, because it fills from_tables and join_clauses. toDeletingSql
 * and toPreDeleteSql wrap the inherited toSql output in a JobID IN subquery and set isDel for that
 * call, so getColumns yields only the job id and getPostSql yields no ORDER BY.
 */
package com.wm.app.tn.db;

import com.ibm.icu.text.Normalizer;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.util.Config;
import com.wm.data.DataSharedCursorEmulator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.ValuesEmulator;
import com.wm.util.Strings;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.Vector;

/**
* Query criteria for delivery jobs. Builds the SQL used to list, count and
* delete DeliveryJob rows, joined with their BizDoc and, when the partner or
* sender columns are visible, with the receiving and sending Partner rows.
*
* @see Query
*/
public class DeliveryJobQuery extends Query implements IData
{

	/**
	 * When Strings.isEmpty reports the id as empty, the key is removed so no filter is built for
	 * it; every single-value setter below follows this remove-on-empty pattern.
	 */
	public void setInternalDocId (String id)
	{
		if (Strings.isEmpty(id))
			 remove(DOC_ID);
		else
			put (DOC_ID, id);
	}

	public void setJobId (String id)
	{
		if (Strings.isEmpty(id))
			 remove(JOB_ID);
		else
			put (JOB_ID, id);
	}

	public void setPartnerId (String id)
	{
		if (Strings.isEmpty(id))
			 remove(PART_ID);
		else
			put (PART_ID, id);
	}

	/**
	 * Stores an IData holding the rows under opValue and the OR flag under isOR, replacing any
	 * single string set earlier under the same key; getWhereClauses passes that IData unchanged to
	 * generateClause. A null or zero-length array clears the filter.
	 */
	public void setPartnerId (String[][] opValue, boolean isORquery)
	{
		if ((opValue != null) && (opValue.length > 0))
		    put(PART_ID, IDataFactory.create(new Object [][] { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
		else
		    remove(PART_ID);
	}

	public void setSenderId (String id)
	{
		if (Strings.isEmpty(id))
			 remove(SENDER_ID);
		else
			put (SENDER_ID, id);
	}

	public void setQueueName (String qName)
	{
		if (Strings.isEmpty(qName))
			 remove(QUEUE_NAME);
		else
			put (QUEUE_NAME, qName);
	}

	/**
	 * Same IData shape as the array form of setPartnerId, so getQueueName can return either a
	 * String or this IData.
	 */
	public void setQueueName (String[][] opValue, boolean isORquery)
	{
		if ((opValue != null) && (opValue.length > 0))
		    put(QUEUE_NAME, IDataFactory.create(new Object [][] { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
		else
		    remove(QUEUE_NAME);
	}

	public void setServerId (String id)
	{
		if (Strings.isEmpty(id))
			 remove(SRV_ID);
		else
			put (SRV_ID, id);
	}

	public void setJobStatus (String status)
	{
		if (Strings.isEmpty(status))
			 remove(JOB_STAT);
		else
			put (JOB_STAT, status);
	}

	/**
	 * Array form for job status; as with the other array setters, the last call wins over the
	 * single-string setter because both write the same key.
	 */
	public void setJobStatus (String[][] opValue, boolean isORquery)
	{
		if ((opValue != null) && (opValue.length > 0))
		    put(JOB_STAT, IDataFactory.create(new Object [][] { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
		else
		    remove(JOB_STAT);
	}

	public void setJobType (String type)
	{
		if (Strings.isEmpty(type))
			 remove(JOB_TYPE);
		else
			put (JOB_TYPE, type);
	}

	public void setJobType (String[][] opValue, boolean isORquery)
	{
		if ((opValue != null) && (opValue.length > 0))
		    put(JOB_TYPE, IDataFactory.create(new Object [][] { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
		else
		    remove(JOB_TYPE);
	}

	public void setServiceName (String name)
	{
		if (Strings.isEmpty(name))
			 remove(SVC_NAME);
		else
			put (SVC_NAME, name);
	}

	public void setServiceName (String[][] opValue, boolean isORquery)
	{
		if ((opValue != null) && (opValue.length > 0))
		    put(SVC_NAME, IDataFactory.create(new Object [][] { {"opValue", opValue}, {"isOR", Boolean.valueOf(isORquery)}}));
		else
		    remove(SVC_NAME);
	}

	/**
	 * Stores the type as a decimal string that getTimeIntervalType parses back; 0 means no
	 * interval and -1 is used by the since/until form. Since and Until keys left from an earlier
	 * call stay in the map but are read only when the type is -1.
	 */
	public void setTimeInterval (int which)
	{
		put (TIME_TYPE, Integer.toString(which));
	}

	/**
	 * Either end may be null: its key is removed, getTimeInterval returns null in that slot, and
	 * getNormalizedTimestamps then emits no bound for that side.
	 */
	public void setTimeInterval (Timestamp since, Timestamp until)
	{
		if (since != null)
			put (TIME_SINCE, SQLWrappers.getTimestampAsUTCString(since));  //format it first
		else
			 remove(TIME_SINCE);
		
		if (until != null)
			put (TIME_UNTIL, SQLWrappers.getTimestampAsUTCString(until)); //format it first
		else
			 remove(TIME_UNTIL);
		
		// -1 marks a custom since/until interval
		put (TIME_TYPE, Integer.toString(-1));
	}

	public String getInternalDocId ()
	{
		return getString(DOC_ID);
	}

	public String getJobId ()
	{
		return getString(JOB_ID);
	}

	/**
	 * Returns Object because the key may hold a String from the single-value setter or an IData
	 * from the array setter; getPartnerId, getQueueName, getJobStatus and getServiceName return
	 * Object for the same reason.
	 */
	public Object getJobType ()
	{
		return get(JOB_TYPE);
	}

	public Object getPartnerId ()
	{
		return get(PART_ID);
	}

	public String getSenderId ()
	{
		return getString(SENDER_ID);
	}

	public Object getQueueName ()
	{
		return get(QUEUE_NAME);
	}

	public String getServerId ()
	{
		return getString(SRV_ID);
	}

	public Object getJobStatus ()
	{
		return get(JOB_STAT);
	}

	public Object getServiceName ()
	{
		return get(SVC_NAME);
	}

	/**
	 * Type 0 yields null, meaning no time filter. Type -1 rebuilds Timestamps from the stored
	 * strings with Timestamp.valueOf, which throws IllegalArgumentException for text not in its
	 * escape format. Any other type is computed by generateTimeInterval.
	 */
	public Timestamp[] getTimeInterval ()
	{
		int	type = getTimeIntervalType();
		
		if (type == 0)
			return null;
		if (type == -1)   {
			Timestamp[] interval = new Timestamp[2];
			String  since = this.getString(TIME_SINCE);
			String  until = this.getString(TIME_UNTIL);
			interval[0] = (since == null)? null : Timestamp.valueOf(since);
			interval[1] = (until == null)? null : Timestamp.valueOf(until);
			return interval;
		}
		
		return generateTimeInterval(type);
	}

	public int getTimeIntervalType ()
	{
		String s = getString(TIME_TYPE);
		// A missing key reads as 0; a stored value that is not an integer throws
		// NumberFormatException.
		return (s == null) ? 0 : Integer.parseInt(s);		
	}

	/**
	 * Each visibility setter adds or removes one key in the Shows vector. Once Shows holds any
	 * key, only listed columns are selected; an empty Shows selects every VISIBLE_COLS entry.
	 */
	public void setServerIdVisible (boolean b)
	{
		setVisible (SRV_ID, b);
	}

	public void setTimeCreatedVisible (boolean b)
	{
		setVisible (TIME_CREATED, b);
	}

	public void setTimeUpdatedVisible (boolean b)
	{
		setVisible (TIME_UPDATED, b);
	}

	public void setJobStatusVisible (boolean b)
	{
		setVisible (JOB_STAT, b);
	}

	public void setTimeToWaitVisible (boolean b)
	{
		setVisible (TTW, b);
	}

	public void setRetriesVisible (boolean b)
	{
		setVisible (RETRIES, b);
	}

	public void setRetryLimitVisible (boolean b)
	{
		setVisible (RETRY_LIMIT, b);
	}

	public void setRetryFactorVisible (boolean b)
	{
		setVisible (RETRY_FACTOR, b);
	}

	public void setTransportationStatusVisible (boolean b)
	{
		setVisible (T_STAT, b);
	}

	public void setStatusMessageVisible (boolean b)
	{
		setVisible (T_STAT_MSG, b);
	}

	public void setTransportationTimeVisible (boolean b)
	{
		setVisible (T_TIME, b);
	}

	public void setServiceNameVisible (boolean b)
	{
		setVisible (SVC_NAME, b);
	}

	public void setInternalDocIdVisible (boolean b)
	{
		setVisible (DOC_ID, b);
	}

	public void setPartnerIdVisible (boolean b)
	{
		setVisible (PART_ID, b);
	}

	public void setJobTypeVisible (boolean b)
	{
		setVisible (JOB_TYPE, b);
	}

	public void setSenderIdVisible (boolean b)
	{
		setVisible (SENDER_ID, b);
	}

	public void setQueueNameVisible (boolean b)
	{
		setVisible (QUEUE_NAME, b);
	}

	/**
	 * Because this ignores Shows, getColumns and getVisibleColumns always start with JOB_ID in the
	 * non-default case, and a JOB_ID sort is always accepted.
	 */
	public boolean isJobIdVisible ()
	{
		// JobID should always be visible.
		return true;
	}

	public boolean isServerIdVisible ()
	{
		return getVisible(SRV_ID);
	}

	public boolean isTimeCreatedVisible ()
	{
		return getVisible(TIME_CREATED);
	}

	public boolean isTimeUpdatedVisible ()
	{
		return getVisible(TIME_UPDATED);
	}

	public boolean isJobStatusVisible ()
	{
		return getVisible(JOB_STAT);
	}

	public boolean isTimeToWaitVisible ()
	{
		return getVisible(TTW);
	}

	public boolean isRetriesVisible ()
	{
		return getVisible(RETRIES);
	}

	public boolean isRetryLimitVisible ()
	{
		return getVisible(RETRY_LIMIT);
	}

	public boolean isRetryFactorVisible ()
	{
		return getVisible(RETRY_FACTOR);
	}

	public boolean isTransportationStatusVisible ()
	{
		return getVisible(T_STAT);
	}

	public boolean isStatusMessageVisible ()
	{
		return getVisible(T_STAT_MSG);
	}

	public boolean isTransportationTimeVisible ()
	{
		return getVisible(T_TIME);
	}

	public boolean isServiceNameVisible ()
	{
		return getVisible(SVC_NAME);
	}

	public boolean isInternalDocIdVisible ()
	{
		return getVisible(DOC_ID);
	}

	public boolean isPartnerIdVisible ()
	{
		return getVisible(PART_ID);
	}

	public boolean isJobTypeVisible ()
	{
		return getVisible(JOB_TYPE);
	}

	public boolean isSenderIdVisible ()
	{
		return getVisible(SENDER_ID);
	}

	public boolean isQueueNameVisible ()
	{
		return getVisible(QUEUE_NAME);
	}

	public static String DELIVERY_JOBTYPE = "Delivery";
	public static String PROCESSINGRULE_JOBTYPE = "ProcessingRule";
	
	/**
	 * Keys in the backing IData that are not SQL columns: the visible-column vector and the sort
	 * specification.
	 */
	static final String SHOWS = "Shows";
	static final String SORTS = "SortBy";

	/**
	 * Column keys carry their table alias (dj for DeliveryJob, d for BizDoc, as assigned in
	 * preSql), so they can be placed directly in select, where and order-by text.
	 */
	public static final String JOB_ID = "dj.JobID";
	public static final String SRV_ID = "dj.ServerID";
	public static final String TIME_CREATED = "dj.TimeCreated";
	public static final String TIME_UPDATED = "dj.TimeUpdated";
	public static final String JOB_STAT = "dj.JobStatus";
	public static final String TTW = "dj.TimeToWait";	// time to wait
	public static final String RETRIES = "dj.Retries";
	public static final String RETRY_LIMIT = "dj.RetryLimit";
	public static final String RETRY_FACTOR = "dj.RetryFactor";
	public static final String T_STAT = "dj.TransportStatus";	// transportation status
	public static final String T_STAT_MSG = "dj.TransportStatusMessage"; // transportation status message
	public static final String T_TIME = "dj.TransportTime";		// transportation time
	public static final String DOC_ID = "dj.DocID";
	public static final String SVC_NAME = "dj.ServiceName";
	/**
	 * ReceiverID and SenderID are read through alias d, so filters on them depend on the BizDoc
	 * join that preSql always adds.
	 */
	public static final String PART_ID = "d.ReceiverID";					// partner id
	public static final String JOB_TYPE = "dj.JobType";
	public static final String SENDER_ID = "d.SenderID";
	public static final String QUEUE_NAME = "dj.QueueName";
	
	/**
	 * Result-column aliases given to the joined Partner names in getColumns; getVisibleColumns
	 * lists them and getOneColumnSort orders by them.
	 */
	public static final String PART_CORP   = "ReceiverCorp";
	public static final String PART_UNIT   = "ReceiverUnit";
	public static final String SENDER_CORP = "SenderCorp";
	public static final String SENDER_UNIT = "SenderUnit";
		 
	/**
	 * A subset of seven keys whose order does not follow the *_IDX constants.
	 */
	public static final String[] FIELDS = {
		JOB_ID, SRV_ID, TIME_CREATED, JOB_STAT, SVC_NAME, DOC_ID, PART_ID };
		
	/**
	 * Each index equals the position of its key in VISIBLE_COLS; for example PART_ID_IDX is 14 and
	 * VISIBLE_COLS[14] is PART_ID.
	 */
	public static final int JOB_ID_IDX = 0;
	public static final int SRV_IDX = 1;
	public static final int TIME_CREATED_IDX = 2;
	public static final int TIME_UPDATED_IDX = 3;
	public static final int JOB_STAT_IDX = 4;
	public static final int TTW_IDX = 5;	// time to wait
	public static final int RETRIES_IDX = 6;
	public static final int RETRY_LIMIT_IDX = 7;
	public static final int RETRY_FACTOR_IDX = 8;
	public static final int T_STAT_IDX = 9;		// transportation status
	public static final int T_STAT_MSG_IDX = 10;// transportation status message
	public static final int T_TIME_IDX = 11;	// transportation time
	public static final int SVC_NAME_IDX = 12;
	public static final int DOC_ID_IDX = 13;
	public static final int PART_ID_IDX = 14;		// partner id
	public static final int JOB_TYPE_IDX = 15;
	public static final int SENDER_ID_IDX = 16;
	public static final int QUEUE_NAME_IDX = 17;

		
	// fields which are to be visisble by default
	public static final String[] VISIBLE_COLS = {
		JOB_ID, SRV_ID, TIME_CREATED, TIME_UPDATED, JOB_STAT,
		TTW, RETRIES, RETRY_LIMIT, RETRY_FACTOR, T_STAT,
		T_STAT_MSG, T_TIME, SVC_NAME, DOC_ID, PART_ID, JOB_TYPE, SENDER_ID,
		QUEUE_NAME
	};
	
		
	// time interval keys
	public static final String TIME_TYPE = "IntervalType";	
	/**
	 * Since and Until hold the UTC-formatted strings written by setTimeInterval(Timestamp,
	 * Timestamp) and are read back only for interval type -1.
	 */
	public static final String TIME_SINCE = "Since";
	public static final String TIME_UNTIL = "Until";

	/**
	 * Each row gives join kind, table, alias and join condition; this one is an inner join of
	 * BizDoc as d on the document id.
	 */
	public static final String[][] TABLES_RIGHT = {{"INNER", "BizDoc", "d", "dj.DocId = d.DocId"}};

	// constructor
	public DeliveryJobQuery ()  {
		// Shows starts empty rather than absent, so the visibility helpers find a vector on a new
		// query, and an empty Shows means all default columns.
		this.data = IDataFactory.create(6);
		put (SHOWS, new Vector<IData>() );
	}
		
	/**
	 * The indexOf check keeps each key at most once, so repeating a call changes nothing; hiding a
	 * key that is absent also does nothing.
	 */
	void setVisible (String which, boolean show) {
		Vector shows = (Vector)get(SHOWS);
		int idx = shows.indexOf(which);
		if (idx < 0) {
			if (show)
				shows.addElement(which);
		} else {				
			if (!show)
				shows.removeElement(which);
		}
	}

	boolean getVisible (String which) {
		Vector shows = (Vector)get(SHOWS);
	
		return shows.contains(which);
	}

	/**
	 * Returns the result-column names a caller reads back, parallel to getColumns and in the same
	 * order, but the partner and sender names appear only as their aliases. In delete mode it
	 * returns DOC_ID, whereas getColumns returns JOB_ID.
	 */
	public String[] getVisibleColumns() {
		Vector v = new Vector();
		Vector shows = (Vector)get(SHOWS);
		if (isDel) {
			v.addElement(DOC_ID);
		}
		else {
			// An empty Shows gives all eighteen default keys and no Partner alias columns,
			// matching preSql, which then joins no Partner tables.
			if (shows == null || shows.size() == 0) {
				for (int i = 0; i < VISIBLE_COLS.length; i++) {
					v.addElement (VISIBLE_COLS[i]);
				}
			}
			else {
				v.addElement(JOB_ID);
				if (isServerIdVisible()) {
					v.addElement(SRV_ID);
				}
				if (isTimeCreatedVisible()) {
					v.addElement(TIME_CREATED);
				}
				if (isTimeUpdatedVisible()) {
					v.addElement(TIME_UPDATED);
				}
				if (isJobStatusVisible()) {
					v.addElement(JOB_STAT);
				}
				if (isTimeToWaitVisible()) {
					v.addElement(TTW);
				}
				if (isRetriesVisible()) {
					v.addElement(RETRIES);
				}
				if (isRetryLimitVisible()) {
					v.addElement(RETRY_LIMIT);
				}
				if (isRetryFactorVisible()) {
					v.addElement(RETRY_FACTOR);
				}
				if (isTransportationStatusVisible()) {
					v.addElement(T_STAT);
				}
				if (isStatusMessageVisible()) {
					v.addElement(T_STAT_MSG);
				}
				if (isTransportationTimeVisible()) {
					v.addElement(T_TIME);
				}
				if (isServiceNameVisible()) {
					v.addElement(SVC_NAME);
				}
				if (isInternalDocIdVisible()) {
					v.addElement(DOC_ID);
				}
				if (isJobTypeVisible()) {
					v.addElement(JOB_TYPE);
				}
				if (isQueueNameVisible()) {
					v.addElement(QUEUE_NAME);
				}
				// Each of partner and sender adds three entries, the id plus corporation and unit
				// aliases. Job type and queue name come before them here, unlike the VISIBLE_COLS
				// order, and this order must stay in step with getColumns.
				if (isPartnerIdVisible()) {
					v.addElement(PART_ID);
					v.addElement(PART_CORP);
					v.addElement(PART_UNIT);
				}
				if (isSenderIdVisible()) {
					v.addElement(SENDER_ID);
					v.addElement(SENDER_CORP);
					v.addElement(SENDER_UNIT);
				}
			}
		}

		// return 
		String[] cols = new String[v.size()];
		v.copyInto(cols);
		return cols;
	}

	
	/**
	 * Each row is {column key, direction}; getOneColumnSort reads only indexes 0 and 1 of a row.
	 */
	public void setSortColumns(String[][] columnOrder) {
		if (columnOrder == null || columnOrder.length == 0) {
			remove(SORTS);
		}
		put(SORTS, columnOrder);
	}
	
	public String[][] getSortColumns() {
		String[][] sort = (String[][])get(SORTS);
		return sort;
	}
	/**
	 * After clearing, getSort falls back to TIME_CREATED descending.
	 */
	public void clearSortColumns() {
		remove(SORTS);
	}

	// instance variables
	protected Vector from_tables = null;
	protected Vector join_clauses = null;
	/**
	 * True only while toDeletingSql or toPreDeleteSql runs toSql; during that call getColumns,
	 * getVisibleColumns and getPostSql switch to delete mode.
	 */
	boolean isDel = false;	

	/**
	 * Counts the jobs the matching delete would cover that are still NEW or PENDING. With isDel
	 * set, getColumns offers only JOB_ID for the inner query. The table is ARCHIVE_DeliveryJob
	 * when Config.isMWSArchiveQuery() is true.
	 */
	public String toPreDeleteSql() {
		StringBuffer sql = null;
		
		if(Config.isMWSArchiveQuery() != true) {
		 sql = new StringBuffer("SELECT count(*) FROM DeliveryJob WHERE ");
		} else {
		 sql = new StringBuffer("SELECT count(*) FROM ARCHIVE_DeliveryJob WHERE ");
		}
		// Set just around the toSql call so that listing output from this object is unchanged
		// afterwards.
		isDel = true;
		sql.append("JobID IN (");
		sql.append(toSql());
		isDel = false;
		sql.append(") AND JobStatus IN ('NEW','PENDING')");
		return sql.toString();
	}

	/**
	 * Same subquery as toPreDeleteSql but with no status condition, so matching jobs in any status
	 * are removed; the result reads DELETE FROM DeliveryJob WHERE JobID IN (followed by the toSql
	 * text and a closing parenthesis).
	 */
	public String toDeletingSql() {
		StringBuffer sql = null;
		if(Config.isMWSArchiveQuery() != true) {
		 sql = new StringBuffer("DELETE FROM DeliveryJob WHERE ");
		} else {
		 sql = new StringBuffer("DELETE FROM ARCHIVE_DeliveryJob WHERE ");
		}
		isDel = true;
		sql.append("JobID IN (");
		sql.append(toSql());
		isDel = false;
		sql.append(")");
		return sql.toString();
	}

	/**
	 * Rebuilds the FROM list and join conditions on each call, so visibility changes made between
	 * calls take effect. DeliveryJob and BizDoc switch to their ARCHIVE_ tables when
	 * Config.isMWSArchiveQuery() is true; the Partner tables have no archive variant here.
	 */
	public void preSql() {
		from_tables = new Vector();
		join_clauses = new Vector();

		if(Config.isMWSArchiveQuery() != true) {
		 from_tables.addElement("DeliveryJob dj");
		} else {
		 from_tables.addElement("ARCHIVE_DeliveryJob dj");
		}
		
		if(Config.isMWSArchiveQuery() != true) { 
		 from_tables.addElement("BizDoc d");
		} else {
		 from_tables.addElement("ARCHIVE_BizDoc d");
		}
		// BizDoc is joined every time, because PART_ID, SENDER_ID and the d.DocTypeID used by the
		// DLS clause all live on alias d.
		join_clauses.addElement(DOC_ID + " = " + "d.DocID");
		
		// The Partner joins follow visibility only, not whether a partner filter is set, and the
		// r. and s. columns in getColumns are guarded by the same checks.
		if( isPartnerIdVisible()) {
		   from_tables.addElement("Partner r");
		   join_clauses.addElement(PART_ID + " = r.PartnerID");
		} 
	
		if( isSenderIdVisible()) {
		   from_tables.addElement("Partner s");
		   join_clauses.addElement(SENDER_ID + " = s.PartnerID");
		}
		
	}

	/**
	 * Select-list counterpart of getVisibleColumns. The partner and sender name columns read the r
	 * and s aliases that preSql joins under the same visibility tests, so the two methods must
	 * agree.
	 */
	protected Vector getColumns() {  
		Vector v = new Vector();
		Vector shows = (Vector)get(SHOWS);
		if (isDel) {
			v.addElement(JOB_ID);
		}
		else if (shows == null || shows.size() == 0) {
			for (int i = 0; i < VISIBLE_COLS.length; i++) {
				v.addElement (VISIBLE_COLS[i]);
			}
		}
		else {
			v.addElement(JOB_ID);
			if (isServerIdVisible()) {
				v.addElement(SRV_ID);
			}
			if (isTimeCreatedVisible()) {
				v.addElement(TIME_CREATED);
			}
			if (isTimeUpdatedVisible()) {
				v.addElement(TIME_UPDATED);
			}
			if (isJobStatusVisible()) {
				v.addElement(JOB_STAT);
			}
			if (isTimeToWaitVisible()) {
				v.addElement(TTW);
			}
			if (isRetriesVisible()) {
				v.addElement(RETRIES);
			}
			if (isRetryLimitVisible()) {
				v.addElement(RETRY_LIMIT);
			}
			if (isRetryFactorVisible()) {
				v.addElement(RETRY_FACTOR);
			}
			if (isTransportationStatusVisible()) {
				v.addElement(T_STAT);
			}
			if (isStatusMessageVisible()) {
				v.addElement(T_STAT_MSG);
			}
			if (isTransportationTimeVisible()) {
				v.addElement(T_TIME);
			}
			if (isServiceNameVisible()) {
				v.addElement(SVC_NAME);
			}
			if (isInternalDocIdVisible()) {
				v.addElement(DOC_ID);
			}
			if (isJobTypeVisible()) {
				v.addElement(JOB_TYPE);
			}
			if (isQueueNameVisible()) {
				v.addElement(QUEUE_NAME);
			}
			if (isPartnerIdVisible()) {
				v.addElement(PART_ID);
				v.addElement("r.CorporationName AS " + PART_CORP);
				v.addElement("r.OrgUnitName AS " + PART_UNIT);
			}
			if (isSenderIdVisible()) {
				v.addElement(SENDER_ID);
				v.addElement("s.CorporationName AS " + SENDER_CORP);
				v.addElement("s.OrgUnitName AS " + SENDER_UNIT);
			}
		}
		return v;
	}

	/**
	 * Joins from_tables with comma, newline and tab; for example DeliveryJob dj and BizDoc d
	 * become a tab, DeliveryJob dj, a comma line break, a tab and BizDoc d. from_tables is null
	 * until preSql runs, so calling this first throws NullPointerException.
	 */
	protected String getTableClause() {
	
		StringBuilder sb = new StringBuilder("\t");
		for (int i = 0; i < from_tables.size(); i++) {
			sb.append(from_tables.elementAt(i));
			if (i < from_tables.size() - 1) {
				sb.append(",\n\t");
			}
		}
		return sb.toString();
	}

	protected Vector getJoinClauses() {
		return join_clauses;
	}
	
	/**
	 * Adds one generateClause result for each criterion present, in a fixed order; a value may be
	 * a String or the opValue/isOR IData and is passed unchanged. Time bounds are not added here;
	 * getNormalizedTimestamps builds them separately.
	 */
	protected Vector getWhereClauses() {
		Vector clauses = new Vector();

		if (get(DOC_ID) != null) {
			clauses.addElement(generateClause(DOC_ID, get(DOC_ID),false));
		}
		if (get(JOB_ID) != null) {
			clauses.addElement(generateClause(JOB_ID, get(JOB_ID),false));
		}
		if (get(PART_ID) != null) {
			clauses.addElement(generateClause(PART_ID, get(PART_ID),false));
		}
		if (get(SENDER_ID) != null) {
			clauses.addElement(generateClause(SENDER_ID, get(SENDER_ID),false));
		}
		if (get(QUEUE_NAME) != null) {
			clauses.addElement(generateClause(QUEUE_NAME, get(QUEUE_NAME),false));
		}
		if (get(SRV_ID) != null) {
			clauses.addElement(generateClause(SRV_ID, get(SRV_ID),false));
		}
		if (get(SVC_NAME) != null) {
			clauses.addElement(generateClause(SVC_NAME, get(SVC_NAME),false));
		}
		if (get(JOB_STAT) != null) {
			clauses.addElement(generateClause(JOB_STAT, get(JOB_STAT),false));
		}

		if (get(JOB_TYPE) != null) {
			clauses.addElement(generateClause(JOB_TYPE, get(JOB_TYPE),false));
		}

		return clauses;
	}
	
	/**
	 * Turns the two-element interval into inclusive TIME_CREATED bounds written as JDBC {ts '...'}
	 * escapes. A null array yields an empty vector and a null end yields no bound for that side.
	 */
	protected Vector<String> getNormalizedTimestamps (Timestamp[] time) {
		Vector<String> clauses = new Vector();
		String t1 = "";
		String t2 = "";
		if (time != null) {
			int type = getTimeIntervalType();
			// Timestamps for type -1 come from strings stored in UTC, so their toString text is
			// used as is and only reformatted when the tn.db.TNLocalDateFormat property is true.
			if (type != 1 && type != 2) {
				SimpleDateFormat sdf   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String	actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
				
				// if tn.db.TNLocalDateFormat=true, the UTC timestamps are reformatted in the local time zone
				SimpleDateFormat gmt_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				gmt_TZ.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date d1;

				if (time[0] != null) {
					t1 = time[0].toString();
					// With that property true the text is parsed as UTC and written in the JVM
					// default zone; with the JVM two hours ahead of UTC, 10:00:00.000 becomes
					// 12:00:00.000. If parsing fails the unconverted text is kept.
					if(actAsTN61.equalsIgnoreCase("true")) {
						try {
							d1 = gmt_TZ.parse(t1);
							t1 = sdf.format(d1);
						} catch (ParseException e) {}
					}

					clauses.addElement(TIME_CREATED + " >= {ts '" + t1 + "'}");
				}
				if (time[1] != null) {
					t2 = time[1].toString();
					if(actAsTN61.equalsIgnoreCase("true")) {
						try {
							d1 = gmt_TZ.parse(t2);
							t2 = sdf.format(d1);
						} catch (ParseException e) {}
					}

					clauses.addElement(TIME_CREATED + " <= {ts '" + t2 + "'}");
				}
			} else {
				// Types 1 and 2 format the Timestamp instants directly: in UTC by default, or in
				// the JVM default zone when tn.db.TNLocalDateFormat is true.
				SimpleDateFormat sdf   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String	actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
				if(!actAsTN61.equalsIgnoreCase("true")) {
					sdf.setTimeZone(TimeZone.getTimeZone ("UTC"));
				}

				if (time[0] != null) {
					t1 = sdf.format(time[0]);
				clauses.addElement(TIME_CREATED + " >= {ts '" + t1 + "'}"); 
			}
				if (time[1] != null) {
					t2 = sdf.format(time[1]);
					clauses.addElement(TIME_CREATED + " <= {ts '" + t2 + "'}");
				}
			}
		}
		return clauses;
	}
	
	/**
	 * With no sort spec the order is TIME_CREATED descending, newest first. Otherwise each
	 * accepted column follows one ORDER BY, joined by comma-newline-tab, and if every column is
	 * rejected the result is null rather than the default. Example:
	 * {{"dj.JobStatus","asc"},{"bogus","DESC"}} with an empty Shows gives ORDER BY, newline, tab,
	 * dj.JobStatus ASC.
	 */
	protected String getSort() {
		String[][] sorts = (String[][])get(SORTS);
		
		if (sorts == null || sorts.length == 0) {
			return "ORDER BY\n\t" + TIME_CREATED + " DESC";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		String col = null;
		for (int i = 0; i < sorts.length; i++) {
			col = getOneColumnSort(sorts[i][0], sorts[i][1]);
			if (col != null) {
				if (first) {
					sb.append("ORDER BY\n\t");
					sb.append(col);
					first = false;
				}
				else {
					sb.append(",\n\t");
					sb.append(col);
				}
			}
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Returns the ORDER BY fragment for one key, or null when the key is unknown or its column is
	 * hidden. Partner and sender sort by the corporation and then unit aliases, so they need their
	 * Partner join. Example: PART_ID with "desc" and the partner visible gives ReceiverCorp DESC,
	 * ReceiverUnit DESC.
	 */
	protected String getOneColumnSort(String col, String dir) {
		if (col == null)
			return null;
		dir = sortDirection(dir);
		// An empty Shows list selects every default column, but joins no Partner tables.
		Vector shows = (Vector)get(SHOWS);
		if ((shows == null || shows.size() == 0) && !col.equals(PART_ID) && !col.equals(SENDER_ID)
				&& Arrays.asList(VISIBLE_COLS).contains(col))
			return col + " " + dir;
		if (col.equals(JOB_ID)) {
			if (!isJobIdVisible())
				return null;
			return JOB_ID + " " + dir;
		}
		if (col.equals(JOB_TYPE)) {
			if (!isJobTypeVisible())
				return null;
			return JOB_TYPE + " " + dir;
		}	
		if (col.equals(SRV_ID)) {
			if (!isServerIdVisible())
				return null;
			return SRV_ID + " " + dir;
		}
		if (col.equals(TIME_CREATED)) {
			if (!isTimeCreatedVisible())
				return null;
			return TIME_CREATED + " " + dir;
		}
		if (col.equals(TIME_UPDATED)) {
			if (!isTimeUpdatedVisible())
				return null;
			return TIME_UPDATED + " " + dir;
		}
		if (col.equals(JOB_STAT)) {
			if (!isJobStatusVisible())
				return null;
			return JOB_STAT + " " + dir;
		}
		if (col.equals(TTW)) {
			if (!isTimeToWaitVisible())
				return null;
			return TTW + " " + dir;
		}
		if (col.equals(RETRIES)) {
			if (!isRetriesVisible())
				return null;
			return RETRIES + " " + dir;
		}
		if (col.equals(RETRY_LIMIT)) {
			if (!isRetryLimitVisible())
				return null;
			return RETRY_LIMIT + " " + dir;
		}
		if (col.equals(RETRY_FACTOR)) {
			if (!isRetryFactorVisible())
				return null;
			return RETRY_FACTOR + " " + dir;
		}
		if (col.equals(T_STAT)) {
			if (!isTransportationStatusVisible())
				return null;
			return T_STAT + " " + dir;
		}
		if (col.equals(T_STAT_MSG)) {
			if (!isStatusMessageVisible())
				return null;
			return T_STAT_MSG + " " + dir;
		}
		if (col.equals(T_TIME)) {
			if (!isTransportationTimeVisible())
				return null;
			return T_TIME + " " + dir;
		}
		if (col.equals(SVC_NAME)) {
			if (!isServiceNameVisible())
				return null;
			return SVC_NAME + " " + dir;
		}
		if (col.equals(DOC_ID)) {
			if (!isInternalDocIdVisible())
				return null;
			return DOC_ID + " " + dir;
		}
		if (col.equals(PART_ID)) {
			if (!isPartnerIdVisible())
				return null;
			return PART_CORP + " " + dir + ", " + PART_UNIT + " " + dir;
		}
		if (col.equals(SENDER_ID)) {
			if (!isSenderIdVisible())
				return null;
			return SENDER_CORP + " " + dir + ", " + SENDER_UNIT + " " + dir;
		}
		if (col.equals(QUEUE_NAME)) {
			if (!isQueueNameVisible())
				return null;
			return QUEUE_NAME + " " + dir;
		}
		
		return null;
	}

	// maps a requested sort direction to ASC or DESC; anything else leaves the database default
	private static String sortDirection(String dir) {
		if (dir == null)
			return "";
		// Whitespace is trimmed and case ignored, so " desc " gives DESC; any other text becomes
		// empty, so the requested text itself never reaches the SQL.
		String d = dir.trim();
		if (d.equalsIgnoreCase("ASC"))
			return "ASC";
		if (d.equalsIgnoreCase("DESC"))
			return "DESC";
		return "";
	}

	/**
	 * Delete mode gets no ORDER BY, since its query only feeds the JobID IN list.
	 */
	protected String getPostSql() {
		return isDel ? null : getSort();
	}
	
	/**
	 * All map access in the class goes through these four helpers over ValuesEmulator and the
	 * wrapped IData.
	 */
	final Object get ( String key ) {
	    return ValuesEmulator.get ( data, key );
	}
	
	/**
	 * For keys that hold strings only; an IData stored by an array setter would fail this cast
	 * with ClassCastException.
	 */
	final String getString ( String key ) {
	    return (String) get ( key );
	}
	
	/**
	 * Only String values are normalized; arrays and IData values such as the opValue form are
	 * stored as given. Under NFKC a fullwidth digit one becomes the ASCII digit 1.
	 */
	final void put ( String key, Object val ) {
	    if ( val instanceof String ) {
	        // Normalize strings to Unicode NFKC during insertion
	        val = Normalizer.normalize ( (String) val, Normalizer.NFKC, 0 );
	    }
	    ValuesEmulator.put ( data, key, val );
	}
	
	final Object remove ( String key ) {
	    return ValuesEmulator.remove ( data, key );
	}
	
	/**
	 * Gets an IDataCursor for this object
	 * 
	 * @return an IDataCursor for this object
	 */
	public IDataCursor getCursor() {
	    return data.getCursor();
	}

	/**
	 * Gets an IDataSharedCursor for this object
	 * 
	 * @return an IDataSharedCursor for this object
	 */
	public IDataSharedCursor getSharedCursor() {
	    return DataSharedCursorEmulator.create ( getCursor() );
	}

	/**
	 * Gets an IDataIndexCursor for this object
	 * 
	 * @return an IDataIndexCursor for this object
	 */
	public IDataIndexCursor getIndexCursor() {
	    // Only getCursor and getSharedCursor return cursors; index, tree and hash cursor requests
	    // all throw.
	    throw new UnsupportedOperationException(
	      "com.wm.app.tn.db.DeliveryJobQuery.getIndexCursor" );
	}

	/**
	 * Gets an IDataTreeCursor for this object
	 * 
	 * @return an IDataTreeCursor for this object
	 */
	public IDataTreeCursor getTreeCursor() {
	    throw new UnsupportedOperationException(
	      "com.wm.app.tn.db.DeliveryJobQuery.getTreeCursor" );
	}

	/**
	 * Gets an IDataHashCursor for this object
	 * 
	 * @return an IDataHashCursor for this object
	 */
	public IDataHashCursor getHashCursor() {
	    throw new UnsupportedOperationException(
	      "com.wm.app.tn.db.DeliveryJobQuery.getHashCursor" );
	}

	/**
	 * Backing data for the query criteria. Access should go through the
	 * put and get methods so that strings are Unicode NFKC normalized
	 * upon insertion.
	 */
	IData data;

	/**
	 * Factory that returns a new, empty query typed as IData.
	 */
	public static IData create () {
	    return new DeliveryJobQuery();
	}

	// doubles single quotes so the value can be embedded in a SQL string literal
	private static String escapeQuotes ( String value ) {
	    return value == null ? null : value.replace( "'", "''" );
	}

	/**
	 * Builds a row-visibility condition from the DLS rule tables for the caller's roles, using
	 * only rules whose permission is DJ_VIEW. The first group passes a row if any of these hold: a
	 * rule with AllowAny = 1, or with PartnerCriteria = 0 listing the sender; PartnerCriteria = 0
	 * listing the receiver; PartnerCriteria = 1 listing neither; the sender is in a profile group
	 * named by a rule; or the sender or receiver is linked to the current user under an AllowSelf
	 * rule.
	 */
	protected String getDLSWhereClause () {
	
	  StringBuffer sql = new StringBuffer();
	  
	  StringBuffer rolesSql = new StringBuffer();
	  StringBuffer partnerCriteriaSql = new StringBuffer();
	  StringBuffer docTypeCriteriaSql = new StringBuffer();
	
	  // Role names are quoted with escapeQuotes once and reused in every subquery; roles a and b
	  // give ('a', 'b'), and no roles give ().
	  String[] roles = RoleBasedAccess.getRoles();
	  int size = roles.length;
	  
	  rolesSql.append( "(" );	  
	  for ( int i = 0; i < size; i++ ) { 
	      rolesSql.append( "'" + escapeQuotes( roles[i] ) + "'" );
	      if ( ( i + 1 ) < size ) {
	          rolesSql.append ( ", " );
	      }
	  }
	  rolesSql.append( ")" );
		
	  // A complete fragment that matches rules whose type criteria list the row's d.DocTypeID.
	  docTypeCriteriaSql.append( "\n" );
	  docTypeCriteriaSql.append( "\t\t\t\t\t( SELECT 1 FROM DLSBizDocTypeDefCriteria\n" );
	  docTypeCriteriaSql.append( "\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID \n" );
	  docTypeCriteriaSql.append( "\t\t\t\t\tAND DLSBizDocTypeDefCriteria.TypeID = d.DocTypeID ) \n" );
	 
	  // Left ending in PartnerID = ; each use appends SENDER_ID or PART_ID and then a closing
	  // parenthesis.
	  partnerCriteriaSql.append( "\n" );
	  partnerCriteriaSql.append( "\t\t\t\t\t( SELECT 1 FROM DLSPartnerCriteria\n" );
	  partnerCriteriaSql.append( "\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n" );
	  partnerCriteriaSql.append( "\t\t\t\t\tAND DLSPartnerCriteria.PartnerID = " );
	
	  sql.append( "\t\tEXISTS ( \n" );
	  sql.append( "\t\t\tSELECT 1 \n" );
	  sql.append( "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" );
	  sql.append( "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" );
	  sql.append( "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" );
	  sql.append( "\t\t\tAND DLSPermission.Permission = 'DJ_VIEW'\n" );
	  sql.append( "\t\t\tAND DLSRuleRole.RoleName in " );
	  sql.append( rolesSql );
	  
	  sql.append( "\n" );
	  sql.append( "\t\t\tAND (DLSRule.AllowAny = 1 \n" );
	  sql.append( "\t\t\t\tOR  (DLSRule.PartnerCriteria = 0 and EXISTS " );
	  sql.append( partnerCriteriaSql );
	  sql.append( SENDER_ID + " ) \n" );
	  sql.append( "\t\t\t\t)\n" );
	  
	  sql.append( "\t\t\t)\n" );
	  sql.append( "\t\t)\n" );
	  
	  sql.append( "\t\tOR EXISTS ( \n" );
	  sql.append( "\t\t\tSELECT 1 \n" );
	  sql.append( "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" );
	  sql.append( "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" );
	  sql.append( "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" );
	  sql.append( "\t\t\tAND DLSPermission.Permission = 'DJ_VIEW'\n" );
	  sql.append( "\t\t\tAND DLSRuleRole.RoleName in " );
	  sql.append( rolesSql );
	      
	  sql.append( "\n" );
	  sql.append( "\t\t\tAND (  (DLSRule.PartnerCriteria = 0 and EXISTS " );
	  sql.append( partnerCriteriaSql );
	  sql.append( PART_ID + ") \n" );
	  sql.append( "\t\t\t\t)\n" );
	  
	  sql.append( "\t\t\t)\n" );
	  sql.append( "\t\t)\n" );
	  
	  sql.append( "\t\tOR EXISTS ( \n" );
	  sql.append( "\t\t\tSELECT 1 \n" );
	  sql.append( "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" );
	  sql.append( "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" );
	  sql.append( "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" );
	  sql.append( "\t\t\tAND DLSRule.PartnerCriteria = 1 \n" );
	  sql.append( "\t\t\tAND DLSPermission.Permission = 'DJ_VIEW'\n" );
	  sql.append( "\t\t\tAND DLSRuleRole.RoleName in " );
	  sql.append( rolesSql );
	      
	  sql.append( "\n" );	 	  
	  sql.append( "\t\t\tAND ( NOT EXISTS " );
	  sql.append( partnerCriteriaSql );
	  sql.append( SENDER_ID + ") \n" );
	  sql.append( "\t\t\t\tAND  ( NOT EXISTS " );
	  sql.append( partnerCriteriaSql );
	  sql.append( PART_ID + " ) \n" );
	  sql.append( "\t\t\t\t)\n" );
	  
	  sql.append( "\t\t\t)\n" );
	  sql.append( "\t\t)\n" );
	
	  // Profile-group rules are matched on the sender only.
	  sql.append( "\t\tOR " );
	  sql.append( SENDER_ID + " in (\n " );
	  sql.append( "\t\t\tSELECT PartnerProfileGroup.PartnerID \n" );
	  sql.append( "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSProfileGroupCriteria, PartnerProfileGroup \n" );
	  sql.append( "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" );
	  sql.append( "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" );
	  sql.append( "\t\t\tAND DLSRule.DLSRuleID = DLSProfileGroupCriteria.DLSRuleID \n" );
	  sql.append( "\t\t\tAND PartnerProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID \n" );
	  sql.append( "\t\t\tAND DLSPermission.Permission = 'DJ_VIEW' AND DLSRuleRole.RoleName IN " );
	  sql.append( rolesSql );
	  
	  sql.append( "\n\t\t)" );
	
	  /**
	   * If the current user belongs to the sending or receiving partner, allow 
	   * the search when there are rules with the AllowSelf attribute set for 
	   * the user's roles.
	   */
	  sql.append( "OR " + SENDER_ID + " in ( \n" );
	  sql.append( "\t\t\tSELECT PartnerUser.PartnerID \n" );
	  sql.append( "\t\t\tFROM PartnerUser \n" );
	  // The current user's name passes through escapeQuotes before being embedded, so a name
	  // written as x'y appears as x''y.
	  sql.append( "\t\t\tWHERE PartnerUser.UserName = '" + escapeQuotes( InvokeState.getCurrentUser().getName() ) + "' " );
	  sql.append( "\t\t\tAND EXISTS ( \n\t\t\t\tSELECT 1 \n" );
	  sql.append( "\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" ); 
	  sql.append( "\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n" ); 
	  sql.append( "\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" );
	  sql.append( "\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" );
	  sql.append( "\t\t\t\tAND DLSPermission.Permission = 'DJ_VIEW' " );
	  sql.append( "AND DLSRuleRole.RoleName IN " );
	  sql.append( rolesSql );
	  sql.append( "\n\t\t\t) \n\t\t" );
	  
	  sql.append( ")OR " + PART_ID + " in ( \n" );
	  sql.append( "\t\t\tSELECT PartnerUser.PartnerID \n" );
	  sql.append( "\t\t\tFROM PartnerUser \n" );
	  sql.append( "\t\t\tWHERE PartnerUser.UserName = '" + escapeQuotes( InvokeState.getCurrentUser().getName() ) + "' " );
	  sql.append( "\t\t\tAND EXISTS ( \n\t\t\t\tSELECT 1 \n" );
	  sql.append( "\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" );
	  sql.append( "\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n" );
	  sql.append( "\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" );
	  sql.append( "\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" );
	  sql.append( "\t\t\t\tAND DLSPermission.Permission = 'DJ_VIEW' " );
	  sql.append( "AND DLSRuleRole.RoleName IN " );
	  sql.append( rolesSql );
	  sql.append( " \n\t\t\t) \n" );
	  sql.append( "\t\t)\n " );
	  // Closes the partner group and opens the document-type group, so a row must pass both.
	  sql.append( "\t)AND(\n" );
	
	  sql.append( "\t\tEXISTS ( \n" );
	  sql.append( "\t\t\tSELECT 1 \n" );
	  sql.append( "\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" );
	  sql.append( "\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" );
	  sql.append( "\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" );
	  sql.append( "\t\t\tAND DLSPermission.Permission = 'DJ_VIEW'\n" );
	  sql.append( "\t\t\tAND DLSRuleRole.RoleName in " );
	  sql.append( rolesSql );
	  
	  sql.append( "\n" );
	  // AllowAllTransactions = 1 passes any type; DocTypeCriteria = 0 requires the type to be
	  // listed for the rule, and DocTypeCriteria = 1 requires it not to be listed.
	  sql.append( "\t\t\tAND (DLSRule.AllowAllTransactions = 1 \n" );
	  sql.append( "\t\t\t\tOR  (DLSRule.DocTypeCriteria = 0 and EXISTS " );
	  sql.append( docTypeCriteriaSql );
	  sql.append( "\t\t\t\t)\n" );
	  sql.append( "\t\t\t\tOR  (DLSRule.DocTypeCriteria = 1 and NOT EXISTS " );
	  sql.append( docTypeCriteriaSql );
	  sql.append( "\t\t\t\t)\n" );
	  sql.append( "\t\t\t)\n" );
	  sql.append( "\t\t)\n" );
	
	  return sql.toString();
	}

	/**
	 * Command-line check: each flag takes the next argument as its value, so -job 42 -jstat NEW
	 * sets the job id and status, and then the listing SQL and the delete SQL are printed to
	 * standard error. Unknown flags are skipped, and a flag given last with no value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) {
	
		DeliveryJobQuery q = new DeliveryJobQuery();

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-job")) {
				q.setJobId(args[++i]);
			}
			else if (args[i].equals("-doc")) {
				q.setInternalDocId(args[++i]);
			}
			else if (args[i].equals("-server")) {
				q.setServerId(args[++i]);
			}
			else if (args[i].equals("-service")) {
				q.setServiceName(args[++i]);
			}
			else if (args[i].equals("-jstat")) {
				q.setJobStatus(args[++i]);
			}
			else if (args[i].equals("-time")) {
				q.setTimeInterval(Integer.parseInt(args[++i]));
			}
			else if (args[i].equals("-part")) {
				q.setPartnerId(args[++i]);
			}
			else if (args[i].equals("-type")) {
				q.setJobType(args[++i]);
			}
		}

		System.err.println(q.toSql());
		System.err.println("\n****\n");
		System.err.println(q.toDeletingSql());
	}

}
