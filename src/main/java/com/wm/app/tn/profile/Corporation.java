package com.wm.app.tn.profile;

import com.zallador.g11n.util.iContext;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.MBoolean;

import java.util.Locale;

/**
 * Profile field group holding the corporate data of a partner.
 */
public class Corporation extends TNFixedData implements FieldGroup
{

    // properties
    private final int PARTNERID_IDX     = nextID();
    /**
     * Each index is drawn from nextID() in declaration order, so the order of these fields must
     * match the row order of corporationSchema(). Inserting, removing or reordering one field
     * shifts every index after it.
     */
    private final int CORPNAME_IDX      = nextID();
    private final int ORGUNIT_IDX       = nextID();
    private final int STATUS_IDX        = nextID();
    private final int TYPE_IDX          = nextID();
    private final int SELF_IDX          = nextID();
    private final int DELETED_IDX       = nextID();
    private final int VERSION_IDX       = nextID();
    private final int CERT_IDX          = nextID();
    private final int CACERT_IDX        = nextID();
    private final int PRIVKEY_IDX       = nextID();
    private final int REMOTESTATUS_IDX  = nextID();
    private final int PREFPROTOCOL_IDX  = nextID();
    private final int POLLFREQ_IDX      = nextID();
    private final int DELRETRIES_IDX    = nextID();
    private final int DELWAIT_IDX       = nextID();
    private final int POLLPROTOCOL_IDX  = nextID();
    private final int B2BCOM_IDX        = nextID();
    private final int RETRYFACTOR_IDX   = nextID();
    private final int QUEUE_IDX         = nextID();
    private final int LOGO_IDX          = nextID();
    private final int ADDR_IDX          = nextID();
    private final int PREFLOCALE_IDX    = nextID();
    private final int ROUTINGOFF_IDX    = nextID();
    /**
     * Substatus is the last index here and the last schema row. Subclass schema rows merged in
     * through the protected constructor come after it.
     */
    private final int SUBSTATUS_IDX     = nextID();

    /**
     * Returns the schema we should use to represent a corporation
     */
    public static Object[][] corporationSchema()
	{
		// A new array is built on every call. Because of that, the MBoolean defaults are new
		// instances for each Corporation, and the boolean setters that mutate them in place never
		// touch another object's flags.
		return new Object[][] {
	/* { name, default value }
	 */
		{ "PartnerID",				 null },
		{ "CorporationName",		 null },
		{ "OrgUnitName",	    	 null },
		{ "Status",	    		 null },
        { "Type",		    		 null },
		{ "Self",		    		 new MBoolean(false) },
		{ "Deleted",		    	 new MBoolean(false) },
		{ "TNVersion",		    	 TNBuild.getVersion() },
		{ "Certificate",		    	 	 null },
		{ "CACertificate",		    	 null },
		{ "PrivateKey",		    	 null },
		{ "RemoteStatus",		     null },
		{ "PreferredProtocol",		     null },
        { "PollingFrequency",		 new Float(0) },
        { "DeliveryMaxRetries",	 new Short((short)0) },
		{ "DeliveryRetryWait",	     new Integer(0) },
        { "PollingProtocol",           null },
        { "B2BcomMember",          new MBoolean(false) },
        { "RetryFactor",            new Integer(1) },
        { "DeliveryQueue",          null },
        { "Company Logo",                   null },
        { "Address",              null },
		{ "PreferredLocale",		     null },
		{ "RoutingOff",    		 new MBoolean(false) },
		{ "Substatus",	    	 null },
        };
    }


    ////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS

    /**
     * Constructs an empty Corporation object that conforms to the default schema.
     */
    public Corporation()
	{
        // The schema decides both the slot count and the default values. With it, the boolean
        // flags start as false and the retry factor starts at 1.
        super(corporationSchema());
    }


    /**
     *  Constructs an empty Corporation object with a specified extended schema.
     */
    protected Corporation( Object[][] subSchema)
	{
        // The base corporation rows come first in the merge, so the indexes declared above still
        // point at the corporate fields. Subclass rows take the later slots.
        super( merge( corporationSchema(), subSchema) );
    }

