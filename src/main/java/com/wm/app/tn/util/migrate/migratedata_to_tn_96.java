/*
 * Upgrades the TN database and configuration in place to the 9.6 layout, choosing which steps to
 * run from the version being migrated from. migrateToTN96 turns off database event logging,
 * enables the cache export utility, deletes one caching config file, starts the embedded runtime
 * from the installation directory and opens the single connection kept in the static conn field.
 * Every private step reads that field and the install path, and each SQL statement issued through
 * conn stays pending until the one commit at the end. The steps run in a fixed order for each
 * source version, and any failure reaches the caller as a MigrationException after the connection
 * is released and the runtime shut down.
 */
package com.wm.app.tn.util.migrate;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.tn.cache.EHCacheManager;
import com.wm.app.tn.data.ImportMessage;
import com.wm.app.tn.db.BDTypeOperations;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.Embedded;
import com.wm.app.tn.db.EventOperations;
import com.wm.app.tn.db.Import;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.FFDocType;
import com.wm.app.tn.doc.UnknownDocType;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.onboarding.TemplateUtils;
import com.wm.app.tn.profile.LookupStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Files;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class migratedata_to_tn_96 {
	
	/**
	 * Shared by every private step and assigned only in migrateToTN96; the steps open no
	 * connection of their own, so they can run only after it is set there.
	 */
	private static Connection conn = null;
	/**
	 * Installation root that the steps use to build the paths to properties.cnf and
	 * packages/WmTN/bin/init.xml.
	 */
	private static String server_dir = null;

			
	/**
	 * Requires a non-null source version that exactly matches one of the listed strings; any other
	 * value records error 7010 and throws.
	 */
	public static void	migrateToTN96(String installationDir, String tnFromVersion)
		throws MigrationException {
		
		// This check sits before the try block, so a null version fails before anything has been
		// started or needs releasing.
		if (tnFromVersion == null) {
			MigrationUtil.recordError(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7011", null);
			throw new MigrationException(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7011"));
		}
		// Records that Embedded.init succeeded, so the finally block shuts the runtime down only
		// if it was started.
		boolean init = false;
		try {
			EventOperations.setDbLogging(false);
			server_dir = installationDir;
			
			EHCacheManager.enableExportUtil(true, server_dir);
			
			String cfgFileNm = "ZallaDor-IS-TN.xml";
			File cfgFile = new File(server_dir + File.separator + "config"
					+ File.separator + "Caching" + File.separator + cfgFileNm);

			// The cache configuration file is deleted before Embedded.init runs, so the runtime
			// starts without it.
			Files.rmrf(cfgFile);

			Embedded.init(new File(server_dir));
			init = true;
			
			String tnVersion = tnFromVersion;
			
			conn = Datastore.getConnection();
			// With auto-commit off, updates made through conn are held until the single commit
			// below; if a step throws, that commit is never reached.
			conn.setAutoCommit(false);
			
			// Older source versions run more steps. For example, "7.1.2" runs the permission and
			// profile-group migrations, then the BizDocType updates, then the onboarding import,
			// while "8.2.1" runs only the onboarding import. The 6.1 and 6.5 branches are
			// identical.
			if (tnVersion.equals("6.1")){
				//create entries in PartnerUser for the partner IDs of the default ID type
				createPartnerUsers();
				
				//rename rules sharing the same name
				updateRuleNames();
				
				//update BIZDOCTYPEDEF table with BDTYPE for existing BizDocTypes
				updateBizDocTypeDefWithType();
				
				//install missing system attributes and update the correlations of existing BizDocTypes
				updateSystemAttributesForBizDocType();
				
				// Each branch that imports onboarding data does so as its last step, after any
				// BizDocType changes.
				importOnboardingData();
			} else if (tnVersion.equals("6.5")) {
				//create entries in PartnerUser for the partner IDs of the default ID type
				createPartnerUsers();
				
				//rename rules sharing the same name
				updateRuleNames();

				
				//update BIZDOCTYPEDEF table with BDTYPE for existing BizDocTypes
				updateBizDocTypeDefWithType();
				
				//install missing system attributes and update the correlations of existing BizDocTypes
				updateSystemAttributesForBizDocType();
				
				importOnboardingData();
			} else if (tnVersion.equals("7.1.2")) {
				//convert the fp_cprof permission in RBAFunctionalPrivileges to DLS permissions
				//For each Role holding fp_cprof, select DLSRuleRoleID from DLSRuleRole where RoleName = ?
				//for each RuleRoleID lacking cprof, add the cprof, EPS and EEXID permissions
				migrateCreateProfilePermissions();
				
				//get all criteria in DLSProfileGroupCriteria
				//GroupID, DLSRuleID
				//get all partnerID from the members of each profile group
				//add these partners to the rule id from DLSProfileGroupCriteria
				//DELETE FROM DLSProfileGroupCriteria
				migrateDLSProfileGroupCriteria();
				
				//update BIZDOCTYPEDEF table with BDTYPE for existing BizDocTypes
				updateBizDocTypeDefWithType();
				
				//install missing system attributes and update the correlations of existing BizDocTypes
				updateSystemAttributesForBizDocType();
				
				importOnboardingData();
			} else if (tnVersion.equals("8.0.1")) {				
				//update BIZDOCTYPEDEF table with BDTYPE for existing BizDocTypes
				updateBizDocTypeDefWithType();
				
				//install missing system attributes and update the correlations of existing BizDocTypes
				updateSystemAttributesForBizDocType();
				
				importOnboardingData();
			} else if (tnVersion.equals("8.2.1")) {
				importOnboardingData();
			} else if (tnVersion.equals("8.2.2")) {
				importOnboardingData();
			} else if (tnVersion.equals("9.0.1") || tnVersion.equals("9.5.1")) {
				// do nothing.
			} else {
				MigrationUtil.recordError(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7010", new String[] { tnVersion });
				throw new MigrationException(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7010", new String[] {tnVersion} ));
			}
			
			// The only commit, so work done through conn by all steps becomes durable together
			// here.
			conn.commit();
			
			MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7012");
		} catch (Throwable t) {
			// Every failure, including a MigrationException thrown by a step, is rewrapped, and
			// only its localized message text is carried forward.
			throw new MigrationException(t.getLocalizedMessage());
		} finally {
			// Runs even when the failure came before getConnection, in which case conn may still
			// be null.
			Datastore.releaseConnection(conn);
			if (init)
				Embedded.shutdown();
		}
	}
	
	/**
	 * Prints message 7002 and performs no migration.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7002", null));
	}
	
	/**
	 * For every partner ID of the default ID type, except IDs belonging to the partner marked
	 * Self, inserts a PartnerUser row holding the trimmed internal and external IDs, the constant
	 * 1 and the current time.
	 */
	private static void createPartnerUsers() throws SQLException, IOException, MigrationException {
		PreparedStatement queryStmt = null;
		ResultSet rs = null;
		PreparedStatement insertStmt = null;
		PreparedStatement idStmt = null;
		
		try {
			// The migrate/properties.cnf value takes priority; the package config/properties.cnf
			// is read only when that value is null or empty.
			String idtypedesc = getMigratedDefaultIDTypePropertyValue();
			if (idtypedesc == null || idtypedesc.isEmpty()) {
				String config_dir = server_dir + File.separatorChar + "packages"
						+ File.separatorChar + "WmTN" + File.separatorChar
						+ "config";
				File propFile = new File(config_dir, "properties.cnf");
				
				if (!propFile.exists()) {
					MigrationUtil.recordError(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7019", new String[] { propFile.getAbsolutePath() });
					throw new MigrationException(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7019", new String[] { propFile.getAbsolutePath() }));
				}	
				
				if (!propFile.canRead()) {
					MigrationUtil.recordError(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7020", new String[] { propFile.getAbsolutePath() });
					throw new MigrationException(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7020", new String[] { propFile.getAbsolutePath() }));
				}
				
				FileInputStream fis = new FileInputStream(propFile);
				// Loads the file into JVM-wide system properties, so its keys overwrite any
				// same-named properties for the rest of the process.
				System.getProperties().load(fis);
				idtypedesc = System.getProperty("tn.default.idType");
			
				// Falls back to tn.required.idType when the default key is empty. Only a null
				// result fails with 7021, so an empty string goes on to the IDType lookup.
				if (idtypedesc == null || idtypedesc.length() == 0) {
					idtypedesc = System.getProperty("tn.required.idType");
				}
				
				if (idtypedesc == null) {
					MigrationUtil.recordError(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7021", null);
					throw new MigrationException(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7021"));
				}
			}
			
			String myId = null;
			queryStmt = conn.prepareStatement("SELECT PartnerID FROM Partner WHERE Self = ?");
		    SQLWrappers.setBoolean(queryStmt, 1, true);      
			rs = queryStmt.executeQuery();
			
			// When no partner is flagged Self, myId stays null and the ID query below gets no
			// exclusion clause.
			if (rs.next()) {
				myId = rs.getString(1);
				SQLWrappers.close(rs);
				SQLWrappers.close(queryStmt);
			} else {
				myId = null;
			}
							
			int idtype = 0;
			queryStmt = conn.prepareStatement("SELECT Type FROM IDType WHERE Description = ?");
			queryStmt.setString(1, idtypedesc);
			rs = queryStmt.executeQuery();
			
			// The description must match an IDType row exactly; otherwise error 7022 is recorded
			// and the step throws.
			if (rs.next()) {
				idtype = rs.getInt(1);
			} else  {
				MigrationUtil.recordError(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7022", null);
				SQLWrappers.close(rs);
				SQLWrappers.close(queryStmt);
				throw new MigrationException(MigrationUtil.formatMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7022"));
			}
			
			SQLWrappers.close(rs);
			SQLWrappers.close(queryStmt);
			
			insertStmt = conn.prepareStatement("INSERT INTO PartnerUser values(?,?,?,?)");
			
			StringBuffer sql = new StringBuffer(
					"SELECT InternalID, ExternalID FROM PartnerID WHERE IDType = ?");
			
			// The extra parameter is added only for a non-empty myId. For example, with myId "abc"
			// the query ends "AND InternalID <> ?", and the guarded setString below must use the
			// same condition to bind parameter 2.
			if (myId != null && myId.length() > 0) {
				sql.append(" AND InternalID <> ?");
			}
			
			idStmt = conn.prepareStatement(sql.toString());
			idStmt.setInt(1, idtype);
			
			if (myId != null && myId.length() > 0)
				idStmt.setString(2, myId);
			
			rs = idStmt.executeQuery();
			int counter = 0;
			
			MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7023");
			
			while (rs.next()) {
				insertStmt.clearParameters();
				// Both ID columns are trimmed, so a null column value throws, and the catch turns
				// that into a MigrationException.
				insertStmt.setString(1, rs.getString(1).trim());
				insertStmt.setString(2, rs.getString(2).trim());
				insertStmt.setInt(3, 1);
				// Each row gets its own timestamp, taken at the moment it is inserted.
				SQLWrappers.setTimestamp(insertStmt, 4, new Timestamp(System.currentTimeMillis()));
				insertStmt.executeUpdate();
				counter++;
			}
		} catch (Throwable t) {
			throw new MigrationException(t.getLocalizedMessage());
		} finally {
			SQLWrappers.close(rs);
			SQLWrappers.close(idStmt);
			SQLWrappers.close(insertStmt);
		}
	}
	
	/**
	 * Makes processing rule names unique. Rows are sorted by name and then by RuleIndex, so the
	 * first rule keeps its name and later ones are renamed in index order.
	 */
	private static void updateRuleNames() throws SQLException, MigrationException {
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7018");
			stmt = conn.createStatement();
			rs = stmt
					.executeQuery("SELECT RuleName,RuleID FROM ProcessingRule ORDER BY RuleName, RuleIndex");
			pstmt = conn
					.prepareStatement("UPDATE ProcessingRule SET RuleName=? WHERE RuleID=?");
			String name = null;
			String prevname = null;
			int dupcount = 0;
			
			while (rs.next()) {
				name = rs.getString(1);
				// prevname is not advanced for renamed rows, so the suffix keeps counting. For
				// example, three rules named R become R, R_1 and R_2, and a null name never
				// matches and resets the count.
				if (name != null && name.equals(prevname)) {
					pstmt.clearParameters();
					pstmt.setString(1, (name + '_' + ++dupcount));
					pstmt.setString(2, rs.getString(2));
					pstmt.executeUpdate();
					continue;
				}
				dupcount = 0;
				prevname = name;
			}
		} catch (Throwable t) {
			throw new MigrationException(t.getLocalizedMessage());
		} finally {
			SQLWrappers.close(rs);
			SQLWrappers.close(stmt);
			SQLWrappers.close(pstmt);
		}
	}
	
	/**
	 * Replaces the fp_cprof functional privilege with DLS permissions on the DLSRuleRole entries
	 * of every role that held it, then deletes all fp_cprof rows.
	 */
	private static void migrateCreateProfilePermissions() throws SQLException, MigrationException {
		PreparedStatement pstmt = null;
		PreparedStatement selectStmt = null;
		PreparedStatement deleteStmt = null;
		ResultSet rs = null;
		
		try {
			MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7017");
			selectStmt = conn.prepareStatement("SELECT RoleName FROM RBAFunctionalPrivileges WHERE Permission = ?");
			selectStmt.setString(1, "fp_cprof");
			rs = selectStmt.executeQuery();
			// Role names are read fully before the per-role queries, so rs can be reused for those
			// queries.
			Vector<String> roles = new Vector<String>();
			TreeSet<String> set = null;

			while(rs.next()) {
				String role = rs.getString(1);
				roles.add(role);
			}
			rs.close();
			
			if(roles != null && roles.size() > 0) {
				Iterator<String> itr = roles.iterator();
				
				// Collects rule role IDs in sorted order, keeping an ID returned for several roles
				// only once.
				set = new TreeSet<String>();
				
				while(itr.hasNext()) {	
					pstmt = conn.prepareStatement("SELECT DLSRuleRoleID FROM DLSRuleRole WHERE RoleName = ?");
					pstmt.setString(1, itr.next());
					rs = pstmt.executeQuery();
					
					while(rs.next()){
						String role = rs.getString(1);
						set.add(role);
					}
					SQLWrappers.close(rs);
					SQLWrappers.close(pstmt);
				}
			}
			
			if(set != null && set.size() > 0) {
				Iterator<String> itr = set.iterator();
				
				while(itr.hasNext()) {
					String ruleRoleID = itr.next();
					boolean hasPerm = DLSOperations.checkPermAssociation(conn, ruleRoleID, "cprof");
					
					// EPS and EEXID are checked and added only for rule roles that lacked cprof; a
					// rule role that already holds cprof is left unchanged.
					if(!hasPerm) {
						DLSOperations.addPermission(conn, null, ruleRoleID, "cprof");
						
						hasPerm = DLSOperations.checkPermAssociation(conn, ruleRoleID, "EPS");
						if(!hasPerm) {
							DLSOperations.addPermission(conn, null, ruleRoleID, "EPS");
						}
						hasPerm = DLSOperations.checkPermAssociation(conn, ruleRoleID, "EEXID");
						if(!hasPerm) {
							DLSOperations.addPermission(conn, null, ruleRoleID, "EEXID");
						}
					}
				}
			}
			
			// The delete runs even when no role held fp_cprof, leaving no fp_cprof rows either
			// way.
			deleteStmt = conn.prepareStatement("DELETE FROM RBAFunctionalPrivileges WHERE Permission = ?");
			deleteStmt.setString(1, "fp_cprof");
			deleteStmt.executeUpdate();
		} catch (Throwable t) {
			throw new MigrationException(t.getLocalizedMessage());
		} finally {
			SQLWrappers.close(rs);
			SQLWrappers.close(selectStmt);
			SQLWrappers.close(deleteStmt);
			SQLWrappers.close(pstmt);
		}
	}
	
	/**
	 * Moves profile-group criteria onto DLS rules by adding each group member's partnerID to the
	 * group's rule, then empties DLSProfileGroupCriteria.
	 */
	private static void migrateDLSProfileGroupCriteria() throws SQLException,MigrationException {
		Statement stmt= null;
		Statement deleteStmt = null;
		ResultSet rs = null;
		
		try{
			MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7016");
			stmt = conn.createStatement();
			
			rs = stmt.executeQuery("SELECT GroupID, DLSRuleID" +
								   " FROM DLSProfileGroupCriteria");
			HashMap<String,String> rolePrfGrpMap = new HashMap<String,String>();
			
			while(rs.next()){
				// Keyed by GroupID, so if a group appears in several rows only the DLSRuleID read
				// last is kept.
				rolePrfGrpMap.put(rs.getString(1), rs.getString(2));
			}
			rs.close();
			
			if(rolePrfGrpMap != null && rolePrfGrpMap.size() > 0) {
				Set<String> prfGrpSet =	rolePrfGrpMap.keySet();
				if(prfGrpSet != null && prfGrpSet.size() > 0) {
					Iterator<String> itr = prfGrpSet.iterator();
					
					while(itr.hasNext()) {
						// Any exception while handling one group, including a null group from the
						// lookup, is caught here, so the remaining groups are still processed.
						try{
							String groupID = itr.next();
							HashMap group = LookupStore.getProfileGroup(groupID);
							String ruleID = rolePrfGrpMap.get(groupID);
							Vector partners = (Vector)group.get("partners");
							
							if(partners != null && partners.size() > 0) {
								Iterator partItr = partners.iterator();
								
								while(partItr.hasNext()) {
									IData member = (IData)partItr.next();
									IDataCursor memCur = member.getCursor();
									String partnerID = null;
									
									if(memCur.first("partnerID")) {
										partnerID = (String)memCur.getValue();
									}
									// A member is skipped if it has no partnerID entry or is
									// already associated with the rule, so rerunning adds no
									// duplicates.
									if(partnerID != null && !DLSOperations.checkPartnerAssociation(ruleID,partnerID)) {
										DLSOperations.addPartner(null, ruleID, partnerID);
									}
								}
							}
						} catch(Exception e) {}
					}
				}
			}
			
			// Runs after all groups are handled, whether or not some of them failed.
			deleteStmt = conn.createStatement();
			deleteStmt.executeUpdate("DELETE FROM DLSProfileGroupCriteria");
		} catch(Throwable t) {
			throw new MigrationException(t.getLocalizedMessage());
		} finally {
			SQLWrappers.close(rs);
			SQLWrappers.close(stmt);
			SQLWrappers.close(deleteStmt);
		}
	}
	
	/**
	 * Writes a numeric BDTYPE into BIZDOCTYPEDEF for every BizDocType, matching rows by type name.
	 */
	private static void updateBizDocTypeDefWithType() throws SQLException,MigrationException {
		
		PreparedStatement pstmt = null;
		try{
			MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7015");
			String [] existingDocIds = BizDocTypeStore.list(true, true);
			pstmt = conn.prepareStatement("UPDATE BIZDOCTYPEDEF SET BDTYPE=? WHERE TYPENAME=?");
			for(String id : existingDocIds){
				BizDocType bizDoc = BizDocTypeStore.get(id, true, true);
				
				String name = bizDoc.getName();
				String type;
				// Default code 4 is used for any class that is not XML (1), flat file (2), unknown
				// (0) or, according to BDTypeOperations, an EDI class (3).
				type = "4";
				
				if(bizDoc instanceof XMLDocType)
					type = "1";
				else if(bizDoc instanceof FFDocType)
					type = "2";
				else if (bizDoc instanceof UnknownDocType)
					type = "0";
				else{
					// If the EDI class check throws, the exception is ignored and the type keeps
					// code 4.
					try{
						String className = bizDoc.getClass().getName();
						if(BDTypeOperations.isEDIDocumentClass(className))
							type="3";
					}catch(Exception e){}
				}
				
				pstmt.setInt(1, Integer.parseInt(type));
				pstmt.setString(2, name);
				pstmt.executeUpdate();
			}
		}catch(Throwable t){
			throw new MigrationException(t.getLocalizedMessage());
		} finally {
			SQLWrappers.close(pstmt);
		}
	}
	
	/**
	 * Installs the system attributes from init.xml when their count is not exactly eight, then
	 * refreshes the correlations of every BizDocType through conn.
	 */
	private static void updateSystemAttributesForBizDocType() throws MigrationException {
		try{
			try{
				Enumeration systemAttributes = BizDocAttributeStore.listSystemAttributes();
				int length = 0;
				if(systemAttributes != null){
					while(systemAttributes.hasMoreElements()){
						// The enumeration is used up by this count and is not read again.
						systemAttributes.nextElement();
						length++;
					}
				}
				/*
				 * unless exactly eight system attributes exist, install them from init.xml.
				 */
				if(systemAttributes == null || length !=8 ){
					IData data = IDataFactory.create();
					IDataXMLCoder coder = null;
					try{
						coder = new IDataXMLCoder();
						File f = new File(new File(new File(
					    		new File(server_dir, "packages"), "WmTN"), "bin"), "init.xml");
					    data = coder.decode(new FileInputStream(f));
					}catch(Throwable t){
						// Read and parse failures become a ServiceException with code 2174, which
						// the enclosing catch converts to a MigrationException.
						throw new ServiceException(SystemLog2.clientFormat(0, 2174, t.getLocalizedMessage()));
					}
					
					IData attribs = (IData)ValuesEmulator.get(data, "attribs");
					IData dataInput = IDataFactory.create();
					// Only the attribs section is copied into a fresh IData, so no other init.xml
					// section is installed here.
					ValuesEmulator.put(dataInput,"attribs", attribs);
					// If init.xml has no attribs entry, nothing is installed and no error is
					// raised.
					if(attribs != null){
						MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7028");
						
						Import.installData(dataInput, true, true, "", false);
					}
				}
				//update corellations
				String[] typeIDs = BizDocTypeStore.list(true,true);
				MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7029");
				for(int i=0; i<typeIDs.length; i++){
					BizDocType t = BizDocTypeStore.get(typeIDs[i],true);
					BizDocTypeStore.updateCorellations(conn, t);
				}
			}catch(Throwable t){
				throw new MigrationException(t.getLocalizedMessage());
			}
		} catch (Throwable e) {
		    throw e;
		}
	}
	
	/*
	 * return migrated default Id type property value
	 */
	private static String getMigratedDefaultIDTypePropertyValue() throws IOException{
		String config_dir = server_dir + File.separatorChar + "packages"
				+ File.separatorChar + "WmTN" + File.separatorChar
				+ "config"+ File.separatorChar + "migrate";
		File propFile = new File(config_dir, "properties.cnf");
		if(!propFile.exists() || !propFile.canRead())
			return null;
		FileInputStream fis = new FileInputStream(propFile);
		
		System.getProperties().load(fis);
		String idtypedesc = System.getProperty("tn.default.idType");
		if (idtypedesc == null || idtypedesc.length() == 0) {
			idtypedesc = System.getProperty("tn.required.idType");
		}
		return idtypedesc;
	}
	
	/**
	 * Reads init.xml once, installs its idTypes section and then the template data from the whole
	 * document. Each stage records start, success and failure messages, and a failure in the ID
	 * types stage stops the step before templates are installed.
	 */
	private static void importOnboardingData() throws MigrationException, ServiceException {
		IData data = IDataFactory.create();
		try {
			IDataXMLCoder coder = new IDataXMLCoder();
			File f = new File(new File(new File(new File(server_dir,
					"packages"), "WmTN"), "bin"), "init.xml");

			data = coder.decode(new FileInputStream(f));
		} catch (Throwable t) {
			// A missing or unparsable file surfaces as a ServiceException, which migrateToTN96
			// rewraps as a MigrationException.
			throw new ServiceException(SystemLog2.clientFormat(0, 2174, t
					.getLocalizedMessage()));
		}
		
		MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7037");
		try {
			IData idTypes = (IData) ValuesEmulator.get(data, "idTypes");
			List<ImportMessage> messages = new ArrayList<ImportMessage>();
			com.wm.app.tn.data.Import.installIdTypes(idTypes, messages, true, true, false, false);

			MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7038");
		} catch (Throwable t) {
			MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7039");
			throw new MigrationException(t.getLocalizedMessage());
		}
		
		MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7034");
		try {
			TemplateUtils.installTemplateData(data);
			MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7035");
		} catch (Throwable t) {
			MigrationUtil.recordMessage(TradingNetworkDataMigrator.MSG_BUNDLE_CLASS, "7036");
			throw new MigrationException(t.getLocalizedMessage());
		}
	}
}
