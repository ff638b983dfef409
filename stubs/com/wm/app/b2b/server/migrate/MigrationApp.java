/* Stand-in for the host server's migration framework (com.wm.app.b2b.server.migrate): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.cmd.CmdAbstractMigratorClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs migrators: each one's client asks its questions, confirms the answers and, when selected,
 * the migrator migrates with them. Events and recorded messages of the run are kept.
 * Command line: MigrationApp srcDir destDir srcVersion migratorClass clientClass
 */
public class MigrationApp {
    private static UserFeedbackProvider provider = new UserFeedbackProvider(new InstallationData(null, null, null),
        new BufferedReader(new InputStreamReader(System.in)), System.out);
    private static final List<MigrationEvent> events = new ArrayList<MigrationEvent>();
    static final List<String> records = new ArrayList<String>();

    public static synchronized UserFeedbackProvider getUserFeedbackProvider() { return provider; }

    public static synchronized void setUserFeedbackProvider(UserFeedbackProvider p) {
        provider = p;
        events.clear();
        records.clear();
    }

    public static synchronized void addMigrationEvent(MigrationEvent event) {
        events.add(event);
        provider.out.println(event);
    }

    public static synchronized List<MigrationEvent> getMigrationEvents() { return new ArrayList<MigrationEvent>(events); }

    /** The messages and errors recorded in this run, errors starting with "ERROR: ". */
    public static synchronized List<String> getRecords() { return new ArrayList<String>(records); }

    public static void run(MigrationBase migrator, CmdAbstractMigratorClient client) throws MigrationException {
        client.gatherData();
        client.confirmData();
        if (client.isSelected()) migrator.migrate(client.getIData());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("Usage: MigrationApp <oldServerDir> <newServerDir> <oldVersion> <migratorClass> <clientClass>");
            System.exit(1);
        }
        setUserFeedbackProvider(new UserFeedbackProvider(new InstallationData(args[0], args[1], args[2]),
            new BufferedReader(new InputStreamReader(System.in)), System.out));
        run((MigrationBase) Class.forName(args[3]).getDeclaredConstructor().newInstance(),
            (CmdAbstractMigratorClient) Class.forName(args[4]).getDeclaredConstructor().newInstance());
        boolean ok = true;
        for (MigrationEvent e : getMigrationEvents()) ok &= e.isSuccessful();
        System.exit(ok ? 0 : 2);
    }
}
