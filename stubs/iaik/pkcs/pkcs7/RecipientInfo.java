/* Stand-in for IAIK (iaik.pkcs.pkcs7): written from this project's callers; the key is unwrapped by the JDK. */
package iaik.pkcs.pkcs7;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** A key-transport recipient: names a certificate and holds the content key encrypted with its RSA key. */
public class RecipientInfo {
    private final KeyTransRecipientInfo info;
    private final AlgorithmIdentifier contentAlgorithm;

    RecipientInfo(org.bouncycastle.asn1.cms.RecipientInfo ri, AlgorithmIdentifier contentAlgorithm) {
        this.info = ri.getInfo() instanceof KeyTransRecipientInfo ? (KeyTransRecipientInfo) ri.getInfo() : null;
        this.contentAlgorithm = contentAlgorithm;
    }

    boolean isFor(java.security.cert.X509Certificate cert) {
        if (info == null) return false;
        org.bouncycastle.asn1.ASN1Encodable id = info.getRecipientIdentifier().getId();
        if (id instanceof ASN1OctetString) {
            byte[] ski = cert.getExtensionValue("2.5.29.14");
            return ski != null && Arrays.equals(ASN1OctetString.getInstance(ASN1OctetString.getInstance(ski).getOctets()).getOctets(),
                    ((ASN1OctetString) id).getOctets());
        }
        org.bouncycastle.asn1.cms.IssuerAndSerialNumber ias = org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(id);
        return ias.getName().equals(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))
                && ias.getSerialNumber().getValue().equals(cert.getSerialNumber());
    }

    /** Decrypts the content-encryption key with the recipient's private key. */
    public SecretKey decryptKey(PrivateKey key) throws InvalidKeyException {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] k = c.doFinal(info.getEncryptedKey().getOctets());
            return new SecretKeySpec(k, EncryptedContentInfoStream.keyAlgorithm(contentAlgorithm.getAlgorithm().getId()));
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("cannot decrypt the content key: " + e.getMessage(), e);
        }
    }
}
