// Stands in for the hosted relay server that the mod's tunnels connect to (a WebSocket relay between a world's host and its joiners).
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The relay. Wire protocol (text frames are JSON objects with a "type"; binary frames carry bytes):
 *
 * Both sides send "Authorization: Bearer <access token>" with the WebSocket upgrade.
 *
 * Host: connects to {@code <relay>/host}.
 *   host  -> relay  {"type":"register","visibility":v,"max_players":n,"ports":[{"port":p,"protocol":"TCP"|"UDP"}]}
 *   relay -> host   {"type":"registered","session_id":s,"region":r}
 *   host  -> relay  {"type":"visibility","visibility":v}      relay -> host {"type":"visibility_ok","visibility":v}
 *   relay -> host   {"type":"open","stream":g,"port":p,"protocol":x}   a joiner opened stream g (port 0 = the game)
 *   either way      {"type":"close","stream":g}
 *   binary          [4-byte stream id g][payload]   (for UDP channels one frame = one datagram)
 * Joiner: connects to {@code <relay>/<session id>}.
 *   relay -> joiner {"type":"welcome","session_id":s,"ports":[...]}   or {"type":"error","message":m} and a close
 *   joiner -> relay {"type":"open","stream":k,"port":p,"protocol":x}  (k chosen by the joiner)
 *   either way      {"type":"close","stream":k}
 *   binary          [4-byte stream id k][payload]
 * The relay maps each joiner stream k to a host stream g. Refusal texts: "Unauthorized (sign in required)",
 * "Session not found", "Not authorized (friends_only)", "Not authorized (invite_only)", "Server is full".
 * When the host's socket closes, every joiner of its session is closed ("Host disconnected").
 */
public class Relay extends WebSocketServer {

    private final Store store;
    private final String region = System.getProperty("standin.relayRegion", "local");
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextStream = 1;

    private static final class Session {
        String id;
        WebSocket host;
        String hostUserId;
        String visibility;
        int maxPlayers;
        JsonArray ports = new JsonArray();
        final Map<WebSocket, Joiner> joiners = new LinkedHashMap<>();
        final Map<Integer, Object[]> streams = new HashMap<>(); // g -> {Joiner, Integer k}
    }

    private static final class Joiner {
        WebSocket conn;
        String userId;
        Session session;
        final Map<Integer, Integer> streams = new HashMap<>(); // k -> g
    }

