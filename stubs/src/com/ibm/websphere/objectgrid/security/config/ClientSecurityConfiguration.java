// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.security.config;

import java.util.Properties;

import com.ibm.websphere.objectgrid.security.plugins.CredentialGenerator;

/**
 * A client's security settings: those of its properties file, and what it is given.
 */
public class ClientSecurityConfiguration {

    private final Properties properties;
    private boolean securityEnabled;
    private CredentialGenerator credentialGenerator;

    ClientSecurityConfiguration(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    public void setSecurityEnabled(boolean securityEnabled) {
        this.securityEnabled = securityEnabled;
    }

    public CredentialGenerator getCredentialGenerator() {
        return credentialGenerator;
    }

    public void setCredentialGenerator(CredentialGenerator credentialGenerator) {
        this.credentialGenerator = credentialGenerator;
    }
}
