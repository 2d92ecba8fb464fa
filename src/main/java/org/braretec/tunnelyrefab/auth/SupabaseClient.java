/*
 * Sends every backend call through send, which builds and runs one HTTP request and turns any
 * exception into a status-0 Reply. asUser adds the stored access token, with one refresh and retry
 * on a 401, and rpc posts to a named function through it. The public methods then read the Reply:
 * list copies the rows into a ListResult as JSON text, while session and storeSession turn auth
 * answers into an AuthResult and write the tokens to TunnelConfig. REFRESH_LOCK serialises
 * refreshes, so threads that all hit the same expired token lead to one token exchange.
 */
package org.braretec.tunnelyrefab.auth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.braretec.tunnelyrefab.config.TunnelConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/**
 * Talks to the backend: its auth service under /auth/v1/ and its tables and functions under
 * /rest/v1/. Every request carries the public API key; table requests also carry the user's
 * access token, refreshed when it has expired. The session lives in TunnelConfig, so instances
 * are cheap and interchangeable. No member throws: failures become failed results, false or null.
 */
public class SupabaseClient {
    /**
     * Shared by every instance; redirects are not followed, so a 3xx comes back as a non-ok Reply.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private static final Gson GSON = new Gson();
    private static final Object REFRESH_LOCK = new Object();
    /**
     * Six fractional digits and a numeric offset, the same shape markOffline writes out by hand.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC);

    public static class AuthResult { public boolean success; public String userId; public String error; }
    /** Rows as JSON-array text in {@code data}, or the backend's error. */
    public static class ListResult { public boolean success; public String data; public String error; }
    /**
     * These subtypes only tag what the rows hold; they add no fields.
     */
    public static class ServerListResult extends ListResult {}
    public static class InviteListResult extends ListResult {}
    public static class FriendListResult extends ListResult {}
    public static class MessagesResult extends ListResult {}

    /** One HTTP answer; status 0 means the request never got an answer. */
    private static class Reply {
        /**
         * send leaves this at 0 and puts its own message in body when no answer came.
         */
        int status;
        String body = "";
        boolean ok() { return status >= 200 && status < 300; }
        JsonElement json() {
            try {
                // A blank or non-JSON body gives null instead of throwing.
                return body.isBlank() ? null : JsonParser.parseString(body);
            } catch (RuntimeException e) {
                return null;
            }
        }
        JsonArray rows() {
            JsonElement e = json();
            // Anything other than an array, including an error object, reads as no rows. Callers
            // that check isEmpty therefore treat an error as "nothing matched".
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }
        /** The backend's own error text, whichever field it came in. */
        String error() {
            // With no answer, body holds send's own message, which is not JSON.
            if (status == 0) return body;
            JsonElement e = json();
            if (e != null && e.isJsonObject()) {
                // Keys are tried in this order and the first string value wins, so
                // {"msg":"x","error":"y"} gives x.
                for (String key : new String[]{"msg", "error_description", "message", "error"}) {
                    JsonElement v = e.getAsJsonObject().get(key);
                    if (v != null && v.isJsonPrimitive()) return v.getAsString();
                }
            }
            // An empty 500 answer becomes "HTTP 500".
            return body.isBlank() ? "HTTP " + status : body;
        }
    }

    public SupabaseClient() {}

    /**
     * Looked up on every call, so after TunnelConfig.load replaces the instance, the new values
     * apply at once.
     */
    private TunnelConfig config() { return TunnelConfig.getInstance(); }

    // ------------------------------------------------------------------ HTTP

