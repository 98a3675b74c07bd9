/*
 * Full-screen editor where the user drags the overlay to a new position, stored in CONFIG as hudX
 * measured from the right edge and hudY from the top. The hit box size comes from hudScale and the
 * account count. Dragging updates the config live; the config is saved on mouse release and again
 * on close.
 */
package com.lanrara.remote;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class HudEditScreen extends Screen {
    private final Screen parent;
    private boolean dragging;
    private double grabX, grabY;

    public HudEditScreen(Screen parent) { super(Component.literal("HUD Konumu")); this.parent = parent; }

    private int hudWidth() {
        // hudScale is a percentage clamped to 50–150%; 120 gives 1.2 and a width of round(211.2) =
        // 211.
        float scale = Math.max(0.5f, Math.min(1.5f, AfkCoreRemoteClient.CONFIG.hudScale / 100f));
        return Math.round(176 * scale);
    }

    private int hudHeight() {
        float scale = Math.max(0.5f, Math.min(1.5f, AfkCoreRemoteClient.CONFIG.hudScale / 100f));
        // Height is 40 plus 15 per account for up to 5 accounts, plus 14 when there are more.
        // Seven accounts at 100% give 40 + 75 + 14 = 129.
        return Math.round((40 + Math.min(5, DemoState.INSTANCE.accounts.size()) * 15 + (DemoState.INSTANCE.accounts.size() > 5 ? 14 : 0)) * scale);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0x44000000);
        OverlayRenderer.renderDemo(g, minecraft, DemoState.INSTANCE, AfkCoreRemoteClient.PANEL_ERROR);
        g.centeredText(font, Component.literal("HUD’u fareyle sürükle · ESC: kaydet ve dön"), width / 2, height - 25, -1);
        super.extractRenderState(g, mx, my, delta);
    }

    @Override public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        RemoteConfig c = AfkCoreRemoteClient.CONFIG;
        // Converts the right-anchored hudX into a left x for the hit test.
        int x = width - c.hudX - hudWidth();
        int h = hudHeight();
        if (e.button() == 0 && e.x() >= x && e.x() <= x + hudWidth() && e.y() >= c.hudY && e.y() <= c.hudY + h) {
            dragging = true;
            // The grab offset keeps the point under the cursor fixed relative to the box while
            // dragging.
            grabX = e.x() - x;
            grabY = e.y() - c.hudY;
            return true;
        }
        return super.mouseClicked(e, doubleClick);
    }
    @Override public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (!dragging) return super.mouseDragged(e, dx, dy);
        RemoteConfig c = AfkCoreRemoteClient.CONFIG;
        // The left edge is clamped inside the screen and then converted back to a right offset.
        // The outer max(0, …) keeps hudY non-negative when the screen is shorter than the HUD.
        int x = (int) Math.max(0, Math.min(width - hudWidth(), e.x() - grabX));
        c.hudX = Math.max(0, width - x - hudWidth());
        c.hudY = (int) Math.max(0, Math.min(Math.max(0, height - hudHeight()), e.y() - grabY));
        return true;
    }
    /**
     * Saves once when the drag ends, not on every drag event.
     */
    @Override public boolean mouseReleased(MouseButtonEvent e) { if (dragging) { dragging = false; AfkCoreRemoteClient.CONFIG.save(); return true; } return super.mouseReleased(e); }
    @Override public void onClose() { AfkCoreRemoteClient.CONFIG.save(); minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
