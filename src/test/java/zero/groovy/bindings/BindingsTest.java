/*
 * Tests the Groovy-facing binding classes through the closures they publish. Each InvokeBindings
 * subclass puts named closures into a variables map, fn picks one out by name and call invokes it
 * with arguments. The cases cover file, string, process and thread, URL authentication, variable
 * substitution, event chain, SSH key and SQL helpers. Several cases put configuration into
 * GlobalContext before calling, and files are created under a per-test temporary directory.
 */
package zero.groovy.bindings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import groovy.lang.Closure;
import zero.cli.tasks.CliException;
import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.InvokeBindings;

public class BindingsTest {

    @TempDir
    File dir;

    /**
     * If no closure has that name, the map yields null and call then throws NullPointerException.
     */
    private static Closure<?> fn(InvokeBindings bindings, String name) {
        final Map<String, Object> variables = new HashMap<String, Object>();
        bindings.addVariables(variables);
        return (Closure<?>) variables.get(name);
    }

    private static Object call(InvokeBindings bindings, String name, Object... args) {
        return fn(bindings, name).call(args);
    }

    /**
     * Lets the test call invokeMethod with a script path, a function name and no arguments.
     */
    static class Probe extends InvokeBindings {
        Object run(String script, String function) throws Exception {
            return invokeMethod(script, function, new Object[0]);
        }
    }

    @Test
    void missingScriptsAndFunctionsAreReported() {
        // A missing script gives FileNotFoundException, while an existing script that lacks the
        // function gives NoSuchMethodException.
        assertThrows(FileNotFoundException.class, () -> new Probe().run("groovy/none.groovy", "f"));
        assertThrows(NoSuchMethodException.class, () -> new Probe().run("groovy/rainmaker/core/StringUtils.groovy", "none"));
    }

