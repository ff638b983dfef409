/* Stand-in for IAIK (iaik.security.smime): written from this project's callers. */
package iaik.security.smime;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;

/** Received enveloped content (application/pkcs7-mime enveloped-data); decrypting is done by the PKCS#7 classes. */
public class EncryptedContent {
    private final DataSource ds;

    public EncryptedContent(DataSource ds) {
        this.ds = ds;
    }

    /** Writes the content as received. */
    public void writeTo(OutputStream os) throws IOException {
        signed_content.copy(ds.getInputStream(), os);
    }
}
