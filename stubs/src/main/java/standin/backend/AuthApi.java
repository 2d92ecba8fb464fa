// Stands in for the backend's auth service (/auth/v1/...): sign-up with mailed confirmation, password and token grants, recovery, and the Microsoft sign-in page.
package standin.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Handles everything under /auth/v1/. Mails are printed to standard output instead of being sent. */
class AuthApi implements HttpHandler {
    private final Backend backend;
    private final Store store;

    AuthApi(Backend backend) { this.backend = backend; this.store = backend.store; }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/auth/v1".length());
        String method = ex.getRequestMethod();
        Map<String, String> query = Http.map(ex.getRequestURI().getRawQuery());
        try {
            // Pages opened in a browser carry no API key.
            if (path.equals("/verify")) { verify(ex, method, query); return; }
            if (path.equals("/authorize")) { authorize(ex, method, query); return; }
            if (!backend.apiKeyOk(ex)) { Http.json(ex, 401, backend.noApiKey()); return; }
            switch (method + " " + path) {
                case "POST /signup": signUp(ex); return;
                case "POST /token": token(ex, query.get("grant_type")); return;
                case "POST /recover": recover(ex); return;
                case "GET /user": {
                    String id = store.userIdForToken(Http.bearer(ex));
                    if (id == null) throw new Store.Fail(401, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired or invalid");
                    Http.json(ex, 200, store.userJson(store.user(id)));
                    return;
                }
                default: throw new Store.Fail(404, "not_found", "Not found: " + method + " /auth/v1" + path);
            }
        } catch (Store.Fail f) {
            Http.authError(ex, f);
        } catch (RuntimeException e) {
            Http.authError(ex, new Store.Fail(400, "bad_json", "Could not read request: " + e.getMessage()));
        }
    }

    private JsonObject jsonBody(HttpExchange ex) throws IOException {
        String b = Http.body(ex);
        return b.isBlank() ? new JsonObject() : JsonParser.parseString(b).getAsJsonObject();
    }

    private void signUp(HttpExchange ex) throws IOException {
        JsonObject b = jsonBody(ex);
        String name = b.has("data") && b.getAsJsonObject("data").has("minecraft_name")
                ? Store.str(b.getAsJsonObject("data"), "minecraft_name") : null;
        String email = Store.str(b, "email");
        String token = store.signUp(email, Store.str(b, "password"), name);
        backend.mail(email, "confirm your account: " + backend.baseUrl() + "/auth/v1/verify?type=signup&token=" + token);
        Http.json(ex, 200, store.userJson(store.findUserByEmail(email)));
    }

    private void token(HttpExchange ex, String grant) throws IOException {
        JsonObject b = jsonBody(ex);
        JsonObject session;
        if ("password".equals(grant)) session = store.signInWithPassword(Store.str(b, "email"), Store.str(b, "password"));
        else if ("refresh_token".equals(grant)) session = store.refresh(Store.str(b, "refresh_token"));
        else if ("pkce".equals(grant)) session = store.exchangePkce(Store.str(b, "auth_code"), Store.str(b, "code_verifier"));
        else if ("id_token".equals(grant)) {
            // Only azure is accepted here; the real service also takes other built-in providers,
            // such as google and apple.
            if (!"azure".equals(Store.str(b, "provider"))) throw new Store.Fail(400, "validation_failed", "Custom OIDC provider not allowed");
            session = store.signInWithIdToken(Store.str(b, "id_token"));
        } else throw new Store.Fail(400, "unsupported_grant_type", "unsupported_grant_type");
        Http.json(ex, 200, session);
    }

    private void recover(HttpExchange ex) throws IOException {
        String email = Store.str(jsonBody(ex), "email");
        String token = store.startRecovery(email);
        // The answer is the same whether or not the address has an account.
        if (token != null) backend.mail(email, "reset your password: " + backend.baseUrl() + "/auth/v1/verify?type=recovery&token=" + token);
        Http.json(ex, 200, new JsonObject());
    }

