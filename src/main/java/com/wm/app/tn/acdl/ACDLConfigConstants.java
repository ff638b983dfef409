/*
 * Holds the shared string and integer constants used to write and read asset composite XML:
 * element and attribute names, implementation type values, data keys, namespace URIs, repository
 * folder names, export input keys and message type codes. The config classes in this package read
 * these names so that each class's getXML and fromXML agree on one layout. Several constants share
 * a value, so XML written under one name can be read back under another.
 */
package com.wm.app.tn.acdl;

public class ACDLConfigConstants {

	public static final String COMPOSITE_TAG = "asset_composite";
	public static final String COMPONENT_TAG = "asset";
	public static final String COMPONENTS_TAG = "components";
	public static final String PROPERTY_NAME_TAG = "name";
	/**
	 * This holds the same "name" string as PROPERTY_NAME_TAG. TNComponentConfig writes an asset's
	 * id under COMPONENT_NAME_TAG and reads it back through PROPERTY_NAME_TAG, which works only
	 * while the two strings stay equal.
	 */
	public static final String COMPONENT_NAME_TAG = "name";
	public static final String COMPOSITE_NAME_TAG = "name";
	/**
	 * This equals VALUE_TAG. PropertyConfig reads a property value through VALUE_TAG, first as a
	 * child element and otherwise as an attribute.
	 */
	public static final String COMPOSITE_VALUE_TAG = "value";
	public static final String BUILDINFO_NAME_TAG = "buildInfo";
	public static final String COMPOSITE_DISPLAYNAME_TAG = "displayName";
	public static final String DISPLAY_NAME_TAG = "displayName";
	public static final String VALUE_TAG = "value";
	public static final String TARGET_NAMESPACE_TAG = "targetNamespace";
	/**
	 * TNComponentConfig writes one element with this tag per asset. When reading, it takes the
	 * asset type from the IMPL_TYPE_TAG attribute of the first such child.
	 */
	public static final String IMPLEMENTATION_TAG = "implementation.generic";
	public static final String IMPL_TYPE_TAG = "type";
	/**
	 * ReferenceConfig writes each dependency as an element with this tag. Its text is a repository
	 * prefix followed by the target.
	 */
	public static final String REFERENCE_TAG = "dependsOn";
	public static final String PROPERTY_TAG = "property";
	public static final String PROPERTIES_TAG = "properties";
	public static final String PROPERTY_PARTNERID = "partnerid";
	public static final String PROPERTY_DOCTYPEID = "typeid";
	public static final String PROPERTY_ATTRIBUTEID = "attributeid";
	public static final String PROPERTY_FILEDGROUPID = "id";
	public static final String PROPERTY_FILEDEFID = "id";
	public static final String PROPERTY_DLSRULEID = "ruleid";
	public static final String PROPERTY_FPPERMISSION = "permission";
	public static final String PROPERTY_FPROLE = "role";

	/**
	 * These values fill the type attribute of the implementation element, one per asset kind. They
	 * are carried as plain strings and are not checked when read back.
	 */
	public static final String IMPL_TYPE_DOCTYPE = "documenttype";
	public static final String IMPL_TYPE_DOCATTRIBUTE = "documentattribute";
	public static final String IMPL_TYPE_PROCRULE = "processingrule";
	public static final String IMPL_TYPE_PARTNER = "partner";
	public static final String IMPL_TYPE_FIELDGROUP = "fieldgroup";
	public static final String IMPL_TYPE_FIELDDEF = "fielddefinition";
	public static final String IMPL_TYPE_EXTIDTYP = "externalidtype";
	public static final String IMPL_TYPE_CONTACTTYPE = "contacttype";
	public static final String IMPL_TYPE_BINARYTYPE = "binarytype";
	public static final String IMPL_TYPE_PROFGROUP = "profilegroup";
	public static final String IMPL_TYPE_QUEUE = "queue";
	public static final String IMPL_TYPE_TPA = "tpa";
	public static final String IMPL_TYPE_DLS = "dls";
	public static final String IMPL_TYPE_FP = "functionalpermission";
	public static final String IMPL_TYPE_ARCHIVESCHEDULE = "archiveschedule";
	public static final String IMPL_TYPE_EXTENDEDFIELD = "extendedfield";