    /**
     * Create and return a new Corporation object as an IData.
     */
    public static IData create() { return new Corporation(); }


    ////////////////////////////////////////////////////////////////////////////////
    //////////////////// FieldGroup Interface /////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Return the name of this group of fields
     */
    public final String getName() {
        // This is a fixed group name. toString() and toMwSString() print it in their header line.
        return "Corporate";
    }

    /**
     * Return the id of this group of fields;
     */
    @Override
    public final int getID() {
        // This is a fixed group ID. Do not change it without changing whatever keys field groups
        // by this number.
        return 1;
    }


    ////////////////////////////////////////////////////////////////////////////////
    /////////////////////// Getters ///////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Get the unique identifer
     */
    public final String getPartnerID() { return (String)get(PARTNERID_IDX); }

    /**
     * Get the primary name of the company
     */
    public final String getCorporationName() { return (String)get(CORPNAME_IDX); }

    /**
     * Get the secondary name of the company
     */
    public final String getOrgUnitName() { return (String)get(ORGUNIT_IDX); }

    /**
     * Get the status of the partnership
     *
     */
    public final String getStatus() { return (String)get(STATUS_IDX); }

	  /**
     *   Returns the Substatus attribute of the Corporation object
     *
     *   @return the Substatus attribute as a string
     */
   public final String getSubstatus()  { return (String)get(SUBSTATUS_IDX); }

    /**
     * Get the type of partnership
     */
    public final String getPartnerType() { return (String)get(TYPE_IDX); }

    /**
     * Indicates if this company object describes self
     */
    public final boolean isSelf() { return ((MBoolean)get(SELF_IDX)).booleanValue(); }

    /**
     * Indicates if this company object has been marked as deleted
     */
    public final boolean isDeleted() { return ((MBoolean)get(DELETED_IDX)).booleanValue(); }

	  /**
     * Indicates if this company has routing bypassed
     */
    public final boolean isRoutingOff() { return ((MBoolean)get(ROUTINGOFF_IDX)).booleanValue(); }

	  /**
     * Indicates if this company is a b2b.com member
     */
    public final boolean isB2BcomMember() { return ((MBoolean)get(B2BCOM_IDX)).booleanValue(); }

    /**
     * Returns a printable string representation of the TN version the
     * Corp. is using.
     */
    public final String getTNVersion() { return (String)get(VERSION_IDX); }

    /**
     * Returns the certificate for outbound communications with this
     * corporation.
     */
    public final String getCertificate() { return (String)get(CERT_IDX); }

    /**
     * Returns the CA certificate for this corporation
     */
    public final String getCACertificate() { return (String)get(CACERT_IDX); }

    /**
     * Returns the private key for outbound communications with this
     * corporation.
     */
    public final String getPrivateKey() { return (String)get(PRIVKEY_IDX); }

    /**
     * Get the remote status of the company
     */
    public final String getRemoteStatus() { return (String)get(REMOTESTATUS_IDX); }

    /**
     * Get the preferred protocol for this company
     */
    public final String getPreferredProtocol() {
        return (String)get(PREFPROTOCOL_IDX);
    }

    /**
     * Get the number of automatic delivery retries to attempt
     */
    public final short getDeliveryRetries() {
        // This throws ClassCastException if the slot holds anything but a Short.
        // setDeliveryRetries() and the schema default both store a Short.
        return ((Short)get(DELRETRIES_IDX)).shortValue();
    }

    /**
     * Get the number of seconds to wait between automatic delivery retries
     */
    public final int getDeliveryWait() {
        // This throws ClassCastException if the slot holds anything but an Integer. The default
        // wait is 0.
        return ((Integer)get(DELWAIT_IDX)).intValue();
    }

    /**
     * Get the factor by which to increment automatic delivery retry wait time
     */
    public final int getRetryFactor() {
        // The schema default of 1 and the check in setRetryFactor() keep this value at 1 or more,
        // unless the slot is written some other way.
        return ((Integer)get(RETRYFACTOR_IDX)).intValue();
    }

