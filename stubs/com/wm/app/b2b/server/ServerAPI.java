/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.util.Debug;

import java.net.InetAddress;

/** Host facts and the host's error log. */
public class ServerAPI {

    /** "watt.server.name" if set, else this machine's host name. */
    public static String getServerName() {
        String n = System.getProperty("watt.server.name");
        if (n != null && n.length() > 0) return n;
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public static void logError(Throwable t) {
        Debug.log(1, t, "Error: " + t);
    }

    // ---- registration points of a package's start: content handlers, keystore listeners, diagnostics ----

    private static final java.util.Map<String, ContentHandlerFactory> contentHandlers = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.List<com.wm.security.keystore.ISKeystoreListenerIf> keystoreListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final java.util.List<com.wm.app.b2b.server.diagnostic.IDiagnosticData> diagnostics = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Requests of that content type (e.g. "text/xml") are read by handlers of this factory from now on. */
    public static void registerContentHandler(String contentType, ContentHandlerFactory factory) {
        contentHandlers.put(contentType.toLowerCase(), factory);
    }

    /** A new handler for a request of that content type (parameters ignored), or null if none is registered. */
    public static ContentHandler getContentHandler(String contentType) {
        ContentHandlerFactory f = contentType == null ? null : contentHandlers.get(contentType.split(";")[0].trim().toLowerCase());
        return f == null ? null : f.create();
    }

    public static void addKeystoreListener(com.wm.security.keystore.ISKeystoreListenerIf listener) {
        keystoreListeners.add(listener);
    }

    /** The keystore of that alias was reloaded: every listener is told. */
    public static void keystoreRefreshed(String keystoreAlias) throws com.wm.util.ServerException {
        for (com.wm.security.keystore.ISKeystoreListenerIf l : keystoreListeners) l.keyStoreRefreshed(keystoreAlias);
    }

    public static void registerDiagnosticData(com.wm.app.b2b.server.diagnostic.IDiagnosticData collector) {
        diagnostics.add(collector);
    }

    /** The diagnostic data collectors registered, in order. */
    public static java.util.List<com.wm.app.b2b.server.diagnostic.IDiagnosticData> getDiagnosticData() {
        return new java.util.ArrayList<>(diagnostics);
    }
}
