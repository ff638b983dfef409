/* Stand-in for the maker's globalization library (com.zallador.g11n.util): written from this project's callers; does the real work. */
package com.zallador.g11n.util;

import java.util.Locale;

/** A locale named by a string such as "en_US", "de-DE" or "fr". */
public class iContext {
    private final String name;

    public iContext(String localeName) {
        this.name = localeName;
    }

    /**
     * The Java locale the name stands for ("_" and "-" both separate language, country and
     * variant). An empty or unreadable name gives the JVM default when fallBack is true, else null.
     */
    public Locale getJavaLocale(boolean fallBack) {
        String s = name == null ? "" : name.trim();
        if (s.length() > 0) {
            String[] p = s.split("[_-]", 3);
            if (p[0].matches("[A-Za-z]{2,8}")) {
                return new Locale(p[0].toLowerCase(Locale.ROOT),
                    p.length > 1 ? p[1].toUpperCase(Locale.ROOT) : "", p.length > 2 ? p[2] : "");
            }
        }
        return fallBack ? Locale.getDefault() : null;
    }
}
