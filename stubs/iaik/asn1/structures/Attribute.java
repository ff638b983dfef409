/* Stand-in for IAIK (iaik.asn1.structures): written from this project's callers. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** A PKCS#9 attribute: a type and its values. */
public class Attribute {
    private final ObjectID type;
    private final ASN1Object[] values;

    public Attribute(ObjectID type, ASN1Object[] values) {
        this.type = type;
        this.values = values;
    }

    public ObjectID getType() {
        return type;
    }

    public ASN1Object[] getValue() {
        return values;
    }
}
