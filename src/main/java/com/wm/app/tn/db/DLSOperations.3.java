package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Base64;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

public class DLSOperations
{
	/**
	 * Carries either the new rule ID or the list of error messages. A result holds only one of the
	 * two, and the other is null.
	 */
	public static class AddResults
	{
		String ruleID;
		String[] errors;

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
			return ruleID;
		}
		public String[] getErrors()
		{
			return errors;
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
 		// The connection is taken before the try block, so a failure to obtain it propagates
 		// without reaching the finally block's commit, rollback or release.
 		Connection conn	= Datastore.getConnection();
 		boolean done	= false;
 		String[] errors	= null;
 		String ruleID	= null;

 		try
 		{
	 		Vector<String> tempErrors = new Vector<String>();
	 		Vector<ActivityLogEntry> logs =new Vector<ActivityLogEntry>();
	 		// Autocommit is switched off so the rule, its roles, permissions and links commit or
	 		// roll back as one unit. The finally block turns it back on before the connection is
	 		// released.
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
	 		if (cur.first("excludePartners"))
	 			excludePartners = (String)cur.getValue();
	 		if (cur.first("excludeDocTypes"))
	 			excludeDocTypes = (String)cur.getValue();
	 		if (cur.first("excludeProcessingRules"))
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
					 				// This flag is always false, so the 4340 branch never runs in
					 				// this method and every named role is added.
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
												// A role holding cprof also receives EPS and EEXID,
												// each added only when absent, so the same
												// permission is never inserted twice for this role.
												// For example, {cprof} becomes {cprof, EPS, EEXID},
												// while {cprof, EPS} gains only EEXID.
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
													// perm is rebuilt to include the implied
													// permissions, but the activity log loop below reads
													// Permission from the input again, so this array is
													// not what gets logged.
													perm = new String[permsVec.size()];
													permsVec.copyInto(perm);
				 								}
								 	}//end if(perm != null && perm.length > 0)
				 						}//end perm != null
				 						else
				 						{
				 							// A role with no Permission key gets an error that
				 							// aborts the whole add, while an empty permission
				 							// array is accepted and leaves the role with no
				 							// permissions.
				 							tempErrors.add(SystemLog2.clientFormat(3,
				 									4431,ruleName,roleName));
				 						}
				 					}
								}//end if roleName != null
								else
		 						{
		 							tempErrors.add(SystemLog2.clientFormat(3,
		 									4432,ruleName));
		 						}
		 					}// end for each role
	 					}// end if rolesPerms != null
	 				}
	 			} // end if -- not duplicate

	 			// This check also runs after a duplicate name was reported. In that case ruleID
	 			// still holds the fresh counter value, which matches no rule, so the links are
	 			// skipped and a 4380 error is added as well.
	 			if (DLSOperations.ruleIDExists(conn, ruleID))
	 			{
	 				// Link the partners to the rule
	 				if(partners != null)
	 					for (String partner : partners)
	 						DLSOperations.addPartner(conn, null, ruleID, partner);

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
	 			tempErrors.add(SystemLog2.clientFormat(2,
	 					1001,"DLSRuleName","DLSRuleName"));
	 		}
	 		// One activity log entry is built for each permission of each role. Each entry repeats
	 		// the full rule summary: the allow flags, partners, groups, document types, processing
	 		// rules, the role's functional privileges, a UTC timestamp and the current user.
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
						// A blank or missing allowAny writes the 4355 line just as "true" does.
						// Any other value writes only an empty line. The same rule applies to
						// allowSelf with 4356.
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
						// For the allow all flags, only a value other than "true" leaves the line
						// out entirely; a blank or missing value still writes the line.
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
								 // A partner whose profile lookup fails is left out of the summary
								 // without any error. Because its separator is skipped as well,
								 // the list can end with a trailing ", ".
								 try
								 {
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
						// date.toString() formats in the JVM default zone, so the UTC calendar
						// does not control how the timestamp appears in the log text.
						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						cal.setTimeInMillis(System.currentTimeMillis());
						Date date = cal.getTime();
						str.append(SystemLog2.serverFormat(3,4360,date.toString(),InvokeState.getCurrentUser().getName()));
						fullMsg = str.toString();
						logs.add(createActivityLog(briefMsg, fullMsg));
					}//end for perms
		 		}//end for rolePerm
 			}//end isPortalLogsEnabled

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
			// Log entries are written before the finally block commits or rolls back, so they are
			// recorded even when errors cause the rule to be rolled back.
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
 			throw sqlex;
 		} // end catch
 		finally
 		{
			// Commits only when the body reached its end without throwing and gathered no errors,
			// so an error found part way through rolls back every row this call inserted. A thrown
			// SQLException leaves done false and rolls back too.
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
	 		if (cur.first("excludePartners"))
	 			excludePartners = (String)cur.getValue();
	 		if (cur.first("excludeDocTypes"))
	 			excludeDocTypes = (String)cur.getValue();
	 		if (cur.first("excludeProcessingRules"))
	 			excludeProcessingRules = (String)cur.getValue();
	 		if (cur.first("Description"))
	 			description = (String)cur.getValue();

	 		// Arrays of information; entries may be IDs or IData records
	 		if (cur.first("Partners"))
	 			partners = (Object[])cur.getValue();
	 		if (cur.first("ProfileGroups"))
	 			groups = (Object[])cur.getValue();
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
	 			// The counter value is overwritten straight away. ruleID ends up as the existing
	 			// rule's ID, or null when no rule of that name exists, and null is what makes the
	 			// code below create a new rule.
	 			ruleID = getRuleID(conn, ruleName);
	 			// An existing name is an error unless update is true; with update true the
	 			// existing rule is modified in place instead.
	 			if (ruleID != null && !update)
	 			{
	 				tempErrors.add(SystemLog2.clientFormat(3,
	 						4339, ruleName));
	 			}
	 			else
	 			{
	 				// Update an existing rule or create a new one
	 				if (ruleID != null)
	 				{
	 					modifyRule(conn, ruleName, ruleID, allowAny,
	 							allowSelf, allowAllTransactions, allowAllProcessingRules,
	 							excludePartners, excludeDocTypes, excludeProcessingRules,
	 							description);
	 				}
	 				else
	 				{
	 					ruleID = DLSOperations.addRule(conn, ruleID, ruleName, allowAny,
	 							allowSelf, allowAllTransactions, allowAllProcessingRules,
	 							excludePartners, excludeDocTypes, excludeProcessingRules,
	 							description);
	 				}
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
								// Same pattern as the rule ID: the counter value is replaced by
								// the ID of an existing role of this name under the rule, or by
								// null when the role is new.
								ruleRoleID = getRoleID(conn, roleName, ruleID);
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
										modifyRole(conn, roleName, ruleRoleID);
										// Permissions of an existing role are removed before the
										// new list is inserted, so the call replaces the
										// permission set rather than merging into it. A role sent
										// with no Permissions entry still has its old rows
										// deleted, and the error below then rolls the whole call
										// back.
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
	 							// The ID is tried first. If inserting it throws an SQLException,
	 							// the partner is looked up by its Base64 UTF-8 encoded corporation
	 							// and org unit names, and error 4433 is recorded when no match is
	 							// found.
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

	 			// Link the BizDocTypeDefs; if the ID is not known, look it up by name
	 			if (bizDocTypeDefs != null)
	 			{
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
	 							// The fallback lookup is by document type name. When no ID is
	 							// found, error 4434 is recorded and the whole call rolls back.
	 							try
	 							{
	 								DLSOperations.addBizDocTypeDef(conn, null, ruleID, (String)pcur.getValue());
	 							}
	 							catch (SQLException ex)
	 							{
	 								String dName = null;
	 								if (pcur.first("DocTypeName"))
	 									dName = (String)pcur.getValue();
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
	 							// The fallback lookup is by processing rule name. When no ID is
	 							// found, error 4435 is recorded and the whole call rolls back.
	 							try
	 							{
	 								DLSOperations.addProcessingRule(conn, null, ruleID, (String)pcur.getValue());
	 							}
	 							catch (SQLException ex)
	 							{
	 								String procRuleName = null;
	 								if (pcur.first("ProcessingRuleName"))
	 									procRuleName = (String)pcur.getValue();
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
 			Datastore.handleSQLException(conn, sqlex);
 			throw sqlex;
 		} // end catch
 		finally
 		{
			// The update variant commits only when done was set, which happens only when no errors
			// were gathered. Any error, including an unresolved partner or document type name,
			// rolls back the rule and all its links.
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
 		return findBizDocTypeDefID(conn, name);
 	}


 	/**
 	 * Returns the ID from the first matching row, or null when there is no match. The statement is
 	 * released in every case.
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

} // end class DLSOperations
