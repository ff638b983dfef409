/*
 * Classifies a version string by its prefix. A match in the compatible list is checked first, then
 * the incompatible list, and anything else is UNKNOWN.
 */
package com.wm.app.tn.util;

public class Compatibility {
  public static final int COMPATIBLE   = 1;
  public static final int INCOMPATIBLE = 0;
  public static final int UNKNOWN      = -1;

  /** versions that are compatible
   */
  private static final String[] PXcompatibles = {
    "4.0",
    "4.5",
    "4.5.1",
    "4.6",
  };

  /** versions that are incompatible
   */
  private static final String[] PXincompatibles = {
    "1.0",
  };

  public static int pxCompatible(String targetVer) {
    int i;
    for (i = 0; i < PXcompatibles.length; i++) {
      if (targetVer.startsWith(PXcompatibles[i]))
        return COMPATIBLE;
    }
    for (i = 0; i < PXincompatibles.length; i++) {
      if (targetVer.startsWith(PXincompatibles[i]))
        return INCOMPATIBLE;
    }
    return UNKNOWN;
  }
}
