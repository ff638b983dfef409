package com.wm.app.tn.db;

import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.RoutingConstants;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * DeliveryStore keeps the registered delivery services and the active guaranteed
 * jobs of this server in memory, over the DeliveryService and DeliveryJob tables.
 * A job is active while it is NEW or PENDING on this server; QUEUED, HELD,
 * DELIVERING and finished jobs live in the database only.
 */
public class DeliveryStore {

	/** The id of the server whose jobs are cached */
	private static String serverId;

	private static boolean initialized = false;

	/** Active jobs by job id */
	private static final Hashtable jobs = new Hashtable();

	/** Delivery services by name */
	private static volatile Hashtable services = new Hashtable();

	/** Jobs whose last save failed, by job id: IData with the job under "job" */
	private static final Hashtable dbUpdateFailed = new Hashtable();

	private static volatile boolean updaterThreadStarted = false;

	/** The transport service of each built-in delivery service, in the order of RoutingConstants.getBuiltinServices() */
	private static final String[] BUILTIN_SVCS = {
		"primaryHttp", "secondaryHttp", "primaryHttps", "secondaryHttps",
		"primaryFtp", "secondaryFtp", "primaryFtps", "secondaryFtps",
		"primaryEmail", "secondaryEmail", "batchFtp"};

	/**
	 * Loads the delivery services, registers the built-in ones that are missing and
	 * starts loading the active jobs of the server. A second call does nothing unless
	 * force is set.
	 */
	public static synchronized void init(String id, boolean force) throws DatastoreException {
		// initialized is set only after everything loads, so a failed init leaves it false and the
		// next call tries again.
		if (initialized && !force)
			return;
		SystemLog2.log(6, 5, 1022);
		serverId = id;
		refreshServiceCache();
		String[] builtins = RoutingConstants.getBuiltinServices();
		// BUILTIN_SVCS is read by position here, so it must match the order and length of
		// getBuiltinServices(). Otherwise a service gets the wrong transport or the index runs
		// past the end.
		for (int i = 0; i < builtins.length; i++) {
			if (getService(builtins[i]) == null)
				insertService(new DeliveryService(builtins[i], "wm.tn.transport", BUILTIN_SVCS[i],
					RoutingConstants.BATCH_FTP.equals(builtins[i])));
		}
		try {
			// Cleared first so a forced reload drops jobs that are no longer active.
			jobs.clear();
			DeliveryOperations.getActiveJobs(jobs, serverId);
		} catch (SQLException e) {
			throw new DatastoreException(SystemLog2.clientFormat(5, 1090, e.getLocalizedMessage()), e);
		} catch (IOException e) {
			throw new DatastoreException(SystemLog2.clientFormat(5, 1090, e.getLocalizedMessage()), e);
		}
		initialized = true;
	}

	// Jobs --------------------------------------------------------------------

	public static boolean activeJobs() {
		return !jobs.isEmpty();
	}

	public static int numActiveJobs() {
		return jobs.size();
	}

	public static Hashtable getActiveJobs() {
		// This is the live cache, not a copy; changes made through it change the active jobs.
		return jobs;
	}

	/**
	 * The active jobs, oldest first. With readyOnly, only the PENDING jobs that are
	 * ready to run.
	 */
	public static Object[] getOrderedActiveJobs(boolean readyOnly) {
		Vector v = new Vector();
		for (Enumeration e = jobs.elements(); e.hasMoreElements(); ) {
			GuaranteedJob job = (GuaranteedJob) e.nextElement();
			if (!readyOnly || (job.isPending() && job.readyToRun()))
				v.addElement(job);
		}
		Object[] a = v.toArray();
		// Jobs created in the same millisecond are ordered by job id, so the order is total.
		Arrays.sort(a, new Comparator() {
			public int compare(Object o1, Object o2) {
				GuaranteedJob j1 = (GuaranteedJob) o1, j2 = (GuaranteedJob) o2;
				int c = Long.compare(j1.getTimeCreated(), j2.getTimeCreated());
				return c != 0 ? c : j1.getJobId().compareTo(j2.getJobId());
			}
		});
		return a;
	}

