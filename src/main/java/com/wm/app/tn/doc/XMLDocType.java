package com.wm.app.tn.doc;

import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.app.tn.util.XMLChopper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.WmDocReaderXmlScanner;
import com.wm.lang.xql.ExpressionDefaults;
import com.wm.lang.xql.TreeExpression;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.tspace.Reservation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.xerces.parsers.SAXParser;

/**
 * BizDocType subclass that handles XML documents.
 */
public class XMLDocType extends BizDocType {

    /** Validation Service */
    static final NSName XML_VALIDATION_SVC = NSName.create("wm.tn.doc.xml:validate");

    /** Verification Service */
    static final NSName XML_VERIFICATION_SVC = NSName.create("wm.tn.doc.xml:verify");

    /** Signing Service */
    static final NSName XML_SIGNING_SVC = NSName.create("wm.tn.doc.xml:sign");

    // Version Control number.
    /** VERSION_NO */
    private static final String VERSION_NO = TNBuild.getVersion();

    /**
     * qryCache is a table indexed by thread hash code. Each value is the per-thread
     * query cache -- a map indexed by query string. So, each query
     * result is cached on a per-thread basis.
     */
    private static Hashtable qryCache;

    static {
        // The cache exists only when result caching is enabled at class load; the other cache
        // methods dereference qryCache and so must only be called when that flag is on.
        if (BizDocTypeReg.cacheXQLQueryResults)
            qryCache = new Hashtable(20);
    }

    /** Query(ies) used to identify instances of this type */
    private String[] idQueries;

    /** Comparative values for the id queries */
    private String[] idQryEvals;

    /** Embedded IData object containing an EnvelopeData object for each
     *  attribute whose value is to be determined by the doc type.
     */
    private IData envelopeIData;

    /** Embedded IData object containing a String query for each attribute
     *  whose value is to be determined by the doc type.
     */
    private IData attribQueries;

    /** docType */
    private String docType;

    /** dtd */
    private String dtd;

    /** The schema that will be used to validate a document of this type */
    private NSName validationSchema;

    /**
     * The record blueprint node for documents of this type.
     */
    private NSName recordBlueprint;

    /** Queries used to compute signature and signed body. */
    private String[] sigQueries;

    /**
     * Creates an XMLDocType with no properties.  Declares any required attributes.
     */
    public XMLDocType() {
        super(XMLDocTypeSchema());
        setValidationService(XML_VALIDATION_SVC);
        setVerificationService(XML_VERIFICATION_SVC);
        setSigningService(XML_SIGNING_SVC);
    }

    /** defines the schema for this BizDocType */
    public static Object[][] XMLDocTypeSchema(){
        Object[][] schema = {
                {"nsDecls", null}
        };
        return schema;
    }

    /**
     * Creates a XMLDocType from an existing IData object.
     * <P>
     *
     * @param  in  IData object from which to construct an XMLDocType object.
     */
    public XMLDocType(IData in) {
        this();
        setIData(in);
    }


    /**
     * Determine whether the specified IData object is of this type.
     * <P>
     *
     * @param  in    IData object to analyze.
     * @return  <b>true</b> if object is of this type and <b>false</b>
     *          otherwise.
     */
    public static boolean s_isType(IData in) {
        try {
            Node root = (Node)ValuesEmulatorUtil.get(in, "node");
            return (root != null) ? root.isXML() : false;
        }
        catch (Exception e) {  // includes NullPointerException
            // can't be of this type
            return false;
        }
    }


    /**
     * Determine whether the specified IData object is of this type.
     * <P>
     *
     * @param  in    IData object to analyze.
     * @return  <b>true</b> if object is of this type and <b>false</b>
     *          otherwise.
     */
    public boolean isType(IData in) {
        return s_isType(in);
    }

    /**
     * Create a thread's query cache.
     */
    public static void createQueryCache(int size) {
        // Keyed by the thread's hash code, so two live threads with equal hash codes share one
        // map; the 0.90 load factor packs entries before rehashing.
        qryCache.put(new Integer(Thread.currentThread().hashCode()),
                new HashMap(size, (float).90));
    }

    /**
     * Delete a thread's query cache.
     */
    public static void clearQueryCache() {
        // Removes only the calling thread's map; other threads' caches remain until they clear
        // their own.
        qryCache.remove(new Integer(Thread.currentThread().hashCode()));
    }

    /**
     * Check whether the current thread's query cache contains the query.
     */
    public static boolean cacheContainsQuery(String qry) {
        HashMap map = (HashMap)qryCache.get(new Integer(Thread.currentThread().hashCode()));
        if (map == null) return false;
        return map.containsKey(qry);
    }

    /** Return a previously cached query result */
    public static String getQueryResult(String qry) {

        HashMap map = (HashMap)qryCache.get(new Integer(Thread.currentThread().hashCode()));
        if (map == null) return null;
        return (String)map.get(qry);
    }

    /** Add a query result to the cache */
    public static void cacheQueryResult(String qry, String result) {
        HashMap map = (HashMap)qryCache.get(new Integer(Thread.currentThread().hashCode()));
        // A thread that never called createQueryCache gets a map of 40 entries on its first stored
        // result.
        if (map == null) { // first query for this thread
            map = new HashMap(40, (float).90);
            qryCache.put(new Integer(Thread.currentThread().hashCode()), map);
        }
        map.put(qry, result);
    }

    /**
     * Checks whether the specified IData object is recognized as an instance
     * of this BizDocType. The method of recognition is unique to each
     * BizDocType.
     * <P>
     *
     * @param  in  IData object to analyze.
     * @return  <b>true</b> if instance is recognized as this type;
     *          <b>false</b> otherwise.
     * @throws  BizDocTypeException  if error occurred determining type.
     */
    public boolean recognize(IData in) throws BizDocTypeException {
        SystemLog2.log(9, 1, 2010, getName());
        IDataCursor cursor = in.getCursor();
        // if we get this IData, reuse and use the $document we set.
        if (!cursor.first("$document")) {
            // used by recognize() and createEnvelope();
            Document d = null;
            // A null document means the pipeline carried no node and no reservation large enough
            // to chop; the type cannot match.
            if ((d = createChoppedDocument(in)) == null) {
                SystemLog2.log(9, 1, 2024, getName());
                cursor.destroy();
                return false;
            }
            // Stored so later checks and createEnvelope read the same Document instead of parsing
            // again.
            ValuesEmulator.put(in, "$document", d);
        }
        cursor.destroy();

        // The checks run cheapest first and any single mismatch rejects the type; an unset
        // criterion passes its check.
        if (! pipelineMatch(in)) return false;

        if (! checkDocType(in)) return false;

        if (! checkDtd(in)) return false;

        if (! checkIdQueries(in)) return false;

        // Every criterion passing is not enough: a type with no root tag, no DTD, no pipeline
        // match and no identifying query would match everything, so it is rejected.
        if (getDocType() == null || getDocType().trim().equals(""))
            if (getDTD() == null || getDTD().trim().equals(""))
                if (getPipelineMatchIData() == null)
                    if (idQueries == null || idQueries.length == 0 ||
                        idQueries[0] == null)
                        return false;

        return true;
    }


    private boolean checkDocType(IData in) throws BizDocTypeException {

        String doctype = getDocType();
        // An unset or blank root tag means this criterion does not restrict the match.
        if (doctype == null || doctype.trim().equals("")) return true;

        Document doc = null;
        try {
            doc = (Document)ValuesEmulator.get(in, "$document");
            Node l_first = doc.getFirstElement();
            if (l_first == null) {
                // A parsed document with no first element is treated as a corrupt header, not as a
                // simple mismatch.
                throw CorruptXMLException.badXmlHeader(in, null);
            }
            Object l_name = l_first.getLocalName();
            // The comparison uses the local name, so a prefixed root such as "ns:Order" matches a
            // doc type of "Order".
            String doc_doctype = (l_name == null) ? null : l_name.toString();
            if (!doctype.equals(doc_doctype)) {
                // not of this type
                SystemLog2.log(9, 1, 2009,
                        new String[] {getName(), doc_doctype, doctype});
                return false;
            }
            SystemLog2.log(9, 1, 2055,
                    new String[] {getName(), doctype});
            return true;
        }
        catch (WMDocumentException e) {
            throw CorruptXMLException.badXmlHeader(in, e);
        }
    }


    private boolean checkDtd(IData in) throws BizDocTypeException {

        String dtd = getDTD();
        // An unset or blank DTD means this criterion does not restrict the match.
        if (dtd == null || dtd.trim().equals("")) return true;

        try {
            Document doc = (Document)ValuesEmulator.get(in, "$document");
            String sysId = doc.getSystemId();
            String pubId = doc.getPublicId();

            // The system id is checked first; when both ids are present, both must equal the
            // configured DTD.
            if (sysId != null && ! sysId.equals(dtd)) {
                // not of this type
                SystemLog2.log(9, 1, 2015,
                           new String[] {getName(), dtd, sysId});
                return false;
            }
            else if (pubId != null && ! pubId.equals(dtd)) {
                // not of this type
                SystemLog2.log(9, 1, 2016,
                           new String[] {getName(), dtd, pubId});
                return false;
            }
            else if (sysId == null && pubId == null) {
                // no doctype
                SystemLog2.log(9, 1, 2089);
                return false;
            }
            SystemLog2.log(9, 1, 2035,
                       new String[] {getName(), dtd, sysId, pubId});
            return true;
        }
        catch (WMDocumentException e) {
            throw CorruptXMLException.badXmlHeader(in, e);
        }
    }


    private boolean checkIdQueries(IData in) throws BizDocTypeException {
        // Only the first slot is tested for null; a null in any later slot reaches the query code
        // as it stands.
        if (idQueries == null || idQueries.length == 0 ||
            idQueries[0] == null) return true;

        Document doc = (Document)ValuesEmulator.get(in, "$document");

        for (int i = 0; i < idQueries.length; i++) {
            try {
                String qryResult = null;

                // Cached results are keyed by query text alone, not by document, so the thread's
                // cache must be cleared between documents or a stale result is reused.
                if (BizDocTypeReg.cacheXQLQueryResults) {
                    if (cacheContainsQuery(idQueries[i])) {
                        qryResult = getQueryResult(idQueries[i]);
                    } else {
                        TreeExpression t = newXqlQuery(idQueries[i]);
                        qryResult = t.getString(doc);
                        // save in cache, but don't save null results
                        if (qryResult != null)
                            cacheQueryResult(idQueries[i], qryResult);
                    }
                } else {
                   //no caches
                    TreeExpression t = newXqlQuery(idQueries[i]);
                    qryResult = t.getString(doc);
                }

                // A query that selects nothing rejects the type even when no comparison value is
                // set.
                if (qryResult == null) { // id query failed
                    SystemLog2.log(9, 1, 2008,
                               idQueries[i]);
                    return false;
                }
                else if (idQryEvals != null && idQryEvals[i] != null &&
                         idQryEvals[i].length() != 0) {
                    // check equality of comparison value
                    if (!idQryEvals[i].equals(qryResult)) {
                        SystemLog2.log(9, 1, 2026,
                                   new String[] {idQueries[i], idQryEvals[i]});
                        return false;
                    }
                    SystemLog2.log(9, 1, 2013,
                               new String[] {idQueries[i], idQryEvals[i]});
                }
            }
            catch (WattException w) {
                // couldn't run a query
                throw CorruptXMLException.queryFailed(in, idQueries[i], w);
            }
        }
        return true;

    }



