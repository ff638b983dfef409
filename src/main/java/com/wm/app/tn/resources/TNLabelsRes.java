/*
 * Maps label keys to display text for partner, contact, delivery and address fields, plus a few
 * event names, through the standard ResourceBundle lookup. Most keys differ from their values only
 * in capitalization, so a caller can pass a field's lowercase phrase and get its title-cased form.
 */
package com.wm.app.tn.resources;

import java.text.MessageFormat;
import java.util.ListResourceBundle;

public class TNLabelsRes extends ListResourceBundle {

    /**
     * Returns the shared static table, and ListResourceBundle builds its lookup map from it the
     * first time any key is requested.
     */
    public Object[][] getContents() { return contents; }

    /**
     * Values are mixed. Most are String, but four CM_ entries are MessageFormat objects with one
     * placeholder, so they must be fetched with getObject and then formatted. For example,
     * formatting the CM_DocumentEvent value with the argument X yields Document (X), while
     * getString on these throws ClassCastException. The two CM_ entries without a placeholder are
     * plain strings. Keys may contain spaces and a slash because lookup compares the whole string.
     */
    static final Object[][] contents = {

        { "Corporation name",               "Corporation Name" },
        { "Unit name",                      "Unit Name" },
        { "Partner type",                   "Partner Type" },
        { "CA Certificate",                 "CA Certificate" },
        { "Certificate",                    "Certificate" },
        { "Delivery maximum retries",       "Delivery Maximum Retries" },
        { "Wait between retries",           "Wait Between Retries" },
        { "Polling frequency",              "Polling Frequency" },
        { "Polling method",                 "Polling Method" },
        { "Preferred delivery method",      "Preferred Delivery Method" },
        { "Private key",                    "Private Key" },

        { "E-mail",                         "E-mail" },
        { "Fax",                            "Fax" },
        { "First name",                     "First Name" },
        { "Pager",                          "Pager" },
        { "Role",                           "Role" },
        { "Last name",                      "Last Name" },
        { "Extension",                      "Extension" },
        { "Telephone",                      "Telephone" },
        { "Contact type",                   "Contact Type" },
        { "Host",                           "Host" },
        { "Location",                       "Location" },
        { "Password",                       "Password" },
        { "Port",                           "Port" },
        { "User name",                      "User Name" },

        { "Address",                        "Address" },
        { "City",                           "City" },
        { "Country",                        "Country" },
        { "State/Province",                 "State/Province" },
        { "Postal code",                    "Postal Code" },
        { "Retry factor",                   "Retry Factor" },
        { "Preferred Language",             "Preferred Language" },

        { "CM_DocumentEvent",         new MessageFormat("Document ({0})") },
        { "CM_RecordEvent",           new MessageFormat("Record ({0})")   },
        { "CM_SignalEvent",           new MessageFormat("Signal ({0})")   },
        { "CM_InternalEvent",         new MessageFormat("Internal ({0})") },
        { "CM_TimeoutEvent",          "Timeout"             },
        { "CM_UnhandledDocumentEvent","Unexpected Document" }
    };
}
