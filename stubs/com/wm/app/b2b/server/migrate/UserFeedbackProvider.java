/* Stand-in for the host server's migration framework (com.wm.app.b2b.server.migrate): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.migrate;

import java.io.BufferedReader;
import java.io.PrintStream;

/** The run's installation data and the console the questions and messages go through. */
public class UserFeedbackProvider {
    private final InstallationData installationData;
    final BufferedReader in;
    final PrintStream out;

    public UserFeedbackProvider(InstallationData installationData, BufferedReader in, PrintStream out) {
        this.installationData = installationData;
        this.in = in;
        this.out = out;
    }

    public InstallationData getInstallationData() { return installationData; }

    public PrintStream getOut() { return out; }
}
