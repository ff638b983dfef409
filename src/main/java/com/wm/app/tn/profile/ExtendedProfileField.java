package com.wm.app.tn.profile;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Extended Profile Field associates a particular field with a partner.
 * 
 */

public class ExtendedProfileField extends TNFixedData {

    // =========================================================== Instance Data
    
    /**
     * Index for partnerID
     */
    protected static final int PARTNERID_IDX = 0;

    /**
     * Index for value
     */
    protected static final int VALUE_IDX = 1;

    /**
     * Index for metadata        
     */
    protected static final int METADATA_IDX = 2;   

    /**
     * Index for partner display name
     */
    protected static final int PARTNERDISPLAYNAME_IDX = 3;
  

    // ============================================= Constructors and Factories

    /**
     * Constructor
     */
    public ExtendedProfileField() {
        // Index constants 0 to 3 follow the order of these rows. MetaData starts as null here, so
        // getName and both validation methods throw until setMetaData is called.
        super(new Object[][] { {"PartnerID", null}, {"Value", null}, {"MetaData", null}, {"PartnerDisplayName", null} });
    }

    /**
     * Constructor.
     * 
     * @param partnerID -
     * @param pfmd      -
     */
    public ExtendedProfileField(String partnerID, ProfileFieldMetaData pfmd) {
        // The value and display name start as null and must be set separately.
        super(new Object[][] { { "PartnerID", partnerID }, { "Value", null }, { "MetaData", pfmd },
                    { "PartnerDisplayName", null } });
    }

    /**
     * reflexive creation method.
     * 
     * @return -
     */
    public static IData create() {
        return new ExtendedProfileField();
    }

    // ====================================================== Field Definitions

    /**
     * get method.
     * 
     * @return ProfileField name
     */
    public final String getName() {
        // Depends on the metadata being set; with none, this throws a NullPointerException.
        return getMetaData().getFieldName();
    }

    /**
     * get method.
     * 
     * @return ProfileField value
     */
    public final Object getValue() {
        return get(VALUE_IDX);
    }

    /**
     * get method.
     * 
     * @return partner ID
     */
    public final String getPartnerID() {
        return (String) get(PARTNERID_IDX);
    }

    /**
     * get method.
     * 
     * @return field metadata
     */
    public final ProfileFieldMetaData getMetaData() {
        return (ProfileFieldMetaData) get(METADATA_IDX);
    }

    /**
     * Get method.
     * 
     * @return partner display name
     */
    public final String getPartnerDisplayName() {
        return (String) get(PARTNERDISPLAYNAME_IDX);
    }

    /**
     * set method.
     * 
     * @param partnerID -
     */
    public final void setPartnerID(String partnerID) {
        set(PARTNERID_IDX, partnerID);
    }

    /**
     * set method.
     * 
     * @param value -
     */
    public final void setValue(Object value) {
        set(VALUE_IDX, value);
    }

    /**
     * set method.
     * 
     * @param pfmd -
     */
    public final void setMetaData(ProfileFieldMetaData pfmd) {
        set(METADATA_IDX, pfmd);
    }

    /**
     * Set method.
     * 
     * @param partnerName -
     */
    public final void setPartnerDisplayName(String partnerName) {
        set(PARTNERDISPLAYNAME_IDX, partnerName);
    }

    // ====================================================== Validation Services

