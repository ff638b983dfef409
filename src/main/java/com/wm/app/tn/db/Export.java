/*
 * Gathers configuration assets from the stores (document attributes and types, processing rules,
 * partner profiles and their fields, lookup tables, queues, agreements, archive schedules,
 * certificate data and permission records) into one IData, each kind under its own top-level key.
 * The add* methods each read one store, fill in display names from IDs or codes, and put the
 * result into the shared output IData. addDependency then reads those sections back from the same
 * IData to build a short "dependency" summary, so it must run after them. The get*Dependency
 * methods separately build, per asset ID, groups of Base64-named referents, and many of them call
 * each other to merge second-level dependencies. main parses flags, opens the database, fills
 * caches, runs the selected steps in a fixed order and writes everything to a binary or XML file;
 * the static profileID and CMDLINE fields carry its arguments into addLookups.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.cache.EHCacheManager;
import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.ServiceMgr;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.doc.EnvelopeData;
import com.wm.app.tn.doc.FFDocType;
import com.wm.app.tn.doc.RecordDocType;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.ExportImport;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.LookupStoreException;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.security.CertUtil;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.ServiceMapper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Base64;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/** 
 * Command-line tool for exporting data from the Partner Management
 * data tables into either binary or XML format.
 *
 */
public class Export {

	/**
	 * Owner profile ID passed to Lookup.getStoredQueries by addLookups. main sets it from the last
	 * command-line argument before any add* call; when CMDLINE is false, addLookups replaces it
	 * with ProfileStore.getMyID() on every call, so its value depends on which of the two paths
	 * ran last.
	 */
	private static String profileID;
	
    // ------------------------------------------------------------------------
	// EXPORT METHODS
	// ------------------------------------------------------------------------

    public static void addVersion (IData o)
	{
		// The major and minor datastore version numbers are formatted to strings with I18NUtil and
		// nested in their own IData, which goes under the "version" key of the output. main always
		// calls this first, whatever flags were given.
		IData v = IDataFactory.create (new Object[][] {
			{"major", I18NUtil.formatNumber (Datastore.V_MAJOR)},
			{"minor", I18NUtil.formatNumber (Datastore.V_MINOR)}
		});
		ValuesEmulator.put (o, "version", v);
	}

    /**
     * Builds the "attribs" section: every attribute from BizDocAttributeStore.list(true) is stored
     * as the BizDocAttribute object itself, keyed by its ID, in a new IData. The print flag only
     * controls the progress lines written to standard error and never changes the data.
     */
    public static void addAttributes (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** attributes");

		// The 3 is an initial size for the IData, not a limit; it grows as attributes are
		// inserted.
		IData attribs = IDataFactory.create (3);
		IDataCursor cur = attribs.getCursor();

		Enumeration e = BizDocAttributeStore.list (true);
		BizDocAttribute a;
		while (e.hasMoreElements ()) {
			a = (BizDocAttribute) e.nextElement ();
			if (print) System.err.println ("- "+a.getId() + " ("+a.getName ()+")");
			// insertAfter adds each attribute after the cursor's current position, so the section
			// keeps the order the store's enumeration gives.
			cur.insertAfter (a.getId (), a);
		}
		// The cursor is released once all attributes are in, before the IData is attached to the
		// output.
		cur.destroy();
		ValuesEmulator.put (o, "attribs", attribs);
	}

    /**
     * Builds the "types" section: each ID from BizDocTypeStore.list(true, true) is loaded in full
     * with the three-argument get and stored under its ID. XML and flat-file types first pass
     * through populateIDTypeName, so their sender and receiver transforms carry ID type names
     * alongside the numeric codes they hold.
     */
    public static void addTypes (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** types");

		IData types = IDataFactory.create (3);
		IDataCursor cur = types.getCursor();

		String[] ids = BizDocTypeStore.list (true, true);
	    BizDocType t;
		for (int j = 0; j < ids.length; j++) {
			t = BizDocTypeStore.get (ids[j], true, true);
			if (print) System.err.println ("- "+t.getId () + " ("+t.getName ()+")");
			// The XML and flat-file checks are two separate ifs; a type matching neither is
			// exported exactly as the store returned it.
			if (t instanceof XMLDocType) {
				populateIDTypeName ((XMLDocType)t);
			}
			if (t instanceof FFDocType) {
				populateIDTypeName ((FFDocType)t);
			}
			cur.insertAfter (t.getId (), t);
		}
		cur.destroy();
		ValuesEmulator.put (o, "types", types);
	}
	
    /**
     * Same steps as addTypes, except that RecordDocType instances are dropped before printing or
     * inserting, so they appear neither in the progress output nor in the "types" section.
     */
    public static void addTypesForMwS (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** types");

		IData types = IDataFactory.create (3);
		IDataCursor cur = types.getCursor();

		String[] ids = BizDocTypeStore.list (true, true);
	    BizDocType t;
		for (int j = 0; j < ids.length; j++) {
			t = BizDocTypeStore.get (ids[j], true, true);
			// Record document types are skipped
			if(t instanceof RecordDocType){
				continue;
			}
			if (print) System.err.println ("- "+t.getId () + " ("+t.getName ()+")");
			if (t instanceof XMLDocType) {
				populateIDTypeName ((XMLDocType)t);
			}
			if (t instanceof FFDocType) {
				populateIDTypeName ((FFDocType)t);
			}
			cur.insertAfter (t.getId (), t);
		}
		cur.destroy();
		ValuesEmulator.put (o, "types", types);
	}
	
	// Look up External ID Type Names for System Attributes	
	public static void populateIDTypeName(FFDocType docType) {
		// Fills in the ID type name on the SenderID and ReceiverID system attributes of a
		// flat-file type. LookupStore's external ID type table maps names to codes, so
		// Import.reverseHash flips it into a code-to-name table; the transform's argument, as a
		// string, is looked up there and, when found, set as the ID type name and written back
		// with setSystemAttribute. A LookupStoreException or BizDocTypeException ends the method
		// quietly, leaving any changes already made in place.
		try {
			
			// Sender
			Hashtable<String, String> revlookupsender = Import.reverseHash (LookupStore.getExternalIDTypes());			
	 		BizDocAttributeTransform senderattributetransform = docType.getSystemAttribute("SenderID") ;
	 		// A missing SenderID attribute, a null argument or a code with no name in the table
	 		// each leave the sender untouched; only a found name causes a write-back.
	 		if ( senderattributetransform != null && senderattributetransform.getArg() != null && revlookupsender.get(senderattributetransform.getArg().toString())!=null ) {
	 			senderattributetransform.setIDTypeName(revlookupsender.get(senderattributetransform.getArg().toString()));
	 			docType.setSystemAttribute(senderattributetransform);
	 		}

	 		// Receiver
			Hashtable<String, String> revlookupreceive = Import.reverseHash (LookupStore.getExternalIDTypes());			
	 		BizDocAttributeTransform receiverattributetransform= docType.getSystemAttribute("ReceiverID") ;
	 		if ( receiverattributetransform != null && receiverattributetransform.getArg() != null && revlookupreceive.get(receiverattributetransform.getArg().toString())!=null ) {
	 			receiverattributetransform.setIDTypeName(revlookupreceive.get(receiverattributetransform.getArg().toString()));
	 			docType.setSystemAttribute(receiverattributetransform);
	 		}	 		
	 		
		} catch (LookupStoreException e) {
			// Error getting LookupStore
		} catch (BizDocTypeException bdte) {
		}
	}
	
	/**
	 * Does the same name fill-in for XML types, where the sender and receiver transforms live
	 * inside EnvelopeData entries. The updated transform is set back on its EnvelopeData and that
	 * is stored on the type again under the same key. Only LookupStoreException is caught here; a
	 * failure to read the lookup table leaves both sides unchanged.
	 */
	public static void populateIDTypeName(XMLDocType docType) {
		try {
		// Example of the reversal: if the external ID type table maps some name N to 1, revlookup
		// maps "1" to N, and a transform whose argument prints as "1" receives N as its ID type
		// name.
		Hashtable revlookup	= Import.reverseHash (LookupStore.getExternalIDTypes());
		EnvelopeData data = docType.getEnvelopeData("SenderID"); 
		BizDocAttributeTransform transform;
		if (data != null) {
			transform = data.getAttributeTransform();
			if (transform != null && transform.getArg() != null ) {		
				// This repeats the outer null checks and adds the lookup test; the type is changed
				// only when the code has a name.
				if (transform != null && transform.getArg() != null && revlookup.get(transform.getArg().toString())!=null)
					{
					transform.setIDTypeName((String) revlookup.get(transform.getArg().toString()));
					data.setAttributeTransform(transform);
					
					docType.setEnvelopeData (data, "SenderID");
					}
			}
		}
		data = null;

		// The receiver side follows the same steps under the ReceiverID key and reuses the reverse
		// table built for the sender.
		data = docType.getEnvelopeData("ReceiverID"); 
		if (data != null) {
			transform = data.getAttributeTransform();
			if (transform != null && transform.getArg() != null ) {		
				if (transform != null && transform.getArg() != null && revlookup.get(transform.getArg().toString())!=null) {
					transform.setIDTypeName((String) revlookup.get(transform.getArg().toString()));
					data.setAttributeTransform(transform);
					
					docType.setEnvelopeData (data, "ReceiverID");
				}
			}
		}

		}catch (LookupStoreException e) {
				// Error getting LookupStore
			}	
	}
	
	
	
    /**
     * Builds the "rules" section from RoutingRuleStore.getList(). Each rule is passed through
     * populateNames, which sets sender, receiver and message type display names and attribute
     * names on it, and then the whole list object is stored under "rules".
     */
    public static void addRules (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** rules");
		RoutingRuleList rules = RoutingRuleStore.getList();
		// Rules are visited by index, so the progress line shows the position in the list rather
		// than the rule's ID.
		for (int j = 0; j < rules.size (); j++) { 
	 		RoutingRule r = rules.getRule (j);
			populateNames(r);
			if (print) System.err.println ("- "+j + " ("+r.getName ()+")");
		}
		ValuesEmulator.put (o, "rules", rules);
	}

    /**
     * Builds the "profiles" section as a Vector of full Profile objects. Summaries come from
     * getAllProfileSummaries(false); deleted profiles are skipped unless the system property
     * tn.export.deleted.profiles is true. Each kept profile has its contact, external ID and group
     * names filled in by populateNames and its destinations annotated by addDeliveryServicesInfo
     * before being appended.
     */
    public static void addProfiles (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** profiles");
    	Vector summaries = ProfileSummaryOps.getAllProfileSummaries (false);
   		Enumeration en = summaries.elements();
		Profile profile;
		Vector v = new Vector ();
        // Boolean.getBoolean reads a JVM system property; it yields true only when the property
        // exists and equals "true" ignoring case, so an unset property excludes deleted profiles.
        boolean includeDeleted = Boolean.getBoolean("tn.export.deleted.profiles");
		profile=null;
        ProfileSummary ps;
        while (en.hasMoreElements ()) {
            ps=(ProfileSummary)en.nextElement ();
    		if (ps.isDeleted() && !includeDeleted) continue;
			if (print) System.err.println ("- "+ps.getProfileID() + " ("+ps.getDisplayName ()+")");
        	// The summary only supplies the ID, display name and deleted flag; the complete
        	// profile is fetched from ProfileStore by that ID.
        	profile = ProfileStore.getProfile (ps.getProfileID());
			populateNames(profile);
			// The returned profile is the same object passed in, now with a rebuilt destination
			// list.
			profile = addDeliveryServicesInfo(profile);
			v.addElement (profile);
   		} 
   		ValuesEmulator.put (o, "profiles", v);
	}

	/**
	 * Rebuilds a profile's destination list. For each destination, the DeliveryService registered
	 * for its protocol, if any, supplies the interface and service names stored on the
	 * destination. The profile is changed in place and also returned, so callers may use either
	 * reference.
	 */
	public static Profile addDeliveryServicesInfo (Profile profile) {
		 Enumeration dests = null ;
		dests = profile.getDestinations();
		Vector dV = new Vector();
		if (dests != null) {
			while (dests.hasMoreElements ()) {
				Destination dest = ((Destination) dests.nextElement ());
				try {
					// A new ServiceMgr is created for every destination, inside the try, and each
					// registered-service lookup uses the destination's protocol string.
					ServiceMgr serviceMgr = ServiceMgr.create();
					DeliveryService ds = serviceMgr.getRegisteredService(dest.getProtocol());
					if (ds != null) {
						dest.setB2BIfc(ds.getIfc());
						dest.setB2BSvc(ds.getSvc());
					}
					// A destination stays in the list even when no service is registered for its
					// protocol; only a DeliveryException leaves it out, after its message is
					// logged.
					dV.add(dest);
				} catch (DeliveryException e) {
					SystemLog2.logInfo(5, 1090, e.getLocalizedMessage() );
				}
			}
		}
		// When getDestinations returns null the profile still receives a Vector, an empty one.
		profile.setDestinations(dV);	
		return profile;
	}	
	
    /**
     * Stores the data permission records returned by DLSOperations.queryRuleRole(null, null) under
     * "dls" as the IData array itself. The loop below does not change the records; it only prints
     * each one's RuleID and RuleName when print is set.
     */
    public static void addDLS (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** DLS");
		IData[] dls = DLSOperations.queryRuleRole(null, null);
		if ( print ) {
			if( dls != null && dls.length > 0) {
				for( int i = 0; i < dls.length; i++ ) {
					IDataCursor cDls = dls[i].getCursor();
					
				String ruleID = null;
				String ruleName = null;
				// A record lacking RuleName or RuleID prints null for that part.
				if (cDls.first("RuleName"))
					ruleName = (String) cDls.getValue();
				if (cDls.first("RuleID"))
					ruleID = (String) cDls.getValue();
					
					System.err.println("- " + ruleID + " (" + ruleName + ")" );
					cDls.destroy();
					}
			
			}
		}
				
		ValuesEmulator.put (o, "dls", dls);
	}
	
	
	/**
	 * Stores the general functional permission records from
	 * FPOperations.queryRolePermissions(null, null) under "fp" unchanged; printing shows each
	 * record's privilege ID followed by its permission and role.
	 */
	public static void addFP (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** General Functional Permissions");
		IData[] fps = FPOperations.queryRolePermissions(null, null);
		if ( print ) {
			if( fps != null && fps.length > 0) {
				for( int i = 0; i < fps.length; i++ ) {
					IDataCursor cDls = fps[i].getCursor();
					
				String ruleID = null;
				String permission = null;
				String roleName = null;
				if (cDls.first("Permission"))
					permission = (String) cDls.getValue();
				// The record key is read exactly as spelled, FunctionalPrivilageID, the same key
				// getFPDependency reads.
				if (cDls.first("FunctionalPrivilageID"))
					ruleID = (String) cDls.getValue();
				if (cDls.first("Role"))
					roleName = (String) cDls.getValue();
					System.err.println("- " + ruleID + " (" + permission + " : " +roleName + ")" );
					cDls.destroy();
					}
			
			}
		}
				
		ValuesEmulator.put (o, "fp", fps);
	}
	

	/**
	 * Collects the extended profile fields of every profile summary from getAllProfileSummaries()
	 * into one flat Vector under "extflds". No deleted check is made here, unlike addProfiles, and
	 * the print flag is not used.
	 */
	public static void addExtflds (IData o, boolean print) throws Exception
	{
    	Vector vFlds = new Vector ();
    	Vector summaries = ProfileSummaryOps.getAllProfileSummaries ();
    	Enumeration eSumms = summaries.elements();
    	ProfileSummary ps = null;
    	while (eSumms.hasMoreElements ()) {
    		ps = (ProfileSummary) eSumms.nextElement ();
    	
    		// getExtendedFields takes both the profile ID and its display name; all returned
    		// fields are appended, so an empty result adds nothing and partners are not separated
    		// in the output.
    		Vector extendedFields = 
    			 ProfileStore.getExtendedFields (ps.getProfileID(), ps.getDisplayName());
    		vFlds.addAll(extendedFields);
    	}
    		
    	ValuesEmulator.put (o, "extflds", vFlds);
	}

