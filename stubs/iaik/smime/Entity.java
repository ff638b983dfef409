/* Stand-in for IAIK (iaik.smime): the MIME entity inside signed or encrypted content; written for SignedContent and EncryptedContent. */
package iaik.smime;

import iaik.security.smime.SMimeParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

class Entity extends MimeBodyPart {
    private boolean streamContent;

    public void setContent(Object o, String type) throws MessagingException {
        super.setContent(o, type);
        streamContent = o instanceof InputStream;
    }

    public void setDataHandler(DataHandler dh) throws MessagingException {
        super.setDataHandler(dh);
        streamContent = false;
    }

    void setTransferEncoding(String encoding) throws MessagingException {
        if (encoding == null) removeHeader("Content-Transfer-Encoding");
        else setHeader("Content-Transfer-Encoding", encoding);
    }

    void setHeaders(Header[] headers) throws MessagingException {
        Set<String> seen = new HashSet<>();
        for (Header h : headers) {
            if (seen.add(h.getName().toLowerCase())) setHeader(h.getName(), h.getValue());
            else addHeader(h.getName(), h.getValue());
        }
    }

    /** Writes the entity, in canonical form unless it is binary. */
    void writeCanonical(OutputStream out) throws IOException, MessagingException {
        // a stream can be read once only: choose the encoding here instead of letting javax.mail read it to find one
        if (streamContent && getHeader("Content-Transfer-Encoding") == null)
            setHeader("Content-Transfer-Encoding", "base64");
        updateHeaders();
        SMimeParameters.Canonicalizer c = SMimeParameters.getCanonicalizer();
        OutputStream os = c == null || "binary".equalsIgnoreCase(getEncoding()) ? out : c.canonicalize(out);
        writeTo(os);
        os.flush();
    }
}
