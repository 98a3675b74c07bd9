/*
 * Supplies the accent colour for the HUD and the screens. It is either the fixed configured colour
 * or, with rgbEnabled, a hue that cycles once every nine seconds; strips are then drawn as 4-pixel
 * stripes whose hue shifts across the width.
 */
package com.lanrara.remote;

import java.awt.Color;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class Rainbow {
    private Rainbow() {}

    public static int color(float offset) {
        if (!AfkCoreRemoteClient.CONFIG.rgbEnabled) {
            return AfkCoreRemoteClient.CONFIG.accentColor | 0xFF000000;
        }
        // offset shifts the hue as a fraction of the wheel; e.g. 4500 ms into the cycle with
        // offset 0.7 gives (0.5 + 0.7) % 1 = 0.2.
        float hue = ((System.currentTimeMillis() % 9_000L) / 9_000f + offset) % 1f;
        return 0xFF000000 | (Color.HSBtoRGB(hue, .65f, .95f) & 0x00FFFFFF);
    }

    public static void draw(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        if (!AfkCoreRemoteClient.CONFIG.rgbEnabled) {
            g.fill(x, y, x + width, y + height, color(0));
            return;
        }
        for (int i = 0; i < width; i += 4) {
            g.fill(x + i, y, x + Math.min(width, i + 4), y + height, color(i / (float) width));
        }
    }
}
