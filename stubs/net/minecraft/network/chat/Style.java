// Stand-in for the game's text style (Minecraft).
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();
}
