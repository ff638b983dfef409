/* Stand-in for the maker's deployer framework (com.webmethods.deployer.common.acdl): written from this project's callers; does the real work. */
package com.webmethods.deployer.common.acdl;

import java.io.InputStream;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/** Reads composite descriptors. */
public class AcdlManager {

    /** Parses a descriptor (the asset_composite document); fails on anything that is not XML. */
    public AcdlCompositeAsset loadFromInputStream(InputStream in) throws AcdlException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
            return new AcdlCompositeAsset(root.getAttribute("name"));
        } catch (Exception e) {
            throw new AcdlException("cannot read the composite descriptor", e);
        }
    }
}
