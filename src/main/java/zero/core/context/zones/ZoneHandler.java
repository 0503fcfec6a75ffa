package zero.core.context.zones;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import zero.core.context.Context;

/**
 * One zone of the global context, kept in memory for the whole process. Keys have no leading
 * slash; getName() is "/" + the zone's name.
 */
public class ZoneHandler {

    private final String name;
    private final Map<String, Object> values = new ConcurrentSkipListMap<String, Object>();

    public ZoneHandler(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected Map<String, Object> getMap() {
        return values;
    }

    /**
     * Context.NO_VALUE when the key is absent.
     */
    public Object get(String key) {
        final Object value = getMap().get(key);
        return value == null ? Context.NO_VALUE : value;
    }

    public void put(String key, Object value) {
        getMap().put(key, value);
    }

    public boolean delete(String key) {
        return getMap().remove(key) != null;
    }

    public boolean contains(String key) {
        return getMap().containsKey(key);
    }

    /**
     * The full paths of the keys under key.
     */
    public List<String> list(String key) {
        final String prefix = key.isEmpty() ? "" : key + "/";
        final List<String> paths = new ArrayList<String>();
        for (String k : getMap().keySet()) {
            if (k.startsWith(prefix)) {
                paths.add(name + "/" + k);
            }
        }
        return paths;
    }

    /**
     * Called when a request ends on this thread.
     */
    public void clearThreadData() {
    }
}
