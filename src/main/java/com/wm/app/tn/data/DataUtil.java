/*
 * Builds a reduced import data set from a full one, copying only the asset groups and individual
 * assets that a caller selects. createPartialData reads a list of selection records and maps each
 * readable asset type name to its storage key with getDataKey. It then either copies that whole
 * group or hands the id list to an AssetManager filter. Most add methods filter one group by id
 * list, by a name pattern, or take everything when the first id is "ALL_ASSETS"; the map-shaped
 * groups share getDataUsingIData, which walks the map with a cursor. A filtered group is written
 * only when something matched, and selecting partners also pulls in their security data and
 * extended fields.
 */
package com.wm.app.tn.data;

import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.portal.FunctionalPrivilegeSet;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.util.Arrays;
import com.wm.app.tn.util.StringUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Helper class which contains helper methods to filter the assets
 * of an import data set.
 * 
 * @see AssetManager
 * 
 */
public class DataUtil {
     
    /**
     * Returns null when the selection array is null; an empty array gives an empty IData. Each
     * selection record carries "assetType" (a readable name such as "partner"), "all" (a boolean)
     * and "ids" (a String array). Records whose type name getDataKey does not recognise are
     * skipped. Example: {assetType:"DocumentType", all:false, ids:["t1"]} maps to "types" and
     * calls AssetManager.filterDocTypes with ["t1"] and a null search string. The same record with
     * all:true copies the full "types" map instead.
     */
    static IData createPartialData(IData fullImportData, IData[] assetsTobeImported){

        /** Data holding only the selected assets **/
        IData importData = IDataFactory.create();
        // The result is allocated before this check, but a null selection still yields null rather
        // than an empty IData, so callers must handle both.
        if(assetsTobeImported == null) return null;
        
        for (int i=0; i < assetsTobeImported.length; i++) {

            IData assetTobeImported = assetsTobeImported[i];
            String assetType = null;
            boolean allAssets = true;
            String[] ids = null;
            
            IDataCursor cur = assetTobeImported.getCursor();
            if (cur.first("assetType")) {
                assetType = (String) cur.getValue();
                // Turns the readable name into the storage key used in the full data set. A record
                // without "assetType" leaves the value null, and the test below then skips it.
                assetType = DataUtil.getDataKey(assetType);
            }
            
            /** Skip entries with an unknown asset type */
            if(assetType == null || assetType.equals(""))
                continue;
            
            // When "all" is true the ids read below are never consulted.
            allAssets = ValuesEmulator.getBoolean(assetTobeImported, "all");
            if (cur.first("ids")) {
                // ids may stay null. It is passed on as null to the filters, and most of them then
                // write nothing for that type.
                ids = (String[]) cur.getValue();
            }
            // Released once both values are read; the rest of the loop works from the two local
            // values and the data sets.
            cur.destroy();
            
            // Extended fields and security data also come along with the partner filter; here
            // they are chosen on their own, all of them or those of the partner ids given.
            if (allAssets) {
                if ("types".equals(assetType)) {
                    // The whole group is placed under the same key it had in the full data. A
                    // group absent from the full data leaves the key absent in the result, and the
                    // same holds for every branch below.
                    IData types = (IData) ValuesEmulator.get(fullImportData, "types");
                    if (types != null)
                        ValuesEmulator.put(importData, "types", types);

                } else if ("attribs".equals(assetType)) {
                    IData attributes = (IData) ValuesEmulator.get(fullImportData, "attribs");
                    if (attributes != null)
                        ValuesEmulator.put(importData, "attribs", attributes);

                } else if ("rules".equals(assetType)) {
                    RoutingRuleList r_data = (RoutingRuleList) ValuesEmulator.get(fullImportData, "rules");
                    if (r_data != null)
                        ValuesEmulator.put(importData, "rules", r_data);

                } else if ("profiles".equals(assetType)) {
                    Vector profiles = (Vector) ValuesEmulator.get(fullImportData, "profiles");
                    if(profiles != null)
                        ValuesEmulator.put(importData, "profiles", profiles);
                    
                } else if ("fldgrps".equals(assetType)) {
                    IData l_data = (IData) ValuesEmulator.get(fullImportData, "fldgrps");
                    if(l_data != null)
                        ValuesEmulator.put(importData, assetType , l_data);
                    
                } else if ("flddefs".equals(assetType)) {
                    Vector fd_data = (Vector) ValuesEmulator.get(fullImportData, "flddefs");
                    if(fd_data != null)
                        ValuesEmulator.put(importData, assetType , fd_data);
                    
                } else if ("idTypes".equals(assetType)) {
                    IData l_data = (IData) ValuesEmulator.get(fullImportData, "idTypes");
                    if(l_data != null)
                        ValuesEmulator.put(importData, assetType , l_data);
                
                } else if ("contactTypes".equals(assetType)) {
                    IData l_data = (IData) ValuesEmulator.get(fullImportData, "contactTypes");
                    if(l_data != null)
                        ValuesEmulator.put(importData, assetType , l_data);
                    
                } else if ("binaryTypes".equals(assetType)) {
                    IData l_data = (IData) ValuesEmulator.get(fullImportData, "binaryTypes");
                    if(l_data != null)
                        ValuesEmulator.put(importData, assetType , l_data);
                    
                } else if ("profileGroups".equals(assetType)) {
                    IData l_data = (IData) ValuesEmulator.get(fullImportData, "profileGroups");
                    if(l_data != null)
                        ValuesEmulator.put(importData, assetType , l_data);
                    
                } else if ("queues".equals(assetType)) {
                    IData q_data = (IData) ValuesEmulator.get(fullImportData, "queues");
                    if(q_data != null)
                        ValuesEmulator.put(importData, assetType, q_data);
                    
                }  else if ("tpas".equals(assetType)) {
                    Vector p_data = (Vector) ValuesEmulator.get(fullImportData, "tpas");
                    if(p_data != null)
                        ValuesEmulator.put(importData, assetType, p_data);
                    
                } else if ("dls".equals(assetType)) {
                	IData[] dls_data = (IData[]) ValuesEmulator.get(fullImportData, "dls");
                    if(dls_data != null)
                        ValuesEmulator.put(importData, assetType, dls_data);
                    
                } else if ("fp".equals(assetType)) {
                    IData[] fp_data = (IData[]) ValuesEmulator.get(fullImportData, "fp");
                    if(fp_data != null)
                        ValuesEmulator.put(importData, assetType, fp_data);
                    
                } else if ("archSvcs".equals(assetType)) {
                    Vector archSvcs_data = (Vector) ValuesEmulator.get(fullImportData, "archSvcs");
                    if(archSvcs_data != null)
                        ValuesEmulator.put(importData, assetType, archSvcs_data);
                    
                } else if ("extflds".equals(assetType)) {
                    // isImportAll true with no profiles takes the whole extended-field vector. If
                    // the full data has none, addExtflds returns without writing anything.
                    addExtflds(fullImportData, importData, null, true);

                } else if ("securityData".equals(assetType)) {
                    // importAll true copies the whole security map. If the full data has no
                    // security map, the null profile list makes addSecurities return without
                    // writing.
                    addSecurities(fullImportData, importData, null, true);
                }
            } else {
                if ("types".equals(assetType)) {
                    // From here on only the listed ids are kept. Each AssetManager filter receives
                    // the id list and a null search string.
                    AssetManager.filterDocTypes(fullImportData, importData, ids, null);

                } else if ("attribs".equals(assetType)) {
                    AssetManager.filterAttributes(fullImportData, importData, ids, null);

                } else if ("rules".equals(assetType)) {
                    AssetManager.filterRules(fullImportData, importData, ids, null);

                } else if ("profiles".equals(assetType)) {
                    AssetManager.filterPartners(fullImportData, importData, ids, null);
                    
                } else if ("fldgrps".equals(assetType)) {
                    AssetManager.filterFieldGroupData(fullImportData, importData, ids, null);
                    
                } else if ("flddefs".equals(assetType)) {
                    AssetManager.filterFieldDefs(fullImportData, importData, ids, null);
                    
                } else if ("idTypes".equals(assetType)) {
                    AssetManager.filterExternalIds(fullImportData, importData, ids, null);
                
                } else if ("contactTypes".equals(assetType)) {
                    AssetManager.filterContactTypes(fullImportData, importData, ids, null);
                    
                } else if ("binaryTypes".equals(assetType)) {
                    AssetManager.filterBinaryTypes(fullImportData, importData, ids, null);
                    
                } else if ("profileGroups".equals(assetType)) {
                    AssetManager.filterProfileGroupData(fullImportData, importData, ids, null);
                    
                } else if ("queues".equals(assetType)) {
                    AssetManager.filterQueues(fullImportData, importData, ids, null);
                    
                }  else if ("tpas".equals(assetType)) {
                    AssetManager.filterTPAs(fullImportData, importData, ids, null);
                    
                } else if ("dls".equals(assetType)) {
                    AssetManager.filterDls(fullImportData, importData, ids, null);
                    
                } else if ("fp".equals(assetType)) {
                    AssetManager.filterFPs(fullImportData, importData, ids, null);
                    
                } else if ("archSvcs".equals(assetType)) {
                    AssetManager.filterArchiveSchedules(fullImportData, importData, ids, null);
                    
                } else if ("extflds".equals(assetType)) {
                    // Keeps each extended field whose partner id appears in ids, with no Profile
                    // objects involved. Example: ids ["P1"] and fields for P1, P2 and P1 keeps the
                    // two P1 fields. A null ids array or no match writes nothing.
                    Vector ext_data = (Vector) ValuesEmulator.get(fullImportData, "extflds");
                    Vector ext_out = new Vector();
                    if (ext_data != null && ids != null)
                        for (Object fld : ext_data)
                            if (Arrays.contains(ids, ((ExtendedProfileField) fld).getPartnerID()))
                                ext_out.add(fld);
                    if (ext_out.size() > 0)
                        ValuesEmulator.put(importData, assetType, ext_out);

                } else if ("securityData".equals(assetType)) {
                    // keyed by partner id
                    getDataUsingIDataKey(ids, fullImportData, importData, "securityData", null);
                }
            }
        }

        return importData;
    }
    
