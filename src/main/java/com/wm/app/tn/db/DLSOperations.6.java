package com.wm.app.tn.db;

import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.util.Config;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

// Lists and tests permissions for document types, transactions, delivery jobs
// and activity logs, building SQL from role lists and running it against the datastore.
public class DLSOperations 
{
	/**
	 * listPermittedDocTypes
	 *  - The purpose of this method is to list all the doctypes the user can view.
	 * @param roles an array of roles
	 * @param getDeleted whether to include deleted document types
	 * @param getHidden whether to include hidden document types
	 * @return array of document type ids
	 * @throws SQLException
	 */
	public static String[] listPermittedDocTypes(String[] roles,boolean getDeleted, boolean getHidden )
											throws SQLException
	{
		boolean test = false;
		String[] ids = null;
		Connection conn = null;
        PreparedStatement stmt = null;
		ResultSet rs = null;
		
        try
        {
        	conn = Datastore.getConnection();
        	String sql = SQLStatements.getSql("dls.listBizDocType.AllowAllTransactions");    
			StringBuffer str = new StringBuffer(sql);
			str.append(" AND DLSRuleRole.RoleName IN ( ");

			// The roles array must be non-null. An empty array yields "IN (  )", which most
			// databases reject, so callers are expected to pass at least one role.
			int size = roles.length;
			for( int i=0; i<size; i++ )
			{
				str.append(" ?");
	     		if( i+1 < size )
		     		str.append(",");
			}
			str.append(" )");
			str.append(" "); 
			stmt = conn.prepareStatement(str.toString());
			// Parameter 1 is the fixed permission "TAPS_VT" and the role names take positions 2
			// onward, matching the placeholders appended above, so the stored SQL must hold
			// exactly one "?" before the role list.
			stmt.setString(1,"TAPS_VT");
			for( int i=0; i<size; i++ )
				stmt.setString(i+2,roles[ i ]);
			rs = stmt.executeQuery();
            
			if( rs.next() ) 
			{
				test = true;	
			}
			
			rs.close();
			stmt.clearParameters();
			if(stmt != null)
				SQLWrappers.close(stmt);
			if( test )
			{
				// A match on the all-transactions rule means the roles may view every document
				// type, so the full list comes from the type store and the role-filtered query is
				// skipped.
				ids = BizDocTypeStore.list( getDeleted,getHidden );
			}
			else
			{		
				sql = null;
				sql = SQLStatements.getSql("dls.list.docTypes.AllowViewTransactions");								
				str = new StringBuffer(sql);
				str.append(" AND DLSRuleRole.RoleName IN ( ");

				size = roles.length;
				for( int i=0; i<size; i++ )
				{
					str.append(" ?");
		     		if( i+1 < size )
						str.append(",");
				}
				str.append(" )");
				// This closing parenthesis is appended twice on this path, so the stored
				// "AllowViewTransactions" SQL must leave one parenthesis open for it to close; the
				// deleted and hidden filters below then fall outside that group.
				str.append(" )"); 
				
				// Leave out deleted and hidden document types unless they are requested.
				if(!getDeleted)
					str.append(" AND BizDocTypeDef.Deleted = 0 ");

				if(!getHidden)
					str.append(" AND BizDocTypeDef.TypeId <> 000000000000000000111111");
				
				stmt = conn.prepareStatement(str.toString()); 
				stmt.clearParameters();
				stmt.setString(1,"TAPS_VT");
				for( int i=0; i<size; i++ )
					stmt.setString(i+2,roles[ i ]);
				rs = stmt.executeQuery();
						
				// convert the resultset into a array of String
				Vector<String> vc = new Vector<String>();
	            while( rs.next() ) {
					vc.add( rs.getString( 1 ) );
	            }
	            rs.close();
	            if(stmt != null)
	    			SQLWrappers.close(stmt);
	            // When no rows match, ids stays null, so callers get null rather than an empty
	            // array.
	            if( vc != null && vc.size() > 0 )
				{
					ids = new String[ vc.size() ];
            		vc.copyInto( ids );
				}	
			}
	    } 
		catch( SQLException sqlex )
		{
		  // The SQL error is passed to the datastore handler with the connection and then
		  // rethrown, so callers still see the failure.
		  Datastore.handleSQLException( conn, sqlex );
		  throw sqlex; 
		} 
		finally 
		{
		  // The statement may already have been closed in the try block, so this close can run a
		  // second time on the same statement. The connection is released here on every path.
		  if(stmt != null)
				SQLWrappers.close(stmt);
		  Datastore.releaseConnection( conn );
		}
				 
		return ids;
   	}

