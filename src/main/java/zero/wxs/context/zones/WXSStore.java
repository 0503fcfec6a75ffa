/*
 * Stores a zone's context values in an ObjectGrid map named by the zone prefix, and offers named
 * locks shared through the grid. Each thread has its own grid session, kept in threadData and
 * created on first use by getOGSession. A lock is a row inserted into the zone.locks map, with a
 * reentrant count per thread. load and store convert values to and from bytes through the
 * serializer, and list and clear use reduce agents for whole subtrees. clearThreadData ends a
 * thread's use by removing its held lock rows, giving the session back to Client and clearing the
 * thread data.
 */
package zero.wxs.context.zones;

import com.ibm.websphere.objectgrid.DuplicateKeyException;
import com.ibm.websphere.objectgrid.ObjectGrid;
import com.ibm.websphere.objectgrid.ObjectGridException;
import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.UndefinedMapException;
import com.ibm.websphere.objectgrid.datagrid.AgentManager;
import com.ibm.websphere.objectgrid.plugins.TransactionCallbackException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.zones.GCPersistence;
import zero.core.context.zones.GCSerializer;
import zero.core.context.zones.PersistentZoneHandler;
import zero.core.context.zones.ThreadData;
import zero.core.logging.LogHelper;
import zero.wxs.og.Client;

public class WXSStore implements GCPersistence {
    /**
     * Grid map whose rows act as locks: while a row for a key exists, some session holds that key.
     */
    private static final String MAP_LOCKS = "zone.locks";
    public final static String CLASS_NAME=WXSStore.class.getCanonicalName();
    private static Logger logger = Logger.getLogger(CLASS_NAME,"zero.kernel.messages");

    protected GCSerializer serializer;
    protected String zonePrefix;

    protected final Object storeLockObject = new Object();
    /**
     * Longest time in milliseconds that lock keeps retrying its insert; it is read from
     * /config/maxLockWait, which is in seconds.
     */
    protected long waitMax;
    /**
     * Number of attempts made by delete, list, load and store; with 2 there is exactly one retry.
     */
    private static int maxRetries = 2;

    /**
     * Per-thread storage created with the zone's name. It holds the grid session under KEY_SESSION
     * and the lock counts under KEY_KEYS.
     */
    protected ThreadData<Object> threadData;
    /**
     * Looked up in the constructor, and looked up again by getOGSession if it is still null.
     */
    protected ObjectGrid clientGrid = null;
    
    static final String KEY_SESSION="SESSION";
    static final String KEY_KEYS ="KEYS";
    private static final String KEY_SESSION_CONTEXT="SESSION_CONTEXT";
    
    public WXSStore(PersistentZoneHandler handler, GCSerializer serializer) {
        this.zonePrefix=handler.getName();
        this.serializer=serializer;
        threadData=new ThreadData<Object>(zonePrefix);
        // Seconds times 1000: a setting of 30 gives a waitMax of 30000 ms.
        waitMax=(Long)GlobalContext.zget("/config/maxLockWait") * 1000;
        // The grid is looked up with the handler's name before the rename below, so "/_appliance"
        // picks the grid while "/appliance" names the maps. A later lookup in getOGSession uses
        // the renamed prefix.
        clientGrid = Client.getGridForContext(zonePrefix, false);

        if (zonePrefix.equals("/_appliance")) {
            zonePrefix="/appliance";
        }
    }


    /////////////////////////////////////////////////////////////////////////
    // TEST UTILS BEGINS
    /////////////////////////////////////////////////////////////////////////
    static class KeyTester extends Thread {
        /**
         * The thread starts itself in its constructor and loops without end. Every 10 s it writes
         * one more key /appliance/debugkey/<server>/<n> with value n, up to 32 keys. It then reads
         * back each key written so far and logs any whose value does not match.
         */
        int currentKey=0;
        int maxKey=32;

        public KeyTester() {
            super("ApplicanceZoneKeyTester");
            logger.info("DBG: DEBUG KEY TESTER - REMOVE BEFORE GA ERROR TODO");
            start();
        }

        @Override
        public void run() {
            String server_name = (String) GlobalContext.zget("/config/name");

            while (true) {
                try {
                    Thread.sleep(10000);
                }
                catch (Exception e) {
                    // TRIVIAL
                }

                if (currentKey<maxKey) {
                    String key="/appliance/debugkey/"+server_name+"/"+currentKey;
                    logger.info("DBG: adding new key"+key);
                    GlobalContext.zput(key, Integer.toString(currentKey));
                    currentKey++;
                }

                for (int inner=0;inner<currentKey;inner++) {
                    String key="/appliance/debugkey/"+server_name+"/"+inner;
                    String val=(String) GlobalContext.zget(key);
                    if (val!=null && val.equals(Integer.toString(inner))) {
                    }
                    else {
                        logger.info("DBG: ERROR missing key:"+key);
                        logger.info("DBG: val="+val);
                    }
                }
            }
        }
    }
    


