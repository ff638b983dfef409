/*
 * Defines the string keys, status and protocol values, group numbers and other fixed values shared
 * by the profile code, such as the FLD_CONT_ keys that Contact.setIData looks up in an IData. Two
 * reflection helpers list this class's public fields, by name or by value, whose names start with
 * a given prefix; getFieldNames and getGroupNames call them with "FLD" and "GRP". The two
 * getUniqueName overloads build a qualified "Table.Column" name, either from a FLD_ constant's
 * name or from a ProfileFieldMetaData's table and column. Both special-case the ID type and
 * contact type, which map to a Description column. The class holds no mutable state and cannot be
 * instantiated.
 */
package com.wm.app.tn.profile;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;

import java.lang.reflect.Field;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A container class for constants. No instances of this class can be created.
 */

public class Constants {
    /** private constructor to prevent instantiation of this as an object */
    private Constants() {}

    /**
     * These three keys have no group infix, so getFieldNames lists them but getUniqueName rejects
     * them.
     */
    public static final String FLD_PARTNERID         = "PartnerID";
    public static final String FLD_VALUE             = "Value";
    public static final String FLD_METADATA          = "MetaData";

    /**
     * Several keys in different groups share the value "PartnerID" (this one, FLD_PARTNERID,
     * FLD_REMOTE_PARTNERID, FLD_CONT_PARTNERID, FLD_ADDR_PARTNERID, FLD_DEST_PARTNERID), so a
     * value alone does not identify a group; getUniqueName uses the name's prefix instead, e.g.
     * FLD_CORP_ID gives "Partner.PartnerID".
     */
    public static final String FLD_CORP_ID           = "PartnerID";
    public static final String FLD_CORP_NAME         = "CorporationName";
    public static final String FLD_CORP_ORGUNIT      = "OrgUnitName";
    public static final String FLD_CORP_DELETED      = "Deleted";
    public static final String FLD_CORP_TYPE         = "Type";
    public static final String FLD_CORP_STATUS       = "Status";
    public static final String FLD_CORP_SELF         = "Self";
    public static final String FLD_CORP_VERSION      = "TNVersion";
    public static final String FLD_CORP_B2BCOM       = "B2BcomMember";
    public static final String FLD_CORP_PREFLOCALE   = "PreferredLocale";
    public static final String FLD_CORP_ROUTINGOFF   = "RoutingOff";
    public static final String FLD_CORP_SUBSTATUS    = "Substatus";

    /**
     * getUniqueName prefixes FLD_REMOTE_ values with "Remote.", e.g. FLD_REMOTE_STATUS gives
     * "Remote.RemoteStatus".
     */
    public static final String FLD_REMOTE_PARTNERID  = "PartnerID";
    public static final String FLD_REMOTE_STATUS     = "RemoteStatus";
    public static final String FLD_REMOTE_CERT       = "Certificate";
    public static final String FLD_REMOTE_CACERT     = "CACertificate";
    public static final String FLD_REMOTE_PRIVKEY    = "PrivateKey";
    public static final String FLD_REMOTE_PROTOCOL   = "PreferredProtocol";
    public static final String FLD_REMOTE_POLLFREQ   = "PollingFrequency";
    public static final String FLD_REMOTE_DELMAXRETRY= "DeliveryMaxRetries";
    public static final String FLD_REMOTE_DELRETRYWAIT= "DeliveryRetryWait";
    public static final String FLD_REMOTE_POLLPROTO  = "PollingProtocol";
    public static final String FLD_REMOTE_RETRYFACTOR= "RetryFactor";
    public static final String FLD_REMOTE_QUEUE      = "DeliveryQueue";

    /**
     * getUniqueName prefixes FLD_ID_ values with "PartnerID.", e.g. FLD_ID_EXTID gives
     * "PartnerID.ExternalID".
     */
    public static final String FLD_ID_ID             = "PartnerIDID";
    public static final String FLD_ID_EXTID          = "ExternalID";
    public static final String FLD_ID_INTID          = "InternalID";
    /**
     * getUniqueName does not use this value and returns "IDType.Description" for FLD_ID_TYPE.
     */
    public static final String FLD_ID_TYPE           = "IDType";
    public static final String FLD_ID_SEQNO          = "SequenceNumber";
    /**
     * Tokenizes as FLD, ID, NAME, OF, TYPE; its third token is NAME, so it escapes the ID type
     * special case and maps to "PartnerID.IDTypeName".
     */
    public static final String FLD_ID_NAME_OF_TYPE   = "IDTypeName";

