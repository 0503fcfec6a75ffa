package zero.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.json.Json;

/**
 * The start, run from the application root: "run" loads config/zero.config into the global
 * context, fires startDaemon and runs until TERM or INT, which fire stop.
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

    @SuppressWarnings("unchecked")
    static void loadConfig() throws Exception {
        final File root = new File(System.getProperty("user.dir"));
        final String text = new String(Files.readAllBytes(new File(root, "config/zero.config").toPath()),
                StandardCharsets.UTF_8);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) Json.decode(text)).entrySet()) {
            GlobalContext.zput(e.getKey(), e.getValue());
        }
        GlobalContext.zput("/config/root", root.getAbsolutePath());
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 || !args[0].equals("run")) {
            System.err.println("usage: run");
            System.exit(2);
        }
        loadConfig();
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
