/*
 * Holds six pre-routing settings for a document as positional entries in a TNFixedData: verify,
 * validate, persist, uniqueness, persist option and a duplicate-check service name, using values
 * such as "yes", "no" and "don't care". Setting persist to yes, no or don't care can rewrite the
 * persist option, keeping the two fields consistent. merge layers one set of flags over a copy of
 * another and skips any field the overriding set leaves as "don't care". The static isPersist
 * tests decode a persist option string into content, attribute and activity-log choices. toString
 * renders each field as a padded label followed by its display text.
 */
package com.wm.app.tn.route;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

public class PreRoutingFlags extends TNFixedData {
    /**
     * Width in characters that toString pads every label to before appending its value, so that
     * the values line up in a column.
     */
    public static final int FIXED_DISPLAY_LENGTH = 150;

    /**
     * Create a set of preRoutingFlags for use as a default value.
     */
    public PreRoutingFlags() {
	// Defaults are no verify and no validation. Persist is yes, with content, attributes and
	// activity log all persisted. Uniqueness is left as don't care, and there is no
	// duplicate-check service.
	this("no", "no", "yes", "don't care", "content, attributes and activity log", null);
    }

    /**
     * @param ve Whether to create/verify an ACK document.
     * @param va Whether to validate the document.
     * @param pe Whether to write logs, attributes, and contents to the database for the
     *  routed document.
     * @param un How uniqueness should be determined.
     */
    public PreRoutingFlags(String ve, String va, String pe, String un) {
    	// Starts with the persist option "don't care" and then derives the option from pe, so
    	// callers of this four-argument form never supply an option themselves.
    	this(ve,va,pe,un,"don't care",null);
    	
    	// Matching ignores case: "YES" gives full persistence and "No" gives "persist none". Any
    	// other pe, such as "don't care", keeps the option at "don't care".
    	if("yes".equalsIgnoreCase(pe)){
            setPersistOption("content, attributes and activity log");
    	}
    	if("no".equalsIgnoreCase(pe)){
            setPersistOption("persist none");
    	}
    }
    
    
    public PreRoutingFlags(String ve, String va, String pe, String un, String po) {
	this(ve, va, pe, un,po,null);
    }

    /**
     * @param dupSvc Name of the custom duplicate check service, may be null.
     */
    public PreRoutingFlags(String ve, String va, String pe, String un, String po, String dupSvc){
    	// The row order fixes each field's position: 0 verify, 1 validate, 2 persist, 3 unique, 4
    	// persist option, 5 duplicate-check service. The getters and setters below address fields
    	// by these numbers.
    	super(new Object[][] {
    		{"verify?", ve},
    		{"validate?", va},
    		{"persist?", pe},
    		{"unique?", un},
    		{"persistOption?",po},
    		{"dupCheckSvc" ,dupSvc}
    	});
    }
    
    protected PreRoutingFlags (PreRoutingFlags copy) {
    	// Reads through the getters, so the copy holds what RoutingConstants.getUnique returns for
    	// the first five fields rather than the raw stored strings. The service name is copied as
    	// stored.
    	this(copy.getVerify(), copy.getValidate(), copy.getPersist(), copy.getUniqueOption(),copy.getPersistOption(),copy.getDupCheckSvc());
    }
    
    public void setVerify(String v) {
	set(0, v);
    }

    public void setValidate(String v) {
	set(1, v);
    }

    /**
     * Writes persist first and then adjusts the persist option so the two agree. All comparisons
     * here ignore case.
     */
    public void setPersist(String p){
	set(2, p);
    	
    	if("no".equalsIgnoreCase(p)){
    		setPersistOption("persist none");
    	}
    	
    	if("don't care".equalsIgnoreCase(p)){
    		setPersistOption("don't care");
    	}
    	
    	// For "yes", a narrower option already chosen is kept. With the option "content only",
    	// setPersist("yes") leaves it alone, while "persist none" or "don't care" becomes full
    	// persistence.
    	if("yes".equalsIgnoreCase(p)){
    		String po = getPersistOption();
    		if(po.equalsIgnoreCase("don't care") ||
    		   po.equalsIgnoreCase("persist none")){
    			
    				setPersistOption("content, attributes and activity log");
    		}
    	}
    }

