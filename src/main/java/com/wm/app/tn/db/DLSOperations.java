package com.wm.app.tn.db;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Base64;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class DLSOperations {
	private static final String strFalse = "false";
	private static final String strTrue = "true";

	public static IData[] queryRuleRole(String rule, String role) throws SQLException {
		// Obtain a database connection
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		// Query database and obtain a result set
		ResultSet rs = null;
		
		IData[] ruleRolesArray = null;
		IData ruleRoles = null;
		IDataCursor ruleCur = null;
		
		IData roleInfo = null;
		IDataCursor roleInfoCur = null;
		
		IData[] partnersIData = null;
		IData[] groupsIData = null;
		IData[] bizocTypeDefsIData = null;
		IData[] procRulesIData = null;
		IData partners = null;
		IDataCursor partnersCur = null;
		
		IData[] roles = null;
		try {
			String sql = SQLStatements.getSql("dls.queryRuleRole");
			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf = sqlbuf.append(sql);
			// The rule and role filters are optional and trimmed only for the emptiness test; the
			// untrimmed values are bound. Binding order must follow the clause order built here:
			// rule is parameter 1, role is 1 or 2 depending on whether a rule filter was added.
			boolean useRule = (rule != null && rule.trim().length() > 0);
			if ( useRule ) {
				sqlbuf = sqlbuf.append(" WHERE DLSRule.DLSRuleID  = ? ");
			}
			
			if (role != null && role.trim().length() > 0) {
				if (useRule) {
					sqlbuf.append(" and ");
				}
				else {
					sqlbuf.append(" WHERE ");
				}
				sqlbuf = sqlbuf.append(" DLSRuleRole.RoleName = ? ");
			}
			sqlbuf = sqlbuf.append(" ORDER BY DLSRule.DLSRuleID");
			
			sql = sqlbuf.toString();
			stmt = conn.prepareStatement(sql);
			// Same test as useRule; both must stay in step with the clauses appended above or the
			// parameter indexes shift.
			if (rule != null && rule.trim().length() > 0) {
				SQLWrappers.setString(stmt, 1, rule);
			}
			if (role != null && role.trim().length() > 0) {
				if (rule != null && rule.trim().length() > 0) {
					SQLWrappers.setString(stmt, 2, role);
				} else {
					SQLWrappers.setString(stmt, 1, role);
				}
			}
			rs = stmt.executeQuery();
			String ruleID = null;
			String ruleName = null;
			String allowAny = strFalse;
			String allowSelf = strFalse;
			String allowAllTransactions = strFalse;
			String allowAllProcessingRules = strFalse;
			String excludePartners = strFalse;
			String excludeDocTypes = strFalse;
			String excludeProcessingRules = strFalse;
			HashMap rolesMap = null;
			HashMap rulesMap = null;
			Vector rulesVec = new Vector();
			
			boolean roleFound = false;
			rolesMap = new HashMap();
			rulesMap = new HashMap();
			// Sentinel meaning "no rule seen yet"; the first row always takes the else branch and
			// only resets rolesMap instead of flushing an empty rule. A real rule whose ID equals
			// this text (ignoring case) would be merged into that first-row path.
			String origRuleID = "testCheck";
			// Rows arrive sorted by DLSRuleID, so all rows of one rule are adjacent; a rule is
			// flushed into rulesVec only when the next row carries a different ID, and the last
			// rule is flushed after the loop. Without the ORDER BY a rule would be split into
			// several entries.
			while (rs.next()) {
				ruleID = rs.getString(1);
				// IDs are compared ignoring case, so two rules whose IDs differ only in case are
				// merged into one entry.
				if (origRuleID.equalsIgnoreCase(ruleID)) {
					// further row of the same rule: only its role is collected
					rs.getString(2);
					rs.getBoolean(3);
					rs.getBoolean(4);
					rs.getBoolean(5);

					// Columns 10 and 11 are the role name and role ID; a row with a blank role
					// name adds no role, as happens for a rule without roles joined in. Duplicate
					// role IDs keep the last name seen.
					String roleName = rs.getString(10);
					String roleID = rs.getString(11);

					if (roleName == null
							|| roleName.trim().length() == 0) {}
					else {
						rolesMap.put(roleID, roleName);
					}
				} else {
					if (origRuleID.equalsIgnoreCase("testCheck")) {
						rolesMap = new HashMap();
					} else {
						rulesMap = new HashMap();
						rulesMap.put("RuleID", origRuleID);
						rulesMap.put("RuleName", ruleName);
						rulesMap.put("AllowAny", allowAny);
						rulesMap.put("AllowSelf", allowSelf);
						rulesMap.put("AllowAllTransactions", allowAllTransactions);
						rulesMap.put("AllowAllProcessingRules", allowAllProcessingRules);
						rulesMap.put("ExcludePartners", excludePartners);
						rulesMap.put("ExcludeDocTypes", excludeDocTypes);
						rulesMap.put("ExcludeProcessingRules", excludeProcessingRules);
						rulesMap.put("RolesMap", rolesMap);

						rulesVec.add(rulesMap);

						rolesMap = new HashMap();
					}

					ruleName = rs.getString(2);
					allowAny = Boolean.toString(rs.getBoolean(3));
					allowSelf = Boolean.toString(rs.getBoolean(4));
					allowAllTransactions = Boolean.toString(rs.getBoolean(5));
					allowAllProcessingRules = Boolean.toString(rs.getBoolean(6));

					excludePartners = Boolean.toString(rs.getBoolean(7));
					excludeDocTypes = Boolean.toString(rs.getBoolean(8));
					excludeProcessingRules = Boolean.toString(rs.getBoolean(9));

					String roleName = rs.getString(10);
					String roleID = rs.getString(11);

					if (roleName == null
							|| roleName.trim().length() == 0) {}
					else {
						rolesMap.put(roleID, roleName);
					}
					origRuleID = ruleID;
					
				}
				roleFound = true;
			}// end of while

			// Flushes the last rule, whose fields still sit in the loop variables; ruleID here is
			// the last row's ID, which equals origRuleID at that point.
			if (roleFound) {
				rulesMap = new HashMap();
				rulesMap.put("RuleID", ruleID);
				rulesMap.put("RuleName", ruleName);
				rulesMap.put("AllowAny", allowAny);
				rulesMap.put("AllowSelf", allowSelf);
				rulesMap.put("AllowAllTransactions", allowAllTransactions);
				rulesMap.put("AllowAllProcessingRules", allowAllProcessingRules);
				rulesMap.put("ExcludePartners", excludePartners);
				rulesMap.put("ExcludeDocTypes", excludeDocTypes);
				rulesMap.put("RolesMap", rolesMap);
				rulesMap.put("ExcludeProcessingRules", excludeProcessingRules);

				rulesVec.add(rulesMap);
			}

			if (rs != null) {
				rs.close();
			}
			stmt.clearParameters();
			SQLWrappers.close(stmt);
			// With no matching rows but a rule ID given, the rule is read on its own so a rule
			// without any role is still returned, with RolesMap set to null. When only a role is
			// given and nothing matches, the result stays empty.
			if (!roleFound	&& rule != null	&& rule.trim().length() > 0) {
				String sqlRole = SQLStatements.getSql("dls.queryRule");
				stmt = conn.prepareStatement(sqlRole);
				SQLWrappers.setString(stmt, 1, rule);
				rs = stmt.executeQuery();
				if (rs.next()) {
					rulesMap = new HashMap();
					ruleID = rs.getString(1);
					ruleName = rs.getString(2);
					allowAny = Boolean.toString(rs.getBoolean(3));
					allowSelf = Boolean.toString(rs.getBoolean(4));
					allowAllTransactions = Boolean.toString(rs.getBoolean(5));
					allowAllProcessingRules = Boolean.toString(rs.getBoolean(6));
					excludePartners = Boolean.toString(rs.getBoolean(7));
					excludeDocTypes = Boolean.toString(rs.getBoolean(8));
					excludeProcessingRules = Boolean.toString(rs.getBoolean(9));

					rulesMap.put("RuleID", ruleID);
					rulesMap.put("RuleName", ruleName);
					rulesMap.put("AllowAny", allowAny);
					rulesMap.put("AllowSelf", allowSelf);
					rulesMap.put("AllowAllTransactions", allowAllTransactions);
					rulesMap.put("AllowAllProcessingRules", allowAllProcessingRules);
					rulesMap.put("ExcludePartners", excludePartners);
					rulesMap.put("ExcludeDocTypes", excludeDocTypes);
					rulesMap.put("ExcludeProcessingRules", excludeProcessingRules);
					rulesMap.put("RolesMap", null);

					rulesVec.add(rulesMap);
				}
				rs.close();
				stmt.clearParameters();
				SQLWrappers.close(stmt);
			}

			
			// An empty rulesVec yields null, never a zero-length array; callers must handle null.
			if (rulesVec != null && !rulesVec.isEmpty()) {
				int length = rulesVec.size();
				ruleRolesArray = new IData[length];
				Iterator itr = rulesVec.iterator();
				int k = 0;
				while (itr.hasNext()) {
					HashMap ruleHashMap = (HashMap) itr.next();
					ruleID = (String) ruleHashMap.get("RuleID");
					ruleName = (String) ruleHashMap.get("RuleName");
					allowAny = (String) ruleHashMap.get("AllowAny");
					allowSelf = (String) ruleHashMap.get("AllowSelf");
					allowAllTransactions = (String) ruleHashMap
							.get("AllowAllTransactions");
					allowAllProcessingRules = (String) ruleHashMap
							.get("AllowAllProcessingRules");
					excludePartners = 
						(String) ruleHashMap.get("ExcludePartners");
					excludeDocTypes = (String) ruleHashMap.get("ExcludeDocTypes");
					excludeProcessingRules = (String) ruleHashMap.get("ExcludeProcessingRules");
					HashMap rolesHashMap = (HashMap) ruleHashMap.get("RolesMap");
					roles = null;
					if (rolesHashMap != null && !rolesHashMap.isEmpty()) {
						Set rulesKey = rolesHashMap.keySet();
						int size = rolesHashMap.size();
						// One role entry per distinct role ID; the key set has no defined order,
						// so RoleInfo order is not stable between calls.
						roles = new IData[size];
					
						if (rolesHashMap != null && !rolesHashMap.isEmpty()) {
							int i = 0;
							Iterator itr1 = rulesKey.iterator();
							while ((itr1).hasNext()) {
								String roleID = (String) itr1.next();
								String roleName = (String) rolesHashMap.get(roleID);
								roleInfo = IDataFactory.create();
								roleInfoCur = roleInfo.getCursor();
								Vector permissions = new Vector();
								
								
								// One permissions query per role, run inside the loop over rules,
								// so the number of queries grows with rules times roles.
								stmt = SQLStatements.prepareStatement(conn, "dls.queryPermissions.forRole");
								SQLWrappers.setString(stmt, 1, roleID);
								rs = stmt.executeQuery();
								while (rs.next()) {		
									String permission = rs.getString(1);
									permissions.add(permission);
								}
								rs.close();
								SQLStatements.releaseStatement(stmt);
								
								// build role info
								roleInfoCur.insertAfter("RuleRoleID", roleID);
								roleInfoCur.insertAfter("RoleName", roleName);
								String[] permsArray = new String[permissions.size()];
								permissions.copyInto(permsArray);
								roleInfoCur.insertAfter("Permissions", permsArray);
								
								
								
								roleInfoCur.destroy();
								roles[i] = roleInfo;
								i++;
							}
						}
					}
					
					// Cleared per rule so one rule's lists never carry over to the next;
					// groupsIData is never filled here, so ProfileGroups is always null.
					partnersIData = null;
					groupsIData = null;
					bizocTypeDefsIData = null;
					procRulesIData = null;
					
					// Each of the following blocks runs only for a non-blank rule ID; a rule with
					// a blank ID gets no entry, which would leave a null slot at the end of
					// ruleRolesArray because k is not advanced.
					if (ruleID != null && !ruleID.trim().equalsIgnoreCase("")) {
						// stmt here may be the statement released just above, or the one released
						// after the first query when no role ran; only parameters are cleared
						// before a new statement replaces it.
						stmt.clearParameters();
						stmt = SQLStatements.prepareStatement(conn, "dls.queryPartners");
						SQLWrappers.setString(stmt, 1, ruleID);
						rs = stmt.executeQuery();
						Vector partnersVec = new Vector();
						while (rs.next()) {
							partners = IDataFactory.create();
							partnersCur = partners.getCursor();
							String id = rs.getString(1);
							String corpName = rs.getString(2);
							String orgName = rs.getString(3);
							partnersCur.insertAfter("ID", id);
							// Corporation and org-unit names are returned Base64-encoded as UTF-8,
							// while document type and processing rule names below are returned as
							// read.
							partnersCur.insertAfter("CorporationName", Base64.encodeUTF8(corpName));
							partnersCur.insertAfter("OrgUnitName", Base64.encodeUTF8(orgName));
							partnersCur.destroy();
							partnersVec.add(partners);
						}
						rs.close();
						SQLStatements.releaseStatement(stmt);
						
						if (partnersVec != null && !partnersVec.isEmpty()) {
							int size = partnersVec.size();
							partnersIData = new IData[size];
							partnersVec.copyInto(partnersIData);
						}
					}
					
					
					if (ruleID != null && !ruleID.trim().equalsIgnoreCase("")) {
						stmt.clearParameters();
						stmt = SQLStatements.prepareStatement(conn, "dls.queryBizDocTypeDefs");
						SQLWrappers.setString(stmt, 1, ruleID);
						rs = stmt.executeQuery();
						Vector bizDocTypeDefsVec = new Vector();
						while (rs.next()) {
							partners = IDataFactory.create();
							partnersCur = partners.getCursor();
							String id = rs.getString(1);
							String docTypeName = rs.getString(2);
							partnersCur.insertAfter("ID", id);
							partnersCur.insertAfter("DocTypeName", docTypeName);
							partnersCur.destroy();
							bizDocTypeDefsVec.add(partners);
						}
						rs.close();
						SQLStatements.releaseStatement(stmt);
						
						if (bizDocTypeDefsVec != null && !bizDocTypeDefsVec.isEmpty()) {
							int size = bizDocTypeDefsVec.size();
							bizocTypeDefsIData = new IData[size];
							bizDocTypeDefsVec.copyInto(bizocTypeDefsIData);
						}
					}
					
					if (ruleID != null && !ruleID.trim().equalsIgnoreCase("")) {
						rs.close();
						stmt.clearParameters();
						stmt = SQLStatements.prepareStatement(conn, "dls.queryProcessingRules");
						SQLWrappers.setString(stmt, 1, ruleID);
						rs = stmt.executeQuery();
						Vector procRulesVec = new Vector();
						while (rs.next()) {
							partners = IDataFactory.create();
							partnersCur = partners.getCursor();
							String id = rs.getString(1);
							String pRuleName = rs.getString(2);
							partnersCur.insertAfter("ID", id);
							partnersCur.insertAfter("ProcessingRuleName", pRuleName);
							partnersCur.destroy();
							procRulesVec.add(partners);
						}
						rs.close();
						SQLStatements.releaseStatement(stmt);
						
						if (procRulesVec != null && !procRulesVec.isEmpty()) {
							int size = procRulesVec.size();
							procRulesIData = new IData[size];
							procRulesVec.copyInto(procRulesIData);
						}
					}
					
					if (ruleID != null && !ruleID.trim().equalsIgnoreCase("")) {
						ruleRoles = IDataFactory.create();
				
						ruleCur = ruleRoles.getCursor();
						ruleCur.insertAfter("RuleID", ruleID);
						ruleCur.insertAfter("RuleName", ruleName);
						
									
						ruleCur.insertAfter("AllowAny", allowAny);
						ruleCur.insertAfter("AllowSelf", allowSelf);
						ruleCur.insertAfter("AllowAllTransactions",	allowAllTransactions);
						ruleCur.insertAfter("AllowAllProcessingRules", allowAllProcessingRules);
						ruleCur.insertAfter("ExcludePartners", excludePartners);
						ruleCur.insertAfter("ExcludeDocTypes", excludeDocTypes);
						ruleCur.insertAfter("ExcludeProcessingRules", excludeProcessingRules);
						ruleCur.insertAfter("RoleInfo", roles);
						
						// build partners
						ruleCur.insertAfter("Partners", partnersIData);
						// build groups
						ruleCur.insertAfter("ProfileGroups", groupsIData);
						// build bizocTypeDefs
						ruleCur.insertAfter("BizDocTypeDefs", bizocTypeDefsIData);
						// build procRules
						ruleCur.insertAfter("ProcessingRules", procRulesIData);
						
						ruleCur.destroy();
						ruleRolesArray[k] = ruleRoles;
						k++;
					}
				}
			} else {
				ruleRolesArray = null;
			}
		} catch (SQLException sqlex) {
			// The handler may return a different connection; that one is the connection released
			// in finally.
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			// Cleanup runs on both success and failure; cursors already destroyed in the loop are
			// destroyed again here.
			SQLStatements.releaseStatement(stmt);
			SQLWrappers.close(rs);
			Datastore.releaseConnection(conn);
			if (roleInfoCur != null) {
				roleInfoCur.destroy();
			}
			if (partnersCur != null) {
				partnersCur.destroy();
			}
			if (ruleCur != null) {
				ruleCur.destroy();
			}
		}
		return ruleRolesArray;
	}

	
	
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Insert Operations
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Add a rule.
	 */
	public static String addRule(Connection conn, String ruleID, String ruleName, String allowAny, String allowSelf,
            String allowAllTransactions, String allowAllProcessingRules, String excludePartners, String excludeDocTypes,
			String excludeProcessingRules, String description) throws SQLException {
		// A null ID is replaced by a generated one, which is returned so the caller learns the key
		// actually stored. A blank but non-null ID is kept as is.
		if (ruleID == null) {
			ruleID = Counter.next();
		}
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "dls.insert.rule");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, ruleID);
			// ruleName must not be null; trim is called on it directly.
			SQLWrappers.setCharString(stmt, 2, ruleName.trim());
			
			// Allow flags default to true when null or blank; any value other than "true"
			// (ignoring case and surrounding spaces) stores false.
			if (allowAny == null ||
					allowAny.trim().length() == 0) {
				SQLWrappers.setBoolean(stmt, 3, true);
			}
			else if (allowAny.trim().equalsIgnoreCase(strTrue)) {
				SQLWrappers.setBoolean(stmt, 3, true);
			} else {
				SQLWrappers.setBoolean(stmt, 3, false);
			}
			
			if (allowSelf == null ||
					allowSelf.trim().length() == 0) {
				SQLWrappers.setBoolean(stmt, 4, true);
			} else if (allowSelf.trim().equalsIgnoreCase(strTrue)) {
				SQLWrappers.setBoolean(stmt, 4, true);
			} else {
				SQLWrappers.setBoolean(stmt, 4, false);
			}
			
			if (allowAllTransactions == null ||
				allowAllTransactions.trim().length() == 0) {
				SQLWrappers.setBoolean(stmt, 5, true);
			} else if (allowAllTransactions.trim().equalsIgnoreCase("true")) {
				SQLWrappers.setBoolean(stmt, 5, true);
			} else {
				SQLWrappers.setBoolean(stmt, 5, false);
			}
			if (allowAllProcessingRules == null ||
				allowAllProcessingRules.trim().length() == 0) {
				SQLWrappers.setBoolean(stmt, 6, true);
			} else if (allowAllProcessingRules.trim().equalsIgnoreCase(strTrue)) {
				SQLWrappers.setBoolean(stmt, 6, true);
			} else {
				SQLWrappers.setBoolean(stmt, 6, false);
			}
			// Exclude flags default to false when null or blank, unlike the allow flags above;
			// only "true" stores true.
			if (excludePartners == null ||
				excludePartners.trim().length() == 0) {
				SQLWrappers.setBoolean(stmt, 7, false);
			} else if (excludePartners.trim().equalsIgnoreCase(strTrue)) {
				SQLWrappers.setBoolean(stmt, 7, true);
			} else {
				SQLWrappers.setBoolean(stmt, 7, false);
			}
			if (excludeDocTypes == null ||
					excludeDocTypes.trim().length() == 0) {
					SQLWrappers.setBoolean(stmt, 8, false);
			} else if (excludeDocTypes.trim().equalsIgnoreCase(strTrue)) {
				SQLWrappers.setBoolean(stmt, 8, true);
			} else {
				SQLWrappers.setBoolean(stmt, 8, false);
			}
			if (excludeProcessingRules == null ||
					excludeProcessingRules.trim().length() == 0) {
					SQLWrappers.setBoolean(stmt, 9, false);
			} else if (excludeProcessingRules.trim().equalsIgnoreCase(strTrue)) {
				SQLWrappers.setBoolean(stmt, 9, true);
			} else {
				SQLWrappers.setBoolean(stmt, 9, false);
			}
			
			// The description is bound with a length limit of 1024.
			SQLWrappers.setCharString(stmt, 10, description, 1024);
			// The connection belongs to the caller, who decides on commit and release; only the
			// statement is released here.
			stmt.executeUpdate();
			return ruleID;
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Add a role association with a rule.
	 */
	public static String addRole(Connection conn, String ruleRoleID, String ruleID,
			String roleName) throws SQLException {
		// A null ID is replaced by a generated one and returned; roleName must not be null since
		// it is trimmed.
		if (ruleRoleID == null) {
			ruleRoleID = Counter.next();
		}
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "dls.insert.role");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, ruleRoleID);
			SQLWrappers.setCharString(stmt, 2, ruleID);
			SQLWrappers.setCharString(stmt, 3, roleName.trim());
			stmt.executeUpdate();
			return ruleRoleID;
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Add a partner association with a rule.
	 */
	public static String addPartner(String partnerCriteriaID, String ruleID,
			String partner) throws SQLException {
		// Uses its own connection and releases it afterwards; callers that need the insert in
		// their own transaction must pass their connection to the other overload.
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			return addPartner(conn, partnerCriteriaID, ruleID, partner);
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Add a partner association with a rule.
	 */
	public static String addPartner(Connection conn, String partnerCriteriaID,
			String ruleID, String partner) throws SQLException {
		// A null ID is replaced by a generated one and returned; the partner value is bound
		// untrimmed.
		if (partnerCriteriaID == null) {
			partnerCriteriaID = Counter.next();
		}
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "dls.insert.partner");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, partnerCriteriaID);
			SQLWrappers.setCharString(stmt, 2, ruleID);
		
			SQLWrappers.setCharString(stmt, 3, partner);
			stmt.executeUpdate();
			return partnerCriteriaID;
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	public static boolean checkPartnerAssociation(String ruleID,
			String partner) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists = false;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn,
					"dls.queryPartnerAssociation");
			stmt.clearParameters();
			
			// The query binds partner first and rule second, the reverse of this method's
			// parameter order.
			SQLWrappers.setCharString(stmt, 1, partner);
			SQLWrappers.setCharString(stmt, 2, ruleID);
			
			rs = stmt.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					int count = rs.getInt(1);
					// Only a count above zero counts as present; no row or a zero count returns
					// false.
					if (count > 0) {
						exists = true;
					}
				}
			}
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			if (rs != null) {
				rs.close();
			}
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return exists;
	}
}
