/*
 * Tests data-level security rules, role-based permission checks, functional privileges and portal
 * queries against a started test server. start() creates the user dlsuser in the role Buyers, one
 * partner profile and one profile group holding that partner; every rule made through addRule
 * grants permissions to that role. as() makes a user current inside a portal session, and
 * backToAdmin runs after each test to return to the Administrator and clear the useCommAuth
 * property, so a test that switches to the buyer does not pass that identity on. Tests that add
 * rules delete them in finally blocks, as the admin.
 */
package com.wm.app.tn.portal;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.FPOperations;
import com.wm.app.tn.db.ProfileQuery;
import com.wm.app.tn.db.QueryResult;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.DLSData;
import com.wm.app.tn.profile.DLSInfo;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Document;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Access control: data-level security rules for roles, what the current user may see and do,
 * functional privileges and the portal queries. One partner (the licence allows one besides the
 * host) in one profile group; the user "dlsuser" has the role "Buyers".
 */
public class AccessPartTest {

    static String partnerID;
    static String groupID;
    /**
     * The five-digit nanoTime suffix keeps the group name from matching a group of an earlier run,
     * since rules are read back by name.
     */
    static String groupName = "Buyers group " + System.nanoTime() % 100000;
    static User admin;
    static User buyer;
    /**
     * The role all test rules and functional privileges are granted to; dlsuser gets it through
     * group membership.
     */
    static final String ROLE = "Buyers";

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        admin = UserManager.getUser("Administrator");
        buyer = UserManager.addUser("dlsuser");
        // Group membership in UserManager is what the role checks see as the user's role.
        UserManager.addUserToGroup("dlsuser", ROLE);
        partnerID = ProfileStore.addProfile(TestServer.partner("Access Corp"));
        groupID = LookupStore.addProfileGroup(groupName);
        // Putting the partner in the group is what lets rules that name only the group reach the
        // partner.
        ProfileStore.addProfileGroup(partnerID, groupID);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Switches to the Administrator so the profile is deleted with full rights, whatever user
        // the last test left current.
        as(admin);
        if (partnerID != null) ProfileStore.deleteProfile(partnerID, true);
    }

    @After
    public void backToAdmin() {
        as(admin);
        // Clears the flag set by rolesComeFromCommonAuthenticationWhenItIsOn so later tests read
        // roles the default way.
        System.clearProperty("useCommAuth");
    }

    /** Makes the user current, in a portal session (the searches apply the rules there). */
    static void as(User u) {
        InvokeState.setCurrentUser(u);
        // The session is named portal and holds the same user as the invoke state, so both views
        // of the current user agree.
        Session s = new Session("portal");
        s.setUser(u);
        InvokeState.setCurrentSession(s);
        Config.setMWS(true);
    }

    /** A rule for the role Buyers with the given permissions, partners and profile groups. */
    static String addRule(String name, String allowAny, String[] perms, String[] partners, String[] groups) throws Exception {
        // AllowSelf is false while all transactions and processing rules are allowed; Partners and
        // ProfileGroups may be null, as several tests pass, and the single RolesPermissions entry
        // ties the permission keys to the Buyers role.
        IData rule = IDataFactory.create(new Object[][] {
            {"RuleName", name}, {"AllowAny", allowAny}, {"AllowSelf", "false"}, {"AllowAllTransactions", "true"},
            {"AllowAllProcessingRules", "true"}, {"Description", "test rule"},
            {"Partners", partners}, {"ProfileGroups", groups},
            {"RolesPermissions", new IData[] {IDataFactory.create(new Object[][] {{"RoleName", ROLE}, {"Permission", perms}})}}});
        DLSOperations.AddResults r = DLSOperations.add(rule);
        // add reports problems in getErrors instead of throwing; null means the rule was stored,
        // and the array is printed as the failure message.
        assertNull(Arrays.toString(r.getErrors()), r.getErrors());
        return r.getRuleID();
    }

    static void deleteRule(String ruleID) throws Exception {
        // Deletes one rule by ID, passing an empty set as the second argument.
        DLSOperations.deleteRules(new String[] {ruleID}, new TreeSet<String>());
    }

    /** The partner IDs that a profile search shows the current user. */
    static String visibleProfiles() throws Exception {
        ProfileQuery q = new ProfileQuery();
        // An empty ProfileQuery matches every profile the current user may see; a query ID unique
        // by nanoTime keeps its stored result apart from others.
        IData found = ProfileStore.queryProfiles(q, 100, 1000, 0, 1000, "q" + System.nanoTime());
        // The first page of the stored result is turned into a string so tests can check which IDs
        // it contains.
        return String.valueOf(ValuesEmulator.get(QueryResult.getPage(ValuesEmulator.getString(found, "repoPath"), 1), "page"));
    }

    static IData groupChange(String ruleID, String how) {
        // Builds one toModifyRule entry whose ProfileGroups map has the given key, toAdd or
        // toRemove, and the group ID.
        return IDataFactory.create(new Object[][] {{"toModifyRule", new IData[] {IDataFactory.create(new Object[][] {
            {"RuleID", ruleID}, {"ProfileGroups", IDataFactory.create(new Object[][] {{how, new String[] {groupID}}})}})}}});
    }

    @Test
    public void ruleIsAddedListedChangedAndDeleted() throws Exception {
        String id = addRule("rule " + System.nanoTime(), "false", new String[] {"vprof"}, new String[] {partnerID}, new String[] {groupID});
        // queryRuleRole returns the rule's record with its partners, groups and role information
        // nested as IData arrays.
        IData rule = DLSOperations.queryRuleRole(id, null)[0];
        assertEquals("false", ValuesEmulator.getString(rule, "AllowAny"));
        assertEquals(partnerID, ValuesEmulator.getString(((IData[]) ValuesEmulator.get(rule, "Partners"))[0], "ID"));
        assertEquals(groupName, ValuesEmulator.getString(((IData[]) ValuesEmulator.get(rule, "ProfileGroups"))[0], "GroupName"));
        IData role = ((IData[]) ValuesEmulator.get(rule, "RoleInfo"))[0];
        assertEquals(ROLE, ValuesEmulator.getString(role, "RoleName"));
        assertArrayEquals(new String[] {"vprof"}, ValuesEmulator.getStringArray(role, "Permissions"));

        DLSOperations.modify(groupChange(id, "toRemove"));
        // After the removal the ProfileGroups key is absent rather than an empty array.
        assertNull(ValuesEmulator.get(DLSOperations.queryRuleRole(id, null)[0], "ProfileGroups"));
        DLSOperations.modify(groupChange(id, "toAdd"));
        assertEquals(1, ValuesEmulator.size(DLSData.getDLSProfGrpCriteria(id)));

        deleteRule(id);
        // After deletion the query returns null instead of an empty array, and no partner or group
        // criteria remain.
        assertNull(DLSOperations.queryRuleRole(id, null));
        assertEquals(0, ValuesEmulator.size(DLSData.getDLSProfGrpCriteria(id)));
        assertEquals(0, ValuesEmulator.size(DLSData.getDLSPartnerCriteria(id)));
    }

    @Test
    public void ruleWithoutRolesIsListed() throws Exception {
        String name = "no roles " + System.nanoTime();
        // A rule with only a name and AllowAny, with no roles, partners or groups, must still be
        // returned by queryRuleRole.
        DLSOperations.AddResults r = DLSOperations.add(IDataFactory.create(new Object[][] {{"RuleName", name}, {"AllowAny", "false"}}));
        assertNull(Arrays.toString(r.getErrors()), r.getErrors());
        try {
            assertEquals(name, ValuesEmulator.getString(DLSOperations.queryRuleRole(r.getRuleID(), null)[0], "RuleName"));
        } finally {
            deleteRule(r.getRuleID());
        }
    }

    @Test
    public void renamingARuleToATakenNameIsReportedToTheCaller() throws Exception {
        String nameA = "taken " + System.nanoTime();
        String a = addRule(nameA, "false", new String[] {"vprof"}, null, null);
        String b = addRule("other " + System.nanoTime(), "false", new String[] {"vprof"}, null, null);
        try {
            // Renames rule b to the name already held by rule a.
            IData change = IDataFactory.create(new Object[][] {{"toModifyRule", new IData[] {IDataFactory.create(new Object[][] {
                {"RuleID", b}, {"modifyRule", "true"}, {"RuleName", nameA}, {"AllowAny", "false"}})}}});
            DLSOperations.modify(change);
            // modify does not throw on the taken name; it writes one message into errorMessages of
            // the same input IData.
            assertEquals(1, ValuesEmulator.getStringArray(change, "errorMessages").length);
        } finally {
            deleteRule(a);
            deleteRule(b);
        }
    }

    @Test
    public void takingEditSummaryFromARoleTakesProfileCreationToo() throws Exception {
        // A rule granting cprof on the partner; its stored permissions must also include EPS.
        String id = addRule("cprof rule " + System.nanoTime(), "false", new String[] {"cprof"}, new String[] {partnerID}, null);
        try {
            IData role = ((IData[]) ValuesEmulator.get(DLSOperations.queryRuleRole(id, null)[0], "RoleInfo"))[0];
            assertTrue(Arrays.asList(ValuesEmulator.getStringArray(role, "Permissions")).contains("EPS"));
            // Removes EPS from the rule's role entry, which is found by its RuleRoleID.
            DLSOperations.modify(IDataFactory.create(new Object[][] {{"toModifyRuleRole", new IData[] {IDataFactory.create(new Object[][] {
                {"RuleRoleID", ValuesEmulator.getString(role, "RuleRoleID")},
                {"Permissions", IDataFactory.create(new Object[][] {{"toRemove", new String[] {"EPS"}}})}})}}}));
            role = ((IData[]) ValuesEmulator.get(DLSOperations.queryRuleRole(id, null)[0], "RoleInfo"))[0];
            // Taking away EPS must also take away cprof.
            assertFalse(Arrays.asList(ValuesEmulator.getStringArray(role, "Permissions")).contains("cprof"));
        } finally {
            deleteRule(id);
        }
    }

    /** A change of a rule's name, description and one of its lists (Partners, ProfileGroups) in one call of modify. */
    static IData ruleChange(String ruleID, String name, String description, String list, String id) {
        // One toModifyRule entry that renames, sets AllowAny to false, sets the description and
        // adds the given ID to the named list.
        return IDataFactory.create(new Object[][] {{"RuleID", ruleID}, {"modifyRule", "true"}, {"RuleName", name},
            {"AllowAny", "false"}, {"Description", description}, {list, IDataFactory.create(new Object[][] {{"toAdd", new String[] {id}}})}});
    }

    /** A rule as read back: its partners, its profile groups and its description. */
    static String listsAndDescription(String ruleID) throws Exception {
        // Scans every rule from getAllDLS for this ID and formats its partner values, group values
        // and description as "[...] [...] text"; returns null when the rule is not found.
        for (DLSInfo d : DLSData.getAllDLS()) {
            if (!d.getDLSRuleID().equals(ruleID)) continue;
            List<Object> partners = new ArrayList<Object>(), groups = new ArrayList<Object>();
            for (IDataCursor c = d.getDLSPartnerCriteria().getCursor(); c.next();) partners.add(c.getValue());
            for (IDataCursor c = d.getDLSProfGrpCriteria().getCursor(); c.next();) groups.add(c.getValue());
            return partners + " " + groups + " " + d.getDescription();
        }
        return null;
    }

    @Test
    public void rulesChangedInOneCallKeepTheirOwnListsAndDescriptions() throws Exception {
        String nameA = "rule A " + System.nanoTime(), nameB = "rule B " + System.nanoTime();
        String a = addRule(nameA, "false", new String[] {"vprof"}, null, null);
        String b = addRule(nameB, "false", new String[] {"vprof"}, null, null);
        try {
            DLSOperations.modify(IDataFactory.create(new Object[][] {{"toModifyRule", new IData[] {
                ruleChange(a, nameA, "buyers of textiles", "Partners", partnerID), ruleChange(b, nameB, "buyers of yarn", "ProfileGroups", groupID)}}}));
            assertEquals("[" + partnerID + "] [] buyers of textiles", listsAndDescription(a));
            assertEquals("[] [" + groupID + "] buyers of yarn", listsAndDescription(b));
        } finally {
            deleteRule(a);
            deleteRule(b);
        }
    }

    @Test
    public void profileSearchShowsTheRolesPartnersOnly() throws Exception {
        // Rule that names only the profile group, no partner; the buyer sees the partner only
        // because the partner is in the group.
        String byGroup = addRule("group rule " + System.nanoTime(), "false", new String[] {"vprof"}, null, new String[] {groupID});
        try {
            as(buyer);
            String seen = visibleProfiles();
            assertTrue(seen, seen.contains(partnerID));
            // The host's own profile is not in the group, so it must stay hidden from the buyer.
            assertFalse(seen, seen.contains(ProfileStore.getMyID()));
            as(admin);
            deleteRule(byGroup);
            // Setting the ID to null after deleting keeps the finally block from deleting the rule
            // a second time.
            byGroup = null;
            as(buyer);
            // With the group rule gone, the buyer sees the partner no more.
            assertFalse(visibleProfiles().contains(partnerID));
        } finally {
            as(admin);
            if (byGroup != null) deleteRule(byGroup);
        }
    }

    @Test
    public void documentOfAGroupPartnerIsOpenToTheGroupsRule() throws Exception {
        BizDocEnvelope doc = note();
        // The partner is the sender, so the group rule reaches the document through the partner's
        // group.
        doc.setSenderId(partnerID);
        assertTrue(BizDocStore.insertDocument(doc, true));
        String key = TransactionAnalysisPermissionSet.VIEW_TRANSACTIONS;
        String byGroup = addRule("doc group rule " + System.nanoTime(), "false", new String[] {key}, null, new String[] {groupID});
        try {
            as(buyer);
            assertTrue(RoleBasedAccess.testTransactionAnalysisPermission(key, doc.getInternalId()));
            // The rule grants only the view key, so the edit-content check on the same document
            // must fail.
            assertFalse(RoleBasedAccess.testTransactionAnalysisPermission(TransactionAnalysisPermissionSet.EDIT_CONTENT, doc.getInternalId()));
            as(admin);
            deleteRule(byGroup);
            byGroup = null;
            as(buyer);
            assertFalse(RoleBasedAccess.testTransactionAnalysisPermission(key, doc.getInternalId()));
        } finally {
            as(admin);
            if (byGroup != null) deleteRule(byGroup);
        }
    }

    /** An unrecognized XML document. */
    static BizDocEnvelope note() throws Exception {
        IData pipe = IDataFactory.create();
        // The XML is parsed into a document node placed under node in the pipeline; the registry
        // builds an envelope from that pipeline.
        ValuesEmulator.put(pipe, "node", new Document("<Note><Text>hi</Text></Note>", null, null, false, true));
        return BizDocTypeStore.registry.recognizeAndCreate(pipe);
    }

    @Test
    public void permissionChecksFollowTheRolesRules() throws Exception {
        // Grants vprof and EA on the partner only.
        String id = addRule("partner rule " + System.nanoTime(), "false", new String[] {"vprof", "EA"}, new String[] {partnerID}, null);
        try {
            as(buyer);
            assertFalse(RoleBasedAccess.isPrivilagedUser());
            assertTrue(RoleBasedAccess.testProfilePermission("EA", partnerID));
            // The host profile is not named in the rule, so even a granted key fails for it.
            assertFalse(RoleBasedAccess.testProfilePermission("EA", ProfileStore.getMyID()));
            assertFalse(RoleBasedAccess.testProfilePermission("EU", partnerID));
            // The permission set for the partner must agree with the single checks: EA granted, EU
            // not.
            ProfilePermissionSet set = RoleBasedAccess.getProfilePermissions(partnerID);
            assertTrue(set.getPermission("EA"));
            assertFalse(set.getPermission("EU"));
            as(admin);
            // The Administrator passes a check no rule grants.
            assertTrue(RoleBasedAccess.testProfilePermission("EU", ProfileStore.getMyID()));
        } finally {
            as(admin);
            deleteRule(id);
        }
    }

    @Test
    public void functionalPrivilegesAreGrantedAndTakenPerRole() throws Exception {
        String fp = FunctionalPrivilegeSet.MANAGE_PROFILE_GROUPS;
        // Grants the functional privilege to the Buyers role through an Add entry.
        IData add = IDataFactory.create(new Object[][] {{"Add", new IData[] {IDataFactory.create(new Object[][] {{"Permission", fp}, {"Role", ROLE}})}}});
        FPOperations.modify(add);
        as(buyer);
        assertTrue(RoleBasedAccess.testFunctionalPrivilege(fp));
        assertTrue(RoleBasedAccess.listFunctionalPrivileges().getPermission(fp));
        // Only the granted privilege is held; another one must still be refused.
        assertFalse(RoleBasedAccess.testFunctionalPrivilege(FunctionalPrivilegeSet.DELETE_PARTNER_PROFILE));
        as(admin);
        // The privilege's ID is read from the role's first permission record, using the key name
        // as the code spells it, and then removed by that ID.
        String fpID = ValuesEmulator.getString(FPOperations.queryRolePermissions(new String[] {ROLE}, null)[0], "FunctionalPrivilageID");
        FPOperations.modify(IDataFactory.create(new Object[][] {{"Remove", new IData[] {IDataFactory.create(new Object[][] {{"FunctionalPrivilegeID", fpID}})}}}));
        as(buyer);
        assertFalse(RoleBasedAccess.testFunctionalPrivilege(fp));
    }

    @Test
    public void rulesWrittenWholeKeepTheirGroupsAndAFailureWritesNone() throws Exception {
        // The % 1000000 keeps the rule ID to a prefix plus at most six digits.
        DLSInfo good = info("ruleA" + System.nanoTime() % 1000000, "A");
        DLSData.puttAllDLS(new Vector<DLSInfo>(Arrays.asList(good)));
        // The group criterion is stored under the key ruleID plus G, as info() built it.
        assertEquals(groupID, ValuesEmulator.getString(DLSData.getDLSProfGrpCriteria(good.getDLSRuleID()), good.getDLSRuleID() + "G"));
        deleteRule(good.getDLSRuleID());

        DLSInfo first = info("ruleB" + System.nanoTime() % 1000000, "B");
        try {
            // The same rule twice in one write must raise an SQLException and leave nothing of the
            // rule stored, which the null query result confirms.
            DLSData.puttAllDLS(new Vector<DLSInfo>(Arrays.asList(first, first)));
            fail("a rule written twice was accepted");
        } catch (java.sql.SQLException expected) {
        }
        assertNull(DLSOperations.queryRuleRole(first.getDLSRuleID(), null));
    }

    static DLSInfo info(String ruleID, String name) {
        DLSInfo d = new DLSInfo();
        d.setDLSRuleID(ruleID);
        d.setName(name + ruleID);
        d.setDescription("written whole");
        // The role entry is a list of four items: a role-link ID, the role name, a permission map
        // keyed by ruleID plus P, and an empty map.
        ArrayList<Object> role = new ArrayList<Object>(Arrays.asList(ruleID + "R", ROLE,
            IDataFactory.create(new Object[][] {{ruleID + "P", "vprof"}}), IDataFactory.create()));
        d.setDLSRoles(new Vector<ArrayList>(Arrays.asList(role)));
        d.setDLSPartnerCriteria(IDataFactory.create());
        // No partner criteria; one profile-group criterion pointing to the test group.
        d.setDLSProfGrpCriteria(IDataFactory.create(new Object[][] {{ruleID + "G", groupID}}));
        return d;
    }

    @Test
    public void rolesComeFromCommonAuthenticationWhenItIsOn() {
        as(buyer);
        // With useCommAuth on, the roles RoleBasedAccess returns for the buyer must equal
        // UserManager's and include Buyers; backToAdmin clears the flag.
        System.setProperty("useCommAuth", "true");
        assertEquals(Arrays.asList(UserManager.getRoles()), Arrays.asList(RoleBasedAccess.getRoles()));
        assertTrue(Arrays.asList(RoleBasedAccess.getRoles()).contains(ROLE));
    }

    @Test
    public void portalProfileQueryNeedsNoResultColumns() throws Exception {
        IData in = IDataFactory.create(new Object[][] {{"pageSize", "10"}, {"queryId", "pq" + System.nanoTime()}});
        // No resultSetColumns are passed; query type 4 must yield a ProfileQuery, and its result
        // must list the partner.
        HashMap qc = PortalQueries.getQuery(in, 4, IDataFactory.create(), "test");
        assertTrue(qc.get("query") instanceof ProfileQuery);
        HashMap res = PortalQueries.performQuery(qc);
        Object page = ValuesEmulator.get(QueryResult.getPage((String) res.get("queryId"), 1), "page");
        assertTrue(String.valueOf(page), String.valueOf(page).contains(partnerID));
    }

    @Test
    public void portalQueriesFindADocumentAndItsColumns() throws Exception {
        BizDocEnvelope doc = note();
        assertTrue(BizDocStore.insertDocument(doc, true));
        // Criterion on the DocID field with operator = and the new document's internal ID.
        IData byId = IDataFactory.create(new Object[][] {{"fieldName", "DocID"},
            {"criteria", new IData[] {IDataFactory.create(new Object[][] {{"operator", "="}, {"value", doc.getInternalId()}})}}});
        IData in = IDataFactory.create(new Object[][] {{"criteria", IDataFactory.create(new Object[][] {{"fields", new IData[] {byId}}})},
            {"resultSetColumns", new String[] {"RoutingStatus", "UserStatus"}}});
        // The query must find exactly this document, with the count returned as the string "1",
        // and list the requested column.
        HashMap res = PortalQueries.performQuery(PortalQueries.getQuery(in, 1, IDataFactory.create(), "test", true), false);
        assertEquals("1", res.get("resultCount"));
        assertTrue(Arrays.asList((String[]) res.get("columns")).contains("RoutingStatus"));

        // getDocInfo returns parallel arrays of column names and values, so a column's value is
        // read at that column's index.
        HashMap info = PortalQueries.getDocInfo(doc.getInternalId(), new Vector<String>(Arrays.asList("RoutingStatus", "NativeID")));
        String[] cols = (String[]) info.get("columns");
        String[] vals = (String[]) info.get("values");
        assertTrue(Arrays.toString(cols), Arrays.asList(cols).contains("RoutingStatus"));
        // The RoutingStatus column carries the document's system status.
        assertEquals(doc.getSystemStatus(), vals[Arrays.asList(cols).indexOf("RoutingStatus")]);
    }

    /** The allow and exclude flags of a rule as read back by getAllDLS. */
    static String flags(DLSInfo d) {
        // Five flags in a fixed order, joined by spaces, so one string comparison checks them all.
        return d.isAllowAll() + " " + d.isAllowAllProcRules() + " " + d.isExcludePartners() + " " + d.isExcludeDocTypes() + " " + d.isExcludeProcRules();
    }

    @Test
    public void ruleFlagsAreReadBackAndWrittenAgainAsStored() throws Exception {
        // All five flags are stored as true, so any flag lost or swapped on the way shows up as a
        // false.
        DLSOperations.AddResults r = DLSOperations.add(IDataFactory.create(new Object[][] {{"RuleName", "flags " + System.nanoTime()},
            {"AllowAny", "false"}, {"AllowAllTransactions", "true"}, {"AllowAllProcessingRules", "true"},
            {"ExcludePartners", "true"}, {"ExcludeDocTypes", "true"}, {"ExcludeProcessingRules", "true"}}));
        assertNull(Arrays.toString(r.getErrors()), r.getErrors());
        String id = r.getRuleID();
        try {
            DLSInfo read = null;
            for (DLSInfo d : DLSData.getAllDLS()) if (d.getDLSRuleID().equals(id)) read = d;
            assertEquals("true true true true true", flags(read));
            deleteRule(id);
            // The rule read back is written again through puttAllDLS after deletion; queryRuleRole
            // must then report the same five flags as true.
            DLSData.puttAllDLS(new Vector<DLSInfo>(Arrays.asList(read)));
            IData rule = DLSOperations.queryRuleRole(id, null)[0];
            assertEquals("true true true true true", ValuesEmulator.getString(rule, "AllowAllTransactions") + " "
                + ValuesEmulator.getString(rule, "AllowAllProcessingRules") + " " + ValuesEmulator.getString(rule, "ExcludePartners") + " "
                + ValuesEmulator.getString(rule, "ExcludeDocTypes") + " " + ValuesEmulator.getString(rule, "ExcludeProcessingRules"));
        } finally {
            // Deletes the rewritten rule, whether or not the checks passed.
            deleteRule(id);
        }
    }

    @Test
    public void exportImportPrivilegeIsShownByItsOwnName() {
        // The export-import privilege must map to its own display name.
        assertEquals("Manage Export Import", FunctionalPrivilegeSet.getPermissionName(FunctionalPrivilegeSet.MANAGE_TNDATA_EXPORTIMPORT));
    }

    @Test
    public void userStatusReadErrorHasItsOwnText() {
        // Message number 2200 with one argument must give this exact text, the argument closing
        // the sentence.
        assertEquals("Error encountered while reading USER status from the database. Exception message: timed out.",
            SystemLog2.clientFormat(0, 2200, "timed out"));
    }

    @Test
    public void archivalTypeMismatchErrorNamesBothTypes() {
        // The two arguments fill the two parentheses in order, archival type first, live type
        // second.
        assertEquals("TN Archival Database type should be of the same type as TN Live Database type. In this case "
            + "the TN Archival is of type (Oracle) and TN Live DB of type (SQL Server).", SystemLog2.clientFormat(0, 2210, "Oracle", "SQL Server"));
    }
}
