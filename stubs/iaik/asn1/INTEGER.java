/* Stand-in for IAIK (iaik.asn1): written from this project's callers (the value read from algorithm parameters). */
package iaik.asn1;

import java.math.BigInteger;

public class INTEGER extends ASN1Object {
    private final BigInteger value;

    public INTEGER(BigInteger value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