    /**
     * Binary types, contact types, external id types, field groups and profile groups are stored
     * with the asset id as the map value and its name as the key. The value-based lookup therefore
     * tests ids against the value and the pattern against the key. Example: entry "Invoice" -> "7"
     * is kept for ids ["7"] or for a pattern matching "Invoice".
     */
    static void addBinaryTypes(IData inData, IData outData, String[] binaryTypes, String searchStr) {
        getDataUsingIDataValue(binaryTypes, inData, outData, "binaryTypes", searchStr);
    }

    static void addContactTypes(IData inData, IData outData, String[] contactTypes, String searchStr) {
        getDataUsingIDataValue(contactTypes, inData, outData, "contactTypes", searchStr);
    }

    static void addExternalIds(IData inData, IData outData, String[] externalIds, String searchStr) {
        getDataUsingIDataValue(externalIds, inData, outData, "idTypes", searchStr);
    }

    static void addFieldGroupData(IData inData, IData outData, String[] fieldGrps, String searchStr) {
        getDataUsingIDataValue(fieldGrps, inData, outData, "fldgrps", searchStr);
    }

    static void addProfileGroupData(IData inData, IData outData, String[] profileGrps, String searchStr) {
        getDataUsingIDataValue(profileGrps, inData, outData, "profileGroups", searchStr);
    }

