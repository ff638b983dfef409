/* Stand-in for IAIK (iaik.pkcs): written from this project's callers. */
package iaik.pkcs;

public class PKCSException extends Exception {
    public PKCSException(String msg) {
        super(msg);
    }

    public PKCSException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
