/*
 * Runs partner onboarding against a started test server. start() onboards one partner from a CSV
 * string through CSVUtil and UploadDataUtil, keeps its first report and its status, and sends
 * outgoing mail to a local SmtpSink so the invitation tests can read what was mailed. All tests
 * share the static partnerID, the captured report and the sink's mail queue, so the mail tests
 * clear that queue before acting. Helpers build an active Standard-template invitation, count the
 * scheduler tasks that carry an invite's ID, and count statements left open on a recording proxy
 * connection. stop() deletes the partner and closes the sink.
 */
package com.wm.app.tn.onboarding;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.SmtpSink;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.InviteQuery;
import com.wm.app.tn.db.OnboardingOps;
import com.wm.app.tn.db.ProfileUserOps;
import com.wm.app.tn.db.QueryResult;
import com.wm.app.tn.db.SQLLimits;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.TemplatesOps;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Partner onboarding: templates, bulk onboarding from CSV, invitations sent by mail at once, on
 * their schedule and again, and the invitation search. The licence allows one partner besides the
 * host, so the class onboards one partner from CSV and the invitations go to it.
 */
public class OnboardingPartTest {

    /**
     * Local mail sink whose mails queue receives each message the server sends; tests poll it with
     * a timeout and clear it first so that an earlier test's mail is not taken for theirs.
     */
    static SmtpSink smtp;
    /**
     * Profile ID of the single CSV-onboarded partner; every invitation built by invite() is
     * addressed to it.
     */
    static String partnerID;
    /**
     * Status and substatus as read right after onboarding, captured before any test changes the
     * substatus.
     */
    static String[] onboarded;
    static IData onboardedReport;
    /**
     * The last five digits of nanoTime make the corporation name differ from run to run, so a
     * profile of an earlier run does not match getProfileSummaryByName.
     */
    static final String CORP = "Onboarded Corp " + System.nanoTime() % 100000;
    static final String MAIL = "buyer@onboarded.example.com";
    /**
     * Counter folded into each invitation name, together with nanoTime, so names made within one
     * run stay distinct.
     */
    static int seq;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        smtp = new SmtpSink();
        // Both properties are set before any invitation exists, so every mail the tests trigger
        // goes to the sink's port on the local host.
        System.setProperty("tn.server.smtpServer", "127.0.0.1");
        System.setProperty("watt.server.smtpServerPort", Integer.toString(smtp.port()));
        // One header line and one data row; the quoted name keeps the row intact, and the HTTP
        // host and port and the EDI delimiter columns make the onboarding store a delivery and an
        // EDI agreement as well as the profile, as
        // csvOnboardsValidRowsAndReportsTheOthersPerPartner checks.
        IData[] reports = onboard("Corporation-Corporation name,Contact-E-mail,Contact-First name,Address-City,"
            + "Corporation-Delivery-HTTP-host,Corporation-Delivery-HTTP-port,EDI-TPA-Delimiter-Record\n"
            + "\"" + CORP + "\"," + MAIL + ",Ann,Springfield,partner.example.com,8080,~\n");
        onboardedReport = reports[0];
        // The partner's ID is taken from the Profile entry of the report rather than looked up by
        // name.
        partnerID = asset(reports[0], "Profile").getAssetID();
        ProfileSummary s = ProfileStore.getProfileSummaryByName(CORP);
        onboarded = new String[] {s.getStatus(), s.getSubstatus()};
        ProfileUserOps.insertUser(partnerID, "buyer", true);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The null checks let stop() run after a start() that failed before the partner or the
        // sink existed.
        if (partnerID != null) ProfileStore.deleteProfile(partnerID, true);
        if (smtp != null) smtp.close();
        System.clearProperty("tn.server.smtpServer");
    }

    /**
     * Parses the CSV into chunks, onboards each chunk and concatenates the returned reports in
     * chunk order into one array; with one data row the result holds one report.
     */
    static IData[] onboard(String csv) throws Exception {
        List<IData> all = new ArrayList<IData>();
        for (IData chunk : CSVUtil.getIdatafromCSVString(csv))
            all.addAll(Arrays.asList(UploadDataUtil.insertOnboardingPartnersDetails(chunk)));
        return all.toArray(new IData[0]);
    }

    /**
     * Walks the report's assetReports and wraps the first one whose assetType equals type; it
     * returns null when none matches, so a chained getStatus() call then throws a
     * NullPointerException.
     */
    static OnboardingAssetReport asset(IData report, String type) {
        for (IData a : (IData[]) ValuesEmulator.get(report, "assetReports"))
            if (type.equals(ValuesEmulator.getString(a, "assetType"))) return new OnboardingAssetReport(a);
        return null;
    }

    /** An active invitation to the onboarded partner for the Standard template. */
    static Invite invite(Date send) {
        Invite inv = new Invite();
        // Incrementing seq and adding nanoTime gives every call a distinct name, which the search
        // test relies on to find exactly this invitation.
        inv.setInviteName("invite " + (++seq) + " " + System.nanoTime());
        inv.setDescription("test invitation");
        inv.setEmailFrom("hub@example.com");
        inv.setSubject("Please register");
        inv.setInviteText("Welcome aboard.");
        inv.setStatus("Active");
        // A null send date is what the immediate-send tests pass and leads to a mail at once; a
        // future date leaves the send to the scheduler.
        inv.setSendDate(send);
        // 86,400,000 ms is 24 hours, later than the send dates of all tests that keep this expiry
        // (at most one hour ahead); the test of a rejected invitation overrides it.
        inv.setExpiryDate(new Date(System.currentTimeMillis() + 86400000L));
        InviteSchedule s = new InviteSchedule();
        s.setType("once");
        inv.setScheduleData(s);
        // Partners and templates are maps keyed by ID: the partner maps to its own ID, the
        // template ID to its display name.
        inv.setPartners(IDataFactory.create(new Object[][] {{partnerID, partnerID}}));
        inv.setTemplates(IDataFactory.create(new Object[][] {{"TemplateStandard--------", "Standard"}}));
        return inv;
    }

    /** The scheduler's tasks for the invitation (its send, reminder and expiry). */
    static int tasksOf(String inviteID) throws Exception {
        int n = 0;
        // Lists every scheduler task, then reads each task's info and counts those whose inputs
        // carry this inviteID, so the count covers the send and expiry tasks alike.
        for (String t : ValuesEmulator.getStringArray(Service.doInvoke(NSName.create("pub.scheduler:getTaskIDs"), IDataFactory.create()), "taskIDs")) {
            // A task listed by getTaskIDs may finish and be removed before getTaskInfo reads it;
            // that failure is caught and the task simply not counted.
            try {
                IData info = Service.doInvoke(NSName.create("pub.scheduler:getTaskInfo"), IDataFactory.create(new Object[][] {{"taskID", t}}));
                if (inviteID.equals(ValuesEmulator.getString(ValuesEmulator.getIData(info, "inputs"), "inviteID"))) n++;
            } catch (Exception gone) {
                // ran and went meanwhile
            }
        }
        return n;
    }

    @Test
    public void seedTemplateIsInstalledWithItsGroupsAndFields() throws Exception {
        IData[] templates = Onboarding.getTemplates();
        assertTrue(Arrays.toString(templates), Arrays.toString(templates).contains("Standard"));
        Template std = TemplatesOps.getTemplate(null, "Standard");
        // The seeded Standard template carries this fixed ID, the same one that invite() puts into
        // its template map.
        assertEquals("TemplateStandard--------", std.getTemplateId());
        assertEquals(1, std.getEnabled());
        TemplateField[] fields = std.getTemplateGroups()[0].getGroupFields();
        assertEquals(2, fields.length);
        // viewGroup looks a group up by ID here and by name elsewhere, with the other argument
        // null.
        assertEquals("Corporate", Onboarding.viewGroup("TemplateGroup-Corporate-", null).getGroupName());
    }

    @Test
    public void addGroupStoresItsFieldsAndRejectsADuplicateName() throws Exception {
        TemplateGroup g = new TemplateGroup();
        g.setGroupName("Shipping " + System.nanoTime());
        g.setGroupDescription("where goods go");
        TemplateField f = new TemplateField();
        f.setFieldName("Dock");
        f.setDatatype("String");
        g.setGroupFields(new TemplateField[] {f});
        // addGroup returns the new group's ID, which must be the one found again by name.
        String id = Onboarding.addGroup(g);
        assertEquals(id, Onboarding.viewGroup(null, g.getGroupName()).getGroupID());
        List<TemplateField> stored = TemplatesOps.getFieldsByGroup(id, null);
        assertEquals(1, stored.size());
        assertEquals("Dock", stored.get(0).getFieldName());
        try {
            // The same group object, with its name unchanged, is added a second time; the test
            // expects error code 8055 for it.
            Onboarding.addGroup(g);
            fail("a second group of the same name was added");
        } catch (OnboardingException e) {
            assertEquals(8055, e.getErrorCode());
        }
    }

    @Test
    public void csvOnboardsValidRowsAndReportsTheOthersPerPartner() throws Exception {
        // the partner of start(): Pending, New, its mail as an ID, its delivery, and a proposed EDI agreement
        assertEquals("SUCCESS", asset(onboardedReport, "Profile").getStatus());
        assertEquals(Arrays.toString(asset(onboardedReport, "TPA").getMessages()), "SUCCESS", asset(onboardedReport, "TPA").getStatus());
        assertArrayEquals(new String[] {"Pending", "New"}, onboarded);
        // The partner's contact mail from the CSV is stored as one of its external IDs.
        assertEquals(MAIL, ProfileStore.getExternalID(partnerID, 94));
        assertEquals("partner.example.com", ((Destination) ProfileStore.getProfile(partnerID).getDestinations().nextElement()).getHost());
        // The agreement links the partner and the host profile (getMyID) under the EDITPA type;
        // its status stays proposed and the CSV delimiter column is kept in its data under the
        // column's name.
        TPA tpa = TPAStore.current().getTPA(partnerID, ProfileStore.getMyID(), "EDITPA");
        assertEquals("proposed", tpa.getStatus());
        assertEquals("~", ValuesEmulator.getString(tpa.getTPAData(), "EDI-TPA-Delimiter-Record"));
        // a row without a valid mail address fails alone and says why, decoded intact
        IData[] reports = onboard("Corporation-Corporation name,Contact-E-mail\nNo Mail Inc,j\u00fcrgen-at-bau.example\n");
        assertEquals(1, reports.length);
        OnboardingAssetReport r = asset(reports[0], "Profile");
        assertEquals("Profile", r.getAssetType());
        assertEquals("FAILED", r.getStatus());
        assertTrue(r.getMessages()[0], r.getMessages()[0].contains("j\u00fcrgen-at-bau.example"));
        assertNull(ProfileStore.getProfileSummaryByName("No Mail Inc"));
    }

    @Test
    public void aRowWithATrailingDelimiterIsReportedOnItsOwn() throws Exception {
        // The trailing comma gives the row three values against two headers; it still yields
        // exactly one report, with a FAILED Profile.
        IData[] reports = onboard("Corporation-Corporation name,Contact-E-mail\nNo Mail Inc,no-mail,\n");
        assertEquals(1, reports.length);
        assertEquals("FAILED", asset(reports[0], "Profile").getStatus());
    }

    @Test(timeout = 20000)
    public void aLongActivityMessageIsLoggedInPiecesEvenWhereALineIsLongerThanAPiece() throws Exception {
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        // The message is built from the column limit: the first line is 300 characters shorter,
        // the second is exactly as long, joined by a newline; with a limit of 1000 that is 700
        // a's, a newline and 1000 b's, 1701 characters, so one line alone fills a whole piece.
        int limit = SQLLimits.getLimit("ActivityLog.FullMessage");
        char[] first = new char[limit - 300], second = new char[limit];
        Arrays.fill(first, 'a');
        Arrays.fill(second, 'b');
        // The test passes if the call returns; the 20-second timeout fails it if splitting the
        // message never ends.
        UploadDataUtil.insertActivityLog(CORP, MAIL, new String(first) + "\n" + new String(second));
    }

    @Test
    public void csvReaderKeepsQuotedCommasQuotesAndLineBreaks() throws Exception {
        // Input with CRLF line ends, a quoted field holding a comma and doubled quotes, a quoted
        // field that spans a line break, an empty line, and a row ending in a comma.
        List<IData> chunks = CSVUtil.getIdatafromCSVString("a,b\r\n\"x, \"\"y\"\"\",\"line1\nline2\"\r\n\r\nlast,\n");
        List rows = (List) ValuesEmulator.get(chunks.get(0), CSVUtil.ROW_LIST);
        assertArrayEquals(new String[] {"a", "b"}, (String[]) ValuesEmulator.get(chunks.get(0), CSVUtil.HEADERS));
        // Doubled quotes inside a quoted field collapse into one, and the quoted line break stays
        // part of the value.
        assertArrayEquals(new String[] {"x, \"y\"", "line1\nline2"}, (String[]) rows.get(0));
        // The trailing comma yields an empty last field, and the empty line before this row yields
        // no row, which keeps the count at two.
        assertArrayEquals(new String[] {"last", ""}, (String[]) rows.get(1));
        assertEquals(2, rows.size());
    }

    @Test
    public void inviteIsSentAtOnceReadUpdatedSearchedAndDeleted() throws Exception {
        smtp.mails.clear();
        // Resetting the substatus to New makes the Invited check below show a change made by this
        // send, whatever earlier tests left.
        ProfileStore.updateSubstatus(partnerID, "New");
        Invite inv = invite(null);
        String id = Onboarding.addInvite(inv);
        // Waits up to 20 seconds for the mail; a null result means nothing arrived in that time.
        String mail = smtp.mails.poll(20, TimeUnit.SECONDS);
        assertNotNull("no invitation mail", mail);
        // The SMTP envelope must name the partner's contact mail from the CSV as recipient, and
        // the body must carry the invitation text.
        assertTrue(mail, mail.contains("RCPT TO:<" + MAIL + ">"));
        assertTrue(mail, mail.contains("Welcome aboard."));
        assertEquals("Invited", OnboardingOps.getSubStatus(partnerID));

        Invite got = Onboarding.getInvite(id);
        assertEquals(inv.getInviteName(), got.getInviteName());
        assertTrue(got.getIsInvitationSent());
        assertNotNull(ValuesEmulator.get(got.getPartners(), partnerID));
        // its expiry is on the scheduler
        assertTrue(InviteUtils.scheduled(id + "_ExpiryTask", true));

        got.setDescription("changed");
        Onboarding.updateInvite(got);
        assertEquals("changed", Onboarding.getInvite(id).getDescription());

        InviteQuery q = new InviteQuery();
        q.setInviteName(inv.getInviteName());
        // The last argument is a query ID made unique with nanoTime; the result's repoPath locates
        // the stored result, whose first page must list this invitation.
        IData found = OnboardingOps.query(q, 10, 100, 0, 1000, "q" + System.nanoTime());
        Object page = ValuesEmulator.get(QueryResult.getPage(ValuesEmulator.getString(found, "repoPath"), 1), "page");
        assertTrue(String.valueOf(page), String.valueOf(page).contains(id));

        // An invitation sent at once keeps one scheduler task, its expiry; a scheduled one has
        // two.
        assertEquals(1, tasksOf(id));
        assertTrue(Onboarding.deleteInvite(id));
        assertNull(Onboarding.getInvite(id));
        // Deleting the invitation must also remove its expiry task from the scheduler.
        assertEquals(0, tasksOf(id));
    }

    @Test
    public void scheduledInviteIsSentByTheSchedulerAtItsTime() throws Exception {
        smtp.mails.clear();
        // Send date three seconds ahead: no mail may arrive within the first second, and the mail
        // must then come within the next 30.
        Invite inv = invite(new Date(System.currentTimeMillis() + 3000));
        String id = Onboarding.addInvite(inv);
        assertTrue(InviteUtils.scheduled(id, true));
        assertNull("sent before its time", smtp.mails.poll(1, TimeUnit.SECONDS));
        String mail = smtp.mails.poll(30, TimeUnit.SECONDS);
        assertNotNull("the scheduler did not send the invitation", mail);
        assertTrue(mail, mail.contains("Please register"));
        // Polls the sent flag up to 50 times at 100 ms, five seconds in all, since the mail can
        // reach the sink before the flag is stored.
        for (int i = 0; i < 50 && !Onboarding.getInvite(id).getIsInvitationSent(); i++) Thread.sleep(100);
        assertTrue(Onboarding.getInvite(id).getIsInvitationSent());
        Onboarding.deleteInvite(id);
    }

    @Test
    public void schedulesAreFoundAgainAfterARestart() throws Exception {
        // Sending an hour ahead keeps the send from firing during the test, so two tasks stay
        // scheduled: the send and the expiry.
        Invite inv = invite(new Date(System.currentTimeMillis() + 3600000L));
        String id = Onboarding.addInvite(inv);
        assertEquals(2, tasksOf(id));
        // a restart empties the in-memory schedule caches; the start fills them from the scheduler
        for (String name : new String[] {"inviteRunOnceScheds", "inviteReminderScheds"}) {
            Field f = InviteUtils.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Hashtable) f.get(null)).clear();
        }
        InviteUtils.fillInviteSchedsCache();
        assertTrue(InviteUtils.scheduled(id, true));
        // so a delete still cancels the send and the expiry tasks
        Onboarding.deleteInvite(id);
        assertEquals(0, tasksOf(id));
    }

    @Test
    public void expiryTaskExpiresTheInviteAndItsInvitedPartners() throws Exception {
        // The partner must be Invited beforehand, since the expiry moves invited partners to
        // Expired.
        ProfileStore.updateSubstatus(partnerID, "Invited");
        String id = Onboarding.addInvite(invite(new Date(System.currentTimeMillis() + 3600000L)));
        // what the scheduler runs at the expiry date
        Service.doInvoke(NSName.create("wm.tn.portal.onboarding.invite:expireInvitation"),
            IDataFactory.create(new Object[][] {{"inviteID", id}, {"isRunOnce", "true"}}));
        assertEquals("Expired", Onboarding.getInvite(id).getStatus());
        assertEquals("Expired", OnboardingOps.getSubStatus(partnerID));
        Onboarding.deleteInvite(id);
    }

    @Test
    public void resendMailsTheReasonAndMarksThePartnerReInvited() throws Exception {
        smtp.mails.clear();
        Invite inv = invite(null);
        inv.setInviteURL("http://hub.example.com/register");
        assertTrue(InviteUtils.resendInvitationToPartner(inv, partnerID, "Your answers were incomplete. ", null));
        String mail = smtp.mails.poll(20, TimeUnit.SECONDS);
        assertNotNull(mail);
        assertTrue(mail, mail.contains("Your answers were incomplete. http://hub.example.com/register"));
        assertEquals("ReInvited", OnboardingOps.getSubStatus(partnerID));
    }

    @Test
    public void inviteThatExpiresBeforeItIsSentIsRejected() throws Exception {
        // Sent in two hours but expiring in one, so addInvite must refuse it with code 4455.
        Invite inv = invite(new Date(System.currentTimeMillis() + 7200000L));
        inv.setExpiryDate(new Date(System.currentTimeMillis() + 3600000L));
        try {
            Onboarding.addInvite(inv);
            fail("accepted");
        } catch (OnboardingException e) {
            assertEquals(4455, e.getErrorCode());
        }
        // The dates are still in the wrong order, so getting 4447 shows that the missing name is
        // reported ahead of the date check.
        inv.setInviteName(null);
        try {
            Onboarding.addInvite(inv);
            fail("accepted without a name");
        } catch (OnboardingException e) {
            assertEquals(4447, e.getErrorCode());
        }
    }

    @Test
    public void assetReportReadsBackWhatItWrote() {
        OnboardingAssetReport r = new OnboardingAssetReport("TPA", "EDITPA", "FAILED", new String[] {"bad delimiter"}, "trace");
        // Round trip through the IData form: messages and stack trace must survive it.
        OnboardingAssetReport back = new OnboardingAssetReport(r.getAsseetReportIData());
        assertArrayEquals(new String[] {"bad delimiter"}, back.getMessages());
        assertEquals("trace", back.getStackTrace());
    }

    @Test
    public void aGroupWhoseFieldListRepeatsANameIsNotAddedAtAll() throws Exception {
        TemplateGroup g = new TemplateGroup();
        g.setGroupName("Billing " + System.nanoTime());
        TemplateField a = new TemplateField(), b = new TemplateField();
        a.setFieldName("Account");
        b.setFieldName("Account");
        // Two fields share one name; addGroup must fail with 8050 and, as the check below shows,
        // store no group at all.
        g.setGroupFields(new TemplateField[] {a, b});
        try {
            Onboarding.addGroup(g);
            fail("a group with the same field twice was added");
        } catch (OnboardingException e) {
            assertEquals(8050, e.getErrorCode());
        }
        assertNull(Onboarding.viewGroup(null, g.getGroupName()));
    }

    @Test
    public void anSmtpDeliveryColumnGivesAnEmailDestinationWithItsAddress() throws Exception {
        // populateDestinations is private and static, so it is reached through reflection and
        // invoked with a null target; its third argument is passed as null.
        Method populate = UploadDataUtil.class.getDeclaredMethod("populateDestinations", Map.class, Vector.class, String[].class);
        populate.setAccessible(true);
        Map<String, String> row = new HashMap<String, String>();
        // A row holding only the SMTP address column must produce one email destination whose
        // location is that address.
        row.put("Corporation-Delivery-SMTP-EmailID", "orders@onboarded.example.com");
        Vector dests = new Vector();
        populate.invoke(null, row, dests, null);
        Destination d = (Destination) dests.get(0);
        assertTrue(d.isEmail());
        assertEquals("orders@onboarded.example.com", d.getLocation());
    }

    @Test
    public void inviteFoundByPartnerCarriesItsIdPartnersAndTemplates() throws Exception {
        String id = Onboarding.addInvite(invite(new Date(System.currentTimeMillis() + 3600000L)));
        try {
            // The invitation is found from the partner, and its ID must lead back to the same
            // invitation through getInvite.
            Invite got = OnboardingOps.getInviteByPartner(partnerID);
            assertNotNull(got.getInviteId());
            assertEquals(got.getInviteName(), Onboarding.getInvite(got.getInviteId()).getInviteName());
            assertNotNull(ValuesEmulator.get(got.getPartners(), partnerID));
            assertEquals("Standard", ValuesEmulator.get(got.getTemplates(), "TemplateStandard--------"));
        } finally {
            // Deleted in finally so a failed assertion does not leave an hour-ahead invitation and
            // its scheduler tasks behind.
            Onboarding.deleteInvite(id);
        }
    }

    /** A template whose one group has no field list: the field loop fails after the template row is written. */
    static Template templateFailingAfterItsRow(String name) {
        Template t = new Template();
        t.setTemplateName(name + " " + System.nanoTime());
        t.setTemplateGroups(new TemplateGroup[] {new TemplateGroup()});
        return t;
    }

    @Test
    public void aTemplateThatFailsAfterItsRowIsWrittenIsNotLeftHalfStored() throws Exception {
        Template t = templateFailingAfterItsRow("Partial");
        // insertTemplate is called on an explicit connection, which the finally block always
        // releases.
        Connection conn = Datastore.getConnection();
        try {
            try {
                TemplatesOps.insertTemplate(conn, t);
                fail("stored");
            } catch (NullPointerException e) {
                // the group without fields
            }
            // getTemplate returns a Template rather than null when nothing matches; a null ID
            // shows that the template row written before the failure is gone.
            assertNull(TemplatesOps.getTemplate(conn, null, t.getTemplateName()).getTemplateId());
        } finally {
            Datastore.releaseConnection(conn);
        }
    }

    @Test
    public void aTemplateUpdateThatFailsAfterTheOldFieldsAreUnlinkedKeepsThemAndAutocommit() throws Exception {
        TemplateGroup g = new TemplateGroup();
        g.setGroupName("Receiving " + System.nanoTime());
        TemplateField f = new TemplateField();
        f.setFieldName("Gate");
        f.setDatatype("String");
        g.setGroupFields(new TemplateField[] {f});
        Onboarding.addGroup(g);
        Template t = new Template();
        t.setTemplateName("Kept " + System.nanoTime());
        t.setTemplateGroups(new TemplateGroup[] {g});
        // A working template is stored first; broken then reuses its ID so the update targets it.
        String id = TemplatesOps.createTemplate(t);
        Template broken = templateFailingAfterItsRow("Kept");
        broken.setTemplateId(id);
        Connection conn = Datastore.getConnection();
        try {
            try {
                TemplatesOps.updateTemplate(conn, broken);
                fail("updated");
            } catch (NullPointerException e) {
                // the group without fields
            }
            // After the failed update the connection must be back in autocommit, and the old name
            // and the Gate field must still be stored.
            assertTrue(conn.getAutoCommit());
            Template kept = TemplatesOps.getTemplate(conn, id, null);
            assertEquals(t.getTemplateName(), kept.getTemplateName());
            assertEquals("Gate", kept.getTemplateGroups()[0].getGroupFields()[0].getFieldName());
        } finally {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Work to run on a connection supplied by statementsLeftOpen; any exception, including
     * assertion errors, passes through to the test.
     */
    interface ConnectionWork {
        void run(Connection conn) throws Exception;
    }

    /**
     * How many statements the work leaves open on its connection, run with statement pooling off
     * (a released statement is then closed) on a connection that records what is prepared on it.
     */
    static int statementsLeftOpen(ConnectionWork work) throws Exception {
        Field caching = SQLStatements.class.getDeclaredField("cacheStmts");
        caching.setAccessible(true);
        // The current value of the private static cacheStmts flag is read so the finally block can
        // restore it.
        boolean cached = caching.getBoolean(null);
        List<Statement> prepared = new ArrayList<Statement>();
        Connection conn = Datastore.getConnection();
        // Dynamic proxy that forwards every call to the real connection and records each Statement
        // returned, whether created or prepared.
        Connection recording = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
            new Class<?>[] {Connection.class}, (proxy, m, args) -> {
                try {
                    Object r = m.invoke(conn, args);
                    if (r instanceof Statement) prepared.add((Statement) r);
                    return r;
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so the work sees the original SQL error, not
                    // an InvocationTargetException.
                    throw e.getCause();
                }
            });
        // With pooling off a released statement is closed, so any statement still open afterwards
        // was never released.
        SQLStatements.init(false);
        try {
            work.run(recording);
            int open = 0;
            // Counts recorded statements that are not closed; zero means the work released
            // everything it prepared.
            for (Statement s : prepared) if (!s.isClosed()) open++;
            return open;
        } finally {
            // Pooling is restored and the real connection released even when the work fails; the
            // proxy itself needs no release.
            SQLStatements.init(cached);
            Datastore.releaseConnection(conn);
        }
    }

    /** A stored template with two groups of one field each. */
    static Template storedTemplateOfTwoGroups(String name) throws Exception {
        TemplateGroup[] groups = new TemplateGroup[2];
        for (int i = 0; i < groups.length; i++) {
            TemplateField f = new TemplateField();
            f.setFieldName("Field " + i);
            f.setDatatype("String");
            groups[i] = new TemplateGroup();
            // Each group gets a name unique by nanoTime and is stored before the template that
            // refers to it.
            groups[i].setGroupName(name + " " + i + " " + System.nanoTime());
            groups[i].setGroupFields(new TemplateField[] {f});
            Onboarding.addGroup(groups[i]);
        }
        Template t = new Template();
        t.setTemplateName(name + " " + System.nanoTime());
        t.setTemplateGroups(groups);
        // createTemplate returns the new ID, which is put back on the object so callers can read
        // or update the stored template.
        t.setTemplateId(TemplatesOps.createTemplate(t));
        return t;
    }

    @Test
    public void readingATemplateOfSeveralGroupsLeavesNoStatementOpen() throws Exception {
        Template t = storedTemplateOfTwoGroups("Read");
        assertEquals(0, statementsLeftOpen(conn ->
            assertEquals(2, TemplatesOps.getTemplate(conn, t.getTemplateId(), null).getTemplateGroups().length)));
    }

    @Test
    public void updatingATemplateLeavesNoStatementOpen() throws Exception {
        Template t = storedTemplateOfTwoGroups("Updated");
        t.setDescription("changed");
        assertEquals(0, statementsLeftOpen(conn -> TemplatesOps.updateTemplate(conn, t)));
        // Read again on a fresh connection to confirm the update was stored, not just left on the
        // proxy's connection.
        assertEquals("changed", TemplatesOps.getTemplate(t.getTemplateId(), null).getDescription());
    }

    @Test
    public void aWriteAfterATemplateInsertOnTheSameConnectionIsKept() throws Exception {
        Template t = new Template();
        t.setTemplateName("Plain " + System.nanoTime());
        TemplateGroup g = new TemplateGroup();
        // The group ID is set beforehand so it can be compared with the group found again
        // afterwards.
        g.setGroupID("G" + System.nanoTime());
        g.setGroupName("Afterwards " + System.nanoTime());
        Connection conn = Datastore.getConnection();
        try {
            assertNotNull(TemplatesOps.insertTemplate(conn, t));
            // Written on the same connection right after the template insert; it must be visible
            // once the connection is released.
            TemplatesOps.addGroup(conn, g);
        } finally {
            Datastore.releaseConnection(conn);
        }
        TemplateGroup back = Onboarding.viewGroup(null, g.getGroupName());
        assertNotNull("the group written after the template was lost", back);
        assertEquals(g.getGroupID(), back.getGroupID());
    }
}
