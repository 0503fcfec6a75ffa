// Stand-in for the grid's cluster routing store (not served by any registry): see README, "Stand-ins".
package com.ibm.ws.objectgrid.corba.cluster;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports the partitions of a grid's map set to the listeners registered for them: as many as the
 * deployment policy config/deployment.xml of the working directory gives the map set (one when it
 * names none), on registration and again, from a thread of its own, on each bootstrap.
 */
public class ClusterStore {

    public interface SessionHandleListener {
        void partitionAdded(SessionHandleInfo info);

        void partitionRemoved(SessionHandleInfo info);
    }

    public static class SessionHandleInfo {
        private final String domainName, objectGridName, mapSetName, partitionName;

        public SessionHandleInfo(String domainName, String objectGridName, String mapSetName, String partitionName) {
            this.domainName = domainName;
            this.objectGridName = objectGridName;
            this.mapSetName = mapSetName;
            this.partitionName = partitionName;
        }

        public String getDomainName() {
            return domainName;
        }

        public String getObjectGridName() {
            return objectGridName;
        }

        public String getMapSetName() {
            return mapSetName;
        }

        public String getPartitionName() {
            return partitionName;
        }
    }

    private static final ClusterStore instance = new ClusterStore();
    private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

    public static ClusterStore instance() {
        return instance;
    }

    public void registerSessionHandleListener(SessionHandleListener listener, String cluster, String grid, String mapSet) {
        listeners.add(new Object[] {listener, cluster, grid, mapSet});
        report(listener, cluster, grid, mapSet);
    }

    public void bootstrap(String cluster, String grid, String mapSet, Long expireAt) {
        new Thread(() -> {
            for (Object[] l : listeners) {
                if (cluster.equals(l[1]) && grid.equals(l[2]) && mapSet.equals(l[3])) {
                    report((SessionHandleListener) l[0], cluster, grid, mapSet);
                }
            }
        }, "bootstrap " + cluster).start();
    }

    private static void report(SessionHandleListener listener, String cluster, String grid, String mapSet) {
        int partitions = 1;
        try {
            final Matcher m = Pattern.compile("<mapSet\\s+name=\"" + Pattern.quote(mapSet) + "\"\\s+numberOfPartitions=\"(\\d+)\"")
                    .matcher(new String(Files.readAllBytes(new File("config/deployment.xml").toPath())));
            if (m.find()) {
                partitions = Integer.parseInt(m.group(1));
            }
        } catch (Exception e) {
            // no deployment policy here: one partition
        }
        for (int i = 0; i < partitions; i++) {
            listener.partitionAdded(new SessionHandleInfo(cluster, grid, mapSet, grid + ":" + mapSet + ":" + i));
        }
    }
}
