/*
 * The root of an asset composite: a name, an optional runtime version, extra raw XML elements,
 * properties, and a list of components. getXML builds the asset_composite element in the ACDL
 * namespace: attributes first, then children in a fixed order of extra elements, properties and
 * components. getXMLAsStream serializes that tree to bytes. fromXML restores the name, version,
 * properties and components, but not the extra elements. Two composites are equal when their names
 * match and they hold the same components as a set.
 */
package com.wm.app.tn.acdl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class TNCompositeConfig {

	private String name;
	private String version;
	private List<TNComponentConfig> components = new ArrayList<TNComponentConfig>();

	private List<Element> elements = new ArrayList<Element>();
	private List<PropertyConfig> properties = new ArrayList<PropertyConfig>();

	public TNCompositeConfig( String name ) {
		this.name = name;
	}
	
	public TNCompositeConfig( String name, List<TNComponentConfig> components) {
		this.name = name;
		// The caller's list is stored as passed, so later addComponent and removeComponent calls
		// change that same list.
		this.components = components;
	}
	
	public TNCompositeConfig(Element element) {
		fromXML(element);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
 

	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	public Element getXML() throws ACDLException {
        Namespace acdlNS = Namespace.getNamespace(ACDLConfigConstants.ACDL_NS);
        Element comp = new Element(ACDLConfigConstants.COMPOSITE_TAG, acdlNS);
        comp.setAttribute(ACDLConfigConstants.COMPOSITE_NAME_TAG, getName());
        // The name fills both the name and displayName attributes; fromXML reads only name.
        comp.setAttribute(ACDLConfigConstants.COMPOSITE_DISPLAYNAME_TAG, getName());
        comp.setAttribute(ACDLConfigConstants.TARGET_NAMESPACE_TAG, ACDLConfigConstants.TN_NS);
        // With a null version the attribute is left out, and fromXML then sets version back to
        // null.
        if (getVersion() != null) {
        	comp.setAttribute(ACDLConfigConstants.RUNTIME_VERSION_ATTRIB_NAME, getVersion());
        }
        
        if( elements != null && !elements.isEmpty()) {
        	for(Element element : elements){
        		// A JDOM element can have only one parent, so a copy is attached here.
        		comp.addContent((Element) element.clone());
        	}
        }
        
        if( properties != null && !properties.isEmpty()) {
        	for(PropertyConfig property : properties){
        		comp.addContent(property.getXML(acdlNS));
        	}
        }
        
        if (components != null && !components.isEmpty()) {
	        for(TNComponentConfig component : components){
	        	comp.addContent(component.getXML(acdlNS));
	        }
        }
		
        return comp;
		
	}

	public void fromXML(Element element) {
		name  = element.getAttributeValue(ACDLConfigConstants.COMPOSITE_NAME_TAG);
		version  = element.getAttributeValue(ACDLConfigConstants.RUNTIME_VERSION_ATTRIB_NAME);
		List<Element> propertiesElem = element.getChildren(ACDLConfigConstants.PROPERTY_TAG, Namespace.getNamespace(ACDLConfigConstants.ACDL_NS));
		for(Element propetyElem : propertiesElem){
			properties.add(new PropertyConfig(propetyElem));
		}
		
		List<Element> componentsElem = element.getChildren(ACDLConfigConstants.COMPONENT_TAG, Namespace.getNamespace(ACDLConfigConstants.ACDL_NS));
		for(Element componentElem : componentsElem){
			components.add(new TNComponentConfig(componentElem));
		}
		
	}
	
	public ByteArrayOutputStream getXMLAsStream() throws ACDLException {

		Document doc = new Document(getXML());
		Format format = Format.getPrettyFormat();
		// The output is pretty-printed with no XML declaration and no encoding, so the bytes start
		// with the root element.
		format.setOmitDeclaration(true);
		format.setOmitEncoding(true);
		XMLOutputter outputter = new XMLOutputter(format);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			outputter.output(doc, baos);
		} catch (IOException ioe) {
			// The I/O failure is wrapped so that callers only handle ACDLException.
			throw new ACDLException(ioe);
		}
		return baos;
	}
	
	
	public void addComponents(List<TNComponentConfig> configs) {
		for(TNComponentConfig component : configs){
			addComponent(component);
		}
	}
	
	public void addComponent(TNComponentConfig component) {
		// Unlike addProperty and addElement, this appends without a duplicate check, so the same
		// component can appear twice.
		components.add(component);
	}

	public boolean removeComponent(TNComponentConfig component){
		// remove uses TNComponentConfig.equals, so it removes the first component with the same
		// id, properties and references.
		return components.remove(component);
	}
	
	public List<TNComponentConfig> getComponents() {
		return components;
	}
	
	public void addProperty(PropertyConfig propertyConfig){
		
		if( !properties.contains(propertyConfig) ) {
			properties.add(propertyConfig);
		}
		
	}
	
	public void removeProperty(PropertyConfig propertyConfig){
			properties.remove(propertyConfig);
	}

	public void addElement(Element element) {
		if( !elements.contains(element) ) {
			elements.add(element);
		}
	}
	
	public void removeElement(Element element) {
		elements.remove(element);
	}
	

	
	@Override
	public int hashCode() {
		// Hashing only the name stays consistent with equals, which also requires the names to
		// match.
		return name.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj instanceof TNCompositeConfig ) {
			TNCompositeConfig otherConfig = (TNCompositeConfig)obj;
			 if(!name.equals(otherConfig.name) ) return false;  
			 
			if(!otherConfig.components.containsAll(components) ) return false;
			if(!components.containsAll(otherConfig.components) ) return false;
			return true;
		} else {
			return false;
		}
	}

}
