/* Stand-in for the host server API (com.wm.net): written from this project's callers; does the real work. */
package com.wm.net;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The header of one HTTP request or response: fields by name (case does not matter, the last set
 * wins) and, for a response, the status line.
 */
public class HttpHeader {

    private final Map<String, String[]> fields = new LinkedHashMap<String, String[]>();
    private int responseCode = 200;
    private String responseMessage = "OK";

    public String getFieldValue(String name) {
        String[] f = fields.get(name.toLowerCase(Locale.ROOT));
        return f == null ? null : f[1];
    }

    public void setField(String name, String value) {
        fields.put(name.toLowerCase(Locale.ROOT), new String[] { name, value });
    }

    public void setResponse(int code, String message) {
        responseCode = code;
        responseMessage = message;
    }

    /** True when the body comes in chunks (Transfer-Encoding: chunked), so no Content-Length. */
    public boolean isChunked() {
        String te = getFieldValue("Transfer-Encoding");
        return te != null && te.toLowerCase(Locale.ROOT).contains("chunked");
    }
}
