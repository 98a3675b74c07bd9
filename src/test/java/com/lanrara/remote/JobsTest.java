/*
 * Drives each user-facing job of the mod through the console commands that ModTest wraps (key
 * presses, clicks, typing, joining a world, HUD dumps) against the scripted loopback panel, then
 * checks screens, the saved config file, DemoState and the recorded HTTP requests. Each test
 * starts from the defaults ModTest.reset restores, so a test that needs a signed-in user sets
 * CONFIG.token or calls loadPanel itself. Replies come back off the client thread, so every wait
 * goes through until, which ticks the client until the expected state shows up.
 */
package com.lanrara.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** One test a job of the mod, driven as the console drives it. */
class JobsTest extends ModTest {
    /**
     * The file RemoteConfig.load reads; j15 writes it by hand and deletes it at the end so later
     * loads find no file.
     */
    static final Path FILE = Path.of("config/afkcore-remote.json");

    @Test
    void j1j2_startRegistersKeyAndHudAndRightShiftWithoutTokenOpensLogin() {
        // Right Shift must be among the registered key mappings, and the HUD element must sit
        // under afkcore_remote:hud, the id j6 later looks it up by.
        assertTrue(KeyMappingHelper.REGISTERED.stream().anyMatch(key -> key.key() == InputConstants.KEY_RSHIFT));
        assertTrue(HudElementRegistry.ELEMENTS.containsKey(Identifier.fromNamespaceAndPath("afkcore_remote", "hud")));
        // reset leaves the token empty, so Right Shift leads to login instead of the panel.
        assertInstanceOf(LoginScreen.class, rightShift());
    }

    @Test
    void j2_rightShiftWithTokenOpensPanelAndA401LogsOut() {
        CONFIG.token = "eski";
        // The stored token is refused with 401: the panel opens first, then the failed check sends
        // the user back to login and wipes the token, after exactly one panel request.
        SERVER.on("GET /api/auth/me", 401, "{\"success\":false,\"message\":\"Oturum geçersiz.\"}");
        assertInstanceOf(RemoteScreen.class, rightShift());
        until(() -> MC.gui.screen() instanceof LoginScreen && SERVER.count(PANEL) == 1);
        assertEquals("", CONFIG.token);
    }

    @Test
    void j3_loginSavesTokenAndStaysBehindTheLicenceCheck() {
        MC.gui.setScreen(new LoginScreen(null));
        // The spaces around the address are expected to be trimmed before saving, as the saved
        // email below shows.
        run("type E-posta= a@b.c ");
        run("type Şifre=pw");
        run("click Giriş Yap");
        // reset scripts the licence route to answer 403, so login itself succeeds but the screen
        // reports the licence error and stays on LoginScreen.
        until(() -> run("screen").contains("(Hata: Lisans bulunamadı.)"));
        RemoteConfig saved = RemoteConfig.load();
        // tok-1 from the default login reply is on disk although the licence check failed, which
        // is why Right Shift below opens the panel without a new login.
        assertEquals(List.of("tok-1", "a@b.c"), List.of(saved.token, saved.email));
        // The password goes out exactly as typed.
        assertEquals("pw", json(SERVER.hits("POST /api/auth/login").get(0).body()).get("password").getAsString());
        assertEquals(1, SERVER.count("GET /api/license/status"));
        assertInstanceOf(LoginScreen.class, MC.gui.screen());
        run("esc");
        assertInstanceOf(RemoteScreen.class, rightShift());
    }

    @Test
    void j4_licenceLineReportsTheRefusal() {
        CONFIG.token = "tok";
        // refresh fails on the 403 from reset; join rethrows that failure wrapped in
        // CompletionException.
        assertThrows(CompletionException.class, () -> LicenseState.refresh().join());
        assertEquals("Lisans alınamadı: Lisans bulunamadı.", LicenseState.label);
        assertFalse(LicenseState.authenticated);
        // asked in this order, both with the bearer token
        assertEquals(List.of("GET /api/auth/me", "GET /api/license/status"),
                SERVER.hits.stream().filter(h -> "Bearer tok".equals(h.auth()) && !h.route().equals(PANEL)).map(Server.Hit::route).toList());
    }

