// Stands in for the backend's database and auth service (Postgres tables with row-level security, GoTrue users and sessions), kept in memory.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * All data of the backend: auth users, sessions, one-time codes, and the tables
 * profiles, tos_acceptances, friendships, servers, invites, messages and public_keys.
 * Every table access names the acting user (from the bearer token); the policies below decide
 * what that user may see and change, as row-level security would.
 */
public class Store {
    /** A refused operation: HTTP status, machine code and the readable message sent back. */
    public static class Fail extends RuntimeException {
        public final int status;
        public final String code;
        public Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    public static class User {
        public String id, email, passwordHash, salt, minecraftName;
        public boolean confirmed;
        public String createdAt;
    }

    static class Session { String userId; String accessToken; String refreshToken; long expiresAt; boolean refreshUsed; }
    static class Code { String userId; String challenge; String method; String purpose; long expiresAt; }

    public static final Pattern USERNAME = Pattern.compile("^[a-zA-Z0-9_]{3,16}$");
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Access token lifetime in seconds (system property standin.tokenLifetime, default 3600). */
    public volatile long tokenLifetimeSeconds = Long.getLong("standin.tokenLifetime", 3600L);

    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();

    public Store() {
        for (String t : new String[]{"profiles", "tos_acceptances", "friendships", "servers", "invites", "messages", "public_keys"}) {
            tables.put(t, new ArrayList<>());
        }
    }

    // ---------------------------------------------------------------- helpers

    public static String now() { return TS.format(Instant.now().truncatedTo(ChronoUnit.MICROS)); }
    static long epochNow() { return Instant.now().getEpochSecond(); }
    static String randomToken() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
    static String sha256(String s) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
    private static Fail denied(String what) { return new Fail(403, "42501", "new row violates row-level security policy for table \"" + what + "\""); }

    // ---------------------------------------------------------------- accounts and sessions

