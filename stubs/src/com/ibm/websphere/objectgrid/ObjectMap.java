// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListMap;

import com.ibm.websphere.objectgrid.datagrid.AgentManager;
import com.ibm.websphere.objectgrid.plugins.index.MapRangeIndex;

/**
 * One map of a grid, seen through a session.
 */
public class ObjectMap {

    private final Session session;
    private final ConcurrentSkipListMap<Object, Object> map;

    ObjectMap(Session session, ConcurrentSkipListMap<Object, Object> map) {
        this.session = session;
        this.map = map;
    }

    public Object get(Object key) throws ObjectGridException {
        return map.get(key);
    }

    public boolean containsKey(Object key) throws ObjectGridException {
        return map.containsKey(key);
    }

    /** Throws DuplicateKeyException when the key is present. */
    public void insert(Object key, Object value) throws ObjectGridException {
        if (map.putIfAbsent(key, value) != null) {
            throw new DuplicateKeyException("Duplicate key: " + key);
        }
        session.changed(map, key, null);
    }

    public void update(Object key, Object value) throws ObjectGridException {
        session.changed(map, key, map.put(key, value));
    }

    public Object remove(Object key) throws ObjectGridException {
        final Object before = map.remove(key);
        session.changed(map, key, before);
        return before;
    }

    public void removeAll(Collection keys) throws ObjectGridException {
        for (Object key : keys) {
            remove(key);
        }
    }

    /** The range index "key" over the map's keys. */
    public Object getIndex(String name) throws ObjectGridException {
        if (!name.equals("key")) {
            throw new IndexUndefinedException("No index " + name);
        }
        return (MapRangeIndex) (low, high) -> map.subMap(low, true, high, true).keySet().iterator();
    }

    public AgentManager getAgentManager() {
        return new AgentManager(session, this);
    }
}
