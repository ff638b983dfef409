package com.wm.app.tn.db;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Static helpers that check and list processing-rule permissions by building IN lists with one
 * placeholder per role name and binding the role names as parameters.
 */
public class DLSOperations
{

	/**
	 * True when any of the given roles has a row from the allow-all query for the VPROCRULE
	 * permission. An empty roles array yields "IN ( )", which the database may reject. SQL errors
	 * go to the datastore handler and other exceptions are swallowed, so false also means the
	 * check failed.
	 */
	public static boolean testAllowAllProcRules(String roles[])
		throws SQLException
	{
		boolean test = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Datastore.getConnection();
			String sql = SQLStatements.getSql("dls.procRules.testAllowAllProcRules");
			StringBuffer str = new StringBuffer(sql);
			// The stored statement must end so that this AND can be appended, and it must expect
			// exactly one parameter before the role list.
			str.append(" AND DLSRuleRole.RoleName IN ( ");
			int size = roles.length;
			for(int i=0; i<size; i++){
				str.append(" ?");
				if(i+1 < size) str.append(",");
			}
			str.append(" )");
			str.append(" ");

			//for allow rule check
			stmt = conn.prepareStatement(str.toString());
			// Parameter 1 is the permission, so role names are bound from index 2. Three roles
			// bind to indexes 2, 3 and 4.
			stmt.setString(1, "VPROCRULE");
			
			for(int i=0; i<size; i++){
				stmt.setString(i+2, roles[i]);
			}
			rs = stmt.executeQuery();
			if(rs.next()){
				test = true;
				}
			
			}
		catch(SQLException sqlex){
			Datastore.handleSQLException(conn, sqlex); 
			}
		catch(Exception ex){}

		finally{
			if (rs != null)
				rs.close();
	        if (stmt != null)
				SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
			}