    public synchronized User findUserByEmail(String email) {
        if (email == null) return null;
        for (User u : usersById.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** Creates an account; returns the confirmation token (the account stays unconfirmed until it is used). */
    public synchronized String signUp(String email, String password, String minecraftName) {
        if (email == null || !email.contains("@") || email.indexOf('.', email.indexOf('@')) < 0)
            throw new Fail(400, "validation_failed", "Unable to validate email address: invalid format");
        if (password == null || password.length() < 6)
            throw new Fail(422, "weak_password", "Password should be at least 6 characters.");
        if (findUserByEmail(email) != null) throw new Fail(422, "user_already_exists", "User already registered");
        User u = newUser(email.trim(), password, false);
        u.minecraftName = minecraftName;
        return issueCode(u.id, "signup", null, null, 24 * 3600);
    }

    private User newUser(String email, String password, boolean confirmed) {
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.email = email;
        setPassword(u, password);
        u.confirmed = confirmed;
        u.createdAt = now();
        usersById.put(u.id, u);
        JsonObject profile = new JsonObject();   // as a sign-up trigger would: an empty profile row
        profile.addProperty("id", u.id);
        profile.add("minecraft_name", JsonNull.INSTANCE);
        profile.add("minecraft_uuid", JsonNull.INSTANCE);
        profile.add("last_seen", JsonNull.INSTANCE);
        profile.addProperty("created_at", u.createdAt);
        tables.get("profiles").add(profile);
        return u;
    }

    private static void setPassword(User u, String password) {
        u.salt = randomToken();
        u.passwordHash = sha256(u.salt + password);
    }

    String issueCode(String userId, String purpose, String challenge, String method, long lifetime) {
        Code c = new Code();
        c.userId = userId; c.purpose = purpose; c.challenge = challenge; c.method = method;
        c.expiresAt = epochNow() + lifetime;
        String token = randomToken();
        codes.put(token, c);
        return token;
    }

    private Code takeCode(String token, String purpose) {
        Code c = token == null ? null : codes.get(token);
        if (c == null || !c.purpose.equals(purpose)) return null;
        codes.remove(token);
        return c.expiresAt < epochNow() ? null : c;
    }

    /** Opens a sign-up confirmation link. Returns the confirmed user's email, or null when the link is not valid. */
    public synchronized String confirm(String token) {
        Code c = takeCode(token, "signup");
        if (c == null) return null;
        User u = usersById.get(c.userId);
        u.confirmed = true;
        return u.email;
    }

    /** Returns a reset token for the address, or null when no account has it. */
    public synchronized String startRecovery(String email) {
        User u = findUserByEmail(email);
        return u == null ? null : issueCode(u.id, "recovery", null, null, 3600);
    }

    /** True when the reset token is still usable (the form is shown only then). */
    public synchronized boolean recoveryValid(String token) {
        Code c = codes.get(token);
        return c != null && c.purpose.equals("recovery") && c.expiresAt >= epochNow();
    }

    public synchronized void resetPassword(String token, String newPassword) {
        if (newPassword == null || newPassword.length() < 6)
            throw new Fail(422, "weak_password", "Password should be at least 6 characters.");
        Code c = takeCode(token, "recovery");
        if (c == null) throw new Fail(403, "otp_expired", "Email link is invalid or has expired");
        User u = usersById.get(c.userId);
        setPassword(u, newPassword);
        u.confirmed = true; // the mail reached its owner
    }

    public synchronized JsonObject signInWithPassword(String email, String password) {
        User u = findUserByEmail(email);
        if (u == null || password == null || !u.passwordHash.equals(sha256(u.salt + password)))
            throw new Fail(400, "invalid_credentials", "Invalid login credentials");
        if (!u.confirmed) throw new Fail(400, "email_not_confirmed", "Email not confirmed");
        return newSession(u);
    }

    public synchronized JsonObject refresh(String refreshToken) {
        Session s = refreshToken == null ? null : byRefresh.get(refreshToken);
        if (s == null || s.refreshUsed) throw new Fail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found");
        s.refreshUsed = true;
        byRefresh.remove(refreshToken);
        return newSession(usersById.get(s.userId));
    }

    /** The sign-in page standing in for Microsoft's: finds or makes the (confirmed) account for the address. */
    public synchronized String providerSignIn(String email, String challenge, String method) {
        if (email == null || !email.contains("@")) throw new Fail(400, "validation_failed", "A valid email address is required");
        User u = findUserByEmail(email);
        if (u == null) u = newUser(email.trim(), randomToken(), true);
        u.confirmed = true;
        if (challenge != null) return issueCode(u.id, "pkce", challenge, method == null ? "plain" : method.toLowerCase(Locale.ROOT), 300);
        return issueCode(u.id, "id_token", null, null, 300);
    }

    public synchronized JsonObject exchangePkce(String code, String verifier) {
        Code c = takeCode(code, "pkce");
        if (c == null) throw new Fail(404, "flow_state_not_found", "invalid flow state, no valid flow state found");
        String expected = "s256".equals(c.method) ? sha256(verifier == null ? "" : verifier) : verifier;
        if (verifier == null || !c.challenge.equals(expected))
            throw new Fail(403, "bad_code_verifier", "code challenge does not match previously saved code verifier");
        return newSession(usersById.get(c.userId));
    }

    public synchronized JsonObject signInWithIdToken(String idToken) {
        Code c = takeCode(idToken, "id_token");
        if (c == null) throw new Fail(400, "bad_jwt", "Bad ID token");
        return newSession(usersById.get(c.userId));
    }

    private JsonObject newSession(User u) {
        Session s = new Session();
        s.userId = u.id;
        // Access and refresh tokens here are random opaque strings looked up in memory, unlike
        // GoTrue, whose access tokens are signed JWTs that a client can decode for the user id and
        // expiry.
        s.accessToken = randomToken();
        s.refreshToken = randomToken();
        s.expiresAt = epochNow() + tokenLifetimeSeconds;
        byAccess.put(s.accessToken, s);
        byRefresh.put(s.refreshToken, s);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", s.accessToken);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", tokenLifetimeSeconds);
        o.addProperty("expires_at", s.expiresAt);
        o.addProperty("refresh_token", s.refreshToken);
        o.add("user", userJson(u));
        return o;
    }

    public synchronized JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("aud", "authenticated");
        o.addProperty("role", "authenticated");
        o.addProperty("email", u.email);
        o.addProperty("created_at", u.createdAt);
        // email_confirmed_at reuses the creation time in this stub, whereas GoTrue records the
        // moment the address was actually confirmed.
        if (u.confirmed) o.addProperty("email_confirmed_at", u.createdAt); else o.add("email_confirmed_at", JsonNull.INSTANCE);
        JsonObject meta = new JsonObject();
        if (u.minecraftName != null) meta.addProperty("minecraft_name", u.minecraftName);
        // The user object carries only these fields. GoTrue also returns app_metadata, identities
        // and further timestamps, which are absent here.
        o.add("user_metadata", meta);
        return o;
    }

