// Stand-in for Minecraft 1.21.1 (not served here): a slider over 0..1; a click at an x position sets
// the value, then applyValue (when it changed) and updateMessage run.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractButton {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    public double getValue() {
        return this.value;
    }

    @Override
    public void onPress() {
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        this.setValue((mouseX - (this.getX() + 4)) / (this.width - 8));
    }

    private void setValue(double value) {
        double old = this.value;
        this.value = Math.max(0.0D, Math.min(1.0D, value));
        if (old != this.value) {
            this.applyValue();
        }
        this.updateMessage();
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