    /**
     * Builds the "flddefs" section. LookupStore.getFieldGroups maps each group name to a Short
     * code; for every group the definitions from ProfileFldDefOps.getGroupFieldDefs are tagged
     * with the group name and appended to one Vector.
     */
    public static void addFieldDefs (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** flddefs");
		Enumeration en = null;
		Vector vFlds = new Vector ();
   		Hashtable ht = LookupStore.getFieldGroups ();
   		Enumeration keys = ht.keys ();
   		ProfileFieldMetaData d = null;
   		while (keys.hasMoreElements()) {
   			String key = (String)keys.nextElement ();
   			Short grp = (Short) ht.get (key);
   			if (print) System.err.println ("Field Group "+grp+" ("+key+") ---");
   			en = ProfileFldDefOps.getGroupFieldDefs (grp.shortValue());
   			while (en.hasMoreElements ()) {
   				d = (ProfileFieldMetaData)en.nextElement ();
     			// The group name is set on each definition so the group label stays with the field
     			// in the flat Vector.
     			d.setGroupName(key);
   				// Extended fields print their field name; other fields print the table and column
   				// they map to, joined with a dot.
   				if (print) System.err.println ("- "+d.getFieldID() + " ("+(d.isExtended()? d.getFieldName() : (d.getTable () + "."+d.getColumn())) + ")");
   				vFlds.addElement (d);
   			}
   		}
 		ValuesEmulator.put (o, "flddefs", vFlds);
	}

    /**
     * Builds "fldgrps", an IData mapping each field group name to its Short code, from the same
     * table addFieldDefs walks. main calls it right before addFieldDefs; its progress header also
     * prints "flddefs".
     */
    public static void addFieldGroups (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** flddefs");
		Enumeration en = null;
		IData FGs = IDataFactory.create ();
		IDataCursor cFGs = FGs.getCursor();
   		Hashtable ht = LookupStore.getFieldGroups ();
   		Enumeration keys = ht.keys ();
   		while (keys.hasMoreElements()) {
   			String key = (String)keys.nextElement ();
   			Short grp = (Short) ht.get (key);
   			cFGs.insertAfter (key, grp);
   			if (print) System.err.println ("Field Group "+grp+" ("+key+") ---");
   		}
   		cFGs.destroy();
 		ValuesEmulator.put (o, "fldgrps", FGs);
	}

    /**
     * Exports the lookup tables as separate sections: external ID types, contact types and binary
     * types (each name to Integer code), the stored queries as a byte array, and profile groups
     * (name to String value). Each table gets its own IData and cursor, and each cursor is
     * destroyed after its loop.
     */
    public static void addLookups (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** external id types");
		IData ITs = IDataFactory.create ();
		IDataCursor cITs = ITs.getCursor();
   		Hashtable ht = LookupStore.getExternalIDTypes ();
   		String key = null;
   		Enumeration en = ht.keys ();
   		while (en.hasMoreElements()) {
   			key = (String)en.nextElement ();
   			// The cast requires every value in the external ID type table to be an Integer; the
   			// same holds for the contact and binary type tables below.
   			cITs.insertAfter (key, (Integer)ht.get (key));
   			if (print) System.err.println ("- "+key+": " + (Integer)ht.get (key));
   		}
   		cITs.destroy();
 		ValuesEmulator.put (o, "idTypes", ITs);

		if (print) System.err.println ("*** contact types");
		IData CTs = IDataFactory.create ();
		IDataCursor cCTs = CTs.getCursor();
   		ht = LookupStore.getContactTypes ();
   		key = null;
   		Enumeration en1 = ht.keys ();
   		while (en1.hasMoreElements()) {
   			key = (String)en1.nextElement ();
   			cCTs.insertAfter (key, (Integer)ht.get (key));
   			if (print) System.err.println ("- "+key+": " + (Integer)ht.get (key));
   		}
   		cCTs.destroy();
 		ValuesEmulator.put (o, "contactTypes", CTs);

		if (print) System.err.println ("*** binary types");
		IData BTs = IDataFactory.create ();
		IDataCursor cBTs = BTs.getCursor();
   		ht = LookupStore.getBinaryTypes();
   		key = null;
   		Enumeration en2 = ht.keys ();
   		while (en2.hasMoreElements()) {
   			key = (String)en2.nextElement ();
   			cBTs.insertAfter (key, (Integer)ht.get (key));
   			if (print) System.err.println ("- "+key+": " + (Integer)ht.get (key));
   		}
   		cBTs.destroy();
 		ValuesEmulator.put (o, "binaryTypes", BTs);

		if (print) System.err.println ("*** stored queries");
		// From the command line the owner ID stays as main set it from the arguments; otherwise it
		// is re-read from ProfileStore.getMyID() on every call.
		if (!CMDLINE) profileID = ProfileStore.getMyID();
		byte[] tmp = Lookup.getStoredQueries (8, profileID);
   		// The stored queries are put in the output as the raw byte array returned, without
   		// conversion.
   		ValuesEmulator.put (o, "exportedQueries", tmp);

		if (print) System.err.println ("*** profile group types");
		IData GTs = IDataFactory.create ();
		IDataCursor cGTs = GTs.getCursor();
   		ht = LookupStore.getProfileGroups ();
   		key = null;
   		Enumeration en3 = ht.keys ();
   		while (en3.hasMoreElements()) {
   			key = (String)en3.nextElement ();
   			// Profile group values are cast to String, unlike the Integer codes of the three
   			// tables above.
   			cGTs.insertAfter (key, (String)ht.get (key));
   			if (print) System.err.println ("- "+key+": " + (String)ht.get (key));
   		}
   		cBTs.destroy();
 		// An empty profile group table leaves "profileGroups" out of the output, while the other
 		// lookup sections are written even when empty.
 		if (!ht.isEmpty())
 				ValuesEmulator.put (o, "profileGroups", GTs);
	}

    /**
     * Builds "queues", keyed by queue name, each value the queue's IData form. Queues of type
     * "private" first get the display name of the profile whose ID equals the queue name; a
     * missing summary or a ProfileStoreException leaves that name unset and the queue is still
     * exported.
     */
    public static void addQueues (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** queues");
		IData Qs = IDataFactory.create ();
		IDataCursor cQs = Qs.getCursor();
		DeliveryQueue[] queues = QueueOperations.select (null);
		if (queues != null) {
	   		for (int i = 0; i < queues.length; i++) {
	   			DeliveryQueue q = queues[i];
				// The constant is on the left of equals, so a queue with a null type simply fails
				// the test.
				if ("private".equals (q.getQueueType ())) {
					try {
						ProfileSummary sum = ProfileStore.getProfileSummary (q.getQueueName ());
						if (sum != null)
							q.setPartnerDisplayName (sum.getDisplayName ());
					} catch (ProfileStoreException e) {
					}
				}
	   			if (print) System.err.println ("- "+i+" ("+q.getQueueName()+")");
	   			cQs.insertAfter (q.getQueueName(), q.getIData ());
	   		}
   		} 
   		cQs.destroy();
 		ValuesEmulator.put (o, "queues", Qs);
	}

    /**
     * Builds "tpas" as a Vector of every agreement from TPAStore.getAllTPAs(false), with sender
     * and receiver display names set from their IDs before adding. A null array from the store
     * means no "tpas" key is written at all.
     */
    public static void addTPAs (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** Export TPAs");
		TPA [] tpas = TPAStore.getAllTPAs (false);
		if (tpas != null) {
	   		Vector v = new Vector (tpas.length);
	   		for (int j=0; j<tpas.length; j++) {
	   			tpas[j].setSenderDisplayNameFromID (tpas[j].getSenderID ());
	   			tpas[j].setReceiverDisplayNameFromID (tpas[j].getReceiverID ());
	   			v.addElement(tpas[j]);
	   			if (print) System.err.println ("- (senderID="+tpas[j].getSenderID() + " receiverID="+tpas[j].getReceiverID() + " agreementID="+tpas[j].getAgreementID()+ ")");
	   		}
	   		ValuesEmulator.put(o, "tpas", v);
	   	}
	}

    /**
     * Builds "archSvcs" from every scheduled archival service. Each non-null sender, receiver and
     * document type ID is passed to the matching display-name setter, which takes the ID as its
     * argument. A null array from the store leaves the key out.
     */
    public static void addArchiveSvcs (IData o, boolean print)
		throws Exception
	{
		if (print) System.err.println ("*** Export Archive Scheduled Services");
		ScheduledArchivalService[] archSvcs = ScheduledArchivalOperations.select ();
		if (archSvcs != null) {
	   		Vector<ScheduledArchivalService> v = new Vector<ScheduledArchivalService> (archSvcs.length);
	   		for (int j=0; j<archSvcs.length; j++) {
	   			if (archSvcs[j].getReceiverID () != null) {
	   				archSvcs[j].setReceiverDisplayName (archSvcs[j].getReceiverID ());
	   			}
	   			if (archSvcs[j].getSenderID () != null) {
	   				archSvcs[j].setSenderDisplayName (archSvcs[j].getSenderID ());
	   			}
	   			if (archSvcs[j].getDocTypeID() != null) {
	   				archSvcs[j].setDocTypeDisplayName (archSvcs[j].getDocTypeID ());
	   			}
	   			v.addElement(archSvcs[j]);
	   			if (print) System.err.println ("- (senderID="+archSvcs[j].getSenderID() + " receiverID="+archSvcs[j].getReceiverID() + " docTypeID="+archSvcs[j].getDocTypeID()+" archiveScheduledServceName="+archSvcs[j].getName()+ ")");
	   		}
	   		ValuesEmulator.put(o, "archSvcs", v);
	   	}
	}
	
