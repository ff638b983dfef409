package com.wm.app.tn.db;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.tn.cache.EhCacheImpl;
import com.wm.app.tn.cache.ICache;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.Debug2;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a SQL query and provides the query results
 * in a series of pages for efficient reading and to
 * avoid running out of memory.
 */

public class QueryResult implements Runnable {
    public static final String PROP_DEBUG = "tn.query.debug";

    /**
     * GETPAGE_TIMEOUT: The max time to wait for in a getPage call
     * if the corresponding page is not written yet
     */
    static final long GETPAGE_TIMEOUT = 600000;
    static final int TIME_TO_WAIT = 500;
    static final String THRESHOLD = "tn.query.threshold";
    static final String HAIL_MARY = "tn.query.hailmary";
    static final String MAXROWS = "tn.query.maxrows";
    static final String CTX_QRY_REGISTRY = "TNQueryResultsRegistry";
    static final String CTX_CANCELLED = "TNCancelledQueryResults";

    /**
     * The following will control whether all class instances will print
     * diagnostic strings to the console
     */
    static boolean DEBUG = false;
    static ICache QRY_CACHE = null;
    Connection conn;          // SQL connection
    String sql;               // SQL to be run

    private Query queryObject;// Query object

    // Key array describes the data elements which
    // will be stored in each row's IData object
    String[] keys;

    // The full query results are held here between
    // page requests
    Vector results;

    // Since the same object is used, this allows us
    // to switch from paged to non-paged
    boolean pagingEnabled=true;

    int page_sz;              // Number of rows per page

    // JDBC implementation of SQL query to run
    PreparedStatement stmt;

    // Results from running the query
    ResultSet rs;

    // If we have more rows than can fit in one
    // page, this thread will resume reading
    // after we return
    Thread runner;

    // Lock object
    Object lock;

    // Repository path; a unique identifier for the query and its results
    String repoPath = null;

    // Cancel flag
    boolean cancelled = false;

    // # of pages read from the resultset
    int pagesRead;

    // # of total pages including the current page
    int totalPages = 0;

    // Output statistics
    public long totalRows = 0; // Number of rows READ from resultset

    // Whether the resultset has more rows to read
    boolean hasMoreRows = false;

    // If threshold <=0, then all the results will be written in the pages
    int threshold = -1;

    // Max number of pages that are read synchronously before returning
    int thresPages = 0;

    // Has executeQuery called ?
    boolean queryExecuted = false;

    // True if the internal version is not 4 or tn.query.hailmary is "true"
    boolean isRepoV2 = false;

    /**
     * maximum rows flag that is set to the stmt
     */
    int maxRows = 0;

    /**
     * binary coder
     */
    IDataBinCoder coder = null;

    /**
     * If true, the query is read with the READ_UNCOMMITTED isolation level;
     * the previous level is restored when done.
     */
    boolean readUnCommitted = false;

    /**
     * current isolation level before readUnCommitted set to true.
     */
    int currentIsolation;

    /**
     * Flag set from Config.isMWS().
     */
    boolean isMWS = false;


    /**
     * CTor; This form of the constructor creates a default
     * instance useful for calling the RunQuery method.
     * setter methods should be used to set other variables.
     */
    public QueryResult() {

    }

    /**
     * This method creates a query object that
     * can be walked through one row at a time.
     *
     * @param query Query object associated with the result
     * @param keys Array of keys to insert into IData row in result array
     * @param paging Is paging enabled for this query object
     * @param  page_sz Page size used for paging the query results
     * @param qryTimeout Query timeout
     * @param threshold Query threshold denoting the max rows to wait before returning result.
     * @param queryId Non-null value is the query request id provided.
     * @param readUncommitted If transaction isolation level is readuncommitted 
     */
    public QueryResult(Query query, String[] keys,
            boolean paging, int page_sz, int maxR, int qryTimeout, int threshold, String queryId, boolean readUncommitted)
            throws SQLException, ServiceException {
        // Get a new connection from the pool
        conn = Datastore.getConnection();
        try {
            this.queryObject = query;
            this.sql = query.toSql();
            if (readUncommitted) {
                this.readUnCommitted = true;
                // The current level is saved before switching, so it can be restored before the
                // connection goes back to the pool.
                this.currentIsolation = conn.getTransactionIsolation();
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            } else {
                //Switching to UnCommitted only for Activitylog.
                if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE && sql.indexOf("ActivityLog") > 0) {
                    this.readUnCommitted = true;
                    this.currentIsolation = conn.getTransactionIsolation();
                    conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }
            }
            this.keys = keys;
            this.pagingEnabled = paging;
            this.coder = new IDataBinCoder();
            if (paging) {
                this.page_sz = page_sz;
            }
            // Create a prepared statement for running query later
            stmt = conn.prepareStatement(sql);
            if (qryTimeout > 0) {
                stmt.setQueryTimeout(qryTimeout);
            }

            maxRows = maxR;

            // Create a lock object
            lock = new Object();

            // Set repository path for storing the results
            setUniqueID(queryId);

            // An argument of 0 or less falls back to tn.query.maxrows, and an unparsable value is
            // ignored, leaving the argument in place.
            if (maxRows <= 0) {
                String maxRowsProp = System.getProperty(MAXROWS);
                if (maxRowsProp != null) {
                    try {
                        maxRows = Integer.parseInt(maxRowsProp);
                    } catch (Exception e) {
                    }
                }
            }

            // Limit the number of rows the resultset may return
            String rows = System.getProperty("tn.db.fetchMaxRows", "10000");
            // Integer.valueOf throws NumberFormatException if tn.db.fetchMaxRows is not a number, and
            // that aborts the constructor.
            int intRows = Integer.valueOf(rows);
            // 0 is passed on as is, and JDBC treats a max rows value of 0 as no limit. Only a negative
            // value gets the tn.db.fetchMaxRows default of 10000.
            if (maxRows >= 0) {
                try {
                    stmt.setMaxRows(maxRows);
                } catch (SQLException exp) {
                    if (DEBUG) {
                        log(getRepoPath(), "Unable to setMaxRows : " + exp.getMessage());
                    }
                    Datastore.handleSQLException(conn, exp);

                }
            } else {
                //set default max rows if no max rows are set; from default value from tn.db.fetchMaxRows
                // or 10000
                try {
                    stmt.setMaxRows(intRows);
                } catch (SQLException exp) {
                    if (DEBUG) {
                        log(getRepoPath(), "Unable to setMaxRows : " + exp.getMessage());
                    }
                    Datastore.handleSQLException(conn, exp);
                }
            }
        } catch (SQLException | RuntimeException e) {
            // A failed construction hands back what it took before the error is passed on: the
            // statement is closed and the connection restored and released, as finalize does.
            finalize();
            stmt = null;
            conn = null;
            throw e;
        }
        
        this.isMWS = Config.isMWS();

        if (DEBUG) {
            log(this.repoPath, "Started");
        }

        // If debugging then show user the SQL being run
        if (DEBUG || Boolean.getBoolean("tn.query.showSQL"))
            System.out.println(sql);

        // A negative threshold falls back to the tn.query.threshold property, and an unparsable
        // value is ignored. Zero is kept as it is and means there is no threshold.
        if (threshold < 0) {
            String thresholdProp = System.getProperty(THRESHOLD);
            if (thresholdProp != null) {
                try {
                    threshold = Integer.parseInt(thresholdProp);
                } catch (Exception ex) {
                }
            }
        }

        // isRepoV2 decides whether the threshold limits the synchronous read in processPaging, and
        // whether a missing threshold sends all reading to the background thread.
        if (Build.getInternalVersion() != 4) {
            isRepoV2 = true;
        } else {
            String hailMaryProp = System.getProperty(HAIL_MARY);
            if (hailMaryProp != null && hailMaryProp.equals("true")) {
                isRepoV2 = true;
            }
        }

