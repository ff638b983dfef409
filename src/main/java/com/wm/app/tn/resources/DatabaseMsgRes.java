/*
 * Supplies the text of log and error messages about a document store, keyed by four-digit strings,
 * as a resource bundle that the platform's ResourceBundle machinery looks up by key. The messages
 * cover several areas: archive and delete runs (1xxx), connections, SQL, caches, queues and
 * scheduled tasks (2xxx), and persisting single documents (3xxx). The one static table is the only
 * state. getContents hands it to ListResourceBundle, which copies it into a lookup map on the
 * first key request. Callers fetch a pattern by key and then fill its numbered placeholders with
 * java.text.MessageFormat.
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * ListResourceBundle builds handleGetObject and getKeys on top of getContents, so this class only
 * has to supply the table. getString casts the stored Object to String, which works because every
 * value in the table is a String literal. A key that is not in the table, or in a parent bundle,
 * makes getString throw MissingResourceException rather than return null. Lookup goes through a
 * map, so the keys do not have to be in numeric order. The rows from 2265 on, which come after
 * 2308, are still found.
 */
public class DatabaseMsgRes extends ListResourceBundle
{

	/**
	 * Each row is {key, pattern}. Keys are strings, not numbers, so callers must pass the exact
	 * text (for example "2054") to getString. The patterns are java.text.MessageFormat templates:
	 * {n} is replaced by the n-th argument, and a doubled apostrophe ('') prints as a single one.
	 * "Total {1}d documents" relies on the caller passing a verb stem, so that "archive" prints
	 * "archived". An index a caller does not supply stays as the literal placeholder text, and a
	 * supplied argument with no placeholder is dropped. Row order has no effect on lookup.
	 * ListResourceBundle loads the rows into a map, so when a key appears twice, the later row
	 * is the one getString returns.
	 */
	static final Object[][] contents = {

		    { "1001", "Archiving documents received before {0}." },
		    { "1002", "Deleting documents received before {0}." },
		    { "1003", "System property {0} is invalid: {1}.  To correct the property,"+
		    	      " go to the TN Properties page of the WmTN package in the "+
		    	      "Integration Server Administrator, or edit the "+
		    	      "''packages\\WmTN\\config\\properties.cnf'' file." },
		    { "1004", "Archive time before delete time; no documents will be archived!" },
		    { "1005", "Archiving operation terminating; nothing to do." },
		    { "1006", "No archiving interval specified; no documents being archived." },
		    { "1007", "Starting BizDoc archive operation." },
		    { "1008", "No deleting interval specified; no documents being deleted." },
		    { "1009", "Archiving done; archived {0} docs, deleted {1} docs." },
		    { "1010", "Error while running archive operation: {0}." },
		    { "1011", "Starting BizDoc {0} operation." },
		    { "1012", "Completed BizDoc {0} operation. Total {1}d documents = {2}." },
		    { "1013", "{0} could not be completed because another {1} operation "+
		    	      "was under way or Archive_WorkTable has contents "+
		    	      "that were not cleaned up. If there is no archive/deletion service "+
		    	      "running, cleanup the table to complete the operation." },
		    { "1014", "Completed BizDoc {0} operation. "+
		    	      "Total deleted documents = {1}, from Production Data source." },
		    { "1015", "Completed BizDoc delete operation. Total deleted documents = {0}, "+
		    	      "from Archived Data source." },
		    { "1016", "Starting BizDoc {0} operation for archive service {1}." },
		    { "1017", "Completed BizDoc {0} operation. Total {1}d documents = {2} "+
		    	      "for archive service {3}." },
		    { "1018", "Completed BizDoc {0} operation. Total {1}d documents = {2},"+
		    	      " from Production Data source for archive service {3}." },
		    { "1019", "Completed BizDoc delete operation. Total deleted documents ="+
		    	      " {0}, from Archived Data source for archive service {1}." },
		    { "1020", "Completed BizDoc delete operation. Total deleted documents = {0}, from Archived Data source." },
		    { "1021", "Completed BizDoc {0} operation. For {2} documents in the Production Data source,"+
		    	      " the BizDoc data for the selected options has been deleted for delete service {3}." },
		    { "1022", "Completed BizDoc delete operation. For {0} documents in the Archived Data source,"+
		    	      " the BizDoc data for the selected options has been deleted." },
		    { "1023", "Completed BizDoc {0} operation. For {1} documents in the Production Data source, "+
		    	      "the BizDoc data for the selected options has been deleted." },
		    { "1024", "Completed BizDoc delete operation. For {0} documents in the Archived Data source, "+
		    	      "the BizDoc data for the selected options has been deleted for the archive service {1}." },
		    { "1025", "Expected to {0} documents (with batch size = {1}) in {2} batches." },
		    { "1026", "Completed batch {0} of {1}." },
		    
		    
		    { "2001", "Statement cache miss: {0}." },
		    { "2002", "Inserting attributes for doc {0}." },
		    { "2003", "Saved processing rules." },
		    { "2004", "Cannot save a {0} without a {1}." },
		    { "2005", "Error logging database event." },
		    { "2006", "Error encountered while deleting {0}. {1} rows changed"+
		    	      " in the database." },
		    { "2007", "Loading JDBC driver: {0}." },
		    { "2008", "Table not recognized: {0}." },
		    { "2009", "Error while inserting document {0}." },
		    { "2010", "Inserting content for document {0}." },
		    { "2011", "Error while querying documents: {0}." +
		    	      " Original SQL: {1}." },
		    { "2012", "Inserting field definition failed." },
		    { "2013", "Doc {0} is of type {1} ({2})." },
		    { "2014", "Releasing pooled DB connection." },
		    { "2015", "Selecting all the BizDocType definitions." },
		    { "2016", "An attempt was made to access the SQL statement {0}, which"+
		    	      " was not defined in the configuration file." },
		    { "2017", "User status for {0} ==> {1}." },
		    { "2018", "{0}: unknown or deleted attribute {1} is ignored." },
		    { "2019", "System status for {0} ==> {1}." },
		    { "2020", "Selecting all BizDocAttribute definitions" },
		    { "2021", "Got attribute {0} ({1})." },
		    { "2022", "Error selecting types for attribute {0}." },
		    { "2023", "Error redefining type {0} ({1})" },
		    { "2024", "No relationships on doc {0}." },
		    { "2025", "Relating docs: {0} ==> {1} ({2})." },
		    { "2026", "An attempt was made to save an extended field with an "+
		    	      "unsupported data type. Name={0}, Data type={1}." },
		    { "2027", "Could not update type {0} for attribute {1}." },
		    { "2028", "Deserializing type: {0} bytes (byte[]->BizDocType)" },
		    { "2029", "The database has no version information. Either it "+
		    	      "has not been initialized, or it has been changed to "+
		    	      "an invalid state by an external process." },
		    { "2030", "Doc {0} has {1} bytes of content." },
		    { "2031", "No model version information was available from the"+
		    	      " database." },
		    { "2032", "Integration Server User: {0}" },
		    { "2033", "{1} relationships on doc {0}." },
		    { "2034", "Inserting type {0} ({1})." },
		    { "2035", "Inserting the new attrib. correlations for type {0}." },
		    { "2036", "Unsupported encoding {0} declared in the TN config file (tn.store.encoding)." },
		    { "2037", "The model version specified (tnmv:) seems to be missing from"+
		        " the dbops.sql file in your WmTN package. Check the file and try again." },
		    { "2038", "Inserting {0} into BizDocAttribute definitions." },
		    { "2039", "There was an error while reading the dbops.sql file in your WmTN package."+
		        " The original error message was: {0}." },
		    { "2040", "Error encountered while updating {0}. {1} rows changed in the database." },
		    { "2041", "Error while redefining attribute {0} ({1})." },
		    { "2042", "Error encountered while updating {0}. {1} rows changed in the database for {2}." },
		    { "2043", "Checking for webMethods doc ID {0}." },
		    { "2044", "" },
		    { "2045", "No SQL warnings." },
		    { "2046", "{0} ({1})" },
		    { "2047", "No extended fields were deleted for group {0} (partnerID={1})." },
		    { "2048", "Serializing type {0} (BizDocType->byte[])" },
		    { "2049", "New document type {0} ({1}) created. Instance of {2}. Deleted? {3}" },
		    { "2050", "Rolling back transaction; data might be lost." },
		    { "2051", "Unable to insert binary object (partnerID={0})." },
		    { "2052", "Reported data model version in database: {0}.{1}." },
		    { "2053", "Got type {0} ({1})." },
		    { "2054", "Data for column {0} will not fit. So, truncating it from {1} characters to {2} characters." },
		    { "2055", "Updated document type." },
		    { "2056", "Inserted new document type." },
		    { "2057", "Updating type {0} ({1})." },
		    { "2058", "Allocating pooled DB connection." },
		    { "2059", "Updating {0} in BizDocAttribute definitions." },
		    { "2060", "Checking for docs w/ document ID {0}, sender {1}." },
		    { "2061", "Error initializing type cache." },
		    { "2062", "Invalid or unsupported RDBMS vendor: {0}." },
		    { "2063", "Querying document store." },			
		    { "2064", "There was an error interpreting the model version specifier (tnmv:) "+
		    	      "in the dbops.sql file in your WmTN package.  The original error message was: {0}." },
		    { "2065", "" },
		    { "2066", "The main connection to the data store has not been initialized."+
		    	      " Check the Trading Networks JDBC connection pool." },
		    { "2067", "Extended field (fieldID={0}) not deleted (partnerID={1})." },
		    { "2068", "Querying delivery {0} store." },
		    { "2069", "Error while defining type {0} ({1})." },
		    { "2070", "Checking the data model version information." },
		    { "2071", "Reported data model version in dbops.sql: {0}.{1}." },
		    { "2072", "Retrieving doc {0} from data store." },
		    { "2073", "Inserting doc {0} into data store." },
		    { "2074", "Connection released twice." },
		    { "2075", "Full message: {0}." },
		    { "2076", "Deserializing processing rule: {0} bytes (byte[]->ProcessingRule)." },
		    { "2077", "{0} = {1}" },
		    { "2078", "Updated document type {0} ({1}).  Deleted? {2}." },
		    { "2079", "More than one extended field (fieldID={0}) removed in a single"+
		    	      " delete operation (partnerID={1})." },
		    { "2080", "Retrieving content for doc {0}." },
		    { "2081", "" },
		    { "2082", "Selecting attribute correlations for type {0}." },
		    { "2083", "Inserted with {0} bytes of content." },
		    { "2084", "Related partner: {0}" },
		    { "2085", "Cannot change a {0} without a {1}." },
		    { "2086", "Deleting attribute correlations for type {0}." },
		    { "2087", "Saved {0} processing rules." },
		    { "2088", "Error while defining attribute {0} ({1})." },
		    { "2089", "Trading Networks could not retrieve data from your database. Go to "+
		    	      "the JDBC Pools page in the Integration Server Administrator and make"+
		    	      " sure your database URL, user name, and password are set correctly."+
		    	      " Also make sure you created the Trading Networks database tables as"+
		    	      " described in the webMethods Installation Guide." },
		    { "2090", "Doc {0} is of UNKNOWN type {1}." },
		    { "2091", "Creating new DB connection." },
		    { "2092", "Serializing processing rule {0} (ProcessingRule->byte[])." },
		    { "2093", "Data store URL: {0}" },
		    { "2094", "Initializing attribute cache, ID={0}." },
		    { "2095", "Column length: {0} = {1}." },
		    { "2096", "Document {0} from this sender was not successfully stored"+
		    	      " in the data store.  The original exception message was: {1}." },
		    { "2097", "{0}" },
		    { "2098", "Brief message: {0}" },
		    { "2099", "{0} attribute correlations deleted for type {0}." },
		    { "2100", "Statement cache hit: {0}" },
		    { "2101", "Only envelope data was persisted for this document." },
		    { "2102", "" },
		    { "2103", "Error parsing column length {1} for column {0}." },
		    { "2104", "An attempt was made to access the SQL statement {0} before SQL"+
		    	      " statements were read from the disk." },
		    { "2105", "Changing status on document {0}." },
		    { "2106", "Document {0} has unknown or deleted attribute {1}; ignored." },
		    { "2107", "Updating type {0} for attribute {1}." },
		    { "2108", "Deleting from the event store." },
		    { "2109", "The following event could not be logged to the system database"+
		    	      " because of the preceding exception." },
		    { "2110", "Error decoding type {0}." },
		    { "2111", "Data store: {0} = {1}" },
		    { "2112", "Document type not saved. A document type with the name [{0}]"+
		    	      " already exists. Cannot have two document types with the same name but"+
		    	      " different IDs." },
		    { "2113", "Attribute cache initialized with {0} items." },
		    { "2114", "The system could not load the JDBC driver {0} for connection to the"+
		    	      " data store. Check the CLASSPATH setting and try again." },
		    { "2115", "Querying event store." },
		    { "2116", "Shutting down the embedded database." },
		    { "2117", "Document persisted." },
		    { "2118", "Related doc: {0}" },
		    { "2119", "Unknown or deleted attribute {0}." },
		    { "2120", "Error initializing attribute cache." },
		    { "2121", "An exception occurred while inserting an extended field for"+
		    	      " partner {0}. Assuming this row has already been added for an earlier"+
		    	      " instance of a repeating profile group and is safe to ignore (field"+
		    	      " id={1}, field name={2}). {3}" },
		    { "2122", "Type cache initialized with {0} items." },
		    { "2123", "Initializing type cache, ID={0}." },
		    { "2124", "SQL State: {0} ...Error Code: {1} ...Message: {2}" },
		    { "2125", "No data store URL specified; check system property {0}." },
		    { "2126", "Polling doc store for documents destined for {0}." },
		    { "2127", "Error encountered while updating Contact. {0} rows changed in "+
		    	      "database for {1} {2}." },
		    { "2128", "Inserting queue {0} in the database." },
		    { "2129", "Updating queue {0} in the database." },
		    { "2130", "Deleting queue {0} from the database." },
		    { "2131", "Could not find doc {0}; no document type {1}." },
		    { "2132", "Could not archive documents." },
		    { "2133", "Could not delete archived documents." },
		    { "2134", "Could not delete documents." },
		    { "2135", "Could not queue documents." },
		    { "2136", "Could not poll documents." },
		    { "2137", "Could not accept document." },
		    { "2138", "Could not query the event table." },
		    { "2139", "Could not delete the events." },
		    { "2140", "Could not instantiate document {0}." },
		    { "2141", "Could not check uniqueness {0}." },
		    { "2142", "Could not get the user status." },
		    { "2143", "Could not insert the new document." },
		    { "2144", "Could not change status for {0}." },
		    { "2145", "One of (fromdoc,todoc) must be persisted." },
		    { "2146", "Could not relate {0} and {1}." },
		    { "2147", "Could not get rels: doc={0}, gr={1}." },
		    { "2148", "The following exceptions occurred:" },
		    { "2149", "Database error while fetching all types: {0}." },
		    { "2150", "Database error while adding type {0}: {1}." },
		    { "2151", "Encoding error while putting type {0}: {1}." },
		    { "2152", "Database error while updating type {0}: {1}." },
		    { "2153", "Encoding error while updating type {0}: {1}." },
		    { "2154", "Cannot aggregate STRING attributes." },
		    { "2155", "Use the one-arg Embedded.init method." },
		    { "2156", "{0} needs a value." },
		    { "2157", "Bad value for {0}: {1}." },
		    { "2158", "No more exceptions." },
		    { "2159", "" },
		    { "2160", "Could not queue document for delivery (id={0})." },
		    { "2161", "Deleted delivery tasks from the database." },
		    { "2162", "Trading Networks database pool is not configured. Please configure"+
		    	      " a database pool for functional alias \"TN\" and restart the WmTN package." },
		    { "2163", "" },
		    { "2164", "Error while logging an activity entry to the audit sub system."+
		    	      " The exception message is : {0}." },
		    { "2165", "Error while reading the database configuration. The exception"+
		    	      " message is : {0}." },
		    { "2166", "" },
		    { "2167", "" },
		    { "2168", "Trading Networks database pool is not configured properly."+
		    	      " Make sure that a valid database pool is assigned for functional"+
		    	      " alias \"TN\" and restart the WmTN package." },
		    { "2169", "Unable to locate the database configuration information."+
		    	      " File {0} does not exist." },
		    { "2170", "Trading Networks database pool is not configured properly."+
		    	      " Make sure that a valid database pool is assigned to functional"+
		    	      " alias \"TN\" and try again." },
		    { "2171", "WARNING: A connection was returned to the connection pool"+
		    	      " with autoCommit = false. This may indicate some changes to the"+
		    	      " database were not committed properly. The changes will be rolled"+
		    	      " back. Stack trace {0}" },
		    { "2172", "Database appears to be initialized with init.xml. "+
		    	      "Skipping import of init.xml." },
		    { "2173", "Database does not seem to have the init.xml data. Importing init.xml..." },
		    { "2174", "Unable to import init.xml due to exception message: {0}. "+
		    	      "Manually import init.xml as described in the Installation Guide." },
		    { "2175", "The database connection pool associated with TN should allow at"+
		    	      " least 2 connections. Your TN pool is currently configured with a"+
		    	      " maximum of {0} connections. Aborting TN startup. Please increase"+
		    	      " your TN database pool maximum and restart the server." },
		    { "2176", "Retrieving related documents for document ID {0}." },
		    { "2177", "Accepting document {0} as POLLED for receiver {1}.  Error={2}" },
		    { "2178", "Retrieving document types that use attribute {0}." },
		    { "2179", "Archiving documents received before {0}." },
		    { "2180", "Database error while deleting document type {0}: {1}." },
		    { "2181", "A BizDocType with this name already exists: {0}." },
		    { "2182", "Inserting processing rule {0} at rule index {1}." },
		    { "2183", "Updating processing rule {0}." },
		    { "2184", "The profile field definition \"{0}\" already exists with a different ID.  "+
		    	      "The field definition was not imported." },
		    { "2185", "An IDType with a key of \"{0}\" already exists with a different ID description.  "+
		    	      "The IDType \"{1}\" was not imported.  You will need to directly edit the IDType table in "+
		    	      "your database to correct this problem." },
		    { "2186", "Could not update comments for document {0}."},
		    { "2187", "Data store using encoding {0}." },
		    { "2188", "Selecting attributes for {0}."},
		    { "2189", "{0} ({1}) = {2}" },
		    { "2190", "No such attribute: {0}" },
		    { "2191", "Inserting attributes for document {0}." },
		    { "2192", "Updating attributes for document {0}." },
		    { "2193", "Deleted {1} attributes for document {0}." },
		    { "2194", "Deleted {1} array attribute values for document {0}." },
		    { "2195", "Updating system attributes for document {0}." },
		    { "2196", "Changing repeat number on document {0}." },
		    { "2197", "Could not change the repeat number for {0}." },
		    { "2198", "Loading routing statuses from the database."},
		    { "2199", "Error encountered while reading routing status from the database. Exception message: {0}."},
		    { "2200", "Error encountered while reading USER status from the database. Exception message: {0}."},
		    { "2301", "An exception occurred while listing the document attributes."},
		    { "2302", "Attribute search retrieved {0} items."},
		    { "2303", "Exception encountered while getting TN assets dependency."},
		    { "2304", "Exception encountered while exporting TN assets.The exception message is : {0}."},
		    { "2305", "Exception encountered while importing TN assets.The exception message is : {0}."},
		    { "2306", "The import data file name is null or empty."},
		    { "2307", "The import data file {0} does not exist."},
		    { "2308", "The import file does not contain valid data."},
		    
		    { "2265", "The main connection to the data store has not been initialized."+
		    	      " Check the Trading Networks Archival JDBC connection pool." },
		    { "2201", "Allocating pooled TN Archive DB connection." },
		    { "2202", "WARNING: A connection was returned to the TN Archive Connection pool"+
		      			    	      " with autoCommit = false. This may indicate some changes to the"+
		      			    	      " database were not committed properly. The changes will be rolled"+
		      			    	      " back. Stack trace {0}." },
		    { "2203", "The main connection to the TN Archive Data store has not been initialized."+
		      			    	      " Check the Trading Networks Archive JDBC connection pool." },
		    { "2204", "Trading Networks Archival database pool is not configured properly."+
		      			    	      " Make sure that a valid database pool is assigned for the "+
		      					      "functional alias \"TN Archive\" and restart the WmTN package." },
		    
		    { "2205", "Trading Networks could not retrieve data from your TN Archive database. "+
		      			    	      "Go to the JDBC Pools page in the Integration Server Administrator"+
		      			    	      " and make sure your database URL, user name, and password are set"+
		      			    	      " correctly. Also, make sure you created the Trading Networks"+
		      			    	      " Archive database tables as described in the webMethods Installation Guide." },
		    { "2206", "Remote Database link for TN Archive Pool appears to be initialized. "+
		      			    	      		      "Skipping creating the same." },
		    { "2207", "Remote Database link for TN Archive Pool has not been "+
		      			    	      		      "initialized. Creating the remote DB Link..." },
		    { "2208", "Unable to create Database link to TN Archival DB due to exception message: {0}." },
		    		
		    { "2209", "Invalid or unsupported RDBMS vendor for TN Archival Functional Alias: {0}." },
		    { "2210", "TN Archival Database type should be of the same type as TN Live Database type. In this case "+
		    	          "the TN Archival is of type ({0}) and TN Live DB of type ({1})." },		
		    { "2266", "Syncing the data in dependent tables in the TN Archival functional alias." },
		    { "2211", "Error while syncing the data in dependent tables in the TN Archival functional alias because of exception - {0}." },
		    { "2212", "A scheduled archival service with this name already exists." },
		    { "2213", "The schedule is empty. It has been ignored." },
		    { "2214", "The schedule has no schedule type. It has been ignored." },
		    { "2215", "Unable to save scheduled archive service \"{0}\"."},
		    { "2216", "Inserting scheduled archiving service {0} in the database."},
		    { "2217", "Updating scheduled archiving service {0} in the database."},
		    { "2218", "Deleting scheduled archiving service {0} from the database." },
		    { "2219", "Selecting a Archival Service." },
		    
		    { "2220", "Interval is required." },
		    { "2221", "Interval is not a valid integer."},
		    { "2222", "Interval must be greater than zero." },
		    { "2223", "The scheduled {0} is invalid. Format must be YYYY/MM/DD." },
		    { "2224", "The scheduled {0} is invalid. Format must be hh:mm:ss." },
		    { "2225", "date" },
		    { "2226", "start date" },
		    { "2227", "end date" },
		    { "2228", "time" },
		    { "2229", "start time" },
		    { "2230", "end time" },
		    { "2231", "The scheduled delivery date/time is in the past." },
		    { "2232", "If an end time is supplied, an end date must also be supplied." },
		    { "2233", "End date/time is in the past." },
		    { "2234", "End date/time is before start date/time." },
		    { "2235", "Could not construct a valid timestamp from this schedule. "+
		    			 "Dates must be in YYYY/MM/DD format and times must be in hh:mm:ss format." },
		    { "2236", "Delivery schedule dates must be in the format \"YYYY/MM/DD\" and"+
		    				 " times must be in the format \"hh:mm:ss\"." },
		    
		    { "2237", "Scheduled a task to archive documents for Scheduled Archive Service {0}." },
		    { "2238", "Cancelled the scheduled task that archives documents for Scheduled Archive Service {0}." },
		    { "2239", "Suspended the scheduled task that archives documents for Scheduled Archive Service {0}." },
		    { "2240", "Resumed the scheduled task that archives documents for Scheduled Archive Service {0}." },
		    { "2241", "Updated the scheduled task that archives documents for Scheduled Archive Service {0}." },
		    { "2242", "Scheduled Archival Services." },
		    { "2243", "The scheduled archival service \"{0}\" does not exist."},
		    { "2244", "Unable to remove scheduled archival service \"{0}\"." },
		    { "2245", "Archival Settings." },
		    { "2246", "Unable to update scheduled archival service \"{0}\"." },
		    
		    { "2247", "Scheduled Service for Data Synchronization of dependent data from Live to Archive DataSchema." },
		    { "2248", "Scheduled task to synchronize the dependent data across TN live and TN archive dataschemas." },
		    { "2249", "Oracle Table gets skewed on repetitive deletes. After delete Statistics of Table is regenerated." },
		    
		    { "2250", "Scheduled a task to invite partners for Onboarding using invitation - \"{0}\"." },
		    { "2251", "Cancelled the scheduled task that invites partners for Onboarding using invitation - \"{0}\"." },
		    { "2252", "Suspended the scheduled task that invites partners for Onboarding using invitation - \"{0}\"." },
		    { "2253", "Resumed the scheduled task that invites partners for Onboarding using invitation - \"{0}\"." },
		    { "2254", "Updated the scheduled task that invites partners for Onboarding using invitation - \"{0}\"." },
		    { "2255", "InviteID cannot be null for sending the invitations." },
		    { "2256", "No Invitation available with InviteID - \"{0}\"." },
		    { "2257", "No partners associated with the Invitation - \"{0}\"." },
		    { "2258", "The SMTP URL has not been set." },
		    { "2259", "\nQuestionnaire URL:" },
		    { "2260", "\nUser Name: {0}" },
		  	{ "2261", "\nNote: Initially the password is the same as your user name."+
		  			" Once you change the password, ensure to use the new password while logging "+
		              "in to the above URL." },  	    
		    { "2262", "Processing of invitation failed. {0}"},
		    { "2263", "User not created for the partner." },
		    { "2264", "Updating the partner status to Invited has failed." },

		    { "3001", "Persistence Service Failed." },
		    { "3002", "An error occurred while trying to insert this document into"+
		    	      " the database. The original error message was: {0}." },
		    { "3003", "Document {0} (from {1}) persisted." },
		    { "3004", "System status is {0}; user status is {1}." },
		    { "3005", "Status changed." },
		    { "3006", "No errors to insert for doc {0}." },
		    { "3007", "Non-unique ID(s) detected." },
		    { "3008", "This document is not unique. It matched {0} existing documents"+
		    	      " in the database." },
		    { "3009", "" },
		    { "3010", "" },
		    { "3011", "Related to {0} ({1})." },
		    { "3012", "Inserting {0} errors for doc {1}." },
		    { "3013", "This document is related to {0} as a {1}." },
		    { "3014", "Document content is not persisted. This perform this operation." },
		    { "3015", "Could not get the document bytes." },
		    { "3016", "No such document: {0}." },
		    { "3017", "An error occurred while trying to insert document "+
		    	      "(doc id = {0}, sender id = {1}) into the database." },
		    { "3018", "Invalid duplicate checking service." },
		    { "3019", "The BizDocType refers to a non-existent duplicate checking service: {0}.  "+
		    	      "It may have been renamed, disabled, or deleted." },
		    { "3020", "Duplicate document detected." },
		    { "3021", "Repeat Number is {0}." },
		    { "3022", "Repeat Number changed." },
		    { "3023", "No such documents: {0}." },
		    { "3024", "Could not instantiate documents {0}." },
		    { "3025", "Error occurred while reinitializing Trading Networks JDBC connection pool in Integration Server." },
		    { "3026", "Successfully reinitialized the Trading Networks JDBC connection pool." },
		    { "3027", "TPA with id {0} is locked" }
	};

	/**
	 * Returns the static array itself, not a copy, so every instance of the bundle reads the same
	 * rows. ListResourceBundle calls this lazily, on the first getString, getObject or getKeys,
	 * and stores the rows in its own map. After that first call, lookups use the map rather than
	 * this array. Putting a null key or value in a row would make that first load fail with
	 * NullPointerException, so each row must hold two non-null elements.
	 */
	@Override
	public Object[][] getContents() {
		// A worked example shows how a caller uses a row. getString("1009") returns "Archiving
		// done; archived {0} docs, deleted {1} docs.", and MessageFormat.format with the arguments
		// 12 and 3 produces "Archiving done; archived 12 docs, deleted 3 docs.". Number arguments
		// are formatted with the locale's grouping, so in an English locale 1200 prints as
		// "1,200". A pattern with no placeholders, such as the one for "2003", comes back
		// unchanged from format, except that any doubled apostrophes are reduced to single ones.
		return contents;
	}

}
