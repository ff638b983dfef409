/*
 * One asset inside a composite: an id, an optional display name, an implementation type, and lists
 * of properties and dependency references. getXML writes an asset element with the id as its name
 * attribute, the type in an implementation child, then each property and each reference that
 * yields an element. fromXML reads the same layout back. Equality needs the same id and the same
 * property and reference sets in any order, while hashing uses only the id.
 */
package com.wm.app.tn.acdl;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public class TNComponentConfig{
	
	private static final long serialVersionUID = 1L;

	private String type; 
	private String name;
	private String id;
	/**
	 * Both lists start empty, so fromXML and the add methods can append without null checks.
	 */
	private List<PropertyConfig> properties = new ArrayList<PropertyConfig>();
	private List<ReferenceConfig> references = new ArrayList<ReferenceConfig>();

	public TNComponentConfig( String type, String id ) {
		this.id = id;
		this.type = type;
	}
	
	public TNComponentConfig( String type, String id, String name ) {
		this.id = id;
		this.type = type;
		this.name = name;
		
	}
	
	public TNComponentConfig(Element elem) {
		fromXML(elem);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	protected void addProperty(String propName, String value) {
		addProperty(new PropertyConfig(propName, value));
	}

	protected void addProperty(PropertyConfig propertyConfig) {
		// contains relies on PropertyConfig.equals. A second property with the same name and value
		// is ignored, but the same name with a new value is kept beside the old one.
		if( !properties.contains(propertyConfig) ) {
			properties.add(propertyConfig);
		}
	}

	protected void removeProperty(PropertyConfig propertyConfig){
		properties.remove(propertyConfig);
	}

	public void addReference(ReferenceConfig referenceConfig) {
		if( !references.contains(referenceConfig) ) {
			references.add(referenceConfig);
		}
	}

	protected void removeReference(ReferenceConfig referenceConfig){
		references.remove(referenceConfig);
	}
	
	@Override
	public int hashCode() {
		// Hashing only the id stays consistent with equals, because equal configs must share the
		// id.
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj instanceof TNComponentConfig ) {
			TNComponentConfig otherConfig = (TNComponentConfig)obj;
			 
			if( !( id.equals(otherConfig.id) )) return false;  
			
			// Checking containment in both directions compares the lists as sets, ignoring order
			// and duplicate counts. For example, [a, a, b] equals [b, a].
			if(!otherConfig.properties.containsAll(properties) ) return false;
			if(!properties.containsAll(otherConfig.properties) ) return false;
			
			if(!otherConfig.references.containsAll(references) ) return false;
			if(!references.containsAll(otherConfig.references) ) return false;
			
			return true;
		} else {
			return false;
		}
	}

	
	
	public Element getXML(Namespace acdlNS) {
        Element comp = new Element(ACDLConfigConstants.COMPONENT_TAG, acdlNS);
        // The id goes into the name attribute, which fromXML reads back as the id.
        comp.setAttribute(ACDLConfigConstants.COMPONENT_NAME_TAG, getId());
    	if( getName() != null ) {
    		comp.setAttribute(ACDLConfigConstants.DISPLAY_NAME_TAG, getName());
    	}
        comp.addContent(getImplementation(acdlNS));
        
        if( properties != null && !properties.isEmpty() ) {
	        for(PropertyConfig property : properties){	
		        comp.addContent(property.getXML(acdlNS));
	        }
        }

        if( references != null && !references.isEmpty() ) {
	        for(ReferenceConfig reference : references){	
	        	Element ref = reference.getXML(acdlNS);
	        	// A reference whose getXML returned null is skipped rather than added, for example
	        	// a native IS service.
	        	if( ref != null) 
	        		comp.addContent(ref);
	        }
        }
        	
        return comp;
	}
	
	public static List<TNComponentConfig> createComponents(IData input) {
		return null;
	}
	
	public void fromXML(Element element) {
		id = element.getAttributeValue(ACDLConfigConstants.PROPERTY_NAME_TAG);
		name = element.getAttributeValue(ACDLConfigConstants.DISPLAY_NAME_TAG);
		// Unlike addProperty and addReference, fromXML appends to the existing lists without a
		// duplicate check.
		List<Element> propertiesElem = element.getChildren(ACDLConfigConstants.PROPERTY_TAG, Namespace.getNamespace(ACDLConfigConstants.ACDL_NS));
		for(Element propetyElem : propertiesElem){
			properties.add(new PropertyConfig(propetyElem));
		}
		
		List<Element> impl = element.getChildren(ACDLConfigConstants.IMPLEMENTATION_TAG, Namespace.getNamespace(ACDLConfigConstants.ACDL_NS));
		// Only the first implementation child sets the type. With no such child, type keeps its
		// earlier value.
		if (impl != null && !impl.isEmpty() && impl.get(0) != null) {
			type = impl.get(0).getAttributeValue(ACDLConfigConstants.IMPL_TYPE_TAG);
		}
		
		List<Element> referencesElem = element.getChildren(ACDLConfigConstants.REFERENCE_TAG, Namespace.getNamespace(ACDLConfigConstants.ACDL_NS));
		for(Element referenceElem : referencesElem){
			references.add(new ReferenceConfig(referenceElem));
		}
		
	}
	
	private Element getImplementation(Namespace acdlNS) {
        Element impl = new Element(ACDLConfigConstants.IMPLEMENTATION_TAG, acdlNS);

        impl.setAttribute(ACDLConfigConstants.IMPL_TYPE_TAG, getType());
        
        return impl;
	}
}
