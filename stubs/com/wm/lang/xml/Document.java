/* Stand-in for the host server API (com.wm.lang.xml): written from this project's callers; does the real work. */
package com.wm.lang.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * An XML document: keeps its text as read, and parses it with the JDK's DOM
 * (non-validating, namespace aware, no external DTD) when first asked for its
 * structure. A text that is not well-formed still gives its text; asking for
 * its structure throws WMDocumentException. A serialized copy carries the text.
 */
public class Document extends Node {

    private static final Pattern DECL_ENCODING = Pattern.compile(
        "^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:\\-]+)[\"']");

    private final String text;
    private final String declaredEncoding;
    private final String givenEncoding;
    private final String base;
    private transient org.w3c.dom.Document dom;     // parsed again after a copy is read back
    private transient WMDocumentException parseError;

    /**
     * Reads a document from a byte stream.
     *
     * @param in        the bytes
     * @param base      system id of the document, or null
     * @param encoding  charset to decode with, or null to use the byte order mark
     *                  or the declaration (UTF-8 when neither says)
     * @param validate  DTD validation; this stand-in never validates
     * @param keepText  the text is always kept (the "/source()" query reads it)
     */
    public Document(InputStream in, String base, String encoding,
                    boolean validate, boolean keepText)
        throws IOException, WMDocumentException
    {
        this(decode(readAll(in), encoding), base, encoding, validate, keepText);
    }

    public Document(InputStream in, String base, String encoding, boolean validate)
        throws IOException, WMDocumentException
    {
        this(in, base, encoding, validate, true);
    }

    /** A document over XML text already decoded. */
    public Document(String text, String base, String encoding,
                    boolean validate, boolean keepText)
    {
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') text = text.substring(1);
        this.text = text;
        this.base = base;
        this.givenEncoding = encoding;
        Matcher m = DECL_ENCODING.matcher(text.length() > 512 ? text.substring(0, 512) : text);
        this.declaredEncoding = m.find() ? m.group(1) : null;
    }

    public Document getDocument() {
        return this;
    }

    /** Whether the text is XML markup (starts with '<' after white space). */
    public boolean isXML() {
        String t = text.trim();
        return t.length() > 0 && t.charAt(0) == '<';
    }

    /** The document's text as read. */
    public String getText() {
        return text;
    }

    /** The encoding its XML declaration names, else the one it was read with, else null. */
    public String getDocumentEncoding() throws WMDocumentException {
        return (declaredEncoding != null) ? declaredEncoding : givenEncoding;
    }

    /** The root element, or null when there is none. */
    public Node getFirstElement() throws WMDocumentException {
        org.w3c.dom.Element root = getDomNode().getDocumentElement();
        return (root == null) ? null : new Node(this, root);
    }

    /** The DOCTYPE's system id, or null. */
    public String getSystemId() throws WMDocumentException {
        org.w3c.dom.DocumentType dt = getDomNode().getDoctype();
        return (dt == null) ? null : dt.getSystemId();
    }

    /** The DOCTYPE's public id, or null. */
    public String getPublicId() throws WMDocumentException {
        org.w3c.dom.DocumentType dt = getDomNode().getDoctype();
        return (dt == null) ? null : dt.getPublicId();
    }

    /** The parsed DOM document; parsed on first call. */
    public synchronized org.w3c.dom.Document getDomNode() throws WMDocumentException {
        if (dom != null) return dom;
        if (parseError != null) throw parseError;
        try {
            DocumentBuilder b = FACTORY.newDocumentBuilder();
            b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            b.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) { }
                public void error(SAXParseException e) { }   // validity only: not validating
                public void fatalError(SAXParseException e) throws SAXParseException { throw e; }
            });
            InputSource src = new InputSource(new StringReader(text));
            if (base != null) src.setSystemId(base);
            dom = b.parse(src);
            return dom;
        }
        catch (Exception e) {
            parseError = new WMDocumentException("Document is not well-formed XML: " + e.getMessage());
            parseError.initCause(e);
            throw parseError;
        }
    }

    private static final DocumentBuilderFactory FACTORY = newFactory();

    private static DocumentBuilderFactory newFactory() {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setValidating(false);
        try {
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception e) {
            // the entity resolver keeps the external DTD out as well
        }
        return f;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Decode with the given charset, else the byte order mark, else the declaration, else UTF-8. */
    private static String decode(byte[] b, String encoding) throws IOException {
        String cs = encoding;
        if (cs == null) {
            if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) cs = "UTF-16BE";
            else if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) cs = "UTF-16LE";
            else if (b.length >= 2 && b[0] == 0 && b[1] == '<') cs = "UTF-16BE";
            else if (b.length >= 2 && b[0] == '<' && b[1] == 0) cs = "UTF-16LE";
            else {
                String head = new String(b, 0, Math.min(b.length, 512), StandardCharsets.ISO_8859_1);
                if (head.startsWith("\u00EF\u00BB\u00BF")) head = head.substring(3);
                Matcher m = DECL_ENCODING.matcher(head);
                cs = m.find() ? m.group(1) : "UTF-8";
            }
        }
        return new String(b, cs);
    }
}
