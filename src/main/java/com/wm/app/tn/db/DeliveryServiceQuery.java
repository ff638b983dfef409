package com.wm.app.tn.db;

import com.ibm.icu.text.Normalizer;
import com.wm.data.DataSharedCursorEmulator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.ValuesEmulator;

import java.util.Vector;

/**
 * This class builds SQL statements based on delivery service content. We
 * extend the class com.wm.app.tn.db.Query.
 */
public class DeliveryServiceQuery extends Query implements IData {

	public static final String SVC_NAME = "ServiceName";
	public static final String B2B_IF = "B2BInterface";
	public static final String B2B_SVC = "B2BService";
	public static final String HOST = "RemoteHost";
	public static final String PORT = "RemotePort";
	public static final String[] FIELDS = { SVC_NAME, B2B_IF, B2B_SVC, HOST,
			PORT };

	/**
	 * These indexes do not match positions in FIELDS, where HOST is 3 and PORT is 4; they index
	 * something other than that array.
	 */
	public static final int SVC_NAME_IDX = 0;
	public static final int HOST_IDX = 1;
	public static final int PORT_IDX = 2;

	public final static String[] VISIBLE_COLS = { SVC_NAME, B2B_IF, B2B_SVC,
			HOST, PORT };

	IData data;

	// ---------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------
	/**
	 * creates an empty object
	 */
	public DeliveryServiceQuery() {
		// The stored values are SQL predicate fragments, for example " = 'host1'" under
		// RemoteHost, not raw values; getWhereClauses prefixes each with the column name.
		data = IDataFactory.create(3);
	}

	// ---------------------------------------------------------------
	// Instance Methods
	// ---------------------------------------------------------------

	/** method to set the remote host */
	public void setHost(String host) {
		// Null or empty input removes the criterion instead of matching an empty string.
		if (host != null && host.length() > 0)
			put(HOST, " = " + generateStringLit(Normalizer.normalize(host, Normalizer.NFKC, 0), false));
		else
			remove(HOST);
	}

	/** method to set the remote port */
	public void setPort(String port) {
		if (port != null && port.length() > 0)
			put(PORT, " = " + generateStringLit(Normalizer.normalize(port, Normalizer.NFKC, 0), false));
		else
			remove(PORT);
	}

	/** method to set the service name */
	public void setServiceName(String name) {
		if (name != null && name.length() > 0)
			put(SVC_NAME, " = " + generateStringLit(Normalizer.normalize(name, Normalizer.NFKC, 0), false));
		else
			remove(SVC_NAME);
	}

	public String toDeletingSql() {
		// DELETE FROM TABLE_NAME where ...
		StringBuffer sql = new StringBuffer("DELETE FROM DeliveryService");
		Vector wheres = getWhereClauses();
		// With no criteria there is no WHERE, and the statement deletes every DeliveryService row.
		// Example with two criteria: "\tServiceName = 'a' AND \n\tRemoteHost = 'h'\n".
		if (wheres != null && wheres.size() > 0) {
			sql.append("\nWHERE\n");
			// no "AND" after the last clause
			for (int i = 0; i < wheres.size(); i++) {
				sql.append("\t").append(wheres.elementAt(i));
				if (i < wheres.size() - 1)
					sql.append(" AND ");
				sql.append('\n');
			}
		}

		return sql.toString();
	}

	/* ---------------------------------------------------------------
	 Abstract methods from Query for generating SQL.
	 --------------------------------------------------------------- */

	/**
	 * Return the columns if a non-default set is needed
	 * 
	 * @return A Vector of column names that are the visible columns
	 */
	protected java.util.Vector getColumns() {
		// copy visible cols to the vector
		Vector v = new Vector();
		for (int i = 0; i < VISIBLE_COLS.length; i++)
			v.addElement(VISIBLE_COLS[i]);
		return v;
	} // end: getColumns

	/**
	 * return the table clause, not including any join info
	 * 
	 * @return A table clause String
	 */
	protected String getTableClause() {
		return "\tDeliveryService ds";
	}

	/**
	 * objects can override for extra table names to use - defaults to no extras
	 */
	protected Vector getJoinClauses() {
		// we don't need any joins since we only search against one table (no
		// relationals are allowed!!!)
		return null;
	}

	/**
	 * return where clauses for all fields with values
	 * 
	 * @return A Vector, each string is the clauses; may be empty, but not null
	 */
	protected Vector getWhereClauses() {
		// pull out all fields as WHERE clauses
		Vector clauses = new Vector();
		String fld, val;
		// Clauses follow FIELDS order, not the order the setters were called; B2BInterface and
		// B2BService have no setter here, so they appear only if put directly.
		for (int i = 0; i < FIELDS.length; i++) {
			// field name and its value
			fld = FIELDS[i];
			val = getString(fld);

			// add value if not null
			if (val != null)
				clauses.addElement(fld + " " + val);
		}

		return clauses;
	}

	/** This method returns what comes after the WHERE clause */
	protected String getPostSql() {
		return "ORDER BY ServiceName ASC";
	}

	/*
	 * ---------------------------------------------------------------
	 * Implement interfaces so value parameters can be passed directly where
	 * input vars expected
	 * ---------------------------------------------------------------
	 */

	public IDataCursor getCursor() {
		return data.getCursor();
	}

	public IDataSharedCursor getSharedCursor() {
		return DataSharedCursorEmulator.create(getCursor());
	}

	public IDataIndexCursor getIndexCursor() {
		throw new UnsupportedOperationException(
				"com.wm.app.tn.db.DeliveryServiceQuery.getIndexCursor");
	}

	public IDataTreeCursor getTreeCursor() {
		throw new UnsupportedOperationException(
				"com.wm.app.tn.db.DeliveryServiceQuery.getTreeCursor");
	}

	public IDataHashCursor getHashCursor() {
		throw new UnsupportedOperationException(
				"com.wm.app.tn.db.DeliveryServiceQuery.getHashCursor");
	}

	// ---------------------------------------------------------------
	// Protected Methods
	// ---------------------------------------------------------------
	/** get an item - value may be null */
	final Object get(String key) {
		return ValuesEmulator.get(data, key);
	}

	/**
	 * get an item as a string
	 * 
	 * @param key
	 *            Key to any value
	 * @return its String value
	 */
	final String getString(String key) {
		return (String) get(key);
	}

	/** put an item */
	final void put(String key, Object val) {
		if (val instanceof String) {
			// Strings are NFKC-normalized before storage, so compatibility characters such as
			// full-width letters are folded and match their normalized form.
			val = Normalizer.normalize((String) val, Normalizer.NFKC, 0);
		}

		ValuesEmulator.put(data, key, val);
	}

	/** remove an item */
	final Object remove(String key) {
		return ValuesEmulator.remove(data, key);
	}

	public static IData create() {
		return new DeliveryServiceQuery();
	}

	public static void main(String[] args) {
		DeliveryServiceQuery q = new DeliveryServiceQuery();
		for (int i = 0; i < args.length; i++) {
			// Each flag consumes the next argument; a flag given as the last argument throws
			// ArrayIndexOutOfBoundsException.
			if (args[i].equals("-name"))
				q.setServiceName(args[++i]);
			else if (args[i].equals("-host"))
				q.setHost(args[++i]);
			else if (args[i].equals("-port"))
				q.setPort(args[++i]);
		}

		System.err.println(q.toSql());
		System.err.println("\n****\n");
		System.err.println(q.toDeletingSql());
	}

}
