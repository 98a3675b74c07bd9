// Stand-in for the game's screen base (Minecraft): widgets, drawing, mouse input and closing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {}

    /** Called by the game when the screen opens: sets its client, font and size, then builds it. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; this.font = minecraft.font; this.width = width; this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}
    public List<AbstractWidget> children() { return List.copyOf(widgets); }
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }
    protected void clearWidgets() { widgets.clear(); }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : children()) widget.extractRenderState(g, mouseX, mouseY, delta);
    }

    /** Presses the first active button under the pointer. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only buttons get clicks, and drags and releases reach no widget; the game passes all
        // three to its children.
        for (AbstractWidget widget : children()) {
            if (widget instanceof Button button && button.active && button.isMouseOver(event.x(), event.y())) { button.onPress(); return true; }
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }
    public boolean mouseReleased(MouseButtonEvent event) { return false; }
    public void onClose() { minecraft.gui.setScreen(null); }
    public boolean isPauseScreen() { return true; }
}
