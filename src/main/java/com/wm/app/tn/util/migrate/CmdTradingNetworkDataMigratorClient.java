/*
 * Asks the user on the command line whether to migrate the Trading Networks configuration file and
 * data, and keeps the answers in two static flags. gatherData fills the flags, confirmData echoes
 * them back, getIData turns them into string parameters for TradingNetworkDataMigrator, and
 * setIData restores them from such parameters. isSelected reports whether either flag is set.
 */
package com.wm.app.tn.util.migrate;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.cmd.CmdAbstractMigratorClient;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;

/**
 * CmdTradingNetworkDataMigratorClient is the command line migration client for TradingNetworkDataMigrator
 * 
 */
public class CmdTradingNetworkDataMigratorClient extends CmdAbstractMigratorClient {
	/**
	 * Static, so every instance shares the answers; both stay false until gatherData or setIData
	 * sets them.
	 */
	private static boolean migrateConfigFile = false;
	private static boolean migrateData = false;

	public void confirmData() {
		// Message 7005 covers the case where nothing is selected; otherwise one message is shown
		// per flag, choosing its yes or no text.
		if (!migrateConfigFile && !migrateData) {
			displayMessage(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7005"));
		} else {
			if (migrateConfigFile) {
				displayMessage(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7008"));
			} else {
				displayMessage(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7009"));
			}
			if (migrateData) {
				displayMessage(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7006"));
			} else {
				displayMessage(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7007"));	
			}
		}
	}

	public void gatherData() throws MigrationException {
		try {
			// A logging setup failure is only printed, and the prompts still run.
			SystemLog2.init(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ask Trading Networks Questions
		try {
			boolean migrateTN = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7001"));
			// Declining the first question skips both follow-up prompts, leaving the flags at
			// their current values.
			if (migrateTN) {
				migrateConfigFile = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7003"));
				migrateData = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7002"));
			}
		} catch (IOException ex) {
			throw new MigrationException(ex);
		}
	}
	
	/**
	 * Flags are stored as "true" or "false" strings under the keys that
	 * TradingNetworkDataMigrator.migrate reads back.
	 */
	public IData getIData() {
    Values values = new Values();
    values.put(TradingNetworkDataMigrator.TN_MIGRATOR_MIGRATE_DATA_PARAM, String.valueOf(migrateData));
    values.put(TradingNetworkDataMigrator.TN_MIGRATOR_MIGRATE_CONFIG_PARAM, String.valueOf(migrateConfigFile));
    return values;
  }

  /**
   * Keys other than the two migrator parameters are ignored; Boolean.parseBoolean is true only for
   * "true" in any case, so any other value clears the flag.
   */
  public void setIData(IData data) {
  	IDataCursor cursor = data.getCursor();
  	while (cursor.next()) {
  		String key = cursor.getKey();
  		Object value = cursor.getValue();
  		if (key.equals(TradingNetworkDataMigrator.TN_MIGRATOR_MIGRATE_DATA_PARAM)) {
  			migrateData = Boolean.parseBoolean(value.toString());
  		} else if (key.equals(TradingNetworkDataMigrator.TN_MIGRATOR_MIGRATE_CONFIG_PARAM)) {
  			migrateConfigFile = Boolean.parseBoolean(value.toString());
  		}
  	}
  	cursor.destroy();
  }
  
  public boolean isSelected() {
    return migrateConfigFile || migrateData;
  }
}
