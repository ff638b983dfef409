/* Stand-in for the host server API (com.wm.lang.xql): written from this project's callers; does the real work. */
package com.wm.lang.xql;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * Settings a query is compiled with: the namespace prefixes its names may use.
 * The project passes null for the first two settings.
 */
public class ExpressionDefaults {

    private final Map<String, String> namespaces = new HashMap<String, String>();

    public ExpressionDefaults(Object first, Object second) {
    }

    /**
     * @param nsMap prefix to namespace name (any object whose text is the URI),
     *              as an IData (the host's Values) or a Map
     */
    public ExpressionDefaults(Object first, Object second, Object nsMap) {
        if (nsMap instanceof IData) {
            IDataCursor c = ((IData) nsMap).getCursor();
            while (c.next()) {
                if (c.getKey() != null && c.getValue() != null)
                    namespaces.put(c.getKey(), String.valueOf(c.getValue()));
            }
            c.destroy();
        }
        else if (nsMap instanceof Map) {
            for (Iterator it = ((Map) nsMap).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getKey() != null && e.getValue() != null)
                    namespaces.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
    }

    /** The namespace URI bound to the prefix, or null. */
    String getNamespace(String prefix) {
        return namespaces.get(prefix);
    }
}