    /**
     * Get the frequency with which this company should be polled for documents
     */
    public final float getPollingFrequency() {
        // The polling frequency is stored as a Float, with a default of 0.
        return ((Float)get(POLLFREQ_IDX)).floatValue();
    }

    /**
     * Get the protocol to be used when polling this company for documents
     */
    public final String getPollingProtocol() {
        return (String)get(POLLPROTOCOL_IDX);
    }

    /**
     * Get the delivery queue name
     */
    public final String getDeliveryQueue() {
        return (String)get(QUEUE_IDX);
    }

    /**
     * Get the byte[] of the company logo
     */
    public final byte[] getLogo() { return (byte[])get(LOGO_IDX); }

    /**
     * Get the addresses for this company in an array of Address objects.
     * Note that this returns a shallow copy.
     * @return Address[]
     */
    public final Address[] getAddresses() {
        // The slot may hold null, an empty array, or an array stored by setAddresses().
        Object array = get(ADDR_IDX);

        // A missing or empty address array is reported as null.
        if (array == null || ((Object[])array).length == 0) {
            return null;
        } else {
            // The result is a new array that holds the same Address objects, so callers can
            // reorder or replace entries without affecting this record. Changes made inside an
            // Address are still shared.
            Address addrs[] = new Address[((Object[])array).length];
            System.arraycopy(array, 0, addrs, 0, ((Object[])array).length);
            return addrs;
        }
    }

    /**
     * Get the display name of the company: the corporation name, followed
     * by the org unit name in parentheses if one is set.
     */
    public final String getDisplayName() {
	// If an orgUnitName has been specified, concatenate the two
		if ( (get(ORGUNIT_IDX) != null) && (((String)get(ORGUNIT_IDX)).length() != 0 ) ) {
			// With an org unit, the result looks like "Acme (Sales)". A null or empty org unit
			// falls through and returns the corporation name alone, which may be null.
			return ((I18NUtil.concat(((String)get(CORPNAME_IDX)), " (", ((String) get(ORGUNIT_IDX)), ")")));
		}

	// Otherwise, just return the corp name
		return (String)get(CORPNAME_IDX);
    }

    /**
     * Get the preferred locale for this company
     */
    public final String getPreferredLocaleString() {
        return (String)get(PREFLOCALE_IDX);
    }

    /**
     * Get the preferred locale for this company as a Locale object
     */
    public final Locale getPreferredLocale() {
        // A null string gives a null Locale. Any other string is parsed by iContext, including
        // ones that were not produced by Locale.toString().
        String str = (String)get(PREFLOCALE_IDX);
        if (str == null) return null;
        iContext ic = new iContext(str);
        return ic.getJavaLocale(true);
    }

    ////////////////////////////////////////////////////////////////////////////////
    //////////////////// Setters ////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Set Partner ID.
     */
    public final void setPartnerID(String s) {
    	set(PARTNERID_IDX, s);
    }

    /**
     * Set corporation name.
     */
    public final void setCorporationName(String s) { set(CORPNAME_IDX, s); }

    /**
     * Set org unit name.
     * Many companies are made up of smaller organizational units, which
     * we can identify with a secondary name.
     */
    public final void setOrgUnitName(String s) { set(ORGUNIT_IDX, s); }

    /**
     * Set the status of the partnership.
     */
    public final void setStatus(String s) { set(STATUS_IDX, s); }

	  /**
     *   Sets the company substatus.
     *
     *   @param sub the desired value for the company substatus
     */
   public final void setSubstatus(String sub) {  set(SUBSTATUS_IDX, sub); }

    /**
     * Set the type of partnership.
     */
    public final void setPartnerType(String s) { set(TYPE_IDX, s); }

    /**
     * Set whether company object describes self.
     */
    public final void setSelf(boolean b) { ((MBoolean)get(SELF_IDX)).setValue(b); }

    /**
     * Set whether company object is deleted.
     */
    public final void setDeleted(boolean b) { ((MBoolean)get(DELETED_IDX)).setValue(b); }

	  /**
     * Set whether company to bypass routing.
     */
    public final void setRoutingOff(boolean b) { ((MBoolean)get(ROUTINGOFF_IDX)).setValue(b); }

