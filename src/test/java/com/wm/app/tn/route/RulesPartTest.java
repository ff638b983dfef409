/*
 * Exercises processing rules against a test server: keeping and storing the rule list, choosing
 * the rule for a document, running its steps, the XML types' signature and schema checks,
 * published events, a latch, and rule lookups that race a reload. Class setup starts the server,
 * points mail at a local SMTP sink, registers test services that log each call into the shared
 * queue calls, and stores two document types plus a partner profile with its signing certificate.
 * Each test builds rules with rule and appends them with add, which records their ids in added.
 * After each test, removeRules deletes those ids still listed and clears calls and the event
 * properties.
 */
package com.wm.app.tn.route;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.EventSendService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SchemaService;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.SmtpSink;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.db.RROperations;
import com.wm.app.tn.db.SecurityOps;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.manage.DocStatistics;
import com.wm.app.tn.mime.MimePartTest;
import com.wm.app.tn.mime.Sign;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.LatchedSemaphore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Processing rules: the rule list, picking a rule, running its steps on a document, and the
 * document events. Each test removes the rules it adds.
 */
public class RulesPartTest {

    /**
     * The XML type that every rule from rule() matches; its verification and validation services
     * are the logging test services, so tests can see them run.
     */
    static BizDocType type;
    /**
     * Own profile ID, used as both sender and receiver of the documents built by doc.
     */
    static String me;
    static SmtpSink smtp;
    /** The partner (the licence allows one) who signs, its key, its certificate on file, and an XML type with signature queries and a validation schema. */
    static String partner, certId;
    /**
     * The key signs orders in signedOrder, and cert is the encoded certificate for it, stored for
     * the partner and also sent in the signer info.
     */
    static KeyPair key;
    static byte[] cert;
    static XMLDocType signed;
    /** Calls of the test services: "service name|internal id|thread". */
    static final BlockingQueue<String> calls = new ArrayBlockingQueue<String>(100);
    /**
     * An instance field, so under JUnit 4 each test method starts with an empty list; it holds ids
     * of rules the test added or expects to exist, for removeRules.
     */
    final List<String> added = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        me = ProfileStore.getMyID();
        smtp = new SmtpSink();
        // Points the server's mail settings at the sink's local port so alert mail from rules
        // lands in smtp.mails.
        System.setProperty("watt.server.smtpServer", "127.0.0.1");
        System.setProperty("watt.server.smtpServerPort", Integer.toString(smtp.port()));
        // Clearing these leaves the properties above as the only mail host and port this test
        // sets.
        RoutingActions.mailHost = null;
        RoutingActions.mailHostPort = null;
        // The lambda captures s, so each of the three services logs its own name; a missing bizdoc
        // is logged as "null", and the thread name lets tests tell sync runs from queued ones.
        for (String s : new String[] {"rulestest:verify", "rulestest:validate", "rulestest:work"})
            Service.register(s, p -> {
                BizDocEnvelope d = (BizDocEnvelope) ValuesEmulator.get(p, "bizdoc");
                calls.add(s + "|" + (d == null ? null : d.getInternalId()) + "|" + Thread.currentThread().getName());
                return null;
            });
        // Logs only its name and then aborts routing, so a test that counts exactly one call knows
        // nothing ran after it.
        Service.register("rulestest:refuse", p -> {
            calls.add("rulestest:refuse");
            throw new RoutingAbortedException("refused by the test", false);
        });
        type = new XMLDocType();
        // The nanoTime suffix makes the name differ between runs; stop does not delete the types.
        type.setName("RulesPartTest " + System.nanoTime());
        type.setVerificationService(NSName.create("rulestest:verify"));
        type.setValidationService(NSName.create("rulestest:validate"));
        // These are the type's own pre-routing flags; rulePreRoutingFlagsOverrideTheDocumentTypes
        // relies on them saving a document when no rule overrides them.
        type.setPreRoutingFlags(new PreRoutingFlags("no", "no", "yes", "don't care"));
        assertTrue(BizDocTypeStore.insert(type, "true"));

