/* Stand-in for IAIK (iaik.smime): written from this project's callers; the content is enveloped by BouncyCastle. */
package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.smime.SMimeParameters;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;

import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;

/**
 * Outgoing S/MIME enveloped content (application/pkcs7-mime, enveloped-data): a MIME entity encrypted
 * for each recipient's RSA key; Triple-DES unless another algorithm is set.
 */
public class EncryptedContent {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final Entity content = new Entity();
    private final List<iaik.x509.X509Certificate> recipients = new ArrayList<>();
    private AlgorithmID algorithm = AlgorithmID.des_EDE3_CBC;
    private int keyLength = -1;
    private String contentType;

    public EncryptedContent() {
        contentType = type(null);
    }

    /** Encrypts the given signed content. */
    public EncryptedContent(SignedContent signed) throws MessagingException {
        this();
        content.setContent(signed, signed.getContentType());
        signed.setHeaders(content);
    }

    private static String type(String smimeType) {
        ContentType ct = new ContentType("application", SMimeParameters.isUsingNewContentTypes() ? "pkcs7-mime" : "x-pkcs7-mime", null);
        if (smimeType != null) ct.setParameter("smime-type", smimeType);
        ct.setParameter("name", "smime.p7m");
        return ct.toString();
    }

    /** Marks the type as enveloped-data. */
    public void setSMimeType() {
        contentType = type("enveloped-data");
    }

    public String getContentType() {
        return contentType;
    }

    public void setContent(Multipart mp) throws MessagingException {
        content.setContent(mp);
    }

    public void setContent(Object o, String type) throws MessagingException {
        content.setContent(o, type);
    }

    public void setContentContentTransferEncoding(String encoding) throws MessagingException {
        content.setTransferEncoding(encoding);
    }

    public void setContentContentHeaders(Header[] headers) throws MessagingException {
        content.setHeaders(headers);
    }

    /** Adds a recipient; the content key is encrypted with the certificate's RSA key. */
    public void addRecipient(iaik.x509.X509Certificate cert, AlgorithmID keyEncryption) {
        // The keyEncryption argument is ignored in this stub. BouncyCastle's
        // JceKeyTransRecipientInfoGenerator chooses the key-transport algorithm from the
        // certificate's public key. The public IAIK method instead takes that AlgorithmID as the
        // recipient's key-encryption algorithm.
        recipients.add(cert);
    }

    /** The content-encryption algorithm; the key length counts for RC2 (40, 64 or 128 bits). */
    public void setEncryptionAlgorithm(AlgorithmID algorithm, int keyLength) {
        this.algorithm = algorithm;
        this.keyLength = keyLength;
    }

    /** Sets the headers of the part that carries this content. */
    public void setHeaders(MimePart part) throws MessagingException {
        part.setHeader("Content-Type", contentType);
        part.setHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
        part.setHeader("Content-Transfer-Encoding", "base64");
    }

    public void writeTo(OutputStream os) throws IOException, MessagingException {
        OutputStream s;
        try {
            CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();
            for (iaik.x509.X509Certificate c : recipients)
                gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(c).setProvider(BC));
            JceCMSContentEncryptorBuilder b = algorithm.equals(AlgorithmID.rc2_CBC) && keyLength > 0
                    ? new JceCMSContentEncryptorBuilder(algorithm.getOID(), keyLength)
                    : new JceCMSContentEncryptorBuilder(algorithm.getOID());
            OutputEncryptor enc = b.setProvider(BC).build();
            s = gen.open(os, enc);
        } catch (Exception e) {
            throw new MessagingException("cannot encrypt with " + algorithm + ": " + e.getMessage(), e);
        }
        content.writeCanonical(s);
        s.close();
        os.flush();
    }
}
