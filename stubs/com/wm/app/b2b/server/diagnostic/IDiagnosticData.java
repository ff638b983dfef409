/* Stand-in for the host server API (com.wm.app.b2b.server.diagnostic): written from this project's callers. */
package com.wm.app.b2b.server.diagnostic;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/** A contributor to the host's diagnostic dump; each method returns the name of its section file. */
public interface IDiagnosticData {
    String getConfigData(PrintWriter out);

    String getConfigFile(OutputStream out) throws IOException;

    String getRuntimeData(PrintWriter out);
}
