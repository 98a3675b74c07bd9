// Stand-in for the remote panel server (sign-in, licence, panel data, command queue), on 127.0.0.1
// only. Its licence part always refuses. Commands are printed, one a line, and not run.
// Usage: PanelServer PORT PANEL_JSON EMAIL PASSWORD
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PanelServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
    }

    public static HttpServer start(int port, Path panel, String email, String password) throws IOException {
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", exchange -> {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (route.equals("POST /api/auth/login")) {
                JsonObject login = object(body);
                if (email.equals(field(login, "email")) && password.equals(field(login, "password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    reply(exchange, 200, "{\"success\":true,\"token\":\"" + token + "\"}");
                } else reply(exchange, 401, "{\"success\":false,\"message\":\"E-posta veya şifre hatalı.\"}");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                reply(exchange, 401, "{\"success\":false,\"message\":\"Oturum geçersiz.\"}");
                return;
            }
            switch (route) {
                case "GET /api/auth/me" -> {
                    JsonObject user = new JsonObject();
                    user.addProperty("email", email);
                    JsonObject me = new JsonObject();
                    me.addProperty("success", true);
                    me.add("user", user);
                    reply(exchange, 200, me.toString());
                }
                case "GET /api/license/status" -> reply(exchange, 403, "{\"success\":false,\"message\":\"Lisans bulunamadı.\"}");
                case "GET /api/client/panel" -> reply(exchange, 200, Files.readString(panel, StandardCharsets.UTF_8));
                case "POST /api/client/commands" -> {
                    System.out.println(body.replace('\n', ' '));
                    reply(exchange, 200, "{\"success\":true}");
                }
                default -> reply(exchange, 404, "{\"success\":false,\"message\":\"Bulunamadı.\"}");
            }
        });
        server.start();
        return server;
    }

    private static JsonObject object(String body) {
        try { return JsonParser.parseString(body).getAsJsonObject(); } catch (Exception e) { return new JsonObject(); }
    }

    private static String field(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : null;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
