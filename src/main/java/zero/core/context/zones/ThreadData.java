/*
 * Holds a per-thread map from key to value, with a name used only by toString; clear drops the
 * calling thread's map, and the next access starts an empty one.
 */
package zero.core.context.zones;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that one zone keeps for the current thread.
 */
public class ThreadData<T> {

    private final String name;
    private final ThreadLocal<Map<String, T>> values = ThreadLocal.withInitial(HashMap::new);

    public ThreadData(String name) {
        this.name = name;
    }

    public T get(String key) {
        return values.get().get(key);
    }

    public void put(String key, T value) {
        values.get().put(key, value);
    }

    public void clear() {
        values.remove();
    }

    @Override
    public String toString() {
        // values.get() creates an empty map on a thread that has none, so even toString leaves one
        // behind.
        return name + values.get();
    }
}
