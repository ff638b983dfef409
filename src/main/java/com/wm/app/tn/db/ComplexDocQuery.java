package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Defines a complex query for business documents.
 */

public class ComplexDocQuery
	extends SimpleDocQuery {
		
	
	// Variables that hold the attribute Queries
	 static final String ATTRIB_Q = "AttribQueries";
	
	// Variables that hold the attributes to show
	 static final String SHOWS = "Shows";
	
     //Variables that holds aggegate query
	 static final String AGG_QRY = "AggregatingQuery";
	
	 static final String GROUP_BY = "GROUP BY d.SenderID, d.ReceiverID";
	
	 private Values fake_tables;
	 private Values fake_columns;
	 private Vector<String>    sel_columns;	
	
	 /**
	  * With fill false the map stays empty; create uses this, and the getters then return null.
	  */
	 protected ComplexDocQuery(boolean fill) {
		super(fill);
		if (fill) {
			put(ATTRIB_Q, new Vector<>());
			put(SHOWS, new Hashtable());
			// No aggregate is set at first, so getAggregatingInfo returns null.
			put(AGG_QRY, null); 
			
			// The default sort has no column and DESC, so getSort finds no column and falls back
			// to the timestamp order.
			String[][] order = {{null, "DESC"}}; 
			put("SortBy", order);	    
		}
	 }
	
	 /**
	  * Constructor.
	  */
	 public ComplexDocQuery() {
		this(true);
	 }
	
	
	 final Vector<String> getQueries() {return (Vector) get(ATTRIB_Q);}
	 final Hashtable     getShows() {return (Hashtable)     get(SHOWS);}
	
	
	 // Query
	
	
	 /**
	  * Sets an attribute query.
	  *
	  * @param idx		Query index position
	  * @param attrib	Attribute to set query on
	  * @param op		Operation to query on
	  * @param val		Value to query on
	  */
	 public void setAttributeQuery(int idx, BizDocAttribute attrib, String op, String val) {
		 Vector v = getQueries();
		 // Growing the vector leaves null slots below idx, which preSql and getWhereClauses skip.
		 if (idx >= v.size())
		 v.setSize(idx+1);
			
		 Object[] qdata = new Object[5];
		 qdata[0] = attrib;
		 qdata[1] = op;
		 qdata[2] = val;
		 // Slot 3 stays empty until preSql puts the table alias there; "true" makes this criterion
		 // join with OR.
		 qdata[4] = "true";
			
		 v.setElementAt(qdata, idx);
	}
	public void setAttributeQuery(int idx, BizDocAttribute attrib, String op, String val, String isORQuery) {
		Vector v = getQueries();
		if (idx >= v.size())
			v.setSize(idx+1);
			
		Object[] qdata = new Object[5];
		qdata[0] = attrib;
		qdata[1] = op;
		qdata[2] = val;
		qdata[4] = isORQuery;

		v.setElementAt(qdata, idx);
	}
	
	/**
	 * <code>getAttributeQuery</code> returns the attribute query
	 * at idx.
	 * 
	 * @param idx The position in the query vector
	 * @return a string array representing the query: attr, op, val
	 * or null if that position has not been set.
	 */
	public String[] getAttributeQuery(int idx) {
		Vector v = getQueries();
		if(idx >= 0 && idx < v.size()){
			Object[] qdata = (Object[])v.elementAt(idx);
			if(qdata == null)
				return null;
			// Slot 3, the table alias, is left null in the copy.
			String[] sdata = new String[5];
			sdata[0] = ((BizDocAttribute)qdata[0]).getId();
			sdata[1] = (String)qdata[1];
			sdata[2] = (String)qdata[2];
			sdata[4] = (String)qdata[4];
			return sdata;
		}
		return null;
	}
	
	/**
	 * <code>clearAttributeQueries</code> removes all 
	 * attribute queries.
	 */
	public void clearAttributeQueries(){
		getQueries().removeAllElements();
	}
	
	/**
	 * <code>clearAttributeQuery</code> removes the query
	 * at index idx
	 * @param idx The position in the query vector to clear
	 */
	public void clearAttributeQuery(int idx){
		Vector v = getQueries();
		if(idx < 0 || idx >= v.size())
			return;
		// keep the positions of the following queries
		v.setElementAt(null, idx);
	}	 
		
	 // Sort / Show / Hide 
	
    // This messes with the hidden/visible status AND with the list of
    // predefined attributes that should be displayed in the search result
    // list/grid.
	 void setVisible(String which, boolean vis) {
		 //if false get rid of attribute from show list
		 if (vis==false) {
			 Hashtable shows = getShows();
			 if (shows.containsKey(which)) {
				shows.remove(which);
			}
		}
		super.setVisible(which, vis);
	}
	
	 /**
	  * Suppress the specified attribute.
	  *
	  * @param	attrib		Attribute to suppress
	  */
	 public void hideAttribute(BizDocAttribute attrib) {
		String id = attrib.getId();
		setVisible(id, false);
	}
	
	/**
	  * Adds the specified attribute to the list of attributes to be displayed when the query is executed.
	  *
	  * @param	attrib		Attribute to show
	  */
	
	 public void showAttribute(BizDocAttribute attrib) {
		String id = attrib.getId();
		setVisible(id, true);
		Hashtable shows = getShows();
		shows.put(id, attrib);
	}
	
	 /**
	  * Returns an array of IDs for attributes to be shown.
	  *
	  * @return	An array of IDs for all attributes to be shown.
	  */
	
	public String[] getShownAttributes() {
		Hashtable shows = getShows();
		if (shows == null)
			return null;
		
		String[] sdata = new String[shows.size()];
		int i = 0;
		for (Enumeration e = shows.keys(); e.hasMoreElements();) {
			sdata[i++] = (String) e.nextElement();
		}
		return sdata;
	}
	
	 public void setSortColumn(BizDocAttribute att, boolean asc) {
		super.setSortColumn(att.getId(), asc);
	}
	
	 // Aggregating Query
	
	 /**
	  * Specifies a count-based aggregating query.
	  *
	  * @param	pid 		Partner profile ID
	  */
	
	 public void setAggregatingInfo(String pid) {
		setAggregatingInfo(pid, null, null);
	}
	
	 /**
	  * Specifies an aggregating query that performs the specified statistical function
	  * (AVG, MIN, MAX, SUM, etc.) on an attribute.
	  *
	  * @param	pid 		Partner profile ID
	  * @param	attrib		Attribute
	  * @param	func		Function
	  */
	
	public void setAggregatingInfo(String pid, BizDocAttribute attrib, String func) {
		put(AGG_QRY, new Object[]{pid, attrib, func});
	}
	
	 /**
	  * Returns any specified aggregating query and attribute.
	  *
	  * @return The aggregating query and attribute.
	  */
	
	 public String[] getAggregatingInfo() {
		Object[] agg = (Object[])get(AGG_QRY);
		 // A missing or malformed entry gives null; the attribute id is null for a count-only
		 // aggregate.
		 if (agg==null || agg.length!=3)
			return null;

		BizDocAttribute attrib = (BizDocAttribute)agg[1];
		return agg == null ? null : new String[]{(String)agg[0], attrib == null? null : attrib.getId(), (String)agg[2]};
	}
	
	// Generating SQL
	public String toAggregatingSql() {
		return toSql(true); 
	}
	
	/**
	 * Generates a SQL equivalent of this query.
	 *
	 * @param agg True if an aggregating query is required.
	 *
	 * @return The generated SQL.
	 */
	public String toSql(boolean agg) {
		// preSql and getColumns read this flag, so it must be set before the base class builds the
		// SQL.
		doAgg = agg;
		String sql=super.toSql(agg);

		return sql;
	}
	private boolean doAgg = false;
	/**
	 * Rebuilds all aliases and lists on every call, so a query can be turned into SQL more than
	 * once.
	 */
	public void preSql() {
		fake_tables = new Values();
		fake_columns = new Values();
		sel_columns = new Vector<>();
		from_tables = new Vector<>();
		join_clauses = new Vector<>();

		Vector<String> ora_jointables = new Vector<>();
		
		if(!doAgg)
		{
			if(isMessageTypeVisible()){
				from_tables.addElement("BizDocTypeDef t");
				join_clauses.addElement("d.DocTypeID = t.TypeID");
			}	    
			if(isSenderVisible()){
				from_tables.addElement("Partner s");
				join_clauses.addElement("d.SenderID = s.PartnerID");	  	
			}
			if(isReceiverVisible()){
				from_tables.addElement("Partner r");
				join_clauses.addElement("d.ReceiverID = r.PartnerID");	  	
			}
			if(Config.isMWS()) {
				if((isSenderProfileGroupVisible() || get("SenderProfileGroup") != null)) {
					if(Datastore.DBTYPE == Datastore.DBTYPE_ORA) {							
						from_tables.addElement("ProfileGroup pg");
						from_tables.addElement("PartnerProfileGroup ppg");
						if(!isSenderVisible())
							from_tables.addElement("Partner s");
						// For the profile groups Oracle joins from the sender partner, so "Partner
						// s" is added here if the sender column did not add it already.
						join_clauses.addElement("s.PartnerID = ppg.PartnerID(+)");
						join_clauses.addElement("ppg.GroupID = pg.GroupID(+)");
					} else {
						//Remove Partner s if already added
						if( from_tables.contains("Partner s"))
							from_tables.remove("Partner s");
						// The partner and profile-group tables are joined inside one outer-join
						// escape, so any plain "Partner s" added above is removed first to keep
						// the alias from appearing twice.
						from_tables.addElement("{ oj Partner s LEFT OUTER JOIN PartnerProfileGroup ppg ON s.PartnerID = ppg.PartnerID LEFT OUTER JOIN ProfileGroup pg ON ppg.GroupID = pg.GroupID}");
					}
				}
				if((isReceiverProfileGroupVisible() || get("ReceiverProfileGroup") != null)) {
					if(Datastore.DBTYPE == Datastore.DBTYPE_ORA) {							
						from_tables.addElement("ProfileGroup pg1");
						from_tables.addElement("PartnerProfileGroup ppg1");
						if(!isReceiverVisible())
							from_tables.addElement("Partner r");
						join_clauses.addElement("r.PartnerID = ppg1.PartnerID(+)");
						join_clauses.addElement("ppg1.GroupID = pg1.GroupID(+)");
					} else {
						//Remove Partner r if already added
						if( from_tables.contains("Partner r") )
							from_tables.remove("Partner r");
						// Same as for the sender: "Partner r" is replaced by one outer-join escape
						// that brings in the receiver's profile groups.
						from_tables.addElement("{ oj Partner r LEFT OUTER JOIN PartnerProfileGroup ppg1 ON r.PartnerID = ppg1.PartnerID LEFT OUTER JOIN ProfileGroup pg1 ON ppg1.GroupID = pg1.GroupID}");
					}
				}
			}
		}

		int table_count = 0;
		// Do the attribute queries
		Vector queries = getQueries();
		Vector<String> tmp_tbls = new Vector<>();
                
		// create a new vector with the left tables, used for outer joins!
		Vector<String> left_tables = new Vector<>();

		for(int i = 0; i < queries.size(); i++) {
			Object[] qdata = (Object[])queries.elementAt(i);
			if(qdata == null) {
				continue;
			}
 
			BizDocAttribute attrib = (BizDocAttribute)qdata[0];
			String a_id = attrib.getId();
            boolean criteriaOp = Boolean.valueOf((String)qdata[4]).booleanValue();
            String a_tbl = (String) fake_tables.get(a_id);
            // A new join alias is made when the attribute has none yet, or for each AND-combined
            // INCLUDES criterion, so that every such criterion gets its own join row; otherwise a
            // repeated attribute reuses the alias already in fake_tables.
            if((a_tbl == null)|| ((table_count < queries.size()) && (!criteriaOp) && qdata[1].equals("INCLUDES")))	{
	            // An AND-combined IS NOT NULL on a list attribute gets no join and no alias when
	            // other criteria exist, so qdata[3] keeps its earlier value and getSingleWhere may
	            // skip it.
	            if (attrib.isList() && qdata[1].equals("IS NOT NULL") && queries.size()>1 && (!criteriaOp)) {
	                continue;
				}
		
				a_tbl = "bda_" + Integer.toString(table_count);
				fake_tables.put(a_id, a_tbl);
				
				//Correct table name in case of Oracle DB.
				if( Datastore.DBTYPE == Datastore.DBTYPE_ORA ){
					if(attrib.isList()) {
						if (!Config.isMWSArchiveQuery())
						    tmp_tbls.addElement("BizDocArrayAttribute " + a_tbl);
						    else 
						    tmp_tbls.addElement("ARCHIVE_BizDocArrayAttribute " + a_tbl);
					} else {
						if (!Config.isMWSArchiveQuery())
						    tmp_tbls.addElement("BizDocAttribute " + a_tbl);
						    else 
						    tmp_tbls.addElement("ARCHIVE_BizDocAttribute " + a_tbl);
					}
				}
				
				if( Datastore.DBTYPE == Datastore.DBTYPE_ORA ){
					StringBuffer tmp_sql = new StringBuffer();
				    // Oracle's (+) marks the attribute side as optional, so documents without this
				    // attribute still match; with a LEFT OUTER JOIN elsewhere the same condition
				    // goes into the ON part.
				    tmp_sql.append("(d.DocID = ").append(a_tbl)
				    .append(".DocID(+) AND ").append(a_tbl)
				    .append(".AttributeID(+) = '").append(a_id)
				    .append("')");
				    join_clauses.addElement(tmp_sql.toString());
				} else {
					// LEFT OUTER JOIN 
					StringBuffer left = new StringBuffer();
					
					if(attrib.isList()) {
						if (!Config.isMWSArchiveQuery())
						    left.append("LEFT OUTER JOIN BizDocArrayAttribute ");
						    else 
						    left.append("LEFT OUTER JOIN ARCHIVE_BizDocArrayAttribute ");
					} else {
						if (!Config.isMWSArchiveQuery())
						    left.append("LEFT OUTER JOIN BizDocAttribute ");
						    else 
						    left.append("LEFT OUTER JOIN ARCHIVE_BizDocAttribute ");
					}
					
					left.append(a_tbl);
					
					// append on + AttributeID
					String onExpr = " ON d.DocID = "+ a_tbl + ".DocID AND "+ a_tbl+ ".AttributeID = '"+a_id+"'";
					
					left.append(onExpr);
					
					left_tables.addElement(left.toString());					
				}
				
				if(getVisible(a_id)) {
					String tbl_ref = getAttributeRef(a_tbl, attrib);
					StringBuffer col = new StringBuffer();
					col.append(tbl_ref).append(" AS \"");

					String attribName = attrib.getName();
					// Oracle identifiers are at most 30 characters, so the quoted alias is cut to
					// that length.
					if( Datastore.DBTYPE == Datastore.DBTYPE_ORA && attribName.length() > 30)
						attribName = attribName.substring(0,30);

					// List columns for AND criteria get the counter as a suffix, so two joins on
					// one list attribute give distinct names such as "Items0" and "Items1".
					if(attrib.isList() && !criteriaOp)
						col.append(attribName).append(table_count).append("\"");
					else
						col.append(attribName).append("\"");

					sel_columns.addElement(col.toString());
					
					if(attrib.isList() && !criteriaOp)
						fake_columns.put(a_id.concat(String.valueOf(table_count)), attrib.getName().concat(String.valueOf(table_count)));
					else
						fake_columns.put(a_id, attrib.getName());
					if(attrib.isDate()) {
						addTimestampColumn(attrib.getName());
					}
				}
			}
			// qdata[3] holds the alias that getSingleWhere later reads, so preSql must run before
			// the where clauses are built; a null alias makes that criterion produce no clause.
			qdata[3] = a_tbl;
			// table_count also moves for criteria that reuse an alias, so alias numbers can have
			// gaps, e.g. bda_0 then bda_2.
			table_count++;
			
		}


		// Aggregating queries
		if(doAgg) {
			if( Datastore.DBTYPE == Datastore.DBTYPE_ORA ) {
				ora_jointables.addElement("ActivityLog e");
				// Oracle form of the outer join to the activity log; the (+) on EntryType keeps
				// documents with no entry of type 0.
				join_clauses.addElement("(d.DocID = e.RelatedDocID(+))");
				join_clauses.addElement("(e.EntryType(+) = 0)");
			} else {
				StringBuffer oj = new StringBuffer();
				oj.append("LEFT OUTER JOIN ActivityLog e ON ");
				// SUM(1 + e.EntryType) in getColumns counts these joined rows; a document with no
				// matching entry gives NULL and adds nothing.
				oj.append("d.DocID = e.RelatedDocID ").append(" AND e.EntryType = 0");
				left_tables.addElement(oj.toString());
			}

			Object[] aggs = (Object[])get(AGG_QRY);
			if(aggs != null && aggs[1] != null) {
				 
				BizDocAttribute attrib = (BizDocAttribute)aggs[1];

				// string and list attributes cannot be aggregated
				if(attrib.isString() || attrib.isList())
					throw new IllegalArgumentException(SystemLog2.clientFormat(0, 2154));
                // Only reached for a non-string, non-list attribute; its alias is reused if a
                // criterion already joined it.
                String a_id = attrib.getId();
                String a_tbl = (String) fake_tables.get(a_id);
                if(a_tbl == null) {
                    a_tbl = "bda_" + Integer.toString(table_count++);
                    fake_tables.put(a_id, a_tbl);
                    
                    if (!Config.isMWSArchiveQuery()) 
					    tmp_tbls.addElement("BizDocAttribute " + a_tbl);
					    else 
					    tmp_tbls.addElement("ARCHIVE_BizDocAttribute " + a_tbl);

                    StringBuffer tmp_sql = new StringBuffer();
                    if( Datastore.DBTYPE == Datastore.DBTYPE_ORA ){
	                    tmp_sql.append("(d.DocID = ").append(a_tbl)
	                        .append(".DocID(+) AND ").append(a_tbl)
	                        .append(".AttributeID(+) = '").append(a_id)
	                        .append("')");
                    }else{
	                    // Outside Oracle this is a plain inner condition in WHERE, so documents
	                    // without the attribute drop out of the aggregate.
	                    tmp_sql.append("(d.DocID = ").append(a_tbl)
	                    .append(".DocID AND ").append(a_tbl)
	                    .append(".AttributeID = '").append(a_id)
	                    .append("')");
                    }

                    join_clauses.addElement(tmp_sql.toString());
                }
			}
		}

		// Process and setup the columns and tables to use
		else {
			boolean is_ORA_SYB = false;
			String  onExpr = null;
			Stack joinStack = null;
			// The stack and onExpr are not used further below.
			if( Datastore.DBTYPE == Datastore.DBTYPE_SYBASE ) {
				joinStack = new Stack();
			}
			Hashtable shows = getShows();
			for(Enumeration e=shows.keys(); e.hasMoreElements();) {
				String a_id = (String)e.nextElement();
				BizDocAttribute attrib = (BizDocAttribute)shows.get(a_id);

				// don't add tables for fake columns
				String a_tbl = (String)fake_tables.get(a_id);
				// A shown attribute that a criterion already joined keeps that alias and its
				// column, so it is not selected twice.
				if(a_tbl == null) {

					a_tbl = "bda_" + Integer.toString(table_count++);
					if( Datastore.DBTYPE == Datastore.DBTYPE_ORA ){
						if(attrib.isList()) {
							if (!Config.isMWSArchiveQuery())
							    ora_jointables.addElement("BizDocArrayAttribute " + a_tbl);
							    else 
							    ora_jointables.addElement("ARCHIVE_BizDocArrayAttribute " + a_tbl);
						} else {
							if (!Config.isMWSArchiveQuery())
						          ora_jointables.addElement("BizDocAttribute " + a_tbl);
						     else 
						          ora_jointables.addElement("ARCHIVE_BizDocAttribute " + a_tbl);

						}
						// Two separate Oracle outer-join conditions tie the alias to the document
						// and to this attribute id.
						join_clauses.addElement("(d.DocID = " + a_tbl +".DocID(+))");
						join_clauses.addElement(a_tbl + ".AttributeID(+) = '"+a_id+"'");
					} else {
						// LEFT OUTER JOIN 
						StringBuffer left = new StringBuffer();
					
						if(attrib.isList()) {
							if (!Config.isMWSArchiveQuery())
							    left.append("LEFT OUTER JOIN BizDocArrayAttribute ");
							    else 
							    left.append("LEFT OUTER JOIN ARCHIVE_BizDocArrayAttribute ");

						} else {
							if (!Config.isMWSArchiveQuery())
							   left.append("LEFT OUTER JOIN BizDocAttribute ");
							else 
							   left.append("LEFT OUTER JOIN ARCHIVE_BizDocAttribute ");
						}
						
						left.append(a_tbl);
						
						// append on + AttributeID
						onExpr = " ON d.DocID = "+ a_tbl + ".DocID AND "+ a_tbl+ ".AttributeID = '"+a_id+"'";
						
						left.append(onExpr);
						left_tables.addElement(left.toString());		
					}
					
			
					String tbl_ref = getAttributeRef(a_tbl, attrib);
					StringBuffer col = new StringBuffer();
					col.append(tbl_ref).append(" AS \"");
					col.append(attrib.getName()).append("\"");
					sel_columns.addElement(col.toString());
					fake_columns.put(a_id, attrib.getName());
					if(attrib.isDate()) {
						addTimestampColumn(attrib.getName());
					}
				}
			}

			// The delivery job table is joined when its status is shown or used as a filter.
			if(isTaskStatusVisible() || get("JobStatus") != null) {
				if( Datastore.DBTYPE == Datastore.DBTYPE_ORA ) {
				    if (!Config.isMWSArchiveQuery()) 
				          ora_jointables.addElement("DeliveryJob dj");
				          else 
				          ora_jointables.addElement("ARCHIVE_DeliveryJob dj");
					join_clauses.addElement("d.DocID = dj.DocID(+)");
				} else {
					if (!Config.isMWSArchiveQuery()) 
					    left_tables.addElement("LEFT OUTER JOIN DeliveryJob dj ON d.DocID = dj.DocID");
					    else 
					    left_tables.addElement("LEFT OUTER JOIN ARCHIVE_DeliveryJob dj ON d.DocID = dj.DocID");
				}
			}
		}
		// The base table d is added after the attribute tables were collected, and on Oracle the
		// extra joined tables follow it in FROM.
		if( Datastore.DBTYPE == Datastore.DBTYPE_ORA ){
		    if (!Config.isMWSArchiveQuery()) 
		          from_tables.addElement("BizDoc d");
		          else 
		          from_tables.addElement("ARCHIVE_BizDoc d");
			for(int i=0; i<ora_jointables.size(); i++) {
				from_tables.addElement(ora_jointables.elementAt(i));
			}
		} else {

			// if left tables is empty don't create the {oj ... left join ...} table.
			if(left_tables.size() < 1) {
				if (!Config.isMWSArchiveQuery())
				    from_tables.addElement("BizDoc d");
				    else 
				    from_tables.addElement("ARCHIVE_BizDoc d");
			} else {

                    // adding BizDoc d
				StringBuffer loj = new StringBuffer();

				if (!Config.isMWSArchiveQuery()) 
                    loj.append("{oj BizDoc d");
                    else 
                    loj.append("{oj ARCHIVE_BizDoc d");
          
                    for( int i=0; i<left_tables.size(); i++)	{
                    loj.append("\n\t").append(left_tables.elementAt(i));
				}
                loj.append("}");

                from_tables.addElement(loj.toString());
			}

		}

		// set up the sql data for the real SQL to build
		for(int i=0; i<tmp_tbls.size(); i++) {
			from_tables.addElement(tmp_tbls.elementAt(i));
		}
	}

	protected Vector getColumns() 
	{
		Vector columns = null;
		if(doAgg) {
			columns = new Vector();
			columns.addElement("d.SenderID AS SenderID");
			columns.addElement("d.ReceiverID AS ReceiverID");
			// DISTINCT is needed because the activity log join can give several rows per document.
			columns.addElement("COUNT(DISTINCT d.DocID) AS DocCount");
			columns.addElement("SUM(1 + e.EntryType) AS ErrCount");

			Object[] aggs = (Object[])get(AGG_QRY);
			if(aggs != null && aggs[1] != null) {
				BizDocAttribute attrib = (BizDocAttribute)aggs[1];
				String tbl = (String)fake_tables.get(attrib.getId());
				String tbl_ref = getAttributeRef(tbl, attrib);
				String func = (String)aggs[2];
				// The function name is put into the SQL as is, so only a letter followed by
				// letters, digits or underscores is allowed.
				if(!isSqlIdentifier(func))
					throw new IllegalArgumentException("Invalid aggregate function: " + func);
				StringBuffer col = new StringBuffer();
				col.append(func).append("(").append(tbl_ref).append(")");
				columns.addElement(col.toString());
			}
		}
		else {
			columns = super.getColumns();

			// append the fake column string
			for(int i=0; i<sel_columns.size(); i++) {
				columns.addElement(sel_columns.elementAt(i));
			}
		}

		return columns;
	}

    
	/**
	 * <code>getWhereClauses</code> returns a Vector containing the where
	 * clauses needed for the passed in query object. Each element in the vector
	 * will be a string value that has been parenthized.
	 *
	 * @return Vector containing parenthized String objects that represent
	 * a where clause.
	 */
	protected Vector getWhereClauses() {
		Vector clauses = super.getWhereClauses();
		
		Vector queries = getQueries();
		String bizAttr = null;
		String initialWhrClause = null;
		for(int i = 0; i < queries.size(); i++) {
			//default is true
			String isORQuery = " OR ";
			Object[] qry = (Object[])queries.elementAt(i);
			// A missing or blank flag keeps OR; "true" gives OR, any other text gives AND.
			if ( qry != null && (String) qry[4] != null && ! ((String) qry[4]).trim().equalsIgnoreCase("")  ) {
				if((String) qry[4]  != null && ((String) qry[4]).trim().equalsIgnoreCase("true")) {
					isORQuery =" OR ";	
				}
				else {
					isORQuery =" AND ";
				}
			}
			String whereclause = null;
                        
			if(qry != null) {
				whereclause = getSingleWhere(qry);
			}
                        
			// don't process empty where clauses
			if(whereclause != null) {

			// if we have the same attribute
				if(bizAttr != null && bizAttr.equalsIgnoreCase(((BizDocAttribute)qry[0]).getId())) {
                                      
					if(initialWhrClause != null ) {
						initialWhrClause = initialWhrClause + isORQuery + whereclause;
					} else {
						initialWhrClause = whereclause;
                    }
                                    
				} else if(bizAttr == null) {
					initialWhrClause = whereclause;
				} else {
					//add the stored clause(s) and make the incoming clause useless (for now)
					clauses.add("( " + initialWhrClause + " ) ");
					initialWhrClause = whereclause;
				}

				bizAttr = ((BizDocAttribute)qry[0]).getId();
			}
		}
		// don't forget the clause(s) still pending after the last query
		if(initialWhrClause != null) {
			clauses.add("( " + initialWhrClause + " ) ");
		}
		return clauses;
	}

	protected String getPostSql() {
		// The aggregate query groups by sender and receiver, matching the first two columns of
		// getColumns.
		return doAgg ? GROUP_BY: getSort();
	}
        
	// Parse the sort array and inspect the sql column names/values accordingly.
	protected String getSort() {
		String[][] sorts = (String[][]) get("SortBy");
		if (sorts == null || sorts.length == 0) 
			return null;
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		String col = null;
		String s_nm = null;
		for (int i = 0; i < sorts.length; i++) {
			String dir = sortDirection(sorts[i][1]);
			col = getStandardColSort(sorts[i][0], dir);
			// A column the base class does not know is looked up among the attribute columns and
			// sorted by its quoted alias.
			if(col == null && fake_columns != null) {
				// need to get the fake column names, and use those
				s_nm = (String)fake_columns.get(sorts[i][0]);
				if(s_nm != null)
					col = "\"" + s_nm + "\" " + dir;
			}
			if (col != null) {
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
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		else {
			// With no usable sort column the query falls back to newest first unless the system
			// property is set to something other than "true".
			String sort = System.getProperty("tn.db.sortDocTimestamp","true");      
			if (sort.equalsIgnoreCase("true")){  
				return "ORDER BY d.DocTimestamp DESC";  
			}
			else{
				return null;
			}	
		}
	}

	private static String sortDirection(String dir) {
		if (dir == null)
			return null;
		String d = dir.trim();
		// Only empty, ASC or DESC pass, since the direction is put into the SQL text; null gives
		// null.
		if (d.length() == 0 || d.equalsIgnoreCase("ASC") || d.equalsIgnoreCase("DESC"))
			return d;
		throw new IllegalArgumentException("Invalid sort direction: " + dir);
	}

	private static boolean isSqlIdentifier(String s) {
		if (s == null || s.length() == 0 || !Character.isLetter(s.charAt(0)))
			return false;
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_')
				return false;
		}
		return true;
	}

	private String getAttributeRef(String tbl, BizDocAttribute a) {
		StringBuffer ref = new StringBuffer();
		ref.append(tbl).append(".");
		if(a.isNumeric() || a.isNumberList())
			ref.append("NumberValue");
		else if(a.isDate() || a.isDateList() )
			ref.append("DateValue");
		else
			ref.append("StringValue");
		return ref.toString();
	}

    private String getAttributeRef(String tbl, BizDocAttribute a,String op) {
        String op_local = op;
		StringBuffer ref = new StringBuffer();
        op_local = getUnique(op_local);   
		ref.append(tbl).append(".");
		// For IS NULL and IS NOT NULL on a list the row number is tested, so the check is on
		// whether any element exists.
		if(a.isList() && 
                ( ("IS NULL".equals(op_local)) || 
                  "IS NOT NULL".equals(op_local))) {
			ref.append("SeqNumber");
		} else if(a.isNumeric() || a.isNumberList()){
			ref.append("NumberValue");
		} else if(a.isDate() || a.isDateList() ){
			ref.append("DateValue");
		} else if(a.isString() || a.isStringList()){
			ref.append("StringValue");
        }
		return ref.toString();
	}
    

	protected String getSingleWhere(Object[] qry) {
		BizDocAttribute a = (BizDocAttribute)qry[0];
		String op = (String)qry[1];
		String val = (String)qry[2];

		StringBuffer where = new StringBuffer();
		// if there is no table... then we skip this one
		if((String)qry[3] == null)
			return null;

        where.append(getAttributeRef((String)qry[3], a,op));
		where.append(" ");

		if(a.isDate()){
			where.append(generateComp(op, val, 2));
		}
		else if(a.isNumeric()){
			where.append(generateComp(op, val, 1));
		} else if( a.isString()){
            where.append(generateComp(op, val, 0));
        } else if( a.isStringList()){
            where.append(generateListComp(op, val, 0));
        } else if( a.isNumberList()){
            where.append(generateListComp(op, val, 1));
        } else if(a.isDateList()){
            where.append(generateListComp(op, val, 2));
        }
		return where.toString();
	}
	
	/**
	 * <code>getVisibleColumns</code> returns an enumeration of the column
	 * names which should be visible.
	 * @param agg An indicator of which type of query (aggregating or not) were talking about.
	 *
	 * @return An enumeration of the column which should be visible.
	 */
	public Enumeration getVisibleColumns(boolean agg){
		Vector v = new Vector();
		if(agg){
			v.addElement("SenderID");
			v.addElement("ReceiverID");
			v.addElement("DocCount");
			v.addElement("ErrCount");
			Object[] o = (Object[])get(AGG_QRY);
			if (o!=null && o[1]!=null)
			   v.addElement(((BizDocAttribute)o[1]).getName());
		} 
		else{		    
		    Enumeration cols = super.getVisibleColumns(agg);
		    while(cols.hasMoreElements()){
		        v.addElement(cols.nextElement());
		    }
			// Attribute columns exist only after preSql, so before any SQL is built none are
			// listed.
			if(fake_columns != null) {
				for(Enumeration e=fake_columns.elements(); e.hasMoreElements();) {
					Object obj = e.nextElement();
					v.addElement(obj);
				}
			}
		}
		return v.elements();
	}
        
	public static IData create() {
		return new ComplexDocQuery(false);
	}
        
	public static void main(String[] args) throws Exception {

		Datastore.DBTYPE = 2;
		String pid = "0a013357f70df1b700000000";
		BizDocAttribute qty = new BizDocAttribute("0a01015b55557bdd00000004","OrderQty","No desc.","number",false);
		BizDocAttribute sec = new BizDocAttribute("0a01015b55557bdd00000001","Security","No desc.","string",false);
		
		ComplexDocQuery q = new ComplexDocQuery();
		q.setVisible("DocTimestamp", false);
		
		q.setDocumentIdVisible(false);
		q.setRoutingStatusVisible(false);
		q.setUserStatusVisible(false);
                
		for(int i=0; i<args.length; i++) {
			if(args[i].equals("-sender")) {
				q.setSender(args[++i]);
			} else if(args[i].equals("-recv")) {
				q.setReceiver(args[++i]);
			} else if(args[i].equals("-sys")) {
				q.setRoutingStatus(args[++i]);
			} else if(args[i].equals("-usr")) {
				q.setUserStatus(args[++i]);
			} else if(args[i].equals("-type")) {
				q.setMessageType(args[++i]);
			} else if(args[i].equals("-hide")) {
				q.setVisible(args[++i], false);
			} else if(args[i].equals("-show")) {
				q.setVisible(args[++i], true);
			} else if(args[i].equals("-ntv")) {
				q.setDocumentId(args[++i]);
			} else if(args[i].equals("-setrib")) {
				q.setAttributeQuery(0,qty, "<", "6000", "true");
			} else if(args[i].equals("-sec")) {
				q.showAttribute(sec);
			} else if(args[i].equals("-agg")) {
				q.setAggregatingInfo(pid, qty, args[++i]);
			} else if(args[i].equals("-sort")) {
				q.setSortColumn(args[++i], true);
			} else if(args[i].equals("-sortrib")) {
				q.setSortColumn(qty, true);
			} else if(args[i].equals("-count")) {
				q.setAggregatingInfo(pid);
			} else if(args[i].equals("-time")) {
				q.setTimeInterval(Integer.parseInt(args[++i]));
			}
		}

		System.err.println("-----");
		System.err.println(q.toSql());
		System.err.println("-----");
		System.err.println(q.toSql(true));
	}

}
