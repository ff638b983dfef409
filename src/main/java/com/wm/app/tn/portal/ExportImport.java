package com.wm.app.tn.portal;

import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.data.AssetManager;
import com.wm.app.tn.data.DataConstants;
import com.wm.app.tn.data.ImportMessage;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.DeliveryOperations;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.db.Export;
import com.wm.app.tn.db.FPOperations;
import com.wm.app.tn.db.Lookup;
import com.wm.app.tn.db.ProfileFldDefOps;
import com.wm.app.tn.db.ProfileOps;
import com.wm.app.tn.db.ProfileSummaryOps;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.db.ScheduledArchivalOperations;
import com.wm.app.tn.db.TPAOps;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.EnvelopeData;
import com.wm.app.tn.doc.FFDocType;
import com.wm.app.tn.doc.RecordDocType;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.LookupStoreException;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.security.CertUtil;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.util.ServiceMapper;
import com.wm.app.tn.util.SortedIDataList;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Base64;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * helper class that exports and imports configuration data
 */
public class ExportImport
{		
	
	/**
	 * Picks the exportXDependency lister for the asset kind and returns its id/name/dependency
	 * records, or null for an unrecognised kind. Every kind is compared case-insensitively except
	 * "contacttype", which uses equals, so only that exact spelling selects it. The ID argument is
	 * passed on as the lister's name filter, and every lister treats null as "list every asset of
	 * this kind".
	 */
	public static IData [] exportTNAssetDependency(String assetType, String ID)throws Exception{
		
	      IData[] data = null;		
	      if(assetType.equalsIgnoreCase("partner")){
	    	  data = exportProfileDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("documenttype")){
	    	  data = exportDocumentTypeDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("archiveschedule")){
	    	  data = exportArchiveScheduleDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("documentattribute")){
	    	  data = exportAttributeDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("dls")){
	    	  data = exportDLSDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("externalidtype")){
	    	  data = exportIDTypeDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("fielddefinition")){
	    	  data = exportFieldDefinitionDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("functionalpermission")){
	    	  data = exportFunctionalPrivilegeDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("fieldgroup")){
	    	  data = exportFieldGroupDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("binarytype")){
	    	  data = exportBinaryTypeDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("profilegroup")){
	    	  data = exportProfileGroupDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("processingrule")){
	    	  data = exportProcessingRuleDependency(ID);
	      } 
	      else if(assetType.equalsIgnoreCase("queue")){
	    	  data = exportQueueDependency(ID);
	      }
	      else if(assetType.equalsIgnoreCase("tpa")){
	    	  data = exportTPADependency(ID);
	      }	      
	      else if(assetType.equals("contacttype")){
	    	  data = exportContactTypeDependency(ID);
	      }
	      
	      return data;
	}
	
