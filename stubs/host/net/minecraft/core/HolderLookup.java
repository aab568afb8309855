// Stand-in for Minecraft 1.21.1 (not served here): the registry lookup handed to saves and loads.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
