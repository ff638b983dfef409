package com.wm.app.tn.portal;

import com.webmethods.deployer.common.acdl.AcdlConstants;
import com.webmethods.deployer.common.acdl.AcdlUtils;
import com.wm.app.tn.acdl.ReferenceConfig;
import com.wm.app.tn.acdl.TNComponentConfig;
import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.LookupStoreException;
import com.wm.app.tn.profile.ProfileDictionary;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.tpa.TPA;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ACDLConfigGenerator {
	
	static final String ACDL_NS = "http://namespaces.zallador.com/acdl/1.0";
	static final String TN_NS = "http://namespaces.zallador.com/webMethods/TN";
	static final String ESB_NS = "http://namespaces.zallador.com/webMethods/IS";
	static final String MWS_NS = "http://namespaces.zallador.com/webMethods/MWS";
	/**
	 * These id arrays are matched against the description arrays beside them, with each id and
	 * each name checked on its own, not paired by index.
	 */
	static final String[] filterIDTypeIDs = {"1","2","3","95","96","97","99"};
	static final String[] filterIDTypeDescs = {"Mutually Defined","DUNS","DUNS+4","EULER","User Defined 1","User Defined 2","User Defined 3" };
	static final String[] filterCTypeIDs = {"1","2"};
	static final String[] filterCTypeDescs = {"Technical","Administrative"};
	static final String[] filterBTypeIDs = {"8","9"};
	static final String[] filterBTypeDescs = {"Query","DocType Categories"};
	static final String[] filterFldGrpsIDs = {"1","2","3","4","5","6"};
	static final String[] filterFldGrpsDescs = {"Delivery","Corporation","Custom","External ID","Contact","Address"};
	
    /**
     * Builds the export config for one partner, keyed by partner ID, whose asset name is
     * Base64(corporation)_Base64(org unit); each dependency it finds becomes a reference unless it
     * is a built-in asset.
     */
    public static TNComponentConfig createPartnerConfig(com.wm.app.tn.profile.Profile profile)  {
        TNComponentConfig config = null;
        String orgUnitName = null;
        // A missing org unit becomes a single space so the asset name always has two Base64 parts
        // joined by "_".
        if(profile.getCorporation().getOrgUnitName() != null){
            orgUnitName=profile.getCorporation().getOrgUnitName();
        }else orgUnitName = " ";
        config = new TNComponentConfig("partner",
                    ACDLGenerator.getAsset("partner",
                                    profile.getCorporation().getPartnerID(),
                                    Base64.encodeUTF8(profile.getCorporation().getCorporationName())+"_"+Base64.encodeUTF8(orgUnitName)),
                    profile.getCorporation().getDisplayName());
        IData[] references = null;
        try {
            // Any failure while resolving dependencies is swallowed, and the partner is then
            // exported with no references.
            references = ExportImport.getProfileDependency(profile.getCorporation().getPartnerID());
        }catch (Exception e) {
        }
        if(references != null){ 
            for(int i=0;i<references.length;i++){
                String assetName = ValuesEmulator.getString(references[i], "assetType");
                IData[] assets = (IData[])ValuesEmulator.get(references[i], "assetIDs");
                if(assets != null && assets.length > 0){
                    String name = null;
                    String[] names = null;
                    for(int k=0;k<assets.length;k++){
                        String id = ValuesEmulator.getString(assets[k], "id");
                        // Queue ids arrive Base64-encoded, so they are decoded for the reference
                        // key ("queue.<plain name>") and encoded again when building the asset, to
                        // match the queue asset built in createQueueConfig.
                        if(assetName.equalsIgnoreCase("queue"))
                            id= Base64.decodeUTF8(id);
                        // For fielddefinition references name is not updated, so the ESB branch
                        // and filterNativeAssets read whatever name was left from a previous asset
                        // in this loop.
                        if(!assetName.equalsIgnoreCase("fielddefinition"))
                            name = Base64.decodeUTF8(ValuesEmulator.getString(assets[k], "name"));
                        else
                            names = ACDLGenerator.decodeAssetName(ValuesEmulator.getString(assets[k], "name"));
                        if(!assetName.equalsIgnoreCase("esbservices") && !assetName.equalsIgnoreCase("esbdoctype")) {
                           boolean filter = false;
                           filter = filterNativeAssets(assetName, id, name);
                           if(!filter){
                               if(assetName.equalsIgnoreCase("fielddefinition"))
                                    config.addReference(new ReferenceConfig(assetName+"."+id,ACDLGenerator.getAsset(assetName, id,Base64.encodeUTF8(names[0])+"_"+Base64.encodeUTF8(names[1]))));
                               else if(assetName.equalsIgnoreCase("queue"))
                                    config.addReference(new ReferenceConfig(assetName+"."+id,ACDLGenerator.getAsset(assetName, Base64.encodeUTF8(id),Base64.encodeUTF8(name))));
                               else
                                    config.addReference(new ReferenceConfig(assetName+"."+id,ACDLGenerator.getAsset(assetName, id,Base64.encodeUTF8(name))));
                           }
                        }else{
                            boolean filter = false;
                            // ESB service and document type references use the decoded name as
                            // both key and asset name under the IS namespace; built-in IS assets
                            // are left out.
                            filter = AcdlUtils.isNativeAsset(name, AcdlConstants.SAGApplicationNs.IS);
                            if( !filter ){
                                 config.addReference(new ReferenceConfig(name,name,ESB_NS));
                            }
                        }
                    
                    }
                }
            }
        }
        return config;
    }
    
    /**
     * Builds the config for a processing rule, named Base64(rule name). Partner and field
     * definition references carry two-part decoded names, and all other types carry a single
     * decoded name.
     */
    public static TNComponentConfig createRuleConfig(RoutingRule rule)  {
        TNComponentConfig config = null;
        config = new TNComponentConfig("processingrule",
                    ACDLGenerator.getAsset("processingrule",
                                    rule.getID(),
                                    Base64.encodeUTF8(rule.getName())),
                    rule.getName());
        IData[] references = null;
        try {
            references = ExportImport.getProcessingRuleDependency(rule);
        }catch (Exception e) {
        }
        if(references != null){ 
            for(int i=0;i<references.length;i++){
                String assetName = ValuesEmulator.getString(references[i], "assetType");
                IData[] assets = (IData[])ValuesEmulator.get(references[i], "assetIDs");
                if(assets != null && assets.length > 0){
                    String name = null;
                    String[] names = null;
                    for(int k=0;k<assets.length;k++){
                        String id = ValuesEmulator.getString(assets[k], "id");
                        // name is only assigned for single-part types, so for partner or
                        // fielddefinition the ESB or filter checks see the name from an earlier
                        // iteration.
                        if(assetName.equalsIgnoreCase("partner") || assetName.equalsIgnoreCase("fielddefinition"))
                            names = ACDLGenerator.decodeAssetName(ValuesEmulator.getString(assets[k], "name"));
                        else name = Base64.decodeUTF8(ValuesEmulator.getString(assets[k], "name"));
                        if(!assetName.equalsIgnoreCase("esbservices") && !assetName.equalsIgnoreCase("esbdoctype")){
                           boolean filter = false;
                           filter = filterNativeAssets(assetName, id, name);
                           if(!filter){
                               if(assetName.equalsIgnoreCase("partner") || assetName.equalsIgnoreCase("fielddefinition"))                                
                                    config.addReference(new ReferenceConfig(assetName+"."+id,ACDLGenerator.getAsset(assetName, id,Base64.encodeUTF8(names[0])+"_"+Base64.encodeUTF8(names[1]))));
                               else
                                    config.addReference(new ReferenceConfig(assetName+"."+id,ACDLGenerator.getAsset(assetName, id,Base64.encodeUTF8(name))));
                           }
                        }
                        else{
                            boolean filter = false;
                            filter = AcdlUtils.isNativeAsset(name, AcdlConstants.SAGApplicationNs.IS);
                            if( !filter ){
                                 config.addReference(new ReferenceConfig(name,name,ESB_NS));
                            }
                        }
                    }
                }
            }
        }
        return config;       
    }
    
    /**
     * Makes one config per entry whose id and name are both present; entries that are null,
     * missing a key, or built-in are skipped. The filter test uses the untrimmed values, so padded
     * built-in ids or names are not filtered out.
     */
    public static List<TNComponentConfig> createNonDependentConfigs(Vector<IData> data, String type){
        List<TNComponentConfig> configs = new ArrayList<TNComponentConfig>();
        TNComponentConfig config = null; 
        Iterator<IData> itr = data.iterator();
        while(itr.hasNext()){
           IData idata = itr.next();
           if(idata != null){
               String id = ValuesEmulator.getString(idata,"id");
               String name = ValuesEmulator.getString(idata,"name");
               if(id != null && name != null){
                   // This config is built before the filter check, but it is only kept when it is
                   // not filtered.
                   config = new TNComponentConfig(type,id.trim(),name.trim());                    
                   boolean filter = false;
                   // the id is the asset id "type.<runtime id>.<name>"; built-ins are known by runtime id
                   filter = filterNativeAssets(type, id.split("\\.")[1], name);
                   if(!filter){
                        configs.add(config);
                   }
               }
           }
        }
        return configs;
    }
    
    /**
     * The asset name is Base64(field name)_Base64(group name) and the display name is
     * "field_group". The config always references its field group, even one of the built-in groups
     * that filterNativeAssets would drop.
     */
    public static TNComponentConfig createFieldDefConfig(String FieldID, String fieldDefName,String fieldGroupID) throws LookupStoreException  {
        TNComponentConfig config = null;
        // A lookup failure here is not caught and propagates to the caller as
        // LookupStoreException.
        String fieldGrpName = LookupStore.getFieldGrpName(fieldGroupID);
        config = new TNComponentConfig("fielddefinition",
                    ACDLGenerator.getAsset("fielddefinition",
                                    FieldID,
                                    Base64.encodeUTF8(fieldDefName)+"_"+Base64.encodeUTF8(fieldGrpName)),
                    fieldDefName+"_"+fieldGrpName);
                    config.addReference(new ReferenceConfig("fieldgroup"+"."+fieldGroupID,ACDLGenerator.getAsset("fieldgroup", fieldGroupID,Base64.encodeUTF8(fieldGrpName))));
        return config;
    }
    
    /**
     * Every document type dependency is decoded as a single Base64 name, with no two-part handling
     * for partners or field definitions.
     */
    public static TNComponentConfig createDocTypeConfig(BizDocType type)  {
        TNComponentConfig config = null;
        config = new TNComponentConfig("documenttype",
                    ACDLGenerator.getAsset("documenttype",
                                    type.getId(),
                                    Base64.encodeUTF8(type.getName())),
                    type.getName());
        IData[] references = null;
        try {
            references = ExportImport.getDocTypeDependency(type);
        }catch (Exception e) {
        }
        if(references != null){ 
            for(int i=0;i<references.length;i++){
                String assetName = ValuesEmulator.getString(references[i], "assetType");
                IData[] assets = (IData[])ValuesEmulator.get(references[i], "assetIDs");
                if(assets != null && assets.length > 0){
                    String name = null;
                    for(int k=0;k<assets.length;k++){
                        String id = ValuesEmulator.getString(assets[k], "id");
                        name = Base64.decodeUTF8(ValuesEmulator.getString(assets[k], "name"));
                        if(!assetName.equalsIgnoreCase("esbservices") && !assetName.equalsIgnoreCase("esbdoctype"))
                        {
                            boolean filter = false;
                            filter = filterNativeAssets(assetName,id, name);
                            if(!filter)
                                config.addReference(new ReferenceConfig(assetName+"."+id,ACDLGenerator.getAsset(assetName, id,Base64.encodeUTF8(name))));
                        }else{
                            boolean filter = false;
                            filter = AcdlUtils.isNativeAsset(name, AcdlConstants.SAGApplicationNs.IS);
                            if( !filter ){
                                 config.addReference(new ReferenceConfig(name,name,ESB_NS));
                            }
                        }
                    }
                }
            }
        }
        return config;
    }
    
    /**
     * Both the asset id and the asset name are Base64(queue name); only the display name differs,
     * using the partner display name for private queues when one is set.
     */
    public static TNComponentConfig createQueueConfig(DeliveryQueue queue)  {
        TNComponentConfig config = null;
        String qname =  queue.getQueueName();
        if("private".equals(queue.getQueueType())){
            if(queue.getPartnerDisplayName() != null)
                qname = queue.getPartnerDisplayName();
        }
        config = new TNComponentConfig("queue",
                    ACDLGenerator.getAsset("queue",
                                    Base64.encodeUTF8(queue.getQueueName()),
                                    Base64.encodeUTF8(queue.getQueueName())),
                    qname);
        IData[] references = null;
        try {
            references = ExportImport.getQueueDependency(queue);
        }catch (Exception e) {
        }
        if(references != null){ 
            for(int i=0;i<references.length;i++){
                String assetName = ValuesEmulator.getString(references[i], "assetType");
                IData[] assets = (IData[])ValuesEmulator.get(references[i], "assetIDs");
                if(assets != null && assets.length > 0){
                    String name = null;
                    for(int k=0;k<assets.length;k++){
                        String id = ValuesEmulator.getString(assets[k], "id");
                        name = Base64.decodeUTF8(ValuesEmulator.getString(assets[k], "name"));
                        if(!assetName.equalsIgnoreCase("esbservices") && !assetName.equalsIgnoreCase("esbdoctype"))
                        {
                            boolean filter = false;
                            filter = filterNativeAssets(assetName,id, name);
                            if(!filter)
                                config.addReference(new ReferenceConfig(assetName+"."+id,ACDLGenerator.getAsset(assetName,id,Base64.encodeUTF8(name))));
                        }else{
                            boolean filter = false;
                            filter = AcdlUtils.isNativeAsset(name, AcdlConstants.SAGApplicationNs.IS);
                            if( !filter ){
                                 config.addReference(new ReferenceConfig(name,name,ESB_NS));
                            }
                        }
                    }
                }
            }
        }
        return config;
    }
    
    /**
     * Missing org units become " " so the asset name always has five "_"-joined Base64 parts:
     * agreement, sender corp, sender unit, receiver corp, receiver unit.
     */
    public static TNComponentConfig createTPAConfig(TPA tpa)  {
        String senderOrgUnitName = null;
        String receiverOrgUnitName = null;
        if(tpa.getSenderOrgUnitName() != null){
            senderOrgUnitName = tpa.getSenderOrgUnitName();
        }else senderOrgUnitName = " ";
        if(tpa.getReceiverOrgUnitName() != null){
            receiverOrgUnitName = tpa.getReceiverOrgUnitName();
        }else receiverOrgUnitName = " ";
        TNComponentConfig config = null;
        config = new TNComponentConfig("tpa",
                   ACDLGenerator.getAsset("tpa",
                                   tpa.getTPAID(),
                                    Base64.encodeUTF8(tpa.getAgreementID())+"_"+
                                      Base64.encodeUTF8(tpa.getSenderCorpName())+"_"+Base64.encodeUTF8(senderOrgUnitName)+"_"+
                                      Base64.encodeUTF8(tpa.getReceiverCorpName())+"_"+Base64.encodeUTF8(receiverOrgUnitName)),
                   tpa.getAgreementID()+"_"+tpa.getSenderDisplayName()+"_"+tpa.getReceiverDisplayName());
        IData[] references = null;
        try {
            references = ExportImport.getTPADependency(tpa);
        }catch (Exception e) {
        }
        if(references != null){ 
            for(int i=0;i<references.length;i++){
                String assetName = ValuesEmulator.getString(references[i], "assetType");
                IData[] assets = (IData[])ValuesEmulator.get(references[i], "assetIDs");
                if(assets != null && assets.length > 0){
                    String name = null;
                    String[] names = null;
                    for(int k=0;k<assets.length;k++){
                        String id = ValuesEmulator.getString(assets[k], "id");
                        if(!assetName.equalsIgnoreCase("partner") && !assetName.equalsIgnoreCase("fielddefinition"))
                            name = Base64.decodeUTF8(ValuesEmulator.getString(assets[k], "name"));
                        else 
                            names = ACDLGenerator.decodeAssetName(ValuesEmulator.getString(assets[k], "name"));
                            if(!assetName.equalsIgnoreCase("esbservices") && !assetName.equalsIgnoreCase("esbdoctype")){
                                boolean filter = false;
                                // For partner and fielddefinition assets name is not set in this
                                // pass, so filterNativeAssets sees the value left from an earlier
                                // asset, or null; the fielddefinition check then matches no
                                // standard definition unless a stale name happens to match.
                                filter = filterNativeAssets(assetName, id, name);
                                if(!filter){
                                    if(assetName.equalsIgnoreCase("partner") || assetName.equalsIgnoreCase("fielddefinition"))
                                        config.addReference(new ReferenceConfig(assetName+"."+id,ACDLGenerator.getAsset(assetName, id,Base64.encodeUTF8(names[0])+"_"+Base64.encodeUTF8(names[1]))));
                                    else
                                        config.addReference(new ReferenceConfig(assetName+"."+id,ACDLGenerator.getAsset(assetName, id,Base64.encodeUTF8(name))));
                                }
                            }else{
                                boolean filter = false;
                                filter = AcdlUtils.isNativeAsset(name, AcdlConstants.SAGApplicationNs.IS);
                                if( !filter ){
                                     config.addReference(new ReferenceConfig(name,name,ESB_NS));
                                }
                            }
                    }
                }
            }
        }
        return config;
    }
    
    /**
     * Reads RuleName and RuleID from the pipeline, and either may stay null if its key is absent.
     * The cursor is destroyed before the dependency lookup, which takes the IData itself.
     */
    public static TNComponentConfig createDLSConfig(IData dls){
       TNComponentConfig config = null;
       IDataCursor cDls = dls.getCursor();
       String ruleID = null;
       String ruleName = null;
       if(cDls.first("RuleName"))
          ruleName = (String)cDls.getValue();
       if(cDls.first("RuleID"))
          ruleID = (String)cDls.getValue();
       cDls.destroy();
       config = new TNComponentConfig("dls",
                    ACDLGenerator.getAsset("dls",
                                    ruleID,
                                    Base64.encodeUTF8(ruleName)),
                    ruleName);
        IData[] references = null;
        try {
            references = ExportImport.getDLSDependency(dls);
        }catch (Exception e) {
        }
        if(references != null){ 
            for(int i=0;i<references.length;i++){
                String assetName = ValuesEmulator.getString(references[i], "assetType");
                IData[] assets = (IData[])ValuesEmulator.get(references[i], "assetIDs");
                if(assets != null && assets.length > 0){
                    String name = null;
                    String[] names = null;
                    for(int k=0;k<assets.length;k++){
                        String id = ValuesEmulator.getString(assets[k], "id");
                        if(!assetName.equalsIgnoreCase("partner") && !assetName.equalsIgnoreCase("fielddefinition"))
                            name = Base64.decodeUTF8(ValuesEmulator.getString(assets[k], "name"));
                        else 
                            names = ACDLGenerator.decodeAssetName(ValuesEmulator.getString(assets[k], "name"));
                        if(!assetName.equalsIgnoreCase("esbservices") && !assetName.equalsIgnoreCase("esbdoctype")){
                           // MWS role references use the raw id as both name and key under the MWS
                           // namespace, and they skip both name decoding and native filtering.
                           if(assetName.equalsIgnoreCase("mwsrole")){
                              config.addReference(new ReferenceConfig(id,id,MWS_NS));
                           }
                           else {
                              boolean filter = false;
                              filter = filterNativeAssets(assetName, id, name);
                              // Unlike the other branches, this result is never checked, so in
                              // this method native field definitions and other built-in assets are
                              // still added as references; the null-name rule below still applies.
                              if(assetName.equalsIgnoreCase("partner") || assetName.equalsIgnoreCase("fielddefinition"))
                                    config.addReference(new ReferenceConfig(assetName+"."+id,ACDLGenerator.getAsset(assetName, id,Base64.encodeUTF8(names[0])+"_"+Base64.encodeUTF8(names[1]))));
                              else
                                    config.addReference(new ReferenceConfig(assetName+"."+id,ACDLGenerator.getAsset(assetName, id,Base64.encodeUTF8(name))));
                            }
                        } else {
                          boolean filter = false;
                          filter = AcdlUtils.isNativeAsset(name, AcdlConstants.SAGApplicationNs.IS);
                          if( !filter ){
                                 config.addReference(new ReferenceConfig(name,name,ESB_NS));
                          }
                        }
                    }
                }
            }
        }
        return config;
    }

	/**
	 * The schedule name serves as both the asset id and the asset name, each Base64-encoded, as
	 * for queues.
	 */
	public static TNComponentConfig createArchiveSvcsConfig(
			ScheduledArchivalService archSvc) {
				
		TNComponentConfig config = null;
		config = new TNComponentConfig("archiveschedule",
				ACDLGenerator.getAsset("archiveschedule", 
						Base64.encodeUTF8(archSvc.getName()),
                        Base64.encodeUTF8(archSvc.getName())),
                        	archSvc.getName());
		IData[] references = null;
        try {
            references = ExportImport.getArchiveScheduleDependency(archSvc);
        } catch (Exception e) {
        }
        
        if(references != null){ 
        	for(int i=0;i<references.length;i++){
        		String assetName = ValuesEmulator.getString(references[i], "assetType");
        		IData[] assets = (IData[])ValuesEmulator.get(references[i], "assetIDs");
        		if(assets != null && assets.length > 0){
        			String name = null;
        			String[] names = null;
        			for(int k=0;k<assets.length;k++){
        				String id = ValuesEmulator.getString(assets[k], "id");
        				if(!assetName.equalsIgnoreCase("partner") && !assetName.equalsIgnoreCase("fielddefinition"))
        					name = Base64.decodeUTF8(ValuesEmulator.getString(assets[k], "name"));
        				else 
        					names = ACDLGenerator.decodeAssetName(
        							ValuesEmulator.getString(assets[k], "name"));
        				if(!assetName.equalsIgnoreCase("esbservices") && 
        						!assetName.equalsIgnoreCase("esbdoctype")){
        					boolean filter = false;
        					filter = filterNativeAssets(assetName, id, name);
        					if(!filter){
        						// The test is the reverse of the one in the other builders but
        						// gives the same result: single-part names for ordinary types, two
        						// parts for partner and fielddefinition.
        						if(!assetName.equalsIgnoreCase("partner") && 
        								!assetName.equalsIgnoreCase("fielddefinition"))
        							config.addReference(new ReferenceConfig(assetName+"."+id,
        									ACDLGenerator.getAsset(assetName, id,Base64.encodeUTF8(name))));
        						else
        							config.addReference(new ReferenceConfig(assetName+"."+id,
        									ACDLGenerator.getAsset(assetName, id,Base64.encodeUTF8(names[0])
        																	+"_"+Base64.encodeUTF8(names[1]))));
        					}
        				}else{
        					boolean filter = false;
        					filter = AcdlUtils.isNativeAsset(name, AcdlConstants.SAGApplicationNs.IS);
        					if( !filter ){
        						config.addReference(new ReferenceConfig(name,name,ESB_NS));
        					}
        				}		
        			}
        		}
        	}
        }
		return config;
	}
    /*
    * Filters built-in assets: standard external ID types, contact types, binary types,
    * field groups and standard field definitions.
    */
    public static boolean filterNativeAssets(String type, String id, String name){
        boolean filter = false;
        // type must not be null, or this throws NullPointerException. A null id or name simply
        // fails to match, because equalsIgnoreCase(null) returns false.
        if (type.equalsIgnoreCase("externalidtype")) {
           boolean idExists = false; boolean nameExists = false;
           for(String idType : filterIDTypeIDs){
              if(idType.equalsIgnoreCase(id)){ idExists = true; break; }
           }
           for(String desc : filterIDTypeDescs){
              if(desc.equalsIgnoreCase(name)){ nameExists = true; break; }
           }
           if(idExists && nameExists)
              filter = true;
           return filter;
           
        } else if(type.equalsIgnoreCase("contacttype")){
             boolean idExists = false; boolean nameExists = false;
             for(String cType : filterCTypeIDs){
               if(cType.equalsIgnoreCase(id)){ idExists = true; break; }
             }
             for(String desc : filterCTypeDescs){
               if(desc.equalsIgnoreCase(name)){ nameExists = true; break; }
             }
             if(idExists && nameExists)
               filter = true;
             return filter;
             
        } else if(type.equalsIgnoreCase("binarytype")){
           boolean idExists = false; boolean nameExists = false;
           for(String cType : filterBTypeIDs){
             if(cType.equalsIgnoreCase(id)){ idExists = true; break; }
           }
           for(String desc : filterBTypeDescs){
             if(desc.equalsIgnoreCase(name)){ nameExists = true; break; }
           }
           if(idExists && nameExists)
             filter = true;
           return filter;
        
        } else if(type.equalsIgnoreCase("fieldgroup")){
            boolean idExists = false; boolean nameExists = false;
            for(String cType : filterFldGrpsIDs){
              if(cType.equalsIgnoreCase(id)){ idExists = true; break; }
            }
            for(String desc : filterFldGrpsDescs){
              if(desc.equalsIgnoreCase(name)){ nameExists = true; break; }
            }
            if(idExists && nameExists)
              filter = true;
            return filter;
            
        } else if(type.equalsIgnoreCase("fielddefinition")){
            try{
                // Any error while loading the profile dictionary is swallowed, so the field
                // definition is treated as not built-in and is exported.
                ProfileDictionary _dict = ProfileDictionary.getProfileDictionary(true);
                ProfileFieldMetaData[] defs = _dict.getStandardFieldDefinitions(true);
                for( ProfileFieldMetaData def : defs ) {
                    if(def.getFieldID().equalsIgnoreCase(id) && def.getFieldName().equalsIgnoreCase(name)){
                        filter = true;
                        break;
                    }
                }
                return filter;
            }catch(Exception e){ }

        }
        return filter;
    }

   
  
}
