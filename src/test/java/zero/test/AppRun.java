/*
 * Each instance owns a root directory whose config/zero.config is written from the given text,
 * plus out.txt, which receives the child's merged stdout and stderr. start launches the launcher
 * there, run waits for it to end, and await polls the output file; callers that build their own
 * ProcessBuilder assign process and redirect into out themselves.
 */
package zero.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the launcher (./app) in an application root of the test's own, with the test classes on
 * CLASSPATH.
 */
public class AppRun {

    /**
     * The test JVM's working directory, which must hold the app launcher, target/test-classes and
     * config.
     */
    public static final File HOME = new File(System.getProperty("user.dir"));

    public final File root;
    public final File out;
    /**
     * Set by start, or assigned directly by tests that launch their own command, so they can
     * destroy it later.
     */
    public Process process;

    public AppRun(File root, String config) throws Exception {
        this.root = root;
        new File(root, "config").mkdirs();
        Files.write(new File(root, "config/zero.config").toPath(), config.getBytes(StandardCharsets.UTF_8));
        this.out = new File(root, "out.txt");
    }

    public AppRun start(String... args) throws Exception {
        final List<String> cmd = new ArrayList<String>();
        cmd.add(new File(HOME, "app").getPath());
        cmd.addAll(Arrays.asList(args));
        final ProcessBuilder pb = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true)
                .redirectOutput(out);
        pb.environment().put("CLASSPATH", new File(HOME, "target/test-classes").getPath());
        process = pb.start();
        return this;
    }

    /** Runs to the end and returns the exit code. */
    public int run(String... args) throws Exception {
        start(args);
        // After 60 seconds the child is killed forcibly and the test fails with the output so far.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("still running: " + output());
        }
        return process.exitValue();
    }

    public String output() throws Exception {
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits until the output holds text. */
    public String await(String text) throws Exception {
        // Rereads the whole file every 100 ms, for at most 300 tries (about 30 seconds); the check
        // after the loop decides, and the full output is returned, not just the part after the
        // match.
        for (int i = 0; i < 300 && !output().contains(text); i++) {
            Thread.sleep(100);
        }
        if (!output().contains(text)) {
            throw new AssertionError("no '" + text + "' in: " + output());
        }
        return output();
    }
}
