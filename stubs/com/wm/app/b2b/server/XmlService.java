/* Stand-in for the host server's built-in services pub.xml:documentToXMLString and pub.xml:xmlStringToXMLNode: written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Document;

import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * pub.xml:documentToXMLString writes the record "document" as XML text "xmldata": each key is an
 * element holding its value's text or, for a record, its own elements; an array repeats the
 * element; a key starting with "@" is an attribute of the enclosing element. The record's single
 * key is the root element. pub.xml:xmlStringToXMLNode reads the XML text "xmldata" into a
 * document "node", as the XML content handler gives it.
 */
public class XmlService {

    static void register() {
        Service.register("pub.xml:documentToXMLString", p -> {
            org.w3c.dom.Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            append(d, d, (IData) ValuesEmulator.get(p, "document"));
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(d), new StreamResult(out));
            return IDataFactory.create(new Object[][] {{"xmldata", out.toString()}});
        });
        Service.register("pub.xml:xmlStringToXMLNode", p -> IDataFactory.create(new Object[][] {{"node",
                new Document(ValuesEmulator.getString(p, "xmldata"), null, null, false, true)}}));
    }

    /** Appends the record's keys to the parent node as elements and attributes. */
    private static void append(org.w3c.dom.Document d, Node parent, IData rec) {
        IDataCursor c = rec.getCursor();
        while (c.next()) {
            Object v = c.getValue();
            if (v == null) continue;
            if (c.getKey().startsWith("@")) {
                ((Element) parent).setAttribute(c.getKey().substring(1), v.toString());
                continue;
            }
            for (Object one : v instanceof Object[] ? (Object[]) v : new Object[] {v}) {
                Element e = d.createElement(c.getKey());
                parent.appendChild(e);
                if (one instanceof IData) append(d, e, (IData) one);
                else e.setTextContent(String.valueOf(one));
            }
        }
        c.destroy();
    }
}