    /**
     * Builds "securityData" keyed by partner ID; each value is an IData holding the partner's
     * certificate data Hashtable under "data" and its display name under "displayName". main calls
     * it only for binary output.
     */
    public static void addSecurities (IData o, boolean print) throws Exception
	{
    	if (print) System.err.println ("*** securityData");
    	String partnerID = null;
    	Vector summaries = ProfileSummaryOps.getAllProfileSummaries ();
    	Enumeration eSumms = summaries.elements();
    	IData security = IDataFactory.create ();
    	IDataCursor cSecurity = security.getCursor();
    	while (eSumms.hasMoreElements ()) {
    		// The try covers the whole iteration, so any exception, including one from the
    		// certificate lookup, skips just that partner and the loop goes on.
    		try {
    			ProfileSummary ps = (ProfileSummary) eSumms.nextElement ();
    			partnerID = ps.getProfileID ();
    	        // The property is read once per partner, with the same meaning as in addProfiles.
    	        boolean includeDeleted = Boolean.getBoolean("tn.export.deleted.profiles");
    			Hashtable ptnrSec = CertUtil.getCertDataForPartner (partnerID);
    			if (print) System.err.println ("security data for owner partner "+partnerID);
    			// The deleted check comes after the certificate data was read, so a deleted
    			// partner is still queried before being skipped.
    			if (ps.isDeleted() && !includeDeleted) continue;
    			cSecurity.insertAfter (partnerID, IDataFactory.create (new Object[][] {
    				{ "data", ptnrSec },
    			    { "displayName", ps.getDisplayName() }	
    		    }));
    		}
    		catch (Exception e) {
    			// partners whose security data cannot be read are skipped
    		}
    	}
    	cSecurity.destroy();
		ValuesEmulator.put(o, "securityData", security);
	}

    
    /**
     * Derives a compact dependency summary from sections already placed in o by the add* methods
     * and stores it under "dependency". Each section present (types, rules, tpas, archSvcs,
     * queues, dls, profiles) yields a Vector of IData entries, each with a "key" for the asset and
     * lists of what it refers to, such as attribute IDs, service names, partner names or document
     * type names. A section whose Vector ends up empty is left out; sections absent from o are
     * skipped. The print flag is unused.
     */
    public static void addDependency (IData o, boolean print) throws Exception {
    	  	
    	IDataCursor cData = o.getCursor();
    	IData dependColn = IDataFactory.create ();
    	IDataCursor cDepends = dependColn.getCursor();
    	
    	// The types section is an IData of BizDocType objects keyed by ID, so it is walked with a
    	// cursor rather than an enumeration.
    	if (cData.first ("types"))		{
    		IData types = (IData)cData.getValue();
    		IDataCursor cTypes = types.getCursor();
    		Vector vTypes = new Vector();
    		IData docs = IDataFactory.create();
    		IDataCursor cDocs = docs.getCursor();
    		// The first type is handled in this block and the rest by the while loop further down
    		// with the same steps; when first() fails, an empty types section adds nothing.
    		if(cTypes.first()){
    			docs = IDataFactory.create();
    			cDocs = docs.getCursor();
    			
    			String typeKey = cTypes.getKey(); 
	    		BizDocType type = (BizDocType) cTypes.getValue();
	    		Vector attribs = new Vector ();
		    	Enumeration attribIDs = type.getAttributeIds();
		    	
		    	if(attribIDs != null){
		    		while(attribIDs.hasMoreElements())
		    			attribs.addElement(attribIDs.nextElement());
		    		// Attribute IDs are recorded only when the type lists at least one.
		    		if(!attribs.isEmpty()){
		    			cDocs.insertAfter ("key", typeKey);
		    			cDocs.insertAfter ("attributes", attribs);
		    		}
		    	}
		     	Vector services = new Vector();
		     	 // A type's services are its duplicate-check service from the pre-routing flags
		     	 // plus any attribute transform services ServiceMapper maps by the type's name.
		     	 String svc = type.getPreRoutingFlags ().getDupCheckSvc ();
		     	 if (svc != null) services.addElement(svc);
		     	 String[] attrMap = ServiceMapper.getAttribTransformMapping (type.getName ());
		    	 if (attrMap != null) {
		    		 for (int i=0; i<attrMap.length; i++) {
		    			 services.addElement(attrMap[i]);
		    		 }
		    	 }
		    	 // A type is added to vTypes only when it has at least one service; attribute IDs
		    	 // alone do not make an entry.
		    	 if(!services.isEmpty()){
		    		 cDocs.insertAfter ("key", typeKey);
		    		 cDocs.insertAfter ("services", services);
		    		 cDocs.destroy();
		    		 vTypes.addElement(docs);
		    	 }
    		
    		 // Each remaining type gets a fresh docs IData and cursor so entries of different
    		 // types never share data.
    		 while(cTypes.next()){
    			 docs = IDataFactory.create();
    			 cDocs = docs.getCursor();
    			 typeKey = cTypes.getKey(); 
    		     type = (BizDocType) cTypes.getValue();
 		   		 attribs = new Vector ();
 		    	 attribIDs = type.getAttributeIds();
 		    	 
 		    	 if(attribIDs != null){
 			    	 while(attribIDs.hasMoreElements())
 			    		 	attribs.addElement(attribIDs.nextElement());
 			    	 if(!attribs.isEmpty()){
 			    		 cDocs.insertAfter ("key", typeKey);
 			    		 cDocs.insertAfter ("attributes", attribs);
 			    	 }
 		    	 }
 		    	 services = new Vector();
 			     svc = type.getPreRoutingFlags ().getDupCheckSvc ();
 			     if (svc != null) services.addElement(svc);
 			     attrMap = ServiceMapper.getAttribTransformMapping (type.getName ());
 		    	 if (attrMap != null) {
 		    		 for (int i=0; i<attrMap.length; i++) {
 		    			 services.addElement(attrMap[i]);
 		    		 }
 		    	 }
				if (!services.isEmpty()) {
					cDocs.insertAfter("key", typeKey);
					cDocs.insertAfter("services", services);
					cDocs.destroy();
					vTypes.addElement(docs);
				}
			}
    	}
    		if(!vTypes.isEmpty())
    			cDepends.insertAfter ("types", vTypes);
    	}
    	
    	// Each rule entry records a delivery method when ServiceMapper maps a non-blank one, and
    	// services from the duplicate-check and custom delivery mappings. The "key" value is the
    	// RoutingRule object itself, not its ID.
    	if (cData.first ("rules")) {
    		RoutingRuleList rules = (RoutingRuleList)cData.getValue();
    		Vector vRules = new Vector();
    		IData routes = IDataFactory.create();
    		IDataCursor cRoutes = routes.getCursor();
    		Enumeration ruleEnum = rules.elements();
    		while(ruleEnum.hasMoreElements()){
    			routes = IDataFactory.create();
    			cRoutes = routes.getCursor();
    			RoutingRule rule = (RoutingRule)ruleEnum.nextElement();
    			Vector services = new Vector ();
    			String svc = ServiceMapper.getDupCheckMapping (rule);
    			if (svc != null) services.addElement(svc);
    			svc = ServiceMapper.getCustomDeliveryServiceMapping (rule);
    			if (svc != null) services.addElement(svc);
    			String deliveryMethod = ServiceMapper.getDeliveryMethodMapping(rule);
    			if(deliveryMethod!=null && deliveryMethod.trim().length()>0){
    				cRoutes.insertAfter ("key", rule);
    				cRoutes.insertAfter ("deliveryMethod",deliveryMethod);
    			}
    			if(!services.isEmpty()){
    				cRoutes.insertAfter ("key", rule);
    				cRoutes.insertAfter ("services", services);
    			}
    			cRoutes.destroy();
    			// The same tests used above decide inclusion, so a rule is added exactly when a
    			// delivery method or a service was inserted for it.
    			if(!services.isEmpty() || (deliveryMethod!=null && deliveryMethod.trim().length()>0))
    				vRules.addElement(routes);
    		}
    		
    		if(!vRules.isEmpty())
    			cDepends.insertAfter ("rules", vRules);
    	}
    	
    	// Agreement entries are keyed by agreement ID and list export and init services, the data
    	// schema under "docType" and sender and receiver display names under "profiles".
    	if (cData.first ("tpas")){
    		Vector tpas = (Vector)cData.getValue();
    		Vector vTPAs = new Vector();
    		IData agreements = IDataFactory.create();
    		IDataCursor cAgreements = agreements.getCursor();
    		Enumeration tpaEnum = tpas.elements();
    		while(tpaEnum.hasMoreElements()){
    			agreements = IDataFactory.create();
    			cAgreements = agreements.getCursor();
    			TPA tpa = (TPA)tpaEnum.nextElement();
    			Vector services = new Vector ();
    			Vector<String> profiles = new Vector();
    			String svc = tpa.getExportService();
    			if(svc != null) services.addElement(svc);
    			svc = tpa.getInitService();
    			if(svc != null) services.addElement(svc);
    			String docType = tpa.getDataSchema();
    			if(docType!=null && docType.trim().length()>0){
    				cAgreements.insertAfter ("key", tpa.getAgreementID());
    				cAgreements.insertAfter ("docType",docType);
    			}
    			if(!services.isEmpty()){
    				cAgreements.insertAfter ("key", tpa.getAgreementID());
    				cAgreements.insertAfter ("services", services);
    			}
    			String partner = tpa.getSenderDisplayName();
    			if(partner!=null)
    				profiles.addElement(partner);
    			partner = tpa.getReceiverDisplayName();
    			if(partner!=null)
    				profiles.addElement(partner);
    			if(!profiles.isEmpty()){
    				cAgreements.insertAfter ("key", tpa.getAgreementID());
    				cAgreements.insertAfter ("profiles", profiles);
    			}
    			cAgreements.destroy();
    			// Inclusion needs a service or a non-blank data schema; partner display names
    			// alone do not add an agreement.
    			if(!services.isEmpty() || (docType!=null && docType.trim().length()>0))
    				vTPAs.addElement(agreements);
    		}
    		
    		if(!vTPAs.isEmpty())
    			cDepends.insertAfter ("tpas", vTPAs);
    	}
    	
    	// Archive schedule entries are keyed by schedule name, with sender and receiver display
    	// names under "partners" and the document type name under "docType". Partner IDs must be
    	// non-blank and the document type ID non-null, and each referent must exist in its store;
    	// dependencySet records whether anything was written.
    	if (cData.first ("archSvcs")){
    		Vector archSvcs = (Vector)cData.getValue();
    		Vector vArchSvcs = new Vector();
    		IData archServices = IDataFactory.create();
    		IDataCursor cArchServices = archServices.getCursor();
    		Enumeration archSvcEnum = archSvcs.elements();
    		while(archSvcEnum.hasMoreElements()){
    			archServices = IDataFactory.create();
    			cArchServices = archServices.getCursor();
    			boolean dependencySet=false;
    			ScheduledArchivalService archSvc = (ScheduledArchivalService) archSvcEnum.nextElement();
    			String serviceName  = archSvc.getName();
    			if(archSvc.getSenderID() != null && !(archSvc.getSenderID().trim().equals(""))){
    				String senderID = archSvc.getSenderID();
    				// getProfile runs twice here, once for the existence test and once to read the
    				// display name; the receiver and document type checks below do the same.
    				if(ProfileStore.getProfile(senderID)!=null){
    					String senderDisplayName = ProfileStore.getProfile(senderID).getDisplayName();
        				cArchServices.insertAfter ("key", serviceName);
        				cArchServices.insertAfter ("partners",senderDisplayName);
        				dependencySet = true;
    				}
    			}
    			if(archSvc.getReceiverID() != null && !(archSvc.getReceiverID().trim().equals(""))){
    				String receiverID = archSvc.getReceiverID();
    					if(ProfileStore.getProfile(receiverID)!=null){
    						String receiverDisplayName = ProfileStore.getProfile(receiverID).getDisplayName();
    				
        	    				cArchServices.insertAfter ("key", serviceName);
        	    				cArchServices.insertAfter ("partners",receiverDisplayName);
        	    				dependencySet = true;
        	    		}
    			}
    			if(archSvc.getDocTypeID() != null){
    				String docTypeID = archSvc.getDocTypeID();
    				if(BizDocTypeStore.get(docTypeID, true, true)!=null){
    					String docTypeDisplayName = BizDocTypeStore.get(docTypeID, true, true).getName();
    				
    			
       	    				cArchServices.insertAfter ("key", serviceName);
       	    				cArchServices.insertAfter ("docType",docTypeDisplayName);
       	    				dependencySet = true;
       	    		}
    			}
    			cArchServices.destroy();
    			if(dependencySet)
    				vArchSvcs.addElement(archServices);
    		}
    		
    		if(!vArchSvcs.isEmpty())
    			cDepends.insertAfter ("archSvcs", vArchSvcs);
    	}
    	
    	// Queue entries do not use the exported "queues" value; all queues are read again from
    	// QueueOperations, and only a queue whose schedule names a service gets an entry.
    	if (cData.first ("queues")){
    		Vector vQueues = new Vector();
    		DeliveryQueue[] queues = QueueOperations.select (null);
			if (queues != null) {
		   		for (int i = 0; i < queues.length; i++) {
		   			IData queue = IDataFactory.create();
		   			IDataCursor cQueue = queue.getCursor();
		   			DeliveryQueue q = queues[i];
		   			Vector services = new Vector ();
		   			String svc = q.getSchedule().getService();
		   			 if (svc != null) services.addElement(svc);
		   			 if(!services.isEmpty()){
		   				cQueue.insertAfter ("key", q.getQueueName ());
			    		cQueue.insertAfter ("services", services);
			    		vQueues.addElement(queue);
		   			 }
		   			 cQueue.destroy();
		   		}
			}
			
			if(!vQueues.isEmpty())
    			cDepends.insertAfter ("queues", vQueues);
    	}
    	// Each data permission record becomes one entry keyed by its RuleID, with a "partners"
    	// item per partner, a group name per profile group and a "docType" per document type
    	// definition. An entry is added to vDls even when the record has none of these.
    	if (cData.first ("dls")){
    		Vector vDls = new Vector();
    		
    		IData[] dlsData = (IData[])cData.getValue(); 
    		if(dlsData != null) {
    			for( int i = 0; i < dlsData.length; i++ ) {
    				IData dls = IDataFactory.create();
    	    		IDataCursor cDls = dls.getCursor();
    	    		IDataCursor dlsDataCur = dlsData[i].getCursor();
    	    		
    				String DLSID = null;
    				if (dlsDataCur.first("RuleID"))
    					DLSID = (String) dlsDataCur.getValue();
    				
    				if (dlsDataCur.first("Partners")) {
    					IData[] partners = (IData[]) dlsDataCur.getValue();
    					if( partners != null && partners.length > 0) {
    						for( int k = 0; k < partners.length; k++ ) {
    							IDataCursor partnersCur = partners[k].getCursor();
    				
    							String corpName = null;
    							String orgUnitName = null;
    							if (partnersCur.first("CorporationName"))
    								corpName = (String) partnersCur.getValue();
    							if (partnersCur.first("OrgUnitName"))
    								orgUnitName = (String) partnersCur.getValue();
    							
    							String partnerName = null;
    							// A partner name is built only when an org unit name is present,
    							// as corporation(orgUnit); otherwise partnerName stays null and a
    							// null "partners" value is still inserted.
    							if ( orgUnitName != null && !orgUnitName.trim().equalsIgnoreCase("")) {
    								partnerName = corpName+"("+orgUnitName+")";
    							}
    							cDls.insertAfter ("key", DLSID);
    							cDls.insertAfter ("partners", partnerName);	    							
    							partnersCur.destroy();
    						}
    					}
    				}
    				
    				if (dlsDataCur.first("ProfileGroups")) {
    					IData[] profileGrps = (IData[]) dlsDataCur.getValue();
    					if( profileGrps != null && profileGrps.length > 0) {
    						for( int k = 0; k < profileGrps.length; k++ ) {
    							IDataCursor profileGrpCur = profileGrps[k].getCursor();
    				
    							String profileGrpName = null;
    							if (profileGrpCur.first("GroupName"))
    								profileGrpName = (String) profileGrpCur.getValue();
    							
    							cDls.insertAfter ("key", DLSID);
    							// Group names go under the key spelled profielGroups.
    							cDls.insertAfter ("profielGroups", profileGrpName);	    							
    							profileGrpCur.destroy();
    						}
    					}
    				}
    				
    				if (dlsDataCur.first("BizDocTypeDefs")) {
    					IData[] bizDocTypeDefs = (IData[]) dlsDataCur.getValue();
    					if( bizDocTypeDefs != null && bizDocTypeDefs.length > 0) {
    						for( int k = 0; k < bizDocTypeDefs.length; k++ ) {
    							IDataCursor bixDocTypeDefCur = bizDocTypeDefs[k].getCursor();
    				
    							String docTypeName = null;
    							if (bixDocTypeDefCur.first("DocTypeName"))
    								docTypeName = (String) bixDocTypeDefCur.getValue();
    							
    							cDls.insertAfter ("key", DLSID);
    							cDls.insertAfter ("docType", docTypeName);	    							
    							bixDocTypeDefCur.destroy();
    						}
    					}
    				}
    				vDls.addElement(dls);
    				cDls.destroy();
   			 	}
			}
			if(!vDls.isEmpty())
    			cDepends.insertAfter ("dls", vDls);
    	}
    	
    	// Each exported profile becomes an entry keyed by its corporation's partner ID, holding
    	// its extended fields and the lookup entries it uses: contact types, external ID types,
    	// delivery services plus any separate delivery queue, and profile groups.
    	if (cData.first("profiles")){
    		Vector profiles = (Vector)cData.getValue();
    		Vector partners = new Vector();
    		String partnerID = null;
    		IData partnerData = IDataFactory.create();
    		IDataCursor cPartnerData = partnerData.getCursor();
    		Enumeration enumProfiles = profiles.elements();
    		while(enumProfiles.hasMoreElements()){
    			Profile profile = (Profile)enumProfiles.nextElement();
    			partnerID = profile.getCorporation().getPartnerID();
    			partnerData = IDataFactory.create();
    			cPartnerData = partnerData.getCursor();
    			//extended fields
    			Vector extflds = ProfileStore.getExtendedFieldsForPartner(partnerID);
    			// extFldData is created for every profile, even when there are no extended fields,
    			// so the inclusion test further down is always met and every profile yields an
    			// entry.
    			IData extFldData = IDataFactory.create();
    			IDataCursor cur = extFldData.getCursor();
    			if(extflds!=null)
    				cur.insertAfter (partnerID, extflds);
    			cur.destroy();
    			//add contacts
    			Vector contacts = profile.getContactVector();
				Vector contactLookup = new Vector();
				IData contactIData = null;
	    		Hashtable contactHT = LookupStore.getContactTypes ();
	    		String contactKey = null;
	    		int contactType = 0;
	    		if(contacts!=null){
	    			contactIData = IDataFactory.create ();
	    			IDataCursor cContactIData = contactIData.getCursor();
	    			
 	    			// For each contact, the contact type table is scanned for names whose code
 	    			// equals the contact's type; contactLookup keeps a name from being added
 	    			// twice. Example: two contacts both of type 3 add the name mapped to 3 once.
 	    			for (Enumeration contactEnum = contacts.elements (); contactEnum
							.hasMoreElements ();) {
						Contact aContact = (Contact) contactEnum.nextElement ();
						contactType = aContact.getType ();
						for (Enumeration cHTEnum = contactHT.keys (); cHTEnum
								.hasMoreElements ();) {
							String ckey = (String) cHTEnum.nextElement ();
							// The unboxing cast requires every value of the contact type table to
							// be an Integer, as addLookups also does.
							int cInt = (Integer) contactHT.get (ckey);
							if (cInt == contactType) {
								if (!contactLookup.contains (ckey)) {
									contactLookup.addElement (ckey);
									cContactIData.insertAfter (ckey, contactHT.get (ckey));
								}
							}
						}
					}
	    			cContactIData.destroy();
 	    		}
	    		
	    		//add external ids
	    		Vector externalIDs = profile.getExternalIDVector();
				Vector externalIDLookup = new Vector();
				IData externalIDIData = null;
	    		Hashtable externalIDHT = LookupStore.getExternalIDTypes ();
	    		String externalIDKey = null;
	    		int externalIDType = 0;
	    		if(externalIDs!=null){
	    			externalIDIData = IDataFactory.create ();
	    			IDataCursor cExternalIDIData = externalIDIData.getCursor();
	    			
 	    			// External IDs are matched to type names the same way as contacts, and
 	    			// externalIDLookup prevents repeats.
 	    			for (Enumeration externalIDEnum = externalIDs.elements (); externalIDEnum
							.hasMoreElements ();) {
						ID aExternalID = (ID) externalIDEnum.nextElement ();
						externalIDType = aExternalID.getIDType ();
						for (Enumeration xHTEnum = externalIDHT.keys (); xHTEnum
								.hasMoreElements ();) {
							String xkey = (String) xHTEnum.nextElement ();
							int xInt = (Integer) externalIDHT.get (xkey);
							if (xInt == externalIDType) {
								if (!externalIDLookup.contains (xkey)) {
									externalIDLookup.addElement (xkey);
									cExternalIDIData.insertAfter (xkey, externalIDHT.get (xkey));
								}
							}
						}
					}
	    			cExternalIDIData.destroy();
 	    		}
	    		
	    		//add delivery services
	    		Vector delSrvs = profile.getDestinationVector();
	    		Hashtable delSrvsHT = new Hashtable();
				IData delSrvsIData = null;
				if(delSrvs != null){
					delSrvsIData = IDataFactory.create ();
					IDataCursor cDelSrvsIData = delSrvsIData.getCursor();
					
					// getServices fills delSrvsHT, which is then read by protocol name; each
					// destination is recorded under its protocol display name, or its raw protocol
					// when that is null, with the matching service or null.
					DeliveryOperations.getServices (delSrvsHT);
					String protocolName = null;
					for (Enumeration delSrvsEnum = delSrvs.elements (); delSrvsEnum
							.hasMoreElements ();) {
						Destination destination = (Destination) delSrvsEnum
							.nextElement ();
						protocolName = destination.getProtocolDisplayName ();
						if (protocolName == null)
							protocolName = destination.getProtocol ();
						
						cDelSrvsIData.insertAfter (protocolName, delSrvsHT.get (protocolName));
					}
					cDelSrvsIData.destroy();
				}
				
				//add separate queue
				String deliveryQ = profile.getCorporation().getDeliveryQueue();
				// A delivery queue that differs from the partner's own ID is recorded as a key
				// with a null value, creating the delivery IData when the profile had no
				// destination Vector.
				if (deliveryQ != null && !deliveryQ.equals (profile
						.getCorporation().getPartnerID())) {
	    			if(delSrvsIData==null) delSrvsIData = IDataFactory.create ();
	    			IDataCursor cDelSrvsIData = delSrvsIData.getCursor();
	    			cDelSrvsIData.insertAfter (deliveryQ, null);
	    			cDelSrvsIData.destroy();
				}
				
				//add profile groups
				Vector groups = profile.getProfileGroupVector();
				Vector groupLookup = new Vector();
				IData groupIData = null;
	    		Hashtable groupHT = LookupStore.getProfileGroups ();
	    		String groupKey = null;
	    		String groupType = null;
	    		if(groups!=null){
	    			groupIData = IDataFactory.create ();
	    			IDataCursor cGroupIData = groupIData.getCursor();
	    			
 	    			// Group values are compared as strings, since the profile group table maps
 	    			// names to String values; groupLookup again prevents repeats.
 	    			for (Enumeration groupEnum = groups.elements (); groupEnum
							.hasMoreElements ();) {
						String aGroup = (String) groupEnum.nextElement ();
						groupType = aGroup;
						for (Enumeration gHTEnum = groupHT.keys (); gHTEnum
								.hasMoreElements ();) {
							String gkey = (String) gHTEnum.nextElement ();
							String gInt = (String) groupHT.get (gkey);
							if (gInt.equals (groupType)) {
								if (!groupLookup.contains (gkey)) {
									groupLookup.addElement (gkey);
									cGroupIData.insertAfter (gkey, groupHT.get (gkey));
								}
							}
						}
					}
	    			cGroupIData.destroy();
 	    		}
  		
				// The entry's "key" is the partner ID, and each lookup IData is attached only when
				// it was created.
				if(contactIData!=null || externalIDIData!=null || delSrvsIData!=null || groupIData!=null || extFldData!=null){
					cPartnerData.insertAfter ("key", partnerID );
					if(contactIData!=null)
						cPartnerData.insertAfter ("contactTypes", contactIData);
					if(externalIDIData!=null)
						cPartnerData.insertAfter ("externalIDTypes",externalIDIData);	
					if(delSrvsIData!=null)
						cPartnerData.insertAfter ("deliveryTypes", delSrvsIData);
					if(groupIData!=null)
						cPartnerData.insertAfter ("groupTypes", groupIData);
					// "extflds" is inserted every time, holding the partner's fields keyed by
					// partner ID or nothing at all.
					cPartnerData.insertAfter ("extflds", extFldData);
	    			cPartnerData.destroy();
	    			partners.addElement(partnerData);
				}
    		}
    		
    		if(!partners.isEmpty())
    			cDepends.insertAfter ("profiles", partners);
    	}
    	
    	// "dependency" is stored even when no section produced anything and the IData is empty.
    	cDepends.destroy();
    	ValuesEmulator.put(o, "dependency", dependColn);
    }

