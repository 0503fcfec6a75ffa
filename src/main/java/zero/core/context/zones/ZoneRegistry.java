/*
 * Maps zone names to their handlers. It starts with five in-memory zones plus the thread-bound
 * request and event zones. register replaces any handler under the same name, so a configured
 * persister can take over a built-in zone.
 */
package zero.core.context.zones;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZoneRegistry {

    /**
     * A ConcurrentHashMap lets lookups run while zones are being registered, and getZoneHandlers
     * returns a live view of it.
     */
    private final Map<String, ZoneHandler> zones = new ConcurrentHashMap<String, ZoneHandler>();

    public ZoneRegistry() {
        for (String name : new String[] {"config", "tmp", "storage", "appliance", "user"}) {
            register(name, new ZoneHandler("/" + name));
        }
        register("request", new RequestZoneHandler("/request"));
        register("event", new RequestZoneHandler("/event"));
    }

    public void register(String name, ZoneHandler handler) {
        zones.put(name, handler);
    }

    /**
     * Null for a zone that does not exist.
     */
    public ZoneHandler getZoneHandler(String name) {
        return zones.get(name);
    }

    public Collection<ZoneHandler> getZoneHandlers() {
        return zones.values();
    }
}
