/* Stand-in for the host server API (com.wm.lang.xml.token): written from this project's callers; does the real work. */
package com.wm.lang.xml.token;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an XML declaration one character at a time and gives the value of
 * its encoding pseudo-attribute as soon as that value has been read whole.
 */
public class WmDocReaderXmlScanner {

    private static final Pattern ENCODING =
        Pattern.compile("encoding\\s*=\\s*([\"'])([^\"']*)\\1");

    private final StringBuilder seen = new StringBuilder();
    private boolean done;

    /**
     * Takes the next character.
     *
     * @return the declared encoding once its closing quote is read; null before
     *         that, and always null when the data has no such declaration.
     */
    public String process(char c) {
        if (done) return null;
        // A byte order mark read byte by byte, and white space, may come before the declaration.
        if (seen.length() == 0 && (c == '\u00EF' || c == '\u00BB' || c == '\u00BF' || c == '\uFEFF'
                                   || Character.isWhitespace(c)))
            return null;
        seen.append(c);
        int n = seen.length();
        if (n <= 5) {
            if (!"<?xml".startsWith(seen.toString())) done = true;
            return null;
        }
        if (c == '>' || n > 1024) {      // end of the declaration, no encoding in it
            done = true;
            return null;
        }
        if (c == '"' || c == '\'') {
            Matcher m = ENCODING.matcher(seen);
            if (m.find()) {
                done = true;
                return m.group(2);
            }
        }
        return null;
    }
}
