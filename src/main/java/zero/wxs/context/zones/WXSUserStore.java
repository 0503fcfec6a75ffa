/*
 * Keeps per-session attributes in a grid-backed store, using keys made of session id, "/" and
 * attribute key, and records when each session was created in a metadata map named after the zone
 * prefix. newSession writes the current time there, and validateSession throws when the entry is
 * gone or older than invalidationTimeout. load and store hold a lock on the full session path
 * while they validate and delegate to the inherited single-key methods. lock and unlock act on one
 * full attribute path. validateSessionInReq caches each session's result in the inherited
 * threadData, so a session is checked against the metadata map once until that entry changes.
 */
package zero.wxs.context.zones;

import com.ibm.websphere.objectgrid.ObjectGridException;
import com.ibm.websphere.objectgrid.plugins.TransactionCallbackException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.zones.GCSerializer;
import zero.core.context.zones.InvalidSessionException;
import zero.core.context.zones.PersistentZoneHandler;
import zero.core.context.zones.SessionGCpersistence;
import zero.core.logging.LogHelper;

public class WXSUserStore extends WXSStore implements SessionGCpersistence {
	
	public static final String CLASS_NAME = WXSUserStore.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");
	
	public static final String
			KEY_SESSIONLOCK = "SESSIONLOCK",
			KEY_ACCESSED = "ACCESSED";

	private String metadataName;

	protected long idleTimeout = 0;
	protected long invalidationTimeout = 0;

	/**
	 * The metadata map name is fixed here from zonePrefix, so it must already be set by the
	 * superclass constructor.
	 */
	public WXSUserStore(PersistentZoneHandler persistentZoneHandler, GCSerializer gcSerializer) {
		super(persistentZoneHandler, gcSerializer);
		metadataName = zonePrefix + ".metadata";
	}

	public void setTimeOuts(long idleTimeout, long invalidationTimeout) {
		this.idleTimeout = idleTimeout;
		this.invalidationTimeout = invalidationTimeout;
	}

	/**
	 * Session path is [zone-prefix + "/"] + session
	 * 
	 * @param sessionId
	 * @param fullPath
	 * @return
	 */
	private String getSessionPath(String sessionId, boolean fullPath) {
		StringBuilder sb = new StringBuilder();
		if (fullPath) {
			sb.append(zonePrefix).append('/');
		}
		sb.append(sessionId);
		return sb.toString();
	}

	/**
	 * Context Key is [zone-prefix + "/"] + session + "/" + [attribute key]
	 * 
	 * @param sessionId
	 * @param key
	 * @param fullPath
	 * @return
	 */
	private String getKeyPath(String sessionId, String key, boolean fullPath) {
		StringBuilder sb = new StringBuilder();
		if (fullPath) {
			sb.append(zonePrefix).append('/');
		}
		sb.append(sessionId).append('/').append(key);
		return sb.toString();
	}

	/**
	 * The key lock is taken before validation. If the session is invalid, a lock that was taken is
	 * released again before rethrowing, so no key stays locked.
	 */
	public boolean lock(String sessionId, String key) throws InvalidSessionException {
		String completeKey = getKeyPath(sessionId, key, true);
		boolean b = super.lock(completeKey, -1);

		// now validate session
		try {
			validateSessionInReq(sessionId);
		} catch (InvalidSessionException e) {
			if (b)
				unlock(completeKey);
			throw e;
		}

		return b;
	}

	public boolean unlock(String sessionId, String key) throws IllegalStateException {
		String completeKey = getKeyPath(sessionId, key, true);
		return unlock(completeKey);
	}

	public Object load(String sessionId, String key) throws InvalidSessionException {
		Object res = null;
		String sessionPath = getSessionPath(sessionId, true);
		
		// A false result from the session-path lock is treated as a missing session. As in store,
		// the lock is taken outside the try, so the finally block only unlocks a lock that is held.
		boolean b = super.lock(sessionPath, -1);
		if( ! b ) {
			
			if( logger.isLoggable(Level.FINE) )
				LogHelper.log( logger, Level.FINE, CLASS_NAME, "load", "SESSIONLOCK does not exist " + sessionId );
			
			throw new InvalidSessionException(null, sessionId);
		} 

		try {
			// now validate session
			validateSessionInReq(sessionId);
			
			// create the session key
			StringBuilder sb = new StringBuilder();
			sb.append(sessionId).append('/').append(key);
			// The data key is relative, with no zone prefix, while the lock above is taken on the
			// prefixed session path; the two key forms must not be mixed.
			res = load(sb.toString());
		} finally {
			super.unlock(sessionPath);
		}

		return res;
	}

	public boolean store(String sessionId, String key, Object val, Object options) throws IllegalStateException, InvalidSessionException {
		
		
		String sessionPath = getSessionPath(sessionId, true);
		boolean b = super.lock(sessionPath, -1);
		if( ! b ) {
			
			if( logger.isLoggable(Level.FINE) )
				LogHelper.log( logger, Level.FINE, CLASS_NAME, "store", "SESSIONLOCK does not exist. " + sessionId );
			
			throw new InvalidSessionException(null, sessionId);
		} 

		try {
			// now validate session
			validateSessionInReq(sessionId);

			// create the session key
			StringBuilder sb = new StringBuilder();
			sb.append(sessionId).append('/').append(key);
			// The same relative key form as in load is used, so a value stored here is found by
			// load with the same session id and key.
			store(sb.toString(), val, options);
		} finally {
			super.unlock(sessionPath);
		}

		return true;
	}

