/*
 * Supplies English message texts, keyed by four-digit strings from 1001 to 1016, for scheduled
 * delivery, message receipt, document queries and document detail pages. Callers use it through
 * java.util.ResourceBundle. getContents hands the static table to ListResourceBundle, which builds
 * a key-to-text map from it on the first lookup. Later calls such as getString read that map.
 * Texts with {n} placeholders are in java.text.MessageFormat form and need argument values when
 * they are formatted.
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * ListResourceBundle supplies the lookup by key, the fallback through parent bundles, and the
 * MissingResourceException thrown for an unknown key.
 */
public class EDIResourceBundle extends ListResourceBundle {
  /**
   * ListResourceBundle calls this once, on the first lookup, and copies each row into a map:
   * element 0 becomes the String key and element 1 the value. A null key or value makes that load
   * throw NullPointerException, and a repeated key keeps the later row's value.
   */
  public Object[][] getContents() { return contents; }

  /**
   * Rows are {key, text}, and the keys must be Strings. Only the first two elements of a row are
   * read, so the two extra elements of the 1004 row never reach a lookup. The literals joined with
   * + in 1002 fold into one compile-time constant.
   */
  static final Object[][] contents = {
/***************************************************************************************************/
/* The following two entries are used when taking care of scheduled document delivery             */
/***************************************************************************************************/
    {"1001", "Scheduled delivery succeeded." },
    {"1002", "Scheduled delivery of document {0} succeeded.  Status Message=" + "{1}"
             + "; Transport Time=" + "{2}"},
/***************************************************************************************************/
/* The following entries are used when receiving messages                                          */
/***************************************************************************************************/
    {"1003", "Error attempting to parse message contents"},
    {"1004" , "Error attempting to read from message source", "", "0"},
    {"1005", "Cannot process message that is not javax.mail.internet.MimeMessage or javax.mail.internet.MimeBodyPart.  Current message is: {0} "},

    { "1006" , "{0} is required,Please supply the required value"},
    { "1007" , "{0} cannot be null or empty"  },

/***************************************************************************************************/
/* This entries are for getting error message if Document query fails                             */
/***************************************************************************************************/
    {"1008", "wm.tnweb.querySvc:getQueryRestriction: could not get document query restriction for document id = {0}"},
    {"1009", "wm.tnweb.querySvc:getQueryRestriction: do not have privilege to check query restriction"},
    {"1010", "Error encountered in invoking service wm.tnweb.querySvc:getDocDetails"},
    {"1011", "Invalid startIndex = {0}"},

/***************************************************************************************************/
/* This entries are for getting error message if Document details page fails                             */
/***************************************************************************************************/
    {"1012", "Got null bizdoc, docId = {0}"},
    {"1013", "Can not convert content bytes to String: unsupported encoding"},
    {"1014", "NOTE: No privilege to view contents of this document"},
    {"1015", "NOTE: No more data to display"},
    {"1016", "Got null bizdoc content part, docId={0}, content part name={2}"}
  };
}