    public synchronized User user(String id) { return usersById.get(id); }

    /** User id of a valid, unexpired access token; null otherwise. (Also used by the relay.) */
    public synchronized String userIdForToken(String accessToken) {
        Session s = accessToken == null ? null : byAccess.get(accessToken);
        if (s == null) return null;
        if (s.expiresAt <= epochNow()) { byAccess.remove(accessToken); return null; }
        return s.userId;
    }

    // ---------------------------------------------------------------- relations the relay asks about

    /** An accepted friendship either way. */
    public synchronized boolean areFriends(String a, String b) {
        if (a == null || b == null) return false;
        for (JsonObject f : tables.get("friendships")) {
            if (!"accepted".equals(str(f, "status"))) continue;
            String u = str(f, "user_id"), v = str(f, "friend_id");
            if ((a.equals(u) && b.equals(v)) || (a.equals(v) && b.equals(u))) return true;
        }
        return false;
    }

    /** An accepted invite of this user for the server row whose session_id it is. */
    public synchronized boolean hasAcceptedInvite(String userId, String sessionId) {
        for (JsonObject s : tables.get("servers")) {
            if (sessionId != null && sessionId.equals(str(s, "session_id")) && hasAcceptedInviteForRow(userId, str(s, "id"))) return true;
        }
        return false;
    }

