package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.archive.ScheduledArchivingUtils;
import com.wm.app.tn.cache.EHCacheManager;
import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.delivery.QueuingUtils;
import com.wm.app.tn.delivery.ServiceMgr;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.EnvelopeData;
import com.wm.app.tn.doc.FFDocType;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.DLSData;
import com.wm.app.tn.profile.DLSInfo;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileDictionary;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.RoutingException;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.security.CertUtil;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.DebugUtil;
import com.wm.app.tn.util.ExtendedVector;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.IDMaker;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.qm.TNQuery;
import com.wm.app.tn.util.qm.TNQueryset;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.synch.ReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
* Imports data into the Trading Networks schema; also used by the
* tnimport command-line tool.
*/
public class Import {

    public static final String REPLACE_RULE_LIST = "REPLACE_LIST";
    public static final String APPEND_TO_RULE_LIST = "APPEND_TO_LIST";

    static boolean CMDLINE = false;
    static ReadWriteLock ERR_LCK = new ReadWriteLock();
    static IData ERRS = null;
    static IData WARNINGS = null;
    static IData USERS = null;

    private static String profileID;
	private static FileWriter fw;

	/**
	* Main entry point for TN import operations.
	*
	* <p> This method will install TN data from a previously-persisted
	* TN IData hierarchy to the Trading Networks database, as per the
	* specified options.
	*
	* @param data   IData containing persistent TN data.
	* @param dbop   Actually perform database operations--if
	*               false, simply parse the incoming data, in effect
	*               performing a dry-run.
	* @param force  Force update of any items which exist in the target
	*               database and also exist in the incoming data.
	* @param ruleImportOptions 
	*		One of the following:
	*   	REPLACE_LIST - replace existing routing rules
	*        with those of the incoming data.
	*   	APPEND_TO_LIST - append incoming rules to
	*        the existing routing rule list.
	*		null - add or update the incoming rules one by one
	* @param print  Print messages describing actions taken.
	* @return An IData containing the keys 'errors' and 'warnings',
	*         each holding the records of its section.  Each error
	*         record is a dictionary with the keys 'class', 'message'
	*         and 'stack' of the offending exception.
	*/
	public static IData installData(IData data, boolean dbop,
					boolean force, String ruleImportOptions, boolean print)
						throws Exception {
		// Holds the write side of ERR_LCK for the whole import, because ERRS and WARNINGS are
		// static and every install step writes into them; a second concurrent import blocks here
		// until the first one releases the lock in the finally block.
		ERR_LCK.getForWrite();
		try {
			// Fresh result maps are created for each run, so the errors and warnings returned
			// describe only this import.
			ERRS = IDataFactory.create();
			WARNINGS = IDataFactory.create();

			IData ver;
			// Version info is read and written only when dbop is set; a dry run never touches the
			// stored version.
			if (dbop) {
				ver = (IData)ValuesEmulator.get(data, "version");
				installVersion(ver, print);
			}
			IData t_data;
			t_data = (IData)ValuesEmulator.get(data, "types");
			// preValidateTypes runs before anything is installed, and it puts new empty 'types'
			// entries into ERRS and WARNINGS. installTypes runs later and reuses those same
			// entries, so errors from the pre-pass are kept.
			preValidateTypes(t_data, dbop, force, print);
			IData l_data;
			l_data = (IData)ValuesEmulator.get(data, "idTypes");
			installIdTypes(l_data, dbop, force, print);
			l_data = (IData)ValuesEmulator.get(data, "contactTypes");
			installContactTypes(l_data, dbop, force, print);
			l_data = (IData)ValuesEmulator.get(data, "binaryTypes");
			installBinaryTypes(l_data, dbop, force, print);
			Object o = ValuesEmulator.get(data, "exportedQueries");
			byte[] byte_l_data;
			// The "exportedQueries" entry is installed only when it holds a byte array; any other
			// value is ignored without an error.
			if ( (o != null) && (o instanceof byte[]) ) {
				byte_l_data = (byte[])o;
				installImportedQueries(byte_l_data, dbop, force, print);
			}
			// field groups must be installed before field definitions
			l_data = (IData)ValuesEmulator.get(data, "fldgrps");
			installFieldGroups(l_data, dbop, force, print);
			l_data = (IData)ValuesEmulator.get(data, "profileGroups");
			installProfileGroups(l_data, dbop, force, print);
			// attributes must be installed before types
			IData a_data;
			a_data = (IData)ValuesEmulator.get(data, "attribs");
			installAttributes(a_data, dbop, force, print);
			Vector fd_data;
			fd_data = (Vector)ValuesEmulator.get(data, "flddefs");
			installFieldDefs(fd_data, dbop, force, print);
			Vector p_data;
			p_data = (Vector)ValuesEmulator.get(data, "profiles");
			installProfiles(p_data, dbop, force, print);
			p_data = (Vector)ValuesEmulator.get(data, "extflds");
			installExtflds(p_data, dbop, force, print);
			IData q_data;
			q_data = (IData)ValuesEmulator.get(data, "queues");
			installQueues(q_data, dbop, force, print);
			p_data = (Vector)ValuesEmulator.get(data, "tpas");
			installTPAs(p_data, dbop, force, print);
			q_data = (IData)ValuesEmulator.get(data, "securityData");
			installSecurities(q_data, dbop, force, print);
			// Document types are installed after attributes, ID types, profiles and security data,
			// because installTypes maps attribute and ID type references to records that must
			// already exist in the target.
			installTypes(t_data, dbop, force, print);
			// routing rules must be installed after types
			RoutingRuleList r_data;
			r_data = (RoutingRuleList)ValuesEmulator.get(data, "rules");
			// Rules are validated against document types and profiles that already exist, so this
			// call must come after installTypes and installProfiles.
			installRules(r_data, dbop, ruleImportOptions, print);
			IData[] dls_data;
			dls_data = (IData[])ValuesEmulator.get(data, "dls");
			installDLS(dls_data, dbop, force, print);
			IData[] fp_data;
			fp_data = (IData[])ValuesEmulator.get(data, "fp");
			installFP(fp_data, dbop, force, print);
			Vector archSvcs_data;
			archSvcs_data = (Vector)ValuesEmulator.get(data, "archSvcs");
			installArchSvcs(archSvcs_data, dbop, force, print);

			// The result holds only the shared ERRS and WARNINGS maps. A step that has no input,
			// or that runs in command-line mode, adds no section to them, or leaves its section
			// empty.
			IData out = IDataFactory.create(2);
			ValuesEmulator.put(out, "errors", ERRS);
			ValuesEmulator.put(out, "warnings", WARNINGS);
			return out;
		} finally {
			ERR_LCK.release();
		}
	}

	/**
	* Maps the boolean rule flag to a rule import option and always
	* performs the database operations, without printing.
	*/
	public static IData installData(IData data, boolean dbop,
					boolean force, boolean rrappend, boolean print)
						throws Exception {
		boolean appendToRuleList = false;
		boolean replaceRuleList = false;
		// rrappend true selects APPEND_TO_LIST and false selects REPLACE_LIST, so this overload
		// never falls back to one-by-one rule import.
		if ("true".equals(Boolean.toString(rrappend))) {
			appendToRuleList = true;
		} else if ("false".equals(Boolean.toString(rrappend))) {
			replaceRuleList = true;
		}

		String ruleImportOptions = null;
		if(appendToRuleList) {
			ruleImportOptions = APPEND_TO_RULE_LIST;
		}
		if(replaceRuleList) {
			ruleImportOptions = REPLACE_RULE_LIST;
		}

		// dbop is always passed as true here, so the dbop argument of this overload has no effect,
		// and print is always false.
		IData out = installData(data, true, force, ruleImportOptions, false);

		return out;
	}

	/**
	* Imports version info, assuming major/minor keys exist
	* in the incoming IData.  Assuming the 'force' option
	* is true, this method will also update the version
	* info in the datastore with that of the inbound data.
	*
	* @param data        IData containing 'major' and 'minor' keys
	*                    (each a numeric string), along
	*                    with an optional 'force' key.
	* @param print       Print version info.
	* @see Datastore#setVersion(int,int)
	*/
	public static void installVersion(IData data, boolean print)
				throws Exception {
		boolean vforce = false;
		// don't exit immediately if 'print' is false--
		// the version info may still have to be written

		if (print) {
			System.err.println("\nVERSION");
		}

		// Both values start at -1, so a missing data map or a part that cannot be parsed leaves a
		// negative number, and the check below then skips the version step.
		int i_maj = -1, i_min = -1;
		String s_maj, s_min;
		if (data != null) {
			s_maj = ValuesEmulator.getString(data, "major");
			try {
				i_maj = I18NUtil.parseInt(s_maj);
			} catch (Exception e) {
				if (print) {
					System.err.println("*** invalid major version in data: " + s_maj);
				}
				i_maj = -1;
			}
			s_min = ValuesEmulator.getString(data, "minor");
			try {
				i_min = I18NUtil.parseInt(s_min);
			} catch (Exception e) {
				if (print) {
					System.err.println("*** invalid minor version in data: " + s_min);
				}
				i_min = -1;
			}
			vforce = ValuesEmulator.getBoolean(data, "force");
		}

		// we hard-require major/minor in the String
		if (i_maj >= 0 && i_min >= 0) {
			// proceed
		} else {
			if (print) {
				System.err.println("*** major/minor version info not available; skipping\n");
			}
			return;
		}

		if (print) {
			System.err.print("Major: " + i_maj);
			System.err.print(", minor: " + i_min);
			System.err.println();
		}

		// The version is written only when the incoming data sets its own 'force' key; the force
		// argument of the import does not apply here.
		if (vforce) {
			if (Datastore.setVersion(i_maj, i_min)) {
				if (print) {
					System.err.print("Written to DB");
				}
			}
		}
	}

	public static void installDLS(Vector<DLSInfo> data, boolean dbop, boolean force,
										boolean print) throws Exception {

		// all error logging should be done by methods which insert
		// data (ideally at the lowest level); but using
		// installFieldDefs as a model, we'll use a local
		// variable to hold each top-level error
		if ( (data != null) && (dbop == true) ) {
			IData aerrs = IDataFactory.create();
			ValuesEmulator.put(ERRS, "dls", aerrs);

			if (print) {
				System.err.println("\nDLS\n");
			}

			// This overload calls DLSData.puttAllDLS directly. The "dls" error map it registers is
			// never filled.
			DLSData.puttAllDLS(data);
		}
	}

	public static void installDLS(IData[] data, boolean dbop, boolean force,
										boolean print) throws Exception {

		// all error logging should be done by methods which insert
		// data (ideally at the lowest level); but using
		// installFieldDefs as a model, we'll use a local
		// variable to hold each top-level error
		if ( (data != null) && (dbop == true) ) {
			IData aerrs = IDataFactory.create();
			ValuesEmulator.put(ERRS, "dls", aerrs);
			if (print) {
				System.err.println("\nDLS\n");
			}
			String[] errors;
			for (IData rule : data) {
				// Each DLS entry is added separately. Its errors are keyed by the hash code of the
				// entry, so several errors from one entry overwrite each other and only the last
				// one is kept.
				DLSOperations.AddResults res = DLSOperations.add(rule, true);
				if (res != null) {
					errors = res.getErrors();
					if (errors != null) {
						for (String error: errors) {
							ValuesEmulator.put(aerrs, Integer.toString(rule
									.hashCode()), error);
						}
					}
				}
			}
		}
	}

	public static void installFP(IData[] data, boolean dbop, boolean force,
											boolean print) throws Exception {
		if ( (data != null) && (dbop == true) ) {
			IData aerrs = IDataFactory.create();
			ValuesEmulator.put(ERRS, "fp", aerrs);
			if (print) {
				System.err.println("\nFunctional Permissions\n");
			}
			IData addFP = IDataFactory.create();
			ValuesEmulator.put(addFP, "Add", data);
			// All functional permissions are sent in one "Add" request. The error messages are
			// read back from the same IData afterwards, under "errorMessages".
			FPOperations.modify(addFP);
			if (addFP != null) {
				String[] errors = (String[])ValuesEmulator.
									get(addFP, "errorMessages");
				if (errors != null) {
					for (String error: errors) {
						// Every error uses the same key, so only the last message is left in the
						// error map.
						ValuesEmulator.put(aerrs, "Functional Permission", error);
					}
				}
			}
		}
	}

	/**
	* Imports an IData whose contents are BizDocAttribute's
	* keyed by their ID's.
	*
	* @param data        IData whose contents are BizDocAttribute's
	*                    keyed by their ID's.
	* @param dbop        actually perform datastore operations, or
	*                    merely parse the incoming data?
	* @param force       force update of any existing attributes
	*                    (if false, attributes which already exist
	*                    in the target datastore are skipped).
	* @param print       print an informative message indicating
	*                    each attribute being inserted/updated
	*                    and the names of any attributes not
	*                    inserted/updated.
	*/
	public static void installAttributes(IData data, boolean dbop, boolean force,
											boolean print) throws Exception {
		if (data == null) {
			return;
		}

		// all error logging should be done by methods which insert
		// data (ideally at the lowest level); but using
		// installFieldDefs as a model, we'll use a local
		// variable to hold each top-level error
		IData aerrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "attribs", aerrs);

		if (print) {
			System.err.println("\nATTRIBUTES\n");
		}

