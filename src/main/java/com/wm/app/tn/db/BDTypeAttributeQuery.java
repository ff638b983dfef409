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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Provides a convenient mechanism to query the AttributeType Table.
 * This query object allows the consumer to query based on specific criteria such as,
 * only those attributes whose AttributeDescription="xyz", etc.
 * In the event no criteria is set, this object will query the AttributeType Table in its entirety.
 * The following columns, if set to visible, will be returned to the consumer:<P>
 *
 *	<TABLE border="1">
 * 	<CAPTION>Data Item Names</CAPTION>
 *
 *	<TR><TD>AttributeName</TD></TR>
 *	<TR><TD>AttributeID</TD></TR>
 *	<TR><TD>AttributeDescription</TD></TR>
 *	<TR><TD>AttributeType</TD></TR>
 *	<TR><TD>Deleted</TD></TR>
 *	<TR><TD>Persist</TD></TR>
 *
 *	</TABLE>
 *
 * @invoke_executionConstraints synchronous,affects_caching
 * @invoke_clusterConstraints duplicate,broadcast,affects_caching
 */
public class BDTypeAttributeQuery extends Query implements IData
{
	static final String SHOWS = "Shows";
	static final String SORTS = "SortBy";
	static final String FLAGS = "flags";
	static final String VISIBLE = "visible";
	static final String FLDID = "fldId";
	static final String QUERIES = "queries";

	public static final String ATTRIBUTENAME = "AttributeName";
	public static final String ATTRIBUTEID = "AttributeID";
	public static final String ATTRIBUTEDESCRIPTION = "AttributeDescription";
	public static final String ATTRIBUTETYPE = "AttributeType";
	public static final String DELETED = "Deleted";
	public static final String PERSIST = "Persist";

	public static final String TIMESTAMP = "LastModified";

	static final String TIME_INTERVAL = "IntervalType";
	static final String TIME_SINCE = "Since";
	static final String TIME_UNTIL = "Until";

	public static final String BIZDOCATTRIBUTEDEF_TBL = "BizDocAttributeDef";
	public static final String BD_ATTR__DEF_TBL = "bdadef";
	public static final String RELATEDDOCTYPEID = "RelatedDocTypeID";
	public static final String BD_TYPEID = "TypeID";
	public static final String RELATEDDOCTYPENAME = "RelatedDocTypeName";
	public static final String BD_TYPENAME = "TypeName";

	//Constants for bizdoctypedef
	public static final String BIZDOCTYPEDEF_TBL = "BizDocTypeDef";
	public static final String BD_TBL = "bd";

	//Constants for BizDocTypeAttribute
	public static final String BIZDOCTYPEATTRIBUTE_TBL = "BizDocTypeAttribute";
	public static final String BDT_ATTR_TBL = "bdta";
	
	public static final String INCL_UNKNOWN="includeUnknown";
	
	IData data;

	public BDTypeAttributeQuery() {
		// Each instance gets its own backing IData; all state lives in it rather than in fields.
		data = IDataFactory.create();
		//Each instance gets its own list of visible columns.
		put(SHOWS,new Vector());
		put( INCL_UNKNOWN, Boolean.FALSE);
	}

	public IDataCursor getCursor() {
		return data.getCursor();
	}
	public IDataSharedCursor getSharedCursor() {
		return data.getSharedCursor();
	}
	public IDataIndexCursor getIndexCursor() {
		throw new UnsupportedOperationException("com.wm.app.tn.db.BDTypeQuery.getIndexCursor");
	}
	public IDataTreeCursor getTreeCursor() {
		throw new UnsupportedOperationException("com.wm.app.tn.db.BDTypeQuery.getTreeCursor");
	}
	public IDataHashCursor getHashCursor() {
		throw new UnsupportedOperationException("com.wm.app.tn.db.BDTypeQuery.getHashCursor");
	}

	final Object get(String key) {
	    return ValuesEmulator.get(data,key);
	}
	final String getString(String key) {
	    return (String)get(key);
	}
	/**
	 * String values are NFKC-normalized before storage, so full-width or compatibility characters
	 * in criteria match their canonical form. Other types are stored unchanged.
	 */
	final void put(String key,Object val) {
	    if ((val instanceof String)) {
		val = Normalizer.normalize((String)val, Normalizer.NFKC, 0);
	    }
	    ValuesEmulator.put(data, key, val);
	}
	final Object remove(String key) {
	    return ValuesEmulator.remove(data, key);
	}

