/*
 * Holds the criteria of a query (senders, receivers and their groups, document types, user
 * statuses, a rule name, a modification-time window and an ordinal range) as named entries in a
 * wrapped IData, and exposes that IData through its own IData methods. Typed setters store each
 * criterion under a string key and remove the key when the input is null or empty, so an absent
 * key means the criterion is not applied, which the getters and isXSelected checks rely on. The
 * constructor seeds default display columns, a search order and a key-to-integer table. Time
 * criteria are an interval code plus optional begin and end strings that getTimeInterval turns
 * back into timestamps.
 */
package com.wm.app.tn.db;

import com.ibm.icu.text.Normalizer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.ValuesEmulator;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class RouteQuery extends Query implements IData{

	// Internal data
	public static final String SENDERS = "Senders";
	public static final String RECEIVERS = "Receivers";
	public static final String SENDERGROUPS = "SenderGroups";
	public static final String RECEIVERGROUPS = "ReceiverGroups";	
	public static final String DOC_TYPES = "DocTypes";
	public static final String USER_STATUSES = "UserStatuses";
	public static final String RULE_NAME = "RuleName";
	public static final String TIME = "lastmod";
	public static final String ORD = "ordinal";	

	public static final String TIME_INTERVAL = "IntervalType";
	public static final String TIME_AFTER = "Begin";
	public static final String TIME_BEFORE = "End";
	public static final String ORD_FROM = "OrdinalFrom";
	public static final String ORD_TO = "OrdinalTo";
	public static final String KEY_MAP = "map";	
	public static final String SEARCH_ORD = "searchorder";
	
	public static final int TIME_CUSTOM = -1;	
	public static final int TIME_ANYTIME = 0;
	public static final int TIME_TODAY = 1;
	public static final int TIME_YESTERDAY = 2;
	public static final int TIME_LAST_7_DAYS = 3;
	public static final int TIME_THIS_WEEK = 4;
	public static final int TIME_LAST_WEEK = 5;
	public static final int TIME_THIS_MONTH = 6;
	public static final int TIME_LAST_MONTH = 7;
	public static final int TIME_YTD = 8;

	public static final String DISPLAY_COLS = "displayColumns";
	public static final int COL_INDEX = 0;
	public static final int COL_SENDERS = 1;
	public static final int COL_RECEIVERS = 2;
	public static final int COL_DOC_TYPES = 3;
	public static final int COL_USER_STATUSES = 4;
	public static final int COL_RULE_NAME = 5;
	public static final int COL_MOD_TIME = 6;
	public static final int COL_DISABLED = 7;

	/**
	 * Static, so shared by every instance; each constructor call replaces it with a new table,
	 * while objects built earlier keep the table they stored under KEY_MAP, so getMap returns the
	 * one from that object's own construction.
	 */
	private static Hashtable map;
	
	/**
	 * Backing store for every criterion; cursors, get, put and remove all read and write the same
	 * entries.
	 */
	IData gData;

	public RouteQuery() {
		gData = IDataFactory.create(12);
		map = new Hashtable();
		// Maps each criterion key to a fixed integer; ORD appears here but not in the search order
		// vector built below.
		map.put(SENDERS, Integer.valueOf(3));
		map.put(RECEIVERS, Integer.valueOf(4));
		map.put(SENDERGROUPS, Integer.valueOf(5));
		map.put(RECEIVERGROUPS, Integer.valueOf(6));		
		map.put(DOC_TYPES, Integer.valueOf(7));
		map.put(USER_STATUSES, Integer.valueOf(8));
		map.put(RULE_NAME, Integer.valueOf(1));
		map.put(TIME, Integer.valueOf(10));			
		map.put(ORD, Integer.valueOf(2));

		// Default columns are index, senders, receivers and rule name, stored as strings and
		// parsed back by getDisplayColumns.
		put(DISPLAY_COLS, new String[] {
				String.valueOf(COL_INDEX),
				String.valueOf(COL_SENDERS),
				String.valueOf(COL_RECEIVERS),
				String.valueOf(COL_RULE_NAME) });

		Vector order = new Vector();
		order.addElement(SENDERS);
		order.addElement(RECEIVERS);
		order.addElement(SENDERGROUPS);	
		order.addElement(RECEIVERGROUPS);
		order.addElement(DOC_TYPES);
		order.addElement(USER_STATUSES);
		order.addElement(RULE_NAME);
		order.addElement(TIME);
		put(SEARCH_ORD, order);
		put(KEY_MAP, map);
	}
	
	/**
	 * Delegates to gData, so edits made through the cursor change the same entries the typed
	 * setters and getters use.
	 */
	public IDataCursor getCursor()
	{
		return gData.getCursor();
	}

	// These methods do not make sense for IData transient
	// impementation.
	public IDataIndexCursor getIndexCursor() {
		throw new UnsupportedOperationException("com.wm.app.tn.ui.route.RouteQuery.getIndexCursor");
	}

	// These methods do not make sense for IData transient
	// impementation.
	public IDataTreeCursor getTreeCursor() {
		throw new UnsupportedOperationException("com.wm.app.tn.ui.route.RouteQuery.getTreeCursor");
	}

	// These methods do not make sense for IData transient
	// impementation.
	public IDataHashCursor getHashCursor(){
		throw new UnsupportedOperationException("com.wm.app.tn.ui.route.RouteQuery.getHashxCursor");
	}
	
	public IDataSharedCursor getSharedCursor()
	{
		return gData.getSharedCursor();
	}

	
	/** Create and return an empty IData */
    public static IData create()
    {
        RouteQuery rq = new RouteQuery();
        // Replaces the IData the constructor filled, so the returned object has no display
        // columns, search order or key map entries, although the static map is still rebuilt.
        rq.gData = IDataFactory.create(10);
        return rq;
    }

	public final Object get(String key) {
		return ValuesEmulator.get(gData, key);
	}

	final String getString(String key) {
		return (String) get(key);
	}

	final void put(String key, Object val) {
		// Strings are NFKC-normalized before storing, so compatibility forms such as fullwidth
		// letters become their plain equivalents; Vectors and arrays are stored unchanged,
		// including any strings inside them.
		if (val instanceof String) {
			// use defaults
			val = Normalizer.normalize((String) val, Normalizer.NFKC, 0);
		}
		ValuesEmulator.put(gData, key, val);
	}
	final Object remove(String key) {
		return ValuesEmulator.remove(gData, key);
	}
	public String toString() {
		return gData!=null?gData.toString():null;
	}
	// Setters
	public void setSenders(Vector senders) {
		// A null or empty vector removes the key, so isSendersSelected treats an empty selection
		// as no selection; the other Vector setters follow the same rule.
		if (senders != null && senders.size() > 0) {
			put(SENDERS, senders);
		} else {
			remove(SENDERS);
		}
	}

	public void setSenderGroups(Vector senderGrps) {
		if (senderGrps != null && senderGrps.size() > 0) {
			put(SENDERGROUPS, senderGrps);
		} else {
			remove(SENDERGROUPS);
		}
	}
	
	public void setReceivers(Vector receivers) {
		if (receivers != null && receivers.size() > 0) {
			put(RECEIVERS, receivers);
		} else {
			remove(RECEIVERS);
		}
	}

	public void setReceiverGroups(Vector receiverGrps) {
		if (receiverGrps != null && receiverGrps.size() > 0) {
			put(RECEIVERGROUPS, receiverGrps);
		} else {
			remove(RECEIVERGROUPS);
		}
	}
	
	public void setDocTypes(Vector docTypes) {
		if (docTypes != null && docTypes.size() > 0) {
			put(DOC_TYPES, docTypes);
		} else {
			remove(DOC_TYPES);
		}
	}

	public void setUserStatuses(Vector userStatuses) {
		if (userStatuses != null && userStatuses.size() > 0) {
			put(USER_STATUSES, userStatuses);
		} else {
			remove(USER_STATUSES);
		}
	}

	public void setDaysAgo(int ago) {

		Calendar now = Calendar.getInstance();

		// A negative value clears both bounds yet still marks the interval custom, so
		// getTimeInterval then returns a two-element array of nulls and isModTimeSelected is true.
		if (ago < 0) {
			setTimeInterval(null, null);
			return;
		} else if (ago == 0){
			// Zero uses whatever point Query.beginningOfDay leaves in now as the lower bound.
			Query.beginningOfDay(now);			    
		} else {
			// Positive values step back whole 24-hour spans, e.g. ago 3 moves now back 72 hours;
			// the upper bound is left open.
			now.add(Calendar.HOUR_OF_DAY, -(ago * 24));
		}
		setTimeInterval(new Timestamp(now.getTime().getTime()),null);
	}

	public void setTimeInterval(int which) {
		// Stores only the code and leaves Begin and End untouched; for codes other than custom and
		// anytime, getTimeInterval computes the bounds through generateTimeInterval.
		put(TIME_INTERVAL, Integer.toString(which));
	}

	public void setTimeInterval(Timestamp begin, Timestamp end) {

		if (begin != null) {
			// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form that
			// Timestamp.valueOf parses back in getTimeInterval.
			put(TIME_AFTER, begin.toString());
		} else {
			remove(TIME_AFTER);
		}


		if (end != null) {
			put(TIME_BEFORE, end.toString());
		} else {
			remove(TIME_BEFORE);
		}

		// Any call with explicit bounds, even two nulls, sets the interval type to custom.
		put(TIME_INTERVAL, Integer.toString(TIME_CUSTOM));
	}

	public void setRuleName(String ruleName) {
		
		// An empty name is treated like null and removes the entry, so isRuleNameSelected reports
		// false.
		if (ruleName != null && ruleName.length() > 0) {
			put(RULE_NAME, ruleName);
		} else {
			remove(RULE_NAME);
		}
	}
	
	public void setOrdinalFrom(String from) {
		put(ORD_FROM,from);
	}

	public void setOrdinalTo(String to) {
		put(ORD_TO,to);
	}
	
	public void setSearchOrder(Vector v) {
		put(SEARCH_ORD,v);
	}
	
	public void setDisplayColumns(int[] cols) {
		if (cols != null && cols.length > 0){
			// For example, {0, 5} is stored as {"0", "5"}; a null or empty array removes the entry
			// instead.
			String[]cStrings = new String[cols.length];
			for (int i = 0; i < cols.length; i++) {
				cStrings[i] = String.valueOf(cols[i]);
			}
			put(DISPLAY_COLS, cStrings);
		} else {
			remove(DISPLAY_COLS);
		}
	}	
	
	// Getters
	public Vector getSenders() {
		return (Vector) get(SENDERS);
	}
	
	public Vector getSenderGroups() {
		return (Vector) get(SENDERGROUPS);
	}	
	
	public Vector getReceivers() {
		return (Vector) get(RECEIVERS);
	}

	public Vector getReceiverGroups() {
		return (Vector) get(RECEIVERGROUPS);
	}	

	public Vector getDocTypes() {
		return (Vector) get(DOC_TYPES);
	}

	public Vector getUserStatuses() {
		return (Vector) get(USER_STATUSES);
	}	
	
	public Timestamp[] getTimeInterval() {
		
		int type = getTimeIntervalType();
		// With no stored code the type reads as TIME_ANYTIME, so a null result means no time
		// filter.
		if (type == TIME_ANYTIME)
   			return null;
		if (type == TIME_CUSTOM) // Custom Timestamp
		{		
			// Either element may be null when that bound was not set, leaving that side open.
			Timestamp[] _int = new Timestamp[2];
			String since = getString(TIME_AFTER);
			String until = getString(TIME_BEFORE);
			_int[0] = (since == null) ? null : Timestamp.valueOf(since);
			_int[1] = (until == null) ? null : Timestamp.valueOf(until);
			return _int;
		}

		return generateTimeInterval(type);
	}

	public int getTimeIntervalType()
	{
		String i_t = (String)get(TIME_INTERVAL);
		// A missing code defaults to TIME_ANYTIME; a stored value that is not an integer makes
		// parseInt throw NumberFormatException.
		return i_t == null ? TIME_ANYTIME : Integer.parseInt(i_t);
	}

	public String getRuleName()
	{
		return getString(RULE_NAME);
	}
	
	public String getOrdinalFrom() {
		return getString(ORD_FROM);
	}

	public String getOrdinalTo() {
		return getString(ORD_TO);
	}
	
	public Hashtable getMap() {
		return (Hashtable) get(KEY_MAP);
	}	
	
	public Vector getSearchOrder() {
		return (Vector) get(SEARCH_ORD);
	}
	
	public int[] getDisplayColumns() {
		String[] cols = (String[]) get(DISPLAY_COLS);
		int[] cInts = null;
		if (cols != null && cols.length > 0){
			cInts = new int[cols.length];
			for (int i = 0; i < cols.length; i++) {
				// Reverses setDisplayColumns; a non-numeric entry placed under DISPLAY_COLS
				// another way would make parseInt throw.
				cInts[i] = Integer.parseInt(cols[i]);
			}
		}
		return cInts;
	}	

	protected String getTableClause() {
		return null;
	}

    public boolean isSendersSelected()
    {
        // Either individual senders or sender groups count as a selection.
        return (getSenders() != null || getSenderGroups() != null);
    }

    public boolean isReceiversSelected()
    {
        return (getReceivers() != null || getReceiverGroups() != null);
    }

    public boolean isDocTypesSelected()
    {
        return (getDocTypes() != null);
    }

    public boolean isUserStatusesSelected()
    {
        return (getUserStatuses() != null);
    }

    public boolean isRuleNameSelected()
    {
        return (getRuleName() != null);
    }
    
    public boolean isModTimeSelected()
    {
        // Also true for a custom interval with both bounds null, since getTimeInterval then
        // returns an array rather than null.
        return (getTimeInterval() != null);
    }

    public boolean isOrdinalRangeSelected()
    {
        // Only the lower bound is checked, so a query with just OrdinalTo set reports false.
        return (getOrdinalFrom() != null);
    }
}
