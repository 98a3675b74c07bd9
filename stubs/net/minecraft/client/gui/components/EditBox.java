// Stand-in for the game's text field (Minecraft): drawn as {name: value}, the value passed through
// its formatters, or {name: (hint)} while empty.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    public interface Formatter { FormattedCharSequence format(String value, int firstCharIndex); }

    private final List<Formatter> formatters = new ArrayList<>();
    private Component hint = Component.literal("");
    private int maxLength = 32;
    private String value = "";

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public Component getHint() { return hint; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; setValue(value); }
    public void addFormatter(Formatter formatter) { formatters.add(formatter); }
    public String getValue() { return value; }
    /**
     * The game's setValue also applies its filter and calls the responder; neither exists here.
     */
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        String shown = value;
        for (Formatter formatter : formatters) shown = formatter.format(shown, 0).getString();
        g.text("{" + message.getString() + ": " + (value.isEmpty() ? "(" + hint.getString() + ")" : shown) + "}", x + 4, y + (height - 8) / 2);
    }
}
