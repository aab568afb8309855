// Stand-in for Minecraft 1.21.1 (not served here): keeps what a screen draws, as text and rectangles.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<int[]> rectangles = new ArrayList<>();

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // The shadow flag is dropped; Minecraft draws a shadow when it is true.
        this.texts.add(new DrawnText(text, x, y, color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return this.drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return this.drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        this.drawString(font, text.getString(), x - font.width(text) / 2, y, color, true);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        // Stored as given; Minecraft swaps coordinates when a minimum exceeds its maximum.
        this.rectangles.add(new int[] {minX, minY, maxX, maxY, color});
    }

    public List<DrawnText> texts() {
        return this.texts;
    }

    public List<int[]> rectangles() {
        return this.rectangles;
    }

    public record DrawnText(String text, int x, int y, int color) {
    }
}