    /* Populate display names */
    public static void populateNames (RoutingRule r)
	{
    	 // senders
    	 String[] sender = r.getSender ();
    	 // Fills display-name arrays parallel to the rule's sender, receiver and message type ID
    	 // arrays, and rebuilds its attribute conditions with the attribute name as a fourth
    	 // column. Each name array has the length of its ID array, and an ID that cannot be
    	 // resolved leaves null at its index. A null or empty ID array leaves the matching names
    	 // untouched.
    	 ProfileSummary sum = null;
    	 if (sender != null && sender.length != 0) {
    		 String[] senderName = new String [sender.length];
    		 for (int i=0; i<sender.length; i++) {
    			 // sum is reset on every pass, so a failed lookup leaves null rather than the
    			 // previous sender's name.
    			 sum = null;
    			 // A ProfileStoreException for one sender is swallowed so the rest still resolve.
    			 try {
    				sum = ProfileStore.getProfileSummary (sender[i]);
    			 } catch (ProfileStoreException e) {
    			 }
    			 if (sum != null) senderName[i] = sum.getDisplayName ();
    		 }
    		 r.setSenderDisplayName (senderName);
    	 }

    	 // receivers
    	 String[] receiver = r.getReceiver ();
    	 if (receiver != null && receiver.length != 0) {
    		 String[] receiverName = new String [receiver.length];
    		 for (int i=0; i<receiver.length; i++) {
    			 sum = null;
    			 try {
    				sum = ProfileStore.getProfileSummary (receiver[i]);
    			 } catch (ProfileStoreException e) {
    			 }
    			 if (sum != null) receiverName[i] = sum.getDisplayName ();
    		 }
    		 r.setReceiverDisplayName (receiverName);
    	 }

    	 // message types
    	 String[] typeId = r.getMessageType ();
    	 if (typeId != null && typeId.length != 0) {
    		 String[] typeName = new String [typeId.length];
    		 BizDocType type = null;
    		 for (int i=0; i<typeId.length; i++) {
    			 // The one-argument BizDocTypeStore.get is used here, unlike the three-argument
    			 // form the export and dependency code use.
    			 type = BizDocTypeStore.get (typeId[i]);
    			 if (type != null) typeName[i] = type.getName ();
    		 }
    		 r.setMessageTypeName (typeName);
    	 }
    	 
    	 // attribute conditions
    	 String[][] conds = r.getAttribConditions ();
    	 if (conds != null && conds.length != 0) {
    		 // Each row's columns 0 to 2 are copied and the attribute's name goes in column 3.
    		 // Example: a row {A, x, y} whose attribute A exists becomes {A, x, y, name of A}; a
    		 // row whose attribute ID is unknown becomes four nulls.
    		 String[][] conds_with_attribName = new String [conds.length][4];
    		 for (int i=0; i<conds.length; i++) {
    			 BizDocAttribute a = BizDocAttributeStore.get (conds[i][0]);
    			 if (a != null) {
    				 conds_with_attribName[i][0] = conds[i][0];
    				 conds_with_attribName[i][1] = conds[i][1];
    				 conds_with_attribName[i][2] = conds[i][2];
    				 conds_with_attribName[i][3] = a.getName ();
    			 }
    		 }
    		 r.setAttribConditions (conds_with_attribName);
    	 }
	}

    /* Populate display names */
    public static void populateNames (Profile profile) {
    	
    	// Sets type names on a profile's contacts and external IDs and fills its profile group
    	// names, each through the reverse of the matching LookupStore table, which maps the code
    	// as a string to the name. The three parts run in order and are independent; a
    	// LookupStoreException skips only the part in which it occurs.
    	Vector contacts = null;
    	Contact contact=null;		
    	Hashtable revlookup;
   
// Contact Name
    	
    	try {
        	contacts = profile.getContactVector();
			revlookup = Import.reverseHash (LookupStore.getContactTypes());
			revlookup.toString();
        	if (contacts != null) {
        		for (int i=0; i<contacts.size(); i++) {
		    		contact = (Contact) contacts.elementAt (i);
	        		if (contact != null) {
	        			// Contact type codes are ints, so each is turned into a string to match
	        			// the reverse table's keys; an unknown code sets a null type name.
	        			contact.setTypeName((String) revlookup.get(Integer.toString(contact.getType())));
	    			}
	    		}
        	profile.setContacts(contacts);
        	}
 		} catch (LookupStoreException e) {
			// do nothing
		}
// External ID   
    	Vector ids = null;
    	ID id=null;
    	   
    	try {
        	ids = profile.getExternalIDVector();
 			revlookup = Import.reverseHash (LookupStore.getExternalIDTypes());
			revlookup.toString();
        	if (ids != null) {
        		for (int i=0; i<ids.size(); i++) {
		    		id = (ID) ids.elementAt (i);
			    	// External ID type codes are converted the same way; an unknown code sets a
			    	// null name.
			    	id.setIDTypeName ((String) revlookup.get (Integer.toString (id.getIDType())));
	    		}
        	profile.setExternalIDs(ids);
    		}
    	} catch (LookupStoreException e) {
			// do nothing
		}

 // Group
    	
    	Vector groupID = null;
    	try {
    		groupID = profile.getProfileGroupVector();
    		// A profile with no group Vector returns here; since groups are the last part, nothing
    		// else is skipped.
    		if(groupID == null )
    			return ;
    		String[] groupNames = new String[groupID.size()];
    		revlookup = Import.reverseHash (LookupStore.getProfileGroups());
        	if (groupID != null) {
        		for (int i=0; i<groupID.size(); i++) {
    				// Group IDs are strings already and are looked up directly; an ID missing from
    				// the table leaves null in that slot.
    				groupNames[i] = (String) revlookup.get ((String)groupID.elementAt(i));
    			}
        	profile.setProfileGroupNames(groupNames);
    		}
    	} catch (LookupStoreException e) {
			// do nothing
		}
	}
    
   
	// ------------------------------------------------------------------------
	// COMMAND-LINE ENTRY POINT
	// ------------------------------------------------------------------------

	private static boolean CMDLINE = false;

