package net.torletra.land;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.Tags;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;
import net.torletra.valuation.ItemValuation;
import net.torletra.valuation.Worldgen;

/**
 * Land valuation by mineral resources: count the ore blocks in a chunk.
 */
public final class LandResources {

    private LandResources() {
    }

    /** One cached reading per chunk key: {when, dollar cents, ore count}. */
    private static final Map<String, long[]> CACHE = new HashMap<>();

    /** How long a chunk's mineral reading is trusted. */
    private static final long CACHE_MS = 60_000L;

    /** {dollars in cents, ore count} of the ores in that chunk. */
    public static synchronized long[] scan(MinecraftServer server, String dim, int cx, int cz) {
        String key = dim + " " + cx + " " + cz;
        long now = System.currentTimeMillis();
        long[] cached = CACHE.get(key);
        if (cached != null && now - cached[0] < CACHE_MS) return new long[]{cached[1], cached[2]};
        long[] fresh = {0L, 0L};
        try {
            ResourceLocation id = ResourceLocation.tryParse(dim);
            ServerLevel level = id == null ? null
                    : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            if (level != null) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    // Not loaded yet: load it.
                    chunk = level.getChunk(cx, cz);
                }
                double dollars = 0;
                long count = 0;
                for (LevelChunkSection s : chunk.getSections()) {
                    if (s == null || s.hasOnlyAir()) continue;
                    if (!s.maybeHas(LandResources::isOre)) continue;
                    for (int y = 0; y < 16; y++)
                        for (int z = 0; z < 16; z++)
                            for (int x = 0; x < 16; x++) {
                                BlockState st = s.getBlockState(x, y, z);
                                if (isOre(st)) {
                                    count++;
                                    dollars += value(st.getBlock());
                                }
                            }
                }
                fresh = new long[]{Money.toCents(dollars), count};
            }
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not scan chunk {} {},{} for ores: {}",
                    dim, cx, cz, t.toString());
        }
        if (CACHE.size() > 1024) CACHE.clear();
        CACHE.put(key, new long[]{now, fresh[0], fresh[1]});
        return fresh;
    }

    /** A block counts as an ore when it carries the common ores tag or Worldgen lists it as an ore. */
    private static boolean isOre(BlockState st) {
        return st.is(Tags.Blocks.ORES)
                || Worldgen.anyOre(st.getBlock());
    }

    /** Mineral value of a chunk in $ cents: the configured share of its ores' valuation. */
    public static long priceCents(MinecraftServer server, String dim, int cx, int cz) {
        double share = TorleTraConfig.CLAIM_RESOURCE_SHARE.get();
        if (share <= 0) return 0;
        return (long) Math.ceil(scan(server, dim, cx, cz)[0] * share);
    }

    /** Drop all cached chunk readings and block values. */
    public static synchronized void clear() {
        CACHE.clear();
        BLOCK_VALUE.clear();
    }

    /** Per-block values, memoised. */
    private static final Map<Block, Double> BLOCK_VALUE = new HashMap<>();

    /** Valuation dollars for an ore block's item, or 0 when it has no positive finite value. */
    private static double value(Block block) {
        Double hit = BLOCK_VALUE.get(block);
        if (hit == null) {
            double v = ItemValuation.value(block.asItem());
            hit = Double.isFinite(v) && v > 0 ? v : 0;
            BLOCK_VALUE.put(block, hit);
        }
        return hit;
    }
}
