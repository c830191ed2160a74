// Stand-in for FTB Chunks: the API entry point, FTBChunksAPI.api().getManager().
package dev.ftb.mods.ftbchunks.api;

import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class FTBChunksAPI {
    private static final FTBChunksAPI API = new FTBChunksAPI();

    private FTBChunksAPI() {}

    public static FTBChunksAPI api() { return API; }

    /** The claims of the running server's world. */
    public ClaimedChunkManager getManager() { return ClaimedChunkManager.of(ServerLifecycleHooks.getCurrentServer()); }
}
