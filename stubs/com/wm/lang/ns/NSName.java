/* Stand-in for the host server API (com.wm.lang.ns): written from this project's callers. */
package com.wm.lang.ns;

/** A service name "interface:node", e.g. "wm.tn.doc.xml:validate". */
public class NSName implements java.io.Serializable {
    private final String ifc;
    private final String node;

    private NSName(String ifc, String node) {
        this.ifc = ifc;
        this.node = node;
    }

    public static NSName create(String fullName) {
        if (fullName == null) return null;
        int i = fullName.lastIndexOf(':');
        return i < 0 ? new NSName("", fullName) : new NSName(fullName.substring(0, i), fullName.substring(i + 1));
    }

    public static NSName create(String ifc, String node) {
        return new NSName(ifc, node);
    }

    public String getInterfaceName() {
        return ifc;
    }

    public String getNodeName() {
        return node;
    }

    public String getFullName() {
        return ifc.isEmpty() ? node : ifc + ":" + node;
    }

    public String toString() {
        return getFullName();
    }

    public boolean equals(Object o) {
        return o instanceof NSName && ((NSName) o).getFullName().equals(getFullName());
    }

    public int hashCode() {
        return getFullName().hashCode();
    }
}