	/**
	   * @param  criteria       The criteria by which we will grab TN assets
	   * @param  all            export all
	   * @param  encrypted      export format; security data is left out when it is "xml"
	   * @param  exportEnvelope flag passed on to the Export helpers
	   * @return The data is returned to the client (browser). 
	   * @throws Exception Thrown if something goes wrong.
	*/
	public static IData exportData(IData[] criteria, boolean all, String encrypted, boolean exportEnvelope)throws Exception{  
		// The four-argument form delegates with includeDependencies set to true, so its callers
		// get dependency maps alongside the exported assets.
		return exportData(criteria, all, encrypted, exportEnvelope, true);
	}
	/**
	   * @param  criteria       The criteria by which we will grab TN assets
	   * @param  all            export all
	   * @param  encrypted      export format; security data is left out when it is "xml"
	   * @param  exportEnvelope flag passed on to the Export helpers
	   * @param includeDependencies export dependent assets 
	   * @return The data is returned to the client (browser). 
	   * @throws Exception Thrown if something goes wrong.
	*/
	public static IData exportData(IData[] criteria, boolean all, String encrypted, boolean exportEnvelope, boolean includeDependencies)throws Exception{
	
		  // data is the export document returned to the caller. dependency collects one entry per
		  // asset kind, each holding the map returned by the matching Export.getXDependency call,
		  // and it is stored under "depends" once either branch has finished.
		  IData data = IDataFactory.create();
		  IData dependency = IDataFactory.create();
		  // version number
		  Export.addVersion(data);
		    
		  // When all is set, criteria are ignored and every asset kind is written through its
		  // Export.addX helper, each helper adding its own section to data with the same
		  // exportEnvelope flag.
		  if(all){
			    Export.addAttributes(data, exportEnvelope);
			    Export.addTypesForMwS(data,exportEnvelope);
			    Export.addRules(data,exportEnvelope);
			    Export.addProfiles(data,exportEnvelope);
			    Export.addFieldGroups(data, exportEnvelope);
			    Export.addFieldDefs(data,exportEnvelope);
			    Export.addLookups(data,exportEnvelope);
			    Export.addTPAs(data, exportEnvelope);
			    Export.addExtflds(data, exportEnvelope);
			    // Security data is left out only when encrypted, trimmed, equals "xml" in any
			    // case, so " XML " also skips it. A null value or any other string includes the
			    // securities section.
			    if (encrypted == null || (encrypted != null && !encrypted.trim().equalsIgnoreCase("xml"))) {
			    	Export.addSecurities(data, exportEnvelope);
			    }
			    Export.addQueues(data,exportEnvelope);
			    Export.addDLS(data,exportEnvelope);
			    Export.addFP(data,exportEnvelope);
			    Export.addArchiveSvcs(data,exportEnvelope);
			    
			    // Each dependency lookup has its own try block. A failure in one kind only prints
			    // a stack trace and leaves that kind's key out of dependency, while the later
			    // kinds are still added.
			    if(includeDependencies){//Export dependent assets
					 try{
			    	   // TN partner dependency  
			    	   HashMap<String,IData[]> profilemap = Export.getProfileDependency(true, null);
			    	    if(profilemap!=null){
			    	    	// The map is flattened into an IData that uses the map's keys. A null
			    	    	// map from Export leaves the "partner" key out altogether.
			    	    	ValuesEmulator.put(dependency, "partner", convertMapToIDataForDependency(profilemap));
			    	    }
			    	}catch(Exception e){  
			    		e.printStackTrace();
			    	}
			    	
			    	try{
			    	  // Document type dependency
			    	   HashMap<String,IData[]> typemap = Export.getDocTypeDependency(true, null);
			    	   if(typemap!=null){
			    	    	ValuesEmulator.put(dependency, "documenttype", convertMapToIDataForDependency(typemap));
			    	   }
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}
			    	
			    	try{
			    	  // Processing rule dependency
			    	  HashMap<String,IData[]> rulesmap = Export.getProcessingRuleDependency(true, null);
			    	   if(rulesmap!=null){
			    	    	ValuesEmulator.put(dependency, "processingrule", convertMapToIDataForDependency(rulesmap));
			    	   }
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}
			    	 
			    	 try{
			    	  // TPA dependency
			    	   HashMap<String,IData[]> tpamap = Export.getTPADependency(true, null);
			    	   if(tpamap!=null){
			    	    	ValuesEmulator.put(dependency, "tpa", convertMapToIDataForDependency(tpamap));
			    	   }
			    	 }catch(Exception e){
			    		 e.printStackTrace();
			    	 }
			    	
			    	 try{
			    	  // DLS  dependency
			    	   HashMap<String,IData[]> dlsmap = Export.getDLSDependency(true, null);
			    	   if(dlsmap!=null){
			    	    	ValuesEmulator.put(dependency, "dls", convertMapToIDataForDependency(dlsmap));
			    	   }
			    	 }catch(Exception e){
			    		 e.printStackTrace();
			    	 }
			    	
			    	 try{
			    	  // Functional permission dependency
			    	   HashMap<String,IData[]> fpmap = Export.getFPDependency(true, null);
			    	   if(fpmap!=null){
			    	    	ValuesEmulator.put(dependency, "functionalpermission", convertMapToIDataForDependency(fpmap));
			    	   }
			    	 }catch(Exception e){
			    		 e.printStackTrace();
			    	 }
			    	
			    	 try{
			    	  // Queue dependency
			    	   HashMap<String,IData[]> queuemap = Export.getQueueDependency(true, null);
			    	   if(queuemap!=null){
			    	    	ValuesEmulator.put(dependency, "queue", convertMapToIDataForDependency(queuemap));
			    	   }
			    	}catch(Exception e){  
			    		e.printStackTrace();
			    	}
			    	 
			    	 try{
				    	  // Archive Schedule  dependency
				    	   HashMap<String,IData[]> archSvcmap = Export.getArchiveScheduleDependency(true, null);
				    	   if(archSvcmap!=null){
				    	    	ValuesEmulator.put(dependency, "archiveschedule", convertMapToIDataForDependency(archSvcmap));
				    	   }
				    	}catch(Exception e){  
				    		e.printStackTrace();
				    	}
				    	 
					 try{
				  	  // Field definition dependency
				  	   HashMap<String,IData[]> fieldDefMap = Export.getFieldDefsDependency(true, null);
				  	   if(fieldDefMap!=null){
				  	    	ValuesEmulator.put(dependency, "fielddefinition", convertMapToIDataForDependency(fieldDefMap));
				  	   }
				  	}catch(Exception e){  
				  		e.printStackTrace();
				  	} 

			    }
			    
			    // This put sits inside the all branch. The selective branch stores the same object
			    // under "depends" after its loop, so both shapes of export carry the key, even
			    // when it is empty.
			    ValuesEmulator.put(data,"depends", dependency);
			  }
			else{    
			  // Selective export. Each criteria record names one assetType, an optional "all" flag
			  // string, and either assetNames (Base64 UTF-8 encoded) or plain ids. Where a branch
			  // reads both lists, assetNames takes precedence over ids. A null or empty criteria
			  // array leaves data holding only its version and an empty "depends".
			  if(criteria != null && criteria.length>0){
				
				for (int i = 0; i < criteria.length; i++) {  
					String assetType = ValuesEmulator.getString(criteria[i],"assetType");	
					String exportAll = ValuesEmulator.getString(criteria[i],"all");	    		 
					boolean exportEverything = false;
					// Only the string "true", in any case, switches this entry to a full export of
					// its kind. Any other value, or a missing key, means the entry is filtered by
					// its names or ids.
					if(exportAll!=null && exportAll.equalsIgnoreCase("true"))
						exportEverything = true;

					String[] ids = (String[])ValuesEmulator.get(criteria[i],"ids");
					String[] assetNames = (String[])ValuesEmulator.get(criteria[i],"assetNames");
					String asetName = null;
					
					// An entry without an assetType is skipped without any message. So is an entry
					// whose assetType matches none of the branches below.
					if(assetType != null){		        	  
						//Attributes
					      if(assetType.equalsIgnoreCase("documentattribute")){	        	
					        if(exportEverything){
					            Export.addAttributes(data, exportEnvelope); 
					         }	
					        else{
					            IData attribs = IDataFactory.create();
					            IDataCursor cur = attribs.getCursor();
					            		            
					            if(assetNames != null && assetNames.length > 0 ){			          		          
					                  for(int k= 0; k<assetNames.length; k++){
					                    // Names arrive Base64 encoded and are decoded only for the
					                    // store lookup. The cursor key keeps the encoded form,
					                    // while the ids path keys each attribute by its raw id, so
					                    // the two paths key "attribs" differently.
					                    asetName =  Base64.decodeUTF8(assetNames[k]);
					                    // insertAfter appends at the cursor, so attributes keep
					                    // the order in which they were requested. The store result
					                    // is inserted without a null check.
					                    cur.insertAfter(assetNames[k],BizDocAttributeStore.getByName(asetName,true));
					                 }        	
					              }        	
					            else if(ids != null && ids.length > 0 ){
					              for(int k= 0; k<ids.length; k++){
					                cur.insertAfter(ids[k],BizDocAttributeStore.get(ids[k],true));
					              }        	
					            }        	
					            
					            cur.destroy();
					            // "attribs" is stored even when neither names nor ids were
					            // supplied, which leaves it as an empty IData.
					            ValuesEmulator.put(data,"attribs", attribs);
					         }	
					      //Document Types
					      } else if(assetType.equalsIgnoreCase("documenttype")){	        	  
					        if(exportEverything){        	 
					             Export.addTypesForMwS(data,exportEnvelope);        	 
					             
					             // The full document-type export is paired with the dependency map
					             // for every type, fetched the same way as in the all branch.
					             if(includeDependencies){//Export dependent assets
					 			    	try{
					 			    	  // Document type dependency
					 			    	   HashMap<String,IData[]> typemap = Export.getDocTypeDependency(true, null);
					 			    	   if(typemap!=null){
					 			    	    	ValuesEmulator.put(dependency, "documenttype", convertMapToIDataForDependency(typemap));
					 			    	   }
					 			    	}catch(Exception e){
					 			    		e.printStackTrace();
					 			    	}
					             }
					         }		          
					         else{
					             IData types = IDataFactory.create();
					             IDataCursor cur = types.getCursor();
					             String [] assetIds = null;
					             
					             HashMap<String,IData[]> typemap = null;
					             
					             if(assetNames != null && assetNames.length > 0){
					            	 // assetIds runs parallel to assetNames, so the dependency
					            	 // lookup below receives resolved internal ids. A name that
					            	 // matches no type leaves its slot null.
					            	 assetIds = new String[assetNames.length];
					                  for(int j= 0; j<assetNames.length; j++){
					                    asetName =  Base64.decodeUTF8(assetNames[j]);
					                    
					                    BizDocType t = BizDocTypeStore.getByName(asetName,true,true);
					                    if (t != null)
					                        assetIds[j] = t.getId();
	
					                    // Record document types are left out. XML and flat-file
					                    // types get their ID type names filled in by
					                    // Export.populateIDTypeName before being keyed by their
					                    // internal id.
					                    if ((t!= null) && !(t instanceof RecordDocType)){
					                        if (t instanceof XMLDocType)
					                            Export.populateIDTypeName((XMLDocType)t);
					                        if (t instanceof FFDocType)
					                            Export.populateIDTypeName((FFDocType)t);
					            
					                        cur.insertAfter(t.getId(),t);
					                     } 
					                  }
					                } else if(ids != null && ids.length > 0){	        	    
					                  for(int j= 0; j<ids.length; j++){
	
					                      // In this path ids are trimmed before the lookup. The
					                      // record-type filter and the ID type name step are the
					                      // same as in the names path.
					                      BizDocType t = BizDocTypeStore.get(ids[j].trim(),true,true);
					                      if((t!=null) && !(t instanceof RecordDocType)){
					                           if(t instanceof XMLDocType)
					                                Export.populateIDTypeName((XMLDocType)t);
					                           if(t instanceof FFDocType)
					                            Export.populateIDTypeName((FFDocType)t);
					        
					                           cur.insertAfter(t.getId(), t);
					                     }    
					                  }
					             }
					            
					             cur.destroy();
					             // "types" is written even when nothing matched, so the section is
					             // present but empty.
					             ValuesEmulator.put(data,"types", types);
					             
					             if(includeDependencies){//Export dependent assets
					  			    	try{
					  			    	  // Document type dependency
					  			    	   if(assetNames != null && assetNames.length > 0){
					  			    		 typemap = Export.getDocTypeDependency(false, assetIds);
					  			    	   }else{
					  			    	     typemap = Export.getDocTypeDependency(false, ids);
					  			    	   }
					  			    	   
					  			    	   if(typemap!=null){
					  			    	    	ValuesEmulator.put(dependency, "documenttype", convertMapToIDataForDependency(typemap));
					  			    	   }
					  			    	}catch(Exception e){
					  			    		e.printStackTrace();
					  			    	}
					             }
					       } 
					      //Processing Rules
					      } else if(assetType.equalsIgnoreCase("processingrule")){	        	  
					         if(exportEverything){
					        	 Export.addRules(data,exportEnvelope);
					        	 
					        	 if(includeDependencies){//Export dependent assets
					        		 try{
								    	  // Processing rule dependency
								    	  HashMap<String,IData[]> rulesmap = Export.getProcessingRuleDependency(true, null);
								    	   if(rulesmap!=null){
								    	    	ValuesEmulator.put(dependency, "processingrule", convertMapToIDataForDependency(rulesmap));
								    	   }
								    	}catch(Exception e){
								    		e.printStackTrace();
								    	}
					        	 }
					         }	
					         else{
					        	String[] assetIds = null; 
					            // Rules selected by name or id are gathered into one
					            // RoutingRuleList, and the whole list object is stored under
					            // "rules".
					            RoutingRuleList list = new RoutingRuleList(); 
					            
					    	    HashMap<String,IData[]> rulesmap = null;
					            
					            if (assetNames != null && assetNames.length > 0){
					            	assetIds = new String[assetNames.length];
					                 for(int k= 0; k<assetNames.length; k++){ 

				                       	String assetName = Base64.decodeUTF8(assetNames[k]);
				                       	// A blank decoded name is skipped and leaves its assetIds
				                       	// slot null. A name with no stored rule also leaves its
				                       	// slot null and adds no rule.
				                       	if (assetName == null || assetName.trim().length() == 0)
				                       		continue;
				                       	
				                       	RoutingRule rule = RoutingRuleStore.getRuleByName(assetName);
				                       	
				                       	if (rule != null)
				                       		assetIds[k] = rule.getID();
						                      
						                   Export.populateNames(rule);
						            	   
						                   if(rule!=null){
						                       list.add(rule);
						                   }
					                 }
					            } else if(ids!= null&& ids.length > 0){
					                 for(String id:ids){
					                	 // Blank ids are skipped. The trim is used only for this
					                	 // check, so the id as supplied is what
					                	 // RoutingRuleStore.getRule receives.
					                	 if(id.trim().length()==0) continue;
					                	 
					                     RoutingRule rule = RoutingRuleStore.getRule(id);
					                     Export.populateNames(rule);
					                     
					                     if(rule!=null){
					                        list.add(rule);
					                     }
					                 }
					            }
					            
					            // The list is stored even when empty, so a processingrule entry
					            // always produces a "rules" key on this path.
					            ValuesEmulator.put(data,"rules", list);
					            
					            if(includeDependencies){//Export dependent assets
					            	try{
					            	  if(assetNames != null && assetNames.length > 0){
					            		// When names were given, the dependency lookup uses the
					            		// resolved internal rule ids, mirroring how the rules
					            		// themselves were chosen.
					            		rulesmap = Export.getProcessingRuleDependency(false, assetIds);
					            	  } else {
					            		rulesmap = Export.getProcessingRuleDependency(false, ids);
					            	  }
					            	  
							    	  if(rulesmap!=null){
							    	    	ValuesEmulator.put(dependency, "processingrule", convertMapToIDataForDependency(rulesmap));
							    	  }
					            	}catch(Exception e){
					            		e.printStackTrace();
					            	}
					            }
					         }
					       //TN Partners  
					       } else if(assetType.equalsIgnoreCase("partner")){
					         if(exportEverything){   
					        	 // A full partner export also writes every extended field and,
					        	 // unless the format is "xml", every partner's security data,
					        	 // matching what the all branch writes for partners.
					        	 Export.addProfiles(data,exportEnvelope);
					        	 Export.addExtflds(data, exportEnvelope);
					        	 if (encrypted == null || (encrypted != null && !encrypted.trim().equalsIgnoreCase("xml"))) {
					        		 Export.addSecurities(data, exportEnvelope);
					        	 }					        	 
					        	 if(includeDependencies){//Export dependent assets
					        		 try{
								    	   // TN partner dependency  
								    	   HashMap<String,IData[]> profilesmap = Export.getProfileDependency(true, null);
								    	   if(profilesmap!=null){
								    	    	ValuesEmulator.put(dependency, "partner", convertMapToIDataForDependency(profilesmap));
								    	   }
					        		 }catch(Exception e){
					        			e.printStackTrace();
					        		 }
					        	 }
					          
					         } else{      
					            // vFlds collects the extended fields of every selected partner
					            // into one "extflds" list. grps reverses the field-group table so
					            // that a group id string leads to the group's name.
					            Vector<ExtendedProfileField> vFlds = new Vector<ExtendedProfileField>();
					            Hashtable<String, String> grps = reverseHash(LookupStore.getFieldGroups());
					            
					            IData security = null;
					            IDataCursor cSecurity = null;          

					            String[] assetIds = null;
					            HashMap<String,IData[]> profilesmap = null;
					            String[] asetNames = null;

					            Vector<Profile> v = new Vector<Profile>();
					            
					            // The security section and its cursor are created only for
					            // non-"xml" formats. The same condition guards every later use of
					            // cSecurity, which otherwise stays null.
					            if (encrypted == null || (encrypted != null && !encrypted.trim().equalsIgnoreCase("xml"))) { 
					            	security = IDataFactory.create();  //Security Data
					            	cSecurity = security.getCursor();  // Security Data
					            }
					            
					            // TN Partner Data
					            if(assetNames != null && assetNames.length > 0 ){
					            	assetIds = new String[assetNames.length];

					                 for(int k= 0; k<assetNames.length; k++){
					                	   // A partner name is two Base64 parts joined by an
					                	   // underscore: corporation first, then unit. The limit
					                	   // of -1 keeps trailing parts, so a name ending in the
					                	   // separator still splits into two elements.
					                	   asetNames = assetNames[k].split("_", -1);
						                   try{
						                	   // The internal partner id is resolved from the
						                	   // decoded corporation and unit names. It is recorded
						                	   // in assetIds so the later dependency lookup works
						                	   // on internal ids.
						                	   assetIds[k] = ProfileOps.getProfileIdFromName(Base64.decodeUTF8(asetNames[0]), Base64.decodeUTF8(asetNames[1]));
						                	   
						                	   // Lookups use the trimmed id. Export.populateNames
						                	   // fills in the profile's names before the profile
						                	   // joins the "profiles" list.
						                	   Profile profile = ProfileStore.getProfile(assetIds[k].trim());
						                	   
						                	   Export.populateNames(profile);
						                	   
						                       v.addElement(profile);
							                   
						                       // The summary supplies two things: the profile id
						                       // used to read the extended fields, and the display
						                       // name copied onto each field and onto the security
						                       // entry.
						                       ProfileSummary ps = ProfileSummaryOps.getProfileSummary(assetIds[k].trim());	

											   // Every extended field of the partner is labelled
											   // with the partner's display name and, when it has
											   // metadata, with its group name before it joins
											   // vFlds.
											   Vector<ExtendedProfileField> vExtFld = ProfileStore.getExtendedFields(ps.getProfileID(),-1);
					        				   if (vExtFld != null){
					        					   Enumeration<ExtendedProfileField> e = vExtFld.elements();
					        					   while (e.hasMoreElements()){
					        						   ExtendedProfileField fld = e.nextElement();
					        						   fld.setPartnerDisplayName(ps.getDisplayName());
					        						   if (fld.getMetaData() != null)
					        							   fld.getMetaData().setGroupName(grps.get(String.valueOf(fld.getMetaData().getGroupID())));
					        						   vFlds.addElement(fld);
					        					   }
					        				   }
						                          
						                        //Security Data 
						            			if (encrypted == null || (encrypted != null && !encrypted.trim().equalsIgnoreCase("xml"))) {
							                       // Certificate data for the partner is stored under
							                       // its trimmed internal id, wrapped in an IData
							                       // together with the partner's display name.
							                       Hashtable ptnrSec = CertUtil.getCertDataForPartner(assetIds[k].trim());
							                       cSecurity.insertAfter(assetIds[k].trim(),IDataFactory.create(new Object [][] {{"data", ptnrSec},{"displayName", ps.getDisplayName()}}));    // Security Data
						            			}
						            			
						                   } catch(ProfileStoreException pse){
						                   }   
					                 }
					            }	
					            else if(ids != null && ids.length > 0){
					                 for(int k= 0; k<ids.length; k++){
						                   try{
						                	    // An id equal to this literal is replaced, inside
						                	    // the caller's ids array, by ProfileStore.getMyID().
						                	    // The later dependency lookup over ids therefore
						                	    // sees the replaced value.
						                	    if (ids[k].equalsIgnoreCase("000000000000000000000127")){
						                	    	ids[k] = ProfileStore.getMyID();
						                	    }
						                	    Profile profile = ProfileStore.getProfile(ids[k].trim());
						                	    Export.populateNames(profile);
						                	    // Only this ids path attaches delivery service
						                	    // information through addDeliveryServicesInfo.
						                	    // Profiles chosen by name are exported without it.
						                	    profile = addDeliveryServicesInfo(profile);
							            		v.addElement(profile);
							            		ProfileSummary ps = ProfileSummaryOps.getProfileSummary(ids[k].trim());	
							            		
							            		Vector<ExtendedProfileField> vExtFld = ProfileStore.getExtendedFields(ps.getProfileID(),-1);
					        				    if (vExtFld != null){
					        						   Enumeration<ExtendedProfileField> e = vExtFld.elements();
					        						   while (e.hasMoreElements()){
					        							   ExtendedProfileField fld = e.nextElement();
					        							   fld.setPartnerDisplayName(ps.getDisplayName());
					        							   if (fld.getMetaData() != null)
					        								   fld.getMetaData().setGroupName(grps.get(String.valueOf(fld.getMetaData().getGroupID())));
					        							   vFlds.addElement(fld);
					        						   }
										        }
											                      
										        //Security Data 	
												if (encrypted == null || (encrypted != null && !encrypted.trim().equalsIgnoreCase("xml"))) {															        
													Hashtable ptnrSec = CertUtil.getCertDataForPartner(ids[k].trim());
													cSecurity.insertAfter(ids[k].trim(),IDataFactory.create(new Object [][] {{"data", ptnrSec},{"displayName", ps.getDisplayName()}}));    // Security Data
												}
											} catch(ProfileStoreException pse){
								            }   
					                }
					            }			            
					            
					            // Both lists are stored even when empty, so a selective partner
					            // entry always produces "profiles" and "extflds" keys.
					            ValuesEmulator.put(data,"profiles", v);
					            ValuesEmulator.put(data,"extflds", vFlds);
					            
					            if (encrypted == null || (encrypted != null && !encrypted.trim().equalsIgnoreCase("xml"))) {
						            // The cursor is destroyed before the security IData is stored.
						            if(cSecurity != null) cSecurity.destroy(); // Security Data
						            if(security != null) ValuesEmulator.put(data, "securityData", security);  // Security Data
					            }
					            
					            if(includeDependencies){//Export dependent assets
					            	try{
					            	  
					            	  if(assetNames != null && assetNames.length > 0){
					            		// Names are handed over as the resolved internal ids, and
					            		// ids as supplied, with any literal replacement made
					            		// above.
					            		profilesmap = Export.getProfileDependency(false, assetIds);
					            	  }else{
					            		profilesmap = Export.getProfileDependency(false, ids);
					            	  }
					            	  
					            	  if(profilesmap!=null){
					  			    	    ValuesEmulator.put(dependency, "partner", convertMapToIDataForDependency(profilesmap));
					  			      } 
					            	}catch(Exception e){
					            		e.printStackTrace();
					            	}
					            }
					         }
					       //DLS
					       } else if(assetType.equalsIgnoreCase("dls")){	        	  
					         if(exportEverything){ 
					        	 Export.addDLS(data,exportEnvelope);
					        	 if(includeDependencies){//Export dependent assets
					        		 try{
								    	  // DLS  dependency
								    	   HashMap<String,IData[]> dlsmap = Export.getDLSDependency(true, null);
								    	   if(dlsmap!=null){
								    	    	ValuesEmulator.put(dependency, "dls", convertMapToIDataForDependency(dlsmap));
								    	   }
								   }catch(Exception e){  
							    		e.printStackTrace();
							    	}
					        	 }
					         }
				         	 else{
					             Vector<IData> dlsVec = new Vector<IData>();
					             // DLS rules are not fetched one at a time. Every rule-role record
					             // is loaded once and filtered in memory: by RuleName against the
					             // decoded names, ignoring case, or by RuleID against the ids.
					             IData []dls = DLSOperations.queryRuleRole(null, null);
					             IDataCursor cDls = null;

					             
					             if(assetNames != null && assetNames.length > 0){
					                 if(dls!= null&&dls.length > 0){
							              for(int j = 0;j< dls.length;j++){
					            	   
							            	   cDls = dls[j].getCursor();
						            	   
							            	   String ruleName = null;
									       		      
						            	   if(cDls.first("RuleName")) 
						            		   	ruleName = (String)cDls.getValue();
						            	   
						            	   // Only the rule name is needed, so the cursor is
						            	   // released before matching starts.
						            	   cDls.destroy();
						            	   
						            	   // The labelled break stops at the first matching name,
						            	   // so each record is added at most once, however many of
						            	   // the requested names match it.
						            	   outer: for(int k= 0; k<assetNames.length; k++){
						                          asetName =  Base64.decodeUTF8(assetNames[k]);

						                          if (asetName.equalsIgnoreCase(ruleName)){
						                        	  dlsVec.add(dls[j]);
						                        	  break outer;
						                          }
							            	   }
							             }
						             }  
					            	   
					             }else if(ids != null && ids.length > 0){
					                if(dls!=null&&dls.length > 0){
							              for(int j = 0;j< dls.length;j++){
							            	   cDls = dls[j].getCursor();
							            	   
							            	   String ruleID = null;
									       		      
							            	    if(cDls.first("RuleID")) 
							            		   	ruleID = (String)cDls.getValue();
							            	   
							            	   cDls.destroy();
							            	   
							            	   outer: for(int k= 0; k<ids.length; k++){
							                          if (ids[k].equalsIgnoreCase(ruleID)){
							                        	  dlsVec.add(dls[j]);
							                        	  break outer;
							                          }
							            	   }
							             }
						             }  
					             }
	
					             // When no record matched, nothing is written: neither "dls" nor
					             // its dependency map.
					             if (dlsVec != null&&dlsVec.size()>0){
					                   IData []dlsArr = new IData[dlsVec.size()];  
					                   dlsVec.copyInto(dlsArr);
							           ValuesEmulator.put(data,"dls", dlsArr);
							           
							           if(includeDependencies){//Export dependent assets
							        	   try{
										    	  // DLS  dependency
										    	   HashMap<String,IData[]> dlsmap = Export.getDLSDependency(false, dlsArr);
										    	   if(dlsmap!=null){
										    	    	ValuesEmulator.put(dependency, "dls", convertMapToIDataForDependency(dlsmap));
										    	   }
										  }catch(Exception e){  
									    		e.printStackTrace();
									     }
							           }
					               }
					           }
				         } else if(assetType.equalsIgnoreCase("functionalpermission")){	        	  
					         if(exportEverything){ 
					        	 Export.addFP(data,exportEnvelope);
					        	 
					        	 if(includeDependencies){//Export dependent assets
					        		 try{
								    	  // Functional permission dependency
								    	   HashMap<String,IData[]> fpmap = Export.getFPDependency(true, null);
								    	   if(fpmap!=null){
								    	    	ValuesEmulator.put(dependency, "functionalpermission", convertMapToIDataForDependency(fpmap));
								    	   }
								   }catch(Exception e){  
							    		e.printStackTrace();
							     }
					        	 }
					         }
				         	 else{
					             Vector<IData> fpVec = new Vector<IData>();
					             // Functional permissions are chosen the same way: every
					             // role-permission record is loaded and then filtered in memory.
					             IData []fps = FPOperations.queryRolePermissions(null, null);
					             IDataCursor cDls = null;
					             
					             if(assetNames != null && assetNames.length > 0){
					            	 if(fps!= null&&fps.length > 0){
							              for(int j = 0;j< fps.length;j++){
							            	   cDls = fps[j].getCursor();
							            	   String permName = null;
							            	   String rolName  = null;
									       		      
							            	   if(cDls.first("Permission"))
							            		   	permName = (String)cDls.getValue();
							            	   
							            	   if(cDls.first("Role")) 
							            		   	rolName = (String)cDls.getValue();

							            	   cDls.destroy();
							            	   
							            	   outer: for(int k= 0; k<assetNames.length; k++){
							            		   	  // Each name is a Base64 permission and a Base64 role
							            		   	  // joined by an underscore. Both must equal the
							            		   	  // record's values exactly, case included, unlike the
							            		   	  // case-insensitive DLS name match.
							            		   	  String permissionName = Base64.decodeUTF8(assetNames[k].split("_")[0]);
							                          String roleName = Base64.decodeUTF8(assetNames[k].split("_")[1]);

							                          if (permissionName.equals(permName) && roleName.equals(rolName)){
							                          	  fpVec.add(fps[j]);
							                          	  break outer;
							                          }
							            	   }
							             }
					            	 }
					             }else if(ids != null && ids.length > 0){
					                	if(fps != null&&fps.length > 0){
							              for(int j = 0; j<fps.length; j++){
							            	   cDls = fps[j].getCursor();
            	   
							            	   String ruleID = null;
									       		      
							            	   // Ids are compared against the record's
							            	   // FunctionalPrivilageID field, spelled as the record
							            	   // stores it, ignoring case.
							            	   if(cDls.first("FunctionalPrivilageID")) 
							            		   	ruleID = (String)cDls.getValue();
            	   
							            	   cDls.destroy();
							            	   
							            	   outer1: for(int k= 0; k < ids.length; k++){
							                          if (ids[k].equalsIgnoreCase(ruleID)){
							                        	  fpVec.add(fps[j]);
							                        	  break outer1;
							                          }
							            	   }
							             }
						             }  
					             }  
	
					             if (fpVec != null&&fpVec.size()>0){
					                   IData []fpArr = new IData[fpVec.size()];  
					                   fpVec.copyInto(fpArr);
							           // "fp" and its dependency map are written only when at
							           // least one record matched.
							           ValuesEmulator.put(data,"fp", fpArr);
							           if(includeDependencies){//Export dependent assets
							        	   try{
										    	  // Functional permission dependency
										    	   HashMap<String,IData[]> fpmap = Export.getFPDependency(false, fpArr);
										    	   if(fpmap!=null){
										    	    	ValuesEmulator.put(dependency, "functionalpermission", convertMapToIDataForDependency(fpmap));
										    	   }
										   }catch(Exception e){  
									    		e.printStackTrace();
									     }
							           }
					               }
					           }
				         } else if(assetType.equalsIgnoreCase("fielddefinition")){
					         if(exportEverything){
					        	 Export.addFieldDefs(data,exportEnvelope);
					        	 if(includeDependencies){//Export dependent assets
					        		 try{
								  	  // Field definition dependency
								  	   HashMap<String,IData[]> fieldDefMap = Export.getFieldDefsDependency(true, null);
								  	   if(fieldDefMap!=null){
								  	    	ValuesEmulator.put(dependency, "fielddefinition", convertMapToIDataForDependency(fieldDefMap));
								  	   }
								  	}catch(Exception e){  
							    		e.printStackTrace();
							    	} 
					        	 }
					         }
				         	else{	        
				         		// Field definitions are found by walking every field group and
				         		// each of its definitions. The group's table key is set on a
				         		// definition as its group name before the definition is added.
				         		Enumeration en = null;
					            Vector vFlds = new Vector();
					            Hashtable ht = LookupStore.getFieldGroups();
				         		
					            if(assetNames != null && assetNames.length > 0){	
					                Enumeration keys = ht.keys();
					                while(keys.hasMoreElements()){
					                   String key = (String)keys.nextElement();
					                   Short grp =(Short)ht.get(key);
					                   en = ProfileFldDefOps.getGroupFieldDefs(grp.shortValue());
					                   while(en.hasMoreElements()){
					                     ProfileFieldMetaData d = (ProfileFieldMetaData)en.nextElement();
					                    
					                     for(int k= 0; k<assetNames.length; k++){
					                    	 // Only the part before the first underscore is
					                    	 // decoded and compared. That part is the field name
					                    	 // in the field_group form produced by
					                    	 // getProfileDependency. The group part is not
					                    	 // checked, so a same-named field in another group
					                    	 // also matches, and a definition is added once for
					                    	 // each requested name it matches.
					                    	 String fieldName = Base64.decodeUTF8(assetNames[k].split("_")[0]);
	 
					                    	 if(d.getFieldName().equalsIgnoreCase(fieldName)){
					                    		 d.setGroupName(key);
					                    		 vFlds.addElement(d); 
					                    	 }
					                     }
					                   }
					                 }
	        	
					             }else if(ids !=null && ids.length > 0){
					                Enumeration keys = ht.keys();
					                   while(keys.hasMoreElements()){
					                         String key =(String)keys.nextElement();
					                         Short grp =(Short)ht.get(key);
					                         en = ProfileFldDefOps.getGroupFieldDefs(grp.shortValue());
					                         while(en.hasMoreElements()){
					                           ProfileFieldMetaData d = (ProfileFieldMetaData)en.nextElement();
					                           
					                           for(int k= 0; k<ids.length; k++){
					                        	   // Ids are compared against each definition's field
					                        	   // id, ignoring case, across every group.
					                        	   if(d.getFieldID().equalsIgnoreCase(ids[k])){
					                        		  d.setGroupName(key);
					                        		  vFlds.addElement(d);
					                        	   }
					                           }
					                        }
					                    }
					               }
					              
					            // "flddefs" is stored even when empty, and the dependency lookup
					            // then receives an empty array.
					            ValuesEmulator.put(data,"flddefs", vFlds);
					            
					            if(includeDependencies){//Export dependent assets
					            	try{
							  	        // Field definition dependency
							  	        ProfileFieldMetaData[] flds = (ProfileFieldMetaData[]) vFlds.toArray(new ProfileFieldMetaData[0]);
							  	        
							  	        HashMap<String,IData[]> fieldDefMap = Export.getFieldDefsDependency(false, flds);
							  	   		if(fieldDefMap!=null){
							  	    		   ValuesEmulator.put(dependency, "fielddefinition", convertMapToIDataForDependency(fieldDefMap));
							  	   		}
							  	   	}catch(Exception e){  
							    		e.printStackTrace();
							    	} 
					            }
				           }
				
				          //Delivery Queues
				          } else if(assetType.equalsIgnoreCase("queue")){
				        	  if(exportEverything){
				        		  Export.addQueues(data,exportEnvelope); 
				        		  if(includeDependencies){//Export dependent assets
				        			  try{
										    	  // Queue dependency
										    	   HashMap<String,IData[]> queuemap = Export.getQueueDependency(true, null);
										    	   if(queuemap!=null){
										    	    	ValuesEmulator.put(dependency, "queue", convertMapToIDataForDependency(queuemap));
										    	   }
										  }catch(Exception e){  
									    		e.printStackTrace();
									      } 
				        		  }
				        	  } else if(ids!=null && ids.length > 0){
				        		  IData Qs= IDataFactory.create();
				        		  IDataCursor cQs = Qs.getCursor();
				        		 
				        		  for(int k= 0; k<ids.length; k++){
				        			  DeliveryQueue q = QueueOperations.selectByName(ids[k]);
				        			  if (q!=null){
                                         // For a private queue, the queue name is used as the key
                                         // of a profile summary, and that summary's display name
                                         // is set on the queue. A ProfileStoreException is ignored
                                         // and the queue is exported without the name.
                                         if("private".equals(q.getQueueType())) {
                                        	 ProfileSummary sum;
											try {
												sum = ProfileStore.getProfileSummary(q.getQueueName());
												
	  										    if (sum!=null) q.setPartnerDisplayName(sum.getDisplayName());
											} catch (ProfileStoreException e) {
												//do nothing
											}
									      }
                                         
				        				  // Each queue is stored in its IData form under its own
				        				  // name.
				        				  cQs.insertAfter(q.getQueueName(), q.getIData());
				        			  }
				        		  }
				        		  cQs.destroy();
				        		  ValuesEmulator.put(data,"queues", Qs);
				        		  
				        		  if(includeDependencies){//Export dependent assets
	  			    		      	 try{
	  					    	      // Queue dependency
	  					    	      HashMap<String,IData[]> queuemap = Export.getQueueDependency(false, ids);
	  					    	      if(queuemap!=null){
	  					    	    		 ValuesEmulator.put(dependency, "queue", convertMapToIDataForDependency(queuemap));
	  					    	      }
	  		  			    	 }catch(Exception e){  
	  					    		 e.printStackTrace();
	  					    	 } 
		  			    	 }
				        	  }
	        	
				         }
				               
	             //TPA  
				         else if(assetType.equalsIgnoreCase("tpa")){
				             if(exportEverything){ 
				            	 Export.addTPAs(data, exportEnvelope);
				            	 
				            	 if(includeDependencies){//Export dependent assets
				            		 try{
  								    	  // TPA dependency
  								    	   HashMap<String,IData[]> tpamap = Export.getTPADependency(true, null);
  								    	   if(tpamap!=null){
  								    	    	ValuesEmulator.put(dependency, "tpa", convertMapToIDataForDependency(tpamap));
  								    	   }
  								  }catch(Exception e){  
  							    		e.printStackTrace();
  							      }
				            	 }
				              }
				          
				            else{                         
				                 Vector v = new Vector();
				                 String [] assetIds = null;
				                 HashMap<String,IData[]> tpamap = null;
				              
				                 if(assetNames != null && assetNames.length > 0){
				                	 assetIds = new String[assetNames.length];
					                 for(int k= 0; k<assetNames.length; k++){
					            	   TPA tpa = null;
					                   // A TPA name has five underscore-separated Base64 parts:
					                   // agreement id, sender corporation, sender unit, receiver
					                   // corporation, receiver unit. Any other count leaves tpa
					                   // null, so the entry is skipped and its assetIds slot stays
					                   // null.
					                   String [] asset = assetNames[k].split("_", -1); 
					                   //asset: AgreementID, sender corporation and unit, receiver corporation and unit
					                   if(asset != null && asset.length == 5){
					                	   String senderID = ProfileOps.getProfileIdFromName(Base64.decodeUTF8(asset[1]), Base64.decodeUTF8(asset[2]));//sender
					                	   String receiverID = ProfileOps.getProfileIdFromName(Base64.decodeUTF8(asset[3]), Base64.decodeUTF8(asset[4]));//receiver

					                	   String agreementID = Base64.decodeUTF8(asset[0]); //agreement
	
					                	   // The agreement is found from the two resolved partner
					                	   // ids together with the decoded agreement id.
					                	   tpa = TPAOps.getTPA(senderID, receiverID, agreementID);
		
					                	   if (tpa != null)
					                		   assetIds[k] = tpa.getTPAID();
					                   }
					                   
	                                   // Sender and receiver display names are filled in from the
	                                   // stored partner ids before the TPA is exported.
	                                   if (tpa != null){// sets the partner display names
	                                	   tpa.setSenderDisplayNameFromID(tpa.getSenderID());
	                                	   tpa.setReceiverDisplayNameFromID(tpa.getReceiverID());
	                                	   
				                         v.addElement(tpa);
	                                   }
					                 }
				                } else if(ids!= null && ids.length > 0){
						                 for(int k= 0; k<ids.length; k++){
						            	   TPA tpa = TPAOps.getTPAByID(ids[k]);
						            	   
	                                       if (tpa != null){// sets the partner display names
	                                            tpa.setSenderDisplayNameFromID(tpa.getSenderID());
	                                            tpa.setReceiverDisplayNameFromID(tpa.getReceiverID());
	                                            
				                                v.addElement(tpa);
	                                       }
				                         }
				                 }
				                 
				                 // "tpas" is stored even when empty, alongside whatever dependency
				                 // map follows.
				                 ValuesEmulator.put(data,"tpas", v);
				                 
				                 if(includeDependencies){//Export dependent assets
					              	 try{
							    	if(assetNames != null && assetNames.length > 0){
							    	 // TPA dependency
							    	 tpamap = Export.getTPADependency(false, assetIds);
							    	}else{
							      	 // TPA dependency
							    	 tpamap = Export.getTPADependency(false, ids);
							    	}
							    	
							    	if(tpamap!=null){
							    		ValuesEmulator.put(dependency, "tpa", convertMapToIDataForDependency(tpamap));
							    	}
					              	 }catch(Exception e){  
								    		e.printStackTrace();
								    }
				            	 }
				             }
	   
				         }     
				         
	             //Schedule Arch Svc
		         else if(assetType.equalsIgnoreCase("archiveschedule")){

		        	 if(exportEverything){
                  	    Export.addArchiveSvcs(data,exportEnvelope);
                  	    
                  	    if(includeDependencies){//Export dependent assets
                  	    	try{
					    	   // Archive Schedule  dependency
					    	   HashMap<String,IData[]> archSvcmap = Export.getArchiveScheduleDependency(true, null);
					    	   if(archSvcmap!=null){
					    	    	ValuesEmulator.put(dependency, "archiveschedule", convertMapToIDataForDependency(archSvcmap));
					    	   }
					    	}catch(Exception e){  
					    		e.printStackTrace();
					    	}
                  	    }
		        	 } else if(ids!=null && ids.length > 0){
		        		 Vector<ScheduledArchivalService> v = new Vector<ScheduledArchivalService>();

		        		 for(int k= 0; k<ids.length; k++){
                     	    // Ids are schedule names. Only the first schedule returned for each
                     	    // name is exported.
                     	    ScheduledArchivalService[] archSvcs  = ScheduledArchivalOperations.queryByName(ids[k]);
                     	    if(archSvcs!=null && archSvcs.length>0 && archSvcs[0]!=null){
                     	       // Each display-name setter is given the matching id, and only when
                     	       // that id is set.
                     	       if (archSvcs[0].getReceiverID()!=null) archSvcs[0].setReceiverDisplayName(archSvcs[0].getReceiverID());
                     	       if (archSvcs[0].getSenderID()!=null) archSvcs[0].setSenderDisplayName(archSvcs[0].getSenderID());
                     	       if (archSvcs[0].getDocTypeID()!=null) archSvcs[0].setDocTypeDisplayName(archSvcs[0].getDocTypeID());
                     		   v.addElement(archSvcs[0]);                  	    	
                     		}
                        }
        		        
		        		// "archSvcs" is stored even when empty. The dependency lookup below runs
		        		// only when at least one schedule was found.
		        		ValuesEmulator.put(data,"archSvcs", v);
		        	  
		        		if(includeDependencies){//Export dependent assets
                  	    	try{
                  	    		if (v != null&&!v.isEmpty()){
                  	    			ScheduledArchivalService[] archSvcs = new ScheduledArchivalService[v.size()];
                  	    			v.copyInto(archSvcs);
								    	   // Archive Schedule  dependency
								    	   HashMap<String,IData[]> archSvcmap = Export.getArchiveScheduleDependency(false, archSvcs);
								    	   if(archSvcmap!=null){
								    	     ValuesEmulator.put(dependency, "archiveschedule", convertMapToIDataForDependency(archSvcmap));
								    	  }
                  	    		}
							}catch(Exception e){  
							    		e.printStackTrace();
							}
                  	    }
		         	  } 
		         }
	                  
		         //Binary Types
		         else if(assetType.equalsIgnoreCase("binarytype")){
		        	 // Binary types come from a lookup table mapping names to Integer codes. A
		        	 // full export copies every pair into "binaryTypes".
		        	 if(exportEverything){
		        		 IData BTs= IDataFactory.create();
		        		 Hashtable ht = LookupStore.getBinaryTypes();
		        		 String key = null;
					     Enumeration en = ht.keys();
					     
		        		 while(en.hasMoreElements()){
		        			 key = (String)en.nextElement();
		        			 ValuesEmulator.put(BTs,key,(Integer)ht.get(key));
		        		 }
		        		 ValuesEmulator.put(data,"binaryTypes", BTs);
		        	 }else{
		        		 IData BTs= IDataFactory.create();
		        		 Hashtable ht = LookupStore.getBinaryTypes();
		        		 String key = null;
					     
		        		 if(assetNames != null && assetNames.length > 0){
				        	  Enumeration en = ht.keys();
					        	    while(en.hasMoreElements()){
								     key =(String)en.nextElement();
								     
								     for(int k= 0; k<assetNames.length; k++){
                    	    	 			asetName =  Base64.decodeUTF8(assetNames[k]);
                    	    	 
                    	    	 			// Decoded names are compared with the table keys,
                    	    	 			// ignoring case, and each match is copied with its
                    	    	 			// code.
                    	    	 			if (key.equalsIgnoreCase(asetName)){
                    	    	 				ValuesEmulator.put(BTs,key,(Integer)ht.get(key));
                    	    	 			}
								     }
					          }
					        }else if(ids != null && ids.length > 0){
				        	  Enumeration en = ht.keys();
					        	    while(en.hasMoreElements()){
								     key =(String)en.nextElement();
								     
								     for(int k= 0; k<ids.length; k++){
                    	    	 			// Ids are matched against the code's decimal string.
                    	    	 			// For example, an id of "3" selects the entry whose
                    	    	 			// Integer value is 3.
                    	    	 			if (((Integer)ht.get(key)).toString().equalsIgnoreCase(ids[k])){
                    	    	 				ValuesEmulator.put(BTs,key,(Integer)ht.get(key));
                    	    	 			}
								     }
					          } 
					     }
		        		 
		        		 // "binaryTypes" is written on this path even when nothing matched.
		        		 ValuesEmulator.put(data,"binaryTypes", BTs);
		        	 }
		          }
		          
		         //Contact types  
		          else if(assetType.equalsIgnoreCase("contacttype")){
		        	  if(exportEverything){
		        		  IData CTs= IDataFactory.create();
			        	  // Contact types use the same name-to-Integer lookup layout as binary
			        	  // types, and both the full and the filtered paths mirror that branch.
			        	  Hashtable ht = LookupStore.getContactTypes();
			        	  String key = null;
			        	  Enumeration en = ht.keys();
					     
							  while(en.hasMoreElements()){
								   key =(String)en.nextElement();
								   ValuesEmulator.put(CTs,key,(Integer)ht.get(key));
							  }
							  ValuesEmulator.put(data,"contactTypes", CTs);
						  }
								  
						  else{
							  IData CTs= IDataFactory.create();
				        	  Hashtable ht = LookupStore.getContactTypes();
				        	  String key = null;
						        
				        	  if(assetNames != null && assetNames.length > 0){
				        		  Enumeration en = ht.keys();
							        	    while(en.hasMoreElements()){
										     key =(String)en.nextElement();
										     
										     for(int k= 0; k<assetNames.length; k++){
                           	    	 			asetName =  Base64.decodeUTF8(assetNames[k]);
                           	    	 
                           	    	 			if (key.equalsIgnoreCase(asetName)){
                           	    	 				ValuesEmulator.put(CTs,key,(Integer)ht.get(key));
                           	    	 			}
										     }
							          }
							        }else if(ids != null && ids.length > 0){
						        	  Enumeration en = ht.keys();
							        	    while(en.hasMoreElements()){
										     key =(String)en.nextElement();
										     
										     for(int k= 0; k<ids.length; k++){
                           	    	 			// As with binary types, ids are compared with each
                           	    	 			// code's decimal string, ignoring case.
                           	    	 			if (((Integer)ht.get(key)).toString().equalsIgnoreCase(ids[k])){
                           	    	 				ValuesEmulator.put(CTs,key,(Integer)ht.get(key));
                           	    	 			}
										     }
							          } 
							     }
							        	 
							     ValuesEmulator.put(data,"contactTypes", CTs);
						  }        
					          
					    }
		         	     
		         else if(assetType.equalsIgnoreCase("fieldgroup")){
		        	  if(exportEverything){
		        		  // A full export delegates to Export. The filtered path builds "fldgrps"
		        		  // by hand as name to Short group id.
		        		  Export.addFieldGroups(data, exportEnvelope);
		        	  }
		        	  else{
		        		  IData FGs = IDataFactory.create();
		        		  Enumeration en = null;
		        		  IDataCursor cFGs = FGs.getCursor();

		        		   Hashtable ht = LookupStore.getFieldGroups();
	        		        	 
					       if(assetNames != null && assetNames.length > 0 ){
					          Enumeration keys = ht.keys();
					          while(keys.hasMoreElements()){
					            String key = (String)keys.nextElement();
					            Short grp =(Short)ht.get(key);
					                
					            for(int k= 0; k<assetNames.length; k++){
                        	    	 asetName =  Base64.decodeUTF8(assetNames[k]);
                        	    	 
                        	    	 if (key.equalsIgnoreCase(asetName)){
                        	    		 cFGs.insertAfter(key, grp);	
                        	    	 }
					            }
					          }
					        }else if(ids !=null && ids.length > 0){
					           Enumeration keys = ht.keys();
					            while(keys.hasMoreElements()){
					               String key =(String)keys.nextElement();
					               Short grp =(Short)ht.get(key);

					               for(int k= 0; k<ids.length; k++){
                        	    	 	// Ids are compared with the group number's string form.
                        	    	 	// For example, "12" selects the group whose Short id is
                        	    	 	// 12.
                        	    	 	if (grp.toString().equalsIgnoreCase(ids[k])){
                        	    	 		cFGs.insertAfter(key, grp);	
                        	    	 	}
					               }
					            }
					        }
		        	 
		        		  cFGs.destroy();
		        		  // The cursor is released before "fldgrps" is stored, which happens even
		        		  // when no group matched.
		        		  ValuesEmulator.put(data,"fldgrps", FGs);
		        	  }
		          }
		          else if(assetType.equalsIgnoreCase("externalidtype")){
		        	  if(exportEverything){
		        		  IData ITs= IDataFactory.create();
		        		  // The full export copies every external ID type and its Integer code
		        		  // into "idTypes".
		        		  Hashtable ht = LookupStore.getExternalIDTypes();
		        		  String key = null;
		        		  Enumeration en = ht.keys();
		        		  while(en.hasMoreElements()){
		        			  key = (String)en.nextElement();
		        			  ValuesEmulator.put(ITs,key,(Integer)ht.get(key));
		        		  }
		        		  ValuesEmulator.put(data,"idTypes", ITs);
		        	 }else{
		        	   IData ITs= IDataFactory.create();
		        	   Hashtable extID = LookupStore.getExternalIDTypes();
		        	 		        	   
		        	   if (assetNames != null && assetNames.length > 0){
					          Enumeration e = extID.keys();
					          while (e.hasMoreElements()){
					            String name = (String)e.nextElement();
					            
					            for(int k= 0; k<assetNames.length; k++){
                        		 	asetName =  Base64.decodeUTF8(assetNames[k]);
                        	    	 
                        	    	if (name.equalsIgnoreCase(asetName)){
					            		ValuesEmulator.put(ITs, name, (Integer)extID.get(name));
                        	    	}
					            }
					          }
					   }else if (ids != null && ids.length > 0){
					          // The name-to-code table is inverted so the loop below can walk the
					          // codes and put each match back under its name.
					          Hashtable grpIDsToNames = new Hashtable(extID.size());
			
					          Enumeration e = extID.keys();
					          while (e.hasMoreElements()){
					            String name = (String)e.nextElement();
					            grpIDsToNames.put(extID.get(name), name);
					          }
			
					          Integer key = null;
					          Enumeration en = grpIDsToNames.keys();

					          while (en.hasMoreElements()){
					            key = (Integer)en.nextElement();
					            for(int k= 0; k<ids.length; k++){
					            	if (key.toString().equalsIgnoreCase(ids[k])){
						            	ValuesEmulator.put(ITs, (String)grpIDsToNames.get(key), key);	
					            	}
					            }
					          }		 
					      }
		        		 
						  // "idTypes" is written on the filtered path only when the lookup table
						  // has entries, even if nothing matched. The full-export path writes it
						  // every time.
						  if (!extID.isEmpty()) 
							  ValuesEmulator.put(data,"idTypes", ITs);
		          }
		        }
		          else if(assetType.equalsIgnoreCase("profilegroup")){
		        	  if(exportEverything){
		        		  IData GTs= IDataFactory.create();
		        		  // Profile groups map names to String ids. The full export writes
		        		  // "profileGroups" only when that table is non-empty.
		        		  Hashtable ht = LookupStore.getProfileGroups();
		        		  String key = null;
		        		  Enumeration en = ht.keys();
		        		  
		        		  while(en.hasMoreElements()){
		        			  key = (String)en.nextElement();
		        			  ValuesEmulator.put(GTs,key,(String)ht.get(key));
		        		  }
	        	 
		        		  if (!ht.isEmpty()) 
		        			  ValuesEmulator.put(data,"profileGroups", GTs);
		        	   }
		        	   else{
		        		   IData GTs= IDataFactory.create();    
		        		   Hashtable grpNamesToIDs = LookupStore.getProfileGroups();
		        	 
		        		   if (assetNames != null && assetNames.length > 0){
				          	  Enumeration e = grpNamesToIDs.keys();
				          	  
	        	              while (e.hasMoreElements()){
	        	                String name = (String)e.nextElement();
	        	                
	        	                for(int k= 0; k<assetNames.length; k++){
                        			asetName =  Base64.decodeUTF8(assetNames[k]);
                       	    	 
                       	    		if (name.equalsIgnoreCase(asetName)){
                       	    			ValuesEmulator.put(GTs, name, (String)grpNamesToIDs.get(name));
                       	    		}
	                            }
				          	  }
	        	           }else if (ids != null && ids.length > 0){
			          			// The table is inverted so that each requested id can be compared
			          			// directly against the group ids and its name recovered.
			          			Hashtable grpIDsToNames = new Hashtable(grpNamesToIDs.size());
			
			          			  Enumeration e = grpNamesToIDs.keys();
			          			  while (e.hasMoreElements()){
			          				  String name = (String)e.nextElement();
			          				  grpIDsToNames.put(grpNamesToIDs.get(name), name);
			          			  }
			
			          			  String key = null;
			          			  Enumeration en = grpIDsToNames.keys();

			          			  while (en.hasMoreElements()){
			          				  key = (String)en.nextElement();
			          				  
			          				  for(int k= 0; k<ids.length; k++){
			          					  // Profile group ids are strings, so they are compared
			          					  // directly, ignoring case, with no number conversion.
			          					  if (key.equalsIgnoreCase(ids[k])){
			          						  ValuesEmulator.put(GTs, (String)grpIDsToNames.get(key), key);	
			          					  }
			          				  }
			          			  }		 
		        	      	}
		        	 
		        		   if (!grpNamesToIDs.isEmpty()) 
		        			   ValuesEmulator.put(data,"profileGroups", GTs);
		          	 }
		          }
		          else if(assetType.equalsIgnoreCase("extendedfield") || assetType.equalsIgnoreCase("security")){
		        	  // Extended fields or security data of every partner, narrowed to the partner
		        	  // ids given, through the same filter the import uses.
		        	  IData partnerData = IDataFactory.create();
		        	  // Extended fields or security data for every partner are first built into a
		        	  // scratch IData. Security data is skipped for the "xml" format, just as
		        	  // elsewhere.
		        	  if(assetType.equalsIgnoreCase("extendedfield"))
		        		  Export.addExtflds(partnerData, exportEnvelope);
		        	  else if (encrypted == null || !encrypted.trim().equalsIgnoreCase("xml"))
		        		  Export.addSecurities(partnerData, exportEnvelope);
		        	  // AssetManager.createPartialData trims the scratch section to what this
		        	  // single criteria record asks for. The result is merged into data next to
		        	  // the sections already written.
		        	  IDataUtil.merge(AssetManager.createPartialData(partnerData, new IData[]{criteria[i]}), data);
		          }
		          
		     }
		   }
		  }
		
		  // dependency data
		  ValuesEmulator.put(data,"depends", dependency);
		}//else
		
		// The same IData is returned whichever branch ran. Its "depends" key holds whatever
		// dependency maps were gathered.
		return  data;
	}
	
