/*
 * Connects this process to grid clusters and hands out one ObjectGrid per context name, cached in
 * gridMap. getGridForContext resolves the grid name through WXSConfig, and getObjectGrid tries
 * each configured catalog server (hostName:orbPort) in turn, or the first local IP on port 2809
 * when none are configured, stopping at the first connect that succeeds. With waitForPartitions, a
 * LocalOnlyRouterSessionHandleListener counts partitionAdded events for the grid until the
 * configured partition count is reached, asking the cluster store to bootstrap again every 30
 * seconds. getSession and putSession open and close grid sessions, rolling back any transaction
 * left active.
 */
package zero.wxs.og;

import com.ibm.websphere.objectgrid.ClientClusterContext;
import com.ibm.websphere.objectgrid.ObjectGrid;
import com.ibm.websphere.objectgrid.ObjectGridException;
import com.ibm.websphere.objectgrid.ObjectGridManager;
import com.ibm.websphere.objectgrid.ObjectGridManagerFactory;
import com.ibm.websphere.objectgrid.ObjectGridRuntimeException;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.plugins.TransactionCallbackException;
import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.ws.objectgrid.corba.cluster.ClusterStore;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.wxs.context.logging.LoggingUtils;

public class Client {

	private static String 
				CLASS_NAME = Client.class.getCanonicalName();
	
	private static Logger 
				logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages" );
	
	/**
	 * A synchronized map, since getGridForContext holds no lock while a connect waits for
	 * partitions.
	 */
	static Map<String, ObjectGrid> gridMap = Collections.synchronizedMap(new HashMap<String, ObjectGrid>());

	/**
	 * Computed once, when the class is loaded, from the logging levels in the global context;
	 * later level changes do not reach it.
	 */
	protected static String clientSpec = LoggingUtils.convertToRASLogging( 
				(Map) GlobalContext.zget("/config/logging/levels", Collections.emptyMap()) 
				);

