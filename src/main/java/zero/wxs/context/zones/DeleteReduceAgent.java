/*
 * Removes a key and every key below it from an ObjectGrid map, running as a reduce agent on the
 * grid. The caller sets path first; reduce then reads the map's range index named "key" for the
 * keys between path plus "/" and path plus "/~", adds path itself when the map holds it, and
 * removes them all. It answers TRUE, or FALSE on any grid failure. reduceResults joins those
 * Booleans with a logical AND.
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

public class DeleteReduceAgent implements ReduceGridAgent {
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
        // A path of length 0 or 1, such as "/", leaves the lower bound empty, so the search runs
        // from "" to "~". Otherwise "/a/b" and "/a/b/" both give the bounds "/a/b/" and "/a/b/~".
        if (path.length() > 1) {
            sb.append(path);
            if (!path.endsWith("/"))
                sb.append('/');
        }
        StringBuilder sbTemp = new StringBuilder(sb);
        sbTemp.append('~');
        String temp = sbTemp.toString();
        
        try {
            MapRangeIndex index = (MapRangeIndex) omap.getIndex("key");
            List keyList = new ArrayList();

            Iterator iter = index.findRange(sb.toString(), temp);

            while (iter.hasNext()) {
                keyList.add(iter.next());
            }
            // The bounds are built for keys below path, so the entry at path itself is checked and
            // added on its own.
            if (omap.containsKey(path))
                keyList.add(path);

            // Every key is collected before removeAll, so the map is not changed while the index
            // iterator is still being read.
            omap.removeAll(keyList);

            return Boolean.TRUE;
        } catch (IndexUndefinedException e) {
            e.printStackTrace();
        } catch (IndexNotReadyException e) {
            e.printStackTrace();
        } catch (FinderException e) {
            e.printStackTrace();
        } catch (ObjectGridException e) {
            e.printStackTrace();
        }

        // A failure to get the index, search it or remove the keys is printed and reported as
        // FALSE, and reduceResults then returns FALSE.
        return Boolean.FALSE;
    }

    public Object reduce(Session sess, ObjectMap omap, Collection keys) {
        return null;
    }

    /**
     * Joins with AND: [TRUE, FALSE, TRUE] gives FALSE, and an empty collection gives TRUE because
     * b starts true.
     */
    public Object reduceResults(Collection results) {
        boolean b = true;
        for (Iterator iter = results.iterator(); iter.hasNext(); ) {
            Boolean bb = (Boolean) iter.next();
            b &= bb.booleanValue();
        }
                        
        return Boolean.valueOf(b);
    }
}
