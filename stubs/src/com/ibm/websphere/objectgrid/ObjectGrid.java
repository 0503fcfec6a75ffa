// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One grid: maps by name, each made on first use and sorted by key.
 */
public class ObjectGrid {

    private final String name;
    final Map<String, ConcurrentSkipListMap<Object, Object>> maps = new ConcurrentHashMap<String, ConcurrentSkipListMap<Object, Object>>();

    ObjectGrid(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Session getSession() throws ObjectGridException {
        return new Session(this);
    }
}
