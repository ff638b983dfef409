/* Stand-in for the maker's deployer framework (com.webmethods.deployer.common.acdl): written from this project's callers; does the real work. */
package com.webmethods.deployer.common.acdl;

/** Helpers for composite descriptors. */
public class AcdlUtils {

    /**
     * True for an asset that ships with the product itself and so is never deployed: for the
     * integration server, services and document types in the "wm" and "pub" folders
     * (e.g. "pub.flow:debugLog", "wm.tn.doc:view").
     */
    public static boolean isNativeAsset(String name, AcdlConstants.SAGApplicationNs ns) {
        if (name == null) return false;
        String n = name.replace(':', '.');
        return ns == AcdlConstants.SAGApplicationNs.IS && (n.startsWith("wm.") || n.startsWith("pub."));
    }
}
