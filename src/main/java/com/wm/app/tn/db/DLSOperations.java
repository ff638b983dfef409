/*
 * Stores and reads DLS rules over JDBC, and answers whether a permission applies to a profile,
 * document type, transaction, delivery job, activity-log entry or processing rule for a set of
 * roles, usually the current user's. A rule row carries allow and exclude flags and is linked to
 * roles with permission codes, and to partners, profile groups, document types and processing
 * rules. The add and batch-delete methods open one pooled connection from Datastore, switch off
 * auto-commit, and drive the single-row insert, delete and lookup helpers on it before committing
 * or rolling back. Read methods such as queryRuleRole build nested IData from several queries per
 * rule. The test methods run SQL variants from SQLStatements in turn and stop at the first match,
 * while the list methods merge every variant into a sorted set.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.ActivityLogEntryPermissionSet;
import com.wm.app.tn.portal.DeliveryJobPermissionSet;
import com.wm.app.tn.portal.ProfilePermissionSet;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.portal.TPAPermissionSet;
import com.wm.app.tn.portal.TransactionAnalysisPermissionSet;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

public class DLSOperations {
	/**
	 * Matches the text Boolean.toString produces for false, so flag values read from the database
	 * and these defaults can be compared and stored as the same kind of string.
	 */
	private static final String strFalse = "false";
	/**
	 * addRule compares incoming flag strings against this value, trimmed and ignoring case; the
	 * other methods compare against the literal "true" and behave the same way.
	 */
	private static final String strTrue = "true";

	/**
	 * Returns one IData per matching rule. Each holds the rule's flags as strings, a RoleInfo
	 * array of roles with their permission codes, and Partners, ProfileGroups, BizDocTypeDefs and
	 * ProcessingRules arrays. Either argument may be null or blank to drop that filter; with both
	 * dropped no WHERE clause is added. The work runs in two stages on one connection: first the
	 * rule-role join is folded into one map per rule, then each map is completed with its own
	 * lookups. Returns null when no rule is found.
	 */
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
			// The base SQL from dls.queryRuleRole gets its WHERE clause built here, so the number
			// and order of the placeholders depend on which filters are present.
			String sql = SQLStatements.getSql("dls.queryRuleRole");
			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf = sqlbuf.append(sql);
			// A filter counts only when it has non-blank text. A null or all-space rule or role
			// adds no clause and binds no value.
			boolean useRule = (rule != null && rule.trim().length() > 0);
			if ( useRule ) {
				sqlbuf = sqlbuf.append(" WHERE DLSRule.DLSRuleID  = ? ");
			}
			
			// The role clause must use AND when the rule clause is already present and WHERE
			// otherwise. With both filters the text ends in WHERE DLSRule.DLSRuleID = ? and
			// DLSRuleRole.RoleName = ?.
			if (role != null && role.trim().length() > 0) {
				if (useRule) {
					sqlbuf.append(" and ");
				}
				else {
					sqlbuf.append(" WHERE ");
				}
				sqlbuf = sqlbuf.append(" DLSRuleRole.RoleName = ? ");
			}
			// The loop below treats a change of rule ID as the end of one rule's rows, and that
			// depends on this ordering. Without it, one rule whose rows were not adjacent would be
			// emitted as several entries.
			sqlbuf = sqlbuf.append(" ORDER BY DLSRule.DLSRuleID");
			
			sql = sqlbuf.toString();
			stmt = conn.prepareStatement(sql);
			// Parameter indexes follow the clause order. With both filters the rule is bound at 1
			// and the role at 2; with only a role filter the role takes index 1.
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
			// Flags are held as the strings true or false, not as booleans, because they travel
			// through HashMap entries and end up in the IData output as strings.
			String allowAny = strFalse;
			String allowSelf = strFalse;
			String allowAllTransactions = strFalse;
			String allowAllProcessingRules = strFalse;
			String excludePartners = strFalse;
			String excludeDocTypes = strFalse;
			String excludeProcessingRules = strFalse;
			HashMap rolesMap = null;
			HashMap rulesMap = null;
			// Holds one HashMap per rule, in rule-ID order, until every row has been read. The
			// IData output is built from these maps only after the join result is closed, and that
			// stage runs more queries for each rule.
			Vector rulesVec = new Vector();
			
			// Set once any row is read. It decides whether the last rule, still held in the local
			// variables, must be saved after the loop, and whether the fallback query for a rule
			// given by ID runs.
			boolean roleFound = false;
			rolesMap = new HashMap();
			rulesMap = new HashMap();
			// Sentinel meaning no rule has been started yet. While it is current, the first row
			// begins a rule without saving a previous one.
			String origRuleID = "testCheck";
			// Each row is one rule-role pair: column 1 is the rule ID, 2 the name, 3 to 9 the
			// flags, 10 the role name and 11 the role ID. Example: rows (R1, roleA), (R1, roleB),
			// (R2, roleC) yield R1 with two roles and R2 with one.
			while (rs.next()) {
				ruleID = rs.getString(1);
				// IDs are compared ignoring case, so rows whose rule IDs differ only in case are
				// folded into the same rule.
				if (origRuleID.equalsIgnoreCase(ruleID)) {
					// further row of the same rule: only its role is collected
					rs.getString(2);
					// On a repeat row the flag columns are read and discarded. The flags captured
					// from the rule's first row stay in effect.
					rs.getBoolean(3);
					rs.getBoolean(4);
					rs.getBoolean(5);

					String roleName = rs.getString(10);
					String roleID = rs.getString(11);

					// A row whose role name is null or blank contributes no role. Roles are keyed
					// by role ID, so a repeated role ID keeps a single entry.
					if (roleName == null
							|| roleName.trim().length() == 0) {}
					else {
						rolesMap.put(roleID, roleName);
					}
				} else {
					// A new rule ID has arrived. On the very first row there is nothing to save;
					// otherwise the previous rule's captured values are stored as a map before the
					// locals are overwritten with this row's values.
					if (origRuleID.equalsIgnoreCase("testCheck")) {
						rolesMap = new HashMap();
					} else {
						// A fresh map is made for each saved rule because rulesVec already holds
						// the previous map object.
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
						// RolesMap maps role ID to role name for this rule; in the second stage it
						// becomes the RoleInfo array.
						rulesMap.put("RolesMap", rolesMap);

						rulesVec.add(rulesMap);

						// The map is replaced rather than cleared, because the entry just saved
						// still refers to the old map.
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
					// The ID is recorded only on a change of rule, so the following rows of the
					// same rule take the repeat branch.
					origRuleID = ruleID;
					
				}
				roleFound = true;
			}// end of while

			// The loop saves a rule only when the next one begins, so the last rule read is still
			// in the locals and is saved here under the final row's ID.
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

			// The join's result set and statement are closed before any other statement is
			// prepared on the connection.
			if (rs != null) {
				rs.close();
			}
			stmt.clearParameters();
			SQLWrappers.close(stmt);
			// When a rule ID was given but the join returned no rows, dls.queryRule reads the rule
			// on its own, and it is returned with a null roles map. This also happens when a role
			// filter was given, so a rule that lacks that role is still returned.
			if (!roleFound	&& rule != null	&& rule.trim().length() > 0) {
				String sqlRole = SQLStatements.getSql("dls.queryRule");
				stmt = conn.prepareStatement(sqlRole);
				SQLWrappers.setString(stmt, 1, rule);
				rs = stmt.executeQuery();
				// Only the first row is used. Its columns are laid out like the first nine columns
				// of the join.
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

			
			// Second stage: each saved rule becomes an IData. Its roles, their permissions and the
			// four link lists are fetched by separate queries for each rule.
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
					// Reset for each rule, so a rule without roles gets a null RoleInfo instead of
					// the previous rule's array.
					roles = null;
					if (rolesHashMap != null && !rolesHashMap.isEmpty()) {
						Set rulesKey = rolesHashMap.keySet();
						int size = rolesHashMap.size();
						// Sized from the map, so each role ID fills one slot. The slots follow the
						// HashMap's iteration order, not the row order.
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
								
								
								// Permissions are looked up per role ID with a statement obtained
								// from SQLStatements, and the statement is handed back with
								// releaseStatement.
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
								// Copied into a String array of exact size, so a role with no
								// permissions gets an empty array rather than null.
								String[] permsArray = new String[permissions.size()];
								permissions.copyInto(permsArray);
								roleInfoCur.insertAfter("Permissions", permsArray);
								
								
								
								// Each cursor is destroyed as soon as its IData is complete.
								roleInfoCur.destroy();
								roles[i] = roleInfo;
								i++;
							}
						}
					}
					
					// Cleared per rule so one rule's lists never carry over to the next.
					partnersIData = null;
					groupsIData = null;
					bizocTypeDefsIData = null;
					procRulesIData = null;
					
					// A rule whose ID is null or blank gets no lookups and no output entry, and
					// its slot in ruleRolesArray stays null.
					if (ruleID != null && !ruleID.trim().equalsIgnoreCase("")) {
						// stmt here may be the statement released just above, or the one released
						// after the first query when no role ran; its parameters are cleared only
						// while it is still open, before a new statement replaces it.
						if (!stmt.isClosed()) stmt.clearParameters();
						// Partners linked to the rule: column 1 is the partner ID, and columns 2
						// and 3 are the corporation and org unit names.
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
							// The names are Base64-encoded as UTF-8. add(IData, boolean) decodes
							// the same two keys when it falls back to a lookup by name, so both
							// sides must use the same encoding.
							partnersCur.insertAfter("CorporationName", Base64.encodeUTF8(corpName));
							partnersCur.insertAfter("OrgUnitName", Base64.encodeUTF8(orgName));
							partnersCur.destroy();
							partnersVec.add(partners);
						}
						rs.close();
						SQLStatements.releaseStatement(stmt);
						
						// Left null when the rule has no partners, so the Partners key holds null
						// rather than an empty array. The other three link lists follow the same
						// rule.
						if (partnersVec != null && !partnersVec.isEmpty()) {
							int size = partnersVec.size();
							partnersIData = new IData[size];
							partnersVec.copyInto(partnersIData);
						}
					}
					
					
					if (ruleID != null && !ruleID.trim().equalsIgnoreCase("")) {
						// Profile groups are read with inline SQL on a statement owned by this
						// block and closed with SQLWrappers.close. It is kept apart from the stmt
						// variable that the other lookups share.
						PreparedStatement gstmt = conn.prepareStatement("SELECT ProfileGroup.GroupID, ProfileGroup.GroupName FROM ProfileGroup, DLSProfileGroupCriteria WHERE DLSProfileGroupCriteria.DLSRuleID = ? and ProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID ");
						SQLWrappers.setString(gstmt, 1, ruleID);
						rs = gstmt.executeQuery();
						Vector<IData> groupsVec = new Vector<IData>();
						while (rs.next()) {
							// Each group becomes an IData with ID and GroupName, the keys that
							// add(IData, boolean) reads back through ValuesEmulator.
							groupsVec.add(IDataFactory.create(new Object[][] {{"ID", rs.getString(1)}, {"GroupName", rs.getString(2)}}));
						}
						rs.close();
						SQLWrappers.close(gstmt);
						if (!groupsVec.isEmpty()) {
							groupsIData = groupsVec.toArray(new IData[0]);
						}
					}

					if (ruleID != null && !ruleID.trim().equalsIgnoreCase("")) {
						if (!stmt.isClosed()) stmt.clearParameters();
						// Document types linked to the rule are reported as ID and DocTypeName;
						// the partners variable is only reused as a scratch IData.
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
						// The result set from the previous lookup is closed again before the
						// processing-rule query replaces it.
						rs.close();
						if (!stmt.isClosed()) stmt.clearParameters();
						// Processing rules are reported as ID and ProcessingRuleName, the names
						// that add(IData, boolean) looks up when it has to re-add them by name.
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
						// The output entry repeats the flags as strings and attaches RoleInfo and
						// the four link arrays, any of which may be null.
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
						// k counts only rules with a non-blank ID, so it cannot pass the array
						// size fixed from rulesVec.
						ruleRolesArray[k] = ruleRoles;
						k++;
					}
				}
			} else {
				// When nothing was found the method returns null, not an empty array.
				ruleRolesArray = null;
			}
		} catch (SQLException sqlex) {
			// The exception is handed to Datastore.handleSQLException and then rethrown to the
			// caller unchanged.
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			// Cleanup runs on every path: the last statement and result set, then the connection,
			// then any cursors still set.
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
		// Inserts one rule row through dls.insert.rule and returns its ID. A null ID is replaced
		// by Counter.next(), so a caller can supply its own ID or let one be generated.
		if (ruleID == null) {
			ruleID = Counter.next();
		}
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "dls.insert.rule");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, ruleID);
			// ruleName must not be null, because it is trimmed before it is bound.
			SQLWrappers.setCharString(stmt, 2, ruleName.trim());
			
			// Allow flags default to true when absent or blank; any other text except true
			// (trimmed, case ignored) stores false. Example: null gives true, " TRUE " gives true,
			// and "yes" gives false.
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
			// Exclude flags default the other way: absent or blank stores false, and only true
			// stores true.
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
			
			// The description is bound with a 1024 length argument to SQLWrappers.setCharString;
			// no other column here gets a length.
			SQLWrappers.setCharString(stmt, 10, description, 1024);
			stmt.executeUpdate();
			return ruleID;
		} catch (SQLException sqlex) {
			// The exception goes through Datastore.handleSQLException and is rethrown, and the
			// statement is released in finally either way. Commit is left to the caller's
			// connection.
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
		// Links a role name to a rule by inserting a rule-role row. The returned ID is the key
		// that addPermission uses for the role's codes. A null ID is generated with
		// Counter.next().
		if (ruleRoleID == null) {
			ruleRoleID = Counter.next();
		}
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "dls.insert.role");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, ruleRoleID);
			SQLWrappers.setCharString(stmt, 2, ruleID);
			// The role name is trimmed, so it must not be null.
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
		// Convenience form: it borrows a pooled connection for one insert and returns it
		// afterwards. It does not set the commit mode, so the insert runs in whatever mode the
		// pooled connection is in.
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
		// Inserts one partner link, storing the partner ID as given. add(IData, boolean) relies on
		// an SQLException from this call to fall back to a lookup by name.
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

	/**
	 * Add a profile group association with a rule. A null ID is replaced by a generated one.
	 */
	public static String addProfileGroup(Connection conn, String groupCriteriaID,
			String ruleID, String groupID) throws SQLException {
		// Uses literal SQL instead of an SQLStatements key, so its statement is closed with
		// SQLWrappers.close rather than released.
		if (groupCriteriaID == null) {
			groupCriteriaID = Counter.next();
		}
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("INSERT INTO DLSProfileGroupCriteria (DLSProfileGroupCriteriaID,DLSRuleID,GroupID) VALUES (?,?,?) ");
			SQLWrappers.setCharString(stmt, 1, groupCriteriaID);
			SQLWrappers.setCharString(stmt, 2, ruleID);
			SQLWrappers.setCharString(stmt, 3, groupID);
			stmt.executeUpdate();
			return groupCriteriaID;
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLWrappers.close(stmt);
		}
	}

	/**
	 * Delete the profile group associations of a rule, or only the given group's when groupID is
	 * not null.
	 */
	public static void deleteProfileGroups(Connection conn, String ruleID, String groupID) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// With a null groupID the statement has one placeholder and removes every group link
			// of the rule. Otherwise a second placeholder limits it to that one group.
			stmt = conn.prepareStatement("DELETE FROM DLSProfileGroupCriteria WHERE DLSRuleID=? "
					+ (groupID == null ? "" : "AND GroupID=? "));
			SQLWrappers.setCharString(stmt, 1, ruleID);
			if (groupID != null)
				SQLWrappers.setCharString(stmt, 2, groupID);
			stmt.executeUpdate();
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLWrappers.close(stmt);
		}
	}

	/**
	 * Returns true when dls.queryPartnerAssociation counts at least one row. Note the order: the
	 * partner is bound first and the rule second.
	 */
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
			
			SQLWrappers.setCharString(stmt, 1, partner);
			SQLWrappers.setCharString(stmt, 2, ruleID);
			
			rs = stmt.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					int count = rs.getInt(1);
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
    
    /**
     * Counts matches from dls.queryPartnerPermission, binding the rule ID first and the same
     * partner at both 2 and 3. The SQL text belongs to SQLStatements, so what the two partner
     * slots mean is defined there.
     */
    public static boolean checkPartnerPermission(String ruleID, String partner) throws SQLException
    {
    	Connection            conn  = null;        
        PreparedStatement     stmt  = null;
		ResultSet             rs = null;
		boolean partnerFound = false;
	
	 	try 
		{
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "dls.queryPartnerPermission");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            SQLWrappers.setCharString(stmt, 2, partner);
            SQLWrappers.setCharString(stmt, 3, partner);
            rs = stmt.executeQuery();
            if (rs != null && rs.next())
            {
                int count = rs.getInt(1); 
                if(count > 0)
                    partnerFound = true;                    
            }
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
		finally
		{
			if (rs != null)
				rs.close();
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return partnerFound;
    }
        
    /**
     * Add a document type to a rule.
     * 
     * @param bizDocTypeDefID the bizdoctypedef id to add
     * @param ruleID the rule associated with this Business Document Type Definition
     * @param bizDocTypeDef the Business Document Type Definition to associate with the rule
     * @throws SQLException
     */
    public static String addBizDocTypeDef(String bizDocTypeDefID, String ruleID, String bizDocTypeDef) throws SQLException
    {
        // Convenience form: it borrows a connection for a single insert and releases it in finally
        // whether or not the insert succeeds.
        Connection conn = null;
        
        try {
            conn = Datastore.getConnection();
            return addBizDocTypeDef(conn, bizDocTypeDefID, ruleID, bizDocTypeDef);
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            Datastore.releaseConnection(conn);
        }        
    }
    
    /**
     * Add a document type to a rule.
     * 
     * @param bizDocTypeDefID the bizdoctypedef id to add
     * @param ruleID the rule associated with this Business Document Type Definition
     * @param bizDocTypeDef the Business Document Type Definition to associate with the rule
     * @throws SQLException
     */
    public static String addBizDocTypeDef(Connection conn, String bizDocTypeDefID, String ruleID, String bizDocTypeDef) throws SQLException
    {
        // A null ID is generated. add and modifyRules ignore the returned ID and learn of failure
        // only through the exception.
        if (bizDocTypeDefID == null) {
            bizDocTypeDefID = Counter.next();
        }

        PreparedStatement stmt = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.insert.bizDocTypeDef");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, bizDocTypeDefID);
            SQLWrappers.setCharString(stmt, 2, ruleID);
            SQLWrappers.setCharString(stmt, 3, bizDocTypeDef);
            stmt.executeUpdate();
            return bizDocTypeDefID;
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * Add a processing rule to a rule.
     * 
     * @param processingRuleID the processing rule id to add
     * @param ruleID the rule associated with this Processing Rule
     * @param processingRule the Processing Rule to associate with the rule
     * @throws SQLException
     */
    public static String addProcessingRule(String processingRuleID, String ruleID, String processingRule) throws SQLException
    {
        Connection conn = null;
        
        try {
            conn = Datastore.getConnection();
            return addProcessingRule(conn, processingRuleID, ruleID, processingRule);
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            Datastore.releaseConnection(conn);
        }        
    }

    /**
     * Add a processing rule to a rule.
     * 
     * @param processingRuleID the processing rule id to add
     * @param ruleID the rule associated with this Processing Rule
     * @param processingRule the Processing Rule to associate with the rule
     * @throws SQLException
     */
    public static String addProcessingRule(Connection conn, String processingRuleID, String ruleID, String processingRule) throws SQLException
    {
        // Same pattern as the other link inserts: a generated ID when none is given, one row
        // through dls.insert.processingRule, and the statement released in finally.
        if (processingRuleID == null) {
            processingRuleID = Counter.next();
        }            

        PreparedStatement stmt = null;        

        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.insert.processingRule");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, processingRuleID);
            SQLWrappers.setCharString(stmt, 2, ruleID);
            SQLWrappers.setCharString(stmt, 3, processingRule);
            stmt.executeUpdate();
            return processingRuleID;
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }

    }


    /**
     * Adds one permission code to a rule-role under a new or given ID. The code is stored as
     * passed, without checking it against any permission set.
     */
    public static String addPermission(Connection conn, String permID, String ruleRoleID, String perm) throws SQLException
    {
        if (permID == null)
            permID = Counter.next();
        PreparedStatement stmt = null;
        try
        {
            stmt = SQLStatements.prepareStatement(conn, "dls.insert.permission");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, permID);
            SQLWrappers.setCharString(stmt, 2, ruleRoleID);
            SQLWrappers.setCharString(stmt, 3, perm);
            stmt.executeUpdate();
            return permID;
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * Checks on the caller's connection whether a role already holds a permission. modifyRuleRoles
     * uses it so the codes it adds alongside cprof are not inserted twice.
     */
    public static boolean checkPermAssociation(Connection conn, String ruleRoleID, String perm) throws SQLException
    {
        PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean permFound = false;
        try
        {
            stmt = SQLStatements.prepareStatement(conn, "dls.checPermissionAssociated");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleRoleID);
            SQLWrappers.setCharString(stmt, 2, perm);
            rs = stmt.executeQuery();
            if (rs != null && rs.next())
            {
                int count = rs.getInt(1); 
                if(count > 0)
                    permFound = true;
            }
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
		finally
		{
			SQLStatements.releaseStatement(stmt);
		}
		return permFound;
    }       
    
	
	/**
	 * Counts rules with this name through dls.check.ruleNameExists, with a rule ID as the second
	 * parameter. add(IData) passes the ID it has just generated, and modifyRules passes the ID of
	 * the rule being edited.
	 */
	public static boolean ruleNameExists(Connection conn, String ruleName, String ruleID) throws SQLException
	{
        boolean exists = false;        
        PreparedStatement stmt = null;
        try
        {
            stmt = SQLStatements.prepareStatement(conn, "dls.check.ruleNameExists");
            SQLWrappers.setCharString(stmt, 1, ruleName);
            SQLWrappers.setString(stmt, 2, ruleID);
            ResultSet rs = stmt.executeQuery();               
            if (rs != null && rs.next())
            {
                int count = rs.getInt(1);                
                if (count > 0)
                    exists = true;
            }             
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
        }
        return exists;		
	}

    /**
     * add(IData) calls this after its insert step to decide whether links can be attached. A rule
     * rejected as a duplicate has no row under the new ID, so this returns false for it.
     */
    public static boolean ruleIDExists(Connection conn, String ruleID) throws SQLException
    {
        boolean exists = false;
        PreparedStatement stmt = null;
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.check.ruleIDExists");
            SQLWrappers.setString(stmt, 1, ruleID);
            ResultSet rs = stmt.executeQuery();
            if (rs != null && rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    exists = true;
                }
            }
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
        }
        return exists;        
    }
	
	/**
	 * Same pattern as ruleNameExists for role names, with the rule-role ID as the second
	 * parameter.
	 */
	public static boolean roleNameExists(Connection conn, String roleName, String ruleRoleID) throws SQLException
	{
        boolean exists = false;
		PreparedStatement stmt = null;
        try
        {
            stmt = SQLStatements.prepareStatement(conn, "dls.check.roleNameExists");			
			stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, roleName);
			SQLWrappers.setString(stmt, 2, ruleRoleID);
            ResultSet rs = stmt.executeQuery();               
            if (rs != null && rs.next())
            {
                int count = rs.getInt(1);                
                if (count > 0)
                    exists = true;
            }             
        }
        catch (SQLException sqlex)
        {
           Datastore.handleSQLException(conn, sqlex);
           throw sqlex;
        }
        finally
        {
			SQLStatements.releaseStatement(stmt);
        }
        return exists;		
	}
    
    /**
     * This method deletes all permissions in every role associated with this rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the rule to remove the permissions from.
     * @throws SQLException
     */
    public static void deletePermissionsForRule(Connection conn, String ruleID) throws SQLException
    {
        // Finds every rule-role of the rule first and then deletes permissions one role at a time,
        // so the roles must still exist when this runs. deleteRules and the update path of add
        // call it before deleteRolesForRule for that reason.
        String[] ruleRoleIDs = findRolesForRule(conn, ruleID);
        if (ruleRoleIDs != null)
        {
            for (String ruleRoleID : ruleRoleIDs)
                deletePermissions(conn, ruleRoleID);
        }
    }    

    /**
     * This method deletes all permissions in a role.
     * 
     * @param conn Connection to the database.
     * @param ruleRoleID the unique id of the role to delete the permissions from.
     * @throws SQLException
     */
    public static void deletePermissions(Connection conn, String ruleRoleID) throws SQLException
    {
        PreparedStatement stmt = null;
        try
        {
	    // collect activity-log entries for the permissions before they are deleted
	    Vector<ActivityLogEntry> logs = new Vector<ActivityLogEntry>();
	    // Any exception while building the entries is ignored, so a logging failure does not stop
	    // the delete.
	    try {
		if (isPortalLogsEnabled()) {
		    // findPermissionsForRole reads through its own pooled connection, not conn.
		    String[] permissions = findPermissionsForRole(ruleRoleID);
			
		    if (permissions != null && permissions.length > 0) {
			for (int i = 0; i < permissions.length; i++) {
			    String briefMsg = null;
			    String fullMsg = null;
			    
			    briefMsg = SystemLog2.serverFormat(3, 4361, getPermissionName(permissions[i]));
			    StringBuffer str = new StringBuffer();
			    str.append(briefMsg);
			    str.append("\n");
			    // The time is taken from a calendar in UTC, but Date.toString formats it in the
			    // JVM's default time zone.
			    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			    cal.setTimeInMillis(System.currentTimeMillis());
			    Date date = cal.getTime();
			    // The current user is dereferenced here. If there is none, the exception ends
			    // entry building at this permission, and the entries already built are kept.
			    str.append(SystemLog2.serverFormat(3, 4360, date.toString(), InvokeState.getCurrentUser().getName()));
			    fullMsg = str.toString();
			    
			    logs.add(createActivityLog(briefMsg, fullMsg));
			}
		    }
		}
	    }
	    catch (Exception e) {
	    }
		
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.permission");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleRoleID);
            stmt.executeUpdate();
	    // Entries are written only after executeUpdate returns, so a failed delete logs nothing.
	    if (logs != null && logs.size() > 0) {
		Iterator<ActivityLogEntry> itr = logs.iterator();
		while (itr.hasNext()) {
		    EventOperations.log(itr.next());
		}
	    }
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * Removes one code from one role. Parameters are bound with setString here, whereas the
     * inserts use setCharString.
     */
    public static void deletePermissionAssociation(Connection conn, String ruleRoleID, String permission) throws SQLException
    {
        PreparedStatement stmt = null;
        try
        {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.permissionAssociation");            
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, ruleRoleID);
            SQLWrappers.setString(stmt, 2, permission);
            stmt.executeUpdate();            
        }
        catch (SQLException sqlex)
        {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally
        {
            SQLStatements.releaseStatement(stmt);
        }        
    }
    
    /**
     * This method deletes the roles in a rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the unique id of the rule whose roles are deleted.
     * @param set receives the roles of the rule before they are deleted.
     * @throws SQLException
     */
    public static void deleteRolesForRule(Connection conn, String ruleID, TreeSet set) throws SQLException
    {
        PreparedStatement stmt = null;
        
        try {
            // The role names are added to set before the delete, so the caller can later check
            // which names are still in use elsewhere, as modify and
            // deleteRuleFunctionalPermissions do with such a set.
            listRoles(conn, ruleID, set);
                        
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.role.forRule");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * This method deletes a role.
     * 
     * @param conn Connection to the database.
     * @param ruleRoleID the unique id of the role to delete.
     * @throws SQLException
     */
    public static void deleteRoles(Connection conn, String ruleRoleID) throws SQLException
    {
        // Deletes one rule-role row by its ID. Its permissions must be deleted first, as
        // deleteRoles(String[], TreeSet) does.
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.role");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleRoleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * This method deletes the partner associations for a given rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the unique id of the rule to delete the partner association for.
     * @throws SQLException
     */
    public static void deletePartners(Connection conn, String ruleID) throws SQLException
    {
        // Removes every partner link of the rule in one statement. Like the other bulk deletes it
        // leaves the commit to the caller.
        PreparedStatement stmt = null;        
        try {            
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.partner");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * This method deletes the Business Document Type Definitions for a given rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the unique id of the rule to delete the Business Document Type Definition for.
     * @throws SQLException
     */
    public static void deleteBizDocTypeDefs(Connection conn, String ruleID) throws SQLException
    {
        // Removes every document-type link of the rule in one statement.
        PreparedStatement stmt = null;
        
        try {        
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.bizDocTypeDefs");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
    }
    

    /**
     * This method deletes the processing rules for a given rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the unique id of the rule to delete the processing rules for.
     * @throws SQLException
     */
    public static void deleteProcessingRules(Connection conn, String ruleID) throws SQLException
    {
        // Removes every processing-rule link of the rule in one statement.
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.processingrules");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
        
    }    
    
    /**
     * Delete the partner record from the table.
     * 
     * @param ruleID the rule to remove the partner association for.
     * @param partnerID the partner to remove.
     * @throws SQLException
     */
    public static void deletePartnerAssociation(String ruleID, String partnerID) throws SQLException
    {
        Connection conn = null;
        
        // Borrows a pooled connection for a single delete and releases it in finally.
        try {
            conn = Datastore.getConnection();
            deletePartnerAssociation(conn, ruleID, partnerID);
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            Datastore.releaseConnection(conn);
        }        
    }

    /**
     * Delete the partner record from the table.
     * 
     * @param conn the connection to the database.
     * @param ruleID the rule to remove the partner association for.
     * @param partnerID the partner to remove.
     * @throws SQLException
     */
    public static void deletePartnerAssociation(Connection conn, String ruleID, String partnerID) throws SQLException
    {
        // Removes the link between one rule and one partner, binding the rule at 1 and the partner
        // at 2.
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.partnerAssociaton");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, ruleID);
            SQLWrappers.setString(stmt, 2, partnerID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }        
    }

    /**
     * Delete the bizDocTypeDef record from the table.
     * 
     * @param conn the connection to the database.
     * @param ruleID the rule to remove the bizDocTypeDef association for.
     * @param bizDocTypeDefID the bizDocTypeDef to remove.
     * @throws SQLException
     */
    public static void deleteBizDocTypeDefAssociation(Connection conn, String ruleID, String bizDocTypeDefID) throws SQLException
    {
        // Removes the link between one rule and one document type.
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.bizDocTypeDefAssociaton");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, ruleID);
            SQLWrappers.setString(stmt, 2, bizDocTypeDefID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }        
    }
    
    /**
     * Delete the processingRule record from the table.
     * 
     * @param conn the connection to the database.
     * @param ruleID the rule to remove the processing rule association for.
     * @param procRuleID the processing rule to remove.
     * @throws SQLException
     */
    public static void deleteProcessingRuleAssociation(Connection conn, String ruleID, String procRuleID) throws SQLException
    {
        // Removes the link between one rule and one processing rule.
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.processingRuleAssociaton");            
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, ruleID);
            SQLWrappers.setString(stmt, 2, procRuleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }        
    }    

    /**
     * This method should be called when deleting the partner record in the partner 
     * table so there are no orphan records in the partner rule association table.
     * 
     * @param partnerID the id of the partner to remove.
     * @throws SQLException
     */
    public static void deletePartnerAssociationWithDLS(String partnerID) throws SQLException
    {
        PreparedStatement stmt = null;
        // The connection is taken before the try, so a failure to get one propagates without
        // handleSQLException. The delete runs in the pooled connection's own commit mode and
        // removes the partner's links from every rule.
        Connection conn = Datastore.getConnection();
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.partnerTableAssociation");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, partnerID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }        
    }
    
    /**
     * This method should be called when deleting a Business Document Type Definition record in the 
     * bizDocTypeDef table so there are no orphan records in the 
     * bizdoctypedef-ruleid association table.
     * 
     * @param bizDocTypeDefID the id of the Business Document Type Definition to remove.
     * @throws SQLException
     */
    public static void deleteBizDocTypeDefAssociationWithDLS(String bizDocTypeDefID) throws SQLException
    {
        PreparedStatement stmt = null;
        // Same pattern as deletePartnerAssociationWithDLS, removing one document type's links from
        // every rule.
        Connection conn = Datastore.getConnection();
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.bizDocTypeDefTableAssociaton");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, bizDocTypeDefID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }    
    
    /**
     * Delete the rule by ruleID.
     * 
     * @param conn the connection to the database.
     * @param ruleID the rule to delete.
     * @throws SQLException
     */
    public static void deleteRule(Connection conn, String ruleID) throws SQLException
    {
        // Removes only the rule row. deleteRules first removes the permissions, roles and links
        // that refer to it, in that order.
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.delete.rule");            
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            stmt.executeUpdate();
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }        
    }

    /**
     * List all the roles for a rule.
     * 
     * @param conn the connection to the database.
     * @param ruleID the unique id of the rule.
     * @return the dls roles for a rule.
     * @throws SQLException
     */
    public static String[] findRolesForRule(Connection conn, String ruleID) throws SQLException
    {
        // Returns null, not an empty array, when the rule has no roles, and
        // deletePermissionsForRule checks for that.
        String[] ruleRoleIDs = null;
        
        PreparedStatement stmt = null;
        
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.find.RolesForRule");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);            
            ResultSet rs = stmt.executeQuery();                        
            Vector<String> temp = new Vector<String>();            
            while (rs.next()) {
                temp.add(rs.getString(1));
            }

            if (temp != null && temp.size() > 0) {
                ruleRoleIDs = new String[temp.size()];
                temp.copyInto(ruleRoleIDs);
            }
    
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
        return ruleRoleIDs;        
    }

    /**
     * This method takes in a role ID and returns all the permissions
     * for it.
     * @param roleID the unique id of the role.
     * @return the permissions of the role, or null if it has none.
     */
    public static String[] findPermissionsForRole(String roleID) throws SQLException
    {
        // Uses its own pooled connection rather than one passed in, and the same
        // dls.queryPermissions.forRole key as queryRuleRole. Returns null when the role has no
        // permissions.
        Connection conn = Datastore.getConnection();
        String[] permissions = null;
        PreparedStatement stmt = null;
        try {
            stmt = SQLStatements.prepareStatement(conn, "dls.queryPermissions.forRole");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, roleID);            
            ResultSet rs = stmt.executeQuery();                        
            Vector<String> temp = new Vector<String>();            
            while (rs.next()) {
                temp.add(rs.getString(1));
            }
            if (temp != null && temp.size() > 0) {
                permissions = new String[temp.size()];
                temp.copyInto(permissions);
            }
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;                
        }        
        finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
        return permissions;
    }

    /**
     * This method takes in a rule ID and returns all the permissions
     * for it.
     * @return permission names associated with it.
     *
     */
    public static String[] findPermissionsForRule(String ruleID) throws SQLException
    {
        // The catch only rethrows. handleSQLException is called by the connection form, and the
        // connection is released in finally.
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return findPermissionsForRule(conn, ruleID);
        }
        catch (SQLException sqlex) {
            throw sqlex;
        }
        finally {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * 
     * Return the permissions associated with this rule.
     * 
     * @param conn Connection to the database.
     * @param ruleID the unique id of the rule.
     * @return the permissions for the rule.
     * @throws SQLException
     */
    public static String[] findPermissionsForRule(Connection conn, String ruleID) throws SQLException
    {

        String[] permissions = null;
        PreparedStatement stmt = null;
        try {
            // Permissions are gathered across all roles of the rule. Returns null when there are
            // none.
            stmt = SQLStatements.prepareStatement(conn, "dls.queryPermissions.forRule");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ruleID);
            ResultSet rs = stmt.executeQuery();
            Vector<String> temp = new Vector<String>();
            while (rs.next()) {
                temp.add(rs.getString(1));
            }
            if (temp != null && temp.size() > 0) {
                permissions = new String[temp.size()];
                temp.copyInto(permissions);
            }
        }
        catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
            SQLStatements.releaseStatement(stmt);
        }
        return permissions;
    }    
    

    /**
     * Result of add: each constructor sets one of the two fields and leaves the other null, so a
     * caller tests getErrors or getRuleID to tell success from failure.
     */
    public static class AddResults
    {
        /**
         * The stored rule's ID; null when the result carries errors.
         */
        String ruleID;
        /**
         * Messages collected during the add; null on success.
         */
        String[] errors;
        
        /**
         * Success form, built from the rule ID returned by the insert or lookup.
         */
        public AddResults(String ruleID)
        {
            this.ruleID = ruleID;
        }
        
        public AddResults(String[] errors)
        {
            this.errors = errors;
        }
        
        public String getRuleID()
        {
            return this.ruleID;
        }
        
        public String[] getErrors()
        {
            return this.errors;
        }
    }

	/**
	 * Add a rule with its roles, permissions, partners, document types and processing rules
	 * @param add
	 * @exception SQLException
	 * @return AddResults
	 */
 	public static AddResults add(IData add)
 			throws SQLException
 	{
 		// Takes a connection and switches off auto-commit, so the rule, its roles, permissions and
 		// links are stored together. The finally block commits only when the end was reached
 		// without collected errors, and rolls back otherwise. If getConnection itself fails, the
 		// exception leaves before the try.
 		Connection conn	= Datastore.getConnection();
 		boolean done	= false;
 		String[] errors	= null;
 		String ruleID	= null;

 		try
 		{
	 		Vector<String> tempErrors = new Vector<String>();
	 		Vector<ActivityLogEntry> logs =new Vector<ActivityLogEntry>();
	 		// Auto-commit is switched off before any write; everything after this point is undone
	 		// by the rollback in finally.
	 		conn.setAutoCommit(false);
	 		String ruleName			= null;
	 		String allowAny			= null;
	 		String allowSelf		= null;
	 		String allowAllTransactions			= null;
	 		String allowAllProcessingRules		= null;
	 		String description		= null;
	 		String excludePartners			= null;
	 		String excludeDocTypes			= null;
	 		String excludeProcessingRules	= null;
			IData[] rolesPerms		= null;
			String[] partners		= null;
			String[] groups			= null;
			String[] bizDocTypeDefs	= null;
			String[] processingRules= null;
			String[] perm			= null;

			// Rule-level info
	 		IDataCursor cur = add.getCursor();
	 		// Keys are read with cur.first, so a missing key leaves its value null. The values are
	 		// cast directly: RuleName and the flags must be Strings, and the link keys String
	 		// arrays.
	 		if (cur.first("RuleName"))
	 			ruleName = (String)cur.getValue();
	 		if (cur.first("AllowAny"))
	 			allowAny = (String)cur.getValue();
	 		if (cur.first("AllowSelf"))
	 			allowSelf = (String)cur.getValue();
	 		if (cur.first("AllowAllTransactions"))
	 			allowAllTransactions = (String)cur.getValue();
	 		if (cur.first("AllowAllProcessingRules"))
	 			allowAllProcessingRules = (String)cur.getValue();
	 		if (cur.first("ExcludePartners"))
	 			excludePartners = (String)cur.getValue();
	 		if (cur.first("ExcludeDocTypes"))
	 			excludeDocTypes = (String)cur.getValue();
	 		if (cur.first("ExcludeProcessingRules"))
	 			excludeProcessingRules = (String)cur.getValue();
	 		if (cur.first("Description"))
	 			description = (String)cur.getValue();

	 		// Arrays of information
	 		if (cur.first("Partners"))
	 			partners = (String[])cur.getValue();
	 		if (cur.first("ProfileGroups"))
	 			groups = (String[])cur.getValue();
	 		if (cur.first("RolesPermissions"))
	 			rolesPerms = (IData[])cur.getValue();
	 		// This overload reads BizDocTypeDef and RolesPermissions, whereas add(IData, boolean)
	 		// reads BizDocTypeDefs and RoleInfo.
	 		if (cur.first("BizDocTypeDef"))
	 			bizDocTypeDefs = (String[])cur.getValue();
	 		if (cur.first("ProcessingRules"))
	 			processingRules = (String[])cur.getValue();
	 		cur.destroy();

			// Add the rule
	 		if (ruleName != null)
	 		{
	 			// Create the rule Id
	 			ruleID = Counter.next();

	 			// Check to see if rule already exists
		 		boolean duplicate = ruleNameExists(conn, ruleName, ruleID);
	 			// The duplicate check passes the ID just generated, which no row has yet. A
	 			// duplicate adds an error and skips the insert; the ruleIDExists check below then
	 			// fails too and adds a second error.
	 			if (duplicate)
	 			{
	 				tempErrors.add(SystemLog2.clientFormat(3,
	 						4339, ruleName));
	 			}
	 			else	// continue...
	 			{
	 				// Add the rule and link up the roles and permissions
	 				ruleID = DLSOperations.addRule(conn, ruleID, ruleName, allowAny,
	 						allowSelf, allowAllTransactions, allowAllProcessingRules,
	 						excludePartners, excludeDocTypes, excludeProcessingRules,
	 						description);
	 				// if ruleID is null, don't try to add roles
	 				if (ruleID != null)
	 				{
	 					// Each RolesPermissions entry supplies RoleName and a Permission string
	 					// array. The role is inserted under a new ID, and each code is linked to
	 					// it.
	 					if(rolesPerms != null)					{
		 					for(IData rolePerm: rolesPerms)
		 					{
								IDataCursor curRP = rolePerm.getCursor();
								String roleName = null;
								perm = null;
								if (curRP.first("RoleName"))
									roleName = (String)curRP.getValue();
								if (curRP.first("Permission"))
									perm = (String[])curRP.getValue();
								curRP.destroy();
								if (roleName != null)
								{
					 				// Create the roleID
									String ruleRoleID = Counter.next();
					 				boolean duplicateRoleName = false;
				 					if (duplicateRoleName)
				 					{
				 						tempErrors.add(SystemLog2.clientFormat(3,
				 								4340, roleName));
				 					}
				 					else
				 					{
				 						// Link the role to the rule
				 						ruleRoleID = DLSOperations.addRole(conn, ruleRoleID, ruleID, roleName);
				 						// A role without a Permission array is still inserted, but
				 						// it adds an error, and any error makes the finally block
				 						// roll back the whole add.
				 						if(perm!=null)
				 						{
				 							// Link the permissions to the Rule-role combination
				 							if(perm != null && perm.length > 0)
				 							{

				 								Vector<String> permsVec = new Vector<String>();
							 					for (int i = 0; i < perm.length; i++)
							 					{
					 								// add permission
							 						DLSOperations.addPermission(conn, null, ruleRoleID, perm[i]);
					 								permsVec.add(perm[i]);
							 					}
												// When cprof is among the requested codes, EPS and
												// EEXID are added too unless they were requested.
												// permsVec tracks what has been added, so neither is
												// inserted twice. Example: [cprof] stores cprof, EPS
												// and EEXID; [cprof, EPS] stores the same three with
												// EPS once.
												if (permsVec.contains("cprof"))
				 								{
					 								// profile management also needs the partner
													// read permissions
													if (!permsVec.contains("EPS"))
													{
					 									DLSOperations.addPermission(conn, null, ruleRoleID,
			 										"EPS");
					 									permsVec.add("EPS");
													}
													if (!permsVec.contains("EEXID"))
													{
					 									DLSOperations.addPermission(conn, null, ruleRoleID,									"EEXID");
				 										permsVec.add("EEXID");
													}
													perm = new String[permsVec.size()];
													permsVec.copyInto(perm);
				 								}
								 	}//end if(perm != null && perm.length > 0)
				 						}//end perm != null
				 						else
				 						{
				 							tempErrors.add(SystemLog2.clientFormat(3,
				 									4431,ruleName,roleName));
				 						}
				 					}
								}//end if roleName != null
								else
		 						{
		 							// A role entry without RoleName records an error, which leads
		 							// to rollback like the other errors.
		 							tempErrors.add(SystemLog2.clientFormat(3,
		 									4432,ruleName));
		 						}
		 					}// end for each role
	 					}// end if rolesPerms != null
	 				}
	 			} // end if -- not duplicate

	 			// Links are attached only if the rule row exists under ruleID on this connection.
	 			// When the insert was skipped as a duplicate, an error is recorded instead.
	 			if (DLSOperations.ruleIDExists(conn, ruleID))
	 			{
	 				// Link the partners to the rule
	 				if(partners != null)
	 					for (String partner : partners)
	 						DLSOperations.addPartner(conn, null, ruleID, partner);

	 				// Link the profile groups, if any, to the rule
	 				if(groups != null)
	 					for (String group : groups)
	 						DLSOperations.addProfileGroup(conn, null, ruleID, group);

	 				// Link the BizDocTypeDefs, if any, to the rule
	 				if(bizDocTypeDefs != null)
	 					for (String bizDocTypeDef : bizDocTypeDefs)
	 						DLSOperations.addBizDocTypeDef(conn, null, ruleID, bizDocTypeDef);

	 				// Link the ProcessingRules, if any, to the rule
	 				if(processingRules != null)
	 				{
	 					for (String processingRule : processingRules)
	 					{
	 						DLSOperations.addProcessingRule(conn, null, ruleID, processingRule);
	 					}
	 				}
	 			}
	 			else
	 			{
	 				tempErrors.add(SystemLog2.clientFormat(3,
	 						4380,ruleID));
	 			}
	 		} // end if -- ruleName != null
	 		else
	 		{
	 			// A missing RuleName is reported as an error, nothing is written, and the finally
	 			// block rolls back.
	 			tempErrors.add(SystemLog2.clientFormat(2,
	 					1001,"DLSRuleName","DLSRuleName"));
	 		}
	 		// Entries are built after the database work and only when logging is enabled: one
	 		// entry per requested code of each role. Each full message lists the flags, the linked
	 		// names, the role's functional privileges, the time and the user.
	 		if(isPortalLogsEnabled() && rolesPerms != null)
 			{	//create DLS Settings log
		 		for(IData rolePerm: rolesPerms)
		 		{
					IDataCursor curRP = rolePerm.getCursor();
					String roleName = null;
					perm = null;
					if (curRP.first("RoleName"))
						roleName = (String)curRP.getValue();
					if (curRP.first("Permission"))
						perm = (String[])curRP.getValue();
					String briefMsg = null;
					String fullMsg = null;
					if(perm != null && perm.length > 0)
 					for (int i = 0; i < perm.length; i++)
 					{
 						//log created permissions and role details
 						briefMsg = SystemLog2.serverFormat(3,4354,getPermissionName(perm[i]));
 						StringBuffer str = new StringBuffer();
 						str.append(briefMsg).append("\n");
						// For the allow flags, a blank or missing value is logged as set, matching
						// addRule's default of true. Any text other than true adds only a line
						// break.
						if(allowAny != null && allowAny.trim().length() != 0)
						{
							if(allowAny.trim().equalsIgnoreCase("true"))
								str.append(SystemLog2.serverFormat(3,4355));
							str.append("\n");
						}
						else
						{
							str.append(SystemLog2.serverFormat(3,4355)).append("\n");
						}
						if(allowSelf != null && allowSelf.trim().length() != 0)
						{
							if(allowSelf.trim().equalsIgnoreCase("true"))
								str.append(SystemLog2.serverFormat(3,4356));
							str.append("\n");
						}
						else
						{
							str.append(SystemLog2.serverFormat(3,4356)).append("\n");
						}
						if(allowAllTransactions != null && allowAllTransactions.trim().length() != 0)
						{
							if(allowAllTransactions.trim().equalsIgnoreCase("true"))
								str.append(SystemLog2.serverFormat(3,4409)).append("\n");
						}
						else
						{
							str.append(SystemLog2.serverFormat(3,4409)).append("\n");
						}
						if(allowAllProcessingRules != null && allowAllProcessingRules.trim().length() != 0)
						{
							if(allowAllProcessingRules.trim().equalsIgnoreCase("true"))
								str.append(SystemLog2.serverFormat(3,4408)).append("\n");
						}
						else
						{
							str.append(SystemLog2.serverFormat(3,4408)).append("\n");
						}
						if(partners != null && partners.length > 0)
						{
							 str.append(SystemLog2.serverFormat(3,4357));
							 for(int k =0 ;k< partners.length; k++)
							 {
								 try
								 {
									 // Display names are looked up one at a time, and a partner
									 // whose lookup throws is skipped without an error.
									 String partnerName =  ProfileStore.getProfile(partners[k]).getDisplayName() ;
									 str.append(partnerName);
									 if(k+1 < partners.length)
										 str.append(", ");
								 }catch(Exception e){}
							}
							str.append("\n");
						}
						if(groups != null && groups.length > 0)
						{
							str.append(SystemLog2.serverFormat(3,4358));
							for(int k =0 ;k< groups.length; k++)
							{
								 try
								 {
									 String profileGrpName =  LookupStore.getProfileGroupName(groups[k]);
									 str.append(profileGrpName);
									 if(k+1 < groups.length)
										 str.append(", ");
								 }catch(Exception e){}
							}
							str.append("\n");
						}
						if(bizDocTypeDefs != null && bizDocTypeDefs.length > 0)
						{
							str.append(SystemLog2.serverFormat(3,4362));
							for(int k =0 ;k< bizDocTypeDefs.length; k++)
							{
								 try
								 {
									 String bizDocTypeName =  BizDocTypeStore.get(bizDocTypeDefs[k]).getName();
									 str.append(bizDocTypeName);
									 if(k+1 < bizDocTypeDefs.length)
										 str.append(", ");
								 }
								 catch(Exception e){}
							}
							str.append("\n");
						}
						if(processingRules !=null && processingRules.length > 0)
						{
							str.append(SystemLog2.serverFormat(3,4410));
							for(int k =0 ;k< processingRules.length; k++)
							{
								 try
								 {
									 String processingRuleName =  RoutingRuleStore.getRule(processingRules[k]).getName();
									 str.append(processingRuleName);
									 if(k+1 < processingRules.length)
										 str.append(", ");
								 }
								 catch(Exception e){}
							}
							str.append("\n");
						}
						str.append("\n");
						// The functional privileges are read once per code, so a role with n codes
						// is queried n times.
						String[] funcPrivs = FPOperations.listFunctionalPrivileges(roleName);
						if(funcPrivs != null && funcPrivs.length > 0)
						{
							str.append(SystemLog2.serverFormat(3,4359,roleName));
							for(int k =0 ; k< funcPrivs.length ; k++)
							{
								str.append(FPOperations.getPermissionName(funcPrivs[k]));
								if(k+1 < funcPrivs.length)
									str.append(", ");
							}
							str.append("\n");
						}
						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						cal.setTimeInMillis(System.currentTimeMillis());
						Date date = cal.getTime();
						str.append(SystemLog2.serverFormat(3,4360,date.toString(),InvokeState.getCurrentUser().getName()));
						fullMsg = str.toString();
						logs.add(createActivityLog(briefMsg, fullMsg));
					}//end for perms
		 		}//end for rolePerm
 			}//end isPortalLogsEnabled

			// Reaching this point sets done, but the finally block still rolls back when errors
			// were collected.
			done = true;
			AddResults retval = null;
			if (tempErrors.size() > 0)
	 		{
				errors = new String[tempErrors.size()];
	 			tempErrors.copyInto(errors);
	 			retval = new AddResults(errors);
	 		}
			else
			{
				retval = new AddResults(ruleID);
			}
			// Entries are written here, before the finally block decides between commit and
			// rollback, so they are written in both cases.
			if(logs !=null && logs.size() > 0)
        		{
        			Iterator<ActivityLogEntry> itr = logs.iterator();
        			while (itr.hasNext())
				EventOperations.log(itr.next());
        		}
 			return retval;
 		} // end try
 		catch (SQLException sqlex)
 		{
 			// Only rethrows. done stays false, so the finally block rolls back.
 			throw sqlex;
 		} // end catch
 		finally
 		{
			// Commit needs both done and an empty error list. After the commit or rollback,
			// auto-commit is restored before the connection goes back to the pool.
			if (done && (errors == null || errors.length == 0))
				conn.commit();
			else
				conn.rollback();
			conn.setAutoCommit(true);
			Datastore.releaseConnection(conn);
 		} // end finally
 	} // end add()

	/**
	 * Add a rule, or update an existing one when update is true, with its roles,
	 * permissions, partners, document types and processing rules
	 * @param add
	 * @param update
	 * @exception SQLException
	 * @return AddResults
	 */
 	public static AddResults add(IData add, boolean update)
 			throws SQLException
 	{
 		// Creates a rule or, when update is true, replaces one that has the same name. Without
 		// update, an existing name is an error. Links may arrive as plain IDs or as IData records
 		// in the shape queryRuleRole produces, so exported rules can be stored again, resolved by
 		// name when their IDs are unknown. All work runs in one transaction that is committed only
 		// when no error was collected.
 		Connection conn	= null;
 		boolean done	= false;
 		String[] errors	= null;
 		String ruleID	= null;

 		try
 		{
	 		Vector<String> tempErrors = new Vector<String>();
	 		conn = Datastore.getConnection();
	 		conn.setAutoCommit(false);
	 		String ruleName			= null;
	 		String allowAny			= null;
	 		String allowSelf		= null;
	 		String allowAllTransactions			= null;
	 		String allowAllProcessingRules		= null;
	 		String excludePartners			= null;
	 		String excludeDocTypes			= null;
	 		String excludeProcessingRules	= null;
	 		String description		= null;
			IData[] rolesPerms		= null;
			Object[] partners		= null;
			Object[] groups			= null;
			Object[] bizDocTypeDefs	= null;
			Object[] processingRules= null;

			// Rule-level info
	 		IDataCursor cur = add.getCursor();
	 		if (cur.first("RuleName"))
	 			ruleName = (String)cur.getValue();
	 		if (cur.first("AllowAny"))
	 			allowAny = (String)cur.getValue();
	 		if (cur.first("AllowSelf"))
	 			allowSelf = (String)cur.getValue();
	 		if (cur.first("AllowAllTransactions"))
	 			allowAllTransactions = (String)cur.getValue();
	 		if (cur.first("AllowAllProcessingRules"))
	 			allowAllProcessingRules = (String)cur.getValue();
	 		if (cur.first("ExcludePartners"))
	 			excludePartners = (String)cur.getValue();
	 		if (cur.first("ExcludeDocTypes"))
	 			excludeDocTypes = (String)cur.getValue();
	 		if (cur.first("ExcludeProcessingRules"))
	 			excludeProcessingRules = (String)cur.getValue();
	 		if (cur.first("Description"))
	 			description = (String)cur.getValue();

	 		// Arrays of information; entries may be IDs or IData records
	 		if (cur.first("Partners"))
	 			partners = (Object[])cur.getValue();
	 		if (cur.first("ProfileGroups"))
	 			groups = (Object[])cur.getValue();
	 		// Roles are read from RoleInfo, the key queryRuleRole writes, and each role's codes
	 		// from Permissions.
	 		if (cur.first("RoleInfo"))
	 			rolesPerms = (IData[])cur.getValue();
	 		if (cur.first("BizDocTypeDefs"))
	 			bizDocTypeDefs = (Object[])cur.getValue();
	 		if (cur.first("ProcessingRules"))
	 			processingRules = (Object[])cur.getValue();
	 		cur.destroy();

	 		if (ruleName != null)
	 		{
	 			ruleID = Counter.next();
	 			// The rule is looked up by name, and a non-null ID means the name is already
	 			// taken. Without update that is an error; with update the existing ID is kept and
	 			// the rule is rewritten under it.
	 			ruleID = getRuleID(conn, ruleName);
	 			if (ruleID != null && !update)
	 			{
	 				tempErrors.add(SystemLog2.clientFormat(3,
	 						4339, ruleName));
	 			}
	 			else
	 			{
	 				// Update an existing rule or create a new one; an update replaces the rule's
	 				// roles, permissions and links with the incoming ones in this transaction
	 				if (ruleID != null)
	 				{
	 					// An update first removes permissions, then roles, then every kind of
	 					// link, so only the incoming definition remains afterwards. Permissions
	 					// must go before roles because they are found through the rule's roles.
	 					deletePermissionsForRule(conn, ruleID);
	 					// The names of the removed roles go into a set that is not kept.
	 					deleteRolesForRule(conn, ruleID, new TreeSet());
	 					deletePartners(conn, ruleID);
	 					deleteProfileGroups(conn, ruleID, null);
	 					deleteBizDocTypeDefs(conn, ruleID);
	 					deleteProcessingRules(conn, ruleID);
	 					// modifyRule reports failure as a returned message rather than an
	 					// exception. A message is added to the errors and causes rollback.
	 					String ruleError = modifyRule(conn, ruleName, ruleID, allowAny,
	 							allowSelf, allowAllTransactions, allowAllProcessingRules,
	 							excludePartners, excludeDocTypes, excludeProcessingRules,
	 							description);
	 					if (ruleError != null)
	 						tempErrors.add(ruleError);
	 				}
	 				else
	 				{
	 					ruleID = DLSOperations.addRule(conn, ruleID, ruleName, allowAny,
	 							allowSelf, allowAllTransactions, allowAllProcessingRules,
	 							excludePartners, excludeDocTypes, excludeProcessingRules,
	 							description);
	 				}
	 				// On an update the rule's roles were deleted above on this connection, so a
	 				// role found by name below can only be one inserted earlier in this loop.
	 				if (ruleID != null && rolesPerms != null)
	 				{
	 					for(IData rolePerm: rolesPerms)
	 					{
							IDataCursor curRP = rolePerm.getCursor();
							String roleName = null;
							String[] perm = null;
							if (curRP.first("RoleName"))
								roleName = (String)curRP.getValue();
							if (curRP.first("Permissions"))
								perm = (String[])curRP.getValue();
							curRP.destroy();
							if (roleName != null)
							{
								String ruleRoleID = Counter.next();
								ruleRoleID = getRoleID(conn, roleName, ruleID);
								// A found role therefore means the same RoleName occurs twice in
								// the input. Without update that is a duplicate error; with update
								// the later entry is renamed in place and its codes replace the
								// earlier ones.
								if (ruleRoleID != null && !update)
								{
									tempErrors.add(SystemLog2.clientFormat(3,
											4340, roleName));
								}
								else
								{
									// Existing roles get their permissions replaced
									if (ruleRoleID != null)
									{
										String roleError = modifyRole(conn, roleName, ruleRoleID);
										if (roleError != null)
											tempErrors.add(roleError);
										// The role's existing codes are cleared before the new
										// ones are added.
										deletePermissions(conn, ruleRoleID);
									}
									else
									{
										ruleRoleID = DLSOperations.addRole(conn, ruleRoleID, ruleID, roleName);
									}
									if(perm!=null)
									{
										if(perm != null && perm.length > 0)
										{
											Vector<String> permsVec = new Vector<String>();
											for (int i = 0; i < perm.length; i++)
											{
												DLSOperations.addPermission(conn, null, ruleRoleID, perm[i]);
												permsVec.add(perm[i]);
											}
											if (permsVec.contains("cprof"))
											{
												// profile management also needs the partner
												// read permissions
												if (!permsVec.contains("EPS"))
												{
													DLSOperations.addPermission(conn, null, ruleRoleID, "EPS");
													permsVec.add("EPS");
												}
												if (!permsVec.contains("EEXID"))
												{
													DLSOperations.addPermission(conn, null, ruleRoleID, "EEXID");
													permsVec.add("EEXID");
												}
												perm = new String[permsVec.size()];
												permsVec.copyInto(perm);
											}
										}
									}
									else
									{
										tempErrors.add(SystemLog2.clientFormat(3,
												4431,ruleName,roleName));
									}
								}
							}
							else
							{
								tempErrors.add(SystemLog2.clientFormat(3,
										4432,ruleName));
							}
	 					}
	 				}
	 			}

	 			// Link the partners; if the ID is not known, look it up by name
	 			if (partners != null)
	 			{
	 				// Partners given as String IDs are inserted directly. An IData record is first
	 				// tried by its ID; if that insert throws, the partner is looked up by the
	 				// Base64-decoded corporation and org unit names.
	 				for (Object partner : partners)
	 				{
	 					if (partner instanceof String)
	 					{
	 						DLSOperations.addPartner(conn, null, ruleID, (String)partner);
	 					}
	 					else if (partner instanceof IData)
	 					{
	 						IDataCursor pcur = ((IData)partner).getCursor();
	 						if (pcur.first("ID"))
	 						{
	 							try
	 							{
	 								DLSOperations.addPartner(conn, null, ruleID, (String)pcur.getValue());
	 							}
	 							catch (SQLException ex)
	 							{
	 								String corp = null;
	 								String org = null;
	 								if (pcur.first("CorporationName"))
	 									corp = Base64.decodeUTF8((String)pcur.getValue());
	 								if (pcur.first("OrgUnitName"))
	 									org = Base64.decodeUTF8((String)pcur.getValue());
	 								// A failed name lookup records an error, which rolls back the
	 								// whole add.
	 								String partnerid = findPartnerID(conn, corp, org);
	 								if (partnerid == null)
	 								{
	 									tempErrors.add(SystemLog2.clientFormat(3,
	 											4433, ruleName, corp));
	 								}
	 								else
	 								{
	 									DLSOperations.addPartner(conn, null, ruleID, partnerid);
	 								}
	 							}
	 						}
	 						pcur.destroy();
	 					}
	 				}
	 			}

	 			// Link the profile groups; an IData record gives the ID, else the group's name
	 			if (groups != null)
	 			{
	 				for (Object group : groups)
	 				{
	 					// A group may be a plain ID or an IData. An IData without an ID is
	 					// resolved by GroupName, and a group that still has no ID is skipped
	 					// without an error.
	 					String gid = group instanceof IData ? ValuesEmulator.getString((IData)group, "ID") : (String)group;
	 					if (gid == null && group instanceof IData)
	 						gid = findGroupID(conn, ValuesEmulator.getString((IData)group, "GroupName"));
	 					if (gid != null)
	 						DLSOperations.addProfileGroup(conn, null, ruleID, gid);
	 				}
	 			}

	 			// Link the BizDocTypeDefs; if the ID is not known, look it up by name
	 			if (bizDocTypeDefs != null)
	 			{
	 				// Same pattern as the partners: the ID is tried first, and on an SQLException
	 				// the type is looked up by DocTypeName.
	 				for (Object bizDocTypeDef : bizDocTypeDefs)
	 				{
	 					if (bizDocTypeDef instanceof String)
	 					{
	 						DLSOperations.addBizDocTypeDef(conn, null, ruleID, (String)bizDocTypeDef);
	 					}
	 					else if (bizDocTypeDef instanceof IData)
	 					{
	 						IDataCursor pcur = ((IData)bizDocTypeDef).getCursor();
	 						if (pcur.first("ID"))
	 						{
	 							try
	 							{
	 								DLSOperations.addBizDocTypeDef(conn, null, ruleID, (String)pcur.getValue());
	 							}
	 							catch (SQLException ex)
	 							{
	 								String dName = null;
	 								if (pcur.first("DocTypeName"))
	 									dName = (String)pcur.getValue();
	 								// No document type with that name records an error and leads
	 								// to rollback.
	 								String bid = findBizDocTypeDefID(conn, dName);
	 								if (bid == null)
	 								{
	 									tempErrors.add(SystemLog2.clientFormat(3,
	 											4434, ruleName, dName));
	 								}
	 								else
	 								{
	 									DLSOperations.addBizDocTypeDef(conn, null, ruleID, bid);
	 								}
	 							}
	 						}
	 						pcur.destroy();
	 					}
	 				}
	 			}

	 			// Link the ProcessingRules; if the ID is not known, look it up by name
	 			if (processingRules != null)
	 			{
	 				// Same pattern for processing rules, with ProcessingRuleName used as the
	 				// lookup value.
	 				for (Object procRule : processingRules)
	 				{
	 					if (procRule instanceof String)
	 					{
	 						DLSOperations.addProcessingRule(conn, null, ruleID, (String)procRule);
	 					}
	 					else if (procRule instanceof IData)
	 					{
	 						IDataCursor pcur = ((IData)procRule).getCursor();
	 						if (pcur.first("ID"))
	 						{
	 							try
	 							{
	 								DLSOperations.addProcessingRule(conn, null, ruleID, (String)pcur.getValue());
	 							}
	 							catch (SQLException ex)
	 							{
	 								String procRuleName = null;
	 								if (pcur.first("ProcessingRuleName"))
	 									procRuleName = (String)pcur.getValue();
	 								// findProcessingRuleByID is called with the processing rule's
	 								// name.
	 								String rid = findProcessingRuleByID(conn, procRuleName);
	 								if (rid == null)
	 								{
	 									tempErrors.add(SystemLog2.clientFormat(3,
	 											4435, ruleName, procRuleName));
	 								}
	 								else
	 								{
	 									DLSOperations.addProcessingRule(conn, null, ruleID, rid);
	 								}
	 							}
	 						}
	 						pcur.destroy();
	 					}
	 				}
	 			}
	 		} // end if -- ruleName != null
	 		else
	 		{
	 			tempErrors.add(SystemLog2.clientFormat(2,
	 					1001,"DLSRuleName","DLSRuleName"));
	 		}

			AddResults retval = null;
			// Any collected error clears done so the finally block rolls back; only a clean run
			// commits and returns the rule ID.
			if (tempErrors.size() > 0)
	 		{
				done = false;
				errors = new String[tempErrors.size()];
	 			tempErrors.copyInto(errors);
	 			retval = new AddResults(errors);
	 		}
			else
			{
				done = true;
				retval = new AddResults(ruleID);
			}
 			return retval;
 		} // end try
 		catch (SQLException sqlex)
 		{
 			// SQL failures are handled and rethrown; done is still false, so the finally block
 			// rolls back.
 			Datastore.handleSQLException(conn, sqlex);
 			throw sqlex;
 		} // end catch
 		finally
 		{
			if (done)
				conn.commit();
			else
				conn.rollback();
			conn.setAutoCommit(true);
			Datastore.releaseConnection(conn);
 		} // end finally
 	} // end add()

 	/**
 	 * For a given BizDocType name, find the BizDocType row ID
 	 *
 	 * @param name java.lang.String
 	 * @exception SQLException
 	 * @return java.lang.String null if no such BizDocType
 	 */
 	public static String fetchBizDocTypeDefID(Connection conn, String name)
 	throws SQLException
 	{
 		// Public wrapper over the private lookup, so other classes can resolve a document type
 		// name to its ID on their own connection.
 		return findBizDocTypeDefID(conn, name);
 	}


 	/**
 	 * Returns the first row's ID, or null when there is none. The statement is released in
 	 * finally, also after the early return.
 	 */
 	private static String findBizDocTypeDefID(Connection conn, String name)
 	throws SQLException
 	{
 		PreparedStatement stmt = null;

 		try
 		{

 			stmt = SQLStatements.prepareStatement(conn, "dls.get.bizDocTypeDefID");

 			stmt.clearParameters();
 			SQLWrappers.setCharString(stmt, 1, name);
 			ResultSet rs = stmt.executeQuery();
 			if (rs != null && rs.next())
 				return rs.getString(1);
 		} // end try
 		catch (SQLException sqlex)
 		{
 			Datastore.handleSQLException(conn, sqlex);
 			throw sqlex;
 		} // end catch
 		finally
 		{
 			SQLStatements.releaseStatement(stmt);
 		} // end finally
 		return null;
 	}

 	/**
 	 * For a given processing rule name, find the processing rule ID
 	 *
 	 * @param name java.lang.String
 	 * @exception SQLException
 	 * @return java.lang.String null if no such processing rule
 	 */
 	public static String fetchProcessingRuleByID(Connection conn, String name)
 			throws SQLException
 	{
 		return findProcessingRuleByID(conn, name);
 	}


    /**
     * Resolves a processing rule name to its ID; returns null when no row matches.
     */
    private static String findProcessingRuleByID(Connection conn, String name) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, 
				"dls.get.processingRuleID");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, name); 
			ResultSet rs = stmt.executeQuery();
			if (rs == null || !rs.next())
				return null;
			  
			return rs.getString(1); 
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);

			// rethrow the exception
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Resolves a profile group name to its ID. add(IData, boolean) uses it for group records that
	 * carry no ID.
	 */
	private static String findGroupID(Connection conn, String grpName) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, 
				"dls.get.groupID");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, grpName); 
			ResultSet rs = stmt.executeQuery();
			if (rs == null || !rs.next())
				return null;
			   
			return rs.getString(1); 
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);

			// rethrow the exception
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
    
    /**
     * Public lookup under its own key, dls.fetch.partnerID, separate from the key findPartnerID
     * uses. Both bind the corporation name and then the org unit name.
     */
    public static String fetchPartnerID(Connection conn, String corp, String org) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, 
				"dls.fetch.partnerID");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, corp); 
			SQLWrappers.setCharString(stmt, 2, org);     
			ResultSet rs = stmt.executeQuery();
			if (rs == null || !rs.next())
				return null;
			   
			return rs.getString(1); 
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);

			// rethrow the exception
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
    }
    
    /**
     * Private lookup used by add(IData, boolean) when a partner ID from an exported record cannot
     * be inserted.
     */
    private static String findPartnerID(Connection conn, String corp, String org) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, 
				"dls.get.partnerID");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, corp); 
			SQLWrappers.setCharString(stmt, 2, org);     
			ResultSet rs = stmt.executeQuery();
			if (rs == null || !rs.next())
				return null;
			   
			return rs.getString(1); 
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);

			// rethrow the exception
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	/**
	 * Public wrapper. Its third argument becomes the second bound value of dls.get.ruleRoleID, and
	 * add(IData, boolean) passes a rule ID in that position.
	 */
	public static String getRuleRoleID(Connection conn, String roleName, String roleID) throws SQLException {
		return getRoleID(conn,roleName,roleID);
	}
	
	/**
	 * Returns the first matching rule-role ID, or null.
	 */
	private static String getRoleID(Connection conn, String roleName, String roleID) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, 
				"dls.get.ruleRoleID");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, roleName); 
			SQLWrappers.setCharString(stmt, 2, roleID);     
			ResultSet rs = stmt.executeQuery();
			if (rs == null || !rs.next())
				return null;
			   
			return rs.getString(1); 
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);

			// rethrow the exception
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	/**
	 * Borrows a pooled connection for one lookup by name and releases it in finally.
	 */
	public static String getRuleID(String ruleName) throws SQLException {
    	Connection conn = Datastore.getConnection();
	    
    	try {
    	    return getRuleID(conn,ruleName);
        } catch (SQLException e) {
        	throw e;
        } finally {
        	Datastore.releaseConnection(conn);
        }
	}

	/**
	 * Returns the rule ID for an exact name, or null; add(IData, boolean) uses null to mean a new
	 * rule.
	 */
	private static String getRuleID(Connection conn, String ruleName) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, 
				"dls.get.ruleID");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, ruleName);     
			ResultSet rs = stmt.executeQuery();
			if (rs == null || !rs.next())
				return null;
			   
			return rs.getString(1); 
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);

			// rethrow the exception
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	/**
	 * Deletes each rule together with everything that refers to it: permissions, roles, partner
	 * links, profile-group links, document-type links and finally the rule row, all in one
	 * transaction. The role names removed are added to set.
	 */
	public static void deleteRules(String[] ruleIDs, TreeSet set) throws SQLException {
		Connection conn = null;
		boolean done = false;
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			for ( String ruleID : ruleIDs  ) {
				deletePermissionsForRule(conn, ruleID);
				deleteRolesForRule(conn,ruleID,set);
				deletePartners(conn, ruleID);
				deleteProfileGroups(conn, ruleID, null);
				deleteBizDocTypeDefs(conn,ruleID);
				deleteProcessingRules(conn,ruleID);
				deleteRule(conn, ruleID);
			}
			done = true;
		} catch (SQLException e) {
			conn.rollback();
			Datastore.handleSQLException(conn, e);
			throw (e);
		} finally  {
			// Nothing calls commit on success. Under JDBC, switching auto-commit back on commits
			// the open transaction, and that is what stores the deletes.
			if (done)
				conn.setAutoCommit(true);
			else
				conn.rollback();
			Datastore.releaseConnection(conn);
		}
	}
	
	/**
	 * For each ID, records the role's name in set, deletes its permissions and then the role
	 * itself. As in deleteRules, the changes are committed by setAutoCommit(true) on success and
	 * rolled back on failure.
	 */
	public static void deleteRoles(String[] ruleRoleIDs, TreeSet<String> set) throws SQLException {	
		Connection conn = null;
		boolean done = false;
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			for ( String ruleRoleID : ruleRoleIDs  ) {
				set.add(getRoleName(conn, ruleRoleID));
				deletePermissions(conn,ruleRoleID);
				deleteRoles(conn,ruleRoleID);
			}
			done = true;
		} catch (SQLException e) {
			Datastore.handleSQLException(conn, e);
			throw (e);
		} finally  {	
			if (done)
				conn.setAutoCommit(true);
			else
				conn.rollback();
			Datastore.releaseConnection(conn);
		}
	}
	
	/**
	 * Entry point for batch edits: toModifyRule entries go to modifyRules, and toModifyRuleRole
	 * entries to modifyRuleRoles, on one connection whose commit mode is left as it is. Results
	 * are written back into the input as associated, the renamed roles with stillAssociated flags,
	 * and errorMessages. Nothing is thrown.
	 */
	public static void modify(IData modify) {
		Connection conn = null;
		String[] errors = null;
		Vector <String>errorsVec = new Vector<String>();
		IDataCursor modifyCur = null;
		IData[] associatedRoles = null;
		IDataCursor assoCur = null;
		IData output = modify != null ? modify : IDataFactory.create();
		IDataCursor outputCur = output.getCursor();
		try {
			conn = Datastore.getConnection();
			if ( modify != null ) {
				IData [] rules = null, ruleRoles = null;
				modifyCur = modify.getCursor();
				
				if (modifyCur.first("toModifyRule") ) {
					rules = (IData[]) modifyCur.getValue();
				}
				if (modifyCur.first("toModifyRuleRole") ) {
					ruleRoles = (IData[]) modifyCur.getValue();
				}
				// Only when both arrays are present and empty is the request reported as empty. If
				// a key is missing entirely, nothing is done and no error is added.
				if ( rules != null && rules.length == 0 && ruleRoles != null && ruleRoles.length == 0) {
					String error = SystemLog2.clientFormat(3,
							4338, null);
					errorsVec.add(error);
				} else {
					TreeSet<String> set = null;
					if (rules != null && rules.length != 0)
						modifyRules(conn, rules, errorsVec);
					if ( ruleRoles != null && ruleRoles.length != 0) 
						set = modifyRuleRoles(conn, ruleRoles, errorsVec);
					
					// set holds the former names of roles renamed by modifyRuleRoles. Each name is
					// checked for remaining use among DLS roles and then through FPOperations.
					if (set!=null && set.size()>0) {
						associatedRoles = new IData[set.size()];
						Iterator<String> itr = set.iterator();
						int i = 0;
						while (itr.hasNext()) {
							String roleName = itr.next();
							associatedRoles[i] = IDataFactory.create(); 
							assoCur = associatedRoles[i].getCursor();
							assoCur.insertAfter("roleName", roleName);
							boolean exists = checkRoleAssociation(conn,roleName);
							if (!exists) {
								exists = FPOperations.checkRoleAssociation(conn,roleName);
							}
							if (exists)
								assoCur.insertAfter("stillAssociated","true");
							else
								assoCur.insertAfter("stillAssociated","false");
							assoCur.destroy();
							i++;
						}
					}	
				}
			} else {
				String error = SystemLog2.clientFormat(3,
						4337, null);
				errorsVec.add(error);
			}
		} catch ( Exception e) {
			// Any exception, including a failure to get a connection, becomes a single message
			// built by EXMLException.fromResource, and the finally block still writes both
			// outputs.
			String error = EXMLException.fromResource(3,
					"4319", "", "", null, e).getMessage();
			errorsVec.add(error);
		} finally  {
			// associated stays null when no role was renamed.
			outputCur.insertAfter("associated", associatedRoles);
			errors = new String[errorsVec.size()];
			errorsVec.copyInto(errors);
			outputCur.insertAfter("errorMessages", errors);
			if ( modifyCur != null )
				modifyCur.destroy();
			Datastore.releaseConnection(conn);
		}
	}
	
	/**
	 * Applies each rule's edits. When modifyRule is true the fields are rewritten after a
	 * duplicate-name check, and then partner, profile-group, document-type and processing-rule
	 * links are added and removed from toAdd and toRemove lists. Every failure becomes a message
	 * in errors; the method neither throws nor commits.
	 */
	public static void modifyRules(Connection conn, IData[] rules, Vector<String> errors) {
		IData partners = null;
		IData profileGrps = null;
		IData bizDocTypeDefs = null;
		IData processingRules = null;
		IDataCursor ruleCur = null, partnerCur = null, profileGrpCur = null, 
			bizDocTypeDefCur = null, processingRuleCur = null;
		StringBuffer fullMessage = null;
		Vector <ActivityLogEntry> logs = new Vector <ActivityLogEntry>();
		try {
			if ( rules != null ) {
				int size = rules.length;
				for ( int i = 0; i < size; i++ ) {
					fullMessage = new StringBuffer();
					ruleCur = rules[i].getCursor();
					// Link inputs are reset for each rule, so one rule's lists are never applied
					// to the next.
					partners = profileGrps = bizDocTypeDefs = processingRules = null;
					String ruleID = null, modifyRule = null, ruleName = null, allowAny = null,
						allowSelf = null, allowAllTransactions = null, 
						allowAllProcessingRules = null, excludePartners = null,
						excludeDocTypes = null, excludeProcessingRules = null,
						description = null;
					if ( ruleCur.first("RuleID") ) {
						ruleID = (String) ruleCur.getValue();
					}
					// Entries without a non-blank RuleID are skipped silently.
					if (ruleID != null && !ruleID.trim().equalsIgnoreCase("")) {
						if ( ruleCur.first("modifyRule") ) {
							modifyRule = (String) ruleCur.getValue();
						}
						if ( modifyRule != null && 
							 modifyRule.equalsIgnoreCase("true") ) {
							if (ruleCur.first("RuleName") ) {
								ruleName = (String) ruleCur.getValue();
							}
							// check the rule name for duplicates
							boolean duplicate = ruleNameExists(conn, ruleName, ruleID);
							if (duplicate) {
								errors.add(SystemLog2.clientFormat(3,
										4339, ruleName));
							} else {
								if (ruleCur.first("AllowAny") ) {
									allowAny = (String) ruleCur.getValue();
								}
								if (ruleCur.first("AllowSelf") ) {
									allowSelf = (String) ruleCur.getValue();								
								}
								if (ruleCur.first("AllowSelf") ) {
									allowSelf = (String) ruleCur.getValue();								
								}
								if (ruleCur.first("AllowAllTransactions") ) {
									allowAllTransactions = (String) ruleCur.getValue();								
								}
								if (ruleCur.first("AllowAllProcessingRules") ) {
									allowAllProcessingRules = (String) ruleCur.getValue();								
								}
								if (ruleCur.first("ExcludePartners") ) {
									excludePartners = (String) ruleCur.getValue();								
								}
								if (ruleCur.first("ExcludeDocTypes") ) {
									excludeDocTypes = (String) ruleCur.getValue();								
								}
								if (ruleCur.first("ExcludeProcessingRules") ) {
									excludeProcessingRules = (String) ruleCur.getValue();								
								}
								if (ruleCur.first("Description") ) {
									description = (String) ruleCur.getValue();
								}
								// Omitted flags are passed as null, and modifyRule stores its
								// defaults for them. An edit that leaves out a flag therefore
								// resets it instead of keeping the stored value.
								String error = modifyRule(conn, ruleName, ruleID, allowAny, allowSelf, allowAllTransactions, 
										allowAllProcessingRules, excludePartners, excludeDocTypes, excludeProcessingRules, description);
								// The log text is built even when modifyRule returned an error.
								// The brief messages are added later, one per code of the rule.
								if ( isPortalLogsEnabled() ){
									fullMessage.append(SystemLog2.serverFormat(3,
											4394,ruleName)+"\n");
									// A blank flag is logged with its default message; each allow
									// flag chooses between two messages.
									if ( allowAny!=null && allowAny.trim().length()!=0 ) {
										if ( allowAny.trim().equalsIgnoreCase("true") )
											fullMessage.append(SystemLog2.serverFormat(3,
												4364)+"\n");
										else
											fullMessage.append(SystemLog2.serverFormat(3,
											4363)+"\n");
									} else {
										fullMessage.append(SystemLog2.serverFormat(3,
											4364)+"\n");
									}
									if ( allowSelf!=null && allowSelf.trim().length()!=0 ) {
										if ( allowSelf.trim().equalsIgnoreCase("true") )
											fullMessage.append(SystemLog2.serverFormat(3,
												4366)+"\n");
										else
											fullMessage.append(SystemLog2.serverFormat(3,
											4365)+"\n");
									} else {
										fullMessage.append(SystemLog2.serverFormat(3,
											4366)+"\n");
									}
									if ( allowAllTransactions!=null && allowAllTransactions.trim().length()!=0 ) {
										if ( allowAllTransactions.trim().equalsIgnoreCase("true") )
											fullMessage.append(SystemLog2.serverFormat(3,
												4375)+"\n");
										else
											fullMessage.append(SystemLog2.serverFormat(3,
											4374)+"\n");
									} else {
										fullMessage.append(SystemLog2.serverFormat(3,
											4375)+"\n");
									}
									if ( allowAllProcessingRules!=null && allowAllProcessingRules.trim().length()!=0 ) {
										if ( allowAllProcessingRules.trim().equalsIgnoreCase("true") )
											fullMessage.append(SystemLog2.serverFormat(3,
												4411)+"\n");
										else
											fullMessage.append(SystemLog2.serverFormat(3,
											4412)+"\n");
									} else {
										fullMessage.append(SystemLog2.serverFormat(3,
											4411)+"\n");
									}
								}
								if ( error != null) {
									errors.add(error);
								}
							}
						}
						// Each link key holds an IData with optional toAdd and toRemove String
						// arrays. Adds run before removes, so an ID listed in both ends up
						// removed.
						if ( ruleCur.first("Partners") ) {
							partners = (IData) ruleCur.getValue();
						}
						if ( ruleCur.first("ProfileGroups") ) {
							profileGrps = (IData) ruleCur.getValue();
						}
						if ( ruleCur.first("BizDocTypeDefs") ) {
							bizDocTypeDefs = (IData) ruleCur.getValue();
						}
						if ( ruleCur.first("ProcessingRules") ) {
							processingRules = (IData) ruleCur.getValue();
						}					
						// add partners
						String[] addPartners = null, deletePartners = null;
						String[] addBizDocDefs = null, deleteBizDocDefs = null, 
							addProcessingRules = null, deleteProcessingRules = null;
						if ( partners != null ) {
							partnerCur = partners.getCursor();
							if ( partnerCur.first("toAdd") ) {
								addPartners = (String[]) partnerCur.getValue();
							}
							if ( addPartners != null ) {
								if ( isPortalLogsEnabled() ) {
									fullMessage.append(SystemLog2.serverFormat(3,
										4368));
								}
								int length = 0;
								// Each partner is added in its own try, so one failure is recorded
								// and the rest continue. The name lookup for the log is in the
								// same try, so a failing lookup also records an error although the
								// insert succeeded.
								for ( String partner : addPartners ) {
									try {
										addPartner(conn, null, ruleID, partner);
										if ( isPortalLogsEnabled() ) {
											length++;
											String partnerName = ProfileStore.getProfile(partner).getDisplayName();
											if (partnerName!=null){
												if (length<addPartners.length)
													fullMessage.append(partnerName+", ");
												else
													fullMessage.append(partnerName);
											}
										}
									} catch ( Exception e ) {
										String error = e.getMessage();
      									errors.add(error);
									}
								}
							}
							if ( partnerCur.first("toRemove") ) {
								deletePartners = (String[]) partnerCur.getValue();
							}
							if ( deletePartners != null) {
								if ( isPortalLogsEnabled() ) {
									fullMessage.append(SystemLog2.serverFormat(3,
										4367));
								}
								int length = 0;
								for ( String partner: deletePartners ) {
									try {
										deletePartnerAssociation(conn, ruleID, partner);
										if ( isPortalLogsEnabled() ) {
											length++;
											String partnerName = ProfileStore.getProfile(partner).getDisplayName();
											if (partnerName!=null){
												if (length<deletePartners.length)
													fullMessage.append(partnerName+", ");
												else
													fullMessage.append(partnerName);
											}
										}
									} catch ( Exception e ) {
										String error = e.getMessage();
      									errors.add(error);
									}
								}
							}
						}
						// Profile groups: the same add, then remove pattern, without log text.
						if ( profileGrps != null ) {
							profileGrpCur = profileGrps.getCursor();
							// Both group lists are read before any change is made, and groups
							// produce no log text.
							String[] addGrps = profileGrpCur.first("toAdd") ? (String[]) profileGrpCur.getValue() : null;
							String[] deleteGrps = profileGrpCur.first("toRemove") ? (String[]) profileGrpCur.getValue() : null;
							profileGrpCur.destroy();
							for ( int g = 0; addGrps != null && g < addGrps.length; g++ ) {
								try {
									addProfileGroup(conn, null, ruleID, addGrps[g]);
								} catch ( Exception e ) {
									errors.add(e.getMessage());
								}
							}
							for ( int g = 0; deleteGrps != null && g < deleteGrps.length; g++ ) {
								try {
									// Passing a group ID makes deleteProfileGroups remove only
									// that group's link for this rule.
									deleteProfileGroups(conn, ruleID, deleteGrps[g]);
								} catch ( Exception e ) {
									errors.add(e.getMessage());
								}
							}
						}
						// Document types follow the partner pattern, with names taken from
						// BizDocTypeStore for the log.
						if ( bizDocTypeDefs != null ) {
							bizDocTypeDefCur = bizDocTypeDefs.getCursor();
							if ( bizDocTypeDefCur.first("toAdd") ) {
								addBizDocDefs = (String[]) bizDocTypeDefCur.getValue();
							}
							if ( addBizDocDefs != null ) {
								if ( isPortalLogsEnabled() ) {
									fullMessage.append(SystemLog2.serverFormat(3,
										4373));
								}
								int length = 0;
								for ( String bizDocDef : addBizDocDefs ) {
									try {
										addBizDocTypeDef(conn, null, ruleID, bizDocDef);
										if ( isPortalLogsEnabled() ) {
											length++;
											String bizDocTypeName = BizDocTypeStore.get(bizDocDef).getName();
											if ( bizDocTypeName != null ) {
												if ( length < addBizDocDefs.length) {
													fullMessage.append(bizDocTypeName+", ");
												} else
													fullMessage.append(bizDocTypeName);
											}
										}
									} catch ( Exception e ) {
										String error = e.getMessage();
      									errors.add(error);
									}
								}
							}
							if ( bizDocTypeDefCur.first("toRemove") ) {
								deleteBizDocDefs = (String[]) bizDocTypeDefCur.getValue();	
							}
							if ( deleteBizDocDefs != null ) {
								if ( isPortalLogsEnabled() ) {
									fullMessage.append(SystemLog2.serverFormat(3,
										4372));
								}
								int length = 0;
								for ( String bizDocTypeDef : deleteBizDocDefs ) {
									try {
										deleteBizDocTypeDefAssociation(conn, ruleID, bizDocTypeDef);
										if ( isPortalLogsEnabled() ) {
											length++;
											String bizDocTypeName = BizDocTypeStore.get(bizDocTypeDef).getName();
											if ( bizDocTypeName != null ) {
												if ( length < deleteBizDocDefs.length) {
													fullMessage.append(bizDocTypeName+", ");
												} else
													fullMessage.append(bizDocTypeName);
											}
										}
									} catch ( Exception e ) {
										String error = e.getMessage();
      									errors.add(error);
									}
								}								
							}
						}
						// Processing rules follow the same pattern, with names taken from
						// RoutingRuleStore.
						if ( processingRules != null) {
							processingRuleCur = processingRules.getCursor();
							if ( processingRuleCur.first("toAdd") ) {
								addProcessingRules = (String[]) processingRuleCur.getValue();
							}
							if ( addProcessingRules != null ) {
								if ( isPortalLogsEnabled() ) {
									fullMessage.append(SystemLog2.serverFormat(3,
										4413));
								}
								int length = 0;
								for (String processingRule : addProcessingRules) {
									try {
										addProcessingRule(conn, null, ruleID, processingRule);
										if ( isPortalLogsEnabled() ) {
											length++;
											String procRuleName = RoutingRuleStore.getRule(processingRule).getName();
											if ( procRuleName != null ) {
												if ( length < addProcessingRules.length) {
													fullMessage.append(procRuleName+", ");
												} else
													fullMessage.append(procRuleName);
											}
										}
									} catch (Exception e) {
										String error = e.getMessage();
      									errors.add(error);
									}
								}
							}
							if ( processingRuleCur.first("toRemove") ) {
								deleteProcessingRules = (String[]) processingRuleCur.getValue();
							}
							if ( deleteProcessingRules != null ) {
								if ( isPortalLogsEnabled() ) {
									fullMessage.append(SystemLog2.serverFormat(3,
										4414));
								}
								int length = 0;
								for (String procRule : deleteProcessingRules) {
									try {
										deleteProcessingRuleAssociation(conn, ruleID, procRule);
										if ( isPortalLogsEnabled() ) {
											length++;
											String procRuleName = RoutingRuleStore.getRule(procRule).getName();
											if ( procRuleName != null ) {
												if ( length < deleteProcessingRules.length) {
													fullMessage.append(procRuleName+", ");
												} else
													fullMessage.append(procRuleName);
											}
										}
									} catch (Exception e) {
										String error = e.getMessage();
      									errors.add(error);
									}
								}
							}						
						} 		
						// One activity entry per code held by the rule, each carrying the same
						// full message. A rule with no codes gets no entry for its edits.
						if ( isPortalLogsEnabled() ) {
							try {
								String [] permissions = findPermissionsForRule(conn, ruleID);
								if ( permissions != null && permissions.length > 0 ) {
									for ( int k = 0; k < permissions.length; k++) {
										String briefMsg = SystemLog2.serverFormat(3,
											4376,
											getPermissionName(permissions[k]));
										logs.add(createActivityLog(briefMsg, fullMessage.toString()));
									}
								}
							} catch ( Exception e ) {
							}
						}
		    		} 
				}  
			}
			// Entries are written only after every rule has been processed.
			if ( logs != null && logs.size() > 0 ) {
				Iterator <ActivityLogEntry> itr = logs.iterator();
				while( itr.hasNext()) {
					EventOperations.log(itr.next());
				}
			}
		} catch ( Exception e ) {
			// An unexpected exception stops the remaining rules and is reported as a message.
			String error = e.getMessage();
			errors.add(error);
		} finally {
			if ( ruleCur != null ) 
				ruleCur.destroy();
			if ( partnerCur != null )
				partnerCur.destroy();
			if ( profileGrpCur != null )
				profileGrpCur.destroy();
			if ( bizDocTypeDefCur != null )
				bizDocTypeDefCur.destroy();
			if ( processingRuleCur != null )
				processingRuleCur.destroy();
		}
	}
	
	

