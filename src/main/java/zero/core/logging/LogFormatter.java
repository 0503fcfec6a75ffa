package zero.core.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, logger and the localized message; then the exception in the
 * chosen format.
 */
public class LogFormatter extends Formatter {

    public enum ExceptionFormat {
        /** The whole stack trace. */
        FULL,
        /** Only the exception's class and message. */
        MESSAGE,
        /** Nothing of the exception. */
        NONE
    }

    private volatile ExceptionFormat exceptionFormat = ExceptionFormat.FULL;

    public void setExceptionFormat(ExceptionFormat exceptionFormat) {
        this.exceptionFormat = exceptionFormat;
    }

    @Override
    public String format(LogRecord record) {
        final StringBuilder sb = new StringBuilder();
        sb.append('[').append(Instant.ofEpochMilli(record.getMillis())).append("] ")
                .append(record.getLevel().getName()).append(' ')
                .append(record.getLoggerName()).append(' ')
                .append(formatMessage(record)).append(System.lineSeparator());
        final Throwable thrown = record.getThrown();
        if (thrown != null && exceptionFormat == ExceptionFormat.FULL) {
            final StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            sb.append(trace);
        } else if (thrown != null && exceptionFormat == ExceptionFormat.MESSAGE) {
            sb.append(thrown).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