    /**
     * Leaves the duplicate-check service untouched, unlike the two-argument form below.
     */
    public void setUniqueOption(String un) {
	set(3, un);
    }
    
    public void setUniqueOption(String un, String dupSvc) {
	  // Only the exact, case-sensitive value "Custom" requires a service name. For any other
	  // option dupSvc is stored as given, so passing null clears a service set earlier.
	  if("Custom".equals(un) && !(dupSvc != null && dupSvc.length() > 0))
		  throw new IllegalArgumentException("When UniqueOption is UNQ_CUSTOM, " +
		  		"dupSvc cannot be null or empty.");
	  
	  set(3, un);
	  set(5, dupSvc);
	}
    
    public void setDupCheckSvc(String dupSvc) {
    	set(5,dupSvc);
    }
    
    public void setPersistOption(String p) {
    	set(4,p);
    }
    
    /**
     * Each of these getters passes the stored string through RoutingConstants.getUnique;
     * getDupCheckSvc is the one that returns its raw value.
     */
    public String getVerify() {
      return RoutingConstants.getUnique((String)get(0));
    }

    public String getValidate() {
      return RoutingConstants.getUnique((String)get(1));
    }

    public String getPersist() {
      return RoutingConstants.getUnique((String)get(2));
    }
    
    public String getUniqueOption() {
      return RoutingConstants.getUnique((String)get(3));
    }
    
    public String getDupCheckSvc() {
    	return (String)get(5);
    }
   
    public String getPersistOption() {
      return RoutingConstants.getUnique((String)get(4));
    }

    /**
     * Copies p1, then overrides each field to which p2 gives a value other than "don't care",
     * compared case-sensitively. Neither input is modified.
     */
    public static PreRoutingFlags merge(PreRoutingFlags p1, PreRoutingFlags p2) {
	PreRoutingFlags p3 = new PreRoutingFlags(p1);
	if (!"don't care".equals(p2.getVerify()))
	  p3.setVerify(p2.getVerify());
	if (!"don't care".equals(p2.getValidate()))
	  p3.setValidate(p2.getValidate());
	// Persist is applied before the persist option, so an explicit option in p2 wins over the one
	// setPersist derives. Example: p1 has persist "no" with "persist none", and p2 has persist
	// "yes" with "don't care". The result is "yes" with full persistence. Had p2's option been
	// "content only", it would replace that option on the next step.
	if (!"don't care".equals(p2.getPersist()))
	  p3.setPersist(p2.getPersist());
	// The uniqueness option and p2's service name are applied together through the checked setter,
	// which throws IllegalArgumentException when the option is "Custom" but no service is given.
	if (!"don't care".equals(p2.getUniqueOption()))
	  p3.setUniqueOption(p2.getUniqueOption(), p2.getDupCheckSvc());
	if (!"don't care".equals(p2.getPersistOption()))
		p3.setPersistOption(p2.getPersistOption());
	return p3;
    }

    /**
     * Create a DataObject representing default precheck flags.
     */
    public static IData create() {
	// Same values as the no-argument constructor, returned as an IData.
	return new PreRoutingFlags();
    }

    /**
     * Create from a doc type.
     */
    public static PreRoutingFlags create(BizDocEnvelope d) {
	// Returns the flags object that the document type supplies; no copy is made here.
	BizDocType t = d.getDocType();
	return t.getPreRoutingFlags();
    }
    
    /**
     * Create from a rule.
     */
    public static PreRoutingFlags create(RoutingRule r) {
	// Returns the rule's own flags object without copying.
	return r.getPreRoutingFlags();
    }
    
