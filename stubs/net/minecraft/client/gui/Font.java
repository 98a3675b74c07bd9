// Stand-in for the game font (Minecraft): every character is six pixels wide.
package net.minecraft.client.gui;

public final class Font {
    public int width(String text) { return text.length() * 6; }
}
