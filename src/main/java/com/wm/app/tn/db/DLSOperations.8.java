package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.portal.ActivityLogEntryPermissionSet;
import com.wm.app.tn.portal.DeliveryJobPermissionSet;
import com.wm.app.tn.portal.ProfilePermissionSet;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.portal.TransactionAnalysisPermissionSet;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

public class DLSOperations {

	// Doubles single quotes so a value can be placed inside a quoted SQL literal.
	private static String escapeSqlLiteral(String value){
		if(value == null){
			return null;
		}
		return value.replace("'", "''");
	}

	// Builds the data-level security condition for activity log entries joined to documents (alias d).
	private static String getActivityLogDLSCheckSQL(String permission){
		StringBuffer str = new StringBuffer();
		str.append("\t\tEXISTS ( \n\t\t\tSELECT 1 \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\tWHERE DLSRule.AllowAny = 1 AND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName in ( ");
		
		// Every IN list below reuses this single array, so all branches check the same roles.
		String[]roles = RoleBasedAccess.getRoles();
		int size = roles.length;
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(")\n\t\t)");
		
		str.append("OR d.SenderID in ( \n\t\t\tSELECT DLSPartnerCriteria.PartnerID \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSPartnerCriteria \n\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName IN ( ");
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(")\n\t\t)");
		
		str.append("OR d.ReceiverID in ( \n\t\t\tSELECT DLSPartnerCriteria.PartnerID \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSPartnerCriteria \n\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName IN ( ");
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(")\n\t\t)");
		
		str.append("OR d.SenderID in (\n \t\t\tSELECT PartnerProfileGroup.PartnerID \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSProfileGroupCriteria, PartnerProfileGroup \n\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSRule.DLSRuleID = DLSProfileGroupCriteria.DLSRuleID \n\t\t\tAND PartnerProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID \n\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName IN ( ");
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(")\n\t\t)");
		
		str.append("OR d.ReceiverID in (\n \t\t\tSELECT PartnerProfileGroup.PartnerID \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSProfileGroupCriteria, PartnerProfileGroup \n\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSRule.DLSRuleID = DLSProfileGroupCriteria.DLSRuleID \n\t\t\tAND PartnerProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID \n\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName IN ( ");
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(")\n\t\t)");
		
		// This string leaves the PartnerUser subquery open. The ")" at the start of the next
		// append closes it, so the two appends must stay in this order.
		str.append("OR d.SenderID in ( \n\t\t\tSELECT PartnerUser.PartnerID \n\t\t\tFROM PartnerUser \n\t\t\tWHERE PartnerUser.UserName = '" + escapeSqlLiteral(InvokeState.getCurrentUser().getName()) + "' " +
				" AND EXISTS ( \n\t\t\t\tSELECT 1 \n" +
				"\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" +
				"\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n" +
				"\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
				"\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
				"\t\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName IN ( ");
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(" )\n\t\t\t) \n\t\t");
		
		// The leading ")" closes the sender self subquery that the previous branch left open.
		str.append(")OR d.ReceiverID in ( \n\t\t\tSELECT PartnerUser.PartnerID \n\t\t\tFROM PartnerUser \n\t\t\tWHERE PartnerUser.UserName = '" + escapeSqlLiteral(InvokeState.getCurrentUser().getName()) + "' " +
				"\t\t\tAND EXISTS ( \n\t\t\t\tSELECT 1 \n" +
				"\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" +
				"\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n" +
				"\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
				"\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
				"\t\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName IN ( ");
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(" )\n\t\t\t) \n");
		
		// This closes the receiver self subquery. The following ")AND(" then ends the first group,
		// which the caller opened, and starts the second group.
		str.append("\t\t)\n ");
		str.append("\t)AND(\n");
		
		// The second group limits rows by document type. AllowAllTransactions lifts that limit for
		// the current roles.
		str.append("\t\tEXISTS ( \n\t\t\tSELECT 1 \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\tWHERE DLSRule.AllowAllTransactions = 1 AND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName in ( ");
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(")\n\t\t)");
		
		str.append("OR d.DocTypeID in (\n \t\t\tSELECT DLSBizDocTypeDefCriteria.TypeID \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSBizDocTypeDefCriteria \n\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID \n\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName IN ( ");
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
			
		// This closes the IN list and the DocTypeID subquery. The second group is left open, for
		// the caller to close.
		str.append(")\n\t\t)\n ");
				
		return str.toString();	
	}

