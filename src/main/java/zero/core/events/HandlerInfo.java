/*
 * Binds one handler string to an interpreter that InterpreterFactory makes on the first invoke and
 * that is reused afterwards. The interpreter receives this object, so it can keep what it resolved
 * in interpreterData.
 */
package zero.core.events;

import java.io.FileNotFoundException;

import zero.core.interpreter.Interpreter;
import zero.core.interpreter.InterpreterFactory;

/**
 * One handler registered for one event. The interpreter keeps what it resolved in interpreterData.
 */
public class HandlerInfo {

    public final String handler;
    public Object interpreterData;
    private volatile Interpreter interpreter;

    public HandlerInfo(String handler) {
        this.handler = handler;
    }

    public void invoke() throws FileNotFoundException, NoSuchMethodException {
        // The check is unsynchronized, so concurrent first calls may each create an interpreter;
        // the last one written is kept, and volatile makes it visible to other threads.
        if (interpreter == null) {
            interpreter = InterpreterFactory.create(handler);
            // A null factory result leaves interpreter null, so the next invoke asks the factory
            // again.
            if (interpreter == null) {
                throw new FileNotFoundException("No interpreter for handler " + handler);
            }
        }
        interpreter.invoke(this);
    }

    @Override
    public String toString() {
        return handler;
    }
}
