/*
 * Reads and writes business documents (BizDocEnvelope) and their content parts over JDBC, using
 * named SQL looked up through SQLStatements. Most public methods borrow a connection from
 * Datastore, delegate to an overload that takes the connection, pass any SQLException through
 * Datastore.handleSQLException and release the connection in finally. Parts whose storage type is
 * empty or "database" are read into byte arrays. Other parts are streamed into Reservations and
 * cached in BizDocContentCacheMgr by document id and part name, so a later read can reuse them.
 * Two static sets cache the known routing and user statuses, and insert writes the header,
 * attributes, errors and content in one manual transaction before it publishes an event.
 */
package com.wm.app.tn.db;

import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaUtils;
import com.zallador.app.tn.eda.EventTypes;
import com.wm.app.tn.doc.BizDocContentCacheMgr;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeReg;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.route.RoutingConstants;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Strings;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Package-private, and every method is static, so the two status sets below are shared by all
 * callers in the JVM.
 */
class BDSingleDocOperations {
	
	/**
	 * Known routing statuses. loadRoutingStatus replaces this set with the distinct database
	 * values plus the RoutingConstants list, and both insertUniqueRoutingStatus overloads add to
	 * it while holding its lock.
	 */
	private static HashSet<String> routingStatusList = new HashSet<>();
	/**
	 * Known user statuses. The getUserStatusList methods load it lazily when it is empty,
	 * loadUserStatus swaps in a freshly built set, and changeStatus adds new values under its
	 * lock.
	 */
	private static HashSet<String> userStatusList = new HashSet<>();
	/**
	 * Name of the system property that loadUserStatus reads. Its value, 100 by default, caps the
	 * rows fetched; a non-positive or unparsable value leaves the query uncapped.
	 */
	static final String MAXROWS = "tn.userList.maxrows";
	
	/**
	 * Marks the given document as accepted by the poller, using the error
	 * variant of the statement when the input 'err' is true.
	 * 
	 * @param rec_id Receive Service ID
	 * @param doc_id Internal Document ID 
	 * @param err Indicates whether the error variant of the statement is used
	 * @return Indicates whether the operation has succeeded (true) or failed (false)
	 * @throws SQLException When any SQL Error occurs
	 */
	public static boolean accept(String rec_id, String doc_id, boolean err) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			// The log arguments run document, receive service, flag, which is not the order of the
			// two binds below.
			String[] args = { doc_id, rec_id, Boolean.toString(err) };
			SystemLog2.log(8, 0, 2177, args);

