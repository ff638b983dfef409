/*
 * Wraps an Enumeration of BizDocAttribute objects and yields only the non-null ones, skipping
 * deleted attributes unless includeDeleted is set. It reads one element ahead: the constructor and
 * each nextElement call fetch the next match into next, so hasMoreElements only checks next for
 * null.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocAttribute;

import java.util.Enumeration;

public class BizDocAttributeEnumeration
    implements Enumeration {

    Enumeration attribs;
    BizDocAttribute next;
    boolean includeDeleted;

    /*
     * Constructor; reads ahead the first attribute to return
     */
    public BizDocAttributeEnumeration(Enumeration attribs, boolean includeDeleted) {
        this.attribs = attribs;
        this.includeDeleted = includeDeleted;
    	this.next = nextAttribute();
    }

    public boolean hasMoreElements() {
        return next != null ;
    }

    public Object nextElement() {

        Object element = next;
        next = nextAttribute();

        return element;
    }

    private BizDocAttribute nextAttribute() {

        BizDocAttribute attribute = null;

        while (attribs.hasMoreElements()) {

            attribute = (BizDocAttribute) attribs.nextElement();

            if (attribute == null) {
                continue;
            }

	    	if (attribute.isDeleted() && !includeDeleted) {
	    		// Cleared so that a deleted last element is not returned when the loop ends.
	    		attribute = null;
	    		continue;
	    	}

            break;
        }

        return attribute;
    }
}
