package org.braretec.tunnelyrefab.auth;

import java.util.concurrent.CompletableFuture;

public class OAuthHelper {
    public static class OAuthResult {
        public boolean success;
        public String error;
        public boolean isAuthCode;
        public String token;
        public String redirectUri;
        public String codeVerifier;
    }

    public CompletableFuture<OAuthResult> startMicrosoftOAuth() {
        throw new UnsupportedOperationException("pending: Accounts, profiles and friends: SupabaseClient, OAuthHelper and the backend stand-in");
    }
}
