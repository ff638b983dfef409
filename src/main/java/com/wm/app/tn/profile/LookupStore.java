package com.wm.app.tn.profile;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.Lookup;
import com.wm.app.tn.db.QueryResult;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.doc.EditableDocAttribute;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 **************************************************************
 *
 *
 * This class provides static, cached access to the lookup types
 * (id types, contact types, binary types, field groups and
 * profile groups) used by partner profiles.
 *
 **************************************************************
 */
public class LookupStore {
	/**
	 * Each cache below stays null until its getter first loads it, and is set back to null
	 * whenever the underlying lookup type changes, so the next read goes back to the database.
	 */
	private static Hashtable _contactTypes = null;
	private static Hashtable _binaryTypes = null;
	private static Hashtable _idTypes = null;
	private static Hashtable _idTypeDesc = null;
	private static Hashtable _groups = null;
	private static Hashtable _profileGroups = null;
	private static List<String> _ediIDTypes = null;

	/**
	 * Filled only through registerEditableAttribute; stays null until the first attribute is
	 * registered, so callers of getEditableAttributes must handle null.
	 */
	private static Hashtable<String, EditableDocAttribute> _editableAttributes = null;
	
	/**
	 **************************************************************
	 *
	 * clears all cached lookup tables so they are reloaded on next access
	 *
	 **************************************************************
	 */
	public static void forceRefresh() {
		// just set these to null so they will have to be reloaded
		_contactTypes = null;
		// The EDI id type list and editable attributes are not cleared here, because they are
		// registered by callers rather than loaded from the database.
		_binaryTypes = null;
		_idTypes = null;
		_idTypeDesc = null;
		_groups = null;
		_profileGroups = null; 
	
	}
	public static void forceProfileGroupRefresh() {
		_profileGroups = null; 
	}
	public static void forceContactTypeRefresh() {
		_contactTypes = null;
	}
	
	public static void forceIDTypeRefresh() {
		_idTypes = null;
	}
	
	public static void forceBinaryTypeRefresh() {
		_binaryTypes = null;
	}

	public static void forceFieldGrpRefresh() {
		_groups = null;
	}

	
	/**
	 **************************************************************
	 *
	 * get a list of id type values supported for partner profiles
	 * @return Hashtable whose keys are descriptions and whose
	 * values are the integer ids of the given id type definition
	 *
	 **************************************************************
	 */
	public static Hashtable getExternalIDTypes()
		throws LookupStoreException {
		//	check for the need to force the refresh
		if (_idTypes == null || _idTypes.size() == 0)
			{
			// An empty table is treated like a missing one, so an empty result is fetched again on
			// every call instead of being cached.
			try
				{
				_idTypes = Lookup.getIDTypes();
				}
			catch(SQLException e)
				{
				throw new LookupStoreException(SystemLog2.clientFormat(3, 4192), e);
				}
			}

		return _idTypes;
	}
	
	/**
	 **************************************************************
	 *
	 *  Get the id numberfor the specified external ID type
	 *
	 **************************************************************
	 */
	public static Integer getExternalIDType(String desc) 
	throws LookupStoreException 	{

			// Only null triggers a load here, so a cached but empty table is used as it is and the
			// lookup returns null.
			if (_idTypes == null)
				getExternalIDTypes();
			
			// Returns null when no id type has this description.
			return (Integer) _idTypes.get(desc);

	}

	/**
	 **************************************************************
	 *
	 * get a list of id type values descriptions values
	 * @return Hashtable whose keys are the integer ids of the given id type
	 * definition and whose values are the descriptions
	 *
	 **************************************************************
	 */
	public static Hashtable getIDTypeDescriptions()
		throws LookupStoreException {
		//	check for the need to force the refresh
		if (_idTypeDesc == null)
			{
			// Unlike the other getters, an empty description table is kept and never reloaded
			// until something resets it to null.
			try
				{
				_idTypeDesc = Lookup.getIDTypeDescriptionHash();
				}
			catch(SQLException e)
				{
				throw new LookupStoreException(SystemLog2.clientFormat(3, 4193), e);
				}
			}

		return _idTypeDesc;
	}

	/**
	 **************************************************************
	 *
	 * returns the registered EDI id type descriptions.
	 *
	 **************************************************************
	 */
	public static List<String> getEDIIDTypeDescriptions()
		{
		// May be null if nothing has been registered or after deRegisterEDIIDTypeDescriptions.
		return _ediIDTypes;
		}

