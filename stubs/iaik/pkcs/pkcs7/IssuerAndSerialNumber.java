/* Stand-in for IAIK (iaik.pkcs.pkcs7): written from this project's callers. */
package iaik.pkcs.pkcs7;

import java.security.cert.X509Certificate;

/** Names a certificate by its issuer and serial number; keeps the certificate for the signer. */
public class IssuerAndSerialNumber {
    final X509Certificate cert;

    public IssuerAndSerialNumber(X509Certificate cert) {
        this.cert = cert;
    }

    public String toString() {
        return cert.getIssuerX500Principal().getName() + " #" + cert.getSerialNumber().toString(16);
    }
}
