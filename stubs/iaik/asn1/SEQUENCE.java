/* Stand-in for IAIK (iaik.asn1): written from this project's callers. */
package iaik.asn1;

public class SEQUENCE extends ASN1Object {
    private final ASN1Object[] components;

    public SEQUENCE(ASN1Object[] components) {
        this.components = components;
    }

    public ASN1Object getComponentAt(int i) {
        return components[i];
    }

    public Object getValue() {
        return components;
    }
}