    @Test
    void j5_tickInAWorldLoadsThePanelIntoTheAccountList() {
        CONFIG.token = "tok";
        MC.gui.setScreen(new RemoteScreen(null));
        // MC.level is null after reset, so a tick outside a world must not fetch the panel; only
        // after join do the ticks load it.
        MC.tick();
        assertEquals(0, SERVER.count(PANEL));
        run("join");
        until(() -> DemoState.INSTANCE.accounts.size() == 6);
        assertTrue(run("screen").contains("[Connect]"));
        // The six accounts of panelJson in their order, plus its single rule.
        assertEquals(List.of("Ayşe", "Bora", "Cem", "Derya", "Ece", "Fatih"), DemoState.INSTANCE.accounts.stream().map(a -> a.profile).toList());
        assertEquals(1, DemoState.INSTANCE.rules.size());
    }

    @Test
    void j6_hudShowsCountsRowsAndOverflowWhereTheConfigPutsIt() {
        // With no world the HUD draws nothing.
        assertEquals("(HUD boş)", run("hud"));
        run("join");
        loadPanel();
        String hud = run("hud");
        // Four of six are active here: online Ayşe and Fatih, lobby Cem and connecting Derya.
        assertTrue(hud.contains("AFKCore Remote   4 / 6 aktif"), hud);
        assertTrue(hud.contains("VDS • 6 hesap") && hud.contains("Ayşe   CONNECTED") && hud.contains("Bora   DISCONNECTED"), hud);
        // The HUD lists five rows, so Fatih, the sixth, is folded into the +1 overflow line.
        assertTrue(hud.contains("+1 hesap • Sağ Shift: Yönet") && !hud.contains("Fatih"), hud);
        CONFIG.hudX = 100;
        CONFIG.hudY = 50;
        CONFIG.hudScale = 150;
        // Rendering straight through the registered element gives exact coordinates: the box's
        // left edge is 960 − 100 − 264 = 596, so the title lands at 596 + 15 = 611 and 50 + 12 =
        // 62.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        HudElementRegistry.ELEMENTS.get(Identifier.fromNamespaceAndPath("afkcore_remote", "hud")).extractRenderState(g, new DeltaTracker());
        // right edge 960 - 100, width 176 × 1.5, title at (10, 8) × 1.5
        assertEquals(new GuiGraphicsExtractor.Text(960 - 100 - 264 + 15, 50 + 12, "AFKCore Remote"), g.texts.get(0));
    }

    @Test
    void j7_accountsPageSendsCommandsPagesAndDeletesRemoteOnSecondPress() {
        loadPanel();
        MC.gui.setScreen(new RemoteScreen(null));
        run("click Connect");
        // Commands go out asynchronously, so the test waits for the server to record one; the
        // first Connect names a2 on dev-1.
        until(() -> SERVER.count(CMD) == 1);
        assertEquals(json("{\"deviceId\":\"dev-1\",\"action\":\"connect\",\"accountId\":\"a2\"}"), SERVER.lastCommand());
        run("click Disconnect");
        run("click Reconnect");
        until(() -> SERVER.count(CMD) == 3);
        // The two clicks don't wait for each other, so requests may reach the server in any order;
        // sorting the actions keeps the check independent of that.
        assertEquals(List.of("connect", "disconnect", "reconnect"), SERVER.hits(CMD).stream().map(h -> json(h.body()).get("action").getAsString()).sorted().toList());
        assertFalse(run("screen").contains("Fatih"));
        // Fatih, the sixth account, is only on the second page of the list.
        run("click ▶");
        assertTrue(run("screen").contains("Fatih"));
        run("click Sil");
        assertTrue(run("screen").contains("Fatih silinsin mi? Tekrar Sil'e bas."));
        // The first Sil only asks for confirmation and sends nothing, which the unchanged count of
        // 3 proves; the second press sends remove-account for a6.
        assertEquals(3, SERVER.count(CMD));
        run("click Sil");
        until(() -> SERVER.count(CMD) == 4);
        assertEquals(json("{\"deviceId\":\"dev-1\",\"action\":\"remove-account\",\"accountId\":\"a6\"}"), SERVER.lastCommand());
    }

    @Test
    void j8_chatPageShowsTheLastNineLinesAndSendsAMessage() {
        loadPanel();
        MC.gui.setScreen(new RemoteScreen(null));
        run("click Sohbet");
        String screen = run("screen");
        // panelJson gives Ayşe ten lines, chat-0 to chat-9; only the last nine are shown.
        assertTrue(screen.contains("chat-1") && screen.contains("chat-9") && !screen.contains("chat-0"), screen);
        run("click Gönder");
        // Sending with an empty field shows the Mesaj yaz. hint instead of making a request.
        assertTrue(run("screen").contains("Mesaj yaz."));
        run("click ▶");
        run("type Mesaj yaz...=selam");
        run("click Gönder");
        until(() -> run("screen").contains("Mesaj kuyruğa alındı"));
        // After ▶ the message is sent for a2, not for a1 whose chat was shown first.
        assertEquals(json("{\"deviceId\":\"dev-1\",\"action\":\"send-chat\",\"accountId\":\"a2\",\"value\":\"selam\"}"), SERVER.lastCommand());
    }

