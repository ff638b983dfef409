/*
 * Integration tests that run against one server started before any test, and cover document, event
 * and profile searches, paging of query results, exception messages and the command-line tools.
 * Helpers insert documents of one fixed type between two fixed partners, back-date them, and read
 * result rows from the "results" entry of the returned IData. The database is shared by all tests,
 * so each test filters on a fresh random conversation, document ID or name. Command-line tools run
 * either in this JVM with their output captured, or in a child JVM whose working directory is the
 * server home.
 */
package com.wm.app.tn.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.EXMLExceptionParser;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.err.WrappedException;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileDictionary;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** Searching documents and events, the activity log, messages, and the command-line programs. */
public class SearchPartTest {
    /**
     * Fixed 24-character IDs: the document type every test document is created with, and two
     * partner IDs used as sender and receiver; the tests expect the corporation name "B2B" for the
     * B2B partner.
     */
    static final String UNKNOWN_TYPE = "000000000000000000111111";
    static final String NOBODY = "000000000000000000000000";
    static final String B2B = "000000000000000000000B2B";
    /**
     * Server home directory, set once in start; child JVMs run in it, and it is used to find the
     * database limits file.
     */
    static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = TestServer.start();
    }

    /**
     * The first 18 characters of a random UUID, such as "1b4e28ba-2fa1-11d2": two hyphens and 16
     * hex digits, enough to keep each test's rows apart.
     */
    static String unique() {
        return UUID.randomUUID().toString().substring(0, 18);
    }

    /**
     * Stores a small XML document and fails the test unless the insert reports success; the
     * returned envelope's internal ID is what later searches are checked against.
     */
    static BizDocEnvelope doc(String sender, String receiver, String conv, String nativeId) throws Exception {
        BizDocEnvelope e = BizDocEnvelope.newEnvelope(BizDocTypeStore.get(UNKNOWN_TYPE));
        e.setSenderId(sender);
        e.setReceiverId(receiver);
        e.setConversationId(conv);
        e.setDocumentId(nativeId);
        e.setContentBytes("<x/>".getBytes());
        assertTrue(BizDocStore.insertDocument(e, false));
        return e;
    }

    /**
     * Moves a stored document to a fixed time by writing the same instant into both timestamp
     * arrays, so date-range searches can single it out; the text must follow Timestamp.valueOf's
     * format or an IllegalArgumentException is thrown.
     */
    static void age(BizDocEnvelope e, String time) throws Exception {
        Timestamp t = Timestamp.valueOf(time);
        BDMultiDocOperations.updateTimestamp(new String[] {e.getInternalId()}, new Timestamp[] {t},
                new Timestamp[] {t}, "bd.update.BizDoc.documents");
    }

    /** The stored (UTC) time as the search results show it, in this JVM's zone. */
    static String local(String utc) throws Exception {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        java.util.Date d = f.parse(utc);
        // Reusing the formatter that parsed in UTC and switching its zone is what converts: in a
        // JVM at UTC+2, "2003-05-01 10:00:00.000" becomes "2003-05-01 12:00:00.000".
        f.setTimeZone(java.util.TimeZone.getDefault());
        return f.format(d);
    }

    static Vector<IData> rows(IData result) {
        return (Vector<IData>) ValuesEmulator.get(result, "results");
    }

    /**
     * Keeps row order and puts null for rows that lack the key, so a missing column shows up as a
     * mismatch rather than an exception.
     */
    static List<String> column(Vector<IData> rows, String key) {
        List<String> l = new ArrayList<>();
        for (IData r : rows) l.add(ValuesEmulator.getString(r, key));
        return l;
    }

    /**
     * Binds every argument as a string in order, then runs one update; the finally block returns
     * the pooled connection even when the statement fails.
     */
    static void exec(String sql, String... args) throws SQLException {
        Connection c = Datastore.getConnection();
        try (PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) s.setString(i + 1, args[i]);
            s.executeUpdate();
        } finally {
            Datastore.releaseConnection(c);
        }
    }

    @Test
    public void searchesDocumentsBySenderReceiverTypeStatusConversationAndDate() throws Exception {
        String conv = unique();
        // A and C go from B2B to NOBODY and B goes the other way; A is then put on HOLD and C is
        // moved to 2003.
        BizDocEnvelope a = doc(B2B, NOBODY, conv, "A");
        doc(NOBODY, B2B, conv, "B");
        BizDocEnvelope c = doc(B2B, NOBODY, conv, "C");
        BizDocStore.changeStatus(a, null, "HOLD");
        age(c, "2003-05-01 10:00:00.0");

        SimpleDocQuery q = new SimpleDocQuery();
        q.setSender(B2B);
        q.setReceiver(NOBODY);
        q.setMessageType(UNKNOWN_TYPE);
        q.setRoutingStatus("NEW");
        q.setConversationId(conv);
        Vector<IData> r = rows(BizDocStore.queryDocuments(q, false, 0, 0, 0, 0));
        // Copying through a TreeSet sorts the values, so only the set of matches is checked and
        // not the order the database returned them in.
        assertEquals(new ArrayList<>(List.of("A", "C")), new ArrayList<>(new java.util.TreeSet<>(column(r, "NativeID"))));
        assertEquals("B2B", ValuesEmulator.getString(r.get(0), "SenderCorp"));

        q.setUserStatus("HOLD");
        // Passing null as the routing status in changeStatus left A as NEW, so adding the HOLD
        // user status narrows the result to A alone.
        assertEquals(List.of(a.getInternalId()), column(rows(BizDocStore.queryDocuments(q, false, 0, 0, 0, 0)), "DocID"));

        // The cast selects the String overload and clears the user-status filter.
        q.setUserStatus((String) null);
        // A and B keep their insertion time, so only C, back-dated to 2003, falls inside this
        // interval.
        q.setTimeInterval(Timestamp.valueOf("2003-01-01 00:00:00"), Timestamp.valueOf("2003-12-31 00:00:00"));
        r = rows(BizDocStore.queryDocuments(q, false, 0, 0, 0, 0));
        assertEquals(List.of(c.getInternalId()), column(r, "DocID"));
        assertEquals(local("2003-05-01 10:00:00.000"), ValuesEmulator.getString(r.get(0), "DocTimestamp"));
        // With no lower bound and an upper bound before 2003, no document in the conversation
        // qualifies, not even C.
        q.setTimeInterval(null, Timestamp.valueOf("2002-12-31 00:00:00"));
        assertEquals(0, rows(BizDocStore.queryDocuments(q, false, 0, 0, 0, 0)).size());
    }

    @Test
    public void searchesBySenderProfileGroupWithTheSenderColumnHidden() throws Exception {
        String conv = unique();
        String group = unique();
        // The group is written straight to the tables, and B2B is its only member, so only
        // documents sent by B2B should match.
        exec("INSERT INTO ProfileGroup (GroupID, GroupName) VALUES (?, ?)", group, "Group " + group);
        exec("INSERT INTO PartnerProfileGroup (PartnerID, GroupID) VALUES (?, ?)", B2B, group);
        BizDocEnvelope fromGroup = doc(B2B, NOBODY, conv, "G1");
        doc(NOBODY, B2B, conv, "G2");

        SimpleDocQuery q = new SimpleDocQuery();
        q.setConversationId(conv);
        q.setSenderVisible(false);
        q.setSenderProfileGroup("Group " + group);
        Vector<IData> r = rows(BizDocStore.queryDocuments(q, false, 0, 0, 0, 0));
        assertEquals(List.of(fromGroup.getInternalId()), column(r, "DocID"));
    }

    @Test
    public void searchesBySenderIdsGivenWithoutAProfileQuery() throws Exception {
        String conv = unique();
        BizDocEnvelope fromB2B = doc(B2B, NOBODY, conv, "S1");
        doc(NOBODY, B2B, conv, "S2");

        SimpleDocQuery q = new SimpleDocQuery();
        q.setConversationId(conv);
        // The sender is given as an IData holding just an "ids" array, with no profile search to
        // resolve it.
        q.setSender(IDataFactory.create(new Object[][] {{"ids", new String[] {B2B}}}));
        assertEquals(List.of(fromB2B.getInternalId()), column(rows(BizDocStore.queryDocuments(q, false, 0, 0, 0, 0)), "DocID"));
    }

    @Test
    public void aNegativeDaysAgoSearchesWithNoLowerTimeBound() throws Exception {
        String conv = unique();
        BizDocEnvelope old = doc(B2B, NOBODY, conv, "D1");
        age(old, "2003-05-01 10:00:00.0");

        SimpleDocQuery q = new SimpleDocQuery();
        q.setConversationId(conv);
        // A negative day count drops the lower time bound, so a document back-dated to 2003 is
        // still found.
        q.setDaysAgo(-1);
        assertEquals(List.of(old.getInternalId()), column(rows(BizDocStore.queryDocuments(q, false, 0, 0, 0, 0)), "DocID"));
    }

    @Test
    public void sortsAndPagesResultsFromSessionAndCache() throws Exception {
        String conv = unique();
        for (int i = 1; i <= 5; i++) doc(B2B, NOBODY, conv, "N" + i);
        SimpleDocQuery q = new SimpleDocQuery();
        q.setConversationId(conv);
        // False sorts descending, as the expected N5 to N1 order shows.
        q.setSortColumn("NativeID", false);
        // two rows a page; the first page is read before returning, the rest by a thread
        String repo = ValuesEmulator.getString(BizDocStore.queryDocuments(q, false, 2, 0, 0, 2), "repoPath");

        List<String> seen = new ArrayList<>();
        IData page = null;
        // Five rows at two a page: pages 1 and 2 hold two rows each and page 3 holds the last one.
        for (int p = 1; p <= 3; p++) {
            page = QueryResult.getPage(repo, p);
            seen.addAll(column((Vector<IData>) ValuesEmulator.get(page, "page"), "NativeID"));
        }
        assertEquals(List.of("N5", "N4", "N3", "N2", "N1"), seen);
        // After the last page has been read, the background reader has finished and the totals are
        // final.
        assertEquals("false", ValuesEmulator.getString(page, "threadRunning"));
        assertEquals("3", ValuesEmulator.getString(page, "totalPages"));
        assertEquals("5", ValuesEmulator.getString(page, "totalRows"));
        // Asking beyond the last page returns no "page" entry rather than failing.
        assertNull(ValuesEmulator.get(QueryResult.getPage(repo, 4), "page"));
        assertEquals(3, QueryResult.findLastPageNumber(repo));

        // Page 0 is out of range; the result carries an EXMLException whose parsed code is
        // 0004.1001.
        Vector errors = (Vector) ValuesEmulator.get(QueryResult.getPage(repo, 0), "errors");
        String[] parts = EXMLExceptionParser.processMessage(((EXMLException) errors.get(0)).getMessage());
        assertEquals("0004.1001", parts[EXMLExceptionParser.EXCEPTION_CODE]);
    }

    @Test
    public void complexQueryFiltersSortsAndAggregatesOnAttributes() throws Exception {
        String conv = unique();
        // The attribute name includes the conversation ID, so each run defines a new NUMBER
        // attribute.
        BizDocAttribute qty = new BizDocAttribute(null, "Qty " + conv, "quantity", "NUMBER", false);
        assertTrue(BizDocAttributeStore.insert(qty));
        for (int v : new int[] {40, 5, 170}) {
            BizDocEnvelope e = BizDocEnvelope.newEnvelope(BizDocTypeStore.get(UNKNOWN_TYPE));
            e.setSenderId(B2B);
            e.setReceiverId(NOBODY);
            e.setConversationId(conv);
            e.setNumberValue(qty.getName(), v);
            assertTrue(BizDocStore.insertDocument(e, false));
        }
        ComplexDocQuery q = new ComplexDocQuery();
        q.setConversationId(conv);
        // Values 40, 5 and 170 are stored; "> 10" drops 5, and the ascending sort puts 40 before
        // 170, each shown with two decimals.
        q.setAttributeQuery(0, qty, ">", "10");
        q.showAttribute(qty);
        q.setSortColumn(qty, true);
        Vector<IData> r = rows(BizDocStore.queryDocuments(q, false, 0, 0, 0, 0));
        assertEquals(List.of("40.00", "170.00"), column(r, qty.getName()));

        // Summing per sender covers only the two rows the filter keeps: 40 + 170 = 210, with a
        // DocCount of 2.
        q.setAggregatingInfo(B2B, qty, "SUM");
        // The visible column names, taken with the aggregate flag set, name the result columns of
        // the generated SQL.
        Vector<String> keys = new Vector<>(Collections.list(q.getVisibleColumns(true)));
        IData agg = QueryResult.RunQuery(q.toSql(true), keys.toArray(new String[0]), 0);
        IData row = rows(agg).get(0);
        assertEquals(B2B, ValuesEmulator.getString(row, "SenderID"));
        assertEquals("2", ValuesEmulator.getString(row, "DocCount"));
        // H2 gives this sum as "2.1E+2"
        assertEquals(210.0, Double.parseDouble(ValuesEmulator.getString(row, qty.getName())), 0);
    }

    @Test
    public void aPreparedStatementQueryAskedToReadUncommittedSeesRowsNotYetCommitted() throws Exception {
        String group = unique();
        Connection writer = Datastore.getConnection();
        // With autocommit off, the inserted row stays uncommitted and is visible only to readers
        // allowed to read uncommitted data.
        writer.setAutoCommit(false);
        try {
            try (PreparedStatement s = writer.prepareStatement("INSERT INTO ProfileGroup (GroupID, GroupName) VALUES (?, ?)")) {
                s.setString(1, group);
                s.setString(2, "Group " + group);
                s.executeUpdate();
            }
            // the statement and its connection are handed over to the query
            PreparedStatement read = Datastore.getConnection().prepareStatement("SELECT GroupName FROM ProfileGroup WHERE GroupID = ?");
            read.setString(1, group);
            // The final true asks for the uncommitted read; the writer has not committed, so
            // finding the group proves the query saw the pending row.
            IData found = QueryResult.RunQuery(read, new String[] {"GroupName"}, 0, 0, 0, -1, null, true);
            assertEquals(List.of("Group " + group), column(rows(found), "GroupName"));
        } finally {
            // Rolling back keeps the row out of the shared database, and autocommit is restored
            // before the connection goes back to the pool.
            writer.rollback();
            writer.setAutoCommit(true);
            Datastore.releaseConnection(writer);
        }
    }

    @Test
    public void aQueryThatFailsToStartGivesItsConnectionBackRestored() throws Exception {
        com.wm.jdbc.IJDBCConnPool pool = Datastore.getTNPool();
        SimpleDocQuery q = new SimpleDocQuery();
        q.setConversationId(unique());
        // A fetch limit that is not a number makes the QueryResult constructor throw
        // NumberFormatException while setting up.
        System.setProperty("tn.db.fetchMaxRows", "many");
        try {
            // The failure is repeated as many times as the pool has connections; if a failed start
            // kept its connection, the pool would run dry before the check below.
            for (int i = 0; i < pool.getMaxConnections(); i++) {
                try {
                    new QueryResult(q, new String[] {"DocID"}, false, 0, 0, 0, -1, null, true);
                    fail("a fetch limit that is not a number was taken");
                } catch (NumberFormatException expected) {
                }
            }
        } finally {
            // Clearing the property keeps the bad limit from reaching later queries.
            System.clearProperty("tn.db.fetchMaxRows");
        }
        // Getting a connection within 5000 ms shows none was held back, and its isolation level
        // shows the one handed back was reset to read committed.
        Connection c = pool.getConnection(5000);
        try {
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
        } finally {
            Datastore.releaseConnection(c);
        }
    }

    @Test
    public void logsEventsAgainstDocumentsAndPartnersThenFindsAndDeletesThem() throws Exception {
        String docId = unique();
        // One error entry and one message entry are logged against the same document and partner,
        // so the unfiltered search finds two.
        ActivityLogEntry err = ActivityLogEntry.createError(ActivityLogEntry.CLASS_DELIVERY, "no route", "no route to host");
        err.setRelatedDocId(docId);
        err.setRelatedPartnerId(B2B);
        assertEquals(1, EventOperations.log(err));
        SystemLog2.dbLog(ActivityLogEntry.TYPE_MESSAGE, "saved", "document saved", docId, B2B);

        EventQuery q = new EventQuery();
        q.setRelatedDocID(docId);
        assertEquals(2, rows(BizDocStore.queryEvents(q, 0, 0, 0, 0)).size());

        // Filtering on the error type leaves only the delivery error, and the partner column
        // resolves B2B to its corporation name.
        q.setEventType(ActivityLogEntry.TYPE_ERROR);
        q.setBriefMsgVisible(true);
        q.setPartIdVisible(true);
        Vector<IData> r = rows(BizDocStore.queryEvents(q, 0, 0, 0, 0));
        assertEquals(List.of("no route"), column(r, "BriefMessage"));
        assertEquals("B2B", ValuesEmulator.getString(r.get(0), "PartnerCorp"));

        EventQuery all = new EventQuery();
        all.setRelatedDocID(docId);
        // Deleting returns the count removed: both entries for the document.
        assertEquals(2, BizDocStore.deleteEvents(all));
        assertEquals(0, rows(BizDocStore.queryEvents(all, 0, 0, 0, 0)).size());
    }

    @Test
    public void findsEventsWithTheRuleAndPartnerColumnsShown() throws Exception {
        String docId = unique();
        SystemLog2.dbLog(ActivityLogEntry.TYPE_MESSAGE, "ruled", "rule ran", docId, B2B);

        EventQuery q = new EventQuery();
        q.setRelatedDocID(docId);
        // Showing the rule column together with the partner column must still resolve the
        // partner's corporation name.
        q.setRuleIdVisible(true);
        q.setPartIdVisible(true);
        assertEquals(List.of("B2B"), column(rows(BizDocStore.queryEvents(q, 0, 0, 0, 0)), "PartnerCorp"));
    }

    @Test
    public void formatsMessagesAndCarriesExceptions() throws Exception {
        // The last argument is substituted into the formatted message text.
        assertTrue(SystemLog2.clientFormat(0, 1016, "archive", "Nightly").contains("Nightly"));

        // Facility 4 and code "1013" give the code "0004.1013": the facility padded to four
        // digits, a dot, then the code.
        EXMLException e = EXMLException.fromResource(4, "1013", "", "Error", null, new IllegalStateException("late"));
        String[] parts = EXMLExceptionParser.processMessage(e.getMessage());
        assertEquals("0004.1013", parts[EXMLExceptionParser.EXCEPTION_CODE]);
        // The info part is the plain client message for the same facility and code, and the nested
        // exception's class, message and the given level follow it.
        assertEquals(SystemLog2.clientFormat(4, 1013), parts[EXMLExceptionParser.EXCEPTION_INFO]);
        assertEquals("java.lang.IllegalStateException", parts[EXMLExceptionParser.EXCEPTION_CLASS]);
        assertEquals("late", parts[EXMLExceptionParser.EXCEPTION_MSG]);
        assertEquals("Error", parts[EXMLExceptionParser.EXCEPTION_LEVEL]);

        SQLException first = new SQLException("first");
        // The chained SQL exception is listed after the first one, each numbered by its place in
        // the chain, (0) then (1).
        first.setNextException(new SQLException("second"));
        WrappedException w = new WrappedException("failed");
        w.addException(first);
        String msg = w.getMessage();
        assertTrue(msg, msg.contains("(0) java.sql.SQLException: first") && msg.contains("(1) java.sql.SQLException: second"));
    }

    /**
     * Swaps System.out or System.err for an autoflushing UTF-8 buffer and restores the old stream
     * in finally, even when the code throws.
     */
    static String capture(boolean err, ThrowingRunnable r) throws Exception {
        PrintStream old = err ? System.err : System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(b, true, "UTF-8");
        if (err) System.setErr(p); else System.setOut(p);
        try {
            r.run();
        } finally {
            if (err) System.setErr(old); else System.setOut(old);
        }
        return b.toString("UTF-8");
    }

    /**
     * Unlike Runnable, lets the lambdas passed to capture throw checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Starts a JVM from this JVM's java.home with the same class path and the server home as
     * working directory.
     */
    static String runJava(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        Collections.addAll(cmd, args);
        // Merging stderr into stdout and reading it to the end before waitFor means one read
        // drains all output, so the child cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // A non-zero exit fails the test, and the child's output becomes the failure message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void commandLinePrintsTheSqlOfQueries() throws Exception {
        String conv = unique();
        BizDocEnvelope d = doc(B2B, NOBODY, conv, "M1");
        // The tool prints the SQL to stdout; running that SQL must find the one document in the
        // new conversation.
        String sql = capture(false, () -> SimpleDocQuery.main(new String[] {"-sender", B2B, "-conv", conv}));
        IData found = QueryResult.RunQuery(sql, new String[] {"DocID"}, 0);
        assertEquals(List.of(d.getInternalId()), column(rows(found), "DocID"));

        // EventQuery and ComplexDocQuery print to stderr: the event tool prints both the WHERE
        // clause for the document and a DELETE statement, and the count option groups by sender
        // and receiver.
        String events = capture(true, () -> EventQuery.main(new String[] {"-doc", "D1", "-type", "0"}));
        assertTrue(events, events.contains("RelatedDocID = 'D1'") && events.contains("DELETE FROM ActivityLog"));
        String complex = capture(true, () -> ComplexDocQuery.main(new String[] {"-count"}));
        assertTrue(complex, complex.contains("GROUP BY d.SenderID, d.ReceiverID"));

        // Looks up one column's size limit in the server's dblimits.cnf and expects 64.
        String limits = runJava("com.wm.app.tn.db.SQLLimits",
                new File(home, "packages/WmTN/config/dblimits.cnf").getPath(), "Partner.CorporationName");
        assertTrue(limits, limits.contains("Partner.CorporationName ==> 64"));
    }

    @Test
    public void commandLineNormalizesStoredTimestampsToGmt() throws Exception {
        BizDocEnvelope d = doc(B2B, NOBODY, unique(), "T1");
        age(d, "2002-06-01 12:00:00.5");
        // The tool rewrites stored times inside the date range, reading them as GMT+02:00 and
        // saving them as GMT.
        String out = runJava("com.wm.app.tn.db.NormalizeTimeStamp", home.getPath(), "01-Jan-02", "GMT+02:00", "31-Dec-02", "Write");
        assertTrue(out, out.contains("Written to database"));

        SimpleDocQuery q = new SimpleDocQuery();
        q.setInternalId(d.getInternalId());
        // 12:00:00.5 at GMT+02:00 is 10:00:00.500 GMT, shown in the local zone like every
        // DocTimestamp.
        assertEquals(local("2002-06-01 10:00:00.500"),
                ValuesEmulator.getString(rows(BizDocStore.queryDocuments(q, false, 0, 0, 0, 0)).get(0), "DocTimestamp"));
    }

    static Vector<IData> profiles(ProfileQuery q) throws Exception {
        return rows(ProfileStore.queryProfiles(q, 0, 0, 0, -1, null));
    }

    @Test
    public void anExtendedFieldSearchLeavesLaterProfileSearchesOnTheViewPermission() throws Exception {
        // The user belongs to the Searchers role, and the rule grants that role only the "vprof"
        // permission.
        User searcher = UserManager.addUser("searcher");
        UserManager.addUserToGroup("searcher", "Searchers");
        DLSOperations.AddResults rule = DLSOperations.add(IDataFactory.create(new Object[][] {
            {"RuleName", "search rule " + unique()}, {"AllowAny", "true"}, {"AllowSelf", "false"}, {"AllowAllTransactions", "true"},
            {"AllowAllProcessingRules", "true"}, {"Description", "profile view only"},
            {"RolesPermissions", new IData[] {IDataFactory.create(new Object[][] {{"RoleName", "Searchers"}, {"Permission", new String[] {"vprof"}}})}}}));
        assertNull(rule.getErrors());
        // The current invoke state is saved here and restored in finally, so later tests don't run
        // as the searcher.
        InvokeState state = InvokeState.getCurrentState();
        try {
            InvokeState.setCurrentState(new InvokeState());
            Session s = new Session("portal");
            s.setUser(searcher);
            InvokeState.setCurrentUser(searcher);
            InvokeState.setCurrentSession(s);
            Config.setMWS(true);
            ProfileQuery byField = new ProfileQuery();
            // The extended-field search runs first; the corporation search after it must still
            // find B2B under the view permission.
            byField.setExtFldQuery(NOBODY, "=", "FOB");
            profiles(byField);
            ProfileQuery q = new ProfileQuery();
            q.setCorporation("B2B");
            assertEquals(List.of(B2B), column(profiles(q), "PartnerID"));
        } finally {
            InvokeState.setCurrentState(state);
            // The rule is deleted so its permissions don't affect other tests.
            DLSOperations.deleteRules(new String[] {rule.getRuleID()}, new TreeSet<String>());
        }
    }

    @Test
    public void searchesProfilesByAnIdTogetherWithAGenericSearchOfTwoWords() throws Exception {
        ProfileQuery q = new ProfileQuery();
        // The ID filter and the two-word generic search must both match B2B.
        q.setID("Mutually Defined", "B2B");
        q.setGenericQuery("B2B B2");
        assertEquals(List.of(B2B), column(profiles(q), "PartnerID"));
    }

    @Test
    public void searchesProfilesHavingAnExtendedFieldQueriedWithoutAnOperator() throws Exception {
        String me = ProfileStore.getMyID();
        // The suffix, 0 to 99999, gives each run a new field name.
        String field = "Incoterm" + System.nanoTime() % 100000;
        TestServer.extendedField(me, field);
        ProfileQuery q = new ProfileQuery();
        // Leaving operator and value null asks only for profiles that have the field, which must
        // include this server's own profile.
        q.setExtFldQuery(ProfileDictionary.getProfileDictionary().getExtendedFieldDefinitionByGrpName("Custom", field).getFieldID(), null, null);
        List<String> found = column(profiles(q), "PartnerID");
        assertTrue(found.toString(), found.contains(me));
    }

    @Test
    public void searchesPendingProfilesOfOnboardedPartners() throws Exception {
        Profile p = TestServer.partner("Search Corp");
        p.getCorporation().setStatus("Pending");
        ID onboarding = new ID();
        onboarding.setIDType(94);
        // The nanosecond suffix keeps the external ID new for each run.
        onboarding.setExternalID("Onboarded" + System.nanoTime());
        p.addID(onboarding);
        String pid = ProfileStore.addProfile(p);
        try {
            ProfileQuery q = new ProfileQuery();
            q.setCorporation(p.getCorporation().getCorporationName());
            // The corporation is Pending, so it is found only when pending profiles are included.
            q.setIncludePending(true);
            assertEquals(List.of(pid), column(profiles(q), "PartnerID"));
        } finally {
            // The profile is removed even when the assertion fails, so repeated runs don't find it
            // twice.
            ProfileStore.deleteProfile(pid, true);
        }
    }
}
