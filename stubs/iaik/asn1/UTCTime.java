/* Stand-in for IAIK (iaik.asn1): written from this project's callers (the value of a signing time). */
package iaik.asn1;

import java.util.Date;

public class UTCTime extends ASN1Object {
    private final Date value;

    public UTCTime(Date value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