		return test;
		}

	/**
	 * Lists the rule ids allowed for the given roles, with the exclude flag as the first
	 * parameter. Returns null rather than an empty array when no rows match or an error occurs.
	 */
	public static String[] getProcRulesWithExcludeOption(String roles[], boolean option)
		throws SQLException
	{
		String rules[] = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = Datastore.getConnection();
			String sql = SQLStatements.getSql("dls.procRules.listAllowedProcRules");
			StringBuffer str = new StringBuffer(sql);
			str.append(" AND DLSRuleRole.RoleName IN ( ");
			int size = roles.length;
			for(int i=0; i<size; i++){
				str.append(" ?");
				if(i+1 < size) str.append(",");
			}
			str.append(" )");
			str.append(" ");

			//for allow rule check
			stmt = conn.prepareStatement(str.toString());
			// Parameter order matters: the flag is 1 and the permission is 2, so role names start
			// at index 3.
			SQLWrappers.setBoolean(stmt, 1, option);
			stmt.setString(2, "VPROCRULE");
			
			for(int i=0; i<size; i++){
				stmt.setString(i+3, roles[i]);
			}
		    rs = stmt.executeQuery();
			Vector<String> rulesVec = new Vector<String>();
			while(rs.next()){
				rulesVec.add(rs.getString(1));
			}
			
			if(rulesVec!= null && !rulesVec.isEmpty()){
				
				rules = new String[rulesVec.size()];
				rulesVec.copyInto(rules);
			}
		}
		catch(SQLException sqlex){
			Datastore.handleSQLException(conn, sqlex); 
			}
		catch(Exception ex){}

		finally{
			if (rs != null)
				rs.close();
			if (stmt != null)
				SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
			}

		return rules;
		}

	/**
	 * Three checks in turn, stopping at the first hit: allow-all for the given permission, then an
	 * include row for this rule, then an exclude row for this rule. Each later query runs only
	 * while test is still false.
	 */
	public static boolean testProcRulePermission(String ruleId, String permission, 
		String roles[]) throws SQLException {
		boolean test = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Datastore.getConnection();
			// This reuses the allow-all query, but binds the caller's permission instead of the
			// fixed VPROCRULE.
			String sql = SQLStatements.getSql("dls.procRules.testAllowAllProcRules");
			StringBuffer str = new StringBuffer(sql);
			str.append(" AND DLSRuleRole.RoleName IN ( ");
			int size = roles.length;
			int i;
			for(i=0; i<size; i++){
				str.append(" ?");
				if(i+1 < size) str.append(",");
			}
			str.append(" )");
			str.append(" ");
			
			stmt = conn.prepareStatement(str.toString());
			stmt.setString(1, permission);

			for(i=0; i<size; i++){
				stmt.setString(i+2, roles[i]);
			}
			rs = stmt.executeQuery();
			if(rs.next()){
				test = true;
				}
			// The first statement is closed before stmt is reassigned, because the finally block
			// only closes the last statement it holds.
			rs.close();
			stmt.clearParameters();
			if (stmt != null)
				SQLWrappers.close(stmt);

			if(!test) {
			sql = null;
			sql = SQLStatements.getSql("dls.testPermission.includeProcessingRule");
			str = new StringBuffer(sql);
			str.append(" AND DLSRuleRole.RoleName IN ( ");
			size = roles.length;
			for(i=0; i<size; i++){
				str.append(" ?");
				if(i+1 < size) str.append(",");
			}
			str.append(" )");

			// Both per-rule queries take the permission first, then the rule id, then the role
			// names from index 3.
			stmt = conn.prepareStatement(str.toString());
			stmt.clearParameters();
			stmt.setString(1, permission);
			stmt.setString(2, ruleId);
			
			for(i=0; i<size; i++){
				stmt.setString(i+3, roles[i]);
				}
			rs = stmt.executeQuery();
			if(rs.next()){
				test = true;
				}
			rs.close();
			if (stmt != null) SQLWrappers.close(stmt);
			}

			if(!test) {
			sql = null;
			sql = SQLStatements.getSql("dls.testPermission.excludeProcessingRule");
			str = new StringBuffer(sql);
			str.append(" AND DLSRuleRole.RoleName IN ( ");
			size = roles.length;
			for(i=0; i<size; i++){
				str.append(" ?");
				if(i+1 < size) str.append(",");
			}
			str.append(" )");

			stmt = conn.prepareStatement(str.toString());
			stmt.clearParameters();
			stmt.setString(1, permission);
			stmt.setString(2, ruleId);
			
			for(i=0; i<size; i++){
				stmt.setString(i+3, roles[i]);
			}
			rs = stmt.executeQuery();
			if(rs.next()){
				test = true;
				}
			rs.close();
			if (stmt != null)
				SQLWrappers.close(stmt);
			}
			}
		catch(SQLException sqlex){
			Datastore.handleSQLException(conn, sqlex); }
		catch(Exception ex){}

		finally{
			if (stmt != null) SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return test;
	}

	/**
	 * True when any role holds the given create permission. On a SQL error, the result depends on
	 * whether handleSQLException throws.
	 */
	public static boolean testCreateProcRulePermission(String permission, String roles[])
		throws SQLException
	{
		boolean test = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = Datastore.getConnection();
			String sql = SQLStatements.getSql("dls.createProcessingRule.Permission");
			StringBuffer str = new StringBuffer(sql);
			str.append(" AND DLSRuleRole.RoleName IN ( ");
			int size = roles.length;
			for(int i=0; i<size; i++){
				str.append(" ?");
				if(i+1 < size) str.append(",");
			}
			str.append(" )");
			str.append(" ");

			//for allow rule check
			stmt = conn.prepareStatement(str.toString());
			stmt.setString(1, permission);
			
			for(int i=0; i<size; i++){
				stmt.setString(i+2, roles[i]);
			}
			rs = stmt.executeQuery();
			if(rs.next()){
				test = true;
				}
			
			}
		catch(SQLException sqlex){
			Datastore.handleSQLException(conn, sqlex); 
			}
		catch(Exception ex){}

		finally{
			if (rs != null)
				rs.close();
	        if (stmt != null) 
				SQLWrappers.close(stmt);
     		Datastore.releaseConnection(conn);
			}
		return test;
		}

	/**
	 * Builds one IData per role recording whether the role is still referenced by DLS rules or by
	 * functional permissions. The array is local and never returned, so callers see only the
	 * success flag.
	 */
	public static boolean deleteRuleFunctionalPermissions(TreeSet<String> set) throws SQLException {
		boolean test = false;
		Connection conn = null;
		
		IData[] associatedRoles = null;
		IDataCursor assoCur = null;
		
		try {
			conn = Datastore.getConnection();

			// The array is sized from the set before iterating, so each index lines up with one
			// set entry.
			associatedRoles = new IData[set.size()];
			Iterator<String> itr = set.iterator();
			int i = 0;
			String roleName = null;
			while(itr.hasNext()){
				roleName = itr.next();
				associatedRoles[i] = IDataFactory.create();
				assoCur = associatedRoles[i].getCursor();
				assoCur.insertAfter("roleName", roleName);
				
				boolean exists =  checkRoleAssociation(conn, roleName);
				if(!exists)
					exists =  FPOperations.checkRoleAssociation(conn, roleName);
				if(exists)
					assoCur.insertAfter("stillAssociated", "true");
				else 
					assoCur.insertAfter("stillAssociated", "false");
				assoCur.destroy();
				i++;
			}

			test = true;
		}
		catch(SQLException sqlex){
			Datastore.handleSQLException(conn, sqlex); 
			}
		catch(Exception e){}
		finally{
			Datastore.releaseConnection(conn);
		}
		return test;
	}
	
	/**
	 * Merges permissions granted by allow-all rules with those granted for this rule id, for the
	 * current user's roles. The TreeSet removes duplicates and keeps the merged result sorted.
	 */
	public static String[] listProcRulePermissions(String ruleId)
		throws SQLException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TreeSet<String> set = new TreeSet<String>();
		String[] permissions = null;


		try{
			conn = Datastore.getConnection();
			String roles[] = RoleBasedAccess.getRoles();
			stmt = prepareWithRoles(conn, "dls.listPRPermission.AllowAllProcRules", roles, false);
			stmt.clearParameters();
			SQLWrappers.setBoolean(stmt, 1, true);
			rs = stmt.executeQuery();
			while(rs.next())
				set.add(rs.getString(1));
			
			rs.close();
			stmt.clearParameters();
			if (stmt != null)
				SQLWrappers.close(stmt);

			stmt = prepareWithRoles(conn, "dls.listPRPermission.allowRuleID", roles, false);
			stmt.clearParameters();
			SQLWrappers.setString(stmt, 1, ruleId);
			// The allowRuleID statement uses the rule id twice, in positions 1 and 2.
			SQLWrappers.setString(stmt, 2, ruleId);
			rs = stmt.executeQuery();
			while(rs.next())
				set.add(rs.getString(1));

			rs.close();
			stmt.clearParameters();
			if (stmt != null)
				SQLWrappers.close(stmt);
			
			if(set != null) {
				Iterator<String> itr = set.iterator();
				if(set.size() > 0){
					permissions = new String[set.size()];
					int i = 0;
					while(itr.hasNext()){
						permissions[i] = (itr.next());
						i++;
						}
				} else {
					return null;
					}
				} 
			} catch(SQLException sqlex) {
				// After an error the permissions collected so far are still returned. An empty set
				// gives null, just as on success.
				Datastore.handleSQLException(conn, sqlex);
			 	if(set != null) {
					Iterator<String> itr = set.iterator();
					if(set.size() > 0){
						permissions = new String[set.size()];
						int i = 0;
						while(itr.hasNext()){
							permissions[i] = (itr.next());
							i++;
							}
					} else {
						return null;
						}
		} 
			} catch(Exception ignore) {
					 if(set != null) {
						Iterator<String> itr = set.iterator();
						if(set.size() > 0){
							permissions = new String[set.size()];
							int i = 0;
							while(itr.hasNext()){
								permissions[i] = (itr.next());
								i++;
								}
						} else {
							return null;
							}
		}
			} finally {
				if (stmt != null)
					SQLWrappers.close(stmt);
				Datastore.releaseConnection(conn);
		}
		return permissions;
	}

	/**	
	 * queryRules: search directory in the DLS for a list of rules that fit the parameters supplied
	 *
	 * @param regexName
	 * name of rule as reg exp to search
	 *
	 * @returns
	 * IData[]: tn:rule ids and associated role names
	 *
	 */

	public static IData[] queryRules(String regexName) 
		throws ServiceException, SQLException, IOException {
			// The rule name pattern is turned into a WHERE clause on Name. When it gives null,
			// every rule is selected.
			StringBuffer query = new StringBuffer();
			query.append("Select dlsruleid from dlsrule ");
			String whereClause = GenericSearchParser.getGenericSearchSQL(regexName, new String[] {"Name"});
			if(whereClause != null) {
				query.append(" where " ).append(whereClause);
				}
			IData result = QueryResult.RunQuery(query.toString(), new String[] {"dlsruleid"}, -1);
			int count = ValuesEmulator.getInt(result, "resultCount");
			@SuppressWarnings("unchecked")
			Collection<IData> res = (Collection<IData>) ValuesEmulator.get(result, "results");
			int index = 0;
			// Both arrays are sized from resultCount. A row with a null id leaves a null entry in
			// data at that position.
			String[] ids = new String[count];
			IData[] data = new IData[count];
			for(IData singleData : res){
				ids[index] = ValuesEmulator.getString(singleData, "dlsruleid");
				if(ids[index] != null){
					// Only the first IData from queryRuleRole is kept for each rule id.
					data[index] = queryRuleRole(ids[index], null)[0];
					}
				index++;
				}
			return data;
		}

}
