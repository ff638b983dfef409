package com.wm.app.tn.db;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class DLSOperations {

    /**
     * Looks up a processing rule by name and returns the first column of the first row, or null
     * when no row matches. The statement is always released, even when the query fails.
     */
    private static String findProcessingRuleByID(Connection conn, String name) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, 
				"dls.get.processingRuleID");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, name); 
			ResultSet rs = stmt.executeQuery();
			// A null result set is treated the same as an empty one, so callers only ever see null
			// for "not found".
			if (rs == null || !rs.next())
				return null;
			  
			return rs.getString(1); 
		} catch (SQLException sqlex) {
			// The SQL error is passed to the datastore handler first and then rethrown, so callers
			// still see the original exception.
			Datastore.handleSQLException(conn, sqlex);

			// rethrow the exception
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Returns the first column of the first row for the group name, or null when the group has no
	 * row.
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
     * Public lookup keyed on the corp and org pair, run through "dls.fetch.partnerID". It differs
     * from findPartnerID only in the statement key it uses.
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
     * Private lookup on the same corp and org pair, run through "dls.get.partnerID". It returns
     * null when nothing matches.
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
	 * Public entry point that delegates to getRoleID on the caller's connection. The caller keeps
	 * ownership of that connection.
	 */
	public static String getRuleRoleID(Connection conn, String roleName, String roleID) throws SQLException {
		return getRoleID(conn,roleName,roleID);
	}
	
	/**
	 * Both the role name and the role ID are bound as parameters. The result is the first column
	 * of the first matching row, or null.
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
	 * Takes a connection from the datastore for a single lookup. The finally block always hands it
	 * back, whether the lookup returns or throws.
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
	 * Returns the first column of the first row for the rule name, or null when no rule matches.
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
	 * Deletes every listed rule in one transaction. Either all rules and their dependent rows are
	 * removed, or the whole batch is rolled back.
	 */
	public static void deleteRules(String[] ruleIDs, TreeSet set) throws SQLException {
		Connection conn = null;
		boolean done = false;
		try {
			conn = Datastore.getConnection();
			// Auto-commit is switched off so the deletes of every rule in the loop form one unit
			// of work.
			conn.setAutoCommit(false);
			for ( String ruleID : ruleIDs  ) {
				// Permissions, roles, partners, doc type defs and processing rules are deleted
				// before the rule row itself. The rule row goes last because those rows refer to
				// it.
				deletePermissionsForRule(conn, ruleID);
				deleteRolesForRule(conn,ruleID,set);
				deletePartners(conn, ruleID);
				deleteBizDocTypeDefs(conn,ruleID);
				deleteProcessingRules(conn,ruleID);
				deleteRule(conn, ruleID);
			}
			// Set only after every rule has been processed. On any exception it stays false, and
			// the finally block rolls back.
			done = true;
		} catch (SQLException e) {
			conn.rollback();
			Datastore.handleSQLException(conn, e);
			throw (e);
		} finally  {
			// Re-enabling auto-commit on a connection that has open changes commits them under
			// JDBC. This is how a successful batch gets committed before the connection is
			// returned.
			if (done)
				conn.setAutoCommit(true);
			else
				conn.rollback();
			Datastore.releaseConnection(conn);
		}
	}
	
	/**
	 * Deletes the listed rule roles in one transaction. The name of each role is added to the
	 * caller's set.
	 */
	public static void deleteRoles(String[] ruleRoleIDs, TreeSet<String> set) throws SQLException {	
		Connection conn = null;
		boolean done = false;
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			for ( String ruleRoleID : ruleRoleIDs  ) {
				// The role name must be read before the role's rows are deleted, because
				// afterwards it can no longer be looked up. Names added here stay in the set even
				// if a later role fails and the batch is rolled back.
				set.add(getRoleName(conn, ruleRoleID));
				deletePermissions(conn,ruleRoleID);
				deleteRoles(conn,ruleRoleID);
			}
			// If anything fails before this point, the finally block rolls back every role deleted
			// so far.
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
	 * Applies rule and rule-role changes taken from the input. Failures never propagate. Each
	 * problem becomes a message in "errorMessages", and the role association results go under
	 * "associated".
	 */
	public static void modify(IData modify) {
		Connection conn = null;
		String[] errors = null;
		Vector <String>errorsVec = new Vector<String>();
		IDataCursor modifyCur = null;
		IData[] associatedRoles = null;
		IDataCursor assoCur = null;
		IData output = IDataFactory.create();
		IDataCursor outputCur = output.getCursor();
		try {
			conn = Datastore.getConnection();
			// A null input records error 4337 and changes nothing.
			if ( modify != null ) {
				IData [] rules = null, ruleRoles = null;
				modifyCur = modify.getCursor();
				
				if (modifyCur.first("toModifyRule") ) {
					rules = (IData[]) modifyCur.getValue();
				}
				if (modifyCur.first("toModifyRuleRole") ) {
					ruleRoles = (IData[]) modifyCur.getValue();
				}
				// Error 4338 is reported only when both arrays are present and empty. If one array
				// is missing and the other is empty, nothing is modified and no error is reported.
				if ( rules != null && rules.length == 0 && ruleRoles != null && ruleRoles.length == 0) {
					String error = SystemLog2.clientFormat(3,
							4338, null);
					errorsVec.add(error);
				} else {
					TreeSet<String> set = null;
					if (rules != null && rules.length != 0)
						modifyRules(conn, rules, errorsVec);
					// Only the rule-role branch produces the set of affected role names. That set
					// drives the association report below.
					if ( ruleRoles != null && ruleRoles.length != 0) 
						set = modifyRuleRoles(conn, ruleRoles, errorsVec);
					
					// One entry is built per affected role name, in the set's sorted order. Each
					// entry holds roleName and a "true" or "false" string in stillAssociated.
					if (set!=null && set.size()>0) {
						associatedRoles = new IData[set.size()];
						Iterator<String> itr = set.iterator();
						int i = 0;
						while (itr.hasNext()) {
							String roleName = (String) itr.next();
							associatedRoles[i] = IDataFactory.create(); 
							assoCur = associatedRoles[i].getCursor();
							assoCur.insertAfter("roleName", roleName);
							// A role still counts as associated if this store or FPOperations
							// reports a link. The second check runs only when the first finds
							// none.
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
			String error = EXMLException.fromResource(3,
					"4319", "", "", null, e).getMessage();
			errorsVec.add(error);
		} finally  {
			// Runs in finally so the output keys are written on both the success path and the
			// error path. releaseConnection is always reached.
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
	 * Processes each rule on its own, so one rule's problem does not stop the others. Every
	 * failure message is appended to errors instead of being thrown.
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
					String ruleID = null, modifyRule = null, ruleName = null, allowAny = null,
						allowSelf = null, allowAllTransactions = null, 
						allowAllProcessingRules = null, excludePartners = null,
						excludeDocTypes = null, excludeProcessingRules = null,
						description = null;
					if ( ruleCur.first("RuleID") ) {
						ruleID = (String) ruleCur.getValue();
					}
					// Entries whose RuleID is missing or blank are skipped entirely, including
					// their partner, doc type and processing-rule changes.
					if (ruleID != null && !ruleID.trim().equalsIgnoreCase("")) {
						if ( ruleCur.first("modifyRule") ) {
							modifyRule = (String) ruleCur.getValue();
						}
						// The rule's own attributes are rewritten only when modifyRule is "true",
						// compared case-insensitively. The association lists below are applied
						// either way.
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
								if (ruleCur.first("excludePartners") ) {
									excludePartners = (String) ruleCur.getValue();								
								}
								if (ruleCur.first("excludeDocTypes") ) {
									excludeDocTypes = (String) ruleCur.getValue();								
								}
								if (ruleCur.first("excludeProcessingRules") ) {
									excludeProcessingRules = (String) ruleCur.getValue();								
								}
								String error = modifyRule(conn, ruleName, ruleID, allowAny, allowSelf, allowAllTransactions, 
										allowAllProcessingRules, excludePartners, excludeDocTypes, excludeProcessingRules, description);
								if ( isPortalLogsEnabled() ){
									fullMessage.append(SystemLog2.serverFormat(3,
											4394,ruleName)+"\n");
									// When a flag is missing or blank, the log reports the same
									// message as "true" (4364, 4366, 4375 and 4411 below). The log
									// follows that default.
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
								// Counts the items named so far so that the last one is written
								// without a trailing separator. With three partners A, B and C,
								// the text reads "A, B, C". The count advances only when portal
								// logs are enabled, which is the only time the text is built.
								int length = 0;
								for ( String partner : addPartners ) {
									// Each partner is added inside its own try block, so a failing
									// partner adds one message and the loop moves on to the next.
									try {
										addPartner(conn, null, ruleID, partner);
										if ( isPortalLogsEnabled() ) {
											length++;
											// The display name is used only for the log text. If a
											// partner was added but its name lookup throws, an
											// error is still recorded.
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
						// Business doc type defs follow the same add, then remove pattern as
						// partners, with the same per-item error capture.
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
						// Processing rules follow the same add, then remove pattern, with names
						// taken from RoutingRuleStore for the log text.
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
						// One activity entry is queued for each permission on the rule, and every
						// entry carries the same full message. Failures while building these
						// entries are ignored, so logging never adds to errors.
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
			// Queued entries are written only after all rules have been processed. An exception
			// thrown earlier in this method skips them.
			if ( logs != null && logs.size() > 0 ) {
				Iterator <ActivityLogEntry> itr = logs.iterator();
				while( itr.hasNext()) {
					EventOperations.log((ActivityLogEntry) itr.next());
				}
			}
		} catch ( Exception e ) {
			String error = e.getMessage();
			errors.add(error);
		} finally {
			// Only the cursors that were last opened are destroyed here. Each variable holds just
			// the most recent cursor created for it.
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
	
	
}