    @SuppressWarnings("unchecked")
    static void addFieldDefs(IData inData, IData outData, String []fieldDefs, String searchStr) {
        
        // Field definitions are a Vector of ProfileFieldMetaData. The pattern is tested against
        // the field name and the ids against the field id. The else-if adds a field once even when
        // it matches both ways.
        Vector vFieldsIn = (Vector)ValuesEmulator.get(inData, "flddefs");
        Vector vFieldsOut = new Vector();
        
        if(vFieldsIn != null){
            
            // The import-all case takes the input vector itself. An empty vector is still not
            // written, because of the size check below.
            if(shouldImportAll(fieldDefs))
                vFieldsOut = vFieldsIn;
            else {
                
                // With neither a pattern nor ids there is nothing to match, so the method returns
                // and outData is left untouched.
                if(searchStr == null && (fieldDefs == null || fieldDefs.length == 0))
                    return;
                
                Iterator field = vFieldsIn.iterator();
                
                while(field.hasNext()){
                    
                    ProfileFieldMetaData fieldDef = (ProfileFieldMetaData) field.next();
                    
                    if (searchStr != null && StringUtil.matchPattern(searchStr, fieldDef.getFieldName())) { 
                        vFieldsOut.add(fieldDef);
                    } else if (fieldDefs != null && Arrays.contains(fieldDefs, fieldDef.getFieldID())) {
                        vFieldsOut.add(fieldDef);
                    }
                }
            }
                
            if(vFieldsOut.size() > 0)
                ValuesEmulator.put(outData, "flddefs", vFieldsOut);
        }
    }
    
