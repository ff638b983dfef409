/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

/** Makes the content handler for one request. */
public abstract class ContentHandlerFactory {
    public abstract ContentHandler create();
}
