/*
 * Exercises the monitoring and management side of the hosted server as it runs in this JVM. All
 * tests share one server and server home, started once by TestServer. Each test runs in a fresh
 * invoke state as Administrator, and the caller's state comes back afterwards. Monitoring notices
 * go to the collector named by a system property, and tests read them back from the same address.
 * Counters, caches and logs outlive a single test, so checks compare against values read at the
 * start. The migration test runs in a separate JVM on a scratch copy of the server home.
 */
package com.wm.app.tn.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.webmethods.common.mapi.Event;
import com.webmethods.optimize.management.Mapi;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.diagnostic.IDiagnosticData;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.cache.IEHCache;
import com.wm.app.tn.cache.TNCacheService;
import com.wm.app.tn.cache.TNCacheTypes;
import com.wm.app.tn.cache.cacheExtensions.CustomPropertiesExtension;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.StatOperations;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.ContentHandler_XML_TN;
import com.wm.app.tn.util.ExtendedVector;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.app.tn.util.diagnostic.TNDataCollector;
import com.wm.app.tn.util.qm.TNQuery;
import com.wm.app.tn.util.qm.TNQueryset;
import com.wm.app.tn.util.text.NormalizerFactory;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Document;
import com.wm.net.HttpHeader;
import com.wm.util.Values;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Statistics and state, monitoring notices, caches, cluster sync, text, query sets, intake, diagnostics, migration. */
public class MonitoringPartTest {
    /**
     * Set as the monitoring provider in start(); the notice tests query events from this same
     * address.
     */
    static final String MAPI_URL = "tcp://monitor.test:61616";
    static File home;

    @BeforeClass
    public static void start() throws Exception {
        // TestServer.start is synchronized and starts the server only on its first call in the
        // JVM, so later test classes reuse the same running server and home.
        home = TestServer.start();
        System.setProperty("mapi.jms.provider.url", MAPI_URL);
    }

    InvokeState callerState;

    /** Each test runs as a request of the administrator, in an invoke state of its own. */
    @Before
    public void asAdministrator() {
        // A fresh invoke state keeps sessions, users and protocol info set by one test from
        // reaching the next; the previous state is kept so restoreCaller can put it back.
        callerState = InvokeState.getCurrentState();
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(com.wm.app.b2b.server.UserManager.getUser("Administrator"));
    }

    @After
    public void restoreCaller() {
        InvokeState.setCurrentState(callerState);
    }

