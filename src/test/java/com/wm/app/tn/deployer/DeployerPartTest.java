/*
 * Tests the deployer side: building ACDL composites (a zip holding a descriptor and a binary) from
 * asset filters, cutting partial composites, and the RepositoryToRuntime calls that deliver,
 * simulate, activate, check-point, list and delete assets. Tests share the server home from
 * `start`, a work folder under it that collects generated files, and the host's own partner id.
 * `unique` combines a counter with nanoTime so that names do not collide between tests or runs.
 * Profile groups are named in the deployer's id form built by `groupAsset`, and `groupId` reads
 * the runtime state back after each call.
 */
package com.wm.app.tn.deployer;

import static org.junit.Assert.*;

import com.wm.app.tn.TestServer;
import com.wm.app.tn.acdl.ACDLException;
import com.wm.app.tn.acdl.TNComponentConfig;
import com.wm.app.tn.acdl.TNCompositeConfig;
import com.wm.app.tn.acdl.repository.DeploymentRepositoryProvider;
import com.wm.app.tn.acdl.repository.TNPartialComposite;
import com.wm.app.tn.portal.ACDLGenerator;
import com.wm.app.tn.portal.ExportImport;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.XOPObject;
import com.wm.util.coder.IDataBinCoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipFile;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ACDL composites and the deployer's runtime calls. */
public class DeployerPartTest {

    static File home;
    static File work;
    static String me;
    static int seq;

    @BeforeClass
    public static void start() throws Exception {
        // `TestServer.start` returns the server home; generated zips, descriptors and binaries are
        // written under its deployer-work folder.
        home = TestServer.start();
        work = new File(home, "deployer-work");
        work.mkdirs();
        me = ProfileStore.getMyID();
    }

    static String unique(String prefix) {
        // For example, the third call with "Group" gives "Group3_" followed by the current
        // nanoTime.
        return prefix + (++seq) + "_" + System.nanoTime();
    }

    static IData filter(String type, String... ids) {
        // Selects only the listed ids of one asset type, because "all" is "false".
        return IDataFactory.create(new Object[][] {{"assetType", type}, {"all", "false"}, {"ids", ids}});
    }

    /** The deployer's id of a profile group: type.id.Base64(name). */
    static String groupAsset(String id, String name) {
        return "profilegroup." + id + "." + Base64.encodeUTF8(name);
    }

    static IData asset(String type, String id) {
        return IDataFactory.create(new Object[][] {{"type", type}, {"id", id}});
    }

    static String groupId(String name) throws Exception {
        // The cache is refreshed first, so groups added or removed by deployer calls are seen. A
        // group that is gone gives null.
        LookupStore.forceRefresh();
        return LookupStore.getProfileGroupId(name);
    }

    static byte[] bin(IData data) throws Exception {
        return new IDataBinCoder().encodeToBytes(data);
    }

    /** Generates the composite of the given filters and returns its descriptor file. */
    static File composite(String name, IData... filters) throws Exception {
        // The descriptor sits in the zip at name/name.acdl; it is copied to work/name.acdl so it
        // can be parsed and passed on as a file.
        File zip = ACDLGenerator.generateACDL(filters, work.getPath(), name, false, "9.6");
        File acdl = new File(work, name + ".acdl");
        try (ZipFile z = new ZipFile(zip)) {
            Files.write(acdl.toPath(), z.getInputStream(z.getEntry(name + File.separator + name + ".acdl")).readAllBytes());
        }
        return acdl;
    }

    static Element root(File acdl) throws Exception {
        return new SAXBuilder().build(acdl).getRootElement();
    }

