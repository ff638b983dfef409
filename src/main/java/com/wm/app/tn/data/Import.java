/*
 * Imports trading-network assets from one IData into the datastore: lookup types, field and
 * profile groups, document attributes and types, field definitions, profiles, stored queries,
 * extended fields, queues, TPAs, certificates, routing rules, DLS rules, functional permissions
 * and archive schedules. installData creates fresh static simulation caches, calls one install
 * method per asset kind in a fixed order so later kinds can resolve references to earlier ones,
 * and clears the caches at the end. Each install method takes dbop, force, print and sim flags and
 * reports results through addImportMessage, which prints to standard error when print is set. main
 * runs the same path from the command line.
 */
package com.wm.app.tn.data;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.archive.ScheduledArchivingUtils;
import com.wm.app.tn.cache.EHCacheManager;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.Embedded;
import com.wm.app.tn.db.FPOperations;
import com.wm.app.tn.db.Lookup;
import com.wm.app.tn.db.ProfileFldDefOps;
import com.wm.app.tn.db.ProfileFldOps;
import com.wm.app.tn.db.ProfileGroupOps;
import com.wm.app.tn.db.ProfileInsertOps;
import com.wm.app.tn.db.ProfileUserOps;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.db.ScheduledArchivalOperations;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.delivery.QueuingUtils;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.FunctionalPrivilegeSet;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Corporation;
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
import com.wm.util.Base64;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
* Utility class for BizDocs/TN import operations.
*/
public class Import
{
	/**
	 * Value of ruleImportOptions that makes installRules validate every imported rule and then
	 * save the imported list as the whole stored list; main selects it when the replaceRuleList
	 * option is true.
	 */
	public static final String REPLACE_RULE_LIST = "REPLACE_LIST";
	/**
	 * Value of ruleImportOptions that makes installRules append the imported rules, each under a
	 * fresh ID, to the stored list; any other value, null included, selects the per-rule
	 * insert-or-update mode.
	 */
	public static final String APPEND_TO_RULE_LIST = "APPEND_TO_LIST";
	/**
	 * Profiles a simulated run would insert or update, keyed by partner ID; validators check it
	 * before the stored profiles, so later assets can refer to partners that exist only in the
	 * simulation.
	 */
	private static Hashtable<String, Profile> simulatedProfileCache = null;
	/**
	 * The same simulated profiles keyed by corporation display name, which simulateAddDLS matches
	 * against the decoded CorporationName of a DLS partner entry.
	 */
	private static Hashtable<String, Profile> dlsSimulatedProfileCache = null;

	/**
	 * Simulated attributes keyed by attribute ID, consulted before BizDocAttributeStore when sim
	 * is set.
	 */
	private static Hashtable<String, BizDocAttribute> simulatedAttributesCache = null;
	/**
	 * Simulated document types keyed by type ID, read by type, rule and archive-schedule
	 * validation during simulation.
	 */
	private static Hashtable<String, BizDocType> simulatedDocTypesCache = null;
	/**
	 * Document type name to type ID for simulated types, read by simulateAddDLS when it resolves a
	 * DocTypeName.
	 */
	private static Hashtable<String, String> dlsSimulatedDocTypesCache = null;
	/**
	 * Simulated lookup entries, code to name, one table per lookup kind; the rev tables below hold
	 * the same pairs name to code, so installLookupTypes can check both the code and the name for
	 * clashes.
	 */
	private static Hashtable<Integer, String> simulatedExtIdtypesCache = null;
	private static Hashtable<Integer, String> simulatedContactTypesCache = null;
    private static Hashtable<Integer,String> simulatedBinaryTypesCache = null;
    /**
     * Simulated field groups, group ID to name, with revSimulatedFieldGroupCache as the name-to-ID
     * view; installFieldDefs and validateFieldGroup read both.
     */
    private static Hashtable<Short, String> simulatedFieldGroupCache = null;
    private static Hashtable<String, Short> revSimulatedFieldGroupCache = null;
    /**
     * Simulated profile groups, group ID to name; validateProfile reads it when checking a
     * profile's group IDs.
     */
    private static Hashtable<String, String> simulatedProfGroupCache = null;
	/**
	 * Processing rule name to rule ID for rules a simulated run would add; simulateAddDLS resolves
	 * ProcessingRuleName through it before the store.
	 */
	private static Hashtable<String, String> simulatedProcRuleCache = null;
	/**
	 * Simulated processing rules keyed by rule ID, checked before RoutingRuleStore in the per-rule
	 * mode of installRules.
	 */
	private static Hashtable<String, RoutingRule> simulatedProcRuleCache1 = null;
    /**
     * Profile group name to ID for simulated groups whose incoming ID was already taken by another
     * stored group.
     */
    private static Hashtable<String, String> revSimulatedProfGroupCache = null;

    /**
     * Simulated field definitions keyed by field ID, read by installExtflds before the profile
     * dictionary.
     */
    private static Hashtable<String,ProfileFieldMetaData> simulatedFieldDefCache = null;
    /**
     * Extended fields a simulated run would write, keyed by partner ID.
     */
    private static Hashtable<String,ExtendedProfileField> simulatedExtFieldCache = null;

    /**
     * Name-to-code views of the three simulated lookup tables above; both directions are filled
     * together in installLookupTypes.
     */
    private static Hashtable<String,Integer> revSimulatedBinaryTypesCache = null;
	private static Hashtable<String, Integer> revSimulatedContactTypesCache = null;
	private static Hashtable<String, Integer> revSimulatedExtIdtypesCache = null;
	/**
	 * DLS rule name to rule ID, filled by simulateAddDLS and read by installDLS, so a name seen
	 * earlier in the same simulated run counts as existing.
	 */
	private static Hashtable<String, String> simulatedDLSRulesCache = null;

    // The following is the default values for the status of
    // the Functional Privilege insertion.
    public static int STATUS_INSERT = 1 ;
    /**
     * simulateAddFPops returns these codes; installFP compares its status array with
     * FPOperations.STATUS_INSERT, STATUS_UPDATE and STATUS_ERROR, so simulated results are
     * classified correctly only while the values match.
     */
    public static int STATUS_UPDATE = 2 ;
    public static int STATUS_ERROR  = 3 ;

	/**
	 * Runs every step for the whole import. With print set, messages go to standard error and the
	 * returned importMessages list stays empty. With dbop false most steps only print what they
	 * read. With sim set, steps report what they would do and record new items in the simulation
	 * caches instead of writing them. version goes to the datastore version check before any step
	 * runs.
	 */
	public static synchronized IData installData (IData data, boolean dbop, boolean force, String ruleImportOptions, boolean print, boolean sim, IData version)
		throws Exception
	{
		// The simulated caches are static and shared, so they are created fresh for each call and
		// dropped in the finally block. Calls are serialized so that two imports never share one
		// set of caches.
		initializeCache();
		// Most steps catch failures per item and record them here, so one bad asset does not stop
		// the rest of that step or later steps.
		List<ImportMessage> importMessages = new ArrayList<ImportMessage>();
		IData output = IDataFactory.create();

		if(print)
		{
			print("Started the import process...");
		}
		try
		{
			// The version check runs only when writing is requested; with dbop false nothing is
			// checked against the datastore version.
			if (dbop)
			{
				//before installing version check will be made here
				com.wm.app.tn.db.Import.installVersion(version, print);
			}
			// Types are read before anything is installed so their attribute references can be
			// checked, and rebound by name outside simulation, before the attributes step runs.
			IData types = (IData) ValuesEmulator.get(data, "types");
            //pre-validate the attributes of the imported types
            preValidateTypes(types, importMessages, dbop, force, print, sim);

            IData l_data = (IData) ValuesEmulator.get(data, "idTypes");
            installIdTypes(l_data, importMessages, dbop, force, print, sim);
            l_data = (IData)ValuesEmulator.get(data, "contactTypes");
			installContactTypes(l_data, importMessages, dbop, force, print, sim);
			l_data = (IData) ValuesEmulator.get(data, "binaryTypes");
            installBinaryTypes(l_data, importMessages, dbop, force, print, sim);
            l_data = (IData) ValuesEmulator.get(data, "fldgrps");
            installFieldGroups(l_data, importMessages, dbop, force, print, sim);
            l_data = (IData) ValuesEmulator.get(data, "profileGroups");
            installProfileGroups(l_data, importMessages, dbop, force, print, sim);
			IData attributes = (IData) ValuesEmulator.get(data, "attribs");
            installAttributes(attributes, importMessages, dbop, force, print, sim);
            // Types come after attributes so validateTypeAttributes, called here with throwErrors
            // true, finds attributes just inserted or cached.
            installTypes(types, importMessages, dbop, force, print, sim);
            Vector fd_data =(Vector)ValuesEmulator.get(data, "flddefs");
            installFieldDefs(fd_data, importMessages, dbop, force, print, sim);
            Vector profiles =(Vector)ValuesEmulator.get(data, "profiles");
            // Profiles come after the lookup types and profile groups because validateProfile maps
            // contact types, ID types and group IDs by name against them.
            installProfiles(profiles, importMessages, dbop, force, print, sim);
            // Stored queries sit at the top level, under "exportedQueries", as the encoded
            // bytes that Export.addLookups writes.
            installImportedQueries(data, importMessages, dbop, force, print, sim);
            // Extended fields need their partner and field definition to exist, so they follow
            // profiles and field definitions.
            Vector extData = (Vector)ValuesEmulator.get(data, "extflds");
            installExtflds(extData, importMessages, dbop, force, print, sim);
            IData q_data =(IData)ValuesEmulator.get(data, "queues");
            installQueues(q_data, importMessages, dbop, force, print, sim);
            Vector p_data =(Vector)ValuesEmulator.get(data, "tpas");
            installTPAs(p_data, importMessages, dbop, force, print, sim);
            q_data =(IData)ValuesEmulator.get(data, "securityData");
            installSecurities(q_data, importMessages, dbop, force, print, sim);
            // Rules come after profiles and types because validateRule resolves senders, receivers
            // and message types against them.
            RoutingRuleList r_data = (RoutingRuleList)ValuesEmulator.get(data, "rules");
            installRules(r_data, importMessages, dbop, ruleImportOptions, force, print, sim);
            // DLS rules follow rules and types because simulateAddDLS resolves processing rule and
            // document type names through caches filled by those steps.
            IData[] dls_data = (IData[])ValuesEmulator.get(data, "dls");
            installDLS(dls_data, importMessages,dbop, force, print, sim);
            IData[] fp_data = (IData[])ValuesEmulator.get(data, "fp");
            installFP(fp_data, importMessages, dbop, force, print, sim);
            Vector archSvcs_data =(Vector)ValuesEmulator.get(data, "archSvcs");
            installArchSvcs(archSvcs_data, importMessages, dbop, force, print, sim);

            ValuesEmulator.put(output, "importMessages", importMessages);
            return output;
		}
		finally
		{
			cleanUpCache();
		}
	}

