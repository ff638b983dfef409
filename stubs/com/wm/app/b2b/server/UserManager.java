/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Users and groups in memory. From the start there are the groups "Administrators" and
 * "Everybody" and the user "Administrator" in both. A user's roles are the names of its groups.
 */
public class UserManager {
    public static final String ADMIN_GROUP = "Administrators";
    public static final String EVERYBODY_GROUP = "Everybody";

    private static final Map<String, User> users = new LinkedHashMap<String, User>();
    private static final Map<String, Group> groups = new LinkedHashMap<String, Group>();

    static {
        addGroup(ADMIN_GROUP);
        addUser("Administrator");
        addUserToGroup("Administrator", ADMIN_GROUP);
    }

    public static synchronized User getUser(String name) {
        return name == null ? null : users.get(name);
    }

    /** Removes the user and its group memberships; false if there was no such user. */
    public static synchronized boolean deleteUser(String name) {
        if (users.remove(name) == null) return false;
        for (Group g : groups.values()) g.remove(name);
        return true;
    }

    public static synchronized Group getAdminGroup() {
        return groups.get(ADMIN_GROUP);
    }

    /** The roles (group names) of the current user; none without a current user. */
    public static String[] getRoles() {
        User u = InvokeState.getCurrentUser();
        return u == null ? new String[0] : getGroupNames(u.getName());
    }

    // ---- own API for the start and the host's stand-in services ----

    /** Creates the user (a member of "Everybody") or returns the one of that name. */
    public static synchronized User addUser(String name) {
        User u = users.get(name);
        if (u == null) {
            u = new User(name);
            users.put(name, u);
            addUserToGroup(name, EVERYBODY_GROUP);
        }
        return u;
    }

    public static synchronized Group addGroup(String name) {
        Group g = groups.get(name);
        if (g == null) {
            g = new Group(name);
            groups.put(name, g);
        }
        return g;
    }

    public static synchronized Group getGroup(String name) {
        return groups.get(name);
    }

    public static synchronized void addUserToGroup(String user, String group) {
        addGroup(group).add(user);
    }

    public static synchronized void removeUserFromGroup(String user, String group) {
        Group g = groups.get(group);
        if (g != null) g.remove(user);
    }

    public static synchronized String[] getGroupNames(String user) {
        List<String> out = new ArrayList<String>();
        for (Group g : groups.values()) if (g.contains(user)) out.add(g.getName());
        return out.toArray(new String[0]);
    }
}
