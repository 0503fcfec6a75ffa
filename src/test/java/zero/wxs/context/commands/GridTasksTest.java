/*
 * Drives the catalog and container server commands through AppRun against the grid install under
 * AppRun.HOME. It checks exit codes, console output and each task's trace.log for runs without
 * scripts, with scripts, with bad arguments, with no install, and in-process through the task
 * objects. app gives each case its own root under the temporary directory with fresh ports. Cases
 * that start a catalog server stop it in a finally block.
 */
package zero.wxs.context.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.test.AppRun;
import zero.test.GridConfig;

public class GridTasksTest {

    /**
     * extra goes inside the open JSON object, so it must begin with a comma when it is not empty.
     * The closing brace is added here.
     */
    private static AppRun app(File dir, String name, boolean useScripts, String extra) throws Exception {
        final File root = new File(dir, name);
        return new AppRun(root, GridConfig.config(root, useScripts, GridConfig.catalogServers()) + extra + "}");
    }

    @Test
    void startAndStopCatalogAndContainerServersWithoutScripts(@TempDir File dir) throws Exception {
        // og and dp hold grid XML text in the global context, for the -objectGridFileGCPath and
        // -deploymentFileGCPath options to write out as files.
        final AppRun app = app(dir, "java", false,
                ", \"/config/grid/og\": \"<objectGridConfig name='from the global context'/>\","
                + " \"/config/grid/dp\": \"<deploymentPolicy/>\"");
        try {
            assertEquals(0, app.run("startCatalogServer", "cat1"), app.output());
            assertTrue(GridConfig.log("cat1", "startCatalogServer").contains("CWOBJ1001"));

            // a relative /config/tmpDir is under the application root
            assertEquals(0, app.run("startContainerServer", "cat1", "c1", "-objectGridFileGCPath", "/config/grid/og",
                    "-deploymentFileGCPath", "/config/grid/dp"), app.output());
            // Because tmpDir is the relative tmp, the GC path /config/grid/og becomes
            // tmp/config/grid/og.xml under the root. The log line names the object grid file and
            // then the deployment file, separated by one space.
            final File written = new File(app.root, "tmp/config/grid/og.xml");
            assertTrue(GridConfig.log("c1", "startContainerServer").contains("Grid files: " + written + " "
                    + new File(app.root, "tmp/config/grid/dp.xml")), GridConfig.log("c1", "startContainerServer"));
            assertEquals("<objectGridConfig name='from the global context'/>", new String(java.nio.file.Files.readAllBytes(written.toPath())));

            assertEquals(0, app.run("stopContainerServer", "cat1", "c1"), app.output());
            assertTrue(GridConfig.log("c1", "stopContainerServer").contains("CWOBJ2512I"));
            assertEquals(1, app.run("stopContainerServer", "cat1", "c1"));
            assertTrue(GridConfig.log("c1", "stopContainerServer").contains("CWOBJ2515E"));
            assertTrue(app.output().contains("Error stoping containerServer"), app.output());

            // a second catalog server on the same ports does not open
            assertEquals(1, app.run("startCatalogServer", "cat1"));
            assertTrue(app.output().contains("Error starting catalogServer"), app.output());
        } finally {
            // Stopping in finally keeps the catalog server from outliving a failed assertion,
            // although this assertion can itself fail the test.
            assertEquals(0, app.run("stopCatalogServer", "cat1"), app.output());
        }
        // With cat1 stopped, c2 has no catalog server to join, so the task exits with 1.
        assertEquals(1, app.run("startContainerServer", "cat1", "c2"), "no catalog server to join");
    }