	public List<String> list(String sessionId, String key) {
		validateSessionInReq(sessionId);
		String completeKey = getKeyPath(sessionId, key, false);
		// The path is relative (no zone prefix), so each returned entry is expected to begin with
		// the session id.
		List<String> res = list(completeKey, false);
		
		// replace the session id at the start of each path with the zone prefix
		int prefixLength = sessionId.length();
		for (int i = 0;  i < res.size(); i++) {
			String s = res.get(i);
			
			res.set(i, zonePrefix + s.substring( prefixLength ));
		}
		
		return res;
	}

	/**
	 * Validates first, so an invalid session throws InvalidSessionException before anything is
	 * cleared.
	 */
	public void clear(String sessionId, String key) {
		validateSessionInReq(sessionId);
		String completeKey = getKeyPath(sessionId, key, false);
		clear(completeKey);
	}

	public boolean delete(String sessionId, String key) {
		String completeKey = getKeyPath(sessionId, key, false);
		// The delete runs before validation, and an invalid session is only logged, so the delete
		// still takes effect and its result is returned.
		boolean res = super.delete(completeKey);
		try {
			validateSessionInReq(sessionId);
		} catch (InvalidSessionException e) {
			
			if( logger.isLoggable(Level.FINE) )
				LogHelper.log( logger, Level.FINE, CLASS_NAME, "delete", "SESSIONLOCK does not exist. " + sessionId);
		}
		
		return res;
	}

	private void validateSession(String sessionId) throws InvalidSessionException {
		boolean timedOut = false;
		try {
			Long lastAccessTime = (Long) getOGSession(true).getMap(metadataName).get(sessionId);

			// A missing entry also counts as timed out. Example: created at 1000 ms, checked at
			// 1500 ms with invalidationTimeout 300, and 500 > 300, so the session is invalid. With
			// the default timeout 0, any elapsed millisecond invalidates it.
			timedOut = lastAccessTime == null || ( System.currentTimeMillis() - lastAccessTime) > invalidationTimeout;

			if( logger.isLoggable(Level.FINEST) )
				LogHelper.log( logger, Level.FINE, CLASS_NAME, "validateSession", sessionId + " timedout=" + timedOut);
			
			if( timedOut ) {
				// A missing entry is reported with the value 1 in place of a time.
				Long asLong = lastAccessTime != null ? lastAccessTime : 1;
				throw new InvalidSessionException(sessionId, asLong, -1, false, timedOut);
			}
		} catch (TransactionCallbackException e) {
			throw new RuntimeException(e);
		} catch (ObjectGridException e) {
			throw new RuntimeException(e);
		}
	}

	protected static final String
			INVALID_SESSION = "INVALID_SESSION",
			VALID_SESSION = "VALID_SESSION";

	public void validateSessionInReq(String sessionId) throws InvalidSessionException {
		String res = (String) threadData.get(sessionId);
		// The identity comparison works because only the two constants are ever put into
		// threadData here.
		if( res == null || res == INVALID_SESSION ) {
			// The session is marked invalid before checking, so if validateSession throws, the
			// cache still says invalid and the next call checks again.
			threadData.put(sessionId, INVALID_SESSION);
			validateSession(sessionId);
			threadData.put(sessionId, VALID_SESSION);

		} else {
			if( logger.isLoggable(Level.FINEST) )
				LogHelper.log( logger, Level.FINE, CLASS_NAME, "validateSessionInReq", sessionId + " is validated (cached)" );
		}
	}

	public void invalidateSession(String sessionId) {
		try {
			// Later checks then find no entry and throw, but a session already cached as
			// VALID_SESSION in threadData still passes validateSessionInReq until that entry is
			// cleared.
			getOGSession(true).getMap(metadataName).remove(sessionId);
		} catch (TransactionCallbackException e) {
			throw new RuntimeException(e);
		} catch (ObjectGridException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int removeExpiredSessions(int maxCount) {
		return 0;
	}

	public void newSession(String sessionId) {
		// Null or empty ids are rejected before any grid access. Grid failures from the insert are
		// rethrown unchecked, as elsewhere in this class.
		if (sessionId == null || sessionId.equals("")) {
			throw new IllegalStateException("Cannot set sessionId = '" + sessionId + "'");
		}
		try {
			getOGSession(true).getMap(metadataName).insert(sessionId, System.currentTimeMillis());
		} catch (TransactionCallbackException e) {
			throw new RuntimeException(e);
		} catch (ObjectGridException e) {
			throw new RuntimeException(e);
		}
	}

	public static void onZoneReset() {
	}

	@Override
	public void clearThreadData() {
		super.clearThreadData();
	}


}
