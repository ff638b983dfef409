/* Stand-in for the maker's deployer framework (com.webmethods.deployer.common.acdl): written from this project's callers; does the real work. */
package com.webmethods.deployer.common.acdl;

/** Constants of the composite descriptors. */
public class AcdlConstants {

    /** The products whose assets a composite can refer to. */
    public enum SAGApplicationNs {
        IS
    }
}
