// Stand-in for Open Parties and Claims: xaero.pac.common.claims.player.api.IPlayerDimensionClaimsAPI.
package xaero.pac.common.claims.player.api;

import java.util.stream.Stream;

/** A player's claims in one dimension, grouped by claim state. */
public interface IPlayerDimensionClaimsAPI {
    Stream<IPlayerClaimPosListAPI> getStream();
}
