/*
 * Stores a link between two documents as a three-field record of from id, to id and relationship
 * type, held at positions 0, 1 and 2.
 */
package com.wm.app.tn.doc;

import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

/**
 * Important - this class uses exactly 3 single String values for 
 * 1) from 2) to and 3) relationshipType
 */
public class BizDocRelationship extends TNFixedData 
{
    protected BizDocRelationship() 
	{ 
		this(null,null,null); 
	}
	       
    public BizDocRelationship(String from, String to, String rel) 
	{
        super( new Object[][] {
            { "from", from },
            { "to", to },
            { "relationship", rel }
        });	
    }
        
    public String getFrom() { return (String)get(0); }
    
    public String getTo() { return (String)get(1); }
    
    public String getRelationship() { return (String)get(2); }

	/**
	 * Only the two ends can be changed; the relationship type is fixed at construction.
	 */
	public void setFrom(String from) { set(0,from); }
	public void setTo(String to) { set(1,to); }


	public static IData create()
	{
		return new BizDocRelationship();
	}

	/**
	 * Returns a new array one element longer with rel at the end, leaving the input unchanged; a
	 * null input yields a one-element array.
	 */
	public static BizDocRelationship[] addRelationship(BizDocRelationship[] ary, BizDocRelationship rel)
	{
		if(ary == null)return new BizDocRelationship[]{rel};

		int len = ary.length;
		BizDocRelationship [] ary2 = new BizDocRelationship[len+1];			
		System.arraycopy(ary,0,ary2,0,len);
		ary2[len] = rel;
		return ary2;
	}
}
