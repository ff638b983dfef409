/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

/** A user known to the host, made and held by {@link UserManager}. Equal by name. */
public class User implements java.io.Serializable {
    private final String name;

    User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A member of the admin group. */
    public boolean isAdministrator() {
        return UserManager.getAdminGroup().membershipNames().contains(name);
    }

    public boolean equals(Object o) {
        return o instanceof User && ((User) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
