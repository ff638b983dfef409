/* Stand-in for IAIK (iaik.security.smime): written from this project's callers; signatures are read and verified by BouncyCastle. */
package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.SignedDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.SignatureException;

/** A received S/MIME signature: either the signed-data (implicit) or the signed data with its detached signature. */
public class SMimeSigned extends SignedDataStream {
    /** Detached: the signed entity's bytes, digested with each algorithm as they are read; then decode the signature. */
    public SMimeSigned(InputStream data, AlgorithmID[] digestAlgorithms) {
        super(data, digestAlgorithms);
    }

    /** Implicit: the PKCS#7 ContentInfo (DER/BER). */
    public SMimeSigned(InputStream signedData) throws IOException {
        super();
        try {
            parse(signedData);
        } catch (PKCSParsingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void decode(InputStream signature) throws IOException {
        try {
            super.decode(signature);
        } catch (PKCSParsingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Verifies the (first) signer with the certificate included in the message and returns that certificate. */
    public iaik.x509.X509Certificate verify() throws SignatureException {
        return verify(0);
    }

    /** Verifies the (first) signer with the given key. */
    public void verify(PublicKey key) throws SignatureException {
        verify(0, key);
    }
}
