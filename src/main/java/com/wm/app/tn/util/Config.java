/*
 * Gives static access to settings read from JVM system properties and to flags kept on the
 * invoking session. Property getters read System properties on each call. Session setters and
 * getters act on InvokeState's current session and do nothing, or return false or null, when there
 * is no session. isConsole is one static flag for the whole process; when it is true, isMWS and
 * isMWSArchiveQuery return false whatever the session holds.
 */
package com.wm.app.tn.util;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;

import java.util.StringTokenizer;

/**
 * Reads configuration values from system properties and per-session flags.
 */
public class Config {

  // console or MWS?
  private static boolean isConsole = false;

  /**
   * Get the threshold value that defines when a document will be considered
   * large.
   *
   * @return The size (in bytes) of a large document.
   */
  public static int getLargeDocThreshold() {
    // A non-numeric property value throws NumberFormatException; when the property is unset the
    // result is -1.
    return Integer.parseInt(System.getProperty("tn.BigDocThreshold", "-1"));
  }

  public static int getXqlThresholdForXML() {
    int xqlThreshold =
        Integer.parseInt(System.getProperty("tn.xml.xqlThreshold", "-1"));

    // -1 means the XML-specific property is unset, so the value falls back to the large-document
    // threshold, which may itself be -1.
    if (xqlThreshold == -1) {
      xqlThreshold = getLargeDocThreshold();
    }
    // This sets a floor of 1000. With neither property set, -1 becomes 1000; a value of 500 also
    // becomes 1000, while 5000 is kept.
    if (xqlThreshold < 1000) {
      xqlThreshold = 1000;
    }
    return xqlThreshold;
  }

  /**
   * Is logging of audit data enabled.
   */
  public static boolean isAuditingEnabled()
  {
    String prop =
        System.getProperty("tn.auditLog", "false");

    // Only a case-insensitive "true" enables auditing; any other value, such as "yes", reads as
    // false.
    return "true".equalsIgnoreCase(prop);
  }

  /**
   * Is Default User Creation enabled.
   */
  static public boolean isDefaultUserCreationEnabled()
  {
    String prop =
        System.getProperty("tn.default.userCreation", "false");

    return "true".equalsIgnoreCase(prop);
  }


  /**
   * Get the B2B user's name, if any
   */
  public static String getB2BUser() {
    try {
      // the current user may be null
      User u = InvokeState.getCurrentUser();
      // Any exception while reading the current user is swallowed and reported as no user.
      return ((u==null) ? null : u.getName());
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * Get the list of remote aliases to use in order to invoke remote services
   * that are helping in ClusterSync.
   *
   * @return Array (String[]) of aliases, if any.
   */
  public static String[] getClusterSyncAliases() {
    String prop =
        System.getProperty("tn.cluster.sync.remoteAliases", null);
    if (prop == null || prop.length()==0) return null;
    // Tokens are not trimmed, so "a, b" yields "a" and " b"; empty entries between commas are
    // skipped.
    StringTokenizer st = new StringTokenizer(prop, ",");
    String[] aliases = new String[st.countTokens()];
    for (int i=0; st.hasMoreTokens(); i++) {
      aliases[i] = st.nextToken();
    }
    // A value made only of commas, such as ",,", yields zero tokens and so also returns null
    // rather than an empty array.
    if (aliases.length == 0) return null;
    return aliases;
  }

  public static void setConsole(boolean flag) {
    isConsole = flag;
  }

  public static boolean isConsole() {
    return isConsole;
  }

  public static void setMWS(boolean flag) {
    Session session = InvokeState.getCurrentSession();
    if (session != null) {
      if (flag == true) {
        // Passing false removes the key rather than storing "false", so isMWS then reads it as
        // absent.
        session.put("isMWS", "true");
      }
      else {
        session.remove("isMWS");
      }
    }
  }

  public static boolean isMWS() {
    // Console mode overrides any session flag.
    if (isConsole == true) return false;
    boolean flag = false;
    Session session = InvokeState.getCurrentSession();
    if (session != null) {
      flag = session.getBoolean("isMWS");
    }
    return flag;
  }

  public static void setMWSLocale(String localeName) {
    if (localeName == null) return;

    Session session = InvokeState.getCurrentSession();
    if (session == null) return;

    // The locale name becomes an iContext stored on the session; a null name or no session leaves
    // the session unchanged.
    iContext ctx = new iContext(localeName);
    session.setIContext(ctx);
  }

  public static void setMWSArchiveQuery(boolean flag)
  {
    Session session = InvokeState.getCurrentSession();
    if (session != null) {
      if (flag == true) {
        session.put("isMWSArchiveQuery", "true");
      }
      else {
        session.remove("isMWSArchiveQuery");
      }
      InvokeState.setCurrentSession(session);
    }
  }

  public static boolean isMWSArchiveQuery()
  {
    if (isConsole == true)
      return false;
    boolean flag = false;
    Session session = InvokeState.getCurrentSession();
    if (session != null) {
      flag = session.getBoolean("isMWSArchiveQuery");
    }
    return flag;
  }

  // Set
  public static void setRetransaction(boolean flag)
  {
    Session session = InvokeState.getCurrentSession();
    if (session != null) {
      if (flag == true) {
        session.put("isRetransaction", "true");
      } else {
        session.remove("isRetransaction");
      }
      InvokeState.setCurrentSession(session);
    }
  }

  // get
  public static boolean isRetransaction() {
    boolean flag = false;
    Session session = InvokeState.getCurrentSession();
    if (session != null) {
      flag = session.getBoolean("isRetransaction");
    }
    return flag;
  }

  public static void setRelatedDocIdIntoSession(String Id) {
    Session session = InvokeState.getCurrentSession();
    if (session != null) {
      // The stored id is read back by getRelatedDocIdFromSession and cleared by
      // reSetRelatedDocIdIntoSession, both on the current session only.
      session.put("relatedDocIdForArchiveResubmit", Id);
      InvokeState.setCurrentSession(session);
    }
  }

  public static String getRelatedDocIdFromSession() {
    String docId = null;
    Session session = InvokeState.getCurrentSession();
    if (session != null) {
      docId = session.getString("relatedDocIdForArchiveResubmit");
    }
    return docId;
  }

  public static void reSetRelatedDocIdIntoSession() {
    Session session = InvokeState.getCurrentSession();
    if (session != null) {
      session.remove("relatedDocIdForArchiveResubmit");
      InvokeState.setCurrentSession(session);
    }
  }


}
