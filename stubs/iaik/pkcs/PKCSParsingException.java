/* Stand-in for IAIK (iaik.pkcs): written from this project's callers. */
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {
    public PKCSParsingException(String msg) {
        super(msg);
    }

    public PKCSParsingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