    private boolean hasAcceptedInviteForRow(String userId, String serverRowId) {
        for (JsonObject i : tables.get("invites")) {
            if (userId != null && userId.equals(str(i, "invitee_id")) && serverRowId != null && serverRowId.equals(str(i, "server_id"))
                    && "accepted".equals(str(i, "status"))) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- row-level policies

    private boolean canSee(String me, String table, JsonObject r) {
        switch (table) {
            case "profiles": case "public_keys": return true; // any signed-in user
            case "tos_acceptances": return me.equals(str(r, "user_id"));
            case "friendships": return me.equals(str(r, "user_id")) || me.equals(str(r, "friend_id"));
            case "invites": return me.equals(str(r, "inviter_id")) || me.equals(str(r, "invitee_id"));
            case "messages": return me.equals(str(r, "sender_id")) || me.equals(str(r, "recipient_id"));
            case "servers": {
                String host = str(r, "host_id");
                if (me.equals(host)) return true;
                if (!r.has("is_active") || !r.get("is_active").getAsBoolean()) return false;
                String vis = str(r, "visibility");
                if ("public".equals(vis)) return true;
                if ("friends_only".equals(vis)) return areFriends(me, host);
                return hasAcceptedInviteForRow(me, str(r, "id"));
            }
            default: return false;
        }
    }

    private static final Map<String, String> OWNER = Map.of("profiles", "id", "tos_acceptances", "user_id",
            "servers", "host_id", "public_keys", "user_id", "messages", "sender_id");
    private static final Map<String, String> KEY = Map.of("public_keys", "user_id");

    private void checkInsert(String me, String table, JsonObject row) {
        String owner = OWNER.get(table);
        if (owner == null) throw denied(table); // friendships and invites go through functions
        if (!row.has(owner) || row.get(owner).isJsonNull()) row.addProperty(owner, me);
        if (!me.equals(str(row, owner))) throw denied(table);
        if (table.equals("servers")) {
            String vis = str(row, "visibility");
            if (!("public".equals(vis) || "friends_only".equals(vis) || "invite_only".equals(vis)))
                throw new Fail(400, "23514", "new row for relation \"servers\" violates check constraint \"servers_visibility_check\"");
            if (!row.has("is_active")) row.addProperty("is_active", true);
            if (!row.has("current_players")) row.addProperty("current_players", 0);
        }
        if (table.equals("messages")) {
            String to = str(row, "recipient_id");
            if (to == null || usersById.get(to) == null) throw new Fail(409, "23503", "insert or update on table \"messages\" violates foreign key constraint \"messages_recipient_id_fkey\"");
            if (!areFriends(me, to)) throw new Fail(403, "42501", "You can only message friends");
            if (str(row, "content") == null) throw new Fail(400, "23502", "null value in column \"content\" violates not-null constraint");
            row.addProperty("conversation_id", conversationId(me, to));
            row.addProperty("sent_at", now());
            row.add("read_at", JsonNull.INSTANCE);
        }
    }

    private void checkUpdate(String me, String table, JsonObject row, JsonObject patch) {
        switch (table) {
            case "profiles": case "servers": case "public_keys":
                if (!me.equals(str(row, OWNER.get(table)))) throw denied(table);
                if (patch.has(OWNER.get(table)) && !me.equals(str(patch, OWNER.get(table)))) throw denied(table);
                return;
            case "messages":
                if (!me.equals(str(row, "recipient_id")) || patch.size() != 1 || !patch.has("read_at")) throw denied(table);
                return;
            case "invites":
                String st = str(patch, "status");
                if (!me.equals(str(row, "invitee_id")) || patch.size() != 1 || !"pending".equals(str(row, "status"))
                        || !("accepted".equals(st) || "declined".equals(st))) throw denied(table);
                return;
            default: throw denied(table);
        }
    }

    private void checkConstraints(String table, JsonObject row) {
        if (!table.equals("profiles") || !row.has("minecraft_name") || row.get("minecraft_name").isJsonNull()) return;
        String name = str(row, "minecraft_name");
        if (!USERNAME.matcher(name).matches())
            throw new Fail(400, "23514", "new row for relation \"profiles\" violates check constraint \"minecraft_name_format\" (3-16 letters, digits or _)");
        for (JsonObject p : tables.get("profiles")) {
            if (p != row && !str(p, "id").equals(str(row, "id")) && name.equalsIgnoreCase(str(p, "minecraft_name")))
                throw new Fail(409, "23505", "duplicate key value violates unique constraint \"profiles_minecraft_name_key\"");
        }
    }

    public static String conversationId(String a, String b) { return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a; }

    // ---------------------------------------------------------------- table access (as PostgREST does)

    /** A filter like status=eq.pending, read_at=is.null, id=in.(a,b). */
    public static class Filter {
        final String column, op, value;
        public Filter(String column, String expr) {
            int dot = expr.indexOf('.');
            this.column = column;
            this.op = dot < 0 ? expr : expr.substring(0, dot);
            this.value = dot < 0 ? "" : expr.substring(dot + 1);
        }
        boolean test(JsonObject r) {
            JsonElement e = r.get(column);
            // A column missing from the row reads as null here, unlike PostgREST, which rejects a
            // filter on a column that does not exist.
            String v = e == null || e.isJsonNull() ? null : e.getAsString();
            switch (op) {
                case "eq": return value.equals(v);
                case "neq": return v != null && !value.equals(v);
                // PostgREST turns each * in an ilike pattern into a wildcard. This stub drops the
                // asterisks and needs a case-insensitive match of the whole value, so ilike.*ab*
                // matches only "ab" (in any case), not "xaby".
                case "ilike": return v != null && v.equalsIgnoreCase(value.replace("*", ""));
                case "is": return "null".equals(value) ? v == null : "not.null".equals(value) ? v != null : String.valueOf(v).equals(value);
                // not negates the inner test in two-valued logic, so not.eq.x keeps rows whose
                // column is null, which SQL, and so PostgREST, would leave out.
                case "not": return !new Filter(column, value).test(r);
                case "in": {
                    String list = value.replaceAll("^\\(|\\)$", "");
                    for (String x : list.split(",")) if (x.trim().replace("\"", "").equals(v)) return true;
                    return false;
                }
                // gt and lt compare the text of the values, so numbers order lexicographically
                // ("10" comes before "9"), unlike PostgREST, which compares by the column's type.
                case "gt": return v != null && v.compareTo(value) > 0;
                case "lt": return v != null && v.compareTo(value) < 0;
                default: throw new Fail(400, "PGRST100", "unknown operator " + op);
            }
        }
    }

    private List<JsonObject> table(String name) {
        List<JsonObject> t = tables.get(name);
        if (t == null) throw new Fail(404, "42P01", "relation \"public." + name + "\" does not exist");
        return t;
    }

    private List<JsonObject> matching(String me, String table, List<Filter> filters) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : table(table)) {
            if (!canSee(me, table, r)) continue;
            boolean ok = true;
            for (Filter f : filters) if (!f.test(r)) { ok = false; break; }
            if (ok) out.add(r);
        }
        return out;
    }