    /**
     * Both link types answer with a page here, and POST takes a form with a new password; the real
     * service redirects with a session instead.
     */
    private void verify(HttpExchange ex, String method, Map<String, String> query) throws IOException {
        if (method.equals("POST")) {
            Map<String, String> form = Http.map(Http.body(ex));
            try {
                store.resetPassword(form.get("token"), form.get("password"));
                Http.html(ex, 200, "Password changed", "<p>Your new password is set. You can sign in with it now.</p>");
            } catch (Store.Fail f) {
                Http.html(ex, f.status, "Password not changed", "<p>" + Http.esc(f.getMessage()) + "</p>");
            }
            return;
        }
        String token = query.get("token");
        if ("recovery".equals(query.get("type"))) {
            if (!store.recoveryValid(token)) { Http.html(ex, 403, "Link expired", "<p>Email link is invalid or has expired.</p>"); return; }
            Http.html(ex, 200, "Set a new password", "<form method=\"post\" action=\"/auth/v1/verify\">"
                    + "<input type=\"hidden\" name=\"token\" value=\"" + Http.esc(token) + "\">"
                    + "<p><label>New password <input type=\"password\" name=\"password\" minlength=\"6\" required></label></p>"
                    + "<p><button type=\"submit\">Save password</button></p></form>");
            return;
        }
        String email = store.confirm(token);
        if (email == null) Http.html(ex, 403, "Link expired", "<p>Email link is invalid or has expired.</p>");
        else Http.html(ex, 200, "Account confirmed", "<p>" + Http.esc(email) + " is confirmed. You can sign in now.</p>");
    }

    /** GET shows the stand-in for Microsoft's sign-in page; POST signs in and redirects to redirect_to with a one-time code. */
    private void authorize(HttpExchange ex, String method, Map<String, String> query) throws IOException {
        Map<String, String> p = method.equals("POST") ? Http.map(Http.body(ex)) : query;
        String redirectTo = p.get("redirect_to");
        if (redirectTo == null || !loopback(redirectTo)) { Http.html(ex, 400, "Sign-in failed", "<p>redirect_to must be a loopback URL.</p>"); return; }
        if (!"azure".equals(p.get("provider"))) { Http.html(ex, 400, "Sign-in failed", "<p>Unsupported provider.</p>"); return; }
        // The page asks only for an email and signs that address in with no password, unlike
        // Microsoft's page.
        if (method.equals("GET")) {
            StringBuilder hidden = new StringBuilder();
            for (String k : new String[]{"provider", "redirect_to", "code_challenge", "code_challenge_method"}) {
                if (p.get(k) != null) hidden.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(Http.esc(p.get(k))).append("\">");
            }
            Http.html(ex, 200, "Sign in with Microsoft (stand-in)", "<form method=\"post\" action=\"/auth/v1/authorize\">" + hidden
                    + "<p><label>Email <input type=\"email\" name=\"email\" required></label></p>"
                    + "<p><button type=\"submit\" name=\"action\" value=\"signin\">Sign in</button> "
                    + "<button type=\"submit\" name=\"action\" value=\"cancel\" formnovalidate>Cancel</button></p></form>");
            return;
        }
        String sep = redirectTo.contains("?") ? "&" : "?";
        if ("cancel".equals(p.get("action"))) {
            Http.redirect(ex, redirectTo + sep + "error=access_denied&error_description=" + enc("The user cancelled the sign-in"));
            return;
        }
        try {
            String code = store.providerSignIn(p.get("email"), p.get("code_challenge"), p.get("code_challenge_method"));
            Http.redirect(ex, redirectTo + sep + (p.get("code_challenge") != null ? "code=" : "id_token=") + enc(code));
        } catch (Store.Fail f) {
            Http.redirect(ex, redirectTo + sep + "error=invalid_request&error_description=" + enc(f.getMessage()));
        }
    }

    private static boolean loopback(String url) {
        try {
            String host = URI.create(url).getHost();
            return "127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host);
        } catch (RuntimeException e) { return false; }
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