/**    
 * Modifies the given rule roles and their permissions.
 * @param ruleRoles
*/
public static TreeSet<String> modifyRuleRoles(Connection conn, IData[] ruleRoles, Vector<String> errors) {
    IData permissions = null;
    IDataCursor roleCur = null;
    IDataCursor permissionsCur = null;
    // Collects the names roles had before they were renamed; modify uses it to report whether
    // those names are still in use. It is returned even when an exception stops the loop.
    TreeSet<String> set = new TreeSet<String>();
    
    //Maintaining the logs during updation
    Vector<ActivityLogEntry> logs = new Vector<ActivityLogEntry>();
    String roleName = null;
    String ruleName = null;
    StringBuffer  fullMessage = null;
    String briefMsg = null;
    
    try {
        
        if (ruleRoles != null) {
            int size = ruleRoles.length;    
            

            for (int i = 0; i < size; i++) {
            	fullMessage = new StringBuffer();
            	roleCur = ruleRoles[i].getCursor();
                String ruleRoleID = null;
                String modifyRoleName = null;
                roleName = null;
                permissions = null;
                
                if (roleCur.first("RuleRoleID")) {
                    ruleRoleID = (String)roleCur.getValue();
                }
                
                // The rule name is looked up before the ID is checked, so an entry without
                // RuleRoleID passes null to that query.
                ruleName = getRuleNameForRuleRoleID(conn, ruleRoleID);
                fullMessage.append(SystemLog2.serverFormat(3, 4398, roleName,ruleName)+"\n");
                
                if ((ruleRoleID != null) && !(ruleRoleID.trim().equalsIgnoreCase(""))) {

                if (roleCur.first("modifyRoleName")) {
                    modifyRoleName = (String)roleCur.getValue();
                }
                
                // A rename happens only when modifyRoleName is true. The old name is captured with
                // getRoleName before modifyRole changes it.
                if ((modifyRoleName != null) && modifyRoleName.equalsIgnoreCase("true")) {
                    if (roleCur.first("RoleName")) {
                        roleName = (String)roleCur.getValue();
                    }
                    
                    set.add(getRoleName(conn, ruleRoleID));
                    
                    boolean duplicate = false;
                    
                    if (duplicate)
                        errors.add(SystemLog2.clientFormat(3,4340,roleName));
                    else {
                        String error = modifyRole(conn, roleName, ruleRoleID);
                        fullMessage.append(SystemLog2.serverFormat(3, 4395, roleName)+"\n");
                        if (error != null)
                            errors.add(error);
                    }
                }
                
                if (roleCur.first("Permissions")) {
                    permissions = (IData)roleCur.getValue();
                }
                
                if (permissions != null) {
                    permissionsCur = permissions.getCursor();
                    
                    String[] addPermissions = null;
                    
                    if (permissionsCur.first("toAdd")) {
                        addPermissions = (String[])permissionsCur.getValue();
                    }
                    
                    // Each code is added in its own try, so failures are recorded and the loop
                    // goes on.
                    if (addPermissions != null) {
                        Vector<String> permsVec = new Vector<String>();
                        for (String permission : addPermissions) {
                            try {
                                addPermission(conn, null, ruleRoleID, permission);
                                fullMessage.append(SystemLog2.serverFormat(3, 4396,permission, roleName)+"\n");
                                permsVec.add(permission);
                            } catch (Exception e) {
                                String error = e.getMessage();
                                errors.add(error);
                            }
                        }
                        // If cprof was added, EPS and EEXID are added too, unless they were in
                        // this request or checkPermAssociation finds them already on the role.
                        // Example: toAdd [cprof] on a role that holds EPS adds cprof and EEXID
                        // only.
                        if (permsVec.contains("cprof")) {
                            if ((!permsVec.contains("EPS"))) {
                                if (!checkPermAssociation(conn, ruleRoleID, "EPS")) {
                                    addPermission(conn, null, ruleRoleID, "EPS");
                                    permsVec.add("EPS");
                                    fullMessage.append(SystemLog2.serverFormat(3, 4396, "EPS", roleName)+"\n");
                                }
                            }
                            if ((!permsVec.contains("EEXID"))) {
                                if (!checkPermAssociation(conn, ruleRoleID, "EEXID")) {
                                    addPermission(conn, null, ruleRoleID, "EEXID");
                                    permsVec.add("EEXID");
                                    fullMessage.append(SystemLog2.serverFormat(3, 4396,"EEXID",roleName)+"\n");
                                }
                            }
                            addPermissions = new String[permsVec.size()];
                            permsVec.copyInto(addPermissions);
                        }
                    }
                    
                    String[] deletePermissions = null;
                    
                    if (permissionsCur.first("toRemove")) {
                        deletePermissions = (String[])permissionsCur.getValue();
                    }
                    
                    // Each removal has its own try; only the codes that were removed are kept in
                    // delPermsVec for the cascade below.
                    if (deletePermissions != null) {
                        Vector<String> delPermsVec = new Vector<String>();
                    	for (String permission : deletePermissions) {
                            try {
                                deletePermissionAssociation(conn, ruleRoleID, permission);
                                delPermsVec.add(permission);
                                fullMessage.append(SystemLog2.serverFormat(3, 4397, permission, roleName)+"\n");
                            } catch (Exception e) {
                                String error = e.getMessage();
                                errors.add(error);
                            }
                    	}
                    	// Removing "EPS" or "EEXID" also removes "cprof" when checkPermAssociation
                    	// reports it is still associated. "cprof" is removed at most once because
                    	// the second check sees it already in delPermsVec.
                    	if ((delPermsVec != null) && (delPermsVec.size() > 0)) {
                            if ((delPermsVec.contains("EPS")) && (!delPermsVec.contains("cprof"))) {
                            	if (checkPermAssociation(conn, ruleRoleID, "cprof")) {
                                    deletePermissionAssociation(conn, ruleRoleID, "cprof");
                                    delPermsVec.add("cprof");
                                    fullMessage.append(SystemLog2.serverFormat(3, 4397, "cprof", roleName)+"\n");
                            	}
                            }
                            if ((delPermsVec.contains("EEXID")) && (!delPermsVec.contains("cprof"))) {
                            	if (checkPermAssociation(conn, ruleRoleID, "cprof")) {
                            		deletePermissionAssociation(conn, ruleRoleID, "cprof");
                            		delPermsVec.add("cprof");
                            		fullMessage.append(SystemLog2.serverFormat(3, 4397, "cprof", roleName)+"\n");
                            	}
                            }
                            deletePermissions = new String[delPermsVec.size()];
                            delPermsVec.copyInto(deletePermissions);
                        }
                	}
                }
                }
                // The brief message uses the role name only when the role was renamed in this
                // entry; otherwise it is null.
                briefMsg = SystemLog2.serverFormat(3, 4398, roleName, ruleName);
                if (isPortalLogsEnabled())
                    logs.add(createActivityLog(briefMsg, fullMessage.toString()));
            }
        }
        
        //Writing the collected messages to the activity log.
        if (logs != null && logs.size() > 0){
            Iterator<ActivityLogEntry> itr = logs.iterator();
            while(itr.hasNext()){
                EventOperations.log(itr.next());
            }
        }  
        
        return set;
    } catch (Exception e) {
        // An exception ends the loop early. The message is recorded and the names gathered so far
        // are still returned.
        String error = e.getMessage();
        errors.add(error);
        return set;
    } finally {
        if (roleCur != null)
            roleCur.destroy();
        
        if (permissionsCur != null)
            permissionsCur.destroy();
    }
}



