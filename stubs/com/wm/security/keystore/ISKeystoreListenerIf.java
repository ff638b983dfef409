/* Stand-in for the host server API (com.wm.security.keystore): written from this project's callers. */
package com.wm.security.keystore;

import com.wm.util.ServerException;

/** Told when a keystore (by its alias) has been reloaded. */
public interface ISKeystoreListenerIf {
    void keyStoreRefreshed(String keystoreAlias) throws ServerException;
}
