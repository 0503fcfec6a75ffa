package zero.core.interpreter;

import java.io.FileNotFoundException;

import zero.core.events.HandlerInfo;

/**
 * Runs one kind of handler (chosen by the handler's extension) for the current event.
 */
public interface Interpreter {

    void invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException;
}