	/**
	 * Passes each type through validateTypeAttributes with throwErrors false: an attribute unknown
	 * by both ID and name is left in place here and only stops the type later in installTypes,
	 * while one known only by name is rebound to the stored attribute with a warning. Exceptions
	 * are caught per type and reported without the type's ID or name.
	 */
	private static void preValidateTypes(IData data, List response, boolean dbop, boolean force, boolean print, boolean sim)
	    throws Exception
	{
		if (data == null)
			return ;
		IDataCursor dataC = data.getCursor();
		String tid = null;
		while(dataC.next())
		{
			try
			{
				tid = (String)dataC.getKey();
				BizDocType type = (BizDocType)dataC.getValue();
				validateTypeAttributes(type, response, false, print, sim);
			}
			catch(Throwable t)
			{
				addImportMessage(response, "documenttype", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
			}
		}
		dataC.destroy();

	}
    /**
     * Checks every attribute the type references. Found by ID (simulation cache first when sim is
     * set, then the store) it passes. Found only by name, the type's transform and required flag
     * move onto the stored attribute's ID and a warning is added; in simulation only the warning
     * is added. An attribute found neither way makes the method warn and return false when
     * throwErrors is set, otherwise it is skipped. A type with no attribute IDs passes.
     */
    private static boolean validateTypeAttributes(BizDocType type, List<ImportMessage> response, boolean throwErrors, boolean print, boolean sim)
        throws Exception
    {
        Enumeration ids = type.getAttributeIds();
		if (ids == null)
			return true;

		BizDocAttribute attrib = null;
        BizDocAttribute attrib2 = null;
		String msg = null;
		List svrAttributes = new Vector();
        while (ids.hasMoreElements())
		{
			attrib = type.getAttribute((String)ids.nextElement());
			if (sim)
            {
				attrib2 =  simulatedAttributesCache.get(attrib.getId());
            }
			// Outside simulation, or when the simulation cache has no entry, the store is asked by
			// ID.
			if ((sim && attrib2 ==null) || (!sim))
			{
				attrib2 = BizDocAttributeStore.get(attrib.getId());
            }
			if (attrib2 != null)
				continue;
            attrib2 = BizDocAttributeStore.getByName(attrib.getName(), true);
			if (attrib2 != null)
            {
				if (sim)
				{
					msg = SystemLog2.clientFormat(2, 1074,
							type.getName(), attrib.getName(), attrib.getId(), attrib2.getId());
					addImportMessage(response, "documenttype", type.getId(), type.getName(), DataConstants.IMPORT_MSG_WARNING,
					  	msg, null, print);
					continue;
                }

                // The transform and required flag are read before removeAttribute so they can be
                // reattached under the stored attribute's ID.
                BizDocAttributeTransform bdat = type.getAttributeTransform(attrib.getId());
				boolean required = type.isAttributeRequired(attrib.getId());
                type.removeAttribute(attrib);
                bdat.setAttribute(attrib2);
                type.setAttributeTransform(bdat);
                type.setAttributeRequirement(attrib2.getId(), required);
				msg = SystemLog2.clientFormat(2, 1074,
						type.getName(), attrib.getName(), attrib.getId(), attrib2.getId());
				addImportMessage(response, "documenttype", type.getId(), type.getName(), DataConstants.IMPORT_MSG_WARNING,
					  	msg, null, print);
				continue;
			}

			// Without throwErrors the unresolved attribute stays on the type and the loop moves
			// on; installTypes passes true, so such a type is not installed there.
			if (throwErrors)
			{
				msg =  SystemLog2.clientFormat(2, 1073,
						type.getName(), attrib.getName());
				addImportMessage(response, "documenttype", type.getId(), type.getName(), DataConstants.IMPORT_MSG_WARNING,
					  	msg, null, print);
				return false;
			}
		}
		return true;
    }

	/**
	 * Decides insert, update or skip for each attribute in data. A system attribute counts as
	 * existing only when the stored system list contains it. Any other attribute is looked up by
	 * ID (simulation cache first) and then by name, and a name match takes over the stored ID. New
	 * attributes are inserted or cached, existing ones are updated only with force, otherwise a
	 * 1160 warning is recorded. With dbop false each attribute is only printed.
	 */
	public static void installAttributes(IData data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
	    throws Exception
	{
		if(data == null)
			return;
		if(print)
			print("\nATTRIBUTES\n");
        IDataCursor dataC = data.getCursor();
        String aid = null;
        // Loaded on the first system attribute and reused for the rest of the loop.
        List systemAttributes = null;
		while(dataC.next())
		{
			try
			{
				aid = (String)dataC.getKey();
				BizDocAttribute attrib = (BizDocAttribute)dataC.getValue();
                if (dbop)
				{
					BizDocAttribute a = null;
 					if (attrib.isSystem()) {
						// The stored system attributes are read once; they equal attrib when
						// their IDs match.
						if (systemAttributes == null) {
							systemAttributes = Collections.list(BizDocAttributeStore.listSystemAttributes());
						}
						if (systemAttributes.contains(attrib)) {
							a = attrib;
						}
					} else {
						if(sim)
						{
							a = simulatedAttributesCache.get(attrib.getId());
							if(a==null)
							{
								a = BizDocAttributeStore.get(attrib.getId(),true);
                            }
						}
						else
						{
							a = BizDocAttributeStore.get(attrib.getId(),true);
                        }
						if(a==null)
                        {
                            a = BizDocAttributeStore.getByName(attrib.getName(),true);
							if(a!=null)	{
								// Adopting the stored ID makes the update below write over the
								// attribute that has the same name instead of inserting a second
								// one.
								attrib.setId(a.getId());
							}
						}
					}

					if(a==null)
					{
						if (sim)
						{
							simulatedAttributesCache.put(attrib.getId(),attrib);
							addImportMessage(response, "documentattribute", attrib.getId(), attrib.getName(), DataConstants.IMPORT_MSG_INSERT, print);
							// continue skips the store write; the cache entry lets later types in
							// this run find the attribute by ID.
							continue;
						}
						if(print)
							print("INSERTING "+attrib.getId()+" ("+attrib.getName()+")");
						BizDocAttributeStore.insert(attrib);
						addImportMessage(response, "documentattribute", attrib.getId(), attrib.getName(), DataConstants.IMPORT_MSG_INSERT, print);
					}
					else if(force)
					{
						if(sim)
						{
							simulatedAttributesCache.put(attrib.getId(),attrib);
							addImportMessage(response, "documentattribute", attrib.getId(), attrib.getName(), DataConstants.IMPORT_MSG_UPDATE, print);
							continue;
						}
						if(print)
							print("UPDATING  "+attrib.getId()+" ("+attrib.getName()+")");
						BizDocAttributeStore.update(attrib);
						addImportMessage(response, "documentattribute", attrib.getId(), attrib.getName(), DataConstants.IMPORT_MSG_UPDATE, print);
					}
					else
					{
						addImportMessage(response, "documentattribute", attrib.getId(), attrib.getName(), DataConstants.IMPORT_MSG_WARNING, 1160, print);
					}
                }
                else
				{
					if(print)
						print("- " + attrib.getId() + " (" + attrib.getName() + ")");
                }
			}
			catch(Throwable t)
			{
				addImportMessage(response, "documentattribute", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
			}
		}
		dataC.destroy();
	}

	/**
	 * For each type: validates it against the stored external ID types, finds any existing type by
	 * ID (simulation cache first) or by name, adopting the stored ID on a name match, then
	 * installs it only if all its attributes resolve. New types are inserted, existing ones
	 * updated with force, others get a 1160 warning. Outside simulation the doctype list service
	 * is invoked afterwards with refresh and includeDeleted set; any failure of that call is
	 * ignored.
	 */
	public static void installTypes(IData data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if (data == null)
			return ;
		if (print)
			print("\nTYPES\n");
		IDataCursor dataC = data.getCursor();
		String tid = null;
		String typeName = null;
		while(dataC.next())
		{
			try
			{
				// Reset so a failure before the display name is read reports null rather than the
				// previous type's name.
				typeName=null;
				tid = (String)dataC.getKey();
				BizDocType type = (BizDocType)dataC.getValue();
				typeName = type.getDisplayName();

				if (dbop)
				{
					Hashtable idTypes = null;
					idTypes= LookupStore.getExternalIDTypes();
					// Throws on an invalid type; the per-type catch records it as an error with
					// tid and typeName.
					com.wm.app.tn.db.Import.validateTypes(type, idTypes);
					BizDocType a = BizDocTypeStore.get(type.getId(), true, true);
					if (sim)
					{
						a = simulatedDocTypesCache.get(type.getId());
						if (a ==null)
							a =  BizDocTypeStore.get(type.getId(), true, true);
                    }
					else
					{
						a = BizDocTypeStore.get(type.getId(), true, true);
                    }
					if (a ==null)
					{
						a = BizDocTypeStore.getByName(type.getName(), true, true);
						if (a != null)
							type.setId(a.getId());
                    }
					// With throwErrors true an attribute unknown by ID and by name makes this
					// return false after a warning, and the type is then neither inserted nor
					// updated.
					if (validateTypeAttributes(type, response, true, print, sim))
				    {
						if (a ==null)
                        {
							if (sim)
							{
								simulatedDocTypesCache.put(type.getId(), type);
								// Name-to-ID entry that simulateAddDLS uses to resolve DocTypeName
								// for DLS rules later in the same simulated run.
								dlsSimulatedDocTypesCache.put(type.getName(),type.getId());
								addImportMessage(response, "documenttype", type.getId(), type.getName(), DataConstants.IMPORT_MSG_INSERT, print);
								continue;
							}
							BizDocTypeStore.insert(type, null);
							addImportMessage(response, "documenttype", type.getId(), type.getName(), DataConstants.IMPORT_MSG_INSERT, print);
						}
						else if (force)
						{
							if (sim)
							{
								simulatedDocTypesCache.put(type.getId(), type);
								dlsSimulatedDocTypesCache.put(type.getName(),type.getId());
								addImportMessage(response, "documenttype", type.getId(), type.getName(), DataConstants.IMPORT_MSG_UPDATE, print);
								continue;
							}
							BizDocTypeStore.update(type);
							addImportMessage(response, "documenttype", type.getId(), type.getName(), DataConstants.IMPORT_MSG_UPDATE, print);
						}
						else
							addImportMessage(response, "documenttype", type.getId(), type.getName(), DataConstants.IMPORT_MSG_WARNING, 1160, print);
					}
				}
				else
				{
					if (print)
						print("- "+type.getId()+" ("+type.getName()+")");
				}
			}
			catch(Throwable t)
			{
				addImportMessage(response, "documenttype", tid, typeName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
			}
		}
		dataC.destroy();
		if (!sim) { //if simulating do not refresh cache
			IData pipe = IDataFactory.create();
			ValuesEmulator.put(pipe, "refresh", "true");
			ValuesEmulator.put(pipe,"includeDeleted","true");
			try
			{
					Service.doInvoke("wm.tn.doctype","list",pipe);
			}
			catch(Exception e) { }
		}
	}

	/**
	 * Contact, external ID and binary types all go through installLookupTypes; the string picks
	 * both the stored lookup table and the simulation caches used.
	 */
	public static void installIdTypes(IData data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		installLookupTypes("externalidtype", data, response, dbop, force, print, sim);
	}

	public static void installContactTypes(IData data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		installLookupTypes("contacttype", data, response, dbop, force, print, sim);
	}

	private static void installBinaryTypes(IData data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		installLookupTypes("binarytype", data, response, dbop, force, print, sim);
	}

	/**
	 * Installs lookup entries where data maps name to Integer code. A name that already exists
	 * gives a 1160 warning. If neither name nor code exists the entry is added with its code; if
	 * only the code is taken it is added by name with a null code. Code lookups go through
	 * reverseHash, whose keys are strings, hence newI.toString(). An exception ends the whole loop
	 * with one error. Outside simulation the lookup store is refreshed in finally.
	 */
	private static void installLookupTypes(String lookupType, IData data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if(data == null)
			return;

		if(print)
			print("\n "+lookupType+"\n");

		IDataCursor dataC = data.getCursor();
		Hashtable lookup = null;
		Hashtable revlookup = null;
		String newS = null, oldS = null;
		Integer newI = null, oldI = null;
		try
		{
			if (dbop)
			{
				// Both maps are loaded only for dbop; with dbop false the loop just prints each
				// entry.
				lookup = getLookupStoreData(lookupType);
				revlookup = reverseHash(lookup);
			}
			while(dataC.next())
			{
				if (dbop) {
					newS = (String)dataC.getKey();
					newI = (Integer)dataC.getValue();
					oldI = null;
					oldS = null;
					if (sim)
					{
						if ("binarytype".equals(lookupType))
						{
							oldS = simulatedBinaryTypesCache.get(newI);
							oldI = revSimulatedBinaryTypesCache.get(newS);
						}
						else if ("contacttype".equals(lookupType))
						{
							oldS = simulatedContactTypesCache.get(newI);
							oldI = revSimulatedContactTypesCache.get(newS);
						}
						else if ("externalidtype".equals(lookupType))
						{
							oldS = simulatedExtIdtypesCache.get(newI);
							oldI = revSimulatedExtIdtypesCache.get(newS);
						}
						// The caches hold only entries simulated earlier in this run; a miss falls
						// back to the stored lookup, so a clash with either is found.
						if (oldI == null)
							oldI = (Integer)lookup.get(newS);
						if (oldS == null)
							oldS = (String)revlookup.get(newI.toString());
					}
					else
					{
						oldI = (Integer)lookup.get(newS);
						oldS = (String)revlookup.get(newI.toString());
					}

					// Example: importing ("Fax", 7) when the store has "Phone"=7 and no "Fax":
					// oldI is null and oldS is "Phone", so outside simulation "Fax" is added with
					// a null code; in simulation the cache still records 7 for "Fax".
					if(oldI == null)
					{
						if(oldS == null)
						{
							if(sim)
							{
								if ("binarytype".equals(lookupType))
								{
									simulatedBinaryTypesCache.put(newI,newS);
									revSimulatedBinaryTypesCache.put(newS,newI);
								}
								else if ("contacttype".equals(lookupType))
								{
									simulatedContactTypesCache.put(newI,newS);
									revSimulatedContactTypesCache.put(newS,newI);
								}
								else if ("externalidtype".equals(lookupType))
								{
									simulatedExtIdtypesCache.put(newI,newS);
									revSimulatedExtIdtypesCache.put(newS,newI);
								}
								addImportMessage(response, lookupType, String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);
							}
							else
							{
								addLookupType(lookupType, newI, newS);
								addImportMessage(response, lookupType, String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);
							}
						}
						else
						{
							if (sim)
							{
								if ("binarytype".equals(lookupType))
								{
									simulatedBinaryTypesCache.put(newI,newS);
									revSimulatedBinaryTypesCache.put(newS,newI);
								}
								else if ("contacttype".equals(lookupType))
								{
									simulatedContactTypesCache.put(newI,newS);
									revSimulatedContactTypesCache.put(newS,newI);
								}
								else if ("externalidtype".equals(lookupType))
								{
									simulatedExtIdtypesCache.put(newI,newS);
									revSimulatedExtIdtypesCache.put(newS,newI);
								}
								addImportMessage(response, lookupType, String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);
							}
							else
							{
								addLookupType(lookupType, null, newS);
								addImportMessage(response, lookupType, null, newS, DataConstants.IMPORT_MSG_INSERT, print);
							}
						}
					}
					else
					{
						addImportMessage(response, lookupType, String.valueOf(newI), newS, DataConstants.IMPORT_MSG_WARNING, 1160, print);
					}
  				} else {
					// Print the data, when in test mode.
					if(print)
						print("- "+(Integer)dataC.getValue()+": "+dataC.getKey());
				}
			}
		}
		catch(Throwable t)
		{
			// newI and newS hold the entry being handled when the failure happened, or null when
			// it failed before the first entry.
			addImportMessage(response, lookupType, String.valueOf(newI), newS, DataConstants.IMPORT_MSG_ERROR, null, t, print);
			return ;
		}
		finally
		{
			dataC.destroy();
			if(!sim)
				LookupStore.forceRefresh();
		}
	}

	/**
	 * Maps the lookup kind to the table index Lookup.addLookupType takes: contacttype 0,
	 * externalidtype 1, binarytype 2. Any other string leaves -1 and nothing is added; a null type
	 * is passed through unchanged.
	 */
	static void addLookupType(String lookupType,Integer type,String desc)
		throws Exception
	{
		int lookupTbl = -1;
		if("binarytype".equals(lookupType))
			lookupTbl=2;
		else if("contacttype".equals(lookupType))
			lookupTbl=0;
		else if("externalidtype".equals(lookupType))
			lookupTbl=1;

		if (lookupTbl!=-1)
			Lookup.addLookupType(lookupTbl,type,desc);
	}

	/**
	 * Same insert-or-warn scheme as installLookupTypes, for field groups with Short codes: a new
	 * name and new code call Lookup.addGroup with the code, a taken code adds the group by name
	 * only, and a taken name gives a 1160 warning. Each entry has its own catch, so one failure
	 * does not end the loop; the outer catch sees failures loading the group tables. The lookup
	 * store is refreshed afterwards outside simulation.
	 */
	public static void installFieldGroups(IData data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if(data == null)
			return;

		if(print)
			print("\nFIELD GROUPS\n");


		IDataCursor dataC = data.getCursor();
		Hashtable lookup = null;
		Hashtable revlookup = null;
		String newS = null, oldS = null;
		Short newI = null, oldI = null;

		try
		{
			if (dbop)
			{
					lookup = LookupStore.getFieldGroups();
					revlookup = reverseHash(LookupStore.getFieldGroups());
			}
			while(dataC.next())
			{
				try
				{
					if (dbop)
					{

						newS = (String)dataC.getKey();
						newI = (Short)dataC.getValue();
						oldI = null;
						oldS = null;
						if (sim)
						{
							oldI = revSimulatedFieldGroupCache.get(newS);
							// shortValue() is boxed back to Short, matching the cache's key type.
							oldS = simulatedFieldGroupCache.get(newI.shortValue());
							if (oldI == null)
								oldI = (Short)lookup.get(newS);
							if (oldS == null)
								oldS = (String)revlookup.get(newI.toString());
						}
						else
						{
							oldI = (Short)lookup.get(newS);
							oldS = (String)revlookup.get(newI.toString());
						}

						if (oldI == null)
						{
							if (oldS == null)
							{
								if(sim)
								{
									simulatedFieldGroupCache.put(newI, newS);
                                    revSimulatedFieldGroupCache.put(newS,newI);
									addImportMessage(response, "fieldgroup", String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);
								}
								else
								{
									Lookup.addGroup(newI.shortValue(), newS);
									addImportMessage(response, "fieldgroup", String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);
								}
							}
							else
							{
								if(sim)
                                {
                                    // Only the name-to-code cache gets the entry; the code-to-name
                                    // cache is left alone because that code already names another
                                    // group.
                                    revSimulatedFieldGroupCache.put(newS,newI);
									addImportMessage(response, "fieldgroup", null, newS, DataConstants.IMPORT_MSG_INSERT, print);
								}
								else
								{
									Lookup.addGroup(newS);
									addImportMessage(response, "fieldgroup", null, newS, DataConstants.IMPORT_MSG_INSERT, print);
								}
							}
						}
                        else
						{
							addImportMessage(response, "fieldgroup", String.valueOf(newI), newS, DataConstants.IMPORT_MSG_WARNING, 1160, print);
						}
                    } else {
					    if(print)
						    print("- "+(Short)dataC.getValue()+": "+dataC.getKey());
					}
		        }
		        catch(Throwable t)
				{
					addImportMessage(response, "fieldgroup", String.valueOf(newI.toString()), newS, DataConstants.IMPORT_MSG_ERROR, null, t, print);
				}
			}
		}
		catch(Throwable t)
		{
			addImportMessage(response, "fieldgroup", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
			return ;
		}
		finally
		{
			dataC.destroy();
			if(!sim)
				LookupStore.forceRefresh();
		}
	}

	/**
	 * Installs profile groups, whose IDs and names are both strings, with the same scheme: a new
	 * name and new ID insert with the ID, a taken ID inserts by name with a null ID, a taken name
	 * gives a 1160 warning. Failures are caught per entry, and the lookup store is refreshed
	 * afterwards outside simulation.
	 */
	public static void installProfileGroups(IData data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if(data == null)
			return;

		if(print)
			print("\nPROFILE GROUPS\n");


		IDataCursor dataC = data.getCursor();
		Hashtable lookup = null;
		Hashtable revlookup = null;
		String newS = null, oldS = null;
		String newI = null, oldI = null;

		try
		{
			if (dbop)
			{
					lookup = LookupStore.getProfileGroups();
					revlookup = reverseHash(LookupStore.getProfileGroups());
			}
			while(dataC.next())
			{
				try {
					if (dbop)
					{
						newS = (String)dataC.getKey();
						newI = (String)dataC.getValue();
						oldI = null;
						oldS = null;
						if (sim)
						{
							oldI = revSimulatedProfGroupCache.get(newS);
							oldS = simulatedProfGroupCache.get(newI);
							if (oldI == null)
								oldI = (String)lookup.get(newS);
							if (oldS == null)
								oldS = (String)revlookup.get(newI);
						}
						else
						{
							oldS = (String)revlookup.get(newI);
							oldI = (String)lookup.get(newS);
						}

						if (oldI == null)
						{
							if (oldS == null)
							{
								if(sim)
								{
									simulatedProfGroupCache.put(newI, newS);
									addImportMessage(response, "profilegroup", newI, newS, DataConstants.IMPORT_MSG_INSERT, print);
								}
								else
								{
									Lookup.addProfileGroup(newI, newS);
									addImportMessage(response, "profilegroup", newI, newS, DataConstants.IMPORT_MSG_INSERT, print);
								}
							}
							else
							{
								if(sim)
                                {
                                    // Only the name-to-ID cache gets the entry, since the incoming
                                    // ID already belongs to another stored group.
                                    revSimulatedProfGroupCache.put(newS,newI);
									addImportMessage(response, "profilegroup", null, newS, DataConstants.IMPORT_MSG_INSERT, print);
								}
								else
								{
									Lookup.addProfileGroup(null,newS);
									addImportMessage(response, "profilegroup", null, newS, DataConstants.IMPORT_MSG_INSERT, print);
								}
							}
						}
                        else
						{
							addImportMessage(response, "profilegroup", String.valueOf(newI), newS, DataConstants.IMPORT_MSG_WARNING, 1160, print);
						}
					} else {
						if(print)
						    print("- "+(String)dataC.getValue()+": "+dataC.getKey());
					}
		        }
				catch(Throwable t)
				{
					addImportMessage(response, "profilegroup", newI, newS, DataConstants.IMPORT_MSG_ERROR, null, t, print);
				}
			}
		}
		catch(Throwable t)
		{
			addImportMessage(response, "profilegroup", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
			return ;
		}
		finally
		{
			dataC.destroy();
			if(!sim)
				LookupStore.forceRefresh();
		}
	}

	/**
	 * Replaces a stored profile with the imported one. It deletes the stored profile, finds users
	 * linked only to this partner, removes all partner-user links and deletes those orphan server
	 * accounts, writes the imported profile with updateDeletedProfile, and commits. It then
	 * creates a server account for each user of the imported profile, unless print is set, where
	 * it only prints a warning. A failure rolls back uncommitted work, adds an error message and
	 * returns false.
	 */
	private static boolean updateExistingProfile(Profile prof, Connection conn, List<ImportMessage> response, boolean print)
		throws SQLException
	{
		// The imported profile's partner ID names the stored profile that is deleted and
		// rewritten, so callers set it to the stored ID first when matching by name.
		String partnerID = prof.getCorporation().getPartnerID();
		String partnerName = prof.getDisplayName();

		// Auto-commit stays off on this connection after the method returns; installProfiles turns
		// it back on in its finally block.
		conn.setAutoCommit(false);

		try
		{
			//deleting the profile.
			ProfileStore.deleteProfile(partnerID, true, true, conn);

			// Get a list of the orphan users before deleting their profile references. Non-orphan users
			// should show up as partial for the remaining profile references.
			String[] orphanUsers = ProfileUserOps.getOrphanUsersForPartner(partnerID);

			// Delete the Partner-Users before inserting the imported-Profile's Partner-User
			ProfileUserOps.deleteUsersForPartner(partnerID);

			// remove the users from the IS
			if (orphanUsers != null)
			{
				for (int i=0; i< orphanUsers.length; i++)
				{
					String username = orphanUsers[i];
					// Deleting server users needs administrator rights, so the current user is
					// switched for the call and then restored, even if deleteUser throws.
					User usrCurr = InvokeState.getCurrentUser();
					User usrAdmin = UserManager.getUser("Administrator");
					InvokeState.setCurrentUser(usrAdmin);

					try
					{
						UserManager.deleteUser(username);
						SystemLog2.logInfo(3, 4057, username);
					}
					finally
					{
						InvokeState.setCurrentUser(usrCurr);
					}
				}
			}

			// The ProfileStore calls that take conn share this transaction; the ProfileUserOps and
			// UserManager calls above do not receive the connection.
			ProfileStore.updateDeletedProfile(prof, conn);
			conn.commit();

			//Now add the user accounts of the profile imported.
			IData useraccounts = IDataFactory.create();
			IDataCursor cur = useraccounts.getCursor();
			ValuesEmulator.put(useraccounts, "partnerID", partnerID);
			Enumeration users = prof.getUsers();
			Vector usersV = new Vector();
			while (users.hasMoreElements())
			{
				String username = (String) users.nextElement();
				if (!print)
				{
					// do not create user account again., if running the
					// command line import tool
					ValuesEmulator.put(useraccounts, "username", username);
					Service.doInvoke("wm.tn.access", "createPartnerAccount",
							useraccounts);
					IData account = IDataFactory.create();
					IDataCursor icursor = account.getCursor();
					icursor.insertAfter("username", ValuesEmulator.getString(useraccounts,"username"));
					icursor.insertAfter("password", ValuesEmulator.getString(useraccounts,"password"));
					icursor.destroy();
					usersV.addElement(account);
				} else
				{
				    print("Warning : The Integration server / MWS user account '" + username + "' is not created. " +
				    		"This needs to be done manually after import.");
				}

			}
			if (usersV.size() > 0)
			{
				IData accounts[] = new IData[usersV.size()];
				usersV.copyInto(accounts);
				cur.insertAfter("users", accounts);
			}
			conn.commit();

			return true;
		}
		catch(Throwable t)
		{
			conn.rollback();
			addImportMessage(response, "partner", partnerID, partnerName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
		}
		return false;
	}

	/**
	 * Writes the profile's group IDs for its partner. With autoCommitFalse false the array goes to
	 * ProfileStore.updateProfileGroups; with it true, the partner's groups are deleted and
	 * re-added one by one through ProfileGroupOps on the caller's connection, so they join that
	 * transaction. A null profile or null group vector does nothing. Any failure is rethrown as an
	 * Exception whose message is formatted with the partner ID.
	 */
	static void addProfileGroups(Profile prof, Connection conn, boolean autoCommitFalse)
		throws Exception
	{
		if (prof == null)
            return;
        String pid = prof.getCorporation().getPartnerID();
        try
		{
            Vector pg = prof.getProfileGroupVector();
            if (pg != null)
			{
                String[] groups = new String[pg.size()];
                Enumeration en  = pg.elements();
                int i =0;
                while(en.hasMoreElements())
                {
                    groups[i] = (String)en.nextElement();
                    i++;
                }

				if (!autoCommitFalse)
				{
					ProfileStore.updateProfileGroups(pid, groups);
				}
				else
					if (groups == null || groups.length == 0)
					{
						ProfileGroupOps.deleteProfileGroups(conn, pid);
					}
					else
					{
						ProfileGroupOps.deleteProfileGroups(conn, pid);
						for (int i1=0; i1 < groups.length; i1++)
							ProfileGroupOps.addProfileGroup(conn, pid, groups[i1]);
					}
			}
		}
		catch(Exception e)
		{
			Object args[] = {pid};
			String msg =  SystemLog2.clientFormat(3, 4289, args);
			throw new Exception(msg);
		}
	}

	/**
	 * Installs routing rules in one of three modes chosen by ruleImportOptions; nothing happens
	 * for an empty list or when dbop is false. Replace validates every rule, stops at the first
	 * failure, then saves the imported list as the stored list. Append gives every imported rule a
	 * fresh ID and adds it to the stored list without validation. The default mode sorts by index,
	 * matches each rule by ID (simulation cache first) then by name, validates it, and inserts,
	 * updates with force, or warns with 1160. Any exception ends the method with one error.
	 */
	public static void installRules(RoutingRuleList data, List<ImportMessage> response, boolean dbop, String ruleImportOptions, boolean force, boolean print, boolean sim)
		throws Exception
	{
        if (data == null || data.size() == 0)
            return;
        if (!dbop)
            return;

		try {
			boolean replaceList = false;
			boolean appendList = false;
			if (print)
				print("\nROUTING RULES\n");

			// Any value other than the two constants, null included, selects the per-rule mode in
			// the last branch.
			if (REPLACE_RULE_LIST.equals(ruleImportOptions))
				replaceList = true;
			else
				if (APPEND_TO_RULE_LIST.equals(ruleImportOptions))
					appendList = true;

			if (replaceList) {
				if (print)
					print("** replacing existing rules");

				for (int i=0; i<data.size(); i++) {
					if (dbop) {
						// validateRule also rewrites sender, receiver and type IDs on the rule, so
						// the saved list carries IDs resolved against this system.
						if (!validateRule(data.getRule(i), response, data.getRule(i).getID(), print, sim))
							return;
					} else {
						if (print)
							print("-"+data.getRule(i).getName());
					}
				}
				// In simulation only the name-to-ID cache is filled, for simulateAddDLS, and the
				// same summary message as a real replace is recorded.
				if (sim) {
	        		for (int i=0; i<data.size(); i++) {
	        			RoutingRule rule = data.getRule(i);
	        			simulatedProcRuleCache.put(rule.getName(), rule.getID());
	        		}
					addImportMessage(response, "processingrule", "", "", DataConstants.IMPORT_MSG_MESSAGE, 1162, print);
					return;
				}

				RoutingRuleStore.save(data);

				addImportMessage(response, "processingrule", "", "", DataConstants.IMPORT_MSG_MESSAGE, 1162, print);
			} else if (appendList) {
				/* Every imported rule gets a fresh ID so that it cannot clash with
				 * the IDs of the rules already in the list.
				 */
				Hashtable existingIDs = new Hashtable();
				String dummyVal= "";
				for (int i=0; i<data.size(); i++) {
					RoutingRule r = data.getRule(i);
					String d = r.getDescription();

					// Example: a 75-character description prints as its first 59 characters
					// followed by "...".
					if(d!=null && d.length()>60)
						d = d.substring(0,59)+"...";

					if (print)
						print("("+i+") "+d);

					existingIDs.put(r.getID(), dummyVal);
					if (sim)
					{
						simulatedProcRuleCache.put(r.getName(), r.getID());
					}
				}

				// In append mode the rules are not validated, and in simulation the combined list
				// is built on a copy of the list in use and not saved.
				RoutingRuleList l2 = sim ? (RoutingRuleList)RoutingRuleStore.getList().clone() : RoutingRuleStore.getList();

				for (int i=0; i<data.size(); i++) {
					RoutingRule r = data.getRule(i);
					if ( existingIDs.containsKey(r.getID())) {
						r.setID(IDMaker.get());
					}
					l2.addElement(r);
				}

				if (print)
					print("** appending to create "+l2.size()+"-element rule list");

				if (dbop) {
					if (sim)
						return ;
					RoutingRuleStore.save(l2);
				}

			} else {

				/*
				 * sort the rule list by the rule index.
				 */
				  RoutingRule[] rules = data.list();
				  // Arrays.asList is backed by the array, so sorting it reorders the rules before
				  // the list is rebuilt from it.
				  List<RoutingRule> rulesList = Arrays.asList(rules);
				  Comparator<RoutingRule> ruleComparator = new Comparator<RoutingRule>()
				  {
				     public int compare(RoutingRule rule0, RoutingRule rule1)
				     {
				        // Ascending index: a rule with index 2 sorts before one with index 5,
				        // since 2 - 5 is negative.
				        return rule0.getIndex() - rule1.getIndex();
				     }
				  };
				  Collections.sort(rulesList, ruleComparator);
				  // The sorted rules replace the contents of data, so the caller's list is
				  // reordered as well.
				  data.removeAllElements();
				  data.addAll(rulesList);

				//update a rule if exists else insert
				RoutingRule r = null;
				RoutingRule r2 = null;
				String orgRuleId = null;
				for (int i=0; i<data.size(); i++) {
					r = data.getRule(i);
					if (dbop) {
						// The incoming ID is kept for messages and validation, since a name match
						// below may replace r's ID.
						orgRuleId = r.getID();
						r2 = null;
						try
						{
							if (sim)
							{
									r2 = simulatedProcRuleCache1.get(r.getID());
									if (r2 == null)
									{
										r2 = RoutingRuleStore.getRule(r.getID()); // may be null
									}
							}
							else
									r2 = RoutingRuleStore.getRule(r.getID()); // may be null
						}
						catch (RoutingException e)
						{
							r2 = null;
						}

						if (r2 != null)
						{
							// keep the stored rule's index and last change id
							r.setIndex(r2.getIndex());
							r.setLastChangeID(r2.getLastChangeID());

						}
						else
						{
							try
							{
								r2 = RoutingRuleStore.getRuleByName(r.getName()); // may be null
							}
							catch (RoutingException e)
							{
								r2 = null;
							}
							// A match by name adopts the stored rule's ID, change ID and index, so
							// the update writes over that rule in its place.
							if (r2 != null)
							{
								r.setID(r2.getID());
								r.setLastChangeID(r2.getLastChangeID());
								r.setIndex(r2.getIndex());
							}
						}

						if (r2 == null)
						{
							// A new rule is added only after its references resolve; when
							// validateRule fails it has already recorded the error and nothing
							// more is reported.
							if (validateRule(r, response, orgRuleId, print, sim))
							{
								if (sim)
								{
									simulatedProcRuleCache.put(r.getName(), r.getID());
									simulatedProcRuleCache1.put(r.getID(), r);
								}
								else
									RoutingRuleStore.add(r, RoutingRuleStore.getLastChangeId());
								addImportMessage(response, "processingrule", orgRuleId, r.getName(), DataConstants.IMPORT_MSG_INSERT, print);
							}
						}
						else
						{
							if (validateRule(r, response, orgRuleId, print, sim))
							{
								if(force)
								{
									if (sim)
									{
										simulatedProcRuleCache.put(r.getName(), r.getID());
										simulatedProcRuleCache1.put(r.getID(), r);
									}
									else
										RoutingRuleStore.update(r);
									addImportMessage(response, "processingrule", orgRuleId, r.getName(), DataConstants.IMPORT_MSG_UPDATE, print);
								}
								else
								{
									addImportMessage(response, "processingrule", orgRuleId, r.getName(), DataConstants.IMPORT_MSG_WARNING, 1160, print);
								}
							}
						}
					} else {
						if (print)
							print("-"+data.getRule(i).getName());
					}

				}
			}
		}
		catch(Throwable t)
		{
			addImportMessage(response, "processingrule", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
		}
	}

	/**
	 * Installs trading partner agreements after validateTPA maps their sender and receiver to
	 * stored profiles. Existence is judged by sender, receiver and agreement ID in the current TPA
	 * store, not by TPA ID. A new TPA is imported, an existing one is imported again only with
	 * force, otherwise a 1160 warning is recorded; importTPA receives force in both cases.
	 * Failures are caught per TPA.
	 */
	public static void installTPAs(Vector data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		// An empty Vector is treated like null.
		if (data == null || data.size() == 0)
			return;
		String tpaId =  null;
		String tpaDesc = null;
		if(print)
			print("\nTPAS");

		Enumeration elems =  data.elements();
		while (elems.hasMoreElements())
		{
			tpaId =  null;
			tpaDesc = null;
			try
			{
				TPA tpa = (TPA) elems.nextElement();
				tpaId = tpa.getTPAID();
				tpaDesc = tpa.getAgreementID()+" - "+tpa.getSenderDisplayName()+" - "+tpa.getReceiverDisplayName();
				if (dbop) {
					if (validateTPA(tpa, response, print, sim))
					{
						// The lookup uses the sender and receiver IDs that validateTPA may have
						// just replaced.
						if (TPAStore.current().getTPA(tpa.getSenderID(), tpa.getReceiverID(), tpa.getAgreementID()) == null)
						{
							if (sim)
							{
								addImportMessage(response, "tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_INSERT, print);
							}
							else
							{
								TPAStore.current().importTPA(tpa, force);
								addImportMessage(response, "tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_INSERT, print);
							}
						}
						else
						{
							if (force)
							{
								if (sim)
								{
									addImportMessage(response, "tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_UPDATE, print);
								}
								else
								{
									TPAStore.current().importTPA(tpa, force);
									addImportMessage(response, "tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_UPDATE, print);
								}
							}
							else
								addImportMessage(response, "tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_WARNING, 1160, print);
						}
					}
				}
				else
					print("-"+tpaDesc);
			}
			catch (Throwable t)
			{
				addImportMessage(response, "tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_ERROR, null, t, print);
			}
		}
	}

	/**
	 * Applies certificate data per partner. validateSecurities runs first; if it throws, the whole
	 * step ends with one error. Each entry's "data" Hashtable then goes to
	 * CertUtil.setCertDataForPartner when the partner exists in the store. In simulation, and for
	 * a partner not found, nothing is written. Failures are caught per partner.
	 */
	public static void installSecurities(IData data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if (data == null)
			return ;
		IDataCursor cSecurity = data.getCursor();
		IData ptnrData = null;
		Hashtable ptnrSec = null;
		String partnerID = null;
		if (print)
			print("\nSECURITIES INFO\n");
		try
		{
			validateSecurities(data, response, print, sim);
			while (cSecurity.next())
			{
				try
				{
					partnerID = (String) cSecurity.getKey();
					ptnrData = (IData) cSecurity.getValue();
					ptnrSec = (Hashtable)ValuesEmulator.get(ptnrData, "data");
					if (ptnrSec == null) { //do nothing below
					}
					else {

						if (print)
							print("security data for ("+partnerID+")");

						if (dbop)
		        		{
			        		if(sim)
							{
								ProfileSummary sum = null;
								Profile prf = simulatedProfileCache.get(partnerID);
								if (prf != null)
								{
									sum = new ProfileSummary();
									sum.setCorporationName(prf.getCorporation().toString());
									sum.setProfileID(prf.getCorporation().getPartnerID());
								}
								if (sum == null)
								{
									SystemLog2.clientFormat(3, 4281, partnerID);
								}
							}
							else
							{
								if ((ProfileStore.getProfileSummary(partnerID))==null)
									SystemLog2.clientFormat(3, 4281, partnerID);
								else
									CertUtil.setCertDataForPartner(ptnrSec, partnerID, false, true, force);
							}
			    		}
					}
				}
				catch (Throwable t)
				{
					addImportMessage(response, "security", partnerID, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
				}
			}
		}
		catch (Throwable t)
		{
			addImportMessage(response, "security", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
		}
	}

	/**
	 * Installs DLS rules, matched by RuleName. Without force, an existing rule is reported with
	 * 1160 and skipped. With force, the add updates the stored rule, replacing its roles and links
	 * in the add's transaction, so a refused add leaves it as it was. An entry without a RuleName
	 * is an error.
	 */
	public static void installDLS(IData[] data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if (data == null || data.length == 0)
			return;
		String ruleName = null;
		String ruleId = null;
		boolean isUpdate = false;

		if (print)
			print("\nDLS\n");

		for (IData rule : data)
		{
			try
			{
				ruleName=null;
				ruleId = null;
				isUpdate = false;
				ruleName =  (String)ValuesEmulator.get(rule, "RuleName");
				if (ruleName == null)
				{
					String msg = SystemLog2.clientFormat(2, 1001, "DLSRuleName","DLSRuleName");
					addImportMessage(response, "dls", null, null, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
					continue;
				}

				if (dbop) {
					if (sim)
					{
						// A rule name cached by an earlier simulated add in this run counts as
						// existing.
						ruleId = simulatedDLSRulesCache.get(ruleName);
						if(ruleId==null)
							ruleId = DLSOperations.getRuleID(ruleName);
					}
					else
						ruleId = DLSOperations.getRuleID(ruleName);

					// A rule not found is added as an insert; an existing one is updated only with
					// force, otherwise it is skipped.
					if (ruleId == null)
						isUpdate = false;
					else if (force)
						isUpdate = true;
					else {
						addImportMessage(response, "dls", ruleId, ruleName, DataConstants.IMPORT_MSG_WARNING, 1160, print);
						continue;
					}

					if (sim) {
						// simulateAddDLS checks the rule's references without adding it; any
						// errors come back in the results and each becomes its own error message.
						DLSOperations.AddResults res = simulateAddDLS(rule, isUpdate);
						ruleName = (String)ValuesEmulator.get(rule, "RuleName");
						ruleId = res.getRuleID();
						if (res != null) {
							String [] errors = res.getErrors();
							if (errors != null) {
								for (String error : errors) {
									addImportMessage(response, "dls",ruleId, ruleName, DataConstants.IMPORT_MSG_ERROR,error, null, print);
								}
							} else {
								addImportMessage(response, "dls", ruleId, ruleName, isUpdate ? DataConstants.IMPORT_MSG_UPDATE : DataConstants.IMPORT_MSG_INSERT, print);
							}
						}
					}
					else
					{
						// Each error string from the add becomes a separate message; no errors
						// means the rule was inserted or updated.
						DLSOperations.AddResults res = DLSOperations.add(rule, isUpdate);
						ruleName = (String)ValuesEmulator.get(rule, "RuleName");
						ruleId = res.getRuleID();
						if (res != null) {
							String [] errors = res.getErrors();
							if (errors != null) {
								for (String error : errors) {
									addImportMessage(response, "dls",ruleId, ruleName, DataConstants.IMPORT_MSG_ERROR,error, null, print);
								}
							} else {
								addImportMessage(response, "dls", ruleId, ruleName, isUpdate ? DataConstants.IMPORT_MSG_UPDATE : DataConstants.IMPORT_MSG_INSERT, print);
							}
						}
					}
				} else {
					// Only print the data to the screen, when in test mode.
					if (print)
						print("- "+ruleName);
				}

			}
			catch (Throwable t)
			{
				addImportMessage(response, "dls", ruleId, ruleName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
			}
		}
	}

	/**
	 * Adds role-permission pairs in one batch. With dbop false each pair is printed as permission
	 * name and role. Otherwise the whole array goes under "Add" to FPOperations.modify, or
	 * simulateAddFP in simulation, which fills "AddResponse" with one status per input in order,
	 * so insertStatus[i] belongs to data[i]. Inserts are reported as such, existing pairs as 1160
	 * warnings, failed ones as errors. There is no catch here, so an exception leaves installData.
	 */
	public static void installFP(IData[] data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if (data == null || data.length == 0)
            return;
		String fpName = null;
		if(print)
	        print("\nFunctional Permissions\n");
		if (!dbop){
			for (IData rolePermission:  data){
				String role = ValuesEmulator.getString(rolePermission, "Role");
				String permission = ValuesEmulator.getString(rolePermission,"Permission");
				fpName = FunctionalPrivilegeSet.getFPPermissionNameForImport(permission) + " - " + role;
				print("- "+fpName);
			}
	        return;
		}
        IData addFP = IDataFactory.create();

        if(sim)
			ValuesEmulator.put(addFP, "Add", data);
		else
			ValuesEmulator.put(addFP, "Add", data);
        if(sim)
        {
        	simulateAddFP( addFP );
        }
        else
        {
        	FPOperations.modify(addFP);
        }
		int [] insertStatus = (int []) ValuesEmulator.get(addFP,"AddResponse");
		if(insertStatus != null){
            for(int i = 0; i < data.length; i++){
				IData rolePermission = data[i];
				String role = ValuesEmulator.getString(rolePermission, "Role");
				String permission = ValuesEmulator.getString(rolePermission, "Permission");
				fpName = FunctionalPrivilegeSet.getFPPermissionNameForImport(permission) + " - " + role;
				if(insertStatus[i] == FPOperations.STATUS_INSERT ){
					addImportMessage(response, "functionalpermission", fpName, fpName, DataConstants.IMPORT_MSG_INSERT, print);
				} else if(insertStatus[i] == FPOperations.STATUS_UPDATE ){
					addImportMessage(response, "functionalpermission", fpName, fpName, DataConstants.IMPORT_MSG_WARNING, 1160, print);
				} else if(insertStatus[i] == FPOperations.STATUS_ERROR ){
					String msg = SystemLog2.clientFormat( 3, 4343 );
					addImportMessage(response, "functionalpermission", fpName, fpName, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
				}
			}
        }
        String[] errors = (String[]) ValuesEmulator.get(addFP, "errorMessages");
		if(errors != null)
			for(String error : errors )
				addImportMessage(response, "functionalpermission", null, null, DataConstants.IMPORT_MSG_ERROR, error, null, print);
		return ;
	}

	/**
	 * Installs profile field definitions on one connection. A definition not found by ID is
	 * matched another way: without table and column it is an extended field, found by group name
	 * and field name or by a "Group-ID:" key; otherwise it is a standard field found by table and
	 * column. A match adopts the stored field ID. validateFieldGroup then maps the group to a
	 * local group ID before insert, update with force, or a 1160 warning. The profile dictionary
	 * is reinitialized at the end in every case.
	 */
	public static void installFieldDefs(Vector data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if (data == null)
			return ;
		String id = null;
		String nm = null;
		String groupName =null;
		ProfileFieldMetaData pfmd = null;
		ProfileFieldMetaData pfmd2 = null;
		ProfileDictionary p_dict = ProfileDictionary.getProfileDictionary();
		if (print)
			print("\nFIELD DEFINITIONS\n");

		Connection conn = null;
		try
		{
			conn = Datastore.getConnection();
			Hashtable lookup = LookupStore.getFieldGroups();
			Hashtable revlookup = reverseHash(LookupStore.getFieldGroups());
			for (int i = 0; i < data.size(); i++)
			{
				try
				{
					pfmd = (ProfileFieldMetaData) data.elementAt(i);
					id = pfmd.getFieldID();
					nm = pfmd.getFieldName();
					if (dbop)
					{
						pfmd2 = p_dict.getFieldDefinition(id);
						if (pfmd2 == null)
						{
							if (pfmd.getTable() == null && pfmd.getColumn() == null)
							{
								Object group_id = null;
								// In simulation a group added earlier in this run is found by name
								// before the stored groups.
								if (sim && pfmd.getGroupName() != null)
								{
								group_id = revSimulatedFieldGroupCache.get(pfmd.getGroupName());
								if(group_id==null)
									group_id = lookup.get(pfmd.getGroupName());
								}
								else if (pfmd.getGroupName() != null)
									group_id=lookup.get(pfmd.getGroupName());
								// If the name is missing or unknown, the incoming group ID is used.
								int groupID = (group_id != null) ? ((Short)group_id).shortValue() : pfmd.getGroupID();
								groupName = pfmd.getGroupName();
								if(groupName != null){
									pfmd2 = p_dict.getExtendedFieldDefinitionByGrpName(groupName, nm);
								} else {
									// Example: group ID 3 and field "Region" give the key
									// "Group-ID:3Region".
									pfmd2 = p_dict.getExtendedFieldDefinition("Group-ID:"+groupID + nm);
								}
							}
							else
								pfmd2 = p_dict.getStandardFieldDefinition(pfmd.getTable(), pfmd.getColumn());
							if (pfmd2 != null)
								pfmd.setFieldID(pfmd2.getFieldID());
						}
						if(validateFieldGroup(pfmd, lookup, revlookup, response, print, sim))
						{
							if (pfmd2 == null)
							{
								if(sim)
								{
									simulatedFieldDefCache.put(id,pfmd);
									addImportMessage(response, "fielddefinition", id, nm, DataConstants.IMPORT_MSG_INSERT, print);
								}
								else
								{
									ProfileFldDefOps.addFieldDefinition(conn, pfmd);
									addImportMessage(response, "fielddefinition", id, nm, DataConstants.IMPORT_MSG_INSERT, print);
								}
							}
							else if (force)
							{
									if(sim)
									{
										simulatedFieldDefCache.put(id,pfmd);
										addImportMessage(response, "fielddefinition", pfmd.getFieldID(), nm, DataConstants.IMPORT_MSG_UPDATE, print);
									}
									else
									{
										ProfileFldDefOps.updateFieldDefinition(conn, pfmd);
										addImportMessage(response, "fielddefinition", pfmd.getFieldID(), nm, DataConstants.IMPORT_MSG_UPDATE, print);
									}
							}
							else
								addImportMessage(response, "fielddefinition", pfmd.getFieldID(), nm, DataConstants.IMPORT_MSG_WARNING, 1160, print);
						}
                    } else {
                        if (print)
                            print("- ("+id+")  "+nm);
                    }
		        }
				catch(Throwable t)
				{
					addImportMessage(response, "fielddefinition", id, nm, DataConstants.IMPORT_MSG_ERROR, null, t, print);
					// handleSQLException returns the connection to keep using; when it returns
					// null the remaining definitions are skipped.
					if(t instanceof java.sql.SQLException)
					{
						conn =  Datastore.handleSQLException(conn,t);
						if(conn == null)
							return ;
				    }
				}
			}
		}
		catch(Throwable t)
		{
			if(t instanceof java.sql.SQLException)
				conn =  Datastore.handleSQLException(conn,t);
			addImportMessage(response, "fielddefinition", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
			return ;
		}
		finally
		{
			Datastore.releaseConnection(conn);
			// Reloaded in every case, simulation included, before installExtflds looks up
			// definitions.
			ProfileDictionary.init();
		}
	}

	/**
	 * Installs partner profiles. Unless data holds a single profile with the fixed partner ID
	 * checked below, the hub profile (isSelf) is taken out and handled first: inserted when no hub
	 * is stored, otherwise replaced only with force and only if its ID or display name matches the
	 * stored hub. Without a hub in data, a system with no stored hub ends the step with an error.
	 * Other profiles are matched by ID then display name and inserted, replaced with force, or
	 * skipped. After a real save, cluster nodes are notified and profile summaries reloaded.
	 */
	public static void installProfiles(Vector data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if (data == null)
			return ;
		IData useraccounts = IDataFactory.create();
		boolean savedAProfile = false;

		String id = null;
		String profName = null;
		String inputHubId = null;
		Profile prof = null;
		Profile inputHubProf = null;

		if (print)
			print("\nPROFILES\n");
		Connection conn = null;
		Hashtable contactTypes = null;
		Hashtable revContactTypes = null;
		Hashtable idTypes = null;
		Hashtable revIdTypes = null;
		Hashtable profileGroups = null;
		Hashtable revProfileGroups = null;

		if (dbop)
		{
			contactTypes = LookupStore.getContactTypes();
			idTypes = LookupStore.getExternalIDTypes();
			profileGroups = LookupStore.getProfileGroups();
			revContactTypes = reverseHash(LookupStore.getContactTypes());
			revIdTypes = reverseHash(LookupStore.getExternalIDTypes());
			revProfileGroups = reverseHash(LookupStore.getProfileGroups());
		}

		try
		{
			conn = Datastore.getConnection();
			boolean isInit = false;
			// isInit is set only for a one-profile import with that fixed partner ID; it skips all
			// hub handling and goes straight to the per-profile loop.
			if (data.size() == 1)
			{
				prof = (Profile) data.elementAt(0);
				if ("000000000000000000000000".equals(prof.getCorporation().getPartnerID()))
					isInit = true;
			}
			if (!isInit)
			{
				for (int i = 0; i < data.size(); i++)
				{
					prof = (Profile) data.elementAt(i);
					if (prof.getCorporation().isSelf())
					{
						inputHubProf = prof;
						inputHubId = inputHubProf.getCorporation().getPartnerID();
						// The hub is removed from data so the per-profile loop below does not
						// handle it again.
						data.remove(i);
					}
				}

				// Hub handling needs the datastore, so it happens only with dbop.
				if (dbop)
				{
					if(inputHubProf != null)
					{
						id = inputHubProf.getCorporation().getPartnerID();
						profName = inputHubProf.getDisplayName();
						// A null result is treated as no stored hub, and the imported hub is
						// inserted.
						String existingHubId = ProfileStore.getMyID();

						if (existingHubId == null)
						{
							if (print)
							{
								print("(hub) "+inputHubId+"  "+inputHubProf.getDisplayName());
								print("INSERTING "+inputHubProf.getDisplayName());
							}
							if (validateProfile(inputHubProf, contactTypes, revContactTypes, idTypes, revIdTypes, profileGroups, revProfileGroups, response, print, sim))
							{
								if (sim)
								{
									simulatedProfileCache.put(inputHubProf.getCorporation().getPartnerID(), inputHubProf);
									dlsSimulatedProfileCache.put(inputHubProf.getCorporation().getDisplayName(),inputHubProf);
									addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_INSERT, print);
								}
								else
								{
									// insertProfile returns the partner ID actually stored; the
									// accounts and user links below use it instead of the incoming
									// ID.
									String newHubID = ProfileInsertOps.insertProfile(conn, inputHubProf);

									addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_INSERT, print);

									IDataCursor cur = useraccounts.getCursor();
									ValuesEmulator.put(useraccounts, "partnerID", newHubID);
									Enumeration users = inputHubProf.getUsers();
									Vector usersV = new Vector();
									while (users.hasMoreElements())
									{
										String username = (String) users.nextElement();

										// With print set (the command-line tool) no server account
										// is created and only a warning is printed; the
										// partner-user link is still inserted below.
										if (!print)
										{
											ValuesEmulator.put(useraccounts, "username", username);
											Service.doInvoke( "wm.tn.access", "createPartnerAccount", useraccounts );
											IData account = IDataFactory.create();
											IDataCursor icursor = account.getCursor();
											icursor.insertAfter("username", ValuesEmulator.getString(useraccounts,"username"));
											icursor.insertAfter("password", ValuesEmulator.getString(useraccounts,"password"));
											icursor.destroy();
											usersV.addElement(account);
										} else
										{
										    print("Warning : The Integration server / MWS user account '" + username + "' is not created. This needs to be done manually after import.");
										}


										// The link row is inserted for each user whether or not an
										// account was created, and each is logged.
										ProfileUserOps.insertUser(newHubID, username, true);
										SystemLog2.log(5, SystemLog2.serverFormat(3,3026, username));
									}
									if (usersV.size() > 0)
									{
										IData[] accounts = new IData[usersV.size()];
										usersV.copyInto(accounts);
										cur.insertAfter("users", accounts);
									}
									// false routes the groups through
									// ProfileStore.updateProfileGroups instead of this connection.
									addProfileGroups(inputHubProf, conn, false);
									savedAProfile = true;
								}
							}
						}
						else if (force)
						{
							// Same ID as the stored hub: validate and replace it.
							if (existingHubId.equals(inputHubId))
							{
								if (validateProfile(inputHubProf, contactTypes, revContactTypes, idTypes, revIdTypes,profileGroups, revProfileGroups, response, print, sim))
							    {
									if (sim)
									{
										simulatedProfileCache.put(inputHubProf.getCorporation().getPartnerID(), inputHubProf);
										dlsSimulatedProfileCache.put(inputHubProf.getCorporation().getDisplayName(),inputHubProf);
										addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_UPDATE, print);
										savedAProfile = true;
									}
									else
									{
										if (updateExistingProfile(inputHubProf, conn, response, print))
										{
											addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_UPDATE, print);
											savedAProfile = true;
										}
									}
								}
							}
							else
							{
								String existingHubName = null;
								ProfileSummary sum = null;

								try
								{
									sum = ProfileStore.getProfileSummary(existingHubId);
									if(sum!=null)
										existingHubName = sum.getDisplayName();
								}
								catch (ProfileStoreException e)
								{
								}

								// Different ID but the same display name: the stored hub's ID is
								// put on the imported profile so the replace hits the stored hub.
								if (existingHubName != null
								  && existingHubName.equals(inputHubProf.getDisplayName()))
								{
									Corporation corp = inputHubProf.getCorporation();
									if (corp != null)
										corp.setPartnerID(existingHubId);
									if (validateProfile(inputHubProf, contactTypes, revContactTypes, idTypes, revIdTypes,profileGroups, revProfileGroups, response, print, sim))
								    {
										if (sim)
										{
											simulatedProfileCache.put(inputHubProf.getCorporation().getPartnerID(), inputHubProf);
											dlsSimulatedProfileCache.put(inputHubProf.getCorporation().getDisplayName(),inputHubProf);
											addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_UPDATE, print);
											savedAProfile = true;
										}
										else
										{
											if (updateExistingProfile(inputHubProf, conn, response, print))
											{
												addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_UPDATE, print);
												savedAProfile = true;
											}
										}
									}
								}
								else
								{
									// Another hub is stored under a different ID and name; it is
									// not replaced.
									String msg = SystemLog2.clientFormat( 3, 4429, inputHubProf.getDisplayName(), inputHubId );
									addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
								}
							}
						}
						else
						{
							String msg = SystemLog2.clientFormat(3, 4430, inputHubProf.getDisplayName(),inputHubId);
							addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						}

						// Runs for the imported hub whatever the outcome above, simulation
						// included.
						registerDeliveryServicesInfo(inputHubProf);
					}
					else
					{
						if (ProfileStore.getMyID() == null)
						{
							String msg = SystemLog2.clientFormat( 3, 4290 );
							addImportMessage(response, "partner", null, null, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
							return ;
						}
					}
				}
			}

			// The hub, if there was one, has already been removed from data.
			for (int i = 0; i < data.size(); i++)
			{
				try
				{
					id = null;
					profName = null;
					prof = (Profile) data.elementAt(i);
					id = prof.getCorporation().getPartnerID();
					profName = prof.getDisplayName();
					if (print)
						print("(" + i + ") "+ id + "  " + prof.getDisplayName());

					if (dbop)
					{
						ProfileSummary sum = null;
						try
						{
							sum = ProfileStore.getProfileSummary(id);
							if (sum == null)
							{
								// A name match adopts the stored partner ID, so a replace hits
								// that profile and messages show the stored ID.
								sum = ProfileStore.getProfileSummaryByName(prof.getDisplayName());
								if (sum != null)
								{
									id = sum.getProfileID();
									prof.getCorporation().setPartnerID(id);
								}
							}
						}
						catch (ProfileStoreException e)
						{
						}
						if (sum == null)
						{
							if (validateProfile(prof, contactTypes, revContactTypes, idTypes, revIdTypes,profileGroups, revProfileGroups, response, print, sim))
						    {
								if (sim)
								{
									String iD = prof.getCorporation().getPartnerID();
									simulatedProfileCache.put(iD, prof);
									String corpN = prof.getCorporation().getDisplayName();
									dlsSimulatedProfileCache.put(corpN,prof);
									addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_INSERT, print);
								}
								else
								{
									String newPID = ProfileInsertOps.insertProfile(conn, prof);
									addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_INSERT, print);

									IData userIData = IDataFactory.create();
									IDataCursor cur = useraccounts.getCursor();
									ValuesEmulator.put(userIData, "partnerID", newPID);
									// "callFrom" is placed on userIData, which is what is
									// passed to createPartnerAccount.
									ValuesEmulator.put(userIData, "callFrom", "import");
									Enumeration users = prof.getUsers();
									Vector usersV = new Vector();
									while (users.hasMoreElements())
									{
										String username = (String) users.nextElement();
										if (!print)
										{
											ValuesEmulator.put(userIData, "username",username);
											Service.doInvoke( "wm.tn.access", "createPartnerAccount", userIData);
											IData account = IDataFactory.create();
											IDataCursor icursor = account.getCursor();
											icursor.insertAfter("username", ValuesEmulator.getString(userIData,"username"));
											icursor.insertAfter("password", ValuesEmulator.getString(userIData,"password"));
											icursor.destroy();
											usersV.addElement(account);
										} else
										{
										    print("Warning : The Integration server / MWS user account '" + username + "' is not created. This needs to be done manually after import.");
										}
										// The link row is inserted for each user even when print
										// skipped account creation.
										ProfileUserOps.insertUser(newPID, username, true);
									}
									if (usersV.size() > 0)
									{
										IData[] accounts = new IData[usersV.size()];
										usersV.copyInto(accounts);
										cur.insertAfter("users", accounts);
									}
									addProfileGroups(prof, conn, false);
									savedAProfile = true;
								}
							}
						}
						else
						{
							if (!force)
							{
								// Without force, a stored deleted profile found by ID or name
								// blocks the import with an error; the message differs when the
								// stored corporation name equals this profile's display name.
								if(sum.isDeleted())
								{
									String msg = null;
									if(sum.getCorporationName().equals(profName))
										msg =  SystemLog2.clientFormat(3, 4298, profName);
									else
										msg =  SystemLog2.clientFormat(3, 4436);
									addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
									continue;
								}
								addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_WARNING, 1160, print);
								continue;
							}
							else
							{
								if (validateProfile(prof, contactTypes, revContactTypes, idTypes, revIdTypes, profileGroups, revProfileGroups, response, print, sim))
							    {
									if(sim)
									{
										String iD = prof.getCorporation().getPartnerID();
										simulatedProfileCache.put(iD, prof);
										String corpN = prof.getCorporation().getDisplayName();
										dlsSimulatedProfileCache.put(corpN,prof);
										addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_UPDATE, print);
										savedAProfile = true;
									}
									else if(updateExistingProfile(prof, conn, response, print))
									{
										addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_UPDATE, print);
										savedAProfile = true;
									}
								}
							}
						}
					}
				}
				catch(Throwable t)
				{
					// Rolls back uncommitted work on the shared connection so the next profile
					// starts clean; an SQL error may also swap the connection through
					// handleSQLException.
					SQLWrappers.rollback(conn);
					if(t instanceof java.sql.SQLException)
						conn =  Datastore.handleSQLException(conn,t);
					addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_ERROR, null, t, print);

				}
				// Reached after success or a caught failure; the continue statements above skip
				// it.
				registerDeliveryServicesInfo(prof);
			}


			// Cluster nodes are notified and the summaries and ID map reloaded only after a real
			// save, so nothing happens for simulated or skipped profiles.
			if (savedAProfile && !sim)
			{
				// broadcast profile change message
				ClusterSyncUtil.notifyChange(5,null);
				ClusterSyncUtil.notifyChange(24,null);

				ProfileStore.refreshSummaries();
				ProfileStore.refreshIDMap();
			}
		}
		catch(Throwable t)
		{
			SQLWrappers.rollback(conn);
			if(t instanceof java.sql.SQLException)
				conn =  Datastore.handleSQLException(conn,t);
			addImportMessage(response, "partner", id, profName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
		}
		finally
		{
			if (conn != null)
			{
                // updateExistingProfile turns auto-commit off, so it is turned back on before the
                // connection is released.
                conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	/**
	 * Delegates to the datastore-side Import class's method of the same name.
	 */
	private static void registerDeliveryServicesInfo(Profile profile)
	{
		com.wm.app.tn.db.Import.registerDeliveryServicesInfo(profile);
	}

	/**
	 * Installs per-partner values of extended profile fields. Each field's partner is found by ID
	 * (simulated profiles first) or by display name, adopting the stored ID; its definition by ID
	 * (simulated definitions first), then by group name and field name or the "Group-ID:" key,
	 * adopting the stored field ID. A missing partner or definition is an error for that field. An
	 * existing value for that partner and field name is updated only with force, otherwise an
	 * error-level 1160 message is recorded; failures are caught per field.
	 */
	public static void installExtflds(Vector data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if(data == null)
			return ;

		String id = null;
		String name = null;

		String groupName = null;
		ExtendedProfileField fld = null;
		ProfileDictionary p_dict = ProfileDictionary.getProfileDictionary();

		if (print)
			print("\nEXTENDED FIELDS\n");

		Connection conn = null;

		try
		{
			conn = Datastore.getConnection();
			// One connection serves all fields; an SQL error may replace it or, when the handler
			// returns null, end the step.
			for (int i = 0; i < data.size(); i ++)
			{
				try
				{
					fld = (ExtendedProfileField) data.elementAt(i);
					id = fld.getMetaData().getFieldID();
					name = fld.getMetaData().getFieldName();
					int groupID = fld.getMetaData().getGroupID();
					groupName = fld.getMetaData().getGroupName();


					if (print)
						print("(" + i + ") " + id + "  " + name);

					if (dbop)
					{
						ProfileSummary sum = null;
						// The field's own partner ID is the first candidate; a display-name match
						// below replaces it on the field.
						String partnerID = fld.getPartnerID();

						if (sim)
						{
							Profile prf = simulatedProfileCache.get(partnerID);
							if (prf != null)
							{
								sum = new ProfileSummary();
								sum.setCorporationName(prf.getCorporation().toString());
								sum.setProfileID(prf.getCorporation().getPartnerID());
							}
							else
							  sum = ProfileStore.getProfileSummary(partnerID);
		                }
						else
							sum = ProfileStore.getProfileSummary(partnerID);

						if (sum == null)
						{
							sum = ProfileStore.getProfileSummaryByName(fld.getPartnerDisplayName());
							if (sum != null)
							{
								partnerID = sum.getProfileID();
								fld.setPartnerID(partnerID);
							}
							if (sum == null)
							{
								String msg = SystemLog2.clientFormat(3, 4252, name, partnerID);
								addImportMessage(response, "extendedfield", id, name, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
								continue;
							}
						}

						ProfileFieldMetaData pfmd = null;
						if (sim)
						{
							pfmd = simulatedFieldDefCache.get(id);
							if (pfmd == null)
							{
								pfmd = p_dict.getFieldDefinition(id);
							}
		                }
						else
							pfmd = p_dict.getFieldDefinition(id);

						if (pfmd == null)
						{
						    if(groupName != null){
						        pfmd = p_dict.getExtendedFieldDefinitionByGrpName(groupName, name);
						    } else {
						        pfmd = p_dict.getExtendedFieldDefinition("Group-ID:"+groupID + name);
						    }
							if (pfmd == null)
							{
								String msg = null;
								if(groupName != null){
								    msg = SystemLog2.clientFormat(3, 4464, name, groupName);
								} else {
								    msg = SystemLog2.clientFormat(3, 4464, name, groupID);
								}
								addImportMessage(response, "extendedfield", id, name, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
								continue;
							}
							else
								fld.getMetaData().setFieldID(pfmd.getFieldID());
						}

						// Existence is judged by partner ID and field name on this connection, not
						// by field ID.
						ExtendedProfileField extPF = ProfileFldOps.getExtendedField(conn, partnerID, name);
						if (extPF == null || (extPF ==null || extPF.getPartnerID() == null))
						{
							if (sim)
							{
								simulatedExtFieldCache.put(partnerID, fld);
								addImportMessage(response, "extendedfield", id, name, DataConstants.IMPORT_MSG_INSERT, print);
							}
							else
							{
								ProfileFldOps.addExtendedField(conn, partnerID, fld);
								addImportMessage(response, "extendedfield", id, name, DataConstants.IMPORT_MSG_INSERT, print);
							}
						}
				        else
						{
							if (force)
							{
								if(sim)
								{
									simulatedExtFieldCache.put(partnerID, fld);
									addImportMessage(response, "extendedfield", id, name, DataConstants.IMPORT_MSG_UPDATE, print);
								}
								else
								{
									ProfileFldOps.updateExtendedField(conn, fld);
									addImportMessage(response, "extendedfield", id, name, DataConstants.IMPORT_MSG_UPDATE, print);
								}
							}
							else
								addImportMessage(response, "extendedfield", id, name, DataConstants.IMPORT_MSG_ERROR, 1160, print);
						}
					}
				}
				catch(Throwable t)
				{
					addImportMessage(response, "extendedfield", id, name, DataConstants.IMPORT_MSG_ERROR, null, t, print);
					if(t instanceof java.sql.SQLException)
					{
						conn =  Datastore.handleSQLException(conn,t);
						if(conn == null)
							return ;
					}
				}
			}
		}
		catch(Throwable t)
		{
			SQLWrappers.rollback(conn);
			if(t instanceof java.sql.SQLException)
				conn =  Datastore.handleSQLException(conn,t);
			addImportMessage(response, "extendedfield", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
			return ;
		}
		finally
		{
			if (conn != null)
			{
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	/**
	 * Installs delivery queues from IData records. A private queue is named by its partner's ID,
	 * so validatePrivateQueue checks that partner first and may rename the queue to the stored
	 * partner ID. A queue with a new name is inserted, with delivery scheduled first when its
	 * state is enabled or draining. An existing queue is updated only with force, its scheduling
	 * adjusted to the state change; otherwise a 1160 warning. Messages for private queues use the
	 * partner display name.
	 */
	public static void installQueues(IData data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if(data == null)
			return;

		IDataCursor cur = data.getCursor();

		// Print the data, when in test mode.
		if (print)
			print("\nQUEUES\n");

		Connection conn = null;
		String nm = null;
		try
		{
			IData qdata = null;
			DeliveryQueue q = null;
			conn = Datastore.getConnection();
			while (cur.next())
			{
				try
				{
					nm = null;
					qdata = (IData) cur.getValue();
					q = new DeliveryQueue();
					// The queue is rebuilt from its IData record; the cursor key is not used.
					q.setIData(qdata);
					nm = q.getQueueName();

					if ("private".equals(q.getQueueType()))
					{
						// A private queue whose partner cannot be found is skipped;
						// validatePrivateQueue has already recorded the error.
						if (!validatePrivateQueue(q, response, print, sim))
							continue;
						// Read again because validatePrivateQueue may have replaced the name with
						// the stored partner ID.
						nm = q.getQueueName();
					}

					if (dbop)
					{
						if (QueueOperations.selectByName(nm) == null)
						{
							if (sim)
							{
								if ("private".equals(q.getQueueType()) && q.getPartnerDisplayName() != null)
									addImportMessage(response, "queue", q.getPartnerDisplayName(), q.getPartnerDisplayName(), DataConstants.IMPORT_MSG_INSERT, print);
								else
									addImportMessage(response, "queue", nm, nm, DataConstants.IMPORT_MSG_INSERT, print);
							}
							else
							{
								String qState = q.getState();
								// Only enabled or draining queues get a delivery schedule,
								// compared case-insensitively, and scheduling runs before the
								// insert.
								if ("enabled".equalsIgnoreCase(qState) || "draining".equalsIgnoreCase(qState))
								{
									QueuingUtils.scheduleDelivery(q, 0);
								}
								QueueOperations.insert(conn, q);
								if ("private".equals(q.getQueueType()) && q.getPartnerDisplayName() != null)
									addImportMessage(response, "queue", q.getPartnerDisplayName(), q.getPartnerDisplayName(), DataConstants.IMPORT_MSG_INSERT, print);
								else
									addImportMessage(response, "queue", nm, nm, DataConstants.IMPORT_MSG_INSERT, print);
							}
						}
						else
						{
							if (force)
							{
								if (sim)
								{
									if ("private".equals(q.getQueueType()) && q.getPartnerDisplayName() != null)
										addImportMessage(response, "queue", q.getPartnerDisplayName(), q.getPartnerDisplayName(), DataConstants.IMPORT_MSG_UPDATE, print);
									else
										addImportMessage(response, "queue", nm, nm, DataConstants.IMPORT_MSG_UPDATE, print);
								}
								else
								{
									// The stored queue is read again to compare its state with the
									// imported one.
									DeliveryQueue priorQ = QueueOperations.selectByName(nm);
									String priorState = priorQ.getState();
									String newState = q.getState();
									// Taking enabled or draining as active and suspended or
									// disabled as stopped: active to stopped calls mode 3; stopped
									// to active validates the schedule and calls mode 4 if the
									// queue is already scheduled, else 0; active to active
									// validates and calls mode 1. Other changes leave scheduling
									// alone, and the update runs in every case.
									if ((("enabled".equalsIgnoreCase(priorState)) || ("draining".equalsIgnoreCase(priorState)))
										&& (("suspended".equalsIgnoreCase(newState)) || ("disabled".equalsIgnoreCase(newState))))
									{
										QueuingUtils.scheduleDelivery(q, 3);
									}
									else if ((("suspended".equalsIgnoreCase(priorState)) || ("disabled".equalsIgnoreCase(priorState)))
											 && (("enabled".equalsIgnoreCase(newState)) || ("draining".equalsIgnoreCase(newState))))
									{
										QueuingUtils.validateSchedule(q);
										if (QueuingUtils.scheduled(nm)) QueuingUtils.scheduleDelivery(q, 4);
										else QueuingUtils.scheduleDelivery(q, 0);
									}
									else if ((("enabled".equalsIgnoreCase(priorState)) || ("draining".equalsIgnoreCase(priorState)))
											 && (("enabled".equalsIgnoreCase(newState)) || ("draining".equalsIgnoreCase(newState))))
									{
										QueuingUtils.validateSchedule(q);
										QueuingUtils.scheduleDelivery(q, 1);
									}
									QueueOperations.update(conn, q);
									if ("private".equals(q.getQueueType()) && q.getPartnerDisplayName() != null)
										addImportMessage(response, "queue", q.getPartnerDisplayName(), q.getPartnerDisplayName(), DataConstants.IMPORT_MSG_UPDATE, print);
									else
										addImportMessage(response, "queue", nm, nm, DataConstants.IMPORT_MSG_UPDATE, print);
								}
							}
							else
							{
								if (print)
								{
									print("Delivery queue " + nm + " already defined; SKIPPING");
								}
								if ("private".equals(q.getQueueType()) && q.getPartnerDisplayName() != null)
									addImportMessage(response, "queue", q.getPartnerDisplayName(), q.getPartnerDisplayName(), DataConstants.IMPORT_MSG_WARNING, 1160, print);
								else
									addImportMessage(response, "queue", nm, nm, DataConstants.IMPORT_MSG_WARNING, 1160, print);
							}
						}
					}
                    else
					{
						if (print)
							print("- " + nm);
					}
				}
				catch(Throwable t)
				{
					addImportMessage(response, "queue", nm, nm, DataConstants.IMPORT_MSG_ERROR, null, t, print);
					if(t instanceof java.sql.SQLException)
					{
						conn =  Datastore.handleSQLException(conn,t);
						if(conn==null)
						return ;
					}
				}
			}
		}
		catch(Throwable t)
		{
			addImportMessage(response, "queue", nm, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
			if(t instanceof java.sql.SQLException)
				conn =  Datastore.handleSQLException(conn,t);
			return ;
		}
		finally
		{
			Datastore.releaseConnection(conn);
			if (cur != null)
            {
				cur.destroy();
			}
		}
	}

	/**
	 * Installs scheduled archival services by name after validateArchSvc remaps sender, receiver
	 * and document type IDs. A new service is inserted and then scheduled if its state is
	 * "enabled"; an existing one is updated with force, its schedule adjusted to the state change,
	 * or skipped with a 1160 warning. State names compare case-sensitively here, unlike in
	 * installQueues.
	 */
	public static void installArchSvcs(Vector data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		if (data == null || data.size() == 0)
			return;
		String archSvcName = null;

		try
		{
			if (print) {
				print("\nInstall Archive Scheduled Services");
			}

			Enumeration elems =  data.elements();
			while (elems.hasMoreElements()) {
				try {
					archSvcName = null;
					ScheduledArchivalService archSvc = (ScheduledArchivalService)elems.nextElement();
					archSvcName = archSvc.getName();

					if (dbop) {
						if (validateArchSvc(archSvc, response, print, sim)) {
							ScheduledArchivalService priorArchSvc = ScheduledArchivalOperations.selectByName(archSvc.getName());
							if (priorArchSvc == null) {
								if (sim) {
									addImportMessage(response, "archiveschedule", archSvcName, archSvcName,DataConstants.IMPORT_MSG_INSERT, print);
								}
								else {
									ScheduledArchivalOperations.insert(archSvc);
									String qState = archSvc.getState();
									// Scheduling follows the insert here and needs exactly
									// "enabled".
									if ("enabled".equals(qState)) {
										ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 0);
									}
									addImportMessage(response, "archiveschedule", archSvcName, archSvcName,DataConstants.IMPORT_MSG_INSERT, print);
								}
							}
							else {
								if (force) {
									if (sim) {
										addImportMessage(response, "archiveschedule", archSvcName, archSvcName,DataConstants.IMPORT_MSG_UPDATE, print);
									}
									else {
										String priorState = priorArchSvc.getState();
										String newState = archSvc.getState();
										// Only enabled to suspended, suspended to enabled, and
										// enabled to enabled touch the schedule; the update runs
										// in every case.
										if (("enabled".equals(priorState))&& ("suspended".equals(newState))) {
											ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 3);
										}
										else if (("suspended".equals(priorState))&& ("enabled".equals(newState))) {
											ScheduledArchivingUtils.validateSchedule(archSvc);
											if (ScheduledArchivingUtils.scheduled(archSvc.getName())) {
												ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 4);
											}
											else {
												ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 0);

											}
										}
										else if (("enabled".equals(priorState))&& ("enabled".equals(newState))) {
											ScheduledArchivingUtils.validateSchedule(archSvc);
											ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 1);
										}
										ScheduledArchivalOperations.update(archSvc);
										addImportMessage(response, "archiveschedule", archSvcName, archSvcName, DataConstants.IMPORT_MSG_UPDATE, print);
									}
								}
								else {
									addImportMessage(response, "archiveschedule", archSvcName, archSvcName,DataConstants.IMPORT_MSG_WARNING, 1160, print);
								}
							}
						}
					}
					else {
						if (print) {
							print("- (senderID="+archSvc.getSenderID()+" receiverID="+archSvc.getReceiverID()+" archiveScheduledServceName="+archSvcName+")");
						}
					}
				}
				catch(Throwable t) {
					addImportMessage(response, "archiveschedule", archSvcName,archSvcName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
				}
			}
		}
		catch(Throwable t)
		{
			addImportMessage(response, "archiveschedule", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
		}
	}

	/**
	 * Merges imported stored queries into the hub profile's stored query binary. The current
	 * binary is decoded, merged with the imported set by mergeQueries, and written back by setting
	 * the old binary to null and adding the merged one. Only a real run with dbop writes anything.
	 * Outside simulation the lookup store is refreshed at the end, even when nothing was written.
	 */
	public static void installImportedQueries(IData data, List<ImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
		throws Exception
	{
		// expects the queries under the "exportedQueries" key, as encoded bytes
		if (data == null || !(ValuesEmulator.get(data, "exportedQueries") instanceof byte[]))
			return ;

		String profileID = ProfileStore.getMyID();

		// Read outside the try, so a failure here leaves installData instead of becoming an import
		// message.
		byte[] queries = Lookup.getStoredQueries(8, profileID);

		if (print)
			print("\nImporting Queries\n");
		try
		{
			// Merge and write happen only in a real run with dbop; the current queries above are
			// still read in any case.
			if (!sim && dbop)
			{
				IDataCursor cur = data.getCursor();
				if (cur.first("exportedQueries"))
				{
					IData domesticQueries = null;
					if(queries != null)
						domesticQueries = IDataCodingUtil.binDecode(queries);
					// With force, imported queries win on equal names; see merge.
					byte[] grandQueries = mergeQueries(domesticQueries, IDataCodingUtil.binDecode((byte[])cur.getValue()), profileID,force);
					if (print)
					{
						print("-----------");
						DebugUtil.printIData(IDataCodingUtil.binDecode(grandQueries));
					}
					if (grandQueries != null)
					{
						ProfileStore.updatePartnerBinary(profileID, 8, null);
						ProfileStore.addPartnerBinary(profileID, 8, grandQueries);
					}
				}
				cur.destroy();
			}
		}
		catch(Throwable t)
		{
			addImportMessage(response, "queries", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
		}
		finally
		{
		    if(!sim)
			    LookupStore.forceRefresh();
		}
	}

	/**
	 * Combines two decoded query sets category by category (transaction analysis, activity log,
	 * profiles, routes, tasks, TPA) using merge, and encodes a new set with version "1.0" and both
	 * selection values at 0. With no local queries the imported set is encoded as it came; with no
	 * imported queries the local set is.
	 */
	private static byte[] mergeQueries(IData domesticQueries, IData importedQueries, String partnerID, boolean force)
		throws Exception
	{
		byte[] queries = null;

		if (domesticQueries == null)
		{
			// With no local queries the imported set is stored without the per-category rebuild
			// below.
			queries = IDataCodingUtil.binEncode(importedQueries);
			return queries;
		}
		else
			queries = IDataCodingUtil.binEncode(domesticQueries);

		if (importedQueries == null)
			return queries;

		TNQueryset dom_tnqset = new TNQueryset(partnerID);
		dom_tnqset.setIData(domesticQueries);

		TNQueryset imp_tnqset = new TNQueryset(partnerID);

		imp_tnqset.setIData(importedQueries);

		//transactionAnalysis queries
        ExtendedVector ev1 = dom_tnqset.getXtnQueries();
        ExtendedVector ev2 = imp_tnqset.getXtnQueries();
		ExtendedVector xtnQueries = merge(ev1, ev2, force);

		//activityLog queries
        ev1 = dom_tnqset.getLogQueries();
        ev2 = imp_tnqset.getLogQueries();
		ExtendedVector logQueries = merge(ev1, ev2, force);

		//profiles queries
        ev1 = dom_tnqset.getProfileQueries();
        ev2 = imp_tnqset.getProfileQueries();
		ExtendedVector profileQueries = merge(ev1, ev2, force);

		//route queries
        ev1 = dom_tnqset.getRoutingQueries();
        ev2 = imp_tnqset.getRoutingQueries();
		ExtendedVector routingQueries = merge(ev1, ev2, force);

		//tasks queries
        ev1 = dom_tnqset.getTaskQueries();
        ev2 = imp_tnqset.getTaskQueries();
		ExtendedVector taskQueries = merge(ev1, ev2, force);

		//tpa queries
        ev1 = dom_tnqset.getTPAQueries();
        ev2 = imp_tnqset.getTPAQueries();
		ExtendedVector tpaQueries = merge(ev1, ev2, force);


		IData newQueries = IDataFactory.create();
		IDataCursor cur = newQueries.getCursor();

		IData selections = IDataFactory.create();
		IDataCursor selCur = selections.getCursor();
		// Selections are reset rather than carried over from either set.
		selCur.insertAfter("tpa", Integer.valueOf(0));
		selCur.insertAfter("transactionAnalysis", Integer.valueOf(0));
		selCur.destroy();

		cur.insertAfter("version", "1.0");
		cur.insertAfter("selections", selections);
		cur.insertAfter("transactionAnalysis", xtnQueries);
		cur.insertAfter("activityLog", logQueries);
		cur.insertAfter("tasks", taskQueries);
		cur.insertAfter("tpa", tpaQueries);
		cur.insertAfter("profiles", profileQueries);
		cur.insertAfter("routes", routingQueries);
		cur.destroy();

		queries = IDataCodingUtil.binEncode(newQueries);
		return queries;
	}

	/**
	 * Merges two query lists by query name, rebuilding each entry as a TNQuery. With force the
	 * imported list comes first and a local query is kept only if no imported query has its name;
	 * without force the local list comes first and an imported query is added only for a new name.
	 * Example: local {A, B} and imported {B, C}: force gives imported B, C then A; no force gives
	 * local A, B then C.
	 */
	private static ExtendedVector merge(ExtendedVector ev1, ExtendedVector ev2, boolean force) {
		ExtendedVector res = new ExtendedVector();

		Enumeration enumeration1 = ev1.elements();
		Enumeration enumeration2 = ev2.elements();
		IDataCodable idc1 = null;
		IDataCodable idc2 = null;
		TreeSet names1 = new TreeSet();
		TreeSet names2 = new TreeSet();
		ExtendedVector s2 = new ExtendedVector();

		while(enumeration1.hasMoreElements())
		{
			idc1 = (IDataCodable)enumeration1.nextElement();
			TNQuery tnq1 = new TNQuery();
			tnq1.setIData(idc1.getIData());
			names1.add(tnq1.getName());
			res.add(tnq1);
			idc1 = null;
		}
		while(enumeration2.hasMoreElements())
		{
			idc2 = (IDataCodable)enumeration2.nextElement();
			TNQuery tnq2 = new TNQuery();
			tnq2.setIData(idc2.getIData());
			names2.add(tnq2.getName());
			s2.add(tnq2);
			idc2 = null;
		}
		ExtendedVector queries = new ExtendedVector();
		TNQuery tnq = null;

		if(force)
		{
			queries = s2;
			for (Iterator resIterator = res.iterator(); resIterator.hasNext();)
			{
				tnq = (TNQuery)resIterator.next();
				if(!names2.contains(tnq.getName()))
			    	queries.add(tnq);
			    tnq = null;
			}
		}
		else
		{
			queries = res;
			tnq = null;
			for (Iterator s2Iterator = s2.iterator(); s2Iterator.hasNext();)
			{
				tnq = (TNQuery)s2Iterator.next();
				if(!names1.contains(tnq.getName()))
			    	queries.add(tnq);
			    tnq = null;
			}
		}
		return queries;
	}

	/**
	 * Finds the partner a private queue belongs to: by the queue name as a partner ID (simulated
	 * profiles first), then by the partner display name, in which case the queue is renamed to the
	 * stored partner ID. Returns false with an error when neither lookup finds it.
	 */
	private static boolean validatePrivateQueue(DeliveryQueue q, List<ImportMessage> response, boolean print, boolean sim)
		throws Exception
	{
		ProfileSummary sum = null;

		try
		{
			if (sim)
			{
				Profile prf = simulatedProfileCache.get(q.getQueueName());
				if (prf != null)
				{
					sum = new ProfileSummary();
					sum.setCorporationName(prf.getCorporation().toString());
					sum.setProfileID(prf.getCorporation().getPartnerID());
				}
				else
					sum = ProfileStore.getProfileSummary(q.getQueueName());
            }
			else
				sum = ProfileStore.getProfileSummary(q.getQueueName());
        }
		catch (ProfileStoreException e)
		{
		}
		// A ProfileStoreException on the ID lookup is swallowed so the name lookup still runs.
		if (sum == null)
		{
			sum = ProfileStore.getProfileSummaryByName(q.getPartnerDisplayName());
			if (sum != null)
			{
				q.setQueueName(sum.getProfileID());
			}
		}

		if (sum == null)
		{
			String msg =  SystemLog2.clientFormat(5, 3067, q.getPartnerDisplayName(), q.getPartnerDisplayName());
			addImportMessage(response, "queue", q.getQueueName(), null, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
			return false;
		}
		return true;
	}

	/**
	 * Returns the stored name-to-code table for the lookup kind, or null for any other string.
	 */
	private static Hashtable getLookupStoreData(String lookupType)
		throws Exception
	{
		Hashtable lookup = null;
		if ("binarytype".equals(lookupType))
			lookup = LookupStore.getBinaryTypes();
		else if ("contacttype".equals(lookupType))
			lookup = LookupStore.getContactTypes();
		else if ("externalidtype".equals(lookupType))
			lookup = LookupStore.getExternalIDTypes();
		return lookup;
	}

	/**
	 * Rewrites a profile's lookup codes so they carry the same names here as on the exporting
	 * system. For each contact and external ID with a type name, a code whose local name matches
	 * is kept, a code unknown locally is replaced by the local code of that name, and a name
	 * unknown locally fails the profile with an error. A code known locally under another name is
	 * left unchanged. Profile groups are mapped the same way by position against
	 * getProfileGroupNames. Simulated entries are checked before stored ones.
	 */
	private static boolean validateProfile(Profile profile, Hashtable contactTypes, Hashtable revContactTypes, Hashtable idTypes, Hashtable revIdTypes, Hashtable profileGroups, Hashtable revProfileGroups, List<ImportMessage> response, boolean print, boolean sim)
	{
		if (profile == null)
			return false;
		Enumeration contacts = profile.getContacts();
		Contact contact = null;
		String newTypeName = null;
		Integer typeId = null;
		String typename = null;
		while (contacts.hasMoreElements())
		{
			contact = (Contact) contacts.nextElement();
			newTypeName = contact.getTypeName();
			if (newTypeName == null)
            	continue;

			if (sim)
			{
				typename = simulatedContactTypesCache.get(contact.getType());
				if (typename == null)
					typename = (String) revContactTypes.get(contact.getType());
        	}
	    	else
				typename = (String) revContactTypes.get(contact.getType());

			if (newTypeName.equals(typename)) // if typename is null,
                                             // C.getType is
											 // invalid
				continue;

			if (typename == null)
			{
				if (sim)
				{
					typeId = revSimulatedContactTypesCache.get(newTypeName);
					if(typeId==null)
					typeId = (Integer) contactTypes.get(newTypeName);
	            }
	            else
					typeId = (Integer) contactTypes.get(newTypeName);

				if (typeId == null)
				{
					String msg = SystemLog2.clientFormat(3, 4304, profile.getDisplayName(), newTypeName);
					addImportMessage(response, "partner", profile.getCorporation().getPartnerID(), profile.getDisplayName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
					return false;
				}
				contact.setType((typeId.shortValue()));
			}
		}
		Enumeration ids = profile.getExternalIDs();
		ID id = null;
		newTypeName = null;
		typename = null;
		typeId = null;

		while (ids.hasMoreElements())
		{
			id = (ID) ids.nextElement();
			newTypeName = id.getIDTypeName();
			if (newTypeName == null)
            	continue;

			if (sim)
			{
				typename = simulatedExtIdtypesCache.get(id.getIDType());
				if (typename == null)
					typename = (String) revIdTypes.get(id.getIDType());
			}
			else
				typename = (String) revIdTypes.get(id.getIDType());

			if (newTypeName.equals(typename)) // if typename is null,
                                             // C.getType is
											 // invalid
				continue;

			if (typename == null)
			{
				if (sim)
				{
					typeId = revSimulatedExtIdtypesCache.get(newTypeName);
					if (typeId ==null)
					typeId = (Integer) idTypes.get(newTypeName);
	        	}
				else
					typeId = (Integer) idTypes.get(newTypeName);

				if (typeId == null)
				{
					String msg = SystemLog2.clientFormat(3, 4305, profile.getDisplayName(), newTypeName);
					addImportMessage(response, "partner", profile.getCorporation().getPartnerID(), profile.getDisplayName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
					return false;
				}
				id.setIDType((typeId.shortValue()));
			}
		}
		Vector v = profile.getProfileGroupVector();
		if(v!=null)
		{
			// pgroups holds the group IDs and groups the names at the same positions; only IDs
			// whose local name differs are candidates for remapping.
			String pgroups[] = new String[v.size()];
			v.toArray(pgroups);
			String groups[] = profile.getProfileGroupNames();
			// Without names there is nothing to map by, so the IDs are kept as they are.
			if (groups == null || groups.length == 0)
				return true;

			String typeName = null, typeId1 = null;
			for (int i = 0; i < pgroups.length; i++)
			{
				if (groups[i] != null)
				{
					if (sim)
					{
						typeName = simulatedProfGroupCache.get(pgroups[i]);
						if (typeName == null)
							typeName = (String) revProfileGroups.get(pgroups[i]);
					}
					else
						typeName = (String) revProfileGroups.get(pgroups[i]);

					if (!groups[i].equals(typeName)) {
						if(typeName ==null)
						{
							if ( sim)
							{
						    	typeId1 = revSimulatedProfGroupCache.get(groups[i]);
						    	if(typeId1 ==null)
							 		typeId1 =(String) profileGroups.get(groups[i]);
							}
							else
								typeId1 = (String) profileGroups.get(groups[i]);
							if (typeId1 == null)
							{
								String msg = SystemLog2.clientFormat(3, 4306, profile.getDisplayName(), groups[i]);
								addImportMessage(response, "partner", profile.getCorporation().getPartnerID(), profile.getDisplayName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
								return false;
							}

							// Example: ID "G7" named "Buyers" on export is unknown here and
							// "Buyers" is stored as "G2", so the entry becomes "G2".
							pgroups[i]=typeId1;
						}
					}
				}
			}
			profile.setProfileGroups(pgroups);
		}
		return true;
	}

	/**
	 * Maps a rule's sender, receiver and message type IDs to this system. An ID not found by ID
	 * (simulated profiles or types first) is looked up by the display name at the same index; a
	 * hit replaces the ID with a warning, a miss fails the rule with an error. Null entries and
	 * the reserved partner ID are skipped, and a null type means any type. A rule with none of the
	 * three arrays passes, and each rewritten array is set back only when something changed.
	 */
	private static boolean validateRule(RoutingRule rule, List<ImportMessage> response, String orgRuleId, boolean print, boolean sim)
		throws Exception
	{
		String[] senders = rule.getSender();
		String[] receivers = rule.getReceiver();
		String[] types = rule.getMessageType();
		String msg = null;
		if (senders == null && receivers == null && types == null)
			return true;

		ProfileSummary sum = null;
		String[] senderNames = rule.getSenderDisplayName();
		boolean modified = false;
		List oldIDs = new Vector();
		if (senders != null && senderNames != null)
		{
			for (int i = 0; i < senders.length; i++)
			{
				if (senders[i] == null || "000000000000000000000127".equals(senders[i])) // skip unset and the reserved profile ID
					continue;

				if (sim)
				{
					Profile prf = simulatedProfileCache.get(senders[i]);
					if (prf != null)
					{
						sum = new ProfileSummary();
						sum.setCorporationName(prf.getCorporation().toString());
						sum.setProfileID(prf.getCorporation().getPartnerID());
					}
                }
				else
					sum = ProfileStore.getProfileSummary(senders[i]);

				if (sum == null)
				{
					sum = ProfileStore.getProfileSummaryByName(senderNames[i]);
					if (sum == null)
					{
						msg = SystemLog2.clientFormat(2, 1075, rule.getName(), senderNames[i]);
						addImportMessage(response, "processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						return false;
					}
					msg = SystemLog2.clientFormat(2, 1078, rule.getName(), senderNames[i], senders[i], sum.getProfileID());
					addImportMessage(response, "processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
					// The array from getSender is changed in place and then set back on the rule.
					senders[i] = sum.getProfileID();
					if (!modified)
						modified = true;
				}
            }
			if (modified)
			{
				rule.setSender(senders);
				modified = false;
			}
		}

		String[] receiverNames = rule.getReceiverDisplayName();
		if (receivers != null && receiverNames != null)
		{
			for (int i = 0; i < receivers.length; i++)
			{
				if (receivers[i] == null || "000000000000000000000127".equals(receivers[i])) // skip unset and the reserved profile ID
					continue;


				if (sim)
				{
					Profile prf = simulatedProfileCache.get(receivers[i]);
					if (prf != null)
					{
						sum = new ProfileSummary();
						sum.setCorporationName(prf.getCorporation().toString());
						sum.setProfileID(prf.getCorporation().getPartnerID());
					}
				}
				else
					sum = ProfileStore.getProfileSummary(receivers[i]);

				if (sum == null)
				{
					sum = ProfileStore.getProfileSummaryByName(receiverNames[i]);
					if (sum == null)
					{
						msg = SystemLog2.clientFormat(2, 1076, rule.getName(), receiverNames[i]);
						addImportMessage(response, "processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						return false;
					}
					msg = SystemLog2.clientFormat(2, 1079, rule.getName(), receiverNames[i], receivers[i], sum.getProfileID());
					addImportMessage(response, "processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
					receivers[i] = sum.getProfileID();
					if (!modified)
						modified = true;
				}
            }

			if (modified)
			{
				rule.setReceiver(receivers);
				modified = false;
			}
		}

		String[] typeNames = rule.getMessageTypeName();
		BizDocType type = null;
		if (types != null && typeNames != null)
		{
			for (int i = 0; i < types.length; i++)
			{
				if (types[i] == null)   // null denotes "ANY" type whereas "000000000000000000000000 is for "self type"
					continue;

				if (sim)
				{
					type = simulatedDocTypesCache.get(types[i]);
					if(type==null)
					type = BizDocTypeStore.get(types[i],true,true);
				}
				else
					type = BizDocTypeStore.get(types[i],true,true);

				if (type == null)
				{
					// A type unknown by ID with no name to fall back on fails the rule.
					if (typeNames[i] == null)
					{
						msg = SystemLog2.clientFormat(2, 1170, rule.getName(), typeNames[i]);
						addImportMessage(response, "processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						return false;
					}
					type = BizDocTypeStore.getByName(typeNames[i],true,true);
					if (type == null)
					{
						msg = SystemLog2.clientFormat(2, 1077, rule.getName(), typeNames[i]);
						addImportMessage(response, "processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						return false;
					}
					msg = SystemLog2.clientFormat(2, 1080, rule.getName(), typeNames[i], types[i], type.getId());
					addImportMessage(response, "processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
					types[i] = type.getId();
					if (!modified)
						modified = true;
				}
			}

			if (modified)
			{
				rule.setMessageType(types);
				modified = false;
			}
		}
		return true;
	}

	/**
	 * Maps a TPA's sender and receiver to local profiles. An ID not found (in simulation only the
	 * simulated profiles are checked by ID) is looked up by display name, replacing the ID with a
	 * warning, or failing with an error if absent. A TPA with neither party set passes.
	 */
	private static boolean validateTPA(TPA tpa, List<ImportMessage> response, boolean print, boolean sim)
		throws Exception
	{
		String senderId = tpa.getSenderID();
		String receiverId = tpa.getReceiverID();
		if (senderId == null && receiverId == null)
			return true;

        String tpaId = tpa.getTPAID();
		String tpaDesc = tpa.getAgreementID()+" - "+tpa.getSenderDisplayName()+" - "+tpa.getReceiverDisplayName();

		ProfileSummary sum = null;
		if (senderId != null)
		{
			if (sim)
			{
				Profile prf = simulatedProfileCache.get(senderId);
				if (prf != null)
				{
					sum = new ProfileSummary();
					sum.setCorporationName(prf.getCorporation().toString());
					sum.setProfileID(prf.getCorporation().getPartnerID());
				}
			}
			else
				sum = ProfileStore.getProfileSummary(senderId);

			if (sum == null)
			{
				sum = ProfileStore.getProfileSummaryByName(tpa.getSenderDisplayName());
				if (sum == null)
				{
					String msg = SystemLog2.clientFormat(3, 6044, tpa.getSenderDisplayName());
					addImportMessage(response, "tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
					return false;
				}
				String msg = SystemLog2.clientFormat(3, 6046, tpa.getSenderDisplayName(), tpa.getSenderID(), sum.getProfileID());
				tpa.setSenderID(sum.getProfileID());
				addImportMessage(response, "tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_WARNING, msg, null, print);
			}
		}

		if (receiverId != null)
		{

			if (sim)
			{
				Profile prf = simulatedProfileCache.get(receiverId);
				if (prf != null)
				{
					sum = new ProfileSummary();
					sum.setCorporationName(prf.getCorporation().toString());
					sum.setProfileID(prf.getCorporation().getPartnerID());
				}
			}
			else
				sum = ProfileStore.getProfileSummary(receiverId);

			if (sum == null)
			{
				sum = ProfileStore.getProfileSummaryByName(tpa.getReceiverDisplayName());
				if (sum == null)
				{
					String msg = SystemLog2.clientFormat(3,  6045, tpa.getReceiverDisplayName());
					addImportMessage(response, "tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
					return false;
				}
				String msg = SystemLog2.clientFormat(3, 6047, tpa.getReceiverDisplayName(), tpa.getReceiverID(), sum.getProfileID());
				tpa.setReceiverID(sum.getProfileID());
				addImportMessage(response, "tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_WARNING, msg, null, print);
			}
		}
		return true;
	}

	/**
	 * Makes a field definition's group ID point at its group name on this system. A definition
	 * without a group name passes. If its ID already names that group (simulated groups first) it
	 * passes; otherwise the ID stored for that name is set on the definition, and an unknown name
	 * fails with an error. Example: group "Billing" exported as 4 but stored here as 9: the
	 * definition's group ID becomes 9.
	 */
	private static boolean validateFieldGroup(ProfileFieldMetaData pfmd, Hashtable fldGroupLookup, Hashtable fldGroupRevLookup, List<ImportMessage> response, boolean print, boolean sim)
		throws Exception
	{
		String oldS=null;

		int groupId = pfmd.getGroupID();
		String groupName = pfmd.getGroupName();
		// A definition without a group name is not checked, whatever its group ID.
		if (groupName == null)
			return true;
		//Look for the Group ID in the group Cache.
		if (sim)
		{
			oldS = simulatedFieldGroupCache.get(groupId);
			if (oldS == null)
				oldS = (String)fldGroupRevLookup.get(Integer.valueOf(groupId).toString());
			if (groupName.equals(oldS))
				return true;
		}
		else
		{
			oldS = (String)fldGroupRevLookup.get(Integer.valueOf(groupId).toString());
			if (groupName.equals(oldS))
				return true;
		}
		//The group ID does not match, so look the group up by its name.
		Short oldI= null;
		//Look in fldGroup Cache
		if (sim)
		{
			oldI = revSimulatedFieldGroupCache.get(groupName);
			if (oldI == null)
				oldI = (Short)fldGroupLookup.get(groupName);
		}
		else
		{
			oldI = (Short)fldGroupLookup.get(groupName);
		}
		if(oldI == null)
		{
		if (oldI == null)
		{
			String msg = SystemLog2.clientFormat(3, 4303, pfmd.getFieldName(), groupName);
			addImportMessage(response, "fielddefinition", pfmd.getFieldID(), pfmd.getFieldName() , DataConstants.IMPORT_MSG_ERROR, msg, null, print);
			return false;
		}
		}
		pfmd.setGroupID((oldI.shortValue()));
		return true;
	}

	/**
	 * Maps an archive schedule's sender, receiver and document type to local IDs, falling back to
	 * display names as validateTPA does. The sender display name is Base64-decoded before its name
	 * lookup; the receiver and document type names are used as stored. Any unresolved reference
	 * returns false with an error, and resolved ones replace the ID with a warning.
	 */
	private static boolean validateArchSvc(ScheduledArchivalService archSvc, List<ImportMessage> response, boolean print, boolean sim)
		throws Exception
	{
		String senderId = archSvc.getSenderID();
		String receiverId = archSvc.getReceiverID();
		String docTypeId = archSvc.getDocTypeID();
		String msg = null;

		if (senderId == null && receiverId == null && docTypeId == null) {
			return true;
		}

		ProfileSummary sum = null;
		if (senderId != null) {
			if (sim) {
				Profile prf = simulatedProfileCache.get(senderId);
				if (prf != null) {
					sum = new ProfileSummary();
					sum.setCorporationName(prf.getCorporation().toString());
					sum.setProfileID(prf.getCorporation().getPartnerID());
				}
			}
			else {
				sum = ProfileStore.getProfileSummary(senderId);
			}

			if (sum == null) {
				// The decoded sender name is used both for the lookup and in the messages.
				String senderName = Base64.decodeUTF8(archSvc.getSenderDisplayName());
				sum = ProfileStore.getProfileSummaryByName(senderName);
				if (sum == null) {
					msg = SystemLog2.clientFormat(3, 6050, senderName);
					addImportMessage(response, "archiveschedule", archSvc.getName(), null, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
					return false;
				}
				msg = SystemLog2.clientFormat(3, 6052, senderName, archSvc.getSenderID(), sum.getProfileID());
				archSvc.setSenderID(sum.getProfileID());
				addImportMessage(response, "archiveschedule", archSvc.getName(), null, DataConstants.IMPORT_MSG_WARNING, msg, null, print);
			}
		}

		if (receiverId != null) {
			if (sim) {
				Profile prf = simulatedProfileCache.get(receiverId);
				if (prf != null) {
					sum = new ProfileSummary();
					sum.setCorporationName(prf.getCorporation().toString());
					sum.setProfileID(prf.getCorporation().getPartnerID());
				}
			}
			else {
				sum = ProfileStore.getProfileSummary(receiverId);
			}

			if (sum == null) {
				String receiverName = archSvc.getReceiverDisplayName();
				sum = ProfileStore.getProfileSummaryByName(receiverName);
				if (sum == null) {
					msg = SystemLog2.clientFormat(3, 6051, receiverName);
					addImportMessage(response, "archiveschedule", null, null, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
					return false;
				}
				msg = SystemLog2.clientFormat(3, 6053, receiverName, archSvc.getReceiverID(), sum.getProfileID());
				archSvc.setReceiverID(sum.getProfileID());
				addImportMessage(response, "archiveschedule", archSvc.getName(), null, DataConstants.IMPORT_MSG_WARNING, msg, null, print);
			}
		}

		if (docTypeId != null) {
			BizDocType docType = null;
			if (sim) {
				docType = simulatedDocTypesCache.get(docTypeId);
				if (docType == null) {
					docType = BizDocTypeStore.get(docTypeId,true,true);
				}
			}
			else {
				docType = BizDocTypeStore.get(docTypeId,true,true);
			}

			if (docType == null) {
				docType = BizDocTypeStore.getByName(archSvc.getDocTypeDisplayName(),true,true);//The first parameter must be the bizdoctype name.
				if (docType == null) {
					msg = SystemLog2.clientFormat(1, 2059, archSvc.getDocTypeDisplayName());
					addImportMessage(response, "archiveschedule", archSvc.getName(), null, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
					return false;
				}
				msg = SystemLog2.clientFormat(3, 6053, archSvc.getReceiverDisplayName(), archSvc.getDocTypeID(), docType.getId());
				addImportMessage(response, "archiveschedule", archSvc.getName(), null, DataConstants.IMPORT_MSG_WARNING, msg, null, print);
				archSvc.setDocTypeID(docType.getId());
			}
		}

		return true;
	}

	/**
	 * Checks certificate data per partner before installSecurities applies it. A partner not found
	 * by ID but found by display name is recorded in idmap with a warning; not found either way
	 * throws, ending the whole security step. For each CertData the owner and partner are resolved
	 * the same way and corrected in place. At the end, entries found by name are moved from the
	 * old key to the stored partner ID.
	 */
	private static void validateSecurities(IData data, List<ImportMessage> response, boolean print, boolean sim)
		throws Exception
	{
		IDataCursor cSecurity = data.getCursor();
		Hashtable ptnrSec = null;
		String partnerID = null;
		String ownerID = null;
		boolean validatedOwner = false;
		Enumeration e = null;
		CertData cd = null;
		ProfileSummary sum = null;
		String partnerName = null;
		Hashtable<String,String> idmap = new Hashtable<String, String>();
		IData d = null;
		Object o = null;

		while (cSecurity.next())
		{
			partnerID = (String)cSecurity.getKey();
			o = cSecurity.getValue();
			// Values come in two shapes; a bare Hashtable has no display name, so an unknown
			// partner ID cannot be resolved by name and is left as it is.
			if (o instanceof IData)
			{
				d = (IData)o;
				ptnrSec = (Hashtable)ValuesEmulator.get(d, "data");
				partnerName = ValuesEmulator.getString(d, "displayName");
			}
			else
			{
				ptnrSec = (Hashtable)o;
				partnerName = null;
			}

			if (ptnrSec == null)
			{
				continue;
			}

			sum = null;
			try
			{
				if (sim)
				{
					Profile prf = simulatedProfileCache.get(partnerID);
					if (prf != null)
					{
						sum = new ProfileSummary();
						sum.setCorporationName(prf.getCorporation().toString());
						sum.setProfileID(prf.getCorporation().getPartnerID());
					}
				}
				else
					sum = ProfileStore.getProfileSummary(partnerID);
			}
			catch (ProfileStoreException pse)
			{
			}

			if (sum == null && partnerName != null)
			{
				sum = ProfileStore.getProfileSummaryByName(partnerName);
				if (sum == null)
				{
					throw new Exception(SystemLog2.clientFormat(6, 1201, partnerName));
				}
				String msg = SystemLog2.clientFormat(6, 1202, partnerName, partnerID, sum.getProfileID());
				addImportMessage(response, "security", null, partnerName, DataConstants.IMPORT_MSG_WARNING, msg, null, print);
				idmap.put(partnerID, sum.getProfileID());
			}

			// Each element is expected to be a Hashtable holding a CertData; cd keeps the last
			// CertData found in it.
			e = ptnrSec.elements();
			while (e.hasMoreElements())
			{
				Object o1 = e.nextElement();
				if (o1 instanceof Hashtable)
				{
					Hashtable ht = (Hashtable)o1;
					Enumeration e1 = ht.elements();
					cd = null;
					while (e1.hasMoreElements())
					{
						Object o2 = e1.nextElement();
						if (o2 instanceof CertData)
							cd = (CertData)o2;
					}

				}

				if (cd == null)
				{
					continue;
				}

				// The owner is resolved for the first certificate and again after each reset at
				// the end of the loop; under "default" the continue below skips that reset, so the
				// first owner resolved is reused for the rest of its certificates.
				if (!validatedOwner)
				{
					validatedOwner = true;
					ownerID = cd.getOwnerID();
					sum = null;

					try
					{
						if (sim)
						{
							Profile prf = simulatedProfileCache.get(ownerID);
							if (prf != null)
							{
								sum = new ProfileSummary();
								sum.setCorporationName(prf.getCorporation().toString());
								sum.setProfileID(prf.getCorporation().getPartnerID());
							}
						}
						else
						{
							sum = ProfileStore.getProfileSummary(ownerID);
						}
					}
					catch (ProfileStoreException pse)
					{
					}

					if (sum == null)
					{
						sum = ProfileStore.getProfileSummaryByName(cd.getOwnerDisplayName());
						if (sum == null)
						{
							throw new Exception(SystemLog2.clientFormat(6, 1194, cd.getOwnerDisplayName()));
						}
						else
						{
							String msg = SystemLog2.clientFormat(6, 1195, cd.getOwnerDisplayName(), ownerID, sum.getProfileID());
							addImportMessage(response, "security", null, cd.getOwnerDisplayName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
							ownerID = sum.getProfileID();
						}
					}
				}

				if (!ownerID.equals(cd.getOwnerID()))
				{
					cd.setOwnerID(ownerID);
				}

				// Certificates under the "default" key get no partner check.
				if ("default".equals(partnerID))
				{
					continue;
				}

				try
				{
					if (sim)
					{
						Profile prf = simulatedProfileCache.get(partnerID);
						if (prf != null)
						{
							sum = new ProfileSummary();
							sum.setCorporationName(prf.getCorporation().toString());
							sum.setProfileID(prf.getCorporation().getPartnerID());
						}
					}
					else
					{
						sum = ProfileStore.getProfileSummary(partnerID);
					}
				}
				catch (ProfileStoreException pse)
				{
				}

				if (sum == null)
				{
					sum = ProfileStore.getProfileSummaryByName(cd.getParnterDisplayName());
					if (sum == null)
					{
						throw new Exception(SystemLog2.clientFormat(6, 1196, cd.getOwnerDisplayName(), cd.getParnterDisplayName(), cd.getParnterDisplayName()));
					}
					else
					{
						String msg = SystemLog2.clientFormat(6, 1197, cd.getOwnerDisplayName(), cd.getParnterDisplayName(), partnerID, sum.getProfileID());
						addImportMessage(response, "security", null, cd.getOwnerDisplayName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
						cd.setPartnerID(sum.getProfileID());
					}
				}

				validatedOwner = false;
				ownerID = null;
			}
		}

		// Entries found by name are rekeyed after the walk, e.g. the data under an old partner ID
		// moves to the ID stored for that partner's display name.
		Enumeration partnerIDs = idmap.keys();
		String newPartnerID = null;
		IData data1 = null;
		while (partnerIDs.hasMoreElements())
		{
			partnerID = (String)partnerIDs.nextElement();
			newPartnerID = idmap.get(partnerID);
			data1 = (IData)ValuesEmulator.get(data, partnerID);
			ValuesEmulator.remove(data, partnerID);
			ValuesEmulator.put(data, newPartnerID, data1);
		}
	}

	/**
	 * Checks a DLS rule the way an add would, without adding it. It reads the rule's fields,
	 * reports an existing rule name unless update is set, checks that each role of an existing
	 * rule has a name and permissions, and checks that every listed partner, document type and
	 * processing rule exists, simulated ones first. Returns the errors if any, otherwise the rule
	 * ID, which is null for a new rule.
	 */
	private static DLSOperations.AddResults simulateAddDLS(IData add, boolean update)
		throws SQLException
	{
		Connection conn = Datastore.getConnection();
		boolean done = false;
		Vector tempErrors = null;
		String[] errors = null;
		String ruleID = null;
		try
		{
			tempErrors = new Vector();
			// Auto-commit is off here; finally commits when no errors were found and rolls back
			// otherwise, then releases the connection.
			conn.setAutoCommit(false);
			String ruleName = null;
			String allowAny = null;
			String allowSelf = null;
			String allowAllTransactions = null;
			String allowAllProcessingRules = null;
			String excludePartners = null;
			String excludeDocTypes = null;
			String excludeProcessingRules = null;
			String description = null;
			IData[] rolesPerms = null;
			Object[] partners = null;
			Object[] groups = null;
			Object[] bizDocTypeDefs = null;
			Object[] processingRules = null;
			IDataCursor cur = add.getCursor();
			if (cur.first( "RuleName" ))
				ruleName = (String)cur.getValue();
			if (cur.first( "AllowAny" ))
				allowAny = (String)cur.getValue();
			if (cur.first( "AllowSelf" ))
				allowSelf = (String)cur.getValue();
			if (cur.first( "AllowAllTransactions" ))
				allowAllTransactions = (String)cur.getValue();
			if (cur.first( "AllowAllProcessingRules" ))
				allowAllProcessingRules = (String)cur.getValue();
			if (cur.first( "ExcludePartners" ))
				excludePartners = (String)cur.getValue();
			if (cur.first( "ExcludeDocTypes" ))
				excludeDocTypes = (String)cur.getValue();
			if (cur.first( "ExcludeProcessingRules" ))
				excludeProcessingRules = (String)cur.getValue();
			if (cur.first( "Description" ))
				description = (String)cur.getValue();
			if (cur.first( "Partners" ))
				partners = (Object[])cur.getValue();
			if (cur.first( "ProfileGroups" ))
				groups = (Object[])cur.getValue();
			if (cur.first( "RoleInfo" ))
				rolesPerms = (IData[])cur.getValue();
			if (cur.first( "BizDocTypeDefs" ))
				bizDocTypeDefs = (Object[])cur.getValue();
			if (cur.first( "ProcessingRules" ))
				processingRules = (Object[])cur.getValue();
			cur.destroy();

			if (ruleName != null)
			{
				ruleID = Counter.next(); // WARN: do not care if the ID retrieved already exists
				ruleID = simulatedDLSRulesCache.get(ruleName);
				// A rule repeated in this run is found in the simulation cache before the store,
				// so it counts as existing.
				if ( ruleID == null)
					ruleID = DLSOperations.getRuleID(ruleName);
				if (ruleID != null && !update)
					tempErrors.add(SystemLog2.clientFormat( 3, 4339, ruleName));
				else {
					if (ruleID != null)
						simulatedDLSRulesCache.put(ruleName,ruleID);

					if (ruleID != null && rolesPerms != null) { //check the roles and permissions of the rule.
						for (IData rolePerm:rolesPerms) {
							IDataCursor curRP = rolePerm.getCursor();
							String roleName= null;
							String[] perm = null;
							if (curRP.first("RoleName"))
								roleName =  (String)curRP.getValue();
							if (curRP.first("Permissions"))
								perm = (String[])curRP.getValue();
							curRP.destroy();
							if (roleName != null)
							{
								String ruleRoleID = Counter.next();
								ruleRoleID = DLSOperations.getRuleRoleID(conn, roleName,
										ruleID);
								if (ruleRoleID != null && !update)
									tempErrors.add(SystemLog2.clientFormat( 3, 4340, roleName));
								else if (perm == null)
									tempErrors.add(SystemLog2.clientFormat( 3, 4431, ruleName,roleName));
							}
							else {
								tempErrors.add(SystemLog2.clientFormat( 3, 4432, ruleName));
							}
						}
					}
				}
				if (partners != null) { //looks for partners associated with the rule.
						for (Object partner:partners) {
							if (partner instanceof IData) {
								IDataCursor pcur = ((IData)partner).getCursor();
								if (pcur.first( "ID" )) {
									String corp = null;
									String org = null;
									String partnerid = null;
									// Partner names arrive Base64-encoded and are decoded before
									// matching simulated profiles by corporation display name, or
									// stored partners by corporation and unit name.
									if (pcur.first( "CorporationName" ))
										corp = com.wm.util.Base64.decodeUTF8((String)pcur.getValue());
									if (pcur.first( "OrgUnitName" ))
										org = com.wm.util.Base64.decodeUTF8((String)pcur.getValue());
									Profile prof= dlsSimulatedProfileCache.get(corp);
									if(prof != null)
										partnerid = prof.getCorporation().getPartnerID();
									if (partnerid == null)
										partnerid = DLSOperations.fetchPartnerID(conn,corp,org);
									if (partnerid == null)
										tempErrors.add(SystemLog2.clientFormat( 3, 4433, ruleName,corp));
								}
								pcur.destroy();
							}
						}
				}
				if (bizDocTypeDefs!= null) { //looks for document types associated with the rule.
						for (Object bizDocTypeDef:bizDocTypeDefs) {
							if (bizDocTypeDef instanceof IData) {
								IDataCursor pcur = ((IData)bizDocTypeDef).getCursor();
								if (pcur.first( "ID" )) {
									String dName= null;
									String bid  = null;
									if (pcur.first( "DocTypeName" ))
										dName = (String)pcur.getValue();
									// Document types added earlier in this simulated run are
									// matched by name through dlsSimulatedDocTypesCache.
									bid = dlsSimulatedDocTypesCache.get(dName);
									if(bid ==null)
										bid = DLSOperations.fetchBizDocTypeDefID(conn,dName);
									if (bid == null)
										tempErrors.add(SystemLog2.clientFormat( 3, 4434, ruleName,dName));
								}
								pcur.destroy();
							}
						}
				}
				if (processingRules!= null) { //looks for processing rules associated with the rule.
						for (Object procRule:processingRules) {
							if (procRule instanceof IData) {
								IDataCursor pcur = ((IData)procRule).getCursor();
								if (pcur.first( "ID" )) {
									String procRuleName= null;
									String rid  = null;
									if (pcur.first( "ProcessingRuleName" ))
										procRuleName = (String)pcur.getValue();
									// Processing rules cached by installRules in this run are
									// matched by name before the store.
									rid = simulatedProcRuleCache.get(procRuleName);
									if(rid ==null)
										rid = DLSOperations.fetchProcessingRuleByID(conn,procRuleName);
									if (rid == null)
										tempErrors.add(SystemLog2.clientFormat( 3, 4435, ruleName,procRuleName));
								}
								pcur.destroy();
							}
						}
				}
			}
			else {
				String msg = SystemLog2.clientFormat( 2, 1001, "DLSRuleName", "DLSRuleName" );
				tempErrors.add(msg);
			}

			DLSOperations.AddResults retval = null;
			// Any error makes done false so finally rolls back; the results carry either the
			// errors or the rule ID.
			if (tempErrors.size() > 0) {
				done = false;
				errors = new String[tempErrors.size()];
				tempErrors.copyInto(errors);
				retval = new DLSOperations.AddResults(errors);
			}
			else {
				done = true;
				retval = new DLSOperations.AddResults(ruleID);
			}
			return retval;
		}
		catch (SQLException sqlex)
		{
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		}
		finally
		{
			if (conn != null)
			{
				if (done)
				{
					conn.commit();
				}
				else
				{
					conn.rollback();
				}
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	/**
	 * Simulated counterpart of FPOperations.modify: each IData under "Add" goes to
	 * simulateAddFPops, and the statuses are stored as "AddResponse" on modify in input order. An
	 * empty "Add" array records an error instead. Collected error strings are put into a new
	 * "output" IData attached to modify.
	 */
	private static void simulateAddFP(IData modify)
	{
		String[]    errors      = null;
        Vector<String>      errorsVec = new Vector<String>();
        IDataCursor modifyCur   = null;
        Vector<ActivityLogEntry>      logs        = new Vector<ActivityLogEntry>();
		IData       output      = IDataFactory.create();
		IDataCursor outputCur   = output.getCursor();
        IData[] associatedRoles = null;
        IDataCursor assoCur = null;
        int [] insertStatus = null;

        if( modify != null ){
            IData[] add = null;
            modifyCur = modify.getCursor();
            if(modifyCur.first("Add") ){
                add = (IData[]) modifyCur.getValue();
            }
            // An empty array is an error; a missing "Add" key leaves no AddResponse, so installFP
            // reports no per-pair results.
            if(add !=null && add.length == 0){
                String error = SystemLog2.clientFormat( 3, 4345, null );
                errorsVec.add( error );
            } else if(add !=null && add.length != 0) {
                insertStatus = new int[add.length];
                for( int k=0; k<add.length; k++ ){
                    insertStatus[k] = simulateAddFPops( add[k], errorsVec, logs );
                }
                ValuesEmulator.put(modify,"AddResponse",insertStatus);
            }

		} else {

            String error = SystemLog2.clientFormat( 3, 4337, null );
			errorsVec.add( error );
		}


		errors = new String[ errorsVec.size() ];
		errorsVec.copyInto( errors );

		outputCur.insertAfter( "errorMessages", errors );
		modifyCur.insertAfter( "output", output );
		if( outputCur != null ) outputCur.destroy();
		if( modifyCur != null ) modifyCur.destroy();
	}

	/**
	 * Queries whether the permission-role association already exists and returns STATUS_INSERT
	 * when it does not, STATUS_UPDATE when it does, and STATUS_ERROR after an SQL error, whose
	 * message is added to errors. A null input returns -1. Each call opens and releases its own
	 * connection.
	 */
	private static int simulateAddFPops(IData add, Vector<String> errors, Vector<ActivityLogEntry> logs)
	{
    	Connection	conn    = null;
    	IDataCursor addCur      = null;
    	PreparedStatement stmt          = null;
		PreparedStatement stmt1		= null;
    	ResultSet		  rs			= null;
    	String			  permission	= null;
		String			  role			= null;
		int				  status		= -1;

    	try{
    		conn = Datastore.getConnection();
            if( add != null )
            {
                addCur = add.getCursor();

                if ( addCur.first("Permission") )
            		permission = (String)addCur.getValue();

                if ( addCur.first("Role") )
					role = (String)addCur.getValue();

				String funcID	= null;
				stmt1	= SQLStatements.prepareStatement(conn,"fp.insert.checkPermRoleAssociation");

				//Validation to make sure the association between the permission and the role doesnt exist already.
				//If yes, then warning comes up. If no, the insert is performed.
				SQLWrappers.setCharString(stmt1, 1, permission);
				SQLWrappers.setCharString(stmt1, 2, role);
				rs = stmt1.executeQuery();

				// Only whether a row exists matters; funcID ends up as the first column of the
				// last row.
				while( rs.next() ) {
					funcID = rs.getString(1);
				}

				rs.close();
				SQLStatements.releaseStatement(stmt1);

				// No row means the pair would be inserted; any row means it already exists.
				if (funcID == null)
					status = STATUS_INSERT;
				else
					status = STATUS_UPDATE;
			}

		}
    	catch( SQLException sqlex )
    	{
			status = STATUS_ERROR;
			Datastore.handleSQLException(conn, sqlex);
			String error = sqlex.getMessage();
			errors.add( error );
			return status;
    	}
		finally
		{
			if( addCur != null ) addCur.destroy();
			SQLStatements.releaseStatement(stmt);
			SQLStatements.releaseStatement(stmt1);
			Datastore.releaseConnection(conn);
		}
		return status;
	}

	/**
	 * Records a message without text: printed when print is set, otherwise added to response.
	 */
	private static void addImportMessage(List<ImportMessage> response, String assetType, String id, String name, int messageType, boolean print)
	{
		if(print)
		{
			print(assetType, id , name, messageType, null, null);
		}
		else
		{
			addImportMessage(response, assetType, id, name, messageType, null, null, print);
		}
	}

	/**
	 * Formats the text for messageCode with SystemLog2.clientFormat and records it like any other
	 * message.
	 */
	private static void addImportMessage(List<ImportMessage> response, String assetType, String id, String name, int messageType, int messageCode, boolean print)
	{
		String message = SystemLog2.clientFormat(2, messageCode);
		addImportMessage(response, assetType, id, name, messageType, message, null, print);
	}

	/**
	 * Builds value-to-key from key-to-value, turning each value into its string, so callers look
	 * codes up with code.toString(). Keys must be strings. Example: {"Phone"=1, "Fax"=2} gives
	 * {"1"="Phone", "2"="Fax"}; if two keys share a value, the one enumerated later wins.
	 */
	static Hashtable reverseHash(Hashtable in)
	{
        Hashtable out = new Hashtable();
        Enumeration e = in.keys();
        String key = null;
        while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            out.put(in.get(key).toString(), key);

        }
        return out;
	}

	/**
	 * Does nothing without an asset type. Without print the message is added to response, with a
	 * throwable's localized message replacing the text and its stack trace kept; with print it is
	 * printed instead.
	 */
	private static void addImportMessage(List<ImportMessage> response, String assetType, String id, String name, int messageType, String message, Throwable e, boolean print)
	{
		if(assetType != null)
		{
			ImportMessage msg = new ImportMessage(assetType, id , name, messageType, message, null);
			if(!print)
			{
				if(e!=null)
				{
					msg.setMessage(e.getLocalizedMessage());
					msg.setStackTrace(SystemLog2.getStackTrace(e));
				}
				response.add(msg);
			}
			else
			{
				print(assetType, id, name, messageType, message, e);
			}
		}
	}

	/**
	 * Prints one result to standard error: inserts and updates as one line; errors and warnings as
	 * a tagged line followed by the message text and, if given, the stack trace. Other message
	 * types print only the text.
	 */
	private static void print(String assetType, String id, String name, int messageType, String message, Throwable e)
	{
		String assetDesc = null;

		if(assetType != null)
			assetDesc = "["+assetType+"] id: "+id+" :Name : "+name;
		if(messageType == DataConstants.IMPORT_MSG_INSERT)
			print("Inserted : "+assetDesc);
		else if(messageType == DataConstants.IMPORT_MSG_UPDATE)
			print("Updated : "+assetDesc);
		else
		{
			if(messageType == DataConstants.IMPORT_MSG_ERROR)
				print("Error : "+assetDesc);
			else if (messageType == DataConstants.IMPORT_MSG_WARNING)
				print("Warning : "+assetDesc);
			print(message);
			if(e!=null)
			{
				print("Stack Trace Details : ");
				e.printStackTrace();
			}
		}
	}

	private static void print(String msg)
	{
		System.err.println( msg );
	}

	/**
	 * Command-line entry: args[0] is the server directory, followed by either a format flag, data
	 * file and flags, or -f/-file and an options XML file. It enables the export cache utility,
	 * starts the datastore side, reads the data file, narrows it to the requested assets unless
	 * all is set, and runs installData with print on and simulation off. Any failure prints its
	 * stack trace and a termination line.
	 */
	public static void main(String[] args)
	{
		boolean dbop = false;
		boolean force = false;
		String ruleImportOptions = null;
		try
		{
			Map options = processArgs(args);
			// processArgs returns null after printing help or the reason, and nothing is imported.
			if(options == null)
			{
				print("\nImport terminated....");
			}
			else
			{
				// args[0] is the server directory used for the datastore and for resolving bare
				// option and data file names.
				EHCacheManager.enableExportUtil(true, args[0]);
				initTN(args[0], options);
				IData assetData = readDataFile(args[0], options);

				dbop = "true".equals((String)options.get("dbop"));
				force = "true".equals((String)options.get("force"));
				// Only replace mode can be chosen here; otherwise rules go through the per-rule
				// mode.
				if("true".equals(options.get("replaceRuleList")))
					ruleImportOptions = REPLACE_RULE_LIST;
				else
					ruleImportOptions = null;

				// The command-line form always sets all to true; only an options file can narrow
				// the import to listed assets.
				boolean all = "true".equals((String)options.get("all"));
				if (!all)
				{
					// The filter keeps only the listed IDs or whole asset kinds from the loaded
					// data.
					IData assetsFilter[] = (IData[])options.get("assets");
					if(assetsFilter != null)
						assetData = com.wm.app.tn.data.AssetManager.createPartialData(assetData, assetsFilter);
				}

				installData(assetData, dbop, force, ruleImportOptions, true, false, null);
				print("\nImport successfully completed...");
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			print("\nImport terminated....");
		}
	}

	/**
	 * Starts the embedded datastore for serverDir, then fills the attribute and type caches, loads
	 * the routing rules and opens the profile store, which the install steps read from.
	 */
	private static void initTN(String serverDir, Map properties)
		throws Exception
	{
		Embedded.init(serverDir);
		print("*** initializing DB connection");
		BizDocAttributeStore.fillCache( true );
		BizDocTypeStore.fillCache( true );
		RoutingRuleStore.load();
		ProfileStore.quietGetProfileStore();
	}

	/**
	 * Needs at least three arguments; a second argument of -f or -file selects an options file,
	 * anything else the command-line form. null means stop.
	 */
	private static Map processArgs(String[] args)
		throws Exception
	{
		Map options = null;

		// Fewer than three arguments cannot name a server directory and an input, so help is
		// printed.
		if (args.length < 3)
		{
			printCommandLineHelp();
			return null;
		}

		if("-f".equals(args[1])||"-file".equals(args[1]))
		{
			options = getOptionsFromFile(args);
		}
		else
		{
			options = getCommandLineOptions(args);
		}
		return options;
	}

	/**
	 * Reads import options from an XML file whose root holds option elements (name attribute, text
	 * value) and asset elements. An unknown option name, an asset without a type, or an asset with
	 * neither all="true" nor ids values returns null. Each asset becomes an IData with assetType
	 * and either all or an ids array, collected under "assets". External entities are not
	 * resolved.
	 */
	private static Map getOptionsFromFile(String[] args)
		throws Exception
	{
		Map options = new HashMap();
		String fileName = null;

		if("-f".equals(args[1]) || "-file".equals(args[1]))
		{
			fileName = args[2];
			// Example: "TNImport.xml" becomes the server directory plus
			// "/packages/WmTN/bin/TNImport.xml"; a name containing a separator is used as given.
			if (fileName.indexOf(File.separatorChar) == -1)
			{
				fileName = args[0] + "/packages/WmTN/bin/" + fileName;
			}

			print("Options file name : "+fileName);
		}
		File optionsFile = new File(fileName);

		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities in the options file
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(optionsFile);

		if (doc != null)
		{
			Element root = doc.getRootElement();
			List<Element> optionElements = (List<Element>)root.getChildren("option");
			for(Element option : optionElements)
			{
				String param  = option.getAttributeValue("name");
				// Only these six option names are accepted; any other ends parsing with null.
				if(!"importDataFileName".equals(param)&&
						!"importType".equals(param)&&
						!"all".equals(param)&&
						!"force".equals(param)&&
						!"replaceRuleList".equals(param)&&
						!"dbop".equals(param))
				{
					print("Invalid option specified : "+param);
					return null;
				}
				options.put(param, option.getValue());
			}
			// getChildren gives an empty list when there are no asset elements, so assets is then
			// an empty array.
			List<Element> assetOptions = (List<Element>)root.getChildren("asset");
			if(assetOptions != null)
			{
				IData assets[] = new IData[assetOptions.size()];
				for(int i = 0; i < assetOptions.size(); i++)
				{
					Element assetOption = assetOptions.get(i);
					assets[i] = IDataFactory.create();
					String assetType = assetOption.getAttributeValue("type");
					if(assetType == null)
					{
						print("'type' attribute is not specified for 'asset' element. 'type' is mandatory.");
						return null;
					}
					ValuesEmulator.put(assets[i],"assetType", assetType);
					if("true".equals(assetOption.getAttributeValue("all")))
					{
						ValuesEmulator.put(assets[i],"all", "true");
					}
					else
					{
						Element id = assetOption.getChild("ids");
						if(id == null)
						{
							print("'ids' element for the asset +'"+assetType+"' is empty or not speicfied.");
							print("Specify either ids or export all option for the asset type.");
							return null;
						}
						List<Element> idValues = (List<Element>) id.getChildren("value");
						if(idValues == null || idValues.size() == 0)
						{
							print("'ids' element for the asset +'"+assetType+"' is empty or not specified.");
							print("Specify either ids or export all option for the asset type.");
							return null;
						}
						String[] ids = new String[idValues.size()];
						for(int j = 0; j < ids.length; j++)
						{
							ids[j] = idValues.get(j).getValue();
						}
						ValuesEmulator.put(assets[i],"ids", ids);
					}
				}
				options.put("assets", assets);
			}
		}
		return options;
	}

	/**
	 * Parses the command-line form: args[1] is -bin or -xml (case-insensitive) for the file
	 * format, args[2] the data file, and every further argument must be -db, -replaceRulelist or
	 * -force (case-sensitive). Any other argument prints help and returns null. all is always
	 * "true", and each flag is stored as "true" or "false".
	 */
	public static Map getCommandLineOptions(String[] args)
	{
		Map options = new HashMap();
		String fileName = null;
		String fileType = null;


		if (args.length < 3)
		{
			print("Invalid command line options");
			printCommandLineHelp();
			return null;
		}

		if (I18NUtil.isEqualIgnoreCase(args[1], "-bin"))
		{
			options.put("importType", "bin");
		}
		else if (I18NUtil.isEqualIgnoreCase(args[1], "-xml"))
		{
			options.put("importType", "xml");
		}
		else
		{
			print("Invalid command line option : "+args[1]);
			printCommandLineHelp();

			return null;
		}

		options.put("importDataFileName", args[2]);
		String force = "false";
		String replaceRuleList = "false";
		String dbop = "false";
		// Flags start at index 3 and may come in any order; repeating one has no further effect.
		for(int i = 3; i < args.length; i++)
		{
			if(args[i].equals("-db"))
			{
				dbop = "true";
			}
			else if(args[i].equals("-replaceRulelist"))
			{
				replaceRuleList = "true";
			}
			else if(args[i].equals("-force"))
			{
				force = "true";
			}
			else
			{
				print("Invalid command line option : "+args[i]);
				printCommandLineHelp();
				return null;
			}
		}

		options.put("all", "true");
		options.put("force", force);
		options .put("replaceRuleList", replaceRuleList);
		options.put("dbop", dbop);
		return options;
	}

	private static void printCommandLineHelp()
	{
		print("\nUsage: tnimport INFILE OPTIONS\n       OR\n       tnimport OPTIONSFILE\n\n  INFILE is one of the following:\n    -bin <binfile> (imports from binary file)\n    -xml <xmlfile> (imports from xml file)\n\n  OPTIONS are among the following:\n    -db (actually write data to datastore)\n    -force\n       Applies to inserting ID'd data only (attributes,\n       types, profile field defs, profiles, tpas).  If an item\n       exists in the database with the same ID, overwrite\n       it (default is to fail).\n    -replaceRulelist\n       Applies only to inserting routing rules. With this option,\n       imported routing rules COMPLETELY REPLACE the rules\n       in the system datastore.  Without this option, the new\n       rules are appended to the end of the existing list.\n\n  OPTIONSFILE (optional) is:\n    -file <options file> (xml file that contains the import options.\n                          For a sample file, refer to TNImport.xml located\n                          in Integration Server directory/packages/WmTN/bin)\n");
		print("");
		print("The type file should be a persisted IData, as per the tnexport\nutility.\n\nRunning without the '-db' option will simply load and\nprint the data in your file (useful for testing).  With the\n'-db' option specified, this program will attempt to insert\nyour data into the datastore.\n");
	}

	/**
	 * A name without any slash or backslash is looked for under the server's WmTN bin directory.
	 * importType "bin" selects the binary coder; any other value, including null from an options
	 * file without importType, selects XML.
	 */
	private static IData readDataFile(String serverDir, Map properties)
		throws Exception
	{
		String fileName = (String)properties.get("importDataFileName");
		StringBuffer filepath = new StringBuffer();
		if((fileName.indexOf('/') == -1)&&(fileName.indexOf('\\') == -1))
		{
			filepath.append(serverDir);
			filepath.append("/packages/WmTN/bin/");
			filepath.append(fileName);
		}
		else
			filepath.append(fileName);
		File f = new File(filepath.toString());
		IData data = null;
		IDataCoder xcoder = null;

		if("bin".equals(properties.get("importType")))
			xcoder = new IDataBinCoder();
		else
			xcoder = new IDataXMLCoder();
		data = xcoder.readFromFile(f);
		return data;
	}

	/**
	 * Gives every simulation cache a new empty table; installData calls it before each run.
	 */
	private static void initializeCache()
	{
		simulatedProfileCache = new Hashtable<String, Profile>();
		dlsSimulatedProfileCache = new Hashtable<String, Profile>();
		simulatedAttributesCache = new Hashtable<String, BizDocAttribute>();
		simulatedDocTypesCache = new Hashtable<String, BizDocType>();
		dlsSimulatedDocTypesCache = new Hashtable<String, String>();
		simulatedExtIdtypesCache = new Hashtable<Integer, String>();
		simulatedContactTypesCache = new Hashtable<Integer, String>();
		simulatedBinaryTypesCache = new Hashtable<Integer, String>();
		simulatedFieldGroupCache = new Hashtable<Short, String>();
		revSimulatedFieldGroupCache = new Hashtable<String, Short>();
		simulatedProfGroupCache = new Hashtable<String, String>();
		simulatedProcRuleCache = new Hashtable<String, String>();
		simulatedProcRuleCache1 = new Hashtable<String,RoutingRule>();
		revSimulatedProfGroupCache = new Hashtable<String, String>();
		simulatedFieldDefCache = new Hashtable<String, ProfileFieldMetaData>();
		simulatedExtFieldCache = new Hashtable<String, ExtendedProfileField>();
		revSimulatedBinaryTypesCache = new Hashtable<String, Integer>();
		revSimulatedContactTypesCache = new Hashtable<String, Integer>();
		revSimulatedExtIdtypesCache = new Hashtable<String, Integer>();
		simulatedDLSRulesCache = new Hashtable<String,String>();
	}

	/**
	 * Sets every cache back to null, so an install method run with sim needs installData, or
	 * initializeCache, around it.
	 */
	private static void cleanUpCache()
	{
		simulatedProfileCache = null;
		dlsSimulatedProfileCache = null;
		simulatedAttributesCache = null;
		simulatedDocTypesCache = null;
		dlsSimulatedDocTypesCache = null;
		simulatedExtIdtypesCache = null;
		simulatedContactTypesCache = null;
		simulatedBinaryTypesCache = null;
		simulatedFieldGroupCache = null;
		revSimulatedFieldGroupCache = null;
		simulatedProfGroupCache = null;
		simulatedProcRuleCache = null;
		simulatedProcRuleCache1 = null;
		revSimulatedProfGroupCache = null;
		simulatedFieldDefCache = null;
		simulatedExtFieldCache = null;
		revSimulatedBinaryTypesCache = null;
		revSimulatedContactTypesCache = null;
		revSimulatedExtIdtypesCache = null;
		simulatedDLSRulesCache = null;
	}
}
