/*
 * Asynchronous JSON client over java.net.http for the remote panel API. Every endpoint goes
 * through send, which builds the URL from config.apiBase, adds the bearer token when asked to and
 * when one exists, and parses the reply into a JsonObject. A status outside 2xx, a body that is
 * not JSON, or a body with success set to false all fail the future with HttpStatusException,
 * which isUnauthorized inspects. login is the only call that writes to the config, storing the
 * token and email only after a successful reply.
 */
package com.lanrara.remote;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

public final class ApiClient {
    /**
     * status is the raw HTTP code; for a 2xx reply whose body says success is false, it is still
     * 2xx, so it is not always an error code.
     */
    public static final class HttpStatusException extends RuntimeException {
        public final int status;
        HttpStatusException(int status, String message) { super(message); this.status = status; }
    }

    /**
     * Searches the whole cause chain because futures wrap the original exception. A null error
     * returns false, so the method can be called directly in whenComplete after success.
     */
    public static boolean isUnauthorized(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof HttpStatusException status && status.status == 401) return true;
        }
        return false;
    }

    private static final Gson GSON = new Gson();
    /**
     * One HttpClient is reused for all calls; its 10-second connect timeout is separate from the
     * 30-second per-request timeout set in send.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final RemoteConfig config;

    public ApiClient(RemoteConfig config) { this.config = config; }

    public CompletableFuture<JsonObject> login(String email, String password) {
        JsonObject body = new JsonObject();
        // Null inputs become empty strings; the email is trimmed but the password is sent exactly
        // as given.
        body.addProperty("email", email == null ? "" : email.trim());
        body.addProperty("password", password == null ? "" : password);
        body.addProperty("client", "fabric-mod");
        // auth is false, so any stored token is not sent with the login request.
        return send("POST", "/api/auth/login", body, false).thenApply(json -> {
            String token = string(json, "token");
            // A 2xx reply without a token is turned into a failure that carries the server's
            // message; the config is touched only after a token is present.
            if (token.isBlank()) throw new RuntimeException(message(json, "Giriş başarısız."));
            config.token = token;
            config.email = email == null ? "" : email.trim();
            config.save();
            return json;
        });
    }

    public CompletableFuture<JsonObject> me() {
        return send("GET", "/api/auth/me", null, true);
    }

    public CompletableFuture<JsonObject> licenseStatus() {
        return send("GET", "/api/license/status", null, true);
    }

    public CompletableFuture<JsonObject> panel() {
        return send("GET", "/api/client/panel", null, true);
    }

    public CompletableFuture<JsonObject> command(String deviceId, String action, String accountId) {
        return command(deviceId, action, accountId, "");
    }

    public CompletableFuture<JsonObject> command(String deviceId, String action, String accountId, String value) {
        JsonObject body = new JsonObject();
        // Null or blank optional fields are left out of the body entirely, while action is always
        // sent.
        if (deviceId != null && !deviceId.isBlank()) body.addProperty("deviceId", deviceId);
        body.addProperty("action", action);
        if (accountId != null && !accountId.isBlank()) body.addProperty("accountId", accountId);
        if (value != null && !value.isBlank()) body.addProperty("value", value);
        return send("POST", "/api/client/commands", body, true);
    }

    private CompletableFuture<JsonObject> send(String method, String path, JsonObject body, boolean auth) {
        // Trailing slashes on the base are stripped so joining it with a path that starts with a
        // slash gives exactly one separator.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(normalizeBase(config.apiBase) + path))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("User-Agent", "AFKCore-Fabric-Remote/0.2.7");
        if (auth && config.token != null && !config.token.isBlank()) {
            builder.header("Authorization", "Bearer " + config.token);
        }
        if (body != null) builder.header("Content-Type", "application/json");
        // GET sends no body; other methods send the JSON or "{}" when body is null, but
        // Content-Type is set only when a body object was given.
        if ("GET".equals(method)) builder.GET();
        else builder.method(method, HttpRequest.BodyPublishers.ofString(body == null ? "{}" : GSON.toJson(body)));

        return http.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            JsonObject json;
            try {
                // Parsing happens before the status check, so a non-JSON error page becomes a
                // generic message with its status. A JSON array or primitive is treated as an
                // empty object.
                JsonElement parsed = JsonParser.parseString(response.body());
                json = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                throw new HttpStatusException(response.statusCode(), "API JSON döndürmedi (HTTP " + response.statusCode() + ").");
            }
            // The success flag is checked only when present. Example: a 200 reply with success
            // false and a message field fails with status 200 and that message.
            if (response.statusCode() < 200 || response.statusCode() >= 300 || (json.has("success") && !json.get("success").getAsBoolean())) {
                throw new HttpStatusException(response.statusCode(), message(json, "HTTP " + response.statusCode()));
            }
            return json;
        });
    }

    private static String normalizeBase(String value) {
        // A null or blank apiBase falls back to the built-in default; "base//" is reduced to
        // "base".
        String base = value == null || value.isBlank() ? "https://remote-panel.example" : value.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    /**
     * Falls back when message is missing, null, blank or not readable as a string.
     */
    public static String message(JsonObject json, String fallback) {
        String m = string(json, "message");
        return m.isBlank() ? fallback : m;
    }

    /**
     * Returns "" for a null object, a missing key, JSON null, or any value getAsString rejects,
     * such as a nested object, so callers never receive null.
     */
    public static String string(JsonObject object, String key) {
        try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }
}
