/* Stand-in for IAIK (iaik.security.smime): written from this project's callers. */
package iaik.security.smime;

import java.io.OutputStream;

/** Process-wide S/MIME settings: which content type names are written, and the canonicalizer for signed/encrypted entities. */
public class SMimeParameters {
    /** Turns a MIME entity's bytes into canonical form (CRLF line ends) as they are written. */
    public interface Canonicalizer {
        OutputStream canonicalize(OutputStream out);
    }

    private static volatile boolean newContentTypes = false;
    private static volatile Canonicalizer canonicalizer;

    /** true: application/pkcs7-mime and application/pkcs7-signature; false: the x-pkcs7 names. */
    public static void useNewContentTypes(boolean b) {
        newContentTypes = b;
    }

    public static boolean isUsingNewContentTypes() {
        return newContentTypes;
    }

    public static void setCanonicalizer(Canonicalizer c) {
        canonicalizer = c;
    }

    public static Canonicalizer getCanonicalizer() {
        return canonicalizer;
    }
}
