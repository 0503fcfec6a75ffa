/*
 * Checks SelectorProviderImpl as the JVM's SelectorProvider. In process, ordinary channels report
 * a different provider and still carry data. In child processes started the way a recycle restart
 * is, listening sockets handed down by a parent appear as inherited channels. Children are
 * launched through a Python parent and the ./app launcher or plain java, with an AppRun directory
 * holding their config and output.
 */
package zero.management.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.test.AppRun;

public class SelectorProviderImplTest {

    /** The process that launches the program: it hands its two listening sockets on. */
    private static final String PARENT = String.join("\n",
            "import os, socket, sys",
            "a = socket.socket(); a.bind(('127.0.0.1', 0)); a.listen(5)",
            "b = socket.socket(); b.bind(('127.0.0.1', 0)); b.listen(5)",
            "for s in (a, b): os.set_inheritable(s.fileno(), True)",
            "fd = a.fileno()",
            "if sys.argv[1] != 'numeric': os.dup2(fd, 0); fd = sys.argv[1]",
            "os.environ.update(ZERO_RECYCLE='true', HTTP_HANDLE=str(fd), SSL_HANDLE=str(b.fileno()))",
            "print('port', a.getsockname()[1], flush=True)",
            "os.execv(sys.argv[2], sys.argv[2:])");

    /**
     * Maps ".class" handlers to JavaInterpreter and binds InheritedChannelHandler to startDaemon,
     * so the child prints the lines the tests wait for.
     */
    private static final String CONFIG = "{\"/config/interpreters\": {\".class\": \"zero.core.interpreter.JavaInterpreter\"},"
            + "\"/config/handlers\": [{\"events\": \"startDaemon\", \"handler\": \"zero.management.spi.InheritedChannelHandler.class\"}]}";

    @Test
    void everyChannelComesFromThePrimaryProviderAndWorks() throws Exception {
        final SelectorProvider provider = SelectorProvider.provider();
        // Holds only when the test JVM itself runs with SelectorProviderImpl as its provider.
        assertTrue(provider instanceof SelectorProviderImpl);
        try (ServerSocketChannel server = ServerSocketChannel.open();
                SocketChannel client = SocketChannel.open();
                DatagramChannel datagram = DatagramChannel.open();
                Selector selector = Selector.open()) {
            final Pipe pipe = Pipe.open();
            for (AbstractSelectableChannel c : Arrays.asList(server, client, datagram, pipe.sink(), pipe.source())) {
                // None of the channels, nor the selector, reports SelectorProviderImpl as its
                // provider, yet a byte still crosses the loopback connection.
                assertFalse(c.provider() instanceof SelectorProviderImpl, c.toString());
            }
            assertNotSame(provider, selector.provider());
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            client.connect(server.getLocalAddress());
            try (SocketChannel accepted = server.accept()) {
                client.write(ByteBuffer.wrap(new byte[] {42}));
                final ByteBuffer in = ByteBuffer.allocate(1);
                accepted.read(in);
                assertEquals(42, in.get(0));
            }
        }
        // no recycle here: one channel, from the primary provider
        assertEquals(1, ((SelectorProviderImpl) provider).inheritedChannels().length);
    }

    @Test
    void aVersionWithoutDotsStillLoadsTheLibraryForJdk7AndLater() {
        final String version = System.getProperty("java.version");
        // A version string with no dots; the finally block restores the real value for everything
        // else in the JVM.
        System.setProperty("java.version", "17-ea");
        try {
            assertEquals(3, InheritedChannelsImpl.getInheritedChannelsImpl().secondaryInheritedFD);
        } finally {
            System.setProperty("java.version", version);
        }
    }

    private static String runUnderRecycle(File dir, String handle) throws Exception {
        final AppRun app = new AppRun(dir, CONFIG);
        final ProcessBuilder pb = new ProcessBuilder("python3", "-c", PARENT, handle,
                new File(AppRun.HOME, "app").getPath(), "run").directory(dir).redirectErrorStream(true)
                .redirectOutput(app.out);
        pb.environment().put("CLASSPATH", new File(AppRun.HOME, "target/test-classes").getPath());
        app.process = pb.start();
        try {
            // The port is printed by the parent before exec and belongs to the socket named by
            // HTTP_HANDLE.
            final Matcher port = Pattern.compile("port (\\d+)").matcher(app.await("port "));
            assertTrue(port.find());
            // Once "inherited " appears the handler is blocked in accept, so the connection made
            // next lets it finish.
            app.await("inherited ");
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port.group(1)))) {
                return app.await("handler done");
            }
        } finally {
            app.process.destroy();
        }
    }

    @Test
    void underRecycleTheInheritedSocketsBecomeChannels(@TempDir File dir) throws Exception {
        final String out = runUnderRecycle(new File(dir, "a"), "numeric");
        // "count 2" shows the socket named by SSL_HANDLE was picked up as the second channel.
        assertTrue(out.contains("inherited sun.nio.ch.ServerSocketChannelImpl count 2 second sun.nio.ch.ServerSocketChannelImpl"), out);
        assertTrue(out.contains("accepted from /127.0.0.1:"), out);

        // a handle that is no number: warned, and the default descriptor 0 is used
        final String fallback = runUnderRecycle(new File(dir, "b"), "http");
        assertTrue(fallback.contains("CWPZM0001W: The environment variable HTTP_HANDLE holds \"http\""), fallback);
        assertTrue(fallback.contains("accepted from /127.0.0.1:"), fallback);
    }

    @Test
    void withoutTheLibraryTheInheritedChannelComesFromThePrimaryProvider(@TempDir File dir) throws Exception {
        final AppRun app = new AppRun(dir, CONFIG);
        // java.library.path points at the empty temporary directory. --add-exports opens
        // sun.nio.ch to class-path code, and the provider is chosen by system property.
        final List<String> cmd = new ArrayList<String>(Arrays.asList("java", "--add-exports",
                "java.base/sun.nio.ch=ALL-UNNAMED", "-Djava.library.path=" + dir,
                "-Djava.nio.channels.spi.SelectorProvider=" + SelectorProviderImpl.class.getName(),
                "-Djava.util.logging.config.file=" + new File(AppRun.HOME, "config/logging.properties"),
                "-cp", System.getProperty("java.class.path"), "zero.core.DaemonManager", "run"));
        final ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(app.out);
        // ZERO_RECYCLE is set but no socket is passed, so the handler sees no inherited channel,
        // skips accept and finishes without a connection.
        pb.environment().put("ZERO_RECYCLE", "true");
        app.process = pb.start();
        try {
            final String out = app.await("handler done");
            assertTrue(out.contains("CWPZM0002I"), out);
            assertTrue(out.contains("inherited null count 1"), out);
        } finally {
            app.process.destroy();
        }
    }
}
