package net.torletra.claims;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.torletra.component.OwnerData;
import net.torletra.config.TorleTraConfig;
import net.torletra.land.ClaimLedger;
import net.torletra.land.ClaimProvider;
import net.torletra.land.Estates;
import net.torletra.land.LandService;
import net.torletra.market.MarketService;

import org.joml.Vector3f;

/**
 * Facade over the built-in claim store: protection checks, buying and
 * releasing chunks, bypass and the particle border display.
 */
public final class ClaimService {
    private ClaimService() {}

    /**
     * Dimension id as a string, e.g. "minecraft:the_nether". It is the dimension key in ClaimData.
     */
    public static String dim(Level level) {
        return level.dimension().location().toString();
    }

    /** Claim data lives on the overworld, so always consult that store — else
     *  claims in other dimensions read as nobody's. */
    @Nullable
    public static OwnerData ownerAt(Level level, BlockPos pos) {
        MinecraftServer server = level.getServer();
        // Without a server, for example on the client, every position reads as unclaimed.
        if (server == null) return null;
        return ClaimData.get(server).owner(dim(level), new ChunkPos(pos));
    }

    /** May `player` build/interact at `pos`? Unclaimed land belongs to everyone;
     *  claimed land needs BUILD trust (or the bypass flag). */
    public static boolean canAct(@Nullable Player player, Level level, BlockPos pos) {
        return canAct(player, level, pos, ClaimData.Trust.BUILD);
    }

    /** Checks, in order: fake players, bypass, estates, ownership, trust level
     *  and finally market tenancy. */
    public static boolean canAct(@Nullable Player player, Level level, BlockPos pos,
                                  ClaimData.Trust need) {
        OwnerData owner = ownerAt(level, pos);
        if (owner == null) return true;
        if (player == null) return false;
        if (player instanceof FakePlayer) return TorleTraConfig.ALLOW_FAKE_PLAYERS.get();
        UUID id = player.getUUID();
        if (BYPASS.contains(id)) return true;
        ChunkPos chunk = new ChunkPos(pos);
        Boolean estate = Estates.decides(level.getServer(), dim(level), chunk, id);
        if (estate != null) return estate;
        if (owner.isOwner(id)) return true;
        ClaimData.Trust t = ClaimData.get(level.getServer()).trustOf(owner.id(), id);
        // E.g. a MANAGE-trusted player (ordinal 2) passes a BUILD check (ordinal 1), but an
        // ACCESS-trusted one (ordinal 0) does not.
        if (t != null && t.ordinal() >= need.ordinal()) return true;
        return MarketService.isTenant(level.getServer(), dim(level), chunk, id);
    }

    /**
     * The flag in force on the chunk at `pos`, as set by the chunk's owner.
     * `unclaimed` is returned on unclaimed ground.
     */
    public static boolean flagAt(Level level, BlockPos pos,
                                 ClaimData.Flag flag, boolean unclaimed) {
        OwnerData owner = ownerAt(level, pos);
        // `unclaimed` is also returned when no server is present.
        if (owner == null || level.getServer() == null) return unclaimed;
        return ClaimData.get(level.getServer()).flag(owner.id(), flag);
    }

    public static boolean isBypassing(Player player) {
        return BYPASS.contains(player.getUUID());
    }

    // ── buying and releasing claims ───────────────────────────────────────

    /** What the next claim costs `player`; -1 once the claim limit is hit. */
    public static long nextClaimPrice(ServerPlayer player) {
        int owned = ClaimData.get(player.server).countFor(player.getUUID());
        if (owned >= TorleTraConfig.MAX_CLAIMS.get()) return -1;
        if (LandService.claimsAreFree(player)) return 0L;
        ChunkPos chunk = player.chunkPosition();
        return LandService.claimPrice(player.server,
                LandService.playerKey(player.getUUID()),
                dim(player.level()), chunk.x, chunk.z);
    }

    /** Unclaiming refunds nothing. */
    public static long unclaimRefund() { return 0L; }

