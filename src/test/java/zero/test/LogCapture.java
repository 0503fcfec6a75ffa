/*
 * A java.util.logging Handler that registers itself on the named logger when constructed and keeps
 * the formatted message text of each record in memory. A test reads the messages joined by
 * newlines through all() or drops them with clear(). The list is shared across logging threads, so
 * the methods that touch it are synchronized.
 */
package zero.test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Collects the messages a logger logs while the test runs.
 */
public class LogCapture extends Handler {

    private final List<String> messages = new ArrayList<String>();

    public LogCapture(String loggerName) {
        Logger.getLogger(loggerName).addHandler(this);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // formatMessage only fills in the record's parameters and localizes the text; it adds no
        // timestamp or level.
        messages.add(new SimpleFormatter().formatMessage(record));
    }

    public synchronized String all() {
        return String.join("\n", messages);
    }

    public synchronized void clear() {
        messages.clear();
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
