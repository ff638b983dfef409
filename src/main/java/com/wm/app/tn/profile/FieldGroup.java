package com.wm.app.tn.profile;

/** 
 * Interface specification for a class that represents a group of related fields.
 *
 *
 */
public interface FieldGroup {

  // ========================================================== Public Methods

  /**
   * Returns the top level field group ID.  This integer 
   * value should be unique among all FieldGroup objects.
   *
   *
   * @return - numeric unique ID for this field group.
   */
  public int getID ();


  /**
   * Gets the error message template to be posted to
   * the Log when a sub field is invalid.
   *
   *
   * @return - MessageFormat-ready string
   */
  public String getErrorTemplate ();
}
