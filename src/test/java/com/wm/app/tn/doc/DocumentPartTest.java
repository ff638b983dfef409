/*
 * Runs the trading-network document layer against a started test server. start() defines a number
 * attribute, an XML order type and a processing rule limited to that type, and the tests share all
 * three. The rule's service puts each envelope it gets into the routed queue. Tests build inputs
 * with xml(), po() or receive(), pass them through the shared type registry or the receive
 * service, and then check the attribute, type and document stores. start() must run before any
 * test, because many tests compare against order and total.
 */
package com.wm.app.tn.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.delivery.DeliveryUtils;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.SortedIDataList;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Document;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Document types and attributes, recognition, saving and reading documents, large documents. */
public class DocumentPartTest {
    /**
     * Type id that recognition gives when no stored type, or more than one, matches; tests compare
     * ids against it rather than against a type object.
     */
    static final String UNKNOWN = "000000000000000000111111";
    /**
     * Set once in start() and shared by the tests; a NUMBER attribute filled during recognition
     * from the order's Total element.
     */
    static BizDocAttribute total;
    /**
     * Matched only for DpOrder roots whose version attribute is "2"; its envelope queries take
     * DocumentID from Number and GroupID from Batch.
     */
    static XMLDocType order;
    /**
     * Limited to order's type, it calls docpart:received; stop() deletes it.
     */
    static RoutingRule received;
    /** Documents the processing rule's service action was run on. */
    static final BlockingQueue<BizDocEnvelope> routed = new ArrayBlockingQueue<BizDocEnvelope>(10);

