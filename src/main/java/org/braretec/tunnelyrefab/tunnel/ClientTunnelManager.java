package org.braretec.tunnelyrefab.tunnel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.util.SafeDisconnect;

/**
 * Join side: joins a relay session, opens a loopback port bridged through the relay and hands it to
 * the game's connect screen. The host's extra ports are offered locally on the same port and protocol.
 */
public class ClientTunnelManager {
    private static final ClientTunnelManager INSTANCE = new ClientTunnelManager();

    private RelayTunnel tunnel;
    private String tunnelUrl;
    private final List<AutoCloseable> listeners = new ArrayList<>();
    private volatile int localPort;
    private final AtomicInteger nextStream = new AtomicInteger(1);

    public static ClientTunnelManager getInstance() {
        return INSTANCE;
    }

    /** Returns at once; the callbacks run on a worker thread ("Tunnely-Join"). */
    public void connectToServer(String relayUrl, String sessionId, Runnable onSuccess, Consumer<String> onError) {
        Thread worker = new Thread(() -> {
            String error;
            try {
                error = join(relayUrl, sessionId);
            } catch (Exception e) {
                error = "Connection failed: " + e.getMessage();
            }
            if (error != null) {
                System.out.println("[Tunnely Tunnel] Join failed: " + error);
                onError.accept(error);
                return;
            }
            onSuccess.run();
            int port = localPort;
            class_310 client = class_310.method_1551();
            if (client == null) {
                System.out.println("[Tunnely Tunnel] No game client to connect; tunnel left open on port " + port);
                return;
            }
            client.execute(() -> {
                // The game can be in one world only: leave the current one before connecting. This game
                // hosts one world at most, loaded or already left, so its tunnel and listing go first.
                if (TunnelManager.getInstance().isHosting()) {
                    TunnelManager.getInstance().shutdownTunnel();
                }
                if (SafeDisconnect.isInWorldOrServer()) {
                    SafeDisconnect.disconnect(client.field_1755);
                }
                class_412.method_36877(client.field_1755, client, new class_639("127.0.0.1", port),
                        new class_642("Tunnely", "127.0.0.1:" + port, class_642.class_8678.field_45611), false, null);
            });
        }, "Tunnely-Join");
        worker.setDaemon(true);
        worker.start();
    }

    /** Sets up the tunnel; null on success, otherwise the text for onError. */
    private synchronized String join(String relayUrl, String sessionId) throws Exception {
        if (relayUrl == null || relayUrl.isBlank() || sessionId == null || sessionId.isBlank() || sessionId.contains("/")) {
            return "Invalid endpoint format: " + relayUrl + "/" + sessionId;
        }
        String token = new SupabaseClient().getAccessToken();
        if (token == null) {
            return "Not authorized (please log in first)";
        }
        String url = RelayTunnel.wsBase(relayUrl) + "/" + sessionId.trim();
        if (url.equals(tunnelUrl)) {
            closeCurrent(); // joining the same world again: give up the old place first
        }
        CompletableFuture<JsonObject> welcome = new CompletableFuture<>();
        RelayTunnel t;
        try {
            t = RelayTunnel.open(url, token, new JoinEvents(welcome));
        } catch (IllegalArgumentException e) {
            return "Invalid endpoint format: " + url;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return "Failed to connect to relay " + relayUrl + ": " + (cause.getMessage() != null ? cause.getMessage() : cause.toString());
        } catch (TimeoutException e) {
            return "Connection timeout: the relay at " + relayUrl + " did not answer";
        }
        JsonObject hello;
        try {
            hello = welcome.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            t.close();
            return e.getCause().getMessage();
        } catch (TimeoutException e) {
            t.close();
            return "Connection timeout: the relay did not answer";
        }
        closeCurrent(); // a previous tunnel ends only once the new one stands
        tunnel = t;
        tunnelUrl = url;

        ServerSocket game = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        listeners.add(game);
        localPort = game.getLocalPort();
        acceptLoop(t, game, 0);
        if (hello.has("ports") && hello.get("ports").isJsonArray()) {
            for (JsonElement e : hello.getAsJsonArray("ports")) {
                JsonObject p = e.getAsJsonObject();
                openExtraPort(t, p.get("port").getAsInt(), p.get("protocol").getAsString());
            }
        }
        System.out.println("[Tunnely Tunnel] Joined session " + sessionId + "; game port 127.0.0.1:" + localPort);
        return null;
    }

