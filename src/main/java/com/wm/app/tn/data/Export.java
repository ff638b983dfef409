/*
 * Exports Trading Networks assets, either as an encoded data file packed into a zip on disk or as
 * a generated ACDL solution archive. main gets an options map from processArgs, using either an
 * XML options file or command-line flags. It then initializes the database and the stores that the
 * selected asset types need through initTN, and hands the map to exportData, which routes to
 * handleACDLData or handleExportData. The map keys shared by these steps are all, acdl,
 * exportType, assets, exportFileName and zipFileDir. The two public handlers return an IData with
 * exportFilePath on success and errorMessages on failure instead of throwing, so they can also be
 * called directly with printing off.
 */
package com.wm.app.tn.data;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.tn.cache.EHCacheManager;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Embedded;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.ACDLGenerator;
import com.wm.app.tn.portal.ExportImport;
import com.wm.app.tn.portal.PortalUtils;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Export {

	/**
	 * Coders shared by every handleExportData call; XML is used only when the type is "xml", and
	 * every other type, including null, gets the binary coder.
	 */
	static final IDataBinCoder BIN_CODER = new IDataBinCoder();
	static final IDataXMLCoder XML_CODER = new IDataXMLCoder();

	public static void main(String args[]) throws Exception {
		try {
			// processArgs returns null after printing help whenever the arguments are unusable,
			// and it checks for at least three arguments before args[0] is read below.
			Map options = processArgs(args);
			if (options == null) {
				print("Export terminated....");
			} else {
				// args[0] serves as the base directory for the cache manager and for initTN.
				EHCacheManager.enableExportUtil(true, args[0]);
				initTN(args[0], options);
				exportData(options, true);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			print("Export terminated....");
		}
	}

	/**
	 * Turns the options map into typed settings and starts exactly one export path; every failure
	 * is caught and printed here, and the print flag only decides whether progress lines and stack
	 * traces appear.
	 */
	private static void exportData(Map options, boolean print) {
		String exportAll = null;
		String acdlAll = null;
		String acdlVersion = null;
		String exportFileName = null;
		String zipFileDir = null;
		String type = null;
		IData exportFilter[] = null;
		boolean all = false;
		boolean acdl = false;
		String[] errors = null;
		
		try {
			exportAll = (String)options.get("all");
			acdlAll = (String)options.get("acdl");
			type = (String)options.get("exportType");
			// A blank type is left as it is, so handleExportData falls through to binary encoding
			// because the value is not "xml".
			if (type != null && !type.trim().equalsIgnoreCase("")) {
				type = type.trim();
			}
			exportFilter = (IData [])options.get("assets");
			exportFileName = (String)options.get("exportFileName");
			zipFileDir = (String)options.get("zipFileDir");
			// Without -zipdir or a zipFileDir option, the zip goes to the JVM working directory.
			if (zipFileDir == null) {
				zipFileDir = System.getProperty("user.dir");
			}
			// Only "true", trimmed and in any case, switches these flags on; any other value or a
			// missing key leaves them false.
			if (exportAll != null && exportAll.trim().equalsIgnoreCase("true")) {
				all = true;
			}
			if (acdlAll != null && acdlAll.trim().equalsIgnoreCase("true")) {
				acdl = true;
			}
			if (acdl) {
				com.wm.app.b2b.server.Package p = PackageManager.getPackage("WmTN");
				if (p != null) {
					acdlVersion = p.getVersion();
				}
				// Falls back to the fixed version string when the WmTN package is not found or
				// reports a blank version.
				if (acdlVersion == null) {
					acdlVersion = "8.2.1.0";
				} else if (acdlVersion.trim().equalsIgnoreCase("")){
					acdlVersion = "8.2.1.0";
				} else {
					//From the version 1 , 1 , 1 , 1 , 1, we should pick 1 , 1 , 1 , 1  
					String[]versions = acdlVersion.split("\\.");
					if (versions != null && versions.length ==5) {
						acdlVersion = versions[0]+"."+versions[1]+"."+versions[2]+"."+versions[3];
					}
				}
				if (print) {
					print("Started generating TN sources ...");
				}
				// zipFileDir is passed in the exportFilePath position, so the ACDL archive is
				// written to the same directory a regular export would use.
				handleACDLData(exportFilter, all, zipFileDir, exportFileName, acdlVersion, true);
			} else {
				if (print) {
					print("Started exporting TN assets using the following options:");
					print("\tExport File Name : "+ exportFileName);
					print("\tExport Zip file directory : "+ zipFileDir);
					print("\tExport All Assets Option : "+ all);
				}
				// This call and the ACDL call above return an IData that is not read here, so
				// failures reported through errorMessages do not reach the console.
				handleExportData(exportFilter, all, type, exportFileName, zipFileDir, true);				
			}
		} catch (Throwable t) {
			if (print) {
				t.printStackTrace();
			}
			String error = SystemLog2.clientFormat(0, 0x900, t.getLocalizedMessage());
			print("Export terminated...");
			print(error);
		} 
	}

	/**
	 * Gets the profile store and opens the embedded database from the given path before loading
	 * any caches, because the cache fills below read from that connection.
	 */
	private static void initTN(String fileName, Map options) throws Exception {
		ProfileStore.quietGetProfileStore();
		print("*** initializing DB connection");
		Embedded.init(new File(fileName));
		boolean exportAll = false;
		boolean exportDocTypes = false;
		boolean exportAttributes = false;
		boolean exportProcRules = false;
		boolean exportPartners = false;
		// Trimmed, case-insensitive match on "true", the same test exportData applies.
		String allOption = (String)options.get("all");
		exportAll = allOption != null && allOption.trim().equalsIgnoreCase("true");
		if (!exportAll) {
			// With no assets key and no all flag, none of the optional caches below are loaded.
			IData[] exportFilter = (IData [])options.get("assets");
			// go thru and find out which of the caches we need to initialize.
			if (exportFilter != null) {
				for (IData assetFilter : exportFilter) {
					String assetType = ValuesEmulator.getString(assetFilter, "assetType");
					// Only these four asset types pick a cache; types such as queue, tpa or
					// security set no flag and load nothing extra here.
					if ("documentattribute".equals(assetType)) {
						exportAttributes = true;
					} else if ("documenttype".equals(assetType)) {
						exportDocTypes = true;
					} else  if ("processingrule".equals(assetType)) {
						exportProcRules = true;
					} else if ("partner".equals(assetType)) {
						exportPartners = true;
					}
				}
			}
		}
		
		// Exporting document types also fills the attribute cache, so that one condition covers
		// both attributes and types.
		if (exportAll || exportAttributes || exportDocTypes) {
			// check if we are asked to export attributes/doc types
			BizDocAttributeStore.fillCache(true);
		}
		if (exportAll || exportDocTypes) {
			BizDocTypeStore.fillCache(true);
		}
		if (exportAll || exportProcRules) {
			RoutingRuleStore.load();
		}
		// Partner exports refresh both the profile summaries and the ID map.
		if (exportAll || exportPartners) {
			ProfileStore.refreshSummaries();
			ProfileStore.refreshIDMap();
		}
	}

	/**
	 * Example: "dir -f TNExport.xml" goes to file parsing, while "dir -xml out -types" goes to
	 * flag parsing; anything with fewer than three arguments only prints help.
	 */
	private static Map processArgs(String[] args) throws Exception {
		Map options = null;
		if(args.length < 3) {		
			printCommandLineHelp();
			return null;
		}
		if ("-f".equals(args[1]) || "-file".equals(args[1])) {
			options = getOptionsFromFile(args);
		} else {
			options = getCommandLineOptions(args);
		}
		return options;
	}

	private static Map getOptionsFromFile(String[] args) throws Exception{
		HashMap options = new HashMap();
		String fileName = null;
		// The condition repeats processArgs' dispatch test, so fileName is always set when called
		// from there.
		if ("-f".equals(args[1]) || "-file".equals(args[1])) {
			fileName = args[2];
			// A bare name with no separator is looked up under the server's WmTN bin folder:
			// "TNExport.xml" becomes args[0] + "/packages/WmTN/bin/TNExport.xml".
			if (fileName.indexOf(File.separatorChar) == -1) {
				fileName = args[0] + "/packages/WmTN/bin/" + fileName;
			}
			print("Options file name :" +fileName);
		}
		File optionsFile = new File(fileName);
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities in the options file
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(optionsFile);
		if (doc != null) {
			Element root = doc.getRootElement();
			List<Element> optionElements = root.getChildren("option");
			// Each option element maps its name attribute to its text; if a name repeats, the
			// later element wins.
			for (Element option : optionElements) {
				options.put(option.getAttributeValue("name"), option.getValue());
			}
			List<Element> assetOptions = root.getChildren("asset");
			if (assetOptions != null) {
				// One filter is built per asset element; a missing type or a missing or empty ids
				// list makes the whole parse return null, which main reports as a terminated
				// export.
				IData assets[] = new IData[assetOptions.size()];
				for (int i=0; i<assetOptions.size(); i++) {
					Element assetOption = assetOptions.get(i);
					assets[i] = IDataFactory.create();
					String assetType = assetOption.getAttributeValue("type");
					if (assetType == null) {
						print("'type' attribute is not specified for 'asset' element. 'type' is mandatory.");
						return null;
					} else {
						ValuesEmulator.put(assets[i], "assetType", assetType);
					}
					// Here "true" is matched exactly and is case-sensitive, unlike the all option,
					// which is trimmed and case-insensitive.
					if ("true".equals(assetOption.getAttributeValue("all"))) {
						ValuesEmulator.put(assets[i], "all", "true");
					} else { // get list of IDs.
						Element id = assetOption.getChild("ids");
						if (id == null) {
							print("'ids' element for the asset +'" + assetType + "' is empty or not speicfied.");
							print("Specify either ids or export all option for the asset type.");
							return null;
						}
						List<Element> idValues = id.getChildren("value");
						if (idValues == null || idValues.size() == 0) {
							print("'ids' element for the asset +'" + assetType + "' is empty or not specified.");
							print("Specify either ids or export all option for the asset type.");
							return null;
						}
						// The text of each value element under ids is copied in document order
						// into the filter's ids array.
						String[] ids = new String[idValues.size()];
						for (int j=0; j<ids.length; j++) {
							ids[j] = idValues.get(j).getValue();
						}
						ValuesEmulator.put(assets[i], "ids", ids);
					}
				}
				options.put("assets", assets);
			}
		}	
		return options;
	}

	/**
	 * Expects args[0] as the server directory, args[1] as -bin or -xml, args[2] as the output
	 * name, an optional -zipdir with its directory, and then asset flags.
	 */
	private static Map getCommandLineOptions(String[] args) {
		Map options = new HashMap();

		int currentIndex = 0;
		
		//Get the output file type and the file name
		if (args.length < 4) {
			print("Invalid command line options.");
			printCommandLineHelp();
			return null;
		}	
		if (I18NUtil.isEqualIgnoreCase(args[1], "-bin")) {
			options.put("exportType", "bin");
		} else if (I18NUtil.isEqualIgnoreCase(args[1], "-xml")) {
			options.put("exportType", "xml");
		} else {
			print("Invalid command line options.");
			printCommandLineHelp();
			return null;		
		}
		options.put("exportFileName", args[2]);
		currentIndex = 3;
		
		//Get the zip file directory
		if (I18NUtil.isEqualIgnoreCase(args[3], "-zipdir")) {
			// -zipdir needs its directory argument; with exactly five arguments, the asset loop
			// that follows has nothing to read.
			if (args.length < 5) {
				print("Invalid command line options.");
				printCommandLineHelp();
				return null;
			}
			options.put("zipFileDir", args[4]);
			currentIndex = 5;
		}
		
		List<IData> assets = new ArrayList<IData>();
		String assetType = null;
		// assetType is reset on each pass so a flag that adds filters itself, or sets acdl, does
		// not add the previous flag's filter again; repeating a flag adds a duplicate filter.
		for (int i=currentIndex; i<args.length; i++) {			
			assetType = null;
			if (I18NUtil.isEqualIgnoreCase(args[i], "-acdl")) {
				options.put("acdl", "true");
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-attribs")) {
				assetType = "documentattribute";
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-types")) {
				assetType = "documenttype";
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-rules")) {
				assetType = "processingrule";
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-profiles")) {
				assetType = "partner";
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-extflds")) {
				assetType = "extendedfield";
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-flddefs")) {
				// -flddefs and -lkup each expand into several asset types, added directly as
				// separate filters.
				assets.add(createAssetFilter("fieldgroup"));
				assets.add(createAssetFilter("fielddefinition"));
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-lkup")) {
				assets.add(createAssetFilter("externalidtype"));
				assets.add(createAssetFilter("contacttype"));
				assets.add(createAssetFilter("binarytype"));
				assets.add(createAssetFilter("profilegroup"));
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-queues")) {
				assetType = "queue";
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-tpas")) {
				assetType = "tpa";
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-securityData")) {
				assetType = "security";
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-dls")) {
				assetType = "dls";
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-fp")) {
				assetType = "functionalpermission";
			} else if (I18NUtil.isEqualIgnoreCase(args[i], "-archiveSvcs")) {
				assetType = "archiveschedule";
			} else if (I18NUtil.isEqual(args[i], "-all")) {
				options.put("all", "true");
				break;
			} else {
				print("Invalid command line option :" +args[i]);
				printCommandLineHelp();
				return null;				
			}
			if (assetType != null) {
				assets.add(createAssetFilter(assetType));
			}
		}
		
		// When all is set, the collected filters are dropped; when no asset flag was given, no
		// assets key is stored at all.
		if (options.get("all") == null) {			
			if (assets != null && assets.size() > 0) {
				options.put("assets", assets.toArray(new IData[0]));
			}
		}
		return options;
	}

	/**
	 * Builds the same filter shape that the options file produces for an asset element with
	 * all="true".
	 */
	private static IData createAssetFilter(String assetType) {
		IData assetData = IDataFactory.create();
		ValuesEmulator.put(assetData, "assetType", assetType);
		ValuesEmulator.put(assetData, "all", "true");
		return assetData;
	}

	private static void printCommandLineHelp() {
		System.err.println("\nUsage: tnexport OUTFILE ZIPDIR OPTIONS\n       OR\n       tnexport OPTIONSFILE\n\n  OUTFILE is one of the following:\n    -bin <binfile> (exports to binary file)\n    -xml <xmlfile> (exports to xml file)\n\n  ZIPDIR (optional) is:\n    -zipdir <zipfile directory> (directory to copy the zip file created)\n\n  OPTIONS is one or more of the follwing:\n    -acdl (Generate ACDL file)\n    -attribs (export BizDocAttributes)\n    -types (export BizDocTypes)\n    -rules (export ProcessingRules)\n    -profiles (export partner profiles)\n    -extflds (export partner profile fields)\n    -flddefs (export partner profile field defs)\n    -lkup (export partner lookup tables)\n    -queues (export delivery queues)\n    -tpas (export TPAs)\n    -securityData (export certificate data)\n    -dls (export Data Permissions data)\n    -fp (export General Functional Permissions data)\n    -archiveSvcs (export Archive Scheduled Services data)\n    -all (all of the above)\n\n  OPTIONSFILE (optional) is:\n    -file <options file> (xml file that contains the export options.\n                          For a sample file, refer to TNExport.xml located\n                          in Integration Server directory/packages/WmTN/bin)\n");
		System.err.println();
	}

	private static void print(String msg) {
		System.err.println(msg);
	}

	/**
	 * Example: appendString({"a"}, "b") returns {"a","b"}; a null list gives a one-element array
	 * even when s is null, while a null s with an existing list returns that list unchanged.
	 */
	public static String[] appendString(String[] sList, String s) {
		if (sList == null) {
			String[] outList = new String[1];
			outList[0] = s;
			return outList;
		}
		if (s == null) {
			return sList;
		}
		String[] outList = new String[sList.length+1];
		System.arraycopy(sList, 0, outList, 0, sList.length);
		outList[sList.length] = s;
		return outList;
	}

	/**
	 * Quiet overload for service callers: no zip directory is passed and nothing is printed.
	 */
	public static IData handleExportData(IData[] exportFilter, boolean all, String type, String exportFileName) {
		return handleExportData(exportFilter, all, type, exportFileName, null, false);
	}
	
	/**
	 * Gathers the asset data, encodes it as XML or binary, names the entry with a matching
	 * extension, and zips it. The result holds exportFilePath on success and always holds
	 * errorMessages, which is null when nothing failed.
	 */
	public static IData handleExportData(IData[] exportFilter, boolean all, String type, String exportFileName, String zipFileDir, boolean print) {
		
		IData output = null;
		IDataCursor outputCur = null;
		String[] errors = null;
		try {
			output = IDataFactory.create();
			outputCur = output.getCursor();
			IData data = ExportImport.exportData(exportFilter, all, type, print);
			byte[] exportBytes = null;
			// When no data comes back, exportBytes stays null and is still passed to the zip step.
			if (data != null) {
				if (type != null && type.trim().equalsIgnoreCase("xml")) {
					exportBytes = XML_CODER.encodeToBytes(data);
				} else {
					exportBytes = BIN_CODER.encodeToBytes(data);
				}
			}
			
			// A null or blank name becomes "export" whichever type was chosen.
			if (exportFileName == null || exportFileName.trim().equalsIgnoreCase("")) {
				if (type != null && type.trim().equalsIgnoreCase("xml")) {
					exportFileName = "export";
				} else {
					exportFileName = "export";
				}
			}
			
			// The extension is always appended: "out" with type xml becomes "out.xml", and
			// "out.xml" becomes "out.xml.xml".
			if (type != null && type.trim().equalsIgnoreCase("xml")) {
				exportFileName = exportFileName + ".xml";
			} else {
				exportFileName = exportFileName + ".bin";
			}
			File zipFile = PortalUtils.createExportBytesZipFile(exportBytes, exportFileName, zipFileDir, true);
			if (print) {
				print("Creating the zip file : " +zipFile.getCanonicalPath());
			}
			if (zipFile != null) {
				outputCur.insertAfter("exportFilePath", zipFile.getCanonicalPath());
			}
		} catch (Throwable t) {
			if (print) {
				t.printStackTrace();
			}
			// The localized message is formatted for the client and collected, so a failure is
			// reported in the returned IData instead of being thrown.
			String error = SystemLog2.clientFormat(0, 0x900, t.getLocalizedMessage());
			errors = appendString(errors, error);
		} finally {
			// errorMessages is written in both branches, so callers can always look the key up.
			if (errors != null && errors.length > 0) {
				outputCur.insertAfter("errorMessages", errors);
			} else {
				outputCur.insertAfter("errorMessages", null);
			}
			if (outputCur != null) {
				outputCur.destroy();
			}
		}
		return output;
	}
	
	/**
	 * Quiet overload: the output path is null and nothing is printed.
	 */
	public static IData handleACDLData(IData[] exportFilter, boolean all, String exportFileName, String acdlVersion) {
		return handleACDLData(exportFilter, all, null, exportFileName, acdlVersion, false);
	}
	
	/**
	 * Same result contract as handleExportData: exportFilePath only when the generator returns a
	 * file, and errorMessages always present.
	 */
	public static IData handleACDLData(IData[] exportFilter, boolean all, String exportFilePath, String exportFileName, String acdlVersion, boolean print) {
		IData output = null;
		IDataCursor outputCur = null;
		String[] errors = null;

		try {
			output = IDataFactory.create();
			outputCur = output.getCursor();
			
			// A null or blank name defaults to "TNSolution".
			if (exportFileName == null || exportFileName.trim().equalsIgnoreCase("")) {
				exportFileName = "TNSolution";
			}
			File zipFile = ACDLGenerator.generateACDL(exportFilter, exportFilePath, exportFileName, all, acdlVersion);
			if (zipFile != null) {
				outputCur.insertAfter("exportFilePath", zipFile.getCanonicalPath());
			}
		} catch (Throwable t) {
			if (print) {
				t.printStackTrace();
			}
			// Failures are formatted and returned in errorMessages rather than thrown, the same as
			// in the regular export handler.
			String error = SystemLog2.clientFormat(0, 0x900, t.getLocalizedMessage());
			errors = appendString(errors, error);
		} finally {
			if (errors != null && errors.length > 0) {
				outputCur.insertAfter("errorMessages", errors);
			} else {
				outputCur.insertAfter("errorMessages", null);
			}
			if (outputCur != null) {
				outputCur.destroy();
			}
		}
		return output;
	}

}