	/**
	* Tests whether any of the given roles has the specified permission on all transactions.
	* @param permission the permission to check
	* @param roles an array of roles to search for.  
	* 
	* @return true if a matching rule was found, false otherwise
	*/
	public static boolean testAllTransactionPermission(String permission, String[] roles)
										throws SQLException
	{
		boolean check = false;
		Connection conn = null;
        PreparedStatement stmt = null;
		ResultSet rs = null;
        
        try
        {
        	conn = Datastore.getConnection();
        	String sql = SQLStatements.getSql("dls.testPermission.ta.AllowAllTransactions");   
			StringBuffer str = new StringBuffer(sql);
			str.append(" AND DLSRuleRole.RoleName IN ( ");

			int size = roles.length;
			for( int i=0; i<size; i++ )
			{
				str.append(" ?");
		     	if( i+1 < size )
		     		str.append(",");
			}
			str.append(" )");
			str.append(" ");  		
         	
			stmt = conn.prepareStatement(str.toString());
	    	// The permission takes position 1, so the role placeholders start at 2.
	    	stmt.setString(1,permission);
			for( int i=0; i<size; i++ )
				stmt.setString(i+2,roles[ i ]);
			
			// get data of interest
			rs = stmt.executeQuery();
	            
			// A single matching rule for any of the roles is enough to grant the permission.
			if( rs.next() )
			{
				check = true;	
			}
			rs.close();
        	 
	    } 
	    catch( SQLException sqlex )
	    {
	      Datastore.handleSQLException( conn, sqlex );
	      throw sqlex; 
	    }
	    finally 
	    {
	      // close statements
	      if(stmt != null)
	    	  SQLWrappers.close(stmt);
	      // return connection to connection pool
	      Datastore.releaseConnection( conn );
	    }
		 
	    return check;   
   }
	
	/**
	   * Prepares a statement from the SQL of the given key, restricted to the given role names.
	   * @param conn - The Connection object to prepare the statement on
	   * @param sqlKey - the identifier of the SQL to be retrieved
	   * @param roles - The roles to be checked
	   * @param addWhereClause - whether the role condition starts a WHERE clause or is joined with AND
	   * @return retval - the prepared statement
	   * @throws SQLException
	   */
	  private static PreparedStatement prepareWithRoles( Connection conn, String sqlKey, String[] roles, boolean addWhereClause )
	    throws SQLException
	    {
	      PreparedStatement retval = null;
	      String sql = SQLStatements.getSql( sqlKey );
	      
	      StringBuffer buf = new StringBuffer();
	      buf.append( sql );
	      // When addWhereClause is true, the stored SQL must have no WHERE clause of its own.
	      // Otherwise the role condition is joined to an existing WHERE with AND.
	      if( addWhereClause )
	        buf.append( " WHERE " );
	      else
	        buf.append( " AND " );
	      buf.append( "DLSRuleRole.RoleName in (" );
	      if( roles != null )
	      {
	        boolean started = false;
	        for( String role : roles )
	        {
	          if( started )
	            buf.append( ", " );
	          else
	            started = true;
	          // Role names are inlined as quoted literals rather than bound parameters, and each
	          // single quote is doubled so a name like O'Neil becomes 'O''Neil'. A null roles
	          // array gives "in ()", and a null element is appended as the text null inside the
	          // quotes.
	          buf.append( "'" );
	          // escape quotes so the role name stays inside the SQL literal
	          buf.append( role == null ? null : role.replace( "'", "''" ) );
	          buf.append( "'" );
	        }
	      }
	      buf.append( ")" );
	      
	      retval = conn.prepareStatement( buf.toString() );    
	      
	      return retval;
	    }
	  
