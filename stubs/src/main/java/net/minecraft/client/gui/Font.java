// Stand-in for net.minecraft.client.gui.Font (Minecraft 1.21.1): a fixed-width font, 9 px lines and 6 px per character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }
    public int width(FormattedText text) { return width(text.getString()); }
}
