/*
 * Builds the statement that fetches a queued delivery job for one task on a named queue. Callers
 * first store a "taskId" entry, then ask for the statement; without that entry the result is null.
 */
package com.wm.app.tn.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class GivenTaskDequeingStrategy implements IJobDequeingStrategy {

	private static final String STRATEGY = "deliver.job.taskid.queued";
	private Map<String, Object> map = new HashMap<String, Object>();

	public String getStrategy() {
		return STRATEGY;
	}

	public PreparedStatement setPreparedStatementFromStrategyMap(Connection conn, String name) throws SQLException {
		PreparedStatement stmt = null;
		if (map.containsKey("taskId")) {
			stmt = SQLStatements.prepareStatement(conn, STRATEGY);
			SQLWrappers.setChoppedString(stmt, 1, name, "DeliveryQueue.QueueName");
			// The cast needs "taskId" to have been stored as a String, or this throws
			// ClassCastException.
			SQLWrappers.setString(stmt, 2, (String) map.get("taskId"));
		}
		return stmt;
	}

	public void setStrategyMapEntry(String key, Object value) {
		// Null values are dropped, so a key is never present with a null value.
		if (value != null) {
			map.put(key, value);
		}
	}

	public Object getStrategyMapEntry(String key) {
		return map.get(key);
	}
}
