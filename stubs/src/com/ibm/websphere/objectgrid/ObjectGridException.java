// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

public class ObjectGridException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectGridException(String message) {
        super(message);
    }
}
