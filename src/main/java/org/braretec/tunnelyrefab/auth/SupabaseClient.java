package org.braretec.tunnelyrefab.auth;

import com.google.gson.JsonObject;

public class SupabaseClient {
    private static final String PENDING = "pending: Accounts, profiles and friends: SupabaseClient, OAuthHelper and the backend stand-in";

    public static class AuthResult { public boolean success; public String userId; public String error; }
    public static class ServerListResult { public boolean success; public String data; public String error; }
    public static class InviteListResult { public boolean success; public String data; public String error; }
    public static class FriendListResult { public boolean success; public String data; public String error; }
    public static class MessagesResult { public boolean success; public String data; public String error; }

    public SupabaseClient() {}

    public AuthResult signUp(String email, String password, String minecraftName) { throw new UnsupportedOperationException(PENDING); }
    public AuthResult signInWithPassword(String email, String password) { throw new UnsupportedOperationException(PENDING); }
    public String getAccessToken() { throw new UnsupportedOperationException(PENDING); }
    public boolean needsLogin() { throw new UnsupportedOperationException(PENDING); }
    public JsonObject getOwnProfile() { throw new UnsupportedOperationException(PENDING); }
    public ServerListResult getFriendServers() { throw new UnsupportedOperationException(PENDING); }
    public ServerListResult getPublicServers() { throw new UnsupportedOperationException(PENDING); }
    public InviteListResult getPendingInvites() { throw new UnsupportedOperationException(PENDING); }
    public boolean acceptInvite(String inviteId) { throw new UnsupportedOperationException(PENDING); }
    public boolean declineInvite(String inviteId) { throw new UnsupportedOperationException(PENDING); }
    public FriendListResult getFriends() { throw new UnsupportedOperationException(PENDING); }
    public FriendListResult getPendingFriendRequests() { throw new UnsupportedOperationException(PENDING); }
    public FriendListResult getOutgoingFriendRequests() { throw new UnsupportedOperationException(PENDING); }
    public boolean sendFriendRequestByUsername(String username) { throw new UnsupportedOperationException(PENDING); }
    public boolean removeFriend(String friendshipId) { throw new UnsupportedOperationException(PENDING); }
    public boolean acceptFriendRequest(String requestId) { throw new UnsupportedOperationException(PENDING); }
    public boolean rejectFriendRequest(String requestId) { throw new UnsupportedOperationException(PENDING); }
    public boolean cancelFriendRequest(String requestId) { throw new UnsupportedOperationException(PENDING); }
    public boolean sendInvite(String serverId, String friendEmail) { throw new UnsupportedOperationException(PENDING); }
    public MessagesResult getMessages(String friendId, int limit) { throw new UnsupportedOperationException(PENDING); }
    public MessagesResult getUnreadMessages() { throw new UnsupportedOperationException(PENDING); }
    public String sendMessage(String recipientId, String content) { throw new UnsupportedOperationException(PENDING); }
    public boolean markMessageAsRead(String messageId) { throw new UnsupportedOperationException(PENDING); }
    public AuthResult exchangeCodeForToken(String code, String redirectUri, String codeVerifier) { throw new UnsupportedOperationException(PENDING); }
    public AuthResult signInWithOAuth(String token) { throw new UnsupportedOperationException(PENDING); }
    public boolean recordTosAcceptance(String tosVersion) { throw new UnsupportedOperationException(PENDING); }
    public boolean requestPasswordReset(String email) { throw new UnsupportedOperationException(PENDING); }
    public boolean isUsernameAvailable(String username) { throw new UnsupportedOperationException(PENDING); }
    public boolean createOrUpdateProfile(String userId, String username, String minecraftUuid) { throw new UnsupportedOperationException(PENDING); }
    public String createServer(JsonObject row) { throw new UnsupportedOperationException(PENDING); }
    public boolean updateServer(String serverId, JsonObject fields) { throw new UnsupportedOperationException(PENDING); }
    public boolean deleteServer(String serverId) { throw new UnsupportedOperationException(PENDING); }
    public boolean publishPublicKey(String publicKey) { throw new UnsupportedOperationException(PENDING); }
    public String getPublicKey(String userId) { throw new UnsupportedOperationException(PENDING); }
    public boolean updateLastSeen() { throw new UnsupportedOperationException(PENDING); }
}
