/*
 * Exports configuration assets into a zip archive: partners, document types, processing rules,
 * queues, lookup tables and other kinds. The first generateACDL resets the shared static state,
 * resolves the working folder and zip name, and hands off to the second overload. That overload
 * calls one add method per selected category. Each add method fetches its assets, writes each one
 * as its own XML file into newDir, registers the file and its in-archive path through addToList,
 * and merges the component configs it built into configs. Afterwards a composite ACDL descriptor
 * with build metadata is written, addToZip streams every registered file into the zip, and the zip
 * is handed to the temp file reaper. The add methods depend on newDir and the reset arrays, which
 * only the first generateACDL sets up.
 */
package com.wm.app.tn.portal;

import com.webmethods.sc.codec.encode.Encoder;
import com.webmethods.sc.codec.encode.URLEncoder;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.acdl.TNComponentConfig;
import com.wm.app.tn.acdl.TNCompositeConfig;
import com.wm.app.tn.db.Export;
import com.wm.app.tn.db.FPOperations;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.ProfileFldDefOps;
import com.wm.app.tn.db.ProfileSummaryOps;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.db.TPAOps;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Builds an export archive: each selected asset is written as its own XML file into a working
 * directory, a composite ACDL descriptor listing the components is added, and everything is
 * zipped. State is held in static fields, so exports through generateACDL run one at a time.
 */
public class ACDLGenerator {

	/**
	 * Binary coder used only for the partner security file TN_PartnerSecurities.bin; every other
	 * asset file goes through XML_CODER.
	 */
	final static IDataBinCoder BIN_CODER = new IDataBinCoder();

	/**
	 * Serializes each asset's IData, including the version header added by Export.addVersion, as
	 * an XML document.
	 */
	final static IDataXMLCoder XML_CODER = new IDataXMLCoder();

	/**
	 * Files registered for the archive, kept parallel to names: file[i] is zipped under entry
	 * names[i]. It stays null until addToList first receives a non-empty batch, and addToZip
	 * deletes each file after copying it.
	 */
	static File[] file = null;

	/**
	 * Zip entry paths of the form fileName/assetType/file, built with File.separator. The per-type
	 * folder level exists only in these names, because every file is written directly into newDir.
	 */
	static String[] names = null;

	static Encoder encoder = URLEncoder.encoder();

	/**
	 * Working folder fileDir/fileName that every add method writes into. It must be set before any
	 * add method runs, and addToZip tries to remove it once the files are zipped.
	 */
	static File newDir = null;

	/**
	 * Component configs gathered across categories in call order. It stays null until a category
	 * yields a non-empty list, and that list is then adopted as is, so later categories are
	 * appended to that same list object.
	 */
	static List<TNComponentConfig> configs = null;

	/**
	 * Prepares the output locations and returns the zip, generating its content only when no
	 * usable zip of that name exists yet.
	 */
	public static synchronized File generateACDL(IData[] filter, String filePath, String fileName, boolean all, String acdlVersion)
			throws Exception {
		// Clears files, entry names and configs left by an earlier export, so they are not zipped
		// again or listed in this descriptor.
		file = null;
		names = null;
		configs = null;
		File fileDir;
		// A null, empty or whitespace-only filePath falls back to the PortalUtils temp directory.
		if (filePath != null && filePath.trim().length() > 0)
			fileDir = new File(filePath);
		else
			fileDir = PortalUtils.getTempDir();
		File zipFile = new File(fileDir, fileName + ".zip");
		// The working folder shares the zip's base name, e.g. fileName exp1 gives exp1.zip and
		// exp1/ side by side in fileDir.
		newDir = new File(fileDir.getAbsolutePath() + File.separator + fileName + File.separator);
		// Rejects a fileName that resolves outside fileDir, such as ../other, before anything is
		// created or written.
		if (!isWithin(fileDir, zipFile) || !isWithin(fileDir, newDir))
			throw new ServiceException("Invalid file name: " + fileName);
		// mkdir creates only the final folder level, so fileDir itself must already exist for the
		// asset files to be written.
		if (!newDir.exists())
			newDir.mkdir();
		// An existing non-empty zip of the same name is returned untouched and no export runs.
		// Only a missing or zero-length zip is rebuilt.
		if (!zipFile.exists() || zipFile.length() == 0) {
			try {
				zipFile = generateACDL(zipFile, filter, all, fileName, acdlVersion);
			} catch (java.io.IOException ioe) {
				throw new ServiceException(ioe);
			}
		}
		return zipFile;
	}