    public synchronized JsonArray select(String me, String table, List<Filter> filters, String order, int limit, String select) {
        List<JsonObject> rows = matching(me, table, filters);
        if (order != null && !order.isEmpty()) {
            // Only the first column of the order list is used. "a.asc,b.desc" splits into a,
            // "asc,b" and desc, so b is ignored and a sorts ascending, while PostgREST sorts by
            // every listed column.
            String[] p = order.split("\\.");
            // A null sorts as the text "null" among the other strings, not last in ascending order
            // (and first in descending order) as Postgres places nulls by default.
            rows.sort(Comparator.comparing(r -> String.valueOf(str(r, p[0]))));
            if (p.length > 1 && p[1].equals("desc")) java.util.Collections.reverse(rows); // ties: newest insert first
        }
        JsonArray out = new JsonArray();
        for (JsonObject r : rows) {
            if (limit >= 0 && out.size() >= limit) break;
            out.add(project(me, r, select == null ? "*" : select));
        }
        return out;
    }

    /** Applies a select list: columns, * and embeds written alias:table!fk_column(columns). */
    private JsonObject project(String me, JsonObject row, String select) {
        JsonObject o = new JsonObject();
        for (String item : splitTop(select)) {
            item = item.trim();
            if (item.isEmpty()) continue;
            if (item.equals("*")) { for (Map.Entry<String, JsonElement> e : row.entrySet()) o.add(e.getKey(), e.getValue().deepCopy()); continue; }
            int paren = item.indexOf('(');
            // A named column that the row lacks comes back as null here, where PostgREST would
            // reject the select with an unknown-column error.
            if (paren < 0) { JsonElement v = row.get(item); o.add(item, v == null ? JsonNull.INSTANCE : v.deepCopy()); continue; }
            String head = item.substring(0, paren), inner = item.substring(paren + 1, item.lastIndexOf(')'));
            String alias = head.contains(":") ? head.substring(0, head.indexOf(':')) : head;
            String target = head.contains(":") ? head.substring(head.indexOf(':') + 1) : head;
            String fk = target.contains("!") ? target.substring(target.indexOf('!') + 1) : alias + "_id";
            target = target.contains("!") ? target.substring(0, target.indexOf('!')) : target;
            String ref = str(row, fk);
            JsonElement embedded = JsonNull.INSTANCE;
            for (JsonObject r : table(target)) {
                if (ref != null && ref.equals(str(r, KEY.getOrDefault(target, "id"))) && canSee(me, target, r)) { embedded = project(me, r, inner); break; }
            }
            o.add(alias, embedded);
        }
        return o;
    }

    private static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (ch == ',' && depth == 0) { parts.add(s.substring(start, i)); start = i + 1; }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** Inserts rows; with upsert, a row whose key exists is merged into it (then the update policy applies). */
    public synchronized JsonArray insert(String me, String table, JsonArray rows, boolean upsert, String onConflict) {
        List<JsonObject> t = table(table);
        String key = onConflict != null ? onConflict : KEY.getOrDefault(table, "id");
        JsonArray out = new JsonArray();
        for (JsonElement el : rows) {
            JsonObject row = el.getAsJsonObject().deepCopy();
            JsonObject existing = null;
            String k = str(row, key);
            if (k != null) for (JsonObject r : t) if (k.equals(str(r, key))) existing = r;
            if (existing != null) {
                if (!upsert) throw new Fail(409, "23505", "duplicate key value violates unique constraint \"" + table + "_pkey\"");
                checkUpdate(me, table, existing, row);
                JsonObject merged = existing.deepCopy();
                for (Map.Entry<String, JsonElement> e : row.entrySet()) merged.add(e.getKey(), e.getValue());
                checkConstraints(table, merged);
                for (Map.Entry<String, JsonElement> e : row.entrySet()) existing.add(e.getKey(), e.getValue());
                out.add(existing.deepCopy());
                continue;
            }
            checkInsert(me, table, row);
            if (!row.has("id") && !table.equals("public_keys")) row.addProperty("id", UUID.randomUUID().toString());
            if (!row.has("created_at") && !table.equals("messages")) row.addProperty("created_at", now());
            checkConstraints(table, row);
            t.add(row);
            out.add(row.deepCopy());
        }
        return out;
    }