    /**
     * Contact.setIData reads each FLD_CONT_ key from the incoming IData, and getUniqueName
     * prefixes their values with "Contact.".
     */
    public static final String FLD_CONT_PARTNERID    = "PartnerID";
    public static final String FLD_CONT_CONTACTID    = "ContactID";
    public static final String FLD_CONT_SURNAME      = "Surname";
    public static final String FLD_CONT_GIVENNAME    = "GivenName";
    /**
     * getUniqueName returns "ContactType.Description" for FLD_CONT_TYPE instead of a
     * Contact-prefixed name.
     */
    public static final String FLD_CONT_TYPE         = "Type";
    public static final String FLD_CONT_ROLE         = "Role";
    public static final String FLD_CONT_EMAIL        = "EmailAddress";
    public static final String FLD_CONT_TELNO        = "TelNumber";
    public static final String FLD_CONT_TELEXT       = "TelExtension";
    public static final String FLD_CONT_FAXNO        = "FaxNumber";
    public static final String FLD_CONT_PAGERNO      = "PagerNumber";
    /**
     * The value "SequenceNumber" is shared with FLD_ID_SEQNO and FLD_ADDR_SEQNO; getUniqueName
     * tells them apart as "Contact.", "PartnerID." and "Address." names.
     */
    public static final String FLD_CONT_SEQNO        = "SequenceNumber";
    public static final String FLD_CONT_NAME_OF_TYPE = "TypeName";

    /**
     * getUniqueName prefixes FLD_ADDR_ values with "Address.".
     */
    public static final String FLD_ADDR_ADDRID         = "AddressID";
    public static final String FLD_ADDR_PARTNERID      = "PartnerID";
    public static final String FLD_ADDR_CONTACTID      = "ContactID";
    public static final String FLD_ADDR_CONTACTSURNAME = "ContactSurname";
    public static final String FLD_ADDR_CONTACTGIVENNAME = "ContactGivenName";
    public static final String FLD_ADDR_LINE1          = "AddressLine1";
    public static final String FLD_ADDR_LINE2          = "AddressLine2";
    public static final String FLD_ADDR_LINE3          = "AddressLine3";
    public static final String FLD_ADDR_CITY           = "City";
    /**
     * The underscore in the value does not affect tokenizing, which splits only the constant's
     * name, so FLD_ADDR_STATE_PROV gives "Address.State_Province".
     */
    public static final String FLD_ADDR_STATE_PROV     = "State_Province";
    public static final String FLD_ADDR_ZIP_POSTAL     = "Zip_PostalCode";
    public static final String FLD_ADDR_COUNTRY        = "Country";
    public static final String FLD_ADDR_SEQNO          = "SequenceNumber";

    /**
     * getUniqueName prefixes FLD_DEST_ values with "Destination.", e.g. FLD_DEST_HOST gives
     * "Destination.Host".
     */
    public static final String FLD_DEST_PARTNERID    = "PartnerID";
    public static final String FLD_DEST_PROTOCOL     = "Protocol";
    public static final String FLD_DEST_HOST         = "Host";
    public static final String FLD_DEST_PORT         = "Port";
    public static final String FLD_DEST_LOCATION     = "Location";
    public static final String FLD_DEST_USER         = "UserName";
    public static final String FLD_DEST_PASSWORD     = "Password";
    public static final String FLD_DEST_PRIMARY      = "PrimaryAddr";
    public static final String FLD_DEST_CUSTOM       = "CustomData";
    public static final String FLD_DEST_DESTID       = "DestinationID";
    public static final String FLD_DEST_B2BIFC       = "B2BInterface";
    public static final String FLD_DEST_B2BSVC       = "B2BService";
    public static final String FLD_DEST_CUSTOMSTR    = "CustomDataString";
    public static final String FLD_DEST_NATIVEPROTOCOL= "NativeProtocol";

    /**
     * These names begin with "FLD" too, so getFieldNames includes them, yet getUniqueName rejects
     * them because no accepted group infix follows.
     */
    public static final String FLDDEF_ID             = "ProfileFieldID";
    public static final String FLDDEF_NAME           = "Name";
    public static final String FLDDEF_TBL            = "ProfileTbl";
    public static final String FLDDEF_COL            = "ProfileCol";
    public static final String FLDDEF_REG            = "Registration";
    public static final String FLDDEF_REQD           = "Required";
    public static final String FLDDEF_DEL            = "Deleted";
    public static final String FLDDEF_TYPE           = "DataType";
    public static final String FLDDEF_VALIDVALS      = "ValidValues";
    public static final String FLDDEF_DEFLTVAL       = "DefaultValue";
    public static final String FLDDEF_DESC           = "Description";
    public static final String FLDDEF_LENGTH         = "MaxLength";
    public static final String FLDDEF_GRP            = "GroupID";

