/*
 * Extends SMimeMultipart so that writing the multipart can also compute a digest. setDigestInfo
 * creates a digesting stream for the chosen algorithm. writeTo sends output through that stream to
 * the real stream and stores the resulting digest, which getDigestBytes returns.
 */
package com.wm.app.tn.mime;

import iaik.smime.SMimeMultipart;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimePart;

public class SMimeMultipart_WM extends SMimeMultipart implements Digestable
{
  MessageDigestOutputStream _wrapper    = null;
  byte[]                    _digest     = null;  //Desired Hash
  String                    _algorithm;
  boolean                   _digestHeader;
  String[]                  _headersToDigest;

  /** 
   * Default constructor 
   */
  public SMimeMultipart_WM() 
  {
    super();
  }

   /**
    * Constructor taking a data source.
    */
  public SMimeMultipart_WM(DataSource ds) throws MessagingException 
  {
    super(ds);
  }

  /**
   * Constructor taking the mime subtype as a String.
   */
  public SMimeMultipart_WM(String subType) 
  {
    super(subType);
  }

  public void setDigestInfo( String alg, boolean digestHeader, 
                             String[] headersToDigest )
                             throws NoSuchAlgorithmException
  {
    // A null algorithm turns digesting off, so writeTo writes straight to out and leaves _digest
    // unchanged.
    _digestHeader    = digestHeader;
    _headersToDigest = headersToDigest;
    _algorithm = alg;

    if( alg == null )
    {
      _wrapper = null;
    }
    else _wrapper = new MessageDigestOutputStream(null, alg);
  }

  public void writeTo(OutputStream out)
                      throws IOException,
                             MessagingException
  {
    try
    {
      if( _wrapper != null )
      {
        // The target stream is set before writing, so the same wrapper forwards to whatever out
        // this call receives. The digest is read only after the whole multipart has passed through
        // it.
        _wrapper.setOutputStream(out);
        super.writeTo(_wrapper);
        _digest = _wrapper.getDigest();
      }
      else super.writeTo(out);
    }
    catch(java.io.IOException ioe)
    {
      throw ioe;
    }
    catch(javax.mail.MessagingException me)
    {
      throw me;
    }
  }

  public byte[] getDigestBytes()
  {
    return _digest;
  }

  public void digestHeader(MimePart part) 
         throws IOException, javax.mail.MessagingException
  {
    // Delegates to MimeDataUtil.digestHeader, which does nothing when no algorithm was set.
    MimeDataUtil.digestHeader(part, _wrapper, _digestHeader, _headersToDigest);
  }

  public MessageDigestOutputStream getDigestWrapper() {
    return _wrapper;
  }

  public static void main(String args[])
  {
  }
}
