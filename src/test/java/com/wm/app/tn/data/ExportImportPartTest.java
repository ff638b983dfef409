/*
 * Tests export and import of assets through four routes. One route runs the command-line Export
 * and Import programs in separate JVMs. The others are the in-process AssetManager and db.Import
 * install calls, the portal's ExportImport methods, and ImportUtility. Most tests follow the same
 * pattern: make an asset, export it, change or delete it, import the export, then check that the
 * stored asset was restored, replaced or kept as the options require. The class shares the server
 * home, the work folder where programs run and files land, a sequence counter used by unique, and
 * one partner profile that start creates and stop deletes. Imports by another JVM or straight to
 * the store bypass this JVM's caches, so tests reload LookupStore, BizDocAttributeStore or
 * RoutingRuleStore before they read back.
 */
package com.wm.app.tn.data;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.Lookup;
import com.wm.app.tn.db.SecurityOps;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.mime.MimePartTest;
import com.wm.app.tn.portal.ExportImport;
import com.wm.app.tn.portal.ImportUtility;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.qm.TNQuery;
import com.wm.app.tn.util.qm.TNQueryset;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Export and import of assets: the command-line programs, the import API, the portal back end. */
public class ExportImportPartTest {

    static File home;
    static File work;
    static int seq;
    static String pid;

    @BeforeClass
    public static void start() throws Exception {
        home = TestServer.start();
        work = new File(home, "export-work");
        work.mkdirs();
        new File(home, "logs").mkdirs(); // the server's log folder, where tnimport writes its log
        // pid is the partner used by the certificate and dependency tests; stop deletes it
        // afterwards, if it was created.
        pid = ProfileStore.addProfile(TestServer.partner("EX Acme"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (pid != null) ProfileStore.deleteProfile(pid, true);
    }

    /** Runs a command-line program in its own JVM, in the work folder; returns what it printed. */
    static String run(Class<?> main, String... args) throws Exception {
        // Starts the program with the same Java and class path as the tests, so it can load the
        // server classes and the test home.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never blocks on a full output
        // pipe. The exit code is ignored, and callers judge the run by its output and the files it
        // left.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        return out;
    }

    static String unique(String prefix) {
        // The counter plus the nanosecond clock keeps names apart within one run, for example
        // "Group3_123456789".
        return prefix + (++seq) + "_" + System.nanoTime();
    }

    static IData filter(String type, String... ids) {
        // An empty id list selects every asset of the type: "all" becomes "true" and "ids" becomes
        // null.
        return IDataFactory.create(new Object[][] {{"assetType", type}, {"all", ids.length == 0 ? "true" : "false"},
            {"ids", ids.length == 0 ? null : ids}});
    }

    static IData readZip(File zip, String entry, boolean xml) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            byte[] b = z.getInputStream(z.getEntry(entry)).readAllBytes();
            // The entry is decoded as XML or as binary coder data, following how it was exported.
            return xml ? new IDataXMLCoder().decodeFromBytes(b) : new IDataBinCoder().decodeFromBytes(b);
        }
    }

    /** The data as it comes back from an export file. */
    static IData coded(IData data) throws Exception {
        // Encoding to the binary coder and decoding again gives a new copy with the same contents.
        // The assets reach the install calls as they would after reading an export file.
        return new IDataBinCoder().decodeFromBytes(new IDataBinCoder().encodeToBytes(data));
    }

    static List<ImportMessage> messages(IData out) {
        return (List<ImportMessage>) ValuesEmulator.get(out, "importMessages");
    }

    static BizDocAttribute attribute(String description) throws Exception {
        BizDocAttribute a = new BizDocAttribute(null, unique("Attr"), description, "STRING", false);
        assertTrue(BizDocAttributeStore.insert(a));
        return a;
    }

    static void describe(BizDocAttribute a, String description) throws Exception {
        a.setDescription(description);
        assertTrue(BizDocAttributeStore.update(a));
    }

    static String description(BizDocAttribute a) throws Exception {
        // The cache is refilled first, so the description is read fresh after an import that
        // another JVM or the store wrote.
        BizDocAttributeStore.fillCache(true);
        return BizDocAttributeStore.get(a.getId(), true).getDescription();
    }

