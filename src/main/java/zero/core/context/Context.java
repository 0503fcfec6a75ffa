package zero.core.context;

import zero.core.context.zones.ZoneRegistry;

public class Context {

    /**
     * Stands for an absent value, so that a stored null can be told apart from no value.
     */
    public static final Object NO_VALUE = new Object() {
        @Override
        public String toString() {
            return "NO_VALUE";
        }
    };

    private final ZoneRegistry zoneRegistry = new ZoneRegistry();

    public ZoneRegistry getZoneRegistry() {
        return zoneRegistry;
    }
}
