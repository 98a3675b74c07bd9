/*
 * Checks the rules the jobs in JobsTest rest on, one area per test: ApiClient's headers, bodies
 * and error mapping, login, panel refresh scheduling, PanelModel's parsing, merging and sorting,
 * account state words, chat and rule filtering, DemoState.applyPanel, input checks on
 * RemoteScreen, HUD clamping and CommandParser's rule order. API calls go to the same scripted
 * server as JobsTest and are joined, so a failure surfaces as a CompletionException whose cause is
 * inspected.
 */
package com.lanrara.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest extends ModTest {
    static final ApiClient API = AfkCoreRemoteClient.API;

    /**
     * Expects the call to fail with an HttpStatusException as cause, and checks that
     * isUnauthorized is true exactly when that status is 401.
     */
    static ApiClient.HttpStatusException failure(Runnable call) {
        CompletionException error = assertThrows(CompletionException.class, call::run);
        assertTrue(ApiClient.isUnauthorized(error) == (((ApiClient.HttpStatusException) error.getCause()).status == 401));
        return (ApiClient.HttpStatusException) error.getCause();
    }

    @Test
    void apiClientSendsBearerOnlyWithATokenAndLeavesBlankCommandFieldsOut() {
        // Sent while the token is still empty, so no Authorization header goes out.
        API.me().join();
        CONFIG.token = "tok";
        // A blank deviceId, a null accountId and an empty value are all left out of the body,
        // leaving only action.
        API.command(" ", "refresh", null, "").join();
        API.command("dev-1", "connect", "a1").join();
        assertNull(SERVER.hits("GET /api/auth/me").get(0).auth());
        assertEquals("Bearer tok", SERVER.hits(CMD).get(0).auth());
        assertEquals(json("{\"action\":\"refresh\"}"), json(SERVER.hits(CMD).get(0).body()));
        assertEquals(json("{\"deviceId\":\"dev-1\",\"action\":\"connect\",\"accountId\":\"a1\"}"), json(SERVER.hits(CMD).get(1).body()));
    }

    @Test
    void apiClientTurnsEveryFailureIntoAStatusException() {
        SERVER.on("GET /api/auth/me", 401, "{\"message\":\"Oturum geçersiz.\"}");
        SERVER.on(PANEL, 200, "{kırık");
        SERVER.on(CMD, 200, "{\"success\":false,\"message\":\"Reddedildi\"}");
        // One failure of each kind: an error status with a message, a 200 whose body isn't JSON, a
        // 200 with success false, and an error status whose body carries no message.
        SERVER.on("GET /api/license/status", 502, "[]");
        ApiClient.HttpStatusException me = failure(() -> API.me().join());
        assertEquals(List.of(401, "Oturum geçersiz."), List.of(me.status, me.getMessage()));
        ApiClient.HttpStatusException panel = failure(() -> API.panel().join());
        // An unparsable 200 still becomes a status exception carrying 200.
        assertEquals(List.of(200, "API JSON döndürmedi (HTTP 200)."), List.of(panel.status, panel.getMessage()));
        ApiClient.HttpStatusException command = failure(() -> API.command("d", "x", "a").join());
        assertEquals(List.of(200, "Reddedildi"), List.of(command.status, command.getMessage()));
        ApiClient.HttpStatusException licence = failure(() -> API.licenseStatus().join());
        // With no message in the body, the text falls back to HTTP and the status.
        assertEquals(List.of(502, "HTTP 502"), List.of(licence.status, licence.getMessage()));
    }

    @Test
    void loginStoresTokenAndTrimmedEmailAndFailsWithoutAToken() {
        API.login("  a@b.c ", " pw ").join();
        assertEquals(List.of("tok-1", "a@b.c"), List.of(CONFIG.token, CONFIG.email));
        // The email is trimmed but the password goes out with its spaces, and the body names the
        // client as fabric-mod.
        assertEquals(json("{\"email\":\"a@b.c\",\"password\":\" pw \",\"client\":\"fabric-mod\"}"), json(SERVER.hits("POST /api/auth/login").get(0).body()));
        CONFIG.token = "";
        SERVER.on("POST /api/auth/login", 200, "{\"success\":true}");
        // A success reply without a token is treated as a failed login and leaves the stored token
        // empty.
        assertEquals("Giriş başarısız.", assertThrows(CompletionException.class, () -> API.login("x@y.z", "pw").join()).getCause().getMessage());
        assertEquals("", CONFIG.token);
    }

    @Test
    void loginScreenReportsBlankFieldsAndRefusals() {
        MC.gui.setScreen(new LoginScreen(null));
        run("click Giriş Yap");
        assertTrue(run("screen").contains("(E-posta ve şifre gerekli.)"));
        // Blank fields are caught on the screen before any request is made.
        assertEquals(0, SERVER.count("POST /api/auth/login"));
        SERVER.on("POST /api/auth/login", 401, "{\"success\":false,\"message\":\"E-posta veya şifre hatalı.\"}");
        run("type E-posta=a@b.c");
        run("type Şifre=yanlış");
        run("click Giriş Yap");
        until(() -> run("screen").contains("(Hata: E-posta veya şifre hatalı.)"));
    }

    @Test
    void refreshPanelKeepsOneRequestWaitsUnlessForcedAndDropsRepliesForAnOldToken() {
        CONFIG.token = "tok";
        // The latch parks the panel request on the server, so the second forced call finds a fetch
        // still running and must not start another.
        SERVER.hold = new CountDownLatch(1);
        AfkCoreRemoteClient.refreshPanel(MC, true);
        AfkCoreRemoteClient.refreshPanel(MC, true);
        until(() -> SERVER.count(PANEL) == 1);
        // The token changes while the reply is held; once released, the reply belongs to the old
        // token and is dropped, leaving the panel empty.
        CONFIG.token = "yeni";
        SERVER.hold.countDown();
        until(() -> !LOADING.get());
        assertTrue(AfkCoreRemoteClient.PANEL.accounts().isEmpty());
        // Not forced, and no refresh is due, so no fetch starts.
        AfkCoreRemoteClient.refreshPanel(MC, false);
        assertFalse(LOADING.get());
        AfkCoreRemoteClient.refreshPanel(MC, true);
        until(() -> AfkCoreRemoteClient.PANEL.accounts().size() == 6);
        // Two requests in all: the held one and the forced one after it.
        assertEquals(2, SERVER.count(PANEL));
        // A 500 puts the body's message into PANEL_ERROR, and once in a world the HUD shows the
        // connection error.
        SERVER.on(PANEL, 500, "{\"message\":\"Çöktü\"}");
        AfkCoreRemoteClient.refreshPanel(MC, true);
        until(() -> AfkCoreRemoteClient.PANEL_ERROR.equals("Çöktü"));
        run("join");
        assertTrue(run("hud").contains("VDS: bağlantı hatası"));
    }

    @Test
    void panelModelSkipsStaleDevicesAndMergesAndSortsAccounts() {
        // 300 seconds since lastSeenAt counts as stale and 60 as fresh; the lin device has no
        // lastSeenAt and is kept.
        String stale = Instant.now().minusSeconds(300).toString(), fresh = Instant.now().minusSeconds(60).toString();
        PanelModel panel = new PanelModel(json("{\"devices\":[{\"id\":\"old\",\"platform\":\"linux\",\"lastSeenAt\":\"" + stale + "\",\"accounts\":[{\"id\":\"x\",\"name\":\"Eski\",\"state\":\"online\"}]},"
                + "{\"id\":\"win\",\"platform\":\"win32\",\"lastSeenAt\":\"" + fresh + "\",\"publicKey\":\"K\",\"accounts\":["
                + "{\"id\":\"1\",\"name\":\"Cz\",\"username\":\"u\",\"server\":\"S\",\"state\":\"offline\"},{\"id\":\"2\",\"name\":\"Cz\",\"username\":\"U\",\"server\":\"s\",\"state\":\"online\"},"
                + "{\"id\":\"3\",\"name\":\"Çağ\",\"state\":\"ready\"},{\"name\":\"ılık\",\"server\":\"s\"},{\"name\":\"ilik\",\"server\":\"s\"}]},"
                + "{\"id\":\"lin\",\"appVersion\":\"1\",\"platform\":\"Linux\",\"accounts\":[{\"id\":\"1\",\"name\":\"Zeki\",\"state\":\"lobby\"}]}]}"));
        // The two Cz accounts on win, whose username and server differ only in case, become one
        // entry with the online id 2; accounts without an id take their name as id; and the order
        // puts C before Ç and ı before i, as the Turkish alphabet does.
        assertEquals(List.of("Cz:2:win", "Çağ:3:win", "ılık:ılık:win", "ilik:ilik:win", "Zeki:1:lin"), panel.accounts().stream().map(a -> a.name() + ":" + a.id() + ":" + a.deviceId()).toList());
        // Expected: win as primary device with key K, lin (platform written Linux) as the rule
        // device, and Masaüstü as the label of the win32 device.
        assertEquals(List.of("win", "K", "lin", "Masaüstü", "VDS • win"), List.of(panel.primaryDeviceId(), panel.publicKey("win"), panel.ruleDeviceId(), panel.deviceLabel("win"), panel.primaryDeviceLabel()));
        // A model built from null still gives a summary.
        assertEquals("Panel bağlı; VDS heartbeat verisi bekleniyor.", new PanelModel(null).summary());
    }

    @Test
    void accountStateReadsNegativeWordsFirst() {
        // Each row is state word, counts as active, label. Words that contain a shorter one
        // (disconnected holds connected, inactive holds active, reconnecting holds connecting)
        // must get the negative or more specific reading; an unknown word is upper-cased, and an
        // empty one gives UNKNOWN.
        String[][] cases = {{"disconnected", "false", "DISCONNECTED"}, {"inactive", "false", "DISCONNECTED"}, {"Connected", "true", "CONNECTED"},
                {"reconnecting", "true", "RECONNECT"}, {"connecting", "true", "CONNECTING"}, {"hub", "true", "LOBBY"}, {"", "false", "UNKNOWN"}, {"busy", "false", "BUSY"}};
        for (String[] c : cases) {
            PanelModel.Account account = new PanelModel.Account("i", "n", "u", c[0], "play", "d");
            assertEquals(List.of(c[1], c[2]), List.of(String.valueOf(account.isActive()), account.displayState()), c[0]);
        }
        // Lobby can also come from the server name, here Lobby-2, while the state says online.
        assertTrue(new PanelModel.Account("i", "n", "u", "online", "Lobby-2", "d").isLobby());
    }

    @Test
    void chatsFallBackFromIdToNameAndRulesKeepTheirDevice() {
        // The root is a single device object with no devices array; its log lines use three type
        // names and name the account by accountId, accountName or profileName.
        PanelModel panel = new PanelModel(json("{\"id\":\"d1\",\"platform\":\"linux\",\"log\":[{\"type\":\"mc-chat\",\"accountId\":\"a\",\"message\":\"bir\"},"
                + "{\"type\":\"minecraft-chat\",\"accountName\":\"Ali\",\"message\":\"iki\",\"deviceId\":\"d2\"},{\"type\":\"chat\",\"profileName\":\"Ali\",\"message\":\"üç\"}],"
                + "\"rules\":[{\"id\":\"r\",\"trigger\":\"t\",\"message\":\"m\",\"accountId\":\"a\",\"active\":false},{\"id\":\"\",\"trigger\":\"t\",\"message\":\"m\",\"active\":true}]}"));
        // accountId matches regardless of case, and once the id finds lines the name Ali is not
        // used, so only bir comes back.
        assertEquals(List.of("bir"), panel.chats("A", "Ali", "d1").stream().map(PanelModel.ChatLine::message).toList());
        // With no id match the name ali finds üç; iki is tagged with device d2 and so left out for
        // d1.
        assertEquals(List.of("üç"), panel.chats("b", "ali", "d1").stream().map(PanelModel.ChatLine::message).toList());
        // An empty device id drops the device filter, so both named lines come back.
        assertEquals(List.of("iki", "üç"), panel.chats("b", "ali", "").stream().map(PanelModel.ChatLine::message).toList());
        // The rule with an empty id is dropped, and the kept rule takes the id d1 of the object it
        // came from.
        assertEquals(List.of(new PanelModel.Rule("r", "t", "m", "a", "d1", false)), panel.rules());
    }

    @Test
    void applyPanelReusesAccountsHidesLocalTwinsFollowsTheSelectionAndReportsChanges() {
        DemoState demo = DemoState.INSTANCE;
        // A local account whose username BORA matches remote bora apart from case.
        demo.addAccount("Yerel", "BORA", "s", "25565", "1.21", "", "", "");
        PanelModel panel = new PanelModel(json(panelJson()));
        assertTrue(demo.applyPanel(panel));
        // Six, not seven: the local twin of bora is hidden while the remote one is shown.
        assertEquals(6, demo.accounts.size());
        DemoState.Account bora = demo.accounts.get(1);
        bora.demoConnected = true;
        demo.selectedAccount = 1;
        // The same data again reports no change, even with Bora marked connected and selected.
        assertFalse(demo.applyPanel(new PanelModel(json(panelJson()))));
        PanelModel fewer = new PanelModel(json("{\"id\":\"dev-1\",\"platform\":\"linux\",\"accounts\":[{\"id\":\"a2\",\"name\":\"Bora\",\"username\":\"bora\",\"state\":\"online\",\"server\":\"s1\"},"
                + "{\"id\":\"a0\",\"name\":\"Ali\",\"username\":\"ali\",\"state\":\"online\",\"server\":\"s1\"}]}"));
        assertTrue(demo.applyPanel(fewer));
        assertSame(bora, demo.accounts.get(1));
        // With fewer accounts the existing Bora object is reused, so its connected mark and the
        // selection at index 1 survive; the missing rules key leaves no rules.
        assertEquals(List.of(1, true, 0), List.of(demo.selectedAccount, bora.isConnected(), demo.rules.size()));
        assertTrue(demo.applyPanel(new PanelModel(json("{\"accounts\":[{\"id\":\"r\",\"name\":\"R\",\"state\":\"on\"}],\"rules\":[{\"id\":\"r1\",\"trigger\":\"t\",\"message\":\"m\",\"active\":true}]}"))));
        // With no remote Bora left the local Yerel shows again, and the rule is not kept.
        assertEquals(List.of("R", "Yerel"), demo.accounts.stream().map(a -> a.profile).toList());
        assertTrue(demo.rules.isEmpty());
        // Later tests share DemoState.INSTANCE, so the local account is removed here.
        demo.removeLocal(demo.accounts.get(1));
    }

    @Test
    void remoteScreenChecksPortAndRuleAccountAndDeletesLocalAccountsAtOnce() {
        loadPanel();
        DemoState.INSTANCE.addAccount("Yerel", "yerel", "s", "25565", "1.21", "", "", "");
        MC.gui.setScreen(new RemoteScreen(null));
        addAccount("0");
        // Port 0 is refused before anything is sent.
        assertTrue(run("screen").contains("Port 1-65535 arasında olmalı."));
        run("click Oto. Mesajlar");
        run("type Metin veya /regex/i=t");
        run("type Gönderilecek mesaj=m");
        run("click Yeni kural ekle");
        // The rule is refused with the not-on-VDS message, and the zero command count at the end
        // shows nothing went out.
        assertTrue(run("screen").contains("Seçilen hesap VDS'ye bağlı değil."));
        run("click Hesaplar");
        run("click ▶");
        run("click Sil #2");
        // Yerel sits on the second page and is deleted at once, with no confirmation and no
        // command.
        assertTrue(run("screen").contains("Yerel hesap silindi"));
        assertEquals(6, DemoState.INSTANCE.accounts.size());
        assertEquals(0, SERVER.count(CMD));
    }

    @Test
    void hudEditorKeepsTheDragOnScreen() {
        MC.gui.setScreen(new HudEditScreen(null));
        // Dragging far off screen clamps the box to the window: left edge 0 gives hudX 960 − 176 =
        // 784, bottom edge 540 gives hudY 540 − 40 = 500.
        run("drag 900 30 -500 2000");
        assertEquals(List.of(960 - 176, 540 - 40), List.of(CONFIG.hudX, CONFIG.hudY));
        // The press at (10, 10) lies outside the box, now at x 0–176 and y 500–540, so nothing
        // moves and the file holds the clamped position.
        run("drag 10 10 300 300");
        RemoteConfig saved = RemoteConfig.load();
        assertEquals(List.of(960 - 176, 500), List.of(saved.hudX, saved.hudY));
    }

    @Test
    void commandParserRulesRunInOrder() {
        // Each row is input, expected action, expected target. Earlier rules win: durum gives
        // refresh before kapat is looked at, and AFKCore client restart gives restart-client
        // rather than reconnect; text matching no rule becomes unknown with the trimmed text as
        // target, and null gives empty.
        String[][] cases = {{"Ali durum kapat", "refresh", ""}, {"tüm hesapları restart", "restart-all", ""}, {"AFKCore client restart", "restart-client", ""},
                {"lobby'den geri gönder", "fix-lobby", ""}, {"Zeynep Disconnect", "disconnect", "Zeynep"}, {"Ali aç", "connect", "Ali"},
                {"Ali Restart", "reconnect", "Ali"}, {"Ali sunucuya dön", "return-to-server", "Ali"}, {" Merhaba ", "unknown", "Merhaba"}, {null, "empty", ""}};
        for (String[] c : cases) assertEquals(new CommandParser.Parsed(c[1], c[2]), CommandParser.parse(c[0]), c[0]);
    }
}