    @Test
    public void dataExportAndImportRunFromTheCommandLine() throws Exception {
        // The command-line Export writes htmlxml.zip into the work folder, with the data in an XML
        // entry named htmlxml.xml. The -attribs and -lkup flags add attributes and lookups to the
        // export.
        BizDocAttribute a = attribute("as exported");
        String group = unique("Group");
        LookupStore.addProfileGroup(group);
        String out = run(Export.class, home.getPath(), "-xml", "htmlxml", "-zipdir", work.getPath(), "-attribs", "-lkup");
        File zip = new File(work, "htmlxml.zip");
        assertTrue(out, zip.isFile());
        IData data = readZip(zip, "htmlxml.xml", true);
        assertNotNull(ValuesEmulator.get((IData) ValuesEmulator.get(data, "attribs"), a.getId()));
        assertNotNull(ValuesEmulator.get((IData) ValuesEmulator.get(data, "profileGroups"), group));

        describe(a, "changed");
        LookupStore.deleteProfileGroup(LookupStore.getProfileGroupId(group));
        // The entry is written out as a plain XML file, because Import is given the file path and
        // not the zip.
        Files.write(new File(work, "htmlxml.xml").toPath(), new IDataXMLCoder().encodeToBytes(data));
        out = run(Import.class, home.getPath(), "-xml", new File(work, "htmlxml.xml").getPath(), "-db", "-force");
        // -force lets the import overwrite the changed attribute, so the description returns to
        // "as exported". The group was deleted, so it is inserted again.
        assertTrue(out, out.contains("Import successfully completed"));
        assertEquals("as exported", description(a));
        // Import ran in another JVM, so the lookup cache here is reloaded before the group is
        // looked up.
        LookupStore.forceRefresh();
        assertNotNull(LookupStore.getProfileGroupId(group));
    }

    @Test
    public void dbExportAndImportRunFromTheCommandLine() throws Exception {
        String group = unique("Group");
        LookupStore.addProfileGroup(group);
        File bin = new File(work, "db.bin");
        // The db Export takes the host's own partner id after the flags and writes one binary
        // file, with no zip.
        String out = run(com.wm.app.tn.db.Export.class, home.getPath(), "-bin", bin.getPath(), "-lkup", ProfileStore.getMyID());
        assertTrue(out, bin.isFile());
        IData data = new IDataBinCoder().readFromFile(bin);
        assertNotNull(ValuesEmulator.get((IData) ValuesEmulator.get(data, "profileGroups"), group));

        LookupStore.deleteProfileGroup(LookupStore.getProfileGroupId(group));
        out = run(com.wm.app.tn.db.Import.class, home.getPath(), "-bin", bin.getPath(), "-db", ProfileStore.getMyID());
        LookupStore.forceRefresh();
        assertNotNull(out, LookupStore.getProfileGroupId(group));
    }

    @Test
    public void importFromCodeSimulatesAndInstallsAPartialSelection() throws Exception {
        String keep = unique("Group"), skip = unique("Group");
        String keepId = LookupStore.addProfileGroup(keep), skipId = LookupStore.addProfileGroup(skip);
        IData full = ExportImport.exportData(new IData[] {filter("profilegroup")}, false, "bin", false);
        LookupStore.deleteProfileGroup(keepId);
        LookupStore.deleteProfileGroup(skipId);

        // The partial data keeps only the keep group out of the full export of every profile
        // group.
        IData partial = AssetManager.createPartialData(full, new IData[] {filter("profilegroup", keepId)});
        // The call with the extra true argument is the simulation. It must report one INSERT for
        // the keep group, yet write nothing, as the next check shows.
        List<ImportMessage> sim = messages(AssetManager.installData(partial, true, false, null, false, true, null));
        assertEquals(1, sim.size());
        assertEquals(DataConstants.IMPORT_MSG_INSERT, sim.get(0).getStatus());
        assertEquals(keep, sim.get(0).getName());
        LookupStore.forceRefresh();
        assertNull("a simulation wrote", LookupStore.getProfileGroupId(keep));

        // The real install restores the group under its exported id. The skip group was not in the
        // partial data, so it stays deleted.
        AssetManager.installData(partial, true, false, null, false, null);
        LookupStore.forceRefresh();
        assertEquals(keepId, LookupStore.getProfileGroupId(keep));
        assertNull(LookupStore.getProfileGroupId(skip));
    }

