package zero.wxs.og;

import com.ibm.websphere.objectgrid.ClientClusterContext;
import com.ibm.websphere.objectgrid.ObjectGrid;
import com.ibm.websphere.objectgrid.ObjectGridManager;

/**
 * Just encapsulates the references to all objects representing grid operations
 * that need to happen within an objectgrid client.
 */
public class ObjectGridContext {

	private ClientClusterContext ccc;
	private ObjectGridManager objectGridManager;
	private ObjectGrid clientGrid;

	public ObjectGrid getClientGrid() {
		return clientGrid;
	}

	public ObjectGridContext(ObjectGridManager objectGridManager, ObjectGrid clientGrid, ClientClusterContext ccc) {
		this.ccc = ccc;
		this.objectGridManager = objectGridManager;
		this.clientGrid = clientGrid;
	}

	public ObjectGridManager getObjectGridManager() {
		return objectGridManager;
	}

	public ClientClusterContext getClientClusterContext() {
		return ccc;
	}
}
