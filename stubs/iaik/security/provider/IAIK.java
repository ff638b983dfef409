/* Stand-in for IAIK (iaik.security.provider): written from this project's callers; a JCA provider named "IAIK" whose X.509 certificate factory hands out iaik.x509.X509Certificate, decoded by the JDK. */
package iaik.security.provider;

import java.io.InputStream;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;

public class IAIK extends Provider {
    private static volatile boolean useOldMd5;

    public IAIK() {
        super("IAIK", "1.0", "X.509 certificates as iaik.x509.X509Certificate");
        // This stub registers only the X.509 certificate factory, unlike IAIK, which also supplies
        // ciphers, digests and signatures; other lookups under "IAIK" fail.
        put("CertificateFactory.X.509", X509Factory.class.getName());
        put("Alg.Alias.CertificateFactory.X509", "X.509");
    }

    /** Whether the old MD5 implementation is asked for; kept for callers, the digests come from the JDK either way. */
    public static void setUseOldMd5(boolean b) {
        useOldMd5 = b;
    }

    /** X.509 certificate factory: the JDK's, with each certificate handed out as an iaik.x509.X509Certificate. */
    public static class X509Factory extends CertificateFactorySpi {
        private final CertificateFactory jdk;

        public X509Factory() throws CertificateException {
            jdk = CertificateFactory.getInstance("X.509");
        }

        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            Certificate c = jdk.generateCertificate(in);
            return c == null ? null : new iaik.x509.X509Certificate(c.getEncoded());
        }

        public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
            Collection<Certificate> out = new ArrayList<>();
            for (Certificate c : jdk.generateCertificates(in)) out.add(new iaik.x509.X509Certificate(c.getEncoded()));
            return out;
        }

        public CRL engineGenerateCRL(InputStream in) throws CRLException {
            return jdk.generateCRL(in);
        }

        public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
            return jdk.generateCRLs(in);
        }
    }
}
