/*
 * Console log handler that applies an exception format from LogManager configuration, sets the
 * console encoding under CICS, and drops records at the captured stdout and stderr levels.
 */
package zero.core.logging;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

public class ConsoleHandler extends java.util.logging.ConsoleHandler {

    public ConsoleHandler() {
        configure();
    }

    private void configure() {
        final LogManager manager = LogManager.getLogManager();

        // The runtime class name is used, so a subclass reads its own property keys.
        final String cname = getClass().getName();

        //Load the exception format
        final String exceptionFormat = manager.getProperty(cname + ".exceptionFormat");
        if (exceptionFormat != null) {
            // The property must exactly name an ExceptionFormat constant, or valueOf throws; the
            // formatter must be a LogFormatter for the cast.
            LogFormatter.ExceptionFormat format = LogFormatter.ExceptionFormat.valueOf(exceptionFormat);

            ((LogFormatter)getFormatter()).setExceptionFormat(format);
        }

        //Set the console encoding, only in CICS.
        final String environment = System.getProperty("zero.cics");
        // An unsupported console.encoding makes construction fail with a RuntimeException.
        if (environment != null && environment.equalsIgnoreCase("true") && getEncoding() == null) {
            final String encoding = System.getProperty("console.encoding");
            if (encoding != null) {
                try {
                    setEncoding(encoding);
                } catch (SecurityException e) {
                    throw new RuntimeException(e);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void publish(LogRecord record) {
        // STDOUT and STDERR records are dropped so captured stream output is not written back to
        // the console.
        Level level = record.getLevel();

        //Make sure we aren't reinterpreting STDERR and STDOUT here.
        if (level.equals(StdOutErrLevels.STDERR) || level.equals(StdOutErrLevels.STDOUT)) {
            //ignore.
        } else {
            super.publish(record);
        }
    }
}
