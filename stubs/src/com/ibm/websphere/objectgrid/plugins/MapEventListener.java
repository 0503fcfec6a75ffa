// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.plugins;

public interface MapEventListener {

    void entryEvicted(Object key, Object value);

    void preloadCompleted(Throwable failure);
}
