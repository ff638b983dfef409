package com.wm.app.tn.profile;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * Represents the details of a contact of a corporation.
 */
public class Contact extends TNFixedData implements FieldGroup
{
    /**
     * Each index is taken from nextID in declaration order and must line up row for row with
     * contactSchema. Reordering either one breaks every getter and setter.
     */
    private final int PARTNERID_IDX = nextID();
    private final int CONTACTID_IDX = nextID();
    private final int GIVENNAME_IDX = nextID();
    private final int SURNAME_IDX   = nextID();
    private final int SEQNO_IDX     = nextID();
    private final int TYPE_IDX      = nextID();
    private final int ROLE_IDX      = nextID();
    private final int EMAIL_IDX     = nextID();
    private final int TELNO_IDX     = nextID();
    private final int TELEXT_IDX    = nextID();
    private final int FAXNO_IDX     = nextID();
    private final int PAGERNO_IDX   = nextID();
    private final int ADDR_IDX      = nextID();
    private final int TYPENAME_IDX  = nextID();

        public static IData create() { return new Contact(); }

        /**
         * A new array is built on each call, so subclasses can merge their own rows after these
         * without affecting other instances. The number fields default to 0 so the unboxing
         * getters do not fail on a new Contact.
         */
        public static Object[][] contactSchema()
        {
                return new Object[][]
                {
                        { Constants.FLD_CONT_PARTNERID,   null },
                        { Constants.FLD_CONT_CONTACTID,   null },
                        { Constants.FLD_CONT_GIVENNAME,   null },
                        { Constants.FLD_CONT_SURNAME,     null },
                        { Constants.FLD_CONT_SEQNO,       Short.valueOf((short)0) },
                        { Constants.FLD_CONT_TYPE,        Short.valueOf((short)0) },
                        { Constants.FLD_CONT_ROLE,        null },
                        { Constants.FLD_CONT_EMAIL,       null },
                        { Constants.FLD_CONT_TELNO,       null },
                        { Constants.FLD_CONT_TELEXT,      null },
                        { Constants.FLD_CONT_FAXNO,       null },
                        { Constants.FLD_CONT_PAGERNO,     null },
                        { "Address", null },
                        { Constants.FLD_CONT_NAME_OF_TYPE, null }
                };
        }

        public Contact() { super(contactSchema()); }

        /**
         * Subclass rows are merged after the contact rows, so the contact indexes stay valid for
         * subclasses.
         */
        protected Contact(Object[][] subSchema) { super(merge(contactSchema(), subSchema)); }

    /**
     * Returns the name of this class.
     *
     * @return the name of this class.
     */
    public final String getName() { return "Contact"; }

    /**
     * Returns the identifier of this class.
     *
     * @return the identifier of this class.
     */
    public final int getID() { return 2; }

    /**
     * Returns the partner id the contact belongs to.
     * @return the contact's partner id.
     */
    public final String getPartnerID()           { return (String) get(PARTNERID_IDX); }

    /**
     * Returns the contact id of the contact.
     * @return the contact's contact id.
     */
    public final String getContactID()           { return (String) get(CONTACTID_IDX); }

    /**
     * Returns the given name part of the contact's name.
     * @return the contact's given name.
     */
    public final String getGivenName()           { return (String) get(GIVENNAME_IDX); }

    /**
     * Returns the surname part of the contact's name.
     * @return the contact's surname part.
     */
    public final String getSurname()             { return (String) get(SURNAME_IDX); }

    /**
     * Returns the sequence number of the contact.
     * @return the contact's sequence number.
     */
    public final short  getSeqNo()               { return ((Short)get(SEQNO_IDX)).shortValue(); }

    /**
     * Returns the contact type of the contact as a <code>short</code> value.
     * @return the contact type of the contact, as a <code>short</code> value.
     */
    public final short  getType()                { return ((Short)get(TYPE_IDX)).shortValue(); }

    /**
     * Returns the role of the contact.
     * @return the contact's role.
     */
    public final String getRole()                { return (String) get(ROLE_IDX); }

    /**
     * Returns the e-mail address of the contact.
     * @return the contact's e-mail address.
     */
    public final String getEmail()               { return (String) get(EMAIL_IDX); }

    /**
     * Returns the phone number of the contact.
     * @return the contact's phone number.
     */
    public final String getTelNo()               { return (String) get(TELNO_IDX); }

    /**
     * Returns the telephone extension number of the contact.
     * @return the contact's telephone extension number.
     */
    public final String getTelExt()              { return (String) get(TELEXT_IDX); }

    /**
     * Returns the pager number of the contact.
     * @return the contact's pager number.
     */
    public final String getPagerNo()             { return (String) get(PAGERNO_IDX); }

    /**
     * Returns the fax number of the contact.
     * @return the contact's fax number.
     */
    public final String getFaxNo()               { return (String) get(FAXNO_IDX); }

    /**
     * Returns the <code>Address</code> object that represents the contact's address.
     * @return the contact's address.
     */
    public final Address getAddress()            { return (Address) get(ADDR_IDX); }

