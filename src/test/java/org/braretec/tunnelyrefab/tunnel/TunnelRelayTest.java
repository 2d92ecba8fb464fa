/*
 * Runs hosting and joining end to end through a local backend and relay on freshly picked loopback
 * ports, with the settings file pointing the mod at both. Two accounts are registered through the
 * mod once for the class. Their tokens are kept so that as() can switch the shared TunnelConfig
 * between host and joiner. The seven tests run in a fixed order on the shared TunnelManager and
 * client, hosting with hostWorld and joining with join or a raw RelayTunnel. The last test stops
 * the backend, so it must stay last.
 */
package org.braretec.tunnelyrefab.tunnel;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1132;
import net.minecraft.class_310;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.backend.Backend;
import standin.host.Console;

/** Hosting and joining through the relay, with the backend and relay started here on free loopback ports. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TunnelRelayTest {
    /**
     * Started in start and stopped by the last test; it holds the sent mails that account reads
     * links from.
     */
    static Backend backend;
    static Path dir;
    static String relayUrl;
    static String[] alice, bob; // jwt, refresh, expiresAt, userId
    static class_310 client;
    /**
     * The singleton every test uses to register, log in and host; a tunnel it holds carries over
     * to the next test unless shut down.
     */
    static final TunnelManager host = TunnelManager.getInstance();

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("tunnel-test");
        System.setProperty("standin.gameDir", dir.toString());
        // Both ports are chosen before the settings file is written, because the file names them.
        int http = freePort(), relay = freePort();
        relayUrl = "ws://127.0.0.1:" + relay;
        Files.createDirectories(dir.resolve("config"));
        // Points supabaseUrl at the HTTP port and relayServerUrl at the relay port, so the mod
        // talks only to the local backend.
        Files.writeString(dir.resolve("config/tunnelyrefab.json"), "{\"supabaseUrl\":\"http://127.0.0.1:" + http
                + "\",\"supabaseAnonKey\":\"local-anon-key\",\"relayServerUrl\":\"" + relayUrl + "\"}");
        // The first port is the one in supabaseUrl, the second the one in relayUrl.
        backend = Backend.start(http, relay);
        client = new class_310();
        // Both accounts are made once and switched with as() from then on; account leaves the
        // config holding Bob's session.
        alice = account("alice@example.com", "Alice");
        bob = account("bob@example.com", "Bob");
    }

    @AfterAll
    static void stop() {
        // The last test stops the backend itself, so a RuntimeException from a second stop is
        // swallowed.
        try {
            backend.stop();
        } catch (RuntimeException alreadyStopped) {
        }
    }

    /** Registers through the mod, opens the mailed confirmation link, logs in, names the profile. */
    static String[] account(String email, String name) throws Exception {
        assertTrue(host.register(email, "secret123", name).success);
        // Keeps the last mail starting with the address, in case several were sent, and takes the
        // link from its first http to the end of the mail.
        String mail = backend.mails.stream().filter(m -> m.startsWith(email)).reduce((a, b) -> b).orElseThrow();
        String link = mail.substring(mail.indexOf("http"));
        // Only the request matters: its body is discarded and its status is not checked.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link)).build(), HttpResponse.BodyHandlers.discarding());
        SupabaseClient.AuthResult login = host.login(email, "secret123");
        assertTrue(login.success, login.error);
        TunnelConfig c = TunnelConfig.getInstance();
        // The profile name is what sendFriendRequestByUsername("Alice") finds later.
        assertTrue(new SupabaseClient().createOrUpdateProfile(c.getSupabaseUserId(), name, ""));
        // Captures the session stored in TunnelConfig by the login, in the order as() restores it:
        // JWT, refresh token, expiry as text and user id.
        return new String[]{c.getUserJwtToken(), c.getRefreshToken(), String.valueOf(c.getTokenExpiresAt()), c.getSupabaseUserId()};
    }

    /**
     * Switches who the mod acts as by overwriting all four session fields in the shared config;
     * the expiry is parsed back from its text.
     */
    static void as(String[] user) {
        TunnelConfig c = TunnelConfig.getInstance();
        c.setUserJwtToken(user[0]);
        c.setRefreshToken(user[1]);
        c.setTokenExpiresAt(Long.parseLong(user[2]));
        c.setSupabaseUserId(user[3]);
    }

    /**
     * Binds port 0 to learn a free port and closes the socket before returning, so the caller can
     * bind that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Joins through ClientTunnelManager with the endpoint split at its last '/'; "OK" or the error text. */
    static String join(String endpoint) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        int slash = endpoint.lastIndexOf('/');
        // Success completes with OK and an error with its message text. Whichever comes first
        // wins, and 20 s without either throws TimeoutException.
        ClientTunnelManager.getInstance().connectToServer(endpoint.substring(0, slash), endpoint.substring(slash + 1),
                () -> result.complete("OK"), result::complete);
        return result.get(20, TimeUnit.SECONDS);
    }

    static class_1132 hostWorld(String world, String visibility, int maxPlayers, List<PortForwardingConfig> ports) {
        as(alice);
        // Ends any tunnel left by an earlier test so that each host starts fresh.
        if (host.isHosting()) host.shutdownTunnel();
        // The listed max_players follows this setting, so it must be in place before
        // initializeTunnel.
        TunnelConfig.getInstance().setMaxPlayers(maxPlayers);
        class_1132 server = new class_1132(world, "Alice");
        // The listed server name is the world name plus " server", so Alpha becomes Alpha server.
        assertTrue(host.initializeTunnel(server, visibility, world + " server", ports));
        return server;
    }

    /**
     * Looks the session up in the public list as the current account; null means the session is
     * not listed.
     */
    static JsonObject publicRow(String sessionId) {
        SupabaseClient.ServerListResult r = new SupabaseClient().getPublicServers();
        assertTrue(r.success, r.error);
        for (JsonElement e : JsonParser.parseString(r.data).getAsJsonArray()) {
            JsonObject row = e.getAsJsonObject();
            if (sessionId.equals(row.get("session_id").getAsString())) return row;
        }
        return null;
    }

    /**
     * Retries up to 100 times at 50 ms, about 5 seconds, then returns one final check.
     */
    static boolean eventually(java.util.function.BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) Thread.sleep(50);
        return check.getAsBoolean();
    }

    @Test
    @Order(1)
    void hostAndJoinThroughTheRelay() throws Exception {
        // Both settings must be in place before hosting; the listed row and the WELCOME line later
        // show creative and online-mode=false.
        TunnelConfig.getInstance().setDefaultGamemode("creative");
        TunnelConfig.getInstance().setOfflineMode(true);
        class_1132 server = hostWorld("Alpha", "public", 4, List.of());
        TunnelManager.TunnelStatus status = host.getStatus();
        assertTrue(status.connected && host.isHosting());
        // The endpoint is the relay URL, a slash and the session id, the form that join splits
        // again.
        assertEquals(relayUrl + "/" + status.sessionId, status.publicEndpoint);
        assertTrue(server.method_3860());
        assertFalse(server.method_3828(), "offline mode from the settings");

        as(bob);
        // Read as Bob, so the checks cover the listing another account sees.
        JsonObject row = publicRow(status.sessionId);
        assertNotNull(row, "the hosted world is listed");
        assertEquals(status.publicEndpoint, row.get("public_endpoint").getAsString());
        assertEquals("Alpha server", row.get("server_name").getAsString());
        assertEquals("creative", row.get("game_mode").getAsString());
        assertEquals("local", row.get("relay_region").getAsString());
        assertEquals(4, row.get("max_players").getAsInt());
        assertEquals("fabric", row.get("mod_loader").getAsString());
        assertFalse(row.get("minecraft_version").isJsonNull());

        client.standinLoadWorld("Home"); // the joiner is in a world of its own, not the hosted one
        assertEquals("OK", join(status.publicEndpoint));
        as(alice); // one game per JVM: the host's own session keeps its row up to date from here

        // Bytes both ways through the loopback port the game is given.
        try (Socket game = new Socket(InetAddress.getLoopbackAddress(), ClientTunnelManager.getInstance().getLocalPort())) {
            game.setSoTimeout(10000);
            PrintWriter out = new PrintWriter(game.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(game.getInputStream()));
            // A game connection through the local port opened by the join: HELLO gets a WELCOME
            // naming the world, game mode and online mode, and ping is echoed.
            out.println("HELLO Carol");
            assertEquals("WELCOME Carol to Alpha (creative, online-mode=false)", in.readLine());
            out.println("ping");
            assertEquals("ECHO ping", in.readLine());
            // One connected joiner must eventually show as current_players 1 in the row.
            assertTrue(eventually(() -> {
                JsonObject r = publicRow(status.sessionId);
                return r != null && r.get("current_players").getAsInt() == 1;
            }), "current_players follows the joiners");

            // The game then leaves its world and connects; hosting from this game ends first.
            assertTrue(eventually(() -> {
                client.standinRunTasks(); // the game's connect screen opens on the client thread
                // Its attempt fails once this game's hosting has stopped, and only the connect screen
                // shows that failure screen, which may already stand in its place.
                return client.field_1755 instanceof net.minecraft.class_412 || client.field_1755 instanceof net.minecraft.class_419;
            }), "the connect screen was opened");
            assertNull(client.method_1576(), "the joiner left its own world first");
            assertFalse(host.isHosting(), "joining stops this game's hosting, loaded or not");
            assertFalse(host.getStatus().connected);
            // A read returning -1 means the joiner's connection was closed when hosting stopped.
            assertEquals(-1, in.read(), "stopping closes the joiner's connection");
        }
        // Checked as Bob, the account that listed the row at the start.
        as(bob);
        assertNull(publicRow(status.sessionId), "stopping removes the server row");
        client.standinLeave();
    }

    @Test
    @Order(2)
    void relayRefusalsFollowVisibilityFriendsInvitesAndMaxPlayers() throws Exception {
        // Max players is 1, so a single joiner fills the world later in this test.
        hostWorld("Beta", "friends_only", 1, List.of());
        assertEquals("friends_only", host.getStatus().visibility);
        String endpoint = host.getStatus().publicEndpoint;
        String sessionId = host.getStatus().sessionId;

        as(bob);
        assertEquals("Not authorized (friends_only)", join(endpoint));
        // An unknown session id gets Session not found instead.
        assertEquals("Session not found", join(relayUrl + "/no-such-session"));

        as(alice);
        assertTrue(host.updateServerVisibility("invite_only"));
        assertEquals("invite_only", host.getStatus().visibility, "the running view shows the real visibility");
        as(bob);
        assertEquals("Not authorized (invite_only)", join(endpoint));

        as(alice);
        assertTrue(host.updateServerVisibility("public"));
        as(bob);
        assertNotNull(publicRow(sessionId), "the row follows the visibility");
        // One joiner holds the only place; the next one is refused.
        CompletableFuture<JsonObject> welcome = new CompletableFuture<>();
        // A raw tunnel with Bob's token takes the only place, and its welcome reply completes the
        // future.
        RelayTunnel first = RelayTunnel.open(endpoint, bob[0], events(welcome, null));
        assertEquals("welcome", welcome.get(10, TimeUnit.SECONDS).get("type").getAsString());
        assertEquals("Server is full", join(endpoint));
        // Closing frees the place before the friend and invite checks.
        first.close();

        // Friends may join a friends-only world; invited friends an invite-only one.
        assertTrue(new SupabaseClient().sendFriendRequestByUsername("Alice"));
        // Alice accepts Bob's request, the only one pending for her, and then turns the world back
        // to friends_only.
        as(alice);
        JsonArray requests = JsonParser.parseString(new SupabaseClient().getPendingFriendRequests().data).getAsJsonArray();
        assertTrue(new SupabaseClient().acceptFriendRequest(requests.get(0).getAsJsonObject().get("id").getAsString()));
        assertTrue(host.updateServerVisibility("friends_only"));
        as(bob);
        // As a friend Bob can now join; the local port of this tunnel is kept to check that it
        // survives the next, failing join.
        assertEquals("OK", join(endpoint));
        int port = ClientTunnelManager.getInstance().getLocalPort();
        assertEquals("Session not found", join(relayUrl + "/gone"));
        // The connect succeeds only if that tunnel's local listener is still open after the
        // refused join.
        new Socket(InetAddress.getLoopbackAddress(), port).close(); // a refused join elsewhere keeps the tunnel

        as(alice);
        assertTrue(host.updateServerVisibility("invite_only"));
        as(bob);
        assertEquals("Not authorized (invite_only)", join(endpoint), "being a friend is not enough");
        as(alice);
        // Alice invites Bob by email to the running session.
        assertTrue(new SupabaseClient().sendInvite(sessionId, "bob@example.com"));
        as(bob);
        JsonArray invites = JsonParser.parseString(new SupabaseClient().getPendingInvites().data).getAsJsonArray();
        assertTrue(new SupabaseClient().acceptInvite(invites.get(0).getAsJsonObject().get("id").getAsString()));
        assertEquals("OK", join(endpoint));

        as(alice);
        host.shutdownTunnel();
        as(bob);
        // After shutdown, joining the endpoint reports Session not found.
        assertTrue(join(endpoint).contains("Session not found"));
    }

    @Test
    @Order(3)
    void extraPortsAreCarriedInTheirOwnProtocol() throws Exception {
        // The host's side: a UDP echo service on an enabled extra port.
        DatagramSocket service = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Answers each datagram with echo: followed by its bytes. The length is 5 for the prefix
        // plus the payload, so hi comes back as the 7 bytes echo:hi. The thread runs until the
        // socket is closed at the end of the test.
        Thread echo = new Thread(() -> {
            byte[] buf = new byte[1500];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    service.receive(p);
                    service.send(new DatagramPacket(("echo:" + new String(buf, 0, p.getLength())).getBytes(), 5 + p.getLength(), p.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so the blocking receive cannot keep the JVM alive.
        echo.setDaemon(true);
        echo.start();
        PortForwardingConfig voice = new PortForwardingConfig("Voice", service.getLocalPort(), "UDP");
        // Enabled, so hostWorld passes the port on and the welcome lists it.
        voice.setEnabled(true);
        hostWorld("Gamma", "public", 4, List.of(voice));
        String endpoint = host.getStatus().publicEndpoint;

        // A joiner's datagram reaches the host's service through the relay and the answer comes back.
        CompletableFuture<JsonObject> welcome = new CompletableFuture<>();
        RelayTunnel joiner = RelayTunnel.open(endpoint, bob[0], events(welcome, null));
        // The welcome lists the host's extra ports, and the first is the echo service's port.
        JsonArray ports = welcome.get(10, TimeUnit.SECONDS).getAsJsonArray("ports");
        assertEquals(service.getLocalPort(), ports.get(0).getAsJsonObject().get("port").getAsInt());
        try (DatagramSocket voiceClient = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            voiceClient.setSoTimeout(10000);
            // Stream 5 is tied to the echo port, and replies on it go to voiceClient's own
            // address.
            joiner.addUdpPeer(5, service.getLocalPort(), voiceClient, voiceClient.getLocalSocketAddress());
            JsonObject open = new JsonObject();
            open.addProperty("type", "open");
            open.addProperty("stream", 5);
            open.addProperty("port", service.getLocalPort());
            open.addProperty("protocol", "UDP");
            // The open message names the same stream, port and protocol; then the two bytes of hi
            // go out on stream 5.
            joiner.sendControl(open);
            joiner.forwardDatagram(5, "hi".getBytes(), 2);
            DatagramPacket reply = new DatagramPacket(new byte[100], 100);
            // Blocks for the echoed reply, up to the 10 s socket timeout.
            voiceClient.receive(reply);
            assertEquals("echo:hi", new String(reply.getData(), 0, reply.getLength()));
        }
        joiner.close();
        as(alice);
        // Hosting is shut down as Alice, and closing the service socket ends the echo thread.
        host.shutdownTunnel();
        service.close();
    }

    @Test
    @Order(4)
    void joinerOffersTheHostsExtraPortsLocallyAndAHostDropClosesIt() throws Exception {
        // A host speaking the relay protocol directly, announcing one TCP service.
        int servicePort = freePort();
        // Opens that the relay sends the raw host are queued here as text.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        CompletableFuture<JsonObject> registered = new CompletableFuture<>();
        // The /host path with Alice's token opens a hosting link without TunnelManager.
        RelayTunnel rawHost = RelayTunnel.open(relayUrl + "/host", alice[0], events(registered, received));
        // Registers a public session for 3 players that offers one TCP port, the free port picked
        // above.
        JsonObject register = JsonParser.parseString("{\"type\":\"register\",\"visibility\":\"public\",\"max_players\":3,"
                + "\"ports\":[{\"port\":" + servicePort + ",\"protocol\":\"TCP\"}]}").getAsJsonObject();
        rawHost.sendControl(register);
        // The registered reply carries the session id that joiners use.
        String sessionId = registered.get(10, TimeUnit.SECONDS).get("session_id").getAsString();

        as(bob);
        // After the join, the socket below reaches a listener on the announced port, which nothing
        // else holds since freePort closed its socket.
        assertEquals("OK", join(relayUrl + "/" + sessionId));
        try (Socket voice = new Socket(InetAddress.getLoopbackAddress(), servicePort)) {
            voice.setSoTimeout(10000);
            // Connecting and writing must lead the relay to send the host an open naming this port
            // and TCP.
            voice.getOutputStream().write("map?".getBytes());
            assertEquals("open " + servicePort + " TCP", received.poll(10, TimeUnit.SECONDS));
            rawHost.close(); // the host drops
            assertEquals(-1, voice.getInputStream().read(), "a host drop closes the joiner's streams");
        }
        // Binding the port again succeeds only once the joiner's listener on it is closed;
        // eventually retries for about 5 seconds.
        assertTrue(eventually(() -> {
            try (ServerSocket s = new ServerSocket(servicePort, 1, InetAddress.getLoopbackAddress())) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }), "the joiner's local listeners are closed");
    }

    @Test
    @Order(5)
    void failuresReachTheCallerAsReadableText() throws Exception {
        as(bob);
        // Nothing listens on a freshly freed port, so the connection itself fails.
        assertTrue(join("ws://127.0.0.1:" + freePort() + "/abc").contains("Failed to connect"));
        // An empty JWT makes the relay refuse the join, and case is ignored when checking the
        // text.
        TunnelConfig.getInstance().setUserJwtToken("");
        assertTrue(join(relayUrl + "/abc").toLowerCase().contains("not authorized"));
        CompletableFuture<JsonObject> refused = new CompletableFuture<>();
        // Registering as host with a token the backend never issued is refused with an error
        // control.
        RelayTunnel.open(relayUrl + "/host", "forged-token", events(refused, null));
        // get wraps the exception passed to completeExceptionally, so the message is read from its
        // cause.
        Exception e = assertThrows(Exception.class, () -> refused.get(10, TimeUnit.SECONDS));
        assertEquals("Unauthorized (sign in required)", e.getCause().getMessage(), "the relay wants a valid sign-in");

        as(alice);
        // With tunneling disabled, initializeTunnel returns false; the setting is restored at once
        // so that later tests can host.
        TunnelConfig.getInstance().setEnableTunneling(false);
        assertFalse(host.initializeTunnel(new class_1132("Delta", "Alice"), "public", "Delta", List.of()));
        TunnelConfig.getInstance().setEnableTunneling(true);
        assertFalse(host.isHosting());
    }

    @Test
    @Order(6)
    void theHostScreenKeepsABusyPortOffAndShowsTheWorldsVisibility() throws Exception {
        as(alice);
        // Boots the console on the same directory, so it reads the same settings file and relay.
        Console console = Console.boot(dir);
        // Holding UDP 24454 on loopback makes the voicechat port busy for the host form.
        try (DatagramSocket voice = new DatagramSocket(24454, InetAddress.getLoopbackAddress())) {
            console.run("mod add voicechat");
            console.run("resize 427 400"); // the port's row lies in the form's visible band
            console.run("load Sigma");
            console.run("key U");
            console.run("wait 2");
            console.run("click Host Game");
            console.run("click Simple Voice Chat");
            // The busy port's checkbox stays unticked and inactive even after the click.
            assertTrue(console.run("show").contains("checkbox \"Simple Voice Chat (UDP 24454) ⚠\" [ ] (inactive)"),
                    "a port in use cannot be ticked");

            console.run("click Invite Only");
            console.run("click Friends Only");
            console.run("click Start Hosting");
            // The relay is a loopback address, which RelayValidatorTest shows is not trusted, so
            // the warning appears.
            console.run("click OK"); // the untrusted-relay warning
            assertTrue(eventually(() -> console.run("show").contains("Server is Running")));
            // After the clicks on Invite Only and then Friends Only, the world is hosted as
            // public, and both the status and the running view show it.
            assertEquals("public", host.getStatus().visibility);
            assertTrue(console.run("show").contains("button \"🌐 Public\""), "the running view shows the world's visibility");
            // Stopping through the screen leaves no hosting behind for the next test.
            console.run("click Stop Hosting");
        } finally {
            console.close();
        }
    }

    @Test
    @Order(7)
    void relayLossTellsTheListenerAndEndsHosting() throws Exception {
        // Must run last, because stopping the backend takes the relay down for the rest of the
        // class.
        hostWorld("Omega", "public", 4, List.of());
        CountDownLatch dropped = new CountDownLatch(1);
        host.setDisconnectListener(dropped::countDown);
        host.setDisconnectListener(dropped::countDown); // single slot: replacing is fine
        // Stopping the backend drops the relay link, which must call the listener within 10 s and
        // end hosting.
        backend.stop();
        assertTrue(dropped.await(10, TimeUnit.SECONDS));
        assertFalse(host.isHosting());
        // Ending the tunnel also clears the session id from the status.
        assertNull(host.getStatus().sessionId);
    }

    /** Completes {@code first} with the welcome/registered reply (or the refusal); records stream opens. */
    static RelayTunnel.Events events(CompletableFuture<JsonObject> first, BlockingQueue<String> opens) {
        return new RelayTunnel.Events() {
            @Override
            public void onControl(RelayTunnel t, JsonObject m) {
                // The type decides the route: open goes to opens when a queue was given, error
                // fails the future with its message, and anything else completes it. Completing an
                // already completed future has no effect, so only the first reply counts.
                String type = m.get("type").getAsString();
                if (type.equals("open") && opens != null) {
                    opens.add("open " + m.get("port").getAsInt() + " " + m.get("protocol").getAsString());
                } else if (type.equals("error")) {
                    first.completeExceptionally(new Exception(m.get("message").getAsString()));
                } else {
                    first.complete(m);
                }
            }

            @Override
            public void onStreamClosed(RelayTunnel t, int stream, int port) {
            }

            @Override
            public void onLinkClosed(RelayTunnel t, String reason) {
                // A link that closes before any reply fails the future with the close reason;
                // after a reply this changes nothing.
                first.completeExceptionally(new Exception(reason));
            }
        };
    }
}
