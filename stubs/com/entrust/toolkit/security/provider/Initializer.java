/* Stand-in for the Entrust toolkit (com.entrust.toolkit.security.provider): written from this project's callers; installs the crypto provider the code asks for by name. */
package com.entrust.toolkit.security.provider;

import java.security.Security;

public class Initializer {
    private static final Initializer INSTANCE = new Initializer();

    public static Initializer getInstance() {
        return INSTANCE;
    }

    /** Installs the certificate provider named "IAIK" (iaik.security.provider.IAIK) if it is not installed yet. */
    public void setProviders(int mode) {
        if (Security.getProvider("IAIK") == null) Security.addProvider(new iaik.security.provider.IAIK());
    }
}
