// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

public class ObjectGridManagerFactory {

    private static final ObjectGridManager manager = new ObjectGridManager();

    public static ObjectGridManager getObjectGridManager() {
        return manager;
    }
}
