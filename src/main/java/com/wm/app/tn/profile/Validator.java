package com.wm.app.tn.profile;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Validator is a utility class that validates Profile, FieldGroup, and 
* their database fields against profile_dictionary business rules.
*
* <p>Validator methods return the validation errors as formatted
* error messages. Error messages are built with respect to message
* templates and human readable field names (from profile_dict) and
* IDTypeDescriptions.
*/

public class Validator {

	/**
	 * field definitions from ProfileDictionary
	 */
	private static Hashtable _hPfmd;
	
	private static Hashtable _hIDTypeDesc;

	private static final String COLUMN_IDX = "Column";

	static {
		// check for hash table in lookup store
		try {
			// If this fails, _hIDTypeDesc stays null; class loading continues but validateID will
			// later fail on it.
			_hIDTypeDesc = LookupStore.getIDTypeDescriptions();
		} catch (LookupStoreException lse) { 
			SystemLog2.log(7, 3, 4067, "Hashtable IDType Descriptions");
			SystemLog2.log(7,SystemLog2.getStackTrace(lse));
		}
		
		_hPfmd = new Hashtable(60);

		init();
	}

	/**
	 * This fills the dictionary map once at class load. If the store fails, the map stays empty;
	 * validate and validateNumber then silently report nothing, and lookups of display labels will
	 * fail.
	 */
	protected static void init() {
		// load the field-dictionary using ProfileDictionary
		ProfileDictionary profDic = null; // standard fields
		try {
			profDic = ProfileDictionary.getProfileDictionary();
		} catch (ProfileStoreException pse) {
			SystemLog2.logInfo(3, 4067, "ProfileDictionary");
			SystemLog2.logInfo(SystemLog2.getStackTrace(pse));
		}

		ProfileFieldMetaData[] pfmds = null; // field descriptions

		if (profDic != null) {
			try {
				pfmds = profDic.getStandardFieldDefinitions(true);
			} catch (ProfileStoreException pse) { 
				SystemLog2.logInfo(3, 4067, "ProfileFieldMetaData");
				SystemLog2.logInfo(SystemLog2.getStackTrace(pse));
			}
		}

		// load field descriptions into a hashtable
		if (pfmds != null) {
			String hKey = null;
			for (int i=0; i<pfmds.length; i++) {
				hKey = Constants.getUniqueName(pfmds[i]);
				// An entry with an empty key is logged but still stored under that empty key. Only
				// a null key or null definition is dropped.
				if (hKey == null || hKey.length()==0)
					SystemLog2.logInfo(3, 4067, 
							SystemLog2.serverFormat(3, 4241));
				if (hKey != null && pfmds[i] != null)
					_hPfmd.put(hKey, pfmds[i]);
				else SystemLog2.log(7, 3, 4098);
			}
		}
		profDic = null; pfmds = null;
	}
	


	/**
	 * For each field group, validate using the correct rule-set depending
	 * on its field group ID.
	 *
	 * @param vFldGrp  a vector of field groups to be validated
	 * @return an array of validation errors
	 */
	public static String[] validateStandardFields(Vector vFldGrp) {

		// An empty or null input gives null, not an empty array; callers must treat null as no
		// errors.
		if (vFldGrp == null || vFldGrp.size() == 0) return null;

		String[] e; 
		String[] outErrors = null;

		FieldGroup fg;
		Enumeration enFldGrp = vFldGrp.elements();

		String err, temp;
		int i = 0;
		while (enFldGrp.hasMoreElements()) {
			fg = (FieldGroup)enFldGrp.nextElement();
			if (fg != null) {
				e = null;
				// Field group IDs select the rule set. An unknown ID, or a null entry, adds an
				// error carrying its zero-based position instead of being skipped.
				switch(fg.getID()) {
					case 1:
						e = validateCorporation((Corporation)fg,null);
						break;
					case 2:
						e = validateContact((Contact)fg,null); 
						break;
					case 3:
						e = validateDestination((Destination)fg,null, false);
						break;
					case 6:
						// A standalone address has no owner or index, so both message parameters
						// are empty.
						e = validateAddress((Address)fg, null, "", "");
						break;
					case 5:
						e = validateID((ID)fg,null);
						break;
					default: 
						e = new String[1];
						temp = SystemLog2.clientFormat(3, 4127);
						e[0] = SystemLog2.clientFormat(3, 4052, temp, String.valueOf(i));
				}
				outErrors = appendStringList(outErrors, e);
			} else {
				temp = SystemLog2.clientFormat(3, 4043);
				err = SystemLog2.clientFormat(3, 4052, temp, String.valueOf(i));
				outErrors = appendString(outErrors, err);
			}
			i++;
		}

		return outErrors;
	}


