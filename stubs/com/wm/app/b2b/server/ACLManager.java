/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Access control lists in memory: each ACL allows some groups. From the start "Administrators"
 * and "TNAdministrators" allow the group "Administrators" (so the user "Administrator").
 */
public class ACLManager {
    private static final Map<String, Set<String>> acls = new LinkedHashMap<String, Set<String>>();

    static {
        allowGroup("Administrators", UserManager.ADMIN_GROUP);
        allowGroup("TNAdministrators", UserManager.ADMIN_GROUP);
    }

    /** True if the user is in a group the ACL allows. */
    public static boolean allow(String acl, User user) {
        if (acl == null || user == null) return false;
        Set<String> allowed;
        synchronized (acls) {
            Set<String> s = acls.get(acl);
            if (s == null) return false;
            allowed = new LinkedHashSet<String>(s);
        }
        for (String g : UserManager.getGroupNames(user.getName())) {
            if (allowed.contains(g)) return true;
        }
        return false;
    }

    /** Own API for the start: lets the members of a group through an ACL (made if new). */
    public static void allowGroup(String acl, String group) {
        synchronized (acls) {
            Set<String> s = acls.get(acl);
            if (s == null) {
                s = new LinkedHashSet<String>();
                acls.put(acl, s);
            }
            s.add(group);
        }
    }
}