	  /**
	   * Lists the permissions the current user's roles grant on the specified transaction.
	   * @param bizdocid - The transactionID to check user permissions against.
	   * @return String[] - The list of non-restricted permissions for specified transaction
	   * @throws SQLException
	   */
	  public static String[] listTransactionAnalysisPermissions( String bizdocid ) throws SQLException
	    {
	    	Connection conn = null;
	    	PreparedStatement stmt = null;
	    	ResultSet rs = null;
	    	// The TreeSet merges the results of both queries, drops duplicate permissions and
	    	// returns them in sorted order.
	    	TreeSet<String> set = new TreeSet<String>();
	    	String[] permissions = null;
	    	
	      try
	      {	    	  
	    	conn = Datastore.getConnection();
	    	// The roles come from RoleBasedAccess for the current user rather than from a
	    	// parameter, and the array must be non-null.
	    	String[] roles = RoleBasedAccess.getRoles();
	    	
	    	int size = roles.length;
	    	
			StringBuffer str = new StringBuffer();
			str.append(SQLStatements.getSql("dls.listTAPermission.allowAllTransactions")); 
			str.append(" AND DLSRuleRole.RoleName IN ( ");

			
			for( int i=0; i<size; i++ )
			{
				str.append(" ?");
		     	if( i+1 < size )
		     		str.append(",");
			}
			str.append(" )");
			str.append(" "); 
			
			stmt = conn.prepareStatement(str.toString());
			// Parameter 1 is the transaction id and parameter 2 is the boolean true, so the role
			// placeholders start at 3. With two roles, the statement binds positions 3 and 4.
			SQLWrappers.setString(stmt,1,bizdocid);
			SQLWrappers.setBoolean(stmt,2,true);

			for( int i=0; i<size; i++ )
				stmt.setString(i+3,roles[ i ]);
			
			rs = stmt.executeQuery();
			
			while( rs.next()) {
				set.add(rs.getString( 1 ));
			} 
			
			rs.close();
			stmt.clearParameters();
			if(stmt != null)
				SQLWrappers.close(stmt);
	            
			// This second query adds the permissions granted through type-specific rules to those
			// granted on all transactions.
			str = new StringBuffer();
			str.append(SQLStatements.getSql("dls.listTAPermission.allowTypeID")); 
			str.append(" AND DLSRuleRole.RoleName IN ( ");

			for( int i=0; i<size; i++ )
			{
				str.append(" ?");
		     	if( i+1 < size )
		     		str.append(",");
			}
			str.append(" )");
			str.append(" "); 
			stmt = conn.prepareStatement(str.toString());
	    	stmt.clearParameters();
			// The stored "allowTypeID" SQL takes the transaction id twice, at positions 1 and 2,
			// so the roles again start at 3.
			stmt.setString(1,bizdocid);
			stmt.setString(2,bizdocid);

			for( int i=0; i<size; i++ )
				stmt.setString(i+3,roles[ i ]);

			rs = stmt.executeQuery();
			
			while( rs.next() ) {
				set.add(rs.getString( 1 )); 
	        } 
			
			rs.close();
			stmt.clearParameters();
			if(stmt != null)
				SQLWrappers.close(stmt);
			
	        if( set != null ) {
	        	Iterator<String> itr = set.iterator();
	        	// An empty set returns null instead of an empty array.
	        	if(set.size() <= 0)
	        		return null;
	        	
	        	permissions = new String[ set.size() ];
	        	int i = 0;
	            while(itr.hasNext()) {
	            	permissions[i] = itr.next();
	            	i++;
	            }
	        }
	      }
	      catch( SQLException sqlex )
	      {
	        Datastore.handleSQLException( conn, sqlex );
	        if( set != null ) {
	        	Iterator<String> itr = set.iterator();
	        	if(set.size() <= 0)
	        		return null;
	        	
	        	permissions = new String[ set.size() ];
	        	int i = 0;
	            while(itr.hasNext()) {
	            	permissions[i] = itr.next();
	            	i++;
	            }
	        }
	      }
	      catch( Exception e)
	      {
	    	  if( set != null ) {
		        	Iterator<String> itr = set.iterator();
		        	if(set.size() <= 0)
		        		return null;
		        	
		        	permissions = new String[ set.size() ];
		        	int i = 0;
		            while(itr.hasNext()) {
		            	permissions[i] = itr.next();
		            	i++;
		            }
		        }  
	      }
	      finally 
	      {
	        // close statements
	        if( stmt != null )
	        	SQLWrappers.close( stmt );
	        // release connection to pool
	        Datastore.releaseConnection( conn );
	      }
	      
	      return permissions;
	    }
	  
