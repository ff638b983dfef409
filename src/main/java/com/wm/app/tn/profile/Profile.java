package com.wm.app.tn.profile;

import com.wm.app.tn.util.EmptyEnumeration;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.app.tn.util.ArrayEnumeration;

import java.util.Enumeration;
import java.util.Vector;

/**
 * representation of profile info for a partner
 *
 */
public class Profile extends TNFixedData
{
	/**
	 * Indexes into the array that store various pieces of data.
	 **/
	protected int CORP_IDX = nextID();
	protected int CONTACTS_IDX = nextID();
	protected int DEST_IDX = nextID();
	protected int EXTIDS_IDX = nextID();
	protected int GROUPS_IDX = nextID();
	protected int GROUPNAMES_IDX = nextID();
	protected int USERS_IDX = nextID();

	private static Profile _template = null;

	/**
	 * Returns a new, empty Profile.
	 */
	public static IData create()
	{
		return new Profile();
	}

	/**
	 * Creates a Profile with the base profile schema.
	 */
	public Profile()
	{
		super(profileSchema());
	}

	/**
	 * Creates a Profile whose schema is the profile schema merged
	 * with the given sub-schema.
	 */
	protected Profile(Object[][] subSchema)
	{
		// Subclasses extend the schema, so their rows and any nextID() fields of their own come
		// after the seven profile slots.
		super(merge(profileSchema(), subSchema));
	}

  /**
   * Every value starts out null. The getters treat null as an empty list, so a new Profile reports
   * no contacts, destinations, IDs, users or groups.
   */
  public static Object[][] profileSchema()
  {
		return new Object[][] {
		 	{"Corporate",         null},
		 	{"Contact",           null},
		 	{"Delivery",          null},
		 	{"ID",                null},
		 	{"ProfileGroups",     null},
		 	{"ProfileGroupNames", null},
		 	{"Users",             null}
		 };
  }

	public final Corporation getCorporation()
	{
		return (Corporation) get(CORP_IDX);
	}

	public final String getDisplayName()
	{
		// Without a corporation the display name is null.
		if(getCorporation() == null) return null;

		return getCorporation().getDisplayName();
	}

	public final void setCorporation(Corporation corp)
	{
		set(CORP_IDX, corp);
	}

	/**
	 * Report all the contacts owned by this profile.
	 */
	public final Enumeration getContacts()
	{
		Object[] contacts = (Object[]) get(CONTACTS_IDX);

		if (contacts == null)
		{
			// An empty enumeration, never null, so callers can loop without a null check.
			return new EmptyEnumeration();
		}
		else
		{
			return new ArrayEnumeration(contacts);
		}
	}

	/**
	 * Report all the contacts owned by this profile.
	 */
	public final Vector getContactVector()
	{
		Object[] contacts = (Object[]) get(CONTACTS_IDX);

		if(contacts == null)
		{
			// This returns null rather than an empty Vector when no contacts are stored, unlike
			// getContacts, which returns an empty enumeration. Callers must check for null.
			return null;
		}
		else
		{
			Vector v = new Vector();
			for (int i = 0; i < contacts.length; i++)
			{
				v.addElement(contacts[i]);
			}
			return v;
		}
	}

	/**
	 * Add a contact to the end of list of contacts
	 */
	public final void addContact(Contact cont)
	{
		// A null cont is still appended, and later enumeration will yield it.
		Object[] contacts = (Object[]) get(CONTACTS_IDX);

		if(contacts == null)
		{
			set(CONTACTS_IDX, new Contact[] {cont});
		}
		else
		{
			// The list is replaced by a copy one element longer rather than grown in place, so an
			// array handed out earlier by get is left unchanged. Adding n items one at a time
			// copies about n*n/2 elements.
			Contact[] newContacts = new Contact[contacts.length+1];
			System.arraycopy(contacts,0,newContacts,0,contacts.length);
			newContacts[contacts.length] = cont;
			set(CONTACTS_IDX, newContacts);
		}
	}

	/**
	* Updates the Contact list. Use
	* get and add methods to query and modify Contact propertys.
	*
	* @param contacts a list of Contacts.
	*/
	public final void setContacts(Vector contacts)
	{
		// An empty Vector is stored as null rather than a zero-length array. The enumeration
		// getters then yield nothing and the Vector getters return null.
		if (contacts == null || contacts.size() == 0)
		{
			set(CONTACTS_IDX, null);
		}
		else
		{
			set(CONTACTS_IDX, ArrayVector.contactsToArray(contacts));
		}
	}

