/*
 * Tests the agreement store between the host and the fixed OTHER partner: creating, reading,
 * updating, status changes, deletion, locking with control numbers, schema validation, queries and
 * update logging. Each test makes a fresh agreement ID, and most delete it in a finally block with
 * removeTPA, which here succeeds even on agreed agreements that deleteTPA refuses. Setup starts
 * the server, reads the host ID and registers an init service that copies the agreement ID into
 * the new agreement's data.
 */
package com.wm.app.tn.tpa;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.SchemaService;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.TPAQuery;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** Trading partner agreements between the host and the seed's Unknown partner. */
public class TPAPartTest {

    /**
     * Receiver of every agreement these tests create.
     */
    static final String OTHER = "000000000000000000000000";
    static String me;
    /**
     * Counter that, together with nanoTime, keeps agreement IDs distinct within a run and across
     * runs on one database.
     */
    static int seq;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        me = ProfileStore.getMyID();
        // The registered service returns tpaData holding forAgreement set to the agreementID it
        // was called with, so a test can tell which agreement it ran for.
        Service.register("test.tpa:init", pipe -> IDataFactory.create(new Object[][] {
            {"tpaData", IDataFactory.create(new Object[][] {
                {"forAgreement", ValuesEmulator.getString(pipe, "agreementID")}})}}));
    }

    /**
     * For example, the third call gives AGR3- followed by the current nanoTime.
     */
    static String agreement() {
        return "AGR" + (++seq) + "-" + System.nanoTime();
    }

    static IData data(String k, String v) {
        return IDataFactory.create(new Object[][] {{k, v}});
    }

    /**
     * Every agreement made here has schema test.schema:doc, data qualifier ZZ and the description
     * "an agreement"; only the status and data status vary.
     */
    static TPA create(String agr, String status, String dataStatus) throws Exception {
        return TPAStore.current().createTPA(me, OTHER, agr, status, null, null, null,
                dataStatus, "test.schema:doc", data("qualifier", "ZZ"), "an agreement");
    }

    @Test
    public void createReadUpdateChangeStatusAndDeleteAnAgreement() throws Exception {
        TPAStore store = TPAStore.current();
        String agr = agreement();
        TPA made = create(agr, "proposed", "mutable");
        TPA got = store.getTPA(me, OTHER, agr);
        assertEquals(made.getTPAID(), got.getTPAID());
        assertEquals("ZZ", ValuesEmulator.getString(got.getTPAData(), "qualifier"));
        // A lookup by TPA ID also fills the sender corporation name, Host from the seed.
        assertEquals("Host", store.getTPA(made.getTPAID()).getSenderCorpName());

        // Null arguments leave fields as they were: only control number, data and description
        // change, and the schema check below confirms the rest is kept.
        store.updateTPA(me, OTHER, agr, null, "41", null, null, null, null, data("qualifier", "01"), "changed");
        got = store.getTPA(made.getTPAID());
        assertEquals("01", ValuesEmulator.getString(got.getTPAData(), "qualifier"));
        assertEquals("41", got.getControlNumber());
        assertEquals("changed", got.getDescription());
        assertEquals("test.schema:doc", got.getDataSchema());

        // Once agreed, both delete and update must throw TPAException.
        store.changeStatus(me, OTHER, agr, "agreed");
        assertEquals("agreed", store.getTPA(me, OTHER, agr).getStatus());
        try {
            store.deleteTPA(me, OTHER, agr);
            fail("an agreed agreement was deleted");
        } catch (TPAException expected) {
        }
        try {
            store.updateTPA(me, OTHER, agr, null, null, null, null, null, null, null, "again");
            fail("an agreed agreement was updated");
        } catch (TPAException expected) {
        }
        // Disabling first lets deleteTPA succeed, after which getTPA returns null.
        store.changeStatus(me, OTHER, agr, "disabled");
        store.deleteTPA(me, OTHER, agr);
        assertNull(store.getTPA(me, OTHER, agr));
    }

    @Test
    public void theInitServiceGivesTheDataOfANewAgreement() throws Exception {
        String agr = agreement();
        // Only an init service is given; the agreement's data must come from it.
        TPA t = TPAStore.current().createTPA(me, OTHER, agr, null, null, null, "test.tpa:init",
                null, null, null, null);
        try {
            assertEquals(agr, ValuesEmulator.getString(TPAStore.current().getTPA(me, OTHER, agr).getTPAData(), "forAgreement"));
            assertEquals("test.tpa:init", t.getInitService());
        } finally {
            TPAStore.current().removeTPA(me, OTHER, agr);
        }
        // An unregistered init service must make creation fail with TPAStoreException.
        try {
            TPAStore.current().createTPA(me, OTHER, agreement(), null, null, null, "test.tpa:none",
                    null, null, null, null);
            fail("an unknown init service gave data");
        } catch (TPAStoreException expected) {
        }
    }

    @Test
    public void lockAnAgreementAndTakeControlNumbers() throws Exception {
        TPAStore store = TPAStore.current();
        String agr = agreement();
        create(agr, "proposed", "mutable");
        try {
            // Control numbers start at 1 and rise by one per call, returned as Strings.
            assertEquals("1", store.getNextControlNumber(me, OTHER, agr));
            assertEquals("2", store.getNextControlNumber(me, OTHER, agr));

            // The locked TPA shows the last number issued, 2.
            TPALock lock = store.getTPALock(me, OTHER, agr);
            assertEquals("2", lock.getTPA().getControlNumber());
            String[] taken = new String[1];
            // A second thread asks for the next number while the lock is held and stores either
            // the number or the exception text in taken[0].
            Thread other = new Thread(() -> {
                try {
                    taken[0] = TPAStore.current().getNextControlNumber(me, OTHER, agr);
                } catch (Exception e) {
                    taken[0] = e.toString();
                }
            });
            other.start();
            // After three seconds the thread must still be blocked by the lock.
            other.join(3000);
            assertTrue("the lock did not hold the other taker", other.isAlive());
            // Setting 10 under the lock and then releasing it lets the waiting thread go on, so it
            // gets 11 rather than 3; data written under the lock is kept too.
            store.updateControlNumber(lock, "10");
            store.updateTPAData(lock, data("qualifier", "08"));
            store.releaseTPALock(lock);
            other.join(10000);
            assertEquals("11", taken[0]);
            assertEquals("08", ValuesEmulator.getString(store.getTPA(me, OTHER, agr).getTPAData(), "qualifier"));
        } finally {
            store.removeTPA(me, OTHER, agr);
        }
    }

    @Test
    public void theDataOfAnAgreedImmutableAgreementCannotChange() throws Exception {
        TPAStore store = TPAStore.current();
        String agr = agreement();
        create(agr, "agreed", "immutable");
        try {
            // Agreed with immutable data, so a data update must throw TPAException.
            store.updateTPAData(me, OTHER, agr, data("qualifier", "99"));
            fail("immutable data changed");
        } catch (TPAException expected) {
        } finally {
            store.removeTPA(me, OTHER, agr);
        }
    }

    @Test
    public void aSecondAgreementForTheSameIdIsRefused() throws Exception {
        String agr = agreement();
        create(agr, "proposed", "mutable");
        try {
            // The same sender, receiver and agreement ID a second time must throw TPAException.
            create(agr, "proposed", "mutable");
            fail("duplicate agreement");
        } catch (TPAException expected) {
        } finally {
            TPAStore.current().removeTPA(me, OTHER, agr);
        }
    }

    @Test
    public void validateTheDataOfAnAgreementAgainstItsSchema() throws Exception {
        TPAStore store = TPAStore.current();
        String agr = agreement();
        // Created without a schema, so validation reports an error at TPA/dataSchema.
        store.createTPA(me, OTHER, agr, null, null, null, null, "mutable", null, data("qualifier", "ZZ"), null);
        try {
            IData[] errs = store.validateTPA(me, OTHER, agr);
            assertEquals("TPA/dataSchema", ValuesEmulator.getString(errs[0], "location"));
            // Defines test.schema:doc with string fields qualifier and id; the data lacks id,
            // giving exactly one error at /id.
            SchemaService.defineDocumentType("test.schema:doc", IDataFactory.create(new Object[][] {
                {"qualifier", "string"}, {"id", "string"}}));
            store.updateTPA(me, OTHER, agr, null, null, null, null, null, "test.schema:doc", null, null);
            errs = store.validateTPA(me, OTHER, agr);
            assertEquals(1, errs.length);
            assertEquals("/id", ValuesEmulator.getString(errs[0], "location"));
            IData good = data("qualifier", "ZZ");
            ValuesEmulator.put(good, "id", "123");
            store.updateTPAData(me, OTHER, agr, good);
            // Valid data yields null, not an empty array.
            assertNull(store.validateTPA(me, OTHER, agr));
            // An undefined schema name gives an error located at TPA/.
            store.updateTPA(me, OTHER, agr, null, null, null, null, null, "test.schema:unknown", null, null);
            assertEquals("TPA/", ValuesEmulator.getString(store.validateTPA(me, OTHER, agr)[0], "location"));
        } finally {
            store.removeTPA(me, OTHER, agr);
        }
    }

    @Test
    public void searchAgreements() throws Exception {
        String agr = agreement();
        create(agr, "proposed", "mutable");
        try {
            TPAQuery q = new TPAQuery();
            q.setAgreementID(agr);
            // resultCount comes back as a String, and results as a Vector of IData rows keyed by
            // column name, such as AgreementID.
            IData out = TPAStore.query(q, 0, 0, 0, -1, null);
            assertEquals("1", ValuesEmulator.getString(out, "resultCount"));
            IData row = (IData) ((Vector) ValuesEmulator.get(out, "results")).get(0);
            assertEquals(agr, ValuesEmulator.getString(row, "AgreementID"));
        } finally {
            TPAStore.current().removeTPA(me, OTHER, agr);
        }
    }

    @Test
    public void anAgreedAgreementNotInTheCacheIsNeitherDeletedNorUpdated() throws Exception {
        TPAStore store = TPAStore.current();
        String agr = agreement();
        create(agr, "agreed", "mutable");
        // fillCache runs after the agreement exists; delete and update must still be refused, and
        // the description stays as created.
        TPAStore.fillCache();
        try {
            store.deleteTPA(me, OTHER, agr);
            fail("an agreed agreement was deleted");
        } catch (TPAException expected) {
        }
        try {
            store.updateTPA(me, OTHER, agr, null, null, null, null, null, null, null, "again");
            fail("an agreed agreement was updated");
        } catch (TPAException expected) {
        }
        assertEquals("an agreement", store.getTPA(me, OTHER, agr).getDescription());
        store.removeTPA(me, OTHER, agr);
    }

    @Test
    public void aSearchWithoutALowerTimeBoundFindsEarlierAgreements() throws Exception {
        String agr = agreement();
        create(agr, "proposed", "mutable");
        try {
            TPAQuery q = new TPAQuery();
            q.setAgreementID(agr);
            // A negative daysAgo must still find the agreement made moments ago.
            q.setDaysAgo(-1);
            assertEquals("1", ValuesEmulator.getString(TPAStore.query(q, 0, 0, 0, -1, null), "resultCount"));
        } finally {
            TPAStore.current().removeTPA(me, OTHER, agr);
        }
    }

    @Test(timeout = 20000)
    public void anUpdateLogWithALineLongerThanTheColumnIsWrittenInParts() throws Exception {
        TestServer.start(); // the timeout runs this case on a thread of its own: run it as the known user
        String agr = agreement();
        TPA old = create(agr, "proposed", "mutable");
        try {
            TPA changed = (TPA) old.clone();
            changed.setTPAData(data("qualifier", "x".repeat(5000)));
            // Rows with this brief message are counted before and after logging the change; a
            // 5000-character qualifier must add at least two.
            int before = activities(SystemLog2.clientFormat(2, 5003));
            TPA.logTPAUpdate(old, changed);
            assertTrue(activities(SystemLog2.clientFormat(2, 5003)) >= before + 2);
        } finally {
            TPAStore.current().removeTPA(me, OTHER, agr);
        }
    }

    /**
     * Counts ActivityLog rows whose BriefMessage equals brief; the statement closes through
     * try-with-resources and the connection is released in finally.
     */
    static int activities(String brief) throws Exception {
        Connection c = Datastore.getConnection();
        try (PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM ActivityLog WHERE BriefMessage = ?")) {
            s.setString(1, brief);
            ResultSet rs = s.executeQuery();
            rs.next();
            return rs.getInt(1);
        } finally {
            Datastore.releaseConnection(c);
        }
    }

    @Test
    public void anAgreementWithTheHipaaSchemaIsKeptWhenTheHipaaModuleIsAbsent() throws Exception {
        String agr = agreement();
        // Uses a schema name from the hipaa package; changing the status to agreed must still
        // succeed and be kept, and finally disables the agreement before removing it.
        TPAStore.current().createTPA(me, OTHER, agr, "proposed", null, null, null, "mutable",
                "wm.estd.hipaa.rec:HipaaParameters", data("a", "b"), null);
        try {
            TPAStore.current().changeStatus(me, OTHER, agr, "agreed");
            assertEquals("agreed", TPAStore.current().getTPA(me, OTHER, agr).getStatus());
        } finally {
            TPAStore.current().changeStatus(me, OTHER, agr, "disabled");
            TPAStore.current().removeTPA(me, OTHER, agr);
        }
    }

    @Test
    public void aStatusTheStoreRefusesIsReportedAndNothingChanges() throws Exception {
        String agr = agreement();
        create(agr, "proposed", "mutable");
        try {
            // A status longer than the store accepts must raise TPAStoreException; the finally
            // block checks that the status is still proposed before removing the agreement.
            TPAStore.current().changeStatus(me, OTHER, agr, "a status far longer than the store keeps for it");
            fail("the refused status change was reported as done");
        } catch (TPAStoreException expected) {
        } finally {
            assertEquals("proposed", TPAStore.current().getTPA(me, OTHER, agr).getStatus());
            TPAStore.current().removeTPA(me, OTHER, agr);
        }
    }
}
