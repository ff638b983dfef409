/* Stand-in for the host server's built-in service pub.schema:validate: written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Node;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * pub.schema:validate checks the document "object" against the document type named by
 * "conformsTo". A document type is defined with {@link #defineDocumentType}: each of its fields
 * names the kind of value it holds ("string", "string[]", "object", "document" or "document[]"),
 * or is itself a document type (an IData) for a nested document. Every field of the type is
 * required; fields the type does not name are allowed. An XML node ({@link Node}) is checked as
 * the document it reads as: each element is a field of its parent (the root element one of the
 * document), a string when it holds no elements, else a document; a name met more than once gives
 * a list (string[] or document[]). Outputs "isValid" ("true"/"false") and,
 * when not valid, "errors": records of pathName, errorCode and errorMessage. An unknown document
 * type fails the service, as does a missing object.
 */
public class SchemaService {
    private static final Map<String, IData> types = new ConcurrentHashMap<String, IData>();

    static void register() {
        Service.register("pub.schema:validate", SchemaService::validate);
    }

    /** Own API of the stand-in: defines (or replaces) the document type of that name. */
    public static void defineDocumentType(String name, IData fields) {
        types.put(name, fields);
    }

    private static IData validate(IData p) throws Exception {
        String name = ValuesEmulator.getString(p, "conformsTo");
        IData type = name == null ? null : types.get(name);
        if (type == null) throw new ServiceException("pub.schema:validate: no document type " + name);
        Object object = ValuesEmulator.get(p, "object");
        if (object instanceof Node) object = fromXml(((Node) object).getDomNode());
        if (!(object instanceof IData)) throw new ServiceException("pub.schema:validate: object is not a document");
        List<IData> errors = new ArrayList<IData>();
        check((IData) object, type, "", errors);
        IData out = IDataFactory.create();
        ValuesEmulator.put(out, "isValid", errors.isEmpty() ? "true" : "false");
        if (!errors.isEmpty()) ValuesEmulator.put(out, "errors", errors.toArray(new IData[0]));
        return out;
    }

    private static void check(IData doc, IData type, String path, List<IData> errors) {
        IDataCursor c = type.getCursor();
        while (c.next()) {
            String field = c.getKey();
            Object kind = c.getValue();
            String at = path + "/" + field;
            Object v = ValuesEmulator.get(doc, field);
            if (v == null) {
                errors.add(error(at, "missing", "required field " + field + " is missing"));
            } else if (kind instanceof IData) {
                if (v instanceof IData) check((IData) v, (IData) kind, at, errors);
                else errors.add(error(at, "type", field + " is not a document"));
            } else if (!matches(v, String.valueOf(kind))) {
                errors.add(error(at, "type", field + " is not of kind " + kind));
            }
        }
        c.destroy();
    }

    private static IData fromXml(org.w3c.dom.Node parent) {
        IData d = IDataFactory.create();
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) continue;
            boolean doc = false;
            for (org.w3c.dom.Node k = n.getFirstChild(); k != null; k = k.getNextSibling())
                doc |= k.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE;
            Object v = doc ? fromXml(n) : n.getTextContent();
            String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
            Object was = ValuesEmulator.get(d, name);
            if (was != null) {
                Object[] old = was instanceof Object[] ? (Object[]) was : new Object[] {was};
                Object[] list = (Object[]) Array.newInstance(doc ? IData.class : String.class, old.length + 1);
                System.arraycopy(old, 0, list, 0, old.length);
                list[old.length] = v;
                v = list;
            }
            ValuesEmulator.put(d, name, v);
        }
        return d;
    }

    private static boolean matches(Object v, String kind) {
        switch (kind) {
            case "string": return v instanceof String;
            case "string[]": return v instanceof String[];
            case "document": return v instanceof IData;
            case "document[]": return v instanceof IData[];
            default: return true;
        }
    }

    private static IData error(String path, String code, String msg) {
        return IDataFactory.create(new Object[][] {{"pathName", path}, {"errorCode", code}, {"errorMessage", msg}});
    }
}
