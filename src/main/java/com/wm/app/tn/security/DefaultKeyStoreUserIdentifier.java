package com.wm.app.tn.security;

import com.wm.app.tn.profile.ProfileStore;

/**
 * Treats only the local (own) profile as a keystore user.
 */
public class DefaultKeyStoreUserIdentifier implements IKeyStoreUserIdentifier {
    
    public boolean ifUsingKeyStore(String profileId) {
        boolean returnVal = false;
        // A null profileId throws NullPointerException, because equals is called on the argument.
        if (profileId.equals(ProfileStore.getMyID())) {
            returnVal = true;
        }
       return returnVal;   
    }   
}