    /**
     * getGroupNames lists the names of these GRP_ constants, not their values.
     */
    public static final String GRP_CORPORATE         = "Corporate";
    public static final String GRP_CONTACT           = "Contact";
    public static final String GRP_CONNECTIONS       = "Delivery";
    public static final String GRP_CUSTOM            = "Custom";
    public static final String GRP_IDS               = "ID";
    public static final String GRP_ADDRESS           = "Address";
    public static final String GRP_GROUPS            = "ProfileGroups";
    public static final String GRP_GROUPNAMES        = "ProfileGroupNames";
    public static final String GRP_USERS             = "Users";

    public static final String PARTNER_TYPE_SERVER   = "TNServer";
    public static final String PARTNER_TYPE_PARTNER  = "TNPartner";
    public static final String PARTNER_TYPE_BROWSER  = "Browser";
    public static final String PARTNER_TYPE_OTHER    = "Other";

    public static final String PARTNER_STATUS_NEW    = "New";
    public static final String PARTNER_STATUS_PENDING= "Pending";
    public static final String PARTNER_STATUS_ACTIVE = "Active";
    public static final String PARTNER_STATUS_INACTIVE = "Inactive";
    public static final String PARTNER_STATUS_REJECTED = "Rejected";
    public static final String PARTNER_STATUS_APPROVED = "Approved";

    public static final String PARTNER_SUBSTATUS_NEW          = "New";
    public static final String PARTNER_SUBSTATUS_INVITED      = "Invited";
    public static final String PARTNER_SUBSTATUS_REINVITED    = "ReInvited";
    public static final String PARTNER_SUBSTATUS_RESPONDED    = "Responded";
    public static final String PARTNER_SUBSTATUS_TESTING      = "Testing";
    public static final String PARTNER_SUBSTATUS_CERTIFIED    = "Approved";
    public static final String PARTNER_SUBSTATUS_EXPIRED      = "Expired";
    public static final String PARTNER_SUBSTATUS_REJECTED     = "Rejected";

    /**
     * The REM_, DEST_ and PROF_ protocol sets use different spellings for related protocols, so a
     * value from one set cannot be compared directly with another.
     */
    public static final String REM_PROTOCOL_HTTP1    = "http1";
    public static final String REM_PROTOCOL_HTTPS1   = "https1";
    public static final String REM_PROTOCOL_FTP1     = "ftp1";
    public static final String REM_PROTOCOL_FTPS1    = "ftps1";
    public static final String REM_PROTOCOL_SMTP1    = "smtp1";

    public static final String REM_PROTOCOL_HTTP2    = "http2";
    public static final String REM_PROTOCOL_HTTPS2   = "https2";
    public static final String REM_PROTOCOL_FTP2     = "ftp2";
    public static final String REM_PROTOCOL_FTPS2    = "ftps2";
    public static final String REM_PROTOCOL_SMTP2    = "smtp2";

    public static final String REM_PROTOCOL_POLL     = "poll";

    public static final String DEST_PROTOCOL_HTTP    = "http";
    public static final String DEST_PROTOCOL_HTTPS   = "https";
    public static final String DEST_PROTOCOL_FTP     = "ftp";
    public static final String DEST_PROTOCOL_FTPS    = "ftps";
    public static final String DEST_PROTOCOL_SMTP    = "smtp";
    public static final String DEST_PROTOCOL_WEBSERVICE  = "webservice";

    public static final String PROF_PROTOCOL_HTTP    = "HTTP";
    public static final String PROF_PROTOCOL_HTTPS   = "HTTPS";
    public static final String PROF_PROTOCOL_FTP     = "FTP";
    public static final String PROF_PROTOCOL_FTPS    = "FTPS";
    /**
     * Upper-casing a DEST_PROTOCOL_ value does not give the matching PROF_PROTOCOL_ value here
     * ("smtp" versus "E-mail"), nor for the web service entry.
     */
    public static final String PROF_PROTOCOL_SMTP    = "E-mail";
    public static final String PROF_PROTOCOL_WEBSERVICE  = "WebService";

