/* Stand-in for the host server's migration framework (com.wm.app.b2b.server.migrate): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.migrate;

/** The outcome of one migrator's step: what was migrated, a message, success or the reason and cause of a failure. */
public class MigrationEvent {
    private final String migrator, item, message, reason;
    private final boolean successful;
    private final Throwable cause;

    public MigrationEvent(String migrator, String item, String message) {
        this(migrator, item, message, true, null, null);
    }

    public MigrationEvent(String migrator, String item, String message, boolean successful, String reason, Throwable cause) {
        this.migrator = migrator;
        this.item = item;
        this.message = message;
        this.successful = successful;
        this.reason = reason;
        this.cause = cause;
    }

    public String getMigratorName() { return migrator; }

    public String getItem() { return item; }

    public String getMessage() { return message; }

    public boolean isSuccessful() { return successful; }

    public String getReason() { return reason; }

    public Throwable getCause() { return cause; }

    public String toString() { return migrator + ": " + item + " - " + (successful ? message : "FAILED: " + reason); }
}