	/**
	 * Creates a new BDTypeAttributeQuery backed by a fresh IData.
	 *
	 */
	public static IData create() {
		BDTypeAttributeQuery pq = new BDTypeAttributeQuery();
		// The instance is rebound to a new IData sized for six entries. The constructor's
		// default entries are put into it again.
		pq.data = IDataFactory.create(6);
		pq.put(SHOWS,new Vector());
		pq.put(INCL_UNKNOWN, Boolean.FALSE);
		return pq;
	}

	/**
	 * Enforce fact that AttributeID is string
	 * @param s the AttributeType ID.
	 *
	 */

	public void setAttributeID(String s) {
		// A null or empty id removes the filter instead of matching an empty value.
		if(s != null && s.length()>0) {
			put(ATTRIBUTEID, s);
		}
		else {
			remove(ATTRIBUTEID);
		}
	}
	/**
	 *
	 * @param opVal the two dimension array that represents the type id.
	 */
	public void setAttributeID(String[][] opVal, boolean isORquery) {
		// The array form is stored as an {opValue,isOR} IData for generateClause to expand.
		if(opVal != null && opVal.length > 0) {
			put(ATTRIBUTEID, IDataFactory.create(new Object[][]{{"opValue", opVal},{"isOR",Boolean.valueOf(isORquery)}}));
		}
		else {
			remove(ATTRIBUTEID);
		}
	}

	/**
	 * Enforce fact that AttributeName is string
	 * @param s the AttributeType Name.
	 *
	 */

	public void setAttributeName(String s) {
		if(s != null && s.length()>0)
			put(ATTRIBUTENAME, s);
		else
			remove(ATTRIBUTENAME);
	}

	/**
	 *
	 * @param opVal the two dimension array that represents the name.
	 */
	public void setAttributeName(String[][] opVal, boolean isORquery) {
		if(opVal != null && opVal.length > 0) {
			put(ATTRIBUTENAME, IDataFactory.create(new Object[][]{{"opValue", opVal},{"isOR",Boolean.valueOf(isORquery)}}));
		}
		else {
			remove(ATTRIBUTENAME);
		}
	}

	/**
	 * Enforce fact that AttributeDescription is string
	 * @param s the AttributeType
	 * Description.
	 *
	 */

	public void setAttributeDescription(String s) {
		if(s != null && s.length()>0)
			put(ATTRIBUTEDESCRIPTION, s);
		else
			remove(ATTRIBUTEDESCRIPTION);
	}

	/**
	 *
	 * @param opVal the two dimension array that represents the description.
	 */
	public void setAttributeDescription(String[][] opVal, boolean isORquery) {
		if(opVal != null && opVal.length > 0) {
			put(ATTRIBUTEDESCRIPTION, IDataFactory.create(new Object[][]{{"opValue", opVal},{"isOR",Boolean.valueOf(isORquery)}}));
		}
		else {
			remove(ATTRIBUTEDESCRIPTION);
		}
	}

	/**
	 * Enforce fact that AttributeType is string
	 * @param s the AttributeType
	 * Type.
	 *
	 */

	public void setAttributeType(String s) {
		if(s != null && s.length()>0)
			put(ATTRIBUTETYPE, s);
		else
			remove(ATTRIBUTETYPE);
	}

	/**
	 *
	 * @param opVal the two dimension array that represents the Type.
	 */
	public void setAttributeType(String[][] opVal, boolean isORquery) {
		if(opVal != null && opVal.length > 0) {
			/* Override isORquery value if operator is not '='.
			 * So that an invalid condition like 'type=somevalue OR type<>someothervalue' is avoided.
			 */
			if(opVal != null){
				// Only the operator of the first row is checked. Any non-"=" operator forces AND,
				// even when the caller asked for OR.
				if(!opVal[0][0].equalsIgnoreCase("=")){
					isORquery = false;
				}
			}
			put(ATTRIBUTETYPE, IDataFactory.create(new Object[][]{{"opValue", opVal},{"isOR",Boolean.valueOf(isORquery)}}));
		}
		else {
			remove(ATTRIBUTETYPE);
		}
	}

	/**
	 * Enforce fact that Deleted is string
	 * @param s the AttributeType
	 * Deleted.
	 *
	 */

	public void setDeleted(String s) {
		if(s != null && s.length()>0)  {
			// Only "true" or "false" (case-insensitive) set a filter, stored as Integer 1 or 0.
			// Any other text drops the filter instead of failing.
			if (s.equalsIgnoreCase("true"))
				put(DELETED, 1);
			else if (s.equalsIgnoreCase("false"))
				put(DELETED, 0);
			else
				remove(DELETED);
		}
		else
			remove(DELETED);
	}