    public static boolean buy(ServerPlayer player) {
        ClaimData data = ClaimData.get(player.server);
        ChunkPos chunk = player.chunkPosition();
        String dim = ClaimService.dim(player.level());
        OwnerData existing = data.owner(dim, chunk);
        if (existing != null) {
            fail(player, Component.translatable(
                    existing.isOwner(player.getUUID()) ? "torletra.msg.claim.already_yours" : "torletra.msg.claim.taken",
                    existing.name()));
            return false;
        }
        if (data.countFor(player.getUUID()) >= TorleTraConfig.MAX_CLAIMS.get()) {
            fail(player, Component.translatable("torletra.msg.claim.limit", TorleTraConfig.MAX_CLAIMS.get()));
            return false;
        }
        String name = player.getGameProfile().getName();
        // LandService may refuse the claim, for example over payment. The chunk is recorded only
        // after it accepts. "torletra" matches Provider.ID.
        if (!LandService.onClaimed(player.server, "torletra",
                dim, chunk.x, chunk.z,
                LandService.playerKey(player.getUUID()),
                player, player.getUUID(), name, name + "'s Land")) return false;
        data.claim(ClaimService.dim(player.level()), chunk, new OwnerData(player.getUUID(), name));
        return true;
    }

    /** Unclaim your own chunk, unless it is part of a rented estate. */
    public static boolean unclaim(ServerPlayer player) {
        ClaimData data = ClaimData.get(player.server);
        ChunkPos chunk = player.chunkPosition();
        String dim = ClaimService.dim(player.level());
        OwnerData existing = data.owner(dim, chunk);
        // Only the owner can unclaim; trusted players cannot.
        if (existing == null || !existing.isOwner(player.getUUID())) {
            fail(player, Component.translatable("torletra.msg.claim.not_yours"));
            return false;
        }
        Estates.Estate estate =
                Estates.get(player.server).at(dim, chunk.toLong());
        if (estate != null && estate.rented()) {
            fail(player, Component.translatable("torletra.estate.cant_unclaim", estate.id));
            return false;
        }
        // The store is updated before LandService is told of the release.
        data.unclaim(dim, chunk);
        LandService.onReleased(player.server, dim, chunk.x, chunk.z, player);
        return true;
    }

    // ── particle fence ────────────────────────────────────────────────────

    /** Players currently being shown claim borders → expiry millis. */
    private static final Map<UUID, Long> SHOWING = new ConcurrentHashMap<>();

    /** Show claim borders around `p` for `seconds`. */
    public static void show(ServerPlayer p, int seconds) {
        // Long arithmetic; e.g. 30 seconds gives now + 30000.
        SHOWING.put(p.getUUID(), System.currentTimeMillis() + seconds * 1000L);
    }

