// Stands in for the backend's REST gateway (/rest/v1/<table> and /rest/v1/rpc/<function>), acting as the user of the bearer token.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Table reads and writes with filters (col=eq.x), select with embeds, order, limit, upsert; and the functions. */
class RestApi implements HttpHandler {
    private static final Set<String> RESERVED = Set.of("select", "order", "limit", "on_conflict", "columns");
    private final Backend backend;
    private final Store store;

    RestApi(Backend backend) { this.backend = backend; this.store = backend.store; }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!backend.apiKeyOk(ex)) { Http.json(ex, 401, backend.noApiKey()); return; }
            String token = Http.bearer(ex);
            String me = store.userIdForToken(token);
            if (me == null) {
                // A request whose bearer is the anon key is refused here with 401, while PostgREST
                // would run it under the anonymous role and let the row-level policies decide.
                throw token == null || token.equals(backend.anonKey)
                        ? new Store.Fail(401, "42501", "permission denied: sign in first")
                        : new Store.Fail(401, "PGRST301", "JWT expired");
            }
            String path = ex.getRequestURI().getPath().substring("/rest/v1/".length());
            String method = ex.getRequestMethod();
            String prefer = String.valueOf(ex.getRequestHeaders().getFirst("Prefer"));
            boolean representation = prefer.contains("return=representation");

            if (path.startsWith("rpc/")) {
                String body = Http.body(ex);
                JsonObject args = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                Http.json(ex, 200, store.rpc(me, path.substring(4), args));
                return;
            }
            List<Store.Filter> filters = new ArrayList<>();
            String select = null, order = null, onConflict = null;
            int limit = -1;
            for (String[] p : Http.params(ex.getRequestURI().getRawQuery())) {
                switch (p[0]) {
                    case "select": select = p[1]; break;
                    case "order": order = p[1]; break;
                    case "limit": limit = Integer.parseInt(p[1]); break;
                    case "on_conflict": onConflict = p[1]; break;
                    default: if (!RESERVED.contains(p[0])) filters.add(new Store.Filter(p[0], p[1]));
                }
            }
            switch (method) {
                case "GET":
                    Http.json(ex, 200, store.select(me, path, filters, order, limit, select));
                    return;
                case "POST": {
                    JsonElement b = JsonParser.parseString(Http.body(ex));
                    JsonArray rows = b.isJsonArray() ? b.getAsJsonArray() : new JsonArray();
                    if (!b.isJsonArray()) rows.add(b);
                    // Only merge-duplicates is honoured. With resolution=ignore-duplicates, which
                    // PostgREST answers by skipping clashing rows, this stub still fails a clash
                    // with 409.
                    JsonArray out = store.insert(me, path, rows, prefer.contains("resolution=merge-duplicates"), onConflict);
                    reply(ex, 201, representation, out);
                    return;
                }
                case "PATCH":
                    reply(ex, 200, representation, store.update(me, path, filters, JsonParser.parseString(Http.body(ex)).getAsJsonObject()));
                    return;
                case "DELETE":
                    reply(ex, 200, representation, store.delete(me, path, filters));
                    return;
                default:
                    throw new Store.Fail(405, "PGRST117", "Unsupported HTTP method: " + method);
            }
        } catch (Store.Fail f) {
            Http.restError(ex, f);
        } catch (RuntimeException e) {
            Http.restError(ex, new Store.Fail(400, "PGRST102", "Bad request: " + e));
        }
    }

    private static void reply(HttpExchange ex, int status, boolean representation, JsonArray rows) throws IOException {
        if (representation) Http.json(ex, status, rows);
        else Http.send(ex, status == 201 ? 201 : 204, "application/json", "");
    }
}
