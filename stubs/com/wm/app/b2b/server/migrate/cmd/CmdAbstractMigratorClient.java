/* Stand-in for the host server's migration framework (com.wm.app.b2b.server.migrate.cmd): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.data.IData;

/** A migrator's command-line client: asks its questions, shows what was chosen, gives the answers as IData. */
public abstract class CmdAbstractMigratorClient {
    public abstract void gatherData() throws MigrationException;

    public abstract void confirmData();

    public abstract IData getIData();

    public abstract void setIData(IData data);

    public abstract boolean isSelected();

    protected void displayMessage(String message) {
        MigrationApp.getUserFeedbackProvider().getOut().println(message);
    }
}
