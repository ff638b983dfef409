package com.wm.app.tn.doc;

import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.token.WmDocReaderXmlScanner;
import com.wm.util.tspace.Reservation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class is a <i>dummy</i> document type object (runtime instances
 * represented by {@link BizDocEnvelope BizDocEnvelope}s) that is
 * used for documents that could not be recognized as valid documents
 * of a type supported by the trading network (i.e., there is no stored
 * document type that recognizes the document). The purpose of this class
 * is to give Trading Networks some utility services in processing such
 * documents without populating the database with placeholder data.
 *
 * @see BizDocEnvelope
 */
public class UnknownDocType extends BizDocType
{
    /**
     * Name of this document type ("Unknown").
     */
    static final String NAME = "Unknown";

    /**
     * Description of the document type ("Dummy doc type representing
     * unrecognized documents").
     */
    static final String DESCRIPTION =
        "Dummy doc type representing unrecognized documents";

    /**
     * Constructor; the shared instance is available through
     * {@link #create create}.
     */
    public UnknownDocType()
    {
        // The id is fixed, so every instance, including INSTANCE, reports the same id; no stored
        // document type is looked up for it.
        setId("000000000000000000111111");
        setName(NAME);
        setDescription(DESCRIPTION);
    }


    /**
     * Unknown documents should be assumed true of all documents.
     *
     * @param  in the pipeline input to be checked
     *
     * @return always <i>TRUE</i>
     */
    @Override
    public boolean isType(IData in)
    {
        // This type is the fallback when no stored type matches, so it has to accept any pipeline,
        // including an empty one.
        return true;
    }


    /**
     * Unknown documents should be assumed true of all documents.
     *
     * @param  in the pipeline input to be checked
     *
     * @return always <i>TRUE</i>
     */
    @Override
    public boolean recognize(IData in)
    {
        return true;
    }


    /**
     * Create an envelope for the incoming document.  Since
     * we don't know what the document really is, we have to
     * do some legwork here to get the document content.
     *
     * @param in incoming pipeline
     *
     * @return a new <code>BizDocEnvelope</code> for this unknown document
     *         type
     */
    @Override
    public BizDocEnvelope createEnvelope(IData in) throws BizDocTypeException
    {
        // The new envelope starts with no content parts, so each setContentBytes call below takes
        // its "add" branch.
        BizDocEnvelope envelope = newEnvelope();

        // There is no recognized document to read a sender or receiver from, so both are set to a
        // fixed all-zero id.
        envelope.setSenderId("000000000000000000000000");
        envelope.setReceiverId("000000000000000000000000");

        // --- get document content
        boolean isXml = XMLDocType.s_isType(in);
        boolean isFF = FFDocType.s_isType(in);
        Reservation res;

        try {
            // A reservation means the content is held in tspace; in that case the parts reference
            // it instead of copying bytes into the envelope.
            res = (Reservation)ValuesEmulator.get(in, "$reservation");

            if (res == null) {
                if (isXml) {
                    byte[] content = XMLDocType.getDocumentContent(in);
                    if(content != null)
                    {
                        String enc = XMLDocType.getDocumentEncoding(in);
                        // When no encoding is given, the MIME type falls back to charset UTF8, for
                        // example "text/xml; charset=UTF8".
                        if(enc == null || enc.length() == 0) enc = "UTF8";
                        setContentBytes(envelope, "xmldata",
                                        "text/xml; charset=" + enc, content);
                    }
                }
                else if (isFF) {
                    byte[] content = FFDocType.getDocumentContent(in, envelope);
                    if(content != null) {
                        setContentBytes(envelope, "ffdata",
                                        FFDocType.getContentTypeFromPipe(in),
                                        content);
                    }
                }
                else {
                    // When the pipeline is neither XML nor flat file, the whole pipeline is
                    // binary-encoded so that createPipeline can decode it from the "bytes" part.
                    byte[] data = IDataCodingUtil.binEncode(in);
                    envelope.addContentPart("bytes",
                                            "application/x-wmidatabin",
                                            data, 0);
                    // The same array is stored both as the "bytes" part and as the envelope
                    // content.
                    envelope.setContent(data);
                }
            }
            else {
                if (isXml) {
                    // This reads at most 2048 bytes from the reservation to find the encoding
                    // declaration.
                    String enc = getEncodingFromXML(res);
                    if(enc == null || enc.length() == 0) enc = "UTF8";
                    envelope.setContentParts
                        (BizDocContentPart.addContentPart(null,
                              new BizDocContentPart
                              ("xmldata", "text/xml; charset=" + enc, 0, -1,
                               "tspace", res)));
                }
                else if (isFF) {
                    envelope.setContentParts
                        (BizDocContentPart.addContentPart(null,
                              new BizDocContentPart
                              ("ffdata", FFDocType.getContentTypeFromPipe(in),
                               0, -1, "tspace", res)));
                }
                else {
                    // Reserved content that is neither XML nor flat file gets the MIME type
                    // application/unknown, not the binary IData type used above.
                    envelope.addContentPart("bytes", "application/unknown",
                                            0, -1, "tspace", res);
                }
            }
        } catch(IOException ioe) {
            // An IOException from reading the pipeline or the reservation is wrapped with message
            // 2054 of facility 1.
            throw new BizDocTypeException
                (SystemLog2.clientFormat(1, 2054),
                 ioe);
        }

        // --- set receive service
        setReceiveSvc(in, envelope);

        return envelope;
    }


