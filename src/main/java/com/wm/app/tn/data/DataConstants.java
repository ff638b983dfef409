package com.wm.app.tn.data;

/**
 * 
 * Constants used for importing assets.
 * 
 */
public class DataConstants {
	
	/**
	 * Constant used to specify that the assets to import are document types / (doctypes).
	 */
	public static final String IMPORT_TYPE_DOCTYPE = "documenttype";
	
	/**
	 * Constant used to specify that the assets to import are document attributes/metadata (docattrs).
	 */
	public static final String IMPORT_TYPE_DOCATTRIBUTE = "documentattribute";
	
	/**
	 * Constant used to specify that the assets to import are processing rules.
	 */
	public static final String IMPORT_TYPE_PROCRULE = "processingrule";
	
	/**
	 * Constant used to specify that the assets to import are partner profiles.
	 */
	public static final String IMPORT_TYPE_PARTNER = "partner";
	
	/**
	 * Constant used to specify that the assets to import are functional field groups.
	 */
	public static final String IMPORT_TYPE_FIELDGROUP = "fieldgroup";
	
	/**
	 * Constant used to specify that the assets to import are functional field definitions.
	 */
	public static final String IMPORT_TYPE_FIELDDEF = "fielddefinition";
	
	/**
	 * Constant used to specify that the assets to import are external ID types.
	 */
	public static final String IMPORT_TYPE_EXTIDTYP = "externalidtype";
	
	/**
	 * Constant used to specify that the assets to import are contact types.
	 */
	public static final String IMPORT_TYPE_CONTACTTYPE = "contacttype";

	/**
	 * Constant used to specify that the assets to import are binary types.
	 */
	public static final String IMPORT_TYPE_BINARYTYPE = "binarytype";

	/**
	 * Constant used to specify that the assets to import are organization groups.
	 */
	public static final String IMPORT_TYPE_PROFGROUP = "profilegroup";

	/**
	 * Constant used to specify that the assets to import are queues.
	 */
	public static final String IMPORT_TYPE_QUEUE = "queue";

	/**
	 * Constant used to specify that the assets to import are tpas (trading partner agreements).
	 */
	public static final String IMPORT_TYPE_TPA = "tpa";
    
	/**
	 * Constant used to specify that the assets to import are dls.
	 */
	public static final String IMPORT_TYPE_DLS = "dls";
	
	/**
	 * Constant used to specify that the assets to import are FPs - functional permissions.
	 */
	public static final String IMPORT_TYPE_FP = "functionalpermission";

	/**
	 * Constant used to specify that the assets to import are archive schedules.
	 */
	public static final String IMPORT_TYPE_ARCHIVESCHEDULE = "archiveschedule";

	/**
	 * Constant used to specify that the assets to import are extended fields.
	 */
	public static final String IMPORT_TYPE_EXTENDEDFIELD = "extendedfield";

	/**
	 * Constant used to specify that the assets to import are ESB Services.
	 */
	public static final String IMPORT_TYPE_ESBSERVICES = "esbservices";
	/**
	 * Constant used to specify that the assets to import are ESB Document types.
	 */
	public static final String IMPORT_TYPE_ESBDOCTYPE = "esbdoctype";
	
	/**
	 * Constant used to specify that the assets to import are MWS Roles
	 */
	public static final String IMPORT_TYPE_MWSROLE = "mwsrole";
	
	/**
	 * Constant used to specify that the assets to import are security data
	 */
	public static final String IMPORT_TYPE_SECURITY = "security";

	/**
	 * Constant used to specify that the assets to import are saved queries.
	 */
	public static final String IMPORT_TYPE_QUERY = "queries";
	
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For document types / (doctypes) assets.
	 */
	public static final String IMP_DATA_KEY_DOCTYPE = "types";
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For document attributes / (docattrs) assets.
	 */
	public static final String IMP_DATA_KEY_DOCATTRIBUTE = "attribs";
	
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For processing rules assets.
	 */
	public static final String IMP_DATA_KEY_PROCRULE = "rules";
	
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For partner profile assets.
	 */
	public static final String IMP_DATA_KEY_PARTNER  = "profiles";
	
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For functional field group assets.
	 */
	public static final String IMP_DATA_KEY_FIELDGROUP = "fldgrps";
	
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For functional field definition assets.
	 */
	public static final String IMP_DATA_KEY_FIELDDEF = "flddefs";
	
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For external ID type assets.
	 */
	public static final String IMP_DATA_KEY_EXTIDTYP = "idTypes";
	
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For contact type assets.
	 */
	public static final String IMP_DATA_KEY_CONTACTTYPE = "contactTypes";
	
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For binary type assets.
	 */
	public static final String IMP_DATA_KEY_BINARYTYPE = "binaryTypes";
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For organization group assets.
	 */
	public static final String IMP_DATA_KEY_PROFGROUP = "profileGroups";

	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For queue assets.
	 */
	public static final String IMP_DATA_KEY_QUEUE = "queues";

	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For tpa assets.
	 */
	public static final String IMP_DATA_KEY_TPA = "tpas";

	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For dls assets.
	 */
	public static final String IMP_DATA_KEY_DLS = "dls";
	
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For fp assets.
	 */
	public static final String IMP_DATA_KEY_FP = "fp";
	
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For archive schedule assets.
	 */
	public static final String IMP_DATA_KEY_ARCHIVESCHEDULE = "archSvcs";

	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For extended field assets.
	 */
	public static final String IMP_DATA_KEY_EXTENDEDFIELD = "extflds";
	
	/**
	 * Key used to identify type-specific data within an import data transfer structure.
	 * For security assets.
	 */
	public static final String IMP_DATA_KEY_SECURITY = "securityData";
	
	/**
	 * Key used to identify dependency data within an import data transfer structure
	 */
	public static final String IMP_DATA_KEY_DEPENDENCY = "depends";
    
    /**
     * Message Type definition for inserting assets
	 */
	public static int IMPORT_MSG_INSERT = 0;
     
    /**
     * Message Type definition for updating assets
     */
    public static int IMPORT_MSG_UPDATE = 1;
	
    /**
     * Message Type definition for asset import ERRORs
     */
    public static int IMPORT_MSG_ERROR = 2;
    
    /**
     * Message Type definition for asset import WARNINGs
     */
    public static int IMPORT_MSG_WARNING = 3;
    
    /**
     * Message Type definition used for general messages
     */
    public static int IMPORT_MSG_MESSAGE = 4;
	
    
    /**
     * Import rule option to replace one list of processing rules 
     * with another
     */
    public static final String IMP_OPT_RULE_REPLACE_LIST ="REPLACE_LIST";
    
    /**
     * Import rule option to append the list of processing rules being imported
     * to the already existing list
     */
    public static final String IMP_OPT_RULE_APPEND_TO_LIST ="APPEND_TO_LIST";
	
	/**
	 * Import option to import all assets.
	 */
	public static final String IMP_OPT_ALL_ASSETS ="ALL_ASSETS";
}