	/**
	 * Removes all trading partner contacts from this object.
	 */
	public final void removeContacts()
	{
		set(CONTACTS_IDX, null);
	}

	/**
	 * Enumerate the external ID's associated with this profile.
	 */
	public final Enumeration getExternalIDs()
	{
		Object[] ids = (Object[]) get(EXTIDS_IDX);

		if (ids == null)
		{
			return new EmptyEnumeration();
		}
		else
		{
			return new ArrayEnumeration(ids);
		}
	}

	/**
	 * Enumerate the users associated with this profile.
	 */
	public final Enumeration getUsers()
	{
		Object[] users = (Object[]) get(USERS_IDX);

		if (users == null)
		{
			return new EmptyEnumeration();
		}
		else
		{
			return new ArrayEnumeration(users);
		}
	}

	/**
	 * Get the external ID's for this profile.
	 */
	public final Vector getExternalIDVector()
	{
		Object[] ids = (Object[]) get(EXTIDS_IDX);

		if (ids == null)
		{
			return null;
		}
		else
		{
			Vector v = new Vector();
			for (int i = 0; i < ids.length; i++)
			{
				v.addElement(ids[i]);
			}
			return v;
		}
	}

	/**
	 * Get the users for this profile.
	 */
	public final Vector getUserVector()
	{
		Object[] users = (Object[]) get(USERS_IDX);

		if (users == null)
		{
			return null;
		}
		else
		{
			Vector v = new Vector();
			for (int i = 0; i < users.length; i++)
			{
				v.addElement(users[i]);
			}
			return v;
		}
	}

	/**
	 * Add an ID to the end of list of IDs
	 */
	public final void addID(ID id)
	{
		Object[] ids = (Object[]) get(EXTIDS_IDX);

		if(ids == null)
		{
			set(EXTIDS_IDX, new ID[] {id});
		}
		else
		{
			ID[] newIds = new ID[ids.length+1];
			System.arraycopy(ids,0,newIds,0,ids.length);

			newIds[ids.length] = id;

			set(EXTIDS_IDX, newIds);
		}
	}

	/**
	 * Add a user to the end of list of users
	 */
	public final void addUser(String id)
	{
		Object[] users = (Object[]) get(USERS_IDX);

		if(users == null)
		{
			set(USERS_IDX, new String[] {id});
		}
		else
		{
			String[] newUsers = new String[users.length+1];
			System.arraycopy(users,0,newUsers,0,users.length);
			newUsers[users.length] = id;
			set(USERS_IDX, newUsers);
		}
	}

	/**
	* Updates the External ID list. Use
	* get and add methods to query and modify ID propertys.
	*
	* @param extIDs a list of IDs
	*/
	public final void setExternalIDs(Vector extIDs)
	{
		if (extIDs == null || extIDs.size() == 0)
		{
			set(EXTIDS_IDX, null);
		}
		else
		{
			set(EXTIDS_IDX, ArrayVector.idsToArray(extIDs));
		}
	}

	/**
	* Updates the Users list.
	*
	* @param users a list of user ID to be associated with the profile
	*/
	public final void setUsers(String[] users)
	{
		// The caller's array is stored as given, not copied, so later changes to it show through
		// this profile.
		if (users == null || users.length == 0)
		{
			set(USERS_IDX, null);
		}
		else
		{
			set(USERS_IDX, users);
		}
	}


	/**
	 * Removes all of the Extenal IDs from this object.
	 */
	public final void removeExternalIDs()
	{
		set(EXTIDS_IDX, null);
	}

	/**
	 * Removes all of the Users from this object.
	 */
	public final void removeUsers()
	{
		set(USERS_IDX, null);
	}

	/**
	 * Report all the Destinations owned by this profile.
	 */
	public final Enumeration getDestinations()
	{
		Object[] dests = (Object[]) get(DEST_IDX);

		if (dests == null)
		{
			return new EmptyEnumeration();
		}
		else
		{
			return new ArrayEnumeration(dests);
		}
	}