        this.threshold = threshold;

        if ((paging) && (threshold > 0)) {
            // A positive threshold smaller than one page still means one full page is read
            // synchronously, never zero.
            if (threshold < page_sz) {
                thresPages = 1;
            } else {
                // This rounds down if threshold % page_sz != 0
                thresPages = threshold / page_sz;
            }
        }

        if (paging) {
            if (DEBUG) {
                log(this.repoPath, "Running in paged mode");
            }
            // Paged construction already runs the query, either synchronously up to the threshold
            // or on a background thread, so the caller only needs repoPath afterwards.
            processPaging();
        }

    }

    /**
     * This form takes a SQL query string and creates a
     * query object that can be walked through one row at a time.
     * @param sql SQL query string to execute; Caller must
     *            create this statement using a PreparedStatement
     *            object in order to use the <code>?</code> notation
     *            and the <code>setXXX</code> methods that follow
     * @param keys Array of keys to insert into IData row in result array
     * @param paging Is paging enabled for this query object
     * @param  page_sz Page size used for paging the query results
     * @param qryTimeout Query timeout
     * @param threshold Query threshold denoting the max rows to wait before returning result.
     * @param queryId Non-null value is the query request id provided.
     */
    public QueryResult(String sql, String[] keys, boolean paging, int page_sz, int maxR,
            int qryTimeout, int threshold, String queryId, boolean readUncommited)
            throws SQLException, ServiceException {
        // Get a new connection from the pool
        conn = Datastore.getConnection();
        try {
            if (readUncommited) {
                this.readUnCommitted = true;
                this.currentIsolation = conn.getTransactionIsolation();
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            } else {
                //Switching to UnCommitted only for Activitylog.
                if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE && sql.indexOf("ActivityLog") > 0) {
                    this.readUnCommitted = true;
                    this.currentIsolation = conn.getTransactionIsolation();
                    conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }
            }
            this.sql = sql;
            this.keys = keys;
            this.pagingEnabled = paging;
            this.coder = new IDataBinCoder();
            if (paging) {
                this.page_sz = page_sz;
            }
            // Create a prepared statement for running query later
            stmt = conn.prepareStatement(sql);
            if (qryTimeout > 0) {
                stmt.setQueryTimeout(qryTimeout);
            }

            maxRows = maxR;

            // Create a lock object
            lock = new Object();

            // Set repository path for storing the results
            setUniqueID(queryId);

            if (maxRows <= 0) {
                String maxRowsProp = System.getProperty(MAXROWS);
                if (maxRowsProp != null) {
                    try {
                        maxRows = Integer.parseInt(maxRowsProp);
                    } catch (Exception e) {
                    }
                }
            }

            // Limit the number of rows the resultset may return
            String rows = System.getProperty("tn.db.fetchMaxRows", "10000");
            int intRows = Integer.valueOf(rows);
            if (maxRows >= 0) {
                try {
                    stmt.setMaxRows(maxRows);
                } catch (SQLException exp) {
                    if (DEBUG) {
                        log(getRepoPath(), "Unable to setMaxRows : " + exp.getMessage());
                    }
                    Datastore.handleSQLException(conn, exp);

                }
            } else {
                //set default max rows if no max rows are set; from default value from tn.db.fetchMaxRows
                // or 10000
                try {
                    stmt.setMaxRows(intRows);
                } catch (SQLException exp) {
                    if (DEBUG) {
                        log(getRepoPath(), "Unable to setMaxRows : " + exp.getMessage());
                    }
                    Datastore.handleSQLException(conn, exp);
                }
            }
        } catch (SQLException | RuntimeException e) {
            // A failed construction hands back what it took before the error is passed on: the
            // statement is closed and the connection restored and released, as finalize does.
            finalize();
            stmt = null;
            conn = null;
            throw e;
        }

        this.isMWS = Config.isMWS();

        if (DEBUG) {
            log(this.repoPath, "Started");
        }

        // If debugging then show user the SQL being run
        if (DEBUG || Boolean.getBoolean("tn.query.showSQL")) {
            System.out.println(sql);
        }

        if (threshold < 0) {
            String thresholdProp = System.getProperty(THRESHOLD);
            if (thresholdProp != null) {
                try {
                    threshold = Integer.parseInt(thresholdProp);
                } catch (Exception ex) {
                }
            }
        }

        if (Build.getInternalVersion() != 4) {
            isRepoV2 = true;
        } else {
            String hailMaryProp = System.getProperty(HAIL_MARY);
            if (hailMaryProp != null && hailMaryProp.equals("true")) {
                isRepoV2 = true;
            }
        }

        this.threshold = threshold;

        if ((paging) && (threshold > 0)) {
            if (threshold < page_sz) {
                thresPages = 1;
            } else // This rounds down if threshold % page_sz != 0
            {
                thresPages = threshold / page_sz;
            }
        }

        if (paging) {
            if (DEBUG) {
                log(this.repoPath, "Running in paged mode");
            }
            processPaging();
        }

    }

    /**
     * This form takes a SQL preparedStatement and creates a
     * query object that can be walked through one row at a time.
     *
     * @param preparedStatement SQL statement to execute; Caller must
     *            create this statement using a PreparedStatement
     *            object in order to use the <code>?</code> notation
     *            and the <code>setXXX</code> methods that follow.
     *            The statement and its pooled connection are handed over.
     * @param keys Array of keys to insert into IData row in result array
     * @param paging Is paging enabled for this query object
     * @param  page_sz Page size used for paging the query results
     * @param qryTimeout Query timeout
     * @param threshold Query threshold denoting the max rows to wait before returning result.
     * @param queryId Non-null value is the query request id provided.
     */
    public QueryResult(PreparedStatement preparedStatement, String[] keys,
            boolean paging, int page_sz, int maxR, int qryTimeout, int threshold, String queryId, boolean readUncommited)
            throws ServiceException, SQLException {
        // The query runs on the statement's own connection, so the isolation level is set there
        conn = preparedStatement.getConnection();
        try {
            if (readUncommited) {
                this.readUnCommitted = true;
                this.currentIsolation = conn.getTransactionIsolation();
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            } else {
                //Switching to UnCommitted only for Activitylog.
                if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE && sql != null && sql.indexOf("ActivityLog") > 0) {
                    this.readUnCommitted = true;
                    this.currentIsolation = conn.getTransactionIsolation();
                    conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }
            }
            // sql is still null at the ActivityLog check above, because the statement arrives already
            // prepared. From this point it is "" and is used only for logging and the info record.
            this.sql = "";
            this.keys = keys;
            this.pagingEnabled = paging;
            this.coder = new IDataBinCoder();
            if (paging) {
                this.page_sz = page_sz;
            }
            // The caller's statement is used as it is. It is closed, and its connection restored and
            // released to the pool, once reading ends.
            stmt = preparedStatement;
            if (qryTimeout > 0) {
                stmt.setQueryTimeout(qryTimeout);
            }

            maxRows = maxR;

            // Create a lock object
            lock = new Object();

            // Set repository path for storing the results
            setUniqueID(queryId);

            if (maxRows <= 0) {
                String maxRowsProp = System.getProperty(MAXROWS);
                if (maxRowsProp != null) {
                    try {
                        maxRows = Integer.parseInt(maxRowsProp);
                    } catch (Exception e) {
                    }
                }
            }

            // Limit the number of rows the resultset may return
            String rows = System.getProperty("tn.db.fetchMaxRows", "10000");
            int intRows = Integer.valueOf(rows);
            if (maxRows >= 0) {
                try {
                    stmt.setMaxRows(maxRows);
                } catch (SQLException exp) {
                    if (DEBUG) {
                        log(getRepoPath(), "Unable to setMaxRows : " + exp.getMessage());
                    }
                }
            } else {
                //set default max rows if no max rows are set; from default value from tn.db.fetchMaxRows
                // or 10000
                try {
                    stmt.setMaxRows(intRows);
                } catch (SQLException exp) {
                    if (DEBUG) {
                        log(getRepoPath(), "Unable to setMaxRows : " + exp.getMessage());
                    }
                }
            }
        } catch (SQLException | RuntimeException e) {
            // A failed construction hands back what it took before the error is passed on: the
            // statement is closed and the connection restored and released, as finalize does.
            finalize();
            stmt = null;
            conn = null;
            throw e;
        }

        this.isMWS = Config.isMWS();

        if (DEBUG) {
            log(this.repoPath, "Started");
        }

        // If debugging then show user the SQL being run
        if (DEBUG || Boolean.getBoolean("tn.query.showSQL")) {
            System.out.println(sql);
        }

        if (threshold < 0) {
            String thresholdProp = System.getProperty(THRESHOLD);
            if (thresholdProp != null) {
                try {
                    threshold = Integer.parseInt(thresholdProp);
                } catch (Exception ex) {
                }
            }
        }

        if (Build.getInternalVersion() != 4) {
            isRepoV2 = true;
        } else {
            String hailMaryProp = System.getProperty(HAIL_MARY);
            if (hailMaryProp != null && hailMaryProp.equals("true")) {
                isRepoV2 = true;
            }
        }

        this.threshold = threshold;

        if ((paging) && (threshold > 0)) {
            if (threshold < page_sz) {
                thresPages = 1;
            } else {
                // This rounds down if threshold % page_sz != 0
                thresPages = threshold / page_sz;
            }
        }

        if (paging) {
            if (DEBUG) {
                log(this.repoPath, "Running in paged mode");
            }
            processPaging();
        }

    }

    /**
     * RunQuery is a static convenience method similar to the
     * execute function that will run a query, paged if pageSize is positive.
     *
     * @param query Query object to execute (call toSql to build it from FormQuery)
     * @param keys Array of keys to insert into IData row in result array
     */
    public static IData RunQuery(Query query, String[] keys, int pageSize, int maxR,
            int qryTimeout, int threshold, String queryId)
            throws SQLException, IOException, ServiceException {
        // DEBUG is static, so each call resets logging for every QueryResult in the JVM from
        // tn.query.debug.
        DEBUG = Boolean.getBoolean(PROP_DEBUG);

        boolean paging;
        // A page size of 0 or less means the whole result is read on this thread and returned
        // under "results" and "resultCount". A positive size returns only "repoPath".
        if (pageSize <= 0) {
            paging = false;
        } else {
            paging = true;
        }

        QueryResult qryResult = new QueryResult(query, keys, paging, pageSize, maxR, qryTimeout, threshold, queryId, false);
        IData pipe = IDataFactory.create();

        // If paging then return pointer to repository directory else return data
        if (paging) {
            ValuesEmulator.put(pipe, "repoPath", qryResult.getRepoPath());
        } else {
            qryResult.execute();
            IDataCursor cur = pipe.getCursor();
            cur.insertAfter("results", qryResult.results);
            cur.insertAfter("resultCount", "" + qryResult.totalRows);
            cur.destroy();
        }
        return pipe;
    }

    /**
     * RunQuery is a static convenience method similar to the
     * execute function that will run a query, paged if pageSize is positive.
     *
     * @param sql SQL to execute
     * @param keys Array of keys to insert into IData row in result array
     */
    public static IData RunQuery(String sql, String[] keys, int pageSize)
            throws SQLException, IOException, ServiceException {
        // These defaults mean no row limit argument, no timeout, a threshold taken from
        // tn.query.threshold, a generated repoPath and committed reads.
        return RunQuery(sql, keys, pageSize, 0, 0, -1, null, false);
    }

    /**
     * RunQuery is a static convenience method similar to the
     * execute function that will run a query with paging.
     * <p>
     * Returns an IData holding "results" and "resultCount" if paging == false
     * or if paging == true, an IData holding
     * *				a value called "repoPath" that is used to obtain the results
     * *				on page by page basis
     *
     * @param sql SQL to execute
     * @param keys Array of keys to insert into IData row in result array
     * @param pageSize Size of pages using to store results
     * @param qryTimeout Query timeout
     * @param threshold Query threshold denoting the max rows to wait before returning result.
     * @param queryId Non-null value is the query request id provided.
     */
    public static IData RunQuery(String sql, String[] keys, int pageSize, int maxR, int qryTimeout, int threshold, String queryId)
            throws SQLException, IOException, ServiceException {
        return RunQuery(sql, keys, pageSize, maxR, qryTimeout, threshold, queryId, false);
    }

    /**
     * RunQuery is a static convenience method similar to the
     * execute function that will run a query with paging.
     * <p>
     * Returns an IData holding "results" and "resultCount" if paging == false
     * or if paging == true, an IData holding
     * *				a value called "repoPath" that is used to obtain the results
     * *				on page by page basis
     *
     * @param sql SQL to execute
     * @param keys Array of keys to insert into IData row in result array
     * @param pageSize Size of pages using to store results
     * @param qryTimeout Query timeout
     * @param threshold Query threshold denoting the max rows to wait before returning result.
     * @param queryId Non-null value is the query request id provided.
     * @param readUncommited if read transaction isolation level is readuncommited.
     */
    public static IData RunQuery(String sql, String[] keys, int pageSize, int maxR, int qryTimeout,
            int threshold, String queryId, boolean readUncommited)
            throws SQLException, IOException, ServiceException {
        DEBUG = Boolean.getBoolean(PROP_DEBUG);
        boolean paging;
        if (pageSize <= 0) {
            paging = false;
        } else {
            paging = true;
        }

        QueryResult qryResult = new QueryResult(sql, keys, paging, pageSize, maxR, qryTimeout, threshold, queryId, readUncommited);

        IData pipe = IDataFactory.create();

        // If paging then return pointer to repository directory else return data
        if (paging) {
            ValuesEmulator.put(pipe, "repoPath", qryResult.getRepoPath());
        } else {
            qryResult.execute();
            IDataCursor cur = pipe.getCursor();
            cur.insertAfter("results", qryResult.results);
            cur.insertAfter("resultCount", "" + qryResult.totalRows);
            cur.destroy();
        }
        return pipe;
    }

    /**
     * RunQuery is a static convenience method similar to the
     * execute function that will run a query with paging.
     * <p>
     * Returns an IData holding "results" and "resultCount" if paging == false
     * or if paging == true, an IData holding
     * *				a value called "repoPath" that is used to obtain the results
     * *				on page by page basis
     *
     * @param preparedStatement SQL to execute; it and its pooled connection are handed over
     * @param keys Array of keys to insert into IData row in result array
     * @param pageSize Size of pages using to store results
     * @param qryTimeout Query timeout
     * @param threshold Query threshold denoting the max rows to wait before returning result.
     * @param queryId Non-null value is the query request id provided.
     * @param readUncommited if read transaction isolation level is readuncommited.
     */
    public static IData RunQuery(PreparedStatement preparedStatement, String[] keys, int pageSize, int maxR,
            int qryTimeout, int threshold, String queryId, boolean readUncommited)
            throws SQLException, IOException, ServiceException {
        DEBUG = Boolean.getBoolean(PROP_DEBUG);
        boolean paging;
        if (pageSize <= 0) {
            paging = false;
        } else {
            paging = true;
        }

        QueryResult qryResult = new QueryResult(preparedStatement, keys, paging, pageSize, maxR,
                qryTimeout, threshold, queryId, readUncommited);

        IData pipe = IDataFactory.create();

        // If paging then return pointer to repository directory else return data
        if (paging) {
            ValuesEmulator.put(pipe, "repoPath", qryResult.getRepoPath());
        } else {
            qryResult.execute();
            IDataCursor cur = pipe.getCursor();
            cur.insertAfter("results", qryResult.results);
            cur.insertAfter("resultCount", "" + qryResult.totalRows);
            cur.destroy();
        }
        return pipe;
    }

    /**
     * processPaging
     * 
     			* @exception thrown if any errors accessing the session object
     */
    protected void processPaging() throws SQLException, ServiceException {
        /**
         *                 * if threshold <= 0 && isRepoV2, all the results are
         *                 * read by the background thread
         */
        if (threshold <= 0 && isRepoV2) {
            // With no positive threshold, nothing is read here. The info record is written before
            // the thread starts, so a caller using the returned repoPath right away finds a
            // running query rather than an empty record.
            runner = new Thread(this);
            createInfoRecord();

            if (DEBUG) {
                log(getRepoPath(), "Threshold is not set, starting background thread");
            }
            runner.start();
            return;
        }

        boolean exception = false;
        boolean threadStarted = false;
        try {

            // Run the query
            if (DEBUG) {
                log(getRepoPath(), "Executing SQL query");
            }

            executeQuery();

            if (DEBUG) {
                log(getRepoPath(), "Query execution completed");
            }

            if (isQueryCancelled(getRepoPath())) {
                if (DEBUG) {
                    log(getRepoPath(), "Found cancel request");
                }
                cleanup();
                if (DEBUG) {
                    log(getRepoPath(), "Due to cancel request, cleaned up and exiting");
                }
                return;
            }

            Hashtable<String, Object> thresResults = new Hashtable<String, Object>();

            // If the resultset is empty, then return without any values
            if (!hasMoreRows) {
                /**
                 *                     * Put info in session before returning 
                 */
                thresResults.put("rowsRead", "0");
                thresResults.put("pagesRead", "0");
                thresResults.put("totalPages", "0");
                thresResults.put("totalRows", "0");
                thresResults.put("threadRunning", "false");
                Session sess = Service.getSession();
                // Results are kept in the caller's session under repoPath. Without a session there
                // is nowhere to put them, so the call fails instead of returning a repoPath that
                // leads nowhere.
                if (sess == null) {
                    throw new ServiceException(SystemLog2.clientFormat(3, 1030));
                }
                sess.put(getRepoPath(), thresResults);

                if (DEBUG) {
                    log(getRepoPath(), "No data found. Results in Session object");
                }
                Debug2.log(9, "No data found. Results in session object: " + getRepoPath());
                return;
            }

            Vector v;
            boolean continueLoop = true;

            while (continueLoop) {
                // Read the data from the resultset
                v = readPage();

                if (isQueryCancelled(getRepoPath())) {
                    if (DEBUG) {
                        log(getRepoPath(), "Found cancel request");
                    }
                    cleanup();
                    if (DEBUG) {
                        log(getRepoPath(), "Due to cancel request, cleaned up and exiting");
                    }
                    return;
                }

                // Write data into session object
                thresResults.put("page" + pagesRead, v);
                if (DEBUG) {
                    log(getRepoPath(), "Put page(" + pagesRead + ") in session object");
                }

                if (isRepoV2) {
                    // Keep reading while rows remain and fewer than the threshold pages have been read
                    continueLoop = (hasMoreRows && pagesRead < thresPages);
                } else {
                    // With isRepoV2 false, the loop runs until the resultset is exhausted, so
                    // every page ends up in the session and no background thread starts.
                    continueLoop = hasMoreRows;
                }
            }
            thresResults.put("rowsRead", "" + totalRows);
            thresResults.put("pagesRead", "" + pagesRead);

            // If there are more rows coming then start a new thread
            if (hasMoreRows) {
                // createInfoRecord runs before runner.start so the cache info record already shows
                // threadRunning as true and carries thresPages. getPage and findLastPageNumber
                // read these while the thread is still working.
                runner = new Thread(this);
                createInfoRecord();
                if (isQueryCancelled(getRepoPath())) {
                    if (DEBUG) {
                        log(getRepoPath(), "Found cancel request");
                    }
                    cleanup();
                    if (DEBUG) {
                        log(getRepoPath(), "Due to cancel request, cleaned up and exiting");
                    }
                    return;
                }
                if (DEBUG) {
                    log(getRepoPath(), "Resultset has more than threadhold rows; Starting background thread to read rest of the results");
                }
                runner.start();
                threadStarted = true;
                // -1 in totalPages and totalRows means the total is not known yet. getPage then
                // asks the cache info record, which the background thread keeps up to date.
                thresResults.put("totalPages", "-1");
                thresResults.put("totalRows", "-1");
                thresResults.put("threadRunning", "true");
                Debug2.log(9, "Written " + thresPages + " page(s) in session: " + getRepoPath());
            } else {
                // Since we are here; it means this is the last page in the resultset
                thresResults.put("totalPages", "" + totalPages);
                thresResults.put("totalRows", "" + totalRows);
                thresResults.put("threadRunning", "false");
                Debug2.log(9, "Query finished. All the pages in session object: " + getRepoPath());
                if (DEBUG) {
                    log(getRepoPath(), "Query finished, all pages written to Session object");
                }
            }

            /** write the pages to the session
             * object, so that they will be served from
             * session till the query thread is completed
             */
            Session sess = Service.getSession();
            /**
             * no session available
             */
            if (sess == null) {
                throw new ServiceException(SystemLog2.clientFormat(3, 1030));
            }
            sess.put(getRepoPath(), thresResults);

            return;
        } /**
         * we need a custom tn sql error handler here...
         */
        catch (SQLException sqlex) {
            // The handler's return value replaces conn, and the finally block then restores
            // isolation and releases that connection.
            conn = Datastore.handleSQLException(conn, sqlex);
            exception = true;
            throw sqlex;

        } catch (Throwable t) {
            conn = Datastore.handleSQLException(conn, t);
            exception = true;
            // Any other failure is wrapped in a ServiceException that keeps the original stack
            // trace, so callers only ever see SQLException or ServiceException.
            ServiceException se = new ServiceException(t);
            se.setStackTrace(t.getStackTrace()); 
            throw se;
        } /**
         * we don't need in-mem data in case of an exception, or if
         * there is nothing more to fetch from the db
         */
        finally {
            // Once the background thread has started, it owns rs, stmt and conn, and the finally
            // block in execute releases them. Closing them here would cut off that thread.
            if (!threadStarted) {
                SQLWrappers.close(rs);
                SQLWrappers.close(stmt);
                // The isolation level saved in the constructor is restored before the connection
                // goes back to the pool, so later users of that pooled connection keep their
                // original level.
                if(readUnCommitted) {
                    conn.setTransactionIsolation(currentIsolation);
                }
                Datastore.releaseConnection(conn);
                rs = null;
                stmt = null;
                conn = null;
            }
        }

    } // end of processPaging

    /**
     * This executes the query
     *
     * @exception SQLException if any SQL error occurs
     */
    protected void executeQuery() throws SQLException {
        rs = stmt.executeQuery();
        queryExecuted = true;
        // Advancing once here leaves the cursor on the first row, so readPage can read it
        // directly. On an empty resultset hasMoreRows stays false, and callers check it before
        // reading.
        hasMoreRows = rs.next();
    }

    /**
     * This reads a page of data from the resultset opened by the SQL query.
     *
     * @exception SQLException if any SQL error occurs
     */
    protected Vector readPage()
            throws SQLException, ParseException {
        int i; // loop counter
        int key_cnt;   // Number of keys per record
        int currentRow; // Current row number in vector
        IData dataRow;
        IDataCursor cur;
        Vector data;           // Set of rows returned on this page

        // Set of rows returned on this page
        data = new Vector();
        // How may IData keys will be stored per row
        key_cnt = keys.length;

        // readPage must only be called while hasMoreRows is true, meaning executeQuery or the
        // previous page has already placed the cursor on a row. Otherwise the first getString call
        // reads a row that does not exist.
        currentRow = -1;

        // Loop over the rows of this page
        do {

            // Create IData object to be used to return this row's info
            dataRow = IDataFactory.create(key_cnt);
            cur = dataRow.getCursor();

            // Loop over columns in the row
            for (i = 0; i < key_cnt; i++) {
                if (Query.isTimestampColumn(keys[i])) {
                    if (isMWS) {
                        cur.insertAfter(keys[i], getTime(SQLWrappers.getTimestamp(rs, i + 1)));
                    } else {
                        // Without MWS, timestamps are returned as formatted text in the JVM's
                        // default time zone. With MWS they are returned as epoch milliseconds. A
                        // SQL NULL is stored as null in both cases.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        /**
                         * if value is null set it to null
                         */
                        Timestamp ts = SQLWrappers.getTimestamp(rs, i + 1);
                        if (ts != null) {
                            long millis = ts.getTime();
                            cur.insertAfter(keys[i], sdf.format(new Timestamp(millis)));
                        } else {
                            cur.insertAfter(keys[i], null);
                        }
                    }
                } else if ((keys[i].equals("CorporationName") && isMWS) || (keys[i].equals("UnitName") && isMWS) || (keys[i].equals("SenderName") && isMWS)
                         || (keys[i].equals("ReceiverName") && isMWS) || (keys[i].equals("SenderUnitName") && isMWS) || (keys[i].equals("ReceiverUnitName") && isMWS)
                           || (keys[i].equals("r.CorporationName") && isMWS) || (keys[i].equals("r.UnitName") && isMWS) || (keys[i].equals("SenderCorp") && isMWS)
                     || (keys[i].equals("SenderUnit") && isMWS) || (keys[i].equals("ReceiverCorp") && isMWS) || (keys[i].equals("ReceiverUnit") && isMWS)
                     || (keys[i].equals("PartnerCorp") && isMWS) ||  (keys[i].equals("PartnerUnit") && isMWS)
                    || (keys[i].equals("AgreementID") && isMWS && this.queryObject instanceof TPAQuery)
                    || (keys[i].equals("AttributeName") && isMWS) || (keys[i].equals("AttributeDescription") && isMWS) ){
                    //Base64-encode these columns for MWS
                    cur.insertAfter(keys[i], Base64.encodeUTF8(rs.getString(i + 1)));

                } else {                                
                    String value = rs.getString(i + 1);
                    if(null != value) {
                        // Values of numeric attributes are reformatted with
                        // tn.decimalFormatPattern, and every other column is stored as the raw
                        // string. A SQL NULL skips the lookup and is stored as null.
                        BizDocAttribute attr = BizDocAttributeStore.getByName(keys[i], false);
                        if(null != attr && attr.isNumeric()) {
                            String pattern = System.getProperty("tn.decimalFormatPattern");
                            value = I18NUtil.formatNumber(Double.parseDouble(value), pattern);                            
                        }
                    }
                    cur.insertAfter(keys[i], value);
                }
            }

            // Clean up row IData object and push it into Vector
            cur.destroy();
            data.addElement(dataRow);
            dataRow = null;
            currentRow++;
            totalRows++;

            // Catch next row and return if this is the last row
            hasMoreRows = rs.next();

			// If we have set maxrows and we have already found those rows, break from loop
            if (maxRows > 0 && currentRow >= maxRows) {
                hasMoreRows = false;
            }

            // Both pagesRead and totalPages count the final page here. writePage and the session
            // keys "page" + pagesRead rely on them already holding the number of the page just
            // read, so pages are numbered from 1.
            if (!hasMoreRows) {
                if (pagingEnabled) {
                    pagesRead++;
                    totalPages++;
                    return data;
                } else {
                    // Without paging, this one call reads the whole resultset into a single
                    // Vector, because the page_sz check further down is skipped.
                    results = data;
                    return data;
                }
            }

            // currentRow starts at -1 and is incremented after each row, so a page closes once it
            // holds page_sz rows. For example, with page_sz 20 the page returns after rows 0 to
            // 19, and currentRow goes back to -1 for the next call.
            if (pagingEnabled && (currentRow >= (page_sz - 1))) {
                currentRow = -1;
                pagesRead++;
                totalPages++;
                return data;
            }
        } while (true);
    } // end of readpage

    /**
     * This gets a page from the result set
     *
     			* @exception IOException if any error occurs reading from cache
     */
    public static IData getPage(String repoPath, int pageNum)
            throws IOException, ServiceException {
        int i;
        IData pipe;

        pipe = IDataFactory.create();
        if (pageNum <= 0) {
            SystemLog2.log(8, 4, 1001);
            Vector err = new Vector();
            err.addElement(EXMLException.fromResource(4, "1001", "", "", null, null));
            ValuesEmulator.put(pipe, "errors", err);
            return pipe;
        }

        if (DEBUG) {
            log(repoPath, "Got a getPage request for page " + pageNum);
        }

        /**
         * pages will first be served from session objects,
         * so 1st check for the session object - if tn session
         * has the page, return it from there, else 2nd check for if the page in cache
         */
        Session sess = Service.getSession();
        if (sess != null) {
            Hashtable sessData = (Hashtable) sess.get(repoPath);
            if (sessData != null) {

                // The session entry stores threadRunning as the String "true" or "false". Anything
                // other than "false" is treated as still running.
                boolean threadRunning = !((String) sessData.get("threadRunning")).equals("false");
                int sessTotPages = 0;
                // Once the synchronous read has finished the whole query, the session total is
                // final, and a page number beyond it returns an empty pipe with no "page" key.
                if (!threadRunning) {
                    sessTotPages = Integer.parseInt((String) sessData.get("totalPages"));
                    if (sessTotPages < pageNum) {
                        return pipe;
                    }
                }

                Vector page = (Vector) sessData.get("page" + pageNum);
                if (page != null) {
                    // Insert the vector into the result and proper page number
                    IDataCursor cur = pipe.getCursor();
                    cur.first();
                    cur.insertAfter("page", page);

                    if (!threadRunning) {
                        cur.insertAfter("pagesRead", (String) sessData.get("pagesRead"));
                        cur.insertAfter("rowsRead", (String) sessData.get("rowsRead"));
                        cur.insertAfter("threadRunning", "false");
                        cur.insertAfter("totalPages", (String) sessData.get("totalPages"));
                        cur.insertAfter("totalRows", (String) sessData.get("totalRows"));
                        cur.insertAfter("errors", new Vector());
                    } else {
                        // The session only holds the first pages, so while a thread is running the
                        // live counts come from the cache info record instead of the stale session
                        // Strings.
                        threadRunning = QueryResult.isThreadRunning(repoPath);
                        cur.insertAfter("pagesRead", "" + QueryResult.getPagesRead(repoPath));
                        cur.insertAfter("rowsRead", "" + QueryResult.getRowsRead(repoPath));
                        cur.insertAfter("threadRunning", "" + threadRunning);
                        if (!threadRunning) {
                            cur.insertAfter("totalPages", "" + QueryResult.getTotalPages(repoPath));
                            cur.insertAfter("totalRows", "" + QueryResult.getTotalRows(repoPath));
                        } else {
                            cur.insertAfter("totalPages", "-1");
                            cur.insertAfter("totalRows", "-1");
                        }
                        cur.insertAfter("errors", QueryResult.getErrors(repoPath));
                    }
                    cur.destroy();
                    return pipe;
                }
            }
        }
        // Attempt to read data from the cache
        ICache cache = getCache();
        if (cache == null) {
            return pipe;
        }
        /**
         * If the page requested is viewable directly as part of session object, do not retrieve from cache
         */
        int thresPages = getThresPages(repoPath);
        // A page number within thresPages belongs to the session. Reaching this point for such a
        // page means the session entry is missing, for example in another session, and the cache
        // never holds those pages.
        if (pageNum <= thresPages) {
            SystemLog2.log(9, 4, 1012);
            Vector v = new Vector();
            v.addElement(EXMLException.fromResource(4, "1012", "", "", null, null));
            ValuesEmulator.put(pipe, "errors", v);
            return pipe;
        }

        int pagesRead = getPagesRead(repoPath);
        boolean threadRunning = isThreadRunning(repoPath);
        // If the thread has ended and never reached this page, the page does not exist, so an
        // empty pipe is returned without waiting.
        if (!threadRunning && (pagesRead < pageNum)) {
            return pipe;
        }

        // TIME_TO_WAIT 500 gives 100 empty loop passes between checks, or 300 for page 1, which is
        // the first page the background thread must produce when no threshold applies.
        int wait = TIME_TO_WAIT / 5;
        if (pageNum == 1) {
            wait = TIME_TO_WAIT * 3 / 5;
        }
        // Since args were valid wait until data exists or a timeout is reached

        long start = System.currentTimeMillis();
        long now = start;
        while (pagesRead < pageNum) {
            now = System.currentTimeMillis();
            // GETPAGE_TIMEOUT is 600000 ms, or 10 minutes, after which the caller gets error 1013
            // in "errors" instead of a page.
            if ((now - start) >= GETPAGE_TIMEOUT) {
                SystemLog2.log(9, 4, 1013);
                Vector v = new Vector();
                v.addElement(EXMLException.fromResource(4, "1013", "", "", null, null));
                ValuesEmulator.put(pipe, "errors", v);
                return pipe;
            }
            // Delay some time before checking again
            for (i = 0; i < wait; i++) {
            }
            // If the thread has ended and the requested page does not exist in cache, return
            threadRunning = isThreadRunning(repoPath);
            // Both values are read again on every pass, because the background thread updates the
            // info record after each page it writes.
            pagesRead = getPagesRead(repoPath);
            if (!threadRunning && (pagesRead < pageNum)) {
                return pipe;
            }
        }

        Vector page = (Vector) cache.get((repoPath + "_page" + pageNum));

        // Insert the vector into the result and proper page number
        pipe = IDataFactory.create(7); // max-size of the hash is 7
        IDataCursor cur = pipe.getCursor();
        cur.first();
        cur.insertAfter("page", page);

        cur.insertAfter("pagesRead", "" + pagesRead);
        cur.insertAfter("rowsRead", "" + getRowsRead(repoPath));
        threadRunning = isThreadRunning(repoPath);
        cur.insertAfter("threadRunning", "" + threadRunning);
        if (!threadRunning) {
            cur.insertAfter("totalPages", "" + getTotalPages(repoPath));
            cur.insertAfter("totalRows", "" + getTotalRows(repoPath));
        } else {
            cur.insertAfter("totalPages", "-1");
            cur.insertAfter("totalRows", "-1");
        }
        cur.insertAfter("errors", getErrors(repoPath));
        cur.destroy();

        return pipe;
    } // end of getPage

    /**
     * Returns true if the cancel
     * flag for a given queryID has been set
     *
     * @param rPath UniqueID of the query to check
     * @exception ServiceException if there is no cache
     */
    public static boolean isQueryCancelled(String rPath)
            throws ServiceException {
        ICache cache = getCache();
        // Cancel checks need the cache, so paged processing fails with a ServiceException when no
        // cache could be created.
        if (cache == null) {
            throw new ServiceException(SystemLog2.clientFormat(2, 9008));
        }
        Object o = cache.get((rPath + "_cancelled"));
        if (o != null) {
            return ((Boolean) o).booleanValue();
        }
        return false;
    }

    /**
     * Sets the cancel flag for a given queryID
     */
    public static void setQueryCancelled(String rPath) {
        // If there is no cache, do nothing
        if (getCache() != null) {
            // The flag lives in the shared cache under repoPath + "_cancelled", so any thread or
            // request can cancel the query by its repoPath alone.
            getCache().put((rPath + "_cancelled"), Boolean.TRUE);
            if (DEBUG) {
                log(rPath, "Cancel : Got a cancel request from thread " + Thread.currentThread().hashCode());
            }
        }
    }

    /**
     * Returns True is the background thread for the queryid
     * is still running and False if it either Ended, Finished or was Cancelled
     *
     * @param rPath Unique id of the query
     */
    public static boolean isThreadRunning(String rPath) {
        // getInfoRecord never returns null. A missing record comes back as an empty Hashtable, so
        // every getter falls back to its default: false here and -1 in the numeric getters.
        Hashtable info = getInfoRecord(rPath);
        Object o = info.get("threadRunning");
        if (o != null) {
            return ((Boolean) o).booleanValue();
        }
        return false;
    }

    /**
     * Returns thresPages for the given queryId
     *
     * @param rPath Unique id of the query
     */
    public static int getThresPages(String rPath) {
        Hashtable info = getInfoRecord(rPath);
        Integer thresPages = (Integer) info.get("thresPages");
        if (thresPages != null) {
            return thresPages.intValue();
        }
        return -1;
    }

    /**
     * returns the number of pages written by the background thread
     *
     * @param rPath queryId associated with the set of pages
     */
    public static int getPagesRead(String rPath) {
        Hashtable info = getInfoRecord(rPath);
        Integer pagesRead = (Integer) info.get("pagesRead");
        if (pagesRead != null) {
            return pagesRead.intValue();
        }
        return -1;
    }

    /**
    * returns the number of rows written by the background thread
    *
    * @param rPath queryid associated with set of pages
    */
    public static long getRowsRead(String rPath) {
        Hashtable info = getInfoRecord(rPath);
        Long rowsRead = (Long) info.get("rowsRead");
        if (rowsRead != null) {
            return rowsRead.longValue();
        }
        return -1;
    }

    /**
     * returns the total number of pages of the query result
     *
     * @param rPath queryid associated with set of pages
     */
    public static int getTotalPages(String rPath) {
        Hashtable info = getInfoRecord(rPath);
        Integer thresPages = (Integer) info.get("totalPages");
        if (thresPages != null) {
            return thresPages.intValue();
        }
        return -1;
    }

    /**
     * returns the total number of rows of the query result
     *
     * @param rPath queryid associated with set of results
     */
    public static long getTotalRows(String rPath) {
        Hashtable info = getInfoRecord(rPath);
        Long totalRows = (Long) info.get("totalRows");
        if (totalRows != null) {
            return totalRows.longValue();
        }
        return -1;
    }

    /**
     * Returns a Vector of errors occurred for the given queryID
     *
     * @param rPath queryid associated with set of results
     *
     */
    public static Vector getErrors(String rPath) {
        Hashtable info = getInfoRecord(rPath);
        return (Vector) info.get("errors");
    }

    /**
    * returns the Vector of errors if successfull, else null
    *
    * @param rPath queryid associated with set of results
    */
    public static Vector addError(String rPath, EXMLException e) {
        Hashtable info = getInfoRecord(rPath);
        // Because getInfoRecord returns an empty table when no record exists, this branch is not
        // taken. An error for an unknown repoPath creates a new info record that holds only
        // "errors".
        if (info == null) {
            return null;
        }

        Vector err = (Vector) info.get("errors");
        if (err == null) {
            err = new Vector();
        }
        err.addElement(e);
        info.put("errors", err);
        // The info record is read and written back as a whole, so the change only takes effect
        // once it is put back into the cache. The synchronized accessors guard each read and each
        // write separately, not the pair.
        setInfoRecord(rPath, info);
        return err;
    }

    public static Vector addError(String rPath, Throwable t) {
        Hashtable info = getInfoRecord(rPath);
        if (info == null) {
            return null;
        }

        Vector err = (Vector) info.get("errors");
        if (err == null) {
            err = new Vector();
        }
        err.addElement(t);
        info.put("errors", err);
        setInfoRecord(rPath, info);
        return err;
    }

    /**
     * Unregister the query; This includes,
     *	  - Cancel the running query, or
     *	  - Remove the cache
     *
     * @param repoPath Query repo path
     */
    public static void unregister(String repoPath) {
        try {
            // A running query is only flagged here. The background thread checks the flag after
            // each page and removes the cache entries itself. A finished query has its entries
            // removed right away.
            if (isThreadRunning(repoPath)) {
                QueryResult.setQueryCancelled(repoPath);
            } else {
                QueryResult.removeQryCache(repoPath);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Removes query cache for given queryid
     * 
     			* @param repoPath queryid associated with set of results
     */
    private static void removeQryCache(String repoPath) {
        int totalPages = QueryResult.getTotalPages(repoPath);
        ICache cache = getCache();
        if (cache != null) {
            // Pages are numbered from 1 up to totalPages
            for (int i = 0; i <= totalPages; i++) {
                try {
                    cache.remove((repoPath + "_page" + i));
                } catch (Exception e) {
                }

            }
            cache.remove((repoPath + "_info"));
            if (DEBUG) {
                log(repoPath, "RemoveQryCache : Removed query result from cache");
            }
        }
    }

    /**
	 * Removes all query caches
	 * 
	 */
    public static int removeAllQueryResults() {
        ICache cache = getCache();
        if (cache != null) {

            int total = cache.size();

            cache.clear();

            if (DEBUG) {
                log("TNQueryResults_*", "Removed all query results from cache");
            }

            // The number of entries removed is the cache size before the clear minus whatever
            // remains after it. This clears every entry in the shared query cache, not only the
            // ones for a single query.
            return (total - cache.size());
        }
        return 0;
    }

    /**
     * run() is the start point for the background threads.
     * It merely calls the execute method.
     */
    @Override
    public void run() {
        try {
            SystemLog2.log(9, "Query thread started. Repo path: " + repoPath);
            // IOException and ServiceException from the thread are dropped, so a caller only sees
            // a failure through the "errors" entry in the info record.
            execute();
        } catch (IOException ex) {
        } catch (ServiceException ex) {
        } catch (SQLException ex) {
            SystemLog2.log(9, "QryResult: SQL Exception while executing query: " + ex);
            try {
                QueryResult.addError(getRepoPath(), EXMLException.fromResource(4, "1014",
                        "", "", null, ex));
            } catch (Exception ex2) {
            }

            // execute has already passed the exception to the handler and recorded it with
            // addError. By this point conn has been released and set to null.
            Datastore.handleSQLException(conn, ex);
        }

    }

    /**
     * Reads the rest of the data and writes
     * its pages to the cache
     */
    protected void execute()
            throws SQLException, IOException, ServiceException {
        Vector data;
        data = new Vector();
        try {
            if (pagingEnabled) {
                // Check for a cancel request before running the query
                if (isQueryCancelled(repoPath)) {
                    cleanup();
                    return;
                }
            }

            // In threshold mode, processPaging has already run the query and read the first pages
            // on the calling thread, so the thread continues from the current cursor position
            // instead of running the query again.
            if (!queryExecuted) {
                executeQuery();
            }

            // If resultset is empty then return
            if (!hasMoreRows) {
                // A non-paged empty result hands back an empty Vector, so callers get zero rows
                // rather than null.
                if (!pagingEnabled) {
                    results = data;
                    return; // We do not update Info Record yet.
                }

                if (isQueryCancelled(repoPath)) {
                    if (DEBUG) {
                        log(getRepoPath(), "Found cancel request");
                    }
                    cleanup();
                    if (DEBUG) {
                        log(getRepoPath(), "Due to cancel request, cleaned up and exiting");
                    }
                    return;
                }

                // Store the row and thread stats into the cache
                setTotalRows();
                setTotalPages();
                setThreadRunning(false);
                return;
            }

            while (true) {
                // Read the page of data from resultset
                data = readPage();

                // Without paging, all the rows are kept in results
                if (!pagingEnabled) {
                    results = data;
                    return;
                }

                // Check to see if the query is requested to cancel
                if (isQueryCancelled(repoPath)) {
                    if (DEBUG) {
                        log(getRepoPath(), "Found cancel request");
                    }
                    cleanup();
                    if (DEBUG) {
                        log(getRepoPath(), "Due to cancel request, cleaned up and exiting");
                    }
                    return;
                }

                if (!hasMoreRows) {
                    // This is the last page of data
                    writePage(data, true);
                    return;
                } else {
                    writePage(data, false);
                }
            }
        } // end of try
        /**
         * we need a custom tn sql error handler here...
         */
        catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            if (DEBUG) {
                log(getRepoPath(), "Background thread exception : " + sqlex.getMessage());
            }
            addError(getRepoPath(), sqlex);
            setThreadRunning(false);
            throw sqlex;
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            // Runs for every exit path, cancel and empty result included, so the connection taken
            // in the constructor is always restored and released once this method has run.
            SQLWrappers.close(rs);
            SQLWrappers.close(stmt);
            if(readUnCommitted) {
                conn.setTransactionIsolation(currentIsolation);
            }
            Datastore.releaseConnection(conn);
            rs = null;
            stmt = null;
            conn = null;
            if (DEBUG) {
                log(getRepoPath(), "Background thread completed execution");
            }
        }
    }

    /**
     * Put the given vector into the cache under the current page number
     *
     */
    protected boolean writePage(Vector data, boolean lastPage)
            throws IOException {
        // Write the page to the cache
        ICache cache = getCache();
        // pagesRead has already been incremented by readPage, so this key matches the page number
        // that getPage asks for.
        cache.put((getRepoPath() + "_page" + pagesRead), data);
        if (DEBUG) {
            log(getRepoPath(), "Written page(" + pagesRead + ") to cache");
        }
        // Now write the cache stats
        if (lastPage) {
            // The totals are written before setLastPage counts the page and clears threadRunning,
            // so a reader that sees the last page or a finished thread also sees the final totals.
            setRowsRead();
            setTotalRows();
            setTotalPages();
            setLastPage();
        } else {
            setPagesRead();
            setRowsRead();
        }
        return true;
    }

    /**
     * Sets the repository path to a unique name
     * provided queryId is not supplied by the caller
     */
    protected void setUniqueID(String queryId) {
        // Get query id from the caller
        String rPath = null;
        if (queryId == null || queryId.length() == 0) {
            // Without a query id, a name from Counter.next() is used, so instances in this JVM get
            // distinct repoPaths. A supplied id is used as it stands and shares cache keys with
            // any other query given the same id.
            rPath = "TNQueryResults_" + Counter.next();
        } else {
            rPath = queryId;
        }

        setRepoPath(rPath);
    }

    /**
     * Creates the info record for this query in the cache
     *
     */
    protected void createInfoRecord() {
        Hashtable<String, Object> info = getInfoRecord(getRepoPath());

        // All counters are boxed as Integer, except rowsRead, which comes from the long totalRows,
        // and totalRows. The getters cast to exactly these types.
        info.put("thresPages", thresPages);
        info.put("pagesRead", pagesRead);
        info.put("rowsRead", totalRows);
        info.put("totalPages", totalPages);
        info.put("threadRunning", Boolean.TRUE);
        // A Long value is stored so the (Long) cast in getTotalRows works. A plain -1 would be
        // boxed as an Integer and make that cast fail.
        info.put("totalRows", -1L);	// put -1L to force the return type to be a 64bit long
        info.put("errors", new Vector());
        // For the PreparedStatement constructor, sql is the empty string.
        info.put("sql", sql);
        // In non-paged mode page_sz is never set, so it stays 0.
        info.put("pageSize", page_sz);
        info.put("startTime", (new Timestamp(System.currentTimeMillis())).toString());

        setInfoRecord(getRepoPath(), info);
    }

    /**
     * Sets the repository path to string passed in
     */
    protected void setRepoPath(String rPath) {
        this.repoPath = rPath;
    }

    /**
     * This returns the respository path (which is the unique queryid)
     * associated with this query object instance
     *
     */
    protected String getRepoPath() {
        return repoPath;
    }

    /**
     * To set the total number of rows in the info record
     */
    protected void setTotalRows() {
        Hashtable info = getInfoRecord(getRepoPath());
        info.put("totalRows", totalRows);
        setInfoRecord(getRepoPath(), info);
    }

    /**
     * To set the total number of pages
     */
    protected void setTotalPages() {
        Hashtable info = getInfoRecord(getRepoPath());
        info.put("totalPages", totalPages);
        setInfoRecord(getRepoPath(), info);
    }

    /**
     * To set the number of pages written to the cache
     */
    protected void setPagesRead() {
        Hashtable info = getInfoRecord(getRepoPath());
        info.put("pagesRead", (pagesRead));
        setInfoRecord(getRepoPath(), info);
    }

    /**
     * To set the result of last page written to the cache
     */
    protected void setLastPage() {
        Hashtable info = getInfoRecord(getRepoPath());
        info.put("pagesRead", (pagesRead));
        info.put("threadRunning", Boolean.FALSE);
        info.put("finishTime", (new Timestamp(System.currentTimeMillis())).toString());
        setInfoRecord(getRepoPath(), info);
    }

    /**
     * To set the number of rows read from the resultset
     */
    protected void setRowsRead() {
        Hashtable info = getInfoRecord(getRepoPath());
        info.put("rowsRead", (totalRows));
        setInfoRecord(getRepoPath(), info);
    }

    /**
     * This sets the thread status in the info record
     */
    protected void setThreadRunning(boolean state) {
        Hashtable info = getInfoRecord(getRepoPath());
        info.put("threadRunning", state);
        setInfoRecord(getRepoPath(), info);
    }

    /**
     * Removes the cached results of this query
     */
    protected void cleanup() {
        removeQryCache(getRepoPath());
    }

    /**
	 * Returns the time of the Timestamp in milliseconds as a string,
	 * or null if the Timestamp is null
	 */
    private String getTime(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        return Long.toString(timestamp.getTime());
    }

    /**
     * Releases the statement and connection if still held
     */
    @Override
    protected void finalize() {
        // Covers an instance that is dropped before any read released its statement and
        // connection, for example a paged query that was never started. The isolation level is
        // restored first, as in the other release paths.
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
        if (conn != null) {
            if(readUnCommitted) {
                try {
                    conn.setTransactionIsolation(currentIsolation);
                } catch (SQLException e) {
                    Datastore.handleSQLException(conn, e);
                }
            }
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Find the last page number for the given repo path
     */
    public static int findLastPageNumber(String repoPath)
            throws EXMLException, ServiceException {
        int wait, i;
        long start, now;
        /**
         * 1st check the session object - if the query
         * has finished there, return its total pages, else check the cache
         */
        Session sess = Service.getSession();
        if (sess != null) {
            boolean threadRunning;
            Hashtable sessData = (Hashtable) sess.get(repoPath);
            if (sessData != null) {
                // Only a finished session entry gives a final answer. A running one falls through
                // to the cache, which is where the background thread reports completion.
                threadRunning = !((String) sessData.get("threadRunning")).equals("false");

                if (!threadRunning) {
                    return Integer.valueOf((String) sessData.get("totalPages")).intValue();
                }
            }
        }

        // Attempt to read data from the cache
        ICache cache = getCache();
        if (cache == null) {
            return -1;
        }

        // Find out if the background thread is running; if not, just return the last page number in cache
        boolean threadRunning = isThreadRunning(repoPath);
        // If no thread is running, the stored total is returned, which is -1 when no info record
        // exists.
        if (!threadRunning) {
            return getTotalPages(repoPath);
        }

        // Wait until the thread finishes or a timeout is reached
        wait = TIME_TO_WAIT / 5;

        start = System.currentTimeMillis();
        now = start;
        threadRunning = isThreadRunning(repoPath);
        while (threadRunning) {
            now = System.currentTimeMillis();
            if ((now - start) >= GETPAGE_TIMEOUT) {
                SystemLog2.log(9, 4, 1013);
                throw EXMLException.fromResource(4, "1013", "", "", null, null);
            }
            // Delay some time before checking again
            for (i = 0; i < wait; i++) {
            }

            threadRunning = isThreadRunning(repoPath);
            // The pause between checks grows by 10 loop passes each time, so polling slows down
            // the longer the thread runs.
            wait += 10;
        }

        // return total number of pages read
        return getPagesRead(repoPath);
    }

    /**
     * Returns the query results cache, creating it on first use
     */
    public static ICache getCache() {
        // The cache is created once and shared as a static across all queries. If creation fails,
        // null is returned and the next call tries again.
        if (QRY_CACHE != null) {
            return QRY_CACHE;
        }
        com.wm.util.Config.getProperty("watt.server.cluster.cacheType");
        try {
            QRY_CACHE = new EhCacheImpl();
            if (DEBUG) {
                log("TNQueryResults_*", "Cache initialization finished");
            }
        } catch (Exception e) {
            if (DEBUG) {
                log("TNQueryResults_*", "Exception occured while initializing Cache, error message=" + e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
        return QRY_CACHE;
    }

    /**
     * Gets Info record for the given queryId from cache
     * @param queryId queryid associated with set of results
     */
    private static synchronized Hashtable<String, Object> getInfoRecord(String queryId) {
        ICache cache = getCache();
        // A cache miss returns null, which is swapped for an empty table below, so callers never
        // need a null check.
        Hashtable info = new Hashtable();
        if (cache != null) {
            info = (Hashtable) cache.get(queryId + "_info");
        }
        if (info != null) {
            return info;
        } else {
            return new Hashtable<String, Object>();
        }
    }

    /**
     * Sets Info record for the given queryId in cache
     * @param queryId queryid associated with set of results
     * @param info Info Hashtable
     */
    private static synchronized void setInfoRecord(String queryId, Hashtable<String, Object> info) {
        ICache cache = getCache();
        if (cache != null) {
            cache.put(queryId + "_info", info);
        }
    }

    /**
     * set debug mode
     * @param flag true if debug enabled
     */
    static public void setDebug(String flag) {
        if (flag != null && flag.equals("true")) {
            DEBUG = true;
        } else {
            DEBUG = false;
        }
    }

    /**
     * get debug mode
     * @return true if debug is enabled
     */
    static public boolean getDebug() {
        return DEBUG;
    }

    /**
     * Print a string to the log file
     * @param queryId queryId associated with the logging event
     * @param msg Message to be logged
     */
    private static void log(String queryId, String msg) {
        // Logged through logCritical so these debug lines appear whatever the server log level is.
        // They are only emitted when DEBUG is set.
        SystemLog2.logCritical(" : [queryId=" + queryId + "] " + msg);
    }

}
// End of Query Result
