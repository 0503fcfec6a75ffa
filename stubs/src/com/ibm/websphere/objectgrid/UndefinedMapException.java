// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

public class UndefinedMapException extends ObjectGridException {

    private static final long serialVersionUID = 1L;

    public UndefinedMapException(String message) {
        super(message);
    }
}