/**    
 * 
 * @param ruleName
 * @param ruleID
 * @param allowAny
 * @param allowSelf
 * @param allowAllTransactions
 * @param allowAllProcessingRules
 * @param excludePartners
 * @param excludeDocTypes
 * @param excludeProcessingRules
 * @param description
*/
public static String modifyRule(Connection conn, String ruleName, String ruleID, String allowAny, String allowSelf, String allowAllTransactions, String allowAllProcessingRules, String excludePartners, String excludeDocTypes, String excludeProcessingRules, String description) {
    // Returns null on success or the exception's message. Every Exception is caught, so callers
    // must check the return value.
    String error = null;
    PreparedStatement stmt = null;
    
    try {
        stmt = SQLStatements.prepareStatement(conn, "dls.modify.rule");
        stmt.clearParameters();
        // Binding order differs from addRule: the name comes first, the flags at 2 to 8, the
        // description at 9 and the rule ID last, at 10.
        SQLWrappers.setString(stmt, 1, ruleName);
        
            // Allow flags default to true and exclude flags to false when blank, the same defaults
            // as addRule.
            if ((allowAny != null) && (allowAny.trim().length() != 0)) {
            if (allowAny.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 2, true);
            else
                SQLWrappers.setBoolean(stmt, 2, false);
            } else {
                SQLWrappers.setBoolean(stmt, 2, true);
            }
            
            if ((allowSelf != null) && (allowSelf.trim().length() != 0)) {
            if (allowSelf.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 3, true);
            else
                SQLWrappers.setBoolean(stmt, 3, false);
            } else {
                SQLWrappers.setBoolean(stmt, 3, true);
            }
                        
            if ((allowAllTransactions != null) && (allowAllTransactions.trim().length() != 0)) {
            if (allowAllTransactions.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 4, true);
            else
                SQLWrappers.setBoolean(stmt, 4, false);
            } else {
                SQLWrappers.setBoolean(stmt, 4, true);
            }
            
            if ((allowAllProcessingRules != null) && (allowAllProcessingRules.trim().length() != 0)) {
            if (allowAllProcessingRules.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 5, true);
            else
                SQLWrappers.setBoolean(stmt, 5, false);
            } else {
                SQLWrappers.setBoolean(stmt, 5, true);
            }
            
            if ((excludePartners != null) && (excludePartners.trim().length() != 0)) {
            if (excludePartners.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 6, true);
            else
                SQLWrappers.setBoolean(stmt, 6, false);
            } else {
                SQLWrappers.setBoolean(stmt, 6, false);
            }
            
            if ((excludeDocTypes != null) && (excludeDocTypes.trim().length() != 0)) {
            if (excludeDocTypes.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 7, true);
            else
                SQLWrappers.setBoolean(stmt, 7, false);
            } else {
                SQLWrappers.setBoolean(stmt, 7, false);
            }
            
            if ((excludeProcessingRules != null) && (excludeProcessingRules.trim().length() != 0)) {
            if (excludeProcessingRules.trim().equalsIgnoreCase("true"))
                SQLWrappers.setBoolean(stmt, 8, true);
            else
                SQLWrappers.setBoolean(stmt, 8, false);
            } else {
                SQLWrappers.setBoolean(stmt, 8, false);
            }
        
        // The description gets the same 1024 length argument that addRule passes to setCharString.
        SQLWrappers.setString(stmt, 9, description, 1024);
        SQLWrappers.setString(stmt, 10, ruleID);
        
        stmt.executeUpdate();
        
        return error;
    } catch (Exception e) {
        error = e.getMessage();
        return error;
    } finally {
        SQLStatements.releaseStatement(stmt);
    }
}