	/**
	 * @param  profile The profile to which we will add delivery services.
	 * @return The profile with added delivery services.
	 */
	private static Profile addDeliveryServicesInfo(Profile profile) {
	  // Partner exports reach Export.addDeliveryServicesInfo through this single private entry,
	  // and the profile that method returns replaces the one passed in.
	  return Export.addDeliveryServicesInfo(profile);
	}
	
	/**
	 * Gets profile dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportProfileDependency(String name) throws Exception{
		// Lists partners for dependency display. With a null name it lists every profile summary;
		// otherwise it lists the ids returned by ProfileStore.getPartnerIDs for the name. Each
		// profile becomes an id, display-name and dependency record. The list is sorted by name,
		// then the names are encoded, and null is returned when nothing is found.
		IData idataArr[] = null;
		String [] internalIDs = null;
		
		if (name == null){
			Vector summaries = ProfileSummaryOps.getProfileSummaries(false, true);
		        
			if(summaries  != null){
				  internalIDs = new String[summaries.size()] ;
				  Iterator<ProfileSummary> itr = summaries.iterator();
				  int i = 0;
				  // Each summary contributes its profile id in iteration order, so internalIDs is
				  // filled completely.
				  while(itr.hasNext()){
					  ProfileSummary summ = itr.next();
					  internalIDs[i] = summ.getProfileID() ;
					  i++;
				  }
			}
		} 
		else{
			internalIDs = ProfileStore.getPartnerIDs(name);
		}
		
		SortedIDataList l = new SortedIDataList("name");
		
		if(internalIDs != null){
			for(int i = 0; i <internalIDs.length; i ++) {  
				IData idata = IDataFactory.create();
				try{
					// Ids are trimmed for both lookup and output. A missing profile or a
					// ProfileStoreException skips the partner. A failing dependency lookup keeps
					// the partner with a null dependency.
					Profile profile = ProfileStore.getProfile(internalIDs[i].trim());
						  
					if (profile != null){
					    ValuesEmulator.put(idata, "id", internalIDs[i].trim());   
					    ValuesEmulator.put(idata,"name",profile.getDisplayName());
					    
					    IData[] dependency = null;
						try{
							dependency = getProfileDependency(internalIDs[i].trim());
						}catch(Exception e){}
						
						// getProfileDependency never produces a partner group, so these records
						// skip the getDependentsForDisplay step that rules and TPAs go through.
						ValuesEmulator.put(idata,"dependency",dependency);
					    
					    l.addElement(idata);
					}
				}catch(ProfileStoreException pse){
				}  
			}
		
			if (l != null && l.size() > 0){   
				// Sorting happens on the plain display names before encodeNames Base64-encodes
				// them, so the order follows the readable names.
				idataArr = l.getSortedList(); 
			
				idataArr = encodeNames(idataArr);
			}
		
		}
		
	   return idataArr;
	}
	
	/**
	 * Gets TPA dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportTPADependency(String name)throws Exception{
		IData idataArr[] = null;
		SortedIDataList l = new SortedIDataList("name");
		
		if(name == null){
			// With no name, every TPA in the export list is listed. With a name, TPAOps.queryTPA
			// picks the agreements.
			List<TPA> tpas = TPAStore.getAllTPAsForExport();
			if(tpas != null){
				ListIterator<TPA> iter = tpas.listIterator();
				
				while(iter.hasNext()){
					TPA tpa = iter.next();
					IData idata = IDataFactory.create();
					tpa.setSenderDisplayNameFromID(tpa.getSenderID());
					tpa.setReceiverDisplayNameFromID(tpa.getReceiverID());
					
					ValuesEmulator.put(idata, "id", tpa.getTPAID());
					// The display name joins the agreement id and both partner names. For example,
					// agreement A1 between North and South reads "A1 - North - South".
					ValuesEmulator.put(idata,"name",tpa.getAgreementID()+" - "+tpa.getSenderDisplayName()+" - "+tpa.getReceiverDisplayName());
					
					IData[] dependency = null;
					try{
						// getDependentsForDisplay rewrites the partner entries into readable
						// "corporation ( unit )" names before they are stored.
						dependency = getTPADependency(tpa);
						dependency = getDependentsForDisplay(dependency);
					}catch(Exception e){}
					
					ValuesEmulator.put(idata,"dependency",dependency);
					
					l.addElement(idata);
					
					// Each TPA is removed from the list returned by TPAStore once its record is
					// built, so that list is empty when the loop ends.
					iter.remove();
				}
			}
		}else{
		    Vector<TPA> v = TPAOps.queryTPA(name);
			if(v != null && v.size() > 0){
			  Iterator itr = v.iterator();
			  
			  while(itr.hasNext()){
				IData idata = IDataFactory.create();
				TPA tpa = (TPA)itr.next();
				
				tpa.setSenderDisplayNameFromID(tpa.getSenderID());
				tpa.setReceiverDisplayNameFromID(tpa.getReceiverID());
				
				ValuesEmulator.put(idata, "id", tpa.getTPAID());
				ValuesEmulator.put(idata,"name",tpa.getAgreementID()+" - "+tpa.getSenderDisplayName()+" - "+tpa.getReceiverDisplayName());
			    // This branch has no try block, unlike the unfiltered one, so a failing dependency
			    // lookup ends the whole call.
			    ValuesEmulator.put(idata,"dependency",getDependentsForDisplay(getTPADependency(tpa)));
			    			    
			    l.addElement(idata);
			  }
			}
		}
		
		if(l != null && l.size() > 0){
			idataArr = l.getSortedList();

			idataArr = encodeNames(idataArr);
		}
		
		return idataArr;
	}
	
	/**
	 * Gets document type dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportDocumentTypeDependency(String name)throws Exception{
		SortedIDataList l = new SortedIDataList("name");
		IData idataArr[] = null;
		
		if (name == null){
		    // Every document type id is listed and loaded in full. Record document types are
		    // skipped in both branches, matching the export.
		    String [] ids = BizDocTypeStore.list(true, true);
			
		    if(ids != null)
				for(int j=0;j<ids.length;j++){
			        BizDocType t = BizDocTypeStore.get(ids[j], true,true);
			        
					if(!(t instanceof RecordDocType)){
					    IData idata = IDataFactory.create(); 
					    ValuesEmulator.put(idata, "id", t.getId());   
					    ValuesEmulator.put(idata,"name",t.getName());
					 
					    IData[] dependency = null;
						try{
							// Document type dependencies contain no partner group, so they are
							// stored without the display conversion applied to rules and TPAs.
							dependency = getDocTypeDependency(t);
						}catch(Exception e){}
						
						ValuesEmulator.put(idata,"dependency",dependency);
						
					    l.addElement(idata);
					}
				}
		}
		
		else{
			
		      String [] ids =null;
		      	  // The filter goes through BizDocTypeStore.queryTypes. Each id it returns is
		      	  // loaded and handled exactly as in the unfiltered branch.
		      	  ids = BizDocTypeStore.queryTypes(name, true);
			
		      if(ids != null)
					for(int j=0;j<ids.length;j++){
				        BizDocType t = BizDocTypeStore.get(ids[j], true,true);

						if(!(t instanceof RecordDocType)){
					      IData idata = IDataFactory.create(); 
					      ValuesEmulator.put(idata, "id", t.getId());   
					      ValuesEmulator.put(idata,"name",t.getName());
					    	 
					      IData[] dependency = null;
						  try{
							dependency = getDocTypeDependency(t);
						  }catch(Exception e){}
							
						  ValuesEmulator.put(idata,"dependency",dependency);
					      
					      l.addElement(idata);
					    }
					}
		
		}
		if (l != null && l.size() > 0){   
		  idataArr = l.getSortedList();

		  idataArr = encodeNames(idataArr);
		}
		 
	   return idataArr;
	}
	
	/**
	 * Gets processing rule dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportProcessingRuleDependency(String name)throws Exception{
		IData idataArr[] = null;
		
		SortedIDataList l = new SortedIDataList("name");
		
		RoutingRuleList list = null;
		
	    if(name == null){
	    	  // With no name, every stored rule is listed. Otherwise RoutingRuleStore.queryRules
	    	  // picks the rules to list.
	    	  list = RoutingRuleStore.getList();
	    	  
	    }else if(name != null){
	    	  list = RoutingRuleStore.queryRules(name);
	    }
		
		if(list != null && list.size() > 0){
			
			// Rules are read by index from the RoutingRuleList. Each becomes an id/name record
			// whose dependency groups have their partner names rewritten for display.
			for(int i = 0; i < list.size(); i++){
			    IData idata = IDataFactory.create();
				
			    RoutingRule rule = list.getRule(i);
				
				ValuesEmulator.put(idata, "id", rule.getID());
				ValuesEmulator.put(idata,"name",rule.getName());
				
			    IData[] dependency = null;
				try{
						dependency = getProcessingRuleDependency(rule);
						// Partner names are converted here because rule dependencies include a
						// partner group built from corporation and unit names.
						dependency = getDependentsForDisplay(dependency);
				}catch(Exception e){}
				
				ValuesEmulator.put(idata,"dependency",dependency);
							
				l.addElement(idata);
			}
			
		}
		
		if(l != null && l.size() > 0){
			idataArr = l.getSortedList();
			idataArr = encodeNames(idataArr);
		}
		
		return idataArr;
	}
	
	/**
	 * Gets queue dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportQueueDependency(String name)throws Exception{
		IData idataArr[] = null;
		
		SortedIDataList l = new SortedIDataList("name");
		
		if(name == null){
			 // With no name, every delivery queue is listed; otherwise the queues come from
			 // queryByName. In both cases a queue's id is its name.
			 DeliveryQueue[] queues = QueueOperations.select(null);
			 
			 if(queues != null){
			
			 	for(int i = 0; i < queues.length;i++){
					DeliveryQueue q = queues[i];
					IData idata = IDataFactory.create();
					ValuesEmulator.put(idata, "id", q.getQueueName());
					
					if(q.getQueueType().equalsIgnoreCase("private")){
						// A private queue is labelled with the display name of the profile keyed
						// by the queue name. Other queues use their own name. Each label is
						// followed by the text SystemLog2.clientFormat returns for its arguments.
						ValuesEmulator.put(idata,"name", ProfileStore.getProfile(q.getQueueName() ).getDisplayName()+ SystemLog2.clientFormat(2,5041,null));
					} else {
					    ValuesEmulator.put(idata,"name", q.getQueueName()+ SystemLog2.clientFormat(2,5040,null));
					} 
				
					IData[] dependency = null;
					try{
						// A failing dependency lookup leaves the queue listed with a null
						// dependency.
						dependency = getQueueDependency(q);
					}catch(Exception e){}
						
					ValuesEmulator.put(idata,"dependency",dependency);
								
					l.addElement(idata);
					
				}
		  }
		}else{
			DeliveryQueue[] delQueues = null;
		
			if(name != null){		 
				 delQueues = QueueOperations.queryByName(name);
			}
			 
			if(delQueues != null){
			
			 	for(int i = 0; i < delQueues.length;i++){
					DeliveryQueue q = delQueues[i];
					IData idata = IDataFactory.create();
					ValuesEmulator.put(idata, "id", q.getQueueName());
	        	 
					if(q.getQueueType().equalsIgnoreCase("private")){
						ValuesEmulator.put(idata,"name", ProfileStore.getProfile(q.getQueueName() ).getDisplayName()+ SystemLog2.clientFormat(2,5041,null));
					} else {
					    ValuesEmulator.put(idata,"name", q.getQueueName()+ SystemLog2.clientFormat(2,5040,null));
					} 
				
					IData[] dependency = null;
					try{
						dependency = getQueueDependency(q);
					}catch(Exception e){}
						
					ValuesEmulator.put(idata,"dependency",dependency);
								
						l.addElement(idata);
					}
			}
		}
		
		if(l != null && l.size() > 0){   
			idataArr = l.getSortedList(); 
			
			idataArr = encodeNames(idataArr);
		}
		
		return idataArr;
	}
	
	/**
	 * Gets FP dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportFunctionalPrivilegeDependency(String name)throws Exception{
	  IData idataArr[] = null;
	  SortedIDataList l = new SortedIDataList("name");
	  IData []fps = null;
	  
	  if(name == null) {
			// With no name, every role-permission record is listed. Otherwise only records for the
			// named permission are listed.
			fps = FPOperations.queryRolePermissions(null, null);
	  }
	  else {
		  fps = FPOperations.queryRolePermissionsByPermName(name);
	  }
	  
	  if(fps!= null&&fps.length > 0) {
		  for(int i = 0;i< fps.length;i++){
			IDataCursor cDls = null;
	        cDls = fps[i].getCursor();
	            	   
	        String ruleID = null;
	        String permission = null;
	        String roleName = null;
	       		      
	        // The permission, the id and the role are all read through one cursor, which is
	        // destroyed before the record is built.
	        if(cDls.first("Permission")) 
	           	permission = (String)cDls.getValue();
				      
	        if(cDls.first("FunctionalPrivilageID")) 
	           	ruleID = (String)cDls.getValue();
	            	   
	        if(cDls.first("Role")) 
	          	roleName = (String)cDls.getValue();
	           	   
	        cDls.destroy();
	        	
	        IData idata = IDataFactory.create(); 
			ValuesEmulator.put(idata, "id", ruleID);   
			// The label joins the name that FunctionalPrivilegeSet returns for the permission
			// value with the role name, separated by " - ".
			ValuesEmulator.put(idata,"name",(FunctionalPrivilegeSet.getPermissionName(permission)+" - "+roleName));
		    	   			
			IData[] dependency = null;
			try{
				// A permission's only dependency is its role, produced by getFPDependency as a
				// single mwsrole entry.
				dependency = getFPDependency(roleName);
			}catch(Exception e){}
			
			ValuesEmulator.put(idata,"dependency",dependency);	 			    
			l.addElement(idata);
		  }
	   }      
		    
	  if(l != null && l.size() > 0){   
			idataArr = l.getSortedList(); 
			idataArr = encodeNames(idataArr);
	  }		
	  return idataArr;
	}
	
	/**
	 * Gets field definition dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	public static IData[] exportFieldDefinitionDependency(String name)throws Exception{
		IData idataArr[] = null;
		SortedIDataList l = new SortedIDataList("name");
		
		// std and extd are suffixes from SystemLog2.clientFormat. One is appended to each field
		// name depending on whether the definition is extended.
		String std = SystemLog2.clientFormat(3, 4420);
		String extd = SystemLog2.clientFormat(3, 4421);
		
		if(name == null) {
			 IDataFactory.create();
		     Hashtable ht = LookupStore.getFieldGroups();
		 			
		     Enumeration keys = ht.keys();
		     while(keys.hasMoreElements()){
		       String key =(String)keys.nextElement();
		       Short grp =(Short)ht.get(key);
		       // The definitions of every field group are listed. Each record depends on exactly
		       // one fieldgroup entry: the group under which it was found.
		       Enumeration en = ProfileFldDefOps.getGroupFieldDefs(grp.shortValue());
		       while(en.hasMoreElements()){
		         ProfileFieldMetaData d = (ProfileFieldMetaData)en.nextElement();
		         if(d != null){
		         IData idata = IDataFactory.create(); 
		  	  	 ValuesEmulator.put(idata, "id", d.getFieldID());
		           
		  	  	if (d.isExtended()) 
			  		  ValuesEmulator.put(idata,"name", d.getFieldName()+extd);
			  	  else   
		           	  ValuesEmulator.put(idata,"name", d.getFieldName()+std);
		           
		           IData []newIData = new IData[1];
		           newIData[0]=IDataFactory.create();
		           ValuesEmulator.put(newIData[0], "assetType", "fieldgroup");
 	    	  	   IData []depends = new IData[1];
 	    	  	   depends[0]=IDataFactory.create();
	    	  	   // The group id is written as a decimal string and the group name
	    	  	   // Base64-encoded, the same forms the other dependency entries use.
	    	  	   ValuesEmulator.put(depends[0], "id", new Short(grp.shortValue()).toString());
    	  	   	   ValuesEmulator.put(depends[0],"name",Base64.encodeUTF8(key));
    	  	   	   ValuesEmulator.put(newIData[0], "assetIDs", depends);
    	  	   	   
    	  	   	   ValuesEmulator.put(idata,"dependency",newIData);
		           
		           l.addElement(idata);
		         }
		       }
		     }
		}
		else{
			// Named lookups return field definition keys. Each key is loaded through
			// getFieldDefinition, and unknown ones are skipped.
			String[] names = ProfileFldDefOps.queryFieldDefsByName(name);
			
			Hashtable ht=LookupStore.getFieldGroups();
			// reverseht maps a group id string back to its name. The dependency entry needs this
			// because a definition found by name carries only its numeric group id.
			Hashtable reverseht=reverseHash(ht);
			
			if (names != null){
			 	for(int i = 0; i < names.length;i++){
			 		ProfileFieldMetaData d = ProfileFldDefOps.getFieldDefinition(names[i]);
			 		if(d != null){
			 			IData idata = IDataFactory.create(); 
			 			
			 			ValuesEmulator.put(idata, "id", d.getFieldID());
			 			if (d.isExtended()) 
			 				ValuesEmulator.put(idata,"name", d.getFieldName()+extd);
				  	    else   
			 				ValuesEmulator.put(idata,"name", d.getFieldName()+std);
			 		  
			 			IData []newIData = new IData[1];
			 			newIData[0]=IDataFactory.create();
			 			ValuesEmulator.put(newIData[0], "assetType", "fieldgroup");
			 	  	    IData []depends = new IData[1];
			 	  	    depends[0]=IDataFactory.create();
			 	  	    ValuesEmulator.put(depends[0],"id",(new Integer(d.getGroupID()).toString()));
						ValuesEmulator.put(depends[0],"name",Base64.encodeUTF8((String)reverseht.get(new Integer(d.getGroupID()).toString())));
	    	  	   	    ValuesEmulator.put(newIData[0], "assetIDs", depends);
	    	  	   	   
	    	  	   	    ValuesEmulator.put(idata,"dependency",newIData);
			         
			 		    l.addElement(idata);
			 		}
			 	}
			}
		}
		
		if(l != null && l.size() > 0){   
			idataArr = l.getSortedList(); 
			
			idataArr = encodeNames(idataArr);
		}
		
		return idataArr;
	}
	
	/**
	 * Gets DLS dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportDLSDependency(String name) throws Exception{
		IData idataArr[] = null;
		
		SortedIDataList l = new SortedIDataList("name");
		IData []dls = null;
        
		if(name== null) {
			// With no name, every rule-role record is listed; otherwise DLSOperations.queryRules
			// picks the rules to list.
			dls = DLSOperations.queryRuleRole(null, null);  
		}
		else {
		    dls = DLSOperations.queryRules(name);
		}
		if(dls != null&&dls.length > 0) {
			  for(int i = 0;i< dls.length;i++){
			
				IDataCursor cDls = dls[i].getCursor();
	        	   
				String ruleID = null;
				String ruleName = null;
			      		      
		        // The rule name becomes the display name and RuleID the record id, both read
		        // through the same cursor.
		        if(cDls.first("RuleName")) 
		           	ruleName = (String)cDls.getValue();
		        		      
		        if(cDls.first("RuleID")) 
		           	ruleID = (String)cDls.getValue();
		           	   
		        IData idata = IDataFactory.create(); 
				ValuesEmulator.put(idata, "id", ruleID);   
				ValuesEmulator.put(idata,"name",ruleName);
					 		    	   			
				IData[] dependency = null;
				try{
					dependency = getDLSDependency(dls[i]);
					// DLS dependencies include partner groups, so their names are rewritten for
					// display before being stored.
					dependency = getDependentsForDisplay(dependency);
				}catch(Exception e){}
				
				ValuesEmulator.put(idata,"dependency",dependency);	 
				 			    
				l.addElement(idata);
			  }
		   }      
			    
		if(l != null && l.size() > 0){   
			idataArr = l.getSortedList(); 
			idataArr = encodeNames(idataArr);
		}		
		return idataArr;
	}
	
	/**
	 * Gets archive schedule dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportArchiveScheduleDependency(String name) throws Exception{
		IData idataArr[] = null;
		SortedIDataList l = new SortedIDataList("name");
        ScheduledArchivalService[] archSvcs = null;
        
        if(name == null) {
			// With no name, every scheduled archival service is listed; otherwise only those
			// returned by queryByName are listed.
			archSvcs = ScheduledArchivalOperations.select();
		}
		else {
			archSvcs = ScheduledArchivalOperations.queryByName(name);
		}

        if(archSvcs != null && archSvcs.length > 0){
			for( int j = 0; j < archSvcs.length; j++){           
			    
				IData idata = IDataFactory.create();
				// Schedules are identified by name, so the name fills both id and name.
				ValuesEmulator.put(idata, "id", archSvcs[j].getName());
	            ValuesEmulator.put(idata, "name",archSvcs[j].getName());  
			    
	            IData[] dependency = null;
				try{
					 dependency = getArchiveScheduleDependency(archSvcs[j]);
					 // A failing lookup or display conversion leaves the schedule listed with a
					 // null dependency.
					 dependency = getDependentsForDisplay(dependency);
				}catch(Exception e){
						//do nothing
				}
				
				ValuesEmulator.put(idata,"dependency",dependency);
			    
			    l.addElement(idata);
			}
		}
		  
		if(l != null && l.size() > 0){   
			idataArr = l.getSortedList(); 
			idataArr = encodeNames(idataArr);
		}
		
	   return idataArr;
	}
	
	/**
	 * Gets attribute dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportAttributeDependency(String name)throws Exception{
		
		IData idataArr[] = null;
		SortedIDataList l = new SortedIDataList("name");
		
		if (name == null){
			  // Attributes have no dependency groups, so their records hold only id and name, and
			  // encodeNames writes a null dependency for each.
			  Enumeration e = BizDocAttributeStore.list(true);
			  while(e.hasMoreElements()){
			     BizDocAttribute a = (BizDocAttribute)e.nextElement();
			     IData idata = IDataFactory.create(); 
			     
			     ValuesEmulator.put(idata, "id", a.getId());   
			     ValuesEmulator.put(idata,"name",a.getName());
			     
			     l.addElement(idata);
			  }
		}
		else{
			String [] attrIDs =null;
			
			if (name != null) attrIDs = BizDocAttributeStore.queryAttributes(name);

			if(attrIDs != null)
			  for(int i=0;i<attrIDs.length;i++) {  
			        // The filtered path loads each matching attribute by id and lists it with its
			        // name.
			        BizDocAttribute a = BizDocAttributeStore.get(attrIDs[i], true);
			     
			        IData idata = IDataFactory.create(); 
			        ValuesEmulator.put(idata, "id", a.getId());   
			        ValuesEmulator.put(idata,"name",a.getName());
			    
			        l.addElement(idata);
			  }
		} 
		  
		if(l != null && l.size() > 0){   
            idataArr = l.getSortedList(); 
            idataArr = encodeNames(idataArr);
		}
        
       return idataArr;
	}
	
	/**
	 * Gets ID types dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportIDTypeDependency(String name) throws Exception{
		IData idataArr[] = null;
		SortedIDataList l = new SortedIDataList("name");

        Hashtable ht = null;
        
    	if (name == null){
    		try{
				// A LookupStoreException leaves ht null, so the method returns null instead of
				// failing.
				ht = LookupStore.getExternalIDTypes();
    		}catch(LookupStoreException e){
				//do nothing
			}
    	}
		else{
			// A name filter goes through Lookup.getLookupHashByName, which returns a table of the
			// same name-to-Integer shape.
			ht = Lookup.getLookupHashByName(1, name);
		}
		
    	String key = null;
    	
    	if(ht != null){
    		Enumeration en = ht.keys();
		    while(en.hasMoreElements()){
		     key =(String)en.nextElement();
		     IData idata = IDataFactory.create(); 
			 // The Integer code becomes the id string and the type name becomes the display name.
			 ValuesEmulator.put(idata, "id", ((Integer)ht.get(key)).toString());   
			 ValuesEmulator.put(idata,"name",key);
			     
			 l.addElement(idata);
		    }
		}
      		
		if(l != null && l.size() > 0){   
            idataArr = l.getSortedList(); 
            idataArr = encodeNames(idataArr);
		}
		
		return idataArr;
	}
	
	/**
	 * Gets field group dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportFieldGroupDependency(String name) throws Exception{
		IData idataArr[] = null;
		SortedIDataList l = new SortedIDataList("name");
		
		Hashtable ht = null;
		
		// With no name the whole field-group table is used; otherwise the table returned by
		// Lookup.getGroupsByName is used.
		if(name == null)
			 ht = LookupStore.getFieldGroups();
		else
			 ht = Lookup.getGroupsByName(name);
		
		if(ht != null){
		     Enumeration keys = ht.keys();
		     while(keys.hasMoreElements()){
		       String key =(String)keys.nextElement();
		       IData idata = IDataFactory.create();
		  	   // Field group ids are Short values, written out as decimal strings.
		  	   ValuesEmulator.put(idata, "id", ((Short)ht.get(key)).toString());
		  	   ValuesEmulator.put(idata,"name",key);
		       
		       l.addElement(idata);
		    }
		}

		if(l != null && l.size() > 0){   
            idataArr = l.getSortedList(); 
			idataArr = encodeNames(idataArr);
		}
		
		return idataArr;
	}
	
	/**
	 * Gets binary type dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportBinaryTypeDependency(String name) throws Exception{
		IData idataArr[] = null;
		SortedIDataList l = new SortedIDataList("name");
		
		Hashtable ht = null;
		// Binary types follow the external ID type layout: name to Integer code, listed with the
		// code as the id.
		if(name == null)
			ht = LookupStore.getBinaryTypes();
		else
			ht = Lookup.getLookupHashByName(2, name);
		
		if(ht != null) {
		   String key = null;
		   Enumeration en = ht.keys();
		   while(en.hasMoreElements()){
		      key =(String)en.nextElement();
		      IData idata = IDataFactory.create();
		   	  ValuesEmulator.put(idata, "id", ((Integer)ht.get(key)).toString());
		   	  ValuesEmulator.put(idata,"name",key);
		       
		      l.addElement(idata);
		   }
	   }

		
		if(l != null && l.size() > 0){   
            idataArr = l.getSortedList(); 
			idataArr = encodeNames(idataArr);
		}
		
		return idataArr;
	}
	
	/**
	 * Gets contact type dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportContactTypeDependency(String name) throws Exception{
		IData idataArr[] = null;
		SortedIDataList l = new SortedIDataList("name");

		Hashtable ht = null;

		// Contact types use the same name-to-Integer layout. Each code is listed as a decimal id
		// string.
		if(name == null)
			ht = LookupStore.getContactTypes();
		else
			ht = Lookup.getLookupHashByName(0, name);

		if(ht != null){
			String key = null;
			
			Enumeration en = ht.keys();
			while(en.hasMoreElements()){
			     key =(String)en.nextElement();
			     IData idata = IDataFactory.create();
			    	 
			     ValuesEmulator.put(idata, "id", ((Integer)ht.get(key)).toString());
			     ValuesEmulator.put(idata,"name",key);
			       
			     l.addElement(idata);
			  }
		}

		
		if(l != null && l.size() > 0){   
            idataArr = l.getSortedList(); 
			idataArr = encodeNames(idataArr);
		}
		
		return idataArr;
	}

	/**
	 * Gets profile group dependency for export
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static IData[] exportProfileGroupDependency(String name) throws Exception{
		IData idataArr[] = null;
		SortedIDataList l = new SortedIDataList("name");
		
		Hashtable<String,String> groups =null;
		
		if(name == null)
			groups = LookupStore.getProfileGroups();
		else
		{
			groups = new Hashtable<String,String>();
			String [] grpIDs = null;
			
			// For a name filter, the matching group ids are fetched and each one is paired with
			// its name, rebuilding the name-to-id shape of the full table. If two ids share a
			// name, only the later one remains.
			if (name != null) 
				grpIDs = LookupStore.getProfileGroupsIDs(name);

			if(grpIDs != null)
			  for(int i=0;i<grpIDs.length;i++) 
  			        groups.put(LookupStore.getProfileGroupName(grpIDs[i]),grpIDs[i]);
		}

		String key = null;
		
		if(groups != null) {
		   Enumeration en = groups.keys();
		   while(en.hasMoreElements()){
		      key =(String)en.nextElement();
		      IData idata = IDataFactory.create();   
		      
		      // Profile group ids are already strings and are used as they are.
		      ValuesEmulator.put(idata, "id", groups.get(key));
		      ValuesEmulator.put(idata,"name",key);   
		     
		      l.addElement(idata);
		   }
	  }
		
		if(l != null && l.size() > 0){   
            idataArr = l.getSortedList();
			idataArr = encodeNames(idataArr);
		}
		
		return idataArr;
	}
	
	
	/*
	 * Base64 encodes names
	 * @param idataArr
	 * @return
	 */
	public static IData[] encodeNames(IData idataArr[]){
		IData [] resultArr = null;
		
		// Null or empty input gives null rather than an empty array.
		if(idataArr != null && idataArr.length > 0){
		  resultArr = new IData[idataArr.length] ;
			
		  for(int i = 0; i<idataArr.length;i++){  
			resultArr[i] = IDataFactory.create(); 
			ValuesEmulator.put(resultArr[i], "id",ValuesEmulator.getNonEmptyString(idataArr[i],"id"));
			// Only the name is encoded. Callers sort before this step, so the sort sees readable
			// names.
			ValuesEmulator.put(resultArr[i], "name",Base64.encodeUTF8(ValuesEmulator.getString(idataArr[i], "name")));
			ValuesEmulator.put(resultArr[i],"dependency",(IData[])ValuesEmulator.get(idataArr[i], "dependency"));
	 	  }
		  // The new records carry only id, name and dependency, so any other key on the input
		  // records is dropped.
		  return resultArr;
		}
		
		return null;
	}
	
