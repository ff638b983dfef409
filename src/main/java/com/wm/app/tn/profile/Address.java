/*
 * Address data for a partner profile, held as eleven named fields in the fixed-slot storage that
 * TNFixedData provides and exposed as a FieldGroup. The constructor passes each field name with
 * its default value to the superclass, and every typed getter and setter reaches its field through
 * one of the index constants taken from nextID(). setIData fills the fields from an IData by those
 * same names, and toString lays them out as labelled text.
 */
package com.wm.app.tn.profile;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class Address extends TNFixedData
implements FieldGroup {

	// Field indices.
	//  
	final private int
	ADDRESSID_IDX = nextID(),
	PARTNERID_IDX = nextID(),
	CONTACTID_IDX = nextID(),
	LINE1_IDX = nextID(),
	LINE2_IDX = nextID(),
	LINE3_IDX = nextID(),
	CITY_IDX = nextID(),
	STATE_IDX = nextID(),
	ZIP_IDX = nextID(),
	COUNTRY_IDX = nextID(),
	SEQNO_IDX = nextID();

	// Construct an instance, and initialize contents.
	// 
	public Address() {
		// Every field starts null except SequenceNumber, which starts as a Short of zero; setSeqNo
		// and setIData only ever store a non-null Short there, so getSeqNo can unbox it directly.
		super(new Object[][]{
				{"AddressID", null} ,
				{"PartnerID", null} ,
				{"ContactID", null} ,
				{"AddressLine1", null} ,
				{"AddressLine2", null} ,
				{"AddressLine3", null} ,
				{"City", null},
				{"State_Province", null},
				{"Zip_PostalCode", null},
				{"Country", null},
				{"SequenceNumber", Short.valueOf((short)0)}
		}
		);

	}

	// FieldGroup interfaces.
	// 
	// Get the name of the object.
	public final String getName() {
		return "Address";
	}

	// Get the ID of the object.
	@Override
	public final int getID() {
		return 6;
	}

	/**
	 * Factory that hands back a new, default-filled Address typed only as IData.
	 */
	public static IData create() {
		return new Address();
	}

	public final String getAddressID() {
		return (String)get(ADDRESSID_IDX);
	}

	public final String getPartnerID() {
		return (String)get(PARTNERID_IDX);
	}

	public final String getContactID() {
		return (String)get(CONTACTID_IDX);
	}

	public final String getLine1() {
		return (String)get(LINE1_IDX);
	}

	public final String getLine2() {
		return (String)get(LINE2_IDX);
	}

	public final String getLine3() {
		return (String)get(LINE3_IDX);
	}

	public final String getCity() {
		return (String)get(CITY_IDX);
	}

	public final String getStateProvince() {
		return (String)get(STATE_IDX);
	}

	public final String getZipPostalCode() {
		return (String)get(ZIP_IDX);
	}
	public final String getCountry() {
		return (String)get(COUNTRY_IDX);
	}

	/**
	 * The slot holds a boxed Short, so this cast and unboxing depend on the slot never holding
	 * another type or null.
	 */
	public final short getSeqNo() {
		return ((Short)get(SEQNO_IDX)).shortValue();
	}

	// Set methods.
	// 
	public final void setAddressID(String id) {
		set(ADDRESSID_IDX, id);
	}

	public final void setPartnerID(String id) {
		set(PARTNERID_IDX, id);
	}

	public final void setContactID(String id) {
		set(CONTACTID_IDX, id);
	}

	public final void setLine1(String s) {
		set(LINE1_IDX, s);
	}

	public final void setLine2(String s) {
		set(LINE2_IDX, s);
	}

	public final void setLine3(String s) {
		set(LINE3_IDX, s);
	}

	public final void setCity(String s) {
		set(CITY_IDX, s);
	}

	public final void setStateProvince(String s) {
		set(STATE_IDX, s);
	}

	public final void setZipPostalCode(String s) {
		set(ZIP_IDX, s);
	}
	public final void setCountry(String s) {
		set(COUNTRY_IDX, s);
	}

	public final void setSeqNo(short n) {
		set(SEQNO_IDX, Short.valueOf(n));
	}

	// String representation. Returns address.
	// 
	public final String toString() {
		// The sequence number is the one non-String value, so it goes through formatNumber before
		// being joined with the labels.
		return I18NUtil.concat(new String[]{
				"\n---( ", getName(), " )---\n",
				"Address ID:      ", getAddressID(), "\n",
				"Contact ID:      ", getContactID(), "\n",
				"Partner ID:      ", getPartnerID(), "\n",
				"Sequence #:      ", I18NUtil.formatNumber(getSeqNo()), "\n",
				"1st Line:        ", getLine1(), "\n",
				"2nd Line:        ", getLine2(), "\n",
				"3rd Line:        ", getLine3(), "\n",
				"City:            ", getCity(), "\n",
				"State/Province:  ", getStateProvince(), "\n",
				"Zip/Postal Code: ", getZipPostalCode(), "\n",
				"Country:         ", getCountry()
		}); 
	}

	public final String getErrorTemplate() {
		return SystemLog2.clientFormat(3, 4180);
	}
	
  /* (non-Javadoc)
   * @see com.wm.app.tn.profile.FieldGroup#setIData(com.wm.data.IData)
   */
  public void setIData(IData data) {
    // Only keys found in the input are copied; a missing key leaves the current value untouched,
    // so this can merge partial data into an existing Address. Every value except SequenceNumber
    // is cast to String, so a value of another type fails with ClassCastException.
    IDataCursor c = data.getCursor();
    if(c.first("AddressID"))
      setAddressID((String)c.getValue());
    if(c.first("PartnerID"))
      setPartnerID((String)c.getValue());  
    if(c.first("ContactID"))
      setContactID((String)c.getValue());  
    if(c.first("AddressLine1"))
      setLine1((String)c.getValue());
    if(c.first("AddressLine2"))
      setLine2((String)c.getValue());
    if(c.first("AddressLine3"))
      setLine3((String)c.getValue());
    if(c.first("City"))
      setCity((String)c.getValue());
    if(c.first("State_Province"))
      setStateProvince((String)c.getValue());
    if(c.first("Zip_PostalCode"))
      setZipPostalCode((String)c.getValue()); 
    if(c.first("Country"))
      setCountry((String)c.getValue());
    // A present but null SequenceNumber is stored as zero instead of null; for example, a key
    // mapped to null turns a sequence number of 3 into 0.
    if(c.first("SequenceNumber"))
      setSeqNo(c.getValue() != null ? ((Short)c.getValue()) : Short.valueOf((short)0));
    
    // The cursor is destroyed only after all eleven lookups, since each lookup uses it.
    c.destroy();
  }

} // class Address