    public static boolean isPersistActLog(String persistOption)
    {	
    	// Returns false only for the four options that leave out the activity log. Any other
    	// string, including null, "don't care" and unknown text, counts as persisting it. The
    	// literals sit on the left of each comparison, so a null argument does not throw.
    	if(("persist none".equals(persistOption)) ||
    	   ("attributes only".equals(persistOption))||
    	   ("content only".equals(persistOption))||
    	   ("content and attributes".equals(persistOption)))
    	   	return false;
    	   else 
    	   	return true;
    }
    
    public static boolean isPersistAttrib(String persistOption)
    {
    	// Same pattern for attributes: "content and activity log" gives false, while "content and
    	// attributes" gives true.
    	if(("persist none".equals(persistOption)) ||
    	   ("activity log only".equals(persistOption))||
    	   ("content only".equals(persistOption))||
    	   ("content and activity log".equals(persistOption)))
    	   	return false;
    	   else
    	   	return true;
    }
    
    public static boolean isPersistContent(String persistOption)
    {
    	// Same pattern for content: "attributes only" gives false, while "content only" or "don't
    	// care" gives true.
    	if(("persist none".equals(persistOption)) ||
    	   ("activity log only".equals(persistOption))||
    	   ("attributes only".equals(persistOption))||
    	   ("attributes and activity log".equals(persistOption)))
    	   	return false;
    	   else 
    	   	return true;
    }

