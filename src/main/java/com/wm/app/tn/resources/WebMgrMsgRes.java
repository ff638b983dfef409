/*
 * Supplies message texts as a ListResourceBundle, mapping numeric string codes to English
 * templates. Callers look up a code by key and fill any numbered placeholders themselves. The
 * bundle only stores the text.
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * Lookups go through ResourceBundle.getBundle with this class's fully qualified name as the base
 * name. A locale-specific subclass named by the standard WebMgrMsgRes_<locale> rule would be
 * preferred if one were found for the requested locale. An unknown code makes getString throw
 * MissingResourceException rather than return null, so callers must use a key present in the table
 * below.
 */
public class WebMgrMsgRes extends ListResourceBundle {
	/**
	 * ListResourceBundle calls this when the bundle first loads and copies the pairs into its own
	 * lookup table, so the static array is handed back as is. Every key and value must be
	 * non-null, or loading fails with NullPointerException.
	 */
	public Object[][] getContents() {
		return contents;
	}
	/**
	 * Codes 1001 to 1080 are mostly diagnostics. Many open with a dotted qualified name, a colon
	 * and a service name that identify where the failure arose, while a few are bare noun phrases
	 * such as 1031 or 1046. Codes 9001 to 9003 are short prompts addressed to the user.
	 * Placeholders such as {0} and {1} follow java.text.MessageFormat style, so a template with
	 * {1} needs at least two arguments when formatted. If these texts go through MessageFormat,
	 * any single quote later added to a template must be doubled.
	 */
	static final Object[][] contents = {
		{ "1001", "{0} is required." },	    
		{ "1002", "wm.tnweb.wrapper:xmlEncode: could not encode IData to binary"},	    
		{ "1003", "wm.tnweb.wrapper:xmlDecode: could not decode binary to IData"},	    
		{ "1004", "wm.tnweb.wrapper:xmlDecode2: could not decode binary to Values"},	    
		{ "1005", "wm.tnweb.wrapper:removeNullAlerts: error caught in removing null alerts"},
		{ "1006", "wm.tnweb.wrapper:compareRights: error caught in comparing rights "},
		{ "1007", "wm.tnweb.wrapper:getTNRights: error caught in getting Trading Networks partner ACL privilege"},
		{ "1008", "wm.tnweb.wrapper:getUserGroups: error caught in getting Trading Networks partner ACL group memberships"},
		{ "1009", "wm.tnweb.wrapper:getUserInfo: error caught in getting Trading Networks partner IS login name"},
		{ "1010", "wm.tnweb.wrapper:getHashKeys: error caught in getting Hashtable keys"},
		{ "1011", "{0} cannot be null"},
		{ "1012", "wm.tnweb.wrapper:IntegerToStrng: error caught converting Integer datatype to String datatype"},	    
		{ "1013", "wm.tnweb.wrapper:ShortToStrng: error caught converting Short datatype to String datatype"},	    
		{ "1014", "wm.tnweb.wrapper:isBIEnabled: error caught in retrieving enabled Integration Server packages"},	    
		{ "1015", "wm.tnweb.wrapper:isBIEnabled: could not find if Business Integrator (ProcessMonitor) package is installed and enabled"},	    
		{ "1016", "wm.tnweb.wrapper:getStringFromBundle: could not get String from resource bundle wm.tnweb.wrapper_bundle for key = {0}"},
		{ "1017", "wm.tnweb.querySvc:getQuery: could not get pre-saved query ({0}) for partnerID={1}."},
		{ "1018", "{0} cannot be null or empty"},
		{ "1019", "partnerID is null or empty in invoking wm.tnweb.querySvc:getSavedQueries"},
	    	{ "1020", "wm.tnweb.querySvc:getSavedQueries: could not get pre-saved queries for partnerID={0}"},
	    	{ "1021", "wm.tnweb.querySvc:getDocuments: could not get documents"},
		{ "1022", "wm.tnweb.querySvc:createTaskQuery: could not create task query for document id={0}"},
		{ "1023", "wm.tnweb.querySvc:getCalendar: invalid input {0}"},
		{ "1024", "wm.tnweb.querySvc:getCalendar: could not get calender for year={0}, month={1}"},
		{ "1025", "wm.tnweb.querySvc:getQueryRestriction: could not get document query restriction for document id = {0}"},
		{ "1026", "Could not get profile store"},
		{ "1027", "Could not get document attributes for id = {0}"},
		{ "1028", "Could not get internal document type id for name = {0}"},
		{ "1029", "wm.tnweb.configSvc:checkDefaultConfigLoaded: could not check if default config is loaded"},
		{ "1030", "wm.tnweb.configSvc:getHashes: could not construct Hashtables for TNAdministrators and TNPartners"},
		{ "1031", "Hashtable groupHash in allConfig"},
		{ "1032", "Hashtable userHash in allConfig"},
		{ "1033", "user specific IData for user {0}"},
		{ "1034", "wm.tnweb.configSvc:getUserConfig: got null user list."},
		{ "1035", "wm.tnweb.configSvc:getUserConfig: could not get membership info for user {0}."},
		{ "1036", "user group specific IData for group {0}"},
		{ "1037", "TNAdministrators config IData"},
		{ "1038", "TNPartners config IData"},
		{ "1039", "wm.tnweb.configSvc:getUserConfig: could not get partner specific config for {0}"},
		{ "1040", "wm.tnweb.configSvc:getGroupConfig: could not get group specific config for {0}"},
		{ "1041", "wm.tnweb.configSvc:getTNPartners: could not get partner information"},
		{ "1042", "wm.tnweb.configSvc:getTNGroups: could not get IS group information"},
		{ "1043", "wm.tnweb.configSvc:getTNUsers: could not get Trading Networks IS user information"},
		{ "1044", "wm.tnweb.configSvc:getUserConfigDisplay: could not get specific user config information"},
		{ "1045", "wm.tnweb.configSvc:getAvailableStatus: could not get user status from database"},
		{ "1046", "user status"},
		{ "1047", "wm.tnweb.configSvc:saveCustomPages: error encountered in saving new custom pages setting"},
		{ "1048", "wm.tnweb.configSvc:addToHashes: invalid type value"},
		{ "1049", "wm.tnweb.configSvc:addToHashes: could not add new config IData to hashtable"},
		{ "1050", "wm.tnweb.configSvc:changeConfig: could not change config setting"},
		{ "1051", "wm.tnweb.querySvc:getQueryRestriction: do not have privilege to check query restriction"},
		{ "1052", "Browser locale is {0}"},
		{ "1053", "wm.tnweb.wrapper:logBrowserLocale: error encountered in getting browser locale"},
		{ "1054", "cert is null"},
		{ "1055", "CACerts is null"},
		{ "1056", "CACerts[{0}] is null"},
		{ "1057", "privateKey is null"},
		{ "1058", "Can not get user specific configuration: no such user {0}"},
		{ "1059", "Error encountered calling wm.tnweb.configSvc:checkAndUpdateConfig"},
		{ "1060", "Updated user and group configuration to 6.0 schema"},
		{ "1061", "Error updating/retrieving configuration info from repo"},
		{ "1062", "Error encountered in invoking service wm.tnweb.querySvc:getPartnerNameAndID"},
		{ "1063", "Can not get valid profile summary list: list is null or empty"},
		{ "1064", "Error encountered in invoking service wm.tnweb.querySvc:runTaskQuery"},
		{ "1065", "Error encountered in invoking service wm.tnweb.querySvc:taskQueryById"},
		{ "1066", "Error encountered in invoking service wm.tnweb.querySvc:getDocDetails"},
		{ "1067", "Got null bizdoc, docId = {0}"},
		{ "1068", "Got null or 0-length bizdoc content parts, docId = {0}"},
		{ "1069", "Invalid startIndex = {0}"},
		{ "1070", "Can not convert content bytes to String: unsupported encoding"},
		{ "1071", "NOTE: No privilege to view contents of this document"},
		{ "1072", "NOTE: No more data to display"},
		{ "1073", "Got null bizdoc content part, docId={0}, content part name={2}"},
		{ "1074", "Error encountered in invoking service wm.tnweb.wrapper:getTNInfo"},
		{ "1075", "Error encountered in invoking service wm.tnweb.wrapper:registerTNOnIntegrationServer"},
		{ "1076", "Error encountered parsing date {0} or {1}."},
		{ "1077", "Error encountered in invoking service wm.tnweb.wrapper:installTNWebACLs"},
		{ "1078", "wm.tnweb.wrapper:getSecurityOutput"},
		{ "1079", "wm.tnweb.wrapper:isExtendedFieldsDefined"},
		{ "1080", "Please configure ISInternal db alias in IS Administrator Settings --> JDBC before starting WmTNWeb package, otherwise the package is not usable."},
		{ "9001", "Please supply the required value."},
		{ "9002", "Please supply valid query name and partnerID."},
		{ "9003", "Please create a Integration Server account for this user."},				     	
	};
}
