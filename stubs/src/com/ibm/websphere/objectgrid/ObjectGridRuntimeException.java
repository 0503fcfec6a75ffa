// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

public class ObjectGridRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ObjectGridRuntimeException(String message) {
        super(message);
    }
}