	// Builds the data-level security condition for activity log entries by related partner (alias e).
	private static String getActivityLogDLSPartnerIDCheckSQL(String permission){
		StringBuffer str = new StringBuffer();
		str.append("\t\tEXISTS ( \n\t\t\tSELECT 1 \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\tWHERE DLSRule.AllowAny = 1 AND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName in ( ");
		
		String[]roles = RoleBasedAccess.getRoles();
		int size = roles.length;
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(")\n\t\t)");
		
		str.append("OR e.RelatedPartnerID in ( \n\t\t\tSELECT DLSPartnerCriteria.PartnerID \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSPartnerCriteria \n\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName IN ( ");
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(")\n\t\t)");
		
		str.append("OR e.RelatedPartnerID in (\n \t\t\tSELECT PartnerProfileGroup.PartnerID \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSProfileGroupCriteria, PartnerProfileGroup \n\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSRule.DLSRuleID = DLSProfileGroupCriteria.DLSRuleID \n\t\t\tAND PartnerProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID \n\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName IN ( ");
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(")\n\t\t)");

		// This branch leaves the PartnerUser subquery open, and line 186 closes it.
		str.append("OR e.RelatedPartnerID in ( \n\t\t\tSELECT PartnerUser.PartnerID \n\t\t\tFROM PartnerUser \n\t\t\tWHERE PartnerUser.UserName = '" + escapeSqlLiteral(InvokeState.getCurrentUser().getName()) + "' " +
				"AND EXISTS ( \n\t\t\t\tSELECT 1 \n" +
				"\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n" +
				"\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n" +
				"\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n" +
				"\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n" +
				"\t\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName IN ( ");
		for (int i = 0; i<size; i++){
			str.append("'"+escapeSqlLiteral(roles[i])+"'");
			if((i+1) < size){
				str.append(", ");
			}
		}
		str.append(" )\n\t\t\t) \n\t\t");
		
		// The first ")" closes the self subquery. The one that closes the group matches the
		// caller's opening bracket.
		str.append(")\n ");
		return str.toString();	
	}
	/**
	 * Returns true if the query finds at least one row. Any exception, including SQLException, is
	 * swallowed and reported as false.
	 */
	public static boolean checkRoleAssociation(Connection conn, String roleName) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists = false;
		try {
			stmt = SQLStatements.prepareStatement(conn, "dls.checkRoleAssociation");

			stmt.clearParameters();
			stmt.setString(1, roleName);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				exists = true;
			}
			
			rs.close();
			
