/*
 * Exercises SupabaseClient's account flows against the shared local backend from BackendFixture,
 * checking both return values and what ends up in TunnelConfig. Mails are read back through
 * mailedLink, and their links are opened the way a browser would.
 */
package org.braretec.tunnelyrefab.auth;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.backend.Backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.braretec.tunnelyrefab.auth.BackendFixture.*;
import static org.junit.jupiter.api.Assertions.*;

/** Register, confirm, sign in; password reset; token expiry and refresh. */
class AccountTest {
    static Backend backend;

    /**
     * start returns the same backend for every test class in the JVM, so accounts and settings
     * persist across tests.
     */
    @BeforeAll
    static void up() throws Exception { backend = start(); }

    @Test
    void registerConfirmAndSignIn() throws Exception {
        TunnelConfig.getInstance().setUserJwtToken(""); // signed out, as Settings' logout leaves it
        SupabaseClient client = new SupabaseClient();
        SupabaseClient.AuthResult reg = client.signUp("reg@test.dev", PASSWORD, "Player");
        assertTrue(reg.success, reg.error);
        assertTrue(new SupabaseClient().needsLogin(), "sign-up alone makes no session");

        SupabaseClient.AuthResult early = client.signInWithPassword("reg@test.dev", PASSWORD);
        assertFalse(early.success);
        // Signing in before the mailed link is opened fails with exactly this error text.
        assertEquals("Email not confirmed", early.error);

        // Opening the mailed link confirms the address, and the page text must say so.
        assertTrue(open(mailedLink("reg@test.dev")).contains("confirmed"));
        assertEquals("Invalid login credentials", client.signInWithPassword("reg@test.dev", "wrong-one").error);
        SupabaseClient.AuthResult ok = client.signInWithPassword("reg@test.dev", PASSWORD);
        assertTrue(ok.success, ok.error);

        TunnelConfig config = TunnelConfig.getInstance();
        assertEquals(ok.userId, config.getSupabaseUserId());
        assertTrue(config.isAuthenticated());
        assertFalse(new SupabaseClient().needsLogin());
        assertFalse(new SupabaseClient().getOwnProfile().has("minecraft_name"), "no username chosen yet");
    }

    @Test
    void passwordResetThroughMailedForm() throws Exception {
        account("reset@test.dev", "Resetter");
        assertTrue(new SupabaseClient().requestPasswordReset("reset@test.dev"));
        String link = mailedLink("reset@test.dev");
        Matcher token = Pattern.compile("name=\"token\" value=\"([^\"]+)\"").matcher(open(link));
        assertTrue(token.find(), "the link shows the new-password form");
        // Posts the form to the link without its query string, with the token taken from the page
        // and URL-encoded.
        String done = submit(link.substring(0, link.indexOf('?')),
                "token=" + URLEncoder.encode(token.group(1), StandardCharsets.UTF_8) + "&password=better-secret");
        assertTrue(done.contains("Password changed"), done);

        // After the reset the old password fails and the new one works.
        assertFalse(new SupabaseClient().signInWithPassword("reset@test.dev", PASSWORD).success);
        assertTrue(new SupabaseClient().signInWithPassword("reset@test.dev", "better-secret").success);
        assertTrue(open(link).contains("expired"), "a reset link works once");
    }

    @Test
    void expiredTokenIsRefreshedAndUnrefreshableOneNeedsLogin() throws Exception {
        account("expiry@test.dev", "Expiring");
        // One-second tokens let the test watch expiry; the finally block restores 3600 so other
        // tests on the shared backend get normal tokens.
        backend.store.tokenLifetimeSeconds = 1;
        try {
            SupabaseClient client = as("expiry@test.dev");
            TunnelConfig config = TunnelConfig.getInstance();
            String first = config.getUserJwtToken();
            // 1.6 s is past the 1 s lifetime, so the stored token is invalid when getOwnProfile
            // runs and must be refreshed first.
            Thread.sleep(1600);
            assertNull(backend.store.userIdForToken(first), "the old token has expired");
            assertEquals("Expiring", client.getOwnProfile().get("minecraft_name").getAsString());
            assertNotEquals(first, config.getUserJwtToken(), "refreshed");
            assertFalse(client.needsLogin());

            // The refreshed token expires too, and a bad refresh token means no refresh can
            // succeed, so the client must report needsLogin and return no profile.
            Thread.sleep(1600);
            config.setRefreshToken("revoked");
            assertTrue(client.needsLogin());
            assertNull(client.getOwnProfile());
        } finally {
            backend.store.tokenLifetimeSeconds = 3600;
        }
    }
}
