/*
 * Shows a login form over a dimmed card and sends the entered e-mail and password to
 * AfkCoreRemoteClient.API. After a successful login it refreshes the licence, then replaces itself
 * with RemoteScreen on the same parent. The submitting flag blocks a second request while one is
 * pending. The asynchronous result is handed back to the client thread with minecraft.execute
 * before any widget or screen is touched. A disabled full-width button serves as the status line
 * and is written only through setStatus.
 */
package com.lanrara.remote;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class LoginScreen extends Screen {
    private final Screen parent;
    private EditBox email;
    private EditBox password;
    private Button status;
    /**
     * True from the start of a request until its completion callback runs on the client thread;
     * login ignores clicks while it is set.
     */
    private boolean submitting;

    public LoginScreen(Screen parent) { super(Component.literal("AFKCore Remote - Giriş")); this.parent = parent; }

    @Override
    protected void init() {
        // Vertical anchor shared with extractRenderState, which recomputes the same formula so the
        // card lines up with the widgets; the floor of 35 keeps the header visible in short
        // windows, e.g. height 240 gives y = 55.
        int cx = width / 2, y = Math.max(35, height / 2 - 65);
        email = new EditBox(font, cx - 110, y, 220, 20, Component.literal("E-posta"));
        email.setHint(Component.literal("panel.example e-posta"));
        email.setMaxLength(254);
        // The stored e-mail is prefilled, and a null value becomes an empty field.
        email.setValue(AfkCoreRemoteClient.CONFIG.email == null ? "" : AfkCoreRemoteClient.CONFIG.email);
        addRenderableWidget(email);
        password = new EditBox(font, cx - 110, y + 28, 220, 20, Component.literal("Şifre"));
        password.setHint(Component.literal("Şifre"));
        password.setMaxLength(256);
        // Mask the typed password with asterisks
        password.addFormatter((value, ignored) -> FormattedCharSequence.forward("*".repeat(value.length()), Style.EMPTY));
        addRenderableWidget(password);

        addRenderableWidget(Button.builder(Component.literal("Giriş Yap"), b -> login()).bounds(cx - 110, y + 58, 106, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Kapat"), b -> onClose()).bounds(cx + 4, y + 58, 106, 20).build());
        // The status line is a button only to get text in the layout; it is disabled below, and
        // its label is cut to 44 characters here and 64 in setStatus.
        status = addRenderableWidget(Button.builder(Component.literal(shorten(LicenseState.label, 44)), b -> {}).bounds(cx - 110, y + 88, 220, 20).build());
        status.active = false;
    }

    /**
     * A blank e-mail (after trimming) or a blank password stops with a message and sends nothing;
     * the password is sent untrimmed. The licence refresh starts only after login succeeds, and a
     * failure in either stage arrives as error.
     */
    private void login() {
        if (submitting) return;
        String mail = this.email.getValue().trim();
        String pass = this.password.getValue();
        if (mail.isBlank() || pass.isBlank()) {
            setStatus("E-posta ve şifre gerekli.");
            return;
        }
        setStatus("Giriş yapılıyor...");
        submitting = true;
        AfkCoreRemoteClient.API.login(mail, pass)
                .thenCompose(x -> LicenseState.refresh())
                .whenComplete((result, error) -> {
                    // If the client is gone nothing is scheduled; otherwise submitting is cleared
                    // on the client thread before any other check, so a failed attempt can be
                    // retried.
                    if (minecraft == null) return;
                    minecraft.execute(() -> {
                        submitting = false;
                        // A reply that arrives after the user has left this screen changes
                        // nothing.
                        if (minecraft.gui.screen() != this) return;
                        if (error != null) {
                            // Only the innermost cause is shown, because the future wraps failures
                            // in completion exceptions.
                            setStatus("Hata: " + root(error));
                            return;
                        }
                        minecraft.gui.setScreen(new RemoteScreen(parent));
                        AfkCoreRemoteClient.refreshPanel(minecraft, true);
                    });
                });
    }

    private void setStatus(String text) {
        if (status != null) status.setMessage(Component.literal(shorten(text, 64)));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x88000000);
        int cx = width / 2, y = Math.max(35, height / 2 - 65);
        // The card is 252 pixels wide, 16 wider than the 220-pixel widgets on each side.
        g.fill(cx - 126, y - 57, cx + 126, y + 126, 0xE9101419);
        Rainbow.draw(g, cx - 126, y - 57, 252, 3);
        g.centeredText(font, Component.literal("AFKCore REMOTE"), cx, y - 42, 0xFFF4F7F8);
        g.centeredText(font, Component.literal("Site hesabınla giriş yap"), cx, y - 27, 0xFF8998A4);
        // Widgets are drawn after the card so they sit on top of it.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Walks to the deepest cause and falls back to toString when that cause has no message.
     */
    private static String root(Throwable t) {
        Throwable x = t;
        while (x.getCause() != null) x = x.getCause();
        return x.getMessage() == null ? x.toString() : x.getMessage();
    }
    /**
     * Keeps n-1 characters plus an ellipsis, so the result is exactly n long; e.g. a 70-character
     * error with n = 64 becomes 63 characters and '…'.
     */
    private static String shorten(String s, int n) { return s == null ? "" : s.length() <= n ? s : s.substring(0, n - 1) + "…"; }

    /**
     * Returns to the screen that opened this one.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.gui.setScreen(parent); }
}
