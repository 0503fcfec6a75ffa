// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;

/**
 * Connects to catalog services and hands out grids. The grids live in this JVM's memory, one per
 * grid name, shared by every connection.
 */
public class ObjectGridManager {

    private static final Map<String, ObjectGrid> grids = new ConcurrentHashMap<String, ObjectGrid>();
    private boolean traceEnabled;
    private String traceSpecification;

    /**
     * Succeeds when a TCP connection opens to one of the comma-separated host:port endpoints.
     */
    public ClientClusterContext connect(String catalogServerEndpoints, ClientSecurityConfiguration security,
            URL overrideObjectGridXml) throws ConnectException {
        for (String endpoint : catalogServerEndpoints.split(",")) {
            final int colon = endpoint.lastIndexOf(':');
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(endpoint.substring(0, colon), Integer.parseInt(endpoint.substring(colon + 1))), 5000);
                return new ClientClusterContext(endpoint);
            } catch (Exception e) {
                // try the next endpoint
            }
        }
        throw new ConnectException("Cannot connect to the catalog service at " + catalogServerEndpoints);
    }

    public ObjectGrid getObjectGrid(ClientClusterContext context, String gridName) {
        return grids.computeIfAbsent(gridName, ObjectGrid::new);
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public void setTraceSpecification(String traceSpecification) {
        this.traceSpecification = traceSpecification;
    }

    public String getTraceSpecification() {
        return traceSpecification;
    }
}
