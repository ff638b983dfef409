/*
 * Keeps profile field definitions read from the database in static hashtables: one maps field ID
 * to metadata, and three secondary indexes map a lookup key to a field ID. getProfileDictionary
 * fills the maps through init on first use or when a refresh is asked for. The lookup methods turn
 * a key into an ID and then the ID into metadata. The change methods call ProfileFldDefOps first
 * and then adjust the maps to match, so every instance and caller sees one shared cache.
 */
package com.wm.app.tn.profile;

import com.wm.app.tn.db.ProfileFldDefOps;
import com.wm.app.tn.db.ProfileFldOps;
import com.wm.app.tn.db.ProfileIDOps;
import com.wm.app.tn.err.SystemLog2;
import com.wm.util.sort.QuickSort;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ProfileDictionary
{
	/**
	 * Singleton handle with no fields of its own; all data lives in the static maps below.
	 */
	private static ProfileDictionary _instance = null;

	/**
	 * Field ID to ProfileFieldMetaData, for standard fields and for extended fields that passed
	 * the displayable check.
	 */
	private static Hashtable _pfmds = null;
	/**
	 * Standard-field index keyed by table and column joined by a single space, e.g. "T C", with
	 * the field ID as value.
	 */
	private static Hashtable _stds  = null;
	/**
	 * Extended-field index keyed by "Group-ID:" plus group ID plus field name with no separator,
	 * so group 3 and field "Region" give "Group-ID:3Region".
	 */
	private static Hashtable _exts  = null;
	/**
	 * Extended-field index keyed by group name, an underscore and field name.
	 */
	private static Hashtable _extsname  = null;

	/**
	 * Every exception, including a failed store load, is turned into a null return, so callers
	 * must check for null.
	 */
	public static ProfileDictionary quietGetProfileDictionary()
	{
		try {
			return getProfileDictionary();
		} catch (Exception ex) {
			return null;
		}
	}

	public static ProfileDictionary getProfileDictionary()
		throws ProfileStoreException
	{
		return getProfileDictionary(false);
	}

	public static ProfileDictionary
		getProfileDictionary(boolean refresh)
			throws ProfileStoreException
	{
		// A refresh reloads the static maps, so instances handed out earlier also see the reloaded
		// data.
		if (refresh || _instance == null)
		{
			init();
			_instance = new ProfileDictionary();
		}
		return _instance;
	}

	private ProfileDictionary()
	{
	}

	public static void init()
		throws ProfileStoreException
	{
                // The maps are replaced before loading starts, so lookups see empty or partly
                // filled maps until the loops below finish.
                _pfmds = new Hashtable();
                _stds  = new Hashtable();
                _exts  = new Hashtable();
                _extsname = new Hashtable();
		ProfileFieldMetaData pfmd = null;
		int i;
		Enumeration en1 = null;
		Enumeration en2 = null;
                try {
                        try {
                                // The values of the group lookup are Short group IDs, unboxed
                                // below; a lookup failure is rethrown as a ProfileStoreException.
                                en1 = LookupStore.getFieldGroups().elements();
                        }catch (LookupStoreException e) {
                            throw new  ProfileStoreException(SystemLog2.clientFormat(3,4206),e);
                        }
        		while (en1.hasMoreElements())
        		{
        			i = ((Short)en1.nextElement()).shortValue();
        			// Results of this first query are indexed as standard fields by table and
        			// column, and all of them are kept, displayable or not.
        			en2 = ProfileFldDefOps.getGroupFieldDefs(i,false,false);
                                while (en2.hasMoreElements())
				{
					pfmd = (ProfileFieldMetaData)en2.nextElement();
					_pfmds.put(pfmd.getFieldID(),pfmd);
					_stds.put(pfmd.getTable() + " " +
						  pfmd.getColumn(),
						  pfmd.getFieldID());
				}
				// Extended Partner fields begin
				en2 = ProfileFldDefOps.getGroupFieldDefs(i,true,true);
				// This query and the next differ only in their last flag and feed the same three
				// maps, so an entry with a key already present replaces it; only displayable
				// fields are cached.
				while (en2.hasMoreElements())
				{
					pfmd = (ProfileFieldMetaData)en2.nextElement();
					if(pfmd.isDisplayable())
					{
						_pfmds.put(pfmd.getFieldID(),pfmd);
						_exts.put("Group-ID:"+pfmd.getGroupID()+pfmd.getFieldName(),pfmd.getFieldID());
						_extsname.put((pfmd.getGroupName()+"_"+pfmd.getFieldName()),pfmd.getFieldID());
					}
				}
				en2 = ProfileFldDefOps.getGroupFieldDefs(i,true,false);
				while (en2.hasMoreElements())
				{
					pfmd = (ProfileFieldMetaData)en2.nextElement();
					if(pfmd.isDisplayable())
					{
						_pfmds.put(pfmd.getFieldID(),pfmd);
						_exts.put("Group-ID:"+pfmd.getGroupID()+pfmd.getFieldName(),pfmd.getFieldID());
						_extsname.put((pfmd.getGroupName()+"_"+pfmd.getFieldName()),pfmd.getFieldID());
					}
				}
				// Extended Partner fields ends
			}
		}
		catch (SQLException ex)
		{
			// SQL failures keep the driver's message and cause.
			throw new ProfileStoreException(ex.getLocalizedMessage(), ex);
		}
	}

	public final ProfileFieldMetaData getFieldDefinition(String fieldID)
	{
		return (ProfileFieldMetaData)_pfmds.get(fieldID);
	}

	/**
	 * The argument must be the full composite key built in init, such as "Group-ID:3Region", not a
	 * bare field name.
	 */
	public final ProfileFieldMetaData getExtendedFieldDefinition(String fieldName)
	{
		String id = (String)_exts.get(fieldName);
		if (id != null)
			return (ProfileFieldMetaData)_pfmds.get(id);
		return null;
	}

	public final ProfileFieldMetaData getExtendedFieldDefinitionByGrpName(String groupName,String fieldName)
	{
		// Because the parts are joined with "_", the pairs ("A_B","C") and ("A","B_C") both give
		// "A_B_C" and resolve to the same field.
		String id = (String)_extsname.get(groupName+ "_" + fieldName);
		if (id != null )
		{
			return (ProfileFieldMetaData)_pfmds.get(id);
		}
		return null;
	}

	public final ProfileFieldMetaData getStandardFieldDefinition(String table, String column)
	{
		String id = (String)_stds.get(table + " " + column);
		if (id != null)
			return (ProfileFieldMetaData)_pfmds.get(id);
		return null;
	}

	public final ProfileFieldMetaData[] getExtendedFieldDefinitions()
		throws ProfileStoreException
	{
		// Each call builds a new array from the IDs in the extended index, ordered by
		// QuickSort.sort.
		Vector vec = new Vector();
		Enumeration en = _exts.elements();
		while (en.hasMoreElements())
			vec.addElement(_pfmds.get((String)en.nextElement()));
		ProfileFieldMetaData[] defs =
			new ProfileFieldMetaData[vec.size()];
		vec.copyInto(defs);
		defs = (ProfileFieldMetaData[])QuickSort.sort(defs);
		return defs;
	}

	public final ProfileFieldMetaData[] getExtendedRequiredFieldDefs()
		throws ProfileStoreException
	{
                Vector vec = new Vector();
                Enumeration en = _exts.elements();
                ProfileFieldMetaData def = null;
                while (en.hasMoreElements())
                {
                        def = (ProfileFieldMetaData)_pfmds.get((String)en.nextElement());
                        if (def.isRequired())
                                vec.addElement(def);
                }
                ProfileFieldMetaData[] defs =
			new ProfileFieldMetaData[vec.size()];
                vec.copyInto(defs);
                defs = (ProfileFieldMetaData[])QuickSort.sort(defs);
                return defs;
	}

	public final ProfileFieldMetaData[] getExtendedRegistrationFieldDefs()
                throws ProfileStoreException
	{
                Vector vec = new Vector();
                Enumeration en = _exts.elements();
                ProfileFieldMetaData def = null;
                while (en.hasMoreElements())
                {
                        def = (ProfileFieldMetaData)_pfmds.get((String)en.nextElement());
                        if (def.isRegistration())
                                vec.addElement(def);
                }
                ProfileFieldMetaData[] defs =
			new ProfileFieldMetaData[vec.size()];
                vec.copyInto(defs);
                defs = (ProfileFieldMetaData[])QuickSort.sort(defs);
		return defs;
	}

	/**
	 * With all set to true, standard fields that are not displayable are included too; false keeps
	 * only displayable ones.
	 */
	public final ProfileFieldMetaData[] getStandardFieldDefinitions(boolean all)
		throws ProfileStoreException
	{
                Vector vec = new Vector();
                Enumeration en = _stds.elements();
		ProfileFieldMetaData pfmd;
                while (en.hasMoreElements())
                {
			if (all)
				vec.addElement
					(_pfmds.get((String)en.nextElement()));
			else
			{
				pfmd = (ProfileFieldMetaData)
					_pfmds.get((String)en.nextElement());
				if (pfmd.isDisplayable())
					vec.addElement(pfmd);
			}
                }
		ProfileFieldMetaData[] defs =
			new ProfileFieldMetaData[vec.size()];
		vec.copyInto(defs);
		defs = (ProfileFieldMetaData[])QuickSort.sort(defs);
		return defs;
        }

	public final ProfileFieldMetaData[] getStandardFieldDefinitions()
		throws ProfileStoreException
	{
		return getStandardFieldDefinitions(false);
	}

	public final void updateFieldDefinition(ProfileFieldMetaData pfmd)
		throws ProfileStoreException
	{
		if (pfmd == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3,4207));
		try
		{
			// The store is updated first; if it throws, the maps are left untouched.
			ProfileFldDefOps.updateFieldDefinition(pfmd);
			_pfmds.put(pfmd.getFieldID(), pfmd);
			// A standard field is patched into the maps in place and the Validator is
			// reinitialised; any other field triggers a full reload of every map.
			if (pfmd.isStandard())
			{
				_stds.put(pfmd.getTable() +
					  " " + pfmd.getColumn(),
					  pfmd.getFieldID());
				Validator.init();
			}
			else
				init();
		}
		catch (SQLException ex)
		{
			throw new ProfileStoreException(SystemLog2.clientFormat(3,4208), ex);
		}
	}

	public final void addExtendedFieldDefinition(ProfileFieldMetaData pfmd)
		throws ProfileStoreException
	{
		if (pfmd == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3,4207));
		try
		{
			// A definition that is not extended is rejected before anything is written to the
			// store.
			if (pfmd.isExtended())
				ProfileFldDefOps.addFieldDefinition(pfmd);
			else
				throw new ProfileStoreException(SystemLog2.clientFormat(3,4209));
                        // This delete status value is passed unchanged to the partner ID query in
                        // addExtendedFieldToAllPartners.
                        int delStatus = 0;
			String groupName = pfmd.getGroupName();
			if ( groupName == null )
			{
				// When the definition carries no group name, it is looked up by group ID so the
				// name-based key can still be built.
				groupName = LookupStore.getFieldGrpName(String.valueOf(pfmd.getGroupID()));
			}
		        if(pfmd.isDisplayable())
		        {
                        	    // The cache ID is read back from the store by field name after the
                        	    // insert, not taken from pfmd.
                        	    String id = ProfileFldDefOps.getFieldDefinition(pfmd.getFieldName()).getFieldID();
                        	    _pfmds.put(id, pfmd);
				    if(pfmd.getFieldName() != null)
				    {
		        	    	_exts.put("Group-ID:"+pfmd.getGroupID()+pfmd.getFieldName(),id);
				    	_extsname.put((groupName+"_"+pfmd.getFieldName()),id);
				    }
                        }
                        // Only a required field with a non-null, non-empty default is written into
                        // partner records, using that default as the value.
                        if(pfmd.isRequired() && (pfmd.getDefaultValue() != null && !("".equals(pfmd.getDefaultValue()))) )
                        {
                            ExtendedProfileField extFld = new ExtendedProfileField("",pfmd);
                            extFld.setValue(pfmd.getDefaultValue());
                            addExtendedFieldToAllPartners(extFld,delStatus);
                        }
                }
		catch (SQLException ex)
		{
			throw new ProfileStoreException(SystemLog2.clientFormat(3,4210), ex);
		}
	}

        private void addExtendedFieldToAllPartners(ExtendedProfileField extFld, int delStatus)
        	throws SQLException, ProfileStoreException
        {
        	String[] pIDs;
        	// Each partner gets its own insert; an SQLException partway leaves the partners
        	// handled before it with the field already added.
        	pIDs = ProfileIDOps.getInternalIDsByDeleteStatus(delStatus);
        	if( pIDs != null && pIDs.length > 0)
        	{
            		for(int i=0;i<pIDs.length;i++)
            		{
                		ProfileFldOps.addExtendedField(pIDs[i],extFld);
            		}
        	}
        }

        /**
         * The stored record is found by field name plus a group ID resolved from the group name;
         * if none is found, the method returns without changing anything.
         */
        public void deleteFieldDefinition(ProfileFieldMetaData pfmd)
			throws ProfileStoreException {
		if (pfmd == null)
			throw new ProfileStoreException(SystemLog2.clientFormat(3,4207));

		try {
			String fieldName = pfmd.getFieldName();
			String groupName = pfmd.getGroupName();
			// If the group name is not in the lookup, groupId is null and String.valueOf gives the
			// text "null" for the query.
			Short  groupId  = (Short)LookupStore.getFieldGroups().get(groupName);
			ProfileFieldMetaData pfmData = ProfileFldDefOps.getFldDefinition(fieldName,String.valueOf(groupId));
			if (pfmData == null)
				return;
			// The store row is deleted only when the stored record has a name, but the cache entry
			// is removed either way.
			if(pfmData.getFieldName() != null )
			{
				String profileFieldId = pfmData.getFieldID();
				ProfileFldDefOps.deleteFieldDefinition(profileFieldId);
			}
			_pfmds.remove(pfmData.getFieldID());
			// The branch is chosen by the caller's pfmd, while the keys removed are rebuilt from
			// the stored record.
			if (pfmd.isStandard())
			{
				_stds.remove(pfmData.getTable() + " " + pfmData.getColumn());
			}
			else
			{
				_exts.remove("Group-ID:" + pfmData.getGroupID() + pfmData.getFieldName());
				_extsname.remove(pfmData.getGroupName() +"_"+ pfmData.getFieldName());
			}
		}
		catch (SQLException ex)
		{
			throw new ProfileStoreException(SystemLog2.clientFormat(3,4422), ex);
		}
	}

        /**
         * Works like deleteFieldDefinition, but finds the stored record by the field ID of pfmd
         * instead of by name and group.
         */
        public void deleteFieldDefinitionFromId(ProfileFieldMetaData pfmd)
                        throws ProfileStoreException {
                if (pfmd == null)
                        throw new ProfileStoreException(SystemLog2.clientFormat(3,4207));

                try {
                        ProfileFieldMetaData pfmData = ProfileFldDefOps.getFieldDefFromId(pfmd.getFieldID());
                        if (pfmData == null)
                                return;
                        if(pfmData.getFieldName() != null )
                        {
                                String profileFieldId = pfmData.getFieldID();
                                ProfileFldDefOps.deleteFieldDefinition(profileFieldId);
                        }
                        _pfmds.remove(pfmData.getFieldID());
                        if (pfmd.isStandard())
                        {
                                _stds.remove(pfmData.getTable() + " " + pfmData.getColumn());
                        }
                        else
                        {
                                _exts.remove("Group-ID:" + pfmData.getGroupID() + pfmData.getFieldName());
                                _extsname.remove(pfmData.getGroupName() +"_"+ pfmData.getFieldName());
                        }
                }
                catch (SQLException ex)
                {
                        throw new ProfileStoreException(SystemLog2.clientFormat(3,4422), ex);
                }
        }

}