	/**
	 * Gets dependents for a profile
	 * @param partnerID
	 * @return
	 * @throws Exception
	 */
	public static IData[] getProfileDependency(String partnerID) throws Exception{
		// Builds the dependency groups of one partner: external ID types, profile groups, extended
		// field definitions and their field groups, contact types, delivery services, and the
		// delivery queue. Each group is added only when it has entries. Null is returned when the
		// profile is missing or produces no group.
		IData[] dependency = null;
		
		Vector<IData> dependencyVec = new Vector<IData>();
		
		Profile profile = ProfileStore.getProfile(partnerID);
		
		if(profile != null){
			 /*
			  * External IDs
			  */
			 
			 Vector externalIDs = profile.getExternalIDVector();
			 Vector externalIDLookup = new Vector();
		     IData idata;
		     // externalIDHT maps ID type names to Integer codes. For each of the partner's IDs the
		     // whole table is scanned for names with that code.
		     Hashtable externalIDHT = LookupStore.getExternalIDTypes();
		     int externalIDType = 0;
		     
		     if(externalIDs != null){ 			 
		    	 IData newIData = IDataFactory.create();
		    	 ValuesEmulator.put(newIData, "assetType", "externalidtype");
	    	  	 Vector<IData> dependsVec = new Vector<IData>();
	    	  	 IData []depends = null;
		        
		    	 Enumeration externalIDEnum = externalIDs.elements();
		    	 
		    	 while(externalIDEnum.hasMoreElements()){ 
		    	  	ID aExternalID = (ID)externalIDEnum.nextElement();
		    	  	externalIDType = aExternalID.getIDType(); 
		    	       
		    	    Enumeration xHTEnum = externalIDHT.keys();
		    	    
		    	    while (xHTEnum.hasMoreElements()) {
		    	    	String xkey = (String)xHTEnum.nextElement(); 
		    	    	int xInt = (Integer)externalIDHT.get(xkey);
		    	    	if (xInt == externalIDType ) { 
		    	    		// externalIDLookup keeps each type name from being listed twice. For
		    	    		// example, two partner IDs of the same type yield one externalidtype
		    	    		// entry.
		    	    		if (!externalIDLookup.contains(xkey)) {
		    	    			externalIDLookup.addElement(xkey);  
		    	    			idata = IDataFactory.create(); 
		                        ValuesEmulator.put(idata, "id",((Integer)externalIDHT.get(xkey)).toString());   
		                        ValuesEmulator.put(idata,"name",Base64.encodeUTF8(xkey));
		                        dependsVec.add(idata);
		    	    		} 
		    	    	}
		            } 
		    	 }
		    	 
		    	 if(dependsVec != null && dependsVec.size() > 0){
			    	 depends = new IData[dependsVec.size()];
			    	 dependsVec.copyInto(depends);
	    	  	 
			    	 ValuesEmulator.put(newIData, "assetIDs", depends);
			    	 dependencyVec.add(newIData);
		    	 }
		     }
		     
		     /*
			  * Profile Groups
			  */
			 
			 Vector groups = profile.getProfileGroupVector();
			 Vector groupLookup = new Vector();
			 // groupHT maps group names to String ids. The profile's group vector holds ids, which
			 // are compared with the table's values.
			 Hashtable groupHT = LookupStore.getProfileGroups();
			 String groupKey = null;
		     String groupType = null;
			 
		     if(groups != null){ 			 
		    	 IData newIData = IDataFactory.create();
		    	 ValuesEmulator.put(newIData, "assetType", "profilegroup");
	    	  	 Vector<IData> dependsVec = new Vector<IData>();
	    	  	 IData []depends = null;
		        
		    	 Enumeration groupEnum = groups.elements();
		    	 
		    	 while(groupEnum.hasMoreElements()){ 
		    	  	String aGroup = (String)groupEnum.nextElement();
		    	  	groupType = aGroup; 
		    	       
		    	    Enumeration gHTEnum = groupHT.keys();
		    	    
		    	    while (gHTEnum.hasMoreElements()) {
		    	    	String gkey = (String)gHTEnum.nextElement(); 
		    	    	String gInt = (String)groupHT.get(gkey);
		    	    	// Profile groups are matched by their string id against the table's
		    	    	// values. groupLookup keeps each group name from appearing twice.
		    	    	if (gInt.equals(groupType) ) { 
		    	    		if (!groupLookup.contains(gkey)) {
		    	    			groupLookup.addElement(gkey);  
		    	    			idata = IDataFactory.create(); 
		                        ValuesEmulator.put(idata, "id",(String)groupHT.get(gkey));   
		                        ValuesEmulator.put(idata,"name",Base64.encodeUTF8(gkey));
		                        dependsVec.add(idata);
		    	    		} 
		    	    	}
		            } 
		    	 }
		    	 
		    	 if(dependsVec != null && dependsVec.size() > 0){
			    	 depends = new IData[dependsVec.size()];
			    	 dependsVec.copyInto(depends);
	    	  	 
			    	 ValuesEmulator.put(newIData, "assetIDs", depends);
			    	 dependencyVec.add(newIData);
		    	 }
		     }
		     
		     /*
			  * Field Definition Groups (Extended Fields)
			  */
			 
		     Map fieldGrps = new HashMap(); 
		     // allFieldGrps maps a group id string to its group name. It is used both for naming
		     // fields and for the field group entries.
		     Hashtable allFieldGrps = reverseHash(LookupStore.getFieldGroups());
		     
			 Vector extflds=ProfileStore.getExtendedFieldsForPartner(partnerID);
			 idata = IDataFactory.create();
			 
			 if(extflds  != null && extflds.size() > 0){
				
			    Vector<IData> dependsVec = new Vector<IData>();
		    	IData []depends = null;
				 
				Iterator itr = extflds.iterator();
				 
				while(itr.hasNext()){
				   idata = IDataFactory.create();
				   ExtendedProfileField extFld = (ExtendedProfileField) itr.next();
				   // Fields without metadata are skipped. Every other field becomes a
				   // fielddefinition entry named Base64(field) and Base64(group) joined by an
				   // underscore, the form that exportData splits to recover the field name.
				   if(extFld != null && extFld.getMetaData() != null){
				 	   ValuesEmulator.put(idata, "id",extFld.getMetaData().getFieldID());   
					   ValuesEmulator.put(idata,"name",Base64.encodeUTF8(extFld.getMetaData().getFieldName())+"_"+Base64.encodeUTF8((String)allFieldGrps.get(String.valueOf(extFld.getMetaData().getGroupID()))));
				  
					   dependsVec.add(idata);
					   
					   int grp = extFld.getMetaData().getGroupID();
					   
					   // fieldGrps is keyed by the boxed int group id, so each field group is
					   // emitted once however many fields use it. Its "id" is stored as a string,
					   // as for every other dependency.
					   if(fieldGrps.get(grp) == null){
						   IData fldGrpData = IDataFactory.create();
						   
						   String fldGrpName = (String) allFieldGrps.get(String.valueOf(grp));
	
						   ValuesEmulator.put(fldGrpData, "id",String.valueOf(grp));   
						   ValuesEmulator.put(fldGrpData,"name",Base64.encodeUTF8(fldGrpName));
						   fieldGrps.put(grp, fldGrpData);
					   }
				   }
				}
				
				if(dependsVec != null && dependsVec.size() > 0){
				     IData newIData = IDataFactory.create();
				   	 ValuesEmulator.put(newIData, "assetType", "fielddefinition");
		    		 
			    	 depends = new IData[dependsVec.size()];
			    	 dependsVec.copyInto(depends);
			    	 ValuesEmulator.put(newIData, "assetIDs", depends);
			    	 dependencyVec.add(newIData);
		    	}
				
				// Field group entries come from the map's values, so each group appears once, in
				// the map's iteration order rather than the order in which fields named it.
				if(fieldGrps.size() > 0){
					depends = new IData[fieldGrps.size()];
					
					int index = 0;
					Iterator fldGrpItr = fieldGrps.values().iterator();
					
					while(fldGrpItr.hasNext()){
						IData grpData = (IData)fldGrpItr.next();
						depends[index++] = grpData;
					}
					
					IData newIData = IDataFactory.create();
					ValuesEmulator.put(newIData, "assetType", "fieldgroup");
	    	  	    ValuesEmulator.put(newIData, "assetIDs", depends);
	    		    dependencyVec.add(newIData);
				}
			 }
	    	/*
		     * Contact Types
		     */
		     Vector contacts = profile.getContactVector();
			 Vector contactLookup = new Vector();
		     idata = null;
		     Hashtable contactHT = LookupStore.getContactTypes();
		     String contactKey = null;
		     int contactType = 0;
		     
		     if(contacts != null){ 			 
		    	 IData newIData = IDataFactory.create();
		    	 ValuesEmulator.put(newIData, "assetType", "contacttype");
	    	  	 Vector<IData> dependsVec = new Vector<IData>();
	    	  	 IData []depends = null;
		        
		    	 Enumeration contactEnum = contacts.elements();
		    	 
		    	 while(contactEnum.hasMoreElements()){ 
		    	  	Contact aContact = (Contact)contactEnum.nextElement();
		    	  	contactType = aContact.getType(); 
		    	       
		    	    Enumeration cHTEnum = contactHT.keys();
		    	    
		    	    while (cHTEnum.hasMoreElements()) {
		    	    	String ckey =(String)cHTEnum.nextElement(); 
		    	    	int cInt = (Integer)contactHT.get(ckey);
		    	    	// Contacts are matched to contact type names by their Integer type, and
		    	    	// contactLookup keeps each name to one entry.
		    	    	if (cInt == contactType ) { 
		    	    		if (!contactLookup.contains(ckey)) {
		    	    			contactLookup.addElement(ckey);  
		    	    			idata = IDataFactory.create(); 
		                        ValuesEmulator.put(idata, "id",((Integer)contactHT.get(ckey)).toString());   
		                        ValuesEmulator.put(idata,"name",Base64.encodeUTF8(ckey));
		                        dependsVec.add(idata);
		    	    		}
		    	    	}
		            }
		    	 }
		    	 
		    	 if(dependsVec != null && dependsVec.size() > 0){
			    	 depends = new IData[dependsVec.size()];
			    	 dependsVec.copyInto(depends);
	    	  	 
			    	 ValuesEmulator.put(newIData, "assetIDs", depends);
			    	 dependencyVec.add(newIData);
		    	 }
		     }
		     
		     /*
		      * E*Way Services (Delivery Services)
		      */
			 
		     Vector delSrvs = profile.getDestinationVector();
			 Hashtable delSrvsHT = new Hashtable();
			 
		     if(delSrvs != null){
		         IData newIData = IDataFactory.create();
		    	 ValuesEmulator.put(newIData, "assetType", "esbservices");
	    	  	 Vector<IData> dependsVec = new Vector<IData>();
	    	  	 IData []depends = null;
        		 
	    	  	 // The table is filled with delivery services keyed by protocol. A destination's
	    	  	 // protocol display name is tried as the key first, falling back to its protocol.
	    	  	 DeliveryOperations.getServices(delSrvsHT);
	    	  	 
	    	  	 String protocolName = null;
	    	  	 
      		     Enumeration delSrvsEnum = delSrvs.elements();
      		     
      		     while(delSrvsEnum.hasMoreElements()){ 
	      				Destination destination = (Destination)delSrvsEnum.nextElement();
	      				protocolName = destination.getProtocolDisplayName();
	      				
	      				if (protocolName == null) {
	      					protocolName = destination.getProtocol();
	      				}
	      				
		    	  		// Only protocols backed by a service with a non-null service name produce
		    	  		// an entry. The entry has a null id and is named Base64 of
		    	  		// "interface:service".
		    	  		if (delSrvsHT.get(protocolName) != null && ((DeliveryService)delSrvsHT.get(protocolName)).getSvc() != null) {
		    	  			idata = IDataFactory.create();
			            	ValuesEmulator.put(idata, "id", null);
			  	  			ValuesEmulator.put(idata,"name", 
			            			Base64.encodeUTF8(((DeliveryService)delSrvsHT.get(protocolName)).getIfc()+":"+
			            			((DeliveryService)delSrvsHT.get(protocolName)).getSvc()));
		    	  			dependsVec.add(idata);
		    	  		}
      		     }
	    	  	
	    	  	 if(dependsVec != null && dependsVec.size() > 0){
		    	  	 depends = new IData[dependsVec.size()];
		    	  	 dependsVec.copyInto(depends);
         	  	 
		    	  	 ValuesEmulator.put(newIData, "assetIDs", depends);
		    	  	 dependencyVec.add(newIData);
	    	  	 }
		     }
		     
		     /*
			  * Delivery Queue
			  */
		     String deliveryQ = profile.getCorporation().getDeliveryQueue();
		     
		    // The partner's delivery queue yields one queue entry whose id and encoded name are
		    // both the queue name.
		    if(deliveryQ != null){
	          	 IData newIData = IDataFactory.create();
	    	  	 ValuesEmulator.put(newIData, "assetType", "queue");
    	  	 	 Vector<IData> dependsVec = new Vector<IData>();
    	  	 	 IData []depends = null;
    	  	 	 
    	  	 	 idata = IDataFactory.create();
		  		    	
 	  		     ValuesEmulator.put(idata, "id", deliveryQ);   
   			     ValuesEmulator.put(idata,"name",Base64.encodeUTF8(deliveryQ));
   			     dependsVec.add(idata);
   			       
    	  		 if(dependsVec != null && dependsVec.size() > 0){
	    	  		 depends = new IData[dependsVec.size()];
	    	  		 dependsVec.copyInto(depends);
     	  	 
	    	  		 ValuesEmulator.put(newIData, "assetIDs", depends);
	    	  		 dependencyVec.add(newIData);
    	  	 	 }
		     }

		}
		
		// Every group here has its own assetType, so only the per-group duplicate removal runs,
		// with no merge step.
		if(dependencyVec != null && dependencyVec.size() > 0){
			dependencyVec = removeDuplcateDependents(dependencyVec);
			dependency = new IData[dependencyVec.size()];  
            dependencyVec.copyInto(dependency);
		}
		
		return dependency;
	}
	
