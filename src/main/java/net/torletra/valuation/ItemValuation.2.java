package net.torletra.valuation;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.land.LandResources;
import net.torletra.registry.ModDataMaps;

/**
 * Computes a price for every item in the registry.
 */
public final class ItemValuation {

    public enum Source { FIXED, MINED, FARM, LOOT, RECIPE, TAG, FOOD, ESTIMATE }

    /** One row of the catalog. */
    public record CatalogEntry(Item item, long buy, long sell, boolean deal, String variant) {}

    /**
     * Price per item. An item with no key here has not been priced yet.
     */
    private static final Object2DoubleOpenHashMap<Item> VALUES = new Object2DoubleOpenHashMap();
    /** Items whose price had to be estimated. */
    private static final Set<Item> ESTIMATED = new HashSet<>();
    /** Items that are left out of the shop. */
    private static final Set<Item> EXCLUDED = new HashSet<>();
    private static Item[] lootItems = new Item[0];
    private static Map<String, Double> books;
    private static long dealsDay;
    /** The server being priced, while pricing runs; null otherwise. */
    private static MinecraftServer pricingServer;
    private static boolean cacheAllowed;
    private static boolean fromCacheNow;

    /** Everything that is for sale, as one list. {@code variant} is non-empty for
        the variant kinds of an item. */
    public static java.util.List<CatalogEntry> catalog() {
        var out = new ArrayList<CatalogEntry>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Variant items get one entry per kind further down, not one here.
            if (Variants.isVariantItem(item)) continue;     // those are handled below, one per kind
            long buy = buyPrice(item);
            long sell = sellPrice(item);
            // Items with neither a buy nor a sell price are left out of the catalog.
            if (buy <= 0 && sell <= 0) continue;
            // Only an item that can be bought is marked as a deal.
            out.add(new CatalogEntry(item, buy, sell, buy > 0 && isDeal(item), ""));
        }
        // Enchanted books, one entry per entry in the book table.
        if (!EXCLUDED.contains(Items.ENCHANTED_BOOK)) {
            boolean sellOk = TorleTraConfig.SELLING_ENABLED.get();
            for (var b : books.entrySet()) {
                long buy = bookBuyPrice(b.getKey());
                // -1 marks a book that cannot be sold: selling is off, or there is no buy price.
                long sell = sellOk && buy > 0 ? sellCents(buy, TorleTraConfig.SELL_RATIO.get()) : -1;
                if (buy <= 0 && sell <= 0) continue;
                // A zero sell price is stored as -1, the same as not sellable.
                out.add(new CatalogEntry(Items.ENCHANTED_BOOK, buy, sell > 0 ? sell : -1, false, b.getKey()));
            }
        }
        // Every other variant kind.
        for (var v : Variants.all()) {
            // Books were listed above from the book table.
            if (v.item() == Items.ENCHANTED_BOOK) continue;
            long buy = kindBuyPrice(v.item(), v.key());
            long sell = kindSellPrice(v.item(), v.key());
            if (buy <= 0 && sell <= 0) continue;
            // The "@" prefix tells these kinds apart from book entries, whose variant is the bare
            // table key.
            out.add(new CatalogEntry(v.item(), buy, sell, false, "@" + v.key()));
        }
        return out;
    }

    /** Recomputes every price without using the cache. */
    public static synchronized void recompute(MinecraftServer server) {
        recompute(server, false);
    }

    /** @param useCache whether cached results may be used while pricing. */
    public static synchronized void recompute(MinecraftServer server, boolean useCache) {
        LandResources.clear();
        cacheAllowed = useCache;
        // Reset here so a value left from an earlier run cannot trigger verifyCache.
        fromCacheNow = false;
        // If pricing throws part-way, unpriced items get an estimate so the shop still works.
        try {
            recomputeAll(server);
            // Optional check (-Dquestbridge.verifyCache=true) that the cache changed no answers.
            if (fromCacheNow && Boolean.getBoolean("torletra.verifyCache")) verifyCache(server);
        } catch (Throwable t) {
            TorleTra.LOGGER.error("Quest Bridge: pricing stopped part-way through; filling the "
                    + "gaps with estimates so the shop still works", t);
            safetyNet(server);
        }
    }

    /**
     * Compares the prices built with the cache against a full recompute without it and
     * logs the differences. The shop keeps the freshly computed prices.
     */
    private static void verifyCache(MinecraftServer server) {
        var before = new HashMap<Item, long[]>();
        for (Item item : BuiltInRegistries.ITEM) before.put(item,
                new long[]{buyPrice(item), sellPrice(item), lootIndexOf(item) >= 0 ? 1 : 0});
        int lootBefore = lootItems.length;
        var catalogBefore = new java.util.ArrayList<String>();
        catalog().forEach(e -> catalogBefore.add(e.toString()));

        // Write the prices built from the cache next to the cache file.
        try {
            var lines = new java.util.ArrayList<String>();
            for (Item item : BuiltInRegistries.ITEM) {
                lines.add(BuiltInRegistries.ITEM.getKey(item) + "," + buyPrice(item)
                        + "," + sellPrice(item));
            }
            // A failed write is ignored so the comparison still runs.
            Files.write(cacheFile(server).resolveSibling("prices_from_cache.txt"), lines);
        } catch (Exception ignored) {
        }

        // The second recomputeAll overwrites the cache-built prices, so the shop ends up with the
        // fresh ones.
        cacheAllowed = false;   // build the fresh answers this time
        recomputeAll(server);

        int diff = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            long[] a = before.get(item);
            long[] b = {buyPrice(item), sellPrice(item), lootIndexOf(item) >= 0 ? 1 : 0};
            // The && order matters. diff counts every differing item, but only the first 15 are
            // logged.
            if (!Arrays.equals(a, b) && diff++ < 15) {
                TorleTra.LOGGER.warn("QB-CACHE differs: {} cache {} full {}",
                        BuiltInRegistries.ITEM.getKey(item), Arrays.toString(a), Arrays.toString(b));
            }
        }
        var catalogAfter = new java.util.ArrayList<String>();
        catalog().forEach(e -> catalogAfter.add(e.toString()));
        int shown = 0;
        // Entries are compared by position, up to the shorter list, and at most 5 differences are
        // logged.
        for (int i = 0; i < Math.min(catalogBefore.size(), catalogAfter.size()) && shown < 5; i++) {
            if (!catalogBefore.get(i).equals(catalogAfter.get(i))) {
                shown++;
                TorleTra.LOGGER.warn("QB-CACHE catalog: {} | {}", catalogBefore.get(i), catalogAfter.get(i));
            }
        }
        TorleTra.LOGGER.info("QB-CACHE verify: {} of {} items differ; catalog {} ({} / {}); loot pool {} / {}",
                diff, before.size(),
                catalogBefore.equals(catalogAfter) ? "same" : "DIFFERS", catalogBefore.size(), catalogAfter.size(),
                lootBefore, lootItems.length);
    }

    /** Index of an item in the loot pool, or -1. */
    private static long lootIndexOf(Item item) {
        Integer i = LOOT_INDEX.get(item);
        return i == null ? -1 : i;
    }

    /** Position of each item in the loot pool. */
    private static final Map<Item, Integer> LOOT_INDEX;

    /** Gives every unpriced item an estimated price, then rebuilds the book table, the
     *  loot pool and the loot bag prices. */
    private static void safetyNet(MinecraftServer server) {
        for (Item item : BuiltInRegistries.ITEM) {
            // Items that were already priced keep their price; only the gaps are filled.
            if (item == Items.AIR || VALUES.containsKey(item)) continue;
            try {
                double food = foodValue(item);
                if (food > 0) {
                    set(item, food * difficulty(item), Source.FOOD, null, "estimate");
                } else {
                    set(item, estimate(item) * difficulty(item), Source.ESTIMATE, null, "estimate");
                }
                // Reached only when set succeeded. A failing item is skipped without stopping the
                // rest.
                ESTIMATED.add(item);
            } catch (Throwable ignored) {
            }
        }
        try {
            books = EnchantedBooks.table(server.registryAccess());
            buildLootPool(server);
            priceLootBags(server);
        } catch (Throwable t) {
            TorleTra.LOGGER.error("Quest Bridge: could not build the loot pool", t);
        }
        dealsDay = -1;
        PriceDynamics.clearCaches();
        TorleTra.LOGGER.warn("Quest Bridge: {} items priced after recovery", VALUES.size());
    }

    /** Keeps the server's tick clock current while pricing runs on the server thread. */
    static void keepAlive() {
        MinecraftServer s = pricingServer;
        // Moving the next-tick deadline up to now stops a long pricing run from leaving the tick
        // schedule far behind. This only happens on the server's own thread.
        if (s != null && s.isSameThread()) s.nextTickTimeNanos = Util.getNanos();
    }

    /** The current server's registries, or null when there is no server. */
    static RegistryAccess registryAccess() {
        // Any failure while looking up the server is treated as having no server.
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            return server == null ? null : server.registryAccess();
        } catch (Throwable t) {
            return null;
        }
    }

    /** The admin override for this item if it is positive, otherwise its data map value. */
    private static double fixedValue(MinecraftServer server, Item item) {
        Holder<Item> holder = BuiltInRegistries.ITEM.wrapAsHolder(item);
        Double admin = PriceOverrides.get(server).get(BuiltInRegistries.ITEM.getKey(item));
        Double configured = (Double) BuiltInRegistries.ITEM.getData(ModDataMaps.ITEM_VALUE, (ResourceKey) holder.unwrapKey().orElseThrow());
        // An admin value of zero or less does not count, and the data map value is used instead.
        return admin != null && admin > 0 ? admin : configured;
    }

    private static void recomputeAll(MinecraftServer server) {
        pricingServer = server;    // lets keepAlive reach the server while pricing runs
        try {
            recomputeAllInner(server);
        } finally {
            // Cleared in finally, so keepAlive does nothing once pricing ends, even when pricing
            // throws.
            pricingServer = null;
        }
    }

}