  	  /**
     * Set whether company is b2b.com member.
     */
    public final void setB2BcomMember(boolean b) { ((MBoolean)get(B2BCOM_IDX)).setValue(b); }

    /**
     * Set the version of TN remote party uses
     */
    public final void setTNVersion(String v) {
        set(VERSION_IDX, v);
    }

    /**
     * Set the certificate for outbound communications with this company
     */
    public final void setCertificate(String cert) { set(CERT_IDX, cert); }

    /**
     * Set the CA Certificate for this company
     */
    public final void setCACertificate(String cert) { set(CACERT_IDX, cert); }

    /**
     * Set the private key for outbound communications with this company
     */
    public final void setPrivateKey(String cert) { set(PRIVKEY_IDX, cert); }

    /**
     * Set the Status of a remote Corporation record
     */
    public final void setRemoteStatus(String stat) {
        set(REMOTESTATUS_IDX, stat);
    }

    /**
     * Set the default polling frequency for a remote corporation
     */
    public final void setPollingFrequency(float freq) {
        set(POLLFREQ_IDX, new Float(freq));
    }

    /**
     * Set the default polling protocol for a remote corporation
     */
    public final void setPollingProtocol(String proto) {
        set(POLLPROTOCOL_IDX,proto);
    }	

    /**
     * Set the delivery queue for a remote corporation
     */
    public final void setDeliveryQueue(String q) {
        set(QUEUE_IDX,q);
    }

    /**
     * Set the number of automatic retry attempts for delivery failures
     */
    public final void setDeliveryRetries(short r) {
        set(DELRETRIES_IDX, new Short(r));
    }

    /**
     * Set the number of seconds to wait between automatic delivery retries
     */
    public final void setDeliveryWait(int s) {
        set(DELWAIT_IDX, new Integer(s));
    }

    /**
     * Set the delivery retry backoff factor
     * @param f the factor by which to increment automatic delivery retry wait time
     * @throws IllegalArgumentException if factor is < 1
     */
    public final void setRetryFactor(int f) throws IllegalArgumentException {
      // A factor below 1 is rejected before the store, so the slot keeps its previous value. For
      // example, 0 throws and the old factor stays.
      if (f < 1)
        throw new IllegalArgumentException(SystemLog2.clientFormat(3,
          4184));
      set(RETRYFACTOR_IDX, new Integer(f));
    }

    /**
     * Set the company logo
     */
    public final void setLogo(byte[] logo) {
      set(LOGO_IDX, logo);
    }

    /**
     * Set an array of addresses in the Corporation record
     * @param addresses - a complete list of the addresses (HQ, Billing, etc)
     * for this company.
     */
    public final void setAddresses(Address addresses[]) {
      set(ADDR_IDX, addresses);
    }

    /**
     * Set the preferred protocol for this company
     */
    public final void setPreferredProtocol(String pp) {
      set(PREFPROTOCOL_IDX, pp);
    }

    /**
     * Set the preferred locale for this company
     */
    public final void setPreferredLocale(Locale l) {
        // The cast to String chooses the set overload when the argument is a null literal. A
        // non-null Locale is stored in its toString() form, such as "en_US", which
        // getPreferredLocale() parses back.
        if (l == null) set(PREFLOCALE_IDX, (String)null);
        else set(PREFLOCALE_IDX, l.toString());
    }

    /**
     * Set the preferred locale for this company
     */
    public final void setPreferredLocaleString(String loc) {
        set(PREFLOCALE_IDX, loc);
    }

