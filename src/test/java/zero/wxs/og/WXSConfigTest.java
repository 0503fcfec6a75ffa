/*
 * Checks how WXSConfig finds catalog servers and this host's addresses from three sources. These
 * are the catalogServers list in the global context, an appliance description file named by the
 * bedrock.config property, and /etc/xc10_collective.properties. For the collective file, each case
 * is read by a new JVM that runs main and prints what WXSConfig reports. The file is deleted after
 * each fork.
 */
package zero.wxs.og;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.cli.tasks.CliException;
import zero.core.context.GlobalContext;

public class WXSConfigTest {

    static {
        GlobalContext.zput("/config/zonePersisters", Collections.emptyMap());
    }

    /**
     * Only the name and host fields are set; the other server fields are absent.
     */
    private static Map<String, String> server(String name, String host) {
        final Map<String, String> server = new HashMap<String, String>();
        server.put("serverName", name);
        server.put("hostName", host);
        return server;
    }

    @Test
    void catalogServersAreFoundByNameAndByThisHostsAddresses() throws Exception {
        final List<Map<String, String>> servers = Arrays.asList(server("far", "203.0.113.7"), server("here", "127.0.0.1"));
        GlobalContext.zput("/config/wxs/catalogServers", servers);
        assertEquals("127.0.0.1", WXSConfig.getCatalogServerInfo("here").get("hostName"));
        // Lookup by name is case sensitive, so Here is not found.
        assertTrue(org.junit.jupiter.api.Assertions.assertThrows(CliException.class,
                () -> WXSConfig.getCatalogServerInfo("Here")).getMessage().contains("not found"));
        // Without myCatalogServer, the local server is the one whose host is an address of this
        // machine, here the loopback. Setting myCatalogServer overrides that choice.
        assertEquals("here", WXSConfig.getlocalCatalogServerName());
        GlobalContext.zput("/config/wxs/myCatalogServer", "far");
        assertEquals("far", WXSConfig.getlocalCatalogServerName());
        GlobalContext.zdelete("/config/wxs/myCatalogServer");
        // When no listed host is local, the first listed server is returned.
        assertEquals("far", WXSConfig.getClosestCatalogServerName(Arrays.asList(server("far", "203.0.113.7"),
                server("other", "203.0.113.8"))));
        // an IPv6 address is written in brackets
        GlobalContext.zput("/config/wxs/catalogServers", Arrays.asList(server("far", "203.0.113.7"), server("six", "[0:0:0:0:0:0:0:1%lo]")));
        // The bracketed IPv6 loopback with its zone suffix is matched as a local address, so six
        // is chosen.
        assertEquals("six", WXSConfig.getlocalCatalogServerName());
        GlobalContext.zdelete("/config/wxs/catalogServers");
        // With the list removed, any lookup throws CliException.
        org.junit.jupiter.api.Assertions.assertThrows(CliException.class, () -> WXSConfig.getCatalogServerInfo("here"));
    }

