// Stand-in for NeoForge: net.neoforged.api.distmarker.Dist.
package net.neoforged.api.distmarker;

/** The physical side a piece of code runs on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
