// Stand-in for Minecraft 1.21.1 (not served here): collects a widget's narration.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(String type, Component contents);
}
