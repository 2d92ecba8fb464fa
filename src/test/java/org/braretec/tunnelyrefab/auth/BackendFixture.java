package org.braretec.tunnelyrefab.auth;

import standin.backend.Backend;
import standin.host.Console;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the backend stand-in on a free loopback port and points this JVM's TunnelConfig at it. */
final class BackendFixture {
    static final String PASSWORD = "secret1";
    private static final HttpClient BROWSER = HttpClient.newHttpClient();
    private static Backend backend;

    private BackendFixture() {}

    /**
     * This is idempotent: every test class gets the same backend and ports. It is synchronized so
     * two classes starting together do not start two backends.
     */
    static synchronized Backend start() throws Exception {
        if (backend != null) return backend;
        Path dir = Files.createTempDirectory("tunnely-auth-test");
        // The config written below goes into this temporary directory.
        System.setProperty("standin.gameDir", dir.toString());
        int port = freePort(), relayPort = freePort();
        Files.createDirectories(dir.resolve("config"));
        // Both the REST base and the relay point at the loopback ports picked above, and
        // Backend.start binds those same ports.
        Files.writeString(dir.resolve("config/tunnelyrefab.json"), "{\"supabaseUrl\":\"http://127.0.0.1:" + port
                + "\",\"supabaseAnonKey\":\"local-anon-key\",\"relayServerUrl\":\"ws://127.0.0.1:" + relayPort + "\"}");
        backend = Backend.start(port, relayPort);
        return backend;
    }

    /**
     * Port 0 lets the OS pick. The socket closes before returning so the caller can bind the port.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** What a browser gets for GET url (redirects not followed; the Location is returned for a 302). */
    static String open(String url) throws Exception {
        // A client from HttpClient.newHttpClient never follows redirects, which is why a 302 can
        // be seen here.
        HttpResponse<String> r = BROWSER.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        // A 302 with no Location header gives "".
        return r.statusCode() == 302 ? r.headers().firstValue("Location").orElse("") : r.body();
    }

    /** Submits a form as a browser does. */
    static String submit(String url, String form) throws Exception {
        HttpResponse<String> r = BROWSER.send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        return r.statusCode() == 302 ? r.headers().firstValue("Location").orElse("") : r.body();
    }

    /** The link in the newest mail printed for this address. */
    static String mailedLink(String email) {
        List<String> mails = backend.mails;
        // The scan runs newest first, so a later mail to the same address wins over an earlier
        // one.
        for (int i = mails.size() - 1; i >= 0; i--) {
            // The link runs up to the first whitespace.
            Matcher m = Pattern.compile("(http://\\S+)").matcher(mails.get(i));
            // Mails are lines of the form "address: text". A mail without a link is skipped.
            if (mails.get(i).startsWith(email + ":") && m.find()) return m.group(1);
        }
        throw new AssertionError("no mail to " + email);
    }

    /** Registers, confirms through the mailed link, signs in and picks a username; returns the user id. */
    static String account(String email, String username) throws Exception {
        SupabaseClient client = new SupabaseClient();
        // The sign-up name is always "Player". The real username is set by createOrUpdateProfile
        // below.
        assertTrue(client.signUp(email, PASSWORD, "Player").success);
        open(mailedLink(email));
        SupabaseClient.AuthResult signIn = client.signInWithPassword(email, PASSWORD);
        assertTrue(signIn.success, signIn.error);
        // This leaves the JVM signed in as the new account.
        assertTrue(client.createOrUpdateProfile(signIn.userId, username, ""));
        return signIn.userId;
    }

    /** Switches this JVM's session to another account. */
    static SupabaseClient as(String email) {
        SupabaseClient client = new SupabaseClient();
        assertTrue(client.signInWithPassword(email, PASSWORD).success);
        return client;
    }

    /** Waits up to 10 s for the console's screen to show the text. */
    static void waitShown(Console console, String text) throws InterruptedException {
        // Polls every 50 ms and fails the test once 10 s pass without the text appearing.
        for (long end = System.currentTimeMillis() + 10_000; !console.run("show").contains(text); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + text);
        }
    }
}
