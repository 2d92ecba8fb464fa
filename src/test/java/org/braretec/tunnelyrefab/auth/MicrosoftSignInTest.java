/*
 * Drives the browser sign-in end to end against the backend fixture started once for the class.
 * browserSignIn starts the flow and reads the authorize URL handed to class_156. It then posts the
 * sign-in form, opens the returned callback and waits on the flow's future. The tests pass the
 * resulting code, redirect URI and verifier to SupabaseClient.exchangeCodeForToken and check
 * one-time use of a code, the verifier binding and the cancel path.
 */
package org.braretec.tunnelyrefab.auth;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import net.minecraft.class_156;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.braretec.tunnelyrefab.auth.BackendFixture.*;
import static org.junit.jupiter.api.Assertions.*;

/** Browser sign-in with PKCE through the loopback callback, as LoginScreen drives it. */
class MicrosoftSignInTest {
    @BeforeAll
    static void up() throws Exception { start(); }

    /** Starts the flow, then plays the browser: opens the authorize URL the game was asked to open and submits the page with this address (or cancels). */
    private static OAuthHelper.OAuthResult browserSignIn(String email) throws Exception {
        // The future is awaited only after the callback URL has been opened below, so starting the
        // flow never blocks the browser steps that follow.
        CompletableFuture<OAuthHelper.OAuthResult> future = new OAuthHelper().startMicrosoftOAuth();
        String authorize = class_156.standinLastOpenedUrl(); // what the game opened in the browser
        assertTrue(authorize.contains("code_challenge_method=s256"), authorize);
        assertTrue(open(authorize).contains("name=\"email\""), "the sign-in page asks for the address");

        StringBuilder form = new StringBuilder(email == null ? "action=cancel" : "action=signin&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
        form.append('&').append(URI.create(authorize).getRawQuery());
        // The post goes to the authorize URL cut at its first '?', and the reply is treated as the
        // redirect a browser would follow.
        String callback = submit(authorize.substring(0, authorize.indexOf('?')), form.toString());
        assertTrue(callback.startsWith(OAuthHelper.REDIRECT_URI), callback);
        open(callback);
        // The 10 second bound keeps a callback that never arrives from hanging the test; get then
        // throws TimeoutException.
        return future.get(10, TimeUnit.SECONDS);
    }

    @Test
    void signInWithMicrosoftThroughLoopbackCallback() throws Exception {
        OAuthHelper.OAuthResult result = browserSignIn("mc@outlook.test");
        assertTrue(result.success, result.error);
        assertTrue(result.isAuthCode);
        assertEquals("http://127.0.0.1:54321/auth/callback", result.redirectUri);

        // The code is exchanged with the verifier made when the flow started, which PKCE checks
        // against the challenge sent in the authorize URL.
        SupabaseClient.AuthResult auth = new SupabaseClient().exchangeCodeForToken(result.token, result.redirectUri, result.codeVerifier);
        assertTrue(auth.success, auth.error);
        assertEquals(auth.userId, TunnelConfig.getInstance().getSupabaseUserId());
        assertFalse(new SupabaseClient().needsLogin());
        // Repeating the identical exchange must fail, so a used code yields no second session.
        assertFalse(new SupabaseClient().exchangeCodeForToken(result.token, result.redirectUri, result.codeVerifier).success,
                "a code is good for one exchange");

        // A null address makes browserSignIn post action=cancel, which must reach the caller as a
        // failed result with exactly this message.
        OAuthHelper.OAuthResult cancelled = browserSignIn(null);
        assertFalse(cancelled.success);
        assertEquals("The user cancelled the sign-in", cancelled.error);
    }

    @Test
    void codeWithAnotherVerifierIsRefused() throws Exception {
        OAuthHelper.OAuthResult result = browserSignIn("pkce@outlook.test");
        assertTrue(result.success, result.error);
        // A freshly generated verifier does not match the challenge sent at the start, so the
        // exchange is refused even though the code itself is valid.
        SupabaseClient.AuthResult stolen = new SupabaseClient().exchangeCodeForToken(result.token, result.redirectUri,
                OAuthHelper.newCodeVerifier());
        assertFalse(stolen.success);
        assertTrue(stolen.error.contains("code verifier"), stolen.error);
    }
}
