package com.wm.app.tn.onboarding;

import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A template group is stored as fixed slots. The *_IDX fields take slot numbers in declaration
 * order, which must match the row order returned by TemplateGroupSchema.
 */
public class TemplateGroup extends TNFixedData {
    /** 
     * This is the index used to get/set the ID of the Template Group.
     */
    protected int  GROUP_ID_IDX = nextID();

    /** 
     * This is the index used to get/set the Name of the Template Group.
     */
    protected int  GROUP_NAME_IDX = nextID();

    /** 
     * This is the index used to get/set the Description of the Template Group.
     */
    protected int  GROUP_DESCRIPTION_IDX = nextID();

    /** 
     * This is the index used to get/set the list of Fields for the 
     * Template Group.
     */
    protected int  GROUP_FIELDS_IDX = nextID();

    /** 
     * This is the index used to get/set the List Order the Template Group.
     */
    protected int  GROUP_ORDER_IDX = nextID();

    /** 
     * This is the index used to get/set the Display Column of the Template Group.
     */
    protected int  DISPLAY_COLUMN_IDX = nextID();

    private static final String GROUP_ID          = "GroupID";
    private static final String GROUP_Name        = "GroupName";
    private static final String GROUP_Desc        = "GroupDescription";
    private static final String GROUP_Fields      = "GroupFields";
    private static final String GROUP_ORDER       = "GroupOrder";
    private static final String DISPLAY_COLUMN    = "DisplayColumn";
    /** 
     * Default Constructor.
     */
    public TemplateGroup() {
        // GroupOrder defaults to 0 and DisplayColumn defaults to 1.
        super(TemplateGroupSchema());
    }

    /**
     * Subclasses pass extra rows here, which are merged with the base schema through merge.
     */
    protected TemplateGroup(Object[][] schema) {
        super(merge(TemplateGroupSchema(), schema));
    }

    /**
     * This copies only the keys that are present, and a null input returns null. GroupFields must
     * be an IData array, because each element is converted to a TemplateField. GroupOrder and
     * DisplayColumn must be Integer values.
     */
    public static TemplateGroup createTmpGrp
        (IData tmpatGrp) {

        TemplateGroup tmpGrp = null;
        IDataCursor   cur    = null;

        if (tmpatGrp != null) {
            tmpGrp = new TemplateGroup();
            cur = tmpatGrp.getCursor();
            
            if (cur.first(GROUP_ID)) {
                tmpGrp.setGroupID((String)cur.getValue());
            }
        
            if (cur.first(GROUP_Name)) {
                tmpGrp.setGroupName((String)cur.getValue());
            }
        
            if (cur.first(GROUP_Desc)) {
                tmpGrp.setGroupDescription((String)cur.getValue());
            }
        
            if (cur.first(GROUP_Fields)) {
                tmpGrp.setGroupFields((IData[])cur.getValue());
                
            }
        
            if (cur.first(GROUP_ORDER)) {
                tmpGrp.setGroupOrder(((Integer)cur.getValue()).intValue());
            }
        
            if (cur.first(DISPLAY_COLUMN)) {
                tmpGrp.setDisplayColumn(((Integer)cur.getValue()).intValue());
            }      
        }
        
        return tmpGrp;
    }
    
    private static Object[][] TemplateGroupSchema() {
        Object[][] tmpGrp = 
            {
                { GROUP_ID,           null },
                { GROUP_Name,         null },
                { GROUP_Desc,         null },
                { GROUP_Fields,       null },
                { GROUP_ORDER,        Integer.valueOf("0") },
                { DISPLAY_COLUMN,     Integer.valueOf("1") }
            };
                
        return tmpGrp;
    }    
    
    
    /**
     * Creates a new TemplateGroup
     * @return the newly created TemplateGroup created
     */
    public static IData create() 
    {
        return new TemplateGroup();
    }

