package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.List;

import zero.core.events.HandlerInfo;

/**
 * Runs the handlers of one event in order.
 */
public interface EventDispatcher {

    void dispatch(List<HandlerInfo> handlers) throws FileNotFoundException, NoSuchMethodException;
}
