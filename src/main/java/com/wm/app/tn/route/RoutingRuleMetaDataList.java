/*
 * Holds one RoutingRuleMetaData per rule of a RoutingRuleList, in the list's order, built after
 * each rule's display names are loaded. Lookups scan the elements in order: containsRuleName
 * compares names through I18NUtil.isEqual, and the two summary maps pair IDs with names in either
 * direction. getIData and setIData carry the elements under the single key "contents", so a list
 * goes out as a fresh Vector and comes back by refilling this one.
 */
package com.wm.app.tn.route;

import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class RoutingRuleMetaDataList extends Vector implements IDataCodable
{
    public RoutingRuleMetaDataList()
    {
        super();
    }

    public RoutingRuleMetaDataList(RoutingRuleList ruleList)
    {
        this();
        for (int i = 0; i < ruleList.size(); i++)
        {
        	// Display names are loaded on the rule before it is wrapped, so the metadata is built
        	// from the rule as that call leaves it.
        	RoutingRule.loadDisplayNames(ruleList.getRule(i));
            addElement(new RoutingRuleMetaData(ruleList.getRule(i)));
        }
    }

    public RoutingRuleMetaData getMetaData(int i)
    {
        return (RoutingRuleMetaData)elementAt(i);
    }

    public boolean containsRuleName(String name)
    {
        if (name == null) { return false; }

        Enumeration e = elements();

        while (e.hasMoreElements())
        {
            RoutingRuleMetaData r = (RoutingRuleMetaData)e.nextElement();
			// Null entries and entries with a null name are skipped; a null query returns false
			// before the scan starts.
			if (r != null) {
				String n = r.getName();

				if (n != null && I18NUtil.isEqual(name, n)) {
					return true;
				}
			}
        }

        return false;
    }

    public RoutingRuleMetaData getRule(int i)
    {
    	return (RoutingRuleMetaData)elementAt(i);
    }
    
    public HashMap getSummaryHashOfNames()
    {
        HashMap hash = new HashMap();
		
		Enumeration allElems = elements();
        while (allElems.hasMoreElements()) 
        {
        	RoutingRuleMetaData currElem = (RoutingRuleMetaData)allElems.nextElement();
            
        	// Keyed by ID, so if two entries share an ID the later entry's name replaces the
        	// earlier one.
        	hash.put(currElem.getID(), currElem.getName());            
        }
        
		return hash;
    }
    
    public HashMap getSummaryHashOfIDs()
    {
        HashMap hash = new HashMap();
		
		Enumeration allElems = elements();
        while (allElems.hasMoreElements()) 
        {
        	RoutingRuleMetaData currElem = (RoutingRuleMetaData)allElems.nextElement();
            
        	// Keyed by name, so two rules with the same name leave only the later rule's ID in the
        	// map.
        	hash.put(currElem.getName(), currElem.getID());            
        }
        
		return hash;
    }

    public synchronized IData getIData()
    {
        Vector contents = new Vector();
        Enumeration e = elements();
        while (e.hasMoreElements())       
            contents.addElement(e.nextElement());

        IData data = IDataFactory.create(1);
        ValuesEmulator.put(data, "contents", contents);
        return data;
    }

    public synchronized void setIData(IData data)
    {
    	// Release current vector
		this.removeAllElements();

		// Get new vector from IData
		Vector l = (Vector) ValuesEmulator.get(data, "contents");
		
		// The list is already emptied above, so an IData without "contents" leaves it empty rather
		// than unchanged.
		if(l != null)
		{
	        // Add incoming elements to vector
	        Enumeration e = l.elements();
	        while ( e.hasMoreElements() )
	            this.addElement(e.nextElement());
		}
    }
}