    public static final String DFLT_LOC_HTTP         = "/invoke/wm.tn/receive";
    public static final String DFLT_LOC_HTTPS        = "/invoke/wm.tn/receive";
    public static final String DFLT_LOC_FTP          = "/ns/wm/tn/receive";
    public static final String DFLT_LOC_FTPS         = "/ns/wm/tn/receive";
    /**
     * getConstantValues adds this null as an element when the filter matches, e.g. with
     * "DFLT_LOC".
     */
    public static final String DFLT_LOC_SMTP         = null;

    public static final String PROFFLD_DATATYPE_STRING = "String";
    public static final String PROFFLD_DATATYPE_FIXED = "Fixed";
    public static final String PROFFLD_DATATYPE_BINARY = "Binary";
    public static final String PROFFLD_DATATYPE_INT    = "Integer";
    public static final String PROFFLD_DATATYPE_SHORT  = "SmallInt";
    public static final String PROFFLD_DATATYPE_LONG   = "LongInt";
    public static final String PROFFLD_DATATYPE_CHAR   = "Char";
    public static final String PROFFLD_DATATYPE_FLOAT  = "Float";
    public static final String PROFFLD_DATATYPE_BOOLEAN= "Boolean";

    /**
     * Field.get boxes these shorts, so getConstantValues returns them as Short objects next to the
     * String values.
     */
    public static final short  PROFFLD_GROUPID_CORPORATE = 1;
    public static final short  PROFFLD_GROUPID_CONTACT  = 2;
    public static final short  PROFFLD_GROUPID_CONNECTION= 3;
    public static final short  PROFFLD_GROUPID_CUSTOM   = 4;
    public static final short  PROFFLD_GROUPID_ID       = 5;
    public static final short  PROFFLD_GROUPID_ADDRESS  = 6;

    public static final String BINTYPE_FLDDEFS       = "Extended Field Defs";
    public static final String BINTYPE_LOGO          = "Company Logo";
    public static final String BINTYPE_XCHNGDATA     = "Temporary Exchange Data";
    public static final String BINTYPE_CATEGORIES    = "DocType Categories";

    public static final String SOAP_FAULT = "fault";

    // Template types.
    public final static String TEMPLATE_TYPE_PROFILE = "Profile";
    /**
     * TEMPLATE_TYPE_OTHER shares the value "Other" with PARTNER_TYPE_OTHER.
     */
    public final static String TEMPLATE_TYPE_PROFILE_EDI_EXTENDEDFIELD = "Profile-EDI-Ext";
    public final static String TEMPLATE_TYPE_EDI_DOCTYPE = "EDI-DocType";
    public final static String TEMPLATE_TYPE_EDI_TPA = "EDI-TPA";
    public final static String TEMPLATE_TYPE_OTHER = "Other";

    /**
     * Collects the names of the public fields that Class.getFields returns for this class. The
     * filter is a case-sensitive prefix: null keeps every field, and "FLD" also matches FLDDEF_
     * names. The result follows the array order from getFields, which the JDK does not guarantee.
     */
    public static Vector getConstantNames(String filter) {
        Vector constants = new Vector();
        Class clazz;
        try {
            clazz = Class.forName("com.wm.app.tn.profile.Constants");
            Field[] fields = clazz.getFields();
            String name = null;

            int size = fields.length;
            for (int i = 0; i < size; i++) {
                // A null filter adds every name, and an empty filter does the same because every
                // string starts with "".
                if (filter == null)
                    constants.addElement(fields[i].getName());
                else {
                    name = fields[i].getName();
                    if (name.startsWith(filter))
                        constants.addElement(name);
                }
            }

            return constants;
        }
        catch (Exception e) {
            // On a reflection failure the error is logged and the method returns null rather than
            // an empty Vector, so callers must check for null.
            ServerAPI.logError(e);
        }
        return null;
    }

    /**
     * Works like getConstantNames but adds each field's value, read with Field.get(null).
     * Primitive fields arrive boxed, and a null constant adds a null element.
     */
    public static Vector getConstantValues(String filter) {
        Vector constants = new Vector();
        Class clazz;
        try {
            clazz = Class.forName("com.wm.app.tn.profile.Constants");
            Field[] fields = clazz.getFields();
            int size = fields.length;
            String name = null;

            for (int i = 0; i < size; i++) {
                if (filter == null)
                    constants.addElement(fields[i].get(null));
                else {
                    name = fields[i].getName();
                    if (name.startsWith(filter))
                        constants.addElement(fields[i].get(null));
                }
            }
            return constants;
        } catch (Exception e) {
            // Unlike getConstantNames, a failure only prints the stack trace, and the method then
            // returns null.
            e.printStackTrace();
        }
        return null;
    }

