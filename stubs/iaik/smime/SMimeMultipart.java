/* Stand-in for IAIK (iaik.smime): written from this project's callers; a javax.mail MimeMultipart. */
package iaik.smime;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class SMimeMultipart extends MimeMultipart {
    public SMimeMultipart() {
        super();
    }

    public SMimeMultipart(DataSource ds) throws MessagingException {
        super(ds);
    }

    public SMimeMultipart(String subType) {
        super(subType);
    }
}
