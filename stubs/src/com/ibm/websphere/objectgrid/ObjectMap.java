// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

import java.util.Collection;
import java.util.List;

import com.ibm.websphere.objectgrid.datagrid.AgentManager;
import com.ibm.websphere.objectgrid.plugins.index.FinderException;
import com.ibm.websphere.objectgrid.plugins.index.MapRangeIndex;

/**
 * One map of a grid, seen through a session: each operation goes to the catalog server.
 */
public class ObjectMap {

    private final Session session;
    private final String name;

    ObjectMap(Session session, String name) {
        this.session = session;
        this.name = name;
    }

    public Object get(Object key) throws ObjectGridException {
        return session.grid.call("get", name, key);
    }

    public boolean containsKey(Object key) throws ObjectGridException {
        return (Boolean) session.grid.call("containsKey", name, key);
    }

    /** Throws DuplicateKeyException when the key is present. */
    public void insert(Object key, Object value) throws ObjectGridException {
        if (!(Boolean) session.grid.call("insert", name, key, value)) {
            throw new DuplicateKeyException("Duplicate key: " + key);
        }
        session.changed(this, key, null);
    }

    public void update(Object key, Object value) throws ObjectGridException {
        session.changed(this, key, session.grid.call("update", name, key, value));
    }

    public Object remove(Object key) throws ObjectGridException {
        final Object before = session.grid.call("remove", name, key);
        session.changed(this, key, before);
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
        return (MapRangeIndex) (low, high) -> {
            try {
                return ((List<?>) session.grid.call("range", this.name, low, high)).iterator();
            } catch (ObjectGridException e) {
                throw new FinderException(e.getMessage());
            }
        };
    }

    public AgentManager getAgentManager() {
        return new AgentManager(session, this);
    }
}
