package com.wm.app.tn.profile;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.ProfileIDOps;
import com.wm.app.tn.db.ProfileSummaryOps;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>
 * The ValidationWrapper provides access to profile validation.
 * It packages fields in XML from each component of a profile
 * and submits them as BizDocs for validation.
 * </p>
 *
 */

public class ValidationWrapper
{
    private static final String TRANSMIT_TTW        = "30000";
    private static final String OUTSIG_ERRORS       = "errors";

    public static final String DOC_CONTENT_DOCTYPE  = "profileValidateDocType";

    public static final String DOCTYPE_STDFLDS      = "PROFVAL_stdFields";
    public static final String DOCTYPE_STDPROF      = "PROFVAL_Profile";
    public static final String DOCTYPE_EXTFLDS      = "PROFVAL_extFields";

    /**
     * Fixed BizDocType IDs looked up in BizDocTypeStore; they have to match installed document
     * types.
     */
    public static final String DOCTYPE_ID_STDFLDS   = "0af00103f70d0bcc00000000";

    public static final String DOCTYPE_ID_STDPROF   = "0af00103f70d0bcc00000001";

    public static final String DOCTYPE_ID_EXTFLDS   = "0af00103f70d0bcc00000002";

    public static final String DOC_CONTENT_STDFLDS  = "stdFields";
    public static final String DOC_CONTENT_STDPROF  = "Profile";
    public static final String DOC_CONTENT_EXTFLDS  = "extFields";



    /**
     * <p>
     * The method is used during profile validation to send the standard
     * fields component (standard identifiers and documents exchanged).
     * </p>
     * @param	vFlds	    vector of vectors of field values
     * @return array of error strings (NULL if none)
     */
    public static String[] sendStandardFields ( Vector vFlds )
    {
        // package the standard fields using BizDocType 'stdFields'
        byte[] _docbytes = getStdFldsDoc (vFlds);

        // acquire BizDocType for package fields
        BizDocType bdt = BizDocTypeStore.get (DOCTYPE_ID_STDFLDS);
        // A missing document type is reported as a localized error, not thrown, so callers always
        // get a String[] or null.
        if ( bdt == null )
        {
            // document type not available
            return new String[] {SystemLog2.clientFormat (3, 4249)} ;
        }

        // create & populate BizDocEnvelope
        BizDocEnvelope bde = bdt.newEnvelope();
        // The user status tags which validation component this envelope carries.
        bde.setContentBytes (_docbytes);
        bde.setUserStatus ( "PROFVAL_STDFLDS" );

        // send the document
        return _sendDoc (bde);

    }


    /**
     * <p>
     * The method is used during profile validation to send the standard
     * profile component (roles, profile ID).
     * </p>
     * @param	profile	    is the profile to be packaged & shipped
     * @return array of error strings (NULL if none)
     */
    public static String[] sendStandardProfile ( Profile profile )
    {
        // package the profile using BizDocType 'Profile'
        byte[] _docbytes = getProfileDoc (profile);

        // acquire BizDocType for package fields
        BizDocType bdt = BizDocTypeStore.get (DOCTYPE_ID_STDPROF);
        if ( bdt == null )
        {
            // document type not available
            return new String[] {SystemLog2.clientFormat (3, 4250)} ;
        }

        // create & populate BizDocEnvelope
        BizDocEnvelope bde = bdt.newEnvelope();
        bde.setContentBytes (_docbytes);
        bde.setUserStatus ( "PROFVAL_PROFILE" );

        // send the document
        return _sendDoc (bde);
    }


    /**
     * <p>
     * The method is used during profile validation to send the
     * extended fields component (URIs, socket, etc.)
     * </p>
     * @param	vFlds	    vector of vectors of field values
     * @return array of error strings (NULL if none)
     */
    public static String[] sendExtendedFields ( Vector vFlds )
    {
        // package the extended fields using BizDocType 'extFields'
        byte[] _docbytes = getExtFldsDoc (vFlds);
        // Null here means no extended fields, or an encoding failure, and in both cases nothing is
        // sent and no error is reported.
        if ( _docbytes == null )
        {
            // no extended fields; caller knows to ignore
            return null;
        }

        // acquire BizDocType for package fields
        BizDocType bdt = BizDocTypeStore.get (DOCTYPE_ID_EXTFLDS);
        if ( bdt == null )
        {
            // document type not available
            return new String[] {SystemLog2.clientFormat (3, 4251)} ;
        }

        // create & populate BizDocEnvelope
        BizDocEnvelope bde = bdt.newEnvelope();
        bde.setContentBytes (_docbytes);
        bde.setUserStatus ( "PROFVAL_EXTFLDS" );

        // send the document
        return _sendDoc (bde);
    }




