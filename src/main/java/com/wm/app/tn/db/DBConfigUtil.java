package com.wm.app.tn.db;

import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Files;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * This class provides a interface to the JDBC configuration files
 * associated with TN-JDBC.  
 */
public class DBConfigUtil {

  /** Root directory where server configuration files are located. */
  private static File srv_dir;

  /** The JDBC directory used by TN. */
  private static File jdbcDir;

  /** Indicates if exceptions should be thrown. */
  private static boolean throwExceptions = true;
  
  /** Coder for converting documents to XML. */
  private static IDataXMLCoder coder;
  
  /** Holds the function config for TN */
  private static IJDBCFunctionConfig fc = null;
  
  /** Holds the pool config the function config refers to */
  private static IJDBCConnPoolConfig pc = null;
  
  /** Holds the driver config the pool config refers to */
  private static IJDBCDriverConfig dc = null;

  private static String driverName = null;
  private static String url = null;
  private static String user = null;
  private static String password = null;
  
  /**
   * Initializes the utility class. 
   * 
   * @param server_dir the root directory where server configuration files are saved
   * @param throwExceptions a Boolean indicating if exceptions should or not be thrown
   */
  public static void init(File server_dir, boolean throwExceptions) {
    // Must run before any load or save, because jdbcDir and coder are set only here.
    srv_dir = server_dir;
    DBConfigUtil.throwExceptions = throwExceptions;
    coder = new IDataXMLCoder();
    // Example: a server_dir of /srv gives a jdbcDir of /srv/config/jdbc, with function, pool and
    // driver subdirectories below it.
    jdbcDir = new File(new File(srv_dir, "config"), "jdbc");
  }

  /**
   * Loads the JDBC function, pool and driver configurations used by
   * Trading Networks from disk.
   * 
   * @throws Exception if there is an error while loading
   */
  public static void loadConfigsFromDisk() throws Exception {
    // get the JDBC configurations for this schema

    // 1) Load Function Configuration
    File fcFile = new File(new File(jdbcDir, "function"), "TN.xml");
    // Each of the three files follows the same rule: when throwExceptions is false, a missing or
    // unreadable file sets that config to null and loading stops early.
    if (!fcFile.exists()) {
      if (throwExceptions) {
        throw new DatastoreException(SystemLog2.clientFormat
          (0, 2169, fcFile.getAbsolutePath()));
      }
      fc = null;
    }
    else {
      try {
        fc = loadFnConfig(fcFile);
      }
      catch (IOException e) {
        if (throwExceptions) {
          throw new DatastoreException(SystemLog2.clientFormat
            (0, 2165, e.getLocalizedMessage()), e);
        }
        fc = null;
      }
    }
    // The function config names the pool, and the pool names the driver, so a break in the chain
    // leaves the later configs and the derived fields unchanged from before.
    if (fc == null) {
      return;
    }

    // 2) Load Pool Configuration
    String pcAlias = fc.getConnPoolAlias();
    if (pcAlias != null) {
      // The pool alias is the file name without extension; alias "p1" reads pool/p1.xml.
      File pcFile = new File(new File(jdbcDir, "pool"), pcAlias + ".xml");
      if (!pcFile.exists()) {
        if (throwExceptions) {
          throw new DatastoreException(SystemLog2.clientFormat
            (0, 2169, pcFile.getAbsolutePath()));
        }
        pc = null;
      }
      else {
        try {
          pc = loadPoolConfig(pcFile);
        }
        catch (IOException e) {
          if (throwExceptions) {
            throw new DatastoreException(SystemLog2.clientFormat
              (0, 2165, e.getLocalizedMessage()), e);
          }
          pc = null;
        }
      }
    }
    else {
      if (throwExceptions) {
        throw new DatastoreException(SystemLog2.clientFormat(0, 2170));
      }
      pc = null;
    }
    if (pc == null) {
      return;
    }
    
    // 3) Load Driver Configuration
    String drvAlias = pc.getDriverAlias();
    if (drvAlias != null) {
      File dcFile = new File(new File(jdbcDir, "driver"), drvAlias + ".xml");
      if (!dcFile.exists()) {
        if (throwExceptions) {
          throw new DatastoreException(SystemLog2.clientFormat
            (0, 2169, dcFile.getAbsolutePath()));
        }
        dc = null;
      }
      else {
        try {
          dc = loadDriverConfig(dcFile);
        }
        catch (IOException e) {
          if (throwExceptions) {
            throw new DatastoreException(SystemLog2.clientFormat
              (0, 2165, e.getLocalizedMessage()), e);
          }
          dc = null;
        }
      }
    }
    else {
      if (throwExceptions) {
        throw new DatastoreException(SystemLog2.clientFormat(0, 2170));
      }
      dc = null;
    }
    
    if (dc != null) {
      driverName = dc.getDriverClass();
    }
    // The connection fields are set only after all three configs load; driverName, url, user and
    // password keep their earlier values on an early return.
    if (pc != null) {
      url = pc.getURL();
      user = pc.getUserid();
      
      // First check if the password is set. If it's not  
      // then check if a password handle exists. If so
      // retrieve password from secrets using this handle.
      password = pc.getPassword();
      // A missing plain password falls back to a handle looked up through PasswordHelper; this
      // cast assumes the pool config is a JDBCConnPoolConfig.
      if(password == null) {
        String handle = ((JDBCConnPoolConfig)pc).getPasswordHandle();
        password = PasswordHelper.retrievePassword(handle);
      }
    }


  }


