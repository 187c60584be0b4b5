/*
 * Stand-in for the sync server that the jobs post to, which can't be had here: a small working
 * server on 127.0.0.1 that keeps rows in memory. POST <base>/upload stores the request's first
 * sync object under its "id", with the request's headers; POST <base>/download answers every
 * stored row whose fields equal all of the request row's. Any other path answers 404.
 */
package syncserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServer {
    private final HttpServer server;
    private final Map<String, JSONObject> rows = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, Headers> headers = new ConcurrentHashMap<String, Headers>();

    /** Port 0 takes any free port. */
    public SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored row with this id, or null. */
    public JSONObject getRow(String id) {
        return rows.get(id);
    }

    /** The request headers of the upload that stored the row with this id, or null. */
    public Headers getHeaders(String id) {
        return headers.get(id);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if (!path.equals("/upload") && !path.equals("/download")) {
            status = 404;
            body = "not found: " + path;
        } else {
            try {
                JSONObject row = requestRow(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (row == null || !row.has("id")) {
                    body = new JSONObject().put("d", new JSONObject().put("error", true)
                            .put("message", "the request holds no sync object with an id")).toString();
                } else {
                    JSONArray results = new JSONArray();
                    if (path.equals("/upload")) {
                        String id = row.get("id").toString();
                        rows.put(id, row);
                        headers.put(id, exchange.getRequestHeaders());
                        results.put(row);
                    } else {
                        for (JSONObject stored : rows.values()) {
                            if (matches(stored, row)) {
                                results.put(stored);
                            }
                        }
                    }
                    body = new JSONObject().put("d", new JSONObject().put("error", false).put("results", results)).toString();
                }
            } catch (JSONException e) {
                status = 500;
                body = e.toString();
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The first sync object of the form param whose value is JSON holding "d", or null. */
    private static JSONObject requestRow(String form) throws JSONException {
        for (String pair : form.split("&")) {
            String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8);
            if (!value.startsWith("{")) {
                continue;
            }
            JSONObject request = new JSONObject(value);
            JSONArray syncobjects = request.has("d") ? request.getJSONObject("d").optJSONArray("syncobjects") : null;
            if (syncobjects != null && syncobjects.length() > 0) {
                return syncobjects.getJSONObject(0);
            }
        }
        return null;
    }

    private static boolean matches(JSONObject stored, JSONObject row) {
        for (Iterator<String> keys = row.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!row.opt(key).equals(stored.opt(key))) {
                return false;
            }
        }
        return true;
    }
}
