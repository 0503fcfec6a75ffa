/*
 * Dispatches an event's handlers so that a failing handler does not stop the rest. Each failure is
 * logged with the message key HANDLER_FAILED from the zero.kernel.messages bundle.
 */
package zero.core.events.dispatcher;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;

/**
 * Logs a handler's failure and goes on with the next handler.
 */
public class IgnoreExceptionsDispatcher implements EventDispatcher {

    private static final String CLASS_NAME = IgnoreExceptionsDispatcher.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    @Override
    public void dispatch(List<HandlerInfo> handlers) {
        for (HandlerInfo handler : handlers) {
            try {
                handler.invoke();
            } catch (Exception e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "dispatch", "HANDLER_FAILED", handler, e);
            }
        }
    }
}
