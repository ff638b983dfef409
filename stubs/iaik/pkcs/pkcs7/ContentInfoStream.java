/* Stand-in for IAIK (iaik.pkcs.pkcs7): written from this project's callers; the ContentInfo is read and written by BouncyCastle. */
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;

/**
 * A PKCS#7 ContentInfo. Read from a stream: the content type is looked at and the stream is kept
 * whole (the content classes here parse the ContentInfo themselves). Built from a SignedDataStream: written out.
 */
public class ContentInfoStream {
    private InputStream in;
    private ObjectID contentType;
    private SignedDataStream content;

    public ContentInfoStream(InputStream is) throws PKCSParsingException, IOException {
        BufferedInputStream b = new BufferedInputStream(is, 8192);
        b.mark(8192);
        try {
            ASN1Encodable seq = new ASN1StreamParser(b).readObject();
            if (!(seq instanceof ASN1SequenceParser)) throw new PKCSParsingException("not a PKCS#7 ContentInfo");
            ASN1Encodable oid = ((ASN1SequenceParser) seq).readObject();
            if (!(oid instanceof ASN1ObjectIdentifier)) throw new PKCSParsingException("not a PKCS#7 ContentInfo");
            contentType = new ObjectID(((ASN1ObjectIdentifier) oid).getId());
        } catch (RuntimeException | IOException e) {
            throw new PKCSParsingException("not a PKCS#7 ContentInfo: " + e.getMessage(), e);
        }
        b.reset();
        this.in = b;
    }

    public ContentInfoStream(SignedDataStream content) {
        this.content = content;
        this.contentType = ObjectID.pkcs7_signedData;
    }

    public ObjectID getContentType() {
        return contentType;
    }

    /** The ContentInfo as read, positioned at its start. */
    public InputStream getContentInputStream() {
        return in;
    }

    public Object getContent() throws PKCSParsingException, IOException {
        if (content == null) {
            // Only SignedData is handled by this stub; IAIK also returns the stream classes of
            // other content types, such as EnvelopedDataStream.
            if (!ObjectID.pkcs7_signedData.equals(contentType))
                throw new PKCSParsingException("unsupported content type " + contentType);
            content = new SignedDataStream();
            content.parse(in);
        }
        return content;
    }

    public void writeTo(OutputStream os) throws PKCSException, IOException {
        content.writeTo(os);
    }
}
