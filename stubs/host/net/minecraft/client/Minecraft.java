// Stand-in for Minecraft 1.21.1 (not served here): the client, with its level, player, screen and renderers.
package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final BlockColors blockColors = new BlockColors();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(this.blockColors);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    /**
     * Fixed size; Minecraft takes it from the window.
     */
    private int guiWidth = 854;
    private int guiHeight = 480;
    private int fps = 60;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        // Minecraft also calls added() on the new screen and, with no level loaded, shows the
        // title screen in place of null.
        if (screen != null) {
            screen.init(this, this.guiWidth, this.guiHeight);
        }
    }

    public void setWindowSize(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int getFps() {
        return this.fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public BlockColors getBlockColors() {
        return this.blockColors;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return this.blockRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return this.entityRenderDispatcher;
    }
}