	/**
	 * Gets all Destinations from this profile and returns them as a Vector
	*/
	public final Vector getDestinationVector()
	{
		Object[] dests = (Object[]) get(DEST_IDX);

		if(dests == null)
		{
			return null;
		}
		else
		{
			Vector v = new Vector();
			for (int i = 0; i < dests.length; i++)
			{
				v.addElement(dests[i]);
			}
			return v;
		}
	}

	/**
	 * Gets the preferred destination out of this profile.
	*/
	public final Destination getPreferredDestination()
	{
		Corporation corp = getCorporation();
		if (corp == null) return null;

		String prefProto = corp.getPreferredProtocol();

		// A missing or empty preferred protocol means no destination is chosen, even when
		// destinations exist.
		if (prefProto == null || prefProto.length() == 0) return null;
		// a partner queued for polling has no preferred destination
		if (I18NUtil.isEqual(prefProto,"Queue for polling"))
			return null;

		// Destinations are checked in stored order, and the first one matching the preferred
		// protocol wins. With two secondary HTTP destinations, only the earlier one is ever
		// returned.
		Destination dest = null;
    String proto = null;

		Enumeration en = getDestinations();

	  while(en.hasMoreElements())
    {
      dest = (Destination) en.nextElement();
      // Each named protocol pairs a primary flag with a transport test. Any other value falls
      // through to the last branch, which compares it directly with the destination's own protocol
      // string.
      if (I18NUtil.isEqual(prefProto, "Primary HTTP") && dest.isPrimary() && dest.isHTTP())
        return dest;
      else if (I18NUtil.isEqual(prefProto, "Secondary HTTP") && dest.isPrimary()==false && dest.isHTTP())
        return dest;
      else if (I18NUtil.isEqual(prefProto, "Primary HTTPS") && dest.isPrimary() && dest.isHTTPS())
        return dest;
      else if (I18NUtil.isEqual(prefProto, "Secondary HTTPS") && dest.isPrimary()==false && dest.isHTTPS())
        return dest;
      else if (I18NUtil.isEqual(prefProto, "Primary E-mail") && dest.isPrimary() && dest.isEmail())
        return dest;
      else if (I18NUtil.isEqual(prefProto, "Secondary E-mail") && dest.isPrimary()==false && dest.isEmail())
        return dest;
      else if (I18NUtil.isEqual(prefProto, "Primary FTP")&& dest.isPrimary() && dest.isFTP())
        return dest;
      else if (I18NUtil.isEqual(prefProto, "Secondary FTP")&& dest.isPrimary() == false && dest.isFTP())
        return dest;
      else if (I18NUtil.isEqual(prefProto, "Primary FTPS")&& dest.isPrimary() && dest.isFTPS())
        return dest;
      else if (I18NUtil.isEqual(prefProto, "Secondary FTPS")&& dest.isPrimary() == false && dest.isFTPS())
        return dest;
      else if (I18NUtil.isEqual(prefProto, dest.getProtocol()))
        return dest;
    } // while

		return null;
	}

	/**
	 * Add a Destination to the end of list of Destinations
	 */
	public final void addDestination(Destination dest)
	{
		Object[] dests = (Object[]) get(DEST_IDX);

		if(dests == null)
		{
			set(DEST_IDX, new Destination[] {dest});
		}
		else
		{
			Destination[] newDests = new Destination[dests.length+1];
			System.arraycopy(dests,0,newDests,0,dests.length);

			newDests[dests.length] = dest;

			set(DEST_IDX, newDests);
		}
	}

	/**
	* Update the Destination list.
	*
	* @param destinations a list of Destinations.
	*/
	public final void setDestinations(Vector destinations)
	{
		if (destinations == null || destinations.size() == 0)
		{
			set(DEST_IDX, null);
		}
		else
		{
			set(DEST_IDX, ArrayVector.destinationsToArray(destinations));
		}
	}

	/**
	 * Removes all of the destinations from this object.
	 */
	public final void removeDestinations()
	{
		set(DEST_IDX, null);
	}

	/**
	 * Add the specified Profile Group ID to the end of the existing list of all
	 * Profile Group IDs associated with this Profile
	 */
	public final void addProfileGroup(String groupId)
	{
		// A cast to String[] is used here, unlike the Object[] casts elsewhere. Anything stored at
		// this slot that is not a String[] fails with ClassCastException.
		String[] groups = (String[]) get(GROUPS_IDX);

		if (groups == null)
		{
			set(GROUPS_IDX, new String[] { groupId });
		}
		else
		{
			String[] newGroups = new String[groups.length + 1];

			System.arraycopy(groups, 0, newGroups, 0, groups.length);
			newGroups[groups.length] = groupId;

			set(GROUPS_IDX, newGroups);
		}
	}

