/*
 * Answers access questions for the current server user about profiles, transactions, delivery
 * jobs, activity log entries, document types, processing rules, TPAs and functional privileges.
 * Nearly every method first calls isPrivilagedUser. Members of the TNAdministrators ACL get true,
 * or a fully granted permission set, without any lookup. Everyone else is checked through
 * DLSOperations or FPOperations, many of these checks using the roles from getRoles. Every test
 * and list method catches Exception, turning it into false or null.
 */
package com.wm.app.tn.portal;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.FPOperations;
import com.wm.app.tn.tpa.TPA;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class RoleBasedAccess {
	
	/**
	 * Returns true unconditionally, which makes ProfilePermissionSet always take its EDI key list.
	 */
	public static boolean isEDIInstalled()
	{
		return true;
	}    
	
    /**
     * Decided by ACLManager.allow on the TNAdministrators ACL for the user bound to the current
     * invoke state; this is the bypass the other methods check first.
     */
    public static boolean isPrivilagedUser() {
    	boolean retval = false ;
		User user = InvokeState.getCurrentUser();
		if(ACLManager.allow("TNAdministrators",user)) {
			retval = true ;
		}
		return retval;
    }
    
	/**
	 * Sets every key reported by getOrderedKeys to true, so the result depends on the set's own
	 * key list, for example 17 keys for a ProfilePermissionSet.
	 */
	private static void grantAllPermissions(PermissionSet set) {
		String[] permissions = set.getOrderedKeys();
		for(String key : permissions) {
			set.setPermission(key, true);
		}
	}

	/**
	 * Roles are read through getRoles on each call; an exception from isPrivilagedUser, the role
	 * lookup or DLSOperations denies access instead of propagating.
	 */
	public static boolean testProfilePermission(String key, String partnerId) {
		boolean allowed;

		try {
			if (isPrivilagedUser()) {
				allowed = true;
			} else {
				allowed = DLSOperations.testProfilePermission(partnerId, key, getRoles());
			}

		} catch (Exception e) {
			allowed = false;
		}

		return allowed;
	}
	/**
	 * Same decision as the overload above, with the lookup run on the caller's connection.
	 */
	public static boolean testProfilePermission(Connection connection, String key, String partnerId) {
		boolean allowed ;
		
			try {
				if (isPrivilagedUser()) {
					allowed = true;
				} else {
					allowed = DLSOperations.testProfilePermission(connection, partnerId, key, getRoles());
				}
				
			} catch (Exception e) {
				allowed = false ;
			}
		
		return allowed;
	}
	/**
	 * With the useCommAuth property set to anything other than "false", roles come from the
	 * wm.comauth.userInfo service. If that service fails or returns no "roles", no roles are
	 * used.
	 */
	public static String[] getRoles() {
		// Unset defaults to "false"; the comparison is exact, so a value such as "FALSE" or "true"
		// switches to the service lookup.
		String tmp = System.getProperty("useCommAuth", "false");
		if (!"false".equals(tmp)) {
			String[] roles = new String[0];
	        try {
				IData pipeline = IDataFactory.create();
				
				pipeline = Service.doInvoke("wm.comauth.userInfo", "getRoles", pipeline );
				
				IDataCursor cur = pipeline.getCursor();
				
				if (cur.first("roles")) {
					// Assumes the "roles" value is a String[]; a different type throws here, and
					// the catch below leaves the roles empty.
					roles = (String[])cur.getValue();
				}
				
				cur.destroy();
			} catch (Throwable t) {
				t.printStackTrace();
			} 
			return roles;
		} else {
			return UserManager.getRoles();
		}
	}
	/**
	 * Privileged users get whatever getPermissions reports once every ProfilePermissionSet key is
	 * granted; others get the partner's keys from DLSOperations. An exception leaves the result
	 * null.
	 */
	public static String[] listProfilePermissions(String partnerId) {
		String[] permissions = null ;
	 
	try {
	
		if(isPrivilagedUser()) {
			ProfilePermissionSet set = new ProfilePermissionSet();
			grantAllPermissions(set);
            permissions = set.getPermissions();
		}
		else {
			permissions = DLSOperations.listProfilePermissions(partnerId);
		}

	}
	catch(Exception e) {
		
	}
		
		return permissions;
		
	}

	/**
	 * Keeps only the profile creation datasets whose ruleID passes
	 * DLSOperations.checkPartnerPermission for the partner. Privileged users, no match and any
	 * exception all return null, so a null result alone does not show which case applied.
	 */
	public static IData[] listCreateProfilePermissions (String partnerID){
		IData[] permissions = null;
		
		try {
			if (isPrivilagedUser()) {
				permissions = null;
			} else {
				IData[] datasets = getProfileCreationPermissionSet();
				
				if(null != datasets && datasets.length > 0) {
					Vector<IData> perms = new Vector<IData>();
					for (IData dataset : datasets) {
						IDataCursor cur = dataset.getCursor();
						
						// A dataset without a ruleID entry is dropped without being checked.
						if(cur.first("ruleID")) {
							String ruleID  = (String)cur.getValue();
							
							if (DLSOperations.checkPartnerPermission(ruleID, partnerID)) {
								perms.add(dataset);
							}
						}	
						
						cur.destroy();
					}
					
					if(null != perms && perms.size() > 0) {
						permissions = new IData[perms.size()];
						perms.copyInto(permissions);
					}
				}
			}
		} catch (Exception e) {			
		}
			
		return permissions;
		
	}	
	/**
	 * Privileges are checked against the roles and the key only, with no target object.
	 */
	public static boolean testFunctionalPrivilege (String key){
		boolean allowed;
		
		try {
			if (isPrivilagedUser()) {
				allowed = true;
			} else {
				allowed = FPOperations.testPrivilege(key, getRoles());
			}
				
		} catch (Exception e) {
			allowed = false;
		}
			
		return allowed;
		
	}
	
	/**
	 * Unlike the profile and document checks, the transaction, delivery job and activity log tests
	 * pass no roles to DLSOperations.
	 */
	public static boolean testTransactionAnalysisPermission(String key, String transactionid) {
		boolean allowed;
		
	    try {
	    	if(isPrivilagedUser()) {
	    		allowed = true;
	    	} else {
	    		allowed = DLSOperations.testTransactionPermission(transactionid, key);
	    	}
	   
	    } catch (Exception e) {
	    	allowed = false;
	    }
	    
	    return allowed;
	}

	public static boolean testDeliveryJobPermission(String key, String jobid) {
		boolean allowed;
		
	    try {
	    	if(isPrivilagedUser()) {
	    		allowed = true;
	    	} else {
	    		allowed = DLSOperations.testDeliveryJobPermission(jobid, key);
	    	}
	   
	    } catch (Exception e) {
	    	allowed = false;
	    }
	    
	    return allowed;
	}

	public static boolean testActivityLogPermission(String key, String eventid) {
		boolean allowed;
		
	    try {
	    	if(isPrivilagedUser()) {
	    		allowed = true;
	    	} else {
	    		allowed = DLSOperations.testActivityLogPermission(eventid, key);
	    	}
	   
	    } catch (Exception e) {
	    	allowed = false;
	    }
	    
	    return allowed;
	}
	/**
	 * Shared zero-length array passed to the permission set constructors on the privileged path,
	 * before every key is granted.
	 */
	private final static String[] empty = new String[0];
    /**
     * Privileged users get a set with every key granted. Others get a set built from the keys
     * DLSOperations lists for the document, or null when that list is null or a lookup throws.
     * listDeliveryJobPermissions, getProfilePermissions, listFunctionalPrivileges and
     * listActivityLogPrivileges follow the same pattern.
     */
    public static TransactionAnalysisPermissionSet getTransactionAnalysisPermissions(String bizdocid) {
    	String[] permissions = null;
    	TransactionAnalysisPermissionSet taSet = null;

    	try {
    		if(isPrivilagedUser()) {
    			taSet = new TransactionAnalysisPermissionSet(empty);
    			grantAllPermissions(taSet);
    		}
    		else {
    			permissions = DLSOperations.listTransactionAnalysisPermissions(bizdocid);

    			if(permissions != null) {
    				taSet = new TransactionAnalysisPermissionSet(permissions);
    			}
    		}
    	}
    	catch(Exception e) {
    		taSet = null;
    	}

    	return taSet;
    }
    
    public static DeliveryJobPermissionSet listDeliveryJobPermissions(String jobid) {
    	String[] permissions = null;
    	DeliveryJobPermissionSet taSet = null;

    	try {
    		if(isPrivilagedUser()) {
    			taSet = new DeliveryJobPermissionSet(empty);
    			grantAllPermissions(taSet);
    		}
    		else {
    			permissions = DLSOperations.listDeliveryJobPermissions(jobid);

    			if(permissions != null) {
    				taSet = new DeliveryJobPermissionSet(permissions);
    			}
    		}
    	}
    	catch(Exception e) {
    		taSet = null;
    	}

    	return taSet;
    }
    
    public static ProfilePermissionSet getProfilePermissions(String partnerId) {
    	String[] permissions = null;
    	ProfilePermissionSet profSet = null;

    	try {
    		if(isPrivilagedUser()) {
    			profSet = new ProfilePermissionSet(empty);
    			grantAllPermissions(profSet);
    		}
    		else {
    			permissions = DLSOperations.listProfilePermissions(partnerId);

    			if(permissions != null) {
    				profSet = new ProfilePermissionSet(permissions);
    			}
    		}
    	}
    	catch(Exception e) {
    		profSet = null;
    	}

    	return profSet;
    }
    
    public static FunctionalPrivilegeSet listFunctionalPrivileges() {
    	String[] privileges = null;
    	FunctionalPrivilegeSet privSet = null;
    	
    	try {
    		if(isPrivilagedUser()) {
    			privSet = new FunctionalPrivilegeSet(empty);
    			grantAllPermissions(privSet);
    		}
    		else {
    			privileges = FPOperations.listFunctionalPrivileges();
    			if(privileges != null) {
    				privSet = new FunctionalPrivilegeSet(privileges);
    			}
    		}
    	}
    	catch(Exception e) {	
    		privSet = null;
    	}
    	
    	return privSet;
    }
    
	public static ActivityLogEntryPermissionSet listActivityLogPrivileges(
			String docTypeID) {
    	String[] permissions = null;
    	ActivityLogEntryPermissionSet actLogSet = null;
    	
    	try {
    		if(isPrivilagedUser()) {
    			actLogSet = new ActivityLogEntryPermissionSet(empty);
    			grantAllPermissions(actLogSet);
    		}
    		else {
    			permissions = DLSOperations.listActivityLogPermissions(docTypeID);
    			if(permissions != null) {
    				actLogSet = new ActivityLogEntryPermissionSet(permissions);
    			}
    		}
    	}
    	catch(Exception e) {	
    		actLogSet = null;
    	}
    	
    	return actLogSet;
	}

	/**
	 * Null for privileged users and on exception; otherwise the datasets DLSOperations returns for
	 * the CREATE_PROFILES key.
	 */
	public static IData[] getProfileCreationPermissionSet() {
        IData[] permissionSet = null;

        try {
            if (!isPrivilagedUser()) {
                permissionSet = DLSOperations.getProfileCreationDataSets(ProfilePermissionSet.CREATE_PROFILES, false);
            } 
        } catch (Exception e) {
        }
    	
    	return permissionSet;
	}

	/**
	 * For a non-privileged user, collects the union of permissions across rules. Rule IDs come
	 * from the allow-any rules plus the ruleID of each profile creation dataset, and the
	 * permissions of each rule are merged.
	 */
	public static String[] getPermissionsForProfileCreation() {
        String[] permissions = null;
        IDataCursor  cur = null;
        IData [] profileCreationSets = null;
        Iterator itr = null;

        try {
                if(isPrivilagedUser()) {
                	ProfilePermissionSet set = new ProfilePermissionSet();
            		grantAllPermissions(set);
                    permissions = set.getPermissions();
                } else {

        			String [] perms = null;
        			Vector<String> ruleIds = null;
        			String ruleID = null;
        			
        			profileCreationSets = DLSOperations.getProfileCreationDataSets(ProfilePermissionSet.CREATE_PROFILES, false);
        			ruleIds = DLSOperations.getAllowAnyRuleSForCreateProfile();
        			
        			// A null list from the allow-any lookup is replaced so the dataset rule IDs
        			// can still be appended.
        			if (null == ruleIds) ruleIds = new Vector<String>();

        			if((null != profileCreationSets) && (profileCreationSets.length > 0)) {			
        				for (int i=0; i < profileCreationSets.length; i ++) {
        				   cur = profileCreationSets[i].getCursor();
        				   if (cur.first("ruleID")) {
        				      ruleIds.add((String) cur.getValue());
        			        }
        				   cur.destroy();
        				}
        			}
                	
                	// The TreeSet drops duplicates and sorts by string order; for example, rules
                	// giving {"b","a"} and {"a","c"} produce ["a","b","c"].
                	TreeSet <String> set = new TreeSet<String>();
                	
        			if(null != ruleIds && ruleIds.size() > 0) {

        				itr =  ruleIds.iterator();

        				while(itr.hasNext()) {
        					ruleID = (String)itr.next();
        					
        					perms = DLSOperations.findPermissionsForRule(ruleID);
        					
        					if(null != perms) {

        						for( int k = 0; k < perms.length; k++) {
        							
        						    set.add(perms[k]);
        															
        						}
        					}
        				}
        			}
        			
        			// An empty union leaves permissions null, not a zero-length array.
        			if(null != set && set.size() > 0) {
        				permissions = new String[set.size()];
        				itr = set.iterator();
        				int j = 0;
        				
        				while(itr.hasNext()) {
        					permissions[j] = (String)itr.next();
        					++ j;
        				}
        			}
                	
                }
        } catch(Exception e) {	
        } finally {
        	if(null != cur) cur.destroy();
        }
        
        return permissions;
	}
	/**
	 * The document attribute id is passed to DLSOperations first, followed by the key and the
	 * roles.
	 */
	public static boolean testPermission(String key, String documentAttributId) {
		boolean allowed;
		
		try {

			if(isPrivilagedUser()) {
				allowed = true;
			}
			else {
				allowed = DLSOperations.testPermission(documentAttributId, key,
						getRoles());
			}
		}
		catch(Exception e) {
			allowed = false; 	
		}

		return allowed;
	}
	  /**
	   * Checks the key against the roles alone, with no document attribute.
	   */
	  public static boolean testPermission(String key) {
		  boolean allowed;
		  
		    try {
		    	if(isPrivilagedUser()) {
		    		allowed = true;
		    	} else {
		    		allowed = DLSOperations.testPermission(key, getRoles());
		    	}
		   
		    } catch (Exception e) {
		    	allowed = false;
		    }
		    
		    return allowed;
		}

	/**
	 * Passes the type id before the key, like the attribute check above.
	 */
	public static boolean testDocTypePermission(String key, String typeId) {
		boolean allowed ;
		
		try {

			if(isPrivilagedUser()) {
				allowed = true;
			}
			else {
				allowed = DLSOperations.testDocTypePermission(typeId, key, getRoles());

			}
		}
		catch(Exception e) {
			allowed = false; 	
		}

		return allowed;
	}

	/**
	 * Privileged users get every TPAPermissionSet key granted; others get the keys DLSOperations
	 * lists for this TPA. listDocTypePermissions and listProcRulePermissions below follow the same
	 * pattern, and each returns null on exception.
	 */
	public static String[] listTPAPermissions(TPA tpa) {
		String[] permissions = null;

		try {
			if(isPrivilagedUser()) {
				TPAPermissionSet set = new TPAPermissionSet();
				grantAllPermissions(set);
				permissions = set.getPermissions();
			}
			else {
				permissions = DLSOperations.listTPAPermissions(tpa);
			}
		}
		catch(Exception e) {

		}

		return permissions;
	}
	public static String [] listDocTypePermissions(String typeId) {
		String [] permissions = null;

		try {

			if(isPrivilagedUser()) {
				DocumentTypePermissionSet set = new DocumentTypePermissionSet();
				grantAllPermissions(set);
				permissions = set.getPermissions();
			}
			else {
				permissions = DLSOperations.listDocTypePermissions(typeId);
			}
		}
		catch(Exception e) {

		}

		return permissions;
	}
	/**
	 * True for privileged users; otherwise DLSOperations.testAllowAllProcRules decides from the
	 * roles alone.
	 */
	public static boolean isAllowAllProcRulesEnabled(){
		boolean allowed ;
		
		try {

			if(isPrivilagedUser()) {
				allowed = true;
			}
			else {
				allowed = DLSOperations.testAllowAllProcRules(getRoles());

			}
		}
		catch(Exception e) {
			allowed = false; 	
		}

		return allowed;
		
	}
	public static boolean testProcRulePermission(String key, String typeId) {
		boolean allowed ;
		
		try {

			if(isPrivilagedUser()) {
				allowed = true;
			}
			else {
				allowed = DLSOperations.testProcRulePermission(typeId, key, getRoles());

			}
		}
		catch(Exception e) {
			allowed = false; 	
		}

		return allowed;
	}
	/**
	 * Takes no type id, unlike testProcRulePermission, so only the key and the roles are checked.
	 */
	public static boolean testCreateProcRulePermission(String key) {
		boolean allowed ;
		
		try {

			if(isPrivilagedUser()) {
				allowed = true;
			}
			else {
				allowed = DLSOperations.testCreateProcRulePermission(key, getRoles());

			}
		}
		catch(Exception e) {
			allowed = false; 	
		}

		return allowed;
	}
	public static String [] listProcRulePermissions(String typeId) {
		String [] permissions = null;

		try {

			if(isPrivilagedUser()) {
				ProcessingRulePermissionSet set = new ProcessingRulePermissionSet();
				grantAllPermissions(set);
				permissions = set.getPermissions();
			}
			else {
				permissions = DLSOperations.listProcRulePermissions(typeId);
			}
		}
		catch(Exception e) {

		}

		return permissions;
	}
}
