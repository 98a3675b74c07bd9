// Stand-in for the game's key bindings (Minecraft): a key counts its presses until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }

    private final int key;
    private int clicks;

    /**
     * Name, type and category are dropped here; the game's binding keeps them.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, Category category) { this.key = key; }

    public int key() { return key; }
    public synchronized void click() { clicks++; }
    public synchronized boolean consumeClick() { if (clicks == 0) return false; clicks--; return true; }
}
