package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.repo.RepositoryException;
import com.wm.app.tn.cache.IEHCache;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.DocConstants;
import com.wm.app.tn.doc.FFDocType;
import com.wm.app.tn.doc.UnknownDocType;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.tspace.Reservation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class BDTypeOperations {
    
    /**IDataBinCoder that we use to flatten/unflatten types for the
     * SQL BLOB.  Only one coder is instantiated and shared.
     */
    static final IDataBinCoder CODER = new IDataBinCoder();

    /**Shared output stream that typeToBytes encodes into, so that a new
     * output stream is not created for each type.
     */
    static final ByteArrayOutputStream BYTES_OUT = 
                            new ByteArrayOutputStream();
    
    /**Shared IData used to wrap a type when flattening it.  It is only
     * used while holding the CODER lock.
     */
    static final IData DUMMY_IDATA = IDataFactory.create(1);

    /**Required for DLS search
     */
    static final String VIEW_PERMISSION = "VDOCTYPE";
    
    /**Get the BizDocTypes from the database and stash each in the hash
     * given using its id as its key.  The values stored in the cache are
     * the BizDocTypes including the date that each type was last modified.
     */
    static void getAll(Hashtable cache, boolean includeDeleted) 
        throws SQLException
    {
        // The types must be loaded first, because the correlations are attached to the types that
        // are already in the cache.
        getAllTypes(cache, includeDeleted);
        BDTypeAttributeOperations.getAllCorrelations(cache);
        //correlate the types and their attributes
    }

    /**Get the BizDocTypes from the database and stash each in the cache
     * given using its id as its key.  The values stored in the cache are
     * the BizDocTypes including the date that each type was last modified.
     */
    static void getAll(IEHCache cache, boolean includeDeleted) 
            throws SQLException {
        getAllTypes(cache, includeDeleted);
        BDTypeAttributeOperations.getAllCorrelations(cache);
        //correlate the types and their attributes
    }

    /**Reload all of the BizDocTypes from the database.  We stash all of the 
     * types in the hash given using their id as their key.  Each value in the 
     * hash is a BizDocType.
     */
    private static void getAllTypes(Hashtable cache, boolean includeDeleted) 
        throws SQLException
    {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet set = null;
        
        try {
	    conn = Datastore.getConnection();
        
            SystemLog2.log(6, 0, 2015);

            if(includeDeleted){
                stmt = SQLStatements.prepareStatement(conn, "bdt.select.all");
            }else{
                // Statement "bdt.select.all.del" filters on its deleted flag; binding false keeps
                // only types that are not deleted.
                stmt = SQLStatements.prepareStatement(conn, "bdt.select.all.del");
                stmt.clearParameters();
                SQLWrappers.setBoolean(stmt,1, false);
            }

	    set = stmt.executeQuery();
	    Vector errs = new Vector();
	    Hashtable classErrs = new Hashtable();
	    while(set.next()){
	        String id = set.getString(1);
	        String name=set.getString(2);
	        String descr=set.getString(3);
	        Timestamp time = SQLWrappers.getTimestamp(set, 4);
	        boolean del=SQLWrappers.getBoolean(set, 5);
                String type = String.valueOf(set.getInt(7));
	        byte[] data;
	        BizDocType t;
		try {
                    data = set.getBytes(6);

                    t = bytesToType(data);
                    t.setId(id);
                    t.setDescription(descr);    
                    t.setDeleted(del);
                    t.setType(type);
                    
                    // the stored time may be null
                    if(time!=null)
                        t.setLastModifiedTime(time);
                    
                    cache.put(id, t);
                    SystemLog2.log(6, 0, 2053, 
                            new String [] {id, t.getName()});
                } catch (IOException e) {
                    // If one type can't be read, don't let that prevent the
                    // rest from being read
                    SystemLog2.logWarning(0, 2110, id);
                    SystemLog2.log(7, e);
                    errs.addElement(e);
                }
                catch (ClassCastException ce) {
                    classErrs.put(id,name);
                }
	    }
            // The per-type failures are stored in the same cache under reserved keys, so readers
            // of the cache must skip "$errors" and "$classErrs" when treating values as types.
            cache.put("$errors", errs);
            cache.put("$classErrs",classErrs);
        }
        catch(SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
	    throw(sqlex);
	}
	finally {
	    SQLWrappers.close(set);
	    SQLStatements.releaseStatement(stmt);
	    Datastore.releaseConnection(conn);
	}
    }

    /**Reload all of the BizDocTypes from the database.  We put all
     * of the types in the IEHCache using their ids as their keys. Each
     * value in the cache is a BizDocType.  Types in the cache that are
     * no longer in the database are removed.
     */
    private static void getAllTypes(IEHCache cache, boolean includeDeleted)
	throws SQLException
    {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet set = null;

	try {
	    conn = Datastore.getConnection();

	    SystemLog2.log(6, 0, 2015);

	    if(includeDeleted){
		stmt = SQLStatements.prepareStatement(conn, "bdt.select.all");
	    }else{
		stmt = SQLStatements.prepareStatement(conn, "bdt.select.all.del");
		stmt.clearParameters();
		SQLWrappers.setBoolean(stmt,1, false);
	    }

	    set = stmt.executeQuery();
	    Vector errs = new Vector();
	    Hashtable classErrs = new Hashtable();
	    // create a set of the keys in the cache, so we can check which
	    // items should be removed.
	    Set<String> set_cache = new HashSet<String>(cache.getKeys());
	    Set<String> set_db = new HashSet<String>();
	    while(set.next()){
		String id = set.getString(1);
		String name=set.getString(2);
		String descr=set.getString(3);
		Timestamp time = SQLWrappers.getTimestamp(set, 4);
		boolean del=SQLWrappers.getBoolean(set, 5);
		String type = String.valueOf(set.getInt(7));
		byte[] data;
		BizDocType t;
		try {
		    data = set.getBytes(6);

		    t = bytesToType(data);
		    t.setId(id);
		    t.setDescription(descr);
		    t.setDeleted(del);
		    t.setType(type);

		    // the stored time may be null
		    if(time!=null)
			t.setLastModifiedTime(time);

			// hold the write lock on the key while storing the type
			try {
				cache.acquireWriteLockOnKey(id);
				cache.put(id, t);
			} finally {
				cache.releaseWriteLockOnKey(id);
				// The id is recorded in set_db even if the put fails, so the stale-entry sweep
				// never removes it.
				set_db.add(id);
			}

			SystemLog2.log(6, 0, 2053,
				new String [] {id, t.getName()});
		} catch (IOException e) {
		    // If one type can't be read, don't let that prevent the
		    // rest from being read
		    SystemLog2.logWarning(0, 2110, id);
		    SystemLog2.log(7, e);
		    errs.addElement(e);
		}
		catch (ClassCastException ce) {
		    classErrs.put(id,name);
		}
	    }

	    // remove doc types in the cache which were not found in the db
	    set_cache.removeAll(set_db);
	    for(String key : set_cache){
	    	cache.remove(key);
	    }
	    cache.put("$errors", errs);
	    cache.put("$classErrs",classErrs);
	}
	catch(SQLException sqlex) {
	    conn = Datastore.handleSQLException(conn, sqlex);
	    throw(sqlex);
	}
	finally {
	    SQLWrappers.close(set);
	    SQLStatements.releaseStatement(stmt);
	    Datastore.releaseConnection(conn);
	}
    }
    
    /**
     * Retrieves a list of type ids that have DLS applied for the roles of
     * the current user
     * 
     * @param docTypeName - name of the type being searched; may be a generic search pattern
     * @param includeDeleted - whether deleted types are included
     * @return the matching type ids, or null if none match
     * @throws SQLException
     */
    public static String[] queryTypesWithDLS( String docTypeName, 
                                              boolean includeDeleted )
         throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Vector typeIDs = new Vector();
        String[] types = null;
        
        try {
            conn = Datastore.getConnection();
            StringBuffer sql = new StringBuffer( );
            sql.append( SQLStatements.getSql( "bdt.select.typesWithDls" ));
            sql.append(" AND DLSRuleRole.RoleName IN ( ");
            
            String[] roles = RoleBasedAccess.getRoles();
            int size = roles.length;
             
            size = roles.length;
            // One "?" per role, comma separated; with three roles this appends " ?, ?, ?". With no
            // roles the IN list is left empty.
            for (int i = 0; i < size; i++) {
                sql.append(" ?");
                if (i+1 < size) sql.append(",");
            }
            
            sql.append(" )");
            // The second ")" closes a parenthesis that is opened inside the SQL fetched for
            // "bdt.select.typesWithDls", so the two must stay in step.
            sql.append(" )");            
            if (!includeDeleted){
                sql.append("  ");
            }
            if (!includeDeleted){
                sql.append(" AND BizDocTypeDef.Deleted = 0 ");
            }            
            
            if (docTypeName != null && 
                    (docTypeName.trim().length() > 0) && 
                    !docTypeName.trim().equalsIgnoreCase("*")) {
                String[] pflds = new String[1];
                pflds[0] = " BizDocTypeDef.TypeName";
                String whereClause = GenericSearchParser.getGenericSearchSQL( 
                            docTypeName, pflds); 
                sql.append(" AND ");
                sql.append(whereClause);
            }
            sql.append(" ORDER BY  BizDocTypeDef.TypeName"); 

            stmt = conn.prepareStatement( sql.toString() );
            
            // Placeholder 1 is the view permission and the role names follow from 2 onward, in the
            // order they were appended to the IN list; the SQL fetched for
            // "bdt.select.typesWithDls" must keep its single permission placeholder ahead of the
            // role list.
            stmt.setString(1, VIEW_PERMISSION);
            for (int i = 0; i < size; i++) {
                stmt.setString( i+2, roles[i] );
            }
            
            rs = stmt.executeQuery();
            
            while (rs.next()){
               typeIDs.add(rs.getString(1));
            }
            
            // An empty result yields null, not an empty array.
            if (typeIDs.size() > 0) {
                types = new String[typeIDs.size()];
                typeIDs.copyInto(types);
            }
            
            return types;
        } catch(SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw(sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
        
    }
    
    /**
     * Returns the ids of the types whose name matches docTypeName,
     * or null if none match.
     */
    public static String[] queryTypes(String docTypeName, 
                                      boolean includeDeleted)    throws SQLException{
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Vector typeIDs = new Vector();
        String[] types = null;
        
        try {
            conn = Datastore.getConnection();
            
            StringBuffer sql = new StringBuffer("Select TypeID FROM BizDocTypeDef ");
            if (!includeDeleted){
                sql.append(" where Deleted = 0 ");
            }
            if (docTypeName != null && 
                (docTypeName.trim().length() > 0) && 
                !docTypeName.trim().equalsIgnoreCase("*")) {
                
                
                // When deleted rows are included there is no WHERE clause yet, so the name filter
                // must open it.
                if (!includeDeleted){
                    sql.append(" AND ");
                }else{
                  sql.append(" WHERE ");  
                }

                String[] str = new String[1];
                str[0] = "TypeName";
                String whereClause = GenericSearchParser.getGenericSearchSQL( 
                            docTypeName, str); 
                sql.append(whereClause); 
            }
            
            sql.append(" ORDER BY TypeName");
            
            stmt = conn.prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            
            while (rs.next()){
               typeIDs.add(rs.getString(1));
            }
            
            if (typeIDs.size() > 0) {
                types = new String[typeIDs.size()];
                typeIDs.copyInto(types);
            }
            
            return types;
        }
        catch(SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw(sqlex);
        }
        finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }
    
    
    /**
     * Runs the given type query and returns the results.
     * 
     * @param query
     *            query to run
     * @param pageSize
     *            pageSize to return
     * @param maxR
     *            max results to return from server
     * @param queryId
     *            id that holds a reference to the query
     * @return the query results
     * @throws SQLException
     * @throws IOException
     */
    public static IData query(BDTypeQuery query, int pageSize, int maxR, int qryT,
    		int threshold, String queryId)
		throws SQLException, IOException, RepositoryException, ServiceException {

        String sql;
        sql = query.toSql();

        SystemLog2.log(8, 0, 2115);
        SystemLog2.log(9, 0, 2097, sql);
        // The query's visible columns decide which fields are returned. Paging, the result limit
        // and the query id are handled by QueryResult.
        IData data = QueryResult.RunQuery(query, query.getVisibleColumns(),
        		pageSize, maxR, qryT, threshold, queryId);
        return data;
    }
        
    /**Get the BizDocTypes that match the given query args and stash each 
     * in the hash given using its id as its
     * key.  The values stored in the cache are IDatas including 
     * the following fields:  TypeID, TypeName, TypeDescription,
     * LastModified, Deleted, DocDisplayType
     */
    static void getByFilter(Hashtable cache, String typeID, String typeName, String description, String disabled, String docDisplayType, String startDate, String endDate, String searchCondition) 
        throws SQLException
    {
	Connection conn = Datastore.getConnection();
	PreparedStatement stmt = null;
	ResultSet set = null;

        try {
            boolean whrClauseAppended = false;
            // values bound to the placeholders after the TypeID one
            Vector params = new Vector();

            SystemLog2.log(8, 0, 2020);

            StringBuffer sql = new StringBuffer("SELECT bd.TypeID, bd.TypeName, bd.TypeDescription, bd.Deleted, bd.LastModified, bd.TypeDisplayCategory FROM BizDocTypeDef bd ");

            // The WHERE clause is built only when typeID, typeName, description, startDate or
            // endDate holds a real value. "*" and blank values count as no filter, here and in
            // the conditions below; a real value is matched exactly. disabled and
            // docDisplayType alone never trigger filtering.
            if( ( typeID != null && typeID.trim().length() != 0  && !typeID.trim().equals("*") ) ||
                ( typeName != null && typeName.trim().length() != 0 && !typeName.trim().equals("*") ) ||
                ( description != null && description.trim().length() != 0 && !description.trim().equals("*") ) ||
                ( startDate != null && startDate.trim().length() != 0 && !startDate.trim().equals("*") ) ||
                ( endDate != null && endDate.trim().length() != 0 && !endDate.trim().equals("*") ) ) {

                sql.append(" WHERE ");

                if (typeID != null && typeID.trim().length() != 0 && !typeID.trim().equals("*")) {
                    sql.append(" bd.TypeID= ?");
                    whrClauseAppended = true;
                }
                // Any searchCondition other than null or "AND" (case ignored) joins the conditions
                // with OR.
                if(searchCondition == null) {
                    searchCondition = " AND ";
                } else if (searchCondition.trim().equalsIgnoreCase("AND")) {
                    searchCondition = " AND ";
                } else {
                    searchCondition =" OR ";
                }
                String[] str = null;
                Vector vWhereClauseParts = new Vector();
                if (typeName != null && typeName.trim().length() != 0 && !typeName.trim().equals("*")) {
                    if (whrClauseAppended) {
                        sql.append(searchCondition);
                    }
                    sql.append(" bd.TypeName= ?");
                    params.addElement(typeName);
                    whrClauseAppended = true;
                }
                if(disabled != null && (disabled.equalsIgnoreCase("true") || disabled.equalsIgnoreCase("false"))) {
                    if (whrClauseAppended) {
                        sql.append(searchCondition);
                    }
                    if(disabled.equalsIgnoreCase("true")) {
                        sql.append(" bd.Deleted = 1 ");
                        whrClauseAppended = true;
                    } else {
                        sql.append(" bd.Deleted = 0 ");
                        whrClauseAppended = true;
                    }
                }
                if (docDisplayType != null && docDisplayType.trim().length() != 0 && !docDisplayType.trim().equals("*")) {
                    if (whrClauseAppended) {
                        sql.append(searchCondition);
                    }
                    sql.append(" bd.TypeDisplayCategory= ?");
                    params.addElement(docDisplayType);
                    whrClauseAppended = true;
                }
                if (description != null && description.trim().length() != 0 && !description.trim().equals("*")) {
                    if (whrClauseAppended) {
                        sql.append(searchCondition);
                    }
                    sql.append(" bd.TypeDescription= ?");
                    params.addElement(description);
                    whrClauseAppended = true;
                }
                if (startDate != null && startDate.trim().length() != 0 && !startDate.trim().equals("*")) {
                    if (whrClauseAppended) {
                        sql.append(searchCondition);
                    }
                    sql.append(" bd.LastModified >= ?");
                    params.addElement(toTimestamp(startDate));
                    whrClauseAppended = true;
                }
                if (endDate != null && endDate.trim().length() != 0 && !endDate.trim().equals("*")) {
                    if (whrClauseAppended) {
                        sql.append(searchCondition);
                    }
                    sql.append(" bd.LastModified <= ?");
                    params.addElement(toTimestamp(endDate));
                    whrClauseAppended = true;
                }
                stmt = conn.prepareStatement(sql.toString());
                // Placeholders are numbered in the order the conditions were appended: TypeID
                // first when it is given, then TypeName, TypeDisplayCategory, TypeDescription
                // and the LastModified bounds.
                // The Deleted condition is literal and takes no placeholder.
                int index = 1;
                if (typeID != null && typeID.trim().length() != 0 && !typeID.trim().equals("*")) {
                    SQLWrappers.setCharString(stmt, index++, typeID);
                }
                for (int i = 0; i < params.size(); i++) {
                    Object p = params.elementAt(i);
                    if (p instanceof Timestamp) {
                        SQLWrappers.setTimestamp(stmt, index++, (Timestamp) p);
                    } else {
                        SQLWrappers.setString(stmt, index++, (String) p);
                    }
                }
                set = stmt.executeQuery();
            } else {
                stmt = conn.prepareStatement(sql.toString());
                set = stmt.executeQuery();
            }
            while (set.next()) {
                IData data = IDataFactory.create(6);
                IDataCursor cur = data.getCursor();
                
                String typeIDFromDB = set.getString(1);
                cur.insertAfter("TypeID", typeIDFromDB);
                cur.insertAfter("TypeName", set.getString(2));
                cur.insertAfter("TypeDescription", set.getString(3));
                cur.insertAfter("LastModified", SQLWrappers.getTimestamp(set, 5));
                cur.insertAfter("Deleted", set.getInt(4)==1?"true":"false");
                cur.insertAfter("DocDisplayType", set.getString(6));
                cur.destroy();
                
                cache.put(typeIDFromDB, data);
            }
	}
        
	finally {

                if (stmt != null) {
		    stmt.close();
		}
                if (set != null) {
                    set.close();
                }
		Datastore.releaseConnection(conn);
	}
    }

    
    /**Insert the given type into the database.  We insert a unique id, name,
     * description, blob of the type object, modified time, deleted flag,
     * sub type id and class type.  We return true iff 
     * the database was updated.
     */
    static boolean insert(BizDocType t) 
        throws SQLException, IOException
    {
	String id = t.getId();
	Connection conn = Datastore.getConnection();
	boolean ok = false;
	PreparedStatement stmt = null;
        ResultSet set = null;
        
	try {
            String name=t.getName().trim();
            //check to see if a type with this name already exists
            stmt = SQLStatements.prepareStatement(conn, "bdt.select.byname");
            SQLWrappers.setChoppedString(stmt, 1, name,
                                    "BizDocTypeDef.TypeName",(short)2);

            set = stmt.executeQuery();
            // Any existing row with this name rejects the insert. Names are trimmed before the
            // check, so names that differ only by surrounding spaces collide.
            if(set.next()){
                throw new SQLException(SystemLog2.clientFormat(
                                    0, 2181, name));
            }
      
            //set the creation time
            Timestamp time = new Timestamp(System.currentTimeMillis());
            t.setLastModifiedTime(time);
            // wrap in a transaction
            conn.setAutoCommit(false);

            SystemLog2.log(6, 0, 2034, new String[] {id,name});
            stmt = SQLStatements.prepareStatement(conn, "bdt.insert");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, id);
            SQLWrappers.setChoppedString(stmt,2, name, 
                                    "BizDocTypeDef.TypeName",(short)2);
            SQLWrappers.setChoppedString(stmt,3,
                    t.getDescription(),
                    "BizDocTypeDef.TypeDescription",(short)1);

	    SQLWrappers.setBinaryStream(stmt, 4, typeToBytes(t));
	    SQLWrappers.setTimestamp(stmt, 5, time);
            SQLWrappers.setBoolean(stmt, 6, t.isDeleted());
            SQLWrappers.setCharString(stmt, 7, t.getSubDocTypeID());    //subtypeID
            // A type of null or "0" is derived from the class: XML is "1", flat file "2", unknown
            // "0", an EDI class "3", and anything else "4". This must run before column 8 is
            // bound. A non-numeric type makes parseInt throw NumberFormatException, which is not
            // caught here.
            if((t.getType()==null)||(t.getType().equalsIgnoreCase("0"))){
                if(t instanceof XMLDocType){
                  t.setType("1");
                }else if (t instanceof FFDocType){
                  t.setType("2");
                }else if (t instanceof UnknownDocType){
                  t.setType("0");
                }else{
                   String className = t.getClass().getName();
                   if(isEDIDocumentClass(className)){
                      t.setType("3");
                   }else{
                     t.setType("4");
                   }
                }
            }
            
	    stmt.setInt(8, Integer.parseInt(t.getType()));    //classtype
	    
            // Success means exactly one row inserted. When it is false nothing is committed, and
            // the transaction is left uncommitted when autocommit is restored.
            ok = (stmt.executeUpdate()==1);
	    // Released early because the correlation and BAM steps issue their own statements on the
	    // same connection and transaction.
	    SQLStatements.releaseStatement(stmt);
            BDTypeAttributeOperations.putCorrelations(conn,t);// correlate the type and attributes
            updateBAMAttributes(conn,t);
            if(ok) {
                if(!Config.isMWS()) {
                    ActivityLogEntry a = new ActivityLogEntry(2, "Document Type Administration", SystemLog2.serverFormat(0, 2056), SystemLog2.serverFormat(0, 2049, id, name, t.getClass().getName(), Boolean.valueOf(t.isDeleted())));
                    EventOperations.log(conn, a);
                }
                conn.commit();
            }
            
        }
        catch(SQLException sqlex) {
            SQLWrappers.rollback(conn);
            conn = Datastore.handleSQLException(conn, sqlex);
            throw(sqlex);
	}
	finally {
            if(stmt != null) {
                SQLStatements.releaseStatement(stmt);
	    }
            if(conn != null) {
                // Autocommit is restored before the connection goes back to the pool, so the next
                // user does not inherit the open transaction.
                conn.setAutoCommit(true);
                Datastore.releaseConnection(conn);
                
            }
        }
	return ok;
    }

    /**Try to update the given type in the database.  We return true iff 
     * the database was updated.
     */
    static boolean update(BizDocType t) 
        throws SQLException, IOException

    {
	String id = t.getId();
	Connection conn = Datastore.getConnection();
	boolean ok = false;
        PreparedStatement stmt = null;
        ResultSet set = null;
	
        try {
            String name=t.getName().trim();
            //check to see if a different type with this name already exists
            stmt = SQLStatements.prepareStatement(conn, "bdt.select.byname");
            SQLWrappers.setChoppedString(stmt, 1, name,
                                    "BizDocTypeDef.TypeName",(short)2);
            set = stmt.executeQuery();
            if(set.next()){
                // A name match is allowed only when it belongs to this same id. A null id always
                // conflicts with any existing name.
                if(id==null||!id.equals(set.getString(1)))
                throw new SQLException(SystemLog2.clientFormat(
                         0, 2181, name));
            }
            Timestamp time = new Timestamp(System.currentTimeMillis());
            t.setLastModifiedTime(time);
            SystemLog2.log(6, 0, 2057, new String[] {id,name});

            stmt = SQLStatements.prepareStatement(conn, "bdt.update");
            SQLWrappers.setChoppedString(stmt, 1,
                t.getDescription(),
                "BizDocTypeDef.TypeDescription", (short)1);
	    SQLWrappers.setBinaryStream(stmt, 2, typeToBytes(t));
            SQLWrappers.setChoppedString(stmt, 3, name,
                                "BizDocTypeDef.TypeName", (short)2);
            SQLWrappers.setTimestamp(stmt, 4, time);
            SQLWrappers.setBoolean(stmt, 5, t.isDeleted());
            SQLWrappers.setCharString(stmt, 6, id);

            // Unlike insert, this runs with autocommit on, so the row update, the correlations and
            // the BAM rows are each committed separately.
            ok = (stmt.executeUpdate()==1);
            BDTypeAttributeOperations.putCorrelations(conn,t);// correlate the type and attributes            
            updateBAMAttributes(conn,t);
            if(ok){
                if(!Config.isMWS()) {
                    ActivityLogEntry a = new ActivityLogEntry(2, "Document Type Administration", SystemLog2.serverFormat(0, 2055),SystemLog2.serverFormat(0, 2078, id, name, Boolean.valueOf(t.isDeleted())));
                    EventOperations.log(conn, a);
                }
            }
        }
        catch(SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw(sqlex);
	}
	finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
	return ok;
    }
    
    /**Determine whether documents exist for the given type.  Returns
     * true if documents exist for the type; otherwise false
     */
    static boolean documentsExist(String typeId) 
        throws SQLException {
        
        Connection conn = Datastore.getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean exists = false;
        
        try {
            pstmt = SQLStatements.prepareStatement(conn, "bdt.documents.exist");
            pstmt.setString(1, typeId);
            rs = pstmt.executeQuery();
            
            // the first column holds the document count
            if (rs != null && rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    exists = true;
                }
            }
            return exists;
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(pstmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**Try to delete the given type from the database 
     * Returns the count of rows that were affected
     */
    static int delete(String typeId) throws SQLException { 
	Connection conn = null;
	PreparedStatement pstmt = null;
	int count = 0;
        
	try {
            conn = Datastore.getConnection();
            conn.setAutoCommit(false);
            // The rows keyed by this type are deleted before the type row, then the BAM rows, and
            // all of it is committed as one transaction. Only the count from the type row is
            // returned.
            pstmt = SQLStatements.prepareStatement(conn, "bdta.delete");
            pstmt.setString(1, typeId);
            pstmt.executeUpdate();
            SQLStatements.releaseStatement(pstmt);
            //remove the BAMMonitoringAttributes
            deleteBAMAttributes(conn,typeId);
	    // Remove type from db
            pstmt = SQLStatements.prepareStatement(conn, "bdt.delete");
            pstmt.setString(1, typeId);
            count = pstmt.executeUpdate();
            conn.commit();
        }
        catch (SQLException e) {
            Datastore.handleSQLException(conn, e);
            // Rollback runs after handleSQLException, using the original conn reference.
            if (conn!=null) conn.rollback();
            throw e;
        }
	finally {
            SQLStatements.releaseStatement(pstmt);
            if (conn!=null) conn.setAutoCommit(true);
            Datastore.releaseConnection(conn);
        }

        return count;   
    }


    /**Flatten the given type into bytes for storage in the database.
     */
    protected static byte[] typeToBytes(BizDocType t)

        throws IOException
    {
        SystemLog2.log(9, 0, 2048, 
                    new String [] {t.getId(),t.getName()});
        byte[] bs;
        // CODER, BYTES_OUT and DUMMY_IDATA are shared by every caller, so encoding must happen
        // under the CODER lock. toByteArray returns a copy, so the bytes stay valid after the lock
        // is released and the stream is reset.
        synchronized (CODER) {
            BYTES_OUT.reset();    //use the shared ByteArrayOutputStream.

            //we need to flatten the class instance into an IData so that
            //it can be stored using the coder
            ValuesEmulator.put(DUMMY_IDATA, "type", t);
            CODER.encode(BYTES_OUT, DUMMY_IDATA);

            bs = BYTES_OUT.toByteArray();    
        }
        return bs;
    }

    /**
     * Rebuilds a BizDocType from the blob written by typeToBytes. A stored value that is not a
     * BizDocType raises ClassCastException, which the loaders record under "$classErrs". A null
     * data array fails on the length log.
     */
    protected static BizDocType bytesToType(byte[] data)
        throws IOException
    {
        SystemLog2.log(9, 0, 2028,
            Integer.toString(data.length));
        BizDocType type;
        // The decode is done under the same lock as typeToBytes so that it never runs alongside an
        // encode on the shared coder.
        synchronized (CODER) {
            ByteArrayInputStream bytes_in = new ByteArrayInputStream(data);
            IData d = CODER.decode(bytes_in);
            type = (BizDocType) ValuesEmulator.get(d, "type");
        }
        return type;
    }

    /**
     *  updates the BAMMonitoringAttributes table with the relevant
     *  BAM Attributes for this type
     */
    private static void updateBAMAttributes(Connection conn, BizDocType t) 
        throws SQLException, IOException {
        
        PreparedStatement stmt = null;
        try {
            //delete the previous monitoring attributes for this type
            String t_id = t.getId();
            // The existing rows are always cleared first, so a type that is no longer monitored,
            // or has no attributes, ends up with no BAM rows.
            deleteBAMAttributes(conn,t_id);
            IData bamAttrIData = t.getBAMMonitoringAttributes();
            //add the new attributes
            if(t.isMonitored() && bamAttrIData!= null){
                IDataCursor idr = bamAttrIData.getCursor();
                if(idr.first()){
                    stmt = SQLStatements.prepareStatement(conn, "bdba.insert");
                    do{
                        String attrID = idr.getKey();
                        stmt.clearParameters();
                        SQLWrappers.setCharString(stmt, 1, t_id);
                        SQLWrappers.setString(stmt, 2, attrID);
                        // Column 3 holds the attribute id only for the built-in system attributes.
                        // For custom attributes it is null.
                        if(isSystemAttribute(attrID)){
                            SQLWrappers.setString(stmt, 3, attrID);
                        }else{
                            SQLWrappers.setString(stmt, 3, null);
                        }
                        stmt.executeUpdate();
                    }while(idr.next());
                }
            }
        } finally {
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     *  removes the rows from the BAMMonitoringAttributes table
     *  corresponding to the given type
     */
    private static void deleteBAMAttributes(Connection conn, String typeId) 
        throws SQLException {
        PreparedStatement pstmt = null;
        try{
           pstmt = SQLStatements.prepareStatement(conn, "bdba.delete");
           pstmt.setString(1, typeId);
           pstmt.executeUpdate();
        }finally{
            SQLStatements.releaseStatement(pstmt);
        }
    }
    
    
    private static Timestamp toTimestamp(String value) {
        String v = value.trim();
        try {
            return Timestamp.valueOf(v);
        } catch (IllegalArgumentException e) {
            return new Timestamp(java.sql.Date.valueOf(v).getTime());
        }
    }

    /**
     * method that checks to see if an attribute is a system or a custom
     * attribute.
     */
    private static boolean isSystemAttribute(String atrId){
        return (atrId.equals("Sender") ||
            atrId.equals("Receiver") ||
            atrId.equals("InternalID") ||
            atrId.equals("Sender Profile Group") ||
            atrId.equals("Receiver Profile Group") ||
            atrId.equals("Processing Status") ||
            atrId.equals("User Status") ||
            atrId.equals("Received Date") ||
            atrId.equals("Modified Date") ||
            atrId.equals("Submission Method") ||
            atrId.equals("DocumentID") ||
            atrId.equals("GroupID") ||
            atrId.equals("ConversationID") ||
            atrId.equals("Successful Transaction Count") ||
            atrId.equals("Resubmit Count") ||
            atrId.equals("Reprocess Count") ||
            atrId.equals("Total Count") ||
            atrId.equals("Successful Delivery Count"));
    }
    
    public static boolean isEDIDocumentClass(String className){
        // A null class name is never an EDI class. Otherwise the name must exactly equal one of
        // DocConstants.EDI_BDT_CLASSES.
        if(className==null) return  false;
        for (String tempName: DocConstants.EDI_BDT_CLASSES) {
            if (className.equals(tempName)) return true;
        }
        return false;
    }
    
    /**
     * Returns a content part from the database given an internal id and part name
     */
    public static Reservation retrieveContentPartFromDB(String internalId, 
                                                        String partName) throws Exception {
        return BDSingleDocOperations.retrievePartFromDB(internalId, partName);
    }

}
