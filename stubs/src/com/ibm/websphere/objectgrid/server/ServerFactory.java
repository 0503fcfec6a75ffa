// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServerFactory {

    /** From the server properties file that the system property objectgrid.server.props names. */
    public static ServerProperties getServerProperties() {
        final Properties properties = new Properties();
        final String file = System.getProperty("objectgrid.server.props");
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the server properties " + file, e);
            }
        }
        return new ServerProperties(properties);
    }
}
