/*
 * Reacts to map entry evictions by treating each evicted key as a session id and calling
 * DeleteReduceAgent, with that id as its path, on the "/user" map of "DefaultGrid". A client
 * session is opened on the first eviction by connecting with the admin client configuration to the
 * catalog service bootstrap of the server this runs in. That session is then kept in a field for
 * later events.
 */
package zero.wxs.og;

import com.ibm.websphere.objectgrid.ClientClusterContext;
import com.ibm.websphere.objectgrid.ConnectException;
import com.ibm.websphere.objectgrid.ObjectGrid;
import com.ibm.websphere.objectgrid.ObjectGridException;
import com.ibm.websphere.objectgrid.ObjectGridManager;
import com.ibm.websphere.objectgrid.ObjectGridManagerFactory;
import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.UndefinedMapException;
import com.ibm.websphere.objectgrid.datagrid.AgentManager;
import com.ibm.websphere.objectgrid.plugins.MapEventListener;
import com.ibm.websphere.objectgrid.plugins.TransactionCallbackException;
import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.websphere.objectgrid.server.ServerFactory;
import com.ibm.websphere.objectgrid.server.ServerProperties;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.net.MalformedURLException;
import java.net.URL;

import zero.core.utils.VDirectory;
import zero.wxs.context.zones.DeleteReduceAgent;

public class UserStoreCleanup implements MapEventListener {

	private static final String 
			USER_MAP = "/user",
			GRID_NAME = "DefaultGrid";
	
	/**
	 * Stays null until a connect succeeds. A failed connect leaves it null, so the next eviction
	 * tries again.
	 */
	Session session;

	@Override
	public void entryEvicted(Object key, Object value) {

		if( session == null ) {

			// connect with admin credentials to the catalog service of this server

			ClientSecurityConfiguration csc = AdminCredential.getAdminClientConfig();
			URL clientOverrideFileURL = null;  

			try {
				clientOverrideFileURL = VDirectory.getVFile("config/objectgridClient.xml" )
						.toURI().toURL();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			ObjectGridManager ogManager = ObjectGridManagerFactory.getObjectGridManager();

			ServerProperties svrProps = ServerFactory.getServerProperties();
			
			String fullCatalogServerString = svrProps.getCatalogServiceBootstrap();
			
			ClientClusterContext clientClusterContext;
			try {
				// Any connect or grid error is printed and the method returns, so this eviction
				// gets no cleanup call.
				clientClusterContext = ogManager.connect( fullCatalogServerString, csc, clientOverrideFileURL );
				ObjectGrid objectGrid = ogManager.getObjectGrid(clientClusterContext, GRID_NAME);

				session = objectGrid.getSession();
			} catch (ConnectException e) {
				e.printStackTrace();
				return;
			} catch (TransactionCallbackException e) {
				e.printStackTrace();
				return;
			} catch (ObjectGridException e) {
				e.printStackTrace();
				return;
			}
		}

		try {
			ObjectMap map = session.getMap( USER_MAP );
			
			DeleteReduceAgent agent = new DeleteReduceAgent();
			
			// Every evicted key must be a String, otherwise the cast throws ClassCastException.
			String sessionId = (String)key;
			
			agent.setPath(sessionId );
			
			AgentManager agentManager = map.getAgentManager();
			// The agent's result is discarded. A missing map is only printed.
			agentManager.callReduceAgent(agent);
			
		} catch (UndefinedMapException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void preloadCompleted(Throwable failure) {
	}

}
