/*
 * Runs the Trading Networks migration step, reading two boolean flags from the input IData. When
 * set, these flags migrate the properties file through MigratePropFile and then the database
 * through migratedata_to_tn_96. Each step adds a MigrationEvent describing its success or its
 * exception. The configuration step runs first; if it fails and continueOnError returns false, the
 * data step is skipped.
 */
package com.wm.app.tn.util.migrate;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.resources.GeneralMsgRes;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.ResourceBundle;

/**
 * TradingNetworkDataMigrator allows conversion of TN data 
 * and properties between different versions of TN. 
 * 
 */
public class TradingNetworkDataMigrator extends MigrationBase {
  /**
   * Parameter keys shared with CmdTradingNetworkDataMigratorClient, which writes the flags under
   * them as "true" or "false" strings.
   */
  public static final String	TN_MIGRATOR_MIGRATE_DATA_PARAM = "TNMigratorMigrateData";

  public static final String	TN_MIGRATOR_MIGRATE_CONFIG_PARAM = "TNMigratorMigrateConfig";

  /**
   * Bundle used to format the numbered messages such as "7014" and "7030".
   */
  public static final ResourceBundle MSG_BUNDLE_CLASS = new GeneralMsgRes();

  public TradingNetworkDataMigrator() {
  }
  
  public void migrate(IData inputData) throws MigrationException {
		String migratorName = migratorBean.getName();
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
	
		// A missing key yields a null string, and Boolean.parseBoolean(null) is false, so that
		// step is skipped.
		boolean migrateData = Boolean.parseBoolean(IDataUtil.getString(inputData.getCursor(), TN_MIGRATOR_MIGRATE_DATA_PARAM));
		boolean migrateConfig = Boolean.parseBoolean(IDataUtil.getString(inputData.getCursor(), TN_MIGRATOR_MIGRATE_CONFIG_PARAM));
	
		String oldInstallationDir = installationData.getSrcDir();
		String newInstallationDir = installationData.getDestDir();
		String fromServerVersion = installationData.getSrcVersion();
		// A 7.1.3 source is passed to the data migration as 7.1.2.
		if ("7.1.3".equals(fromServerVersion)) {
			fromServerVersion = "7.1.2";
		}
	
		try {
			if (migrateConfig) {
				MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "7014");
			  // migrate tn properties
		    MigratePropFile.migrate(oldInstallationDir, newInstallationDir);
		    MigrationEvent event = new MigrationEvent(migratorName, MigrationUtil.formatMessage(MSG_BUNDLE_CLASS, "7030"), MigrationUtil.formatMessage(MSG_BUNDLE_CLASS, "7031"));
	      MigrationApp.addMigrationEvent(event);
	    } 
		} catch (Exception e) {
			// Failure events carry the exception's localized message and the exception itself.
			MigrationEvent event = new MigrationEvent(migratorName, e.getLocalizedMessage(), e.getLocalizedMessage(), false, e.getLocalizedMessage(), e);
			MigrationApp.addMigrationEvent(event);
			// Whether to go on after a configuration failure is left to continueOnError; returning
			// here skips the database step.
			boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
	    if (!continueOnError) {
	    	return;
	    }
		}

    try {     
      if (migrateData) {
      	MigrationUtil.recordMessage(MSG_BUNDLE_CLASS, "7013");
				// migrate sql db
		    migratedata_to_tn_96.migrateToTN96(newInstallationDir, fromServerVersion);
		    MigrationEvent event = new MigrationEvent(migratorName, MigrationUtil.formatMessage(MSG_BUNDLE_CLASS, "7032"), MigrationUtil.formatMessage(MSG_BUNDLE_CLASS, "7033"));
        MigrationApp.addMigrationEvent(event);
		    //set TN Version to TN 9.6
		    Datastore.setVersion(9, 6);
      }
    } catch (Exception e) {
    	MigrationEvent event = new MigrationEvent(migratorName, e.getLocalizedMessage(), e.getLocalizedMessage(), false, e.getLocalizedMessage(), e);
			MigrationApp.addMigrationEvent(event);
			boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
	    if (!continueOnError) {
	    	return;
	    }
		}
	}
}
