/*
 * Runs the host side of a relay session for the loaded world. initializeTunnel does four things in
 * order: it opens the world to LAN when needed, connects to the relay's host path, registers a
 * session, and lists that session as a row in the servers table. shutdownTunnel or a dropped link
 * undoes all of this. Relay replies arrive on hostEvents, which completes the single future that
 * request waits on, and "open" messages are bridged by openStream to the LAN port or to an enabled
 * extra port. status, tunnel and serverRowId are shared between the caller's thread and relay
 * callbacks, so onLinkClosed and playersChanged compare the tunnel reference before acting. The
 * set of game streams drives the current_players count, written in order on one worker thread.
 */
package org.braretec.tunnelyrefab.tunnel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1132;
import net.minecraft.class_1934;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * Host side: opens the integrated server to LAN, registers a relay session, lists the world in the
 * servers table and bridges every stream a joiner opens to the LAN port (or to an enabled extra port).
 */
public class TunnelManager {
    /**
     * Single shared instance that holds all hosting state, so the JVM hosts at most one session
     * through it.
     */
    private static final TunnelManager INSTANCE = new TunnelManager();

    /**
     * Snapshot of hosting state; a fresh instance (connected false, all strings null) means not
     * hosting.
     */
    public static class TunnelStatus {
        public boolean connected;
        public String publicEndpoint;
        public String sessionId;
        public String visibility;
    }