	/**
	 * Set by getHostIP. A null result is stored as null, so the next call looks up the local IPs
	 * again.
	 */
	static String hostIP = null;
	/**
	 * Returns the ObjectGrid for the given cluster/context
	 * @param contextName
	 */
	public static ObjectGrid getGridForContext(String contextName, boolean waitForPartitions) {
		ObjectGrid grid = gridMap.get(contextName);
		if (grid == null) {
			String gridName = WXSConfig.getGridName(contextName);
			if(logger.isLoggable(Level.INFO))
				LogHelper.log(logger, Level.INFO, CLASS_NAME, "getGridForContext", "Connecting to objectgrid={0} for context={1}", new Object[]{gridName, contextName});
			
			grid = getObjectGrid( gridName, waitForPartitions );
			// A failed connect yields a null grid, which is stored too. Because get returns null
			// for it, the next call for the context connects again.
			gridMap.put(contextName, grid);
		}
		return grid;
	}

	
	static ObjectGrid getObjectGrid(String gridName, boolean waitForPartitions ) {
		
		ObjectGrid grid = null;
		ClientClusterContext ccc = null;
		
		if(logger.isLoggable(Level.FINE))
			logger.log( Level.FINE, "About to get Grid Manager");
		
		// make sure the temp directory exists
		try {
			new File( System.getProperty("java.io.tmpdir") ).mkdirs();
		} catch (Throwable t ) {
			t.printStackTrace();
		}
		
		ObjectGridManager ogManager = ObjectGridManagerFactory.getObjectGridManager();
		ClientSecurityConfiguration csc = AdminCredential.getAdminClientConfig();
		URL clientOverrideFileURL = null;

		try {
			// The grid name is appended with no separator. For grid "G" the file is
			// "config/objectgridClientG.xml".
			clientOverrideFileURL = VDirectory.getVFile( "config/objectgridClient" + gridName + ".xml" ).toURI().toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// synchronized so that only one connect runs at a time; the wait for partitions below
		// holds no lock of the class, so other contexts get their grids meanwhile
		synchronized (Client.class) {
			List<Map<String, String>> catalogServers = WXSConfig.getCatalogServers();
			if (catalogServers != null) {
				for (Iterator<Map<String, String>> i = catalogServers.iterator(); i.hasNext(); ) {
					Map<String, String> server = i.next();
					String hostName = server.get("hostName");
					String orbPort = server.get("orbPort");
					// Entries lacking hostName or orbPort are skipped. A failed connect leaves ccc
					// null, so the loop goes on to the next server.
					if ((hostName != null) && (orbPort != null)) {
						String catServer = hostName + ":" + orbPort;
						if(logger.isLoggable(Level.FINE))
							logger.log( Level.FINE, "Connect to catalogserver: " + catServer);
						try {
							ccc = ogManager.connect(catServer, csc, clientOverrideFileURL);
						} catch (Throwable t) {
							Throwable cause = t.getCause();
							if(logger.isLoggable(Level.INFO))
								logger.log( Level.INFO, "Error connecting to " + catServer + " error = " + cause);
							LogHelper.log( logger, Level.INFO, CLASS_NAME, "static initializer", "Failed to connect to catalog server: " + t.getMessage(), t );
						
						}
	
						if (ccc != null) {
							break;
						}
					}
				}
			} else {
				if(logger.isLoggable(Level.INFO))
					logger.log( Level.INFO, "CatalogServers == null.  Attempting to connect to localhost");
			
				try {
					String hostIP = getHostIP();
					String catServer = hostIP + ":2809";
					ccc = ogManager.connect(catServer, csc, clientOverrideFileURL);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
		
		// With no connection the method returns null and never waits for partitions.
		if( ccc != null ) {
			try {

				if( waitForPartitions ) {
					waitForPartionAdds(gridName, ccc.getClusterName());
				}
				
				// set the client trace spec for the xsa app and admin clients
				if( clientSpec != null ) {
					String clientName = (String) GlobalContext.zget("/config/name");
					// The trace specification is applied only when the configured name contains
					// "xsa.app" or "xsa.admin"; other clients keep their tracing unchanged.
					if( clientName != null && ( clientName.contains("xsa.app") || clientName.contains("xsa.admin")) ) {
						ogManager.setTraceEnabled(true);
						ogManager.setTraceSpecification(clientSpec);
						
						if(logger.isLoggable(Level.INFO))
							logger.log( Level.INFO, "Set trace specification to: " + clientSpec);
					}
				}
				
				grid = ogManager.getObjectGrid(ccc, gridName);
			} catch (ObjectGridRuntimeException ogre) {
				if(logger.isLoggable(Level.INFO))
					logger.log(Level.INFO, "Error getting grid: " + gridName + " . Error = " + ogre );
			}
		}
		return grid;
	}
	
	public static String getHostIP() {
		String methodName = "getHostIP";

		if (hostIP == null) {

			String localIP = null;
			List<String> ips = WXSConfig.getLocalIPs();
			
			if( ips != null && ips.size() > 0 ) {
				// Only the first configured local IP is used.
				localIP = ips.get(0);
			} else
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "No hostIP found!" );
			
			hostIP = localIP;
			
			if(logger.isLoggable(Level.INFO))
				LogHelper.log( logger, Level.INFO, CLASS_NAME, methodName, "hostIP={0}", new Object[]{hostIP});
		}

		return hostIP;
	}
	
	public static void waitForAllApplianceZonePartitions(String domain) {
		// The wait happens only when the grid for this context is not yet cached. A cached grid
		// returns at once without waiting for partitions.
		getGridForContext(domain, true);
	}
	
	
	/**
	 * Verify that all partitions are accounted for
	 * 
	 * @param gridName
	 * @param clusterName
	 */
	protected static void waitForPartionAdds(String gridName, String clusterName ) {
		final String methodName = "waitForPartionAdds";

		final String mapSetName = WXSConfig.getMapSetName();

		if(logger.isLoggable(Level.INFO))
			LogHelper.log( logger, Level.INFO, CLASS_NAME, methodName, "Waiting for partitionAdded events. Suppling: {0}, {1}, {2}", new Object[]{clusterName, gridName, mapSetName});
		
		try {
			ClusterStore clusterStore = ClusterStore.instance();
			// The listener is registered before waiting so that addition events are counted. Any
			// Throwable from registering or waiting is printed, and the method returns as if done.
			LocalOnlyRouterSessionHandleListener lorshl = new LocalOnlyRouterSessionHandleListener(gridName, mapSetName, clusterName );
			
			clusterStore.registerSessionHandleListener(lorshl, clusterName, gridName, mapSetName);
			lorshl.waitForAllParitions();
		} catch (Throwable t ) {
			t.printStackTrace();
		}

		if(logger.isLoggable(Level.INFO))
			LogHelper.log( logger, Level.INFO, CLASS_NAME, methodName, "Done Waiting for partitionAdd events");
	}
	
    public static class LocalOnlyRouterSessionHandleListener implements ClusterStore.SessionHandleListener {

    	/**
    	 * Replaced in the constructor by the configured partition count for the grid, which
    	 * defaults to 1.
    	 */
    	protected int expectedNumPrimaries = 1;
    	protected final ReentrantLock lock = new ReentrantLock();
    	protected final Condition allPartitionsAdd = lock.newCondition();
    	/**
    	 * Set once under lock and never cleared, so a later removal does not make waiters block
    	 * again.
    	 */
    	protected boolean allPartitionsAdded = false;
    	protected int numPartitions = 0;
    	protected String clusterName = null;
    	protected String mapSetName = null;
    	protected String gridName = null;
    	
    	
    	
    	public LocalOnlyRouterSessionHandleListener( String gridName, String mapSetName, String clusterName ) {
    		super();
 
    		this.clusterName = clusterName;
    		this.mapSetName = mapSetName;
    		this.gridName = gridName;
    		
    		// The key is built from the grid name. For grid "G" it is
    		// "/config/xsa/G/numPartitions", and a value of 3 means the third added event for this
    		// grid releases the waiters.
    		expectedNumPrimaries = ((Number) GlobalContext.zget("/config/xsa/"+gridName +"/numPartitions", 1)).intValue() ;
     	}
    	
    	private boolean isForOurDomain( ClusterStore.SessionHandleInfo sessionHandleInfo ) {
    		boolean b = false;

    		String domain = this.clusterName;
    		String eventDomain = sessionHandleInfo.getDomainName();
    		
    		// A null clusterName rejects every event.
    		if( domain != null && domain.equals(eventDomain) ) {
    			b = true;
    		} else {
    			
    			if(logger.isLoggable(Level.INFO))
    				LogHelper.log( logger, Level.INFO, CLASS_NAME, "isForOurDomain", "Rejected partition for another domain.", new Object[]{domain, eventDomain});
    		}
    		
    		return b;
    	}
    	
		@Override
		public void partitionAdded(ClusterStore.SessionHandleInfo info) {
			
			if(logger.isLoggable(Level.INFO))
				LogHelper.log( logger, Level.INFO, CLASS_NAME, "partitionAdded", "notified of a partion added event  domain={0} ObjectGridName= {1} mapSet={2} Partition name={3}. Number of partitions={4}.", 
						new Object[]{info.getDomainName(), info.getObjectGridName(), info.getMapSetName(), info.getPartitionName(), numPartitions});
			
			if( isForOurDomain(info) ) {
				if( info.getObjectGridName().equals(gridName)  ) {
					lock.lock();
					try {
						// The count and the flag change together under the lock, so a waiter that
						// sees the flag also sees the count that set it.
						numPartitions++;

						if( numPartitions >= expectedNumPrimaries  ) {
							if(logger.isLoggable(Level.INFO))
								LogHelper.log( logger, Level.INFO, CLASS_NAME, "partitionAdded", "Found all expected a paritions, {0}, signalAll", new Object[]{numPartitions});

							allPartitionsAdded = true;
							allPartitionsAdd.signalAll();
						}
					} finally {
						lock.unlock();
					}
				}
			}
		}

		@Override
		public void partitionRemoved(ClusterStore.SessionHandleInfo info) {
			if( isForOurDomain(info) ) {
				
				if( info.getObjectGridName().equals(gridName) ) {
					lock.lock();
					try {
						// Only lowers the count and never clears allPartitionsAdded. As with
						// additions, events for other grids are ignored.
						numPartitions--;
					} finally {
						lock.unlock();
					}
				}

			}
			
			// The count is read here outside the lock, only for the log message.
			if(logger.isLoggable(Level.INFO))
				LogHelper.log( logger, Level.INFO, CLASS_NAME, "partitionRemoved", "notified of a partion removed event for Default Grid. Partition name={0}. Number of partitions={1}.", 
					new Object[]{info.getPartitionName(), numPartitions});
		}
		
		public void waitForAllParitions() {

			if(logger.isLoggable(Level.INFO))
				LogHelper.log( logger, Level.INFO, CLASS_NAME, "waitForAllParitions", "Begin waiting for all partions to be added");

			// A fixed 30-second interval, used both for each await and for the bootstrap expiry
			// below.
			final int waitTime = 30;	// seconds
			
			lock.lock();
			try {
				while( ! allPartitionsAdded ) {
					
					// request a rebootstrap each time the wait times out; a wake-up without the
					// flag waits again
					if( ! allPartitionsAdd.await(waitTime, TimeUnit.SECONDS) ) {
						
						// Example: a timeout at 10000 ms gives an expiry of 40000 ms, one wait
						// interval ahead.
						Long expireAtLong = System.currentTimeMillis() + ( waitTime * 1000 );
						ClusterStore.instance().bootstrap(clusterName, gridName, mapSetName, expireAtLong);						
						
						if(logger.isLoggable(Level.INFO))
							LogHelper.log( logger, Level.INFO, CLASS_NAME, "waitForAllParitions", "waited {0} seconds for {1} grid. Looking for {2} paritions. Requested for rebootstrap at time {3}", 
								new Object[]{waitTime, gridName, numPartitions, expireAtLong});
						
					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends the wait, and the method falls through to the done messages with
				// the thread still marked interrupted for its caller.
				e.printStackTrace();
				Thread.currentThread().interrupt();
			} finally {
				lock.unlock();
			}
			// Printed to standard error as well as logged, whether the wait ended normally or by
			// interrupt.
			System.err.println("Done waiting for all partions to be added");

			if(logger.isLoggable(Level.INFO))
				LogHelper.log( logger, Level.INFO, CLASS_NAME, "waitForAllParitions", "Done waiting for all partions to be added");
		}
    }
	
	public static Session getSession(ObjectGrid grid) throws TransactionCallbackException, ObjectGridException {
		Session session = null;
		// A null grid, as getGridForContext returns after a failed connect, ends in the
		// IllegalStateException below.
		if (grid != null) {
			session = grid.getSession();
		}
		if (session == null) {
			throw new IllegalStateException("unable to initialize connection to objectgrid");
		}
		return session;
	}
	
	public static void putSession(Session session) {
		// A failed rollback is only logged, and the session is closed in every case.
		if( session.isTransactionActive() ) {
			LogHelper.log( logger, Level.WARNING, CLASS_NAME, "putSession", "Session has active transaction");
			try {
				session.rollback();
			} catch (Exception e) {
				LogHelper.log( logger, Level.WARNING, CLASS_NAME, "putSession", e.getMessage(), e);
			}
		} 
		session.close();
	}
	
}
