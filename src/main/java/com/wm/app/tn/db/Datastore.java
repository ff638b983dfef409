package com.wm.app.tn.db;

import com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.jdbc.JDBCConnectionPool;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.onboarding.TemplateUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.coder.IDataXMLCoder;

import intersolv.jdbc.SlExtensionInterface;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;

/**
 * This class abstracts access to the Trading Networks Storage.  <br>
 * All access to the TN storage must be through this class. <br>
 */
public class Datastore {

	// ---------------------------------------------------------------
	// Instance Members
	// ---------------------------------------------------------------
	/** Max # of connections... */
	static final int CS_CONN_MAX = 10;

	/** product name */
	static final String MERANT_OEM = "webMethods";

	/** TN's JDBC Options - debug */
	public static final String PROP_DBG = "tn.store.debug";
	/** TN's JDBC Options - trace */
	public static final String PROP_TRC = "tn.store.trace";
	/** TN's JDBC Options - pool statements */
	public static final String PROP_POOLSTMT = "tn.store.pool.stmt";
	/** TN's JDBC Options - log SQL statistics */
	public static final String PROP_LOGSQL = "tn.store.logsql";
	/** Setting: the SQL dialect (DBTYPE_*) of a database the driver's product name does not tell. */
	public static final String PROP_DBTYPE = "tn.store.dbtype";
	/** Database readonly mode is set:tn.db.readonly*/
	private static final String PROP_DBREADONLY = "tn.db.readonly";

	/** Datastore type: Oracle */
	public static final int DBTYPE_ORA = 1;

	/** Datastore type: Microsoft SQL Server */
	public static final int DBTYPE_SQLS = 2;

	/** Datastore type: Sybase */
	public static final int DBTYPE_SYBASE = 3;

	/** Datastore type: DB2 */
	public static final int DBTYPE_DB2 = 4;

	/** Datastore type: default is Oracle for now */
	public static int DBTYPE = DBTYPE_ORA;

	public static String resolvedDB = null; // FOR
												// DEBUGGING

	/** our connection pool */
	static IJDBCConnPool jdbcpool = null;

	/** our locale to be used in messages */
	static Locale locale = null;

	/** whether this is an embedded database */
	static boolean emb = false;

	/**
	 * whether we're going to cache prepared statements
	 */
	static boolean POOL_STMT = false;
	/** enable debugging */
	static boolean DEBUG = false;
	/** log SQL commands */
	static boolean LOG_SQL = false;

	/**
	 * data directory of the WmTN package
	 */
	static String CS_SYS_HOME = null;

	/** datastore major version */
	static int V_MAJOR = -1;
	/** datastore minor version */
	static int V_MINOR = -1;

	/** set so that getConnection can be called by other classes if necessary */
	static boolean initialized = false;

	static final String TNDB_FN_ALIAS = "TN";

	static String tnPoolAlias = null;
	static boolean offline = false;
	static boolean archivingEnabled = false;

