// Stand-in for Open Parties and Claims: xaero.pac.common.server.claims.api.IServerClaimsManagerAPI.
package xaero.pac.common.server.claims.api;

import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.claims.player.api.IPlayerClaimInfoAPI;
import xaero.pac.common.server.claims.action.listener.api.IClaimActionListenerAPI;

/** The server's chunk claims. */
public interface IServerClaimsManagerAPI {
    /** The claim on a chunk, or null when it is free. */
    @Nullable
    IPlayerChunkClaimAPI get(ResourceLocation dimension, int x, int z);

    void unclaim(ResourceLocation dimension, int x, int z);

    Stream<IPlayerClaimInfoAPI> getPlayerInfoStream();

    IPlayerClaimInfoAPI getPlayerInfo(UUID playerId);

    ActionListenerManager getActionListenerManager();

    /** A player claims a chunk as OPAC's claim command does; null on success, else why it was refused. */
    @Nullable
    Component tryToClaim(ResourceLocation dimension, UUID playerId, String playerName, int x, int z);

    /** A player gives up a chunk as OPAC's unclaim command does; null on success, else why it was refused. */
    @Nullable
    Component tryToUnclaim(ResourceLocation dimension, UUID playerId, int x, int z);

    /** The listeners told about claim actions. */
    interface ActionListenerManager {
        void register(IClaimActionListenerAPI listener);
    }
}
