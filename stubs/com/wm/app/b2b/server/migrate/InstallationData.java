/* Stand-in for the host server's migration framework (com.wm.app.b2b.server.migrate): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.migrate;

/** Where the old installation is, where the new one is, and the old one's version. */
public class InstallationData {
    private final String srcDir, destDir, srcVersion;

    public InstallationData(String srcDir, String destDir, String srcVersion) {
        this.srcDir = srcDir;
        this.destDir = destDir;
        this.srcVersion = srcVersion;
    }

    public String getSrcDir() { return srcDir; }

    public String getDestDir() { return destDir; }

    public String getSrcVersion() { return srcVersion; }
}
