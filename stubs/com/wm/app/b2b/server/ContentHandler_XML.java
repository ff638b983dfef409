/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;

/** An XML body: parsed into a document under "node" (in the request's encoding when known). */
public class ContentHandler_XML implements ContentHandler {

    public Values getInputValues(InputStream is, InvokeState state) throws IOException {
        String enc = state == null ? null : state.getContentEncoding();
        Values v = new Values();
        try {
            v.put("node", new Document(is, null, enc, false, true));
        } catch (WMDocumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        return v;
    }
}
