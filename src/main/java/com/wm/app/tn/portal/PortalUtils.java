/*
 * Static helpers for a portal service layer that check and shape database queries, build service
 * responses, package files and encode objects. A query object is first mapped to a numeric kind by
 * getWhichQuery. That kind drives the column-name checks in checkQueryColumnName and the
 * visibility flags set by setVisibleColumns, while validateOperator and validateOpValPair check
 * search criteria. Rejected columns become warning entries, which addToSvcResponse appends under
 * "info", "warning" or "error" keys of an IData response. Document content and export data are
 * written to a temp directory and zipped, and each temp file is registered with a lazily created
 * TempFileReaper. One shared static binary coder, with a shared buffer and holder IData, encodes
 * types, rules, agreements and IData values to bytes or Base64 text.
 */
package com.wm.app.tn.portal;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BDTypeAttributeQuery;
import com.wm.app.tn.db.BDTypeQuery;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.ComplexDocQuery;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.DeliveryJobQuery;
import com.wm.app.tn.db.EventQuery;
import com.wm.app.tn.db.InviteQuery;
import com.wm.app.tn.db.ProfileQuery;
import com.wm.app.tn.db.Query;
import com.wm.app.tn.db.SimpleDocQuery;
import com.wm.app.tn.db.TPAQuery;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocContentCacheMgr;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleMetaDataList;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.codec.Base64;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PortalUtils
{

    /**
     * Marker put in front of the Base64 text made by formatErrorMessage2; decodeErrorMessage2
     * decodes a message only when it starts with this marker and otherwise treats it as plain
     * text.
     */
    public static final String PREFIX      = "__@";

    /**
     * Together with FILENAME_SUFFIX this is appended to a reservation's soft reference to form the
     * file name of a large content part under the tspace location.
     */
    public static final String FILENAME_PREFIX = "DocRes";
    public static final String FILENAME_SUFFIX = ".dat";

    /**
     * Collects the ids of all document attributes. The cache is refilled on every call, so each
     * custom-column check sees current definitions. A refill failure is only logged, and the
     * listing then uses whatever the cache already holds.
     */
    private static Vector getAttribIdList()
    {

        try
        {
            BizDocAttributeStore.fillCache(true);
        }
        catch (DatastoreException de)
        {
            SystemLog2.logError(de);// just log
        }

        Enumeration e = BizDocAttributeStore.list(true);

        Vector attribIdList = new Vector();

        while (e.hasMoreElements())
        {

            BizDocAttribute attrib = (BizDocAttribute) e.nextElement();

            attribIdList.addElement(attrib.getId());

        }

        return attribIdList;

    }

    /**
     * Turns a string of epoch milliseconds into a Timestamp. A null string gives null, a
     * non-numeric string raises ServiceException, and the value is clamped into range before use.
     * For example "-5" becomes the epoch itself, and any value past the upper bound becomes that
     * bound.
     */
    public static Timestamp getTimestampFromLong(String time)
            throws ServiceException
    {

        if (time == null)
        {
            return null;
        }

        long l = 0;
        try
        {
            l = Long.parseLong(time);
        }
        catch (NumberFormatException nfe)
        {
            throw new ServiceException(SystemLog2.clientFormat(4, 2074,
                    new Long(l)));
        }

        if (l < 0)
        {
            l = 0;
        }

        if (l > 253402232400000L)
        {
            l = 253402232400000L;// Dec 31, 9999
        }

        return new Timestamp(l);

    }

    /**
     * Maps a query object to the kind code used across this class: 1 simple document, 2 event, 3
     * delivery job, 4 profile, 5 document type, 6 type attribute, 7 TPA, 8 invite. Any other class
     * yields 0, which checkQueryColumnName rejects and setVisibleColumns ignores.
     */
    public static int getWhichQuery(Query query)
    {

        int whichQuery = 0;

        if (query instanceof SimpleDocQuery)
        {
            whichQuery = 1;
        }
        else if (query instanceof EventQuery)
        {
            whichQuery = 2;
        }
        else if (query instanceof DeliveryJobQuery)
        {
            whichQuery = 3;
        }
        else if (query instanceof ProfileQuery)
        {
            whichQuery = 4;
        }
        else if (query instanceof BDTypeQuery)
        {
            whichQuery = 5;
        }
        else if (query instanceof BDTypeAttributeQuery)
        {
            whichQuery = 6;
        }
        else if (query instanceof TPAQuery)
        {
            whichQuery = 7;
        }
        else if (query instanceof InviteQuery)
        {
            whichQuery = 8;
        }

        return whichQuery;

    }

    /**
     * Convenience overload that derives the kind code from the query object and delegates to the
     * int overload.
     */
    public static void checkQueryColumnName(String name, Query query, String svcName)
            throws ServiceException
    {

        checkQueryColumnName(name, getWhichQuery(query), svcName);

    }

    /**
     * Accepts a column name only if it belongs to the given query kind; otherwise it throws
     * ServiceException. A null or empty name is always rejected. Names are compared
     * case-sensitively. svcName is not used in the checks.
     */
    public static void checkQueryColumnName(String name, int whichQuery, String svcName)
            throws ServiceException
    {

        if (name == null || name.length() == 0)
        {
            throw new ServiceException(SystemLog2.clientFormat(4, 2075));
        }

        // For document queries, a built-in column name passes. Any other name must be a known
        // document attribute id. Because isCustomAttribute throws for a name that is neither,
        // unknown names fail with its exception before the list lookup runs.
        if (whichQuery == 1)
        {

            if (!isCustomAttribute(name))
            {

                if (name.equals("DocTimestamp") || name.equals("DocID")
                        || name.equals("SenderID") || name.equals("ReceiverID")
                        || name.equals("ConversationID")
                        || name.equals("NativeID") || name.equals("DocTypeID")
                        || name.equals("GroupID")
                        || name.equals("RoutingStatus")
                        || name.equals("UserStatus") || name.equals("Comments")
                        || name.equals("JobStatus")
                        || name.equals("SenderProfileGroup")
                        || name.equals("ReceiverProfileGroup"))
                {

                    // all ok
                }
                else
                {

                    throw new ServiceException(SystemLog2.clientFormat(4, 2076,
                            name));

                }
            }
            else
            {

                // Re-reads the attribute list, which refills the cache, so checking many columns
                // repeats that refill once per custom column.
                if (getAttribIdList().contains(name))
                {
                    // all ok
                }
                else
                {
                    throw new ServiceException(SystemLog2.clientFormat(4, 2077,
                            name));
                }

            }

        }
        else if (whichQuery == 3)
        {

            // Delivery-job columns carry the "dj." or "d." prefixes exactly as listed; unprefixed
            // names fail here.
            if (name.equals("dj.JobType") || name.equals("d.ReceiverID")
                    || name.equals("d.SenderID") || name.equals("dj.JobStatus")
                    || name.equals("dj.ServiceName")
                    || name.equals("dj.QueueName") || name.equals("dj.DocID")
                    || name.equals("dj.JobID") || name.equals("dj.TimeCreated")
                    || name.equals("dj.TimeUpdated") || name.equals("dj.Retries")
                    || name.equals("dj.RetryLimit")
                    || name.equals("dj.RetryFactor") || name.equals("dj.ServerID")
                    || name.equals("dj.TimeToWait")
                    || name.equals("dj.TransportStatus")
                    || name.equals("dj.TransportStatusMessage")
                    || name.equals("dj.TransportTime"))
            {

                // all ok
            }
            else
            {

                throw new ServiceException(SystemLog2.clientFormat(4, 2076,
                        name));

            }

        }
        else if (whichQuery == 2)
        {

            if (name.equals("ActivityLogID") || name.equals("RelatedDocID")
                    || name.equals("EntryTimestamp")
                    || name.equals("EntryType") || name.equals("EntryClass")
                    || name.equals("BriefMessage")
                    || name.equals("RelatedPartnerID")
                    || name.equals("RelatedInstanceID")
                    || name.equals("RelatedStepID") || name.equals("B2BUser")
                    || name.equals("RelatedDocTypeID")
                    || name.equals("RelatedProcRuleID")
                    || name.equals("FullMessage"))
            {

                // all ok
            }
            else
            {

                throw new ServiceException(SystemLog2.clientFormat(4, 2076,
                        name));

            }

        }
        else if (whichQuery == 4)
        {

            // For profile queries both branches are empty, so any non-empty name is accepted.
            // Unknown names are later treated as extended fields by setVisibleColumns.
            if (name.equals("CorporationName") || name.equals("OrgUnitName")
                    || name.equals("GroupName") || name.equals("Status")
                    || name.equals("City") || name.equals("State_Province")
                    || name.equals("Zip_PostalCode") || name.equals("Country")
                    || name.equals("Username") || name.equals("ExternalIDs") 
                    || name.equals("keywords"))
            {

                // all ok

            }
            else
            {

                // dynamic arguments -- name is not checked here

            }

        }
        else if (whichQuery == 5)
        {

            if (name.equals("TypeID") || name.equals("TypeName")
                    || name.equals("TypeDescription") || name.equals("Deleted")
                    || name.equals("LastModified") || name.equals("Type")
                    || name.equals("ExtractedAttribute"))
            {

                // all ok

            }
            else
            {

                throw new ServiceException(SystemLog2.clientFormat(4, 2076,
                        name));

            }

        }
        else if (whichQuery == 6)
        {

            if (name.equals("AttributeName") || name.equals("AttributeID")
                    || name.equals("AttributeDescription")
                    || name.equals("AttributeType")
                    || name.equals("Deleted") || name.equals("Persist")
                    || name.equals("RelatedDocTypeID")
                    || name.equals("RelatedDocTypeName")
                    || name.equals("LastModified"))
            {

                // all ok

            }
            else
            {

                throw new ServiceException(SystemLog2.clientFormat(4, 2076,
                        name));

            }

        }
        else if (whichQuery == 7)
        {

            if (name.equals("TpaID") || name.equals("AgreementID")
                    || name.equals("DataSchema") || name.equals("Description")
                    || name.equals("ReceiverID") || name.equals("ReceiverName")
                    || name.equals("SenderID") || name.equals("SenderName")
                    || name.equals("LastModified")
                    || name.equals("SenderUnitName")
                    || name.equals("ReceiverUnitName") || name.equals("Status"))
            {

                // all ok

            }
            else
            {

                throw new ServiceException(SystemLog2.clientFormat(4, 2076,
                        name));

            }

        }
        else if (whichQuery == 8)
        {

            if (name.equals("InviteID") || name.equals("InviteName")
                    || name.equals("Status") || name.equals("Description")
                    || name.equals("CreatedUser") || name.equals("TemplateID")
                    || name.equals("PartnerID") || name.equals("ExpiryDate")
                    || name.equals("AlertDate") || name.equals("LastSent")
                    || name.equals("LastModified")
                    || name.equals("InviteDateField"))
            {

                // all ok

            }
            else
            {

                throw new ServiceException(SystemLog2.clientFormat(4, 2076,
                        name));

            }

        }
        else
        {

            // Reached for kind codes outside 1 to 8, including the 0 that getWhichQuery returns
            // for an unrecognised query class.
            throw new ServiceException(SystemLog2.clientFormat(4, 2078,
                    new Integer(whichQuery)));

        }

    }

    /**
     * Has three outcomes: false for one of the built-in document columns, true for a name found in
     * the attribute store, and a ServiceException for anything else. A name is therefore never
     * reported as "not custom" unless it is built in. A null name causes a NullPointerException at
     * the first equals call.
     */
    public static boolean isCustomAttribute(String name)
            throws ServiceException
    {

        boolean isCustomAttribute = false;

        if (name.equals("DocTimestamp") || name.equals("DocID")
                || name.equals("SenderID") || name.equals("ReceiverID")
                || name.equals("ConversationID") || name.equals("NativeID")
                || name.equals("DocTypeID") || name.equals("GroupID")
                || name.equals("RoutingStatus") || name.equals("UserStatus")
                || name.equals("Comments") || name.equals("JobStatus")
                || name.equals("SenderProfileGroup")
                || name.equals("ReceiverProfileGroup"))
        {

            isCustomAttribute = false;

        }
        else
        {
            BizDocAttribute attBean = BizDocAttributeStore.get(name, true);
            if (attBean != null)
            {
                isCustomAttribute = true; // we found a match
            }
            else
            {
                throw new ServiceException(SystemLog2.clientFormat(4, 2077,
                        name));
            }
        }

        return isCustomAttribute;

    }

    /**
     * Builds a result identifier from a fixed text and the next value of Counter, for example
     * "TNPortalQueryResults_" followed by that value.
     */
    public static String generateQueryId()
    {

        return "TNPortalQueryResults_" + Counter.next();

    }

    /**
     * Checks that an operator is allowed for a column data type and throws ServiceException when
     * it is not. For example "CONTAINS" passes for STRING but fails for NUMBER, and "BEFORE"
     * passes only for DATETIME. A data type not listed here accepts any non-empty operator.
     * dataType must not be null, since equals is called on it.
     */
    public static void validateOperator(String op, String posDesc,
            String dataType) throws ServiceException
    {

        if (op == null || op.length() == 0)
        {
            throw new ServiceException(SystemLog2.clientFormat(4, 2079, posDesc
                    + "operator"));
        }

        // The error text is formatted in advance so every data-type branch below throws the same
        // message.
        String errorMsg = SystemLog2.clientFormat(4, 2079, op, dataType);

        if (dataType.equals("STRING"))
        {
            if (!(op.equals("IS NULL") || op.equals("IS NOT NULL")
                    || op.equals("=") || op.equals("<>") || op.equals("CONTAINS")))
            {
                throw new ServiceException(errorMsg);
            }
        }
        else if (dataType.equals("NUMBER"))
        {
            if (!(op.equals("IS NULL") || op.equals("IS NOT NULL")
                    || op.equals("=") || op.equals("<>") || op.equals(">=")
                    || op.equals("<=") || op.equals(">") || op.equals("<")))
            {
                throw new ServiceException(errorMsg);
            }
        }
        else if (dataType.equals("DATETIME"))
        {
            if (!(op.equals("IS NULL") || op.equals("IS NOT NULL")
                    || op.equals("=") || op.equals("BEFORE") || op.equals("AFTER")))
            {
                throw new ServiceException(errorMsg);
            }
        }
        else if (dataType.equals("DATETIME LIST"))
        {
            if (!(op.equals("IS NULL") || op.equals("IS NOT NULL")))
            {
                throw new ServiceException(errorMsg);
            }
        }
        else if (dataType.equals("NUMBER LIST") || dataType.equals("STRING LIST"))
        {
            if (!(op.equals("IS NULL") || op.equals("IS NOT NULL")
                    || op.equals("INCLUDES") || op.equals("CONTAINS")))
            {
                throw new ServiceException(errorMsg);
            }
        }

    }

    /**
     * Checks the value that goes with an operator. IS NULL and IS NOT NULL ignore the value
     * entirely. Every other operator needs a non-null value. NUMBER and NUMBER LIST values must
     * parse as a double through I18NUtil, and DATETIME values must parse as a long. For example
     * "12.5" passes for NUMBER while "abc" fails. String values are not checked.
     */
    public static void validateOpValPair(String op, String val, String posDesc,
            String dataType) throws ServiceException
    {

        if (op == null || op.length() == 0)
        {

            throw new ServiceException(SystemLog2.clientFormat(4, 2080, posDesc
                    + "operator"));
        }

        if (op.equals("IS NULL") || op.equals("IS NOT NULL"))
        {

            // all is ok if is null/is not null -- value can be null or
            // whatever
            // (ignored)

        }
        else
        {

            // null has a special meaning, so don't allow it

            if (val == null)
            {
                throw new ServiceException(SystemLog2.clientFormat(4, 2081,
                        posDesc + "value", op));

            }
            else
            {

                if (dataType.equals("NUMBER") || dataType.equals("NUMBER LIST"))
                {
                    try
                    {
                        // The parsed number is discarded; the call serves only to raise
                        // ParseException for text that is not a number.
                        I18NUtil.parseDouble(val, true); // just checking...
                    }
                    catch (ParseException pe)
                    {
                        throw new ServiceException(SystemLog2.clientFormat(4,
                                2082, posDesc + "value", val));
                    }

                }

                else if (dataType.equals("DATETIME"))
                {
                    try
                    {
                        I18NUtil.parseLong(val, true);
                    }
                    catch (ParseException pe)
                    {
                        throw new ServiceException(SystemLog2.clientFormat(4,
                                2083, posDesc + "value", val));
                    }

                }
            }

        }

    }

    /**
     * Turns a Vector of criteria maps into rows of {operator, value}, read from the "operator" and
     * "value" keys. Each element must be a HashMap, and a missing key leaves null in that cell. A
     * null or empty Vector gives null rather than an empty array.
     */
    public static String[][] getOpValues(Vector criteria)
    {

        if (criteria == null || criteria.size() == 0)
        {
            return (String[][]) null;
        }

        String[][] opVal = new String[criteria.size()][2];
        // now getting operator and value HashMaps...
        Enumeration ce = criteria.elements();

        for (int i = 0; i < criteria.size(); i++)
        {

            HashMap hm = (HashMap) ce.nextElement();
            opVal[i][0] = (String) hm.get("operator");
            opVal[i][1] = (String) hm.get("value");
        }

        return opVal;

    }

    /**
     * Same walk as getOpValues but keeps only each criterion's "value"; a null or empty Vector
     * gives null.
     */
    public static String[] getAllValues(Vector criteria)
    {

        if (criteria == null || criteria.size() == 0)
        { 
            return null; 
        }

        String[] vals = new String[criteria.size()];

        // now getting values HashMaps...
        Enumeration ce = criteria.elements();

        for (int i = 0; i < criteria.size(); i++)
        {
            HashMap hm = (HashMap) ce.nextElement();
            vals[i] = (String) hm.get("value");
        }

        return vals;

    }

    /**
     * Extracts the value column from operator/value rows. A null input gives null, while an empty
     * input gives an empty array, unlike getAllValues, which returns null for empty input.
     */
    public static String[] getValuesFromOpVal(String[][] opVal)
    {

        if (opVal == null)
        {
            return null;
        }

        if (opVal.length == 0)
        { 
            return new String[]{}; 
        }

        String[] val = new String[opVal.length];

        for (int i = 0; i < opVal.length; i++)
        {
            val[i] = opVal[i][1];
        }

        return val;

    }

    /**
     * Returns a value only when there is exactly one row. Null, empty, and multi-row input all
     * give null, so callers cannot tell "no criterion" from "several criteria".
     */
    public static String getFirstValueFromOpVal(String[][] opVal)
    {

        if (opVal == null || opVal.length == 0)
            return null;
        else if (opVal.length > 1)
            return null;
        else
        {
            return opVal[0][1];
        }

    }

    /**
     * Filters requested return columns for a query kind. The result map holds "checkedColVec", a
     * Vector of the names that passed in their original order, and "svcResponse", the response
     * with one warning added per rejected column. Null or empty columns return an empty Vector and
     * the response unchanged.
     */
    public static HashMap getCheckedReturnCols(int whichQuery,
            String[] columns, IData svcResponse, String columnsName,
            String svcName)
    {

        HashMap data = new HashMap(2);
        Vector v = new Vector();

        data.put("checkedColVec", v);

        data.put("svcResponse", svcResponse);

        if (columns == null || columns.length == 0)
        {
            return data;
        }

        for (int i = 0; i < columns.length; i++)
        {

            try
            {
                PortalUtils.checkQueryColumnName(columns[i], whichQuery, svcName);
                v.addElement(columns[i]);

            }
            catch (ServiceException se)
            {
                // Records the rejection as a warning (type 1) with key "2073" and the column's
                // index. The loop then continues, so one bad column does not stop the others from
                // being checked.
                svcResponse = addToSvcResponse(svcResponse, 1, "2073",
                        SystemLog2.clientFormat(4, 2073, svcName, columnsName,
                                new Integer(i), se.getLocalizedMessage()), null);
            }

        }

        // Stored again because addToSvcResponse creates a new IData when the incoming response was
        // null, and the map must hold that new object.
        data.put("checkedColVec", v);
        data.put("svcResponse", svcResponse);

        return data;

    }

    /**
     * Appends one entry to the response array chosen by type: 0 info, 1 warning, 2 error. A null
     * response is replaced by a new IData, which is returned, so callers must use the return
     * value. The existing array is read, extended by one, and stored back under the same key in
     * place of the old one. Other type values leave the response contents unchanged.
     */
    public static IData addToSvcResponse(IData svcResponse, int type,
            String key, String msg, Throwable t)
    {

        IData[] newArr;

        if (svcResponse == null)
        {
            svcResponse = IDataFactory.create();
        }

        IDataCursor cur = svcResponse.getCursor();
        try
        {
            newArr = appendIData(getSvcResponseData(svcResponse, type),
                    formResponseData(key, msg, t));

            switch (type)
            {

                case 0:
                    if (cur.first("info"))
                    {
                        cur.delete();
                    }

                    cur.insertAfter("info", newArr);
                    break;

                case 1:
                    if (cur.first("warning"))
                    {
                        cur.delete();
                    }

                    cur.insertAfter("warning", newArr);
                    break;

                case 2:
                    if (cur.first("error"))
                    {
                        cur.delete();
                    }

                    cur.insertAfter("error", newArr);
                    break;
                default:
                    break;
            }

        }
        finally
        {
            if (cur != null)
            {
                cur.destroy();
            }
        }
        return svcResponse;

    }

    /**
     * Returns a new array with appendData added at the end, for example [a, b] plus c gives [a, b,
     * c]. A null or empty array gives a one-element array, and a null appendData returns the
     * original array as is.
     */
    private static IData[] appendIData(IData[] dataArray, IData appendData)
    {

        IData[] retArray = null;

        if (appendData == null)
        {
            return dataArray;
        }

        if (dataArray == null || dataArray.length == 0)
        {
            retArray = new IData[1];
            retArray[0] = appendData;
        }
        else
        {
            retArray = new IData[dataArray.length + 1];
            System.arraycopy(dataArray, 0, retArray, 0, dataArray.length);
            retArray[retArray.length - 1] = appendData;
        }

        return retArray;

    }

    /**
     * Reads the IData array stored under the key for the given type. It returns null when the
     * response is null, the key is absent, or the type is not 0, 1 or 2. The cursor is destroyed
     * on every path through finally.
     */
    private static IData[] getSvcResponseData(IData svcResponse, int type)
    {

        if (svcResponse == null)
        {
            return null;
        }

        IDataCursor cur = svcResponse.getCursor();
        try
        {

            IData[] value;

            switch (type)
            {

                case 0:
                    if (cur.first("info"))
                    {
                        value = (IData[]) cur.getValue();
                    }
                    else
                    {
                        return null;
                    }

                    break;

                case 1:
                    if (cur.first("warning"))
                    {
                        value = (IData[]) cur.getValue();
                    }
                    else
                    {
                        return null;
                    }

                    break;

                case 2:
                    if (cur.first("error"))
                    {
                        value = (IData[]) cur.getValue();
                    }
                    else
                    {
                        return null;
                    }

                    break;

                default:
                    return null;

            }

            return value;

        }
        finally
        {
            if (cur != null)
            {
                cur.destroy();
            }
        }

    }

    /**
     * Builds one response entry with "key", "message" and, when a throwable is given, "stack" text
     * from SystemLog2. Returns null if key or message is null or empty, and appendIData then adds
     * nothing.
     */
    public static IData formResponseData(String key, String msg, Throwable t)
    {

        if (key == null || key.length() == 0 || msg == null || msg.length() == 0)
        {
            return null;
        }

        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        try
        {
            cur.insertAfter("key", key);
            cur.insertAfter("message", msg);

            if (t != null)
            {
                cur.insertAfter("stack", SystemLog2.getStackTrace(t));
            }
        }
        finally
        {
            if (cur != null)
            {
                cur.destroy();
            }
        }
        return data;
    }

    /**
     * Sets which columns a query returns, based on its kind. For document queries, custom
     * attributes are shown through showAttribute and built-in columns through flags. Delivery-job
     * queries always show partner id and internal doc id, and event queries always show doc id and
     * full message; their other flags follow the list. Profile queries only ever switch flags on.
     * retCols must be non-null. Any name that isCustomAttribute rejects makes this method throw.
     * The same query object is returned.
     */
    public static Query setVisibleColumns(Query q, Vector retCols)
            throws ServiceException
    {

        int whichQuery = PortalUtils.getWhichQuery(q);

        Vector cols = new Vector();

        Enumeration en = retCols.elements();
        while (en.hasMoreElements())
        {

            String thisCol = (String) en.nextElement();

            // isCustomAttribute is only consulted for document queries; for other kinds every name
            // goes straight into cols.
            if (whichQuery == 1 && PortalUtils.isCustomAttribute(thisCol))
            {
                ((ComplexDocQuery) q).showAttribute(BizDocAttributeStore.get(
                        thisCol, true));

            }
            else
            {
                cols.addElement(thisCol);
            }

        }

        // Each built-in flag is set explicitly to true or false. A column missing from the list is
        // therefore hidden even if it was visible before, and the comparison is case-sensitive.
        if (whichQuery == 1)
        {

            ((ComplexDocQuery) q).setTimestampVisible(cols.contains("DocTimestamp"));
            ((ComplexDocQuery) q).setSenderVisible(cols.contains("SenderID"));
            ((ComplexDocQuery) q).setReceiverVisible(cols.contains("ReceiverID"));
            ((ComplexDocQuery) q).setMessageTypeVisible(cols.contains("DocTypeID"));
            ((ComplexDocQuery) q).setRoutingStatusVisible(cols.contains("RoutingStatus"));
            ((ComplexDocQuery) q).setUserStatusVisible(cols.contains("UserStatus"));
            ((ComplexDocQuery) q).setGroupIdVisible(cols.contains("GroupID"));
            ((ComplexDocQuery) q).setConversationIdVisible(cols.contains("ConversationID"));
            ((ComplexDocQuery) q).setDocumentIdVisible(cols.contains("NativeID"));
            ((ComplexDocQuery) q).setCommentsVisible(cols.contains("Comments"));
            ((ComplexDocQuery) q).setTaskStatusVisible(cols.contains("JobStatus"));
            ((ComplexDocQuery) q).setSenderProfileGroupVisible(cols.contains("SenderProfileGroup"));
            ((ComplexDocQuery) q).setReceiverProfileGroupVisible(cols.contains("ReceiverProfileGroup"));

        }
        else if (whichQuery == 3)
        {

            ((DeliveryJobQuery) q).setPartnerIdVisible(true);
            ((DeliveryJobQuery) q).setInternalDocIdVisible(true);
            ((DeliveryJobQuery) q).setServerIdVisible(cols.contains("dj.ServerID"));
            ((DeliveryJobQuery) q).setTimeCreatedVisible(cols.contains("dj.TimeCreated"));
            ((DeliveryJobQuery) q).setTimeUpdatedVisible(cols.contains("dj.TimeUpdated"));
            ((DeliveryJobQuery) q).setJobStatusVisible(cols.contains("dj.JobStatus"));
            ((DeliveryJobQuery) q).setTimeToWaitVisible(cols.contains("dj.TimeToWait"));
            ((DeliveryJobQuery) q).setRetriesVisible(cols.contains("dj.Retries"));
            ((DeliveryJobQuery) q).setRetryLimitVisible(cols.contains("dj.RetryLimit"));
            ((DeliveryJobQuery) q).setRetryFactorVisible(cols.contains("dj.RetryFactor"));
            ((DeliveryJobQuery) q).setTransportationStatusVisible(cols.contains("dj.TransportStatus"));
            ((DeliveryJobQuery) q).setStatusMessageVisible(cols.contains("dj.TransportStatusMessage"));
            ((DeliveryJobQuery) q).setTransportationTimeVisible(cols.contains("dj.TransportTime"));
            ((DeliveryJobQuery) q).setServiceNameVisible(cols.contains("dj.ServiceName"));
            ((DeliveryJobQuery) q).setJobTypeVisible(cols.contains("dj.JobType"));
            ((DeliveryJobQuery) q).setSenderIdVisible(cols.contains("d.SenderID"));
            ((DeliveryJobQuery) q).setQueueNameVisible(cols.contains("dj.QueueName"));

        }
        else if (whichQuery == 2)
        {

            ((EventQuery) q).setDocIdVisible(true);
            ((EventQuery) q).setFullMsgVisible(true);
            ((EventQuery) q).setTimestampVisible(cols.contains("EntryTimestamp"));
            ((EventQuery) q).setEventTypeVisible(cols.contains("EntryType"));
            ((EventQuery) q).setEventClassVisible(cols.contains("EntryClass"));
            ((EventQuery) q).setBriefMsgVisible(cols.contains("BriefMessage"));
            ((EventQuery) q).setPartIdVisible(cols.contains("RelatedPartnerID"));
            ((EventQuery) q).setInstIdVisible(cols.contains("RelatedInstanceID"));
            ((EventQuery) q).setStepIdVisible(cols.contains("RelatedStepID"));
            ((EventQuery) q).setB2BUserVisible(cols.contains("B2BUser"));
            ((EventQuery) q).setActivityLogIdVisible(cols.contains("ActivityLogID"));
            ((EventQuery) q).setDocTypeIdVisible(cols.contains("RelatedDocTypeID"));
            ((EventQuery) q).setRuleIdVisible(cols.contains("RelatedProcRuleID"));

        }
        else if (whichQuery == 5)
        {

            ((BDTypeQuery) q).setTypeIDVisible(cols.contains("TypeID"));
            ((BDTypeQuery) q).setTypeNameVisible(cols.contains("TypeName"));
            ((BDTypeQuery) q).setTypeVisible(cols.contains("Type"));
            ((BDTypeQuery) q).setTypeDescriptionVisible(cols.contains("TypeDescription"));
            ((BDTypeQuery) q).setDeletedVisible(cols.contains("Deleted"));
            ((BDTypeQuery) q).setTimestampVisible(cols.contains("LastModified"));

        }
        else if (whichQuery == 6)
        {

            ((BDTypeAttributeQuery) q).setAttributeNameVisible(cols.contains("AttributeName"));
            ((BDTypeAttributeQuery) q).setAttributeIDVisible(cols.contains("AttributeID"));
            ((BDTypeAttributeQuery) q).setAttributeDescriptionVisible(cols.contains("AttributeDescription"));
            ((BDTypeAttributeQuery) q).setAttributeTypeVisible(cols.contains("AttributeType"));
            ((BDTypeAttributeQuery) q).setTimestampVisible(cols.contains("LastModified"));
            ((BDTypeAttributeQuery) q).setDeletedVisible(cols.contains("Deleted"));
            ((BDTypeAttributeQuery) q).setPersistVisible(cols.contains("Persist"));

        }
        else if (whichQuery == 7)
        {

            ((TPAQuery) q).setAgreementIDVisible(cols.contains("AgreementID"));
            ((TPAQuery) q).setSenderIDVisible(cols.contains("SenderID"));
            ((TPAQuery) q).setSenderNameVisible(cols.contains("SenderName"));
            ((TPAQuery) q).setSenderUnitNameVisible(cols.contains("SenderUnitName"));
            ((TPAQuery) q).setReceiverIDVisible(cols.contains("ReceiverID"));
            ((TPAQuery) q).setReceiverNameVisible(cols.contains("ReceiverName"));
            ((TPAQuery) q).setReceiverUnitNameVisible(cols.contains("ReceiverUnitName"));
            ((TPAQuery) q).setStatusVisible(cols.contains("Status"));
            ((TPAQuery) q).setDataschemaVisible(cols.contains("DataSchema"));
            ((TPAQuery) q).setDescriptionVisible(cols.contains("Description"));
            ((TPAQuery) q).setLastModifiedVisible(cols.contains("LastModified"));
            ((TPAQuery) q).setTPAIDVisible(cols.contains("TpaID"));

        }
        else if (whichQuery == 8)
        {

            ((InviteQuery) q).setInviteIDVisible(cols.contains("InviteID"));
            ((InviteQuery) q).setInviteNameVisible(cols.contains("InviteName"));
            ((InviteQuery) q).setStatusVisible(cols.contains("Status"));
            ((InviteQuery) q).setCreatedUserVisible(cols.contains("CreatedUser"));
            ((InviteQuery) q).setExpiryTimeVisible(cols.contains("ExpiryDate"));
            ((InviteQuery) q).setAlertTimeVisible(cols.contains("AlertDate"));
            ((InviteQuery) q).setLastReminderTimeVisible(cols.contains("LastSent"));

        }
        else if (whichQuery == 4)
        {

            // Profile columns are matched case-insensitively. Both "Description" and "ExternalID"
            // switch on the same id flag, "PartnerID" shows the internal id, and any other name,
            // such as a custom field, is passed to setExtFldVisible.
            Enumeration en1 = retCols.elements();
            while (en1.hasMoreElements())
            {

                String column = (String) en1.nextElement();

                if (column.equalsIgnoreCase("CorporationName"))
                {
                    ((ProfileQuery) q).setCorporationVisible(true);
                }
                else if (column.equalsIgnoreCase("OrgUnitName"))
                {
                    ((ProfileQuery) q).setUnitVisible(true);
                }
                else if (column.equalsIgnoreCase("Description"))
                {
                    ((ProfileQuery) q).setIDVisible(true);
                }
                else if (column.equalsIgnoreCase("ExternalID"))
                {
                    ((ProfileQuery) q).setIDVisible(true);
                }
                else if (column.equalsIgnoreCase("Username"))
                {
                    ((ProfileQuery) q).setUsernameVisible(true);
                }
                else if (column.equalsIgnoreCase("GroupName"))
                {
                    ((ProfileQuery) q).setGroupVisible(true);
                }
                else if (column.equalsIgnoreCase("Status"))
                {
                    ((ProfileQuery) q).setStatusVisible(true);
                }
                else if (column.equalsIgnoreCase("City"))
                {
                    ((ProfileQuery) q).setCityVisible(true);
                }
                else if (column.equalsIgnoreCase("State_Province"))
                {
                    ((ProfileQuery) q).setStateVisible(true);
                }
                else if (column.equalsIgnoreCase("Zip_PostalCode"))
                {
                    ((ProfileQuery) q).setZipVisible(true);
                }
                else if (column.equalsIgnoreCase("Country"))
                {
                    ((ProfileQuery) q).setCountryVisible(true);
                }
                else if (column.equalsIgnoreCase("PartnerID"))
                {
                    ((ProfileQuery) q).setInternalIDVisible(true);
                }
                else
                {
                    ((ProfileQuery) q).setExtFldVisible(column, true);
                }

            }

        }

        // The query is changed in place; returning it only allows calls to be chained.
        return q;

    }

    /**
     * Resolves the tspace storage directory from the "watt.server.tspace.location" property. If
     * that is unset or empty, the JVM temp directory is used instead. The result always ends with
     * a separator so a file name can be appended directly.
     */
    private static String getTSpaceLocation()
    {
        String storageLocation = System.getProperty("watt.server.tspace.location");
        if (storageLocation == null || storageLocation.length() == 0)
        {
            storageLocation = System.getProperty("java.io.tmpdir");
        }
        if (!storageLocation.endsWith(java.io.File.separator)) 
        {
            return (storageLocation +java.io.File.separator);
        }
        else
        {
            return storageLocation;
        }
    }
    
    /*
     * Get Temp Directory
     * 
     */
    
     public static File getTempDir()
     {

        // Uses the "tn.tmpdir" property when set and tries to create that directory if it is
        // missing. If mkdirs fails without throwing, the configured directory is still returned.
        // An unset property or a SecurityException falls back to java.io.tmpdir, so a non-null
        // File is always returned.
        String path = System.getProperty("tn.tmpdir");
        File userDir = null;

        if (path != null && path.length() > 0)
        {
            userDir = new File(path);

            try
            {
               if (!userDir.exists()  || !userDir.isDirectory())
               {
                    userDir.mkdirs();
               }
            } catch(SecurityException ioe)
            {
                userDir = new File(System.getProperty("java.io.tmpdir"));  ///// DEFAULT
            }
        } else
        {
            userDir = new File(System.getProperty("java.io.tmpdir"));  ///// DEFAULT
        }
        return userDir;
     
     }
     
    /*
     * Return the name of the temp directory.
     * This routine will always return a path with a trailing slash. If the path
     *  cannot be formed, null is returned.
     */

    public static String getTempDirPath()
    {

        File dir = getTempDir();

        if (dir == null)
            return null;

        String path = dir.getAbsolutePath();

        // Appends a separator only when one is missing, for example "/var/tmp" becomes "/var/tmp/"
        // while "/var/tmp/" is returned as is.
        if (path != null)
        {
        	if (path.endsWith(java.io.File.separator))
                return path;
            else
        	    return path + java.io.File.separator;
        }

        return null;

    }

    /**
     * Returns a zip of a document's content parts named "tn_<docId>_content.zip" in the temp
     * directory. An existing non-empty file is reused without being rebuilt, so it acts as a cache
     * until the reaper removes it. IO failures during creation are wrapped in ServiceException.
     */
    public static File getContentZipFile(String docId) throws ServiceException
    {
        File zipFile = new File(getTempDir(), "tn_" + docId + "_content.zip");
        if (zipFile.exists() && zipFile.length() != 0)
        {
            // re-use existing file
        }
        else 
        {
            try
            {
                zipFile = createContentZipFile(zipFile, docId);
            }
            catch (IOException ioe)
            {
                throw new ServiceException(ioe);
            }
        }
        return zipFile;
    }
    
    /**
     * Loads the document with its content and writes each part into the zip under the part's name.
     * The reaper is created on first use, and the files it is given are the small-part temp files
     * and the finished zip.
     */
    private static File createContentZipFile (File zipFile, String docId) throws ServiceException, IOException
    {
        boolean deleteInputFile = true;
        TempFileReaper reaper = TempFileReaper.getTempFileReaper();
        if (reaper == null)
        {
            reaper = TempFileReaper.init();
        }
        String archive = null;
        // When the configuration selects archive queries, the document is read with the "Archive"
        // qualifier instead of null.
        if (Config.isMWSArchiveQuery())
        {
            archive = "Archive";
        }

        BizDocEnvelope doc = BizDocStore.getDocument(docId, true,null,null,archive);
        BizDocContentPart[] parts = doc.getContentParts();
        // A document without parts returns the File unchanged. No zip is written in that case, so
        // the returned path may not exist.
        if (parts == null || parts.length == 0)
        {
            return zipFile;
        }
        File[] partFiles = new File[parts.length];
        String[] entryNames = new String[parts.length];

        for (int i=0; i<parts.length; i++)
        {
            entryNames[i] = parts[i].getPartName();
            if (parts[i].isLargePart() == false)
            {
                // Small parts are written from memory to temp files named "tn_<docId>_<partName>".
                // fileInDir makes sure a part name cannot place the file outside the temp
                // directory.
                partFiles[i] = fileInDir(getTempDir(), "tn_" + docId + "_" + entryNames[i] );
                FileOutputStream fos = new FileOutputStream(partFiles[i]);
                try
                {
                    fos.write(parts[i].getBytes());
                } 
                finally
                {
                    if (fos != null) fos.close();
                    // Registered in finally so the temp file is tracked for cleanup even when the
                    // write fails.
                    reaper.addFile(partFiles[i].getAbsolutePath());
                }
            } 
            else
            {
                // Large parts are not copied; the zip reads them directly from their tspace file,
                // whose path comes from the part's reservation.
                partFiles[i] = new File(getContentPartFileNameFromTSpace(docId, parts[i]));
                // One large part turns off input deletion for all parts. This keeps the tspace
                // file, and any small-part temp files in the same zip are then left for the
                // reaper.
                deleteInputFile = false;
            }
        }
        // addToZip writes the zip to the same path and returns that File.
        zipFile = addToZip(zipFile, partFiles, entryNames, deleteInputFile);
        reaper.addFile(zipFile.getAbsolutePath());
        return zipFile;
    }

    /**
     * Zips one block of export bytes. Non-backend calls use a new name in the temp directory that
     * includes the current milliseconds. Backend calls name the zip after fileName in zipFilePath,
     * or in the temp directory when no path is given. An existing non-empty zip at the chosen path
     * is reused rather than rewritten.
     */
    public static File createExportBytesZipFile (byte[] data, String fileName, String zipFilePath,boolean backend) throws ServiceException
    {
    	File zipFile = null;
    	if(!backend){
    		zipFile = new File(getTempDir(), "tn_export" + System.currentTimeMillis()  + ".zip");
    	}else
    	{
    		//Creating zip file of data within the same location for backend export.
    		String zipfileName=null;
    		File zipFileDir=null;
    
        	// The zip name is the text before the first ".xml" or ".bin", so "orders.xml" gives
        	// "orders.zip". A name without either extension is used whole, so "orders.txt" gives
        	// "orders.txt.zip".
        	if(fileName != null && fileName.contains(".xml"))
        	{
        		zipfileName=fileName.split("\\.xml")[0];
        	} else if(fileName != null && fileName.contains(".bin"))
        	{
        		zipfileName=fileName.split("\\.bin")[0];
        	}
        	else zipfileName=fileName;
        	
        	if(zipFilePath == null)
        		zipFileDir=PortalUtils.getTempDir();
        	else
        		zipFileDir=new File(zipFilePath);
        	
    		zipFile = new File(zipFileDir, zipfileName + ".zip");
    	}
        if (zipFile.exists() && zipFile.length() != 0)
        {
            // re-use existing file
        }
        else
        {
            try
            {
                zipFile = createExportBytesZipFile(zipFile, data, fileName);
            }
            catch (IOException ioe)
            {
                throw new ServiceException(ioe);
            }
        }
        return zipFile;
    }

    /**
     * Writes the bytes to a temp file named fileName, zips that one file under the same entry
     * name, and deletes the temp file. Both the temp file and the zip are registered with the
     * reaper.
     */
    private static File createExportBytesZipFile(File zipFile, byte[] data, String fileName) throws ServiceException, IOException
    {
        TempFileReaper reaper = TempFileReaper.getTempFileReaper();
        if (reaper == null)
        {
            reaper = TempFileReaper.init();
        }

        // fileInDir rejects a fileName that resolves outside the temp directory before anything is
        // written.
        File file = fileInDir(getTempDir(), fileName);
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            fos.write(data);
        } finally
        {
            if (fos != null)
                fos.close();
            reaper.addFile(file.getAbsolutePath());
        }

        zipFile = addToZip(zipFile, new File[]
        { file }, new String[]
        { fileName }, true);
        reaper.addFile(zipFile.getAbsolutePath());
        return zipFile;
    }
    
    /**
     * Resolves name inside dir and throws IOException unless the canonical path stays under dir.
     * For example, with dir "/tmp" and name "../etc/x", the canonical path "/etc/x" does not start
     * with "/tmp/" and is rejected. The added separator also stops "/tmp2/x" from matching the
     * base "/tmp".
     */
    private static File fileInDir(File dir, String name) throws IOException
    {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
        {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base))
        {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Finds the tspace file that holds a large part. The reservation comes from the part's storage
     * reference, or, for a string reference, from the content cache keyed by docId and part name,
     * or else from the database. It returns null when no reservation is found.
     */
    private static String getContentPartFileNameFromTSpace(String docId, BizDocContentPart part) throws IOException
    {
        String tsFileName = null;
        
        Reservation r = null;
        
        if(part.getStorageRef() instanceof Reservation)
        {
            r = (Reservation)part.getStorageRef();
        } else if(docId != null && part.getStorageRef() instanceof String)
        {
            
            // The cache maps document and part name to a reservation id, which the current
            // ReservationAgent turns into a Reservation; a missing id leaves r null.
            String rid = BizDocContentCacheMgr.getFromCache(docId, part.getPartName());

            if(rid != null)
                r = ReservationAgent.current().getReservation(rid);
        }

        // A reservation without a location is treated like a missing one and looked up in the
        // database. Any failure there is logged at level 8 and r keeps its earlier value.
        if(r == null || r.getLocation() == null)
        {
            try{
                r =BizDocStore.retrieveContentPartFromDB(docId,part.getPartName());
            }catch(Exception e)
            {
                SystemLog2.log(8, "Could not get reservation from Database.");
            }
        }
        if(r != null)
        {
            // The file name is the tspace directory, then the soft reference, then "DocRes.dat".
            tsFileName =getTSpaceLocation()+ r.getSoftReference() + FILENAME_PREFIX + FILENAME_SUFFIX;
        }
        
        return tsFileName;
    }
    
    /**
     * Writes a new zip at zipFile, overwriting any existing file, with one deflated entry per
     * input file. names must be parallel to includeFiles and at least as long. Data is copied
     * through a 2048-byte buffer. Closing the zip stream also closes the underlying file stream.
     */
    private static File addToZip(File zipFile, File[] includeFiles, String[] names, boolean deleteInputFile) throws IOException
    {
        // Create a buffer for reading the files
        int buffer_size = 2048;
        FileOutputStream fos = new FileOutputStream(zipFile);
        // Create a new zip output stream
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
        try 
        {            
            zos.setMethod(ZipOutputStream.DEFLATED);
            byte[] data = new byte[buffer_size];
            
            for (int i=0; i<includeFiles.length; i++)
            {
                FileInputStream fis = new FileInputStream(includeFiles[i]);
                // Create a buffered input stream
                BufferedInputStream bis = new BufferedInputStream(fis, buffer_size);
                
                // Compress the files
                ZipEntry entry = new ZipEntry(names[i]);

                // Add ZIP entry to output stream.
                zos.putNextEntry(entry);

                try 
                {
                    // Transfer bytes from the file to the ZIP file
                    int bytesRead;
                    while ((bytesRead = bis.read(data, 0, buffer_size)) != -1) 
                    {
                        zos.write(data, 0, bytesRead);
                    }
                    // Flush stream
                    zos.flush();
                }
                finally 
                {
                    // Close streams
                    if (fis != null) { fis.close(); }
                    if (bis != null) { bis.close(); }
                }
                // Each input is deleted only after its entry has been fully written and its
                // streams closed, so an IO failure leaves the remaining inputs in place.
                if (deleteInputFile)
                {
                    includeFiles[i].delete();
                }
            }
        } 
        finally
        {
            if (zos != null) zos.close();
        }
        return zipFile;
    }

    /**
     * Ensures a reaper exists, creating one if needed, so shutdown can always be called on a
     * non-null instance.
     */
    public static void shutdownTempFileReaper()
    {
        TempFileReaper reaper = TempFileReaper.getTempFileReaper();
        if (reaper == null)
        {
            reaper = TempFileReaper.init();
        }
        reaper.shutdown();
    }

    /**
     * Packs error fields into an IData and returns PREFIX plus Base64 of its XML encoding.
     * decodeErrorMessage2 reverses this. If encoding fails, plain text is returned without the
     * prefix, and the decoder then passes it through unchanged.
     */
    public static String formatErrorMessage2(String facility, String errorNumber, String errorMessage, String errorDetails, Throwable error)
    {
        String retval = null;
        IDataXMLCoder coder = new IDataXMLCoder();
        String stackTrace = null;

        if (error != null)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            error.printStackTrace(pw);
            stackTrace = sw.toString();

            // A missing message is taken from the throwable: EXMLException supplies its info
            // string, others their localized message, and if that is still null, toString.
            if (errorMessage == null)
            {
                if (error instanceof com.wm.app.tn.err.EXMLException)
                {
                    errorMessage = ((com.wm.app.tn.err.EXMLException)error).getInfoString();
                } else
                {
                    errorMessage = error.getLocalizedMessage();
                }
                if (errorMessage == null)
                {
                    errorMessage = error.toString();
                }
            }
        }

        Object[][] toCode = { 
                {"facility", facility},
                {"errorNumber", errorNumber}, 
                {"errorMessage", errorMessage}, 
                {"errorDetails", errorDetails},
                {"throwable", stackTrace}
        };
        IData data = IDataFactory.create(toCode);

        try
        {
            retval = PREFIX + Base64Util.getBase64String(coder.encodeToBytes(data));
        }
        catch (IOException io)
        {
            // The fallback text is the message, a space and the details if present, then CRLF and
            // the stack trace if present.
            StringBuffer buf = new StringBuffer();
            buf.append(errorMessage);
            if (errorDetails != null)
            {
                buf.append(" ").append(errorDetails);
            }
            if (stackTrace != null)
            {
                buf.append("\r\n").append(stackTrace);
            }
            retval = buf.toString();
        }

        return retval;
    }

    /**
     * Splits a possibly encoded message into a short message and details. Text without PREFIX,
     * including null, is used for both fields. For encoded text, details are errorDetails plus
     * CRLF plus the stack trace, or only whichever of the two is non-empty, or the message when
     * both are empty.
     */
    public static ErrorMessage decodeErrorMessage2(String message)
    {
        ErrorMessage retval = null;
        String errorMessage = message;
        String errorDetails = message;
        
        if (message != null && message.startsWith(PREFIX))
        {
            message = message.substring(PREFIX.length());
            
            byte[] bytes = Base64Util.getBytes(message);
            
            IDataXMLCoder coder = new IDataXMLCoder();
            IDataCursor cur = null;
            try
            {
                IData data = coder.decodeFromBytes(bytes);
                
                cur = data.getCursor();
                
                boolean hasDetails = false;
                
                if (cur.first("errorMessage"))
                {
                    errorMessage = (String)cur.getValue();
                }
                
                if (cur.first("errorDetails"))
                {
                    String tmp = (String)cur.getValue();
                    if (tmp != null && tmp.length() > 0)
                    {
                        errorDetails = tmp;
                        hasDetails = true;
                    }
                }
                
                if (cur.first("throwable"))
                {
                    String tmp = (String)cur.getValue();
                    if (tmp != null && tmp.length() > 0)
                    {
                        // For example, details "bad row" and stack "trace" become "bad row"
                        // followed by CRLF and "trace".
                        if (hasDetails)
                        {
                            errorDetails += "\r\n" + tmp;
                        }
                        else
                        {
                            errorDetails = tmp;
                        }
                        hasDetails = true;
                    }
                }
                
                // Without details or a stack trace the details repeat the message, so callers
                // always get something to show in both fields.
                if (!hasDetails)
                {
                    errorDetails = errorMessage;
                }
                
            } catch (IOException e)
            {
                // Undecodable content is replaced by a fixed formatted message in both fields.
                errorMessage = SystemLog2.clientFormat(4, 2084);
                errorDetails = errorMessage;
            } finally
            {
                if (cur != null) cur.destroy();
            }
            
        }
        
        retval = new ErrorMessage(errorMessage, errorDetails);
        return retval;
    }
    
    /**
     * Immutable pair of short message and detail text produced by decodeErrorMessage2. Its
     * constructor is package-private, so instances come from this package only.
     */
    public static class ErrorMessage
    {
        private String errorMessage;
        private String errorDetails;
        
        ErrorMessage(String message, String details)
        {
            this.errorMessage = message;
            this.errorDetails = details;
        }
        
        public String getErrorMessage()
        {
            return errorMessage;
        }

        public String getErrorDetails()
        {
            return errorDetails;
        }
    }

    /**
     * Single binary coder shared by every encode and decode method below. The type, rule and
     * agreement methods lock on it.
     */
    final static IDataBinCoder CODER = new IDataBinCoder();
    /**
     * Reusable output buffer for typeToBytes; it is reset before each use under the CODER lock.
     */
    final static ByteArrayOutputStream BYTES_OUT = new ByteArrayOutputStream();
    /**
     * Holder IData whose "type" entry typeToBytes overwrites on every call, which is why that
     * method holds the CODER lock.
     */
    final static IData DUMMY_IDATA = IDataFactory.create(1);

    /**
     * Binary-encodes an IData and returns it as Base64 text; null gives null. stringToIData
     * reverses it.
     */
    public static String idataToString(IData data) throws IOException
    {
        if (data == null) return null;
        
        byte[] inviteBytes = CODER.encodeToBytes(data);
        return Base64Util.getBase64String(inviteBytes);
    }

    /**
     * Decodes Base64 text back into an IData. The cast to T is unchecked, so a wrong target type
     * fails with ClassCastException where the caller assigns the result. Null gives null.
     */
    public static <T extends IData> T stringToIData(String strData) throws IOException
    {
        if (strData == null) return null;
        
        byte[] bytesData = Base64Util.getBytes(strData);
        return (T)CODER.decodeFromBytes(bytesData);
    }


    /**
     * Logs the type's id and name, stores the type under "type" in the shared holder, and
     * binary-encodes the holder. toByteArray gives a copy, so the result stays valid after the
     * buffer is reset by the next call. Unlike the rule and agreement methods, the bytes are not
     * Base64-encoded.
     */
    public static byte[] typeToBytes (BizDocType t) throws IOException 
    {
        SystemLog2.log(9, 0, 2048, new String[] {t.getId(), t.getName()});

        synchronized (CODER)
        {
            BYTES_OUT.reset();
            ValuesEmulator.put(DUMMY_IDATA,"type", t);
            CODER.encode (BYTES_OUT, DUMMY_IDATA);
            return BYTES_OUT.toByteArray();
        }
    }
    /**
     * Reverse of typeToBytes: decodes raw binary bytes and returns the "type" entry cast to
     * BizDocType. The input length is logged first, so null data fails with NullPointerException.
     */
    public static BizDocType bytesToType(byte[] data) throws IOException
    {
        SystemLog2.log(9, 0, 2028, Integer.toString(data.length));

        synchronized (CODER)
        {
            ByteArrayInputStream bytes_in = new ByteArrayInputStream(data);

            IData d = CODER.decode(bytes_in);

            return (com.wm.app.tn.doc.BizDocType)ValuesEmulator.get(d, "type");
        }
    }

    /**
     * Expects Base64 bytes as produced by ruleMetaDataToBytes, decodes them to an IData and wraps
     * it in a new metadata list.
     */
    public static com.wm.app.tn.route.RoutingRuleMetaDataList bytesToRulesMetaData(byte[] ruleMetaDataBytes) throws IOException
    {
        com.wm.app.tn.route.RoutingRuleMetaDataList metaDataList;
        synchronized (CODER)
        {
            metaDataList = new com.wm.app.tn.route.RoutingRuleMetaDataList();
            metaDataList.setIData(CODER.decodeFromBytes(Base64.decode(ruleMetaDataBytes)));
        }
        return metaDataList;
    }

    /**
     * Binary-encodes the list's IData and then Base64-encodes the bytes, the form
     * bytesToRulesMetaData reads back.
     */
    public static byte[]  ruleMetaDataToBytes(com.wm.app.tn.route.RoutingRuleMetaDataList list) throws IOException
    {
        byte[] ruleBytes;
        synchronized (CODER)
        {
            ruleBytes = CODER.encodeToBytes(list.getIData());
            ruleBytes = Base64.encode(ruleBytes);
        }
        return ruleBytes;
    }

    /**
     * Base64-decodes, binary-decodes to an IData, and builds a RoutingRule from it through
     * RoutingRule.get.
     */
    public static com.wm.app.tn.route.RoutingRule bytesToRule(byte[] ruleBytes) throws IOException
    {
        com.wm.app.tn.route.RoutingRule rule;
        synchronized (CODER)
        {
            ruleBytes = Base64.decode(ruleBytes);
            IData ruleIData = CODER.decodeFromBytes(ruleBytes);
            rule = com.wm.app.tn.route.RoutingRule.get(ruleIData);
        }
        return rule;
    }

    /**
     * Encodes the rule object itself as IData, then applies Base64, the form bytesToRule reads
     * back.
     */
    public static byte[]  ruleToBytes(com.wm.app.tn.route.RoutingRule rule) throws IOException
    {
        byte[] ruleBytes;
        synchronized (CODER)
        {
            ruleBytes = CODER.encodeToBytes(rule);
            ruleBytes = Base64.encode(ruleBytes);
        }
        return ruleBytes;
    }

    /**
     * Base64-decodes and binary-decodes, then casts the decoded IData straight to TPA, so content
     * that decodes to another IData type fails with ClassCastException.
     */
    public static com.wm.app.tn.tpa.TPA bytesToTPA(byte[] tpaBytes) throws IOException
    {
        com.wm.app.tn.tpa.TPA tpa;
        synchronized (CODER)
        {
            tpaBytes = Base64.decode(tpaBytes);
            IData tpaIData = CODER.decodeFromBytes(tpaBytes);
            tpa = (com.wm.app.tn.tpa.TPA)tpaIData;
        }
        return tpa;
    }

    /**
     * Encodes the agreement as IData, then applies Base64, the form bytesToTPA reads back.
     */
    public static byte[]  tpaToBytes(com.wm.app.tn.tpa.TPA tpa) throws IOException
    {
        byte[] ruleBytes;
        synchronized (CODER)
        {
            ruleBytes = CODER.encodeToBytes(tpa);
            ruleBytes = Base64.encode(ruleBytes);
        }
        return ruleBytes;
    }

	}
