// Stand-in for NeoForge: net.neoforged.fml.loading.FMLPaths.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's directories, under a root the launcher sets. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    public static volatile Path root = Path.of(".").toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
