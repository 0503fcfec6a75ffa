/*
 * An unchecked exception that SessionGCpersistence declares on its load, store and lock calls. Its
 * message names the session and, in the second form, the state that made the session invalid.
 */
package zero.core.context.zones;

/**
 * The session a request names is missing, timed out or invalidated.
 */
public class InvalidSessionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidSessionException(String message, String sessionId) {
        // A null message falls back to "Invalid session", so (null, "s1") gives "Invalid session:
        // s1".
        super((message == null ? "Invalid session" : message) + ": " + sessionId);
    }

    public InvalidSessionException(String sessionId, long lastAccessTime, int maxInactiveInterval, boolean invalidated,
            boolean timedOut) {
        super("Invalid session " + sessionId + " (last access " + lastAccessTime + ", max inactive interval "
                + maxInactiveInterval + ", invalidated " + invalidated + ", timed out " + timedOut + ")");
    }
}
