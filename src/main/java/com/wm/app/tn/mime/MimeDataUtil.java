/*
 * Static helpers for the MIME code. Content-type tests classify a part as compressed, encrypted,
 * signed, multipart or certs-only S/MIME. Other helpers look up and remove IData keys without
 * regard to case, turn major/minor error codes into thrown exceptions, digest streams and headers,
 * and open streams for parts. The error helpers format a message through SystemLog2 and always
 * throw, so callers such as getSharedInputStream treat a call to them as the end of that path.
 * getCompressedPartStream starts a writer thread that deflates a part into a pipe and returns the
 * pipe's reading end to the caller.
 */
package com.wm.app.tn.mime;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Base64;
import com.wm.util.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.zip.DeflaterOutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

/**
 * 
 * Static class containing utility methods used by the mime code
 * 
 */
public class MimeDataUtil
{
  /**
   * Major error range that this class passes, together with one of the minor codes below, when it
   * throws its own errors.
   */
  public static final int iMajor = 1;

  /**
   * Minor codes are kept as strings. The throw and wrap helpers parse them to int for the catalog
   * lookup and use the string itself in the fallback message.
   */
  public static final String ERR_TYPE_AND_ID_ARE_NULL = "3400";
  public static final String ERR_TYPE_IS_NULL         = "3401";
  public static final String ERR_ID_IS_NULL           = "3402";
  public static final String ERR_IO                   = "3403";
  public static final String ERR_INVALID_TYPE_VALUE   = "3404";
  public static final String LAST_MSG                 = "";

  /**
   * @return boolean value, true if the contentType describes compressed data,
   *          false otherwise 
   *
   */
  final static boolean isCompressed(ContentType ct) throws ParseException
  {
    boolean retval = false;

    // The primary type and subtype are lowercased, so the later matches ignore case. The subtype
    // test only checks that the text contains "pkcs7-mime", so both "pkcs7-mime" and
    // "x-pkcs7-mime" pass.
    String primType = ct.getPrimaryType().toLowerCase();

    String subType  = ct.getSubType().toLowerCase();

    String  bt      = ct.getBaseType();                   
    if( bt != null && primType.equalsIgnoreCase("application") && 
        subType.length() > 0 && subType.lastIndexOf("pkcs7-mime") >= 0) 
    {
      ParameterList pl = ct.getParameterList();
      // Only smime-type=compressed-data marks compression. For example, "application/pkcs7-mime;
      // smime-type=enveloped-data" returns false, and so does a missing parameter.
      String stype = pl.get("smime-type");
      if( stype != null && stype.equalsIgnoreCase("compressed-data")) 
      {
        retval = true;
      }
    }
    return retval;
  }//end isCompressed

  /**
   * @return boolean value, true if the contentType and content_disposition
   *          describe encrypted data, false otherwise 
   *
   */
  final static boolean isEncrypted(ContentType ct, String content_disp)           throws ParseException
  {
    
    String  primType = ct.getPrimaryType().toLowerCase();
    String  subType  = ct.getSubType().toLowerCase();
    String  bt       = ct.getBaseType();                   

    if( bt != null && primType.equalsIgnoreCase("application") && 
        subType.length() > 0 && subType.lastIndexOf("pkcs7-mime") >= 0) 
    {
      ParameterList pl = ct.getParameterList();
      String stype = pl.get("smime-type");
      // Unlike isCompressed, a pkcs7-mime part with no smime-type or an empty one counts as
      // encrypted, as do smime.p7m and enveloped-data. Values such as signed-data or
      // compressed-data fall through to false.
      if( stype == null || stype.length() == 0 ||
          (stype != null && (stype.equalsIgnoreCase("smime.p7m") || 
           stype.equalsIgnoreCase("enveloped-data"))))
      {
        return true;
      }
    }
    else if(bt.equalsIgnoreCase("application/octet-stream")) 
    {
      // For application/octet-stream the file name decides the result: first the Content-Type name
      // parameter, then the Content-Disposition filename, each tested for an ending of p7m, p7s or
      // p7c. The ending test is case-sensitive, so "MSG.P7M" does not match.
      ParameterList pl = ct.getParameterList();
      String name = pl.get("name");
      if(name != null && (name.endsWith("p7m") 
                           || name.endsWith("p7s") 
                           || name.endsWith("p7c")))
      {
        return true;
      }
      if(content_disp != null)
      {
        HeaderTokenizer h = new HeaderTokenizer(content_disp, 
                                                HeaderTokenizer.MIME);
        // next() consumes the disposition type so only the parameters remain. For example,
        // "attachment; filename=msg.p7m" leaves "; filename=msg.p7m", whose filename ends in p7m,
        // so the method returns true.
        h.next();
        String rem = h.getRemainder();
        pl = new ParameterList(rem);
        name = pl.get("filename");
        if(name != null && (name.endsWith("p7m") 
                             || name.endsWith("p7s") 
                             || name.endsWith("p7c")))
        {
          return true;
        }
      }
    }

    return false;
  }//end isEncrypted

