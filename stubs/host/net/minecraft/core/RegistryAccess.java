// Stand-in for Minecraft 1.21.1 (not served here): the level's registry access.
package net.minecraft.core;

public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess EMPTY = new RegistryAccess();

    private RegistryAccess() {
    }
}
