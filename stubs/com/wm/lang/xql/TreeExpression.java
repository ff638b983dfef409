/* Stand-in for the host server API (com.wm.lang.xql): written from this project's callers; does the real work. */
package com.wm.lang.xql;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

/**
 * An XQL query, translated to XPath 1.0 and run with javax.xml.xpath.
 * <ul>
 * <li>Paths: {@code /a/b}, {@code a/b}, {@code //x}, {@code .}, {@code ..}, {@code *}, {@code @attr}, {@code @*}, {@code |}.</li>
 * <li>Names: unprefixed names match the local name in any namespace; {@code p:name} and {@code p:*}
 *     match the namespace the defaults bind p to, or the name as written when p is not bound.</li>
 * <li>Indexes count from 0: {@code [n]} is XPath {@code [n+1]}; {@code [-1]} and {@code [end()]} are the
 *     last; {@code [a to b]} a range. Other filters pass through: {@code [@a='v']}, {@code [b="v"]},
 *     {@code [text()='v']}, {@code = != < <= > >=}, {@code and or not()}, {@code $eq$ $ne$ $lt$ $le$ $gt$
 *     $ge$ $and$ $or$ $not$}, {@code index()}, {@code end()}, {@code nodeName()}, XPath functions.</li>
 * <li>A last step {@code /text()} gives each match's text, trimmed; {@code /rawText()} and
 *     {@code /value()} untrimmed; {@code /nodeName()} the name; {@code /source()} the markup
 *     ({@code /source()} alone: the document's text as read). Without one, a match gives its
 *     text, trimmed (attributes: their value).</li>
 * </ul>
 */
public class TreeExpression {

    private static final int NONE = 0, TEXT = 1, RAW = 2, NODENAME = 3, SOURCE = 4;
    private static final List<String> METHODS =
        Arrays.asList("", "text", "rawText", "nodeName", "source", "value");

    private static final ThreadLocal<XPathFactory> XPATHS = new ThreadLocal<XPathFactory>() {
        protected XPathFactory initialValue() { return XPathFactory.newInstance(); }
    };

    private final String xpath;
    private final int mode;
    private final XPathExpression expr;

    private TreeExpression(String xpath, int mode) throws WattException {
        this.xpath = xpath;
        this.mode = mode;
        try {
            this.expr = XPATHS.get().newXPath().compile(xpath);
        }
        catch (XPathExpressionException e) {
            throw new WattException("Invalid query (as XPath " + xpath + "): " + e.getMessage());
        }
    }

    /**
     * Compiles a query.
     *
     * @param language "XQL"
     * @throws WattException if the query's syntax is wrong
     */
    public static TreeExpression create(String language, String query, ExpressionDefaults defaults)
        throws WattException
    {
        if (!"XQL".equalsIgnoreCase(language))
            throw new WattException("Unsupported query language: " + language);
        if (query == null)
            throw new WattException("No query");
        if (defaults == null) defaults = new ExpressionDefaults(null, null);

        List<String> t = tokenize(query);
        int n = t.size();
        if (n == 0) throw new WattException("Empty query");
        int mode = NONE;
        // A last step such as /text() or /source() says what to give for each match.
        if (n >= 3 && t.get(n - 1).equals(")") && t.get(n - 2).equals("(")
            && METHODS.indexOf(t.get(n - 3)) > 0
            && (n == 3 || t.get(n - 4).equals("/")))
        {
            String m = t.get(n - 3);
            mode = m.equals("text") ? TEXT : m.equals("nodeName") ? NODENAME
                 : m.equals("source") ? SOURCE : RAW;
            t = (n == 3) ? Arrays.asList(".") : new ArrayList<String>(t.subList(0, n - 4));
            if (t.isEmpty()) t = Arrays.asList("/");
        }
        return new TreeExpression(toXPath(t, defaults), mode);
    }

    /** The first match's value, or null when nothing matches. */
    public String getString(Object node) throws WattException {
        String[] r = evaluate(node, true);
        return (r == null) ? null : r[0];
    }

    /** Every match's value, or null when nothing matches. */
    public String[] getStringArray(Object node) throws WattException {
        return evaluate(node, false);
    }

    private String[] evaluate(Object node, boolean firstOnly) throws WattException {
        if (!(node instanceof Node))
            throw new WattException("Not an XML node: " + node);
        Node n = (Node) node;
        Document doc = n.getDocument();
        if (mode == SOURCE && (xpath.equals("/") || (xpath.equals(".") && n == doc)))
            return new String[] { doc.getText() };

        org.w3c.dom.Node ctx;
        try {
            ctx = n.getDomNode();
        }
        catch (WMDocumentException e) {
            throw new WattException(e.getMessage());
        }
        NodeList nl;
        try {
            nl = (NodeList) expr.evaluate(ctx, XPathConstants.NODESET);
        }
        catch (XPathExpressionException notNodes) {
            try {   // a query giving a number, text or truth value
                return new String[] { expr.evaluate(ctx) };
            }
            catch (XPathExpressionException e) {
                throw new WattException(e.getMessage());
            }
        }
        if (nl.getLength() == 0) return null;
        int count = firstOnly ? 1 : nl.getLength();
        String[] out = new String[count];
        for (int i = 0; i < count; i++) out[i] = valueOf(nl.item(i), doc);
        return out;
    }

