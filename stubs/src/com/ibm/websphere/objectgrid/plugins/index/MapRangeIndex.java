// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.plugins.index;

import java.util.Iterator;

/**
 * A range index over a map's keys.
 */
public interface MapRangeIndex {

    /** The keys from low to high, both included, in order. */
    Iterator findRange(Object low, Object high) throws FinderException;
}