    /**
     * Creates a chopped document, if we have a big file
     * and recognize() or createEnvelope() was called.
     *
     * @param    in     IData object which holds the InputStream.
     * @return   Document object (possibly a chopped one).
     */
    private Document createChoppedDocument(IData in) throws BizDocTypeException {
        // With no reservation, or one at or below the threshold, the node's own Document is
        // returned as is.
        Document doc = null;
        try {
            Node root = (Node) ValuesEmulatorUtil.get(in, "node");
            doc = (root != null) ? root.getDocument() : null;

            Reservation reservation
                = (Reservation) ValuesEmulator.get(in, "$reservation");

            if (reservation != null) {
                // Only content larger than the XQL threshold is chopped; for example, a threshold
                // of 65536 and 200000 used bytes gives a chopped document.
                if (reservation.getUsed()  > Config.getXqlThresholdForXML()) {

                    // The encoding comes from the node's document, so a reservation arriving
                    // without a node fails here and is reported by the catch below.
                    doc = new Document(turnOffDtdAndChop(reservation), null,
                          doc.getDocumentEncoding(), false, true);


                }
            }
            return doc;

        }
        catch (Exception e) {
            // couldn't create a doc
            throw new BizDocTypeException(SystemLog2.clientFormat(1, 2061), e);
        }
    }

    /**
     * @param  reservation  A reference to the Reservation
     */
    private String turnOffDtdAndChop(Reservation reservation) throws Exception {

        // The probe shows whether Xerces accepts turning off external DTD loading; when it does,
        // the chopper reads the stream directly.
        boolean parserCapable = false;
        try {
            (new SAXParser()).setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                false);
            parserCapable = true;
        }
        catch (Exception ex) {
            parserCapable = false;
        }

