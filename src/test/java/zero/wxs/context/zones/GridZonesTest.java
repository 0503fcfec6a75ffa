/*
 * Tests the grid-backed context zones against one catalog server that is started once for the
 * whole class. It covers the appliance zone through WXSStore, the user zone through WXSUserStore,
 * their locks, the partition wait in Client, and how Client chooses a catalog server. The setup
 * loads a zero.config with those persisters into this JVM, so each test reads and writes through
 * GlobalContext inside a request that it activates and deactivates. gridMap opens a direct grid
 * client on the ORB port to check what the zones stored.
 */
package zero.wxs.context.zones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.websphere.objectgrid.ObjectGridManager;
import com.ibm.websphere.objectgrid.ObjectGridManagerFactory;
import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.ws.objectgrid.corba.cluster.ClusterStore;

import zero.core.DaemonManager;
import zero.core.context.GlobalContext;
import zero.core.context.zones.InvalidSessionException;
import zero.core.context.zones.PersistentZoneHandler;
import zero.core.context.zones.RequestZoneHandler;
import zero.core.context.zones.ZoneRegistry;
import zero.test.AppRun;
import zero.test.GridConfig;
import zero.wxs.og.Client;
import zero.wxs.og.UserStoreCleanup;
import zero.wxs.og.WXSConfig;

public class GridZonesTest {

    /**
     * The temporary directory is static, so the catalog server and the config outlive each test
     * and are shared by all of them.
     */
    @TempDir
    static File dir;
    static AppRun catalog;
    static String catalogServers;
    static String orbPort;
    static final ZoneRegistry zones = GlobalContext.getContext().getZoneRegistry();

    @BeforeAll
    static void startCatalogServerAndLoadConfig() throws Exception {
        catalogServers = GridConfig.catalogServers();
        // This first config only starts cat1. The zero.config written next reuses the same
        // catalogServers text, so the loaded config points at the running server.
        catalog = new AppRun(dir, GridConfig.config(dir, false, catalogServers) + "}");
        assertEquals(0, catalog.run("startCatalogServer", "cat1"), catalog.output());
        // /config/name and /config/zonePersisters appear twice in this text; the later values name
        // the grid xsa.app.grid and the persisters the tests use. maxLockWait 1 goes with the wait
        // of at least 1000 ms checked in the lock test.
        Files.write(new File(dir, "config/zero.config").toPath(), (GridConfig.config(dir, false, catalogServers)
                + ", \"/config/name\": \"xsa.app.grid\", \"/config/zoneGridName/user\": \"DefaultGrid\","
                + "\"/config/logging/levels\": {\"*\": \"FINE\"}, \"/config/maxLockWait\": 1,"
                + "\"/config/zonePersisters\": {\"appliance\": \"zero.wxs.context.zones.WXSStore\","
                + " \"user\": \"zero.wxs.context.zones.WXSUserStore\"}}").getBytes());
        DaemonManager.loadConfig(dir);
        // The ORB port is kept for gridMap and for the shutdown wait in stopCatalogServer.
        orbPort = WXSConfig.getCatalogServerInfo("cat1").get("orbPort");
    }

    @AfterAll
    static void stopCatalogServer() throws Exception {
        assertEquals(0, catalog.run("stopCatalogServer", "cat1"), catalog.output());
        // the stop program runs detached: wait until the catalog server no longer listens
        for (int i = 0; i < 100; i++) {
            // Each successful connect means the server is still listening, so the loop sleeps 100
            // ms and tries again, up to 100 times. The first refused connection ends the wait.
            try (Socket s = new Socket("localhost", Integer.parseInt(orbPort))) {
                Thread.sleep(100);
            } catch (ConnectException e) {
                break;
            }
        }
        final RequestZoneHandler request = request();
        // With the catalog server gone, reading an appliance key inside a request must throw.
        assertThrows(RuntimeException.class, () -> GlobalContext.zget("/appliance/other"), "the grid is lost");
        request.deactivate();
    }

    /**
     * Callers must deactivate the returned handler to end the request; ending it also drops any
     * locks the request holds.
     */
    private static RequestZoneHandler request() {
        final RequestZoneHandler request = (RequestZoneHandler) zones.getZoneHandler("request");
        request.activate();
        return request;
    }

    private static Object persister(String zone) {
        return ((PersistentZoneHandler) zones.getZoneHandler(zone)).getPersistence();
    }

