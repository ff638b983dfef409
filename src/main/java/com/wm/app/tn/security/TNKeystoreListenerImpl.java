/*
 * Reacts to a keystore refresh by loading every stored certificate record that refers to the
 * refreshed keystore alias and updating each one again.
 */
package com.wm.app.tn.security;

import com.wm.app.tn.db.SecurityOps;
import com.wm.app.tn.err.SystemLog2;
import com.wm.security.keystore.ISKeystoreListenerIf;
import com.wm.util.ServerException;

public class TNKeystoreListenerImpl implements ISKeystoreListenerIf {

    public TNKeystoreListenerImpl() {
        super();
    }

    /* (non-Javadoc)
     * @see com.wm.security.keystore.ISKeystoreListenerIf#keyStoreRefreshed(java.lang.String)
     */
    public void keyStoreRefreshed(String keystoreAlias) throws ServerException {
        CertData[] certs = SecurityOps.getAllCertificateDataByKeystoreAlias(keystoreAlias);
        for (CertData cert : certs) {
            // Each update is tried on its own; a failure is logged and the loop continues with the
            // next record.
            try {
                SecurityOps.updateCertificateData(cert);
            } catch (Exception e) {
                SystemLog2.logError(e);
            }
        }
    }
}