	/**
	 * Validates the fields of a B2B Profile, which includes the validation
	 * of the profile's corporation, contacts, external IDs and destinations,
	 * and checks that a preferred destination is present when one is expected.
	 *
	 *@param profile a Partner to validate
	 *@return A set of validation error messages
	 */
	public static String[] validateStandardProfile(Profile profile) {
		if (profile == null) return null;

		String[] outErrors = null;

		String corpName = null;
		corpName = profile.getDisplayName();
		// Without a display name, the dictionary label of the corporation name field is shown in
		// angle brackets instead. This relies on the dictionary having loaded, since the lookup
		// result is dereferenced.
		if (corpName == null) {
			ProfileFieldMetaData pfmd = (ProfileFieldMetaData)_hPfmd.get(Constants.getUniqueName("FLD_CORP_NAME"));
			corpName = I18NUtil.concat(new String[] {"<", pfmd.getFieldName(), ">"});
		}

		Corporation corp = profile.getCorporation();
		if (corp == null) {
			String corpInfo = SystemLog2.clientFormat(3, 4004);
			String e = SystemLog2.clientFormat(3, 4077, corpInfo, corpName);
			outErrors = appendString(outErrors, e); 
		} else outErrors = validateCorporation(corp, outErrors);
		corp = null;

		Contact cont;
		Enumeration contEnum = profile.getContacts();
		while (contEnum.hasMoreElements()) {
			cont = (Contact)contEnum.nextElement();
			if (cont != null) outErrors = validateContact(cont, outErrors);
		}
		contEnum = null;


		ID id;
		Enumeration idEnum = profile.getExternalIDs();
		// A profile with no external IDs is itself an error, reported once with the corporation
		// name.
		if (!idEnum.hasMoreElements()) {
			String err = SystemLog2.clientFormat(3, 4259, corpName);
			outErrors = appendString(outErrors, err);
		} else {
			while (idEnum.hasMoreElements()) {
				id = (ID)idEnum.nextElement();
				if (id != null) outErrors = validateID(id,outErrors);
			}
		}
		idEnum = null;

		Destination dest;
		Enumeration destEnum = profile.getDestinations();
		boolean prefDestExist = false;
		String prefProtocol = null;

		Destination prefDest = profile.getPreferredDestination();
		try {
			// A profile without a corporation makes this call throw; the catch logs it and leaves
			// prefProtocol null, so the missing-preferred check below then depends only on
			// prefDest.
			prefProtocol = profile.getCorporation().getPreferredProtocol();
			// The polling protocol is treated as having no preferred destination, so choosing it
			// does not demand one.
			if (I18NUtil.isEqual(prefProtocol,"Queue for polling")) 
				prefProtocol = null;
		} catch (NullPointerException npe) {
			SystemLog2.log(7, 3, 4002, new String[] {
					"PreferredProtocol",
					profile.getDisplayName(),
					"profile"});
			SystemLog2.log(7, SystemLog2.getStackTrace(npe));
		}

		while (destEnum.hasMoreElements()) {
			dest = (Destination)destEnum.nextElement();
			if (dest != null) {
			   // Equality decides which destination counts as preferred, so only the entry equal
			   // to prefDest gets the stricter isPreferred validation.
			   if (dest.equals(prefDest)) {
				prefDestExist = true;
				outErrors = validateDestination(dest, outErrors, true);
			   } else {
				outErrors = validateDestination(dest, outErrors, false);
			   }
			}
		}
		// An error is raised when a preferred protocol is named but no preferred destination is
		// set, or when a preferred destination is set but is not among the profile's destinations.
		if ((prefDest == null && prefProtocol != null && prefProtocol.length() != 0) || 
					(prefDest != null && !prefDestExist)) {
			String protocol = null;

			if (prefDest != null) protocol = prefDest.getProtocolDisplayName();
		
			if (protocol == null || protocol.length() == 0)  {
				ProfileFieldMetaData pfmd = (ProfileFieldMetaData)_hPfmd.get(Constants.getUniqueName("FLD_DEST_PROTOCOL"));
				protocol = I18NUtil.concat(new String[] {"<", pfmd.getFieldName(), ">"});
			}
			String temp = I18NUtil.concat(new String[]{ 
								SystemLog2.clientFormat(3, 4025), 
								" (",
								protocol,
								")"});
			String err = SystemLog2.clientFormat(3, 4077, temp, corpName);
			outErrors = appendString(outErrors, err);
		}

		destEnum = null;

		return outErrors;
	}


