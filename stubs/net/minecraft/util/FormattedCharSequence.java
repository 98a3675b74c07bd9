// Stand-in for the game's formatted text (Minecraft): plain text only.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String getString();

    static FormattedCharSequence forward(String text, Style style) { return () -> text; }
}