	/**
	 *
	 * @param opVal the two dimension array that represents the set of Deleted values.
	 */
	public void setDeleted(String[][] opVal, boolean isORquery) {
		if(opVal != null && opVal.length > 0) {
			// Each row is copied at the width of row 0, and only columns 0 and 1 are filled. Any
			// value other than "true" (case-insensitive) becomes "0", so "yes" is read as false.
			String[][] opValTemp = new String[opVal.length][opVal[0].length];
			for(int i=0; i<opVal.length;i++) {
				opValTemp[i][0] = opVal[i][0];
				if(opVal[i][1].equalsIgnoreCase("true"))
					opValTemp[i][1] = "1";
				else
					opValTemp[i][1] = "0";
			}

			put(DELETED, IDataFactory.create(new Object[][]{{"opValue", opValTemp},{"isOR",Boolean.valueOf(isORquery)}}));
		}
		else {
			remove(DELETED);
		}
	}

	/**
	 * Enforce fact that Persist is string
	 * @param s the AttributeType
	 * Persist.
	 *
	 */

	public void setPersist(String s) {
		if(s != null && s.length()>0)  {
			if (s.equalsIgnoreCase("true"))
				put(PERSIST, 1);
			else if (s.equalsIgnoreCase("false"))
				put(PERSIST, 0);
			else
				remove(PERSIST);
		}
		else
			remove(PERSIST);
	}

	/**
	 *
	 * @param opVal the two dimension array that represents the set of Persist values.
	 */
	public void setPersist(String[][] opVal, boolean isORquery) {
		if(opVal != null && opVal.length > 0) {
			//Convert input string values to equivalent integral values. 
			String[][] opValTemp = new String[opVal.length][opVal[0].length];
			for(int i=0; i<opVal.length;i++) {
				opValTemp[i][0] = opVal[i][0];
				if(opVal[i][1].equalsIgnoreCase("true"))
					opValTemp[i][1] = "1";
				else
					opValTemp[i][1] = "0";
			}

			put(PERSIST, IDataFactory.create(new Object[][]{{"opValue", opValTemp},{"isOR",Boolean.valueOf(isORquery)}}));
		}
		else {
			remove(PERSIST);
		}
	}

	/**
	 * Enforce fact that TimeInterval is int
	 * @param which the time interval type.
	 *
	 */

	public void setTimeInterval(int which) {
		// The number is stored as a string; getTimeIntervalType parses it back.
		put(TIME_INTERVAL,Integer.toString(which));
	}

	/**
	 * A null bound removes that bound, leaving an open-ended interval. The type is always switched
	 * to custom.
	 */
	public void setTimeInterval(Timestamp since,Timestamp until) {
		if (since != null) {
            put(TIME_SINCE,SQLWrappers.getTimestampAsUTCString(since));
        } else {
            remove(TIME_SINCE);
        }
        if (until != null) {
            put(TIME_UNTIL,SQLWrappers.getTimestampAsUTCString(until));
        } else {
            remove(TIME_UNTIL);
        }
        // -1 marks a custom interval
        put(TIME_INTERVAL,Integer.toString(-1));
    }


