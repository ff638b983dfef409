/* Stand-in for the host server API (com.wm.net.mime): written from this project's callers (the mail-cap entries SMime.init sets up); does the real work. */
package com.wm.net.mime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Generic content handler: multipart content reads as a MimeMultipart, message/rfc822 as a
 * MimeMessage, everything else as the decoded byte stream (no conversion to text). Writes streams,
 * byte arrays, strings, multiparts and parts.
 */
public class DataContentHandler_WM implements DataContentHandler {
    public Object getContent(DataSource ds) throws IOException {
        try {
            ContentType ct = new ContentType(ds.getContentType());
            if (ct.match("multipart/*")) return new MimeMultipart(ds);
            if (ct.match("message/rfc822")) return new MimeMessage(Session.getDefaultInstance(System.getProperties(), null), ds.getInputStream());
        } catch (MessagingException e) {
            throw new IOException(e.getMessage(), e);
        }
        return ds.getInputStream();
    }

    public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
        return getContent(ds);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { new ActivationDataFlavor(InputStream.class, "application/octet-stream", "byte stream") };
    }

    public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
        try {
            if (obj instanceof InputStream) {
                InputStream in = (InputStream) obj;
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) >= 0; ) os.write(buf, 0, n);
            } else if (obj instanceof byte[]) {
                os.write((byte[]) obj);
            } else if (obj instanceof String) {
                String cs = null;
                try {
                    cs = new ContentType(mimeType).getParameter("charset");
                } catch (MessagingException e) {
                    // no charset
                }
                os.write(((String) obj).getBytes(cs == null ? Charset.forName("US-ASCII") : Charset.forName(javax.mail.internet.MimeUtility.javaCharset(cs))));
            } else if (obj instanceof Multipart) {
                ((Multipart) obj).writeTo(os);
            } else if (obj instanceof Part) {
                ((Part) obj).writeTo(os);
            } else {
                throw new IOException("cannot write " + (obj == null ? "null" : obj.getClass().getName()) + " as " + mimeType);
            }
        } catch (MessagingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