	/**
 	 * The Address fields of a B2B Profile.
	 *
	 * @param addr an Address to validate
	 * @param existErrors the current set of validation errors
	 * @param who a Profile entity (its ID or Name) the Address is associated with
	 * @param idx the index to the element in the collection
	 * that we are iterating over of the given Profile entity
	 * @return the added set of Address validation errors
	 */
	public static String[] validateAddress(Address addr, 
								String[] existErrors,
								String who,
								String idx) {
		String addrID = addr.getAddressID();
		String ptnrID = addr.getPartnerID();
		String contID = addr.getContactID();
		String line1 = addr.getLine1();
		String line2 = addr.getLine2();
		String line3 = addr.getLine3();
		String city = addr.getCity();
		String state = addr.getStateProvince();
		String zip = addr.getZipPostalCode();
		String country = addr.getCountry();
		short seqNum = addr.getSeqNo();

		String errors[] = existErrors;
		String tmpl = addr.getErrorTemplate();

		String[] e = new String[2];
		e[0] = who;
		e[1] = idx;


		// An address whose fields are all null or empty is skipped, so an unused address slot
		// never produces required-field errors.
		boolean addrExist =
			((addrID != null && addrID.length() != 0) ||
			 (ptnrID != null && ptnrID.length() != 0) || 
			 (contID != null && contID.length() != 0) ||
			 (line1 != null && line1.length() != 0) ||
			 (line2 != null && line2.length() != 0) ||
			 (line3 != null && line3.length() != 0) ||
			 (city != null && city.length() != 0) ||
			 (state != null && state.length() != 0) ||
			 (zip != null && zip.length() != 0) ||
			 (country != null && country.length() != 0)); 

		if (addrExist) {
			errors = validate(addrID, "FLD_ADDR_ADDRID", errors, tmpl, e);
			errors = validate(ptnrID, "FLD_ADDR_PARTNERID", errors, tmpl, e);
			errors = validate(contID, "FLD_ADDR_CONTACTID", errors, tmpl, e);
			errors = validate(line1, "FLD_ADDR_LINE1", errors, tmpl, e);
			errors = validate(line2, "FLD_ADDR_LINE2", errors, tmpl, e);
			errors = validate(line3, "FLD_ADDR_LINE3", errors, tmpl, e);
			errors = validate(city, "FLD_ADDR_CITY", errors, tmpl, e);
			errors = validate(state, "FLD_ADDR_STATE_PROV", errors, tmpl, e);
			errors = validate(zip, "FLD_ADDR_ZIP_POSTAL", errors, tmpl, e);
			errors = validate(country, "FLD_ADDR_COUNTRY", errors, tmpl, e);
			// seq no - must not be negative
			errors = validateNumber(seqNum, "FLD_ADDR_SEQNO", errors, tmpl, e, "0");

		}
		return errors;
	}


