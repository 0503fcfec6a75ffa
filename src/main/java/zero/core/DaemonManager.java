package zero.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.ZeroBaseTask;

import zero.core.context.GlobalContext;
import zero.core.context.zones.PersistentZoneHandler;
import zero.core.events.EventEngine;
import zero.json.Json;

/**
 * The start, run from the application root, after config/zero.config is loaded into the global
 * context: "run" fires startDaemon and runs until TERM or INT, which fire stop; any other first
 * argument names a CLI task.
 */
public class DaemonManager {

    /** How long stop gives the parts that shut down on their own threads, in milliseconds. */
    static final int STOP_TIMEOUT = 30000;

    /**
     * True when the launching process set ZERO_RECYCLE=true: this JVM takes over the channels it
     * inherited (HTTP_HANDLE, SSL_HANDLE).
     */
    public static boolean isRecycleSupported() {
        return Boolean.parseBoolean(System.getenv("ZERO_RECYCLE"));
    }

    /**
     * Puts each entry of root/config/zero.config into the global context, sets /config/root,
     * resolves a relative /config/tmpDir against it, and gives each zone of /config/zonePersisters
     * its persister.
     */
    @SuppressWarnings("unchecked")
    public static void loadConfig(File root) throws Exception {
        final String text = new String(Files.readAllBytes(new File(root, "config/zero.config").toPath()),
                StandardCharsets.UTF_8);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) Json.decode(text)).entrySet()) {
            GlobalContext.zput(e.getKey(), e.getValue());
        }
        GlobalContext.zput("/config/root", root.getAbsolutePath());
        // The grid servers run in <installDir>/ObjectGrid/bin: the files tasks write need absolute paths.
        final String tmpDir = (String) GlobalContext.zget("/config/tmpDir");
        if (tmpDir != null) {
            GlobalContext.zput("/config/tmpDir", root.getAbsoluteFile().toPath().resolve(tmpDir).toString());
        }
        final Map<String, String> persisters =
                (Map<String, String>) GlobalContext.zget("/config/zonePersisters", new HashMap<String, String>());
        for (Map.Entry<String, String> e : persisters.entrySet()) {
            GlobalContext.getContext().getZoneRegistry().register(e.getKey(),
                    new PersistentZoneHandler("/" + e.getKey(), e.getValue()));
        }
    }

    /**
     * Runs the task whose getCommand() is command, and exits: 0 when it succeeds, 1 with the
     * message of its CliException.
     */
    static void runTask(String command, List<String> args) {
        for (ZeroBaseTask task : ServiceLoader.load(ZeroBaseTask.class)) {
            if (command.equals(task.getCommand())) {
                try {
                    task.runTask(new ArrayList<String>(args));
                    System.exit(0);
                } catch (CliException e) {
                    System.err.println(e.getMessage());
                    System.exit(1);
                }
            }
        }
        System.err.println("Unknown task: " + command);
        System.exit(2);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: run | <task> args...");
            System.exit(2);
        }
        loadConfig(new File(System.getProperty("user.dir")));
        if (!args[0].equals("run")) {
            runTask(args[0], Arrays.asList(args).subList(1, args.length));
        }
        Runtime.getRuntime().addShutdownHook(new Thread("stop") {
            @Override
            public void run() {
                final Map<String, Object> data = new HashMap<String, Object>();
                data.put("timeout", Integer.valueOf(STOP_TIMEOUT));
                try {
                    EventEngine.fire("stop", data);
                    ShutdownCounter.waitForShutdown(STOP_TIMEOUT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        EventEngine.fire("startDaemon", null);
        Thread.currentThread().join();
    }
}
