/* Stand-in for IAIK (iaik.security.smime): written from this project's callers; a JavaBeans Activation content handler. */
package iaik.security.smime;

import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/** Content handler for application/pkcs7-mime: signed-data and certs-only read as SignedContent, the rest as EncryptedContent. */
public class encrypted_content extends signed_content {
    public Object getContent(DataSource ds) throws IOException {
        String type;
        try {
            type = new ContentType(ds.getContentType()).getParameter("smime-type");
        } catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
        boolean signed;
        if (type != null) {
            signed = type.equalsIgnoreCase("signed-data") || type.equalsIgnoreCase("certs-only");
        } else {
            InputStream in = ds.getInputStream();
            try {
                signed = ObjectID.pkcs7_signedData.equals(new ContentInfoStream(in).getContentType());
            } catch (PKCSParsingException e) {
                signed = false;
            } finally {
                in.close();
            }
        }
        return signed ? (Object) new SignedContent(ds) : new EncryptedContent(ds);
    }
}