    /**
     * Builds one line per field: a label padded to FIXED_DISPLAY_LENGTH, then the display text
     * chosen for the field's value, then the platform line separator.
     */
    public String toString() {
    	String newline = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		StringBuffer temp = new StringBuffer();
	  	String verify = null;
	  	  
        // Values match without regard to case. Anything other than yes or no falls back to the
        // don't-care text.
        if(getVerify().equalsIgnoreCase("yes"))
	  	   	verify = SystemLog2.clientFormat(5, 4287);//yes
	    			
	  	else if(getVerify().equalsIgnoreCase("no"))
	  	   	verify = SystemLog2.clientFormat(5, 4288);//no
	  		  		
	  	else 
	  	   	verify = SystemLog2.clientFormat(5, 4289);//don't care	   

	  	String validate = null;
	  				   
        if(getValidate().equalsIgnoreCase("yes"))
	 	  	validate = SystemLog2.clientFormat(5, 4287);//yes
	   	
	    else if(getValidate().equalsIgnoreCase("no"))
	  		validate = SystemLog2.clientFormat(5, 4288);//no
	  	
	  	else 
	  		validate = SystemLog2.clientFormat(5, 4289);//don't care
	  	   	
	  	String persist = null;	
	  	// Persist is the one field with a fourth display choice beyond yes, no and the fallback.
	  	if(getPersist().equalsIgnoreCase("yes"))
	  	    persist = SystemLog2.clientFormat(5, 4287);//yes
	 			
	  	else if(getPersist().equalsIgnoreCase("no"))
	  	    persist = SystemLog2.clientFormat(5, 4288);//no
	 		
	 	else if(getPersist().equalsIgnoreCase("Only if unique"))
	 	    persist = SystemLog2.clientFormat(5, 4290);//Only if unique
	 			
	 	else 
	 	    persist = SystemLog2.clientFormat(5, 4289);//don't care		

	 	String persistOption = null;
	 	
	 	if(getPersistOption().equalsIgnoreCase("don't care"))
	 		persistOption = SystemLog2.clientFormat(5, 4289);//don't care 
	 	
	 	else if(getPersistOption().equalsIgnoreCase("content, attributes and activity log"))
	 		persistOption = SystemLog2.clientFormat(5, 4291);//content, attributes and activity log 
	 	
	 	else if(getPersistOption().equalsIgnoreCase("persist none"))	 		
	 		persistOption  = SystemLog2.clientFormat(5, 4292);//persist none
	 	
	 	else if(getPersistOption().equalsIgnoreCase("content only"))
	 		persistOption = SystemLog2.clientFormat(5, 4293);//content only 
	 	
	 	else if(getPersistOption().equalsIgnoreCase("attributes only"))
	 		persistOption = SystemLog2.clientFormat(5, 4294);//attributes only
	 	
	 	else if(getPersistOption().equalsIgnoreCase("activity log only"))
	 		persistOption = SystemLog2.clientFormat(5, 4295);//activity log only 
	 	
	 	else if(getPersistOption().equalsIgnoreCase("content and attributes"))	 		
	 		persistOption = SystemLog2.clientFormat(5, 4296);//content and attributes 
	 	
	 	else if(getPersistOption().equalsIgnoreCase("content and activity log"))	 		
	 		persistOption = SystemLog2.clientFormat(5, 4297);//content and activity log 
	 	
	 	else if(getPersistOption().equalsIgnoreCase("attributes and activity log"))
	 		persistOption = SystemLog2.clientFormat(5, 4298);//attributes and activity log  
	 
	 	String uniqueOption = null;
	        
	    if(getUniqueOption().equalsIgnoreCase("don't care"))
	 		uniqueOption = SystemLog2.clientFormat(5, 4289);//don't care 
	 	
	 	else if(getUniqueOption().equalsIgnoreCase("Custom"))
	 		uniqueOption = SystemLog2.clientFormat(5, 4300);//custom
	 	
	 	else if(getUniqueOption().equalsIgnoreCase("Document ID only"))	 		
	 		uniqueOption  = SystemLog2.clientFormat(5, 4301);//document id only
	 	
	 	else if(getUniqueOption().equalsIgnoreCase("Document ID and sender"))
	 		uniqueOption = SystemLog2.clientFormat(5, 4302);//document id and sender
	 	
	 	else if(getUniqueOption().equalsIgnoreCase("Document ID, sender and receiver"))
	 		uniqueOption = SystemLog2.clientFormat(5, 4303);//document id, sender and receiver 
	 	
	 	else if(getUniqueOption().equalsIgnoreCase("Document ID, sender and document type"))	 		
	 		uniqueOption = SystemLog2.clientFormat(5, 4304);//document id, sender and document type
	  	   	
	    // temp is reused for every label, and formatToString empties it after copying, so each
	    // label starts fresh. Note that the persist-option line is written before the uniqueness
	    // line.
	    temp.append("                " + SystemLog2.clientFormat(1, 7032));
	    formatToString(temp, sb);
	    sb.append(verify + newline);
	   				   
	    temp.append("                " + SystemLog2.clientFormat(1, 7033));
	    formatToString(temp, sb);
	    sb.append(validate + newline);
	   				   
	   	temp.append("                " + SystemLog2.clientFormat(1, 7034));
	    formatToString(temp, sb);
	    sb.append(persist + newline);
	    
	    temp.append("                " + SystemLog2.clientFormat(1, 7036));
	    formatToString(temp, sb);
	    sb.append(persistOption + newline);
	    	    
	    temp.append("                " + SystemLog2.clientFormat(1, 7035));
	    formatToString(temp, sb);
	    sb.append(uniqueOption + newline);
	    
	    // The service line appears only when a duplicate-check service is set.
	    if(getDupCheckSvc() != null){
	        temp.append("                " + SystemLog2.clientFormat(1,7037));
	        formatToString(temp, sb);
	        sb.append(getDupCheckSvc() + newline);	    	
	    }
	    
	    return sb.toString();
    }
    
    // Pads src with spaces up to FIXED_DISPLAY_LENGTH, appends it to dest and clears src.
    private void formatToString(StringBuffer src, StringBuffer dest){
    	// A label already 150 characters or longer gets no padding and is not cut. Example: a
    	// 30-character label gains 120 spaces.
    	int len = src.length();
    	
    	for(int i = len; i < FIXED_DISPLAY_LENGTH ; i++){
    		src.append(" ");
    	}
    	dest.append(src);
    	
    	// Clearing src lets toString reuse the same buffer for the next label.
    	src.delete(0,src.length());
    }
}
