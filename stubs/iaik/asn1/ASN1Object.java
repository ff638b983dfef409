/* Stand-in for IAIK (iaik.asn1): written from this project's callers; ASN.1 values are carried over from/to BouncyCastle. */
package iaik.asn1;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Time;

/** An ASN.1 value; getValue gives its Java value (String OID, byte[], BigInteger, Date, ASN1Object[]). */
public abstract class ASN1Object {
    public abstract Object getValue();

    /** The BouncyCastle form of this value. */
    public ASN1Encodable toBC() {
        Object v = getValue();
        if (this instanceof ObjectID) return new ASN1ObjectIdentifier((String) v);
        if (this instanceof OCTET_STRING) return new DEROctetString((byte[]) v);
        if (this instanceof INTEGER) return new ASN1Integer((BigInteger) v);
        if (this instanceof UTCTime) return new Time((Date) v);
        ASN1Object[] comps = (ASN1Object[]) v;
        ASN1EncodableVector vec = new ASN1EncodableVector();
        for (ASN1Object c : comps) vec.add(c.toBC());
        return new DERSequence(vec);
    }

    /** Carries a BouncyCastle value over; null for values of other kinds. */
    public static ASN1Object fromBC(ASN1Encodable e) {
        if (e == null) return null;
        ASN1Primitive p = e.toASN1Primitive();
        if (p instanceof ASN1ObjectIdentifier) return new ObjectID(((ASN1ObjectIdentifier) p).getId());
        if (p instanceof ASN1OctetString) return new OCTET_STRING(((ASN1OctetString) p).getOctets());
        if (p instanceof ASN1Integer) return new INTEGER(((ASN1Integer) p).getValue());
        if (p instanceof ASN1UTCTime || p instanceof ASN1GeneralizedTime) return new UTCTime(Time.getInstance(p).getDate());
        if (p instanceof ASN1Sequence) {
            ASN1Sequence s = (ASN1Sequence) p;
            ASN1Object[] comps = new ASN1Object[s.size()];
            for (int i = 0; i < comps.length; i++) comps[i] = fromBC(s.getObjectAt(i));
            return new SEQUENCE(comps);
        }
        return null;
    }
}
