package com.wm.app.tn.mime;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;
import javax.mail.internet.SharedInputStream;
import javax.mail.util.ByteArrayDataSource;

/**
 * A MIME message or body part, wrapping a javax.mail part in _thisPart. It is either read from a
 * stream (parsed) or built with the Mime services (a new message, single part or multipart, whose
 * body parts are added one by one).
 */
public class MimeData
{
  /**
   * The major code sent with every error below; the constants that follow are the minor codes.
   */
  private static final int iMajor = 1;

  private static final String ERR_CONSTRUCT        = "3000";
  private static final String ERR_READ             = "3001";
  private static final String ERR_NULL_SOURCE      = "3005";
  private static final String ERR_CANT_REPLACE     = "3008";
  private static final String ERR_NOT_MULTIPART    = "3011";
  private static final String ERR_CONTENT_TYPE     = "3024";
  private static final String ERR_PARSE_CT         = "3034";
  private static final String ERR_NULL_CONTENT     = "3035";
  private static final String ERR_GET_CONTENT      = "3039";
  private static final String ERR_DIGEST_ALGORITHM = "3040";

  /**
   * Whether the content is multipart; body parts are then added to and read from the multipart.
   */
  boolean   _isMultipart;

  /**
   * The javax.mail part (a MimeMessage_WM for messages made or read here).
   */
  MimePart  _thisPart;

  /**
   * True when the part was read from a stream; prepare then leaves its headers as they were read.
   */
  boolean    _parsed;
  /**
   * Whether the content has been given. A single part then refuses new content unless replace is
   * set, and it counts as one part.
   */
  boolean    _contentSet;
  /**
   * Cached by getMultipart; replaced when a single part becomes multipart.
   */
  Multipart  _multipart;
  Digestable _altDigest;
  /**
   * The bytes of _altDigest, computed once by getDigest and cleared when a new one is set.
   */
  byte[]     _altDigestBytes;
  /**
   * The settings from setDigestInfo; getDigest returns null while no algorithm is set.
   */
  String     _digestAlgorithm;
  boolean    _digestHeader;
  String[]   _headersToDigest;

