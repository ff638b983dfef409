/* Stand-in for the host server API (com.wm.util.coder): written from this project's callers; does the real work in formats of its own. */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import java.io.*;
import java.util.ArrayList;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML form of IData of its own: an idata root whose child elements are the entries, named by
 * type (string, idata, array, vector, mboolean, int, long, short, double, float, boolean, date, bytes, null, object,
 * serial) with the key in a name attribute.
 */
public class IDataXMLCoder extends IDataCoder {
    private static ClassLoader defaultLoader;

    /** All XML coders rebuild coded objects from classes of that loader from now on. */
    public static void setClassLoader(ClassLoader l) {
        defaultLoader = l;
    }

    ClassLoader classLoader() {
        return defaultLoader;
    }

    public void encode(OutputStream out, IData data) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // This stub writes its own idata root with elements named by type. The server's
            // IDataXMLCoder writes an IDataXML root holding record and value elements, so
            // documents saved by either one are not read by the other (decode below fails them on
            // the root check).
            Element root = doc.createElement("idata");
            doc.appendChild(root);
            writeFields(doc, root, data);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString(), e);
        }
    }

    public IData decode(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
            if (!"idata".equals(root.getTagName())) throw new IOException("not an IData XML document");
            return readFields(root);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString(), e);
        }
    }

    void writeFields(Document doc, Element parent, IData d) throws IOException {
        IDataCursor c = d.getCursor();
        while (c.next()) {
            Element e = writeValue(doc, c.getValue());
            e.setAttribute("name", c.getKey());
            parent.appendChild(e);
        }
        c.destroy();
    }

    Element writeValue(Document doc, Object v) throws IOException {
        Element e;
        if (v == null) {
            e = doc.createElement("null");
        } else if (v instanceof String) {
            e = doc.createElement("string");
            e.setTextContent((String) v);
        } else if (v instanceof IDataCodable || v instanceof IData) {
            e = doc.createElement("idata");
            String cls = classOf(v);
            if (cls != null) e.setAttribute("class", cls);
            writeFields(doc, e, fieldsOf(v));
        } else if (v instanceof com.wm.data.MBoolean) {
            e = doc.createElement("mboolean");
            e.setTextContent(v.toString());
        } else if (v.getClass() == java.util.Vector.class) {
            e = doc.createElement("vector");
            for (Object o : (java.util.Vector<?>) v) e.appendChild(writeValue(doc, o));
        } else if (v instanceof Object[]) {
            e = doc.createElement("array");
            e.setAttribute("of", v.getClass().getComponentType().getName());
            for (Object o : (Object[]) v) e.appendChild(writeValue(doc, o));
        } else if (v instanceof byte[]) {
            e = doc.createElement("bytes");
            e.setTextContent(Base64.getEncoder().encodeToString((byte[]) v));
        } else if (v instanceof java.util.Date && v.getClass() == java.util.Date.class) {
            e = doc.createElement("date");
            e.setTextContent(Long.toString(((java.util.Date) v).getTime()));
        } else if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Double
                || v instanceof Float || v instanceof Boolean) {
            e = doc.createElement(v.getClass().getSimpleName().toLowerCase().replace("integer", "int"));
            e.setTextContent(v.toString());
        } else if (v instanceof Serializable) {
            e = doc.createElement("serial");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ObjectOutputStream s = new ObjectOutputStream(b)) {
                s.writeObject(v);
            }
            e.setTextContent(Base64.getEncoder().encodeToString(b.toByteArray()));
        } else {
            e = doc.createElement("string");
            e.setTextContent(v.toString());
        }
        return e;
    }

    static ArrayList<Element> children(Element parent) {
        ArrayList<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    IData readFields(Element parent) throws IOException {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        for (Element e : children(parent)) c.insertAfter(e.getAttribute("name"), readValue(e));
        c.destroy();
        return d;
    }

    Object readValue(Element e) throws IOException {
        String text = e.getTextContent().trim();
        try {
            switch (e.getTagName()) {
                case "null": return null;
                case "string": return e.getTextContent();
                case "idata": {
                    String cls = e.getAttribute("class");
                    return rebuild(cls.isEmpty() ? null : cls, readFields(e));
                }
                case "array": {
                    ArrayList<Element> items = children(e);
                    String of = e.getAttribute("of");
                    Class<?> comp = of.isEmpty() || of.equals("object") ? Object.class
                            : of.equals("string") ? String.class
                            : of.equals("idata") ? IData.class
                            : Class.forName(of, false, IDataXMLCoder.class.getClassLoader());
                    Object[] a = (Object[]) java.lang.reflect.Array.newInstance(comp, items.size());
                    for (int i = 0; i < a.length; i++) a[i] = readValue(items.get(i));
                    return a;
                }
                case "vector": {
                    java.util.Vector<Object> vec = new java.util.Vector<>();
                    for (Element item : children(e)) vec.add(readValue(item));
                    return vec;
                }
                case "mboolean": return new com.wm.data.MBoolean(Boolean.parseBoolean(text));
                case "bytes": return Base64.getMimeDecoder().decode(text);
                case "date": return new java.util.Date(Long.parseLong(text));
                case "int": return Integer.valueOf(text);
                case "long": return Long.valueOf(text);
                case "short": return Short.valueOf(text);
                case "double": return Double.valueOf(text);
                case "float": return Float.valueOf(text);
                case "boolean": return Boolean.valueOf(text);
                case "object":
                    return Class.forName(e.getAttribute("class")).getConstructor(String.class).newInstance(text);
                case "serial":
                    try (ObjectInputStream s = new ObjectInputStream(
                            new ByteArrayInputStream(Base64.getMimeDecoder().decode(text)))) {
                        return s.readObject();
                    }
                default: throw new IOException("unknown element " + e.getTagName());
            }
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex.toString(), ex);
        }
    }
}
