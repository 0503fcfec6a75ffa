// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.datagrid;

import java.io.Serializable;
import java.util.Collection;

import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;

/**
 * Runs reduce on each partition's map; reduceResults merges the partitions' results.
 */
public interface ReduceGridAgent extends Serializable {

    Object reduce(Session session, ObjectMap map);

    Object reduce(Session session, ObjectMap map, Collection keys);

    Object reduceResults(Collection results);
}
