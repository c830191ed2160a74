// Stand-in for NeoForge: net.neoforged.fml.loading.FMLEnvironment.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The side this game runs as; the launcher sets it before loading mods. */
public final class FMLEnvironment {
    public static volatile Dist dist = Dist.CLIENT;
    public static volatile boolean production = false;

    private FMLEnvironment() {
    }
}