    @Test
    void withScriptsTheScriptsExitCodeDecides(@TempDir File dir) throws Exception {
        final AppRun app = app(dir, "scripts", true, "");
        try {
            assertEquals(0, app.run("startCatalogServer", "cat1"), app.output());
            // With useScripts true the script's exit code decides the result, so a classpath of
            // /none still gives 0.
            assertEquals(0, app.run("startContainerServer", "cat1", "c1", "-classpath", "/none"), app.output());
            assertEquals(0, app.run("stopContainerServer", "cat1", "c1"), app.output());
        } finally {
            assertEquals(0, app.run("stopCatalogServer", "cat1"), app.output());
        }
        // The catalog server is already stopped, so a second stop exits with 1 and prints both the
        // server's message and the task's own error text.
        assertEquals(1, app.run("stopCatalogServer", "cat1"));
        assertTrue(app.output().contains("CWOBJ2515E") && app.output().contains("Error stopping catalog server"), app.output());
    }

    @Test
    void badArgumentsFailBeforeAnythingStarts(@TempDir File dir) throws Exception {
        final AppRun app = app(dir, "args", false, "");
        // Each argument error exits with 1: an unlisted server name, a missing argument, an
        // unknown option, and an option without a value.
        assertEquals(1, app.run("startCatalogServer", "nosuch"));
        assertTrue(app.output().contains("Catalog Server with name \"nosuch\" not found"), app.output());
        assertEquals(1, app.run("startCatalogServer"));
        assertTrue(app.output().contains("Expected 1 argument(s) but got 0"), app.output());
        assertEquals(1, app.run("stopCatalogServer", "cat1", "-other", "x"));
        assertTrue(app.output().contains("Unknown option"), app.output());
        assertEquals(1, app.run("startContainerServer", "cat1", "c1", "-objectGridFileGCPath"));
        assertTrue(app.output().contains("-argName argValue"), app.output());

        // no grid install: no process is made, and the tasks fail with their own message
        final File root = new File(dir, "noinstall");
        // The regex removes the installDir key and its value up to the following comma, leaving
        // the root with no grid install configured.
        final AppRun none = new AppRun(root, GridConfig.config(root, true, GridConfig.catalogServers())
                .replaceFirst("\"/config/wxs/installDir\"[^,]*,", "") + "}");
        assertEquals(1, none.run("startCatalogServer", "cat1"));
        assertTrue(none.output().contains("Error starting catalogServer"), none.output());
        assertEquals(1, none.run("startContainerServer", "cat1", "c1"));
        assertTrue(none.output().contains("Error starting startContainerServer"), none.output());
    }

    @Test
    void aLaunchedTaskReportsItsProcess(@TempDir File dir) throws Exception {
        final AppRun app = app(dir, "inprocess", false, "");
        // The task runs inside this JVM, so the root and every key of the root's zero.config are
        // first copied into the global context.
        zero.core.context.GlobalContext.zput("/config/root", app.root.getAbsolutePath());
        for (java.util.Map.Entry<String, Object> e : ((java.util.Map<String, Object>) zero.json.Json.decode(
                new String(java.nio.file.Files.readAllBytes(new File(app.root, "config/zero.config").toPath())))).entrySet()) {
            zero.core.context.GlobalContext.zput(e.getKey(), e.getValue());
        }
        final StartCatalogServer start = new StartCatalogServer();
        final java.util.List<String> args = java.util.Arrays.asList("cat1");
        start.runTask(args);
        // runTask leaves the launched catalog server running, and getPid reports its process id.
        final int firstPid = start.getPid();
        assertTrue(firstPid > 0);
        // The server is still running after the wait of 100, so waitForProcessExit returns 1 and
        // getProcessExitCode stays at -1.
        assertEquals(1, start.waitForProcessExit(100));
        assertEquals(-1, start.getProcessExitCode());
        new StopCatalogServer().runTask(args);
        // After StopCatalogServer has run, waitForProcessExit(0) returns 0 and the recorded exit
        // code is 0.
        assertEquals(0, start.waitForProcessExit(0));
        assertEquals(0, start.getProcessExitCode());

        // rerunTask launches a new process with the same arguments, so the pid differs from the
        // first one.
        start.rerunTask(args);
        assertNotEquals(firstPid, start.getPid());
        new StopCatalogServer().runTask(args);
        assertEquals(0, start.waitForProcessExit(10000));
    }
}