	/** The job from the active jobs, else from the database; null if there is none. */
	public static GuaranteedJob getJob(String jobId, boolean content) {
		if (jobId == null)
			return null;
		GuaranteedJob job = (GuaranteedJob) jobs.get(jobId);
		// A job that is not active is read from the database; content only matters for that
		// lookup.
		return job != null ? job : getAnyJob(jobId, content);
	}

	/** The job as stored in the database (live or archived), of any server; null if there is none. */
	public static GuaranteedJob getAnyJob(String jobId, boolean content) {
		try {
			return DeliveryOperations.getAnyJob(jobId, content);
		} catch (Exception e) {
			SystemLog2.logInfo(5, 1044, new String[] {e.getClass().getName(), jobId, e.getLocalizedMessage()});
			return null;
		}
	}

	/** The ids of all the jobs of this server. */
	public static String[] listJobs() {
		Vector ids = new Vector();
		try {
			DeliveryOperations.getJobIds(ids, serverId);
		} catch (Exception e) {
			SystemLog2.logInfo(5, 1082);
			// null, not an empty array, tells a database failure apart from a server with no jobs.
			return null;
		}
		String[] a = new String[ids.size()];
		ids.copyInto(a);
		return a;
	}

	/** The other servers that have PENDING unqueued jobs for documents to this partner. */
	public static List getAllPendingServerIds(String partnerId) throws DatastoreException {
		List ids = new ArrayList();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "deliver.job.get.pending.serverid");
			SQLWrappers.setCharString(stmt, 1, partnerId);
			SQLWrappers.setChoppedString(stmt, 2, serverId, "DeliveryJob.ServerID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				String id = rs.getString(1);
				// The query can repeat a server id; each is kept once, in first-seen order.
				if (!ids.contains(id))
					ids.add(id);
			}
		} catch (SQLException e) {
			// handleSQLException may hand back a different connection; that one is released in
			// finally.
			conn = Datastore.handleSQLException(conn, e);
			throw new DatastoreException(e.getLocalizedMessage(), e);
		} finally {
			SQLWrappers.close(rs);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return ids;
	}

	public static boolean insertJob(GuaranteedJob job) throws DatastoreException {
		try {
			// A job that names its own server is saved under that server, not this one.
			boolean ok = DeliveryOperations.changeJob(serverOf(job), job, DeliveryOperations.OP_INSERT);
			if (ok)
				cache(job);
			return ok;
		} catch (SQLException e) {
			throw new DatastoreException(SystemLog2.clientFormat(5, 5034, job.getJobId(), e.getLocalizedMessage()), e);
		} catch (IOException e) {
			throw new DatastoreException(SystemLog2.clientFormat(5, 5034, job.getJobId(), e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Saves the job. A job that cannot be saved goes on the retry list, which the job
	 * manager's updater thread works off.
	 */
	public static boolean updateJob(GuaranteedJob job) throws DatastoreException {
		String id = job.getJobId();
		try {
			boolean ok = DeliveryOperations.changeJob(serverOf(job), job, DeliveryOperations.OP_UPDATE);
			// Any save that reaches the database ends retrying, even when it reports no change. A
			// job that was not saved is dropped from the cache.
			dbUpdateFailed.remove(id);
			if (ok)
				cache(job);
			else
				jobs.remove(id);
			return ok;
		} catch (Exception e) {
			IData failed = IDataFactory.create(new Object[][] {{"job", job}});
			// One entry per job id; a later failure replaces the earlier one.
			dbUpdateFailed.put(id, failed);
			SystemLog2.logWarning(5, 5034, id, e.getLocalizedMessage());
			// Until setUpdaterThreadStarted(true) is called, every failed save asks the job
			// manager to start the updater. getJobMgr is always paired with release.
			if (!updaterThreadStarted) {
				JobMgr mgr = JobMgr.getJobMgr();
				if (mgr != null) {
					mgr.startDbUpdaterThread();
					mgr.release();
				}
			}
			// The job stays on the retry list although the caller still gets the exception.
			throw new DatastoreException(SystemLog2.clientFormat(5, 5034, id, e.getLocalizedMessage()), e);
		}
	}

	public static void deleteJob(String jobId) throws DatastoreException {
		try {
			// Deletes under this server's id. The caches are cleared only after the database
			// delete succeeds.
			DeliveryOperations.changeJob(serverId, jobId, DeliveryOperations.OP_DELETE);
			jobs.remove(jobId);
			dbUpdateFailed.remove(jobId);
		} catch (SQLException e) {
			throw new DatastoreException(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new DatastoreException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Adds the active jobs of this server found in the database that are not cached
	 * yet; the cached ones, which may be running, are kept.
	 */
	public static void refreshJobCache() throws DatastoreException {
		// getActiveJobs writes through put, so each row goes straight into jobs without replacing
		// a cached job; merge itself stays empty.
		Hashtable merge = new Hashtable() {
			public synchronized Object put(Object key, Object value) {
				return jobs.putIfAbsent(key, value);
			}
		};
		try {
			DeliveryOperations.getActiveJobs(merge, serverId);
		} catch (SQLException e) {
			throw new DatastoreException(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new DatastoreException(e.getLocalizedMessage(), e);
		}
	}

	public static Hashtable getDbUpdateFailedJobs() {
		return dbUpdateFailed;
	}

	/** Milliseconds between retries of failed job saves ("tn.task.dbUpdateRetrySweepTime", default 60000). */
	public static long getDbUpdateRetrySweepTime() {
		// A missing or non-numeric property gives the 60000 default.
		return Long.getLong("tn.task.dbUpdateRetrySweepTime", 60000L).longValue();
	}

	public static void setUpdaterThreadStarted(boolean started) {
		updaterThreadStarted = started;
	}

	private static String serverOf(GuaranteedJob job) {
		return job.getServerId() != null ? job.getServerId() : serverId;
	}

	/** Keeps the job cached while it is NEW or PENDING on this server. */
	private static void cache(GuaranteedJob job) {
		// A job that moves to QUEUED, HELD, DELIVERING, finishes, or belongs to another server
		// leaves the cache here.
		if ((job.isNew() || job.isPending()) && serverOf(job).equals(serverId))
			jobs.put(job.getJobId(), job);
		else
			jobs.remove(job.getJobId());
	}

	// Services ----------------------------------------------------------------

	public static DeliveryService getService(String name) {
		return name == null ? null : (DeliveryService) services.get(name);
	}

	/** The names of the services of a type: DeliveryService.TYPE_SCHEDULED, TYPE_IMMEDIATE or TYPE_ALL. */
	public static String[] listServices(int type) {
		Vector v = new Vector();
		for (Enumeration e = services.elements(); e.hasMoreElements(); ) {
			DeliveryService s = (DeliveryService) e.nextElement();
			// Any type other than TYPE_ALL and TYPE_SCHEDULED selects the services that are not
			// scheduled.
			if (type == DeliveryService.TYPE_ALL
				|| (type == DeliveryService.TYPE_SCHEDULED) == s.isScheduledDelivery())
				v.addElement(s.getName());
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	public static boolean insertService(DeliveryService svc) throws DatastoreException {
		boolean ok = changeService(svc, DeliveryOperations.OP_INSERT);
		if (ok)
			services.put(svc.getName(), svc);
		return ok;
	}

	public static boolean updateService(DeliveryService svc) throws DatastoreException {
		boolean ok = changeService(svc, DeliveryOperations.OP_UPDATE);
		if (ok)
			services.put(svc.getName(), svc);
		return ok;
	}

	public static boolean deleteService(String name) throws DatastoreException {
		boolean ok = changeService(name, DeliveryOperations.OP_DELETE);
		// The service leaves the cache even when the database delete reports failure.
		services.remove(name);
		return ok;
	}

	public static void refreshServiceCache() throws DatastoreException {
		Hashtable fresh = new Hashtable();
		try {
			DeliveryOperations.getServices(fresh);
		} catch (SQLException e) {
			throw new DatastoreException(SystemLog2.clientFormat(5, 1081), e);
		}
		SystemLog2.log(8, 5, 1010, new String[] {SystemLog2.serverFormat(5, 1091),
			Integer.toString(services.size()), Integer.toString(fresh.size())});
		// The whole table is swapped at once, so readers never see a partial load; on failure the
		// old cache stays.
		services = fresh;
	}

	private static boolean changeService(Object o, int op) throws DatastoreException {
		try {
			return DeliveryOperations.changeService(o, op);
		} catch (SQLException e) {
			throw new DatastoreException(e.getLocalizedMessage(), e);
		}
	}
}
