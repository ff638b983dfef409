/* Stand-in for the host server API (com.wm.app.log): written from this project's callers; does the real work. */
package com.wm.app.log;

import com.wm.util.Debug;
import com.wm.util.JournalLogger;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Writes journal entries to the host's log ({@link Debug}): the message "minor" of the bundle,
 * formatted with the arguments (the default text when the bundle has none), tagged
 * [product.facility.minor]. Entries above the journal level or outside the filter are dropped.
 */
public class JournalLogProducer {
    private final JournalLogHandler handler;

    public JournalLogProducer(JournalLogHandler handler) {
        this.handler = handler;
    }

    public void logEntry(String bundleName, String product, int facility, int minor, int severity,
                         String defaultText, String[] args, boolean unused) {
        if (severity > JournalLogger.getLevel() || !handler.passes(product, facility)) return;
        String pattern = null;
        if (bundleName != null) {
            try {
                pattern = ResourceBundle.getBundle(bundleName).getString(String.valueOf(minor));
            } catch (MissingResourceException e) {
                pattern = null;
            }
        }
        if (pattern == null) pattern = defaultText;
        String text;
        if (pattern == null) {
            text = args == null ? "" : String.join(" ", args);
        } else {
            try {
                text = args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, (Object[]) args);
            } catch (IllegalArgumentException e) {
                text = pattern;
            }
        }
        DecimalFormat f = new DecimalFormat("0000");
        Debug.log(severity, "[" + product + "." + f.format(facility) + "." + f.format(minor) + "] " + text);
    }
}