	/**
	 * Runs the selected add methods, builds the composite descriptor and zips everything. The
	 * caller must already have reset the shared arrays and set newDir, as the first overload does.
	 */
	public static synchronized File generateACDL(File zipFile, IData[] filter, boolean all, String fileName, String acdlVersion)
			throws Exception {
		// Get or initialize the temp file reaper
		TempFileReaper reaper = TempFileReaper.getTempFileReaper();
		// A reaper is initialized if none exists yet, so the finished zip can always be registered
		// with one.
		if (reaper == null)
			reaper = TempFileReaper.init();
		// With all set, the filter is ignored and every category is exported in this fixed order.
		// That order decides both the order of components in the descriptor and the order of
		// entries in the zip.
		if (all) {
			// Export all Attributes
			addAttributes(null, true, fileName);
			// Export all Document Types
			addTypes(null, true, fileName);
			// Export all Processing Rules
			addRules(null, true, fileName);
			// Export all Partners
			addProfiles(null, true, fileName);
			// Export all Field Groups
			addFieldGroups(null, true, fileName);
			// Export all Field Definitions
			addFieldDefns(null, true, fileName);
			// Export all External ID Types
			addExternalIDTypes(null, true, fileName);
			// Export all Contact Types
			addContactTypes(null, true, fileName);
			// Export all Binary Types
			addBinaryTypes(null, true, fileName);
			// Export all Partner Groups
			addProfileGroups(null, true, fileName);
			// Export all TPAs
			addTPAs(null, true, fileName);
			// Export all Queues
			addQueues(null, true, fileName);
			// Export all DLS
			addDLS(null, true, fileName);
			// Export all FPs
			addFP(null, true, fileName);
			// Export all Archival Schedules
			addArchSvcs(null, true, fileName);
		} else if (filter != null && filter.length > 0) {
			// Each filter entry selects one category. Two entries for the same category run its
			// add method twice.
			for (int i = 0; i < filter.length; i++) {
				String assetType = ValuesEmulator.getString(filter[i], "assetType");
				// The per-entry all flag is a string. Only a case-insensitive "true" exports every
				// asset of that type; any other value, or no value, exports just the listed ids.
				String exportAll = ValuesEmulator.getString(filter[i], "all");
				boolean exportEverything = false;
				if (exportAll != null && exportAll.equalsIgnoreCase("true"))
					exportEverything = true;
				// ids may be null, and every add method then exports nothing for that entry.
				String[] ids = (String[]) ValuesEmulator.get(filter[i], "ids");
				// Asset types are matched case-insensitively, and an entry whose type matches none
				// of these branches is skipped without notice.
				if (assetType.equalsIgnoreCase("documentattribute")) {
					// Export all or Selected Attributes
					if (exportEverything)
						addAttributes(null, true, fileName);
					else
						addAttributes(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("documenttype")) {
					// Export all or Selected Document Types
					if (exportEverything)
						addTypes(null, true, fileName);
					else
						addTypes(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("processingrule")) {
					// Export all or Selected Processing Rules
					if (exportEverything)
						addRules(null, true, fileName);
					else
						addRules(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("partner")) {
					// Export all or Selected Partners
					if (exportEverything)
						addProfiles(null, true, fileName);
					else
						addProfiles(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("fieldgroup")) {
					// Export all or Selected Field Groups
					if (exportEverything)
						addFieldGroups(null, true, fileName);
					else
						addFieldGroups(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("fielddefinition")) {
					// Export all or Selected Field Definitions
					if (exportEverything)
						addFieldDefns(null, true, fileName);
					else
						addFieldDefns(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("externalidtype")) {
					// Export all or Selected External ID Type
					if (exportEverything)
						addExternalIDTypes(null, true, fileName);
					else
						addExternalIDTypes(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("contacttype")) {
					// Export all or Selected Contact Type
					if (exportEverything)
						addContactTypes(null, true, fileName);
					else
						addContactTypes(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("binarytype")) {
					// Export all or Selected Binary Type
					if (exportEverything)
						addBinaryTypes(null, true, fileName);
					else
						addBinaryTypes(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("profilegroup")) {
					// Export all or Selected Profile Group
					if (exportEverything)
						addProfileGroups(null, true, fileName);
					else
						addProfileGroups(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("tpa")) {
					// Export all or Selected TPA
					if (exportEverything)
						addTPAs(null, true, fileName);
					else
						addTPAs(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("queue")) {
					// Export all or Selected Queue
					if (exportEverything)
						addQueues(null, true, fileName);
					else
						addQueues(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("dls")) {
					// Export all or Selected DLS
					if (exportEverything)
						addDLS(null, true, fileName);
					else
						addDLS(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("functionalpermission")) {
					// Export all or Selected FP
					if (exportEverything)
						addFP(null, true, fileName);
					else
						addFP(ids, false, fileName);
				} else if (assetType.equalsIgnoreCase("archiveschedule")) {
					// Export all or Selected Archival Schedules
					if (exportEverything)
						addArchSvcs(null, true, fileName);
					else
						addArchSvcs(ids, false, fileName);
				}
			}
		}
		// Failures while building or writing the descriptor are printed and swallowed, so the zip
		// is still produced from whatever asset files exist.
		try {
			TNCompositeConfig compositeConfig = new TNCompositeConfig(fileName);
			compositeConfig.setVersion(acdlVersion);
			compositeConfig.addComponents(configs);
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// The MinimumTargetRuntimeVersion value comes from the installed WmTN package's
			// version, cut to four dot-separated parts.
			com.wm.app.b2b.server.Package p = PackageManager.getPackage("WmTN");
			String tnPackageVersion = null;
			if (p != null)
				tnPackageVersion = p.getVersion();
			// A missing package, a null version or a blank version all fall back to the fixed
			// default written below.
			if (tnPackageVersion == null) {
				tnPackageVersion = "8.2.1.0";
			} else if (tnPackageVersion.trim().equalsIgnoreCase("")) {
				tnPackageVersion = "8.2.1.0";
			} else {
				String[] versions = tnPackageVersion.split("\\.");
				if (versions != null && versions.length == 5)
					tnPackageVersion = versions[0] + "." + versions[1] + "." + versions[2] + "."
							+ versions[3];
			}

			// Each build fact is a buildInfo element in the descriptor's namespace, carrying name
			// and value attributes.
			Element dateEle = new Element("buildInfo", Namespace
					.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
			dateEle.setAttribute("name", "BuildTimestamp");
			// Formatted with the pattern above in the server's default time zone, with no offset
			// in the text.
			dateEle.setAttribute("value", df.format(new java.util.Date()));
			dateEle
					.removeNamespaceDeclaration(Namespace
							.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
			compositeConfig.addElement(dateEle);
			Element versionEle = new Element("buildInfo", Namespace
					.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
			versionEle.setAttribute("name", "MinimumTargetRuntimeVersion");
			versionEle.setAttribute("value", tnPackageVersion.trim());
			versionEle
					.removeNamespaceDeclaration(Namespace
							.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
			compositeConfig.addElement(versionEle);

			ByteArrayOutputStream stream = null;
			// No descriptor is written when no component configs were gathered. The zip then holds
			// only the asset files, or no entries at all.
			if (!compositeConfig.getComponents().isEmpty())
				stream = compositeConfig.getXMLAsStream();

			if (stream != null) {
				// Write Composite ACDL to file
				File acdlFile = new File(newDir, fileName + ".acdl");
				// A second containment check keeps the descriptor file inside the working folder.
				if (!isWithin(newDir, acdlFile))
					throw new ServiceException("Invalid file name: " + fileName);
				java.io.OutputStream fsStream;
				// A failed write is only printed, and the descriptor file is still registered for
				// zipping below.
				try {
					fsStream = new java.io.FileOutputStream(acdlFile);
					com.wm.util.io.Streams.pipe(new java.io.ByteArrayInputStream(stream.toByteArray()), fsStream);
					fsStream.flush();
					fsStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				ArrayList<File> fileList = new ArrayList<File>();
				ArrayList<String> nameList = new ArrayList<String>();
				fileList.add(acdlFile);
				// The descriptor's entry sits in the archive's top folder fileName/, next to the
				// per-type folders.
				nameList.add(fileName + File.separator + fileName + ".acdl");
				// It is registered last, so the descriptor is the final zip entry.
				addToList(fileList, nameList);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		zipFile = addToZip(zipFile);
		// reap the zip file after
		reaper.addFile(zipFile.getAbsolutePath());
		return zipFile;
	}

	/**
	 * Exports document attributes. Each attribute becomes an instance record holding an asset id
	 * and its name, and createNonDependentConfigs turns those records into configs afterwards.
	 */
	public static void addAttributes(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		Vector<IData> acdlData = new Vector<IData>();
		if (all) {
			// In all mode each attribute has its own try, so a failing attribute is printed and
			// skipped while the rest are still exported.
			Enumeration e = com.wm.app.tn.db.BizDocAttributeStore.list(true);
			while (e.hasMoreElements()) {
				try {
					com.wm.app.tn.doc.BizDocAttribute a = (com.wm.app.tn.doc.BizDocAttribute) e
							.nextElement();
					if (a != null) {
						IData data = IDataFactory.create();
						Export.addVersion(data);
						IData attribs = IDataFactory.create(3);
						IDataCursor cur = attribs.getCursor();
						// The attribute is stored under its own id inside an attribs map, so a
						// file holding one attribute has the same layout as a file holding many.
						cur.insertAfter(a.getId(), (Object) a);
						cur.destroy();
						ValuesEmulator.put(data, "attribs", attribs);
						// File name pattern is TN_Atrribute+id+cleaned name.xml, spelled as in the
						// code. For example, the name "Doc.Type 1" becomes Doc_Type_1.
						String name = "TN_Atrribute+" + a.getId() + "+"
								+ filterSpecialChars(a.getName()).replace(" ", "_") + ".xml";
						File newfile = new File(newDir, name);
						XML_CODER.writeToFile(newfile, data);
						fileList.add(newfile);
						nameList.add(fileName + File.separator + "documentattribute" + File.separator + name);
						IData instanceData = IDataFactory.create();
						// The asset id joins the type, the raw id and the Base64-encoded name
						// through getAsset.
						ValuesEmulator.put(instanceData, "id", getAsset("documentattribute", a.getId(),
								Base64.encodeUTF8(a.getName())));
						ValuesEmulator.put(instanceData, "name", a.getName());
						acdlData.add(instanceData);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} else {
			// In selected mode one try covers the whole loop, so the first failing id ends this
			// call. Files written before the failure stay registered.
			try {
				if (ids != null && ids.length > 0) {
					for (int i = 0; i < ids.length; i++) {
						// A null result for an id is skipped.
						com.wm.app.tn.doc.BizDocAttribute a = com.wm.app.tn.db.BizDocAttributeStore
								.get(ids[i], true);
						if (a != null) {
							IData data = IDataFactory.create();
							Export.addVersion(data);
							IData attribs = IDataFactory.create(3);
							IDataCursor cur = attribs.getCursor();
							cur.insertAfter(a.getId(), (Object) a);
							cur.destroy();
							ValuesEmulator.put(data, "attribs", attribs);
							String name = "TN_Atrribute+" + a.getId() + "+"
									+ filterSpecialChars(a.getName()).replace(" ", "_") + ".xml";
							File newfile = new File(newDir, name);
							XML_CODER.writeToFile(newfile, data);
							fileList.add(newfile);
							nameList.add(fileName + File.separator + "documentattribute"
									+ File.separator + name);
							IData instanceData = IDataFactory.create();
							ValuesEmulator.put(instanceData, "id", getAsset("documentattribute",
									a.getId(), Base64.encodeUTF8(a.getName())));
							ValuesEmulator.put(instanceData, "name", a.getName());
							acdlData.add(instanceData);
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// Files are registered even when no configs come out of the step below.
		addToList(fileList, nameList);
		List<TNComponentConfig> attrConfigs = ACDLConfigGenerator.createNonDependentConfigs(
				acdlData, "documentattribute");
		// Merge rule shared by every add method. The first non-empty list becomes configs itself,
		// and later lists are appended to it. An empty or null list leaves configs unchanged.
		if (configs == null) {
			if (attrConfigs != null && attrConfigs.size() > 0)
				configs = attrConfigs;
		} else if (attrConfigs != null && attrConfigs.size() > 0)
			configs.addAll(attrConfigs);
	}

	/**
	 * Exports document types. Each type gets its own type-specific config from createDocTypeConfig
	 * rather than an instance record.
	 */
	public static void addTypes(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		List<TNComponentConfig> typeConfigs = new ArrayList<TNComponentConfig>();
		if (all) {
			// Export all Document Types
			String[] typeIDs = com.wm.app.tn.db.BizDocTypeStore.list(true, true);
			if (typeIDs != null) {
				for (int i = 0; i < typeIDs.length; i++) {
					try {
						IData data = IDataFactory.create();
						Export.addVersion(data);
						com.wm.app.tn.doc.BizDocType t = com.wm.app.tn.db.BizDocTypeStore.get(
								typeIDs[i], true, true);
						if (t != null) {
							// Record document types are never exported; continue skips both their
							// file and their config.
							if (t instanceof com.wm.app.tn.doc.RecordDocType)
								continue;
							// XML types pass through Export.populateIDTypeName before they are
							// written and before their config is built.
							if (t instanceof com.wm.app.tn.doc.XMLDocType)
								Export.populateIDTypeName((com.wm.app.tn.doc.XMLDocType) t);
							// The type is stored as a one-entry map keyed by its id under "types".
							IData types = IDataFactory.create(3);
							IDataCursor cur = types.getCursor();
							cur.insertAfter(t.getId(), (Object) t);
							cur.destroy();
							ValuesEmulator.put(data, "types", types);
							String name = null;
							// For example, a type named "PO v2" with id X gives
							// TN_DocType+X+PO_v2.xml.
							name = "TN_DocType+" + t.getId() + "+"
									+ filterSpecialChars(t.getName()).replace(" ", "_") + ".xml";
							File newfile = new File(newDir, name);
							XML_CODER.writeToFile(newfile, data);
							fileList.add(newfile);
							nameList.add(fileName + File.separator + "documenttype" + File.separator + name);
							TNComponentConfig config = null;
							config = ACDLConfigGenerator.createDocTypeConfig(t);
							typeConfigs.add(config);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		} else {
			// One try surrounds the loop, so a failure on any id skips all ids after it.
			try {
				if (ids != null && ids.length > 0) {
					for (int i = 0; i < ids.length; i++) {
						com.wm.app.tn.doc.BizDocType t = com.wm.app.tn.db.BizDocTypeStore.get(
								ids[i], true, true);
						if (t != null) {
							if (t instanceof com.wm.app.tn.doc.RecordDocType)
								continue;
							if (t instanceof com.wm.app.tn.doc.XMLDocType)
								Export.populateIDTypeName((com.wm.app.tn.doc.XMLDocType) t);
							IData data = IDataFactory.create();
							Export.addVersion(data);
							IData types = IDataFactory.create(3);
							IDataCursor cur = types.getCursor();
							cur.insertAfter(t.getId(), (Object) t);
							cur.destroy();
							ValuesEmulator.put(data, "types", types);
							String name = null;
							name = "TN_DocType+" + t.getId() + "+"
									+ filterSpecialChars(t.getName()).replace(" ", "_") + ".xml";
							File newfile = new File(newDir, name);
							XML_CODER.writeToFile(newfile, data);
							fileList.add(newfile);
							nameList.add(fileName + File.separator + "documenttype" + File.separator + name);
							TNComponentConfig config = null;
							config = ACDLConfigGenerator.createDocTypeConfig(t);
							typeConfigs.add(config);
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		if (configs == null) {
			if (typeConfigs != null && typeConfigs.size() > 0)
				configs = typeConfigs;
		} else if (typeConfigs != null && typeConfigs.size() > 0)
			configs.addAll(typeConfigs);
	}

	/**
	 * Exports processing rules. Each rule is wrapped in its own single-element RoutingRuleList
	 * under "rules", so every file has the shape of a rule list.
	 */
	public static void addRules(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		List<TNComponentConfig> ruleConfigs = new ArrayList<TNComponentConfig>();
		if (all) {
			// Export all Processing Rules
			RoutingRuleList rules = RoutingRuleStore.getList();
			if (rules != null) {
				for (int j = 0; j < rules.size(); j++) {
					try {
						RoutingRule r = rules.getRule(j);
						if (r != null) {
							IData data = IDataFactory.create();
							Export.addVersion(data);
							// Export.populateNames is applied before both serialization and config
							// creation, so both see its result.
							Export.populateNames(r);
							RoutingRuleList rulesList = new RoutingRuleList();
							rulesList.add(r);
							ValuesEmulator.put(data, "rules", rulesList);
							String name = "TN_ProcessingRule+" + r.getID() + "+"
									+ filterSpecialChars(r.getName()).replace(" ", "_") + ".xml";
							File newfile = new File(newDir, name);
							XML_CODER.writeToFile(newfile, data);
							fileList.add(newfile);
							nameList.add(fileName + File.separator + "processingrule"
									+ File.separator + name);
							TNComponentConfig config = ACDLConfigGenerator.createRuleConfig(r);
							ruleConfigs.add(config);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		} else {
			try {
				if (ids != null && ids.length > 0) {
					for (int i = 0; i < ids.length; i++) {
						// Selected rules are fetched one id at a time, and ids with no rule are
						// skipped.
						RoutingRule r = RoutingRuleStore.getRule(ids[i]);
						if (r != null) {
							IData data = IDataFactory.create();
							Export.addVersion(data);
							Export.populateNames(r);
							RoutingRuleList rulesList = new RoutingRuleList();
							rulesList.add(r);
							ValuesEmulator.put(data, "rules", rulesList);
							String name = "TN_ProcessingRule+" + r.getID() + "+"
									+ filterSpecialChars(r.getName()).replace(" ", "_") + ".xml";
							File newfile = new File(newDir, name);
							XML_CODER.writeToFile(newfile, data);
							fileList.add(newfile);
							nameList.add(fileName + File.separator + "processingrule"
									+ File.separator + name);
							TNComponentConfig config = ACDLConfigGenerator.createRuleConfig(r);
							ruleConfigs.add(config);
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		if (configs == null) {
			if (ruleConfigs != null && ruleConfigs.size() > 0)
				configs = ruleConfigs;
		} else if (ruleConfigs != null && ruleConfigs.size() > 0)
			configs.addAll(ruleConfigs);
	}

	/**
	 * Exports partners. Each partner gets a profile file and a config, and each of its extended
	 * fields gets its own file but no config. A security file covering the partners is also
	 * written.
	 */
	public static void addProfiles(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		List<TNComponentConfig> partnerConfigs = new ArrayList<TNComponentConfig>();
		if (all) {
			// Export all Partners
			Vector summaries = null;
			try {
				// If the summaries cannot be read, no partner is exported, but the security file
				// below is still attempted.
				summaries = ProfileSummaryOps.getAllProfileSummaries(false);
			} catch (Exception e) {
			}
			if (summaries != null) {
				Enumeration en = summaries.elements();
				while (en.hasMoreElements()) {
					try {
						ProfileSummary ps = (ProfileSummary) en.nextElement();
						if (ps != null) {
							com.wm.app.tn.profile.Profile profile = null;
							// The profile is fetched by the summary's id, and the summary supplies
							// the display name used in the file names.
							profile = ProfileStore.getProfile(ps.getProfileID());
							if (profile != null) {
								Vector v = new Vector();
								Export.populateNames(profile);
								IData data = IDataFactory.create();
								Export.addVersion(data);
								// Delivery service details are merged into the profile before it
								// is serialized and passed to createPartnerConfig.
								profile = addDeliveryServicesInfo(profile);
								v.addElement(profile);
								ValuesEmulator.put(data, "profiles", v);
								String name = "TN_Partner+" + ps.getProfileID() + "+"
										+ filterSpecialChars(ps.getDisplayName()).replace(" ", "_") + ".xml";
								File newfile = new File(newDir, name);
								XML_CODER.writeToFile(newfile, data);
								fileList.add(newfile);
								nameList.add(fileName + File.separator + "partner"
										+ File.separator + name);
								TNComponentConfig config = null;
								config = ACDLConfigGenerator.createPartnerConfig(profile);
								partnerConfigs.add(config);
								// Extended fields are read per partner with -1 as the second
								// argument, and each one goes into its own file in the
								// extendedfield folder.
								Vector<ExtendedProfileField> vExtFld = ProfileStore.getExtendedFields(
										ps.getProfileID(), -1);
								if (vExtFld != null) {
									Enumeration<ExtendedProfileField> e = vExtFld.elements();
									while (e.hasMoreElements()) {
										IData pfdata = IDataFactory.create();
										Export.addVersion(pfdata);
										Vector<ExtendedProfileField> vFlds = new Vector<ExtendedProfileField>();
										ExtendedProfileField fld = e
												.nextElement();
										// The partner display name is set on each field before
										// writing. The group name is looked up from the field's
										// numeric group id converted to a string.
										fld.setPartnerDisplayName(ps.getDisplayName());
										if (fld.getMetaData() != null) {
											fld.getMetaData().setGroupName(
													LookupStore.getFieldGrpName(String.valueOf(fld.getMetaData()
															.getGroupID())));
										}
										vFlds.addElement(fld);
										ValuesEmulator.put(pfdata, "extflds", vFlds);
										// For example, field id F, partner "North Hub" and field
										// "Ref.No" give
										// TN_PartnerExtendedField+F+North_Hub_Ref_No.xml.
										String pfname = "TN_PartnerExtendedField+"
												+ fld.getMetaData().getFieldID()
												+ "+"
												+ ((filterSpecialChars(ps.getDisplayName()) + "_" + filterSpecialChars(fld
														.getMetaData().getFieldName())).replace(
														" ", "_") + ".xml");
										File pfnewfile = new File(newDir, pfname);
										XML_CODER.writeToFile(pfnewfile, pfdata);
										fileList.add(pfnewfile);
										nameList.add(fileName + File.separator + "extendedfield"
												+ File.separator + pfname);
									}
								}
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			// Write partner security data
			try {
				// In all mode Export.addSecurities fills the data with false as its flag, and the
				// result is written in binary form. Any failure leaves the security file out
				// without notice.
				IData secIData = IDataFactory.create();
				Export.addSecurities(secIData, false);
				String secname = "TN_PartnerSecurities.bin";
				File secnewfile = new File(newDir, secname);
				BIN_CODER.writeToFile(secnewfile, secIData);
				fileList.add(secnewfile);
				nameList.add(fileName + File.separator + "security" + File.separator + secname);
			} catch (Exception e) {
			}
		} else {
			// A null ids array exports no partner and skips the security file as well.
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					try {
						// fetch corresponding com.wm.app.tn.profile.ProfileSummary
						// object for profile ID
						ProfileSummary ps = ProfileStore.getProfileSummary(ids[i]);
						if (ps != null) {
							// fetch corresponding
							// com.wm.app.tn.profile.Profile
							// object for profile ID
							com.wm.app.tn.profile.Profile profile = null;
							profile = ProfileStore.getProfile(ps.getProfileID());
							if (profile != null) {
								Vector v = new Vector();
								Export.populateNames(profile);
								IData data = IDataFactory.create();
								Export.addVersion(data);
								// Add Delivery Service and Transport
								// information
								profile = addDeliveryServicesInfo(profile);
								v.addElement(profile);
								ValuesEmulator.put(data, "profiles", v);
								String name = "TN_Partner+" + ps.getProfileID() + "+"
										+ filterSpecialChars(ps.getDisplayName()).replace(" ", "_") + ".xml";
								File newfile = new File(newDir, name);
								XML_CODER.writeToFile(newfile, data);
								fileList.add(newfile);
								nameList.add(fileName + File.separator + "partner"
										+ File.separator + name);
								TNComponentConfig config = null;
								config = ACDLConfigGenerator.createPartnerConfig(profile);
								partnerConfigs.add(config);
								// Get extended fields for this Partner
								Vector<ExtendedProfileField> vExtFld = ProfileStore.getExtendedFields(
										ps.getProfileID(), -1);
								if (vExtFld != null) {
									Enumeration<ExtendedProfileField> e = vExtFld.elements();
									while (e.hasMoreElements()) {
										IData pfdata = IDataFactory.create();
										Export.addVersion(pfdata);
										Vector<ExtendedProfileField> vFlds = new Vector<ExtendedProfileField>();
										ExtendedProfileField fld = e
												.nextElement();
										fld.setPartnerDisplayName(ps.getDisplayName());
										if (fld.getMetaData() != null) {
											fld.getMetaData().setGroupName(
													LookupStore.getFieldGrpName(String.valueOf(fld.getMetaData()
															.getGroupID())));
										}
										vFlds.addElement(fld);
										ValuesEmulator.put(pfdata, "extflds", vFlds);
										String pfname = "TN_PartnerExtendedField+"
												+ fld.getMetaData().getFieldID()
												+ "+"
												+ ((filterSpecialChars(ps.getDisplayName()) + "_" + filterSpecialChars(fld
														.getMetaData().getFieldName())).replace(
														" ", "_") + ".xml");
										File pfnewfile = new File(newDir, pfname);
										XML_CODER.writeToFile(pfnewfile, pfdata);
										fileList.add(pfnewfile);
										nameList.add(fileName + File.separator + "extendedfield"
												+ File.separator + pfname);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Write security data of the selected partners
			try {
				// Only the selected partners' certificate data is collected, keyed by trimmed id
				// with the display name alongside. The file is written even when every id fails
				// lookup, and an unknown id is left out of it.
				if (ids != null) {
					IData secIData = IDataFactory.create();
					Export.addVersion(secIData);
					IData security = IDataFactory.create();
					IDataCursor cSecurity = security.getCursor();
					for (int i = 0; i < ids.length; i++) {
						ProfileSummary ps = ProfileStore.getProfileSummary(ids[i]);
						if (ps == null)
							continue;
						Hashtable ptnrSec = com.wm.app.tn.security.CertUtil.getCertDataForPartner(ids[i]
								.trim());
						cSecurity
								.insertAfter(
										ids[i].trim(),
										IDataFactory.create(new Object[][] {
												{ "data", ptnrSec },
												{ "displayName", ps.getDisplayName() } }));
					}
					if (security != null)
						ValuesEmulator.put(secIData, "securityData", security);
					if (cSecurity != null)
						cSecurity.destroy();
					String secname = "TN_PartnerSecurities.bin";
					File secnewfile = new File(newDir, secname);
					BIN_CODER.writeToFile(secnewfile, secIData);
					fileList.add(secnewfile);
					nameList.add(fileName + File.separator + "security" + File.separator + secname);
				}
			} catch (Exception e) {
			}
		}
		addToList(fileList, nameList);
		if (configs == null) {
			if (partnerConfigs != null && partnerConfigs.size() > 0)
				configs = partnerConfigs;
		} else if (partnerConfigs != null && partnerConfigs.size() > 0)
			configs.addAll(partnerConfigs);
	}

	/**
	 * Exports field groups from a lookup table mapping group name to a Short id. Each group
	 * becomes a file holding one name-to-id pair, plus an instance record for
	 * createNonDependentConfigs.
	 */
	public static void addFieldGroups(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		Vector<IData> acdlData = new Vector<IData>();
		if (all) {
			// Export all Field Groups
			Enumeration en = null;
			Hashtable ht = null;
			try {
				ht = LookupStore.getFieldGroups();
			} catch (Exception e) {
			}
			if (ht != null) {
				Enumeration keys = ht.keys();
				while (keys.hasMoreElements()) {
					try {
						String key = (String) keys.nextElement();
						// The group's id goes into the file name and the asset id, and its name
						// becomes the key inside the file.
						Short grp = (Short) ht.get(key);
						IData FGs = IDataFactory.create();
						IDataCursor cFGs = FGs.getCursor();
						IData data = IDataFactory.create();
						Export.addVersion(data);
						cFGs.insertAfter(key, (Object) grp);
						ValuesEmulator.put(data, "fldgrps", FGs);
						// For example, group "Ship To" with id 4 gives TN_FieldGroup+4+Ship_To.xml
						// and the asset id fieldgroup.4. followed by the Base64 of the name.
						String name = "TN_FieldGroup+" + grp + "+"
								+ filterSpecialChars(key).replace(" ", "_") + ".xml";
						File newfile = new File(newDir, name);
						XML_CODER.writeToFile(newfile, data);
						fileList.add(newfile);
						nameList.add(fileName + File.separator + "fieldgroup" + File.separator + name);
						IData instanceData = IDataFactory.create();
						ValuesEmulator.put(instanceData, "id", getAsset("fieldgroup", String.valueOf(grp),
								Base64.encodeUTF8(key)));
						ValuesEmulator.put(instanceData, "name", key);
						acdlData.add(instanceData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			try {
				// Selected mode still scans the whole table and compares each group's id, as a
				// string, with every requested id case-insensitively. Requested ids must therefore
				// be the numeric ids, not the names.
				if (ids != null && ids.length > 0) {
					Enumeration en = null;
					Hashtable ht = null;
					try {
						ht = LookupStore.getFieldGroups();
					} catch (Exception e) {
					}
					if (ht != null) {
						Enumeration keys = ht.keys();
						while (keys.hasMoreElements()) {
							try {
								String key = (String) keys.nextElement();
								Short grp = (Short) ht.get(key);
								for (int i = 0; i < ids.length; i++) {
									if (grp.toString().equalsIgnoreCase(ids[i])) {
										IData FGs = IDataFactory.create();
										IDataCursor cFGs = FGs.getCursor();
										IData data = IDataFactory.create();
										Export.addVersion(data);
										cFGs.insertAfter(key, (Object) grp);
										ValuesEmulator.put(data, "fldgrps", FGs);
										String name = "TN_FieldGroup+" + grp + "+"
												+ filterSpecialChars(key).replace(" ", "_") + ".xml";
										File newfile = new File(newDir, name);
										XML_CODER.writeToFile(newfile, data);
										fileList.add(newfile);
										nameList.add(fileName + File.separator + "fieldgroup"
												+ File.separator + name);
										IData instanceData = IDataFactory.create();
										ValuesEmulator.put(instanceData, "id", getAsset("fieldgroup",
												String.valueOf(grp), Base64.encodeUTF8(key)));
										ValuesEmulator.put(instanceData, "name", key);
										acdlData.add(instanceData);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		List<TNComponentConfig> fldGrpConfigs = ACDLConfigGenerator.createNonDependentConfigs(
				acdlData, "fieldgroup");
		if (configs == null) {
			if (fldGrpConfigs != null && fldGrpConfigs.size() > 0)
				configs = fldGrpConfigs;
		} else if (fldGrpConfigs != null && fldGrpConfigs.size() > 0)
			configs.addAll(fldGrpConfigs);
	}

	/**
	 * Exports field definitions by walking every field group and then that group's definitions, so
	 * each definition is tagged with its group's name and id.
	 */
	public static void addFieldDefns(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		List<TNComponentConfig> fldDefsConfigs = new ArrayList<TNComponentConfig>();
		if (all) {
			// Export all Field Definitions
			Enumeration en = null;
			Hashtable ht = null;
			try {
				ht = LookupStore.getFieldGroups();
			} catch (Exception e) {
			}
			if (ht != null) {
				Enumeration keys = ht.keys();
				while (keys.hasMoreElements()) {
					try {
						String key = (String) keys.nextElement();
						Short grp = (Short) ht.get(key);
						// Definitions are fetched per group by its short id. A failure inside one
						// group skips only the rest of that group.
						en = ProfileFldDefOps.getGroupFieldDefs(grp.shortValue());
						while (en.hasMoreElements()) {
							Vector vFlds = new Vector();
							IData data = IDataFactory.create();
							Export.addVersion(data);
							ProfileFieldMetaData d = (ProfileFieldMetaData) en.nextElement();
							// The group name is set on the definition before writing, and the
							// group id goes to createFieldDefConfig.
							d.setGroupName(key);
							vFlds.addElement(d);
							ValuesEmulator.put(data, "flddefs", vFlds);
							String name = "TN_FieldDefinition+" + d.getFieldID() + "+"
									+ filterSpecialChars(d.getFieldName()).replace(" ", "_") + ".xml";
							File newfile = new File(newDir, name);
							XML_CODER.writeToFile(newfile, data);
							fileList.add(newfile);
							nameList.add(fileName + File.separator + "fielddefinition"
									+ File.separator + name);
							TNComponentConfig config = ACDLConfigGenerator.createFieldDefConfig(d
									.getFieldID(), d.getFieldName(), grp.toString());
							fldDefsConfigs.add(config);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			try {
				// Selected definitions are found by scanning every group and comparing each field
				// id with the requested ids case-insensitively. An id found in no group produces
				// nothing.
				if (ids != null && ids.length > 0) {
					Enumeration en = null;
					Hashtable ht = null;
					try {
						ht = LookupStore.getFieldGroups();
					} catch (Exception e) {
					}
					if (ht != null) {
						Enumeration keys = ht.keys();
						while (keys.hasMoreElements()) {
							try {
								String key = (String) keys.nextElement();
								Short grp = (Short) ht.get(key);
								en = ProfileFldDefOps.getGroupFieldDefs(grp.shortValue());
								while (en.hasMoreElements()) {
									ProfileFieldMetaData d = (ProfileFieldMetaData) en.nextElement();
									for (int i = 0; i < ids.length; i++) {
										if (d.getFieldID().equalsIgnoreCase(ids[i])) {
											Vector vFlds = new Vector();
											IData data = IDataFactory.create();
											Export.addVersion(data);
											d.setGroupName(key);
											vFlds.addElement(d);
											ValuesEmulator.put(data, "flddefs", vFlds);
											String name = "TN_FieldDefinition+" + d.getFieldID() + "+"
													+ filterSpecialChars(d.getFieldName()).replace(" ",
														"_")
													+ ".xml";
											File newfile = new File(newDir, name);
											XML_CODER.writeToFile(newfile, data);
											fileList.add(newfile);
											nameList.add(fileName + File.separator + "fielddefinition"
													+ File.separator + name);
											TNComponentConfig config = ACDLConfigGenerator.createFieldDefConfig(
													d.getFieldID(), d.getFieldName(), grp.toString());
											fldDefsConfigs.add(config);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		if (configs == null) {
			if (fldDefsConfigs != null && fldDefsConfigs.size() > 0)
				configs = fldDefsConfigs;
		} else if (fldDefsConfigs != null && fldDefsConfigs.size() > 0)
			configs.addAll(fldDefsConfigs);
	}

	/**
	 * Exports external ID types from a lookup table mapping name to an Integer id. Each type
	 * becomes a file holding one name-to-id pair, plus an instance record for
	 * createNonDependentConfigs.
	 */
	public static void addExternalIDTypes(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		Vector<IData> acdlData = new Vector<IData>();
		if (all) {
			// In all mode one try covers the loop, so a failure ends the export of the remaining
			// types.
			try {
				// Export all External ID Types
				Hashtable ht = LookupStore.getExternalIDTypes();
				String key = null;
				for (Enumeration en = ht.keys(); en.hasMoreElements();) {
					key = (String) en.nextElement();
					IData data = IDataFactory.create();
					Export.addVersion(data);
					IData ITs = IDataFactory.create();
					IDataCursor cITs = ITs.getCursor();
					cITs.insertAfter(key, ht.get(key));
					cITs.destroy();
					ValuesEmulator.put(data, "idTypes", ITs);
					// For example, type "Tax ID" with id 7 gives TN_ExternalIDType+7+Tax_ID.xml.
					String name = "TN_ExternalIDType+" + (Integer) ht.get(key) + "+"
							+ filterSpecialChars(key).replace(" ", "_") + ".xml";
					File newfile = new File(newDir, name);
					XML_CODER.writeToFile(newfile, data);
					fileList.add(newfile);
					nameList.add(fileName + File.separator + "externalidtype" + File.separator + name);
					IData instanceData = IDataFactory.create();
					ValuesEmulator.put(instanceData, "id", getAsset("externalidtype", ((Integer) ht
							.get(key)).toString(), Base64.encodeUTF8(key)));
					ValuesEmulator.put(instanceData, "name", key);
					acdlData.add(instanceData);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			try {
				if (ids != null && ids.length > 0) {
					// Map type IDs to their names
					Hashtable extID = LookupStore.getExternalIDTypes();
					Hashtable grpIDsToNames = new Hashtable(extID.size());
					for (Enumeration e = extID.keys(); e.hasMoreElements();) {
						String name = (String) e.nextElement();
						grpIDsToNames.put((Integer) extID.get(name), name);
					}
					Integer key = null;
					for (Enumeration en = grpIDsToNames.keys(); en.hasMoreElements();) {
						key = (Integer) en.nextElement();
						for (int i = 0; i < ids.length; i++) {
							if (key.toString().equalsIgnoreCase(ids[i])) {
								IData data = IDataFactory.create();
								Export.addVersion(data);
								IData ITs = IDataFactory.create();
								IDataCursor cITs = ITs.getCursor();
								// The pair is written back in the stored orientation, with the
								// name as key and the id as value, matching the files from all
								// mode.
								cITs.insertAfter((String) grpIDsToNames.get(key), key);
								cITs.destroy();
								ValuesEmulator.put(data, "idTypes", ITs);
								String name = "TN_ExternalIDType+"
										+ key
										+ "+"
										+ filterSpecialChars((String) grpIDsToNames.get(key)).replace(" ",
												"_") + ".xml";
								File newfile = new File(newDir, name);
								XML_CODER.writeToFile(newfile, data);
								fileList.add(newfile);
								nameList.add(fileName + File.separator + "externalidtype"
										+ File.separator + name);
								IData instanceData = IDataFactory.create();
								ValuesEmulator.put(instanceData, "id", getAsset("externalidtype", key
										.toString(), Base64.encodeUTF8((String) grpIDsToNames.get(key))));
								ValuesEmulator.put(instanceData, "name", (String) grpIDsToNames
										.get(key));
								acdlData.add(instanceData);
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		List<TNComponentConfig> extIDTypeConfigs = ACDLConfigGenerator.createNonDependentConfigs(
				acdlData, "externalidtype");
		if (configs == null) {
			if (extIDTypeConfigs != null && extIDTypeConfigs.size() > 0)
				configs = extIDTypeConfigs;
		} else if (extIDTypeConfigs != null && extIDTypeConfigs.size() > 0)
			configs.addAll(extIDTypeConfigs);
	}

	/**
	 * Same flow as addExternalIDTypes, applied to the contact-type lookup table. Entries are
	 * stored under contactTypes and written to the contacttype folder.
	 */
	public static void addContactTypes(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		Vector<IData> acdlData = new Vector<IData>();
		if (all) {
			try {
				// Export all Contact Types
				Hashtable ht = LookupStore.getContactTypes();
				String key = null;
				for (Enumeration en = ht.keys(); en.hasMoreElements();) {
					key = (String) en.nextElement();
					IData data = IDataFactory.create();
					Export.addVersion(data);
					IData ITs = IDataFactory.create();
					IDataCursor cITs = ITs.getCursor();
					cITs.insertAfter(key, ht.get(key));
					cITs.destroy();
					ValuesEmulator.put(data, "contactTypes", ITs);
					String name = "TN_ContactType+" + (Integer) ht.get(key) + "+"
							+ filterSpecialChars(key).replace(" ", "_") + ".xml";
					File newfile = new File(newDir, name);
					XML_CODER.writeToFile(newfile, data);
					fileList.add(newfile);
					nameList.add(fileName + File.separator + "contacttype" + File.separator + name);
					IData instanceData = IDataFactory.create();
					ValuesEmulator.put(instanceData, "id", getAsset("contacttype", ((Integer) ht
							.get(key)).toString(), Base64.encodeUTF8(key)));
					ValuesEmulator.put(instanceData, "name", key);
					acdlData.add(instanceData);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			try {
				if (ids != null && ids.length > 0) {
					// Map type IDs to their names
					Hashtable extID = LookupStore.getContactTypes();
					Hashtable grpIDsToNames = new Hashtable(extID.size());
					for (Enumeration e = extID.keys(); e.hasMoreElements();) {
						String name = (String) e.nextElement();
						grpIDsToNames.put((Integer) extID.get(name), name);
					}
					Integer key = null;
					for (Enumeration en = grpIDsToNames.keys(); en.hasMoreElements();) {
						key = (Integer) en.nextElement();
						for (int i = 0; i < ids.length; i++) {
							if (key.toString().equalsIgnoreCase(ids[i])) {
								IData data = IDataFactory.create();
								Export.addVersion(data);
								IData ITs = IDataFactory.create();
								IDataCursor cITs = ITs.getCursor();
								cITs.insertAfter((String) grpIDsToNames.get(key), key);
								cITs.destroy();
								ValuesEmulator.put(data, "contactTypes", ITs);
								String name = "TN_ContactType+"
										+ key
										+ "+"
										+ filterSpecialChars((String) grpIDsToNames.get(key)).replace(" ",
												"_") + ".xml";
								File newfile = new File(newDir, name);
								XML_CODER.writeToFile(newfile, data);
								fileList.add(newfile);
								nameList.add(fileName + File.separator + "contacttype" + File.separator
										+ name);
								IData instanceData = IDataFactory.create();
								ValuesEmulator.put(instanceData, "id", getAsset("contacttype", key.toString(),
										Base64.encodeUTF8((String) grpIDsToNames.get(key))));
								ValuesEmulator.put(instanceData, "name", (String) grpIDsToNames
										.get(key));
								acdlData.add(instanceData);
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		List<TNComponentConfig> contactConfigs = ACDLConfigGenerator.createNonDependentConfigs(
				acdlData, "contacttype");
		if (configs == null) {
			if (contactConfigs != null && contactConfigs.size() > 0)
				configs = contactConfigs;
		} else if (contactConfigs != null && contactConfigs.size() > 0)
			configs.addAll(contactConfigs);
	}

	/**
	 * Same flow as addExternalIDTypes, applied to the binary-type lookup table. Entries are stored
	 * under binaryTypes in the binarytype folder.
	 */
	public static void addBinaryTypes(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		Vector<IData> acdlData = new Vector<IData>();
		if (all) {
			try {
				// Export all Binary Types
				Hashtable ht = LookupStore.getBinaryTypes();
				String key = null;
				for (Enumeration en = ht.keys(); en.hasMoreElements();) {
					key = (String) en.nextElement();
					IData data = IDataFactory.create();
					Export.addVersion(data);
					IData ITs = IDataFactory.create();
					IDataCursor cITs = ITs.getCursor();
					cITs.insertAfter(key, ht.get(key));
					cITs.destroy();
					ValuesEmulator.put(data, "binaryTypes", ITs);
					String name = "TN_BinaryType+" + (Integer) ht.get(key) + "+"
							+ filterSpecialChars(key).replace(" ", "_") + ".xml";
					File newfile = new File(newDir, name);
					XML_CODER.writeToFile(newfile, data);
					fileList.add(newfile);
					nameList.add(fileName + File.separator + "binarytype" + File.separator + name);
					IData instanceData = IDataFactory.create();
					ValuesEmulator.put(instanceData, "id", getAsset("binarytype", ((Integer) ht
							.get(key)).toString(), Base64.encodeUTF8(key)));
					ValuesEmulator.put(instanceData, "name", key);
					acdlData.add(instanceData);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			try {
				if (ids != null && ids.length > 0) {
					// Map type IDs to their names
					Hashtable extID = LookupStore.getBinaryTypes();
					Hashtable grpIDsToNames = new Hashtable(extID.size());
					for (Enumeration e = extID.keys(); e.hasMoreElements();) {
						String name = (String) e.nextElement();
						grpIDsToNames.put((Integer) extID.get(name), name);
					}
					Integer key = null;
					for (Enumeration en = grpIDsToNames.keys(); en.hasMoreElements();) {
						key = (Integer) en.nextElement();
						for (int i = 0; i < ids.length; i++) {
							if (key.toString().equalsIgnoreCase(ids[i])) {
								IData data = IDataFactory.create();
								Export.addVersion(data);
								IData ITs = IDataFactory.create();
								IDataCursor cITs = ITs.getCursor();
								cITs.insertAfter((String) grpIDsToNames.get(key), key);
								cITs.destroy();
								ValuesEmulator.put(data, "binaryTypes", ITs);
								String name = "TN_BinaryType+"
										+ key
										+ "+"
										+ filterSpecialChars((String) grpIDsToNames.get(key)).replace(" ",
												"_") + ".xml";
								File newfile = new File(newDir, name);
								XML_CODER.writeToFile(newfile, data);
								fileList.add(newfile);
								nameList.add(fileName + File.separator + "binarytype" + File.separator
										+ name);
								IData instanceData = IDataFactory.create();
								ValuesEmulator.put(instanceData, "id", getAsset("binarytype", key
										.toString(), Base64.encodeUTF8((String) grpIDsToNames.get(key))));
								ValuesEmulator.put(instanceData, "name", (String) grpIDsToNames
										.get(key));
								acdlData.add(instanceData);
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		List<TNComponentConfig> binaryConfigs = ACDLConfigGenerator.createNonDependentConfigs(
				acdlData, "binarytype");
		if (configs == null) {
			if (binaryConfigs != null && binaryConfigs.size() > 0)
				configs = binaryConfigs;
		} else if (binaryConfigs != null && binaryConfigs.size() > 0)
			configs.addAll(binaryConfigs);
	}

	/**
	 * Exports partner groups. Unlike the other lookup tables, this one maps the group name to a
	 * String id, so ids are used without number conversion.
	 */
	public static void addProfileGroups(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		Vector<IData> acdlData = new Vector<IData>();
		if (all) {
			try {
				// Export all Profile Groups
				Hashtable ht = LookupStore.getProfileGroups();
				String key = null;
				for (Enumeration en = ht.keys(); en.hasMoreElements();) {
					key = (String) en.nextElement();
					IData data = IDataFactory.create();
					Export.addVersion(data);
					IData ITs = IDataFactory.create();
					IDataCursor cITs = ITs.getCursor();
					cITs.insertAfter(key, ht.get(key));
					cITs.destroy();
					ValuesEmulator.put(data, "profileGroups", ITs);
					// For example, group "Gold Tier" with id G1 gives
					// TN_ProfileGroup+G1+Gold_Tier.xml.
					String name = "TN_ProfileGroup+" + (String) ht.get(key) + "+"
							+ filterSpecialChars(key).replace(" ", "_") + ".xml";
					File newfile = new File(newDir, name);
					XML_CODER.writeToFile(newfile, data);
					fileList.add(newfile);
					nameList.add(fileName + File.separator + "profilegroup" + File.separator + name);
					IData instanceData = IDataFactory.create();
					ValuesEmulator.put(instanceData, "id", getAsset("profilegroup", (String) ht.get(key),
							Base64.encodeUTF8(key)));
					ValuesEmulator.put(instanceData, "name", key);
					acdlData.add(instanceData);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			try {
				if (ids != null && ids.length > 0) {
					// Map group IDs to their names
					Hashtable extID = LookupStore.getProfileGroups();
					// Inverted to id-to-name, and the requested ids are compared with the String
					// ids case-insensitively.
					Hashtable grpIDsToNames = new Hashtable(extID.size());
					for (Enumeration e = extID.keys(); e.hasMoreElements();) {
						String name = (String) e.nextElement();
						grpIDsToNames.put((String) extID.get(name), name);
					}
					String key = null;
					for (Enumeration en = grpIDsToNames.keys(); en.hasMoreElements();) {
						key = (String) en.nextElement();
						for (int i = 0; i < ids.length; i++) {
							if (key.toString().equalsIgnoreCase(ids[i])) {
								IData data = IDataFactory.create();
								Export.addVersion(data);
								IData ITs = IDataFactory.create();
								IDataCursor cITs = ITs.getCursor();
								cITs.insertAfter((String) grpIDsToNames.get(key), key);
								cITs.destroy();
								ValuesEmulator.put(data, "profileGroups", ITs);
								String name = "TN_ProfileGroup+"
										+ key
										+ "+"
										+ filterSpecialChars((String) grpIDsToNames.get(key)).replace(" ",
												"_") + ".xml";
								File newfile = new File(newDir, name);
								XML_CODER.writeToFile(newfile, data);
								fileList.add(newfile);
								nameList.add(fileName + File.separator + "profilegroup" + File.separator
										+ name);
								IData instanceData = IDataFactory.create();
								ValuesEmulator.put(instanceData, "id", getAsset("profilegroup", key,
										Base64.encodeUTF8((String) grpIDsToNames.get(key))));
								ValuesEmulator.put(instanceData, "name", (String) grpIDsToNames
										.get(key));
								acdlData.add(instanceData);
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		List<TNComponentConfig> pfGrpsConfigs = ACDLConfigGenerator.createNonDependentConfigs(
				acdlData, "profilegroup");
		if (configs == null) {
			if (pfGrpsConfigs != null && pfGrpsConfigs.size() > 0)
				configs = pfGrpsConfigs;
		} else if (pfGrpsConfigs != null && pfGrpsConfigs.size() > 0)
			configs.addAll(pfGrpsConfigs);
	}

	/**
	 * Exports trading partner agreements. Each agreement is written to its own file under "tpas"
	 * and gets a config from createTPAConfig.
	 */
	public static void addTPAs(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		List<TNComponentConfig> tpaConfigs = new ArrayList<TNComponentConfig>();
		if (all) {
			// Export all TPAs
			try {
				// One try surrounds every agreement, so a failure on one stops the rest of the
				// all-mode export.
				TPA[] tpas = TPAStore.getAllTPAs();
				if (tpas != null) {
					for (int j = 0; j < tpas.length; j++) {
						Vector v = new Vector();
						IData data = IDataFactory.create();
						Export.addVersion(data);
						// Sender and receiver display names are resolved from their ids before
						// writing, so both the file content and its name carry them.
						tpas[j].setSenderDisplayNameFromID(tpas[j].getSenderID());
						tpas[j].setReceiverDisplayNameFromID(tpas[j].getReceiverID());
						v.addElement(tpas[j]);
						ValuesEmulator.put(data, "tpas", v);
						// The file name joins the agreement id with the sender and receiver names.
						// For example, "AG 1", "North Hub" and "South Hub" give
						// AG_1_North_Hub_South_Hub after the TPA id.
						String name = "TN_TPA+"
								+ tpas[j].getTPAID()
								+ "+"
								+ ((filterSpecialChars(tpas[j].getAgreementID()) + "_"
										+ filterSpecialChars(tpas[j].getSenderDisplayName()) + "_" + filterSpecialChars(tpas[j]
										.getReceiverDisplayName())).replace(" ", "_") + ".xml");
						File newfile = new File(newDir, name);
						XML_CODER.writeToFile(newfile, data);
						fileList.add(newfile);
						nameList.add(fileName + File.separator + "tpa" + File.separator + name);
						TNComponentConfig config = ACDLConfigGenerator.createTPAConfig(tpas[j]);
						tpaConfigs.add(config);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			try {
				if (ids != null && ids.length > 0) {
					for (int i = 0; i < ids.length; i++) {
						// Selected agreements are fetched by TPA id, and a null result is skipped.
						TPA tpa = TPAOps.getTPAByID(ids[i]);
						if (tpa != null) {
							Vector v = new Vector();
							IData data = IDataFactory.create();
							Export.addVersion(data);
							tpa.setSenderDisplayNameFromID(tpa.getSenderID());
							tpa.setReceiverDisplayNameFromID(tpa.getReceiverID());
							v.addElement(tpa);
							ValuesEmulator.put(data, "tpas", v);
							String name = "TN_TPA+"
									+ tpa.getTPAID()
									+ "+"
									+ ((filterSpecialChars(tpa.getAgreementID()) + "_"
											+ filterSpecialChars(tpa.getSenderDisplayName()) + "_" + filterSpecialChars(tpa
											.getReceiverDisplayName())).replace(" ", "_") + ".xml");
							File newfile = new File(newDir, name);
							XML_CODER.writeToFile(newfile, data);
							fileList.add(newfile);
							nameList.add(fileName + File.separator + "tpa" + File.separator + name);
							TNComponentConfig config = ACDLConfigGenerator.createTPAConfig(tpa);
							tpaConfigs.add(config);
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		if (configs == null) {
			if (tpaConfigs != null && tpaConfigs.size() > 0)
				configs = tpaConfigs;
		} else if (tpaConfigs != null && tpaConfigs.size() > 0)
			configs.addAll(tpaConfigs);
	}

	/**
	 * Exports delivery queues. Each file is keyed by queue name, with the queue's IData form as
	 * the value.
	 */
	public static void addQueues(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		List<TNComponentConfig> queueConfigs = new ArrayList<TNComponentConfig>();
		if (all) {
			// Export all Queues
			try {
				DeliveryQueue[] queues = QueueOperations.select(null);
				if (queues != null) {
					for (int i = 0; i < queues.length; i++) {
						IData data = IDataFactory.create();
						Export.addVersion(data);
						IData Qs = IDataFactory.create();
						IDataCursor cQs = Qs.getCursor();
						DeliveryQueue q = queues[i];
						// For a private queue, the queue name is looked up as a partner id to set
						// the partner display name. If the lookup fails, the name stays unset and
						// the queue is still exported.
						if ("private".equals(q.getQueueType())) {
							try {
								ProfileSummary sum = ProfileStore.getProfileSummary(q.getQueueName());
								if (sum != null)
									q.setPartnerDisplayName(sum.getDisplayName());
							} catch (ProfileStoreException e) {
							}
						}
						cQs.insertAfter(q.getQueueName(), q.getIData());
						cQs.destroy();
						ValuesEmulator.put(data, "queues", Qs);
						// Queue file names carry only the cleaned queue name, with no id part.
						String name = "TN_Queue+"
								+ filterSpecialChars(q.getQueueName()).replace(" ", "_") + ".xml";
						File newfile = new File(newDir, name);
						XML_CODER.writeToFile(newfile, data);
						fileList.add(newfile);
						nameList.add(fileName + File.separator + "queue" + File.separator + name);
						TNComponentConfig config = ACDLConfigGenerator.createQueueConfig(q);
						queueConfigs.add(config);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			try {
				if (ids != null && ids.length > 0) {
					for (int i = 0; i < ids.length; i++) {
						// Selected queues are matched by name, so ids here are queue names.
						DeliveryQueue q = QueueOperations.selectByName(ids[i]);
						if (q != null) {
							IData data = IDataFactory.create();
							Export.addVersion(data);
							IData Qs = IDataFactory.create();
							IDataCursor cQs = Qs.getCursor();
							if ("private".equals(q.getQueueType())) {
								try {
									ProfileSummary sum = ProfileStore.getProfileSummary(q.getQueueName());
									if (sum != null)
										q.setPartnerDisplayName(sum.getDisplayName());
								} catch (ProfileStoreException e) {
								}
							}
							cQs.insertAfter(q.getQueueName(), q.getIData());
							cQs.destroy();
							ValuesEmulator.put(data, "queues", Qs);
							String name = "TN_Queue+"
									+ filterSpecialChars(q.getQueueName()).replace(" ", "_") + ".xml";
							File newfile = new File(newDir, name);
							XML_CODER.writeToFile(newfile, data);
							fileList.add(newfile);
							nameList.add(fileName + File.separator + "queue" + File.separator + name);
							TNComponentConfig config = ACDLConfigGenerator.createQueueConfig(q);
							queueConfigs.add(config);
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		if (configs == null) {
			if (queueConfigs != null && queueConfigs.size() > 0)
				configs = queueConfigs;
		} else if (queueConfigs != null && queueConfigs.size() > 0)
			configs.addAll(queueConfigs);
	}

	/**
	 * Exports rule-role records. Each record's RuleID and RuleName fields build its file name, and
	 * the record is wrapped in a one-element array under "dls".
	 */
	public static void addDLS(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		List<TNComponentConfig> dlsConfigs = new ArrayList<TNComponentConfig>();
		if (all) {
			// Export all DLS
			try {
				// The same null-argument query is used in both modes. Selected mode filters its
				// result by RuleID instead of querying per id.
				IData[] dls = DLSOperations.queryRuleRole(null, null);
				if (dls != null && dls.length > 0) {
					for (int i = 0; i < dls.length; i++) {
						IData data = IDataFactory.create();
						Export.addVersion(data);
						IData[] dlsArr = new IData[1];
						dlsArr[0] = dls[i];
						ValuesEmulator.put(data, "dls", dlsArr);
						IDataCursor cDls = dls[i].getCursor();
						String ruleID = null;
						String ruleName = null;
						if (cDls.first("RuleName"))
							ruleName = (String) cDls.getValue();
						if (cDls.first("RuleID"))
							ruleID = (String) cDls.getValue();
						cDls.destroy();
						String name = "TN_DLS+" + ruleID + "+"
								+ filterSpecialChars(ruleName).replace(" ", "_") + ".xml";
						File newfile = new File(newDir, name);
						XML_CODER.writeToFile(newfile, data);
						fileList.add(newfile);
						nameList.add(fileName + File.separator + "dls" + File.separator + name);
						TNComponentConfig config = ACDLConfigGenerator.createDLSConfig(dls[i]);
						dlsConfigs.add(config);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			// Export the selected DLS
			try {
				if (ids != null && ids.length > 0) {
					IData[] dls = DLSOperations.queryRuleRole(null, null);
					if (dls != null && dls.length > 0) {
						for (int j = 0; j < dls.length; j++) {
							IDataCursor cDls = dls[j].getCursor();
							String ruleID = null;
							String ruleName = null;
							if (cDls.first("RuleID"))
								ruleID = (String) cDls.getValue();
							if (cDls.first("RuleName"))
								ruleName = (String) cDls.getValue();
							cDls.destroy();
							for (int k = 0; k < ids.length; k++) {
								// The break stops at the first matching id, so an id repeated in
								// ids still yields one file per record.
								if (ids[k].equalsIgnoreCase(ruleID)) {
									IData data = IDataFactory.create();
									Export.addVersion(data);
									IData[] dlsArr = new IData[1];
									dlsArr[0] = dls[j];
									ValuesEmulator.put(data, "dls", dlsArr);
									String name = "TN_DLS+" + ruleID + "+"
											+ filterSpecialChars(ruleName).replace(" ", "_") + ".xml";
									File newfile = new File(newDir, name);
									XML_CODER.writeToFile(newfile, data);
									fileList.add(newfile);
									nameList.add(fileName + File.separator + "dls" + File.separator + name);
									TNComponentConfig config = ACDLConfigGenerator.createDLSConfig(dlsArr[0]);
									dlsConfigs.add(config);
									break;
								}
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		if (configs == null) {
			if (dlsConfigs != null && dlsConfigs.size() > 0)
				configs = dlsConfigs;
		} else if (dlsConfigs != null && dlsConfigs.size() > 0)
			configs.addAll(dlsConfigs);
	}

	/**
	 * Exports functional permissions. Each record's Permission, FunctionalPrivilageID and Role
	 * fields build its file name and an instance record for createNonDependentConfigs.
	 */
	public static void addFP(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		Vector<IData> acdlData = new Vector<IData>();
		if (all) {
			// Export all Functional Permissions
			try {
				IData[] fps = FPOperations.queryRolePermissions(null, null);
				if (fps != null && fps.length > 0) {
					for (int i = 0; i < fps.length; i++) {
						IData data = IDataFactory.create();
						Export.addVersion(data);
						IData[] fpArr = new IData[1];
						fpArr[0] = fps[i];
						ValuesEmulator.put(data, "fp", fpArr);
						IDataCursor cFPs = fps[i].getCursor();
						String ruleID = null;
						String permission = null;
						String roleName = null;
						if (cFPs.first("Permission"))
							permission = (String) cFPs.getValue();
						if (cFPs.first("FunctionalPrivilageID"))
							ruleID = (String) cFPs.getValue();
						if (cFPs.first("Role"))
							roleName = (String) cFPs.getValue();
						cFPs.destroy();
						// The permission appears by the name
						// FunctionalPrivilegeSet.getPermissionName gives it, joined to the role.
						// For example, "View Docs" and role "Ops" give View_Docs_Ops after the id.
						String name = "TN_FP+"
								+ ruleID
								+ "+"
								+ ((filterSpecialChars(FunctionalPrivilegeSet.getPermissionName(permission)) + "_" + filterSpecialChars(roleName))
										.replace(" ", "_") + ".xml");
						File newfile = new File(newDir, name);
						XML_CODER.writeToFile(newfile, data);
						fileList.add(newfile);
						nameList.add(fileName + File.separator + "functionalpermission" + File.separator
								+ name);
						IData instanceData = IDataFactory.create();
						// The asset name holds the permission and the role, each Base64-encoded,
						// joined by an underscore. decodeAssetName splits on that underscore and
						// decodes each part.
						ValuesEmulator.put(instanceData, "id", getAsset("functionalpermission", ruleID,
								Base64.encodeUTF8(permission) + "_" + Base64.encodeUTF8(roleName)));
						ValuesEmulator.put(instanceData, "name", FunctionalPrivilegeSet
								.getPermissionName(permission)
								+ "_" + roleName);
						acdlData.add(instanceData);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			// Export the selected Functional Permissions
			try {
				if (ids != null && ids.length > 0) {
					IData[] fps = FPOperations.queryRolePermissions(null, null);
					if (fps != null && fps.length > 0) {
						for (int j = 0; j < fps.length; j++) {
							String ruleID = null;
							String permission = null;
							String roleName = null;
							IDataCursor cFPs = fps[j].getCursor();
							if (cFPs.first("Permission"))
								permission = (String) cFPs.getValue();
							if (cFPs.first("FunctionalPrivilageID"))
								ruleID = (String) cFPs.getValue();
							if (cFPs.first("Role"))
								roleName = (String) cFPs.getValue();
							cFPs.destroy();
							for (int k = 0; k < ids.length; k++) {
								// Matching is on the privilege id, case-insensitively, and the
								// break stops after the first match.
								if (ids[k].equalsIgnoreCase(ruleID)) {
									IData data = IDataFactory.create();
									Export.addVersion(data);
									IData[] fpArr = new IData[1];
									fpArr[0] = fps[j];
									ValuesEmulator.put(data, "fp", fpArr);
									String name = "TN_FP+"
											+ ruleID
											+ "+"
											+ ((filterSpecialChars(FunctionalPrivilegeSet
													.getPermissionName(permission))
													+ "_" + filterSpecialChars(roleName)).replace(" ", "_") + ".xml");
									File newfile = new File(newDir, name);
									XML_CODER.writeToFile(newfile, data);
									fileList.add(newfile);
									nameList.add(fileName + File.separator + "functionalpermission"
											+ File.separator + name);
									IData instanceData = IDataFactory.create();
									ValuesEmulator.put(instanceData, "id", getAsset(
											"functionalpermission", ruleID, Base64.encodeUTF8(permission)
													+ "_" + Base64.encodeUTF8(roleName)));
									ValuesEmulator.put(instanceData, "name", FunctionalPrivilegeSet
											.getPermissionName(permission)
											+ "_" + roleName);
									acdlData.add(instanceData);
									break;
								}
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		List<TNComponentConfig> fpConfigs = ACDLConfigGenerator.createNonDependentConfigs(
				acdlData, "functionalpermission");
		if (configs == null) {
			if (fpConfigs != null && fpConfigs.size() > 0)
				configs = fpConfigs;
		} else if (fpConfigs != null && fpConfigs.size() > 0)
			configs.addAll(fpConfigs);
	}

	/**
	 * Exports scheduled archival services, each with a config from createArchiveSvcsConfig.
	 */
	public static void addArchSvcs(String[] ids, boolean all, String fileName) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<String> nameList = new ArrayList<String>();
		List<TNComponentConfig> archSvcConfigs = new ArrayList<TNComponentConfig>();
		if (all) {
			// Export all Archival Schedules
			try {
				com.wm.app.tn.archive.ScheduledArchivalService[] archSvcs = com.wm.app.tn.db.ScheduledArchivalOperations.select();
				if (archSvcs != null) {
					for (int j = 0; j < archSvcs.length; j++) {
						// One schedule per exported file
						Vector<com.wm.app.tn.archive.ScheduledArchivalService> v = new Vector<com.wm.app.tn.archive.ScheduledArchivalService>();
						// Receiver, sender and document type display names are set to their raw
						// ids, each only when that id is present.
						if (archSvcs[j].getReceiverID() != null)
							archSvcs[j].setReceiverDisplayName(archSvcs[j].getReceiverID());
						if (archSvcs[j].getSenderID() != null)
							archSvcs[j].setSenderDisplayName(archSvcs[j].getSenderID());
						if (archSvcs[j].getDocTypeID() != null)
							archSvcs[j].setDocTypeDisplayName(archSvcs[j].getDocTypeID());
						v.add(archSvcs[j]);
						IData data = IDataFactory.create();
						Export.addVersion(data);
						ValuesEmulator.put(data, "archSvcs", v);
						// The file name uses only the cleaned schedule name.
						String name = "TN_ArchivalSvc+"
								+ filterSpecialChars(archSvcs[j].getName()).replace(" ", "_") + ".xml";
						File newfile = new File(newDir, name);
						XML_CODER.writeToFile(newfile, data);
						fileList.add(newfile);
						nameList.add(fileName + File.separator + "archiveschedule" + File.separator
								+ name);
						TNComponentConfig config = ACDLConfigGenerator.createArchiveSvcsConfig(archSvcs[j]);
						archSvcConfigs.add(config);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			try {
				if (ids != null && ids.length > 0) {
					for (int k = 0; k < ids.length; k++) {
						Vector<com.wm.app.tn.archive.ScheduledArchivalService> v = new Vector<com.wm.app.tn.archive.ScheduledArchivalService>();
						// Selected schedules are looked up by name, and only the first result of
						// each lookup is exported.
						com.wm.app.tn.archive.ScheduledArchivalService[] archSvcs = com.wm.app.tn.db.ScheduledArchivalOperations.queryByName(ids[k]);
						if (archSvcs != null && archSvcs.length > 0 && archSvcs[0] != null) {
							if (archSvcs[0].getReceiverID() != null)
								archSvcs[0].setReceiverDisplayName(archSvcs[0].getReceiverID());
							if (archSvcs[0].getSenderID() != null)
								archSvcs[0].setSenderDisplayName(archSvcs[0].getSenderID());
							if (archSvcs[0].getDocTypeID() != null)
								archSvcs[0].setDocTypeDisplayName(archSvcs[0].getDocTypeID());
							v.add(archSvcs[0]);
							IData data = IDataFactory.create();
							Export.addVersion(data);
							ValuesEmulator.put(data, "archSvcs", v);
							String name = "TN_ArchivalSvc+"
									+ filterSpecialChars(archSvcs[0].getName()).replace(" ", "_")
									+ ".xml";
							File newfile = new File(newDir, name);
							XML_CODER.writeToFile(newfile, data);
							fileList.add(newfile);
							nameList.add(fileName + File.separator + "archiveschedule"
									+ File.separator + name);
							TNComponentConfig config = ACDLConfigGenerator.createArchiveSvcsConfig(archSvcs[0]);
							archSvcConfigs.add(config);
						}
					}

				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addToList(fileList, nameList);
		if (configs == null) {
			if (archSvcConfigs != null && archSvcConfigs.size() > 0)
				configs = archSvcConfigs;
		} else if (archSvcConfigs != null && archSvcConfigs.size() > 0)
			configs.addAll(archSvcConfigs);
	}

	/**
	 * Writes every collected file into the zip, overwriting any existing content, and deletes each
	 * source after it has been copied. If nothing was collected, file is still null and the zip
	 * is written with no entries.
	 */
	private static File addToZip(File zipFile) throws java.io.IOException {
		// Entries are deflated and copied in 2048-byte chunks through one reused buffer.
		int buffer_size = 2048;
		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
		try {
			zos.setMethod(ZipOutputStream.DEFLATED);
			byte[] data = new byte[buffer_size];
			// Entries follow the order in which the add methods registered their files.
			for (int i = 0; file != null && i < file.length; i++) {
				FileInputStream fis = new FileInputStream(file[i]);
				BufferedInputStream bis = new BufferedInputStream(fis, buffer_size);
				ZipEntry entry = new ZipEntry(names[i]);
				zos.putNextEntry(entry);
				try {
					int bytesRead;
					while ((bytesRead = bis.read(data, 0, buffer_size)) != -1) {
						zos.write(data, 0, bytesRead);
					}
					zos.flush();
				} finally {
					if (fis != null) {
						fis.close();
					}
					if (bis != null) {
						bis.close();
					}
				}
				// Finished writing zip entry, try to delete the original file
				file[i].delete();
			}
		} finally {
			if (zos != null) {
				zos.close();
			}
			// Try to delete temp folder which contains the ACDL, binary
			// configs and security information
			try {
				// File.delete removes a directory only when it is empty, so any leftover file
				// keeps the folder in place. Failures here are ignored.
				newDir.delete();
			} catch (Exception e) {
			}
		}
		return zipFile;
	}

	/**
	 * Appends a batch to the parallel file and names arrays by copying them into new arrays sized
	 * to fit. For example, 3 existing entries and 2 new ones give arrays of 5, with the batch at
	 * indices 3 and 4.
	 */
	private static void addToList(ArrayList<File> fileList, ArrayList<String> nameList) {
		// A null or empty batch changes nothing.
		if (fileList != null && nameList != null && !fileList.isEmpty() && !nameList.isEmpty()) {
			int num = fileList.size();
			// Both arrays are null after a reset, so the first batch creates them directly.
			if (file == null && names == null) {
				file = new File[num];
				names = new String[num];
				for (int i = 0; i < num; i++) {
					file[i] = fileList.get(i);
					names[i] = nameList.get(i);
				}
			} else {
				int oldNum = file.length;
				File[] newFiles = new File[oldNum + num];
				String[] newNames = new String[oldNum + num];
				for (int k = 0; k < oldNum; k++) {
					newFiles[k] = file[k];
					newNames[k] = names[k];
				}
				file = newFiles;
				names = newNames;
				for (int i = oldNum, k = 0; i < oldNum + num; i++, k++) {
					file[i] = fileList.get(k);
					names[i] = nameList.get(k);
				}
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. The base gets a trailing separator so that /data/exp is not counted as inside
	 * /data/ex, and the base folder itself never counts as within.
	 */
	private static boolean isWithin(File base, File target) throws java.io.IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Turns every character other than an ASCII letter, digit or space into an underscore and
	 * collapses runs of underscores to one. Spaces survive, and callers replace them afterwards.
	 * For example, "a--b.c" gives "a_b_c", and "Doc.Type 1" gives "Doc_Type 1".
	 */
	public static String filterSpecialChars(String name) {
		return name.replaceAll("[^\\dA-Za-z ]", "_").replaceAll("_+", "_");
	}

	/**
	 * Delegates to Export and returns its result, which callers use in place of the profile they
	 * passed in.
	 */
	private static com.wm.app.tn.profile.Profile addDeliveryServicesInfo(com.wm.app.tn.profile.Profile profile) {
		return Export.addDeliveryServicesInfo(profile);
	}

	/**
	 * Joins type, id and name with dots and no escaping, e.g. ("fieldgroup", "4", "X") gives
	 * "fieldgroup.4.X".
	 */
	public static String getAsset(String assetType, String assetId, String assetName) {
		String asset = assetType.concat(".").concat(assetId).concat(".").concat(assetName);
		return asset;
	}

	/**
	 * Splits on underscores and Base64-decodes each part separately, reversing how addFP joins the
	 * permission and role. A name with no underscore yields a one-element array.
	 */
	public static String[] decodeAssetName(String assetName) {
		String[] asset = assetName.split("_");
		for (int cnt = 0; cnt < asset.length; cnt++) {
			asset[cnt] = Base64.decodeUTF8(asset[cnt]);
		}
		return asset;
	}
}