    ////////////////////////////////////////////////////////////////////////////////
    /////////////////// Utility Methods //////////////////
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Return a string representing the information in the
     * instance variables stored in the corporation class.
     */
    @Override
    public final String toString() {
		// The certificate, CA certificate and private key are printed only as the fixed text
		// "[Deprecated]", so their values never appear in this output.
		String[] str1 = {"\n---( ", getName(), " )---\n",
				 "Partner ID:       ", getPartnerID(), "\n",
				 "Corporation Name: ", getCorporationName(), "\n",
				 "Org Unit Name:    ", getOrgUnitName(), "\n",
				 "Status:           ", getStatus(), "\n",
				 "Substatus:        ",getSubstatus(),"\n",				 
                 "Partner Type:     ", getPartnerType(), "\n", 
                 "Self?:            ", isSelf()?"true":"false", "\n",
                 "Deleted?:         ", isDeleted()?"true":"false", "\n",
                 "B2b.com Member?:  ", isB2BcomMember() ?"true":"false", "\n",
				 "Preferred Locale: ",(getPreferredLocale()==null)?"null":getPreferredLocale().toString(),"\n",
                 "TN Version:       ", getTNVersion(), "\n",
                 "Certificate:      ", "[Deprecated]", "\n",
                 "CA Certificate:   ", "[Deprecated]", "\n",
                 "Private Key:      ", "[Deprecated]", "\n",
				 "Remote Status:    ", getRemoteStatus(), "\n",
                 "Pref Protocol:    ", getPreferredProtocol(), "\n",
                 "Polling Protocol: ", getPollingProtocol(), "\n",
                 "Polling Freq:     ", Float.toString(getPollingFrequency()), "\n",
                 "Delivery Retries: ", Integer.toString((int)getDeliveryRetries()), "\n",
                 "Delivery Wait:    ", Integer.toString(getDeliveryWait()), "\n",
                 "Retry Factor:     ", Integer.toString(getRetryFactor()), "\n",
                 "Company Logo:     ", ((getLogo()==null)?"null":("<binary data>")), "\n",
                 "Routing Off?:     ", isRoutingOff() ?"true":"false", "\n" };

		// create the buffer and add the array to string
		StringBuffer sb = new StringBuffer(I18NUtil.concat(str1));

        // Append each of the addresses
        Address[] addrs = getAddresses();
        // getAddresses() returns null for both a missing and an empty array, so this null check
        // covers both cases.
        if (addrs != null)
          for (int i = 0; i < addrs.length; i ++)
            sb.append(addrs[i].toString());

        // The address text is appended after the fixed field list, in array order.
        return sb.toString();
    }

    /**
     * Return a string representing a subset of the information in the
     * instance variables stored in the corporation class.
     * Does not print critical information such as keys, and certificates
     */
    public final String toMwSString() {
		// This subset omits the type, the self, deleted and B2B flags, the version, the remote
		// status and all certificate and key fields.
		String[] str1 = {"\n---( ", getName(), " )---\n",
				 "Partner ID:       ", getPartnerID(), "\n",
				 "Corporation Name: ", getCorporationName(), "\n",
				 "Org Unit Name:    ", getOrgUnitName(), "\n",
				 "Status:           ", getStatus(), "\n",
				 "Substatus:        ", getSubstatus(), "\n",
				 "Preferred Locale: ",(getPreferredLocale()==null)?"null":getPreferredLocale().toString(),"\n",
                 "Pref Protocol:    ", getPreferredProtocol(), "\n",
                 "Polling Protocol: ", getPollingProtocol(), "\n",
                 "Polling Freq:     ", Float.toString(getPollingFrequency()), "\n",
                 "Delivery Retries: ", Integer.toString((int)getDeliveryRetries()), "\n",
                 "Delivery Wait:    ", Integer.toString(getDeliveryWait()), "\n",
                 "Retry Factor:     ", Integer.toString(getRetryFactor()), "\n",
                 "Company Logo:     ", ((getLogo()==null)?"null":("<binary data>")), "\n",
                 "Routing Off?:     ", isRoutingOff() ? "true" : "false", "\n"
               };

		// create the buffer and add the array to string
		StringBuffer sb = new StringBuffer(I18NUtil.concat(str1));

        // Append each of the addresses
        Address[] addrs = getAddresses();
        // This uses the same rule as toString(): null covers both a missing and an empty address
        // array.
        if (addrs != null)
          for (int i = 0; i < addrs.length; i ++)
            sb.append(addrs[i].toString());

        return sb.toString();
    }

    /**
     * This returns the localized message template used for errors in this field group.
     */
    @Override
    public final String getErrorTemplate()
    {
        return(SystemLog2.clientFormat(3, 4185));
    }
}