    @Test
    void fileUtils() throws Exception {
        final FileUtilsBindings f = new FileUtilsBindings();
        final File src = new File(dir, "src");
        new File(src, "sub").mkdirs();
        Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes());
        Files.write(new File(src, "sub/b.txt").toPath(), "beta".getBytes());
        // digestFile, called without an algorithm name, must match SHA-256. copyAndDigestFile
        // takes the algorithm name, here MD5, and creates the missing "copy" directory.
        final byte[] sha = MessageDigest.getInstance("SHA-256").digest("alpha".getBytes());
        assertArrayEquals(sha, (byte[]) call(f, "digestFile", new File(src, "a.txt")));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("alpha".getBytes()),
                (byte[]) call(f, "copyAndDigestFile", new File(src, "a.txt"), new File(dir, "copy/a.txt"), "MD5"));
        // The relative path uses a forward slash, as on this Unix-style file system.
        assertEquals("sub/b.txt", call(f, "relativePath", src, new File(src, "sub/b.txt")));
        call(f, "copyDir", src, new File(dir, "copied"));
        assertEquals("beta", new String(Files.readAllBytes(new File(dir, "copied/sub/b.txt").toPath())));

        final File zip = new File(dir, "src.zip");
        call(f, "compressDir", src, zip);
        // Two entries come back, one for each file under src.
        assertEquals(2, ((List<?>) call(f, "unzipFile", zip, new File(dir, "unzipped"))).size());
        // The zip is read through a file: URL; a.txt lands at the top of "fetched", so entries are
        // stored relative to src.
        call(f, "expandUrl", zip.toURI().toURL(), new File(dir, "fetched"));
        assertEquals("alpha", new String(Files.readAllBytes(new File(dir, "fetched/a.txt").toPath())));
        final File gz = new File(dir, "note.txt.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("gamma".getBytes());
        }
        // The .gz suffix is dropped: note.txt.gz expands to out/note.txt.
        call(f, "expandFile", gz, new File(dir, "out"));
        assertEquals("gamma", new String(Files.readAllBytes(new File(dir, "out/note.txt").toPath())));
        // A plain text file is no archive, so expandFile rejects it.
        assertThrows(IllegalArgumentException.class, () -> call(f, "expandFile", new File(src, "a.txt"), dir));

        // a.txt survives clean, as the following deleteFile returning true shows; the returned
        // list holds only the path of sub, not sub/b.txt.
        assertEquals(Arrays.asList(new File(src, "sub").getPath()), call(f, "clean", src, "a.txt"));
        assertTrue((Boolean) call(f, "deleteFile", new File(src, "a.txt")));
        assertTrue((Boolean) call(f, "deleteDir", new File(dir, "copied")));
        assertFalse(new File(dir, "copied").exists());
    }

    @Test
    void stringUtils() {
        final StringUtilsBindings s = new StringUtilsBindings();
        assertEquals("Hello", call(s, "capitalize", "hello"));
        // The case pattern of the second string is copied: all upper "ABC" gives WORLD and
        // capitalized "Abc" gives World, while mixed "aBc" leaves "wOrld" as it was.
        assertEquals("WORLD", call(s, "matchCase", "world", "ABC"));
        assertEquals("World", call(s, "matchCase", "wORLD", "Abc"));
        assertEquals("wOrld", call(s, "matchCase", "wOrld", "aBc"));
        // A consonant before y gives "ies" (city to cities), x takes "es", and any other ending
        // takes "s", so "Day" becomes "Days" with its capital kept.
        assertEquals(Arrays.asList("cities", "boxes", "users", "Days"),
                Arrays.asList(call(s, "pluralize", "city"), call(s, "pluralize", "box"), call(s, "pluralize", "user"),
                        call(s, "pluralize", "Day")));
        // Each pluralize rule is reversed, and "class", ending in "ss", is left unchanged.
        assertEquals(Arrays.asList("city", "box", "user", "class"),
                Arrays.asList(call(s, "singularize", "cities"), call(s, "singularize", "boxes"),
                        call(s, "singularize", "users"), call(s, "singularize", "class")));
        // '/' and '#' become '_', while '.' and '-' are kept.
        assertEquals("a_b_c.d-e", call(s, "normalizeForGC", "a/b#c.d-e"));
        // The cast makes the varargs array hold one null element, and a null input comes back as
        // null.
        assertNull(call(s, "capitalize", (Object) null));
    }

    @Test
    void processAndThreadUtils() throws Exception {
        final ProcessUtilsBindings p = new ProcessUtilsBindings();
        // execute runs the command to its end and returns the exit code and the output in a map;
        // sh must be present.
        final Map<?, ?> result = (Map<?, ?>) call(p, "execute", "sh", "-c", "echo hi; exit 3");
        assertEquals(3, result.get("exitCode"));
        assertEquals("hi\n", result.get("output"));
        final Process running = (Process) call(p, "executeNoWait", Arrays.asList("sleep", "0.6"));
        final List<Long> ticks = new ArrayList<Long>();
        final Closure<?> tick = new Closure<Object>(this) {
            public Object doCall() {
                return ticks.add(System.nanoTime());
            }
        };
        // whileRunning calls tick every 100 ms while the 0.6 s sleep runs, so about six calls are
        // expected and at least 3 leaves slack for scheduling; the returned count must equal the
        // number of ticks recorded.
        final int calls = (Integer) call(new ThreadUtilsBindings(), "whileRunning", running, 100, tick);
        assertTrue(calls >= 3 && calls == ticks.size(), "calls " + calls);
        // The first call returns only after the process has ended, so a second call on it runs
        // tick zero times.
        assertEquals(0, call(new ThreadUtilsBindings(), "whileRunning", running, 100, tick));

        // Puts the configuration this task run sees in place: no zone persisters and scripts
        // turned off.
        GlobalContext.zput("/config/zonePersisters", Collections.emptyMap());
        GlobalContext.zput("/config/wxs/tasks/useScripts", false);
        // startCatalogServer called with no arguments fails with a CliException about argument
        // count, while an unknown task name fails with IllegalArgumentException.
        assertTrue(assertThrows(CliException.class, () -> call(p, "executeTask", "startCatalogServer", Collections.emptyList()))
                .getMessage().contains("Expected 1 argument"));
        assertThrows(IllegalArgumentException.class, () -> call(p, "executeTask", "noSuchTask", Collections.emptyList()));
    }

    /**
     * Serves on a free loopback port (port 0) and answers 200 only to Basic credentials for
     * ann:pw. Any other request gets 401 with a WWW-Authenticate challenge, which makes
     * HttpURLConnection ask the default Authenticator; length -1 means no response body.
     */
    private static HttpServer basicAuthServer() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            final String auth = exchange.getRequestHeaders().getFirst("Authorization");
            final boolean ok = ("Basic " + java.util.Base64.getEncoder().encodeToString("ann:pw".getBytes())).equals(auth);
            if (!ok) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            }
            exchange.sendResponseHeaders(ok ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void urlUtils() throws Exception {
        // the JVM caches what a server accepted, so each step asks a server of its own on this host
        final HttpServer first = basicAuthServer();
        final HttpServer second = basicAuthServer();
        try {
            final URLUtilsBindings u = new URLUtilsBindings();
            final String url = "http://localhost:" + first.getAddress().getPort() + "/x";
            call(u, "setPasswordAuth", url, "ann", "pw");
            // The test sets no Authorization header itself, so a 200 shows that setPasswordAuth
            // supplied the credentials.
            assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
            call(u, "clearPasswordAuth", url);
            assertEquals(401, ((HttpURLConnection) new URL("http://localhost:" + second.getAddress().getPort() + "/x")
                    .openConnection()).getResponseCode());
            // The URL argument is parsed, so text that is no URL fails with MalformedURLException.
            assertThrows(java.net.MalformedURLException.class, () -> call(u, "clearPasswordAuth", "no url"));
        } finally {
            first.stop(0);
            second.stop(0);
        }
    }

    @Test
    void variableSubstitutionAndEventChains() {
        final Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("a", 1);
        vars.put("b", "x");
        // Each ${name} is replaced from the map, and the number 1 is rendered as "1"; ${c} has no
        // entry and stays as written. A null template gives null.
        assertEquals("1/x/${c}", call(new VariableSubstitutionUtilsBindings(), "substituteVariable", "${a}/${b}/${c}", vars));
        assertNull(call(new VariableSubstitutionUtilsBindings(), "substituteVariable", null, vars));

        final EventChainsBindings e = new EventChainsBindings();
        // getEventStorage returns the very map held at "/tmp/eventChains".
        final Map<?, ?> storage = (Map<?, ?>) call(e, "getEventStorage");
        assertSame(storage, GlobalContext.zget("/tmp/eventChains"));
        @SuppressWarnings("unchecked")
        final List<Object> chain = (List<Object>) call(e, "getEventChains", "timer");
        chain.add("handler.class");
        assertEquals(Collections.singletonList("handler.class"), ((Map<?, ?>) call(e, "getEventChains")).get("timer"));
    }

    @Test
    void sshUtils() throws Exception {
        final SSHUtilsBindings s = new SSHUtilsBindings();
        final File key = new File(dir, "id_rsa");
        // keygen writes a passphrase-encrypted private key readable and writable only by its
        // owner, plus a ".pub" file in "ssh-rsa key comment" form. It returns the same fingerprint
        // that is computed from the public key file; the test needs POSIX file permissions.
        final Object fingerprint = call(s, "keygen", key.getPath(), "secret", "me@here");
        assertTrue(new String(Files.readAllBytes(key.toPath())).contains("ENCRYPTED"));
        assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(key.toPath())));
        assertTrue(new String(Files.readAllBytes(new File(dir, "id_rsa.pub").toPath())).matches("ssh-rsa \\S+ me@here\\s*"));
        assertEquals(fingerprint, call(s, "fingerprint", new File(dir, "id_rsa.pub").toURI().toURL()));
        // 43 characters is unpadded Base64 of a 32-byte SHA-256 digest.
        assertTrue(fingerprint.toString().matches("SHA256:[A-Za-z0-9+/]{43}"), fingerprint.toString());
        assertTrue(call(s, "keygen_java") instanceof KeyPair);
        // A private key file is not accepted where a public key is expected.
        assertThrows(IllegalArgumentException.class, () -> call(s, "fingerprint", key.toURI().toURL()));
    }

    @Test
    void sqlUtils() throws Exception {
        final Map<String, Object> db = new HashMap<String, Object>();
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the setup connection
        // closes, so the tables stay for the bindings' own connections.
        db.put("url", "jdbc:h2:mem:rainmaker;DB_CLOSE_DELAY=-1");
        db.put("user", "sa");
        db.put("password", "");
        GlobalContext.zput("/config/db/rainmaker", db);
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:rainmaker;DB_CLOSE_DELAY=-1", "sa", "")) {
            c.createStatement().execute("CREATE TABLE users (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), role VARCHAR(20));"
                    + "CREATE TABLE counters (name VARCHAR(20), counter BIGINT);"
                    + "CREATE TABLE members (team VARCHAR(20), user_id INT)");
            // The team rows point at user ids 1, 2 and 3, which AUTO_INCREMENT gives to ann, bob
            // and cy in the insert order below.
            c.createStatement().execute("INSERT INTO members VALUES ('red', 1), ('red', 2), ('blue', 3)");
        }
        final SQLUtilsBindings q = new SQLUtilsBindings();
        for (String name : new String[] {"ann", "bob", "cy"}) {
            call(q, "createResource", "users", new HashMap<String, Object>(Map.of("name", name, "role", "user")), false);
        }
        // A second "ann" with the overwrite flag false is refused. With the flag true, the
        // existing row is replaced and returned with role admin.
        assertThrows(IllegalStateException.class, () -> call(q, "createResource", "users", Map.of("name", "ann"), false));
        assertEquals("admin", ((Map<?, ?>) call(q, "createResource", "users", Map.of("name", "ann", "role", "admin"), true)).get("role"));
        // A row can be found by numeric id (2 is bob) or by name, and getResourceField returns the
        // given default for an absent name.
        assertEquals("bob", ((Map<?, ?>) call(q, "getResource", "users", 2)).get("name"));
        assertEquals("none", call(q, "getResourceField", "users", "dan", "role", "none"));
        // Only bob and cy still have role user, because ann became admin.
        assertEquals(2, ((List<?>) call(q, "getResources", "users", Arrays.asList("name"), Map.of("role", "user"))).size());
        assertEquals(1, call(q, "updateResource", "users", Map.of("name", "bob", "role", "admin")));
        // bob is made admin first, so ann and bob both match role admin and become staff, giving
        // 2.
        assertEquals(2, call(q, "updateResources", "users", Map.of("role", "staff"), Map.of("role", "admin")));
        // The guard role=staff does not match cy (still a user), so nothing changes and null comes
        // back. With the guard role=user the update happens and the new row is returned.
        assertNull(call(q, "getAndUpdateResource", "users", "cy", Map.of("role", "x"), Map.of("role", "staff")));
        assertEquals("lead", ((Map<?, ?>) call(q, "getAndUpdateResource", "users", "cy", Map.of("role", "lead"), Map.of("role", "user"))).get("role"));
        // users is joined to members on members.user_id = users.id for team red, which gives ids 1
        // and 2, that is ann and bob.
        assertEquals(Arrays.asList("ann", "bob"), ((List<Map<?, ?>>) call(q, "getJoinedResources", "users", "members", "team", "user_id", "id", "red"))
                .stream().map(r -> r.get("name")).collect(java.util.stream.Collectors.toList()));

        // Without a "logins" row the default 7 comes back. The first increment then yields 1, not
        // 8, so the default is never stored; adding 5 gives 6, and decrementing gives 5.
        assertEquals(7L, call(q, "getResourceCount", "logins", "counters", 7L));
        assertEquals(1L, call(q, "incrementResourceCounter", "logins", "counters"));
        assertEquals(6L, call(q, "incrementResourceCounter", "logins", "counters", 5));
        assertEquals(5L, call(q, "decrementResourceCounter", "logins", "counters"));

        final Closure<?> failing = new Closure<Object>(this) {
            public Object doCall() {
                BindingsTest.call(q, "deleteResource", "users", "ann");
                throw new IllegalStateException("undo");
            }
        };
        // inTransaction rethrows the closure's exception and undoes its delete, so ann is still
        // present just after.
        assertThrows(IllegalStateException.class, () -> call(q, "inTransaction", failing));
        assertEquals("ann", ((Map<?, ?>) call(q, "getAndDeleteResource", "users", "ann")).get("name"));
        assertNull(call(q, "getResource", "users", "ann"));
        assertFalse((Boolean) call(q, "deleteResource", "users", "ann"));
        // After ann's deletion only bob and cy remain, so two rows go.
        assertEquals(2, call(q, "deleteAllResources", "users"));

        assertThrows(SQLException.class, () -> call(q, "getResource", "nosuch", "x"));
        // An unknown but well-formed table name fails in the database with SQLException, while a
        // name holding SQL is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> call(q, "getResources", "users; DROP TABLE users", null, null));
    }
}
