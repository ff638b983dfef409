package com.wm.app.tn.mime;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * Provides services to support creating MIME messages, unpacking MIME
 * messages, and to add and retrieve body parts to a MIME message.
 */
public class Mime
{
  /**
   * The security provider.
   */
  public static final String SECURITY_PROVIDER = "IAIK";

  /**
   * The MimeData object
   */
  public static final String MIMEMSG = "mimeData";
  
  /**
   * The subtype
   */
  public static final String SUBTYPE = "subType";

  /**
   * The mime header field
   */
  public static final String HEADER = "mimeHeader";

  /**
   * The content type header field
   */
  public static final String CTYPE = "contentType";

  /**
   * The primary content type
   */
  public static final String PCTYPE = "primContentType";

  /**
   * The sub content type
   */
  public static final String SCTYPE = "subContentType";

  /**
   * The content id header field
   */
  public static final String CID = "contentID";

  /**
   * The description field
   */
  public static final String CDESCRIPTION = "description";

  /**
   * The content transfer encoding field
   */
  public static final String ENCODING = "encoding";

  /**
   * The content
   */
  public static final String CONTENT = "content";

  /**
   * The description
   */
  public static final String DESC = "description";

  /**
   * The multipart indicator
   */
  public static final String MULTIPART = "multipart";

  /**
   * The replace indicator
   */
  public static final String REPLACE = "replace";

  /**
   * The ignore mime version header field
   */
  public static final String IGNORE_MIME_VERSION = "ignoreMimeVersion";

  /**
   * Indicates whether the mime message is from an envelope stream
   */
  public static final String ISENVSTREAM = "isEnvStream";

  /**
   * The content type
   */
  public static final String TYPE = "contenttype";

  /**
   * The index
   */
  public static final String INDEX = "index";

  /**
   * The number of parts
   */
  public static final String NUMPARTS = "numParts";

  /**
   * The mime stream
   */
  public static final String STREAM = "stream";

  /**
   * The output stream
   */
  public static final String OUTSTREAM = "envStream";

  /**
   * Indicates whether the message is encrypted
   */
  public static final String ENCRYPTED = "encrypted";

  /**
   * Indicates whether the message is signed
   */
  public static final String SIGNED = "signed";

  /**
   * Indicates whether the message is just a certificate
   */
  public static final String CERTSONLY = "certsOnly";

  /**
   * Indicates whether the message is multipart
   */
  public static final String CREATE_MP = "createMultipart";

  /**
   * The output stream
   */
  public static final String OUTPUT_STREAM = "outputStream";

  /**
   * Indicates whether to create a digest
   */
  public static final String CREATE_DIGEST = "createDigest";

  /**
   * The digest algorithm
   */
  public static final String DIGEST_ALGORITHM = "digestAlgorithm";

  /**
   * The major code passed along with error codes
   */
  private static final int iMajor = 1;

  // exception string

  private static final String ERR_CREATE_MIME_NOT_INPUT_STREAM = "3101";
  /**
   * Error codes are passed with iMajor to MimeDataUtil.throwException and are not shown as text
   * here, so a changed code changes what callers see.
   */
  private static final String ERR_ADD_PART_NO_MIMEMSG          = "3102";
  private static final String ERR_ADD_PART_NO_CONTENT          = "3103";
  private static final String ERR_ADD_PART_BADTYPE             = "3104";
  private static final String ERR_NOT_INT                      = "3105";
  private static final String ERR_NO_OUTPUT_STREAM             = "3106";
  private static final String ERR_BAD_ALGORITHM                = "3107";
  private static final String ERR_MIME_DATA_REQUIRED           = "3108";
  private static final String ERR_HEADER_NAME_REQUIRED         = "3109";
  private static final String ERR_HEADERS_LOST                 = "3110";
  private static final String ERR_IO                           = "3111";
  private static final String ERR_NO_ALGORITHM                 = "3112";

  // messages

  private static final String LAST_MESSAGE = "Last Message";

