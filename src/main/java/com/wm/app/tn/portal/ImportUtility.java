/*
 * Loads an exported asset bundle from a stream and keeps the decoded map in importData. It decodes
 * the bytes as XML first and falls back to binary IData if that fails. readFromFile then builds
 * summary arrays for each asset category; each summary is an IData record with "id", "name" and
 * "dependency", sorted by name. getAssets rebuilds one category with a search pattern applied. The
 * createBinaryFor methods pass importData and a fresh output map to AssetManager and return the
 * result base64-encoded. readFromFile must run first, because every other path reads importData
 * and the dependency map it stores.
 */
package com.wm.app.tn.portal;

import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.data.AssetManager;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.SortedIDataList;
import com.wm.app.tn.util.StringUtil;
import com.wm.data.BasicIDataCodable;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ImportUtility
{
	/**
	 * Summary arrays that readFromFile fills with the full, unfiltered list of each category. They
	 * stay null when the category is absent, has no entries, or the load stopped before reaching
	 * it.
	 */
	private IData[] profiles = null;
	private IData[] profileGroups = null;
	private IData[] queues = null;
	private IData[] fieldGroups = null;
	private IData[] fieldDefs = null;
	private IData[] iDTypes = null;
	private IData[] contactTypes = null;
	private IData[] binaryTypes = null;
	private IData[] tnDocTypes = null;
	private IData[] docAttributes = null;
	private IData[] procRules = null;
	private IData[] tpas = null;
	private IData[] dls = null;
	private IData[] fp = null;
	private IData[] archiveSchedules = null;
	/**
	 * Taken from the "depends" entry of the import. It maps an asset-type key such as "partner" or
	 * "queue" to an IData whose keys are asset ids and whose values are IData arrays. The filter
	 * methods read this field, so it must be set before they run.
	 */
	private IData dependency = null;
	/**
	 * Stays -1 unless a "version" entry is found and its part parses.
	 */
	private int majorVersion = -1;
	private int minorVersion = -1;
	/**
	 * The whole decoded import. getAssets and the createBinaryFor methods work from these raw
	 * assets rather than from the cached summaries.
	 */
	private IData importData = null;
	/**
	 * Public coders, used for decoding in getDataFromFile and for encoding in getB64String.
	 */
	public IDataBinCoder binCoder = null;
	public IDataXMLCoder xmlCoder = null;

	
	public ImportUtility(){
		// Both coders get this class's loader so decoding can resolve asset classes stored in the
		// import, such as BizDocType, TPA or Profile objects. The XML coder takes the loader
		// through a static setter rather than its constructor.
		binCoder = new IDataBinCoder(this.getClass().getClassLoader());
		xmlCoder = new IDataXMLCoder();
	    IDataXMLCoder.setClassLoader(this.getClass().getClassLoader());
	}
	
	/**
	 * Decodes the stream, then reads the version and the dependency map before any filter runs,
	 * because every filter that reports dependencies reads the dependency field. Each category is
	 * then summarised with no search pattern.
	 */
	public void readFromFile(InputStream is) throws Exception{
		
		importData = getDataFromFile(is);
		// Any exception, such as a failed cast, is swallowed. Categories after the failing one
		// keep their previous values, and the caller sees no error.
		try{
			// A null result means the stream reported nothing available. The summary fields then
			// keep whatever they held before.
			if (importData != null)
			{
				getVersion(importData);
				dependency = (IData) ValuesEmulator.get(importData, "depends");
				tnDocTypes = filterTypes((IData) ValuesEmulator.get(importData, "types"), null);
				docAttributes = filterTypeAttributes((IData) ValuesEmulator.get(importData, "attribs"), null);
				iDTypes = filterIDTypes((IData) ValuesEmulator.get(importData,"idTypes"), null);
				contactTypes = filterContactTypes((IData) ValuesEmulator.get(importData,"contactTypes"), null);
				binaryTypes = filterBinaryTypes((IData) ValuesEmulator.get(importData,"binaryTypes"), null);
				fieldGroups = filterFieldGroups((IData) ValuesEmulator.get(importData, "fldgrps"), null);
				profileGroups = filterProfileGroups((IData) ValuesEmulator.get(importData, "profileGroups"), null);
				// Field definitions, profiles, TPAs and archive schedules are read as Vectors,
				// rules as a RoutingRuleList, and DLS and functional permission entries as IData
				// arrays; the rest are IData maps. A cast that does not match the stored value
				// ends the load at that category.
				fieldDefs = filterFieldDefinitions((Vector) ValuesEmulator.get(importData, "flddefs"), null);
				profiles = filterProfiles((Vector) ValuesEmulator.get(importData, "profiles"), null);
				tpas = filterTPAs((Vector) ValuesEmulator.get(importData, "tpas"), null);
				queues = filterQueues((IData) ValuesEmulator.get(importData, "queues"), null);
				procRules = filterRules((RoutingRuleList) ValuesEmulator.get(importData, "rules"), null);
				dls = filterDLS((IData[]) ValuesEmulator.get(importData, "dls"), null);
				fp = filterFP((IData[]) ValuesEmulator.get(importData, "fp"), null);
				archiveSchedules = filterArchSchedules((Vector) ValuesEmulator.get(importData, "archSvcs"), null);
			}
		}catch(Exception e){}
	}
	
	/**
	 * Each AssetManager call receives importData and the same outData, so the selected binary
	 * types, contact types, external ID types, field groups and profile groups all accumulate in
	 * one map. That map is then encoded as a single payload.
	 */
	public String createBinaryForGroupsAndTypes(String[] binaryTypes, String[] contactTypes, String[] extIds,
            String[] fieldGrps, String[] profGrps) throws Exception{
		
		IData outData = IDataFactory.create();
		AssetManager.filterBinaryTypes(importData, outData, binaryTypes, null);
		AssetManager.filterContactTypes(importData, outData, contactTypes, null);
		AssetManager.filterExternalIds(importData, outData, extIds, null);
		AssetManager.filterFieldGroupData(importData, outData, fieldGrps, null);
		AssetManager.filterProfileGroupData(importData, outData, profGrps, null);
		
		return getB64String(outData);
	}
	
	/**
	 * Same pattern as the other createBinaryFor methods, limited to the named field definitions.
	 */
	public String createBinaryForFieldDefinitions(String[] fieldDefs) throws Exception{
		IData outData = IDataFactory.create();
		AssetManager.filterFieldDefs(importData, outData, fieldDefs, null);
		return getB64String(outData);
	}
	
	/**
	 * Partners selected by profile id and the named queues go into one shared output map.
	 */
	public String createBinaryForProfiles(String[] profileIds, String[] queues) throws Exception{
		IData outData = IDataFactory.create();
		AssetManager.filterPartners(importData, outData, profileIds, null);
		AssetManager.filterQueues(importData, outData, queues, null);
		return getB64String(outData);
	}
	
	/**
	 * Attributes are passed to AssetManager before document types; both land in the same output
	 * map.
	 */
	public String createBinaryForDocTypes(String[] attributeIds, String[] typeIds) throws Exception{
		IData outData = IDataFactory.create();
		AssetManager.filterAttributes(importData, outData, attributeIds, null);
		AssetManager.filterDocTypes(importData, outData, typeIds, null);
		return getB64String(outData);
	}
	
	/**
	 * Only the named processing rules are collected and encoded.
	 */
	public String createBinaryForRules(String[] ruleIds) throws Exception{
		IData outData = IDataFactory.create();
		AssetManager.filterRules(importData, outData, ruleIds, null);
		return getB64String(outData);
	}
	
	/**
	 * Only the named TPAs are collected and encoded.
	 */
	public String createBinaryForTPAs(String[] tpas) throws Exception{
		IData outData = IDataFactory.create();
		AssetManager.filterTPAs(importData, outData, tpas, null);
		return getB64String(outData);
	}
	
	/**
	 * DLS entries, functional permissions and archive schedules share one output map and one
	 * encoded string.
	 */
	public String createBinaryForPermissions(String[] dls, String[] fps, String[] schedules) throws Exception{
		IData outData = IDataFactory.create();
		AssetManager.filterDls(importData, outData, dls, null);
		AssetManager.filterFPs(importData, outData, fps, null);
		AssetManager.filterArchiveSchedules(importData, outData, schedules, null);
		return getB64String(outData);
	}
	
	/**
	 * Encodes the entire import with no selection. It needs a prior successful readFromFile, since
	 * a null importData makes getB64String throw NullPointerException.
	 */
	public String createBinaryForAll() throws Exception{
		return getB64String(importData);
	}
	
	/**
	 * Rebuilds one category's summary from importData on each call instead of returning the cached
	 * field, so searchStr can narrow it. The type key is matched case-sensitively with equals. A
	 * null or unrecognised key returns null, as does a category with no matching entries. Example:
	 * getAssets("queue", p) returns only the queue summaries whose names match p.
	 */
	public IData[] getAssets(String assetType, String searchStr){
		
		IData[] outAssets = null;
		if (assetType == null)
			outAssets = null;
		else if (assetType.equals("binarytype"))
			outAssets = filterBinaryTypes((IData) ValuesEmulator.get(importData,"binaryTypes"), searchStr);
		else if (assetType.equals("contacttype"))
			outAssets = filterContactTypes((IData) ValuesEmulator.get(importData,"contactTypes"), searchStr);
		else if (assetType.equals("externalidtype"))
			outAssets = filterIDTypes((IData) ValuesEmulator.get(importData,"idTypes"), searchStr);
		else if (assetType.equals("fieldgroup"))
			outAssets = filterFieldGroups((IData) ValuesEmulator.get(importData, "fldgrps"), searchStr);
		else if (assetType.equals("profilegroup"))
			outAssets = filterProfileGroups((IData) ValuesEmulator.get(importData, "profileGroups"), searchStr);
		else if (assetType.equals("fielddefinition"))
			outAssets = filterFieldDefinitions((Vector) ValuesEmulator.get(importData, "flddefs"), searchStr);
		else if (assetType.equals("queue"))
			outAssets = filterQueues((IData) ValuesEmulator.get(importData, "queues"), searchStr);
		else if (assetType.equals("partner"))
			outAssets = filterProfiles((Vector) ValuesEmulator.get(importData, "profiles"), searchStr);
		else if (assetType.equals("documentattribute"))
			outAssets = filterTypeAttributes((IData) ValuesEmulator.get(importData, "attribs"), searchStr);
		else if (assetType.equals("documenttype"))
			outAssets = filterTypes((IData) ValuesEmulator.get(importData, "types"), searchStr);
		else if (assetType.equals("processingrule"))
			outAssets = filterRules((RoutingRuleList) ValuesEmulator.get(importData, "rules"), searchStr);
		else if (assetType.equals("tpa"))
			outAssets = filterTPAs((Vector) ValuesEmulator.get(importData, "tpas"), searchStr);
		else if (assetType.equals("dls"))
			outAssets = filterDLS((IData[]) ValuesEmulator.get(importData, "dls"), searchStr);
		else if (assetType.equals("functionalpermission"))
			outAssets = filterFP((IData[]) ValuesEmulator.get(importData, "fp"), searchStr);
		else if (assetType.equals("archiveschedule"))
			outAssets = filterArchSchedules((Vector) ValuesEmulator.get(importData, "archSvcs"), searchStr);

		return outAssets;
	}

	/**
	 * Getters return the cached arrays themselves. Setters replace them without touching
	 * importData, so getAssets and the createBinaryFor methods do not see those changes.
	 */
	public IData[] getProfiles()
	{
		return profiles;
	}

	public void setProfiles(IData[] profiles)
	{
		this.profiles = profiles;
	}

	public IData[] getProfileGroups()
	{
		return profileGroups;
	}

	public void setProfileGroups(IData[] profileGroups)
	{
		this.profileGroups = profileGroups;
	}

	public IData[] getQueues()
	{
		return queues;
	}

	public void setQueues(IData[] queues)
	{
		this.queues = queues;
	}

	public IData[] getFieldGroups()
	{
		return fieldGroups;
	}

	public void setFieldGroups(IData[] fieldGroups)
	{
		this.fieldGroups = fieldGroups;
	}

	public IData[] getFieldDefs()
	{
		return fieldDefs;
	}

	public void setFieldDefs(IData[] fieldDefs)
	{
		this.fieldDefs = fieldDefs;
	}

	public IData[] getiDTypes()
	{
		return iDTypes;
	}

	public void setiDTypes(IData[] iDTypes)
	{
		this.iDTypes = iDTypes;
	}

	public IData[] getContactTypes()
	{
		return contactTypes;
	}

	public void setContactTypes(IData[] contactTypes)
	{
		this.contactTypes = contactTypes;
	}

	public IData[] getBinaryTypes()
	{
		return binaryTypes;
	}

	public void setBinaryTypes(IData[] binaryTypes)
	{
		this.binaryTypes = binaryTypes;
	}

	public IData[] getTnDocTypes()
	{
		return tnDocTypes;
	}

	public void setTnDocTypes(IData[] tnDocTypes)
	{
		this.tnDocTypes = tnDocTypes;
	}

	public IData[] getDocAttributes()
	{
		return docAttributes;
	}

	public void setDocAttributes(IData[] docAttributes)
	{
		this.docAttributes = docAttributes;
	}

	public IData[] getProcRules()
	{
		return procRules;
	}

	public void setProcRules(IData[] procRules)
	{
		this.procRules = procRules;
	}

	public IData[] getTpas()
	{
		return tpas;
	}

	public void setTpas(IData[] tpas)
	{
		this.tpas = tpas;
	}

	public IData[] getDls()
	{
		return dls;
	}

	public void setDls(IData[] dls)
	{
		this.dls = dls;
	}

	public IData[] getFp()
	{
		return fp;
	}

	public void setFp(IData[] fp)
	{
		this.fp = fp;
	}

	public IData[] getArchiveSchedules()
	{
		return archiveSchedules;
	}

	public void setArchiveSchedules(IData[] archiveSchedules)
	{
		this.archiveSchedules = archiveSchedules;
	}
	
	public IData getDependency()
	{
		return dependency;
	}
	
	public void setDependency(IData dependency)
	{
		this.dependency = dependency;
	}

	/**
	 * Returns -1 when the import carried no readable version.
	 */
	public int getMajorVersion()
	{
		return majorVersion;
	}

	public int getMinorVersion()
	{
		return minorVersion;
	}
	
	/**
	 * Reads the whole stream into memory in 8192-byte chunks, closes it, and tries XML decoding
	 * first. Any exception in that block sends control to the binary decoder with the bytes
	 * collected so far. If binary decoding also fails, its exception goes to the caller.
	 */
	private IData getDataFromFile(InputStream is) throws Exception{
		
		byte[] buffer = null;
		IData fileData = null;
		
		//Try to decode the file as xml
		try{
			// A stream whose available() reports zero returns null before any read, even if data
			// might arrive later.
			if(is.available() <=0)
				return null;
			BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = bufferedInputStream.read(chunk)) != -1)
				bytesOut.write(chunk, 0, n);
			// Closing the buffered wrapper also closes the caller's stream.
			bufferedInputStream.close();
			buffer = bytesOut.toByteArray();
			fileData = xmlCoder.decodeFromBytes(buffer);
		}catch(Exception e){
			
			//If decoding as XML fails, try decoding as bin data
			try{
				fileData = binCoder.decodeFromBytes(buffer);
			}
			catch(Exception e1){
				throw e1;
			}
		}
		return fileData;
	}
	
	public IData[] getData(String assetType){
		IData[] data = null;
		if(assetType != null && assetType.trim().equalsIgnoreCase("")){
			return data;
		}
		else
			return null;
	}
		
	/**
	 * Reads the "version" map and parses its "major" and "minor" strings. Any failure is
	 * swallowed. If major parses and minor then fails, majorVersion keeps its new value and
	 * minorVersion stays as before.
	 */
	private void getVersion(IData importData)
	{
		try
		{
			// Export.addVersion writes the version as an IData holding "major" and "minor".
			IData versionInfo = (IData) ValuesEmulator.get(importData, "version");
			if (versionInfo != null)
			{
				majorVersion = I18NUtil.parseInt(ValuesEmulator.getString(versionInfo, "major"));
				minorVersion = I18NUtil.parseInt(ValuesEmulator.getString(versionInfo, "minor"));
			}
        }
        catch (Exception e) {}
    }
	
	/**
	 * Builds summaries for document types. Entries may be BizDocType objects or other
	 * BasicIDataCodable values whose IData carries "TypeName" and "TypeID"; both forms yield the
	 * same id/name/dependency record. With searchStr null every type is kept; otherwise only names
	 * accepted by StringUtil.matchPattern are kept. Returns null, not an empty array, when the
	 * input is null or nothing matched.
	 */
	private IData[] filterTypes(IData data, String searchStr){
		IData[] idataArr = null;
		
		if (data != null)
        {
			SortedIDataList l = new SortedIDataList("name");
			IData typeDependency = null;
			IDataCursor dependsCur = null;
			
			if (dependency != null)
			{
	       		// dependsCur is only created when a document type branch exists. The later guard
	       		// on typeDependency keeps the null cursor from being used.
	       		typeDependency = (IData)ValuesEmulator.get(dependency, "documenttype");
	       		if (typeDependency != null) dependsCur = typeDependency.getCursor();
			}
			
			IDataCursor dataC = null;
			try{
				dataC = data.getCursor();
				while (dataC.next())
	        	{
					// A failure on one entry prints its stack trace and moves on to the next, so
					// one bad type does not drop the others.
					try
					{
						Object obj = dataC.getValue();
						if (obj instanceof BizDocType)
						{
							BizDocType t = (BizDocType) obj;
							if ((searchStr == null) || StringUtil.matchPattern(searchStr, t.getName()))
							{
								IData idata = IDataFactory.create();
								ValuesEmulator.put(idata, "id", t.getId());
								ValuesEmulator.put(idata, "name", t.getName());
								// get dependencies
								IData[] dependency = null;
								// first(id) positions the cursor on the entry keyed by this type's
								// id. When there is no such entry, the record still gets a
								// "dependency" key set to null.
								if (typeDependency != null && dependsCur.first(t.getId())) dependency = (IData[])dependsCur.getValue();
								ValuesEmulator.put(idata, "dependency", dependency);
								l.addElement(idata);
							}
						}
						else		// iData
						{
							// A value that is neither a BizDocType nor a BasicIDataCodable fails
							// this cast and is skipped by the per-entry catch.
							BasicIDataCodable type = (BasicIDataCodable) obj;
			        		IData tIData = type.getIData();
               				String typeName = ValuesEmulator.getString(tIData, "TypeName");
               				if ((searchStr == null) || StringUtil.matchPattern(searchStr, typeName))
               				{
               					IData idata = IDataFactory.create();
							  	ValuesEmulator.put(idata, "id", ValuesEmulator.getString(tIData, "TypeID"));
								ValuesEmulator.put(idata, "name", typeName);

								IData[] dependency = null;
								if (typeDependency != null && dependsCur.first(ValuesEmulator.getString(tIData, "TypeID"))) dependency = (IData[])dependsCur.getValue();
								ValuesEmulator.put(idata, "dependency", dependency);
	
								l.addElement(idata);
               				}
						}
					}
					catch (Throwable t) { t.printStackTrace(); }
	        	}
			} catch (Exception e) {}
			finally{
				dataC.destroy();
				if (dependsCur != null) dependsCur.destroy();
			}
			// l is always constructed above, so the size check is what turns an empty result into
			// null rather than an empty array.
			if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	/**
	 * Builds attribute summaries. Every value must be a BizDocAttribute; otherwise that entry is
	 * skipped silently. Attributes get no dependency lookup, so "dependency" is always null.
	 */
	private IData[] filterTypeAttributes(IData data, String searchStr){
		IData[] idataArr = null;
		
		if (data != null)
        {
	       	SortedIDataList l = new SortedIDataList("name");
         
	       	IDataCursor dataC = null;
	       	try{
	       		dataC = data.getCursor();
	       		while (dataC.next())
	        	{
	       			try
               		{
	       				BizDocAttribute attrib = (BizDocAttribute) dataC.getValue();
	       				if ((searchStr == null) || StringUtil.matchPattern(searchStr, attrib.getName()))
	       				{
	       					IData idata = IDataFactory.create();
						  	ValuesEmulator.put(idata, "id", attrib.getId());
							ValuesEmulator.put(idata, "name", attrib.getName());
							ValuesEmulator.put(idata, "dependency", null);
							l.addElement(idata);
	       				}
               		}
               		catch (Throwable t) {}
	        	}
	       	} catch (Exception e) {}
	       	finally{
	       		dataC.destroy();
	       	}
	       	if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	/**
	 * External ID types are stored as name-to-Integer pairs: the key becomes the name and the
	 * Integer, as text, becomes the id. Example: key K with value 3 becomes id "3", name "K". The
	 * pattern test runs before the value is read, so non-matching entries are never cast.
	 */
	private IData[] filterIDTypes(IData data, String searchStr){
		IData[] idataArr = null;
		if (data != null)
        {
	       	SortedIDataList l = new SortedIDataList("name");
	        IDataCursor dataC = null;
	        try{
	        	dataC = data.getCursor();
	     	   
	     	   	while (dataC.next())
	     	   	{
	     	   		try
	     	   		{
	     	   			String key = dataC.getKey();
	     	   			//If there's a filter and it doesn't match, skip it
	     	   			if ((searchStr != null) && !StringUtil.matchPattern(searchStr, key))
	     	   				continue;
	     	   			// grab value only if needed
	     	   			Integer value = (Integer)	dataC.getValue();
	     	   			
	     	   			IData idata = IDataFactory.create();
	     	   			ValuesEmulator.put(idata, "id", value.toString());
	     	   			ValuesEmulator.put(idata, "name", key);
		     	   		ValuesEmulator.put(idata, "dependency", null);
						l.addElement(idata);
	     	   		}
	     	   		catch (Throwable t) {}
	     	   	}
	        } catch (Exception e) {}
	     	finally{
	     		dataC.destroy();
	     	}
	     	if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	/**
	 * Contact types use the same name-to-Integer layout. Here the value is cast before the pattern
	 * test, so a non-Integer value is skipped even when it would not have matched.
	 */
	private IData[] filterContactTypes(IData data, String searchStr){
		IData[] idataArr = null;
		if (data != null)
        {
	       	SortedIDataList l = new SortedIDataList("name");
	       	IDataCursor dataC = null;
	       	try{
	       		dataC = data.getCursor();
	       		while (dataC.next())
	    	   	{
	    	   		try
	    	   		{
	    	   			String key = dataC.getKey();
	    	   			Integer value = (Integer) dataC.getValue();
	    	   			//If there's a filter and it doesn't match, skip it
	    	   			if ((searchStr != null) && !StringUtil.matchPattern(searchStr, key))
	    	   				continue;
	    	           
	    	   			IData idata = IDataFactory.create();
	    	   			ValuesEmulator.put(idata, "id", value.toString());
	    	   			ValuesEmulator.put(idata, "name", key);
	     	   			ValuesEmulator.put(idata, "dependency", null);
	    	   			l.addElement(idata);
	    	   		}
	    	   		catch (Throwable t) {}
	    	   	}
	       	} catch (Exception e) {}
	    	finally{
	    		dataC.destroy();
	    	}
	    	if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }

		return idataArr;
	}
	
	/**
	 * Same layout and step order as contact types, applied to binary types.
	 */
	private IData[] filterBinaryTypes(IData data, String searchStr){
		IData[] idataArr = null;
		if (data != null)
        {
	       	SortedIDataList l = new SortedIDataList("name");
	       	IDataCursor dataC = null;
	       	try{
	       		dataC = data.getCursor();
	       		while (dataC.next())
	    	   	{
	    	   		try
	    	   		{
	    	   			String key = dataC.getKey();
	    	   			Integer value = (Integer) dataC.getValue();
	    	   			//If there's a filter and it doesn't match, skip it
	    	   			if ((searchStr != null) && !StringUtil.matchPattern(searchStr, key))
	    	   				continue;
	    	           
	    	   			IData idata = IDataFactory.create();
	    	   			ValuesEmulator.put(idata, "id", value.toString());
	    	   			ValuesEmulator.put(idata, "name", key);
	     	   			ValuesEmulator.put(idata, "dependency", null);
	    	   			l.addElement(idata);
	    	   		}
	    	   		catch (Throwable t) {}
	    	   	}
	       	} catch (Exception e) {}
	    	finally{
	    		dataC.destroy();
	    	}
	    	if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }

		return idataArr;
	}
	
	/**
	 * Field groups map names to Short ids. The pattern test comes first, and a non-Short value is
	 * dropped by the per-entry catch.
	 */
	private IData[] filterFieldGroups(IData data, String searchStr){
		IData[] idataArr = null;
		if (data != null)
        {
        	SortedIDataList l = new SortedIDataList("name");
        	IDataCursor dataC = null;
        	try{
        		dataC = data.getCursor();
        		while (dataC.next())
	    	   	{
	    	   		try
	    	   		{
	    	   			String key = dataC.getKey();
	    	   			//If there's a filter and it doesn't match, skip it
	    	   			if ((searchStr != null) && !StringUtil.matchPattern(searchStr, key))
	    	   				continue;
	    	   			// grab value only if needed
	    	   			Short value = (Short) dataC.getValue();
	    	           
	    	   			IData idata = IDataFactory.create();
	    	   			ValuesEmulator.put(idata, "id", value.toString());
	    	   			ValuesEmulator.put(idata, "name", key);
	     	   			ValuesEmulator.put(idata, "dependency", null);
	    	   			l.addElement(idata);
	    	   		}
	    	   		catch (Throwable t) {}
	    	   	}
        	} catch(Exception e){}
        	finally{
        		dataC.destroy();
        	}
	    	if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	/**
	 * Profile groups map names to String ids, and the cast happens before the pattern test.
	 */
	private IData[] filterProfileGroups(IData data, String searchStr){
		IData[] idataArr = null;
		if (data != null)
        {
        	SortedIDataList l = new SortedIDataList("name");
        	IDataCursor dataC = null;
        	try{
        		dataC = data.getCursor();
        		while (dataC.next())
	    	   	{
	    	   		try
	    	   		{
	    	   			String key = dataC.getKey();
	    	   			String value = (String) dataC.getValue();
	    	   			//If there's a filter and it doesn't match, skip it
	    	   			if ((searchStr != null) && !StringUtil.matchPattern(searchStr, key))
	    	   				continue;
	    	           
	    	   			IData idata = IDataFactory.create();
	    	   			ValuesEmulator.put(idata, "id", value.toString());
	    	   			ValuesEmulator.put(idata, "name", key);
	     	   			ValuesEmulator.put(idata, "dependency", null);
	    	   			l.addElement(idata);
	    	   		}
	    	   		catch (Throwable t) {}
	    	   	}
        	}
        	catch(Exception e){}
        	finally{
        		dataC.destroy();
        	}
	    	if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	/**
	 * Field definitions arrive as a Vector of ProfileFieldMetaData, matched by field name. The
	 * "dependency" key is only added when the dependency map lists this field id. The other
	 * filters always store it, possibly as null.
	 */
	private IData[] filterFieldDefinitions(Vector data, String searchStr){
		IData[] idataArr = null;
		IData fldDependencies = null;
		
		if (data != null)
        {
			SortedIDataList l = new SortedIDataList("name");
			
			if (dependency != null)
				fldDependencies = (IData)ValuesEmulator.get(dependency, "fielddefinition");
         
			try{
	       		for (int i=0; i<data.size(); i++)
	       		{
	       			// This cast is outside the per-entry try. A non-ProfileFieldMetaData element
	       			// ends the loop through the outer catch, but the records gathered before it
	       			// are still returned.
	       			ProfileFieldMetaData pfmd = (ProfileFieldMetaData) data.elementAt(i);
	                String id = pfmd.getFieldID();
	                String nm = pfmd.getFieldName();
	                if ((searchStr == null) || StringUtil.matchPattern(searchStr, nm))
	                {
	                	try
	                	{
	                		IData idata = IDataFactory.create();
	                		ValuesEmulator.put(idata, "id", id);
	                		ValuesEmulator.put(idata, "name", nm);
	                		
	                		if (fldDependencies != null)
	                		{
		                		IData[] fldDependency = (IData[]) ValuesEmulator.get(fldDependencies, id);	                		
		                		if (fldDependency != null)
		                			ValuesEmulator.put(idata, "dependency", fldDependency);
	                		}
	                		l.addElement(idata);
	                	}
	                	catch (Throwable t) {}
	                }
	       		}
			}
			catch(Exception e){}
			if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	/**
	 * Builds partner summaries from a Vector of Profile objects. The corporation's partner ID is
	 * the id, and its display name is both the name and the search target.
	 */
	private IData[] filterProfiles(Vector data, String searchStr){
		IData[] idataArr = null;
		if (data != null)
        {
			SortedIDataList l = new SortedIDataList("name");
			IData profileDependency = null;
			IDataCursor dependsCur = null;
			
			if (dependency != null)
			{
				profileDependency = (IData)ValuesEmulator.get(dependency, "partner");
				if (profileDependency != null) dependsCur = profileDependency.getCursor();	
			}
			try{
	       		for (int i=0; i<data.size(); i++)
	       		{
	       			// The cast and the getCorporation calls are outside the inner try. A bad
	       			// element stops the loop but keeps the records gathered before it.
	       			com.wm.app.tn.profile.Profile prof = (com.wm.app.tn.profile.Profile) data.elementAt(i);
	                String id = prof.getCorporation().getPartnerID();
	                String nm = prof.getCorporation().getDisplayName();
	                if ((searchStr == null) || StringUtil.matchPattern(searchStr, nm))
	                {
	                	try
	                	{
	                		IData idata = IDataFactory.create();
	                		ValuesEmulator.put(idata, "id", id);
	                		ValuesEmulator.put(idata, "name", nm);

	                		IData[] dependency = null;
							// The partner ID is the lookup key into the "partner" branch of the
							// dependency map.
							if (profileDependency != null && dependsCur.first(prof.getCorporation().getPartnerID())) dependency = (IData[])dependsCur.getValue();
							ValuesEmulator.put(idata, "dependency", dependency);

							l.addElement(idata);
	                	}
	                	catch (Throwable t) {}
	                }
	       		}
			}
			catch(Exception e){}
			finally{
				if (dependsCur != null) dependsCur.destroy();	
			}
			if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}

	/**
	 * Queues are stored as IData; each one is loaded into a DeliveryQueue to read its name and
	 * type. The queue name serves as the id, the search target and the dependency key. The
	 * displayed name marks the queue as private or public.
	 */
	private IData[] filterQueues(IData data, String searchStr){
		IData[] idataArr = null;
		if (data != null)
        {
			SortedIDataList l = new SortedIDataList("name");
			IData queueDependency = null;
			IDataCursor dependsCur = null;
			
			if (dependency != null)
			{
				queueDependency = (IData)ValuesEmulator.get(dependency, "queue");
				if (queueDependency != null) dependsCur = queueDependency.getCursor();
			}

        	IDataCursor dataC = null;
        	try{
        		dataC = data.getCursor();
        		while (dataC.next())
	    	   	{
	    	   		try
	    	   		{
	    	   			IData qdata = null;
	    	           	DeliveryQueue q = null;
	    	           	qdata = (IData) dataC.getValue();
	    	           	q = new DeliveryQueue();
	    	           	q.setIData(qdata);
	    	           	String nm = q.getQueueName();
	    	           	//If there's a filter and it doesn't match, skip it
	    	           	if ((searchStr != null) && !StringUtil.matchPattern(searchStr, nm))
	    	           		continue;
	    	           
	    	           	IData idata = IDataFactory.create();
	    	           	ValuesEmulator.put(idata, "id", nm);
	    	           	// Example: a private queue whose partner display name is P gets the name
	    	           	// "P (Private Queue)". Without a partner name, the queue name is used
	    	           	// instead. Any other type, say queue Q, becomes "Q (Public Queue)". A null
	    	           	// queue type throws here and the entry is skipped.
	    	           	if (q.getQueueType().equalsIgnoreCase("private"))
	    	           	{
	    	           		if (q.getPartnerDisplayName() != null)
	    	           			ValuesEmulator.put(idata, "name", q.getPartnerDisplayName() + " (Private Queue)");
	    	           		else
	    	           			ValuesEmulator.put(idata, "name", q.getQueueName() + " (Private Queue)");
	    	           	}
	    	           	else
	    	        	 	ValuesEmulator.put(idata, "name", q.getQueueName() + " (Public Queue)");
	    	           	
	    	           	IData[] dependency = null;
						if (queueDependency != null && dependsCur.first(nm)) dependency = (IData[])dependsCur.getValue();
						ValuesEmulator.put(idata, "dependency", dependency);
	    	           	
						l.addElement(idata);
	    	   		}
	                
	    	   		catch (Throwable t) {}
	    	   	}
        	} catch(Exception e){}
        	finally{
        		dataC.destroy();
        		if (dependsCur != null) dependsCur.destroy();
        	}
	    	if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	/**
	 * Builds TPA summaries. The label joins the agreement ID and the sender and receiver display
	 * names, and the search runs against that label, so a pattern can match any of the three
	 * parts. Example: agreement A with sender S and receiver R is labelled "A - S - R", while the
	 * id is the TPA ID.
	 */
	private IData[] filterTPAs(Vector data, String searchStr){
		IData[] idataArr = null;
		if (data != null)
        {
			SortedIDataList l = new SortedIDataList("name");
			IData tpaDependency = null;
			IDataCursor dependsCur = null;
			
			if (dependency != null)
			{
	       		tpaDependency = (IData)ValuesEmulator.get(dependency, "tpa");
	       		if (tpaDependency != null) dependsCur = tpaDependency.getCursor();
			}
	      
			try{
				Enumeration elems = data.elements();
				// The while body is the try statement itself, so each element's failure is caught
				// and the walk continues.
				while (elems.hasMoreElements())
					try
	       			{
	       				TPA tpa = (TPA) elems.nextElement();
						String tpaName = tpa.getAgreementID() + " - " + tpa.getSenderDisplayName() + " - " + tpa.getReceiverDisplayName();
						if ((searchStr == null) || StringUtil.matchPattern(searchStr, tpaName))
						{
							IData idata = IDataFactory.create();
							ValuesEmulator.put(idata, "id", tpa.getTPAID());
							ValuesEmulator.put(idata, "name", tpaName);
						
							// get dependencies
							IData[] dependency = null;
							if (tpaDependency != null && dependsCur.first(tpa.getTPAID())) dependency = (IData[])dependsCur.getValue();
							ValuesEmulator.put(idata, "dependency", dependency);
						
							l.addElement(idata);
						}
	       			}
	       			catch (Throwable t) {}
			}
			catch(Exception e){}
			finally{
				if (dependsCur != null) dependsCur.destroy();
			}
			
			if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	/**
	 * Builds rule summaries. getRule(i) is outside the inner try, so a failure there ends the
	 * walk, while a failure inside only skips that one rule.
	 */
	private IData[] filterRules(RoutingRuleList data, String searchStr){
     	IData[] idataArr = null;
      
     	if (data != null)
        {
     	   	SortedIDataList l = new SortedIDataList("name");
     	   	IData ruleDependency = null;
     	   	IDataCursor dependsCur = null;
     	   	
     	   	if (dependency != null)
     	   	{
     	   		ruleDependency = (IData)ValuesEmulator.get(dependency, "processingrule");
     	   		if (ruleDependency != null) dependsCur = ruleDependency.getCursor();
     	   	}
     	   	
     	   	try{
     	   		for (int i=0; i<data.size(); i++)
     	   		{
     	   			RoutingRule r = data.getRule(i);
     	   			try
     	   			{
     	   				if ((searchStr == null) || StringUtil.matchPattern(searchStr, r.getName()))
     	   				{
     	   					IData idata = IDataFactory.create();
     	   					ValuesEmulator.put(idata, "id", r.getID());
     	   					ValuesEmulator.put(idata, "name", r.getName());
         	   
     	   					// get dependencies
     	   					IData[] dependency = null;
     	   					if (ruleDependency != null && dependsCur.first(r.getID())) dependency = (IData[])dependsCur.getValue();
     	   					ValuesEmulator.put(idata, "dependency", dependency);
     	   					
     	   					l.addElement(idata);
     	   				}
     	   			}
     	   			catch (Throwable t) {}
     	   		}
     	   	}catch(Exception e){}
     	   	finally{
     	   		if (dependsCur != null) dependsCur.destroy();
     	   	}
      
     	   	if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	/**
	 * DLS entries are IData records read through "RuleID" and "RuleName". The id doubles as the
	 * lookup key under the "dls" branch of the dependency map.
	 */
	private IData[] filterDLS(IData[] data, String searchStr){
		IData[] idataArr = null;
		if (data != null)
        {
			SortedIDataList l = new SortedIDataList("name");
			IData dlsDependency = null;
			IDataCursor dependsCur = null;
			
			if (dependency != null)
			{
       			dlsDependency = (IData)ValuesEmulator.get(dependency, "dls");
       			if (dlsDependency != null) dependsCur = dlsDependency.getCursor();
			}
			try{
	       		for (int i=0; i<data.length; i++)
	       		{
	       			try
	       			{
	       				String id = ValuesEmulator.getString(data[i], "RuleID");
	       				String name = ValuesEmulator.getString(data[i], "RuleName");
	       				if ((searchStr == null) || StringUtil.matchPattern(searchStr, name))
	       				{
	       					IData idata = IDataFactory.create();
	       					ValuesEmulator.put(idata, "id", id);
	       					ValuesEmulator.put(idata, "name", name);
	    	    	   
	       					// get dependencies
	       					IData[] dependency = null;
	       					if (dlsDependency != null && dependsCur.first(id)) dependency = (IData[])dependsCur.getValue();
	       					ValuesEmulator.put(idata, "dependency", dependency);
	       					
	       					l.addElement(idata);
	       				}
	       			}
	       			catch (Throwable t) {}
	       		}
			}
			catch(Exception e){}
			finally{
				if (dependsCur != null) dependsCur.destroy();
			}
			
			if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	/**
	 * Functional permission entries hold an ID, a permission and a role. The displayed name is the
	 * result of FunctionalPrivilegeSet.getFPPermissionNameForImport followed by " - " and the
	 * role, and the search runs against that combined text. Example: permission name N with role R
	 * is shown and matched as "N - R".
	 */
	private IData[] filterFP(IData[] data, String searchStr){
		IData[] idataArr = null;
		if (data != null)
        {
			SortedIDataList l = new SortedIDataList("name");
			IData fpDependency = null;
			IDataCursor dependsCur = null;
			
			if (dependency != null)
			{
				fpDependency = (IData)ValuesEmulator.get(dependency, "functionalpermission");
				if (fpDependency != null) dependsCur = fpDependency.getCursor();
			}
			
			try{
	       		for (int i=0; i<data.length; i++)
	       		{
	       			try
	       			{
	       				String id = ValuesEmulator.getString(data[i], "FunctionalPrivilageID");
	       				String name = ValuesEmulator.getString(data[i], "Permission");
	       				String role = ValuesEmulator.getString(data[i], "Role");
	       				String dlsName = FunctionalPrivilegeSet.getFPPermissionNameForImport(name) + " - " + role;
	       				if ((searchStr == null) || StringUtil.matchPattern(searchStr, dlsName))
	       				{
	       					IData idata = IDataFactory.create();
	       					ValuesEmulator.put(idata, "id", id);
	       					ValuesEmulator.put(idata, "name", dlsName);
	    	    	       		
	       					// get dependencies
	       					IData[] dependency = null;
	       					if (fpDependency != null && dependsCur.first(id)) dependency = (IData[])dependsCur.getValue();
	       					ValuesEmulator.put(idata, "dependency", dependency);
	       					
	       					l.addElement(idata);
	       				}
	       			}
	       			catch (Throwable t) {}
	       		}
			}
			catch(Exception e){}
			finally{
				if (dependsCur != null) dependsCur.destroy();
			}
			if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	/**
	 * Archive schedules have no separate id, so the schedule name serves as id, name and
	 * dependency key.
	 */
	private IData[] filterArchSchedules(Vector data, String searchStr){
		IData[] idataArr = null;
		if (data != null)
        {
			SortedIDataList l = new SortedIDataList("name");
			IData archSvcDependency = null;
			IDataCursor dependsCur = null;
			
			if (dependency != null)
			{
				archSvcDependency = (IData)ValuesEmulator.get(dependency, "archiveschedule");
				if (archSvcDependency != null) dependsCur = archSvcDependency.getCursor();
			}
			try{
				Enumeration elems = data.elements();
				while (elems.hasMoreElements())
				{
					try
	       			{
						ScheduledArchivalService archSvc = (ScheduledArchivalService) elems.nextElement();
	    	           	IData idata = IDataFactory.create();
	    	           	String archSvcName = archSvc.getName();
	    	           	if ((searchStr == null) || StringUtil.matchPattern(searchStr, archSvcName))
	    	           	{
	    	           		ValuesEmulator.put(idata, "id", archSvcName);
	    	           		ValuesEmulator.put(idata, "name", archSvcName);
	    	    		
	    	           		// get dependencies
	    	           		IData[] dependency = null;
	    	           		if (archSvcDependency != null && dependsCur.first(archSvc.getName())) dependency = (IData[])dependsCur.getValue();
	    	           		ValuesEmulator.put(idata, "dependency", dependency);
	    	        
	    	           		l.addElement(idata);
	    	           	}
	       			}
	       			catch (Throwable t) {}
				}
	       	}
			catch(Exception e){}
			finally{
				if (dependsCur != null) dependsCur.destroy();
			}
			if (l != null && l.size() > 0){
				idataArr = l.getSortedList();
				// Make sure each dictionary field is encoded properly before we return the dictionary
				idataArr = ExportImport.encodeNames(idataArr);
			}
        }
		return idataArr;
	}
	
	private String getB64String(IData data) throws Exception{
		
		// Encodes only when data has at least one entry, so an empty selection yields an empty
		// string instead of an encoded empty map. A null data throws NullPointerException here.
		if(data.getCursor().first()){
			byte[] byteData = binCoder.encodeToBytes(data);
			return Base64Util.getBase64String(byteData);
		}
		else
			return "";
	}
	
	/**
	 * Loads one fixed local file into a new instance and prints the stack trace of any failure.
	 * Nothing is printed on success.
	 */
	public static void main(String[] args){
		
		ImportUtility imp = new ImportUtility();
		File file = new File("C:\\Queue.bin");
		try{
			FileInputStream fin = new FileInputStream(file);
			imp.readFromFile(fin);
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
}
