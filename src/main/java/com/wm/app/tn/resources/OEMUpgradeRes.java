/*
 * Holds a single text under the key "message", telling users of a licensed OEM build how to
 * upgrade. ListResourceBundle serves it from the static table.
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

public class OEMUpgradeRes extends ListResourceBundle {
  public Object[][] getContents() { return contents; }

  /**
   * The concatenated literals compile to one constant string, and each \n\n puts a blank line
   * between paragraphs.
   */
  static final Object[][] contents = {
    {"message", "This software is licensed by " + "Example Vendor" + " to many OEM software " +
      "vendors.\n\n" +
      "To upgrade to a fully compatible, full-featured version of this software " +
      "or to upgrade the number of partner connections supported by your license, " +
      "please contact your sales representative for the OEM solution vendor.\n\n" +
      "If your OEM vendor is not a " + "Example Vendor" + " resell partner, you may contact " +
      "Example Vendor" + " Sales directly by visiting our website at www.vendor.example."}
  };
}
