/* Stand-in for the host server API (com.wm.security.cert): written from this project's callers; does the real work with the JDK. */
package com.wm.security.cert;

import com.wm.util.Config;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks certificate chains (node first). A chain is trusted when one of its certificates is a trust
 * anchor of the JVM's default trust store (the cacerts file, or javax.net.ssl.trustStore), or when the
 * setting watt.security.cert.wmChainVerifier.trustByDefault is true.
 */
public class wmChainVerifier {
    private static final wmChainVerifier DEFAULT = new wmChainVerifier();

    public static wmChainVerifier getDefault() {
        return DEFAULT;
    }

    /** Throws if a certificate is outside its validity period or the chain does not link up. */
    public void verifyChain(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) throw new CertificateException("empty certificate chain");
        for (int i = 0; i < chain.length; i++) {
            if (chain[i] == null) throw new CertificateException("no certificate at index " + i);
            chain[i].checkValidity();
            if (chain[i].hasUnsupportedCriticalExtension())
                throw new CertificateException("certificate " + i + " has an unsupported critical extension");
            X509Certificate issuer = i + 1 < chain.length ? chain[i + 1] : chain[i];
            boolean last = i + 1 == chain.length;
            if (!chain[i].getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                if (last) continue; // the chain may end below its root
                throw new CertificateException("certificate " + i + " is not issued by certificate " + (i + 1));
            }
            try {
                chain[i].verify(issuer.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertificateException("certificate " + i + " is not signed by its issuer: " + e.getMessage(), e);
            }
            if (!last && issuer.getExtensionValue("2.5.29.19") != null && issuer.getBasicConstraints() < 0)
                throw new CertificateException("certificate " + (i + 1) + " is not a CA certificate");
        }
    }

    /**
     * true when the chain links up, every certificate is within its validity period and no critical
     * extension is unknown; with requireTrusted, the chain must also be trusted.
     */
    public boolean verifyChain(X509Certificate[] chain, boolean requireTrusted) throws CertificateException {
        if (chain == null) throw new CertificateException("no certificate chain");
        try {
            verifyChain(chain);
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return false;
        } catch (CertificateException e) {
            if (Arrays.asList(chain).contains(null)) throw e;
            return false;
        }
        return !requireTrusted || isTrustedChain(chain);
    }

    public boolean isTrustedChain(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) return false;
        if ("true".equalsIgnoreCase(Config.getProperty("watt.security.cert.wmChainVerifier.trustByDefault"))) return true;
        Set<X509Certificate> anchors = anchors();
        for (X509Certificate c : chain) {
            if (c == null) continue;
            if (anchors.contains(c)) return true;
            for (X509Certificate a : anchors) {
                if (a.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                    try {
                        c.verify(a.getPublicKey());
                        return true;
                    } catch (GeneralSecurityException e) {
                        // same name, other key
                    }
                }
            }
        }
        return false;
    }

    private static Set<X509Certificate> anchors() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            Set<X509Certificate> out = new HashSet<>();
            for (TrustManager tm : tmf.getTrustManagers())
                if (tm instanceof X509TrustManager) out.addAll(Arrays.asList(((X509TrustManager) tm).getAcceptedIssuers()));
            return out;
        } catch (GeneralSecurityException e) {
            throw new CertificateException("cannot read the trust store: " + e.getMessage(), e);
        }
    }
}