	/**
	 * @param relatedDocTypeID Related Doc TypeId.
	 */
	public void setRelatedDocTypeID(String relatedDocTypeID) {
		//Values are accumulated in an array by the String[][] variant.
		Object o = get(RELATEDDOCTYPEID);
		
		if(relatedDocTypeID != null && relatedDocTypeID.length() > 0) {
						
			// A single id is stored as an OR "=" entry, so it goes through the same accumulation
			// as the array form.
			setRelatedDocTypeID(new String[][]{{"=",relatedDocTypeID}}, true);			
			
		}
		else {
			if(o == null){
			remove(RELATEDDOCTYPEID);
        		}
        	}

		}
		
	
	/**
	 *
	 * @param opVal Related Doc Type Id array.
	 */
	public void setRelatedDocTypeID(String[][] opVal, boolean isORquery) {
		
		 // Entries accumulate across calls. Each non-empty call appends one {opValue,isOR} IData
		 // to the stored IData[]. Two calls therefore leave a two-element array, and each element
		 // becomes its own WHERE clause.
		 IData[] prevTypeIDs = (IData[])get(RELATEDDOCTYPEID);
		 if(opVal != null && opVal.length > 0) {
		 	 IData[] finalRelatedTypeIDs=null;
		 	 IData idataTobeAdded= IDataFactory.create(new Object[][]{{"opValue", opVal},{"isOR",Boolean.valueOf(isORquery)}});
		 	 ArrayList myArrList= new ArrayList();
			
			if (prevTypeIDs==null){//fresh addition
			finalRelatedTypeIDs = new IData[1];
			myArrList.add(idataTobeAdded);
			myArrList.toArray(finalRelatedTypeIDs);
			}
			else{
				//array needs to be expanded once for the new element to be put in
				finalRelatedTypeIDs = new IData[prevTypeIDs.length+1];
			  	//convert Array to ArrayList for ease of adding the new item
			  	List myList = Arrays.asList(prevTypeIDs);
			  	myArrList.addAll(myList);
			  	myArrList.add(idataTobeAdded);
			  	myArrList.toArray(finalRelatedTypeIDs);
			}
			
			put(RELATEDDOCTYPEID, finalRelatedTypeIDs);//put the created IData[] to the BDTypeAttributeQuery idata object
		}
		else {
			// An empty or null opVal never clears entries already stored; it only removes the key
			// when nothing was there before.
			if (prevTypeIDs==null || prevTypeIDs.length==0){//no array prior to this call
				remove(RELATEDDOCTYPEID);
			}
		}
	}
	
		

	public Object getAttributeID() {
		return get(ATTRIBUTEID);
	}

	public Object getAttributeName() {
		return get(ATTRIBUTENAME);
	}

	public Object getAttributeDescription() {
		return get(ATTRIBUTEDESCRIPTION);
	}

	public Object getAttributeType() {
		return get(ATTRIBUTETYPE);
	}

	public Object getDeleted() {
		return get(DELETED);
	}

	public Object getPersist() {
		return get(PERSIST);
	}

	public Object getRelatedDocTypeID() {
		return get(RELATEDDOCTYPEID);
	}

	/**
	 * Get the time interval within which to search for Document attributes.
	 * @return a Timestamp[] of two elements. The first element
	 * represents the lower bound for time interval and the second
	 * element represents the upper bound for time interval. Either
	 * or both element can be null which signifies it as "no bound".
	 * If the lower bound and upper bound is the same, it signifies
	 * exactly that time instance.
	 */

	public Timestamp[] getTimeInterval() {
        // Type 0 means no time filter and returns null. Type -1 reads the stored Since and Until
        // strings. Any other type is computed by generateTimeInterval.
        int type = getTimeIntervalType();

        if (type == 0) {
            return null;

        } else if (type == -1) {
            Timestamp[] interval = new Timestamp[2];
            String since = getString(TIME_SINCE);
            String until = getString(TIME_UNTIL);
            // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f] form and throws
            // IllegalArgumentException on anything else.
            interval[0]  = (since == null) ? null : Timestamp.valueOf(since);
            interval[1]  = (until == null) ? null : Timestamp.valueOf(until);
            return interval;
        }
        return generateTimeInterval(type);

    }

	/**
	 * Get the time interval type. This is set when
	 * the user requests that the received documents are
	 * searched for within some time interval. The
	 * time interval can be one of many provided
	 * or a custom one can be used.
	 * @return the interval type; 0 if none has been
	 * specified yet, -1 for a custom interval.
	 */
	public int getTimeIntervalType() {
		String intervalType = (String)get(TIME_INTERVAL);
		// A stored value that is not an integer makes parseInt throw NumberFormatException.
		return (intervalType == null) ? 0 : Integer.parseInt(intervalType);
	}


	public void setAttributeNameVisible(boolean b) {
		setVisible(ATTRIBUTENAME, b);
	}

	public void setAttributeIDVisible(boolean b) {
		setVisible(ATTRIBUTEID, b);
	}

	public void setAttributeDescriptionVisible(boolean b) {
		setVisible(ATTRIBUTEDESCRIPTION, b);
	}

	public void setAttributeTypeVisible(boolean b) {
		setVisible(ATTRIBUTETYPE, b);
	}

	public void setTimestampVisible(boolean b) {
		setVisible(TIMESTAMP, b);
	}

	public void setDeletedVisible(boolean b) {
		setVisible(DELETED, b);
	}

	public void setPersistVisible(boolean b) {
		setVisible(PERSIST, b);
	}

	public boolean isAttributeNameVisible() {
		return getVisible(ATTRIBUTENAME);
	}