    @Test
    void onTheApplianceTheAddressesComeFromItsInterfaces(@TempDir File dir) throws Exception {
        final File description = new File(dir, "appliance.json");
        // getLocalIPs keeps enabled interfaces whether enabled is true, "true" or "enabled". It
        // drops the prefix length, brackets IPv6 addresses, and uses IPv6Address when IPAddress is
        // empty. agg1 and eth2 are disabled. eth3 is marked private_ip in its userdata, so it
        // appears only in getAllLocalIPs.
        Files.write(description.toPath(), ("{\"aggregateInterfaces\": ["
                + "{\"name\": \"agg0\", \"enabled\": true, \"ip\": {\"address\": [\"2001:db8::5/64\"]}},"
                + "{\"name\": \"agg1\", \"enabled\": false, \"ip\": {\"address\": [\"198.51.100.9/24\"]}}],"
                + "\"ethernetInterfaces\": ["
                + "{\"name\": \"eth0\", \"enabled\": \"true\", \"IPAddress\": \"198.51.100.1/24\"},"
                + "{\"name\": \"eth1\", \"enabled\": \"enabled\", \"IPAddress\": \"\", \"IPv6Address\": \"2001:db8::1/64\"},"
                + "{\"name\": \"eth2\", \"enabled\": \"false\", \"IPAddress\": \"198.51.100.2\"},"
                + "{\"name\": \"eth3\", \"enabled\": \"true\", \"IPAddress\": \"198.51.100.3\", \"userdata\": \"{\\\"private_ip\\\": \\\"true\\\"}\"}]}")
                .getBytes());
        System.setProperty("bedrock.config", description.getPath());
        try {
            assertEquals(Arrays.asList("[2001:db8::5]", "198.51.100.1", "[2001:db8::1]"), WXSConfig.getLocalIPs());
            assertEquals(Arrays.asList("[2001:db8::5]", "198.51.100.1", "[2001:db8::1]", "198.51.100.3"),
                    WXSConfig.getAllLocalIPs());
        } finally {
            System.clearProperty("bedrock.config");
        }
        // With bedrock.config cleared, both lists come from the machine's own interfaces and are
        // equal.
        assertEquals(WXSConfig.getLocalIPs(), WXSConfig.getAllLocalIPs());
    }

    /** Run in a forked JVM: what WXSConfig makes of the collective properties file. */
    public static void main(String[] args) {
        GlobalContext.zput("/config/zonePersisters", Collections.emptyMap());
        // Prints access= and ips= on one line for fork to cut out of the child's output.
        System.out.println("access=" + WXSConfig.allowSuperUserGridAccess() + " ips=" + WXSConfig.getLocalIPs());
    }

    private static String fork(String properties) throws Exception {
        // Writes the collective file, runs main in a new JVM on the same classpath, and returns
        // the output from access= onward. The file is deleted even if the child fails.
        final File file = new File("/etc/xc10_collective.properties");
        Files.write(file.toPath(), properties.getBytes());
        try {
            final java.lang.Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                    WXSConfigTest.class.getName()).redirectErrorStream(true).start();
            // Reading all output before waitFor keeps the child from blocking on a full pipe, and
            // stderr is merged into the same stream.
            final String out = new String(p.getInputStream().readAllBytes());
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            // If access= is missing, indexOf returns -1 and substring throws.
            return out.substring(out.indexOf("access="));
        } finally {
            file.delete();
        }
    }

    @Test
    void theCollectivePropertiesFileSetsAccessPrivateAdaptersAndStaticAddresses() throws Exception {
        final File file = new File("/etc/xc10_collective.properties");
        assumeTrue(!file.exists() && file.getParentFile().canWrite(), "the collective properties file is free to lay down");
        final List<String> ips = new ArrayList<String>(WXSConfig.getLocalIPs());
        // TRUE is read as true regardless of case, and the address list stays the same as in this
        // JVM.
        assertTrue(fork("superUserGridAccess=TRUE\n").startsWith("access=true ips=" + ips));
        assumeTrue(!ips.isEmpty(), "this machine has an ethernet address");
        // The last local address, with brackets removed, is listed as a catalog server below.
        final String ip = ips.get(ips.size() - 1).replace("[", "").replace("]", "");
        final String all = String.join(",", java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
                .stream().map(java.net.NetworkInterface::getName).toArray(String[]::new));
        // Naming every interface of the machine as a private adapter leaves no addresses, and
        // access is false.
        final String hidden = fork("superUserGridAccess=false\nprivate.adapters=lo, " + all + "\n");
        assertTrue(hidden.startsWith("access=false ips=[]"), hidden);
        // useStaticIp still counts with spaces around true. The addresses become only those
        // catalog.servers entries that are local, here the last address.
        final String fixed = fork("useStaticIp= true \ncatalog.servers=203.0.113.9, " + ip + "\n");
        assertTrue(fixed.startsWith("access=true ips=[" + ips.get(ips.size() - 1) + "]"), fixed);
        // The finally in fork has removed the file.
        assertFalse(new File("/etc/xc10_collective.properties").exists());
    }
}