        XMLChopper xmlc = new XMLChopper();
        if (parserCapable) {
            // Now try chopping the XML.
            return xmlc.parse(new BufferedReader(new InputStreamReader(
                                                         reservation.
                                                         getInputStream())),
                              Config.getXqlThresholdForXML());
        }
        else {
            // If we have an xml file that has a doc type pointing to a
            // remote DTD, and we cannot turn off loading external dtds from the parsing
            // with ApacheXerces extensions, we will attempt to manually DO IT.

            // initial chop
            int threshold = Config.getXqlThresholdForXML();

            // The fallback reads at most one threshold's worth of bytes in a single read; a short
            // read chops fewer bytes.
            BufferedInputStream bis =
                    new BufferedInputStream(reservation.getInputStream(),
                                            threshold);
            byte[] content = new byte[threshold];
            int bytesRead = bis.read(content, 0, threshold);
            // The bytes are decoded with the platform default charset, not the document's declared
            // encoding.
            String str = new String(content, 0, bytesRead);

            content = null;

            // remove the DOCTYPE from the xml by commenting it.
            int startIndex = 0;
            int endIndex = 0;
            StringBuffer buffer = new StringBuffer();
            boolean commented = false;

            startIndex = str.indexOf("<!DOCTYPE");
            // Only a DOCTYPE after position 0 is rewritten; one at the very start of the content
            // is left as it is.
            if (startIndex > 0) {
                endIndex = str.indexOf(">", startIndex);
                // Inserting "--" after "<!" turns "<!DOCTYPE x>" into "<!--DOCTYPE x-->", so the
                // parser skips the external DTD reference.
                buffer.append(str.substring(0, startIndex+2));
                buffer.append("--");
                buffer.append(str.substring(startIndex+2, endIndex));
                buffer.append("--");
                buffer.append(str.substring(endIndex));
                commented = true;
            }
            else
                buffer.append(str);

            // get chopped xml without the DTD external reference.
            String output = xmlc.parse(new BufferedReader(new InputStreamReader(
                                                          new ByteArrayInputStream(
                                                          buffer.toString().getBytes()))),
                                       bytesRead);


            // uncomment the doctype.

            buffer = new StringBuffer();

            if (commented) {
                // This search looks for the comment form built above so the chopped output can be
                // turned back into a DOCTYPE.
                startIndex = output.indexOf("<!--DOCTYPE");
                if (startIndex > 0) {

                    endIndex = output.indexOf("-->", startIndex);
                    // Keeps "<!", drops the leading "--", then keeps the text from the closing
                    // "--" onward without those two dashes, giving back "<!DOCTYPE x>".
                    buffer.append(output.substring(0, startIndex+2));
                    buffer.append(output.substring(startIndex+4, endIndex));
                    buffer.append(output.substring(endIndex+2));
                }
                // If the comment marker is not found after chopping, the buffer stays empty and an
                // empty string is returned.
                return buffer.toString();
             } else{
                // the original chopped xml is free of doctype reference
                return output;
            }

        }
    }

    /**
     * Creates an entirely new BizDocEnvelope for the specified IData object.
     * <P>
     *
     * @param  in  IData object from which to create a BizDocEnvelope.
     *
     * @return  new BizDocEnvelope object, or <b>null</b> if object is not of
     *          this type.
     *
     * @throws  BizDocTypeException  if error occurred creating envelope.
     */
    public BizDocEnvelope createEnvelope(IData in) throws BizDocTypeException {
        Document doc = null;
        IDataCursor cursor = in.getCursor();
        // Reuses the document set by recognize(); if recognize() was not called, the chopped
        // document is built here.
        if (!cursor.first("$document")) {
            // used by recognize() and createEnvelope();
            doc = createChoppedDocument(in);
        } else {
            doc = (Document) cursor.getValue();
        }
        cursor.destroy();

        if (doc == null) {
            return null;
        }

        String t_nm = getName();
        SystemLog2.log(8, 1, 2038, t_nm);
        BizDocEnvelope bdoc = newEnvelope();
        Reservation reservation
            = (Reservation) ValuesEmulator.get(in, "$reservation");

        // Without a reservation the content is copied into the envelope as bytes; with one, the
        // envelope refers to the reservation and no bytes are copied.
        if (reservation == null)
            appendDocumentContent(doc, bdoc);
        else
            appendDocumentContent(reservation, getDocumentEncoding(doc), bdoc);


        // Envelope queries run before attribute queries; both run against the possibly chopped
        // document, so values past the chop point are not found.
        applyEnvelopeQueries(doc, bdoc);

        applyAttributeQueries(doc, bdoc);
        // The receive service is set last, once all queried values are on the envelope.
        setReceiveSvc(in, bdoc);

        return bdoc;
    }


    /**
     * Create an IData pipeline from the given BizDocEnvelope. The pipeline
     * should include any keys which might be useful in processing the
     * document, e.g. content, raw bytes, etc. Typically, only the implementor
     * of a BizDocType can construct <code>pipeline</code>.
     * <p>
     *
     * @param  bizdoc  Document from which to create a pipeline.
     *
     * @return the pipeline.
     *
     * @throws BizDocTypeException if error occurred creating pipeline
     */
    public IData createPipeline(BizDocEnvelope bizdoc) throws BizDocTypeException {
        return s_createPipeline(bizdoc);
    }

    /**
     * Static version of createPipeline. This static version is used so
     * that other (derivatives of this class) BizDocTypes can re-use this
     * logic where appropriate.  For example, a web service may create
     * a document type that knows how to get the XML, but needs to
     * put the result into a special field in the pipeline in addition
     * to putting it into the standard "document" field of the pipeline.
     * @param  bizdoc  BizDocEnvelope to create pipeline from
     *
     * @return  pipeline IData object
     *
     * @throws  BizDocTypeException  if error occurred creating pipeline
     */
    static IData s_createPipeline(BizDocEnvelope bizdoc)
        throws BizDocTypeException {
        // A missing "xmldata" part yields a null pipeline rather than an empty one.
        BizDocContentPart part = bizdoc.getContentPart("xmldata");

        if (part == null) return null;

        // The pipeline is sized for the "node" key; the reservation path adds "$reservation" as
        // well.
        IData pipeline = IDataFactory.create(1);


        String storageType = part.getStorageType();
        // No storage type, or "database", means the bytes are held in the part itself.
        if (Strings.isEmpty(storageType) ||
            storageType.equalsIgnoreCase("database")) {

            byte [] data = (part != null) ? part.getBytes()
                          : null;

            if (data == null)
                return null;

          Document d;
          try {
              d = new Document(new ByteArrayInputStream(data), null, null,
                                    false, true);
              ValuesEmulator.put(pipeline, "node", d);
          } // file not found
          catch (IOException e) {
              throw new BizDocTypeException("XMLDocType.createPipeline", e);
          }
          catch (WMDocumentException e) {
              throw new BizDocTypeException("XMLDocType.createPipeline", e);
          }

        }
        // Reservation ref in tspace -- use it
        else {

            // Any other storage type whose reference is not a Reservation leaves the pipeline
            // without a "node" key.
            if (part.getStorageRef() instanceof Reservation) {
                Reservation r = (Reservation) part.getStorageRef();
                if (r == null)
                    return null;

                Document d;
                try {
                    d = new Document(r.getInputStream(), null, null,
                                     false, true);
                    ValuesEmulator.put(pipeline, "node", d);
                    // The reservation goes back into the pipeline so recognize() and
                    // createEnvelope() can chop it again.
                    ValuesEmulator.put(pipeline, "$reservation", part.getStorageRef());
                } // file not found
                catch (IOException e) {
                    throw new BizDocTypeException("XMLDocType.createPipeline", e);
                }
                catch (WMDocumentException e) {
                    throw new BizDocTypeException("XMLDocType.createPipeline", e);
                }
            }
        }
        return pipeline;
    }

    /**
     * Creates a copy of this BizDocType object and returns it. The copy
     * is not hidden.
     * <P>
     *
     * @return  a new BizDocType object (i.e. it does not equal this object) but
     *          with the same attributes.
     */
    public BizDocType copy() {
        // The copy is rebuilt from this type's IData form, so it carries only what getIData
        // stores.
        XMLDocType xdt = new XMLDocType(getIData());
        xdt.setHidden(false);
        return xdt;
    }

    /**
     * Extracts the raw bytes from a BizDocEnvelope object.
     *
     * <P>
     *
     * @param  bizdoc  BizDocEnvelope object whose content bytes will be returned.
     *
     * @return  byte array containing bizdoc's content.
     */
    public byte[] getContentBytes(BizDocEnvelope bizdoc) {
        BizDocContentPart part = bizdoc.getContentPart("xmldata");
        if (part != null)
            return part.getBytes();
        else
        return null;
    }


    /**
     * Sets the content bytes for this document type.  If your document type
     * maintains proprietary data structures beyond the content bytes, this
     * method may be ignored.  If it is used with XML documents, the document
     * character encoding is taken to be "UTF8". See the next method for
     * details.
     * <p>
     *
     * @param  env     the envelope to update.
     * @param  data    the new content bytes.
     *
     *
     * @see com.wm.app.tn.doc.XMLDocType#setContentBytes(BizDocEnvelope,
     *        byte[], String)
     */
    public void setContentBytes(BizDocEnvelope env, byte[] data){
        setContentBytes(env, data, "UTF8");
    }

    /**
     * Sets the content bytes for this document type.  If your document type
     * maintains proprietary data structures beyond the content bytes, this
     * method may be ignored.
     * <p>
     *
     * @param  env     the envelope to update.
     * @param  data    the new content bytes.
     * @param  enc     the character encoding of the data.
     */
    public void setContentBytes(BizDocEnvelope env, byte[] data, String enc) {
        // A null or empty encoding falls back to "UTF8".
        if (enc == null || enc.length() == 0)  enc = "UTF8";

        BizDocContentPart part = env.getContentPart("xmldata");
        // An existing part only has its bytes replaced; its MIME type, and so its charset, is not
        // updated to enc.
        if (part != null) {  // it is in a content part
            part.setBytes(data);
        }
        else {  // it is nowhere -- this is a new document. add bytes content.
            // use XML mime type.
            env.addContentPart("xmldata", "text/xml; charset=" + enc, data, 0);
        }
    }

    /**
     * Returns the part's content for delivery, or null when the envelope has no "xmldata" part.
     */
    public Object getDeliveryContent(BizDocEnvelope bizdoc) throws IOException{
        BizDocContentPart part = bizdoc.getContentPart("xmldata");
        if (part != null)
            return part.getContent(bizdoc.getInternalId());
          else
        return null;
    }


    /**
     * Get the file extension of FTP files of this type. If the type does not
     * wish to specify a file extension, null is returned.
     * <P>
     *
     * @param  bizdoc  BizDocEnvelope object being delivered.
     *
     * @return extension of FTP file; null if no extension.
     */
    public String getFtpFileExtension(BizDocEnvelope bizdoc) {
        return "xml";
    }

    /**
     * Appends the given Document's content to the envelope.
     * <p>
     *
     * @param  doc  Document from which to append content to the envelope.
     * @param  env  envelope to which the content part is added.
     * @exception  BizDocTypeException
     */
    private void appendDocumentContent(Document doc, BizDocEnvelope env)
        throws BizDocTypeException {

        try {
            byte[] data = getDocumentContent(doc);
            String enc = getDocumentEncoding(doc);
            // The charset comes from the document's declaration, or "UTF8" when none is declared.
            env.addContentPart("xmldata", "text/xml; charset=" + enc, data, 0);
            // backwards compat
            env.setContent(data);
        }
        catch (WattException e) {
            throw new BizDocTypeException(
                SystemLog2.clientFormat(0, 3015), e);
        }
    }


    /**
     * Appends a XML content part to the BizDocEnvelope object.
     * <p>
     *
     * @param  reservation the data source.
     * @param  encoding the data source encoding.
     * @param  env the destination envelope.
     * @exception  BizDocTypeException
     */
    private void appendDocumentContent(Reservation reservation,
                                       String encoding,
                                       BizDocEnvelope env)
        throws BizDocTypeException {

            StringBuffer mimeType = new StringBuffer();
            mimeType.append("text/xml; ");

            // With no encoding the type gets "charset=UTF8"; with one it gets an "encoding="
            // parameter rather than "charset=".
            if (Strings.isEmpty(encoding))
                mimeType.append("charset=UTF8");
            else
                mimeType.append("encoding=" + encoding);

            // A length of -1 with storage "tspace" stores a reference to the reservation instead
            // of the bytes.
            env.addContentPart("xmldata", mimeType.toString(), 0,
                               -1, "tspace",
                               reservation);

            // backwards compat.
            env.setContent(null);
    }

    /**
     * Gets the Character Encoding of this document
     * <p>
     *
     * @param  doc  Document from which to get the encoding.
     *
     * @return  the document encoding, "UTF8" if none is declared.
     */
    static String getDocumentEncoding(Document doc)  {
        String encoding = null;
        try {
            if (doc != null) encoding = doc.getDocumentEncoding();
            if (encoding == null || encoding.length() == 0)
                encoding = "UTF8";
        }
        catch (WMDocumentException e) { }
        return encoding;
    }


    /**
     * Apply all envelope queries and attach resulting values to the envelope.
     * <p>
     *
     * @param  doc  Document from which to derive envelope values.
     * @param  env  BizDocEnvelope to which the derived values should be attached
     * @exception  BizDocTypeException
     */
    protected void applyEnvelopeQueries(Object doc, BizDocEnvelope env)
        throws BizDocTypeException {

        String t_nm = getName();

        // A type with no envelope queries leaves the envelope attributes unset and only logs.
        if (envelopeIData == null) {
            SystemLog2.log(6, 1, 2040, t_nm);
             return;
        }

        Enumeration e = ValuesEmulatorUtil.keys(envelopeIData);
        for( ; e.hasMoreElements(); ) {

            String name = (String) e.nextElement();
            EnvelopeData ed = getEnvelopeData(name);
            if (ed == null) continue;

            String[] qry_result = null;
            Object xform_val = null;
            ActivityLogEntry err = null;
            String e_id = ed.getId();
            String e_xql = ed.getQuery();
            BizDocAttributeTransform e_bdat = ed.getAttributeTransform();

            try {

                TreeExpression expr = newXqlQuery(e_xql);
                // All matches are kept; without a transform only the first one is used.
                qry_result = expr.getStringArray(doc);
                if (qry_result != null) {
                    // A function of -1 means no transform.
                    if (e_bdat != null && e_bdat.getFunction() != -1)
                        xform_val = e_bdat.apply(qry_result);
                    else
                        xform_val = qry_result[0]; // default

                }

            } catch (WattException w) { // Not much can be done here
                err = ActivityLogEntry.createError(
                                SystemLog2.serverFormat(1, 2047),
										SystemLog2.serverFormat(1, 2052),
										SystemLog2.serverFormat(1, 6008, new String[] { e_id, t_nm, SystemLog2.getMessage(w)}));


            } catch (Exception x) {
                err = ActivityLogEntry.createError(
										SystemLog2.serverFormat(1, 2047),
										SystemLog2.serverFormat(1, 2056),
										SystemLog2.serverFormat(1, 6005, new String[] { e_id, t_nm, e_bdat.getFunctionName(), SystemLog2.getMessage(x)}));
            }
            // A missing result is an error when the attribute is required and only a warning when
            // it is not.
            if (err == null) { // Nothing bad so far
                if (qry_result == null) {
                    if(isAttributeRequired(e_id))
                        err = ActivityLogEntry.createError(
											SystemLog2.serverFormat(1, 2047),
											SystemLog2.serverFormat(1, 2052),
											SystemLog2.serverFormat(1, 6007, new String[] { e_id, t_nm, e_xql }));
                    else
						err = ActivityLogEntry.createWarning(
											SystemLog2.serverFormat(1, 2047),
											SystemLog2.serverFormat(1, 2052),
											SystemLog2.serverFormat(1, 6007, new String[] { e_id, t_nm, e_xql }));

                } else if (xform_val == null) {
                    if(isAttributeRequired(e_id))
                        err = ActivityLogEntry.createError(
											SystemLog2.serverFormat(1, 2047),
											SystemLog2.serverFormat(1, 2057),
											SystemLog2.serverFormat(1, 6006, new String[] { e_id, t_nm, qry_result[0], e_bdat.getFunctionName() }));
                    else
                        err = ActivityLogEntry.createWarning(
                                            SystemLog2.serverFormat(1, 2047),
											SystemLog2.serverFormat(1, 2057),
											SystemLog2.serverFormat(1, 6006, new String[] { e_id, t_nm, qry_result[0], e_bdat.getFunctionName()}));
                }
            }
            if (err == null) { // Everything seems OK
                // Both the transformed value and the first raw result are passed so the raw value
                // can appear in log messages.
                setEnvelopeAttribute(env, e_id, xform_val.toString(), qry_result[0]);
            }
            else {
                SystemLog2.log(6, err.getBriefMessage());
                // Errors are attached to the envelope and processing goes on with the next
                // envelope query instead of throwing.
                env.getErrorSet().addError(err);
            }
        }
    }


    /**
     * Sets an envelope attribute to the given value.
     * <p>
     *
     * @param  env BizDocEnvelope to which the given value should be attached.
     * @param  e_id  Id for BizDocType envelope attribute
     *                (SenderID, ReceiverID, DocumentID, GroupID).
     * @param  e_val envelope attribute value.
     * @param  orig_val unparsed envelope attribute value, for error logging.
     */
    private void setEnvelopeAttribute(
                                        BizDocEnvelope env,
                                        String e_id,
                                        String e_val,
                                        String orig_val)
    {
        String t_nm = getName();
        SystemLog2.log(8, 1, 2034,
                       new String[] {t_nm, e_id, e_val.toString()});

        // Sender and receiver go through validation against orig_val; the other ids are set
        // directly and unknown ids are ignored.
        if (e_id.equals("SenderID")) {
            BizDocAttributeTransform.validateAndSetSender(env, e_val, orig_val);
        }
        else if (e_id.equals("ReceiverID")) {
            BizDocAttributeTransform.validateAndSetReceiver(env, e_val, orig_val);
        }
        else if (e_id.equals("DocumentID")) {
            env.setDocumentId(e_val);
        }
        else if (e_id.equals("GroupID")) {
            env.setGroupId(e_val);
        }
        else if(e_id.equals("ConversationID")){
                env.setConversationId(e_val);
        }else if(e_id.equals("UserStatus")){
                env.setUserStatus(e_val);
        }
    }


    /**
     * Apply all named attribute queries and attach resulting values to the envelope.
     * <p>
     *
     * @param  doc  Document from which to derive envelope values.
     * @param  env  BizDocEnvelope to which the derived values should be attached
     * @exception  BizDocTypeException
     */
    protected void applyAttributeQueries(Object doc, BizDocEnvelope env)
            throws BizDocTypeException {

        Enumeration e = getAttributeIds();
        // No attribute ids means there is nothing to apply.
        if ( e == null || !e.hasMoreElements()) return;
        for ( ; e.hasMoreElements(); ) {
            String a_id = (String)e.nextElement();
            BizDocAttributeTransform bdat = getAttributeTransform(a_id);
            applySingleAttributeQuery(doc, env, bdat);

        }

    }

    /*
     * Applies a single XPATH query to this document, and if successful,
     * assigns the derived values to the envelope.
     */
    private void applySingleAttributeQuery(Object doc, BizDocEnvelope env,
                                          BizDocAttributeTransform bdat)
    {
        BizDocAttribute att = bdat.getAttribute();
        String a_id = att.getId();
        String a_nm = att.getName();
        String t_nm = getName();
        String xql = getAttributeQuery(a_id);
        // Attributes without a registered query are skipped and keep whatever value the envelope
        // already has.
        if (xql == null) return;

        String[] qry_result = null;
        Object xform_val = null;
        ActivityLogEntry err = null;

        try {

            TreeExpression expr = newXqlQuery(xql);
            qry_result = expr.getStringArray(doc);

        } catch (WattException w) { // Not much can be done here
            err = ActivityLogEntry.createError(
										SystemLog2.serverFormat(1, 2047),
										SystemLog2.serverFormat(1, 2052),
										SystemLog2.serverFormat(1, 6003, new String[] { a_nm, t_nm, SystemLog2.getMessage(w)}));
        } catch (Exception e) {

            err = ActivityLogEntry.createError(
										SystemLog2.serverFormat(1, 2047),
										SystemLog2.serverFormat(1, 2052),
										SystemLog2.serverFormat(1, 6003, new String[] { a_nm, t_nm, SystemLog2.getMessage(e)}));
        }

        // A query failure adds an error and leaves the attribute untouched.
        if (err != null) {
            env.getErrorSet().addError(err);
            return;
        }

        /*
         * If no function is specified, the xpath results of the query
         * are handled according to the type of the attribute.
         * Datetimes without a function are errors.
         */
        if (bdat.getFunction() == -1) {
            BizDocAttribute bda = bdat.getAttribute();
            if (qry_result != null && qry_result.length != 0) {
            if (bda.isStringList()) {
                // Empty strings become null so an empty element counts as no value in the list.
                BizDocAttributeTransform.convertEmptyStringsToNull(qry_result);
                env.setStringListValue(a_nm, qry_result);
                }
            else if (bda.isNumberList()) {


                Double[] numberList = new Double[qry_result.length];
                boolean error = false;
                for (int i = 0; i < qry_result.length; i++) {
                    // Blank entries become null list elements instead of parse errors.
                    if (qry_result[i] == null ||
                        qry_result[i].trim().length() == 0)
                        numberList[i] = null;
                    else
                    try {
                        numberList[i] = new Double(I18NUtil.parseDouble(qry_result[i]));

                    } catch (ParseException pe) {
                        err = ActivityLogEntry.createError(
                                    SystemLog2.serverFormat(1, 2047),
										SystemLog2.serverFormat(1, 2057),
										SystemLog2.serverFormat(1, 6019, new String[] { a_nm, t_nm, xql,
										SystemLog2.getMessage(pe) }));
                        error = true;
                        env.getErrorSet().addError(err);
                        // One bad number drops the whole list: nothing is set for this attribute.
                        break;
                    }
                }
                if (!error)
                    env.setNumberListValue(a_nm, numberList);
            }
            else if (bda.isDateList()) {
                // Date lists always need a transform; the severity depends only on whether the
                // attribute is required.
                if(isAttributeRequired(a_id))
                    err = ActivityLogEntry.createError(
                            SystemLog2.serverFormat(1, 2047),
                                SystemLog2.serverFormat(1, 2057),
                                SystemLog2.serverFormat(1, 6019, new String[] { a_nm, t_nm, xql,
                                SystemLog2.serverFormat(1, 4019, bda.getName())}));
                else
                    err = ActivityLogEntry.createWarning(
                            SystemLog2.serverFormat(1, 2047),
                                SystemLog2.serverFormat(1, 2057),
                                SystemLog2.serverFormat(1, 6019, new String[] { a_nm, t_nm, xql,
                                SystemLog2.serverFormat(1, 4019, bda.getName())}));
                env.getErrorSet().addError(err);
            }
            else if (bda.isDate()) {
                if(isAttributeRequired(a_id))
                    err = ActivityLogEntry.createError(
								SystemLog2.serverFormat(1, 2047),
										SystemLog2.serverFormat(1, 2057),
										SystemLog2.serverFormat(1, 6019, new String[] { a_nm, t_nm, xql,
										SystemLog2.serverFormat(1, 4014, bda.getName())}));
                else
                    err = ActivityLogEntry.createWarning(
								SystemLog2.serverFormat(1, 2047),
										SystemLog2.serverFormat(1, 2057),
										SystemLog2.serverFormat(1, 6019, new String[] { a_nm, t_nm, xql,
										SystemLog2.serverFormat(1, 4014, bda.getName())}));
                env.getErrorSet().addError(err);
            }
            else if (bda.isNumeric()) {
                    // Only the first match is used for a single number; a blank value clears the
                    // attribute.
                    if (qry_result[0] == null || qry_result[0].trim().length() == 0) {
                        env.setStringValue(a_nm, null);

                        if(isAttributeRequired(a_id)) {
                            err = ActivityLogEntry.createError(
                                    SystemLog2.serverFormat(1, 2047),
										SystemLog2.serverFormat(1, 6017),
										SystemLog2.serverFormat(1, 6018, new String[] {a_nm, t_nm, xql}));
                            env.getErrorSet().addError(err);
                        }
                    }
                    else
                        try {
                            Double d = new Double(I18NUtil.parseDouble(qry_result[0]));
                            // The parsed number is stored in Double string form, so "1,5" in a
                            // comma locale is stored as "1.5".
                            env.setStringValue(a_nm, d.toString());
                        } catch (ParseException pe) {
                            err = ActivityLogEntry.createError(
                                    SystemLog2.serverFormat(1, 2047),
										SystemLog2.serverFormat(1, 2057),
										SystemLog2.serverFormat(1, 6019, new String[] { a_nm, t_nm, xql,
										SystemLog2.getMessage(pe) }));
                            env.getErrorSet().addError(err);
                        }
            }
            else if (bda.isString()) {
                // Strings are not trimmed: whitespace counts as a value, and only an empty string
                // clears it.
                if (qry_result[0]  == null || qry_result[0] .length() == 0) {
                    env.setStringValue(a_nm, null);
                    if(isAttributeRequired(a_id)) {
                        err = ActivityLogEntry.createError(
                                SystemLog2.serverFormat(1, 2047),
										SystemLog2.serverFormat(1, 6017),
										SystemLog2.serverFormat(1, 6018, new String[] {a_nm, t_nm, xql}));
                        env.getErrorSet().addError(err);
                    }
                }
                else{
                    env.setStringValue(a_nm, qry_result[0]);
                }
            }

        }
            else {
                // no query result: clear the value
                if ("STRING LIST".equals(att.getType()))
                    env.setStringListValue(a_nm, null);
                else if ("NUMBER LIST".equals(att.getType()))
                    env.setNumberListValue(a_nm, null);
                else if ("DATETIME LIST".equals(att.getType()))
                    env.setDateListValue(a_nm, null);
                else
                    env.setStringValue(a_nm, null);

                if(isAttributeRequired(a_id)) {
                    err = ActivityLogEntry.createError(
                            SystemLog2.serverFormat(1, 2047),
                                SystemLog2.serverFormat(1, 6017),
                                SystemLog2.serverFormat(1, 6018, new String[] {a_nm, t_nm, xql}));
                    env.getErrorSet().addError(err);
                }
            }

        }
        // end of no function case

        // else a function is specified -- use transform on the resulting xpath query.
        else {

            try {

                // The transform gets the raw result array, which may be null when the query
                // selected nothing.
                xform_val = bdat.apply(qry_result);

            } catch (Exception e) {
                if(isAttributeRequired(a_id))
                    err = ActivityLogEntry.createError(
                                SystemLog2.serverFormat(1, 2047),
                                    SystemLog2.serverFormat(1, 2057),
                                    SystemLog2.serverFormat(1, 6019, new String[] { a_nm, t_nm, xql, SystemLog2.getMessage(e)}));
                else
                    err = ActivityLogEntry.createWarning(
                                SystemLog2.serverFormat(1, 2047),
                                    SystemLog2.serverFormat(1, 2057),
                                    SystemLog2.serverFormat(1, 6019, new String[] { a_nm, t_nm, xql, SystemLog2.getMessage(e)}));
            }
            if (err != null) {
                env.getErrorSet().addError(err);
                return;
            }
            else if (err == null && xform_val != null)
            {
                // The transform result is cast by the attribute's type string, so a transform must
                // return the matching array type.
                if ("STRING LIST".equals(att.getType()))
                {
                    BizDocAttributeTransform.convertEmptyStringsToNull((String[]) xform_val);
                    env.setStringListValue(a_nm, (String[]) xform_val);
                }
                else if ("NUMBER LIST".equals(att.getType()))
                    env.setNumberListValue(a_nm, (Double[]) xform_val);

                else if ("DATETIME LIST".equals(att.getType()))
                    env.setDateListValue(a_nm, (Timestamp[])xform_val);
                else{
                    String val = xform_val.toString();
                    // An empty transformed string is stored as null, matching the no-function
                    // string case.
                    if(val.length() == 0){
                        env.setStringValue(a_nm, null);
                    }else
                        env.setStringValue(a_nm, xform_val.toString());
                }
                return;
            }

            // coming down here and err == null and xform_val == null
            // need to set the list or string value for the envelope
            // to null

            if ("STRING LIST".equals(att.getType()))
                env.setStringListValue(a_nm, null);
            else if ("NUMBER LIST".equals(att.getType()))
                env.setNumberListValue(a_nm, null);
            else if ("DATETIME LIST".equals(att.getType()))
                env.setDateListValue(a_nm, null);
            else
                env.setStringValue(a_nm, null);

            if(isAttributeRequired(a_id) && err == null){
                err = ActivityLogEntry.createError(SystemLog2.serverFormat(1, 2047),
                		SystemLog2.serverFormat(1, 2057),
                		SystemLog2.serverFormat(1, 6001, new String[] {a_nm, t_nm,
	                        qry_result==null ? null : qry_result[0],
	                        bdat.getFunctionName()}));
            }

            if(err!=null)
                env.getErrorSet().addError(err);
        }

    }

    /**
     * Returns the "XML" visual cue for this type.
     * <P>
     *
     * @return the visual cue
     */
    public String getDisplayName() {
        return "XML";
    }

    /**
     * Gets the name of the BizDocType editor class corresponding to this type.
     * @return  the editor class name.
     */
    public String getEditorName() {
        return "com.wm.app.tn.client.editor.xml.UIXMLEditor";
    }

    // ----------------------------------------------------
    //      Type specific methods
    // ----------------------------------------------------

    /**
     * Get XQL queries used to identify this type.
     * <P>
     *
     * @return  String array containing query(ies), or null if no queries
     *          defined.
     */
    public String[] getQueries() {
        return getIdentifyingQueries();
    }

    /**
     * Get XQL queries used to identify this type.
     * <P>
     *
     * @return  String array containing query(ies), or null if no queries
     *          defined.
     */
    public String[] getIdentifyingQueries() {
        return idQueries;
    }

    /**
     * Get comparison values for the XQL queries.
     * <P>
     *
     * @return  String array containing expected query string values. Could be
     *          null if no comparison values have been established.
     */
    public String[] getQueryEvaluations() {
        return getIdentifyingQueryEvaluations();
    }

    /**
     * Get comparison values for the XQL queries.
     * <P>
     *
     * @return  String array containing expected query string values. Could be
     *          null if no comparison values have been established.
     */
    public String[] getIdentifyingQueryEvaluations() {
        return idQryEvals;
    }

    /**
     * Get the expected document type
     */
    public String getDocType() {
        return docType;
    }

    /**
     * Get the expected DTD
     */
    public String getDTD() {
        return dtd;
    }

    /**
     * Get the XQL query used to pull out a specific envelope value, denoted by
     * <i>attr</i>. If there is no query for <i>attr</i>, null is
     * returned.
     * <P>
     *
     * @return  XQL query string, or null if none.
     */
    public String getEnvelopeQuery(String attr) {
        EnvelopeData ed = getEnvelopeData(attr);
        return ed != null ? ed.getQuery() : null;
    }

    /**
     * Get the EnvelopeData that specifies how to pull out a specific envelope
     * value, denoted by <i>attr</i>. If there is no EnvelopeData for <i>attr</i>,
     * null is returned.
     * <P>
     *
     * @return  EnvelopeData, or null if none.
     */
    public EnvelopeData getEnvelopeData(String attr) {
        return envelopeIData != null ?
                (EnvelopeData) ValuesEmulator.get(envelopeIData, attr) : null;
    }

    /** Set an envelope data entry for this type */
    public void setEnvelopeData(EnvelopeData envelopeData, String attr) {
        // Removing first keeps a single entry for attr instead of a second one alongside the old.
        ValuesEmulator.remove(envelopeIData, attr);
        ValuesEmulator.put(envelopeIData, attr, envelopeData);
    }

    /**
     * Get the XQL query used to evaluate the attribute identified with
     * <i>id</i>. If there is no query for <i>id</i>, null is returned.
     * <P>
     *
     * @return  XQL query string, or null if none.
     */
    public String getAttributeQuery(String id) {
        return  attribQueries != null ?
                ValuesEmulatorUtil.getString(attribQueries, id) : null;
    }

    /**
     * returns the mime type for this document.
     */
    public String getContentType(BizDocEnvelope bizdoc) {
        return (bizdoc.getDocType() instanceof XMLDocType) ? "text/xml" : null;
    }

    /**
     * Get the validation schema, if any, for this Doctype.
     * <P>
     *
     * @return  the {@link com.wm.lang.ns.NSName} of the validation schema, or
     *          <code>null</code> if validation is not by schema.
     */
    public NSName getValidationSchema(){
        return validationSchema;
    }

    /**
     * Get the record blueprint node, if any, for this Doctype.
     * <P>
     *
     * @return  the <code>NSName</code> of the record blueprint node, or
     *          <code>null</code> if no blueprint is available.
     */
    public NSName getRecordBlueprint() {
        return recordBlueprint;
    }

    /**
     * Get the signature and signed body queries
     * <P>
     * @return the two element array, or null if not defined.
     */
    public String[] getSignatureQueries() {
        return sigQueries;
    }

    /**
     * Get the namespaces for the query expressions.
     * <P>
     * @return An array of string arrays, one string array per namespace prefix.
     *    Each string array is in the form { prefix, URI }.
     */
    public String[][] getNamespaceMap() {
        return (String[][])get("nsDecls");
    }

    /**
     * Removes all attributes associated with this object.
     *
     * @see BizDocType#removeAllAttributes()
     */
    public void removeAllAttributes() {
        super.removeAllAttributes();
        idQueries = null;
        idQryEvals = null;
        envelopeIData = null;
        attribQueries = null;
        sigQueries = null;
    }

    /**
     * Set the expected doc type.
     */
    public void setDocType(String docType) {
        this.docType = docType;
    }

    /**
     * Set the expected DTD.
     */
    public void setDTD(String dtd) {
        this.dtd = dtd;
    }


    /**
     * Set which namespaces to use for the query expressions.
     * <P>
     * @param nsDecls An array of string arrays, one string array per namespace prefix.
     *    Each string array is in the form { prefix, URI }.
     */
    public void setNamespaceMap(String[][] nsDecls) {
        set("nsDecls", nsDecls);
    }



    /**
     * Sets the XQL queries used to identify this type. A matching document
     * must have content which satisfies <b>all</b> the queries.
     * <P>
     *
     * @param  queries  String array of queries. Must not be null or zero-length.
     *
     * @throws   BizDocTypeException  if any query is invalid.
     */
    public void setIdentifyingQueries(String[] queries) throws BizDocTypeException {
        setIdentifyingQueries(queries, null);
    }

    /**
     * Sets the XQL queries used to identify this type and the comparison
     * values used to evaluate the results of the queries. A matching document
     * must have content which satisfies <b>all</b> the queries and whose
     * query results match the corresponding comaparison values.
     * <P>
     *
     * @param  queries  String array of queries. Must not be null or zero-length.
     * @param  results String array containing expected query string values.
     *                Null if no comparison values are to be established.
     *
     * @throws   BizDocTypeException  if any query is invalid.
     */
    public void setIdentifyingQueries(String[] queries, String[] results) throws BizDocTypeException {
        // Every query is compiled before any is stored, so one bad query leaves the old queries in
        // place; a null array throws NullPointerException.
        for (int i = 0; i < queries.length; i++) {
            try {
                newXqlQuery(queries[i]);
            } catch (WattException e) {
                throw new BizDocTypeException(SystemLog2.clientFormat(1, 2058, e) );
            }
        }
        idQueries = queries;
        // results is stored unchecked; a shorter array than queries causes an index error in
        // checkIdQueries.
        idQryEvals = results;

    }


    /**
     * Register an XQL query used to pull out a specific envelope value,
     * denoted by <i>attr</i>.
     * <P>
     *
     * @param  attr   The envelope data attribute
     * @param  qry    XQL query to run on the saved content
     * @param  xFn   Transform function to apply to the result of the xql query
     * @param  args   Arguments to BizDocAttribute transform function
     *
     * @throws   BizDocTypeException  if query is invalid.
     */
    public void setEnvelopeQuery(String attr, String qry, int xFn, String[] args)
            throws BizDocTypeException{
        setEnvelopeQuery(attr, true, qry, xFn, args, -1, null);
    }

    /**
     * Register an XQL query used to pull out a specific envelope value,
     * denoted by <i>attr</i>.
     * <P>
     *
     * @param  attr   The envelope data attribute
     * @param  required Flag to indicate if the attribute is required or not
     * @param  qry    XQL query to run on the saved content
     * @param  xFn   Transform function to apply to the result of the xql query
     * @param  args   Arguments to BizDocAttribute transform function
     *
     * @throws   BizDocTypeException  if query is invalid.
     */
    public void setEnvelopeQuery(String attr, boolean required, String qry, int xFn, String[] args)
            throws BizDocTypeException{
        setEnvelopeQuery(attr, required, qry, xFn, args, -1, null);
    }


    /**
     * Register an XQL query used to pull out a specific envelope value,
     * denoted by <i>attr</i>.
     * <P>
     *
     * @param  attr   The envelope data attribute
     * @param  required Flag to indicate if the attribute is required or not
     * @param  qry    XQL query to run on the saved content
     * @param  xFn   Transform function to apply to the result of the xql query
     * @param  args   Arguments to BizDocAttribute transform function
     * @param  preFn    Index into the preprocess transforms array
     * @param  preFnArgs  Parameters to be used by the preprocess transform method
     *
     * @throws   BizDocTypeException  if query is invalid.
     */
    public void setEnvelopeQuery(String attr, boolean required, String qry, int xFn, String[] args, int preFn, String[] preFnArgs)
            throws BizDocTypeException{
        try {
            // Compiling the query is only a check; the compiled expression is dropped.
            newXqlQuery(qry);
        }
        catch (WattException e) {
            throw new BizDocTypeException(SystemLog2.clientFormat(1, 2058, e) );
        }
        if (envelopeIData == null)
            envelopeIData = IDataFactory.create();
        // Envelope attributes are always "STRING" and not required at this level; requirement is
        // recorded separately below.
        BizDocAttribute bda = new BizDocAttribute(attr, "envelope", null, "STRING", false);
        EnvelopeData ed = new EnvelopeData(attr, qry, new BizDocAttributeTransform(bda,xFn, args, preFn, preFnArgs));
        ValuesEmulator.put(envelopeIData, attr, ed);

        setAttributeRequirement(ed.getId(), required);
    }


    /**
     * Register an XQL query used to pull out a specific attribute value.
     * <P>
     *
     * @param  attr   The BizDocAttribute
     * @param  qry    XQL query to run on the saved content
     * @throws   BizDocTypeException  if query is invalid.
     */

    public void setAttributeQuery(BizDocAttribute attr, String qry)
        throws BizDocTypeException{
        // A null attribute or query is ignored silently instead of clearing an existing query.
        if ((attr == null) || (qry == null)) return;

        try {
            newXqlQuery(qry);
        }
        catch (WattException e) {
            throw new BizDocTypeException(SystemLog2.clientFormat(1, 2058, e) );
        }
        if (attribQueries == null)
            attribQueries = IDataFactory.create();
        ValuesEmulatorUtil.put(attribQueries, attr.getId(), qry);

        // A new attribute query resets its transform to none (-1).
        setAttributeTransform(attr, -1, null);
    }

    /**
     * Set the validation schema.
     * <P>
     *
     * @param  s  the <code>NSName</code> of the schema.
     */
    public void setValidationSchema(NSName s){
        validationSchema = s;
    }

    /**
     * Set the record blueprint node.
     * <P>
     *
     * @param  s  the <code>NSName</code> of the node.
     */
    public void setRecordBlueprint(NSName s){
        recordBlueprint = s;
    }

    /**
     * Sets the queries used to calculate the signature and signed body
     * contents for a document of this type.
     * @param q_sig XQL query for the signature.
     * @param q_bod XQL query for the signed body.
     * @throws BizDocTypeException if query is invalid.
     */
    public void setSignatureQueries(String q_sig, String q_bod) throws BizDocTypeException {
        try {
            TreeExpression expr = newXqlQuery(q_sig);
            // Both queries must compile before either is stored.
            expr = newXqlQuery(q_bod);
        }
        catch (WattException e) {
            throw new BizDocTypeException(SystemLog2.clientFormat(1, 2058),e) ;
        }
        sigQueries = new String[] { q_sig, q_bod };
    }

    /**
     * Returns an IData object representation of this type.
     * <P>
     *
     * @return  an IData representation of this type.
     */

    public IData getIData() {
        IData idata = super.getIData();

        // These keys must match the ones read back in setIData.
        ValuesEmulatorUtil.put(idata, "queries",  this.idQueries);
        ValuesEmulatorUtil.put(idata, "envelopeIData",  this.envelopeIData);
        ValuesEmulatorUtil.put(idata, "nsDecls",  getNamespaceMap());

        ValuesEmulatorUtil.put(idata, "attribQueries",  this.attribQueries);
        ValuesEmulatorUtil.put(idata, "qryEvals",  this.idQryEvals);

        ValuesEmulatorUtil.put(idata, "docType",  this.docType);
        ValuesEmulatorUtil.put(idata, "dtd",  this.dtd);
        ValuesEmulatorUtil.put(idata, "sig_queries",  this.sigQueries);

        // NSNames are stored as strings and rebuilt with NSName.create on load.
        if (validationSchema != null)
            ValuesEmulator.put(idata , "ValidationSchema",  validationSchema.toString());

        if (recordBlueprint != null){
            ValuesEmulator.put(idata , "recordBlueprint",  recordBlueprint.toString());
        }
        // Records the build version with the stored form.
        ValuesEmulatorUtil.put(idata, "VERSION_NO", VERSION_NO);

        return idata;
    }

    public static IData create(){
        return new XMLDocType();
    }

    /**
     * Sets the state of this object from the provided IData object. If the
     * IData object was previously created with the <code>getIData</code>
     * method, the state of this BizDocType will be equal to the state of the
     * BizDocType from which the IData object was created. This method
     * overwrites all current properties (if any) and attributes (if any) set
     * on this BizDocType.
     * <P>
     *
     * @param  idata  IData object from which to set the properties and
     *                attributes of this BizDocType.
     */
    public void setIData(IData idata) {
        super.setIData(idata);

        docType = ValuesEmulator.getString(idata, "docType");
        dtd = ValuesEmulator.getString(idata, "dtd");

        idQueries = ValuesEmulator.getStringArray(idata, "queries");
        idQryEvals = ValuesEmulator.getStringArray(idata, "qryEvals");
        sigQueries = ValuesEmulator.getStringArray(idata, "sig_queries");
        attribQueries = (IData)ValuesEmulator.get(idata, "attribQueries");
        envelopeIData = (IData)ValuesEmulator.get(idata, "envelopeIData");
        setNamespaceMap((String[][])ValuesEmulator.get(idata, "nsDecls") );

        // if this envelope data has the "NativeID", rename it to "DocumentID".
        if (envelopeIData != null){
            IDataCursor c = envelopeIData.getCursor();
            if (c.first("NativeID")) {
                EnvelopeData e = (EnvelopeData)c.getValue();
                BizDocAttributeTransform t = (e == null) ? null : e.getAttributeTransform();
                BizDocAttribute a = (t == null) ? null : t.getAttribute();

                if(e!=null)
                    e.envId = "DocumentID";

                if (a != null) {
                    a.setId("DocumentID");
                    a.setName("DocumentID");
                }
                c.setKey("DocumentID");
            }
            c.destroy();
        }

        String s = ValuesEmulator.getString(idata, "ValidationSchema");
        if (s != null)
            setValidationSchema(NSName.create(s));
         s = ValuesEmulator.getString(idata, "recordBlueprint");
        if (s != null)
            setRecordBlueprint(NSName.create(s));
    }


    /**
     * Returns the specified systemAttributes to be rendered on the BizDocTypeDetail.attributes
     * panel.
     */
    public Enumeration<String> getSystemAttributeIds(){
            List<String> sysAttributeIds = new ArrayList<String>();
            // Temporary values, so that the order we choose is followed
            if(getEnvelopeData("SenderID") != null)
            sysAttributeIds.add("SenderID----------------");
            if(getEnvelopeData("ReceiverID") != null){
            sysAttributeIds.add("ReceiverID--------------");
            }
            if(getEnvelopeData("GroupID") != null){
            sysAttributeIds.add("GroupID-----------------");
            }
            if(getEnvelopeData("DocumentID") != null){
            sysAttributeIds.add("DocumentID--------------");
            }
            if(getEnvelopeData("ConversationID")!= null){
                sysAttributeIds.add("ConversationID----------");
            }
            if(getEnvelopeData("UserStatus")!= null){
                sysAttributeIds.add("UserStatus--------------");
            }
            // Signature and Signed Body always come as a pair.
            if(sigQueries!=null && sigQueries.length>0){
            sysAttributeIds.add("Signature---------------");

            sysAttributeIds.add("Signed Body-------------");
            }

        return Collections.enumeration(sysAttributeIds);


    }

    public String pipelineDataToString(){
        String newline = System.getProperty("line.separator");
        IData pipelineData = pipelineMatchIData;
        String pipelineDataStr = null;
        if(pipelineData!=null){
            StringBuffer buff = new StringBuffer();
            IDataCursor cur = pipelineData.getCursor();

            buff.append(newline);
            while (cur.next()) {
                String key = cur.getKey();
                String value = null;
                // Only string values are listed; other values in the match data are skipped.
                if(cur.getValue() instanceof String)
                    {value = (String)cur.getValue();}

                if(value != null)
                    {buff.append("\t\t" + key + " : " + value + newline);}

            }

            pipelineDataStr = buff.toString();
            cur.destroy();
        }
        return pipelineDataStr;
    }
    
    public String attributesListToString(){
        StringBuffer attList = new StringBuffer();
        
        String newline = System.getProperty("line.separator");                          
        Enumeration e = getAttributeIds();            
        // An id enumeration that exists but is empty prints a blank list, not "none".
        if(e == null) attList.append("none" + newline);
        else{
            attList.append(newline);
            for ( ; e.hasMoreElements(); ) {
                String id = (String)e.nextElement();
                BizDocAttribute attr = getAttribute(id);
                attList.append("\t\t" + attr.getName() + " (" + id + ") " + newline);
            }
            attList.append(newline);
        }
        return attList.toString();        
    }
    
    public String queriesToString(){
        StringBuffer queriesList = new StringBuffer();
        
        String newline = System.getProperty("line.separator");
        // Nothing is printed unless queries and comparison values both exist and have the same
        // length.
        if (idQueries!= null && idQryEvals!=null && idQueries.length == idQryEvals.length) {
           
            for(int i=0;i<idQueries.length;i++){
                queriesList.append("\t\t  (" + i + ") " + idQueries[i] + " : "+ idQryEvals[i] +  newline); 
            }           
        }
        return queriesList.toString();
    }
    
    public String envelopeQueriesToString(){
        StringBuffer envQueriesList = new StringBuffer();
        
        String newline = System.getProperty("line.separator");
        if(envelopeIData != null){

            Enumeration e = ValuesEmulatorUtil.keys(envelopeIData);
        
            for( ; e.hasMoreElements(); ) {

                String name = (String) e.nextElement();
                envQueriesList.append("\t\t" + (EnvelopeData) ValuesEmulatorUtil.get(envelopeIData, name));
                envQueriesList.append(newline);
            }   
        }
        return envQueriesList.toString();
    }
    
    public String attributeQueriesToString(){
        StringBuffer attrQueriesList = new StringBuffer(); 
        
        String newline = System.getProperty("line.separator");
        if ( attribQueries != null ) {
        
            Enumeration e = ValuesEmulatorUtil.keys(attribQueries);
        
            for( ; e.hasMoreElements(); ) {
                String name = (String) e.nextElement();
                attrQueriesList.append("\t\t  (" + name + ") " + ValuesEmulatorUtil.getString(attribQueries, name) + newline);
            }
        }
        return attrQueriesList.toString();
    }
    
    public String attributeTransformToString(){
        StringBuffer attrTransformList = new StringBuffer();
        
        String newline = System.getProperty("line.separator"); 
        Enumeration e = getAttributeIds();
        
        if ( e != null ) {
            for ( ; e.hasMoreElements(); ) {
                String id = (String)e.nextElement();
                attrTransformList.append("\t\t  (" + id + ")  " + getAttributeTransform(id) + newline);
            }
        }
        return attrTransformList.toString();
    }
    
    public String namespaceDeclToString(){
        StringBuffer nsDeclsBuff = new StringBuffer();            
        
        String newline = System.getProperty("line.separator"); 
        String[][] nsDecls = getNamespaceMap();
        
        if(nsDecls != null){
            for(int i=0;i<nsDecls.length;i++){
                nsDeclsBuff.append("\t\t  " + nsDecls[i][0] + " : " + nsDecls[i][1] + newline);
            }
        }
        
        return nsDeclsBuff.toString();
    }

    public String toString(){

        String newline = System.getProperty("line.separator"); 
        
        StringBuffer sb = new StringBuffer();
        sb.append(newline + "------( " + SystemLog2.clientFormat(1, 7058) + " )------" + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7051) + ":\t\t\t\t" + getId() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7024) + ":\t\t\t\t" + getName() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7025) + ":\t\t\t" + getDescription() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7054) + ":\t\t\t" + getDocType() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7028) + ":\t\t\t\t" + getDTD() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7026) + ":\t\t\t" + isDeleted() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7027) + ":  \t\t\t" + isHidden() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7052) + ":\t\t" + getLastModifiedTime() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7029) + ":\t\t" + getValidationService().toString() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7030) + ":\t\t" + getVerificationService().toString() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7031) + ":\t\t" + getSigningService().toString() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7053) + ":" + newline + getPreRoutingFlags().toString() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7038) + ":\t\t" + attributesListToString() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7041) + ":\t\t" + get(6) + newline + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7042) + ":\t\t" + pipelineDataToString() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7043) + " & " + SystemLog2.clientFormat(1, 7044) + ":" + newline + queriesToString() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7045) + ":" + newline + envelopeQueriesToString() + newline); 
        sb.append("\t" + SystemLog2.clientFormat(1, 7039) + ":" + newline + attributeQueriesToString() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7040) + ":" + newline + attributeTransformToString() + newline); 
        sb.append("\t" + SystemLog2.clientFormat(1, 7046) + ":" + newline + namespaceDeclToString() + newline);
        sb.append("\t" + SystemLog2.clientFormat(1, 7048) + ":\t\t\t  " + isRoutable() + newline);
        return sb.toString();
    }
    public void compare(BizDocType oldType, BizDocType newType, Vector<ActivityLogEntry> logs){
        XMLDocType priorDocType = (XMLDocType)oldType; 
        XMLDocType newDocType = (XMLDocType)newType;
        
        try{
        // Any failure in the comparison is caught at the end, so a partial log list can come back
        // without any sign of an error.
        if(priorDocType == null || newDocType == null) return;                    
    
        if(!priorDocType.getName().equals(newDocType.getName()))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7024), priorDocType.getName(), newDocType.getName(), priorDocType.getId()));
        
        String pDescription = (priorDocType.getDescription() == null || priorDocType.getDescription().length() == 0) ? "null" : priorDocType.getDescription();
        String nDescription = (newDocType.getDescription() == null || newDocType.getDescription().length() == 0) ? "null" : newDocType.getDescription();
        if(!pDescription.equals(nDescription))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7025), pDescription, nDescription, priorDocType.getId()));
        
        String pRootTag = (priorDocType.getDocType() == null || priorDocType.getDocType().length() == 0) ? "null" : priorDocType.getDocType();
        String nRootTag = (newDocType.getDocType() == null || newDocType.getDocType().length() == 0) ? "null" : newDocType.getDocType();
        if(!pRootTag.equals(nRootTag))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7054), pRootTag, nRootTag, priorDocType.getId()));
        
        if(!String.valueOf(priorDocType.isDeleted()).equals(String.valueOf(newDocType.isDeleted())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7026), String.valueOf(priorDocType.isDeleted()), String.valueOf(newDocType.isDeleted()), priorDocType.getId()));
        
        if(!String.valueOf(priorDocType.isHidden()).equals(String.valueOf(newDocType.isHidden())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7027), String.valueOf(priorDocType.isHidden()), String.valueOf(newDocType.isHidden()), priorDocType.getId()));
        
        String pDTD = (priorDocType.getDTD() == null || priorDocType.getDTD().length() == 0) ? "null" : priorDocType.getDTD();
        String nDTD = (newDocType.getDTD() == null || newDocType.getDTD().length() == 0) ? "null" : newDocType.getDTD();
        if(!pDTD.equals(nDTD))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7028), pDTD, nDTD, priorDocType.getId()));
         
        if(!String.valueOf(priorDocType.getValidationService()).equals(String.valueOf(newDocType.getValidationService())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7029), String.valueOf(priorDocType.getValidationService()), String.valueOf(newDocType.getValidationService()), priorDocType.getId()));
                
        if(!String.valueOf(priorDocType.getVerificationService()).equals(String.valueOf(newDocType.getVerificationService())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7030), String.valueOf(priorDocType.getVerificationService()), String.valueOf(newDocType.getVerificationService()), priorDocType.getId()));
        
        if(!String.valueOf(priorDocType.getSigningService()).equals(String.valueOf(newDocType.getSigningService())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7031), String.valueOf(priorDocType.getSigningService()), String.valueOf(newDocType.getSigningService()), priorDocType.getId()));
        
        if(!String.valueOf(priorDocType.getPreRoutingFlags().getVerify()).equals(String.valueOf(newDocType.getPreRoutingFlags().getVerify())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053) 
                    + ":" + SystemLog2.clientFormat(1, 7032), String.valueOf(priorDocType.getPreRoutingFlags().getVerify()), String.valueOf(newDocType.getPreRoutingFlags().getVerify()), priorDocType.getId()));
        
        if(!String.valueOf(priorDocType.getPreRoutingFlags().getValidate()).equals(String.valueOf(newDocType.getPreRoutingFlags().getValidate())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053)
                    + ":" + SystemLog2.clientFormat(1, 7033), String.valueOf(priorDocType.getPreRoutingFlags().getValidate()), String.valueOf(newDocType.getPreRoutingFlags().getValidate()), priorDocType.getId()));
        
        if(!String.valueOf(priorDocType.getPreRoutingFlags().getPersist()).equals(String.valueOf(newDocType.getPreRoutingFlags().getPersist())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053)
                    + ":" + SystemLog2.clientFormat(1, 7034), String.valueOf(priorDocType.getPreRoutingFlags().getPersist()), String.valueOf(newDocType.getPreRoutingFlags().getPersist()), priorDocType.getId()));
        
        if(!String.valueOf(priorDocType.getPreRoutingFlags().getUniqueOption()).equals(String.valueOf(newDocType.getPreRoutingFlags().getUniqueOption())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053)
                    + ":" + SystemLog2.clientFormat(1, 7035), String.valueOf(priorDocType.getPreRoutingFlags().getUniqueOption()), String.valueOf(newDocType.getPreRoutingFlags().getUniqueOption()), priorDocType.getId()));
        
        if(!String.valueOf(priorDocType.getPreRoutingFlags().getPersistOption()).equals(String.valueOf(newDocType.getPreRoutingFlags().getPersistOption())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053)
                    + ":" + SystemLog2.clientFormat(1, 7036), String.valueOf(priorDocType.getPreRoutingFlags().getPersistOption()), String.valueOf(newDocType.getPreRoutingFlags().getPersistOption()), priorDocType.getId()));
        
        if(!String.valueOf(priorDocType.getPreRoutingFlags().getDupCheckSvc()).equals(String.valueOf(newDocType.getPreRoutingFlags().getDupCheckSvc())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053)
                    + ":" + SystemLog2.clientFormat(1, 7037), String.valueOf(priorDocType.getPreRoutingFlags().getDupCheckSvc()), String.valueOf(newDocType.getPreRoutingFlags().getDupCheckSvc()), priorDocType.getId()));
        
        // get ids
        Enumeration priorIDs = priorDocType.getAttributeIds();
        Enumeration newIDs = newDocType.getAttributeIds();
        
        int priorIDsLength = 0;
        int newIDsLength = 0;
        
        if (priorIDs != null) {
            // The enumerations are used up by counting and are fetched again below to fill the
            // arrays.
            for ( ; priorIDs.hasMoreElements(); priorIDs.nextElement())
                priorIDsLength++;
        }
        if (newIDs != null) {
            for ( ; newIDs.hasMoreElements(); newIDs.nextElement())
                newIDsLength++;
        }
        
        // initialize arrays
        String[] priorIDsArray = new String[priorIDsLength];
        String[] newIDsArray = new String[newIDsLength];
        String[] priorAttrTransformArray = new String[priorIDsLength];
        String[] newAttrTransformArray = new String[newIDsLength];
        
        // re-assign enumerations
        priorIDs = priorDocType.getAttributeIds();
        newIDs = newDocType.getAttributeIds();
        
        int priorIDsLoop = 0;
        int newIDsLoop = 0;
                
        if (priorIDs != null) {
            for ( ; priorIDs.hasMoreElements(); ) {
                priorIDsArray[priorIDsLoop] = (String)priorIDs.nextElement();
                
                // The transform is taken from the attribute table by id; a missing transform stops
                // the comparison at once.
                BizDocAttributeTransform priorAttrTransform = (BizDocAttributeTransform)ValuesEmulator.get(priorDocType.attribs, priorIDsArray[priorIDsLoop]);
                priorAttrTransformArray[priorIDsLoop] = priorAttrTransform.toString();
                priorIDsLoop++;
            }
        }
        if (newIDs != null) {
            for ( ; newIDs.hasMoreElements(); ) {
                newIDsArray[newIDsLoop] = (String)newIDs.nextElement();
                
                BizDocAttributeTransform newAttrTransform = (BizDocAttributeTransform)ValuesEmulator.get(newDocType.attribs, newIDsArray[newIDsLoop]);
                newAttrTransformArray[newIDsLoop] = newAttrTransform.toString();
                newIDsLoop++;
            }
        }
        
        boolean foundOldAttrs = false;      
        boolean foundNewAttrs = false;
        
        if (priorIDsArray.length == 0 && newIDsArray.length != 0)  {
            logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7038), "", String.valueOf(newDocType.attributesListToString()), priorDocType.getId()));
            
        } else if(priorIDsArray.length != 0 && newIDsArray.length==0) {    
            logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7038), String.valueOf(priorDocType.attributesListToString()), "", priorDocType.getId()));
            
        } else if (priorIDsArray.length != 0 && newIDsArray.length != 0) {
            // Equal counts can still hide renamed ids; an unmatched old id is paired with each new
            // id not in the old set.
            if (priorIDsArray.length == newIDsArray.length) {
                for(int i=0;i<priorIDsArray.length;i++) {
                    foundOldAttrs = false;
                    for(int j=0;j<newIDsArray.length;j++) {     
                        if(priorIDsArray[i].equals(newIDsArray[j])){
                            String oldQryVal = String.valueOf(priorDocType.getAttributeQuery(priorIDsArray[i]));
                            String newQryVal = String.valueOf(newDocType.getAttributeQuery(newIDsArray[j]));
                            if(!oldQryVal.equals(newQryVal)) {
                                logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7039), oldQryVal, newQryVal, priorDocType.getId()));
                            }        
                            if(!priorAttrTransformArray[i].equals(newAttrTransformArray[j])) {
                                logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7040), priorAttrTransformArray[i], newAttrTransformArray[j], priorDocType.getId()));                                      
                            }
                            foundOldAttrs = true;
                            break;
                        }
                    }    
                    if(!foundOldAttrs){
                        for(int l=0;l<newIDsArray.length;l++) {
                            foundNewAttrs = false;
                            for(int m=0;m<priorIDsArray.length;m++) {
                                if(newIDsArray[l].equals(priorIDsArray[m])) {
                                    foundNewAttrs = true;
                                    break;
                                } 
                            }
                            if(!foundNewAttrs) {
                                logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7038), priorIDsArray[i], newIDsArray[l], priorDocType.getId()));       
                            }
                        }                      
                     }        
                }
            } else if (priorIDsArray.length < newIDsArray.length)
            { for(int i=0;i<newIDsArray.length;i++) {
                foundOldAttrs = false;
                for(int j=0;j<priorIDsArray.length;j++) {     
                    if(newIDsArray[i].equals(priorIDsArray[j])){
                        // In this branch the old type's query table is looked up with the old id
                        // and the new type's table with the new id.
                        String oldQryVal = String.valueOf(priorDocType.getAttributeQuery(priorIDsArray[j]));
                        String newQryVal = String.valueOf(newDocType.getAttributeQuery(newIDsArray[i]));
                        if(!oldQryVal.equals(newQryVal)) {
                            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7039), oldQryVal, newQryVal, priorDocType.getId()));
                        }        
                        if(!newAttrTransformArray[i].equals(priorAttrTransformArray[j])) {
                            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7040), newAttrTransformArray[i], priorAttrTransformArray[j], priorDocType.getId()));
                        }
                        foundOldAttrs = true;
                        break;
                    } 
                }
                if(!foundOldAttrs){
                    logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7038), "", BizDocAttributeStore.get(newIDsArray[i]).getName() + " (" + newIDsArray[i] + ")", priorDocType.getId()));       
                }
            }
            } else if (priorIDsArray.length > newIDsArray.length)
            { for(int i=0;i<priorIDsArray.length;i++) {
                foundOldAttrs = false;
                for(int j=0;j<newIDsArray.length;j++) {     
                    if(priorIDsArray[i].equals(newIDsArray[j])){
                        String oldQryVal = String.valueOf(priorDocType.getAttributeQuery(priorIDsArray[i]));
                        String newQryVal = String.valueOf(newDocType.getAttributeQuery(newIDsArray[j]));
                        if(!oldQryVal.equals(newQryVal)) {
                            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7039), oldQryVal, newQryVal, priorDocType.getId()));
                        }        
                        if(!priorAttrTransformArray[i].equals(newAttrTransformArray[j])) {
                            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7040), priorAttrTransformArray[i], newAttrTransformArray[j], priorDocType.getId()));
                        }
                        foundOldAttrs = true;
                        break;
                    } 
                }
                if(!foundOldAttrs){
                    logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7038), BizDocAttributeStore.get(priorIDsArray[i]).getName() + " (" + priorIDsArray[i] + ")", "", priorDocType.getId()));       
                }
            }
            }
        }
        
        // String.valueOf never returns null, so only the equality branch below can report a
        // change.
        String priorReqdAttr = String.valueOf(priorDocType.get(6));
        String newReqdAttr = String.valueOf(newDocType.get(6));
        
        if (priorReqdAttr == null && newReqdAttr != null) {
            logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7041), "", newReqdAttr, priorDocType.getId()));
        } else if (priorReqdAttr != null && newReqdAttr == null) {
            logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7041), priorReqdAttr, "", priorDocType.getId()));
        } else if (!priorReqdAttr.equals(newReqdAttr)) {
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7041), priorReqdAttr, newReqdAttr, priorDocType.getId()));
        }
        
        // "null" marks no pipeline match data, which gives insert, delete or update entries.
        String priorPipelineData = (priorDocType.pipelineDataToString() == null) ? "null" : priorDocType.pipelineDataToString();
        String newPipelineData = (newDocType.pipelineDataToString() == null) ? "null" : newDocType.pipelineDataToString();
        
        if(priorPipelineData.equals("null") && !newPipelineData.equals("null")){
            logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7042), "", newPipelineData, priorDocType.getId()));                       
        }
        else if(!priorPipelineData.equals("null") && newPipelineData.equals("null")){
            logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7042), priorPipelineData, "", priorDocType.getId()));        	
        }
        else if(!priorPipelineData.equals(newPipelineData)){
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7042), priorPipelineData, newPipelineData, priorDocType.getId()));
        }
                
        String[] priorQueries = (priorDocType.idQueries == null) ? new String[0] : priorDocType.idQueries;
        String[] newQueries = (newDocType.idQueries == null) ? new String[0] : newDocType.idQueries;
        String[] priorEvals = priorDocType.idQryEvals;
        String[] newEvals = newDocType.idQryEvals; 
        
        // A type with no identifying queries is compared as having an empty query array.
        if (priorQueries.length == 0 && newQueries.length != 0)  {
            logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7043) 
                    + " & " + SystemLog2.clientFormat(1, 7044), "", String.valueOf(newDocType.queriesToString()), priorDocType.getId()));
            
        } else if(priorQueries.length != 0 && newQueries.length==0) {    
            logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7043) 
                    + " & " + SystemLog2.clientFormat(1, 7044), String.valueOf(priorDocType.queriesToString()), "", priorDocType.getId()));        
            
        } else if (priorQueries.length != 0 && newQueries.length != 0) {       
            boolean foundOldQuery = false;
            boolean foundNewQuery = false;
            if (priorQueries.length == newQueries.length) {
                for(int i=0;i<priorQueries.length;i++) {
                   foundOldQuery = false;
                   for(int j=0;j<newQueries.length;j++) {     
                        if(priorQueries[i].equals(newQueries[j])){
                            if(!priorEvals[i].equals(newEvals[j])) {
                                logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7044), priorEvals[i], newEvals[j], priorDocType.getId()));
                            }
                            foundOldQuery = true;
                            break;
                       }
                   }
                   if(!foundOldQuery){
                       for(int l=0;l<newQueries.length;l++) {
                           foundNewQuery = false;
                           for(int m=0;m<priorQueries.length;m++) {
                                if(newQueries[l].equals(priorQueries[m])) { 
                                    foundNewQuery = true;
                                    break;
                                }
                            }
                            if(!foundNewQuery) {
                                logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7043), priorQueries[i], newQueries[l], priorDocType.getId()));
                            }
                        }               
                   }
                }
            } else if (priorQueries.length < newQueries.length)
                {   for(int i=0;i<newQueries.length;i++) {
                    foundOldQuery = false;
                    for(int j=0;j<priorQueries.length;j++) {     
                        if(newQueries[i].equals(priorQueries[j])){
                            if(!newEvals[i].equals(priorEvals[j])) {
                                logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7044), newEvals[i], priorEvals[j], priorDocType.getId()));
                            }
                            foundOldQuery = true;
                            break;
                        } 
                    }
                    if(!foundOldQuery){
                        logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7043), "", newQueries[i], priorDocType.getId()));       
                    }
                }
       
            } else if (priorQueries.length > newQueries.length)
            { for(int i=0;i<priorQueries.length;i++) {
                foundOldQuery = false;
                for(int j=0;j<newQueries.length;j++) {     
                    if(priorQueries[i].equals(newQueries[j])){
                        if(!priorEvals[i].equals(newEvals[j])) {
                            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7044), priorEvals[i], newEvals[j], priorDocType.getId()));
                        }
                        foundOldQuery = true;
                        break;
                    } 
                }
                if(!foundOldQuery){
                    logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7043), priorQueries[i], "", priorDocType.getId()));       
                }
            }
            }
        }

        Enumeration priorEnvQueries = null;
        Enumeration newEnvQueries = null;
        
        if(priorDocType.envelopeIData!=null)
            priorEnvQueries = ValuesEmulatorUtil.keys(priorDocType.envelopeIData);
        if(newDocType.envelopeIData!=null)
            newEnvQueries = ValuesEmulatorUtil.keys(newDocType.envelopeIData);
        
        int priorEQsCount = 0;
        int newEQsCount = 0;
        boolean foundEnvQueries = false;
        
        // Envelope queries are compared by key only; a query changed under the same key is not
        // reported.
        if (priorEnvQueries == null && newEnvQueries != null) {
            logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7045), "", String.valueOf(newDocType.envelopeQueriesToString()), priorDocType.getId()));           
        } else if (priorEnvQueries != null && newEnvQueries == null) {
            logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7045), String.valueOf(priorDocType.envelopeQueriesToString()), "", priorDocType.getId()));       
        }else if (priorEnvQueries != null && newEnvQueries != null){
            for ( ; priorEnvQueries.hasMoreElements(); ) {
                foundEnvQueries = false;
                String envQStr = (String) priorEnvQueries.nextElement();
                // The inner enumeration is not restarted, so each later old key is only compared
                // with the new keys not yet consumed.
                for ( ; newEnvQueries.hasMoreElements(); ) {
                    if(envQStr.equals(String.valueOf(newEnvQueries.nextElement()))) {
                        foundEnvQueries = true;
                        break;
                    } 
                } 
                if(!foundEnvQueries) 
                    logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7045), envQStr, "", priorDocType.getId()));  
            }
            for ( ; newEnvQueries.hasMoreElements(); ) {
                foundEnvQueries = false;
                String envQStr = (String) newEnvQueries.nextElement();
                for ( ; priorEnvQueries.hasMoreElements(); ) {
                    if(envQStr.equals(String.valueOf(priorEnvQueries.nextElement()))) {                    
                        foundEnvQueries = true;
                        break;
                    } 
                } 
                if(!foundEnvQueries) 
                    logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7045), "", envQStr, priorDocType.getId()));
            }
        }
        
        String[][] priorNSDecls = null;
        String[][] newNSDecls = null;
        
        if(priorDocType.getNamespaceMap()!=null)
            priorNSDecls = priorDocType.getNamespaceMap();
        if(newDocType.getNamespaceMap() != null)
            newNSDecls = newDocType.getNamespaceMap();
        
        if (priorNSDecls == null && newNSDecls != null) {
            logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7046), "", String.valueOf(newDocType.namespaceDeclToString()), priorDocType.getId()));           
        }else if (priorNSDecls != null && newNSDecls == null) {
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7046), String.valueOf(priorDocType.namespaceDeclToString()), "", priorDocType.getId()));           
        } else if (priorNSDecls != null && newNSDecls != null) {
            boolean foundOldNSDecls = false;
            boolean foundNewNSDecls = false;
            // Namespace declarations are matched by prefix; a changed URI under one prefix is
            // reported as an update.
            if (priorNSDecls.length == newNSDecls.length) {
                for(int i=0;i<priorNSDecls.length;i++) {
                   foundOldNSDecls = false;
                   for(int j=0;j<newNSDecls.length;j++) {     
                        if(priorNSDecls[i][0].equals(newNSDecls[j][0])){
                            if(!priorNSDecls[i][1].equals(newNSDecls[j][1])) {
                                logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7047), priorNSDecls[i][1], newNSDecls[j][1], priorDocType.getId()));
                            }
                            foundOldNSDecls = true;
                            break;
                       }
                   }
                   if(!foundOldNSDecls){
                       for(int l=0;l<newNSDecls.length;l++) {
                           foundNewNSDecls = false;
                           for(int m=0;m<priorNSDecls.length;m++) {
                                if(newNSDecls[l][0].equals(priorNSDecls[m][0])) { 
                                    foundNewNSDecls = true;
                                    break;
                                }
                            }
                            if(!foundNewNSDecls) {
                                logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7046), priorNSDecls[i][0], newNSDecls[l][0], priorDocType.getId()));
                            }
                        }               
                   }
                }
            } else if (priorNSDecls.length < newNSDecls.length)
                {   for(int i=0;i<newNSDecls.length;i++) {
                    foundOldNSDecls = false;
                    for(int j=0;j<priorNSDecls.length;j++) {     
                        if(newNSDecls[i][0].equals(priorNSDecls[j][0])){
                            if(!newNSDecls[i][1].equals(priorNSDecls[j][1])) {
                                logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7047), priorNSDecls[j][1], newNSDecls[i][1], priorDocType.getId()));
                            }        
                            foundOldNSDecls = true;
                            break;
                        } 
                    }
                    if(!foundOldNSDecls){
                        logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7046), "", newNSDecls[i][0], priorDocType.getId()));       
                    }
                }
       
            } else if (priorNSDecls.length > newNSDecls.length)
            { for(int i=0;i<priorNSDecls.length;i++) {
                foundOldNSDecls = false;
                for(int j=0;j<newNSDecls.length;j++) {     
                    if(priorNSDecls[i][0].equals(newNSDecls[j][0])){
                        if(!priorNSDecls[i][1].equals(newNSDecls[j][1])) {
                            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7047), priorNSDecls[i][1], newNSDecls[j][1], priorDocType.getId()));
                        }
                        foundOldNSDecls = true;
                        break;
                    } 
                }
                if(!foundOldNSDecls){
                    logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7046), priorNSDecls[i][0], "", priorDocType.getId()));       
                }
            }
            }
        }
        
        if(!String.valueOf(priorDocType.isRoutable()).equals(String.valueOf(newDocType.isRoutable())))
            logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7048), String.valueOf(priorDocType.isRoutable()), String.valueOf(newDocType.isRoutable()), priorDocType.getId()));
         
        }catch(Exception e){System.out.println(e.getStackTrace());}                        
    }
    
    /**
     * Create a Document.
     */
    private static Document createDocument(IData in) throws BizDocTypeException {
        Document doc = null;
        Node root = (Node) ValuesEmulatorUtil.get(in, "node");
        doc = (root != null) ? root.getDocument() : null;
        Reservation reservation = (Reservation) ValuesEmulator.get(in, "$reservation");
        if (reservation == null)
            return doc;
        else
            return createDocument(reservation, getDocumentEncoding(doc));
    }

    /**
     * Create a Document.
     */
    private static Document createDocument(Reservation reservation,
                                           String encoding)
        throws BizDocTypeException
    {

        Document doc = null;
        try {

            if (reservation != null)
                doc = new Document(reservation.getInputStream(), null,
                                   encoding, false);

        } catch (Exception e) {
            throw new BizDocTypeException("Error creating Document", e);
        }
        return doc;
    }
    /**
     * Get a TreeExpression with query prolog of this document
     * <p>
     *
     * @param  query  String to create TreeExpression from.
     * @exception  WattException
     */
    public TreeExpression newXqlQuery(String query) throws WattException {
        // Queries compiled through this method see this type's namespace prefixes.
        return createXqlQuery(query, getNamespaceMap());
    }


    /**
     * Get a TreeExpression from the query String.
     * <p>
     *
     * @param  query  String to create TreeExpression from.
     * @exception  WattException
     */
    public static TreeExpression createXqlQuery(String query)
        throws WattException
    {
        return createXqlQuery(query, (String[][])null);
    }


    /**
     * Get a TreeExpression with query prolog of this document.
     * <p>
     *
     * @param  query  String to create TreeExpression from.
     * @param  nsDecls    namespace prologue, or null if none.
     * @exception  WattException
     */
    public static TreeExpression createXqlQuery(String query, String[][] nsDecls)
        throws WattException
    {
        ExpressionDefaults exprDefs = null;
        // Without declarations, prefixed names in a query cannot be resolved.
        if (nsDecls == null) {
            exprDefs = new ExpressionDefaults(null, null); // no xmlns: decls
        } else {
            Values ns_map = uriStringsToNames(nsDecls);
            exprDefs = new ExpressionDefaults(null, null, ns_map);
        }

        TreeExpression exp = null;

        /* TreeExpression instances can't be shared between threads, so a new
         * one is created each time one is needed.
         */
        exp = TreeExpression.create("XQL", query, exprDefs);


        return exp;
    }

    /**
     * Convert a 2 element string array to a name value pair mapping
     * of values to names.
     * <P>
     * @param nsDecls Array of string arrays, where the second dimension is 2 deep.
     *  Element [0] is the prefix and element [1] is the string form of the Name.
     * @return Values object where the keys are String objects and the object in each
     *  key is a Name.
     */
    private static Values uriStringsToNames(String[][] nsDecls) {
        Values v = new Values(nsDecls.length);
        for (int i = 0; i < nsDecls.length; i++) {
            // Each row must have at least two elements: the prefix, then the namespace URI.
            v.put(nsDecls[i][0], Name.create(nsDecls[i][1]));
        }
        return v;
    }

    /**
     * Get the document content of this type.
     * <p>
     *
     * @return  byte array containing content in correct document format.
     * @exception  BizDocTypeException
     */
    public static byte[] getDocumentContent(IData in) throws BizDocTypeException {
        // Any query failure is swallowed and shows as null content.
        Document doc = createDocument(in);
        try {
            return (doc != null) ? getDocumentContent(doc) : null;
        } catch (WattException e) {
        }
        return null;
    }

    /**
     * Get the document encoding
     */
    public static String getDocumentEncoding(IData in)
        throws BizDocTypeException
    {
        Document doc = createDocument(in);
        String enc = getDocumentEncoding(doc);
        if (enc == null || enc.length() == 0)  enc = "UTF8";
        return enc;
    }

    /**
     * Get the document content of this type.
     * <p>
     *
     * @param  doc  Document from which to get content bytes.
     *
     * @return  byte array containing doc's content.
     * @exception  WattException
     */
    public static byte[] getDocumentContent(Document doc) throws WattException {
        String enc = getDocumentEncoding(doc);
        TreeExpression t = createXqlQuery("/source()");
        String src = t.getString(doc);
        try {
            // Serialised with the document's own encoding, or "UTF8" when it declares none.
            return (src == null) ? null : src.getBytes(enc);
        } catch (UnsupportedEncodingException use) {
            // An encoding name Java does not know is reported as a query exception.
            throw new WattException("Unsupported encoding: " + enc);
        }
    }


    /**
     * Get the Document object in the provided BizDocEnvelope object.
     *
     * <P>
     *
     * @param  env  BizDocEnvelope object whose XML content will be parsed.
     *
     * @return  the parsed Document, or null if there is no XML content.
     * @exception  IOException, WMDocumentException
     */
    public static Document getDocumentNode(BizDocEnvelope env) throws IOException,
            WMDocumentException
    {
        byte[] data;
        BizDocContentPart part;

        part = env.getContentPart("xmldata");
        if (part == null) return null;

        data = part.getBytes();
        if (data == null) return null;

        return new Document(new ByteArrayInputStream(data), null, null,
                            false, true);
    }

	/**
	 * Scan the XML to see if there is an encoding attribute. If there is, return it.
	 * otherwise return null.
	 * @param   data    The xml
	 * @return  The encoding that was found.
	 */
	public static String getEncodingFromXML(byte [] data) {

		String enc = null;
	  	WmDocReaderXmlScanner xmlScanner = new WmDocReaderXmlScanner();

	    // our xml will never start with a valid encoding attr, so the first
		// 5 characters are not subject to the whitespace skipping below.
		for (int i=0; i<data.length; i++) {

			// Bytes are widened to chars one at a time, so this scan only reads an
			// ASCII-compatible declaration.
			char c = (char) data[i];


			// skip white, but if the next char is an equals assume it was one of the
			// other tags and not the xml tag itself.

			if (Character.isWhitespace(c) && i > 5 && i < data.length-1) {
				if (data[i-1] == '=' || data[i+1] == '=') // it was one of the other tags
					continue;					// skip in all cases
			}

			// The scanner returns a non-null value once it has read a full encoding value; the
			// scan ends there.
			String t=xmlScanner.process(c);

			if (t != null) {
				return t;
			}
		}

		return enc;
	}
    /**
     * Removes all attributes associated with this object.
     *
     * @see BizDocType#removeAllAttributes()
     */
    public void removeAttributes() {
        // Unlike removeAllAttributes, the identifying queries and comparison values are kept.
        super.removeAllAttributes();
        envelopeIData = null;
        attribQueries = null;
        sigQueries = null;
    }

}
