package com.wm.app.tn.mime;

import iaik.security.smime.EncryptedContent;
import iaik.security.smime.encrypted_content;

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
 * A wrapper class to encrypted_content to provide
 * streaming DataHandler for mime data
 *
 */
public class encrypted_content_wm implements DataContentHandler
{
  /**
   * Two handlers are held because content objects come from two separate iaik S/MIME packages;
   * writeTo picks the handler whose package matches the object's type.
   */
  encrypted_content old_ec = new encrypted_content();
  iaik.smime.encrypted_content new_ec = new iaik.smime.encrypted_content();

    /**
    * Returns an object that abtracts the encrypted data.
    * If data is compressed, the associated InputStream is returned;
    * else calls encrypted_content.
    * @exception   IOException
    */
    public Object getContent(DataSource ds) throws IOException {
        Object retval = null;
        String ct = ds.getContentType();
        ContentType contentType = null;

        try {
            boolean isCompressed = (MimeDataUtil._isCompressed(ct));

            // Compressed content skips the encrypted_content handler and is handed back as the raw
            // stream, so the caller gets undecoded bytes rather than an S/MIME object.
            if (isCompressed)
                retval = ds.getInputStream();
            else
            {
                // Reading always goes through old_ec; new_ec is used only when writing an
                // iaik.smime.EncryptedContent.
                retval = old_ec.getContent(ds);
            }

            return retval;
        } catch (ParseException pe) {
            throw new IOException(pe.getMessage());
        }
    }

    public  Object getTransferData(DataFlavor df, DataSource ds)
                                        throws IOException
    {
        // Transfer data and flavors come only from old_ec, whatever type was written.
        return old_ec.getTransferData(df,ds);
    }

    /**
     * Return an array of available DataFlavors of Multipart data.
     */
    public DataFlavor[] getTransferDataFlavors() {
        return old_ec.getTransferDataFlavors();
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
                    // read returns -1 only at end of stream; a 0-byte read writes nothing and
                    // loops again. The stream is not closed here, so the caller keeps ownership of
                    // it.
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
                // Types that match neither EncryptedContent class fall through to old_ec.
                if (obj instanceof EncryptedContent)
                old_ec.writeTo(obj, mimeType, os);
                else if (obj instanceof iaik.smime.EncryptedContent)
                    new_ec.writeTo(obj, mimeType, os);
                else
                    old_ec.writeTo(obj, mimeType, os);
            }
        } catch (ParseException pe) {
            throw new IOException(pe.getMessage());
        } catch (MessagingException me) {
            throw new IOException(me.getMessage());
        }
    }
}