  /**
   * @return boolean value, true if the contentType describes signed data,
   *          false otherwise 
   *
   */
  final static boolean isSigned(ContentType ct)
  {
    String bt = ct.getBaseType();                   
    // multipart/signed counts as signed whatever its parameters are. application/pkcs7-mime counts
    // only when smime-type is signed-data.
    if(bt != null && bt.equalsIgnoreCase("multipart/signed")) 
    {
      return true;
    }
    else if(bt != null && bt.equalsIgnoreCase("application/pkcs7-mime")) 
    {
      ParameterList pl = ct.getParameterList();
      String stype = pl.get("smime-type");
      if(stype != null && stype.equalsIgnoreCase("signed-data")) 
         return true;
    }
    return false;
  }//end isSigned

  /**
   * @return boolean value, true if the contentType is for multipart data,
   *          false otherwise 
   *
   */
  final static boolean isMultipart(ContentType ct)
  {
    // Only the primary type is checked, so every multipart subtype, multipart/signed included,
    // returns true.
    if ("multipart".equalsIgnoreCase(ct.getPrimaryType())) return true;
    return false;
  }//end isMultipart

  /**
   * True only for application/pkcs7-mime with smime-type certs-only; both are compared
   * case-insensitively.
   */
  public static boolean isCertsOnly(ContentType ct)
  {
    String bt = ct.getBaseType();                   
    if(bt != null && bt.equalsIgnoreCase("application/pkcs7-mime")) 
    {
      ParameterList pl = ct.getParameterList();
      String stype = pl.get("smime-type");
      if(stype != null && stype.equalsIgnoreCase("certs-only"))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * 
   * Iterate through an IData and find a key. This method will compare keys
   * using String.equalsIgnoreCase()
   * 
   */
  public static final String getIgnoreCase( final IData data, final String key)
  {
    String retval = null;

    IDataCursor cur = data.getCursor();

    // Entries are scanned in cursor order and the loop stops at the first matching key. With
    // duplicate keys that differ only in case, the earliest one wins, and null is returned when no
    // key matches. The value found is cast to String.
    while( cur.hasMoreData() )
    {
      cur.next();
      if( cur.getKey().equalsIgnoreCase(key) )
      {
        retval = (String)cur.getValue();
        break;
      }
    }
    cur.destroy();

    return retval;
  }

  /**
   * 
   * Iterate through an IData and find a key. This method will compare keys
   * using String.equalsIgnoreCase(). If the key is found remove it from the
   * data
   * 
   */
  public static final String removeIgnoreCase( final IData data, 
                                               final String key)
  {
    String retval = null;

    IDataCursor cur = data.getCursor();

    while( cur.hasMoreData() )
    {
      cur.next();
      if( cur.getKey().equalsIgnoreCase(key) )
      {
        retval = (String)cur.getValue();
        // Only the first matching entry is removed; later entries whose keys differ only in case
        // stay in the data.
        cur.delete();
        break;
      }
    }
    cur.destroy();

    return retval;
  }

  /**
   * Wrap a system exception in an error code from the catalog 
   * 
   * @param e
   * @param iMajor, 
   *                 Error code's major range
   * @param minor
   *                 Error Code's minor range
   * 
   * @throws EXMLException 
   */
  final public static void wrapException( final Exception e,
                                          final int iMajor,
                                          final String minor)
                                          throws ServiceException
  {
    // A non-numeric minor leaves iMinor at 0 so the catalog lookup still runs. The fallback
    // message keeps the original string.
    int iMinor = 0;

    try
    {
      iMinor = Integer.parseInt(minor);
    }
    catch(NumberFormatException nfe)
    {
    }

    String msg = SystemLog2.clientFormat(iMajor, iMinor);
    // When the catalog gives no text, the message is the major and minor codes joined by a space;
    // for example, 1 and "3403" give "1 3403".
    if ((msg == null) || (msg.trim().length() == 0)) {
      msg = "" + iMajor + " " + minor;
    }


    // The cause e is attached to the thrown exception, and the method never returns normally.
    throw new EXMLException(msg, e);
  }//end wrapException

  /**
   * Wrap a system exception in an error code from the catalog
   * 
   * @param e
   * @param iMajor,
   *                 Error code's major range
   * @param minor
   *                 Error Code's minor range
   * @param params
   * 
   * @throws EXMLException
   */
  public static void wrapException(final Exception e, 
                                   final int iMajor, 
                                   final String minor, 
                                   final String[] params)
                                   throws ServiceException
  {
    int iMinor = 0;

    try
    {
      iMinor = Integer.parseInt(minor);
    }
    catch(NumberFormatException nfe)
    {
    }

    // Works like the three-argument form, except that params are passed to the catalog formatter
    // along with the codes.
    String msg = SystemLog2.clientFormat(iMajor, iMinor, params);
    if ((msg == null) || (msg.trim().length() == 0)) {
      msg = "" + iMajor + " " + minor;
    }


    throw new EXMLException(msg, e);
  }//end wrapException

  /**
   * Throw a business exception 
   * 
   * @param iMajor, 
   *                 Error code's major range
   * @param minor
   *                 Error Code's minor range
   * 
   * @throws ServiceException 
   */
  public static void throwException( final int iMajor, 
                                     final String minor)
                                     throws ServiceException
  {
    int iMinor = 0;

    try
    {
      iMinor = Integer.parseInt(minor);
    }
    catch(NumberFormatException nfe)
    {
    }

    String msg = SystemLog2.clientFormat(iMajor, iMinor);
    if ((msg == null) || (msg.trim().length() == 0)) {
      msg = "" + iMajor + " " + minor;
    }


    // Unlike wrapException, no cause is attached. Every call ends the caller's flow here.
    throw new ServiceException(msg);
  }//end exception

  /**
   * Throw a business exception 
   * 
   * @param iMajor,
   *                 Error code's major range
   * @param minor
   *                 Error Code's minor range
   * 
   * @throws ServiceException
   */
  public static void throwException( final int      iMajor,
                                     final String   minor,
                                     final Object[] params)
                                     throws ServiceException
  {
    int iMinor = 0;

    try
    {
      iMinor = Integer.parseInt(minor);
    }
    catch(NumberFormatException nfe)
    {
    }

    String msg = SystemLog2.clientFormat(iMajor, iMinor, params);
    if ((msg == null) || (msg.trim().length() == 0)) {
      msg = "" + iMajor + " " + minor;
    }

    throw new ServiceException(msg);
  }//end throwException

  /**
   * Hashes the whole stream with the named algorithm from the FIPS provider and returns the digest
   * as a Base64 string. The stream is read in 2048-byte chunks until read returns 0 or -1, and it
   * is not closed here. NoSuchAlgorithmException propagates, while NoSuchProviderException yields
   * null.
   */
  protected static final String computeDigest(InputStream inputStream, 
                                              String algorithm)
          throws NoSuchAlgorithmException, IOException
  {
    String retval = null;
    try
    {
      MessageDigest digest = 
                    MessageDigest.getInstance(algorithm, 
                                              SecurityUtil.getFipsProvider());
      byte buf[] = new byte[2048];

      for(int i = inputStream.read(buf); i>0; i= inputStream.read(buf))
      {
        digest.update(buf, 0, i);
      }
      retval = new String(Base64.encode(digest.digest()));
    }
    catch(NoSuchProviderException e)
    {
      // provider errors are not propagated; null is returned
    }
    return retval;
  }

  public static void digestHeader( MimePart part, 
                                   MessageDigestOutputStream fout,
                                   boolean digestHeader,
                                   String[] headersToDigest) 
                                   throws IOException, 
                                          MessagingException
  {
    // Does nothing when fout is null. Otherwise it feeds the part's selected headers into the
    // digest stream if digestHeader is set (the null argument is the ignore list), then passes the
    // part's transfer encoding to the stream.
    if(fout != null)
    {
      if(digestHeader)
      {
        MimeBodyPart_WM.digestHeaders(part, fout, null, headersToDigest);
      }      
      String encoding = part.getEncoding();

      fout.setEncoding(encoding);
    }
  }

  /**
   * @param inData
   * id       java.lang.String
   * type     java.lang.String
   * @param outData
   * inputStream java.io.InputStream
   * 
   * @throws ServiceException
   */
  public static final void getSharedInputStream( IData pipeline )
                                                 throws ServiceException
  {
    IDataCursor cur = pipeline.getCursor();

    try 
    {
      String      id     = null;
      String      type   = null;
      InputStream input  = null;

      // Reads id and type from the pipeline; any value under either key must be a String.
      if(cur.first("id")) id = (String)cur.getValue();
      if(cur.first("type")) type = (String)cur.getValue();

      // Each throwException call throws, so only one missing-input error is reported and the type
      // check below is never reached with a null.
      if(type == null && id == null)
      {
        throwException(iMajor, ERR_TYPE_AND_ID_ARE_NULL);
      }
      else if(type == null)
      {
        throwException(iMajor, ERR_TYPE_IS_NULL);
      }
      else if(id == null)
      {
        throwException(iMajor, ERR_ID_IS_NULL);
      }

      // Only "file" (in any case) is supported, and id is passed to the SharedFileInputStream_WM
      // constructor. Any other type throws, with the type value as the message parameter.
      if("file".equalsIgnoreCase(type))
      {
        input = new SharedFileInputStream_WM(id);
      }
      else
      {
        throwException(iMajor, 
                       ERR_INVALID_TYPE_VALUE, 
                       new String[]{ type });
      }
      // An existing inputStream value is replaced in place; otherwise a new entry is added after
      // the cursor's current position.
      if(cur.first("inputStream"))
      {
        cur.setValue(input);
      }
      else cur.insertAfter("inputStream",input);
    }
    catch (IOException io)
    {
      // An IOException from opening the stream becomes an EXMLException carrying ERR_IO. The
      // finally block releases the cursor on every path.
      wrapException(io, iMajor, ERR_IO);
    }
    finally
    {
      cur.destroy();
    }
  }

  /**
   * Headers left out when getCompressedPartStream writes a MimeMessage.
   */
  public  static final String[] HEADERS_NOT_TO_COPY = {"Message-ID", 
                                                       "Mime-Version" };

  /**
   * Parses the header string, then applies the same compressed-data test as isCompressed;
   * malformed input throws ParseException.
   */
  public static final boolean _isCompressed(String contentType)
                                            throws ParseException
  {
    boolean     compressed = false;
    ContentType ct         = new ContentType(contentType);
    String      primType   = ct.getPrimaryType().toLowerCase();
    String      subType    = ct.getSubType().toLowerCase();
    String      bt         = ct.getBaseType();                   

    if( bt != null && primType.equalsIgnoreCase("application") && 
        subType.length() > 0 && subType.lastIndexOf("pkcs7-mime") >= 0) 
    {
      ParameterList pl = ct.getParameterList();
      String        stype = pl.get("smime-type");
      if(stype != null && stype.equalsIgnoreCase("compressed-data")) 
      {
        compressed = true;
      }
    }

    return compressed;
  }

  /**
   * Returns the reading end of a pipe at once, while a background thread writes the part through a
   * DeflaterOutputStream into the other end. The writing needs its own thread because a piped
   * stream blocks once its buffer is full until something reads, so writing and reading on one
   * thread could hang.
   */
  public static InputStream getCompressedPartStream(MimePart part)
                                                    throws IOException
  {
    final MimePart            fPart   = part;
    final PipedOutputStream   pout    = new PipedOutputStream();
    final DeflaterOutputStream deflate = new DeflaterOutputStream(pout);

    PipedInputStream pin = new PipedInputStream(pout);

    new Thread(new Runnable()
          {
            public void run()
            {
              try
              {
                if(fPart instanceof MimeMessage)
                {
                  ((MimeMessage)fPart).writeTo(deflate, HEADERS_NOT_TO_COPY);
                }
                else fPart.writeTo(deflate);
                // finish writes the remaining compressed data without closing pout; the finally
                // block closes pout.
                deflate.finish();
              }
              catch(Exception e)
              {
                // Errors are only logged. The reader then reaches end of stream after whatever was
                // written, so a failed write shows up to it as truncated data.
                SystemLog2.log(6, e);
              }
              finally
              {
                try
                {
                  // Closing pout in finally lets the reader reach end of stream even after a
                  // failure, instead of blocking.
                  pout.close();
                }
                catch(IOException ioe)
                {
                }
              }
            }
          }, "wm.EDIINT.util.getPartStream").start();

    return pin;
  }


}
