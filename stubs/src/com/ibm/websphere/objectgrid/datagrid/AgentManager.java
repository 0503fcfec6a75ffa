// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.datagrid;

import java.util.Collections;

import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;

/**
 * Runs agents on one map, in the client over the map's operations, as over one partition.
 */
public class AgentManager {

    private final Session session;
    private final ObjectMap map;

    public AgentManager(Session session, ObjectMap map) {
        this.session = session;
        this.map = map;
    }

    public Object callReduceAgent(ReduceGridAgent agent) {
        return agent.reduceResults(Collections.singletonList(agent.reduce(session, map)));
    }
}
