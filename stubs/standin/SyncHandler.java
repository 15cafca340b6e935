/*
 * Holds every database only in memory for the life of the process, unlike CouchDB, which keeps
 * them on disk; only the two paths described below are served, and any other path or method gets
 * 404.
 */
package standin;

import com.couchbase.lite.Database;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Stand-in server, sync side (see README): the CouchDB paths the app's replication uses, for each
 * user's database "db&lt;userId&gt;", kept in memory:
 * GET /{db}/_all_docs?include_docs=true lists every document with its winning revision (deleted
 * ones too, as "value": {"rev", "deleted": true} with a null "doc"), and POST /{db}/_bulk_docs
 * with "new_edits": false stores each given revision that wins over the stored one (higher
 * generation, then higher revision id). A request whose "Cookie: AuthSession=&lt;token&gt;" is not a
 * token the API handed to the database's user gets 401.
 */
public class SyncHandler implements HttpHandler {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Function<String, String> mUserIdForToken;
    private final Map<String, Map<String, Map<String, Object>>> mDatabases = new HashMap<>();

    public SyncHandler(Function<String, String> userIdForToken) {
        mUserIdForToken = userIdForToken;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String op = parts[parts.length - 1];
            String db = parts.length > 1 ? parts[parts.length - 2] : "";
            String token = authSession(exchange.getRequestHeaders().getFirst("Cookie"));
            String userId = null == token ? null : mUserIdForToken.apply(token);
            if (null == userId || !db.equals("db" + userId)) {
                reply(exchange, 401, error("unauthorized", "AuthSession is not valid for " + db));
            } else if ("_all_docs".equals(op) && "GET".equals(exchange.getRequestMethod())) {
                String query = exchange.getRequestURI().getQuery();
                reply(exchange, 200, allDocs(db, null != query && query.contains("include_docs=true")));
            } else if ("_bulk_docs".equals(op) && "POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 201, bulkDocs(db, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                reply(exchange, 404, error("not_found", op));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error("bad_request", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private synchronized String allDocs(String db, boolean includeDocs) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Deleted documents are listed on every call, unlike CouchDB, which leaves them out of
        // _all_docs unless their keys are asked for; query options such as limit or startkey are
        // ignored here.
        for (Map<String, Object> body : database(db).values()) {
            Map<String, Object> value = new HashMap<>();
            value.put("rev", body.get("_rev"));
            boolean deleted = Boolean.TRUE.equals(body.get("_deleted"));
            if (deleted) {
                value.put("deleted", true);
            }
            Map<String, Object> row = new HashMap<>();
            row.put("id", body.get("_id"));
            row.put("key", body.get("_id"));
            row.put("value", value);
            if (includeDocs) {
                row.put("doc", deleted ? null : body);
            }
            rows.add(row);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("total_rows", rows.size());
        result.put("offset", 0);
        result.put("rows", rows);
        return GSON.toJson(result);
    }

    private synchronized String bulkDocs(String db, String request) {
        Map<String, Object> parsed = GSON.fromJson(request, new TypeToken<Map<String, Object>>() {}.getType());
        Map<String, Map<String, Object>> docs = database(db);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : (List<?>) parsed.get("docs")) {
            Map<String, Object> body = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
                body.put((String) entry.getKey(), entry.getValue());
            }
            String id = (String) body.get("_id");
            String rev = (String) body.get("_rev");
            Map<String, Object> old = docs.get(id);
            // The new_edits flag is never read, and a revision that loses is dropped, whereas
            // CouchDB would keep it as a conflict branch.
            if (null == old || Database.revisionWins(rev, (String) old.get("_rev"))) {
                docs.put(id, body);
            }
            Map<String, Object> status = new HashMap<>();
            status.put("ok", true);
            status.put("id", id);
            status.put("rev", rev);
            result.add(status);
        }
        return GSON.toJson(result);
    }

    private Map<String, Map<String, Object>> database(String db) {
        Map<String, Map<String, Object>> docs = mDatabases.get(db);
        if (null == docs) {
            docs = new TreeMap<>();
            mDatabases.put(db, docs);
        }
        return docs;
    }

    private static String authSession(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && "AuthSession".equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static String error(String error, String reason) {
        Map<String, String> body = new HashMap<>();
        body.put("error", error);
        body.put("reason", reason);
        return GSON.toJson(body);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
