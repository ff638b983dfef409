/* Stand-in for IAIK (iaik.smime): written from this project's callers; the signature is made by BouncyCastle. */
package iaik.smime;

import iaik.security.smime.SMimeParameters;
import iaik.utils.LineOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Outgoing S/MIME signed content. Explicit: multipart/signed, the content entity and a detached
 * signature (application/pkcs7-signature) over its canonical bytes. Implicit: application/pkcs7-mime
 * with the given smime-type (signed-data, or certs-only when there is no signer). Signers use SHA-1.
 */
public class SignedContent extends SMimeMultipart {
    private final boolean implicit;
    private final String smimeType;
    private final Entity content = new Entity();
    private final SMimeBodyPart signature = new SMimeBodyPart();
    private iaik.x509.X509Certificate[] certificates;
    private final List<Object[]> signers = new ArrayList<>();

    public SignedContent(boolean implicit, String smimeType) {
        super("signed");
        this.implicit = implicit;
        this.smimeType = smimeType;
        boolean newTypes = SMimeParameters.isUsingNewContentTypes();
        try {
            if (implicit) {
                String file = "certs-only".equalsIgnoreCase(smimeType) ? "smime.p7c" : "smime.p7m";
                ContentType ct = new ContentType("application", newTypes ? "pkcs7-mime" : "x-pkcs7-mime", null);
                ct.setParameter("smime-type", smimeType);
                ct.setParameter("name", file);
                contentType = ct.toString();
            } else {
                ContentType ct = new ContentType(contentType);
                ct.setParameter("protocol", newTypes ? "application/pkcs7-signature" : "application/x-pkcs7-signature");
                ct.setParameter("micalg", "sha1");
                contentType = ct.toString();
                parts.add(content);
                parts.add(signature);
            }
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setContent(Multipart mp) throws MessagingException {
        content.setContent(mp);
    }

    public void setContent(Object o, String type) throws MessagingException {
        content.setContent(o, type);
    }

    public void setDataHandler(DataHandler dh) throws MessagingException {
        content.setDataHandler(dh);
    }

    public void setContentContentTransferEncoding(String encoding) throws MessagingException {
        content.setTransferEncoding(encoding);
    }

    public void setContentContentHeaders(Header[] headers) throws MessagingException {
        content.setHeaders(headers);
    }

    public void setCertificates(iaik.x509.X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    public Certificate[] getCertificates() {
        return certificates;
    }

    /** Adds a signer (SHA-1 digest); its certificate is sent along. */
    public void addSigner(PrivateKey key, iaik.x509.X509Certificate cert) {
        signers.add(new Object[] { key, cert });
    }

    /** Sets the headers of the part that carries this content. */
    public void setHeaders(MimePart part) throws MessagingException {
        part.setHeader("Content-Type", contentType);
        if (implicit) {
            String file = new ContentType(contentType).getParameter("name");
            part.setHeader("Content-Disposition", "attachment; filename=\"" + file + "\"");
            part.setHeader("Content-Transfer-Encoding", "base64");
        }
    }

    private CMSSignedDataStreamGenerator generator() throws IOException {
        try {
            CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
            for (Object[] s : signers) {
                PrivateKey key = (PrivateKey) s[0];
                String alg = "EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm();
                gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                        .build(new JcaContentSignerBuilder("SHA1with" + alg).build(key), (iaik.x509.X509Certificate) s[1]));
            }
            // the signers' certificates travel with the signature, besides those set
            List<iaik.x509.X509Certificate> all = new ArrayList<>();
            if (certificates != null) all.addAll(Arrays.asList(certificates));
            for (Object[] s : signers) if (!all.contains(s[1])) all.add((iaik.x509.X509Certificate) s[1]);
            if (!all.isEmpty()) gen.addCertificates(new JcaCertStore(all));
            return gen;
        } catch (Exception e) {
            throw new IOException("cannot set up the signature: " + e.getMessage(), e);
        }
    }

    public void writeTo(OutputStream os) throws IOException, MessagingException {
        CMSSignedDataStreamGenerator gen = generator();
        if (implicit) {
            if (signers.isEmpty()) {
                gen.open(os, false).close(); // certificates only
            } else {
                OutputStream s = gen.open(os, true);
                content.writeCanonical(s);
                s.close();
            }
            return;
        }
        String boundary = new ContentType(contentType).getParameter("boundary");
        ByteArrayOutputStream sig = new ByteArrayOutputStream();
        final OutputStream signer = gen.open(sig, false);
        final OutputStream out = os;
        LineOutputStream lines = new LineOutputStream(os);
        lines.println("--" + boundary);
        content.writeCanonical(new OutputStream() {
            public void write(int b) throws IOException {
                out.write(b);
                signer.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                signer.write(b, off, len);
            }
        });
        signer.close();
        String sigType = SMimeParameters.isUsingNewContentTypes() ? "application/pkcs7-signature" : "application/x-pkcs7-signature";
        signature.setDataHandler(new DataHandler(new ByteArrayDataSource(sig.toByteArray(), sigType)));
        signature.setHeader("Content-Type", sigType + "; name=smime.p7s");
        signature.setHeader("Content-Transfer-Encoding", "base64");
        signature.setHeader("Content-Disposition", "attachment; filename=\"smime.p7s\"");
        lines.println();
        lines.println("--" + boundary);
        signature.writeTo(os);
        lines.println();
        lines.println("--" + boundary + "--");
        os.flush();
    }
}