  /**
   * Loads the TN function configuration file.
   * @param file the function configuration file
   */
  private static IJDBCFunctionConfig loadFnConfig(File file) throws IOException {
    JDBCFunctionConfig fc = new JDBCFunctionConfig();
    fc.setFromData(getIDataFromXML(file));
    return fc;
  }


  /**
   * Loads the TN pool configuration file.
   * @param file the pool configuration file
   */
  private static IJDBCConnPoolConfig loadPoolConfig(File file) 
                    throws IOException {
    JDBCConnPoolConfig pc = new JDBCConnPoolConfig();
    pc.setFromData(getIDataFromXML(file));
    return pc; 
  }


  /**
   * Loads the TN driver configuration file.
   * @param file the driver configuration file
   */
  private static IJDBCDriverConfig loadDriverConfig(File file) 
                    throws IOException {
    JDBCDriverConfig dc = new JDBCDriverConfig();
    dc.setFromData(getIDataFromXML(file));
    return dc; 
  }




  /**
   * Method to load XML file and returns Idata.
   * @param file File to load
   * @return Document found in file
   * @exception IOException if there is an error reading the file
   */
  private static IData getIDataFromXML(File file) throws IOException {
    byte[] bytes = Files.readFully(file);
    return coder.decodeFromBytes(bytes);
  }


  /**
   * Method to save XML configuration file.
   * @param file File to save to
   * @param data Idata to save into XML file
   * @exception Exception if there is an error saving the file
   */
  protected static void saveXML(java.io.File file, IData data) throws Exception {
    IDataXMLCoder coder = new IDataXMLCoder();
    coder.writeToFile(file, data);
  }

  /**
   * Method to delete XML configuration file.
   * @param path Directory of the file to delete
   * @param name Name of the file to delete
   * @exception Exception if there is an error deleting the file
   */
  protected static void deleteXML(String path, String name) throws Exception {
    // The path is put together with "/" and then converted to the platform separator, so callers
    // may pass forward slashes on any OS.
    path = path + "/" + name;
    path = path.replace('/', File.separatorChar);
    File xmlFile = new File(path);
    // The boolean result of delete is ignored, so a file that is missing or cannot be deleted
    // fails without any error.
    xmlFile.delete();
  }

  /**
   * Returns the function configuration.
   * @return the function configuration
   */
  public static IJDBCFunctionConfig getFunctionConfig() {
    return fc;
  }

  /**
   * Returns the connection pool configuration.
   * @return the connection pool configuration
   */
  public static IJDBCConnPoolConfig getConnPoolConfig() {
    return pc;
  }

  /**
   * Returns the driver configuration.
   * @return the driver configuration
   */
  public static IJDBCDriverConfig getDriverConfig() {
    return dc;
  }

  /**
   * Sets the function configuration.
   * @param fnConfig the function configuration
   */
  public static void setFunctionConfig(IJDBCFunctionConfig fnConfig) {
    fc = fnConfig;
  }

  /**
   * Sets the connection pool configuration.
   * @param poolCfg the connection pool configuration
   */
  public static void setConnPoolConfig(IJDBCConnPoolConfig poolCfg) {
    pc = poolCfg;
  }

  /**
   * Sets the driver configuration.
   * @param drvCfg the driver configuration
   */
  public static void setDriverConfig(IJDBCDriverConfig drvCfg) {
    dc = drvCfg;
  }


  /**
   * Returns the JDBC driver class specified in the configuration.
   * @return the driver class
   */
  public static String getDriverClassName() {
    return driverName;
  }
  
  /**
   * Returns the JDBC connection url for TN.
   * @return the url
   */
  public static String getUrl() {
    return url;
  }
  
  /**
   * Returns the JDBC connection user id for TN.
   * @return the user id
   */
  public static String getUser() {
    return user;
  }
  
  /**
   * Returns the JDBC connection password for TN.
   * @return the password
   */
  public static String getPassword() {
    return password;
  }


  public static void saveConfigsToDisk() throws DatastoreException {
    try {
      File df = new File(jdbcDir, "driver");
      // Missing subdirectories are created one level at a time; mkdir does not create jdbcDir
      // itself if it does not exist.
      if (!df.exists()) df.mkdir();
      File ff = new File(jdbcDir, "function");
      if (!ff.exists()) ff.mkdir();
      File pf = new File(jdbcDir, "pool");
      if (!pf.exists()) pf.mkdir();

      // Each file is named after its config's getName(); a null fc, pc or dc ends in a
      // NullPointerException, which is wrapped as a DatastoreException.
      saveXML(new File(ff,fc.getName() + ".xml"), fc.getAsData());
      saveXML(new File(pf,pc.getName() + ".xml"), pc.getAsData());
      saveXML(new File(df,dc.getName() + ".xml"), dc.getAsData());
    } catch (Exception e) {
      throw new DatastoreException("Error while saving configuration files.",e);
    }
  }


}
