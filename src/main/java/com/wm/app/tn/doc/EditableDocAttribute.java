package com.wm.app.tn.doc;

/**
 * this class represents a class containing the definition of an attribute
 * to be editable, and should be provided by type plugins who wish to mark facets
 * as editable with the field editor
 */
public class EditableDocAttribute 
{
    /**
     * The name of the facet this definition makes editable.
     */
    private String attributeName;
    /**
     * A null array means any value is accepted.
     */
    private String[] allowedValues;
    /**
     * Optional; it may be null when no further validation is needed.
     */
    private String handlerService;
    
    /**
     * No-argument constructor leaving every field null, so the setters must fill it.
     */
    public EditableDocAttribute()
    {
    }
    
    /**
     * this constructor creates a new attribute type definition
     * @param attributeName java.lang.String this value represents the name of the facet that is to be editable
     * @param allowedValues java.lang.String[] an array of strings that contains the possible values that this facet may take, null means any value is allowed
     * @param handletService java.lang.String this optional argument can be null and provides and implementation point for additional validation of the value for this facet
     */
    public EditableDocAttribute(String attributeName, String[] allowedValues, String handletService)
    {
        // The array is stored by reference, so later changes by the caller are visible here.
        this.attributeName = attributeName;
        this.allowedValues = allowedValues;
        this.handlerService = handletService;
    }

    /**
     * this constructor creates a new attribute type definition with no handling service
     * @param attributeName java.lang.String this value represents the name of the facet that is to be editable
     * @param allowedValues java.lang.String[] an array of strings that contains the possible values that this facet may take, null means any value is allowed
     */
    public EditableDocAttribute(String attributeName, String[] allowedValues)
    {
        // Delegates with a null handler service.
        this(attributeName, allowedValues, null);
    }
    /**
     * @return Returns the allowedValues.
     */
    public String[] getAllowedValues() 
    {
        return allowedValues;
    }
    /**
     * @param allowedValues The allowedValues to set.
     */
    public void setAllowedValues(String[] allowedValues) 
    {
        this.allowedValues = allowedValues;
    }
    /**
     * @return Returns the attributeName.
     */
    public String getAttributeName() 
    {
        return attributeName;
    }
    /**
     * @param attributeName The attributeName to set.
     */
    public void setAttributeName(String attributeName) 
    {
        this.attributeName = attributeName;
    }

    /**
     * @return Returns the handlerService.
     */
    public String getHandlerService() 
    {
        return handlerService;
    }
    /**
     * @param handlerService The handlerService to set.
     */
    public void setHandlerService(String handlerService) 
    {
        this.handlerService = handlerService;
    }
}
