// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

import java.net.Socket;
import java.net.URL;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.ws.objectgrid.InitializationService;

/**
 * Connects to catalog services and hands out grids, which the catalog server holds.
 */
public class ObjectGridManager {

    private boolean traceEnabled;
    private String traceSpecification;

    /**
     * Succeeds when a TCP connection opens to one of the comma-separated host:port endpoints.
     */
    public ClientClusterContext connect(String catalogServerEndpoints, ClientSecurityConfiguration security,
            URL overrideObjectGridXml) throws ConnectException {
        for (String endpoint : catalogServerEndpoints.split(",")) {
            try (Socket s = new Socket()) {
                s.connect(InitializationService.address(endpoint), 5000);
                return new ClientClusterContext(endpoint);
            } catch (Exception e) {
                // try the next endpoint
            }
        }
        throw new ConnectException("Cannot connect to the catalog service at " + catalogServerEndpoints);
    }

    public ObjectGrid getObjectGrid(ClientClusterContext context, String gridName) {
        return new ObjectGrid(InitializationService.address(context.getClusterName()), gridName);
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
