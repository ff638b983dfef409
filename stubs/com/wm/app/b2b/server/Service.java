/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;
import com.wm.util.Values;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service dispatch. Services are registered by full name ("folder.sub:name") with a
 * {@link ServiceHandler}; {@link #doInvoke} runs the handler on the caller's thread and the
 * outputs land in the pipeline that was passed in, which is also returned.
 */
public class Service {
    private static final Map<String, ServiceHandler> services = new ConcurrentHashMap<String, ServiceHandler>();

    // the host's own services that the package calls (stand-ins)
    static { Scheduler.register(); HttpClient.register(); HostServices.register(); SmtpClientService.register(); FtpClientService.register(); EventSendService.register(); SchemaService.register(); RemoteService.register(); ComAuthService.register(); XmlService.register(); KeystoreService.register(); }

    // ---- own API for the start ----

    /** Registers (or replaces) the service of that full name, e.g. "wm.tn.doc:view". */
    public static void register(String fullName, ServiceHandler handler) {
        services.put(NSName.create(fullName).getFullName(), handler);
    }

    public static void register(NSName name, ServiceHandler handler) {
        services.put(name.getFullName(), handler);
    }

    public static void unregister(String fullName) {
        services.remove(NSName.create(fullName).getFullName());
    }

    public static boolean isRegistered(NSName name) {
        return name != null && services.containsKey(name.getFullName());
    }

    // ---- the host API ----

    /**
     * Invokes the named service. The handler's outputs are merged into {@code input} (a new
     * IData when null), which is returned. A thread with no invoke state gets one for the time of
     * the call; a state without a session gets one, for the current user.
     *
     * @throws UnknownServiceException if no service has that name
     */
    public static IData doInvoke(NSName name, IData input) throws Exception {
        ServiceHandler h = name == null ? null : services.get(name.getFullName());
        if (h == null) throw new UnknownServiceException(String.valueOf(name));
        if (input == null) input = IDataFactory.create();
        InvokeState state = InvokeState.getCurrentState();
        boolean made = state == null;
        if (made) {
            state = new InvokeState();
            InvokeState.setCurrentState(state);
        }
        if (InvokeState.getCurrentSession() == null) {
            Session s = new Session("internal");
            s.setUser(InvokeState.getCurrentUser());
            InvokeState.setCurrentSession(s);
        }
        try {
            IData out = h.invoke(input);
            if (out != null && out != input) IDataUtil.merge(out, input);
            return input;
        } finally {
            if (made) InvokeState.setCurrentState(null);
        }
    }

    public static IData doInvoke(String ifc, String svc, IData input) throws Exception {
        return doInvoke(NSName.create(ifc, svc), input);
    }

    /** As {@link #doInvoke(NSName, IData)}; the outputs land in the Values passed in. */
    public static Values doInvoke(NSName name, Values input) throws Exception {
        return Values.use(doInvoke(name, (IData) input));
    }

    public static Values doInvoke(String ifc, String svc, Values input) throws Exception {
        return Values.use(doInvoke(NSName.create(ifc, svc), (IData) input));
    }

    /**
     * Runs the service on a pool thread in the caller's session, as the session's user (the
     * caller's user if the session has none), and returns at once. An unknown name fails here.
     */
    public static ServiceThread doThreadInvoke(String ifc, String svc, IData input) throws ServiceException {
        NSName name = NSName.create(ifc, svc);
        if (!isRegistered(name)) throw new UnknownServiceException(name.getFullName());
        Session session = InvokeState.getCurrentSession();
        if (session == null) session = new Session("internal");
        if (session.getUser() == null) session.setUser(InvokeState.getCurrentUser());
        ServiceThread t = new ServiceThread(name, session, input);
        ThreadManager.runTarget(t);
        return t;
    }

    /** The current session; one is made for the current thread if it has none. */
    public static Session getSession() {
        Session s = InvokeState.getCurrentSession();
        if (s == null) {
            s = new Session("internal");
            s.setUser(InvokeState.getCurrentUser());
            InvokeState.setCurrentSession(s);
        }
        return s;
    }

    /** This host is not part of a cluster. */
    public static boolean isClusterAware() {
        return false;
    }

    /** The error as pipeline values: $error, $errorType and $errorDump. */
    public static Values throwError(Throwable t) {
        Values v = new Values();
        v.put("$error", t.getMessage() != null ? t.getMessage() : t.toString());
        v.put("$errorType", t.getClass().getName());
        v.put("$errorDump", Server.getErrorText(t));
        return v;
    }

    /** The header of the HTTP request being served ("Req_Header" of the transport), or null. */
    public static HttpHeader getHttpRequestHeader(Values pipeline) {
        return header("Req_Header");
    }

    /** The header of the HTTP response being built ("Resp_Header" of the transport), or null. */
    public static HttpHeader getHttpResponseHeader(Values pipeline) {
        return header("Resp_Header");
    }

    /** Sets the body of the response to the current request. */
    public static void setResponse(Values pipeline, byte[] data) {
        InvokeState s = InvokeState.getCurrentState();
        if (s != null) s.setResponse(data);
    }

    private static HttpHeader header(String key) {
        InvokeState s = InvokeState.getCurrentState();
        ProtocolInfoIf pi = s == null ? null : s.getProtocolInfoIf();
        Object h = pi == null ? null : pi.getProtocolProperty(key);
        return h instanceof HttpHeader ? (HttpHeader) h : null;
    }
}
