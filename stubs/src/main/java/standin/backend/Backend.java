// Stands in for the hosted backend (auth service, REST gateway and relay) the mod signs in to: one in-memory program on loopback ports.
package standin.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start: {@code stubs/backend [httpPort] [relayPort]}, or {@code Backend --port P --relay-port R [--anon-key K]
 * [--token-lifetime SECONDS]}. Mails (confirmation and reset links) are printed as "[Backend] Mail to ...".
 */
public class Backend {
    public final Store store = new Store();
    public final int httpPort;
    public final int relayPort;
    /** The public API key clients must send as the apikey header (system property standin.anonKey). */
    public final String anonKey;
    /** Every mail "printed" so far, as "to: text" (tests read the links from here). */
    public final java.util.List<String> mails = new java.util.concurrent.CopyOnWriteArrayList<>();
    private HttpServer http;
    private ExecutorService pool;
    private Object relay;

    public Backend(int httpPort, int relayPort, String anonKey) {
        this.httpPort = httpPort;
        this.relayPort = relayPort;
        this.anonKey = anonKey;
    }

    public static void main(String[] args) {
        int port = 54330, relayPort = 54331;
        String key = System.getProperty("standin.anonKey", "local-anon-key");
        Long lifetime = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--relay-port": relayPort = Integer.parseInt(args[i + 1]); break;
                case "--anon-key": key = args[i + 1]; break;
                case "--token-lifetime": lifetime = Long.parseLong(args[i + 1]); break;
                default: System.err.println("Unknown option " + args[i]);
            }
        }
        Backend b = new Backend(port, relayPort, key);
        if (lifetime != null) b.store.tokenLifetimeSeconds = lifetime;
        b.startServers();
        System.out.println("[Backend] HTTP on " + b.baseUrl() + " (apikey \"" + key + "\", tokens last "
                + b.store.tokenLifetimeSeconds + " s), relay port " + relayPort + ". Ctrl+C stops it.");
    }

    /** Starts a backend on the given loopback ports (for tests); the anon key is system property standin.anonKey or "local-anon-key". */
    public static Backend start(int httpPort, int relayPort) {
        Backend b = new Backend(httpPort, relayPort, System.getProperty("standin.anonKey", "local-anon-key"));
        b.startServers();
        return b;
    }

    private void startServers() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("[Backend] cannot listen on port " + httpPort, e);
        }
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "Backend-HTTP"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/auth/v1/", new AuthApi(this));
        http.createContext("/rest/v1/", new RestApi(this));
        http.start();
        Relay r = new Relay(store, relayPort);
        r.start();
        relay = r;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        if (relay != null) {
            try { ((Relay) relay).stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        relay = null;
    }

    public String baseUrl() { return "http://127.0.0.1:" + (http != null ? http.getAddress().getPort() : httpPort); }

    void mail(String to, String text) {
        mails.add(to + ": " + text);
        System.out.println("[Backend] Mail to " + to + ": " + text);
    }

    boolean apiKeyOk(HttpExchange ex) {
        return anonKey.equals(ex.getRequestHeaders().getFirst("apikey"));
    }

    JsonObject noApiKey() {
        JsonObject o = new JsonObject();
        o.addProperty("message", "No API key found in request or the key is not valid");
        return o;
    }
}