	// ---------------------------------------------------------------
	// Instance Methods
	// ---------------------------------------------------------------
	/**
	 * initializer; required
	 * 
	 * @param srv_dir
	 *            TN server directory
	 * @param loc
	 *            locale to be used in messages
	 * @exception DatastoreException
	 *                initialization exception
	 */
	public static void init(File srv_dir, Locale loc) throws DatastoreException {
		// get a datastore directory from server
		File config_dir = new File(new File(new File(srv_dir, "packages"),
				"WmTN"), "config");
		File data_dir = new File(new File(new File(srv_dir, "packages"),
				"WmTN"), "data");
		CS_SYS_HOME = data_dir.getAbsolutePath();
		
		DEBUG = (Boolean.getBoolean(PROP_DBG));

		locale = ((loc != null) ? loc : Locale.getDefault());
		// Online, checkDBConfig must run first because it sets jdbcpool; getConnection throws
		// IllegalStateException while jdbcpool is null. Offline, the driver class is loaded
		// instead.
		if (!isOffLine()) {
			checkDBConfig();
		} else {
			doOffLineInit();
		} 
		String url = null;
		IJDBCConnPoolAdmin admin = null;
		IJDBCFunctionConfig fc = null;
		IJDBCConnPoolConfig pc = null;
		int maxConns = 0;
		if (!isOffLine()) {
			try {
				// find the name of the connection pool used TN
				// The call getFunctionConfig("TN") returns an object
				// that acts as configuration information for this function.
				//
				admin = JDBCConnectionManager.getConnPoolAdmin();

				fc = admin.getFunctionConfig(TNDB_FN_ALIAS);
				tnPoolAlias = fc.getConnPoolAlias();

				// use the jdbc pool config alias (from fc) to get the pool.
				// The pool exists only if the TN DB datasource has
				// been associated with TN functional alias
				//
				pc = admin.getConnPoolConfig(fc.getConnPoolAlias());
			} catch (Exception e) {
				throw new DatastoreException(SystemLog2.clientFormat(
						0,
						2165, e
								.getLocalizedMessage()), e);
			}

			if (pc == null) {
				throw new DatastoreException(SystemLog2.clientFormat(
						0,
						2168));
			}
			url = pc.getURL();
			maxConns = pc.getMaxConn();
		} else {
			url = DBConfigUtil.getUrl();
		}

		if (null == url) {
			throw new DatastoreException(SystemLog2.clientFormat(
					0,
					2168));
		}

		// The pool must allow at least two connections; a maximum of 0 or 1 is rejected with the
		// configured value in the message.
		if (!isOffLine() && maxConns < 2) {
			throw new DatastoreException(SystemLog2.clientFormat(
					0,
					2175, "" + maxConns));
		}

		// statement pooling defaults to on, but never offline
		POOL_STMT = (Boolean.valueOf(System.getProperty(PROP_POOLSTMT, "true")))
				.booleanValue();
		// Offline connections are opened and closed per call, so cached prepared statements would
		// outlive their connection; pooling is forced off here whatever the property says.
		if(isOffLine()){
			POOL_STMT = false;
		}

		LOG_SQL = (Boolean.getBoolean(PROP_LOGSQL));

		// Now look for the dblimits.cnf file and use it if found - failures
		// here are logged but not thrown out
		try {
			SQLLimits.init(new File(config_dir, "dblimits.cnf"));
			SQLStatements.init(POOL_STMT);
		} catch (Exception e) {
			SystemLog2.logCritical(0,
					2039, e.toString());
			SystemLog2.log(1, e); // show full stack trace...
		}

		// Must be set before getDBMetaData and setArchivingEnabled, which both call getConnection.
		initialized = true;
		// The dialect of a database that getDBMetaData does not know comes from the settings.
		DBTYPE = Integer.getInteger(PROP_DBTYPE, DBTYPE).intValue();

		getDBMetaData();
		setArchivingEnabled();

	} // end: init

	/**
	 * Shut down the database connection pool
	 */
	public static void shutdown() {
		if (!isOffLine()) {
			try {
				// Reinitializes the pool behind the TN alias rather than closing it; any
				// SQLException is ignored so shutdown always clears jdbcpool.
				JDBCConnectionManager.reinitPool(TNDB_FN_ALIAS);
			} catch (SQLException e) {
			}
		}
		jdbcpool = null;
	}

	/**
	 * are we embedded?
	 * 
	 * @return true or false
	 */
	public static boolean isEmbedded() {
		return emb;
	}

	/**
	 * get current major/minor version pair.
	 * 
	 * @return an array with pair of values
	 */
	public static int[] getVersion() {
		return new int[] { V_MAJOR, V_MINOR };
	}

	/**
	 * If it fails, the version # is not updated; db must be current. Must do
	 * both in the version table.
	 * 
	 * @param major
	 *            a major version #
	 * @param minor
	 *            a minor version #
	 * @return true if success, else false
	 * @exception SQLException
	 *                a SQL Exception
	 */
	public static boolean setVersion(int major, int minor) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			// to use getConnection, must already be inited
			conn = getConnection();
			// drop then insert... first delete...
			stmt = SQLStatements.prepareStatement(conn, "version.delete");
			stmt.executeUpdate();
			SQLStatements.releaseStatement(stmt);