        // addProfile returns the partner's ID, which becomes the certificate owner and the sender
        // in routeXml.
        partner = ProfileStore.addProfile(TestServer.partner("Rules Partner"));
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        key = kpg.generateKeyPair();
        // Builds a certificate for the new public key and keeps only its encoded bytes.
        cert = MimePartTest.cert(key, "Rules Partner", 1).getEncoded();
        Connection conn = Datastore.getConnection();
        try {
            // Stores the certificate for the partner's "sign" usage; the returned id lets stop
            // remove it.
            certId = SecurityOps.insertCertificateData(conn, new CertData(null, partner, null, "sign", new byte[][] {cert}, null), true);
            // Commits only when the connection is not in auto-commit, so the row is visible to the
            // routing code's own connections; the finally block always returns the connection.
            if (!conn.getAutoCommit()) conn.commit();
        } finally {
            Datastore.releaseConnection(conn);
        }
        signed = new XMLDocType();
        signed.setName("RulesPartTest signed " + System.nanoTime());
        // The first query finds the Signature element and the second the Body's source text, which
        // is exactly the text signedOrder signs.
        signed.setSignatureQueries("/SignedOrder/Signature", "/SignedOrder/Body/source()");
        signed.setValidationSchema(NSName.create("rulestest.schema:SignedOrder"));
        signed.setPreRoutingFlags(new PreRoutingFlags("no", "no", "yes", "don't care"));
        assertTrue(BizDocTypeStore.insert(signed, "true"));
        // Schema SignedOrder > Body > order with string fields id and total; the validation test
        // leaves out total to get a missing-field error.
        SchemaService.defineDocumentType("rulestest.schema:SignedOrder", IDataFactory.create(new Object[][] {{"SignedOrder",
                IDataFactory.create(new Object[][] {{"Body", IDataFactory.create(new Object[][] {{"order",
                        IDataFactory.create(new Object[][] {{"id", "string"}, {"total", "string"}})}})}})}}));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each resource is checked for null because setup may have stopped partway.
        if (smtp != null) smtp.close();
        if (partner != null) ProfileStore.deleteProfile(partner, true);
        if (certId != null) {
            Connection conn = Datastore.getConnection();
            try {
                SecurityOps.deleteCertificateData(conn, certId);
                if (!conn.getAutoCommit()) conn.commit();
            } finally {
                Datastore.releaseConnection(conn);
            }
        }
    }

    @After
    public void removeRules() throws Exception {
        // Only ids still in the store's id map are deleted, since some tests remove their own
        // rules first; the current change id is passed so the delete is not refused as stale.
        List<String> ids = new ArrayList<String>();
        for (String id : added)
            if (RoutingRuleStore.idMap.containsKey(id)) ids.add(id);
        if (!ids.isEmpty())
            RoutingRuleStore.delete(ids.toArray(new String[0]), RoutingRuleStore.getLastChangeId());
        // Clearing calls means the next test sees only its own service calls, and the two event
        // properties go back to unset for the events test's first half.
        calls.clear();
        System.clearProperty("tn.eda.events.transactions");
        System.clearProperty("tn.eda.events.completedTransactions");
    }

    /** A rule for documents of the test type. */
    RoutingRule rule(String name) {
        // The nanoTime suffix keeps names unique, so lookups by name and containsRuleName find
        // only this rule.
        RoutingRule r = new RoutingRule();
        r.setName(name + " " + System.nanoTime());
        r.setMessageType(new String[] {type.getId()});
        return r;
    }

    /** Appends the rule to the list. */
    String add(RoutingRule r) throws Exception {
        // Using the list size as the index appends the rule, and the latest change id keeps the
        // add from being refused as stale.
        r.setIndex(RoutingRuleStore.getList().size());
        RoutingRuleStore.add(r, RoutingRuleStore.getLastChangeId());
        added.add(r.getID());
        return r.getID();
    }

    /**
     * Builds an unsaved envelope of the test type with sender and receiver both set to me and a
     * minimal XML body; routing decides whether it is stored.
     */
    BizDocEnvelope doc(String docId) {
        BizDocEnvelope d = BizDocEnvelope.newEnvelope(type);
        d.setSenderId(me);
        d.setReceiverId(me);
        d.setDocumentId(docId);
        d.setContent("<order/>".getBytes(StandardCharsets.UTF_8));
        return d;
    }

    /**
     * Rule names in list order, so two lists can be compared with assertArrayEquals.
     */
    static String[] names(RoutingRuleList l) {
        String[] n = new String[l.size()];
        for (int i = 0; i < n.length; i++) n[i] = l.getRule(i).getName();
        return n;
    }

    /**
     * Invokes the routing service with the document under "bizdoc"; tests then read the same
     * envelope for status and persisted flag, and the output for "rule" or "errors".
     */
    static IData route(BizDocEnvelope d) throws Exception {
        IData in = IDataFactory.create();
        ValuesEmulator.put(in, "bizdoc", d);
        return Service.doInvoke(NSName.create("wm.tn.route:routeBizdoc"), in);
    }

    // ---- the rule list ----

    @Test
    public void ruleListIsMaintainedAndStored() throws Exception {
        RoutingRule a = rule("A"), b = rule("B"), c = rule("C");
        add(a); add(b); add(c);
        // Appended in order, so a is at base, b at base+1 and c at base+2.
        int base = a.getIndex();

        RoutingRule b2 = RoutingRuleStore.getRule(b.getID());
        b2.setDescription("changed");
        RoutingRuleStore.update(b2);
        RoutingRule c2 = RoutingRuleStore.getRule(c.getID());
        c2.setDisabled(true);
        RoutingRuleStore.updateStatus(c2);
        // Moves c from base+2 to base, which shifts a and b down one: the expected order is c, a,
        // b.
        RoutingRuleStore.move(new String[][] {{c.getID(), Integer.toString(base + 2)}}, base, RoutingRuleStore.getLastChangeId());

        // Reloading from the database makes the assertions below check stored state rather than
        // only the list in memory.
        RoutingRuleStore.load();
        RoutingRuleList l = RoutingRuleStore.getList();
        assertEquals(c.getName(), l.getRule(base).getName());
        assertEquals(a.getName(), l.getRule(base + 1).getName());
        assertEquals(b.getName(), l.getRule(base + 2).getName());
        assertTrue(l.getRule(base).isDisabled());
        assertEquals("changed", RoutingRuleStore.getRuleByName(b.getName()).getDescription());
        assertEquals(base + 2, RoutingRuleStore.getRule(b.getID()).getIndex());

        RoutingRuleStore.delete(new String[] {c.getID()}, RoutingRuleStore.getLastChangeId());
        // After c is gone the list holds the base rules before a, plus a and b: base+2 in all.
        assertEquals(base + 2, RoutingRuleStore.getList().size());
        assertFalse(RoutingRuleStore.getList().containsRuleName(c.getName()));
    }

    @Test
    public void savedListReplacesTheStoredOne() throws Exception {
        // Makes sure the list holds at least one rule to reverse.
        add(rule("S1"));
        RoutingRuleList before = RoutingRuleStore.getList();
        RoutingRuleList l = new RoutingRuleList();
        // Copies the current list in reverse order and appends a new rule; extra's id is recorded
        // because save stores it.
        for (int i = before.size() - 1; i >= 0; i--) l.addElement(before.getRule(i));
        RoutingRule extra = rule("S2");
        l.addElement(extra);
        added.add(extra.getID());

        // save returns the number of rules stored; both the reloaded list and a direct database
        // read must match the reversed list, so save replaces the whole stored list.
        assertEquals(l.size(), RoutingRuleStore.save(l));
        RoutingRuleStore.load();
        assertArrayEquals(names(l), names(RoutingRuleStore.getList()));
        assertArrayEquals(names(l), names(RROperations.loadAll()));
    }

    @Test
    public void staleChangeIdIsDetected() throws Exception {
        // Taken before add, so this change id is stale by the time it is used.
        String old = RoutingRuleStore.getLastChangeId();
        add(rule("T1"));
        RoutingRule late = rule("T2");
        late.setIndex(0);
        try {
            RoutingRuleStore.add(late, old);
            fail("a stale change id was taken");
        } catch (StaleRuleListException expected) {
        }
        // Recorded after the catch because the stale add still stores the rule.
        added.add(late.getID());
        // added all the same, at the end rather than at the top
        RoutingRuleList l = RoutingRuleStore.getList();
        assertEquals(late.getName(), l.getRule(l.size() - 1).getName());

        try {
            // A delete with the stale id is refused and the rule stays listed.
            RoutingRuleStore.delete(new String[] {late.getID()}, old);
            fail("a stale change id was taken");
        } catch (StaleRuleListException expected) {
        }
        assertTrue(RoutingRuleStore.getList().containsRuleName(late.getName()));

        // a copy read before another change of the same rule is refused
        RoutingRule mine = RoutingRuleStore.getRule(late.getID());
        // Encoding and decoding through IData gives a second object for the same stored rule, read
        // at the same point as mine.
        IData wrapped = IDataFactory.create();
        ValuesEmulator.put(wrapped, "rule", mine);
        RoutingRule theirs = (RoutingRule) ValuesEmulator.get(IDataCodingUtil.binDecode(IDataCodingUtil.binEncode(wrapped)), "rule");
        mine.setDescription("first");
        // mine is stored first, so theirs is now out of date and its update must throw
        // RoutingException; the reload shows "first" kept.
        RoutingRuleStore.update(mine);
        theirs.setDescription("second");
        try {
            RoutingRuleStore.update(theirs);
            fail("a stale copy was stored");
        } catch (RoutingException expected) {
        }
        RoutingRuleStore.load();
        assertEquals("first", RoutingRuleStore.getRule(late.getID()).getDescription());
    }

    @Test
    public void deletingRulesKeepsTheListInMemoryAsStored() throws Exception {
        RoutingRule[] r = {rule("D0"), rule("D1"), rule("D2"), rule("D3")};
        for (RoutingRule x : r) add(x);
        // Deleting the first and third of four rules must leave memory matching the database, with
        // the last rule still present after its index shifts.
        RoutingRuleStore.delete(new String[] {r[0].getID(), r[2].getID()}, RoutingRuleStore.getLastChangeId());
        assertArrayEquals(names(RROperations.loadAll()), names(RoutingRuleStore.getList()));
        assertTrue(RoutingRuleStore.getList().containsRuleName(r[3].getName()));
    }

    // ---- picking the rule ----

    @Test
    public void firstEnabledMatchingRuleIsPicked() throws Exception {
        // Five rules in list order: disabled, another sender, limited to a user status, limited to
        // a group that does not exist, and unrestricted.
        RoutingRule off = rule("off");
        off.setDisabled(true);
        RoutingRule other = rule("other sender");
        other.setSender(new String[] {"000000000000000000000B2B"});
        RoutingRule status = rule("status");
        status.setUserStatus(new String[] {"NEW ORDER"});
        RoutingRule grouped = rule("sender group");
        grouped.setSenderGroups(new String[] {"no such group"});
        RoutingRule any = rule("any");
        add(off); add(other); add(status); add(grouped); add(any);

        BizDocEnvelope d = doc("P1");
        d.setUserStatus("NEW ORDER");
        // With status NEW ORDER the status rule is the first enabled match; getAllMatches lists
        // only it and the unrestricted rule, since the disabled, other-sender and group rules are
        // all left out.
        assertEquals(status.getName(), RoutingRuleStore.getFirstMatch(d).getName());
        assertArrayEquals(new String[] {status.getID(), any.getID()},
            RoutingRuleStore.getList().getAllMatches(d, me, null));

        // With another status the status rule no longer matches, so the unrestricted rule is
        // first.
        d.setUserStatus("OTHER");
        assertEquals(any.getName(), RoutingRuleStore.getFirstMatch(d).getName());
        // a sender without a profile (a deleted partner's document) is in no group
        d.setSenderId("000000000000000NoProfile");
        assertEquals(any.getName(), RoutingRuleStore.getFirstMatch(d).getName());

        // A new, unstored type is named by no rule: getFirstMatch still returns a rule, one whose
        // intended user status is UNMATCHED, while getAllMatches returns null.
        d.setDocType(new XMLDocType());
        RoutingRule none = RoutingRuleStore.getFirstMatch(d);
        assertEquals("UNMATCHED", none.getIntendedUserStatus());
        assertNull(RoutingRuleStore.getList().getAllMatches(d, me, null));
    }

    @Test
    public void rulePreRoutingFlagsOverrideTheDocumentTypes() throws Exception {
        RoutingRule r = rule("no save");
        // The rule's "no" for saving overrides the type's flags: the document is not saved yet
        // still ends DONE.
        r.setPersist("no");
        add(r);
        BizDocEnvelope d = doc("F1");
        route(d);
        assertFalse(d.isPersisted());
        assertEquals("DONE", d.getSystemStatus());

        // With the rule disabled the second document is routed without it and is saved under the
        // type's own flags.
        RoutingRuleStore.updateStatus(disabled(r));
        BizDocEnvelope d2 = doc("F2");
        route(d2);
        assertTrue(d2.isPersisted());   // the type's flags: save
    }

    /**
     * Fetches the stored rule and marks it disabled without storing it; the caller passes it to
     * updateStatus.
     */
    RoutingRule disabled(RoutingRule r) throws Exception {
        RoutingRule r2 = RoutingRuleStore.getRule(r.getID());
        r2.setDisabled(true);
        return r2;
    }

    // ---- running the steps ----

    @Test
    public void ruleStepsRunOnTheDocument() throws Exception {
        // One rule with every step: verify, validate, a uniqueness check on document ID only, a
        // sync service, an alert mail, a user status and a response message.
        RoutingRule r = rule("steps");
        r.setVerify("yes");
        r.setValidate("yes");
        r.setUniqueOption("Document ID only");
        r.setService("rulestest:work", null, "sync");
        // The subject and body templates carry %bizdoc/DocumentID%, which the mail checks below
        // expect replaced by the document ID.
        r.setAlert("ops@example.com", "1", "Order %bizdoc/DocumentID%", "Received %bizdoc/DocumentID%");
        r.setIntendedUserStatus("ROUTED");
        r.setResponseMessage("text/plain", "Thanks for %bizdoc/DocumentID%");
        add(r);

        // A fresh document ID each run, so the uniqueness check never sees an earlier document.
        String docId = "S" + System.nanoTime();
        BizDocEnvelope d = doc(docId);
        // An invoke state is set so the response message has somewhere to go, and it is cleared in
        // finally so this thread keeps none.
        InvokeState.setCurrentState(new InvokeState());
        try {
            IData out = route(d);
            assertEquals(r.getName(), ((RoutingRule) ValuesEmulator.get(out, "rule")).getName());
            assertEquals("Thanks for " + docId, new String(InvokeState.getCurrentState().getResponse(), StandardCharsets.UTF_8));
        } finally {
            InvokeState.setCurrentState(null);
        }
        String id = d.getInternalId();
        // Every call carries this thread's name, which shows sync steps ran on the routing
        // caller's thread.
        assertTrue(calls.contains("rulestest:verify|" + id + "|" + Thread.currentThread().getName()));
        assertTrue(calls.contains("rulestest:validate|" + id + "|" + Thread.currentThread().getName()));
        assertTrue(calls.contains("rulestest:work|" + id + "|" + Thread.currentThread().getName()));

        // Reread from the store to check the statuses that were saved.
        BizDocEnvelope stored = BizDocStore.getDocument(id, false);
        assertEquals("ROUTED", stored.getUserStatus());
        assertEquals("DONE", stored.getSystemStatus());

        // Mail is sent apart from routing, so this waits up to 20 s; the text is the SMTP
        // exchange, checked for recipient and substituted subject and body.
        String mail = smtp.mails.poll(20, TimeUnit.SECONDS);
        assertNotNull("no mail", mail);
        assertTrue(mail, mail.contains("RCPT TO:<ops@example.com>"));
        assertTrue(mail, mail.contains("Subject: Order " + docId));
        assertTrue(mail, mail.contains("Received " + docId));
    }

    @Test
    public void duplicateIsNotSavedWhenTheRuleSaysOnlyIfUnique() throws Exception {
        // Saves only unique documents, judged by document ID and sender; the first route stores
        // one, and calls is cleared so only the second route's calls count.
        RoutingRule r = rule("unique");
        r.setPersist("Only if unique");
        r.setUniqueOption("Document ID and sender");
        r.setService("rulestest:work", null, "sync");
        add(r);
        String docId = "U" + System.nanoTime();
        route(doc(docId));
        calls.clear();

        // Same document ID and sender as before: not saved, ABORTED, no service run, errors in the
        // output and one entry of class Saving.
        BizDocEnvelope again = doc(docId);
        IData out = route(again);
        assertFalse(again.isPersisted());
        assertEquals("ABORTED", again.getSystemStatus());
        assertTrue(calls.isEmpty());     // no action ran
        assertNotNull(ValuesEmulator.get(out, "errors"));
        assertEquals(1, again.getErrorSet().getErrors("Saving").length);
    }

    @Test
    public void abortInVerificationStopsTheRule() throws Exception {
        // type is shared by all tests, so the refusing verifier is swapped in only here and
        // restored in finally.
        type.setVerificationService(NSName.create("rulestest:refuse"));
        try {
            RoutingRule r = rule("refused");
            r.setVerify("yes");
            r.setService("rulestest:work", null, "sync");
            add(r);
            BizDocEnvelope d = doc("A1");
            route(d);
            assertEquals("ABORTED", d.getSystemStatus());
            assertFalse(d.isPersisted());
            // Only the refusing verifier logged a call, so the rule's service never ran.
            assertEquals(1, calls.size());
        } finally {
            type.setVerificationService(NSName.create("rulestest:verify"));
        }
    }

    @Test
    public void serviceReturningAnErrorIsCountedOnceAsAFailure() throws Exception {
        // Reports its failure through $error in the pipeline rather than by throwing.
        Service.register("rulestest:error", p -> {
            ValuesEmulator.put(p, "$error", "out of stock");
            return null;
        });
        RoutingRule r = rule("error");
        r.setService("rulestest:error", null, "sync");
        add(r);
        // Counters are read before routing, so the test checks differences: one more failure and
        // no new success.
        long ok = DocStatistics.getOneShotSuccessCount(), failed = DocStatistics.getOneShotFailureCount();
        BizDocEnvelope d = doc("ER1");
        route(d);
        assertEquals("DONE W/ ERRORS", BizDocStore.getDocument(d.getInternalId(), false).getSystemStatus());
        assertEquals(failed + 1, DocStatistics.getOneShotFailureCount());
        assertEquals(ok, DocStatistics.getOneShotSuccessCount());
    }

    @Test
    public void serviceRunsAsynchronouslyOnAQueueThread() throws Exception {
        RoutingRule r = rule("async");
        // The async mode means the service call arrives later, so the test waits up to 20 s on
        // calls.
        r.setService("rulestest:work", null, "async");
        add(r);
        BizDocEnvelope d = doc("Q1");
        route(d);
        String call = calls.poll(20, TimeUnit.SECONDS);
        assertNotNull("the service did not run", call);
        assertTrue(call, call.startsWith("rulestest:work|" + d.getInternalId() + "|"));
        // A thread name other than this test's shows the call ran on a queue thread.
        assertFalse(call.endsWith("|" + Thread.currentThread().getName()));
    }

    @Test
    public void serviceRunsReliablyAsADeliveryTask() throws Exception {
        // The rule is never added to the store; it only feeds fillPipeline, and the document is
        // stored before the invoke.
        RoutingRule r = rule("reliable");
        BizDocEnvelope d = doc("R1");
        IData in = IDataFactory.create();
        RoutingActions.fillPipeline(in, r, d);
        BizDocStore.insertDocument(d, true);
        // The reliable mode returns a taskId for a delivery job instead of running the service in
        // place.
        IData out = RoutingActions.invoke(d, "rulestest:work", in, "reliable");
        assertNotNull(ValuesEmulator.getString(out, "taskId"));
        String call = calls.poll(30, TimeUnit.SECONDS);
        assertNotNull("the task did not run", call);
        assertTrue(call, call.startsWith("rulestest:work|" + d.getInternalId() + "|"));
        String task = ValuesEmulator.getString(out, "taskId");
        // Polls the job at most 100 times, 100 ms apart (10 s), until it completes, then expects
        // status DONE.
        for (int i = 0; i < 100 && !DeliveryStore.getJob(task, false).isComplete(); i++) Thread.sleep(100);
        assertEquals("DONE", DeliveryStore.getJob(task, false).getStatus());
    }

    // ---- the XML types' own verification and validation services ----

    /** An order from the partner, its body signed with the partner's key; the body as sent may differ. */
    static String signedOrder(String total, String sentTotal) throws Exception {
        // The body text here is exactly what the Body source query selects, so a matching sent
        // body verifies.
        String body = "<Body><order><id>42</id><total>" + total + "</total></order></Body>";
        // The signer info carries the certificate chain and the private key's encoded bytes; a
        // detached signature covers the body without containing it.
        IData si = IDataFactory.create(new Object[][] {{"certChain", new Object[] {cert}},
                {"key", key.getPrivate().getEncoded()}, {"hashAlgorithm", "SHA-256"}});
        IData p = IDataFactory.create(new Object[][] {{"signerInfo", new IData[] {si}},
                {"data", body.getBytes(StandardCharsets.UTF_8)}, {"detachedSignature", "true"}});
        Sign.sign(p);
        String sig = new String(Base64.encode((byte[]) ValuesEmulator.get(p, "signatureBytes")), StandardCharsets.US_ASCII);
        // Replacing total by sentTotal changes the sent body only, so e.g. "10.00" against "99.00"
        // no longer matches the signed bytes.
        return "<SignedOrder>" + body.replace(total, sentTotal) + "<Signature>" + sig + "</Signature></SignedOrder>";
    }

    /** Adds a rule for the type that verifies or validates. */
    void xmlRule(XMLDocType t, boolean verify) throws Exception {
        RoutingRule r = rule(verify ? "verify" : "validate");
        // Replaces the test type set by rule() with t, so only documents of t match.
        r.setMessageType(new String[] {t.getId()});
        if (verify) r.setVerify("yes");
        else r.setValidate("yes");
        add(r);
    }

    /** Routes the partner's XML document of the type, checks its system status; its entries of that class, brief | full. */
    static String routeXml(XMLDocType t, String xml, String cls, String status) throws Exception {
        // Sent by the partner, so the partner's stored certificate applies to verification.
        BizDocEnvelope d = BizDocEnvelope.newEnvelope(t);
        d.setSenderId(partner);
        d.setReceiverId(me);
        d.setDocumentId("X" + System.nanoTime());
        d.setContentBytes(xml.getBytes(StandardCharsets.UTF_8));
        route(d);
        StringBuilder b = new StringBuilder();
        // Each entry of the class becomes "brief | full" on its own line, used both as the
        // assertion message and as the return value.
        for (ActivityLogEntry a : d.getErrorSet().getErrors(cls))
            b.append(a.getBriefMessage()).append(" | ").append(a.getFullMessage()).append('\n');
        assertEquals(b.toString(), status, d.getSystemStatus());
        return b.toString();
    }

    @Test
    public void signatureIsVerifiedAgainstTheSendersCertificate() throws Exception {
        xmlRule(signed, true);
        // An unchanged body ends DONE with "Certificate matched"; an altered total ends DONE W/
        // ERRORS with "No Signer Info Available".
        String ok = routeXml(signed, signedOrder("10.00", "10.00"), "Verification", "DONE");
        assertTrue(ok, ok.contains("Certificate matched"));
        String bad = routeXml(signed, signedOrder("10.00", "99.00"), "Verification", "DONE W/ ERRORS");
        assertTrue(bad, bad.contains("No Signer Info Available"));
    }

    @Test
    public void typeWithoutSignatureQueriesFailsVerification() throws Exception {
        // A type with no signature queries, so verification has nothing to locate.
        XMLDocType bare = new XMLDocType();
        bare.setName("RulesPartTest bare " + System.nanoTime());
        bare.setPreRoutingFlags(new PreRoutingFlags("no", "no", "yes", "don't care"));
        assertTrue(BizDocTypeStore.insert(bare, "true"));
        xmlRule(bare, true);
        String out = routeXml(bare, signedOrder("10.00", "10.00"), "Verification", "DONE W/ ERRORS");
        assertTrue(out, out.contains("Missing Signature Query(s)"));
    }

    @Test
    public void documentIsValidatedAgainstTheTypesSchema() throws Exception {
        xmlRule(signed, false);
        // The first document has both fields; the second drops total and must report the missing
        // field at its path.
        String ok = routeXml(signed, "<SignedOrder><Body><order><id>1</id><total>5</total></order></Body></SignedOrder>", "Validation", "DONE");
        assertTrue(ok, ok.contains("Validation Successful"));
        String bad = routeXml(signed, "<SignedOrder><Body><order><id>1</id></order></Body></SignedOrder>", "Validation", "DONE W/ ERRORS");
        assertTrue(bad, bad.contains("Validation error | /SignedOrder/Body/order/total: required field total is missing"));
    }

    // ---- events ----

    @Test
    public void eventsArePublishedWhenTheSettingsAskForThem() throws Exception {
        // The rule verifies so a Verification event can be produced.
        RoutingRule r = rule("events");
        r.setVerify("yes");
        add(r);
        int before = EventSendService.getSent().size();
        route(doc("E1"));
        // With the event properties unset, routing adds nothing to the sent events.
        assertEquals(before, EventSendService.getSent().size());

        System.setProperty("tn.eda.events.transactions", "true");
        System.setProperty("tn.eda.events.completedTransactions", "true");
        BizDocEnvelope d = doc("E2");
        route(d);
        IData verification = null, complete = null;
        // Scans every sent event and keeps the last of each type, matched on the header Type's
        // ending, with the body keyed by the same name.
        for (IData e : EventSendService.getSent()) {
            String t = ValuesEmulator.getString((IData) ValuesEmulator.get(e, "header"), "Type");
            IData body = (IData) ValuesEmulator.get(e, "body");
            if (t.endsWith("}Verification"))
                verification = (IData) ValuesEmulator.get(body, "Verification");
            if (t.endsWith("}DocumentProcessingComplete"))
                complete = (IData) ValuesEmulator.get(body, "DocumentProcessingComplete");
        }
        assertNotNull("no Verification event", verification);
        assertNotNull("no DocumentProcessingComplete event", complete);
        assertEquals("DONE", ValuesEmulator.getString(complete, "SystemStatus"));
        IData common = (IData) ValuesEmulator.get(verification, "Common");
        assertEquals(d.getInternalId(), ValuesEmulator.getString(common, "InternalDocumentID"));
        assertEquals(Boolean.TRUE, ValuesEmulator.get(verification, "Success"));
    }

    // ---- the latch the package keeps for its threads ----

    @Test
    public void latchReleasesEveryWaiterUntilReset() throws Exception {
        LatchedSemaphore latch = new LatchedSemaphore();
        List<Thread> waiters = new ArrayList<Thread>();
        // Three threads block on the latch; an interrupt just ends the thread.
        for (int i = 0; i < 3; i++) {
            Thread t = new Thread(() -> {
                try {
                    latch.semWait();
                } catch (InterruptedException e) {
                    // ends
                }
            });
            t.start();
            waiters.add(t);
        }
        // The pause gives the threads time to start waiting before the post.
        Thread.sleep(100);
        latch.semPost();
        // Each waiter gets up to 5 s to finish; all must have been released by the one post.
        for (Thread t : waiters) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
        latch.semWait(10);          // stays posted
        // After reset the latch is no longer signaled, so the 50 ms wait runs out instead of
        // returning at once.
        latch.semReset();
        latch.semWait(50);          // times out
        assertFalse(latch.isSignaled());
    }

    // ---- lookups while the list is swapped ----

    @Test
    public void lookupByNameOrIdDuringAReloadGivesThatRule() throws Exception {
        RoutingRule a = rule("L1"), b = rule("L2");
        add(a); add(b);
        java.util.concurrent.FutureTask<RoutingRule> byName = new java.util.concurrent.FutureTask<RoutingRule>(() -> RoutingRuleStore.getRuleByName(a.getName()));
        java.util.concurrent.FutureTask<RoutingRule> byId = new java.util.concurrent.FutureTask<RoutingRule>(() -> RoutingRuleStore.getRule(a.getID()));
        // Holding the store's list lock makes both lookups block inside the store; the test thread
        // can still change the list, since Java monitors are reentrant.
        synchronized (RoutingRuleStore.LIST_LOCK) {
            startAndAwaitTheList(byName);
            startAndAwaitTheList(byId);
            // another change puts B where A was and reloads the list
            RoutingRuleStore.move(new String[][] {{b.getID(), Integer.toString(b.getIndex())}}, a.getIndex(), RoutingRuleStore.getLastChangeId());
        }
        assertEquals(a.getName(), byName.get(10, TimeUnit.SECONDS).getName());
        assertEquals(a.getID(), byId.get(10, TimeUnit.SECONDS).getID());
    }

    @Test
    public void updateOrDeleteDuringAReloadKeepsTheOtherRules() throws Exception {
        RoutingRule a = rule("U1"), b = rule("U2"), c = rule("U3");
        add(a); add(b); add(c);
        RoutingRule mine = RoutingRuleStore.getRule(c.getID());
        mine.setDescription("changed");
        java.util.concurrent.FutureTask<Void> update = new java.util.concurrent.FutureTask<Void>(() -> { RoutingRuleStore.update(mine); return null; });
        // The update blocks on the lock while the move puts C first; afterwards B is still listed
        // and C keeps the new description.
        synchronized (RoutingRuleStore.LIST_LOCK) {
            startAndAwaitTheList(update);
            // another change puts C first and reloads the list
            RoutingRuleStore.move(new String[][] {{c.getID(), Integer.toString(c.getIndex())}}, a.getIndex(), RoutingRuleStore.getLastChangeId());
        }
        update.get(10, TimeUnit.SECONDS);
        RoutingRuleList l = RoutingRuleStore.getList();
        assertTrue(l.containsRuleName(b.getName()));
        assertEquals("changed", RoutingRuleStore.getRuleByName(c.getName()).getDescription());

        // The current change id, so the blocked delete is not refused as stale.
        String changeId = RoutingRuleStore.getLastChangeId();
        java.util.concurrent.FutureTask<String> delete = new java.util.concurrent.FutureTask<String>(() -> RoutingRuleStore.delete(new String[] {c.getID()}, changeId));
        synchronized (RoutingRuleStore.LIST_LOCK) {
            // The delete blocks on the lock while the test thread reloads; afterwards C is gone
            // and A and B remain.
            startAndAwaitTheList(delete);
            // another thread reloads the list after the rule is gone from the database
            RoutingRuleStore.load();
        }
        delete.get(10, TimeUnit.SECONDS);
        l = RoutingRuleStore.getList();
        assertFalse(l.containsRuleName(c.getName()));
        assertTrue(l.containsRuleName(a.getName()));
        assertTrue(l.containsRuleName(b.getName()));
    }

    /** Runs the task on a thread of its own and returns once it waits for the rule list. */
    static void startAndAwaitTheList(Runnable task) throws Exception {
        // Waits until the thread is BLOCKED with its top stack frame in RoutingRuleStore, i.e. on
        // a monitor inside the store, failing after 10 s and checking every 5 ms.
        Thread t = new Thread(task);
        t.start();
        long end = System.currentTimeMillis() + 10000;
        while (!(t.getState() == Thread.State.BLOCKED && t.getStackTrace().length > 0
                && t.getStackTrace()[0].getClassName().equals(RoutingRuleStore.class.getName()))) {
            assertTrue("the task never waited for the list", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
