/*
 * Builds a reduced Trading Networks composite from a full ACDL descriptor and its binary data
 * file, keeping only the requested component ids. createPartialComposite parses the ACDL into a
 * TNCompositeConfig and decodes the binary into IData. processData then copies the matching
 * components into a new composite and groups their ids by type. Those id groups drive AssetManager
 * filter calls that fill the partial IData. Both results are written as .bin and .acdl files in a
 * TN_Partial folder next to the full ACDL. The resulting File handles are kept in fields for the
 * getters and for cleanup, which acts only once creation has set them.
 */
package com.wm.app.tn.acdl.repository;

import com.webmethods.deployer.common.acdl.AcdlException;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.webmethods.deployer.common.acdl.PartialComposite;
import com.wm.app.tn.acdl.ACDLException;
import com.wm.app.tn.acdl.TNComponentConfig;
import com.wm.app.tn.acdl.TNCompositeConfig;
import com.wm.app.tn.data.AssetManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Base64;
import com.wm.util.coder.IDataBinCoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class TNPartialComposite implements PartialComposite {
	
	/**
	 * Stay null until createPartialComposite has written both files; cleanup deletes whatever
	 * these point to.
	 */
	File partialAcdl = null;
	File partialBin = null;

	public boolean createPartialComposite(File fullAcdlFile, File fullBinFile, List<String> requestedAssets)
			throws AcdlException {

		// Only ever returned as true, because every failure path throws AcdlException instead.
		boolean result = true;
		String partialCompositeFileName = generateTNPartialCompositeFileName(fullAcdlFile);

		File partialAcdlFile = null;
		File partialBinFile = null;

		InputStream fullBinInputStream = null;
		InputStream fullAcdlInputStream = null;
		IData srcData = null;
		// Starts empty and is filled in place by processData through the AssetManager filters.
		IData partialData = IDataFactory.create();

		InputStream partialBinInputStream = null;
		byte[] partialByteArray = null;


		try {
			fullAcdlInputStream = new BufferedInputStream(new FileInputStream(fullAcdlFile));
			fullBinInputStream = new BufferedInputStream(new FileInputStream(fullBinFile));

			// Parsed with external entity resolution disabled; a malformed descriptor surfaces as
			// JDOMException and is rethrown as AcdlException.
			Element root = getDocumentElement(fullAcdlInputStream);
			/*
			 * construct the CompositeConfig object out of the ACDL root element
			 */
			TNCompositeConfig fullComposite = new TNCompositeConfig(root);

			IDataBinCoder coder = new IDataBinCoder();
			srcData = coder.decode(fullBinInputStream);

			/* Now prepare the composite based on the assets we received */
			TNCompositeConfig newComposite = new TNCompositeConfig(fullComposite.getName());
			newComposite.setVersion(fullComposite.getVersion());
			// Mutates newComposite and partialData in place rather than returning new objects.
			processData(fullComposite, requestedAssets, srcData, partialData, newComposite);

			IDataBinCoder xcoder = new IDataBinCoder();
			partialByteArray = xcoder.encodeToBytes(partialData);

			// input stream for partial composite
			partialBinInputStream = new ByteArrayInputStream(partialByteArray);
			// Written to a path such as dir/TN_Partial/Orders_Partial_<millis>.bin, using the
			// prefix computed at the start of the method.
			partialBinFile = new File(partialCompositeFileName + ".bin");
			FileOutputStream fos = new FileOutputStream(partialBinFile);
			byte[] content = new byte[partialBinInputStream.available()];
			partialBinInputStream.read(content);
			fos.write(content);
			fos.flush();
			fos.close();
			
			partialAcdlFile = new File(partialCompositeFileName + ".acdl");
			FileOutputStream fosAcdl = new FileOutputStream(partialAcdlFile);
			// The descriptor is serialized from the new composite, so it lists only the components
			// processData added.
			byte[] contentAcdl = newComposite.getXMLAsStream().toByteArray();

			partialBinInputStream.read(contentAcdl);
			fosAcdl.write(contentAcdl);
			fosAcdl.flush();
			fosAcdl.close();
			
			// Assigned only after both writes succeed, so a failure leaves the fields as they
			// were.
			partialBin = partialBinFile;
			partialAcdl = partialAcdlFile;
		

		} catch (FileNotFoundException e) {
			result = false;
			throw new AcdlException("Unable to Access file on HDD", e);
		} catch (IOException ioe) {
			result = false;
			throw new AcdlException("Unable to Read/Write files on HDD", ioe);
		} catch (JDOMException e) {
			result = false;
			throw new AcdlException("Unable to Parse the full ACDL file while creating partial ACDL for Trading Networks", e);
		} catch (ACDLException e) {
			result = false;
			throw new AcdlException(e);
		} 
		finally {
			// Closes only the two input streams opened on the full files. An IOException here is
			// thrown from finally and replaces any exception already propagating.
			try {
				if (fullAcdlInputStream != null) {
					fullAcdlInputStream.close();
				}
				if (fullBinInputStream != null) {
					fullBinInputStream.close();
				}
			} catch (IOException e) {
				throw new AcdlException(e);
			}
		}

		return result;
	}
	
	public File getPartialAcdl() {
		return partialAcdl;
	}
	
	public File getPartialBinary() {
		return partialBin;
	}

	/**
	 * setPatchId and setReplace ignore their arguments, isReplace always reports false, and
	 * getReportMessages returns null, so callers must handle a null list.
	 */
	public void setPatchId(String patchId) {
	}

	public void setReplace(boolean replace) {
	}

	public boolean isReplace() {
		return false;
	}

	public List<AcdlReportMessage> getReportMessages() {
		return null;
	}

	/**
	 * Deletes the partial ACDL and binary, then their parent TN_Partial folder, preferring the
	 * ACDL's parent when both are set. File.delete removes a directory only when it is empty, so
	 * the folder survives if other partial files remain. The returned flag is the outcome of the
	 * last delete attempted.
	 */
	public boolean cleanup() {
		boolean isCleanupDone = true;
		File parentFolder = null;
		if (partialAcdl != null) {
			parentFolder = partialAcdl.getParentFile();
			isCleanupDone = partialAcdl.delete();
		}
		if (partialBin != null) {
			if (parentFolder == null) {
				parentFolder = partialBin.getParentFile();
			}
			isCleanupDone = partialBin.delete();
		}
		if (parentFolder != null) {
			isCleanupDone = parentFolder.delete();
		}

		return isCleanupDone;
	}

	/**
	 * Generates the path prefix for the partial composite files inside the TN_Partial folder
	 * 
	 * @param fullAcdlFile
	 * @return partial composite file name String
	 */
	private static String generateTNPartialCompositeFileName(File fullAcdlFile) {
		// The TN_Partial folder is created beside the full ACDL. mkdir's result is not checked, so
		// an existing folder is reused. The prefix is the file name up to its first dot, e.g.
		// dir/Orders.acdl gives dir/TN_Partial/Orders_Partial_<millis>; my.comp.acdl gives prefix
		// my. Two calls within the same millisecond for the same name yield the same prefix.
		String parentFilePath = fullAcdlFile.getParent();
		File tn_partial_folder = new File(parentFilePath + File.separator + "TN_Partial");
		tn_partial_folder.mkdir();
		String randomSuffix = new String("" + System.currentTimeMillis());
		String fileName_prefix = fullAcdlFile.getName();
		String[] splitStrings = fileName_prefix.split("\\.");
		fileName_prefix = splitStrings[0];
		String partialFileName = tn_partial_folder + File.separator + fileName_prefix + "_Partial_" + randomSuffix;
		return partialFileName;
	}

	/**
	 * Gets the ACDL file as an input stream, parses it and returns the document element.
	 * 
	 * @return the document element
	 * @throws JDOMException
	 * @throws IOException
	 */
	private static Element getDocumentElement(InputStream stream) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities from the ACDL file
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document d = builder.build(stream);
		return d.getRootElement();
	}

	/*
	 * Map this in a hashmap which can be retrieved when the asset to be added is received
	 */
	private static Map getKeyMap(TNCompositeConfig full_composite) {
		// Keyed by component id. If two components share an id, the later one in the list replaces
		// the earlier one.
		Map keyMap = new HashMap();
		List<TNComponentConfig> componentsList = full_composite.getComponents();

		for (TNComponentConfig component : componentsList) {
			keyMap.put(component.getId(), component);
		}
		return keyMap;
	}

	/**
	 * Walks every component of the full composite. Each one whose id is in requestedAssets is
	 * added to new_composite, and its TN id is collected into a list for its type. Each non-null
	 * list is then passed, with srcData and dstData, to the matching AssetManager filter. Ids in
	 * requestedAssets that no component carries are silently ignored.
	 */
	private void processData(TNCompositeConfig full_composite, List<String> requestedAssets, IData srcData, IData dstData,
			TNCompositeConfig new_composite) {
		List<String> docTypeList = null;
		List<String> attribList = null;
		List<String> procRulesList = null;
		List<String> partnerList = null;
		List<String> fieldGrpList = null;
		List<String> fieldDefList = null;
		List<String> externalIdList = null;
		List<String> contactTypeList = null;
		List<String> fileTypeList = null;
		List<String> profileGrpList = null;
		List<String> queueList = null;
		List<String> tpaList = null;
		List<String> dlsList = null;
		List<String> fpList = null;
		List<String> archSchedList = null;
		List<String> extendedFieldList = null;

		/* create the new Composite */
		if (new_composite == null) {
			new_composite = new TNCompositeConfig(full_composite.getName());
			new_composite.setVersion(full_composite.getVersion());
		}
		Map keyMap = getKeyMap(full_composite);
		Set keySet = keyMap.keySet();
		Iterator iterator = keySet.iterator();
		// HashMap iteration order is unspecified, so components are added to new_composite in hash
		// order rather than their order in the full ACDL.
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			TNComponentConfig component = (TNComponentConfig) keyMap.get(key);

			// Membership test is a linear scan of the request list for every component.
			if (requestedAssets.contains(key)) {
				new_composite.addComponent(component);
				String component_type = component.getType();
				// A component with no type is still added to the composite but contributes no data
				// filtering.
				if (component_type == null) {
					continue;
				}
				// Type strings must match exactly, including case. A component of an unlisted type
				// is added to the composite, but no data is filtered for it.
				if (component_type.equals("documenttype")) {
					if (docTypeList == null) {
						docTypeList = new ArrayList<String>();
					}
					docTypeList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("documentattribute")) {
					if (attribList == null) {
						attribList = new ArrayList<String>();
					}
					attribList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("processingrule")) {
					if (procRulesList == null) {
						procRulesList = new ArrayList<String>();
					}
					procRulesList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("partner")) {
					if (partnerList == null) {
						partnerList = new ArrayList<String>();
					}
					partnerList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("fieldgroup")) {
					if (fieldGrpList == null) {
						fieldGrpList = new ArrayList<String>();
					}
					fieldGrpList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("fielddefinition")) {
					if (fieldDefList == null) {
						fieldDefList = new ArrayList<String>();
					}
					fieldDefList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("externalidtype")) {
					if (externalIdList == null) {
						externalIdList = new ArrayList<String>();
					}
					externalIdList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("contacttype")) {
					if (contactTypeList == null) {
						contactTypeList = new ArrayList<String>();
					}
					contactTypeList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("binarytype")) {
					if (fileTypeList == null) {
						fileTypeList = new ArrayList<String>();
					}
					fileTypeList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("profilegroup")) {
					if (profileGrpList == null) {
						profileGrpList = new ArrayList<String>();
					}
					profileGrpList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("queue")) {
					if (queueList == null) {
						queueList = new ArrayList<String>();
					}
					queueList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("tpa")) {
					if (tpaList == null) {
						tpaList = new ArrayList<String>();
					}
					tpaList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("dls")) {
					if (dlsList == null) {
						dlsList = new ArrayList<String>();
					}
					dlsList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("functionalpermission")) {
					if (fpList == null) {
						fpList = new ArrayList<String>();
					}
					fpList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("archiveschedule")) {
					if (archSchedList == null) {
						archSchedList = new ArrayList<String>();
					}
					archSchedList.add(getActualTNid(component.getId()));
				} else if (component_type.equals("extendedfield")) {
					if (extendedFieldList == null) {
						extendedFieldList = new ArrayList<String>();
					}
					// Extended-field ids are collected here but are not passed to any filter call
					// below.
					extendedFieldList.add(getActualTNid(component.getId()));
				}

			}
		}
		// A map created here is local to this method and never reaches the caller;
		// createPartialComposite always supplies one.
		if (dstData == null) {
			dstData = IDataFactory.create();
		}
		// Zero-length array used only as the element-type argument for toArray, which allocates a
		// correctly sized String array.
		String[] strType = new String[0];
		if (docTypeList != null) {
			// A list stays null when no component of that type was requested, so its filter is
			// skipped entirely.
			AssetManager.filterDocTypes(srcData, dstData, docTypeList.toArray(strType), null);
		}
		if (attribList != null) {
			AssetManager.filterAttributes(srcData, dstData, attribList.toArray(strType), null);
		}
		if (procRulesList != null) {
			AssetManager.filterRules(srcData, dstData, procRulesList.toArray(strType), null);
		}
		if (partnerList != null) {
			AssetManager.filterPartners(srcData, dstData, partnerList.toArray(strType), null);
		}
		if (fieldGrpList != null) {
			AssetManager.filterFieldGroupData(srcData, dstData, fieldGrpList.toArray(strType), null);
		}
		if (fieldDefList != null) {
			AssetManager.filterFieldDefs(srcData, dstData, fieldDefList.toArray(strType), null);
		}
		if (externalIdList != null) {
			AssetManager.filterExternalIds(srcData, dstData, externalIdList.toArray(strType), null);
		}
		if (contactTypeList != null) {
			AssetManager.filterContactTypes(srcData, dstData, contactTypeList.toArray(strType), null);
		}
		if (fileTypeList != null) {
			AssetManager.filterBinaryTypes(srcData, dstData, fileTypeList.toArray(strType), null);
		}

		if (profileGrpList != null) {
			AssetManager.filterProfileGroupData(srcData, dstData, profileGrpList.toArray(strType), null);
		}
		if (queueList != null) {
			AssetManager.filterQueues(srcData, dstData, queueList.toArray(strType), null);
		}
		if (tpaList != null) {
			AssetManager.filterTPAs(srcData, dstData, tpaList.toArray(strType), null);
		}
		if (dlsList != null) {
			AssetManager.filterDls(srcData, dstData, dlsList.toArray(strType), null);
		}
		if (fpList != null) {
			AssetManager.filterFPs(srcData, dstData, fpList.toArray(strType), null);
		}
		if (archSchedList != null) {
			AssetManager.filterArchiveSchedules(srcData, dstData, archSchedList.toArray(strType), null);
		}
	}
	/**
	 * Ids have the form <type>.<name>, and the segment after the first dot is returned, e.g.
	 * partner.abc gives abc. For queue and archiveschedule ids that segment is Base64-decoded
	 * first. Extra dots truncate the result, so partner.a.b gives a. An id with no dot throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getActualTNid(String fqn) {
		String[] assetInfo = fqn.split("\\.");
		if (assetInfo[0].equals("queue") || assetInfo[0].equals("archiveschedule")) {
			assetInfo[1] = Base64.decodeUTF8(assetInfo[1]);
		}
		return assetInfo[1];
	}

}
