/*
 * Acts as the startDaemon handler that the launched child runs. It prints which channel the JVM
 * inherited, how many inherited channels the provider holds and the class of the second, then
 * accepts one connection when there is a listening channel. The tests match these printed lines.
 */
package zero.management.spi;

import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

/**
 * A startDaemon handler for the inherited-channel tests: prints what the JVM inherited and
 * accepts one connection on it.
 */
public class InheritedChannelHandler {

    public void onStartDaemon() throws Exception {
        final Channel channel = System.inheritedChannel();
        // The cast works only when the child JVM runs with SelectorProviderImpl as its provider.
        final Channel[] all = ((SelectorProviderImpl) SelectorProvider.provider()).inheritedChannels();
        System.out.println("inherited " + (channel == null ? null : channel.getClass().getName())
                + " count " + all.length + " second " + (all.length > 1 ? all[1].getClass().getName() : "-"));
        if (channel instanceof ServerSocketChannel) {
            // accept blocks until the test connects, and "handler done", which the test waits for,
            // is printed only afterwards.
            try (SocketChannel s = ((ServerSocketChannel) channel).accept()) {
                System.out.println("accepted from " + s.getRemoteAddress());
            }
        }
        System.out.println("handler done");
    }
}
