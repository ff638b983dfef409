/*
 * Checks whether the user attached to the current invocation belongs to an administrator access
 * list. If no user is attached, the check returns false.
 */
package com.wm.app.tn.security;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;

/**
 * Utility for security related methods
 */
public class SecurityUtil {

  /**
   * @return true if administrator
   */

  public static boolean isAdministrator() {
    User user = InvokeState.getCurrentUser();
    if (user == null) {
      return false;
    }
    // Either list is enough: Administrators is checked first, then TNAdministrators.
    if (ACLManager.allow("Administrators", user)) {
      return true;
    } else if (ACLManager.allow("TNAdministrators", user)) {
      return true;
    }
    return false;
  }

}
