/*
 * Builds the statement that fetches the oldest queued delivery job on a named queue. Map entries
 * are stored and returned, but the statement never reads them.
 */
package com.wm.app.tn.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class OldestTaskDequeingStrategy implements IJobDequeingStrategy {

	private static final String STRATEGY = "deliver.job.oldest.queued";
	private Map<String, Object> map = new HashMap<String, Object>();

	public String getStrategy() {
		return STRATEGY;
	}

	public PreparedStatement setPreparedStatementFromStrategyMap(Connection conn, String name) throws SQLException {
		PreparedStatement stmt = SQLStatements.prepareStatement(conn, STRATEGY);
		SQLWrappers.setChoppedString(stmt, 1, name, "DeliveryQueue.QueueName");
		// The same queue name fills both parameters, cut to the DeliveryQueue.QueueName column
		// width each time.
		SQLWrappers.setChoppedString(stmt, 2, name, "DeliveryQueue.QueueName");

		return stmt;
	}

	public void setStrategyMapEntry(String key, Object value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	/**
	 * The cast throws ClassCastException if a non-String value was stored under this key.
	 */
	public String getStrategyMapEntry(String key) {
		return (String) map.get(key);
	}
}
