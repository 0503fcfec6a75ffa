/*
 * Fires named events. The data and the name go into the calling thread's event zone, the handlers
 * for the name are found in /config/handlers, and a dispatcher runs them. Handler lists are cached
 * for the life of the process, so later changes to /config/handlers do not affect an event that
 * has already fired. fire returns the event zone's own map, so callers read what the handlers
 * wrote.
 */
package zero.core.events;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zero.core.context.GlobalContext;
import zero.core.context.zones.RequestZoneHandler;
import zero.core.events.dispatcher.EventDispatcher;
import zero.kernel.context.GlobalContextURIs;

/**
 * Fires events to the handlers that /config/handlers registers for them: a list of
 * {"events": name or [names], "handler": handler}.
 */
public class EventEngine {

    /**
     * Keyed by event name; an event with no registered handlers caches an empty list.
     */
    private static final Map<String, List<HandlerInfo>> handlers = new ConcurrentHashMap<String, List<HandlerInfo>>();

    /**
     * Runs the handlers in order and stops at the first exception, which reaches the caller of
     * fire.
     */
    private static final EventDispatcher defaultDispatcher = new EventDispatcher() {
        @Override
        public void dispatch(List<HandlerInfo> handlers) throws FileNotFoundException, NoSuchMethodException {
            for (HandlerInfo handler : handlers) {
                handler.invoke();
            }
        }
    };

    public static Map<String, Object> fire(String name, Map<String, Object> data)
            throws FileNotFoundException, NoSuchMethodException {
        return fire(name, data, defaultDispatcher);
    }

    /**
     * Adds data and the event's name to this thread's event zone, runs the handlers, and returns
     * the event zone's values.
     */
    public static Map<String, Object> fire(String name, Map<String, Object> data, EventDispatcher dispatcher)
            throws FileNotFoundException, NoSuchMethodException {
        final RequestZoneHandler event =
                (RequestZoneHandler) GlobalContext.getContext().getZoneRegistry().getZoneHandler("event");
        if (data != null) {
            // The data is added to whatever this thread's event zone already holds; only
            // RequestZoneHandler.activate or deactivate empties the zone, so values from an
            // earlier event on the same thread stay visible.
            event.getMap().putAll(data);
        }
        // Written after the data, so the event name wins over an entry in data under the same key.
        event.put(GlobalContextURIs.Event.NAME.key, name);
        // computeIfAbsent on the ConcurrentHashMap runs findHandlers once per name, even when
        // threads fire the same event at the same time.
        dispatcher.dispatch(handlers.computeIfAbsent(name, EventEngine::findHandlers));
        return event.getMap();
    }

    private static List<HandlerInfo> findHandlers(String name) {
        final List<HandlerInfo> found = new ArrayList<HandlerInfo>();
        final List<Map<String, Object>> registered =
                GlobalContext.zget(GlobalContextURIs.Config.HANDLERS, Collections.<Map<String, Object>>emptyList());
        for (Map<String, Object> entry : registered) {
            final Object events = entry.get("events");
            // "events" may be one name or a list, so {"events": ["start", "stop"], "handler": "h"}
            // matches both events.
            if (name.equals(events) || (events instanceof List && ((List<?>) events).contains(name))) {
                found.add(new HandlerInfo((String) entry.get("handler")));
            }
        }
        return found;
    }
}
