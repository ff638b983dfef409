/* Stand-in for the maker's deployer framework (com.webmethods.deployer.common.acdl): written from this project's callers; does the real work. */
package com.webmethods.deployer.common.acdl;

/** The composite a descriptor describes (its root element). */
public class AcdlCompositeAsset {
    private final String name;

    AcdlCompositeAsset(String name) {
        this.name = name;
    }

    /** The composite's "name" attribute. */
    public String getName() {
        return name;
    }
}
