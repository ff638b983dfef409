/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The live sessions of the host, by id. */
public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    private SessionManager() {
    }

    public static SessionManager create() {
        return INSTANCE;
    }

    /** A new session for the user, kept until {@link #killContext}. */
    public Session createContext(String name, User user) {
        Session s = new Session(name);
        s.setUser(user);
        sessions.put(s.getSessionID(), s);
        return s;
    }

    public void killContext(String sessionId) {
        if (sessionId != null) sessions.remove(sessionId);
    }

    /** Own API: the live session with that id, or null. */
    public Session getSession(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }
}
