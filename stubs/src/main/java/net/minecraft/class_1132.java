// Stand-in for Minecraft's IntegratedServer (intermediary class_1132), written from the mod's calls.
// Opened to LAN it listens on 127.0.0.1:port and answers each connection with a line exchange.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class class_1132 {
    private static final AtomicInteger CONNECTIONS = new AtomicInteger();
    private final String worldName;
    private final String hostName;
    private volatile class_1934 gameMode = class_1934.field_9215;
    private volatile boolean cheats;
    private volatile boolean onlineMode = true;
    private volatile int lanPort = -1;
    private volatile ServerSocket socket;
    private volatile boolean stopped;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Set<String> players = ConcurrentHashMap.newKeySet();

    public class_1132(String worldName, String hostName) {
        this.worldName = worldName;
        this.hostName = hostName;
    }

    /** openToLan: binds 127.0.0.1:port (port must be a real, free port). */
    public boolean method_3763(class_1934 mode, boolean cheatsAllowed, int port) {
        if (stopped || socket != null || port <= 0 || port > 65535) {
            System.out.println("[Game] Server: cannot open to LAN on port " + port);
            return false;
        }
        try {
            ServerSocket ss = new ServerSocket();
            // Binds loopback only, so only this machine can join, whereas Minecraft binds
            // open-to-LAN to all interfaces.
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            socket = ss;
        } catch (IOException e) {
            System.out.println("[Game] Server: cannot open to LAN on port " + port + ": " + e.getMessage());
            return false;
        }
        if (mode != null) gameMode = mode;
        cheats = cheatsAllowed;
        lanPort = port;
        System.out.println("[Game] Server: " + hostName + "'s world \"" + worldName + "\" opened to LAN on 127.0.0.1:" + port + " ("
                + gameMode.method_8381() + ", cheats " + (cheats ? "on" : "off") + ")");
        Thread t = new Thread(this::acceptLoop, "Server-LAN-Accept");
        t.setDaemon(true);
        t.start();
        return true;
    }

    private void acceptLoop() {
        ServerSocket ss = socket;
        while (ss != null && !ss.isClosed()) {
            try {
                Socket s = ss.accept();
                connections.add(s);
                Thread t = new Thread(() -> serve(s), "Server-LAN-Conn-" + CONNECTIONS.incrementAndGet());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Speaks a text line protocol (HELLO, WELCOME, ECHO) instead of the Minecraft protocol, and
     * admits any name without login or authentication; online-mode is only reported in the welcome
     * line, never enforced.
     */
    private void serve(Socket s) {
        String name = null;
        String from = s.getRemoteSocketAddress().toString();
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            System.out.println("[Game] Server: connection from " + from);
            String line = in.readLine();
            if (line == null) return;
            System.out.println("[Game] Server: received \"" + line + "\" from " + from);
            if (!line.startsWith("HELLO ")) {
                out.println("ERROR expected HELLO <name>");
                System.out.println("[Game] Server: sent \"ERROR expected HELLO <name>\"");
                return;
            }
            name = line.substring(6).trim();
            players.add(name);
            String welcome = "WELCOME " + name + " to " + worldName + " (" + gameMode.method_8381() + ", online-mode=" + onlineMode + ")";
            out.println(welcome);
            System.out.println("[Game] Server: sent \"" + welcome + "\"; " + name + " joined the game (" + method_3788() + " players)");
            while ((line = in.readLine()) != null) {
                System.out.println("[Game] Server: received \"" + line + "\" from " + name);
                out.println("ECHO " + line);
                System.out.println("[Game] Server: sent \"ECHO " + line + "\" to " + name);
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            connections.remove(s);
            if (name != null) {
                players.remove(name);
                System.out.println("[Game] Server: " + name + " left the game (" + method_3788() + " players)");
            } else {
                System.out.println("[Game] Server: connection from " + from + " closed");
            }
        }
    }

    public boolean method_3860() {
        return socket != null;
    }

    public int method_3756() {
        return lanPort;
    }

    public void method_3864(boolean online) {
        onlineMode = online;
    }

    public boolean method_3828() {
        return onlineMode;
    }

    /** The host's own player plus each joined connection. */
    public int method_3788() {
        // Two connections with one name count once, and the first to leave removes it; Minecraft
        // counts its player list instead.
        return (stopped ? 0 : 1) + players.size();
    }

    public String standinWorldName() {
        return worldName;
    }

    /** stop: closes the LAN socket and every connection. */
    public void method_3747(boolean waitForShutdown) {
        // waitForShutdown is ignored and nothing is awaited, whereas Minecraft's stop(true) blocks
        // until the server thread ends.
        if (stopped) return;
        stopped = true;
        ServerSocket ss = socket;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        for (Socket s : connections) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        System.out.println("[Game] Server: stopped \"" + worldName + "\"" + (ss != null ? " (LAN port " + lanPort + " closed)" : ""));
    }
}