    public synchronized JsonArray update(String me, String table, List<Filter> filters, JsonObject patch) {
        JsonArray out = new JsonArray();
        List<JsonObject> rows = matching(me, table, filters);
        for (JsonObject r : rows) {
            checkUpdate(me, table, r, patch);
            JsonObject merged = r.deepCopy();
            for (Map.Entry<String, JsonElement> e : patch.entrySet()) merged.add(e.getKey(), e.getValue());
            checkConstraints(table, merged);
        }
        for (JsonObject r : rows) {
            for (Map.Entry<String, JsonElement> e : patch.entrySet()) r.add(e.getKey(), e.getValue().deepCopy());
            out.add(r.deepCopy());
        }
        return out;
    }

    public synchronized JsonArray delete(String me, String table, List<Filter> filters) {
        if (!table.equals("servers") && !table.equals("public_keys")) throw denied(table);
        JsonArray out = new JsonArray();
        for (JsonObject r : matching(me, table, filters)) {
            if (!me.equals(str(r, OWNER.get(table)))) continue;
            table(table).remove(r);
            out.add(r);
        }
        return out;
    }

    // ---------------------------------------------------------------- functions (rpc/...)

    public synchronized JsonElement rpc(String me, String fn, JsonObject a) {
        switch (fn) {
            case "is_username_available": {
                String name = str(a, "p_username");
                if (name == null || !USERNAME.matcher(name).matches()) return new JsonPrimitive(false);
                for (JsonObject p : tables.get("profiles"))
                    if (!me.equals(str(p, "id")) && name.equalsIgnoreCase(str(p, "minecraft_name"))) return new JsonPrimitive(false);
                return new JsonPrimitive(true);
            }
            case "send_friend_request": return sendFriendRequest(me, str(a, "p_username"));
            case "accept_friend_request": return friendship(me, str(a, "p_request_id"), "accept");
            case "reject_friend_request": return friendship(me, str(a, "p_request_id"), "reject");
            case "cancel_friend_request": return friendship(me, str(a, "p_request_id"), "cancel");
            case "remove_friend": return friendship(me, str(a, "p_friendship_id"), "remove");
            case "get_friends": return friends(me);
            case "get_friend_servers": return friendServers(me);
            case "send_invite": return sendInvite(me, str(a, "p_server_id"), str(a, "p_invitee_email"));
            case "get_pending_invites": return pendingInvites(me);
            default: throw new Fail(404, "PGRST202", "Could not find the function public." + fn);
        }
    }

    private JsonObject profileOf(String userId) {
        for (JsonObject p : tables.get("profiles")) if (userId.equals(str(p, "id"))) return p;
        return null;
    }