/**    
 * 
 * @param roleName
 * @param roleID
*/
public static String modifyRole(Connection conn, String roleName, String roleID) {
    // Renames a rule-role by its ID. Like modifyRule, it returns an error message instead of
    // throwing.
    String error = null;
    PreparedStatement stmt = null;

    try {
        stmt = SQLStatements.prepareStatement(conn, "dls.modify.role");
        stmt.clearParameters();
        SQLWrappers.setString(stmt, 1, roleName);
        SQLWrappers.setString(stmt, 2, roleID);
        stmt.executeUpdate();
        
        return error;
    } catch (Exception e) {
        error = e.getMessage();
        return error;
    } finally {
        SQLStatements.releaseStatement(stmt);
    }
}

/**    
 * 
 * @param ruleID
 * @throws SQLException
*/
public static void listRoles(Connection conn, String ruleID, TreeSet<String> set) throws SQLException {
    // Adds the role names of a rule to the caller's set. There is no catch, so SQLExceptions reach
    // the caller without handleSQLException.
    PreparedStatement stmt = null;
    ResultSet res = null;
    
    try {
        stmt = SQLStatements.prepareStatement(conn, "dls.getRolesForRuleID");
        stmt.clearParameters();
        SQLWrappers.setString(stmt, 1, ruleID);
        res = stmt.executeQuery();
        while (res.next()) {
            set.add(res.getString(1));
        }
    } finally {
        SQLStatements.releaseStatement(stmt);
    }
} 