    /**
     * Each call makes a new connection. The grid and map names are the ones the zones store under,
     * such as map /appliance or zone.locks in xsa.app.grid.
     */
    private static ObjectMap gridMap(String grid, String map) throws Exception {
        final ObjectGridManager manager = ObjectGridManagerFactory.getObjectGridManager();
        return manager.getObjectGrid(manager.connect("localhost:" + orbPort, null, null), grid).getSession().getMap(map);
    }

    @Test
    void applianceZoneValuesGoThroughTheGridFromOneRequestToTheNext() throws Exception {
        RequestZoneHandler request = request();
        GlobalContext.zput("/appliance/app/b", "first");
        GlobalContext.zput("/appliance/app/b", "second");
        GlobalContext.zput("/appliance/app/c/d", 4L);
        GlobalContext.zput("/appliance/other", "x");
        // The grid key drops the zone prefix, so /appliance/app/b is stored as app/b in map
        // /appliance.
        assertTrue(gridMap("xsa.app.grid", "/appliance").containsKey("app/b"));
        assertNull(GlobalContext.zget("/appliance/app/none"));
        assertFalse(GlobalContext.zcontains("/appliance/app/none"));
        // The store's list returns every key under app, nested ones included. zlist here returns
        // only the direct children, so app/c/d shows up as /appliance/app/c.
        assertEquals(Arrays.asList("/appliance/app/b", "/appliance/app/c/d"), ((WXSStore) persister("appliance")).list("app"));
        assertEquals(Arrays.asList("/appliance/app/b", "/appliance/app/c"), GlobalContext.zlist("/appliance/app", true));
        request.deactivate();

        request = request();
        // This is a new request, so the value read here came back from the grid.
        assertEquals("second", GlobalContext.zget("/appliance/app/b"));
        assertTrue(GlobalContext.zdelete("/appliance/app/b"));
        ((WXSStore) persister("appliance")).clear("app");
        // After b is deleted and app is cleared, only /appliance/other is left; stopCatalogServer
        // reads that key later.
        assertEquals(Arrays.asList("/appliance/other"), GlobalContext.zlist("/appliance", true));
        request.deactivate();
    }

    @Test
    void applianceValuesCrossToAnotherProgramThroughTheCatalogServer() throws Exception {
        RequestZoneHandler request = request();
        GlobalContext.zput("/appliance/crossing", "from the test");
        request.deactivate();
        final File root = new File(dir, "run");
        // The second program joins the same catalog server and the same grid name xsa.app.grid, so
        // its appliance zone sees the value written above, and its answer is seen back here.
        final AppRun run = new AppRun(root, GridConfig.config(root, false, catalogServers)
                + ", \"/config/name\": \"xsa.app.grid\", \"/config/maxLockWait\": 1,"
                + "\"/config/zonePersisters\": {\"appliance\": \"zero.wxs.context.zones.WXSStore\"},"
                + "\"/config/interpreters\": {\".class\": \"zero.core.interpreter.JavaInterpreter\"},"
                + "\"/config/handlers\": [{\"events\": \"startDaemon\", \"handler\": \"zero.wxs.context.zones.CrossingHandler.class\"}]}");
        // CrossingHandler writes its answer before it prints, so once the print appears the
        // process can be destroyed and the value stays.
        run.start("run").await("read from the test");
        run.process.destroy();
        request = request();
        assertEquals("from the run", GlobalContext.zget("/appliance/crossing"));
        assertTrue(GlobalContext.zdelete("/appliance/crossing"));
        request.deactivate();
    }

