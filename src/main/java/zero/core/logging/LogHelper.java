/*
 * Builds each LogRecord by hand, so the caller's own class and method names travel with the
 * message and are not inferred by the logger. The three short overloads all go through the
 * seven-argument one, passing null for params or thrown.
 */
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logs through a logger with its class and method names; the message may be a key of the logger's
 * resource bundle.
 */
public class LogHelper {

    public static void log(Logger logger, Level level, String className, String methodName, String msg) {
        log(logger, level, className, methodName, msg, null, null);
    }

    public static void log(Logger logger, Level level, String className, String methodName, String msg,
            Throwable thrown) {
        log(logger, level, className, methodName, msg, null, thrown);
    }

    public static void log(Logger logger, Level level, String className, String methodName, String msg,
            Object[] params) {
        log(logger, level, className, methodName, msg, params, null);
    }

    /**
     * params is one parameter or an array of them.
     */
    public static void log(Logger logger, Level level, String className, String methodName, String msg,
            Object params, Throwable thrown) {
        // Returns before any record is built when the level is filtered out, so a disabled level
        // costs only this check.
        if (!logger.isLoggable(level)) {
            return;
        }
        final LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(logger.getName());
        record.setSourceClassName(className);
        record.setSourceMethodName(methodName);
        // Copying the logger's bundle lets a Formatter's formatMessage use msg as a key and turn
        // it into localized text.
        record.setResourceBundle(logger.getResourceBundle());
        record.setResourceBundleName(logger.getResourceBundleName());
        if (params != null) {
            // A lone parameter is wrapped, so 5 becomes {5}; a String[] is already an Object[] and
            // becomes the parameter array itself.
            record.setParameters(params instanceof Object[] ? (Object[]) params : new Object[] {params});
        }
        record.setThrown(thrown);
        logger.log(record);
    }
}
