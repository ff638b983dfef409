package com.wm.app.tn.util;

/**
 * Static version and/or build number describing this release of the
 * TN API.
 */
public class TNBuild {


    /**
     * Version and build returned by the accessors below.
     */
    static final String VERSION="9.0.1.0";
    static final String BUILD="1";

    // Defined indicating if this is a production build or not
    public static final boolean PRODUCTION_BUILD = false;


    // This is what this module is most compatible with.
    static final String COMPATIBLE = "9.0.1.0";

    public static final String getVersion () {
        return VERSION;
    }


    public static final String getBuild () {
        return BUILD;
    }


    public static final String getCompatibleWith () {
        return COMPATIBLE;
    }


}
