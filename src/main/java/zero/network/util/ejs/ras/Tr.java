package zero.network.util.ejs.ras;

import java.util.logging.Level;

public class Tr {

    /**
     * group and bundle name the trace group and message bundle; traces here take plain text.
     */
    public static TraceComponent register(Class<?> clazz, String group, String bundle) {
        return new TraceComponent(clazz);
    }

    public static void entry(TraceComponent tc, String text) {
        tc.logger.logp(Level.FINER, tc.logger.getName(), null, "ENTRY " + text);
    }

    public static void exit(TraceComponent tc, String text) {
        tc.logger.logp(Level.FINER, tc.logger.getName(), null, "RETURN " + text);
    }

    public static void debug(TraceComponent tc, String text) {
        tc.logger.logp(Level.FINEST, tc.logger.getName(), null, text);
    }
}
