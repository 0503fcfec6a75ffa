// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.plugins.index;

public class FinderException extends com.ibm.websphere.objectgrid.ObjectGridException {

    private static final long serialVersionUID = 1L;

    public FinderException(String message) {
        super(message);
    }
}
