/* Stand-in for the host server API (com.wm.app.b2b.server.deployer): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.deployer;

import com.wm.app.b2b.server.Server;

import java.io.File;

/** Where the deployer keeps its state: <server home>/deployer. */
public class PersistenceHelper {

    public static File getDeployerDir() {
        return new File(Server.getHomeDir(), "deployer");
    }
}
