package com.wm.app.tn.manage;

import com.wm.app.tn.db.Datastore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * Static helper over the pool info, read afresh for every value.
 */
public class DBPoolHelper {

  /* current DB connection pool info */
  private static IData dbInfo = null;
  
  /* static initializer */
  static {
    if (Datastore.getPoolInfo() != null)
      dbInfo = Datastore.getPoolInfo();
  } 

  
  /**
   * Convenience method to fetch a value from the DB pool info.
   */
  private static Object getValue(String key) {
    IDataCursor cur = null;
    dbInfo = Datastore.getPoolInfo();
    
    // With no pool info every getter returns null, so the int getters below throw
    // NullPointerException on unboxing.
    if (dbInfo != null) {
      cur = dbInfo.getCursor();
    } else {
      return null;
    }
    
    Object value = null;
    if (cur.first(key)) 
      value = cur.getValue();
    
    cur.destroy();
    return value;
  }
  
  
  /**
   * Fetches status of DB pool, as a String.
   * @return status
   */
  public static String getPoolStatus() {
    return (String) getValue("status");
  }

  
  /**
   * Fetches maximum connections permitted in the DB connection pool.
   * @return maximum connections
   */
  public static int getMaxConnections() {
    // Throws ClassCastException if the stored value is not an Integer, and NullPointerException if
    // the key is absent.
    return ((Integer) getValue("maxConns")).intValue();
  }
  
  
  /**
   * Fetches count of used connections in the DB connection pool.
   * @return used connections
   */
  public static int getUsedConnections() {
    int poolSize = ((Integer) getValue("poolSize")).intValue();
    int availableConns = ((Integer) getValue("availableConns")).intValue();
    
    // Used count is derived, e.g. poolSize 10 with 3 available gives 7.
    return poolSize - availableConns;
  }
  
  
  public static int getConnectionTimeOut() {
    return ((Integer) getValue("idleTimeout")).intValue();
  }
  
  
  public static String getConnectionPoolName() {
   return (String) getValue("poolName"); 
  }
}
