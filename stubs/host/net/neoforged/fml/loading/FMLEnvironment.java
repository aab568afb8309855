// Stand-in for NeoForge 21.1 (not served here): the side the game runs on; the host runs a client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