	/**
	 * Command-line entry. args[0] is a base directory used for the cache setup, the database init
	 * and the default output location; args[1] chooses the format; args[2] is the output file;
	 * flags start at args[3]; the last argument is the profile ID. Fewer than four arguments print
	 * the usage text and exit with status 0.
	 */
	public static void main (String[] args)
		throws Exception
	{
		// Marks a command-line run so addLookups keeps the profileID taken from the arguments
		// instead of asking ProfileStore.
		CMDLINE = true;

		if (args.length < 4) {
			System.err.println ("Usage: tnexport OUTFILE OPTIONS PROFILEID\n\n"+
				"  OUTFILE is one of the following:\n"+
				"    -bin <binfile> (exports to binary file)\n"+
				"    -xml <xmlfile> (exports to xml file)\n\n"+
				"  OPTIONS is one or more of the follwing:\n"+
				"    -attribs (export BizDocAttributes)\n"+
				"    -types (export BizDocTypes)\n"+
				"    -rules (export ProcessingRules)\n"+
				"    -profiles (export partner profiles)\n"+
				"    -extflds (export partner profile fields)\n"+
				"    -flddefs (export partner profile field defs)\n"+
				"    -lkup (export partner lookup tables)\n"+
				"    -queues (export delivery queues)\n"+
				"    -tpas (export TPAs)\n"+
				"    -securityData (export certificate data)\n"+
				"    -dls (export Data Permissions data)\n"+
				"    -fp (export General Functional Permissions data)\n"+
				"    -archiveSvcs (export Archive Scheduled Services data)\n"+
				"    -all (all of the above)\n"+
				"  PROFILEID ");
			System.err.println ();
			System.exit (0);
		}

		// the caches are made from the server's cache configuration, as in data.Export
		EHCacheManager.enableExportUtil(true, args[0]);
		// initialize the profile store quietly
		ProfileStore.quietGetProfileStore();

		// Only -bin, ignoring case, selects binary output; any other value in this position gives
		// XML.
		boolean bin = I18NUtil.isEqualIgnoreCase (args[1], "-bin");
		String fileName = args[2];

		System.err.println ("*** writing data to "+
			(bin? "BIN" : "XML") + " file "+fileName);
		IData out = IDataFactory.create (3);

		boolean doAttribs = false;
		boolean doTypes = false;
		boolean doRules = false;
		boolean doProfiles = false;
		boolean doExtflds = false;
		boolean doFlddefs = false;
		boolean doLookup = false;
		boolean doQueues = false;
		boolean doTPAs = false;
		boolean doSecurities = false;
		boolean doDLS = false;
		boolean doFP = false;
		boolean doArchiveSvcs = false;

		// Flags are matched case-insensitively, except -all, which uses I18NUtil.isEqual.
		// Arguments matching no flag, including the trailing profile ID, are ignored.
		for (int i=3; i<args.length; i++) {
			if (I18NUtil.isEqualIgnoreCase (args[i], "-attribs")) {
				doAttribs = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-types")) {
				doTypes = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-rules")) {
				doRules = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-profiles")) {
				doProfiles = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-extflds")) {
				doExtflds = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-flddefs")) {
			    doFlddefs = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-lkup")) {
			    doLookup = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-queues")) {
			    doQueues = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-tpas")) {
				doTPAs = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-securityData")) {
				doSecurities = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-dls")) {
				doDLS = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-fp")) {
				doFP = true;
			}
			else if (I18NUtil.isEqualIgnoreCase (args[i], "-archiveSvcs")) {
				doArchiveSvcs = true;
			}
			else if (I18NUtil.isEqual (args[i], "-all")) {
				doArchiveSvcs = true;
				doFP = true;
				doDLS = true;
				doSecurities = true;
				doTPAs = true;
				doQueues = true;
				doLookup = true;
				doFlddefs = true;
				doExtflds = true;
				doProfiles = true;
				doRules = true;
				doTypes = true;
				doAttribs = true;
			}
		}
		
		// The last argument is always taken as the profile ID, so it must follow the flags; if the
		// last argument is itself a flag, that flag string becomes the ID as well.
		profileID = args[args.length-1];
		
		System.err.println ("*** initializing DB connection");
		// The database is opened only after argument parsing and before any store is read or cache
		// filled.
		Embedded.init (new File (args[0]));

		// Caches are filled before the add* calls that read them; attributes are loaded for types
		// and rules too, because types list attribute IDs and rule names are resolved through
		// BizDocAttributeStore.
		if (doAttribs || doTypes || doRules) BizDocAttributeStore.fillCache (true);
		if (doTypes) BizDocTypeStore.fillCache (true);
		if (doRules) RoutingRuleStore.load();
		if (doProfiles) ProfileStore.refreshSummaries();
		if (doProfiles) ProfileStore.refreshIDMap();

		// The add* calls run in this fixed order, each adding its own key to out.
		addVersion (out);
		if (doAttribs) addAttributes (out, true);
		if (doTypes) addTypes (out, true);
		if (doRules) addRules (out, true);
		// Field groups are added before field definitions.
		if (doFlddefs) {
			addFieldGroups (out, true);
			addFieldDefs (out, true);
		}
		if (doLookup) addLookups (out, true);
		if (doProfiles) addProfiles (out, true);
		if (doExtflds) addExtflds (out, true);
		if (doQueues) addQueues (out, true);
		if (doTPAs) addTPAs (out, true);
		// Security data is written only to binary output; for XML a message is printed and the
		// section is left out.
		if (doSecurities){
			if (!bin) {
				System.err.println ("*** cannot write security data into xml format");
			}
			else {
				addSecurities (out, true);
			}
		}
		if (doDLS) addDLS (out, true);
		if (doFP) addFP (out, true);
		if (doArchiveSvcs) addArchiveSvcs (out, true);
		
			// addDependency runs whatever flags were given, after all selected sections are in
			// out, because it reads those sections back.
			addDependency (out, true);	
		// Generate dependency data for all assets
		IData dependency = IDataFactory.create();
		try{
			// Passing true asks for every asset of that kind; the null ID list is replaced inside
			// the method. An empty map converts to null before being stored.
			HashMap<String, IData[]> profilemap = getProfileDependency( true, null );
			if(profilemap!=null)
			ValuesEmulator.put(dependency, "partner", convertMapToIDataForDependency(profilemap));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Find Document Type dependency
		try{
			HashMap<String, IData[]> typemap = getDocTypeDependency( true, null );
			if(typemap!=null)
			ValuesEmulator.put(dependency, "documenttype", convertMapToIDataForDependency(typemap));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Find Processing Rule dependency
		try{
			HashMap<String, IData[]> rulesmap = getProcessingRuleDependency( true, null );
			if(rulesmap!=null)
			ValuesEmulator.put(dependency, "processingrule", convertMapToIDataForDependency(rulesmap));
		}catch(Exception e){
			e.printStackTrace();
		}
	
		// Find TPA dependency
		try{
			HashMap<String, IData[]> tpamap = getTPADependency( true, null );
			if(tpamap!=null)
			ValuesEmulator.put(dependency, "tpa", convertMapToIDataForDependency(tpamap));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Find DLS dependency
		try{
			HashMap<String, IData[]> dlsmap = getDLSDependency( true, null );
			if(dlsmap!=null)
			ValuesEmulator.put(dependency, "dls", convertMapToIDataForDependency(dlsmap));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Find FP dependency
		try{
			HashMap<String, IData[]> fpmap = getFPDependency( true, null );
			if(fpmap!=null)
			ValuesEmulator.put(dependency, "functionalpermission", convertMapToIDataForDependency(fpmap));
		}catch(Exception e){
			e.printStackTrace();
		}

		// Find Queue dependency
		try{
			HashMap<String, IData[]> queuemap = getQueueDependency( true, null );
			if(queuemap!=null)
			ValuesEmulator.put(dependency, "queue", convertMapToIDataForDependency(queuemap));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Find Archive Schedule dependency
		try{
			HashMap<String, IData[]> archSvcmap = getArchiveScheduleDependency( true, null );
			if(archSvcmap!=null)
			ValuesEmulator.put(dependency, "archiveschedule", convertMapToIDataForDependency(archSvcmap));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The per-asset maps go under "depends", separate from the "dependency" summary
		// addDependency wrote.
		ValuesEmulator.put(out, "depends", dependency);
		
		StringBuffer filepath = new StringBuffer();
		// A name with no slash or backslash is placed under the packages bin folder of the base
		// directory; any separator means the name is used as a path exactly as given.
		if (fileName.indexOf ('/') == -1 && fileName.indexOf ('\\') == -1){
			filepath.append(args[0]).append("/packages/WmTN/bin/").append(fileName);
		 }
		else{
			filepath.append(fileName);
		}

		File f = new File (filepath.toString());
		IDataCoder xcoder = null;
		// Binary or XML, the chosen coder writes the whole out IData to the file in one call.
		IDataCoder o = bin ? (new IDataBinCoder ()) : (new IDataXMLCoder () );
		o.writeToFile (f, out);
	}

	// -----------------------------************---------------------------------
	//*********** Functions for generating dependency data for assets ************ 
	// -----------------------------************---------------------------------
	
	
	public static HashMap<String, IData[]> getProfileDependency( boolean all, String[] partnerIDs) throws Exception {
		// Returns a map from partner ID to groups, each an IData with an "assetType"
		// (externalidtype, profilegroup, fielddefinition, fieldgroup, contacttype, esbservices or
		// queue) and "assetIDs", an array of id/name IData whose names are Base64 UTF-8 encoded.
		// With all set, the given IDs are replaced by every profile summary's ID. Partners that
		// are missing or have nothing to list get no map entry.
		HashMap<String, IData[]> dependencies = new HashMap<String, IData[]>();
		if ( all ) {
			
			Vector<String> partners = new Vector<String>();
	    	Vector summaries = ProfileSummaryOps.getAllProfileSummaries ();
	    	Enumeration en = summaries.elements();
	    	while (en.hasMoreElements ()) {
	    		ProfileSummary ps = (ProfileSummary) en.nextElement ();
	    		partners.add(ps.getProfileID());
	    	}
	    	// When there are no summaries, partnerIDs keeps whatever the caller passed.
	    	if ( partners != null && !partners.isEmpty()) {
	    		partnerIDs = new String[partners.size()];
	    		partners.copyInto(partnerIDs);
	    	}
		}
		
		if( partnerIDs!= null && partnerIDs.length > 0 ) {
			for( int k = 0; k < partnerIDs.length; k++ ) {
				IData[] dependency = null;
				Vector<IData> dependencyVec = new Vector<IData>();
				Profile profile = ProfileStore.getProfile(partnerIDs[k]);
				if (profile!=null){
					//add external ids
		    		Vector externalIDs = profile.getExternalIDVector();
					Vector externalIDLookup = new Vector();
					IData idata = null;
		    		// Types are matched the same way as in addDependency, but each match becomes
		    		// an id/name pair with the Integer code as a string id.
		    		Hashtable externalIDHT = LookupStore.getExternalIDTypes ();
		    		int externalIDType = 0;
		    		if(externalIDs!=null){
		    			IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "externalidtype");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;		    			
	 	    			for (Enumeration externalIDEnum = externalIDs.elements (); externalIDEnum
								.hasMoreElements ();) {
							ID aExternalID = (ID) externalIDEnum.nextElement ();
							externalIDType = aExternalID.getIDType ();
							for (Enumeration xHTEnum = externalIDHT.keys (); xHTEnum
									.hasMoreElements ();) {
								String xkey = (String) xHTEnum.nextElement ();
								int xInt = (Integer) externalIDHT.get (xkey);
								if (xInt == externalIDType) {
									if (!externalIDLookup.contains (xkey)) {
										externalIDLookup.addElement (xkey);
										idata = IDataFactory.create();
										ValuesEmulator.put(idata, "id", ((Integer) externalIDHT.get (xkey)).toString());
										ValuesEmulator.put(idata, "name", Base64.encodeUTF8(xkey));
										dependsVec.add(idata);
									}
								}
							}
						}
	 	    			// A group is added only when a match was found, so a profile whose IDs all
	 	    			// use unknown types gets no externalidtype group.
	 	    			if( dependsVec != null && dependsVec.size() > 0 ) {
	 	    				depends = new IData[dependsVec.size()];
	 	    				dependsVec.copyInto(depends);
	 	    				ValuesEmulator.put(newIData, "assetIDs", depends);
	 	    				dependencyVec.add( newIData );
	 	    			}
		    			
	 	    		}
		    		
					//add profile groups
					Vector groups = profile.getProfileGroupVector();
					Vector groupLookup = new Vector();
					Hashtable groupHT = LookupStore.getProfileGroups ();
					String groupKey = null;
					String groupType = null;
					if(groups!=null){
						IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "profilegroup");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
	 	    			for (Enumeration groupEnum = groups.elements (); groupEnum
								.hasMoreElements ();) {
							String aGroup = (String) groupEnum.nextElement ();
							groupType = aGroup;
							for (Enumeration gHTEnum = groupHT.keys (); gHTEnum
									.hasMoreElements ();) {
								String gkey = (String) gHTEnum.nextElement ();
								String gInt = (String) groupHT.get (gkey);
								if (gInt.equals (groupType)) {
									if (!groupLookup.contains (gkey)) {
										groupLookup.addElement (gkey);
										idata = IDataFactory.create();
										ValuesEmulator.put(idata, "id", (String) groupHT.get (gkey));
										ValuesEmulator.put(idata, "name", Base64.encodeUTF8(gkey));
										dependsVec.add(idata);
									}
								}
							}
						}
	 	    			if( dependsVec != null && dependsVec.size() > 0 ) {
	 	    				depends = new IData[dependsVec.size()];
	 	    				dependsVec.copyInto(depends);
	 	    				ValuesEmulator.put(newIData, "assetIDs", depends);
	 	    				dependencyVec.add( newIData );
	 	    			}
	 	    		}
					
					//extended fields
					Map fieldGrps = new HashMap();
					// The field group table maps names to codes; its reverse turns a group ID, as
					// a string, into the group name.
					Hashtable allFieldGrps = reverseHash (LookupStore.getFieldGroups());
					Vector extflds = ProfileStore.getExtendedFieldsForPartner(partnerIDs[k]);
					IDataFactory.create();
					if(extflds!=null && extflds.size()>0){
						Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
		    			Iterator itr = extflds.iterator();
		    			while( itr.hasNext() ) {
		    				idata = IDataFactory.create();
		    				ExtendedProfileField extFld = (ExtendedProfileField)itr.next();
		    				if( extFld != null && extFld.getMetaData() != null ) {
			    				ValuesEmulator.put(idata, "id",extFld.getMetaData().getFieldID() );
			    				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(extFld.getMetaData().getFieldName()));
			    				dependsVec.add( idata );
		    					int grp = extFld.getMetaData().getGroupID();
		    					// fieldGrps is keyed by the boxed int group ID, so a group is
		    					// collected once however many of the partner's fields belong to
		    					// it.
		    					if(fieldGrps.get(grp)==null){
		    						IData fldGrpData = IDataFactory.create();
		    						String fldGrpName = (String)allFieldGrps.get(String.valueOf(grp));
				    				// The fieldgroup id is the numeric group ID itself, not a
				    				// string.
				    				ValuesEmulator.put(fldGrpData, "id",grp );
				    				ValuesEmulator.put(fldGrpData, "name",Base64.encodeUTF8(fldGrpName));
		    						fieldGrps.put(grp, fldGrpData);
		    					}
		    				}
		    			}
		    			if( dependsVec != null && dependsVec.size() > 0 ) {
		    				IData newIData = IDataFactory.create();
			    			ValuesEmulator.put(newIData, "assetType", "fielddefinition");
		    				depends = new IData[dependsVec.size()];
		    				dependsVec.copyInto(depends);
		    				ValuesEmulator.put(newIData, "assetIDs", depends);
		    				dependencyVec.add( newIData );
		    			}
		    			if(fieldGrps.size()>0){
			    			depends = new IData[fieldGrps.size()];
			    			int index=0;
			    			Iterator fldGrpItr = fieldGrps.values().iterator();
			    			while(fldGrpItr.hasNext()){
			    				IData grpData = (IData)fldGrpItr.next();
			    				depends[index++]=grpData;
			    			}
			    			IData newIData = IDataFactory.create();
			    			ValuesEmulator.put(newIData, "assetType", "fieldgroup");
		    				ValuesEmulator.put(newIData, "assetIDs", depends);
		    				dependencyVec.add( newIData );
		    			}
					}
					
					//add contacts
			    	Vector contacts = profile.getContactVector();
					Vector contactLookup = new Vector();
					idata = null;
		    		Hashtable contactHT = LookupStore.getContactTypes ();
		    		String contactKey = null;
		    		int contactType = 0;
		    		if(contacts!=null){
		    			IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "contacttype");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
	 	    			for (Enumeration contactEnum = contacts.elements (); contactEnum
								.hasMoreElements ();) {
							Contact aContact = (Contact) contactEnum.nextElement ();
							contactType = aContact.getType ();
							for (Enumeration cHTEnum = contactHT.keys (); cHTEnum
									.hasMoreElements ();) {
								String ckey = (String) cHTEnum.nextElement ();
								int cInt = (Integer) contactHT.get (ckey);
								if (cInt == contactType) {
									if (!contactLookup.contains (ckey)) {
										contactLookup.addElement (ckey);
										idata = IDataFactory.create();
										ValuesEmulator.put(idata, "id", ((Integer) contactHT.get (ckey)).toString());
		    							ValuesEmulator.put(idata, "name", Base64.encodeUTF8(ckey));
		     							dependsVec.add(idata);
									}
								}
							}
						}
	 	    			if( dependsVec != null && dependsVec.size() > 0 ) {
	 	    				depends = new IData[dependsVec.size()];
	 	    				dependsVec.copyInto(depends);
	 	    				ValuesEmulator.put(newIData, "assetIDs", depends);
	 	    				dependencyVec.add( newIData );
	 	    			}
	 	    		}
		    		
		    		//add delivery services
		    		Vector delSrvs = profile.getDestinationVector();
		    		Hashtable delSrvsHT = new Hashtable();
					if(delSrvs != null){
						IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "esbservices");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
		    			DeliveryOperations.getServices (delSrvsHT);
						String protocolName = null;
						for (Enumeration delSrvsEnum = delSrvs.elements (); delSrvsEnum
								.hasMoreElements ();) {
							Destination destination = (Destination) delSrvsEnum
								.nextElement ();
							protocolName = destination.getProtocolDisplayName ();
							if (protocolName == null)
								protocolName = destination.getProtocol ();
							// Only destinations whose protocol maps to a DeliveryService with a
							// service name produce an entry; its id is null and its name is the
							// encoded service name.
							if (delSrvsHT.get (protocolName) != null) {
								if ( ((DeliveryService) delSrvsHT.get (protocolName))
										.getSvc () != null) {
									idata = IDataFactory.create();
		    	 					ValuesEmulator.put(idata, "id", null);
		    	 					ValuesEmulator.put(idata, "name", Base64.encodeUTF8(((DeliveryService) delSrvsHT.get (protocolName)).getSvc ()));
		    	 					dependsVec.add(idata);
		    	 				}
							}
						}
						if( dependsVec != null && dependsVec.size() > 0 ) {
		 	    				depends = new IData[dependsVec.size()];
		 	    				dependsVec.copyInto(depends);
		 	    				ValuesEmulator.put(newIData, "assetIDs", depends);
		 	    				dependencyVec.add( newIData );
		 	    			}
					}
					
					//add separate queue
					String deliveryQ = profile.getCorporation().getDeliveryQueue();
					// Any non-null delivery queue gives a queue group with the queue as id. When
					// QueueOperations.getPartnerQueue finds a partner queue, the name is the
					// corporation's display name plus a localized suffix; otherwise it is the
					// queue name plus a different localized suffix.
					if (deliveryQ != null) {
						IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "queue");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
						idata = IDataFactory.create();
						ValuesEmulator.put(idata,"id",deliveryQ);
						String q = QueueOperations.getPartnerQueue(deliveryQ);
						if(q!=null){
							ValuesEmulator.put(idata,"name",Base64.encodeUTF8(profile.getCorporation().getDisplayName() + SystemLog2.clientFormat(2, 5041, null)));
						}else{
							ValuesEmulator.put(idata,"name",Base64.encodeUTF8(deliveryQ + SystemLog2.clientFormat(2, 5040, null)));
						}
						dependsVec.add(idata);
						if( dependsVec != null && dependsVec.size() > 0 ) {
		 	    				depends = new IData[dependsVec.size()];
		 	    				dependsVec.copyInto(depends);
		 	    				ValuesEmulator.put(newIData, "assetIDs", depends);
		 	    				dependencyVec.add( newIData );
		 	    			}
					}
				}
				if( dependencyVec != null && dependencyVec.size() > 0 ) {
					// ExportImport removes duplicate groups before the array is built and stored
					// under the partner ID.
					dependencyVec = ExportImport.removeDuplcateDependents(dependencyVec);
					dependency = new IData[dependencyVec.size()];
					dependencyVec.copyInto(dependency);
					dependencies.put(partnerIDs[k], dependency);
				}
			}
		}
		return dependencies;
	}
	
