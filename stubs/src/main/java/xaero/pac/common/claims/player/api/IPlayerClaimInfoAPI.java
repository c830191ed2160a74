// Stand-in for Open Parties and Claims: xaero.pac.common.claims.player.api.IPlayerClaimInfoAPI.
package xaero.pac.common.claims.player.api;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** One owner's claims. */
public interface IPlayerClaimInfoAPI {
    UUID getPlayerId();

    String getPlayerUsername();

    /** The owner's claims in a dimension, or null when there are none. */
    @Nullable
    IPlayerDimensionClaimsAPI getDimension(ResourceLocation dimension);
}
