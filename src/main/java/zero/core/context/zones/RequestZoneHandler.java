package zero.core.context.zones;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * A zone whose values belong to the current thread: the request and event zones. activate() on the
 * request zone starts a request with both empty; deactivate() ends it.
 */
public class RequestZoneHandler extends ZoneHandler {

    private final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    public RequestZoneHandler(String name) {
        super(name);
    }

    @Override
    public Map<String, Object> getMap() {
        return values.get();
    }

    public void activate() {
        for (ZoneHandler zone : GlobalContext.getContext().getZoneRegistry().getZoneHandlers()) {
            if (zone instanceof RequestZoneHandler) {
                ((RequestZoneHandler) zone).values.remove();
            }
        }
    }

    public void deactivate() {
        for (ZoneHandler zone : GlobalContext.getContext().getZoneRegistry().getZoneHandlers()) {
            if (zone instanceof RequestZoneHandler) {
                ((RequestZoneHandler) zone).values.remove();
            }
            zone.clearThreadData();
        }
    }
}