    private JsonElement sendFriendRequest(String me, String username) {
        if (username == null || !USERNAME.matcher(username).matches()) throw new Fail(400, "P0001", "Invalid username");
        JsonObject target = null;
        for (JsonObject p : tables.get("profiles")) if (username.equalsIgnoreCase(str(p, "minecraft_name"))) target = p;
        if (target == null) throw new Fail(404, "P0002", "User not found");
        String other = str(target, "id");
        if (other.equals(me)) throw new Fail(400, "P0001", "You cannot add yourself");
        for (JsonObject f : tables.get("friendships")) {
            String u = str(f, "user_id"), v = str(f, "friend_id");
            if ((me.equals(u) && other.equals(v)) || (me.equals(v) && other.equals(u)))
                throw new Fail(409, "P0001", "accepted".equals(str(f, "status")) ? "Already friends" : "A friend request is already pending");
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", UUID.randomUUID().toString());
        f.addProperty("user_id", me);
        f.addProperty("friend_id", other);
        f.addProperty("status", "pending");
        f.addProperty("created_at", now());
        tables.get("friendships").add(f);
        return f.deepCopy();
    }

    /** accept/reject: only the one asked, while pending; cancel: only the one who asked, while pending; remove: either, once accepted. */
    private JsonElement friendship(String me, String id, String action) {
        JsonObject f = null;
        for (JsonObject r : tables.get("friendships")) if (r.get("id").getAsString().equals(id) && canSee(me, "friendships", r)) f = r;
        if (f == null) throw new Fail(404, "P0002", "Friend request not found");
        boolean pending = "pending".equals(str(f, "status"));
        boolean asked = me.equals(str(f, "friend_id")), asker = me.equals(str(f, "user_id"));
        switch (action) {
            case "accept":
                if (!pending || !asked) throw new Fail(403, "42501", "Only the user who was asked can accept this request");
                f.addProperty("status", "accepted");
                return f.deepCopy();
            case "reject":
                if (!pending || !asked) throw new Fail(403, "42501", "Only the user who was asked can reject this request");
                break;
            case "cancel":
                if (!pending || !asker) throw new Fail(403, "42501", "Only the user who sent this request can cancel it");
                break;
            default:
                if (pending) throw new Fail(400, "P0001", "Not friends yet");
        }
        tables.get("friendships").remove(f);
        return new JsonPrimitive(true);
    }

    private JsonElement friends(String me) {
        JsonArray out = new JsonArray();
        for (JsonObject f : tables.get("friendships")) {
            if (!"accepted".equals(str(f, "status")) || !canSee(me, "friendships", f)) continue;
            String other = me.equals(str(f, "user_id")) ? str(f, "friend_id") : str(f, "user_id");
            JsonObject row = f.deepCopy();
            JsonObject p = profileOf(other);
            JsonObject friend = new JsonObject();
            friend.addProperty("id", other);
            friend.add("minecraft_name", p == null ? JsonNull.INSTANCE : p.get("minecraft_name"));
            friend.add("last_seen", p == null ? JsonNull.INSTANCE : p.get("last_seen"));
            row.add("friend", friend);
            row.addProperty("friend_email", usersById.get(other).email);
            out.add(row);
        }
        return out;
    }

    private JsonElement friendServers(String me) {
        JsonArray out = new JsonArray();
        for (JsonObject s : tables.get("servers")) {
            String host = str(s, "host_id"), vis = str(s, "visibility");
            if (me.equals(host) || !s.has("is_active") || !s.get("is_active").getAsBoolean()) continue;
            boolean fits = ("public".equals(vis) || "friends_only".equals(vis)) ? areFriends(me, host)
                    : "invite_only".equals(vis) && hasAcceptedInviteForRow(me, str(s, "id"));
            if (fits) out.add(project(me, s, "*,host:profiles!host_id(minecraft_name)"));
        }
        return out;
    }

    private JsonElement sendInvite(String me, String serverId, String email) {
        JsonObject server = null;
        for (JsonObject s : tables.get("servers")) {
            if (serverId != null && (serverId.equals(str(s, "id")) || serverId.equals(str(s, "session_id")))) server = s;
        }
        if (server == null || !me.equals(str(server, "host_id"))) throw new Fail(404, "P0002", "Server not found");
        User invitee = findUserByEmail(email);
        if (invitee == null) throw new Fail(404, "P0002", "User not found");
        if (!areFriends(me, invitee.id)) throw new Fail(403, "42501", "You can only invite friends");
        for (JsonObject i : tables.get("invites")) {
            if (str(server, "id").equals(str(i, "server_id")) && invitee.id.equals(str(i, "invitee_id")) && "pending".equals(str(i, "status")))
                return i.deepCopy();
        }
        JsonObject i = new JsonObject();
        i.addProperty("id", UUID.randomUUID().toString());
        i.addProperty("server_id", str(server, "id"));
        i.addProperty("inviter_id", me);
        i.addProperty("invitee_id", invitee.id);
        i.addProperty("status", "pending");
        i.addProperty("created_at", now());
        tables.get("invites").add(i);
        return i.deepCopy();
    }

    private JsonElement pendingInvites(String me) {
        JsonArray out = new JsonArray();
        for (JsonObject i : tables.get("invites")) {
            if (!me.equals(str(i, "invitee_id")) || !"pending".equals(str(i, "status"))) continue;
            JsonObject server = null;
            for (JsonObject s : tables.get("servers")) if (str(s, "id").equals(str(i, "server_id"))) server = s;
            if (server == null) continue;
            JsonObject row = i.deepCopy();
            JsonObject inviter = profileOf(str(i, "inviter_id"));
            row.add("inviter_name", inviter == null ? JsonNull.INSTANCE : inviter.get("minecraft_name"));
            row.add("server_name", server.get("server_name"));
            out.add(row);
        }
        return out;
    }
}