    /**
     * Field Validation Service This service checks that the required property
     * is not null and that the value matches one in the list of valid value, if
     * it exists.
     * 
     * @return NULL if valid, or list of validation errors.
     */
    public final String[] isValid() {
        // Returns null, not an empty array, when there are no errors.
        Vector<String> errors = new Vector<String>();

        // if this field is required and it's value is null
        if (getMetaData().isRequired() && ((getValue() == null) || ((getValue() instanceof String) && (((String) getValue()).length() == 0)))) {

        	// A required field counts as missing when it is null or an empty String; a non-String
        	// value of any kind counts as present.
        	String e = SystemLog2.clientFormat(3, 4059, getName().trim());
            errors.addElement(SystemLog2.clientFormat(3, 4081, e));
        }

        // if the data type is String
        if (I18NUtil.isEqual(getMetaData().getDatatype(), "String")) {

            // if the value is not null and is not a String
            if ((getValue() != null) && !(getValue() instanceof String)) {
                errors.addElement(SystemLog2.clientFormat(3, 4087, getName().trim()));
            }

            // if the value is null, not a String or zero length, there is nothing more to check
            if ((getValue() == null) || !(getValue() instanceof String) || (((String) getValue()).length() == 0)) {

                // if there are no errors
                if (errors.size() == 0) {
                    return null;
                }

                String[] arr = new String[errors.size()];
                errors.copyInto(arr);
                return arr;
            }

            // assume that the value is not valid until it is found in the
            // list of valid values
            boolean validVal = false;

            String vVal = null;

            Enumeration en = getMetaData().getValidValues();

            // A null or empty list of valid values accepts any non-empty String.
            if ((en != null) && en.hasMoreElements()) {

                // step through the list and see if we can find a
                // match
                while (en.hasMoreElements()) {
                    vVal = (String)en.nextElement();
                    // The match uses I18NUtil.isEqual against each listed value, stopping at the
                    // first match. Every element is cast to String.
                    if ((getValue() != null) && I18NUtil.isEqual((String) getValue(), vVal)) {
                        // if we got it then stop looking
                        validVal = true;
                        break;
                    }
                }

            } else {//If the valid values do not exist, we assume all the values to be correct
                validVal = true;
            }

            // so if we did not find a match in the valid list
            // let the caller know we need a valid value

            if (!validVal) {
                errors.addElement(SystemLog2.clientFormat(3, 4042, getMetaData().getFieldName()));
            }
        } // end 'if the data type is String'

        if (errors.size() == 0) {
            return null;
        }

        String[] arr = new String[errors.size()];
        errors.copyInto(arr);
        return arr;

    } // end (in)Valid service

    /**
     * Applies the same checks as isValid, but each message is built from template 4187 with the
     * field name and a reason text.
     */
    public final String[] isValidLocal() {
        Vector<String> errors = new Vector<String>();
        StringBuffer errBuffer = new StringBuffer();
        MessageFormat errmsg = new MessageFormat(SystemLog2.clientFormat(3, 4187));
        Object[] errArgs = new Object[2];

        /* if this field is required and it's value is null */
        if (getMetaData().isRequired() && ((getValue() == null) || ((getValue() instanceof String) && (((String) getValue()).length() == 0)))) {
            errArgs[0] = getName().trim();
            errArgs[1] = SystemLog2.clientFormat(3, 4188);
            // errBuffer is reused, so each format call appends to the earlier text. The second
            // error message therefore also contains the first one.
            errBuffer = errmsg.format(errArgs, errBuffer, null);
            errors.addElement(errBuffer.toString());
        }

        /* if the data type is String */
        if (I18NUtil.isEqual(getMetaData().getDatatype(), "String")) {
            
            /* if the value is not null and is not a String */
            if ((getValue() != null) && !(getValue() instanceof String)) {
                errArgs[0] = getName().trim();
                errArgs[1] = SystemLog2.clientFormat(3, 4189);
                errBuffer = errmsg.format(errArgs, errBuffer, null);
                errors.addElement(errBuffer.toString());
            }

            /* if the value is null, not a String or zero length, there is nothing more to check */
            if ((getValue() == null) || !(getValue() instanceof String) || (((String) getValue()).length() == 0)) {
                /* if there are no errors */
                if (errors.size() == 0) {
                    return null;
                }
                String[] arr = new String[errors.size()];
                errors.copyInto(arr);
                return arr;
            }

            /*
             * assume that the value is not valid until it is found in the list
             * of valid values
             */
            boolean validVal = false;
            String vVal = null;
            Enumeration en = getMetaData().getValidValues();

            if ((en != null) && en.hasMoreElements()) {
                /* step through the list and see if we can find a match */
                while (en.hasMoreElements()) {
                    vVal = (String) en.nextElement();
                    if ((getValue() != null) && I18NUtil.isEqual((String) getValue(), vVal)) {
                        // if we got it then stop looking
                        validVal = true;
                        break;
                    }
                }
            } // end if we have a valid list
            else
                validVal = true;
            // If the valid values do not exist, we assume all the values to be correct
            // so if we did not find a match in the valid list
            // let the caller know we need a valid value

            if (!validVal) {
                errArgs[0] = getName().trim();
                errArgs[1] = SystemLog2.clientFormat(3, 4190);
                errBuffer = errmsg.format(errArgs, errBuffer, null);
                errors.addElement(errBuffer.toString());
            }

        } // end if the data type is String

        if (errors.size() == 0) {
            return null;
        }

        String[] arr = new String[errors.size()];
        errors.copyInto(arr);
        return arr;
    } // end (in)Valid service

} // end ExtendedProfileField
