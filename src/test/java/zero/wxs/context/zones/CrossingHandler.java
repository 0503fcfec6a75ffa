package zero.wxs.context.zones;

import zero.core.context.GlobalContext;

/**
 * A user's handler for the grid test: at start it reads /appliance/crossing, answers there and
 * prints what it read.
 */
public class CrossingHandler {

    public void onStartDaemon() {
        final Object read = GlobalContext.zget("/appliance/crossing");
        GlobalContext.zput("/appliance/crossing", "from the run");
        System.out.println("read " + read);
    }
}
