// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

/**
 * A connection to a catalog service; its cluster name is the endpoint it reached.
 */
public class ClientClusterContext {

    private final String clusterName;

    ClientClusterContext(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterName() {
        return clusterName;
    }
}