    /**
     * Tries the lock from another thread inside that thread's own request. The request is
     * deactivated in finally, which drops any lock taken there, and get waits for the result.
     */
    private static boolean lockElsewhere(WXSStore store, String key) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            final RequestZoneHandler request = request();
            try {
                return store.lock(key, -1);
            } finally {
                request.deactivate();
            }
        }).get();
    }

    @Test
    void locksAreReentrantInAThreadExclusiveAcrossThreadsAndDroppedAtRequestEnd() throws Exception {
        final WXSStore store = (WXSStore) persister("appliance");
        final RequestZoneHandler request = request();
        // The same thread takes k twice, and each hold needs its own unlock.
        assertTrue(store.lock("k", -1));
        assertTrue(store.lock("k", -1));
        final long start = System.currentTimeMillis();
        // This thread holds k, so the other thread gives up after at least 1000 ms.
        assertFalse(lockElsewhere(store, "k"));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        // The first unlock returns false because one hold remains; the second releases k.
        assertFalse(store.unlock("k"));
        assertTrue(store.unlock("k"));
        // The other thread's lock was dropped when its request ended, so k is free again.
        assertTrue(lockElsewhere(store, "k"), "the other thread's request end dropped its lock");
        assertTrue(store.lock("k", -1));
        // Ending this request drops the lock just taken, so another thread can get k.
        request.deactivate();
        assertTrue(lockElsewhere(store, "k"));

        // after a full unlock, a lock that timed out is no nested hold on the next try
        final RequestZoneHandler again = request();
        assertTrue(store.lock("k2", -1));
        assertTrue(store.unlock("k2"));
        // Putting k2 straight into zone.locks makes it held outside this store, so both lock calls
        // time out. The second call returning false shows the failed first try left no nested
        // hold.
        gridMap("xsa.app.grid", "zone.locks").insert("k2", Boolean.TRUE);
        assertFalse(store.lock("k2", -1));
        assertFalse(store.lock("k2", -1));
        gridMap("xsa.app.grid", "zone.locks").remove("k2");
        again.deactivate();
    }

    /**
     * Subclasses the Client listener to reach its lock and its allPartitionsAdd condition, so a
     * test can wake the waiters without adding a partition. The names g, mapSet and c match the
     * SessionHandleInfo the test adds later.
     */
    static class Listener extends Client.LocalOnlyRouterSessionHandleListener {
        Listener() {
            super("g", "mapSet", "c");
        }

        void wakeWithoutAllPartitions() {
            lock.lock();
            try {
                allPartitionsAdd.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    @Test
    void thePartitionWaitEndsOnlyWhenAllPartitionsAreThere() throws Exception {
        final Listener listener = new Listener();
        // The sleeps give the waiter time to block before the signal, and time to finish if the
        // bare signal had ended the wait. Only partitionAdded with matching names lets it finish
        // within 5 seconds.
        final CompletableFuture<Void> waiting = CompletableFuture.runAsync(listener::waitForAllParitions);
        Thread.sleep(500);
        listener.wakeWithoutAllPartitions();
        Thread.sleep(500);
        assertFalse(waiting.isDone());
        listener.partitionAdded(new ClusterStore.SessionHandleInfo("c", "g", "mapSet", "p0"));
        waiting.get(5, TimeUnit.SECONDS);
    }

    @Test
    void userZoneKeepsEachSessionsValuesWhileTheSessionIsValid() throws Exception {
        final WXSUserStore store = (WXSUserStore) persister("user");
        store.newSession("s1");
        store.newSession("s2");
        RequestZoneHandler request = request();
        // The user zone is keyed by /request/sessionId, so switching it in the middle of the
        // request writes /user/kept under s2 as well as s1.
        GlobalContext.zput("/request/sessionId", "s1");
        GlobalContext.zput("/user/cart/item", "book");
        GlobalContext.zput("/user/cart/item", "pen");
        GlobalContext.zput("/user/name", "ann");
        assertEquals("pen", GlobalContext.zget("/user/cart/item"));
        assertEquals(Arrays.asList("/user/cart/item"), GlobalContext.zlist("/user/cart", true));
        // clear takes the session and a path under it, emptying s1's cart while /user/name stays
        // until it is deleted.
        store.clear("s1", "cart");
        assertNull(GlobalContext.zget("/user/cart/item"));
        assertTrue(GlobalContext.zdelete("/user/name"));
        GlobalContext.zput("/user/kept", "yes");
        GlobalContext.zput("/request/sessionId", "s2");
        GlobalContext.zput("/user/kept", "also");
        request.deactivate();

        // UserStoreCleanup removes every key of an evicted session and no other
        final File props = new File(dir, "server.properties");
        // This properties file points UserStoreCleanup, through objectgrid.server.props, at cat1's
        // ORB port.
        Files.write(props.toPath(), ("catalogServiceEndPoints=localhost:"
                + WXSConfig.getCatalogServerInfo("cat1").get("orbPort")).getBytes());
        System.setProperty("objectgrid.server.props", props.getPath());
        // Evicting s2 removes s2/kept from map /user of DefaultGrid, while s1/kept stays.
        new UserStoreCleanup().entryEvicted("s2", null);
        assertFalse(gridMap("DefaultGrid", "/user").containsKey("s2/kept"));
        assertTrue(gridMap("DefaultGrid", "/user").containsKey("s1/kept"));

        // s2 is invalidated outright. After setTimeOuts(0, 300) and the 400 ms sleep, s1 is no
        // longer valid either, so both sessions throw on reads and on locks.
        store.invalidateSession("s2");
        store.setTimeOuts(0, 300);
        Thread.sleep(400);
        for (String session : new String[] {"s1", "s2"}) {
            request = request();
            GlobalContext.zput("/request/sessionId", session);
            assertThrows(InvalidSessionException.class, () -> GlobalContext.zget("/user/kept"));
            assertThrows(InvalidSessionException.class, () -> store.lock(session, "k"));
            request.deactivate();
            // Once the request ends, no lock key of the form /user/session/k is left in
            // zone.locks.
            assertFalse(gridMap("DefaultGrid", "zone.locks").containsKey("/user/" + session + "/k"));
        }
    }

    @Test
    void theClientTriesCatalogServersInOrderAndTracesAppClientsOnly() throws Exception {
        // gone names a free port where nothing listens and is listed before cat1, so getting a
        // grid shows the client moving on to the next server.
        final Map<String, String> spec = Map.of("serverName", "gone", "hostName", "localhost",
                "orbPort", String.valueOf(GridConfig.freePort()));
        final List<?> servers = (List<?>) GlobalContext.zget("/config/wxs/catalogServers");
        GlobalContext.zput("/config/wxs/catalogServers", Arrays.asList(spec, servers.get(0)));
        assertNotNull(Client.getGridForContext("/order", false));
        // The trace specification matches what the * FINE level converts to.
        assertEquals("*=event=enabled",
                ObjectGridManagerFactory.getObjectGridManager().getTraceSpecification());

        // The trace is cleared and the name changed to grid2. The check after the wait shows that
        // this client did not set the trace again.
        ObjectGridManagerFactory.getObjectGridManager().setTraceSpecification(null);
        GlobalContext.zput("/config/name", "grid2");
        // deployment.xml gives one partition; the rebootstrap after 30 s reports a second
        GlobalContext.zput("/config/xsa/grid2/numPartitions", 2L);
        // The wait ends only once grid2 reports two partitions, which comes with the rebootstrap,
        // hence the 50 second limit below.
        final CompletableFuture<Void> waiting = CompletableFuture.runAsync(() -> Client.waitForAllApplianceZonePartitions("/partitions"));
        Thread.sleep(1000);
        // while one context waits for its partitions, another gets its grid
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertNotNull(Client.getGridForContext("/meanwhile", false)));
        waiting.get(50, TimeUnit.SECONDS);
        assertNull(ObjectGridManagerFactory.getObjectGridManager().getTraceSpecification());

        assertEquals(WXSConfig.getLocalIPs().get(0), Client.getHostIP());

        // putSession hands the session back. The insert is never committed, so the grid does not
        // hold t.
        final Session session = Client.getSession(Client.getGridForContext("/order", false));
        session.begin();
        session.getMap("m").insert("t", "v");
        Client.putSession(session);
        assertFalse(gridMap("xsa.app.grid", "m").containsKey("t"));

        // none listed: this host's first address, port 2809
        GlobalContext.zdelete("/config/wxs/catalogServers");
        // With no servers listed, the client uses port 2809 on this host's first address. A
        // listener there gives the connect something to reach, and the check is skipped if the
        // port is taken.
        try (ServerSocket local = new ServerSocket(2809, 5, InetAddress.getByName(Client.getHostIP()))) {
            assertNotNull(Client.getGridForContext("/local", false));
        } catch (BindException e) {
            // 2809 is taken on this machine
        }
        // Only the unreachable server gone is left, so a new persistent zone on WXSStore cannot
        // connect, and reading from it throws with the client's message.
        GlobalContext.zput("/config/wxs/catalogServers", Arrays.asList(spec));
        zones.register("nowhere", new PersistentZoneHandler("/nowhere", WXSStore.class.getName()));
        final RequestZoneHandler request = request();
        assertEquals("unable to initialize connection to objectgrid",
                assertThrows(IllegalStateException.class, () -> GlobalContext.zget("/nowhere/x")).getMessage());
        request.deactivate();
    }
}
