// Stand-in for the grid's server program (not served by any registry): see README, "Stand-ins".
package com.ibm.ws.objectgrid;

import java.io.EOFException;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A catalog server (-catalogServiceEndPoints name:host:clientPort:peerPort,... naming this
 * server, -listenerHost, -listenerPort) listens on its client and listener ports; a container
 * server (-catalogServiceEndPoints host:port, -objectGridFile, -deploymentPolicyFile) registers
 * with its catalog server. Each connection carries one request, a serialized array (command,
 * arguments...), and one serialized answer: "stop", "register" name port, "stopContainer" name,
 * and the clients' map operations, "get", "containsKey", "insert", "update", "remove" and "range",
 * each with grid name, map name and key (insert and update a value, range the high key).
 */
public class InitializationService {

    static final Map<String, InetSocketAddress> containers = new ConcurrentHashMap<String, InetSocketAddress>();
    /** The grids' maps held by this server, by grid name and map name, each sorted by key. */
    static final Map<List<Object>, ConcurrentSkipListMap<Object, Object>> maps =
            new ConcurrentHashMap<List<Object>, ConcurrentSkipListMap<Object, Object>>();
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
        send(address(endpoint), "register", serverName, listen(new InetSocketAddress(0)));
    }

    /** host:port as an address. */
    public static InetSocketAddress address(String endpoint) {
        final int colon = endpoint.lastIndexOf(':');
        return new InetSocketAddress(endpoint.substring(0, colon), Integer.parseInt(endpoint.substring(colon + 1)));
    }

    /** Sends one request to the server at to and returns its answer. */
    public static Object send(InetSocketAddress to, Object... request) throws Exception {
        try (Socket s = new Socket(to.getAddress(), to.getPort())) {
            final ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(request);
            out.flush();
            return new ObjectInputStream(s.getInputStream()).readObject();
        }
    }

    static int listen(InetSocketAddress address) throws Exception {
        final ServerSocket server = new ServerSocket();
        server.bind(address);
        final Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    final Object[] command = (Object[]) new ObjectInputStream(s.getInputStream()).readObject();
                    final ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                    out.writeObject(handle(command, s.getInetAddress()));
                    out.flush();
                    if (command[0].equals("stop")) {
                        System.out.println("CWOBJ2512I: The ObjectGrid server " + serverName + " has shut down.");
                        System.exit(0);
                    }
                } catch (EOFException e) {
                    // a client that only checked that the port is open
                } catch (Exception e) {
                    System.out.println("Connection failed: " + e);
                }
            }
        }, "listener " + address);
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    static Object handle(Object[] command, InetAddress from) {
        switch ((String) command[0]) {
        case "stop":
            return "ok";
        case "register":
            containers.put((String) command[1], new InetSocketAddress(from, (Integer) command[2]));
            return "ok";
        case "stopContainer":
            final InetSocketAddress container = containers.remove(command[1]);
            try {
                return container != null && "ok".equals(send(container, "stop")) ? "ok" : "notRunning";
            } catch (Exception e) {
                return "notRunning";
            }
        case "get":
            return map(command).get(command[3]);
        case "containsKey":
            return map(command).containsKey(command[3]);
        case "insert":
            return map(command).putIfAbsent(command[3], command[4]) == null;
        case "update":
            return map(command).put(command[3], command[4]);
        case "remove":
            return map(command).remove(command[3]);
        case "range":
            return new ArrayList<Object>(map(command).subMap(command[3], true, command[4], true).keySet());
        default:
            return "unknown command";
        }
    }

    /** The map that a map operation names, made on first use. */
    static ConcurrentSkipListMap<Object, Object> map(Object[] command) {
        return maps.computeIfAbsent(Arrays.asList(command[1], command[2]), k -> new ConcurrentSkipListMap<Object, Object>());
    }
}