    @Test
    public void portalExportsByNameAndInstallsWithStatusMessages() throws Exception {
        BizDocAttribute a = attribute("from the portal");
        // The portal selects assets by name, and each name is Base64-encoded as UTF-8.
        IData criteria = IDataFactory.create(new Object[][] {{"assetType", "documentattribute"},
            {"assetNames", new String[] {Base64.encodeUTF8(a.getName())}}});
        IData data = coded(ExportImport.exportData(new IData[] {criteria}, false, "bin", false));
        describe(a, "changed");

        // With force on, an attribute that already exists is overwritten and reported as "update"
        // under its own id.
        IData[] out = ExportImport.installData(data, true, true, null, false, null);
        assertEquals(1, out.length);
        assertEquals("update", ValuesEmulator.getString(out[0], "status"));
        assertEquals(a.getId(), ValuesEmulator.getString(out[0], "id"));
        assertEquals("from the portal", description(a));

        // The dependency list for document types must include the type id used by these tests.
        IData[] types = ExportImport.exportTNAssetDependency("documenttype", null);
        assertTrue(Arrays.stream(types).anyMatch(t -> "000000000000000000111111".equals(ValuesEmulator.getString(t, "id"))));
    }

    @Test
    public void importUtilityReadsAnExportAndCutsASelection() throws Exception {
        String group = unique("Group"), other = unique("Group");
        String id = LookupStore.addProfileGroup(group);
        LookupStore.addProfileGroup(other);
        IData data = ExportImport.exportData(new IData[] {filter("profilegroup")}, false, "bin", false);
        // A fixed version is written into the data, so the reader's major and minor version can be
        // checked as 9 and 6.
        ValuesEmulator.put(data, "version", IDataFactory.create(new Object[][] {{"major", "9"}, {"minor", "6"}}));

        ImportUtility u = new ImportUtility();
        u.readFromFile(new ByteArrayInputStream(new IDataBinCoder().encodeToBytes(data)));
        assertEquals(9, u.getMajorVersion());
        assertEquals(6, u.getMinorVersion());
        assertTrue(Arrays.stream(u.getProfileGroups()).anyMatch(g -> id.equals(ValuesEmulator.getString(g, "id"))));

        // Only the last argument carries ids, here the one group. The result is Base64 of a
        // binary-coded export whose profileGroups section maps each group name to its id.
        String b64 = u.createBinaryForGroupsAndTypes(null, null, null, null, new String[] {id});
        IData cut = (IData) ValuesEmulator.get(new IDataBinCoder().decodeFromBytes(Base64.decode(b64)), "profileGroups");
        assertEquals(id, ValuesEmulator.getString(cut, group));
        assertNull(ValuesEmulator.get(cut, other));
    }

    static void storeQueries(String partner, String... names) throws Exception {
        // The queryset is built with one empty query for each name, and is then stored in the
        // partner's binary of type 8 in place of what was there.
        TNQueryset q = new TNQueryset(partner);
        for (String n : names) q.getXtnQueries().add(new TNQuery(n, IDataFactory.create()));
        ProfileStore.updatePartnerBinary(partner, 8, null);
        ProfileStore.addPartnerBinary(partner, 8, IDataCodingUtil.binEncode(q.getIData()));
    }

    @Test
    public void storedQueriesOfAnExportAreMergedIntoTheHostsOnImport() throws Exception {
        String me = ProfileStore.getMyID();
        storeQueries(me, "Exported");
        IData lookups = IDataFactory.create();
        // Only the exported queries section of the lookups is put in the data, so the install
        // below handles just the stored queries.
        com.wm.app.tn.db.Export.addLookups(lookups, false);
        IData data = IDataFactory.create(new Object[][] {{"exportedQueries", ValuesEmulator.get(lookups, "exportedQueries")}});

        // After the export, the host's stored queries are replaced by a single "Local" query.
        storeQueries(me, "Local");
        AssetManager.installData(coded(data), true, false, null, false, null);
        TNQueryset merged = new TNQueryset(me);
        merged.setIData(IDataCodingUtil.binDecode(Lookup.getStoredQueries(8, me)));
        List<String> names = new ArrayList<String>();
        for (Object q : merged.getXtnQueries()) names.add(((TNQuery) q).getName());
        // The host's own query stays first, and the imported one is appended after it.
        assertEquals(Arrays.asList("Local", "Exported"), names);
    }

