/*
 * Builds a new Trading Networks properties.cnf by loading the old installation's properties over
 * the new installation's default_properties.cnf. Retired keys are dropped, and tn.required.idType
 * is moved to tn.default.idType. The result is written into the new installation's config
 * directory, and the source and target paths are recorded as messages. main does nothing, while
 * main_Old is a standalone variant that takes the old file path as an argument and writes into the
 * working directory.
 */
package com.wm.app.tn.util.migrate;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class MigratePropFile {

  /**
   * A null old directory prints a message and returns without writing; a missing or unreadable old
   * file is recorded and then thrown as MigrationException with message 7019 or 7020.
   */
  public static void migrate(String oldInstalltion, String newInstallation) throws Exception {
    if (oldInstalltion == null) {
      System.out.println("No installation directory is provided.");
      return;
    }
    char sep = File.separatorChar;
    
    String oldPropStr = oldInstalltion + sep +
    "packages" + sep + "WmTN" + sep + "config" + sep + "properties.cnf";
    File oldProp = new File(oldPropStr);
    if (!oldProp.exists()) {
      MigrationUtil.recordError(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7019", new String[] {oldPropStr});
      throw new MigrationException(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7019", new String[] {oldPropStr}));
  
    }
    if (!oldProp.canRead()) {      
      MigrationUtil.recordError(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7020", new String[] {oldPropStr});
      throw new MigrationException(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7020", new String[] {oldPropStr}));
    }
    
   String migrateDir = newInstallation + sep + "packages" + sep + "WmTN" + sep + "config";
    File f = new File(migrateDir);
    File f2 = new File(f, "default_properties.cnf");
    FileInputStream in = new FileInputStream(f2);
    Properties defProp = new Properties();
    defProp.load(in);
  
    // Loading the old file into a clone of the defaults makes old values override defaults while
    // default-only keys survive, so defaults a=1, b=2 with old b=5 give a=1, b=5.
    Properties newProp = (Properties) defProp.clone();
    FileInputStream in2 = new FileInputStream(oldProp);
    newProp.load(in2);
  
    // remove properties that are no longer carried over
    newProp.remove("tn.ping.compatibleWith");
    newProp.remove("tn.query.resultsTTL");
    newProp.remove("tn.query.sweeper.interval");
    newProp.remove("tn.query.sweeper.debug");
  
    // if tn.required.idType is set rename it to tn.default.idType and set value
    // to old tn.required.idType
    String idtype = newProp.getProperty("tn.required.idType");
    // The old key is always dropped, and tn.default.idType is set only for a non-empty value; an
    // empty value leaves whatever the defaults held.
    newProp.remove("tn.required.idType");
    if (idtype != null && idtype.length() > 0) {
      newProp.setProperty("tn.default.idType", idtype);
    }
    // Overwrites properties.cnf in the new config directory with the merged set under the given
    // header comment.
    FileOutputStream out = new FileOutputStream(migrateDir + sep + "properties.cnf");
    newProp.save(out, "TradingNetworks Properties");
    out.close();
    MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7024", new String[] {oldPropStr});
    MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7025", new String[] {migrateDir +  sep + "properties.cnf"});
  }
  
  public static void main(String[] args) throws Exception {
    
  }
  
  /**
   * Exits with status 0 on a usage or file error, and reads default_properties.cnf from the parent
   * of the working directory rather than from an installation path.
   */
  public static void main_Old(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage:");
      System.err.println("\nConverting a previous verion TN properties file to TN 7.1:");
      System.err.println("  PropUtil \"path to old TN properties.cnf\"");
      System.err.println("  example: ");
      System.err.println("   MigratePropFile \"e:\\webMethods\\IntegrationServer\\packages\\WmTN\\config\\properties.cnf\"");
      System.err.println("   MigratePropFile \"/opt/webMethods/IntegrationServer/packages/WmTN/config/properties.cnf\"");
      System.exit(0);
    }
    String oldPropStr = args[0];
    File oldProp = new File(args[0]);
    if (!oldProp.exists()) {
      System.err.println("\nError: unable to find " + args[0]);
      System.exit(0);
    }
    if (!oldProp.canRead()) {      
      System.err.println("\nError: unable to read " + args[0]);
      System.exit(0);
    }
    String sep = File.separator;
    File f = new File(System.getProperty("user.dir"));
    File f2 = new File(f.getParentFile(), "default_properties.cnf");
    FileInputStream in = new FileInputStream(f2);
    Properties defProp = new Properties();
    defProp.load(in);
  
    Properties newProp = (Properties) defProp.clone();
    FileInputStream in2 = new FileInputStream(oldProp);
    newProp.load(in2);
  
    // remove properties that are no longer carried over
    newProp.remove("tn.ping.compatibleWith");
    newProp.remove("tn.query.resultsTTL");
    newProp.remove("tn.query.sweeper.interval");
    newProp.remove("tn.query.sweeper.debug");
  
    // if tn.required.idType is set copy its value to tn.default.idType
    String idtype = newProp.getProperty("tn.required.idType");
    if (idtype != null && idtype.length() > 0) {
      newProp.setProperty("tn.default.idType", idtype);
    }
    // The output goes to properties.cnf in the current working directory.
    FileOutputStream out = new FileOutputStream("properties.cnf");
    newProp.save(out, "TradingNetworks 7.1 Properties");
    System.err.println("\n Successfully converted " + oldPropStr);
    System.err.println("\n The converted file is saved as properties.cnf in this directory");
  }
}
