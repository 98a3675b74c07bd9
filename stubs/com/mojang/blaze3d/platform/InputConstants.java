// Stand-in for the game's key codes (Minecraft).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_RSHIFT = 344;
    public enum Type { KEYSYM }
}
