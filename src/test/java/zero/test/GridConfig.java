/*
 * Builds the configuration that lets a test application root drive the grid tasks. freePort gets
 * an unused port from the system, and catalogServers uses three such ports for a single catalog
 * server cat1 on localhost. config copies the two grid XML files from AppRun.HOME into the root's
 * config directory, then returns the config keys as a JSON object left open at the end. log reads
 * the trace.log that a task writes under the install for a given server and task.
 */
package zero.test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * An application root for the grid tasks: the grid XML files, the stand-in install, and catalog
 * server cat1 on free ports of this machine.
 */
public class GridConfig {

    /**
     * Binding port 0 lets the system choose an unused port, which is read before
     * try-with-resources closes the socket.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static String catalogServers() throws Exception {
        // Each freePort call binds its own socket, so the client, peer and ORB ports are chosen
        // separately. They are written as JSON strings inside a one-element JSON array.
        return "[{\"serverName\": \"cat1\", \"hostName\": \"localhost\", \"clientPort\": \"" + freePort()
                + "\", \"peerPort\": \"" + freePort() + "\", \"orbPort\": \"" + freePort() + "\"}]";
    }

    /** The config keys of the grid tasks, without the closing brace. */
    public static String config(File root, boolean useScripts, String catalogServers) throws Exception {
        // mkdirs returning false for an existing directory is ignored, and REPLACE_EXISTING lets
        // the copies overwrite, so config can run again on the same root.
        new File(root, "config").mkdirs();
        for (String name : new String[] {"objectgrid.xml", "deployment.xml"}) {
            Files.copy(new File(AppRun.HOME, "config/" + name).toPath(), new File(root, "config/" + name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Every path key below starts from this absolute path, so the result does not depend on
        // the working directory of the application.
        final String home = AppRun.HOME.getAbsolutePath();
        // catalogServers is embedded raw as a JSON array and useScripts as a bare boolean. Callers
        // append further keys, each with a leading comma, and then the closing brace.
        return "{\"/config/name\": \"grid1\", \"/config/zonePersisters\": {},"
                + "\"/config/tmpDir\": \"tmp\","
                + "\"/config/dependencies/ibm:zero.wxs.context\": \"" + home + "/target\","
                + "\"/config/dependencies/ibm:xsa.common\": \"" + home + "\","
                + "\"/config/wxs/catalogServers\": " + catalogServers + ","
                + "\"/config/wxs/installDir\": \"" + home + "/stubs/grid\","
                + "\"/config/wxs/classpathEntries\": [\"" + home + "/target/classes\"],"
                + "\"/config/wxs/tasks/useScripts\": " + useScripts + ","
                + "\"/config/wxs/stopCatalogTimeout\": 30000, \"/config/wxs/stopContainerTimeout\": 30000";
    }

    /**
     * The path is formed as server_task/trace.log; for example, cat1 and startCatalogServer give
     * cat1_startCatalogServer/trace.log. The bytes are decoded with the platform charset.
     */
    public static String log(String server, String task) throws Exception {
        return new String(Files.readAllBytes(new File(AppRun.HOME,
                "stubs/grid/ObjectGrid/bin/logs/" + server + "_" + task + "/trace.log").toPath()));
    }
}