	/**
	 * Validates Contact fields of a B2B Profile
	 *  
	 * @param contact to validate
	 * @param existErrors errors enumerated so far (null is passed if none found yet)
	 * @return the added set of Contact validation errors
	 */
	public static String[] validateContact(Contact contact, String[] existErrors) {
	
		// get contact fields
		String ptnrID = contact.getPartnerID();
		String contID = contact.getContactID();
		String firstName = contact.getGivenName();
		String lastName = contact.getSurname();
		short seqNum = contact.getSeqNo();
		String role = contact.getRole();
		String email = contact.getEmail();
		String telNum = contact.getTelNo();
		String telExt = contact.getTelExt();
		String pager = contact.getPagerNo();
		String fax = contact.getFaxNo();

		Address addr = contact.getAddress();

		// define validation variables
		String errors[] = existErrors;
		String tmpl = contact.getErrorTemplate();
		String[] e = new String[2];

		// if a partner ID is set, use the partner's display name
		
		if (ptnrID != null && ptnrID.length() != 0) {
			try {
				// If the partner lookup fails, e[0] stays null and is passed on as a null template
				// parameter.
				e[0] = ProfileStore.getProfile(ptnrID).getDisplayName();
			} catch (ProfileStoreException pse) {
				SystemLog2.log(7, 3, 4002, new String[] {
					"CorporationName",
					ptnrID,
					"Corporate"});
				SystemLog2.log(7, SystemLog2.getStackTrace(pse));
			}
		} else e[0] = "";
		// check if first and last name are populated, if not,
		// use the field names as placeholders


		String dispFirstName = firstName;
		String dispLastName = lastName;
		if (dispFirstName == null || dispFirstName.length() == 0) {
			ProfileFieldMetaData pfmd =(ProfileFieldMetaData)_hPfmd.get(Constants.getUniqueName("FLD_CONT_GIVENNAME"));
			dispFirstName = I18NUtil.concat(new String[] {"<", pfmd.getFieldName(), ">"});
			pfmd = null;
		}
		if (dispLastName == null || dispLastName.length() == 0) {
			ProfileFieldMetaData pfmd = (ProfileFieldMetaData)_hPfmd.get(Constants.getUniqueName("FLD_CONT_SURNAME"));
			dispLastName = I18NUtil.concat(new String[] {"<", pfmd.getFieldName(), ">"});
			pfmd = null;
		}
		e[1] = I18NUtil.concat(new String[] {"(", dispLastName, ", ", dispFirstName, ")"});


		// A contact counts as present if any text field is set or it has an address object at all,
		// even an empty one.
		boolean contExist = 
			((ptnrID != null && ptnrID.length() != 0) || 
			(contID != null && contID.length() != 0) ||
			(firstName != null && firstName.length() != 0) ||
			(lastName != null && lastName.length() != 0) ||
			(role != null && role.length() != 0) ||
			(email != null && email.length() != 0) ||
			(telNum != null && telNum.length() != 0) ||
			(telExt != null && telExt.length() != 0) ||
			(pager != null && pager.length() != 0) ||
			(fax != null && fax.length() != 0)) ||
			(addr != null);

		if (contExist) { 
			errors = validate(ptnrID, "FLD_CONT_PARTNERID", errors, tmpl, e);
			errors = validate(contID, "FLD_CONT_CONTACTID", errors, tmpl, e);
			errors = validate(firstName, "FLD_CONT_GIVENNAME", errors, tmpl, e);
			errors = validate(lastName, "FLD_CONT_SURNAME", errors, tmpl, e);
			// seqNo - must not be negative
			errors = validateNumber(seqNum, "FLD_CONT_SEQNO", errors, tmpl, e, "0");
			errors = validate(role, "FLD_CONT_ROLE", errors, tmpl, e);
			errors = validate(email, "FLD_CONT_EMAIL", errors, tmpl, e);
			errors = validate(telNum, "FLD_CONT_TELNO", errors, tmpl, e);
			errors = validate(telExt, "FLD_CONT_TELEXT", errors, tmpl, e);
			errors = validate(pager,"FLD_CONT_PAGERNO", errors, tmpl, e);
			errors = validate(fax,"FLD_CONT_FAXNO", errors, tmpl, e);
			// finally, validate the address field group
			String who = I18NUtil.concat(new String[] {
					e[0],
					" ",
					"Contact",
					" ",
					e[1]});
			// The address messages identify the owner as the partner name, "Contact", and the
			// "(surname, given name)" label built above.
			if (addr != null) errors = validateAddress(addr, errors, who, "");
		}
		return errors;
	}

