// Stand-in for the backend (not part of the SDK): a small HTTP server on 127.0.0.1 that answers
// the two calls the SDK makes under its API base URL, POST {base}/storeEvents and
// POST {base}/storeEventsAndLoadNotifications, with base = http://127.0.0.1:<port>/v2/client.
// It keeps the events it receives and answers the second call with the campaigns of its data file
// (JSON, see README) encoded as the SDK's data update. Errors carry X-Plot-ErrorCode and
// X-Plot-ErrorMessage. Run: java standin.backend.BackendStandIn <port> <data file>; tests start it
// in-process with port 0 (any free port).
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BackendStandIn {
    public static final String PATH = "/v2/client";

    private final Path dataFile;
    private final HttpServer server;
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());
    private volatile int failStatus;
    private volatile String failCode;
    private volatile String failMessage;

    public BackendStandIn(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext(PATH, this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: BackendStandIn <port> <data file>");
            System.exit(2);
        }
        BackendStandIn standIn = new BackendStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        standIn.start();
        System.out.println("Backend stand-in at " + standIn.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The API base URL to configure in the SDK. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The events received so far, as sent. */
    public List<JsonObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * Answers every later request with this status, the error headers and a {"success": false}
     * body (also with a 2xx status); status 0 ends it.
     */
    public void failWith(int status, String code, String message) {
        this.failCode = code;
        this.failMessage = message;
        this.failStatus = status;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] requestBody = readAll(exchange.getRequestBody());
            if (failStatus != 0) {
                error(exchange, failStatus, failCode, failMessage);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                error(exchange, 405, "METHOD_NOT_ALLOWED", "Use POST");
                return;
            }
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.has("publicToken") && !authorized(exchange, data.get("publicToken").getAsString())) {
                error(exchange, 401, "INVALID_TOKEN", "Unknown public token");
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(new String(requestBody, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                error(exchange, 400, "BAD_REQUEST", "Body is not a JSON object");
                return;
            }
            if (request.has("events")) {
                for (JsonElement event : request.getAsJsonArray("events")) {
                    events.add(event.getAsJsonObject());
                }
            }
            if (path.equals(PATH + "/storeEvents")) {
                exchange.sendResponseHeaders(200, -1);
            } else if (path.equals(PATH + "/storeEventsAndLoadNotifications")) {
                byte[] body = dataUpdate(data, request);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } else {
                error(exchange, 404, "NOT_FOUND", "No such call: " + path);
            }
        } catch (RuntimeException e) {
            error(exchange, 500, "INTERNAL", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /**
     * A full update unless the client already holds the data file's version; then a quick update
     * with the geohashes whose version differs from the client's, or an empty one.
     */
    private byte[] dataUpdate(JsonObject data, JsonObject request) {
        Map<String, JsonObject> campaigns = new LinkedHashMap<>();
        for (JsonElement campaign : array(data, "campaigns")) {
            campaigns.put(campaign.getAsJsonObject().get("id").getAsString(), campaign.getAsJsonObject());
        }
        List<JsonObject> geohashes = new ArrayList<>();
        for (JsonElement geohash : array(data, "geohashes")) {
            geohashes.add(geohash.getAsJsonObject());
        }
        boolean current = data.has("version") && request.has("beaconNotificationVersion")
                && data.get("version").getAsLong() == request.get("beaconNotificationVersion").getAsLong();
        if (!current) {
            return new PayloadEncoder().encode(data, PayloadEncoder.UPDATE_FULL, geohashes, campaigns.values());
        }
        Map<String, Long> held = new HashMap<>();
        for (JsonElement geohash : array(request, "geohashes")) {
            held.put(geohash.getAsJsonObject().get("geohash").getAsString(), geohash.getAsJsonObject().get("version").getAsLong());
        }
        List<JsonObject> changed = new ArrayList<>();
        Map<String, JsonObject> used = new LinkedHashMap<>();
        for (JsonObject geohash : geohashes) {
            Long version = held.get(geohash.get("geohash").getAsString());
            if (version == null || version != (geohash.has("version") ? geohash.get("version").getAsLong() : 0L)) {
                changed.add(geohash);
                for (JsonElement notification : array(geohash, "notifications")) {
                    String campaignId = notification.getAsJsonObject().get("campaignId").getAsString();
                    if (campaigns.containsKey(campaignId)) {
                        used.put(campaignId, campaigns.get(campaignId));
                    }
                }
            }
        }
        byte type = changed.isEmpty() ? PayloadEncoder.UPDATE_EMPTY : PayloadEncoder.UPDATE_QUICK;
        return new PayloadEncoder().encode(data, type, changed, used.values());
    }

    private static boolean authorized(HttpExchange exchange, String token) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((":" + token).getBytes(StandardCharsets.UTF_8));
        return expected.equals(header);
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        if (code != null) {
            exchange.getResponseHeaders().set("X-Plot-ErrorCode", code);
        }
        if (message != null) {
            exchange.getResponseHeaders().set("X-Plot-ErrorMessage", message);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("message", message);
        reply.addProperty("code", code);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JsonArray array(JsonObject owner, String name) {
        return owner.has(name) ? owner.getAsJsonArray(name) : new JsonArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
