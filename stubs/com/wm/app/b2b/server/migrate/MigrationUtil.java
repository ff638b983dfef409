/* Stand-in for the host server's migration framework (com.wm.app.b2b.server.migrate): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.migrate;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Messages from a product's bundle, recorded in the run or shown; yes/no questions on the run's console. */
public class MigrationUtil {
    public static String formatMessage(ResourceBundle bundle, String key) {
        return formatMessage(bundle, key, null);
    }

    public static String formatMessage(ResourceBundle bundle, String key, String[] args) {
        String pattern = bundle.getString(key);
        return args == null ? pattern : MessageFormat.format(pattern, (Object[]) args);
    }

    public static void recordMessage(ResourceBundle bundle, String key) {
        recordMessage(bundle, key, null);
    }

    public static void recordMessage(ResourceBundle bundle, String key, String[] args) {
        record(formatMessage(bundle, key, args));
    }

    public static void recordError(ResourceBundle bundle, String key, String[] args) {
        record("ERROR: " + formatMessage(bundle, key, args));
    }

    private static void record(String line) {
        synchronized (MigrationApp.class) {
            MigrationApp.records.add(line);
            MigrationApp.getUserFeedbackProvider().out.println(line);
        }
    }

    /** Asks until the answer is yes or no ("y"/"yes"/"n"/"no", any case); no more input counts as no. */
    public static boolean promptForYesOrNo(String question) throws IOException {
        UserFeedbackProvider p = MigrationApp.getUserFeedbackProvider();
        while (true) {
            p.out.print(question + " [y/n] ");
            p.out.flush();
            String line = p.in.readLine();
            if (line == null) return false;
            line = line.trim().toLowerCase();
            if (line.equals("y") || line.equals("yes")) return true;
            if (line.equals("n") || line.equals("no")) return false;
        }
    }

    /** Tells of the error and asks whether to go on with the next step. */
    public static boolean continueOnError(String message) {
        try {
            return promptForYesOrNo(message + " Continue?");
        } catch (IOException e) {
            return false;
        }
    }
}