			return exists;
		} catch (Exception e) {
			return exists;
		}
		finally{
			SQLStatements.releaseStatement(stmt);
		}
	}
	/**
	 * Returns null when portal logging is off, and also when building the entry fails, so callers
	 * must check for null. The entry is only built here. Nothing in this method stores it.
	 */
	public static ActivityLogEntry createActivityLog(String briefMessage, String fullMessage){
		try{
			ActivityLogEntry ale = null;			
			if(isPortalLogsEnabled()){
				ale = new ActivityLogEntry();
				User usrCurr = InvokeState.getCurrentUser();
				ale.setB2BUser(usrCurr.getName());
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				ale.setEntryTimestamp(ts);
				ale.setEntryClass("Role Based Access");
				ale.setBriefMessage(briefMessage);
				ale.setFullMessage(fullMessage);				
			}
			return ale;
		}
		catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Boolean parsing means only "true" in any letter case turns logging on. Any other value, or
	 * an unset property, means off.
	 */
	public static boolean isPortalLogsEnabled(){
			return (new Boolean(System.getProperty("tn.dls.EnableLogDataSetChanges", "false")))
			.booleanValue();		
	}
	
	/**
	 * When several rows match, the last row read wins. No row gives null.
	 */
	public static String getRuleNameForRuleRoleID(Connection conn, String ruleRoleID) 
	throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String ruleName = null;
		try{
			stmt = SQLStatements.prepareStatement(conn,
			"dls.getRuleNameForRuleRoleID");
			SQLWrappers.setString(stmt,
			1, ruleRoleID);
			rs = stmt.executeQuery();
			while(rs.next()){
				ruleName = rs.getString(1);
			}
			return ruleName;
		}
		finally{
			SQLWrappers.close(rs);
			SQLStatements.releaseStatement(stmt);
		}
	}
	/**
	 * This method queries the dls definition to see whether any role of the current user is associated with the given permission.
	 * Privileged users always have the permission.
	 * @param permission
	 * @return true if the permission is granted
	 * @throws SQLException
	 */
	public static boolean queryPermAssociationWithUser(String permission) throws SQLException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer str;
		StringBuffer sql1 = null;
		sql1 = new StringBuffer();
		boolean testPermission = false;
		try{			
			if(RoleBasedAccess.isPrivilagedUser()){
				testPermission=true;
			}
			else{
				conn = Datastore.getConnection();
				// sql1 is always empty, so str begins empty and then takes the stored statement
				// text.
				str = new StringBuffer(sql1);	
				str.append(SQLStatements.getSql("dls.queryPermissionForRoles"));
				str.append(" AND DLSRuleRole.RoleName IN ( ");
				
				String[]roles = RoleBasedAccess.getRoles();
				int size = roles.length;
				for (int i = 0; i<size; i++){
					// A placeholder is added per role, and the count must equal the setString
					// calls below.
					str.append(" ?");
					if((i+1) < size){
						str.append(",");
					}
				}
				str.append(" )");

				stmt = conn.prepareStatement(str.toString());
				
				SQLWrappers.setString(stmt, 1, permission);
				
				for (int i = 0; i<size; i++){
					stmt.setString((i+2), roles[i]);
				}
				rs = stmt.executeQuery();
				int count;
				// The first column is read as a count. Any row with a count above zero grants the
				// permission.
				while(rs.next()){
					count = rs.getInt(1);
					if(count > 0){
						testPermission  = true;			
					}
				}
				rs.close();				
			}
			return testPermission;
		}
		catch (SQLException sqlex){
			Datastore.handleSQLException(conn,
			sqlex);
			throw sqlex;
		}
		finally{				
			if(null!=stmt){
				com.wm.app.tn.db.SQLWrappers.close(stmt);
			}				
			Datastore.releaseConnection(conn);				
		}
	}
	/**
	 * This method returns the permission name for the short code passed.
	 * The short code itself is returned when no permission set knows it.
	 */
	private static String getPermissionName(String shortName){		
		String permission = null;
		
		permission = TransactionAnalysisPermissionSet.getPermissionName(shortName);
		if(null == permission){
			permission = DeliveryJobPermissionSet.getPermissionName(shortName);
			if(null == permission){
				permission = ActivityLogEntryPermissionSet.getPermissionName(shortName);
				if(null == permission){
					permission = ProfilePermissionSet.getPermissionName(shortName);
				}
			}
		}		
		if(null == permission)
			permission = shortName;
		
		return permission;
	}
	/**
	 * This method queries the dls definition for the rules of the current user's roles which grant the permission to create profiles.
	 * @return IData array of DLS Rules, or null if none are found
	 * @throws SQLException
	 */
	public static IData[] getProfileCreationDataSets(String permission, boolean isExcludePartners) 
	throws SQLException{	
		IData dataSets[] = null;		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer str = null;
		String sql = null;
		try{
			conn = Datastore.getConnection();			
			sql = SQLStatements.getSql("dls.getRulesForProfileCreation");
			str = new StringBuffer(sql);
			if(isExcludePartners){
				// When isExcludePartners is set, only rules with no partner criteria are returned.
				str.append(" AND DLSRule.PartnerCriteria=0");
			}
			str.append(" AND DLSRuleRole.RoleName IN ( ");
					
			String[]roles = RoleBasedAccess.getRoles();
			int size = roles.length;

			for (int i = 0; i<size; i++){
				str.append(" ?");
				if((i+1) < size){
					str.append(",");
				}
			}
			str.append(" )");			
			stmt = conn.prepareStatement(str.toString());
			stmt.clearParameters();
			stmt.setString(1, permission);
			stmt.setBoolean(2,true);
			for (int i = 0; i<size; i++){
				stmt.setString((i+3), roles[i]);
			}
			rs = stmt.executeQuery();
			Vector<IData> rulesIDataVec = new Vector<IData>();					
			while(rs.next()){
				IData ruleData = IDataFactory.create();
				IDataCursor rulesCur = ruleData.getCursor();
				rulesCur.insertAfter("ruleID",rs.getString(1));
				rulesCur.insertAfter("ruleName",rs.getString(2));
				rulesCur.destroy();
				rulesIDataVec.add(ruleData);
			}
			rs.close();
			
			if(stmt != null)
				SQLWrappers.close(stmt);
			
			// An empty result gives null, not an empty array.
			if((rulesIDataVec != null) && (rulesIDataVec.size() > 0)){
				dataSets = new IData[rulesIDataVec.size()];
				rulesIDataVec.copyInto(dataSets);
			}

			return dataSets;
		}
		catch (SQLException sqlex){
			Datastore.handleSQLException(conn,
			sqlex);			
			return dataSets;
		}
		catch(Exception e){			
			return dataSets;
		}
		finally{				
			if(stmt != null)
				SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
	}
	
	/**
	 * The profileGroups argument is not read. The answer depends only on the current user's roles
	 * and the fixed "cprof" permission.
	 */
	public static boolean testProfileCreationPermission(String[] profileGroups) 
	throws SQLException{
		boolean test = false;
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer str = null;
		String sql = null;
		try{
			conn = Datastore.getConnection();	
			// The connection is taken before the privilege check, so privileged users also take a
			// connection and release it in finally.
			if(RoleBasedAccess.isPrivilagedUser()){
				test = true;
			}
			else{
				sql = SQLStatements.getSql("dls.testPermission.allowAny");			
				str = new StringBuffer(sql);
				
				str.append(" AND DLSRuleRole.RoleName IN ( ");
				
				String[]roles = RoleBasedAccess.getRoles();
				int size = roles.length;
				for (int i = 0; i<size; i++){
					str.append(" ?");
					if((i+1) < size){
						str.append(",");
					}
				}
				str.append(" )");
				str.append(" ");
			
				stmt = conn.prepareStatement(str.toString());	
				// Parameter 2 is bound to true, so role parameters start at index 3, as in
				// getProfileCreationDataSets.
				stmt.setString(1, "cprof");
				stmt.setBoolean(2,true);
				for (int i = 0; i<size; i++){
					stmt.setString((i+3), roles[i]);
				}

				rs = stmt.executeQuery();
				// One matching row is enough to grant the permission.
				if(rs.next()){
					test = true;
				}

				rs.close();
				stmt.clearParameters();
				if(stmt != null)
					SQLWrappers.close(stmt);
			}
			return test;
		}
		catch (SQLException sqlex){
			Datastore.handleSQLException(conn,
			sqlex);			
			return test;
		}
		catch(Exception e){
			return test;
		}
		finally{				
			if(stmt != null)
				SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
	}
}
