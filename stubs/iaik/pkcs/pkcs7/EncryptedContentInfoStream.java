/* Stand-in for IAIK (iaik.pkcs.pkcs7): written from this project's callers; the content is decrypted by a JCE cipher (BouncyCastle's). */
package iaik.pkcs.pkcs7;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** The encrypted content of enveloped data: its algorithm, and the content decrypted once the cipher is set up. */
public class EncryptedContentInfoStream {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final EncryptedContentInfoParser parser;
    private final AlgorithmID algorithm;
    private Cipher cipher;
    private InputStream decrypted;

    EncryptedContentInfoStream(EncryptedContentInfoParser parser) {
        this.parser = parser;
        this.algorithm = AlgorithmID.fromBC(parser.getContentEncryptionAlgorithm());
    }

    static String keyAlgorithm(String oid) {
        String t = transformation(oid);
        return t == null ? oid : t.substring(0, t.indexOf('/') < 0 ? t.length() : t.indexOf('/'));
    }

    /**
     * Only these six algorithms are mapped here; any other OID, AES included, fails in
     * setupCipher, whereas IAIK also decrypts AES content.
     */
    private static String transformation(String oid) {
        if (oid.equals(AlgorithmID.des_EDE3_CBC.getOID().getId())) return "DESede/CBC/PKCS5Padding";
        if (oid.equals(AlgorithmID.des_CBC.getOID().getId())) return "DES/CBC/PKCS5Padding";
        if (oid.equals(AlgorithmID.rc2_CBC.getOID().getId())) return "RC2/CBC/PKCS5Padding";
        if (oid.equals(AlgorithmID.rc5_CBC.getOID().getId())) return "RC5/CBC/PKCS5Padding";
        if (oid.equals(AlgorithmID.cast5_CBC.getOID().getId())) return "CAST5/CBC/PKCS5Padding";
        if (oid.equals(AlgorithmID.rc4.getOID().getId())) return "ARC4";
        return null;
    }

    public AlgorithmID getContentEncryptionAlgorithm() {
        return algorithm;
    }

    /** Sets up the cipher with the IV carried in the algorithm parameters. */
    public void setupCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        Object p = algorithm.getParameter() == null ? null : algorithm.getParameter().getValue();
        // Only an OCTET STRING parameter yields an IV; RC2 and RC5 parameters are sequences, so
        // they get none and the CBC decrypt init fails, unlike IAIK, which reads them.
        setupCipher(key, p instanceof byte[] ? new IvParameterSpec((byte[]) ((OCTET_STRING) algorithm.getParameter()).getValue()) : null);
    }

    public void setupCipher(Key key, AlgorithmParameterSpec params)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        String t = transformation(algorithm.getOID().getId());
        if (t == null) throw new NoSuchAlgorithmException("content encryption algorithm " + algorithm + " not supported");
        try {
            cipher = Cipher.getInstance(t, BC);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
        if (params == null) cipher.init(Cipher.DECRYPT_MODE, key);
        else cipher.init(Cipher.DECRYPT_MODE, key, params);
    }

    /** The decrypted content. */
    public InputStream getInputStream() {
        if (decrypted == null) {
            if (cipher == null) throw new IllegalStateException("the content cipher is not set up");
            try {
                ASN1OctetStringParser octets = (ASN1OctetStringParser) parser.getEncryptedContent(BERTags.OCTET_STRING);
                decrypted = new CipherInputStream(octets.getOctetStream(), cipher) {
                    /** Skips n bytes of plain text (reading them), not only those already decrypted. */
                    public long skip(long n) throws IOException {
                        byte[] buf = new byte[4096];
                        long left = n;
                        while (left > 0) {
                            int r = read(buf, 0, (int) Math.min(buf.length, left));
                            if (r < 0) break;
                            left -= r;
                        }
                        return n - left;
                    }
                };
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the encrypted content: " + e.getMessage(), e);
            }
        }
        return decrypted;
    }
}
