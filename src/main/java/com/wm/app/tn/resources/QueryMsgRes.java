/*
 * Supplies English message texts for the document and task query services, keyed by numeric
 * strings. Rows 1001 to 1016 cover query input checks. Rows 2001 to 2104 cover query results,
 * document and task detail retrieval, related documents, process monitoring, and bulk actions such
 * as resubmit, reprocess, stop, restart, delete and reassign. Rows 9001 and 9002 cover a generic
 * prompt and a missing result page. ListResourceBundle turns the static table into a key-to-text
 * map on the first lookup, and callers fetch a text by key and fill its numbered placeholders.
 * Keys need to be unique only within this class, since each bundle class is its own namespace.
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * The whole lookup path comes from ListResourceBundle. getString and getObject search the map
 * built from contents, then any parent bundle, and throw MissingResourceException when no bundle
 * holds the key. A locale-specific subclass loaded under the same base name would be consulted
 * first, and any key it lacks would fall back to this class through the parent chain. Every value
 * here is a String, so the String cast in getString succeeds for each key.
 */
public class QueryMsgRes extends ListResourceBundle {
  /**
   * Returns the static array itself. ListResourceBundle reads it once, under its own lock, to
   * build the lookup map, taking element 0 of each row as the String key and element 1 as the
   * value. A null in either position makes that load throw NullPointerException. If two rows ever
   * shared a key, the later row's text would win. The comma after the last row is legal in a Java
   * array initializer and adds no row.
   */
  public Object[][] getContents() { return contents; }

