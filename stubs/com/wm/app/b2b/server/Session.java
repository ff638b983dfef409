/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.zallador.g11n.util.iContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** A client session: an id, a user, a locale and named values kept between invocations. */
public class Session {
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final String name;
    private volatile User user;
    private volatile iContext context;
    private final Map<String, Object> values = new HashMap<String, Object>();

    public Session(String name) {
        this.name = name;
    }

    public String getSessionID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setIContext(iContext ctx) {
        this.context = ctx;
    }

    /** The client's locale as set through {@link #setIContext}; null if none was set. */
    public Locale getLocale() {
        iContext c = context;
        return c == null ? null : c.getJavaLocale(true);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized Object remove(String key) {
        return values.remove(key);
    }

    public synchronized String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    /** True for Boolean.TRUE or a value whose text is "true". */
    public synchronized boolean getBoolean(String key) {
        Object v = values.get(key);
        return v != null && Boolean.parseBoolean(v.toString());
    }
}