    /***************************************************
    XML Defn:   stdFields
        Description:    Represents the content of the standard fields
                        structure defined in the profile
        Fields: dataObject stdFields
    ***************************************************/
    private static byte[] getStdFldsDoc ( Vector vStdFlds )
    {
        // Null or empty input gives null content with no error; only sendExtendedFields checks for
        // null and skips sending.
        if ( vStdFlds == null
          || vStdFlds.size() == 0 )
        {
            return null;
        }

        byte[] _docbytes = null;

        // create the internal document for exchange
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();

        // populate the profile exchange structure
        c.first();
        // The doctype marker goes in first, then the payload under the key that marker names; both
        // keys have to line up with the receiving BizDocType.
        c.insertAfter (DOC_CONTENT_DOCTYPE, DOC_CONTENT_STDFLDS);
        c.insertAfter (DOC_CONTENT_STDFLDS, vStdFlds);
        c.destroy();

        // turn into XML
        try
        {
            // On encoding failure the IOException is only logged and null is returned, so the
            // envelope gets null content.
            _docbytes = IDataCodingUtil.xmlEncode (d);
        }
        catch ( IOException ioe )
        {
            SystemLog2.logInfo (ioe);
        }

        return _docbytes;

    }


    /***************************************************
    XML Defn:   Profile
        Description:    Represents the roles and partner ID fields held
                        in a profile
        Fields: dataObject Profile
    ***************************************************/
    private static byte[] getProfileDoc ( Profile profile )
    {
        // A null profile still gets sent by sendStandardProfile, with null content.
        if ( profile == null )
        {
            return null;
        }

        byte[] _docbytes = null;

        // create the internal document for exchange
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();

        // populate the profile exchange structure
        c.first();
        c.insertAfter (DOC_CONTENT_DOCTYPE, DOC_CONTENT_STDPROF);
        c.insertAfter (DOC_CONTENT_STDPROF, profile);
        c.destroy();

        // turn into XML
        try
        {
            _docbytes = IDataCodingUtil.xmlEncode (d);
        }
        catch ( IOException ioe )
        {
            SystemLog2.logInfo (ioe);
        }

        return _docbytes;

    }


    /***************************************************
    XML Defn:   extFields
        Description:    Represents the content of the extended fields
                        structure defined in the profile (URIs, socket info).
        Fields: dataObject extFields
    ***************************************************/
    private static byte[] getExtFldsDoc ( Vector vExtFlds )
    {
        if ( vExtFlds == null
          || vExtFlds.size() == 0 )
        {
            return null;
        }

        byte[] _docbytes = null;

        // create the internal document for exchange
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();

        // populate the profile exchange structure
        c.first();
        c.insertAfter (DOC_CONTENT_DOCTYPE, DOC_CONTENT_EXTFLDS);
        c.insertAfter (DOC_CONTENT_EXTFLDS, vExtFlds);
        c.destroy();

        // turn into XML
        try
        {
            _docbytes = IDataCodingUtil.xmlEncode (d);
        }
        catch ( IOException ioe )
        {
            SystemLog2.logInfo (ioe);
        }

        return _docbytes;

    }