    private Reply send(String method, String path, JsonElement body, String prefer, String bearer) {
        // A null bearer sends only the apikey header; the sign-in, refresh and recover calls use
        // it that way.
        Reply reply = new Reply();
        try {
            String base = config().getSupabaseUrl();
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            // Content-Type is JSON even on GET and DELETE, and a null body becomes noBody.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                    .timeout(Duration.ofSeconds(15))
                    .header("apikey", config().getSupabaseAnonKey())
                    .header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
            if (bearer != null) b.header("Authorization", "Bearer " + bearer);
            if (prefer != null) b.header("Prefer", prefer);
            // Synchronous: blocks the calling thread until the answer arrives or a timeout ends
            // it.
            HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
            reply.status = r.statusCode();
            reply.body = r.body() == null ? "" : r.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees it; status stays 0.
            Thread.currentThread().interrupt();
            reply.body = "Interrupted";
        } catch (Exception e) {
            System.out.println("[Tunnely Supabase] " + method + " " + path + " failed: " + e);
            // Falls back to the exception's class name when it has no message.
            reply.body = "Cannot reach the server: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        return reply;
    }

    /** A request as the signed-in user; an expired or refused token is refreshed once and the request retried. */
    private Reply asUser(String method, String path, JsonElement body, String prefer) {
        // getAccessToken may already refresh an expired token here, before any request is made.
        String token = getAccessToken();
        if (token == null) {
            Reply r = new Reply();
            // A made-up 401 with a JSON message, so error() reports "Not signed in" just as it
            // would a backend refusal.
            r.status = 401;
            r.body = "{\"message\":\"Not signed in\"}";
            return r;
        }
        Reply r = send(method, path, body, prefer, token);
        // Retried only once, and only on 401. refreshSession(token) returns true without a new
        // exchange when another thread has already replaced this token, and the retry reads the
        // token from config again.
        if (r.status == 401 && refreshSession(token)) {
            r = send(method, path, body, prefer, config().getUserJwtToken());
        }
        // Logs only the part of the path before '?'.
        if (!r.ok()) System.out.println("[Tunnely Supabase] " + method + " " + path.split("\\?")[0] + ": " + r.error());
        return r;
    }

    private Reply rpc(String function, JsonObject args) {
        // The arguments go as the JSON body, and the reply holds whatever the function returns.
        return asUser("POST", "/rest/v1/rpc/" + function, args, null);
    }

    private static String enc(String value) {
        // null encodes as empty, so a missing id gives a filter such as "id=eq." instead of a
        // NullPointerException.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static JsonObject args(String... pairs) {
        JsonObject o = new JsonObject();
        // Pairs are key then value, and an odd trailing key is dropped: args("a","1","b") gives
        // {"a":"1"}.
        for (int i = 0; i + 1 < pairs.length; i += 2) o.addProperty(pairs[i], pairs[i + 1]);
        return o;
    }

    private String me() {
        // Empty rather than null when signed out, so it can go straight into filters and rows.
        String id = config().getSupabaseUserId();
        return id == null ? "" : id;
    }

    static String now() {
        // Truncated to microseconds to match the pattern's six fraction digits.
        return TIMESTAMP.format(Instant.now().truncatedTo(ChronoUnit.MICROS));
    }

    /** Drops JSON nulls (also nested), so the screens' has() checks mean "has a value". */
    private static JsonElement withoutNulls(JsonElement e) {
        if (e == null) return null;
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                // Keys with JSON null values are left out. Nulls inside arrays stay, because the
                // array branch only recurses into them.
                if (!m.getValue().isJsonNull()) out.add(m.getKey(), withoutNulls(m.getValue()));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) out.add(withoutNulls(x));
            return out;
        }
        return e;
    }

    // ------------------------------------------------------------------ session

    private AuthResult session(Reply r) {
        // Shared by every sign-in and sign-up answer.
        AuthResult result = new AuthResult();
        JsonElement json = r.json();
        if (!r.ok() || json == null || !json.isJsonObject()) {
            result.error = r.error();
            return result;
        }
        JsonObject o = json.getAsJsonObject();
        // With no "user" object, the top level is read as the user, so both a session answer and a
        // bare user object yield an id.
        JsonObject user = o.has("user") && o.get("user").isJsonObject() ? o.getAsJsonObject("user") : o;
        result.userId = user.has("id") ? user.get("id").getAsString() : null;
        // With no access_token nothing is stored. The result is still a success with only userId
        // set, and the saved session stays as it was.
        if (o.has("access_token")) {
            storeSession(o);
        }
        result.success = true;
        return result;
    }

    private void storeSession(JsonObject o) {
        TunnelConfig c = config();
        // expires_at wins, then now plus expires_in, then one hour: expires_in 3600 at epoch
        // second 1000 gives 4600.
        long expiresAt = o.has("expires_at") ? o.get("expires_at").getAsLong()
                : Instant.now().getEpochSecond() + (o.has("expires_in") ? o.get("expires_in").getAsLong() : 3600);
        // A missing refresh token is stored as empty, which makes later refreshes return false.
        c.setRefreshToken(o.has("refresh_token") ? o.get("refresh_token").getAsString() : "");
        c.setTokenExpiresAt(expiresAt);
        if (o.has("user") && o.get("user").isJsonObject()) {
            // The user id changes only when the answer has a user object; otherwise the stored id
            // is kept.
            c.setSupabaseUserId(o.getAsJsonObject("user").get("id").getAsString());
        }
        // Each setter already saves, so the file is written once per field and again by save().
        c.setUserJwtToken(o.get("access_token").getAsString());
        c.save();
    }

    /** Trades the refresh token for a new session, unless another thread already replaced {@code staleToken}. */
    private boolean refreshSession(String staleToken) {
        // One refresh at a time; a thread that waited here then sees the token the first one
        // stored.
        synchronized (REFRESH_LOCK) {
            TunnelConfig c = config();
            String current = c.getUserJwtToken();
            // A stored token that differs from the refused one and has not expired means another
            // thread already refreshed, so the caller just retries with it.
            if (current != null && !current.isEmpty() && !current.equals(staleToken)
                    && Instant.now().getEpochSecond() < c.getTokenExpiresAt()) {
                return true;
            }
            String refresh = c.getRefreshToken();
            if (refresh == null || refresh.isEmpty()) return false;
            // Auth endpoint, so no bearer is sent.
            Reply r = send("POST", "/auth/v1/token?grant_type=refresh_token", args("refresh_token", refresh), null, null);
            if (!r.ok()) {
                System.out.println("[Tunnely Supabase] Session refresh failed: " + r.error());
                return false;
            }
            storeSession(r.json().getAsJsonObject());
            System.out.println("[Tunnely Supabase] Session refreshed");
            return true;
        }
    }

    public AuthResult signUp(String email, String password, String minecraftName) {
        JsonObject body = args("email", email, "password", password);
        // minecraft_name goes as user metadata under "data".
        body.add("data", args("minecraft_name", minecraftName));
        AuthResult r = session(send("POST", "/auth/v1/signup", body, null, null));
        System.out.println("[Tunnely Supabase] Sign-up " + (r.success ? "done; confirmation mail sent" : "failed: " + r.error));
        return r;
    }

    public AuthResult signInWithPassword(String email, String password) {
        AuthResult r = session(send("POST", "/auth/v1/token?grant_type=password", args("email", email, "password", password), null, null));
        System.out.println("[Tunnely Supabase] Password sign-in " + (r.success ? "done" : "failed: " + r.error));
        return r;
    }

    public AuthResult exchangeCodeForToken(String code, String redirectUri, String codeVerifier) {
        // The verifier must be the one whose challenge went into the authorize URL; redirect_to is
        // sent along with it.
        JsonObject body = args("auth_code", code, "code_verifier", codeVerifier, "redirect_to", redirectUri);
        AuthResult r = session(send("POST", "/auth/v1/token?grant_type=pkce", body, null, null));
        System.out.println("[Tunnely Supabase] Code exchange " + (r.success ? "done" : "failed: " + r.error));
        return r;
    }

    public AuthResult signInWithOAuth(String token) {
        // For the id token a callback brings instead of a code.
        AuthResult r = session(send("POST", "/auth/v1/token?grant_type=id_token", args("provider", "azure", "id_token", token), null, null));
        System.out.println("[Tunnely Supabase] Token sign-in " + (r.success ? "done" : "failed: " + r.error));
        return r;
    }

    /** A valid access token (refreshed when expired), or null when signed out or the refresh fails. */
    public String getAccessToken() {
        TunnelConfig c = config();
        String token = c.getUserJwtToken();
        if (token == null || token.isEmpty()) return null;
        // Judged only by the stored expiry; a token the server refuses earlier is handled by
        // asUser's retry.
        if (Instant.now().getEpochSecond() < c.getTokenExpiresAt()) return token;
        // Gives null rather than the stale token when the refresh fails.
        return refreshSession(token) ? c.getUserJwtToken() : null;
    }

    /** True when there is no session, or it has expired or been refused and cannot be refreshed. */
    public boolean needsLogin() {
        if (getAccessToken() == null) return true;
        // asUser has already tried one refresh on a 401, so a 401 that reaches the next lines
        // means the session cannot be recovered.
        Reply r = asUser("GET", "/auth/v1/user", null, null);
        if (r.status == 0) return false; // offline: keep the session
        // Other failures, such as a 500, do not force a new login.
        return r.status == 401 || r.status == 403;
    }

    public boolean requestPasswordReset(String email) {
        Reply r = send("POST", "/auth/v1/recover", args("email", email), null, null);
        if (!r.ok()) System.out.println("[Tunnely Supabase] Password reset failed: " + r.error());
        return r.ok();
    }

    // ------------------------------------------------------------------ profile and terms

    public JsonObject getOwnProfile() {
        Reply r = asUser("GET", "/rest/v1/profiles?id=eq." + enc(me()) + "&select=*", null, null);
        JsonArray rows = r.ok() ? r.rows() : new JsonArray();
        // null when there is no row or the request failed. Nulls are stripped, so has() on the
        // result means the field has a value.
        return rows.isEmpty() ? null : withoutNulls(rows.get(0)).getAsJsonObject();
    }

    public boolean isUsernameAvailable(String username) {
        Reply r = rpc("is_username_available", args("p_username", username));
        JsonElement e = r.ok() ? r.json() : null;
        // Any failure or non-boolean answer counts as taken.
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    public boolean createOrUpdateProfile(String userId, String username, String minecraftUuid) {
        // A null or empty userId falls back to the signed-in user.
        JsonObject row = args("id", userId == null || userId.isEmpty() ? me() : userId, "minecraft_name", username);
        if (minecraftUuid != null && !minecraftUuid.isEmpty()) row.addProperty("minecraft_uuid", minecraftUuid);
        // Upsert on id: an existing profile has its given fields merged instead of failing as a
        // duplicate.
        return asUser("POST", "/rest/v1/profiles?on_conflict=id", row, "resolution=merge-duplicates,return=representation").ok();
    }

    public boolean updateLastSeen() {
        Reply r = asUser("PATCH", "/rest/v1/profiles?id=eq." + enc(me()), args("last_seen", now()), "return=representation");
        // return=representation sends the changed rows back, and an empty array means no profile
        // row matched, which counts as failure.
        return r.ok() && !r.rows().isEmpty();
    }

    /** Sets own profile last_seen far in the past, so friends see the user offline at once (logout). */
    public boolean markOffline() {
        Reply r = asUser("PATCH", "/rest/v1/profiles?id=eq." + enc(me()), args("last_seen", "1970-01-01T00:00:00.000000+00:00"), "return=representation");
        return r.ok() && !r.rows().isEmpty();
    }

    public boolean recordTosAcceptance(String tosVersion) {
        JsonObject row = args("user_id", me(), "tos_version", tosVersion, "accepted_at", now());
        // return=minimal sends nothing back, so only the status counts.
        return asUser("POST", "/rest/v1/tos_acceptances", row, "return=minimal").ok();
    }

    /**
     * On error, data stays null; a success with no rows gives data "[]".
     */
    private static <T extends ListResult> T list(Reply r, T result) {
        result.success = r.ok();
        if (r.ok()) result.data = GSON.toJson(withoutNulls(r.rows()));
        else result.error = r.error();
        return result;
    }

    // ------------------------------------------------------------------ friends

    /** Accepted friendships; each row carries the other user's profile as "friend" and their address as "friend_email". */
    public FriendListResult getFriends() {
        return list(rpc("get_friends", new JsonObject()), new FriendListResult());
    }

    /** Requests others sent to the user, with the asker's profile as "requester". */
    public FriendListResult getPendingFriendRequests() {
        // requester:profiles!user_id(...) embeds the profile reached through user_id under the
        // alias "requester"; newest first.
        return list(asUser("GET", "/rest/v1/friendships?friend_id=eq." + enc(me())
                + "&status=eq.pending&select=*,requester:profiles!user_id(minecraft_name)&order=created_at.desc", null, null), new FriendListResult());
    }

    /** Requests the user sent that are still open, with the asked user's profile as "friend". */
    public FriendListResult getOutgoingFriendRequests() {
        // The same query seen from the sender's side, with the profile reached through friend_id.
        return list(asUser("GET", "/rest/v1/friendships?user_id=eq." + enc(me())
                + "&status=eq.pending&select=*,friend:profiles!friend_id(minecraft_name)&order=created_at.desc", null, null), new FriendListResult());
    }

    public boolean sendFriendRequestByUsername(String username) {
        // Like the other function calls below, this reports only whether the call answered 2xx;
        // the body is ignored.
        return rpc("send_friend_request", args("p_username", username)).ok();
    }

    public boolean acceptFriendRequest(String requestId) {
        return rpc("accept_friend_request", args("p_request_id", requestId)).ok();
    }

    public boolean rejectFriendRequest(String requestId) {
        return rpc("reject_friend_request", args("p_request_id", requestId)).ok();
    }

    public boolean cancelFriendRequest(String requestId) {
        return rpc("cancel_friend_request", args("p_request_id", requestId)).ok();
    }

    public boolean removeFriend(String friendshipId) {
        return rpc("remove_friend", args("p_friendship_id", friendshipId)).ok();
    }

    // ------------------------------------------------------------------ servers and invites

    /** Active servers of friends that are public or friends_only, plus invite_only ones the user was invited to and accepted. */
    public ServerListResult getFriendServers() {
        return list(rpc("get_friend_servers", new JsonObject()), new ServerListResult());
    }

    public ServerListResult getPublicServers() {
        return list(asUser("GET", "/rest/v1/servers?visibility=eq.public&is_active=eq.true"
                + "&select=*,host:profiles!host_id(minecraft_name)&order=created_at.desc", null, null), new ServerListResult());
    }

    /** Inserts a servers row hosted by the user; returns its id, or null. */
    public String createServer(JsonObject row) {
        // Works on a copy so the caller's object is left alone; host_id is then set to the user,
        // over any value the row held.
        JsonObject copy = row == null ? new JsonObject() : row.deepCopy();
        copy.addProperty("host_id", me());
        JsonArray rows = asUser("POST", "/rest/v1/servers", copy, "return=representation").rows();
        // A failed insert reads as no rows, which gives null.
        return rows.isEmpty() ? null : rows.get(0).getAsJsonObject().get("id").getAsString();
    }

    public boolean updateServer(String serverId, JsonObject fields) {
        Reply r = asUser("PATCH", "/rest/v1/servers?id=eq." + enc(serverId), fields, "return=representation");
        return r.ok() && !r.rows().isEmpty();
    }

    public boolean deleteServer(String serverId) {
        // The deleted row comes back, so an empty array means nothing matched.
        Reply r = asUser("DELETE", "/rest/v1/servers?id=eq." + enc(serverId), null, "return=representation");
        return r.ok() && !r.rows().isEmpty();
    }

    /** Invites a friend (by address) to a server the user hosts; serverId may be the row id or its relay session id. */
    public boolean sendInvite(String serverId, String friendEmail) {
        return rpc("send_invite", args("p_server_id", serverId, "p_invitee_email", friendEmail)).ok();
    }

    /** Open invites to the user, each with inviter_name and server_name. */
    public InviteListResult getPendingInvites() {
        return list(rpc("get_pending_invites", new JsonObject()), new InviteListResult());
    }

    private boolean answerInvite(String inviteId, String status) {
        // The status=eq.pending filter means only an open invite changes; answering twice finds no
        // row and returns false.
        Reply r = asUser("PATCH", "/rest/v1/invites?id=eq." + enc(inviteId) + "&status=eq.pending",
                args("status", status), "return=representation");
        return r.ok() && !r.rows().isEmpty();
    }

    public boolean acceptInvite(String inviteId) { return answerInvite(inviteId, "accepted"); }

    public boolean declineInvite(String inviteId) { return answerInvite(inviteId, "declined"); }

    // ------------------------------------------------------------------ keys

    public boolean publishPublicKey(String publicKeyBase64) {
        JsonObject row = args("user_id", me(), "public_key", publicKeyBase64, "updated_at", now());
        // Upsert on user_id, so publishing again replaces the stored key.
        return asUser("POST", "/rest/v1/public_keys?on_conflict=user_id", row, "resolution=merge-duplicates,return=minimal").ok();
    }

    public String getPublicKey(String userId) {
        JsonArray rows = asUser("GET", "/rest/v1/public_keys?user_id=eq." + enc(userId) + "&select=public_key", null, null).rows();
        if (rows.isEmpty()) return null;
        JsonElement key = rows.get(0).getAsJsonObject().get("public_key");
        // A missing or null column gives null, the same as no row.
        return key == null || key.isJsonNull() ? null : key.getAsString();
    }

    // ------------------------------------------------------------------ messages

    /** The conversation with a friend, newest first. */
    public MessagesResult getMessages(String friendId, int limit) {
        String a = me(), b = friendId == null ? "" : friendId;
        // Both ids joined by '_' in string order, so both sides get the same id: "b" and "a" give
        // "a_b".
        String conversation = a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
        return list(asUser("GET", "/rest/v1/messages?conversation_id=eq." + enc(conversation)
                + "&order=sent_at.desc&limit=" + Math.max(1, limit), null, null), new MessagesResult());
    }

    /** Messages to the user not yet read, newest first. */
    public MessagesResult getUnreadMessages() {
        // read_at=is.null selects the messages not yet marked read.
        return list(asUser("GET", "/rest/v1/messages?recipient_id=eq." + enc(me())
                + "&read_at=is.null&order=sent_at.desc", null, null), new MessagesResult());
    }

    /** Returns the new message's id, or null when it was not stored. */
    public String sendMessage(String recipientId, String content) {
        JsonObject row = args("sender_id", me(), "recipient_id", recipientId, "content", content);
        JsonArray rows = asUser("POST", "/rest/v1/messages", row, "return=representation").rows();
        // A failed insert has no rows, so this returns null.
        return rows.isEmpty() ? null : rows.get(0).getAsJsonObject().get("id").getAsString();
    }

    public boolean markMessageAsRead(String messageId) {
        Reply r = asUser("PATCH", "/rest/v1/messages?id=eq." + enc(messageId), args("read_at", now()), "return=representation");
        return r.ok() && !r.rows().isEmpty();
    }
}