	public boolean isAttributeIDVisible() {
		return getVisible(ATTRIBUTEID);
	}

	public boolean isAttributeDescriptionVisible() {
		return getVisible(ATTRIBUTEDESCRIPTION);
	}

	public boolean isAttributeTypeVisible() {
		return getVisible(ATTRIBUTETYPE);
	}

	public boolean isDeletedVisible() {
		return getVisible(DELETED);
	}

	public boolean isPersistVisible() {
		return getVisible(PERSIST);
	}

	public boolean isTimestampVisible() {
		return getVisible(TIMESTAMP);
	}

	/**
	 * The list is never given a duplicate entry. Showing a column that is already shown, or hiding
	 * one that is already hidden, changes nothing.
	 */
	protected void setVisible(String which, boolean show) {
		Vector shows = (Vector)get(SHOWS);
		int idx = shows.indexOf(which);
		if (idx < 0) {

			if (show)

			shows.addElement(which);
		}
		else {
			if (!show)

			shows.removeElement(which);
		}
	}

	protected boolean getVisible(String which) {
		Vector shows = (Vector)get(SHOWS);
		return shows.contains(which);
	}



	/***********************************************
	 ***********************************************
	 * Sort Columns
	 ***********************************************
	 ***********************************************/

	/**
	 * Set the column to sort by.
	 * If multiple columns are used,
	 * the first column in the set is
	 * the primary sort column.
	 *
	 * @param columnOrder a 2-dimensional array
	 * of column sort order, such as
	 * { {foo, ASC}, {bar, DESC} }, meaning
	 * sort by ascending order of foo, followed
	 * by descending order of bar.
	 */
	public void setSortColumns(String[][] columnOrder) {
		if(columnOrder==null || columnOrder.length==0){
			remove(SORTS);
		}
		else {
			put(SORTS, columnOrder);
		}
	}

	/**
	 * Get current setting for which column(s)
	 * to sort by and if they
	 * are sorted in ascending or descending order.
	 *
	 * See setSortColumn(String,boolean)
	 *
	 * @return a 2-dimensional array in which the first
	 * dimension is the column order and the second
	 * dimension is {SortColumn, Sort Order}. eg.,
	 * { {foo, ASC}, {bar, DESC} } means to sort by
	 * ascending order of foo, followed
	 * by descending order of bar.
	 *
	 * If no sort columns have been set, null is returned.
	 *
	 */
	public String[][] getSortColumns() {
		String[][] sort = (String[][])get(SORTS);
		return sort;
	}

	public void clearSortColumns() {
		remove(SORTS);
	}

	public void setSortColumn(String col, boolean asc) {
		// This replaces any multi-column sort with a single column.
		put(SORTS, new String[][] { {col, (asc)?"ASC":"DESC"}});
	}

	/**
	 * Get current setting for which column to sort by.
	 *
	 * @return String
	 *
	 */
	public String getSortColumn() {
		String[][] sort = (String[][])get(SORTS);
		// Only the first row is read; later sort columns are ignored here.
		return (sort==null)? null : sort[0][0];
	}

	/**
	 *
	 * @return boolean
	 * <ul>
	 * <li><code>true</code> if sort column is sorted in ascending order. </li>
	 * <li><code>false</code> if sort column is sorted in
	 * descending order. </li>
	 * </ul>
	 */
	public boolean isSortAscending() {
		String[][] sort = (String[][])get(SORTS);
		// This is true only when the first row's direction is exactly "ASC"; case matters here.
		return (sort != null && sort[0][1].equals("ASC"));
	}

	public void clearSortColumn() {
		remove(SORTS);
	}


	/***********************************************
	 ***********************************************
	 * Processing / Analyzing / Constructing Query
	 ***********************************************
	 ***********************************************/

	static final String[] TABLES_LEFT = {
		BIZDOCATTRIBUTEDEF_TBL
	};

	static final String[][] TABLES_RIGHT = {
	};

	static final String[] COLUMNS = {
		"bdadef.AttributeID",
		"bdadef.AttributeName",
		"bdadef.AttributeDescription",
		"bdadef.AttributeType",
		"bdadef.Deleted",
		"bdadef.Persist",
		"bdadef.LastModified"
	};

	protected Vector from_tables = null;
	protected Vector join_clauses = null;

	public void preSql() {

		// This must run before toSql, since getTableClause reads from_tables.
		from_tables = new Vector();
		from_tables.addElement("BizDocAttributeDef bdadef");

	}