  /**
   * This service creates a MimeData object
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void createMimeData(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    // input
    InputStream input = null;
    // When "input" is present, subType and header are ignored; a message is built either from a
    // stream or from a subtype and header, never from both.
    String subType = null;
    IData header = null;
    IDataCursor cursor = in.getCursor();
    if (cursor.first("input"))
    {
      Object value = cursor.getValue();
      if (value instanceof InputStream)
      {
        input = (InputStream) value;
      }
      else
      {
        cursor.destroy();
        // Any value other than an InputStream under "input" is rejected, including byte arrays,
        // which addBodyPart does accept.
        MimeDataUtil.throwException(Mime.iMajor, ERR_CREATE_MIME_NOT_INPUT_STREAM);
      }
    }
    else
    {
      if (cursor.first(SUBTYPE))
      {
        subType = IDataUtil.getString(cursor);
      }
      if (cursor.first(HEADER))
      {
        header = (IData) cursor.getValue();
      }

    }
    cursor.destroy();

    // work

    MimeData msg = null;

    // A null stream with no subType or header still builds a MimeData, from two nulls.
    if (input != null)
      msg = new MimeData(input);
    else
      msg = new MimeData(subType, header);

    // output

    if (msg != null)
    {
      ValuesEmulator.put(in, MIMEMSG, msg);
      // Only messages parsed from a stream get the signed, encrypted and certsOnly flags; a newly
      // built message leaves them unset.
      if (input != null)
        checkSMime(msg, in);
    }
  }

  /**
   * This service adds a MIME header to a MimeData object
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void addMimeHeader(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cursor = in.getCursor();
    Object msg = null;
    IData hdr = null;
    try {
    if (cursor.first(MIMEMSG))
    {
      msg = cursor.getValue();
    }
    if (cursor.first(HEADER))
    {
      hdr = (IData) cursor.getValue();
      // A null header entry is skipped, so the message keeps its current headers.
      if (hdr != null)
      {
        // For multi part mime messages 'Content-Transfer-Encoding' is not applicable.

        if ((msg instanceof MimeData) && ((MimeData) msg)._isMultipart)
        {
          IDataCursor cur = hdr.getCursor();
          // Only the first of the two spellings is removed; if both spellings are present, the
          // lowercase one stays.
          if (cur.first("Content-Transfer-Encoding"))
            ValuesEmulator.remove(hdr, "Content-Transfer-Encoding");
          else if (cur.first("content-transfer-encoding"))
            ValuesEmulator.remove(hdr, "content-transfer-encoding");
          cur.destroy();
        }

        ((MimeData) msg).setHeaders(hdr);
      }
    }
    }finally {
    cursor.destroy();
    }
  }

  /**
   * This service removes the headers from a Mime Data object
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void removeHeader(IData in)
    throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cur = in.getCursor();
    try{
      if (cur.first("mimeData"))
      {
        MimeData md = (MimeData) cur.getValue();
        // When toRemove is absent nothing happens, and no error is raised.
        if (cur.first("toRemove"))
        {
          String toRemove = (String)cur.getValue();
          md.removeHeader(toRemove);
        }
      }
    }
    finally {
      cur.destroy();
    }
  }

  /**
   * This service resets the headers on a MimeData object.  After calling
   * this service, any previous headers on the object will be lost.
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void resetMimeHeader(IData in)
    throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cursor = in.getCursor();
    Object msg = null;
    IData hdr = null;
    try {
    if (cursor.first(MIMEMSG))
    {
      msg = cursor.getValue();
    }
    if (cursor.first(HEADER))
    {
      hdr = (IData) cursor.getValue();
      // Unlike addMimeHeader, an absent or wrong-typed message is skipped quietly here.
      if ((msg instanceof MimeData) && (hdr != null))
      {
        ((MimeData) msg).resetHeaders(hdr);
      }
    }
    }
    finally {
      cursor.destroy();
    }
  }

  /**
   * This method adds a body part to a MIME message
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void addBodyPart(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    // input no mime
    MimeData msg = null;
    Object content = null;
    IData header = null;
    IDataCursor cursor = in.getCursor();
    // The casts fail with ClassCastException when the pipeline holds a value of another type under
    // these keys.
    msg = (MimeData) getValue(cursor, MIMEMSG);
    content = getValue(cursor, CONTENT);
    header = (IData) getValue(cursor, HEADER);

    // exception

    if ((msg == null) || (content == null))
    {
      if (msg == null)
      {
        MimeDataUtil.throwException(Mime.iMajor, ERR_ADD_PART_NO_MIMEMSG);
      }
      else if (content == null)
      {
        MimeDataUtil.throwException(Mime.iMajor, ERR_ADD_PART_NO_CONTENT);
      }
      // Unreachable when throwException always throws; it keeps the null checks below safe if it
      // ever returns.
      return;
    }

    // input
    
    String multipart = (String) getValue(cursor, MULTIPART);
    String replacestr = (String) getValue(cursor, REPLACE);
    String ignoreMimeVersionStr = (String) getValue(cursor, IGNORE_MIME_VERSION);
      
    
    
    String type = (String) getValue(cursor, TYPE);
    String encoding = (String) getValue(cursor, ENCODING);

    if ((type == null) && (header != null))
    {
      header.getCursor();
    }

    // work
    boolean isEnvStream = false;
    boolean replace = false;
    // Only "yes", in any case, turns these flags on; any other value or a missing value leaves
    // them false.
    if (replacestr != null && replacestr.equalsIgnoreCase("yes"))
      replace = true;
    boolean mpart = false;
    if (multipart != null && multipart.equalsIgnoreCase("yes"))
      mpart = true;

    // ignoreMimeVersion defaults to true and is turned off only by an explicit "no", the reverse
    // of the flags above.
    boolean ignoreMimeVersion = true;
    if (ignoreMimeVersionStr != null && ignoreMimeVersionStr.equalsIgnoreCase("no"))
      ignoreMimeVersion = false;
    
    InputStream contentStream = null;
    if (content instanceof InputStream)
    {
      contentStream = (InputStream) content;
      msg.addBodyPart(contentStream, mpart, replace, header, type, encoding, ignoreMimeVersion);
    }
    else if (content instanceof byte[])
    {
      contentStream = new ByteArrayInputStream((byte[]) content);
      msg.addBodyPart(contentStream, mpart, replace, header, type, encoding, ignoreMimeVersion);
    }
    else if (content instanceof MimeData)
    {
      // A nested MimeData ignores header, type and encoding; only the stream forms pass them on.
      msg.addBodyPart((MimeData) content, mpart, replace, ignoreMimeVersion);
    }
    else if (content != null)
    {
      String[] errMsg = {content.getClass().getName()};

      MimeDataUtil.throwException(Mime.iMajor, ERR_ADD_PART_BADTYPE, errMsg);
    }
    else
    {
      // Unreachable, since content was checked for null above.
      MimeDataUtil.throwException(Mime.iMajor, ERR_ADD_PART_NO_CONTENT);
    }
  }

  /**
   * This service retrieves a MIME header from a MimeData object
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void getMimeHeader(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cursor = in.getCursor();
    try{
    if (cursor.first(MIMEMSG))
    {
      MimeData msg = (MimeData) cursor.getValue();

      // work

      IData hdrData = msg.getHeaders();

      // output

      if (hdrData != null)
      {
        // make a copy of header data
        //  clone for internal header data
        IData hdr = IDataUtil.clone(hdrData);
        // The clone gives the caller a copy, so edits to the output header do not change the
        // message.
        ValuesEmulator.put(in, HEADER, hdr);
      }
    } // if first MimeData
    }
    finally
    {
      cursor.destroy();
    }
  }

  /**
   * This service returns the number of parts in a MIME message
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void getNumParts(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cursor = in.getCursor();
    try{
    if (cursor.first(MIMEMSG))
    {
      MimeData msg = (MimeData) cursor.getValue();

      // work

      int numParts = msg.getPartCount();

      // output

      ValuesEmulator.put(in, NUMPARTS, Integer.toString(numParts));

    } // if first MimeData

    }finally {
    cursor.destroy();
    }
  }

  /**
   * Returns the header for a particular part of a MimeData message
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void getBodyPartHeader(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cursor = in.getCursor();
    try{
    if (cursor.first(MIMEMSG))
    {
      int index = -1;
      String cid = null;
      MimeData msg = (MimeData) cursor.getValue();

      // input

      // make sure there is INDEX && INDEX is integer string
      if (cursor.first(INDEX))
      {
        // Any value that cannot be read as an integer, and an explicit -1, both map to
        // ERR_NOT_INT.
        index = IDataUtil.getInt(cursor, -1);
        if (index == -1)
        {
          MimeDataUtil.throwException(Mime.iMajor, ERR_NOT_INT);
        }
      }

      MimeData part = null;
      // contentID wins over index when both are given; with neither, index stays -1 and the lookup
      // receives -1.
      if (cursor.first(CID))
      {
        cid = IDataUtil.getString(cursor);
        part = msg.getBodyPart(cid);
      }
      else
      {
        part = msg.getBodyPart(index);
      }
      
      // work
      if (part != null)
      {
        IData hdrData = part.getHeaders();
  
        // output
  
        if (hdrData != null)
        {
          // Unlike getMimeHeader, the part's header IData is returned without a clone, so changes
          // made by the caller reach the part.
          ValuesEmulator.put(in, HEADER, hdrData);
        }
      }// if part is not null
    } // if first MimeData
    }
    finally
    {
    cursor.destroy();
    }
  }

  /**
   * This service returns the content type of a MIME message
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void getContentType(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cursor = in.getCursor();
    try
    {
      if (cursor.first(MIMEMSG))
      {
        MimeData msg = (MimeData) cursor.getValue();

        // work

        if (msg != null)
        {
          String ctype = msg.getContentType();

          // output
          if (ctype != null)
            ValuesEmulator.put(in, CTYPE, ctype);
        }
      } // if first MimeData
    }
    finally
    {
      cursor.destroy();
    }
  }

  /**
   * This service returns the primary content type of a MIME message, for
   * example <tt>multipart/mixed</tt> would return <tt>multipart</tt>.
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void getPrimaryContentType(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cursor = in.getCursor();
    try{
    if (cursor.first(MIMEMSG))
    {
      MimeData msg = (MimeData) cursor.getValue();

      // work
      String ctype = msg.getPrimaryContentType();

      // output
      if (ctype != null)
        ValuesEmulator.put(in, PCTYPE, ctype);

    } // if first MimeData

    }finally
    {
    cursor.destroy();
    }
  }

  /**
   * This service puts the parameters of a header of a MimeData object into
   * an IData.
   * For example, say a MimeData object had an output stream object from a
   * previous service with the following header information:
   * <p><I>Content-Type: application/octet-stream; x-cdc=envelope-wrapped;
   * name=test</I>
   * <p>This service would accept that mime data object as in input and put
   * the content and value of the x-cdc and name header parameters into the
   * parameters output IData.  The key/values returned would be:
   * <p><I>x-cdc: envelope-wrapped</I><br>
   * <I>name: test</I>
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void getParameterList(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cur = in.getCursor();
    try
    {
      // input

      MimeData mimeData = null;
      String headerName = null;

      if (cur.first(MIMEMSG))
      {
        mimeData = (MimeData) cur.getValue();
      }
      else
      {
        MimeDataUtil.throwException(Mime.iMajor, ERR_MIME_DATA_REQUIRED);
      }

      if (cur.first("headerName"))
      {
        headerName = (String) cur.getValue();
      }
      else
      {
        // headerName is required but is not passed on; getParameterList reads the message's own
        // headers.
        MimeDataUtil.throwException(Mime.iMajor, ERR_HEADER_NAME_REQUIRED);
      }

      // work

      IData parameters = mimeData.getParameterList();

      // output

      if (cur.first("parameters"))
      {
        // An existing "parameters" entry is overwritten in place, so a stale value is never left
        // beside the new one.
        cur.setValue(parameters);
      }
      else
      {
        cur.insertAfter("parameters", parameters);
      }

    }
    finally
    {
      cur.destroy();
    }
  }

  /**
   * This service returns the sub content type of a MIME message, for
   * example <tt>multipart/mixed</tt> would return <tt>mixed</tt>.
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void getSubContentType(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cursor = in.getCursor();
    try
    {
      if (cursor.first(MIMEMSG))
      {
        MimeData msg = (MimeData) cursor.getValue();

        // work
        String ctype = msg.getSubContentType();

        // output
        if (ctype != null)
          ValuesEmulator.put(in, SCTYPE, ctype);
      } // if first MimeData
    }
    finally
    {
      cursor.destroy();
    }
  }

  /**
   * This service retrieves the content of a MIME message
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void getBodyPartContent(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cursor = in.getCursor();
    try{
      
    if (cursor.first(MIMEMSG))
    {
      // input
      int index = -1;
      String cid = null;
      MimeData msg = (MimeData) cursor.getValue();

      // make sure there is INDEX && INDEX is integer string
      if (cursor.first(INDEX))
      {
        // Same index rules as getBodyPartHeader: -1 or a non-integer is an error, and contentID
        // takes precedence.
        index = IDataUtil.getInt(cursor, -1);
        if (index == -1)
          MimeDataUtil.throwException(iMajor, ERR_NOT_INT);
      }

      MimeData bodyPart = null;
      if (cursor.first(CID))
      {
        cid = IDataUtil.getString(cursor);
        bodyPart = msg.getBodyPart(cid);
      }
      else
      {
        bodyPart = msg.getBodyPart(index);
      }

      // work

      if (bodyPart != null)
      {
        
        Object content = bodyPart.getInputStream();

        // output
        ValuesEmulator.put(in, CONTENT, content);
        ValuesEmulator.put(in, "bodyPart", bodyPart);
        // The S/MIME flags describe the body part, and they replace any flags already set for the
        // enclosing message.
        checkSMime(bodyPart, in);
      }
    } // if first MimeData

    }finally
    {
    cursor.destroy();
    }
  }

  /**
   * This service returns the size of a MIME message
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void getSize(IData in)
      throws com.wm.app.b2b.server.ServiceException
  {
    // input
    IDataCursor cur = in.getCursor();
    MimeData msg = null;

    if (cur.first(MIMEMSG))
    {
      msg = (MimeData) cur.getValue();
    }

    if (msg == null)
    {
      // The cursor here is never destroyed, neither on this error nor on success.
      MimeDataUtil.throwException(iMajor, ERR_MIME_DATA_REQUIRED);
    }

    // work

    int size = msg.getSize();

    String sSize = String.valueOf(size);

    // output
    if (cur.first("partSize"))
    {
      // The size is returned as a string, like numParts and bytesWritten.
      cur.setValue(sSize);
    }
    else
    {
      cur.insertAfter("partSize", sSize);
    }

  }

  /**
   * This service sets the digest algorithm on a MIME message
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void setDigestAlgorithm(IData in)
    throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cur = in.getCursor();

    try {
      if (cur.first(MIMEMSG))
      {
        MimeData md = (MimeData)cur.getValue();
        // SHA-1 is the default when no digestAlgorithm is supplied.
        String alg = "SHA-1";

        if (cur.first("digestAlgorithm"))
          alg = (String)cur.getValue();

        boolean digestHeader = true;
        String[] headersToDigest = MimeBodyPart_WM.HEADERS_FOR_DIGEST;
        // digestAllHeaders and headersToDigest are only read when digestHeader is present; without
        // it, the default header list is used.
        if (cur.first("digestHeader"))
        {
          String yesNo = (String)cur.getValue();
          if ("no".equalsIgnoreCase(yesNo))
            digestHeader = false;

          // digestAllHeaders=yes takes priority over an explicit headersToDigest list.
          // getAllHeaders returns null for a message with no headers.
          if (cur.first("digestAllHeaders") && "yes".equalsIgnoreCase((String)cur.getValue()))
            headersToDigest = getAllHeaders(md);
          else if (cur.first("headersToDigest"))
            headersToDigest = (String[])cur.getValue();
        }

        md.setDigestInfo(alg, digestHeader, headersToDigest);

      }
    } finally {
      cur.destroy();
    }
  }

  /**
   * This service returns the digest of a MIME message
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void getDigest(IData in)
    throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cur = in.getCursor();

    try {
      if (cur.first(MIMEMSG))
      {
        MimeData md = (MimeData)cur.getValue();

        byte[] digestBytes = md.getDigest();

        if (digestBytes != null)
        {
          String digest = new String(Base64.encode(digestBytes), "UTF-8");
          if (cur.first("messageDigest"))
            cur.setValue(digest);
          else
            cur.insertAfter("messageDigest", digest);
        }
      }
    } catch (UnsupportedEncodingException ignore) {
    } finally {
      cur.destroy();
    }
  }

  /**
   * This service writes a MimeData to a stream
   *
   * @param in IData input paramater
   * @throws ServiceException Exception thrown by the service
   */
  public static final void writeToStream(IData in)
    throws com.wm.app.b2b.server.ServiceException
  {
    IDataCursor cur = in.getCursor();

    try {
      if (cur.first(MIMEMSG))
      {
        MimeData msg = (MimeData)cur.getValue();

        // output stream
        OutputStream stream = null;
        boolean createDigest = false;
        boolean digestHeader = true;
        String[] headersToDigest = MimeBodyPart_WM.HEADERS_FOR_DIGEST;
        String algorithm = null;

        if (cur.first(OUTPUT_STREAM))
          stream = (OutputStream)cur.getValue();
        else
          MimeDataUtil.throwException(iMajor, ERR_NO_OUTPUT_STREAM);

        // The other digest options are read only when createDigest is "yes"; otherwise they are
        // ignored.
        if (cur.first(CREATE_DIGEST) && "yes".equalsIgnoreCase((String)cur.getValue()))
        {
          createDigest = true;
          if (cur.first(DIGEST_ALGORITHM))
            algorithm = (String)cur.getValue();

          if (cur.first("digestHeader") && "no".equalsIgnoreCase((String)cur.getValue()))
            digestHeader = false;

          if (cur.first("digestAllHeaders") && "yes".equalsIgnoreCase((String)cur.getValue()))
            headersToDigest = getAllHeaders(msg);
          else if (cur.first("headersToDigest"))
            headersToDigest = (String[])cur.getValue();
        }

        // With a digest requested, the algorithm has no default here, unlike setDigestAlgorithm.
        if (createDigest && algorithm == null)
          MimeDataUtil.throwException(iMajor, ERR_NO_ALGORITHM);

        MessageDigestOutputStream digestStream = null;
        try {
          // A null algorithm makes this wrapper only count bytes for bytesWritten; the digest
          // itself comes from msg.writeToStream.
          digestStream = new MessageDigestOutputStream(stream, null);
        } catch (NoSuchAlgorithmException ignore) {} // won't happen with the algorithm set to null

        byte[] digestBytes = msg.writeToStream(digestStream, createDigest, algorithm, digestHeader, headersToDigest);
        // The count covers every byte that passed through the wrapper, headers and body together.
        long bytesWritten = digestStream.getByteWrittenCount();
        if (cur.first("bytesWritten"))
          cur.setValue(String.valueOf(bytesWritten));
        else
          cur.insertAfter("bytesWritten", String.valueOf(bytesWritten));

        if (digestBytes != null)
        {
          // The digest is Base64-encoded to text; an UnsupportedEncodingException then skips all
          // output, including the digest.
          String digest = new String(Base64.encode(digestBytes), "UTF-8");
          if (cur.first("messageDigest"))
            cur.setValue(digest);
          else
            cur.insertAfter("messageDigest", digest);
        }

      }
    } catch (UnsupportedEncodingException ignore) {
    } finally {
      cur.destroy();
    }
  }

