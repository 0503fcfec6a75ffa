/*
 * Collects the keys of an ObjectGrid map that lie at or below a path, running as a reduce agent on
 * the grid. After setPath, reduce reads the map's range index named "key" for the keys between
 * path plus "/" and path plus "/~", adds path itself when the map holds it, and returns them as a
 * List. reduceResults merges the Lists from the reduce calls into one List of Strings. Anything
 * that is not a List or a String is skipped, with a message on standard error.
 */
package zero.wxs.context.zones;

import com.ibm.websphere.objectgrid.IndexNotReadyException;
import com.ibm.websphere.objectgrid.IndexUndefinedException;
import com.ibm.websphere.objectgrid.ObjectGridException;
import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.datagrid.ReduceGridAgent;
import com.ibm.websphere.objectgrid.plugins.index.FinderException;
import com.ibm.websphere.objectgrid.plugins.index.MapRangeIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ListReduceAgent implements ReduceGridAgent {
    private static final long serialVersionUID = 8453247343737517310L;
    /**
     * Must be set through setPath before reduce runs, because reduce calls path.length() straight
     * away.
     */
    protected String path;
    
    public void setPath(String s) {
        path = s;
    }

    public Object reduce(Session sess, ObjectMap omap) {
        
        // Build the lower and upper bound for the range search
        StringBuilder sb = new StringBuilder();
        // "/a" and "/a/" both give the bounds "/a/" and "/a/~". A path of length 0 or 1, such as
        // "/", leaves the lower bound empty, so the search runs from "" to "~".
        if (path.length() > 1) {
            sb.append(path);
            if (!path.endsWith("/"))
                sb.append('/');
        }
        StringBuilder sbTemp = new StringBuilder(sb);
        sbTemp.append('~');
        String temp = sbTemp.toString();
        
        // Declared outside the try so the code after the catch blocks can still return the keys
        // found before a grid failure.
        List keyList = new ArrayList();
        try {
            MapRangeIndex index = (MapRangeIndex) omap.getIndex("key");

            Iterator iter = index.findRange(sb.toString(), temp);

            while (iter.hasNext()) {
                keyList.add(iter.next());
            }
            // The bounds are built for keys below path, so the entry at path itself is checked and
            // added last.
            if (omap.containsKey(path))
                keyList.add(path);
            return keyList;
        } catch (IndexUndefinedException e) {
            e.printStackTrace();
        } catch (IndexNotReadyException e) {
            e.printStackTrace();
        } catch (FinderException e) {
            e.printStackTrace();
        } catch (ObjectGridException e) {
            e.printStackTrace();
        }

        return keyList;
        
    }

    public Object reduce(Session sess, ObjectMap omap, Collection keys) {
        return null;
    }

    /**
     * Null or empty results give an empty List. For example, the results [["/a/x"], ["/a/y",
     * "/a"]] merge into ["/a/x", "/a/y", "/a"] in iteration order.
     */
    public Object reduceResults(Collection results) {
        List retList = new ArrayList();
        Iterator listIter;
        
        
        // for each list of keys from the parsed Reduce call
        if (results != null && results.size() > 0){
            for ( Iterator resultsIter = results.iterator(); resultsIter.hasNext(); ) {
                Object obj1 = resultsIter.next();
                // Only List results are merged; any other result object is reported on standard
                // error and skipped.
                if(obj1 instanceof List ){
                    List listObj = (List) obj1; 
                    if (listObj.size() > 0 ){
                        for ( listIter = listObj.iterator(); listIter.hasNext(); ) {

                            Object obj2 = listIter.next();
                            // Only Strings enter retList, so the merged List holds nothing but
                            // keys.
                            if(obj2 instanceof String){
                                retList.add(obj2);
                            }else{
                                //unexpected 
                                System.err.println("Unexpected  List entry from reduceAgent.  List entry is " + obj1);
                            }
                        }
                    }                        
                }else{
                    //unexpected
                    System.err.println("Unexpected result from reduceAgent.  result is " + obj1);
                }               
            }                    
        }
        return retList;
    }
}
