package net.torletra.valuation;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;

/**
 * Villager and wandering trader trades, sampled from the game's own listings and turned into
 * trade recipes.
 */
final class Trades {

    private Trades() {
    }

    /** Collected once per server and reused. */
    private static WeakReference<MinecraftServer> sampledFor = new WeakReference<>(null);
    private static List<ItemValuation.RecipeShape> sampled = List.of();

    /**
     * Trades for every profession and level, plus the wandering trader, cached per server.
     * Returns an empty list when villager trades are turned off.
     */
    static List<ItemValuation.RecipeShape> collect(MinecraftServer server) {
        // When trades are off, nothing is cached and a new empty list is returned.
        if (TorleTraConfig.VILLAGER_TRADES.get() == TorleTraConfig.TradeUse.OFF) return new ArrayList<>();
        // The cache is keyed on server identity and handed out as a copy, so callers may change
        // their list. The weak reference lets a stopped server be collected.
        if (sampledFor.get() == server) return new ArrayList<>(sampled);
        List<ItemValuation.RecipeShape> fresh = collectFresh(server);
        // The cache holds an unmodifiable copy, while the caller gets the list that was just
        // built.
        sampled = List.copyOf(fresh);
        sampledFor = new WeakReference<>(server);
        return fresh;
    }

    private static List<ItemValuation.RecipeShape> collectFresh(MinecraftServer server) {
        List<ItemValuation.RecipeShape> out = new ArrayList<>();
        if (TorleTraConfig.VILLAGER_TRADES.get() == TorleTraConfig.TradeUse.OFF) return out;
        ServerLevel level = server.overworld();
        // A fixed seed keeps the sampled offers the same on every collection.
        RandomSource random = RandomSource.create(334462L);
        final int[] next = {0};
        Villager villager;
        try {
            // If no villager can be built, no trades are returned, wandering trader ones included.
            villager = new Villager(EntityType.VILLAGER, level);
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read villager trades: {}", t.toString());
            return out;
        }
        // Sorted so the result does not depend on hash order.
        List<Map.Entry<VillagerProfession, Int2ObjectMap<VillagerTrades.ItemListing[]>>> professions
                = new ArrayList<>(VillagerTrades.TRADES.entrySet());
        professions.sort(Comparator.comparing(entry
                -> String.valueOf(BuiltInRegistries.VILLAGER_PROFESSION.getKey(entry.getKey()))));
        for (var e : professions) {
            String prof = BuiltInRegistries.VILLAGER_PROFESSION.getKey(e.getKey()).getPath();
            ArrayList<Int2ObjectMap.Entry<VillagerTrades.ItemListing[]>> levels
                    = new ArrayList<>(e.getValue().int2ObjectEntrySet());
            levels.sort(Comparator.comparingInt(Int2ObjectMap.Entry::getIntKey));
            for (var lv : levels) {
                // Give the villager this profession and level so listings that read them see this one.
                try {
                    villager.setVillagerData(villager.getVillagerData()
                            .setProfession(e.getKey()).setLevel(Math.max(1, Math.min(5, lv.getIntKey()))));
                } catch (Throwable ignored) {
                }
                read(villager, lv.getValue(), random,
                        "villager trade (" + prof + ", level " + lv.getIntKey() + ")", out, next);
            }
        }
        // The wandering trader's listings too.
        try {
            Entity trader = EntityType.WANDERING_TRADER.create(level);
            if (trader != null) {
                for (var lv : VillagerTrades.WANDERING_TRADER_TRADES.int2ObjectEntrySet()) {
                    read(trader, lv.getValue(), random, "wandering trader", out, next);
                }
            }
        } catch (Throwable ignored) {
        }
        TorleTra.LOGGER.info("Quest Bridge: read {} villager and wandering trader trades", out.size());
        return out;
    }

    private static void read(Entity trader, VillagerTrades.ItemListing[] listings, RandomSource random,
                              String label, List<ItemValuation.RecipeShape> out, int[] next) {
        if (listings == null) return;
        for (var listing : listings) {
            if (listing == null) continue;
            // Map trades lead to random destinations, so they are left out.
            String cls = listing.getClass().getName().toLowerCase(Locale.ROOT);
            // This is a plain substring match on the lowercased class name, so any listing whose
            // class name contains one of these words is dropped.
            if (cls.contains("map") || cls.contains("treasure") || cls.contains("explorer")) continue;
            // Each listing is sampled twice with different seeds, since some trades randomise between forms.
            for (int i = 0; i < 2; i++) {
                try {
                    // The seed depends only on label, listing class and sample index, so the same
                    // listing gets the same seed on every run. String.hashCode is fixed by the
                    // language.
                    long seed = (label + "#" + cls + "#" + i).hashCode() * -7046029254386353131L;
                    random.setSeed(seed);
                    // The trader's own random is seeded too, so offers that read it are repeatable.
                    trader.getRandom().setSeed(seed ^ 0x5DEECE66DL);
                    MerchantOffer offer = listing.getOffer(trader, random);
                    if (offer == null) continue;
                    ItemStack result = offer.getResult();
                    if (result.isEmpty()) continue;
                    List<Item[]> slots = new ArrayList<>();
                    addCost(slots, offer.getBaseCostA());
                    addCost(slots, offer.getCostB());
                    if (slots.isEmpty()) continue;
                    // Ids count up from 0 within one collection and are never partial.
                    out.add(new ItemValuation.RecipeShape(TorleTra.id("trade/" + next[0]++),
                            result.getItem(), result.getCount(), slots.toArray(Item[][]::new),
                            ItemValuation.Kind.TRADE, false, 0, "", label));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** Each item of the cost becomes its own slot, up to 64. */
    private static void addCost(List<Item[]> slots, ItemStack cost) {
        if (cost == null || cost.isEmpty() || cost.getItem() == Items.AIR) return;
        // At most 64 slots are added per cost; 20 emeralds become 20 slots, so the recipe costs 20
        // times an emerald's time.
        for (int i = 0; i < Math.min(64, cost.getCount()); i++) slots.add(new Item[]{cost.getItem()});
    }
}