	/**
	 * Validates the CorporationFieldGroup.
	 *
	 * @param corp  a Corporation field group to validate
	 * @param existErrors the current set of validation errors
	 * @return the added set of Corporation validation errors
	 */
	public static String[] validateCorporation(Corporation corp, String[] existErrors) {
		String ptnrID = corp.getPartnerID();
		String corpName = corp.getCorporationName();
		String unitName  = corp.getOrgUnitName();
		String status = corp.getStatus();
		String ptnrType = corp.getPartnerType();
		String TNversion = corp.getTNVersion();
		String remoteStatus = corp.getRemoteStatus();
		String preferredProtocol = corp.getPreferredProtocol();
		float pollFreq = corp.getPollingFrequency();
		short delRetries = corp.getDeliveryRetries();
		int delWait = corp.getDeliveryWait();
		String pollProtocol = corp.getPollingProtocol();
		int retryFactor = corp.getRetryFactor();
		Address[] corpAddrs = corp.getAddresses();



		String errors[] = existErrors;
		String tmpl = corp.getErrorTemplate();
 
		String[] e = new String[1];

		e[0] = corp.getDisplayName();
		// The display name is blanked when the corporation name is empty, even if a display name
		// exists, so messages do not carry a stale name.
		if (corpName == null || corpName.trim().length() == 0
			|| e[0] == null || e[0].length() == 0) e[0] = "";

		errors = validate(ptnrID, "FLD_CORP_ID", errors, tmpl, e);
		errors = validate(corpName, "FLD_CORP_NAME", errors, tmpl, e);
		errors = validate(unitName, "FLD_CORP_ORGUNIT", errors, tmpl, e);
		errors = validate(status, "FLD_CORP_STATUS", errors, tmpl, e);
		errors = validate(ptnrType, "FLD_CORP_TYPE", errors, tmpl, e);
		errors = validate(TNversion, "FLD_CORP_VERSION", errors, tmpl, e);

		// remote fields
		errors = validate(remoteStatus, "FLD_REMOTE_STATUS", errors, tmpl, e);
		errors = validate(preferredProtocol, "FLD_REMOTE_PROTOCOL", errors, tmpl, e);
		// polling frequency is only checked when set
		if (pollFreq != 0) errors = validateNumber(pollFreq, "FLD_REMOTE_POLLFREQ", errors, tmpl, e, "0.01666");
		// retries - must not be negative
		errors = validateNumber(delRetries, "FLD_REMOTE_DELMAXRETRY", errors, tmpl, e, "0");
		errors = validateNumber(delWait, "FLD_REMOTE_DELRETRYWAIT", errors, tmpl, e, "0");
		errors = validateNumber(retryFactor, "FLD_REMOTE_RETRYFACTOR", errors, tmpl, e, "1");
		errors = validate(pollProtocol, "FLD_REMOTE_POLLPROTO", errors, tmpl, e);

		if (corpAddrs != null) {
			String idx;
			for (int i = 0; i < corpAddrs.length; i++) {
				// Address indexes in messages are one-based: the first address is reported as "1".
				idx = String.valueOf(i+1);
				errors = validateAddress(corpAddrs[i], errors, e[0], idx);
			}
		}
		return errors;
	}


	/**
	 * Validates the Destination field group. This is dependent on whether the 
	 * destination has any fields set, OR whether the destination being
	 * validated is the preferred destination.
	 *
	 *@param dest a destination to validate
	 *@param existErrors the current set of validation errors
	 *@param isPreferred indicates whether or not the given destination
	 *is the preferred destination for its parent profile.
	 *@return the added set of Destination validation errors
	 */	
    	public static String[] validateDestination(Destination dest, String[] existErrors, boolean isPreferred) {
		return validateDestination( dest, existErrors, null, isPreferred );
	}	

