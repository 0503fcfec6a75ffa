// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.security.plugins;

public interface CredentialGenerator {

    Credential getCredential() throws CannotGenerateCredentialException;

    void setProperties(String properties);
}
