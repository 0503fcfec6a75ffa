// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

public class ConnectException extends ObjectGridException {

    private static final long serialVersionUID = 1L;

    public ConnectException(String message) {
        super(message);
    }
}
