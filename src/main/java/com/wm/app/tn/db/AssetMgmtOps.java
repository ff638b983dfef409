/*
 * Finds, for one asset given by its asset ID, the other assets that refer to it, and returns each
 * referrer as an IData record. Each public method parses the asset ID with
 * RepoToRuntimeUtil.parseAsset and takes element 1 as its lookup key. It then gathers referrers
 * from named SQL statements in SQLStatements, from the routing rules loaded by RROperations, from
 * the BizDocTypeStore, or from QueueOperations. Every record carries type, id, name, parentId and
 * path, where id and name come from RepoToRuntimeUtil. Methods that borrow a Datastore connection
 * close the last result set, release the statement and return the connection in a finally block.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.deployer.RepoToRuntimeUtil;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.EnvelopeData;
import com.wm.app.tn.doc.FFDocType;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.tpa.TPA;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class AssetMgmtOps {

    /**
     * This method will retrieve all reference to a profile from a passed contactType ID.
     * @param   String assetId
     * @return  List<IData>
     */
    public static List<IData> getContactTypeReferences(String assetId) throws Exception {

        // Records are added in result-set order. A key with no referring partner gives an empty
        // list, and the method never returns null.
        List<IData> references = new ArrayList<IData>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String[] assetInfo = null;
        String[] assetName = null;
        String assetType = null;
        // This one-element path array is created once and the same instance goes into every record
        // of this method, because every record here has type partner.
        String[] path = new String[1];
        
        try {
            // The connection is taken before the asset ID is parsed, so a parse failure still
            // reaches the finally block, which hands the connection back.
            conn = Datastore.getConnection();
            // Only element 1 of the parsed asset is used, as the contact type key. The asset ID
            // must parse into at least two elements, or an ArrayIndexOutOfBoundsException is
            // thrown.
            assetInfo = RepoToRuntimeUtil.parseAsset(assetId);
            String contactType = assetInfo[1];

            assetType = "partner";
            path[0] = assetType;
			// The statement key is built from the asset type, so it resolves to
			// "contacttype.references.partner".
			pstmt = SQLStatements.prepareStatement(conn, "contacttype.references."+assetType);
			// The key is bound as an integer, so a non-numeric contact type throws
			// NumberFormatException before the query runs. That is not a SQLException, so it skips
			// the catch, but the finally block still frees the connection.
			pstmt.setInt(1, Integer.valueOf(contactType));
			rs = pstmt.executeQuery();
			while(rs.next()) {
				// A partner name has two parts, the corporation name and then the org unit name,
				// and both go to the ID helper and the display-name helper.
				assetName = new String[2];
				String partnerId = rs.getString(1);
                Profile profile = ProfileStore.getProfile(partnerId);
                // Partners whose corporation is flagged as deleted are left out of the list.
                if(profile.getCorporation().isDeleted())
                    continue;
				assetName[0] = profile.getCorporation().getCorporationName();
				assetName[1] = profile.getCorporation().getOrgUnitName();
				// The ID helper receives the type, the raw partner ID from the row and the name
				// parts. The display name is built from the type and the name parts only.
				String id = RepoToRuntimeUtil.generateAssetID(assetType, partnerId, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				// parentId links each record back to the asset that was queried, so the caller can
				// attach the records under it.
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);
				
				references.add(iData);
			}
        } catch(SQLException sqlex) {
            // The connection returned by handleSQLException replaces the local one. The finally
            // block releases that returned value and skips the release if it is null.
            conn = Datastore.handleSQLException(conn, sqlex);
            // The original exception is rethrown after Datastore has handled it.
            throw sqlex;
        } finally {
            // Resources are closed in this order: result set, then statement, then connection.
            if (rs != null)
                rs.close();

            SQLStatements.releaseStatement(pstmt);

            if (conn != null)
                Datastore.releaseConnection(conn);
        }

        return references;
    }
	
	/**
     * This method will retrieve all reference to document type from a passed doc attribute ID
     * Only check for document type layer, no check for folder. 
     * @param   String assetId
     * @return  List<IData>
     */
    public static List<IData> getDocAttributeReferences(String assetId) throws Exception {

        List<IData> references = new ArrayList<IData>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String[] assetInfo = null;
        String[] assetName = null;
        String assetType = null;
        String[] path = new String[1];
        
        try {
            conn = Datastore.getConnection();
            assetInfo = RepoToRuntimeUtil.parseAsset(assetId);
            // The attribute key is bound as a string, unlike the integer-keyed contact type and ID
            // type lookups.
            String attributeId = assetInfo[1];

            assetType = "documenttype";
            path[0] = assetType;
			// Here the statement key is a fixed string rather than one built from the asset type.
			pstmt = SQLStatements.prepareStatement(conn, "docattr.references.doctype");
			pstmt.setString(1,attributeId);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				// A document type name has a single part.
				assetName = new String[1];
				String docTypeID = rs.getString(1);
                // Each row's first column is a document type ID, resolved through BizDocTypeStore
                // only to read its name for the record.
                BizDocType docType = BizDocTypeStore.get(docTypeID,false);
				assetName[0] = docType.getName();
				
				String id = RepoToRuntimeUtil.generateAssetID(assetType, docTypeID, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);
				
				references.add(iData);
			}
        } catch(SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (rs != null)
                rs.close();

            SQLStatements.releaseStatement(pstmt);

            if (conn != null)
                Datastore.releaseConnection(conn);
        }

        return references;
    }
	
	/**
     * This method will retrieve all archive schedules, processing rules and DLS rules
     * referencing a passed doc type ID.
     * Only check for document type layer, no check for folder. 
     * @param   String assetId
     * @return  List<IData>
     */
    public static List<IData> getDocTypeReferences(String assetId) throws Exception {

        // Records come in a fixed order: archive schedules first, then processing rules, then DLS
        // rules.
        List<IData> references = new ArrayList<IData>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String[] assetInfo = null;
        String[] assetName = null;
        String assetType = null;
        String[] path = new String[1];
        
        try {
            conn = Datastore.getConnection();
            assetInfo = RepoToRuntimeUtil.parseAsset(assetId);
            String docTypeId = assetInfo[1];

            assetType = "archiveschedule";
            // Each section creates its own path array, so every entry keeps the path of its own
            // type.
            path[0] = assetType;
			// Resolves to "doctype.references.archiveschedule". Each row's first column is a
			// service name, which serves as both the ID part and the only name part.
			pstmt = SQLStatements.prepareStatement(conn, "doctype.references."+assetType);
			pstmt.setString(1, docTypeId);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				assetName = new String[1];
				String serviceName = rs.getString(1);
				assetName[0] = serviceName;
				
				String id = RepoToRuntimeUtil.generateAssetID(assetType, serviceName, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);
				
				references.add(iData);
			}
			
			// The archive-schedule statement is released here so that pstmt can be reused for the
			// DLS query. The finally block releases only the last statement.
			SQLStatements.releaseStatement(pstmt);
			
			assetType = "processingrule";
            path = new String[1];
            path[0] = assetType;
			// Processing rules come from RROperations.loadAll, not from SQL, and are matched in
			// memory.
			RoutingRuleList ruleList = RROperations.loadAll();
            Enumeration en = ruleList.elements();
			RoutingRule rule = null;
            while(en.hasMoreElements()) {
                rule = (RoutingRule)en.nextElement();
				// A rule lists the document types it applies to. A rule with a null or empty list
				// is skipped.
				String[] docTypes = rule.getMessageType();
				if(docTypes != null && docTypes.length > 0) {
					for(int i=0; i<docTypes.length; i++)
					{
						// Each listed entry is resolved through BizDocTypeStore and compared by ID
						// with the requested one. Entries that resolve to null are ignored.
						BizDocType docType = BizDocTypeStore.get(docTypes[i]);
						if(docType != null && docType.getId().equals(docTypeId))
						{
							assetName = new String[1];
							String ruleId = rule.getID();
							assetName[0] = rule.getName();
							String id = RepoToRuntimeUtil.generateAssetID(assetType, ruleId, assetName);
							String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
							IData iData = IDataFactory.create();
							IDataCursor cur = iData.getCursor();
							cur.insertAfter("type", assetType);
							cur.insertAfter("id", id);
							cur.insertAfter("name", assetDisplayName);
							cur.insertAfter("parentId", assetId);
							cur.insertAfter("path", path);

							references.add(iData);
							// Stopping at the first match keeps a rule from being listed twice
							// when several of its entries resolve to the same document type. For
							// example, two entries that both resolve to document type X give one
							// record for that rule.
							break;
						}
					}
				}
            }
			
			// DLS rule IDs come from "doctype.references.dls", and each rule's name is looked up
			// separately through DLSOperations.getRuleName.
			assetType = "dls";
            path = new String[1];
            path[0] = assetType;
			pstmt = SQLStatements.prepareStatement(conn, "doctype.references."+assetType);
			pstmt.setString(1, docTypeId);
			// rs is reassigned here, so the finally block closes this last result set.
			rs = pstmt.executeQuery();
			while(rs.next()) {
				assetName = new String[1];
				String dlsRuleId = rs.getString(1);
				assetName[0] = DLSOperations.getRuleName(dlsRuleId);
				String id = RepoToRuntimeUtil.generateAssetID(assetType, dlsRuleId, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);
				
				references.add(iData);
			}
        } catch(SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (rs != null)
                rs.close();

            SQLStatements.releaseStatement(pstmt);

            if (conn != null)
                Datastore.releaseConnection(conn);
        }

        return references;
    }
	
	/**
     * This method will retrieve all reference to a profile from a passed id type ID or all document types. 
     * Do not try to check the references for the folder. 
     * @param   String assetId
     * @return  List<IData>
     */
    public static List<IData> getIDTypeReferences(String assetId) throws Exception {

        // Partner records come first and document-type records second, so one ID type can give
        // both kinds.
        List<IData> references = new ArrayList<IData>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String[] assetInfo = null;
        String[] assetName = null;
        String assetType = null;
        String[] path = new String[1];
        
        try {
            conn = Datastore.getConnection();
            assetInfo = RepoToRuntimeUtil.parseAsset(assetId);
            String idtype = assetInfo[1];

            assetType = "partner";
            // The path holds the literal "partner", the same value as assetType.
            path[0] = "partner";
			pstmt = SQLStatements.prepareStatement(conn, "idtype.references."+assetType);
			// The ID type key is bound as an integer, so a non-numeric key throws
			// NumberFormatException, which is not caught by the SQLException handler.
			pstmt.setInt(1, Integer.valueOf(idtype));
			rs = pstmt.executeQuery();
			while(rs.next()) {
				assetName = new String[2];
				String partnerId = rs.getString(1);
                Profile profile = ProfileStore.getProfile(partnerId);

				if(profile.getCorporation().isDeleted())
					continue;
				
				assetName[0] = profile.getCorporation().getCorporationName();
				assetName[1] = profile.getCorporation().getOrgUnitName();
				String id = RepoToRuntimeUtil.generateAssetID(assetType, partnerId, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);
				
				references.add(iData);
			}

			// A fresh path array keeps the partner records' path as "partner" while document-type
			// records get "documenttype".
			assetType = "documenttype";
            path = new String[1];
            path[0] = assetType;
			BizDocType type = null;
			// Every type ID from BizDocTypeStore.list(true) is scanned in memory, and each is
			// loaded with get(id, true). This part uses no SQL.
			String[] typeIDs = BizDocTypeStore.list(true);
			for(int i=0; i<typeIDs.length;i++) {
				type = BizDocTypeStore.get(typeIDs[i], true);
				
				// senderIdtype is reset for each document type, so a sender match on one type
				// cannot suppress a receiver match on the next.
				String senderIdtype = null;
				if(type instanceof XMLDocType) {
					// For XML document types, the ID type is the argument of the attribute
					// transform on the SenderID envelope field. A missing field, transform or
					// argument means no match.
					EnvelopeData data = ((XMLDocType)type).getEnvelopeData("SenderID");
					if(data != null) {
						BizDocAttributeTransform transform = data.getAttributeTransform();
						if(transform != null && transform.getArg() != null) {
							// The argument is compared as text through toString against the parsed
							// key, so key "5" matches only an argument whose string form is
							// exactly "5".
							String idType = transform.getArg().toString();
							// senderIdtype is recorded even when it does not match, so the
							// receiver check below can tell whether a sender record was already
							// added for this type.
							senderIdtype = idType;
							
							if(idtype.equals(idType))
							{
								assetName = new String[1];
								String docTypeID = type.getId();
								assetName[0] = type.getName();
								String id = RepoToRuntimeUtil.generateAssetID(assetType, docTypeID, assetName);
								String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
								IData iData = IDataFactory.create();
								IDataCursor cur = iData.getCursor();
								cur.insertAfter("type", assetType);
								cur.insertAfter("id", id);
								cur.insertAfter("name", assetDisplayName);
								cur.insertAfter("parentId", assetId);
								cur.insertAfter("path", path);
								
								references.add(iData);
							}
						}
					}
					
					// The same envelope lookup is repeated for the ReceiverID field.
					data = ((XMLDocType)type).getEnvelopeData("ReceiverID");
					if(data != null) {
						BizDocAttributeTransform transform = data.getAttributeTransform();
						if(transform != null && transform.getArg() != null) {
							// Example: with key "5", a sender argument of "5" adds the record and
							// sets senderIdtype to "5", so a receiver argument of "5" fails the
							// test and the type appears once. With a sender argument of "3", the
							// receiver adds it.
							String idType = transform.getArg().toString();
							// skip it if the senderid already reference to it. 
							if(idtype.equals(idType) && !idType.equals(senderIdtype))
							{
								assetName = new String[1];
								String docTypeID = type.getId();
								assetName[0] = type.getName();
								String id = RepoToRuntimeUtil.generateAssetID(assetType, docTypeID, assetName);
								String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
								IData iData = IDataFactory.create();
								IDataCursor cur = iData.getCursor();
								cur.insertAfter("type", assetType);
								cur.insertAfter("id", id);
								cur.insertAfter("name", assetDisplayName);
								cur.insertAfter("parentId", assetId);
								cur.insertAfter("path", path);
								
								references.add(iData);
							}
						}
					}
				}
				
				// Flat-file document types keep SenderID and ReceiverID as system attributes, read
				// through getSystemAttribute rather than through envelope data.
				if(type instanceof FFDocType) {
					senderIdtype = null;
					// A missing SenderID system attribute, or one with no argument, adds nothing
					// and leaves senderIdtype null.
					BizDocAttributeTransform transform = ((FFDocType)type).getSystemAttribute("SenderID");
					if(transform != null && transform.getArg() != null) {
						String idType = transform.getArg().toString();
						senderIdtype = idType;
						if(idtype.equals(idType))
						{
							assetName = new String[1];
							String docTypeID = type.getId();
							assetName[0] = type.getName();
							String id = RepoToRuntimeUtil.generateAssetID(assetType, docTypeID, assetName);
							String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
							IData iData = IDataFactory.create();
							IDataCursor cur = iData.getCursor();
							cur.insertAfter("type", assetType);
							cur.insertAfter("id", id);
							cur.insertAfter("name", assetDisplayName);
							cur.insertAfter("parentId", assetId);
							cur.insertAfter("path", path);
							
							references.add(iData);
						}
					}
					// The ReceiverID system attribute is checked on its own terms, and a matching
					// argument adds a document-type record.
					BizDocAttributeTransform transform1 = ((FFDocType)type).getSystemAttribute("ReceiverID");
					if(transform1 != null && transform1.getArg() != null) {
						String idType = transform1.getArg().toString();
						senderIdtype = idType;
						
						if(idtype.equals(idType))
						{
							assetName = new String[1];
							String docTypeID = type.getId();
							assetName[0] = type.getName();
							String id = RepoToRuntimeUtil.generateAssetID(assetType, docTypeID, assetName);
							String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
							IData iData = IDataFactory.create();
							IDataCursor cur = iData.getCursor();
							cur.insertAfter("type", assetType);
							cur.insertAfter("id", id);
							cur.insertAfter("name", assetDisplayName);
							cur.insertAfter("parentId", assetId);
							cur.insertAfter("path", path);
							
							references.add(iData);
						}
					}
				}
			}
			
        } catch(SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            // In this method only the partner query opens a result set and a statement, so those
            // are what the finally block frees.
            if (rs != null)
                rs.close();

            SQLStatements.releaseStatement(pstmt);

            if (conn != null)
                Datastore.releaseConnection(conn);
        }

        return references;
    }
	
	/**
     * This method will retrieve all reference to profile from a passed field definition ID.
     * @param   String assetId
     * @return  List<IData>
     */
    public static List<IData> getFieldDefinitionReferences(String assetId) throws Exception {

        List<IData> references = new ArrayList<IData>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String[] assetInfo = null;
        String[] assetName = null;
        String assetType = null;
        String[] path = new String[1];
        
        try {
            conn = Datastore.getConnection();
            assetInfo = RepoToRuntimeUtil.parseAsset(assetId);
            // The field key is bound as a string in "fielddefinition.references.partner".
            String fieldId = assetInfo[1];

            assetType = "partner";
            path[0] = assetType;
			pstmt = SQLStatements.prepareStatement(conn, "fielddefinition.references."+assetType);
			pstmt.setString(1,fieldId);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				// Partner names again have two parts: the corporation name and the org unit name.
				assetName = new String[2];
				String partnerId = rs.getString(1);
                Profile profile = ProfileStore.getProfile(partnerId);

				// Deleted corporations are skipped, as in the other partner lookups.
				if(profile.getCorporation().isDeleted())
					continue;
				
				assetName[0] = profile.getCorporation().getCorporationName();
				assetName[1] = profile.getCorporation().getOrgUnitName();
				String id = RepoToRuntimeUtil.generateAssetID(assetType, partnerId, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);
				
				references.add(iData);
			}
        } catch(SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (rs != null)
                rs.close();

            SQLStatements.releaseStatement(pstmt);

            if (conn != null)
                Datastore.releaseConnection(conn);
        }

        return references;
	}
	
	/**
     * This method will retrieve all reference to field definition from a passed field group ID 
     * @param   String assetId
     * @return  List<IData>
     */
    public static List<IData> getFieldGroupReferences(String assetId) throws Exception {

        List<IData> references = new ArrayList<IData>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String[] assetInfo = null;
        String[] assetName = null;
        String assetType = null;
        String[] path = new String[1];
        
        try {
            conn = Datastore.getConnection();
            assetInfo = RepoToRuntimeUtil.parseAsset(assetId);
            String fieldGrpId = assetInfo[1];

            // Field definitions referring to the group are listed with type fielddefinition.
            assetType = "fielddefinition";
            path[0] = assetType;
			pstmt = SQLStatements.prepareStatement(conn, "fieldgroup.references."+assetType);
			// The group key is bound as an integer, so a non-numeric key throws
			// NumberFormatException before the query runs.
			pstmt.setInt(1,Integer.valueOf(fieldGrpId));
			rs = pstmt.executeQuery();
			while(rs.next()) {
				// The query supplies everything needed. Column 1 is the field ID, column 2 the
				// field name and column 3 the group name, so no store lookup is made per row.
				assetName = new String[2];
				String fieldID = rs.getString(1);
				String fieldName = rs.getString(2);
				String grpName = rs.getString(3);
				// The name parts are the field name followed by the group name.
				assetName[0] = fieldName;
				assetName[1] = grpName;
				
				String id = RepoToRuntimeUtil.generateAssetID(assetType, fieldID, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);
				
				references.add(iData);
			}
        } catch(SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (rs != null)
                rs.close();

            SQLStatements.releaseStatement(pstmt);

            if (conn != null)
                Datastore.releaseConnection(conn);
        }

        return references;
    }
	
	/**
     * This method will retrieve all reference to a partner from a passed partner(profile) ID. 
     * Do not check references for folder
     * @param   String assetId
     * @return  List<IData>
     */
    public static List<IData> getPartnerReferences(String assetId) throws Exception {

        // Records come in a fixed order: processing rules, TPAs, DLS rules, then archive
        // schedules.
        List<IData> references = new ArrayList<IData>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String[] assetInfo = null;
        String[] assetName = null;
        String assetType = null;
        String[] path = new String[1];
        
        try {
            conn = Datastore.getConnection();
            assetInfo = RepoToRuntimeUtil.parseAsset(assetId);
            String partnerId = assetInfo[1];

			assetType = "processingrule";
            path[0] = assetType;
			// Every routing rule is loaded, and its sender and receiver lists are merged with
			// mergeIDs before the comparison. A partner named on both sides therefore still gives
			// one record for the rule.
			RoutingRuleList ruleList = RROperations.loadAll();
            Enumeration en = ruleList.elements();
			RoutingRule rule = null;
            while(en.hasMoreElements()) {
                rule = (RoutingRule)en.nextElement();
				String[] sender = rule.getSender();
				String[] receiver = rule.getReceiver();
				String[] partners = mergeIDs(sender, receiver);
				
				if(partners != null && partners.length > 0) {
					for(int k=0; k<partners.length; k++)
					{
						// This is an exact string comparison. The merged IDs are trimmed, but the
						// partner ID taken from the asset is compared as parsed.
						if(partnerId.equals(partners[k]))
						{
							assetName = new String[1];
							String ruleId = rule.getID();
							assetName[0] = rule.getName();
							String id = RepoToRuntimeUtil.generateAssetID(assetType, ruleId, assetName);
							String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
							IData iData = IDataFactory.create();
							IDataCursor cur = iData.getCursor();
							cur.insertAfter("type", assetType);
							cur.insertAfter("id", id);
							cur.insertAfter("name", assetDisplayName);
							cur.insertAfter("parentId", assetId);
							cur.insertAfter("path", path);

							references.add(iData);
							// Stopping at the first match lists each rule at most once.
							break;
						}
					}
				}
            }

			assetType = "tpa";
            path = new String[1];
            path[0] = assetType;
			// Resolves to "partner.references.tpa", and the partner ID is bound to both of the
			// statement's two parameters.
			pstmt = SQLStatements.prepareStatement(conn, "partner.references."+assetType);
			pstmt.setString(1,partnerId);
			pstmt.setString(2,partnerId);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				// A TPA name has five parts: 0 is the TPA name from column 2, 1 the sender
				// corporation, 2 the sender org unit, 3 the receiver corporation and 4 the
				// receiver org unit.
				assetName = new String[5];
				String tpaID = rs.getString(1);
				assetName[0] = rs.getString(2); // tpa name
				// Each TPA is loaded by ID through TPAOps only to read the partner names on both
				// sides.
				TPA tpa = TPAOps.getTPAByID(tpaID);
				assetName[1] = tpa.getSenderCorpName();
				assetName[3] = tpa.getReceiverCorpName();
				// A missing org unit name is replaced with a single space, so the two org unit
				// slots are never null when passed to the helpers.
				if(tpa.getSenderOrgUnitName() != null)
					assetName[2] = tpa.getSenderOrgUnitName();
				else
					assetName[2] = " ";
				if(tpa.getReceiverOrgUnitName() != null)
					assetName[4] = tpa.getReceiverOrgUnitName();
				else
					assetName[4] = " ";
					
				String id = RepoToRuntimeUtil.generateAssetID(assetType, tpaID, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);
				
				references.add(iData);
			}

			// The TPA statement is released before pstmt is reassigned for the DLS query.
			SQLStatements.releaseStatement(pstmt);
			
			assetType = "dls";
            path = new String[1];
            path[0] = assetType;
			// The DLS statement key is a fixed string, with the partner ID bound to its single
			// parameter.
			pstmt = SQLStatements.prepareStatement(conn, "partner.references.DLS");
			pstmt.setString(1, partnerId);
			rs = pstmt.executeQuery();
			
			while(rs.next()) {
				assetName = new String[1];
				String dlsRuleID = rs.getString(1);
				// Only the DLS rule ID comes from the row. Its name is fetched through
				// DLSOperations for each row.
				assetName[0] = DLSOperations.getRuleName(dlsRuleID);
				String id = RepoToRuntimeUtil.generateAssetID(assetType, dlsRuleID, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);

				references.add(iData);
            }

			// The DLS statement is released before pstmt is reused for the archive-schedule query.
			SQLStatements.releaseStatement(pstmt);
			
			assetType = "archiveschedule";
            path = new String[1];
            path[0] = assetType;
			// The partner ID is bound to both parameters. Each row's first column is a service
			// name used as both the ID part and the name.
			pstmt = SQLStatements.prepareStatement(conn, "partner.references.ArchiveSchedule");
			pstmt.setString(1, partnerId);
			pstmt.setString(2, partnerId);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				assetName = new String[1];
				String serviceName = rs.getString(1);
				assetName[0] = serviceName;
				
				String id = RepoToRuntimeUtil.generateAssetID(assetType, serviceName, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);
				
				references.add(iData);
			}
        } catch(SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (rs != null)
                rs.close();

            SQLStatements.releaseStatement(pstmt);

            if (conn != null)
                Datastore.releaseConnection(conn);
        }

        return references;
    }
	
	/**
     * This method will retrieve all partners referencing a passed profile group ID. 
     * @param   String assetId
     * @return  List<IData>
     */
    public static List<IData> getProfileGroupreferences(String assetId) throws Exception {

        List<IData> references = new ArrayList<IData>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String[] assetInfo = null;
        String[] assetName = null;
        String assetType = null;
        String[] path = new String[1];
        
        try {
            conn = Datastore.getConnection();
            assetInfo = RepoToRuntimeUtil.parseAsset(assetId);
            // The profile group key is bound as a string.
            String profileGrpID = assetInfo[1];

            assetType = "partner";
            path[0] = assetType;
			pstmt = SQLStatements.prepareStatement(conn, "profilegroup.references."+assetType);
			pstmt.setString(1,profileGrpID);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				assetName = new String[2];
				String partnerId = rs.getString(1);
                Profile profile = ProfileStore.getProfile(partnerId);

				// Partners whose corporation is deleted are dropped.
				if(profile.getCorporation().isDeleted())
					continue;
				
				assetName[0] = profile.getCorporation().getCorporationName();
				assetName[1] = profile.getCorporation().getOrgUnitName();
				String id = RepoToRuntimeUtil.generateAssetID(assetType, partnerId, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);
				
				references.add(iData);
			}
        } catch(SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (rs != null)
                rs.close();

            SQLStatements.releaseStatement(pstmt);

            if (conn != null)
                Datastore.releaseConnection(conn);
        }

        return references;
    }
	
	/**
	 * Retrieve references from Queue to Partner 
	 * @param   String assetId	 
	 * @return  List<IData>
	 * @throws Exception 
	 */
	
	public static List<IData> getQueueReferences(String assetId) throws Exception {
		
		// Unlike the other lookups, this one opens no database connection. Dependent profile IDs
		// come from QueueOperations.getDependentProfiles.
		List<IData> references = new ArrayList<IData>();

		String[] assetInfo = null;
		String[] assetName = null;
		String assetType = null;
		String[] path = new String[1];

		try {

			assetInfo = RepoToRuntimeUtil.parseAsset(assetId);
			// Element 1 of the parsed asset is the queue key passed to QueueOperations.
			String queue = assetInfo[1];
			String[] profiles = QueueOperations.getDependentProfiles(queue);
			assetType = "partner";
			path[0] = "partner";

			for (String partnerID : profiles) {
				assetName = new String[2];
				Profile profile = ProfileStore.getProfile(partnerID);

				// Only partners whose corporation is not deleted are added, the same rule as in
				// the SQL-based partner lookups.
				if (!profile.getCorporation().isDeleted()) {

					assetName[0] = profile.getCorporation().getCorporationName();
					assetName[1] = profile.getCorporation().getOrgUnitName();
					String id = RepoToRuntimeUtil.generateAssetID(assetType, partnerID, assetName);
					String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
					IData iData = IDataFactory.create();
					IDataCursor cur = iData.getCursor();
					cur.insertAfter("type", assetType);
					cur.insertAfter("id", id);
					cur.insertAfter("name", assetDisplayName);
					cur.insertAfter("parentId", assetId);
					cur.insertAfter("path", path);

					references.add(iData);
				}

			}
		} catch (SQLException sqlex) {

			// The exception is rethrown unchanged, since there is no connection to hand to
			// Datastore.
			throw sqlex;
		}

		return references;
	}
	
	/**
	 * This method will retrieve all references from a passed processing rule
	 * @param   String assetId
	 * @return  List<IData>
	 * @exception Exception
	 */
    public static List<IData> getProcessingruleReferences(String assetId) throws Exception {

        // For a processing rule, only DLS rules are checked as referrers.
        List<IData> references = new ArrayList<IData>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String[] assetInfo = null;
        String[] assetName = null;
        String assetType = null;
        String[] path = new String[1];
        
        try {
            conn = Datastore.getConnection();
            assetInfo = RepoToRuntimeUtil.parseAsset(assetId);
            String ruleID = assetInfo[1];
			
			assetType = "dls";
            path[0] = assetType;
			// Binds the rule ID as a string. Each row's first column is a DLS rule ID, whose name
			// is looked up through DLSOperations.
			pstmt = SQLStatements.prepareStatement(conn, "procrule.references.dls");
			pstmt.setString(1,ruleID);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				assetName = new String[1];
				String dlsRuleId = rs.getString(1);
				assetName[0] = DLSOperations.getRuleName(dlsRuleId);
				String id = RepoToRuntimeUtil.generateAssetID(assetType, dlsRuleId, assetName);
				String assetDisplayName = RepoToRuntimeUtil.getListAssetDisplayName(assetType, assetName);
				IData iData = IDataFactory.create();
				IDataCursor cur = iData.getCursor();
				cur.insertAfter("type", assetType);
				cur.insertAfter("id", id);
				cur.insertAfter("name", assetDisplayName);
				cur.insertAfter("parentId", assetId);
				cur.insertAfter("path", path);
				
				references.add(iData);
            }
        } 
		catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } 
		finally {
            if (rs != null)
                rs.close();

            SQLStatements.releaseStatement(pstmt);

            if (conn != null)
                Datastore.releaseConnection(conn);
        }

        return references;
    }
   
    /**
     * Merges two ID arrays, skipping blank entries and IDs of the second array
     * that are already present.
     */
    private static String[] mergeIDs(String[] internalIDs, String[] ids) {
        // Entries of the first array come first, in their own order, followed by new entries of
        // the second array.
        String[] temp = null;
        ArrayList<String> list = new ArrayList<String>();
        String idToAdd = null;

        // Each non-null entry of the first array is trimmed and kept if it is not empty.
        // Duplicates within this array are not removed.
        if (internalIDs != null) {
            for (int i = 0; i < internalIDs.length; i++) {
                if (internalIDs[i] != null) {
                    idToAdd = internalIDs[i].trim();
                    if (idToAdd.length() != 0) {
                        list.add(idToAdd);
                    }
                }
            }
        }

        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] != null) {
                    idToAdd = ids[i].trim();
                    // Entries of the second array are also trimmed, and each is added only if it
                    // is not already in the list. Example: sender {" A ", "", "B"} and receiver
                    // {"A", null, "C"} give {"A", "B", "C"}.
                    if ((idToAdd.length() != 0) && (!list.contains(idToAdd))) {
                        list.add(idToAdd);
                    }
                }
            }
        }

        // Two null arrays give an empty array, not null, so callers can check its length directly.
        temp = new String[list.size()];
        list.toArray(temp);
        return temp;
    }
	
	/**
	 * Builds a Hashtable that maps each value's string form back to its key. Keys must be Strings,
	 * or the cast throws ClassCastException. When two keys share a value string, the key
	 * enumerated later wins. Example: {"a"->1, "b"->2} gives {"1"->"a", "2"->"b"}.
	 */
	static Hashtable reverseHash (Hashtable in) {
      Hashtable out = new Hashtable();

      for (Enumeration e = in.keys(); e.hasMoreElements();) {
         String key = (String)e.nextElement();
         // A Hashtable never holds null values, so in.get(key) returns a value for every
         // enumerated key.
         out.put(in.get(key).toString(), key);
      }
      return out;
    }
}