	public static String[] validateDestination(Destination dest, String[] existErrors, String nativeProtocol, boolean isPreferred ) {
		String destID = dest.getDestinationID();
		String ptnrID = dest.getPartnerID();
		String protocol = dest.getProtocol();
		String host = dest.getHost();
		String port = dest.getPort();
		String location = dest.getLocation();
		String user = dest.getUser();
		String password = dest.getPassword();

		String[] outErrors = existErrors;
		String tmpl = dest.getErrorTemplate();
		String corpName = null;

		if (ptnrID != null && ptnrID.length() != 0) { 
			try {
				corpName = ProfileStore.getProfile(ptnrID).getDisplayName();
			} catch (ProfileStoreException pse) {
				SystemLog2.log(7, 3, 4002, new String[] {
					"CorporationName",
					ptnrID,
					"Delivery"});
				SystemLog2.log(7, SystemLog2.getStackTrace(pse));
			}
		} else {
			ProfileFieldMetaData pfmd = (ProfileFieldMetaData)_hPfmd.get(Constants.getUniqueName("FLD_CORP_NAME"));
			corpName = I18NUtil.concat(new String[] {"<", pfmd.getFieldName(), ">"});
		}

		String[] e = new String[2];
		e[0] = corpName;
		String dispProt = dest.getProtocolDisplayName();
		if (dispProt == null || dispProt.length() == 0) {
			ProfileFieldMetaData pfmd = (ProfileFieldMetaData)_hPfmd.get(Constants.getUniqueName("FLD_DEST_PROTOCOL"));
			dispProt = I18NUtil.concat(new String[] {"<", pfmd.getFieldName(), ">"});
		}
		e[1] = I18NUtil.concat(new String[] {"(", dispProt, ")"});


		boolean destExist =
			((destID != null && destID.length() != 0) ||
			(ptnrID != null && ptnrID.length() != 0) ||
			(protocol != null && protocol.length() != 0) ||
			(host != null && host.length() != 0) ||
			(port != null && port.length() != 0) ||
			(location != null && location.length() != 0) ||
			(user != null && user.length() != 0) ||
			(password != null && password.length() != 0));

		// The preferred destination is validated even when every field is empty, so a blank
		// preferred destination still reports its required fields. A blank non-preferred
		// destination is silently skipped.
		boolean destCond = isPreferred || destExist;

		if (destCond) {
			outErrors = validate(ptnrID, "FLD_DEST_PARTNERID", outErrors, tmpl, e);
			// e-mail destinations only need a location (the address)
			if (dest.isEmail() || (nativeProtocol != null && nativeProtocol.equals( "smtp" ) ) ) {
				if (location == null || location.length() == 0) {
					String[] params = new String[3];
					params[0] = e[0];
					params[1] = e[1];
					String email = SystemLog2.clientFormat(3, 4128);
					params[2] = SystemLog2.clientFormat(3, 4068, email);
					String currentError = MessageFormat.format(tmpl, (Object[])params);
					outErrors = appendString(outErrors, currentError);
				}
				return outErrors;
			}
			// check other fields
			outErrors = validate(destID, "FLD_DEST_DESTID", outErrors, tmpl, e);
			outErrors = validate(protocol, "FLD_DEST_PROTOCOL", outErrors, tmpl, e);
			outErrors = validate(host, "FLD_DEST_HOST", outErrors, tmpl, e);
			// port should be a valid positive integer
			outErrors = validate(port, "FLD_DEST_PORT", outErrors, tmpl, e);
			if (port != null && port.length() != 0) {
				String currentError;
				String[] params;
				params = new String[3];
				params[0] = e[0];
				params[1] = e[1];
	
				try {
					// The port is parsed only after the required check above, so an empty port
					// yields just the required-field error and no second numeric error. Both a
					// non-numeric value like "80a" and a value below 1 like "0" produce the same
					// message.
					int portNum = Integer.parseInt(port);
					if (portNum < 1) {
						params[2] = SystemLog2.clientFormat(3, 4015);
						currentError = MessageFormat.format(tmpl, (Object[])params);
						outErrors = appendString(outErrors, currentError);
					}
				} catch (NumberFormatException nfe) {
					params[2]= SystemLog2.clientFormat(3, 4015);
					currentError = MessageFormat.format(tmpl, (Object[])params);
					outErrors = appendString(outErrors, currentError);
				}
			}
			// When location is null and the destination is none of the listed protocols, location
			// is checked only if nativeProtocol names one of them. In every other case it goes
			// through the normal dictionary rule.
			if (location == null && !dest.isHTTP() && !dest.isHTTPS() && !dest.isFTP() && !dest.isFTPS()
					&& !dest.isEmail()) {
				if ( nativeProtocol != null && ( (nativeProtocol.equals( "http" ) || 
								                 nativeProtocol.equals( "https" ) || 
									             nativeProtocol.equals( "ftp" ) || 
									             nativeProtocol.equals( "ftps" ) || 
												 nativeProtocol.equals( "smtp" )))) {
					outErrors = validate(location, "FLD_DEST_LOCATION", outErrors, tmpl, e);
				}
			} else {
				outErrors = validate(location, "FLD_DEST_LOCATION", outErrors, tmpl, e);
			}

			outErrors = validate(user, "FLD_DEST_USER", outErrors, tmpl, e);
			outErrors = validate(password, "FLD_DEST_PASSWORD", outErrors, tmpl, e);
		}
		return outErrors;
	}

