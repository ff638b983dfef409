/* Stand-in for IAIK (iaik.asn1.structures): written from this project's callers. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** An algorithm identifier (OID and optional parameters); equal when the OIDs are equal. */
public class AlgorithmID {
    public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption");
    public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5");
    public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1");
    public static final AlgorithmID des_CBC = new AlgorithmID("1.3.14.3.2.7", "DES-CBC");
    public static final AlgorithmID des_EDE3_CBC = new AlgorithmID("1.2.840.113549.3.7", "DES-EDE3-CBC");
    public static final AlgorithmID rc2_CBC = new AlgorithmID("1.2.840.113549.3.2", "RC2-CBC");
    public static final AlgorithmID rc4 = new AlgorithmID("1.2.840.113549.3.4", "RC4");
    public static final AlgorithmID rc5_CBC = new AlgorithmID("1.2.840.113549.3.9", "RC5-CBC");
    public static final AlgorithmID cast5_CBC = new AlgorithmID("1.2.840.113533.7.66.10", "CAST5-CBC");

    private static final AlgorithmID[] KNOWN = { rsaEncryption, md5, sha1, des_CBC, des_EDE3_CBC, rc2_CBC, rc4, rc5_CBC, cast5_CBC };

    private final String oid;
    private final String name;
    private final ASN1Object parameter;

    private AlgorithmID(String oid, String name) {
        this(oid, name, null);
    }

    private AlgorithmID(String oid, String name, ASN1Object parameter) {
        this.oid = oid;
        this.name = name;
        this.parameter = parameter;
    }

    /** The identifier read from a message, with its parameters. */
    public static AlgorithmID fromBC(AlgorithmIdentifier ai) {
        String oid = ai.getAlgorithm().getId();
        String name = oid;
        for (AlgorithmID k : KNOWN) if (k.oid.equals(oid)) name = k.name;
        return new AlgorithmID(oid, name, ASN1Object.fromBC(ai.getParameters()));
    }

    public ASN1ObjectIdentifier getOID() {
        return new ASN1ObjectIdentifier(oid);
    }

    public ASN1Object getParameter() {
        return parameter;
    }

    public boolean equals(Object o) {
        return o instanceof AlgorithmID && ((AlgorithmID) o).oid.equals(oid);
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public String toString() {
        return name;
    }
}
