package com.wm.app.tn.onboarding;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ValidValueTokenizer;
import com.wm.app.tn.util.EmptyEnumeration;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.MBoolean;
import com.wm.util.sort.Sortable;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A template field is stored as a fixed set of named slots in TNFixedData. Each *_IDX below takes
 * the next slot number in declaration order, so that order must match the row order of the schema
 * passed by the constructor.
 */
public class TemplateField extends TNFixedData 
    implements Sortable {

    /**
     * This separator joins valid values into a single string. For example, the values A and B are
     * stored as "A|~~|B".
     */
    public static final String VALUE_SEP = "|~~|";
    
	/** 
	 * This is the index used to get/set the TemplateField ID.
	 */
	protected  int FIELDID_IDX = nextID();
	
	/** 
	 * This is the index used to get/set the name of the TemplateField.
	 */
	protected  int NAME_IDX = nextID();
	
	/** 
	 * This is the index used to get/set the value of the TemplateField.
	 */
	protected  int VALUE_IDX = nextID();
	
	/** 
	 * This is the index used to get/set Required or not of the TemplateField.
	 */
	protected  int REQUIRED_IDX = nextID();
	
	/** 
	 * This is the index used to get/set the Standard of the TemplateField.
	 */
	protected  int STANDARD_IDX = nextID();	
	
	/** 
	 * This is the index used to get/set the Registration of the TemplateField.
	 */
	protected  int REGISTRATION_IDX = nextID();
	
	/** 
	 * This is the index used to get/set the ValidValueString for the TemplateField.
	 */
	protected  int VALIDVALS_IDX = nextID();
	
	/**
	 * This is the index used to get/set the Default value for the TemplateField.
	 */
	protected  int DEFAULTVAL_IDX = nextID();
	
	/** 
	 * This is the index used to get/set the ProfileTable of the TemplateField.
	 */
	protected  int PROFILETBL_IDX = nextID();
	
	/** 
	 * This is the index used to get/set the DataType for the TemplateField.
	 */
	protected  int DATATYPE_IDX = nextID();
	
	/** 
	 * This is the index used to get/set the ProfileColumn of the TemplateField.
	 */
	protected  int PROFILECOL_IDX = nextID();
	
	/** 
	 * This is the index used to get/set whether the TemplateField is marked for deletion or not.
	 */
	protected  int DELETED_IDX = nextID();
	
	/** 
	 * This is the index used to get/set ID of TemplateField Group.
	 */
	protected  int TEMPLATEGROUPID_IDX = nextID();
	
	/** 
	 * This is the index used to get/set the Description of the TemplateField.
	 */
	protected  int DESCRIPTN_IDX = nextID();
	
	/** 
	 * This is the index used to get/set the Maximum Length for the TemplateField.
	 */
	protected  int MAXLEN_IDX = nextID();
	
	/** 
	 * This is the index used to get/set the Displayable for the TemplateField.
	 */
	protected  int DISPLAY_IDX = nextID();
	
	/** 
	 * This is the index used to get/set the Order of TemplateField.
	 */
	protected  int ORDER_IDX = nextID();

	/** 
	 * Creates a TemplateField
	 * @return the newly created TemplateField
	 */
	public static IData create() 
	{
		return new TemplateField();
	}

	/**
	 * The rows must stay in the same order as the *_IDX fields. The flag rows start as false, and
	 * MaxLength and Order start at 0. This lets the boolean and int getters read them without a
	 * null check, as long as nothing stores null there later.
	 */
	public TemplateField() {
		super(new Object[][] {
			 { "TemplateFieldID", null },
             { "Name", null },
             { "Value", null },
             { "Required?", new MBoolean(false) },
             { "Standard?", new MBoolean(false) },
             { "Registration?", new MBoolean(false) },
             { "ValidValues", null },
             { "DefaultValue", null },
             { "Table", null },
             { "DataType", null },
             { "Column", null },
             { "Deleted?", new MBoolean(false) },
             { "TemplateGroupID", null },
             { "Description", null },
             { "MaxLength", Integer.valueOf("0") },
             { "Displayable?", new MBoolean(false) },
             { "Order", Integer.valueOf("0") }
        });
	}
    
    /**
     * This builds a field from an IData by copying only the keys that are present, so absent keys
     * keep the constructor defaults. A null input returns null. Flags must be MBoolean values and
     * MaxLength and Order must be Integer values, or the casts throw. DataType goes through
     * setDatatype, so an unlisted type throws IllegalArgumentException.
     */
    public static TemplateField createTmpFld(IData idataTemplateField)
    throws ProfileStoreException {
    
        TemplateField templateField = null;
        
        if(idataTemplateField != null) 
        {
            // create template field
            templateField = new TemplateField(); 
            
            IDataCursor cur = idataTemplateField.getCursor();
            
            if(cur.first("TemplateFieldID")) 
            {
                templateField.setFieldID((String)cur.getValue());
            }
            
            if(cur.first("Name")) 
            {
                templateField.setFieldName((String)cur.getValue());
            }
            
            if(cur.first("Value")) 
            {
                templateField.setFieldValue((String)cur.getValue());
            }
            
            if(cur.first("Required?")) 
            {
                templateField.setRequired(((MBoolean)cur.getValue()).booleanValue());
            }
            
            if(cur.first("Standard?")) 
            {
                templateField.setStandard(((MBoolean)cur.getValue()).booleanValue());
            }
            
            if(cur.first("Registration?")) 
            {
                templateField.setRegistration(((MBoolean)cur.getValue()).booleanValue());
            }
            
            if(cur.first("ValidValues")) 
            {
                templateField.setValidValues((String)cur.getValue());
            }
            
            if(cur.first("DefaultValue")) 
            {
                templateField.setDefaultValue((String)cur.getValue());
            }
            
            if(cur.first("Table")) 
            {
                templateField.setProfileTbl((String)cur.getValue());
            }
            
            if(cur.first("DataType")) 
            {
                templateField.setDatatype((String)cur.getValue());
            }
            
            if(cur.first("Column")) 
            {
                templateField.setProfileCol((String)cur.getValue());
            }
            
            if(cur.first("Deleted?")) 
            {
                templateField.setDeleted(((MBoolean)cur.getValue()).booleanValue());
            }
            
            if(cur.first("TemplateGroupID")) 
            {
                templateField.setTemplateGroupID((String)cur.getValue());
            }
            
            if(cur.first("Description")) 
            {
                templateField.setDescription((String)cur.getValue());
            }
            
            if(cur.first("MaxLength")) 
            {
                templateField.setMaxLength(((Integer)cur.getValue()).intValue());
            }
            
            if(cur.first("Displayable?")) 
            {
                templateField.setDisplay(((MBoolean)cur.getValue()).booleanValue());
            }
            
            if(cur.first("Order")) 
            {
                templateField.setOrder(((Integer)cur.getValue()).intValue());
            }                
        }
        
        return templateField;
    }

	/**
	 * Sets the TemplateField ID.
	 * @param id
	 */
	public final void setFieldID(String id) 
	{
		set(FIELDID_IDX, id);
	}

	/**
	 * Sets the string value of allowable values for this field.
	 * @param validVals - allowable values
	 */
	public final void setValidValues(String validVals) 
	{
		set(VALIDVALS_IDX, validVals);
	}
    
    /**
     * Sets a list of allowable values for this field.
     * @param validVals - vector of valid values
     */
    public final void setValidValues(java.util.Vector<String> validVals)
    {
        // A null or empty vector stores null, not an empty string, so getValidValues returns an
        // empty enumeration.
        if(validVals != null && !validVals.isEmpty()) 
        {
            StringBuffer values = new StringBuffer();
            Enumeration<String> elems = validVals.elements();
            
            while(elems.hasMoreElements()) 
            {
                values.append(elems.nextElement()).append(VALUE_SEP);
            }
            
            // This drops the separator added after the last element. For example, "A|~~|B|~~|"
            // becomes "A|~~|B". The vector is never empty here, so the length never goes negative.
            values.setLength(values.length() - VALUE_SEP.length());
            
            set(VALIDVALS_IDX, values.toString());
        }
        else 
        {
            set(VALIDVALS_IDX, null);
        }
        
    }

	/**
	 * Sets the name of this new field.
	 *
	 * @param name
	 */
	public final void setFieldName(String name) 
	{
		set(NAME_IDX, name);
	}

	/**
	 * Sets the value of TemplateField.
	 *
	 * @param value
	 */
	public final void setFieldValue(String value) 
	{
		set(VALUE_IDX, value);
	}
	
	/**
	 * Sets the Default value of TemplateField.
	 *
	 * @param defVal
	 */
	public final void setDefaultValue(String defVal) 
	{
		set(DEFAULTVAL_IDX, defVal);
	}
	
	/**
	 * Sets the description of this new field to <code>desc</code>.
	 *
	 * @param desc - value of description to set for the field.
	 */
	public final void setDescription(String desc) 
    {
        set(DESCRIPTN_IDX, desc);
    }


	/**
	 * Sets the datatype of this field to <code>datatype</code>.
	 *
	 * @param datatype - value of datatype to set for the field.
	 * @throws IllegalArgumentException - if the datatype is not an allowed value
	 */
	public final void setDatatype(String datatype)
        throws ProfileStoreException
    {
        // Only these nine type names are accepted. Anything else, including null, throws
        // IllegalArgumentException and leaves the stored datatype unchanged.
        if( // check if datatype is of allowed value 
            I18NUtil.isEqual(datatype, "String") || 
            I18NUtil.isEqual(datatype, "Fixed") || 
            I18NUtil.isEqual(datatype, "Binary") || 
            I18NUtil.isEqual(datatype, "Integer") || 
            I18NUtil.isEqual(datatype, "SmallInt") || 
            I18NUtil.isEqual(datatype, "LongInt") || 
            I18NUtil.isEqual(datatype, "Char") || 
            I18NUtil.isEqual(datatype, "Float") || 
            I18NUtil.isEqual(datatype, "Boolean") 
        ) 
        {
            set(DATATYPE_IDX, datatype);
        } 
        else 
        {
            throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4080, datatype));
        }
	}

	/**
	 * Mark a field for deletion.
	 */
	public final void delete() 
    {
        // This reuses the existing MBoolean if there is one. Any holder of that same object will
        // therefore also see the change to true.
        if(get(DELETED_IDX) != null) 
        {
            ((MBoolean)get(DELETED_IDX)).setValue(true);
        }
        else 
        {
            set(DELETED_IDX, new MBoolean(true));
        }
	}


	/**
	 * Set the maximum length for the value of this field in the
	 * database.
	 *
	 * @param len - maximum length
	 */
	public final void setMaxLength(int len) 
    {
		set(MAXLEN_IDX, Integer.valueOf(len));
	}
	
	public void setTemplateGroupID
	    (String templateGroupID) 
	{
	    set(TEMPLATEGROUPID_IDX, templateGroupID);
	}
	
	public void setDisplay
	    (boolean display) 
	{
	    set(DISPLAY_IDX, new MBoolean(display));
	}
	
	public void setRequired
	    (boolean required) 
    {
	    set(REQUIRED_IDX, new MBoolean(required));
	}
	
	public void setStandard
	    (boolean standard) 
    {
	    set(STANDARD_IDX, new MBoolean(standard));
    }
	
	public void setRegistration
	    (boolean registration) 
	{
	    set(REGISTRATION_IDX, new MBoolean(registration));
	}
	
	public void setDeleted(boolean deleted) 
	{
	    set(DELETED_IDX, new MBoolean(deleted));
	}
	
	public void setProfileTbl
	    (String profileTbl) 
	{
	    set(PROFILETBL_IDX, profileTbl);
	}
	
	public void setProfileCol
	    (String profileCol) 
	{
	    set(PROFILECOL_IDX, profileCol);
	}
	
	public void setOrder(int order) 
	{
	    set(ORDER_IDX, Integer.valueOf(order));
	}
	
	
	/**
	 * Returns the Field ID
	 * @return Returns the Field ID
	 */
	public final String getFieldID() 
	{
		return (String)get(FIELDID_IDX);
	}

	/**
	 * Returns the name of this field.
	 * 
	 * @return name of the field
	 */
	public final String getFieldName() 
	{
		return (String)get(NAME_IDX);
	}
	/**
	 * Returns the value of TemplateField.
	 * 
	 * @return value of the field
	 */
	public final String getFieldValue() 
	{
		return (String)get(VALUE_IDX);
	}

	/**
	 * Returns the string value of valid values for this field.
	 *
	 * @return String of valid values definition
	 */
	public final String getValidValueString() 
	{
		return (String)get(VALIDVALS_IDX);
	}

	/**
	 * Returns a list of allowable values for this field.
	 *
	 * @return enumeration of Strings that enumerates over valid values,
  	 * 		(never <code>null</code>)
	 */
	public final Enumeration<String> getValidValues() 
    {
        
        // The string form is split by ValidValueTokenizer, and the result is never null. If no
        // valid values are set, this returns an empty enumeration.
        String sVals = getValidValueString();
        if(sVals == null) 
        {
            return new EmptyEnumeration();
        }
        
		java.util.Vector<String> vals = new java.util.Vector<String>();
		ValidValueTokenizer tokens = new ValidValueTokenizer(sVals);
        
		while(tokens.hasMoreTokens()) 
        {
			vals.addElement(tokens.nextToken());
		}
		return vals.elements();
	}


	/**
	 * Returns the default value of TemplateField.
	 * 
	 * @return default value of the field
	 */
	public final String getDefaultValue() 
	{
		return (String)get(DEFAULTVAL_IDX);
	}


	/**
	 * Returns the datatype of this field.
	 *
	 * @return String representing datatype of the field
	 */
	public final String getDatatype()
    {
		return (String)get(DATATYPE_IDX);
	}

	/**
	 * Returns <code>true</code> if this field is deleted.
	 *
	 * @return boolean indicating whether the field is deleted
	 */
	public final boolean isDeleted() 
    {
		// This cast throws NullPointerException if null was stored in the Deleted slot.
		return ((MBoolean)get(DELETED_IDX)).getValue();
	}

	/**
	 * Returns the description of this field.
	 *
	 * @return String representing description of the field.
	 */
	public final String getDescription() 
    {
		return (String)get(DESCRIPTN_IDX);
	}

	/**
	 * Get the maximum length for the value of this field in the
	 * database.
	 *
	 * @return int for max length
	 */
	public final int getMaxLength() 
    {
		// This unboxing throws if null was stored in the MaxLength slot.
		return ((Integer)get(MAXLEN_IDX)).intValue();
	}
	
	/**
	 * Returns the Registration flag of this field.
	 * 
	 * @return flag for the field 
	 */
	public final boolean getRegistration() 
    {
		return ((MBoolean)get(REGISTRATION_IDX)).booleanValue();
	}
	
	/**
	 * Returns the Profile Table name of this field.
	 * 
	 * @return String representing ProfileTable of the field
	 */
	public final String getProfileTbl() 
    {
		return (String)get(PROFILETBL_IDX);
	}
	
	/**
	 * Returns the Profile Column name of this field.
	 * 
	 * @return String representing ProfileColumn of the field
	 */
	public final String getProfileCol() 
    {
		return (String)get(PROFILECOL_IDX);
	}
	
	/**
	 * Returns the TemplateGroupID
	 * 
	 * @return the TemplateGroupID
	 */
	public final String getTemplateGroupID() 
	{
		return (String)get(TEMPLATEGROUPID_IDX);
	}
	
	/**
	 * Returns the Display flag for this field.
	 * 
	 * @return flag for Display
	 */
	public final boolean getDisplay() 
    {
		return ((MBoolean)get(DISPLAY_IDX)).booleanValue();
	}
	
	/**
	 * Returns the required flag for this field
	 * 
	 * @return flag for the field
	 */
	public final boolean getRequired() 
    {
		return ((MBoolean)get(REQUIRED_IDX)).booleanValue();
	}
	
	/**
	 * Returns the Standard flag for this template field.
	 * 
	 * @return Standard Flag
	 */
	public final boolean getStandard() 
    {
        return ((MBoolean)get(STANDARD_IDX)).booleanValue();
	}
	
	
	/**
	 * Returns <code>true</code> if this field is deleted.
	 *
	 * @return boolean indicating whether the field is deleted
	 */
	public final boolean getDeleted() 
    {
		return ((MBoolean)get(DELETED_IDX)).booleanValue();
	}
	
	/**
	 * Returns the Order of this template field
	 * 
	 * @return Order
	 */
	public final int getOrder() 
    {
		return ((Integer)get(ORDER_IDX)).intValue();
	}
	
	/**
	 * For any two TemplateFields this returns 1, whatever the values of reverse and column. A
	 * value that is not a TemplateField compares as 0.
	 */
	public final int compare(Sortable compareTo, boolean reverse, int column) 
	{
		if (!(compareTo instanceof TemplateField)) return 0;

		TemplateField other = (TemplateField)compareTo;
		return 1;
	}

	// returns true if all fields are valid
	public final boolean isValid(StringBuffer err) 
	{
		// Errors are appended to the caller's buffer, one per line. Validity is judged by whether
		// this call added any text, so text already in the buffer does not make the field invalid.
		int startLen = err.length();
        
		// A field name that is null or empty counts as missing.
		if ( getFieldName() == null || getFieldName().length() == 0 ) 
		{
			err.append(SystemLog2.clientFormat(3, 4441) + "\n");
		} 
        
        if ( getDatatype() == null ) 
		{
			err.append(SystemLog2.clientFormat(3, 4090) + "\n");
		}

		if ( err.length() == startLen ) 
        {
			return true;
		} 
        else 
        {
			return false;
		}
	}
	
	/**
	 * Renders this TemplateField object as a human-readable string.
	 * 
	 * @return The template field as a string. The string constructed
	 * separates the fields on different lines.
	 */
	public final String toString() 
    {
		StringBuffer sb = new StringBuffer();
		// Name, value, ID, datatype and description are always printed, even when null. Valid
		// values and the default value are printed only when they are set.
		sb.append(I18NUtil.concat(new String[] {"\n  ","Template Field Name: ", getFieldName()}));
		sb.append(I18NUtil.concat(new String[] {"\n  ","Template Field Value: ", getFieldValue()}));
		sb.append(I18NUtil.concat(new String[] {"\n  ","FieldID: ", getFieldID()}));
		if (getValidValueString() != null)
			sb.append(I18NUtil.concat(new String[] {"\n  ","Valid Values: ", getValidValueString()}));
		if (getDefaultValue() != null)
			sb.append(I18NUtil.concat(new String[] {"\n  ","Default Value: ", getDefaultValue()}));
		sb.append(I18NUtil.concat(new String[] {"\n  ","Datatype: ", getDatatype()}));
		// This calls isDeleted, so it throws if null was stored in the Deleted slot.
		sb.append(I18NUtil.concat(new String[] {"\n  ","Deleted: ", isDeleted() ? "true" : "false"}));
		sb.append(I18NUtil.concat(new String[] {"\n  ","Max Length: ", I18NUtil.formatNumber(getMaxLength())}));
		sb.append(I18NUtil.concat(new String[] {"\n  ","Description: ", getDescription()}));
		return sb.toString();
	}
}