    public Relay(Store store, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
        setReuseAddr(true);
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        String auth = handshake.getFieldValue("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        String userId = token == null || token.isEmpty() ? null : store.userIdForToken(token);
        String path = handshake.getResourceDescriptor();
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (userId == null) {
            refuse(conn, "Unauthorized (sign in required)");
            return;
        }
        if (last.equals("host")) {
            Session s = new Session();
            s.host = conn;
            s.hostUserId = userId;
            conn.setAttachment(s);
            System.out.println("[Relay] Host " + userId + " connected");
            return;
        }
        Session s = sessions.get(last);
        if (s == null) {
            refuse(conn, "Session not found");
            return;
        }
        if (!userId.equals(s.hostUserId)) {
            if ("friends_only".equals(s.visibility) && !store.areFriends(userId, s.hostUserId)) {
                refuse(conn, "Not authorized (friends_only)");
                return;
            }
            if ("invite_only".equals(s.visibility) && !store.hasAcceptedInvite(userId, s.id)) {
                refuse(conn, "Not authorized (invite_only)");
                return;
            }
        }
        if (s.joiners.size() >= s.maxPlayers) {
            refuse(conn, "Server is full");
            return;
        }
        Joiner j = new Joiner();
        j.conn = conn;
        j.userId = userId;
        j.session = s;
        s.joiners.put(conn, j);
        conn.setAttachment(j);
        JsonObject welcome = new JsonObject();
        welcome.addProperty("type", "welcome");
        welcome.addProperty("session_id", s.id);
        welcome.add("ports", s.ports.deepCopy());
        conn.send(welcome.toString());
        System.out.println("[Relay] " + userId + " joined session " + s.id + " (" + s.joiners.size() + "/" + s.maxPlayers + ")");
    }

    private void refuse(WebSocket conn, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("type", "error");
        err.addProperty("message", message);
        conn.send(err.toString());
        closeLater(conn, 4000, message);
        System.out.println("[Relay] Refused: " + message);
    }

    /**
     * Closes outside this relay's lock: a socket's selector thread holds the socket while it waits for
     * the lock in onClose, so closing it under the lock can deadlock.
     */
    private static void closeLater(WebSocket conn, int code, String reason) {
        new Thread(() -> conn.close(code, reason), "Relay-Close").start();
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            return;
        }
        String type = str(msg, "type");
        Object att = conn.getAttachment();
        if (att instanceof Session s) {
            if ("register".equals(type) && s.id == null) {
                s.id = UUID.randomUUID().toString();
                s.visibility = visibility(str(msg, "visibility"));
                s.maxPlayers = msg.has("max_players") ? msg.get("max_players").getAsInt() : 8;
                if (msg.has("ports") && msg.get("ports").isJsonArray()) s.ports = msg.getAsJsonArray("ports");
                sessions.put(s.id, s);
                JsonObject r = new JsonObject();
                r.addProperty("type", "registered");
                r.addProperty("session_id", s.id);
                r.addProperty("region", region);
                conn.send(r.toString());
                System.out.println("[Relay] Session " + s.id + " registered (" + s.visibility + ", max " + s.maxPlayers + ")");
            } else if ("visibility".equals(type) && s.id != null) {
                s.visibility = visibility(str(msg, "visibility"));
                JsonObject r = new JsonObject();
                r.addProperty("type", "visibility_ok");
                r.addProperty("visibility", s.visibility);
                conn.send(r.toString());
                System.out.println("[Relay] Session " + s.id + " is now " + s.visibility);
            } else if ("close".equals(type)) {
                Object[] target = s.streams.remove(msg.get("stream").getAsInt());
                if (target != null) {
                    Joiner j = (Joiner) target[0];
                    j.streams.remove((Integer) target[1]);
                    sendClose(j.conn, (Integer) target[1]);
                }
            }
        } else if (att instanceof Joiner j) {
            Session s = j.session;
            if ("open".equals(type)) {
                int k = msg.get("stream").getAsInt();
                int port = msg.has("port") ? msg.get("port").getAsInt() : 0;
                String protocol = str(msg, "protocol");
                if (j.streams.containsKey(k) || (port != 0 && !hasPort(s, port, protocol))) {
                    sendClose(conn, k);
                    return;
                }
                int g = nextStream++;
                j.streams.put(k, g);
                s.streams.put(g, new Object[]{j, k});
                JsonObject open = new JsonObject();
                open.addProperty("type", "open");
                open.addProperty("stream", g);
                open.addProperty("port", port);
                open.addProperty("protocol", port == 0 ? "TCP" : protocol);
                s.host.send(open.toString());
            } else if ("close".equals(type)) {
                Integer g = j.streams.remove(msg.get("stream").getAsInt());
                if (g != null) {
                    s.streams.remove(g);
                    sendClose(s.host, g);
                }
            }
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer data) {
        if (data.remaining() < 4) return;
        int id = data.getInt();
        Object att = conn.getAttachment();
        if (att instanceof Session s) {
            Object[] target = s.streams.get(id);
            if (target != null) forward(((Joiner) target[0]).conn, (Integer) target[1], data);
        } else if (att instanceof Joiner j) {
            Integer g = j.streams.get(id);
            if (g != null) forward(j.session.host, g, data);
        }
    }

    private static void forward(WebSocket to, int stream, ByteBuffer payload) {
        if (!to.isOpen()) return;
        ByteBuffer out = ByteBuffer.allocate(4 + payload.remaining());
        out.putInt(stream).put(payload).flip();
        to.send(out);
    }

    private static void sendClose(WebSocket to, int stream) {
        if (!to.isOpen()) return;
        JsonObject c = new JsonObject();
        c.addProperty("type", "close");
        c.addProperty("stream", stream);
        to.send(c.toString());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Object att = conn.getAttachment();
        if (att instanceof Session s) {
            if (s.id != null) sessions.remove(s.id);
            for (Joiner j : new ArrayList<>(s.joiners.values())) closeLater(j.conn, 4001, "Host disconnected");
            s.joiners.clear();
            s.streams.clear();
            System.out.println("[Relay] Host left; session " + s.id + " closed");
        } else if (att instanceof Joiner j) {
            Session s = j.session;
            s.joiners.remove(conn);
            for (Integer g : j.streams.values()) {
                s.streams.remove(g);
                sendClose(s.host, g);
            }
            j.streams.clear();
            System.out.println("[Relay] " + j.userId + " left session " + s.id);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[Relay] Error: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("[Relay] Listening on ws://127.0.0.1:" + getPort());
    }

    private static boolean hasPort(Session s, int port, String protocol) {
        for (JsonElement e : s.ports) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("port").getAsInt() == port && String.valueOf(str(p, "protocol")).equalsIgnoreCase(String.valueOf(protocol))) {
                return true;
            }
        }
        return false;
    }

    private static String visibility(String v) {
        return "public".equals(v) || "friends_only".equals(v) ? v : "invite_only";
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