    /**
     * Renders this TemplateGroup object as a human-readable string.
     * 
     * @return A string displaying the group name and its field names
     */
    public String toString() {
        String newline = System.getProperty("line.separator");
        StringBuffer s = new StringBuffer();
        s.append("----------(Template Group)----------").append(newline);
        s.append(" Group Name\t:").append(getGroupName()).append(newline);
        // This may be null when no fields were set. Each field must be non-null, or the loop
        // throws.
        TemplateField[] fields = getGroupFields();
        if (fields != null) {
            for (int i=0; i<fields.length; i++) {
                s.append("\t\tField[" + i + "]:").append(fields[i].getFieldName()).append(newline);
            }
        }
        return s.toString();
    }


    /**
     * Sets the Group ID for a new Group.
     *
     * @param id
     */
    public final void setGroupID
        (String id) 
    {
        set(GROUP_ID_IDX, id);
    }

    /**
     * Sets the name of this new Group.
     *
     * @param groupName
     */
    public final void setGroupName
        (String groupName) 
    {
        set(GROUP_NAME_IDX, groupName);
    }

    /**
     * Sets the description of this new Group.
     *
     * @param Description
     */
    public final void setGroupDescription
        (String Description) 
    {
        set(GROUP_DESCRIPTION_IDX, Description);
    }

    /**
     * Sets the fields of the template group.
     *
     * @param fields
     */
    public final void setGroupFields
        (TemplateField[] fields) 
    {
        set(GROUP_FIELDS_IDX, fields);
    }

    /**
     * Sets the fields of the template group, converting each IData
     * into a TemplateField.
     *
     * @param fields
     */
    public final void setGroupFields
        (IData[] fields) 
    {
        // A null array throws NullPointerException here, since this catch does not handle it. Any
        // null element becomes a null TemplateField.
        try {
            int length = fields.length;
            IData[]        tmpFldsIData = fields;
            TemplateField[]        tmpFlds = new TemplateField[length];
            for (int i=0; i<length; i++) {
                tmpFlds[i] = TemplateField.createTmpFld(tmpFldsIData[i]);
            }
            set(GROUP_FIELDS_IDX, tmpFlds);
        } catch (ProfileStoreException pse) {
            // On a ProfileStoreException the stack trace is printed and the field slot is left
            // unchanged. The exception is not passed on to the caller.
            pse.printStackTrace();
        }
  }
    
    /**
     * Sets the List Order for the template group.
     *
     * @param groupOrder
     */
    public final void setGroupOrder
        (int groupOrder) 
    {
        set(GROUP_ORDER_IDX, Integer.valueOf(groupOrder));
    }
           /**
     * Sets the column in which this group is displayed in 
     * Template Manager.
     *
     */
    public final void setDisplayColumn
        (int displayColumn) 
    {
        set(DISPLAY_COLUMN_IDX, Integer.valueOf(displayColumn));
    }

    /**
     * Get the object Id of this group
     * @return Returns the object Id of the Group
     */
    public final String getGroupID() {
        return (String)get(GROUP_ID_IDX);
    }

    /**
     * Returns the Name of this group.
     * @return name of the group
     */
    public final String getGroupName() {
        return (String)get(GROUP_NAME_IDX);    
    }

    /**
     * Returns the Description of this group.
     * @return description of the group
     */
    public final String getDescription() {
        return (String)get(GROUP_DESCRIPTION_IDX);    
    }

    /**
     * Returns the list of fields in this group.
     * @return list of fields in this group
     */
    public final TemplateField[] getGroupFields() {
        return (TemplateField[])get(GROUP_FIELDS_IDX);
    }

    /**
     * This gets the template group list Order for this group.
     * @return the list Order
     */
    public final int getGroupOrder() {
        return ((Integer)get(GROUP_ORDER_IDX)).intValue();
    }

    /**
     * Gets the column in which this group is displayed on the template in 
     * Template Manager.
     * @return the column in which this group appears
     */
    public final int getDisplayColumn() {
        return ((Integer)get(DISPLAY_COLUMN_IDX)).intValue();
    }
}
