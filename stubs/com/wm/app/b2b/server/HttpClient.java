/* Stand-in for the host server's HTTP client service (pub.client:http): written from this project's
   callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * pub.client:http sends a request with the JDK's HTTP client: url, method (get, post, put,
 * delete), headers, auth (user, pass; Basic), data (bytes, stream or string). It returns
 * header (status, statusMessage, lines: the response headers) and body (bytes), whatever the
 * status; a connection that fails throws.
 */
public class HttpClient {
    static void register() {
        Service.register("pub.client:http", HttpClient::http);
    }

    static IData http(IData p) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ValuesEmulator.getString(p, "url")).openConnection();
        String method = ValuesEmulator.getString(p, "method");
        c.setRequestMethod(method == null ? "GET" : method.toUpperCase());
        IData headers = ValuesEmulator.getIData(p, "headers");
        if (headers != null) {
            IDataCursor h = headers.getCursor();
            while (h.next())
                if (h.getValue() != null && !"Content-Length".equalsIgnoreCase(h.getKey()))
                    c.setRequestProperty(h.getKey(), h.getValue().toString());
            h.destroy();
        }
        IData auth = ValuesEmulator.getIData(p, "auth");
        if (auth != null && ValuesEmulator.getString(auth, "user") != null) {
            String up = ValuesEmulator.getString(auth, "user") + ":"
                + (ValuesEmulator.getString(auth, "pass") == null ? "" : ValuesEmulator.getString(auth, "pass"));
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(up.getBytes(StandardCharsets.UTF_8)));
        }
        // Only bytes, then stream, then string are read from data. Its args and table entries are
        // ignored in this stub, unlike pub.client:http, which sends them encoded.
        IData data = ValuesEmulator.getIData(p, "data");
        Object body = data == null ? null : ValuesEmulator.get(data, "bytes");
        if (body == null && data != null) body = ValuesEmulator.get(data, "stream");
        if (body == null && data != null && ValuesEmulator.getString(data, "string") != null)
            body = ValuesEmulator.getString(data, "string").getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                if (body instanceof byte[]) out.write((byte[]) body);
                else ((InputStream) body).transferTo(out);
            }
        }
        int status = c.getResponseCode();
        IData lines = IDataFactory.create();
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet())
            if (e.getKey() != null) ValuesEmulator.put(lines, e.getKey(), String.join(", ", e.getValue()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) try (InputStream i = in) { i.transferTo(bytes); }
        c.disconnect();
        IData header = IDataFactory.create(new Object[][] {
            {"status", Integer.toString(status)},
            {"statusMessage", c.getResponseMessage()},
            {"lines", lines}});
        // The body is always bytes here because no loadAs input is read, while pub.client:http can
        // answer with a stream instead.
        return IDataFactory.create(new Object[][] {
            {"header", header},
            {"body", IDataFactory.create(new Object[][] {{"bytes", bytes.toByteArray()}})}});
    }
}