/**
 * When several rows match, the last one read wins; returns null when none does.
 */
public static String getRoleName(Connection conn, String ruleRoleID) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet res = null;
    String roleName = null;
    
    try {
        stmt = SQLStatements.prepareStatement(conn, "dls.getRolesForRuleRoleID");
        stmt.clearParameters();
        SQLWrappers.setString(stmt, 1, ruleRoleID);
        res = stmt.executeQuery();
        while (res.next()) {
            roleName = res.getString(1);
        }
        
        return roleName;
    } finally {
        SQLStatements.releaseStatement(stmt);
    }
} 


/**
 * get rule name for a rule role ID
 * @param ruleRoleID
 * @throws SQLException
 */
public static String getRuleName(String ruleRoleID) throws SQLException {
    
    // Borrows its own connection; as in getRoleName, the last row read supplies the result.
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet res = null;
    String ruleName = null;
    
    try {
        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "dls.listRuleName");
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, ruleRoleID);
            res = stmt.executeQuery();
            while (res.next()) {
                ruleName = res.getString(1);
            }
            return ruleName;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
    } finally {
        SQLStatements.releaseStatement(stmt);
        Datastore.releaseConnection(conn);
    }
} 

/**
 * Appends an IN list with one placeholder per role to dls.testPermission.allowAny, then binds the
 * permission, true, and the roles from index 3. Example: roles [a, b] give IN (  ?, ? ) with a at
 * 3 and b at 4.
 */