	/**
	 * Validates the ID fields of a B2B Profile.
	 *
	 * @param id An ID to validate
	 * @param existErrors the current set of validation errors
	 * @return The added set of ID validation errors
	 */	
	public static String[] validateID(ID id, String[] existErrors) {
		String idType = String.valueOf(id.getIDType());
		String extID = id.getExternalID();
		String intID = id.getInternalID();
		String idKey = id.getIDKey();
		short seqNum = id.getSeqNo();
		String idTypeDesc = null;

		String tmpl = id.getErrorTemplate();

		String corpName = null;
		if (intID != null && intID.length() != 0) { 
			try {
				corpName = ProfileStore.getProfile(intID).getDisplayName();
			} catch (ProfileStoreException pse) {
				SystemLog2.log(7, 3, 4002, new String[] {
					"CorporationName",
					intID,
					"ID"});
				SystemLog2.log(7, SystemLog2.getStackTrace(pse));
			}
		} else {
			ProfileFieldMetaData pfmd = (ProfileFieldMetaData) _hPfmd.get(Constants.getUniqueName("FLD_CORP_NAME"));
			corpName = I18NUtil.concat(new String[] {"<", pfmd.getFieldName(), ">"});
		}

		String[] e = new String[2];
		e[0] = (corpName == null) ? "" : corpName;

		try {
			// The ID type is keyed by Integer, so the int from getIDType is boxed back from its
			// string form. If the lookup store failed to load in the static block, _hIDTypeDesc is
			// null and this throws.
			idTypeDesc = (String)_hIDTypeDesc.get(Integer.valueOf(idType));
			if (idTypeDesc == null || idTypeDesc.length() == 0) {
				idTypeDesc = I18NUtil.concat(new String[] {"<",
									SystemLog2.clientFormat(3, 4127),
									" ",
									"IDType",
									">"});
			}
		} catch (ClassCastException ce) { 
			SystemLog2.log(7, 3, 4071, new String[] {
				"IDType Description",
				"String",
				"Address"});
			SystemLog2.log(7, SystemLog2.getStackTrace(ce));
		}
		String dispExtID = extID;
		// An external ID made only of whitespace is shown as empty in the label.
		if (dispExtID == null || dispExtID.trim().length() == 0) 
				dispExtID = "";
		e[1] = I18NUtil.concat(new String[] {"(", idTypeDesc, " ", dispExtID, ")"});


		String[] outErrors = existErrors;

		outErrors = validate(extID, "FLD_ID_EXTID", outErrors, tmpl, e);
		outErrors = validate(intID, "FLD_ID_INTID", outErrors, tmpl, e);
		// seqNo - must not be negative
		outErrors = validateNumber(seqNum, "FLD_ID_SEQNO", outErrors, tmpl, e, "0");
		// idKey	
		outErrors = validate(idKey, "FLD_ID_ID", outErrors, tmpl, e);

		return outErrors;
	}

	/*************************************************************
			Helper Validation Functions
	**************************************************************/

	/**
	 * Utility static method to concatenate two string arrays.
	 *
	 * @param oldS the existing StringList
	 * @param newS Strings to append to existing StringList
	 * @return A single concatenated StringList, or null if 
	 * both input lists are null
	 */
	public static String[] appendStringList(String[] oldS, String[] newS) {
		// A null list on either side is returned as-is rather than copied, so the result may share
		// the caller's array; null is returned only if both are null.
		if (oldS != null)  {
			int s1 = oldS.length;
			if (newS != null) {
				int s2 = newS.length;
				String[] outS = new String[s1 + s2];
				System.arraycopy(oldS, 0, outS, 0, s1);
				System.arraycopy(newS, 0, outS, s1, s2);
				return outS;
			} else return oldS;
		} else {
			return newS;
		}
	}

	/**
	 * Utility method to concatenate a string onto an existing string array.
	 *
	 * @param sList string list to add string
	 * @param s String to append
	 * @return an updated copy of the original string list passed in
	 */
	public static String[] appendString(String[] sList, String s) {
		// Appending to a null list always makes a one-element array, even when s is null. For a
		// non-null list, a null s is dropped.
		if (sList == null)  {
			String[] outList = new String[1];
			outList[0] = s; 
			return outList;
		} else {
			if (s == null)  return sList;
			String[] outList = new String[sList.length+1];
			System.arraycopy(sList, 0, outList, 0, sList.length);
			outList[sList.length] = s;
			return outList;
		}
	}

	/**
	 * Checks a string parameter against the field-dictionary definition.
	 * If the field is required and the parameter is empty, the appropriate
	 * error message is generated and concatenated to the end of the output
	 * string array.
	 *
	 * @param field the value we are validating  
	 * @param constLiteral a String constant representing the 
	 * field we are validating on
	 * @param existErrors formatted edits (template params 0 and 1) so far
	 * @param tmpl error message template
	 * @param e Default template message parameters to be prepended to edit
	 * @return Any formatted edits.
	 *
	 */

