/* Stand-in for the host server API (com.wm.lang.flow): written from this project's callers; does the real work. */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;

/**
 * %variable% substitution in text: parseVars splits the text into literal pieces and %name%
 * tokens, processPath turns each token into its path (keys split on "/", an optional [n] index
 * on a key), and substituteVars puts the values found in a pipeline in their place. A token
 * whose value is not found stays as written.
 */
public class MapSet {

    public static String[] parseVars(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        StringBuilder lit = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = (c == '%') ? text.indexOf('%', i + 1) : -1;
            if (end == i + 1) {             // "%%" is a literal percent sign
                lit.append('%');
                i += 2;
            } else if (end > 0) {
                if (lit.length() > 0) { parts.add(lit.toString()); lit.setLength(0); }
                parts.add(text.substring(i, end + 1));
                i = end + 1;
            } else {
                lit.append(c);
                i++;
            }
        }
        if (lit.length() > 0) parts.add(lit.toString());
        return parts.toArray(new String[parts.size()]);
    }

    /** Tokens (%...%) become String[] paths; literal pieces stay Strings. */
    public static Object[] processPath(String[] parts) {
        Object[] out = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            boolean token = p.length() > 2 && p.charAt(0) == '%' && p.charAt(p.length() - 1) == '%';
            out[i] = token ? p.substring(1, p.length() - 1).split("/") : p;
        }
        return out;
    }

    public static String substituteVars(Object[] paths, IData pipeline) {
        StringBuilder sb = new StringBuilder();
        for (Object p : paths) {
            if (!(p instanceof String[])) {
                sb.append(p);
                continue;
            }
            String[] path = (String[]) p;
            Object v = resolve(path, pipeline);
            if (v == null) {
                sb.append('%').append(String.join("/", path)).append('%');
            } else if (v instanceof Object[]) {
                Object[] a = (Object[]) v;
                for (int i = 0; i < a.length; i++) {
                    if (i > 0) sb.append(',');
                    sb.append(a[i]);
                }
            } else {
                sb.append(v);
            }
        }
        return sb.toString();
    }

    private static Object resolve(String[] path, IData data) {
        Object cur = data;
        for (String seg : path) {
            if (!(cur instanceof IData)) return null;
            String key = seg;
            int index = -1;
            int b = seg.indexOf('[');
            if (b > 0 && seg.endsWith("]")) {
                key = seg.substring(0, b);
                index = Integer.parseInt(seg.substring(b + 1, seg.length() - 1).trim());
            }
            IDataCursor c = ((IData) cur).getCursor();
            cur = c.first(key) ? c.getValue() : null;
            c.destroy();
            if (index >= 0) {
                if (!(cur instanceof Object[]) || index >= ((Object[]) cur).length) return null;
                cur = ((Object[]) cur)[index];
            }
        }
        return cur;
    }
}
