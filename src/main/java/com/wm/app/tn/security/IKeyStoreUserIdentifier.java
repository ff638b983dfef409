package com.wm.app.tn.security;

/**
 * An interface to identify which profile will use the keystore to handle
 * certificate key-pairs.
 */
public interface IKeyStoreUserIdentifier {
    /**
     * Returns a boolean indicating whether or not this profile will utilize
     * the keystore.
     * 
     * @param profileId
     *            the profile to check
     * 
     * @return true if this profile will use the keystore
     */
    public boolean ifUsingKeyStore(String profileId);
}
