package com.wm.app.tn.doc;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.tspace.Reservation;

/**
 * Exception to signal a document couldn't be parsed as an XML document that
 * includes the envelope for the corrupt document.  Each error creation method
 * uses parameters provided to it to build a log message for that error.
 */
public class CorruptXMLException extends CorruptDocException
{
    /**
     * The message is the client-side text; the envelope is attached afterwards through setEnvelope
     * by the factory methods below.
     */
    public CorruptXMLException(String msg, Exception e) { super(msg, e); }

    /**
     * Build a CorruptXML exception/envelope for a reservation that tests for a 
     * bad XML header.
     * @param pipeline IData The pipeline the exception occurred on.
     * @param e Exception The exception that occurred.
     */
    public static CorruptXMLException badXmlHeader(IData pipeline,
                                                   Exception e)
    {
        // For now it is just an unknown document type.
        BizDocEnvelope env = UnknownDocType.INSTANCE.newEnvelope();
        // The internal id is read before anything can fail so that every log message below can
        // name the document.
        String doc_id = env.getInternalId();

        // Failure to attach the content is recorded on the envelope and logged, but never stops
        // the exception from being built and returned.
        try
        {
            // Get the original reservation.
            Reservation reservation =
                (Reservation) ValuesEmulator.get(pipeline, "$reservation");
            // Get whatever stuff has been produced so far.
            com.wm.lang.xml.Document doc =
                (com.wm.lang.xml.Document)
                ValuesEmulator.get(pipeline, "$document");
            // Without a reservation the parsed document's content is stored inline as a UTF-8
            // string under "$xmldata"; if $document is also absent the resulting exception is
            // caught below.
            if (reservation == null)
            {
                byte[] content = XMLDocType.getDocumentContent(doc);
                IData contentData =
                    IDataFactory.create(new Object [][]
                {
                    { "$xmldata", new String(content, "UTF8") }
                });
                env.setContentBytes(IDataCodingUtil.binEncode(contentData));
            }
            else
            {
                // With a reservation the content stays in tspace and is only referenced; the MIME
                // type carries the document encoding when one is known, e.g. "text/xml;
                // encoding=ISO-8859-1".
                String mimeType = "text/xml";
                // Reached only when a reservation exists, so a missing $document here raises a
                // NullPointerException that the catch records.
                String encoding = doc.getDocumentEncoding();
                if (encoding != null)
                {
                    mimeType += "; encoding=" + encoding;
                }
                // Associate it with the envelope.
                env.addContentPart("xmldata", mimeType, 0, -1,
                                   "tspace", reservation);
            }
        }
        catch (Exception ex)
        {
            // Content-capture errors use code 2050, which keeps them distinct from the parse error
            // itself (2051) on the same envelope.
            String msg = SystemLog2.serverFormat(1, 6004, doc_id,
                                                 ex.getLocalizedMessage());
            env.getErrorSet().addError(SystemLog2.serverFormat(1, 2049),
                                       SystemLog2.serverFormat(1, 2050),
                                       msg, ex);
            SystemLog2.log(6, msg);
        }

        // A null exception is allowed here: message 6009 omits the cause, while 6010 includes its
        // localized text.
        String msg =  e != null ? SystemLog2.serverFormat(1, 6010, doc_id,
                                                          e.getLocalizedMessage())
                                : SystemLog2.serverFormat(1, 6009, doc_id);
        // The server-formatted text goes to the log and error set, while the client-formatted text
        // becomes the exception message.
        String cMsg =  e != null ? SystemLog2.clientFormat(1, 6010, doc_id,
                                                           e.getLocalizedMessage())
                                 : SystemLog2.clientFormat(1, 6009, doc_id);
        SystemLog2.logInfo(msg);
        if (e != null)
        {
            // The stack trace is logged at a separate level from the info message, and only when
            // there is one.
            SystemLog2.log(7, e);
        }
        env.getErrorSet().addError(SystemLog2.serverFormat(1, 2049),
                                   SystemLog2.serverFormat(1, 2051),
                                   msg,
                                   e);
        CorruptXMLException corr = new CorruptXMLException(cMsg, e);
        corr.setEnvelope(env);
        return corr;
    }

    /**
     * Build a CorruptXML exception/envelope for a document on which an
     * XQL query failed.
     * @param pipeline IData The pipeline the exception occurred on.
     * @param xql String The xql string that was applied.
     * @param e Exception The exception that occurred.
     */
    public static CorruptXMLException queryFailed(IData pipeline,
                                                  String xql,
                                                  Exception e)
    {
        // For now it is just an unknown document type.
        BizDocEnvelope env = UnknownDocType.INSTANCE.newEnvelope();
        // As in badXmlHeader, the id is fetched first so every message can name the document.
        String doc_id = env.getInternalId();

        try
        {
            // Get the original reservation.
            Reservation reservation =
                (Reservation) ValuesEmulator.get(pipeline, "$reservation");
            // Get whatever stuff has been produced so far.
            com.wm.lang.xml.Document doc =
                (com.wm.lang.xml.Document)
                ValuesEmulator.get(pipeline, "$document");
            // Same content capture as badXmlHeader: inline bytes without a reservation, otherwise
            // a tspace reference.
            if (reservation == null)
            {
                byte[] content = XMLDocType.getDocumentContent(doc);
                IData contentData =
                    IDataFactory.create(new Object [][]
                {
                    { "$xmldata", new String(content, "UTF8") }
                });
                env.setContentBytes(IDataCodingUtil.binEncode(contentData));
            }
            else
            {
                String mimeType = "text/xml";
                String encoding = doc.getDocumentEncoding();
                if (encoding != null)
                {
                    mimeType += "; encoding=" + encoding;
                }
                // Associate it with the envelope.
                env.addContentPart("xmldata", mimeType, 0, -1,
                                   "tspace", reservation);
            }
        }
        catch (Exception ex)
        {
            String msg = SystemLog2.serverFormat(1, 6004, doc_id,
                                                 ex.getLocalizedMessage());
            env.getErrorSet().addError(SystemLog2.serverFormat(1, 2049),
                                       SystemLog2.serverFormat(1, 2050),
                                       msg, ex);
            SystemLog2.log(6, msg);
        }

        // Unlike badXmlHeader, e must not be null here, since its message is used unconditionally.
        String msg = SystemLog2.clientFormat(1, 6011, doc_id, xql, 
                                             e.getLocalizedMessage());
        SystemLog2.logInfo(1, 6011, doc_id, xql, e.getLocalizedMessage());
        SystemLog2.log(7, e);
        // Query failures are filed under code 2052, separate from header failures (2051).
        env.getErrorSet().addError(SystemLog2.serverFormat(1, 2049),
                                   SystemLog2.serverFormat(1, 2052),
                                   msg,
                                   e);
        CorruptXMLException corr = new CorruptXMLException(msg, e);
        corr.setEnvelope(env);
        return corr;
    }
}
