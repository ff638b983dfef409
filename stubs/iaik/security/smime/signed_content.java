/* Stand-in for IAIK (iaik.security.smime): written from this project's callers; a JavaBeans Activation content handler. */
package iaik.security.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/** Content handler for signed S/MIME types: reads them as SignedContent, writes any S/MIME content object. */
public class signed_content implements DataContentHandler {
    public Object getContent(DataSource ds) throws IOException {
        return new SignedContent(ds);
    }

    public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
        return getContent(ds);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { new ActivationDataFlavor(Object.class, "application/pkcs7-mime", "S/MIME content") };
    }

    public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
        try {
            if (obj instanceof Multipart) ((Multipart) obj).writeTo(os);
            else if (obj instanceof Part) ((Part) obj).writeTo(os);
            else if (obj instanceof SignedContent) ((SignedContent) obj).writeTo(os);
            else if (obj instanceof EncryptedContent) ((EncryptedContent) obj).writeTo(os);
            else if (obj instanceof iaik.smime.EncryptedContent) ((iaik.smime.EncryptedContent) obj).writeTo(os);
            else if (obj instanceof InputStream) copy((InputStream) obj, os);
            else if (obj instanceof byte[]) os.write((byte[]) obj);
            else throw new IOException("cannot write " + (obj == null ? "null" : obj.getClass().getName()) + " as " + mimeType);
        } catch (MessagingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    static void copy(InputStream in, OutputStream os) throws IOException {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) >= 0; ) os.write(buf, 0, n);
        } finally {
            in.close();
        }
    }
}