	public String toSql() {
		return toSql(false);
	}

	public String toSql(boolean agg) {
		return super.toSql();
	}


	protected Vector getColumns() {
		Vector v = new Vector();

		// AttributeID is always selected, whatever the visibility flags say. The order here must
		// match getVisibleColumns so that names line up with result columns.
		v.addElement("bdadef.AttributeID");
		if (isAttributeNameVisible())
			v.addElement("bdadef.AttributeName");
		if (isAttributeDescriptionVisible())
			v.addElement("bdadef.AttributeDescription");
		if (isAttributeTypeVisible())
			v.addElement("bdadef.AttributeType");
		if (isDeletedVisible())
			v.addElement("bdadef.Deleted");
		if (isPersistVisible())
			v.addElement("bdadef.Persist");
		if (isTimestampVisible())
			v.addElement("bdadef.LastModified");

		return v;
	}

	protected String getTableClause() {

		// Tables are tab-indented and comma-separated. Example: two tables A and B give
		// "\tA,\n\tB".
		StringBuffer buf = new StringBuffer("\t");
		for (int i=0; i<from_tables.size(); ++i) {
			buf.append((String)from_tables.elementAt(i));
			if (i < from_tables.size()-1) {
				buf.append(",\n\t");
			}
		}
		return buf.toString();
	}

	protected Vector getJoinClauses() {
		return join_clauses;
	}

	protected Vector getWhereClauses() {

		// return Vector containing clauses
		// with conditionals already prepended

		Vector clauses = new Vector();
		Object o;

		// AttributeID is matched without the extra flags that the text columns pass to
		// generateClause.
		if ((o = get(ATTRIBUTEID)) != null) {
			clauses.addElement(Query.generateClause("bdadef.AttributeID", o, false));
		}

		if ((o = get(ATTRIBUTENAME)) != null)
			clauses.addElement(Query.generateClause("bdadef.AttributeName", o, true, true));

		if ((o = get(ATTRIBUTEDESCRIPTION)) != null)
			clauses.addElement(Query.generateClause("bdadef.AttributeDescription", o, true, true));

		if ((o = get(ATTRIBUTETYPE)) != null)
			clauses.addElement(Query.generateClause("bdadef.AttributeType", o, true, true));

		// Deleted and Persist hold 1 or 0 and therefore use numeric comparison.
		if ((o = get(DELETED)) != null)
			clauses.addElement(Query.generateNumericClause("bdadef.Deleted", o));

		if ((o = get(PERSIST)) != null)
			clauses.addElement(Query.generateNumericClause("bdadef.Persist", o));

		if ((o = get(RELATEDDOCTYPEID)) != null)
			 //add the clause for the related doc type ID
			 this.createRelatedDocIdClause(o,clauses);
			
			
		return clauses;
	}

