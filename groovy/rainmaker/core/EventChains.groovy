// Event chains handed to scripts by zero.groovy.bindings.EventChainsBindings, kept in the global
// context at /tmp/eventChains: a map from event name to the list of handlers chained for it.
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import zero.core.context.GlobalContext

/** The map of all chains, made on first use. */
def getEventStorage() {
    synchronized (GlobalContext) {
        def storage = GlobalContext.zget('/tmp/eventChains')
        if (storage == null) {
            storage = new ConcurrentHashMap()
            GlobalContext.zput('/tmp/eventChains', storage)
        }
        storage
    }
}

/** With an event name, that event's chain (made empty on first use); without, all chains. */
def getEventChains(Object... event) {
    def storage = getEventStorage()
    event ? storage.computeIfAbsent(event[0], { new CopyOnWriteArrayList() }) : storage
}