    /**
     * Queues are keyed by id, so the key-based lookup tests ids against each map key and the
     * pattern against the value's toString.
     */
    static void addQueues(IData inData, IData outData, String[] queues, String searchStr) {
        getDataUsingIDataKey(queues, inData, outData, "queues", searchStr);
    }

    /**
     * Filters partner profiles by display-name pattern or partner id. It then passes the kept
     * profiles and the import-all flag to addSecurities and addExtflds, so a partner's related
     * data travels with it. In the import-all case those two groups are taken whole rather than
     * matched per partner.
     */
    @SuppressWarnings("unchecked")
    static void addPartners(IData inData, IData outData, String[] profiles, String searchStr) {
        
        Vector vProfilesIn = (Vector)ValuesEmulator.get(inData, "profiles");
        Vector vProfilesOut = new Vector();
        boolean isImportAll = false;
        
        if(vProfilesIn != null){
            
            if(shouldImportAll(profiles)) {
                vProfilesOut = vProfilesIn;
                isImportAll = true;
            } else {
                
                if(searchStr == null && (profiles == null || profiles.length == 0))
                    return;
                
                Iterator prof = vProfilesIn.iterator();
                
                while(prof.hasNext()){
                    
                    Profile partner = (Profile) prof.next();
                    // Read before either test; each profile must have a corporation, since both
                    // tests go through getCorporation.
                    String profileId = partner.getCorporation().getPartnerID();
                    
                    if (searchStr != null && StringUtil.matchPattern(searchStr, partner.getCorporation().getDisplayName())) {
                        vProfilesOut.add(partner);
                    } else if (profiles != null && Arrays.contains(profiles, profileId)) {
                        vProfilesOut.add(partner);
                    }
                }
            }
            
            // Related data is added only when at least one partner was kept. Both helpers read
            // from inData, so their order does not matter.
            if(vProfilesOut.size() > 0) {
                ValuesEmulator.put(outData, "profiles", vProfilesOut);
                addSecurities(inData, outData, vProfilesOut, isImportAll);
                addExtflds(inData, outData, vProfilesOut, isImportAll);
            }
        }
    }
    
    
    
	/**
	 * Security data is an IData keyed by partner id. Unless importAll is set, a key is kept when
	 * it equals, ignoring case, the partner id of any non-null profile in the list. Example: key
	 * "abc" matches a profile with id "ABC". The entry is copied once under its original key, and
	 * the scan of profiles stops at the first match.
	 */
	@SuppressWarnings("unchecked")
	private static void addSecurities(IData inData, IData outData, Vector profiles, boolean importAll) {

		IData inAssetData = (IData) ValuesEmulator.get(inData, "securityData");
		IData outAssetData = IDataFactory.create();
		boolean isDataAvailable = false;

		if (inAssetData != null && importAll) {
			outAssetData = inAssetData;
			isDataAvailable = true;
		} else {
			// Without a security map or any profiles there is nothing to match, so no
			// "securityData" key is written.
			if (inAssetData != null && profiles != null && profiles.size() != 0) {

				IDataCursor curIn = inAssetData.getCursor();
				IDataCursor curOut = outAssetData.getCursor();

				if (curIn.first()) {
					do {
						
						String partnerID = null;
						
						// An exception while reading an entry or a profile skips only that entry;
						// the do-while still advances to the next key.
						try {
							partnerID = curIn.getKey();
							Iterator itr = profiles.iterator();
							Profile prof;
							while (itr.hasNext()) {
								prof = (Profile) itr.next();
								if (prof != null && prof.getCorporation().getPartnerID().equalsIgnoreCase(partnerID)) {                                    
									isDataAvailable = true;
									IDataUtil.put(curOut, curIn.getKey(), curIn.getValue());
									break;
								}
							}
						} catch (Exception e) {
							//Entries that cannot be read are skipped
						}						
					} while (curIn.next());
				}
				curIn.destroy();
				curOut.destroy();
			} else {
				return;
			}
		}

		if (isDataAvailable)
			ValuesEmulator.put(outData, "securityData", outAssetData);
	}

