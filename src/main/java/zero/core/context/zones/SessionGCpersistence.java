/*
 * The session counterpart of GCPersistence: every value call takes a session id before the key,
 * and load, store and lock may throw InvalidSessionException for a session that is missing, timed
 * out or invalidated.
 */
package zero.core.context.zones;

import java.util.List;

/**
 * Where a session zone keeps each session's values.
 */
public interface SessionGCpersistence {

    /**
     * PersistentZoneHandler passes both values in milliseconds, 1800000 each by default.
     */
    void setTimeOuts(long idleTimeout, long invalidationTimeout);

    void newSession(String sessionId);

    void invalidateSession(String sessionId);

    int removeExpiredSessions(int maxCount);

    Object load(String sessionId, String key) throws InvalidSessionException;

    boolean store(String sessionId, String key, Object value, Object old) throws InvalidSessionException;

    boolean delete(String sessionId, String key);

    List<String> list(String sessionId, String key);

    void clear(String sessionId, String key);

    boolean lock(String sessionId, String key) throws InvalidSessionException;

    boolean unlock(String sessionId, String key);
}
