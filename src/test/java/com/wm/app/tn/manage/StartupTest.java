/*
 * Starts the server on a fresh database and checks the seeded state: the stored version string,
 * the host profile and its corporation name, the system attribute count, one seeded document type
 * and the onboarding templates.
 */
package com.wm.app.tn.manage;

import static org.junit.Assert.*;

import com.wm.app.tn.TestServer;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.onboarding.Onboarding;
import com.wm.app.tn.profile.ProfileStore;
import java.util.Collections;
import org.junit.Test;

/** The hosted start on a fresh database loads the seed data and fills the caches. */
public class StartupTest {
    @Test
    public void startLoadsSeedData() throws Exception {
        TestServer.start();
        assertEquals("9.6", TNStartup.readVersion());
        assertNotNull("host profile", ProfileStore.getMyID());
        assertEquals("Host", ProfileStore.getProfile(ProfileStore.getMyID()).getCorporation().getCorporationName());
        // Collections.list turns the returned Enumeration into a list so it can be counted; the
        // seed must give exactly eight system attributes.
        assertEquals(8, Collections.list(BizDocAttributeStore.listSystemAttributes()).size());
        assertEquals("PROFVAL_Profile", BizDocTypeStore.get("0af00103f70d0bcc00000001").getName());
        assertTrue(Onboarding.getTemplates().length > 0);
    }
}
