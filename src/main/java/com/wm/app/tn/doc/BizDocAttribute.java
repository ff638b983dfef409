package com.wm.app.tn.doc;

import com.wm.app.tn.db.Query;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.MBoolean;

import java.sql.Timestamp;

/**
 * An attribute that can be associated with one or more document types.
 * <p>
 * A document attribute is an instance of one of several types
 * such as String or Numeric. Besides its id, name, description and type it
 * carries flags for activity level (persist/no-persist) and enablement
 * (disabled, enabled).
 * </p>
 */
public class BizDocAttribute extends TNFixedData {

	/** 
	 * Constant denoting a attribute of type string.
	 * @invisible
	 */
	public final static String TYPE_STRING = "STRING";

	/** 
	 * Constant denoting a attribute of type number.
	 * @invisible
	 */
	public final static String TYPE_NUMBER = "NUMBER";

	/** 
	 * Constant denoting a attribute of type date/time.
	 * @invisible
	 */
	public final static String TYPE_DATETIME = "DATETIME";

	/** 
	 * Constant denoting a attribute of type Lisr of strings.
	 * @invisible
	 */
	public final static String TYPE_STRING_LIST = "STRING LIST";
	
	/** 
	 * Constant denoting a attribute of type list of numbers.
	 * @invisible
	 */
	public final static String TYPE_NUMBER_LIST = "NUMBER LIST";
	
	/** 
	 * Constant denoting a attribute of type list of date/time objects.
	 * @invisible 
	 */
	public final static String TYPE_DATETIME_LIST = "DATETIME LIST";

    /**
     * Invisible ctor for IData sub-classing
     */
	public BizDocAttribute(String id, String name, String description, String type, boolean deleted, boolean persist) {
		// The row order must match the *_IDX constants at the end of the class, since every
		// accessor reads by position.
		super(new Object[][]{
				// DocumentAttribute
				{"AttributeID",               id},
				{"AttributeName",             name},
				{"AttributeDescription",      description},
				{"AttributeType",             type},
				
				// BizDocAttribute (Trading Networks specific)
				{"Deleted?",                  new MBoolean(deleted)}, 
				{"Persist?",                  new MBoolean(persist)}, 
				{"LastModifiedTime",          null}, 
				{"VERSION_NO",                TNBuild.getVersion()},
				{"System?",                   new MBoolean(false)} 
				});

		// normalize the type to one of the known type constants, or null
		setType(getUniqueType(getType()));		
		
	}    

	/**
	 * Invisible ctor for BizDocAttribute objects
	 * 
	 * 
	 */
	public BizDocAttribute(String id, String name, String description, String type, boolean deleted) {
		this(id, name, description, type, deleted, true);
	}

	/**
	 * Invisible ctor for BizDocAttribute objects
	 */
	public BizDocAttribute()
	{
		// A default attribute starts deleted, so it stays disabled until it is explicitly enabled.
		this(null, null, null, null, true, true);
	}

	/**
	 * Returns the objects tracking id
	 * 
	 */
	public String getId()
	{
		return (String) get(ID_IDX);
	}    

	/**
	 * Returns the date of the last time this attribute was changed.
	 * 
	 * @return java.sql.Timestamp
	 * 
	 */
	public Timestamp getLastModifiedTime()
	{
		// Returns null when no time has been set, because the constructor stores null at this index.
		String t = (String) get(TS_IDX);
		return t == null ? null : Timestamp.valueOf(t);
	}   

	/**
	 * Returns the short name of the attribute.
	 * 
	 */
	public String getName()
	{
		return (String) get(NAME_IDX);
	}	

	/**
	 * Returns a friendly description or comment about the attribute.
	 * 
	 */
	public String getDescription()
	{
		return (String) get(DESC_IDX);
	}
	
	/**
	 * Returns the type of the attribute.
	 * 
	 */
	public String getType()
	{
		return (String) get(TYPE_IDX);
	}
	
	/**
	 * Returns true if the object is marked disabled
	 * 
	 */
	public final boolean isDeleted()
	{
		MBoolean flag = (MBoolean)get(DEL_IDX);
		return flag.getValue();
	}

	/**
	 * Returns true if the object is marked persistent
	 * 
	 */
	public final boolean isPersist()
	{
		MBoolean flag = (MBoolean)get(PERSIST_IDX);
		return flag.getValue();
	}

