package com.wm.app.tn;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.manage.TNStartup;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileDictionary;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStore;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Starts the hosted program once per JVM, on a fresh copy of the server home. */
public class TestServer {
    /**
     * Guarded by the class lock through the synchronized start.
     */
    private static boolean started;

    public static synchronized File start() throws Exception {
        // The home is named by process id, so parallel JVMs never share or overwrite a copy.
        File home = new File("target/test-server-" + ProcessHandle.current().pid()).getAbsoluteFile();
        // Later calls skip the copy and startup but still reset the current user.
        if (!started) {
            copy(new File("server").toPath(), home.toPath());
            // Home and the running flag must be set before startup reads them.
            Server.setHomeDir(home);
            Server.setRunning(true);
            TNStartup.startup();
            started = true;
        }
        // as the host does for each request: the caller runs as a known user
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        return home;
    }

    /** An active partner profile, not yet saved: the name with a unique number, and an external id of type 2. */
    public static Profile partner(String name) {
        Profile p = new Profile();
        Corporation c = new Corporation();
        // Adds a suffix of nanoTime mod 100000, for example "Seller 48213", so repeated runs don't
        // reuse a name.
        c.setCorporationName(name + " " + System.nanoTime() % 100000);
        c.setStatus("Active");
        c.setPartnerType("Partner");
        p.setCorporation(c);
        ID ext = new ID();
        ext.setIDType(2);
        // Spaces are removed, and the full nanoTime is appended for a longer unique id.
        ext.setExternalID(name.replace(" ", "") + System.nanoTime());
        p.addID(ext);
        return p;
    }

    /** Defines the extended String field in the Custom group and gives the partner the value FOB in it. */
    public static void extendedField(String partnerId, String fieldName) throws Exception {
        ProfileFieldMetaData md = new ProfileFieldMetaData();
        md.setExtended(true);
        md.setFieldName(fieldName);
        md.setGroupID((short) 4);
        md.setDatatype("String");
        // Max length 10, which the value FOB fits.
        md.setMaxLength(10);
        ProfileDictionary dict = ProfileDictionary.getProfileDictionary();
        dict.addExtendedFieldDefinition(md);
        // The lookup by group name "Custom" must find the definition just added.
        ExtendedProfileField f = new ExtendedProfileField(partnerId, dict.getExtendedFieldDefinitionByGrpName("Custom", fieldName));
        f.setValue("FOB");
        ProfileStore.addExtendedField(partnerId, f);
    }

    public static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String rel = from.relativize(p).toString();
                // Entries under db and logs are skipped. The prefix match also skips any name
                // starting with those letters.
                if (rel.startsWith("db") || rel.startsWith("logs")) continue;
                Path q = to.resolve(rel);
                // Files.walk yields a directory before its contents, so parents exist before their
                // files are copied.
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
