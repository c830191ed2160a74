// Stand-in for Open Parties and Claims: xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI.
package xaero.pac.common.claims.player.api;

import java.util.UUID;

/** The claim on one chunk. */
public interface IPlayerChunkClaimAPI {
    UUID getPlayerId();
}