    /**
     * <p>
     * This method sends the validation fields document.
     * </p>
     * @return array of localized error strings
     */
    private static String[] _sendDoc ( BizDocEnvelope bde )
    {
        // prepare parameters
        IData submitIn  = IDataFactory.create();
        IDataCursor cSubmitIn = submitIn.getCursor();
        cSubmitIn.first();
        // The envelope goes in under "bizdoc", the input name the invoked services read.
        cSubmitIn.insertAfter ("bizdoc", bde);
        cSubmitIn.destroy();

        // send the doc
        java.lang.String[] errors = null;
        IData submitRet = null;
        try
        {
            // target depends on MWS
            if ( Config.isMWS() )
            {
                submitRet = Service.doInvoke ("wm.tn.route", "routeBizdoc", submitIn);
            }
            else
            {
                submitRet = Service.doInvoke ("wm.tn", "submit", submitIn);
            }
        }
        catch ( Exception e )
        {
            SystemLog2.logInfo (e);
            // On invoke failure this returns one generic localized error, so a failed send is
            // reported to callers.
            return new String[] {SystemLog2.clientFormat (3, 4056)};
        }
        // submitRet is assumed non-null once the invoke returns without throwing.
        IDataCursor cSubmitRet = submitRet.getCursor();
        if ( cSubmitRet.first (OUTSIG_ERRORS) )
        {
            // extract & convert into a Java array for return
            java.lang.Object tempE = cSubmitRet.getValue();
            // The cursor is destroyed only when errors are present; otherwise it is left open.
            cSubmitRet.destroy();

            try
            {
                // Errors may come back as a String[] or as a Vector; any other type yields one
                // generic localized error.
                errors = (java.lang.String[]) tempE;
            }
            catch ( ClassCastException e )
            {
                // errors may also be returned as a Vector
                if ( !(tempE instanceof Vector) )
                {
                    SystemLog2.logInfo (e);
                    String[] err = new String[1];
                    err[0] = SystemLog2.clientFormat (3, 4056);
                    return err;
                }

                // shift into String[] using ArrayVector static method
                errors = ArrayVector.stringsToArray ( (Vector) tempE );
            }
        }

        return errors;

    }


    /**
     * <p>
     * This method verifies that the presented "name" of the profile is not
     * already used by a profile that has not been deleted.
     * </p>
     * @param   newName    Name string to be compared
     * @return  localized error message if profile exists; NULL (success) if does not exist
     */
    public static String checkCorpNameUniqueness ( String newName )
    {
        ProfileSummary profSumm = ProfileStore.getProfileSummaryByName(newName);
        // A matching profile that is deleted does not block reuse of the name.
        if (profSumm != null && !profSumm.isDeleted())
        {
            // name matches profile; cannot add
            return SystemLog2.clientFormat ( 3, 4058, newName );
        }

        // no errors => not a duplicate
        return null;
    }

    /**
     * <p>
     * This method verifies that the profile is in the deleted status for the newName
     * </p>
     * @param   newName    Name string to be compared
     * @return  true if the profile is already deleted; false otherwise
     */
    public static boolean isDeletedProfile ( String newName )
    {
        ProfileSummary profSumm = ProfileStore.getProfileSummaryByName(newName);
        if (profSumm != null && profSumm.isDeleted())
        {
            return true;
        }

        return false;
    }

    /**
     * <p>
     * This method verifies that the profile is in the deleted status for the corpName and
     * orgUnitName
     * </p>
     * @param   profile    Profile object to be query the database for
     * @return  true if the profile is already deleted; false otherwise
     */
    public static boolean isDeletedProfile ( Profile profile )
    {
        // profile and its corporation must be non-null; the name and org unit are checked as a
        // pair.
        return ProfileSummaryOps.isProfileDeletedByCorpNameAndUnit(
            profile.getCorporation().getCorporationName(),
            profile.getCorporation().getOrgUnitName());
    }

    /**
     * <p>
     * This method is similar to the method ValidationWrapper.<code>checkCorpNameUniqueness</code>
     * in that it checks for duplicate names.  However, whereas that method
     * checked a simple name, this method checks the Corporation name and
     * orgUnit name compositely.  That is, the composition of the names
     * must be unique.  (Each individual name could not be unique, so long
     * as the composition was unique.)
     * </p>
     * @param   profile    Profile whose names are to be compared
     * @return  localized error message if profile exists; NULL (success) if does not exist
     */
    public static String checkCorpNameUniqueness ( Profile profile )
    {
        // Uniqueness is judged on corporation name plus org unit together, but the message shows
        // the display name.
        if (!ProfileSummaryOps.isDisplayNameUnique(profile.getCorporation().getCorporationName(),
                                                   profile.getCorporation().getOrgUnitName()))
        {
            return SystemLog2.clientFormat ( 3, 4058, profile.getCorporation().getDisplayName());
        }

        // no errors => not a duplicate
        return null;
    }