  /**
   * Formatted with java.text.MessageFormat and the arguments "D1" and "Done", key 2046 gives: User
   * status for document D1 has been changed to 'Done'. This is because a doubled apostrophe is
   * emitted as one literal quote, and 2077 quotes its argument the same way. Some texts repeat
   * under two keys, such as 2051 and 2053, or 2079 and 2100. Each key is looked up on its own, so
   * editing one text leaves the other unchanged. MessageFormat ignores arguments beyond the
   * highest placeholder, and a placeholder with no matching argument stays as literal {n} in the
   * output.
   */
  static final Object[][] contents = {
    {"1001", "Invalid or missing page number."},
    {"1002", "id is required."},
    {"1003", "confirm is required; specify yes/no."},
    {"1004", "Invalid time interval {0} for query."},
    {"1005", "Unknown attribute ID: {0}."},
    {"1006", "Unknown attribute name: {0}."},
    {"1007", "Unknown op: {0}."},
    {"1008", "Invalid entry type {0} for event."},
    {"1009", "Invalid time interval {0} for query"},
    {"1010", "Invalid timeCreated interval {0} for query"},
    {"1011", "Invalid lastUpdated interval {0} for query"},
    {"1012", "Requested page is not available"},
    {"1013", "Unable to retrieve page. Operation timed out."},
    {"1014", "Query execution failed."},
    {"1015", "External ID value is required."},
    {"1016", "fieldId[{0}] is null or empty."},

    {"2001", "Illegal query type: {0}."},
    {"2002", "pageNumber should be a positive integer."},
    {"2003", "A valid pageNumber is required."},
    {"2004", "{0} is required."},
    {"2005", "Got null query result data for queryId={0}, page={1}."},
    {"2006", "Got null row at index {0}."},
    {"2007", "No result(s)."},
    {"2008", "Can not retrieve task {0}."},
    {"2009", "Got null biz doc attribute for name={0}"},
    {"2010", "User does not have adequate privilege to obtain requested data."},
    {"2011", "Bizdoc with internal id={0} does not exist."},
    {"2012", "Null bizdoc retrieved for internal id = {0}."},
    {"2013", "Can not parse {0}: {1}."},
    {"2014", "Illegal displaySize: {0}."},
    {"2015", "Retrieved null bizdoc for docId={0}."},
    {"2016", "Got null doctype for docId={0}."},
    {"2017", "Retrieved null content part for document id = {0}, part name = {1}."},
    {"2018", "Unsupported encoding: {0}."},
    {"2019", "{0} encountered execution error. "},

    /* Attempt to get related document(s) for a given document error. */
    {"2020", "Bad releated {0} for document {1}: null or empty string."},
    {"2021", "Bad relationship, neither fromDoc nor toDoc equals docId: docId = {0}, fromDoc = {1}, toDoc = {2}."},
    {"2022", "Can not get information for related document {0}."},

    /* General task query error. */
    {"2023", "Retrieved more than one task detail for taskId={0}."},
    {"2024", "Retrieved null task detail data for taskId={0}."},

    {"2025", "chunkName is empty string."},

    /* Resubmit error. */
    {"2026", "{0} encountered null or empty internalDocIDs[{1}], this document was not resbumitted."},
    {"2027", "{0} encountered error resubmitting internalDocIDs[{1}] = {2}."},
    {"2028", "{0} encountered error while resubmitting following internalDocIDs: {1}. Access denied, as user {2} doesn't have permission to resubmit these documents."},
    {"2029", "{0} document(s) are being resubmitted ..."},

    /* Reprocess error. */
    {"2030", "{0} encountered null or empty internalDocIDs[{1}], this document was not reprocessed."},
    {"2031", "{0} encountered error reprocessing internalDocIDs[{1}] {2}."},
    {"2032", "{0} encountered error while reprocessing following internalDocIDs: {1}. Access denied, as user {2} doesn't have permission to reprocess these documents."},
    {"2033", "{0} document(s) are being reprocessed ..."},

    /* Stop task error. */
    {"2034", "{0} encountered null or empty taskIDs[{1}] {2}, this task was not stopped."},
    {"2035", "{0} encountered error stopping taskIDs[{1}] {2}."},
    {"2036", "{0} encountered error while stopping following tasks: {1}. Access denied, as user {2} doesn't have permission to stop these tasks."},
    {"2037", "{0} task(s) are being stopped ..."},

    /* Restart task error. */
    {"2038", "{0} encountered null or empty taskIDs[{1}], this task was not restarted."},
    {"2039", "{0} encountered error restarting taskIDs[{1}] {2}."},
    {"2040", "{0} encountered error while restarting following tasks: {1}. Access denied, as user {2} doesn't have permission to restart these tasks."},
    {"2041", "{0} task(s) are being restarted ..."},

    /* Delete task error. */
    {"2042", "{0} encountered null or empty taskIDs[{1}], this task was not deleted."},
    {"2043", "{0} encountered error deleting taskIDs[{1}] {2}."},
    {"2044", "{0} encountered error while deleting following tasks: {1}. Access denied, as user{2} doesn't have permission to delete these tasks."},
    {"2045", "{0} task(s) are being deleted ..."},

    /* Update user status error. */
    {"2046", "User status for document {0} has been changed to ''{1}''."},
    { "2047","{0} updated {1} user status."},
    { "2048","{0} encountered error while updating User Status for internalDocID {1}. Access denied, as user {2} doesn't have permission to change UserStatus for this document."},

    /* Update comments error. */
    {"2049", "{0} updated {1} comments."},
    {"2050", "{0} encountered error while updating comments for internalDocID {1}. Access denied, as user {2} doesn't have permission to edit comments for this document."},

    {"2051", "{0} activity log entries has been deleted."},
    {"2052", "{0} encountered error while deleting following ActivityLogIDs: {1}. Access denied, as user {2} doesn't have permission to delete these activity logs."},

    {"2053", "{0} activity log entries has been deleted."},
    {"2054", "{0} can not reassign task {1} to {2}."},
    {"2055", "{0} encountered error while reassigning following tasks. Access denied, as user {2} doesn't have permission to reassign these tasks."},
    {"2056", "{0} has reassigned {1} tasks to {2}."},

    {"2057", "ws.monitor.process.instance:getList returns null output."},
    {"2058", "{0} can not get instance information for conversationId {1}."},
    {"2059", "{0} retrieved {1} process instances."},
    {"2060", "{0} retrieved null instance at index 0 for conversationId {1}."},
    {"2061", "pub.monitor.process.model:getModelList returns null output."},
    {"2062", "{0} can not get modelTable information for conversationID {1}."},
    {"2063", "{0}  retrieved {1} process deploy versions."},
    {"2064", "{0} retrieved null modelTable at index 0 for conversationID {1}."},
    {"2065", "WmMonitor package is not enabled."},

    {"2066", "{0} can not submit document."},
    {"2067", "{0} encountered error retrieving submitted document from pipeline."},
    {"2068", "Document content has been modified and the modified document has been resubmitted. New document id is {0}."},
    { "2069","Document is a resubmission of modified original document {0}."},
    { "2070","The document has been resubmitted. Trading Networks has related the resubmitted document to the original document."},
    { "2071","{0} encountered error while modifying & resubmitting  following document {1}. Access denied, as user {2} doesn't have permission to modify and resubmit this document."},
    { "2072","{0} encountered execution error. "},

    {"2073", "{0}: {1}[{2}] ignored, {3}."},
    {"2074", "can not parse {0} to long number."},
    { "2075","null or empty field name"},
    { "2076","Invalid query column name: {0}."},
    { "2077","Invalid document attribute ''{0}''."},
    { "2078","Invalid whichQuery value ({0}) for PortalUtils.checkQueryColumnName()."},
    { "2079","Invalid value for {0}: null or empty."},
    { "2080","Invalid operator {0} for data type {1}."},
    { "2081","Invalid null value for {0}, corresponding operator is {1}."},
    { "2082","Illegal value for number query, {0}: {1}."},
    { "2083","Illegal value for date and time query, {0}: {1}."},
    { "2084","Unable to display the error message.  An internal error has occured.  Please contact customer support."},
    { "2085","Can not get related document information for docId={0}: null data returned"},
    { "2086","Invalid whichQuery value {0}."},
    { "2087","pageSize value not supplied, use default page size {0}."},
    { "2088","Invalid non-number value for queryInput/pageSize: {0}."},
    { "2089","queryInput/pageSize value is equal or less than 0."},
    { "2090","queryInput/criteria/dateRange/startDate {0} is after queryInput/criteria/dateRange/endDate {1}.},"},
    { "2091","Invalid null value for queryInput/sortOrder[{0}]."},
    { "2092","{0} queryInput/sortOrder[{1}]/columnName ({2}) is not valid, ignored this column for query sorting."},
    { "2093","Invalid null value for queryInput/criteria/fields[{0}]."},
    { "2094","Invalid null or empty queryInput/criteria/fields[{0}]/fieldName value."},
    { "2095","query criteria for field {0} already exists, additional criteria found at index {1}."},
    { "2096","Invalid value: {0} for queryInput/criteria/fields/isOrQuery."},
    { "2097","queryInput/criteria/fields[{0}]/criteria is null or 0-length."},
    { "2098","queryInput/criteria/fields[{0}]/criteria/dynamicCriteria[0]/simpleCriteria[{1}]."},
    { "2099","queryInput/criteria/fields[{0}]/criteria/"},
    { "2100","Invalid value for {0}: null or empty."},
    { "2101","{0} criteria can only be a list plus a dynamic profile query."},
    { "2102","Invalid value for {0}."},
    { "2103","Can not understand query {0}."},
    { "2104","Tasks {0} have been reassigned to {1}."},
    { "9001","Please supply required value."},
    { "9002","Error encountered while fetching search results, page {0} requested is not found for queryId={1}. Contact your administrator to optimize the configuration of the TNQueryResults cache."},
  };
}