public static boolean testAllowAllProfilePermission(String permission, String[] roles) throws SQLException {
    
    // Exceptions other than SQLException are swallowed, and the method answers false.
    boolean test = false;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
        conn = Datastore.getConnection();
        
        String sql = SQLStatements.getSql("dls.testPermission.allowAny");
        StringBuffer sqlBuffer = new StringBuffer(sql);
        sqlBuffer.append(" AND DLSRuleRole.RoleName IN ( ");
        int size = roles.length;
        for (int i = 0; i < size; i++) {
            sqlBuffer.append(" ?");
            if (i+1 < size) {
                sqlBuffer.append(",");                        
            }
        }
        sqlBuffer.append(" )");
        sqlBuffer.append(" ");
        stmt = conn.prepareStatement(sqlBuffer.toString());
        stmt.setString(1, permission);
        stmt.setBoolean(2,true);
        for (int i = 0; i < size; i++) {
            stmt.setString(i + 3, roles[i]);       
        }
        rs = stmt.executeQuery();
            
        if (rs.next())
            test = true;
        rs.close();
        stmt.clearParameters();
    } catch (SQLException sqlex) {
        Datastore.handleSQLException(conn, sqlex);
        throw sqlex;
    } catch (Exception e) {
        
    } finally {
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
        Datastore.releaseConnection(conn);        
    }
    
    
    return test;
}

/**
 * Wraps the connection form. Any exception, SQL or otherwise, is swallowed and gives false.
 */
public static boolean testProfilePermission(String profileID, String permission, String[] roles) throws SQLException {
    
    boolean test = false;
    Connection conn = null;
    
    try {
        conn = Datastore.getConnection();
        // The connection is released in finally whatever the outcome.
        test =  testProfilePermission(conn, profileID, permission, roles);
    } catch (Exception e) {
        
    } finally {
        Datastore.releaseConnection(conn);
    }
    
    return test;
}

/**
 * Tries four queries in turn and stops at the first hit: allowAny, allowSelf matched by the
 * current user and the profile, the partner form, and the exclude-partner form. SQLExceptions go
 * to handleSQLException and are not rethrown, so a failure reads as no permission.
 */
public static boolean testProfilePermission(Connection conn, String profileID, String permission, String[] roles) throws SQLException {
    
    boolean test = false;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
        String sql = SQLStatements.getSql("dls.testPermission.allowAny");
        StringBuffer sqlBuffer = new StringBuffer(sql);
        sqlBuffer.append(" AND DLSRuleRole.RoleName IN ( ");
        int size = roles.length;
        for (int i = 0; i < size; i++) {
            sqlBuffer.append(" ?");
            if (i+1 < size) {
                sqlBuffer.append(",");                        
            }
        }
        sqlBuffer.append(" )");
        sqlBuffer.append(" ");
        stmt = conn.prepareStatement(sqlBuffer.toString());
        stmt.setString(1, permission);
        stmt.setBoolean(2,true);
        for (int i = 0; i < size; i++) {
            stmt.setString(i + 3, roles[i]);       
        }
        rs = stmt.executeQuery();
            
        if (rs.next())
            test = true;
        rs.close();
        stmt.clearParameters();
    if (stmt != null) {
        SQLWrappers.close(stmt);
    }
        
    // The allowSelf query binds the permission, the user name, the profile ID and true, so the
    // roles start at index 5.
    if (!test) {
        sql = null;
        sql = SQLStatements.getSql("dls.testPermission.allowSelf");
        sqlBuffer = new StringBuffer(sql);
        sqlBuffer.append(" AND DLSRuleRole.RoleName IN ( ");
        size = roles.length;
        for (int i = 0; i < size; i++) {
            sqlBuffer.append(" ?");
            if (i+1 < size) {
                sqlBuffer.append(",");                        
            }
        }
        sqlBuffer.append(" )");
        stmt = conn.prepareStatement(sqlBuffer.toString());
        stmt.clearParameters();
        stmt.setString(1, permission);

        // Needs a current user. Without one the exception is caught below and the result is false.
        User user = InvokeState.getCurrentUser();
        stmt.setString(2, user.getName());
        stmt.setString(3, profileID);
        stmt.setBoolean(4,true);        
        for (int i = 0; i < size; i++) {
            stmt.setString(i + 5, roles[i]);       
        }

        rs = stmt.executeQuery();
            
        if (rs.next())
            test = true;
        
        rs.close();
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
    }
    
    // The partner form binds the permission and the profile ID, with the roles from index 3.
    if (!test) {
        sql = null;
        sql = SQLStatements.getSql("dls.testPermission.partner");
        sqlBuffer = new StringBuffer(sql);
        sqlBuffer.append(" AND DLSRuleRole.RoleName IN ( ");
        size = roles.length;
        for (int i = 0; i < size; i++) {
            sqlBuffer.append(" ?");
            if (i+1 < size) {
                sqlBuffer.append(",");                        
            }
        }
        sqlBuffer.append(" )");
        stmt = conn.prepareStatement(sqlBuffer.toString());
        stmt.clearParameters();
        stmt.setString(1, permission);
                
        stmt.setString(2, profileID);
        for (int i = 0; i < size; i++) {
            stmt.setString(i + 3, roles[i]);       
        }

        rs = stmt.executeQuery();
            
        if (rs.next())
            test = true;
        
        rs.close();

        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
    }

    
    // The exclude-partner form uses the same bindings as the partner form.
    if (!test) {
        sql = null;
        sql = SQLStatements.getSql("dls.testPermission.excludePartner");
        sqlBuffer = new StringBuffer(sql);
        sqlBuffer.append(" AND DLSRuleRole.RoleName IN ( ");
        size = roles.length;
        for (int i = 0; i < size; i++) {
            sqlBuffer.append(" ?");
            if (i+1 < size) {
                sqlBuffer.append(",");                        
            }
        }
        sqlBuffer.append(" )");
        stmt = conn.prepareStatement(sqlBuffer.toString());
        stmt.clearParameters();
        stmt.setString(1, permission);
                
        stmt.setString(2, profileID);
        for (int i = 0; i < size; i++) {
            stmt.setString(i + 3, roles[i]);       
        }

        rs = stmt.executeQuery();
            
        if (rs.next())
            test = true;
        
        rs.close();

        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
    }
    
    } catch (SQLException sqlex) {
        Datastore.handleSQLException(conn, sqlex);
    } catch (Exception e) {
        
    } finally {
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
    }
    
    
    return test;
}



/**
 * Merges permission codes from three queries: allowAny, allowSelf for the current user and this
 * profile, and the partner form with the profile ID bound twice. Returns the codes sorted, or null
 * when there are none.
 */