  /**
   * Utility method: get value based on key
   *
   * @param cursor IDataCursor
   * @param key String
   * @return value Object if exist
   */
  static final Object getValue(IDataCursor cursor, String key)
  {
    // Returns null both for a missing key and for a key stored with a null value.
    if (cursor.first(key))
      return cursor.getValue();

    return null;
  }

  /**
   * Utility method: check whether it is a SMIME message;
   *  sets SIGNED, ENCRYPTED and CERTSONLY in the IData parameter
   *
   * @param msg MimeData
   * @param in IData
   */
  public static final void checkSMime(MimeData msg, IData in)
  {
    if (msg == null)
    {
      // Each flag is always written as the string "true" or "false", so later steps can test it
      // without a null check.
      ValuesEmulator.put(in, SIGNED, "false");
      ValuesEmulator.put(in, ENCRYPTED, "false");
      ValuesEmulator.put(in, CERTSONLY, "false");
    }
    else
    {
      if (msg.isSigned())
        ValuesEmulator.put(in, SIGNED, "true");
      else
        ValuesEmulator.put(in, SIGNED, "false");
  
      if (msg.isEncrypted())
        ValuesEmulator.put(in, ENCRYPTED, "true");
      else
        ValuesEmulator.put(in, ENCRYPTED, "false");
  
      if (msg.isCertsOnly())
        ValuesEmulator.put(in, CERTSONLY, "true");
      else
        ValuesEmulator.put(in, CERTSONLY, "false");
    }
  }

  /**
   * Utility method: returns the names of all headers of the message,
   *  or null if there are none
   *
   * @param msg MimeData
   * @return the header names
   * @throws ServiceException Exception thrown by the service
   */
  public static final String[] getAllHeaders(MimeData msg)
    throws com.wm.app.b2b.server.ServiceException
  {
    String[] retval = null;

    IData headersAsIData = msg.getHeaders();
    if (headersAsIData != null)
    {
      Vector headerNames = new Vector();
      IDataCursor cur = headersAsIData.getCursor();
      while (cur.next())
        headerNames.addElement(cur.getKey());
      cur.destroy();
      int size = headerNames.size();
      if (size > 0)
      {
        retval = new String[size];
        // The names come in cursor order; repeated header keys show up repeatedly.
        headerNames.copyInto(retval);
      }
    }

    return retval;
  }
}
