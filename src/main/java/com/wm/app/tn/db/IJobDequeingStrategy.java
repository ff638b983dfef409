package com.wm.app.tn.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A dequeuing strategy pairs a statement name with the parameters it needs, held in a per-instance
 * map.
 */
public interface IJobDequeingStrategy
{

	/**
	 * Returns an identifier string for this strategy
	 */
	public String getStrategy();

 	/**
 	 * Takes query values from the HashMap and sets them in
 	 * the provided preparedStatement.
 	 */
 	public PreparedStatement setPreparedStatementFromStrategyMap(Connection conn, String name) throws SQLException;

 	/**
 	 * Each Strategy should maintain its own set of data elements (as needed)
 	 * in a hashmap. These elements can be used to build queries to pull out the
 	 * relevant tasks.
 	 */
 	public void setStrategyMapEntry(String key, Object value);
 	/**
 	 * Returns null when the key was never set, since null values are never stored.
 	 */
 	public Object getStrategyMapEntry(String key);

}
