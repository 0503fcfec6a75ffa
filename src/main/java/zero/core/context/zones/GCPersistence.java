package zero.core.context.zones;

import java.util.List;

/**
 * Where a persisted zone keeps its values. Keys have no leading slash; load gives
 * Context.NO_VALUE for an absent key; store inserts when old is Context.NO_VALUE and updates
 * otherwise; list gives full paths.
 */
public interface GCPersistence {

    Object load(String key);

    boolean store(String key, Object value, Object old);

    boolean delete(String key);

    List<String> list(String key);

    void clear(String key);

    boolean lock(String key, long wait);

    boolean unlock(String key);

    /** Called when a request ends on this thread. */
    void clearThreadData();
}
