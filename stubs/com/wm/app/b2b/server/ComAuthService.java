/* Stand-in for the host's common-authentication service wm.comauth.userInfo:getRoles: written from this
   project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IDataFactory;

/**
 * wm.comauth.userInfo:getRoles answers "roles", the role names of the current user (its groups).
 */
public class ComAuthService {

    static void register() {
        Service.register("wm.comauth.userInfo:getRoles", p -> IDataFactory.create(new Object[][] {{"roles", UserManager.getRoles()}}));
    }
}