    /**
     * The attribute is stored before the type because the type's attribute query refers to it, and
     * the rule is built after the type insert because it needs order.getId().
     */
    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        total = new BizDocAttribute(null, "DocPart Total", "order total", "NUMBER", false);
        assertTrue(BizDocAttributeStore.insert(total));
        order = new XMLDocType();
        order.setName("DocPart Purchase Order");
        order.setDocType("DpOrder");
        // Query paths pair with required values by position, so identifyingQueryValueMustMatch
        // relies on version "3" failing this test.
        order.setIdentifyingQueries(new String[] {"/DpOrder/@version"}, new String[] {"2"});
        // recognizesXmlDocumentAndBuildsItsEnvelope checks the values these paths yield: DP-1 from
        // Number and DP-B1 from Batch.
        order.setEnvelopeQuery("DocumentID", false, "/DpOrder/Number", -1, null);
        order.setEnvelopeQuery("GroupID", false, "/DpOrder/Batch", -1, null);
        order.setAttributeQuery(total, "/DpOrder/Total");
        assertTrue(BizDocTypeStore.insert(order, "true"));
        // Reads the envelope from the bizdoc key of its input and adds it to routed;
        // ArrayBlockingQueue.add throws once all 10 slots are full, so tests that route documents
        // poll them off.
        Service.register("docpart:received", p -> {
            routed.add((BizDocEnvelope) ValuesEmulator.get(p, "bizdoc"));
            return null;
        });
        received = new RoutingRule();
        received.setName("DocPart received");
        // The message type list holds only order's id, so envelopes of other types, such as
        // UNKNOWN, do not reach this rule.
        received.setMessageType(new String[] {order.getId()});
        received.setService("docpart:received", null, "sync");
        // The index is the count of rules already listed, which places the rule after them.
        received.setIndex(RoutingRuleStore.getList().size());
        RoutingRuleStore.add(received, RoutingRuleStore.getLastChangeId());
    }

    /**
     * Only the rule is deleted; the attributes and types inserted by start() and by the tests stay
     * stored.
     */
    @AfterClass
    public static void stop() throws Exception {
        RoutingRuleStore.delete(new String[] {received.getID()}, RoutingRuleStore.getLastChangeId());
    }

    /** The XML bytes as the host hands them in: through the content handler registered for text/xml, then wm.tn:receive. */
    static BizDocEnvelope receive(String text) throws Exception {
        // The text is encoded as UTF-8 and parsed by the server's text/xml handler against the
        // current invoke state; the handler's pipeline goes unchanged into wm.tn:receive, whose
        // output holds the envelope under bizdoc.
        IData pipe = ServerAPI.getContentHandler("text/xml").getInputValues(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), InvokeState.getCurrentState());
        return (BizDocEnvelope) ValuesEmulator.get(Service.doInvoke("wm.tn", "receive", pipe), "bizdoc");
    }

    /**
     * Pipeline holding only a parsed Document under node, the input the tests give recognition for
     * XML types; the constructor flags are passed as given.
     */
    static IData xml(String text) {
        IData pipe = IDataFactory.create();
        ValuesEmulator.put(pipe, "node", new Document(text, null, null, false, true));
        return pipe;
    }

    /**
     * Only the number and version vary; Batch is always DP-B1 and Total 12.5. For example,
     * po("DP-1", "2") matches order, while version "3" fails its identifying query.
     */
    static String po(String number, String version) {
        return "<DpOrder version='" + version + "'><Number>" + number
                + "</Number><Batch>DP-B1</Batch><Total>12.5</Total></DpOrder>";
    }

    /**
     * Uses the server's shared registry, so any type a test inserts and has not yet deleted takes
     * part in recognition.
     */
    static BizDocEnvelope recognize(IData pipe) throws Exception {
        return BizDocTypeStore.registry.recognizeAndCreate(pipe);
    }

    /**
     * The attribute half shows that update is read back after a cache reload and that disabling
     * hides an attribute from plain get but not from get with true. The type half walks a type
     * through list, update, recognition, disable, enable and delete.
     */
    @Test
    public void typesAndAttributesAreDefinedChangedListedAndDeleted() throws Exception {
        BizDocAttribute a = new BizDocAttribute(null, "DocPart Carrier", "who ships", "STRING", false);
        assertTrue(BizDocAttributeStore.insert(a));
        a.setDescription("the carrier");
        assertTrue(BizDocAttributeStore.update(a));
        // Reloads the attribute cache so the following get returns the description as stored by
        // update.
        BizDocAttributeStore.fillCache(true);
        assertEquals("the carrier", BizDocAttributeStore.get(a.getId()).getDescription());
        assertTrue(Collections.list(BizDocAttributeStore.list(false)).stream()
                .anyMatch(x -> ((BizDocAttribute) x).getId().equals(a.getId())));
        // Once disabled, the one-argument get returns null while get(id, true) still finds the
        // attribute.
        assertTrue(BizDocAttributeStore.disable(a.getId()));
        assertNull(BizDocAttributeStore.get(a.getId()));
        assertNotNull(BizDocAttributeStore.get(a.getId(), true));

        // This type has a root name and no identifying queries, so a bare <DpInvoice/> root is
        // enough for recognition to choose it.
        XMLDocType t = new XMLDocType();
        t.setName("DocPart Invoice");
        t.setDocType("DpInvoice");
        assertTrue(BizDocTypeStore.insert(t, "true"));
        String id = t.getId();
        assertTrue(Arrays.asList(BizDocTypeStore.list(false)).contains(id));
        t.setDescription("invoices");
        assertTrue(BizDocTypeStore.update(t));
        // The list service writes its result back into this same pipeline under types, which is
        // read right after the call.
        IData refresh = IDataFactory.create();
        ValuesEmulator.put(refresh, "refresh", "true");
        ValuesEmulator.put(refresh, "includeDeleted", "true");
        Service.doInvoke("wm.tn.doctype", "list", refresh);
        assertTrue(Arrays.asList(ValuesEmulator.getStringArray(refresh, "types")).contains(id));
        assertEquals("invoices", BizDocTypeStore.get(id).getDescription());
        assertEquals(id, recognize(xml("<DpInvoice/>")).getDocType().getId());

        // A disabled type leaves both list(false) and recognition, so the same markup comes back
        // as UNKNOWN.
        assertTrue(BizDocTypeStore.disable(id));
        assertFalse(Arrays.asList(BizDocTypeStore.list(false)).contains(id));
        assertEquals(UNKNOWN, recognize(xml("<DpInvoice/>")).getDocType().getId());
        // The type is enabled again before delete, which returns 1; afterwards neither the store,
        // with deleted types included, nor the registry knows the id.
        assertTrue(BizDocTypeStore.enable(id));
        assertEquals(1, BizDocTypeStore.delete(id, false));
        assertNull(BizDocTypeStore.get(id, true));
        assertNull(BizDocTypeStore.registry.getType(id));
    }

    /**
     * Recognition alone fills the envelope: DP-1 from Number, DP-B1 from Batch, 12.5 from Total,
     * and the content bytes keep the order's XML.
     */
    @Test
    public void recognizesXmlDocumentAndBuildsItsEnvelope() throws Exception {
        BizDocEnvelope env = recognize(xml(po("DP-1", "2")));
        assertEquals(order.getId(), env.getDocType().getId());
        assertEquals("DP-1", env.getDocumentId());
        assertEquals("DP-B1", env.getGroupId());
        assertEquals(12.5, env.getNumberValue("DocPart Total"), 0);
        assertTrue(new String(env.getContentBytes(), StandardCharsets.UTF_8).contains("<Number>DP-1</Number>"));
    }

    @Test
    public void typesStoredBeforeTheStartAreRecognized() throws Exception {
        // No type is inserted here; the expected id belongs to a type that was already stored when
        // the server started and that matches this idata markup.
        String doc = "<idata><string name='profileValidateDocType'>Profile</string></idata>";
        assertEquals("0af00103f70d0bcc00000001", recognize(xml(doc)).getDocType().getId());
    }

    @Test
    public void receivedXmlIsRecognizedSavedAndRouted() throws Exception {
        BizDocEnvelope env = receive(po("DP-40", "2"));
        // poll returns null after 10 seconds if the action never ran, which fails assertSame.
        assertSame(env, routed.poll(10, TimeUnit.SECONDS));
        BizDocEnvelope got = BizDocStore.getDocument(env.getInternalId(), false);
        assertEquals(order.getId(), got.getDocType().getId());
        assertEquals("DP-40", got.getDocumentId());
        // The stored copy is read without content and has system status DONE once processing ends.
        assertEquals("DONE", got.getSystemStatus());
    }

    @Test
    public void recordIsMadeIntoADocumentAndReceived() throws Exception {
        IData rec = IDataFactory.create(new Object[][] {{"DpOrder", IDataFactory.create(new Object[][] {
                {"@version", "2"}, {"Number", "DP-41"}, {"Total", "7"}})}});
        // A null exceptionMessage means createTNDoc reported no failure; the envelope is then
        // taken from routed, not from the returned pipeline.
        assertNull(ValuesEmulator.get(DeliveryUtils.createTNDoc(rec), "exceptionMessage"));
        BizDocEnvelope env = routed.poll(30, TimeUnit.SECONDS);
        assertNotNull("the rule's action did not run", env);
        BizDocEnvelope got = BizDocStore.getDocument(env.getInternalId(), false);
        assertEquals(order.getId(), got.getDocType().getId());
        assertEquals("DP-41", got.getDocumentId());
    }

    @Test
    public void xmlOfNoDefinedTypeIsReceivedAsUnknown() throws Exception {
        // Markup that no type matches still goes through receive and gets the UNKNOWN type; the
        // rule's message type excludes it, so nothing is added to routed.
        assertEquals(UNKNOWN, receive("<DpNoSuchType/>").getDocType().getId());
    }

    @Test
    public void identifyingQueryValueMustMatch() throws Exception {
        // The root matches order, but version "3" fails the identifying value "2".
        assertEquals(UNKNOWN, recognize(xml(po("DP-2", "3"))).getDocType().getId());
    }

    @Test
    public void namespaceMapBindsQueryPrefixes() throws Exception {
        // Queries resolve the po prefix through the type's namespace map rather than through the
        // document's own prefixes.
        XMLDocType t = new XMLDocType();
        t.setName("DocPart Namespaced Order");
        t.setDocType("DpNsOrder");
        t.setNamespaceMap(new String[][] {{"po", "urn:acme:po"}});
        t.setIdentifyingQueries(new String[] {"/po:DpNsOrder/po:Kind"}, new String[] {"urgent"});
        assertTrue(BizDocTypeStore.insert(t, "true"));
        try {
            // The %s slot takes the namespace URI, so one markup serves both cases: prefix o bound
            // to urn:acme:po matches and urn:other does not.
            String doc = "<o:DpNsOrder xmlns:o='%s'><o:Kind>urgent</o:Kind></o:DpNsOrder>";
            assertEquals(t.getId(), recognize(xml(String.format(doc, "urn:acme:po"))).getDocType().getId());
            assertEquals(UNKNOWN, recognize(xml(String.format(doc, "urn:other"))).getDocType().getId());
        } finally {
            // Deleted in finally so the type cannot take part in recognition in later tests,
            // whatever the asserts do.
            BizDocTypeStore.delete(t.getId(), false);
        }
    }

    @Test
    public void ambiguousDocumentBecomesUnknownWithError() throws Exception {
        // The twin has order's root name and no identifying queries, so DP-3 matches both types;
        // recognition then picks neither.
        XMLDocType twin = new XMLDocType();
        twin.setName("DocPart Purchase Order Twin");
        twin.setDocType("DpOrder");
        assertTrue(BizDocTypeStore.insert(twin, "true"));
        try {
            BizDocEnvelope env = recognize(xml(po("DP-3", "2")));
            assertEquals(UNKNOWN, env.getDocType().getId());
            // One error is recorded, its message naming both type ids, and the content bytes are
            // still kept.
            assertEquals(1, env.getErrorSet().getErrorCount());
            IDataCursor c = env.getErrorSet().getCursor();
            c.first();
            // The error set's first value is an ActivityLogEntry array; the first entry's full
            // message is checked and also serves as the failure text.
            String msg = ((ActivityLogEntry[]) c.getValue())[0].getFullMessage();
            assertTrue(msg, msg.contains(twin.getId()) && msg.contains(order.getId()));
            assertNotNull(env.getContentBytes());
        } finally {
            BizDocTypeStore.delete(twin.getId(), false);
        }
    }

    @Test
    public void flatFileAndTestTypesAreRecognizedByPipeline() throws Exception {
        // The flat-file type is chosen from the pipeline rather than from content: a TN_parms
        // record whose format is dp-csv.
        FFDocType ff = new FFDocType();
        ff.setName("DocPart CSV Orders");
        ff.addPipelineMatch("format", "dp-csv");
        assertTrue(BizDocTypeStore.insert(ff, "true"));
        try {
            IData pipe = IDataFactory.create();
            ValuesEmulator.put(pipe, "ffdata", new ByteArrayInputStream("a,b\n".getBytes()));
            IData parms = IDataFactory.create();
            ValuesEmulator.put(parms, "format", "dp-csv");
            ValuesEmulator.put(pipe, "TN_parms", parms);
            BizDocEnvelope env = recognize(pipe);
            assertEquals(ff.getId(), env.getDocType().getId());
            // The bytes read from the ffdata stream become a content part under the same name.
            assertEquals("a,b\n", new String(env.getContentPart("ffdata").getBytes()));
        } finally {
            BizDocTypeStore.delete(ff.getId(), false);
        }

        // A separate registry holding only a test type and a record type, so stored types cannot
        // take part; tdttype "probe" picks the test type, asserted as 1000, and any other value
        // gives UNKNOWN.
        BizDocTypeReg reg = new BizDocTypeReg();
        TestDocType test = new TestDocType();
        test.setDocType("probe");
        reg.add(test);
        reg.add(new RecordDocType());
        IData pipe = IDataFactory.create();
        ValuesEmulator.put(pipe, "tdttype", "probe");
        assertEquals("1000", reg.recognizeAndCreate(pipe).getDocType().getId());
        ValuesEmulator.put(pipe, "tdttype", "other");
        assertEquals(UNKNOWN, reg.recognizeAndCreate(pipe).getDocType().getId());
    }

    @Test
    public void savesReadsChangesRelatesQueuesAndAcceptsDocuments() throws Exception {
        BizDocEnvelope a = recognize(xml(po("DP-10", "2")));
        BizDocEnvelope b = recognize(xml(po("DP-11", "2")));
        // Copies b's receiver into a so both documents share one receiver id.
        a.setReceiverId(b.getReceiverId());
        a.addContentPart("note", "text/plain", "hello".getBytes(), 1);
        assertTrue(BizDocStore.insertDocument(a, true));
        assertTrue(BizDocStore.insertDocument(b, true));

        // Reading with true brings the content parts back, so both the XML bytes and the added
        // note part can be compared.
        BizDocEnvelope got = BizDocStore.getDocument(a.getInternalId(), true);
        assertEquals(order.getId(), got.getDocType().getId());
        assertEquals("DP-10", got.getDocumentId());
        assertEquals(12.5, got.getNumberValue("DocPart Total"), 0);
        assertArrayEquals(a.getContentBytes(), got.getContentBytes());
        assertEquals("hello", new String(got.getContentPart("note").getBytes()));
        assertEquals(2, BizDocStore.getDocuments(new String[] {a.getInternalId(), b.getInternalId()}, true, true, true).length);

        // changeStatus sets the system and user status in one call; both are read back without
        // content.
        assertTrue(BizDocStore.changeStatus(a, "DONE", "Approved"));
        got = BizDocStore.getDocument(a.getInternalId(), false);
        assertEquals("DONE", got.getSystemStatus());
        assertEquals("Approved", got.getUserStatus());

        // Related ids are returned under the relation name Reply, a before b; $group lists
        // documents with GroupID DP-B1, which every po() order has, so other tests' documents may
        // be in it and only containment is checked.
        assertTrue(BizDocStore.relateDocuments(a, b, "Reply"));
        IData rel = BizDocStore.getRelatedDocuments(a.getInternalId(), "DP-B1");
        assertArrayEquals(new String[] {a.getInternalId(), b.getInternalId()}, (String[]) ValuesEmulator.get(rel, "Reply"));
        assertTrue(Arrays.asList(ValuesEmulator.getStringArray(rel, "$group")).containsAll(
                Arrays.asList(a.getInternalId(), b.getInternalId())));

        // Checked from a's own id, DP-10 from a's sender gives -1; checked from b's id it gives 1,
        // because a already holds that document id for the sender.
        assertEquals(-1, BizDocStore.checkUnique(1, a.getInternalId(), "DP-10", a.getSenderId(), null));
        assertEquals(1, BizDocStore.checkUnique(1, b.getInternalId(), "DP-10", a.getSenderId(), null));

        // Once queued, a is in its receiver's poll list; accepting sets ACCEPTED and removes it
        // from that list.
        assertTrue(BizDocStore.queueForPolling(a));
        assertTrue(Arrays.asList(BizDocStore.pollDocuments(a.getReceiverId())).contains(a.getInternalId()));
        assertTrue(BizDocStore.acceptDocument(a.getReceiverId(), a.getInternalId(), false));
        assertEquals("ACCEPTED", BizDocStore.getDocument(a.getInternalId(), false).getSystemStatus());
        assertFalse(Arrays.asList(BizDocStore.pollDocuments(a.getReceiverId())).contains(a.getInternalId()));
    }

    @Test
    public void largeDocumentIsKeptInTspaceAndReadBack() throws Exception {
        // The closing tag is dropped so the Line elements land inside the root, and it is added
        // back after the loop, which stops once the text reaches 50,000 characters.
        StringBuilder sb = new StringBuilder(po("DP-20", "2").replace("</DpOrder>", ""));
        while (sb.length() < 50000) sb.append("<Line>widget</Line>");
        byte[] text = sb.append("</DpOrder>").toString().getBytes(StandardCharsets.UTF_8);
        // All text is ASCII, so text.length is also the character count; the reservation is sized
        // to exactly those bytes and filled before recognition.
        Reservation r = ReservationAgent.current().createReservation(text.length);
        try (OutputStream out = r.getOutputStream()) {
            out.write(text);
        }
        IData pipe = xml(new String(text, StandardCharsets.UTF_8));
        // With $reservation beside node, recognition keeps the xmldata part as a large part.
        ValuesEmulator.put(pipe, "$reservation", r);
        BizDocEnvelope env = recognize(pipe);
        assertEquals(order.getId(), env.getDocType().getId());
        assertEquals("DP-20", env.getDocumentId());
        assertTrue(env.getContentPart("xmldata").isLargePart());
        assertTrue(BizDocStore.insertDocument(env, true));

        BizDocContentCacheMgr._cache.clear();     // read the content back from the database
        BizDocEnvelope got = BizDocStore.getDocument(env.getInternalId(), true);
        BizDocContentPart part = got.getContentPart("xmldata");
        assertTrue(part.isLargePart());
        assertEquals(text.length, part.getLength());
        // For a large part, getContent with the document's id returns a stream of the stored
        // bytes, closed by the try block.
        try (InputStream in = (InputStream) part.getContent(got.getInternalId())) {
            assertArrayEquals(text, in.readAllBytes());
        }
    }

    @Test
    public void contentPartsAreAddedAndReplaced() throws Exception {
        BizDocEnvelope env = recognize(xml(po("DP-30", "2")));
        assertTrue(BizDocStore.insertDocument(env, true));
        String id = env.getInternalId();
        assertTrue(BizDocStore.insertContentPart(id, new BizDocContentPart("memo", "text/plain", "one".getBytes(), 2)));
        // Replacing under the same name swaps the bytes, and the count of 2 shows no second memo
        // part was added beside the order's own content.
        assertTrue(BizDocStore.replaceContentPart(id, new BizDocContentPart("memo", "text/plain", "two".getBytes(), 2)));
        assertEquals("two", new String(BizDocStore.retrieveContentPart(id, "memo").getBytes()));
        assertEquals(2, BizDocStore.getDocument(id, true).getContentParts().length);
    }

    @Test
    public void typesAreListedByFilter() throws Exception {
        // Only the name is given, with AND joining the criteria; exactly one row is expected, with
        // TypeID, Deleted "false" and a LastModified value.
        SortedIDataList l = BizDocTypeStore.listByFilter(null, order.getName(), null, null, null, null, null, "AND");
        assertEquals(1, l.size());
        IData row = (IData) l.elementAt(0);
        assertEquals(order.getId(), ValuesEmulator.getString(row, "TypeID"));
        assertEquals("false", ValuesEmulator.getString(row, "Deleted"));
        assertNotNull(ValuesEmulator.get(row, "LastModified"));
    }

    @Test
    public void listAttributesAddedToSavedDocumentsReadBackWhole() throws Exception {
        BizDocAttribute ports = new BizDocAttribute(null, "DocPart Ports", "ports of call", "STRING LIST", false);
        assertTrue(BizDocAttributeStore.insert(ports));
        BizDocEnvelope a = recognize(xml(po("DP-50", "2")));
        BizDocEnvelope b = recognize(xml(po("DP-51", "2")));
        assertTrue(BizDocStore.insertDocument(a, true));
        assertTrue(BizDocStore.insertDocument(b, true));
        // Values set after insert reach the store only through addAttributes, which returns 1 for
        // each call's single attribute.
        a.setStringListValue("DocPart Ports", new String[] {"Oslo", "Rotterdam"});
        b.setStringListValue("DocPart Ports", new String[] {"Genoa", "Tunis"});
        assertEquals(1, BizDocStore.addAttributes(a, new String[] {"DocPart Ports"}, false));
        assertEquals(1, BizDocStore.addAttributes(b, new String[] {"DocPart Ports"}, false));

        // Each result is matched to its source by internal id, so the check holds in whatever
        // order getDocuments returns the documents.
        for (BizDocEnvelope got : BizDocStore.getDocuments(new String[] {a.getInternalId(), b.getInternalId()}, true, true, false)) {
            BizDocEnvelope sent = got.getInternalId().equals(a.getInternalId()) ? a : b;
            assertArrayEquals(sent.getStringListValue("DocPart Ports"), got.getStringListValue("DocPart Ports"));
        }
    }

    @Test(timeout = 20000)
    public void eachAttributeListMonitoringEventHoldsTheValueAtItsPosition() throws Exception {
        BizDocAttribute legs = new BizDocAttribute(null, "DocPart Legs", "legs of the voyage", "STRING LIST", false);
        assertTrue(BizDocAttributeStore.insert(legs));
        XMLDocType t = new XMLDocType();
        t.setName("DocPart Voyage");
        t.monitor(true);
        t.setBAMEventOptionForAttrList("true");
        // Maps the legs attribute to the event name Leg with a listCount of 2, so mapping gives
        // one item per list position: Leg with Oslo, then Leg with Rotterdam.
        t.setBAMMonitoringAttributes(IDataFactory.create(new Object[][] {{legs.getId(),
                IDataFactory.create(new Object[][] {{"OriginalAttributeName", "Leg"}, {"listCount", 2}})}}));
        // The envelope is built straight from the type and is never stored.
        BizDocEnvelope env = BizDocEnvelope.newEnvelope(t);
        env.setStringListValue("DocPart Legs", new String[] {"Oslo", "Rotterdam"});
        // Both properties are set only around the call and cleared in finally, so other tests run
        // without them.
        System.setProperty("watt.server.optimize.monitoring", "true");
        System.setProperty("tn.bam.monitoring.enable", "true");
        try {
            new BizDocTypeReg().mapMonitoredAttributes(null, env);
        } finally {
            System.clearProperty("watt.server.optimize.monitoring");
            System.clearProperty("tn.bam.monitoring.enable");
        }
        assertEquals(Arrays.asList(Collections.singletonMap("Leg", "Oslo"), Collections.singletonMap("Leg", "Rotterdam")),
                env.getMonitoringDataItems());
    }

    @Test
    public void typesAreListedByStartDateAlone() throws Exception {
        // The start date alone selects every type changed since then, so order must be among the
        // rows; anyMatch is used because other types also match.
        SortedIDataList l = BizDocTypeStore.listByFilter(null, null, null, null, null, "2000-01-01 00:00:00", null, "AND");
        assertTrue(Collections.list(l.elements()).stream()
                .anyMatch(row -> order.getId().equals(ValuesEmulator.getString((IData) row, "TypeID"))));
    }

    @Test
    public void changeOfTypeWithoutIdentifyingQueriesIsLogged() throws Exception {
        XMLDocType before = new XMLDocType();
        before.setName("DocPart Memo");
        before.setDocType("DpMemo");
        XMLDocType after = new XMLDocType();
        after.setName("DocPart Memo");
        after.setDocType("DpMemo");
        after.setNamespaceMap(new String[][] {{"m", "urn:acme:memo"}});
        java.util.Vector<ActivityLogEntry> logs = new java.util.Vector<ActivityLogEntry>();
        // The two types differ only in their namespace map and neither has identifying queries;
        // the change is logged as exactly one entry.
        before.compare(before, after, logs);
        assertEquals(1, logs.size());
    }

    @Test
    public void groupOfArchivedDocumentsIsFound() throws Exception {
        Connection c = Datastore.getConnection();
        try (Statement s = c.createStatement()) {
            // The archived row has only DocID and GroupID, written straight into the archive
            // table.
            s.executeUpdate("INSERT INTO ARCHIVE_BizDoc (DocID, GroupID) VALUES ('dp-archived-1', 'DP-AG1')");
        } finally {
            Datastore.releaseConnection(c);
        }
        InvokeState.setCurrentSession(new Session("docpart"));
        // With the archive query on and a session set, the $group for DP-AG1 holds only the
        // archived id; the setting is turned off again in finally.
        Config.setMWSArchiveQuery(true);
        try {
            IData rel = BizDocStore.getRelatedDocuments("dp-archived-1", "DP-AG1");
            assertArrayEquals(new String[] {"dp-archived-1"}, ValuesEmulator.getStringArray(rel, "$group"));
        } finally {
            Config.setMWSArchiveQuery(false);
        }
    }

    @Test(timeout = 20000)
    public void attributeIsReadWhileItIsInserted() throws Exception {
        // The id is taken before the insert so another transaction can hold that key first.
        BizDocAttribute a = new BizDocAttribute(com.wm.app.tn.db.Counter.next(), "DocPart Incoterm", "delivery terms", "STRING", false);
        // One-element arrays let the lambdas hand back results, since lambdas may only capture
        // effectively final locals.
        boolean[] inserted = new boolean[1];
        BizDocAttribute[] read = new BizDocAttribute[1];
        Thread writer = new Thread(() -> {
            try {
                inserted[0] = BizDocAttributeStore.insert(a);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so the failure is wrapped; it ends the
                // writer thread and inserted stays false.
                throw new RuntimeException(e);
            }
        });
        Thread reader = new Thread(() -> read[0] = BizDocAttributeStore.get(a.getId()));
        // Daemon threads cannot keep the JVM alive if the 20 second timeout ends the test while
        // they are blocked.
        writer.setDaemon(true);
        reader.setDaemon(true);
        // another transaction holds the row's key, so the insert waits in the database until it ends
        Connection c = Datastore.getConnection();
        try (Statement s = c.createStatement()) {
            // With autocommit off, this uncommitted row holds the key until the rollback below.
            c.setAutoCommit(false);
            s.executeUpdate("INSERT INTO BizDocAttributeDef (AttributeID, AttributeName) VALUES ('" + a.getId() + "', 'DocPart Pending')");
            writer.start();
            while (!Arrays.toString(writer.getStackTrace()).contains("BDAttributeOperations.insert")) Thread.sleep(10);
            reader.start();
            while (reader.getState() != Thread.State.WAITING && reader.isAlive()) Thread.sleep(10);
            // Rollback releases the key, so the writer's insert goes on and the reader must then
            // see the name DocPart Incoterm.
            c.rollback();
        } finally {
            // Autocommit is restored before the connection goes back to Datastore.
            c.setAutoCommit(true);
            Datastore.releaseConnection(c);
        }
        writer.join();
        reader.join();
        assertTrue(inserted[0]);
        assertEquals("DocPart Incoterm", read[0].getName());
    }

    @Test
    public void typesAreListedByFilterWithBlankFields() throws Exception {
        // Empty strings in the other fields act as absent criteria, so the name alone picks the
        // row; a blank name " " beside order's id also gives that one row.
        SortedIDataList l = BizDocTypeStore.listByFilter("", order.getName(), "", null, "", null, null, "AND");
        assertEquals(1, l.size());
        assertEquals(order.getId(), ValuesEmulator.getString((IData) l.elementAt(0), "TypeID"));
        l = BizDocTypeStore.listByFilter(order.getId(), " ", null, null, null, null, null, "AND");
        assertEquals(1, l.size());
        assertEquals(order.getName(), ValuesEmulator.getString((IData) l.elementAt(0), "TypeName"));
    }

    @Test
    public void storedAttributesAreKeptOrOverwritten() throws Exception {
        BizDocAttribute berths = new BizDocAttribute(null, "DocPart Berths", "berths used", "STRING LIST", false);
        assertTrue(BizDocAttributeStore.insert(berths));
        BizDocEnvelope d = recognize(xml(po("DP-60", "2")));
        d.setStringListValue("DocPart Berths", new String[] {"B1", "B2"});
        assertTrue(BizDocStore.insertDocument(d, true));

        d.setStringListValue("DocPart Berths", new String[] {"C7"});
        d.setNumberValue("DocPart Total", 99);
        // With false, values already stored are kept: the call returns 0 and the stored B1, B2 and
        // 12.5 survive the in-memory changes.
        assertEquals(0, BizDocStore.addAttributes(d, new String[] {"DocPart Berths", "DocPart Total"}, false));
        BizDocEnvelope got = BizDocStore.getDocument(d.getInternalId(), false);
        assertArrayEquals(new String[] {"B1", "B2"}, got.getStringListValue("DocPart Berths"));
        assertEquals(12.5, got.getNumberValue("DocPart Total"), 0);

        // With true, both stored values are overwritten by C7 and 99.
        BizDocStore.addAttributes(d, new String[] {"DocPart Berths", "DocPart Total"}, true);
        got = BizDocStore.getDocument(d.getInternalId(), false);
        assertArrayEquals(new String[] {"C7"}, got.getStringListValue("DocPart Berths"));
        assertEquals(99, got.getNumberValue("DocPart Total"), 0);
    }

    @Test
    public void overwrittenAttributesAreCounted() throws Exception {
        assertTrue(BizDocAttributeStore.insert(new BizDocAttribute(null, "DocPart Holds", "holds loaded", "STRING LIST", false)));
        BizDocEnvelope d = recognize(xml(po("DP-61", "2")));
        d.setStringListValue("DocPart Holds", new String[] {"Aft"});
        assertTrue(BizDocStore.insertDocument(d, true));
        d.setStringListValue("DocPart Holds", new String[] {"Fore", "Mid"});
        d.setNumberValue("DocPart Total", 7);
        // Both attributes already hold stored values, Holds from the insert and Total from
        // recognition, so overwriting both returns 2.
        assertEquals(2, BizDocStore.addAttributes(d, new String[] {"DocPart Holds", "DocPart Total"}, true));
    }
}