    static void await(Callable<Boolean> cond) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), then checks once more so the
        // failure is reported through assertTrue.
        for (int i = 0; i < 100 && !cond.call(); i++) Thread.sleep(50);
        assertTrue(cond.call());
    }

    static BizDocEnvelope unknownDoc(String text) throws Exception {
        IData pipe = IDataFactory.create();
        // The registry recognizes the parsed XML found under "node" in the pipeline and returns
        // the envelope it creates.
        ValuesEmulator.put(pipe, "node", new Document(text, null, null, false, true));
        return BizDocTypeStore.registry.recognizeAndCreate(pipe);
    }

    /** The user statuses the server holds (BDSingleDocOperations is package-private). */
    @SuppressWarnings("unchecked")
    static java.util.Set<String> userStatuses() throws Exception {
        // Reflection is needed because the class cannot be reached from this package; invoke(null)
        // works because the method is static and takes no arguments.
        java.lang.reflect.Method m = Class.forName("com.wm.app.tn.db.BDSingleDocOperations").getDeclaredMethod("getUserStatusList");
        m.setAccessible(true);
        return (java.util.Set<String>) m.invoke(null);
    }

    /** A user status written by another node into the shared database. */
    static void insertUserStatus(String status) throws Exception {
        Connection c = Datastore.getConnection();
        try (PreparedStatement s = c.prepareStatement("INSERT INTO FX_UserStatus (UserStatus) VALUES (?)")) {
            s.setString(1, status);
            s.executeUpdate();
            // Commits only when the connection is not in auto-commit mode. The finally returns the
            // connection to the pool either way.
            if (!c.getAutoCommit()) c.commit();
        } finally {
            Datastore.releaseConnection(c);
        }
    }

    // ---- statistics and state ----

    @Test
    public void documentCountsAreKeptAndPersisted() throws Exception {
        // The counters are JVM-wide and other tests add to them, so only the changes from these
        // starting values are checked.
        long ok = DocStatistics.getOneShotSuccessCount(), bad = DocStatistics.getOneShotFailureCount();
        long size = DocStatistics.getOneShotSize(), total = DocStatistics.getTotalCount();
        BizDocEnvelope doc = unknownDoc("<MonNote><Body>statistics</Body></MonNote>");
        // One success and one failure: each count rises by one, the total by two, and the size
        // grows.
        DocStatistics.updateOneShotStats(doc, true);
        DocStatistics.updateOneShotStats(doc, false);
        assertEquals(ok + 1, DocStatistics.getOneShotSuccessCount());
        assertEquals(bad + 1, DocStatistics.getOneShotFailureCount());
        assertEquals(total + 2, DocStatistics.getTotalCount());
        assertTrue(DocStatistics.getOneShotSize() > size);
        assertTrue(DocStatistics.getStatsGatheringDuration() > 0);

        // Shutdown writes the counters to the store. Decoding the saved "Document Processing"
        // record gives them back as Long values, which must match the live counts.
        DocStatistics.shutdown(); // saves
        IData saved = IDataCodingUtil.binDecode(StatOperations.getStatistics("Document Processing"));
        assertEquals(Long.valueOf(ok + 1), ValuesEmulator.get(saved, "oneShotSuccessCount"));
        assertEquals(Long.valueOf(bad + 1), ValuesEmulator.get(saved, "oneShotFailureCount"));
    }

    @Test
    public void serverTaskManagerAndPoolStateAreReported() throws Exception {
        assertNotNull(TNServerHelper.getProductVersion());
        assertNotNull(TNServerHelper.getServerType());
        assertNotNull(TNServerHelper.getMaxPartnerNumber());
        assertTrue(TaskMgrHelper.getSweepTime() >= 0);
        assertTrue(TaskMgrHelper.getUsedThreads() >= 0);
        assertEquals("Active", DBPoolHelper.getPoolStatus());
        int used = DBPoolHelper.getUsedConnections();
        // Holding one pooled connection must raise the used count by exactly one; the finally
        // releases it so the shared pool is not left short.
        Connection held = Datastore.getConnection();
        try {
            assertEquals(used + 1, DBPoolHelper.getUsedConnections());
        } finally {
            Datastore.releaseConnection(held);
        }
        assertTrue(DBPoolHelper.getMaxConnections() > used);
        assertEquals(OmiConstants.STATUS_OPERATIONAL, OmiUtils.getServerStatus());
        assertEquals(OmiConstants.STATUS_OPERATIONAL, OmiUtils.getDBPoolStatus());
        assertEquals(OmiConstants.STATUS_OPERATIONAL, OmiUtils.getTaskMgrStatus());
    }

    @Test
    public void settingsChangedThroughManagementAreSavedInTheServerHome() throws Exception {
        // The new value is written to properties.cnf in this run's server home, read back here as
        // ISO-8859-1 like a properties file. The value 45 stays in place for later tests.
        DocStatistics.setPersistFrequency(45);
        assertEquals(45, DocStatistics.getPersistFrequency());
        String cnf = new String(Files.readAllBytes(new File(home, "packages/WmTN/config/properties.cnf").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(cnf.contains("tn.ism.stats.saveFrequency=45"));
        try {
            // Both 90 percent and a negative frequency must be refused with TNOmiException.
            TaskMgrHelper.setMaxPoolPercentage(90);
            fail("90% accepted");
        } catch (TNOmiException expected) {
        }
        try {
            DocStatistics.setPersistFrequency(-1);
            fail("negative frequency accepted");
        } catch (TNOmiException expected) {
        }
    }

    // ---- monitoring notices ----

    @Test
    public void stateChangesAreSentToTheMonitoringCollector() throws Exception {
        // Events from earlier tests stay at the collector, so exactly one new event is expected
        // after the starting count.
        int before = Mapi.getEvents(MAPI_URL).size();
        OmiUtils.setDBPoolStatus(OmiConstants.STATUS_OPERATIONAL, true);
        List<Event> events = Mapi.getEvents(MAPI_URL);
        assertEquals(before + 1, events.size());
        Event e = events.get(events.size() - 1);
        assertEquals("statusChange", e.getEventType());
        assertEquals("TNDBConnectionPool", e.getAttributes().get("object"));
        assertEquals("OPERATIONAL", e.getAttributes().get("newStatus"));
    }

    @Test
    public void timerRetriesANoticeUntilItIsSent() throws Exception {
        int before = Mapi.getEvents(MAPI_URL).size();
        OmiNotifTask task = new OmiNotifTask("TNTaskManager", "OPERATIONAL", "up");
        // run() is called directly, so the timer's work finishes in this thread before the
        // assertions. The one event it sends carries "up" as its message.
        new OmiTimer(1, 5, 0, task, true).run();
        assertTrue(task.isTaskDone());
        assertEquals(before + 1, Mapi.getEvents(MAPI_URL).size());
        assertEquals("up", Mapi.getEvents(MAPI_URL).get(before).getAttributes().get("message"));

        // With monitoring off the task never completes and no event is added. The finally turns it
        // back on so later tests still get notices.
        OmiUtils.setOmiEnabled(false);
        try {
            OmiNotifTask off = new OmiNotifTask("TNTaskManager", "FAILED", null);
            new OmiTimer(1, 3, 0, off, true).run();
            assertFalse(off.isTaskDone());
            assertEquals(before + 1, Mapi.getEvents(MAPI_URL).size());
        } finally {
            OmiUtils.setOmiEnabled(true);
        }
    }

    // ---- caches ----

    @Test
    public void cachesComeFromTheConfigurationAndHoldTheStores() throws Exception {
        // Every cache type must exist, and the document type cache holds one entry per stored
        // document type.
        for (TNCacheTypes t : TNCacheTypes.values()) assertTrue(t.getName(), t.cacheExists());
        IEHCache types = TNCacheTypes.BizDocType.getCache();
        assertEquals(BizDocTypeStore.list(true, true).length, types.size());

        // a cache's custom properties come through the custom properties extension
        net.sf.ehcache.Cache tpa = ((com.wm.app.tn.cache.EHCacheManager) TNCacheService.getInstance().getCacheManager(true)).getNativeCache("TNTPAId");
        Properties props = new Properties();
        props.setProperty("owner", "monitoring");
        tpa.registerCacheExtension(new CustomPropertiesExtension(props));
        assertEquals("monitoring", TNCacheTypes.TPAidMap.getCache().getCustomConfigurationProperties().getProperty("owner"));
        assertTrue(TNCacheTypes.ProfileidMap.getCache().getCustomConfigurationProperties().isEmpty());
    }

    // ---- cluster sync ----

    @Test
    public void changesAreToldToOtherNodesAndApplied() throws Exception {
        // These properties name a remote node and allow cache change notices; the finally clears
        // them, along with the add-user flag, so later tests are unaffected.
        System.setProperty("tn.cluster.sync.remoteAliases", "node2");
        System.setProperty("tn.cluster.notifyCacheChange", "true");
        try {
            // The routing status list is loaded before the notice, so the change is applied to a
            // list already in memory.
            BizDocStore.getRoutingStatusList(); // loaded, as on a node that has routed documents
            IData in = IDataFactory.create(new Object[][] {{"status", "MON-CLUSTER-ROUTED"}});
            ClusterSyncUtil.notifyChange(ClusterSyncUtil.ROUTING_STATUS_CHANGE, in);
            // Notices are applied asynchronously, so the test waits for the result instead of
            // checking at once.
            await(() -> BizDocStore.getRoutingStatusList().contains("MON-CLUSTER-ROUTED"));

            // a user status added by another node is loaded when it is told
            insertUserStatus("MON-CLUSTER-USER-0");
            // The first status written to the database and then loaded makes the in-memory list
            // present and non-empty. The second, written straight to the database, is absent until
            // the notice makes the node load it.
            BizDocStore.loadUserStatus(); // this node's list is loaded and not empty
            insertUserStatus("MON-CLUSTER-USER");
            assertFalse(userStatuses().contains("MON-CLUSTER-USER"));
            ClusterSyncUtil.notifyChange(ClusterSyncUtil.USER_STATUS_CHANGE,
                    IDataFactory.create(new Object[][] {{"status", "MON-CLUSTER-USER"}}));
            await(() -> userStatuses().contains("MON-CLUSTER-USER"));

            // a destination password reaches the other node's password store
            IData pw = IDataFactory.create();
            // The non-ASCII character checks that the password comes through the notice unchanged.
            ClusterSyncUtil.addPwHandleData(pw, "mon.dest.handle", "s3cr\u00e9t", ClusterSyncUtil.ACTION_STORE);
            ClusterSyncUtil.notifyChange(ClusterSyncUtil.DESTINATION_CHANGE, pw);
            await(() -> "s3cr\u00e9t".equals(PasswordHelper.retrievePassword("mon.dest.handle")));

            // a user account added on one node is made on the other
            System.setProperty("tn.cluster.notifyProfileAddUser", "true");
            ClusterSyncUtil.notifyChange(ClusterSyncUtil.PROFILE_ADD_USER, IDataFactory.create(new Object[][] {{"username", "mon-cluster-user"}}));
            await(() -> com.wm.app.b2b.server.UserManager.getUser("mon-cluster-user") != null);

            // nothing is told when cache changes are not to be told
            System.setProperty("tn.cluster.notifyCacheChange", "false");
            ClusterSyncUtil.notifyChange(ClusterSyncUtil.ROUTING_STATUS_CHANGE,
                    IDataFactory.create(new Object[][] {{"status", "MON-CLUSTER-SILENT"}}));
            // Nothing can be awaited when no change should arrive, so a fixed pause gives a notice
            // time to land before checking it did not.
            Thread.sleep(300);
            assertFalse(BizDocStore.getRoutingStatusList().contains("MON-CLUSTER-SILENT"));
        } finally {
            System.clearProperty("tn.cluster.sync.remoteAliases");
            System.clearProperty("tn.cluster.notifyCacheChange");
            System.clearProperty("tn.cluster.notifyProfileAddUser");
        }
    }

    @Test
    public void anArchiveResubmitLogsNoRelatedDocumentOnceTheSessionIsReset() throws Exception {
        com.wm.app.b2b.server.Session prev = InvokeState.getCurrentSession();
        // A session of its own keeps the related document id, set and then reset, away from the
        // caller's session; the previous session is restored in the finally.
        InvokeState.setCurrentSession(new com.wm.app.b2b.server.Session("mon-archive"));
        try {
            com.wm.app.tn.util.Config.setMWSArchiveQuery(true);
            com.wm.app.tn.util.Config.setRetransaction(true);
            com.wm.app.tn.util.Config.setRelatedDocIdIntoSession("MON-OLD-DOC");
            com.wm.app.tn.util.Config.reSetRelatedDocIdIntoSession();
            com.wm.app.tn.db.EventOperations.log(com.wm.app.tn.err.ActivityLogEntry.createMessage("General", "MON-RESUBMIT", "after reset"));
        } finally {
            InvokeState.setCurrentSession(prev);
        }
        Connection c = Datastore.getConnection();
        // The entry logged after the reset is found by its brief message and must have no related
        // document id.
        try (PreparedStatement s = c.prepareStatement("SELECT RelatedDocID FROM ActivityLog WHERE BriefMessage = ?")) {
            s.setString(1, "MON-RESUBMIT");
            ResultSet rs = s.executeQuery();
            assertTrue(rs.next());
            assertNull(rs.getString(1));
        } finally {
            Datastore.releaseConnection(c);
        }
    }

    // ---- text, query sets ----

    @Test
    public void textIsNormalized() {
        // The compatibility form turns fullwidth letters, the circled digit, the ligature and the
        // Arabic-Indic digit into plain ASCII, while the trailing superscript is expected
        // unchanged.
        assertEquals("AB1fi3x\u00b2", NormalizerFactory.getInstance(NormalizerFactory.NORM_FORM_KC)
                .normalize("\uff21\uff22\u2460\ufb01\u0663x\u00b2"));
        // The default instance joins "e" and the combining acute into one character but leaves the
        // fullwidth letter as it is.
        assertEquals("\u00e9\uff21", NormalizerFactory.getInstance().normalize("e\u0301\uff21"));
        // The no-change form passes null through, and form 3 is rejected with
        // IllegalArgumentException.
        assertNull(NormalizerFactory.getInstance(NormalizerFactory.NORM_FORM_NONE).normalize(null));
        try {
            NormalizerFactory.getInstance(3);
            fail("form 3 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void dashboardQuerySetsKeepTheirQueriesAndSelections() throws Exception {
        TNQueryset set = new TNQueryset("partner-1");
        // Starts from no selections, so the TPA selection reads back as 0 after the round trip.
        set.clearSelections();
        ExtendedVector tpa = set.getQueries(TNQueryset.QUERY_TYPE_TPA);
        assertEquals(1, tpa.size());
        assertEquals("Default", ((TNQuery) tpa.elementAt(0)).getName());
        set.getProfileQueries();
        set.setSelectedQuery(TNQueryset.QUERY_TYPE_PROFILE, 3);

        // Encoding the set to bytes and decoding it into a fresh set must keep the profile
        // selection (3), the default profile query, and no conversion queries (null).
        TNQueryset back = new TNQueryset("partner-1");
        back.setIData(IDataCodingUtil.binDecode(IDataCodingUtil.binEncode(set.getIData())));
        assertEquals(3, back.getSelectedQuery(TNQueryset.QUERY_TYPE_PROFILE));
        assertEquals(0, back.getSelectedQuery(TNQueryset.QUERY_TYPE_TPA));
        assertEquals("Default", ((TNQuery) back.getProfileQueries().elementAt(0)).getName());
        assertNull(back.getQueries(TNQueryset.QUERY_TYPE_CONV));
    }

    // ---- intake of large documents, diagnostics ----

    static InvokeState httpRequest(int contentLength) {
        HttpHeader h = new HttpHeader();
        h.setField("Content-Length", String.valueOf(contentLength));
        IData transport = IDataFactory.create(new Object[][] {{"protocol", "http"}});
        InvokeState st = new InvokeState();
        // The fake request answers "transport" with an http protocol record and "Req_Header" with
        // a header whose Content-Length is the given number; any other key gets null.
        st.setProtocolInfoIf(key -> "transport".equals(key) ? transport : "Req_Header".equals(key) ? h : null);
        return st;
    }

    @Test
    public void largeHttpDocumentsAreKeptInTemporarySpace() throws Exception {
        ContentHandler handler = ServerAPI.getContentHandler("text/xml; charset=UTF-8");
        assertTrue(handler instanceof ContentHandler_XML_TN);
        // The big body is 8 + 500 + 9 = 517 bytes, above the 100-byte threshold set below; the
        // small one is 11 bytes, below it.
        byte[] big = ("<MonBig>" + "x".repeat(500) + "</MonBig>").getBytes(StandardCharsets.UTF_8);
        byte[] small = "<MonSmall/>".getBytes(StandardCharsets.UTF_8);
        System.setProperty("tn.BigDocThreshold", "100");
        try {
            Values v = handler.getInputValues(new ByteArrayInputStream(big), httpRequest(big.length));
            // Above the threshold the body is held in a temporary-space reservation of exactly its
            // length, and it is still parsed into "node".
            com.wm.util.tspace.Reservation r = (com.wm.util.tspace.Reservation) v.get("$reservation");
            assertNotNull(r);
            assertEquals(big.length, r.getUsed());
            assertTrue(v.get("node") instanceof Document);

            v = handler.getInputValues(new ByteArrayInputStream(small), httpRequest(small.length));
            assertNull(v.get("$reservation"));
            assertTrue(v.get("node") instanceof Document);

            // a body longer than its Content-Length is refused
            v = ServerAPI.getContentHandler("text/xml").getInputValues(new ByteArrayInputStream(big), httpRequest(200));
            assertNotNull(v.get("$error"));
        } finally {
            System.clearProperty("tn.BigDocThreshold");
        }
    }

    @Test
    public void diagnosticDataIsCollected() {
        TNDataCollector dc = null;
        // Picks out the server's own diagnostic collector from all those registered.
        for (IDiagnosticData d : ServerAPI.getDiagnosticData()) if (d instanceof TNDataCollector) dc = (TNDataCollector) d;
        assertNotNull(dc);
        StringWriter cfg = new StringWriter(), run = new StringWriter();
        // Both sections report the same file name. The configuration text must include the Task
        // Manager and the temporary-space storage location; the runtime text must include the
        // enabled flag and the reservation count.
        assertEquals("TradingNetworks.txt", dc.getConfigData(new PrintWriter(cfg, true)));
        assertEquals("TradingNetworks.txt", dc.getRuntimeData(new PrintWriter(run, true)));
        assertTrue(cfg.toString().contains("Task Manager"));
        assertTrue(cfg.toString().contains(com.wm.util.tspace.ReservationAgent.current().getStorageLocation()));
        assertTrue(run.toString().contains("Enabled: true"));
        assertTrue(run.toString().contains("Number of Reservations:"));
    }

    // ---- migration ----

    @Test
    public void anEarlierVersionsDataAndPropertiesAreMigrated() throws Exception {
        // The old home holds only a properties.cnf with three keys, and the new home is a copy of
        // the server tree without db and logs.
        File work = Files.createTempDirectory(new File("target").toPath(), "migrate").toFile().getAbsoluteFile();
        File old = new File(work, "old"), dest = new File(work, "new");
        new File(old, "packages/WmTN/config").mkdirs();
        Files.write(new File(old, "packages/WmTN/config/properties.cnf").toPath(),
                "tn.required.idType=D-U-N-S\ntn.query.resultsTTL=600\ntn.mon.kept=yes\n".getBytes(StandardCharsets.ISO_8859_1));
        copy(new File("server"), dest);
        File cacheCfg = new File(dest, "config/Caching/ZallaDor-IS-TN.xml");
        // A cache configuration is placed under config/Caching so the test can check that
        // migration removes it.
        cacheCfg.getParentFile().mkdirs();
        Files.copy(new File(dest, "packages/WmTN/config/ZallaDor-IS-TN.xml").toPath(), cacheCfg.toPath());

        // The migration runs in its own JVM with the same class path, made absolute because the
        // working directory is the new home. Its arguments are the old and new homes, the source
        // version and the migrator and client classes.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", absolute(System.getProperty("java.class.path")), "com.wm.app.b2b.server.migrate.MigrationApp",
                old.getPath(), dest.getPath(), "8.0.1",
                "com.wm.app.tn.util.migrate.TradingNetworkDataMigrator",
                "com.wm.app.tn.util.migrate.CmdTradingNetworkDataMigratorClient")
                .directory(dest).redirectErrorStream(true).start();
        // Three "y" lines answer the tool's prompts. Closing stdin lets it see end of input
        // instead of waiting.
        p.getOutputStream().write("y\ny\ny\n".getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The tool's whole output serves as the failure message for both checks.
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("The Trading Networks data was successfully migrated."));

        Properties migrated = new Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(new File(dest, "packages/WmTN/config/properties.cnf"))) {
            migrated.load(in);
        }
        // The required ID type key comes back as the default ID type key, the unrelated key is
        // kept, the results TTL key is dropped, and a store type of 2 is written.
        assertEquals("D-U-N-S", migrated.getProperty("tn.default.idType"));
        assertEquals("yes", migrated.getProperty("tn.mon.kept"));
        assertNull(migrated.getProperty("tn.required.idType"));
        assertNull(migrated.getProperty("tn.query.resultsTTL"));
        assertEquals("2", migrated.getProperty("tn.store.dbtype"));
        assertFalse(cacheCfg.exists());

        // Opens the migrated H2 database in SQL Server mode. It must have ID types and exactly 8
        // system attribute definitions.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + new File(dest, "db/tn").getPath() + ";MODE=MSSQLServer", "tn", "tn");
             Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM IDType");
            assertTrue(rs.next() && rs.getInt(1) > 0);
            rs = s.executeQuery("SELECT COUNT(*) FROM BizDocAttributeDef WHERE BDASystem = 1");
            assertTrue(rs.next() && rs.getInt(1) == 8);
        }
    }

    @Test
    public void dataMigrationWithoutTheEarlierVersionIsRefused() throws Exception {
        try {
            // Migrating data with a null source version must fail with MigrationException.
            com.wm.app.tn.util.migrate.migratedata_to_tn_96.migrateToTN96(home.getPath(), null);
            fail("no version accepted");
        } catch (com.wm.app.b2b.server.migrate.MigrationException expected) {
        }
    }

    /**
     * Turns each class path entry into an absolute path, so a relative entry such as
     * target/classes still points to the same place when the child JVM runs in another directory.
     */
    static String absolute(String classPath) {
        StringBuilder sb = new StringBuilder();
        for (String e : classPath.split(File.pathSeparator))
            sb.append(sb.length() == 0 ? "" : File.pathSeparator).append(new File(e).getAbsolutePath());
        return sb.toString();
    }

    /**
     * Files.walk visits each directory before its contents, so directories exist before their
     * files are copied. Any relative path starting with "db" or "logs" is skipped. Unlike
     * TestServer.copy, existing files are not replaced, so the target must be a fresh directory.
     */
    static void copy(File from, File to) throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(from.toPath())) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                String rel = from.toPath().relativize(f).toString();
                if (rel.startsWith("db") || rel.startsWith("logs")) continue;
                java.nio.file.Path q = to.toPath().resolve(rel);
                if (Files.isDirectory(f)) Files.createDirectories(q);
                else Files.copy(f, q);
            }
        }
    }
}