	private static String[] validate(String field, 
					   String  constLiteral, 
					   String[] existErrors,
					   String tmpl, 
					   String[] e) {

		// Guarding e against null here only sets eSize; the arraycopy below still dereferences e,
		// so callers must always pass a non-null array. Every caller in this class does.
		int eSize = (e != null && e.length != 0) ? e.length : 0;
		String [] err = new String[eSize+1];
	
		// The entity parameters fill template slots 0..eSize-1 and the field message goes in the
		// last slot. For a two-element e such as {corpName, "(HTTP)"}, the message lands in {2}.
		System.arraycopy(e, 0, err, 0,eSize);


		String[] outErrors = existErrors;
		String key = Constants.getUniqueName(constLiteral);
		if (key == null) {
			SystemLog2.logInfo(3, 4098);
			return outErrors;
		}

		ProfileFieldMetaData pfmd = (ProfileFieldMetaData)_hPfmd.get(key);
		if (pfmd == null) {
			SystemLog2.logInfo(3, 4098);
			return outErrors;
		}


		// Only the required flag is checked here; an optional empty field never produces an error,
		// and a populated field is never checked for content.
		if (pfmd != null && pfmd.isRequired()) {
			// A value made only of whitespace counts as empty, so "   " fails a required field
			// just as null does.
			if (field == null || field.trim().length() == 0) {
				// the field is required but not populated
				err[eSize] = SystemLog2.clientFormat(3, 
						4068, 
						pfmd.getFieldName());
				String currentError = MessageFormat.format(tmpl, (Object[])err);
				outErrors = appendString(outErrors, currentError);
			}

		}
		return outErrors;
	}

	/**
	 * Validates an individual numeric field against a lower limit.
	 *
	 *@param field the value we are validating
	 *@param constLiteral the name of the field
	 *@param existErrors formatted edits (template params 0 and 1) so far
	 *@param tmpl error message template (used for generating edits, 3rd param)
	 *@param e an array of parameters to pass to the message formatter (to form
	 *edits). e[0] is the EntityName, and e[1] is the SecondaryEntityName
	 *@param limit a value indicating the lower limit for this field
	 *@return Any formatted edits.
	 */
	private static String[] validateNumber(double field, 
					   String constLiteral, 
					   String[] existErrors,
					   String tmpl, 
					   String[] e,
					   String limit) {

		int eSize = (e != null && e.length != 0) ? e.length : 0;
		String [] err = new String[eSize+1];

		System.arraycopy(e, 0, err, 0,eSize);


		String[] outErrors = existErrors;
		String key = Constants.getUniqueName(constLiteral);
		if (key == null) {
			SystemLog2.logInfo(3, 4098);
			return outErrors;
		}

		ProfileFieldMetaData pfmd = (ProfileFieldMetaData)_hPfmd.get(key);
		if (pfmd == null) {
			SystemLog2.logInfo(3, 4098);
			return outErrors;
		}

		String fieldName = pfmd.getFieldName();
		// The limit comes as a decimal string so the same text can be both compared and shown in
		// the message. For example, "0.01666" becomes 0.01666, and a value of 0.01 falls below it.
		double l = (new Double(limit)).doubleValue();

		// The check is strictly less-than, so a value equal to the limit passes. With limit "1", a
		// retry factor of 1 is accepted and 0 is rejected.
		if (field < l) {
			// fail this field because it is below its lower limit
			err[eSize] = SystemLog2.clientFormat(3, 4093,
					fieldName,
					limit);
			String currentError = MessageFormat.format(tmpl, (Object[])err);
			outErrors = appendString(outErrors, currentError);
		} 
		return outErrors;
	}

	
	public static String[] validateExtendedFields( Vector vExtFlds )
	{
		if ( vExtFlds == null || vExtFlds.size() == 0 ) 
		{
			return null;
		}
      	String[] outErrors = null;
      	String[] err = null;
		Enumeration en = vExtFlds.elements();
		int count = 0;
		while ( en.hasMoreElements() )
		{
			err = null;
			ExtendedProfileField fld = (ExtendedProfileField)en.nextElement();
			if (fld != null) {
				if ( fld.getMetaData() != null )  {
					// Fields whose definition is marked deleted are skipped without error. A field
					// with no definition, or a null entry, reports its zero-based position.
					if (!fld.getMetaData().isDeleted()) {
				      	err = fld.isValid();
			        	}
				} else {
					err = new String[1];
					err[0] = SystemLog2.clientFormat(3,4109,
								Integer.toString(count));
				}
			} else {
				err = new String[1];
				err[0] = SystemLog2.clientFormat(3,4007,
							Integer.toString(count));
			}
			outErrors = appendStringList(outErrors, err);
			++count;
		}
		return outErrors;
	}

}