	  /**
	   * This method checks user permissions for a specified Transaction Analysis Delivery Job ID.
	   * @param jobid - The Delivery Job ID from the activity log.
	   * @return String[] - The non-restricted permissions for specified ID from a Delivery Job.
	   * @throws SQLException
	   */
	  public static String[] listDeliveryJobPermissions( String jobid ) throws SQLException
	    {
		 Connection conn = null;
	    	PreparedStatement stmt = null;
	    	ResultSet rs = null;
	    	TreeSet<String> set = new TreeSet<String>();
	    	String[] permissions = null;
	    	
	      try
	      {
	    	  conn = Datastore.getConnection();
	    	  String[] roles = RoleBasedAccess.getRoles();
	    	  
	    	int size = roles.length;
	    	
			StringBuffer str = new StringBuffer();
			str.append(SQLStatements.getSql("dls.listTAPermission.allowAllTransactions")); 
			str.append(" AND DLSRuleRole.RoleName IN ( ");

			for( int i=0; i<size; i++ )
			{
				str.append(" ?");
		     	if( i+1 < size )
		     		str.append(",");
			}
			str.append(" )");
			str.append(" "); 
			stmt = conn.prepareStatement(str.toString());
			// The same all-transactions SQL as the transaction check is reused here, with the job
			// id in the transaction-id slot and true as the flag.
			SQLWrappers.setString(stmt,1,jobid);
			SQLWrappers.setBoolean(stmt,2,true);

			for( int i=0; i<size; i++ )
				stmt.setString(i+3,roles[ i ]);
			
			rs = stmt.executeQuery();
			
			while( rs.next()) {
				set.add(rs.getString( 1 ));
			}
			
			rs.close();
			stmt.clearParameters();
			if(stmt != null)
				SQLWrappers.close(stmt);
	            
			str = new StringBuffer();
			str.append(SQLStatements.getSql("dls.listTAPermission.allowJobID")); 
			str.append(" AND DLSRuleRole.RoleName IN ( ");

			
			for( int i=0; i<size; i++ )
			{
				str.append(" ?");
		     	if( i+1 < size )
		     		str.append(",");
			}
			str.append(" )");
			str.append(" "); 
			stmt = conn.prepareStatement(str.toString());
	    	stmt.clearParameters();
			// The "allowJobID" SQL takes the job id only once, so the roles start at position 2
			// here, not 3.
			stmt.setString(1,jobid);

			for( int i=0; i<size; i++ )
				stmt.setString(i+2,roles[ i ]);

			rs = stmt.executeQuery();
			
			while( rs.next() ) {
				set.add(rs.getString( 1 )); 
	        } 
			
			rs.close();
			stmt.clearParameters();
			if(stmt != null)
				SQLWrappers.close(stmt);
			
	        if( set != null ) {
	        	Iterator<String> itr = set.iterator();
	        	if(set.size() <= 0)
	        		return null;
	        	
	        	permissions = new String[ set.size() ];
	        	int i = 0;
	            while(itr.hasNext()) {
	            	permissions[i] = itr.next();
	            	i++;
	            }
	        }
	      }
	      catch( SQLException sqlex )
	      {
	        Datastore.handleSQLException( conn, sqlex );
	        if( set != null ) {
	        	Iterator<String> itr = set.iterator();
	        	if(set.size() <= 0)
	        		return null;
	        	
	        	permissions = new String[ set.size() ];
	        	int i = 0;
	            while(itr.hasNext()) {
	            	permissions[i] = itr.next();
	            	i++;
	            }
	        }
	      }
	      catch( Exception e)
	      {
	    	  if( set != null ) {
		        	Iterator<String> itr = set.iterator();
		        	if(set.size() <= 0)
		        		return null;
		        	
		        	permissions = new String[ set.size() ];
		        	int i = 0;
		            while(itr.hasNext()) {
		            	permissions[i] = itr.next();
		            	i++;
		            }
		        } 
	      }
	      finally 
	      {
	        if( stmt != null )
	        	SQLWrappers.close( stmt );
	        Datastore.releaseConnection( conn );
	      }
	      
	      return permissions;
	   }
	  
