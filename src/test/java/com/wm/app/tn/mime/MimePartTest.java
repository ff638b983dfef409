/*
 * Exercises MIME building and parsing, S/MIME signing and encryption, detached PKCS#7 signatures
 * and the certificate lookups that delivery uses, all driven through IData pipelines. The class
 * setup starts the server, makes two RSA key pairs with self-signed certificates, builds one plain
 * text message and adds a partner profile, which the teardown deletes; these statics are shared
 * across the tests. The helpers build and read pipelines, serialise a MimeData to bytes and read a
 * body part back as UTF-8 text. Most tests round-trip: build, write to bytes, parse from a fresh
 * stream, then compare with the source.
 */
package com.wm.app.tn.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.TestServer;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SecurityOps;
import com.wm.app.tn.db.SimpleSearchSupport;
import com.wm.app.tn.manage.DBPoolHelper;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.security.CertUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** MIME messages, S/MIME, PKCS#7 signatures and partners' certificates. */
public class MimePartTest {
    /**
     * CRLF line ends and non-ASCII letters let the round trips check both line handling and UTF-8
     * encoding; "second line" is the phrase the tamper and encryption checks look for.
     */
    static final String TEXT = "Hello S/MIME\r\nsecond line\r\nthird line \u00e4\u00f6\u00fc\r\n";
    /**
     * kp signs, and is the recipient of the plain encrypted messages; kp2 receives the
     * signed-and-encrypted message, serves as the wrong key, and is the key stored in the partner
     * keystore.
     */
    static KeyPair kp, kp2;
    /**
     * DER encodings of the self-signed certificates for kp and kp2, as the S/MIME and Sign
     * services take them.
     */
    static byte[] certBytes, cert2Bytes;
    /**
     * Single-part text/plain message built once in start; every signed or encrypted message here
     * is made from it.
     */
    static MimeData plain;
    /**
     * Stays null if adding the profile fails, which is why stop checks it before deleting.
     */
    static String pid;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // Set once, before any certificate is made or checked, and never cleared, so it holds for
        // every later test in the same JVM.
        System.setProperty("watt.security.cert.wmChainVerifier.trustByDefault", "true");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        kp = kpg.generateKeyPair();
        kp2 = kpg.generateKeyPair();
        certBytes = cert(kp, "Mime Partner A", 1).getEncoded();
        cert2Bytes = cert(kp2, "Mime Partner B", 1).getEncoded();
        // createMimeData with an empty pipeline puts a new message under mimeData; addBodyPart
        // then adds TEXT as UTF-8 bytes with a matching charset.
        IData pipe = p();
        Mime.createMimeData(pipe);
        plain = (MimeData) get(pipe, "mimeData");
        Mime.addBodyPart(p("mimeData", plain, "content", TEXT.getBytes(StandardCharsets.UTF_8), "contenttype", "text/plain; charset=UTF-8"));
        // The profile is added last, so pid is set only when all the key and message setup above
        // succeeded.
        pid = ProfileStore.addProfile(TestServer.partner("Mime Partner"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (pid != null) ProfileStore.deleteProfile(pid, true);
    }

    /**
     * Builds a self-signed certificate: subject and issuer are the same name, and the nanoTime
     * serial makes two certificates from one run differ. Validity starts a minute back so a check
     * made right away still passes, and ends days later; for example, days = 2 ends 172,800,000 ms
     * from now.
     */
    public static X509Certificate cert(KeyPair kp, String cn, int days) throws Exception {
        X500Name name = new X500Name("CN=" + cn + ",O=Test");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + days * 86400000L), name, kp.getPublic());
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    /**
     * Builds an IData from alternating key and value arguments; keys must be Strings, and an odd
     * count throws on kv[i + 1].
     */
    static IData p(Object... kv) {
        IData d = IDataFactory.create();
        for (int i = 0; i < kv.length; i += 2) ValuesEmulator.put(d, (String) kv[i], kv[i + 1]);
        return d;
    }

    static Object get(IData d, String k) {
        return ValuesEmulator.get(d, k);
    }

