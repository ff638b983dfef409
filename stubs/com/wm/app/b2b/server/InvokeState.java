/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * What the current thread is doing for whom: user, session and, for a request that came in over a
 * transport, its protocol info, content type/encoding, pipeline and response bytes.
 * A thread has no state until something sets one (the setters, {@link Service#doInvoke},
 * {@link ServerThread}, {@link ThreadManager}).
 */
public class InvokeState {
    private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<InvokeState>();

    private User user;
    private Session session;
    private ProtocolInfoIf protocolInfo;
    private String contentType;
    private String contentEncoding;
    private Values input;
    private boolean checkAccess = true;
    private byte[] response;

    public InvokeState() {
    }

    public static InvokeState getCurrentState() {
        return CURRENT.get();
    }

    /** Own API: installs (or, with null, removes) the state of the current thread. */
    public static void setCurrentState(InvokeState state) {
        if (state == null) CURRENT.remove();
        else CURRENT.set(state);
    }

    private static InvokeState ensure() {
        InvokeState s = CURRENT.get();
        if (s == null) {
            s = new InvokeState();
            CURRENT.set(s);
        }
        return s;
    }

    /** The user set on this thread, else the user of its session, else null. */
    public static User getCurrentUser() {
        InvokeState s = CURRENT.get();
        if (s == null) return null;
        if (s.user != null) return s.user;
        return s.session == null ? null : s.session.getUser();
    }

    public static void setCurrentUser(User user) {
        ensure().user = user;
    }

    public static Session getCurrentSession() {
        InvokeState s = CURRENT.get();
        return s == null ? null : s.session;
    }

    public static void setCurrentSession(Session session) {
        ensure().session = session;
    }

    /** Sets the user of the current session (a session is made if there is none). */
    public static void setSessionUser(User user) {
        InvokeState s = ensure();
        if (s.session == null) s.session = new Session("internal");
        s.session.setUser(user);
    }

    public User getUser() {
        return user;
    }

    public Session getSession() {
        return session;
    }

    public ProtocolInfoIf getProtocolInfoIf() {
        return protocolInfo;
    }

    public void setProtocolInfoIf(ProtocolInfoIf info) {
        this.protocolInfo = info;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String type) {
        this.contentType = type;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String encoding) {
        this.contentEncoding = encoding;
    }

    /** The pipeline of the request this thread serves (made empty if the transport set none). */
    public Values getInput() {
        if (input == null) input = new Values();
        return input;
    }

    public void setInput(Values input) {
        this.input = input;
    }

    public boolean isCheckAccess() {
        return checkAccess;
    }

    public void setCheckAccess(boolean check) {
        this.checkAccess = check;
    }

    /** The response body set through {@link Service#setResponse}, or null. */
    public byte[] getResponse() {
        return response;
    }

    void setResponse(byte[] data) {
        this.response = data;
    }

    /** A copy carrying the same user and session (for work handed to another thread). */
    InvokeState forNewThread() {
        InvokeState s = new InvokeState();
        s.user = user;
        s.session = session;
        s.checkAccess = checkAccess;
        return s;
    }
}
