// Stand-in for Open Parties and Claims: xaero.pac.common.claims.player.api.IPlayerClaimPosListAPI.
package xaero.pac.common.claims.player.api;

import java.util.stream.Stream;

import net.minecraft.world.level.ChunkPos;

/** Chunks claimed with the same claim state. */
public interface IPlayerClaimPosListAPI {
    Stream<ChunkPos> getStream();
}
