/*
 * Exposes this process's environment as static calls backed by System.getenv.
 */
package zero.management.nativ.process;

import java.util.Map;

/**
 * Reads this process's environment (the JVM's view of it).
 */
class EnvUtilGlue {

    static String native_getenv(String envVar) {
        return System.getenv(envVar);
    }

    /**
     * Flattens the map into NAME=value strings in the map's iteration order, the form
     * CreationParams uses. An empty environment gives an empty array, and a value that contains =
     * is kept whole after the first =.
     */
    static Object[] native_getentireenv() {
        final Map<String, String> env = System.getenv();
        final String[] entries = new String[env.size()];
        int i = 0;
        for (Map.Entry<String, String> e : env.entrySet()) {
            entries[i++] = e.getKey() + "=" + e.getValue();
        }
        return entries;
    }
}