    @Test
    void j9_rulesAreAddedToggledAndDeletedOnTheDevice() {
        loadPanel();
        MC.gui.setScreen(new RemoteScreen(null));
        run("click Oto. Mesajlar");
        run("type Metin veya /regex/i=naber");
        run("type Gönderilecek mesaj=iyi");
        // The new rule takes the selected account a1, and the rule travels as JSON text inside the
        // command's value.
        run("click Yeni kural ekle");
        until(() -> DemoState.INSTANCE.rules.size() == 2);
        JsonObject added = SERVER.lastCommand();
        assertEquals("add-rule", added.get("action").getAsString());
        JsonObject rule = json(added.get("value").getAsString());
        assertEquals(List.of("naber", "iyi", "a1"), List.of(rule.get("trigger").getAsString(), rule.get("message").getAsString(), rule.get("accountId").getAsString()));
        // #2 picks the second button labelled Aktif, which switches r1 off; the toggle-rule value
        // is again JSON text holding id and active.
        run("click Aktif #2");
        until(() -> !DemoState.INSTANCE.rules.get(0).active);
        assertEquals(json("{\"deviceId\":\"dev-1\",\"action\":\"toggle-rule\",\"value\":\"{\\\"id\\\":\\\"r1\\\",\\\"active\\\":false}\"}"), SERVER.lastCommand());
        run("click Sil");
        until(() -> DemoState.INSTANCE.rules.size() == 1);
        assertEquals("delete-rule", SERVER.lastCommand().get("action").getAsString());
        // Sil removed the rule added above, so r1 is the one left.
        assertEquals("r1", DemoState.INSTANCE.rules.get(0).id);
    }

    @Test
    void j10_addAccountSendsItEncryptedForTheDevice() throws Exception {
        loadPanel();
        MC.gui.setScreen(new RemoteScreen(null));
        // Port 25566 passes the 1–65535 check that RulesTest shows failing for 0.
        addAccount("25566");
        until(() -> run("screen").contains("Hesap ekleme kuyruğa alındı"));
        JsonObject command = SERVER.lastCommand();
        assertEquals("add-account", command.get("action").getAsString());
        // The value opens only with the private half of the device key whose public half panelJson
        // publishes, so the account was sealed for that device.
        JsonObject account = decrypt(command.get("value").getAsString(), DEVICE_KEY.getPrivate());
        // The command's accountId must equal the id inside the sealed account.
        assertEquals(command.get("accountId"), account.get("id"));
        assertEquals(List.of("Yeni", "yeni_01", "play.ornek.net", "25566", "merhaba"), List.of(account.get("profile").getAsString(),
                account.get("username").getAsString(), account.get("server").getAsString(), account.get("port").getAsString(), account.get("autoMessage").getAsString()));
    }

    @Test
    void j11_hudSettingsAreSavedToTheConfigFile() {
        MC.gui.setScreen(new RemoteScreen(null));
        run("click HUD Ayarları");
        run("click RGB: Açık");
        run("click Sola");
        run("click Aşağı");
        run("click Büyüt");
        RemoteConfig saved = RemoteConfig.load();
        // From the reset defaults 8, 8, 100 with RGB on: the RGB button turns it off, Sola moves
        // the HUD 20 px further from the right edge (8 → 28), Aşağı moves it down 10 (8 → 18) and
        // Büyüt adds 10 to the scale (100 → 110), each already on disk.
        assertEquals(List.of(false, 28, 18, 110), List.of(saved.rgbEnabled, saved.hudX, saved.hudY, saved.hudScale));
        run("click RGB: Kapalı");
        run("click Mor");
        saved = RemoteConfig.load();
        // Picking a colour stores its ARGB value, and RGB is expected off afterwards.
        assertEquals(0xFFAB6CFF, saved.accentColor);
        assertFalse(saved.rgbEnabled);
        run("click Sıfırla");
        saved = RemoteConfig.load();
        // Sıfırla brings back every default, the same values reset writes.
        assertEquals(List.of(true, 8, 8, 100, 0xFFD9FF37), List.of(saved.rgbEnabled, saved.hudX, saved.hudY, saved.hudScale, saved.accentColor));
    }