			stmt = SQLStatements.prepareStatement(conn, "version.insert");
			stmt.setInt(1, major);
			stmt.setInt(2, minor);
			// need at least 1 row changed
			return stmt.executeUpdate() == 1;
		} catch (SQLException sqlex) {
			// If the connection proved invalid this returns null, so the finally block does not
			// hand a bad connection back to the pool.
			conn = handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			releaseConnection(conn);
		}
	}

	public static void setOffLine(boolean mode) {
		offline = mode;
	}

	public static boolean isOffLine() {
		return offline;
	}

	/**
	 * get a connection, either from the TN pool or, when offline, directly
	 * from the driver.
	 * 
	 * @return A connection object
	 * @exception SQLException
	 *                if an SQL problem
	 */
	public final static Connection getConnection() throws SQLException {
		// use TN jdbc pool alias to get a jdbc connection

		if (isOffLine()) {
			return getOfflineConnection();
		} else {
			if (jdbcpool == null)
				throw new IllegalStateException(SystemLog2.clientFormat(
						0, 2066));

			if (Datastore.LOG_SQL)
				SystemLog2.log(8, 0,
						2058);

			Connection conn = jdbcpool.getConnection();
			// A pooled connection must arrive in auto-commit mode. If not, pending work is rolled
			// back, auto-commit is restored, and a stack trace is logged to find who returned it
			// that way.
			try {
				if (!conn.getAutoCommit()) {
					if (DEBUG) {
						System.out
								.println("***** Datastore.getConnection: Pool issued a connection w/AutoCommit turned off");
					}
					SQLWrappers.rollback(conn);
					conn.setAutoCommit(true);
					Exception ex = new Exception(SystemLog2.serverFormat(
							0,
							2171));
					SystemLog2.log(5, 0,
							2171, SystemLog2
									.getStackTrace(ex));
				}
			} catch (SQLException e) {
				// A connection that failed the check or the reset goes back to the pool before
				// the error is passed on.
				jdbcpool.releaseConnection(conn);
				throw e;
			}
			return conn;
		}
	}

	/**
	 * Must be called after close on each statement when done with something -
	 * it just returns it back to the pool. Not a big deal if you don't call it,
	 * except to the pool
	 * 
	 * @param conn
	 *            Connection to close
	 * @see #getConnection
	 */
	public static void releaseConnection(Connection conn) {
		if (conn == null)
			return;

		if (isOffLine()) {
			releaseOfflineConnection(conn);
			return;
		}
		if (jdbcpool == null)
			throw new IllegalStateException(SystemLog2.clientFormat(
					0, 2066));

		try {
			// Same guard as getConnection: a connection left in a transaction is rolled back and
			// reset before it goes back to the pool, so the next borrower does not inherit
			// uncommitted work.
			if (!conn.getAutoCommit()) {
				if (DEBUG) {
					System.out
							.println("***** Datastore.releaseConnection: Connection returned w/AutoCommit turned off");
				}
				SQLWrappers.rollback(conn);
				conn.setAutoCommit(true);
				Exception ex = new Exception(SystemLog2.serverFormat(
						0,
						2171));
				SystemLog2.log(5, 0,
						2171, SystemLog2
								.getStackTrace(ex));
			}
			jdbcpool.releaseConnection(conn);
		} catch (SQLException e) {
			// A connection that failed the check or the reset is still handed back to the pool.
			jdbcpool.releaseConnection(conn);
		}
	}

	/**
	 * return the locale being used for messages...
	 * 
	 * @return A Locale object
	 */
	public static Locale getLocale() {
		return locale;
	}

	/**
	 * is the datastore initialized and ready to go?
	 * 
	 * @return true or false
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Function to return the TN connection pool to be used in data fetching.
	 * 
	 * @return The TN connection pool.
	 */
	public static IJDBCConnPool getTNPool() {
		return jdbcpool;
	}

	public static IData getPoolInfo() {

		IData results = IDataFactory.create();
		IDataCursor cursor = results.getCursor();
		IJDBCConnPool pool = getTNPool();
		String status = "Unknown";
		
		if(pool != null) {
			Connection conn = null;
			
			try {
				// Waits at most 10000 ms for a connection. A null result reports "Unknown", and an
				// exception reports "Inactive".
				conn = pool.getConnection(10000);
				if(conn == null) {
					status = "Unknown";
				} else {
					status = "Active";
				}
			} catch(Exception e) {
				status = "Inactive";
			} finally {
				releaseConnection(conn);
			}
			
			cursor.insertAfter("maxConns", pool.getMaxConnections());	
			cursor.insertAfter("minConns", pool.getMinConnections());
			cursor.insertAfter("availableConns", pool.avail());
			cursor.insertAfter("poolSize", pool.size());
		} else {
			status = "Inactive";
		}
		
		IJDBCConnPoolAdmin poolAdmin = null;
		IJDBCConnPoolConfig poolConfig = null;
		String poolAlias = null;
		
		try {
			poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
			IJDBCFunctionConfig fnConfig = poolAdmin
					.getFunctionConfig(TNDB_FN_ALIAS);
			poolAlias = fnConfig.getConnPoolAlias();
			poolConfig = poolAdmin.getConnPoolConfig(poolAlias);
		} catch(Exception e) {
			// An admin or config lookup failure overrides any status found from the pool itself.
			status = "Inactive";
		}
		
		if(poolConfig != null) {
			cursor.insertAfter("poolName", poolConfig.getName());
			cursor.insertAfter("idleTimeout", poolConfig.getIdleTimeout());
		}
		
		cursor.insertAfter("status", status);
		cursor.destroy();
		
		return results;
		
	}
	/**
	 * 
	 * @param conn
	 *            Database connection
	 * @param t
	 *            An exception that can trigger a reinit of the connection pool
	 * @return The original connection if it has not changed, otherwise, if the
	 *         exception indicates that the connection has gone bad, return null
	 *         after asking the connection manager to reinit the pool. The
	 *         caller of the method should then get a new database connection
	 */
	public static Connection handleSQLException(Connection conn, Throwable t) {
		if (conn == null) {
			return conn;
		}

		if (isOffLine()) {
			return conn;
		}

		// Returns the same connection when it still passes a test statement. Only a failing
		// connection triggers a pool reinit, and then null is returned so the caller gets a fresh
		// connection.
		if (isConnectionValid(conn)) {
			return conn;
		}

		removeConnection(conn);
		SystemLog2.log(1, 0,
				3026);
		return null;
	}

	// ---------------------------------------------------------------
	// Private Methods
	// ---------------------------------------------------------------
	/**
	 * Removes the input Connection from the pool by causing the pool to be
	 * reinitialized.
	 * 
	 * @param conn
	 *            The connection to remove
	 */
	private static void removeConnection(Connection conn) {
		try {
			if (jdbcpool == null)
				return;

			// Reinitialize the pool to get a new connection
			int hashCode = conn.hashCode();
			((JDBCConnectionPool) jdbcpool).reinitPool();
			if (DEBUG) {
				System.err.println(" Reinitialized pool "
						+ jdbcpool.hashCode()
						+ " and thus removed the connection " + hashCode);
			}
		} catch (Exception e) {
			SystemLog2.logCritical(0,
					3025, e
							.getLocalizedMessage());
		}
	}

	private static void checkDBConfig() throws DatastoreException {
		IJDBCConnPoolAdmin admin = null;
		IJDBCFunctionConfig fc = null;

		try {
			admin = JDBCConnectionManager.getConnPoolAdmin();
			fc = admin.getFunctionConfig(TNDB_FN_ALIAS);
		} catch (Exception e) {
			throw new DatastoreException(SystemLog2.clientFormat(
					0,
					2165, e.getLocalizedMessage()), e);
		}

		// A function config without a pool alias means no datasource is tied to TN; init stops
		// here.
		if (null == fc.getConnPoolAlias()) {
			throw new DatastoreException(SystemLog2.clientFormat(
					0,
					2162));
		}

		try {
			jdbcpool = JDBCConnectionManager.getConnPool(TNDB_FN_ALIAS);
		} catch (Exception e) {
			throw new DatastoreException(SystemLog2.clientFormat(
					0,
					2165, e.getLocalizedMessage()), e);
		}

		if (null == jdbcpool) {
			throw new DatastoreException(SystemLog2.clientFormat(
					0,
					2162));
		}

	}

	private static void doOffLineInit() throws DatastoreException {
		try {
			Class.forName(DBConfigUtil.getDriverClassName());
		} catch (ClassNotFoundException cnf) {
			throw new DatastoreException(SystemLog2.clientFormat(
					0,
					2114, DBConfigUtil
							.getDriverClassName()), cnf);
		}
	}

	private static void getDBMetaData() throws DatastoreException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;

		try {
			// to use getConnection, must already be inited
			conn = getConnection();

			// get meta data to find out which database product we're on
			// and set the DBTYPE setting...
			DatabaseMetaData dbMeta = conn.getMetaData();
			String dbName = dbMeta.getDatabaseProductName().toUpperCase();

			// Order matters: "MICROSOFT SQL SERVER" is tested before the plain "SQL SERVER" match,
			// which is treated as Sybase. An unmatched name keeps the previous DBTYPE, which
			// defaults to Oracle.
			if (dbName.indexOf("ORACLE") >= 0)
				DBTYPE = DBTYPE_ORA;
			else if (dbName.indexOf("MICROSOFT SQL SERVER") >= 0)
				DBTYPE = DBTYPE_SQLS;
			else if (dbName.indexOf("SQL SERVER") >= 0
					|| (dbName.indexOf("ADAPTIVE SERVER") >= 0))
				DBTYPE = DBTYPE_SYBASE;
			else if (dbName.indexOf("DB2") >= 0)
				DBTYPE = DBTYPE_DB2;
			else
				SystemLog2.serverFormat(0,
						2062, dbName);

			// debug output of the resolved database type
			if (DEBUG) {
				System.err.println("Database type is " + dbName);
				resolvedDB = ((new Integer(DBTYPE)).toString() + "-");
				switch (DBTYPE) {
				case DBTYPE_ORA:
					resolvedDB += "Oracle";
					break;
				case DBTYPE_SQLS:
					resolvedDB += "SQL Server";
					break;
				case DBTYPE_SYBASE:
					resolvedDB += "Sybase";
					break;
				case DBTYPE_DB2:
					resolvedDB += "DB2";
					break;
				default:
					resolvedDB += "Unable to resolve dbtype to perdefined constants";
					break;
				}
				System.err.println("Resolved database type constant is : "
						+ resolvedDB);
			}

			SystemLog2.log(6, 0,
					2070);

			// read the datastore schema version
			V_MAJOR = V_MINOR = -1;
			stmt = SQLStatements.prepareStatement(conn, "version.select");

			set = stmt.executeQuery();
			if (set.next()) {
				V_MAJOR = set.getInt(1);
				V_MINOR = set.getInt(2);
				String[] args1 = { Integer.toString(V_MAJOR),
						Integer.toString(V_MINOR) };
				SystemLog2.log(6, 0,
						2052, args1);
			} else {
				SystemLog2.logCritical(0,
						2031);
			}
		} catch (Exception e) {
			String msg = SystemLog2.clientFormat(
					0,
					2089);
			throw new DatastoreException(msg, e);
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			releaseConnection(conn);
		}
	}

	private static Connection getOfflineConnection() throws SQLException {
		Properties props = new Properties();
		props.put("user", DBConfigUtil.getUser());
		props.put("password", DBConfigUtil.getPassword());
		Connection conn = DriverManager.getConnection(DBConfigUtil.getUrl(), props);
		boolean unlocked = false;
       
		try {
			// If the driver's extension class is not on the classpath, the check throws
			// NoClassDefFoundError, which is ignored. The embedded unlock below is then tried only
			// when setOemId did not already run.
			if (conn instanceof SlExtensionInterface) {
				((SlExtensionInterface) conn).setOemId(MERANT_OEM);
				unlocked = true;
			}
		} catch (NoClassDefFoundError ncfe) {
			/* Ignore, an extra jar file may be required */
		} 

		try {
			if (!unlocked && conn instanceof ExtEmbeddedConnection) {
				((ExtEmbeddedConnection) conn).unlock(MERANT_OEM);
			}
		} catch (NoClassDefFoundError ncfe) {
			/* Ignore, no lock required if this driver class is missing */
		} 
		return conn;
	}

	private static void releaseOfflineConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException se) {
			//Just ignore
			
		}
		
	}

	public static void checkAndLoadInitXML() throws DatastoreException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		// A local flag that shadows the static initialized field; it only tracks whether seed data
		// is already present.
		boolean initialized = false;
		
		try{
			conn = getConnection();
			stmt = conn.createStatement();
			// Any row in the version table, or the partner row looked up next, counts as already
			// loaded, so init.xml is imported only into an empty schema.
			rs = stmt.executeQuery("Select * from TNModelVersion");
			if(rs.next()) {
				initialized = true;
			}
			
			SQLWrappers.close(rs);
			if (!initialized) {
				rs = stmt.executeQuery("Select PartnerID from Partner where PartnerID = '000000000000000000000000'");
				if(rs.next()) {
					initialized = true;
				}
			}
			
			if(initialized) {
				SystemLog2.log(6, 0, 2172);
				return;
			}
			
			SystemLog2.log(6, 0, 2173);
			IDataXMLCoder coder = new IDataXMLCoder();
			
			File f = new File(new File(new File(new File(Server.getHomeDir(), "packages"), "WmTN"), "bin"), "init.xml");

			IData data = coder.decode(new FileInputStream(f));
			Import.installData(data, true, true, "REPLACE_LIST", false);
			TemplateUtils.installTemplateData(data);
			
		} catch(Throwable t) {
			SystemLog2.logCritical(0, 2174, t.getLocalizedMessage());
			SystemLog2.log(6, t);
		} finally {
			SQLWrappers.close(rs);
			SQLWrappers.close(stmt);
			releaseConnection(conn);
		}
	}
	
	private static boolean isConnectionValid(Connection conn) {

		boolean valid = true;
		Statement stmt = null;
		ResultSet rs = null;
		//Set up a default SQL statement for this version of the TN database so that a simple connection test can be performed
		String validationSQL_Update = "UPDATE TNModelVersion SET MajorVersion = MajorVersion";
		String validationSQL_Select = "SELECT MajorVersion FROM TNModelVersion";

		try {
			// If tn.db.readonly flag is set to true then execute select query else update
			stmt = conn.createStatement();
			String readonly = System.getProperty(PROP_DBREADONLY);
			// Default is false and therefore if tn.db.readonly property is null
			// we need to execute the update statement
			if (readonly != null) {
				if ("true".equalsIgnoreCase(readonly)) {
					rs = stmt.executeQuery(validationSQL_Select);
				} else {
					stmt.executeUpdate(validationSQL_Update);
				}
			} else {
				stmt.executeUpdate(validationSQL_Update);
			}
		} catch (Exception e) {
			if (DEBUG) {
				System.err.println("*** Connection " + conn.hashCode()
						+ " is invalid");
			}
			valid = false;
		} finally {
			if (rs != null) {
				SQLWrappers.close(rs);
			}
			if (stmt != null) {
				SQLWrappers.close(stmt);
			}
		}
		return valid;
	}
	
	public static boolean isArchivingEnabled() {
		return archivingEnabled;
	}
	
	public static void setArchivingEnabled() {
		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			// Only the table's existence matters: if the query succeeds, archiving is on; an
			// SQLException turns it off. The result rows are never read.
			rs = stmt.executeQuery("select * from ARCHIVE_WorkTable");
			archivingEnabled = true;
		} catch (SQLException e) {
			archivingEnabled = false;
		} finally {
			SQLWrappers.close(rs);
			SQLWrappers.close(stmt);
			releaseConnection(conn);
		}
	}
	
}
