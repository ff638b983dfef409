/* Stand-in for the host server API (com.wm.security): written from this project's callers; does the real work with the JDK and BouncyCastle. */
package com.wm.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.DERNull;

/** Certificate and key loading, and chain building. Certificates come back as iaik.x509.X509Certificate. */
public class Util {
    /** One X.509 certificate, DER or PEM. */
    public static X509Certificate loadCertificate(byte[] bytes) throws CertificateException {
        if (bytes == null) throw new CertificateException("no certificate bytes");
        return new iaik.x509.X509Certificate(bytes);
    }

    /** All certificates in the bytes: a PKCS#7 certificate bundle, or one or more DER/PEM certificates. */
    public static X509Certificate[] loadCertificate(byte[] bytes, boolean pkcs7) throws CertificateException {
        if (bytes == null) throw new CertificateException("no certificate bytes");
        Collection<? extends Certificate> all = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(bytes));
        X509Certificate[] out = new X509Certificate[all.size()];
        int i = 0;
        for (Certificate c : all) out[i++] = new iaik.x509.X509Certificate(c.getEncoded());
        return out;
    }

    /** An RSA private key: PKCS#8 or PKCS#1, DER or PEM. */
    public static PrivateKey loadRSAPrivateKey(byte[] bytes) throws InvalidKeyException {
        if (bytes == null) throw new InvalidKeyException("no key bytes");
        try {
            byte[] der = pemBody(bytes);
            ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
            PrivateKeyInfo info;
            if (seq.size() >= 9) // PKCS#1 RSAPrivateKey
                info = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), RSAPrivateKey.getInstance(seq));
            else
                info = PrivateKeyInfo.getInstance(seq);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new InvalidKeyException("not an RSA private key: " + e.getMessage(), e);
        }
    }

    /** An RSA private key read from a file (see loadRSAPrivateKey(byte[])). */
    public static PrivateKey loadRSAPrivateKey(File file) throws IOException, InvalidKeyException {
        return loadRSAPrivateKey(Files.readAllBytes(file.toPath()));
    }

    private static byte[] pemBody(byte[] bytes) {
        String s = new String(bytes, StandardCharsets.ISO_8859_1);
        int b = s.indexOf("-----BEGIN");
        if (b < 0) return bytes;
        int start = s.indexOf('\n', b) + 1;
        int end = s.indexOf("-----END", start);
        return java.util.Base64.getMimeDecoder().decode(s.substring(start, end));
    }

    /**
     * The chain from the signer up: each next certificate is one of the given set whose subject is the
     * issuer of the previous one and whose key verifies its signature; it stops at a self-signed
     * certificate or when no issuer is found.
     */
    public static X509Certificate[] buildCertificateChain(X509Certificate signer, X509Certificate[] set) {
        if (signer == null) return null;
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(signer);
        X509Certificate cert = signer;
        while (set != null && !isSelfSigned(cert)) {
            X509Certificate next = null;
            for (X509Certificate c : set) {
                if (c == null || chain.contains(c)) continue;
                if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && signedBy(cert, c)) {
                    next = c;
                    break;
                }
            }
            if (next == null) break;
            chain.add(next);
            cert = next;
        }
        return chain.toArray(new X509Certificate[0]);
    }

    static boolean isSelfSigned(X509Certificate c) {
        return c.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && signedBy(c, c);
    }

    static boolean signedBy(X509Certificate c, X509Certificate issuer) {
        try {
            c.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
