// Stand-in for the grid's stop program (not served by any registry): see README, "Stand-ins".
package com.ibm.ws.objectgrid;

import java.net.InetSocketAddress;

/**
 * name -bootstrap host:clientPort stops that catalog server; name -catalogServiceEndPoints
 * host:listenerPort asks the catalog server there to stop the container server of that name.
 */
public class StopServerClient {

    public static void main(String[] args) {
        if (args.length != 3 || !(args[1].equals("-bootstrap") || args[1].equals("-catalogServiceEndPoints"))) {
            System.out.println("CWOBJ0006W: The supplied input argument is not recognized and will not be used: "
                    + String.join(" ", args));
            System.exit(1);
        }
        Object answer;
        try {
            final InetSocketAddress to = InitializationService.address(args[2]);
            answer = args[1].equals("-bootstrap") ? InitializationService.send(to, "stop")
                    : InitializationService.send(to, "stopContainer", args[0]);
        } catch (Exception e) {
            answer = e.toString();
        }
        if ("ok".equals(answer)) {
            System.out.println("CWOBJ2512I: The ObjectGrid server " + args[0] + " has shut down.");
            System.exit(0);
        }
        System.out.println("CWOBJ2515E: The Java process could not be stopped because it was not running (" + answer + ").");
        System.exit(1);
    }
}
