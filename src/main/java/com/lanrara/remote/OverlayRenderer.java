/*
 * Draws the compact account-status box in the top-right corner of the HUD, in two forms.
 * extractRenderState lays out a PanelModel at a fixed size and position. renderDemo lays out a
 * DemoState at the configured scale and offset, drawing in unscaled coordinates inside a pushed
 * pose matrix. Both forms list at most five accounts, each with a coloured dot, a shortened name
 * and a right-aligned state, and add a line that counts the rest. In both, the device line turns
 * red whenever lastError is non-blank.
 */
package com.lanrara.remote;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class OverlayRenderer {
    private OverlayRenderer() {}

    public static void extractRenderState(GuiGraphicsExtractor g, Minecraft client, PanelModel panel, String lastError) {
        // Returns without drawing when the client, its font or the panel is missing.
        if (client == null || client.font == null || panel == null) return;

        int sw = client.getWindow().getGuiScaledWidth();
        int right = sw - 8;
        int width = 176;
        int x1 = right - width;
        int y1 = 8;
        List<PanelModel.Account> accounts = panel.accounts();
        int shown = Math.min(5, accounts.size());
        int height = 40 + shown * 15 + (accounts.size() > shown ? 14 : 0);

        g.fill(x1, y1, right, y1 + height, 0xCC101419);
        g.fill(x1, y1, x1 + 3, y1 + height, 0xFF55E68A);
        g.fill(x1, y1, right, y1 + 1, 0x553FE77D);
        g.text(client.font, Component.literal("AFKCore Remote"), x1 + 10, y1 + 8, 0xFFF2F5F7, false);
        // Both counts cover every account, not only the five listed.
        String count = panel.onlineCount() + " / " + accounts.size() + " aktif";
        int countW = client.font.width(count);
        g.text(client.font, Component.literal(count), right - countW - 8, y1 + 8, 0xFF8DA0AE, false);
        String deviceSummary = panel.primaryDeviceLabel();
        // An empty primary device label means no device has reported yet, so a waiting text is
        // shown instead.
        g.text(client.font, Component.literal(deviceSummary.isBlank() ? "VDS bekleniyor" : deviceSummary),
                x1 + 10, y1 + 21, lastError != null && !lastError.isBlank() ? 0xFFFF7B72 : 0xFF62E793, false);

        int y = y1 + 36;
        for (int i = 0; i < shown; i++) {
            PanelModel.Account account = accounts.get(i);
            boolean online = account.isActive();
            int color = online ? 0xFF67E68F : 0xFF78838C;
            g.fill(x1 + 10, y + 3, x1 + 14, y + 7, color);
            g.text(client.font, Component.literal(shorten(account.name(), 15)), x1 + 20, y, 0xFFE8ECEF, false);
            String state = account.displayState();
            int w = client.font.width(state);
            g.text(client.font, Component.literal(state), right - w - 8, y, color, false);
            y += 15;
        }
        if (accounts.size() > shown) {
            String more = "+" + (accounts.size() - shown) + " hesap • Sağ Shift: Yönet";
            g.text(client.font, Component.literal(more), x1 + 10, y, 0xFF8DA0AE, false);
        }
    }

    public static void renderDemo(GuiGraphicsExtractor g, Minecraft client, DemoState demo, String lastError) {
        RemoteConfig config = AfkCoreRemoteClient.CONFIG;
        // hudScale is a percentage clamped to 50–150; e.g. 120 gives 1.2.
        float scale = Math.max(0.5F, Math.min(1.5F, config.hudScale / 100F));

        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();
        int shown = Math.min(5, demo.accounts.size());
        // The box height is the logical height times the scale, e.g. 129 at 1.2 rounds to 155; the
        // width never exceeds the screen.
        int boxHeight = Math.round((40 + shown * 15 + (demo.accounts.size() > shown ? 14 : 0)) * scale);
        int boxWidth = Math.min(screenWidth, Math.round(176 * scale));

        int maxX = Math.max(0, screenWidth - boxWidth);
        int maxY = Math.max(0, screenHeight - boxHeight);
        // hudX is measured from the right edge and hudY from the top, both clamped so the scaled
        // box stays on screen; e.g. hudX 10 on a 400-wide screen with box width 211 spans 179 to
        // 390.
        int rightOffset = Math.max(0, Math.min(maxX, config.hudX));
        int x2 = screenWidth - rightOffset;
        int x1 = x2 - boxWidth;
        int y1 = Math.max(0, Math.min(maxY, config.hudY));

        g.pose().pushMatrix();
        g.pose().translate(x1, y1);
        g.pose().scale(scale, scale);

        // Draw in unscaled local coordinates from here on
        x1 = 0;
        x2 = 176;
        int y = 0;
        // Recomputed without scale, because the pose matrix already applies it.
        int logicalHeight = 40 + shown * 15 + (demo.accounts.size() > shown ? 14 : 0);
        g.fill(x1, y, x2, y + logicalHeight, 0xCC101419);
        g.fill(x1, y, x1 + 3, y + logicalHeight, Rainbow.color(0F));
        Rainbow.draw(g, x1, y, 176, 2);
        g.text(client.font, Component.literal("AFKCore Remote"), x1 + 10, y + 8, 0xFFF2F5F7, false);
        String count = demo.onlineCount() + " / " + demo.accounts.size() + " aktif";
        g.text(client.font, Component.literal(count), x2 - client.font.width(count) - 8, y + 8, 0xFF8DA0AE, false);
        String status = lastError != null && !lastError.isBlank() ? "VDS: bağlantı hatası"
                : (demo.remoteCount() > 0 ? "VDS • " + demo.remoteCount() + " hesap" : "VDS verisi bekleniyor");
        g.text(client.font, Component.literal(status), x1 + 10, y + 21,
                lastError != null && !lastError.isBlank() ? 0xFFFF7B72 : Rainbow.color(.2F), false);

        y += 36;
        for (int i = 0; i < shown; i++) {
            DemoState.Account account = demo.accounts.get(i);
            int color = account.isConnected() ? 0xFF67E68F : 0xFF78838C;
            g.fill(x1 + 10, y + 3, x1 + 14, y + 7, color);
            g.text(client.font, Component.literal(shorten(account.profile, 15)), x1 + 20, y, 0xFFE8ECEF, false);
            String state = account.isConnected() ? "CONNECTED" : "DISCONNECTED";
            g.text(client.font, Component.literal(state), x2 - client.font.width(state) - 8, y, color, false);
            y += 15;
        }
        if (demo.accounts.size() > shown) {
            g.text(client.font, Component.literal("+" + (demo.accounts.size() - shown) + " hesap • Sağ Shift: Yönet"), x1 + 10, y, 0xFF8DA0AE, false);
        }
        // Pops the matrix pushed above so later HUD drawing is neither translated nor scaled.
        g.pose().popMatrix();
    }

    /**
     * Accepts null and always keeps at least one character before the ellipsis.
     */
    private static String shorten(String value, int max) {
        String s = value == null ? "" : value;
        return s.length() <= max ? s : s.substring(0, Math.max(1, max - 1)) + "…";
    }
}
