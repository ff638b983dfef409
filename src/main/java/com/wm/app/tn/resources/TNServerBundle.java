/*
 * Provides display strings for a server component, keyed for ResourceBundle lookup. They cover its
 * name, description, contact and product details, plus tables describing its attributes and
 * operations.
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * ResourceBundle for the TNServer class.
 */
public class TNServerBundle extends ListResourceBundle {
    
    /**
     * Returns the static table itself, which ListResourceBundle reads lazily on the first key
     * lookup.
     */
    public Object[][] getContents() { return contents; }

    /**
     * Underscore keys map to plain strings, while the dotted attributes and operations keys map to
     * arrays. Attributes is a String[][] and operations an Object[][], and each row holds a name,
     * the same name again and a description, with operation names written as method signatures
     * such as start(). Both arrays must be read with getObject, since getString would throw
     * ClassCastException.
     */
    static final Object[][] contents = {
        { "TNServer_displayName",
          "Trading Networks" },
        { "TNServer_objectDescription",
          "Trading Networks Server" },
        { "TNServer_contactInfo",
          "http://www.vendor.example" },
        { "TNServer_productVendor",
          "Examplesoft" },
        { "TNServer_productSuiteName",
          "Trading Networks" },
        { "TNServer_productResourceName",
          "Trading Networks" },
	{ "TNServer.displayName",
	  "Trading Networks" },
        { "TNServer.description",
          "Examplesoft Trading Networks" },
        { "TNServer.attributes", new String [][] {
                        new String[] {"Build", "Build", "The Trading Networks server build identifier"},
                        new String[] {"ServerType", "ServerType", "The TradingNetworks server type identifier"},
                        new String[] {"OEM", "OEM", "Whether it is Trading Networks OEM version"},
                        new String[] {"MaxPartners", "MaxPartners", "The maximum partner numbers allowed"},
                        new String[] {"CurrentPartners", "CurrentPartners", "Current number of partners"}
                            } },
        { "TNServer.operations",
          new Object[][] {
              new Object[] {
                  "restart()",
                  "restart()",
                  "Restart TN server" },
              new Object[] {
                  "stop()",
                  "stop()",
                  "Shutdown TN server" },
              new Object[] {
                  "start()",
                  "start()",
                  "Start TN server" }
          } }
   };
}
