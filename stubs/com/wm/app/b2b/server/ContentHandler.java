/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;

/** Turns the body of a request into the pipeline of the service it invokes. */
public interface ContentHandler {
    Values getInputValues(InputStream is, InvokeState state) throws IOException;
}
