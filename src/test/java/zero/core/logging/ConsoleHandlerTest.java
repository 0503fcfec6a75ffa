/*
 * Tests the console log handler with System.err redirected into a byte buffer. Each case loads a
 * LogManager configuration that names LogFormatter, swaps stderr and then builds the handler.
 * restore() puts back stderr, both system properties and the default logging configuration, so no
 * case affects the next.
 */
package zero.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ConsoleHandlerTest {

    private final PrintStream err = System.err;

    @AfterEach
    void restore() throws Exception {
        System.setErr(err);
        System.clearProperty("zero.cics");
        System.clearProperty("console.encoding");
        // With no argument, readConfiguration rereads the default configuration and drops the one
        // handler() installed.
        LogManager.getLogManager().readConfiguration();
    }

    private static ConsoleHandler handler(String properties, ByteArrayOutputStream out) throws Exception {
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(
                ("zero.core.logging.ConsoleHandler.formatter=zero.core.logging.LogFormatter\n" + properties)
                        .getBytes(StandardCharsets.ISO_8859_1)));
        // Stderr is replaced before the handler is built, so a handler that takes System.err when
        // it is constructed writes into out.
        System.setErr(new PrintStream(out, true));
        return new ConsoleHandler();
    }

    private static LogRecord record(Level level, String msg, Throwable thrown) {
        final LogRecord record = new LogRecord(level, msg);
        record.setThrown(thrown);
        return record;
    }

    @Test
    void dropsStdOutAndStdErrRecordsAndFormatsExceptionsAsConfigured() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With exceptionFormat=MESSAGE the text must show the exception class and its message but
        // no "\tat " stack frame lines.
        final ConsoleHandler h = handler("zero.core.logging.ConsoleHandler.exceptionFormat=MESSAGE\n", out);
        // Records at the STDOUT and STDERR levels must not reach the output at all.
        h.publish(record(StdOutErrLevels.STDOUT, "from stdout", null));
        h.publish(record(StdOutErrLevels.STDERR, "from stderr", null));
        h.publish(record(Level.WARNING, "kept", new IllegalStateException("boom")));
        h.flush();
        final String text = out.toString();
        assertFalse(text.contains("from std"), text);
        // The record has no logger name, and the expected line shows null between the level and
        // the message.
        assertTrue(text.contains("WARNING null kept"), text);
        assertTrue(text.contains("java.lang.IllegalStateException: boom"), text);
        assertFalse(text.contains("\tat "), text);
    }

    @Test
    void setsTheConsoleEncodingOnlyUnderCics() throws Exception {
        System.setProperty("console.encoding", "UTF-16");
        // console.encoding is ignored until zero.cics is TRUE; a null encoding means the stream's
        // default is used.
        assertEquals(null, handler("", new ByteArrayOutputStream()).getEncoding());
        System.setProperty("zero.cics", "TRUE");
        assertEquals("UTF-16", handler("", new ByteArrayOutputStream()).getEncoding());
    }
}