	/**
	 * Maps each agreement's TPA ID to its groups: partner (sender and receiver profiles),
	 * esbservices (export and init services), esbdoctype (the data schema), then the dependencies
	 * of each partner profile merged in. With all set, the IDs come from TPAStore.getAllTPAs();
	 * IDs that getTPAByID cannot find are skipped.
	 */
	public static HashMap<String, IData[]> getTPADependency( boolean all, String[] tpaIDs) throws Exception {
		HashMap<String, IData[]> dependencies = new HashMap<String, IData[]>();
		if ( all ) {
			TPA [] tpas = TPAStore.getAllTPAs();	
			Vector<String> tpa = new Vector<String>();
			if (tpas != null) {
				for (int j=0; j<tpas.length; j++) {
					tpa.add( tpas[j].getTPAID() );
				}
			}
	    	if ( tpa != null && !tpa.isEmpty()) {
	    		tpaIDs = new String[tpa.size()];
	    		tpa.copyInto(tpaIDs);
	    	}
		}
		
		if( tpaIDs!= null && tpaIDs.length > 0 ) {
			for( int k = 0; k < tpaIDs.length; k++ ) {
				TPA tpa = TPAOps.getTPAByID(tpaIDs[k]);
				if( tpa != null ) {
					IData[] dependency = null;
					Vector<IData> dependencyVec = new Vector<IData>();
					Vector<IData[]> secLevelDepVec = new Vector<IData[]>();
					IData newIData = IDataFactory.create();
	    			ValuesEmulator.put(newIData, "assetType", "partner");
	    			Vector<IData> dependsVec = new Vector<IData>();
	    			IData[] depends = null;
					String senderID =null;
					if(tpa.getSenderID() != null){
						IData idata = IDataFactory.create();
						senderID = tpa.getSenderID();
		    			Profile profile = ProfileStore.getProfile(tpa.getSenderID ());
		    			if (profile != null) {
		    				ValuesEmulator.put(idata,"id", tpa.getSenderID());
		    				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(profile.getCorporation ().getDisplayName ()));
		    				dependsVec.add(idata);
		    				// The sender's own dependencies are fetched with a single-ID
		    				// getProfileDependency call and kept aside as second-level dependents
		    				// to merge at the end.
		    				IData[] profileDep = convertMapToIDataArrayForSecLevelDependency( getProfileDependency(false, new String[]{tpa.getSenderID()}));
		    				if( profileDep != null ) {
		    					secLevelDepVec.add( profileDep );
		    				}
		    			}
					}
					
					if(tpa.getReceiverID() != null){
						IData idata = IDataFactory.create();
						String receiverID= tpa.getReceiverID();
		    			// A receiver equal to the sender, ignoring case, is not added again; with
		    			// no sender, equalsIgnoreCase(null) is false and the receiver is always
		    			// considered.
		    			if( !receiverID.equalsIgnoreCase(senderID) ) {
		    				Profile profile = ProfileStore.getProfile(tpa.getReceiverID ());
		    				if (profile != null) {
		    					ValuesEmulator.put(idata,"id", tpa.getReceiverID());
		    					ValuesEmulator.put(idata, "name", Base64.encodeUTF8(profile.getCorporation ().getDisplayName ()));
		    					dependsVec.add(idata);
		    					IData[] profileDep = convertMapToIDataArrayForSecLevelDependency( getProfileDependency(false, new String[]{tpa.getReceiverID()}));
			    				if( profileDep != null ) {
			    					secLevelDepVec.add( profileDep );
			    				}
		    				}
		    			}
					}
					if( dependsVec != null && dependsVec.size() > 0 ) {
	 	    			depends = new IData[dependsVec.size()];
	 	    			dependsVec.copyInto(depends);
	 	    			ValuesEmulator.put(newIData, "assetIDs", depends);
	 	    			dependencyVec.add( newIData );
	 	    		}
					
					// Add Services
					
					newIData = IDataFactory.create();
	    			ValuesEmulator.put(newIData, "assetType", "esbservices");
	    			dependsVec = new Vector<IData>();
	    			depends = null;
	    			String svc = tpa.getExportService ();
	    			if (svc != null) {
	    				IData idata = IDataFactory.create();
		 				// Service entries carry a null id; only the encoded service name
		 				// identifies them.
		 				ValuesEmulator.put(idata, "id", null);
		 				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(svc));
		 				dependsVec.add(idata);
		 			}
	    			svc = tpa.getInitService ();
	    			if (svc != null) {
	    				IData idata = IDataFactory.create();
		 				ValuesEmulator.put(idata, "id", null);
		 				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(svc));
		 				dependsVec.add(idata);
		 			}
	    			if( dependsVec != null && dependsVec.size() > 0 ) {
	 	    			depends = new IData[dependsVec.size()];
	 	    			dependsVec.copyInto(depends);
	 	    			ValuesEmulator.put(newIData, "assetIDs", depends);
	 	    			dependencyVec.add( newIData );
	 	    		}
	    			
	    			//Add Doc Type
	    			String docType = tpa.getDataSchema ();
	    			// A blank or null data schema adds no esbdoctype group.
	    			if(docType!=null && docType.trim().length()>0){
	    				newIData = IDataFactory.create();
	        			ValuesEmulator.put(newIData, "assetType", "esbdoctype");
	        			dependsVec = new Vector<IData>();
	        			depends = null;
	        			IData idata = IDataFactory.create();
	        			ValuesEmulator.put(idata, "id", null);
	    				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(docType));
	    				dependsVec.add(idata);
	    				if( dependsVec != null && dependsVec.size() > 0 ) {
		 	    			depends = new IData[dependsVec.size()];
		 	    			dependsVec.copyInto(depends);
		 	    			ValuesEmulator.put(newIData, "assetIDs", depends);
		 	    			dependencyVec.add( newIData );
		 	    		}
	    			}
					
	    			// Secondary Level Dependents
	    			
