/* Stand-in for IAIK (iaik.smime): written from this project's callers; a javax.mail MimeBodyPart (the signature part of multipart/signed). */
package iaik.smime;

import javax.mail.internet.MimeBodyPart;

public class SMimeBodyPart extends MimeBodyPart {
    public SMimeBodyPart() {
        super();
    }
}
