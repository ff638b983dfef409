/*
 * Reads and changes the functional privilege table, which pairs permission short names with role
 * names, using SQL looked up by key from SQLStatements on Datastore connections. The query methods
 * turn rows into IData records or string arrays, and testPrivilege answers whether any of the
 * given roles holds a permission. modify is the entry point for changes: it calls addFPs and
 * removeFPs for each entry on one shared connection, gathers their error strings and activity log
 * entries, and then writes the results back into the caller's IData. Two pairs of edit and view
 * permissions are kept together: adding one of the edit grants also adds its view grant, and
 * removing that view grant also removes the edit grant.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.FunctionalPrivilegeSet;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.util.Arrays;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

/**
 * <b>Description</b>  Functional Privileges
 */
public class FPOperations {

	/**
	 * Default for the portal-logs system property when it is not set, so activity logging stays
	 * off unless it is switched on explicitly.
	 */
	private static final String strFalse = "false";

	/**
	 * Returned by addFPs when a new row was inserted.
	 */
	public static int STATUS_INSERT = 1;
	/**
	 * Returned by addFPs when the permission and role pair already existed and nothing was
	 * written.
	 */
	public static int STATUS_UPDATE = 2;
	/**
	 * Returned by addFPs when a SQLException interrupted the insert.
	 */
	public static int STATUS_ERROR = 3;

