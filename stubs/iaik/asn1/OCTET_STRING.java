/* Stand-in for IAIK (iaik.asn1): written from this project's callers. */
package iaik.asn1;

public class OCTET_STRING extends ASN1Object {
    private final byte[] value;

    public OCTET_STRING(byte[] value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
