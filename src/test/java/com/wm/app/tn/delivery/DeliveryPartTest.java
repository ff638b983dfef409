/*
 * Runs document delivery end to end against servers that start once per class on loopback: an HTTP
 * receiver, an FTP server writing into a temporary folder, and a port where nothing listens. The
 * HTTP receiver replies with the status held in `answer` and queues each request body in
 * `received`. Tests share static state: the partner id from `start`, the job manager, and `seq`,
 * which makes each document's id and content unique. A test that checks a received body compares
 * it with "order " + seq, so it must read the body right after making the document it sends. Tests
 * that force failures set `answer` to 500 or 503 and restore 200 in a finally block, and most
 * delivery tests set 200 again at their start.
 */
package com.wm.app.tn.delivery;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.HostServices;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.DeliveryJobQuery;
import com.wm.app.tn.db.DeliveryServiceQuery;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.RoutingActions;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Delivery, queues and guaranteed tasks. The partner (the licence allows one) has a primary
 * HTTP destination on a loopback HTTP server of this test, which answers with the status in
 * {@link #answer} and records what it receives; a primary FTP destination on a loopback FTP server
 * of this test, whose home is {@link #ftpHome}; and a secondary FTP destination on a port where
 * nothing listens.
 */
public class DeliveryPartTest {

    /**
     * Bound to an ephemeral loopback port; the HTTP destination takes its port from this server's
     * address.
     */
    static HttpServer partner;
    static FtpServer ftp;
    @ClassRule public static final TemporaryFolder ftpHome = new TemporaryFolder();
    /**
     * Holds the status the /receive handler sends back. Failure tests change it and restore 200 in
     * finally blocks so later tests see success.
     */
    static final AtomicInteger answer = new AtomicInteger(200);
    /**
     * Holds request bodies in arrival order. Delivery runs on other threads, so tests clear it
     * before sending and poll it with a timeout.
     */
    static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    /**
     * Set once the profile is stored; every document made by `doc` is addressed to this partner,
     * and `stop` deletes the profile.
     */
    static String pid;
    static JobMgr jm;
    /**
     * Bumped only by `doc`; the third call gives document id "D3" and content "order 3".
     */
    static int seq;

    @BeforeClass
    public static void start() throws Exception {
        Server.setRunning(true);
        TestServer.start();
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        partner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads the whole body as UTF-8 before it replies. The length -1 sends a
        // response with no body.
        partner.createContext("/receive", x -> {
            received.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            x.sendResponseHeaders(answer.get(), -1);
            x.close();
        });
        partner.start();
        FtpServerFactory ff = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(0);
        ff.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName("tn");
        u.setPassword("secret");
        // The FTP home is the class rule's temporary folder, so `deliverADocumentByFtp...` reads
        // delivered files straight from disk.
        u.setHomeDirectory(ftpHome.getRoot().getAbsolutePath());
        u.setAuthorities(Collections.singletonList(new WritePermission()));
        ff.getUserManager().save(u);
        ftp = ff.createServer();
        ftp.start();
        // Matches the "/inbox" location of both FTP destinations; an FTP delivery writes its file
        // here.
        ftpHome.newFolder("inbox");
        int deadPort;
        // Binds a free loopback port and closes the socket straight away. Once closed, nothing
        // listens there, so the secondary FTP destination gets "Connection refused".
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deadPort = s.getLocalPort();
        }

        Profile p = TestServer.partner("Delivery Partner");
        Corporation c = p.getCorporation();
        // These partner limits (3 retries, 100 wait, factor 2) are what
        // `profileLimitsReadBackAsStrings` reads back as "3", "100" and "2".
        c.setDeliveryRetries((short) 3);
        c.setDeliveryWait(100);
        c.setRetryFactor(2);
        Destination d = new Destination();
        d.setProtocol("http");
        d.setPrimary(true);
        d.setHost("127.0.0.1");
        d.setPort(Integer.toString(partner.getAddress().getPort()));
        d.setLocation("/receive");
        p.addDestination(d);
        // The primary FTP destination uses the port the listener actually bound and the user saved
        // above.
        p.addDestination(ftpDestination(true, ff.getListener("default").getPort(), "tn", "secret"));
        // No user or password: this destination only has to fail at connect time.
        p.addDestination(ftpDestination(false, deadPort, null, null));
        pid = ProfileStore.addProfile(p);

        jm = JobMgr.getJobMgr();
        // The short job sweep and the 200 ms DB-update retry sweep keep the polling loops short.
        // `aSaveThatFailsIsRetriedByTheUpdaterThread` waits at most about 5 s for a retried save.
        jm.changeSweepTime(1);
        System.setProperty("tn.task.dbUpdateRetrySweepTime", "200");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each step is guarded separately, so a `start` that failed partway still cleans up
        // whatever it did create.
        if (pid != null) ProfileStore.deleteProfile(pid, true);
        if (partner != null) partner.stop(0);
        if (ftp != null) ftp.stop();
    }

    /**
     * Builds a loopback FTP destination at /inbox. The tests reach the primary one through
     * "Primary FTP" and the one on the dead port through "Secondary FTP".
     */
    static Destination ftpDestination(boolean primary, int port, String user, String password) {
        Destination d = new Destination();
        d.setProtocol("ftp");
        d.setPrimary(primary);
        d.setHost("127.0.0.1");
        d.setPort(Integer.toString(port));
        d.setLocation("/inbox");
        d.setUser(user);
        d.setPassword(password);
        return d;
    }

    /** A document from the host to the partner, saved when persist is set. */
    static BizDocEnvelope doc(boolean persist) throws Exception {
        BizDocEnvelope d = BizDocEnvelope.newEnvelope(BizDocTypeStore.get("000000000000000000111111"));
        d.setSenderId(ProfileStore.getMyID());
        d.setReceiverId(pid);
        d.setDocumentId("D" + (++seq));
        d.addContentPart("bytes", "text/plain", ("order " + seq).getBytes(StandardCharsets.UTF_8), -1);
        // Unsaved documents serve tests that only build service data or call the deliver service
        // directly.
        if (persist) BizDocStore.insertDocument(d, false);
        return d;
    }

    /**
     * The job always uses the registered "Primary HTTP" service. ttw, retries and factor are given
     * here directly rather than taken from the partner's profile.
     */
    static DeliveryJob job(BizDocEnvelope d, long ttw, int retries, int factor) throws Exception {
        DeliveryService svc = ServiceMgr.create().getRegisteredService("Primary HTTP");
        // `Counter.next()` supplies the task id. Using the job manager's own server id makes this
        // server run the job.
        return new DeliveryJob(Counter.next(), jm.getServerId(), svc, d, ttw, retries, factor, null, null);
    }

    /** The task as saved once it has finished (or after 10 s). */
    static GuaranteedJob waitDone(String id) throws Exception {
        // Polls at most 100 times at 100 ms, about 10 s. It never fails by itself; on a timeout
        // the caller's status assertion reports the unfinished task.
        for (int i = 0; i < 100 && !jm.getAnyJob(id, false).isComplete(); i++) Thread.sleep(100);
        return jm.getAnyJob(id, false);
    }

    // ---- jobs ----

    @Test
    public void registerListAndRemoveDeliveryServices() throws Exception {
        ServiceMgr sm = ServiceMgr.create();
        String[] all = sm.getRegisteredServices(DeliveryService.TYPE_ALL);
        // Every built-in service name must appear among the registered services of all types.
        assertTrue(Arrays.asList(all).containsAll(Arrays.asList(com.wm.app.tn.route.RoutingConstants.getBuiltinServices())));
        assertEquals("wm.tn.transport", sm.getRegisteredService("Secondary HTTPS").getIfc());
        // "Batch FTP" is listed as scheduled and "Primary HTTP" is not, so the type filter
        // separates the two kinds.
        assertTrue(Arrays.asList(sm.getRegisteredServices(DeliveryService.TYPE_SCHEDULED)).contains("Batch FTP"));
        assertFalse(Arrays.asList(sm.getRegisteredServices(DeliveryService.TYPE_SCHEDULED)).contains("Primary HTTP"));

        // Registered with the last flag false. It is then listed among the immediate services, and
        // its location joins host and port as "partner.example.com:5555".
        sm.registerService("My Service", "partner.example.com", "5555", "u", "pw", "my.pkg", "deliverIt", false);
        // The cache is refreshed so that the lookup below sees the new registration.
        sm.refreshServiceCache();
        DeliveryService s = sm.getRegisteredService("My Service");
        assertEquals("partner.example.com:5555", s.getLocation());
        assertEquals("pw", s.getPassword());
        assertTrue(Arrays.asList(sm.getRegisteredServices(DeliveryService.TYPE_IMMEDIATE)).contains("My Service"));
        sm.removeService("My Service");
        assertFalse(sm.serviceRegistered("My Service"));
        // Removing a service that is already gone raises DeliveryException.
        try {
            sm.removeService("My Service");
            fail();
        } catch (DeliveryException expected) {
        }
        // A built-in name cannot be registered again, even through the shorter four-argument
        // overload.
        try {
            sm.registerService("Primary HTTP", "x", "y", false);
            fail("a built-in service is not replaced");
        } catch (DeliveryException expected) {
        }
    }

    @Test
    public void deliverADocumentAtOnceThroughThePartnersDestination() throws Exception {
        answer.set(200);
        received.clear();
        BizDocEnvelope d = doc(true);
        // `send` returns the id of the delivery task, which is used below to wait for it and read
        // its output.
        String id = RoutingActions.send(d, "Primary HTTP", IDataFactory.create());
        assertNotNull(id);
        assertEquals("order " + seq, received.poll(10, TimeUnit.SECONDS));
        GuaranteedJob j = waitDone(id);
        assertEquals("DONE", j.getStatus());
        // The task's output at index 0 carries the partner's HTTP status as the string "200" in
        // its header.
        IData header = (IData) ValuesEmulator.get(jm.getJobOutput(id, 0), "header");
        assertEquals("200", ValuesEmulator.getString(header, "status"));

        // a document that is not saved is sent by the transport service itself
        BizDocEnvelope unsaved = doc(false);
        // Calls the wm.tn.delivery:deliver service directly with an unsaved document. Success
        // shows up as status "success" inside serviceOutput, and the body still reaches the
        // partner.
        IData out = Service.doInvoke("wm.tn.delivery", "deliver",
            IDataFactory.create(new Object[][] {{"bizdoc", unsaved}, {"serviceName", "Primary HTTP"}}));
        assertEquals("success", ValuesEmulator.getString((IData) ValuesEmulator.get(out, "serviceOutput"), "status"));
        assertEquals("order " + seq, received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void deliverADocumentByFtpUnderItsInternalIdAndTheTypesFtpExtension() throws Exception {
        BizDocEnvelope d = doc(true);
        String id = RoutingActions.send(d, "Primary FTP", IDataFactory.create());
        assertEquals("DONE", waitDone(id).getStatus());
        // The file name is the document's internal id plus the FTP extension of its type, for
        // example inbox/<internalId>.<ext>.
        File f = new File(ftpHome.getRoot(), "inbox/" + d.getInternalId() + "." + d.getDocType().getFtpFileExtension(d));
        assertEquals("order " + seq, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anFtpDeliveryToAPortWhereNothingListensFails() throws Exception {
        GuaranteedJob j = waitDone(RoutingActions.send(doc(true), "Secondary FTP", IDataFactory.create()));
        assertEquals("FAILED", j.getStatus());
        // Only the end of the status message is compared; the message itself is passed as the
        // assertion text to help diagnose a failure.
        assertTrue(j.getTransportStatusMessage(), j.getTransportStatusMessage().endsWith("Error transporting via ftp: java.net.ConnectException: Connection refused"));
    }

    @Test
    public void createServiceDataPointsAtTheDestination() throws Exception {
        BizDocEnvelope d = doc(false);
        IData in = DeliveryUtils.createServiceData(d, true, "http", null, null);
        assertEquals("http://127.0.0.1:" + partner.getAddress().getPort() + "/receive", ValuesEmulator.getString(in, "url"));
        try {
            // With false, the partner has no secondary HTTP destination to use, so a
            // DeliveryException is raised.
            DeliveryUtils.createServiceData(d, false, "http", null, null);
            fail("the partner has no secondary HTTP destination");
        } catch (DeliveryException expected) {
        }
    }

    @Test
    public void aWebServiceMappingServiceThatFailsFailsTheServiceData() throws Exception {
        // The mapping service always throws; its message has to show up in the DeliveryException.
        Service.register("test.delivery:mapForWebService", p -> {
            throw new IllegalStateException("no mapping for this document");
        });
        Destination ws = new Destination();
        ws.setProtocol("webservice");
        ws.setPrimary(true);
        // The custom data is a binary-encoded IData whose DeliveryParams names the failing mapping
        // service.
        ws.setCustomData(IDataCodingUtil.binEncode(IDataFactory.create(new Object[][] {{"DeliveryParams",
                IDataFactory.create(new Object[][] {{"MappingService", "test.delivery:mapForWebService"}})}})));
        // `addDestinations` returns the new ids, and the first is this destination's. The finally
        // block deletes it, so other tests see only the three destinations set up in `start`.
        String destId = (String) ProfileStore.addDestinations(new Vector<Destination>(Collections.singletonList(ws)), pid).get(0);
        try {
            DeliveryUtils.createServiceData(doc(false), true, "webservice", null, null);
            fail("the mapping service failed");
        } catch (DeliveryException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("no mapping for this document"));
        } finally {
            ProfileStore.deleteDestination(destId);
        }
    }

    @Test
    public void profileLimitsReadBackAsStrings() throws Exception {
        // The limits come from the receiving partner's corporation as set in `start`, returned as
        // strings.
        IData limits = DeliveryUtils.getProfileLimits(doc(false));
        assertEquals("3", ValuesEmulator.getString(limits, "retryLimit"));
        assertEquals("100", ValuesEmulator.getString(limits, "ttw"));
        assertEquals("2", ValuesEmulator.getString(limits, "retryFactor"));
    }

    @Test
    public void guaranteedTaskRetriesWithBackOffThenFailsWithNotice() throws Exception {
        BlockingQueue<IData> notices = new LinkedBlockingQueue<IData>();
        // The subscriber collects each published TaskFailure document, so the test can check that
        // a notice was sent.
        Service.register("test.delivery:onTaskFailure", p -> {
            notices.add((IData) ValuesEmulator.get(p, "wm.tn.rec:TaskFailure"));
            return null;
        });
        HostServices.subscribe("wm.tn.rec:TaskFailure", "test.delivery:onTaskFailure");
        // Failure notices are switched on only for this test; the finally block clears the
        // property.
        System.setProperty("tn.task.notifyFailure", "true");
        answer.set(500);
        received.clear();
        try {
            // Built with ttw 200, 2 retries and factor 2; the partner answers 500 to every
            // attempt.
            DeliveryJob j = job(doc(true), 200, 2, 2);
            long t0 = System.currentTimeMillis();
            jm.startJob(j, false);
            GuaranteedJob done = waitDone(j.getJobId());
            assertEquals("FAILED", done.getStatus());
            assertEquals(2, done.getRetries());
            // One first attempt plus the two retries make three requests at the partner.
            assertEquals(3, received.size());
            // waits of 200 ms, then 200 * 2 * 2
            assertTrue(System.currentTimeMillis() - t0 >= 1000);
            // The notice arrives asynchronously, so the test waits up to 10 s for it and checks
            // that its TaskId matches.
            IData notice = notices.poll(10, TimeUnit.SECONDS);
            assertEquals(j.getJobId(), ValuesEmulator.getString(notice, "TaskId"));
            assertEquals("FAILED", jm.getAnyJob(j.getJobId(), false).getStatus());
        } finally {
            System.clearProperty("tn.task.notifyFailure");
            answer.set(200);
        }
    }

    @Test
    public void holdStopRestartChangeServerAndRemoveATask() throws Exception {
        answer.set(200);
        // Built with ttw 100, no retries and factor 1. Starting it with true leaves it HELD.
        DeliveryJob j = job(doc(true), 100, 0, 1);
        String id = j.getJobId();
        jm.startJob(j, true);
        assertEquals("HELD", jm.getJobStatus(id));
        // A 300 ms pause shows that the sweep does not run a held task.
        Thread.sleep(300);
        assertEquals("HELD", jm.getJobStatus(id));
        // stop, then restart, is the only path here that releases the held task; once restarted,
        // it runs to DONE.
        jm.stopJob(id);
        assertEquals("STOPPED", jm.getAnyJob(id, false).getStatus());
        jm.restartJob(id);
        assertEquals("DONE", waitDone(id).getStatus());
        // A finished task can be neither stopped nor moved to another server; both calls raise
        // DeliveryException.
        try {
            jm.stopJob(id);
            fail("a finished task cannot be stopped");
        } catch (DeliveryException expected) {
        }
        try {
            jm.changeServerForJob(id, "elsewhere");
            fail("a finished task does not move");
        } catch (DeliveryException expected) {
        }

        DeliveryJob k = job(doc(true), 100, 0, 1);
        jm.startJob(k, true);
        // A held task is stopped before it is moved. After the move it carries the new server id
        // and drops out of this server's job ids.
        jm.stopJob(k.getJobId());
        jm.changeServerForJob(k.getJobId(), "elsewhere");
        assertEquals("elsewhere", jm.getAnyJob(k.getJobId(), false).getServerId());
        assertFalse(Arrays.asList(jm.getJobIds()).contains(k.getJobId()));

        // A task can be removed once; a second removal raises DeliveryException.
        jm.removeJob(id);
        assertFalse(jm.jobExists(id));
        try {
            jm.removeJob(id);
            fail();
        } catch (DeliveryException expected) {
        }
    }

    @Test
    public void routingOffHoldsTheTaskUntilRoutingIsOnAgain() throws Exception {
        answer.set(200);
        received.clear();
        // The partner's routing flag is set to "true" and put back to "false" in finally. While it
        // is "true", the sent task stays HELD and nothing reaches the partner.
        com.wm.app.tn.db.ProfileUpdateOps.updatePartnerRouting(pid, "true");
        String id;
        try {
            id = RoutingActions.send(doc(true), "Primary HTTP", IDataFactory.create());
            Thread.sleep(300);
            assertEquals("HELD", jm.getJobStatus(id));
            assertTrue(received.isEmpty());
        } finally {
            com.wm.app.tn.db.ProfileUpdateOps.updatePartnerRouting(pid, "false");
        }
        // Once the flag is back, the held task finishes without an explicit restart.
        assertEquals("DONE", waitDone(id).getStatus());
        assertEquals("order " + seq, received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void readTheOutputOfAnUnfinishedTaskFails() throws Exception {
        DeliveryJob j = job(doc(true), 100, 0, 1);
        jm.startJob(j, true);
        try {
            // A held task has no output yet, so reading it fails. The finally block removes the
            // task so that it cannot run later.
            jm.getJobOutput(j.getJobId(), 100);
            fail();
        } catch (DeliveryException expected) {
        } finally {
            jm.removeJob(j.getJobId());
        }
        try {
            // An unknown task id fails the same way.
            jm.getJobOutput("nosuchtask", 0);
            fail();
        } catch (DeliveryException expected) {
        }
    }

    @Test
    public void aSaveThatFailsIsRetriedByTheUpdaterThread() throws Exception {
        DeliveryJob j = job(doc(true), 100, 0, 1);
        jm.startJob(j, true);
        // The in-memory job changes before the save, so the retried save has something to write.
        j.setTransportStatusMessage("changed while the table was away");
        // Both the live and the archive job tables are renamed away, so the save fails. The
        // finally block renames them back before any assertion, letting the updater thread succeed
        // later.
        sql("ALTER TABLE DeliveryJob RENAME TO DeliveryJobAway", "ALTER TABLE ARCHIVE_DeliveryJob RENAME TO ArchiveAway");
        boolean saved;
        try {
            saved = j.save();
        } finally {
            sql("ALTER TABLE DeliveryJobAway RENAME TO DeliveryJob", "ALTER TABLE ArchiveAway RENAME TO ARCHIVE_DeliveryJob");
        }
        assertFalse(saved);
        // The failed save is remembered in DeliveryStore's map, keyed by task id.
        assertTrue(DeliveryStore.getDbUpdateFailedJobs().containsKey(j.getJobId()));
        // Polls up to 50 × 100 ms, about 5 s, for the updater thread to empty the map.
        for (int i = 0; i < 50 && !DeliveryStore.getDbUpdateFailedJobs().isEmpty(); i++) Thread.sleep(100);
        assertTrue(DeliveryStore.getDbUpdateFailedJobs().isEmpty());
        // The message set while the table was away has been written by the retried save.
        assertEquals("changed while the table was away", jm.getAnyJob(j.getJobId(), false).getTransportStatusMessage());
        jm.removeJob(j.getJobId());
    }

    /**
     * Runs the statements in order on one pooled connection; it stops at the first failure and
     * always returns the connection.
     */
    static void sql(String... statements) throws Exception {
        Connection c = Datastore.getConnection();
        try (Statement s = c.createStatement()) {
            for (String q : statements) s.execute(q);
        } finally {
            Datastore.releaseConnection(c);
        }
    }

    @Test
    public void queueDocumentsForScheduledBatchDelivery() throws Exception {
        // Registered on wm.tn.transport primaryHttp with the flag set to true; the repeating
        // schedule below names this service.
        ServiceMgr.create().registerService("Queued HTTP", "wm.tn.transport", "primaryHttp", true);
        DeliveryQueue q = new DeliveryQueue(DeliveryQueue.TYPE_PUBLIC);
        // nanoTime keeps the name distinct from queues made by other tests or earlier runs.
        q.setQueueName("batch" + System.nanoTime());
        q.setState(DeliveryQueue.STATE_ENABLED);
        DeliverySchedule s = new DeliverySchedule();
        s.setType(DeliverySchedule.TYPE_REPEATING);
        s.setInterval("1");
        s.setService("Queued HTTP");
        q.setSchedule(s);
        // Validated before insertion; an invalid schedule would raise DeliveryException here.
        QueuingUtils.validateSchedule(q);
        assertTrue(QueueOperations.insert(q));
        answer.set(200);
        received.clear();
        BizDocEnvelope d = doc(true);
        // Enqueueing creates one task with status QUEUED and also marks the document QUEUED.
        QueuingUtils.enqueueDocument(d, q.getQueueName());
        String[] queued = QueueOperations.getQueuedJobs(q.getQueueName());
        assertEquals(1, queued.length);
        assertEquals("QUEUED", jm.getJobStatus(queued[0]));
        assertEquals("QUEUED", BizDocStore.getDocument(d.getInternalId(), false).getSystemStatus());

        // Adding the schedule starts repeated delivery at interval "1", which sends the queued
        // document to the partner.
        QueuingUtils.scheduleDelivery(q, QueuingUtils.OP_ADD);
        assertTrue(QueuingUtils.scheduled(q.getQueueName()));
        assertTrue(QueuingUtils.alreadyInitialized());
        assertEquals("order " + seq, received.poll(10, TimeUnit.SECONDS));
        GuaranteedJob j = waitDone(queued[0]);
        assertEquals("DONE", j.getStatus());
        // The document's status can lag behind the task's, so the test polls up to about 5 s for
        // DONE.
        for (int i = 0; i < 50 && !"DONE".equals(BizDocStore.getDocument(d.getInternalId(), false).getSystemStatus()); i++)
            Thread.sleep(100);
        assertEquals("DONE", BizDocStore.getDocument(d.getInternalId(), false).getSystemStatus());

        // The schedule is cancelled before the queue is disabled. A disabled queue rejects new
        // documents with DeliveryException.
        QueuingUtils.scheduleDelivery(q, QueuingUtils.OP_CANCEL);
        assertFalse(QueuingUtils.scheduled(q.getQueueName()));
        q.setState(DeliveryQueue.STATE_DISABLED);
        assertTrue(QueueOperations.update(q));
        try {
            QueuingUtils.enqueueDocument(doc(true), q.getQueueName());
            fail("a disabled queue takes no documents");
        } catch (DeliveryException expected) {
        }
    }

    @Test
    public void aDocumentSentToAQueueThatDoesNotExistIsADeliveryError() throws Exception {
        try {
            QueuingUtils.enqueueDocument(doc(true), "noqueue" + System.nanoTime());
            fail("there is no such queue");
        } catch (DeliveryException expected) {
        }
    }

    @Test
    public void aFailedBatchDeliveryGoesBackOnTheQueueUntilItsRetriesAreUsed() throws Exception {
        // The interval is an hour and the queue is never scheduled, so each deliverBatch call
        // below is the only thing that makes a delivery attempt.
        DeliveryQueue q = hourlyQueue("retry");
        BizDocEnvelope d = doc(true);
        QueuingUtils.enqueueDocument(d, q.getQueueName());
        String id = QueueOperations.getQueuedJobs(q.getQueueName())[0];
        answer.set(503);
        IData batch = IDataFactory.create(new Object[][] {{"queue", q.getQueueName()}});
        try {
            // With the partner answering 503, each run puts the task back as QUEUED with retries
            // equal to the run number: 1, 2, 3.
            for (int run = 1; run <= 3; run++) {
                Service.doInvoke("wm.tn.queuing", "deliverBatch", batch);
                GuaranteedJob j = jm.getAnyJob(id, false);
                assertEquals("QUEUED", j.getStatus());
                assertEquals(run, j.getRetries());
            }
            // The fourth failing run ends the task as FAILED. The document becomes "DONE W/
            // ERRORS", and the empty queue reports null rather than an empty array.
            Service.doInvoke("wm.tn.queuing", "deliverBatch", batch);
        } finally {
            answer.set(200);
        }
        assertEquals("FAILED", jm.getAnyJob(id, false).getStatus());
        assertEquals("DONE W/ ERRORS", BizDocStore.getDocument(d.getInternalId(), false).getSystemStatus());
        assertNull(QueueOperations.getQueuedJobs(q.getQueueName()));
    }

    @Test
    public void dequeueTheOldestOrAGivenTask() throws Exception {
        DeliveryQueue q = hourlyQueue("deq");
        BizDocEnvelope a = doc(true), b = doc(true), c = doc(true);
        QueuingUtils.enqueueDocument(a, q.getQueueName());
        // The 20 ms pauses give the three tasks distinct enqueue times, so the oldest-first order
        // is a, b, c.
        Thread.sleep(20);
        QueuingUtils.enqueueDocument(b, q.getQueueName());
        Thread.sleep(20);
        QueuingUtils.enqueueDocument(c, q.getQueueName());
        // The oldest task (a's) comes back already marked as delivering.
        GuaranteedJob oldest = QueueOperations.dequeueOldestJob(q.getQueueName());
        assertEquals(a.getInternalId(), oldest.getBizDocEnvelope().getInternalId());
        assertTrue(oldest.isDelivering());
        String cId = null;
        // Finds c's task id among the tasks still queued by matching the document's internal id.
        for (String id : QueueOperations.getQueuedJobs(q.getQueueName()))
            if (c.getInternalId().equals(jm.getAnyJob(id, false).getBizDocEnvelope().getInternalId())) cId = id;
        GuaranteedJob given = QueueOperations.dequeueJobWithTaskId(q.getQueueName(), cId);
        assertEquals(cId, given.getJobId());
        // A task that has already been dequeued gives null. A null id raises DatastoreException
        // instead.
        assertNull(QueueOperations.dequeueJobWithTaskId(q.getQueueName(), cId));
        try {
            QueueOperations.dequeueJobWithTaskId(q.getQueueName(), null);
            fail("no task id, no statement");
        } catch (DatastoreException expected) {
        }
        // Only b is left; once it is taken, the queue returns null.
        assertEquals(b.getInternalId(), QueueOperations.dequeueOldestJob(q.getQueueName()).getBizDocEnvelope().getInternalId());
        assertNull(QueueOperations.dequeueOldestJob(q.getQueueName()));
    }

    @Test
    public void validateSchedule() throws Exception {
        DeliveryQueue q = new DeliveryQueue(DeliveryQueue.TYPE_PUBLIC);
        q.setQueueName("v");
        // Each row holds type, interval, date and time. The rows are: interval 0, a non-numeric
        // interval, a past date, an invalid month and day, hour 25, and a complex schedule with
        // only an end time.
        for (String[] bad : new String[][] {{"repeat", "0", null, null}, {"repeat", "x", null, null},
                {"once", null, "2001/01/01", "10:00:00"}, {"once", null, "2001/13/40", "10:00:00"},
                {"once", null, "2999/01/01", "25:00:00"}, {"complex", null, null, null}}) {
            DeliverySchedule s = new DeliverySchedule();
            s.setType(bad[0]);
            s.setInterval(bad[1]);
            s.setDate(bad[2]);
            s.setTime(bad[3]);
            if (bad[0].equals("complex")) s.setEndTime("10:00:00");
            q.setSchedule(s);
            try {
                QueuingUtils.validateSchedule(q);
                fail(Arrays.toString(bad));
            } catch (DeliveryException expected) {
            }
        }
        DeliverySchedule once = new DeliverySchedule();
        once.setType("once");
        // Tomorrow's date in yyyy/MM/dd, where 86400000 ms is one day, so a "once" schedule in the
        // future passes.
        once.setDate(new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + 86400000L)));
        once.setTime("10:00:00");
        q.setSchedule(once);
        QueuingUtils.validateSchedule(q);
    }

    @Test
    public void queryTasksAndDeliveryServices() throws Exception {
        answer.set(200);
        DeliveryJob j = job(doc(true), 100, 0, 1);
        jm.startJob(j, true);
        DeliveryJobQuery q = new DeliveryJobQuery();
        q.setPartnerId(pid);
        // The query is filtered by partner and status; the held task is found under HELD and not
        // under DONE.
        q.setJobStatus("HELD");
        assertTrue(rows(q.toSql()).contains(j.getJobId()));
        q.setJobStatus("DONE");
        assertFalse(rows(q.toSql()).contains(j.getJobId()));
        jm.removeJob(j.getJobId());

        DeliveryServiceQuery sq = new DeliveryServiceQuery();
        sq.setServiceName("Primary HTTP");
        String found = rows(sq.toSql());
        assertTrue(found.contains("Primary HTTP"));
        assertFalse(found.contains("Secondary HTTP"));

        // The two main methods print their SQL to System.err, which is captured here and restored
        // in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        try {
            DeliveryJobQuery.main(new String[] {"-job", "X1"});
            DeliveryServiceQuery.main(new String[] {});
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("X1"));
        assertTrue(printed.toString().toUpperCase().contains("FROM DELIVERYSERVICE"));
    }

    /** The rows the SQL selects, as text. */
    static String rows(String sql) throws Exception {
        // Each row becomes its column values, each followed by '|', with rows separated by
        // newlines: columns "a" and "b" give "a|b|\n". A SQL NULL appears as "null".
        StringBuilder sb = new StringBuilder();
        Connection c = Datastore.getConnection();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) sb.append(rs.getString(i)).append('|');
                sb.append('\n');
            }
        } finally {
            Datastore.releaseConnection(c);
        }
        return sb.toString();
    }

    /** A stored, enabled public queue delivered hourly through Primary HTTP (not scheduled). */
    static DeliveryQueue hourlyQueue(String prefix) throws Exception {
        DeliveryQueue q = new DeliveryQueue(DeliveryQueue.TYPE_PUBLIC);
        q.setQueueName(prefix + System.nanoTime());
        q.setState(DeliveryQueue.STATE_ENABLED);
        DeliverySchedule s = new DeliverySchedule();
        s.setType(DeliverySchedule.TYPE_REPEATING);
        s.setInterval("3600");
        s.setService("Primary HTTP");
        q.setSchedule(s);
        // The insert's result is not checked; callers use the queue only through deliverBatch and
        // the dequeue calls.
        QueueOperations.insert(q);
        return q;
    }

    // ---- the database layer under delivery ----

    @Test
    public void aCommitThatFailsIsReported() throws Exception {
        // A fresh in-memory H2 connection with autocommit off is closed before the commit, so
        // SQLWrappers.commit has to raise an error rather than pass.
        Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:");
        c.setAutoCommit(false);
        c.close(); // the connection is lost before the commit
        try {
            com.wm.app.tn.db.SQLWrappers.commit(c);
            fail("a failed commit was taken for success");
        } catch (Exception expected) {
        }
    }

    @Test
    public void aBrokenConnectionReleasedGoesBackToThePool() throws Exception {
        com.wm.jdbc.IJDBCConnPool pool = Datastore.getTNPool();
        // Borrows as many connections as the pool allows, closing each one before releasing it.
        // The final borrow with 5000 can get a connection only if releasing broken ones gave their
        // slots back.
        for (int i = 0; i < pool.getMaxConnections(); i++) {
            Connection c = Datastore.getConnection();
            c.close(); // broken while borrowed
            Datastore.releaseConnection(c);
        }
        Connection c = pool.getConnection(5000);
        Datastore.releaseConnection(c);
    }
}
