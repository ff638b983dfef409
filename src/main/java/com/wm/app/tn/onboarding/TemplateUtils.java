/*
 * Installs onboarding template data taken from an IData: template group definitions first, then
 * template field definitions, then standard templates, each handed to TemplatesOps one Vector
 * element at a time. installTemplateData fixes that order, and each helper does nothing when its
 * Vector is null. Any exception from a cast or from TemplatesOps stops the remaining installs and
 * reaches the caller.
 */
package com.wm.app.tn.onboarding;

import com.wm.app.tn.db.TemplatesOps;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Vector;

public class TemplateUtils {
    
    public static IData installTemplateData
        (IData data) throws Exception {

        /* Install template group definitions **/
        Vector tmpGrp_data = (Vector)ValuesEmulator.get(data, "templateGroupDefs");
        installTemplGrpDefs(tmpGrp_data);
        
        /* Install template field definitions **/
        Vector tmpFd_data = (Vector)ValuesEmulator.get(data, "templateFieldDefs");
        installTemplFieldDefs(tmpFd_data);
        
        /* Install standard template definitions **/
        Vector stdTmp_data = (Vector)ValuesEmulator.get(data, "standardTemplateDefs");
        installStandardTemplates(stdTmp_data);
        
        // Always returns null, so callers get only the stored side effects.
        return null; 
    }

    public static void installTemplGrpDefs
        (Vector data) throws Exception {
        
        if (data == null) return;
        
        TemplateGroup tmGrp = null;

        for (int i=0; i<data.size(); i++) {
            // Each element must be a TemplateGroup, or a ClassCastException ends the loop after
            // the earlier groups were already added.
            tmGrp = (TemplateGroup)data.elementAt(i);
            TemplatesOps.addGroup(tmGrp);
        }
            
    }
    
    public static void installTemplFieldDefs
        (Vector data) throws Exception {
        
        if (data == null) return;
        
        TemplateField tmFld = null;
        
        for (int i=0; i<data.size(); i++) {
            tmFld = (TemplateField)data.elementAt(i);
            TemplatesOps.addTemplateField(tmFld);
        }

    }
    
    public static void installStandardTemplates
        (Vector data) throws Exception {
        
        if (data == null) return; 
        
        Template stdTmp = null;

        for (int i=0; i<data.size(); i++) {
            // Same rule here: each element must be a Template.
            stdTmp = (Template)data.elementAt(i);
            TemplatesOps.createTemplate(stdTmp);
        }
    }
}