	public static void registerEDIIDTypeDescriptions(List<String> ediIDTypes) 
		{
		_ediIDTypes = ediIDTypes;
		}

	public static void deRegisterEDIIDTypeDescriptions() 
	{
		_ediIDTypes = null;
	}
	
	/**
	 * Reads the "ediIDTypes" array of records from the pipeline and keeps each record's "value"
	 * string, null where a record has no "value".
	 */
	public static void registerEDIIDTypeDescriptions(IData pipeline) 
		{
		IDataCursor cur = null;
		IDataCursor idCur = null;

		List<String> ediIDTypes = null;
		Object[] ediIDType = null;
		// Any failure, including a null pipeline or an element that is not IData, is swallowed,
		// and the previously registered list is left in place.
		try
			{
			if (pipeline != null)
				cur = pipeline.getCursor();
			
			if (cur.first("ediIDTypes")) 
				ediIDType = (Object[]) cur.getValue();
			
			if (ediIDType != null && ediIDType.length > 0)
			{
				int length = ediIDType.length;
				ediIDTypes = new ArrayList<String>();
				for (int i=0; i<length; i++) { 
					String externalID = null;
					IData ediID = (IData) ediIDType[i];
					idCur = ediID.getCursor();
					if (idCur.first("value")) {
						externalID = (String) idCur.getValue();
					}
					ediIDTypes.add(externalID);  
					// Each per-element cursor is destroyed here, and the finally block also
					// destroys the last one.
					idCur.destroy();
				}						
			}

			// An absent or empty array leaves the earlier registration untouched rather than
			// clearing it.
			if (ediIDTypes != null && ediIDTypes.size() > 0)
				_ediIDTypes = ediIDTypes;
			
			}
		
		catch( Throwable e) { 
		} finally {
			if ( idCur != null ) {
				idCur.destroy();
			}

			if ( cur != null ) {
				cur.destroy();
			}
		}
		
	}
	