	/**
	 * Returns true if the attribute is a system attribute
	 * 
	 */
	public final boolean isSystem()
	{
		MBoolean flag = (MBoolean)get(SYSTEM_IDX);
		return flag.getValue();
	}

	/**
	 * Returns true if the attribute type is of type string
	 */
	public final boolean isString()
	{
		return isType(TYPE_STRING);
	}

	/**
	 * Returns true if the attribute type is of type numeric
	 */
	public final boolean isNumeric()
	{
		return isType(TYPE_NUMBER);
	}   

	/**
	 * Returns true if the attribute type is of type date/time
	 */
	public final boolean isDate()
	{
		return isType(TYPE_DATETIME);
	}   
		
	/**
	 * Returns true if the attribute type is of type string list
	 */
	public final boolean isStringList()
	{
		return isType(TYPE_STRING_LIST);
	}   	
	
	/**
	 * Returns true if the attribute type is of type number list
	 */
	public final boolean isNumberList()
	{
		return isType(TYPE_NUMBER_LIST);
	}   	

	/**
	 * Returns true if the attribute type is of type date/time list
	 */
	public final boolean isDateList()
	{
		return isType(TYPE_DATETIME_LIST);
	}   
	
	public final boolean isType(String type) {
		final String t = getType();
		// Comparison is exact; this relies on the constructor having normalized the stored type to
		// one of the constants.
		return t != null && t.equals(type);
	}
	
	/** 
	 * Is this attribute one of the "list" types, i.e. (StringList, NumberList, DateList)
	 * @return
	 */
	public final boolean isList() {
		return isStringList() || isNumberList() || isDateList();
	}
		
	/**
	 * Set method for the attribute's id
	 */
	public final void setId(String id) {
		this.set(ID_IDX, id);
	}

	public final void setLastModifiedTime(Timestamp ts)
	{
		// Stored as Timestamp.toString() so that getLastModifiedTime can parse it back with
		// Timestamp.valueOf.
		this.set(TS_IDX, ts.toString());
	}    

	public final void setName(String name)
	{
		this.set(NAME_IDX, name);
	}
	
	public final void setDescription(String descr)
	{
		this.set(DESC_IDX, descr);
	}
	
	public final void setType(String type) {
		// Unlike the constructor this does not normalize, so a lowercase value here makes every
		// isXxx check false.
		this.set(TYPE_IDX, type);
	}

	/**
	 * Changes the shared MBoolean in place; this relies on the constructor having placed one at
	 * this index.
	 */
	public final void setDeleted(boolean flag) {
		((MBoolean)get(DEL_IDX)).setValue(flag);		
	}
	
	public final void setPersist(boolean flag)
	{
		((MBoolean)get(PERSIST_IDX)).setValue(flag);
	}

	public final void setSystem(boolean flag)
	{
		((MBoolean)get(SYSTEM_IDX)).setValue(flag);
	}

	/**
	 * Returns a string representation of the document attribute.
	 * 
	 */
	public String toString()
	{
		StringBuffer b = new StringBuffer();

		b.append("{attrib " + getId() + ": ")
			.append(getName());

		b.append(", type=")
			.append(getType());

		if (isDeleted())
			b.append(" DELETED");

		b.append("}");
		return b.toString();
	}

	/**
	 * Returns a string representation of the document attribute.
	 * 
	 */
	public String toMwSString()
	{
		StringBuffer b = new StringBuffer();

		b.append("\n Attribute ID: " + getId() + "\n Attribute Name: ")
			.append(getName());

		b.append("\n Attribute Description: ")
			.append(getDescription());

		b.append("\n Attribute Type: ")
			.append(getType());

		if (isDeleted())
			b.append("\n DISABLED: true ");
		else
			b.append("\n DISABLED: false");

		if (isPersist()) 
			b.append("\n PERSISTED: true");
		else
			b.append("\n PERSISTED: false \n");

		return b.toString();
	}    

	/**
	 * Two attributes are considered equal if they have the same id.
	 */
	public boolean equals(Object o) {
		
		boolean eq = false;    	    
		// An attribute whose id is null equals no other attribute. hashCode is not overridden
		// to match.
		if (o != null && o instanceof BizDocAttribute && getId() != null)
			eq = getId().equals(((BizDocAttribute)o).getId());
		return eq; 
	}

