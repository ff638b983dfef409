/*
 * Supplies fixed display text for a database connection pool, looked up by key through the
 * standard ResourceBundle machinery. Two key families coexist: underscore-joined keys holding
 * plain strings, and dot-joined keys where the attributes entry holds a nested string table
 * instead of a string.
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 *
 * ResourceBundle.
 */
public class TNDBConnectionPoolBundle extends ListResourceBundle {
    
    /**
     * Hands ListResourceBundle the static table itself rather than a copy, and the base class
     * builds its key map from it on the first lookup.
     */
    public Object[][] getContents() { return contents; }

    /**
     * Each row is a key and value pair whose key must be a non-null String. The attributes value
     * is a String[][] whose rows hold a name, the same name repeated and a description, so it must
     * be read with getObject, because getString would throw ClassCastException.
     */
    static final Object[][] contents = {
        { "TNDBConnectionPool_displayName",
          "Database Connection Pool" },
        { "TNDBConnectionPool_objectDescription",
          "Database Connection Pool" },
        { "TNDBConnectionPool_contactInfo",
          "http://www.vendor.example" },

          
        { "TNDBConnectionPool.displayName", "TN Database Pool" },
        { "TNDBConnectionPool.description", "Examplesoft Trading Networks Database Connection Pool" },
        { "TNDBConnectionPool.attributes", new String [][] {
                        new String[] {"AvailableConnections", 
                                      "AvailableConnections", 
                                      "Number of unused connections in the connection pool"},
                        new String[] {"UsedConnections",  
                                      "UsedConnections",
                                      "Number of used connections in the connection pool"},
                        new String[] {"MaxConnections",  
                                      "MaxConnections",
                                      "Maximum number of active connections allowed for this connection pool"},
                        new String[] {"ConnectionTimeout",  
                                      "ConnectionTimeout",
                                      "Number of milliseconds that a connection is idle before removed from the pool and closed"},
                        new String[] {"ConnectionPoolName",  
                                      "ConnectionPoolName",
                                      "Name of the database connection pool for Trading Networks"}
                            } },
   };
}
