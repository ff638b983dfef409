/*
 * Holds nine on/off flags that pick which kinds of BizDoc data a scheduled archival service
 * covers, and converts them to and from IData. getIData writes every flag as the string "true" or
 * "false" under a key equal to its field name, and setIData reads those same keys back, so one
 * instance's output restores an equal instance. Flags start false, and setIData leaves a flag
 * untouched when its key is absent. ScheduledArchivalService nests this IData under its "options"
 * key.
 */
package com.wm.app.tn.archive;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public class ScheduledArchivalOptions implements IDataCodable
{
    //constants
    public static final String TRUE = "true";
    public static final String FALSE = "false";
        
    //members
    private boolean BizDoc                 = false;
    /**
     * Like BizDoc, every flag defaults to false, so a fresh instance, or one decoded from IData
     * without a given key, leaves that kind off.
     */
    private boolean BizDocContent          = false;
    private boolean BizDocAttribute        = false;
    private boolean BizDocArrayAttribute   = false;
    private boolean BizDocRelationship     = false;
    private boolean DeliveryJob            = false;
    private boolean ActivityLog            = false;
    private boolean BizDocUniqueKeys       = false;
    private boolean EDITracking            = false;
    
    public boolean isBizDocEnabled()
    {
        return BizDoc;
    }
    
    public boolean isBizDocContentEnabled()
    {
        return BizDocContent;
    }
    
    public boolean isBizDocAttributeEnabled()
    {
        return BizDocAttribute;
    }
    
    public boolean isBizDocArrayAttributeEnabled()
    {
        return BizDocArrayAttribute;
    }
    
    public boolean isBizDocRelationshipEnabled()
    {
        return BizDocRelationship;
    }
    
    public boolean isDeliveryJobEnabled()
    {
        return DeliveryJob;
    }
    
    public boolean isActivityLogEnabled()
    {
        return ActivityLog;
    }
    
    public boolean isBizDocUniqueKeysEnabled()
    {
        return BizDocUniqueKeys;
    }
    
    public boolean isEDITrackingEnabled()
    {
        return EDITracking;
    }
    
    public void setBizDocEnabled(boolean BizDoc )
    {
        this.BizDoc = BizDoc;
    }
    
    public void setBizDocContentEnabled(boolean BizDocContent)
    {
        this.BizDocContent = BizDocContent;
    }
    
    public void setBizDocAttributeEnabled(boolean BizDocAttribute)
    {
        this.BizDocAttribute = BizDocAttribute;
    }
    
    public void setBizDocArrayAttributeEnabled(boolean BizDocArrayAttribute)
    {
        this.BizDocArrayAttribute = BizDocArrayAttribute;
    }
    
    public void setBizDocRelationshipEnabled(boolean BizDocRelationship)
    {
        this.BizDocRelationship = BizDocRelationship;
    }
    
    public void setDeliveryJobEnabled(boolean DeliveryJob )
    {
        this.DeliveryJob  = DeliveryJob;
    }
    
    public void setActivityLogEnabled(boolean ActivityLog)
    {
        this.ActivityLog = ActivityLog;
    }
    
    public void setBizDocUniqueKeysEnabled(boolean BizDocUniqueKeys)
    {
        this.BizDocUniqueKeys = BizDocUniqueKeys;
    }
    
    public void setEDITrackingEnabled(boolean EDITracking)
    {
        this.EDITracking = EDITracking;
    }
    
    public String toString()
    {
        // The 200 is only a starting capacity; the buffer grows if the text runs longer.
        StringBuffer s = new StringBuffer(200);

        s.append("---( Options )---");
        // Each flag becomes one line of the form "\n Name: value", with the value printed as true
        // or false from its getter.
        s.append("\n BizDoc: "                 ).append(this.isBizDocEnabled());
        s.append("\n BizDocContent: "          ).append(this.isBizDocContentEnabled());
        s.append("\n BizDocAttribute: "        ).append(this.isBizDocAttributeEnabled());
        s.append("\n BizDocArrayAttribute: "   ).append(this.isBizDocArrayAttributeEnabled());
        s.append("\n BizDocRelationship: "     ).append(this.isBizDocRelationshipEnabled());
        s.append("\n DeliveryJob: "            ).append(this.isDeliveryJobEnabled());
        s.append("\n ActivityLog: "            ).append(this.isActivityLogEnabled());
        s.append("\n BizDocUniqueKeys: "       ).append(this.isBizDocUniqueKeysEnabled());
        s.append("\n EDITracking: "            ).append(this.isEDITrackingEnabled());

        return s.toString();
    }    
    
    /**
     * Synchronized, like setIData, so on one instance a snapshot cannot interleave with a decode
     * running through setIData.
     */
    public synchronized IData getIData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();

        // insertAfter on a new cursor appends in call order, so keys appear in field order; values
        // are strings, e.g. a default instance yields "false" under all nine keys.
        c.insertAfter("BizDoc",               Boolean.toString(this.isBizDocEnabled()));
        c.insertAfter("BizDocContent",        Boolean.toString(this.isBizDocContentEnabled()));
        c.insertAfter("BizDocAttribute",      Boolean.toString(this.isBizDocAttributeEnabled()));
        c.insertAfter("BizDocArrayAttribute", Boolean.toString(this.isBizDocArrayAttributeEnabled()));
        c.insertAfter("BizDocRelationship",   Boolean.toString(this.isBizDocRelationshipEnabled()));
        c.insertAfter("DeliveryJob",          Boolean.toString(this.isDeliveryJobEnabled()));
        c.insertAfter("ActivityLog",          Boolean.toString(this.isActivityLogEnabled()));
        c.insertAfter("BizDocUniqueKeys",     Boolean.toString(this.isBizDocUniqueKeysEnabled()));
        c.insertAfter("EDITracking",          Boolean.toString(this.isEDITrackingEnabled()));

        // Releases the cursor; the built IData is returned and still holds the inserted keys.
        c.destroy();
        return d;
    }

    // implements the IDataCodable interface method
    public synchronized void setIData(IData d)
    {
        // Needs a non-null d; the service's decoder only calls this after checking that its
        // "options" value is not null.
        IDataCursor c = d.getCursor();

        // first(key) moves the cursor to that key and returns false when it is absent, leaving the
        // flag as it was. parseBoolean ignores case and yields false for anything else, so "TRUE"
        // gives true while "yes" or a null value gives false; a non-String value makes the cast
        // throw ClassCastException.
        if(c.first("BizDoc"))               this.setBizDocEnabled(Boolean.parseBoolean((String) c.getValue()));
        if(c.first("BizDocContent"))        this.setBizDocContentEnabled(Boolean.parseBoolean((String) c.getValue()));
        if(c.first("BizDocAttribute"))      this.setBizDocAttributeEnabled(Boolean.parseBoolean((String) c.getValue()));
        if(c.first("BizDocArrayAttribute")) this.setBizDocArrayAttributeEnabled(Boolean.parseBoolean((String) c.getValue()));
        if(c.first("BizDocRelationship"))   this.setBizDocRelationshipEnabled(Boolean.parseBoolean((String) c.getValue()));
        if(c.first("DeliveryJob"))          this.setDeliveryJobEnabled(Boolean.parseBoolean((String) c.getValue()));
        if(c.first("ActivityLog"))          this.setActivityLogEnabled(Boolean.parseBoolean((String) c.getValue()));
        if(c.first("BizDocUniqueKeys"))     this.setBizDocUniqueKeysEnabled(Boolean.parseBoolean((String) c.getValue()));
        if(c.first("EDITracking"))          this.setEDITrackingEnabled(Boolean.parseBoolean((String) c.getValue()));
        
        // Releases the cursor once all nine keys have been checked.
        c.destroy();
    }
}
