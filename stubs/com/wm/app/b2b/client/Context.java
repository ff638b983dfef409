/* Stand-in for the host client API (com.wm.app.b2b.client): written from this project's callers; does the real work. */
package com.wm.app.b2b.client;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * A client connection to a server. This stand-in has no network client: every server it
 * connects to is served by the services registered in this JVM. An invocation gets a copy of the
 * input (as if sent over the wire) and runs in the connection's own session, as the connecting
 * user when that user is known here, else as the caller's user.
 */
public class Context {
    private final int mode;
    private boolean secure;
    private String server;
    private Session session;

    /** mode: 1 binary, 2 XML (the encoding on the wire; no difference here). */
    public Context(int mode) {
        this.mode = mode;
    }

    /**
     * The flag is only stored: invocations stay in this JVM, whereas the real client connects over
     * SSL when it is set.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void connect(String server, String user, String password) throws ServiceException {
        if (server == null || server.length() == 0) throw new ServiceException("No server to connect to");
        User u = user == null ? null : UserManager.getUser(user);
        Session s = new Session("client:" + server);
        s.setUser(u != null ? u : InvokeState.getCurrentUser());
        this.server = server;
        this.session = s;
    }

    public IData invoke(String ifc, String svc, IData input) throws ServiceException {
        if (session == null) throw new ServiceException("Not connected");
        InvokeState before = InvokeState.getCurrentState();
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentSession(session);
        try {
            IData in = input == null ? IDataFactory.create() : IDataUtil.deepClone(input);
            return Service.doInvoke(NSName.create(ifc, svc), in);
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            InvokeState.setCurrentState(before);
        }
    }

    public void disconnect() {
        session = null;
        server = null;
    }
}
