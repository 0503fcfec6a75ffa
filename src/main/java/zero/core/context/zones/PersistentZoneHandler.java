/*
 * Sends a zone's get, put, delete and list to a persister object created lazily by reflection from
 * its class name. When the persister is a SessionGCpersistence, each call is scoped by the session
 * id read from the request zone of the calling thread; otherwise the persister is cast to
 * GCPersistence and called with the key alone. contains is derived from get. clearThreadData
 * passes the end of a request on to the persister, but only once one has been built.
 */
package zero.core.context.zones;

import java.util.List;

import zero.core.context.Context;
import zero.core.context.GlobalContext;

/**
 * A zone whose values a persister class keeps (/config/zonePersisters). The persister is built on
 * first use with (this handler, a GCSerializer). A SessionGCpersistence persister keeps the values
 * of the session that /request/sessionId names, with the timeouts (milliseconds) at
 * /config/session/idleTimeout and /config/session/invalidationTimeout.
 */
public class PersistentZoneHandler extends ZoneHandler {

    private final String persisterClass;
    /**
     * Volatile so that clearThreadData, which reads it without the lock, sees a persister built on
     * another thread.
     */
    private volatile Object persistence;

    public PersistentZoneHandler(String name, String persisterClass) {
        super(name);
        this.persisterClass = persisterClass;
    }

    /**
     * Synchronized so that concurrent first calls build only one persister; every get, put, delete
     * and list passes through this lock.
     */
    public synchronized Object getPersistence() {
        if (persistence == null) {
            try {
                // The class needs a public constructor taking (PersistentZoneHandler,
                // GCSerializer); a missing class or constructor becomes IllegalStateException, and
                // persistence stays null, so the next call tries again.
                final Object p = Class.forName(persisterClass)
                        .getConstructor(PersistentZoneHandler.class, GCSerializer.class)
                        .newInstance(this, new GCSerializer());
                // The timeouts are set before the persister is published, so no caller sees a
                // session persister without them; each defaults to 1800000 ms, which is 30
                // minutes.
                if (p instanceof SessionGCpersistence) {
                    ((SessionGCpersistence) p).setTimeOuts(
                            ((Number) GlobalContext.zget("/config/session/idleTimeout", 1800000L)).longValue(),
                            ((Number) GlobalContext.zget("/config/session/invalidationTimeout", 1800000L)).longValue());
                }
                persistence = p;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot build the persister " + persisterClass + " of " + getName(), e);
            }
        }
        return persistence;
    }

    private SessionGCpersistence session() {
        final Object p = getPersistence();
        return p instanceof SessionGCpersistence ? (SessionGCpersistence) p : null;
    }

    private static String sessionId() {
        // Read on every call, so one handler serves the session of whichever request runs on the
        // current thread.
        return (String) GlobalContext.zget("/request/sessionId");
    }

    @Override
    public Object get(String key) {
        final SessionGCpersistence session = session();
        return session != null ? session.load(sessionId(), key) : ((GCPersistence) getPersistence()).load(key);
    }

    @Override
    public void put(String key, Object value) {
        final SessionGCpersistence session = session();
        if (session != null) {
            // The current value is loaded first because store inserts when old is Context.NO_VALUE
            // and updates otherwise.
            session.store(sessionId(), key, value, session.load(sessionId(), key));
        } else {
            final GCPersistence p = (GCPersistence) getPersistence();
            p.store(key, value, p.load(key));
        }
    }

    @Override
    public boolean delete(String key) {
        final SessionGCpersistence session = session();
        return session != null ? session.delete(sessionId(), key) : ((GCPersistence) getPersistence()).delete(key);
    }

    @Override
    public boolean contains(String key) {
        // Present means load returned anything other than Context.NO_VALUE.
        return get(key) != Context.NO_VALUE;
    }

    @Override
    public List<String> list(String key) {
        final SessionGCpersistence session = session();
        return session != null ? session.list(sessionId(), key) : ((GCPersistence) getPersistence()).list(key);
    }

    @Override
    public void clearThreadData() {
        // Reads the field instead of calling getPersistence, so a zone that was never used does
        // not build its persister just to clear it.
        if (persistence instanceof GCPersistence) {
            ((GCPersistence) persistence).clearThreadData();
        }
    }
}