    /////////////////////////////////////////////////////////////////////////
    // TEST UTILS ENDS
    /////////////////////////////////////////////////////////////////////////
    
    protected Session getOGSession(boolean create) throws TransactionCallbackException, ObjectGridException {
        // Returns this thread's session. With create false it returns null when none exists yet.
        // With create true it builds a session from the grid and caches it for later calls on the
        // same thread.
        Session sess=(Session) threadData.get(KEY_SESSION);

        if (sess==null && create) {
            if (clientGrid == null)
                clientGrid = Client.getGridForContext(zonePrefix, false);

            sess=Client.getSession(clientGrid);
            
            threadData.put(KEY_SESSION, sess);
        }

        return sess;
    }

    public boolean lock(String key, long wait) {
       
        /* TODO check wait */
        
        if(getAndIncrementCount(key) != 0)
            return true; // nested case
        
        // Reached only for a first acquisition; a nested call has already returned above, after
        // getAndIncrementCount raised the count.
        try {
            ObjectMap locks=getOGSession(true).getMap(MAP_LOCKS);
            
            // Start of the wait: each duplicate-key retry compares the elapsed time with waitMax.
            long ts=System.currentTimeMillis();

            // inserting the key takes the lock; a duplicate key means another holder
            while (true) {
                try {
                    locks.insert(key, Boolean.TRUE);
                    // The count becomes 1 only after the row is inserted, so a failed attempt
                    // leaves no count for unlock to find.
                    resetCount(key);
                    return true;
                }
                catch (ObjectGridException ogexc) {
                    Throwable rootExc=ogexc;

                    // The duplicate may be wrapped, so the cause chain is walked. Any other
                    // failure is rethrown, caught by the outer handler and returned as false.
                    while ((rootExc!=null) && (!(rootExc instanceof DuplicateKeyException))) {
                        rootExc=rootExc.getCause();
                    }

                    if (rootExc==null)
                        throw ogexc;

                    long diff=System.currentTimeMillis()-ts;

                    // For example, with a waitMax of 30000 the 100 ms retries stop once more than
                    // 30 s have passed since ts, and false is returned without the lock.
                    if (diff>waitMax) {
                        return false;
                    }

                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException inte) {
                        // NOT SIGNIFICANT
                    }
                }
            }
        }
        catch (ObjectGridException ogre) {
        	// TODO improve error handling here
            ogre.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true when this call brings the count to zero and the lock row is removed. Returns
     * false while nested holds remain, when the thread never locked key (count -1), or when the
     * grid fails to remove the row. With no thread session nothing is removed, yet true is still
     * returned.
     */
    public boolean unlock(String key) throws IllegalStateException {
        
        int count = decrementAndGetCount(key);
        
        if(count == 0) {
            
            try {
                // Passing false avoids creating a session only to remove a row.
                Session s=getOGSession(false);

                if (s!=null) {
                    ObjectMap locks=s.getMap(MAP_LOCKS);
                    locks.remove(key);
                }
            
            } catch (TransactionCallbackException e) {
                e.printStackTrace();
                return false;
            } catch (ObjectGridException e) {
                e.printStackTrace();
                return false;
            }
        	return true; // actually need unlock;
        }
        
        return false; // count is non zero bail out
    }

    /**
     * Returns the count before incrementing; 0 means first acquisition, and no entry is made here
     * because resetCount creates it once the grid insert succeeds. A count that unlocks brought
     * down to 0 is a first acquisition again and is left for resetCount.
     */
    protected int getAndIncrementCount(String key) {
        
        @SuppressWarnings("unchecked")
        Map<String, AtomicInteger> keys =(Map<String, AtomicInteger>) threadData.get(KEY_KEYS);
        
        if(keys != null) {
            AtomicInteger info = keys.get(key);
            if(info != null && info.get() > 0) {
                int count = info.get();
                info.set(count + 1);
                return count;
            }
        }
        return 0; // create one
    }
    /**
     * Called after a successful lock insert. It creates the per-thread map (initial capacity 3)
     * and the key's counter if needed, and sets the counter to 1 whatever it held before.
     */
    protected int resetCount(String key) {
        
        @SuppressWarnings("unchecked")
        Map<String, AtomicInteger> keys =(Map<String, AtomicInteger>) threadData.get(KEY_KEYS);
        
        if(keys == null) {
            keys = new HashMap<String, AtomicInteger>(3);
            threadData.put(KEY_KEYS, keys);
        }
        AtomicInteger info = keys.get(key);
        if(info == null) {
            info = new AtomicInteger();
            keys.put(key, info);
        }
        info.set(1);
        return 1;
    }
    /**
     * After one lock and one unlock the count is 0, and the lock row is removed. A further unlock
     * stores -1, which getAndIncrementCount treats like 0. A key with no counter returns -1
     * without storing anything.
     */
    protected int decrementAndGetCount(String key) {
        
        @SuppressWarnings("unchecked")
        Map<String, AtomicInteger> keys =(Map<String, AtomicInteger>) threadData.get(KEY_KEYS);
        
        if(keys != null) {
            AtomicInteger info = keys.get(key);
            if(info != null) {
                int count = info.get() - 1;
                info.set(count);
                return count;
            }
        }
        return -1;
    }

    /**
     * Removes key and every key below it from the zone map through DeleteReduceAgent. The Boolean
     * result is dropped, and grid errors are only printed.
     */
    public void clear(String key) {
        try {
            Session sess=getOGSession(true);
            ObjectMap objectMap=sess.getMap(zonePrefix);
            delete(objectMap, key);
        }
        catch (TransactionCallbackException tce) {
            tce.printStackTrace();
        }
        catch (ObjectGridException oge) {
            oge.printStackTrace();
        }
    }

    public void clearThreadData() {
        
        Session sess=null;
        
        try {
            sess = getOGSession(false);
        } catch (TransactionCallbackException e1) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "clearThreadData", e1.getMessage(), e1);
        } catch (ObjectGridException e1) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "clearThreadData", e1.getMessage(), e1);
        }
        
        // lock always gets a session before it inserts a row, so a thread without a session has no
        // lock rows to remove.
        if (sess != null) {
            @SuppressWarnings("unchecked")
            Map<String, AtomicInteger> keys = (Map<String, AtomicInteger>) threadData.get(KEY_KEYS);
            
            if (keys != null) {
                try {
                    ObjectMap locks=sess.getMap(MAP_LOCKS);
                    
                    // Every counted key is logged at FINE, but only keys with a count above 0 are
                    // still held and have their row removed. A failure on one key is logged and
                    // the loop goes on.
                    for (Map.Entry<String, AtomicInteger> e : keys.entrySet()) {
                        if (logger.isLoggable(Level.FINE)) {
                            LogHelper.log(logger, Level.FINE, CLASS_NAME, "clearThreadData", e.getKey()+": Lock was left over");
                        }
                        
                        try {
                            if(e.getValue().get() > 0) {
                                locks.remove(e.getKey());
                            }
                        } catch (ObjectGridException e1) {
                            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "clearThreadData", e1.getMessage(), e1);
                        }
                    }
                }
                catch (UndefinedMapException e1) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "clearThreadData", e1.getMessage(), e1);
                }
            }
            
            // The session goes back to Client only after the lock rows have been removed through
            // it.
            Client.putSession(sess);        
        }
        // Runs even when there is no session, dropping the lock counts and any session reference.
        threadData.clear();
    }

    public boolean delete(String key) {
        // With maxRetries 2: the first failure is logged as a retry, the thread sleeps 1 s and
        // tries again. A second failure prints the stack trace, sleeps again, and the method
        // returns false.
        int ix = maxRetries;
        do {
            try {
                Session sess=getOGSession(true);
                ObjectMap objectMap=sess.getMap(zonePrefix);
                objectMap.remove(key);
                return true;
            } catch (TransactionCallbackException e) {
                if(ix == 1) {
                    e.printStackTrace();
                } else {
                    logger.info("retry failed delete of key=" + key + " " + e.getMessage());
                }
            } catch (ObjectGridException e) {
                if(ix == 1) {
                    e.printStackTrace();
                } else {
                    logger.info("retry failed delete of key=" + key + " " + e.getMessage());
                }
            }

            // The pause also follows the last failed attempt, before false is returned.
            try {
                Thread.sleep(1000);
            } catch (Exception ee) {};
            
        } while(--ix > 0);

        return false;
    }

    public List<String> list(String root) {
        return list(root, true);    
    }

    /**
     * With prependPrefix, each key k from the agent becomes zonePrefix + "/" + k; for example,
     * with zonePrefix "/app" the key "x" becomes "/app/x". The list returned by the agent call is
     * changed in place.
     */
    protected List<String> list(String root, boolean prependPrefix) {
        int ix = maxRetries;
        do {
            try {
                Session sess=getOGSession(true);
                ObjectMap objectMap=sess.getMap(zonePrefix);
                AgentManager manager = objectMap.getAgentManager();
                ListReduceAgent agent = new ListReduceAgent();
                agent.setPath(root);
                List<String> result = (List<String>) manager.callReduceAgent(agent);
                if (prependPrefix) {
                    for (int i = 0; i < result.size(); i++) {
                        result.set(i, zonePrefix + '/' + result.get(i));
                    }
                }

                return result;
            } catch (TransactionCallbackException e) {
                // On the last attempt the failure is rethrown wrapped, so with maxRetries 2 a
                // second failure throws rather than reaching return null.
                if(ix == 1) {
                    throw new RuntimeException(e);
                }
            } catch (ObjectGridException e) {
                if(ix == 1) {
                    throw new RuntimeException(e);
                }
            }
            try {
                Thread.sleep(1000);
            }
            catch (Exception ee) {};
        } while(--ix > 0);

        return null;
    }

    protected boolean delete(ObjectMap objectMap, String root) {
        AgentManager am = objectMap.getAgentManager();
        DeleteReduceAgent agent = new DeleteReduceAgent();
        agent.setPath(root);
        // The reduce result is the AND of the DeleteReduceAgent results, unboxed to a boolean.
        return (boolean) am.callReduceAgent(agent);
    }

    /**
     * Returns the deserialized value, or NO_VALUE when the key is missing. A failed read is
     * retried after 500 ms, and on the last attempt it is rethrown inside a RuntimeException.
     */
    public Object load(String key) {
        int ix = maxRetries;
        boolean retry;
        do {
            retry = false;
            try {
                Session sess=getOGSession(true);
                ObjectMap objectMap=sess.getMap(zonePrefix);
                byte[] data=(byte[]) objectMap.get(key);

                // A null entry leaves retry false, so the loop ends and NO_VALUE is returned.
                if (data!=null) {
                    return serializer.deserialize(data);
                }
            } catch (TransactionCallbackException ex2) {
                if(ix == 1) {
                    throw new RuntimeException(ex2);
                }
                retry = true;
                logger.info("retry failed get of key=" + key + " " + ex2.getMessage());
            }
            catch (ObjectGridException oge) {
                if(ix == 1) {
                    throw new RuntimeException(oge);
                }
                retry = true;
                logger.info("retry failed get of key=" + key + " " + oge.getMessage());
            }
            // only a failed read is retried; a missing key ends the loop
            if (retry) {
                try {
                    Thread.sleep(500);
                }
                catch (Exception ee) {};
            }
        } while (--ix>0 && retry);

        // Reached only for a missing key, because a failure either loops again or throws.
        logger.fine("DBG: get called for missing key: " + key);
        return Context.NO_VALUE;
    }

    public boolean store(String key, Object val, Object old) throws IllegalStateException {
        byte[] data;
        ObjectMap objectMap = null;
        // Serialized once, before the loop, so every retry sends the same bytes.
        data = serializer.serialize(val);
        int ix = WXSStore.maxRetries;
        do {
            try {
                Session sess=getOGSession(true);
                objectMap=sess.getMap(zonePrefix);
                // An old value of NO_VALUE, compared by identity, means the key should be new, so
                // insert is used and fails if the row already exists. Any other old value makes
                // update replace the stored bytes.
                if(old == Context.NO_VALUE) {
                    objectMap.insert(key, data);
                } else {
                    objectMap.update(key, data);
                }
                return true;
            } catch (DuplicateKeyException dkte) {
                if (objectMap != null) {
                    try {
                        Object oval = objectMap.get(key);
                        LogHelper
                                .log(logger, Level.WARNING, CLASS_NAME, "store",
                                     "Duplicate key exception for {0}.  Old Value recorded value is {1}, value in grid is {2}",
                                     new Object[] { key, old, oval });
                    } catch (ObjectGridException e) {
                        // skip exception, we are already in error
                    }
                }
                throw new RuntimeException(dkte);
            } catch (TransactionCallbackException e) {
                // Other grid failures are logged and retried after 1 s. On the last attempt they
                // are rethrown wrapped, so with maxRetries 2 the final return false is not
                // reached.
                if(ix == 1){
                    throw new RuntimeException(e);
                } else {
                    logger.info("retry failed put of key=" + key + " " + e.getMessage());
                }
            } catch (ObjectGridException e1) {
                if(ix == 1) {
                    throw new RuntimeException(e1);
                } else {
                    logger.info("retry failed put of key=" + key + " " + e1.getMessage());                    
                }
            }

            try {
                Thread.sleep(1000);
            } catch (Exception ee) {};
            
        } while (--ix > 0);

        return false;
    }
}
