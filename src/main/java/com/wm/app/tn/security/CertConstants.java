/*
 * Defines string constants for certificate usage values, a default profile identifier and a marker
 * string for null values.
 */
package com.wm.app.tn.security;

public class CertConstants {

  //
  // Meaningful values for cert usage
  //
  public static final String USG_SIGN   = "sign";
  public static final String USG_DECRYPT= "decrypt";
  public static final String USG_SSL    = "ssl";

  public static final String PID_DEF    = "default";

  public static final String STR_NULL = "$null";
}
