/*
 * Holds shared string constants: the status values an object can report, the names of three
 * managed objects, and the attribute names used to describe an object.
 */
package com.wm.app.tn.manage;

public class OmiConstants {
  /** 
   * object status values 
   */
  public static final String STATUS_OPERATIONAL  = "OPERATIONAL";
  public static final String STATUS_FAILED       = "FAILED";
  public static final String STATUS_INACTIVE     = "INACTIVE";
  public static final String STATUS_UNKNOWN      = "UNKNOWN";
  public static final String STATUS_STARTING     = "STARTING";
  public static final String STATUS_STOPPING     = "STOPPING";
  public static final String STATUS_STOPPED      = "STOPPED";
  
  /**
   * object names
   */
  public static final String TN_SERVER           = "TNServer";
  public static final String TASK_MANAGER        = "TNTaskManager";
  public static final String DB_POOL             = "TNDBConnectionPool";
  
  /**
   * attribute names
   */
  public static final String DISPLAY_NAME        = "DisplayName";
  /**
   * Attribute keys for the describing fields: display name, description, location and contact
   * information.
   */
  public static final String OBJ_DESC            = "ObjectDescription";
  public static final String OBJ_LOC             = "ObjectLocation";
  public static final String CONTACT_INFO        = "ContactInfo";
  
}
