/* Stand-in for IAIK (iaik.utils): written from this project's callers; does the real work with the JDK. */
package iaik.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class Util {
    /**
     * The same certificates, each as an iaik.x509.X509Certificate (re-decoded from its encoding where
     * needed); a certificate that cannot be re-decoded is an IllegalArgumentException.
     */
    public static iaik.x509.X509Certificate[] convertCertificateChain(X509Certificate[] chain) {
        if (chain == null) return null;
        iaik.x509.X509Certificate[] out = new iaik.x509.X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            if (chain[i] == null || chain[i] instanceof iaik.x509.X509Certificate)
                out[i] = (iaik.x509.X509Certificate) chain[i];
            else {
                try {
                    out[i] = new iaik.x509.X509Certificate(chain[i].getEncoded());
                } catch (CertificateException e) {
                    throw new IllegalArgumentException("certificate " + i + ": " + e.getMessage(), e);
                }
            }
        }
        return out;
    }
}
