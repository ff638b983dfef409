/* Stand-in for IAIK (iaik.security.smime): written from this project's callers; the certificates are read by BouncyCastle. */
package iaik.security.smime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** Received signed content (application/pkcs7-mime signed-data or certs-only, or multipart/signed), read from its data source. */
public class SignedContent {
    private final DataSource ds;
    private final Certificate[] certificates;

    /** Reads the signature's certificates from the data source. */
    public SignedContent(DataSource ds) throws IOException {
        this.ds = ds;
        InputStream in = null;
        try {
            if (new ContentType(ds.getContentType()).match("multipart/signed"))
                in = new MimeMultipart(ds).getBodyPart(1).getInputStream();
            else
                in = ds.getInputStream();
            CMSSignedDataParser p = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), in);
            CMSTypedStream content = p.getSignedContent();
            if (content != null) content.drain();
            List<Certificate> out = new ArrayList<>();
            for (Object h : p.getCertificates().getMatches(null))
                out.add(new iaik.x509.X509Certificate(((X509CertificateHolder) h).getEncoded()));
            certificates = out.toArray(new iaik.x509.X509Certificate[0]);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot read PKCS#7 signed data: " + e.getMessage(), e);
        } finally {
            if (in != null) in.close();
        }
    }

    /** The certificates carried in the signature. */
    public Certificate[] getCertificates() {
        return certificates;
    }

    /** Writes the content as received. */
    public void writeTo(OutputStream os) throws IOException {
        signed_content.copy(ds.getInputStream(), os);
    }
}
