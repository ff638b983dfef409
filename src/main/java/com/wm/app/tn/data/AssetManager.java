package com.wm.app.tn.data;

import com.wm.data.IData;

/**
 * Entry points for importing B2B assets.
 */
public class AssetManager {

	/** Installs the given import data by delegating to Import.installData. */
	public static IData installData(IData data, boolean dbop, boolean force, String ruleImportOptions, boolean print, boolean sim, IData version) throws Exception {
		// All import work happens in Import.installData; this class adds no checks, so every
		// argument and exception passes through unchanged.
		return Import.installData(data, dbop, force, ruleImportOptions, print, sim, version);
	}
	
	/** Calls the main installData method with sim = false. */
	public static IData installData(IData data, boolean dbop, boolean force, String ruleImportOptions, boolean print, IData version) throws Exception {
		// This overload only fixes sim to false and keeps the other arguments in the same order as
		// the full form.
		return Import.installData(data, dbop, force, ruleImportOptions, print, false, version);
	}
	
	/**
	 * Creates a Data Structure of the same type as that used to import assets
	 * using the import services, so that a custom Java service can use this
	 * data structure to import assets. This method takes as input the complete
	 * import data along with an array of the types of assets to be imported.
	 * The output is the filtered data structure of the same type that can be
	 * consumed by installData.
	 * 
	 * @param fullImportData
	 *            The complete import data
	 * @param assetsTobeImported
	 *            An array of IData objects, one per asset type
	 * @return A filtered IData structure to be used by installData
	 * 
	 * @see com.wm.app.tn.data.DataConstants#IMPORT_TYPE_DOCTYPE
	 * @see com.wm.app.tn.data.DataConstants#IMPORT_TYPE_DOCATTRIBUTE
	 * @see com.wm.app.tn.data.DataConstants#IMPORT_TYPE_PROCRULE
	 * @see com.wm.app.tn.data.DataConstants#IMPORT_TYPE_PARTNER
	 * @see com.wm.app.tn.data.DataConstants#IMPORT_TYPE_FIELDGROUP
	 * @see com.wm.app.tn.data.DataConstants#IMPORT_TYPE_FIELDDEF
	 * @see com.wm.app.tn.data.DataConstants#IMPORT_TYPE_EXTIDTYP
	 * @see com.wm.app.tn.data.DataConstants#IMPORT_TYPE_CONTACTTYPE
	 * @see com.wm.app.tn.data.DataConstants#IMPORT_TYPE_BINARYTYPE
	 * @see com.wm.app.tn.data.DataConstants#IMPORT_TYPE_PROFGROUP
	 * @see com.wm.app.tn.data.DataConstants#IMPORT_TYPE_QUEUE
	 * 
	 */
	public static IData createPartialData(IData fullImportData, IData[] assetsTobeImported) {
		// The result comes straight from DataUtil.createPartialData; this wrapper neither copies
		// nor validates fullImportData or assetsTobeImported.
		return DataUtil.createPartialData(fullImportData, assetsTobeImported);
	}
	
