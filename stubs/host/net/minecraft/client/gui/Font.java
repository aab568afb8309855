// Stand-in for Minecraft 1.21.1 (not served here): the GUI font, six pixels a character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }

    public int width(Component text) {
        return this.width(text.getString());
    }
}