		IDataCursor dataC = data.getCursor();
		String aid = null;
		List systemAttributes = null;
		while (dataC.next()) {
			try {
				aid = dataC.getKey();
				BizDocAttribute attrib = (BizDocAttribute)dataC.getValue();
				if (dbop) {
					BizDocAttribute a2 = null;
					// System attributes are never looked up in the store. An attribute is treated
					// as existing only when its ID appears in the list of system attribute IDs.
					if (attrib.isSystem()) {
						// The stored system attributes are read once; they equal attrib when
						// their IDs match.
						if (systemAttributes == null) {
							systemAttributes = Collections.list(BizDocAttributeStore.listSystemAttributes());
						}
						if (systemAttributes.contains(attrib)) {
							a2 = attrib;
						}
					} else {
						// The ID is checked first and the name second. When the name matches, the
						// incoming attribute takes the target's ID, so an update overwrites the
						// existing row instead of adding a duplicate.
						a2 = BizDocAttributeStore.get(attrib.getId(), true);
						if (a2 == null) {
							a2 = BizDocAttributeStore.getByName(attrib.getName(), true);
							if (a2 != null) {
								attrib.setId(a2.getId());
							}
						}
					}

					if (a2 == null) { // new attribute, so insert
						if (print) {
							System.err.println("INSERTING " + attrib.getId() + " (" + attrib.getName() + ")");
						}
						BizDocAttributeStore.insert(attrib);
					} else if (force) { // update existing ID
						if (print) {
							System.err.println("UPDATING  " + attrib.getId() + " (" + attrib.getName() + ")");
						}
						BizDocAttributeStore.update(attrib);
					} else { // needed, but cannot update
						if (print) {
							System.err.println("Attribute " + attrib.getName() + " already defined; skipping");
						}
					}
				} else {
					// not performing the import operation, so just
					// print out the key only
					if (print) {
						System.err.println("- " + attrib.getId() + " (" + attrib.getName() + ")");
					}
				}
			} catch (Throwable t) {
				if (CMDLINE) {
					System.err.print("doc attribute " + aid + ": ");
					t.printStackTrace();
				} else {
					// A failure affects only the current attribute; in service mode it is recorded
					// under the attribute's key and the loop goes on.
					ValuesEmulator.put(aerrs, aid, createErrorRecord(t));
				}
			}
		}

