/*
 * Loads the mod once per JVM through the console, makes the RSA key pair that acts as the device,
 * and runs a loopback HTTP server whose routes the tests script, then restores the same defaults
 * before every test. Tests drive the client only through run and MC.tick and wait with until,
 * since HTTP replies come back on other threads. Two private members of AfkCoreRemoteClient, the
 * panel loading flag and the next refresh time, are reached by reflection so reset can wait out a
 * running fetch and clear the refresh schedule.
 */
package com.lanrara.remote;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeEach;
import standin.Console;

/** The mod loaded once as the console loads it, against a panel on 127.0.0.1 that the tests script. */
abstract class ModTest {
    /**
     * Route keys in the form Server builds them: method, a space, then path.
     */
    static final String CMD = "POST /api/client/commands", PANEL = "GET /api/client/panel";
    static final Minecraft MC = Minecraft.getInstance();
    static final Console CONSOLE = new Console();
    /**
     * One 2048-bit RSA pair for all tests: its public half goes into panelJson as the device key,
     * and decrypt uses the private half to open what the client sealed.
     */
    static final KeyPair DEVICE_KEY;
    static final Server SERVER;
    static final RemoteConfig CONFIG;
    static final AtomicBoolean LOADING;
    static final Field NEXT_REFRESH;

