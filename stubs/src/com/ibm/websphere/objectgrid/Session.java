// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

import java.util.ArrayList;
import java.util.List;

/**
 * A session on a grid. Outside a transaction every change takes effect at once; within one
 * (begin), rollback undoes the changes made since.
 */
public class Session {

    final ObjectGrid grid;
    /** Each change made within the transaction: map, key, value before. */
    private List<Object[]> undo;
    private boolean closed;

    Session(ObjectGrid grid) {
        this.grid = grid;
    }

    public ObjectMap getMap(String name) throws UndefinedMapException {
        if (closed) {
            throw new UndefinedMapException("The session is closed");
        }
        return new ObjectMap(this, name);
    }

    public void begin() {
        undo = new ArrayList<Object[]>();
    }

    public boolean isTransactionActive() {
        return undo != null;
    }

    public void rollback() throws ObjectGridException {
        final List<Object[]> changes = undo;
        undo = null;
        for (int i = changes.size() - 1; i >= 0; i--) {
            final Object[] change = changes.get(i);
            if (change[2] == null) {
                ((ObjectMap) change[0]).remove(change[1]);
            } else {
                ((ObjectMap) change[0]).update(change[1], change[2]);
            }
        }
    }

    public void close() {
        closed = true;
    }

    /** Records one change made within a transaction. */
    void changed(ObjectMap map, Object key, Object before) {
        if (undo != null) {
            undo.add(new Object[] {map, key, before});
        }
    }
}