    /**
     * <p>
     * The method counts the number of identifiers of the default
     * ID type.  The count is the existing default ID of the
     * partner (if any) plus each new identifier of the default
     * type whose key differs from the existing default ID.
     * </p>
     * @param	partnerID   partnerID for the profile
     * @param	newIDs        identifiers to add
     * @return count of default-type identifiers
     */
    public static int getRequiredIDCount ( String partnerID, Vector newIDs )
        throws ProfileStoreException
    {
        int count = 0;

        // identify the default ID type and key
        int defType = ProfileStore.getDefaultIDType();
        String defIDKey = null;
        ID defID = null;
        try
        {
            // SQL failures are rethrown as ProfileStoreException, keeping the original as the
            // cause.
            defID = ProfileIDOps.getExternalIDObject (partnerID, defType);
        }
        catch ( SQLException e )
        {
            throw new ProfileStoreException (e.getLocalizedMessage(), e);
        }

        // set the count for the default internal ID
        if ( defID != null )
        {
            count = 1;
            defIDKey = defID.getIDKey();
        }

        // loop through the new IDs to see if they are offsetting...
        Enumeration eIDs = newIDs.elements();
        while ( eIDs.hasMoreElements() )
        {
            ID id = (ID) eIDs.nextElement();

            // is the new ID of default type AND not the default key?
            if (      defType == id.getIDType()
                && ( defIDKey == null || ! defIDKey.equals( id.getIDKey() ) ) )
            {
                // yes => count it
                count++;
            }
        }

        return count;
    }



    /***************************************************
    The method performs a simple validation on the profile
    using the existing IDs.  It sends the standard profile
    and its extended fields for validation and collects
    the resulting errors.
    @param	    partnerID
    @return		complete set of validation errors (may be null)

    @SUB-CALLS  ValidationWrapper.sendExtendedFields
                ValidationWrapper.sendStandardProfile
    ***************************************************/
    public static String[] validateProfile ( String partnerID )
        throws ProfileStoreException
    {
        // get the profile for validation
        Profile profile = ProfileStore.getProfile (partnerID);

        // send the standard profile
        String[] stdErrors = ValidationWrapper.sendStandardProfile (profile);
        String[] extErrors = null;
        String[] errors = null;

        // Any failure while fetching or sending extended fields is logged and rethrown as
        // ProfileStoreException, which drops std errors already collected.
        try {

            // retrieve the list of extended fields
            IData data = IDataFactory.create();
            IDataCursor cData = data.getCursor();
            cData.insertAfter ("partnerID", partnerID);
            // The cursor is reopened on the returned IData, so the lookup of "fields" below reads
            // the service output.
            data = Service.doInvoke ("wm.tn.profile", "getExtendedFields", data);
            cData.destroy();
            cData = data.getCursor();

            // retrieve the specific vector
            if ( cData.first ("fields") )
            {
                // unroll into vector for for sending
                ExtendedProfileField[] flds = (ExtendedProfileField[]) cData.getValue();
                java.util.Vector vExtFlds = ArrayVector.extendedToVector (flds);

                // send extended field data
                extErrors = ValidationWrapper.sendExtendedFields (vExtFlds);
            }
        }
        catch (Exception e)
        {
            SystemLog2.logWarning (e);
            throw new ProfileStoreException (e.getLocalizedMessage(), e);
        }

        int l = 0;
        if ( stdErrors != null ) l = stdErrors.length;
        // The result is one header line plus every std and ext error, so with 2 std and 3 ext
        // errors the array has 6 slots: header at 0, std at 1-2, ext at 3-5.
        if ( extErrors != null) l += extErrors.length;
        if ( l > 0 )
        {
            l++;
            errors = new String[l];
            errors[0] = SystemLog2.clientFormat (3, 4099, "Active", ":");
            int sl = 0;
            if ( stdErrors != null
              && stdErrors.length != 0 )
            {
                sl = stdErrors.length;
                System.arraycopy (stdErrors, 0, errors, 1, sl);
                SystemLog2.log (9, "  copied stdErrors to errors");
            }
            if ( extErrors != null
              && extErrors.length != 0 )
            {
                // Ext errors start right after the std block; sl stays 0 when there are no std
                // errors, so they then begin at index 1.
                System.arraycopy (extErrors, 0, errors, sl+1, extErrors.length);
                SystemLog2.log (9, "  copied extErrors to errors");
            }
        }

        return errors;

    }


}
