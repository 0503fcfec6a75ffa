// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.security.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.ibm.websphere.objectgrid.ObjectGridRuntimeException;

public class ClientSecurityConfigurationFactory {

    /** Reads the client's security properties file. */
    public static ClientSecurityConfiguration getClientSecurityConfiguration(String file) {
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new ObjectGridRuntimeException("Cannot read the client security file " + file + ": " + e);
        }
        return new ClientSecurityConfiguration(properties);
    }
}
