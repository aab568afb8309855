// Stand-in for Minecraft 1.21.1 (not served here): a widget pressed by a click.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) {
        this.onPress();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws a flat rectangle and left-aligned label; Minecraft draws a sprite with its label
        // centred.
        graphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, this.active ? 0xFF6F6F6F : 0xFF2F2F2F);
        graphics.drawString(net.minecraft.client.Minecraft.getInstance().font, this.getMessage(), this.getX() + 4, this.getY() + (this.height - 8) / 2, 0xFFFFFF, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