    @Test
    public void extendedFieldsAndSecurityDataAreExportedAndSelectedOnTheirOwn() throws Exception {
        String me = ProfileStore.getMyID();
        String field = unique("Incoterm");
        // Adds an extended field with a unique name to the host's own profile.
        TestServer.extendedField(me, field);

        IData data = coded(ExportImport.exportData(new IData[] {filter("extendedfield", me), filter("security", me)}, false, "bin", false));
        Vector flds = (Vector) ValuesEmulator.get(data, "extflds");
        assertTrue(flds.stream().anyMatch(x -> field.equals(((ExtendedProfileField) x).getName())));
        // Every exported field belongs to the host, because both filters name only the host's id.
        assertTrue(flds.stream().allMatch(x -> me.equals(((ExtendedProfileField) x).getPartnerID())));
        IData security = (IData) ValuesEmulator.get(data, "securityData");
        // The security section has one entry, keyed by the host's id.
        assertEquals(1, IDataUtil.size(security));
        assertNotNull(ValuesEmulator.get(security, me));
        // Security data is left out of an XML export even when it is asked for.
        assertNull("security data went into xml",
                ValuesEmulator.get(ExportImport.exportData(new IData[] {filter("security")}, false, "xml", false), "securityData"));

        // A filter naming an id that does not exist leaves no extended fields. The security filter
        // with no ids passes the same securityData object through.
        IData part = AssetManager.createPartialData(data, new IData[] {filter("extendedfield", "nobody"), filter("security")});
        assertNull(ValuesEmulator.get(part, "extflds"));
        assertSame(security, ValuesEmulator.get(part, "securityData"));
    }

    @Test
    public void servicesCalledByNameListTypesAndMakePartnerAccounts() throws Exception {
        // Services called by name: the type list with deleted types included must contain the test
        // type id.
        IData out = Service.doInvoke("wm.tn.doctype", "list",
                IDataFactory.create(new Object[][] {{"refresh", "true"}, {"includeDeleted", "true"}}));
        assertTrue(Arrays.asList((String[]) ValuesEmulator.get(out, "types")).contains("000000000000000000111111"));

        String user = unique("buyer");
        out = Service.doInvoke("wm.tn.access", "createPartnerAccount",
                IDataFactory.create(new Object[][] {{"partnerID", ProfileStore.getMyID()}, {"username", user}}));
        assertNotNull(UserManager.getUser(user));
        assertTrue(ValuesEmulator.getString(out, "password").length() >= 8);
    }

    /** What an export holds, by section: the keys of each entry with the value that names it. */
    static java.util.Map<String, java.util.TreeMap<String, String>> summary(IData data) {
        java.util.Map<String, java.util.TreeMap<String, String>> out = new java.util.TreeMap<String, java.util.TreeMap<String, String>>();
        // A missing section gives an empty map. Sorted maps make two summaries equal whatever
        // order the entries were exported in.
        for (String k : new String[] {"attribs", "types", "idTypes", "contactTypes", "binaryTypes", "fldgrps", "profileGroups", "queues"}) {
            java.util.TreeMap<String, String> m = new java.util.TreeMap<String, String>();
            IData section = (IData) ValuesEmulator.get(data, k);
            com.wm.data.IDataCursor c = section == null ? null : section.getCursor();
            while (c != null && c.next()) {
                Object v = c.getValue();
                // Attributes are summed up as name and description, document types by name, queues
                // by their state alone, and anything else as its text form.
                m.put(c.getKey(), v instanceof BizDocAttribute ? ((BizDocAttribute) v).getName() + "/" + ((BizDocAttribute) v).getDescription()
                        : v instanceof com.wm.app.tn.doc.BizDocType ? ((com.wm.app.tn.doc.BizDocType) v).getName()
                        // an enabled queue's schedule gains its queue name when the import schedules it
                        : k.equals("queues") ? String.valueOf(ValuesEmulator.get(v instanceof IData ? (IData) v
                                : ((com.wm.util.coder.IDataCodable) v).getIData(), "state")) : String.valueOf(v));
            }
            out.put(k, m);
        }
        java.util.TreeMap<String, String> profiles = new java.util.TreeMap<String, String>();
        // Profiles are keyed by partner id and field definitions by field id, so a changed display
        // name or field name shows up as a difference.
        for (Object p : (Vector) ValuesEmulator.get(data, "profiles"))
            profiles.put(((com.wm.app.tn.profile.Profile) p).getCorporation().getPartnerID(), ((com.wm.app.tn.profile.Profile) p).getCorporation().getDisplayName());
        out.put("profiles", profiles);
        java.util.TreeMap<String, String> flddefs = new java.util.TreeMap<String, String>();
        for (Object d : (Vector) ValuesEmulator.get(data, "flddefs"))
            flddefs.put(((ProfileFieldMetaData) d).getFieldID(), ((ProfileFieldMetaData) d).getFieldName());
        out.put("flddefs", flddefs);
        return out;
    }

