// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A session on a grid. Outside a transaction every change takes effect at once; within one
 * (begin), rollback undoes the changes made since.
 */
public class Session {

    private final ObjectGrid grid;
    private List<Runnable> undo;
    private boolean closed;

    Session(ObjectGrid grid) {
        this.grid = grid;
    }

    public ObjectMap getMap(String name) throws UndefinedMapException {
        if (closed) {
            throw new UndefinedMapException("The session is closed");
        }
        return new ObjectMap(this, grid.maps.computeIfAbsent(name, n -> new ConcurrentSkipListMap<Object, Object>()));
    }

    public void begin() {
        undo = new ArrayList<Runnable>();
    }

    public boolean isTransactionActive() {
        return undo != null;
    }

    public void rollback() {
        for (int i = undo.size() - 1; i >= 0; i--) {
            undo.get(i).run();
        }
        undo = null;
    }

    public void close() {
        closed = true;
    }

    /** Records how to undo one change made within a transaction. */
    void changed(ConcurrentSkipListMap<Object, Object> map, Object key, Object before) {
        if (undo != null) {
            undo.add(() -> {
                if (before == null) {
                    map.remove(key);
                } else {
                    map.put(key, before);
                }
            });
        }
    }
}
