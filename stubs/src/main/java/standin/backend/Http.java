// Stands in for the backend's HTTP gateway plumbing: reading requests and writing JSON, HTML and redirects over com.sun.net.httpserver.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Small helpers shared by the auth and REST handlers. */
final class Http {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private Http() {}

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Query or form parameters in order, decoded; repeated names keep each value. */
    static List<String[]> params(String raw) {
        List<String[]> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.add(new String[]{URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)});
        }
        return out;
    }

    static Map<String, String> map(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] p : params(raw)) m.put(p[0], p[1]);
        return m;
    }

    static void send(HttpExchange ex, int status, String contentType, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, status == 204 ? -1 : b.length);
        if (status != 204) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        ex.close();
    }

    static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json", GSON.toJson(body));
    }

    static void html(HttpExchange ex, int status, String title, String inner) throws IOException {
        send(ex, status, "text/html", "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body style=\"font-family:sans-serif;max-width:28em;margin:3em auto\"><h2>" + esc(title)
                + "</h2>" + inner + "</body></html>");
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /** Error body in the shape the auth service uses. */
    static void authError(HttpExchange ex, Store.Fail f) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", f.status);
        o.addProperty("error_code", f.code);
        o.addProperty("msg", f.getMessage());
        json(ex, f.status, o);
    }

    /** Error body in the shape the REST gateway uses. */
    static void restError(HttpExchange ex, Store.Fail f) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", f.code);
        o.addProperty("message", f.getMessage());
        o.add("details", null);
        o.add("hint", null);
        json(ex, f.status, o);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
    }
}
