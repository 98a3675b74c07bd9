/*
 * Provides a client-side control panel for accounts held on a remote device, with pages for the
 * account list, chat, auto-reply rules, a two-step add-account form and HUD settings. Each page
 * switch builds a new screen instance through open, carrying only the parent, the page, a notice
 * and the list offset, so widget state is lost unless stored in the static draft or in shared
 * objects such as DemoState.INSTANCE and the client config. Remote actions go through the client
 * API as asynchronous commands whose results are moved back onto the client thread before touching
 * the notice or local state. init places the widgets for the current page, and extractRenderState
 * draws the panel, labels and rows around them using the same layout helpers.
 */
package com.lanrara.remote;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class RemoteScreen extends Screen {
    private enum Page {
        ACCOUNTS, CHAT, RULES, ADD, ADD_AUTO, HUD
    }

    /**
     * Holds add-account input across the ADD and ADD_AUTO pages. Each page is a separate screen
     * instance, so the values must live outside the instance between the two steps.
     */
    private static final class Draft {
        String profile = "";
        String username = "";
        String server = "";
        String port = "25565";
        String version = "1.21.11";
        String password = "";
        String commands = "";
        String autoMessage = "";
    }

    /**
     * Static so the draft survives page switches and reopening the screen; it is replaced with a
     * fresh Draft only after an add-account command succeeds.
     */
    private static Draft draft = new Draft();

    private final Screen parent;
    private final DemoState demo = DemoState.INSTANCE;
    private final Page page;
    /**
     * Status text shown at the bottom of the panel; callbacks overwrite it, and the render step
     * skips it when it is blank.
     */
    private String notice;
    /**
     * Remote id of the account armed for deletion; a second press on the same account's delete
     * button sends the command. It is an instance field, so any page switch clears it.
     */
    private String pendingDeleteId = "";
    /**
     * Index of the first account row shown; it is passed to every new instance so paging survives
     * rebuilds.
     */
    private int offset;
    private EditBox message;
    private EditBox trigger;
    private EditBox ruleMessage;
    private EditBox profile;
    private EditBox username;
    private EditBox server;
    private EditBox port;
    private EditBox version;
    private EditBox password;
    private EditBox commands;
    private EditBox autoMessage;

    public RemoteScreen(Screen parent) {
        this(parent, Page.ACCOUNTS, "", 0);
    }

    private RemoteScreen(Screen parent, Page page, String notice, int offset) {
        super(Component.literal("AFKCore Remote"));
        this.parent = parent;
        this.page = page;
        this.notice = notice;
        this.offset = offset;
    }

    /**
     * Replaces the whole screen rather than updating widgets, so init runs again and every field
     * is rebuilt empty or from the draft.
     */
    private void open(Page next, String info) {
        if (minecraft != null) minecraft.gui.setScreen(new RemoteScreen(parent, next, info, offset));
    }

    /**
     * Clamps the offset to the last valid index, e.g. with offset 5 and only 3 accounts left it
     * becomes min(5, 2) = 2, and with no accounts it becomes 0. On other pages nothing is rebuilt,
     * because their rows are drawn from live state every frame.
     */
    public void onAccountsChanged() {
        offset = Math.min(offset, Math.max(0, demo.accounts.size() - 1));
        if (page == Page.ACCOUNTS) open(page, notice);
        else if (page == Page.RULES) {
            // init creates new empty rule fields, so the typed trigger and message are saved first
            // and restored afterwards to keep the user's input.
            String savedTrigger = trigger.getValue();
            String savedMessage = ruleMessage.getValue();
            clearWidgets();
            init();
            trigger.setValue(savedTrigger);
            ruleMessage.setValue(savedMessage);
        }
    }

    public void onPanelRefreshed(String error) {
        // A null or blank error counts as a successful refresh.
        notice = error == null || error.isBlank() ? "VDS verileri yenilendi" : "Yenileme hatası: " + error;
    }

    /**
     * Every button is 20 pixels tall; the action runs on the client thread when the button is
     * pressed.
     */
    private void button(String label, int x, int y, int w, Runnable action) {
        addRenderableWidget(Button.builder(Component.literal(label), b -> action.run()).bounds(x, y, w, 20).build());
    }

    /**
     * The hint is used both as the widget's message and as the grey placeholder shown while the
     * box is empty.
     */
    private EditBox field(int x, int y, int w, String hint, int max) {
        EditBox box = new EditBox(font, x, y, w, 20, Component.literal(hint));
        box.setHint(Component.literal(hint));
        box.setMaxLength(max);
        addRenderableWidget(box);
        return box;
    }

    /**
     * At most 650 wide, leaving at least 12 pixels on each side on small windows.
     */
    private int panelW() {
        return Math.min(650, width - 24);
    }

    private int panelH() {
        return Math.min(410, height - 24);
    }

    private int left() {
        return (width - panelW()) / 2;
    }

    private int top() {
        return (height - panelH()) / 2;
    }

    /**
     * The content column starts 148 pixels into the panel, just past the 134-pixel sidebar that
     * the render step fills. For a window 800 wide, panelW is 650, left is 75, cx is 223 and cw is
     * 486, so content ends 16 pixels before the panel's right edge.
     */
    private int cx() {
        return left() + 148;
    }

    private int cw() {
        return panelW() - 164;
    }

    @Override
    protected void init() {
        int l = left(), t = top(), x = cx(), w = cw();
        button("Hesaplar", l + 14, t + 65, 112, () -> open(Page.ACCOUNTS, ""));
        button("Sohbet", l + 14, t + 93, 112, () -> open(Page.CHAT, ""));
        button("Oto. Mesajlar", l + 14, t + 121, 112, () -> open(Page.RULES, ""));
        button("Hesap Ekle", l + 14, t + 149, 112, () -> open(Page.ADD, ""));
        button("HUD Ayarları", l + 14, t + 177, 112, () -> open(Page.HUD, ""));
        button("Yenile", l + 14, t + panelH() - 93, 112, () -> {
            // The notice is set before the refresh call, and onPanelRefreshed later replaces it
            // with the outcome.
            notice = "VDS hesapları yenileniyor...";
            if (minecraft != null) AfkCoreRemoteClient.refreshPanel(minecraft, true);
        });
        button("Çıkış Yap", l + 14, t + panelH() - 65, 112, () -> {
            // Logout clears the stored credentials, the license flags, the remote accounts and the
            // panel model before switching to the login screen.
            AfkCoreRemoteClient.CONFIG.logout();
            LicenseState.authenticated = false;
            LicenseState.label = "Giriş yapılmadı";
            demo.clearRemote();
            AfkCoreRemoteClient.PANEL = new PanelModel(null);
            if (minecraft != null) minecraft.gui.setScreen(new LoginScreen(parent));
        });
        button("Kapat", l + 14, t + panelH() - 37, 112, this::onClose);

        switch (page) {
            case ACCOUNTS -> {
                // Shows at most five accounts starting at offset; the bound stays correct after
                // the offset is clamped in onAccountsChanged.
                for (int i = 0; i < Math.min(5, demo.accounts.size() - offset); i++) {
                    DemoState.Account a = demo.accounts.get(offset + i);
                    // Rows are 48 pixels apart; buttons sit 11 pixels below each row background,
                    // which extractRenderState draws from t + 78.
                    int y = t + 89 + i * 48;
                    // The label and the action are both decided from the connection state when the
                    // page is built, so they stay consistent until the next rebuild.
                    button(a.isConnected() ? "Disconnect" : "Connect", x + w - 218, y, 78, () -> sendCommand(a, a.isConnected() ? "disconnect" : "connect", ""));
                    button("Reconnect", x + w - 136, y, 78, () -> sendCommand(a, "reconnect", ""));
                    button("Sil", x + w - 54, y, 52, () -> removeAccount(a));
                }
                if (demo.accounts.size() > 5) {
                    button("◀", x, t + panelH() - 58, 28, () -> {
                        offset = Math.max(0, offset - 5);
                        open(Page.ACCOUNTS, notice);
                    });
                    button("▶", x + 34, t + panelH() - 58, 28, () -> {
                        // Forward paging clamps to the last index, e.g. with 12 accounts the
                        // offset goes 0, 5, 10, 11.
                        offset = Math.min(demo.accounts.size() - 1, offset + 5);
                        open(Page.ACCOUNTS, notice);
                    });
                }
            }
            case CHAT -> {
                button("◀", x, t + 92, 28, () -> selectAccount(-1));
                button("▶", x + w - 28, t + 92, 28, () -> selectAccount(1));
                message = field(x, t + 157, w - 83, "Mesaj yaz...", 256);
                button("Gönder", x + w - 77, t + 157, 77, () -> {
                    if (demo.accounts.isEmpty()) notice = "Önce hesap ekle.";
                    else if (message.getValue().isBlank()) notice = "Mesaj yaz.";
                    else sendCommand(demo.accounts.get(Math.min(demo.selectedAccount, demo.accounts.size() - 1)), "send-chat", message.getValue());
                });
            }
            case RULES -> {
                button("◀", x, t + 77, 28, () -> selectAccount(-1));
                button("▶", x + w - 28, t + 77, 28, () -> selectAccount(1));
                trigger = field(x, t + 123, w, "Metin veya /regex/i", 100);
                ruleMessage = field(x, t + 169, w, "Gönderilecek mesaj", 256);
                button("Yeni kural ekle", x, t + 201, 122, () -> {
                    if (demo.accounts.isEmpty()) notice = "Önce kuralı çalıştıracak hesabı seç.";
                    else if (trigger.getValue().isBlank() || ruleMessage.getValue().isBlank()) notice = "Tetikleyici ve mesaj gir.";
                    else {
                        // Rules are bound to the selected account's remote id and device, so
                        // accounts not present on a remote device are refused.
                        DemoState.Account account = demo.accounts.get(Math.min(demo.selectedAccount, demo.accounts.size() - 1));
                        if (!account.isRemote() || account.remoteDeviceId.isBlank()) {
                            notice = "Seçilen hesap VDS'ye bağlı değil.";
                            return;
                        }
                        DemoState.Rule rule = new DemoState.Rule(trigger.getValue().trim(), ruleMessage.getValue().trim(), account.remoteId, account.remoteDeviceId);
                        JsonObject data = new JsonObject();
                        data.addProperty("id", rule.id);
                        data.addProperty("trigger", rule.trigger);
                        data.addProperty("message", rule.message);
                        data.addProperty("accountId", rule.accountId);
                        // The rule joins the local list only after the device accepts the command,
                        // so a failed send leaves the list unchanged.
                        sendRule(account.remoteDeviceId, "add-rule", data, () -> {
                            demo.rules.add(rule);
                            open(Page.RULES, "Kural " + account.profile + " hesabına eklendi");
                        });
                    }
                });
                for (int i = 0; i < Math.min(4, demo.rules.size()); i++) {
                    // Walks the list from the end, so the four newest rules appear first, in the
                    // same order as the rows drawn in extractRenderState.
                    DemoState.Rule r = demo.rules.get(demo.rules.size() - 1 - i);
                    button(r.active ? "Aktif" : "Pasif", x + w - 111, t + 259 + i * 32, 63, () -> {
                        JsonObject data = new JsonObject();
                        data.addProperty("id", r.id);
                        // Sends the inverted state; the local flag flips only in the success
                        // callback.
                        data.addProperty("active", !r.active);
                        sendRule(r.deviceId, "toggle-rule", data, () -> {
                            r.active = !r.active;
                            open(Page.RULES, r.active ? "Kural aktif" : "Kural pasif");
                        });
                    });
                    button("Sil", x + w - 44, t + 259 + i * 32, 44, () -> {
                        JsonObject data = new JsonObject();
                        data.addProperty("id", r.id);
                        sendRule(r.deviceId, "delete-rule", data, () -> {
                            demo.rules.removeIf(item -> item.id.equals(r.id));
                            open(Page.RULES, "Kural silindi");
                        });
                    });
                }
            }
            case ADD -> {
                profile = field(x, t + 76, w, "Profil adı", 50);
                profile.setValue(draft.profile);
                username = field(x, t + 118, w, "Minecraft kullanıcı adı / e-posta", 80);
                username.setValue(draft.username);
                password = field(x, t + 160, w, "Şifre (isteğe bağlı)", 100);
                password.setValue(draft.password);
                // The formatter changes only what is drawn, replacing every character with an
                // asterisk; getValue still returns the real password.
                password.addFormatter((value, index) -> FormattedCharSequence.forward("*".repeat(value.length()), Style.EMPTY));
                server = field(x, t + 202, w, "Sunucu / IP", 100);
                server.setValue(draft.server);
                port = field(x, t + 244, w / 2 - 5, "Port", 5);
                port.setValue(draft.port);
                version = field(x + w / 2 + 5, t + 244, w / 2 - 5, "Sürüm", 30);
                version.setValue(draft.version);
                // saveDraft must run before open, because the next page is a new instance that no
                // longer holds these fields.
                button("Devam: Oto Mesaj", x, t + 283, 150, () -> {
                    saveDraft();
                    open(Page.ADD_AUTO, "");
                });
            }
            case ADD_AUTO -> {
                commands = field(x, t + 91, w, "Otomatik giriş komutları (; ile ayır)", 500);
                commands.setValue(draft.commands);
                autoMessage = field(x, t + 161, w, "Otomatik mesaj", 256);
                autoMessage.setValue(draft.autoMessage);
                button("◀ Geri", x, t + 233, 85, () -> {
                    // Commands and message are stored untrimmed here; addAccount trims them when
                    // the account is actually sent.
                    draft.commands = commands.getValue();
                    draft.autoMessage = autoMessage.getValue();
                    open(Page.ADD, "");
                });
                button("Hesap Ekle", x + 95, t + 233, 112, this::addAccount);
            }
            case HUD -> {
                RemoteConfig config = AfkCoreRemoteClient.CONFIG;
                button(config.rgbEnabled ? "RGB: Açık" : "RGB: Kapalı", x, t + 82, 158, () -> {
                    config.rgbEnabled = !config.rgbEnabled;
                    config.save();
                    String info = config.rgbEnabled ? "RGB efektleri açıldı" : "RGB efektleri kapatıldı";
                    minecraft.gui.setScreen(new RemoteScreen(parent, Page.HUD, info, offset));
                });
                // hudX is measured from the right edge, so moving left increases it
                button("Sola", x, t + 137, 76, () -> adjustHud(20, 0, 0));
                button("Sağa", x + 82, t + 137, 76, () -> adjustHud(-20, 0, 0));
                button("Yukarı", x, t + 163, 76, () -> adjustHud(0, -10, 0));
                button("Aşağı", x + 82, t + 163, 76, () -> adjustHud(0, 10, 0));
                button("Küçült", x, t + 218, 76, () -> adjustHud(0, 0, -10));
                button("Büyüt", x + 82, t + 218, 76, () -> adjustHud(0, 0, 10));
                // ARGB colours with full alpha; each button captures its own colour from the loop.
                int[] colors = {0xFFD9FF37, 0xFF42A5F5, 0xFFAB6CFF, 0xFFFF5CA8, 0xFFF4F7F8};
                String[] names = {"Limon", "Mavi", "Mor", "Pembe", "Beyaz"};
                for (int i = 0; i < colors.length; i++) {
                    int color = colors[i];
                    button(names[i], x + i * 65, t + 273, 60, () -> setAccent(color));
                }
                // Restores the HUD position, scale and colour mode to fixed defaults and saves
                // them at once.
                button("Sıfırla", x, t + 315, 80, () -> {
                    RemoteConfig c = AfkCoreRemoteClient.CONFIG;
                    c.hudX = 8;
                    c.hudY = 8;
                    c.hudScale = 100;
                    c.rgbEnabled = true;
                    c.accentColor = 0xFFD9FF37;
                    c.save();
                    open(Page.HUD, "HUD sıfırlandı");
                });
                button("Fareyle Taşı", x + 90, t + 315, 110, () -> minecraft.gui.setScreen(new HudEditScreen(this)));
            }
        }
    }


    /**
     * Clamps the scale to 50 to 150 percent, then keeps the HUD fully on screen using its scaled
     * size. With 7 accounts at scale 100 the height is 40 + 5 × 15 + 14 = 129 and the width is
     * 176. The screen is not rebuilt; the position and scale labels read the config every frame,
     * so they update right away.
     */
    private void adjustHud(int dx, int dy, int ds) {
        RemoteConfig c = AfkCoreRemoteClient.CONFIG;
        c.hudScale = Math.max(50, Math.min(150, c.hudScale + ds));
        float scale = Math.max(.5f, Math.min(1.5f, c.hudScale / 100f));
        int hudWidth = Math.round(176 * scale);
        int hudHeight = Math.round((40 + Math.min(5, DemoState.INSTANCE.accounts.size()) * 15 + (DemoState.INSTANCE.accounts.size() > 5 ? 14 : 0)) * scale);
        c.hudX = Math.max(0, Math.min(Math.max(0, width - hudWidth), c.hudX + dx));
        c.hudY = Math.max(0, Math.min(Math.max(0, height - hudHeight), c.hudY + dy));
        c.save();
        notice = "HUD ayarı kaydedildi";
    }

    /**
     * Choosing a fixed colour turns RGB mode off, so the chosen colour is what shows.
     */
    private void setAccent(int color) {
        RemoteConfig c = AfkCoreRemoteClient.CONFIG;
        c.accentColor = color;
        c.rgbEnabled = false;
        c.save();
        open(Page.HUD, "Sabit renk seçildi");
    }

    private void sendCommand(DemoState.Account account, String action, String value) {
        // The panel model is the source of the device id, so an account without a matching remote
        // entry cannot receive commands.
        PanelModel.Account remote = AfkCoreRemoteClient.PANEL.findAccount(account.remoteId, account.remoteDeviceId);
        if (!account.isRemote() || remote == null || remote.deviceId().isBlank()) {
            notice = "Bu hesap VDS'ye bağlı değil.";
            return;
        }
        notice = "Komut gönderiliyor...";
        // whenComplete may run off the client thread, so screen state is changed only inside
        // minecraft.execute.
        AfkCoreRemoteClient.API.command(remote.deviceId(), action, remote.id(), value).whenComplete((result, error) -> {
            if (minecraft != null) {
                minecraft.execute(() -> {
                    // The error's cause is preferred when present, since a failed future usually
                    // wraps the real exception, with its message on the cause.
                    notice = error == null ? (action.equals("send-chat") ? "Mesaj kuyruğa alındı" : "Komut kuyruğa alındı") : "Komut hatası: " + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage());
                    // The chat box is cleared only after a successful send, and only on the chat
                    // page where the field exists.
                    if (error == null && action.equals("send-chat") && message != null) message.setValue("");
                });
            }
        });
    }

    private void sendRule(String preferredDeviceId, String action, JsonObject data, Runnable onSuccess) {
        // Rules with no stored device, such as ones without a device id, fall back to the panel's
        // default rule device.
        String deviceId = preferredDeviceId == null || preferredDeviceId.isBlank() ? AfkCoreRemoteClient.PANEL.ruleDeviceId() : preferredDeviceId;
        if (deviceId.isBlank()) {
            notice = "VDS istemcisi bağlı değil.";
            return;
        }
        // Rule commands pass an empty account id; the rule's own fields travel as the JSON string.
        AfkCoreRemoteClient.API.command(deviceId, action, "", data.toString()).whenComplete((result, error) -> {
            if (minecraft != null) minecraft.execute(() -> {
                if (error == null) onSuccess.run();
                else notice = "Kural hatası: " + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage());
            });
        });
    }

    private void selectAccount(int delta) {
        if (demo.accounts.isEmpty())
            notice = "Önce hesap ekle.";
        else {
            // floorMod wraps both ways, e.g. with 3 accounts, index 0 and delta -1 gives 2.
            demo.selectedAccount = Math.floorMod(demo.selectedAccount + delta, demo.accounts.size());
            notice = "";
        }
    }

    private void addAccount() {
        // Reads the ADD_AUTO fields here, while the ADD fields were already copied to the draft by
        // saveDraft on the previous page.
        draft.commands = commands.getValue().trim();
        draft.autoMessage = autoMessage.getValue().trim();
        String p = draft.profile.trim(), u = draft.username.trim(), s = draft.server.trim(), po = draft.port.trim(), v = draft.version.trim();
        if (p.isBlank() || u.isBlank() || s.isBlank()) {
            notice = "Profil adı, kullanıcı adı ve sunucu gerekli.";
            return;
        }
        // A blank port falls back to the default; any other value must parse to 1 to 65535, so
        // "70000" and "abc" both fail here.
        if (po.isBlank()) po = "25565";
        try {
            int n = Integer.parseInt(po);
            if (n < 1 || n > 65535) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            notice = "Port 1-65535 arasında olmalı.";
            return;
        }
        if (v.isBlank()) v = "1.21.11";
        // Adding needs both a device and its public key; without the key the payload cannot be
        // encrypted, so nothing is sent.
        String deviceId = AfkCoreRemoteClient.PANEL.primaryDeviceId();
        String publicKey = AfkCoreRemoteClient.PANEL.publicKey(deviceId);
        if (deviceId.isBlank() || publicKey.isBlank()) {
            notice = "VDS istemcisi güvenli hesap eklemeye hazır değil.";
            return;
        }
        // A fresh UUID identifies the new account both inside the payload and as the command's
        // account id argument.
        String id = UUID.randomUUID().toString();
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("profile", p);
        data.addProperty("username", u);
        data.addProperty("server", s);
        data.addProperty("port", po);
        data.addProperty("version", v);
        // The password is sent as typed, without trimming, unlike the other fields.
        data.addProperty("password", draft.password);
        data.addProperty("commands", draft.commands);
        data.addProperty("autoMessage", draft.autoMessage);
        try {
            // account data is encrypted with the device's public key before it leaves the client
            String encrypted = RemoteEnvelope.encrypt(data, publicKey);
            notice = "Hesap VDS'ye gönderiliyor...";
            AfkCoreRemoteClient.API.command(deviceId, "add-account", id, encrypted).whenComplete((result, error) -> {
                if (minecraft != null) minecraft.execute(() -> {
                    if (error == null) {
                        // The draft is reset only on success; on failure it is kept so the user
                        // can retry without retyping.
                        draft = new Draft();
                        open(Page.ACCOUNTS, "Hesap ekleme kuyruğa alındı");
                    } else {
                        notice = "Hesap eklenemedi: " + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage());
                    }
                });
            });
        } catch (Exception error) {
            notice = "Şifreleme hatası: " + error.getMessage();
        }
    }

    private void removeAccount(DemoState.Account account) {
        // Accounts that are not remote are removed locally at once, with no confirmation step.
        if (!account.isRemote()) {
            demo.removeLocal(account);
            open(Page.ACCOUNTS, "Yerel hesap silindi");
        } else if (!account.remoteId.equals(pendingDeleteId)) {
            // remote accounts need a second press to confirm deletion
            pendingDeleteId = account.remoteId;
            notice = account.profile + " silinsin mi? Tekrar Sil'e bas.";
        } else {
            // The pending id is cleared before sending, so a further press asks for confirmation
            // again.
            pendingDeleteId = "";
            sendCommand(account, "remove-account", "");
        }
    }

    /**
     * Copies only the ADD page fields, so it may be called only while that page's widgets exist.
     */
    private void saveDraft() {
        draft.profile = profile.getValue();
        draft.username = username.getValue();
        draft.password = password.getValue();
        draft.server = server.getValue();
        draft.port = port.getValue();
        draft.version = version.getValue();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Dims the world behind the screen, then fills the panel, the 134-pixel sidebar, a 3-pixel
        // rainbow strip along the top and a 1-pixel divider under the header.
        g.fill(0, 0, width, height, 0x88000000);
        int l = left(), t = top(), x = cx(), w = cw(), h = panelH();
        g.fill(l, t, l + panelW(), t + h, 0xE9101419);
        g.fill(l, t, l + 134, t + h, 0xF0141A20);
        Rainbow.draw(g, l, t, panelW(), 3);
        g.fill(l + 134, t + 56, l + panelW() - 14, t + 57, 0x332A333B);
        g.text(font, Component.literal("AFKCore"), l + 16, t + 18, 0xFFF4F7F8, false);
        g.text(font, Component.literal("REMOTE"), l + 16, t + 31, Rainbow.color(0), false);
        String title = switch (page) {
            case ACCOUNTS -> "VDS HESAPLARI";
            case CHAT -> "SOHBET";
            case RULES -> "OTO. MESAJLAR";
            case ADD -> "HESAP EKLE";
            case ADD_AUTO -> "OTOMATİK MESAJ / GİRİŞ";
            case HUD -> "HUD AYARLARI";
        };
        g.text(font, Component.literal(title), x, t + 20, 0xFFF4F7F8, false);
        g.text(font, Component.literal(shorten(LicenseState.label, 66)), x, t + 36, 0xFF8998A4, false);
        switch (page) {
            case ACCOUNTS -> {
                String countText = "VDS: " + demo.remoteCount() + " • Toplam: " + demo.accounts.size() + " • Aktif: " + demo.onlineCount();
                g.text(font, Component.literal(countText), x, t + 63, 0xFF8998A4, false);
                for (int i = 0; i < Math.min(5, demo.accounts.size() - offset); i++) {
                    DemoState.Account a = demo.accounts.get(offset + i);
                    int y = t + 78 + i * 48;
                    g.fill(x, y, x + w, y + 36, 0xB51A2128);
                    g.fill(x + 9, y + 11, x + 14, y + 16, a.isConnected() ? 0xFF59E58A : 0xFF6D7881);
                    // The name line shows the device label for remote accounts or a demo tag for
                    // local ones, cut to 24 characters.
                    g.text(font, Component.literal(shorten(a.profile + (a.isRemote() ? " [" + AfkCoreRemoteClient.PANEL.deviceLabel(a.remoteDeviceId) + "]" : " [DEMO]"), 24)), x + 21, y + 6, 0xFFF0F3F5, false);
                    g.text(font, Component.literal(shorten(a.username + " • " + a.server, 33)), x + 21, y + 20, 0xFF87939B, false);
                }
                if (demo.accounts.isEmpty())
                    g.text(font, Component.literal("VDS hesapları bekleniyor. Yenile'ye basabilirsin."), x, t + 91, 0xFF8998A4, false);
                if (!AfkCoreRemoteClient.PANEL_ERROR.isBlank())
                    g.text(font, Component.literal(shorten("API: " + AfkCoreRemoteClient.PANEL_ERROR, 65)), x, t + h - 44, 0xFFFF7B72, false);
            }
            case CHAT -> {
                g.text(font, Component.literal("Hesap seçimi"), x, t + 73, 0xFF8998A4, false);
                String selected = demo.accounts.isEmpty() ? "Hesap yok" : demo.accounts.get(Math.min(demo.selectedAccount, demo.accounts.size() - 1)).profile;
                g.centeredText(font, Component.literal(shorten(selected, 35)), x + w / 2, t + 98, 0xFFF0F3F5);
                g.text(font, Component.literal("Mesaj"), x, t + 140, 0xFF8998A4, false);
                String id = demo.accounts.isEmpty() ? "" : demo.accounts.get(Math.min(demo.selectedAccount, demo.accounts.size() - 1)).remoteId;
                DemoState.Account selectedAccount = demo.accounts.isEmpty() ? null : demo.accounts.get(Math.min(demo.selectedAccount, demo.accounts.size() - 1));
                List<PanelModel.ChatLine> lines = AfkCoreRemoteClient.PANEL.chats(id, selectedAccount == null ? "" : selectedAccount.profile, selectedAccount == null ? "" : selectedAccount.remoteDeviceId);
                // Shows the last nine chat lines, e.g. with 20 lines it draws indices 11 to 19,
                // each 16 pixels apart.
                int start = Math.max(0, lines.size() - 9);
                g.text(font, Component.literal("Minecraft sohbeti"), x, t + 192, 0xFF8998A4, false);
                for (int i = start; i < lines.size(); i++)
                    g.text(font, Component.literal(shorten(lines.get(i).message(), 74)), x, t + 210 + (i - start) * 16, 0xFFE2E7E9, false);
            }
            case RULES -> {
                g.text(font, Component.literal("Hangi hesaptan gönderilecek?"), x, t + 64, 0xFF8998A4, false);
                String selected = demo.accounts.isEmpty() ? "Hesap yok" : demo.accounts.get(Math.min(demo.selectedAccount, demo.accounts.size() - 1)).profile;
                g.centeredText(font, Component.literal(shorten(selected, 35)), x + w / 2, t + 83, 0xFFF0F3F5);
                g.text(font, Component.literal("Tetikleyici"), x, t + 107, 0xFF8998A4, false);
                g.text(font, Component.literal("Gönderilecek mesaj"), x, t + 153, 0xFF8998A4, false);
                g.text(font, Component.literal("Kurallar"), x, t + 241, 0xFF8998A4, false);
                for (int i = 0; i < Math.min(4, demo.rules.size()); i++) {
                    DemoState.Rule r = demo.rules.get(demo.rules.size() - 1 - i);
                    int y = t + 255 + i * 32;
                    g.fill(x, y, x + w, y + 27, 0xB51A2128);
                    g.text(font, Component.literal(shorten(ruleAccountName(r) + ": " + r.trigger + " → " + r.message, 36)), x + 8, y + 7, 0xFFF0F3F5, false);
                }
            }
            case ADD -> {
                String[] labels = {"Profil adı", "Minecraft kullanıcı adı / e-posta", "Şifre", "Sunucu / IP"};
                for (int i = 0; i < labels.length; i++)
                    g.text(font, Component.literal(labels[i]), x, t + 62 + i * 42, 0xFF8998A4, false);
                g.text(font, Component.literal("Port"), x, t + 230, 0xFF8998A4, false);
                g.text(font, Component.literal("Sürüm"), x + w / 2 + 5, t + 230, 0xFF8998A4, false);
            }
            case ADD_AUTO -> {
                g.text(font, Component.literal("Otomatik giriş komutları"), x, t + 75, 0xFF8998A4, false);
                g.text(font, Component.literal("Örn: /login şifre; /home"), x, t + 117, 0xFF8998A4, false);
                g.text(font, Component.literal("Otomatik mesaj"), x, t + 145, 0xFF8998A4, false);
                g.text(font, Component.literal("Bu bilgiler VDS'ye şifreli olarak gönderilir."), x, t + 194, 0xFF8998A4, false);
            }
            case HUD -> {
                RemoteConfig c = AfkCoreRemoteClient.CONFIG;
                g.text(font, Component.literal("Renk modu"), x, t + 66, 0xFF8998A4, false);
                g.text(font, Component.literal("Konum: sağdan " + c.hudX + " px, üstten " + c.hudY + " px"), x, t + 121, 0xFF8998A4, false);
                g.text(font, Component.literal("Ölçek: %" + c.hudScale), x, t + 202, 0xFF8998A4, false);
                g.text(font, Component.literal("Sabit renk paleti"), x, t + 257, 0xFF8998A4, false);
            }
        }
        if (!notice.isBlank()) g.text(font, Component.literal(shorten(notice, 70)), x, t + h - 26, 0xFF72D996, false);
        // The widgets are drawn after the panel backgrounds so they sit on top of them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Keeps n - 1 characters and appends an ellipsis, so the result is at most n long, e.g.
     * "abcdefg" with n = 5 becomes "abcd…".
     */
    private static String shorten(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n - 1) + "…";
    }

    /**
     * Matches the rule's account id and, when the rule names a device, that device too. A rule
     * with no account id gets the all-accounts label; one whose account is not in the list gets a
     * generic label.
     */
    private String ruleAccountName(DemoState.Rule rule) {
        for (DemoState.Account account : demo.accounts) {
            if (account.remoteId.equals(rule.accountId) && (rule.deviceId.isBlank() || account.remoteDeviceId.equals(rule.deviceId))) return account.profile;
        }
        return rule.accountId.isBlank() ? "Tüm hesaplar" : "Hesap";
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }
}
