// Stand-in for NeoForge 21.1 (not served here): the game's folders. The game folder is the system
// property standin.gameDir, or "run" under the working folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path gameDir = Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath();
        return this.relative.isEmpty() ? gameDir : gameDir.resolve(this.relative);
    }
}
