/*
 * Finds which assets depend on a given asset and adds them to the service pipeline as lists of
 * two-string pairs, each list stored under the name of the dependent asset type. getDependent
 * checks the input, picks a branch by asset type, and in some branches turns a name into an id
 * before any lookup. Database dependencies come from named queries that getDependentDetails runs
 * with the id and name as parameters. Processing rules and scheduled archival services are scanned
 * in memory by id. A type with no matching branch leaves the pipeline unchanged, and any failure
 * reaches the caller as a ServiceException.
 */
package com.wm.app.tn.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.db.ScheduledArchivalOperations;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Services to get a list of dependencies.
 */

public final class TNAssetDependency {

    // -----------------------------------------------------------------------
    // Static Methods
    // -----------------------------------------------------------------------

    /**
     * Given the asset id/name get the dependent assets.
     *
     * <INPUT>
     * <b>assetID</b>		String
     * <br><b>assetName</b>		String
     * <br><b>assetType</b>		String
     *
     * <OUTPUT>
     * <b>DocumentType</b>               Vector of String[]    { DocumentType-Id, DocumentType-Name }
     * <b>Agreement</b>               	 Vector of String[]    { Agreement-Id, Agreement-Name }
     * <b>ProcessingRule</b>             Vector of String[]    { ProcessingRule-Id, ProcessingRule-Name }
     * <b>Partner</b>               	 Vector of String[]    { Partner-Id, Partner-Name }
     * <b>DLS</b>				 		 Vector of String[]	{ DLS-Id, DLS-Name }
     * <b>ArchivalService</b>			 Vector of String[]	{ ArchivalService-Name, ArchivalService-Name }
     * <b>ProfileField</b>               Vector of String[]    { ProfileField-Id, ProfileField-Name }
     *
     * @throws ServiceException - a generic error occurred
     */
    public static final void getDependent (
        IData pipeline)
        throws ServiceException {

        // Every Throwable from this block is rethrown wrapped in a ServiceException at the end,
        // including the SQLException from getDependentDetails and runtime errors.
        try {

    		boolean idAvailable = false;
    		boolean nameAvalable = false;
    		String dependentAssetType = "";

    		String assetID = ValuesEmulator.getString(pipeline, "assetID");
    		String assetName = ValuesEmulator.getString(pipeline, "assetName");
    		String assetType = ValuesEmulator.getString(pipeline, "assetType");

    		// A value counts as present only if it is non-null and not blank after trimming, so an
    		// id of "  " is treated as missing.
    		if( assetName != null && !("".equals(assetName.trim()))){
    			nameAvalable = true;
    		} 
    		if(assetID != null && !("".equals(assetID.trim()))){
    			idAvailable = true;
    		}
    		
    		// At least one of id or name is required; with both missing or blank the service fails
    		// before touching any store.
    		if(!nameAvalable && !idAvailable){
    			throw new ServiceException(SystemLog2.clientFormat(2, 1013, "assetID", "assetName"));
    		}
    		
    		// Asset types are matched ignoring case, so "documenttype" takes the DocumentType
    		// branch; an unmatched or null type skips every branch and returns without output.
    		if ("DocumentAttribute".equalsIgnoreCase(assetType)) {
    			
    			BizDocAttribute bda = null;
    			// When only a name was given, the attribute is looked up by name to get the id
    			// used by the query and the rule scan; if the lookup finds nothing, assetID keeps
    			// the value read from the pipeline.
    			if( !idAvailable ){
    				bda = BizDocAttributeStore.getByName(assetName, true);
    				if( null != bda){
    					assetID = bda.getId();
    				}
    			}
    			
    			dependentAssetType = "DocumentType";
    			
    			// The id and the name are bound in that order, as the first and second query
    			// parameters.
    			String [] params = { assetID, assetName };
    			
    			getDependentDetails ("asset.depend.attr.type", params, pipeline, dependentAssetType);
    			
    			//Get Processing Rule's List
    			RoutingRuleList rules = RoutingRuleStore.getList();
    			
    			// A processing rule is listed when the first column of one of its attribute
    			// conditions holds this attribute id, and it is added once per matching condition.
    			if(rules != null && ! rules.isEmpty()){
    				
    				Vector<String[]> cache = new Vector<String[]>(10);
    				
    				for(int j=0; j<rules.size(); j++){
    					
    					RoutingRule r = rules.getRule(j);
    					String[][] cond = r.getAttribConditions();
    					
    					if(cond != null) {
    						for(int i=0; i<cond.length; i++){
    							if(assetID.equals(cond[i][0])){
    								cache.add(new String[] {r.getID(), r.getName()});
    							}
    						}
    					}
    					
    				}
    				
    				// The ProcessingRule key is added only when at least one rule matched, so
    				// callers see no key rather than an empty list.
    				if (!cache.isEmpty()) {
    					IDataCursor inCur = pipeline.getCursor();
    					inCur.insertAfter("ProcessingRule", cache);
    					inCur.destroy();
    				}
    				
    			}
    			
    			
    		} else if ("DocumentType".equalsIgnoreCase(assetType)) {
    			
    			if( !idAvailable ){
    				BizDocType t = BizDocTypeStore.getByName(assetName, true, true);
    				if( null != t){
    					assetID = t.getId();
    				}
    			}
    			
    			String [] params = { assetID, assetName };
    			
    			dependentAssetType = "Agreement";
    			
    			getDependentDetails ("asset.depend.docType.tpa", params, pipeline, dependentAssetType);
    			
    			// One cursor serves both the ProcessingRule and the ArchivalService inserts of
    			// this branch, and it is destroyed only after both.
    			IDataCursor inCur = pipeline.getCursor();
    			
    			//Get Processing Rule's List
    			RoutingRuleList rules = RoutingRuleStore.getList();
    			
    			if(rules != null && ! rules.isEmpty()){
    				
    				Vector<String[]> cache = new Vector<String[]>(10);
    				
    				for(int j=0; j<rules.size(); j++){
    					
    					RoutingRule r = rules.getRule(j);
    					// A rule depends on the document type when its message type list contains
    					// the id.
    					String[] docids = r.getMessageType();
    					
    					if(docids != null) {
    						for(int i=0; i<docids.length; i++){
    							if(assetID.equals(docids[i])){
    								cache.add(new String[] {r.getID(), r.getName()});
    							}
    						}
    					}
    					
    				}
    				
    				if (!cache.isEmpty()) {
    					inCur.insertAfter("ProcessingRule", cache);
    				}
    				
    			}
    			
    			// The same id and name parameters then run through the DLS query, after the rule
    			// scan.
    			dependentAssetType = "DLS";

    			getDependentDetails ("asset.depend.docType.dls", params, pipeline, dependentAssetType);
    			
    			// Get Archival Service's List
    			ScheduledArchivalService[] archSvcs = ScheduledArchivalOperations.select();
    			if (archSvcs != null){
    			
    				Vector<String[]> cacheArch = new Vector<String[]>(10);
    				
    				for(int j=0; j<archSvcs.length; j++){
    					
    					String docTypeID = archSvcs[j].getDocTypeID();
    					
    					if(assetID.equals(docTypeID)){
    						
    						// The service name fills both slots, so archival entries keep the same
    						// two-string shape as the other lists.
    						cacheArch.add(new String[] {archSvcs[j].getName(), archSvcs[j].getName()});
    						
						}
    				}

    				if (!cacheArch.isEmpty()) {
    					inCur.insertAfter("ArchivalService", cacheArch);
    				}
    			}
    			
    			inCur.destroy();
    			
    			
    		} else if ("FieldGroup".equalsIgnoreCase(assetType)) {
    			
    			// This branch and the next ones pass the id exactly as read from the pipeline,
    			// with no name lookup, so a call that supplies only a name binds a null or blank
    			// id.
    			String [] params = { assetID, assetName };
    			
    			dependentAssetType = "ProfileField";

    			getDependentDetails ("asset.depend.fldGrp.prflFld", params, pipeline, dependentAssetType);
    			
    			
    		} else if ("ProfileGroup".equalsIgnoreCase(assetType)) {
    			
    			String [] params = { assetID, assetName };
    			
    			dependentAssetType = "Partner";

    			getDependentDetails ("asset.depend.prflGrp.prfl", params, pipeline, dependentAssetType);
    			
    			
    		} else if ("ProfileField".equalsIgnoreCase(assetType) || "ExtendedField".equalsIgnoreCase(assetType)) {
    			
    			String [] params = { assetID, assetName };
    			
    			dependentAssetType = "Partner";

    			getDependentDetails ("asset.depend.prflFld.prfl", params, pipeline, dependentAssetType);
    			
    			
    		} else if ("ExternalIDType".equalsIgnoreCase(assetType)) {
    			
    			String [] params = { assetID, assetName };
    			
    			dependentAssetType = "Partner";

    			getDependentDetails ("asset.depend.extIdTyps.prfl", params, pipeline, dependentAssetType);
    			
    			
    		} else if ("ContactType".equalsIgnoreCase(assetType)) {
    			
    			String [] params = { assetID, assetName };
    			
    			dependentAssetType = "Partner";

    			getDependentDetails ("asset.depend.cntctTyps.prfl", params, pipeline, dependentAssetType);
    			
    			
    		} else if ("Partner".equalsIgnoreCase(assetType)) {
    			
    			// The partner id is resolved from the profile summary when only a name was
    			// supplied.
    			if( !idAvailable ){
    				ProfileSummary ps = ProfileStore.getProfileSummaryByName(assetName);
    				if( null != ps){
    					assetID = ps.getProfileID();
    				}
    			}
    			
    			dependentAssetType = "Agreement";
    			
    			String [] params = { assetID, assetName };
    			
    			getDependentDetails ("asset.depend.prtnr.tpa", params, pipeline, dependentAssetType);
    			
    			IDataCursor inCur = pipeline.getCursor();
    			
    			//Get Processing Rule's List
    			RoutingRuleList rules = RoutingRuleStore.getList();
    			
    			if(rules != null && ! rules.isEmpty()){
    				
    				Vector<String[]> cache = new Vector<String[]>(10);
    				
    				for(int j=0; j<rules.size(); j++){
    					
    					RoutingRule r = rules.getRule(j);
    					// Senders and receivers are checked separately, so a rule that names the
    					// partner as both sender and receiver is listed twice.
    					String[] senders = r.getSender();
    					
    					if(senders != null) {
    						for(int i=0; i<senders.length; i++){
    							if(assetID.equals(senders[i])){
    								cache.add(new String[] {r.getID(), r.getName()});
    							}
    						}
    					}

    					String[] receivers = r.getReceiver();
    					
    					if(receivers != null) {
    						for(int i=0; i<receivers.length; i++){
    							if(assetID.equals(receivers[i])){
    								cache.add(new String[] {r.getID(), r.getName()});
    							}
    						}
    					}
    					
    				}
    				
    				if (!cache.isEmpty()) {
    					inCur.insertAfter("ProcessingRule", cache);
    				}
    				
    			}
    			
    			dependentAssetType = "DLS";

    			getDependentDetails ("asset.depend.partner.dls", params, pipeline, dependentAssetType);
    			
    			// Get Archival Service's List
    			ScheduledArchivalService[] archSvcs = ScheduledArchivalOperations.select();
    			if (archSvcs != null){
    			
    				Vector<String[]> cacheArch = new Vector<String[]>(10);
    				
    				for(int j=0; j<archSvcs.length; j++){
    					
    					String receiverID = archSvcs[j].getReceiverID();
    					String senderID = archSvcs[j].getSenderID();
    					
    					// An archival service counts when the partner is either its sender or its
    					// receiver, and it is listed once even if both match.
    					if(assetID.equals(receiverID) || assetID.equals(senderID) ){
    						
    						cacheArch.add(new String[] {archSvcs[j].getName(), archSvcs[j].getName()});
    						
						}
    				}

    				if (!cacheArch.isEmpty()) {
    					inCur.insertAfter("ArchivalService", cacheArch);
    				}
    			}
    			
    			inCur.destroy();
    			
    			
    		}

        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }


    }
    