    /**
     * Replaced as a whole on start and stop so readers see one consistent object;
     * updateServerVisibility is the one place that changes it in place.
     */
    private volatile TunnelStatus status = new TunnelStatus();
    private volatile Runnable disconnectListener;
    private volatile RelayTunnel tunnel;
    private volatile String serverRowId;
    private volatile int lanPort;
    /**
     * Copy of the ports given to initializeTunnel; openStream accepts a non-zero port only if it
     * matches an entry here by port and protocol.
     */
    private volatile List<PortForwardingConfig> extraPorts = new ArrayList<>();
    /**
     * Ids of relay streams bridged to the LAN port; its size is the player count written to the
     * server row.
     */
    private final Set<Integer> gameStreams = ConcurrentHashMap.newKeySet();
    /**
     * Serializes request so only one control message awaits a reply at a time.
     */
    private final Object requestLock = new Object();
    /**
     * Future of the request in flight; hostEvents completes it and request clears it in its
     * finally block.
     */
    private volatile CompletableFuture<JsonObject> pendingReply;
    /**
     * One daemon worker, so player-count updates run in submission order and don't keep the JVM
     * alive.
     */
    private final ExecutorService rowUpdates = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Tunnely-Players");
        t.setDaemon(true);
        return t;
    });

    public static TunnelManager getInstance() {
        return INSTANCE;
    }

    /** A copy of the current state; never null and never blocks. */
    public TunnelStatus getStatus() {
        // Reads the volatile field once so all four copied values come from the same object.
        TunnelStatus s = status;
        TunnelStatus copy = new TunnelStatus();
        copy.connected = s.connected;
        copy.publicEndpoint = s.publicEndpoint;
        copy.sessionId = s.sessionId;
        copy.visibility = s.visibility;
        return copy;
    }

    public boolean isHosting() {
        return status.connected;
    }

    /** Single slot; run on a background thread when the relay drops the host. */
    public void setDisconnectListener(Runnable listener) {
        this.disconnectListener = listener;
    }

    public SupabaseClient.AuthResult login(String email, String password) {
        return new SupabaseClient().signInWithPassword(email, password);
    }

    public SupabaseClient.AuthResult register(String email, String password, String minecraftName) {
        return new SupabaseClient().signUp(email, password, minecraftName);
    }

    /**
     * Returns true when hosting and false on any failure. Once the relay is opened, every failure
     * path goes through closeTunnel so no half-open session is kept. Synchronized so start, stop
     * and the link-closed handler don't interleave.
     */
    public synchronized boolean initializeTunnel(class_1132 server, String visibility, String serverName, List<PortForwardingConfig> enabledPorts) {
        TunnelConfig config = TunnelConfig.getInstance();
        if (!config.isEnableTunneling()) {
            System.out.println("[Tunnely Tunnel] Tunneling is switched off in Settings");
            return false;
        }
        // A second call while hosting returns true without registering again, so the new
        // visibility, name and ports are not applied.
        if (status.connected) {
            System.out.println("[Tunnely Tunnel] Already hosting " + status.publicEndpoint);
            return true;
        }
        if (server == null) {
            System.out.println("[Tunnely Tunnel] No world is loaded");
            return false;
        }
        try {
            // A null token means the user isn't signed in; nothing has been changed yet at this
            // point.
            String token = new SupabaseClient().getAccessToken();
            if (token == null) {
                System.out.println("[Tunnely Tunnel] Not signed in");
                return false;
            }
            // Lower-cased once and used both for the LAN game mode and for the row's game_mode
            // field.
            String gameMode = config.getDefaultGamemode().toLowerCase();
            // Only when method_3860 returns false does the code call method_3864 (true unless
            // offline mode is configured) and then method_3763 with the mapped game mode and a
            // freshly picked loopback port. A false result from method_3763 aborts.
            if (!server.method_3860()) {
                server.method_3864(!config.isOfflineMode());
                if (!server.method_3763(gameModeOf(gameMode), false, freePort())) {
                    System.out.println("[Tunnely Tunnel] Could not open the world to LAN");
                    return false;
                }
            }
            // Read back after either branch, so an already-open world keeps its existing port and
            // joiner streams go to the port actually in use.
            lanPort = server.method_3756();
            // Copied so later edits to the caller's list don't change which ports openStream
            // accepts; null means no extra ports.
            extraPorts = enabledPorts != null ? new ArrayList<>(enabledPorts) : new ArrayList<>();
            System.out.println("[Tunnely Tunnel] World open on LAN port " + lanPort + " (online-mode=" + server.method_3828() + ")");

            String relayUrl = RelayTunnel.wsBase(config.getRelayServerUrl());
            // The relay connection must exist before request, which sends through tunnel and gets
            // its reply via hostEvents.
            tunnel = RelayTunnel.open(relayUrl + "/host", token, hostEvents);
            JsonObject register = new JsonObject();
            register.addProperty("type", "register");
            register.addProperty("visibility", visibility);
            register.addProperty("max_players", config.getMaxPlayers());
            JsonArray ports = new JsonArray();
            for (PortForwardingConfig p : extraPorts) {
                JsonObject port = new JsonObject();
                port.addProperty("port", p.getPort());
                port.addProperty("protocol", p.getProtocol().toUpperCase());
                ports.add(port);
            }
            register.add("ports", ports);
            // Blocks up to 10 seconds. A relay error, a dropped link or a missing session_id
            // throws into the catch, which closes the session.
            JsonObject registered = request(register);
            String sessionId = registered.get("session_id").getAsString();
            String region = registered.has("region") ? registered.get("region").getAsString() : "Unknown";
            // Joiners reach the world through the relay base plus the session id; for session id
            // abc the endpoint is the relay base followed by /abc.
            String endpoint = relayUrl + "/" + sessionId;

            CompatibilityDetector.CompatibilityInfo info = CompatibilityDetector.detect();
            JsonObject row = new JsonObject();
            row.addProperty("server_name", serverName);
            row.addProperty("visibility", visibility);
            row.addProperty("public_endpoint", endpoint);
            row.addProperty("session_id", sessionId);
            row.addProperty("max_players", config.getMaxPlayers());
            // Starts at zero; playersChanged keeps it current from gameStreams.
            row.addProperty("current_players", 0);
            row.addProperty("game_mode", gameMode);
            row.addProperty("relay_region", region);
            row.addProperty("minecraft_version", info.minecraftVersion);
            row.addProperty("mod_loader", info.modLoader);
            row.addProperty("modpack_id", info.modpackId);
            row.addProperty("modpack_version", info.modpackVersion);
            row.addProperty("is_active", true);
            serverRowId = new SupabaseClient().createServer(row);
            // A null id means no row was created; the relay session is then closed so the world
            // isn't reachable without a listing.
            if (serverRowId == null) {
                System.out.println("[Tunnely Tunnel] Could not list the server; closing the session");
                closeTunnel();
                return false;
            }

            // Filled in fully before the single volatile write, so getStatus and isHosting never
            // see connected without the endpoint.
            TunnelStatus s = new TunnelStatus();
            s.connected = true;
            s.publicEndpoint = endpoint;
            s.sessionId = sessionId;
            s.visibility = visibility;
            status = s;
            System.out.println("[Tunnely Tunnel] Hosting at " + endpoint + " (" + visibility + ", " + extraPorts.size() + " extra port(s))");
            return true;
        } catch (Exception e) {
            System.out.println("[Tunnely Tunnel] Failed to start: " + e.getMessage());
            closeTunnel();
            return false;
        }
    }

    /** Closes the bridges and the relay session and removes the server row before returning. */
    public synchronized void shutdownTunnel() {
        // The row id is saved before closeTunnel nulls it, so the row can still be deleted.
        String rowId = serverRowId;
        // closeTunnel clears tunnel before closing it. If closing triggers onLinkClosed, that
        // handler sees a different tunnel and skips its own delete and listener call.
        closeTunnel();
        status = new TunnelStatus();
        if (rowId != null) {
            try {
                // The delete runs on the caller's thread, so this method waits on the network. A
                // failure is only logged, and hosting counts as stopped anyway.
                new SupabaseClient().deleteServer(rowId);
            } catch (Exception e) {
                System.out.println("[Tunnely Tunnel] Could not remove the server row: " + e.getMessage());
            }
        }
        System.out.println("[Tunnely Tunnel] Tunnel stopped");
    }

    /** Changes who the relay lets in and the visibility on the server row. */
    public boolean updateServerVisibility(String visibility) {
        // The fields are read under the monitor but sent outside it, so a slow relay reply doesn't
        // hold up start or stop.
        RelayTunnel t;
        String rowId;
        synchronized (this) {
            t = tunnel;
            rowId = serverRowId;
        }
        if (t == null || !status.connected) return false;
        try {
            JsonObject change = new JsonObject();
            change.addProperty("type", "visibility");
            change.addProperty("visibility", visibility);
            request(change);
            // Changed in place only after the relay acknowledges. A false return below can still
            // mean the relay and status already changed, since it reflects only the row update.
            status.visibility = visibility;
            JsonObject fields = new JsonObject();
            fields.addProperty("visibility", visibility);
            boolean updated = rowId != null && new SupabaseClient().updateServer(rowId, fields);
            System.out.println("[Tunnely Tunnel] Visibility now " + visibility + (updated ? "" : " (server row not updated)"));
            return updated;
        } catch (Exception e) {
            System.out.println("[Tunnely Tunnel] Visibility change failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends one control message and waits for the next registered, visibility_ok or error message,
     * whichever arrives first; replies aren't matched to the request type.
     */
    private JsonObject request(JsonObject message) throws Exception {
        synchronized (requestLock) {
            CompletableFuture<JsonObject> reply = new CompletableFuture<>();
            pendingReply = reply;
            tunnel.sendControl(message);
            try {
                return reply.get(10, TimeUnit.SECONDS);
            } catch (java.util.concurrent.ExecutionException e) {
                // The relay's error text becomes the message of the thrown exception.
                throw new Exception(e.getCause().getMessage());
            } catch (java.util.concurrent.TimeoutException e) {
                throw new Exception("Connection timeout: the relay did not answer");
            } finally {
                // Cleared so a late reply after a timeout finds no future to complete.
                pendingReply = null;
            }
        }
    }

    /**
     * Not synchronized itself; its callers hold the monitor. It clears gameStreams without a
     * player-count update, because the row is either deleted by the caller or was never created.
     */
    private void closeTunnel() {
        RelayTunnel t = tunnel;
        tunnel = null;
        serverRowId = null;
        if (t != null) t.close();
        gameStreams.clear();
    }

    private final RelayTunnel.Events hostEvents = new RelayTunnel.Events() {
        @Override
        public void onControl(RelayTunnel t, JsonObject message) {
            String type = message.get("type").getAsString();
            CompletableFuture<JsonObject> reply = pendingReply;
            switch (type) {
                // Either acknowledgement completes whichever request is pending; with none pending
                // the message is dropped.
                case "registered", "visibility_ok" -> {
                    if (reply != null) reply.complete(message);
                }
                case "error" -> {
                    String text = message.has("message") ? message.get("message").getAsString() : "Relay error";
                    System.out.println("[Tunnely Tunnel] Relay: " + text);
                    // Fails the pending request so request throws with the relay's text instead of
                    // waiting out the timeout.
                    if (reply != null) reply.completeExceptionally(new Exception(text));
                }
                case "open" -> openStream(t, message);
                default -> System.out.println("[Tunnely Tunnel] Unknown relay message: " + type);
            }
        }

        @Override
        public void onStreamClosed(RelayTunnel t, int stream, int port) {
            // Only LAN-port streams count as players. remove returns false for an id already
            // cleared by closeTunnel, so no extra update is sent.
            if (port == 0 && gameStreams.remove(stream)) playersChanged(t);
        }

        @Override
        public void onLinkClosed(RelayTunnel t, String reason) {
            // The pending request is failed before taking the monitor. initializeTunnel holds the
            // monitor while it waits in request, so failing first lets it close the session and
            // release the lock.
            CompletableFuture<JsonObject> reply = pendingReply;
            if (reply != null) reply.completeExceptionally(new Exception(reason));
            String rowId;
            synchronized (TunnelManager.this) {
                if (tunnel != t) return; // an old or never-finished session
                rowId = serverRowId;
                tunnel = null;
                serverRowId = null;
                status = new TunnelStatus();
            }
            System.out.println("[Tunnely Tunnel] Relay dropped the host: " + reason);
            // The row delete and the listener run on their own thread, so this callback returns
            // without waiting on the network; the listener runs after the delete attempt.
            new Thread(() -> {
                if (rowId != null) {
                    try {
                        new SupabaseClient().deleteServer(rowId);
                    } catch (Exception ignored) {
                    }
                }
                Runnable listener = disconnectListener;
                if (listener != null) listener.run();
            }, "Tunnely-Disconnect").start();
        }
    };

    /** Connects a stream a joiner opened to the local service; runs before the stream's first bytes arrive. */
    private void openStream(RelayTunnel t, JsonObject message) {
        int id = message.get("stream").getAsInt();
        // Port 0, or no port at all, means the game connection to the LAN port; any other port
        // must be an enabled extra port.
        int port = message.has("port") ? message.get("port").getAsInt() : 0;
        String protocol = message.has("protocol") ? message.get("protocol").getAsString() : "TCP";
        try {
            if (port == 0) {
                Socket socket = new Socket();
                // Disables Nagle's algorithm so small game packets are sent at once.
                socket.setTcpNoDelay(true);
                // Connects to loopback only, with a 3 second limit; a failure reaches the catch,
                // which tells the relay to close the stream.
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), lanPort), 3000);
                // Added before playersChanged so the count includes this joiner.
                gameStreams.add(id);
                t.addTcp(id, 0, socket, null);
                System.out.println("[Tunnely Tunnel] Joiner stream " + id + " bridged to LAN port " + lanPort);
                playersChanged(t);
                return;
            }
            boolean enabled = false;
            // Example: with extraPorts holding 25575/tcp, a request for 25575 TCP matches (case is
            // ignored), while 25575 UDP or 25576 TCP is refused.
            for (PortForwardingConfig p : extraPorts) {
                enabled |= p.getPort() == port && p.getProtocol().equalsIgnoreCase(protocol);
            }
            if (!enabled) throw new Exception("port " + port + "/" + protocol + " is not shared");
            if (protocol.equalsIgnoreCase("UDP")) {
                // Bound to an ephemeral loopback port and connected to the target, so datagrams go
                // only to and from that local port.
                DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                socket.connect(InetAddress.getLoopbackAddress(), port);
                t.addUdp(id, port, socket);
            } else {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 3000);
                t.addTcp(id, port, socket, null);
            }
            System.out.println("[Tunnely Tunnel] Joiner stream " + id + " bridged to " + protocol + " " + port);
        } catch (Exception e) {
            System.out.println("[Tunnely Tunnel] Could not bridge stream " + id + ": " + e.getMessage());
            // Tells the relay to close the stream so the joiner's side isn't left open.
            t.sendClose(id);
        }
    }

    /** Keeps current_players on the server row in step with the joiners' game connections. */
    private void playersChanged(RelayTunnel t) {
        // Example: two joiners connecting and one leaving queue the counts 1, 2 and 1, which the
        // single worker sends in that order, leaving 1 on the row.
        int players = gameStreams.size();
        String rowId = serverRowId;
        // Skipped when there is no row, or when t is no longer the current tunnel, so a closed
        // session's streams don't write to a row.
        if (rowId == null || tunnel != t) return;
        rowUpdates.execute(() -> {
            try {
                JsonObject fields = new JsonObject();
                fields.addProperty("current_players", players);
                new SupabaseClient().updateServer(rowId, fields);
            } catch (Exception e) {
                System.out.println("[Tunnely Tunnel] Could not update the player count: " + e.getMessage());
            }
        });
    }

    private static class_1934 gameModeOf(String mode) {
        // Any string other than the three listed, including an unknown one, maps to field_9215.
        return switch (mode) {
            case "creative" -> class_1934.field_9220;
            case "adventure" -> class_1934.field_9216;
            case "spectator" -> class_1934.field_9219;
            default -> class_1934.field_9215;
        };
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free loopback port; it is read and then released when
        // the socket closes.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
