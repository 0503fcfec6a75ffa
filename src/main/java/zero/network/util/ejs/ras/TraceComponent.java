package zero.network.util.ejs.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The trace of one class, on the java.util.logging logger of that class's name: entry and exit at
 * FINER, debug at FINEST.
 */
public class TraceComponent {

    final Logger logger;

    TraceComponent(Class<?> clazz) {
        this.logger = Logger.getLogger(clazz.getName());
    }

    public boolean isEntryEnabled() {
        return logger.isLoggable(Level.FINER);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINEST);
    }
}