    @Test
    public void anExportReadBackByImportGivesTheSameAssets() throws Exception {
        BizDocAttribute a = attribute("round trip");
        String group = unique("Group");
        LookupStore.addProfileGroup(group);
        // Null filters with true export every asset. The summary is taken right away, before the
        // attribute is changed and the group is deleted.
        IData before = coded(ExportImport.exportData(null, true, "bin", false));
        Object exported = summary(before);
        describe(a, "changed");
        LookupStore.deleteProfileGroup(LookupStore.getProfileGroupId(group));

        // A forced install of the full export may insert, update or warn, but no asset may fail.
        for (ImportMessage m : messages(AssetManager.installData(before, true, true, null, false, null)))
            assertNotEquals(m.getAssetType() + " " + m.getName() + ": " + m.getMessage(), DataConstants.IMPORT_MSG_ERROR, m.getStatus());
        // Both caches are reloaded, so the second export reads what the import stored.
        BizDocAttributeStore.fillCache(true);
        LookupStore.forceRefresh();
        assertEquals(exported, summary(coded(ExportImport.exportData(null, true, "bin", false))));
    }

    @Test
    public void aPartnerIsExportedWithItsCertificateAndImportedIntoAFreshHome() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] cert = MimePartTest.cert(kp, "EX Acme", 1).getEncoded();
        Connection conn = Datastore.getConnection();
        try {
            // A signing certificate and its private key are stored for the partner, so the export
            // has certificate data to carry.
            SecurityOps.insertCertificateData(conn, new CertData(null, pid, null, "sign", new byte[][] {cert}, kp.getPrivate().getEncoded()), false);
        } finally {
            Datastore.releaseConnection(conn);
        }
        // -all exports every asset into robin.zip, whose binary entry is unpacked to robin.bin for
        // the import.
        String out = run(Export.class, home.getPath(), "-bin", "robin", "-zipdir", work.getPath(), "-all");
        File bin = new File(work, "robin.bin"), fresh = new File(work, "fresh-home");
        Files.write(bin.toPath(), new IDataBinCoder().encodeToBytes(readZip(new File(work, "robin.zip"), "robin.bin", false)));
        // The import goes into a copy of the server folder, so the certificate must come from the
        // file, not from the test home's database.
        TestServer.copy(new File("server").toPath(), fresh.toPath());
        out += run(Import.class, fresh.getPath(), "-bin", bin.getPath(), "-db", "-force");
        // The fresh home's H2 database is opened directly by path. The import ran in another JVM,
        // and this JVM has no store for that home.
        try (Connection f = DriverManager.getConnection("jdbc:h2:" + fresh + "/db/tn;AUTO_SERVER=TRUE", "tn", "tn");
             PreparedStatement st = f.prepareStatement("SELECT CertificateData FROM CertificateData WHERE OwnerID = ?")) {
            st.setString(1, pid);
            ResultSet rs = st.executeQuery();
            assertTrue(out, rs.next());
            IData data = (IData) IDataCodingUtil.wrappedBinDecode(rs.getBytes(1));
            // The first element of the stored chain must equal the certificate that was inserted.
            // The accumulated program output serves as the failure message.
            assertArrayEquals(cert, ((byte[][]) ValuesEmulator.get(data, "chainBytes"))[0]);
        }
    }

    static File write(String name, String text) throws Exception {
        File f = new File(work, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void optionFilesChooseWhatIsExportedAndImported() throws Exception {
        String keep = unique("Group"), skip = unique("Group");
        String keepId = LookupStore.addProfileGroup(keep), skipId = LookupStore.addProfileGroup(skip);
        // The option file names the binary format, the output name and folder, and both group ids.
        // Both groups must therefore be in opt.zip.
        File options = write("export.xml", "<options><option name=\"exportType\">bin</option>"
                + "<option name=\"exportFileName\">opt</option><option name=\"zipFileDir\">" + work + "</option>"
                + "<asset type=\"profilegroup\"><ids><value>" + keepId + "</value><value>" + skipId + "</value></ids></asset></options>");
        String out = run(Export.class, home.getPath(), "-f", options.getPath());
        IData data = readZip(new File(work, "opt.zip"), "opt.bin", false);
        IData groups = (IData) ValuesEmulator.get(data, "profileGroups");
        assertEquals(out, 2, IDataUtil.size(groups));
        Files.write(new File(work, "opt.bin").toPath(), new IDataBinCoder().encodeToBytes(data));

        LookupStore.deleteProfileGroup(keepId);
        LookupStore.deleteProfileGroup(skipId);
        // The import option file lists only the keep group's id. Only that group comes back,
        // although the data file holds both.
        options = write("import.xml", "<options><option name=\"importDataFileName\">" + new File(work, "opt.bin") + "</option>"
                + "<option name=\"importType\">bin</option><option name=\"dbop\">true</option>"
                + "<asset type=\"profilegroup\"><ids><value>" + keepId + "</value></ids></asset></options>");
        out = run(Import.class, home.getPath(), "-f", options.getPath());
        LookupStore.forceRefresh();
        assertEquals(out, keepId, LookupStore.getProfileGroupId(keep));
        assertNull(LookupStore.getProfileGroupId(skip));
    }

    @Test
    public void anOptionFileAssetWithoutIdsStopsTheExport() throws Exception {
        // The profilegroup asset element has no ids element, so Export must stop and write no zip.
        File options = write("bad.xml", "<options><option name=\"exportFileName\">bad</option><option name=\"zipFileDir\">"
                + work + "</option><asset type=\"profilegroup\"/></options>");
        String out = run(Export.class, home.getPath(), "-f", options.getPath());
        assertTrue(out, out.contains("Export terminated"));
        assertFalse(new File(work, "bad.zip").exists());
    }

    @Test
    public void withoutForceAnExistingAssetIsKeptWithAWarning() throws Exception {
        BizDocAttribute a = attribute("kept");
        IData data = coded(ExportImport.exportData(new IData[] {filter("documentattribute", a.getId())}, false, "bin", false));
        describe(a, "changed");
        // The install runs without force, so the existing attribute is reported with a warning and
        // keeps its changed description.
        List<ImportMessage> out = messages(AssetManager.installData(data, true, false, null, false, null));
        assertEquals(DataConstants.IMPORT_MSG_WARNING, out.get(0).getStatus());
        assertEquals("changed", description(a));
    }

    static IData dlsRule(String name, String role, String... permissions) {
        IData r = IDataFactory.create(new Object[][] {{"RoleName", role}});
        // With no permissions given, the role has no Permissions key at all.
        if (permissions.length > 0) ValuesEmulator.put(r, "Permissions", permissions);
        return IDataFactory.create(new Object[][] {{"RuleName", name}, {"RoleInfo", new IData[] {r}}});
    }

    static List<ImportMessage> importDls(IData rule) throws Exception {
        // The rule is passed through the binary coder and installed with force on, so an existing
        // rule of the same name is replaced.
        return messages(AssetManager.installData(coded(IDataFactory.create(new Object[][] {{"dls", new IData[] {rule}}})),
                true, true, null, false, null));
    }

    @Test
    public void aForcedImportReplacesAStoredDlsRuleAndKeepsItWhenTheIncomingRuleIsRefused() throws Exception {
        String name = unique("Dls");
        // The stored rule starts with the role "Buyers" and the permission "vprof"; add must
        // report no errors.
        assertNull(DLSOperations.add(dlsRule(name, "Buyers", "vprof"), false).getErrors());
        try {
            assertEquals(DataConstants.IMPORT_MSG_UPDATE, importDls(dlsRule(name, "Sellers", "vtx")).get(0).getStatus());
            // A rule whose role has no permissions is refused. The check that follows shows the
            // refusal left the stored rule as the previous import set it: one "Sellers" role with
            // "vtx".
            assertEquals(DataConstants.IMPORT_MSG_ERROR, importDls(dlsRule(name, "Auditors")).get(0).getStatus());
            IData[] stored = DLSOperations.queryRuleRole(DLSOperations.getRuleID(name), null);
            assertNotNull("the stored rule was lost", stored);
            IData[] roles = (IData[]) ValuesEmulator.get(stored[0], "RoleInfo");
            assertEquals(1, roles.length);
            assertEquals("Sellers", ValuesEmulator.getString(roles[0], "RoleName"));
            assertArrayEquals(new String[] {"vtx"}, ValuesEmulator.getStringArray(roles[0], "Permissions"));
        } finally {
            // The rule is looked up by name again, because a failed step can leave it stored or
            // removed.
            String id = DLSOperations.getRuleID(name);
            if (id != null) DLSOperations.deleteRules(new String[] {id}, new java.util.TreeSet<String>());
        }
    }

    @Test
    public void storedSystemAttributesAreFoundInAnyOrder() throws Exception {
        List<BizDocAttribute> system = java.util.Collections.list(BizDocAttributeStore.listSystemAttributes());
        IData attribs = IDataFactory.create();
        // The first two system attributes are put into the data in reverse order, marked as
        // system. The test needs at least two system attributes.
        for (BizDocAttribute s : new BizDocAttribute[] {system.get(1), system.get(0)}) {
            BizDocAttribute a = new BizDocAttribute(s.getId(), s.getName(), s.getDescription(), s.getType(), false);
            a.setSystem(true);
            ValuesEmulator.put(attribs, a.getId(), a);
        }
        List<ImportMessage> out = messages(AssetManager.installData(coded(IDataFactory.create(new Object[][] {{"attribs", attribs}})),
                true, false, null, false, null));
        // Both attributes are found even though their order differs from the store's. Each one
        // already exists, and without force each gets a warning.
        assertEquals(2, out.size());
        for (ImportMessage m : out) assertEquals(m.getName() + ": " + m.getMessage(), DataConstants.IMPORT_MSG_WARNING, m.getStatus());
    }

    @Test
    public void anArchiveServiceWhoseTypeIdIsUnknownFindsTheTypeByName() throws Exception {
        com.wm.app.tn.archive.ScheduledArchivalService s = new com.wm.app.tn.archive.ScheduledArchivalService();
        s.setName(unique("Archive"));
        s.setState(com.wm.app.tn.archive.ScheduledArchivalService.STATE_ENABLED);
        s.setActionType(com.wm.app.tn.archive.ScheduledArchivalService.ACTION_ARCHIVE);
        s.setDocTypeID("000000000000000000111111");
        s.setOptions(new com.wm.app.tn.archive.ScheduledArchivalOptions());
        // The exported data has its docTypeID changed to an id that differs from the one the
        // service was built with. The import has to handle a type id it cannot match.
        IData exported = s.getIData();
        ValuesEmulator.put(exported, "docTypeID", "0000000000000000000other");
        s.setIData(exported);
        Vector svcs = new Vector();
        svcs.add(s);
        List<ImportMessage> out = messages(AssetManager.installData(coded(IDataFactory.create(new Object[][] {{"archSvcs", svcs}})),
                true, false, null, false, true, null));
        // The last message is the service's own, and it must be an INSERT.
        assertEquals(DataConstants.IMPORT_MSG_INSERT, out.get(out.size() - 1).getStatus());
    }

    @Test
    public void theDependentsOfAProfileGroupAreItsPartners() throws Exception {
        String group = unique("Group");
        String gid = LookupStore.addProfileGroup(group);
        String me = ProfileStore.getMyID();
        // The host joins the group, so the group has exactly one partner. The finally block
        // removes that link again.
        ProfileStore.addProfileGroup(me, gid);
        try {
            IData pipe = IDataFactory.create(new Object[][] {{"assetType", "ProfileGroup"}, {"assetName", group}});
            com.wm.app.tn.util.TNAssetDependency.getDependent(pipe);
            // The dependents come back in the pipeline under "Partner", one String[] per partner
            // with the partner id first.
            Vector<String[]> partners = (Vector<String[]>) ValuesEmulator.get(pipe, "Partner");
            assertEquals(1, partners.size());
            assertEquals(me, partners.get(0)[0]);
        } finally {
            ProfileStore.deleteProfileGroup(me, gid);
        }
    }

    static RoutingRule rule(String name) throws Exception {
        RoutingRule r = new RoutingRule();
        r.setName(unique(name));
        r.setMessageType(new String[] {"000000000000000000111111"});
        // The index is the current list size, so the new rule goes at the end; the last change id
        // is passed with the add.
        r.setIndex(RoutingRuleStore.getList().size());
        RoutingRuleStore.add(r, RoutingRuleStore.getLastChangeId());
        return r;
    }

    @Test
    public void theRuleListIsReplacedOnlyWhenAsked() throws Exception {
        RoutingRule a = rule("Exported");
        IData data = coded(ExportImport.exportData(new IData[] {filter("processingrule", a.getID())}, false, "bin", false));
        RoutingRule b = rule("Local");

        // The first install passes no rule list mode, so the exported rule is added and the local
        // rule stays.
        AssetManager.installData(data, true, true, null, false, null);
        RoutingRuleStore.load();
        assertTrue(RoutingRuleStore.getList().containsRuleName(a.getName()));
        assertTrue(RoutingRuleStore.getList().containsRuleName(b.getName()));

        // REPLACE_RULE_LIST leaves just the imported rule in the list. The data is coded again, so
        // this install starts from a new copy.
        AssetManager.installData(coded(data), true, true, Import.REPLACE_RULE_LIST, false, null);
        RoutingRuleStore.load();
        assertEquals(1, RoutingRuleStore.getList().size());
        assertEquals(a.getName(), RoutingRuleStore.getList().getRule(0).getName());
    }

    @Test
    public void aSimulatedAppendLeavesTheRuleListInUseAlone() throws Exception {
        RoutingRule a = rule("Exported");
        IData data = coded(ExportImport.exportData(new IData[] {filter("processingrule", a.getID())}, false, "bin", false));
        int stored = RoutingRuleStore.getList().size();

        // The extra true makes this a simulation. The list held in memory is read without reload
        // and must keep its size.
        AssetManager.installData(data, true, true, Import.APPEND_TO_RULE_LIST, false, true, null);
        assertEquals(stored, RoutingRuleStore.getList().size());
    }

    @Test
    public void theDbImportAppendsToTheRuleListWhenItsAppendFlagIsSet() throws Exception {
        RoutingRule a = rule("Exported");
        IData data = coded(ExportImport.exportData(new IData[] {filter("processingrule", a.getID())}, false, "bin", false));
        RoutingRule b = rule("Local");
        int stored = RoutingRuleStore.getList().size();

        // The db Import's append flag adds the exported rule after the stored rules, so the list
        // grows by one and the local rule is kept.
        com.wm.app.tn.db.Import.installData(data, true, true, true, false);
        RoutingRuleStore.load();
        assertTrue(RoutingRuleStore.getList().containsRuleName(b.getName()));
        assertEquals(stored + 1, RoutingRuleStore.getList().size());
    }

    @Test
    public void thePartnerNamedOnlyByNameFindsTheRulesItSends() throws Exception {
        RoutingRule r = new RoutingRule();
        r.setName(unique("FromPartner"));
        r.setSender(new String[] {pid});
        r.setIndex(RoutingRuleStore.getList().size());
        RoutingRuleStore.add(r, RoutingRuleStore.getLastChangeId());
        try {
            // The partner is named only by its corporation name, not its id. The rule that has
            // this partner as its sender must be among the "ProcessingRule" dependents, with the
            // rule id first.
            IData pipe = IDataFactory.create(new Object[][] {{"assetType", "Partner"},
                {"assetName", ProfileStore.getProfileSummary(pid).getCorporationName()}});
            com.wm.app.tn.util.TNAssetDependency.getDependent(pipe);
            Vector<String[]> rules = (Vector<String[]>) ValuesEmulator.get(pipe, "ProcessingRule");
            assertNotNull(rules);
            assertTrue(rules.stream().anyMatch(x -> r.getID().equals(x[0])));
        } finally {
            // Deleting the rule again uses the current last change id.
            RoutingRuleStore.delete(new String[] {r.getID()}, RoutingRuleStore.getLastChangeId());
        }
    }
}
