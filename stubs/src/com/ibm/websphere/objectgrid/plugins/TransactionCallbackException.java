// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.plugins;

public class TransactionCallbackException extends com.ibm.websphere.objectgrid.ObjectGridException {

    private static final long serialVersionUID = 1L;

    public TransactionCallbackException(String message) {
        super(message);
    }
}