	/**
	* Updates the list of Profile Groups associated with this Profile. Use
	* get and add methods to query and modify Profile Group properties.
	*
	* @param groupIds a list of group IDs.
	*/
	public final void setProfileGroups(String[] groupIds)
	{
		if (groupIds == null || groupIds.length == 0)
		{
			set(GROUPS_IDX, null);
		}
		else
		{
			set(GROUPS_IDX, groupIds);
		}
	}

	/**
	 * Report the ids of all the profile groups associated with this profile.
	 */
 	public final Enumeration getProfileGroups()
 	{
 		String[] groups = (String[]) get(GROUPS_IDX);
 		if (groups == null)
 		{
 			return new EmptyEnumeration();
 		}
 		else
 		{
 			return new ArrayEnumeration(groups);
 		}
 	}

	/**
	 * Get all the IDs of the profile groups associated with this profile as a Vector
	 */
	public final Vector getProfileGroupVector()
	{
		String[] groups = (String[]) get(GROUPS_IDX);
		if (groups == null)
			return null;
		else
		{
			Vector v = new Vector();
			for (int i = 0; i < groups.length; i++)
				v.addElement(groups[i]);
			return v;
		}
	}

	/**
	* Updates the names of the Profile Groups associated with this Profile.
	*
	* @param groupNames a list of group names.
	*/
	public final void setProfileGroupNames(String[] groupNames)
	{
		if (groupNames == null || groupNames.length == 0)
		{
			set(GROUPNAMES_IDX, null);
		}
		else
		{
			set(GROUPNAMES_IDX, groupNames);
		}
	}


	/**
	 * Get the names of the Profile Groups associated with this Profile.
	 */
 	public final String[] getProfileGroupNames()
 	{
 		// This may return null when no names are set, and it hands back the stored array itself.
 		return (String[]) get(GROUPNAMES_IDX);
 	}

 	/**
 	 * Enumerate the names of the Profile Groups associated with this Profile.
 	 */
  	private final Enumeration getProfileGroupNamesEnum()
  	{
  		String[] groups = (String[]) get(GROUPNAMES_IDX);
  		if (groups == null)
  		{
  			return new EmptyEnumeration();
  		}
  		else
  		{
  			return new ArrayEnumeration(groups);
  		}
  	}

	public final String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("\n------( Profile )------");
		sb.append(getCorporation());
		Enumeration en = getContacts();
		while(en.hasMoreElements())
			sb.append((Contact) en.nextElement());
		en=getDestinations();
		while(en.hasMoreElements())
			sb.append((Destination) en.nextElement());
		en = getExternalIDs();
		while(en.hasMoreElements())
			sb.append((ID) en.nextElement());
		en = getUsers();
		while(en.hasMoreElements())
			sb.append((String) en.nextElement());
		en = getProfileGroups();
		while(en.hasMoreElements())
			sb.append((String) en.nextElement());
		en = getProfileGroupNamesEnum();
		while(en.hasMoreElements())
			sb.append((String) en.nextElement());
		sb.append("\n-----------------------\n");

		return sb.toString();
	}

	public final String toMwSString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("\n------( Profile )------");
		// This throws NullPointerException when no corporation is set. toString instead appends
		// the text "null".
		sb.append(getCorporation().toMwSString());
		for(Enumeration en = getContacts(); en.hasMoreElements();) sb.append((Contact) en.nextElement());
		for(Enumeration en = getDestinations(); en.hasMoreElements();) sb.append((Destination) en.nextElement());
		for(Enumeration en = getExternalIDs(); en.hasMoreElements();) sb.append((ID) en.nextElement());
		for(Enumeration en = getUsers(); en.hasMoreElements();) sb.append((String) en.nextElement());
		for(Enumeration en = getProfileGroups(); en.hasMoreElements();) sb.append((String) en.nextElement());
		for(Enumeration en = getProfileGroupNamesEnum(); en.hasMoreElements();) sb.append((String) en.nextElement());
		sb.append("\n-----------------------\n");

		return sb.toString();
	}

}
