package com.wm.app.tn.profile;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

/**
 * Holds one partner identifier. The index constants are fixed positions in the rows of idSchema.
 */
public class ID extends TNFixedData implements FieldGroup {

    // =========================================================== Instance Data

    /**
     * integer index for location into internal value array
     */
    private final int EXTERNALID_IDX = 0;
    /**
     * integer index for location into internal value array
     */
    private final int IDTYPE_IDX = 1;
    /**
     * integer index for location into internal value array
     */
    private final int INTERNALID_IDX = 2;
    /**
     * integer index for location into internal value array
     */
    private final int SEQNO_IDX = 3;
    /**
     * integer index for location into internal value array
     */
    private final int ID_IDX = 4;
    /**
     * integer index for location into internal value array
     */
    private final int IDTYPENAME_IDX = 5;

    // ============================================= Constructors and Factories

    /**
     * reflexive creation method.
     * 
     * @return -
     */
    public static IData create() {
        return new ID();
    }

    /**
     * returns the FieldSchema describing the internal FieldData.
     * 
     * @return internal Schema
     */
    public static Object[][] idSchema() {
        // IDType and SequenceNumber start as boxed zeros so the primitive getters can unbox them;
        // the other fields start null.
        return new Object[][] { { "ExternalID", null }, { "IDType", Integer.valueOf(0) },
                { "InternalID", null }, { "SequenceNumber", Short.valueOf((short) 0) },
                { "PartnerIDID", null }, { "IDTypeName", null } };
    }

    /**
     * Constructor.
     */
    public ID() {
        super(idSchema());
    }

    /**
     * Constructor.
     * 
     * @param subSchema -
     */
    protected ID(Object[][] subSchema) {
        // The ID rows come first in the merged schema, so the fixed indexes 0 to 5 stay valid for
        // subclasses.
        super(merge(idSchema(), subSchema));
    }

    // ======================================= FieldGroup Interface Definitions

    /**
     * returns the descriptive name of this field group.
     * 
     * @return Descriptive Name
     */
    public final String getName() {
        return "ID";
    }

    /**
     * returns the unique integer ID of this field group.
     * 
     * @return FieldGroup ID
     */
    public final int getID() {
        // This group ID is meant to be unique among FieldGroup implementations; Destination uses
        // 3.
        return 5;
    }

    // ============================================== Instance Data Definitions

    /**
     * Get method.
     * 
     * @return IDType
     */
    public final int getIDType() {
        // Unboxes without a null check, so the slot must always hold an Integer; setIDType stores
        // one.
        return ((Integer) get(this.IDTYPE_IDX)).intValue();
    }

    /**
     * Get method.
     * 
     * @return External ID
     */
    public final String getExternalID() {
        return (String) get(this.EXTERNALID_IDX);
    }

    /**
     * Get method.
     * 
     * @return InternalID
     */
    public final String getInternalID() {
        return (String) get(this.INTERNALID_IDX);
    }

    /**
     * Get method.
     * 
     * @return Sequence Number
     */
    public final short getSeqNo() {
        // This unboxes without a null check; the default schema and setSeqNo both store a Short.
        return ((Short) get(this.SEQNO_IDX)).shortValue();
    }

    /**
     * Get method.
     * 
     * @return PartnerIdID
     */
    public final String getIDKey() {
        // Reads the PartnerIDID field, which is separate from the external and internal IDs.
        return (String) get(this.ID_IDX);
    }

    /**
     * Get method.
     * 
     * @return IDTypeName
     */
    public final String getIDTypeName() {
        return (String) get(this.IDTYPENAME_IDX);
    }

    /**
     * Set method.
     * 
     * @param idType type of identification
     */
    public final void setIDType(int idType) {
        set(this.IDTYPE_IDX, Integer.valueOf(idType));
    }

    /**
     * Set method.
     * 
     * @param externalID external ID (e.g., D-U-N-S number)
     */
    public final void setExternalID(String externalID) {
        set(this.EXTERNALID_IDX, externalID);
    }

    /**
     * Set method.
     * 
     * @param internalID internal ID
     */
    public final void setInternalID(String internalID) {
        set(this.INTERNALID_IDX, internalID);
    }

    /**
     * Set method.
     * 
     * @param seqNo sequence number
     */
    public final void setSeqNo(short seqNo) {
        set(this.SEQNO_IDX, Short.valueOf(seqNo));
    }

    /**
     * Set method.
     * 
     * @param iDKey value of the ID key
     */
    public final void setIDKey(String iDKey) {
        set(this.ID_IDX, iDKey);
    }

    /**
     * Set method.
     * 
     * @param iDTypeName value of the ID Type Name
     */
    public final void setIDTypeName(String iDTypeName) {
        set(this.IDTYPENAME_IDX, iDTypeName);
    }

    // ============================================== Miscellaneous Services

    /**
     * Creates a string representation of this field group (useful for testing).
     * 
     * @return -
     */
    public final String toString() {
        // The numbers are formatted with I18NUtil.formatNumber, so the type and sequence number
        // appear as locale-formatted text.
        String[] arr = { "\n---( ", getName(), " )---\n", "ID Key:       ",
                getIDKey(), "\n", "ID Type:      ", I18NUtil.formatNumber(getIDType()),
                "\n", "External ID:  ", getExternalID(), "\n", "Internal ID:  ",
                getInternalID(), "\n", "Sequence No:  ",
                I18NUtil.formatNumber(getSeqNo()), "\n", "ID Type Name: ",
                getIDTypeName() };

        return I18NUtil.concat(arr);
    }

    /**
     * Returns the error message template for this field group.
     * 
     * @return error template
     */
    public final String getErrorTemplate() {
        return SystemLog2.clientFormat(3,
                4191);
    }
}
