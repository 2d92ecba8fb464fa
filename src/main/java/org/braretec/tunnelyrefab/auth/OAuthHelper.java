/*
 * Runs one browser sign-in at a time and reports its outcome through a CompletableFuture of
 * OAuthResult. startMicrosoftOAuth puts a new Flow in the static active slot and ends any earlier
 * one. It then binds the loopback listener, schedules the timeout and builds the authorize URL.
 * handleCallback turns the redirect's query into a result and answers the browser. Flow.finish is
 * the one completion path for success, failure, replacement and timeout, and only its first call
 * has any effect. A code result carries the verifier and redirect URI that
 * SupabaseClient.exchangeCodeForToken takes.
 */
package org.braretec.tunnelyrefab.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.braretec.tunnelyrefab.config.TunnelConfig;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Microsoft sign-in through the backend's authorize page with PKCE: makes a verifier and its
 * S256 challenge, listens on the loopback callback, opens the browser, and completes with the
 * code the callback brings (or its error). The listener is closed afterwards or after a timeout.
 */
public class OAuthHelper {
    /**
     * Fixed, so REDIRECT_URI is a constant; if the port is busy, the sign-in fails rather than
     * moving to another port.
     */
    public static final int CALLBACK_PORT = 54321;
    public static final String CALLBACK_PATH = "/auth/callback";
    /**
     * Sent as redirect_to and copied into every successful result.
     */
    public static final String REDIRECT_URI = "http://127.0.0.1:" + CALLBACK_PORT + CALLBACK_PATH;
    /**
     * Counted from when the listener starts. The timer still fires after success, but finish then
     * does nothing.
     */
    private static final long TIMEOUT_MINUTES = 5;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A failure has success false and only error set. A success has token set, and isAuthCode
     * tells whether token is a code to exchange (codeVerifier is then set) or an id or access
     * token.
     */
    public static class OAuthResult {
        public boolean success;
        public String error;
        public boolean isAuthCode;
        public String token;
        public String redirectUri;
        public String codeVerifier;
    }

    /** A random verifier of 43 URL-safe characters (RFC 7636). */
    static String newCodeVerifier() {
        // 32 bytes are 256 bits; at 6 bits per base64url character that is 42.67, rounded up to 43
        // characters with no '=' padding.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** BASE64URL(SHA-256(verifier)), without padding. */
    static String challengeFor(String verifier) {
        try {
            // US_ASCII is enough because the verifier holds only base64url characters. The 32-byte
            // digest also encodes to 43 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sign-in waiting for its callback, if any; a new one replaces it (the port is needed again). */
    private static Flow active;

    /** One sign-in: its listener and its future; finish() closes the listener before completing. */
    private static final class Flow {
        /**
         * Completed once, by finish; the callback, the timeout and a replacing sign-in all go
         * through it.
         */
        final CompletableFuture<OAuthResult> future = new CompletableFuture<>();
        /**
         * Stays null if binding fails; finish allows that.
         */
        HttpServer server;

        /**
         * Locking the flow keeps a racing timeout and callback from both stopping the server. The
         * isDone check turns every later call into a no-op.
         */
        synchronized void finish(OAuthResult result) {
            if (future.isDone()) return;
            if (server != null) {
                server.stop(0);
                System.out.println("[Tunnely OAuth] Callback listener closed");
            }
            // The slot is cleared only while it still points at this flow, so finishing a replaced
            // flow never drops its successor. The class lock is only ever taken inside the flow
            // lock here, never the other way round.
            synchronized (OAuthHelper.class) {
                if (active == this) active = null;
            }
            // Completed after the listener stops, so whoever waits on the future finds the port
            // already free.
            future.complete(result);
        }
    }

    /**
     * Returns at once. The future completes on the callback, the timeout or a later sign-in, or
     * straight away when the port cannot be bound.
     */
    public CompletableFuture<OAuthResult> startMicrosoftOAuth() {
        Flow flow = new Flow();
        Flow previous;
        // The swap happens under the class lock, and the old flow is finished outside it, because
        // finish takes the flow lock and then the class lock.
        synchronized (OAuthHelper.class) {
            previous = active;
            active = flow;
        }
        // Stopping the earlier flow's server frees port 54321 before this flow binds it.
        if (previous != null) previous.finish(failure("Replaced by a new sign-in"));
        String verifier = newCodeVerifier();
        try {
            // A backlog of 0 leaves the queue length to the system default.
            flow.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), CALLBACK_PORT), 0);
        } catch (Exception e) {
            System.out.println("[Tunnely OAuth] Cannot listen on " + REDIRECT_URI + ": " + e.getMessage());
            flow.finish(failure("Cannot listen on port " + CALLBACK_PORT + " for the sign-in callback (" + e.getMessage() + ")"));
            return flow.future;
        }
        // The verifier is captured so a code result can carry it; only its challenge goes into the
        // URL.
        flow.server.createContext(CALLBACK_PATH, exchange -> handleCallback(exchange, verifier, flow));
        flow.server.start();
        CompletableFuture.delayedExecutor(TIMEOUT_MINUTES, TimeUnit.MINUTES)
                .execute(() -> flow.finish(failure("Sign-in timed out after " + TIMEOUT_MINUTES + " minutes")));

        String base = TunnelConfig.getInstance().getSupabaseUrl();
        // Dropping one trailing slash avoids a double slash before /auth.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String url = base + "/auth/v1/authorize?provider=azure"
                + "&redirect_to=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8)
                + "&code_challenge=" + challengeFor(verifier)
                + "&code_challenge_method=s256";
        System.out.println("[Tunnely OAuth] Opening browser for Microsoft sign-in: " + url);
        try {
            // If no browser opens, the logged URL lets the user open it by hand, and the flow
            // keeps waiting either way.
            net.minecraft.class_156.method_668().method_670(url);
        } catch (RuntimeException e) {
            System.out.println("[Tunnely OAuth] Could not open the browser: " + e.getMessage() + "; open " + url);
        }
        return flow.future;
    }

