/* Stand-in for the host server API (com.wm.lang.xml): written from this project's callers; does the real work. */
package com.wm.lang.xml;

/** A node of a parsed XML {@link Document}, backed by a JDK DOM node. */
public class Node implements java.io.Serializable {

    private final Document owner;
    private final transient org.w3c.dom.Node dom;

    /** For Document, which is its own owner and parses on demand. */
    Node() {
        this.owner = null;
        this.dom = null;
    }

    Node(Document owner, org.w3c.dom.Node dom) {
        this.owner = owner;
        this.dom = dom;
    }

    /** The document this node belongs to. */
    public Document getDocument() {
        return owner;
    }

    /** Whether the content is XML markup (it starts with '<'). */
    public boolean isXML() {
        return getDocument().isXML();
    }

    /** The node's name without its namespace prefix; null for the document itself. */
    public Object getLocalName() {
        if (dom == null || dom.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE) return null;
        String n = dom.getLocalName();
        return (n != null) ? n : dom.getNodeName();
    }

    /** The DOM node behind this node (used by the query stand-in). */
    public org.w3c.dom.Node getDomNode() throws WMDocumentException {
        return dom;
    }
}