	/**
	 * Builds one clause per accumulated RELATEDDOCTYPEID entry, each tested against
	 * BizDocTypeAttribute through a correlated subquery on AttributeID. The operator in the first
	 * row of an entry decides how the whole entry is treated. Input that is not an IData[] adds no
	 * clause.
	 */
	private void createRelatedDocIdClause(Object o,Vector clauses){
		
			if(o instanceof IData[]){//if condition to check if data for RELATEDDOCTYPEID is present as an array
				IData[] relatedDocIDs= (IData[])o;
				
				//logic to specify the table and where condition here
				for(int j=0;j<relatedDocIDs.length;j++){
					
					StringBuffer strbuf = new StringBuffer(" ");
					boolean isOR = (ValuesEmulator.getBoolean(relatedDocIDs[j], "isOR"));
					String[][] opValue = (String[][]) ValuesEmulator.get(relatedDocIDs[j], "opValue");
					boolean isEquals = true;
					if ("=".equals(opValue[0][0]))
						isEquals = true;
					else if ("<>".equals(opValue[0][0]))
						isEquals = false;

					// An OR entry with "=" becomes a single EXISTS, and generateClause expands all
					// of its values inside it. Example: {{"=","A"},{"=","B"}} with isOR gives one
					// EXISTS whose TypeID clause covers both A and B.
					if (isOR && isEquals) {//If it is an OR query with positive values 
						strbuf.append("EXISTS (select 1 from BizDocTypeAttribute bdta\n\t");
						strbuf.append("WHERE \n\t");
						strbuf.append("bdadef.AttributeID=bdta.AttributeID");
						strbuf.append(" AND \n\t");
						strbuf.append(Query.generateClause("bdta.TypeID", relatedDocIDs[j], false));
						strbuf.append(")");
						clauses.addElement(strbuf.toString()); 
					} else { //It is an OR query with negative values or an AND query
						// Every other entry gets one EXISTS or NOT EXISTS per value, each rebuilt
						// as a single "=" test so that the negation sits on the subquery. The
						// pieces are joined inside one pair of parentheses.
						String value = null;
						String existsClause = null;
						
						if (isEquals)
							existsClause = "EXISTS ";
						else
							existsClause = "NOT EXISTS ";

						for (int i = 0; i<opValue.length; i++) {
							value = opValue[i][1];
							String[][] opVal = new String[1][2];
							opVal[0][0] = "=";
							opVal[0][1] = value;
							// Joiner choice. An OR entry with "<>" uses AND, so
							// {{"<>","A"},{"<>","B"}} gives (NOT EXISTS(..A..) AND NOT
							// EXISTS(..B..)). An AND entry with "<>" uses OR. An AND entry with
							// "=" uses AND.
							if (i > 0) {
								if (isOR) { //OR query of negative values
									if ("<>".equals(opValue[0][0]))
										strbuf.append(" AND \n\t");
									else
										strbuf.append(" OR \n\t");
								} else { //AND query
									if ("<>".equals(opValue[0][0]))
										strbuf.append(" OR \n\t");
									else
										strbuf.append(" AND \n\t");
								}
							}
							if (i == 0)
								strbuf.append("(");
							
							strbuf.append(existsClause);
							strbuf.append("(select 1 from BizDocTypeAttribute bdta\n");
							strbuf.append("\t WHERE \n");
							strbuf.append("\t bdadef.AttributeID=bdta.AttributeID");
							strbuf.append(" AND \n\t");
							strbuf.append(Query.generateClause("bdta.TypeID", IDataFactory.create(new Object[][]{{"opValue", opVal},{"isOR",Boolean.valueOf(isOR)}}), false));
							strbuf.append(")");
							
							if (i == opValue.length-1)
								strbuf.append(")");
						}
						clauses.addElement(strbuf.toString()); 
					}
				}
			//logic to specify the table and where condition ends here
			}
				

	}

	protected Vector getNormalizedTimestamps(Timestamp[] time) {

		Vector clauses = new Vector();
		String t1 = "";
		String t2 = "";

		if (time != null) {

			int type = getTimeIntervalType();

			// For types other than 1 and 2, the Timestamp's own toString text is used as-is. When
			// tn.db.TNLocalDateFormat is "true", that text is read as UTC and rewritten in the
			// JVM's local zone. A parse failure keeps the original text.
			if (type != 1 && type != 2) {

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
				SimpleDateFormat gmt_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				gmt_TZ.setTimeZone(TimeZone.getTimeZone("UTC"));

				if (time[0] != null) {
					t1 = time[0].toString();
					//HACK: use old '61 behavior of formatting time locally
					if (actAsTN61.equalsIgnoreCase("true")) {
						try {
							Date d1 = gmt_TZ.parse(t1);
							t1 = sdf.format(d1);
						} catch (ParseException jtpe) {}
					}
					// Both bounds are inclusive and use the JDBC {ts '...'} escape.
					clauses.addElement("bdadef.LastModified" + " >= {ts '" + t1 + "'}");
				}

				if (time[1] != null) {
					t2 = time[1].toString();
					//HACK: use old '61 behavior of formatting time locally
					if (actAsTN61.equalsIgnoreCase("true")) {
						try {
							Date d1 = gmt_TZ.parse(t2);
							t2 = sdf.format(d1);
						} catch (ParseException jtpe) {}
					}
					clauses.addElement("bdadef.LastModified" + " <= {ts '" + t2 + "'}");
				}
			} else {

				// For types 1 and 2, the Timestamp is formatted in UTC unless
				// tn.db.TNLocalDateFormat is "true", in which case it stays in local time.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String actAsTN61 = System.getProperty("tn.db.TNLocalDateFormat", "false");
				if (!actAsTN61.equalsIgnoreCase("true")) {
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				}

				if (time[0] != null) {
					t1 = sdf.format(time[0]);
					clauses.addElement("bdadef.LastModified" + " >= {ts '" + t1 + "'}");
				}

				if (time[1] != null) {
					t2 = sdf.format(time[1]);
					clauses.addElement("bdadef.LastModified" + " <= {ts '" + t2 + "'}");
				}
			}
		}
		return clauses;
	}