    /**
     * Runs on the listener's thread for each request to the callback path.
     */
    private static void handleCallback(HttpExchange exchange, String verifier, Flow flow) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            // Pairs with no '=' or an empty name are skipped, and a repeated name keeps its last
            // value.
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        OAuthResult result;
        // A code wins over tokens when both arrive; among tokens, id_token wins over access_token.
        if (query.containsKey("code")) {
            result = new OAuthResult();
            result.success = true;
            result.isAuthCode = true;
            result.token = query.get("code");
            result.codeVerifier = verifier;
            result.redirectUri = REDIRECT_URI;
        } else if (query.containsKey("id_token") || query.containsKey("access_token")) {
            result = new OAuthResult();
            result.success = true;
            result.token = query.containsKey("id_token") ? query.get("id_token") : query.get("access_token");
            result.redirectUri = REDIRECT_URI;
        } else {
            // error_description is preferred, then error, then a fixed message.
            String error = query.getOrDefault("error_description", query.getOrDefault("error", "No code in the callback"));
            result = failure(error);
        }
        String page = result.success
                ? "<h2>Signed in</h2><p>You can close this window and return to Minecraft.</p>"
                : "<h2>Sign-in failed</h2><p>" + result.error.replace("<", "&lt;") + "</p>";
        try {
            byte[] body = ("<!doctype html><html><body style=\"font-family:sans-serif\">" + page + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length is known up front, so the body goes out with a Content-Length rather than
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            System.out.println("[Tunnely OAuth] Could not answer the callback: " + e.getMessage());
        } finally {
            exchange.close();
        }
        System.out.println("[Tunnely OAuth] Callback received: " + (result.success ? "signed in" : result.error));
        // Stop the listener (then complete) once this page has gone out, off the listener's own thread.
        CompletableFuture.runAsync(() -> flow.finish(result));
    }

    /**
     * Every failure path builds its result here: success stays false and all fields but error stay
     * null.
     */
    private static OAuthResult failure(String error) {
        OAuthResult r = new OAuthResult();
        r.error = error;
        return r;
    }
}
