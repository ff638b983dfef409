/* Stand-in for the host server's migration framework (com.wm.app.b2b.server.migrate): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

/** A product's migrator: the framework names it and hands it the answers its client gathered. */
public abstract class MigrationBase {
    /** The migrator's registration: its name. */
    public static class MigratorBean {
        private final String name;

        public MigratorBean(String name) { this.name = name; }

        public String getName() { return name; }
    }

    protected MigratorBean migratorBean = new MigratorBean(getClass().getSimpleName());

    public void setMigratorBean(MigratorBean bean) { migratorBean = bean; }

    public abstract void migrate(IData inputData) throws MigrationException;
}
