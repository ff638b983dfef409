/* Stand-in for IAIK (iaik.pkcs.pkcs7): written from this project's callers; PKCS#7 SignedData is made, parsed and verified by BouncyCastle. */
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * PKCS#7 SignedData, streamed. Three uses:
 * signing (content stream and mode IMPLICIT/EXPLICIT; signers added, then written by ContentInfoStream),
 * reading an implicit signature (the ContentInfo stream; the content is read from getInputStream),
 * reading a detached signature (the data and the digest algorithms; the data is read, then decode gets the signature).
 */
public class SignedDataStream {
    public static final int IMPLICIT = 1;
    public static final int EXPLICIT = 2;

    // signing
    private int mode;
    private InputStream content;
    private iaik.x509.X509Certificate[] certificates;
    private final List<org.bouncycastle.cms.SignerInfoGenerator> signers = new ArrayList<>();
    private OutputStream sink;
    private ByteArrayOutputStream detached;

    // reading
    private CMSSignedDataParser parser;
    private MessageDigest[] digests;
    private String[] digestOids;
    private byte[] signature;
    private InputStream dataIn;
    private List<SignerInformation> signerInfos;
    private Collection<X509CertificateHolder> certHolders;

    public SignedDataStream(InputStream content, int mode) {
        this.content = content;
        this.mode = mode;
    }

    /** A detached signature over data: the data is digested with each algorithm as it is read. */
    public SignedDataStream(InputStream data, AlgorithmID[] digestAlgorithms) {
        this.content = data;
        this.mode = EXPLICIT;
        List<MessageDigest> d = new ArrayList<>();
        List<String> oids = new ArrayList<>();
        for (AlgorithmID a : digestAlgorithms) {
            try {
                d.add(MessageDigest.getInstance(a.toString()));
                oids.add(a.getOID().getId());
            } catch (NoSuchAlgorithmException e) {
                // an algorithm this JVM lacks cannot verify anything
            }
        }
        this.digests = d.toArray(new MessageDigest[0]);
        this.digestOids = oids.toArray(new String[0]);
    }

    protected SignedDataStream() {
        this.mode = IMPLICIT;
    }

