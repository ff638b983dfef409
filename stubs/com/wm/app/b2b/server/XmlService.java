/* Stand-in for the host server's built-in services pub.xml:documentToXMLString and pub.xml:xmlStringToXMLNode: written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Document;
import com.wm.util.coder.IDataXMLCoder;

import java.nio.charset.StandardCharsets;

/**
 * pub.xml:documentToXMLString writes the record "document" as XML text "xmldata" (the XML form of
 * the IData XML coder). pub.xml:xmlStringToXMLNode reads the XML text "xmldata" into a document
 * "node", as the XML content handler gives it.
 */
public class XmlService {

    static void register() {
        Service.register("pub.xml:documentToXMLString", p -> IDataFactory.create(new Object[][] {{"xmldata",
                new String(new IDataXMLCoder().encodeToBytes((IData) ValuesEmulator.get(p, "document")), StandardCharsets.UTF_8)}}));
        Service.register("pub.xml:xmlStringToXMLNode", p -> IDataFactory.create(new Object[][] {{"node",
                new Document(ValuesEmulator.getString(p, "xmldata"), null, null, false, true)}}));
    }
}
