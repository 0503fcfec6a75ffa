/*
 * Holds one ObjectGrid session together with the map of the given name taken from it, plus a
 * transaction flag and key that callers set and read.
 */
package zero.wxs.context.zones;

import com.ibm.websphere.objectgrid.ObjectGrid;
import com.ibm.websphere.objectgrid.ObjectGridException;
import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.plugins.TransactionCallbackException;

public class WXSGCSession {
    private String mapName;
    private Session ogSession;

    private ObjectMap om;

    /**
     * Starts outside a transaction with an empty key until the setters change them.
     */
    private boolean inTransaction = false;
    private String transcationKey = "";
    
    /**
     * Gets a session from the grid and then the named map from it. If either step throws, the
     * error is printed and the session or map stays null, so the getters can return null.
     */
    public WXSGCSession( ObjectGrid grid, String name){
        super();
        try {
            mapName = name;
            ogSession=grid.getSession();
            om = ogSession.getMap(mapName); 
        } catch (TransactionCallbackException e) {
            e.printStackTrace();
        } catch (ObjectGridException e) {
            e.printStackTrace();
        }
    }
    
    public boolean isInTransaction() {
        return inTransaction;
    }
    
    public void setInTransaction( boolean in){
        inTransaction = in;
    }

    public String getTranscationKey() {
        return transcationKey;
    }

    public void setTranscationKey(String transcationKey) {
        this.transcationKey = transcationKey;
    }

    public Session getOgSession() {
        return ogSession;
    }

    public ObjectMap getOm() {
        return om;
    }
    
    @Override
    public String toString() {
        return this.mapName + "{" + om + "}";
    }
}
