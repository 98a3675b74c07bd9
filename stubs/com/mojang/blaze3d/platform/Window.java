// Stand-in for the game window (Minecraft): a fixed gui-scaled size.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width, height;

    public Window(int width, int height) { this.width = width; this.height = height; }
    public int getGuiScaledWidth() { return width; }
    public int getGuiScaledHeight() { return height; }
}
