// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.security.plugins.builtins;

import com.ibm.websphere.objectgrid.security.plugins.Credential;
import com.ibm.websphere.objectgrid.security.plugins.CredentialGenerator;

/**
 * Gives a credential of the user name and password it was made with.
 */
public class UserPasswordCredentialGenerator implements CredentialGenerator {

    private String userName;
    private String password;

    public UserPasswordCredentialGenerator(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public Credential getCredential() {
        return new Credential() {
            private static final long serialVersionUID = 1L;
        };
    }

    /** "user password". */
    @Override
    public void setProperties(String properties) {
        final String[] parts = properties.split(" ", 2);
        userName = parts[0];
        password = parts.length > 1 ? parts[1] : null;
    }
}