    @Test
    public void anAcdlCompositeOfSelectedAssetsIsGeneratedFromTheCommandLine() throws Exception {
        String group = unique("Group");
        String gid = LookupStore.addProfileGroup(group);
        String name = unique("Sol");
        // Runs the Export class in a separate JVM with the same class path against the server
        // home. Its merged output becomes the assertion message.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), com.wm.app.tn.data.Export.class.getName(),
                home.getPath(), "-bin", name, "-zipdir", work.getPath(), "-lkup", "-acdl"));
        Process p = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // Waits for the process to end before the zip is opened, so the zip is complete.
        p.waitFor();
        try (ZipFile z = new ZipFile(new File(work, name + ".zip"))) {
            // The exported group must appear under the folder name/profilegroup/ in the zip.
            assertTrue(out, z.stream().anyMatch(e -> e.getName().startsWith(name + File.separator + "profilegroup" + File.separator)));
            TNCompositeConfig c = new TNCompositeConfig(new SAXBuilder().build(
                    z.getInputStream(z.getEntry(name + File.separator + name + ".acdl"))).getRootElement());
            assertEquals(name, c.getName());
            TNComponentConfig comp = c.getComponents().stream().filter(x -> x.getId().equals(groupAsset(gid, group))).findFirst().get();
            assertEquals("profilegroup", comp.getType());
            assertEquals(group, comp.getName());
            // The built-in DUNS lookup must not be among the components.
            assertFalse("a built-in lookup was deployed", c.getComponents().stream().anyMatch(x -> "DUNS".equals(x.getName())));
        }
    }

    @Test
    public void aPartialCompositeKeepsTheRequestedAssetsAndTheirReferences() throws Exception {
        String group = unique("Group");
        String gid = LookupStore.addProfileGroup(group);
        // Linking the group to the host partner makes the partner refer to it; the finally block
        // removes the link.
        ProfileStore.addProfileGroup(me, gid);
        String field = unique("Incoterm");
        // An extended profile field on the host, which should travel with the partner.
        TestServer.extendedField(me, field);
        try {
            String name = unique("Full");
            File acdl = composite(name, filter("partner", me), filter("profilegroup", gid));
            File full = new File(work, name + ".bin");
            // The full binary holds both the partner and the group. The partial composite is then
            // cut from it for the partner's component id only.
            Files.write(full.toPath(), bin(ExportImport.exportData(new IData[] {filter("partner", me), filter("profilegroup", gid)},
                    false, "bin", false)));
            String partner = null;
            for (TNComponentConfig c : new TNCompositeConfig(root(acdl)).getComponents())
                if ("partner".equals(c.getType())) partner = c.getId();

            TNPartialComposite partial = new TNPartialComposite();
            assertTrue(partial.createPartialComposite(acdl, full, Arrays.asList(partner)));
            IData data = new IDataBinCoder().readFromFile(partial.getPartialBinary());
            Vector profiles = (Vector) ValuesEmulator.get(data, "profiles");
            assertEquals(1, profiles.size());
            assertEquals(me, ((Profile) profiles.get(0)).getCorporation().getPartnerID());
            // The referenced group stays out of the partial binary, but the partner's extended
            // fields stay in.
            assertNull(ValuesEmulator.get(data, "profileGroups"));
            assertTrue(((Vector) ValuesEmulator.get(data, "extflds")).stream()
                    .anyMatch(x -> field.equals(((ExtendedProfileField) x).getName())));
            List<Element> comps = root(partial.getPartialAcdl()).getChildren("asset", root(acdl).getNamespace());
            assertEquals(1, comps.size());
            // The single remaining asset still lists the group as a dependency, as "TN:" plus the
            // group's asset id.
            assertTrue(comps.get(0).getChildren("dependsOn", root(acdl).getNamespace()).stream()
                    .anyMatch(d -> ("TN:" + groupAsset(gid, group)).equals(((Element) d).getText())));
            assertTrue(partial.cleanup());
            assertFalse(partial.getPartialBinary().exists());
        } finally {
            ProfileStore.deleteProfileGroup(me, gid);
        }
    }

    /** An artifact as the deployer delivers it: the descriptor and the binary of a profile group. */
    static IData artifact(String group) throws Exception {
        // The group exists only long enough to be exported; deleting it afterwards means
        // activating the artifact inserts it anew.
        String gid = LookupStore.addProfileGroup(group);
        File acdl = composite(unique("Dep"), filter("profilegroup", gid));
        byte[] data = bin(ExportImport.exportData(new IData[] {filter("profilegroup", gid)}, false, "bin", false));
        LookupStore.deleteProfileGroup(gid);
        // Wraps both files' bytes as XOP objects under "acdl" and "binary".
        return IDataFactory.create(new Object[][] {{"acdl", new XOPObject(Files.readAllBytes(acdl.toPath()))},
            {"binary", new XOPObject(data)}});
    }

    @Test
    public void deliveredArtifactsAreSimulatedActivatedAndDeleted() throws Exception {
        String group = unique("Group");
        String deployment = unique("dep");
        RepositoryToRuntime.deliverArtifacts(deployment, new IData[] {artifact(group)});

        // true asks for a simulation: it succeeds and reports an "Inserted:profilegroup" message
        // of type "0", but writes nothing.
        IData out = RepositoryToRuntime.activateAssets(deployment, true);
        assertEquals(Boolean.TRUE, ValuesEmulator.get(out, "successful"));
        IData[] messages = (IData[]) ValuesEmulator.get(out, "messages");
        assertEquals("0", ValuesEmulator.getString(messages[0], "type"));
        assertTrue(ValuesEmulator.getString(messages[0], "text").startsWith("Inserted:profilegroup"));
        assertNull("a simulation wrote", groupId(group));

        // false activates for real, after which the group exists.
        out = RepositoryToRuntime.activateAssets(deployment, false);
        assertEquals(Boolean.TRUE, ValuesEmulator.get(out, "successful"));
        assertNotNull(groupId(group));

        // Once the delivered artifacts are deleted, activating the same deployment is reported as
        // unsuccessful.
        RepositoryToRuntime.deleteDeliveredArtifacts(deployment);
        out = RepositoryToRuntime.activateAssets(deployment, false);
        assertEquals(Boolean.FALSE, ValuesEmulator.get(out, "successful"));
    }

    @Test
    public void assetsAreListedWithTheirReferencesAndThePingAnswers() throws Exception {
        // With no filter, one entry is listed per asset type.
        assertEquals(RepoToRuntimeUtil.getAllAssetTypes().size(), RepositoryToRuntime.listAssets(null).size());
        String group = unique("Group");
        String gid = LookupStore.addProfileGroup(group);
        List<IData> groups = RepositoryToRuntime.listAssets(new IData[] {IDataFactory.create(new Object[][] {{"type", "profilegroup"}})});
        assertTrue(groups.stream().anyMatch(g -> groupAsset(gid, group).equals(ValuesEmulator.getString(g, "id"))
                && group.equals(ValuesEmulator.getString(g, "name"))));

        ProfileStore.addProfileGroup(me, gid);
        try {
            List<IData> refs = RepositoryToRuntime.getAssetReferences(new IData[] {IDataFactory.create(new Object[][] {
                {"type", "profilegroup"}, {"id", groupAsset(gid, group)}, {"name", group}})});
            // The only reference to the group is the host partner, whose id starts with "partner."
            // plus the host id.
            assertEquals(1, refs.size());
            assertEquals("partner", ValuesEmulator.getString(refs.get(0), "type"));
            assertTrue(ValuesEmulator.getString(refs.get(0), "id").startsWith("partner." + me + "."));
        } finally {
            ProfileStore.deleteProfileGroup(me, gid);
        }

        IData ping = IDataFactory.create();
        RepositoryToRuntime.ping(ping);
        // The ping fills productDetails in the passed IData; its first entry has namespace "TN".
        assertEquals("TN", ValuesEmulator.getString(((IData[]) ValuesEmulator.get(ping, "productDetails"))[0], "namespace"));
    }

    @Test
    public void aCheckpointRollsBackChangedAndNewAssets() throws Exception {
        String kept = unique("Group"), added = unique("Group");
        String keptId = LookupStore.addProfileGroup(kept);
        // The composite lists an existing group and a group under the id "new", which does not
        // exist yet.
        IData composite = IDataFactory.create(new Object[][] {{"compositeName", "Sol"}, {"compositeType", "TN"},
            {"assets", new IData[] {asset("profilegroup", groupAsset(keptId, kept)), asset("profilegroup", groupAsset("new", added))}}});
        String checkpoint = unique("cp");
        IData out = RepositoryToRuntime.checkPoint(checkpoint, new IData[] {composite});
        assertEquals(Boolean.TRUE, ValuesEmulator.get(out, "successful"));

        // After the checkpoint, the kept group is deleted and the new one is created. Activating
        // the checkpoint brings kept back under its old id and removes added.
        LookupStore.deleteProfileGroup(keptId);
        LookupStore.addProfileGroup(added);
        out = RepositoryToRuntime.activateCheckPoint(checkpoint);
        assertEquals(Boolean.TRUE, ValuesEmulator.get(out, "successful"));
        assertEquals(keptId, groupId(kept));
        assertNull(groupId(added));

        RepositoryToRuntime.deleteCheckpoint(checkpoint);
        // A deleted checkpoint can no longer be activated.
        assertEquals(Boolean.FALSE, ValuesEmulator.get(RepositoryToRuntime.activateCheckPoint(checkpoint), "successful"));
    }

    @Test
    public void aCheckpointNamesANewPartnerWhoseOrgUnitIsEmpty() throws Exception {
        String corp = unique("New Corp");
        // the id a composite carries for a partner with an empty org unit: Base64(name) + "_" + Base64("")
        IData composite = IDataFactory.create(new Object[][] {{"compositeName", "Sol"}, {"compositeType", "TN"},
            {"assets", new IData[] {asset("partner", "partner." + unique("id") + "." + Base64.encodeUTF8(corp) + "_")}}});
        String checkpoint = unique("cp");
        IData out = RepositoryToRuntime.checkPoint(checkpoint, new IData[] {composite});
        assertEquals(Boolean.TRUE, ValuesEmulator.get(out, "successful"));
        // The checkpoint message names the partner by its decoded corporation name.
        assertEquals(corp, ValuesEmulator.getString(((IData[]) ValuesEmulator.get(out, "messages"))[0], "assetName"));
        RepositoryToRuntime.deleteCheckpoint(checkpoint);
    }

    @Test
    public void deletingAnAssetThatIsNotThereFails() throws Exception {
        String group = unique("Group");
        String gid = LookupStore.addProfileGroup(group);
        // Deleting an existing group succeeds and the group is gone. A second delete fails with a
        // message whose type is the number 2.
        IData out = RepositoryToRuntime.deleteAssets(new IData[] {asset("profilegroup", groupAsset(gid, group))});
        assertEquals(Boolean.TRUE, ValuesEmulator.get(out, "successful"));
        assertNull(groupId(group));

        out = RepositoryToRuntime.deleteAssets(new IData[] {asset("profilegroup", groupAsset(gid, group))});
        assertEquals(Boolean.FALSE, ValuesEmulator.get(out, "successful"));
        assertEquals(2, ValuesEmulator.get(((IData[]) ValuesEmulator.get(out, "messages"))[0], "type"));
    }

    @Test
    public void aFileDeploymentRepositoryWritesTheBinaryAndTheDescriptor() throws Exception {
        // With the property cleared, the repository has no folder, and getting it raises
        // ACDLException.
        System.clearProperty("tn.deployer.export.dir");
        try {
            DeploymentRepositoryProvider.getDeploymentRepository();
            fail("a repository without a folder");
        } catch (ACDLException expected) {
        }
        File repo = new File(work, "repo");
        System.setProperty("tn.deployer.export.dir", repo.getPath());
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream(), a = new ByteArrayOutputStream();
            b.write(new byte[] {1, 2, 3});
            a.write("<asset_composite/>".getBytes("UTF-8"));
            // Writes the binary and the descriptor as session/Comp.bin and session/Comp.acdl under
            // the configured folder.
            DeploymentRepositoryProvider.getDeploymentRepository().write(b, a, "session", "Comp");
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(repo, "session/Comp.bin").toPath()));
            assertEquals("<asset_composite/>", new String(Files.readAllBytes(new File(repo, "session/Comp.acdl").toPath()), "UTF-8"));
        } finally {
            System.clearProperty("tn.deployer.export.dir");
        }
    }

    @Test
    public void anExportOfIdsThatMatchNoAssetGivesAnEmptyZip() throws Exception {
        String name = unique("None");
        // Ids that match no asset give a zip with no entries, and no folder of that name is left
        // in the work folder.
        File zip = ACDLGenerator.generateACDL(new IData[] {filter("profilegroup", "no such group")}, work.getPath(), name, false, "9.6");
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals(0, z.size());
        }
        assertFalse(new File(work, name).exists());
    }
}