    /**
     * Helper method
     *
     * @param query        Query name to get dependent details.
     * @param params       Parameters to the query.
     * @param pipeline     IData containing output parameters.
     * @param assetType    Name of the element to be inserted into Output IData
     * @throws SQLException - a low-level database error occurred.
     */
    private static void getDependentDetails(String query, String[] params, IData pipeline, String assetType)
    		throws SQLException	 {
    	
    	// The connection is taken before the try so that the finally block always releases it,
    	// along with the statement and the result set.
    	Connection conn = Datastore.getConnection();
    	PreparedStatement stmt = null;
        ResultSet set = null;
        
        try	{

            SystemLog2.log(8, 0, 2020);

            stmt = SQLStatements.prepareStatement(conn, query);

            stmt.clearParameters();
            // JDBC parameters are 1-based: params[0] binds to position 1 and params[1] to position
            // 2, in the order built in getDependent.
            for (int i=0; i<params.length; i++){
            	SQLWrappers.setCharString (stmt, i+1, params[i]);
            }

            set = stmt.executeQuery();

            Vector<String[]> cache = new Vector<>(10);

            // Each row yields one pair from its first two columns, read as the dependent asset's
            // id and name.
            while (set.next()) {
            	cache.add(new String[] {set.getString(1), set.getString(2)});
            }

            // Nothing is inserted under assetType when the query returns no rows.
            if (!cache.isEmpty()) {
                IDataCursor inCur = pipeline.getCursor();
				inCur.insertAfter(assetType, cache);
				inCur.destroy();
            }

        }
        catch (SQLException sqlex) {
            // The connection returned by handleSQLException replaces the old one, so the finally
            // block releases the returned connection; the original exception is then rethrown
            // unchanged.
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        }
        finally {
        	SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }

}