  /**
   * Reads a MIME message (headers and content) from the stream.
   */
  public MimeData(InputStream input) throws ServiceException
  {
    if (input == null)
    {
      MimeDataUtil.throwException(iMajor, ERR_NULL_SOURCE);
    }
    try
    {
      // The whole message is parsed here, and a message that was read counts as having content.
      _thisPart    = new MimeMessage_WM(getSession(), input);
      _parsed      = true;
      _contentSet  = true;
      _isMultipart = MimeDataUtil.isMultipart(new ContentType(_thisPart.getContentType()));
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_READ);
    }
  }

  /**
   * A new message: multipart of the given subtype, or a single part when subType is null or empty;
   * the header fields are set on the message.
   */
  public MimeData(String subType, IData header) throws ServiceException
  {
    MimeMessage_WM msg = new MimeMessage_WM(getSession());
    _thisPart = msg;
    try
    {
      // A blank subtype gives a single part with no content yet; " related " gives
      // multipart/related.
      if (subType != null && subType.trim().length() > 0)
      {
        _multipart = new SMimeMultipart_WM(subType.trim());
        msg.setContent(_multipart);
        _isMultipart = true;
      }
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_CONSTRUCT);
    }
    // The headers come after the multipart is set, so a Content-Type among them keeps the
    // boundary.
    if (header != null)
    {
      setHeaders(header);
    }
  }

  /**
   * Wraps a message; parsed tells whether it was read from a stream.
   */
  public MimeData(MimeMessage msg, boolean parsed)
  {
    this((MimePart) msg, parsed);
  }

  /**
   * Wraps a part; preParsed tells whether it was read from a stream (its headers parsed).
   */
  public MimeData(MimePart part, boolean preParsed)
  {
    _thisPart   = part;
    _parsed     = preParsed;
    _contentSet = true;
    try
    {
      // A missing or unparsable content type makes the part single part instead of failing.
      _isMultipart = MimeDataUtil.isMultipart(new ContentType(getContentType()));
    }
    catch (Exception e)
    {
      _isMultipart = false;
    }
  }

  static Session getSession()
  {
    // The default session is shared. System properties are read when it is first made, so later
    // changes to them do not reach it.
    return Session.getDefaultInstance(System.getProperties(), null);
  }

  //
  // headers
  //

  /**
   * Sets the header fields (a key that occurs more than once gives several fields). On a multipart
   * message Content-Type changes the subtype and parameters, the boundary stays.
   */
  public void setHeaders(IData header) throws ServiceException
  {
    IDataCursor cur = header.getCursor();
    Set<String> seen = new HashSet<String>();
    try
    {
      while (cur.next())
      {
        String name = cur.getKey();
        Object value = cur.getValue();
        // Keys or values that are null are skipped.
        if (name == null || value == null)
          continue;
        // Any value other than a String array is set as its toString().
        String[] values = (value instanceof String[]) ? (String[]) value
                                                      : new String[] { value.toString() };
        for (int i = 0; i < values.length; i++)
        {
          if (_isMultipart && name.equalsIgnoreCase("Content-Type"))
          {
            // With several values the last one wins.
            setMultipartType(values[i]);
          }
          else if (seen.add(name.toLowerCase()))
          {
            _thisPart.setHeader(name, values[i]);
          }
          else
          {
            _thisPart.addHeader(name, values[i]);
          }
        }
      }
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_PARSE_CT);
    }
    finally
    {
      cur.destroy();
    }
  }

  private void setMultipartType(String type) throws MessagingException
  {
    // Only the given subtype and its non-boundary parameters are used; the primary type is
    // ignored. E.g. "multipart/related; type=text/xml; boundary=x" on multipart/mixed with
    // boundary b gives multipart/related with boundary b and type=text/xml.
    ContentType given = new ContentType(type);
    Multipart mp = getMultipart();
    // The multipart's own subtype changes too, so its type agrees with the field.
    if (mp instanceof MimeMultipart)
    {
      ((MimeMultipart) mp).setSubType(given.getSubType());
    }
    ContentType ct = new ContentType(mp.getContentType());
    ct.setSubType(given.getSubType());
    ParameterList pl = given.getParameterList();
    for (Enumeration e = pl.getNames(); e.hasMoreElements(); )
    {
      String p = (String) e.nextElement();
      if (!p.equalsIgnoreCase("boundary"))
        ct.setParameter(p, pl.get(p));
    }
    // Written from the multipart's type, so the boundary the body parts are written with stays.
    _thisPart.setHeader("Content-Type", ct.toString());
  }

  public void removeHeader(String name) throws ServiceException
  {
    try
    {
      _thisPart.removeHeader(name);
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_CONSTRUCT);
    }
  }

  /**
   * Replaces all header fields by the given ones. Content-Type and Content-Transfer-Encoding, which
   * describe the content, stay unless the new header gives them.
   */
  public void resetHeaders(IData header) throws ServiceException
  {
    try
    {
      List<String> names = new ArrayList<String>();
      // Names are collected first and removed only after the enumeration ends.
      for (Enumeration e = _thisPart.getAllHeaders(); e.hasMoreElements(); )
      {
        String name = ((Header) e.nextElement()).getName();
        if (name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("Content-Transfer-Encoding"))
          continue;
        names.add(name);
      }
      for (String name : names)
        _thisPart.removeHeader(name);
      // The content fields are dropped only when the new header gives them (in any case);
      // setHeaders then writes the new ones.
      if (MimeDataUtil.getIgnoreCase(header, "Content-Type") != null)
        _thisPart.removeHeader("Content-Type");
      if (MimeDataUtil.getIgnoreCase(header, "Content-Transfer-Encoding") != null)
        _thisPart.removeHeader("Content-Transfer-Encoding");
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_CONSTRUCT);
    }
    setHeaders(header);
  }

  /**
   * The header fields in order; a field that occurs more than once gives the key more than once.
   */
  public IData getHeaders() throws ServiceException
  {
    IData data = IDataFactory.create();
    IDataCursor cur = data.getCursor();
    try
    {
      for (Enumeration e = _thisPart.getAllHeaders(); e.hasMoreElements(); )
      {
        Header h = (Header) e.nextElement();
        // insertAfter keeps order and duplicates, e.g. two Received fields give two Received keys.
        cur.insertAfter(h.getName(), h.getValue());
      }
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_READ);
    }
    finally
    {
      cur.destroy();
    }
    return data;
  }

  //
  // body parts
  //

  /**
   * Adds content read from the stream as a body part. On a multipart message (or with mpart, which
   * turns a single-part message into multipart/mixed) it is a new part; else it becomes the
   * message's content, which must be empty unless replace is set. The header fields go on that
   * part; type and encoding (else the header's Content-Type and Content-Transfer-Encoding) describe
   * the content, which is given decoded. MIME-Version is left out when ignoreMimeVersion is set.
   */
  public void addBodyPart(InputStream content, boolean mpart, boolean replace, IData header,
                          String type, String encoding, boolean ignoreMimeVersion)
                          throws ServiceException
  {
    if (content == null)
    {
      MimeDataUtil.throwException(iMajor, ERR_NULL_CONTENT);
    }
    // A copy, so the fields removed below stay in the caller's header.
    IData hdr = (header == null) ? IDataFactory.create() : IDataUtil.clone(header);
    // The header's content fields are always taken out of hdr; they only stand in when type or
    // encoding is null.
    String hdrType = MimeDataUtil.removeIgnoreCase(hdr, "Content-Type");
    String hdrEncoding = MimeDataUtil.removeIgnoreCase(hdr, "Content-Transfer-Encoding");
    if (type == null)
      type = hdrType;
    if (encoding == null)
      encoding = hdrEncoding;
    if (ignoreMimeVersion)
      MimeDataUtil.removeIgnoreCase(hdr, "MIME-Version");

    try
    {
      MimePart target = null;
      if (_isMultipart || mpart)
      {
        target = new MimeBodyPart_WM();
      }
      else
      {
        // A single part that has content takes new content only with replace.
        if (_contentSet && !replace)
        {
          MimeDataUtil.throwException(iMajor, ERR_CANT_REPLACE);
        }
        target = _thisPart;
        if (type == null)
          type = _thisPart.getHeader("Content-Type", null);
      }
      if (type == null)
        type = "text/plain";

      DataSource ds = getDataSource(content, type);
      // In javax.mail, setDataHandler clears Content-Type and Content-Transfer-Encoding, so both
      // are set after it.
      target.setDataHandler(new DataHandler(ds));
      target.setHeader("Content-Type", type);
      if (encoding == null)
        encoding = MimeUtility.getEncoding(ds);
      target.setHeader("Content-Transfer-Encoding", encoding);
      // hdr no longer holds the content fields, so it cannot override the ones set above.
      setHeaders(target, hdr);

      // The part is added only once it is complete. With mpart on a single part, the message first
      // becomes multipart/mixed, and the new part goes after its old content.
      if (target == _thisPart)
        _contentSet = true;
      else
        getMultipartForAdd().addBodyPart((BodyPart) target);
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_CONSTRUCT);
    }
    catch (IOException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_READ);
    }
  }

  /**
   * Adds another MimeData (its content and header fields) as a body part, as for a stream.
   */
  public void addBodyPart(MimeData content, boolean mpart, boolean replace, boolean ignoreMimeVersion)
                          throws ServiceException
  {
    if (content == null)
    {
      MimeDataUtil.throwException(iMajor, ERR_NULL_CONTENT);
    }
    try
    {
      MimePart src = content._thisPart;
      if (_isMultipart || mpart)
      {
        MimeBodyPart_WM part = new MimeBodyPart_WM();
        copyPart(src, part, ignoreMimeVersion);
        getMultipartForAdd().addBodyPart(part);
      }
      else
      {
        if (_contentSet && !replace)
        {
          MimeDataUtil.throwException(iMajor, ERR_CANT_REPLACE);
        }
        // Content and fields are copied onto this message; fields of its own that the source lacks
        // stay.
        copyPart(src, _thisPart, ignoreMimeVersion);
        _contentSet = true;
      }
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_CONSTRUCT);
    }
  }

  private static void copyPart(MimePart src, MimePart dst, boolean ignoreMimeVersion)
                               throws MessagingException
  {
    // The data handler goes first because setting it clears the content fields. A source with no
    // Content-Type gets the handler's type, and the source's fields follow.
    dst.setDataHandler(src.getDataHandler());
    if (src.getHeader("Content-Type") == null)
      dst.setHeader("Content-Type", src.getDataHandler().getContentType());
    Set<String> seen = new HashSet<String>();
    for (Enumeration e = src.getAllHeaders(); e.hasMoreElements(); )
    {
      Header h = (Header) e.nextElement();
      if (ignoreMimeVersion && h.getName().equalsIgnoreCase("MIME-Version"))
        continue;
      // As in setHeaders, the first field of a name replaces and later ones are added in order;
      // MIME-Version is skipped with ignoreMimeVersion.
      if (seen.add(h.getName().toLowerCase()))
        dst.setHeader(h.getName(), h.getValue());
      else
        dst.addHeader(h.getName(), h.getValue());
    }
  }

  /**
   * Like the instance setHeaders, but without the multipart Content-Type case; exceptions go to
   * the caller.
   */
  private static void setHeaders(MimePart part, IData header) throws MessagingException
  {
    IDataCursor cur = header.getCursor();
    Set<String> seen = new HashSet<String>();
    try
    {
      while (cur.next())
      {
        Object value = cur.getValue();
        if (cur.getKey() == null || value == null)
          continue;
        String[] values = (value instanceof String[]) ? (String[]) value
                                                      : new String[] { value.toString() };
        for (int i = 0; i < values.length; i++)
        {
          if (seen.add(cur.getKey().toLowerCase()))
            part.setHeader(cur.getKey(), values[i]);
          else
            part.addHeader(cur.getKey(), values[i]);
        }
      }
    }
    finally
    {
      cur.destroy();
    }
  }

  /**
   * A shared stream is read anew for each use; any other stream is read once into memory.
   */
  private static DataSource getDataSource(final InputStream content, final String type)
                                          throws IOException
  {
    if (content instanceof SharedInputStream)
    {
      return new DataSource()
      {
        public InputStream getInputStream()
        {
          // newStream(0, -1) reads from the start to the end, so every use sees the whole content
          // without a copy.
          return ((SharedInputStream) content).newStream(0, -1);
        }

        public OutputStream getOutputStream() throws IOException
        {
          throw new IOException("read only");
        }

        public String getContentType()
        {
          return type;
        }

        public String getName()
        {
          return "";
        }
      };
    }
    // ByteArrayDataSource reads the stream to its end now, and the caller's stream is then used
    // up.
    return new ByteArrayDataSource(content, type);
  }

  private Multipart getMultipart() throws MessagingException
  {
    if (_multipart == null)
    {
      Object content = null;
      try
      {
        content = _thisPart.getContent();
      }
      catch (IOException e)
      {
        throw new MessagingException(e.getMessage(), e);
      }
      // Content that is not a Multipart object is parsed from the part's own data source; the
      // result is cached.
      if (content instanceof Multipart)
        _multipart = (Multipart) content;
      else
        _multipart = new MimeMultipart(new MimePartDataSource(_thisPart));
    }
    return _multipart;
  }

  /**
   * The multipart to add to; a single-part message becomes multipart/mixed, its content (if any)
   * the first part.
   */
  private Multipart getMultipartForAdd() throws MessagingException
  {
    if (_isMultipart)
      return getMultipart();

    SMimeMultipart_WM mp = new SMimeMultipart_WM("mixed");
    // With no content, the new multipart/mixed starts empty.
    if (_contentSet)
    {
      MimeBodyPart_WM first = new MimeBodyPart_WM();
      DataHandler dh = _thisPart.getDataHandler();
      if (dh.getDataSource() instanceof MimePartDataSource)
      {
        // the part's source decodes by the headers moved below; take the decoded content now
        try
        {
          dh = new DataHandler(new ByteArrayDataSource(_thisPart.getInputStream(), dh.getContentType()));
        }
        catch (IOException e)
        {
          throw new MessagingException(e.getMessage(), e);
        }
      }
      first.setDataHandler(dh);
      List<String> moved = new ArrayList<String>();
      for (Enumeration e = _thisPart.getAllHeaders(); e.hasMoreElements(); )
      {
        Header h = (Header) e.nextElement();
        // All Content-* fields (type, encoding, ID, disposition and so on) move to the first part;
        // other fields stay on the message.
        if (h.getName().toLowerCase().startsWith("content-"))
        {
          first.addHeader(h.getName(), h.getValue());
          moved.add(h.getName());
        }
      }
      // Removed only after the enumeration ends.
      for (String name : moved)
        _thisPart.removeHeader(name);
      mp.addBodyPart(first);
    }
    // Also reached without content, so the old type and encoding never describe the new multipart.
    _thisPart.removeHeader("Content-Type");
    _thisPart.removeHeader("Content-Transfer-Encoding");
    _thisPart.setContent(mp);
    _multipart   = mp;
    _isMultipart = true;
    _contentSet  = true;
    return mp;
  }

  public int getPartCount() throws ServiceException
  {
    try
    {
      if (_isMultipart)
        return getMultipart().getCount();
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_READ);
    }
    // A single part is one part when its content is given, else none.
    return _contentSet ? 1 : 0;
  }

  /**
   * The body part with this Content-ID (with or without angle brackets), or null.
   */
  public MimeData getBodyPart(String contentID) throws ServiceException
  {
    if (contentID == null)
      return null;
    // "<a@b>" and "a@b" match; the comparison is case sensitive.
    String id = stripId(contentID);
    try
    {
      if (!_isMultipart)
      {
        String own = _thisPart.getContentID();
        return (own != null && stripId(own).equals(id)) ? this : null;
      }
      Multipart mp = getMultipart();
      for (int i = 0; i < mp.getCount(); i++)
      {
        MimePart part = (MimePart) mp.getBodyPart(i);
        String cid = part.getContentID();
        if (cid != null && stripId(cid).equals(id))
          return new MimeData(part, _parsed);
      }
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_READ);
    }
    return null;
  }

  private static String stripId(String id)
  {
    id = id.trim();
    // Brackets are removed only as a pair, so "<x" stays as it is.
    if (id.startsWith("<") && id.endsWith(">"))
      id = id.substring(1, id.length() - 1).trim();
    return id;
  }

  /**
   * The body part at index (from 0), or null when there is none. A single-part message is its own
   * body part (index 0, or -1 for no index); other indexes are refused.
   */
  public MimeData getBodyPart(int index) throws ServiceException
  {
    if (!_isMultipart)
    {
      // 0 or any negative index gives the part itself; a positive one gives an error.
      if (index <= 0)
        return this;
      MimeDataUtil.throwException(iMajor, ERR_NOT_MULTIPART);
    }
    try
    {
      Multipart mp = getMultipart();
      // On a multipart a negative index gives null, unlike on a single part.
      if (index < 0 || index >= mp.getCount())
        return null;
      return new MimeData((MimePart) mp.getBodyPart(index), _parsed);
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_READ);
    }
    return null;
  }

  //
  // content
  //

  public String getContentType() throws ServiceException
  {
    String ct = null;
    try
    {
      // A Content-Type field that is set wins. A new multipart has none until it is written, so
      // its type comes from the multipart.
      ct = _thisPart.getHeader("Content-Type", null);
      if (ct == null)
      {
        if (_isMultipart)
          ct = getMultipart().getContentType();
        else if (_contentSet)
          ct = _thisPart.getDataHandler().getContentType();
        else
          ct = "text/plain";
      }
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_CONTENT_TYPE);
    }
    return ct;
  }

  private ContentType parseContentType() throws ServiceException
  {
    try
    {
      return new ContentType(getContentType());
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_PARSE_CT);
    }
    return null;
  }

  public String getPrimaryContentType() throws ServiceException
  {
    return parseContentType().getPrimaryType();
  }

  public String getSubContentType() throws ServiceException
  {
    return parseContentType().getSubType();
  }

  /**
   * The parameters of the Content-Type field, by name.
   */
  public IData getParameterList() throws ServiceException
  {
    IData data = IDataFactory.create();
    IDataCursor cur = data.getCursor();
    ParameterList pl = parseContentType().getParameterList();
    if (pl != null)
    {
      for (Enumeration e = pl.getNames(); e.hasMoreElements(); )
      {
        String name = (String) e.nextElement();
        // Values are kept as strings, in the parameter list's order.
        cur.insertAfter(name, pl.get(name));
      }
    }
    cur.destroy();
    return data;
  }

  /**
   * Headers of a new message (Content-Type of a multipart, ...) are settled when it is first
   * written; reading its content needs them now.
   */
  private void prepare() throws MessagingException
  {
    // saveChanges writes the headers; a message read from a stream keeps them as they were read.
    if (!_parsed && _thisPart instanceof MimeMessage)
      ((MimeMessage) _thisPart).saveChanges();
  }

  /**
   * The content, decoded (a multipart's content is its body with the boundaries).
   */
  public InputStream getInputStream() throws ServiceException
  {
    // A new single part with no content is an error; a multipart may have no parts.
    if (!_contentSet && !_isMultipart)
    {
      MimeDataUtil.throwException(iMajor, ERR_NULL_CONTENT);
    }
    try
    {
      prepare();
      return _thisPart.getInputStream();
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_GET_CONTENT);
    }
    catch (IOException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_GET_CONTENT);
    }
    return null;
  }

  /**
   * The size of the content in bytes, as encoded for transfer.
   */
  public int getSize() throws ServiceException
  {
    try
    {
      // javax.mail gives -1 when the size is not known.
      int size = _thisPart.getSize();
      if (size >= 0)
        return size;
      if (!_contentSet && !_isMultipart)
        return 0;
      prepare();
      // With no target and no algorithm, the stream only counts what passes through it.
      MessageDigestOutputStream counter = new MessageDigestOutputStream(null, null);
      // Counted after transfer encoding, e.g. 3 bytes in base64 count as 4.
      OutputStream encoded = MimeUtility.encode(counter, _thisPart.getEncoding());
      _thisPart.getDataHandler().writeTo(encoded);
      encoded.flush();
      return (int) counter.getByteWrittenCount();
    }
    catch (NoSuchAlgorithmException e)
    {
      // not reached: no digest is asked for
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_GET_CONTENT);
    }
    catch (IOException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_GET_CONTENT);
    }
    return -1;
  }

  //
  // digest
  //

  /**
   * The digest to compute when the message is written: algorithm, whether header fields go in
   * (the given ones, canonical) before the encoded content.
   */
  public void setDigestInfo(String algorithm, boolean digestHeader, String[] headersToDigest)
                            throws ServiceException
  {
    try
    {
      // Made only to check the algorithm name, so an unknown one fails before the part is changed.
      new MessageDigestOutputStream(null, algorithm);
      // A Digestable part computes the digest while it is written; otherwise getDigest computes it
      // later from the stored settings.
      if (_thisPart instanceof Digestable)
        ((Digestable) _thisPart).setDigestInfo(algorithm, digestHeader, headersToDigest);
    }
    catch (NoSuchAlgorithmException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_DIGEST_ALGORITHM, new String[] { algorithm });
    }
    _digestAlgorithm = algorithm;
    _digestHeader    = digestHeader;
    _headersToDigest = headersToDigest;
  }

  /**
   * A digest made while the content was read (decryption); getDigest then returns it.
   */
  public void setAltDigest(Digestable digest)
  {
    _altDigest      = digest;
    // Clearing the cached bytes makes getDigest read the new digest.
    _altDigestBytes = null;
  }

  /**
   * The digest: the one made while reading (setAltDigest), else the one of the last write with
   * setDigestInfo's settings (computed now when there was none), else null.
   */
  public byte[] getDigest() throws ServiceException
  {
    try
    {
      if (_altDigest != null)
      {
        if (_altDigestBytes == null)
        {
          if (_altDigest instanceof InputStream)
          {
            // the rest of the content goes through the digest too
            InputStream in = (InputStream) _altDigest;
            byte[] buf = new byte[4096];
            // Reading to -1 uses up the stream for any other reader.
            while (in.read(buf) >= 0) { }
          }
          _altDigestBytes = _altDigest.getDigestBytes();
        }
        return _altDigestBytes;
      }
      if (_digestAlgorithm == null)
        return null;
      if (_thisPart instanceof Digestable)
      {
        byte[] digest = ((Digestable) _thisPart).getDigestBytes();
        // With no write yet, the message is written to a sink that only counts, to make the
        // digest.
        if (digest == null)
        {
          _thisPart.writeTo(new MessageDigestOutputStream(null, null));
          digest = ((Digestable) _thisPart).getDigestBytes();
        }
        return digest;
      }
      // A new message's headers are settled first, so they go into the digest as they will be
      // written.
      prepare();
      MessageDigestOutputStream wrapper = new MessageDigestOutputStream(null, _digestAlgorithm);
      return MimeBodyPart_WM.writeToDigest(_thisPart, wrapper, new MessageDigestOutputStream(null, null),
                                           null, _digestHeader, _headersToDigest);
    }
    catch (NoSuchAlgorithmException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_DIGEST_ALGORITHM, new String[] { _digestAlgorithm });
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_GET_CONTENT);
    }
    catch (IOException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_GET_CONTENT);
    }
    return null;
  }

  /**
   * Writes the message (headers and content) to the stream; with createDigest, returns the digest
   * made with the given settings while writing, else null.
   */
  public byte[] writeToStream(OutputStream out, boolean createDigest, String algorithm,
                              boolean digestHeader, String[] headersToDigest)
                              throws ServiceException
  {
    try
    {
      if (!createDigest)
      {
        _thisPart.writeTo(out);
        out.flush();
        return null;
      }
      if (_thisPart instanceof Digestable)
      {
        ((Digestable) _thisPart).setDigestInfo(algorithm, digestHeader, headersToDigest);
        _thisPart.writeTo(out);
        out.flush();
        return ((Digestable) _thisPart).getDigestBytes();
      }
      prepare();
      MessageDigestOutputStream wrapper = new MessageDigestOutputStream(out, algorithm);
      byte[] digest = MimeBodyPart_WM.writeToDigest(_thisPart, wrapper, out, null, digestHeader, headersToDigest);
      out.flush();
      return digest;
    }
    catch (NoSuchAlgorithmException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_DIGEST_ALGORITHM, new String[] { algorithm });
    }
    catch (MessagingException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_READ);
    }
    catch (IOException e)
    {
      MimeDataUtil.wrapException(e, iMajor, ERR_READ);
    }
    return null;
  }

  //
  // S/MIME
  //

  public boolean isSigned()
  {
    try
    {
      // Any failure to read or parse the type reads as false, here and in the two checks below.
      return MimeDataUtil.isSigned(new ContentType(getContentType()));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public boolean isEncrypted()
  {
    try
    {
      return MimeDataUtil.isEncrypted(new ContentType(getContentType()),
                                      _thisPart.getHeader("Content-Disposition", null));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public boolean isCertsOnly()
  {
    try
    {
      return MimeDataUtil.isCertsOnly(new ContentType(getContentType()));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Whether this was read from a stream (the S/MIME processing works on read data only).
   */
  public boolean isParsed()
  {
    return _parsed;
  }
}
