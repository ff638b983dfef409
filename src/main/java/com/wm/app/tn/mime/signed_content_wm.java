package com.wm.app.tn.mime;

import iaik.security.smime.SignedContent;
import iaik.security.smime.signed_content;
import iaik.smime.JMailSMimeSigned;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParseException;

/**
 * A wrapper class to signed_content to provide
 * streaming DataHandler for mime data
 *
 */
public class signed_content_wm implements DataContentHandler
{
  /**
   * As with the encrypted handler, two handlers cover the two iaik S/MIME packages; writeTo
   * dispatches on the object's type.
   */
  signed_content old_sc = new signed_content();
  iaik.smime.signed_content new_sc = new iaik.smime.signed_content();

    /**
    * Returns an object that abtracts the signed data.
    * If data is compressed, the associated InputStream is returned;
    * else calls signed_content.
    * @exception   IOException
    */
    public Object getContent(DataSource ds) throws IOException {
        Object retval = null;
        String ct = ds.getContentType();

        ContentType contentType = null;

        try {
            boolean isCompressed = (MimeDataUtil._isCompressed(ct));

            // Compressed data is returned as the DataSource's raw stream and is never parsed as
            // signed content.
            if (isCompressed)
                retval = ds.getInputStream();
            else
            {
                // Only old_sc parses incoming content; new_sc is used solely for writing.
                retval = old_sc.getContent(ds);
            }

            return retval;
        } catch (ParseException pe) {
            throw new IOException(pe.getMessage());
        }
    }

    public  Object getTransferData(DataFlavor df, DataSource ds)
                                        throws IOException
    {
        return old_sc.getTransferData(df,ds);
    }

    /**
     * Return an array of available DataFlavors of Multipart data.
     */
    public DataFlavor[] getTransferDataFlavors() {
        return old_sc.getTransferDataFlavors();
    }

    /**
     * Writes the ByteArrayInputStream as high performance block
     * read writes to the stream, for compression.
     * Uses MimePart writeTo for  MimePart like MimeDataSource
     * @exception IOException
     */
    public void writeTo(Object obj, String mimeType, OutputStream os)
        throws IOException
    {
    ContentType contentType = null;

        try {
            boolean isCompressed = MimeDataUtil._isCompressed(mimeType);

            if (isCompressed)
            {
                //If data is ByteArrayInputStream, block read/write
                //If data is MIME, use writeTo
                if (obj instanceof InputStream)
                {
                    int nbytes = 0;
                    byte buffer[] = new byte[2048];
                    InputStream instream = (InputStream) obj;
                    nbytes = instream.read(buffer);
                    // Copies until read returns -1 in 2048-byte blocks; the input stream is left
                    // open for the caller.
                    while(nbytes >= 0) {
                        os.write(buffer,0,nbytes);
                        nbytes = instream.read(buffer);
                    }
                }
                else
                {
                    ((MimePart)obj).writeTo(os);
                }
            }
            else
            {
                // The order matters only when a class could match more than one check; the first
                // match wins. Both JMailSMimeSigned types go to the handler from their own
                // package, and any other object defaults to old_sc.
                if (obj instanceof SignedContent)
                    old_sc.writeTo(obj, mimeType, os);
                else if (obj instanceof iaik.smime.SignedContent)
                    new_sc.writeTo(obj, mimeType, os);
                else if (obj instanceof JMailSMimeSigned)
                    new_sc.writeTo(obj, mimeType, os);
                else if (obj instanceof iaik.security.smime.JMailSMimeSigned)
                    old_sc.writeTo(obj, mimeType, os);
                else
                    old_sc.writeTo(obj, mimeType, os);
            }
        } catch (ParseException pe) {
            throw new IOException(pe.getMessage());
        } catch (MessagingException me) {
            throw new IOException(me.getMessage());
        }

    }
}
