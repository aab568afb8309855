// Stand-in for NeoForge 21.1 (not served here): the mod list, whose config button opens a mod's
// config screen through its IConfigScreenFactory.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ModListScreen extends Screen {
    public ModListScreen() {
        super(Component.literal("Mods"));
    }

    public boolean openConfig(ModContainer container) {
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class);
        if (factory == null) {
            return false;
        }
        this.minecraft.setScreen(factory.createScreen(container, this));
        return true;
    }
}
