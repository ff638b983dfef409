/* Stand-in for IAIK (iaik.asn1): written from this project's callers. */
package iaik.asn1;

/** An ASN.1 OBJECT IDENTIFIER, compared by its dotted value. */
public class ObjectID extends ASN1Object {
    public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3");
    public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5");
    public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1");
    public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2");

    private final String id;

    public ObjectID(String id) {
        this.id = id;
    }

    public Object getValue() {
        return id;
    }

    public String getID() {
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectID && ((ObjectID) o).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