    /**
     * Create an invocation pipeline for the incoming document
     * described by the specified envelope.
     *
     * @param bizdoc
     *
     * @return a invocation pipeline suitable for routing
     *
     * @error when the incoming document cannot be reparsed
     */
    @Override
    public IData createPipeline(BizDocEnvelope bizdoc)
        throws BizDocTypeException
    {
        // This tries the XML and flat-file readers first and falls back to the "bytes" part only
        // when both return null.
        IData pipe = XMLDocType.s_createPipeline(bizdoc);
        if(pipe != null) return pipe;

        pipe = FFDocType.s_createPipeline(bizdoc);
        if(pipe != null) return pipe;

        try {
            byte[] data = null;
            BizDocContentPart part = bizdoc.getContentPart("bytes");
            if(part != null) data = part.getBytes();
            // An envelope with no "bytes" part, or one without data, yields a null pipeline and no
            // exception.
            if(data == null) return null;

            // This only works on data written by IDataCodingUtil.binEncode in createEnvelope; any
            // other bytes fail here with an IOException.
            pipe = IDataCodingUtil.binDecode(data);

            // --- done
            return pipe;
        } catch(IOException ioe) {
            throw new BizDocTypeException("UnknownDocType.createPipeline", ioe);
        }
    }


    /**
     * Get the content of the business document
     * @return content of the business document as an array of bytes
     */
    @Override
    public byte[] getContentBytes(BizDocEnvelope bizdoc)
    {
        // Parts are checked in priority order xmldata, ffdata, bytes, and the first one present
        // wins.
        BizDocContentPart part = bizdoc.getContentPart("xmldata");
        if(part == null) part = bizdoc.getContentPart("ffdata");
        if(part == null) part = bizdoc.getContentPart("bytes");
        if(part != null) return part.getBytes();

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getDeliveryContent(BizDocEnvelope bizdoc)
        throws IOException
    {
        // This uses the same priority order as getContentBytes but returns the part's content
        // object rather than its bytes.
        BizDocContentPart part = bizdoc.getContentPart("xmldata");
        if(part == null) part = bizdoc.getContentPart("ffdata");
        if(part == null) part = bizdoc.getContentPart("bytes");
        if(part != null) return part.getContent();

        return null;
    }

    /**
     * Set the content of the business document
     * @param env  the envelope to set bytes
     * @param data business document content as an array of bytes
     */
    @Override
    public void setContentBytes(BizDocEnvelope env, byte[] data)
    {
        setContentBytes(env, "bytes", "application/x-wmidatabin", data);
    }


    /**
     * Set or add the given part name.  Some special handling
     * is implemented for convenient switching from one type of
     * content part to another.
     *
     * @param env     the envelope to set bytes
     * @param name    the part name
     * @param mime    the mime type
     * @param data    the byte array of data to set
     */
    private static void setContentBytes(BizDocEnvelope env, String name,
                                        String mime, byte[] data)
    {
        // If a part with the same name already exists, it is updated in place rather than
        // duplicated.
        BizDocContentPart[] arr = env.getContentParts();

        if(arr == null) {
            env.addContentPart(name, mime, data, 0);
            return;
        }
        else {
            for(int i = 0; i < arr.length; i++) {
                if(arr[i].getPartName().equals(name)) {
                    arr[i].setMimeType(mime);
                    arr[i].setBytes(data);
                    env.setContentParts(arr);
                    return;
                }
            }
            // If the given part name is "xmldata" and document content
            // is present in "bytes" part then rename this part and
            // reuse it as "xmldata" part.
            if(name.equals("xmldata")) {
                for(int i = 0; i < arr.length; i++) {
                    if(arr[i].getPartName().equals("bytes")) {
                        arr[i].setPartName(name);
                        arr[i].setMimeType(mime);
                        arr[i].setBytes(data);
                        env.setContentParts(arr);
                        return;
                    }
                }
            }
            // If the given part name is "ffdata" and document content
            // is present in "bytes" part then rename this part and
            // reuse it as "ffdata" part.
            if(name.equals("ffdata")) {
                for(int i = 0; i < arr.length; i++) {
                    if(arr[i].getPartName().equals("bytes")) {
                        arr[i].setPartName(name);
                        arr[i].setMimeType(mime);
                        arr[i].setBytes(data);
                        env.setContentParts(arr);
                        return;
                    }
                }
            }
            // The specified part name doesn't exist. Add it.
            env.addContentPart(name, mime, data, 0);
        }
    }


    /**
     * Scan XML data for encoding consuming as little data as possible.
     *
     * @param res  XML data handler
     *
     * @return the encoding of the document
     *
     * @error if the incoming document data cannot be read
     */
    private static String getEncodingFromXML(Reservation res)
        throws IOException
    {
        InputStream in = res.getInputStream();
        byte[] bytes = new byte[2048];
        // A single read may return fewer than 2048 bytes; only the first chunk is scanned.
        int i = in.read(bytes, 0, 2048);

        // The whole 2048-byte buffer is scanned even when fewer bytes were read, so any trailing
        // zero bytes are fed to the scanner too.
        if(i > 0) return getEncodingFromXML(bytes);
        else return null;
    }


    /**
     * Scan XML data for encoding consuming as little data as possible.
     *
     * @param data XML data bytes
     *
     * @return the encoding of the document
     */
    private static String getEncodingFromXML(byte[] data)
    {
        String enc = null;

        WmDocReaderXmlScanner s = new WmDocReaderXmlScanner();

        for(int i = 0; i < data.length; i++) {
            // Each byte is cast to a char one at a time, which only reads an ASCII-compatible
            // declaration correctly.
            char ch = (char)data[i];

            /* don't process spaces around an equal sign.
               if it is <?xml ... encoding="UTF8"?>
               equal signs will follow spaces, and will govern
               the processing as if the spaces aren't even there */
            if(Character.isWhitespace(ch) &&
               i > 5 && i < data.length-1 &&
               (data[i-1] == '=' || data[i+1] == '=') )
                continue;

            enc = s.process(ch);
            // The scan stops at the first encoding found; if none is found, null is returned.
            if(enc != null) return enc;
        }
        return enc;
    }


    /**
     * Get the shared instance of this type.
     *
     * @return a document type object representing this document
     */
    public static IData create()
    {
        // All callers share one instance.
        return INSTANCE;
    }


    /**
     * Decouple comparison logic so moving to a subclass is easier.
     *
     * @param oldType the existing configuration of this document type
     * @param newType the new settings for this document type
     * @param acts    pass a vector to contain additional action messages
     *                gathered during the comparison
     */
    @Override
    public void compare(final BizDocType oldType, final BizDocType newType,
                        final Vector<ActivityLogEntry> acts)
    {
        // no configuration to compare
    }
    
    
    /**
     * Returning the shared instance means a "copy" is the same object, so it must not be changed.
     */
    @Override
    public BizDocType copy()
    {
        // this is a flyweight
        return INSTANCE;
    }
    
    
    @Override
    public String getContentType(BizDocEnvelope bizdoc)
    {
        // This value is fixed no matter which content part the envelope holds.
        return "unknown";
    }
    

    /**
     * Singleton instance of the document type representing
     * unrecognized documents
     */
    final static UnknownDocType INSTANCE = new UnknownDocType();
}
