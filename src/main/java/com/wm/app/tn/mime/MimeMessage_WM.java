package com.wm.app.tn.mime;

import iaik.utils.LineOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.SharedInputStream;

/**
 * Message that can digest its own serialized bytes while writing them; the digest is kept for
 * getDigestBytes.
 */
public class MimeMessage_WM extends MimeMessage implements Digestable
{

  MessageDigestOutputStream _wrapper   = null;
  byte[]                    _digest    = null; 
  String                    _algorithm;
  boolean                   _digestHeader;
  String[]                  _headersToDigest;

  /**
   * Constructor for a MimeMessage parsed from the given InputStream.
   *
   * @param  session  the Session
   * @param  is       the Message input stream
   */
  public MimeMessage_WM(Session session, InputStream is) 
         throws MessagingException
  {
    super(session, is);
  }

  /**
   * Constructor for an empty message.
   * 
   * @param session
   */
  public MimeMessage_WM(Session session)
  {
    super(session);
  }

  public void setDigestInfo(String alg, boolean digestHeader, String[] headers)
                            throws NoSuchAlgorithmException
  {
    _digestHeader = digestHeader;
    // Header names are kept only when header digesting is on; otherwise the earlier list stays.
    if(digestHeader) _headersToDigest = headers;

    if(alg == null) 
    {
      _wrapper   =  null;
    }
    else _wrapper = new MessageDigestOutputStream(null, alg);

    //in case the MessagDigestOutputStream created above needs an encoding
    //it will be propagated when digestHeader is called on each sub part
    //and the getEncoding method is called

    _algorithm = alg;
  }

  /**
   * Overide writeTo
   */
  public void writeTo( OutputStream out ) throws IOException, 
                                                 MessagingException
  {
    writeTo(out, null);
  }

  public void writeTo( OutputStream out, String[] ignore) 
                       throws IOException, MessagingException
  {
    // With no algorithm set, the message is written normally and _digest keeps its previous value.
    if( _wrapper == null )
    {
      super.writeTo(out, ignore);
    }
    else _digest = writeTo(_wrapper, out, ignore);
  }

  /**
   * Writes through wrapper and returns the digest; with a null wrapper it writes normally and
   * returns null.
   */
  public byte[] writeTo( MessageDigestOutputStream wrapper, java.io.OutputStream out, String[] ignore ) 
                         throws IOException, MessagingException
  {
    if( wrapper != null )
    {
      wrapper.setOutputStream(out);

      // saveChanges must run before headers are read so updated headers such as Content-Type are
      // written and digested.
      if (!saved)
        saveChanges();
      LineOutputStream line_wrapper = new LineOutputStream(out);

      // Modified or empty messages go through the full part writer; below, the stored content is
      // copied without re-encoding.
      if (modified || (content == null && contentStream == null))
      {
        return MimeBodyPart_WM.writeToDigest(this, wrapper, line_wrapper, ignore, _digestHeader, _headersToDigest);
      }

      if(_digestHeader) 
        MimeBodyPart_WM.digestHeaders(this, wrapper, ignore, _headersToDigest);

      Enumeration nonMatchingHeaders = getNonMatchingHeaderLines(ignore);
      while (nonMatchingHeaders.hasMoreElements())
        line_wrapper.println((String) nonMatchingHeaders.nextElement());

      // Blank line separating headers from body, written raw, so header lines reach the digest
      // only through digestHeaders.
      line_wrapper.println();

      if (contentStream != null) 
      {
        // Optimization... if the InternetHeaders are the only thing
        // that have changed, we can write out the content we already
        // have rather then pulling it in and converting it to bytes.

        InputStream inputstream = ((SharedInputStream) contentStream).newStream(0L, -1L);
        byte[] buf = new byte[8192];
        int i;

        while ((i = inputstream.read(buf)) > 0)
          wrapper.write(buf, 0, i);
        inputstream.close();

        buf = null;
      } 
      else 
        wrapper.write(content);

      // Flush before reading the digest so buffered bytes are included.
      wrapper.flush();

      byte digest[] = wrapper.getDigest();

      return digest;
    }
    else writeTo(out, ignore);
    return null;
  }

  public byte[] getDigestBytes()
  {
    return _digest;
  }

  public void digestHeader(MimePart part) 
         throws IOException, javax.mail.MessagingException
  {
    MimeDataUtil.digestHeader(part, _wrapper, _digestHeader, _headersToDigest);
  }

  public InputStream getAStream() throws MessagingException
  {
    return getRawInputStream();
  }
}