	  /**
	   * This method checks user permissions for a specified Transaction Analysis Activity Log ID.
	   * @param eventid - The Event ID from the activity log.
	   * @return String[] - The non-restricted permissions for the specified event
	   * @throws SQLException
	   */
	  public static String[] listActivityLogPermissions( String eventid ) throws SQLException
	    {
		 Connection conn = null;
	    	PreparedStatement stmt = null;
	    	ResultSet rs = null;
	    	TreeSet<String> set = new TreeSet<String>();
	    	String[] permissions = null;
	    	
	      try
	      {
	    	  conn = Datastore.getConnection();
	    	 String[] roles = RoleBasedAccess.getRoles();
	    	 
	    	int size = roles.length;
	    	
			StringBuffer str = new StringBuffer();
			str.append(SQLStatements.getSql("dls.listTAPermission.allowAllTransactions")); 
			str.append(" AND DLSRuleRole.RoleName IN ( ");

			for( int i=0; i<size; i++ )
			{
				str.append(" ?");
		     	if( i+1 < size )
		     		str.append(",");
			}
			str.append(" )");
			str.append(" "); 
			stmt = conn.prepareStatement(str.toString());
			SQLWrappers.setString(stmt,1,eventid);
			SQLWrappers.setBoolean(stmt,2,true);

			for( int i=0; i<size; i++ )
				stmt.setString(i+3,roles[ i ]);
			
			rs = stmt.executeQuery();
			
			while( rs.next() ) {
				set.add(rs.getString( 1 ));
			} 
			
			rs.close();
			stmt.clearParameters();
			if(stmt != null)
				SQLWrappers.close(stmt);
	            
			str = new StringBuffer();
			str.append(SQLStatements.getSql("dls.listActivityLogPermission.allowTypeID")); 
			str.append(" AND DLSRuleRole.RoleName IN ( ");

			for( int i=0; i<size; i++ )
			{
				str.append(" ?");
		     	if( i+1 < size )
		     		str.append(",");
			}
			str.append(" )");
			str.append(" "); 
			stmt = conn.prepareStatement(str.toString());
	    	stmt.clearParameters();
			// The activity-log SQL takes the event id once, so the role placeholders begin at 2.
			stmt.setString(1,eventid);

			for( int i=0; i<size; i++ )
				stmt.setString(i+2,roles[ i ]);

			rs = stmt.executeQuery();
			
			while( rs.next() ) {
				set.add(rs.getString( 1 ));
			
	        } 
			
			rs.close();
			stmt.clearParameters();
			if(stmt != null)
				SQLWrappers.close(stmt);
			
	        if( set != null ) {
	        	Iterator<String> itr = set.iterator();
	        	if(set.size() <= 0)
	        		return null;
	        	
	        	permissions = new String[ set.size() ];
	        	int i = 0;
	            while(itr.hasNext()) {
	            	permissions[i] = itr.next();
	            	i++;
	            }
	        }
	      }
	      catch( SQLException sqlex )
	      {
	        Datastore.handleSQLException( conn, sqlex );
	        if( set != null ) {
	        	Iterator<String> itr = set.iterator();
	        	if(set.size() <= 0)
	        		return null;
	        	
	        	permissions = new String[ set.size() ];
	        	int i = 0;
	            while(itr.hasNext()) {
	            	permissions[i] = itr.next();
	            	i++;
	            }
	        } 
	      }
	      catch( Exception e)
	      {
	    	  if( set != null ) {
		        	Iterator<String> itr = set.iterator();
		        	if(set.size() <= 0)
		        		return null;
		        	
		        	permissions = new String[ set.size() ];
		        	int i = 0;
		            while(itr.hasNext()) {
		            	permissions[i] = itr.next();
		            	i++;
		            }
		        } 
	      }
	      finally 
	      {
	        if( stmt != null )
	        	SQLWrappers.close( stmt );
	        Datastore.releaseConnection( conn );
	      }
	      
	      return permissions;
	   }
	  
	/**
	* Tests whether the current user has the specified permission on a specific transaction.
	* @param transactionID The unique identifier of the transaction that is having its security tested.
	* @param permission the permission to check
	* 
	* @return true if the transaction passes the permission check, false otherwise
	*/
	public static boolean testTransactionPermission(String transactionID, String permission)
										throws SQLException
	{
		Connection conn = null;
        PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean test = false;
		
        StringBuffer sql = new StringBuffer();
		try
		{
			conn = Datastore.getConnection();
			// The archive configuration setting selects which stored base query is used. Both must
			// bind the transaction id as their only placeholder, since only position 1 is set
			// below.
			if(!Config.isMWSArchiveQuery())
				sql.append(SQLStatements.getSql( "dls.testTransaction" ));
			else
				sql.append(SQLStatements.getSql( "dls.testArchiveTransaction" ));
			// The DLS check for this permission is wrapped in parentheses so its own OR terms
			// cannot escape the AND with the base query's conditions.
			sql.append("\tAND(\n");
			sql.append(getTransactionDLSCheckSQL(permission));
			sql.append("\t)\n " );
			 
			// issue query
			stmt = conn.prepareStatement(sql.toString());
			SQLWrappers.setString(stmt, 1, transactionID);
        	rs = stmt.executeQuery();
		 
			// Any returned row means the check passes; the loop keeps reading but the result is
			// the same as a single next().
			while( rs.next() )
			{
				test = true;	
			}
			  
			rs.close();
		} 
		catch( SQLException sqlex )
		{
			Datastore.handleSQLException( conn, sqlex );
			throw sqlex; 
		} 
		finally 
		{
			// close statements
			if(stmt != null)
				SQLWrappers.close(stmt);
			// return connection to connection pool
			Datastore.releaseConnection( conn );
		}

    // return the test result
    return test;   
	}
	 	   
}