	    			if( dependencyVec != null && dependencyVec.size() > 0 ) {
	 	    			if( secLevelDepVec != null && secLevelDepVec.size() > 0 ) {
	 	    				Iterator<IData[]> itr = secLevelDepVec.iterator();
	 						while( itr.hasNext() ) {
	 							IData[] iddArr = itr.next();
	 							if( iddArr != null ) {
	 								for( int i = 0; i < iddArr.length; i++ ) {
	 									dependencyVec.add( iddArr[i] );
	 								}
	 							}
	 						}
	 	    			}
	 					dependencyVec = ExportImport.mergeSimilarDependsIData( dependencyVec );
	 					dependencyVec = ExportImport.removeDuplcateDependents(dependencyVec);
	 					dependency = new IData[dependencyVec.size()];
	 					dependencyVec.copyInto(dependency);
	 					dependencies.put(tpaIDs[k], dependency);
	 				}
				}
			}
		}
		return dependencies;
	}

	/**
	 * Maps each document type ID to its groups: documentattribute for attributes found in the
	 * store, externalidtype for the sender and receiver ID types of XML and flat-file types, and
	 * esbservices for the duplicate-check service and, for XML types, the validation schema and
	 * record blueprint names. No second-level dependents are gathered here.
	 */
	public static HashMap<String, IData[]> getDocTypeDependency( boolean all, String[] typeIDs) throws Exception {
		HashMap<String, IData[]> dependencies = new HashMap<String, IData[]>();
		if ( all ) {
			
			// With all set, the ID list comes from BizDocTypeStore.list(true, true), the same call
			// addTypes uses.
			typeIDs = BizDocTypeStore.list( true, true );
		}
		
		if( typeIDs!= null && typeIDs.length > 0 ) {
			for( int k = 0; k < typeIDs.length; k++ ) {
				BizDocType type = BizDocTypeStore.get( typeIDs[k], true, true );
				if ( type != null ) {
					IData[] dependency = null;
					Vector<IData> dependencyVec = new Vector<IData>();
					Vector<IData[]> secLevelDepVec = new Vector<IData[]>();
					
					
					//add attributes
					Enumeration attribIDs = type.getAttributeIds();
					if(attribIDs != null){
						IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "documentattribute");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
			    		while(attribIDs.hasMoreElements()){	
			    			String str = (String)attribIDs.nextElement();
			    			BizDocAttribute attr = BizDocAttributeStore.get(str);
			    			// Attribute IDs with no attribute in the store are skipped.
			    			if(attr!=null){
			    				IData idata = IDataFactory.create();
			    				ValuesEmulator.put(idata, "id", attr.getId());
			    				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(attr.getName()));
			    				dependsVec.add(idata);
			    			}
			    		}
			    		if( dependsVec != null && dependsVec.size() > 0 ) {
		 					depends = new IData[dependsVec.size()];
		 					dependsVec.copyInto(depends);
		 					ValuesEmulator.put(newIData, "assetIDs", depends);
		 					dependencyVec.add( newIData );
		 				}
			    	}
					
					// Add EXternal ID Types
					if ( type instanceof XMLDocType ) {
						IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "externalidtype");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
	    				String idSender = null;
						// Lookup External Type Names from Table	
						Hashtable revlookup	= reverseHash (LookupStore.getExternalIDTypes());
						// Sender
						EnvelopeData data = ((XMLDocType)type).getEnvelopeData ("SenderID");
						if(data!=null) {
							BizDocAttributeTransform transform = data.getAttributeTransform();
							if ( transform != null && transform.getArg() != null ) {		
									String id = transform.getArg().toString();
									idSender = id;
									// The transform argument is a type code; the reversed table
									// turns it into a type name, and only codes with a name are
									// recorded, with the code as id.
									String name =(String) revlookup.get(id);
									if ( name != null ) {
										IData idata = IDataFactory.create();
										ValuesEmulator.put(idata, "id", id);
										ValuesEmulator.put(idata, "name", Base64.encodeUTF8(name));
										dependsVec.add(idata);
									}
								
							}
						}
						
						// Receiver
						EnvelopeData data1 = ((XMLDocType)type).getEnvelopeData ("ReceiverID"); 
							if (data1 != null) {
								BizDocAttributeTransform transform = data1.getAttributeTransform();
								if ( transform != null && transform.getArg() != null ) {		
										String id = transform.getArg().toString();
										String name =(String) revlookup.get(id);
										// The receiver's type is skipped when its code equals the
										// sender's, ignoring case; otherwise it is recorded with a
										// null id and its encoded name.
										if( !id.equalsIgnoreCase( idSender ) ) {
											if ( name != null ) {
												IData idata = IDataFactory.create();
												ValuesEmulator.put(idata, "id", null);
												ValuesEmulator.put(idata, "name", Base64.encodeUTF8(name));
												dependsVec.add(idata);
											}
									}
								}
							}
						
						
						if( dependsVec != null && dependsVec.size() > 0 ) {
		 					depends = new IData[dependsVec.size()];
		 					dependsVec.copyInto(depends);
		 					ValuesEmulator.put(newIData, "assetIDs", depends);
		 					dependencyVec.add( newIData );
		 				}
		    			
					}
					
					// Add EXternal ID Types
					if ( type instanceof FFDocType ) {
						IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "externalidtype");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
	    				String idSender = null;
						// Lookup External Type Names from Table	
						Hashtable revlookup	= reverseHash (LookupStore.getExternalIDTypes());
						// Sender
						BizDocAttributeTransform data = ((FFDocType)type).getSystemAttribute("SenderID");
						if(data!=null) {
							BizDocAttributeTransform transform = data;
							if ( transform != null && transform.getArg() != null ) {		
									String id = transform.getArg().toString();
									idSender = id;
									String name =(String) revlookup.get(id);
									if ( name != null ) {
										IData idata = IDataFactory.create();
										ValuesEmulator.put(idata, "id", id);
										ValuesEmulator.put(idata, "name", Base64.encodeUTF8(name));
										dependsVec.add(idata);
									}
								
							}
						}
						
						// Receiver
						BizDocAttributeTransform data1 = ((FFDocType)type).getSystemAttribute("ReceiverID");
							if (data1 != null) {
								BizDocAttributeTransform transform = data1;
								if ( transform != null && transform.getArg() != null ) {		
										String id = transform.getArg().toString();
										String name =(String) revlookup.get(id);
										if( !id.equalsIgnoreCase( idSender ) ) {
											if ( name != null ) {
												IData idata = IDataFactory.create();
												ValuesEmulator.put(idata, "id", null);
												ValuesEmulator.put(idata, "name", Base64.encodeUTF8(name));
												dependsVec.add(idata);
											}
									}
								}
							}
						
						
						if( dependsVec != null && dependsVec.size() > 0 ) {
		 					depends = new IData[dependsVec.size()];
		 					dependsVec.copyInto(depends);
		 					ValuesEmulator.put(newIData, "assetIDs", depends);
		 					dependencyVec.add( newIData );
		 				}
		    			
					}
					

					// Add Services
					IData newIData = IDataFactory.create();
	    			ValuesEmulator.put(newIData, "assetType", "esbservices");
	    			Vector<IData> dependsVec = new Vector<IData>();
	    			IData[] depends = null;
	    			Vector services = new Vector ();
	    			String svc = type.getPreRoutingFlags ().getDupCheckSvc ();
	    			if (svc != null) {
	    				IData idata = IDataFactory.create();
	    				ValuesEmulator.put(idata, "id", null);
	    				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(svc));
	    				dependsVec.add(idata);
	    			}
	    			if ( type instanceof XMLDocType ) {
	    				// The validation schema and record blueprint are NSName values; their full
	    				// names are listed as services.
	    				NSName validationSvc = ((XMLDocType)type).getValidationSchema();
	    				if ( validationSvc != null ) {
	    					IData idata = IDataFactory.create();
	    					ValuesEmulator.put(idata, "id", null);
		    				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(validationSvc.getFullName()));
		    				dependsVec.add(idata);
		    			}
	    				NSName validationSchema = ((XMLDocType)type).getRecordBlueprint();
	    				if ( validationSchema != null ) {
	    					IData idata = IDataFactory.create();
	    					ValuesEmulator.put(idata, "id", null);
		    				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(validationSchema.getFullName()));
		    				dependsVec.add(idata);
		    			}
		    			
	    			}
	    			if( dependsVec != null && dependsVec.size() > 0 ) {
	 	    			depends = new IData[dependsVec.size()];
	 	    			dependsVec.copyInto(depends);
	 	    			ValuesEmulator.put(newIData, "assetIDs", depends);
	 	    			dependencyVec.add( newIData );
	 	    		}
	    			
	    			// Only types with at least one group get a map entry, after duplicates are
	    			// removed.
	    			if( dependencyVec != null && dependencyVec.size() > 0 ) {
	 					dependencyVec = ExportImport.removeDuplcateDependents(dependencyVec);
	 					dependency = new IData[dependencyVec.size()];
	 					dependencyVec.copyInto(dependency);
	 					dependencies.put(typeIDs[k], dependency);
	 				}
				}
	 		}
		}
		return dependencies;
	}

	/**
	 * Maps each rule ID to groups for partner (merged sender and receiver IDs), profilegroup,
	 * documenttype, documentattribute (from attribute conditions), queue and esbservices
	 * (duplicate-check and custom delivery mappings), then merges in the dependencies of each
	 * partner and document type. With all set, IDs come from every rule in
	 * RoutingRuleStore.getList().
	 */
	public static HashMap<String, IData[]> getProcessingRuleDependency( boolean all, String[] ruleIDs) throws Exception {
		HashMap<String, IData[]> dependencies = new HashMap<String, IData[]>();
		if ( all ) {
			RoutingRuleList rules = RoutingRuleStore.getList();	
			Vector<String> rule = new Vector<String>();
			if (rule != null) {
				for (int j = 0; j < rules.size (); j++) {
					RoutingRule r = rules.getRule (j);
					rule.add( r.getID() );
				}
			}
	    	if ( rule != null && !rule.isEmpty()) {
	    		ruleIDs = new String[rule.size()];
	    		rule.copyInto(ruleIDs);
	    	}
		}
		
		if( ruleIDs!= null && ruleIDs.length > 0 ) {
			for( int k = 0; k < ruleIDs.length; k++ ) {
				RoutingRule rule = RoutingRuleStore.getRule( ruleIDs[k] );
				if( rule != null ) {
					IData[] dependency = null;
					Vector<IData> dependencyVec = new Vector<IData>();
					Vector<IData[]> secLevelDepVec = new Vector<IData[]>();
	    			
	    			String[] sender = rule.getSender ();
	    			String[] receiver = rule.getReceiver ();
	    			String[] senderPG = rule.getSenderGroups ();
	    			String[] receiverPG = rule.getReceiverGroups ();
	    			String[] docTypesG = rule.getMessageType ();
	    			String[][] attrb = rule.getAttribConditions ();
	    			
	    			// mergeIDs trims, drops blanks and skips receivers already listed, so a
	    			// partner named as both sender and receiver appears once.
	    			String[] partners = mergeIDs( sender,receiver );
	    			String[] prGrps = mergeIDs( senderPG, receiverPG );
	    			
	    			// Add Partners
	    			if( partners != null && partners.length > 0 ) {
	    				IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "partner");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
	    				for( int i = 0; i < partners.length; i++ ) {
		    				// This fixed ID is replaced by ProfileStore.getMyID() before the
		    				// lookup, and the replacement is written into the merged array.
		    				if(partners[i].equalsIgnoreCase("000000000000000000000127")){
		    					partners[i]=ProfileStore.getMyID();
		    				}
		    				Profile profile = ProfileStore.getProfile(partners[i]);
		    				if (profile != null) {
		    					IData idata = IDataFactory.create();
		    					ValuesEmulator.put(idata,"id", partners[i]);
		    					ValuesEmulator.put(idata, "name", Base64.encodeUTF8(profile.getDisplayName ()));
		    					dependsVec.add(idata);
		    					IData[] profileDep = convertMapToIDataArrayForSecLevelDependency( getProfileDependency(false, new String[]{partners[i]}));
			    				if( profileDep != null ) {
			    					secLevelDepVec.add( profileDep );
			    				}
		    				}
		    			}
	    				if( dependsVec != null && dependsVec.size() > 0 ) {
		 					depends = new IData[dependsVec.size()];
		 					dependsVec.copyInto(depends);
		 					ValuesEmulator.put(newIData, "assetIDs", depends);
		 					dependencyVec.add( newIData );
		 				}
	    			}
	    			
	    			// Add Profile Groups
	    			if( prGrps != null && prGrps.length > 0 ) {
	    				IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "profilegroup");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
	    				for( int i = 0; i < prGrps.length; i++ ) {
	    					IData idata = IDataFactory.create();
		    				ValuesEmulator.put(idata, "id", prGrps[i]);
		    				// Profile group IDs are not checked against the store; each one's name
		    				// comes from LookupStore.getProfileGroupName.
		    				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(LookupStore.getProfileGroupName (prGrps[i])));
		    				dependsVec.add(idata);
		    			}
	    				if( dependsVec != null && dependsVec.size() > 0 ) {
		 					depends = new IData[dependsVec.size()];
		 					dependsVec.copyInto(depends);
		 					ValuesEmulator.put(newIData, "assetIDs", depends);
		 					dependencyVec.add( newIData );
		 				}
	    			}
	    			
	    			// Add Message Types
	    			if( docTypesG != null && docTypesG.length > 0 ) {
						IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "documenttype");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
		    			for( int i = 0; i < docTypesG.length; i++ ) {
		    				BizDocType docType = BizDocTypeStore.get(docTypesG[i]); 
	 	    				if (docType !=null){
	 	    					IData idata = IDataFactory.create();
	 	    					ValuesEmulator.put(idata, "id", docTypesG[i]);
	 	    					ValuesEmulator.put(idata, "name", Base64.encodeUTF8(docType.getName()));
	 	    					dependsVec.add(idata);
	 	    					// The document type's own dependencies come from
	 	    					// getDocTypeDependency and are merged later as second-level
	 	    					// entries.
	 	    					IData[] docTypeDep = convertMapToIDataArrayForSecLevelDependency( getDocTypeDependency(false, new String[]{docType.getId()}));
	 		    				if( docTypeDep != null ) {
	 		    					secLevelDepVec.add( docTypeDep );
	 		    				}
	 	    				}
	 	    			}
	 	    			if( dependsVec != null && dependsVec.size() > 0 ) {
		 					depends = new IData[dependsVec.size()];
		 					dependsVec.copyInto(depends);
		 					ValuesEmulator.put(newIData, "assetIDs", depends);
		 					dependencyVec.add( newIData );
		 				}
	    			}
	    			
	    			// Add Attributes
	    			if( attrb != null && attrb.length > 0) {
	    				IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "documentattribute");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
	 					for( int i = 0; i < attrb.length; i++ ) {
	 						IData idata = IDataFactory.create();
	 						// Only column 0 of each condition row, the attribute ID, is used;
	 						// unknown attributes are skipped.
	 						BizDocAttribute attr = BizDocAttributeStore.get(attrb[i][0]);
	 						if(attr != null) {
	 							ValuesEmulator.put(idata, "id", attrb[i][0]);
	 							ValuesEmulator.put(idata, "name", Base64.encodeUTF8(attr.getName()));
	 							dependsVec.add(idata);
	 						}
	 					}
	 					if( dependsVec != null && dependsVec.size() > 0 ) {
		 					depends = new IData[dependsVec.size()];
		 					dependsVec.copyInto(depends);
		 					ValuesEmulator.put(newIData, "assetIDs", depends);
		 					dependencyVec.add( newIData );
		 				}
	 				}
	 				
	 				// Add Queue
	 				String queue = rule.getDeliveryQueue ();
	 				// An empty queue name and the literal "Receiver's Queue" add no queue group;
	 				// otherwise the queue string is both id and name.
	 				if (queue != null && !queue.equalsIgnoreCase ("") & !queue.equalsIgnoreCase("Receiver's Queue")) {
	 					IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "queue");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
	    				String queueName = null;
						IData idata = IDataFactory.create();
						ValuesEmulator.put(idata,"id",queue);
						ValuesEmulator.put(idata,"name",Base64.encodeUTF8(queue));
						dependsVec.add(idata);
						if( dependsVec != null && dependsVec.size() > 0 ) {
		 					depends = new IData[dependsVec.size()];
		 					dependsVec.copyInto(depends);
		 					ValuesEmulator.put(newIData, "assetIDs", depends);
		 					dependencyVec.add( newIData );
		 				}
					}
				
					
				// Add Service Mapping
				
					IData newIData = IDataFactory.create();
	    			ValuesEmulator.put(newIData, "assetType", "esbservices");
	    			Vector<IData> dependsVec = new Vector<IData>();
	    			IData[] depends = null;
				
					String svc = ServiceMapper.getDupCheckMapping (rule);
	 				if (svc != null) {
	 					IData idata = IDataFactory.create();
	    				ValuesEmulator.put(idata, "id", null);
	    				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(svc));
	    				dependsVec.add(idata);
	    			}
	 				svc = ServiceMapper.getCustomDeliveryServiceMapping (rule);
	 				if (svc != null) {
	 					IData idata = IDataFactory.create();
	    				ValuesEmulator.put(idata, "id", null);
	    				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(svc));
	    				dependsVec.add(idata);
	    			}
					if( dependsVec != null && dependsVec.size() > 0 ) {
	 					depends = new IData[dependsVec.size()];
	 					dependsVec.copyInto(depends);
	 					ValuesEmulator.put(newIData, "assetIDs", depends);
	 					dependencyVec.add( newIData );
	 				}
					
					// Secondary Level Dependents
	    			
	    			if( dependencyVec != null && dependencyVec.size() > 0 ) {
	 	    			if( secLevelDepVec != null && secLevelDepVec.size() > 0 ) {
	 	    				Iterator<IData[]> itr = secLevelDepVec.iterator();
	 						while( itr.hasNext() ) {
	 							IData[] iddArr = itr.next();
	 							if( iddArr != null ) {
	 								for( int i = 0; i < iddArr.length; i++ ) {
	 									dependencyVec.add( iddArr[i] );
	 								}
	 							}
	 						}
	 	    			}
	 					dependencyVec = ExportImport.mergeSimilarDependsIData( dependencyVec );
	 					dependencyVec = ExportImport.removeDuplcateDependents(dependencyVec);
	 					dependency = new IData[dependencyVec.size()];
	 					dependencyVec.copyInto(dependency);
	 					dependencies.put(ruleIDs[k], dependency);
	 				}
				}
			}
		}
		return dependencies;
	}
	
	
	/**
	 * Maps each queue name to at most one esbservices group naming the service from the queue's
	 * schedule. Queues without a scheduled service get no entry. With all set, the names come from
	 * QueueOperations.select(null).
	 */
	public static HashMap<String, IData[]> getQueueDependency( boolean all, String[] queueIDs) throws Exception {
		HashMap<String, IData[]> dependencies = new HashMap<String, IData[]>();
		if ( all ) {
			DeliveryQueue[] queues = QueueOperations.select(null);
			Vector<String> queue = new Vector<String> ();
			if (queues != null) {
		   		for (int j=0; j<queues.length; j++) {
		   				queue.add( queues[j].getQueueName () );
		   		}
		   	}
			if ( queue != null && !queue.isEmpty()) {
	    		queueIDs = new String[queue.size()];
	    		queue.copyInto(queueIDs);
	    	}
		}
		
		if( queueIDs!= null && queueIDs.length > 0 ) {
			for( int k = 0; k < queueIDs.length; k++ ) {
				DeliveryQueue queue = QueueOperations.selectByName( queueIDs[k] );
				if( queue != null ) {
					IData[] dependency = null;
					Vector<IData> dependencyVec = new Vector<IData>();
				
					String svc = queue.getSchedule().getService();
					if (svc != null) {
						DeliveryService delSvc = DeliveryStore.getService (svc);
						if (delSvc != null) {
							// String concatenation never yields null, so whenever DeliveryStore
							// knows the service the combined name replaces svc. Example: interface
							// a.b and service run give "a.b:run"; an unknown service keeps the
							// schedule's value.
							String service = delSvc.getIfc () + ":" + delSvc.getSvc ();
							if (service != null) svc = service;
						}

						IData newIData = IDataFactory.create();
		    			ValuesEmulator.put(newIData, "assetType", "esbservices");
		    			Vector<IData> dependsVec = new Vector<IData>();
		    			IData[] depends = null;
		    			IData idata = IDataFactory.create();
		    			ValuesEmulator.put(idata, "id", null);
		    			ValuesEmulator.put(idata, "name", Base64.encodeUTF8(svc));
		    			dependsVec.add(idata);
		    			if( dependsVec != null && dependsVec.size() > 0 ) {
		 					depends = new IData[dependsVec.size()];
		 					dependsVec.copyInto(depends);
		 					ValuesEmulator.put(newIData, "assetIDs", depends);
		 					dependencyVec.add( newIData );
		 				}
			    	}
					if( dependencyVec != null && dependencyVec.size() > 0 ) {
						dependencyVec = ExportImport.removeDuplcateDependents(dependencyVec);
						dependency = new IData[dependencyVec.size()];
						dependencyVec.copyInto(dependency);
						dependencies.put(queueIDs[k], dependency);
					}
				}
	 		}
		}
		return dependencies;
	}

	/**
	 * Maps each field ID to a single fieldgroup group naming the field's group, with the group ID
	 * as a string and the name from the reversed field group table. With all set, definitions come
	 * from every field group, as in addFieldDefs. main does not call this method.
	 */
	public static HashMap<String, IData[]> getFieldDefsDependency( boolean all, ProfileFieldMetaData[] flds) throws Exception {
		HashMap<String, IData[]> dependencies = new HashMap<String, IData[]>();
		if ( all ) {
			Vector<ProfileFieldMetaData> fldVec = new Vector<ProfileFieldMetaData>();
			Hashtable ht = LookupStore.getFieldGroups ();
    		Enumeration keys = ht.keys ();
   			while (keys.hasMoreElements()) {
   				String key = (String)keys.nextElement ();
   				Short grp = (Short)ht.get (key);
   				Enumeration en = ProfileFldDefOps.getGroupFieldDefs (grp.shortValue());
   				while (en.hasMoreElements ()) {
   					ProfileFieldMetaData d = (ProfileFieldMetaData)en.nextElement ();
   					fldVec.add(d);
   				}
   			}
   			
   			if ( fldVec != null && !fldVec.isEmpty()) {
   				flds = new ProfileFieldMetaData[fldVec.size()];
   				fldVec.copyInto(flds);
   			}
		}
		
		if( flds!= null && flds.length > 0 ) {
			String fieldDefName = null;
			SystemLog2.clientFormat(3, 4420);
			SystemLog2.clientFormat(3, 4421);
			Hashtable allFieldGroups = reverseHash(LookupStore.getFieldGroups());
			for( int i = 0; i < flds.length; i++ ) {
				// Null array elements are skipped.
				if( flds[i] != null ) {
					IData[] newIData = new IData[1];
					newIData[0] = IDataFactory.create();
					ValuesEmulator.put(newIData[0], "assetType", "fieldgroup");
					IData[] depends = new IData[1];
					depends[0] = IDataFactory.create();
					ValuesEmulator.put(depends[0], "id", String.valueOf(flds[i].getGroupID()));
					ValuesEmulator.put(depends[0], "name", Base64.encodeUTF8((String)allFieldGroups.get(String.valueOf(flds[i].getGroupID()))));
					ValuesEmulator.put(newIData[0], "assetIDs", depends);
					dependencies.put(flds[i].getFieldID(), newIData);
				}
			}
		}
		return dependencies;
	}

	/**
	 * Maps each archive schedule's name to partner and documenttype groups, plus the merged
	 * dependencies of those partners and the document type. Unlike the other methods, all replaces
	 * the input with the schedule objects from ScheduledArchivalOperations.select() rather than
	 * with IDs.
	 */
	public static HashMap<String, IData[]> getArchiveScheduleDependency( boolean all,
			ScheduledArchivalService[] archSvcs) throws Exception {
		HashMap<String, IData[]> dependencies = new HashMap<String, IData[]>();
		if ( all ) {
			archSvcs = ScheduledArchivalOperations.select ();
		}
		
		if(archSvcs!= null && archSvcs.length > 0 ) {
			for( int k = 0; k < archSvcs.length; k++ ) {
				
				IData[] dependency = null;
				Vector<IData> dependencyVec = new Vector<IData>();
				Vector<IData[]> secLevelDepVec = new Vector<IData[]>();
			
				
   				IData newIData = IDataFactory.create();
    			ValuesEmulator.put(newIData, "assetType", "partner");
    			Vector<IData> dependsVec = new Vector<IData>();
    			IData[] depends = null;

    			String senderID = null;
    			if(archSvcs[k].getSenderID()!=null && !(archSvcs[k].getSenderID().trim().equals(""))){
    				senderID = archSvcs[k].getSenderID();
    				Profile prof = ProfileStore.getProfile(senderID);
    				if( prof != null ) {
    					IData idata = IDataFactory.create();
    					ValuesEmulator.put(idata, "id", senderID);
    					ValuesEmulator.put(idata, "name", Base64.encodeUTF8(prof.getDisplayName()));
    					dependsVec.add(idata);
    					IData[] profileDep = convertMapToIDataArrayForSecLevelDependency( getProfileDependency(false, new String[]{senderID}));
			    		if( profileDep != null ) {
			    			secLevelDepVec.add( profileDep );
			    		}
    				}
    			}
    			
    			if(archSvcs[k].getReceiverID()!=null && !(archSvcs[k].getReceiverID().trim().equals(""))){
    				String receiverID = archSvcs[k].getReceiverID();
    				Profile prof = ProfileStore.getProfile(receiverID);
    				if( prof != null ) {
	    				// A receiver is added only when there was no sender or its ID differs from
	    				// the sender's ignoring case; its profile must exist too.
	    				if(senderID==null || (senderID!=null && !senderID.equalsIgnoreCase(receiverID))){
		    				IData idata = IDataFactory.create();
		    				ValuesEmulator.put(idata, "id", receiverID);
		    				ValuesEmulator.put(idata, "name", Base64.encodeUTF8(prof.getDisplayName()));
		    				dependsVec.add(idata);
		    				IData[] profileDep = convertMapToIDataArrayForSecLevelDependency( getProfileDependency(false, new String[]{receiverID}));
				    		if( profileDep != null ) {
				    			secLevelDepVec.add( profileDep );
				    		}
		    			}
    				}
    			}
    			if( dependsVec != null && dependsVec.size() > 0 ) {
 					depends = new IData[dependsVec.size()];
 					dependsVec.copyInto(depends);
 					ValuesEmulator.put(newIData, "assetIDs", depends);
 					dependencyVec.add( newIData );
 				}
    			newIData = IDataFactory.create();
    			ValuesEmulator.put(newIData, "assetType", "documenttype");
    			dependsVec = new Vector<IData>();
    			depends = null;
    			// The document type ID is only null-checked, then looked up with the
    			// three-argument get; an unknown type adds nothing.
    			if(archSvcs[k].getDocTypeID()!=null){
    				String docTypeID = archSvcs[k].getDocTypeID();
    				BizDocType docType = BizDocTypeStore.get(docTypeID, true, true);
    				if(docType!=null){
    					IData idata = IDataFactory.create();
    					ValuesEmulator.put(idata, "id", docTypeID);
    					ValuesEmulator.put(idata, "name", Base64.encodeUTF8(docType.getName()));
    					dependsVec.add(idata);
    					IData[] docTypeDep = convertMapToIDataArrayForSecLevelDependency( getDocTypeDependency(false, new String[]{docType.getId()}));
	    				if( docTypeDep != null ) {
	    					secLevelDepVec.add( docTypeDep );
	    				}
    				}
    			}
    			if( dependsVec != null && dependsVec.size() > 0 ) {
 					depends = new IData[dependsVec.size()];
 					dependsVec.copyInto(depends);
 					ValuesEmulator.put(newIData, "assetIDs", depends);
 					dependencyVec.add( newIData );
 				}
    			
    			if( dependencyVec != null && dependencyVec.size() > 0 ) {
	 	    			if( secLevelDepVec != null && secLevelDepVec.size() > 0 ) {
	 	    				Iterator<IData[]> itr = secLevelDepVec.iterator();
	 						while( itr.hasNext() ) {
	 							IData[] iddArr = itr.next();
	 							if( iddArr != null ) {
	 								for( int i = 0; i < iddArr.length; i++ ) {
	 									dependencyVec.add( iddArr[i] );
	 								}
	 							}
	 						}
	 	    			}
	 					dependencyVec = ExportImport.mergeSimilarDependsIData( dependencyVec );
	 					dependencyVec = ExportImport.removeDuplcateDependents(dependencyVec);
						dependency = new IData[dependencyVec.size()];
						dependencyVec.copyInto(dependency);
						// Entries are keyed by schedule name, so with two schedules of the same
						// name the later one's array replaces the earlier in the HashMap.
						dependencies.put(archSvcs[k].getName(), dependency);
				}
	 		}
		}
		return dependencies;
	}
	
	/**
	 * Maps each data permission rule ID to partner, documenttype, processingrule and mwsrole
	 * groups read from its record, with the dependencies of each partner, document type and
	 * processing rule merged in. With all set, records come from DLSOperations.queryRuleRole(null,
	 * null).
	 */
	public static HashMap<String, IData[]> getDLSDependency( boolean all, IData[] dls) throws Exception {
		HashMap<String, IData[]> dependencies = new HashMap<String, IData[]>();
		if ( all ) {
			dls = DLSOperations.queryRuleRole(null, null);
		}
		
		if( dls!= null && dls.length > 0 ) {
			for( int k = 0; k < dls.length; k++ ) {
				IData[] dependency = null;
				Vector<IData> dependencyVec = new Vector<IData>();
				Vector<IData[]> secLevelDepVec = new Vector<IData[]>();
				IDataCursor dlsCur = null;
				if( dls == null) return null;
				dlsCur = dls[k].getCursor();
				String ruleID = null;
				if (dlsCur.first("RuleID"))
					ruleID = (String) dlsCur.getValue();
				
				// Partners
				IData newIData = IDataFactory.create();
				ValuesEmulator.put(newIData, "assetType", "partner");
				Vector<IData> dependsVec = new Vector<IData>();
				IData[] depends = null;
				if (dlsCur.first("Partners")) {
					IData[] partners = (IData[]) dlsCur.getValue();
					if( partners != null) {
						for( int i = 0; i < partners.length; i++ ) {
							IData idata = IDataFactory.create();
							ValuesEmulator.put(idata, "id", (String)ValuesEmulator.get(partners[i],"ID"));
							StringBuffer buff =new StringBuffer();
							String corpName = (String)ValuesEmulator.get(partners[i],"CorporationName");
							String unitName = (String)ValuesEmulator.get(partners[i],"OrgUnitName");
							// Names in the record are treated as Base64 UTF-8 text: with an org
							// unit both parts are decoded, joined as "corp ( unit )" and encoded
							// again; without one, the corporation name is stored as it came.
							if(unitName != null){
							
								buff.append(Base64.decodeUTF8(corpName));
								buff.append(" ( ");
								buff.append(Base64.decodeUTF8(unitName));
								buff.append(" )");
								ValuesEmulator.put(idata, "name", Base64.encodeUTF8(buff.toString()));
							}else{
								ValuesEmulator.put(idata, "name", corpName);
							}
							dependsVec.add(idata);
							IData[] profileDep = convertMapToIDataArrayForSecLevelDependency( getProfileDependency(false, new String[]{(String)ValuesEmulator.get(partners[i],"ID")}));
				    		if( profileDep != null ) {
				    			secLevelDepVec.add( profileDep );
				    		}
						}
					}
				}
				if( dependsVec != null && dependsVec.size() > 0 ) {
					depends = new IData[dependsVec.size()];
					dependsVec.copyInto(depends);
					ValuesEmulator.put(newIData, "assetIDs", depends);
					dependencyVec.add( newIData );
				}
				
				// Document Types
				newIData = IDataFactory.create();
				ValuesEmulator.put(newIData, "assetType", "documenttype");
				dependsVec = new Vector<IData>();
				depends = null;
				if (dlsCur.first("BizDocTypeDefs")) {
					IData[] docTypes = (IData[]) dlsCur.getValue();
					if( docTypes != null  ) {
						for( int i = 0; i < docTypes.length; i++ ) {
							IData idata = IDataFactory.create();
							ValuesEmulator.put(idata, "id", (String)ValuesEmulator.get(docTypes[i],"ID"));
							ValuesEmulator.put(idata, "name", Base64.encodeUTF8((String)ValuesEmulator.get(docTypes[i],"DocTypeName")));
							dependsVec.add(idata);
							IData[] docTypeDep = convertMapToIDataArrayForSecLevelDependency( getDocTypeDependency(false, new String[]{(String)ValuesEmulator.get(docTypes[i],"ID")}));
				    		if( docTypeDep != null ) {
				    			secLevelDepVec.add( docTypeDep );
				    		}
						}
					}
				}
				if( dependsVec != null && dependsVec.size() > 0 ) {
					depends = new IData[dependsVec.size()];
					dependsVec.copyInto(depends);
					ValuesEmulator.put(newIData, "assetIDs", depends);
					dependencyVec.add( newIData );
				}
				
				// Processing Rules
				newIData = IDataFactory.create();
				ValuesEmulator.put(newIData, "assetType", "processingrule");
				dependsVec = new Vector<IData>();
				depends = null;
				if (dlsCur.first("ProcessingRules")) {
					IData[] rules = (IData[]) dlsCur.getValue();
					if( rules != null  ) {
						for( int i = 0; i < rules.length; i++ ) {
							IData idata = IDataFactory.create();
							ValuesEmulator.put(idata, "id", (String)ValuesEmulator.get(rules[i],"ID"));
							ValuesEmulator.put(idata, "name", Base64.encodeUTF8((String)ValuesEmulator.get(rules[i],"ProcessingRuleName")));
							dependsVec.add(idata);
							// Rule dependencies come from getProcessingRuleDependency, which
							// itself pulls in partner and document type dependencies, so this
							// nests two levels deep.
							IData[] rulesDep = convertMapToIDataArrayForSecLevelDependency( getProcessingRuleDependency(false, new String[]{(String)ValuesEmulator.get(rules[i],"ID")}));
				    		if( rulesDep != null ) {
				    			secLevelDepVec.add( rulesDep );
				    		}
						}
					}
				}
				if( dependsVec != null && dependsVec.size() > 0 ) {
					depends = new IData[dependsVec.size()];
					dependsVec.copyInto(depends);
					ValuesEmulator.put(newIData, "assetIDs", depends);
					dependencyVec.add( newIData );
				}
				
				//Roles
				newIData = IDataFactory.create();
				ValuesEmulator.put(newIData, "assetType", "mwsrole");
				dependsVec = new Vector<IData>();
				depends = null;
				if (dlsCur.first("RoleInfo")) {
					IData[] roles = (IData[]) dlsCur.getValue();
					if( roles != null  ) {
						for( int i = 0; i < roles.length; i++ ) {
							IData idata = IDataFactory.create();
							// Roles are taken from RoleInfo as given, with RuleRoleID as id, and
							// add no second-level dependencies.
							ValuesEmulator.put(idata, "id", (String)ValuesEmulator.get(roles[i],"RuleRoleID"));
							ValuesEmulator.put(idata, "name", Base64.encodeUTF8((String)ValuesEmulator.get(roles[i],"RoleName")));
							dependsVec.add(idata);
						}
					}
				}
				if( dependsVec != null && dependsVec.size() > 0 ) {
					depends = new IData[dependsVec.size()];
					dependsVec.copyInto(depends);
					ValuesEmulator.put(newIData, "assetIDs", depends);
					dependencyVec.add( newIData );
				}
				
				
				if( dependencyVec != null && dependencyVec.size() > 0 ) {
	 	    			if( secLevelDepVec != null && secLevelDepVec.size() > 0 ) {
	 	    				Iterator<IData[]> itr = secLevelDepVec.iterator();
	 						while( itr.hasNext() ) {
	 							IData[] iddArr = itr.next();
	 							if( iddArr != null ) {
	 								for( int i = 0; i < iddArr.length; i++ ) {
	 									dependencyVec.add( iddArr[i] );
	 								}
	 							}
	 						}
	 	    			}
	 					dependencyVec = ExportImport.mergeSimilarDependsIData( dependencyVec );
	 					dependencyVec = ExportImport.removeDuplcateDependents(dependencyVec);
						dependency = new IData[dependencyVec.size()];
						dependencyVec.copyInto(dependency);
						// The entry is keyed by RuleID; a record without one is stored under the
						// null key, which HashMap allows.
						dependencies.put(ruleID, dependency);
				}
				// The cursor is destroyed once per record, after the map entry is built.
				if (dlsCur != null) {
					dlsCur.destroy();
		    	}
	 		}
		}
		return dependencies;
	}
	
	/**
	 * Maps each functional privilege ID to a single mwsrole group naming the record's role with a
	 * null id. Every record gets an entry, even when its role is null; records sharing a privilege
	 * ID replace each other, so only the last one's role remains.
	 */
	public static HashMap<String, IData[]> getFPDependency( boolean all, IData[] fps) throws Exception {
		HashMap<String, IData[]> dependencies = new HashMap<String, IData[]>();
		if ( all ) {
			fps = FPOperations.queryRolePermissions(null, null);
		}
		
		if( fps!= null && fps.length > 0 ) {
			for( int k = 0; k < fps.length; k++ ) {
				IDataCursor cDls = fps[k].getCursor();
				
			    String ruleID = null;
			    String permission = null;
			    String roleName = null;
			    if (cDls.first("Permission"))
                    permission = (String) cDls.getValue();
			    if (cDls.first("FunctionalPrivilageID"))
                    ruleID = (String) cDls.getValue();
                if (cDls.first("Role"))
                    roleName = (String) cDls.getValue();
			    // The cursor is released as soon as the three values are read.
			    cDls.destroy();
				IData[] dependency = new IData[1];
				dependency[0] = IDataFactory.create();
				ValuesEmulator.put(dependency[0], "assetType", "mwsrole");
				IData[] depends = new IData[1];
				depends[0] = IDataFactory.create();
				ValuesEmulator.put(depends[0], "id", null);
				ValuesEmulator.put(depends[0], "name", Base64.encodeUTF8(roleName));
				ValuesEmulator.put(dependency[0], "assetIDs", depends);
				dependencies.put(ruleID, dependency);
	 		}
		}
		return dependencies;
	}

	/**
	 * Merges two ID arrays into one, trimming the IDs and skipping null and
	 * blank entries. IDs from the second array already in the result are skipped.
	 * @param internalIDs
	 * @param ids
	 * @return String[]
	 */
	
	private static String[] mergeIDs( String[] internalIDs, String[] ids ) {
	    // Example: {" a ", "b"} and {"b", "", "c"} give {"a", "b", "c"}. Entries of the first
	    // array are not checked against each other, so a repeat inside it stays.
	    String[] temp = null;
	    ArrayList<String> list = new ArrayList<String>();
	    String idToAdd = null;
	    if( internalIDs != null ) {
	        for( int i = 0; i < internalIDs.length; i++ ) {
	            if( internalIDs[i] != null ) {
	                idToAdd = internalIDs[i].trim();
	                if( idToAdd.length() != 0) {
	                    list.add( idToAdd );
	                }
	            }
	        }
	    }
	    if( ids != null ) {
	        for( int i = 0; i < ids.length; i++ ) {
	            if( ids[i] != null ) {
	                idToAdd = ids[i].trim();
	                if( idToAdd.length() != 0) {
	                    if ( !list.contains( idToAdd ) )
	                        list.add( idToAdd );
	                }
	            }
	        }
	    }
	    temp = new String[list.size()];
	    list.toArray( temp );
	    return temp;    
	}
	
	/**
	 * Swaps keys and values, using each value's toString() as the new key and expecting String
	 * keys. Example: {"x"=1, "y"=2} becomes {"1"="x", "2"="y"}; if two keys share a value, the one
	 * enumerated later wins.
	 */
	static Hashtable reverseHash(Hashtable in)
	{
		Hashtable out = new Hashtable ();
		String key;
		for (Enumeration e = in.keys (); e.hasMoreElements (); ) {
			key = (String) e.nextElement ();
			out.put (in.get (key).toString (), key);
		}
		return out;
	}
	
	/**
	 * Converts a map of dependencies into an IData holding one entry per map key.
	 * Returns null for an empty map.
	 * @param map
	 * @return IData
	 */
	
	public static IData convertMapToIDataForDependency(HashMap<String, IData[]> map ) {
		// A null map, unlike an empty one, yields an empty IData rather than null; each key
		// becomes a top-level entry holding its IData array.
		IData dependency = IDataFactory.create();
		if( map != null ) {
			Set<String> keys = map.keySet();
			if( keys.isEmpty() ) {
				dependency = null;
			} else {
				Iterator<String> itr = keys.iterator();
				while( itr.hasNext() ) {
					String key = itr.next();
					IData[] depends = map.get( key );
					ValuesEmulator.put( dependency, key, depends );
				}
			}
		}
		return dependency;
	}
	
	/**
	 * Returns the array of the last key the iteration visits, or null for a null or empty map.
	 * Every caller in this class passes a map built from a single ID, where that is the only
	 * array.
	 */
	public static IData[] convertMapToIDataArrayForSecLevelDependency(HashMap<String, IData[]> map ) {
		IData[] dependency = null;
		if( map != null ) {
			Set<String> keys = map.keySet();
			if( keys.isEmpty() ) {
				dependency = null;
			} else {
				Iterator<String> itr = keys.iterator();
				while( itr.hasNext() ) {
					String key = itr.next();
					dependency = map.get( key );
				}
			}
		}
		return dependency;
	}
}