    /**
     * Returns the description of the Contact type.
     * @return the description of the contact type.
     */
    public final String getTypeName()            { return (String) get(TYPENAME_IDX); }

    // setters
    public final void setPartnerID(String v)     { set(PARTNERID_IDX, v); }
    public final void setContactID(String v)     { set(CONTACTID_IDX, v); }
    public final void setGivenName(String v)     { set(GIVENNAME_IDX, v); }
    public final void setSurname(String v)       { set(SURNAME_IDX, v); }
    /**
     * Values are boxed because the fixed data slots hold objects. getSeqNo unboxes them and would
     * fail if a slot were ever null.
     */
    public final void setSeqNo(short v)          { set(SEQNO_IDX, Short.valueOf(v)); }
    public final void setType(short v)           { set(TYPE_IDX, Short.valueOf(v)); }
    public final void setRole(String v)          { set(ROLE_IDX, v); }
    public final void setEmail(String v)         { set(EMAIL_IDX, v); }
    public final void setTelNo(String v)         { set(TELNO_IDX, v); }
    public final void setTelExt(String v)        { set(TELEXT_IDX, v); }
    public final void setPagerNo(String v)       { set(PAGERNO_IDX, v); }
    public final void setFaxNo(String v)         { set(FAXNO_IDX, v); }
    public final void setAddress(Address addr)   { set(ADDR_IDX, addr); }
    public final void setTypeName(String v)      { set(TYPENAME_IDX, v); }

    public final String toString()
    {
        // The address is appended after the concatenation because it is optional. A null address
        // prints nothing.
        String []arr = new String[] {
            "\n---( ", getName(), " )---\n",
            "Partner ID:    ", getPartnerID(), "\n",
            "Contact ID:    ", getContactID(), "\n",
            "Given Name:    ", getGivenName(), "\n",
            "Surname:       ", getSurname(), "\n",
            "Sequence No:   ", I18NUtil.formatNumber(getSeqNo()), "\n",
            "Type:          ", I18NUtil.formatNumber(getType()), "\n",
            "Role:          ", getRole(), "\n",
            "Email Addr:    ", getEmail(), "\n",
            "Telephone No:  ", getTelNo(), "\n",
            "Telephone Ext: ", getTelExt(), "\n",
            "Pager No:      ", getPagerNo(), "\n",
            "Fax No:        ", getFaxNo(), "\n",
            "Type Name:     ", getTypeName()
        };

        StringBuffer sb = new StringBuffer(I18NUtil.concat(arr));
        Address addr = getAddress();
        if (addr != null) {
            sb.append(addr.toString());
        }

        return sb.toString();
    }

    public final String getErrorTemplate() { return SystemLog2.clientFormat(3, 4183); }



    /**
     * Only keys present in data are copied. Absent keys leave the current values unchanged, so
     * this acts as a merge, not a reset.
     */
    public void setIData(IData data)
    {
        // The cursor is not destroyed after use.
        IDataCursor cursor = data.getCursor();
        if (cursor.first(Constants.FLD_CONT_PARTNERID)) setPartnerID((String)cursor.getValue());
        if (cursor.first(Constants.FLD_CONT_CONTACTID)) setContactID((String)cursor.getValue());
        if (cursor.first(Constants.FLD_CONT_GIVENNAME)) setGivenName((String)cursor.getValue());
        if (cursor.first(Constants.FLD_CONT_SURNAME)) setSurname((String)cursor.getValue());
        // A present but null number resets the field to 0, because the field must never hold null.
        // A value that is not a Short throws ClassCastException.
        if (cursor.first(Constants.FLD_CONT_SEQNO)) setSeqNo(cursor.getValue() != null ? ((Short)cursor.getValue()).shortValue() : (short)0);
        if (cursor.first(Constants.FLD_CONT_TYPE)) setType(cursor.getValue() != null ? ((Short)cursor.getValue()).shortValue() : (short)0);
        if (cursor.first(Constants.FLD_CONT_ROLE)) setRole((String)cursor.getValue());
        if (cursor.first(Constants.FLD_CONT_EMAIL)) setEmail((String)cursor.getValue());
        if (cursor.first(Constants.FLD_CONT_TELNO)) setTelNo((String)cursor.getValue());
        if (cursor.first(Constants.FLD_CONT_TELEXT)) setTelExt((String)cursor.getValue());
        if (cursor.first(Constants.FLD_CONT_FAXNO)) setFaxNo((String)cursor.getValue());
        if (cursor.first(Constants.FLD_CONT_PAGERNO)) setPagerNo((String)cursor.getValue());
        // The nested address arrives as raw IData and is wrapped in a new Address. It replaces any
        // earlier address object rather than updating it.
        if (cursor.first("Address")) {
            IData              adr     = (IData)cursor.getValue();
            Address              address = new Address();
            address.setIData(adr);
            // An address with no contact of its own is tied to this contact. This relies on
            // ContactID having been read above, so keep this step after that line.
            if (address.getContactID() == null) address.setContactID(getContactID());
            setAddress(address);
        }
    }
}
