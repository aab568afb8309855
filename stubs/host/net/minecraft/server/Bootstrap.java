// Stand-in for Minecraft 1.21.1 (not served here): fills the vanilla registries once.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (!done) {
            done = true;
            Blocks.AIR.getClass();
            EntityType.PIG.getClass();
            CreativeModeTabs.VANILLA.size();
        }
    }
}