    static {
        try {
            // The console loads the mod first, so the client's static fields exist before they are
            // read below.
            CONSOLE.load();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            DEVICE_KEY = generator.generateKeyPair();
            SERVER = new Server();
            Field loading = AfkCoreRemoteClient.class.getDeclaredField("PANEL_LOADING");
            loading.setAccessible(true);
            // The flag that is true while a panel fetch runs; reset and RulesTest wait on it.
            LOADING = (AtomicBoolean) loading.get(null);
            // Only the Field is kept, because reset writes a fresh long into it before every test.
            NEXT_REFRESH = AfkCoreRemoteClient.class.getDeclaredField("nextPanelRefreshAt");
            NEXT_REFRESH.setAccessible(true);
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
        CONFIG = AfkCoreRemoteClient.CONFIG;
    }

    /** Six accounts on one Linux device, ten chat lines of Ayşe and one rule. */
    static String panelJson() {
        StringBuilder chat = new StringBuilder();
        // Ten chat lines chat-0 to chat-9 for a1; a comma goes before every item but the first.
        for (int i = 0; i < 10; i++) chat.append(i == 0 ? "" : ",").append("{\"type\":\"mc-chat\",\"accountId\":\"a1\",\"message\":\"chat-").append(i).append("\"}");
        // States chosen so four accounts count as active (online, lobby, connecting) and exactly
        // one, Cem, is in the lobby.
        String[][] accounts = {{"a1", "Ayşe", "online"}, {"a2", "Bora", "offline"}, {"a3", "Cem", "lobby"}, {"a4", "Derya", "connecting"}, {"a5", "Ece", "disconnected"}, {"a6", "Fatih", "online"}};
        StringBuilder list = new StringBuilder();
        for (String[] a : accounts) list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(a[0]).append("\",\"name\":\"").append(a[1])
                .append("\",\"username\":\"").append(a[1].toLowerCase()).append("\",\"state\":\"").append(a[2]).append("\",\"server\":\"s1\"}");
        // The public key is bare base64 of the X.509 encoding, the non-PEM form RemoteEnvelope
        // accepts.
        return "{\"devices\":[{\"id\":\"dev-1\",\"platform\":\"linux\",\"publicKey\":\"" + Base64.getEncoder().encodeToString(DEVICE_KEY.getPublic().getEncoded())
                + "\",\"accounts\":[" + list + "],\"chat\":[" + chat + "],\"rules\":[{\"id\":\"r1\",\"trigger\":\"hi\",\"message\":\"hey\",\"accountId\":\"a1\",\"active\":true}]}]}";
    }

    @BeforeEach
    void reset() throws Exception {
        // A fetch started by the previous test may still be out; waiting for the flag to clear
        // keeps its reply out of this test.
        until(() -> !LOADING.get());
        // Three ticks give the client a chance to process what earlier work left behind before the
        // state below is overwritten.
        for (int i = 0; i < 3; i++) MC.tick();
        SERVER.reset();
        // The server is bound to a free port, so the base URL is rebuilt from the port it got.
        CONFIG.apiBase = "http://127.0.0.1:" + SERVER.http.getAddress().getPort();
        CONFIG.token = "";
        CONFIG.hudX = 8; CONFIG.hudY = 8; CONFIG.hudScale = 100; CONFIG.rgbEnabled = true; CONFIG.accentColor = 0xFFD9FF37;
        MC.gui.setScreen(null);
        // No world: ticks fetch the panel only after a test runs join.
        MC.level = null;
        DemoState.INSTANCE.clearRemote();
        // A fresh empty model and no error, so HUD and screens start blank.
        AfkCoreRemoteClient.PANEL = new PanelModel(null);
        AfkCoreRemoteClient.PANEL_ERROR = "";
        // Zero makes the next timed refresh due at once instead of waiting out a delay left by an
        // earlier test.
        NEXT_REFRESH.setLong(null, 0L);
    }

    /** Ticks the client until the condition holds, for at most five seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5_000;
        // The condition is checked before each tick, so one already true returns at once;
        // otherwise each round is one tick and a 5 ms pause, and the test fails after five
        // seconds.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            MC.tick();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static String run(String command) { return CONSOLE.run(command); }

    /** Presses Right Shift and lets one tick handle it; returns the screen then open. */
    static Screen rightShift() {
        run("key rshift");
        // The key press is only read on a tick, hence the explicit tick before looking at the
        // screen.
        MC.tick();
        return MC.gui.screen();
    }

    /** Logs in with a stored token and loads the panel through a forced refresh. */
    static void loadPanel() {
        CONFIG.token = "tok";
        // true forces the fetch even when no refresh is due yet.
        AfkCoreRemoteClient.refreshPanel(MC, true);
        until(() -> DemoState.INSTANCE.accounts.size() == 6);
    }

    /** Fills both pages of "Hesap Ekle" with the given port and submits them. */
    static void addAccount(String port) {
        run("click Hesap Ekle");
        run("type Profil adı=Yeni");
        run("type Minecraft kullanıcı adı / e-posta=yeni_01");
        run("type Sunucu / IP=play.ornek.net");
        run("type Port=" + port);
        run("click Devam: Oto Mesaj");
        run("type Otomatik mesaj=merhaba");
        // #2 picks the second button labelled Hesap Ekle, the submit on the second page, not the
        // tab that opened the form.
        run("click Hesap Ekle #2");
    }

    static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    /**
     * Undoes RemoteEnvelope.encrypt: OAEP with SHA-256 for both digest and MGF1 unwraps the AES
     * key, then GCM with a 128-bit tag opens the data; on a tag mismatch doFinal throws, so a
     * successful decrypt also shows the data arrived unaltered.
     */
    static JsonObject decrypt(String envelope, PrivateKey key) throws Exception {
        JsonObject e = json(envelope);
        Base64.Decoder b64 = Base64.getDecoder();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(b64.decode(e.get("key").getAsString())), "AES"), new GCMParameterSpec(128, b64.decode(e.get("iv").getAsString())));
        return json(new String(gcm.doFinal(b64.decode(e.get("data").getAsString())), StandardCharsets.UTF_8));
    }

    /** Answers each route as set, records every request, and holds the panel route while hold is set. */
    static final class Server {
        /**
         * auth holds the Authorization header, or null when none was sent.
         */
        record Hit(String route, String auth, String body) {}
        final HttpServer http;
        final Map<String, String[]> routes = new ConcurrentHashMap<>();
        final List<Hit> hits = new CopyOnWriteArrayList<>();
        volatile CountDownLatch hold;

        Server() throws Exception {
            // Port 0 lets the system choose a free loopback port; backlog 0 takes the default.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A thread pool, so a panel request parked on hold doesn't stop other requests such as
            // commands from being answered.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", exchange -> {
                String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                // The hit is recorded before any hold, so count(PANEL) already sees a request that
                // is still waiting.
                hits.add(new Hit(route, exchange.getRequestHeaders().getFirst("Authorization"), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                // Read once into a local, so hold being set to null between the check and await
                // can't matter.
                CountDownLatch latch = hold;
                if (latch != null && route.equals(PANEL)) try { latch.await(); } catch (InterruptedException ignored) {}
                // Unscripted routes answer 404 with an empty object.
                String[] reply = routes.getOrDefault(route, new String[] {"404", "{}"});
                byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
                // Length is the UTF-8 byte count, not the character count, since bodies contain
                // Turkish letters.
                exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            http.start();
        }

        void reset() {
            // Routes are overwritten rather than cleared, so a route scripted outside these five
            // would keep its answer.
            hits.clear();
            hold = null;
            on("POST /api/auth/login", 200, "{\"success\":true,\"token\":\"tok-1\"}");
            on("GET /api/auth/me", 200, "{\"success\":true,\"user\":{\"email\":\"a@b.c\"}}");
            // The licence check refuses by default, which keeps login on LoginScreen unless a test
            // changes it.
            on("GET /api/license/status", 403, "{\"success\":false,\"message\":\"Lisans bulunamadı.\"}");
            on(PANEL, 200, panelJson());
            on(CMD, 200, "{\"success\":true}");
        }

        void on(String route, int status, String body) { routes.put(route, new String[] {String.valueOf(status), body}); }
        List<Hit> hits(String route) { return hits.stream().filter(hit -> hit.route.equals(route)).toList(); }
        int count(String route) { return hits(route).size(); }
        /**
         * Throws when no command has been recorded yet.
         */
        JsonObject lastCommand() { List<Hit> commands = hits(CMD); return json(commands.get(commands.size() - 1).body); }
    }
}
