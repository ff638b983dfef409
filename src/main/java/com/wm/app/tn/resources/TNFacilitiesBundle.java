/*
 * Holds a component code and a set of facility labels as constants, each resolved once when the
 * class is first initialized.
 */
package com.wm.app.tn.resources;

import com.wm.app.tn.err.SystemLog2;

/**
 * Text values for the component code, component description and
 * facility names of the component.
 *
 */
public class TNFacilitiesBundle {
    public static final String tnCompCode = "TNS";
    /**
     * Every value except the code comes from SystemLog2.clientFormat with a fixed group and
     * message number. Its text is whatever that call returns during class initialization, and it
     * does not change afterwards.
     */
    public static final String tnCompDesc = SystemLog2.clientFormat(2, 1126);

    public static final String facDatabase    = SystemLog2.clientFormat(2, 1127);
    public static final String facDocument    = SystemLog2.clientFormat(2, 1128);
    public static final String facGeneral     = SystemLog2.clientFormat(2, 1129);
    public static final String facPartner     = SystemLog2.clientFormat(2, 1130);
    public static final String facQuery       = SystemLog2.clientFormat(2, 1131);
    public static final String facRouting     = SystemLog2.clientFormat(2, 1132);
    public static final String facSecurity    = SystemLog2.clientFormat(2, 1133);
    public static final String facWebMngr     = SystemLog2.clientFormat(2, 1134);
    public static final String facEDI         = SystemLog2.clientFormat(2, 1163);
}
