/* Stand-in for the host server API (com.wm.app.b2b.server.cluster): written from this project's callers; does the real work. */
package com.wm.app.b2b.server.cluster;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/** This host is not clustered: the cluster has no hosts. */
public class ClusterManager {

    /** "hosts": the cluster's hosts (IData[] with "hostAddress"); empty here. */
    public static IData getClusterHosts() {
        return IDataFactory.create(new Object[][] {{"hosts", new IData[0]}});
    }
}
