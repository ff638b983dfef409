/*
 * A name/value pair that becomes one property element in composite XML and can be rebuilt from
 * one. Equality and hashing use both name and value. As a result, lists that call contains treat
 * two entries with the same pair as duplicates.
 */
package com.wm.app.tn.acdl;

import org.jdom.Element;
import org.jdom.Namespace;

public class PropertyConfig {
	
	private static final long serialVersionUID = 1L;

	protected String name; 
	protected String value;
	
	public PropertyConfig(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Fills the fields by parsing a property element instead of taking them as arguments.
	 */
	public PropertyConfig(Element elem) {
		fromXML(elem);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	
	/**
	 * The value is written as child element text, which fromXML reads back.
	 */
	public Element getXML(Namespace scaNS) {
		Element prop = new Element(ACDLConfigConstants.PROPERTY_TAG, scaNS);
        prop.setAttribute(ACDLConfigConstants.PROPERTY_NAME_TAG, getName());
        Element valueElement = new Element(ACDLConfigConstants.VALUE_TAG, scaNS);
        valueElement.addContent(getValue());
        prop.addContent(valueElement);
        return prop;
	}
	
	public void fromXML(Element elem) {
		name = elem.getAttributeValue(ACDLConfigConstants.PROPERTY_NAME_TAG);
		// A value child element in the property's own namespace takes priority. The value
		// attribute is read only when no such child exists, so both layouts load.
		value = elem.getChildText(ACDLConfigConstants.VALUE_TAG, elem.getNamespace());
		if (value == null) {
			value = elem.getAttributeValue(ACDLConfigConstants.VALUE_TAG);
		}
	}
		
	@Override
	public int hashCode() {
		// Concatenation keeps hashCode consistent with equals, since an equal name and value
		// always give an equal combined string.
		return (name+value).hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj instanceof PropertyConfig) {
			PropertyConfig config = (PropertyConfig)obj;
			return (name.equals(config.name) && value.equals(config.value));
		} else {
			return false;
		}
	}
}