	/**
	 * Gets dependents for a TPA
	 * @param tpa
	 * @return
	 * @throws Exception
	 */
	public static IData[] getTPADependency(TPA tpa)throws Exception{
		// Builds a TPA's dependency groups: its sender and receiver partners, the export and init
		// services, and the data schema document type. It then folds in each partner's own groups.
		// The result is merged by assetType and cleared of duplicate ids. Null is returned when
		// the TPA yields no first-level group.
		IData[] dependency = null;
		
		Vector<IData> dependencyVec = new Vector<IData>();
		Vector<IData[]> secLevelDepVec = new Vector<IData[]>();
		
		  /*
		   * TN Partner
		   */ 
		  IData newIData = IDataFactory.create();
		  ValuesEmulator.put(newIData, "assetType", "partner");
	   	  Vector<IData> dependsVec = new Vector<IData>();
	   	  IData []depends = null;
	   	  
	   	  String senderOrgUnitName = null;
	   	  String receiverOrgUnitName = null;
	   	  String senderID = null;
		
	   	  if(tpa.getSenderID() != null){
	   		IData idata = IDataFactory.create();  
	   		senderID = tpa.getSenderID();
	          
	        Profile profile = ProfileStore.getProfile(tpa.getSenderID());
	          
	        if(profile != null){

	          if(tpa.getSenderOrgUnitName() != null){
	            	senderOrgUnitName = tpa.getSenderOrgUnitName();
	          }else{
				// A missing org unit becomes a single space, so the partner name still has two
				// Base64 parts and getDependentsForDisplay shows only the corporation.
				senderOrgUnitName = " ";
		       } 
	          
	          ValuesEmulator.put(idata, "id", tpa.getSenderID());
		      ValuesEmulator.put(idata,"name", Base64.encodeUTF8(tpa.getSenderCorpName())+"_"+Base64.encodeUTF8(senderOrgUnitName));
		  			  
		      dependsVec.add(idata);
		      
		      // The partner's own dependency groups are set aside in secLevelDepVec and folded
		      // into the result at the end.
		      IData[] profileDep = getProfileDependency(tpa.getSenderID());
			  if(profileDep != null){
				secLevelDepVec.add(profileDep);
			  }
	        }
	     }
	   		  	
	     if(tpa.getReceiverID() != null){
	      	IData idata = IDataFactory.create();  
	      	String receiverID = tpa.getReceiverID();
	      	
	        // When sender and receiver are the same id, ignoring case, the receiver is not listed
	        // or looked up a second time.
	        if(senderID == null || !senderID.equalsIgnoreCase(receiverID)){//both are the same, add only one
	             Profile profile = ProfileStore.getProfile(tpa.getReceiverID());
	             	   					          
                 if(profile != null){

		        	if(tpa.getReceiverOrgUnitName() != null){
		                receiverOrgUnitName = tpa.getReceiverOrgUnitName();
              		}else{
		                receiverOrgUnitName = " ";
		            }
                 
		        	ValuesEmulator.put(idata, "id", tpa.getReceiverID());
  			  		ValuesEmulator.put(idata,"name", Base64.encodeUTF8(tpa.getReceiverCorpName())+"_"+Base64.encodeUTF8(receiverOrgUnitName));
	        
                    dependsVec.add(idata);
                    
			        IData[] profileDep = getProfileDependency(tpa.getReceiverID());
					if(profileDep != null){
					   secLevelDepVec.add(profileDep);
					}
                 }
	   		   }
	         }
	              
        	 if(dependsVec != null && dependsVec.size() > 0){
	        	  depends = new IData[dependsVec.size()];
	        	  dependsVec.copyInto(depends);
		  
	        	  ValuesEmulator.put(newIData, "assetIDs", depends);
	        	  dependencyVec.add(newIData);
	         }
	              
	        /*
	   		 * E*Way Services  
	   		 */  
	   		 newIData = IDataFactory.create();
	   		 ValuesEmulator.put(newIData, "assetType", "esbservices");
	   		 dependsVec = new Vector<IData>();
	   		 depends = null;
	       
	   		 // The TPA's export and init services, when set, become esbservices entries identified
	   		 // only by their Base64 name, with a null id.
	   		 String svc = tpa.getExportService();
	   		  if(svc != null){	   		
	   		   	    IData idata = IDataFactory.create();
	       
				    ValuesEmulator.put(idata, "id", null);
				    ValuesEmulator.put(idata,"name", Base64.encodeUTF8(svc));
       
				    dependsVec.add(idata);
			   }
   			  
   			  svc = tpa.getInitService();
    	      if(svc != null){                
    			      IData idata = IDataFactory.create();
       
    			      ValuesEmulator.put(idata, "id", null);
    			      ValuesEmulator.put(idata,"name", Base64.encodeUTF8(svc));
       
    			      dependsVec.add(idata);
    		  }
   			 
   			  if(dependsVec != null && dependsVec.size() > 0){
   	    	    	depends = new IData[dependsVec.size()];
   	    	    	dependsVec.copyInto(depends);
   		  
   	    	    	ValuesEmulator.put(newIData, "assetIDs", depends);
   	    	    	dependencyVec.add(newIData);
   			   } 
   			   
   			 /*
   	  	 	  * E*Way Doc Type  
   	  	 	  */ 
   	  	 	  String docType = tpa.getDataSchema();
   	  		  // A non-blank data schema becomes the only entry of an esbdoctype group.
   	  		  if(docType != null && docType.trim().length() > 0){
   	  		 
   	  		    newIData = IDataFactory.create();
   	  		    ValuesEmulator.put(newIData, "assetType", "esbdoctype");
   	  		    dependsVec = new Vector<IData>();
   	  		    depends = null;
		   
				IData idata = IDataFactory.create();
   				 
				ValuesEmulator.put(idata, "id", null);
				ValuesEmulator.put(idata,"name", Base64.encodeUTF8(docType));
				
				dependsVec.add(idata);
				
   				if(dependsVec != null && dependsVec.size() > 0){
   					depends = new IData[dependsVec.size()];
   					dependsVec.copyInto(depends);

  					ValuesEmulator.put(newIData, "assetIDs", depends);
  					dependencyVec.add(newIData);
   				 }
   			  }  
   		 
   	    // Second-level groups are folded in only when the TPA produced at least one group itself.
   	    // Same-typed groups are then merged and duplicates removed. For example, if both partners
   	    // use external ID type 3, the result is one externalidtype group holding that entry once.
   	    if(dependencyVec != null && dependencyVec.size() > 0){
   	    	if(secLevelDepVec != null && secLevelDepVec.size() > 0){
   	    	   Iterator<IData[]> itr = secLevelDepVec.iterator();
   	   		   while(itr.hasNext()){
   	   			 IData []iddArr = itr.next();

   	   			 if(iddArr != null){
   	   		   		  for(int i = 0; i < iddArr.length;i++){  
   	   		   			  dependencyVec.add(iddArr[i]);
   	   		   		  }
   	   			   }
   	   	   		}
   	   	     }	
   			   
	   		 dependencyVec = mergeSimilarDependsIData(dependencyVec);
	   		 dependencyVec = removeDuplcateDependents(dependencyVec); 
	   		 
	   		 dependency = new IData[dependencyVec.size()];  
	   		 dependencyVec.copyInto(dependency);
       }
		
	    return dependency;
	}
	