        /**
         * The prefix "FLD" also matches FLDDEF_ constants and the three group-less keys, so the
         * result is wider than the names getUniqueName accepts.
         */
        public static Vector getFieldNames() { return getConstantNames("FLD"); }

    public static Vector getGroupNames() { return getConstantNames("GRP"); }

    public final static String ERROR_SEP = "\n";


        // Field name mappings

        public static String getUniqueName(String constant) throws IllegalArgumentException {
            // Precondition: constant is non-null, because startsWith on null throws a
            // NullPointerException. Only names with one of the six group infixes pass; anything
            // else raises IllegalArgumentException with a message from SystemLog2.clientFormat.
            if (!(constant.startsWith("FLD_CORP_")||constant.startsWith("FLD_REMOTE_")||
                  constant.startsWith("FLD_ADDR_")||constant.startsWith("FLD_CONT_")||
                  constant.startsWith("FLD_DEST_")||constant.startsWith("FLD_ID_"))) {
                throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4181));
            }

            // The array is sized from the token count before any token is read, so the loop below
            // fills it exactly.
            StringTokenizer st = new StringTokenizer(constant, "_");
            String[] results = new String[st.countTokens()];
            // The field is looked up by its exact name; a name that is not a declared field, such
            // as one that is only a prefix of other constants' names, is rejected.
            String constValue;
            // Because this lookup runs before any token is indexed, a name such as "FLD_CORP_"
            // with only two tokens fails here. Every name that gets past it has at least three
            // tokens, so results[1] and results[2] exist.
            try {
                constValue = (String)Constants.class.getField(constant).get(null);
            } catch (Exception e) {
                throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4182));
            }

            int i = 0;
            while (st.hasMoreTokens()) {
                results[i] = st.nextToken();
                i = i + 1;
            }

            // The two type fields return a fixed Description name no matter what their value is,
            // e.g. FLD_ID_TYPE gives "IDType.Description".
            if (I18NUtil.isEqual(results[1],"ID") && I18NUtil.isEqual(results[2], "TYPE"))
                return "IDType.Description";
            else if (I18NUtil.isEqual(results[1],"CONT") && I18NUtil.isEqual(results[2], "TYPE"))
                return "ContactType.Description";

            StringBuffer out = new StringBuffer();

            // The prefix check at the top limits results[1] to one of these six tokens, so exactly
            // one branch appends a table prefix.
            if (I18NUtil.isEqual(results[1],"CORP"))
                out = out.append("Partner.");
            else if (I18NUtil.isEqual(results[1],"REMOTE"))
                out = out.append("Remote.");
            else if (I18NUtil.isEqual(results[1],"ADDR"))
                out = out.append("Address.");
            else if (I18NUtil.isEqual(results[1],"DEST"))
                out = out.append("Destination.");
            else if (I18NUtil.isEqual(results[1],"ID"))
                out = out.append("PartnerID.");
            else if (I18NUtil.isEqual(results[1],"CONT"))
                out = out.append("Contact.");

            // The field's value is appended, not its name suffix, e.g. FLD_CORP_VERSION gives
            // "Partner.TNVersion" rather than "Partner.VERSION".
            out = out.append(constValue);

            return out.toString();
        }

        /**
         * Builds the same kind of qualified name from the table and column held in field metadata.
         * For table "PartnerID" and column "ExternalID" it yields "PartnerID.ExternalID", matching
         * the string form for FLD_ID_EXTID.
         */
        public static String getUniqueName(ProfileFieldMetaData pfmd)
        {
            // A null metadata object gives null instead of an exception, unlike the String
            // overload.
            if (pfmd == null) return null;

            String tbl = pfmd.getTable();
            String col = pfmd.getColumn();


            // These checks mirror the ID type and contact type special cases of the String
            // overload, keyed on table and column instead of constant tokens.
            if (I18NUtil.isEqual(tbl, "PartnerID") && I18NUtil.isEqual(col, "IDType"))
                return "IDType.Description";
            else if (I18NUtil.isEqual(tbl, "Contact") && I18NUtil.isEqual(col, "Type"))
                return "ContactType.Description";

            // Otherwise the result is table, a dot, then column, e.g. "Address" and "City" give
            // "Address.City".
            return I18NUtil.concat(new String[] { tbl, ".", col });
        }
}
