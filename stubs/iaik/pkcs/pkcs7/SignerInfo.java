/* Stand-in for IAIK (iaik.pkcs.pkcs7): written from this project's callers; the signature is made and read by BouncyCastle. */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.SignerInformation;

/** One signer: to sign, the signer's certificate, digest algorithm, key and signed attributes; when read, the parsed signer. */
public class SignerInfo {
    IssuerAndSerialNumber issuer;
    AlgorithmID digestAlgorithm;
    PrivateKey key;
    Attribute[] attributes;
    SignerInformation parsed;

    public SignerInfo(IssuerAndSerialNumber issuer, AlgorithmID digestAlgorithm, PrivateKey key) {
        this.issuer = issuer;
        this.digestAlgorithm = digestAlgorithm;
        this.key = key;
    }

    SignerInfo(SignerInformation parsed) {
        this.parsed = parsed;
    }

    public void setAuthenticatedAttributes(Attribute[] attributes) {
        this.attributes = attributes;
    }

    public Attribute[] getAuthenticatedAttributes() {
        if (parsed == null) return attributes;
        AttributeTable table = parsed.getSignedAttributes();
        if (table == null) return null;
        List<Attribute> out = new ArrayList<>();
        for (org.bouncycastle.asn1.cms.Attribute a : toArray(table)) {
            ASN1Set vals = a.getAttrValues();
            ASN1Object[] v = new ASN1Object[vals.size()];
            for (int i = 0; i < v.length; i++) v[i] = ASN1Object.fromBC(vals.getObjectAt(i));
            out.add(new Attribute(new ObjectID(a.getAttrType().getId()), v));
        }
        return out.toArray(new Attribute[0]);
    }

    private static org.bouncycastle.asn1.cms.Attribute[] toArray(AttributeTable table) {
        org.bouncycastle.asn1.ASN1EncodableVector v = table.toASN1EncodableVector();
        org.bouncycastle.asn1.cms.Attribute[] a = new org.bouncycastle.asn1.cms.Attribute[v.size()];
        for (int i = 0; i < a.length; i++) a[i] = org.bouncycastle.asn1.cms.Attribute.getInstance((ASN1Encodable) v.get(i));
        return a;
    }
}