	/**
	 * Keeps each extended field whose partner id equals, ignoring case, the partner id of some
	 * non-null profile in the list. Each field is added at most once because the inner loop breaks
	 * on the first match. With isImportAll set and extended fields present, the whole vector is
	 * taken without comparing partners.
	 */
	public static void addExtflds(IData inData, IData outData, 
			@SuppressWarnings("rawtypes") Vector profiles, boolean isImportAll) {
		Vector vExtFieldsIn = (Vector) ValuesEmulator.get(inData,
				"extflds");
		Vector vExtFieldsOut = new Vector();
		if (vExtFieldsIn != null && isImportAll)
			vExtFieldsOut = vExtFieldsIn;
		else {
			// Reached also when isImportAll is true but the input has no extended fields, in which
			// case nothing is written.
			if (vExtFieldsIn == null || profiles == null || profiles.size() == 0)
				return;

			Iterator fld = vExtFieldsIn.iterator();

			while (fld.hasNext()) {
				ExtendedProfileField extField = (ExtendedProfileField) fld.next();
				Iterator itr = profiles.iterator();
				while (itr.hasNext()) {
					Profile prof = (Profile) itr.next();
					if (prof != null && prof.getCorporation().getPartnerID().equalsIgnoreCase(extField.getPartnerID())) {
						vExtFieldsOut.add(extField);
						break;
					}
				}
			}
		}

		if (vExtFieldsOut.size() > 0)
			ValuesEmulator
					.put(outData, "extflds", vExtFieldsOut);

	}


    /**
     * Attributes are an IData whose values are BizDocAttribute objects. An entry is kept when its
     * name matches the pattern or its id is in the list, and it is copied under its original key.
     */
    static void addAttributes(IData inData, IData outData, String[] attributes, String searchStr){
        
        IData inAssetData = (IData) ValuesEmulator.get(inData, "attribs");
        IData outAssetData = IDataFactory.create(); 
        boolean isDataAvailable = false;
        
        if (inAssetData != null){
            if(shouldImportAll(attributes)) {
                outAssetData = inAssetData;
                isDataAvailable = true;
            } else {
                
                // With neither a pattern nor ids the method returns before creating cursors, so no
                // "attribs" key is written.
                if(searchStr == null && (attributes == null || attributes.length == 0))
                    return;
                
                IDataCursor curIn = inAssetData.getCursor();
                IDataCursor curOut = outAssetData.getCursor();
                
                if(curIn.first()) {
                    do {
                        BizDocAttribute attrib = (BizDocAttribute) curIn.getValue();
                        if (searchStr != null && StringUtil.matchPattern(searchStr, attrib.getName())) {
                            isDataAvailable = true;
                            IDataUtil.put(curOut, curIn.getKey(), curIn.getValue());
                        } else if (attrib != null && Arrays.contains(attributes, attrib.getId())) {
                            isDataAvailable = true;
                            IDataUtil.put(curOut, curIn.getKey(), curIn.getValue());
                        } 
                    } while (curIn.next());
                }
                
                curIn.destroy();
                curOut.destroy();
            }
            if(isDataAvailable)
                ValuesEmulator.put(outData, "attribs", outAssetData);
        }
    }
    
    /**
     * Document types are an IData whose values are BizDocType objects, matched by name pattern or
     * by id and copied under their original keys.
     */
    static void addDocTypes(IData inData, IData outData, String[] typeIds, String searchStr){
        
        IData inAssetData = (IData) ValuesEmulator.get(inData, "types");
        IData outAssetData = IDataFactory.create(); 
        boolean isDataAvailable = false;
        
        if (inAssetData != null){
            if(shouldImportAll(typeIds)) {
                outAssetData = inAssetData;
                isDataAvailable = true;
            } else {
                
                if(searchStr == null && (typeIds == null || typeIds.length == 0))
                    return;
                
                IDataCursor curIn = inAssetData.getCursor();
                IDataCursor curOut = outAssetData.getCursor();
                
                if(curIn.first()) {
                    do {
                        String typeId = null;
                        try {
                            BizDocType docType = (BizDocType) curIn.getValue();
                            // Inside a do-while, continue jumps to the loop test, so curIn.next()
                            // still runs and the walk moves on past the null entry.
                            if (docType == null)
                                continue;
                            
                            if (searchStr != null && StringUtil.matchPattern(searchStr, docType.getName())) {
                                isDataAvailable = true;
                                IDataUtil.put(curOut, curIn.getKey(), curIn.getValue());
                            } else if (typeIds != null && Arrays.contains(typeIds, docType.getId())) {
                                isDataAvailable = true;
                                IDataUtil.put(curOut, curIn.getKey(), curIn.getValue());
                            } 
                        } catch (Exception e) {
                          //Ignore any error during the copy
                        }
                    } while (curIn.next());
                }
                
                curIn.destroy();
                curOut.destroy();
            }
            if(isDataAvailable)
                ValuesEmulator.put(outData, "types", outAssetData);
        }
    }
    