    private void openExtraPort(RelayTunnel t, int port, String protocol) {
        try {
            if (protocol.equalsIgnoreCase("UDP")) {
                DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                listeners.add(socket);
                udpLoop(t, socket, port);
            } else {
                ServerSocket socket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
                listeners.add(socket);
                acceptLoop(t, socket, port);
            }
            System.out.println("[Tunnely Tunnel] Forwarding " + protocol + " " + port + " to the host");
        } catch (Exception e) {
            System.out.println("[Tunnely Tunnel] " + protocol + " " + port + " is in use here, not forwarded: " + e.getMessage());
        }
    }

    private void acceptLoop(RelayTunnel t, ServerSocket server, int port) {
        Thread accept = new Thread(() -> {
            while (!server.isClosed() && t.isOpen()) {
                try {
                    Socket socket = server.accept();
                    socket.setTcpNoDelay(true);
                    int id = nextStream.getAndIncrement();
                    t.addTcp(id, port, socket, openMessage(id, port, "TCP"));
                } catch (Exception e) {
                    break;
                }
            }
        }, "Tunnely-Accept-" + (port == 0 ? "Game" : String.valueOf(port)));
        accept.setDaemon(true);
        accept.start();
    }

    private void udpLoop(RelayTunnel t, DatagramSocket socket, int port) {
        Thread reader = new Thread(() -> {
            Map<SocketAddress, Integer> peers = new HashMap<>();
            byte[] buf = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (!socket.isClosed() && t.isOpen()) {
                try {
                    socket.receive(packet);
                    SocketAddress peer = packet.getSocketAddress();
                    Integer id = peers.get(peer);
                    if (id == null || !t.hasStream(id)) {
                        id = nextStream.getAndIncrement();
                        peers.put(peer, id);
                        t.addUdpPeer(id, port, socket, peer);
                        t.sendControl(openMessage(id, port, "UDP"));
                    }
                    t.forwardDatagram(id, buf, packet.getLength());
                } catch (Exception e) {
                    if (socket.isClosed()) break;
                }
            }
        }, "Tunnely-Udp-" + port);
        reader.setDaemon(true);
        reader.start();
    }

    private static JsonObject openMessage(int id, int port, String protocol) {
        JsonObject open = new JsonObject();
        open.addProperty("type", "open");
        open.addProperty("stream", id);
        open.addProperty("port", port);
        open.addProperty("protocol", protocol);
        return open;
    }

    /** Ends the previous tunnel, if any, with its local listeners. */
    private synchronized void closeCurrent() {
        for (AutoCloseable c : listeners) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        listeners.clear();
        if (tunnel != null) {
            tunnel.close();
            tunnel = null;
            tunnelUrl = null;
        }
    }

    /** The loopback port of the current tunnel (0 before the first join). */
    int getLocalPort() {
        return localPort;
    }

    private final class JoinEvents implements RelayTunnel.Events {
        private final CompletableFuture<JsonObject> welcome;

        JoinEvents(CompletableFuture<JsonObject> welcome) {
            this.welcome = welcome;
        }

        @Override
        public void onControl(RelayTunnel t, JsonObject message) {
            String type = message.get("type").getAsString();
            if (type.equals("welcome")) {
                welcome.complete(message);
            } else if (type.equals("error")) {
                String text = message.has("message") ? message.get("message").getAsString() : "Connection refused by relay";
                welcome.completeExceptionally(new Exception(text));
            }
        }

        @Override
        public void onStreamClosed(RelayTunnel t, int stream, int port) {
            // When the game's last connection ends, the tunnel has done its job.
            if (port == 0 && t.streamCount(0) == 0) {
                new Thread(() -> endIfCurrent(t, "the game connection closed"), "Tunnely-Leave").start();
            }
        }

        @Override
        public void onLinkClosed(RelayTunnel t, String reason) {
            welcome.completeExceptionally(new Exception(reason));
            new Thread(() -> endIfCurrent(t, reason), "Tunnely-Leave").start();
        }
    }

    private synchronized void endIfCurrent(RelayTunnel t, String reason) {
        if (tunnel != t) return;
        System.out.println("[Tunnely Tunnel] Tunnel closed: " + reason);
        closeCurrent();
    }
}
