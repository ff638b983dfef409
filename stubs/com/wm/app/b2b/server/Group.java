/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/** A named group of users, made and held by {@link UserManager}. */
public class Group {
    private final String name;
    private final Set<String> members = new LinkedHashSet<String>();

    Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The names of the members, in the order they joined. */
    public synchronized Vector membershipNames() {
        return new Vector<String>(members);
    }

    synchronized void add(String user) {
        members.add(user);
    }

    synchronized void remove(String user) {
        members.remove(user);
    }

    synchronized boolean contains(String user) {
        return members.contains(user);
    }
}