			conn = Datastore.getConnection();
			// Both named statements take the same two binds: the receive service id first, then
			// the document id.
			stmt = err ? SQLStatements.prepareStatement(conn, "bd.poll.accerr") : SQLStatements.prepareStatement(conn, "bd.poll.accept");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, rec_id);
			SQLWrappers.setCharString(stmt, 2, doc_id);
			// True only when exactly one row changed; zero or several updated rows give false.
			return stmt.executeUpdate() == 1;

		} catch (SQLException sqlex) {
			// handleSQLException may hand back a different connection; assigning it to conn makes
			// finally release the returned one.
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Runs the bd.poll.queue update for one document id and reports true only when exactly one row
	 * changed.
	 */
	public static boolean queue(String doc_id) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "bd.poll.queue");
			SQLWrappers.setCharString(stmt, 1, doc_id);
			return stmt.executeUpdate() == 1;

		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}
	
	/**
	 * Reads one document from the live tables: passing null as archive makes the connection-taking
	 * get choose the non-archive statements.
	 */
	public static BizDocEnvelope get(String doc_id, boolean content, String[] includeParts, String[] excludeParts) throws Exception {
		Connection conn = Datastore.getConnection();
		try {
			return BDSingleDocOperations.get(conn, doc_id, content, includeParts, excludeParts, null);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Bulk read wrapper that passes a null archive, although the content and large-part queries
	 * inside choose their SQL from Config.isMWSArchiveQuery instead.
	 */
	public static BizDocEnvelope[] get(String[] doc_ids, boolean contents, boolean attribs, boolean errors) throws Exception {
		Connection conn = Datastore.getConnection();
		try {
			return BDSingleDocOperations.get(conn, doc_ids, contents, attribs, errors, null);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Same as the four-argument get, but forwards archive; any non-null value selects the archive
	 * statements.
	 */
	public static BizDocEnvelope get(String doc_id, boolean content, String[] includeParts, String[] excludeParts, String archive) throws Exception {
		Connection conn = Datastore.getConnection();
		try {
			return BDSingleDocOperations.get(conn, doc_id, content, includeParts, excludeParts, archive);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	public static boolean insert(BizDocEnvelope doc, boolean content) throws Exception {
		// When the document's internal persist option is off, nothing is written: the persist
		// option becomes "persist none" and false is returned before a connection is taken.
		if (!doc.getInternalPersistOption()) {
			doc.setPersistOption("persist none");
			return false;

		} else {
			Connection conn = Datastore.getConnection();
			try {
				return BDSingleDocOperations.insert(conn, doc, content);
			} catch (SQLException sqlex) {
				conn = Datastore.handleSQLException(conn, sqlex);
				throw sqlex;
			} finally {
				Datastore.releaseConnection(conn);
			}
		}
	}

	public static boolean changeStatus(String doc_id, String sys, String usr, String dbSource) throws SQLException {
		Connection conn = Datastore.getConnection();
		try {
			// The status row is updated first. The checks below only register statuses that were
			// not yet known, and their failures are swallowed, so they never alter the returned
			// result.
			boolean changeStatus = BDSingleDocOperations.changeStatus(conn, doc_id, sys, usr, dbSource);
			
			
			if (sys != null && !sys.trim().equals("")) { // if system status is not blank or null
				if (!BizDocStore.getRoutingStatusList().contains(sys)) { // and routingstatus list does not contain system status
					// Process the new Routing Status
					try {
						// The cluster is notified only after the store call returns, so a failure
						// there skips the notification through the empty catch.
						BizDocStore.loadRoutingStatus(conn, sys); // Any Exception thrown while creating new status should be ignored
						IData input = IDataFactory.create();
						ValuesEmulator.put(input, "status", sys);
						// Notify the cluster of the new routing status
						ClusterSyncUtil.notifyChange(17, input);
					} catch (Exception e) {
						// NOOP
					}
				}
			}
			
			if (usr != null && !usr.trim().equals("")) { // if user status is not blank or null
				// getUserStatusList reloads from the database whenever the cached set is empty,
				// and it is called twice here, so an empty cache can trigger two reloads on this
				// connection.
				if (getUserStatusList(conn) != null && !getUserStatusList(conn).contains(usr))  { // and userstatus list does not contain user status
					try {
						// insertUniqueUserStatus reports SQL errors by returning false, and that
						// value is not checked here, so the set is still extended and the cluster
						// still notified.
						insertUniqueUserStatus(conn, usr); // Any Exception thrown while creating new status should be ignored
						synchronized (userStatusList) {
						userStatusList.add(usr);
						}
						IData input = IDataFactory.create();
						ValuesEmulator.put(input, "status", usr);
						// Notify the cluster of the new user status
						ClusterSyncUtil.notifyChange(22, input);
					} catch (Exception e) {
						// NOOP
					}
				}
			}
			
			// Only the outcome of the status row update is returned; the registration steps above
			// cannot change it.
			return changeStatus;
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}

	}

	public static boolean changeRepeatByOne(String doc_id, int repeatNum) throws SQLException {
		Connection conn = Datastore.getConnection();
		try {
			// The new count is derived from the caller's repeatNum, not read from the stored row.
			return BDSingleDocOperations.changeRepeatByOne(conn, doc_id, repeatNum);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	public static boolean changeRepeatByOneForResubmission(String doc_id, int repeatNum) throws SQLException {
		Connection conn = Datastore.getConnection();
		try {
			return BDSingleDocOperations.changeRepeatByOneForResubmission(conn, doc_id, repeatNum);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	public static Vector getDocInfo(String documentId, String senderId, String receiverId) throws SQLException {
		Connection conn = Datastore.getConnection();
		try {
			// Delegates to the plain-SQL lookup, which returns one IData per matching row.
			return BDSingleDocOperations.getDocInfo(conn, documentId, senderId, receiverId);
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			/*
			 * handleSQLException didn't throw the exception, so just return
			 * an empty result.
			 */
			return new Vector();
		} finally {
			Datastore.releaseConnection(conn);
		}
	}
	
	public static BizDocContentPart retrievePart(String docId, String partName) throws Exception{
		Connection conn = Datastore.getConnection();
		try {
			// Delegates with a part index of -1, so only the by-name query can be chosen.
			return retrievePart(conn, docId, partName);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
	    }
	}
	
	
	
	public static BizDocContentPart retrievePart(String docId, String partName, int partIndex) throws Exception{
		Connection conn = Datastore.getConnection();
		try {
			// A non-empty partName wins; partIndex is used only when the name is null or empty.
			return retrievePart(conn, docId, partName, partIndex);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
	    }
	}
	
	
	
	/************************************************************************
	 * * * * * * * * NON PUBLIC API SPECIFIC CALLS TO BIZDOC CLASS * * * * * *
	 ************************************************************************/

	private static boolean exists(Connection conn, String doc_id) throws SQLException, DatastoreException {
		PreparedStatement stmt = null;
		ResultSet set1 = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "bd.exists");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, doc_id);
			set1 = stmt.executeQuery();
			// True when bd.exists yields at least one row for the id; only the first row is
			// checked.
			return set1.next();

		} finally {
			SQLWrappers.close(set1);
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	
	
	/************************************************************************
	 * * * * * * * * * * * * * * * * PUBLIC API * * * * * * * * * * * * * * * * * *
	 ************************************************************************/

	/**
	 * Get multiple BizDocs.
	 * 
	 * @param conn
	 * @param doc_ids
	 * @param contents
	 * @param attribs
	 * @param errors
	 * @param archive
	 * @return
	 * @throws Exception
	 */
	public static BizDocEnvelope[] get(Connection conn, String[] doc_ids, boolean contents, boolean attribs, boolean errors,
			String archive) throws Exception {

		// The map is keyed by internal id, so repeated ids in doc_ids yield one envelope. The
		// attribute, error and content steps later attach their data to these envelopes by id.
		HashMap<String, BizDocEnvelope> bizdocsMap = new HashMap<>();
		// get documents
		PreparedStatement dynStmt1 = null;
		PreparedStatement dynStmt2 = null;
		PreparedStatement pstmt = null;
		ResultSet set1 = null;
		String prepSql = null;
		Collection<BizDocEnvelope> bizdocs = null;

		try {
			// A null array is treated as empty, which leaves the IN list as " (  ) " with no
			// markers and no bound values.
			if (doc_ids == null)
				doc_ids = new String[0];

			if (archive == null)
				prepSql = SQLStatements.getSql("bd.select.list");
			else
				prepSql = SQLStatements.getSql("bd.archive.select.list");

			StringBuffer sql = new StringBuffer();
			sql.append(prepSql);

			sql.append(" ( ");
			int i = 0;
			int last = doc_ids.length;
			// Writes one named marker per id. For example, ids A and B give " ( ?<#DocIds[0]#> ,
			// ?<#DocIds[1]#> ) ". The same text goes to getPureSQLString for preparing and to
			// getPreparedStatementBindings for position-to-value pairs.
			for (int iterator = 0; iterator < last; iterator++) {
				sql.append("?<#DocIds[" + iterator + "]#>");
				if ((iterator + 1) != last)
					sql.append(" , ");
			}
			sql.append(" ) ");

			Map<String, Object> map = new HashMap<>();
			// DocIds is added only when there are ids; for an empty array the map stays empty and
			// nothing is bound.
			if (doc_ids.length > 0) {
				map.put("DocIds", Arrays.asList(doc_ids));
			}

			pstmt = conn.prepareStatement(SQLStatements.getPureSQLString(sql.toString()));
			Map<Integer, Object> preparedStatementBindings = SQLStatements.getPreparedStatementBindings(sql.toString(), map);

			// Each bound value is cast to String, which holds because the map carries only the
			// list of document ids.
			for (Integer key : preparedStatementBindings.keySet()) {
				String v = (String) preparedStatementBindings.get(key);
				SQLWrappers.setString(pstmt, key, v);
			}

			set1 = pstmt.executeQuery();

			while (set1.next()) {
				// This unpickleDocument overload reads the document id from column 1 and the
				// header fields from the columns after it.
				BizDocEnvelope dc = unpickleDocument(set1);
				bizdocsMap.put(dc.getInternalId(), dc);
			}
			// The header result set is closed before set1 is reused for the content or large-part
			// query.
			SQLWrappers.close(set1);

			// Attributes and errors are filled into the envelopes in the map in one pass each,
			// using the same id array.
			if (attribs)
				BDDocAttributeOperations.getAttributeValues(conn, doc_ids, bizdocsMap);

			if (errors)
				BDErrorOperations.selectErrors(conn, doc_ids, bizdocsMap);
			
			// content and null content will determine if the doc is large
			boolean determineLargeDocStatus = false;
			// The separate large-part count runs only when contents are skipped. When parts are
			// loaded, getContentBytes updates the status of database-stored parts.
			if(!contents) {
				determineLargeDocStatus = true;
			}
			
			BizDocEnvelope doc = null;

			if (contents) {
				prepSql = null;
				// The content source follows the global Config.isMWSArchiveQuery switch, not the
				// archive argument.
				if (!Config.isMWSArchiveQuery())
					prepSql = SQLStatements.getSql("bd.select.content.list");
				else
					prepSql = SQLStatements.getSql("bd.select.archivecontent.list");
				
				StringBuffer sql1 = new StringBuffer();
				sql1.append(prepSql);

				sql1.append(" ( ");
				for (int i2 = 0; i2 < last; i2++) {
					sql1.append("?<#DocIds[" + i2 + "]#>");
					if ((i2 + 1) != last)
						sql1.append(" , ");
				}
				sql1.append(" ) ");
				// Rows arrive grouped by document and in part index order within each document.
				sql1.append("  ORDER BY DocID, PartIndex ");

				dynStmt1 = conn.prepareStatement(SQLStatements.getPureSQLString(sql1.toString()));
				Map<Integer, Object> contentBindings = SQLStatements.getPreparedStatementBindings(sql1.toString(), map);
				for (Integer key : contentBindings.keySet()) {
					SQLWrappers.setString(dynStmt1, key, (String) contentBindings.get(key));
				}
				set1 = dynStmt1.executeQuery();

				while (set1.next()) {
					// Content row layout here: 1 document id, 2 part name, 3 mime type, 4 storage
					// type, 5 length, 6 content stream, 7 part index.
					doc = bizdocsMap.get(set1.getString(1));

					String partName = set1.getString(2);
					String mimeType = set1.getString(3);
					String storageType = set1.getString(4);
					int length = set1.getInt(5);

					// An empty storage type counts as database storage. The bytes are read whole
					// into memory, and a stored length of 0 yields null content.
					if (Strings.isEmpty(storageType) || storageType.equalsIgnoreCase("database")) {
						doc.addContentPart(partName, mimeType, getBytesFromStream(set1.getBinaryStream(6), length), set1.getInt(7));
						doc.getContentBytes();
						// bizdoc will get large document status updated by the
						// BizDocEnvelope.getContentBytes method.
					} else {
						String reservId = null;
						// A cached reservation is reused when the cache holds an id for this
						// document and part and the agent still resolves it; a lookup that throws
						// counts as a miss.
						reservId = BizDocContentCacheMgr.getFromCache(doc.getInternalId(), partName);
						Reservation r = null;
						try {
							r = ReservationAgent.current().getReservation(reservId);
						} catch (Exception e) {
							r = null;
						}
						// On a miss, the stored bytes are copied in 40000-byte chunks into a new
						// reservation sized to the stored length, and its soft reference is then
						// cached under the document id and part name.
						if (reservId == null || r == null) {
							BufferedInputStream bis = new BufferedInputStream(set1.getBinaryStream(6), 40000);
							ReservationAgent ra = ReservationAgent.current();
							r = (Reservation) ra.createReservation(length);
							BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), 40000);
							byte[] data = new byte[40000];
							int bytesRead;
							while ((bytesRead = bis.read(data, 0, 40000)) >= 0) {
								bos.write(data, 0, bytesRead);
							}
						
							bos.close();
							bis.close();
							
							BizDocContentCacheMgr.addToCache(doc.getInternalId(), partName, r.getSoftReference());
						}

						// The part carries the reservation instead of bytes. Note the argument
						// order in this form: part index first, then length, then the storage
						// label.
						doc.addContentPart(partName, mimeType, set1.getInt(7), length, "tspace", r);
					}

				}
			}
			SQLWrappers.close(set1);

			// Each id returned by the large-parts query is marked as a large document; ids missing
			// from the map are skipped by the guard below.
			if (determineLargeDocStatus) {
				prepSql = null;
				if (!Config.isMWSArchiveQuery())
					prepSql = SQLStatements.getSql("bd.count.largeparts.list");
				else
					prepSql = SQLStatements.getSql("bd.count.archivelargeparts.list");
				
				StringBuffer sql2 = new StringBuffer();
				sql2.append(prepSql);

				sql2.append(" ( ");
				last = doc_ids.length;
				for (int i2 = 0; i2 < last; i2++) {
					sql2.append("?<#DocIds[" + i2 + "]#>");
					if ((i2 + 1) != last)
						sql2.append(" , ");
				}
				sql2.append(" ) ");

				dynStmt2 = conn.prepareStatement(SQLStatements.getPureSQLString(sql2.toString()));
				Map<Integer, Object> largePartBindings = SQLStatements.getPreparedStatementBindings(sql2.toString(), map);
				for (Integer key : largePartBindings.keySet()) {
					SQLWrappers.setString(dynStmt2, key, (String) largePartBindings.get(key));
				}
				set1 = dynStmt2.executeQuery();

				BizDocEnvelope doc1 = null;
				while (set1.next()) {
					doc1 = bizdocsMap.get(set1.getString(1));
					// Guard against parts without a matching bizdoc in the map.
					if (doc1 != null)
						doc1.setLargeDocument(true);

				}

			}
			
			// Monitored attributes are mapped onto every envelope, and any failure in that step is
			// ignored so the read still returns.
			try {
				BizDocTypeReg reg = new BizDocTypeReg();
				bizdocs = bizdocsMap.values();
				for(BizDocEnvelope bizD : bizdocs)
					reg.mapMonitoredAttributes(null, bizD);
			} catch(Exception e) {
				
			}

		} finally {
			SQLWrappers.close(set1);
			SQLStatements.releaseStatement(pstmt);
			SQLWrappers.close(dynStmt1);
			SQLWrappers.close(dynStmt2);
		}
		
		// bizdocs stays null only if creating BizDocTypeReg threw, and then null is returned.
		// Otherwise every found envelope is returned, in HashMap order rather than request order,
		// and as an empty array when nothing matched.
		if(bizdocs!=null){
			return bizdocs.toArray(new BizDocEnvelope[0]);
		}else{
			return null;
		}

	}

	/**
	 * Retrieves a single BizDoc with its attributes, errors and, optionally,
	 * its content parts.
	 * 
	 * @param conn
	 * @param doc_id
	 * @param content
	 * @param includeParts
	 * @param excludeParts
	 * @param archive
	 * @return the document, or null when it is not found
	 * @throws Exception
	 */
	public static BizDocEnvelope get(Connection conn, String doc_id, boolean content, String[] includeParts, String[] excludeParts,
			String archive) throws Exception {

		BizDocEnvelope doc = null;
		PreparedStatement stmt = null;
		Statement dynStmt = null;
		ResultSet set = null;

		try {
			SystemLog2.log(6, 0, 2072, doc_id);

			// id, and time
			if (archive == null)
				stmt = SQLStatements.prepareStatement(conn, "bd.select");
			else
				stmt = SQLStatements.prepareStatement(conn, "bd.archive.select");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, doc_id);
			set = stmt.executeQuery();
			// A missing header row returns null before attributes, errors or content are read.
			if (!set.next())
				// requested doc_id not found
				return null;

			// This overload takes the id from the caller and expects the timestamp in column 1.
			doc = unpickleDocument(doc_id, set);

			// get attributes
			BDDocAttributeOperations.getAttributeValues(conn, doc, archive);

			// get errors
			BDErrorOperations.selectErrors(conn, doc, archive);
			
			// content and null content will determine if the doc is large
			boolean determineLargeDocStatus = false;
			if(!content) {
				determineLargeDocStatus = true;
			}

			// get content parts
			if (content) {
				
				// With no include or exclude filter, the named content statement runs as
				// configured.
				if ((includeParts == null || includeParts.length == 0)
						&& (excludeParts == null || excludeParts.length == 0)) {

					SQLWrappers.close(set);
					SQLStatements.releaseStatement(stmt);

					if (archive == null)
						stmt = SQLStatements.prepareStatement(conn, "bd.select.content");
					else
						stmt = SQLStatements.prepareStatement(conn, "bd.select.archivecontent");
					stmt.clearParameters();
					SQLWrappers.setCharString(stmt, 1, doc_id);
					set = stmt.executeQuery();

				} else {
					// A filtered read may leave parts out, so in this branch the large status is
					// always counted from the database.
					determineLargeDocStatus = true;
					SQLWrappers.close(set);
					SQLStatements.releaseStatement(stmt);
					
					String prepSql = null;
					if (archive == null)
						prepSql = SQLStatements.getSql("bd.select.content");
					else
						prepSql = SQLStatements.getSql("bd.select.archivecontent");
					
					// The configured SQL must contain "WHERE" and "ORDER BY" in upper case.
					// Otherwise indexOf returns -1 and substring throws. The text before WHERE and
					// the ORDER BY tail are kept around a new condition.
					int whereClausePos = prepSql.indexOf("ORDER BY");
					String orderby = prepSql.substring(whereClausePos);
					
					StringBuffer sql = new StringBuffer();
					sql.append(prepSql.substring(0, prepSql.indexOf("WHERE")));
					
					Map<String, Object> map = new HashMap<>();
					
					// For example, includeParts {a,b} and excludeParts {c} give " WHERE DocID =
					// ?<#DocID#> AND PartName IN (?<#includeParts[0]#>,?<#includeParts[1]#>)  AND
					// PartName NOT IN (?<#excludeParts[0]#>) " followed by the ORDER BY tail.
					sql.append(" WHERE DocID = ?<#DocID#>");
					map.put("DocID", doc_id);
					
					StringBuffer temp = null;
					if (includeParts != null && includeParts.length > 0) {
						temp = new StringBuffer();
						temp.append(" AND PartName IN (");
						for(int i=0; i<includeParts.length; i++) {
							if(i>0){
								temp.append(",");
							}
							temp.append("?<#includeParts["+i+"]#>");
						}
						temp.append(") ");
						sql.append(temp.toString());
						map.put("includeParts", Arrays.asList(includeParts));
					}
					
					if (excludeParts != null && excludeParts.length > 0) {
						temp = new StringBuffer();
						temp.append(" AND PartName NOT IN (");
						for(int i=0; i<excludeParts.length; i++) {
							if(i>0){
								temp.append(",");
							}
							temp.append("?<#excludeParts["+i+"]#>");
						}
						temp.append(") ");
						sql.append(temp.toString());
						map.put("excludeParts", Arrays.asList(excludeParts));
					}
					sql.append(orderby);
					
					stmt = conn.prepareStatement(SQLStatements.getPureSQLString(sql.toString()));
					Map<Integer, Object> preparedStatementBindings = SQLStatements.getPreparedStatementBindings(sql.toString(), map);
					
					for(Integer key : preparedStatementBindings.keySet()){
						String v = (String)preparedStatementBindings.get(key);
						SQLWrappers.setString(stmt, key, v);
					}
					
					set = stmt.executeQuery();
				}

				// This query has no document id column: 1 part name, 2 mime type, 3 storage type,
				// 4 length, 5 content stream, 6 part index.
				while (set.next()) {

					String partName = set.getString(1);
					String mimeType = set.getString(2);
					String storageType = set.getString(3);
					int length = set.getInt(4);

					if (Strings.isEmpty(storageType) || storageType.equalsIgnoreCase("database")) {
						doc.addContentPart(partName, mimeType, getBytesFromStream(set.getBinaryStream(5), length), set.getInt(6));
						doc.getContentBytes();
						// bizdoc will get large document status updated by the
						// BizDocEnvelope.getContentBytes method.

					} else {
						String reservId = null;
						// The cache is keyed by the requested doc_id here, the same key the bulk
						// get uses through the envelope's internal id.
						reservId = BizDocContentCacheMgr.getFromCache(doc_id, partName);
						Reservation r = null;
						try {
							r = ReservationAgent.current().getReservation(reservId);
						} catch (Exception e) {
							r = null;
						}
						if (reservId == null || r == null) {
							BufferedInputStream bis = new BufferedInputStream(set.getBinaryStream(5), 40000);
							ReservationAgent ra = ReservationAgent.current();
							r = (Reservation) ra.createReservation(length);
							BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), 40000);

							byte[] data = new byte[40000];
							int bytesRead;
							while ((bytesRead = bis.read(data, 0, 40000)) >= 0) {
								bos.write(data, 0, bytesRead);
							}
						
							bos.close();
							bis.close();

							
							BizDocContentCacheMgr.addToCache(doc_id, partName, r.getSoftReference());
						}

						doc.addContentPart(partName, mimeType, set.getInt(6), length, "tspace", r);

					}
				}
			}
			SQLWrappers.close(set);

			/*
			 * Only query the large document information from the database if it
			 * has not been loaded in the doc by some other content method.
			 */
			if (determineLargeDocStatus) {
				// Releases the current statement, then binds the document id and the literal
				// "tspace". Any positive count marks the document as large.
				SQLStatements.releaseStatement(stmt);
				if (archive == null)
					stmt = SQLStatements.prepareStatement(conn, "bd.count.largeparts");
				else
					stmt = SQLStatements.prepareStatement(conn, "bd.count.archivelargeparts");
				stmt.setString(1, doc_id);
				stmt.setString(2, "tspace");
				
				set = stmt.executeQuery();
				if (set != null && set.next()) {
					if (set.getInt(1) > 0)
						doc.setLargeDocument(true);
				}
			}
			
			// A failure while mapping monitored attributes is ignored, so the document read above
			// is still returned.
			try {
				BizDocTypeReg reg = new BizDocTypeReg();
				reg.mapMonitoredAttributes(null, doc);
			} catch(Exception e) {
				
			}

		} finally {
			SQLWrappers.close(set);
			SQLWrappers.close(dynStmt);
			SQLStatements.releaseStatement(stmt);
		}

		return doc;
	}

	/**
	 * Looks up the internal id, routing status and user status of documents
	 * matching the given native id, sender and receiver.
	 * 
	 * @param conn
	 * @param documentId
	 * @param senderId
	 * @param receiverId
	 * @throws SQLException
	 */
	private static Vector getDocInfo(Connection conn, String documentId, String senderId, String receiverId)
			throws SQLException {

		PreparedStatement pstmt = null;
		ResultSet set = null;
		Vector docinfo = new Vector();
		// Plain SQL rather than a named statement. Native id, sender and receiver are bound as
		// strings, and every matching row becomes one IData with the keys InternalDocId,
		// SystemStatus and UserStatus.
		String sql = "SELECT DocID, RoutingStatus, UserStatus "
				+ "FROM BizDoc  WHERE NativeID = ? AND SenderID = ? AND ReceiverID = ? ";
		try {
			pstmt = conn.prepareStatement(sql);

			pstmt.setString(1, documentId);
			pstmt.setString(2, senderId);
			pstmt.setString(3, receiverId);
			set = pstmt.executeQuery();

			IData info = null;
			IDataCursor cursor = null;
			while (set.next()) {
				info = IDataFactory.create(3);
				cursor = info.getCursor();
				cursor.insertAfter("InternalDocId", set.getString(1));
				cursor.insertAfter("SystemStatus", set.getString(2));
				cursor.insertAfter("UserStatus", set.getString(3));
				// Each row's cursor is destroyed after its three inserts, before the IData is
				// added to the result.
				cursor.destroy();
				docinfo.addElement(info);
			}

		} finally {
			SQLWrappers.close(set);
			SQLWrappers.close(pstmt);
		}

		return docinfo;
	}

	private static BizDocContentPart retrievePart(Connection conn, String docId, String partName, int partIndex) throws Exception{
		PreparedStatement stmt = null;
		ResultSet set = null;
		BizDocContentPart part = null;
		
		try {
			// The by-name statement is chosen for a non-empty partName, the by-index statement for
			// a part index of zero or more.
			if(partName != null && !partName.equals("")){
				stmt = SQLStatements.prepareStatement(conn, "bd.select.contentpart");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, docId);
				stmt.setString(2, partName);
			} else if (partIndex >= 0){
				stmt = SQLStatements.prepareStatement(conn, "bd.select.contentpart.bypartindex");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, docId);
				stmt.setInt(2, partIndex);
			}
			
			set = stmt.executeQuery();
			
			// Only the first matching row is used, and null is returned when none matches.
			// partName and partIndex are overwritten with the stored values from columns 1 and 6.
			if (set.next()) {
				partName = set.getString(1);
				String mimeType = set.getString(2);
				String storageType = set.getString(3);
				int length = set.getInt(4);
				partIndex = set.getInt(6);
	
				if (Strings.isEmpty(storageType) || storageType.equalsIgnoreCase("database"))
					part = new BizDocContentPart(partName, mimeType, getBytesFromStream(set.getBinaryStream(5), length), partIndex);
				else {
					String reservId = null;
					reservId = BizDocContentCacheMgr.getFromCache(docId, partName);
	
					Reservation r = null;
					try {
						r = ReservationAgent.current().getReservation(reservId);
					} catch (Exception e) {
						r = null;
					}
	
					// Same cache-or-stream rule as in get: a miss copies the stored bytes into a
					// new reservation and caches its soft reference.
					if (reservId == null || r == null) {
						BufferedInputStream bis = new BufferedInputStream(set.getBinaryStream(5), 40000);
						ReservationAgent ra = ReservationAgent.current();
						r = (Reservation) ra.createReservation(length);
						BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), 40000);
						byte[] data = new byte[40000];
						int bytesRead;
						while ((bytesRead = bis.read(data, 0, 40000)) >= 0)
							bos.write(data, 0, bytesRead);
	
						bos.close();
						bis.close();
	
						
						BizDocContentCacheMgr.addToCache(docId, partName, r.getSoftReference());
					}
	
					part = new BizDocContentPart(partName, mimeType, partIndex, length, "tspace", r);
	
				}
			}
			return part;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	private static BizDocContentPart retrievePart(Connection conn, String docId, String partName) throws Exception{
		return retrievePart(conn, docId, partName, -1);
	}
	
	
	/************************************************************************
	 * * * * * * * * * * * * PROTECTED UTILITY METHODS * * * * * * * * * * * * *
	 ************************************************************************/

	protected static byte[] getBytesFromStream(InputStream is, int length) throws DatastoreException {
		// Returns null for a zero length or a null stream. Otherwise length only sizes the buffer
		// and the whole stream is read, so the result can differ from length; a negative length
		// makes the ByteArrayOutputStream constructor throw IllegalArgumentException.
		if (length == 0 || is == null)
			return null;

		byte[] content = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(length);

		try {
			BufferedInputStream bis = new BufferedInputStream(is, 40000);
			byte[] data = new byte[40000];
			int bytesRead;
			while ((bytesRead = bis.read(data, 0, 40000)) >= 0) {
				baos.write(data, 0, bytesRead);
				baos.flush();
			}
			baos.flush();
			content = baos.toByteArray();
			
		} catch (IOException ioe) {
			// Read failures surface as DatastoreException wrapping the IOException.
			throw new DatastoreException(ioe);

		} finally {
			try {
				if (baos != null)
					baos.close();
			} catch (Exception e) {
			}
		}
		return content;
	}

	/**
	 * Function to insert document header in database.
	 * 
	 * @param conn
	 * @param doc
	 * @param content
	 * @throws Exception
	 */
	public static boolean insert(Connection conn, BizDocEnvelope doc, boolean content) throws Exception {
		String doc_id = doc.getInternalId();
		// The related document id kept by Config is reset and then set to this document's id
		// before the logging below.
		Config.reSetRelatedDocIdIntoSession();
		Config.setRelatedDocIdIntoSession(doc_id);

		boolean content_local = content;
		boolean ok = false;
		PreparedStatement stmt = null;

		try {
			// One timestamp feeds the last-modified and timestamp fields and both timestamp binds
			// (parameters 2 and 11) of the header insert.
			Timestamp time = new Timestamp(System.currentTimeMillis());
			doc.setLastModifiedTime(time);
			doc.setTimestamp(time);

			/*
			 * Multiple PreparedStatement(s) will be used, ensure that the
			 * transaction manages consistency and not the the database single
			 * statement transactions.
			 */
			conn.setAutoCommit(false);

			// override doc initial status of NEW
			String useTempStorage = System.getProperty("tn.doc.saveAsDone", "false");
			if(useTempStorage.equalsIgnoreCase("true") && ("NEW".equals(doc.getSystemStatus()))) {
				doc.setSystemStatus("DONE");
			}

			SystemLog2.logInfo(0, 2073, doc_id);

			// body
			stmt = SQLStatements.prepareStatement(conn, "bd.insert");

			stmt.clearParameters();
			// Chopped strings are cut to the size of the named column. Parameter 17 is the UTC
			// date as a number and parameter 18 comes from getTimeID.
			SQLWrappers.setCharString(stmt, 1, doc_id);
			SQLWrappers.setTimestamp(stmt, 2, time);
			SQLWrappers.setCharString(stmt, 3, doc.getDocType().getId());
			SQLWrappers.setCharString(stmt, 4, doc.getSenderId());
			SQLWrappers.setCharString(stmt, 5, doc.getReceiverId());
			SQLWrappers.setChoppedString(stmt, 6, doc.getDocumentId(), "BizDoc.NativeID");
			SQLWrappers.setChoppedString(stmt, 7, doc.getGroupId(), "BizDoc.GroupID");
			SQLWrappers.setChoppedString(stmt, 8, doc.getConversationId(), "BizDoc.ConversationID");
			SQLWrappers.setChoppedString(stmt, 9, doc.getSystemStatus(), "BizDoc.RoutingStatus");
			SQLWrappers.setChoppedString(stmt, 10, doc.getUserStatus(), "BizDoc.UserStatus");
			SQLWrappers.setTimestamp(stmt, 11, time);
			SQLWrappers.setChoppedString(stmt, 12, doc.getReceiveSvc(), "BizDoc.ReceiveSvc");
			SQLWrappers.setCharString(stmt, 13, doc.getOriginalSenderId());
			SQLWrappers.setCharString(stmt, 14, doc.getOriginalReceiverId());
			SQLWrappers.setChoppedString(stmt, 15, doc.getComments(), "BizDoc.Comments");
			stmt.setInt(16, doc.getRepeatNum());
			stmt.setInt(17, SQLWrappers.getUTCDateAsNumber());
			stmt.setInt(18, getTimeID());

			// If the header insert does not change exactly one row, false is returned; ok is still
			// false, so finally rolls back.
			if (stmt.executeUpdate() != 1)
				return false;

			// Attributes and errors are written only when the persist option asks for them, within
			// the same open transaction.
			if (PreRoutingFlags.isPersistAttrib(doc.getPersistOption()))
				BDDocAttributeOperations.setAttributeValues(conn, doc);

			if (PreRoutingFlags.isPersistActLog(doc.getPersistOption()))
				BDErrorOperations.insertErrors(conn, doc);

			// The content argument is overridden: content is stored only when the persist option
			// asks for it, and a document with no parts skips this step.
			content_local = PreRoutingFlags.isPersistContent(doc.getPersistOption());
			int contentLength = 0;
			BizDocContentPart[] parts = doc.getContentParts();
			if (parts == null) {
				content_local = false;
			}
			
			if (content_local) {
				SQLStatements.releaseStatement(stmt);

				SystemLog2.log(6, 0, 2010, doc_id);

				stmt = SQLStatements.prepareStatement(conn, "bd.insert.content");

				for (int i = 0; i < parts.length; i++) {
					stmt.clearParameters();
					SQLWrappers.setCharString(stmt, 1, doc_id);
					SQLWrappers.setChoppedString(stmt, 2, parts[i].getPartName(), "BizDocContent.PartName");
					SQLWrappers.setChoppedString(stmt, 3, parts[i].getMimeType(), "BizDocContent.MimeType");

					String storageType = parts[i].getStorageType();

					InputStream in = null;
					if (storageType != null && storageType.equalsIgnoreCase("tspace")) {
						Reservation r = (Reservation) parts[i].getStorageRef();
						int length = parts[i].getLength();
						// A length of -1 means unknown; the reservation's used byte count replaces
						// it and is stored back on the part.
						length = length == -1 ? Long.valueOf(r.getUsed()).intValue() : length;
						stmt.setInt(4, length);
						parts[i].setLength(length);

						try {
							in = r.getInputStream();
						} catch (FileNotFoundException fnf) {
							// try to get the content from Database
							in = getReservationFromDB(conn, doc_id).getInputStream();
						}

						// The tspace content is bound as a BLOB stream; the storage type goes to
						// parameter 6 and parameter 7 stays null.
						stmt.setObject(5, in, java.sql.Types.BLOB);
						SQLWrappers.setChoppedString(stmt, 6, storageType, "BizDocContent.StorageType");
						SQLWrappers.setString(stmt, 7, null);
						
						BizDocContentCacheMgr.addToCache(doc_id, parts[i].getPartName(), r.getSoftReference());
					} else {
						// Database storage binds the part's byte array, with the storage type and
						// parameter 7 left null.
						stmt.setInt(4, parts[i].getLength());
						SQLWrappers.setBinaryStream(stmt, 5, parts[i].getBytes());
						SQLWrappers.setString(stmt, 6, null);
						SQLWrappers.setString(stmt, 7, null);
					}

					stmt.setInt(8, parts[i].getPartIndex());
					String[] args = { doc_id, Integer.toString(parts[i].getLength()) };
					SystemLog2.log(8, 0, 2030, args);
					// The running total feeds the byte count shown in the success activity entry.
					contentLength = contentLength + parts[i].getLength();

					int updateCnt = stmt.executeUpdate();

					// The stream is closed only after executeUpdate has consumed it.
					if (in != null) { // close the inputstream
						in.close();
						in = null;
					}

					if (updateCnt != 1)
						return false;
				}// for loop for content parts
			}//if content local

			// The header, attributes, errors and content commit together. Only after this is the
			// document marked persisted and ok set, so a later failure no longer rolls back in
			// finally.
			conn.commit();

			doc.setPersisted(true);
			ok = true;

			// The success entry reports the total content length when content was stored, and a
			// different message otherwise. It is committed on its own.
			if (PreRoutingFlags.isPersistActLog(doc.getPersistOption())) {
				// log successful save
				ActivityLogEntry e = new ActivityLogEntry(2, "General", SystemLog2.serverFormat(0, 2117),
						content_local ? SystemLog2.serverFormat(0, 2083, Integer.valueOf(contentLength))
								: SystemLog2.serverFormat(0, 2101));

				e.setRelatedDocId(doc_id);
				e.setRelatedPartnerId(doc.getSenderId());

				EventOperations.log(conn, e);
				conn.commit();
			}

			// inserts the relationship row for this transaction
			BDRelationshipOperations.insert(conn, doc);
			// The relationship row gets its own commit after the document is already committed.
			conn.commit();

		} catch (SQLException e) {
			// Logs a failure activity entry naming the document and sender, then rethrows;
			// rollback happens in finally because ok is still false.
			Datastore.handleSQLException(conn, e);
			ActivityLogEntry en = new ActivityLogEntry(0, "Saving", SystemLog2.serverFormat(0, 2009, doc_id),
					SystemLog2.serverFormat(0, 2096, doc_id, SystemLog2.getMessage(e)));

			en.setRelatedPartnerId(doc.getSenderId());
			EventOperations.log(conn, en);
			throw e;

		} finally {
			SQLStatements.releaseStatement(stmt);
			if (!ok)
				SQLWrappers.rollback(conn);
			// Auto-commit is restored on every path, so the pooled connection goes back in its
			// default mode.
			conn.setAutoCommit(true);
		}
		// Reached only when the try block ends normally, which implies ok is true, so the
		// persisted event is published only for committed documents.
		if (EdaUtils.isTransactionEventsPublishable()) {
			AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.DocumentPersistedEventType);
			EDAClientInterface.publish(instance, doc);
		}
		return ok;
	}

	/**
	 * Copies every content row of the document into a new reservation, one per row, and returns
	 * the reservation made for the last row, or null when the document has no content rows.
	 */
	public static Reservation getReservationFromDB(Connection conn, String docId) throws Exception {

		Reservation r = null;
		ResultSet set = null;
		PreparedStatement stmt = null;

		try {

			stmt = SQLStatements.prepareStatement(conn, "bd.select.content");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, docId);
			set = stmt.executeQuery();
			BufferedInputStream bis = null;

			while (set.next()) {
				String partName = set.getString(1);
				String mimeType = set.getString(2);
				String storageType = set.getString(3);
				int length = set.getInt(4);

				// Column 5 is the content stream; the other columns read above do not affect the
				// copy.
				bis = new BufferedInputStream(set.getBinaryStream(5), 40000);

				ReservationAgent ra = ReservationAgent.current();
				r = ra.createReservation(length);
				BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), 40000);

				byte[] data = new byte[40000];
				int bytesRead;
				while ((bytesRead = bis.read(data, 0, 40000)) >= 0) {
					bos.write(data, 0, bytesRead);
				}
			
				bos.close();
				bis.close();

			}

		} catch (Exception e) {
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
		return r;
	}

	/**
	 * Inserts one part on its own auto-commit connection. Unlike insert, the tspace stream is
	 * bound together with its length.
	 */
	public static boolean insertPart(String doc_id, BizDocContentPart part) throws Exception {

		Connection conn = null;
		PreparedStatement stmt = null;
		int rowsAffected = 0;
		try {

			conn = Datastore.getConnection();

			stmt = SQLStatements.prepareStatement(conn, "bd.insert.content");

			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, doc_id);
			SQLWrappers.setChoppedString(stmt, 2, part.getPartName(), "BizDocContent.PartName");
			SQLWrappers.setChoppedString(stmt, 3, part.getMimeType(), "BizDocContent.MimeType");

			String storageType = part.getStorageType();

			if (storageType != null && storageType.equalsIgnoreCase("tspace")) {
				Reservation r = (Reservation) part.getStorageRef();
				int length = part.getLength();
				// A length of -1 means unknown; the reservation's used size is converted through
				// its decimal string, and a size beyond int range makes parseInt throw
				// NumberFormatException.
				length = length == -1 ? Integer.parseInt("" + r.getUsed()) : length;
				stmt.setInt(4, length);
				part.setLength(length);
				SQLWrappers.setBinaryStream(stmt, 5, r.getInputStream(), length);
				SQLWrappers.setChoppedString(stmt, 6, storageType, "BizDocContent.StorageType");
				SQLWrappers.setString(stmt, 7, null);
				
				BizDocContentCacheMgr.addToCache(doc_id, part.getPartName(), r.getSoftReference());

			} else {
				stmt.setInt(4, part.getLength());
				SQLWrappers.setBinaryStream(stmt, 5, part.getBytes());
				SQLWrappers.setString(stmt, 6, null);
				SQLWrappers.setString(stmt, 7, null);
			}

			stmt.setInt(8, part.getPartIndex());
			String[] args = { doc_id, Integer.toString(part.getLength()) };
			SystemLog2.log(8, 0, 2030, args);
			rowsAffected = stmt.executeUpdate();

		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}

		// True when at least one row was inserted.
		return rowsAffected > 0;

	}

	public static boolean replacePart(String doc_id, BizDocContentPart part) throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		int rowsAffected = 0;
		try {

			conn = Datastore.getConnection();

			// Updates an existing part's mime type, length, content, storage type and index. The
			// row is located by the document id and part name bound last, as parameters 7 and 8.
			stmt = SQLStatements.prepareStatement(conn, "bd.replace.content");
			stmt.clearParameters();

			SQLWrappers.setChoppedString(stmt, 1, part.getMimeType(), "BizDocContent.MimeType");

			String storageType = part.getStorageType();

			if (storageType != null && storageType.equalsIgnoreCase("tspace")) {
				Reservation r = (Reservation) part.getStorageRef();
				int length = part.getLength();
				// Same rule as insertPart: a -1 length is replaced by the reservation's used size
				// and stored back on the part.
				length = length == -1 ? Integer.parseInt("" + r.getUsed()) : length;
				stmt.setInt(2, length);
				part.setLength(length);
				SQLWrappers.setBinaryStream(stmt, 3, r.getInputStream(), length);
				SQLWrappers.setChoppedString(stmt, 4, storageType, "BizDocContent.StorageType");
				SQLWrappers.setString(stmt, 5, null);
				
				BizDocContentCacheMgr.addToCache(doc_id, part.getPartName(), r.getSoftReference());

			} else {
				stmt.setInt(2, part.getLength());
				SQLWrappers.setBinaryStream(stmt, 3, part.getBytes());
				SQLWrappers.setString(stmt, 4, null);
				SQLWrappers.setString(stmt, 5, null);
			}

			stmt.setInt(6, part.getPartIndex());
			SQLWrappers.setCharString(stmt, 7, doc_id);
			SQLWrappers.setChoppedString(stmt, 8, part.getPartName(), "BizDocContent.PartName");

			String[] args = { doc_id, Integer.toString(part.getLength()) };
			SystemLog2.log(8, 0, 2030, args);
			rowsAffected = stmt.executeUpdate();
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}

		return rowsAffected > 0;
	}

	protected static boolean changeStatus(Connection conn, String doc_id, String sys, String usr, String dbSource)
			throws SQLException {

		PreparedStatement stmt = null;

		try {
			SystemLog2.log(6, 0, 2105, doc_id);
			if (sys != null)
				SystemLog2.log(6, 0, 2019, new String[] { doc_id, sys });
			if (usr != null)
				SystemLog2.log(6, 0, 2017, new String[] { doc_id, usr });
			// idx tracks the next parameter position, so the now-timestamp and the document id
			// land at 2 and 3, or at 3 and 4 when both statuses are bound.
			int idx = 1;

			// Both statuses use bd.status.both with the routing status bound first. A user status
			// alone uses the archive or live user-only statement depending on dbSource. Otherwise
			// the routing-only statement is used.
			if (usr != null) {
				if (sys != null) {
					stmt = SQLStatements.prepareStatement(conn, "bd.status.both");
					SQLWrappers.setChoppedString(stmt, idx++, sys, "BizDoc.RoutingStatus");
				} else if( dbSource != null && dbSource.equalsIgnoreCase("archive")) {
					stmt = SQLStatements.prepareStatement(conn, "bd.status.archiveusronly");
				} else {
					stmt = SQLStatements.prepareStatement(conn, "bd.status.usronly");
				}
				SQLWrappers.setChoppedString(stmt, idx++, usr, "BizDoc.UserStatus");
			} else {
				stmt = SQLStatements.prepareStatement(conn, "bd.status.sysonly");
				SQLWrappers.setChoppedString(stmt, idx++, sys, "BizDoc.RoutingStatus");
			}

			SQLWrappers.setNow(stmt, idx++);

			SQLWrappers.setCharString(stmt, idx++, doc_id);

			// Returns false without publishing an event when the update did not change exactly one
			// row.
			if (stmt.executeUpdate() != 1)
				return false;

			// When both statuses change, only the system-status event is published.
			if (EdaUtils.isTransactionEventsPublishable() && (null != sys)) {
				AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.SystemStatusChangedEventType);
				EDAClientInterface.publish(instance, doc_id, sys);
			} else if (EdaUtils.isTransactionEventsPublishable() && (null != usr)) {
				AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.UserStatusChangedEventType);
				EDAClientInterface.publish(instance, doc_id, usr);
			}
		} finally {
			SQLStatements.releaseStatement(stmt);
		}

		return true;
	}

	protected static boolean changeRepeatByOne(Connection conn, String doc_id, int repeatNum) throws SQLException {

		PreparedStatement stmt = null;
		try {
			SystemLog2.log(6, 0, 2196, doc_id);
			// Stores repeatNum + 1, so for example 2 becomes 3. The value written comes from the
			// argument, not from the current row.
			int newNumber = repeatNum + 1;
			stmt = SQLStatements.prepareStatement(conn, "bd.update.repeat");
			stmt.clearParameters();
			stmt.setInt(1, newNumber);
			SQLWrappers.setCharString(stmt, 2, doc_id);

			return stmt.executeUpdate() == 1;

		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	protected static boolean changeRepeatByOneForResubmission(Connection conn, String doc_id, int repeatNum) throws SQLException {

		PreparedStatement stmt = null;
		try {
			SystemLog2.log(6, 0, 2196, doc_id);
			// The resubmission statement binds only the document id.
			stmt = SQLStatements.prepareStatement(conn, "bd.update.repeat.resubmit");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, doc_id);

			return stmt.executeUpdate() == 1;

		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	public static boolean documentExists(String doc_id) throws SQLException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set1 = null;
		boolean ex = false;
		try {
			SystemLog2.log(8, 0, 2043, doc_id);
			conn = Datastore.getConnection();
			// Uses bd.unique.webm rather than bd.exists; true when any row comes back.
			stmt = SQLStatements.prepareStatement(conn, "bd.unique.webm");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, doc_id);
			set1 = stmt.executeQuery();
			ex = set1.next();
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLWrappers.close(set1);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return ex;
	}

	public static boolean updateConversationID(BizDocEnvelope bizdoc) throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		int nRet = 0;
		try {

			conn = Datastore.getConnection();

			stmt = SQLStatements.prepareStatement(conn, "bd.update.convId");

			stmt.clearParameters();
			// Sets the chopped conversation id on the row with the envelope's internal id; true
			// when any row changed.
			SQLWrappers.setChoppedString(stmt, 1, bizdoc.getConversationId(), "BizDoc.ConversationID");
			SQLWrappers.setCharString(stmt, 2, bizdoc.getInternalId());
			nRet = stmt.executeUpdate();
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return nRet > 0;
	}

	public static boolean updateComments(String docId, String comments) throws SQLException {

		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Datastore.getConnection();

			// The table written follows the global Config.isMWSArchiveQuery switch.
			if (!Config.isMWSArchiveQuery())
				stmt = SQLStatements.prepareStatement(conn, "bd.update.comments");
			else
				stmt = SQLStatements.prepareStatement(conn, "bd.update.archivecomments");

			stmt.clearParameters();

			// comments, doc_id
			SQLWrappers.setChoppedString(stmt, 1, comments, "BizDoc.Comments");
			SQLWrappers.setCharString(stmt, 2, docId);

			int update = stmt.executeUpdate();

			// An activity entry carrying the new comment text is logged only when a row changed;
			// otherwise the method returns false.
			if (update > 0) {

				String msg = SystemLog2.serverFormat(1, 1022);
				ActivityLogEntry e = new ActivityLogEntry(2, "Comments", msg, comments);
				e.setRelatedDocId(docId);

				EventOperations.log(conn, e);

				return true;
			}

		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}

		return false;
	}

	public static IData getCommentsInfo(String docId) throws SQLException {

		IData commentsData = null;
		IDataCursor cur = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			conn = Datastore.getConnection();
			if (!Config.isMWSArchiveQuery())
				stmt = SQLStatements.prepareStatement(conn, "bd.select.comments");
			else
				stmt = SQLStatements.prepareStatement(conn, "bd.select.comments.archive");

			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, docId);
			// The document id is bound twice because the statement takes it at two positions.
			SQLWrappers.setCharString(stmt, 2, docId);

			set = stmt.executeQuery();

			if (set.next()) {

				commentsData = IDataFactory.create();
				cur = commentsData.getCursor();

				String comments = set.getString(1);
				Timestamp ts = SQLWrappers.getTimestamp(set, 2);
				String user = set.getString(3);

				cur.insertAfter("comments", comments);

				// When Config.isMWS() is true, the timestamp is stored as epoch milliseconds in a
				// string; otherwise it is stored as a UTC string from SQLWrappers. A null
				// timestamp stores a null value.
				if (ts != null) {
					if (Config.isMWS()) {
						cur.insertAfter("timestamp", Long.toString(ts.getTime()));
					} else {
						cur.insertAfter("timestamp", SQLWrappers.getTimestampAsUTCString(ts));
					}
				} else {
					cur.insertAfter("timestamp", null);
				}
				cur.insertAfter("user", user);
			}

			// Null when no row matched; otherwise an IData with the keys comments, timestamp and
			// user.
			return commentsData;

		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
			if (cur != null)
				cur.destroy();

		}
	}

	static BizDocEnvelope unpickleDocument(String doc_id, ResultSet set) throws DatastoreException, SQLException {

		Timestamp t = SQLWrappers.getTimestamp(set, 1);
		String typeId = set.getString(2);
		// An unknown type id is logged and raised as DatastoreException, so a document of an
		// unregistered type cannot be read.
		BizDocType type = BizDocTypeStore.get(typeId, true, true);
		if (type == null) {
			SystemLog2.logInfo(0, 2090, new String[] { doc_id, typeId });
			throw new DatastoreException(SystemLog2.clientFormat(0, 2131, doc_id, typeId));
		}

		SystemLog2.log(8, 0, 2013, new String[] { doc_id, typeId, type.getName() });
		BizDocEnvelope doc = type.newEnvelope();
		doc.setInternalId(doc_id);
		doc.setTimestamp(t);
		doc.setSenderId(set.getString(3));
		doc.setReceiverId(set.getString(4));
		doc.setDocumentId(set.getString(5));
		doc.setGroupId(set.getString(6));
		doc.setConversationId(set.getString(7));
		doc.setSystemStatus(set.getString(8));
		doc.setUserStatus(set.getString(9));
		doc.setReceiveSvc(set.getString(10));
		doc.setOriginalSenderId(set.getString(11));
		doc.setOriginalReceiverId(set.getString(12));
		doc.setLastModifiedTime(SQLWrappers.getTimestamp(set, 13));
		doc.setComments(set.getString(14));
		doc.setRepeatNum(set.getInt(15));

		// Marked persisted because the envelope was built from a stored row.
		doc.setPersisted(true);

		return doc;
	}

	/**
	 * Unpickles a document under the assumption that the first ResultSet column
	 * is the doc_id column. This method is useful for processing ResultSets of
	 * multiple records such as from the bd.select.list SQL.
	 * 
	 * @param set
	 *            ResultSet returned from the BD select SQL
	 * @return Unpickled BizDocEnvelope
	 * @throws DatastoreException
	 * @throws SQLException
	 */
	static BizDocEnvelope unpickleDocument(ResultSet set) throws DatastoreException, SQLException {

		String doc_id = set.getString(1);
		// Every column sits one position later than in the other overload because column 1 holds
		// the document id.
		Timestamp t = SQLWrappers.getTimestamp(set, 2);
		String typeId = set.getString(3);
		BizDocType type = BizDocTypeStore.get(typeId, true, true);

		if (type == null) {
			SystemLog2.logInfo(0, 2090, new String[] { doc_id, typeId });
			throw new DatastoreException(SystemLog2.clientFormat(0, 2131, doc_id, typeId));
		}

		SystemLog2.log(8, 0, 2013, new String[] { doc_id, typeId, type.getName() });
		BizDocEnvelope doc = type.newEnvelope();
		doc.setInternalId(doc_id);
		doc.setTimestamp(t);
		doc.setSenderId(set.getString(4));
		doc.setReceiverId(set.getString(5));
		doc.setDocumentId(set.getString(6));
		doc.setGroupId(set.getString(7));
		doc.setConversationId(set.getString(8));
		doc.setSystemStatus(set.getString(9));
		doc.setUserStatus(set.getString(10));
		doc.setReceiveSvc(set.getString(11));
		doc.setOriginalSenderId(set.getString(12));
		doc.setOriginalReceiverId(set.getString(13));
		doc.setLastModifiedTime(SQLWrappers.getTimestamp(set, 14));
		doc.setComments(set.getString(15));
		doc.setRepeatNum(set.getInt(16));
		doc.setPersisted(true);

		return doc;
	}

	public static void loadRoutingStatus() throws SQLException {
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			loadRoutingStatus(conn);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}

	}

	/**
	 * Rebuilds the routing status set from bd.unique.routestatus. The finally block then adds the
	 * RoutingConstants list, so the constants are added even when the query fails.
	 */
	public static void loadRoutingStatus(Connection conn) throws SQLException {

		PreparedStatement stmt = null;
		ResultSet set = null;
		HashSet<String> constStatusList = RoutingConstants.getRoutingStatusList();

		try {
			SystemLog2.log(6, 0, 2198);
			stmt = SQLStatements.prepareStatement(conn, "bd.unique.routestatus");

			set = stmt.executeQuery();
			synchronized (routingStatusList) {
				// A new set is assigned, which drops previous entries that are not in the database
				// results.
				routingStatusList = new HashSet<>();

				while (set.next()) {
					String status = set.getString(1);
					routingStatusList.add(status);
				}
			}

		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;

		} finally {
			synchronized (routingStatusList) {
				routingStatusList.addAll(constStatusList);
				
			}
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	public static boolean insertUniqueRoutingStatus(String status) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Datastore.getConnection();

			stmt = SQLStatements.prepareStatement(conn, "bd.insert.unique.routingstatus");

			stmt.clearParameters();

			SQLWrappers.setChoppedString(stmt, 1, status, "BizDoc.RoutingStatus");
			
			int update = stmt.executeUpdate();

			// The cached set is extended only when the insert changed a row; a zero count returns
			// false and leaves the set as it was.
			if (update > 0) {
				synchronized(routingStatusList) {
					routingStatusList.add(status);
					return true;
				}
			}

		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}

		return false;
	}

	public static void loadUserStatus() throws SQLException {

		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			loadUserStatus(conn);
		} catch (Exception e) {
			// Any failure, including one while getting a connection, is swallowed, so callers
			// never see an exception.
			return;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	public static void loadUserStatus(Connection conn) throws SQLException {

		PreparedStatement stmt = null;
		ResultSet set = null;
		HashSet<String> tempUserStatusList = new HashSet<>();
		
		try {
			SystemLog2.log(6, 0, 2198);
			stmt = SQLStatements.prepareStatement(conn, "bd.unique.userstatus");
			
			// For example, a property value of "50" limits the load to 50 statuses, while "0" or
			// "abc" applies no limit.
			String s = System.getProperty(MAXROWS, "100");
			if (s != null) {
				try {
					int maxRows = 0;

					maxRows = Integer.parseInt(s);
					if (maxRows > 0)
						stmt.setMaxRows(maxRows);

				} catch (Exception e) {
				}
			}
			set = stmt.executeQuery();

			tempUserStatusList = new HashSet<>();

			while (set.next()) {
				String status = set.getString(1);
				tempUserStatusList.add(status);
			}
			
			// The new set is fully built before it replaces the field.
			synchronized (userStatusList) {
				userStatusList = tempUserStatusList;
			}

		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;

		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	public static boolean insertUniqueUserStatus(Connection conn, String status) throws SQLException {
		PreparedStatement stmt = null;

		try {

			stmt = SQLStatements.prepareStatement(conn, "bd.insert.unique.userstatus");

			stmt.clearParameters();

			SQLWrappers.setChoppedString(stmt, 1, status, "BizDoc.UserStatus");

			int update = stmt.executeUpdate();

			if (update > 0) {
				return true;
			}

		} catch (SQLException sqlex) {
			// SQL errors go through handleSQLException and are reported as false rather than
			// thrown; the cached user set is not touched here.
			conn = Datastore.handleSQLException(conn, sqlex);
			return false;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}

		return false;
	}

	public static boolean insertUniqueUserStatus(String status) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Datastore.getConnection();

			// Same insert as the connection-taking overload, but on a connection of its own that
			// is released in finally.
			stmt = SQLStatements.prepareStatement(conn, "bd.insert.unique.userstatus");

			stmt.clearParameters();

			SQLWrappers.setChoppedString(stmt, 1, status, "BizDoc.UserStatus");

			int update = stmt.executeUpdate();

			if (update > 0)
				return true;

		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			return false;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}

		return false;
	}

	public static HashSet<String> getRoutingStatusList() {
		// Returns the live set without loading it, so the set is empty until loadRoutingStatus has
		// run.
		return routingStatusList;
	}

	public static HashSet<String> getUserStatusList() {
		// Loads lazily when the set is empty; load failures are ignored, so the result can still
		// be empty.
		if (userStatusList == null || userStatusList.size() == 0) {
			try {
				loadUserStatus();
			} catch (SQLException e) {
			}
		}
		return userStatusList;
	}

	protected static HashSet<String> getUserStatusList(Connection conn) {
		if (userStatusList == null || userStatusList.size() == 0) {
			try {
				loadUserStatus(conn);
			} catch (SQLException e) {
			}
		}
		return userStatusList;
	}

	public static boolean insertUniqueRoutingStatus(Connection conn, String status) throws SQLException {
		PreparedStatement stmt = null;

		try {
			stmt = SQLStatements.prepareStatement(conn, "bd.insert.unique.routingstatus");

			stmt.clearParameters();

			SQLWrappers.setChoppedString(stmt, 1, status, "BizDoc.RoutingStatus");

			int update = stmt.executeUpdate();

			if (update > 0) {
				synchronized(routingStatusList) {
					routingStatusList.add(status);
					return true;
				}
			}

		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}

		return false;
	}
	
	private static int getTimeID() {
		// Minute of the UTC day plus one. For example, 13:45 gives 1 + 13*60 + 45 = 826, so the
		// range is 1 to 1440.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int result = 1 + cal.get(Calendar.HOUR_OF_DAY) * 60 +
				  cal.get(Calendar.MINUTE);
		return result;
	}
	
	
	public static Reservation retrievePartFromDB(String internalId, String partName) throws Exception{
		Connection conn = Datastore.getConnection();
		try {
			// Wrapper that always rereads the part from the database rather than from the cache.
			return retrievePartFromDB(conn, internalId, partName);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
	    }
	}
	
	private static Reservation retrievePartFromDB(Connection conn, String internalId, String partName) throws Exception{
		PreparedStatement stmt = null;
		ResultSet set = null;
		BizDocContentPart part = null;
		Reservation r = null;

		try {
			// Always copies a tspace part's stored bytes into a fresh reservation and refreshes
			// the cache entry. Null is returned when no row matches or the storage type is not
			// "tspace".
			stmt = SQLStatements.prepareStatement(conn, "bd.select.contentpart");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, internalId);
			stmt.setString(2, partName);

			set = stmt.executeQuery();

			if (set.next()) {
				String mimeType = set.getString(2);
				String storageType = set.getString(3);
				int length = set.getInt(4);

				if (Strings.isEmpty(storageType) || storageType.equalsIgnoreCase("database"))
					part = new BizDocContentPart(partName, mimeType, getBytesFromStream(set.getBinaryStream(5), length),
							set.getInt(6));
				else {

					// The storage type is trimmed before the comparison, so padded column values
					// still match.
					if ("tspace".equals(storageType.trim())) {
						BufferedInputStream bis = new BufferedInputStream(set.getBinaryStream(5), 40000);
						ReservationAgent ra = ReservationAgent.current();
						r = (Reservation) ra.createReservation(length);
						BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), 40000);
						byte[] data = new byte[40000];
						int bytesRead;
						while ((bytesRead = bis.read(data, 0, 40000)) >= 0)
							bos.write(data, 0, bytesRead);

						bos.close();
						bis.close();
						
						BizDocContentCacheMgr.addToCache(internalId, partName, r.getSoftReference());

					}
					part = new BizDocContentPart(partName, mimeType, set.getInt(6), length, "tspace", r);

				}
			}

			return r;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	/**
	 * Returns false when the column does not exist.
	 * @return
	 */
	public static boolean isColumnPresent() throws SQLException {
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "bd.edistatus.column.check");
			ResultSet set = stmt.executeQuery();
			// True only when the check query returns a first row whose first column is exactly 1;
			// no row, or any other count, gives false.
			if (set.next()) {
				int numCols = set.getInt(1);
				if (numCols != 1) {
					return false;
				}
			} else {
				return false;
			}
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return true;
	}
}
