package com.wm.app.tn.mime;

import iaik.utils.LineOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

/**
 * Extends MimeBodyPart to provide:
 * - digest and content writing
 * - partial MIME header signature
 */
public class MimeBodyPart_WM extends MimeBodyPart implements Digestable
{
  MessageDigestOutputStream _wrapper = null;
  byte[] _digest = null;

  String _algorithm;
  boolean _digestHeader;
  String[] _headersToDigest;

  /**
   * These are the headers digested by default when no list is given.
   */
  public static final String[] HEADERS_FOR_DIGEST = new String[] {
                                                       "Content-Type",
                                                       "Content-Transfer-Encoding",
                                                       "Content-Disposition"};

  /**
   * Constructor
   *
   * @param headers The headers
   * @param content The binary data
   * @throws javax.mail.MessagingException If derived content is no good.
   */
  public MimeBodyPart_WM(InternetHeaders headers, byte[] content)
      throws MessagingException
  {
   super(headers, content);
  }

  /**
   * Constructor
   *
   * @param in The InputStream
   *
   * @throws javax.mail.MessagingException If derived content is no good.
   */
  public MimeBodyPart_WM(InputStream in) throws MessagingException
  {
    super(in);
  }

  /**
   * Constructor
   */
  public MimeBodyPart_WM()
  {
    super();
  }

  @Override
  public void setDigestInfo(String alg, boolean digestHeader, String[] headersToDigest) throws NoSuchAlgorithmException
  {
    _digestHeader = digestHeader;
    _headersToDigest = headersToDigest;
    // A null algorithm turns digesting off, and writeTo falls back to the plain MimeBodyPart
    // output.
    if (alg == null)
      _wrapper = null;
    else
      _wrapper = new MessageDigestOutputStream(null, alg);

    _algorithm = alg;
  }

  /**
   * Writes this part, computing the digest when a digest algorithm has been set.
   */
  @Override
  public void writeTo(OutputStream out)
    throws IOException, MessagingException
  {
    if (_wrapper != null) {
      // The wrapper is created without a target stream, so it must be pointed at out on every
      // write before any bytes pass through it.
      _wrapper.setOutputStream(out);
      // null is passed for ignore, so every header in _headersToDigest is considered.
      _digest = writeToDigest(this, _wrapper, out, null, _digestHeader, _headersToDigest);
    }
    else
      super.writeTo(out);
  }

  @Override
  public byte[] getDigestBytes()
  {
    return _digest;
  }

  /**
   * Writes the headers of the part to the output stream and its encoded
   * content through the digest wrapper, optionally digesting the selected
   * headers first, and returns the resulting digest.
   *
   * @param mimepart The mime part
   * @param wrapper The wrapped stream.
   * @param out The output stream
   * @param ignore the list of headers to ignore
   * @param digestHeader whether headers are put into the digest
   * @param headersToDigest the headers to put into the digest
   * @return the digest
   *
   * @exception     IOException if an I/O error occurs
   * @exception     MessagingException if an error occurs writing this part
   */
  public static byte[] writeToDigest(MimePart mimepart, MessageDigestOutputStream wrapper, OutputStream out, String[] ignore, boolean digestHeader, String[] headersToDigest) throws IOException, MessagingException
  {
    LineOutputStream lineout = null;
    if (out instanceof LineOutputStream)
      lineout = (LineOutputStream)out;
    else
      lineout = new LineOutputStream(out);

    // Put part headers (or a subset) into digest stream
    if (digestHeader)
      digestHeaders(mimepart, wrapper, ignore, headersToDigest);

    // Header lines go straight to out, not through the wrapper, so they are never digested twice.
    // Only digestHeaders adds them to the digest, in canonical form.
    Enumeration nonMatching = mimepart.getNonMatchingHeaderLines(ignore);
    while (nonMatching.hasMoreElements())
      lineout.println((String)nonMatching.nextElement());

    // The blank line ends the header block and is written to out only.
    lineout.println();

    // The body is encoded into the wrapper, so the digest covers the encoded bytes just as they
    // are written, not the decoded content.
    OutputStream encodedOut = MimeUtility.encode(wrapper, mimepart.getEncoding());
    mimepart.getDataHandler().writeTo(encodedOut);
    encodedOut.flush(); // just in case

    return wrapper.getDigest();
  }

  public static void digestHeaders(MimePart mimepart, MessageDigestOutputStream wrapper, String[] ignore) throws IOException, MessagingException
  {
    MimeBodyPart_WM.digestHeaders(mimepart, wrapper, ignore, HEADERS_FOR_DIGEST);
  }

  public static void digestHeaders(MimePart mimepart, MessageDigestOutputStream wrapper, String[] ignore, String[] headersToDigest) throws IOException, MessagingException
  {
    try
    {
      if (headersToDigest != null) {
        for (int i = 0 ; i < headersToDigest.length ; i++)
        {
          boolean ignoreThis = false;
          // Names are matched case-insensitively; a name on the ignore list is left out of the
          // digest.
          for (int j = 0 ; ignore != null && j < ignore.length ; j++)
          {
            if (headersToDigest[i].equalsIgnoreCase(ignore[j]))
            {
              ignoreThis = true;
              break;
            }
          }
  
          if (!ignoreThis)
          {
            Enumeration hLines = mimepart.getMatchingHeaderLines(new String[] { headersToDigest[i] });
            while (hLines.hasMoreElements())
            {
              // Each header line is digested with CRLF endings, whatever line ending is used on
              // output.
              String msg = (String)hLines.nextElement() + '\r' + '\n';
              wrapper.update(msg.getBytes("UTF-8"));
            }
          }
        }
        // A closing CRLF, like the blank line after MIME headers, marks the end of the digested
        // headers. It is added only when a header list is given.
        char[] crlf = new char[] { '\r', '\n' };
        wrapper.update(new String(crlf).getBytes("UTF-8"));
      }
    }
    catch (UnsupportedEncodingException ignore2)
    {} // UTF-8 should be supported
  }

  @Override
  public void digestHeader(MimePart part) throws IOException, MessagingException
  {
    MimeDataUtil.digestHeader(part, _wrapper, _digestHeader, _headersToDigest);
  }

}
