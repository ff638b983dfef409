/* Stand-in for IAIK (iaik.asn1.structures): written from this project's callers. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.UTCTime;

import java.util.Date;

/** A time value (UTCTime/GeneralizedTime). */
public class ChoiceOfTime {
    private final Date date;

    /** The current time. */
    public ChoiceOfTime() {
        this.date = new Date();
    }

    public ChoiceOfTime(ASN1Object obj) {
        if (!(obj != null && obj.getValue() instanceof Date)) throw new IllegalArgumentException("not a time value");
        this.date = (Date) obj.getValue();
    }

    /**
     * Always UTCTime in this stub; IAIK writes GeneralizedTime for dates from 2050 on.
     */
    public ASN1Object toASN1Object() {
        return new UTCTime(date);
    }

    public Date getDate() {
        return date;
    }
}