	/**
	 * Filters binary types to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param binaryTypes
	 *          		A list of binary type IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterBinaryTypes(IData inData, IData outData, String[] binaryTypes, String searchStr) {
		
		// Every filter method in this class follows the same pattern: it returns nothing and adds
		// results into the caller's outData, so outData must already exist before the call.
		DataUtil.addBinaryTypes(inData, outData, binaryTypes, searchStr);
	}

	
	/**
	 * Filters contact types to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param contactTypes
	 *          		A list of contact type IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterContactTypes(IData inData, IData outData, String[] contactTypes, String searchStr) {
		
		// Writes matching contact types into outData; nothing here checks whether contactTypes or
		// searchStr is null or empty.
		DataUtil.addContactTypes(inData, outData, contactTypes, searchStr);
	}
	
	/**
	 * Filters external ID types to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param externalIds
	 *          		A list of external ID type IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterExternalIds(IData inData, IData outData, String[] externalIds, String searchStr) {
		
		// Takes the same inData, outData and searchStr as the other filters; only the asset kind
		// differs.
		DataUtil.addExternalIds(inData, outData, externalIds, searchStr);
	}
	
	
	/**
	 * Filters functional field groups to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param fieldGrps
	 *          		A list of functional field group IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterFieldGroupData(IData inData, IData outData, String[] fieldGrps, String searchStr) {
		
		// Field groups go through their own DataUtil call, separate from field definitions, so a
		// caller that wants both must call both methods.
		DataUtil.addFieldGroupData(inData, outData, fieldGrps, searchStr);
	}
	
	
	/**
	 * Filters organization groups to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param profileGrps
	 *          		A list of organization group profile IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterProfileGroupData(IData inData, IData outData,
			String[] profileGrps, String searchStr) {

		// Organization groups are passed as profile group IDs and handled by
		// DataUtil.addProfileGroupData.
		DataUtil.addProfileGroupData(inData, outData, profileGrps, searchStr);
	}
	

	/**
	 * Filters functional field definitions to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param fieldDefs
	 *          		A list of functional field definition IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterFieldDefs(IData inData, IData outData, String[] fieldDefs, String searchStr) {
		
		// Field definitions are filtered apart from field groups; see filterFieldGroupData for the
		// group side.
		DataUtil.addFieldDefs(inData, outData, fieldDefs, searchStr);
	}
	

	/**
	 * Filters queues to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param queues
	 *          		A list of queue IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterQueues(IData inData, IData outData, String[] queues, String searchStr) {
		
		// Queue IDs are handed on without change, and any matches end up in outData.
		DataUtil.addQueues(inData, outData, queues, searchStr);
	}
	
	/**
	 * Filters partner profiles to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param profiles
	 *          		A list of partner profile IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterPartners(IData inData, IData outData, String[] profiles, String searchStr) {
		
		// Partner profile IDs are handed to DataUtil.addPartners as given, with no checks here.
		DataUtil.addPartners(inData, outData, profiles, searchStr);
	}
	
	/**
	 * Filters document attributes to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param attributes
	 *          		A list of document attribute IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterAttributes(IData inData, IData outData, String[] attributes, String searchStr) {
		
		// Document attribute IDs are filtered into the same outData the caller passes to the other
		// filters.
		DataUtil.addAttributes(inData, outData, attributes, searchStr);
	}
	
	/**
	 * Filters document types to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param typeIds
	 *          		A list of document type IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterDocTypes(IData inData, IData outData, String[] typeIds, String searchStr) {
		
		// Document type IDs are passed straight through to DataUtil.addDocTypes.
		DataUtil.addDocTypes(inData, outData, typeIds, searchStr);
	}
	
	/**
	 * Filters processing rules to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param ruleIds
	 *          		A list of processing rule IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterRules(IData inData, IData outData, String[] ruleIds, String searchStr) {
		
		// Processing rule IDs are filtered here; how rules merge on install is chosen later by the
		// ruleImportOptions passed to installData.
		DataUtil.addRules(inData, outData, ruleIds, searchStr);
	}
	
	/**
	 * Filters TPAs to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param tpas
	 *          	A list of trading partner agreement IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterTPAs(IData inData, IData outData, String[] tpas, String searchStr) {
		
		// TPA IDs are handed to DataUtil.addTPAs, following the same pattern as every other filter
		// in this class.
		DataUtil.addTPAs(inData, outData, tpas, searchStr);
	}

	/**
	 * Filters DLS objects to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param dls
	 *          	A list of DLS object IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterDls(IData inData, IData outData, String[] dls, String searchStr) {
		
		// DLS IDs are passed on as given, and any matching results are written into outData.
		DataUtil.addDls(inData, outData, dls, searchStr);
	}
	
	/**
	 * Filters FPs to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param fps
	 *          	A list of FP IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterFPs(IData inData, IData outData, String[] fps, String searchStr) {
		
		// FP IDs are handed to DataUtil.addFPs, which places its results in outData.
		DataUtil.addFPs(inData, outData, fps, searchStr);
	}
	
	/**
	 * Filters archive schedules to be used when creating a partial
	 * data transfer structure to install.
	 * 
	 * @param inData
	 *          		The full list of data to be imported
	 * @param outData
	 * 				A preallocated IData object in which the filtered results will be placed
	 * @param schedules
	 *          	A list of archive schedule IDs
	 * @param searchStr
	 *          		Search string passed on to the filtering
	 */
	public static void filterArchiveSchedules(IData inData, IData outData, String[] schedules, String searchStr) {
		
		// Archive schedule IDs are passed on unchanged; the DataUtil method called here is the
		// only work this method does.
		DataUtil.addArchiveSchedules(inData, outData, schedules, searchStr);
	}
}
