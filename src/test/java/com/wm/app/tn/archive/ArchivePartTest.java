/*
 * Tests archiving, purging and scheduled archive services against a running test server, using the
 * store classes, the wm.tn.archive services and the pub.scheduler services. Each test makes its
 * own documents from the UNKNOWN_TYPE type id and NOBODY sender, and pushes them into the past
 * with age so that a cutoff timestamp or afterDays picks them. Each test then checks where a
 * document ends up through found, which looks in the live or the archive tables. User statuses and
 * service names come from unique, so one test's archive service selects only that test's
 * documents. The static helpers hold no state between calls, apart from the archive query mode
 * that found restores.
 */
package com.wm.app.tn.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.ComplexDocQuery;
import com.wm.app.tn.db.EventOperations;
import com.wm.app.tn.db.EventQuery;
import com.wm.app.tn.db.ScheduledArchivalOperations;
import com.wm.app.tn.db.SimpleDocQuery;
import com.wm.app.tn.delivery.DeliverySchedule;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.sql.Timestamp;
import java.util.UUID;
import java.util.Vector;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Archiving and purging documents, and the scheduled archive services. */
public class ArchivePartTest {
    static final String UNKNOWN_TYPE = "000000000000000000111111";
    static final String NOBODY = "000000000000000000000000";

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        System.setProperty("tn.archive.batchBackoffTime", "0");
    }

    @Before
    public void asAdministrator() {
        // as the host runs each request, for the user who called it
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
    }

    /**
     * Takes the first len characters of a random UUID with its dashes removed, which has 32 hex
     * characters, so len must be at most 32; unique(20) gives 20 hex characters.
     */
    static String unique(int len) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, len);
    }

    /** A document from and to the Unknown partner, with the given user status and timestamp. */
    static BizDocEnvelope doc(String userStatus, String time) throws Exception {
        // The document is inserted right away, so it gets the current time; a null time leaves it
        // young, and an afterDays of 1 will then skip it.
        BizDocEnvelope e = BizDocEnvelope.newEnvelope(BizDocTypeStore.get(UNKNOWN_TYPE));
        e.setSenderId(NOBODY);
        e.setReceiverId(NOBODY);
        e.setUserStatus(userStatus);
        e.setContentBytes("<order/>".getBytes());
        assertTrue(BizDocStore.insertDocument(e, false));
        if (time != null) age(e, time);
        return e;
    }

    /**
     * Rewrites both stored timestamps of one document to the given time. The time is parsed as a
     * JDBC timestamp and formatted in the default locale, so "1981-03-01 00:00:00" becomes
     * "01-Mar-81 00:00:00.000" in an English locale. The same text goes into both time arrays.
     */
    static void age(BizDocEnvelope e, String time) throws Exception {
        String t = new java.text.SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS").format(Timestamp.valueOf(time));
        BizDocStore.updateTimestamp(new String[] {e.getInternalId()}, new String[] {t}, new String[] {t}, "bd.update.BizDoc.documents");
    }

    /** The document's row in the live tables, or in the archive tables in archive query mode. */
    static int found(BizDocEnvelope e, boolean archive) throws Exception {
        Service.getSession(); // the archive query mode is a setting of the caller's session
        // The mode in force on entry is kept here and set back in the finally block, so a test
        // that has already switched archive mode on keeps it after this call.
        boolean was = Config.isMWSArchiveQuery();
        Config.setMWSArchiveQuery(archive);
        try {
            SimpleDocQuery q = new SimpleDocQuery();
            q.setInternalId(e.getInternalId());
            // Queries by internal id with zero paging arguments and counts the "results" vector,
            // so the result is 1 where the row exists and 0 where it does not.
            return ((Vector) ValuesEmulator.get(BizDocStore.queryDocuments(q, false, 0, 0, 0, 0), "results")).size();
        } finally {
            Config.setMWSArchiveQuery(was);
        }
    }

    /**
     * Builds an enabled service that is not yet stored: every archive option is switched on,
     * documents older than one day are selected, and a repeating schedule uses the given interval
     * string, for example "1" or "3600".
     */
    static ScheduledArchivalService service(String userStatus, String action, String interval) {
        ScheduledArchivalService s = new ScheduledArchivalService();
        // "Archive " is eight characters, so substring(8) of the name gives back exactly the eight
        // random characters.
        s.setName("Archive " + unique(8));
        s.setState(ScheduledArchivalService.STATE_ENABLED);
        s.setActionType(action);
        s.setUserStatus(userStatus);
        s.setAfterDays(1);
        ScheduledArchivalOptions o = new ScheduledArchivalOptions();
        o.setBizDocEnabled(true);
        o.setBizDocContentEnabled(true);
        o.setBizDocAttributeEnabled(true);
        o.setBizDocArrayAttributeEnabled(true);
        o.setBizDocRelationshipEnabled(true);
        o.setDeliveryJobEnabled(true);
        o.setActivityLogEnabled(true);
        o.setBizDocUniqueKeysEnabled(true);
        s.setOptions(o);
        DeliverySchedule d = new DeliverySchedule();
        d.setType(DeliverySchedule.TYPE_REPEATING);
        d.setInterval(interval);
        s.setSchedule(d);
        return s;
    }

    /** The scheduler's task for the archive service, or null. */
    static IData task(String name) throws Exception {
        // Goes through every scheduler task and returns the first whose inputs carry archSvcName
        // equal to name; tasks with no inputs are skipped.
        String[] ids = ValuesEmulator.getStringArray(Service.doInvoke("pub.scheduler", "getTaskIDs", IDataFactory.create()), "taskIDs");
        for (String id : ids) {
            IData in = IDataFactory.create(new Object[][] {{"taskID", id}});
            IData info = Service.doInvoke("pub.scheduler", "getTaskInfo", in);
            IData inputs = ValuesEmulator.getIData(info, "inputs");
            if (inputs != null && name.equals(ValuesEmulator.getString(inputs, "archSvcName"))) return info;
        }
        return null;
    }

    static void waitUntil(java.util.concurrent.Callable<Boolean> c) throws Exception {
        // Polls every 200 ms and fails once 20 seconds have passed without the condition turning
        // true.
        long end = System.currentTimeMillis() + 20000;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(200);
        }
    }

    @Test
    public void archivesOldDocumentsWithTheirDataAndReadsThemBack() throws Exception {
        BizDocAttribute weight = new BizDocAttribute(null, "Weight " + unique(6), "kg", "NUMBER", false);
        assertTrue(BizDocAttributeStore.insert(weight));
        BizDocEnvelope old = BizDocEnvelope.newEnvelope(BizDocTypeStore.get(UNKNOWN_TYPE));
        old.setSenderId(NOBODY);
        old.setReceiverId(NOBODY);
        old.setNumberValue(weight.getName(), 7);
        old.setContentBytes("<order/>".getBytes());
        assertTrue(BizDocStore.insertDocument(old, false));
        // The attribute value is set before insert, so this document is built by hand rather than
        // through doc; it is aged afterwards like the others.
        age(old, "1981-03-01 00:00:00");
        BizDocEnvelope fresh = doc(null, null);
        assertTrue(BizDocStore.relateDocuments(old.getInternalId(), fresh.getInternalId(), "reply"));
        ActivityLogEntry ev = new ActivityLogEntry(ActivityLogEntry.TYPE_MESSAGE, "General", "old event", "old event");
        ev.setRelatedDocId(old.getInternalId());
        EventOperations.log(ev);

        // The old document, dated March 1981, falls before the December 1981 cutoff; the fresh one
        // has the current time and stays live.
        assertEquals(1, BizDocStore.archiveDocuments(Timestamp.valueOf("1981-12-31 00:00:00")));
        assertEquals(0, found(old, false));
        // Once the document is archived, a live read by id returns null.
        assertNull(BizDocStore.getDocument(old.getInternalId(), true));
        assertEquals(1, found(fresh, false));

        // Archive query mode is switched on for the whole block, so the attribute, event and
        // relationship queries below read the archive tables; the finally block switches it back
        // off for later tests.
        Config.setMWSArchiveQuery(true);
        try {
            assertEquals(1, found(old, true));
            ComplexDocQuery q = new ComplexDocQuery();
            q.setInternalId(old.getInternalId());
            q.showAttribute(weight);
            Vector r = (Vector) ValuesEmulator.get(BizDocStore.queryDocuments(q, false, 0, 0, 0, 0), "results");
            // The attribute was stored as the number 7, and the query returns it as text, so it is
            // parsed and compared with zero tolerance.
            assertEquals(7.0, Double.parseDouble(ValuesEmulator.getString((IData) r.get(0), weight.getName())), 0);
            EventQuery eq = new EventQuery();
            eq.setRelatedDocID(old.getInternalId());
            eq.setBriefMessage("old event");
            assertEquals(1, ((Vector) ValuesEmulator.get(BizDocStore.queryEvents(eq, 0, 0, 0, 0), "results")).size());
            String[] rel = (String[]) ValuesEmulator.get(BizDocStore.getRelatedDocuments(old.getInternalId(), null), "reply");
            // The relationship is read back from the archived side, and index 1 of the "reply"
            // array must hold the fresh document's id.
            assertEquals(fresh.getInternalId(), rel[1]);
        } finally {
            Config.setMWSArchiveQuery(false);
        }
    }

    @Test
    public void deletesOldDocumentsFromLiveAndArchiveTables() throws Exception {
        // The three dates fall on either side of two cutoffs. February 1991 falls before the June
        // archive cutoff. August 1991 falls after it but before the December delete cutoff.
        // February 1992 falls after both.
        BizDocEnvelope archived = doc(null, "1991-02-01 00:00:00");
        BizDocEnvelope live = doc(null, "1991-08-01 00:00:00");
        BizDocEnvelope kept = doc(null, "1992-02-01 00:00:00");
        assertEquals(1, BizDocStore.archiveDocuments(Timestamp.valueOf("1991-06-01 00:00:00")));
        assertEquals(1, found(archived, true));

        // Deleting up to the end of 1991 must remove the live August document, and also the
        // archived February copy from the archive tables, while the 1992 document stays.
        assertEquals(1, BizDocStore.deleteDocuments(Timestamp.valueOf("1991-12-31 00:00:00")));
        assertEquals(0, found(live, false));
        assertEquals(0, found(archived, true));
        assertEquals(1, found(kept, false));
        // Cleanup that removes the 1992 document as well.
        BizDocStore.deleteDocuments(Timestamp.valueOf("1992-12-31 00:00:00"));
    }

    @Test
    public void archiveRunWithOptionsDoesNotNarrowTheNextRun() throws Exception {
        // The status is random, so this service selects only document d.
        String status = unique(20);
        BizDocEnvelope d = doc(status, "1975-01-01 00:00:00");
        ScheduledArchivalService s = service(status, ScheduledArchivalService.ACTION_ARCHIVE, "3600");
        s.getOptions().setBizDocEnabled(false);
        // The service's own data, with the name, operation and status added, is the input of one
        // extendedArchive run.
        IData in = s.getIData();
        ValuesEmulator.put(in, "archSvcName", s.getName());
        ValuesEmulator.put(in, "operation", s.getActionType());
        ValuesEmulator.put(in, "userStatus", status);
        // The document option is off for this run, so the document must stay in the live tables.
        Service.doInvoke("wm.tn.archive", "extendedArchive", in);
        assertEquals(1, found(d, false));

        // A later plain archive still moves the document, so the options of the earlier run did
        // not carry over to it.
        assertEquals(1, BizDocStore.archiveDocuments(Timestamp.valueOf("1975-12-31 00:00:00")));
        assertEquals(1, found(d, true));
    }

    @Test
    public void archiveServiceDeletesOnlyTheDocumentsItSelects() throws Exception {
        String status = unique(20);
        BizDocEnvelope mine = doc(status, "1976-01-01 00:00:00");
        // Shares the status but has the current time, so afterDays 1 leaves it out. The next
        // document has the old date but no status, so the status filter leaves it out.
        BizDocEnvelope recent = doc(status, null);
        BizDocEnvelope other = doc(null, "1976-01-01 00:00:00");
        IData in = IDataFactory.create(new Object[][] {{"archSvcName", "Purge " + unique(6)}, {"operation", "Delete"},
                {"deletionType", "Production"}, {"userStatus", status}, {"afterDays", "1"}});
        // The run reports a count of one deleted document, the old one with the matching status.
        assertEquals("1", ValuesEmulator.getString(Service.doInvoke("wm.tn.archive", "extendedArchive", in), "count"));
        assertEquals(0, found(mine, false));
        assertEquals(1, found(recent, false));
        assertEquals(1, found(other, false));
        // Removes the 1976 document that had no status and was left behind.
        BizDocStore.deleteDocuments(Timestamp.valueOf("1976-12-31 00:00:00"));
    }

    @Test
    public void scheduledServiceArchivesAndIsSuspendedResumedChangedAndRemoved() throws Exception {
        String status = unique(20);
        // An interval of "1" makes the task run often enough for waitUntil's 20-second limit.
        ScheduledArchivalService s = service(status, ScheduledArchivalService.ACTION_ARCHIVE, "1");
        assertTrue(ScheduledArchivalOperations.insert(s));
        // Finding the service by the random part of its name shows that queryByName matches a
        // fragment.
        assertEquals(s.getName(), ScheduledArchivalOperations.queryByName(s.getName().substring(8))[0].getName());
        ScheduledArchivingUtils.validateSchedule(s);
        ScheduledArchivingUtils.scheduleArchivalSvc(s, ScheduledArchivingUtils.OP_ADD);
        assertTrue(ScheduledArchivingUtils.scheduled(s.getName()));

        BizDocEnvelope first = doc(status, "1985-01-01 00:00:00");
        // The scheduled run archives the 1985 document without a direct call; the test waits for
        // the archive row, then checks that the live row is gone.
        waitUntil(() -> found(first, true) == 1);
        assertEquals(0, found(first, false));

        ScheduledArchivingUtils.scheduleArchivalSvc(s, ScheduledArchivingUtils.OP_SUSPEND);
        assertEquals("suspended", ValuesEmulator.getString(task(s.getName()), "status"));
        // The first pause lets a run that had already started finish before the second document
        // exists. The second pause gives a one-second schedule time to fire, so the live row shows
        // that the suspension held.
        Thread.sleep(1500);
        BizDocEnvelope second = doc(status, "1985-01-01 00:00:00");
        Thread.sleep(2500);
        assertEquals(1, found(second, false));
        ScheduledArchivingUtils.scheduleArchivalSvc(s, ScheduledArchivingUtils.OP_RESUME);
        waitUntil(() -> found(second, true) == 1);

        // The new interval and description are written to the store and then to the scheduler, and
        // each is read back from where it was written.
        s.getSchedule().setInterval("3600");
        s.setDescription("hourly");
        assertTrue(ScheduledArchivalOperations.update(s));
        ScheduledArchivingUtils.scheduleArchivalSvc(s, ScheduledArchivingUtils.OP_UPDATE);
        assertEquals("3600", ValuesEmulator.getString(task(s.getName()), "interval"));
        assertEquals("hourly", ScheduledArchivalOperations.selectByName(s.getName()).getDescription());

        // Cancelling removes the scheduler task and the registration. Deleting then removes the
        // stored row, so nothing is left for later runs.
        ScheduledArchivingUtils.scheduleArchivalSvc(s, ScheduledArchivingUtils.OP_CANCEL);
        assertFalse(ScheduledArchivingUtils.scheduled(s.getName()));
        assertNull(task(s.getName()));
        assertTrue(ScheduledArchivalOperations.delete(s.getName()));
        assertNull(ScheduledArchivalOperations.selectByName(s.getName()));
    }

    @Test
    public void startFindsEveryScheduledArchiveService() throws Exception {
        // Each test uses two services of different action types with an hourly interval, so
        // neither runs during the test. They are only scheduled, never stored.
        ScheduledArchivalService a = service(unique(20), ScheduledArchivalService.ACTION_ARCHIVE, "3600");
        ScheduledArchivalService b = service(unique(20), ScheduledArchivalService.ACTION_DELETE, "3600");
        ScheduledArchivingUtils.scheduleArchivalSvc(a, ScheduledArchivingUtils.OP_ADD);
        ScheduledArchivingUtils.scheduleArchivalSvc(b, ScheduledArchivingUtils.OP_ADD);
        for (ScheduledArchivalService s : new ScheduledArchivalService[] {a, b}) {
            // Drops only the registration held in memory; the scheduler tasks remain, as the
            // assertions after alreadyInitialized show.
            ScheduledArchivingUtils.updateArchiveSched(IDataFactory.create(new Object[][] {{"schedRemove", s.getName()}}));
            assertFalse(ScheduledArchivingUtils.scheduled(s.getName()));
        }
        // alreadyInitialized is expected to register both services again from the scheduler's
        // tasks.
        assertTrue(ScheduledArchivingUtils.alreadyInitialized());
        assertTrue(ScheduledArchivingUtils.scheduled(a.getName()));
        assertTrue(ScheduledArchivingUtils.scheduled(b.getName()));
        ScheduledArchivingUtils.scheduleArchivalSvc(a, ScheduledArchivingUtils.OP_CANCEL);
        ScheduledArchivingUtils.scheduleArchivalSvc(b, ScheduledArchivingUtils.OP_CANCEL);
    }

    @Test
    public void serviceKeepsItsDeleteHighWaterMarksAsIData() {
        ScheduledArchivalService s = service(NOBODY, ScheduledArchivalService.ACTION_DELETE, "60");
        s.setDeletionType("Production");
        s.setDeletemaxtsPro(Timestamp.valueOf("2001-01-01 10:00:00"));
        s.setDeletemaxtsArchival(Timestamp.valueOf("2000-01-01 10:00:00"));
        ScheduledArchivalService copy = new ScheduledArchivalService();
        // Round-trips through getIData and setIData into a new object. Both delete timestamps, the
        // deletion type and the schedule must come back.
        copy.setIData(s.getIData());
        assertEquals(s.getDeletemaxtsPro(), copy.getDeletemaxtsPro());
        assertEquals(s.getDeletemaxtsArchival(), copy.getDeletemaxtsArchival());
        assertEquals("Production", copy.getDeletionType());
        assertNotNull(copy.getSchedule());
    }

    @Test
    public void aComplexScheduleNeedsNoStartDate() throws Exception {
        // The repeating schedule with interval "0" from service is replaced below, so only the
        // complex schedule is validated.
        ScheduledArchivalService s = service(NOBODY, ScheduledArchivalService.ACTION_ARCHIVE, "0");
        DeliverySchedule c = new DeliverySchedule();
        c.setType("complex");
        c.setStartTime("08:00:00");
        c.setEndDate("2099/01/01");
        s.setSchedule(c);
        ScheduledArchivingUtils.validateSchedule(s);
    }

    @Test
    public void schedulesOutOfPolicyAreRejected() throws Exception {
        ScheduledArchivalService s = service(NOBODY, ScheduledArchivalService.ACTION_ARCHIVE, "0");
        // Each row holds a type, an interval, a date and a time. The rows are a repeat with
        // interval 0, a repeat with a non-numeric interval, a one-time run on a past date, and a
        // one-time run on 30 February.
        String[][] bad = {{"repeat", "0", null, null}, {"repeat", "x", null, null},
                {"once", null, "2001/01/01", "10:00:00"}, {"once", null, "2001/02/30", "10:00:00"}};
        for (String[] b : bad) {
            DeliverySchedule d = new DeliverySchedule();
            d.setType(b[0]);
            d.setInterval(b[1]);
            d.setDate(b[2]);
            d.setTime(b[3]);
            s.setSchedule(d);
            try {
                ScheduledArchivingUtils.validateSchedule(s);
                // Reached only when validation passes, and the message names the row that should
                // have failed.
                fail(String.join(" ", b[0], b[1], b[2]));
            } catch (ScheduledArchivalException expected) {
            }
        }
        // A complex schedule whose end date comes before its start date must also be refused.
        DeliverySchedule c = new DeliverySchedule();
        c.setType("complex");
        c.setStartDate("2099/02/01");
        c.setEndDate("2099/01/01");
        s.setSchedule(c);
        try {
            ScheduledArchivingUtils.validateSchedule(s);
            fail("end before start");
        } catch (ScheduledArchivalException expected) {
        }
    }

    @Test
    public void anEventQueryGivesBackTheDocTypeRuleAndActivityLogIdsItSearchesFor() {
        EventQuery q = new EventQuery();
        // A plain String[] set through the one-argument setters comes back as the same String[]
        // from the getters.
        q.setActivityLogID(new String[] {"L1", "L2"});
        assertArrayEquals(new String[] {"L1", "L2"}, (String[]) q.getActivityLogID());
        q.setRelatedDocTypeID(new String[] {UNKNOWN_TYPE});
        q.setRelatedRuleID(new String[] {"R1", "R2"});
        Object types = q.getRelatedDocTypeID(), rules = q.getRelatedRuleID();
        assertArrayEquals(new String[] {UNKNOWN_TYPE}, (String[]) types);
        assertArrayEquals(new String[] {"R1", "R2"}, (String[]) rules);
        // Operator and value pairs set through the two-argument form come back as an IData whose
        // "opValue" holds the same array, whichever boolean is passed.
        String[][] like = {{"LIKE", "R%"}};
        q.setRelatedDocTypeID(like, true);
        q.setRelatedRuleID(like, false);
        types = q.getRelatedDocTypeID();
        rules = q.getRelatedRuleID();
        assertArrayEquals(like, (String[][]) ValuesEmulator.get((IData) types, "opValue"));
        assertArrayEquals(like, (String[][]) ValuesEmulator.get((IData) rules, "opValue"));
    }
}