    /** The fence around `p`: for each claimed chunk within three chunks,
     *  particle columns along every edge facing a DIFFERENT owner (or unclaimed
     *  land). Edges between chunks of the same claim stay dark, so a big claim
     *  reads as one enclosed region instead of a grid of squares. Unclaimed
     *  land gets no fence. */
    private static void drawBorders(MinecraftServer server,
                                    ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        String dim = dim(level);
        ClaimData data = ClaimData.get(server);
        ChunkPos at = p.chunkPosition();
        // Covers the 7×7 chunks around the player, so up to 49 claimed chunks are drawn each time.
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            ChunkPos c = new ChunkPos(at.x + dx, at.z + dz);
            OwnerData o = data.owner(dim, c);
            if (o == null) continue;
            // colour by what the viewer can DO there: green your land, blue
            // trusted, red someone else's, gold an open estate
            int color;
            Estates.Estate estate =
                    Estates.get(server).at(dim, c.toLong());
            // An unrented estate shows gold even when the viewer owns it.
            if (estate != null && !estate.rented()) color = 0xF0C040;
            else if (o.isOwner(p.getUUID())) color = 0x50E070;
            else if (canAct(p, level, c.getMiddleBlockPosition((int) p.getY()),
                    ClaimData.Trust.ACCESS)) color = 0x60A8F0;
            else color = 0xF05050;
            // Splits the RGB int into 0–1 channels; e.g. 0xF05050 gives 240/255, 80/255, 80/255.
            // Particle scale is 1.4.
            DustParticleOptions dust = new DustParticleOptions(
                    new Vector3f(((color >> 16) & 0xFF) / 255f,
                            ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f), 1.4f);
            // the four edges: draw if the neighbour's owner isn't this one
            int[][] sides = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
            for (int[] s : sides) {
                OwnerData n = data.owner(dim, new ChunkPos(c.x + s[0], c.z + s[1]));
                if (n != null && n.id().equals(o.id())) continue;
                // walk the edge in 2-block steps, from one block below to three above the feet
                for (int i = 0; i <= 16; i += 2) {
                    double x, z;
                    // Particles sit 0.05 inside this chunk, so two neighbouring fences stay side
                    // by side instead of overlapping.
                    if (s[1] != 0) { x = c.getMinBlockX() + i; z = s[1] < 0 ? c.getMinBlockZ() + 0.05 : c.getMaxBlockZ() + 0.95; }
                    else           { z = c.getMinBlockZ() + i; x = s[0] < 0 ? c.getMinBlockX() + 0.05 : c.getMaxBlockX() + 0.95; }
                    // Heights are feet −1, +0.5 and +2, so each edge sends 27 particles. Only this
                    // player receives them, with the distance limit overridden.
                    for (double y = p.getY() - 1; y <= p.getY() + 3; y += 1.5)
                        level.sendParticles(p, dust, true, x, y, z, 1, 0, 0, 0, 0);
                }
            }
        }
    }

    /** Drops expired entries, then redraws borders for every online player
     *  still showing them. */
    public static void tickShow(MinecraftServer server) {
        if (SHOWING.isEmpty()) return;
        long now = System.currentTimeMillis();
        // An entry is dropped only once strictly past its expiry. Offline players keep their entry
        // until then and are simply skipped.
        SHOWING.entrySet().removeIf(e -> e.getValue() < now);
        for (UUID id : SHOWING.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) drawBorders(server, p);
        }
    }

    // ── bypass ─────────────────────────────────────────────────────────────

    private static final Set<UUID> BYPASS =
            new HashSet<>();

    /** Toggle bypass for every claim; returns the new state. */
    public static boolean toggleBypass(ServerPlayer player) {
        // remove() returns true if the player was bypassing, so one call both tests and clears.
        if (BYPASS.remove(player.getUUID())) return false;
        BYPASS.add(player.getUUID());
        return true;
    }

    private static void fail(ServerPlayer player, Component msg) {
        // true sends the message to the action bar rather than chat.
        player.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), true);
    }

    // ── the provider itself ────────────────────────────────────────────────

    /**
     * The built-in claim store as a ClaimProvider.
     */
    public static final class Provider implements ClaimProvider {
        public static final String ID = "torletra";

        @Override public String id() { return ID; }
        @Override public String displayName() { return "Quest Bridge claims"; }

        @Override
        public boolean release(MinecraftServer server, String dim, int x, int z) {
            ClaimData.get(server).unclaim(dim, new ChunkPos(x, z));
            return true;
        }

        /** Adds ledger entries for claims the ledger is missing and drops
         *  ledger entries whose claim no longer exists. */
        @Override
        public void reconcile(MinecraftServer server) {
            ClaimLedger ledger = ClaimLedger.get(server);
            // Live claims are keyed "dim|x|z", e.g. "minecraft:overworld|2|-1".
            Set<String> live = new HashSet<>();
            for (var e : ClaimData.get(server).allClaims()) {
                String dim = e.getKey(); ChunkPos c = e.getValue().getKey();
                OwnerData o = e.getValue().getValue();
                live.add(dim + "|" + c.x + "|" + c.z);
                // Ledger entries that already exist are left as they are, even if the owner has
                // since changed.
                if (ledger.get(dim, c.x, c.z) == null) {
                    String key = LandService.playerKey(o.id());
                    LandService.landAccount(server, key, o.id(), o.name(), o.name() + "'s Land");
                    ledger.put(new ClaimLedger.Entry(dim, c.x, c.z, ID, key));
                }
            }
            // Only this provider's ledger entries are pruned; those of other providers are left
            // alone.
            for (var e : ledger.byProvider(ID))
                if (!live.contains(e.dim() + "|" + e.x() + "|" + e.z()))
                    ledger.remove(e.dim(), e.x(), e.z());
        }
    }
}