    /**
     * Rules live in a RoutingRuleList. Each rule is kept when its name matches the pattern or its
     * id is in the list.
     */
    static void addRules(IData inData, IData outData, String[] ruleIds, String searchStr){
        
        RoutingRuleList inRuleList = (RoutingRuleList) ValuesEmulator.get(inData, "rules");
        RoutingRuleList outRuleList = new RoutingRuleList();
        
        if (inRuleList != null) {
            
            // The input list itself becomes the output, and it is written only if it holds at
            // least one rule.
            if(shouldImportAll(ruleIds))
                outRuleList = inRuleList;
                
            else {
                
                if(searchStr == null && (ruleIds == null || ruleIds.length == 0))
                    return;
                
                Iterator itr = inRuleList.iterator();
                
                while(itr.hasNext()){
                
                    RoutingRule rule = (RoutingRule) itr.next();
                    
                    if (searchStr != null && StringUtil.matchPattern(searchStr, rule.getName())) {
                        outRuleList.add(rule);
                    } else if (ruleIds != null && Arrays.contains(ruleIds, rule.getID())) {
                        outRuleList.add(rule);
                    }
                }
            }
            if(outRuleList.size() > 0)
                ValuesEmulator.put(outData, "rules", outRuleList);
        
        }
    }
    
    /**
     * TPAs are matched in one of two ways. When a pattern is given, ids are ignored and the
     * pattern is tested against "agreementId - senderName - receiverName". Example: agreement "A1"
     * between "S" and "R" is tested as "A1 - S - R". Without a pattern, the TPA id must appear in
     * the list.
     */
    @SuppressWarnings("unchecked") 
    static void addTPAs(IData inData, IData outData, String[] tpas, String searchStr){
        
        Vector<TPA> vTpaIn = (Vector) ValuesEmulator.get(inData, "tpas");
        Vector<TPA> vTpaOut = new Vector<TPA>();
        
        if (vTpaIn != null) {
            
            if(shouldImportAll(tpas))
                vTpaOut = vTpaIn;
                
            else {
                
                if((tpas == null || tpas.length == 0) && searchStr == null)
                    return;
                
                for (TPA tpa : vTpaIn) {
                    if (searchStr != null) {                        
                        String tpaName = tpa.getAgreementID() + " - " + tpa.getSenderDisplayName() + " - " + tpa.getReceiverDisplayName();
                        if(StringUtil.matchPattern(searchStr, tpaName))
                            vTpaOut.add(tpa);                        
                    } else {                          
                        if(Arrays.contains(tpas, tpa.getTPAID()))
                            vTpaOut.add(tpa);                        
                    }
                }
            } 
            if (vTpaOut.size() != 0)
                ValuesEmulator.put(outData, "tpas", vTpaOut);
        }
    }
    
    /**
     * Data-level security entries are IData records. With a pattern only "RuleName" is tested;
     * otherwise "RuleID" must appear in the id list.
     */
    static void addDls(IData inData, IData outData, String[] dls, String searchStr){
        
        IData[] dlsIn = (IData[]) ValuesEmulator.get(inData, "dls");
        IData[] dlsOut = new IData[0];
        
        if (dlsIn != null) {
            
            if(shouldImportAll(dls))
                dlsOut = dlsIn;
                
            else {
                
                if((dls == null || dls.length == 0) && searchStr == null)
                    return;
                
                List<IData> vDlsOut = new ArrayList<IData>();
                for (IData dlsData: dlsIn) {
                    
                    String ruleId = ValuesEmulator.getString(dlsData, "RuleID");
                    
                    if (searchStr != null) {
                        String ruleName = ValuesEmulator.getString(dlsData, "RuleName");
                        if(StringUtil.matchPattern(searchStr, ruleName))
                            vDlsOut.add(dlsData);
                    } else {
                        if(Arrays.contains(dls, ruleId))
                            vDlsOut.add(dlsData);
                    }
                }
                // Passing the empty array lets toArray allocate an array sized to the kept
                // records, so a run with no matches leaves length 0 and nothing is written.
                dlsOut = vDlsOut.toArray(dlsOut);
            } 
            if (dlsOut.length != 0)
                ValuesEmulator.put(outData, "dls", dlsOut);
        }
    }
    
