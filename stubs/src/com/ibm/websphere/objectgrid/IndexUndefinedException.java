// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

public class IndexUndefinedException extends ObjectGridException {

    private static final long serialVersionUID = 1L;

    public IndexUndefinedException(String message) {
        super(message);
    }
}
