// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid;

import java.net.InetSocketAddress;

import com.ibm.ws.objectgrid.InitializationService;

/**
 * One grid, held by the catalog server that the client connected to; its maps are named on use.
 */
public class ObjectGrid {

    private final InetSocketAddress catalog;
    private final String name;

    ObjectGrid(InetSocketAddress catalog, String name) {
        this.catalog = catalog;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Session getSession() throws ObjectGridException {
        return new Session(this);
    }

    /** Sends one operation on the named map to the catalog server and returns its answer. */
    Object call(String operation, String map, Object... args) throws ObjectGridException {
        final Object[] request = new Object[args.length + 3];
        request[0] = operation;
        request[1] = name;
        request[2] = map;
        System.arraycopy(args, 0, request, 3, args.length);
        try {
            return InitializationService.send(catalog, request);
        } catch (Exception e) {
            throw new ObjectGridException("Lost the catalog server at " + catalog + ": " + e);
        }
    }
}