	protected String getPostSql() {
		StringBuilder postSql = new StringBuilder();
		// Other WHERE conditions precede this text, so it joins with AND. Otherwise it opens the
		// WHERE itself. BDASystem = 0 is always appended, so system attributes are never returned.
		if( getWhereClauses().size() > 0 || getDateRangeWhereClauses().size()>0){
			postSql.append(" AND ");

		}
		else{
			postSql.append("WHERE\n");
			if(indentSql)
				postSql.append("\t");
		}
		//Exclude system attributes

		postSql.append(" (BDASystem = 0) \n");

		// ORDER BY follows the WHERE text, so it must be appended last.
		String sortSql = getSort();
		if (sortSql != null) {
			postSql.append(sortSql);
		}
		return postSql.toString();
	}

	protected String getSort() {

		final String[][] sorts = (String[][])get(SORTS);

		if (sorts == null || sorts.length == 0) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		String col = null;

		// A sort row is skipped when its column is unknown, its column is not visible, or its
		// direction is not ASC or DESC. If every row is skipped, null is returned and no ORDER BY
		// is emitted.
		for (int i=0; i<sorts.length; ++i) {

			col = getStandardColSort(sorts[i][0], sorts[i][1]);

			if (col == null) {
				continue;
			}

			if (first) {
				sb.append("ORDER BY\n\t");
				sb.append(col);
				first = false;
			}
			else {
				sb.append(",\n\t");
				sb.append(col);
			}
		}

		if (sb.length() > 0)
			return sb.toString();
		else
			return null;
	}

	public String[] getVisibleColumns() {
		Vector v = new Vector();
		// AttributeID is always listed first, in the same order that getColumns uses.
		v.addElement(ATTRIBUTEID);
		if (isAttributeNameVisible())
			v.addElement(ATTRIBUTENAME);
		if (isAttributeDescriptionVisible())
			v.addElement(ATTRIBUTEDESCRIPTION);
		if (isAttributeTypeVisible())
			v.addElement(ATTRIBUTETYPE);
		if (isDeletedVisible())
			v.addElement(DELETED);
		if (isPersistVisible())
			v.addElement(PERSIST);
		if (isTimestampVisible())
			v.addElement(TIMESTAMP);

		String[] cols = new String[v.size()];
		v.copyInto(cols);
		return cols;
	}

	protected String getStandardColSort(String col, String dir) {

		if (col == null) {
			return null;
		}
		dir = getSortDirection(dir);
		if (dir == null) {
			return null;
		}
		// AttributeID is always selectable, so it needs no visibility check. Every other column
		// must be visible to be sorted on.
		if (col.equals(BDTypeAttributeQuery.ATTRIBUTEID)) {
			return "bdadef.AttributeID " + dir;
		}
		else if (col.equals(BDTypeAttributeQuery.ATTRIBUTENAME)) {
			if (!isAttributeNameVisible())
				return null;
			return "bdadef.AttributeName " + dir;
		}
		else if (col.equals(BDTypeAttributeQuery.ATTRIBUTEDESCRIPTION)) {
			if (!isAttributeDescriptionVisible())
				return null;
			return "bdadef.AttributeDescription " + dir;
		}
		else if (col.equals(BDTypeAttributeQuery.ATTRIBUTETYPE)) {
			if (!isAttributeTypeVisible())
				return null;
			return "bdadef.AttributeType " + dir;
		}
		else if (col.equals(BDTypeAttributeQuery.DELETED)) {
			if (!isDeletedVisible())
				return null;
			return "bdadef.Deleted " + dir;
		}

		else if (col.equals(BDTypeAttributeQuery.PERSIST)) {
			if (!isPersistVisible())
				return null;
			return "bdadef.Persist " + dir;
		}
		else if (col.equals(BDTypeAttributeQuery.TIMESTAMP)) {
			if (!isTimestampVisible())
				return null;
			return "bdadef.LastModified " + dir;
		}
		return null;
	}

	private static String getSortDirection(String dir) {
		// A null or blank direction yields "", giving "col " with the database's default order.
		// Null is reserved for unrecognized text.
		if (dir == null) {
			return "";
		}
		String d = dir.trim();
		if (d.length() == 0) {
			return "";
		}
		if (d.equalsIgnoreCase("ASC")) {
			return "ASC";
		}
		if (d.equalsIgnoreCase("DESC")) {
			return "DESC";
		}
		return null;
	}

}
