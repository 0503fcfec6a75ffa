// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.server;

import java.util.Properties;

/**
 * This server's properties: catalogServiceEndPoints is the catalog service it bootstraps with.
 */
public class ServerProperties {

    private final Properties properties;

    ServerProperties(Properties properties) {
        this.properties = properties;
    }

    public String getCatalogServiceBootstrap() {
        return properties.getProperty("catalogServiceEndPoints");
    }
}