		dataC.destroy();
	}

	/**
	* Imports an IData whose contents are BizDocType's
	* keyed by their ID's.
	*
	* @param data        IData whose contents are BizDocType's
	*                    keyed by their ID's.
	* @param dbop        actually perform datastore operations, or
	*                    merely parse the incoming data?
	* @param force       force update of any existing doc types.
	*                    (if false and any incoming type already
	*                    exists in the target datastore, don't
	*                    perform any datastore operations on those
	*                    incoming doc types--simply skip them).
	* @param print       print an informative message indicating
	*                    each type being inserted/updated
	*                    and the names of any types not
	*                    inserted/updated.
	*/
	public static void installTypes(IData data, boolean dbop, boolean force,
									boolean print) throws Exception {
		if (data == null) {
			return;
		}
		// create a local hash for errors
		// note that it is ok if the item itself already exists,
		// so we will overrite only if this is the first time
		// we've seen a 'types' key

		IData terrs = null;
		Hashtable idTypes = null;
		if (dbop) {
			idTypes = LookupStore.getExternalIDTypes();
		}
		// all error logging should be done by methods which insert
		// data (ideally at the lowest level); but using
		// installFieldDefs as a model, we'll use a local
		// variable to hold each top-level error
		terrs = (IData)ValuesEmulator.get(ERRS, "types");
		// The map created by preValidateTypes is reused when it exists, so errors from the
		// pre-validation pass are not lost.
		if (terrs != null) {
			// good
		} else {
			terrs = IDataFactory.create();
			ValuesEmulator.put(ERRS, "types", terrs);
		}

		// create a local hash for warnings.
		IData warnings = null;
		warnings = (IData)ValuesEmulator.get(WARNINGS, "types");
		if (warnings != null) {
			// good
		} else {
			warnings = IDataFactory.create();
			ValuesEmulator.put(WARNINGS, "types", warnings);
		}

		if (print) {
			System.err.println("\nTYPES\n");
		}

		IDataCursor dataC = data.getCursor();
		String tid = null;
		while (dataC.next()) {
			try {
				tid = dataC.getKey();
				BizDocType type = (BizDocType)dataC.getValue();

				// map the sender/receiver ID type names to the local ID types
				validateTypes(type, idTypes);

				// if the type or attribute ids don't match, resolve them by name before inserting...
				if (dbop) {
					BizDocType a2 = BizDocTypeStore.get(type.getId(), true, true);
					if (a2 == null) {
						a2 = BizDocTypeStore.getByName(type.getName(), true, true);
						if (a2 != null) {
							// A type matched by name takes the target's ID before its attributes
							// are validated and before update, so the existing row is replaced.
							type.setId(a2.getId());
						}
					}
					// This pass runs with throwErrors true: an attribute the target cannot resolve
					// by ID or by name aborts this type only.
					validateTypeAttributes(type, warnings, true);

					if (a2 == null) { // new type, so insert
						if (print) {
							System.err.println("INSERTING " + type.getId() + " (" + type.getName() + ")");
						}
						BizDocTypeStore.insert(type, null);
					} else if (force) { // out with the old, in with the new
						if (print) {
							System.err.println("UPDATING  " + type.getId() + " (" + type.getName() + ")");
						}
						BizDocTypeStore.update(type);
					} else { // needed, but cannot update
						if (print) {
							System.err.println("Type " + type.getName() + " already defined; skipping");
						}
					}
				} else {
					// not performing the import operation, so just
					// print out the key only
					if (print) {
						System.err.println("- " + type.getId() + " (" + type.getName() + ")");
					}
				}
			} catch (Throwable t) {
				if (CMDLINE) {
					System.err.print("doctype " + tid + ": ");
					t.printStackTrace();
				} else {
					ValuesEmulator.put(terrs, tid, createErrorRecord(t));
				}
			}
		}
		dataC.destroy();

		// make sure the type cache refreshes before the remaining install processes start
		IData pipe = IDataFactory.create();
		ValuesEmulator.put(pipe, "refresh", "true");
		ValuesEmulator.put(pipe, "includeDeleted", "true");
		try {
			Service.doInvoke("wm.tn.doctype", "list", pipe);
		} catch(Exception e) {
			// ignore
		}
	}

	/**
	* Imports a list of routing rules.
	*
	* @param data        the incoming routing rules.
	* @param dbop        actually perform datastore operations, or
	*                    merely parse the incoming data?
	* @param ruleImportOptions
	*			One of the following:
	*	    	REPLACE_LIST - replace existing routing rules
	*	         with those of the incoming data.
	*	    	APPEND_TO_LIST - append incoming rules to
	*	         the existing routing rule list.
	*		 	null - add or update the incoming rules one by one
     * @param  print       Print messages describing actions taken.
	*/
	public static void installRules(RoutingRuleList data, boolean dbop,
			String ruleImportOptions, boolean print) throws Exception {

		if (data == null) {
			return;
		}

		// create a local hash for warnings.
		IData warnings = null;
		// The warning map is replaced on every call, so only the warnings of the last rule import
		// are kept.
		warnings = IDataFactory.create();
		ValuesEmulator.put(WARNINGS, "rules", warnings);

		try {
			boolean replaceList = false;
			boolean appendList = false;
			if (print) {
				System.err.println("\nROUTING RULES\n");
			}
			if (REPLACE_RULE_LIST.equals(ruleImportOptions)) {
				replaceList = true;
			} else if (APPEND_TO_RULE_LIST.equals(ruleImportOptions)) {
				appendList = true;
			}
			// A dry run only prints the section header; it validates and stores nothing.
			if (dbop == false) {
				// don't do anything else...we're done here
				return;
			}

			if (replaceList) {
				if (print) {
					System.err.println("** replacing existing rules");
				}

				RoutingRule r = null;
				// A rule that fails validation is removed in place. The next rule then moves down
				// to index i, so the index is stepped back and that rule is validated before
				// save.
				for (int i = 0; i < data.size(); i++) {
					r = data.getRule(i);
					if (validateRule(r, warnings) == false) {
						data.remove(i);
						i--;
					}
				}

				RoutingRuleStore.save(data);
			} else if (appendList) {
				Hashtable existingIDs = new Hashtable();
				RoutingRule r;
				String d;
				String dummyVal = "";
				// The IDs are collected from the incoming list, not from the stored rules. As a
				// result, every incoming rule is given a new ID before it is appended.
				for (int i = 0; i < data.size(); i++) {
					r = data.getRule(i);
					d = r.getDescription();
					// Descriptions longer than 60 characters are cut to their first 59 characters
					// followed by "..." for display. For example, a 75-character description
					// prints as 62 characters.
					if (d != null && d.length() > 60) {
						d = d.substring(0, 59) + "...";
					}
					if (print) {
						System.err.println("(" + i + ") " + d);
					}
					existingIDs.put(r.getID(), dummyVal);
				}

				// Appended rules are not passed through validateRule, so their sender, receiver
				// and type IDs are stored as they arrive.
				RoutingRuleList l2 = RoutingRuleStore.getList();
				for (int i = 0; i < data.size(); i++) {
					r = data.getRule(i);
					// make sure each added rule has a unique ID
					if (existingIDs.containsKey(r.getID())) {
						r.setID(IDMaker.get());
					}
					l2.addElement(r);
				}

				if (print) {
					System.err.println("** appending to create " + l2.size() + "-element rule list");
				}
				RoutingRuleStore.save(l2);
			} else {
				// we don't manage to the rule list as a whole--
				// we'll just replace existing rules with
				// incoming rules of the same ID

				RoutingRule r = null, r2 = null;
				for (int i = 0; i < data.size(); i++) {
					r = data.getRule(i);
				
					// get a rule with the same ID
					r2 = null;
					try {
						r2 = RoutingRuleStore.getRule(r.getID());
					} catch (RoutingException e) {
						r2 = null;
					}
					if (r2 != null) {
						// shuffle the index number from r to r2,
						// so our bookkeeping is good.
						r.setIndex(r2.getIndex());
						// keep the target's last change ID
						r.setLastChangeID(r2.getLastChangeID());
					} else {
						// get any rule with the same name
						try {
							r2 = RoutingRuleStore.getRuleByName(r.getName());
						} catch (RoutingException e) {
							r2 = null;
						}
						if (r2 != null) {
							// store the ID of this rule into memory
							// and persist that so the incoming ID is 
							// not persisted.
							r.setID(r2.getID());
							// keep the target's last change ID
							r.setLastChangeID(r2.getLastChangeID());
							// do the same kept indexing thing as the above case.
							r.setIndex(r2.getIndex());
						}
					}

					if (r2 == null) { // new rule, so add it
						if(validateRule(r, warnings)) {
							// A new rule is added against the store's current last change ID.
							RoutingRuleStore.add(r, RoutingRuleStore.getLastChangeId());
						}
					} else {
						if(validateRule(r, warnings)) {
							RoutingRuleStore.update(r);
						}
					}
				}
			}
		} catch (Throwable t) {
			if (CMDLINE) {
				t.printStackTrace();
			} else {
				ValuesEmulator.put(ERRS, "rules", createErrorRecord(t));
			}
		}
	}

	public static void installFieldDefs(Vector data, boolean dbop, boolean force,
										boolean print) throws Exception {
		if (data == null) {
			return;
		}

		IData fderrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "flddefs", fderrs);
		String id = null;
		String groupName = null;
		ProfileFieldMetaData pfmd = null, pfmd2 = null;
		ProfileDictionary p_dict = ProfileDictionary.getProfileDictionary();

		// field defs depend on field groups
		Hashtable lookup;
		Hashtable revlookup;

		if (print) {
			System.err.println("\nFIELD DEFINITIONS\n");
		}

		// global try block--if any exceptions are non-local, let 'em go
		Connection conn = null;
		try {
			Short groupID = null;
			int a_groupID;
			String nm;
			int i;

			conn = Datastore.getConnection();
			lookup = LookupStore.getFieldGroups();
			revlookup = reverseHash(LookupStore.getFieldGroups());

			// All field definitions share one try block, so the first failure ends the loop and
			// the remaining definitions are not installed.
			for (i = 0; i < data.size(); i++) {
				pfmd = (ProfileFieldMetaData)data.elementAt(i);
				id = pfmd.getFieldID();
				nm = pfmd.getFieldName();

				if (dbop) {
					// if the fieldId isn't found, look the definition up by table/column
					// or by group and fieldName, and use its fieldId in pfmd so other
					// information can be matched when adding field definition.
					pfmd2 = p_dict.getFieldDefinition(id);
					if (pfmd2 == null) {
						if (pfmd.getTable() != null || pfmd.getColumn() != null) {
							pfmd2 = p_dict.getStandardFieldDefinition(pfmd.getTable(), pfmd.getColumn());
						} else {
							// The incoming group name is looked up in the target's field groups.
							// If the name is missing or unknown, the incoming group ID is used.
							groupID = (pfmd.getGroupName() != null) ? (Short)lookup.get(pfmd.getGroupName()) : null;
							a_groupID = (groupID != null) ? groupID.intValue() : pfmd.getGroupID();
							groupName = pfmd.getGroupName();
							if (groupName != null) {
								pfmd2 = p_dict.getExtendedFieldDefinitionByGrpName(groupName, nm);
							} else {
								// When there is no group name, the lookup key is "Group-ID:"
								// followed by the group number and the field name. For example,
								// group 3 and field "Fax" give the key "Group-ID:3Fax".
								pfmd2 = p_dict.getExtendedFieldDefinition("Group-ID:" + a_groupID + nm);
							}
						}
						if (pfmd2 != null) {
							pfmd.setFieldID(pfmd2.getFieldID());
						}
					}

					// The group is validated after the ID is resolved, so an insert or update
					// carries the target's group ID for that name.
					validateFieldGroup(pfmd, lookup, revlookup);

					if (pfmd2 == null) { // new field definition
						if (print) {
							System.err.println("INSERTING " + id + " (" + nm + ")");
						}
						ProfileFldDefOps.addFieldDefinition(conn, pfmd);

					} else if (force) { // update existing field definition
						if (print) {
							System.err.println("UPDATING  " + pfmd.getFieldID() + " (" + nm + ")");
						}
						ProfileFldDefOps.updateFieldDefinition(conn, pfmd);

					} else { // needed, but cannot update
						if (print) {
							System.err.println("Profile field " + nm + "(" + pfmd.getFieldID() + ") already defined; SKIPPING");
						}
					}
				} else {
					// not performing the import operation, so just
					// print out the key only
					if (print) {
						System.err.println("- (" + id + ")  " + nm);
					}
				}
			}
		} catch (Throwable t) {
			if (t instanceof SQLException) {
				conn = Datastore.handleSQLException(conn, t);
			}
			if (CMDLINE) {
				System.err.print("field definition " + id + ": ");
				t.printStackTrace();
			} else {
				ValuesEmulator.put(fderrs, id, createErrorRecord(t));
			}

		} finally {
			Datastore.releaseConnection(conn);
			// reload the profile dictionary
			ProfileDictionary.init();
		}
	}

	public static void installProfiles(Vector data, boolean dbop, boolean force,
										boolean print) throws Exception {

		if (data == null) {
			return;
		}

		IData perrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "profiles", perrs);

		// the IData needed for user accounts which need to be imported from the import
		// file.
		USERS = IDataFactory.create();

		IData useraccounts = IDataFactory.create();
		ValuesEmulator.put(USERS, "users", useraccounts);

		boolean savedAProfile = false;
		String id = null;
		String inputHubId = null;
		Profile prof = null;
		Profile inputHubProf = null;

		if (print) {
			System.err.println("\nPROFILES\n");
		}

		// global try block--if any exceptions are non-local, let 'em go
		Connection conn = null;
		Hashtable contactTypes = null;
		Hashtable revContactTypes = null;
		Hashtable idTypes = null;
		Hashtable revIdTypes = null;
		Hashtable profileGroups = null;
		Hashtable revProfileGroups = null;

		if (dbop) {
			contactTypes = LookupStore.getContactTypes();
			idTypes = LookupStore.getExternalIDTypes();
			profileGroups = LookupStore.getProfileGroups();
			revContactTypes = reverseHash(LookupStore.getContactTypes());
			revIdTypes = reverseHash(LookupStore.getExternalIDTypes());
			revProfileGroups = reverseHash(LookupStore.getProfileGroups());
		}

		try {
			conn = Datastore.getConnection();
			boolean isInit = false;
			if (data.size() == 1) {
				prof = (Profile)data.elementAt(0);
				// An input holding a single profile with this all-zero partner ID skips hub
				// handling, and is imported as an ordinary profile.
				if ("000000000000000000000000".equals(prof.getCorporation().getPartnerID())) {
					isInit = true;
				}
			}

			if (!isInit) {
				for (int i = 0; i < data.size(); i++) {
					prof = (Profile)data.elementAt(i);
					if (prof.getCorporation().isSelf()) {
						inputHubProf = prof;
						id = inputHubId = inputHubProf.getCorporation().getPartnerID();
						// don't process the hub profile in the standard profile pocessing below.
						data.remove(i);
					}
				}

				if (dbop) {
					if (inputHubProf != null) {
						ProfileSummary sum = null;
						String existingHubID = ProfileStore.getMyID();
						String existingHubName = null;
						if (existingHubID == null) {
							if (print) {
								System.err.println("(hub) " + inputHubId + "  " + inputHubProf.getDisplayName());
							}
							if (print) {
								System.err.println("INSERTING " + inputHubProf.getDisplayName());
							}
							validateProfile(inputHubProf, contactTypes, revContactTypes, idTypes, revIdTypes, profileGroups, revProfileGroups);
							String newHubID = ProfileInsertOps.insertProfile(conn, inputHubProf);
							// Now save any user accounts we found for this profile
							IDataCursor cur = useraccounts.getCursor();
							// The new hub ID is placed into the shared request map, so that
							// createPartnerAccount links each account to the hub.
							ValuesEmulator.put(useraccounts,"partnerID", newHubID);

							Enumeration users = inputHubProf.getUsers();

							String username = null;
							Vector usersV = new Vector();

							if (!CMDLINE) {
								while(users.hasMoreElements()) {
									username = (String) users.nextElement();
									ValuesEmulator.put(useraccounts,"username", username);
									Service.doInvoke("wm.tn.access", "createPartnerAccount", useraccounts);
									IData account = IDataFactory.create();
									IDataCursor icursor = account.getCursor();
									icursor.insertAfter("username", ValuesEmulator.getString(useraccounts,"username"));
									icursor.insertAfter("password", ValuesEmulator.getString(useraccounts,"password"));
									icursor.destroy();
									usersV.addElement(account);
								}
							}

							if (usersV.size() > 0) {
								IData[] accounts = new IData[usersV.size()];
								usersV.copyInto(accounts);
								cur.insertAfter("users", accounts);
							}

							addProfileGroups(inputHubProf, conn, false);
							savedAProfile = true;
						} else {
							// An existing hub is replaced only with force, and only when the
							// incoming hub has the same ID or the same display name; any other
							// case fails the whole profile step.
							if (force) { // update existing ID or try to find it by name.
								if (existingHubID.equals(inputHubId)) {
									validateProfile(inputHubProf, contactTypes, revContactTypes, idTypes, revIdTypes, profileGroups, revProfileGroups);
									updateExistingProfile(inputHubProf, conn, perrs);
									savedAProfile = true;
								} else {
									try {
										sum = ProfileStore.getProfileSummary(existingHubID);
										if (sum != null) {
											existingHubName = sum.getDisplayName();
										}
									} catch(ProfileStoreException e) {
										// ignore - not fatal.
									}
	
									if (existingHubName != null && existingHubName.equals(inputHubProf.getDisplayName())) {
										Corporation corp = inputHubProf.getCorporation();
										if (corp != null) {
											corp.setPartnerID(existingHubID);
										}
										validateProfile(inputHubProf, contactTypes, revContactTypes, idTypes, revIdTypes, profileGroups, revProfileGroups);
										updateExistingProfile(inputHubProf, conn, perrs);
										savedAProfile = true;
									} else {
										throw new Exception(SystemLog2.clientFormat(3, 4029, inputHubProf.getDisplayName(), inputHubId));
									}
								}
							} else {
								throw new Exception(SystemLog2.clientFormat(3, 4279, inputHubProf.getDisplayName(), inputHubId));
							}
						}
						// The hub's delivery services are registered for every hub case that did
						// not throw.
						registerDeliveryServicesInfo(inputHubProf);
					} else {
						// input file doesn't contain the hub - so the hub should exist.
						if (ProfileStore.getMyID() == null) {
							throw new Exception(SystemLog2.clientFormat(3, 4290));
						}
					}
				}
			}

			for (int i = 0; i < data.size(); i++) {
				prof = (Profile)data.elementAt(i);
				id = prof.getCorporation().getPartnerID();
				if (print) {
					System.err.println("(" + i + ") " + id + "  " + prof.getDisplayName());
				}
				if (dbop) {
					ProfileSummary sum = null;
					try {
						sum = ProfileStore.getProfileSummary(id);
						if (sum == null) {
							// search by profile name
							sum = ProfileStore.getProfileSummaryByName(prof.getDisplayName());
							// Use the found ID if found by name
							if (sum != null) {
								id = sum.getProfileID();
								// A profile matched by name takes the target's ID, so the update
								// replaces that profile and does not add another.
								prof.getCorporation().setPartnerID(id);
							}
						}
					} catch(ProfileStoreException e) {
						// ignore - not fatal.
					}

					if (sum == null) { // new profile, so insert it
						if (print) {
							System.err.println("INSERTING " + prof.getDisplayName());
						}
						validateProfile(prof, contactTypes, revContactTypes, idTypes, revIdTypes, profileGroups, revProfileGroups);
						String newPID = ProfileInsertOps.insertProfile(conn, prof);
						// Now save any user accounts we found for this profile
						IData userIData = IDataFactory.create();
						IDataCursor cur = useraccounts.getCursor();
						// partnerID and callFrom are written into useraccounts and into userIData,
						// with which the service is invoked.
						ValuesEmulator.put(useraccounts,"partnerID", newPID);
						ValuesEmulator.put(useraccounts,"callFrom", "import");
						ValuesEmulator.put(userIData,"partnerID", newPID);
						ValuesEmulator.put(userIData,"callFrom", "import");
						Enumeration users = prof.getUsers();
						String username = null;
						Vector usersV = new Vector();
						if (!CMDLINE) {
							while(users.hasMoreElements()) {
								username = (String)users.nextElement();
								ValuesEmulator.put(userIData,"username", username);
								Service.doInvoke("wm.tn.access", "createPartnerAccount", userIData);
								IData account = IDataFactory.create();
								IDataCursor icursor = account.getCursor();
								icursor.insertAfter("username", ValuesEmulator.getString(userIData,"username"));
								icursor.insertAfter("password", ValuesEmulator.getString(userIData,"password"));
								icursor.destroy();
								usersV.addElement(account);
							}
						}

						if (usersV.size() > 0) {
							IData[] accounts = new IData[usersV.size()];
							usersV.copyInto(accounts);
							cur.insertAfter("users", accounts);
						}

						addProfileGroups(prof, conn, false);

						savedAProfile = true;
					} else if (force) { // out with the old, in with the new
						if (print) {
							System.err.println("    UPDATING  " + prof.getDisplayName());
						}
						validateProfile(prof, contactTypes, revContactTypes, idTypes, revIdTypes, profileGroups, revProfileGroups);
						updateExistingProfile(prof, conn, perrs);
						savedAProfile = true;
					} else { // needed, but cannot update
						if (print) {
							System.err.println("    Partner " + prof.getDisplayName() + " already defined; SKIPPING");
						}
					}
				}
				// Delivery services are registered even for skipped profiles and in dry runs.
				registerDeliveryServicesInfo(prof);
			}

			// if we changed anything, go ahead and notify cluster..
			if (savedAProfile) {
				// Cluster members are notified and the summary and ID caches are refreshed only
				// when at least one profile was written.
				ClusterSyncUtil.notifyChange(5, null);
				ClusterSyncUtil.notifyChange(24, null);
				ProfileStore.refreshSummaries();
				ProfileStore.refreshIDMap();
			}
			// end - savedAProfile == true
		} catch (Throwable t) {
			SQLWrappers.rollback(conn);
			// don't need the stacktrace if we failed on the initial profile 
			// We'll put the message into the error and throw exception.
			if (SystemLog2.clientFormat(3, 4290).equals(t.getMessage())) {
				throw (Exception) t;
			}
			if (t instanceof SQLException) {
				conn = Datastore.handleSQLException(conn, t);
			}
			if (CMDLINE) {
				System.err.print("profile " + id + ": ");
				t.printStackTrace();
			} else {
				ValuesEmulator.put(perrs, id, createErrorRecord(t));
			}

		} finally {
			if (conn != null) { // resource leak
				// set autocommit so the connection can be reused.
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	/**
	 * Register the delivery services with server.
	 * @param profile
	 */
	public static void registerDeliveryServicesInfo(Profile profile) {
		Enumeration dests = null;
		 dests = profile.getDestinations();

		if (dests != null) {
			while (dests.hasMoreElements()) {
				Destination dest = (Destination)dests.nextElement();
				//Register the service in the server.
				try {
					ServiceMgr serviceMgr = ServiceMgr.create();
					// A service is registered only when the protocol is not yet known and both the
					// interface and the service name are present. A failure is logged and does not
					// stop the remaining destinations.
					if (!(serviceMgr.serviceRegistered(dest.getProtocol())) &&
						dest.getB2BIfc() != null && dest.getB2BSvc() != null) {
						serviceMgr.registerService(dest.getProtocol(),
										           dest.getB2BIfc(),
										           dest.getB2BSvc(), 
										           false);
					}
				} catch (DeliveryException e) {
					SystemLog2.logInfo(5,
						1055, dest.getProtocol(),
						e.getLocalizedMessage());
				}
			}
		}
	}

	private static void updateExistingProfile(Profile prof, Connection conn, IData perrs) throws SQLException {
		String partnerID = prof.getCorporation().getPartnerID();

		// This should take care of users also so that we don't have orphan user accounts
		// We want the delete and update to happen in the same transaction.  Hence the use with conn
		// set commit to false for now.
		conn.setAutoCommit(false);
		try {
                ProfileStore.deleteProfile(partnerID, true, true, conn);
                String[] orphanUsers = ProfileUserOps.getOrphanUsersForPartner(partnerID);
                ProfileUserOps.deleteUsersForPartner(partnerID);
                if( orphanUsers != null ) {
                	for( int i=0; i < orphanUsers.length; i++ ) {
                		String username = orphanUsers[i];
                		// For each orphaned user, the current user is switched to the
                		// Administrator account to delete that user, and then switched back. The
                		// switch back is done in a finally block.
                		User usrCurr = InvokeState.getCurrentUser();
		                User usrAdmin = UserManager.getUser("Administrator");
		                InvokeState.setCurrentUser(usrAdmin);
		                try {
		                	UserManager.deleteUser(username);
		                	SystemLog2.logInfo(3, 
					4057, username);
		                } finally {
		                	InvokeState.setCurrentUser(usrCurr);
		                }
                	}
                }
                // The first commit makes the profile replacement final before any account is
                // created, so an account failure later on cannot undo it.
                ProfileStore.updateDeletedProfile(prof, conn);
				conn.commit();

			IData useraccounts = IDataFactory.create();
            IDataCursor cur = useraccounts.getCursor();
			ValuesEmulator.put(useraccounts,"partnerID", partnerID);
	
			Enumeration users = prof.getUsers();
		
			String username = null;
			Vector usersV = new Vector();
			if (!CMDLINE) {
				while(users.hasMoreElements()) {
					username = (String) users.nextElement();
					ValuesEmulator.put(useraccounts,"username", username);
					Service.doInvoke("wm.tn.access", "createPartnerAccount", useraccounts);
					IData account = IDataFactory.create();
					IDataCursor icursor = account.getCursor();
					icursor.insertAfter("username", ValuesEmulator.getString(useraccounts,"username"));
					icursor.insertAfter("password", ValuesEmulator.getString(useraccounts,"password"));	
					icursor.destroy();
					usersV.addElement(account);
				}
			}

			if (usersV.size() > 0) {
				IData[] accounts = new IData[usersV.size()];
				usersV.copyInto(accounts);
				cur.insertAfter("users", accounts);
			}

			// commit again.
				conn.commit();
		} catch (Throwable t) {
			// A failure is recorded under the partner ID and is not thrown again, so the caller
			// still counts the profile as saved.
			conn.rollback();
			if (CMDLINE) {
				System.err.print("profile " + partnerID + ": ");
				t.printStackTrace();
			} else {
				ValuesEmulator.put(perrs, partnerID, createErrorRecord(t));
			}
		}
	}

	public static void installExtflds(Vector data, boolean dbop, boolean force, 
										boolean print) throws Exception {

		if (data == null) {
			return;
		}

		IData perrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "extflds", perrs);

		String id = null, name = null, groupName = null;
		ExtendedProfileField fld = null;
		ProfileDictionary p_dict = ProfileDictionary.getProfileDictionary();

		if (print) {
			System.err.println("\nEXTENDED FIELDS\n");
		}

		// global try block--if any exceptions are non-local, let 'em go
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			for (int i = 0; i < data.size(); i++) {
				try {
					fld = (ExtendedProfileField)data.elementAt(i);

					id = fld.getMetaData().getFieldID();
					name = fld.getMetaData().getFieldName();

					int groupID = fld.getMetaData().getGroupID();
					groupName = fld.getMetaData().getGroupName();

					if (print) {
						System.err.println("(" + i + ") " + id + "  " + name);
					}
					if (dbop) {
						// if the partner ID isn't found, map from partner display name
						// to partner ID (and throw an exception if partner doesn't exist)
						String partnerID = fld.getPartnerID();
						ProfileSummary sum = ProfileStore.getProfileSummary(partnerID);
						if (sum == null) {
							// When the partner cannot be found by ID, it is resolved by display
							// name; if neither matches, the field fails.
							sum = ProfileStore.getProfileSummaryByName(
									fld.getPartnerDisplayName());
							if (sum == null) {
								throw new Exception(SystemLog2.clientFormat(3, 4252, 
										name, fld.getPartnerDisplayName()));
							}
							partnerID = sum.getProfileID();
						}

						// find the field definition by ID, else by group and name,
						// and map the external id to the internal id
						ProfileFieldMetaData pfmd = p_dict.getFieldDefinition(id);
						if (pfmd == null) {
							if (groupName != null) {
								pfmd = p_dict.getExtendedFieldDefinitionByGrpName(groupName, name);
							} else {
								pfmd = p_dict.getExtendedFieldDefinition("Group-ID:" + groupID + name);
							}
							if (pfmd == null) {
								if (groupName != null) {
									throw new Exception(SystemLog2.clientFormat(3, 4464, name, groupName));
								} else {
									throw new Exception(SystemLog2.clientFormat(3, 4464, name, groupID));
								}
							} else {
								// The field takes the target's field ID before it is stored, so it
								// is linked to the existing definition.
								fld.getMetaData().setFieldID(pfmd.getFieldID());
							}
						}

						ExtendedProfileField extPF =
							ProfileFldOps.getExtendedField(conn, partnerID, name);
						// A returned field that has no partner ID counts as absent and is
						// inserted.
						if (extPF == null || (extPF != null && extPF.getPartnerID() == null)) { // new field, so insert
							if (print) {
								System.err.println("INSERTING " + name + " for partner " + sum.getDisplayName());
							}
							ProfileFldOps.addExtendedField(conn, partnerID, fld);
						} else if (force) { // out with the old, in with the new
							if (print) {
								System.err.println("    UPDATING  " + name + " for partner " + sum.getDisplayName());
							}
							ProfileFldOps.updateExtendedField(conn, fld);
						} else { // needed, but cannot update
							if (print) {
								System.err.println("    Partner " + sum.getDisplayName() + " already has a value for Field " + name + "; SKIPPING");
							}
						}
					}
				} catch (Throwable t) {
					// record the error and carry on with the remaining fields
					if (CMDLINE) {
						System.err.print("field " + name + " (" + id + "): ");
						t.printStackTrace();
					} else {
						ValuesEmulator.put(perrs, id, createErrorRecord(t));
					}
				}
			}
		} catch (Throwable t) {
			SQLWrappers.rollback(conn);

			// exception always non-local
			if (t instanceof SQLException) {
				conn = Datastore.handleSQLException(conn, t);
			}
			if (CMDLINE) {
				System.err.print("field " + name + " (" + id + "): ");
				t.printStackTrace();
			} else {
				ValuesEmulator.put(perrs, id, createErrorRecord(t));
			}

		} finally {
			if (conn != null) { // resource leak
				// set autocommit so the connection can be reused.
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	/**
	* Imports an IData whose contents are the supported ID Type mappings,
	* keyed by their ID Type name. The ID Type code is the actual value of an
	* association defined in this map.
	*
	* @param data        IData whose contents are ID Types keyed by their
	*                    name and the integer code used as a value for the
	*                    ID type.
	* @param dbop        actually perform datastore operations, or
	*                    merely parse the incoming data?
	* @param force       not used; existing ID Types are never overwritten.
	* @param print       print an informative message indicating
	*                    each ID Type being inserted
	*                    and the ID Type name.
	*/
	public static void installIdTypes(IData data, boolean dbop, boolean force,
									boolean print) throws Exception {
		if (data == null) {
			return;
		}

		// all error logging should be done by methods which insert
		// data (ideally at the lowest level); but using
		// installFieldDefs as a model, we'll use a local
		// variable to hold each top-level error
		IData idterrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "idTypes", idterrs);

		if (print) {
			System.err.println("\nID TYPES\n");
		}

		IDataCursor dataC = data.getCursor();
		Hashtable lookup = null;
		Hashtable revlookup = null;
		String newS = null;

		try {
			if (dbop) {
				lookup = LookupStore.getExternalIDTypes();
				revlookup = reverseHash(LookupStore.getExternalIDTypes());
			}

			while (dataC.next()) {
				try {
					// existing lookup/id associations are not overwritten
					if (dbop) {
						newS = dataC.getKey();
						// Incoming ID type codes are Integers, and the reverse map is keyed by
						// their string form.
						Integer newI = (Integer)dataC.getValue();
						Integer oldI = (Integer)lookup.get(newS);
						String oldS = (String)revlookup.get(newI.toString());

						// Only names that are unknown in the target are inserted. When the
						// incoming code is already taken by another name, the type is inserted
						// without a code, so a new code is assigned instead of a clash.
						if (oldI == null) { // None existing in database
							if (oldS == null) {  // totally new definition to insert
								if (print) {
									System.err.println("INSERTING " + newI + " ==> " + newS);
								}
								// The first argument selects the lookup table: 1 for ID types
								// here, 0 for contact types, and 2 for binary types.
								Lookup.addLookupType(1, newI, newS);
							} else {
								if (print) {
									System.err.println("INSERTING ==> " + newS);
								}
								Lookup.addLookupType(1, null, newS);
							}
						}
					} else {
						// not performing the import operation, so just
						// print out the key only
						if (print) {
							System.err.println("- " + (Integer)dataC.getValue() + ": " + dataC.getKey());
						}
					}
				} catch (Throwable t) {
					if (CMDLINE) {
						System.err.print("idType " + newS + ": ");
						t.printStackTrace();
					} else {
						ValuesEmulator.put(idterrs, newS, createErrorRecord(t));
					}
				}
			}
		} finally {
			dataC.destroy();
			// Reload the lookups
			LookupStore.forceRefresh();
		}
	}

	public static void installContactTypes(IData data, boolean dbop, boolean force,
											boolean print) throws Exception {
		if (data == null) {
			return;
		}

		// all error logging should be done by methods which insert
		// data (ideally at the lowest level); but using
		// installFieldDefs as a model, we'll use a local
		// variable to hold each top-level error
		IData cterrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "contactTypes", cterrs);

		if (print) {
			System.err.println("\nCONTACT TYPES\n");
		}

		IDataCursor dataC = data.getCursor();
		Hashtable lookup = null;
		Hashtable revlookup = null;
		String newS = null;
		try {
			if (dbop) {
				lookup = LookupStore.getContactTypes();
				revlookup = reverseHash(LookupStore.getContactTypes());
			}
			// Unlike ID types, contact types have no per-entry try, so one failure stops the rest
			// of this section.
			while (dataC.next()) {
				// existing lookup/id associations are not overwritten
				if (dbop) {
					newS = dataC.getKey();
					Integer newI = (Integer)dataC.getValue();
					Integer oldI = (Integer)lookup.get(newS);
					String oldS = (String)revlookup.get(newI.toString());

					if (oldI == null) { // None existing in database
						if (oldS == null) {  // totally new definition to insert
							if (print) {
								System.err.println("INSERTING " + newI + " ==> " + newS);
							}
							Lookup.addLookupType(0, newI, newS);
						} else {
							if (print) {
								System.err.println("INSERTING ==> " + newS);
							}
							Lookup.addLookupType(0, null, newS);
						}
					}
				} else {
					// not performing the import operation, so just
					// print out the key only
					if (print) {
						System.err.println("- " + (Integer)dataC.getValue() + ": " + dataC.getKey());
					}
				}
			}
		} catch (Throwable t) {
			if (CMDLINE) {
				System.err.print("contactType " + newS + ": ");
				t.printStackTrace();
			} else {
				ValuesEmulator.put(cterrs, newS, createErrorRecord(t));
			}
		} finally {
			dataC.destroy();
			// Reload the lookups
			LookupStore.forceRefresh();
		}
	}

	public static void installBinaryTypes(IData data, boolean dbop, boolean force,
											boolean print) throws Exception {
		if (data == null) {
			return;
		}

		// all error logging should be done by methods which insert
		// data (ideally at the lowest level); but using
		// installFieldDefs as a model, we'll use a local
		// variable to hold each top-level error
		IData bterrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "binaryTypes", bterrs);

		if (print) {
			System.err.println("\nBINARY TYPES\n");
		}

		IDataCursor dataC = data.getCursor();
		Hashtable lookup = null;
		Hashtable revlookup = null;
		String newS = null;
		try {
			if (dbop) {
				lookup = LookupStore.getBinaryTypes();
				revlookup = reverseHash(LookupStore.getBinaryTypes());
			}
			while (dataC.next()) {
				// existing lookup/id associations are not overwritten
				if (dbop) {
					newS = dataC.getKey();
					Integer newI = (Integer)dataC.getValue();
					Integer oldI = (Integer)lookup.get(newS);
					String oldS = (String)revlookup.get(newI.toString());

					if (oldI == null) { // None existing in database
						if (oldS == null) {  // totally new definition to insert
							if (print) {
								System.err.println("INSERTING " + newI + " ==> " + newS);
							}
							Lookup.addLookupType(2, newI, newS);
						} else {
							if (print) {
								System.err.println("INSERTING ==> " + newS);
							}
							Lookup.addLookupType(2, null, newS);
						}
					}
				} else {
					// not performing the import operation, so just
					// print out the key only
					if (print) {
						System.err.println("- " + (Integer)dataC.getValue() + ": " + dataC.getKey());
					}
				}
			}
		} catch (Throwable t) {
			if (CMDLINE) {
				System.err.print("binaryType " + newS + ": ");
				t.printStackTrace();
			} else {
				ValuesEmulator.put(bterrs, newS, createErrorRecord(t));
			}
		} finally {
			dataC.destroy();
			// Reload the lookups
			LookupStore.forceRefresh();
		}
	}

	public static void installFieldGroups(IData data, boolean dbop, boolean force,
														boolean print) throws Exception {
		if (data == null) {
			return;
		}

		// all error logging should be done by methods which insert
		// data (ideally at the lowest level); but using
		// installFieldDefs as a model, we'll use a local
		// variable to hold each top-level error
		IData fgerrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "fldgrps", fgerrs);

		if (print) {
			System.err.println("\nFIELD GROUPS\n");
		}

		IDataCursor dataC = data.getCursor();
		Hashtable lookup = null;
		Hashtable revlookup = null;
		String newS = null;

		try {

			if (dbop) {
				lookup = LookupStore.getFieldGroups();
				revlookup = reverseHash(LookupStore.getFieldGroups());
			}

			while (dataC.next()) {
				// existing lookup/id associations are not overwritten
				if (dbop) {
					newS = dataC.getKey();
					// Field group codes are Shorts, unlike the Integer codes of the other lookup
					// tables.
					Short newI = (Short)dataC.getValue();
					Short oldI = (Short)lookup.get(newS);
					String oldS = (String)revlookup.get(newI.toString());

					if (oldI == null) { // None existing in database
						if (oldS == null) {  // totally new definition to insert
							if (print) {
								System.err.println("INSERTING " + newI + " ==> " + newS);
							}
							Lookup.addGroup(newI.shortValue(), newS);
						} else {
							if (print) {
								System.err.println("INSERTING ==> " + newS);
							}
							Lookup.addGroup(newS);
						}
					}
				} else {
					// not performing the import operation, so just
					// print out the key only
					if (print) {
						System.err.println("- " + (Short)dataC.getValue() + ": " + dataC.getKey());
					}
				}
			}
		} catch (Throwable t) {
			if (CMDLINE) {
				System.err.print("fieldGroup " + newS + ": ");
				t.printStackTrace();
			} else {
				ValuesEmulator.put(fgerrs, newS, createErrorRecord(t));
			}
		} finally {
			dataC.destroy();
			// Reload the lookups
			LookupStore.forceRefresh();
		}
	}

	public static void installProfileGroups(IData data, boolean dbop, boolean force,
														boolean print) throws Exception {
		if (data == null) {
			return;
		}

		IData gterrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "profileGroups", gterrs);

		if (print) {
			System.err.println("\nPROFILE GROUPS\n");
		}

		IDataCursor dataC = data.getCursor();
		Hashtable lookup = null;
		Hashtable revlookup = null;
		String newS = null;
		String oldI = null;
		String oldS = null;

		try {
			if (dbop) {
				lookup = LookupStore.getProfileGroups();
				revlookup = reverseHash(LookupStore.getProfileGroups());
			}

			while (dataC.next()) {
				// existing lookup/id associations are not overwritten
				if (dbop) {
					newS = dataC.getKey(); // The Group Name
					String newI = (String)dataC.getValue();	// The Group ID
					// Profile group IDs are Strings, so the reverse lookup uses the value
					// directly.
					oldS = (String)revlookup.get(newI);	
					oldI = (String)lookup.get(newS);

					if (oldI == null) { // Group Name does NOT exist in the database
						if (oldS == null) {  // totally new definition to insert into DB
							if (print) {
								System.err.println("INSERTING " + newI + " ==> " + newS);
							}
							Lookup.addProfileGroup(newI, newS);
						} else {
							if (print) {
								System.err.println("INSERTING ==> " + newS);
							}
							Lookup.addProfileGroup(null, newS);
						}
					}
				} else {
					// not performing the import operation, so just
					// print out the key only
					if (print) {
						System.err.println("- " + (String)dataC.getValue() + ": " + dataC.getKey());
					}
				}
			}
		} catch (Throwable t) {
			if (CMDLINE) {
				System.err.print("profileGroup " + newS + ": ");
				t.printStackTrace();
			} else {
				ValuesEmulator.put(gterrs, newS, createErrorRecord(t));
			}
		} finally {
			dataC.destroy();
			// Reload the lookups
			LookupStore.forceRefresh();
		}
	}

	public static void installQueues(IData data, boolean dbop, boolean force,
														boolean print) throws Exception {
		if (data == null) {
			return;
		}

		IData qerrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "queues", qerrs);

		IDataCursor cur = data.getCursor();

		if (print) {
			System.err.println("\nQUEUES\n");
		}

		// global try block--if any exceptions are non-local, let 'em go
		Connection conn = null;
		String nm = null;
		try {
			IData qdata = null;
			DeliveryQueue q = null;
			conn = Datastore.getConnection();
			DeliveryQueue priorQueue;
			String priorState, newState;
			boolean savedInsert;
			boolean savedUpdate;
			while(cur.next()) {
				qdata = (IData)cur.getValue();
				q = new DeliveryQueue();
				q.setIData(qdata);

				nm = q.getQueueName();
				// For a private queue, the name is a partner ID, and validation may change it to
				// the target's ID for the same display name, so the name is read again.
				if ("private".equals(q.getQueueType())) {
					validatePrivateQueue(q);
					nm = q.getQueueName();
				}

				if (dbop) {
					savedInsert = false;
					savedUpdate = false;
					priorQueue = QueueOperations.selectByName(nm);
					priorState = null;
					newState = null;
					if (priorQueue != null) {
						priorState = priorQueue.getState();
					}
					newState = q.getState();
					if (priorQueue == null) { // new queue, so insert
						if (print) {
							System.err.println("INSERTING " + nm);
						}
						QueueOperations.insert(conn, q);
						savedInsert = true;
					} else if (force) { // out with the old, in with the new
						if (print) {
							System.err.println("UPDATING  " + nm);
						}
						QueueOperations.update(conn, q);
						savedUpdate = true;
					} else { // needed, but cannot update
						if (print) {
							System.err.println("Delivery queue " + nm + " already defined; SKIPPING");
						}
						// A skipped queue leaves its schedule unchanged.
						continue;
					}

					if (savedInsert) {
						String qState = q.getState();
						// A newly inserted queue is scheduled only when it is enabled or draining.
						if ("enabled".equalsIgnoreCase(qState) || "draining".equalsIgnoreCase(qState)) {
							QueuingUtils.scheduleDelivery(q, 0);
						}
					} else if (savedUpdate) {
						// Schedule changes depend on the state change: going from active to
						// suspended or disabled uses 3, going from inactive to active uses 4 or 0
						// depending on whether a schedule already exists, and staying active uses
						// 1.
						if (("enabled".equalsIgnoreCase(priorState) || 
							"draining".equalsIgnoreCase(priorState)) && 
							("suspended".equalsIgnoreCase(newState) || 
							"disabled".equalsIgnoreCase(newState))) {
							QueuingUtils.scheduleDelivery(q, 3);
						} else if (("suspended".equalsIgnoreCase(priorState) ||
							"disabled".equalsIgnoreCase(priorState)) && 
							("enabled".equalsIgnoreCase(newState) || 
							"draining".equalsIgnoreCase(newState))) {
							QueuingUtils.validateSchedule(q);
							if (QueuingUtils.scheduled(nm)) {
								QueuingUtils.scheduleDelivery(q, 4);
							} else {
								QueuingUtils.scheduleDelivery(q, 0);
							}
						} else if (("enabled".equalsIgnoreCase(priorState) ||
							"draining".equalsIgnoreCase(priorState)) &&
							("enabled".equalsIgnoreCase(newState) ||
							"draining".equalsIgnoreCase(newState))) {
								QueuingUtils.validateSchedule(q);
								QueuingUtils.scheduleDelivery(q, 1);
						}
					}
				} else {
					// not performing the import operation, so just
					// print out the key only
					if (print) {
						System.err.println("- " + nm);
					}
				}
			}
		} catch (Throwable t) {
			// exception always non-local
			if (t instanceof SQLException) {
				conn = Datastore.handleSQLException(conn, t);
			}
			if (CMDLINE) {
				System.err.print("queue " + nm + ": ");
				t.printStackTrace();
			} else {
				ValuesEmulator.put(qerrs, nm, createErrorRecord(t));
			}
		} finally {
			Datastore.releaseConnection(conn);
			if (cur != null) {
				cur.destroy();
			}
		}
	}

	public static void installArchSvcs(Vector data, boolean dbop, boolean force, boolean print) throws Exception {
		if ((data == null) || (data.size() == 0) || (dbop != true)) {
			return;
		}
		IData warnings = IDataFactory.create();
		ValuesEmulator.put(WARNINGS, "archSvcs", warnings);
		try {
			if (print) {
				System.err.println("\nInstall Archive Scheuled Services");
			}
			Enumeration elems = data.elements();
			ScheduledArchivalService archSvc = null;
			ScheduledArchivalService priorArchSvc;
			String priorState, newState;
			while (elems.hasMoreElements()) {
				archSvc = (ScheduledArchivalService) elems.nextElement();
				priorArchSvc = ScheduledArchivalOperations.selectByName(archSvc.getName());
				// Archive services are inserted or updated with no force check, and
				// validateArchSvc is not called for them.
				if (priorArchSvc == null) {
					ScheduledArchivalOperations.insert(archSvc);
					String qState = archSvc.getState();
					if ("enabled".equals(qState)) {
						ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 0);
					}
				} else {
					priorState = priorArchSvc.getState();
					newState = archSvc.getState();
					if ("enabled".equals(priorState) && "suspended".equals(newState)) {
						ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 3);
					} else if ("suspended".equals(priorState) && "enabled".equals(newState)) {
						ScheduledArchivingUtils.validateSchedule(archSvc);
						if (ScheduledArchivingUtils.scheduled(archSvc.getName())) {
							ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 4);
						} else {
							ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 0);
						}
					} else if ("enabled".equals(priorState) && "enabled".equals(newState)) {
						// confirm the schedule is valid and go ahead with the update.
						ScheduledArchivingUtils.validateSchedule(archSvc);
						ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 1);
					}
					// The update always runs after any rescheduling, including when the state has
					// not changed.
					ScheduledArchivalOperations.update(archSvc);
				}
				if (print) {
					System.err.println("- (senderID=" + archSvc.getSenderID() + " receiverID=" + archSvc.getReceiverID() + " archiveScheduledServceName=" + archSvc.getName() + ")");
				}
			}
		} catch (Throwable t) {
			if (CMDLINE) {
				t.printStackTrace();  
			} else {
				ValuesEmulator.put(ERRS, "archSvcs", createErrorRecord(t));
			}
		}
	}
    
	/**
	* Installs a Vector containing TPA objects.
	*
	* @param dbop                 flag indicating whether the database
	*                             should actually be updated with the
	*                             incoming TPA data.
	* @param force                flag indicating whether existing TPA's
	*                             should be replaced.
	* @param print                print messages in conjunction with db
	*                             operations.
	*/
	public static void installTPAs(Vector data, boolean dbop, boolean force,
														boolean print) throws Exception {
		if ((data == null) || (data.size() == 0) || (dbop != true)) {
			return;
		}

		IData warnings = IDataFactory.create();
		ValuesEmulator.put(WARNINGS, "tpas", warnings);

		TPA tpa = null;
		IData errors = IDataFactory.create();
		if (print) {
			System.err.println("\nInstall TPAS");
		}

		Enumeration elems = data.elements();
		while (elems.hasMoreElements()) {
			try {
				tpa = (TPA) elems.nextElement();
				validateTPA(tpa, warnings);
				// TPAStore.current() is called before every import; its return value is ignored.
				TPAStore.current();
				TPAStore.importTPA(tpa, force);
				if (print) {
					System.err.println("- (senderID=" + tpa.getSenderID() +
									" receiverID=" + tpa.getReceiverID() +
									" agreementID=" + tpa.getAgreementID() +
									")");
				}
			} catch (Throwable t) {
				if (CMDLINE) {
					// If the cast on the first line fails, tpa still holds the previous element or
					// null, so these messages can name the wrong agreement or throw.
					System.out.println("TPA " + tpa.getAgreementID() + " could not be imported. See reason below.");
					System.out.println("Message - " + t.getMessage());
					t.printStackTrace(); 
				} else {
					ValuesEmulator.put(errors, tpa.getAgreementID(), createErrorRecord(t));
				}
			}
		}
		// Errors are gathered in a local map and attached only after the loop, so TPA errors are
		// not in ERRS while the TPAs are being imported.
		ValuesEmulator.put(ERRS, "tpas", errors);
	}

    
	public static void installSecurities(IData data, boolean dbop, boolean force,
														boolean print) throws Exception {
		if (data == null) {
			return;
		}
		
		IData perrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "securities", perrs);
		
		IData warnings = IDataFactory.create();
		ValuesEmulator.put(WARNINGS, "securities", warnings);
		
		IDataCursor cSecurity = data.getCursor();
		IData ptnrData = null;
		Hashtable ptnrSec = null;
		String partnerID = " ";

		if (print) {
			System.err.println("\nSECURITIES INFO\n");
		}
		
		try {
			// Validation runs on all partners first and may rename keys in data to the target's
			// partner IDs. An exception from it ends the whole section.
			validateSecurities(data, warnings);
			while (cSecurity.next()) {
				try {
					partnerID = cSecurity.getKey();
					// The cursor is moved to the first entry with this key before the value is
					// read through ValuesEmulator.
					if (cSecurity.first(partnerID)) {
						ptnrData = (IData)ValuesEmulator.get(data, partnerID);
						if (ptnrData != null){
							ptnrSec = (Hashtable)ValuesEmulator.get(ptnrData, "data");
						} else {
							ptnrSec = null;
						}
						if (ptnrSec == null)
							continue;
							
						if (print) {
							System.err.println("security data for (" + partnerID + ")");
						}
						if (dbop) {
							// DB Operation will occur only if the partner is already present
							ProfileSummary ps;
							// Certificates are stored only for partners that already exist in the
							// target.
							ps = ProfileStore.getProfileSummary(partnerID);
							if (ps == null) {
								throw new Exception(SystemLog2.clientFormat(3,4281, partnerID));
							}

							CertUtil.setCertDataForPartner(ptnrSec, partnerID, false, true, force);
						}
					}
				} catch (Throwable t) {
					if (CMDLINE) {
						System.err.print("security data for (" + partnerID + "): ");
						t.printStackTrace();
					} else {
						ValuesEmulator.put(perrs, partnerID, createErrorRecord(t));
					}
				}
			}
		} catch (Throwable t) {
			if (CMDLINE) {
				System.err.print("security data for (" + partnerID + "): ");
				t.printStackTrace();
			} else {
				ValuesEmulator.put(perrs, partnerID, createErrorRecord(t));
			}
		}

	}
	
	/**
	* Command-line entry point.
	*/
	public static void main(String[] args) throws Exception {
		CMDLINE = true;
		Object o;
		
		StringBuffer filepath = new StringBuffer();
		// args[0] is the server root directory, and the log file is named after the current time
		// in milliseconds.
		filepath.append(args[0]).append("/logs/").append("Import"+System.currentTimeMillis()+".log");
		fw = new FileWriter(new File(filepath.toString()));
		// The writer opened on the line above is replaced by one that appends to a file in the
		// working directory, and the first writer is never closed.
		fw = new FileWriter(new File("Import"+System.currentTimeMillis()+".log"),true);
		// Fewer than four arguments prints usage and exits; args[0] and the log files are used
		// before this check.
		if (args.length < 4) {
			System.err.println("Usage: tnimport INFILE OPTIONS\n\n"
								+ "  INFILE is one of the following:\n"
								+ "    -bin <binfile> (imports from binary file)\n"
								+ "    -xml <xmlfile> (imports from xml file)\n\n"
								+ "  OPTIONS are among the following:\n"
								+ "    -db (actually write data to datastore)\n"
								+ "    -force\n"
								+ "       Applies to inserting ID'd data only (attributes,\n"
								+ "       types, profile field defs, profiles, tpas).  If an item\n"
								+ "       exists in the database with the same ID, overwrite\n"
								+ "       it (default is to fail).\n"
								+ "    -replaceRulelist\n"
								+ "       Applies only to inserting routing rules.  By default,\n"
								+ "       imported routing rules COMPLETELY REPLACE the rules\n"
								+ "       in the system datastore.  With this option, the new\n"
								+ "       rules are appended to the end of the existing list.\n"
								+ "  PROFILEID is the internal profile ID of the partner who is importing\n"
								+ "  saved queries/binary types.\n"
								);
			System.err.println();
			System.err.println("The type file should be a persisted IData, as per the tnexport" +
							"\nutility.\n\nRunning without the '-db' option will simply load and" +
							"\nprint the data in your file (useful for testing).  With the" +
							"\n'-db' option specified, this program will attempt to insert" +
							"\nyour data into the datastore.");
			System.exit(0);
		}

		boolean bin = args[1].equals("-bin");
		String  fname = args[2];
		boolean force = false, replaceRuleList = false;
		boolean dbop = false;
		// Options are read from args[3] onward. Because the last argument is also taken as the
		// profile ID, a profile ID equal to an option name is read as both.
		for (int i = 3; i < args.length; i++) {
			if (args[i].equals("-db")) {
				dbop = true;
				continue;
			}
			if (args[i].equals("-replaceRulelist")) {
				replaceRuleList = true;
				continue;
			}
			if (args[i].equals("-bin")) {
				bin = true;
				continue;
			}
			if (args[i].equals("-force")) {
				force = true;
				continue;
			}
		}

		profileID = args[args.length - 1];
		System.out.println("Profile ID is "+profileID);
		System.err.println("*** reading data from " + (bin ? "BIN" : "XML") + " file " + fname);
		// the caches are made from the server's cache configuration, as in data.Import
		EHCacheManager.enableExportUtil(true, args[0]);
		Embedded.init(new File(args[0]));
		System.err.println("*** initializing DB connection");

		// initialize several caches just in case any methods we call
		// ask for them instead of refreshing
		BizDocAttributeStore.fillCache(true);
		BizDocTypeStore.fillCache(true);
		RoutingRuleStore.load();
		ProfileStore.quietGetProfileStore();
		filepath = new StringBuffer();
		// A file name that contains a path separator is used as given; a bare name is resolved
		// under packages/WmTN/bin of the server root.
		if ((fname.indexOf('/') != -1) || (fname.indexOf('\\') != -1)) {
			filepath.append(fname);
		} else {
			filepath.append(args[0]).append("/packages/WmTN/bin/").append(fname);	
		}
		// read the file and try to perform the import
		File f = new File(filepath.toString());
		IDataCoder xcoder = null;
		if (bin) {
			o = new IDataBinCoder();
		} else {
			o = new IDataXMLCoder();
		}
		IData data = ((IDataCoder)o).readFromFile(f);

		// The command line can choose only REPLACE_LIST or one-by-one rule import; there is no
		// option for append.
		installData(data, dbop, force, replaceRuleList ? REPLACE_RULE_LIST : null, true);
		fw.write(data.toString());
		fw.close();
	}

    public static void installImportedQueries(byte[] data, boolean dbop, boolean force,
												boolean print) throws Exception {
        if (data == null) {
            return;
        }

        // all error logging should be done by methods which insert
        // data (ideally at the lowest level); but using
        // installFieldDefs as a model, we'll use a local
        // variable to hold each top-level error
        IData bterrs = IDataFactory.create();
        ValuesEmulator.put(ERRS, "importQueries", bterrs);
		
		// Outside the command line, queries are stored for the local hub profile, not for the ID
		// passed on the command line.
		if ( !CMDLINE ) {
			profileID = ProfileStore.getMyID();
		}
		byte[] queries = Lookup.getStoredQueries(8, profileID);
		IData importedQueries = IDataCodingUtil.binDecode(data);

		if (print) {
			System.err.println("\nImporting Queries\n");
		}

		try {
			IData domesticQueries;
			IData grandQueries;
			if (dbop == true) {
				if (queries != null) {
					domesticQueries = IDataCodingUtil.binDecode(queries);	
					grandQueries = mergeQueries(domesticQueries, importedQueries, profileID, force);
				} else {
					grandQueries = importedQueries;
				}
				if (print) {
					DebugUtil.printIData(grandQueries);
				}

				if (grandQueries != null) {
					// The stored query binary is cleared and then added again with the merged set.
					ProfileStore.updatePartnerBinary(profileID, 8, null);
					ProfileStore.addPartnerBinary(profileID, 8, IDataCodingUtil.binEncode(grandQueries));
				}
			}
		} catch (Throwable t) {
			if (CMDLINE) {
				System.err.println("Importing Query Error : ");
				t.printStackTrace(); 
			} else {
				ValuesEmulator.put(bterrs, "Importing Query", createErrorRecord(t));
			}
		} finally {
			// Reload all the lookups
			LookupStore.forceRefresh();
		}
    }	

	private static IData mergeQueries(IData domesticQueries, IData importedQueries, String partnerID, boolean force) throws Exception {
		if (domesticQueries == null) {
			return importedQueries;
		}
		
		ExtendedVector ev1, ev2;
		IData newQueries = null;

		// When importedQueries is null and domestic queries exist, the result is null, and the
		// caller then leaves the stored queries unchanged.
		if (importedQueries != null) {
			TNQueryset dom_tnqset = new TNQueryset(partnerID);
			dom_tnqset.setIData(domesticQueries);
			TNQueryset imp_tnqset = new TNQueryset(partnerID);
			imp_tnqset.setIData(importedQueries);
			
			ev1 = dom_tnqset.getXtnQueries();
			ev2 = imp_tnqset.getXtnQueries();
			ExtendedVector xtnQueries = merge(ev1, ev2, force);
			
			ev1 = dom_tnqset.getLogQueries();
			ev2 = imp_tnqset.getLogQueries();
			ExtendedVector logQueries = merge(ev1, ev2, force);
			
			ev1 = dom_tnqset.getProfileQueries();
			ev2 = imp_tnqset.getProfileQueries();
			ExtendedVector profileQueries = merge(ev1, ev2, force);
		
			ev1 = dom_tnqset.getRoutingQueries();
			ev2 = imp_tnqset.getRoutingQueries();
			ExtendedVector routingQueries = merge(ev1, ev2, force);

			ev1 = dom_tnqset.getTaskQueries();
			ev2 = imp_tnqset.getTaskQueries();
			ExtendedVector taskQueries = merge(ev1, ev2, force);

			ev1 = dom_tnqset.getTPAQueries();
			ev2 = imp_tnqset.getTPAQueries();
			ExtendedVector tpaQueries = merge(ev1, ev2, force);

			newQueries = IDataFactory.create();
			IDataCursor cur = newQueries.getCursor();

			// create a default selections dictionary, and use defaults.
			IData selections = IDataFactory.create();
			IDataCursor selCur = selections.getCursor();
			selCur.insertAfter("tpa", new Integer(0));
			selCur.insertAfter("transactionAnalysis", new Integer(0));
			selCur.destroy();

			// The merged set is rebuilt with the default selections, both set to 0, so any
			// selections stored before are not kept.
			cur.insertAfter("version", "1.0");
			cur.insertAfter("selections", selections);
			cur.insertAfter("transactionAnalysis", xtnQueries);
			cur.insertAfter("activityLog", logQueries);
			cur.insertAfter("tasks", taskQueries);
			cur.insertAfter("tpa", tpaQueries);
			cur.insertAfter("profiles", profileQueries);
			cur.insertAfter("routes", routingQueries);

			cur.destroy();

		}
		return newQueries;
	}

	/**
	 * Queries are matched by name. With force, the imported query wins; without it, the domestic
	 * query wins. The winning list keeps its order, and the other list's queries with new names
	 * follow it.
	 */
	private static ExtendedVector merge(ExtendedVector ev1, ExtendedVector ev2, boolean force) {
		ExtendedVector res = new ExtendedVector();
		Enumeration enumeration1 = ev1.elements();
		Enumeration enumeration2 = ev2.elements();
		Object o1 = null;
		Object o2 = null;

		TNQuery tnq1, tnq2;
		// Merge the vectors
		TreeSet names1 = new TreeSet();
		TreeSet names2 = new TreeSet();
		ExtendedVector s2 = new ExtendedVector();

		while (enumeration1.hasMoreElements()) {
			o1 = enumeration1.nextElement();
			tnq1 = new TNQuery();
			tnq1.setIData( ((IDataCodable)o1).getIData() );
			names1.add(tnq1.getName());
			res.add(tnq1);
			o1 = null;
		}

		while (enumeration2.hasMoreElements()) {
			o2 = enumeration2.nextElement();
			tnq2 = new TNQuery();
			tnq2.setIData( ((IDataCodable)o2).getIData() );
			names2.add(tnq2.getName());
			s2.add(tnq2);
			o2 = null;
		}
			
		ExtendedVector queries = new ExtendedVector();
		TNQuery tnq = null;
		
		// Compiled imported query and domestic query to produce the new queryset
		// based on preference
		if (force) {
			// When the imported queries take priority, keep all of them and
			// add only the domestic queries whose name isn't in the imported list
			queries = s2;
			Iterator resIterator = res.iterator();
			while(resIterator.hasNext()) {
				tnq = (TNQuery)resIterator.next();
				if ( !names2.contains(tnq.getName()) ) {
					queries.add(tnq);
				}
				tnq = null;
			}
		} else {
			// When the domestic queries take priority, keep all of them and
			// add only the imported queries whose name isn't in the domestic list
			queries = res;
			tnq = null;
			Iterator s2Iterator = s2.iterator();
			while(s2Iterator.hasNext()) {
				tnq = (TNQuery)s2Iterator.next();
				if ( !names1.contains(tnq.getName()) ) {
					queries.add(tnq);
				}
				tnq = null;
			}
		}

		return queries;	
	}

	/*** Methods for internal tracking/processing ***/

	static Hashtable reverseHash(Hashtable in) {
		Hashtable out = new Hashtable();
		String key;
		for (Enumeration e = in.keys(); e.hasMoreElements(); ) {
			key = (String)e.nextElement();
			// The result maps each value, as a string, back to its key. When two keys share a
			// value, the last key enumerated wins.
			out.put(in.get(key).toString(), key);
		}
		return out;
	}

	static IData createErrorRecord(Throwable t) {
		// record the class name, the localized message and the stack trace
		return IDataFactory.create(new Object [][] {
			{"class",   t.getClass().getName()},
			{"message", t.getLocalizedMessage()},
			{"stack",   SystemLog2.getStackTrace(t)}
		});
	}

	// creates an IData set of warning info
	// using the warning group name and a single warning message

	static IData createWarningRecord(String type, String message) {
		return IDataFactory.create(new Object [][] {
			{"class",   type},
			{"message", message}
		});
	}

	private static void addProfileGroups(Profile prof, Connection conn, boolean autoCommitFalse) throws Exception {
		if (prof == null) {
			return;
		}
	
		String pid = prof.getCorporation().getPartnerID();
		try {
			Vector pg = prof.getProfileGroupVector();
			if (pg != null) {
				String[] groups = new String[pg.size()];
				Enumeration en = pg.elements();
				int i = 0;
				while(en.hasMoreElements()) {
					groups[i] = (String)en.nextElement();
					i++;
				}
				// Without auto commit, the groups are deleted and inserted one by one
				// on the given connection.
				if( !autoCommitFalse ) {
					ProfileStore.updateProfileGroups(pid,groups);
				} else {
					if( groups == null || groups.length == 0 ) {
						ProfileGroupOps.deleteProfileGroups(conn, pid);
					} else {
						ProfileGroupOps.deleteProfileGroups(conn, pid);
                                                for( int i1 = 0; i1 < groups.length; i1++ ) {
                                                        ProfileGroupOps.addProfileGroup(conn, pid, groups[i1]);
                                                }
					}
				}
			}
		} catch(Exception e) {
			throw new Exception(SystemLog2.clientFormat(3, 4289, pid));       
		}
	}

	/*
	** Pre validation for Types.
	*/
	private static void preValidateTypes(IData data, boolean dbop, boolean force, boolean print) throws Exception {
		if (data == null) {
			return;
		}
		IData terrs = IDataFactory.create();
		ValuesEmulator.put(ERRS, "types", terrs);

		IData warnings = IDataFactory.create();
		ValuesEmulator.put(WARNINGS, "types", warnings);

		IDataCursor dataC = data.getCursor();
		String tid = null;
		while (dataC.next()) {
			try {
				tid = dataC.getKey();
				BizDocType type = (BizDocType)dataC.getValue();
				validateTypeAttributes(type, warnings, false);
			} catch(Throwable t) {
				if (CMDLINE) {
					System.err.print("doctype " + tid + ": ");
					t.printStackTrace();
				} else {
					ValuesEmulator.put(terrs, tid, createErrorRecord(t));
				}
			}
		}
		dataC.destroy();
	}
  

	/*
		Validate attributes associated with the BizDocType object, with BizDocAttribute object is stored in the DB.
		if throwErrors is false, just update the Type object with matched/found attribute.
	*/
	private static void validateTypeAttributes(BizDocType type, IData warnings, boolean throwErrors) throws Exception {
		Enumeration ids;
		ids = type.getAttributeIds();
		if (ids == null) {
			return;
		}

		BizDocAttribute attrib=null, attrib2=null;
		Vector<IData> v = new Vector<IData>();
		while (ids.hasMoreElements()) {
			attrib = type.getAttribute((String)ids.nextElement());
			// This lookup does not pass the flag used by the other lookups, while the name lookup
			// below does.
			attrib2 = BizDocAttributeStore.get(attrib.getId());
			if (attrib2 == null) {
				// No attribute ID match, lookup by name.
				attrib2 = BizDocAttributeStore.getByName(attrib.getName(), true);
				// Transfer all the data from DB object to import object.
				if (attrib2 != null) {
					BizDocAttributeTransform bdat = type.getAttributeTransform(attrib.getId());
					boolean required = type.isAttributeRequired(attrib.getId());

					// Just matched attr's name with DB, but not the ID.
					// Remove the attribute from type and set back with the DB id and transform.
					type.removeAttribute(attrib);
					// Set to new attribute and update the doctype/enveloping for that field.
					bdat.setAttribute(attrib2);
					type.setAttributeTransform(bdat);
					type.setAttributeRequirement(attrib2.getId(), required);
					String msg = SystemLog2.clientFormat(2, 1074, type.getName(), attrib.getName(), attrib.getId(), attrib2.getId());
					v.add(createWarningRecord("AttributeName=" + attrib.getName(), msg));
				} else {
					if (throwErrors) {
						throw new Exception(SystemLog2.clientFormat(2, 1073, type.getName(), attrib.getName()));
					}
				}

				// Each new warning replaces the type's entry with the complete list so far, so the
				// entry holds every warning for that type.
				if (v.size() > 0) {
					IData[] data = new IData[v.size()];
					v.toArray(data);
					ValuesEmulator.put(warnings, type.getName(), data);
				}
			}
		}
    }


	/*
		Method to validate a field's associated Group. The field group metadata will contain both an id and a group name
		during import of any profile.
	*/
	private static void validateFieldGroup(ProfileFieldMetaData pfmd, Hashtable fldGroupLookup, Hashtable fldGroupRevLookup)  throws Exception {
		int 	groupId = pfmd.getGroupID();
		String 	groupName = pfmd.getGroupName();

		if (groupName == null) {
			return; // don't even bother..
		}
		
		// The reverse map is keyed by the string form of the group code.
		String oldS = (String) fldGroupRevLookup.get(Integer.valueOf(groupId).toString());

		// If the id and group name matches what's installed, simply move on
		if (groupName.equals(oldS)) {
			return;
		}

		// If we get here, then id --> name mapping was invalid.
		Short oldI = (Short)fldGroupLookup.get(groupName);

		if (oldI == null) {
			throw new Exception(SystemLog2.clientFormat(3, 4303, pfmd.getFieldName(), groupName));
		}
		// Matching Group ID to the name field found, pf is still ok to import.
		pfmd.setGroupID(oldI);
	}


	/*
	** Method to convert an external externalID type string to internal integer. If there's a match
	** found. The integer value is substituted in BizDocType object. If there's no match, an exception
	** is generated.
	*/

	public static void validateTypes(BizDocType docType, Hashtable idTypes) throws Exception {
		if (docType == null) {
			return;
		}
		if (docType instanceof XMLDocType) {
			EnvelopeData senderData = ((XMLDocType)docType).getEnvelopeData("SenderID");
			EnvelopeData receiverData = ((XMLDocType)docType).getEnvelopeData("ReceiverID");
	        
			if (senderData != null) {
				validateExtraction(senderData, docType, idTypes, "SenderID");
			}
	        
			if (receiverData != null) {
				validateExtraction(receiverData, docType, idTypes, "ReceiverID");
			}
		} else if (docType instanceof FFDocType) {
			BizDocAttributeTransform senderData = ((FFDocType)docType).getSystemAttribute("SenderID");
			BizDocAttributeTransform receiverData = ((FFDocType)docType).getSystemAttribute("ReceiverID");

			if (senderData != null) {
				validateExtractionFlatFile(senderData, docType, idTypes, "SenderID");
			}
	        
			if (receiverData != null) {
				validateExtractionFlatFile(receiverData, docType, idTypes, "ReceiverID");
			}
		}
	}

   private static void validateExtractionFlatFile(BizDocAttributeTransform data, BizDocType docType, Hashtable idTypes,
																	String attribute) throws Exception {
		String newIdTypeName = data.getIDTypeName();
        Integer oldI = null;

		if (newIdTypeName != null) {
			oldI = (Integer)idTypes.get(newIdTypeName);
			if (oldI == null) {
				throw new Exception(SystemLog2.clientFormat(1, 7003, ((FFDocType)docType).getName(), newIdTypeName));
			}
			// getArg() is compared with an Integer, so a string arg never equals it, and the arg
			// is always rewritten to the target's code.
			if ((data != null) && ((data.getArg()) != null) && (!((data.getArg()).equals(oldI))) ) {
				data.setArg(oldI.toString());
				data.setAttribute(data.getAttribute());
				((FFDocType)docType).setSystemAttribute(data);
			} 
		}
   }

   private static void validateExtraction(EnvelopeData data, BizDocType docType, Hashtable idTypes,
																	String attribute) throws Exception {
		String newIdTypeName = data.getAttributeTransform().getIDTypeName();
        Integer oldI = null;

		if (newIdTypeName != null) {
			oldI = (Integer)idTypes.get(newIdTypeName);
			if (oldI == null) {
				throw new Exception(SystemLog2.clientFormat(1, 7003, ((XMLDocType)docType).getName(), newIdTypeName));
			}
			BizDocAttributeTransform bat = data.getAttributeTransform();
			if ((bat != null) && (bat.getArg() != null) && (!(bat.getArg()).equals(oldI))) {
				bat.setArg(oldI.toString());
				data.setAttributeTransform(bat);
				((XMLDocType)docType).setEnvelopeData(data, attribute);
			}
		}
   }

   private static void validateProfile(Profile profile, Hashtable contactTypes, Hashtable revContactTypes, Hashtable idTypes, Hashtable revIdTypes, Hashtable profileGroups, Hashtable revProfileGroups) throws Exception {
		String newTypeName, typename;
		Integer typeId;
		if (profile == null) {
			return;
		}

		Enumeration contacts = profile.getContacts();
		Contact contact = null;
        
		newTypeName = null;
		typename = null;
		while (contacts.hasMoreElements()) {
			contact = (Contact)contacts.nextElement();
			newTypeName = contact.getTypeName();
            if (newTypeName == null) {
                continue;
            } else {
				typename = (String)revContactTypes.get(contact.getType());
                // A contact type is remapped only when the reverse lookup finds no name at all.
                // Any existing code is kept, even when its name differs.
                if (newTypeName.equals(typename) || (typename != null)) {
                    continue;
                } else {
                    typeId = (Integer)contactTypes.get(newTypeName);
                    if (typeId == null) {
                       throw new Exception(SystemLog2.clientFormat(3, 4304, profile.getDisplayName(), newTypeName));
                    }
                    contact.setType(typeId.shortValue());
                }
            }
		}

        Enumeration ids = profile.getExternalIDs();
        ID id = null;
        newTypeName = null;
		typename = null;
		while (ids.hasMoreElements()) {
			id = (ID)ids.nextElement();
            newTypeName = id.getIDTypeName();
            if (newTypeName == null) {
                continue;
            } else {
				typename = (String)revIdTypes.get(id.getIDType());
                if (newTypeName.equals(typename) || (typename != null)) {
                    continue;
                } else {
                    typeId = (Integer)idTypes.get(newTypeName);
                    if (typeId == null) {
                       throw new Exception(SystemLog2.clientFormat(3, 4305, profile.getDisplayName(), newTypeName));
                    }
                    id.setIDType(typeId.shortValue());
                }
            }
		}
		Vector v = profile.getProfileGroupVector();
		// grab the old group Ids corresponding to names.
		if (v != null) {
			String[] pgroups = new String[v.size()];
			v.toArray(pgroups);

			// Send the corresponding names from the incoming data & and check with the target ProfileStore
			String[] pgroupNames = profile.getProfileGroupNames();
			// Profile group IDs are matched to names by position, so both arrays are taken to have
			// the same length.
			if (pgroupNames == null || pgroupNames.length == 0) {
				return;
			}

			String currentGroupName = null, currentGroupId = null;
			for (int i=0; i < pgroups.length; i++) {
				if (pgroupNames[i] != null) {
					currentGroupName = (String)revProfileGroups.get(pgroups[i]);
					if (pgroupNames[i].equals(currentGroupName) || (currentGroupName != null)) {
						continue;
					} else {
						currentGroupId = (String)profileGroups.get(pgroupNames[i]);
						if (currentGroupId == null) {
							throw new Exception(SystemLog2.clientFormat(3, 4306, profile.getDisplayName(), pgroupNames[i]));
						}
						pgroups[i] = currentGroupId;
					}
				}
			}
			// If we reach this, we fixed the MappedIDs, reset it again.
			profile.setProfileGroups(pgroups);
		}
	}

	/*
		Helper method - validates an TPA _before_ it is stored to the DB.
		The only relevant data that needs validation are partnerIds.
	*/
	private static void validateTPA(TPA tpa, IData warnings) throws Exception {
		String senderId = tpa.getSenderID();
 		String receiverId = tpa.getReceiverID();

		if (senderId == null && receiverId == null) {
			return;
		}

		ProfileSummary sum = null;

		if (senderId != null) {
			// see if we need to map to internal ID
			sum = ProfileStore.getProfileSummary(senderId);
			// not found (or exception thrown internally).
			if (sum == null) {
				sum = ProfileStore.getProfileSummaryByName(tpa.getSenderDisplayName());
				if (sum == null) {
					// A sender that cannot be resolved by ID or by name aborts this TPA; a sender
					// found by name is remapped and recorded as a warning.
					throw new Exception(SystemLog2.clientFormat(3, 6044 , tpa.getSenderDisplayName()));
				} else {
					String msg = SystemLog2.clientFormat(3, 6045, tpa.getSenderDisplayName(), tpa.getSenderID(), sum.getProfileID());
					ValuesEmulator.put(warnings, tpa.getAgreementID(), createWarningRecord("AgreementId=" + tpa.getAgreementID(), msg));
					tpa.setSenderID(sum.getProfileID());
				}
			}
		}

		if (receiverId != null) {
			// see if we need to map to internal ID
			sum = ProfileStore.getProfileSummary(receiverId);
			if (sum == null) {
				sum = ProfileStore.getProfileSummaryByName(tpa.getReceiverDisplayName());
				if (sum == null) {
					// A receiver that cannot be found uses code 6045, the code used for the sender
					// warning above.
					throw new Exception(SystemLog2.clientFormat(3, 6045, tpa.getReceiverDisplayName()));
				} else {
					String msg = SystemLog2.clientFormat(3, 6046, tpa.getReceiverDisplayName(), tpa.getReceiverID(), sum.getProfileID());
					ValuesEmulator.put(warnings, tpa.getAgreementID(), createWarningRecord("AgreementId=" + tpa.getAgreementID(), msg));
					tpa.setReceiverID(sum.getProfileID());
				}
			}
		}
	}

	/*
	Helper method - validates an Scheduled Archival Service _before_ it is stored to the DB.
	The only relevant data that needs validation are partnerIds.
	*/
	private static void validateArchSvc(ScheduledArchivalService archSvc, IData warnings) throws Exception {
		String senderId = archSvc.getSenderID();
		String receiverId = archSvc.getReceiverID();
		String docTypeId = archSvc.getDocTypeID();

		if (senderId == null && receiverId == null && docTypeId == null) {
			return;
		}
		ProfileSummary sum = null;
		BizDocType docType = null;
		if (senderId != null) {
			// see if we need to map to internal ID
			sum = ProfileStore.getProfileSummary(senderId);
			// not found (or exception thrown internally).
			if (sum == null) {
				sum = ProfileStore.getProfileSummaryByName(archSvc.getSenderDisplayName());
				if (sum == null) {
					throw new Exception(SystemLog2.clientFormat(3, 6050, archSvc.getSenderDisplayName()));
				} else {
					String msg = SystemLog2.clientFormat(3, 6052, archSvc.getSenderDisplayName(), archSvc.getSenderID(), sum.getProfileID());
					ValuesEmulator.put(warnings, archSvc.getName(), createWarningRecord("Archive Scheduled Service Name=" + archSvc.getName(), msg));
					archSvc.setSenderID(sum.getProfileID());
				}
			}
		}
		if (receiverId != null) {
			// see if we need to map to internal ID
			sum = ProfileStore.getProfileSummary(receiverId);
			if (sum == null) {
				sum = ProfileStore.getProfileSummaryByName(archSvc.getReceiverDisplayName());
				if (sum == null) {
					throw new Exception(SystemLog2.clientFormat(3, 6051, archSvc.getReceiverDisplayName()));
				} else {
					String msg = SystemLog2.clientFormat(3, 6053, archSvc.getReceiverDisplayName(), archSvc.getReceiverID(), sum.getProfileID());
					ValuesEmulator.put(warnings, archSvc.getName(), createWarningRecord("Archive Scheduled Service Name==" + archSvc.getName(), msg));
					archSvc.setReceiverID(sum.getProfileID());
				}
			}
		}
		if (docTypeId != null) {
			// see if we need to map to internal ID
			docType = BizDocTypeStore.get(docTypeId, true, true);
			// not found (or exception thrown internally).
			if (docType == null) {
				docType = BizDocTypeStore.getByName(archSvc.getName(), true, true);
				if (docType == null) {
					throw new Exception(SystemLog2.clientFormat(1, 2059 , archSvc.getDocTypeDisplayName()));
				} else {
					String msg = SystemLog2.clientFormat(3, 6053, archSvc.getReceiverDisplayName(), archSvc.getDocTypeID(), docType.getId());
					ValuesEmulator.put(warnings, archSvc.getName(), createWarningRecord("Archive Scheduled Service Name==" + archSvc.getName(), msg));
					archSvc.setReceiverID(sum.getProfileID());
				}
			}
		}
	}


	/*
	** Helper method - validates a routing rule _before_ it is stored to the DB.
	** Senders, receivers, doc types and attribute conditions are mapped
	** to the target's IDs; returns false if any of them cannot be resolved.
	*/
	private static boolean validateRule(RoutingRule rule, IData warnings) throws Exception {
        boolean valid = true;
		String[] senders = rule.getSender();
		String[] receivers = rule.getReceiver();
		String[] types = rule.getMessageType();

		if (senders == null && receivers == null && types == null) {
			return true;
		}
		ProfileSummary sum = null;
        String attribId;
        BizDocAttribute bizDocAttribute;
        boolean modified;
        BizDocType type=null;

		String[] senderNames = rule.getSenderDisplayName();

		modified = false;

        Vector<String> nonExistingDocs = new Vector<String>();
        Vector<String> rules = new Vector<String>();
        Vector<IData> v = new Vector<IData>();

        if (senders != null && senderNames != null) {
			for (int i=0; i < senders.length; i++) {
				if (senders[i] != null) {	
					// This fixed partner ID is left as it is and is never looked up.
					if ("000000000000000000000127".equals(senders[i])) {
						continue;	
					}
					// see if we need to map to internal ID
					sum = ProfileStore.getProfileSummary(senders[i]);
					// not found (or exception thrown internally).
					if (sum == null) {
						sum = ProfileStore.getProfileSummaryByName(senderNames[i]);
						if (sum == null) {
							SystemLog2.logError(SystemLog2.clientFormat(2, 1077, rule.getName(), senderNames[i]));
							if (CMDLINE) {
                                writeLog(" Rule " + rule.getName() + " not imported as profile(sender) " + senderNames[i] + " not present.");
							}
							// An unresolved sender makes the rule invalid, but checking goes on so
							// that every problem is logged.
							valid = false;
							continue;
                        } else {
							String msg = SystemLog2.clientFormat(2, 1078, rule.getName(), senderNames[i], senders[i], sum.getProfileID());
							v.add(createWarningRecord("SenderName=" + senderNames[i], msg));
							senders[i] = sum.getProfileID();
							if (!modified) {
								modified = true;
							}
						}
					}
				}
			}

			if (modified) {
				rule.setSender(senders);
			    modified = false;
			}
		}

		String[] receiverNames = rule.getReceiverDisplayName();
		
		if (receivers != null && receiverNames != null) {
			for (int i=0; i < receivers.length; i++) {
				if (receivers[i] != null) {	
					if ("000000000000000000000127".equals(receivers[i])) {
						continue;	
					}
					// see if we need to map to internal ID
					sum = ProfileStore.getProfileSummary(receivers[i]);
					if (sum == null) {
						sum = ProfileStore.getProfileSummaryByName(receiverNames[i]);
						if (sum == null) {
							SystemLog2.logError(SystemLog2.clientFormat(2, 1077, rule.getName(), receiverNames[i]));
							if (CMDLINE) {
                                writeLog(" Rule " + rule.getName() + " not imported as profile(receiver) " + receiverNames[i] + " not present.");
							}
							valid = false;
							continue;
                        } else {
							String msg = SystemLog2.clientFormat(2, 1079, rule.getName(), receiverNames[i], receivers[i], sum.getProfileID());
							v.add(createWarningRecord("ReceiverName=" + receiverNames[i], msg));
							receivers[i] = sum.getProfileID();
							if (!modified) {
								modified = true;
							}
						}
					}
				}
			}

			if (modified) {
				rule.setReceiver(receivers);
			    modified = false;
			}
		}	


        String[] typeNames = rule.getMessageTypeName();

		if (types != null && typeNames != null) {
			for (int i=0; i < types.length; i++) {
				if (types[i] != null) {	
					// A type is looked up by name only when its ID is unknown and a name was
					// exported for it.
					type = BizDocTypeStore.get(types[i], true, true);
					if (type == null) {
						if (typeNames[i] != null) {
							type = BizDocTypeStore.getByName(typeNames[i], true, true);
							if (type == null) {
								SystemLog2.logError(SystemLog2.clientFormat(2, 1077, rule.getName(), typeNames[i]));
								if (CMDLINE) {
                                    writeLog(" Rule " + rule.getName() + " not imported as doctype " + typeNames[i] + " not present.");
								}

                                nonExistingDocs.addElement(typeNames[i]);
                                rules.addElement(rule.getName());
                                v.add(createErrorRecord(new Throwable(SystemLog2.clientFormat(2, 1077, rule.getName(), typeNames[i]))));
								valid = false;
								continue;
                            } else {
								String msg = SystemLog2.clientFormat(2, 1080, rule.getName(), typeNames[i], types[i], type.getId());
								v.add(createWarningRecord("DocumentType=" + typeNames[i], msg));
								types[i] = type.getId();
								if (!modified) {
									modified = true;
								}
							}
						}
					}
				}
			}

			if (modified) {
				rule.setMessageType(types);
				modified = false;
			}
		}

        String[][] conds = rule.getAttribConditions();
		if(conds!=null) {
			BizDocAttribute[] targetAttribs = new BizDocAttribute[conds.length];
			String[][] conds_without_attribNames = new String[conds.length][3];
			for (int i = 0; i < conds.length; i++) {
				String attribName = null;
				// If the Attribute Names is included in the routing rule export file.
				// Use the given attribute names.
				if(conds[i].length > 3) {
					// Conditions with more than three entries carry the attribute name at index 3;
					// otherwise the name comes from the local attribute with that ID.
					attribName = conds[i][3];
				}
				else { // Without attribute names, use the attributeIDs from the conditions
					// to get the attribute and its name.
					attribId = conds[i][0];
					bizDocAttribute = BizDocAttributeStore.get(attribId, true);
					if (bizDocAttribute != null) {
						attribName = bizDocAttribute.getName();
					} else {
						valid = false;
					}
				}
				if (attribName != null) {
					// Try to look for the attribute name (with/without ID match) in the target server
					BizDocAttribute attrib = BizDocAttributeStore.getByName(attribName, true);
					// If the Attribute name is found in the target server, then
					// validate the associated operator and value use to define the condition before import.
					if (attrib != null) {
						targetAttribs[i] = attrib;
						// Validate the attribute condition being imported
						if (BizDocAttribute.validateAttributeCondition(targetAttribs[i], conds[i][1], conds[i][2])) {
							// Construct the new condition using the valid attribute ID.
							conds_without_attribNames[i][0] = targetAttribs[i].getId();
							conds_without_attribNames[i][1] = conds[i][1];
							conds_without_attribNames[i][2] = conds[i][2];
						} else {
							String msg = SystemLog2.clientFormat(5, 4114, attribName, conds[i][1], conds[i][2]);
							if (CMDLINE) {
								writeLog(" Rule " + rule.getName() + " not imported as - " + msg);
							}
							v.add(createWarningRecord("RoutingRule=" +rule.getName(), msg));
							valid = false;
						}
					} else {
						String msg = SystemLog2.clientFormat(5, 4104, attribName);
						if (CMDLINE) {
							writeLog(" Rule " + rule.getName() + " not imported as - " + msg);
						}
						v.add(createWarningRecord("RoutingRule=" +rule.getName(), msg));
						valid = false;
					}
				}
			}
			// Validate the conditions and replace the ones that passed validation
			if (conds_without_attribNames != null) {
				// Conditions that failed validation keep null entries in the arrays passed here.
				rule.setAttribConditions(targetAttribs, conds_without_attribNames);
			}
		}
        
        if (v.size() > 0) {
			IData[] data = new IData[v.size()];
			v.toArray(data);
			ValuesEmulator.put(warnings, rule.getName(), data);
		}
        return valid;
    }

	private static void writeLog(String string) {
		try {
			// writeLog adds no newline, and IO failures are ignored.
			fw.write(string);
		} catch (IOException e) {
		}
	}

	// Make sure the private queue refers to an existing profile
	private static void validatePrivateQueue(DeliveryQueue q) throws Exception {
		ProfileSummary sum = null;
		try {
			sum = ProfileStore.getProfileSummary(q.getQueueName());
		} catch (ProfileStoreException e) {
			// ignore - not fatal.
		}

		if (sum == null) {
			sum = ProfileStore.getProfileSummaryByName(q.getPartnerDisplayName());
			if (sum != null) {
			 	// A private queue is renamed to the target's partner ID when it is matched by
			 	// display name.
			 	q.setQueueName(sum.getProfileID());
			}
		}
		if (sum == null) {
			throw new Exception(SystemLog2.clientFormat(5, 3067, q.getPartnerDisplayName(), q.getPartnerDisplayName()));
		}
	}

	/*
	** Resolves the partner and owner IDs of the imported security data
	** against the DB, looking them up by display name where the IDs
	** are not found, and records each remapping as a warning.
	*/
	
	private static void validateSecurities(IData data, IData warnings) throws Exception {

		IDataCursor cSecurity = data.getCursor();
		Hashtable ptnrSec=null;
		String partnerID=null, ownerID=null;
		boolean validatedOwner = false;
		Enumeration e=null;
		CertData cd=null;
		ProfileSummary sum;
		IData secdata = null, d=null;
		String partnerName=null;
		Hashtable<String, String> idmap = new Hashtable<String, String>();
		Object o=null;

		while (cSecurity.next()) {
			partnerID = cSecurity.getKey();
			o = cSecurity.getValue();
			if (o instanceof IData) {
				d = (IData)o;			
				ptnrSec = (Hashtable)ValuesEmulator.get(d, "data");
				partnerName = ValuesEmulator.getString(d, "displayName");
			} else {
				ptnrSec = (Hashtable)o;
				partnerName = null;
			}
	
			if (ptnrSec == null) {
				continue;
			}
			// No DB Operation, just validate the info. for this partner
			// First see if the input profile exists in the target server.
			sum = null;

			try {
				sum = ProfileStore.getProfileSummary(partnerID);
			} catch(ProfileStoreException pse) {}

			if (sum == null) {
				if (partnerName != null) {
					sum = ProfileStore.getProfileSummaryByName(partnerName);
					if (sum == null) {
						// Partner data without a display name is kept even when its ID is unknown;
						// with a name that cannot be resolved, validation fails.
						throw new Exception(SystemLog2.clientFormat(6, 1201, partnerName));
					} else {
						String msg = SystemLog2.clientFormat(6, 1202, partnerName, partnerID, sum.getProfileID());
						ValuesEmulator.put(warnings, partnerName, createWarningRecord(partnerName, msg));
						idmap.put(partnerID, sum.getProfileID());
					}
				}			
			}
			
			// need to verify that the partner-id and owner-id exist
			// in the target server.
			e = ptnrSec.elements();

			while (e.hasMoreElements()) {
				Object o1 = e.nextElement();
				// Each entry is searched for its last CertData value. An entry that holds none is
				// skipped.
				if (o1 instanceof Hashtable) {
					Enumeration<Object> e1 = ((Hashtable)o1).elements();
					cd = null;
					while (e1.hasMoreElements()) {
						Object o2 = e1.nextElement();
						if (o2 instanceof CertData) {
							cd = (CertData)o2;
						}
					}
				}

				if (cd == null) {
					continue;
				}

				// Validate owner ID
				if (!validatedOwner) {
					validatedOwner = true;
					ownerID = cd.getOwnerID();
					sum = null;

					try {
						sum = ProfileStore.getProfileSummary(ownerID);
					} catch(ProfileStoreException pse) {}

					if (sum == null) {
						sum = ProfileStore.getProfileSummaryByName(cd.getOwnerDisplayName());
						if (sum == null) {
							throw new Exception(SystemLog2.clientFormat(6, 1194, cd.getOwnerDisplayName()));
						} else {
							String msg = SystemLog2.clientFormat(6, 1195, cd.getOwnerDisplayName(), ownerID, sum.getProfileID());
							ValuesEmulator.put(warnings, cd.getOwnerDisplayName(), createWarningRecord(cd.getOwnerDisplayName(), msg));
							ownerID = sum.getProfileID();
						}
					}
				} 

				// Reconcile all cds.
				if (!ownerID.equals(cd.getOwnerID())) {
					cd.setOwnerID(ownerID);
				}

				// For the default entry there is no partner id,
				// just the owner id, which has been validated above
				if ("default".equals(partnerID)) {
					continue;
				}
							
				try {
					sum = ProfileStore.getProfileSummary(partnerID);
				} catch(ProfileStoreException pse) {}
	
				if (sum == null) {
					sum = ProfileStore.getProfileSummaryByName(cd.getParnterDisplayName());
					if (sum == null) {
						throw new Exception(SystemLog2.clientFormat(6, 1196, cd.getOwnerDisplayName(), cd.getParnterDisplayName(), cd.getParnterDisplayName()));
					} else {
						String msg = SystemLog2.clientFormat(6, 1197, cd.getOwnerDisplayName(), cd.getParnterDisplayName(), partnerID, sum.getProfileID());
						ValuesEmulator.put(warnings, cd.getOwnerDisplayName(), createWarningRecord(cd.getOwnerDisplayName(), msg));
						cd.setPartnerID(sum.getProfileID());
					}
				} 
				// Initialize the validate ownerID
				validatedOwner = false;
				ownerID = null;
			} // End of while
		} // Done with whole data
	
		// Adjust the data for the IDs that need to be changed based on the name found
		Enumeration enum1 = idmap.keys();
		String newPartnerID = null;
		IData data1 = null;

		// Partners matched by name are moved to their target IDs, and the entry under the old ID
		// is removed.
		while (enum1.hasMoreElements()) {
			partnerID = (String)enum1.nextElement();
			newPartnerID = idmap.get(partnerID);
			// remove + put to the new location pointed by proper ID mapping
			data1 = (IData)ValuesEmulator.get(data, partnerID);
			ValuesEmulator.remove(data, partnerID);
			ValuesEmulator.put(data, newPartnerID, data1);
		}
	}
} // public class
