/* Stand-in for IAIK (iaik.pkcs.pkcs7): written from this project's callers; PKCS#7 EnvelopedData is parsed (streamed) by BouncyCastle. */
package iaik.pkcs.pkcs7;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.asn1.cms.EnvelopedDataParser;
import org.bouncycastle.asn1.ASN1StreamParser;

/** Enveloped data read from its ContentInfo: the recipients and the encrypted content (decrypted as it is read). */
public class EnvelopedDataStream {
    private final List<RecipientInfo> recipients = new ArrayList<>();
    private final EncryptedContentInfoStream encryptedContentInfo;

    public EnvelopedDataStream(InputStream is) throws PKCSParsingException, IOException {
        try {
            ContentInfoParser ci = new ContentInfoParser((ASN1SequenceParser) new ASN1StreamParser(is).readObject());
            if (!CMSObjectIdentifiers.envelopedData.equals(ci.getContentType()))
                throw new PKCSParsingException("not PKCS#7 EnvelopedData: " + ci.getContentType());
            EnvelopedDataParser ed = new EnvelopedDataParser((ASN1SequenceParser) ci.getContent(org.bouncycastle.asn1.BERTags.SEQUENCE));
            ASN1SetParser set = ed.getRecipientInfos();
            EncryptedContentInfoParser eci;
            List<org.bouncycastle.asn1.cms.RecipientInfo> infos = new ArrayList<>();
            for (ASN1Encodable o; (o = set.readObject()) != null; )
                infos.add(org.bouncycastle.asn1.cms.RecipientInfo.getInstance(o.toASN1Primitive()));
            eci = ed.getEncryptedContentInfo();
            encryptedContentInfo = new EncryptedContentInfoStream(eci);
            for (org.bouncycastle.asn1.cms.RecipientInfo ri : infos)
                recipients.add(new RecipientInfo(ri, eci.getContentEncryptionAlgorithm()));
        } catch (ClassCastException | IllegalArgumentException | IllegalStateException e) {
            throw new PKCSParsingException("cannot parse PKCS#7 EnvelopedData: " + e.getMessage(), e);
        }
    }

    /** The recipient the certificate names, or null. */
    public RecipientInfo getRecipientInfo(iaik.x509.X509Certificate cert) {
        for (RecipientInfo r : recipients) if (r.isFor(cert)) return r;
        return null;
    }

    public EncryptedContentInfoStream getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    /** The decrypted content (after the content cipher is set up). */
    public InputStream getInputStream() {
        return encryptedContentInfo.getInputStream();
    }
}
