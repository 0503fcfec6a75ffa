// Stand-in for the grid's server program (not served by any registry): see README, "Stand-ins".
// It has no data service: it only listens, registers, reports and stops as the tasks expect.
package com.ibm.ws.objectgrid;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A catalog server (-catalogServiceEndPoints name:host:clientPort:peerPort,... naming this
 * server, -listenerHost, -listenerPort) listens on its client and listener ports; a container
 * server (-catalogServiceEndPoints host:port, -objectGridFile, -deploymentPolicyFile) registers
 * with its catalog server. Each connection carries one command line and one answer line:
 * "stop", "register name port" and "stopContainer name".
 */
public class InitializationService {

    static final Map<String, InetSocketAddress> containers = new ConcurrentHashMap<String, InetSocketAddress>();
    static String serverName;

    public static void main(String[] args) throws Exception {
        serverName = args.length > 0 ? args[0] : null;
        String endpoints = null, listenerHost = null, listenerPort = null, objectGridFile = null, deploymentFile = null;
        for (int i = 1; i < args.length; i += 2) {
            final String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
            case "-catalogServiceEndPoints": endpoints = value; break;
            case "-listenerHost": listenerHost = value; break;
            case "-listenerPort": listenerPort = value; break;
            case "-objectGridFile": objectGridFile = value; break;
            case "-deploymentPolicyFile": deploymentFile = value; break;
            case "-serverProps": break;
            default:
                System.out.println("CWOBJ0006W: The supplied input argument is not recognized and will not be used: " + args[i]);
                System.exit(1);
            }
        }
        if (serverName == null || endpoints == null) {
            System.out.println("launcherInvalidArgs");
            System.exit(1);
        }
        if (endpoints.split(",")[0].split(":").length >= 4) {
            startCatalog(endpoints, listenerHost, listenerPort);
        } else {
            startContainer(endpoints, objectGridFile, deploymentFile);
        }
        System.out.println("CWOBJ1001: ObjectGrid Server " + serverName + " is open for e-business.");
        Thread.currentThread().join();
    }

    static void startCatalog(String endpoints, String listenerHost, String listenerPort) throws Exception {
        for (String endpoint : endpoints.split(",")) {
            final String[] part = endpoint.split(":");
            if (part[0].equals(serverName)) {
                listen(new InetSocketAddress(part[1], Integer.parseInt(part[2])));
            }
        }
        if (listenerPort != null) {
            listen(new InetSocketAddress(listenerHost, Integer.parseInt(listenerPort)));
        }
    }

    static void startContainer(String endpoint, String objectGridFile, String deploymentFile) throws Exception {
        for (String file : new String[] {objectGridFile, deploymentFile}) {
            if (file == null || !new File(file).canRead()) {
                System.out.println("CWOBJ0902W: Cannot read the grid file " + file);
                System.exit(1);
            }
        }
        System.out.println("Grid files: " + objectGridFile + " " + deploymentFile);
        final int colon = endpoint.lastIndexOf(':');
        final InetSocketAddress catalog = new InetSocketAddress(endpoint.substring(0, colon),
                Integer.parseInt(endpoint.substring(colon + 1)));
        send(catalog, "register " + serverName + " " + listen(new InetSocketAddress(0)));
    }

    static String send(InetSocketAddress to, String command) throws Exception {
        try (Socket s = new Socket(to.getAddress(), to.getPort());
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            new PrintWriter(s.getOutputStream(), true).println(command);
            return in.readLine();
        }
    }

    static int listen(InetSocketAddress address) throws Exception {
        final ServerSocket server = new ServerSocket();
        server.bind(address);
        final Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    final String line = new BufferedReader(new InputStreamReader(s.getInputStream(),
                            StandardCharsets.UTF_8)).readLine();
                    if (line == null) {
                        continue;
                    }
                    final String[] command = line.split(" ");
                    final PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    out.println(handle(command, s.getInetAddress()));
                    if (command[0].equals("stop")) {
                        System.out.println("CWOBJ2512I: The ObjectGrid server " + serverName + " has shut down.");
                        System.exit(0);
                    }
                } catch (Exception e) {
                    System.out.println("Connection failed: " + e);
                }
            }
        }, "listener " + address);
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    static String handle(String[] command, InetAddress from) {
        switch (command[0]) {
        case "stop":
            return "ok";
        case "register":
            containers.put(command[1], new InetSocketAddress(from, Integer.parseInt(command[2])));
            return "ok";
        case "stopContainer":
            final InetSocketAddress container = containers.remove(command[1]);
            try {
                return container != null && "ok".equals(send(container, "stop")) ? "ok" : "notRunning";
            } catch (Exception e) {
                return "notRunning";
            }
        default:
            return "unknown command";
        }
    }
}
