/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

/** What the transport that carried a request knows about it ("transport", "Req_Header", "Resp_Header", ...). */
public interface ProtocolInfoIf {
    Object getProtocolProperty(String key);
}
