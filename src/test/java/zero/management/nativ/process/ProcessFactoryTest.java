/*
 * Tests the native process layer: ProcessFactory starting programs from CreationParams, attaching
 * to a running process by pid, and wrapping the JVM itself, plus EnvUtil lookup and expansion.
 * Every command runs through /bin/sh, so the tests assume a Unix-like system.
 */
package zero.management.nativ.process;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.management.nativ.process.exception.NotSupportedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.management.nativ.process.exception.ProcessStillActiveException;

public class ProcessFactoryTest {

    /**
     * Builds "/bin/sh -c script sh args...": the extra "sh" fills $0, so the given arguments
     * become $1 onward and the script's "for a" loop walks them.
     */
    private static CreationParams params(String script, String... args) {
        final CreationParams cp = new CreationParams();
        cp.setExecutable("/bin/sh");
        final String[] all = new String[args.length + 3];
        all[0] = "-c";
        all[1] = script;
        all[2] = "sh";
        System.arraycopy(args, 0, all, 3, args.length);
        cp.setCommandLineArgs(all);
        return cp;
    }

    @Test
    void createRunsTheCommandLineAsGivenAndReportsOnIt(@TempDir File dir) throws Exception {
        final File out = new File(dir, "out.txt");
        Files.write(out.toPath(), "before\n".getBytes());
        // Spaces, quotes, backslashes, an empty string and a glob are each echoed in brackets;
        // matching lines prove every value reached the program as one argument, unchanged.
        final CreationParams cp = params("pwd; echo \"$GREETING\"; for a; do echo \"[$a]\"; done; echo err >&2; exit 3",
                "two words", "quote\"inside", "back\\slash\\", "\\\"both", "", "*");
        cp.setEnvironment(new String[] {"GREETING=hello"});
        cp.setWorkingDirectory(dir.getPath());
        // stdout and stderr go to the same file, and "before" stays on the first line, so the file
        // is appended to rather than truncated.
        cp.setStdFileName(1, out.getPath());
        cp.setStdFileName(2, out.getPath());
        final Process p = ProcessFactory.create(cp);
        assertTrue(Integer.parseInt(p.id()) > 0);
        p.waitForTermination();
        assertFalse(p.isAlive());
        assertEquals(3, p.getExitCode());
        // pwd is compared with the canonical path of the directory.
        assertEquals(Arrays.asList("before", dir.getCanonicalPath(), "hello", "[two words]", "[quote\"inside]",
                "[back\\slash\\]", "[\\\"both]", "[]", "[*]", "err"), Files.readAllLines(out.toPath()));
        // After release the handle is unusable: a second release and id both throw.
        p.release();
        assertThrows(ProcessOpException.class, p::release);
        assertThrows(ProcessOpException.class, p::id);

        final CreationParams missing = new CreationParams();
        missing.setExecutable("no/such/program");
        assertThrows(ProcessOpException.class, () -> ProcessFactory.create(missing));
    }

    @Test
    void waitWithATimeoutStopBindToAndCreateSelf() throws Exception {
        // exec makes sleep replace the shell, so the pid held belongs to sleep itself.
        final Process p = ProcessFactory.create(params("exec sleep 30"));
        // Both a timed wait that expires and asking for the exit code while the process lives
        // throw ProcessStillActiveException.
        assertThrows(ProcessStillActiveException.class, () -> p.waitForTermination(200));
        assertThrows(ProcessStillActiveException.class, p::getExitCode);
        // A second handle bound by pid observes the same process and also sees it end.
        final Process bound = ProcessFactory.bindTo(p.id());
        assertTrue(bound.isAlive());
        p.stop();
        p.waitForTermination(5000);
        // 143 follows the 128-plus-signal-number convention for a process ended by signal 15.
        assertEquals(128 + 15, p.getExitCode());
        bound.waitForTermination(5000);
        assertFalse(bound.isAlive());
        assertThrows(ProcessOpException.class, () -> ProcessFactory.bindTo("not a pid"));

        final Process self = ProcessFactory.createSelf();
        assertEquals(String.valueOf(ProcessHandle.current().pid()), self.id());
        assertTrue(self.isAlive());
        // The wrapped JVM reports its own pid and is alive, but user and group operations are not
        // supported.
        assertThrows(NotSupportedException.class, self::getCurrentProcessUser);
        assertThrows(NotSupportedException.class, () -> self.setCurrentProcessGroup("users"));
    }

    @Test
    void expandEnvironmentUsesEarlierEntriesThenTheEnvironment() {
        final EnvUtil env = ProcessFactory.getEnvUtil();
        final String home = System.getenv("HOME");
        assertEquals(home, env.getenv("HOME"));
        assertNull(env.getenv("NO_SUCH_VARIABLE_HERE"));
        // getEnvironment gives "NAME=value" strings matching System.getenv.
        assertTrue(Arrays.asList(env.getEnvironment()).contains("HOME=" + home));
        // a value that holds its own reference is put in once; $A is not the start of $AB; an
        // unset variable stays as text
        final String[] expanded = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> env.expandEnvironment(new String[] {
            "A=x", "B=$A/y;${HOME}:%A%", "PATH=$PATH:/z", "AB=ab", "D=$A:$AB", "A=again $A", "C=$A;%A%",
            "E=$NO_SUCH_VARIABLE_HERE/e"}));
        // Worked results: in B, $A and %A% give x and ${HOME} the process value; in D, $A:$AB
        // gives x:ab; C, after A was redefined, gives "again $A" twice without expanding further;
        // PATH and E stay literal.
        assertEquals(new HashSet<String>(Arrays.asList("A=again $A", "B=x/y;" + home + ":x", "PATH=$PATH:/z", "AB=ab",
                "D=x:ab", "C=again $A;again $A", "E=$NO_SUCH_VARIABLE_HERE/e")), new HashSet<String>(Arrays.asList(expanded)));
        assertArrayEquals(new String[0], env.expandEnvironment(new String[0]));
    }
}
