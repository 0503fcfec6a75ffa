/*
 * Checks that the interpreter factory chooses the Java interpreter for a ".class" handler name
 * through the "/config/interpreters" map in the global context, and that each invocation builds a
 * new handler instance and calls the method named after the event. The static counter is shared
 * between the test and Handler, so the value the handler stores shows how many instances exist.
 */
package zero.core.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;

public class JavaInterpreterTest {

    /**
     * Reset to 0 before the first event; each Handler constructor adds one.
     */
    public static int created;

    public static class Handler {
        public Handler() {
            created++;
        }

        public void onSomeEvent() {
            // Stores the count at handling time, so 2 after two events shows a new instance per
            // event.
            GlobalContext.zput("/event/handled", created);
        }
    }

    /**
     * The event name must be in "/event/name" before invoke: "someEvent" reaches onSomeEvent,
     * while "otherEvent" finds no method.
     */
    private static void fire(String event, String handler) throws Exception {
        GlobalContext.zput("/event/name", event);
        InterpreterFactory.create(handler).invoke(new HandlerInfo(handler));
    }

    @Test
    void callsOnEventOfAFreshInstanceAndReportsWhatIsMissing() throws Exception {
        // Must precede create, which maps a name's suffix through this table; ".groovy" has no
        // entry, so create returns null.
        GlobalContext.zput("/config/interpreters", Collections.singletonMap(".class", JavaInterpreter.class.getName()));
        final String handler = Handler.class.getName() + ".class";
        assertTrue(InterpreterFactory.create(handler) instanceof JavaInterpreter);
        assertNull(InterpreterFactory.create("script.groovy"));

        created = 0;
        fire("someEvent", handler);
        fire("someEvent", handler);
        assertEquals(2, GlobalContext.zget("/event/handled"));

        // An unloadable class name surfaces as FileNotFoundException with ClassNotFoundException
        // as its cause.
        final FileNotFoundException missing =
                assertThrows(FileNotFoundException.class, () -> fire("someEvent", "no.such.Handler.class"));
        assertTrue(missing.getCause() instanceof ClassNotFoundException);
        assertThrows(NoSuchMethodException.class, () -> fire("otherEvent", handler));
    }
}
