/*
 * Integration tests for partner-profile storage, run against a test server that is started once
 * for the class. Most tests build a partner with partner(), store it through add(), and delete it
 * in a finally block with remove(), so the one licensed partner slot is free again for the next
 * test. The tests cover add, read, update and delete of each profile part, lookups, lookup tables,
 * extended fields, search, validation, the licence limit, destinations, status, groups and a
 * failed database read. The only state the tests share is the static seq counter, which keeps
 * generated names unique.
 */
package com.wm.app.tn.profile;

import static org.junit.Assert.*;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.db.ProfileOps;
import com.wm.app.tn.db.ProfileQuery;
import com.wm.app.tn.db.ProfileUserOps;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Partner profiles and lookups. The licence allows one partner besides the host's own profile,
 * so every test deletes the partner it adds.
 */
public class ProfilePartTest {

    /**
     * Incremented by each call that needs a unique name, so names built in one run never repeat.
     */
    private static int seq;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before the first test, and every test below relies on it.
        TestServer.start();
    }

    /** A partner with an address, a contact, a primary HTTP destination and a DUNS id. */
    static Profile partner(String name) {
        // Makes a unique corporation name. For example, with name "Acme", seq becoming 1 and a
        // remainder of 4217, the result is "Acme14217". System.nanoTime can be negative, so the
        // remainder can lie anywhere from -99999 to 99999.
        String n = name + (++seq) + System.nanoTime() % 100000;
        Profile p = new Profile();
        Corporation c = new Corporation();
        c.setCorporationName(n);
        c.setOrgUnitName("Sales");
        c.setStatus("Active");
        c.setPartnerType("Partner");
        c.setPreferredProtocol("Primary HTTP");
        Address a = new Address();
        a.setLine1("1 Main St");
        a.setCity("Springfield");
        a.setCountry("US");
        c.setAddresses(new Address[] {a});
        p.setCorporation(c);
        Contact k = new Contact();
        k.setGivenName("Ann");
        k.setSurname("Smith");
        k.setEmail("ann@example.com");
        k.setType((short) 1);
        p.addContact(k);
        Destination d = new Destination();
        d.setProtocol("http");
        d.setPrimary(true);
        d.setHost("partner.example.com");
        d.setPort("8080");
        d.setLocation("/receive");
        d.setUser("tn");
        d.setPassword("s3cret");
        p.addDestination(d);
        ID id = new ID();
        id.setIDType(2);
        // The external id is built from the unique name, so no two partners share one and a test
        // can resolve it back to the partner with type 2.
        id.setExternalID("X" + n);
        p.addID(id);
        return p;
    }

    static String add(Profile p) throws Exception {
        // Returns the internal id that the store assigns to the new profile.
        return ProfileStore.addProfile(p);
    }

    static void remove(String pid) throws Exception {
        // Accepts a null id, so a finally block can call it whatever add returned.
        if (pid != null) ProfileStore.deleteProfile(pid, true);
    }

    @Test
    public void hostProfileIsTheSelfProfileOfTheSeed() throws Exception {
        // The host's own profile comes from the seed data, and its DUNS "000000001" of type 2 must
        // resolve back to the same id.
        String me = ProfileStore.getMyID();
        assertNotNull(me);
        ProfileSummary s = ProfileStore.getProfileSummary(me);
        assertTrue(s.isSelf());
        assertEquals("Host", s.getCorporationName());
        assertEquals(me, ProfileStore.getInternalID("000000001", 2));
    }

    @Test
    public void addViewUpdateAndDeleteAPartner() throws Exception {
        Profile p = partner("Acme");
        String pid = add(p);
        try {
            assertNotNull(pid);
            // Each part is read back from a fresh getProfile, including the destination password
            // exactly as it was set.
            Profile got = ProfileStore.getProfile(pid);
            assertEquals(p.getCorporation().getCorporationName(), got.getCorporation().getCorporationName());
            assertEquals("Springfield", got.getCorporation().getAddresses()[0].getCity());
            Contact k = (Contact) got.getContacts().nextElement();
            assertEquals("Smith", k.getSurname());
            Destination d = (Destination) got.getDestinations().nextElement();
            assertEquals("partner.example.com", d.getHost());
            assertEquals("s3cret", d.getPassword());
            ID id = (ID) got.getExternalIDs().nextElement();
            assertEquals(pid, ProfileStore.getInternalID(id.getExternalID(), 2));

            // Each part goes through its own update method, and every method except
            // updateCorporation takes a Vector of changed parts.
            Corporation c = got.getCorporation();
            c.setOrgUnitName("Purchasing");
            ProfileStore.updateCorporation(c);
            k.setEmail("smith@example.com");
            Vector ks = new Vector();
            ks.add(k);
            ProfileStore.updateContacts(ks);
            d.setPort("9090");
            Vector ds = new Vector();
            ds.add(d);
            ProfileStore.updateDestinations(ds);
            Address a = c.getAddresses()[0];
            a.setCity("Shelbyville");
            Vector as = new Vector();
            as.add(a);
            ProfileStore.updateAddresses(as);
            // The old external id becomes "X<name>-2". The assertion after the removal relies on
            // this suffix.
            id.setExternalID(id.getExternalID() + "-2");
            Vector ids = new Vector();
            ids.add(id);
            ProfileStore.updateIDs(ids);
            // Clearing here means the re-read below checks what the update calls stored, not the
            // objects returned by the earlier getProfile.
            ProfileStore.clearProfiles();
            got = ProfileStore.getProfile(pid);
            assertEquals("Shelbyville", got.getCorporation().getAddresses()[0].getCity());
            assertEquals(pid, ProfileStore.getInternalID(id.getExternalID(), 2));
            assertEquals("Purchasing", got.getCorporation().getOrgUnitName());
            assertEquals("smith@example.com", ((Contact) got.getContacts().nextElement()).getEmail());
            assertEquals("9090", ((Destination) got.getDestinations().nextElement()).getPort());
        } finally {
            remove(pid);
        }
        // After deletion, the summary can still be fetched with the true flag and is marked
        // deleted. The changed external id no longer resolves. p's own ID object was never
        // changed, so its value plus "-2" equals the updated id.
        assertTrue(ProfileStore.getProfileSummary(pid, true).isDeleted());
        assertNull(ProfileStore.getInternalID(((ID) p.getExternalIDs().nextElement()).getExternalID() + "-2", 2));
    }

    @Test
    public void lookUpAPartnerByExternalIdNameAndUser() throws Exception {
        // The seq suffix keeps the user name unique within the run.
        String user = "lookupUser" + (++seq);
        Profile p = partner("Lookup");
        String pid = add(p);
        try {
            String ext = ((ID) p.getExternalIDs().nextElement()).getExternalID();
            assertEquals(pid, ProfileStore.getProfile(ext, 2).getCorporation().getPartnerID());
            ProfileSummary byName = ProfileStore.getProfileSummaryByName(p.getDisplayName());
            assertNotNull(byName);
            assertEquals(pid, byName.getProfileID());
            // The user is created first and then tied to the profile, so the two assertions after
            // it can resolve the link both ways: from user to profile id and from profile id to
            // user.
            UserManager.addUser(user);
            ProfileUserOps.insertUser(pid, user, true);
            assertEquals(pid, ProfileStore.getIDForUsername(user));
            assertEquals(user, ProfileStore.getPartnerUser(pid).getName());
        } finally {
            remove(pid);
        }
    }

    @Test
    public void listProfileSummaries() throws Exception {
        Profile p = partner("Listed");
        String pid = add(p);
        try {
            Vector live = ProfileStore.getProfileSummaryList(false, true);
            boolean found = false;
            // The OR with assignment collects a match over the whole list, so one matching summary
            // is enough.
            for (Object o : live) found |= pid.equals(((ProfileSummary) o).getProfileID());
            assertTrue(found);
        } finally {
            remove(pid);
        }
        // Once the partner is removed, no summary in the same listing may carry its id.
        for (Object o : ProfileStore.getProfileSummaryList(false, true))
            assertNotEquals(pid, ((ProfileSummary) o).getProfileID());
    }

    @Test
    public void maintainLookupTables() throws Exception {
        // Gives a suffix such as " 7-4217", so the names become, for example, "Test ID type
        // 7-4217" and do not collide with rows left by earlier runs.
        String tag = " " + (++seq) + "-" + System.nanoTime() % 100000;
        int idType = LookupStore.addIDType("Test ID type" + tag);
        // getExternalIDType returns a boxed Integer, so the expected value is boxed to compare by
        // value.
        assertEquals(Integer.valueOf(idType), LookupStore.getExternalIDType("Test ID type" + tag));
        LookupStore.changeIDType(idType, "Renamed ID type" + tag);
        assertEquals(Integer.valueOf(idType), LookupStore.getExternalIDTypes().get("Renamed ID type" + tag));
        LookupStore.deleteIDType(idType);
        assertNull(LookupStore.getExternalIDTypes().get("Renamed ID type" + tag));

        short ct = LookupStore.addContactType("Billing" + tag);
        assertTrue(LookupStore.getContactTypes().containsKey("Billing" + tag));
        LookupStore.deleteContactType(ct);
        assertFalse(LookupStore.getContactTypes().containsKey("Billing" + tag));

        // This relies on the seeded binary type named "Query".
        assertEquals(Integer.valueOf(8), LookupStore.getBinaryType("Query"));

        short fg = LookupStore.addFieldGroup("EDIINT" + tag);
        assertEquals(Short.valueOf(fg), LookupStore.getFieldGroups().get("EDIINT" + tag));
        LookupStore.deleteFieldGroup(fg);
        assertNull(LookupStore.getFieldGroups().get("EDIINT" + tag));

        String gid = LookupStore.addProfileGroup("Suppliers" + tag, "our suppliers");
        assertEquals("Suppliers" + tag, LookupStore.getProfileGroupName(gid));
        Profile p = partner("Grouped");
        p.addProfileGroup(gid);
        String pid = add(p);
        try {
            assertArrayEquals(new String[] {gid}, ProfileStore.getProfileGroups(pid));
            // Passing null removes every group from the profile, as the empty array in the next
            // assertion shows.
            ProfileStore.updateProfileGroups(pid, null);
            assertEquals(0, ProfileStore.getProfileGroups(pid).length);
        } finally {
            remove(pid);
        }
        // The group is deleted only after the profile that used it has been removed.
        LookupStore.deleteProfileGroup(gid);
        assertNull(LookupStore.getProfileGroupId("Suppliers" + tag));
    }

    @Test
    public void defineExtendedFieldsAndSetTheirValues() throws Exception {
        String name = "Incoterm" + (++seq);
        ProfileFieldMetaData md = new ProfileFieldMetaData();
        md.setExtended(true);
        md.setFieldName(name);
        md.setGroupID((short) 4);
        md.setDatatype("String");
        md.setMaxLength(10);
        md.setDisplayable(true);
        // The valid values are one string with the entries joined by VALUE_SEP. The last part of
        // this test relies on that list.
        md.setValidValues("FOB" + ProfileFieldMetaData.VALUE_SEP + "CIF");
        ProfileDictionary dict = ProfileDictionary.getProfileDictionary();
        dict.addExtendedFieldDefinition(md);
        // The definition is saved with group 4 and then found by the group name "Custom", so the
        // two must name the same group.
        ProfileFieldMetaData stored = dict.getExtendedFieldDefinitionByGrpName("Custom", name);
        assertNotNull(stored);

        Profile p = partner("Extended");
        String pid = add(p);
        try {
            ExtendedProfileField f = new ExtendedProfileField(pid, stored);
            f.setValue("FOB");
            ProfileStore.addExtendedField(pid, f);
            // This lists the same group 4 the definition was saved under.
            Vector flds = ProfileStore.getExtendedFields(pid, 4);
            ExtendedProfileField got = find(flds, name);
            assertEquals("FOB", got.getValue());
            got.setValue("CIF");
            Vector upd = new Vector();
            upd.add(got);
            ProfileStore.updateExtendedFields(pid, upd);
            assertEquals("CIF", find(ProfileStore.getExtendedFields(pid, 4), name).getValue());
            // isValid returns null for an accepted value and a message for a refused one.
            assertNull("a listed value is taken", got.isValid());

            // This only changes the object in memory. The check runs on that object and nothing is
            // stored.
            f.setValue("EXW");
            assertNotNull("a value outside the valid values is refused", f.isValid());
        } finally {
            remove(pid);
        }
    }

    /**
     * Returns the first field with the given name. If there is none, fail throws, so the final
     * return is never reached.
     */
    static ExtendedProfileField find(Vector flds, String name) {
        for (Object o : flds)
            if (name.equals(((ExtendedProfileField) o).getName())) return (ExtendedProfileField) o;
        fail("no field " + name + " in " + flds);
        return null;
    }

    @Test
    public void searchProfiles() throws Exception {
        Profile p = partner("Searched");
        String pid = add(p);
        try {
            ProfileQuery q = new ProfileQuery();
            q.setCorporation(p.getCorporation().getCorporationName());
            // The corporation name is unique, so the query must give exactly one row. resultCount
            // comes back as a String.
            IData out = ProfileStore.queryProfiles(q, 0, 0, 0, -1, null);
            assertEquals("1", ValuesEmulator.getString(out, "resultCount"));
            IData row = (IData) ((Vector) ValuesEmulator.get(out, "results")).get(0);
            assertEquals(pid, ValuesEmulator.getString(row, "PartnerID"));
        } finally {
            remove(pid);
        }
    }

    @Test
    public void validateAProfile() throws Exception {
        Profile p = partner("Valid");
        // validateStandardProfile returns null for a valid profile and an array of messages
        // otherwise.
        assertNull(Validator.validateStandardProfile(p));
        p.getCorporation().setCorporationName(null);
        String[] errs = Validator.validateStandardProfile(p);
        assertNotNull(errs);
        assertTrue(errs[0], errs[0].contains("Corporation Name"));
        // Shows that a negative retry count is reported in the message list alongside any other
        // messages.
        Profile retries = partner("Retries");
        retries.getCorporation().setDeliveryRetries((short) -1);
        String all = java.util.Arrays.toString(Validator.validateStandardProfile(retries));
        assertTrue(all, all.contains("Delivery Maximum Retries must be equal or greater than 0"));

        // the validation documents are routed; a processing rule on the profile document finds a fault
        Service.register("test.profval:check", pipe -> {
            BizDocEnvelope d = (BizDocEnvelope) ValuesEmulator.get(pipe, "bizdoc");
            d.getErrorSet().addError("Validation", "no DUNS+4", "the partner has no DUNS+4 id", null);
            return null;
        });
        RoutingRule r = new RoutingRule();
        r.setName("profile check " + (++seq));
        r.setMessageType(new String[] {ValidationWrapper.DOCTYPE_ID_STDPROF});
        r.setService("test.profval:check", null, "sync");
        String pid = add(partner("Validated"));
        // This is checked before the rule exists, so without the rule the profile validates with
        // no messages.
        assertNull(ValidationWrapper.validateProfile(pid));
        // add and delete both take the store's current change id, which is read just before each
        // call.
        RoutingRuleStore.add(r, RoutingRuleStore.getLastChangeId());
        try {
            errs = ValidationWrapper.validateProfile(pid);
            // With the rule in place there are two messages: the formatted entry built with
            // "Active", then the text added by the service.
            assertEquals(2, errs.length);
            assertEquals(SystemLog2.clientFormat(3, 4099, "Active", ":"), errs[0]);
            assertEquals("the partner has no DUNS+4 id", errs[1]);
        } finally {
            // The rule is removed before the partner, so later validations are not routed to the
            // service.
            RoutingRuleStore.delete(new String[] {r.getID()}, RoutingRuleStore.getLastChangeId());
            remove(pid);
        }
    }

    @Test
    public void licenceAllowsOnePartnerBesidesTheHost() throws Exception {
        // The first partner fills the slot. Adding a second must throw with the message formatted
        // from 3 and 4049.
        String first = add(partner("First"));
        try {
            try {
                String second = add(partner("Second"));
                // remove only runs if add unexpectedly succeeded, so the extra partner never
                // outlives the test.
                remove(second);
                fail("a second partner was added");
            } catch (ProfileStoreException e) {
                assertEquals(SystemLog2.clientFormat(3, 4049), e.getMessage().trim());
            }
        } finally {
            remove(first);
        }
        // After its removal the first partner no longer counts, so a new partner can be added and
        // removed.
        remove(add(partner("Third")));
    }

    @Test
    public void anExternalIdOfAnotherPartnerIsRefusedAndNothingIsStored() throws Exception {
        Profile q = partner("Dup");
        ((ID) q.getExternalIDs().nextElement()).setExternalID("000000001"); // the host's DUNS
        try {
            remove(add(q));
            fail("a partner took the host's external id");
        } catch (ProfileStoreException expected) {
        }
        // The refused add leaves no profile under the name, and the host still owns the external
        // id.
        assertNull(ProfileOps.getProfileIdFromName(q.getCorporation().getCorporationName(), null));
        assertEquals(ProfileStore.getMyID(), ProfileStore.getInternalID("000000001", 2));
    }

    @Test
    public void aSecondPrimaryDestinationOfOneProtocolIsRefused() throws Exception {
        Profile p = partner("TwoDest");
        String pid = add(p);
        try {
            Destination d = new Destination();
            d.setProtocol("http");
            d.setPrimary(true);
            d.setHost("other.example.com");
            Vector v = new Vector();
            v.add(d);
            try {
                // The partner already has a primary http destination, so a second primary one is
                // refused.
                ProfileStore.addDestinations(v, pid);
                fail("second primary http destination was added");
            } catch (ProfileStoreException expected) {
            }
            d.setPrimary(false);
            // As a non-primary destination it is accepted. addDestinations returns one new id per
            // destination added.
            assertEquals(1, ProfileStore.addDestinations(v, pid).size());
            assertEquals(2, ProfileStore.getProfile(pid).getDestinationVector().size());
        } finally {
            remove(pid);
        }
    }

    @Test
    public void aStatusOutsideThePartnerStatusesIsRefused() throws Exception {
        Profile p = partner("Status");
        String pid = add(p);
        try {
            try {
                // "Frozen" is refused. The next lines show that updateSubstatus with "Approved"
                // sets the value that getStatus then returns.
                ProfileStore.updateStatus(pid, "Frozen");
                fail();
            } catch (ProfileStoreException expected) {
            }
            ProfileStore.updateSubstatus(pid, "Approved");
            assertEquals("Approved", ProfileStore.getProfile(pid).getCorporation().getStatus());
        } finally {
            remove(pid);
        }
    }

    @Test
    public void aRejectedPartnerAddedAgainWithItsIdIsUpgraded() throws Exception {
        Profile p = partner("Rejected");
        p.getCorporation().setStatus("Rejected");
        String pid = add(p);
        // The partner is deleted with the four-argument form before being added again.
        ProfileStore.deleteProfile(pid, true, false, null);
        Profile again = partner("Again");
        // The new profile carries the deleted partner's id, so add reuses that id instead of
        // creating a new one.
        again.getCorporation().setPartnerID(pid);
        again.removeDestinations(); // the rejected profile keeps its primary HTTP destination
        try {
            // The re-added profile takes the new name and "Active" status from partner() and is no
            // longer marked deleted.
            assertEquals(pid, add(again));
            ProfileStore.clearProfiles();
            Corporation c = ProfileStore.getProfile(pid).getCorporation();
            assertEquals("Active", c.getStatus());
            assertEquals(again.getCorporation().getCorporationName(), c.getCorporationName());
            assertFalse(ProfileStore.getProfileSummary(pid, true).isDeleted());
        } finally {
            remove(pid);
        }
    }

    @Test
    public void aDeletedDestinationIsGoneFromTheProfile() throws Exception {
        String pid = add(partner("DestGone"));
        try {
            Destination d = new Destination();
            d.setProtocol("http");
            d.setPrimary(false);
            d.setHost("backup.example.com");
            Vector v = new Vector();
            v.add(d);
            // The first element of the returned Vector is the id of the destination just added.
            String did = (String) ProfileStore.addDestinations(v, pid).get(0);
            assertEquals(2, ProfileStore.getProfile(pid).getDestinationVector().size());
            ProfileStore.deleteDestination(did);
            assertEquals(1, ProfileStore.getProfile(pid).getDestinationVector().size());
        } finally {
            remove(pid);
        }
    }

    @Test
    public void theNameOfAnActivePartnerIsTakenThoughADeletedPartnerHadItBefore() throws Exception {
        Profile gone = partner("Taken");
        // The first partner is added and removed at once, so only its deleted record keeps the
        // name.
        remove(add(gone));
        Profile p = partner("Taken");
        p.getCorporation().setCorporationName(gone.getCorporation().getCorporationName());
        String pid = add(p);
        try {
            // The check on the active partner with this name returns a non-null result.
            assertNotNull(ValidationWrapper.checkCorpNameUniqueness(p));
        } finally {
            remove(pid);
        }
    }

    @Test
    public void aCharExtendedFieldKeepsItsUpdatedValue() throws Exception {
        String name = "Grade" + (++seq);
        ProfileFieldMetaData md = new ProfileFieldMetaData();
        md.setExtended(true);
        md.setFieldName(name);
        md.setGroupID((short) 4);
        // Char with a maximum length of 1 means each value is a single letter. The update goes
        // through the same object f that was added.
        md.setDatatype("Char");
        md.setMaxLength(1);
        md.setDisplayable(true);
        ProfileDictionary dict = ProfileDictionary.getProfileDictionary();
        dict.addExtendedFieldDefinition(md);
        ProfileFieldMetaData stored = dict.getExtendedFieldDefinitionByGrpName("Custom", name);

        String pid = add(partner("Graded"));
        try {
            ExtendedProfileField f = new ExtendedProfileField(pid, stored);
            f.setValue("A");
            ProfileStore.addExtendedField(pid, f);
            f.setValue("B");
            Vector upd = new Vector();
            upd.add(f);
            ProfileStore.updateExtendedFields(pid, upd);
            assertEquals("B", find(ProfileStore.getExtendedFields(pid, 4), name).getValue());
        } finally {
            remove(pid);
        }
    }

    @Test
    public void fieldGroupsValidatedTogetherReportEachErrorOnce() throws Exception {
        // The same Corporation is validated once and then twice in one call. Each entry is checked
        // on its own, so the messages double: if n is 1, two entries give 2.
        Corporation c = partner("Nameless").getCorporation();
        c.setCorporationName(null);
        Vector one = new Vector();
        one.add(c);
        int n = Validator.validateStandardFields(one).length;
        Vector two = new Vector();
        two.add(c);
        two.add(c);
        assertEquals(2 * n, Validator.validateStandardFields(two).length);
    }

    @Test
    public void connectToAPartnerThroughItsDestination() throws Exception {
        String pid = add(partner("Connected"));
        try {
            // The partner's only destination is primary HTTP. Connecting with no protocol gives a
            // working context, which the ping call below checks.
            Context ctx = ProfileStore.connectToPartner(pid, null, true);
            assertNotNull(ValuesEmulator.get(ctx.invoke("wm.server", "ping", null), "date"));
            // Asking for Secondary HTTP gives null, while Primary FTP throws.
            assertNull(ProfileStore.connectToPartner(pid, "Secondary HTTP", false));
            try {
                ProfileStore.connectToPartner(pid, "Primary FTP", false);
                fail();
            } catch (ProfileStoreException expected) {
            }
        } finally {
            remove(pid);
        }
    }

    @Test
    public void deletingAGroupKeepsTheOtherCachedGroups() throws Exception {
        // The time-based suffix keeps the group names apart from those of earlier runs.
        String tag = "" + System.nanoTime() % 100000;
        String g1 = LookupStore.addProfileGroup("Buyers" + tag, "");
        String g2 = LookupStore.addProfileGroup("Sellers" + tag, "");
        String g3 = LookupStore.addProfileGroup("Carriers" + tag, "");
        Profile p = partner("Grouped");
        p.addProfileGroup(g1);
        p.addProfileGroup(g2);
        String pid = add(p);
        try {
            // Deleting a group the profile never had leaves the other groups in their original
            // order.
            ProfileStore.deleteProfileGroup(pid, g3);
            assertArrayEquals(new String[] {g1, g2}, ProfileStore.getProfileSummary(pid).getProfileGroups());
            ProfileStore.deleteProfileGroup(pid, g1);
            assertArrayEquals(new String[] {g2}, ProfileStore.getProfileSummary(pid).getProfileGroups());
            ProfileStore.deleteProfileGroup(pid, g3);
            assertArrayEquals(new String[] {g2}, ProfileStore.getProfileSummary(pid).getProfileGroups());
            ProfileStore.deleteProfileGroup(pid, g2);
            // Once the last group is removed, the summary gives null rather than an empty array.
            assertNull(ProfileStore.getProfileSummary(pid).getProfileGroups());
        } finally {
            remove(pid);
            LookupStore.deleteProfileGroup(g1);
            LookupStore.deleteProfileGroup(g2);
            LookupStore.deleteProfileGroup(g3);
        }
    }

    @Test
    public void aDatabaseErrorDuringTheFieldExportGivesNoList() throws Exception {
        String pid = add(partner("Extended"));
        try {
            // The cast picks the String overload of getExtendedFields. A working read gives a
            // list, not null.
            assertNotNull(ProfileStore.getExtendedFields(pid, (String) null));
            java.sql.Connection c = com.wm.app.tn.db.Datastore.getConnection();
            try (java.sql.Statement s = c.createStatement()) {
                // Renaming the column makes the next field read fail inside the database.
                s.execute("ALTER TABLE PartnerProfileField ALTER COLUMN ValueBinary RENAME TO ValueBinaryAway");
                try {
                    assertNull("a failed read is not an empty field list", ProfileStore.getExtendedFields(pid, (String) null));
                } finally {
                    // The rename is undone in a finally block, so later tests see the table as
                    // before even if the assertion fails.
                    s.execute("ALTER TABLE PartnerProfileField ALTER COLUMN ValueBinaryAway RENAME TO ValueBinary");
                }
            } finally {
                // The connection is handed back whether or not the statements succeeded.
                com.wm.app.tn.db.Datastore.releaseConnection(c);
            }
            // With the column restored, the same read returns a list again.
            assertNotNull(ProfileStore.getExtendedFields(pid, (String) null));
        } finally {
            remove(pid);
        }
    }
}