	/**
	 * Gets dependents for a document type
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static IData[] getDocTypeDependency(BizDocType type) throws Exception{
		// Builds a document type's dependency groups: the attributes it uses, the external ID
		// types behind its sender and receiver transforms, and an esbservices group. That group
		// holds the duplicate-check service and, for XML types, the validation schema and record
		// blueprint.
		IData[] dependency = null;
        
        Vector<IData> dependencyVec = new Vector<IData>();
        Vector secLevelDepVec = new Vector();
        
        /*
         * Document Attributes
         */
        
		Enumeration attribIDs = type.getAttributeIds();
		if(attribIDs != null){
			IData newIData = IDataFactory.create();
			ValuesEmulator.put(newIData, "assetType", "documentattribute");
	    	Vector<IData> dependsVec = new Vector<IData>();
	    	IData []depends = null;
	        
		    while(attribIDs.hasMoreElements()){
		         String str = (String) attribIDs.nextElement();
		         // Attribute ids that no longer resolve to an attribute are skipped.
		         BizDocAttribute attr = BizDocAttributeStore.get(str);
	    	  	    
		         if(attr != null){
		           IData idata = IDataFactory.create();
	    	  	   ValuesEmulator.put(idata, "id", attr.getId());   
	    	  	   ValuesEmulator.put(idata,"name", Base64.encodeUTF8(attr.getName()));
	    	  	 
	    	  	   dependsVec.add(idata);
		         }
		    }
		    
		    if(dependsVec != null && dependsVec.size() > 0){
		    	 depends = new IData[dependsVec.size()];
		    	 dependsVec.copyInto(depends);
     	  	 
		    	 ValuesEmulator.put(newIData, "assetIDs", depends);
		    	 dependencyVec.add(newIData);
	    	 } 		    
		}
		
		  /*
		   * External IDs
		   */
		   
		  if (type instanceof XMLDocType){
			  IData newIData = IDataFactory.create();
			  ValuesEmulator.put(newIData, "assetType", "externalidtype");
		    	  Vector<IData> dependsVec = new Vector<IData>();
		    	  IData []depends = null;
		        
		    	  XMLDocType dt = (XMLDocType)type;
		    	  String id = null;
		    	  String idSender = null;
		    	  String name = null;
		    	  IData idata = null;
		    	  // revlookup maps an ID type code string back to its name. The string form of the
		    	  // transform's argument is used as the key.
		    	  Hashtable revlookup=reverseHash(LookupStore.getExternalIDTypes());
	          
             	  // For XML types, the sender and receiver ID types come from the SenderID and
             	  // ReceiverID envelope transforms.
             	  EnvelopeData data = dt.getEnvelopeData("SenderID");
	          
             	  if(data != null){
	    	    		BizDocAttributeTransform transform = data.getAttributeTransform();
	    	        
	    	    		if (transform != null && transform.getArg() != null){
	    		  			id = transform.getArg().toString();
	    		  			idSender = id;
	    		  			name=(String)revlookup.get(id);
					  
	    		  			if(name != null){
			    		  		idata = IDataFactory.create();
		    		  		    ValuesEmulator.put(idata, "id", id);
		    		  			ValuesEmulator.put(idata,"name",Base64.encodeUTF8(name));   	    		  		  
		    		  			dependsVec.add(idata);
	    		  			 }
	    	    	     }
             	   }
             	   
             	  EnvelopeData data1 = dt.getEnvelopeData("ReceiverID");

             	   if(data1 != null){
	    	    		BizDocAttributeTransform transform = data1.getAttributeTransform();
	    	        
	    	    	    if(transform != null&&transform.getArg() != null){
	    		  			id = transform.getArg().toString();
	    		  			name=(String)revlookup.get(id);
	    		  		
	    		  			// The receiver's type is listed only when it differs from the
	    		  			// sender's, ignoring case, and has a name. Its entry is given a null
	    		  			// id.
	    		  			if(!id.equalsIgnoreCase(idSender)&&name != null){
			    		  		idata = IDataFactory.create();
		    		  		    ValuesEmulator.put(idata, "id", null);
		    		  			ValuesEmulator.put(idata,"name",Base64.encodeUTF8(name));   	    		  		  
		    		  			dependsVec.add(idata);
	    		  			}
	    		  		}
             	   }
             	   
             	  if(dependsVec != null && dependsVec.size() > 0){
	    		  		 depends = new IData[dependsVec.size()];
	    		  		 dependsVec.copyInto(depends);
	     	  	 
	    		  		 ValuesEmulator.put(newIData, "assetIDs", depends);
	    		  		 dependencyVec.add(newIData);
	    	  	 	 } 
	     }
		  
		 if (type instanceof FFDocType){
			  IData newIData = IDataFactory.create();
			  ValuesEmulator.put(newIData, "assetType", "externalidtype");
		    	  Vector<IData> dependsVec = new Vector<IData>();
		    	  IData []depends = null;
		        
		    	  FFDocType dt = (FFDocType)type;
		    	  String id = null;
		    	  String idSender = null;
		    	  String name = null;
		    	  IData idata = null;
		    	  Hashtable revlookup=reverseHash(LookupStore.getExternalIDTypes());
	          
             	  // Flat-file types keep the same transforms as system attributes rather than
             	  // envelope data. The rest of this block repeats the XML case.
             	  BizDocAttributeTransform data = dt.getSystemAttribute("SenderID");
	          
             	  if(data != null){
	    	    		BizDocAttributeTransform transform = data;
	    	        
	    	    		if (transform != null && transform.getArg() != null){
	    		  			id = transform.getArg().toString();
	    		  			idSender = id;
	    		  			name=(String)revlookup.get(id);
					  
	    		  			if(name != null){
			    		  		idata = IDataFactory.create();
		    		  		    ValuesEmulator.put(idata, "id", id);
		    		  			ValuesEmulator.put(idata,"name",Base64.encodeUTF8(name));   	    		  		  
		    		  			dependsVec.add(idata);
	    		  			 }
	    	    	     }
             	   }
             	   
             	  data = dt.getSystemAttribute("ReceiverID");

             	   if(data != null){
	    	    		BizDocAttributeTransform transform = data;
	    	        
	    	    	    if(transform != null&&transform.getArg() != null){
	    		  			id = transform.getArg().toString();
	    		  			name=(String)revlookup.get(id);
	    		  		
	    		  			if(!id.equalsIgnoreCase(idSender)&&name != null){
			    		  		idata = IDataFactory.create();
		    		  		    ValuesEmulator.put(idata, "id", null);
		    		  			ValuesEmulator.put(idata,"name",Base64.encodeUTF8(name));   	    		  		  
		    		  			dependsVec.add(idata);
	    		  			}
	    		  		}
             	   }
             	   
             	  if(dependsVec != null && dependsVec.size() > 0){
	    		  		 depends = new IData[dependsVec.size()];
	    		  		 dependsVec.copyInto(depends);
	     	  	 
	    		  		 ValuesEmulator.put(newIData, "assetIDs", depends);
	    		  		 dependencyVec.add(newIData);
	    	  	 	 } 
	  }
	
		  /*
	       * E*Way Services
	       */
		 
          IData newIData = IDataFactory.create();
          ValuesEmulator.put(newIData, "assetType", "esbservices");
	   	  Vector<IData> dependsVec = new Vector<IData>();
	   	  IData []depends = null;
	       
	      String svc = null;
	      Vector v = new Vector();
	      
	      // The duplicate-check service from the pre-routing flags opens the esbservices group
	      // when it is set.
	      svc = type.getPreRoutingFlags().getDupCheckSvc();

	       if(svc != null){
   		     IData idata = IDataFactory.create();
   		
   		     ValuesEmulator.put(idata, "id", null);
   		     ValuesEmulator.put(idata,"name", Base64.encodeUTF8(svc));
	           
   		     dependsVec.add(idata);
	       }
	       
	   	  /*
	   		 * Document Schemas
	   		 */
	  			
	    NSName validationSvc = null;
		NSName validationSchema = null;
	  			
	    // XML types add their validation schema and record blueprint, by full namespace name, to
	    // the same esbservices group.
	    if(type instanceof XMLDocType){
			   validationSvc = ((XMLDocType)type).getValidationSchema();	  				
			   if(validationSvc != null){
		
			   	    IData idata = IDataFactory.create();
			   	    ValuesEmulator.put(idata, "id", null);
			   	    ValuesEmulator.put(idata,"name", Base64.encodeUTF8(validationSvc.getFullName()));
			   		   
			   	    dependsVec.add(idata);
			   	} 
				   
			   validationSchema = ((XMLDocType)type).getRecordBlueprint();
			   if(validationSchema != null){
			   
				    IData idata = IDataFactory.create();
				    ValuesEmulator.put(idata, "id", null);
				    ValuesEmulator.put(idata,"name", Base64.encodeUTF8(validationSchema.getFullName()));
				   		   
				    dependsVec.add(idata);
			   }
			}
	    
	    
	    if(dependsVec != null && dependsVec.size() > 0){
	    	  depends = new IData[dependsVec.size()];
	    	  dependsVec.copyInto(depends);
   	  
	    	  ValuesEmulator.put(newIData, "assetIDs", depends);
	    	  dependencyVec.add(newIData);
	    }
	    
        if(dependencyVec != null && dependencyVec.size() > 0){
		
	    	// No merge step runs here. removeDuplcateDependents leaves one group per assetType.
	    	dependencyVec = removeDuplcateDependents(dependencyVec);
	    	dependency = new IData[dependencyVec.size()];  
	        dependencyVec.copyInto(dependency);
	    }
	