    @Test
    void j12_hudEditorDragsTheHudAndSavesOnRelease() {
        MC.gui.setScreen(new RemoteScreen(null));
        run("click HUD Ayarları");
        run("click Fareyle Taşı");
        assertInstanceOf(HudEditScreen.class, MC.gui.screen());
        // the box spans x 776-952, y 8-48; grabbed 24 px in, 12 px down
        run("drag 800 20 500 300");
        RemoteConfig saved = RemoteConfig.load();
        // Dropping the grab point at (500, 300) puts the box's left edge at 476 and its top at
        // 288; hudX counts from the right edge, so it becomes 960 − 476 − 176 = 308.
        assertEquals(List.of(960 - 476 - 176, 288), List.of(saved.hudX, saved.hudY));
        run("esc");
        // Escape returns to the panel the editor was opened from.
        assertInstanceOf(RemoteScreen.class, MC.gui.screen());
    }

    @Test
    void j13_refreshLogoutAndClose() {
        loadPanel();
        MC.gui.setScreen(new RemoteScreen(null));
        run("click Yenile");
        // Yenile forces a second panel fetch on top of the one loadPanel made.
        until(() -> SERVER.count(PANEL) == 2 && run("screen").contains("VDS verileri yenilendi"));
        run("click Çıkış Yap");
        assertInstanceOf(LoginScreen.class, MC.gui.screen());
        assertEquals("", RemoteConfig.load().token);
        // Logging out clears the saved token, the accounts in DemoState and the cached PanelModel.
        assertTrue(DemoState.INSTANCE.accounts.isEmpty() && AfkCoreRemoteClient.PANEL.accounts().isEmpty());
        LoginScreen parent = new LoginScreen(null);
        MC.gui.setScreen(new RemoteScreen(parent));
        run("click Kapat");
        // Kapat returns to whatever screen the panel was opened over.
        assertEquals(parent, MC.gui.screen());
    }

    @Test
    void j14_modMenuOpensLoginWithoutTokenElseThePanel() {
        run("modmenu");
        // With the empty token from reset, the mod menu entry opens login.
        assertInstanceOf(LoginScreen.class, MC.gui.screen());
        CONFIG.token = "tok";
        run("modmenu");
        assertInstanceOf(RemoteScreen.class, MC.gui.screen());
        // With a token it also fetches the panel and the licence status by itself.
        until(() -> DemoState.INSTANCE.accounts.size() == 6 && SERVER.count("GET /api/license/status") == 1);
    }

    @Test
    void j15_configFileFallsBackToDefaults() throws Exception {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "{\"apiBase\":\"http://127.0.0.1:1\",\"hudX\":42}");
        RemoteConfig config = RemoteConfig.load();
        // Only two keys are in the file; the rest, such as hudY, keep their defaults.
        assertEquals(List.of("http://127.0.0.1:1", 42, 8), List.of(config.apiBase, config.hudX, config.hudY));
        for (String broken : new String[] {"", "{kırık"}) {
            Files.writeString(FILE, broken);
            config = RemoteConfig.load();
            // Both an empty file and one that isn't JSON fall back to every default, including the
            // default apiBase.
            assertEquals(List.of("https://remote-api.example", 8, 100, true), List.of(config.apiBase, config.hudX, config.hudScale, config.rgbEnabled));
        }
        Files.delete(FILE);
        // With no file at all the token is the empty default.
        assertEquals("", RemoteConfig.load().token);
    }

    @Test
    void j16_publicCallsWithoutACallerWork() {
        // A PanelModel parsed from panelJson alone, with no screen or client state behind it.
        PanelModel panel = new PanelModel(json(panelJson()));
        // Active 4 and Lobby 1 come from the states in panelJson, the lobby one being Cem.
        assertEquals("VDS: 1 • Hesap: 6 • Aktif: 4 • Lobby: 1", panel.summary());
        assertEquals(List.of("Cem"), panel.lobbyAccounts().stream().map(PanelModel.Account::name).toList());
        // fat matches part of Fatih's name, giving a6.
        assertEquals("a6", panel.findAccount("fat").id());
        assertEquals(new CommandParser.Parsed("connect", "Ayşe"), CommandParser.parse("Ayşe bağlan"));
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        OverlayRenderer.extractRenderState(g, MC, panel, "");
        List<String> texts = g.texts.stream().map(GuiGraphicsExtractor.Text::text).toList();
        // The overlay draws straight from the model, including the LOBBY tag and the same +1
        // overflow line as the HUD.
        assertTrue(texts.containsAll(List.of("4 / 6 aktif", "VDS • dev-1", "LOBBY", "+1 hesap • Sağ Shift: Yönet")), texts.toString());
    }
}
