// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.security.plugins;

public class CannotGenerateCredentialException extends Exception {

    private static final long serialVersionUID = 1L;

    public CannotGenerateCredentialException(String message) {
        super(message);
    }
}
