package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.util.Config;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Defines the DLS operations for the Trading Networks Server.
 */
public class DLSOperations {
        /**
      * Returns the DLS SQL for the transaction
      * record
      * @param permission permission name
      */
    private static String getTransactionDLSCheckSQL(String permission)
    {        
        // Builds a SQL fragment that is spliced after "AND(" by the caller; it assumes a document
        // alias d with SenderID, ReceiverID and DocTypeID columns. The result has the shape
        // "partner checks ) AND ( doc type check", so it only balances when wrapped in an outer
        // pair of parentheses.
        StringBuffer           str=new StringBuffer();
        StringBuffer           strRoles=new StringBuffer();
        StringBuffer           partnerCriteriaSql = new StringBuffer();
        StringBuffer           docTypeCriteriaSql = new StringBuffer();
        // The current roles are inlined as literals rather than bound, so the caller's statement
        // keeps only its own placeholders. With no roles the list renders as "()", which most
        // databases reject as a syntax error.
        String[]               roles=RoleBasedAccess.getRoles();
        int size=roles.length;
        // quotes are doubled so the values stay inside their SQL literals
        permission=String.valueOf(permission).replace("'", "''");
       
        // Built once and reused in every branch below, so each branch matches against exactly the
        // same role list.
        strRoles.append("(");
        for(int i=0;i<size;i++)
        {
             // Each role is quoted and has its single quotes doubled; for example roles a and b'c
             // render as ('a', 'b''c').
             strRoles.append( "'"+String.valueOf(roles[i]).replace("'", "''")+"'");
            if((i+1)<size)
            {
                strRoles.append(", ");
            }
        }  
        
        strRoles.append(")");                           
        // Left open on purpose: the caller appends its own closing text right after the EXISTS
        // keyword that precedes this fragment.
        docTypeCriteriaSql.append("\n")
        .append("\t\t\t\t\t( SELECT 1 FROM DLSBizDocTypeDefCriteria\n")
        .append("\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID \n")
        .append("\t\t\t\t\tAND DLSBizDocTypeDefCriteria.TypeID = d.DocTypeID ) \n");
        
        // Ends mid-predicate with "PartnerID = "; each use appends d.SenderID or d.ReceiverID and
        // the closing parenthesis.
        partnerCriteriaSql.append("\n")   
        .append("\t\t\t\t\t( SELECT 1 FROM DLSPartnerCriteria\n")
        .append("\t\t\t\t\tWHERE DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \n")
        .append("\t\t\t\t\tAND DLSPartnerCriteria.PartnerID = " );        
        
        // First branch: a rule grants the permission for any partner, or it is an inclusive
        // partner rule (PartnerCriteria = 0) that lists the sender.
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
        
        // Second branch: an inclusive partner rule that lists the receiver. AllowAny is not
        // repeated here because the first branch already covers it.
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
        
        // Third branch: an exclusive partner rule (PartnerCriteria = 1) grants access only when
        // neither the sender nor the receiver is listed for that rule.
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
        str.append(strRoles)
        .append("\n\t\t)");
        
        // The user name is inlined with its quotes doubled, the same as roles and permission.
        // String.valueOf turns a null name into the text "null" instead of throwing.
        String userName=String.valueOf(InvokeState.getCurrentUser().getName()).replace("'", "''");
        // The user's own partners qualify only through a rule with AllowSelf set that grants this
        // permission to one of the current roles.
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
        // Closes the partner disjunction and opens the document type conjunction; the caller
        // supplies the opening and final closing parentheses.
        str.append("\t)AND(\n");
        
        str.append("\t\tEXISTS ( \n")
        .append("\t\t\tSELECT 1 \n")
        .append("\t\t\tFROM DLSRule, DLSRuleRole, DLSPermission \n")
        .append("\t\t\tWHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID \n")
        .append("\t\t\tAND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID \n")
        .append("\t\t\tAND DLSPermission.Permission = " + "'"+permission+"'"+"\n") 
        .append("\t\t\tAND DLSRuleRole.RoleName in ");
        str.append(strRoles);
                          
            
        // A document type is allowed when the rule allows all transactions, when an inclusive rule
        // (DocTypeCriteria = 0) lists it, or when an exclusive rule (1) does not list it.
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
        
        Connection         conn = null;
        PreparedStatement  stmt = null;
        ResultSet         rs;
        boolean             test=false;
        StringBuffer       sql=new StringBuffer();

        try {
            // The base statement comes from SQLStatements and must end in a WHERE clause with one
            // placeholder for the job ID, since AND( is appended straight after it.
            conn = Datastore.getConnection();
            // The archive variant is selected by configuration; both variants must expose the
            // alias d that the DLS fragment refers to.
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
            // Any returned row grants access; the rows are counted only for existence.
            while(rs.next()) {
                    test=true;
            }
            rs.close();
        } catch(SQLException sqlex) {
            // Datastore is told about the failure before the exception is rethrown unchanged, so
            // callers still see the original SQLException.
            Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }finally{
            if(stmt != null){
                SQLWrappers.close(stmt);
            }
            // Runs on both the success and failure paths; conn may still be null if getConnection
            // threw.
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
        // Like the transaction check, but every criterion is an IN subquery on partner or document
        // type IDs. There is no exclusive-rule handling here.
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
        // The array is cloned before quoting in place, so the array returned by getRoles is left
        // unchanged.
        String[] roles=RoleBasedAccess.getRoles().clone();
        int size=roles.length;
        for(int i=0;i<size;i++)
            roles[i]=String.valueOf(roles[i]).replace("'", "''");
        for(int i=0;i<size;i++)
        {
             str.append("'"+roles[i]+"'"); 
            if((i+1)<size)
            {               
               str.append(", ");
            }
        }  

        str.append(")\n\t\t)");

        // Inclusive partner criteria are matched on the sender or the receiver; PartnerCriteria is
        // not tested here.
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
        
        // Splits the partner checks from the document type checks; the caller's surrounding
        // parentheses complete the grouping.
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
        
        // Without AllowAllTransactions, the document type must be listed by a rule that grants
        // this permission to a current role.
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
        Connection         conn = null;
        PreparedStatement  stmt = null;
        ResultSet         rs;
        boolean test=false;
        StringBuffer      sql=new StringBuffer();
        try {
            // One connection serves up to three queries, which are tried from the least to the
            // most restrictive and stop at the first match.
            conn = Datastore.getConnection();
            
            // first test entries related to neither a partner nor a document
            if(!Config.isMWSArchiveQuery()) 
                sql.append(SQLStatements.getSql("dls.testActivityLog"));
            else
                sql.append(SQLStatements.getSql("dls.testArchiveActivityLog"));
            // An entry tied to neither a document nor a partner is visible without any DLS rule
            // check.
            sql.append(" AND e.RelatedDocID IS NULL AND e.RelatedPartnerID IS NULL");
            stmt = conn.prepareStatement(sql.toString());
            SQLWrappers.setString(stmt, 1, eventID);
            rs = stmt.executeQuery();
            while(rs.next()) {                
                test=true;               
            }
            rs.close();
            // The statement is closed here but the variable is kept, and the later branches call
            // clearParameters on it before preparing a new one. The finally block may close the
            // last statement a second time.
            if(stmt != null){
                SQLWrappers.close(stmt);
            }
            
            // Second query: a partner-only entry is checked with the partner-ID fragment.
            if(!(test)){
                sql=new StringBuffer();
                if(!Config.isMWSArchiveQuery()) 
                    sql.append(SQLStatements.getSql("dls.testActivityLog"));
                else
                    sql.append(SQLStatements.getSql("dls.testArchiveActivityLog"));
                // This step only considers entries with no related document; entries with a
                // document are handled by the third query.
                sql.append(" AND e.RelatedDocID IS NULL");

                sql.append("\tAND(\n");
                sql.append(getActivityLogDLSPartnerIDCheckSQL(permission));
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
            // Third query: entries with a related document use the full transaction-style check
            // built by getActivityLogDLSCheckSQL.
            if(!(test)){
                sql=new StringBuffer();
                if(!Config.isMWSArchiveQuery()) 
                    sql.append(SQLStatements.getSql("dls.testActivityLog.withDocID"));
                else
                    sql.append(SQLStatements.getSql("dls.testArchiveActivityLog.withDocID"));
                // This statement is prepared from the base SQL before the DLS clause is appended;
                // the statement actually executed is the one prepared after it.
                stmt = conn.prepareStatement(sql.toString());

                sql.append("\tAND (\n");
                sql.append(getActivityLogDLSCheckSQL(permission));
                sql.append("\t)\n ");
                stmt.clearParameters();
                stmt = conn.prepareStatement(sql.toString());
                // Each statement has exactly one placeholder, the event ID; all DLS values are
                // already inlined as literals.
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
        // This is false only when none of the three queries returned a row.
        return test;
        
    }

}