	//IDATA Keys
	public static final String DATA_KEY_DOCTYPE = "types";
	public static final String DATA_KEY_DOCATTRIBUTE = "attribs";
	public static final String DATA_KEY_PROCRULE = "rules";
	public static final String DATA_KEY_PARTNER = "profiles";
	public static final String DATA_KEY_FIELDGROUP = "fldgrps";
	public static final String DATA_KEY_FIELDDEF="flddefs";
	public static final String DATA_KEY_EXTIDTYP = "idTypes";
	public static final String DATA_KEY_CONTACTTYPE = "contactTypes";
	public static final String DATA_KEY_BINARYTYPE = "binaryTypes";
	public static final String DATA_KEY_PROFGROUP = "profileGroups";
	public static final String DATA_KEY_QUEUE= "queues";
	public static final String DATA_KEY_TPA = "tpas";
	public static final String DATA_KEY_DLS = "dls";
	public static final String DATA_KEY_FP = "fp";
	public static final String DATA_KEY_ARCHIVESCHEDULE = "archSvcs";
	public static final String DATA_KEY_EXTENDEDFIELD= "extflds";
	
	public static final String BUILD_TIMESTAMP_PROP_NAME = "BuildTimestamp";
	/**
	 * TNCompositeConfig writes the composite version under this attribute only when the version is
	 * non-null, and reads it back into its version field.
	 */
	public static final String RUNTIME_VERSION_ATTRIB_NAME = "runtimeVersion";
    public static final String MINM_TARGET_VERSION = "MinimumTargetRuntimeVersion"; 
    public static final String BUILD_VERSION = "BuildVersion";

	// Namespaces
	static final String ACDL_NS = "http://namespaces.zallador.com/acdl/1.0";
	/**
	 * TNCompositeConfig.getXML writes this namespace as the targetNamespace attribute of every
	 * composite.
	 */
	static final String TN_NS = "http://namespaces.zallador.com/webMethods/TN";
	/**
	 * ReferenceConfig compares a reference's namespace with ESB_NS and MWS_NS by exact string
	 * equality to pick the IS: or MWS: prefix. A null namespace gives TN:.
	 */
	static final String ESB_NS = "http://namespaces.zallador.com/webMethods/IS";
	static final String MWS_NS = "http://namespaces.zallador.com/webMethods/MWS";

	// Repository folder names
	static final String REPOSITORY_FOLDER_TN = "TN";
	static final String REPOSITORY_FOLDER_ESB = "IS";
	static final String REPOSITORY_FOLDER_MWS = "MWS";

	// Export input keys
	public static final String EXPORT_INPUT_NAME = "name";
	public static final String EXPORT_INPUT_IDS = "ids";


	public static final String PROPERTY_KEY_EXPORTDIR = "tn.deployer.export.dir";
	/**
	 * For IS references, ReferenceConfig matches these prefixes with a case-sensitive startsWith
	 * on the raw target, before any ':' is turned into '.'.
	 */
	public static final String NATIVE_PREFIX_TN = "wm.tn.";
	public static final String NATIVE_PREFIX_EDIINT = "wm.EDIINT.";
	public static final String TPA_DSIPLAYNAME_SEPARATOR = "-";

	// Message types
	public static final int MSG_TYPE_SUCCESS = 0;
	public static final int MSG_TYPE_ERROR = 1;
	public static final int MSG_TYPE_WARNING = 2;
	public static final int MSG_TYPE_MESSAGE = 3;
	public static final int MSG_TYPE_ADD = 4;
	public static final int MSG_TYPE_UPDATE = 5;
	public static final int MSG_TYPE_IMPORT = 6;
	public static final int MSG_TYPE_EXTRACT = 7;
	public static final int MSG_TYPE_MISSING = 8;
	public static final int MSG_TYPE_DELETE = 9;

}