    /**
     * Functional permission records are matched by pattern against "permissionName - role" when a
     * pattern is given. The permission name comes from
     * FunctionalPrivilegeSet.getFPPermissionNameForImport. Without a pattern, the
     * "FunctionalPrivilageID" value must appear in the id list.
     */
    static void addFPs(IData inData, IData outData, String[] fps, String searchStr){
        
        IData[] fpIn = (IData[]) ValuesEmulator.get(inData, "fp");
        IData[] fpOut = new IData[0];
        
        if (fpIn != null) {
            
            if(shouldImportAll(fps))
                fpOut = fpIn;
                
            else {
                
                if((fps == null || fps.length == 0) && searchStr == null)
                    return;
                
                List<IData> vFpOut = new ArrayList<IData>();
                for (IData fpData: fpIn) {
                    
                    String ruleId = ValuesEmulator.getString(fpData, "FunctionalPrivilageID");
                    
                    if (searchStr != null) {               
                        String permission = ValuesEmulator.getString(fpData, "Permission");
                        String role = ValuesEmulator.getString(fpData, "Role");
                        String dlsName = FunctionalPrivilegeSet.getFPPermissionNameForImport(permission) + " - " + role;
                        if(StringUtil.matchPattern(searchStr, dlsName))
                            vFpOut.add(fpData);
                    } else {
                        if(Arrays.contains(fps, ruleId))
                            vFpOut.add(fpData);
                    }
                }
                fpOut = vFpOut.toArray(fpOut);
            } 
            if (fpOut.length != 0)
                ValuesEmulator.put(outData, "fp", fpOut);
        }
    }
    
    /**
     * Archive schedules are identified by name, both for the id list and for the pattern.
     */
    @SuppressWarnings("unchecked")
    static void addArchiveSchedules(IData inData, IData outData, String[] schedules, String searchStr){
        
        Vector<ScheduledArchivalService>  vScheduleIn = (Vector<ScheduledArchivalService>) ValuesEmulator.get(inData, "archSvcs");
        Vector<ScheduledArchivalService>  vScheduleOut = new Vector<ScheduledArchivalService>();
        
        if (vScheduleIn != null) {
            
            if(shouldImportAll(schedules))
                vScheduleOut = vScheduleIn;
                
            else {
                
                // The pattern is used only when no names are listed. When names are given, an
                // exact name match decides and any pattern is ignored.
                if((schedules == null || schedules.length == 0) && searchStr != null) {
                    for (ScheduledArchivalService schedule : vScheduleIn) {
                        if(StringUtil.matchPattern(searchStr, schedule.getName())) 
                            vScheduleOut.add(schedule);                        
                    }
                } else  if ((schedules == null || schedules.length == 0))
                    return;
                else {
                    for (ScheduledArchivalService schedule : vScheduleIn) {
                        if (Arrays.contains(schedules, schedule.getName()))
                            vScheduleOut.add(schedule);
                    }
                }                
            } 
            if (vScheduleOut.size() != 0)
                ValuesEmulator.put(outData, "archSvcs", vScheduleOut);
        } 
    }
    
    /**
     * Treats each entry's value (via toString) as the asset id and its key as the name tested by
     * the pattern.
     */
    private static IData getDataUsingIDataValue(String[] assetsTobeExtracted,
                                                IData inData,
                                                IData outData,
                                                String dataKey,
                                                String searchStr) {
        return getDataUsingIData(assetsTobeExtracted, inData, outData, dataKey, searchStr, true);
    }

    /**
     * Treats each entry's key as the asset id and its value (via toString) as the name tested by
     * the pattern.
     */
    private static IData getDataUsingIDataKey(String[] assetsTobeExtracted,
                                              IData inData,
                                              IData outData,
                                              String dataKey,
                                              String searchStr) {
        return getDataUsingIData(assetsTobeExtracted, inData, outData, dataKey, searchStr, false);
    }
    
