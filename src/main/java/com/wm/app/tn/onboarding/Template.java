/*
 * Holds one onboarding template as a TNFixedData record, with each typed getter and setter reading
 * or writing one slot through its index field. The constructor gives the superclass one row per
 * slot, each a name and a starting value. Each accessor casts the stored object back to the type
 * its setter puts in.
 */
package com.wm.app.tn.onboarding;

import com.wm.app.tn.util.TNFixedData;

/**
 * An onboarding template: its name, description, custom service, enabled flag and the groups of
 * fields it shows. Stored as fixed slots, like TemplateGroup; the *_IDX fields take slot numbers
 * in declaration order, which must match the schema rows.
 */
public class Template extends TNFixedData {

    /**
     * These index fields are instance initializers, so Java assigns them only after the superclass
     * constructor has received the rows. The declarations here and the rows in the constructor
     * must stay in the same order.
     */
    protected int TEMPLATE_ID_IDX = nextID();
    protected int TEMPLATE_NAME_IDX = nextID();
    protected int DESCRIPTION_IDX = nextID();
    protected int CUSTOM_SERVICE_IDX = nextID();
    protected int ENABLED_IDX = nextID();
    protected int TEMPLATE_GROUPS_IDX = nextID();

    public Template() {
        super(new Object[][] {
            { "TemplateId", null },
            { "TemplateName", null },
            { "Description", null },
            { "CustomService", null },
            { "Enabled", Integer.valueOf(0) },
            { "TemplateGroups", null }
        });
    }

    public final String getTemplateId() {
        return (String)get(TEMPLATE_ID_IDX);
    }

    public final void setTemplateId(String id) {
        set(TEMPLATE_ID_IDX, id);
    }

    public final String getTemplateName() {
        return (String)get(TEMPLATE_NAME_IDX);
    }

    public final void setTemplateName(String name) {
        set(TEMPLATE_NAME_IDX, name);
    }

    public final String getDescription() {
        return (String)get(DESCRIPTION_IDX);
    }

    public final void setDescription(String description) {
        set(DESCRIPTION_IDX, description);
    }

    public final String getCustomService() {
        return (String)get(CUSTOM_SERVICE_IDX);
    }

    public final void setCustomService(String service) {
        set(CUSTOM_SERVICE_IDX, service);
    }

    /**
     * Casts to Integer and unboxes, so the slot must hold an Integer; setEnabled always stores
     * one, and the row starts as Integer 0.
     */
    public final int getEnabled() {
        return ((Integer)get(ENABLED_IDX)).intValue();
    }

    public final void setEnabled(int enabled) {
        set(ENABLED_IDX, Integer.valueOf(enabled));
    }

    public final TemplateGroup[] getTemplateGroups() {
        return (TemplateGroup[])get(TEMPLATE_GROUPS_IDX);
    }

    public final void setTemplateGroups(TemplateGroup[] groups) {
        set(TEMPLATE_GROUPS_IDX, groups);
    }
}
