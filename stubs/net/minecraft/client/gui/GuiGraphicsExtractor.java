// Stand-in for the game's draw calls (Minecraft). It is no renderer: it records each text at its
// position after the pose, so that the console can print what a screen or the HUD shows.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.network.chat.Component;

public final class GuiGraphicsExtractor {
    public record Text(int x, int y, String text) {}

    public final List<Text> texts = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() { return pose; }
    /**
     * Fills are dropped, so only texts reach the printed output.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(text.getString(), x, y); }
    public void centeredText(Font font, Component text, int x, int y, int color) { text(text.getString(), x - font.width(text.getString()) / 2, y); }

    public void text(String text, int x, int y) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        texts.add(new Text(Math.round(at.x), Math.round(at.y), text));
    }
}