public static String[] listProfilePermissions(String profileID) throws SQLException {
    
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    java.util.TreeSet<String> set = new java.util.TreeSet<String>();
    String[] permissions = null;

    try {
        conn = Datastore.getConnection();
        
        String[] roles = RoleBasedAccess.getRoles();
        // prepareWithRoles writes the roles into the SQL as literals, so only the fixed parameters
        // are bound here.
        stmt = prepareWithRoles(conn, "dls.listProfilePermission.allowAny", roles, false);
        stmt.clearParameters();
  
        SQLWrappers.setBoolean(stmt, 1, true);
        rs = stmt.executeQuery();
        
        while (rs.next()) {
            set.add(rs.getString(1));
        }
        
        rs.close();
        
        stmt.clearParameters();
        
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
        
        // allowSelf binds the user name, the profile ID and true, in that order.
        stmt = prepareWithRoles(conn, "dls.listProfilePermission.allowSelf", roles, false);
        stmt.clearParameters();

        User user = InvokeState.getCurrentUser();
        SQLWrappers.setString(stmt, 1, user.getName());
        SQLWrappers.setString(stmt, 2, profileID);
        SQLWrappers.setBoolean(stmt, 3, true);
        rs = stmt.executeQuery();
        
        while (rs.next()) {
            set.add(rs.getString(1));
        }
        
        rs.close();
        
        stmt.clearParameters();
        
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
        
        // The partner form binds the profile ID twice.
        stmt = prepareWithRoles(conn, "dls.listProfilePermission.partner", roles, false);
        stmt.clearParameters();

        SQLWrappers.setString(stmt, 1, profileID);
        SQLWrappers.setString(stmt, 2, profileID);
        
        rs = stmt.executeQuery();
        
        while (rs.next()) {
            set.add(rs.getString(1));
        }
        
        rs.close();
        
        stmt.clearParameters();
        
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }

        if (set != null) {
            Iterator<String> itr = set.iterator();
            if (set.size() > 0) {
                permissions = new String[set.size()];
                int i = 0;
                while (itr.hasNext()) {
                    permissions[i] = itr.next();
                    i++;
                }
            } else
                permissions = null;
        }

    
    } catch (SQLException sqlex) {
        // On failure the codes collected before the error are still returned, sorted, and nothing
        // is thrown.
        Datastore.handleSQLException(conn, sqlex);
            if (set != null) {
                Iterator<String> itr = set.iterator();
                if (set.size() > 0) {
                    permissions = new String[set.size()];
                    int i = 0;
                    while (itr.hasNext()) {
                        permissions[i] = itr.next();
                        i++;
                    }
                } else
                    permissions = null;
            }
    } catch (Exception e) {
        if (set != null) {
            Iterator<String> itr = set.iterator();
            if (set.size() > 0) {
                permissions = new String[set.size()];
                int i = 0;
                while (itr.hasNext()) {
                    permissions[i] = itr.next();
                    i++;
                }
            } else
                permissions = null;
        }
    } finally {
        if (stmt != null) {
            SQLWrappers.close(stmt);
        }
        
        Datastore.releaseConnection(conn);        
    }

    return permissions;
}

    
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
		// If any role holds the literal code TAPS_VT through the
		// dls.listBizDocType.AllowAllTransactions query, every document type from
		// BizDocTypeStore.list is returned. Otherwise only the types the second query links to the
		// roles are returned, or null when none.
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
			// The code is fixed here rather than passed in, and the roles bind from index 2.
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
	            if( vc != null && vc.size() > 0 )
				{
					ids = new String[ vc.size() ];
            		vc.copyInto( ids );
				}	
			}
	    } 
		catch( SQLException sqlex )
		{
		  Datastore.handleSQLException( conn, sqlex );
		  throw sqlex; 
		} 
		finally 
		{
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
		// Binds the permission and then the roles from index 2, and reports whether any row
		// matches. SQLExceptions are rethrown after handling.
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
	    	stmt.setString(1,permission);
			for( int i=0; i<size; i++ )
				stmt.setString(i+2,roles[ i ]);
			
			// get data of interest
			rs = stmt.executeQuery();
	            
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
	      // Unlike the placeholder lists elsewhere, the roles are written into the SQL as quoted
	      // literals, so the caller binds only the base SQL's own parameters. Example: roles [a,
	      // o'b] give AND DLSRuleRole.RoleName in ('a', 'o''b').
	      PreparedStatement retval = null;
	      String sql = SQLStatements.getSql( sqlKey );
	      
	      StringBuffer buf = new StringBuffer();
	      buf.append( sql );
	      if( addWhereClause )
	        buf.append( " WHERE " );
	      else
	        buf.append( " AND " );
	      buf.append( "DLSRuleRole.RoleName in (" );
	      // A null roles array produces an empty list, in ().
	      if( roles != null )
	      {
	        boolean started = false;
	        for( String role : roles )
	        {
	          if( started )
	            buf.append( ", " );
	          else
	            started = true;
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
	    	// Merges the codes from the all-transactions query and the type-ID query for this
	    	// document, both with placeholder role lists from index 3. Returns them sorted, or
	    	// null when none; on errors it returns whatever was gathered.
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
			// The first query binds the document ID and then true; the second binds the document
			// ID twice.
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
	        	// An empty set returns null immediately.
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
		 // Reuses the all-transactions query with the job ID bound, then the job-ID query, merging
		 // both into a sorted set.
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
			// The allowJobID query binds the job ID once, so its roles start at index 2.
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
		 // Same pattern for an activity-log event: the all-transactions query, then the event's
		 // type-ID query.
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
			// The event ID is bound once, so the roles start at index 2.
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
		// Selects the transaction by ID from the live or archive SQL, chosen by
		// Config.isMWSArchiveQuery, and appends the condition built by getTransactionDLSCheckSQL.
		// The permission holds when any row comes back.
		Connection conn = null;
        PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean test = false;
		
        StringBuffer sql = new StringBuffer();
		try
		{
			conn = Datastore.getConnection();
			// The appended condition refers to the alias d, which both base queries must define.
			if(!Config.isMWSArchiveQuery())
				sql.append(SQLStatements.getSql( "dls.testTransaction" ));
			else
				sql.append(SQLStatements.getSql( "dls.testArchiveTransaction" ));
			sql.append("\tAND(\n");
			sql.append(getTransactionDLSCheckSQL(permission));
			sql.append("\t)\n " );
			 
			// issue query
			stmt = conn.prepareStatement(sql.toString());
			SQLWrappers.setString(stmt, 1, transactionID);
        	rs = stmt.executeQuery();
		 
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
	 	   
        /**
      * Returns the DLS SQL for the transaction
      * record
      * @param permission permission name
      */
    private static String getTransactionDLSCheckSQL(String permission)
    {        
        // Builds a boolean SQL fragment over the document alias d in the form (partner part) AND
        // (document-type part); the caller's AND( and ) supply the outer brackets. The partner
        // part holds when a rule of the roles carrying the permission allows any partner, lists
        // the sender or receiver, lists neither under PartnerCriteria = 1, links the sender
        // through a profile group, or allows self for a partner account of the user.
        StringBuffer           str=new StringBuffer();
        StringBuffer           strRoles=new StringBuffer();
        StringBuffer           partnerCriteriaSql = new StringBuffer();
        StringBuffer           docTypeCriteriaSql = new StringBuffer();
        // The current roles are inlined as literals rather than bound, so the caller's statement
        // keeps only its own placeholders. With no roles the list renders as "(NULL)", which
        // matches no role.
        String[]               roles=RoleBasedAccess.getRoles();
        int size=roles.length;
        // quotes are doubled so the values stay inside their SQL literals
        permission=String.valueOf(permission).replace("'", "''");
       
        strRoles.append("(");
        for(int i=0;i<size;i++)
        {
             strRoles.append( "'"+String.valueOf(roles[i]).replace("'", "''")+"'");
            if((i+1)<size)
            {
                strRoles.append(", ");
            }
        }  
        
        strRoles.append(size == 0 ? "NULL)" : ")");                           
        // A correlated subquery reused in both the include and the exclude document-type tests; it
        // matches rows of DLSBizDocTypeDefCriteria for the outer rule and d.DocTypeID.
        docTypeCriteriaSql.append("\n")
        .append("\t\t\t\t\t( SELECT 1 FROM DLSBizDocTypeDefCriteria\n")
        .append("\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID \n")
        .append("\t\t\t\t\tAND DLSBizDocTypeDefCriteria.TypeID = d.DocTypeID ) \n");
        
        // Left open after PartnerID =, so each use appends d.SenderID or d.ReceiverID and the
        // closing bracket.
        partnerCriteriaSql.append("\n")   
        .append("\t\t\t\t\t( SELECT 1 FROM DLSPartnerCriteria\n")
        .append("\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n")
        .append("\t\t\t\t\tAND DLSPartnerCriteria.PartnerID = " );        
        
        // First alternative: a rule of the roles with the permission that either has AllowAny = 1
        // or has PartnerCriteria = 0 and lists the sender.
        str.append("\t\tEXISTS ( \n")
        .append("\t\t\tSELECT 1 \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n")
        .append("\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+"\n") 
        .append("\t\t\tAND DLSRuleRole.RoleName in " );
        
        str.append(strRoles);                            
            
        str.append("\n\t\t\tAND (DLSRule.AllowAny = 1 \n")
        .append("\t\t\t\tOR  (DLSRule.PartnerCriteria = 0 and EXISTS ")
        .append(partnerCriteriaSql)
        .append("d.SenderID ) \n")
        .append("\t\t\t\t)\n");
        
        str.append("\t\t\t)\n")
        .append("\t\t)\n");
        
        // Second alternative: PartnerCriteria = 0 and the rule lists the receiver.
        str.append("\t\tOR EXISTS ( \n")
        .append("\t\t\tSELECT 1 \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n")
        .append("\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+"\n")
        .append("\t\t\tAND DLSRuleRole.RoleName in " );
        
        str.append(strRoles);
                            
            
        str.append("\n\t\t\tAND (  (DLSRule.PartnerCriteria = 0 and EXISTS ")
        .append(partnerCriteriaSql)
        .append("d.ReceiverID) \n")
        .append("\t\t\t\t)\n");
        
        str.append("\t\t\t)\n")
        .append("\t\t)\n");
        
        // Third alternative: PartnerCriteria = 1, which passes when neither party is listed.
        // Example: a rule listing partner P passes a document between Q and R, but not one sent by
        // P.
        str.append("\t\tOR EXISTS ( \n")
        .append("\t\t\tSELECT 1 \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n")
        .append("\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSRule.PartnerCriteria = 1 \n")
        .append("\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+"\n") 
        .append("\t\t\tAND DLSRuleRole.RoleName in ");
        
        str.append(strRoles);
                            
            
        str.append("\n\t\t\tAND ( NOT EXISTS ")
        .append(partnerCriteriaSql)
        .append("d.SenderID) \n")
        .append("\t\t\t\tAND  ( NOT EXISTS ")
        .append(partnerCriteriaSql)
        .append("d.ReceiverID ) \n")
        .append("\t\t\t\t)\n");
        
        str.append("\t\t\t)\n")
        .append("\t\t)\n");
        
        //dls Partner profile & partner user roles
        str.append("\t\tOR d.SenderID in (\n ")
        .append("\t\t\tSELECT PartnerProfileGroup.PartnerID \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSProfileGroupCriteria, PartnerProfileGroup \n")
        .append("\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSRule.DLSRuleID = DLSProfileGroupCriteria.DLSRuleID \n")
        .append("\t\t\tAND PartnerProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID \n")
        .append("\t\t\tAND DLSPermission.Permission = '"+permission+"'"+" AND DLSRuleRole.RoleName IN ");
        // Only the sender is tested through profile groups here; the receiver has no group test in
        // this condition.
        str.append(strRoles)
        .append("\n\t\t)");
        
        // The user name is inlined as a quoted literal with its quotes doubled; String.valueOf
        // turns a null name into the text null.
        String userName=String.valueOf(InvokeState.getCurrentUser().getName()).replace("'", "''");
        // AllowSelf alternatives: the sender or receiver is a partner whose PartnerUser row names
        // the current user, and some rule of the roles with the permission has AllowSelf = 1. That
        // rule need not be linked to the partner.
        str.append("OR d.SenderID in ( \n")
        .append("\t\t\tSELECT PartnerUser.PartnerID \n")
        .append("\t\t\tFROM PartnerUser \n")
        .append("\t\t\tWHERE PartnerUser.UserName = '"+userName +"' ")
        .append("\t\t\tAND EXISTS ( \n")
        .append("\t\t\t\tSELECT 1 \n")
        .append("\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n")
        .append("\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n")
        .append("\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+" AND DLSRuleRole.RoleName IN ");
        str.append(strRoles)
        .append("\n\t\t\t) \n\t\t");
                        
        str.append(")OR d.ReceiverID in ( \n")
        .append("\t\t\tSELECT PartnerUser.PartnerID \n")
        .append("\t\t\tFROM PartnerUser \n")
        .append("\t\t\tWHERE PartnerUser.UserName = '"+userName +"' ")
        .append("\t\t\tAND EXISTS ( \n")
        .append("\t\t\t\tSELECT 1 \n")
        .append("\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n")
        .append("\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n")
        .append("\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+" AND DLSRuleRole.RoleName IN ");
        str.append(strRoles)
        .append(" \n\t\t\t) \n")
        .append("\t\t)\n ");
        // Closes the partner part and opens the document-type part; the caller appends the final
        // bracket.
        str.append("\t)AND(\n");
        
        str.append("\t\tEXISTS ( \n")
        .append("\t\t\tSELECT 1 \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n")
        .append("\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+"\n") 
        .append("\t\t\tAND DLSRuleRole.RoleName in ");
        str.append(strRoles);
                          
            
        // Document-type part: AllowAllTransactions = 1, or DocTypeCriteria = 0 with d's type
        // listed, or DocTypeCriteria = 1 with it not listed.
        str.append("\n\t\t\tAND (DLSRule.AllowAllTransactions = 1 \n")
        .append("\t\t\t\tOR  (DLSRule.DocTypeCriteria = 0 and EXISTS ")
        .append((docTypeCriteriaSql.toString()) + "\t\t\t\t)\n")
        .append("\t\t\t\tOR  (DLSRule.DocTypeCriteria = 1 and NOT EXISTS ")
        .append(docTypeCriteriaSql + "\t\t\t\t)\n")
        .append("\t\t\t)\n")
        .append("\t\t)\n");
        
        return str.toString();
    }
    /**
     * Tests if the current user has the permission on
     * the active delivery job.
     * If it exists then TRUE
     * @param jobID - jobId
     * @param permission - transaction permission
     * @return boolean - true if exists
     * @exception SQLException thrown on SQL error.
     */
    public static boolean testDeliveryJobPermission(String jobID, String permission) throws SQLException {
        
        // Same pattern as testTransactionPermission, using the delivery-job SQL keys and
        // getDeliveryJobDLSCheckSQL.
        Connection         conn = null;
        PreparedStatement  stmt = null;
        ResultSet         rs;
        boolean             test=false;
        StringBuffer       sql=new StringBuffer();

        try {
            conn = Datastore.getConnection();
            if(!Config.isMWSArchiveQuery())
                sql.append(SQLStatements.getSql("dls.testDeliveryJob"));
            else
                sql.append(SQLStatements.getSql("dls.testArchiveDeliveryJob"));
            sql.append("\tAND(\n");
            sql.append(getDeliveryJobDLSCheckSQL(permission));
            sql.append("\t)\n ");
            stmt = conn.prepareStatement(sql.toString());
            SQLWrappers.setString(stmt, 1, jobID);
            rs = stmt.executeQuery();
            while(rs.next()) {
                    test=true;
            }
            rs.close();
        } catch(SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }finally{
            if(stmt != null){
                SQLWrappers.close(stmt);
            }
            Datastore.releaseConnection(conn);
        }
        
        return test;
        
    }
        /**
      * Returns the DLS SQL for the delivery job
      * details.
      * @param permission permission name
      */
    private static String getDeliveryJobDLSCheckSQL(String permission)
    {
        // Builds the delivery-job condition, again as (partner part) AND (document-type part) over
        // alias d. It differs from the transaction form: partner links are matched with IN
        // subqueries without the PartnerCriteria flag, profile groups are tested for both sender
        // and receiver, and the document-type part ignores DocTypeCriteria.
        StringBuffer    str=new StringBuffer();
        // quotes are doubled so the values stay inside their SQL literals
        permission=String.valueOf(permission).replace("'", "''");

        //roles-everyone. is allowed for all roles
        str.append("\t\tEXISTS ( \n")
        .append("\t\t\tSELECT 1 \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n")
        .append("\t\t\tWHERE DLSRule.AllowAny = 1 AND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+" AND DLSRuleRole.RoleName in ( " );
        // The roles are cloned before escaping, so the array returned by RoleBasedAccess.getRoles
        // is not changed in place.
        String[] roles=RoleBasedAccess.getRoles().clone();
        int size=roles.length;
        for(int i=0;i<size;i++)
            roles[i]=String.valueOf(roles[i]).replace("'", "''");
        for(int i=0;i<size;i++)
        {
             // With no roles the list is empty and renders as in ( ), unlike the (NULL) form of
             // the transaction condition.
             str.append("'"+roles[i]+"'"); 
            if((i+1)<size)
            {               
               str.append(", ");
            }
        }  

        str.append(")\n\t\t)");

        // A rule listing the sender as a partner grants the permission, whatever its AllowAny
        // value.
        str.append("OR d.SenderID in ( \n")
        .append("\t\t\tSELECT DLSPartnerCriteria.PartnerID \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSPartnerCriteria \n")
        .append("\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n")
        .append("\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+" AND DLSRuleRole.RoleName IN ( ");
        for(int i=0;i<size;i++)
        {            
            str.append("'"+roles[i]+"'"); 
            if((i+1)<size)
            {
                
                str.append(", ");
            }
        }        
            str.append(")\n");
            str.append("\t\t)");

        str.append("OR d.ReceiverID in ( \n")
        .append("\t\t\tSELECT DLSPartnerCriteria.PartnerID \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSPartnerCriteria \n")
        .append("\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n")
        .append("\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+" AND DLSRuleRole.RoleName IN ( ");
        for(int i=0;i<size;i++)
        {            
            str.append("'"+roles[i]+"'"); 
            if((i+1)<size)
            {
                
                str.append(", ");
            }
        }        
            str.append(")\n");
            str.append("\t\t)");

        str.append("OR d.SenderID in (\n ")
        .append("\t\t\tSELECT PartnerProfileGroup.PartnerID \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSProfileGroupCriteria, PartnerProfileGroup \n")
        .append("\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSRule.DLSRuleID = DLSProfileGroupCriteria.DLSRuleID \n")
        .append("\t\t\tAND PartnerProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID \n")
        .append("\t\t\tAND DLSPermission.Permission = '"+permission+"'"+" AND DLSRuleRole.RoleName IN ( ");
        for(int i=0;i<size;i++)
        {            
            str.append("'"+roles[i]+"'"); 
            if((i+1)<size)
            {
                
                str.append(", ");
            }
        }        
            str.append(")\n");
            str.append("\t\t)");

        str.append("OR d.ReceiverID in (\n ")
        .append("\t\t\tSELECT PartnerProfileGroup.PartnerID \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSProfileGroupCriteria, PartnerProfileGroup \n")
        .append("\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSRule.DLSRuleID = DLSProfileGroupCriteria.DLSRuleID \n")
        .append("\t\t\tAND PartnerProfileGroup.GroupID = DLSProfileGroupCriteria.GroupID \n")
        .append("\t\t\tAND DLSPermission.Permission = '"+permission+"'"+" AND DLSRuleRole.RoleName IN ( ");
        for(int i=0;i<size;i++)
        {            
            str.append("'"+roles[i]+"'"); 
            if((i+1)<size)
            {
                
                str.append(", ");
            }
        }        
            str.append(")\n");
            str.append("\t\t)");
            
        String userName=String.valueOf(InvokeState.getCurrentUser().getName()).replace("'", "''");
        str.append("OR d.SenderID in ( \n")
        .append("\t\t\tSELECT PartnerUser.PartnerID \n")
        .append("\t\t\tFROM PartnerUser \n")
        .append("\t\t\tWHERE PartnerUser.UserName = '"+userName +"' ")
        .append("\t\t\tAND EXISTS ( \n")
        .append("\t\t\t\tSELECT 1 \n")
        .append("\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n")
        .append("\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n")
        .append("\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+" AND DLSRuleRole.RoleName IN ( ");
        for(int i=0;i<size;i++)
        {            
            str.append("'"+roles[i]+"'"); 
            if((i+1)<size)
            {
                
                str.append(", ");
            }
        }        
            str.append(" )\n");
            str.append("\t\t\t) \n\t\t");
                        
        str.append(")OR d.ReceiverID in ( \n")
        .append("\t\t\tSELECT PartnerUser.PartnerID \n")
        .append("\t\t\tFROM PartnerUser \n")
        .append("\t\t\tWHERE PartnerUser.UserName = '"+userName +"' ")
        .append("\t\t\tAND EXISTS ( \n")
        .append("\t\t\t\tSELECT 1 \n")
        .append("\t\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n")
        .append("\t\t\t\tWHERE DLSRule.AllowSelf = 1 \n")
        .append("\t\t\t\tAND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+" AND DLSRuleRole.RoleName IN ( ");
        for(int i=0;i<size;i++)
        {            
            str.append("'"+roles[i]+"'"); 
            if((i+1)<size)
            {
                
                str.append(", ");
            }
        }        
            str.append(" )\n");
            str.append("\t\t\t) \n");
        str.append("\t\t)\n ");
        
        str.append("\t)AND(\n");
        
        str.append("\t\tEXISTS ( \n")
        .append("\t\t\tSELECT 1 \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n")
        .append("\t\t\tWHERE DLSRule.AllowAllTransactions = 1 AND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+" AND DLSRuleRole.RoleName in ( " );
        for(int i=0;i<size;i++)
        {
             str.append("'"+roles[i]+"'"); 
            if((i+1)<size)
            {               
               str.append(", ");
            }
        } 

        str.append(")\n\t\t)");
        
        str.append("OR d.DocTypeID in (\n ")
        .append("\t\t\tSELECT DLSBizDocTypeDefCriteria.TypeID \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission, DLSBizDocTypeDefCriteria \n")
        .append("\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID \n")
        .append("\t\t\tAND DLSPermission.Permission = '"+permission+"'"+" AND DLSRuleRole.RoleName IN ( ");
        for(int i=0;i<size;i++)
        {            
            str.append("'"+roles[i]+"'"); 
            if((i+1)<size)
            {
                
                str.append(", ");
            }
        }        
            str.append(")\n");
            str.append("\t\t)\n ");
        
        return str.toString();
    }
    
    /**
     * Tests if the current user has the permission on
     * the activity log entry. If it exists then TRUE
     * @param eventID - activity log entry id
     * @param permission - permission
     * @return boolean - true if exists
     * @exception SQLException thrown on SQL error.
     */
    public static boolean testActivityLogPermission(String eventID,String permission)
    throws SQLException
    {
        // Tries three checks and stops at the first that finds the event. An entry with no related
        // document or partner is tested by the base query alone, an entry with only a related
        // partner gets the partner condition, and otherwise the document condition over alias d is
        // used.
        Connection         conn = null;
        PreparedStatement  stmt = null;
        ResultSet         rs;
        boolean test=false;
        StringBuffer      sql=new StringBuffer();
        try {
            conn = Datastore.getConnection();
            
            // first test entries related to neither a partner nor a document
            if(!Config.isMWSArchiveQuery()) 
                sql.append(SQLStatements.getSql("dls.testActivityLog"));
            else
                sql.append(SQLStatements.getSql("dls.testArchiveActivityLog"));
            sql.append(" AND e.RelatedDocID IS NULL AND e.RelatedPartnerID IS NULL");
            stmt = conn.prepareStatement(sql.toString());
            SQLWrappers.setString(stmt, 1, eventID);
            rs = stmt.executeQuery();
            while(rs.next()) {                
                test=true;               
            }
            rs.close();
            // The statement is closed here but the variable is kept, and the second branch clears
            // its parameters only while it is still open before preparing a new one. The finally
            // block may close the last statement a second time.
            if(stmt != null){
                SQLWrappers.close(stmt);
            }
            
            if(!(test)){
                sql=new StringBuffer();
                if(!Config.isMWSArchiveQuery()) 
                    sql.append(SQLStatements.getSql("dls.testActivityLog"));
                else
                    sql.append(SQLStatements.getSql("dls.testArchiveActivityLog"));
                // Second check: entries without a related document, with the partner condition
                // over e.RelatedPartnerID appended.
                sql.append(" AND e.RelatedDocID IS NULL");

                sql.append("\tAND(\n");
                sql.append(getActivityLogDLSPartnerIDCheckSQL(permission));
                sql.append("\t)\n ");
                if (!stmt.isClosed()) stmt.clearParameters();
                stmt = conn.prepareStatement(sql.toString());
                SQLWrappers.setString(stmt, 1, eventID);
                rs = stmt.executeQuery();
                while(rs.next()) {                
                    test=true;
                }
                rs.close();
                if(stmt != null){
                    SQLWrappers.close(stmt);
                }
            }
            // Third check: the withDocID SQL with the document condition, which needs the alias d.
            if(!(test)){
                sql=new StringBuffer();
                if(!Config.isMWSArchiveQuery()) 
                    sql.append(SQLStatements.getSql("dls.testActivityLog.withDocID"));
                else
                    sql.append(SQLStatements.getSql("dls.testArchiveActivityLog.withDocID"));
                stmt = conn.prepareStatement(sql.toString());

                sql.append("\tAND (\n");
                sql.append(getActivityLogDLSCheckSQL(permission));
                sql.append("\t)\n ");
                stmt.clearParameters();
                stmt = conn.prepareStatement(sql.toString());
                SQLWrappers.setString(stmt, 1, eventID);
                rs = stmt.executeQuery();
                while(rs.next()) {                
                    test=true;
                }
                rs.close();
                if(stmt != null){
                    SQLWrappers.close(stmt);
                }
            }
            
             
        } catch(SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }finally{
            if(stmt != null){
                SQLWrappers.close(stmt);
            }
            Datastore.releaseConnection(conn);
        }        
        return test;
        
    }


	// Doubles single quotes so a value can be placed inside a quoted SQL literal.
	private static String escapeSqlLiteral(String value){
		// null passes through as null, and the callers then append the text null inside the
		// quotes.
		if(value == null){
			return null;
		}
		return value.replace("'", "''");
	}

	// Builds the data-level security condition for activity log entries joined to documents (alias d).
	private static String getActivityLogDLSCheckSQL(String permission){
		// Same structure as the delivery-job condition: an AllowAny rule, the sender or receiver
		// listed, either party in a linked group, or an AllowSelf partner account of the user;
		// then AND an AllowAllTransactions rule or a listed d.DocTypeID.
		StringBuffer str = new StringBuffer();
		str.append("\t\tEXISTS ( \n\t\t\tSELECT 1 \n\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n\t\t\tWHERE DLSRule.AllowAny = 1 AND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n\t\t\tAND DLSPermission.Permission = '" + escapeSqlLiteral(permission) + "' AND DLSRuleRole.RoleName in ( ");
		
		// Escaping is done per element as the list is written, so the array from getRoles is not
		// changed.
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
		
		str.append("\t\t)\n ");
		str.append("\t)AND(\n");
		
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
			
		str.append(")\n\t\t)\n ");
				
		return str.toString();	
	}

	// Builds the data-level security condition for activity log entries by related partner (alias e).
	private static String getActivityLogDLSPartnerIDCheckSQL(String permission){
		// Partner-only condition over e.RelatedPartnerID with no document-type part. It forms a
		// single group, which the caller's AND( ) closes.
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

		// Only the one related partner is tested for AllowSelf, since an entry has no sender or
		// receiver here.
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
		
		str.append(")\n ");
		return str.toString();	
	}
	/**
	 * Reports whether dls.checkRoleAssociation returns any row for the role name. Every exception
	 * is caught, and the value found so far, false unless a row was read, is returned.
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
	 * Returns null when logging is disabled or when building the entry throws, for example when
	 * there is no current user.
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
	 * Reads the system property tn.dls.EnableLogDataSetChanges on every call, defaulting to false.
	 * Boolean parsing accepts true in any case and treats any other text as false, so the switch
	 * takes effect without a restart.
	 */
	public static boolean isPortalLogsEnabled(){
			return (new Boolean(System.getProperty("tn.dls.EnableLogDataSetChanges", "false")))
			.booleanValue();		
	}
	
	/**
	 * Runs on the caller's connection and closes its own result set. The last row read supplies
	 * the name; null when none.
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
		// Privileged users pass without a query or a connection. Others are checked with a
		// placeholder list of their roles, and the result is true when a returned count is above
		// zero.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer str;
		StringBuffer sql1 = null;
		sql1 = new StringBuffer();
		boolean testPermission = false;
		try{			
			// isPrivilagedUser is checked first, so no connection is taken for such users.
			if(RoleBasedAccess.isPrivilagedUser()){
				testPermission=true;
			}
			else{
				conn = Datastore.getConnection();
				str = new StringBuffer(sql1);	
				str.append(SQLStatements.getSql("dls.queryPermissionForRoles"));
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
				
				SQLWrappers.setString(stmt, 1, permission);
				
				for (int i = 0; i<size; i++){
					stmt.setString((i+2), roles[i]);
				}
				rs = stmt.executeQuery();
				int count;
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
		// Tries the transaction, delivery-job, activity-log and profile permission sets in that
		// order and returns the first name found, so a code known to two sets gets the earlier
		// set's name.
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
		// Lists the rules of the current roles that grant the permission, with true as the second
		// bound value, optionally limited to PartnerCriteria = 0. Each row becomes an IData with
		// ruleID and ruleName. Returns null when none or on any error.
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
			// The optional filter adds no placeholder, so the role indexes stay at 3 and up.
			if(isExcludePartners){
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
	
	public static boolean testProfileCreationPermission(String[] profileGroups) 
	throws SQLException{
		// Privileged users pass without a query; others pass when the allowAny SQL finds a rule
		// that grants cprof to one of their roles. Every exception results in the value reached so
		// far.
		boolean test = false;
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer str = null;
		String sql = null;
		try{
			conn = Datastore.getConnection();	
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
				stmt.setString(1, "cprof");
				stmt.setBoolean(2,true);
				for (int i = 0; i<size; i++){
					stmt.setString((i+3), roles[i]);
				}

				rs = stmt.executeQuery();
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

    /**
     * Returns a vector holding the rule that allows profile creation for any
     * profile for the current roles. In case of none being found it will
     * return an empty vector.
     *
     * @return a vector holding the matching rule, or an empty vector.
     */
    public static Vector<String> getAllowAnyRuleSForCreateProfile() throws SQLException {

        // Holds at most one entry, the first column of the first matching row. Every error returns
        // the vector as it stands.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Vector<String> rules = new Vector<String>();

        try {
            conn = Datastore.getConnection();
            String sql = SQLStatements.getSql("dls.testPermission.allowAny");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            String[] roles = RoleBasedAccess.getRoles();
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            stmt.setString(1, "cprof");
            stmt.setBoolean(2, true);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 3), roles[i]);
            }

            rs = stmt.executeQuery();

            if (rs.next())
                rules.add(rs.getString(1));

            return rules;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return rules;
        } catch (Exception e) {
            return rules;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Returns boolean value indicating whether the profileID for the given
     * permission and roles defines association with any other rules.
     *
     */
    public static boolean testProfileAssociationWithOtherRules(
            String profileID, String permission, String[] roles, String ruleID)
            throws SQLException {
        // Same four-step search as testProfilePermission, except that the partner and
        // exclude-partner steps add DLSRuleRole.DLSRuleID != ? to leave out the given rule. The
        // extra placeholder shifts the roles to index 4.
        boolean test = false;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = SQLStatements.getSql("dls.testPermission.allowAny");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            stmt.setString(1, permission);
            stmt.setBoolean(2, true);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 3), roles[i]);
            }

            rs = stmt.executeQuery();

            if (rs.next())
                test = true;
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);

            if (!test) {
                sql = null;
                sql = SQLStatements.getSql("dls.testPermission.allowSelf");
                str = new StringBuffer(sql);
                str.append(" AND DLSRuleRole.RoleName IN ( ");
                size = roles.length;
                for (int i = 0; i < size; i++) {
                    str.append(" ?");
                    if ((i + 1) < size)
                        str.append(",");
                }
                str.append(" )");
                stmt = conn.prepareStatement(str.toString());
                stmt.clearParameters();
                stmt.setString(1, permission);
                User user = InvokeState.getCurrentUser();
                stmt.setString(2, user.getName());
                stmt.setString(3, profileID);
                stmt.setBoolean(4, true);
                for (int i = 0; i < size; i++) {
                    stmt.setString((i + 5), roles[i]);
                }
                rs = stmt.executeQuery();
                if (rs.next())
                    test = true;
                rs.close();
                if (stmt != null)
                    SQLWrappers.close(stmt);
            }

            if (!test) {
                sql = null;
                sql = SQLStatements.getSql("dls.testPermission.partner");
                str = new StringBuffer(sql);
                // Bound order for this step: the permission, the profile ID, the excluded rule ID,
                // then the roles.
                str.append(" AND DLSRuleRole.DLSRuleID != ? ");
                str.append(" AND DLSRuleRole.RoleName IN ( ");

                size = roles.length;
                for (int i = 0; i < size; i++) {
                    str.append(" ?");
                    if ((i + 1) < size)
                        str.append(",");
                }
                str.append(" ) ");
                stmt = conn.prepareStatement(str.toString());
                stmt.clearParameters();
                stmt.setString(1, permission);

                stmt.setString(2, profileID);
                stmt.setString(3, ruleID);
                for (int i = 0; i < size; i++) {
                    stmt.setString((i + 4), roles[i]);
                }
                rs = stmt.executeQuery();
                if (rs.next())
                    test = true;
                rs.close();
                if (stmt != null)
                    SQLWrappers.close(stmt);
            }

            if (!test) {
                sql = null;
                sql = SQLStatements.getSql("dls.testPermission.excludePartner");
                str = new StringBuffer(sql);
                str.append(" AND DLSRuleRole.DLSRuleID != ? ");
                str.append(" AND DLSRuleRole.RoleName IN ( ");

                size = roles.length;
                for (int i = 0; i < size; i++) {
                    str.append(" ?");
                    if ((i + 1) < size)
                        str.append(",");
                }
                str.append(" ) ");
                stmt = conn.prepareStatement(str.toString());
                stmt.clearParameters();
                stmt.setString(1, permission);

                stmt.setString(2, profileID);
                stmt.setString(3, ruleID);
                for (int i = 0; i < size; i++) {
                    stmt.setString((i + 4), roles[i]);
                }
                rs = stmt.executeQuery();
                if (rs.next())
                    test = true;
                rs.close();
                if (stmt != null)
                    SQLWrappers.close(stmt);
            }

            return test;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return test;
        } catch (Exception e) {
            return test;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Returns boolean value indicating whether the buisness Document Type (BD)
     * for the given permission and roles is used by the roles.
     *
     */
    public static boolean testDocTypePermission(String typeId,
            String permission, String[] roles) throws SQLException {
        // Three steps that stop at the first hit: a rule with all transactions for the roles, a
        // rule listing the type, and the exclude form. The first binds only the permission; the
        // later ones bind the permission and the type ID.
        boolean test = false;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = SQLStatements
                    .getSql("dls.listBizDocType.AllowAllTransactions");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            stmt.setString(1, permission);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 2), roles[i]);
            }

            rs = stmt.executeQuery();
            if (rs.next())
                test = true;
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);

            if (!test) {
                sql = null;
                sql = SQLStatements.getSql("dls.testPermission.docType");
                str = new StringBuffer(sql);
                str.append(" AND DLSRuleRole.RoleName IN ( ");
                size = roles.length;
                for (int i = 0; i < size; i++) {
                    str.append(" ?");
                    if ((i + 1) < size)
                        str.append(",");
                }
                str.append(" )");
                stmt = conn.prepareStatement(str.toString());
                stmt.clearParameters();
                stmt.setString(1, permission);
                stmt.setString(2, typeId);
                for (int i = 0; i < size; i++) {
                    stmt.setString((i + 3), roles[i]);
                }
                rs = stmt.executeQuery();
                if (rs.next())
                    test = true;
                rs.close();
                if (stmt != null)
                    SQLWrappers.close(stmt);
            }
            if (!test) {
                sql = null;
                sql = SQLStatements.getSql("dls.testPermission.excludeDocType");
                str = new StringBuffer(sql);
                str.append(" AND DLSRuleRole.RoleName IN ( ");
                size = roles.length;
                for (int i = 0; i < size; i++) {
                    str.append(" ?");
                    if ((i + 1) < size)
                        str.append(",");
                }
                str.append(" )");
                stmt = conn.prepareStatement(str.toString());
                stmt.clearParameters();
                stmt.setString(1, permission);
                stmt.setString(2, typeId);
                for (int i = 0; i < size; i++) {
                    stmt.setString((i + 3), roles[i]);
                }
                rs = stmt.executeQuery();
                if (rs.next())
                    test = true;
                rs.close();
                if (stmt != null)
                    SQLWrappers.close(stmt);
            }
            return test;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return test;
        } catch (Exception e) {
            return test;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * This Method gets all the Permissions based on the filter and roles.
     *
     */
    public static String[] getPermissions(String[] permission, String[] roles)
            throws SQLException {
        // Collects the distinct codes held by the roles, optionally narrowed to the codes in
        // permission; a null or empty filter narrows nothing. Roles bind first from index 1 and
        // the filter codes follow. Example: 2 roles and 3 codes bind the roles at 1 and 2 and the
        // codes at 3 to 5.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        TreeSet<String> set = new TreeSet<String>();
        String[] permissions = null;

        try {
            conn = Datastore.getConnection();
            String sql = SQLStatements.getSql("dls.listPermissions");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");
            int permissionSize = 0;
            if (permission != null)
                permissionSize = permission.length;
            // The second IN list is appended only when there are filter codes, so the placeholder
            // count matches the values bound below.
            if (permissionSize > 0) {
                str.append(" AND DLSPermission.Permission IN ( ");

                for (int i = 0; i < permissionSize; i++) {
                    str.append(" ?");
                    if ((i + 1) < permissionSize)
                        str.append(",");
                }
                str.append(" )");
            }
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 1), roles[i]);
            }
            for (int i = 0; i < permissionSize; i++) {
                stmt.setString((i + 1 + size), permission[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                set.add(rs.getString(1));
            }
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);
            if (set != null) {
                Iterator<String> itr = set.iterator();
                if (set.size() > 0) {
                    permissions = new String[set.size()];
                    int i = 0;
                    while (itr.hasNext()) {
                        permissions[i] = itr.next();
                        i++;
                    }
                } else
                    permissions = null;
            } else
                permissions = null;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
        } catch (Exception e) {
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
        return permissions;
    }

    /**
     * This Method checks the permission for the combination of
     * documentAttributId, permission, roles
     *
     */
    public static boolean testPermission(String documentAttributId,
            String permission, String[] roles) throws SQLException {
        // Binds the permission, true, and the roles from index 3 on dls.testPermission. Errors
        // give the value reached so far.
        boolean test = false;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = SQLStatements.getSql("dls.testPermission");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            //Add role for test
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            stmt.setString(1, permission);

            stmt.setBoolean(2, true);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 3), roles[i]);
            }
            rs = stmt.executeQuery();
            if (rs.next())
                test = true;
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);
            return test;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return test;
        } catch (Exception e) {
            return test;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * This Method checks the permission for the combination of permission. roles
     *
     */
    public static boolean testPermission(String permission, String[] roles)
            throws SQLException {
        // Binds the permission and then the roles from index 2 on dls.testPermission.
        boolean test = false;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = SQLStatements.getSql("dls.testPermission");
            StringBuffer str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            //Add role for test
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");
            str.append(" ");

            stmt = conn.prepareStatement(str.toString());
            stmt.setString(1, permission);

            for (int i = 0; i < size; i++) {
                stmt.setString((i + 2), roles[i]);
            }
            rs = stmt.executeQuery();
            if (rs.next())
                test = true;
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);
            return test;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return test;
        } catch (Exception e) {
            return test;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * This Method fetches the RuleIDs from the database and returns an array of
     * rules
     *
     */
    public static String[] getDocTypeCreationRules(String permission)
            throws SQLException {
        // Returns the first column of every matching row as rule IDs, or null when none or on
        // error.
        String[] dataSets = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = null;
            StringBuffer str = null;

            sql = SQLStatements.getSql("dls.getRulesForDocTypeCreation");
            str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            String[] roles = RoleBasedAccess.getRoles();
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");

            stmt = conn.prepareStatement(str.toString());
            stmt.clearParameters();
            stmt.setString(1, permission);
            stmt.setBoolean(2, true);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 3), roles[i]);
            }
            rs = stmt.executeQuery();

            Vector<String> rulesIDList = new Vector<String>();
            while (rs.next()) {
                IDataFactory.create();
                rulesIDList.add(rs.getString(1));
            }
            rs.close();
            if (stmt != null)
                SQLWrappers.close(stmt);

            if (rulesIDList != null && rulesIDList.size() > 0) {
                dataSets = new String[rulesIDList.size()];
                rulesIDList.copyInto(dataSets);
            }

            return dataSets;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return dataSets;
        } catch (Exception e) {
            return dataSets;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }

    }

    /**
     * This Method fetches the RuleIDs from the database and returns an array of
     * rules
     *
     */
    public static String[] getProcRulesCreationRules(String permission)
            throws SQLException {
        // Same as getDocTypeCreationRules, using the processing-rule creation key.
        String[] dataSets = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Datastore.getConnection();
            String sql = null;
            StringBuffer str = null;

            sql = SQLStatements.getSql("dls.getRulesForProcRuleCreation");
            str = new StringBuffer(sql);
            str.append(" AND DLSRuleRole.RoleName IN ( ");
            String[] roles = RoleBasedAccess.getRoles();
            int size = roles.length;
            for (int i = 0; i < size; i++) {
                str.append(" ?");
                if ((i + 1) < size)
                    str.append(",");
            }
            str.append(" )");

            stmt = conn.prepareStatement(str.toString());
            stmt.clearParameters();
            stmt.setString(1, permission);
            stmt.setBoolean(2, true);
            for (int i = 0; i < size; i++) {
                stmt.setString((i + 3), roles[i]);
            }
            rs = stmt.executeQuery();

            Vector<String> rulesIDList = new Vector<String>();
            while (rs.next()) {
                IDataFactory.create();
                rulesIDList.add(rs.getString(1));
            }

            rs.close();
            if (stmt != null)
                SQLWrappers.close(stmt);

            if (rulesIDList != null && rulesIDList.size() > 0) {
                dataSets = new String[rulesIDList.size()];
                rulesIDList.copyInto(dataSets);
            }

            return dataSets;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return dataSets;
        } catch (Exception e) {
            return dataSets;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * This Method Obtains all the permissions associated with the typeId using
     * roles
     *
     */
    public static String[] listDocTypePermissions(String typeId)
            throws SQLException {
        // Merges codes from the all-document-types query, bound with true, and the type-ID query,
        // bound with the type twice; the latter reuses the transaction-analysis key. The roles are
        // written in by prepareWithRoles.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        TreeSet<String> set = new TreeSet<String>();
        String[] permissions = null;

        try {
            conn = Datastore.getConnection();
            String[] roles = RoleBasedAccess.getRoles();
            // Get the permissions for all business document types
            stmt = prepareWithRoles(conn,
                    "dls.listDTPermission.AllowAllTransactions", roles, false);
            stmt.clearParameters();
            SQLWrappers.setBoolean(stmt, 1, true);
            rs = stmt.executeQuery();
            while (rs.next()) {
                set.add(rs.getString(1));
            }
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);

            stmt = prepareWithRoles(conn, "dls.listTAPermission.allowTypeID",
                    roles, false);
            stmt.clearParameters();
            SQLWrappers.setString(stmt, 1, typeId);
            SQLWrappers.setString(stmt, 2, typeId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                set.add(rs.getString(1));
            }
            rs.close();
            stmt.clearParameters();
            if (stmt != null)
                SQLWrappers.close(stmt);

            if (set != null) {
                Iterator<String> itr = set.iterator();
                if (set.size() > 0) {
                    permissions = new String[set.size()];
                    int i = 0;
                    while (itr.hasNext()) {
                        permissions[i] = itr.next();
                        i++;
                    }
                } else
                    permissions = null;
            } else
                permissions = null;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            if (set != null) {
                Iterator<String> itr = set.iterator();
                if (set.size() > 0) {
                    permissions = new String[set.size()];
                    int i = 0;
                    while (itr.hasNext()) {
                        permissions[i] = itr.next();
                        i++;
                    }
                } else
                    permissions = null;
            } else
                permissions = null;
        } catch (Exception e) {
            if (set != null) {
                Iterator<String> itr = set.iterator();
                if (set.size() > 0) {
                    permissions = new String[set.size()];
                    int i = 0;
                    while (itr.hasNext()) {
                        permissions[i] = itr.next();
                        i++;
                    }
                } else
                    permissions = null;
            } else
                permissions = null;
        } finally {
            if (stmt != null)
                SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
        return permissions;
    }

    /**
     * This Method Obtains all the permissions associated with the TPA using
     * roles
     *
     */
    public static String[] listTPAPermissions(TPA tpa) throws SQLException {
        // Derives agreement permissions from the profile permissions of the agreement's sender and
        // receiver. A code counts if either side has it and it appears in
        // TPAPermissionSet.allPermissions, compared ignoring case; the set keeps the spelling from
        // allPermissions.
        TreeSet<String> set = new TreeSet<String>();
        String[] permissions = null;
        try {
            // Example: if the sender's list holds a code in lower case and allPermissions holds it
            // in upper case, the upper-case form is returned.
            String[] tpaPerms = TPAPermissionSet.allPermissions;
            String[] senderPerms = listProfilePermissions(tpa.getSenderID());
            String[] receiverPerms = listProfilePermissions(tpa.getReceiverID());

            if (senderPerms != null) {
                for (int i = 0; i < senderPerms.length; i++) {
                    for (int k = 0; k < tpaPerms.length; k++) {
                        if (tpaPerms[k].equalsIgnoreCase(senderPerms[i])) {
                            set.add(tpaPerms[k]);
                        }
                    }
                }
            }
            if (receiverPerms != null) {
                for (int i = 0; i < receiverPerms.length; i++) {
                    for (int k = 0; k < tpaPerms.length; k++) {
                        if (tpaPerms[k].equalsIgnoreCase(receiverPerms[i])) {
                            set.add(tpaPerms[k]);
                        }
                    }
                }
            }

            if (set != null) {
                Iterator<String> itr = set.iterator();
                if (set.size() > 0) {
                    permissions = new String[set.size()];
                    int i = 0;
                    while (itr.hasNext()) {
                        permissions[i] = itr.next();
                        i++;
                    }
                } else
                    permissions = null;
            } else
                permissions = null;
        } catch (Exception e) {
            if (set != null) {
                Iterator<String> itr = set.iterator();
                if (set.size() > 0) {
                    permissions = new String[set.size()];
                    int i = 0;
                    while (itr.hasNext()) {
                        permissions[i] = itr.next();
                        i++;
                    }
                } else
                    permissions = null;
            } else
                permissions = null;
        }
        return permissions;
    }


	public static boolean testAllowAllProcRules(String roles[])
		throws SQLException
	{
		// Checks the fixed code VPROCRULE against the roles. Errors are swallowed and give false;
		// the result set and statement are closed in finally.
		boolean test = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Datastore.getConnection();
			String sql = SQLStatements.getSql("dls.procRules.testAllowAllProcRules");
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

	public static String[] getProcRulesWithExcludeOption(String roles[], boolean option)
		throws SQLException
	{
		// Lists the IDs from dls.procRules.listAllowedProcRules, binding the exclude option first,
		// VPROCRULE second and the roles from 3. Returns null when none or on error.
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

	public static boolean testProcRulePermission(String ruleId, String permission, 
		String roles[]) throws SQLException {
		// Three steps that stop at the first hit: the all-processing-rules query with the given
		// permission, then the include and exclude forms bound with the permission and the rule
		// ID, with the roles from 3.
		boolean test = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Datastore.getConnection();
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

	public static boolean testCreateProcRulePermission(String permission, String roles[])
		throws SQLException
	{
		// Binds the permission and then the roles from index 2; any error gives false.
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

	public static boolean deleteRuleFunctionalPermissions(TreeSet<String> set) throws SQLException {
		// For each role name in set, checks remaining use among DLS roles and then through
		// FPOperations. Returns true when every check completed without an exception, and false
		// otherwise.
		boolean test = false;
		Connection conn = null;
		
		IData[] associatedRoles = null;
		IDataCursor assoCur = null;
		
		try {
			conn = Datastore.getConnection();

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
	
	public static String[] listProcRulePermissions(String ruleId)
		throws SQLException {

		// Merges codes from the all-processing-rules query bound with true and the rule-ID query
		// bound with the rule ID twice. Returns them sorted, null when none, and on errors
		// whatever was gathered.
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
			// Finds rules whose Name matches the pattern through GenericSearchParser, then loads
			// each rule's full record with queryRuleRole. With no pattern clause every rule is
			// selected.
			StringBuffer query = new StringBuffer();
			query.append("Select dlsruleid from dlsrule ");
			String whereClause = GenericSearchParser.getGenericSearchSQL(regexName, new String[] {"Name"});
			if(whereClause != null) {
				query.append(" where " ).append(whereClause);
				}
			// The arrays below are sized from resultCount, which must equal the number of results
			// iterated.
			IData result = QueryResult.RunQuery(query.toString(), new String[] {"dlsruleid"}, -1);
			int count = ValuesEmulator.getInt(result, "resultCount");
			@SuppressWarnings("unchecked")
			Collection<IData> res = (Collection<IData>) ValuesEmulator.get(result, "results");
			int index = 0;
			String[] ids = new String[count];
			IData[] data = new IData[count];
			for(IData singleData : res){
				ids[index] = ValuesEmulator.getString(singleData, "dlsruleid");
				if(ids[index] != null){
					// queryRuleRole with a rule ID and no role returns that rule, through its
					// fallback query when the rule has no roles, so index 0 is the rule's own
					// record.
					data[index] = queryRuleRole(ids[index], null)[0];
					}
				index++;
				}
			return data;
		}

}