	/**
	 * This method will query the functional privilege table and return
	 * the results in a IData[] 
	 * output -
	 *   FuncPrivs -
	 *   	 FunctionalPrivilageID
	 *   	 Permission
	 *   	 Role 
	 *   	 FPName
	 */
	public static IData[] queryRolePermissions(String[] role, String[] permission)
		throws SQLException {
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		IData[] funcPrivArray = null;
		IData funcPrivIData = null;
		IDataCursor funcPrivCur = null;
		try {
			// The base query is extended with IN lists whose placeholder count matches the array
			// lengths, so the bind loop below must bind in the same order: roles first, then
			// permissions.
			String sql = SQLStatements.getSql("fp.query");
			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf = sqlbuf.append(sql);
			// if role parameter is supplied create where clause...
			if (role != null && role.length > 0) {
				int length = role.length;
				// Example: roles {"A","B"} and permission {"p"} build " WHERE RoleName in (  ? ,
				// ? ) OR Permission in (  ? ) ", bound as 1=A, 2=B, 3=p.
				sqlbuf= sqlbuf.append(" WHERE RoleName in ( ");
				for (int i = 0; i < length; i++) {
					sqlbuf= sqlbuf.append(" ? ");
					if(i+1 < length ) {
						sqlbuf= sqlbuf.append(", ");
					}
					else {
						sqlbuf= sqlbuf.append(") ");
					}
				}
			}
			// if permission parameter is supplied create where clause...
			if (permission != null && permission.length > 0) {
				int length = permission.length;
				// The two filters are joined with OR, so a row matching either a listed role or a
				// listed permission is returned.
				if (role != null && role.length > 0) {
					sqlbuf= sqlbuf.append(" OR Permission in ( ");
				} else {
					sqlbuf= sqlbuf.append(" WHERE Permission in ( ");
				}

				for (int i = 0; i < length; i++) {
					sqlbuf= sqlbuf.append(" ? ");
					if(i+1 < length ) {
						sqlbuf= sqlbuf.append(", ");
					}
					else {
						sqlbuf= sqlbuf.append(") ");
					}
				}
			}
			// SQL statement
			sqlbuf= sqlbuf.append(" ORDER BY Permission");
			sql = sqlbuf.toString();

			stmt = conn.prepareStatement(sql);
			// Running parameter index shared by both loops, so permission placeholders continue
			// numbering after the last role.
			int i = 0;
			if (role != null && role.length > 0) {
				for (int k = 0; k < role.length; k++) {
					SQLWrappers.setString(stmt,  (i + 1), role[k]);
					i++;
				}
			}
			// if permission parameter is supplied set parameters...
			if (permission != null && permission.length > 0) {
				for (int k = 0; k < permission.length; k++) {
					SQLWrappers.setString(stmt,  (i + 1), permission[k]);
					i++;
				}
			}
			rs = stmt.executeQuery();
			Vector funcPrivVec = new Vector();
			while (rs.next()) {
				funcPrivIData = IDataFactory.create();
				funcPrivCur = funcPrivIData.getCursor();
				// Column order is taken from the fp.query SQL: 1 is the privilege ID, 2 the
				// permission short name and 3 the role name.
				funcPrivCur.insertAfter(
					"FunctionalPrivilageID",
					rs.getString(1));
				String permissionName = rs.getString(2);
				String roleName = rs.getString(3);
				// FPName is the readable permission name followed by the role in parentheses; for
				// permission "p" with no known display name and role "R1" it becomes "p(R1)".
				String fpName = getPermissionName(permissionName) + "(" + roleName + ")";
				funcPrivCur.insertAfter("Permission", permissionName);
				funcPrivCur.insertAfter("Role", roleName);
				funcPrivCur.insertAfter("FPName", fpName);
				funcPrivCur.destroy();
				funcPrivVec.add(funcPrivIData);
			}
			 // No matching rows yield null rather than an empty array, so callers must check for
			 // null.
			 if (funcPrivVec.size() > 0) {
				funcPrivArray = new IData[funcPrivVec.size()];
				funcPrivVec.copyInto(funcPrivArray);
				return(funcPrivArray);
			}else
				return(null);
		} catch (SQLException sqlex) {
			// The connection returned by the handler is the one released in the finally block.
			conn =  Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			if(funcPrivCur != null) {
				funcPrivCur.destroy();
			}
			
			SQLWrappers.close(rs);
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		
	}
	
	public static IData[] queryRolePermissionsByPermName(String permission) throws SQLException{
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		IData[] funcPrivArray = null;
		IData funcPrivIData = null;
		IDataCursor funcPrivCur = null;
		try{
			String sql = SQLStatements.getSql("fp.query");
			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf = sqlbuf.append(sql);
			String whereClause = null;
			// The search text is turned into a WHERE fragment over the Permission column and
			// appended directly to the SQL, so the statement has no bind parameters.
			whereClause = GenericSearchParser.getGenericSearchSQL(
									permission, 
									new String[] {"Permission"});
			//Create where clause for SQL statement.
			if(whereClause != null){
				sqlbuf.append(" where ");
				sqlbuf.append(whereClause);
			}
			//Append order by 
			sqlbuf= sqlbuf.append(" ORDER BY Permission");
			sql = sqlbuf.toString();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			Vector funcPrivVec = new Vector();
			while (rs.next()) {
				funcPrivIData = IDataFactory.create();
				funcPrivCur = funcPrivIData.getCursor();
				funcPrivCur.insertAfter(
					"FunctionalPrivilageID",
					rs.getString(1));
				String permissionName = rs.getString(2);
				String roleName = rs.getString(3);
				String fpName = getPermissionName(permissionName) + "(" + roleName + ")";
				funcPrivCur.insertAfter("Permission", permissionName);
				funcPrivCur.insertAfter("Role", roleName);
				funcPrivCur.insertAfter("FPName", fpName);
				funcPrivCur.destroy();
				funcPrivVec.add(funcPrivIData);
			}
			 // As in queryRolePermissions, an empty result is returned as null.
			 if (funcPrivVec.size() > 0) {
				funcPrivArray = new IData[funcPrivVec.size()];
				funcPrivVec.copyInto(funcPrivArray);
				return(funcPrivArray);
			}else
				return(null);
		}catch(SQLException sqlex){
			conn =  Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			if(funcPrivCur != null) {
				funcPrivCur.destroy();
			}
			
			if (stmt != null)
				SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	* This method tests a permission string against roles. 
	*/
	public static boolean testPrivilege(String permission, String[] roles)	throws SQLException {
		boolean test = false;
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs =  null;
		
		try {
			String sql = SQLStatements.getSql("fp.testPermission");
			// Placeholder 1 is the permission from the base SQL, and the role placeholders follow
			// from index 2, which is why the bind loop uses i + 2.
			StringBuffer str = new StringBuffer(sql);
			str.append(" AND RoleName IN ( ");
			int size = roles.length;
			for(int i = 0; i < size; i++){
				str.append(" ?");
				if(i + 1 < size){
					str.append(",");
				}
			}
			str.append(" )");
			stmt = conn.prepareStatement(str.toString());
			stmt.setString(1, permission);
			for(int i = 0; i < size; i++){
				stmt.setString(i + 2, roles[i]);
			}

			rs = stmt.executeQuery();
			// Any single row is enough to grant; the row contents are not read.
			if (rs.next()) 
				test = true;
			return(test);
		} catch (Exception e) {
			return(test);
		}
		finally{
			if(stmt != null)
				SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * This method will insert and remove functional privileges, explained below:
	 * input -
	 *   Add -
	 *   	   Permission
	 *   	   Role 
	 *   Remove -
	 *   	   FunctionalPrivilegeID
	 * output -
	 *   associated
	 *   errorMessages -0..n
	 */
	public static void modify(IData modify) {
		Connection conn = null;
		String[] errors = null;
		Vector errorsVec = new Vector();
		IDataCursor modifyCur = null;
		Vector<ActivityLogEntry> logs = new Vector<ActivityLogEntry>();
		IData output = IDataFactory.create();
		IDataCursor outputCur = output.getCursor();
		IData[] associatedRoles = null;
		IDataCursor assoCur = null;

		try {
			conn = Datastore.getConnection();
			int[] insertStatus = null;
			if (modify != null) {
				IData[] add = null;
				IData[] remove = null;
				modifyCur = modify.getCursor();
				// Missing keys leave add or remove null, which skips that half of the work without
				// an error.
				if (modifyCur.first("Add")) {
					add = (IData[]) modifyCur.getValue();
				}
				if (modifyCur.first("Remove")) {
					remove = (IData[]) modifyCur.getValue();
				}
				// An error is reported only when both lists are present and empty; one null list
				// and one empty list simply do nothing.
				if((add != null && add.length == 0) && (remove != null && remove.length == 0)){
					String error = SystemLog2.clientFormat(3, 4345, null);
					errorsVec.add(error);
				}
				else{
					if (add != null && add.length != 0) {
						// One status per Add entry, in input order, using the STATUS constants or
						// -1 for a null entry.
						insertStatus = new int[add.length];
						for (int k = 0; k < add.length; k++) {
							// All entries share one connection; a failure in one entry is recorded
							// in errorsVec and does not stop the remaining entries.
							insertStatus[k] = addFPs(conn, add[k], errorsVec, logs);
						}		
						//Put the per-entry insert status into the pipeline
						ValuesEmulator.put(modify, "AddResponse", insertStatus);
					}
					
					if (remove != null && remove.length != 0) {
						// TreeSet removes duplicate role names and sorts them, so each affected
						// role appears once in "associated".
						TreeSet set = new TreeSet();
						for (int k = 0; k < remove.length; k++) {
							String roleName = removeFPs(conn, remove[k], errorsVec, logs);
							if (roleName != null)
								set.add(roleName);
						}
						
						if(set != null && !set.isEmpty()){
							associatedRoles = new IData[set.size()];
							Iterator itr = set.iterator();
							int i = 0;
							while(itr.hasNext()){
								String roleName = (String)itr.next();
								associatedRoles[i] = IDataFactory.create();
								assoCur = associatedRoles[i].getCursor();
								assoCur.insertAfter("roleName", roleName);
								// A role counts as still associated if either the functional
								// privilege table or the DLS data still refers to it after the
								// removals.
								boolean exists = FPOperations.checkRoleAssociation(conn, roleName);
								if(!exists)
									exists = DLSOperations.checkRoleAssociation(conn, roleName);
								if(exists){
									assoCur.insertAfter("stillAssociated", "true");
								}
								else
									assoCur.insertAfter("stillAssociated", "false");
								assoCur.destroy();
								i++;
							}
						}
					}
				}
				
				// Log entries are flushed only after all adds and removes have run, so a thrown
				// exception before this point discards the entries gathered so far.
				if(logs != null && logs.size() > 0){
					Iterator<ActivityLogEntry> itr = logs.iterator();
					while(itr.hasNext()){
						EventOperations.log(itr.next());
					}
				}
			} else {
				String error = SystemLog2.clientFormat(3, 4337, null);
				errorsVec.add(error);
			}
		} catch (Exception e) {
			// The exception message is added as an error string, so a null message adds a null
			// entry.
			String error = e.getMessage();
			errorsVec.add(error);
		}finally{
			// Written in finally so the caller always receives "associated" (null if nothing was
			// removed) and "errorMessages" (possibly empty).
			outputCur.insertAfter("associated", associatedRoles);
			errors = new String[errorsVec.size()];
			errorsVec.copyInto(errors);
			outputCur.insertAfter("errorMessages", errors);
			// Output is attached only when a modify cursor was opened, so a null input yields no
			// output at all.
			if(modifyCur != null)
				modifyCur.insertAfter("output", output);
			if(outputCur != null)
				outputCur.destroy();
			if(modifyCur != null)
				modifyCur.destroy();
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Given an IData object containing a Role and a Permission, it will
	 * verify the existence of the FP in the db
	 * and add it if it is not there.
	 */
	public static int addFPs(Connection conn, IData add, Vector<String> errors, Vector<ActivityLogEntry> logs) {
		IDataCursor addCur = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		ResultSet rs = null;
		String permission = null;
		String role = null;
		// Stays -1 when the input IData is null.
		int status = -1;
		try {
			if (add != null) {
				addCur = add.getCursor();
				if (addCur.first("Permission")) {
					permission = (String) addCur.getValue();
				}
				if (addCur.first("Role")) {
					role = (String) addCur.getValue();
				}
				String funcID = null;
				// first, check to see if it is already there...
				stmt1 = SQLStatements.prepareStatement(conn, "fp.insert.checkPermRoleAssociation");
				SQLWrappers.setCharString(stmt1, 1, permission);
				SQLWrappers.setCharString(stmt1, 2, role);

				rs = stmt1.executeQuery();
				while (rs.next()) {
					funcID = rs.getString(1);
				}
				rs.close();
				SQLStatements.releaseStatement(stmt1);
				if (funcID == null) {
					// Granting either of these two edit permissions also requires its matching
					// view permission for the same role, which is looked up and inserted first if
					// missing.
					if(permission.equalsIgnoreCase("fp_edit_tn_props") || 
							permission.equalsIgnoreCase("fp_edit_tn_userpref"))
					{
						//current role doesn't have edit permission, check if it has the
						//equivilant view permission
						funcID = null;
						stmt1 = SQLStatements.prepareStatement(conn, "fp.insert.checkPermRoleAssociation");
						stmt1.clearParameters();
						String permName = null;
						if(permission.equalsIgnoreCase("fp_edit_tn_props")){
							permName = "fp_view_tn_props";
						}
						else{
							permName = "fp_tn_userpref";
						}
						SQLWrappers.setCharString(stmt1, 1, permName);
						SQLWrappers.setCharString(stmt1, 2, role);

						rs = stmt1.executeQuery();
						while (rs.next()) {
							funcID = rs.getString(1);
						}
						rs.close();
						SQLStatements.releaseStatement(stmt1);
						if(funcID == null){
							//If doesn't already have view privilege, add it now
							stmt = SQLStatements.prepareStatement(conn, "fp.insert.functionalPrivilege");
							stmt.clearParameters();
							// Counter.next() supplies the new row's ID for each insert.
							SQLWrappers.setCharString(stmt, 1, Counter.next());
							SQLWrappers.setCharString(stmt, 2, permName);
							SQLWrappers.setCharString(stmt, 3, role);

							stmt.executeUpdate();

							StringBuffer briefMsg = new StringBuffer();
							briefMsg.append(SystemLog2.serverFormat(3, 4377));
							briefMsg.append(getPermissionName(permName));
							StringBuffer fullMsg = new StringBuffer();
							fullMsg.append(SystemLog2.serverFormat(3, 4377));
							fullMsg.append(getPermissionName(permName));
							fullMsg.append("\n\n");
							fullMsg.append(SystemLog2.serverFormat(3, 4378, getPermissionName(permName)));
							fullMsg.append(role);
							fullMsg.append("\n\n");
							// Each log entry records the current time and the invoking user's
							// name, which stays null when no current user is set.
							Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							cal.setTimeInMillis(System.currentTimeMillis());
							Date date = cal.getTime();
							String user = null;
							if(InvokeState.getCurrentUser() != null)
								user = InvokeState.getCurrentUser().getName();
							fullMsg.append(SystemLog2.serverFormat(3, 4360, date.toString(), user));
							// Entries are only collected here; modify writes them out later
							// through EventOperations.
							if(isPortalLogsEnabled())
								logs.add(DLSOperations.createActivityLog(briefMsg.toString(), fullMsg.toString()));
						}
					}
					// The requested permission is inserted after any implied view grant, in the
					// same connection.
					stmt = SQLStatements.prepareStatement(conn, "fp.insert.functionalPrivilege");
					stmt.clearParameters();
					SQLWrappers.setCharString(stmt, 1, Counter.next());
					SQLWrappers.setCharString(stmt, 2, permission);
					SQLWrappers.setCharString(stmt, 3, role);

					stmt.executeUpdate();
					status = FPOperations.STATUS_INSERT;
					
					// Activity log entries
					StringBuffer briefMsg = new StringBuffer();
					briefMsg.append(SystemLog2.serverFormat(3, 4377));
					briefMsg.append(getPermissionName(permission));
					StringBuffer fullMsg = new StringBuffer();
					fullMsg.append(SystemLog2.serverFormat(3, 4377));
					fullMsg.append(getPermissionName(permission));
					fullMsg.append("\n\n");
					fullMsg.append(SystemLog2.serverFormat(3, 4378, getPermissionName(permission)));
					fullMsg.append(role);
					fullMsg.append("\n\n");
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.setTimeInMillis(System.currentTimeMillis());
					Date date = cal.getTime();
					String user = null;
					if(InvokeState.getCurrentUser() != null)
						user = InvokeState.getCurrentUser().getName();
					fullMsg.append(SystemLog2.serverFormat(3, 4360, date.toString(), user));
					if(isPortalLogsEnabled())
						logs.add(DLSOperations.createActivityLog(briefMsg.toString(), fullMsg.toString()));
				}
				else{
					status = FPOperations.STATUS_UPDATE;
				}
			}
		} catch (SQLException sqlex) {
			status = FPOperations.STATUS_ERROR;
			// The SQL error message is added to the caller's error list, and the method returns
			// STATUS_ERROR instead of throwing.
			Datastore.handleSQLException(conn, sqlex);
			String error = sqlex.getMessage();
			errors.add(error);
		} finally{
			if(addCur != null)
				addCur.destroy();
			// Both statements are released again here so they are freed even when an exception
			// skipped the earlier releases.
			SQLStatements.releaseStatement(stmt);
			SQLStatements.releaseStatement(stmt1);
		}
		return(status);
	}

	/**
	 * Given an IData object containing a Functional Priviledge ID
	 * This method will remove the FP from the 
	 * association table.
	 */
	public static String removeFPs(Connection conn, IData remove, Vector<String> errors, Vector<ActivityLogEntry> logs) {
		IDataCursor removeCur = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		String functionalPrivilegeID = null;
		ResultSet rs = null;
		String roleName = null;
		try {
			if (remove != null) {
				removeCur = remove.getCursor();
				if (removeCur.first("FunctionalPrivilegeID")) {
					functionalPrivilegeID = (String) removeCur.getValue();
				}
				// The ID is resolved to its permission and role first; if several rows match, the
				// last one wins.
				stmt = SQLStatements.prepareStatement(conn, "fp.query.withFunctionalID");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, functionalPrivilegeID);
				rs = stmt.executeQuery();
				roleName = null;
				String permission = null;
				while (rs.next()) {
					permission = rs.getString(1);
					roleName = rs.getString(2);	
				}
				rs.close();
				SQLStatements.releaseStatement(stmt);
				// A null role means no row has this ID, so nothing is deleted and null is
				// returned, leaving the role out of modify's associated set.
				if(roleName != null){
					//FP exists, remove it
					stmt = SQLStatements.prepareStatement(conn, "fp.delete.functionalPrivilege");
					stmt.clearParameters();
					SQLWrappers.setCharString(stmt, 1, functionalPrivilegeID);
					stmt.executeUpdate();
					
					// Activity log entries
					StringBuffer briefMsg = new StringBuffer();
					briefMsg.append(SystemLog2.serverFormat(3, 4377));
					briefMsg.append(getPermissionName(permission));
					StringBuffer fullMsg = new StringBuffer();
					fullMsg.append(SystemLog2.serverFormat(3, 4377));
					fullMsg.append(getPermissionName(permission));
					fullMsg.append("\n\n");
					fullMsg.append(SystemLog2.serverFormat(3, 4379, getPermissionName(permission)));
					fullMsg.append(roleName);
					fullMsg.append("\n\n");
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.setTimeInMillis(System.currentTimeMillis());
					Date date = cal.getTime();
					String user = null;
					if(InvokeState.getCurrentUser() != null)
						user = InvokeState.getCurrentUser().getName();
					fullMsg.append(SystemLog2.serverFormat(3, 4360, date.toString(), user));
					if(isPortalLogsEnabled())
						logs.add(DLSOperations.createActivityLog(briefMsg.toString(), fullMsg.toString()));
					// Removing one of these two view permissions also removes the matching edit
					// permission from the same role, mirroring the pairing kept by addFPs.
					if(permission.equalsIgnoreCase("fp_view_tn_props") || 
							permission.equalsIgnoreCase("fp_tn_userpref")){
						//Remove edit privilege w/ this role
						stmt1 = SQLStatements.prepareStatement(conn, "fp.delete.FPRelToRole");
						stmt1.clearParameters();
						String permName = null;
						if(permission.equalsIgnoreCase("fp_view_tn_props")){
							permName = "fp_edit_tn_props";
						}
						else{
							permName = "fp_edit_tn_userpref";
						}
						SQLWrappers.setCharString(stmt1, 1, permName);
						SQLWrappers.setCharString(stmt1, 2, roleName);
						stmt1.executeUpdate();						
					
						// Activity log entries
						briefMsg = new StringBuffer();
						briefMsg.append(SystemLog2.serverFormat(3, 4377));
						briefMsg.append(getPermissionName(permission));
						fullMsg = new StringBuffer();
						fullMsg.append(SystemLog2.serverFormat(3, 4377));
						fullMsg.append(getPermissionName(permission));
						fullMsg.append("\n\n");
						fullMsg.append(SystemLog2.serverFormat(3, 4379, getPermissionName(permission)));
						fullMsg.append(roleName);
						fullMsg.append("\n\n");
						cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						cal.setTimeInMillis(System.currentTimeMillis());
						date = cal.getTime();
						fullMsg.append(SystemLog2.serverFormat(3, 4360, date.toString(), user));
						if(isPortalLogsEnabled())
							logs.add(DLSOperations.createActivityLog(briefMsg.toString(), fullMsg.toString()));	
					}
				}
			}
				
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			String error = sqlex.getMessage();
			errors.add(error);
		} finally{
			if(removeCur != null)
				removeCur.destroy();
			SQLStatements.releaseStatement(stmt);
			SQLStatements.releaseStatement(stmt1);
		}
		// Returns the role of the deleted privilege, or null when the ID was unknown or a
		// SQLException occurred after the lookup finished.
		return(roleName);
	}
	
	public static String[] listFunctionalPrivileges() throws SQLException{
		
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String[] permissions = null;
		Vector<String> vec = new Vector<String>();
		
		try{
			// Lists permission names held by any role known to RoleBasedAccess; the placeholder
			// count follows the number of roles.
			String[] roles = RoleBasedAccess.getRoles();
			int size = roles.length;
			StringBuffer str = new StringBuffer();
			str.append(SQLStatements.getSql("dls.listFunctionalPrivileges"));
			str.append(" WHERE RoleName IN ( ");
			for(int i = 0; i < size; i++){
				str.append(" ?");
				if(i + 1 < size){
					str.append(",");
				}
			}
			str.append(" )");
			str.append(" ");
			stmt = conn.prepareStatement(str.toString());
			stmt.clearParameters();
			for(int i = 0; i < size; i++){
				stmt.setString(i + 1, roles[i]);
			}
			
			rs = stmt.executeQuery();
			while(rs.next())
				vec.add(rs.getString(1));
			rs.close();stmt.clearParameters();
			
			if(stmt != null)
				SQLWrappers.close(stmt);
			if(vec != null && vec.size() > 0){
				permissions = new String[vec.size()];
				vec.copyInto(permissions);
			}
		}catch(Exception e){
		}finally{
			if(stmt != null)
				SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return(permissions);
	}
	
	public static String[] listFunctionalPrivileges(String roleName) throws SQLException{
		
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String[] permissions = null;
		Vector<String> vec = new Vector<String>();
		
		try{
			// Same result shape as the no-argument version, but restricted to the one role bound
			// as the only parameter.
			stmt = SQLStatements.prepareStatement(conn, "dls.listFunctionalPrivileges.withConstraints");
			stmt.clearParameters();
			stmt.setString(1, roleName);
			
			rs = stmt.executeQuery();
			while(rs.next())
				vec.add(rs.getString(1));
			rs.close();stmt.clearParameters();
			SQLStatements.releaseStatement(stmt);
			
			if(vec != null && vec.size() > 0){
				permissions = new String[vec.size()];
				// The array allocated on the previous line is replaced by the one built from the
				// vector.
				permissions = (String[])Arrays.getSpecificArray(vec,Class.forName("java.lang.String"));
			}
		}catch(Exception e){
		}finally{
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return(permissions);
	}

	/*
	 * Check if any functional privilege still refers to the given roleName.
	 */
	public static boolean checkRoleAssociation(Connection conn, String roleName)
		throws SQLException {
			
		boolean exists = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = SQLStatements.prepareStatement(conn, "fp.checkRoleAssociation");
			stmt.clearParameters();
			stmt.setString(1, roleName);
			rs = stmt.executeQuery();
			
			// Any returned row sets the flag; a swallowed exception leaves it false.
			while(rs.next()) 
				exists = true;
			rs.close();
		} catch (Exception e) {
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
		return(exists);
	}
	
	public static String getPermissionName(String shortName){
		String permission = null;
		// Falls back to the short name when no display name is known, so the result is null only
		// when shortName is null.
		permission = FunctionalPrivilegeSet.getPermissionName(shortName);
		//If FunctionalPrivilegeSet can't get correct string, return shortname
		if(permission == null)
			permission = shortName;
		return(permission);
	}
	
	public static boolean isPortalLogsEnabled(){
		// Activity logging is on only when the property parses as "true", ignoring case; any other
		// value, or none, leaves it off.
		return(new Boolean(System.getProperty("tn.dls.EnableLogDataSetChanges", strFalse)).booleanValue());
	}
}