		return dependency;
	}
	
	/**
	 * Gets dependents for a processing rule
	 * @param rule
	 * @return
	 * @throws Exception
	 */
	public static IData[] getProcessingRuleDependency(RoutingRule rule)throws Exception{
		// Builds a processing rule's dependency groups: its partners, profile groups, document
		// types, attributes, delivery queue and mapped services. The partners' and document types'
		// own groups are folded in at the end, merged by assetType, and cleared of duplicates.
		IData[] dependency = null;
		
		Vector<IData> dependencyVec = new Vector<IData>();
		Vector<IData[]> secLevelDepVec = new Vector<IData[]>();
		
		String []sender = rule.getSender();
		String []receiver = rule.getReceiver();
		
		String [] senderPG = rule.getSenderGroups();
		String [] receiverPG = rule.getReceiverGroups();
		
		String [] docTypesG = rule.getMessageType();
		String [][] attrb = rule.getAttribConditions();
		
		// mergeIDs joins the sender and receiver lists, trimmed and with blank ids dropped, so a
		// partner named on both sides appears once.
		String [] partners = mergeIDs(sender,receiver);
		String [] prGrps = mergeIDs(senderPG,receiverPG);
		
	    if(partners != null && partners.length > 0){
	   	        IData newIData = IDataFactory.create();
		   		ValuesEmulator.put(newIData, "assetType", "partner");
		  	    Vector<IData> dependsVec = new Vector<IData>();
		  	    IData []depends = null;
		        
		  	  String orgUnitName = null;
		  	    
		  	  for(int i = 0; i <partners.length; i ++){
		     	  // The literal id is replaced with ProfileStore.getMyID() inside the merged array
		     	  // only. The rule's own sender and receiver arrays are left unchanged.
		     	  if (partners[i].equalsIgnoreCase("000000000000000000000127")){ 
		     		  partners[i] = ProfileStore.getMyID();
		     	  }
		  	   
			      Profile profile = ProfileStore.getProfile(partners[i]);
          
		          if(profile != null){
		        	
		        	  // A missing org unit becomes a single space, keeping the two-part
		        	  // corporation_unit name that getDependentsForDisplay expects.
		        	  if(profile.getCorporation().getOrgUnitName() != null){
			            orgUnitName = profile.getCorporation().getOrgUnitName();
		              }else{
			            orgUnitName = " ";
		              }
		        	  
		        	  IData idata = IDataFactory.create();
		    	  	  ValuesEmulator.put(idata, "id", partners[i]);
   	  				  ValuesEmulator.put(idata, "name", Base64.encodeUTF8(profile.getCorporation().getCorporationName())+"_"+Base64.encodeUTF8(orgUnitName));
		    	  
   	  				  dependsVec.add(idata);
		    	  
   	  				  // Each partner's own dependency groups are collected for the final fold-in.
   	  				  IData[] profileDep = getProfileDependency(partners[i]);
					  if(profileDep != null){
					     secLevelDepVec.add(profileDep);
					  }
		          }
		      }
		      
		      if(dependsVec != null && dependsVec.size() > 0){
   	    	    	depends = new IData[dependsVec.size()];
   	    	    	dependsVec.copyInto(depends);
		  
   	    	    	ValuesEmulator.put(newIData, "assetIDs", depends);
   	    	    	dependencyVec.add(newIData);
   			  } 
	   }
	
	   if(prGrps != null && prGrps.length > 0){
	   	       IData newIData = IDataFactory.create();
	   		   ValuesEmulator.put(newIData, "assetType", "profilegroup");
	   		   Vector<IData> dependsVec = new Vector<IData>();
	   		   IData []depends = null;
	        
	   		for(int i = 0; i <prGrps.length; i ++){
	  	    	   IData idata = IDataFactory.create();
	  	    	   ValuesEmulator.put(idata, "id", prGrps[i]);
	  			   // Profile group names are looked up by id and encoded. The id comes straight
	  			   // from the rule.
	  			   ValuesEmulator.put(idata, "name",Base64.encodeUTF8(LookupStore.getProfileGroupName(prGrps[i])));
	  	    	    
	  			   dependsVec.add(idata);
	   		}
	
	   		if(dependsVec != null && dependsVec.size() > 0){
    	    		depends = new IData[dependsVec.size()];
    	    		dependsVec.copyInto(depends);
	  
    	    		ValuesEmulator.put(newIData, "assetIDs", depends);
    	    		dependencyVec.add(newIData);
    	  	 }
	   }
	
	  if(docTypesG != null && docTypesG.length > 0){
  	        IData newIData = IDataFactory.create();
  	    	ValuesEmulator.put(newIData, "assetType", "documenttype");
    		Vector<IData> dependsVec = new Vector<IData>();
    		IData []depends = null;
        
    		for(int i = 0; i <docTypesG.length; i ++){
    			// Each document type that still exists is listed, and its own groups are collected
    			// for the final fold-in.
    			BizDocType docType = BizDocTypeStore.get(docTypesG[i]);
     
	    		if(docType != null){
	    		   IData idata = IDataFactory.create();
	    		   ValuesEmulator.put(idata, "id", docTypesG[i]);
	    		   ValuesEmulator.put(idata, "name",Base64.encodeUTF8(docType.getName()));
	    	    	    
	    		   dependsVec.add(idata);
	    		   
	    		   IData[] docTypeDep = getDocTypeDependency(docType);
				   if(docTypeDep != null){
					  secLevelDepVec.add(docTypeDep);
				   }
	    		}
    		}
    		
       		if(dependsVec != null && dependsVec.size() > 0){
	    		    	depends = new IData[dependsVec.size()];
	    		    	dependsVec.copyInto(depends);
			  
	    		    	ValuesEmulator.put(newIData, "assetIDs", depends);
	    		    	dependencyVec.add(newIData);
	    	  }
      }
	
	
	  if(attrb != null && attrb.length > 0){
  	        IData newIData = IDataFactory.create();
  	        ValuesEmulator.put(newIData, "assetType", "documentattribute");
  	        Vector<IData> dependsVec = new Vector<IData>();
  	        IData []depends = null;
        
  	        for(int i = 0; i <attrb.length; i ++){
  	        	  IData idata = IDataFactory.create();
  	        	  // The first column of each attribute condition is an attribute id. Conditions
  	        	  // whose attribute no longer exists are skipped.
  	        	  BizDocAttribute attr = BizDocAttributeStore.get(attrb[i][0]);
  	    
  	    	      if(attr != null){
	    	    	   ValuesEmulator.put(idata, "id", attrb[i][0]);
	    	    	   ValuesEmulator.put(idata,"name", Base64.encodeUTF8(attr.getName()));
	    	    	  
	    	    	   dependsVec.add(idata);
  	    	       } 
  	         }
      	    
       	    if(dependsVec != null && dependsVec.size() > 0){  
		    		    	depends = new IData[dependsVec.size()];
		    		    	dependsVec.copyInto(depends);
			  
		    		    	ValuesEmulator.put(newIData, "assetIDs", depends);
		    		    	dependencyVec.add(newIData);
		    	  }
      }
	  
	
	  // A rule queue is listed unless it is null, empty, or equal to "Receiver's Queue" (ignoring
	  // case). Its id and encoded name are both the queue string.
	  String queue = rule.getDeliveryQueue();
	  if(queue != null&&!queue.equalsIgnoreCase("")&
			  !queue.equalsIgnoreCase("Receiver's Queue")){
  	   
    	  IData newIData = IDataFactory.create();
    	  ValuesEmulator.put(newIData, "assetType", "queue");
     	  Vector<IData> dependsVec = new Vector<IData>();
     	  IData []depends = null;
     	  
     	  String queueName = null;
     	  
     	  IData idata = IDataFactory.create();
     		
     	  ValuesEmulator.put(idata, "id", queue);   
     	  ValuesEmulator.put(idata,"name",Base64.encodeUTF8(queue));
    		 
     	  dependsVec.add(idata);
    		 
 		  if(dependsVec != null && dependsVec.size() > 0){
	     		  depends = new IData[dependsVec.size()];
	     		  dependsVec.copyInto(depends);
         	  
	     		  ValuesEmulator.put(newIData, "assetIDs", depends);
	     		  dependencyVec.add(newIData);
     		 }
	   }
	
	
		/*
  	 	 * E*Way Services
  	 	*/ 		
    
    	IData newIData = IDataFactory.create();
   	    ValuesEmulator.put(newIData, "assetType", "esbservices");
   	    Vector<IData> dependsVec = new Vector<IData>();
   	    IData []depends = null;
       
   	    // The duplicate-check and custom delivery services are taken from ServiceMapper rather
   	    // than read from the rule directly.
   	    String svc = ServiceMapper.getDupCheckMapping(rule);
   	    if(svc != null){       
				IData idata = IDataFactory.create();
			
				ValuesEmulator.put(idata, "id", null);
			    ValuesEmulator.put(idata,"name", Base64.encodeUTF8(svc));
       
			    dependsVec.add(idata);
   	    }
    
   	    svc = ServiceMapper.getCustomDeliveryServiceMapping(rule);
   	    if(svc != null){
            	 IData idata = IDataFactory.create();

            	 ValuesEmulator.put(idata, "id", null);
            	 ValuesEmulator.put(idata,"name", Base64.encodeUTF8(svc));
      		
            	 dependsVec.add(idata);
    	 }
       
  		 if(dependsVec != null && dependsVec.size() > 0){
	    		 depends = new IData[dependsVec.size()];
	    		 dependsVec.copyInto(depends);
   	  
	    		 ValuesEmulator.put(newIData, "assetIDs", depends);
	    		 dependencyVec.add(newIData);
  		   } 
  		 
   		// As in getTPADependency, second-level groups are added only when the rule produced groups
   		// of its own. They are then merged by assetType and deduplicated.
   		if(dependencyVec != null && dependencyVec.size() > 0){
   	    	if(secLevelDepVec != null && secLevelDepVec.size() > 0){
   	    	   Iterator<IData[]> itr = secLevelDepVec.iterator();
   	   		   while(itr.hasNext()){
   	   			 IData []iddArr = itr.next();

   	   			 if(iddArr != null){
   	   		   	    for(int i = 0; i < iddArr.length;i++){  
   	   		   			dependencyVec.add(iddArr[i]);
   	   		   		    }
   	   			 }
   	       	   }
   	    	}	
   	    	  				
    		dependencyVec = mergeSimilarDependsIData(dependencyVec);
    		dependencyVec = removeDuplcateDependents(dependencyVec);
    	    dependency = new IData[dependencyVec.size()];  
    	    dependencyVec.copyInto(dependency);
    	}
	
   	   return dependency;
	}
	
	/**
	 * Gets dependents for a queue
	 * @param queue
	 * @return
	 * @throws Exception
	 */
    public static IData[] getQueueDependency(DeliveryQueue queue)throws Exception{
    	// A queue's only dependency is the service in its schedule, listed as an esbservices entry
    	// when one is set. Null is returned otherwise.
    	IData[] dependency = null;
   	 
    	Vector<IData> dependencyVec = new Vector<IData>();
          
        /*
  	 	 * E*Way Services
  	 	*/ 		
         
   		String svc = queue.getSchedule().getService();
   		
   		if(svc != null){
   			// When the service name is known to DeliveryStore, it is replaced by that service's
   			// "interface:service" form; otherwise the raw name is listed.
   			DeliveryService delSvc = DeliveryStore.getService(svc);
 		    if (delSvc != null){
 		    	String service = delSvc.getIfc()+":"+delSvc.getSvc();
 		    	if(service != null){ 
 			    	svc = service;
 			    }
 		    }
   			    			
   		    IData newIData = IDataFactory.create();
   		    ValuesEmulator.put(newIData, "assetType", "esbservices");
    	    Vector<IData> dependsVec = new Vector<IData>();
    	    IData []depends = null;
       
    	    IData idata = IDataFactory.create();

    	    ValuesEmulator.put(idata, "id", null);
    	    ValuesEmulator.put(idata,"name", Base64.encodeUTF8(svc));
       
    	    dependsVec.add(idata);
    	    
    	    if(dependsVec != null && dependsVec.size() > 0){
	    		 depends = new IData[dependsVec.size()];
	    		 dependsVec.copyInto(depends);
  	  
	    		 ValuesEmulator.put(newIData, "assetIDs", depends);
	    		 dependencyVec.add(newIData);
  		    } 
	    	   
   	   }
   		  
    	if(dependencyVec != null && dependencyVec.size() > 0){
  		    					
     		dependencyVec = removeDuplcateDependents(dependencyVec);
     	    dependency = new IData[dependencyVec.size()];  
     	    dependencyVec.copyInto(dependency);
     	}
	
   	   return dependency;
    }
	
    /**
     * Gets dependents for an archive schedule
     * @param archSvc
     * @return
     * @throws Exception
     */
	public static IData[] getArchiveScheduleDependency(ScheduledArchivalService archSvc)throws Exception{
		// Builds an archive schedule's dependency groups: its sender and receiver partners and its
		// document type. It then folds in their own groups, merges them by assetType and removes
		// duplicates.
		IData[] dependency = null;
		
		Vector<IData> dependencyVec = new Vector<IData>();
		Vector<IData[]> secLevelDepVec = new Vector<IData[]>();
		/*
		   * TN Partner
		   */ 
		  IData newIData = IDataFactory.create();
		  ValuesEmulator.put(newIData, "assetType", "partner");
	   	  Vector<IData> dependsVec = new Vector<IData>();
	   	  IData []depends = null;
	   	  
	   	  String senderID = null;
	   	  String senderOrgUnitName = null;
	   	  String receiverOrgUnitName = null;
	   	  
	   	  // Blank sender or receiver ids are ignored, the same as null ones.
	   	  if(archSvc.getSenderID() != null&&!(archSvc.getSenderID().trim().equals(""))){  
	   	     senderID = archSvc.getSenderID();
	   	  
	         Profile prof = ProfileStore.getProfile(senderID);
	     
	         if(prof != null){
	           if(prof.getCorporation().getOrgUnitName() != null){
	            	senderOrgUnitName = prof.getCorporation().getOrgUnitName();
	           } else{
	            	senderOrgUnitName = " ";
	           }
         
	           IData idata = IDataFactory.create();
		   	   ValuesEmulator.put(idata, "id", senderID);
		   	   ValuesEmulator.put(idata, "name", Base64.encodeUTF8(prof.getCorporation().getCorporationName())+"_"+Base64.encodeUTF8(senderOrgUnitName));
		   	    
		   	   dependsVec.add(idata);
		   	   
		   	   IData[] profileDep = getProfileDependency(senderID);
			   if(profileDep != null){
				  secLevelDepVec.add(profileDep);
			   }
	         }
	   	  }
	     
	   	  if(archSvc.getReceiverID() != null&&!(archSvc.getReceiverID().trim().equals(""))){
		  	 String receiverID = archSvc.getReceiverID();
		  
	         Profile prof = ProfileStore.getProfile(receiverID);
	         
	         if(prof != null){
	        	 // A receiver equal to the sender, ignoring case, is not listed again.
	        	 if(senderID == null||(senderID != null&&!senderID.equalsIgnoreCase(receiverID))){
		            if(prof.getCorporation().getOrgUnitName() != null){
		            	receiverOrgUnitName = prof.getCorporation().getOrgUnitName();
		            }else{
		            	receiverOrgUnitName = " ";
		            }
		         
		            IData idata = IDataFactory.create();
	                ValuesEmulator.put(idata, "id", receiverID);
	                ValuesEmulator.put(idata, "name", Base64.encodeUTF8(prof.getCorporation().getCorporationName())+"_"+Base64.encodeUTF8(receiverOrgUnitName));
	        
	                dependsVec.add(idata);
	        
	                IData[] profileDep = getProfileDependency(receiverID);
					if(profileDep != null){
					   secLevelDepVec.add(profileDep);
					}
	        	 }
	         }
	   	  }	   
	     
	     if(dependsVec != null && dependsVec.size() > 0){
	    	   depends = new IData[dependsVec.size()];
	    	   dependsVec.copyInto(depends);
  	  
	    	   ValuesEmulator.put(newIData, "assetIDs", depends);
	    	   dependencyVec.add(newIData);
	 	 } 
	     
	     /*
        * Document Type
        */
    
        newIData = IDataFactory.create();
        ValuesEmulator.put(newIData, "assetType", "documenttype");
        dependsVec = new Vector<IData>();
        depends = null;
        
        if(archSvc.getDocTypeID() != null){
      		 	String docTypeID = archSvc.getDocTypeID();
    	 	 	// The document type is loaded in full. If it is missing, no documenttype entry and
    	 	 	// no second-level groups are produced.
    	 	 	BizDocType docType = BizDocTypeStore.get(docTypeID, true, true);
	    	 	
    	 	 	if (docType != null){
    	 	 		IData idata = IDataFactory.create();
  	    		    ValuesEmulator.put(idata, "id", docTypeID);
  	    		    ValuesEmulator.put(idata, "name",Base64.encodeUTF8(docType.getName()));
  	    	    
  	    		    dependsVec.add(idata);
  	    		   
  	    		    IData[] docTypeDep = getDocTypeDependency(docType);
 					if(docTypeDep != null){
 						secLevelDepVec.add(docTypeDep);
 					}
    	 	 	}
        }
        
        if(dependsVec != null && dependsVec.size() > 0){
   	    	depends = new IData[dependsVec.size()];
   	    	dependsVec.copyInto(depends);
   		  
   	    	ValuesEmulator.put(newIData, "assetIDs", depends);
   	    	dependencyVec.add(newIData);
   		} 
        
        // The partner and document type groups are appended only when the schedule produced groups
        // of its own, then merged and deduplicated.
        if(dependencyVec != null && dependencyVec.size() > 0){
    	    if(secLevelDepVec != null && secLevelDepVec.size() > 0){
   	    	   Iterator<IData[]> itr = secLevelDepVec.iterator();
   	   		   while(itr.hasNext()){
   	   			 IData []iddArr = itr.next();

   	   			 if(iddArr != null){
   	   		   	    for(int i = 0; i < iddArr.length;i++){  
   	   		   			dependencyVec.add(iddArr[i]);
   	   		   		    }
   	   			 }
   	       	   }
   	        }	
   	    	  				
    		dependencyVec = mergeSimilarDependsIData(dependencyVec);
    		dependencyVec = removeDuplcateDependents(dependencyVec);
    	    dependency = new IData[dependencyVec.size()];  
    	    dependencyVec.copyInto(dependency);
    	}
	
   	   return dependency;
	}
	
	/**
	* Gets dependents from DLS rules
	* @param dls
	* @return
	* @throws Exception
	*/
	public static IData[] getDLSDependency(IData dls)throws Exception{
		// Builds the dependency groups of one DLS rule-role record from its Partners,
		// BizDocTypeDefs, ProcessingRules and RoleInfo arrays. Partners, document types and rules
		// also contribute their own groups. A null record returns null before any cursor is
		// opened.
		IData[] dependency = null;
		
		Vector<IData> dependencyVec = new Vector<IData>();
		Vector<IData[]> secLevelDepVec = new Vector<IData[]>();
		IDataCursor dlsCur = null;
		
		if(dls == null){
			return null;
		}
		
		dlsCur = dls.getCursor();
		
		/*
		   * TN Partner
		   */ 
		  IData newIData = IDataFactory.create();
		  ValuesEmulator.put(newIData, "assetType", "partner");
	   	  Vector<IData> dependsVec = new Vector<IData>();
	   	  IData []depends = null;
	   	  
		  if(dlsCur.first("Partners")){
			IData[] partners = (IData[])dlsCur.getValue();
			  
			if(partners != null){
		      for(int i=0;i<partners.length;i++){ 
		    	   IData idata = IDataFactory.create();
	    		   ValuesEmulator.put(idata, "id", (String)ValuesEmulator.get(partners[i],"ID"));
	    		   
	    		   StringBuffer buff = new StringBuffer();
	    		   // Corporation and unit names are joined as read from the record without being
	    		   // encoded here, unlike the other partner groups, which encode both parts at
	    		   // this point.
	    		   String corpName = (String)ValuesEmulator.get(partners[i],"CorporationName");
	    		   String unitName = (String)ValuesEmulator.get(partners[i],"OrgUnitName");
	    		   
	    		   //unitName can be null
	    		   if(unitName == null){
	    			  // A missing unit is replaced by the Base64 encoding of a single space, so
	    			  // the name still has two parts.
	    			  unitName = Base64.encodeUTF8(" ");
	    		   }
	    		   
	    		   ValuesEmulator.put(idata, "name", corpName+"_"+unitName);
	    		   
	    		   dependsVec.add(idata);
	    		   
	    		   IData[] profileDep = getProfileDependency((String)ValuesEmulator.get(partners[i],"ID"));
				   if(profileDep != null){
					  secLevelDepVec.add(profileDep);
				   }
		      	}
		      }   
		  }
		  
		  if(dependsVec != null && dependsVec.size() > 0){
    	    	depends = new IData[dependsVec.size()];
    	    	dependsVec.copyInto(depends);
   		  
    	    	ValuesEmulator.put(newIData, "assetIDs", depends);
    	    	dependencyVec.add(newIData);
   		 } 
    	    
         /*
		  * Document Type
		  */
	    
         newIData = IDataFactory.create();
		 ValuesEmulator.put(newIData, "assetType", "documenttype");
	     dependsVec = new Vector<IData>();
         depends = null;
         
         if(dlsCur.first("BizDocTypeDefs")){ 
 			 IData[] docTypes = (IData[])dlsCur.getValue();
 			  
 			if(docTypes != null){
 			  for(int i=0;i<docTypes.length;i++){
    	    	  IData idata = IDataFactory.create();
    	    	  ValuesEmulator.put(idata, "id", (String)ValuesEmulator.get(docTypes[i],"ID"));
    		 	  ValuesEmulator.put(idata, "name", Base64.encodeUTF8((String)ValuesEmulator.get(docTypes[i],"DocTypeName")));
    		 	  
    		 	  dependsVec.add(idata);
    		 	 
    		 	  // Document types are loaded by their ID from the record, and their own groups
    		 	  // are collected for the fold-in.
    		 	  IData[] docTypeDep = getDocTypeDependency(BizDocTypeStore.get((String)ValuesEmulator.get(docTypes[i],"ID")));
 			      if(docTypeDep != null){
 				    secLevelDepVec.add(docTypeDep);
 			      }
           	  }
 			}  
         }
         
         if(dependsVec != null && dependsVec.size() > 0){
	   	    depends = new IData[dependsVec.size()];
	   	    dependsVec.copyInto(depends);
		  
	   	    ValuesEmulator.put(newIData, "assetIDs", depends);
		    dependencyVec.add(newIData);
		 } 
         
         /*
          * Processing Rules
          */
      
          newIData = IDataFactory.create();
          ValuesEmulator.put(newIData, "assetType", "processingrule");
  	      dependsVec = new Vector<IData>();
          depends = null;
          
          if(dlsCur.first("ProcessingRules")){ 
   			 IData[] rules = (IData[])dlsCur.getValue();
   			  
   			 if(rules != null){
     		   	 for(int i=0;i<rules.length;i++){
	     		   	IData idata = IDataFactory.create();
	      	 		ValuesEmulator.put(idata, "id", (String)ValuesEmulator.get(rules[i],"ID"));
		     	 	ValuesEmulator.put(idata, "name", Base64.encodeUTF8((String)ValuesEmulator.get(rules[i],"ProcessingRuleName")));
		     	 	
		     	 	dependsVec.add(idata);
		     	 	
		     	 	// Processing rules are loaded by ID, and their full dependency groups, which
		     	 	// already include second-level groups, are collected.
		     	 	IData[] rulesDep = getProcessingRuleDependency(RoutingRuleStore.getRule((String)ValuesEmulator.get(rules[i],"ID")));
	 			    if(rulesDep != null){
	 				   secLevelDepVec.add(rulesDep);
	 			    }
           	   }
   			 }
          }
          
         if(dependsVec != null && dependsVec.size() > 0){
   	    	depends = new IData[dependsVec.size()];
   	    	dependsVec.copyInto(depends);
   		  
   	    	ValuesEmulator.put(newIData, "assetIDs", depends);
   	    	dependencyVec.add(newIData);
   	     } 
         
         /*
          * Rule Roles (MWS Roles)
          */
      
          newIData = IDataFactory.create();
          ValuesEmulator.put(newIData, "assetType", "mwsrole");
  		  dependsVec = new Vector<IData>();
          depends = null;
          
          // Roles become mwsrole entries using their RuleRoleID and RoleName. They have no
          // second-level groups.
          if(dlsCur.first("RoleInfo")){ 
   			 IData[] roles = (IData[])dlsCur.getValue();
   			  
   			 if(roles != null){
   			   for(int i=0;i<roles.length;i++){
   		    	   IData idata = IDataFactory.create();
		    	   ValuesEmulator.put(idata, "id", (String)ValuesEmulator.get(roles[i],"RuleRoleID"));
		    	   ValuesEmulator.put(idata, "name", Base64.encodeUTF8((String)ValuesEmulator.get(roles[i],"RoleName")));
		    	   dependsVec.add(idata);
          	  }
   			}
          }
		    
		  if(dependsVec != null && dependsVec.size() > 0){
	        	depends = new IData[dependsVec.size()];
	        	dependsVec.copyInto(depends);
			  
	        	ValuesEmulator.put(newIData, "assetIDs", depends);
	        	dependencyVec.add(newIData);
	     } 
    	   
        if(dependencyVec != null && dependencyVec.size() > 0){
    	    if(secLevelDepVec != null && secLevelDepVec.size() > 0){
   	    	   Iterator<IData[]> itr = secLevelDepVec.iterator();
   	   		   while(itr.hasNext()){
   	   			 IData []iddArr = itr.next();

   	   			 if(iddArr != null){
   	   		   	    for(int i = 0; i < iddArr.length;i++){  
   	   		   			dependencyVec.add(iddArr[i]);
   	   		   		    }
   	   			 }
   	       	   }
   	        }	
   	    	  				
    		dependencyVec = mergeSimilarDependsIData(dependencyVec);
    		dependencyVec = removeDuplcateDependents(dependencyVec);
    	    dependency = new IData[dependencyVec.size()];  
    	    dependencyVec.copyInto(dependency);
    	}
	
        // The cursor opened at the start is released only after every array has been read.
        if(dlsCur != null){
	   	   dlsCur.destroy();
        }
        
   	   return dependency;
	}
	
	public static IData[] getFPDependency(String roleName)throws Exception{
		// The result always holds exactly one mwsrole group with a single entry: a null id and the
		// role name Base64-encoded.
		IData[] dependency = new IData[1];
		  
		dependency[0] = IDataFactory.create();
        ValuesEmulator.put(dependency[0], "assetType", "mwsrole");
	    		            	
 	  	IData []depends = new IData[1];
 	  	depends[0] = IDataFactory.create();
 	  	ValuesEmulator.put(depends[0], "id", null);
 	  	ValuesEmulator.put(depends[0],"name",Base64.encodeUTF8(roleName));
	  	   
        ValuesEmulator.put(dependency[0], "assetIDs", depends);
		
        return dependency;
	}
	
	/**
	 * Builds one list of trimmed, non-blank ids. Every id from the first array is kept, and an id
	 * from the second is added only if not already present. For example, ["A"," B","A"] and
	 * ["B","C"] give ["A","B","A","C"].
	 */
	private static String[] mergeIDs(String[] internalIDs, String[]ids){
		String [] temp = null;
		ArrayList<String> list = new ArrayList<String>();
		
		String idToAdd = null;
		
		if(internalIDs != null){
			for(int i = 0; i < internalIDs.length; i ++){
				if (internalIDs[i] != null) {
					idToAdd = internalIDs[i].trim();
			
					if (idToAdd.length() != 0)
						list.add(idToAdd);
				}
			}
		}
		
		if(ids != null) {
			for(int i = 0; i < ids.length; i ++){
				if (ids[i] != null) {
					idToAdd = ids[i].trim();
				
					if (idToAdd.length() != 0 && !list.contains(idToAdd))
						list.add(idToAdd);
				}
			}
		}
		
		temp = new String[list.size()];
		list.toArray(temp);
	
	   return temp;
	}
	
	/**
	* @param  in The Hashtable to reverse
	* @return Returns the reversed Hashtable
	*/
	@SuppressWarnings("rawtypes")
	static Hashtable reverseHash(Hashtable in)
	{
		// Swaps keys and values, using each value's toString as the new key. For example, {"X"=3}
		// becomes {"3"="X"}. When two keys share a value, the one enumerated last wins. Hashtable
		// holds no null values, so toString is always callable.
		Hashtable out = new Hashtable();
		
		Enumeration e = in.keys();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();	
			out.put(in.get(key).toString(), key);
		}
	   return out;
	}

	/**
	 * Hands the payload to AssetManager.installData. Each ImportMessage in the "importMessages"
	 * list it returns becomes an IData with assetType, id, name, status, message and stacktrace.
	 */
	public static IData[] installData(IData data, boolean dbop, boolean force, String ruleImportOptionsValue, boolean exportEnvelope,IData versionData) throws Exception  { 
		IData[] importMessages = null;
		
		IData outData = null;
		outData = AssetManager.installData(data, true, force, ruleImportOptionsValue, false,versionData);
		List<ImportMessage> outMessages = (List<ImportMessage>)ValuesEmulator.get(outData, "importMessages");
		importMessages = new IData[outMessages.size()];
		int len = outMessages.size();
		for(int i = 0; i < len; i++){
			ImportMessage msg = outMessages.get(i);
			IData messageData = IDataFactory.create();
			IDataCursor cur = messageData.getCursor();
			cur.insertAfter("assetType", msg.getAssetType());
			cur.insertAfter("id", msg.getId());
			cur.insertAfter("name", msg.getName());
			// The numeric status becomes the matching SharedConstants string; an unrecognised code
			// gives null.
			cur.insertAfter("status", getImportMessageType(msg.getStatus()));
			cur.insertAfter("message", msg.getMessage());
			cur.insertAfter("stacktrace", msg.getStackTrace());
			cur.destroy();
			importMessages[i] = messageData;
		}	
	    return importMessages;
	}
	
	/**
	 * Maps each DataConstants import message code to its SharedConstants status. Codes outside the
	 * five listed fall through to null.
	 */
	private static String getImportMessageType(int msgType){
		String msgTypeStr = null;
		if(msgType == DataConstants.IMPORT_MSG_INSERT){
			msgTypeStr = SharedConstants.IMPORT_STATUS_INSERT;
		}
		else if(msgType == DataConstants.IMPORT_MSG_UPDATE){
			msgTypeStr = SharedConstants.IMPORT_STATUS_UPDATE;
		}
		else if(msgType == DataConstants.IMPORT_MSG_WARNING){
			msgTypeStr = SharedConstants.IMPORT_STATUS_WARNING;
		}
		else if(msgType == DataConstants.IMPORT_MSG_ERROR){
			msgTypeStr = SharedConstants.IMPORT_STATUS_ERROR;
		}
		else if(msgType == DataConstants.IMPORT_MSG_MESSAGE){
			msgTypeStr = SharedConstants.IMPORT_STATUS_MESSAGE;
		}
		return msgTypeStr;
	}
	
	/**
	 * Copies each map entry into an IData under the same key. A null map gives an empty IData
	 * rather than null.
	 */
	private static IData convertMapToIDataForDependency(HashMap<String,IData[]> map){
		IData dependency = IDataFactory.create();
		if(map != null){
		   Set<String> keys = map.keySet();
		   Iterator<String> itr = keys.iterator();
		   while(itr.hasNext()){
			  String key = itr.next();
			  IData []depends = map.get(key);
			  ValuesEmulator.put(dependency, key, depends);
		   }
		}
		return dependency;
	}
	
	/**
	 * Combines groups that share an assetType into one group whose assetIDs are the earlier
	 * entries followed by the later ones. For example, partner{a}, queue{q} and partner{b,c}
	 * become partner{a,b,c} and queue{q}. Output order follows the HashMap, not the input.
	 */
	public static Vector<IData> mergeSimilarDependsIData(Vector<IData>depends){
	   		
	   		Vector<IData> dependency = new Vector<IData>();
	   		
	        if(depends != null && depends.size() > 0){
	  	       Iterator<IData> itr = depends.iterator();
	  	 	   HashMap <String, IData> map = new HashMap<String, IData>();
	  
	  	       while(itr.hasNext()){
	  	    	  IData idata = itr.next();
	  	    	  
	  	    	  String assetType = ValuesEmulator.getString(idata,"assetType");
	  	    	  // The first group of a type is kept as is; later ones replace it with a freshly
	  	    	  // built combined group.
	  	    	  if(map.get(assetType) == null){
	  	    		  map.put(assetType, idata);
	  	    	  }
	  	    	  else{
	  	    		  IData old = map.get(assetType);
	  	    		  
	  	    		  IData[] oldAssetIDs = (IData[]) ValuesEmulator.get(old, "assetIDs");
	  	    		  IData[] newAssetIDs = (IData[]) ValuesEmulator.get(idata, "assetIDs");
	  	    		  IData[] assets = null;
	  	    		  // Entries are concatenated, not compared, so duplicates survive here and are
	  	    		  // removed by removeDuplcateDependents.
	  	    		  if(oldAssetIDs != null && newAssetIDs != null){
		  	    		 int length = oldAssetIDs.length + newAssetIDs.length;
		  	    		 assets = new IData[length];
	  				  
		  	    		 int k = 0;
		  	    		 for(int i = 0; i < oldAssetIDs.length; i++){
		  	    		 	assets[i] = oldAssetIDs[i];
		  	    			k++;
		  	    		 }
		  	   		  
		  	    		 for(int i = 0; i < newAssetIDs.length; i++){
		  	    			assets[k] = newAssetIDs[i];
		  	    			k++;
		  	    		 }
	  	    		 }else if(oldAssetIDs != null && newAssetIDs == null){
	  	    			 assets = oldAssetIDs;
	  	    		 }else if(oldAssetIDs == null && newAssetIDs != null){
	  	    			 assets = newAssetIDs;
	  	    		 }else{
	  	    			 assets =  null;
	  	    		 }
	  	    		 
	  	    		 IData newIData = IDataFactory.create();
	  	    		 ValuesEmulator.put(newIData, "assetType", assetType);
	  	    		 ValuesEmulator.put(newIData, "assetIDs", assets);
	  	    		 
	  	    		 map.put(assetType, newIData);
	  	    	    
	  	    	  }
	  	       }
	  	       
	  	       Set<String> keys = map.keySet();
	  	       Iterator<String> itrKey = keys.iterator();
	  	       
	  	       while(itrKey.hasNext()){
	  	    	   String key = itrKey.next();
	  	    	  
	  	    	   IData idata = map.get(key);
	  	    	   if(idata != null){
	  	    		   dependency.add(idata);
	  	    	    }
	  	        }
	        
	        }// not null
	        
	        return dependency;
	}
	
	/**
	 * Removes duplicate entries inside each group. Entries are keyed by id, or by name for
	 * esbservices and esbdoctype, whose ids are null, so a repeated key keeps the last name seen.
	 * A group left with no entries is dropped.
	 */
	public static Vector<IData> removeDuplcateDependents(Vector<IData> depends){
   		
   		Vector<IData> dependency = new Vector<IData>();
   		
        if(depends != null && depends.size() > 0){
      	       Iterator<IData> itr = depends.iterator();
      	 	   HashMap <String, IData> map = new HashMap<String, IData>();
      	 	   HashMap <String, String> assets = null;
      	 	   
      	 	  IData	assetIData = null;
      	       while(itr.hasNext()){
      	    	  IData idata = itr.next();
      	    	  
      	    	  assets = new HashMap <String, String>();
      	    	  
      	    	  String assetType = ValuesEmulator.getString(idata,"assetType");
      	    	  IData[] assetIDs = (IData[]) ValuesEmulator.get(idata, "assetIDs");
     
    	    	  // Every group is expected to carry an assetIDs array. The builders in this class
    	    	  // only add groups that have at least one entry.
    	    	  int length = assetIDs.length;
      	    	  
      	    	  for(int i = 0; i < length; i++){
      	    		 if(assetIDs[i] != null){
      	    		   String id = ValuesEmulator.getNonEmptyString(assetIDs[i],"id");
      	    		   String name = ValuesEmulator.getNonEmptyString(assetIDs[i],"name");
      	    		     
      	    		   // Service and document type entries have null ids, so their names stand in
      	    		   // as the dedup key and are written back with a null id.
      	    		   if(assetType.equalsIgnoreCase("esbservices")||assetType.equalsIgnoreCase("esbdoctype")){
      	    			   assets.put(name,name);
      	    		   }else{
      	    		       assets.put(id,name);
      	    		   }
      	    		 }
      	    	  }
      	    	  
      		      Set<String> keys = assets.keySet();
      	   	      Iterator<String> itrKey = keys.iterator();
      	   	       
      	   	      Vector<IData> assetsVec = new Vector<IData>();
      	   	      while(itrKey.hasNext()){
      	   	    	 String id = itrKey.next();	 
      	   	    	 String name = assets.get(id);

      	   	    	 assetIData = IDataFactory.create();
      	   	    	if(assetType.equalsIgnoreCase("esbservices")||assetType.equalsIgnoreCase("esbdoctype")){
      	   	    		 ValuesEmulator.put(assetIData,"id",null);
      	   	    	 }else{ 
      	   	    	     ValuesEmulator.put(assetIData,"id",id);
      	   	    	 }
    	   	    	 
      	   	    	 ValuesEmulator.put(assetIData, "name", name);
      	   	    	 
      	   	    	 assetsVec.add(assetIData);
      	    	   }
      	   	      
      	   	     if(assetsVec != null && assetsVec.size() > 0){
      	   	    	IData assetsIDatas[] = new IData[assetsVec.size()];
      	   	    	assetsVec.copyInto(assetsIDatas);
      	   	      
      	    	    IData newIData = IDataFactory.create();
      	    		ValuesEmulator.put(newIData, "assetType", assetType);
      	    		ValuesEmulator.put(newIData, "assetIDs", assetsIDatas);
      	    		 
      	    		// A later group with the same assetType replaces an earlier one here. This is
      	    		// why the TPA, rule, schedule and DLS builders run mergeSimilarDependsIData
      	    		// first.
      	    		map.put(assetType, newIData);
 	    		 }
      	  }
      	       
      	  Set<String> keys = map.keySet();
      	  Iterator<String> itrKey = keys.iterator();
      	  while(itrKey.hasNext()){
      	    	 String key = itrKey.next();
      	    	  
      	    	 IData idata = map.get(key);
      	    	 if(idata != null){
      	    		 dependency.add(idata);
      	    	 }
      	   }
        
        }// not null
        
        return dependency;	
	}
	
	/**
	 * Rewrites partner entries, stored as Base64 corporation and Base64 unit joined by an
	 * underscore, into one Base64 display name. Other groups pass through unchanged, and the input
	 * records are modified in place.
	 */
	public static IData[] getDependentsForDisplay(IData[]dependency){
		Vector<IData> dependencyVec = new Vector<IData>();
        Vector<IData> partnerVec = new Vector<IData>();
        IData[] ids = null;
        
        for(IData data: dependency){
          String type = ValuesEmulator.getString(data, "assetType");
          if(type.equals("partner")){
             IData[] assetIDs = (IData[])ValuesEmulator.get(data, "assetIDs");
             
             if(assetIDs != null && assetIDs.length > 0){
            	   ids = new IData[assetIDs.length];
            	 }
        
             for(IData asset: assetIDs){
   	  	    	 String partner = ValuesEmulator.getString(asset, "name");
   	  	    	 
   	    		 // The corporation is the part before the first underscore. The unit is taken with
   	    		 // a -1 limit so a trailing part is kept.
   	    		 String corpName = Base64.decodeUTF8(partner.split("_")[0]);
   	    		 String orgUnitName =Base64.decodeUTF8(partner.split("_", -1)[1]);
   	    	 
   	    		 StringBuffer buff = new StringBuffer();
   	    	 
   	    		 // A unit of a single space, the placeholder the builders use, shows only the
   	    		 // corporation. Otherwise the name reads, for example, "North ( Sales )".
   	    		 if(orgUnitName == null || orgUnitName.equals(" ")){
   	    			 ValuesEmulator.put(asset, "name", Base64.encodeUTF8(corpName)); 
   	    	 	}else{
   	    		 
   	    		   buff.append(corpName);
   	    		   buff.append(" ( ");
   	    		   buff.append(orgUnitName);
   	    		   buff.append(" )");

   	    		 ValuesEmulator.put(asset, "name", Base64.encodeUTF8(buff.toString()));
   	    	    }
   	    	
   	  	  		partnerVec.add(asset);
             }
             ids = new IData[partnerVec.size()];
             partnerVec.copyInto(ids);
             
             ValuesEmulator.put(data, "assetIDs", ids);
          }
          
          // Every group, partner or not, is carried over in its original order.
          dependencyVec.add(data);
        }
        
        dependency = new IData[dependencyVec.size()];
        dependencyVec.copyInto(dependency);

        return dependency;
	}
}
