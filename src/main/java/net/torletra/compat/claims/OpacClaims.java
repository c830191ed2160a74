/*
 * Bills Open Parties and Claims claims through LandService, using OPAC's claim action listener
 * API. install registers one instance both as the OPAC listener and as a land provider.
 * overrideClaimingActionPermission interrupts a new claim that an online player can't afford.
 * handleSuccessfulClaimingAction charges committed claims, queues an unclaim when a claim is
 * unpaid, and releases ledger entries on unclaim. reconcile adds ledger entries for existing
 * player claims and prunes "openpartiesandclaims" entries whose chunks are no longer claimed.
 */
package net.torletra.compat.claims;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.land.ClaimLedger;
import net.torletra.land.ClaimProvider;
import net.torletra.land.LandService;
import net.torletra.util.Money;

import xaero.pac.common.claims.action.api.ClaimingAction;
import xaero.pac.common.claims.api.SpecialClaimOwners;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.claims.player.api.IPlayerClaimInfoAPI;
import xaero.pac.common.claims.player.api.IPlayerDimensionClaimsAPI;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.action.listener.api.IClaimActionListenerAPI;
import xaero.pac.common.server.claims.action.listener.override.api.ClaimActionPermissionOverride;
import xaero.pac.common.server.claims.action.listener.override.api.ClaimActionPermissionOverrideType;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

/**
 * Open Parties and Claims integration. Uses OPAC's claim action listener to block new claims the
 * player can't afford, charge for committed claims and release the ledger on unclaim.
 */
public final class OpacClaims implements ClaimProvider, IClaimActionListenerAPI {
    public static final String MOD_ID = "openpartiesandclaims";

    private OpacClaims() {}

    public static void install(MinecraftServer server) {
        OpacClaims self = new OpacClaims();
        OpenPACServerAPI.get(server).getServerClaimsManager().getActionListenerManager().register(self);
        LandService.register(self);
    }

    @Override public String id() { return "openpartiesandclaims"; }
    @Override public String displayName() { return "Open Parties and Claims"; }
    /** Forecloses a chunk through {@code IServerClaimsManagerAPI.unclaim} directly. */
    @Override public boolean release(MinecraftServer server, String dim, int x, int z) {
        // Always reports success; the dimension string must parse as a ResourceLocation.
        OpenPACServerAPI.get(server).getServerClaimsManager().unclaim(ResourceLocation.parse(dim), x, z);
        return true;
    }

    @Override
    public void reconcile(MinecraftServer server) {
        if (!TorleTraConfig.CHARGE_OTHER_CLAIM_MODS.get()) return;
        IServerClaimsManagerAPI claims = OpenPACServerAPI.get(server).getServerClaimsManager();
        ClaimLedger ledger = ClaimLedger.get(server);
        Set<String> live = new HashSet<>();
        // Every non-special claim owner is keyed per player with LandService.playerKey, so each
        // player's claims share one land account.
        claims.getPlayerInfoStream().forEach(serverInfo -> {
            IPlayerClaimInfoAPI info = serverInfo;
            UUID owner = info.getPlayerId();
            if (isSpecial(owner)) return;
            String key = LandService.playerKey(owner);
            // Only dimensions the server lists in levelKeys are scanned, so claims elsewhere never
            // enter live.
            for (ResourceKey<Level> levelKey : server.levelKeys()) {
                ResourceLocation dimId = levelKey.location();
                IPlayerDimensionClaimsAPI dim = info.getDimension(dimId);
                if (dim == null) continue;
                // Each dimension yields a stream of claim lists, and each list yields chunk
                // positions; a chunk with an existing ledger entry is only marked live.
                dim.getStream().forEach(list -> list.getStream().forEach(c -> {
                    String d = dimId.toString();
                    live.add(d + "|" + c.x + "|" + c.z);
                    if (ledger.get(d, c.x, c.z) != null) return;
                    String name = info.getPlayerUsername();
                    LandService.landAccount(server, key, owner, name, name + "'s Land");
                    ledger.put(new ClaimLedger.Entry(d, c.x, c.z, "openpartiesandclaims", key));
                }));
            }
        });
        // Pruning here runs every time, removing only this provider's entries whose "dim|x|z" key
        // was not seen above.
        for (ClaimLedger.Entry e : ledger.byProvider("openpartiesandclaims"))
            if (!live.contains(e.dim() + "|" + e.x() + "|" + e.z())) ledger.remove(e.dim(), e.x(), e.z());
    }

