package com.wm.app.tn.util;

import com.wm.app.tn.err.SystemLog2;

import java.io.CharArrayWriter;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings({"unchecked", "rawtypes"})
public class XMLChopper extends DefaultHandler {

    // instance data
    XMLReader parser;
    BoundedReader bis;
    Stack tags;
    boolean reachedEndOfDoc = false;

    // a reader that reports end of input
    // after a certain number of characters is read
    public static class BoundedReader extends FilterReader {

        char[] tmp;
        char[] data;
        CharArrayWriter chars;
        XMLChopper test;
        int max;

        public BoundedReader(XMLChopper test, Reader reader, int max) {
            super(reader);
            this.test = test;
            this.max = max;
            this.chars = new CharArrayWriter();
            this.tmp = new char[1];
        }

        public int read() throws IOException {
            int result = read(tmp, 0, 1);
            if (result == 1) {
                return tmp[0];
            }
            else {
                return result;
            }
        }

        public int read(char[] c) throws IOException {
            return read(c, 0, c.length);
        }

        public int read(char[] c, int off, int len) throws IOException {

            int currentSize = chars.size();

            // are we at the limit?
            // if so, return -1
            if (currentSize == max) {
                // Triggered only when the limit is exactly reached; an earlier end of input never
                // trims or fills data, so toString returns null.
                ensureTags();
                return -1;
            }
            else {
                // don't read past the limit
                if (currentSize+len > max) {
                    // Caps the request so the buffer never exceeds max; e.g. max 100 with 95
                    // buffered allows 5 chars.
                    len = (max - currentSize);
                }
                int charsRead = super.read(c, off, len);
                if (charsRead > 0) {
                    chars.write(c, off, charsRead);
                }
                return charsRead;
            }

        }

        // drops a trailing incomplete tag from the buffered data
        private void ensureTags() {
            this.data = chars.toCharArray();
            int lastCharPos = data.length - 1;
            // Scans backward; a '<' found before any '>' marks a partial tag and cuts it off along
            // with everything after it.
            for (int i = lastCharPos; i >= 0; i--) {
                if (data[i] == '>') {
                    break;
                }
                else if (data[i] == '<') {
                    char[] newdata = new char[i];
                    System.arraycopy(data, 0, newdata, 0, i);
                    data = newdata;
                    break;
                }
            }
            chars = null; // remove ref
        }

        public String toString() {
            if (this.data != null) {
                String result = new String(data);
                return result;
            }
            else {
                return null;
            }
        }

    }

    public static class ReadTooFarException extends IOException {}

    public XMLChopper() {

        // create parser and set up options
        XMLReader parser = new SAXParser();
        try {
            parser.setContentHandler(this);
            parser.setFeature("http://xml.org/sax/features/namespaces", true);
            parser.setFeature("http://xml.org/sax/features/validation", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        }
        catch (SAXException e) {
            SystemLog2.log(9, 2, 1048, e.getMessage());
        }

        this.parser = parser;

    }

    // the entry point method to the chopper
    public String parse(Reader doc, int length) throws SAXException, IOException {

        // a bounded reader to prevent complete buffering
        this.bis = new BoundedReader(this, doc, length);
        this.tags = new Stack();
        StringBuffer result = new StringBuffer();

        // parse the document with our custom reader implementation;
        // parsing fails once the reader stops at the limit
        try {
            parser.parse(new org.xml.sax.InputSource(this.bis));
            // A document shorter than the limit finishes normally without reaching the
            // limit, so the buffered data is taken here.
            if (reachedEndOfDoc) {
                if (this.bis.data == null) {
                    this.bis.data = this.bis.chars.toCharArray();
                }
                return this.bis.toString();
            }
        }
        catch (Exception e) {

            // we blew an exception, either because we read the correct number
            // of characters *or* we found a well-formedness error
            String bisContent = this.bis.toString();

            // close off what we got so far
            if (bisContent != null) {
                // we need to protect ourselves from BoundedReader not caring
                // about bounding in the middle of CDATA
                String tmp = bisContent;
                int lastCDATA = tmp.lastIndexOf("<![CDATA[");
                int lastCDATE = tmp.lastIndexOf("]]>");
                // An opened CDATA section with no later "]]>" is dropped, since closing tags
                // inside it would be text.
                if (lastCDATE < lastCDATA) {
                    tmp = tmp.substring(0, lastCDATA);
                }
                result.append(tmp);
            }
            // Still-open elements are closed innermost first, each on its own line.
            while (!tags.empty()) {
                String tag = (String) tags.pop();
                result.append("\n</" + tag + ">");
            }
            result.append('\n');

            return result.toString();

        }

        // Reached only when parsing ends without reachedEndOfDoc set; the result is then empty.
        doc.close();
        return result.toString();

    }

    // event handlers
    public void startDocument() throws SAXException {
    }

    public void startElement(String nsURI, String localName, String qName, Attributes attrs) throws SAXException {
        // Tracks open elements by qualified name so parse can close them if input stops early.
        tags.push(qName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        ;
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        tags.pop();
    }

    public void endDocument() throws SAXException {
        reachedEndOfDoc = true;
    }

}
