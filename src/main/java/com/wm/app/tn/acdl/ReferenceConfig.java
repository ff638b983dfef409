/*
 * A dependency of an asset, written as a dependsOn element whose text is a repository prefix
 * chosen from the namespace, followed by the target. getXML formats the target first and returns
 * null when the reference is left out, so callers must skip null. fromXML reads back only the
 * target; name and namespace stay unset. Equality and hashing use the target alone.
 */
package com.wm.app.tn.acdl;

import java.io.Serializable;

import org.jdom.Element;
import org.jdom.Namespace;

public class ReferenceConfig implements Serializable {

	/**
	 * getDependsPrefix selects these prefixes when writing, and fromXML matches them with
	 * startsWith when reading.
	 */
	static final String DEPENDS_ON_PREFIX_TN = "TN:";
	static final String DEPENDS_ON_PREFIX_ESB = "IS:";
	static final String DEPENDS_ON_PREFIX_MWS = "MWS:";

	private static final long serialVersionUID = 1L;

	private String name;
	private String target;
	private String nameSpace;

	public ReferenceConfig(String name, String target) {
		this.name = name;
		this.target = target;
	}

	/**
	 * The namespace decides both the written prefix and whether validateAndFormat rewrites or
	 * drops the target.
	 */
	public ReferenceConfig(String name, String target, String nameSpace) {
		this.name = name;
		this.target = target;
		this.nameSpace = nameSpace;
	}

	public ReferenceConfig(Element elem) {
		fromXML(elem);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public Element getXML(Namespace scaNS) {

		Element ref = null;
		String targetStr = validateAndFormat(getTarget());

		// A null targetStr means validateAndFormat rejected the reference, so no element is built
		// and null is returned.
		if (targetStr != null) {

			String dependsPrefix = getDependsPrefix();

			ref = new Element(ACDLConfigConstants.REFERENCE_TAG, scaNS);
			ref.addContent(dependsPrefix + targetStr);
		}

		return ref;
	}

	private String getDependsPrefix() {
		String dependsPrefix = null;
		if (this.getNameSpace() == null) {
			dependsPrefix = DEPENDS_ON_PREFIX_TN;
		} else if (ACDLConfigConstants.ESB_NS.equals(this.getNameSpace())) {
			dependsPrefix = DEPENDS_ON_PREFIX_ESB;
		} else if (ACDLConfigConstants.MWS_NS.equals(this.getNameSpace())) {
			dependsPrefix = DEPENDS_ON_PREFIX_MWS;
		}
		return dependsPrefix;
	}

	public void fromXML(Element element) {
		target = element.getText();
		// Cuts the "TN:" or "IS:" prefix that getXML writes.
		if (target.startsWith(DEPENDS_ON_PREFIX_TN)) {
			target = target.substring(DEPENDS_ON_PREFIX_TN.length());
		} else if (target.startsWith(DEPENDS_ON_PREFIX_ESB)) {
			target = target.substring(DEPENDS_ON_PREFIX_ESB.length());
		}
	}

	@Override
	public int hashCode() {
		// Hashing only the target matches equals. So two references to the same target with
		// different namespaces count as duplicates in TNComponentConfig.addReference.
		return (target).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ReferenceConfig) {
			ReferenceConfig config = (ReferenceConfig) obj;
			return target.equals(config.target);
		} else {
			return false;
		}
	}

	/**
	 * For IS references, replaces ':' with '.' and drops native services
	 * (wm.tn.*, wm.EDIINT.*) by returning null. Other references are
	 * returned unchanged.
	 */
	private String validateAndFormat(String depends) {

		String retDepends = null;
		if (ACDLConfigConstants.ESB_NS.equals(this.getNameSpace())) {
			if (depends != null) {
				// Example: the target "a.b:svc" becomes "a.b.svc". The native prefix check that
				// follows still tests the original string.
				retDepends = depends.replace(':', '.');
				if (depends.startsWith(ACDLConfigConstants.NATIVE_PREFIX_TN) || depends.startsWith(ACDLConfigConstants.NATIVE_PREFIX_EDIINT)) {
					retDepends = null;
				}
			}
		} else {
			retDepends = depends;
		}

		return retDepends;

	}

}