    /**
     * Serialises the whole message, headers included, into memory; new MimeData(InputStream) can
     * parse the result again.
     */
    static byte[] write(MimeData md) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Mime.writeToStream(p("mimeData", md, "outputStream", out));
        return out.toByteArray();
    }

    static String readAll(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Asks for body part content without naming a part or index, and decodes the returned stream
     * as UTF-8, the charset TEXT was added with.
     */
    static String content(MimeData md) throws Exception {
        IData pipe = p("mimeData", md);
        Mime.getBodyPartContent(pipe);
        return readAll((InputStream) get(pipe, "content"));
    }

    @Test
    public void mimeMessagesAreBuiltWrittenAndRead() throws Exception {
        assertEquals(TEXT, content(new MimeData(new ByteArrayInputStream(write(plain)))));

        // Subtype related gives a multipart message, and each addBodyPart adds one part: XML bytes
        // tagged with Content-ID <part1>, then four raw bytes given as a stream rather than an
        // array.
        IData pipe = p("subType", "related");
        Mime.createMimeData(pipe);
        MimeData mp = (MimeData) get(pipe, "mimeData");
        Mime.addMimeHeader(p("mimeData", mp, "mimeHeader", p("Subject", "test")));
        Mime.addBodyPart(p("mimeData", mp, "content", "<a/>".getBytes(), "contenttype", "application/xml", "mimeHeader", p("Content-ID", "<part1>")));
        // The zero byte and byte 255 check that binary content survives writing and parsing
        // unchanged.
        Mime.addBodyPart(p("mimeData", mp, "content", new ByteArrayInputStream(new byte[] {0, 1, 2, (byte) 255}), "contenttype", "application/octet-stream"));
        MimeData back = new MimeData(new ByteArrayInputStream(write(mp)));
        pipe = p("mimeData", back);
        Mime.getNumParts(pipe);
        // numParts comes back as a String, so it is compared with "2".
        assertEquals("2", get(pipe, "numParts"));
        // The part is looked up by contentID without the angle brackets its header was given.
        pipe = p("mimeData", back, "contentID", "part1");
        Mime.getBodyPartContent(pipe);
        assertEquals("<a/>", readAll((InputStream) get(pipe, "content")));
        // The index is zero-based and passed as a String: "1" selects the second, binary part.
        pipe = p("mimeData", back, "index", "1");
        Mime.getBodyPartContent(pipe);
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, ((InputStream) get(pipe, "content")).readAllBytes());
    }

    @Test
    public void partAddedToAReceivedBase64MessageKeepsTheFirstContent() throws Exception {
        byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
        // The MIME Base64 encoder wraps long lines with CRLF; the empty line ends the headers.
        String received = "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + java.util.Base64.getMimeEncoder().encodeToString(data) + "\r\n";
        MimeData md = new MimeData(new ByteArrayInputStream(received.getBytes(StandardCharsets.US_ASCII)));
        // multipart yes makes this single-part received message take a second part; part 0 must
        // still decode to the original bytes, not the Base64 text.
        Mime.addBodyPart(p("mimeData", md, "content", "<a/>".getBytes(), "contenttype", "application/xml", "multipart", "yes"));
        IData pipe = p("mimeData", md, "index", "0");
        Mime.getBodyPartContent(pipe);
        assertArrayEquals(data, ((InputStream) get(pipe, "content")).readAllBytes());
    }

    @Test
    public void signedMessagesAreVerifiedAndTamperingIsFound() throws Exception {
        // Signs with kp, naming its own certificate as signer and as the only certificate to
        // include.
        IData pipe = p("mimeSrc", plain, "privKey", kp.getPrivate().getEncoded(), "signerCert", certBytes,
                "certificates", new Object[] {certBytes}, "explicit", "true");
        SMime.createSignedData(pipe);
        byte[] signed = write((MimeData) get(pipe, "mimeData"));
        assertTrue(new MimeData(new ByteArrayInputStream(signed)).isSigned());
        // Verification parses from a fresh stream of the written bytes, as a receiver would.
        pipe = p("mimeSrc", new ByteArrayInputStream(signed));
        SMime.processSignedData(pipe);
        assertEquals("true", get(pipe, "verify"));
        assertEquals(TEXT, content((MimeData) get(pipe, "mimeData")));

        // ISO-8859-1 maps every byte to one char and back, and both words have six letters, so
        // only those bytes change; the message still parses, but the signature must no longer
        // verify.
        byte[] bad = new String(signed, StandardCharsets.ISO_8859_1).replace("second line", "secund line").getBytes(StandardCharsets.ISO_8859_1);
        pipe = p("mimeSrc", new ByteArrayInputStream(bad));
        SMime.processSignedData(pipe);
        assertEquals("false", get(pipe, "verify"));
    }

    @Test
    public void encryptedMessagesAreReadOnlyWithTheRecipientsKey() throws Exception {
        // Encrypted for kp's certificate only.
        IData pipe = p("mimeSrc", plain, "recipientCerts", new Object[] {certBytes});
        SMime.createEncryptedData(pipe);
        byte[] enc = write((MimeData) get(pipe, "mimeData"));
        assertTrue(new MimeData(new ByteArrayInputStream(enc)).isEncrypted());
        // The plain text must appear nowhere in the written bytes.
        assertFalse(new String(enc, StandardCharsets.ISO_8859_1).contains("second line"));
        pipe = p("mimeSrc", new ByteArrayInputStream(enc), "recipientCert", certBytes, "privKey", kp.getPrivate().getEncoded());
        SMime.processEncryptedData(pipe);
        assertEquals(TEXT, content((MimeData) get(pipe, "mimeData")));

        // kp2's key does not match recipientCert, so decrypting or reading the content must throw;
        // any Exception counts. Here mimeSrc is the raw byte array rather than a stream.
        try {
            pipe = p("mimeSrc", enc, "recipientCert", certBytes, "privKey", kp2.getPrivate().getEncoded());
            SMime.processEncryptedData(pipe);
            content((MimeData) get(pipe, "mimeData"));
            org.junit.Assert.fail("decrypted with another key");
        } catch (Exception expected) {
        }
    }

    @Test
    public void largeEncryptedBytesAreDecryptedThroughTemporarySpace() throws Exception {
        IData pipe = p("mimeSrc", plain, "recipientCerts", new Object[] {certBytes});
        SMime.createEncryptedData(pipe);
        byte[] enc = write((MimeData) get(pipe, "mimeData"));
        // A threshold of 100 bytes puts even this small message above it while useTSpace is set;
        // finally clears the property so the later tests run without it.
        System.setProperty("tn.BigDocThreshold", "100");
        try {
            pipe = p("mimeSrc", enc, "recipientCert", certBytes, "privKey", kp.getPrivate().getEncoded(), "useTSpace", "true");
            SMime.processEncryptedData(pipe);
            assertEquals(TEXT, content((MimeData) get(pipe, "mimeData")));
        } finally {
            System.clearProperty("tn.BigDocThreshold");
        }
    }

    @Test
    public void signedAndEncryptedMessagesAreOpenedAndVerified() throws Exception {
        // Signs with kp and encrypts for cert2Bytes; opening takes two steps, decrypting with kp2
        // (which reports signed as true) and then verifying the inner message.
        IData pipe = p("mimeSrc", plain, "privKey", kp.getPrivate().getEncoded(), "signerCert", certBytes,
                "recipientCerts", new Object[] {cert2Bytes}, "explicit", "true");
        SMime.createSignedAndEncryptedData(pipe);
        byte[] se = write((MimeData) get(pipe, "mimeData"));
        pipe = p("mimeSrc", new ByteArrayInputStream(se), "recipientCert", cert2Bytes, "privKey", kp2.getPrivate().getEncoded());
        SMime.processEncryptedData(pipe);
        assertEquals("true", get(pipe, "signed"));
        // The decrypted mimeData is passed straight back as mimeSrc for verification.
        pipe = p("mimeSrc", get(pipe, "mimeData"));
        SMime.processSignedData(pipe);
        assertEquals("true", get(pipe, "verify"));
        assertEquals(TEXT, content((MimeData) get(pipe, "mimeData")));
    }

    @Test
    public void detachedPkcs7SignaturesAreMadeAndVerified() throws Exception {
        byte[] data = "some document bytes\n".getBytes();
        // One signer, given as certificate chain, raw private key bytes and hash algorithm; since
        // the signature is detached, verify must be handed the same data again.
        IData si = p("certChain", new Object[] {certBytes}, "key", kp.getPrivate().getEncoded(), "hashAlgorithm", "SHA-1");
        IData pipe = p("signerInfo", new IData[] {si}, "data", data, "detachedSignature", "true");
        Sign.sign(pipe);
        byte[] sig = (byte[]) get(pipe, "signatureBytes");
        assertNotNull(sig);
        pipe = p("signature", sig, "data", data, "detachedSignature", "true");
        Sign.verify(pipe);
        assertEquals("verified", get(((IData[]) get(pipe, "signerInfo"))[0], "status"));
        // The same signature checked against other bytes must give any status but verified.
        pipe = p("signature", sig, "data", "other bytes".getBytes(), "detachedSignature", "true");
        Sign.verify(pipe);
        assertFalse("verified".equals(get(((IData[]) get(pipe, "signerInfo"))[0], "status")));
    }

    @Test
    public void digestOfAStoredDocumentsBodyCoversExactlyItsBytes() throws Exception {
        // Five thousand bytes of repeating a to z follow a short header; the digest must cover the
        // body alone.
        byte[] head = "Content-Type: text/plain\r\n\r\n".getBytes(StandardCharsets.US_ASCII), body = new byte[5000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) ('a' + i % 26);
        File f = File.createTempFile("mime", ".msg");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(head);
            out.write(body);
        }
        // The stream starts at head.length; with -1 as the end argument the test expects it to run
        // to the end of the file, since the digest must equal that of body.
        InputStream data = new SharedFileInputStream_WM(f.getPath()).newStream(head.length, -1);
        IData si = p("certChain", new Object[] {certBytes}, "key", kp.getPrivate().getEncoded());
        // createDigest yes makes sign also return messageDigest; no hashAlgorithm is given here,
        // and the expected value is the Base64 SHA-1 of the body.
        IData pipe = p("signerInfo", new IData[] {si}, "data", data, "signatureStream", new ByteArrayOutputStream(),
                "detachedSignature", "true", "createDigest", "yes");
        Sign.sign(pipe);
        assertEquals(java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-1").digest(body)),
                get(pipe, "messageDigest"));
    }

    @Test
    public void partnersCertificatesAreStoredAndHandedToDelivery() throws Exception {
        String me = ProfileStore.getMyID();
        // A sign record for the host with its private key; commit is called only when autocommit
        // is off, and the connection is released even if the insert fails.
        Connection conn = Datastore.getConnection();
        String id;
        try {
            id = SecurityOps.insertCertificateData(conn, new CertData(null, me, null, "sign", new byte[][] {certBytes}, kp.getPrivate().getEncoded()), false);
            if (!conn.getAutoCommit()) conn.commit();
        } finally {
            Datastore.releaseConnection(conn);
        }
        CertData stored = SecurityOps.getCertificateDataByCertID(id);
        assertArrayEquals(certBytes, stored.getCertChainBytes()[0]);
        // The stored record must give back the same chain bytes and, decoded, the same
        // certificate.
        assertEquals(CertUtil.bytesToCertificate(certBytes), stored.getNodeCert());

        // the services delivery calls: the owner's default applies to any partner
        IData out = Service.doInvoke("wm.tn.security", "getVerifyCertificate", p("senderId", me, "receiverId", "no-such-partner"));
        assertArrayEquals(certBytes, (byte[]) get(out, "certBytes"));
        out = Service.doInvoke("wm.tn.security", "getSigningKeyAndChain", p("senderID", me, "receiverID", "no-such-partner"));
        // Comparing RSA moduli checks the key material, whatever object the service hands back.
        assertEquals(((java.security.interfaces.RSAPrivateKey) kp.getPrivate()).getModulus(), ((java.security.interfaces.RSAPrivateKey) get(out, "key")).getModulus());
        assertArrayEquals(certBytes, ((byte[][]) get(out, "certChain"))[0]);
        // Roles reversed, with the host as receiver: only a sign usage was stored above, and the
        // service must return no certBytes.
        out = Service.doInvoke("wm.tn.security", "getEncryptCertificate", p("senderId", "no-such-partner", "receiverId", me));
        assertEquals(null, get(out, "certBytes"));
    }

    /** A PKCS12 file holding the partner's key (kp2) under "signer" with that certificate. */
    static void writeKeystore(File file, X509Certificate cert) throws Exception {
        // load(null, null) creates an empty keystore; the key and store passwords must match those
        // written to keystores.cnf below.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("signer", kp2.getPrivate(), "keypw".toCharArray(), new Certificate[] {cert});
        // Each call overwrites the file, which the renewal step relies on.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, "storepw".toCharArray());
        }
    }

    @Test
    public void certificatesKeptInAHostKeystoreAreReadByAlias() throws Exception {
        // start returns the server home directory, under whose config folder the keystore and its
        // configuration are written.
        File home = TestServer.start(), p12 = new File(home, "config/partner-keys.p12");
        writeKeystore(p12, CertUtil.bytesToCertificate(cert2Bytes));
        // Registers keystore alias partnerKeys with its file, type and both passwords.
        Files.write(new File(home, "config/keystores.cnf").toPath(), ("partnerKeys.file=config/partner-keys.p12\npartnerKeys.type=PKCS12\n"
                + "partnerKeys.storePassword=storepw\npartnerKeys.keyPassword=keypw\n").getBytes(StandardCharsets.ISO_8859_1));
        Hashtable<String, Object> usages = new Hashtable<>(), security = new Hashtable<>();
        // The partner's default usages map sign to a record naming keystore alias partnerKeys and
        // key alias signer rather than holding key bytes.
        usages.put("sign", new CertData(null, pid, null, "sign", "partnerKeys", "signer"));
        security.put("default", usages);
        CertUtil.setCertDataForPartner(security, pid, false, false, false);

        IData out = Service.doInvoke("wm.tn.security", "getSigningKeyAndChain", p("senderID", pid, "receiverID", ProfileStore.getMyID()));
        assertEquals(((java.security.interfaces.RSAPrivateKey) kp2.getPrivate()).getModulus(), ((java.security.interfaces.RSAPrivateKey) get(out, "key")).getModulus());
        assertArrayEquals(cert2Bytes, ((byte[][]) get(out, "certChain"))[0]);
        // An alias missing from the keystore does not throw: the record carries an error and no
        // private key.
        CertData unknown = new CertData(null, pid, null, "sign", "partnerKeys", "no-such-key");
        assertNotNull(unknown.getError());
        assertNull(unknown.getPrivateKey());
        assertTrue(CertUtil.isValidKeyStoreAndKey("partnerKeys", "signer"));
        assertFalse(CertUtil.isValidKeyStoreAndKey("partnerKeys", "no-such-key"));

        // the keystore file changes: it is loaded again and the start's listener updates the stored record,
        // giving its connection back
        X509Certificate renewed = cert(kp2, "Mime Partner B", 2);
        writeKeystore(p12, renewed);
        // Connections in use are counted before the lookup; an equal count afterwards shows the
        // record update gave its connection back.
        int used = DBPoolHelper.getUsedConnections();
        out = Service.doInvoke("wm.tn.security", "getSigningKeyAndChain", p("senderID", pid, "receiverID", ProfileStore.getMyID()));
        assertArrayEquals(renewed.getEncoded(), ((byte[][]) get(out, "certChain"))[0]);
        assertEquals(used, DBPoolHelper.getUsedConnections());
        Connection conn = Datastore.getConnection();
        try {
            // The first row stored for pid must carry the renewed certificate's expiry, exact to
            // the millisecond.
            Map row = (Map) SimpleSearchSupport.fetchtCertificateData(conn, null, pid, null, null, null, null).iterator().next();
            assertEquals(renewed.getNotAfter().getTime(), ((java.sql.Timestamp) row.get("EXPIRATIONDATE")).getTime());
        } finally {
            Datastore.releaseConnection(conn);
        }
    }
}