    /**
     * Label this listener reports to OPAC.
     */
    public String getName() { return "Quest Bridge land payments"; }

    /**
     * Interrupts a new claim when the online player can't afford it; every other case keeps OPAC's
     * current override.
     */
    public ClaimActionPermissionOverride overrideClaimingActionPermission(UUID playerId, ResourceLocation dim, int x, int z, ClaimingAction action, IServerClaimsManagerAPI claimsManagerAPI, ClaimActionPermissionOverride currentOverride, MinecraftServer server) {
        // Only CLAIM actions are checked, and nothing is blocked while charging is off.
        if (action != ClaimingAction.CLAIM || !TorleTraConfig.CHARGE_OTHER_CLAIM_MODS.get()) return currentOverride;
        // Chunk is already claimed: nothing new to charge.
        if (claimsManagerAPI.get(dim, x, z) != null) return currentOverride;
        // An offline player (null) is never interrupted here; their claim is charged after commit
        // instead.
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null && !LandService.canAfford(player, LandService.playerKey(playerId), dim.toString(), x, z)) {
            // The price is looked up only to fill the refusal message, formatted with
            // Money.format.
            long price = LandService.claimPrice(server, LandService.playerKey(playerId), dim.toString(), x, z);
            return new ClaimActionPermissionOverride(ClaimActionPermissionOverrideType.INTERRUPT, Component.translatable("torletra.land.cant_afford_short", Money.format(price)));
        }
        return currentOverride;
    }

    /** After a committed change: charge a new claim, or release the ledger entry on unclaim. */
    public void handleSuccessfulClaimingAction(UUID playerId, ResourceLocation dim, int x, int z, ClaimingAction action, IServerClaimsManagerAPI claimsManagerAPI, MinecraftServer server) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        try {
            if (action == ClaimingAction.CLAIM) {
                if (!TorleTraConfig.CHARGE_OTHER_CLAIM_MODS.get()) return;
                // The account is keyed by the owner recorded on the committed claim, not by the
                // acting playerId, and server or expired owners are not billed.
                IPlayerChunkClaimAPI claim = claimsManagerAPI.get(dim, x, z);
                if (claim == null) return;
                UUID owner = claim.getPlayerId();
                if (isSpecial(owner)) return;
                // Uses the online player's profile name when they are the owner, otherwise OPAC's
                // stored username for the owner.
                String name = (player != null && player.getUUID().equals(owner)) ? player.getGameProfile().getName()
                        : claimsManagerAPI.getPlayerInfo(owner).getPlayerUsername();
                boolean paid = LandService.onClaimed(server, "openpartiesandclaims", dim.toString(), x, z,
                        LandService.playerKey(owner), player, owner, name, name + "'s Land");
                // The claim is committed; if it wasn't paid for, release it again on the next tick.
                if (!paid) server.tell(new TickTask(server.getTickCount(), () -> claimsManagerAPI.unclaim(dim, x, z)));
            } else if (action == ClaimingAction.UNCLAIM || action == ClaimingAction.UNCLAIM_UNANCHORED) {
                LandService.onReleased(server, dim.toString(), x, z, player);
            }
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge OPAC payment hook failed for {} {},{}: {}", dim, x, z, t.toString());
        }
    }

    /** Server and expired claims belong to no player and are never billed. */
    private static boolean isSpecial(UUID owner) {
        return SpecialClaimOwners.SERVER.equals(owner) || SpecialClaimOwners.EXPIRED.equals(owner);
    }
}