    /** Reads an implicit signature: the whole ContentInfo (its content then comes from getInputStream). */
    protected void parse(InputStream contentInfo) throws PKCSParsingException {
        try {
            parser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), contentInfo);
        } catch (Exception e) {
            throw new PKCSParsingException("cannot parse PKCS#7 SignedData: " + e.getMessage(), e);
        }
    }

    public void setCertificates(iaik.x509.X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    public void addSignerInfo(SignerInfo si) throws NoSuchAlgorithmException {
        String keyAlg = si.key.getAlgorithm();
        if ("EC".equals(keyAlg)) keyAlg = "ECDSA";
        String digest = si.digestAlgorithm.toString().replace("-", "");
        try {
            ASN1EncodableVector attrs = new ASN1EncodableVector();
            if (si.attributes != null) {
                for (Attribute a : si.attributes) {
                    if (ObjectID.contentType.equals(a.getType())) continue; // set from the content by the generator
                    ASN1EncodableVector vals = new ASN1EncodableVector();
                    for (iaik.asn1.ASN1Object v : a.getValue()) vals.add(v.toBC());
                    attrs.add(new org.bouncycastle.asn1.cms.Attribute(new ASN1ObjectIdentifier(a.getType().getID()), new DERSet(vals)));
                }
            }
            JcaSignerInfoGeneratorBuilder b = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
            b.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attrs)));
            signers.add(b.build(new JcaContentSignerBuilder(digest + "with" + keyAlg).build(si.key), si.issuer.cert));
        } catch (Exception e) {
            throw new NoSuchAlgorithmException("cannot sign with " + digest + "/" + keyAlg + ": " + e.getMessage());
        }
    }

    private CMSSignedDataStreamGenerator generator() throws PKCSException {
        try {
            CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
            for (org.bouncycastle.cms.SignerInfoGenerator g : signers) gen.addSignerInfoGenerator(g);
            if (certificates != null) gen.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
            return gen;
        } catch (CMSException | CertificateException e) {
            throw new PKCSException(e.getMessage(), e);
        }
    }

    /** The content: as it is read it is signed (signing a detached signature) or digested (reading). */
    public InputStream getInputStream() {
        if (dataIn != null) return dataIn;
        if (parser != null) {
            CMSTypedStream signed = parser.getSignedContent();
            dataIn = signed == null ? new ByteArrayInputStream(new byte[0]) : signed.getContentStream();
        } else if (digests != null) {
            dataIn = new FilterInputStream(content) {
                public int read() throws IOException {
                    int c = in.read();
                    if (c >= 0) for (MessageDigest d : digests) d.update((byte) c);
                    return c;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    int n = in.read(b, off, len);
                    if (n > 0) for (MessageDigest d : digests) d.update(b, off, n);
                    return n;
                }
            };
        } else if (mode == EXPLICIT) {
            try {
                detached = new ByteArrayOutputStream();
                sink = generator().open(detached, false);
            } catch (IOException | PKCSException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            dataIn = new FilterInputStream(content) {
                public int read() throws IOException {
                    int c = in.read();
                    if (c >= 0) sink.write(c);
                    return c;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    int n = in.read(b, off, len);
                    if (n > 0) sink.write(b, off, n);
                    return n;
                }
            };
        } else {
            dataIn = content;
        }
        return dataIn;
    }

    /** Reads the detached signature for the data of this object. */
    public void decode(InputStream sig) throws PKCSParsingException, IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = sig.read(buf)) > 0; ) b.write(buf, 0, n);
        try {
            new CMSSignedData(b.toByteArray());
        } catch (CMSException | RuntimeException e) {
            throw new PKCSParsingException("cannot parse PKCS#7 SignedData: " + e.getMessage(), e);
        }
        signature = b.toByteArray();
    }

    /** Writes the ContentInfo (signing). */
    void writeTo(OutputStream os) throws PKCSException, IOException {
        byte[] buf = new byte[4096];
        if (mode == EXPLICIT) {
            InputStream in = getInputStream();
            while (in.read(buf) >= 0) { }
            sink.close();
            os.write(detached.toByteArray());
        } else {
            OutputStream out = generator().open(os, true);
            for (int n; (n = content.read(buf)) > 0; ) out.write(buf, 0, n);
            out.close();
        }
        os.flush();
    }

    public ObjectID getContentType() {
        return ObjectID.pkcs7_signedData;
    }

    /** Reads what is left of the content, so that its digests are complete, then takes the signers and certificates. */
    private void load() {
        if (signerInfos != null) return;
        signerInfos = new ArrayList<>();
        certHolders = new ArrayList<>();
        try {
            InputStream in = getInputStream();
            byte[] buf = new byte[4096];
            while (in.read(buf) >= 0) { }
            if (parser != null) {
                signerInfos.addAll(parser.getSignerInfos().getSigners());
                certHolders.addAll(parser.getCertificates().getMatches(null));
            } else if (signature != null) {
                Map<ASN1ObjectIdentifier, byte[]> hashes = new HashMap<>();
                for (int i = 0; i < digests.length; i++) hashes.put(new ASN1ObjectIdentifier(digestOids[i]), digests[i].digest());
                CMSSignedData sd = new CMSSignedData(hashes, signature);
                signerInfos.addAll(sd.getSignerInfos().getSigners());
                certHolders.addAll(sd.getCertificates().getMatches(null));
            }
        } catch (IOException | CMSException e) {
            signerInfos.clear();
        }
    }

    public SignerInfo[] getSignerInfos() {
        load();
        SignerInfo[] out = new SignerInfo[signerInfos.size()];
        for (int i = 0; i < out.length; i++) out[i] = new SignerInfo(signerInfos.get(i));
        return out;
    }

    public iaik.x509.X509Certificate[] getCertificates() {
        load();
        if (certHolders.isEmpty()) return null;
        List<iaik.x509.X509Certificate> out = new ArrayList<>();
        for (X509CertificateHolder h : certHolders) {
            try {
                out.add(new iaik.x509.X509Certificate(h.getEncoded()));
            } catch (IOException | CertificateException e) {
                // a certificate the JDK cannot read is left out
            }
        }
        return out.toArray(new iaik.x509.X509Certificate[0]);
    }

    /** Verifies signer i against its certificate in this SignedData and returns that certificate. */
    public iaik.x509.X509Certificate verify(int i) throws SignatureException {
        load();
        if (i < 0 || i >= signerInfos.size()) throw new SignatureException("no signer " + i);
        SignerInformation si = signerInfos.get(i);
        for (X509CertificateHolder h : certHolders) {
            if (si.getSID().match(h)) {
                try {
                    if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(h)))
                        throw new SignatureException("signature verification failed");
                    return new iaik.x509.X509Certificate(h.getEncoded());
                } catch (SignatureException e) {
                    throw e;
                } catch (Exception e) {
                    throw new SignatureException("signature verification failed: " + e.getMessage(), e);
                }
            }
        }
        throw new SignatureException("the certificate of signer " + i + " is not included");
    }

    /** Verifies signer i with the given public key. */
    protected void verify(int i, PublicKey key) throws SignatureException {
        load();
        if (i < 0 || i >= signerInfos.size()) throw new SignatureException("no signer " + i);
        try {
            SignerInformationVerifier v = new JcaSimpleSignerInfoVerifierBuilder().build(key);
            if (!signerInfos.get(i).verify(v)) throw new SignatureException("signature verification failed");
        } catch (SignatureException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureException("signature verification failed: " + e.getMessage(), e);
        }
    }
}