    /**
     * Copies entries of the map stored under dataKey into a new IData under their original keys,
     * then writes that map to outData under the same dataKey if anything was kept. The method
     * always returns the outData it was given, changed or not.
     */
    private static IData getDataUsingIData(String[] assetsTobeExtracted,
                                           IData inData,
                                           IData outData,
                                           String dataKey,
                                           String searchStr,
                                           boolean useValueAsKey) {
        
        IData inAssetData = (IData) ValuesEmulator.get(inData, dataKey);
        IData outAssetData = IDataFactory.create();
        boolean isDataAvailable = false;
        
        if (inAssetData != null){
            if(shouldImportAll(assetsTobeExtracted)) {
                outAssetData = inAssetData;
                isDataAvailable = true;
            } else {
                
                // With neither a pattern nor ids, outData is returned unchanged and no cursors are
                // opened.
                if(searchStr == null && (assetsTobeExtracted == null || assetsTobeExtracted.length <= 0))
                    return outData;
                
                IDataCursor curIn = inAssetData.getCursor();
                IDataCursor curOut = outAssetData.getCursor();

                if(curIn.first()) {
                    do {
                        String assetKey = null;
                        String assetValue = null;
                        
                        if(useValueAsKey){
                            // In value-as-key mode the roles swap: the value is compared with the
                            // id list and the key is matched by the pattern.
                            assetKey = curIn.getValue().toString();
                            assetValue = curIn.getKey();
                        }else{
                            assetKey = curIn.getKey();
                            assetValue = curIn.getValue().toString();
                        }
                        
                        // A pattern match is tested first; the id test runs only when the pattern
                        // does not match, so an entry is put at most once.
                        if(searchStr != null && StringUtil.matchPattern(searchStr, assetValue)){
                            isDataAvailable = true;
                            IDataUtil.put(curOut, curIn.getKey(), curIn.getValue());
                        } else if(assetsTobeExtracted != null && Arrays.contains(assetsTobeExtracted, assetKey)){
                            isDataAvailable = true;
                            IDataUtil.put(curOut, curIn.getKey(), curIn.getValue());
                        }      
                    } while (curIn.next());
                }
                curIn.destroy();
                curOut.destroy();
            }
            if(isDataAvailable)
                ValuesEmulator.put(outData, dataKey, outAssetData);
        }
        return outData;
    }
    
    /**
     * Only the first element is inspected, and the comparison is case-sensitive. ["ALL_ASSETS"] or
     * ["ALL_ASSETS","x"] give true, while ["x","ALL_ASSETS"], an empty array or null give false.
     */
    private static boolean shouldImportAll(String[] ids){
    	if(ids != null &&  ids.length > 0 && "ALL_ASSETS".equals(ids[0]))
    		return true;
    	
    		return false;
    }
    
    /**
     * Maps a readable asset type name, ignoring case, to its storage key in the import data.
     * Example: "DocumentType" gives "types" and "Partner" gives "profiles". An unrecognised name
     * gives null, and a null name throws NullPointerException at the first comparison.
     */
    private static String getDataKey(String assetType) {
        String sysAssetType = null;
        if(assetType.equalsIgnoreCase("archiveschedule"))
            sysAssetType = "archSvcs";
        else if(assetType.equalsIgnoreCase("binarytype"))
            sysAssetType = "binaryTypes";
        else if(assetType.equalsIgnoreCase("contacttype"))
            sysAssetType = "contactTypes";
        else if(assetType.equalsIgnoreCase("documentattribute"))
            sysAssetType = "attribs";
        else if(assetType.equalsIgnoreCase("documenttype"))
            sysAssetType = "types";
        else if(assetType.equalsIgnoreCase("dls"))
            sysAssetType = "dls";
        else if(assetType.equalsIgnoreCase("functionalpermission"))
            sysAssetType = "fp";
        else if(assetType.equalsIgnoreCase("externalidtype"))
            sysAssetType = "idTypes";
        else if(assetType.equalsIgnoreCase("extendedfield"))
            sysAssetType = "extflds";
        else if(assetType.equalsIgnoreCase("fieldgroup"))
            sysAssetType = "fldgrps";
        else if(assetType.equalsIgnoreCase("fielddefinition"))
            sysAssetType = "flddefs";
        else if(assetType.equalsIgnoreCase("partner"))
            sysAssetType = "profiles";
        else if(assetType.equalsIgnoreCase("processingrule"))
            sysAssetType = "rules";
        else if(assetType.equalsIgnoreCase("profilegroup"))
            sysAssetType = "profileGroups";
        else if(assetType.equalsIgnoreCase("queue"))
            sysAssetType = "queues";
        else if(assetType.equalsIgnoreCase("tpa"))
            sysAssetType = "tpas";
        else if(assetType.equalsIgnoreCase("security"))
            sysAssetType = "securityData";
        return sysAssetType;
    }
}
