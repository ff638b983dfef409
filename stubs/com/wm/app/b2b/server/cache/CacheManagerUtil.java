/* Stand-in for the host server API (com.wm.app.b2b.server.cache): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.cache;

import com.wm.app.b2b.server.Server;

import java.io.File;

import net.sf.ehcache.CacheManager;

/**
 * The host's Ehcache managers, by name. A manager not yet running is made from the host's
 * configuration "config/Caching/<name with '.' as '-'>.xml" under the server home, else from the
 * first such file found in a package's config folder (e.g. "ZallaDor.IS.TN" from
 * packages/WmTN/config/ZallaDor-IS-TN.xml); null if there is none.
 */
public class CacheManagerUtil {

    private static final java.util.Map<String, CacheManager> made = new java.util.HashMap<String, CacheManager>();

    public static synchronized CacheManager getCacheManager(String name) {
        CacheManager cm = made.get(name);
        if (cm != null && cm.getStatus() == net.sf.ehcache.Status.STATUS_ALIVE) return cm;
        cm = CacheManager.getCacheManager(name);
        if (cm != null) return cm;
        File own = new File(new File(new File(Server.getHomeDir(), "config"), "Caching"), name.replace('.', '-') + ".xml");
        if (own.isFile()) {
            cm = CacheManager.newInstance(own.getAbsolutePath());
            made.put(name, cm);
            return cm;
        }
        File[] pkgs = new File(Server.getHomeDir(), "packages").listFiles();
        if (pkgs == null) return null;
        java.util.Arrays.sort(pkgs);
        for (File pkg : pkgs) {
            File f = new File(new File(pkg, "config"), name.replace('.', '-') + ".xml");
            if (f.isFile()) {
                cm = CacheManager.newInstance(f.getAbsolutePath());
                made.put(name, cm);
                return cm;
            }
        }
        return null;
    }
}