    private String valueOf(org.w3c.dom.Node d, Document doc) throws WattException {
        switch (mode) {
        case NODENAME:
            return d.getNodeName();
        case SOURCE:
            return (d.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE) ? doc.getText() : serialize(d);
        case RAW:
            return text(d);
        default:
            return text(d).trim();
        }
    }

    private static String text(org.w3c.dom.Node d) {
        if (d.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE)
            d = ((org.w3c.dom.Document) d).getDocumentElement();
        String s = (d == null) ? null : d.getTextContent();
        return (s == null) ? "" : s;
    }

    private static String serialize(org.w3c.dom.Node d) throws WattException {
        try {
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            tr.transform(new DOMSource(d), new StreamResult(w));
            return w.toString();
        }
        catch (Exception e) {
            throw new WattException(e.getMessage());
        }
    }

    // ---- XQL to XPath ----

    private static List<String> tokenize(String q) throws WattException {
        List<String> t = new ArrayList<String>();
        int i = 0, n = q.length();
        while (i < n) {
            char c = q.charAt(i);
            char next = (i + 1 < n) ? q.charAt(i + 1) : 0;
            int start = i;
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '/' || c == '.' || c == ':') {
                if (next == c) { t.add(q.substring(i, i + 2)); i += 2; continue; }
                if (c == '.' && Character.isDigit(next)) { i = number(q, i + 1); t.add(q.substring(start, i)); continue; }
                if (c == ':') throw new WattException("Unexpected ':' at " + i + " in " + q);
                t.add(String.valueOf(c)); i++; continue;
            }
            if ("@[](),|*+-=".indexOf(c) >= 0) { t.add(String.valueOf(c)); i++; continue; }
            if (c == '!' || c == '<' || c == '>') {
                if (next == '=') { t.add(q.substring(i, i + 2)); i += 2; }
                else { t.add(String.valueOf(c)); i++; }
                continue;
            }
            if (c == '$' || c == '"' || c == '\'') {
                int end = q.indexOf(c, i + 1);
                if (end < 0) throw new WattException("Unterminated " + c + " in " + q);
                t.add(q.substring(i, end + 1)); i = end + 1; continue;
            }
            if (Character.isDigit(c)) { i = number(q, i); t.add(q.substring(start, i)); continue; }
            if (Character.isLetter(c) || c == '_') {
                i = name(q, i);
                if (i + 1 < n && q.charAt(i) == ':' && q.charAt(i + 1) != ':') {
                    if (q.charAt(i + 1) == '*') i += 2;
                    else if (Character.isLetter(q.charAt(i + 1)) || q.charAt(i + 1) == '_') i = name(q, i + 1);
                    else throw new WattException("Bad name at " + start + " in " + q);
                }
                t.add(q.substring(start, i)); continue;
            }
            throw new WattException("Unexpected '" + c + "' at " + i + " in " + q);
        }
        return t;
    }

    private static int number(String q, int i) {
        while (i < q.length() && Character.isDigit(q.charAt(i))) i++;
        if (i + 1 < q.length() && q.charAt(i) == '.' && Character.isDigit(q.charAt(i + 1))) {
            i++;
            while (i < q.length() && Character.isDigit(q.charAt(i))) i++;
        }
        return i;
    }

    private static int name(String q, int i) {
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') i++;
            else break;
        }
        return i;
    }

    private static boolean isName(String s) {
        return Character.isLetter(s.charAt(0)) || s.charAt(0) == '_';
    }

    private static boolean isInt(String s) {
        for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return false;
        return s.length() > 0;
    }

    private static String toXPath(List<String> t, ExpressionDefaults d) throws WattException {
        StringBuilder out = new StringBuilder();
        boolean operand = false;    // true right after something an operator may follow
        int depth = 0;
        for (int i = 0; i < t.size(); i++) {
            String s = t.get(i);
            String next = (i + 1 < t.size()) ? t.get(i + 1) : "";
            char c = s.charAt(0);
            if (s.equals("[")) {
                int close = closing(t, i);
                String index = index(t.subList(i + 1, close));
                if (index != null) {
                    out.append('[').append(index).append(']');
                    i = close;
                    operand = true;
                    continue;
                }
                depth++;
                out.append(s);
                operand = false;
            }
            else if (s.equals("]") || s.equals(")")) {
                if (s.equals("]")) depth--;
                out.append(s);
                operand = true;
            }
            else if (s.equals(".") || s.equals("..")) {
                out.append(s);
                operand = true;
            }
            else if (s.equals("*")) {
                out.append(operand ? " * " : "*");
                operand = !operand;
            }
            else if (c == '"' || c == '\'' || Character.isDigit(c) || (c == '.' && s.length() > 1)) {
                out.append(s);
                operand = true;
            }
            else if (c == '$') {
                out.append(' ').append(operator(s)).append(' ');
                operand = false;
            }
            else if (isName(s)) {
                if (operand && (s.equals("and") || s.equals("or") || s.equals("div") || s.equals("mod"))) {
                    out.append(' ').append(s).append(' ');
                    operand = false;
                }
                else if (next.equals("(")) {
                    String f = function(s, depth);
                    if (f.endsWith(")")) {  // complete expression: drop the "()" that follows
                        if (i + 2 >= t.size() || !t.get(i + 2).equals(")"))
                            throw new WattException(s + "() takes no arguments");
                        i += 2;
                        operand = true;
                    }
                    else operand = false;
                    out.append(f);
                }
                else if (next.equals("::")) {
                    out.append(s);
                    operand = false;
                }
                else {
                    boolean attr = i > 0 && t.get(i - 1).equals("@");
                    out.append(nameTest(s, attr, d));
                    operand = true;
                }
            }
            else if (s.equals("=") || s.equals("!=") || s.equals("<") || s.equals("<=")
                     || s.equals(">") || s.equals(">=") || s.equals("+") || s.equals("-")) {
                out.append(' ').append(s).append(' ');
                operand = false;
            }
            else {      // / // @ ( , | :: !
                out.append(s);
                operand = false;
            }
        }
        return out.toString();
    }

    private static int closing(List<String> t, int open) throws WattException {
        int depth = 0;
        for (int i = open; i < t.size(); i++) {
            if (t.get(i).equals("[")) depth++;
            else if (t.get(i).equals("]") && --depth == 0) return i;
        }
        throw new WattException("Unbalanced [ in query");
    }

    /** XQL's 0-based index filters as XPath positions; null for any other filter. */
    private static String index(List<String> in) {
        if (in.size() == 1 && isInt(in.get(0)))
            return String.valueOf(Integer.parseInt(in.get(0)) + 1);
        if (in.size() == 2 && in.get(0).equals("-") && isInt(in.get(1))) {
            int k = Integer.parseInt(in.get(1));
            return (k <= 1) ? "last()" : "last()-" + (k - 1);
        }
        if (in.size() == 3 && in.get(0).equals("end") && in.get(1).equals("(") && in.get(2).equals(")"))
            return "last()";
        if (in.size() == 3 && isInt(in.get(0)) && in.get(1).equals("to") && isInt(in.get(2)))
            return "position()>=" + (Integer.parseInt(in.get(0)) + 1)
                 + " and position()<=" + (Integer.parseInt(in.get(2)) + 1);
        return null;
    }

    private static String operator(String s) throws WattException {
        switch (s) {
        case "$eq$": return "=";
        case "$ne$": return "!=";
        case "$lt$": return "<";
        case "$le$": return "<=";
        case "$gt$": return ">";
        case "$ge$": return ">=";
        case "$and$": return "and";
        case "$or$": return "or";
        case "$not$": return "not";
        default: throw new WattException("Unsupported operator " + s);
        }
    }

    /** A function name as XPath; a result ending in ")" is a whole expression. */
    private static String function(String s, int depth) {
        switch (s) {
        case "end": return "last()";
        case "index": return "(position()-1)";
        case "text": return (depth > 0) ? "normalize-space(.)" : "text";
        case "rawText":
        case "value": return "string(.)";
        case "textnode": return "text";
        case "nodeName": return "name";
        case "pi": return "processing-instruction";
        default: return s;
        }
    }

    private static String nameTest(String s, boolean attr, ExpressionDefaults d) {
        int colon = s.indexOf(':');
        if (colon < 0)
            return attr ? s : "*[local-name()=" + literal(s) + "]";
        String prefix = s.substring(0, colon), local = s.substring(colon + 1);
        String uri = d.getNamespace(prefix);
        if (uri == null)        // prefix not declared: match the name as written
            return local.equals("*") ? "*[starts-with(name()," + literal(prefix + ":") + ")]"
                                     : "*[name()=" + literal(s) + "]";
        return local.equals("*") ? "*[namespace-uri()=" + literal(uri) + "]"
             : "*[local-name()=" + literal(local) + " and namespace-uri()=" + literal(uri) + "]";
    }

    private static String literal(String s) {
        return (s.indexOf('\'') < 0) ? "'" + s + "'" : "\"" + s + "\"";
    }
}