	String getUniqueType(String type){
		if(type != null){
			// Matching ignores case, so "string list" normalizes to TYPE_STRING_LIST.
			type = type.toUpperCase();
			if(type.equals(BizDocAttribute.TYPE_STRING)) return BizDocAttribute.TYPE_STRING;
			if(type.equals(BizDocAttribute.TYPE_NUMBER)) return BizDocAttribute.TYPE_NUMBER;
			if(type.equals(BizDocAttribute.TYPE_DATETIME)) return BizDocAttribute.TYPE_DATETIME;
			if(type.equals(BizDocAttribute.TYPE_STRING_LIST)) return BizDocAttribute.TYPE_STRING_LIST;
			if(type.equals(BizDocAttribute.TYPE_NUMBER_LIST)) return BizDocAttribute.TYPE_NUMBER_LIST;
			if(type.equals(BizDocAttribute.TYPE_DATETIME_LIST)) return BizDocAttribute.TYPE_DATETIME_LIST;
		}
		return null;
	}  
	
	/**
	 * Invisible Factory method
	 */
	public static IData create()
	{
		return new BizDocAttribute();    
	}
	
	
	public static boolean checkAttribCondition(BizDocAttribute attribute,BizDocEnvelope env, String op, String target) throws Exception {
		try{
			
			// Non-list attributes are compared as strings, using numeric comparison only for
			// NUMBER.
			if (!attribute.isList()) { // not a list condition
				String value = env.getStringValue(attribute.getName());
				return Query.evaluate(value,op,target,attribute.isNumeric());
				
			} else { // attribute is a list type

				Object value = null;
				if (attribute.isStringList()) {
					value = env.getStringListValue(attribute.getName());
				} else if (attribute.isNumberList())  {
					value = env.getNumberListValue(attribute.getName());
				} else {
					// Any list type that is neither a string list nor a number list is read as a
					// date list.
					value = env.getDateListValue(attribute.getName());
				}
				
				return Query.evaluateListConditions(value,op,target,attribute.getType());
				
			}
		} catch (Exception e) {
			// The failure is recorded on the envelope and then rethrown, so the caller still sees
			// the exception.
			ActivityLogEntry err = ActivityLogEntry.createError("Processing", e.getLocalizedMessage(), SystemLog2.getStackTrace(e));
			env.addError(err);
			throw e;
		}
	}
	
	/**
	 * Validates whether an operator can be applied to the attribute's type.
	 * 
	 *     IS NULL and IS NOT NULL are valid for every type.
	 *     = and <> are valid for non-date, non-list types.
	 *     CONTAINS is valid for strings.
	 *     >, <, >=, <= are valid for numbers.
	 *     BEFORE and AFTER are valid for date/time.
	 *     INCLUDES is valid for string lists and number lists.
	 * @param att the attribute
	 * @param op the operator
	 * @param target a target value
	 * @return boolean.  
	 */
	public static boolean validateAttributeCondition(BizDocAttribute att, String op, String target) {
		// The operator is normalized first so that the literal comparisons below match.
		op = Query.getUnique(op);
		if ("IS NULL".equals(op))
			return true;
		if ("IS NOT NULL".equals(op))
			return true;
		if ("=".equals(op))
			return !att.isDate() && !att.isList();
		if ("<>".equals(op))
			return !att.isDate() && !att.isList();
		if ("CONTAINS".equals(op)) 
			return att.isString();
		if (">".equals(op))
			return att.isNumeric();
		if ("<".equals(op))
			return att.isNumeric();
		if (">=".equals(op))
			return att.isNumeric();
		if ("<=".equals(op))
			return att.isNumeric();
		if ("BEFORE".equals(op))
			return att.isDate();
		if ("AFTER".equals(op))
			return att.isDate();
		if ("INCLUDES".equals(op))
			return att.isStringList() || att.isNumberList();

		// Unrecognized operators are rejected.
		return false;
	}	
	// --- <<TN-START-SHARED-CODE>> ---
    private final static int ID_IDX = 0;
	private final static int NAME_IDX = 1;
	private final static int DESC_IDX = 2;
	private final static int TYPE_IDX = 3;
	private final static int DEL_IDX = 4;
	private final static int PERSIST_IDX = 5;
    private final static int TS_IDX = 6;
    private final static int VER_IDX = 7;
    private final static int SYSTEM_IDX = 8;
	// --- <<TN-END-SHARED-CODE>> ---
	
}