	/**
	 **************************************************************
	 *
	 * add a new id type definition to the current set
	 *
	 **************************************************************
	 */
	public static int addIDType(
		String desc)
		throws LookupStoreException {
		try
			{
			// add the new id type definition
			int id = Lookup.addLookupType(1, null, desc);

			// Both the description-keyed and id-keyed tables are reset, so the two views never
			// disagree after a change.
			_idTypes = null;
			_idTypeDesc = null;
			return id;
			}
		catch(SQLException e)
			{
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4194), e);
			}
	}

	/**
	 **************************************************************
	 *
	 * change the text description of an existing id type definition entry
	 *
	 **************************************************************
	 */
	public static void changeIDType(
		int id,
		String desc)
		throws LookupStoreException {
		try
			{
			// change the id type definition
			Lookup.changeLookupType(1, id, desc);
			// Only reached when the database update succeeds, so a failed change keeps the old
			// cache.
			_idTypes = null;
			_idTypeDesc = null;
			}
		catch(SQLException e)
			{
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4195), e);
			}
	}

	/**
	 **************************************************************
	 *
	 * delete an existing id type definition entry
	 *
	 **************************************************************
	 */
	public static void deleteIDType(int id)
		throws LookupStoreException {
		try
			{
			// remove the id type definition
			Lookup.removeLookupType(1, id);
			_idTypes = null;
			_idTypeDesc = null;
			}
		catch(SQLException e)
			{
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4196), e);
			}
	}

	/**
	 **************************************************************
	 *
	 * get a list of contact types supported for partner profiles
	 *
	 **************************************************************
	 */
	public static Hashtable getContactTypes()
		throws LookupStoreException {
		//	check for the need to force the refresh
		if (_contactTypes == null || _contactTypes.size() == 0)
			{
			try
				{
				_contactTypes = Lookup.getContactTypes();
				}
			catch(SQLException e)
				{
				throw new LookupStoreException(SystemLog2.clientFormat(3, 4197), e);
				}
			}

		return _contactTypes;
	}

	/**
	 **************************************************************
	 *
	 * add a contact type to the current set
	 *
	 **************************************************************
	 */
	public static short addContactType(String desc) throws LookupStoreException {
		try
			{
			// add the contact type
			int id = Lookup.addLookupType(0, null, desc);

			_contactTypes = null;
			// The id comes back as an int and is cut to a short, so an id above 32767 wraps to a
			// negative value.
			return (short) id;
			}
		catch(SQLException e)
			{
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4198), e);
			}
	}


	/**
	 **************************************************************
	 *
	 * change ONLY the description of the contact type.
	 *
	 **************************************************************
	 */
	public static void changeContactType(short id,
						 String desc) 
		throws LookupStoreException {
		try
			{
			// change the contact type
			Lookup.changeLookupType(0, (int)id, desc);
			_contactTypes = null;
			}
		catch(SQLException e)
			{
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4199), e);
			}
	}


	/**
	 **************************************************************
	 * Remove a given contact type
	 **************************************************************
	 */
	public static void deleteContactType(short type) 
		throws LookupStoreException {
		try
			{
			// remove the contact type
			Lookup.removeLookupType(0, (int)type);
			_contactTypes = null;
		}
		catch(SQLException e)
			{
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4200), e);
			}
	}

	/**
	 **********************************************************************************
	 *
	 * Get a list of the binary types currently defined for contact-based binary info
	 *
	 **********************************************************************************
	 */
	public static Hashtable getBinaryTypes()
		throws LookupStoreException {
		//	check for the need to force the refresh
		if (_binaryTypes == null || _binaryTypes.size() == 0)
			{
			try
				{
				_binaryTypes = Lookup.getBinaryTypes();
				}
			catch(SQLException e)
				{
				throw new LookupStoreException(SystemLog2.clientFormat(3, 4201), e);
				}
			}

		return _binaryTypes;
	}

	/**
	 **********************************************************************************
	 *
	 * Get a list of the binary types currently defined for contact-based binary info
	 *
	 **********************************************************************************
	 */
	private static Hashtable getBinaryTypes(Connection conn) throws LookupStoreException
	{
		//	check for the need to force the refresh
		if (_binaryTypes == null || _binaryTypes.size() == 0)
			{
			try
				{
				// Shares the same cache as getBinaryTypes(), so whichever connection loads first
				// fills it for both.
				_binaryTypes = Lookup.getBinaryTypes(conn);
				}
			catch(SQLException e)
				{
				throw new LookupStoreException(SystemLog2.clientFormat(3, 4201), e);
				}
			}

		return _binaryTypes;
	}
	
	/**
	 **************************************************************
	 *
	 *  Get the id number for the specified binary type
	 *
	 **************************************************************
	 */
	public static Integer getBinaryType(String desc)
	throws LookupStoreException 	{
		
		getBinaryTypes();
		// Read from the field after the load, so the result is null when the description is
		// unknown.
		return (Integer) _binaryTypes.get(desc);
	}

	/**
	 **************************************************************
	 *
	 *  Get the id number for the specified binary type USING
	 *  THE SPECIFIED JDBC CONNECTION
	 *
	 **************************************************************
	 */
	public static Integer getBinaryType(Connection conn, String desc) throws LookupStoreException
	{
		getBinaryTypes(conn);
		return (Integer) _binaryTypes.get(desc);
	}
	
	/**
	 **************************************************************
	 * Remove a given binary type
	 **************************************************************
	 */
	public static void deleteBinaryType(int type) 
		throws LookupStoreException {
		try
			{
			// remove the binary type
			Lookup.removeLookupType(2, type);
			_binaryTypes = null;
		}
		catch(SQLException e)
			{
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4500), e);
			}
	}

	/**
	 **********************************************************************************
	 *
	 * Get a list of the field groups currently defined
	 *
	 **********************************************************************************
	 */
	public static Hashtable getFieldGroups()
		throws LookupStoreException {
		//	check for the need to force the refresh
		if (_groups == null || _groups.size() == 0)
			{
			try
				{
				_groups = Lookup.getGroups();
				}
			catch(SQLException e)
				{
				throw new LookupStoreException(SystemLog2.clientFormat(3, 4202), e);
				}
			}

		return _groups;
	}

	
	/**
	 **************************************************************
	 *
	 * add a new field group to the current set
	 *
	 **************************************************************
	 */
	public static short addFieldGroup(
		String desc)
		throws LookupStoreException {
		// Loaded first because the new group is put straight into the cached table rather than by
		// clearing it.
		if (_groups == null)
			getFieldGroups();

		try
			{
			// add the new field group
			short id = Lookup.addGroup(desc);
			// The id is autoboxed to Short, the value type getFieldGrpName expects.
			_groups.put(desc, id);
			return id;
			}
		catch(SQLException e)
			{
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4203), e);
			}
	}

	/**
	 **************************************************************
	 *
	 * change the text description of an existing field group entry
	 *
	 **************************************************************
	 */
	public static void changeFieldGroup(
		short id,
		String desc)
		throws LookupStoreException {
		if (_groups == null)
			getFieldGroups();

		try
			{
			// change the field group
			Lookup.changeGroup(id, desc);
			// Reloaded at once instead of waiting for the next read, so a failed reload is
			// reported as a change failure.
			_groups = null;
			getFieldGroups();
			}
		catch(SQLException e)
			{
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4204), e);
			}
	}

	/**
	 **************************************************************
	 *
	 * delete an existing field group entry
	 *
	 **************************************************************
	 */
	public static void deleteFieldGroup(short id)
		throws LookupStoreException {
		try
			{
			// delete the field group
			Lookup.deleteGroup(id);
			// Cleared before the reload, so if the reload fails the next read tries again.
			_groups = null;
			getFieldGroups();
			}
		catch(SQLException e)
			{
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4205), e);
			}
	}

	   /**
	    **************************************************************
	    *
	    * Get a Hashtable of profile groups where the profile group
	    * name is the key, and the group ID is the value.
	    * 
	    **************************************************************
	    */
	public static Hashtable getProfileGroups() throws LookupStoreException {
		// Keys are group names and values group ids, both read as Strings by the reverse lookups
		// below.
		if (_profileGroups == null || _profileGroups.size() == 0) {
			try {
				_profileGroups = Lookup.getProfileGroups();
			}
			catch (SQLException e) {
				throw new LookupStoreException(SystemLog2.clientFormat(3, 4260), e);
			}
		}
	   return _profileGroups;
	}

	   /**
	    **************************************************************
	    *
	    * Get a HashMap of profile group attributes where the profile 
	    * group attribute name is the key, and the attribute value is 
	    * the value.
	    * 
	    **************************************************************
	    */
	public static HashMap getProfileGroup(String groupID) throws LookupStoreException {
		HashMap group = null;	
		try {
			// Not cached; each call queries the database.
			group = Lookup.getProfileGroup(groupID);
		}
		catch (SQLException e) {
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4260), e);
		}
	   
		return group;
	}
   
	   
	   /** 
	    **************************************************************
	    *
	    * Looks up the profile group name for the profile group id
	    * This method is really just a reverse lookup of _profileGroups.
	    * 
	    **************************************************************
	    */
	public static String getProfileGroupName(String profileGroupId) 
		throws LookupStoreException {
		if (profileGroupId != null && profileGroupId.trim().length() != 0) {
			// Builds a fresh id-to-name table on every call; if two names share an id, only one
			// survives.
			Hashtable rh = LookupStore.reverseHashtable(LookupStore.getProfileGroups());
			return (String) rh.get(profileGroupId);
		} else {
			return null;
		}
	}
	   
	   /**
	    **************************************************************
	    *
	    * Looks up the profile group id for the profile group name
	    * 
	    **************************************************************
	    */
	public static String getProfileGroupId(String profileGroupName) 
		throws LookupStoreException {
      
		// Names are matched after trimming, so "A " finds group "A"; the untrimmed form is only
		// logged.
		if (profileGroupName != null && profileGroupName.trim().length() != 0) {
			// Someone is using a profile group with leading or trailing spaces
			if ( profileGroupName.length() != profileGroupName.trim().length() ) {
				SystemLog2.logInfo(3, 4261, new String[] {profileGroupName, profileGroupName.trim()});
			}
         
			Hashtable rh = LookupStore.getProfileGroups();
			return (String)rh.get(profileGroupName.trim());
		} else {
			return null;
		}
	}

	   /**
	    **************************************************************
	    *
	    * Queries the profile groups matching a profile group name
	    * 
	    **************************************************************
	    */
	public static Hashtable queryProfileGroupByName(String profileGroupName) throws SQLException{
		// A null name throws NullPointerException here, since it is not checked first.
		if ( profileGroupName.length() != profileGroupName.trim().length() ) {
			SystemLog2.logInfo(3, 4261, new String[] {profileGroupName, profileGroupName.trim()});
		}
		return Lookup.queryProfileGroupbyName(profileGroupName.trim());
	}
   
	   /**
	    **************************************************************
	    *
	    * Adds a new user profile grouping.
	    * 
	    **************************************************************
	    */
	public static String addProfileGroup(String profileGroupName) 
		throws LookupStoreException {
		if ( profileGroupName != null 
			 && profileGroupName.trim().length() != 0 ) {
			// Someone is using a profile group with leading or trailing spaces
			if ( profileGroupName.trim().length() != profileGroupName.length() ) {
				SystemLog2.logInfo(3, 4261, new String[] {profileGroupName, profileGroupName.trim()});
			}
         
			// The duplicate check uses the cached table, so a group added elsewhere since the last
			// load can slip past it.
			if ( getProfileGroups().containsKey(profileGroupName.trim()) ) {
				throw new LookupStoreException(SystemLog2.clientFormat(3, 4263, profileGroupName.trim()));
			} else {
				try {
					String groupid = Lookup.addProfileGroup(null, profileGroupName.trim());
					_profileGroups = null;
					return groupid;
				} catch(SQLException e) {
					throw new LookupStoreException(SystemLog2.clientFormat(3, 4264, profileGroupName.trim()), e);
				}
			}
		} else {
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4262));
		}
	}

	   /**
	    **************************************************************
	    *
	    * Adds a new user profile grouping.
	    * 
	    **************************************************************
	    */
	public static String addProfileGroup(String profileGroupName, String description) 
		throws LookupStoreException {
		if ( profileGroupName != null 
			 && profileGroupName.trim().length() != 0 ) {
			// Someone is using a profile group with leading or trailing spaces
			if ( profileGroupName.trim().length() != profileGroupName.length() ) {
				SystemLog2.logInfo(3, 4261, new String[] {profileGroupName, profileGroupName.trim()});
			}
         
			if ( getProfileGroups().containsKey(profileGroupName.trim()) ) {
				throw new LookupStoreException(SystemLog2.clientFormat(3, 4263, profileGroupName.trim()));
			} else {
				try {
					String groupid = Lookup.addProfileGroup(null, profileGroupName.trim(), description);
					_profileGroups = null;
					return groupid;
				} catch(SQLException e) {
					throw new LookupStoreException(SystemLog2.clientFormat(3, 4264, profileGroupName.trim()), e);
				}
			}
		} else {
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4262));
		}
	}
	   /**
	    **************************************************************
	    *
	    * Updates a user profile group id with a new profile group name.
	    * 
	    **************************************************************
	    */
	public static int changeProfileGroup(String profileGroupId, String profileGroupName) 
		throws LookupStoreException {
	  
		if ( profileGroupName != null 
			 && profileGroupName.trim().length() != 0 ) {
			// Someone is using a profile group with leading or trailing spaces
			if ( profileGroupName.trim().length() != profileGroupName.length() ) {
				SystemLog2.logInfo(3, 4261, new String[] {profileGroupName, profileGroupName.trim()});
			}
         
			// Renaming a group to its own current name is rejected as a duplicate.
			if ( getProfileGroups().containsKey(profileGroupName.trim()) ) {
				throw new LookupStoreException(SystemLog2.clientFormat(3, 4263, profileGroupName.trim()));
			} else { 
				try {
					int rowCount = Lookup.changeProfileGroup(profileGroupId, profileGroupName.trim());
					_profileGroups = null;
					return rowCount;
				} catch(SQLException e) {    
					throw new LookupStoreException(SystemLog2.clientFormat(3, 4265, profileGroupId), e);
				}
			}
		} else {
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4262));
		}
	}
	   
	   /**
	    **************************************************************
	    *
	    * Updates a user profile group description with a new value.
	    * 
	    **************************************************************
	    */
	public static int changeProfileGroupDescription(String profileGroupId, String description) 
		throws LookupStoreException {
	  
		int rowCount = 0;
	  
		try {
			// A blank description is only logged and not written, and 0 is returned as the row
			// count.
			if ( description != null 
				 && description.trim().length() != 0 ) {			
				 rowCount = Lookup.changeProfileGroupDescription(profileGroupId, description);
			} else {
				SystemLog2.log(6, 3, 4407);
			 }
			// The cache is cleared even when nothing was written.
			_profileGroups = null;
			return rowCount;			
		}
		catch(SQLException e) {    
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4265, profileGroupId), e);
		}   
	
	}

	   /**
	    **************************************************************
	    *
	    * Delete a user profile grouping if the group is not being used.
	    * 
	    **************************************************************
	    */
	public static int deleteProfileGroup(String profileGroupId) 
		throws LookupStoreException {
      
		if ( profileGroupId == null || profileGroupId.length() == 0 ) {
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4262));
		} 
      
		try {
			if ( Lookup.isProfileGroupIdInUse(profileGroupId) ) {
				// The in-use check comes first so a group still referenced is never deleted; the
				// name lookup for the message can itself load the cache.
				throw new LookupStoreException(SystemLog2.clientFormat(3, 4287, getProfileGroupName(profileGroupId)));
			}
         
			int rowCount = Lookup.deleteProfileGroup(profileGroupId);      
			SystemLog2.log(6, 3, 4288, profileGroupId);
			_profileGroups = null;
			return rowCount;
		}
		catch(SQLException e) {    
			throw new LookupStoreException(SystemLog2.clientFormat(3, 4266, profileGroupId), e);
		}
	}   

	   /**
	    * Assumes every key and value is a String; other types cause a ClassCastException.
	    */
	   private static Hashtable reverseHashtable(Hashtable ht) {
	      Hashtable ht2 = new Hashtable(ht.size());
	      String orgValue = null;
	      String orgKey = null;
	  
	      for (Enumeration e = ht.keys(); e.hasMoreElements(); ) {
	         orgKey = (String)e.nextElement();
	         orgValue = (String)ht.get(orgKey);
	         // When several keys share a value, the last one enumerated wins.
	         ht2.put(orgValue,orgKey);
	      }
	      return ht2;
	   }

	   public static Hashtable<String, EditableDocAttribute> getEditableAttributes() {
		   return _editableAttributes;
	   }
	   public static void registerEditableAttribute(IData input) {
		   String attributeName = ValuesEmulator.getString(input, "attributeName");
		   EditableDocAttribute attributeDetail = (EditableDocAttribute) ValuesEmulator.get(input, "attributeDetails");
		   if (_editableAttributes == null) {
			   _editableAttributes = new Hashtable<String, EditableDocAttribute>();
		   }
		   _editableAttributes.put(attributeName, attributeDetail);
	   }
	   
	   public static void clusterSyncForAttrChange(IData input) {
		   String changeType = ValuesEmulator.getString(input, "changeType");
		   if ("register".equals(changeType)) {
			   LookupStore.registerEditableAttribute(input);
		   } else {
			   LookupStore.deregisterEditableAttribute(input);
		   }
	   }
	   public static void deregisterEditableAttribute(IData input) {
		   String attributeName = ValuesEmulator.getString(input, "attributeName");
		   if (_editableAttributes == null || attributeName == null) {
			   return;
		   }
		   _editableAttributes.remove(attributeName);
	   }
	   
	   public static String[] getProfileGroupsIDs(String regexName) throws ServiceException, SQLException, IOException {
		   	StringBuffer query = new StringBuffer();
		   	query.append("Select groupID from profilegroup ");
		    // A null where clause means no filter, so every group is returned.
		    String whereClause = GenericSearchParser.getGenericSearchSQL(regexName, new String[] 
		        {"groupName"});
		    
		   if( whereClause != null) {
		   		query.append(" where ");
		   		query.append(whereClause);
		    }
		   	// The id column is selected, but the rows are read by "groupName", so the array holds
		   	// whatever that key maps to in each row.
		   	query.append(" ORDER BY GroupName");
		    IData result = QueryResult.RunQuery(query.toString(), new String[] 
		         {"groupName"}, -1);
		         int count = ValuesEmulator.getInt(result, "resultCount");
				         Collection<IData> rows = (Collection<IData>)ValuesEmulator.get(result, "results");
				         // Sized from "resultCount"; more rows than that count would overflow the
				         // array.
				         String[] ids = new String[count];
				         int i = 0;
				         for( IData profData : rows) {
				        	  ids[i++] = ValuesEmulator.getString (profData, "groupName");
				         }
				         return ids;
		   }
		   
		   public static String getFieldGrpName(String fieldGrpId) throws LookupStoreException
		   {
			  		String fieldGrpName = null;
					Hashtable fieldGrps = LookupStore.getFieldGroups();
					for (Enumeration keys = fieldGrps.keys(); keys.hasMoreElements();) {
						String key = (String)keys.nextElement();
						  Short grp = (Short)fieldGrps.get(key);

						  // Compares the Short's text with the id string, so "07" does not match
						  // group 7; returns null when nothing matches.
						  if (String.valueOf(grp).equals(fieldGrpId)) {
					    	fieldGrpName = key;
					    	break;
					      
					     }
					}
					 return fieldGrpName;
		   }
	}
