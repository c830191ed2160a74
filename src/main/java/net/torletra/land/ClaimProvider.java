package net.torletra.land;

import net.minecraft.server.MinecraftServer;

/**
 * Extension seam for claim systems that hold chunks on TorleTra's behalf.
 */
public interface ClaimProvider {
    /** Stable id. */
    String id();

    /** Name shown to players. */
    String displayName();

    /**
     * Releases the given chunk in the provider's own store.
     *
     * @return true if the provider performed the release
     */
    boolean release(MinecraftServer server, String dim, int x, int z);

    /** Lets the provider bring its own state in line; does nothing by default. */
    default void reconcile(MinecraftServer server) {
    }
}
